import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator's headless mode, in this JVM, and presses its keys. The
 * game keeps its state in GameCanvas's static fields, which the tests read directly.
 */
final class GameDriver {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private GameDriver() {
    }

    /** Starts the MIDlet and answers the sound question with the given soft key. */
    static void start(int soundKey, String... options) throws Exception {
        // A 240x320 screen, with the MIDlet's properties read from the built jad.
        String[] args = {"--usesystemclassloader", "--resizableDevice", "240", "320",
                "--propertiesjad", "target/twister.jad"};
        String[] all = new String[args.length + options.length + 1];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(options, 0, all, args.length, options.length);
        // The last argument names the MIDlet class to run.
        all[all.length - 1] = "GLOFTwister";
        Headless.main(all);
        // tryPress reads canvasInstance, so no key can be pressed before it exists.
        waitFor(() -> GameCanvas.canvasInstance != null, 10000);
        // Presses made before the sound question shows are just retried until it is answered.
        pressUntil(soundKey, () -> GameCanvas.soundAskDone, 30000);
        waitFor(() -> GameCanvas.currentState == 1, 60000);
    }

    /** Starts the MIDlet with sound off and goes through the title to the main menu. */
    static void toMainMenu(String... options) throws Exception {
        start(RIGHT_SOFT, options);
        pressUntil(FIRE, () -> GameCanvas.currentState == 2, 30000);
        waitFor(() -> GameCanvas.currentMenu == GameCanvas.mainMenu, 5000);
    }

    /**
     * From the main menu, with every mode open, chooses the mode item (16 + mode, free play 23)
     * and waits through the tiles' entry and the intro box until play starts.
     */
    static void startQuickPlay(int item) throws Exception {
        toMainMenu();
        // Set after the main menu is reached, so every mode item is open.
        GameCanvas.unlockBits = 0xff;
        choose(2);
        choose(item);
        // Play starts in either sub-state 45 or 35, so both are accepted.
        waitFor(() -> GameCanvas.currentState == 4 && (GameCanvas.subState == 45 || GameCanvas.subState == 35), 20000);
        skipIntro();
    }

    /** Presses FIRE until the level's intro box (sub-state 45) has gone. */
    static void skipIntro() {
        pressUntil(FIRE, () -> GameCanvas.subState != 45, 10000);
    }

    /** From the main menu, through the story's first start, to the world map. */
    static void toWorldMap() {
        choose(1);
        pressUntil(FIRE, () -> GameCanvas.currentState == 15, 30000);
    }

    /** A board with no run of three: colours step by 1 along a row and by 2 down a column. */
    static int[] plainBoard() {
        int[] tiles = new int[49];
        for (int i = 0; i < 49; i++) {
            // (col + 2*row) % 6 makes horizontal neighbours differ by 1 and vertical ones by 2, so
            // no two neighbours match. Cell 8 (row 1, col 1) is 3.
            tiles[i] = (i % 7 + 2 * (i / 7)) % 6;
        }
        return tiles;
    }

    /** The tiles on the board now. */
    static int[] board() {
        int[] tiles = new int[49];
        // The copy keeps the returned tiles from changing as the game plays on.
        System.arraycopy(GameCanvas.board, 0, tiles, 0, 49);
        return tiles;
    }

    /** Row 3 reads 5 5 1 5: swapping columns 2 and 3 (cells 23 and 24) lines up three 5s. */
    static void setRunBoard() {
        int[] tiles = plainBoard();
        // Cells 21-24 are row 3, columns 0-3. Row 3 of the plain board reads 0 1 2 3.
        tiles[21] = 5;
        tiles[22] = 5;
        tiles[23] = 1;
        tiles[24] = 5;
        setBoard(tiles);
    }

    /** Makes the move that lines up three 5s on the board of setRunBoard. */
    static void swapToRun() {
        setRunBoard();
        pick(23);
        press(RIGHT);
    }

    /** From the map, enters the selected city and skips its card and prologue to its level. */
    static void playCity() {
        press(FIRE);
        waitFor(() -> GameCanvas.currentState == 22 && GameCanvas.storyTextMode == 5, 10000);
        pressUntil(FIRE, () -> GameCanvas.storyTextMode == 0, 5000);
        pressUntil(RIGHT_SOFT, () -> GameCanvas.currentState != 22, 5000);
        waitFor(() -> GameCanvas.currentState == 4 && GameCanvas.subState == 45, 20000);
        skipIntro();
        waitFor(() -> GameCanvas.subState == 0, 10000);
    }

