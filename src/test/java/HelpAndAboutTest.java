/*
 * Opens help from the main menu and turns its pages both ways, including a wrap past page 0. It
 * then does the same with the about pages, whose count comes from the game, and checks that the
 * right soft key returns to the main menu each time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class HelpAndAboutTest {
    /** Help has 18 pages turned with LEFT/RIGHT; about shows the text pages. */
    @Test
    public void turnsHelpPagesAndShowsAboutPages() throws Exception {
        GameDriver.toMainMenu();
        GameDriver.choose(36);
        assertEquals(12, GameCanvas.currentState);
        assertEquals(18, GameCanvas.infoPageCount);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(1, GameCanvas.infoPage);
        // From page 1, the first LEFT goes to page 0 and the second wraps round to page 17, the
        // last of the 18.
        GameDriver.press(GameDriver.LEFT, 2);
        assertEquals(17, GameCanvas.infoPage);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(2, GameCanvas.currentState);
        assertSame(GameCanvas.mainMenu, GameCanvas.currentMenu);

        // Item 7 opens the about pages, which are info page kind 3.
        GameDriver.choose(7);
        assertEquals(12, GameCanvas.currentState);
        assertEquals(3, GameCanvas.infoPageKind);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(1, GameCanvas.infoPage);
        // Paging wraps at both ends: one page per "*" separator in the credits text, plus the first.
        GameDriver.press(GameDriver.LEFT, 2);
        // Two LEFT presses from page 1 pass page 0 and wrap to the last page. One RIGHT press then
        // wraps back to page 0.
        assertEquals(GameCanvas.infoPageCount - 1, GameCanvas.infoPage);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(0, GameCanvas.infoPage);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(2, GameCanvas.currentState);
        assertSame(GameCanvas.mainMenu, GameCanvas.currentMenu);
    }
}
