import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartTest {
    /** J1-J3: loading, the sound question answered "off", the title, then the main menu. */
    @Test
    public void startsAndReachesTheMainMenuWithTheChosenSoundSetting() throws Exception {
        GameDriver.toMainMenu();
        assertEquals(2, GameCanvas.currentState);
        assertSame(GameCanvas.heights, GameCanvas.cellStates);
        assertFalse(GameCanvas.altTextFlag);
    }
}
