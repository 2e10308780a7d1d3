import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    /** Loading, the sound question answered "off", the title, then the main menu. */
    @Test
    public void startsAndReachesTheMainMenuWithTheChosenSoundSetting() throws Exception {
        GameDriver.toMainMenu();
        // The main menu shows its seven items from the first, which is selected, and no music.
        assertEquals(7, GameCanvas.unhiddenItemCount);
        assertEquals(1, GameCanvas.firstVisibleItem);
        assertEquals(1, GameCanvas.selectedIndex);
        // A negative sound index means no track is playing.
        assertTrue(GameCanvas.currentSound < 0);
        assertFalse(GameCanvas.soundOn);
    }
}
