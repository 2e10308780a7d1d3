import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InterruptionTest {
    /** Hiding pauses and silences the game; showing it again restores menu and level. */
    @Test
    public void pausesOnHideAndRecoversOnShow() throws Exception {
        // LEFT_SOFT answers the sound question with sound on, so the menu music (sound 0) can be
        // checked.
        GameDriver.start(GameDriver.LEFT_SOFT);
        GameDriver.pressUntil(GameDriver.FIRE, () -> GameCanvas.currentState == 2, 30000);
        GameDriver.waitFor(() -> GameCanvas.currentSound == 0, 5000);
        GameCanvas.canvasInstance.hideNotify();
        assertTrue(GameCanvas.paused);
        // -1 means nothing is playing.
        assertEquals(-1, GameCanvas.currentSound);
        GameCanvas.canvasInstance.showNotify();
        assertEquals(0, GameCanvas.currentSound);

        // A confirm menu comes back on its second entry.
        GameDriver.choose(8);
        // The exit confirm opens with index 1 selected. After hiding and showing, index 2 is
        // selected.
        assertEquals(1, GameCanvas.selectedIndex);
        GameCanvas.canvasInstance.hideNotify();
        GameCanvas.canvasInstance.showNotify();
        assertSame(GameCanvas.exitConfirmMenu, GameCanvas.currentMenu);
        assertEquals(2, GameCanvas.selectedIndex);
        // Input is locked for a while after showing, and a press made then would be dropped.
        GameDriver.waitFor(() -> GameCanvas.inputLock == 0, 2000);
        // FIRE on index 2 returns to the main menu.
        GameDriver.press(GameDriver.FIRE);
        assertSame(GameCanvas.mainMenu, GameCanvas.currentMenu);

        // A level in play opens its pause menu.
        GameCanvas.unlockBits = 0xff;
        GameDriver.choose(2);
        GameDriver.choose(23);
        GameDriver.waitFor(() -> GameCanvas.currentState == 4 && GameCanvas.subState == 45, 20000);
        GameDriver.skipIntro();
        GameDriver.waitFor(() -> GameCanvas.subState == 0, 10000);
        GameCanvas.canvasInstance.hideNotify();
        // No frame runs while hidden; the pause menu opens once the game is shown again.
        assertEquals(4, GameCanvas.currentState);
        GameCanvas.canvasInstance.showNotify();
        // State 5 is the pause menu.
        GameDriver.waitFor(() -> GameCanvas.currentState == 5, 3000);
        assertSame(GameCanvas.pauseMenu, GameCanvas.currentMenu);
    }
}
