import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RulesTest {
    static boolean anyTile(int mask) {
        // 49 cells: the 7 by 7 board.
        for (int i = 0; i < 49; i++)
            if ((GameCanvas.board[i] & mask) != 0)
                return true;
        return false;
    }

    /** Row 3 reads 5 5 1 5 (5), with a 5 above the 1: moving the 1 up lines up four (five) 5s. */
    static void runOf(int length) {
        GameDriver.waitFor(() -> GameCanvas.subState == 0, 10000);
        int[] tiles = GameDriver.plainBoard();
        for (int col = 0; col < length; col++)
            tiles[21 + col] = 5;
        tiles[23] = 1;
        // Cell 16 is directly above cell 23; the UP move swaps the two.
        tiles[16] = 5;
        GameDriver.setBoard(tiles);
        GameDriver.pick(23);
        GameDriver.press(GameDriver.UP);
        // A special's first appearance opens its explanation panel; any key turns its pages.
        GameDriver.pressUntil('0', () -> GameCanvas.subState == 0 && GameCanvas.screenType == -1, 20000);
    }

    /**
     * Rules in mode 0: the clock runs; runs of four and five leave their special tiles; an
     * item under a cleared cell fills its slot; the wildcard clears every tile of one colour.
     */
    @Test
    public void specialsItemsWildcardAndClock() throws Exception {
        GameDriver.startQuickPlay(16);
        assertEquals(0, GameCanvas.playMode);
        int time = GameCanvas.timeLeft;
        GameDriver.waitFor(() -> GameCanvas.timeLeft < time, 10000);

        runOf(4);
        // A run of four leaves a tile with bit 0x1000, a run of five one with bit 0x80.
        assertTrue(anyTile(0x1000));
        runOf(5);
        assertTrue(anyTile(0x80));

        // Item 2 under the middle cell of the run.
        GameCanvas.cellItems[22] = 2;
        // Cleared first so the wait below passes only once the item fills the slot.
        GameCanvas.slotTimers[2] = 0;
        runOf(4);
        GameDriver.waitFor(() -> GameCanvas.slotTimers[2] > 0, 5000);

        int[] tiles = GameDriver.plainBoard();
        // Tile 21 acts when picked alone, with no swap.
        tiles[24] = 21;
        GameDriver.setBoard(tiles);
        int money = GameCanvas.levelMoney;
        GameDriver.pick(24);
        GameDriver.pressUntil('0', () -> GameCanvas.subState == 0 && GameCanvas.screenType == -1, 20000);
        assertTrue(GameCanvas.board[24] != 21);
        assertTrue(GameCanvas.levelMoney > money);

        // A colour-changer swapped with a tile of another colour: every tile of that colour
        // flashes, so it is drawn live (layer 2) through the flash, never baked into the board.
        GameDriver.waitFor(() -> GameCanvas.subState == 0, 10000);
        tiles = GameDriver.plainBoard();
        tiles[24] = 128 | 5;
        GameDriver.setBoard(tiles);
        GameDriver.pick(24);
        GameDriver.press(GameDriver.RIGHT);
        // Waits until the flash has run 11 frames of sub-state 14, or has ended.
        GameDriver.waitFor(() -> GameCanvas.subState != 14 || GameCanvas.subStateFrame >= 11, 5000);
        assertEquals(4, GameCanvas.replacedColor);
        // Holding the canvas lock, as paint does, reads board and bake states from one frame.
        synchronized (GameCanvas.canvasInstance) {
            for (int i = 0; i < 49; i++)
                if ((GameCanvas.board[i] & 255) == GameCanvas.replacedColor)
                    assertEquals("cell " + i, 2, GameCanvas.cellBakeState[i]);
        }
    }
}
