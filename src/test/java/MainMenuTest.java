import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainMenuTest {
    /** J3: moving over the main menu scrolls it; a locked mode can't be chosen; back returns. */
    @Test
    public void navigatesScrollsRefusesLockedItemsAndGoesBack() throws Exception {
        GameDriver.toMainMenu();
        GameDriver.press(GameDriver.DOWN, 5);
        assertEquals(7, GameCanvas.cellStates[GameCanvas.selectedIndex] & 0xffff);
        assertTrue(GameCanvas.firstVisibleItem > 1);
        GameDriver.press(GameDriver.UP, 5);
        assertEquals(1, GameCanvas.firstVisibleItem);

        GameDriver.choose(2);
        assertSame(GameCanvas.menuOptions, GameCanvas.cellStates);
        GameDriver.press(GameDriver.DOWN);
        // Only free play (item 23) is open on a new game; the next item, mode 6, is locked.
        assertEquals(0x10000 | 22, GameCanvas.cellStates[GameCanvas.selectedIndex]);
        GameDriver.press(GameDriver.FIRE);
        assertSame(GameCanvas.menuOptions, GameCanvas.cellStates);
        assertEquals(2, GameCanvas.currentState);

        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertSame(GameCanvas.heights, GameCanvas.cellStates);

        // A second press within 150 ms of the last one is dropped.
        int selected = GameCanvas.selectedIndex;
        for (int i = 0; i < 2; i++) {
            GameCanvas.canvasInstance.keyPressed(GameDriver.DOWN);
            GameCanvas.canvasInstance.keyReleased(GameDriver.DOWN);
            GameDriver.sleep(100);
        }
        GameDriver.sleep(200);
        assertEquals(selected + 1, GameCanvas.selectedIndex);
    }
}
