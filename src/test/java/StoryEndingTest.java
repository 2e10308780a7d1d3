import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StoryEndingTest {
    /**
     * Winning the last level of the last city shows the ending text, then the main menu, with
     * nothing stacked under it from a level that was quit before.
     */
    @Test
    public void theLastCitysEndShowsTheEndingThenTheMainMenu() throws Exception {
        GameDriver.startQuickPlay(23);
        // Quitting a level first is what could leave an entry under the menu; stackTop is checked
        // at the end.
        PauseTest.quit();
        GameDriver.toWorldMap();
        // Levels 0 to 62 done and 64 open, so level 63, the last city's last, can be played.
        for (int level = 0; level < 63; level++)
            GameCanvas.levelCompleted[level] = 1;
        GameCanvas.unlockedLevelCount = 64;
        // LEFT from the first city wraps to the last one.
        GameDriver.press(GameDriver.LEFT);
        assertEquals(7, GameCanvas.selectedCity);
        GameDriver.waitFor(() -> !GameCanvas.mapScrolling
                && GameCanvas.markerX == GameCanvas.cityMarkerX[7]
                && GameCanvas.markerY == GameCanvas.cityMarkerY[7], 10000);
        GameDriver.playCity();
        assertEquals(63, GameCanvas.currentLevel);
        // Slot 64 is level 63's target (level + 1); a target of 1 is met by the first run.
        GameCanvas.storyMoneyGoals[64] = 1;
        GameDriver.swapToRun();
        GameDriver.waitFor(() -> GameCanvas.subState == 46, 30000);
        // The city's epilogue, its picture and the reward panel come first.
        GameDriver.pressUntil(GameDriver.FIRE, () -> GameCanvas.currentState == 22 && GameCanvas.storyTextMode == 1, 30000);
        GameDriver.pressUntil(GameDriver.FIRE, () -> GameCanvas.currentState == 22 && GameCanvas.storyTextMode == 4, 60000);
        // Bit 7 is city 7's picture; the first city's is bit 0.
        assertTrue((GameCanvas.unlockedPictureMask & 0x80) != 0);
        GameDriver.pressUntil(GameDriver.FIRE, () -> GameCanvas.currentState == 2, 10000);
        assertSame(GameCanvas.mainMenu, GameCanvas.currentMenu);
        // -1: nothing is stacked.
        assertEquals(-1, GameCanvas.stackTop);
    }
}
