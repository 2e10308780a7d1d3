import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StoryRewardsTest {
    /**
     * The last open level of the first city is won by reaching its money target: the
     * result is recorded, four more levels, the next city and a gallery picture open, the reward
     * panel shows, and the marker flies to the next city, whose first level starts.
     */
    @Test
    public void winningACitysLastLevelRewardsAndMovesToTheNextCity() throws Exception {
        GameDriver.toMainMenu();
        GameDriver.toWorldMap();
        // Levels 1 to 7 are done, so level 0 is the first city's last open level; 8 levels are
        // open.
        for (int level = 1; level < 8; level++)
            GameCanvas.levelCompleted[level] = 1;
        GameCanvas.unlockedLevelCount = 8;
        GameDriver.playCity();
        assertEquals(0, GameCanvas.currentLevel);
        // Level 0's target sits at slot 1 (level + 1); a target of 1 is met by the first run.
        GameCanvas.storyMoneyGoals[1] = 1;
        GameDriver.swapToRun();
        GameDriver.waitFor(() -> GameCanvas.subState == 6, 10000);
        GameDriver.waitFor(() -> GameCanvas.subState == 46, 30000);
        // State 18 is the reward panel; the results are recorded by the time it shows.
        GameDriver.pressUntil(GameDriver.FIRE, () -> GameCanvas.currentState == 18, 20000);
        assertEquals(1, GameCanvas.levelCompleted[0]);
        // 8 plus the four levels the win opens.
        assertEquals(12, GameCanvas.unlockedLevelCount);
        assertTrue((GameCanvas.unlockedPictureMask & 1) != 0);

        GameDriver.pressUntil(GameDriver.FIRE, () -> GameCanvas.currentState != 18, 5000);
        GameDriver.waitFor(() -> GameCanvas.currentState == 16, 10000);
        GameDriver.waitFor(() -> GameCanvas.currentState == 22 && GameCanvas.storyTextMode == 5, 20000);
        assertEquals(1, GameCanvas.currentCity);

        // Its prologue skipped, the city's first level starts with its own sub-state (the tiles'
        // entry), not the previous screen's, and shows its intro.
        GameDriver.pressUntil(GameDriver.FIRE, () -> GameCanvas.storyTextMode == 0, 5000);
        GameDriver.pressUntil(GameDriver.RIGHT_SOFT, () -> GameCanvas.currentState != 22, 5000);
        // Watched without sleeping, so that the sub-state is read as soon as state 4 is set.
        long end = System.currentTimeMillis() + 20000;
        while (GameCanvas.currentState != 4 && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        // Sub-state 19 is the tiles' entry, set up for the new level.
        assertEquals(19, GameCanvas.subState);
        GameDriver.waitFor(() -> GameCanvas.subState == 45, 20000);
        assertEquals(4, GameCanvas.currentState);
        // Level 8 is city 1's first, with eight levels to a city.
        assertEquals(8, GameCanvas.currentLevel);
    }
}
