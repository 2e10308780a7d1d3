import javax.microedition.midlet.MIDlet;

/** The MIDlet: it only starts GameCanvas, which runs the game on its own thread. */
public final class GLOFTwister extends MIDlet {
    private static GLOFTwister instance;
    private boolean started;
    private boolean destroyed;

    public GLOFTwister() {
        // GameCanvas's constructor calls getInstance().
        instance = this;
    }

    public static GLOFTwister getInstance() {
        return instance;
    }

    public void startApp() {
        // startApp runs again after pauseApp. Only the first call creates the canvas; later calls
        // rebind the display.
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

    /** Also called by the game thread when its loop ends; quitRequested is the loop's quit flag. */
    public synchronized void destroyApp(boolean unconditional) {
        // Set even on a repeated call, so the loop always stops.
        GameCanvas.quitRequested = true;
        // The game thread and the platform can both call this; the flag, under synchronized, keeps
        // the save and notifyDestroyed to a single run.
        if (destroyed) {
            return;
        }
        destroyed = true;
        GameCanvas.saveIfLoaded();
        notifyDestroyed();
    }
}
