import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {
    static void pause() {
        GameDriver.waitFor(() -> GameCanvas.subState == 0, 10000);
        GameDriver.pressUntil(GameDriver.RIGHT_SOFT, () -> GameCanvas.currentState == 5, 5000);
        assertSame(GameCanvas.cellGroups, GameCanvas.cellStates);
    }

    /** J17: the pause menu resumes, opens options and the goal, and quits. */
    @Test
    public void pauseMenuResumesShowsOptionsAndGoalAndQuits() throws Exception {
        GameDriver.startQuickPlay(23);
        pause();
        // Free play has no time bar: item 39 is hidden; item 40 shows outside story mode.
        assertTrue((GameCanvas.cellGroups[4] & 0x20000) != 0);
        assertFalse((GameCanvas.cellGroups[5] & 0x20000) != 0);
        GameDriver.choose(6);
        assertSame(GameCanvas.cellIds, GameCanvas.cellStates);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertSame(GameCanvas.cellGroups, GameCanvas.cellStates);
        assertEquals(5, GameCanvas.currentState);
        GameDriver.choose(37);
        assertSame(GameCanvas.cellOwners, GameCanvas.cellStates);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertSame(GameCanvas.cellGroups, GameCanvas.cellStates);
        GameDriver.choose(38);
        assertEquals(4, GameCanvas.currentState);

        pause();
        GameDriver.choose(0);
        assertSame(GameCanvas.cellScores, GameCanvas.cellStates);
        GameDriver.choose(48);
        GameDriver.waitFor(() -> GameCanvas.currentState == 2 && GameCanvas.cellStates == GameCanvas.heights, 10000);
    }
}
