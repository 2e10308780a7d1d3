import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MemoryTest {
    /** A pair is taken off, a mismatch turns back, and clearing all shows the percentage. */
    @Test
    public void matchesPairsAndShowsTheResult() throws Exception {
        GameDriver.startQuickPlay(21);
        GameDriver.waitFor(() -> GameCanvas.subState == 35, 10000);
        int cells = GameCanvas.boardCols * GameCanvas.boardHeight;
        int[] face = new int[cells];
        int[] cell = new int[cells];
        for (int i = 0; i < cells; i++) {
            // The memory grid sits in the 7-wide board: grid cell i is column i % boardCols of row
            // i / boardCols, so with 4 columns, i = 5 is board cell 1 + 7 = 8.
            cell[i] = i % GameCanvas.boardCols + i / GameCanvas.boardCols * 7;
            face[i] = GameCanvas.cellHits[cell[i]];
        }
        // A mismatch first: both tiles turn face down again.
        int other = 1;
        // Counts on some tile showing a face other than face[0]'s.
        while (face[other] == face[0])
            other++;
        GameDriver.pick(cell[0]);
        GameDriver.pick(cell[other]);
        GameDriver.waitFor(() -> GameCanvas.board[cell[0]] == 25 && GameCanvas.firstSelected == -1, 5000);
        assertEquals(0, GameCanvas.matchedCount);

        for (int i = 0; i < cells; i++) {
            for (int j = i + 1; j < cells; j++) {
                // 25 is a face-down tile; checking it skips pairs already taken, so each pair is
                // picked once.
                if (face[i] == face[j] && GameCanvas.board[cell[i]] == 25 && GameCanvas.board[cell[j]] == 25) {
                    int matched = GameCanvas.matchedCount;
                    GameDriver.pick(cell[i]);
                    GameDriver.pick(cell[j]);
                    GameDriver.waitFor(() -> GameCanvas.matchedCount == matched + 2, 5000);
                }
            }
        }
        // Pairs found over attempts: 8 pairs in 9 attempts on the 4x4 board is 88 %.
        GameDriver.waitFor(() -> GameCanvas.goalReached, 5000);
        int pairs = cells / 2;
        // The mismatch above is the one attempt beyond one per pair; integer division rounds the
        // percentage down.
        assertEquals(pairs * 100 / (pairs + 1), GameCanvas.bestMemoryPercent);
        GameDriver.pressUntil(GameDriver.FIRE, () -> GameCanvas.subState == 36, 30000);
    }
}
