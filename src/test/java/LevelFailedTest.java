/*
 * Plays a mode 1 level until time runs out, twice. The first time it picks retry and checks that
 * the same level number restarts. The second time it picks quit and checks that the game returns
 * to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class LevelFailedTest {
    static void runOutOfTime() {
        GameDriver.waitFor(() -> GameCanvas.subState == 0, 10000);
        // Setting one tick left makes the next frame run out of time.
        GameCanvas.timeLeft = 1;
        // Sub-state 7 is the board sweep, and the failed menu opens after it in state 2.
        GameDriver.waitFor(() -> GameCanvas.subState == 7, 10000);
        GameDriver.waitFor(() -> GameCanvas.currentState == 2, 10000);
        assertSame(GameCanvas.levelFailedMenu, GameCanvas.currentMenu);
    }

    /** Time up sweeps the board, then the menu over it: retry restarts, quit leaves. */
    @Test
    public void retriesAndQuitsAfterTimeUp() throws Exception {
        GameDriver.startQuickPlay(17);
        int level = GameCanvas.category1Level;
        runOutOfTime();
        GameDriver.choose(57);
        GameDriver.waitFor(() -> GameCanvas.currentState == 4 && GameCanvas.subState == 45, 10000);
        // Retry keeps the level number instead of moving on.
        assertEquals(level, GameCanvas.category1Level);
        GameDriver.skipIntro();

        runOutOfTime();
        GameDriver.choose(58);
        GameDriver.waitFor(() -> GameCanvas.currentState == 2, 10000);
        assertSame(GameCanvas.mainMenu, GameCanvas.currentMenu);
    }
}
