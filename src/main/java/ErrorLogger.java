import javax.microedition.lcdui.Graphics;

/** Records errors, prints them, and shows the last few on screen for a short while. */
public class ErrorLogger {
    static String[] msgs = new String[3];
    static int count, shown;

    static void log(Exception e, String where) {
        try {
            String m = where + ": " + e;
            System.out.println(m);
            msgs[count++ % msgs.length] = m;
            shown = 100;
        } catch (Throwable t) {
        }
    }

    /** Draws the recorded messages over the screen for 100 frames after the last one. */
    static void drawErrors(Graphics g) {
        if (shown <= 0) return;
        shown--;
        g.setColor(0xff0000);
        int h = g.getFont().getHeight(), n = count < msgs.length ? count : msgs.length;
        for (int i = 0; i < n; i++) g.drawString(msgs[(count - n + i) % msgs.length], 1, 1 + i * h, Graphics.TOP | Graphics.LEFT);
    }
}
