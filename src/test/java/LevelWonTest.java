import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelWonTest {
    /**
     * Reaching the score target of mode 1 wins the level: the sweep, the results, the
     * save; on the mode's 15th level the trophy popup; then the next level starts.
     */
    @Test
    public void winsTheLevelShowsResultsEarnsTheTrophyAndGoesOn() throws Exception {
        GameDriver.startQuickPlay(17);
        assertEquals(1, GameCanvas.playMode);
        GameDriver.waitFor(() -> GameCanvas.subState == 0, 5000);
        // Level index 14 is the mode's 15th level, the one that earns the trophy.
        GameCanvas.category1Level = 14;
        // A goal of 1 means the single run made by swapToRun wins the level.
        GameCanvas.moneyGoal = 1;
        GameDriver.swapToRun();
        GameDriver.waitFor(() -> GameCanvas.subState == 6, 10000);
        GameDriver.waitFor(() -> GameCanvas.subState == 46, 30000);
        GameDriver.pressUntil(GameDriver.FIRE, () -> GameCanvas.subState == 8, 10000);
        assertEquals(1, GameCanvas.categoryOneProgress[14]);
        // Saved: mode 1's progress is bytes 230-244 of the record.
        assertEquals(1, GameDriver.savedRecord()[230 + 14]);
        GameDriver.pressUntil(GameDriver.FIRE, () -> GameCanvas.subState == 21, 10000);
        // Bit 1 is the trophy this test expects from mode 1's 15th level.
        assertTrue((GameCanvas.earnedTrophyMask & 2) != 0);
        GameDriver.pressUntil(GameDriver.FIRE, () -> GameCanvas.currentState == 21, 10000);
        GameDriver.waitFor(() -> GameCanvas.currentState == 4 && GameCanvas.subState == 45, 20000);
        // After the 15th level, the mode goes back to level 0.
        assertEquals(0, GameCanvas.category1Level);
    }
}
