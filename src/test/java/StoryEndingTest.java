import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StoryEndingTest {
    /**
     * J14: winning the last level of the last city shows the ending text, then the main menu, with
     * nothing stacked under it from a level that was quit before.
     */
    @Test
    public void theLastCitysEndShowsTheEndingThenTheMainMenu() throws Exception {
        GameDriver.startQuickPlay(23);
        PauseTest.quit();
        GameDriver.toWorldMap();
        for (int level = 0; level < 63; level++)
            GameCanvas.cellLowNibbles[level] = 1;
        GameCanvas.phase = 64;
        // LEFT from the first city wraps to the last one.
        GameDriver.press(GameDriver.LEFT);
        assertEquals(7, GameCanvas.saveSlot);
        GameDriver.waitFor(() -> !GameCanvas.stageMoving
                && GameCanvas.cursorPixelX == GameCanvas.bonusValues[7]
                && GameCanvas.animationTick == GameCanvas.stageYs[7], 10000);
        GameDriver.playCity();
        assertEquals(63, GameCanvas.currentLevel);
        GameCanvas.dataA[64] = 1;
        GameDriver.swapToRun();
        GameDriver.waitFor(() -> GameCanvas.subState == 46, 30000);
        // The city's epilogue, its picture and the reward panel come first.
        GameDriver.pressUntil(GameDriver.FIRE, () -> GameCanvas.currentState == 22 && GameCanvas.lastDifficulty == 1, 30000);
        GameDriver.pressUntil(GameDriver.FIRE, () -> GameCanvas.currentState == 22 && GameCanvas.lastDifficulty == 4, 60000);
        assertTrue((GameCanvas.completedMask & 0x80) != 0);
        GameDriver.pressUntil(GameDriver.FIRE, () -> GameCanvas.currentState == 2, 10000);
        assertSame(GameCanvas.heights, GameCanvas.cellStates);
        assertEquals(-1, GameCanvas.stackTop);
    }
}
