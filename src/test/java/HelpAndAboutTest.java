import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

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
        // One page per "*" separator in the credits text, plus the first.
        assertTrue(GameCanvas.maxLevel > 1);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(1, GameCanvas.levelNumber2);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertSame(GameCanvas.heights, GameCanvas.cellStates);
    }
}
