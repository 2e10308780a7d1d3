import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest {
    /**
     * The options turn the sound off, which stops the music, and on again, step the hint
     * setting, and are saved.
     */
    @Test
    public void togglesSoundAndStepsHints() throws Exception {
        // Unlike toMainMenu, this start leaves the music on, so item 31 has something to stop.
        GameDriver.start(GameDriver.LEFT_SOFT);
        GameDriver.pressUntil(GameDriver.FIRE, () -> GameCanvas.currentState == 2, 30000);
        // The main menu's music plays.
        assertEquals(0, GameCanvas.currentSound);
        GameDriver.choose(6);
        assertSame(GameCanvas.optionsMenu, GameCanvas.currentMenu);
        GameDriver.choose(31);
        assertFalse(GameCanvas.soundOn);
        assertEquals(-1, GameCanvas.currentSound);
        GameDriver.choose(31);
        assertTrue(GameCanvas.soundOn);
        int hints = GameCanvas.hintMode;
        GameDriver.choose(33);
        // Each choice steps the hint setting through 0, 1, 2 and back to 0.
        assertEquals((hints + 1) % 3, GameCanvas.hintMode);
        // Byte 52 of the record: bit 0 sound, bits 2-3 hints.
        byte[] saved = GameDriver.savedRecord();
        // Item 31 was chosen twice, so the saved sound bit is on again.
        assertEquals(1, saved[52] & 1);
        assertEquals(GameCanvas.hintMode, saved[52] >> 2 & 3);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertSame(GameCanvas.mainMenu, GameCanvas.currentMenu);
    }
}
