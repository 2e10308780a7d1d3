import javax.microedition.lcdui.Graphics;

/** Prints errors and shows the last three on screen for a while. */
public class ErrorLogger {
    static String[] messages = new String[3];
    static int messageCount;
    static int framesShown;

    static void log(Exception exception, String where) {
        try {
            String message = where + ": " + exception;
            System.out.println(message);
            // A ring of three: message n goes to slot n % 3, replacing the oldest.
            messages[messageCount % messages.length] = message;
            messageCount++;
            // Every new message restarts the 100-frame display.
            framesShown = 100;
        } catch (Throwable ignored) {
            // Logging never stops the game.
        }
    }

    /** Draws the messages for 100 frames after the last one. */
    static void drawErrors(Graphics g) {
        if (framesShown <= 0) {
            return;
        }
        // Counts down once per call, so the time on screen depends on how often this is drawn.
        framesShown--;
        g.setColor(0xff0000);
        int lineHeight = g.getFont().getHeight();
        int shownCount = Math.min(messageCount, messages.length);
        for (int line = 0; line < shownCount; line++) {
            // Drawn oldest first: after five messages, slots 2, 0, 1 show messages 3 to 5.
            g.drawString(messages[(messageCount - shownCount + line) % messages.length], 1, 1 + line * lineHeight,
                    Graphics.TOP | Graphics.LEFT);
        }
    }
}
