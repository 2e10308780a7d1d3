import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {
    static void pause() {
        GameDriver.waitFor(() -> GameCanvas.subState == 0, 10000);
        // Pressed until state 5 shows, since a single press may not be taken.
        GameDriver.pressUntil(GameDriver.RIGHT_SOFT, () -> GameCanvas.currentState == 5, 5000);
        assertSame(GameCanvas.pauseMenu, GameCanvas.currentMenu);
    }

    /** Pauses and quits the level through its confirm (#0, then #48) to the main menu. */
    static void quit() {
        pause();
        GameDriver.choose(0);
        assertSame(GameCanvas.quitLevelConfirmMenu, GameCanvas.currentMenu);
        GameDriver.choose(48);
        GameDriver.waitFor(() -> GameCanvas.currentState == 2 && GameCanvas.currentMenu == GameCanvas.mainMenu, 10000);
    }

    /**
     * The pause menu resumes, opens options, the goal and its help pages, changes the
     * mode, restarts a level with a time bar, and quits.
     */
    @Test
    public void pauseMenuResumesShowsOptionsGoalAndHelpChangesModeRestartsAndQuits() throws Exception {
        GameDriver.startQuickPlay(23);
        pause();
        // Free play has no time bar: item 39 is hidden; item 40 shows outside story mode.
        assertTrue((GameCanvas.pauseMenu[4] & 0x20000) != 0);
        assertFalse((GameCanvas.pauseMenu[5] & 0x20000) != 0);
        GameDriver.choose(6);
        assertSame(GameCanvas.optionsMenu, GameCanvas.currentMenu);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertSame(GameCanvas.pauseMenu, GameCanvas.currentMenu);
        assertEquals(5, GameCanvas.currentState);
        GameDriver.choose(37);
        assertSame(GameCanvas.goalPanelMenu, GameCanvas.currentMenu);
        // The goal panel's left key (36) opens the help pages over the level; LEFT wraps to the
        // last page; back returns to the goal panel, then to the pause menu.
        GameDriver.press(GameDriver.LEFT_SOFT);
        // State 19 shows the help pages.
        assertEquals(19, GameCanvas.currentState);
        // LEFT on the first page wraps to the last, index infoPageCount - 1.
        GameDriver.press(GameDriver.LEFT);
        assertEquals(GameCanvas.infoPageCount - 1, GameCanvas.infoPage);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertSame(GameCanvas.goalPanelMenu, GameCanvas.currentMenu);
        assertEquals(5, GameCanvas.currentState);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertSame(GameCanvas.pauseMenu, GameCanvas.currentMenu);
        GameDriver.choose(38);
        // Item 38 resumes play in state 4.
        assertEquals(4, GameCanvas.currentState);

        // 40 asks to change the mode: 52 goes back, 51 leaves the level for the mode select.
        pause();
        GameDriver.choose(40);
        assertSame(GameCanvas.changeModeConfirmMenu, GameCanvas.currentMenu);
        GameDriver.choose(52);
        assertSame(GameCanvas.pauseMenu, GameCanvas.currentMenu);
        GameDriver.choose(40);
        GameDriver.choose(51);
        GameDriver.waitFor(() -> GameCanvas.currentState == 2 && GameCanvas.currentMenu == GameCanvas.modeMenu, 10000);

        // Mode 1 has a time bar, so 39 shows; confirmed with 54 it starts the level again.
        GameDriver.choose(17);
        GameDriver.waitFor(() -> GameCanvas.currentState == 4 && GameCanvas.subState == 45, 20000);
        // Read while the intro box shows, as the full time a restart must give back.
        int fullTime = GameCanvas.timeLeft;
        GameDriver.skipIntro();
        pause();
        assertFalse((GameCanvas.pauseMenu[4] & 0x20000) != 0);
        // Run down to 1 so that a restart which did not reset the clock fails the check below.
        GameCanvas.timeLeft = 1;
        GameDriver.choose(39);
        assertSame(GameCanvas.retryConfirmMenu, GameCanvas.currentMenu);
        GameDriver.choose(54);
        GameDriver.waitFor(() -> GameCanvas.currentState == 4 && GameCanvas.subState == 45, 20000);
        assertEquals(fullTime, GameCanvas.timeLeft);

        // quit starts with pause, which waits for sub-state 0, so the intro is skipped first.
        GameDriver.skipIntro();
        quit();
    }
}
