/*
 * Walks the extras menu from the main menu. It opens each info page, checks the page kind and page
 * count, and returns with the right soft key. It then jumps within the collection, and finally
 * confirms a progress reset, checking both the unlock bits and the saved record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ExtrasTest {
    /** Statistics, trophies, gallery, collection, and reset after its confirm. */
    @Test
    public void opensEachExtraPageAndResetsProgress() throws Exception {
        GameDriver.toMainMenu();
        GameDriver.choose(5);
        assertSame(GameCanvas.extrasMenu, GameCanvas.currentMenu);
        // Each row holds a menu item id, the expected info page kind and the expected page count.
        int[][] pages = {{24, 1, 3}, {25, 4, 6}, {26, 2, 8}, {28, 6, 15}};
        for (int[] page : pages) {
            GameDriver.choose(page[0]);
            assertEquals(12, GameCanvas.currentState);
            assertEquals(page[1], GameCanvas.infoPageKind);
            assertEquals(page[2], GameCanvas.infoPageCount);
            GameDriver.press(GameDriver.RIGHT_SOFT);
            assertSame(GameCanvas.extrasMenu, GameCanvas.currentMenu);
        }
        // The collection jumps five pages with UP/DOWN.
        GameDriver.choose(28);
        GameDriver.press(GameDriver.DOWN);
        // From page 0, a single DOWN press lands on page 5.
        assertEquals(5, GameCanvas.infoPage);
        GameDriver.press(GameDriver.RIGHT_SOFT);

        // Setting all eight unlock bits gives the reset something to clear.
        GameCanvas.unlockBits = 0xff;
        GameDriver.choose(30);
        assertSame(GameCanvas.resetConfirmMenu, GameCanvas.currentMenu);
        GameDriver.choose(45);
        assertSame(GameCanvas.extrasMenu, GameCanvas.currentMenu);
        // Only bit 0 survives the reset, and the saved record keeps it in byte 213.
        assertEquals(1, GameCanvas.unlockBits);
        assertEquals(1, GameDriver.savedRecord()[213]);
    }
}
