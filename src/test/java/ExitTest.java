import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {
    /** "no" on the exit confirm goes back; "yes" ends the game loop and the MIDlet. */
    @Test
    public void confirmsExit() throws Exception {
        GameDriver.toMainMenu();
        Thread loop = GameDriver.gameThread();
        // Item 8 opens the exit confirm. There, 43 goes back and 42 confirms.
        GameDriver.choose(8);
        assertSame(GameCanvas.exitConfirmMenu, GameCanvas.currentMenu);
        GameDriver.choose(43);
        assertSame(GameCanvas.mainMenu, GameCanvas.currentMenu);
        GameDriver.choose(8);
        GameDriver.choose(42);
        // join returns after 5 s even if the loop still runs, so the isAlive check below is what
        // proves it ended.
        loop.join(5000);
        assertTrue(GameCanvas.quitRequested);
        assertTrue(!loop.isAlive());
    }
}
