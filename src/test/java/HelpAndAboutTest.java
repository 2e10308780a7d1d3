import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class HelpAndAboutTest {
    /** J20 and J23: help has 18 pages turned with LEFT/RIGHT; about shows the text pages. */
    @Test
    public void turnsHelpPagesAndShowsAboutPages() throws Exception {
        GameDriver.toMainMenu();
        GameDriver.choose(36);
        assertEquals(12, GameCanvas.currentState);
        assertEquals(18, GameCanvas.maxLevel);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(1, GameCanvas.levelNumber2);
        GameDriver.press(GameDriver.LEFT, 2);
        assertEquals(17, GameCanvas.levelNumber2);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(2, GameCanvas.currentState);
        assertSame(GameCanvas.heights, GameCanvas.cellStates);

        GameDriver.choose(7);
        assertEquals(12, GameCanvas.currentState);
        assertEquals(3, GameCanvas.animDelay);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(1, GameCanvas.levelNumber2);
        // Paging wraps at both ends: one page per "*" separator in the credits text, plus the first.
        GameDriver.press(GameDriver.LEFT, 2);
        assertEquals(GameCanvas.maxLevel - 1, GameCanvas.levelNumber2);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(0, GameCanvas.levelNumber2);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(2, GameCanvas.currentState);
        assertSame(GameCanvas.heights, GameCanvas.cellStates);
    }
}