    /** Puts the cursor on a cell and presses FIRE there. */
    static void pick(int cell) {
        // cell = row * 7 + col; cell 23 is row 3, column 2.
        GameCanvas.cursorCol = cell % 7;
        GameCanvas.cursorRow = cell / 7;
        press(FIRE);
    }

    /** Sets the tiles and has the board drawn and its moves counted again. */
    static void setBoard(int[] tiles) {
        System.arraycopy(tiles, 0, GameCanvas.board, 0, 49);
        for (int i = 0; i < 49; i++) {
            // -1 forces every cell to be redrawn, and movesValid = false makes the game recount
            // the moves.
            GameCanvas.displayTypes[i] = -1;
        }
        GameCanvas.movesValid = false;
    }

    /**
     * Presses a key and releases it, each held until the game has run two frames, so that the
     * game reads the press once whatever the load. Retries a press the game drops.
     */
    static void press(int key) {
        // A key the game keeps dropping fails the test after 10 s instead of hanging it.
        long end = System.currentTimeMillis() + 10000;
        while (!tryPress(key)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game dropped every press of key " + key);
            }
        }
    }

    static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /** Presses the key again and again until the condition holds. */
    static void pressUntil(int key, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!holds(condition)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached by pressing key " + key);
            }
            // The result is ignored here: the condition alone decides when to stop.
            tryPress(key);
        }
    }

    /**
     * Presses the key once, when the game's 150 ms throttle allows it, and releases it, each held
     * until the game has run two frames; false if the game dropped the press (input locked).
     */
    static boolean tryPress(int key) {
        GameCanvas canvas = GameCanvas.canvasInstance;
        waitFor(() -> System.currentTimeMillis() - canvas.lastKeyTime >= 150, 5000);
        // Pressing just after a frame keeps clear of updateInput, which clears the keys it reads.
        waitFrames(1);
        boolean taken;
        // The press is made under the frame lock, so no frame runs between it and the check. A
        // changed lastKeyTime shows the game took it.
        synchronized (GameCanvas.class) {
            long lastTaken = canvas.lastKeyTime;
            canvas.keyPressed(key);
            taken = canvas.lastKeyTime != lastTaken;
        }
        waitFrames(2);
        canvas.keyReleased(key);
        waitFrames(2);
        return taken;
    }

    /**
     * Waits until the game has run the given number of frames. Returns at once while the game is
     * hidden (it runs no frames then) or has ended.
     */
    static void waitFrames(int frames) {
        for (int i = 0; i < frames; i++) {
            int frame = GameCanvas.tickCount;
            // A hidden or ended game runs no frames, so these flags end the wait instead of
            // letting it time out after 30 s.
            waitFor(() -> GameCanvas.tickCount != frame || GameCanvas.paused || GameCanvas.quitRequested, 30000);
        }
    }

    /** Waits until the condition holds between two frames of the game. */
    static void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!holds(condition)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in " + millis + " ms");
            }
            // The condition is polled every 5 ms.
            sleep(5);
        }
    }

    /** Whether the condition holds now: never read halfway through a frame. */
    static boolean holds(BooleanSupplier condition) {
        // updateCurrentState holds this lock while it runs a frame.
        synchronized (GameCanvas.class) {
            return condition.getAsBoolean();
        }
    }

    /** Moves the menu selection to the item with the given text id and chooses it. */
    static void choose(int item) {
        // The low 16 bits of a menu entry are its text id. An item missing from the menu fails
        // after 10 s of DOWN presses.
        pressUntil(DOWN, () -> (GameCanvas.currentMenu[GameCanvas.selectedIndex] & 0xffff) == item, 10000);
        press(FIRE);
    }

    /** The thread that runs the game loop (GameCanvas.run). */
    static Thread gameThread() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement call : thread.getStackTrace()) {
                // The loop thread is found by having GameCanvas.run on its stack.
                if (call.getClassName().equals("GameCanvas") && call.getMethodName().equals("run")) {
                    return thread;
                }
            }
        }
        throw new AssertionError("no game thread");
    }

    /** The game's one saved record, as the record store holds it now. */
    static byte[] savedRecord() throws Exception {
        // With false, the store is not created: opening fails if the game has never saved.
        RecordStore store = RecordStore.openRecordStore("CasinoDQ", false);
        try {
            // The first record in the enumeration is taken as the game's one record.
            return store.enumerateRecords(null, null, false).nextRecord();
        } finally {
            store.closeRecordStore();
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Rethrown unchecked so the wait helpers need no throws clause.
            throw new RuntimeException(e);
        }
    }
}
