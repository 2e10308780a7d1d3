import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It only starts the game: GameCanvas holds all the game state and runs the loop on
 * its own thread, and reaches this object through getInstance().
 */
public final class GLOFTwister extends MIDlet {

    private static GLOFTwister instance;

    /** Set by the first startApp, so that later calls only show the canvas again. */
    private boolean started;

    /** Set once notifyDestroyed has been called. */
    private boolean destroyed;

    public GLOFTwister() {
        // Set before any GameCanvas exists: its constructor calls getInstance().
        instance = this;
    }

    public static GLOFTwister getInstance() {
        return instance;
    }

    /**
     * The first call creates the canvas, which makes itself current and starts the game thread.
     * Later calls (resuming after a pause) make the same canvas current again.
     */
    public void startApp() {
        if (!started) {
            started = true;
            new GameCanvas();
        } else {
            GameCanvas.canvasInstance.rebindDisplay();
        }
    }

    public void pauseApp() {
        GameCanvas.pauseGame();
    }

    /**
     * Called by the AMS, and by the game thread itself once its loop has ended. Either way the
     * quit flag is set, so the loop stops; progress is saved if a save is due. notifyDestroyed
     * runs once only.
     */
    public synchronized void destroyApp(boolean unconditional) {
        GameCanvas.autoSaveDue = true;
        if (destroyed) {
            return;
        }
        destroyed = true;
        GameCanvas.resumeIfReady();
        notifyDestroyed();
    }
}
