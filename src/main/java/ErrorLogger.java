import javax.microedition.lcdui.Graphics;

/** Records errors, prints them, and shows the last few on screen for a short while. */
public class ErrorLogger {
    /** The last messages: message n of the run is at n % messages.length. */
    static String[] messages = new String[3];

    /** Messages logged so far. */
    static int messageCount;

    /** Frames that the messages stay on screen. */
    static int framesShown;

    static void log(Exception exception, String where) {
        try {
            String message = where + ": " + exception;
            System.out.println(message);
            messages[messageCount % messages.length] = message;
            messageCount++;
            framesShown = 100;
        } catch (Throwable ignored) {
            // Logging never stops the game.
        }
    }

    /** Draws the recorded messages over the screen for 100 frames after the last one. */
    static void drawErrors(Graphics g) {
        if (framesShown <= 0) {
            return;
        }
        framesShown--;
        g.setColor(0xff0000);
        int lineHeight = g.getFont().getHeight();
        int shownCount = messageCount < messages.length ? messageCount : messages.length;
        for (int line = 0; line < shownCount; line++) {
            String message = messages[(messageCount - shownCount + line) % messages.length];
            g.drawString(message, 1, 1 + line * lineHeight, Graphics.TOP | Graphics.LEFT);
        }
    }
}
