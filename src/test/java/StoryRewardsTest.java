import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StoryRewardsTest {
    /**
     * J12, J14: the last open level of the first city is won by reaching its money target: the
     * result is recorded, four more levels, the next city and a gallery picture open, the reward
     * panel shows, and the marker flies to the next city, which is entered.
     */
    @Test
    public void winningACitysLastLevelRewardsAndMovesToTheNextCity() throws Exception {
        GameDriver.toMainMenu();
        GameDriver.toWorldMap();
        for (int level = 1; level < 8; level++)
            GameCanvas.cellLowNibbles[level] = 1;
        GameCanvas.phase = 8;
        GameDriver.playCity();
        assertEquals(0, GameCanvas.currentLevel);
        GameCanvas.dataA[1] = 1;
        GameDriver.swapToRun();
        GameDriver.waitFor(() -> GameCanvas.subState == 6, 10000);
        GameDriver.waitFor(() -> GameCanvas.subState == 46, 30000);
        GameDriver.pressUntil(GameDriver.FIRE, () -> GameCanvas.currentState == 18, 20000);
        assertEquals(1, GameCanvas.cellLowNibbles[0]);
        assertEquals(12, GameCanvas.phase);
        assertTrue((GameCanvas.completedMask & 1) != 0);

        GameDriver.pressUntil(GameDriver.FIRE, () -> GameCanvas.currentState != 18, 5000);
        GameDriver.waitFor(() -> GameCanvas.currentState == 16, 10000);
        GameDriver.waitFor(() -> GameCanvas.currentState == 22 && GameCanvas.lastDifficulty == 5, 20000);
        assertEquals(1, GameCanvas.bonusSteps);
    }
}
