import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SecretSequenceTest {
    /** The first of the run loop's packed sequences: one key bit per byte, first step highest. */
    static final long SEQUENCE = 77326780163L;

    static int keyForBit(int bit) {
        // Key bits 0 to 9 are the digit keys, 18 is '*', any other bit '#'.
        return bit < 10 ? '0' + bit : bit == 18 ? '*' : '#';
    }

    /** Typing the five keys of a sequence sets the fast-forward flag; the gallery honours it. */
    @Test
    public void theSequenceUnlocksTheViewedPicture() throws Exception {
        GameDriver.toMainMenu();
        GameDriver.choose(5);
        GameDriver.choose(26);
        assertEquals(2, GameCanvas.infoPageKind);
        assertEquals(0, GameCanvas.unlockedPictureMask & 1);
        for (int step = 0; step < 5; step++)
            GameDriver.press(keyForBit((int) (SEQUENCE >> (4 - step) * 8 & 255)));
        GameDriver.waitFor(() -> (GameCanvas.unlockedPictureMask & 1) != 0, 2000);
        // The step counter is back at 0 after a full sequence.
        assertEquals(0, GameCanvas.secretCodeStep);
    }
}
