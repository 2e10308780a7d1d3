import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuickPlayTest {
    /** A board with no run of three: colours step by 1 along a row and by 2 down a column. */
    static int[] plainBoard() {
        int[] tiles = new int[49];
        for (int i = 0; i < 49; i++)
            tiles[i] = (i % 7 + 2 * (i / 7)) % 6;
        return tiles;
    }

    /** J7, J8: free play starts; a swap that makes three in a row clears it and scores. */
    @Test
    public void swapThatMakesARunClearsItAndScores() throws Exception {
        GameDriver.startQuickPlay(23);
        assertEquals(7, GameCanvas.difficulty);
        GameDriver.waitFor(() -> GameCanvas.subState == 0, 5000);
        int[] tiles = plainBoard();
        // Row 3 reads 5 5 1 5: swapping columns 2 and 3 lines up three 5s.
        tiles[21] = 5;
        tiles[22] = 5;
        tiles[23] = 1;
        tiles[24] = 5;
        GameDriver.setBoard(tiles);
        GameCanvas.cursorCol = 2;
        GameCanvas.cursorRow = 3;
        int moves = GameCanvas.levelScore;
        GameDriver.press(GameDriver.FIRE);
        assertEquals(1, GameCanvas.subState);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.waitFor(() -> GameCanvas.subState == 0, 10000);
        assertTrue(GameCanvas.bestLevel > 0);
        assertEquals(moves + 1, GameCanvas.levelScore);

        // A swap that makes no run bounces back and leaves the board as it was.
        int[] plain = plainBoard();
        GameDriver.setBoard(plain);
        GameCanvas.cursorCol = 0;
        GameCanvas.cursorRow = 0;
        int money = GameCanvas.bestLevel;
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.waitFor(() -> GameCanvas.subState == 0, 10000);
        int[] now = new int[49];
        System.arraycopy(GameCanvas.board, 0, now, 0, 49);
        assertArrayEquals(plain, now);
        assertEquals(money, GameCanvas.bestLevel);
    }
}
