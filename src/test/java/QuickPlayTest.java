import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuickPlayTest {
    /** Free play starts; a swap that makes three in a row clears it and scores. */
    @Test
    public void swapThatMakesARunClearsItAndScores() throws Exception {
        GameDriver.startQuickPlay(23);
        assertEquals(7, GameCanvas.playMode);
        GameDriver.waitFor(() -> GameCanvas.subState == 0, 5000);
        GameDriver.setRunBoard();
        int moves = GameCanvas.movesMade;
        // Cell 23 is row 3, column 2 of the 7-wide board; on setRunBoard's layout its swap to the
        // right makes a run.
        GameDriver.pick(23);
        // Sub-state 1: a tile is selected and waits for a direction.
        assertEquals(1, GameCanvas.subState);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.waitFor(() -> GameCanvas.subState == 0, 10000);
        assertTrue(GameCanvas.levelMoney > 0);
        assertEquals(moves + 1, GameCanvas.movesMade);

        // A swap that makes no run bounces back and leaves the board as it was. (The board keeps a
        // move, so that the game does not reshuffle it.)
        GameDriver.setRunBoard();
        int[] tiles = GameDriver.board();
        int money = GameCanvas.levelMoney;
        // On setRunBoard's layout, cell 0 swapped down makes no run.
        GameDriver.pick(0);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.waitFor(() -> GameCanvas.subState == 0, 10000);
        assertArrayEquals(tiles, GameDriver.board());
        assertEquals(money, GameCanvas.levelMoney);
    }
}
