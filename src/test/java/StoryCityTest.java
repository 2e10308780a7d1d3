import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StoryCityTest {
    /**
     * Entering a city shows its chapter card (back returns to the map), then the prologue,
     * whose page FIRE completes and the right soft key skips; then the city's first level.
     */
    @Test
    public void chapterCardPrologueThenTheCitysFirstLevel() throws Exception {
        GameDriver.toMainMenu();
        GameDriver.toWorldMap();
        // FIRE on city 0 opens its chapter card, state 22 with text mode 5.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(() -> GameCanvas.currentState == 22 && GameCanvas.storyTextMode == 5, 10000);
        GameDriver.pressUntil(GameDriver.RIGHT_SOFT, () -> GameCanvas.currentState != 22, 5000);
        GameDriver.waitFor(() -> GameCanvas.currentState == 15, 10000);

        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(() -> GameCanvas.currentState == 22 && GameCanvas.storyTextMode == 5, 10000);
        GameDriver.pressUntil(GameDriver.FIRE, () -> GameCanvas.storyTextMode == 0, 5000);
        GameDriver.waitFor(() -> GameCanvas.stateFrame > 11, 5000);
        // The placeholder text types out at once; a longer one shows the typewriter.
        GameCanvas.text = "a prologue long enough to be still typing when FIRE is pressed";
        // Starting again from no revealed characters, so the first FIRE lands mid-typing.
        GameCanvas.revealedChars = 0;
        GameDriver.press(GameDriver.FIRE);
        // revealedChars counts in 1/256 of a character; the first FIRE reveals the whole page but
        // neither turns it nor leaves.
        assertTrue(GameCanvas.revealedChars >= GameCanvas.text.length() << 8);
        assertEquals(0, GameCanvas.pageNum);
        assertEquals(22, GameCanvas.currentState);
        GameDriver.press(GameDriver.FIRE);
        // startCityLevel enters state 4 before setUpLevel sets the level up; the intro box follows.
        GameDriver.waitFor(() -> GameCanvas.currentState == 4 && GameCanvas.subState == 45, 20000);
        assertEquals(8, GameCanvas.playMode);
        assertTrue(GameCanvas.storyMode);
        assertEquals(0, GameCanvas.currentLevel);
        // The level's time comes from storyTimeLimits (its money target from storyMoneyGoals).
        assertEquals(GameCanvas.storyTimeLimits[1], GameCanvas.timeLeft);
    }
}
