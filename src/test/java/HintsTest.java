import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HintsTest {
    /** An idle hint wobbles a swappable pair; no move left reshuffles; # hides the board. */
    @Test
    public void hintsReshufflesAndHidesTheBoard() throws Exception {
        GameDriver.startQuickPlay(23);
        GameDriver.waitFor(() -> GameCanvas.subState == 0 && GameCanvas.movesValid && GameCanvas.possibleMoves > 0, 5000);
        // Hints are on by default; the idle count is held at its last tick until a hint shows.
        GameDriver.waitFor(() -> {
            // The idle count is written inside the locked check, so each frame starts with it at
            // 150 until a hint flashes.
            GameCanvas.subStateFrame = 150;
            return GameCanvas.flashTimer > 0;
        }, 3000);
        int a = GameCanvas.hintFirstCell;
        int b = GameCanvas.hintSecondCell;
        // The hinted pair is adjacent: a right neighbour or the cell below.
        assertTrue(b == a + 1 || b == a + 7);

        // The plain board has no move, so the game must reshuffle (sub-state 17).
        GameDriver.setBoard(GameDriver.plainBoard());
        GameDriver.waitFor(() -> GameCanvas.subState == 17, 2000);
        GameDriver.waitFor(() -> GameCanvas.subState == 0, 20000);
        GameDriver.waitFor(() -> GameCanvas.movesValid, 2000);
        assertTrue(GameCanvas.possibleMoves > 0);

        // keyPressed is called directly, so # stays held until keyReleased and the board stays
        // hidden that long.
        GameCanvas.canvasInstance.keyPressed('#');
        GameDriver.waitFor(() -> GameCanvas.hideBoard, 2000);
        GameCanvas.canvasInstance.keyReleased('#');
        GameDriver.waitFor(() -> !GameCanvas.hideBoard, 2000);
        assertEquals(0, GameCanvas.subState);
    }
}
