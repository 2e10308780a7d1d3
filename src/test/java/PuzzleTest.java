import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class PuzzleTest {
    /** In puzzle mode (4) the drop sweep ends, and a move is undone with 1 and redone with 3. */
    @Test
    public void undoesAndRedoesAMove() throws Exception {
        GameDriver.startQuickPlay(20);
        assertEquals(4, GameCanvas.playMode);
        GameDriver.waitFor(() -> GameCanvas.subState == 0 && GameCanvas.movesValid, 10000);
        // Once its wait is over, the drop sweep runs its diagonals over the board to the end. paint,
        // which runs the sweep and counts sweepTicks, holds the canvas's lock.
        synchronized (GameCanvas.canvasInstance) {
            // One tick past the interval ends the sweep's wait, so it starts at the next paint.
            GameCanvas.sweepTicks = GameCanvas.sweepInterval + 1;
        }
        // The sweep changes the board, so it has to be over before the board is read as the
        // starting one.
        GameDriver.waitFor(() -> GameCanvas.sweepCol == -1 && GameCanvas.sweepTicks <= GameCanvas.sweepInterval, 10000);

        int[] before = GameDriver.board();
        int cell = 0;
        // Bit 1 of matchingSwaps marks a cell whose swap with its right neighbour makes a run.
        while ((GameCanvas.matchingSwaps[cell] & 2) == 0)
            cell++;
        GameDriver.pick(cell);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.waitFor(() -> GameCanvas.subState == 0 && GameCanvas.movesMade == 1, 10000);
        int[] after = GameDriver.board();
        assertFalse(java.util.Arrays.equals(before, after));

        GameDriver.press('1');
        assertEquals(0, GameCanvas.movesMade);
        // Undo gives back the exact board, not a reshuffled one.
        assertArrayEquals(before, GameDriver.board());
        GameDriver.press('3');
        assertEquals(1, GameCanvas.movesMade);
        assertArrayEquals(after, GameDriver.board());
    }
}
