/*
 * Checks that progress and the hint setting survive a restart. Two child JVMs run in turn over the
 * same temporary home directory. Each reaches the main menu with a file-backed record store and
 * prints one PROGRESS line. The first sets progress fields and steps the hint option, which saves
 * the record; the second only reads it back, and the test compares the two lines.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class SaveLoadTest {
    /** The progress fields the record holds, as one line. */
    static String progress() {
        return GameCanvas.unlockBits + " " + GameCanvas.unlockedLevelCount + " " + GameCanvas.unlockedPictureMask + " "
                + GameCanvas.earnedTrophyMask + " " + GameCanvas.currentCity + " " + GameCanvas.hintMode;
    }

    /** First start: some progress, then the hint option, which saves. */
    public static class FirstStart {
        public static void main(String[] args) throws Exception {
            GameDriver.toMainMenu("--rms", "file");
            GameCanvas.unlockBits = 0x15;
            GameCanvas.unlockedLevelCount = 12;
            GameCanvas.unlockedPictureMask = 5;
            GameCanvas.earnedTrophyMask = 3;
            GameCanvas.currentCity = 1;
            GameDriver.choose(6);
            GameDriver.choose(33);
            System.out.println("PROGRESS " + progress());
            System.exit(0);
        }
    }

    /** Second start over the same record store. */
    public static class SecondStart {
        public static void main(String[] args) throws Exception {
            GameDriver.toMainMenu("--rms", "file");
            System.out.println("PROGRESS " + progress());
            System.exit(0);
        }
    }

    static String run(Class<?> main, File home) throws Exception {
        // The child gets the temporary directory as user.home, runs headless, and takes this JVM's
        // class path plus the game.data property as a java.base patch.
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Duser.home=" + home, "-Djava.awt.headless=true",
                "--patch-module", "java.base=" + System.getProperty("game.data"),
                "-cp", System.getProperty("java.class.path"), main.getName());
        // Stderr is merged into stdout, so one read drains both, and a missing PROGRESS line
        // reports all of the child's output.
        pb.redirectErrorStream(true);
        Process p = pb.start();
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        // The last PROGRESS line is used, and the offset 9 skips "PROGRESS ".
        int at = out.lastIndexOf("PROGRESS ");
        if (at < 0)
            throw new AssertionError(out);
        return out.substring(at + 9, out.indexOf('\n', at)).trim();
    }

    /** Progress and settings written by one start come back in the next one. */
    @Test
    public void progressComesBackInTheNextStart() throws Exception {
        File home = Files.createTempDirectory("twister-rms").toFile();
        String saved = run(FirstStart.class, home);
        // 0x15 is 21, so the expected line reads unlock bits 21, 12 levels, picture mask 5, trophy
        // mask 3, city 1 and hint mode 2.
        assertEquals("21 12 5 3 1 2", saved);
        assertEquals(saved, run(SecondStart.class, home));
    }
}
