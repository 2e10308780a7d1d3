import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainMenuTest {
    /** Moving over the main menu scrolls it; a locked mode can't be chosen; back returns. */
    @Test
    public void navigatesScrollsRefusesLockedItemsAndGoesBack() throws Exception {
        GameDriver.toMainMenu();
        GameDriver.press(GameDriver.DOWN, 5);
        // Menu entries keep the item number in the low 16 bits and flags above them, such as
        // 0x10000 for a locked item, so the mask compares the item alone.
        assertEquals(7, GameCanvas.currentMenu[GameCanvas.selectedIndex] & 0xffff);
        assertTrue(GameCanvas.firstVisibleItem > 1);
        GameDriver.press(GameDriver.UP, 5);
        assertEquals(1, GameCanvas.firstVisibleItem);

        GameDriver.choose(2);
        assertSame(GameCanvas.modeMenu, GameCanvas.currentMenu);
        GameDriver.press(GameDriver.DOWN);
        // Only free play (item 23) is open on a new game; the next item, mode 6, is locked.
        assertEquals(0x10000 | 22, GameCanvas.currentMenu[GameCanvas.selectedIndex]);
        GameDriver.press(GameDriver.FIRE);
        assertSame(GameCanvas.modeMenu, GameCanvas.currentMenu);
        assertEquals(2, GameCanvas.currentState);

        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertSame(GameCanvas.mainMenu, GameCanvas.currentMenu);

        // A press less than 150 ms after the last one the game took is dropped; a later one is
        // taken.
        GameCanvas canvas = GameCanvas.canvasInstance;
        int selected = GameCanvas.selectedIndex;
        long lastTaken = System.currentTimeMillis();
        // Stamping the last taken press as now puts the next press inside the 150 ms window.
        canvas.lastKeyTime = lastTaken;
        canvas.keyPressed(GameDriver.DOWN);
        long pressed = System.currentTimeMillis();
        canvas.keyReleased(GameDriver.DOWN);
        GameDriver.waitFrames(2);
        // A test thread held up for 150 ms between the two readings proves nothing either way.
        assertTrue(pressed - lastTaken >= 150 || GameCanvas.selectedIndex == selected);
        selected = GameCanvas.selectedIndex;
        GameDriver.waitFrames(1);
        // Backdated by the full 150 ms, so this press is at least at the limit and must be taken.
        canvas.lastKeyTime = System.currentTimeMillis() - 150;
        canvas.keyPressed(GameDriver.DOWN);
        canvas.keyReleased(GameDriver.DOWN);
        GameDriver.waitFrames(2);
        assertEquals(selected + 1, GameCanvas.selectedIndex);
    }
}
