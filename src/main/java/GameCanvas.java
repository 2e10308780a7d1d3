import com.samsung.util.AudioClip;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that runs the game on its own thread. Nearly all state lives in static fields, so there
 * is effectively one game per MIDlet, and the latest constructed canvas is the one in
 * canvasInstance.
 */
public final class GameCanvas extends Canvas implements Runnable {

    public static final int[] rowOffsets2;
    public static final int[] bonusValues;
    public static final int[] stageYs;
    public static final int[] barColors;
    public static final int[] frameDelays;
    public static final byte[] stageSpeeds;
    public static final boolean[] bonusEnabled;
    public static final boolean[] enabledItems;
    public static final int[] bitMasks;
    public static final int[] itemCounts2;

    public static int animTick;

    public static int lineSpacing;

    public static GameCanvas canvasInstance;
    public static boolean paused;
    public static int frameCounter;

    public static boolean autoSaveDue;

    public static boolean awaitingInput;

    public static Image backgroundImage;

    public static Graphics screenGraphics;

    public static Animator animator;

    public static byte textMode;
    public static int elapsedTicks;
    public static int frameCounter2;

    public static int gameState;
    public static int currentState;

    public static int[] heights;
    public static int[] menuOptions;
    public static int[] menuSettings;
    public static int[] cellIds;
    public static int[] cellGroups;
    public static int[] cellOwners;
    public static int[] cellCols;
    public static int[] cellPosX;
    public static int[] cellScores;
    public static int[] cardValues;
    public static int[] rowOffsets3;
    public static int[] colOffsets;
    public static int[] cellCols2;
    public static int[] cellSlots;
    /**
     * The current menu. It is compared by reference against the menu arrays (heights, cellCols,
     * cellScores and so on), never by content, so it must point at one of those arrays itself; an
     * equal copy matches none of the checks.
     */
    public static int[] cellStates;
    /**
     * Set to 1 or 2 by showNotify when certain menus are current, so regaining the display lands
     * on a fixed entry.
     */
    public static int selectedIndex;

    public static byte[] itemOffsets;
    public static byte lastAction;

    public static int maxLineWidth;
    public static int firstVisibleItem;
    public static int displayTypes2;
    public static int visibleRows;
    public static int itemLayoutLevel;
    public static int delayCounter2;
    public static int listX;
    public static int listY;
    public static int listHeight;

    public static int[] cellFlags4;
    public static int[][] cellBitmaps;
    public static int[] xPositions;
    public static int stackTop;
    public static boolean gameOver;
    public static int lastCursorA;
    public static int lastCursorB;
    public static int scrollDirection;
    public static int scrollFrame;
    public static int pendingUpKey;
    public static int pendingDownKey;
    public static boolean gameOver2;
    public static boolean[] cellDirty;
    public static short fadeLevel;

    public static short cheatEnabled;

    public static Sprite2 currentPlayer;
    public static Sprite2[] actors;
    public static Sprite2 loader;

    public static int bonusLevel2;
    public static long lastSpawnTime;

    public static int drawCounter;

    public static boolean soundAskDone;

    public static int cursorX;

    public static int energy;

    public static Sprite cityMap;

    public static Sprite iconSheet;

    public static Sprite mapSheet;

    public static int cameraX;

    public static boolean fadeOut;

    public static boolean fadeDone;

    public static int difficultyLevel;

    public static int lifeCount;

    public static Sprite2 currentEffect;

    public static int levelNumber;
    public static int bonusPoints;
    public static int boardTop;
    public static int bossHealth;
    public static int bottomBorderY;
    public static boolean promptActive;

    public static final int[] menuTargets;
    public static final int[] menuKeys;

    public static int pendingAchievement;
    public static int levelNumber2;
    public static int maxLevel;
    public static int animDelay;
    public static int bufferState;
    public static byte completedMask;

    public static final int[] itemLayout;

    public static int detailHeight;
    public static int detailOffset;
    public static byte[] rotationCounts;
    public static byte[] itemCounts;
    public static int pieceTotal;
    public static int checksum;

    public static byte[] cellLowNibbles;
    public static byte[] cellHighNibbles;

    public static int phase;

    public static int currentLevel;

    public static boolean autoPlay;
    public static int bonusSteps;
    public static int saveSlot;
    public static int maxIndex;
    public static int rangeEnd;
    public static boolean stageMoving;
    public static int fromColor;
    public static int toColor;
    public static int colorIndex;
    public static int colorHold;
    public static int keyAction;
    public static int cursorPixelX;
    public static int animationTick;
    public static int animFrame;
    public static int cursorCol2;
    public static int pageIndex;
    public static int pageCount2;
    public static boolean isPaused;
    public static byte rewardTier;
    public static int hintCount;
    public static int fromCol;
    public static int fromRow;
    public static int levelIndex2;
    public static int gameMode;
    public static boolean needsRedraw2;
    public static int fallSpeed;
    public static int moveCount;
    public static int endX;
    public static int endY;
    public static int bonusCount2;

    public static int comboCount;
    public static boolean returnToMenu;
    public static boolean bonusActive;

    public static int[] cellOffsetX;
    public static int[] rowOffsets;

    public static int boardCols;
    public static int boardHeight;
    public static int drawWidth;
    public static int drawHeight;
    public static int gridSpan;
    public static int gridDepth;

    public static int[] board;
    public static int[] boardCopy;
    public static int[] cellHits;
    public static int[] cellFlags;
    public static int[] cellMarks;
    public static int[] cellFlags2;
    public static byte[] cellAlive;
    public static byte[] cellDelay;
    public static byte[] cellCooldown;
    public static byte[] cellMarks2;
    public static int[] cellAge;

    public static int emptyCount;

    public static int[] displayTypes;
    public static int[] cellLayer;
    public static int[] cellOffsetX2;
    public static int[] cellOffsetY;
    public static int[] targetX;
    public static int[] targetY;

    public static int cursorCol;
    public static int cursorRow;
    public static int[] cooldowns;
    public static int[] hintCounts;
    public static int[] hintIndexes;
    public static int stepIndex;
    public static int pendingAction;
    public static byte[] rawData;
    public static int[] dataA;
    public static int[] dataB;
    public static int[] iconSlots;

    public static int boardX;
    public static int boardY;
    public static int animLength;
    public static int subState;
    public static int lastMode;
    public static int pendingAnim;
    public static int animPhase;
    public static int unlockBits;
    public static int difficulty;
    public static int pageCount;
    public static int firstSelected;
    public static int hintCellA;
    public static int comboGainX;
    public static int coinCount;
    public static int[] blockSizes;
    public static int[] blockStarts;
    public static byte[] blockOrient;
    public static int bonusCount;
    public static int levelIndex;
    public static int levelScore;
    public static int bestLevel;
    public static int dialogTimer;
    public static int dragCount;
    public static boolean isPaused2;
    public static String headerText;
    public static int animStep;
    public static int blockCount;
    public static int bonusTimer;

    public static int bonusLevel;
    public static int collectedCount;
    public static int fadeFrame;
    public static int stepsGoal;
    public static int highlightColor;
    public static int slotMax;
    public static int slotDone;
    public static int scrollOffset;
    public static String stageText;
    public static String movesText;
    public static boolean hideSidebar;
    public static boolean bonusRound;
    public static boolean pendingIntro;

    public static int[] cellFlags3;
    public static boolean movesValid;
    public static int possibleMoves;
    public static int flashTimer;
    public static int hintCellA2;
    public static int hintCellB;

    public static boolean moveVertical;

    public static int difficultyLevel2;
    public static int comboCount2;
    public static int cascadeCount;
    public static int fallDelay;
    public static int timeLeft;
    public static int maxEnergy;

    public static boolean isNewGame;

    public static int pendingScore;
    public static Sprite2[] bubbleActors;
    public static Sprite2[] bannerSprites;
    public static int panelY;
    public static int dropInterval;
    public static int dropCounter;
    public static int selectedMenu;
    public static int lastMenu;

    public static int idleTicks;
    public static int textPos;

    public static int textStart;
    public static int textEnd;
    public static int blinkTicks;

    public static int spawnTimer;
    public static int spawnCount;
    public static int specialTile;
    public static int specialReplace;
    public static int pendingCell;
    public static boolean hideBoard;
    public static int drawX;
    public static int drawY;
    public static int easeFrames;

    public static int barCurrent;

    public static int barTarget;

    public static boolean gameOver3;
    public static int helpPage;

    public static byte[] codeTable;
    public static boolean bonusRound2;
    public static final int[] levelTargets;
    public static final int[] levelSteps;
    public static int levelMoves;
    public static int[] animFrames;

    public static int hintDelay;
    public static int totalCost;
    public static int cursorX2;
    public static int cursorDX;
    public static int cursorY;
    public static int cursorDY;
    public static byte moveSpeed;
    public static int scaleFactor;

    public static byte[] categoryZeroProgress;
    public static int category0Level;

    public static byte[] categoryOneProgress;
    public static int category1Level;

    public static byte[] categoryTwoProgress;
    public static int category2Level;

    public static byte[] categoryThreeProgress;
    public static int category3Level;

    public static byte[] categoryFourProgress;
    public static int category4Level;

    public static byte[] categorySixProgress;
    public static int antiHitMark;

    public static boolean isRevealing;

    public static boolean isSpecial;

    public static int waitFrames;
    public static int[] typeCounts;
    public static int[] tileCountsA;
    public static int[] hitCounts;
    public static int[] tileCountsC;
    public static int totalBlocks;

    public static int nameOffsetA;
    public static int multiBlockTurns;
    public static int maxBlockCount;
    public static int nameOffsetD;
    public static int[] colorDelays;

    public static int elapsedSec;

    public static int bestScore2;
    public static int bestTimeA;
    public static int bestTimeB;
    public static int bestTimeC;
    public static int bestTimeD;
    public static int openedLevels;
    public static int clearedLevels;
    public static int scoreI;
    public static int bestTimeE;
    public static int scoreK;
    public static int bestTimeF;
    public static int bestTimeG;
    public static int bestTimeH;
    public static int saveSlot2;
    public static int lastScore;
    public static int bonusCount3;

    public static boolean pendingReturn;
    public static int lineIndex;
    public static int[] rankIndex;
    public static int lineY;

    public static int rankCount;
    public static final int[] levelThresholds;
    public static int[][] savedTiles;
    public static int[][] savedStats;
    public static int undoIndex;
    public static int savedIndex;

    public static boolean canRedo;

    public static int bestScore;

    public static int movesRemaining;

    public static int matchedCount;
    public static int lastHint;

    public static int lastPlayedTime;
    public static int attemptCount;
    public static Sprite activeMenu;

    public static byte[] categoryFiveProgress;
    public static int category5Level;

    public static int screenType;
    public static int transitionPhase;
    public static int transitionIn;
    public static int transitionOut;
    public static boolean gameOverFlag;

    public static int iconIndex;
    public static int secondaryIcon;
    public static int phaseTimer;
    public static String titleText;
    public static String messageText;
    public static String footerText;
    public static String[] pageTexts;
    public static int pageIndex2;
    public static int delayCounter;
    public static int delayReset;
    public static boolean isBusy;
    public static boolean needsRedraw;
    public static int panelWidth;
    public static int panelHeight;
    public static int slideX;
    public static int homeX;
    public static int panelX;
    public static int alignment;

    public static short[] textLines;
    public static int iconOffsetX;
    public static int iconOffsetY;
    public static Sprite2[] objects;
    public static int objectCount;
    public static int activeCount;
    public static boolean bonusPending;

    public static int saveBufferSize;

    public static boolean loadedFlag;

    public static boolean saveReady;
    public static int keyMaskA;
    public static int keyMaskB;
    public static int[] hintTypes;
    public static int[] hintCodes;
    public static int hintCount2;
    public static boolean autoSaveFlag;
    public static boolean effectsOn;

    public static Random random;

    public static Sprite[] spriteSheets;
    private static String soundPath;
    private static int prevMenuIndex;
    private static int subState2;

    private static int offsetX;
    private static int offsetY;
    public static boolean altTextFlag;

    public static int currentSound;

    public static AudioClip[] audioClips;
    public static boolean soundEnabled;
    public static int inputLock;
    public static int keyFlags;
    public static int keyState;
    public static int keysPrevHeld;

    private static int keyBufferMask;
    private static int keyReleaseMask;
    public static int[] keyBuffer;
    public static int keyWriteIndex;
    public static int keyCount;

    /**
     * The only instance field; every other field is static and shared.
     */
    public long lastKeyTime = 0L;

    public static byte[][] resourceData;
    public static short[][] resourceOffsets;
    public static String libraryPath;

    public static int entryCount;
    public static int[] entryOffsets;
    public static byte[][] entryBytes;
    public static final int[] bufferSizes;

    public static int[] fillBuffer;
    public static int fillValue;

    public static short[] shortTable;

    public static byte[] nameBytes;
    public static final byte[] digitChars;
    public static final byte[] groupSeparators;
    public static boolean atEnd;

    public static int scrollPos;
    public static int textIndent;
    public static int scrollY;
    public static int textY;

    public static int scrollStep;
    public static int scrollSpeed;
    public static String text;
    public static int pageNum;
    public static int pageCount3;

    public static int lastDifficulty;
    public static int[] lineLengths;
    public static int introFrame;
    public static int titleWidth;
    private static int imageHeight;
    private static int slideOffset;
    private static boolean musicAllowed;
    public static final int[] palette;
    public static int redrawFlag;

    public static int cursorDirty;
    public static Sprite headerSprite;
    public static Sprite fontSprite;
    public static Sprite fontAlias;
    public static Sprite hudFont;

    public static Sprite iconSprite;
    public static Sprite[] sprites;
    public static Sprite bonusSprite;
    public static Sprite menuSprite;
    public static Sprite[] backgroundSprites;
    public static Sprite counterSprite;
    public static Sprite bannerSprite;
    public static boolean fastForward;
    public static int dialogState;
    public static int keyDirection;
    public static String appVersion;
    private static String appPropertyKey;
    private static String recordStoreName;

    // Atlas tile size
    private static final int TILE_SIZE = 32;

    /**
     * Makes this canvas the current displayable in full-screen mode and starts its game thread.
     */
    public GameCanvas() {
        // Assigned first, so anything that runs after this point can reach the canvas through the
        // static field, including the thread started below.
        canvasInstance = this;
        Display.getDisplay(GLOFTwister.getInstance()).setCurrent(this);
        this.setFullScreenMode(true);
        // The thread runs this object's run(). It starts last, after the canvas is registered and
        // shown.
        new Thread(this).start();
    }

    /**
     * Called when the canvas becomes visible again. It clears the pause flag and, for some menus,
     * restarts sound 0 or moves the menu selection.
     */
    @Override
    public final void showNotify() {
        Thread.yield();
        paused = false;
        resetInput(5);

        // && binds tighter than ||, so this reads (state 2 and heights menu and delayCounter2 ==
        // 0) or (state 1 and cursorX == -2). Because of the inner check, sound 0 starts only while
        // the heights menu is current, so the state-1 branch alone never plays it.
        if (getState() == 2 && cellStates == heights
                && delayCounter2 == 0 || getState() == 1 && cursorX == -2) {
            if (cellStates == heights) {
                playSound(0, 255);
            }
        }

        if (getState() == 2
                && cellStates == colOffsets) {
            selectedIndex = 2;
        }

        if (getState() == 2
                && cellStates == cellCols) {
            selectedIndex = 2;
        }

        if (getState() == 2
                && cellStates == cellScores) {
            selectedIndex = 2;
        }

        // This menu is matched in state 5 as well as state 2; the others below are matched only in
        // state 2.
        if ((getState() == 2 || getState() == 5) && cellStates == cardValues) {
            selectedIndex = 2;
        }

        if (getState() == 2
                && cellStates == cellCols2) {
            selectedIndex = 2;
        }

        // The only menu here that gets entry 1 instead of 2.
        if (getState() == 2
                && cellStates == cellSlots) {
            selectedIndex = 1;
        }

        // Null is checked before indexing because cellStates may be unset. This matches any menu
        // whose first id is 59, such as cellPosX, in every state.
        if (cellStates != null && cellStates[0] == 59) {
            selectedIndex = 2;
        }
    }

    /**
     * Hiding the canvas always runs the full pause path. showNotify later undoes only the paused
     * flag and the selection, not the sound.
     */
    @Override
    public final void hideNotify() {
        Thread.yield();
        pauseGame();
    }

    /**
     * Makes this canvas the current displayable again without creating a new one or restarting the
     * thread.
     */
    public final void rebindDisplay() {
        Display.getDisplay(GLOFTwister.getInstance()).setCurrent(this);
    }

    /**
     * Shared pause path, used by hideNotify. It marks the game paused, forces a redraw, stops
     * sound and resets input, then settles the current menu so play resumes from a known entry.
     */
    public static void pauseGame() {
        paused = true;
        redrawFlag = -1;

        // States 23 and 24 also mark the cursor for redraw.
        if (getState() == 24) {
            cursorDirty = -1;
        }

        if (getState() == 23) {
            cursorDirty = -1;
        }

        stopSound();
        resetInput(0);
        // Reset so the delayCounter2 == 0 check in showNotify holds after any pause.
        delayCounter2 = 0;

        // State is read once here, after sound and input are reset, and the switch uses this
        // value.
        int nGameState = getState();

        switch (nGameState) {
            case 2:
            case 5:
                // Reselects entry 2 on these five menus. cellGroups is not in this list, so
                // setMenu runs at most once per pause.
                if (cellStates == colOffsets || cellStates == cellCols || cellStates == cellCols2 || cellStates == cellScores || cellStates == rowOffsets3) {
                    setMenu(cellStates, 2);
                }

                if (cellStates == cellGroups) {
                    setMenu(cellStates, 1);
                    // Returning here skips the heights check. Nothing follows the switch, so this
                    // is the same as breaking out.
                    return;
                } else {
                    if (cellStates == heights) {
                        cursorDirty = -1;
                    }
                    break;
                }
            case 4:
                // In state 4, frameCounter becomes 2 only when canPause() allows it; otherwise
                // frameCounter keeps its value.
                if (canPause()) {
                    frameCounter = 2;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Syncs the record store only when data has been loaded and saveReady is set; otherwise it
     * does nothing.
     */
    public static void saveIfLoaded() {
        if (loadedFlag && saveReady) {
            syncRecordStore(true);
        }
    }

    static {
        rowOffsets2 = new int[]{15, 31, 48, 64, 80};
        bonusValues = new int[]{162, 185, 76, 120, 151, 81, 126, 151};
        stageYs = new int[]{235, 146, 120, 237, 154, 122, 179, 112};
        int[] colorsA = {16318421, 16449439, 16174859, 14662668, 16767515, 16769872};
        int[] colorsB = {5080069, 5080069, 12125952, 11691964, 1401774, 12194048, 14123264, 2331560};
        int[] colorsC = {16318421, 16449439, 16174859, 14662668, 16767515, 16769872};
        barColors = new int[]{16750614, 16777215, 16767890, 13785863, 16756047, 16745227};
        int[] zeroes = {0, 0, 0, 0, 0, 0};
        int[] warmColors = {16750614, 16777215, 16767890, 13785863, 16756047, 16745227};
        int[] primaryColors = {-65536, -8421505, -1470459, -16746752, -16776961, -65281};
        (new int[1])[0] = 0;
        int[] warmA = {182, 70, 14, 126};
        int[] warmB = {66, 120, 174, 66, 120, 174};
        int[] warmC = {105, 115, 105, 163, 173, 163};
        frameDelays = new int[]{3889207, 7184671, 5057123, 9398204, 9580079, 14835527, 5974627, 10837167, 3102827, 1817562, 7995392, 10485760, 9453568, 13663232, 1661541, 2067874};
        int[] dirsA = {0, 2, 1, 2, 2, 1, 3, 2};
        int[] dirsB = {0, 2, 1, 1, 3, 3, 4, 4};
        int[] indicesA = {0, 1, 2, 3, 4, 5, 6, 7};
        int[] indicesB = {0, 1, 2, 1, 3, 4, 5, 6};
        // stageSpeeds, bonusEnabled and enabledItems all have 10 entries; keep their lengths equal
        // if one is extended.
        stageSpeeds = new byte[]{2, 3, 4, 0, 6, 7, 1, 0, 5, 0};
        bonusEnabled = new boolean[]{true, true, true, true, false, true, true, false, true, false};
        enabledItems = new boolean[]{true, true, true, true, false, true, true, false, true, false};
        boolean[] flags = {true, true, true, false, true, false, true, true};
        bitMasks = new int[]{0, 40, 60, 80, 120};
        itemCounts2 = new int[]{1, 0, 1, 0, 1, 0, 1, 0};
        animTick = 4;
        lineSpacing = 120;
        paused = false;
        frameCounter = -1;
        autoSaveDue = false;
        elapsedTicks = 12;
        // heights, menuOptions, menuSettings, cellIds, cellGroups, cellCols, cellScores,
        // cardValues, colOffsets and cellCols2 all end in 64, 66; cellPosX and cellSlots end in
        // 72, 66, and cellOwners has only three ids.
        heights = new int[]{0, 1, 2, 5, 6, 36, 7, 8, 72, 66};
        // Same contents as heights but a separate array, so cellStates == heights is false if
        // cellStates ever points here.
        int[] heightsCopy = {0, 1, 2, 5, 6, 36, 7, 8, 72, 66};
        menuOptions = new int[]{2, 23, 22, 16, 17, 18, 19, 20, 21, 64, 66};
        menuSettings = new int[]{5, 24, 25, 26, 28, 30, 64, 66};
        cellIds = new int[]{6, 31, 33, 64, 66};
        cellGroups = new int[]{72, 38, 6, 37, 39, 40, 0, 8, 64, 66};
        cellOwners = new int[]{37, 64, 36};
        cellCols = new int[]{30, 45, 46, 64, 66};
        cellPosX = new int[]{59, 60, 61, 72, 66};
        cellScores = new int[]{0, 48, 49, 64, 66};
        cardValues = new int[]{2, 51, 52, 64, 66};
        rowOffsets3 = new int[]{506, 48, 72, 72};
        colOffsets = new int[]{8, 42, 43, 64, 66};
        cellCols2 = new int[]{53, 54, 55, 64, 66};
        cellSlots = new int[]{75, 57, 58, 72, 66};
        itemOffsets = new byte[20];
        lastAction = 0;
        maxLineWidth = 0;
        delayCounter2 = 0;
        cellFlags4 = new int[8];
        cellBitmaps = new int[8][];
        xPositions = new int[8];
        stackTop = -1;
        lastCursorA = 72;
        lastCursorB = 72;
        scrollDirection = -1;
        scrollFrame = 0;
        gameOver2 = false;
        cellDirty = new boolean[]{false, false, false, true, true, true, true, false, false, true, false, true, false, false, true, true, false, false, false, false, true, false, false, false, false, false, false, false, false, true, true, true, true, true, false, true, false, true, true, true, true, true, true, true, true};
        fadeLevel = 0;
        cheatEnabled = 0;
        bonusLevel2 = 0;
        soundAskDone = false;
        cursorX = -1;
        difficultyLevel = 0;
        lifeCount = 0;
        levelNumber = 0;
        promptActive = false;
        // Parallel to menuKeys below: both have 6 entries, and entry i of menuKeys is the single
        // bit 1 << i, for example menuKeys[3] = 8. Each key therefore fits in one bit of a mask
        // such as completedMask.
        menuTargets = new int[]{21, 22, 23, 24, 25, 26};
        menuKeys = new int[]{1, 2, 4, 8, 16, 32};
        completedMask = 0;
        itemLayout = new int[]{200, 0, 201, 228, 201, 229, 202, 129, 203, 130, 204, 188, 204, 191, 204, 194, 204, 197, 204, 186, 204, 184, 205, 16, 205, 17, 205, 18, 205, 19, 205, 20, 205, 21, 205, 22};
        detailHeight = 0;
        detailOffset = 0;
        rotationCounts = new byte[8];
        itemCounts = new byte[16];
        int[] zeroFive = {0, 0, 0, 0, 0};
        pieceTotal = 0;
        checksum = 0;
        cellLowNibbles = new byte[64];
        cellHighNibbles = new byte[64];
        phase = 0;
        stageMoving = false;
        fromColor = 0;
        toColor = 0;
        colorIndex = 0;
        colorHold = 0;
        keyAction = 0;
        cursorPixelX = 0;
        animationTick = 0;
        animFrame = 0;
        cursorCol2 = 0;
        pageIndex = 0;
        pageCount2 = 0;
        isPaused = true;
        bonusActive = false;
        cellOffsetX = new int[9];
        rowOffsets = new int[9];
        // The board is 7 by 7. Every per-cell array below has boardCols * boardHeight = 7 * 7 = 49
        // entries, and a change to either dimension needs all of those lengths changed with it.
        boardCols = 7;
        boardHeight = 7;
        board = new int[49];
        boardCopy = new int[49];
        cellHits = new int[49];
        cellFlags = new int[49];
        cellMarks = new int[49];
        cellFlags2 = new int[49];
        cellAlive = new byte[49];
        cellDelay = new byte[49];
        cellCooldown = new byte[49];
        cellMarks2 = new byte[49];
        cellAge = new int[49];
        displayTypes = new int[49];
        cellLayer = new int[49];
        cellOffsetX2 = new int[49];
        cellOffsetY = new int[49];
        targetX = new int[49];
        targetY = new int[49];
        // cooldowns, hintCounts and hintIndexes are parallel 5-entry arrays.
        cooldowns = new int[5];
        hintCounts = new int[5];
        hintIndexes = new int[5];
        pendingAction = 0;
        iconSlots = new int[4];
        animLength = 6;
        unlockBits = 1;
        blockSizes = new int[32];
        blockStarts = new int[32];
        blockOrient = new byte[32];
        bonusCount = -1;
        pendingIntro = false;
        cellFlags3 = new int[49];
        movesValid = false;
        possibleMoves = 0;
        flashTimer = 0;
        moveVertical = false;
        difficultyLevel2 = 1;
        maxEnergy = 1;
        panelY = 0;
        pendingCell = -1;
        hideBoard = false;
        easeFrames = 0;
        gameOver3 = false;
        bonusRound2 = false;
        // levelTargets and levelSteps are read side by side and both have 15 entries, for example
        // 500 with 10 for the first and 6000 with 80 for the last. Adding a level means extending
        // both.
        levelTargets = new int[]{500, 750, 1000, 1250, 1500, 2000, 2250, 2500, 3000, 3500, 4000, 4500, 5000, 5500, 6000};
        levelSteps = new int[]{10, 15, 20, 25, 30, 35, 40, 45, 50, 55, 60, 65, 70, 75, 80};
        animFrames = new int[6];
        category0Level = -1;
        category1Level = -1;
        category2Level = -1;
        category3Level = -1;
        category4Level = -1;
        antiHitMark = -1;
        waitFrames = 0;
        // typeCounts, tileCountsA, hitCounts, tileCountsC, colorDelays and rankIndex each have 6
        // entries.
        typeCounts = new int[6];
        tileCountsA = new int[6];
        hitCounts = new int[6];
        tileCountsC = new int[6];
        colorDelays = new int[6];
        elapsedSec = 0;
        bestScore2 = 0;
        bestTimeA = 0;
        bestTimeB = 0;
        bestTimeC = 0;
        bestTimeD = 0;
        openedLevels = 0;
        clearedLevels = 0;
        scoreI = 0;
        bestTimeE = 0;
        scoreK = 0;
        bestTimeF = 0;
        bestTimeG = 0;
        bestTimeH = 0;
        saveSlot2 = 0;
        lastScore = 0;
        bonusCount3 = 0;
        pendingReturn = false;
        lineIndex = 0;
        rankIndex = new int[6];
        levelThresholds = new int[]{2, 3, 4, 5, 2, 3, 5, 6, 6, 4, 3, 6};
        // 16 saved snapshots. Each tile row is 49 long, the same as the board, and each stats row
        // is 26 long. undoIndex and savedIndex index into these.
        savedTiles = new int[16][49];
        savedStats = new int[16][26];
        bestScore = 0;
        lastPlayedTime = -1;
        category5Level = -1;
        screenType = -1;
        gameOverFlag = false;
        iconIndex = -1;
        secondaryIcon = -1;
        // Fixed pool of 256 object slots, empty at start.
        objects = new Sprite2[256];
        objectCount = 0;
        saveBufferSize = 309;
        loadedFlag = false;
        // The store starts loadedFlag false and saveReady true, so saveIfLoaded does nothing
        // until loadedFlag is set.
        saveReady = true;
        keyMaskA = 0;
        keyMaskB = 0;
        hintTypes = new int[3];
        hintCodes = new int[3];
        autoSaveFlag = true;
        effectsOn = true;
        // Seeded from the system clock by java.util.Random, so runs differ from one launch to the
        // next.
        random = new Random();
        prevMenuIndex = -1;
        offsetX = 0;
        offsetY = 0;
        altTextFlag = false;
        currentSound = -2;
        // 31 clip slots (sound ids 0-30; 30 is the world-map cursor), filled later. soundEnabled starts on.
        audioClips = new AudioClip[31];
        soundEnabled = true;
        // The key buffer holds 32 entries and starts empty, with write index and count both 0.
        keyBuffer = new int[32];
        keyWriteIndex = 0;
        keyCount = 0;
        // Two resource slots, with data and offsets at matching indices.
        resourceData = new byte[2][];
        resourceOffsets = new short[2][];
        bufferSizes = new int[]{-668729308, -668721920, -669712370, -668791296, -671080704, -670498786, -669318144, -671088626};
        shortTable = null;
        nameBytes = new byte[99];
        digitChars = new byte[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 97, 98, 99, 100, 101, 102};
        groupSeparators = new byte[]{44, 46, 125, 46, 125, 46, 125, 46, 125};
        atEnd = false;
        text = null;
        musicAllowed = false;
        palette = new int[]{34, 34, 34, 34, 34, 34, 34, 34};
        appVersion = "x.x.x";
        // MIDlet-Version is the standard MIDP application attribute name.
        appPropertyKey = "MIDlet-Version";
        recordStoreName = "CasinoDQ";
    }

	public final void run() {
		setState(0);
		while (!autoSaveDue) {
			long l1 = System.currentTimeMillis();
			Thread.yield();
			if (paused) {
				continue;
			}
			updateInput();
			// paint() skips drawing while this is false. It is the flag, not the locks, that keeps
			// paint out during an update: this method's lock is the class and paint's is the
			// instance.
			awaitingInput = false;
			updateCurrentState();
			awaitingInput = true;
			repaint();
			serviceRepaints();
			boolean flag = true;
			// States 9 and 11, loading after its sixth frame and the title screen while cursorX
			// is not -2 run unthrottled.
			if (currentState == 9 || currentState == 11) {
				flag = false;
			}
			if (currentState == 0 && gameState >= 6) {
				flag = false;
			}
			if (currentState == 1 && cursorX != -2) {
				flag = false;
			}
			if (flag) {
				try {
					// Holds each frame to at least 71 ms by spinning. The l2 >= l1 test ends the
					// wait if the clock steps backwards.
					for (long l2 = System.currentTimeMillis(); l2 - l1 < 71L
							&& l2 >= l1; l2 = System.currentTimeMillis()) {
						Thread.sleep(0L);
					}
				} catch (Exception exception) {
				}
			}
			// Secret key sequences: each constant packs five key bits, one byte per step
			if (dialogState < 5) {
				fastForward = false;
				if (keyState != 0) {
					if ((keyState & 1 << (int) (77326780163L >> (5 - dialogState - 1 << 3) & 255L))
							!= 0) {
						dialogState++;
						keyDirection = 0;
					} else if ((keyState & 1 << (int) (77326780161L >>
							(5 - dialogState - 1 << 3) & 255L)) != 0) {
						dialogState++;
						keyDirection = 1;
					} else if ((keyState & 1 << (int) (77326780167L >>
							(5 - dialogState - 1 << 3) & 255L)) != 0) {
						dialogState++;
						keyDirection = 2;
					} else if ((keyState & 1 << (int) (77326780169L >>
							(5 - dialogState - 1 << 3) & 255L)) != 0) {
						dialogState++;
						keyDirection = 3;
					} else {
						// Any key that fits none of the four sequences restarts them all.
						// keyDirection keeps which sequence matched the last step.
						dialogState = 0;
					}
				}
			} else {
				fastForward = true;
			}
			// When either of bits 15 and 16 (mask 0x18000) is set, key releases for codes -6 and
			// -7 are raised every frame.
			if ((keyState & 98304) != 0) {
				keyReleased(-6);
				keyReleased(-7);
			}
		}
		GLOFTwister.getInstance().destroyApp(true);
	}

	/**
	 * Runs one logic frame. gameState goes up before the dispatch, so a currentState entered through
	 * setState sees 0 on its first frame.
	 */
	private static synchronized void updateCurrentState() {
		frameCounter2++;
		if (isScreenActive() && currentState != 2 && currentState != 5) {
			updateTransition();
			// A blocking overlay freezes the currentState. Only dead objects are removed, plus cooldowns
			// in currentState 4, and gameState does not advance.
			if (gameOverFlag) {
				removeDeadObjects();
				switch (currentState) {
					case 4:
						updatePowerTimers();
						// fall through
					default:
						return;
				}
			}
		}
		gameState++;
		switch (currentState) {
			default:
				break;
		case 22:
			update();
			return;
		case 1:
			runTitleLoadStep();
			return;
		case 12:
			updateInfoPages();
			return;
		case 0:
			runLoadStep();
			return;
		case 5:
			updatePauseMenu();
			return;
		case 18:
			updateRewardScreen();
			return;
		case 2:
			updateMenu();
			return;
		case 16:
			updateFlight();
			return;
		case 4:
			updateGameplay();
			return;
		case 7:
			updateDemoScreen();
			return;
		case 19:
			updateInfoPages();
			return;
		case 15:
			updateWorldMap();
			return;
		case 21:
			updateLevelLoading();
			break;
		case 23:
			updateLoading();
			return;
		case 24:
			runBoardSpriteLoadStep();
			return;
		}
	}

	public final synchronized void paint(Graphics g1) {
		if (!awaitingInput) {
			return;
		}
		// Cleared so each logic frame is drawn at most once, whatever repaints the platform adds.
		awaitingInput = false;
		switch (currentState) {
		default:
			break;

		case 1:
			drawTitleScreen(g1);
			break;

		case 18:
			drawRewardScreen(g1);
			break;

		case 22:
			drawStoryScreen(g1);
			break;

		case 4:
			if (!isScreenActive()) {
				paintGameplay(g1);
			}
			if (canPause()) {
			}
			break;

		case 23:
			drawLoadingScreen(g1, 5);
			break;

		case 24:
			drawLoadingScreen(g1, 20);
			break;

		case 19:
			paintInGameHelp(g1);
			break;

		case 7:
			paintDemoScreen(g1);
			break;

		case 12:
			paintInfoPages(g1);
			break;

		case 15:
			drawWorldMap(g1);
			break;

		case 0:
			if (animator == null) {
				loadFont();
			}
			drawLoadingScreen(g1);
			break;

		case 5:
		case 2:
			drawMenuScreen(g1);
			break;
		}
		// Menus and the banner go over the currentState's own drawing, and error text over everything.
		if (isScreenActive() && currentState != 2 && currentState != 5) {
			paintOverlayPanel(g1);
			drawBannerSprite(g1);
		}
		ErrorLogger.drawErrors(g1);
	}

	private static void loadFont() {
		InputStream inputstream = null;
		try {
			// An absolute resource path, looked up through the String class.
			inputstream = "".getClass().getResourceAsStream("/FL12");
			animator = new Animator();
			animator.load(inputstream);
			inputstream.close();
		} catch (Exception exception) {
			exception.printStackTrace();
		} finally {
			try {
				inputstream.close();
			} catch (Exception exception1) {
			}
		}
	}

	/**
	 * Gives the ARGB text colour for a text mode. Mode 0 and unknown modes get the default, and
	 * modes 3 and 5 share the same red.
	 */
	private static int colorForIndex(int i1) {
		int j1 = -7304056;
		switch (i1) {
		case 0:
		default:
			break;

		case 1:
			j1 = -4167664;
			break;

		case 2:
			j1 = -16230256;
			break;

		case 3:
			j1 = -65536;
			break;

		case 4:
			j1 = -13434846;
			break;

		case 5:
			j1 = -65536;
			break;
		}
		return j1;
	}

	public static void drawChar(Graphics graphics, char c1, int i1, int j1) {
		graphics.setColor(-1);
		UiStyle.color = colorForIndex(textMode);
		animator.drawCharAt(graphics, c1, i1, j1);
	}

	// State stack and menu list model
	private static void setState(int i1) {
		// -1, so the increment in updateCurrentState makes the first frame of the new currentState 0.
		currentState = i1;
		gameState = -1;
	}

	private static int getState() {
		return currentState;
	}

	private static void pushState() {
		// Pre-increment: after resetStateStack sets -1 the first push uses slot 0. Depth is
		// bounded only by the array lengths.
		stackTop++;
		cellFlags4[stackTop] = currentState;
		cellBitmaps[stackTop] = cellStates;
		xPositions[stackTop] = selectedIndex;
		// Slot 0 of a menu array is its title, so 1 is the first item.
		selectedIndex = 1;
		gameState = 0;
	}

	private static void popState() {
		currentState = cellFlags4[stackTop];
		// Goes through setMenu so the restored menu's layout and soft keys are worked out again.
		setMenu(cellBitmaps[stackTop], xPositions[stackTop]);
		stackTop--;
		gameState = 0;
	}

	private static void resetStateStack() {
		stackTop = -1;
		gameState = 0;
	}

	private static void changeMenu(int ai1[]) {
		pushState();
		setMenu(ai1, 1);
		System.out.println("ChangeMenu.");
	}

	/**
	 * Menu arrays hold the title text id at [0], items at [1..length-3], then the right and left
	 * soft keys. Low 16 bits are a text id; 0x10000 highlights (locked), 0x20000 hides, 0x80000
	 * shows an item that can't be picked.
	 */
	private static void setMenu(int ai1[], int i1) {
		gameState = 0;
		gameOver = false;
		// A menu counts as in-game when any stacked currentState is 4, the gameplay currentState.
		for (int j1 = 0; j1 <= stackTop; j1++)
			if (cellFlags4[j1] == 4) {
				gameOver = true;
				break;
			}

		if (ai1 == menuOptions) {
			// Locked entries are flagged with the highlight bit
			for (int k1 = 0; k1 < menuOptions.length - 3; k1++)
				if ((unlockBits & 1 << k1) == 0) {
					menuOptions[k1 + 1] |= 0x10000;
				} else {
					int ai2[] = menuOptions;
					int l1 = k1 + 1;
					ai2[l1] = ai2[l1] & 0xfffeffff;
				}

		}
		itemOffsets[0] = 0;
		lastAction = 0;
		int ai3[] = new int[20];
		maxLineWidth = 0;
		cellStates = ai1;
		selectedIndex = i1;
		// Uses the non-short-circuit "&", so both sound checks are always evaluated.
		if ((!gameOver && getState() == 2 && cellStates == heights && delayCounter2 == 0 || getState()
				== 1)
				&& (noSoundIndex() != 0 & !bonusRound2))
			playSound(0, 255);
		visibleRows = 0;
		itemLayoutLevel = 0;
		for (int i2 = 1; i2 <= cellStates.length - 3; i2++) {
			if ((cellStates[i2] & 0x20000) != 0) {
				continue;
			}
			visibleRows++;
			if ((cellStates[i2] & 0x80000) == 0) {
				itemLayoutLevel++;
				String s1 = getText(cellStates[i2] & 0xffff);
				// Running total of extra wrapped lines up to item i2. For example, items of 1, 2
				// and 1 lines give 0, 1, 1, and lastAction ends at 1.
				itemOffsets[i2] = (byte) (itemOffsets[i2 - 1] + (Sprite.countLines(s1, 0, s1
						.length(), '\n', ai3) - 1));
				lastAction = itemOffsets[i2];
				fontSprite.measureText(s1);
				if (Sprite.measuredWidth > maxLineWidth) {
					maxLineWidth = Sprite.measuredWidth;
				}
			}
		}

		if (itemLayoutLevel > 0) {
			// Ends because itemLayoutLevel > 0 means at least one item has neither 0x20000 nor
			// 0x80000. The search wraps back to item 1.
			while ((cellStates[selectedIndex] & 0xa0000) != 0) {
				selectedIndex++;
				if (selectedIndex > cellStates.length - 3) {
					selectedIndex = 1;
				}
			}

		}
		displayTypes2 = 5;
		adjustViewport();
		pendingUpKey = cellStates[cellStates.length - 2];
		pendingDownKey = cellStates[cellStates.length - 1];
	}

	// Bottom bar, backgrounds and soft keys
	private static void drawBottomBar() {
		// Limits the redraw to the bottom 30 px of the 240x320 screen, then restores the full
		// clip.
		screenGraphics.setClip(0, 290, 240, 30);
		drawMenuBackground();
		screenGraphics.setClip(0, 0, 240, 320);
	}

	private static void drawInGameBackground() {
		System.out.println("DrawInGameBackground");
		int i1 = -1;
		int j1 = -1;
		if (autoPlay) {
			spriteSheets[2].drawFrame(screenGraphics, 0, 120, 0, 0, 0, 0);
		} else {
			spriteSheets[2].drawFrame(screenGraphics, 1, 120, 0, 0, 0, 0);
		}
		drawBoardFrame();
		if (subState != 6 && !hideSidebar && !bonusRound) {
			sprites[11].drawFrame(screenGraphics, 5, 335, 152, 0, 0, 0);
		}
		// Picks up to two overlay frames from sprites[6] by end reason. -1 means that frame is
		// not drawn.
		switch (difficulty) {
		default:
			break;

		case 0:
			j1 = 8;
			break;

		case 6:
		case 9:
			j1 = 8;
			break;

		case 8:
			i1 = 5;
			j1 = 6;
			break;

		case 5:
			i1 = 7;
			break;

		case 7:
			if (movesRemaining > 0) {
				i1 = 7;
			}
			j1 = 8;
			break;

		case 1:
		case 2:
		case 3:
			i1 = 7;
			j1 = 8;
			break;
		}
		if (i1 != -1) {
			sprites[6].drawFrame(screenGraphics, i1, 120, 160, 0, 0, 0);
		}
		if (j1 != -1)
			sprites[6].drawFrame(screenGraphics, j1, 120, 160, 0, 0, 0);
	}

	private static void drawSoftKeys(Graphics graphics, int i1,
			int j1) {
		int k1 = i1;
		int l1 = j1;
		int i2 = k1;
		if (lastCursorA != l1 || lastCursorB != i2) {
			lastCursorA = l1;
			lastCursorB = i2;
		}
		// 72 marks an empty soft key
		if (l1 != 72 && i2 != 72) {
			sprites[6].drawFrame(graphics, 0, 120, 160, 0, 0, 0);
		} else if (i2 != 72) {
			sprites[6].drawFrame(graphics, 1, 120, 160, 0, 0, 0);
		} else if (l1 != 72) {
			sprites[6].drawFrame(graphics, 2, 120, 160, 0, 0, 0);
		}
		int j2 = fontSprite.currentPalette;
		if (l1 != 72) {
			if (l1 == 36) {
				fontSprite.setPalette(1);
			}
			// 36 and 40 equal the Graphics anchors BOTTOM|LEFT and BOTTOM|RIGHT, pinning the
			// labels to the lower corners.
			fontSprite.drawString(graphics, getString(l1), 5, 314, 36);
			if (l1 == 36) {
				fontSprite.setPalette(j2);
			}
		}
		if (i2 != 72) {
			if (i2 == 36) {
				fontSprite.setPalette(1);
			}
			fontSprite.drawString(graphics, getString(i2), 235, 314, 40);
			if (i2 == 36) {
				fontSprite.setPalette(j2);
			}
		}
	}

	private static void drawMenuItems(Graphics graphics,
			boolean flag, Sprite lala) {
		int i1 = lala.currentPalette;
		lala.setPalette(2);
		int j1 = 0;
		listX = 120;
		// Rows are 22 px, plus each wrapped line at spacing + glyph height. For example, 4 items
		// with 1 extra line, spacing 2 and height 12 give 88 + 14 = 102, so listY = 160 - 51 =
		// 109, and 139 on the main menu.
		listHeight = visibleRows * 22 + lastAction * (lala.spacing + (lala.widths[0] & 0xff));
		if (visibleRows > displayTypes2) {
			// A scrolling list is capped at the visible rows, and j1 adds 26 px of frame for the
			// arrows.
			listHeight = displayTypes2 * 22;
			j1 = 26;
		}
		listY = 160 - listHeight / 2;
		if (cellStates == heights) {
			listY += 30;
		} else if (cellStates == menuOptions) {
			listY += -18;
		} else if (cellStates == cellPosX) {
			listY += 20;
		} else if (cellStates == cellSlots) {
			listY = 171 - listHeight / 2;
		}
		String s1 = "";
		String s2 = "";
		if (cellStates != cellSlots) drawMenuBackground();
		if (cellStates == cellOwners) {
			switch (difficulty) {
			default:
				break;

			case 0:
				s1 = getString(108);
				s2 = getString(16);
				break;

			case 6:
				s2 = getString(22);
				String s4 = getString(113);
				if (bonusLevel2 == 4 && (1482 & 1 << antiHitMark) != 0) {
					s4 = getString(114);
				} else if ((bonusLevel2 == 6 || bonusLevel2 == 5) && (4046 & 1 << antiHitMark) != 0) {
					s4 = getString(114);
				}
				// Result strings mark the value's place with '*' (42). A string without it makes
				// substring throw.
				int l1 = s4.indexOf(42);
				String s5 = getString(213 + antiHitMark);
				// An item name is the part of its string before the fullwidth colon U+FF1A, which
				// must be present.
				s5 = s5.substring(0, s5.indexOf(65306));
				s1 = s4.substring(0, l1) + s5 + s4.substring(l1 + 1);
				break;

			case 7:
				s1 = getString(111);
				s2 = getString(23);
				break;

			case 8:
				s2 = getString(3);
				String s6 = getString(110);
				int i2 = s6.indexOf(42);
				s1 = s6.substring(0, i2) + dataA[currentLevel + 1] + s6.substring(i2 + 1);
				break;

			case 2:
				s1 = getString(118);
				s2 = getString(18);
				break;

			case 1:
				String s7 = getString(109);
				int j2 = s7.indexOf(42);
				s1 = s7.substring(0, j2) + bonusLevel + s7.substring(j2 + 1);
				s2 = getString(17);
				break;

			case 3:
				String s8 = getString(116);
				int k2 = s8.indexOf(42);
				s1 = s8.substring(0, k2) + slotMax + s8.substring(k2 + 1);
				s2 = getString(19);
				break;

			case 4:
				s1 = getString(112);
				s2 = getString(20);
				break;

			case 5:
				s1 = getString(119);
				s2 = getString(21);
				break;
			}
			int j3 = difficulty == 3 ? highlightColor : -1;
			drawTitledText(graphics, 160, 206, 0, fontSprite, s2, s1, j3, 3);
		} else {
			if (gameOver || !gameOver && cellStates != heights)
				s2 = getText(cellStates[0] & 0xffff);
			if (!s2.equals("")) {
				String s3 = null;
				int k1 = 0;
				int l2 = lala.spacing;
				if (cellStates == cellScores || cellStates == cardValues || cellStates == cellCols
						|| cellStates == colOffsets || cellStates == rowOffsets3
						|| cellStates == cellSlots) {
					if (cellStates == cellScores)
						s3 = getString(47);
					else if (cellStates == cardValues)
						s3 = getString(50);
					else if (cellStates == cellCols)
						s3 = getString(44);
					else if (cellStates == colOffsets)
						s3 = getString(41);
					else if (cellStates == rowOffsets3)
						s3 = getString(507);
					else if (cellStates == cellSlots)
						s3 = getString(56);
					lala.spacing = 3;
					lala.layoutLine(s3, 202);
					lala.measureText(s1);
					k1 = Sprite.lineOffsets[0] * Sprite.lineHeight
							+ (Sprite.lineOffsets[0] - 1) * lala.spacing + 12;
					listHeight += k1;
					listY -= k1 >> 1;
				}
				if (cellStates == cellCols)
					listHeight += 3;
				drawTitledFrame(graphics, listY - 4 - 5 - (j1 >> 1), listHeight + 12
						+ j1, fontSprite, s2);
				if (s3 != null) {
					lala.spacing = 3;
					lala.drawLine(graphics, s3, lala.layoutLine(s3, 202), 120, listY, 0, -1,
							17);
					listY += k1;
					if (cellStates == cellCols)
						listY += 6;
				}
				lala.spacing = l2;
			} else {
				drawFrame(graphics, listY - 4 - 5 - (j1 >> 1), listHeight + 8 + j1);
			}
		}
		if (cellStates == rowOffsets3) {
			return;
		}
		int l2 = 1;
		int i3 = cellStates.length - 3;
		if (visibleRows > displayTypes2) {
			l2 = firstVisibleItem;
			i3 = l2 + displayTypes2 - 1;
		}
		int j3 = 0;
		int k3 = 0;
		for (int l3 = l2; l3 <= i3; l3++) {
			int i4;
			if (((i4 = cellStates[l3]) & 0x20000) != 0) {
				// A hidden entry takes no row, so the window is stretched by one to still fill
				// displayTypes2 rows.
				if (visibleRows > displayTypes2)
					i3++;
				continue;
			}
			if ((i4 & 0x20000) != 0)
				continue;
			int j4 = 0;
			int k4;
			if ((k4 = itemOffsets[l3] - itemOffsets[l3 - 1]) == 0)
				j4 = itemOffsets[l3] * (lala.spacing + lala.widths[0] & 0xff);
			else
				j4 = itemOffsets[l3 - 1] * (lala.spacing + lala.widths[0] & 0xff)
						+ k4
						* (lala.spacing + lala.widths[0] & 0xff)
						/ 2;
			String s9 = getText(i4 & 0xffff);
			if (!gameOver3 && s9.equals(getString(1)))
				s9 = getString(71);
			int l4 = flag ? 17 : 17;
			lala.drawString(graphics, s9, listX, listY + k3 * 22 + j4,
					l4);
			k3++;
		}

		lala.setPalette(i1);
	}

	private static void drawMenuItem(Graphics graphics,
			boolean flag, int i1, int j1, Sprite lala) {
		String s1 = getText(j1 & 0xffff);
		int k1 = lala.currentPalette;
		lala.setPalette(0);
		sprites[9].drawFrame(graphics, 0, 120, i1 + 8, 0, 0,
				0);
		if (!gameOver3 && s1.equals(getString(1)))
			s1 = getString(71);
		int l1 = flag ? 17 : 17;
		lala.drawString(graphics, s1, listX, i1, l1);
		lala.setPalette(k1);
	}

	private static void drawMenuSelection(Graphics graphics,
			boolean flag, Sprite lala) {
		if (itemLayoutLevel <= 0)
			return;
		int i1 = selectedIndex;
		// Turns the selected menu index into its row in the window, skipping hidden entries. For
		// example, first 1, selected 4 and entry 2 hidden give row 3.
		for (int j1 = firstVisibleItem; j1 < selectedIndex; j1++)
			if ((cellStates[j1] & 0x20000) != 0)
				i1--;

		i1 -= firstVisibleItem - 1;
		int k1 = cellStates[selectedIndex];
		int l1 = 0;
		int i2;
		int j2;
		if ((i2 = itemOffsets[i1] - itemOffsets[i1 - 1]) > 0)
			j2 = listY + i1 * 22 + itemOffsets[i1 - 1]
					* (lala.spacing + lala.widths[0] & 0xff)
					+ i2 * (lala.spacing + lala.widths[0] & 0xff)
					/ 2;
		else
			j2 = listY + i1 * 22 + itemOffsets[i1]
					* (lala.spacing + lala.widths[0] & 0xff);
		// Rows are counted from 1, so one row height is taken back.
		j2 -= 22;
		if (visibleRows > displayTypes2) {
			// Scroll arrows: idle loop, or a short animation after scrolling
			if (scrollDirection == -1) {
				sprites[11].drawAnimationFrame(graphics, 0, frameCounter2 % 4, 120,
						boardTop + 9, 0, 0, 0);
				sprites[11].drawAnimationFrame(graphics, 1, frameCounter2 % 4, 120,
						(boardTop + bonusPoints - 15), 0, 0, 0);
			} else if (scrollDirection == 2) {
				sprites[11].drawAnimationFrame(graphics, scrollDirection, scrollFrame % 4, 120,
						boardTop + 9, 0, 0, 0);
				scrollFrame++;
				if (scrollFrame >= 4)
					scrollDirection = -1;
			} else if (scrollDirection == 3) {
				sprites[11].drawAnimationFrame(graphics, scrollDirection, scrollFrame % 4, 120,
						(boardTop + bonusPoints - 15), 0, 0, 0);
				scrollFrame++;
				if (scrollFrame >= 4)
					scrollDirection = -1;
			}
		}
		drawMenuItem(graphics, flag, j2, k1, lala);
		if (cellStates == heights) {
			drawEffectSprites(graphics, randomInt(80) + 0,
					randomInt(100) + 0, randomInt(45) + 185, randomInt(200) + 0);
		}
		// A locked unlock entry shows text 180 near the bottom of the screen.
		if (cellStates == menuOptions && (k1 & 0x10000) != 0) {
			String s1 = getString(180);
			int k2 = fontSprite.spacing;
			fontSprite.spacing = 3;
			fontSprite.layoutLine(s1, 206);
			int i3 = fontSprite.currentPalette;
			fontSprite.setPalette(1);
			fontSprite.drawLine(graphics, s1, Sprite.lineOffsets, 120, 282, 0, -1,
					33);
			fontSprite.setPalette(i3);
			fontSprite.spacing = k2;
		}
	}

	private static String getText(int i1) {
		// Text 31 shows as 31 or 32 by altTextFlag. Text 33 is moved along by difficultyLevel2.
		if (i1 == 31)
			return getString(altTextFlag ? i1 : i1 + 1);
		if (i1 == 33)
			return getString(i1 + difficultyLevel2);
		return getString(i1);
	}

	private static void refreshMenu() {
		pendingUpKey = cellStates[cellStates.length - 2];
		pendingDownKey = cellStates[cellStates.length - 1];
		// On a highlighted item, soft key 66 is blanked to 72, and the bar is repainted first so
		// the old label is wiped.
		if ((cellStates[selectedIndex] & 0x10000) != 0) {
			if (pendingUpKey == 66)
				pendingUpKey = 72;
			if (pendingDownKey == 66)
				pendingDownKey = 72;
			drawBottomBar();
		}
		drawSoftKeys(screenGraphics, pendingUpKey, pendingDownKey);
	}

    private static void drawTrophyPage() {
        currentEffect = null;
        String achievementName = null;
        Sprite icon;
        if ((difficultyLevel & menuKeys[levelNumber2]) != 0) {
            icon = sprites[menuTargets[levelNumber2]];
        } else {
            icon = sprites[27];
        }
        switch (levelNumber2) {
        case 0:
            if ((difficultyLevel & 1) != 0) {
                achievementName = getString(145 + levelNumber2);
            } else {
                achievementName = getString(132);
            }
            break;
        case 1:
            if ((difficultyLevel & 2) != 0) {
                achievementName = getString(145 + levelNumber2);
            } else {
                achievementName = getString(134);
            }
            break;
        case 2:
            if ((difficultyLevel & 4) != 0) {
                achievementName = getString(145 + levelNumber2);
            } else {
                achievementName = getString(136);
            }
            break;
        case 3:
            if ((difficultyLevel & 8) != 0) {
                achievementName = getString(145 + levelNumber2);
            } else {
                achievementName = getString(138);
            }
            break;
        case 4:
            if ((difficultyLevel & 16) != 0) {
                achievementName = getString(145 + levelNumber2);
            } else {
                achievementName = getString(140);
            }
            break;
        case 5:
            if ((difficultyLevel & 32) != 0) {
                achievementName = getString(145 + levelNumber2);
            } else {
                achievementName = getString(142);
            }
            break;
        }
        drawPanelWithIcon(screenGraphics, 160, 232, fontSprite, getString(bufferState), fontSprite, achievementName, 216, 3, icon, 0, false, 10, levelNumber2 + 1, maxLevel);
    }

    private static void determineAchievementToShow() {
        System.out.println("DetermineAchievementToShow DetermineAchievementToShow");
        int i;
        pendingAchievement = 0;
        levelNumber = 0;
        if (category0Level == 14 && difficulty == 0) {
            if ((difficultyLevel & 1) == 0) {
                lifeCount |= 1;
            }
            for (i = 0;  i < categoryZeroProgress.length; i++) {
                categoryZeroProgress[i] = 0;   
            }
        }
        if (category1Level == 14 && difficulty == 1) {
            if ((difficultyLevel & 2) == 0) {
                lifeCount |= 2;
            }
            for (i = 0; i < categoryOneProgress.length; i++) {
                categoryOneProgress[i] = 0;   
            }
        }
        if (category2Level == 14 && difficulty == 2) {
            if ((difficultyLevel & 4) == 0) {
                lifeCount |= 4;
            }
            for (i = 0; i < categoryTwoProgress.length; i++) {
                categoryTwoProgress[i] = 0;   
            }
        }
        if (category3Level == 14 && difficulty == 3) {
            if ((difficultyLevel & 8) == 0) {
                lifeCount |= 8;
            }
            for (i = 0; i < categoryThreeProgress.length; i++) {
                categoryThreeProgress[i] = 0;   
            }
        }
        if (category4Level == 14 && difficulty == 4) {
            if ((difficultyLevel & 16) == 0) {
                lifeCount |= 16;
            }
            for (i = 0; i < categoryFourProgress.length; i++) {
                categoryFourProgress[i] = 0;   
            }
        }
        if (category5Level == 14 && difficulty == 5) {
            if ((difficultyLevel & 32) == 0) {
                lifeCount |= 32;
            }
            for (i = 0; i < categoryFiveProgress.length; i++) {
                categoryFiveProgress[i] = 0;   
            }
        }
        if (antiHitMark == 14 && difficulty == 6) {
            if ((difficultyLevel & 64) == 0) {
                lifeCount |= 64;
            }
            for (i = 0; i < categorySixProgress.length; i++) {
                categorySixProgress[i] = 0;   
            }
        }
        // Take the lowest pending achievement bit and mark it as shown
        if (lifeCount != 0) {
            for (i = 0; i < 7; i++) {
                if ((lifeCount & 1 << i) != 0) {
                    pendingAchievement = 1 << i;
                    lifeCount &= ~(1 << i);
                    difficultyLevel |= 1 << i;
                    return;
                }
            }
        }
        if (gameMode != -1) {
            pendingAchievement = 65 + gameMode;
            gameMode = -1;
            return;
        }
    }

    private static void updateAchievementPopup() {
        pendingAnim++;
        if (currentEffect != null) {
            currentEffect.update();
        }
        if (pendingAnim == 1) {
            playSoundEffect(19);
            syncRecordStore(true);
        }
        if (pendingAnim >= 10 && keyState != 0) {
            stopSound();
            if (levelNumber == 0) {
                if (pendingAchievement != 64) {
                    levelNumber++;
                } else {
                    determineAchievementToShow();
                    if (pendingAchievement == 0) {
                        leaveResults();
                    }
                }
                pendingAnim = 0;
                redrawFlag = -1;
                cursorDirty = -1;
            } else {
                determineAchievementToShow();
                if (pendingAchievement == 0) {
                    leaveResults();
                } else {
                    pendingAnim = 0;
                    redrawFlag = -1;
                    cursorDirty = -1;
                }
            }
        }
        redrawFlag = -1;
        if (promptActive && bonusLevel2 == 0) {
            promptActive = false;
        }
    }

    private static void paintAchievementPopup(final Graphics g) {
        String achievementName;
        if (cursorDirty != 0) {
            promptActive = false;
            currentEffect = null;
            cursorDirty = 0;
            drawMenuBackground();
            achievementName = "";
            int achievementIndex = -1;
            Sprite icon = null;
            for (int i = 0; i < menuKeys.length; i++) {
                if (pendingAchievement == menuKeys[i]) {
                    achievementIndex = i;
                    icon = sprites[menuTargets[achievementIndex]];
                }
            }
            if (pendingAchievement >= 65) {
                achievementName = getString(178);
            }
            if (pendingAchievement == 1) {
                if (levelNumber == 0) {
                    achievementName = getString(133);
                } else {
                    achievementName = getString(145 + achievementIndex);
                }
            } else if (pendingAchievement == 2) {
                if (levelNumber == 0) {
                    achievementName = getString(135);
                } else {
                    achievementName = getString(145 + achievementIndex);
                }
            } else if (pendingAchievement == 4) {
                if (levelNumber == 0) {
                    achievementName = getString(137);
                } else {
                    achievementName = getString(145 + achievementIndex);
                }
            } else if (pendingAchievement == 8) {
                if (levelNumber == 0) {
                    achievementName = getString(139);
                } else {
                    achievementName = getString(145 + achievementIndex);
                }
            } else if (pendingAchievement == 16) {
                if (levelNumber == 0) {
                    achievementName = getString(141);
                } else {
                    achievementName = getString(145 + achievementIndex);
                }
            } else if (pendingAchievement == 32) {
                if (levelNumber == 0) {
                    achievementName = getString(143);
                } else {
                    achievementName = getString(145 + achievementIndex);
                }
            } else if (pendingAchievement == 64 && levelNumber == 0) {
                achievementName = getString(144);
            }
            if (pendingAchievement >= 65) {
                levelNumber = 1;
            }
            if (levelNumber == 0) {
                drawPanelToBuffer(160, 232, fontSprite, getString(28), fontSprite, achievementName, 202, 3, sprites[menuTargets[achievementIndex]], 0, false, 0, 10, true, -1, -1, false);
            } else {
                promptActive = true;
                if (pendingAchievement >= 65) {
                    levelNumber2 = pendingAchievement - 65;
                    showGalleryPicture(achievementName);
                } else {
                    drawPanelToBuffer(160, 232, fontSprite, getString(27), fontSprite, achievementName, 202, 3, icon, 0, true, 0, 10, true, -1, -1, false);
                }
            }
        }
        if (redrawFlag != 0) {
            redrawFlag = 0;
            g.drawImage(backgroundImage, 0, 0, 20);
        }
        if (currentEffect != null) {
            g.drawImage(backgroundImage, 0, 0, 20);
            if (levelNumber == 1) {
                currentEffect.paint(g);
            }
        }
        if (levelNumber == 0) {
            drawLabel(g, fontSprite, getString(508), 1);
            return;
        }
        drawLabel(g, fontSprite, getString(78), 1);
    }

    
    private static void openInfoPages(final int delay, final int levels, final int buffer) {
        for (int i = 0; i < 6; i++) {
            animFrames[i] = i;
        }
        clearObjects();
        stopSound();
        pushState();
        redrawFlag = -1;
        cursorDirty = -1;
        setState(12);
        levelNumber2 = 0;
        maxLevel = levels;
        animDelay = delay;
        bufferState = buffer;
        if (delay == 3) {
            // One page per "*" separator in the text table
            maxLevel = 1;
            for (int j = 0; j < 184; j++) {
                if (getString(231 + j).compareTo("*") == 0) {
                    maxLevel++;
                }
            }
        }
    }

    
    private static void updateInfoPages() {
        redrawFlag = -1;
        if ((keyState & 0x1010) != 0) {
            redrawFlag = -1;
            cursorDirty = -1;
            levelNumber2--;
            if (levelNumber2 < 0) {
                levelNumber2 = maxLevel - 1;
            }
        }
        if ((keyState & 0x2040) != 0) {
            redrawFlag = -1;
            cursorDirty = -1;
            levelNumber2++;
            if (levelNumber2 >= maxLevel) {
                levelNumber2 = 0;
            }
        }
        if (animDelay == 6 && (keyState & 0x900) != 0) {
            redrawFlag = -1;
            cursorDirty = -1;
            levelNumber2 += 5;
            if (levelNumber2 >= maxLevel) {
                levelNumber2 %= maxLevel;
            }
        }
        if (animDelay == 6 && (keyState & 0x404) != 0) {
            redrawFlag = -1;
            cursorDirty = -1;
            levelNumber2 -= 5;
            if (levelNumber2 < 0) {
                levelNumber2 = maxLevel + levelNumber2;
            }
        }
        if (animDelay == 2 && fastForward) {
            dialogState = 0;
            completedMask |= 1 << levelNumber2;
            redrawFlag = -1;
            cursorDirty = -1;
        }
        if (animDelay == 4 && fastForward) {
            difficultyLevel |= 1 << levelNumber2;
            dialogState = 0;
            redrawFlag = -1;
            cursorDirty = -1;
        }
        if ((keyState & 0x8000) != 0) {
            redrawFlag = -1;
            cursorDirty = -1;
            popState();
        }
        if (animDelay == 0) {
            redrawFlag = -1;
        }
        if (animDelay == 4 && currentEffect != null) {
            currentEffect.update();
        }
    }

    private static void paintInfoPages(final Graphics g) {
        if (cursorDirty != 0) {
            cursorDirty = 0;
            currentEffect = null;
            drawMenuBackground();
            if (animDelay == 0) {
                bufferState = itemLayout[levelNumber2 * 2];
            }
            if (animDelay == 1 || animDelay == 3) {
                final int savedFont = fontSprite.currentPalette;
                fontSprite.setPalette(1);
                drawDialogBox(screenGraphics, 70, 180, true, fontSprite, getString(bufferState), true, true);
                if (maxLevel > 1) {
                    fontSprite.drawString(screenGraphics, new StringBuffer().append(levelNumber2 + 1).append(" / ").append(maxLevel).toString(), 120, 264, 3);
                    sprites[11].drawFrame(screenGraphics, 4, 120, 264, 0, 0, 0);
                }
                fontSprite.setPalette(savedFont);
            }
            drawSoftKeys(screenGraphics, 64, 72);
            switch (animDelay) {
            case 0:
                paintHelpPage(g);
                break;
            case 1:
                drawStatisticsPage();
                break;
            case 2:
                showGalleryPicture((String)null);
                break;
            case 3:
                // Join the lines of the selected page, which lies between "*" separators
                String literal3;
                int k;
                int l;
                int secondIndex;
                for (literal3 = "", l = (k = (secondIndex = 0)); l < 184; l++) {
                    if (getString(231 + l).compareTo("*") == 0 && ++secondIndex == levelNumber2) {
                        k = 1 + l;
                        break;
                    }
                }
                l = 184;
                for (int j = k + 1; j < 184; j++) {
                    if (getString(231 + j).compareTo("*") == 0) {
                        l = j;
                        break;
                    }
                }
                for (int j = k; j < l; j++) {
                    literal3 = new StringBuffer().append(literal3).append(getString(231 + j)).toString();
                    if (j == 1) {
                        literal3 = new StringBuffer().append(literal3).append(" ").append(appVersion).append(" ").toString();
                    }
                    if (j != l - 1) {
                        literal3 = new StringBuffer().append(literal3).append("\n").toString();
                    }
                }
                fontSprite.spacing = 5;
                fontSprite.drawString(screenGraphics, literal3, 120, 160, 3);
                break;
            case 4:
                drawTrophyPage();
                break;
            case 6:
                drawCollectionPage();
                break;
            default:
                break;
            }
        }
        if (redrawFlag != 0) {
            redrawFlag = 0;
            g.drawImage(backgroundImage, 0, 0, 20);
            if (animDelay == 0) {
                if (bufferState == 200) {
                    drawMenu(g, false);
                } else if (bufferState == 204) {
                    paintItemDetails(g, false);
                }
            }
            if (currentEffect != null && animDelay == 4) {
                currentEffect.paint(g);
            }
        }
    }

    private static void showGalleryPicture(String message) {
        String achievementName;
        if ((completedMask & 1 << levelNumber2) == 0) {
            achievementName = getString(180);
            drawPanelWithIcon(screenGraphics, 160, 232, fontSprite, getString(bufferState), fontSprite, achievementName, 230, 3, sprites[27], 0, false, 10, levelNumber2 + 1, maxLevel);
            return;
        }
        clearObjects();
        redrawFlag = -1;
        openLibrary(new StringBuffer().append("/i").append(levelNumber2).toString(), false);
        final Sprite actor = new Sprite();
        actor.load(getResourceData(0, false), 0);
        closeLibrary();
        int panelHeight = 0;
        if (getState() == 12) {
            message = getString(151 + levelNumber2);
            panelHeight = 230;
        } else {
            panelHeight = 202;
            levelNumber2 = -2;
            maxLevel = -1;
        }
        drawPanelToBuffer(160, 232, fontSprite, getState() == 12 ? getString(bufferState) : getString(26), fontSprite, message, panelHeight, 3, actor, 0, false, 0, 10, true, levelNumber2 + 1, maxLevel, levelNumber2 + 1 != -1);
        resetInput(2);
    }

    private static void paintInGameHelp(final Graphics g) {
        if (cursorDirty != 0) {
            cursorDirty = 0;
            drawMenuBackground();
            bufferState = itemLayout[levelNumber2 * 2];
            paintHelpPage(g);
            drawSoftKeys(screenGraphics, 64, 72);
        }
        g.drawImage(backgroundImage, 0, 0, 20);
        if (bufferState == 200) {
            drawMenu(g, false);
            return;
        }
        if (bufferState == 204) {
            paintItemDetails(g, false);
        }
    }

    private static void paintHelpPage(final Graphics g) {
        switch (bufferState) {
        case 200:
            drawMenu(screenGraphics, true);
            break;
        case 201: {
            final String literal = getString(itemLayout[2 * levelNumber2 + 1]);
            fontSprite.layoutLine(literal, 212);
            drawPanelWithIcon(screenGraphics, 160, 232, fontSprite, getString(bufferState), fontSprite, "", 212, 3, null, -1, false, 96, levelNumber2 + 1, maxLevel);
            fontSprite.layoutLine(literal, 212);
            fontSprite.drawLine(screenGraphics, literal, Sprite.lineOffsets, 120, 160, 0, -1, 3);
            break;
        }
        case 202: {
            final String literal2 = getString(129);
            final String literal3 = (currentState == 7) ? getString(202) : getString(bufferState);
            drawPanelToBuffer(160, 232, fontSprite, literal3, fontSprite, "", 212, 5, null, -1, false, 112, 10, currentState != 7, (currentState != 7) ? (levelNumber2 + 1) : -1, (currentState != 7) ? maxLevel : -1, true);
            fontSprite.layoutLine(literal2, 212);
            fontSprite.drawLine(screenGraphics, literal2, Sprite.lineOffsets, 120, 160, 0, -1, 3);
            break;
        }
        case 203: {
            final String literal4 = getString(130);
            final String literal5 = (currentState == 7) ? getString(203) : getString(bufferState);
            drawPanelToBuffer(160, 232, fontSprite, literal5, fontSprite, "", 212, 5, null, -1, false, 112, 10, currentState != 7, (currentState != 7) ? (levelNumber2 + 1) : -1, (currentState != 7) ? maxLevel : -1, true);
            fontSprite.layoutLine(literal4, 212);
            fontSprite.drawLine(screenGraphics, literal4, Sprite.lineOffsets, 120, 160, 0, -1, 3);
            break;
        }
        case 204:
            paintItemDetails(g, true);
            break;
        case 205:
            drawModeHelpPage();
            break;
        }
    }

    private static void paintItemDetails(final Graphics g, final boolean prepareOnly) {
        final int textId = itemLayout[levelNumber2 * 2 + 1];
        int tile = 0;
        String text = "";
        switch (textId) {
        case 184:
            tile = -1;
            text = new StringBuffer().append("\u0001\u0002").append(getString(textId)).append(getColonSeparator()).append('\u0001').append('\u00ff').append("\n")
                    .append(getString(185))
                    .toString();
            break;
        case 186:
            tile = -2;
            text = new StringBuffer().append("\u0001\u0002").append(getString(textId)).append(getColonSeparator()).append('\u0001').append('\u00ff').append("\n")
                    .append(getString(187))
                    .toString();
            break;
        case 188:
            tile = 1 << 12;
            text = new StringBuffer().append("\u0001\u0002").append(getString(textId)).append(getColonSeparator()).append('\u0001').append('\u00ff').append("\n")
                    .append(getString(189))
                    .append("\n")
                    .append(getString(190))
                    .toString();
            break;
        case 191:
            tile = 15 << 8;
            text = new StringBuffer().append("\u0001\u0002").append(getString(textId)).append(getColonSeparator()).append('\u0001').append('\u00ff').append("\n")
                    .append(getString(192))
                    .append("\n")
                    .append(getString(193))
                    .toString();
            break;
        case 194:
            tile = 1 << 7;
            text = new StringBuffer().append("\u0001\u0002").append(getString(textId)).append(getColonSeparator()).append('\u0001').append('\u00ff').append("\n")
                    .append(getString(195))
                    .append("\n")
                    .append(getString(196))
                    .toString();
            break;
        case 197:
            tile = 21;
            text = new StringBuffer().append("\u0001\u0002").append(getString(textId)).append(getColonSeparator()).append('\u0001').append('\u00ff').append("\n")
                    .append(getString(198))
                    .append("\n")
                    .append(getString(199))
                    .toString();
            break;
        }
        if (prepareOnly) {
            Sprite icon;
            if (tile == -1) {
                icon = sprites[35];
            } else if (tile == -2) {
                icon = sprites[37];
            } else {
                icon = sprites[39];
            }
            detailHeight = drawPanelWithIcon(screenGraphics, 160, 232, fontSprite, getString(bufferState), fontSprite, text, 212, 3, icon, -1, true, 10, levelNumber2 + 1, maxLevel);
            detailOffset = Sprite.lineOffsets[0] * Sprite.lineHeight + (Sprite.lineOffsets[0] - 1) * fontSprite.spacing;
            return;
        }
        if (tile == -1) {
            final int rect = (detailHeight - 10 - detailOffset >> 1) + 160 - (detailHeight >> 1);
            sprites[35].drawAnimationFrame(g, 0, frameCounter2 % 8, 120, rect, 0, 0, 0);
        } else if (tile == -2) {
            final int rect = (detailHeight - 10 - detailOffset >> 1) + 160 - (detailHeight >> 1);
            sprites[37].drawAnimationFrame(g, 3, gameState % 16, 120, rect, 0, 0, 0);
            sprites[38].drawAnimationFrame(g, 2, gameState % 16, 104, rect - 16, 0, 0, 0);
        } else {
            final int rect = (detailHeight - 10 - detailOffset >> 1) + 160 - (detailHeight >> 1);
            drawTile(g, tile, 120, rect, false);
            drawTileOverlay(g, tile, 120, rect);
        }
    }

    private static void drawModeHelpPage() {
        final int offset = itemLayout[2 * levelNumber2 + 1];
        int textId = 0;
        switch (offset) {
        case 16:
            textId = 206;
            break;
        case 17:
            textId = 207;
            break;
        case 18:
            textId = 208;
            break;
        case 19:
            textId = 209;
            break;
        case 20:
            textId = 210;
            break;
        case 21:
            textId = 211;
            break;
        case 22:
            textId = 115;
            break;
        }
        Sprite icon = sprites[28];
        final int frame = offset - 16;
        final String text = new StringBuffer().append("\u0001\u0002").append(getString(offset)).append(getColonSeparator()).append('\u0001').append('\u00ff').append("\n")
                .append(getString(textId))
                .toString();
        detailHeight = drawPanelWithIcon(screenGraphics, 160, 232, fontSprite, getString(bufferState), fontSprite, text, 212, 3, icon, frame, frame == -1, 10, levelNumber2 + 1, maxLevel);
        detailOffset = Sprite.lineOffsets[0] * Sprite.lineHeight + (Sprite.lineOffsets[0] - 1) * fontSprite.spacing;
    }

    private static void startCityLevel() {
        maxIndex = saveSlot * 8;
        rangeEnd = maxIndex + 8;
        // Resume at the first unfinished level of the slot's group of eight
        if (cellLowNibbles[rangeEnd - 1] == 0) {
            currentLevel = rangeEnd - 1;
            for (int i = maxIndex; i < rangeEnd; i++) {
                if (cellLowNibbles[i] == 0) {
                    currentLevel = i;
                    break;
                }
            }
        } else {
            currentLevel++;
        }
        redrawFlag = -1;
        cursorDirty = -1;
        difficulty = 8;
        levelIndex = currentLevel % 8;
        bestLevel = 0;
        resetTileCounts();
        autoPlay = true;
        // State 4 comes last, so its first frame sees the new level's sub-state.
        setUpLevel();
        setState(4);
    }

    private static void computeRewardTier() {
        final int scale = levelIndex / 2 + 1;
        final int noTime = 0;
        final int base = 500 * scale;
        final int medium = 1500 * scale;
        final int high = 2500 * scale;
        final int[] thresholds = {noTime, base, medium, high};
        rewardTier = 0;
        hintCount = 0;
        switch (difficulty) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 5:
        case 8:
            if (timeLeft < 15) {
                rewardTier = 0;
                return;
            }
            if (timeLeft < 35) {
                rewardTier = 1;
                return;
            }
            if (timeLeft < 50) {
                rewardTier = 2;
                return;
            }
            rewardTier = 3;
            break;
        case 4:
            if (levelScore <= levelThresholds[levelIndex] + 2) {
                rewardTier = 3;
                return;
            }
            if (levelScore <= levelThresholds[levelIndex] + 4) {
                rewardTier = 2;
                return;
            }
            if (levelScore <= levelThresholds[levelIndex] + 6) {
                rewardTier = 1;
            }
            break;
        }
    }

    /** Stores the result of the finished level and works out what it unlocked. */
    private static boolean recordLevelResult() {
        boolean groupDone = false;
        fromCol = -1;
        fromRow = -1;
        levelIndex2 = -1;
        gameMode = -1;
        gameMode = -1;
        if (subState2 == 0) {
            if (rewardTier > cellHighNibbles[currentLevel]) {
                cellHighNibbles[currentLevel] = rewardTier;
            }
            if (hideSidebar && cellLowNibbles[currentLevel] == 0) {
                cellLowNibbles[currentLevel] = 1;
                int completed = 0;
                for (int level = maxIndex; level < rangeEnd; level++) {
                    if (level <= phase && cellLowNibbles[level] == 1) {
                        completed++;
                    }
                }
                if (completed % 4 == 0 && currentLevel != 63) {
                    phase += 4;
                    fromRow = phase / 4 - 1;
                    if (itemCounts[fromRow] == 0) {
                        itemCounts[fromRow] = 1;
                    }
                    switch (fromRow) {
                        case 1:
                            levelIndex2 = 22;
                            unlockBits |= 2;
                            break;
                        case 3:
                            levelIndex2 = 16;
                            unlockBits |= 4;
                            break;
                        case 5:
                            levelIndex2 = 17;
                            unlockBits |= 8;
                            break;
                        case 7:
                            levelIndex2 = 18;
                            unlockBits |= 0x10;
                            break;
                        case 9:
                            levelIndex2 = 19;
                            unlockBits |= 0x20;
                            break;
                        case 11:
                            levelIndex2 = 20;
                            unlockBits |= 0x40;
                            break;
                        case 13:
                            levelIndex2 = 21;
                            unlockBits |= 0x80;
                            break;
                        default:
                            break;
                    }
                }
                if (completed == 8) {
                    groupDone = true;
                    if (saveSlot < 7) {
                        fromCol = (phase - 1) / 8;
                    } else {
                        gameMode = 7;
                        bonusActive = true;
                    }
                    switch (fromRow) {
                        case 2:
                            gameMode = 0;
                            break;
                        case 4:
                            gameMode = 1;
                            break;
                        case 6:
                            gameMode = 2;
                            break;
                        case 8:
                            gameMode = 3;
                            break;
                        case 10:
                            gameMode = 4;
                            break;
                        case 12:
                            gameMode = 5;
                            break;
                        case 14:
                            gameMode = 6;
                            break;
                        default:
                            break;
                    }
                }
            } else if (hideSidebar && cellLowNibbles[currentLevel] == 1 && currentLevel == rangeEnd - 1) {
                groupDone = true;
                if (currentLevel != 63) {
                    saveSlot = bonusSteps + 1;
                    if (saveSlot >= 8) {
                        saveSlot = 7;
                    }
                }
            }
        }
        if (phase > 64) {
            phase = 64;
        }
        if (gameMode != -1) {
            completedMask |= 1 << gameMode;
        }
        return groupDone;
    }

    private static void showLevelRewards() {
        if (fromRow == -1 && levelIndex2 == -1 && gameMode == -1 && fromCol == -1 && !bonusActive) {
            finishRewards(needsRedraw2);
            return;
        }
        redrawFlag = -1;
        cursorDirty = -1;
        if (!bonusActive) {
            if (bonusSteps < 7) {
                setState(18);
                return;
            }
            finishRewards(false);
            return;
        }
        openStoryScreen(4);
    }

    private static void drawMapBackground() {
        drawMenuBackground();
        sprites[6].drawFrame(screenGraphics, 3, 120, 160, 0, 0, 0);
        drawBottomBar();
        if (isCityUnlocked(saveSlot)) {
            drawSoftKeys(screenGraphics, 64, 66);
        } else {
            drawSoftKeys(screenGraphics, 64, 72);
        }
        hudFont.setPalette(1);
        hudFont.drawString(screenGraphics, getText(3), 120, 41, 17);
        hudFont.setPalette(0);
    }

    private static void drawCityLabel(Graphics graphics) {
        String name = getText(159 + 2 * saveSlot);
        fontSprite.measureText(name);
        fontSprite.drawString(graphics, name, 120, 68, 17);
        String description = getText(159 + 2 * saveSlot + 1);
        int oldPalette = fontSprite.currentPalette;
        fontSprite.setPalette(1);
        if (!isCityUnlocked(saveSlot)) {
            description = getText(230);
            fontSprite.setPalette(3);
        }
        fontSprite.drawString(graphics, description, 120, 273, 17);
        fontSprite.setPalette(oldPalette);
    }

    private static void drawWorldMap(Graphics graphics) {
        if (cursorDirty == -1) {
            drawMapBackground();
            cursorDirty = 32;
        }
        if (cursorDirty == 32) {
            cursorDirty = 0;
            cityMap.drawFrame(screenGraphics, colorIndex, 119, 158, 0, 0, 0);
            drawBottomBar();
            if (isCityUnlocked(saveSlot)) {
                drawSoftKeys(screenGraphics, 64, 66);
            } else {
                drawSoftKeys(screenGraphics, 64, 72);
            }
        }
        graphics.drawImage(backgroundImage, 0, 0, 20);
        mapSheet.drawFrame(graphics, 0, cursorPixelX, 160, 0, 0, 0);
        mapSheet.drawFrame(graphics, 1, 120, animationTick, 0, 0, 0);
        mapSheet.drawFrame(graphics, 2, cursorPixelX, animationTick, 0, 0, 0);
        if (cursorPixelX == bonusValues[saveSlot] && animationTick == stageYs[saveSlot]) {
            mapSheet.drawAnimationFrame(graphics, 0, frameCounter2 % 4, cursorPixelX, animationTick, 0, 0, 0);
            if (isCityUnlocked(bonusSteps)) {
                mapSheet.drawFrame(graphics, 5 + bonusSteps, cursorPixelX, animationTick, 0, 0, 0);
            } else {
                mapSheet.drawFrame(graphics, 13, cursorPixelX, animationTick, 0, 0, 0);
            }
        }
        iconSheet.drawFrame(graphics, 0, 120 + pageIndex, 201, 0, 0, 0);
        if (stageMoving) {
            if (keyAction == 8256) {
                iconSheet.drawAnimationFrame(graphics, 3, frameCounter2 % 5, 120 + pageIndex, 201, 0, 0, 0);
            } else {
                iconSheet.drawAnimationFrame(graphics, 2, frameCounter2 % 5, 120 + pageIndex, 201, 0, 0, 0);
            }
        } else if (cursorPixelX == bonusValues[saveSlot] && animationTick == stageYs[saveSlot]) {
            iconSheet.drawAnimationFrame(graphics, 1, frameCounter2 % 8, 120 + pageIndex, 201, 0, 0, 0);
        }
        if (cursorPixelX == bonusValues[saveSlot] && animationTick == stageYs[saveSlot] && pageIndex == 0) {
            drawCityLabel(graphics);
        }
    }

    /** Loads the world map one step per call; gameState selects the step. */
    private static void loadWorldMapStep() {
        switch (gameState) {
            case 0:
                {
                    unloadBoardSprites();
                    openLibrary("/world", false);
                    break;
                }
            case 1:
                syncRecordStore(true);
                if (cityMap == null) {
                    cityMap = new Sprite();
                    cityMap.load(getResourceData(0, false), 0);
                }
                break;
            case 3:
                if (iconSheet == null) {
                    iconSheet = new Sprite();
                    iconSheet.load(getResourceData(4, false), 0);
                    iconSheet.buildCache(0, 0, -1, -1);
                    iconSheet.releaseData();
                }
                break;
            case 4:
                if (mapSheet == null) {
                    mapSheet = new Sprite();
                    mapSheet.load(getResourceData(6, false), 0);
                    mapSheet.buildCache(0, 0, -1, -1);
                    mapSheet.releaseData();
                }
                closeLibrary();
                cityMap.buildCache(0, 0, -1, -1);
                cityMap.releaseData();
                break;
            case 5:
                if (returnToMenu) {
                    startCityFlight();
                    resetMapState();
                    returnToMenu = false;
                } else {
                    enterWorldMap();
                }
                cursorDirty = -1;
                redrawFlag = -1;
                break;
            default:
                break;
        }
        cursorX++;
    }

    private static void unloadWorldMap() {
        if (cityMap != null) {
            cityMap.release();
            cityMap.releaseData();
            cityMap = null;
        }
        if (iconSheet != null) {
            iconSheet.release();
            iconSheet = null;
        }
        if (mapSheet != null) {
            mapSheet.release();
            mapSheet = null;
        }
        System.gc();
    }

    private static void updateLoading() {
        loadWorldMapStep();
    }

    private static void releaseLevelSprites() {
        if (spriteSheets != null && spriteSheets[1] != null) {
            spriteSheets[1].release();
            spriteSheets[1] = null;
        }
        unloadCitySheets();
    }

    private static void drawLoadingScreen(Graphics graphics, int total) {
        if (cursorDirty == -1) {
            System.out.println("ASDFASDFASDFASDFASDFADSASDF");
            drawMenuBackground();
            cursorDirty = 0;
            screenGraphics.setColor(16777215);
            screenGraphics.fillRect(0, 130, 240, 60);
            screenGraphics.setColor(34);
            screenGraphics.fillRect(0, 131, 240, 58);
            screenGraphics.setColor(16777215);
            screenGraphics.fillRect(0, 132, 240, 56);
            screenGraphics.setColor(34);
            screenGraphics.fillRect(0, 133, 240, 54);
            graphics.drawImage(backgroundImage, 0, 0, 20);
        }
        if (gameState >= 0) {
            drawProgressBar(graphics, 160, cursorX, total, 0, 1);
        }
    }

    private static void enterWorldMap() {
        if (effectsOn) {
            openStoryScreen(2);
            return;
        }
        if (phase <= 0) {
            phase = 4;
            itemCounts[0] = 1;
        }
        saveSlot = (phase - 1) / 8;
        bonusSteps = saveSlot;
        colorIndex = itemCounts2[bonusSteps];
        resetMapState();
        stageMoving = false;
        colorHold = 0;
        keyAction = 0;
        cursorPixelX = bonusValues[bonusSteps];
        animationTick = stageYs[bonusSteps];
        animFrame = 0;
        cursorCol2 = 0;
        pageIndex = 0;
        pageCount2 = 0;
        resetTimer();
        autoSaveFlag = false;
        setState(15);
    }

    private static void updateWorldMap() {
        if (cursorPixelX != bonusValues[saveSlot] && !stageMoving) {
            if (animFrame > 0) {
                if (cursorPixelX < bonusValues[saveSlot]) {
                    if (cursorPixelX + animFrame < bonusValues[saveSlot]) {
                        cursorPixelX += animFrame;
                    } else {
                        cursorPixelX = bonusValues[saveSlot];
                    }
                }
            } else if (cursorPixelX > bonusValues[saveSlot]) {
                if (cursorPixelX + animFrame > bonusValues[saveSlot]) {
                    cursorPixelX += animFrame;
                } else {
                    cursorPixelX = bonusValues[saveSlot];
                }
            }
        } else if (cursorPixelX == bonusValues[saveSlot] && animationTick != stageYs[saveSlot] && !stageMoving) {
            if (cursorCol2 > 0) {
                if (animationTick < stageYs[saveSlot]) {
                    if (animationTick + cursorCol2 < stageYs[saveSlot]) {
                        animationTick += cursorCol2;
                    } else {
                        animationTick = stageYs[saveSlot];
                    }
                }
            } else if (animationTick > stageYs[saveSlot]) {
                if (animationTick + cursorCol2 > stageYs[saveSlot]) {
                    animationTick += cursorCol2;
                } else {
                    animationTick = stageYs[saveSlot];
                }
            }
            if (animationTick == stageYs[saveSlot]) {
                pageIndex = -pageIndex;
            }
        }
        if (stageMoving) {
            if (pageCount2 < 0 && pageIndex > -240) {
                pageIndex += pageCount2;
            }
            if (pageCount2 > 0 && pageIndex < 240) {
                pageIndex += pageCount2;
            }
        } else if (pageIndex != 0 && cursorPixelX == bonusValues[saveSlot] && animationTick == stageYs[saveSlot]) {
            pageIndex += pageCount2;
        }
        if ((keyState & 0x8000) != 0) {
            clearKeys();
            setState(24);
            cameraX = 0;
            cursorX = 0;
            fadeOut = true;
            fadeDone = false;
            cursorDirty = -1;
        }
        if (!stageMoving) {
            keyAction = 0;
            if ((keyState & 0x1010) != 0 && cursorPixelX == bonusValues[saveSlot] && animationTick == stageYs[saveSlot]) {
                keyAction = 4112;
            }
            if ((keyState & 0x2040) != 0 && cursorPixelX == bonusValues[saveSlot] && animationTick == stageYs[saveSlot]) {
                keyAction = 8256;
            }
            if ((keyState & 0x404) != 0 && cursorPixelX == bonusValues[saveSlot] && animationTick == stageYs[saveSlot]) {
                keyAction = 8256;
            }
            if ((keyState & 0x900) != 0 && cursorPixelX == bonusValues[saveSlot] && animationTick == stageYs[saveSlot]) {
                keyAction = 4112;
            }
            if (keyAction == 4112) {
                redrawFlag = -1;
                saveSlot--;
                if (saveSlot < 0) {
                    saveSlot = 7;
                }
                playSoundEffect(30);
            }
            if (keyAction == 8256) {
                redrawFlag = -1;
                saveSlot++;
                if (saveSlot >= 8) {
                    saveSlot = 0;
                }
                playSoundEffect(30);
            }
            if ((keyState & 0x14020) != 0 && isCityUnlocked(saveSlot) && cursorPixelX == bonusValues[saveSlot] && animationTick == stageYs[saveSlot]) {
                stopSound();
                bonusSteps = saveSlot;
                setCityLoadAction(0);
                setState(21);
            }
            if (bonusSteps != saveSlot && itemCounts2[bonusSteps] != itemCounts2[saveSlot]) {
                stageMoving = true;
                fromColor = itemCounts2[bonusSteps];
                toColor = itemCounts2[saveSlot];
                scrollMapPage();
                animFrame = bonusValues[saveSlot] - cursorPixelX >> 1;
                cursorCol2 = stageYs[saveSlot] - animationTick >> 1;
                if (animFrame < 0) {
                    animFrame = -20;
                } else {
                    animFrame = 20;
                }
                if (cursorCol2 < 0) {
                    cursorCol2 = -20;
                } else {
                    cursorCol2 = 20;
                }
                if (keyAction == 8256) {
                    pageCount2 = 60;
                } else {
                    pageCount2 = -60;
                }
            }
        } else {
            scrollMapPage();
        }
        if (fastForward) {
            for (int slot = 0; slot < 6; slot++) {
                colorDelays[slot] = 4990;
            }
            dialogState = 0;
            redrawFlag = -1;
            cursorDirty = -1;
            int lastUnlocked = 0;
            for (int city = 0; city < 8; city++) {
                if (isCityUnlocked(city)) {
                    lastUnlocked = city;
                }
            }
            // Marks every level up to the next city as completed.
            if (++lastUnlocked < 8) {
                for (int level = 0; level < lastUnlocked * 8; level++) {
                    subState2 = 0;
                    currentLevel = level;
                    hideSidebar = true;
                    maxIndex = level - level % 8;
                    rangeEnd = maxIndex + 8;
                    rewardTier = 0;
                    recordLevelResult();
                }
            }
            bonusActive = false;
            syncRecordStore(true);
        }
    }

    private static void scrollMapPage() {
        redrawFlag = -1;
        cursorDirty = 32;
        if (fadeOut) {
            cursorDirty = -1;
        }
        int switchPage = 0;
        if (colorIndex == fromColor) {
            if (colorHold == bitMasks.length - 1) {
                switchPage = 1;
            } else {
                colorHold++;
            }
        } else if (colorIndex != toColor) {
            switchPage = 1;
        } else {
            colorHold--;
            if (colorHold == 0) {
                stageMoving = false;
                bonusSteps = saveSlot;
            }
        }
        if (switchPage != 0) {
            if (fromColor < toColor) {
                colorIndex = (colorIndex + 1) % 2;
                return;
            }
            colorIndex--;
            if (colorIndex < 0) {
                colorIndex = 1;
            }
        }
    }

    private static void updateFlight() {
        redrawFlag = -1;
        if (fallSpeed == endX && moveCount == endY) {
            bonusSteps = saveSlot;
            setCityLoadAction(0);
            setState(21);
        }
        if (Math.abs(fallSpeed - endX) > Math.abs(bonusCount2)) {
            fallSpeed += bonusCount2;
        } else {
            fallSpeed = endX;
        }
        if (Math.abs(moveCount - endY) > Math.abs(comboCount)) {
            moveCount += comboCount;
            return;
        }
        moveCount = endY;
    }

    private static boolean isCityUnlocked(int city) {
        if (city * 8 < phase) {
            return true;
        }
        return false;
    }

    private static void finishRewards(boolean toMap) {
        if (fromCol != -1) {
            saveSlot = fromCol;
        }
        if (toMap) {
            setState(23);
            cursorX = 0;
            cursorDirty = -1;
            returnToMenu = true;
        } else {
            startCityLevel();
        }
        clearKeys();
    }

    private static void updateRewardScreen() {
        redrawFlag = -1;
        if (gameState == 0) {
            playSoundEffect(19);
        }
        if (keyState != 0) {
            clearKeys();
            finishRewards(fromCol != -1);
        }
    }

    private static void drawRewardScreen(Graphics graphics) {
        if (cursorDirty != 0) {
            cursorDirty = 0;
            fontSprite.spacing = 5;
            drawMenuBackground();
            String message = null;
            String title = getText(28);
            int icon = 0;
            if (fromCol != -1) {
                unloadBoardSprites();
                message = new StringBuffer().append("\u0001\u0002").append(getText(179)).append('\u0001').append('\u00ff')
                        .append(getText(159 + 2 * fromCol)).toString();
                loadCityIcons();
                mapSheet.getFrameRect(iconSlots, 5 + fromCol, 0, 0, 0, 0, 0);
            } else if (levelIndex2 != -1) {
                message = new StringBuffer().append("\u0001\u0002").append(getText(177)).append('\u0001').append('\u00ff')
                        .append(getText(levelIndex2)).toString();
                switch (levelIndex2) {
                    case 16:
                        icon = 0;
                        break;
                    case 17:
                        icon = 1;
                        break;
                    case 18:
                        icon = 2;
                        break;
                    case 19:
                        icon = 3;
                        break;
                    case 20:
                        icon = 4;
                        break;
                    case 21:
                        icon = 5;
                        break;
                    case 22:
                        icon = 6;
                        break;
                    default:
                        break;
                }
                sprites[28].getFrameRect(iconSlots, icon, 0, 0, 0, 0, 0);
            }
            drawPanelToBuffer(160, 232, fontSprite, title, fontSprite, message, 206, 3, fromCol != -1 ? mapSheet : sprites[28], fromCol != -1 ? 14 + fromCol : icon, false, 0, 10,
                    true, -1, -1, false);
            int[] rect = new int[4];
            if (fromCol == -1) {
                sprites[28].getFrameRect(rect, icon, 0, 0, 0, 0, 0);
            }
        }
        if (redrawFlag != 0) {
            redrawFlag = 0;
            graphics.drawImage(backgroundImage, 0, 0, 20);
            int oldPalette = fontSprite.currentPalette;
            fontSprite.setPalette(1);
            drawLabel(graphics, fontSprite, getText(78), 1);
            fontSprite.setPalette(oldPalette);
        }
    }

    private static void loadCityIcons() {
        System.out.println("Load City ICO #$(*#&$(N");
        openLibrary("/world", false);
        if (mapSheet == null) {
            mapSheet = new Sprite();
            mapSheet.load(getResourceData(6, false), 0);
            mapSheet.buildCache(0, 0, -1, -1);
            mapSheet.releaseData();
        }
        closeLibrary();
    }

    private static void changeSubState(int action) {
        subState = action;
    }

    private static void updatePowerTimers() {
        if (difficulty == 0) {
            hideSidebar = true;
            for (int slot = 0; slot < 5; slot++) {
                if (cooldowns[slot] > 1) {
                    cooldowns[slot]--;
                }
                if (cooldowns[slot] == 0) {
                    hideSidebar = false;
                }
            }
        }
    }

    private static boolean canPause() {
        if (currentState != 4) {
            return false;
        }
        if (isScreenActive()) {
            return false;
        }
        if (subState != 8 && subState != 36 && (subState != 35 || !hideSidebar) && subState != 17 && subState != 21) {
            if (subState != 6 && !hideSidebar && !bonusRound) {
                return true;
            }
            return false;
        }
        return false;
    }

    private static boolean openPauseMenu() {
        if (!canPause()) {
            if (isScreenActive()) {
                for (int slot = 0; slot < 49; slot++) {
                    displayTypes[slot] = -1;
                }
            }
            return false;
        }
        clearKeys();
        // Items 39 and 40 are greyed out (flag 0x20000) when not available.
        for (int item = 1; item <= cellGroups.length - 3; item++) {
            int itemId;
            if ((itemId = cellGroups[item] & ~0x30000) == 39) {
                if (!bonusEnabled[difficulty]) {
                    cellGroups[item] |= 0x20000;
                } else {
                    cellGroups[item] &= ~0x20000;
                }
            }
            if (itemId == 40) {
                if (autoPlay) {
                    cellGroups[item] |= 0x20000;
                } else {
                    cellGroups[item] &= ~0x20000;
                }
            }
        }
        System.out.println("StopSound");
        clearKeys();
        stopSound();
        setMenu(cellGroups, 1);
        setState(5);
        drawMenu(screenGraphics);
        drawMenuOverlay(screenGraphics);
        return true;
    }

   private static void updateGameplay() {
      if (flashTimer > 0) {
         flashTimer--;
      }

      removeDeadObjects();
      updatePowerTimers();
      if (frameCounter >= 0) {
         frameCounter--;
      }

      // openPauseMenu is called only when key bit 0x8000 is held or frameCounter has just reached
      // 0. When it opens the menu (returns true), the state handlers are skipped.
      // frameCounter stops falling at -1, so the zero case lasts one frame.
      if ((keyFlags & 0x8000) == 0 && frameCounter != 0 || !openPauseMenu()) {
         // States 2 and 4 stand still while hintCount2 is positive. Nothing in this method
         // lowers hintCount2.
         if (subState != 2 && subState != 4 || hintCount2 <= 0) {
            switch (subState) {
               case 0:
                  updatePlaying();
                  break;
               case 1:
                  handleMove();
                  break;
               case 2:
                  updateClearing();
                  break;
               case 3:
                  handleClearCheck();
                  break;
               case 4:
                  updateFalling();
                  break;
               case 5:
                  handlePaused();
                  break;
               case 6:
                  updateLevelWonSweep();
                  return;
               case 7:
                  updateTimeUpSweep();
                  return;
               case 8:
                  tickResult();
                  break;
               case 10:
                  animateRejectedSwap();
                  break;
               case 12:
                  handleCountdown();
                  break;
               case 13:
                  clearWildcardColor();
                  break;
               case 14:
                  animateColorChange();
                  break;
               case 15:
                  waitThenQuitToMenu();
                  return;
               case 16:
                  waitThenRestartLevel();
                  return;
               case 17:
                  animateShuffle();
                  break;
               case 19:
                  animateLevelEntry();
                  return;
               case 21:
                  updateAchievementPopup();
                  return;
               case 35:
                  updateMemoryRound();
                  break;
               case 36:
                  tickResult();
                  break;
               case 45:
                  updateLevelIntro();
                  break;
               case 46:
                  updateLevelWonPanel();
                  break;
               default:
                  break;
            }

            switch (subState) {
               case 0:
               case 1:
               case 35:
                  // Only the listed difficulties can run out of time. Difficulties 4 and 7 never
                  // switch to state 7 here.
                  if (timeLeft == 0 && !hideSidebar
                     && (
                        difficulty == 0
                           || difficulty == 2
                           || difficulty == 1
                           || difficulty == 3
                           || difficulty == 5
                           || difficulty == 6
                           || difficulty == 8
                     )) {
                     changeSubState(7);
                     if (difficulty == 4) {
                        drawUndoRedoLabels(screenGraphics);
                     }

                     pendingAnim = 0;
                     flashTimer = 0;
                     playSoundEffect(10);
                     return;
                  }
               // States 0, 1 and 35 fall through to here when time has not run out, so the clock
               // runs in them too.
               case 2:
               case 3:
               case 4:
                  if (!hideSidebar) {
                     comboCount2++;
                     // Twelve frames count as one second of elapsedSec.
                     if (comboCount2 >= 12) {
                        comboCount2 = 0;
                        elapsedSec++;
                        // With the accelerated timer on, the once-a-second decrement is skipped
                        // and timeLeft drains only through cascadeCount below.
                        if (!isNewGame) {
                           timeLeft--;
                           if (timeLeft < 0) {
                              timeLeft = 0;
                           }
                        }
                     }

                     // the timer drains faster the longer the level runs
                     if (isNewGame) {
                        cascadeCount++;
                        if (cascadeCount >= fallDelay) {
                           cascadeCount = 0;
                           // The new interval takes effect only after the current one runs out.
                           // Example: 120 seconds after levelMoves gives 12 - 2 = 10 ticks per
                           // lost unit. From 660 seconds on it is held at 1, so a unit is lost
                           // every tick.
                           fallDelay = 12 - (elapsedSec - levelMoves) / 60;
                           if (fallDelay < 1) {
                              fallDelay = 1;
                           }

                           timeLeft--;
                           if (timeLeft < 0) {
                              timeLeft = 0;
                           }
                        }
                     }

                     pendingScore++;
                  }
                  break;
               default:
                  break;
            }
            return;
         }

         showNextHint();
         return;
      }
   }

   private static void moveSelection(int keys) {
   // Each mask holds two key bits. Left is checked before right, up and down, so only one
   // direction moves per call. handleMove uses the same masks to choose the swap direction.
   if ((keys & 4112) != 0) {
      easeFrames = 2;

      do {
         cursorCol--;
         if (cursorCol < 0) {
            selectCell(boardCols - 1, cursorRow);
         }
      } while (cellFlags2[cursorCol + cursorRow * 7] == 26);

      return;
   }

   if ((keys & 8256) != 0) {
      easeFrames = 2;

      do {
         cursorCol++;
         if (cursorCol >= boardCols) {
            selectCell(0, cursorRow);
         }
      } while (cellFlags2[cursorCol + cursorRow * 7] == 26);

      return;
   }

   if ((keys & 1028) != 0) {
      easeFrames = 2;

      do {
         cursorRow--;
         if (cursorRow < 0) {
            selectCell(cursorCol, boardHeight - 1);
         }
      } while (cellFlags2[cursorCol + cursorRow * 7] == 26);

      return;
   }

   if ((keys & 2304) != 0) {
      easeFrames = 2;

      do {
         cursorRow++;
         if (cursorRow >= boardHeight) {
            selectCell(cursorCol, 0);
         }
      } while (cellFlags2[cursorCol + cursorRow * 7] == 26);
   }
   }

   private static boolean applyQueuedMoves() {
      for (int index = 0; index < keyCount; index++) {
         // Each queued press resets the repeat delay. A held key repeats after 12 frames, then
         // every 2.
         spawnTimer = 12;
         // The key buffer is a 32-entry ring. Adding 32 before masking with 31 keeps the index
         // non-negative when keyCount is larger than the write index. Example: keyWriteIndex 2 and
         // keyCount 4 give (2 - 4 + 0 + 32) & 31 = 30 for the oldest key.
         spawnCount = keyBuffer[keyWriteIndex - keyCount + index + 32 & 31];
         moveSelection(spawnCount);
      }

      // held key: repeat the move every two frames after the first delay
      if (spawnCount != 0) {
         if ((keyFlags & spawnCount) == 0) {
            spawnCount = 0;
         } else {
            spawnTimer--;
            if (spawnTimer == 0) {
               spawnTimer = 2;
               moveSelection(spawnCount);
            }
         }
      }

      // The buffer is emptied on every call and the result is always false, so callers never
      // return early on it.
      keyWriteIndex = 0;
      keyCount = 0;
      return false;
   }

   private static void waitThenQuitToMenu() {
   pendingAnim++;
   // Acts once, on the tenth frame counted from 0.
   if (pendingAnim == 10) {
      // The mode change (51 on cardValues, still the current menu) goes on to the mode select.
      boolean toModeSelect = cellStates == cardValues;
      resetStateStack();
      setState(2);
      // Set, not pushed: the menu the level was left from must not stay stacked under it.
      setMenu(heights, 1);
      if (toModeSelect) {
         changeMenu(menuOptions);
      }
   }
   }

   private static void waitThenRestartLevel() {
   pendingAnim++;
   if (pendingAnim == 10) {
      subState = lastMode;
      restartLevel();
   }
   }

   private static void animateShuffle() {
   pendingAnim++;
   if (pendingAnim == 1) {
      // fling every tile off one of the four screen edges
      for (int cell = 0; cell < 49; cell++) {
         switch (randomInt(4)) {
            case 0:
               // Tiles are drawn at boardX plus their offset, so this target puts the tile 32
               // pixels past the left screen edge. The other axis is jittered by 32 minus
               // randomInt(64).
               targetX[cell] = -boardX - 32;
               targetY[cell] += 32 - randomInt(64);
               break;
            case 1:
               targetX[cell] = 272;
               targetY[cell] += 32 - randomInt(64);
               break;
            case 2:
               targetY[cell] = -boardY - 32;
               targetX[cell] += 32 - randomInt(64);
               break;
            case 3:
               targetY[cell] = 352;
               targetX[cell] += 32 - randomInt(64);
               break;
            default:
               break;
         }
      }
   }

   if (pendingAnim == 10) {
      // Screen offsets are saved before the refill and written back after drawTileBases, so the new
      // tiles fly in from where the flung tiles are.
      int[] savedX = new int[49];
      int[] savedY = new int[49];

      for (int cell = 0; cell < 49; cell++) {
         savedX[cell] = cellOffsetX2[cell];
         savedY[cell] = cellOffsetY[cell];
      }

      int[] savedBoard = new int[49];
      System.arraycopy(board, 0, savedBoard, 0, 49);

      // refill until the kept special tiles form no ready-made match
      boolean valid;
      do {
         valid = true;
         resetBoard();
         // These are set again after every resetBoard call so the shuffle keeps counting from
         // phase 10 to 20.
         subState = 17;
         pendingAnim = 10;
         int row = 0;
         int rowStart = 0;

         while (row < boardHeight) {
            int col = 0;

            for (int index = rowStart; col < boardCols; index++) {
               // Values of 6 and above are carried over from the old board. Plain colours below 6
               // are rerolled.
               if (savedBoard[index] >= 6) {
                  board[index] = savedBoard[index];
                  if (hasMatchAt(col, row)) {
                     valid = false;
                  }
               }

               col++;
            }

            row++;
            rowStart += 7;
         }
      } while (!valid);

      drawTileBases();

      for (int cell = 0; cell < 49; cell++) {
         cellOffsetX2[cell] = savedX[cell];
         cellOffsetY[cell] = savedY[cell];
      }
   }

   // Phase 20 ends the shuffle; easeCellPositions still runs on this frame.
   if (pendingAnim == 20) {
      scrollOffset = 0;
      pendingAnim = 0;
      subState = 0;
   }
   easeCellPositions(2);
   }

   private static void animateRejectedSwap() {
   // Phase 0 sends the two tiles toward each other's cells. Phase 5 sends them back because the
   // swap made no match, and after phase 10 play resumes.
   if (pendingAnim == 0) {
      int col = hintCellA % 7;
      int row = hintCellA / 7;
      targetX[firstSelected] = cellOffsetX[col];
      targetY[firstSelected] = rowOffsets[row];
      int otherCol = firstSelected % 7;
      int otherRow = firstSelected / 7;
      targetX[hintCellA] = cellOffsetX[otherCol];
      targetY[hintCellA] = rowOffsets[otherRow];
      playSoundEffect(6);
   }

   if (pendingAnim == 5) {
      int col = hintCellA % 7;
      int row = hintCellA / 7;
      targetX[hintCellA] = cellOffsetX[col];
      targetY[hintCellA] = rowOffsets[row];
      int otherCol = firstSelected % 7;
      int otherRow = firstSelected / 7;
      targetX[firstSelected] = cellOffsetX[otherCol];
      targetY[firstSelected] = rowOffsets[otherRow];
   }

   if (pendingAnim > 10) {
      // Keys pressed during the bounce are dropped.
      keyWriteIndex = 0;
      keyCount = 0;
      subState = 0;
      pendingAnim = 0;
   }
   easeCellPositions(2);
   pendingAnim++;
   }

   private static void animateColorChange() {
   if (pendingAnim == 0) {
      int col = hintCellA % 7;
      int row = hintCellA / 7;
      targetX[firstSelected] = cellOffsetX[col];
      targetY[firstSelected] = rowOffsets[row];
      int otherCol = firstSelected % 7;
      int otherRow = firstSelected / 7;
      targetX[hintCellA] = cellOffsetX[otherCol];
      targetY[hintCellA] = rowOffsets[otherRow];
      playSoundEffect(16);
   }

   if (pendingAnim == 5) {
      // Bit 128 marks a special tile, whose colour is the value minus 128. Whichever tile of the
      // pair is special becomes the plain tile of its own colour, and specialTile takes the colour
      // of the other tile.
      if ((pageCount & 128) != 0) {
         specialTile = board[hintCellA] & 255;
         specialReplace = (pageCount & 255) - 128;
         board[firstSelected] = specialReplace;
      } else {
         specialTile = pageCount & 255;
         specialReplace = (board[hintCellA] & 255) - 128;
         board[hintCellA] = specialReplace;
      }
   }

   if (pendingAnim == 15) {
      targetX[firstSelected] = cellOffsetX[firstSelected % 7];
      cellOffsetX2[firstSelected] = targetX[firstSelected];
      targetY[firstSelected] = rowOffsets[firstSelected / 7];
      cellOffsetY[firstSelected] = targetY[firstSelected];
      targetX[hintCellA] = cellOffsetX[hintCellA % 7];
      cellOffsetX2[hintCellA] = targetX[hintCellA];
      targetY[hintCellA] = rowOffsets[hintCellA / 7];
      cellOffsetY[hintCellA] = targetY[hintCellA];

      // turn every tile of the swapped colour into the special's colour
      for (int cell = 0; cell < 49; cell++) {
         if ((board[cell] & 255) == specialTile) {
            // Masking with -256 keeps everything above the low byte, so only the colour changes.
            // typeCounts moves one count per converted cell.
            board[cell] = specialReplace + (board[cell] & -256);
            typeCounts[specialTile]--;
            typeCounts[specialReplace]++;
         }
      }

      animStep = 0;
      // pendingAnim is never 0 when updateFalling first runs, so updateFalling's phase-1 step
      // (dropAllColumns and the sound) is skipped on this path.
      pendingAnim = 1;
      subState = 4;
   }
   easeCellPositions(2);
   pendingAnim++;
   }

   private static void selectTile(int cell) {
      Sprite2 effect = new Sprite2(1, new int[]{1}, sprites[13], boardX + targetX[cell] + 10, boardY + targetY[cell] + 10);
      addObject(effect);
      pendingAnim = 0;
      subState = 1;
   }

   private static void updatePlaying() {
   firstSelected = -1;
   if (canRedo) {
      saveUndoState();
      drawUndoRedoLabels(screenGraphics);

      boolean cleared = true;
      for (int cell = 0; cell < 49; cell++) {
         // Cells holding 25 or 26 count as empty for the level-cleared test.
         if (board[cell] != 25 && board[cell] != 26) {
            cleared = false;
            break;
         }
      }

      if (cleared) {
         hideSidebar = true;
         drawClippedBackground(212, 296, 20, 18);
         categoryFourProgress[category4Level] = 1;
         barCurrent = 1000;
         barTarget = 1000;
      }
   }

   if (hideSidebar) {
      pendingAnim = 0;
      flashTimer = 0;
      changeSubState(6);
      drawClippedBackground(212, 296, 20, 18);
      if (difficulty == 4) {
         drawUndoRedoLabels(screenGraphics);
      }
      return;
   }

   boolean boardHidden = (keyFlags & 0x80000) != 0;
   if (hideBoard != boardHidden) {
      hideBoard = boardHidden;

      for (int cell = 0; cell < 49; cell++) {
         displayTypes[cell] = -1;
      }
   }

   if (hideBoard) {
      keyWriteIndex = 0;
      keyCount = 0;
      clearObjects();
      return;
   }

   if (applyQueuedMoves()) {
      return;
   }

   // 0x4020 is the select mask. handleMove tests the same bits (16416) to cancel a selection.
   if ((keyState & 0x4020) != 0 && easeFrames == 0) {
      int cell = cursorCol + cursorRow * 7;
      scoreK = 0;
      pageCount = board[cell];
      firstSelected = cell;
      displayTypes[cell] = -1;
      if (pageCount == 21) {
         // Picks the colour the wildcard shows now, one animFrames entry per 4 ticks. Example:
         // frameCounter2 9 and animLength 4 give index (8 / 4) % 4 = 2. animLength must be between 1
         // and animFrames.length.
         stepIndex = animFrames[(frameCounter2 - 1) / 4 % animLength];
         board[cell] = stepIndex;

         for (int index = 0; index < 49; index++) {
            cellMarks2[index] = 0;
         }

         // The wildcard cell is marked 127 here; clearWildcardColor then marks every cell of the chosen
         // colour the same way.
         cellMarks2[cell] = 127;
         levelScore++;
         changeSubState(13);
         bestTimeD++;
         pendingAnim = 0;
         clearObjects();
         playSoundEffect(17);
         return;
      }

      if (pageCount != 26 && pageCount != 25) {
         playSoundEffect(4);
      }

      if (isPassable(pageCount) & pageCount != 25) {
         selectTile(cell);
         return;
      }
   }

   if (!movesValid) {
      countPossibleMoves();
   }

   // A zero count starts the shuffle only once countPossibleMoves has marked the count valid.
   // Difficulty 4 never gets the no-moves shuffle.
   if (difficulty != 4 && movesValid && possibleMoves == 0 && !hideSidebar) {
      changeSubState(17);
      pendingAnim = 0;
      startScreen(3);
      setPanelTitle(getString(74));
      setMessage(getString(85));
      computePanelTargetHeight();
      setDelay(28);
      setPanelMode(5, 5);
      return;
   }

   pendingAnim++;
   // A hint comes after 150 frames, about 12.5 of the 12-frame seconds, without a selection.
   if (pendingAnim > 150) {
      pendingAnim = 0;
      if (difficulty != 4 && movesValid && possibleMoves > 0 && difficultyLevel2 != 0) {
         // start at a random cell and direction and flash the first possible move found
         int startCell = randomInt(49);

         for (int step = 0; step < 49; step++) {
            int cell = (startCell + step) % 49;
            int startDir = randomInt(4);

            for (int turn = 0; turn < 4; turn++) {
               int dir = (startDir + turn) % 4;
               // Bits 0 to 3 of cellFlags3 mean a swap with the left, right, upper or lower
               // neighbour.
               if ((cellFlags3[cell] & 1 << dir) != 0) {
                  flashTimer = 16;
                  moveVertical = true;
                  switch (dir + 1) {
                     case 1:
                        hintCellA2 = cell - 1;
                        hintCellB = cell;
                        break;
                     case 2:
                        hintCellA2 = cell;
                        hintCellB = cell + 1;
                        break;
                     case 3:
                        hintCellA2 = cell - 7;
                        hintCellB = cell;
                        moveVertical = false;
                        break;
                     case 4:
                        hintCellA2 = cell;
                        hintCellB = cell + 7;
                        moveVertical = false;
                        break;
                     default:
                        break;
                  }

                  // Pushing turn and step past their limits ends both loops after the first hit.
                  // The flash is cancelled when the cursor already sits on one of the pair, but
                  // the search still stops.
                  turn = 4;
                  step = 49;
                  int cursorCell = cursorCol + cursorRow * 7;
                  if (hintCellA2 != cursorCell && hintCellB != cursorCell) {
                     playSoundEffect(3);
                  } else {
                     flashTimer = 0;
                  }
               }
            }
         }
      }
   }

   easeCellPositions(2);
   if (fastForward && keyDirection == 0) {
      dialogState = 0;
      if (difficulty == 4) {
         hideSidebar = true;
         categoryFourProgress[category4Level] = 1;
         barCurrent = 1000;
         barTarget = 1000;

         for (int index = 0; index < 5; index++) {
            cooldowns[index] = 1;
         }
      } else if (difficulty == 6) {
         changeSubState(2);
         pendingAnim = 0;
         hideSidebar = true;
      } else if (difficulty == 8) {
         // On difficulty 8 the last entry of dataA does not complete the level here.
         if (currentLevel < dataA.length - 1) {
            hideSidebar = true;
            bestLevel = dataA[currentLevel + 1];
            pendingAnim = 0;
            flashTimer = 0;
            changeSubState(6);
            drawClippedBackground(212, 296, 20, 18);
         }
      } else {
         // Difficulty 7 records no progress and does not set hideSidebar here.
         if (difficulty != 7) {
            hideSidebar = true;
         }

         switch (difficulty) {
            case 0:
               categoryZeroProgress[category0Level] = 1;
               bonusRound = true;

               for (int index = 0; index < 5; index++) {
                  cooldowns[index] = 1;
               }
               break;
            case 1:
               categoryOneProgress[category1Level] = 1;
               break;
            case 2:
               categoryTwoProgress[category2Level] = 1;
               break;
            case 3:
               categoryThreeProgress[category3Level] = 1;
               break;
            default:
               break;
         }
      }
   } else if (fastForward && keyDirection == 1) {
      dialogState = 0;
   } else if (fastForward && keyDirection == 2) {
      dialogState = 0;
   } else if (fastForward && keyDirection == 3) {
      dialogState = 0;
   }

   handleUndoRedo();
   }

   private static void handleMove() {
   keyWriteIndex = 0;
   keyCount = 0;
   if (!movesValid) {
      countPossibleMoves();
   }

   easeCellPositions(2);
   // Pressing select again drops the selection and puts the tile back on its own cell.
   if ((keyState & 16416) != 0) {
      int cell = cursorCol + cursorRow * 7;
      targetX[cell] = cellOffsetX[cursorCol];
      targetY[cell] = rowOffsets[cursorRow];
      pendingAnim = 0;
      subState = 0;
      return;
   }

   pendingAnim++;
   // pendingAnim loops from 0 to 19 while waiting for a direction.
   if (pendingAnim == 20) {
      pendingAnim = 0;
   }

   animPhase = 0;
   if ((keyState & 4112) != 0 && cursorCol > 0) {
      animPhase = 1;
   } else if ((keyState & 8256) != 0 && cursorCol < boardCols - 1) {
      animPhase = 2;
   } else if ((keyState & 1028) != 0 && cursorRow > 0) {
      animPhase = 3;
   } else if ((keyState & 2304) != 0 && cursorRow < boardHeight - 1) {
      animPhase = 4;
   }

   if (animPhase != 0) {
      isPaused2 = true;
      int cell = cursorCol + cursorRow * 7;
      targetX[cell] = cellOffsetX[cursorCol];
      targetY[cell] = rowOffsets[cursorRow];
      hintCellA = firstSelected;
      switch (animPhase) {
         case 1:
            if (cursorCol > 0) {
               hintCellA--;
            }
            break;
         case 2:
            if (cursorCol < boardCols - 1) {
               hintCellA++;
            }
            break;
         case 3:
            if (cursorRow > 0) {
               hintCellA -= 7;
            }
            break;
         case 4:
            if (cursorRow < boardHeight - 1) {
               hintCellA += 7;
            }
            break;
         default:
            break;
      }

      // A neighbour holding 26 cannot be swapped, and the state stays 1.
      if (board[hintCellA] == 26) {
         return;
      }

      // a special tile swapped with a plain tile of another colour
      boolean specialSwap = false;
      if ((pageCount & 128) != 0
         && board[hintCellA] < 6
         && board[hintCellA] != pageCount - 128) {
         specialSwap = true;
      }

      if ((board[hintCellA] & 128) != 0
         && pageCount < 6
         && pageCount != board[hintCellA] - 128) {
         specialSwap = true;
      }

      if (specialSwap) {
         pendingAnim = 0;
         subState = 14;
         specialTile = -1;
         specialReplace = -1;
         bestTimeC++;
         levelScore++;
         if (difficulty == 4) {
            canRedo = true;
         }

         clearObjects();
         isSpecial = true;
      } else {
         for (int index = 0; index < 49; index++) {
            boardCopy[index] = board[index];
         }

         // try the swap on the board, then restore it
         boolean clears = false;
         // The swap is first tried without animation. The second cell is tested only when the move
         // succeeded and the first cell made no clear. Either way the board is restored from
         // boardCopy before the real, animated move.
         if (moveCellDirection(animPhase, cursorCol, cursorRow, false) && !(clears = checkMatchAt(cursorCol, cursorRow))) {
            int otherCol = cursorCol;
            int otherRow = cursorRow;
            switch (animPhase) {
               case 1:
                  otherCol--;
                  break;
               case 2:
                  otherCol++;
                  break;
               case 3:
                  otherRow--;
                  break;
               case 4:
                  otherRow++;
                  break;
               default:
                  break;
            }

            clears = checkMatchAt(otherCol, otherRow);
         }

         for (int index = 0; index < 49; index++) {
            board[index] = boardCopy[index];
         }

         if (clears) {
            if (difficulty == 4) {
               canRedo = true;
            }

            // The selected tile is snapped to its target before the animated move starts.
            cellOffsetX2[cell] = targetX[cell];
            cellOffsetY[cell] = targetY[cell];
            moveCellDirection(animPhase, cursorCol, cursorRow, true);
            animStep = 0;
            // As after a special swap, starting at 1 means updateFalling skips its phase-1 step.
            pendingAnim = 1;
            subState = 4;
            levelScore++;
            clearObjects();
            isSpecial = false;
         } else {
            pendingAnim = 0;
            subState = 10;
         }
      }
   }

   handleUndoRedo();
   }

   private static void clearWildcardColor() {
   applyQueuedMoves();
   moveSpeed = 7;
   int row = 0;
   int rowStart = 0;

   while (row < boardHeight) {
      int col = 0;

      for (int index = rowStart; col < boardCols; index++) {
         // Every cell whose colour byte equals the wildcard's stepIndex is marked.
         if ((board[index] & 255) != stepIndex) {
            cellHits[index] = 0;
         } else {
            cellHits[index] = 1;
            cellMarks2[index] = Byte.MAX_VALUE;
         }

         col++;
      }

      row++;
      rowStart += 7;
   }

   // The wildcard clear counts as chain level 1, where a normal swap starts at 0.
   animStep = 1;
   blockCount = 0;
   bonusTimer = 0;
   bonusCount = 0;
   isSpecial = false;
   changeSubState(2);
   waitFrames = 0;
   pendingAnim = 0;
   }

   private static void handleClearCheck() {
   easeCellPositions(2);
   applyQueuedMoves();
   computeCombos();
   // Fewer than 3 matched tiles ends the cascade. movesValid is cleared so the move count is
   // redone in state 0.
   if (bonusTimer >= 3) {
      for (int cell = 0; cell < 49; cell++) {
         cellHits[cell] = cellFlags[cell];
      }

      if (nameOffsetD < animStep) {
         nameOffsetD = animStep;
      }

      if (clearedLevels < animStep) {
         clearedLevels = animStep;
      }

      animStep++;
      pendingAnim = 0;
      waitFrames = 0;
      subState = 2;
      // Falling starts on the same frame the match is found.
      updateClearing();
      return;
   }

   movesValid = false;
   pendingAnim = 0;
   subState = 0;
   }

   private static void updateFalling() {
   applyQueuedMoves();
   pendingAnim++;
   if (pendingAnim == 1) {
      dropAllColumns();
      playSoundEffect(-2);
   }

   // Animation speed grows with the chain: chain 3 gives 16 + 6 = 22.
   if (!animateCells(16 + 2 * animStep)) {
      subState = 3;
   }
   }

   private static void pushTiles(int originX, int originY, int force) {
      // push each tile away from the origin, weaker with the squared distance
      for (int cell = 0; cell < 49; cell++) {
         int dx = cellOffsetX2[cell] - originX;
         int dy = cellOffsetY[cell] - originY;
         int distanceSquared = dx * dx + dy * dy;
         if (distanceSquared != 0) {
            // The displacement is force times the offset over the squared distance, so it shrinks
            // with the plain distance. Force 640 at dx 32, dy 0 moves a tile 20 pixels; at dx 64
            // it moves 10. Integer division truncates toward zero. A tile exactly at the origin is
            // skipped so nothing is divided by zero.
            targetX[cell] += force * dx / distanceSquared;
            targetY[cell] += force * dy / distanceSquared;
         }
      }
   }

   private static void handleCountdown() {
   if (!easeCellPositions(2)) {
      setLayout(-1);
      pendingAnim = 0;
      // Returns to lastMode once easeCellPositions(2) returns false.
      subState = lastMode;
   }
   }

   private static void handlePaused() {
   // Any key bit other than 0x40000 resumes play.
   if ((keyFlags & -262145) != 0) {
      setLayout(-1);
      pendingAnim = 0;
      subState = 0;
   } else if (!easeCellPositions(2)) {
      pendingCell++;
      // pendingCell cycles through 0 to 25.
      if (pendingCell >= 26) {
         pendingCell = 0;
      }

      setLayout(pendingCell);
   }
   }

    /**
     * Fills targetX/targetY for all 49 cells, as pixel offsets relative to the board origin. Mode
     * values not listed here, including every odd value except 23, use the default case, which is
     * the cells' own grid positions (col * 32, row * 32).
     */
    private static void setLayout(int mode) {
        switch (mode) {
            case 0:
                for (int i = 0; i < 49; i++) {
                    // The random spread is shifted by 320 px, so targets can lie far outside the
                    // board on every side.
                    targetX[i] = randomInt(864) - 320;
                    targetY[i] = randomInt(864) - 320;
                }
                break;
            case 2:
                for (int i = 0; i < 49; i++) {
                    // This puts cell 24, the centre of the 7x7 grid, at (96, 96), its own grid
                    // position. The other cells lie along the diagonal through it, 32 px apart.
                    targetX[i] = (i - 24) * 32 + 96;
                    targetY[i] = (i - 24) * 32 + 96;
                }
                break;
            case 4:
                for (int i = 0; i < 49; i++) {
                    // 96 is the grid position of the centre cell (3 * 32), so every cell collapses
                    // onto the centre.
                    targetX[i] = 96;
                    targetY[i] = 96;
                }
                break;
            case 6:
                for (int i = 0; i < 7; i++) {
                    for (int j = 0; j < 7; j++) {
                        int index = j + i * 7;

                        // This turns the grid into a diamond. For example, cell (col 0, row 0)
                        // goes to (96, 96) and cell (col 6, row 0) goes to (192, 0).
                        targetX[index] = ( ( j - i + 7 ) - 1) * 32 / 2;
                        targetY[index] = ( ( i - j + 7 ) - 1) * 32 / 2;
                    }
                }
                break;
            case 8:
                for (int i = 0; i < 7; i++) {
                    for (int j = 0; j < 7; j++) {
                        int index = j + i * 7;

                        targetX[index] = (j + i) * 32 / 2;
                        targetY[index] = (j + i) * 32 / 2;
                    }
                }
                break;
            case 10:
                for (int i = 0; i < 7; i++) {
                    for (int j = 0; j < 7; j++) {
                        int index = j + i * 7;

                        // Spacing is doubled around the centre: col 3 gives 3 * 64 - 96 = 96, so
                        // the centre cell stays in place.
                        targetX[index] = j * 32 * 2 - 96;
                        targetY[index] = i * 32 * 2 - 96;
                    }
                }
                break;
            case 12:
                for (int i = 0; i < 49; i++) {
                    targetX[i] = randomInt(192);
                    targetY[i] = randomInt(192);
                }
                break;
            case 14:
                for (int i = 0; i < 7; i++) {
                    for (int j = 0; j < 7; j++) {
                        int index = j + i * 7;

                        // Each row is flattened onto y = 96, so cells in the same column share a
                        // target.
                        targetX[index] = j * 32;
                        targetY[index] = 96;
                    }
                }
                break;
            case 16:
                for (int i = 0; i < 7; i++) {
                    for (int j = 0; j < 7; j++) {
                        int index = j + i * 7;

                        targetX[index] = 96;
                        targetY[index] = i * 32;
                    }
                }
                break;
            case 18:
                for (int i = 0; i < 7; i++) {
                    for (int j = 0; j < 7; j++) {
                        int index = j + i * 7;

                        // 16 * 15 = 240, the screen width, so the grid is pushed one full screen
                        // to the right. Case 20 pushes it one screen to the left.
                        targetX[index] = (j * 32) + 16 * 15;
                        targetY[index] = i * 32;
                    }
                }
                break;
            case 20:
                for (int i = 0; i < 7; i++) {
                    for (int j = 0; j < 7; j++) {
                        int index = j + i * 7;

                        targetX[index] = (j * 32) - 16 * 15;
                        targetY[index] = i * 32;
                    }
                }
                break;
            case 22:
                for (int i = 0; i < 7; i++) {
                    for (int j = 0; j < 7; j++) {
                        int index = j + i * 7;

                        // Cases 22, 23 and 24 are the grid rotated 90 degrees clockwise, 180
                        // degrees and 90 degrees counter-clockwise.
                        targetX[index] = (6 - i) * 32;
                        targetY[index] = j * 32;
                    }
                }
                break;
            case 23:
                for (int i = 0; i < 7; i++) {
                    for (int j = 0; j < 7; j++) {
                        int index = j + i * 7;

                        targetX[index] = (6 - j) * 32;
                        targetY[index] = (6 - i) * 32;
                    }
                }
                break;
            case 24:
                for (int i = 0; i < 7; i++) {
                    for (int j = 0; j < 7; j++) {
                        int index = j + i * 7;

                        targetX[index] = i * 32;
                        targetY[index] = (6 - j) * 32;
                    }
                }
                break;
            default:
                for (int i = 0; i < 7; i++) {
                    for (int j = 0; j < 7; j++) {
                        int index = j + i * 7;

                        targetX[index] = j * 32;
                        targetY[index] = i * 32;
                    }
                }
                break;
        }
    }

    /**
     * Redraws every cell's background. The value 26 is a special cell: cellFlags2 in 0..4 selects
     * a frame of sprites[33], and any other flag shows frame 1 of spriteSheets[0].
     */
    private static void drawTileBases() {
        int row = 0;
        int y = boardY;

        while (row < boardHeight) {
            int col = 0;
            int x = boardX;

            while (col < boardCols) {
                int index = col + row * 7;

                if (board[index] == 26) {
                    if (cellFlags2[index] >= 0 && cellFlags2[index] < 5) {
                        drawTileBase(screenGraphics, index, x, y);
                        sprites[33].drawFrame(screenGraphics, cellFlags2[index], x + 16, y + 16, 0, 0, 0);
                    }

                    if (cellFlags2[index] < 0 || cellFlags2[index] >= 5) {
                        spriteSheets[0].drawFrame(screenGraphics, 1, x, y, 0, 0, 0);
                    }
                } else if (subState != 35 || (board[index] & 0x8000) == 0) {
                    drawTileBase(screenGraphics, index, x, y);
                }

                col++;
                x += 32;
            }

            row++;
            y += 32;
        }
    }

    private static void layoutBoard() {
        // Centres the board, for example 6 columns gives boardX = 120 - 96 = 24 and 7 rows gives
        // boardY = 171 - 112 = 59.
        boardX = 120 - (boardCols * 32 ) / 2;
        boardY = 171 - (boardHeight * 32) / 2;

        drawMenuBackground();

        if (difficulty == 5) {
            if (activeMenu != null) {
                int width = boardCols * 32;
                int height = boardHeight * 32;

                // When an activeMenu image is set, it fills the board area and gets a three-line
                // border. Cells flagged 0x8000 are then skipped below so that the image shows
                // through them.
                activeMenu.drawFrame(screenGraphics, 0, 120 - (width / 2), 171 - (height / 2), 0, 0, 0);
                screenGraphics.setColor(10371440);
                screenGraphics.drawRect(boardX - 1, boardY - 1, width + 1, height + 1);
                screenGraphics.drawRect(boardX - 2, boardY - 2, width + 3, height + 3);
                screenGraphics.setColor(16777215);
                screenGraphics.drawRect(boardX - 3, boardY - 3, width + 5, height + 5);
            }

            int row = 0;
            int y = boardY;

            while (row < boardHeight) {
                int col = 0;
                int x = boardX;

                while (col < boardCols) {
                    int frame = (board[col + row * 7] & 0x8000) != 0 ? 9 : 0;

                    if (activeMenu == null || frame != 9) {
                        sprites[34].drawFrame(screenGraphics, frame, x, y, 0, 0, 0);
                    }

                    col++;
                    x += 32;
                }

                row++;
                y += 32;
            }
        } else {
            drawTileBases();
        }
    }

    /**
     * Bakes settled cells into the given graphics. cellLayer 2 means the cell must still be drawn
     * live, and cellLayer 1 means its tile is already baked in. A cell counts as settled only when
     * it is back at its home offsets and displayTypes equals its board value.
     */
    private static void drawChangedTiles(Graphics graphics) {
        int row = 0;
        int rowStart = 0;

        while (row < boardHeight) {
            int col = 0;
            int index = rowStart;

            while (col < boardCols) {
                if (cellOffsetX2[index] == cellOffsetX[col] && cellOffsetY[index] == rowOffsets[row] && displayTypes[index] == board[index]) {
                    if (cellLayer[index] == 2) {
                        int x = boardX + cellOffsetX[col] + 16;
                        int y = boardY + rowOffsets[row] + 16;

                        if (board[index] == 26 && cellFlags2[index] >= 0 && cellFlags2[index] < 5) {
                            sprites[33].drawFrame(screenGraphics, cellFlags2[index], x, y, 0, 0, 0);
                        }

                        // The first selected cell and tiles with bit 0x1000 are never baked. They
                        // stay at layer 2 so that drawBoard animates them every frame.
                        if (index != firstSelected && (board[index] & 0x1000) == 0) {
                            drawTile(graphics, board[index], x, y, false);
                            cellLayer[index] = 1;
                        }
                    }
                } else if (cellLayer[index] == 1 && board[index] != 26) {
                    drawTileBase(graphics, index, boardX + cellOffsetX[col], boardY + rowOffsets[row]);
                    cellLayer[index] = 2;
                }

                col++;
                index++;
            }

            row++;
            rowStart += 7;
        }
    }

    private static void paintShuffle(Graphics graphics) {
        // Changes are baked through screenGraphics before backgroundImage is blitted, and the live
        // layers are then painted on top of the blit.
        drawChangedTiles(screenGraphics);
        graphics.drawImage(backgroundImage, 0, 0, 0);
        drawBoard(graphics);
        bonusPending = true;
        paintObjects(graphics);
        cursorDirty = 0;
    }

    private static void paintGameplay(Graphics graphics) {
        // A nonzero cursorDirty forces a full relayout and clears the 5 hint slots.
        if (cursorDirty != 0) {
            layoutBoard();
            redrawFlag = -1;
            for (int i = 0; i < 5; i++) {
                hintCounts[i] = 0;
                hintIndexes[i] = -1;
            }
        }

        if (cursorDirty != 0) {
            dialogTimer = -1;
            lastHint = -1;
        }

        switch (subState) {
            case 8:
                paintLevelResults(graphics);
                return;
            case 17:
                paintShuffle(graphics);
                return;
            case 21:
                paintAchievementPopup(graphics);
                return;
            case 35:
                paintMemoryBoard(graphics);
                return;
            case 36:
                paintMemoryResults(graphics);
                return;
            case 45:
                drawLevelIntro(graphics);
                return;
            case 46:
                drawLevelWonPanel(graphics);
                return;
            default:
                drawChangedTiles(screenGraphics);
                drawHud();
                // This is cleared only after drawHud, because drawHud reads cursorDirty to decide
                // whether to redraw its text.
                cursorDirty = 0;
                graphics.drawImage(backgroundImage, 0, 0, 0);

                if (subState != 7) {
                    drawBoard(graphics);
                }

                // Input is enabled only in substates 0 to 4 and 14.
                switch (subState) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 14:
                        bonusPending = true;
                        break;
                    default:
                        bonusPending = false;
                }

                updateDiagonalSweep(graphics);
                spawnRandomSparkle(graphics);
                paintObjects(graphics);
                drawBannerSprite(graphics);
        }
    }

    /* objetivos contador */
    private static void drawHud() {
        // Style 1 is set here and put back to 0 at the end. No branch returns early, so the style
        // is always restored.
        hudFont.setPalette(1);

        switch (difficulty) {
            case 0:
                drawSlotRow(screenGraphics);
                drawScoreText();
                break;
            case 1:
                // Clamping happens before barTarget is computed, so the bar never exceeds 1000.
                if (timeLeft > maxEnergy) {
                    timeLeft = maxEnergy;
                }

                if (cursorDirty != 0 || dialogTimer == -1) {
                    String text = getString(510) + " " + formatCurrency(bonusLevel);
					hudFont.drawString(screenGraphics, text, 4, 2, 20);
                }

                drawScoreText();
                break;
            case 2:
                if (cursorDirty != 0 && scrollOffset < 0) {
                    scrollOffset = 0;
                }

                boolean drew = false;

                // scrollOffset counts down through the animation, and the frame drawn is count - 1
                // - scrollOffset, so the animation plays forwards. When it reaches -1, one more
                // item is counted and the animation restarts.
                if (scrollOffset >= 0) {
                    drew = true;
                    sprites[6].drawFrame(screenGraphics, 34, 16, 5, 0, 0, 0);
                    sprites[34].drawAnimationFrame(screenGraphics, 0, sprites[34].getFrameCount(0) - 1 - scrollOffset, 16, 5, 0, 0, 0);
                    scrollOffset--;
                } else if (fadeFrame != collectedCount) {
                    sprites[6].drawFrame(screenGraphics, 34, 16, 5, 0, 0, 0);
                    sprites[34].drawAnimationFrame(screenGraphics, 0, sprites[34].getFrameCount(0) - 1, 16, 5, 0, 0, 0);
                }

                if (fadeFrame != collectedCount || drew) {
                    if (fadeFrame < collectedCount && scrollOffset == -1) {
                        fadeFrame++;
                        scrollOffset = sprites[34].getFrameCount(0) - 1;
                    }

                    // This shows the remaining amount, stepsGoal minus the items counted so far.
                    hudFont.drawString(screenGraphics, Integer.toString(stepsGoal - fadeFrame), 32, 20, 3);
                    hudFont.drawString(screenGraphics, getString(84), 54, 2, 20);
                }

                drawScoreText();
                break;
            case 3:
                if (cursorDirty != 0 && scrollOffset < 0) {
                    scrollOffset = 0;
                }

                drew = false;

                if (scrollOffset >= 0 || slotDone != hitCounts[highlightColor]) {
                    sprites[6].drawFrame(screenGraphics, 7, 120, 160, 0, 0, 0);
                    sprites[6].drawFrame(screenGraphics, 34, 16, 5, 0, 0, 0);
                    sprites[34].drawFrame(screenGraphics, 0, 16, 5, 0, 0, 0);

                    // A negative scrollOffset is clamped to frame 0.
                    int offsetX = scrollOffset < 0 ? 0 : scrollOffset;

                    sprites[39 + highlightColor].drawAnimationFrame(screenGraphics, 1, offsetX, 32, 21, 0, 0, 0);

                    if (scrollOffset >= 0) {
                        scrollOffset--;
                    }

                    drew = true;
                }

                if (cursorDirty != 0 || drew) {
                    // The shown counter catches up with hitCounts by one every other frame and
                    // never passes slotMax. Each step restarts the gem animation if it has
                    // finished.
                    if (slotDone < hitCounts[highlightColor] && slotDone < slotMax && frameCounter2 % 2 == 0) {
                        slotDone++;
						if (scrollOffset == -1) {
							scrollOffset = sprites[39 + highlightColor].getFrameCount(1) - 1;
						}
					}

                    hudFont.measureText("  " + slotDone + "/" + slotMax);
                     
                    hudFont.drawString(screenGraphics, slotDone + "/" + slotMax, 54, 2, 20);
                }

                drawScoreText();
                break;
            case 4:
                if (cursorDirty != 0) {
                    drawUndoRedoLabels(screenGraphics);
                }
                break;
            case 5:
                drawMovesText();
                break;
            case 6:
                drawScoreText();
                break;
            case 7:
                if ((cursorDirty != 0 || dialogTimer == -1) && bonusCount3 > 0) {
                    hudFont.drawString(screenGraphics, getString(81) + " " + formatCurrency(bonusCount3), 4, 2, 20);
                }

                drawScoreText();
                break;
            case 8:
                drawHeader(hudFont);
        }

        if (bonusEnabled[difficulty]) {
            // barTarget is in thousandths, for example timeLeft 30 and maxEnergy 200 give 150.
            // maxEnergy must be nonzero whenever bonusEnabled is true for the current difficulty,
            // otherwise the division throws.
            barTarget = timeLeft * 1000 / maxEnergy;

            // Below 142 (about 14%) the warning sound plays, except when the sidebar is hidden, in
            // subState 7, or while paused.
            if (barTarget < 142 && !hideSidebar && subState != 7 && !isPaused()) {
                playSoundEffect(-1);
            }

            if (difficulty == 5) {
                drawProgressBar(screenGraphics, (byte) 2);
            } else if (difficulty == 8) {
                drawProgressBar(screenGraphics, (byte) 1);
            } else {
                drawProgressBar(screenGraphics, (byte) 0);
            }
        }

        hudFont.setPalette(0);
    }

    /**
     * Tile encoding: the low byte is the type, bit 0x8000 hides the tile, bit 0x1000 marks it, and
     * 26 is the special value. Types 0..5 map to sprites 39..44, and 0x80..0x85 use frame 1 of the
     * same sprites.
     */
    private static void drawTile(Graphics graphics, int tile, int x, int y, boolean selected) {
        if (tile != 26 && (tile & 0x8000) == 0) {
            int type = tile & 0xFF;

            // In subState 14 the special tile alternates with specialReplace, 2 frames of each.
            if (subState == 14 && type == specialTile && frameCounter2 % 4 < 2) {
                type = specialReplace;
            }

            if (type == 21) {
                // Type 21 steps through animFrames once every 4 frames. animLength must be
                // positive and no larger than animFrames.length.
                type = animFrames[(frameCounter2 / 4) % animLength];
            }

            if (type >= 0 && type < 6) {
                if (!selected && (tile & 0x1000) == 0) {
                    sprites[39 + type].drawFrame(graphics, 0, x, y, 0, 0, 0);
                    return;
                }

                // Selected or 0x1000 tiles loop through 12 animation frames instead of the still
                // frame.
                sprites[39 + type].drawAnimationFrame(graphics, 1, frameCounter2 % 12, x, y, 0, 0, 0);
            } else if (type >= 0x80 && type < 0x86) {
                type -= 0x80;
                sprites[39 + type].drawFrame(graphics, 1, x, y, 0, 0, 0);
            } else if (type != 25) {
	            // Any other type except 25 is drawn as a red 22x22 square labelled with its
	            // number.
	            graphics.setColor(0x00ff0000);
		      	graphics.fillRect(x-11, y-11, 22, 22);  
                
                fontSprite.drawString(graphics, ""+type, x, y, 3);
            }
        }
    }

    private static void drawTileOverlay(Graphics graphics, int tile, int x, int y) {
        if (tile != 26 && (tile & 0x8000) == 0) {
            int type;

            if ((type = tile & 0xFF) >= 0 && type < 6) {
                // Bits 0xF00 take priority over 0x1000 when choosing the overlay.
                if ((tile & 0xF00) != 0) {
                    sprites[32].drawAnimationFrame(graphics, 0, frameCounter2 % 13, x, y, 0, 0, 0);
                } else if ((tile & 0x1000) != 0) {
                    sprites[31].drawAnimationFrame(graphics, 0, frameCounter2 % 8, x, y, 0, 0, 0);
                }
            } else if (type >= 0x80 && type < 0x86) {
                sprites[13].drawAnimationFrame(graphics, 1, frameCounter2 % 6, x - 4, y - 4, 0, 0, 0);
            }
        }
    }

    /**
     * The default frame 9 is used for special 26 cells with flags 0..4 and for cells whose
     * cellAlive is negative. Otherwise a positive cellAlive gives frame 0 and zero gives frame 3.
     */
    private static void drawTileBase(Graphics graphics, int index, int x, int y) {
        int frame = 9;

        if (board[index] != 26 || cellFlags2[index] < 0 || cellFlags2[index] >= 5) {
            if (cellAlive[index] > 0) {
                frame = 0;
            } else if (cellAlive[index] == 0) {
                frame = 3;
            }
        }

        // Flags 256, 512 and 768 show sprites[38] instead, except in substates 6 and 7.
        if (subState != 7 && subState != 6 && (cellFlags2[index] == 256 || cellFlags2[index] == 512 || cellFlags2[index] == 768)) {
            sprites[38].drawFrame(graphics, 0, x, y, 0, 0, 0);
            return;
        }

        sprites[34].drawFrame(graphics, frame, x, y, 0, 0, 0);
    }

    /**
     * Picks the frame overlay for the bonusSteps value and the board size. Any combination not
     * listed keeps frame 0.
     */
    private static void drawBoardFrame() {
        int frame = 0;

        switch (bonusSteps) {
            case 1:
                if (boardCols == 6 && boardHeight == 6) {
                    frame = 2;
                } else if (boardCols == 5 && boardHeight == 6) {
                    frame = 3;
                } else if (boardCols == 6 && boardHeight == 5) {
                    frame = 4;
                }
                break;
            case 2:
                if (boardCols == 6 && boardHeight == 7) {
                    frame = 2;
                } else if (boardCols == 6 && boardHeight == 6) {
                    frame = 3;
                } else if (boardCols == 7 && boardHeight == 6) {
                    frame = 4;
                }
                break;
            case 3:
                if (boardCols == 6 && boardHeight == 6) {
                    frame = 2;
                } else if (boardCols == 7 && boardHeight == 6) {
                    frame = 3;
                }
                break;
            case 4:
                if (boardCols == 6 && boardHeight == 6) {
                    frame = 2;
                } else if (boardCols == 6 && boardHeight == 5) {
                    frame = 3;
                } else if (boardCols == 5 && boardHeight == 6) {
                    frame = 4;
                } else if (boardCols == 7 && boardHeight == 6) {
                    frame = 5;
                } else if (boardCols == 6 && boardHeight == 7) {
                    frame = 6;
                } else if (boardCols == 4 && boardHeight == 4) {
                    frame = 7;
                } else if (boardCols == 5 && boardHeight == 4) {
                    frame = 8;
                } else if (boardCols == 5 && boardHeight == 5) {
                    frame = 9;
                }
                break;
            case 5:
                if (boardCols == 6 && boardHeight == 6) {
                    frame = 2;
                }
                break;
            case 6:
                if (boardCols == 6 && boardHeight == 7) {
                    frame = 2;
                }
                break;
            case 7:
                if (boardCols == 4 && boardHeight == 4) {
                    frame = 2;
                } else if (boardCols == 5 && boardHeight == 4) {
                    frame = 3;
                } else if (boardCols == 4 && boardHeight == 5) {
                    frame = 4;
                } else if (boardCols == 6 && boardHeight == 4) {
                    frame = 5;
                } else if (boardCols == 4 && boardHeight == 6) {
                    frame = 6;
                } else if (boardCols == 6 && boardHeight == 6) {
                    frame = 7;
                } else if (boardCols == 7 && boardHeight == 6) {
                    frame = 8;
                } else if (boardCols == 6 && boardHeight == 7) {
                    frame = 9;
                }
        }

        spriteSheets[0].drawFrame(screenGraphics, frame, 120, 171, 0, 0, 0);
    }

    private static void drawBoard(Graphics graphics) {
        if (hideBoard) {
            return;
        }
        // Drawing is clipped to the board so that sliding tiles cannot paint outside it. The clip
        // is reset to the full 240x320 screen at the end.
        graphics.setClip(boardX, boardY, boardCols * 32, boardHeight * 32);

        int cursorIndex = cursorCol + cursorRow * 7;
        int row = 0;
        int rowStart = 0;

        while (row < boardHeight) {
            int col = 0;
            int index = rowStart;

            while (col < boardCols) {
                int x = boardX + cellOffsetX2[index] + 16;
                int y = boardY + cellOffsetY[index] + 16;
                boolean draw = false;

                if (board[index] == 21) {
                    // displayTypes set to -1 never matches a board value, so animated type 21
                    // cells and the flashing special tile are never baked by drawChangedTiles.
                    displayTypes[index] = -1;
                }

                if (subState == 14 && (board[index] & 0xFF) == specialTile && frameCounter2 % 4 < 2) {
                    displayTypes[index] = -1;
                    draw = true;
                }

                boolean isCursor = index == cursorIndex && subState == 1;

                if (cellLayer[index] == 2 || isCursor) {
                    draw = true;
                }

                if (draw) {
                    drawTile(graphics, board[index], x, y, isCursor);
                    // Records what was drawn, which drawChangedTiles compares against to decide
                    // when a cell can be baked. A cell marked -1 above keeps its mark.
                    if (displayTypes[index] != -1 || board[index] != 21 && subState != 14) {
                        displayTypes[index] = board[index];
                    }
                }

                // Overlays are drawn for every cell on every frame, baked or not.
                drawTileOverlay(graphics, board[index], x, y);

                col++;
                index++;
            }

            row++;
            rowStart += 7;
        }

        // the two flashing cells wobble toward each other
        if (flashTimer > 0) {
            int shake;

            // (flashTimer & 7) * 2 runs 0..14 and is folded at 8, giving the sequence 0, 2, 4, 6,
            // 8, 6, 4, 2. For example, flashTimer 5 gives 10, which folds to 6.
            if ((shake = (flashTimer & 7) << 1) > 8) {
                shake = 16 - shake;
            }

            int x1 = boardX + cellOffsetX2[hintCellA2];
            int y1 = boardY + cellOffsetY[hintCellA2];
            int x2 = boardX + cellOffsetX2[hintCellB];
            int y2 = boardY + cellOffsetY[hintCellB];

            // The bases are repainted first so that the tiles' resting positions are covered
            // before they are drawn offset.
            drawTileBase(graphics, hintCellA2, x1, y1);
            drawTileBase(graphics, hintCellB, x2, y2);

            // When moveVertical is true the offset is applied along x, otherwise along y, in
            // opposite directions for the two cells.
            if (moveVertical) {
                x1 += shake;
                x2 -= shake;
            } else {
                y1 += shake;
                y2 -= shake;
            }

            x1 += 16;
            x2 += 16;
            y1 += 16;
            y2 += 16;

            drawTile(graphics, board[hintCellA2], x1, y1, false);
            drawTileOverlay(graphics, board[hintCellA2], x1, y1);
            drawTile(graphics, board[hintCellB], x2, y2, false);
            drawTileOverlay(graphics, board[hintCellB], x2, y2);
        }

        graphics.setClip(0, 0, 240, 320);
    }

    private static void drawSlotRow(Graphics graphics) {
        for (int slot = 0; slot < 5; slot++) {
            int target;
            if (hideSidebar) {
                // Each slot shows frame slot + 5 for two ticks in five, one tick later per slot.
                // Java's % is negative while frameCounter2 < slot, giving the plain frame.
                if ((frameCounter2 - slot) % 5 == 0 || (frameCounter2 - slot) % 5 == 1) {
                    target = slot + 5;
                } else {
                    target = slot;
                }
            } else {
                if (cooldowns[slot] == 1) {
                    target = slot;
                } else {
                    target = slot + 5;
                }
            }
            // hintIndexes holds each slot's last drawn frame, so a slot is redrawn only when its
            // frame changes.
            if (target != hintIndexes[slot]) {
                hintIndexes[slot] = target;
                int y = rowOffsets2[slot];
                sprites[33].drawFrame(graphics, target, y, 13, 0, 0, 0);
            }
        }
    }

    /**
     * Jumps straight to the cell; with easeFrames 0 the next drawSelector has no gap to cover.
     */
    private static void selectCell(int col, int row) {
        cursorCol = col;
        cursorRow = row;
        drawX = cellOffsetX[cursorCol] + 16;
        drawY = rowOffsets[cursorRow] + 16;
        easeFrames = 0;
    }

    /**
     * Eases the selector's centre toward the cursor cell. Dividing by easeFrames spreads the gap
     * over the frames left: easeFrames 4 and a 64-pixel gap give four steps of 16. The step taken
     * at easeFrames 1 or 0 covers any rounding remainder.
     */
    private static void drawSelector(Graphics graphics) {
        int targetCenterX = cellOffsetX[cursorCol] + 16;
        int targetCenterY = rowOffsets[cursorRow] + 16;
        int dx = targetCenterX - drawX;
        int dy = targetCenterY - drawY;
        if (easeFrames > 1) {
            dx /= easeFrames;
            dy /= easeFrames;
        }
        drawX += dx;
        drawY += dy;
        if (easeFrames > 0) {
            easeFrames--;
        }
        int screenX = boardX + drawX;
        int screenY = boardY + drawY;
        int cellIndex = cursorCol + cursorRow * 7;
        if (difficulty == 5) {
            sprites[12].drawAnimationFrame(graphics, 0, frameCounter2 / 2 % 4, screenX, screenY, 0, 0, 0);
        } else {
            if (subState == 0) {
                int tile;
                int typeIndex;
                // The tile is highlighted only for piece types 0 to 5, once the selector rests on
                // the cell, while the cell is not a flashing hint cell and bit 4096 of the tile is
                // clear.
                if ((typeIndex = (tile = board[cellIndex]) & 0xFF) >= 0 && typeIndex < 6 && !hideBoard
                        && drawX == cursorCol * 32 + 16
                        && drawY == cursorRow * 32 + 16
                        && (flashTimer <= 0 || hintCellA2 != cellIndex && hintCellB != cellIndex)
                        && (board[cellIndex] & 4096) == 0) {
                    sprites[39 + typeIndex].drawAnimationFrame(graphics, 2, frameCounter2 / 2 % 4, screenX, screenY, 0, 0, 0);
                }
                sprites[12].drawAnimationFrame(graphics, 0, frameCounter2 / 2 % 4, screenX, screenY, 0, 0, 0);
            } else if (subState == 1) {
                sprites[12].drawAnimationFrame(graphics, 1, frameCounter2 % 4, screenX - 16, screenY - 16, 0, 0, 0);
            } else {
                sprites[12].drawFrame(graphics, 10, screenX, screenY, 0, 0, 0);
            }
        }
        // The overlay uses the target cell centre, not the eased position.
        drawTileOverlay(graphics, board[cellIndex], boardX + targetCenterX, boardY + targetCenterY);
    }

    // Progress bar UI
    private static void drawProgressBar(Graphics graphics, byte style) {
        // Bar values run 0 to 1000 and are scaled to the style's pixel width.
        int barWidth = 112;
        if (style == 1) {
            barWidth = 121;
        } else if (style == 2) {
            barWidth = 192;
        }
        if (barTarget > 1000) {
            barTarget = 1000;
        }
        // barCurrent chases barTarget by 10 per call without overshooting, so going from 0 to 1000
        // takes 100 calls.
        if (barCurrent < barTarget) {
            barCurrent += 10;
            if (barCurrent > barTarget) {
                barCurrent = barTarget;
            }
        }
        if (barCurrent > barTarget) {
            barCurrent -= 10;
            if (barCurrent < barTarget) {
                barCurrent = barTarget;
            }
        }
        // A value of 500 at width 112 fills 56 pixels.
        int filled = barCurrent * barWidth / 1000;
        int left;
        // left is 94, 85 or 15 for styles 0, 1 and 2. panelY, left + filled + 2, places the banner
        // in drawBannerSprite.
        panelY = (left = 22 + (style == 0 ? 72 : style == 1 ? 63 : -7)) + filled - 1 + 3;
        if (style == 0) {
            sprites[6].drawFrame(screenGraphics, 35, 120, 160, 0, 0, 0);
        } else if (style == 1) {
            sprites[6].drawFrame(screenGraphics, 20, 120, 160, 0, 0, 0);
        } else if (style == 2) {
            sprites[6].drawFrame(screenGraphics, 37, 120, 160, 0, 0, 0);
        }
        if (filled > 0) {
            if (filled <= 10) {
                // A fill of 10 pixels or less draws only the background.
                return;
            }
            sprites[6].drawFrame(graphics, 22, left, 303, 0, 0, 0);
            // The body is clipped to the fill past the 10-pixel left cap. The clip then goes back
            // to the full 240 by 320 screen so later drawing is not cut off.
            graphics.setClip(left + 10, 303, filled - 10, 11);
            if (style == 0) {
                sprites[6].drawFrame(graphics, 36, left - 9, 303, 0, 0, 0);
            } else if (style == 1) {
                sprites[6].drawFrame(graphics, 21, left, 303, 0, 0, 0);
            } else if (style == 2) {
                sprites[6].drawFrame(graphics, 38, 13, 303, 0, 0, 0);
            }
            graphics.setClip(0, 0, 240, 320);
            sprites[6].drawFrame(graphics, 23, left + filled - 1, 303, 0, 0, 0);
        }
    }

    private static void drawBannerSprite(Graphics graphics) {
        // bonusEnabled is read first, so difficulty must be a valid index even on difficulty 8. No
        // banner in sub-states 7 and 8.
        if ((bonusEnabled[difficulty] && timeLeft > 0 || difficulty == 8)
                && subState != 8 && subState != 7) {
            if (bannerSprites[0].isAlive()) {
                bannerSprites[0].update();
            } else {
                bannerSprites[0].reset();
            }
            // Positions are 24.8 fixed point: 78848 is 308 << 8.
            bannerSprites[0].posY = 78848;
            bannerSprites[0].posX = panelY << 8;
            bannerSprites[0].paint(graphics);
        }
    }

    /**
     * Even actors follow (x1, y1) and odd ones (x2, y2). A dead actor is reset rather than moved,
     * and every actor is painted.
     */
    private static void drawEffectSprites(Graphics graphics, int x1, int y1, int x2, int y2) {
        for (int idx = 0; idx < 2; idx++) {
            if (bubbleActors[idx].isAlive()) {
                if (idx % 2 == 0) {
                    bubbleActors[idx].posX = x1 << 8;
                    bubbleActors[idx].posY = y1 << 8;
                } else {
                    bubbleActors[idx].posX = x2 << 8;
                    bubbleActors[idx].posY = y2 << 8;
                }
                bubbleActors[idx].update();
            } else {
                bubbleActors[idx].reset();
            }
            bubbleActors[idx].paint(graphics);
        }
    }

    // Once the counter passes the interval, spawns sprites along the board's diagonals, one diagonal per call
    private static void updateDiagonalSweep(Graphics graphics) {
        // The counter is not reset while a sweep runs, so once past dropInterval the sweep
        // advances one diagonal per call.
        if (dropCounter > dropInterval) {
            // selectedMenu and lastMenu hold the sweep's start column and row; -1 means no sweep
            // is running, so the first step spawns at the bottom-right cell.
            if (selectedMenu == -1) {
                selectedMenu = boardCols - 1;
                lastMenu = boardHeight - 1;
                spawnSpriteAt(selectedMenu, lastMenu);
            } else if (selectedMenu > 0) {
                for (int col = selectedMenu; col < boardCols; col++) {
                    spawnSpriteAt(col, lastMenu);
                    lastMenu--;
                }
                selectedMenu--;
                lastMenu = boardHeight - 1;
            } else {
                // At column 0 the diagonal starts at row lastMenu, one row higher each call; the
                // sweep ends after the top-left cell.
                for (int row = lastMenu; row >= 0; row--) {
                    spawnSpriteAt(selectedMenu, row);
                    selectedMenu++;
                }
                selectedMenu = 0;
                if (lastMenu > 0) {
                    lastMenu--;
                } else {
                    dropCounter = 0;
                    // The next wait is 196 plus 14 times randomInt(3).
                    dropInterval = 196 + randomInt(3) * 14;
                    selectedMenu = -1;
                }
            }
        }
        if (subState == 0) {
            dropCounter++;
        }
    }

    private static void spawnSpriteAt(int col, int row) {
        int tile;
        int typeIndex;
        // Spawns only for piece types 0 to 5 while the board is shown, at the cell's centre.
        if ((typeIndex = (tile = board[col + row * 7]) & 0xFF) >= 0 && typeIndex < 6 && !hideBoard) {
            int x = boardX + cellOffsetX[col] + 16;
            int y = boardY + rowOffsets[row] + 16;
            Sprite2 spawned;
            addObject(spawned = new Sprite2(1, new int[]{4}, sprites[39 + typeIndex], x, y));
        }
    }

    // After enough idle ticks, spawns a sparkle on a random cell flagged 256, 512 or 768
    private static void spawnRandomSparkle(Graphics graphics) {
        if (idleTicks > 42) {
            // The first pass counts flagged cells; the second spawns on the one whose rank equals
            // a random pick. With none flagged, idleTicks keeps growing and the scan repeats each
            // call.
            int count = 0;
            int extra = 0;
            int pick = -1;
            int row = 0;
            int base = 0;
            while (row < boardHeight) {
                int col = 0;
                int idx = base;
                while (col < boardCols) {
                    if (cellFlags2[idx] == 256 || cellFlags2[idx] == 512 || cellFlags2[idx] == 768) {
                        count++;
                    }
                    col++;
                    idx++;
                }
                row++;
                base += 7;
            }
            if (count > 0) {
                int target = randomInt(count);
                int row2 = 0;
                int base2 = 0;
                while (row2 < boardHeight) {
                    int col = 0;
                    int idx = base2;
                    while (col < boardCols) {
                        if (cellFlags2[idx] == 256 || cellFlags2[idx] == 512 || cellFlags2[idx] == 768) {
                            if (target == ++pick) {
                                spawnSparkleAt(idx);
                                idleTicks = 0;
                                // break leaves only the inner loop. Later matches push pick past
                                // target, so only one sparkle spawns.
                                break;
                            }
                        }
                        col++;
                        idx++;
                    }
                    row2++;
                    base2 += 7;
                }
            }
        }
        if (subState == 0) {
            idleTicks++;
        }
    }

    private static void spawnSparkleAt(int index) {
        // A flat index maps back to column index % 7 and row index / 7; the sparkle sits at the
        // cell's top-left, not its centre.
        int x = boardX + cellOffsetX[index % 7];
        int y = boardY + rowOffsets[index / 7];
        addObject(new Sprite2(1, new int[]{0}, sprites[38], x, y));
    }

    private static void drawHeader(Sprite font) {
        // Redraws only when bestLevel differs from the last drawn value, kept in dialogTimer. -1
        // means nothing is drawn yet, so there is no old text to erase.
        if (dialogTimer != bestLevel) {
            if (dialogTimer != -1) {
                // measureText on the old string comes before the erase so the rectangle uses its
                // Sprite.measuredWidth and Sprite.lineHeight.
                font.measureText(headerText);
                drawClippedBackground(237 - Sprite.measuredWidth, 3, Sprite.measuredWidth, Sprite.lineHeight);
            }
            // The palette is saved because setPalette(0) below would otherwise stay set for later
            // callers.
            int savedPalette = font.currentPalette;
            headerText = formatCurrency(bestLevel);
            font.drawString(screenGraphics, headerText, 237, 3, Graphics.TOP | Graphics.RIGHT);
            String stage;
            if (!(stage = new StringBuffer().append(getString(79)).append(" ")
                    .append(Integer.toString(levelIndex + 1)).toString()).equals(stageText)) {
                if (dialogTimer != -1) {
                    font.measureText(stageText);
                    drawClippedBackground(3, 11, Sprite.measuredWidth, Sprite.lineHeight);
                }
                stageText = stage;
                font.drawString(screenGraphics, stageText, 3, 3, Graphics.TOP | Graphics.LEFT);
                font.setPalette(0);
                font.drawString(screenGraphics, formatCurrency(dataA[currentLevel + 1]), 7, 317, Graphics.BOTTOM | Graphics.LEFT);
            } else if (dialogTimer == -1) {
                font.drawString(screenGraphics, stageText, 3, 3, Graphics.TOP | Graphics.LEFT);
                font.setPalette(0);
                font.drawString(screenGraphics, formatCurrency(dataA[currentLevel + 1]), 7, 317, Graphics.BOTTOM | Graphics.LEFT);
            }
            dialogTimer = bestLevel;
            font.setPalette(savedPalette);
        }
    }

    private static void drawMovesText() {
        // Shows matched over total, where total is movesRemaining + matchedCount: 3 matched and 7
        // left read "3/10". lastHint -1 skips the erase. 20 is Graphics.TOP | Graphics.LEFT.
        if (lastHint != matchedCount) {
            String text = new StringBuffer().append(matchedCount).append("/").append(movesRemaining + matchedCount).toString();
            if (lastHint != -1) {
                hudFont.measureText(movesText);
                sprites[6].drawFrame(screenGraphics, 7, 120, 160, 0, 0, 0);
            }
            movesText = text;
            hudFont.drawString(screenGraphics, movesText, 4, 2, 20);
            lastHint = matchedCount;
        }
    }

    /**
     * Repaints the background only inside the rectangle to erase old text, then restores the
     * caller's clip.
     */
    private static void drawClippedBackground(int x, int y, int width, int height) {
        int clipX = screenGraphics.getClipX();
        int clipY = screenGraphics.getClipY();
        int clipWidth = screenGraphics.getClipWidth();
        int clipHeight = screenGraphics.getClipHeight();
        screenGraphics.setClip(x, y, width, height);
        sprites[1].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
        drawInGameBackground();
        screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static void drawScoreText() {
        // Same caching as drawHeader; difficulty 8 draws the value top left, others bottom left.
        if (bestLevel != dialogTimer) {
            if ( dialogTimer != -1) {
                hudFont.measureText(headerText);
                if (difficulty == 8) {
                    drawClippedBackground(3, 11, Sprite.measuredWidth, Sprite.lineHeight);
                } else {
                    drawClippedBackground(236 - Sprite.measuredWidth, 318 - Sprite.lineHeight, Sprite.measuredWidth, Sprite.lineHeight + 1);
                }
            }
            headerText = formatCurrency(bestLevel);
            if (difficulty == 8) {
                hudFont.drawString(screenGraphics, headerText, 3, 3, Graphics.TOP | Graphics.LEFT);
            } else {
                drawClippedBackground(6, 304, 75, 20);
                hudFont.drawString(screenGraphics, headerText, 6, 318, Graphics.BOTTOM | Graphics.LEFT);
            }

            dialogTimer = bestLevel;
        }
    }

    /**
     * -1 in textStart and textEnd means no window, so the next drawTypewriterText starts from the
     * first character.
     */
    public static void resetTextState() {
        textPos = 0;
        textStart = -1;
        textEnd = -1;
        blinkTicks = 0;
    }

    /**
     * Each call moves a window of charLimit characters along text, starting at [0, charLimit). The
     * whole string is drawn centred on x, and the window is drawn again over it at its own place.
     */
    public static void drawTypewriterText(Graphics graphics, Sprite font, String text, int x, int y, int charLimit, boolean blink) {
        if (textPos < charLimit && textEnd != text.length()) {
            textStart = 0;
            textEnd = advanceTextIndex(text, textStart, charLimit);
            textPos = charLimit;
        } else if (textEnd < text.length()) {
            textStart = textEnd;
            textEnd = advanceTextIndex(text, textStart, charLimit);
        } else {
            // Past the end the window is empty. Without blink the state resets below and the next
            // call starts over; with blink it stays empty.
            textStart = textEnd;
            textPos = 0;
        }
        font.measureText(text);
        int startX = x - (Sprite.measuredWidth >> 1);
        // With blink the full string is drawn only for the first 30 calls, since only
        // resetTextState clears blinkTicks.
        if (!blink || blinkTicks < 30) {
            font.drawString(graphics, text, startX, y, 20);
        }
        if (textEnd - textStart != 0) {
            String shown = text.substring(textStart, textEnd);
            String before;
            if (!(before = text.substring(0, textStart)).equals("")) {
                font.measureText(before);
                startX += Sprite.measuredWidth - 1;
            }
            font.drawString(graphics, shown, startX, y, 20);
        } else if (!blink) {
            textPos = 0;
            textStart = -1;
            textEnd = -1;
        }

        blinkTicks++;
    }

    /**
     * Returns index + count capped at the length: length 10, index 8, count 5 gives 10. A count of
     * 0 or less returns index.
     */
    private static int advanceTextIndex(String text, int index, int count) {
        for (; index < text.length() && count > 0; count--, index++) {}
        return index;
    }

    /**
     * Counts clearable groups. cellFlags gathers cellHits after each hit, so a cell already
     * covered is not tried again as a start. The 49-entry loops cover the whole 7-wide array
     * whatever boardCols and boardHeight are.
     */
    private static void computeCombos() {
        for (int i = 0; i < 49; i++) {
            cellFlags[i] = 0;
        }
        blockCount = 0;
        bonusTimer = 0;
        bonusCount = 0;
        int row = 0;
        int base = 0;
        while (row < boardHeight) {
            int col = 0;
            int idx = base;
            while (col < boardCols) {
                if (cellFlags[idx] == 0 && checkMatchAt(col, row)) {
                    // comboGainX and coinCount are added as they stand once checkMatchAt returns
                    // true.
                    blockCount += comboGainX;
                    bonusTimer += coinCount;
                    for (int k = 0; k < 49; k++) {
                        cellFlags[k] += cellHits[k];
                    }
                }
                col++;
                idx++;
            }
            row++;
            base += 7;
        }
        // bonusCount is zeroed above, so this prints only if it changed during the scan to
        // something other than blockCount. It is left at -1 afterwards.
        if (bonusCount != blockCount) {
            System.out.println(new StringBuffer().append("ERROR: _combo=")
                    .append(blockCount).append(" _combo_index=")
                    .append(bonusCount).toString());
        }
        bonusCount = -1;
    }

    /**
     * Steps each offset toward its target by speed per call, once its cellMarks delay has run out.
     * Returns true while any cell waits or is still at least speed away; a call where the last
     * cells only snap into place returns false. With speed 8 and a gap of 20: 12, then 4, then
     * snapped.
     */
    private static boolean animateCells(int speed) {
        boolean changed = false;
        int row = 0;
        int base = 0;
        while (row < boardHeight) {
            int col = 0;
            int idx = base;
            while (col < boardCols) {
                if (cellMarks[idx] > 0) {
                    cellMarks[idx]--;
                    changed = true;
                } else {
                    int cur = cellOffsetX2[idx];
                    int goal = targetX[idx];
                    if (cur != goal) {
                        if (Math.abs(cur - goal) < speed) {
                            cellOffsetX2[idx] = goal;
                        } else {
                            changed = true;
                            if (cur < goal) {
                                cellOffsetX2[idx] += speed;
                            } else {
                                cellOffsetX2[idx] -= speed;
                            }
                        }
                    }
                    int curY = cellOffsetY[idx];
                    int goalY = targetY[idx];
                    if (curY != goalY) {
                        if (Math.abs(curY - goalY) < speed) {
                            cellOffsetY[idx] = goalY;
                        } else {
                            changed = true;
                            if (curY < goalY) {
                                cellOffsetY[idx] += speed;
                            } else {
                                cellOffsetY[idx] -= speed;
                            }
                        }
                    }
                }
                col++;
                idx++;
            }
            row++;
            base += 7;
        }
        return changed;
    }

    // Like animateCells, but moves each offset halfway toward its target per step
    private static boolean easeCellPositions(int speed) {
        boolean changed = false;
        int row = 0;
        int base = 0;
        while (row < boardHeight) {
            int col = 0;
            int idx = base;
            while (col < boardCols) {
                if (cellMarks[idx] > 0) {
                    cellMarks[idx]--;
                    changed = true;
                } else {
                    int cur = cellOffsetX2[idx];
                    int goal = targetX[idx];
                    if (cur != goal) {
                        if (Math.abs(cur - goal) < speed) {
                            cur = goal;
                        } else {
                            changed = true;
                        }
                        // Once within speed, cur is set to goal first so the average lands exactly
                        // on it. Speed 8 from 0 to 64: 32, 48, 56, 60, then 64.
                        cellOffsetX2[idx] = (cur + goal) / 2;
                    }
                    int curY = cellOffsetY[idx];
                    int goalY = targetY[idx];
                    if (curY != goalY) {
                        if (Math.abs(curY - goalY) < speed) {
                            curY = goalY;
                        } else {
                            changed = true;
                        }
                        cellOffsetY[idx] = (curY + goalY) / 2;
                    }
                }
                col++;
                idx++;
            }
            row++;
            base += 7;
        }
        return changed;
    }

    private static void dropAllColumns() {
        animPhase = 4;
        for (int col = 0; col < 7; col++) {
            settleColumn(animPhase, col, 6, true);
        }
    }

    /**
     * Swaps with the neighbour: 1 left, 2 right, 3 up, 4 down. Fails at the edge or when the
     * neighbour's low byte is 26; other directions return true unchanged. With animate, both
     * offsets are pushed 32 pixels back to where the tiles came from so they slide into place.
     */
    private static boolean moveCellDirection(int direction, int col, int row, boolean animate) {
        int idx = col + row * 7;
        int tile = board[idx];
        switch (direction) {
            case 1: {
                if (col == 0) {
                    return false;
                }
                int other = idx - 1;
                if (!isPassable(board[other])) {
                    return false;
                }
                board[idx] = board[other];
                board[other] = tile;
                if (animate) {
                    cellOffsetX2[idx] -= 32;
                    cellOffsetX2[other] += 32;
                }
                break;
            }
            case 2: {
                if (col == boardCols - 1) {
                    return false;
                }
                int other = idx + 1;
                if (!isPassable(board[other])) {
                    return false;
                }
                board[idx] = board[other];
                board[other] = tile;
                if (animate) {
                    cellOffsetX2[idx] += 32;
                    cellOffsetX2[other] -= 32;
                }
                break;
            }
            case 3: {
                if (row == 0) {
                    return false;
                }
                int other = idx - 7;
                if (!isPassable(board[other])) {
                    return false;
                }
                board[idx] = board[other];
                board[other] = tile;
                if (animate) {
                    cellOffsetY[idx] -= 32;
                    cellOffsetY[other] += 32;
                }
                break;
            }
            case 4: {
                if (row == boardHeight - 1) {
                    return false;
                }
                int other = idx + 7;
                if (!isPassable(board[other])) {
                    return false;
                }
                board[idx] = board[other];
                board[other] = tile;
                if (animate) {
                    cellOffsetY[idx] += 32;
                    cellOffsetY[other] -= 32;
                }
                break;
            }
            default:
                break;
        }
        return true;
    }

    private static boolean isBlockedValue(int tile) {
        // Compares the whole value, so 26 with high bits set is not blocked here although
        // isPassable rejects it.
        if (tile == 26) {
            return true;
        }
        return false;
    }

    private static boolean isPassable(int tile) {
        if ((tile & 0xFF) != 26) {
            return true;
        }
        return false;
    }

    /**
     * Writing a tile through here keeps typeCounts for piece types 0 to 5 in step; other values
     * are not counted.
     */
    private static void setCellType(int index, int type) {
        int oldType;
        if ((oldType = board[index] & 0xFF) < 6) {
            typeCounts[oldType]--;
        }
        board[index] = type;
        int newType;
        if ((newType = board[index] & 0xFF) < 6) {
            typeCounts[newType]++;
        }
    }

    /**
     * Compacts one column downward in mode 4, scanning from maxRow toward row 0; other modes do
     * nothing. Value 25 marks an empty cell and 26 a fixed cell. Tiles fall past fixed cells,
     * which never move.
     */
    private static void settleColumn(int mode, int col, int maxRow, boolean animate) {
        boolean dropAllowed = true;
        if (difficulty == 4 || difficulty == 9) {
            dropAllowed = false;
        }
        int gapRow = -1;
        int row;
        int idx;
        int tile;
        switch (mode) {
            case 4: {
                row = maxRow;
                while (row >= 0) {
                    idx = col + row * 7;
                    if (!isBlockedValue(tile = board[idx])) {
                        // gapRow becomes the lowest empty cell. row then skips the run of empty
                        // and fixed cells above it, and row++ undoes the row-- at the loop end so
                        // the first tile above the run is handled next.
                        if (tile == 25) {
                            gapRow = row;
                            int scan;
                            for (; row >= 0 && ((scan = board[col + row * 7]) == 25 || isBlockedValue(scan)); row--) {}
                            row++;
                        } else if (gapRow != -1) {
                            board[col + gapRow * 7] = board[col + row * 7];
                            board[col + row * 7] = 25;
                            if (animate) {
                                // Offsets are absolute pixels: adding 32 * (row - gapRow) to a
                                // resting gapRow * 32 puts the tile back at its old y, from where
                                // it slides down.
                                cellOffsetY[col + gapRow * 7] += 32 * (row - gapRow);
                                cellOffsetY[col + row * 7] = row * 32;
                            }
                            gapRow--;
                            // The next gap is the cell above, skipping fixed cells; it may be the
                            // cell just vacated.
                            for (; gapRow >= 0 && isBlockedValue(board[col + gapRow * 7]); gapRow--) {}
                            int scan;
                            for (; row >= 0 && ((scan = board[col + row * 7]) == 25 || isBlockedValue(scan)); row--) {}
                            row++;
                        }
                    }
                    row--;
                }
                // Refill happens only when animating, and difficulties 4 and 9 never get new
                // pieces.
                if (animate && gapRow != -1) {
                    if (dropAllowed) {
                        for (row = gapRow; row >= 0; row--) {
                            idx = col + row * 7;
                            if (!isBlockedValue(board[idx])) {
                                setCellType(idx, pickPiece(col, row));
                                cellOffsetX2[idx] = col * 32;
                                // New pieces stack above the board in order: with gapRow 2, rows
                                // 2, 1 and 0 start at y -32, -64 and -96.
                                cellOffsetY[idx] = (-1 - gapRow + row) * 32;
                            }
                        }
                        // From the bottom up, each cell still moving gets one more frame of delay
                        // than the one below it (0, 1, 2, ...), so lower cells start first. The
                        // animate methods count cellMarks down before moving a cell.
                        int pending = 0;
                        for (row = boardHeight - 1; row >= 0; row--) {
                            idx = col + row * 7;
                            if (cellOffsetY[idx] != targetY[idx]) {
                                cellMarks[idx] += pending;
                                pending++;
                            }
                        }
                        // Leaves the switch so the gap cell is not set below.
                        break;
                    }
                    board[col + gapRow * 7] = 25;
                }
                break;
            }
            default:
                break;
        }
    }

    // True if the tile at (col, row) lies in a horizontal or vertical run of at least three.
    private static boolean hasMatchAt(int col, int row) {
        int idx = col + row * 7;
        int tile;
        // Values 25 and 21, anything with bit 128 set, and values isBlockedValue accepts never
        // start a match.
        if ((tile = board[idx] & 255) != 25 && (tile & 128) == 0 && tile != 21 && !isBlockedValue(tile)) {
            // Each run counts the tile itself plus equal neighbours, stopping at the edge or at
            // the first different value. A tile with two equal tiles to its left gives runX 3.
            int runX = 1;
            int left = col - 1;
            for (int pos = idx - 1; left >= 0 && (board[pos] & 255) == tile; pos--, left--) {
                runX++;
            }
            int right = col + 1;
            for (int pos = idx + 1; right < 7 && (board[pos] & 255) == tile; pos++, right++) {
                runX++;
            }
            if (runX >= 3) {
                return true;
            }
            int runY = 1;
            int up = row - 1;
            for (int pos = idx - 7; up >= 0 && (board[pos] & 255) == tile; pos -= 7, up--) {
                runY++;
            }
            int down = row + 1;
            for (int pos = idx + 7; down < 7 && (board[pos] & 255) == tile; pos += 7, down++) {
                runY++;
            }
            if (runY >= 3) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Clears cellHits, coinCount and comboGainX before marking, so the result reflects only
     * the runs through (x, y). It rejects the same tile values as hasMatchAt.
     */
    private static boolean checkMatchAt(int x, int y) {
        int v;
        if ((v = board[x + y * 7] & 255) != 25 && (v & 128) == 0 && v != 21 && !isBlockedValue(v)) {
            for (int i = 0; i < 49; i++) {
                cellHits[i] = 0;
            }
            coinCount = 0;
            comboGainX = 0;
            markMatches(x, y);
            return comboGainX > 0;
        }
        return false;
    }

    /**
     * Sets bit 1 in cellHits for every cell of a horizontal or vertical run of three or more
     * through (x, y). Coordinates outside the 7 by 7 grid do nothing.
     */
    private static void markMatches(int x, int y) {
        if (x >= 0 && x < 7) {
            if (y >= 0 && y < 7) {
                int idx = x + y * 7;
                int tile = board[idx] & 255;
                if ((cellHits[idx] & 1) == 0) {
                    int start;
                    for (start = x; start >= 0 && tile == (board[start + y * 7] & 255); start--) {}
                    int end;
                    for (end = x; end < 7 && tile == (board[end + y * 7] & 255); end++) {}
                    // start and end stop one cell outside the run, so its length is end - start -
                    // 1 and "> 3" means at least three. A run over columns 2 to 4 gives start 1,
                    // end 5, length 3.
                    if (end - start > 3) {
                        for (int len = start + 1; len < end; len++) {
                            cellHits[len + y * 7] |= 1;
                        }
                        coinCount += end - start - 1;
                        comboGainX++;
                        // A negative bonusCount turns recording off. Otherwise each run stores its
                        // first cell, its orientation (2 across, 4 down) and its length, then
                        // advances bonusCount.
                        if (bonusCount >= 0) {
                            blockStarts[bonusCount] = start + y * 7 + 1;
                            blockOrient[bonusCount] = 2;
                            blockSizes[bonusCount++] = end - start - 1;
                        }
                    }
                }
                // Mask 3 makes a cell already marked by the horizontal pass skip the vertical
                // scan, so a cell lying in both runs records only the horizontal one.
                if ((cellHits[idx] & 3) == 0) {
                    int start;
                    for (start = y; start >= 0 && tile == (board[x + start * 7] & 255); start--) {}
                    int end;
                    for (end = y; end < 7 && tile == (board[x + end * 7] & 255); end++) {}
                    if (end - start > 3) {
                        for (int len = start + 1; len < end; len++) {
                            cellHits[x + len * 7] |= 1;
                        }
                        coinCount += end - start - 1;
                        comboGainX++;
                        if (bonusCount >= 0) {
                            // The vertical run begins one row below start.
                            blockStarts[bonusCount] = x + (start + 1) * 7;
                            blockOrient[bonusCount] = 4;
                            blockSizes[bonusCount++] = end - start - 1;
                        }
                    }
                }
                return;
            }
            return;
        }
    }

    /**
     * The caller only passes tiles with bit 128 set, so tile - 128 is the value compared with the
     * neighbour. Only plain values 0 to 5 that differ from it count.
     */
    private static boolean isSwappableNeighbor(int tile, int pos) {
        return board[pos] >= 0 && board[pos] < 6 && board[pos] != tile - 128;
    }

    /**
     * Fills possibleMoves and records in cellFlags3 which swaps would make a match. Flags 2 and 1
     * mark the left and right cells of a horizontal swap, 8 and 4 the upper and lower cells of a
     * vertical one. Each matching swap adds 2.
     */
    private static void countPossibleMoves() {
        possibleMoves = 0;
        for (int i = 0; i < 49; i++) {
            cellFlags3[i] = 0;
        }

        int idx = -1;
        for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 7; col++) {
                ++idx;
                // A cell with bit 128 scores one move for each in-bounds neighbour that
                // isSwappableNeighbor accepts. These checks are bounded by boardCols and
                // boardHeight, while the trial swaps below use the full 7 by 7 grid.
                if ((board[idx] & 128) != 0) {
                    if (col > 0 && isSwappableNeighbor(board[idx], idx - 1)) {
                        ++possibleMoves;
                    }

                    if (col < boardCols - 1 && isSwappableNeighbor(board[idx], idx + 1)) {
                        ++possibleMoves;
                    }

                    if (row > 0 && isSwappableNeighbor(board[idx], idx - 7)) {
                        ++possibleMoves;
                    }

                    if (row < boardHeight - 1 && isSwappableNeighbor(board[idx], idx + 7)) {
                        ++possibleMoves;
                    }
                }

                // Value 21 counts as one move on its own.
                if (board[idx] == 21) {
                    ++possibleMoves;
                }

                // Try swapping with the right neighbour and see whether it makes a match.
                if (col != 6 && isPassable(board[idx]) && isPassable(board[idx + 1])) {
                    int swapped = board[idx];
                    board[idx] = board[idx + 1];
                    board[idx + 1] = swapped;
                    if (hasMatchAt(col, row) || hasMatchAt(col + 1, row)) {
                        cellFlags3[idx] |= 2;
                        cellFlags3[idx + 1] |= 1;
                        possibleMoves += 2;
                    }

                    // Swap back before the next trial, so later tests and the caller see the board
                    // unchanged.
                    board[idx + 1] = board[idx];
                    board[idx] = swapped;
                }
            }
        }

        int pos = -1;
        // Row 6 is left out because it has no cell below.
        for (int row = 0; row < 6; row++) {
            for (int col = 0; col < 7; col++) {
                ++pos;
                // Try swapping with the neighbour below.
                if (isPassable(board[pos]) && isPassable(board[pos + 7])) {
                    int swapped = board[pos];
                    board[pos] = board[pos + 7];
                    board[pos + 7] = swapped;
                    if (hasMatchAt(col, row) || hasMatchAt(col, row + 1)) {
                        cellFlags3[pos] |= 8;
                        cellFlags3[pos + 7] |= 4;
                        possibleMoves += 2;
                    }

                    board[pos + 7] = board[pos];
                    board[pos] = swapped;
                }
            }
        }
        // Set only after both passes, once possibleMoves and cellFlags3 are complete.
        movesValid = true;
    }

    private static void openDemoScreen() {
        GameCanvas.gameOver3 = true;
        GameCanvas.pushState();
        GameCanvas.setState(7);
        GameCanvas.pendingAnim = 0;
        // -1 makes paintDemoScreen redraw both layers on the next paint.
        GameCanvas.redrawFlag = -1;
        GameCanvas.cursorDirty = -1;
    }

    private static void updateDemoScreen() {
        // Any key in the 81952 mask leaves the menu. Other input only requests an animation
        // repaint.
        if ((keyState & 81952) != 0) {
            // bonusRound2 is true only while this branch's calls run and is false again on return.
            GameCanvas.bonusRound2 = true;
            GameCanvas.popState();
            GameCanvas.redrawFlag = -1;
            GameCanvas.cursorDirty = -1;
            resetInput(0);
            GameCanvas.gameState = -2;
            stopSound();
            GameCanvas.setState(23);
            GameCanvas.cursorX = 0;
            // Set again after setState(23), so a full redraw is still requested afterwards.
            GameCanvas.cursorDirty = -1;
            GameCanvas.bonusRound2 = false;

        } else {
            GameCanvas.redrawFlag = -1;
        }
    }

    /**
     * cursorDirty rebuilds the menu layer through screenGraphics. redrawFlag then copies
     * backgroundImage to g and draws the animation over it, so the copy must come first. Each flag
     * is cleared once acted on.
     */
    private static void paintDemoScreen(Graphics g) {
        if (GameCanvas.cursorDirty != 0) {
            GameCanvas.cursorDirty = 0;
            drawMenuBackground();
            drawMenu(GameCanvas.screenGraphics, true);
            drawSoftKeys(GameCanvas.screenGraphics, 72, 67);

        }
        if (GameCanvas.redrawFlag != 0) {
            GameCanvas.redrawFlag = 0;
            g.drawImage(GameCanvas.backgroundImage, 0, 0, 0);
            drawMenu(g, false);

        }
    }

    private static void drawMenu(Graphics g, boolean com) {
        if (com) {
            // Restarts the animation at its first page whenever the static layer is redrawn.
            GameCanvas.helpPage = 0;

            String songTitle = getString(128);
            // State 7 shows string 62 and passes -1 to hide the level counter. Other states show
            // the string numbered bufferState and levelNumber2 + 1 of maxLevel.
            String noteName = GameCanvas.currentState == 7 ? getString(62) : getString(GameCanvas.bufferState);
            int offset = 0;
            drawPanelToBuffer(160, 232, fontSprite, noteName, fontSprite,
                songTitle, 212, 5, null, -1, false, 112, 10,
                GameCanvas.currentState != 7, GameCanvas.currentState ==
                7 ? -1 : GameCanvas.levelNumber2 + 1, GameCanvas.currentState == 7 ?
                -1 : GameCanvas.maxLevel, true);
        } else {
            // codeTable holds pages back to back: a count byte, then that many four-byte records
            // of sprite offset from 39, frame, dx and dy.
            int pos = 0;

            // Skip to the current animation page.
            for (int page = 0; page < GameCanvas.helpPage; ++page) {
                // Each page spans 1 + 4 * count bytes, so a page with 2 sprites takes 9.
                pos += 1 + 4 *
                    GameCanvas.codeTable[pos];
            }

            byte count = GameCanvas.codeTable[pos++];

            for (int i = 0; i < count; ++i) {
                byte spriteIndex = GameCanvas.codeTable[pos++];
                byte frame = GameCanvas.codeTable[pos++];
                // Signed offsets are scaled by 32/100 with truncation toward zero: 50 gives 16 and
                // -25 gives -8.
                int dx = GameCanvas.codeTable[pos++] * 32 / 100;
                int dy = GameCanvas.codeTable[pos++] * 32 / 100;
                GameCanvas.sprites[39 + spriteIndex].drawFrame(g, frame, 120 + dx, GameCanvas.boardTop + 10 + 56 + dy, 0, 0, 0);
            }

            // The page advances only when frameCounter2 is even. Once the last page has been read,
            // pos sits at the table end and the animation wraps to page 0.
            if (GameCanvas.frameCounter2 % 2 == 0) {
                if (pos >= GameCanvas.codeTable.length) {
                    GameCanvas.helpPage = 0;

                } else {
                    ++GameCanvas.helpPage;
                }
            }
        }
    }

    private static void startLevelLoading() {
        setCityLoadAction(4);
        setState(21);
    }

    private static void loadCategoryZeroLevel() {
        // Starting at -1 makes the first step land on level 0. The loop stops at the first level
        // not marked 1, or at 14, so the result is always 0 to 14.
        GameCanvas.category0Level = -1;
        // Entry 14 is cleared whenever it is 1, and the search below never reads it.
        if (GameCanvas.categoryZeroProgress[14] == 1) {
            GameCanvas.categoryZeroProgress[14] = 0;
        }

        do {
            ++GameCanvas.category0Level;
        } while (GameCanvas.category0Level < 14 && GameCanvas.categoryZeroProgress[GameCanvas.category0Level] == 1);

        GameCanvas.levelIndex = GameCanvas.category0Level;
        GameCanvas.timeLeft = 120 + 0;
        int level;
        level = GameCanvas.category0Level;
        // The resource is read between openLibrary and closeLibrary, and parsing happens only
        // after the library is closed.
        GameCanvas.openLibrary("/d8", true);
        byte[] data = GameCanvas.getResourceData(level, false);
        GameCanvas.closeLibrary();

        // Resource layout: columns, rows, animLength, then one byte per cell, row by row. Cells
        // are written into the 7-wide grid, so cells outside the level area keep the -1 set by
        // setUpLevel.
        GameCanvas.boardCols = data[0];
        GameCanvas.boardHeight = data[1];
        GameCanvas.selectCell(GameCanvas.boardCols / 2, GameCanvas.boardHeight / 2);
        GameCanvas.animLength = data[2];
        int pos = 3;

        for (int row = 0; row < GameCanvas.boardHeight; ++row) {
            for (int col = 0; col < GameCanvas.boardCols; ++col) {
                int cell = col + 0 + (row + 0) * 7;
                // Masking with 255 reads each byte unsigned, which is why the empty marker arrives
                // as 255 before being mapped to -1.
                GameCanvas.cellFlags2[cell] = data[pos] & 255;
                ++pos;
                // Remap stored codes 5, 6, 7 and 255 to their board values.
                if (GameCanvas.cellFlags2[cell] == 5) {
                    // 256, 512 and 768 are the same values placeBonusGems writes.
                    GameCanvas.cellFlags2[cell] = 256;
                }

                if (GameCanvas.cellFlags2[cell] == 6) {
                    GameCanvas.cellFlags2[cell] = 512;
                }

                if (GameCanvas.cellFlags2[cell] == 7) {
                    GameCanvas.cellFlags2[cell] = 768;
                }

                if (GameCanvas.cellFlags2[cell] == 255) {
                    GameCanvas.cellFlags2[cell] = -1;
                }
            }
        }

        // Five slots each; every hintIndexes entry starts at -1.
        for (int i = 0; i < 5; i++) {
            GameCanvas.cooldowns[i] = 0;
            GameCanvas.hintIndexes[i] = -1;
        }

        resetBoard();
    }

    /**
     * Same format as loadCategoryZeroLevel, but read from "/d9", indexed by currentLevel, and without
     * resetting cooldowns or hintIndexes.
     */
    private static void loadStoryLevel() {
        int level;
        level = GameCanvas.currentLevel;
        GameCanvas.openLibrary("/d9", true);
        byte[] data = GameCanvas.getResourceData(level, false);
        GameCanvas.closeLibrary();
        GameCanvas.boardCols = data[0];
        GameCanvas.boardHeight = data[1];
        GameCanvas.selectCell(GameCanvas.boardCols / 2, GameCanvas.boardHeight / 2);
        GameCanvas.animLength = data[2];
        int pos = 3;

        for (int row = 0; row < GameCanvas.boardHeight; ++row) {
            for (int col = 0; col < GameCanvas.boardCols; ++col) {
                int cell = col + 0 + (row + 0) * 7;
                GameCanvas.cellFlags2[cell] = data[pos] & 255;
                ++pos;
                if (GameCanvas.cellFlags2[cell] == 5) {
                    GameCanvas.cellFlags2[cell] = 256;
                }

                if (GameCanvas.cellFlags2[cell] == 6) {
                    GameCanvas.cellFlags2[cell] = 512;
                }

                if (GameCanvas.cellFlags2[cell] == 7) {
                    GameCanvas.cellFlags2[cell] = 768;
                }

                if (GameCanvas.cellFlags2[cell] == 255) {
                    GameCanvas.cellFlags2[cell] = -1;
                }
            }
        }

        resetBoard();
    }

    /**
     * Writes 256, 512 and 768 at three random cells, each only where the cell is still -1. A
     * repeated or occupied cell leaves fewer than three.
     */
    private static void placeBonusGems() {
        int first = GameCanvas.randomInt(GameCanvas.boardCols) + GameCanvas.randomInt(GameCanvas.boardHeight) * 7;
        if (GameCanvas.cellFlags2[first] == -1) {
            GameCanvas.cellFlags2[first] = 256;
        }

        int second = GameCanvas.randomInt(GameCanvas.
            boardCols) + GameCanvas.randomInt(GameCanvas.boardHeight) * 7;
        if (GameCanvas.cellFlags2[second] == -1) {
            GameCanvas.cellFlags2[second] = 512;
        }

        int third = GameCanvas.randomInt(GameCanvas.boardCols) + GameCanvas.randomInt(GameCanvas.boardHeight) * 7;
        if (GameCanvas.cellFlags2[third] == -1) {
            GameCanvas.cellFlags2[third] = 768;
        }

    }

    private static void setUpLevel() {

        for (int i = 0; i < 6; i++) {
            animFrames[i] = i;
        }
        // Shuffle the colour order.
        for (int i = 0; i < 100; i++) {
            int first = randomInt(6), second = randomInt(6), swapped = animFrames[first];
            animFrames[first] = animFrames[second];
            animFrames[second] = swapped;
        }
        stopSound();
        System.gc();
        // activeMenu is kept only for difficulty 5.
        if (GameCanvas.difficulty != 5 && GameCanvas.activeMenu != null) {
            GameCanvas.activeMenu = null;
        }

        GameCanvas.iconOffsetY = 0;
        GameCanvas.hintCount2 = 0;
        GameCanvas.firstSelected = -1;
        GameCanvas.hintCellA = -1;
        syncRecordStore(true);
        GameCanvas.redrawFlag = -1;
        GameCanvas.cursorDirty = -1;
        GameCanvas.dialogTimer = -1;
        GameCanvas.lastHint = -1;
        GameCanvas.bestLevel = 0;
        GameCanvas.lastMenu = -1;
        GameCanvas.selectedMenu = -1;
        GameCanvas.dropCounter = 0;
        // 196 plus a random multiple of 14.
        GameCanvas.dropInterval = 196 + randomInt(3) * 14;
        GameCanvas.idleTicks = 0;
        GameCanvas.dragCount = 0;
        GameCanvas.isPaused2 = false;
        resetTileCounts();
        GameCanvas.hideSidebar = false;
        GameCanvas.bonusRound = false;
        GameCanvas.boardCols = 7;
        GameCanvas.boardHeight = 7;
        selectCell(GameCanvas.boardCols / 2, GameCanvas.boardHeight / 2);
        GameCanvas.isRevealing = true;
        GameCanvas.pendingScore = 0;
        GameCanvas.comboCount2 = 0;
        GameCanvas.cascadeCount = 0;
        GameCanvas.isNewGame = true;
        GameCanvas.fallDelay = 12;
        GameCanvas.levelScore = 0;
        GameCanvas.levelMoves = GameCanvas.elapsedSec;
        GameCanvas.lifeCount = 0;
        GameCanvas.gameMode = -1;
        GameCanvas.fromCol = -1;
        GameCanvas.fromRow = -1;
        GameCanvas.levelIndex2 = -1;
        GameCanvas.hideBoard = false;
        GameCanvas.canRedo = false;
        GameCanvas.barCurrent = 1000;
        GameCanvas.barTarget = 1000;
        GameCanvas.pendingScore = 0;
        GameCanvas.animLength = 6;
        GameCanvas.pendingAnim = 0;
        GameCanvas.changeSubState(0);
        GameCanvas.clearObjects();

        // All 49 cells start at -1 before the mode sets up its level, because the loaders write
        // only the level area.
        for (int i = 0; i < 49; i++) {
            cellFlags2[i] = -1;
        }
        switch (difficulty) {
            case 0:
                loadCategoryZeroLevel();
                break;
            case 1:
                GameCanvas.timeLeft = 120 + 0;
                category1Level = -1;
                // Same first-unfinished-level search as loadCategoryZeroLevel. levelTargets is indexed
                // with 0 to 14.
                if (GameCanvas.categoryOneProgress[14] == 1) {
                    GameCanvas.categoryOneProgress[14] = 0;
                }
                do {
                    ++category1Level;
                } while (GameCanvas.category1Level < 14 && GameCanvas.categoryOneProgress[category1Level] == 1);
                levelIndex = category1Level;
                GameCanvas.bonusLevel = GameCanvas.levelTargets[category1Level];
                GameCanvas.barCurrent = 1000;
                GameCanvas.barTarget = 1000;
                resetBoard();
                placeBonusGems();
                break;
            case 2:
                category2Level = -1;

                if (GameCanvas.categoryTwoProgress[14] == 1) {
                    GameCanvas.categoryTwoProgress[14] = 0;
                }
                do {
                    ++GameCanvas.category2Level;
                } while (GameCanvas.category2Level < 14 && GameCanvas.categoryTwoProgress[category2Level] == 1);
                GameCanvas.levelIndex = category2Level;

                GameCanvas.timeLeft = 120 + 0;
                GameCanvas.animLength = 4;
                GameCanvas.boardCols = 7;
                GameCanvas.boardHeight = 7;
                // The board grows with the level. Levels 0 to 5 use animLength 4 and levels 6 to
                // 14 use 5.
                switch (category2Level) {
                    case 0:
                        GameCanvas.boardCols = GameCanvas.boardHeight = 4;
                        break;
                    case 1:
                        GameCanvas.boardCols = 5;
                        GameCanvas.boardHeight = 4;
                        break;
                    case 2:
                        GameCanvas.boardCols = GameCanvas.boardHeight = 5;
                        break;
                    case 3:
                        GameCanvas.boardCols = 6;
                        GameCanvas.boardHeight = 5;
                        break;
                    case 4:
                        GameCanvas.boardCols = 5;
                        GameCanvas.boardHeight = 6;
                        break;
                    case 5:
                        boardCols = boardHeight = 6;
                        break;
                    case 6:
                        boardCols = 6;
                        boardHeight = 5;
                        animLength = 5;
                        break;
                    case 7:
                        boardCols = 5;
                        boardHeight = 6;
                        animLength = 5;
                        break;
                    case 8:
                        boardCols = boardHeight = 6;
                        animLength = 5;
                        break;
                    case 9:
                        boardCols = 7;
                        boardHeight = 6;
                        animLength = 5;
                        break;
                    case 10:
                        boardCols = 6;
                        boardHeight = 7;
                        animLength = 5;
                        break;
                    case 11:
                        boardCols = 7;
                        boardHeight = 6;
                        animLength = 5;
                        break;
                    case 12:
                        boardCols = 6;
                        boardHeight = 7;
                        animLength = 5;
                        break;
                    case 13:
                        boardCols = boardHeight = 7;
                        animLength = 5;
                        break;
                    case 14:
                        boardCols = boardHeight = 7;
                        animLength = 5;
                        break;
                    default:
                        break;
                }
                selectCell(GameCanvas.boardCols / 2, GameCanvas.boardHeight / 2);
                // Taken after the switch has settled the size, e.g. 6 by 5 gives 30.
                GameCanvas.stepsGoal = boardCols * boardHeight;
                GameCanvas.collectedCount = 0;
                GameCanvas.fadeFrame = 0;
                resetBoard();
                placeBonusGems();
                isRevealing = true;
                scrollOffset = 0;
                break;
            case 3:
                category3Level = -1;

                if (GameCanvas.categoryThreeProgress[14] == 1) {
                    GameCanvas.categoryThreeProgress[14] = 0;
                }
                do {
                    ++GameCanvas.category3Level;
                } while (GameCanvas.category3Level < 14 && GameCanvas.categoryThreeProgress[category3Level] == 1);
                GameCanvas.levelIndex = GameCanvas.category3Level;

                GameCanvas.timeLeft = 120 + 0;
                resetBoard();
                placeBonusGems();
                isRevealing = true;
                // The colour is drawn from the first animLength entries of the shuffled
                // animFrames.
                GameCanvas.highlightColor = animFrames[randomInt(animLength)];
                // levelSteps is indexed with 0 to 14.
                GameCanvas.slotMax = GameCanvas.levelSteps[category3Level];
                GameCanvas.slotDone = 0;
                scrollOffset = 0;
                break;
            case 4:
                loadPuzzleLevel();
                GameCanvas.selectCell(GameCanvas.boardCols / 2, GameCanvas.boardHeight / 2);
                GameCanvas.isRevealing = false;
                break;
            case 5:
                GameCanvas.changeSubState(35);
                GameCanvas.startMemoryRound();
                GameCanvas.isNewGame = false;
                break;
            case 6: {
                GameCanvas.timeLeft = 120 + 0;
                resetBoard();
                int col = 1 + GameCanvas.randomInt(GameCanvas.boardCols - 2);
                int row = 1 + GameCanvas.randomInt(GameCanvas.boardHeight - 2);
                // Value 30 is written after resetBoard() has run, at 1 + randomInt(n - 2) along
                // each axis.
                GameCanvas.cellFlags2[col + row * 7] = 30;
                GameCanvas.antiHitMark = -1;
                if (GameCanvas.categorySixProgress[14] == 1) {
                    GameCanvas.categorySixProgress[14] = 0;
                }

                do {
                    ++GameCanvas.antiHitMark;
                } while (GameCanvas.antiHitMark < 14 && GameCanvas.categorySixProgress[antiHitMark] == 1);

                GameCanvas.levelIndex = GameCanvas.antiHitMark;
                break;
            }
            case 7:
                resetBoard();
                placeBonusGems();
                break;
            case 8:
                GameCanvas.bestLevel = 0;
                // dataB is read at currentLevel + 1.
                GameCanvas.timeLeft = GameCanvas.dataB[GameCanvas.currentLevel + 1];
                loadStoryLevel();
                GameCanvas.isRevealing = true;
                break;
            default:
                break;
        }

        GameCanvas.nameOffsetA = 0;
        GameCanvas.multiBlockTurns = 0;
        GameCanvas.nameOffsetD = 0;
        GameCanvas.maxBlockCount = 0;
        GameCanvas.resetInput(0);
        // 35 is the value case 5 passes to changeSubState. The entry animation is set up only when
        // subState holds something else.
        if (GameCanvas.subState != 35) {
            if (GameCanvas.levelIndex <= 4) {
                // Tiles drop in from above the board, column by column.
                int cell = 0;

                for (int row = 0; row < GameCanvas.boardHeight; ++row) {
                    // Lower rows get shorter delays: with height 7, row 0 waits 14 and row 6 waits
                    // 2.
                    int delay = 2 * (GameCanvas.boardHeight - row);

                    int col = 0;
                    // Always 7 cells per row, so cell stays equal to col + row * 7 on a narrower
                    // board.
                    while (col < 7) {
                        GameCanvas.cellOffsetY[cell] = -32;
                        GameCanvas.cellMarks[cell] = delay;
                        ++col;
                        ++cell;
                    }
                }

                for (int col = 0; col < 7; col++) {
                    // One random lift per column, so each column falls as a unit, staggered from
                    // its neighbours.
                    int lift = GameCanvas.randomInt(32);

                    for (int row = 0; row < GameCanvas.boardHeight; row++) {
                        GameCanvas.cellOffsetY[col + row * 7] -= lift;
                    }
                }
            } else {
                // The argument is always even.
                setLayout(2 * randomInt(12));

                // Exchanges current and target positions for all 49 cells.
                for (int i = 0; i < 49; ++i) {
                    int swapped = GameCanvas.cellOffsetX2[i];
                    GameCanvas.cellOffsetX2[i] = GameCanvas.targetX[i];
                    GameCanvas.targetX[i] = swapped;
                    swapped = GameCanvas.cellOffsetY[i];
                    GameCanvas.cellOffsetY[i] = GameCanvas.targetY[i];
                    GameCanvas.targetY[i] = swapped;
                }
            }
        }
        // Captured after the mode switch, so it holds that mode's starting timeLeft.
        GameCanvas.maxEnergy = GameCanvas.timeLeft;
        GameCanvas.lastMode = GameCanvas.subState;
        GameCanvas.drawWidth = GameCanvas.boardCols;
        GameCanvas.drawHeight = GameCanvas.boardHeight;
        // 32 pixels per cell, so 7 columns give 224.
        GameCanvas.gridSpan = 32 * GameCanvas.drawWidth;
        GameCanvas.gridDepth = 32 * GameCanvas.drawHeight;
        if (GameCanvas.autoPlay) {
            GameCanvas.hintDelay = 10 * (GameCanvas.bonusSteps / 2 + 1);
        } else if (GameCanvas.difficulty == 7) {
            GameCanvas.hintDelay = 50;
        } else {
            // Grows by 10 per group of three levels: levels 0 to 2 give 10 and levels 12 to 14
            // give 50.
            GameCanvas.hintDelay = 10 * (GameCanvas.levelIndex / 3 + 1);
        }

        GameCanvas.changeSubState(19);
    }

    private static void resetTileCounts() {
        for (int i = 0; i < 6; ++i) {
            GameCanvas.typeCounts[i] = 0;
            GameCanvas.tileCountsA[i] = 0;
            GameCanvas.hitCounts[i] = 0;
            GameCanvas.tileCountsC[i] = 0;
        }

        for (int cell = 0; cell < 49; ++cell) {
            // Counts only low-byte values 0 to 5, from board as it stands when this runs.
            if ((board[cell] & 255) < 6) {
                GameCanvas.typeCounts[board[cell] & 255]++;

            }
        }
        GameCanvas.totalBlocks = 0;

    }

    private static void resetBoard() {
        do {
            for (int i = 0; i < 6; i++) {
                typeCounts[i] = 0;
            }
            emptyCount = 0;
            int i = 0;
            for (int j = 0; j < 7; j++) {
                for (int k = 0; k < 7; k++) {
                    // The grid is always 7 by 7 with index col + row * 7. Cells outside boardCols
                    // by boardHeight, and cells flagged 26, hold 26.
                    if (k < boardCols && j < boardHeight) {
                        if (cellFlags2[i] == 26) {
                            board[i] = 26;
                        } else {
                            // typeCounts is indexed by the cell value, so every entry of
                            // animFrames must be a valid typeCounts index.
                            board[i] = animFrames[randomInt(animLength)];
                            typeCounts[board[i]]++;
                        }
                    } else {
                        board[i] = 26;
                    }
                    i++;
                }

            }

            // Repeat until a pass clears nothing: each clearable spot adds coinCount to
            // bonusTimer, so with coinCount at 0 this loop runs only once.
            do {
                for (int j = 0; j < 49; j++) {
                    cellFlags[j] = 0;
                }

                bonusTimer = 0;
                for (int k = 0; k < boardHeight; k++) {
                    for (int l = 0; l < boardCols; l++) {
                        // Spots already marked by an earlier match are skipped, so overlapping
                        // matches are not counted twice.
                        if (cellFlags[l + k * 7] != 0 || !checkMatchAt(l, k)) {
                            continue;
                        }
                        bonusTimer += coinCount;
                        for (int i1 = 0; i1 < 49; i1++) {
                            cellFlags[i1] = cellFlags[i1] + cellHits[i1];
                        }

                    }

                }

                for (int l = 0; l < 49; l++) {
                    if (cellFlags[l] != 0) {
                        typeCounts[board[l]]--;
                        board[l] = 25;
                    }
                }

                dropAllColumns();
            } while (bonusTimer != 0);

            // The whole refill starts again if the settled board has no possible move, so the
            // player never starts on a dead board.
            countPossibleMoves();
        } while (possibleMoves == 0);

        // Current and target positions are set equal, so no tile starts mid-animation.
        for (int j = 0; j < 7; j++) {
            for (int k = 0; k < 7; k++) {
                int l = k + j * 7;
                cellOffsetX2[l] = cellOffsetX[k];
                cellOffsetY[l] = rowOffsets[j];
                targetX[l] = cellOffsetX[k];
                targetY[l] = rowOffsets[j];
            }

        }

        for (int i1 = 0; i1 < 49; i1++) {
            displayTypes[i1] = board[i1];
            cellLayer[i1] = 2;
            cellMarks[i1] = 0;
            // Sub-state 17 keeps each cell's alive flag and age from before the reset.
            if (subState == 17) {
                continue;
            }
            cellAlive[i1] = 1;
            cellAge[i1] = 0;
        }

        // collectedCount survives only in mode 2 under sub-state 17.
        if (difficulty != 2 || subState != 17) {
            collectedCount = 0;
        }
        movesValid = false;
        possibleMoves = 0;
    }

    private static void animateLevelEntry() {
        // Starting from 0, this call moves to 29 and the else branch below lifts it to 30 in the
        // same call.
        if (pendingAnim == 0) {
            pendingAnim = 29;
            playSoundEffect(28);
        }
        if (difficulty == 8 && pendingAnim == 29) {
            stopSound();
            playSoundEffect(28);
        }
        // Phase 30 holds until the cell animation reports done. Levels 0 to 4 use animateCells;
        // later levels snap positions.
        if (pendingAnim == 30) {
            if (levelIndex <= 4) {
                if (!animateCells(32))
                    pendingAnim++;
            } else if (!easeCellPositions(2)) {
                pendingAnim++;
            }
        } else {
            pendingAnim++;
            // After the hold, phases 31 to 36 last one call each; reaching 37 sends key 45 and
            // resets the phase.
            if (pendingAnim >= 37) {
                changeSubState(45);
                pendingAnim = 0;
            }
        }
    }

    private static void updateLevelIntro() {
        // The first key press forces a full redraw; the second returns to lastMode.
        if (keyState != 0) {
            pendingAnim++;
            redrawFlag = -1;
            for (int i = 0; i < 49; i++) {
                cellLayer[i] = 2;
            }

            if (pendingAnim == 2) {
                changeSubState(lastMode);
                pendingAnim = 0;
                cursorDirty = -1;
                for (int i = 0; i < 49; i++) {
                    cellLayer[i] = 2;
                }

            }
        }
    }

    private static void drawLevelIntro(Graphics g) {
        // Dialog contents are rebuilt only when redrawFlag is set; every frame still blits
        // backgroundImage, the label and the banner.
        if (redrawFlag != 0) {
            String s = null;
            String s1 = null;
            String s2 = null;
            for (int i = 0; i < 49; i++) {
                cellLayer[i] = 2;
            }

            drawChangedTiles(screenGraphics);
            drawHud();
            redrawFlag = 0;
            cursorDirty = 0;
            // Page 0 holds the mode's unlock or first-play note. Modes 0 to 6 test bit (1 << mode)
            // of difficultyLevel.
            if (pendingAnim == 0) {
                switch (difficulty) {
                    case 0:
                        s2 = getString(16);
                        if ((difficultyLevel & 1) != 0)
                            s1 = getString(122);
                        else if (category0Level == 0)
                            s1 = getString(206);
                        break;

                    case 1:
                        s2 = getString(17);
                        if ((difficultyLevel & 2) != 0)
                            s1 = getString(123);
                        else if (category1Level == 0)
                            s1 = getString(207);
                        break;

                    case 5:
                        s2 = getString(21);
                        if ((difficultyLevel & 0x20) != 0)
                            s1 = getString(127);
                        else if (category5Level == 0)
                            s1 = getString(211);
                        break;

                    case 8:
                        if (currentLevel == maxIndex && cellLowNibbles[currentLevel] == 1) {
                            s2 = getString(3);
                            s1 = getString(120);
                        }
                        break;

                    case 2:
                        s2 = getString(18);
                        if ((difficultyLevel & 4) != 0)
                            s1 = getString(124);
                        else if (category2Level == 0)
                            s1 = getString(208);
                        break;

                    case 6:
                        s2 = getString(22);
                        if ((difficultyLevel & 0x40) != 0)
                            s1 = getString(121);
                        else if (antiHitMark == 0)
                            s1 = getString(115);
                        break;

                    case 3:
                        s2 = getString(19);
                        if ((difficultyLevel & 8) != 0)
                            s1 = getString(125);
                        else if (category3Level == 0)
                            s1 = getString(209);
                        break;

                    case 4:
                        s2 = getString(20);
                        if ((difficultyLevel & 0x10) != 0)
                            s1 = getString(126);
                        else if (category4Level == 0)
                            s1 = getString(210);
                        break;
                }
                // With no note for page 0, the page is skipped and page 1 is built in this same
                // call.
                if (s1 == null) {
                    s2 = null;
                    pendingAnim++;
                }
            }
            if (pendingAnim == 1) {
                if (difficulty != 7) {
                    s = getString(80) + " " + Integer.toString(levelIndex + 1);
                }
                switch (difficulty) {
                case 0:
                    s1 = getString(108);
                    break;

                case 1:
                    String s3 = getString(109);
                    // Strings 109, 117, 113 and 114 must contain '*', which is replaced by a
                    // number or name; without it substring gets -1 and throws.
                    int j = s3.indexOf('*');
                    s1 = s3.substring(0, j) + bonusLevel + s3.substring(j + 1);
                    break;

                case 2:
                    s1 = getString(118);
                    break;

                case 3:
                    String s4 = getString(117);
                    int k = s4.indexOf('*');
                    s1 = s4.substring(0, k) + slotMax + s4.substring(k + 1);
                    break;

                case 4:
                    s1 = getString(112);
                    break;

                case 5:
                    s1 = getString(119);
                    break;

                case 6:
                    String s5 = getString(113);
                    // Bit antiHitMark of each mask picks string 114 for bonus levels 4, 5 and 6.
                    if (bonusLevel2 == 4 && (0x5ca & 1 << antiHitMark) != 0) {
                        s5 = getString(114);
                    } else if ((bonusLevel2 == 6 || bonusLevel2 == 5)
                            && (0xfce & 1 << antiHitMark) != 0) {
                        s5 = getString(114);
                    }
                    int l = s5.indexOf('*');
                    String s7;
                    String s6 = s7 = getString(213 + antiHitMark);
                    // the name ends at the full-width colon
                    int l1 = s7.indexOf('\uFF1A');
                    s6 = s6.substring(0, l1);
                    s1 = s5.substring(0, l) + s6 + s5.substring(l + 1);
                    break;

                case 7:
                    s2 = getString(23);
                    s1 = getString(111);
                    break;

                case 8:
                    s1 = getString(511) + " " + formatCurrency(dataA[currentLevel + 1]);
                    break;
                }
            }
            int i1 = fontSprite.spacing;
            // Spacing is forced to 3 for measuring and drawing, then restored at the end so other
            // text keeps its spacing.
            fontSprite.spacing = 3;
            String s8 = null;
            int j1 = 0;
            int k1 = 0;
            int l1 = 0;
            int i2 = 0;

            // Height is 34 padding, title lines, a 20 gap, body lines and 34 padding. Example:
            // 20-pixel title and 40-pixel body give 148, and the box is centred on y 171 with top
            // 97.
            l1 = i2 += 34;
            if (s != null) {
                iconSprite.layoutLine(s, 216);
                i2 = 34 + (Sprite.lineOffsets[0] * Sprite.lineHeight + (Sprite.lineOffsets[0] - 1)
                        * iconSprite.spacing);
            }
            if (s1 != null) {
                if (s != null)
                    i2 += 20;
                k1 = i2;
                // With autoPlay and a title shown, the body uses hudFont for both measuring and
                // drawing; the two choices must stay matched.
                if (autoPlay && s != null) {
                    hudFont.layoutLine(s1, 216);
                    i2 += Sprite.lineOffsets[0] * Sprite.lineHeight + (Sprite.lineOffsets[0] - 1) * hudFont.spacing;
                } else {
                    fontSprite.layoutLine(s1, 216);
                    i2 += Sprite.lineOffsets[0] * Sprite.lineHeight + (Sprite.lineOffsets[0] - 1) * fontSprite.spacing;
                }
            }
            i2 += 34;
            int j2 = i2 >> 1;
            // Without a header the box is 15 pixels taller and its top 7 pixels higher.
            if (s2 == null) {
                drawDialogBox(screenGraphics, 171 - (j2 + 7), i2 + 15, false, null, null,
                        false, true);
            } else {
                drawDialogBox(screenGraphics, 171 - j2, i2, true, fontSprite, s2, false, true);
            }
            if (s != null) {
                // Layout is run again because Sprite.lineOffsets is shared and the measuring pass
                // may have been overwritten.
                short aword1[] = iconSprite.layoutLine(s, 216);
                iconSprite.drawLine(screenGraphics, s, aword1, 120, boardTop + l1, 0, -1, 17);
            }
            if (s1 != null)
                if (autoPlay && s != null) {
                    short aword2[] = hudFont.layoutLine(s1, 216);
                    hudFont.drawLine(screenGraphics, s1, aword2, 120, boardTop + k1, 0, -1, 17);
                } else {
                    short aword3[] = fontSprite.layoutLine(s1, 216);
                    fontSprite.drawLine(screenGraphics, s1, aword3, 120, boardTop + k1, 0, -1, 17);
                }
            fontSprite.spacing = i1;
        }
        g.drawImage(backgroundImage, 0, 0, 0);
        drawLabel(g, fontSprite, getString(78), 1);
        drawBannerSprite(g);
    }

    private static void updateLevelWonPanel() {
        if (keyState != 0) {
            pendingAnim++;
            redrawFlag = -1;
            cursorDirty = -1;
            if (autoPlay) {
                redrawFlag = -1;
                cursorDirty = -1;
                pendingAnim = 0;
                showResults();
                return;
            }
            redrawFlag = -1;
            cursorDirty = -1;
            pendingAnim = 0;
            // Modes 0 to 4 and 6 go back to the title and mode 5 sends key 36. Other modes only
            // reset the page and redraw.
            if (difficulty >= 0 && difficulty <= 4 || difficulty == 6)
                showResults();
            else if (difficulty == 5) {
                changeSubState(36);
            }
        }
    }

    private static void drawLevelWonPanel(Graphics g) {
        if (redrawFlag != 0) {
            screenGraphics.setClip(0, 0, 240, 320);
            String s = null;
            redrawFlag = 0;
            if (pendingAnim == 0)
                s = getString(517);
            int j = 0;
            int k = 0;
            iconSprite.layoutLine(s, 216);
            int i = 34 + (Sprite.lineOffsets[0] * Sprite.lineHeight + (Sprite.lineOffsets[0] - 1)
                    * iconSprite.spacing);
            i += 34;
            drawDialogBox(screenGraphics, 171 - (i >> 1), i, false, null, null, false, true);
            short aword4[] = iconSprite.layoutLine(s, 216);
            iconSprite.drawLine(screenGraphics, s, aword4, 120, 166, 0, -1, 3);
        }
        g.drawImage(backgroundImage, 0, 0, 0);
        drawLabel(g, fontSprite, getString(78), 1);
        drawBannerSprite(g);
    }

    private static void restartLevel() {
        switch (subState) {
        default:
            setUpLevel();
            break;

        // Sub-state 35 remembers itself as lastMode before sending key 19.
        case 35:
            setUpMemoryRound();
            lastMode = subState;
            changeSubState(19);
            break;
        }
    }

    private static void bumpSpreadTick() {
        // moveSpeed advances only while revealing, so every cell stamped in the meantime gets the
        // same delay.
        if (!isRevealing)
            return;
        moveSpeed++;
    }

    private static void countCell(int i) {
        // The low byte is the tile type; the bits above it are special flags.
        int j = board[i] & 0xff;
        // The mode 3 target effect is spawned before the type check, so it also appears for types
        // 6 and up.
        if (difficulty == 3 && j == highlightColor) {
            int k = boardX + cellOffsetX2[i] + 16;
            int l = boardY + cellOffsetY[i] + 16;
            addObject(new Sprite2(1, bonusSprite, new int[] { 0, j }, k, l, 32, 21));
        }
        // Only types 0 to 5 count toward scores and per-type totals.
        if (j >= 6) {
            return;
        }
        scoreK++;
        nameOffsetA++;
        bestScore2++;
        hitCounts[j]++;
        colorDelays[j]++;
        // In mode 3, collecting slotMax tiles of the highlighted type marks the current category 3
        // level as done.
        if (difficulty == 3 && j == highlightColor && hitCounts[highlightColor] >= slotMax) {
            hideSidebar = true;
            categoryThreeProgress[category3Level] = 1;
        }
    }

    private static void spreadAlongLine(int col, int row, boolean flag, int moveNum) {
        bestTimeA++;
        totalCost += 5 * hintDelay;
        if (flag) {
            cursorX2 = 0;
            // A row blast widens the dirty range to the full width. The column branch below does
            // the same for height.
            cursorDX = boardCols;
            for (int i1 = 0; i1 < boardCols; i1++) {
                int k1 = i1 + row * 7;
                if (board[k1] == 25 || isBlockedValue(board[k1])) {
                    continue;
                }
                // A cell is counted only on its first visit in a spread.
                if (cellDelay[k1] == 0) {
                    countCell(k1);
                }
                // cellCooldown keeps the earliest moveNum. It is a byte, so moveNum above 127
                // wraps; each chained special adds 5.
                if (cellCooldown[k1] == 0 || cellCooldown[k1] > moveNum) {
                    cellCooldown[k1] = (byte) moveNum;
                }
                // cellDelay keeps the smallest moveSpeed seen, and a chain only recurses when a
                // cell's delay is first set or lowered. With moveSpeed only rising, each special
                // fires once per spread.
                if (cellDelay[k1] == 0 || cellDelay[k1] > moveSpeed) {
                    cellDelay[k1] = moveSpeed;
                    bumpSpreadTick();
                    cellHits[k1] = 2;
                    // Bits 0xf00 mark an area special and bit 0x1000 a line special. Area takes
                    // precedence when both are set.
                    if ((board[k1] & 0xf00) != 0) {
                        spreadAround(i1, row, moveNum + 5);
                    } else if ((board[k1] & 0x1000) != 0) {
                        spreadAlongLine(i1, row, false, moveNum + 5);
                    }
                }
            }

        } else {
            cursorY = 0;
            cursorDY = boardHeight;
            for (int j1 = 0; j1 < boardHeight; j1++) {
                int l1 = col + j1 * 7;
                if (board[l1] == 25 || isBlockedValue(board[l1])) {
                    continue;
                }
                if (cellDelay[l1] == 0) {
                    countCell(l1);
                }
                if (cellCooldown[l1] == 0 || cellCooldown[l1] > moveNum) {
                    cellCooldown[l1] = (byte) moveNum;
                }
                if (cellDelay[l1] == 0 || cellDelay[l1] > moveSpeed) {
                    cellDelay[l1] = moveSpeed;
                    bumpSpreadTick();
                    // Column hits are marked 1, row and area hits 2.
                    cellHits[l1] = 1;
                    if ((board[l1] & 0xf00) != 0) {
                        spreadAround(col, j1, moveNum + 5);
                    } else if ((board[l1] & 0x1000) != 0) {
                        spreadAlongLine(col, j1, true, moveNum + 5);
                    }
                }
            }

        }
    }

    private static void spreadAround(int col, int row, int moveNum) {
        bestTimeB++;
        totalCost += 5 * hintDelay;
        // The 3 by 3 area is clamped to the board. Example: col 0 on a 5-wide board covers cols 0
        // and 1; col 4 covers 3 and 4.
        int col1 = col > 0 ? col - 1 : 0;
        int col2 = col == boardCols - 1 ? col : col + 1;
        int row1 = row > 0 ? row - 1 : 0;
        int row2 = row == boardHeight - 1 ? row : row + 1;
        for (int i2 = col1; i2 <= col2; i2++) {
            for (int j2 = row1; j2 <= row2; j2++) {
                int l2 = i2 + j2 * 7;
                if (board[l2] == 25 || isBlockedValue(board[l2])) {
                    continue;
                }
                if (cellDelay[l2] == 0) {
                    countCell(l2);
                }
                if (cellCooldown[l2] == 0 || cellCooldown[l2] > moveNum) {
                    cellCooldown[l2] = (byte) moveNum;
                }
                if (cellDelay[l2] == 0 || cellDelay[l2] > moveSpeed) {
                    cellDelay[l2] = moveSpeed;
                    bumpSpreadTick();
                    cellHits[l2] = 2;
                    if ((board[l2] & 0xf00) != 0) {
                        spreadAround(i2, j2, moveNum + 5);
                    } else if ((board[l2] & 0x1000) != 0) {
                        // A line special set off by an area blast picks row or column at random.
                        spreadAlongLine(i2, j2, randomInt(2) != 0, moveNum + 5);
                    }
                }
            }

        }

    }

    private static void spreadCell(int i) {
        // Only cells that were hit, are not yet stamped and are not blocked start a spread.
        if (cellHits[i] == 0 || cellDelay[i] != 0 || isBlockedValue(board[i])) {
            return;
        }
        int j = i % 7;
        int i1 = i / 7;
        // A source cell always gets a nonzero cooldown, so later checks for 0 do not treat it as
        // unvisited.
        if (cellCooldown[i] == 0) {
            cellCooldown[i] = 1;
        }
        cellDelay[i] = moveSpeed;
        bumpSpreadTick();
        if ((board[i] & 0xf00) != 0) {
            spreadAround(j, i1, 5);
            cellMarks2[i] = 127;
        } else if ((board[i] & 0x1000) != 0) {
            spreadAlongLine(j, i1, true, 5);
            cellMarks2[i] = 127;
        }
        countCell(i);
        // cursorX2 and cursorY are inclusive lower bounds; cursorDX and cursorDY are exclusive
        // upper bounds, hence j + 1 and i1 + 1.
        if (j < cursorX2) {
            cursorX2 = j;
        }
        if (j + 1 > cursorDX) {
            cursorDX = j + 1;
        }
        if (i1 < cursorY) {
            cursorY = i1;
        }
        if (i1 + 1 > cursorDY) {
            cursorDY = i1 + 1;
        }
    }

    private static void addMultiplierSprites(int amount, int x, int y) {
        playSoundEffect(5);
        // scaleFactor is multiplied, not added, so each marker compounds the last one.
        scaleFactor *= amount;
        Sprite2 sprite2;
        // The frame is amount - 2, so amount is expected to be at least 2. The second sprite sits
        // 16 pixels up and left.
        addObject(sprite2 = new Sprite2(1, new int[] { amount - 2 }, sprites[37], x, y));
        x -= 16;
        y -= 16;
        Sprite2 sprite2_1;
        addObject(sprite2_1 = new Sprite2(1, new int[] { 1 }, sprites[38], x, y));
    }

    private static void addGainSprite(int amount, int x, int y) {
        // Zero or negative gains draw nothing and change no totals.
        if (amount <= 0)
            return;
        // Flag 1 is set only while the sprite is built, then put back to 0.
        hudFont.setPalette(1);
        // Mode 1 shows the gain with extra parameters and does not add it to bestLevel or
        // dragCount.
        if (difficulty == 1) {
            Sprite2 sprite2;
            insertObject(sprite2 = new Sprite2(4, new int[] { amount, 0, 10, 220, 310 }, hudFont,
                    x, y), 100);
        } else {
            Sprite2 sprite2_1;
            insertObject(sprite2_1 = new Sprite2(2, new int[] { amount, 0, 0 }, hudFont, x, y),
                    100);
            bestLevel += amount;
            // While isPaused2 is set, dragCount holds only the latest gain instead of a running
            // sum.
            if (isPaused2) {
                dragCount = amount;
            } else {
                dragCount += amount;
            }
        }
        hudFont.setPalette(0);
    }

    private static void updateClearing() {
        // These two are set only on the frame that runs the setup and stay -1 on every later
        // frame. So the extra sprites chosen from them in phase 2 appear only for cells revealed
        // on that first frame.
        int cursorRow = -1;
        int cursorColumn = -1;
        // Queued moves are applied before the waitFrames check, so they still go through while
        // updates are paused.
        applyQueuedMoves();
        if (waitFrames > 0) {
            --waitFrames;
            return;
        }
        // pendingAnim is the phase counter and rises by one every frame. A value of 1 is the setup
        // frame and is bumped to 2 at once. Phase 2 counts down cooldowns, phase 3 counts down
        // delays, and 3 or more with no active objects finishes the turn.
        ++pendingAnim;
        if (pendingAnim == 1) {
            pendingAnim = 2;
            for (int i = 0; i < 49; ++i) {
                cellDelay[i] = 0;
                cellCooldown[i] = 0;
                // Marks from the previous turn survive a turn with no blocks.
                if (blockCount != 0) {
                    cellMarks2[i] = 0;
                }
            }
            cursorX2 = boardCols;
            cursorDX = 0;
            cursorY = boardHeight;
            cursorDY = 0;
            moveSpeed = (byte)7;
            totalCost = 0;
            scaleFactor = 1;
            int n = 0;
            while (n < blockCount) {
                // Only lengths 3, 4 and 5 are tallied; longer blocks count in none of these.
                switch (blockSizes[n]) {
                    case 3: {
                        ++bestTimeF;
                        break;
                    }
                    case 4: {
                        ++bestTimeG;
                        break;
                    }
                    case 5: {
                        ++bestTimeH;
                        break;
                    }
                }
                ++n;
            }
            if (blockCount > 1) {
                ++multiBlockTurns;
                if (maxBlockCount < blockCount) {
                    maxBlockCount = blockCount;
                }
                if (openedLevels < blockCount) {
                    openedLevels = blockCount;
                }
            }
            if (difficulty == 0 || difficulty == 1 || difficulty == 2 || difficulty == 3 || difficulty == 7 || difficulty == 6 || difficulty == 8) {
                if (blockCount == 0) {
                    // With no blocks the cost is a base of four units plus one per hit cell. For
                    // example, 3 hit cells give 7 * hintDelay.
                    totalCost = 4 * hintDelay;
                    for (int i = 0; i < 49; ++i) {
                        if (cellHits[i] == 0) continue;
                        totalCost += hintDelay;
                    }
                } else if (isSpecial) {
                    int hitCount = 0;
                    for (int i = 0; i < 49; ++i) {
                        if (cellHits[i] == 0) continue;
                        ++hitCount;
                    }
                    // Here block lengths are ignored and only the number of hit cells counts.
                    totalCost = hitCount * hintDelay;
                } else {
                    // each block weighs 4^(length - 3)
                    int weight = 0;
                    for (int block = 0; block < blockCount; ++block) {
                        int factor = 1;
                        for (int t = blockSizes[block] - 3; t > 0; --t) {
                            factor *= 4;
                        }
                        weight += factor;
                    }
                    // Example: blocks of 3 and 4 give weight 1 + 4 = 5. With animStep 1 the cost
                    // is (2 * 5 + 0) * hintDelay = 10 * hintDelay, so the block count multiplies
                    // the whole weight.
                    totalCost = (blockCount * weight + animStep - 1) * hintDelay;
                }
            }
            cursorRow = -1;
            for (int t = 0; t < blockCount; ++t) {
                int blockLen = blockSizes[t];
                int marked = 0;
                cursorColumn = -1;
                int col;
                int row;
                // Orientation 2 walks along a row in steps of 1. Any other value walks down a
                // column in steps of 7, which is why the offsets below are multiples of 7.
                if (blockOrient[t] == 2) {
                    for (int i = 0; i < blockLen; ++i) {
                        GameCanvas.spreadCell(blockStarts[t] + i);
                        // At most one cell per block takes this mark: the first one matching
                        // hintCellA or firstSelected. It applies only when animStep is 1 and the
                        // block is longer than 3.
                        if (blockLen > 3 && animStep == 1 && marked == 0 && (blockStarts[t] + i == hintCellA || blockStarts[t] + i == firstSelected)) {
                            cellMarks2[blockStarts[t] + i] = (byte)blockLen;
                            marked = 1;
                        }
                        if (animStep != 1 || isSpecial || difficulty == 4 || blockCount <= 1 || blockStarts[t] + i != hintCellA && blockStarts[t] + i != firstSelected || cursorRow != -1) continue;
                        cursorRow = blockStarts[t] + i;
                    }
                    // Without a matching selected cell, the mark goes to a fixed cell near the
                    // middle: the second cell for length 4, the third for 5 or 6, and the fourth
                    // for 7. Length 4 marks 4 and longer blocks mark 7.
                    if (blockLen > 3 && marked == 0) {
                        switch (blockLen) {
                            case 4: {
                                cellMarks2[blockStarts[t] + 1] = 4;
                                break;
                            }
                            case 5: 
                            case 6: {
                                cellMarks2[blockStarts[t] + 2] = 7;
                                break;
                            }
                            default: {
                                cellMarks2[blockStarts[t] + 3] = 7;
                            }
                        }
                    }
                    // cursorColumn is reset for each block, so after the loop it holds only the
                    // last block's centre cell.
                    if (animStep == 3) {
                        col = blockStarts[t];
                        switch (blockLen) {
                            case 3: 
                            case 4: {
                                cursorColumn = col + 1;
                                break;
                            }
                            case 5: 
                            case 6: {
                                cursorColumn = col + 2;
                                break;
                            }
                            default: {
                                cursorColumn = col + 3;
                            }
                        }
                    }
                } else {
                    for (int i = 0; i < blockLen; ++i) {
                        GameCanvas.spreadCell(blockStarts[t] + i * 7);
                        if (blockLen > 3 && animStep == 1 && marked == 0 && (blockStarts[t] + i * 7 == hintCellA || blockStarts[t] + i * 7 == firstSelected)) {
                            cellMarks2[blockStarts[t] + i * 7] = (byte)blockLen;
                            marked = 1;
                        }
                        if (animStep != 1 || isSpecial || difficulty == 4 || blockCount <= 1 || blockStarts[t] + i * 7 != hintCellA && blockStarts[t] + i * 7 != firstSelected || cursorRow != -1) continue;
                        cursorRow = blockStarts[t] + i * 7;
                    }
                    if (blockLen > 3 && marked == 0) {
                        switch (blockLen) {
                            case 4: {
                                cellMarks2[blockStarts[t] + 7] = 4;
                                break;
                            }
                            case 5: 
                            case 6: {
                                cellMarks2[blockStarts[t] + 14] = 7;
                                break;
                            }
                            default: {
                                cellMarks2[blockStarts[t] + 21] = 7;
                            }
                        }
                    }
                    if (animStep == 3) {
                        col = blockStarts[t];
                        switch (blockLen) {
                            case 3: 
                            case 4: {
                                cursorColumn = col + 7;
                                break;
                            }
                            case 5: 
                            case 6: {
                                cursorColumn = col + 14;
                                break;
                            }
                            default: {
                                cursorColumn = col + 21;
                            }
                        }
                    }
                }
                if (cursorColumn == -1) continue;
                col = cursorColumn % 7;
                row = cursorColumn / 7;
                // Cells are 32 px apart and sprites sit at the cell centre. For example, cell 10
                // (column 3, row 1) lands at boardX + 112, boardY + 48.
                int cellX = boardX + col * 32 + 16;
                int cellY = boardY + row * 32 + 16;
                Sprite2 spr = new Sprite2(2, new int[]{514, 7, 1}, fontSprite, cellX, cellY);
                insertObject(spr, 51);
            }
            for (int i = 0; i < 49; ++i) {
                GameCanvas.spreadCell(i);
            }
            if (scoreK > bestTimeE) {
                bestTimeE = scoreK;
            }
            totalBlocks += blockCount;
            for (int i = 0; i < blockCount; ++i) {
                // The raw value of a block's first cell is used, so a first cell carrying any flag
                // bits reads 6 or more and is not counted.
                int t = board[blockStarts[i]];
                if (t >= 6) continue;
                ++tileCountsC[t];
            }
            if (blockCount >= 1) {
                int sound = 7;
                int longest = 0;
                for (int i = 0; i < blockCount; ++i) {
                    if (blockSizes[i] <= longest) continue;
                    longest = blockSizes[i];
                }
                if (longest > 3) {
                    sound = 8;
                }
                // Sound 8 plays when any block is longer than 3; otherwise sound 7 plays.
                playSoundEffect(sound);
            }
        }
        // In this mode the method returns here every frame, so phases 2 and 3 never run and
        // easeCellPositions is skipped. The turn finishes on the frame pendingAnim reaches 3.
        if (difficulty == 6 && hideSidebar) {
            if (pendingAnim == 3) {
                totalCost *= scaleFactor;
                // The sum of two coordinates is halved. For example, with cursorX2 4 and cursorDX
                // 2 the x offset is 6 * 32 / 2 = 96.
                GameCanvas.addGainSprite(totalCost, boardX + (cursorX2 + cursorDX) * 32 / 2, boardY + (cursorY + cursorDY) * 32 / 2);
                pendingIntro = false;
                if (antiHitMark >= 0) {
                    categorySixProgress[antiHitMark] = 1;
                }
                GameCanvas.syncRecordStore(true);
                pendingAnim = 0;
                flashTimer = 0;
                GameCanvas.clearObjects();
                GameCanvas.changeSubState(6);
                GameCanvas.drawClippedBackground(212, 296, 20, 18);
            }
            return;
        }
        if (difficulty == 6 && pendingIntro) {
            if (pendingAnim == 2) {
                int titleId = 416 + antiHitMark;
                GameCanvas.setPanelTitle(GameCanvas.getString(titleId));
                GameCanvas.startScreen(1);
                GameCanvas.setPanelTitle(GameCanvas.getString(titleId));
                GameCanvas.setMessage(GameCanvas.getString(75));
                GameCanvas.setFooter(GameCanvas.getString(508));
                GameCanvas.computePanelTargetHeight();
                GameCanvas.setPanelMode(5, 5);
            } else {
                pendingIntro = false;
                GameCanvas.startLevelLoading();
            }
        }
        if (pendingAnim == 2) {
            for (int i = 0; i < 49; ++i) {
                // Only cells with a delay and a positive cooldown take part. Each counts down by
                // one per frame and is revealed on the frame it reaches zero.
                if (cellDelay[i] == 0 || cellCooldown[i] <= 0) continue;
                cellCooldown[i]--;
                // Setting 1 rather than 2 is deliberate. The increment at the top brings it back
                // to 2 next frame, so phase 2 repeats while any cooldown is still counting and
                // moves on to 3 once all reach zero.
                pendingAnim = 1;
                if (cellCooldown[i] != 0) continue;
                int col = i % 7;
                int row = i / 7;
                int cellX = boardX + col * 32 + 16;
                int cellY = boardY + row * 32 + 16;
                int t;
                Sprite2 spr;
                // t is assigned in this test and reused below, so the type count drops only for
                // plain types 0 to 5.
                if ((t = board[i] & 0xFF) < 6) {
                    spr = new Sprite2(1, new int[]{0}, sprites[39 + t], cellX, cellY);
                    insertObject(spr, 1);
                    // Mark 4 uses menuSprite and marks 5 to 7 use bonus frame 1. Any other mark
                    // falls back to the plain bonus frame.
                    if (cellMarks2[i] <= 3 || cellMarks2[i] > 7) {
                        spr = new Sprite2(1, new int[]{0, t}, bonusSprite, cellX, cellY);
                        insertObject(spr, 1);
                    } else if (cellMarks2[i] == 4) {
                        Sprite2 spr2 = new Sprite2(1, new int[]{0}, menuSprite, cellX, cellY);
                        insertObject(spr2, 1);
                        if (cursorColumn == -1 && cursorRow == -1) {
                            spr = new Sprite2(2, new int[]{516, 9, 1}, fontSprite, cellX, cellY);
                            insertObject(spr, 51);
                        }
                    } else {
                        Sprite2 spr2 = new Sprite2(1, new int[]{1, t}, bonusSprite, cellX, cellY);
                        insertObject(spr2, 1);
                        if (cursorColumn == -1 && cursorRow == -1) {
                            spr = new Sprite2(2, new int[]{512, 9, 1}, fontSprite, cellX, cellY);
                            insertObject(spr, 51);
                        }
                    }
                    if (cursorRow == i && cursorColumn == -1) {
                        spr = new Sprite2(2, new int[]{513, 7, 1}, fontSprite, cellX, cellY);
                        insertObject(spr, 51);
                    }
                }
                if (cellHits[i] == 0) continue;
                if ((board[i] & 0xF00) != 0) {
                    playSoundEffect(14);
                } else if ((board[i] & 0x1000) != 0) {
                    int frame = cellHits[i] == 1 ? 0 : 2;
                    spr = new Sprite2(1, new int[]{frame}, sprites[30], cellX, cellY);
                    addObject(spr);
                    spr = new Sprite2(1, new int[]{frame + 1}, sprites[30], cellX, cellY);
                    addObject(spr);
                    playSoundEffect(14);
                }
                if (t < 6) {
                    typeCounts[t] = typeCounts[t] - 1;
                }
                // Bit 0x8000 flags the cell as revealed this turn. It is cleared for every cell
                // before the end-of-turn searches, which treat any value of 6 or more as not
                // plain.
                board[i] = board[i] | 0x8000;
            }
        }
        if (pendingAnim == 3) {
            // When any of these key bits is set, every pending delay is cut to 1, so the whole
            // reveal ends in this frame's pass.
            if ((keyFlags & 0x4020) != 0) {
                for (int i = 0; i < 49; ++i) {
                    if (cellDelay[i] <= 0) continue;
                    cellDelay[i] = 1;
                }
            }
            for (int i = 0; i < 49; ++i) {
                if (cellDelay[i] <= 0) continue;
                // Likewise, 2 here comes back as 3 next frame. When no delay remains the value
                // stays 3, and the finishing step below runs in this same frame.
                pendingAnim = 2;
                cellDelay[i] = (byte)(cellDelay[i] - 1);
                // Reveal work happens only while isRevealing is set, and only on the frame the
                // delay reaches zero.
                if (!isRevealing || cellDelay[i] != 0) continue;
                int col = i % 7;
                int row = i / 7;
                int cellX = boardX + col * 32;
                int cellY = boardY + row * 32;
                ++cellAge[i];
                if (cellAge[i] > emptyCount) {
                    emptyCount = cellAge[i];
                }
                if (cellAlive[i] > 0) {
                    Sprite2 stoneSprite = new Sprite2(1, new int[]{0}, sprites[34], cellX, cellY);
                    addObject(stoneSprite);
                    activateObject(stoneSprite);
                    cellAlive[i] = (byte)(cellAlive[i] - 1);
                    if (cellAlive[i] == 0) {
                        // A cell with no item gets item 20 only if all three hold: the mode allows
                        // it, timeLeft is below half of maxEnergy, and randomInt(100) comes out
                        // under 5.
                        if (cellFlags2[i] == -1 && !(!bonusEnabled[difficulty] || timeLeft >= maxEnergy / 2 || randomInt(100) >= 5)) {
                            cellFlags2[i] = 20;
                        }
                        if (difficulty == 2) {
                            ++collectedCount;
                            // The goal triggers once, on the exact count; later collections do not
                            // set it again.
                            if (collectedCount == stepsGoal) {
                                hideSidebar = true;
                                categoryTwoProgress[category2Level] = (byte)1;
                            }
                        }
                        sprites[34].drawFrame(screenGraphics, 3, cellX, cellY, 0, 0, 0);
                    }
                } else {
                    Sprite2 stoneSprite = new Sprite2(1, new int[]{1}, sprites[34], cellX, cellY);
                    addObject(stoneSprite);
                    activateObject(stoneSprite);
                }
                playSoundEffect(-2);
                if (cellFlags2[i] < 0) continue;
                int iv = cellFlags2[i];
                cellX += 16;
                cellY += 16;
                if (iv == 20) {
                    // energy refill
                    timeLeft += maxEnergy / 4;
                    if (timeLeft > maxEnergy) {
                        timeLeft = maxEnergy;
                    }
                    playSoundEffect(11);
                    Sprite2 spr = new Sprite2(1, new int[]{0}, sprites[35], cellX, cellY);
                    spr.startDelay = 3;
                    addObject(spr);
                    activateObject(spr);
                    waitFrames = 5;
                    cellFlags2[i] = -1;
                    continue;
                }
                // Each handled item resets cellFlags2 to -1 so it cannot fire twice, and pauses
                // updates through waitFrames.
                if (iv == 768) {
                    GameCanvas.addMultiplierSprites(4, cellX, cellY);
                    waitFrames = 5;
                    cellFlags2[i] = -1;
                    continue;
                }
                if (iv == 512) {
                    GameCanvas.addMultiplierSprites(3, cellX, cellY);
                    waitFrames = 5;
                    cellFlags2[i] = -1;
                    continue;
                }
                if (iv == 256) {
                    GameCanvas.addMultiplierSprites(2, cellX, cellY);
                    waitFrames = 5;
                    cellFlags2[i] = -1;
                    continue;
                }
                if (iv == 30) {
                    playSoundEffect(12);
                    Sprite2 spr = new Sprite2(1, new int[]{antiHitMark}, sprites[36], cellX, cellY);
                    spr.scale = 65536;
                    spr.startDelay = 3;
                    addObject(spr);
                    spr = new Sprite2(0, 20, sprites[29], 0, cellX, cellY, -1);
                    addObject(spr);
                    waitFrames = 20;
                    cellFlags2[i] = -1;
                    hideSidebar = true;
                    GameCanvas.drawClippedBackground(212, 296, 20, 18);
                    continue;
                }
                playSoundEffect(12);
                // Any other value is used as an index into rowOffsets2 and cooldowns, so it must
                // be 0 to 4.
                int idx = rowOffsets2[iv];
                int delay = -1;
                // Only the first pickup of a slot sets its cooldown to 30 and passes delay 10;
                // later pickups pass -1.
                if (cooldowns[iv] == 0) {
                    cooldowns[iv] = 30;
                    delay = 10;
                }
                Sprite2 spr = new Sprite2(5, new int[]{idx, 13, iv, 9, delay}, sprites[33], cellX, cellY);
                spr.startDelay = 3;
                insertObject(spr, 90);
                activateObject(spr);
                spr = new Sprite2(0, 10, sprites[29], 0, cellX, cellY, -1);
                addObject(spr);
                // complete once all five slots have been collected
                byte completeCheck = 1;
                for (int slot = 0; slot < 5; ++slot) {
                    if (cooldowns[slot] != 0) continue;
                    completeCheck = 0;
                }
                board[i] = 26;
                cellHits[i] = 0;
                cellLayer[i] = 2;
                GameCanvas.drawTileBase(screenGraphics, i, boardX + cellOffsetX2[i], boardY + cellOffsetY[i]);
                // Completion sets a longer pause of 50, and the continue skips the usual 5.
                if (completeCheck != 0) {
                    waitFrames = 50;
                    bonusRound = true;
                    hideSidebar = true;
                    GameCanvas.drawClippedBackground(212, 296, 20, 18);
                    categoryZeroProgress[category0Level] = (byte)1;
                    for (int n = 0; n < 6; ++n) {
                        int randomY = 20 + GameCanvas.randomInt(200);
                        int randomX = 40 + GameCanvas.randomInt(240);
                        Sprite2 sprite2 = new Sprite2(0, 5, sprites[39 + n], 0, randomY, randomX, -1);
                        sprite2.startDelay = 10 + n * 5;
                        addObject(sprite2);
                    }
                    playSoundEffect(12);
                    continue;
                }
                waitFrames = 5;
            }
        }
        // Values above 3 occur while waiting on activeCount, since each frame adds one more. That
        // is why the test is >= rather than ==.
        if (pendingAnim >= 3 && activeCount == 0) {
            totalCost *= scaleFactor;
            GameCanvas.addGainSprite(totalCost, boardX + (cursorX2 + cursorDX) * 32 / 2, boardY + (cursorY + cursorDY) * 32 / 2);
            if (difficulty == 1 && bestLevel + totalCost >= bonusLevel) {
                hideSidebar = true;
                categoryOneProgress[category1Level] = (byte)1;
            }
            if (difficulty == 8) {
                lastScore = bestLevel;
                // dataA needs an entry at currentLevel + 1. Returning here skips the tile upgrades
                // and leaves subState unchanged.
                if (bestLevel >= dataA[currentLevel + 1]) {
                    hideSidebar = true;
                    pendingAnim = 0;
                    flashTimer = 0;
                    GameCanvas.changeSubState(6);
                    GameCanvas.drawClippedBackground(212, 296, 20, 18);
                    return;
                }
            }
            // The reveal bit must be cleared first, or revealed cells would fail the plain-tile
            // test below.
            for (int i = 0; i < 49; ++i) {
                board[i] = board[i] & 0xFFFF7FFF;
            }
            if (animStep == 1 && !isSpecial) {
                for (int t = 0; t < blockCount; ++t) {
                    int blockLen = blockSizes[t];
                    if (blockLen < 4) continue;
                    // search outward from the middle of the block for a plain tile
                    int pos = blockLen / 2;
                    int dir = -1;
                    int targetCell = -1;
                    while (true) {
                        if (blockOrient[t] == 2) {
                            targetCell = blockStarts[t] + pos;
                        } else {
                            targetCell = blockStarts[t] + pos * 7;
                        }
                        if (board[targetCell] < 0 || board[targetCell] >= 6) {
                            targetCell = -1;
                            pos += dir;
                            // Example: for length 5 the positions tried are 2, 1, 3, 0, 4. The
                            // search stops at the first plain tile or when it steps outside the
                            // block.
                            dir = dir < 0 ? 1 - dir : -1 - dir;
                        }
                        if (pos < 0 || pos >= blockLen) break;
                        if (targetCell == -1) continue;
                        break;
                    }
                    if (targetCell == -1) continue;
                    // Length 4 gets 4096 with sound 13, and length 5 or more gets 128 with sound
                    // 15. The type byte is kept and cellHits is cleared, so the cell survives the
                    // sweep at the end.
                    int miscBits = 4096;
                    if (blockLen >= 5) {
                        miscBits = 128;
                    }
                    if (miscBits == 4096) {
                        playSoundEffect(13);
                    } else {
                        playSoundEffect(15);
                    }
                    int type = board[targetCell] & 0xFF;
                    board[targetCell] = type | miscBits;
                    cellHits[targetCell] = 0;
                    GameCanvas.queueHint(board[targetCell]);
                }
                if (difficulty != 4 && blockCount > 1) {
                    // start at a random cell of a random block and walk on until a plain tile is found
                    int t = GameCanvas.randomInt(blockCount);
                    int pos = GameCanvas.randomInt(blockSizes[t]);
                    int startT2 = t;
                    int startPos2 = pos;
                    while (true) {
                        int cell;
                        if (blockOrient[t] == 2) {
                            cell = blockStarts[t] + pos;
                        } else {
                            cell = blockStarts[t] + pos * 7;
                        }
                        // The walk wraps from a block's last cell to the next block, and from the
                        // last block back to the first. If it returns to the start without finding
                        // a plain tile, nothing changes.
                        boolean hasCell = board[cell] >= 0 && board[cell] < 6;
                        if (!hasCell) {
                            if (++pos >= blockSizes[t]) {
                                pos = 0;
                                if (++t >= blockCount) {
                                    t = 0;
                                }
                            }
                            if (pos != startPos2 || t != startT2) continue;
                        }
                        if (hasCell) {
                            // Unlike the upgrades above, this replaces the whole value with 21 and
                            // drops the tile type.
                            board[cell] = 21;
                            playSoundEffect(13);
                            cellHits[cell] = 0;
                            GameCanvas.queueHint(board[cell]);
                        }
                        break;
                    }
                }
            } else if (difficulty != 4 && animStep == 3 && !isSpecial) {
                // For animStep 3, every block of any length gets its centre-most plain tile
                // upgraded, keeping the type and adding 0xF00.
                for (int t = 0; t < blockCount; ++t) {
                    int blockLen = blockSizes[t];
                    int pos = blockLen / 2;
                    int dir = -1;
                    int targetCell = -1;
                    while (true) {
                        if (blockOrient[t] == 2) {
                            targetCell = blockStarts[t] + pos;
                        } else {
                            targetCell = blockStarts[t] + pos * 7;
                        }
                        if (board[targetCell] < 0 || board[targetCell] >= 6) {
                            targetCell = -1;
                            pos += dir;
                            dir = dir < 0 ? 1 - dir : -1 - dir;
                        }
                        if (pos < 0 || pos >= blockLen) break;
                        if (targetCell == -1) continue;
                        break;
                    }
                    if (targetCell == -1) continue;
                    playSoundEffect(13);
                    int type = board[targetCell] & 0xFF;
                    board[targetCell] = type | 0xF00;
                    cellHits[targetCell] = 0;
                    GameCanvas.queueHint(board[targetCell]);
                }
            }
            // Cells still holding hits become 25. Upgraded cells were given cellHits 0 above, so
            // they are spared.
            for (int i = 0; i < 49; ++i) {
                if (cellHits[i] == 0) continue;
                board[i] = 25;
            }
            isSpecial = false;
            pendingAnim = 0;
            subState = 4;
        }
        GameCanvas.easeCellPositions(2);
    }

    /**
     * A cell at 26 is reopened only when its cellFlags2 is 0 to 4; otherwise the method returns
     * and the cell is left unchanged. Plain types get a tile sprite and a bonus sprite, and a
     * reopened cell always ends at 25.
     */
    private static void openCell(int index) {
        if (board[index] == 26) {
            if (cellFlags2[index] < 0 || cellFlags2[index] >= 5) {
                return;
            }
            board[index] = 0;
        }
        int type;
        if ((type = board[index] & 0xFF) < 6) {
            int cellX = boardX + cellOffsetX2[index] + 16;
            int cellY = boardY + cellOffsetY[index] + 16;
            Sprite2 spr = new Sprite2(1, new int[]{0}, sprites[39 + type], cellX, cellY);
            addObject(spr);
            spr = new Sprite2(1, new int[]{0, type}, bonusSprite, cellX, cellY);
            addObject(spr);
        }
        board[index] = 25;
    }

    /**
     * Cells at 26 are skipped; others get the frame-2 sprite and are set to 25.
     */
    private static void markCell(int cellIndex) {
        if (board[cellIndex] == 26) {
            return;
        }
        int cellX = boardX + cellOffsetX2[cellIndex];
        int cellY = boardY + cellOffsetY[cellIndex];
        Sprite2 spr = new Sprite2(1, new int[]{2}, sprites[34], cellX, cellY);
        addObject(spr);
        board[cellIndex] = 25;
    }

    /**
     * Uses the same sprite as markCell but with startDelay 10, and the board value is not changed.
     */
    private static void markCellDelayed(int cellIndex) {
        if (board[cellIndex] == 26) {
            return;
        }
        int cellX = boardX + cellOffsetX2[cellIndex];
        int cellY = boardY + cellOffsetY[cellIndex];
        Sprite2 spr = new Sprite2(1, new int[]{2}, sprites[34], cellX, cellY);
        spr.startDelay = 10;
        addObject(spr);
    }

    // =========================================================================
    // Game loop implementation
    // =========================================================================

    private static void updateLevelWonSweep() {
        pendingAnim++;
        if (pendingAnim == 1) {
            firstSelected = -1;
        }
        if (pendingAnim == 1) {
            playSoundEffect(9);
        }
        // Frame 1 adds bestLevel to pieceTotal in auto-play, and to checksum otherwise.
        if (pendingAnim == 1 && hideSidebar && autoPlay) {
            pieceTotal += bestLevel;
            computeRewardTier();
            needsRedraw2 = recordLevelResult();
            syncRecordStore(true);
        } else if (pendingAnim == 1 && hideSidebar && !autoPlay) {
            checksum += bestLevel;
        }
        if (pendingAnim < 2) {
            return;
        }
        if (pendingAnim < 100) {
            // walks the board from both ends at once: a cell and its mirror
            int t = pendingAnim - 2;
            int col = t % boardCols;
            int row = t / boardCols;
            int listLen = col + row * 7;
            int idx2 = boardCols - col - 1 + (boardHeight - row - 1) * 7;
            if (listLen <= idx2) {
                openCell(listLen);
                openCell(idx2);
                markCellDelayed(listLen);
                markCellDelayed(idx2);
            }
            int lagged;
            // This clearing pass follows the reset pass 18 frames behind, over the same cell
            // order. When the mirror index drops below the first index, the two ends have crossed
            // and the walk is over. On a 7x7 board that happens at lagged step 25, which is frame
            // 45. The jump to 203, or to 214 when difficulty is 8, then leads on to frames 215 and
            // 216.
            if ((lagged = pendingAnim - 2 - 18) >= 0) {
                int lagCol = lagged % boardCols;
                int lagRow = lagged / boardCols;
                int first = lagCol + lagRow * 7;
                int mirror;
                if ((mirror = boardCols - lagCol - 1 + (boardHeight - lagRow - 1) * 7) < first) {
                    if (difficulty != 8) {
                        pendingAnim = 203;
                        return;
                    }
                    pendingAnim = 214;
                    return;
                }
                cellAlive[first] = 0;
                cellAlive[mirror] = 0;
                displayTypes[first] = -1;
                displayTypes[mirror] = -1;
                return;
            }
        } else if (pendingAnim == 215) {
            if (hideSidebar) {
                clearObjects();
                return;
            }
        } else if (pendingAnim == 216) {
            changeSubState(46);
            pendingAnim = 0;
        }
    }

    private static void updateTimeUpSweep() {
        pendingAnim++;
        if (pendingAnim == 1) {
            needsRedraw2 = false;
            if (difficulty == 0) {
                for (int i = 0; i < 49; i++) {
                    // Cells with a score from 0 to 4 become 26, the same value loadPuzzleLevel gives
                    // cells outside the level area. Cells with -1 are skipped.
                    if (cellFlags2[i] != -1 && cellFlags2[i] < 5) {
                        board[i] = 26;
                        int ox = TILE_SIZE * (i % 7);
                        int oy = TILE_SIZE * (i / 7);
                        pushTiles(ox, oy, 200);
                        int sx = ox + boardX;
                        int sy = oy + boardY;
                        addObject(new Sprite2(1, new int[]{0}, sprites[34], sx, sy));
                    }
                }
                resetBoard();
            }
        }
        if (difficulty == 0) {
            if (pendingAnim == 4) {
                for (int i = 0; i < 49; i++) {
                    if (cellFlags2[i] != -1 && cellFlags2[i] < 5) {
                        int value = cellFlags2[i];
                        int ox = TILE_SIZE * (i % 7);
                        int oy = TILE_SIZE * (i / 7);
                        // Adding 16, half of TILE_SIZE, places the sprite at the tile centre.
                        int w = ox + (boardX + 16);
                        int h = oy + (boardY + 16);
                        insertObject(new Sprite2(5, new int[]{w, h, value, 100, 0}, sprites[33], w, h), 90);
                    }
                }
            }
        } else if (pendingAnim >= 2 && pendingAnim < 30) {
            // Frames 2 to 29 give 28 steps. On a 7x7 board the ends meet at step 24 (cell 24), so
            // any board up to 7x7 is fully covered.
            int t = pendingAnim - 2;
            int col = t % boardCols;
            int row = t / boardCols;
            int listLen = col + row * 7;
            int idx2 = boardCols - col - 1 + (boardHeight - row - 1) * 7;
            if (listLen <= idx2) {
                markCell(listLen);
                markCell(idx2);
            }
            // pendingAnim is at least 2 here, so this block always runs. Each pair marked above is
            // cleared on the same frame.
            if ((t = pendingAnim - 2) >= 0) {
                col = t % boardCols;
                row = t / boardCols;
                listLen = col + row * 7;
                if ((idx2 = boardCols - col - 1 + (boardHeight - row - 1) * 7) < listLen) {
                    return;
                }
                cellAlive[listLen] = 0;
                cellAlive[idx2] = 0;
                displayTypes[listLen] = -1;
                displayTypes[idx2] = -1;
            }
        }
        if (pendingAnim == 30) {
            selectedIndex = 1;
            setState(2);
            changeMenu(cellSlots);
        }
    }

    /** Leaves the result screen: ends the run in auto-play, otherwise shows the status screen. */
    private static void leaveResults() {
        if (autoPlay) {
            stopSound();
            showLevelRewards();
            return;
        }
        startLevelLoading();
    }

    private static void showResults() {
        playSoundEffect(29);
        changeSubState(8);
        syncRecordStore(true);
    }

    /** Waits on the result screen for a key press, then moves on. */
    private static void tickResult() {
        pendingAnim++;
        redrawFlag = -1;
        if (autoPlay && pendingAnim == 1 && hintCount > 0) {
            playSoundEffect(18);
        }
        // The screen is left only after at least 10 frames and a key press. While waiting, a
        // dialog queued by the previous pass is opened by setting key 21 and restarting the count.
        if (pendingAnim < 10 || keyState == 0) {
            if (pendingReturn) {
                pendingReturn = false;
                redrawFlag = -1;
                cursorDirty = -1;
                pendingAnim = 0;
                changeSubState(21);
            }
            return;
        }
        stopSound();
        resetTileCounts();
        if (!autoPlay) {
            redrawFlag = -1;
            cursorDirty = -1;
            pendingAnim = 0;
            determineAchievementToShow();
            // Levels other than 0 and 64 queue a dialog for the next tick instead of leaving at
            // once.
            if (pendingAchievement != 0 && pendingAchievement != 64) {
                pendingReturn = true;
                return;
            }
            leaveResults();
            return;
        }
        // In auto-play, a gameMode of -1 leaves straight away.
        if (gameMode == -1) {
            leaveResults();
            return;
        }
        redrawFlag = -1;
        cursorDirty = -1;
        pendingAnim = 0;
        determineAchievementToShow();
        if (pendingAchievement >= 65 && levelNumber == 0) {
            openStoryScreen(1);
        }
    }

    // =========================================================
    // Drawing
    // =========================================================

    private static void paintLevelResults(Graphics screen) {
        // cursorDirty rebuilds the ranking and its text. redrawFlag separately repaints the
        // background and the tiles.
        if (cursorDirty != 0) {
            cursorDirty = 0;
            for (int i = 0; i < 6; i++) {
                rankIndex[i] = i;
            }
            // bubble sort of the six entries by hit count, highest first
            boolean sorted;
            do {
                sorted = true;
                // Swaps only happen on a strict less-than, so equal counts keep their index order.
                for (int i = 0; i < 5; i++) {
                    if (hitCounts[rankIndex[i]] < hitCounts[rankIndex[i + 1]]) {
                        sorted = false;
                        int tmp = rankIndex[i];
                        rankIndex[i] = rankIndex[i + 1];
                        rankIndex[i + 1] = tmp;
                    }
                }
            } while (!sorted);
            rankCount = 6;
            // Trailing zero counts are dropped, which relies on the sort putting them last. If all
            // six are zero, no columns are drawn.
            while (rankCount > 0 && hitCounts[rankIndex[rankCount - 1]] == 0) {
                rankCount--;
            }
            drawMenuBackground();
            drawTextBox(screenGraphics, 74, 173, true, fontSprite, getString(86), true);
            lineY = boardTop + 10;
            lineIndex = 0;
            // This row shifts right 32 pixels while hintCount is positive.
            int colOffset = hintCount > 0 ? 32 : 0;
            if (autoPlay) {
                // Rows are 17 pixels apart. lineIndex only advances when a row is drawn, so the
                // rows below move up when this one is skipped.
                drawOffsetRow(colOffset, lineY + lineIndex * 17, 105, formatCurrency(bestLevel));
                lineIndex++;
            } else if (difficulty != 4) {
                drawOffsetRow(colOffset, lineY + lineIndex * 17, 105, formatCurrency(bestLevel));
                lineIndex++;
            }
            if (autoPlay) {
                fontSprite.drawString(screenGraphics, getString(106), 22, lineY + lineIndex * 17, 0x4 | 0x10);
                fontSprite.drawString(screenGraphics, formatCurrency(pieceTotal), 218, lineY + lineIndex * 17, 0x8 | 0x10);
            } else {
                fontSprite.drawString(screenGraphics, getString(106), 22, lineY + lineIndex * 17, 0x4 | 0x10);
                fontSprite.drawString(screenGraphics, formatCurrency(checksum), 218, lineY + lineIndex * 17, 0x8 | 0x10);
            }
            lineIndex++;
            drawInfoRow(lineY + lineIndex * 17, 104,
                    new String(nameBytes, 0, formatNumber(nameOffsetA, 10, -1)));
            lineIndex++;
            drawInfoRow(lineY + lineIndex * 17, 107,
                    new String(nameBytes, 0, formatNumber(multiBlockTurns, 10, -1)));
            lineIndex++;
            drawInfoRow(lineY + lineIndex * 17, 88,
                    new String(nameBytes, 0, formatNumber(maxBlockCount, 10, -1)));
            lineIndex++;
            drawInfoRow(lineY + lineIndex * 17, 89,
                    new String(nameBytes, 0, formatNumber(nameOffsetD, 10, -1)));
            lineIndex++;
            for (int kk = 0; kk < rankCount; kk++) {
                // Spreads the entries evenly over 240 pixels. With 3 entries, x is 60, 120 and
                // 180.
                int xx = (kk + 1) * 240 / (rankCount + 1);
                int ii = hitCounts[rankIndex[kk]];
                fontSprite.drawString(screenGraphics, Integer.toString(ii), xx,
                        lineY + 10 + 136 + 0, 0x1 | 0x10);
            }
        }
        if (redrawFlag != 0) {
            redrawFlag = 0;
            screen.drawImage(backgroundImage, 0, 0, 0);
            drawLabel(screen, fontSprite, getString(78), 1);
            for (int kk = 0; kk < rankCount; kk++) {
                int xx = (kk + 1) * 240 / (rankCount + 1);
                drawTile(screen, rankIndex[kk], xx, lineY + 10 + 119 + 0, true);
            }
        }
    }

    private static void drawCollectionPage() {
        String str = getString(212);
        // Bit 0x40 of difficultyLevel treats every picture as done.
        if (categorySixProgress[levelNumber2] == 1 || (difficultyLevel & 0x40) != 0) {
            str = getString(213 + levelNumber2);
        }
        drawPanelWithIcon(screenGraphics, 160, 232, fontSprite, getString(bufferState),
                fontSprite, str, 216, 3, sprites[36],
                15, false, 10, levelNumber2 + 1, maxLevel);
        int y = boardTop + 10;
        for (int i = 0; i < 15; i++) {
            if (categorySixProgress[i] == 1 || (difficultyLevel & 0x40) != 0) {
                sprites[36].drawFrame(screenGraphics, 16 + i, 120, y + 3, 0, 0, 0);
            }
        }
        // Drawn after the loop so that the selected frame lies over the done marks.
        sprites[36].drawFrame(screenGraphics, 31 + levelNumber2, 120, y + 3, 0, 0, 0);
    }

    // =========================================================
    // Level loading
    // =========================================================

    /**
     * Loads the first level not yet cleared from the /d7 resource
     * and sets up board dimensions and initial cell state.
     */
    private static void loadPuzzleLevel() {
        category4Level = -1;
        // Clearing the last flag lets the search stop on level 14 again. The search never goes
        // past 14, so category4Level stays in 0 to 14.
        if (categoryFourProgress[14] == 1) {
            categoryFourProgress[14] = 0;
        }
        do {
            category4Level++;
        } while (category4Level < 14 && categoryFourProgress[category4Level] == 1);
        openLibrary("/d7", true);
        // Layout: byte 0 holds columns, byte 1 holds rows, then one byte per visible cell, row by
        // row. bi only advances inside the area.
        byte[] raw = getResourceData(category4Level, false);
        closeLibrary();
        boardCols = raw[0];
        boardHeight = raw[1];
        if (boardCols > 7) boardCols = 7;
        if (boardHeight > 7) boardHeight = 7;
        animLength = 6;
        int bi = 2;
        emptyCount = 0;
        for (int row = 0, i = 0; row < 7; row++) {
            for (int col = 0; col < 7; col++, i++) {
                cellMarks[i] = 0;
                cellAlive[i] = 1;
                cellAge[i] = 0;
                if (col >= boardCols || row >= boardHeight) {
                    board[i] = 26;
                } else {
                    board[i] = raw[bi++] & 0xff;
                    // Bit 0x40 becomes 0x1000 and bit 0x80 is kept, each combined with the low six
                    // bits. If both bits are set, the first rewrite has already cleared 0x80, so
                    // only 0x1000 survives.
                    if ((board[i] & 0x40) != 0) {
                        board[i] = board[i] & 0x3f | 0x1000;
                    }
                    if ((board[i] & 0x80) != 0) {
                        board[i] = board[i] & 0x3f | 0x80;
                    }
                }
                cellOffsetX2[i] = col * TILE_SIZE;
                cellOffsetY[i] = row * TILE_SIZE;
                targetX[i] = col * TILE_SIZE;
                targetY[i] = row * TILE_SIZE;
                displayTypes[i] = board[i];
                cellLayer[i] = 2;
            }
        }
        // Starts at -1 so that the first saveUndoState writes row 0.
        undoIndex = -1;
        savedIndex = -1;
        canRedo = true;
        movesValid = false;
        possibleMoves = 0;
        bestLevel = 0;
        levelIndex = category4Level;
        drawWidth = boardCols;
        drawHeight = boardHeight;
        // This is the last pixel of the grid. For example, 5 columns give 32 * 5 - 1 = 159.
        gridSpan = TILE_SIZE * drawWidth - 1;
        gridDepth = TILE_SIZE * drawHeight - 1;
    }

    // =========================================================
    // Undo / Redo
    // =========================================================

    private static void handleUndoRedo() {
        // Undo and redo only work when difficulty is 4. Key bit 0x2 steps back and bit 0x8 steps
        // forward. Back stops at row 0, and forward stops at savedIndex, the last row written.
        if (difficulty != 4) return;
        if ((keyState & 0x2) != 0) {
            if (undoIndex <= 0) return;
            levelScore--;
            undoIndex--;
        } else {
            if ((keyState & 0x8) == 0) return;
            if (undoIndex == savedIndex) return;
            levelScore++;
            undoIndex++;
        }
        // The restore must read the same slots saveUndoState writes: 0 to 13 are single fields, 14 to
        // 19 are colorDelays, and 20 to 25 are hitCounts.
        for (int i = 0; i < 49; i++) {
            board[i] = savedTiles[undoIndex][i];
        }
        bestScore2 = savedStats[undoIndex][0];
        openedLevels = savedStats[undoIndex][1];
        clearedLevels = savedStats[undoIndex][2];
        bestTimeB = savedStats[undoIndex][3];
        bestTimeC = savedStats[undoIndex][4];
        bestTimeE = savedStats[undoIndex][5];
        bestTimeF = savedStats[undoIndex][6];
        bestTimeG = savedStats[undoIndex][7];
        bestTimeH = savedStats[undoIndex][8];
        nameOffsetA = savedStats[undoIndex][9];
        scoreK = savedStats[undoIndex][10];
        multiBlockTurns = savedStats[undoIndex][11];
        maxBlockCount = savedStats[undoIndex][12];
        nameOffsetD = savedStats[undoIndex][13];
        for (int i = 0; i < 6; i++) {
            colorDelays[i] = savedStats[undoIndex][14 + i];
            hitCounts[i] = savedStats[undoIndex][20 + i];
        }
        pendingAnim = 0;
        subState = 0;
        // Runs after the board is restored, so the move count sees the restored tiles.
        countPossibleMoves();
        drawUndoRedoLabels(screenGraphics);
    }

    /**
     * Saves the current board state to the undo stack.
     */
    private static void saveUndoState() {
        // Each save becomes the newest row and sets savedIndex to it, which drops any states redo
        // could have reached. Each row must hold 49 tiles and 26 stats, and undoIndex is not
        // bounded here.
        undoIndex++;
        for (int i = 0; i < 49; i++) {
            savedTiles[undoIndex][i] = board[i];
        }
        savedStats[undoIndex][0] = bestScore2;
        savedStats[undoIndex][1] = openedLevels;
        savedStats[undoIndex][2] = clearedLevels;
        savedStats[undoIndex][3] = bestTimeB;
        savedStats[undoIndex][4] = bestTimeC;
        savedStats[undoIndex][5] = bestTimeE;
        savedStats[undoIndex][6] = bestTimeF;
        savedStats[undoIndex][7] = bestTimeG;
        savedStats[undoIndex][8] = bestTimeH;
        savedStats[undoIndex][9] = nameOffsetA;
        savedStats[undoIndex][10] = scoreK;
        savedStats[undoIndex][11] = multiBlockTurns;
        savedStats[undoIndex][12] = maxBlockCount;
        savedStats[undoIndex][13] = nameOffsetD;
        for (int i = 0; i < 6; i++) {
            savedStats[undoIndex][14 + i] = colorDelays[i];
            savedStats[undoIndex][20 + i] = hitCounts[i];
        }
        savedIndex = undoIndex;
        canRedo = false;
    }

    // =========================================================
    // Bottom labels
    // =========================================================

    /** Draws the two bottom labels unless the phase is 6 or 7. */
    private static void drawUndoRedoLabels(Graphics screen) {
        if (subState != 7 && subState != 6) {
            // Palette 1 applies to these labels only and is set back to 0 for later text.
            hudFont.setPalette(1);
            hudFont.drawString(screen, getString(82), 9, 314, 0x20 | 0x4);
            hudFont.drawString(screen, getString(83), 194, 314, 0x20 | 0x8);
            hudFont.setPalette(0);
            return;
        }
    }

    // =========================================================
    // Main board paint
    // =========================================================

    private static void paintMemoryBoard(Graphics screen) {
        drawHud();
        screen.drawImage(backgroundImage, 0, 0, 0);
        // The one or two turned-up cells are drawn at tile centre, 16 being half of TILE_SIZE.
        if (firstSelected != -1) {
            drawTile(screen,
                    board[firstSelected],
                    boardX + cellOffsetX2[firstSelected] + 16,
                    boardY + cellOffsetY[firstSelected] + 16,
                    false);
        }
        if (hintCellA != -1) {
            drawTile(screen,
                    board[hintCellA],
                    boardX + cellOffsetX2[hintCellA] + 16,
                    boardY + cellOffsetY[hintCellA] + 16,
                    false);
        }
        if (movesRemaining == 0) {
            bonusPending = false;
        } else {
            bonusPending = true;
        }
        paintObjects(screen);
        drawBannerSprite(screen);
        cursorDirty = 0;
    }

    // =========================================================
    // Playing loop
    // =========================================================

    private static void updateMemoryRound() {
        if (!hideSidebar) {
            // One elapsedSec step and one timeLeft step pass every 12 ticks. The count stops once
            // hideSidebar is set.
            comboCount2++;
            if (comboCount2 >= 12) {
                comboCount2 = 0;
                elapsedSec++;
                timeLeft--;
            }
            pendingAnim++;
            applyQueuedMoves();

            // On a select key, turn up the cell under the cursor
            if ((keyState & 0x4020) != 0) {
                if (firstSelected == -1 || hintCellA == -1) {
                    int cellIdx = cursorCol + cursorRow * 7;
                    // Only a face-down cell (25) that is not already picked can be chosen, so a
                    // pair is always two different cells.
                    if (board[cellIdx] == 25 && cellIdx != firstSelected && cellIdx != hintCellA) {
                        playSoundEffect(4);
                        pendingAnim = 0;
                        addObject(new Sprite2(1, new int[]{3}, sprites[34],
                                boardX + cellOffsetX2[cellIdx], boardY + cellOffsetY[cellIdx]));

                        if (firstSelected == -1) {
                            firstSelected = cellIdx;
                        } else {
                            hintCellA = cellIdx;
                        }
                        if (firstSelected == hintCellA) {
                            firstSelected = -1;
                            hintCellA = -1;
                        }
                    }
                }

                // Only the press that picks the second cell counts: a pick sets pendingAnim to 0.
                if (firstSelected != -1 && hintCellA != -1 && pendingAnim == 0) {
                    attemptCount++;
                }
            }
            // This fakes a finished round. Attempts are set equal to pairs, which gives 100
            // percent. Setting pendingAnim to 10 sends it to the finish check on this same tick.
            if (fastForward) {
                dialogState = 0;
                pendingAnim = 10;
                movesRemaining = 0;
                matchedCount = boardCols * boardHeight;
                attemptCount = boardCols * boardHeight / 2;
                categoryFiveProgress[category5Level] = 1;
            }
        } else {
            pendingAnim++;
        }
        // Frame 2 shows the faces of the picked tiles, frame 6 compares them, and frame 10 turns a
        // mismatch back. Every new pick sets pendingAnim to 0, which restarts this timing.
        if (pendingAnim == 2) {
            if (firstSelected != -1) board[firstSelected] = cellHits[firstSelected];
            if (hintCellA != -1) board[hintCellA] = cellHits[hintCellA];
        }
        if (pendingAnim == 6 && firstSelected != -1 && hintCellA != -1) {
            if (cellHits[firstSelected] == cellHits[hintCellA]) {
                playSoundEffect(7);
                addObject(new Sprite2(1, new int[]{0}, sprites[39 + cellHits[firstSelected]], boardX + cellOffsetX2[firstSelected] + 16, boardY + cellOffsetY[firstSelected] + 16));
                insertObject(new Sprite2(1, new int[]{0, cellHits[firstSelected]}, bonusSprite, boardX + cellOffsetX2[firstSelected] + 16, boardY + cellOffsetY[firstSelected] + 16), 1);
                addObject(new Sprite2(1, new int[]{0}, sprites[39 + cellHits[hintCellA]], boardX + cellOffsetX2[hintCellA] + 16, boardY + cellOffsetY[hintCellA] + 16));
                addObject(new Sprite2(1, new int[]{0, cellHits[hintCellA]}, bonusSprite, boardX + cellOffsetX2[hintCellA] + 16, boardY + cellOffsetY[hintCellA] + 16));
                // Bit 0x8000 keeps a matched cell from equalling 25, so it can never be picked
                // again.
                board[firstSelected] |= 0x8000;
                board[hintCellA] |= 0x8000;
                // Repaint the matched tiles
                sprites[34].drawFrame(screenGraphics, 9, boardX + cellOffsetX2[firstSelected], boardY + cellOffsetY[firstSelected], 0, 0, 0);
                sprites[34].drawFrame(screenGraphics, 9, boardX + cellOffsetX2[hintCellA], boardY + cellOffsetY[hintCellA], 0, 0, 0);
                if (activeMenu != null) {
                    // This turns a 7-wide index into a boardCols-wide piece index. For example,
                    // cell 9 on a 5-wide board is column 2, row 1, which is piece 7.
                    int idxQ = firstSelected % 7 + firstSelected / 7 * boardCols;
                    activeMenu.drawPiece(screenGraphics, idxQ, boardX + cellOffsetX2[firstSelected], boardY + cellOffsetY[firstSelected], 0);
                    int idxR = hintCellA % 7 + hintCellA / 7 * boardCols;
                    activeMenu.drawPiece(screenGraphics, idxR, boardX + cellOffsetX2[hintCellA], boardY + cellOffsetY[hintCellA], 0);
                }
                movesRemaining -= 2;
                matchedCount += 2;
                firstSelected = -1;
                hintCellA = -1;
            } else {
                playSoundEffect(6);
            }
        }
        if (pendingAnim == 10) {
            // This check comes before the mismatch step. After the return, pendingAnim keeps
            // counting through the hideSidebar branch and reaches the cleanup at frame 12.
            if (movesRemaining == 0) {
                hideSidebar = true;
                categoryFiveProgress[category5Level] = 1;
                // Pairs times 100, divided by attempts. A 4x4 board has 8 pairs, so 10 attempts
                // give 80. Zero attempts give 0 instead of dividing by zero. bestScore is only
                // updated outside auto-play.
                int percent = (attemptCount == 0) ? 0 : boardCols * boardHeight / 2 * 100 / attemptCount;
                if (!autoPlay && percent > bestScore) {
                    bestScore = percent;
                }
                int curScore = 0;
                return;
            }
            if (firstSelected != -1 && hintCellA != -1 && cellHits[firstSelected] != cellHits[hintCellA]) {
                board[firstSelected] = 25;
                board[hintCellA] = 25;
                displayTypes[firstSelected] = -1;
                displayTypes[hintCellA] = -1;
                firstSelected = -1;
                hintCellA = -1;
            }
        }
        if (movesRemaining == 0 && pendingAnim == 12) {
            if (activeMenu != null) activeMenu = null;
            syncRecordStore(true);
            pendingAnim = 0;
            flashTimer = 0;
            clearObjects();
            changeSubState(6);
            drawClippedBackground(212, 296, 20, 18);
        }
    }

    /**
     * Starts a memory round: picks the first level not yet cleared,
     * then deals the tile pairs and shuffles them.
     */
    private static void setUpMemoryRound() {
        cursorDirty = -1;
        levelMoves = elapsedSec;
        resetInput(0);
        pendingAnim = 0;
        changeSubState(35);
        firstSelected = -1;
        hintCellA = -1;
        hintCount = 0;
        timeLeft = 240;
        clearObjects();
        category5Level = -1;
        // Clearing the last flag lets the search stop on level 14 again. The search never goes
        // past 14, so the level stays in 0 to 14 even when every earlier level is done.
        if (categoryFiveProgress[14] == 1) {
            categoryFiveProgress[14] = 0;
        }
        do {
            category5Level++;
        } while (category5Level < 14 && categoryFiveProgress[category5Level] == 1);
        levelIndex = category5Level;
        // Every size here has an even cell count, from 16 to 42, so the pair dealing fills the
        // area exactly.
        switch (category5Level) {
            case 0:
            case 1:
                boardCols = 4;
                boardHeight = 4;
                animLength = 3;
                break;
            case 2:
            case 3:
                boardCols = 5;
                boardHeight = 4;
                animLength = 3;
                break;
            case 4:
            case 5:
                boardCols = 4;
                boardHeight = 5;
                animLength = 3;
                break;
            case 6:
            case 7:
                boardCols = 4;
                boardHeight = 6;
                animLength = 3;
                break;
            case 8:
            case 9:
                boardCols = 6;
                boardHeight = 4;
                animLength = 4;
                break;
            case 10:
            case 11:
                boardCols = 6;
                boardHeight = 6;
                animLength = 4;
                break;
            case 12:
            case 13:
                boardCols = 7;
                boardHeight = 6;
                animLength = 4;
                break;
            case 14:
                boardCols = 6;
                boardHeight = 7;
                animLength = 5;
                break;
            default:
                break;
        }
        activeMenu = null;
        selectCell(0, 0);
        comboCount2 = 0;
        hideSidebar = false;
        attemptCount = 0;
        int total;
        movesRemaining = total = boardCols * boardHeight;
        matchedCount = 0;
        // All 49 cells start face-down (25), including cells outside the active area.
        for (int i = 0; i < 49; i++) {
            board[i] = 25;
            cellHits[i] = 0;
            cellOffsetX2[i] = TILE_SIZE * (i % 7);
            cellOffsetY[i] = TILE_SIZE * (i / 7);
            targetX[i] = cellOffsetX2[i];
            targetY[i] = cellOffsetY[i];
        }
        // deal each tile type to two neighbouring cells
        for (int k = 0; k < total; k += 2) {
            // Pair k / 2 takes type animFrames[(k / 2) % animLength]. Its cells are k and k + 1 in
            // boardCols-wide order, which can wrap to the next row: with 5 columns, k = 4 gives
            // cells 4 and 7.
            int value = animFrames[k / 2 % animLength];
            int i = k % boardCols;
            int j = k / boardCols;
            cellHits[i + j * 7] = value;
            i = (k + 1) % boardCols;
            j = (k + 1) / boardCols;
            int idx2 = i + j * 7;
            cellHits[idx2] = value;
        }
        // This makes 2 * total swaps at cells picked through randomInt(boardCols) and
        // randomInt(boardHeight). Swaps only move values around, so each type still fills an even
        // number of cells.
        for (int k = 2 * total; k > 0; k--) {
            int xx = randomInt(boardCols) + randomInt(boardHeight) * 7;
            int yy = randomInt(boardCols) + randomInt(boardHeight) * 7;
            int pp = cellHits[xx];
            cellHits[xx] = cellHits[yy];
            cellHits[yy] = pp;
        }
        for (int i = 0; i < 49; i++) {
            cellAlive[i] = 1;
            cellLayer[i] = 2;
        }
    }

    private static void startMemoryRound() {
        setUpMemoryRound();
        bestLevel = 0;
        layoutBoard();
    }

    private static void paintMemoryResults(final Graphics graphics) {
        // The flag is cleared first so the results are drawn into screenGraphics once per request;
        // endScreen sets it again.
        if (cursorDirty != 0) {
            cursorDirty = 0;
            int n;
            if (attemptCount == 0) {
                n = 0;
            }
            else {
                // This is half the cell count, truncated, times 100, divided by attemptCount. On a
                // 7 by 7 board with 30 attempts, 24 * 100 / 30 = 80%. The zero check avoids
                // dividing by zero.
                n = boardCols * boardHeight / 2 * 100 / attemptCount;
            }
            // Automatic play never sets a new best.
            if (!autoPlay && n > bestScore) {
                bestScore = n;
            }
            drawMenuBackground();
            lineIndex = 0;
            drawTextBox(screenGraphics, 133, 54, true, fontSprite, getString(86), true);
            lineY = boardTop + 10;
            // Rows sit 17 pixels apart, starting at boardTop + 10.
            drawInfoRow(lineY + lineIndex * 17, 182, n + "%");
            ++lineIndex;
            // Shows 240 minus timeLeft, e.g. 150 when 90 remains.
            drawInfoRow(lineY + lineIndex * 17, 183, formatTime(240 - timeLeft, false));
            ++lineIndex;
        }
        if (redrawFlag != 0) {
            redrawFlag = 0;
            graphics.drawImage(backgroundImage, 0, 0, 0);
            drawLabel(graphics, fontSprite, getString(78), 1);
        }
    }

    private static void initScreen(final int screen) {
        // panelX and homeX must be set before setPanelMode, which copies homeX into panelX.
        // panelWidth is 0 at this point, so the panel height also starts at 0.
        needsRedraw = true;
        isBusy = false;
        transitionPhase = 1;
        screenType = screen;
        phaseTimer = 0;
        gameOverFlag = false;
        panelWidth = 0;
        panelX = 171;
        homeX = panelX;
        setPanelMode(5, 5);
        titleText = "";
        messageText = "";
        footerText = getString(78);
        // -1 means no icon, for both iconIndex and secondaryIcon.
        secondaryIcon = (iconIndex = -1);
        alignment = 3;
        delayCounter = 0;
        textLines = null;
        resetInput(0);
    }

    private static void startScreen(final int n) {
        initScreen(n);
        // Set after initScreen because initScreen clears it.
        gameOverFlag = true;
    }

    private static void setDelay(final int n) {
        // delayReset keeps the start value so screen type 4 can restart the count for every page.
        delayReset = (delayCounter = n);
        resetInput(0);
    }

    private static void setPanelTitle(final String title) {
        titleText = title;
    }

    private static void setPageTexts(final String[] texts) {
        pageTexts = texts;
        pageIndex2 = 0;
    }

    private static void loadTextLines() {
        // Text wraps to 206 pixels, or to 146 when an icon takes 60 of them.
        int textWidth = 206;
        if (iconIndex != -1) {
            textWidth -= 60;
        }
        // Screen types 2 and 4 wrap the current page; the others wrap the title. Only the first
        // 100 entries of the wrap result are copied, so it must hold at least that many.
        if (screenType != 2 && screenType != 4) {
            textLines = new short[100];
            System.arraycopy(fontSprite.layoutLine(titleText, textWidth), 0, textLines, 0, 100);
            return;
        }
        textLines = new short[100];
        System.arraycopy(fontSprite.layoutLine(pageTexts[pageIndex2], textWidth), 0, textLines, 0, 100);
    }

    private static void computeIconOffsets() {
        iconOffsetX = 0;
        iconOffsetY = 0;
        if (iconIndex != -1) {
            iconOffsetX = 60;
        }
        if (secondaryIcon != -1) {
            iconOffsetY = 70;
        }
    }

    private static void computePanelTargetHeight() {
        computeIconOffsets();
        panelWidth = 0;
        if (screenType != 2 && screenType != 4) {
            loadTextLines();
            int width;
            // Entry 0 is the line count. The vertical extent is lines times glyph height, plus 5
            // pixels between lines, plus 8; three lines of 12-pixel glyphs give 36 + 10 + 8 = 54.
            if ((width = (textLines[0] - 1) * 5 + textLines[0] * (fontSprite.widths[0] & 0xFF) + 8) > panelWidth) {
                panelWidth = width;
            }
        }
        else {
            final int n = 206 - iconOffsetX;
            // Paged screens take the tallest page so the panel keeps one size while pages turn.
            // The line count is read from Sprite.lineOffsets after each layoutLine call.
            for (int i = 0; i < pageTexts.length; ++i) {
                fontSprite.layoutLine(pageTexts[i], n);
                int width;
                if ((width = (Sprite.lineOffsets[0] - 1) * 5 + Sprite.lineOffsets[0] * (fontSprite.widths[0] & 0xFF) + 8) > panelWidth) {
                    panelWidth = width;
                }
            }
            pageIndex2 = 0;
        }
        // Adds 70 pixels of room for the secondary icon.
        if (secondaryIcon != -1) {
            panelWidth += iconOffsetY;
        }
    }

    private static void paintPanelText() {
        final int n = panelHeight / 2;
        // The style is restored so that drawing the dialog in style 1 does not change later text.
        final int savedStyle = fontSprite.currentPalette;
        fontSprite.setPalette(1);
        // Drawn at panelX minus half of panelHeight, which centres the dialog on panelX.
        drawDialogBox(screenGraphics, panelX - n, panelHeight, true, fontSprite, messageText, true, false);
        fontSprite.setPalette(savedStyle);
    }

    private static void setMessage(final String message) {
        messageText = message;
    }

    private static void setFooter(final String footer) {
        footerText = footer;
    }

    private static void setPanelMode(final int inMode, final int outMode) {
        // panelHeight is copied from panelWidth here, so computePanelTargetHeight must run first for
        // modes 1 to 5. Mode 0 grows from 4. Modes 1 and 2 slide in from 240 pixels left or right.
        // Modes 3 and 4 move panelX in from -160 or 480. Mode 5 shows the panel at once.
        transitionIn = inMode;
        transitionOut = outMode;
        slideX = 0;
        switch (transitionIn) {
            case 0: {
                panelHeight = 4;
                slideX = 0;
                panelX = homeX;
                return;
            }
            case 1: {
                panelHeight = panelWidth;
                slideX = -240;
                panelX = homeX;
                return;
            }
            case 2: {
                panelHeight = panelWidth;
                slideX = 240;
                return;
            }
            case 3: {
                panelHeight = panelWidth;
                panelX = -160;
                return;
            }
            case 4: {
                panelHeight = panelWidth;
                panelX = 480;
                return;
            }
            case 5: {
                panelHeight = panelWidth;
                panelX = homeX;
                break;
            }
            default:
                break;
        }
    }

    private static void updateTransition() {
        ++phaseTimer;
        // Phase 1 opens the panel, 2 waits on it, and 3 closes it; phaseTimer restarts at 0 on
        // each change.
        switch (transitionPhase) {
            case 1: {
                // Icon offsets and text lines are prepared on the first opening tick only.
                if (phaseTimer == 1) {
                    computeIconOffsets();
                    loadTextLines();
                }
                switch (transitionIn) {
                    case 0: {
                        // With a target of 54, the height goes 4, 8, 16, 32, 64 and is clamped to
                        // 54.
                        panelHeight *= 2;
                        if (panelHeight >= panelWidth) {
                            panelHeight = panelWidth;
                            phaseTimer = 0;
                            transitionPhase = 2;
                        }
                        break;
                    }
                    case 1: {
                        // At 32 pixels per tick, a slide from -240 takes 8 ticks, with the last
                        // one clamped to 0.
                        slideX += 32;
                        if (slideX >= 0) {
                            slideX = 0;
                            phaseTimer = 0;
                            transitionPhase = 2;
                        }
                        break;
                    }
                    case 2: {
                        slideX -= 32;
                        if (slideX <= 0) {
                            slideX = 0;
                            phaseTimer = 0;
                            transitionPhase = 2;
                        }
                        break;
                    }
                    case 3: {
                        panelX += 32;
                        if (panelX >= homeX) {
                            panelX = homeX;
                            phaseTimer = 0;
                            transitionPhase = 2;
                        }
                        break;
                    }
                    case 4: {
                        panelX -= 32;
                        if (panelX <= homeX) {
                            panelX = homeX;
                            phaseTimer = 0;
                            transitionPhase = 2;
                        }
                        break;
                    }
                    case 5: {
                        phaseTimer = 0;
                        transitionPhase = 2;
                        break;
                    }
                    default:
                        break;
                }
                return;
            }
            case 2: {
                switch (screenType) {
                    case 1: {
                        if (keyState != 0) {
                            phaseTimer = 0;
                            transitionPhase = 3;
                        }
                        break;
                    }
                    case 2: {
                        if (keyState != 0) {
                            // Each key press turns a page. Past the last page, it stays on the
                            // last one and starts closing.
                            ++pageIndex2;
                            textLines = null;
                            if (pageIndex2 == pageTexts.length) {
                                --pageIndex2;
                                phaseTimer = 0;
                                transitionPhase = 3;
                            }
                        }
                        break;
                    }
                    case 3: {
                        --delayCounter;
                        if (delayCounter <= 0 || keyState != 0) {
                            phaseTimer = 0;
                            transitionPhase = 3;
                            // Screen type 3 saves progress when it closes while isBusy is set.
                            if (isBusy) {
                                syncRecordStore(true);
                            }
                        }
                        break;
                    }
                    case 4: {
                        --delayCounter;
                        if (delayCounter <= 0 || keyState != 0) {
                            // The count restarts from delayReset for every page.
                            delayCounter = delayReset;
                            ++pageIndex2;
                            textLines = null;
                            if (pageIndex2 == pageTexts.length) {
                                --pageIndex2;
                                phaseTimer = 0;
                                transitionPhase = 3;
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
                return;
            }
            case 3: {
                switch (transitionOut) {
                    case 0: {
                        // Mode 0 halves the height until it drops below 4, then ends the screen.
                        // The other modes move 32 pixels per tick until the panel is off screen.
                        panelHeight /= 2;
                        if (panelHeight < 4) {
                            endScreen();
                            return;
                        }
                        break;
                    }
                    case 1: {
                        slideX += 32;
                        if (slideX >= 240) {
                            endScreen();
                            return;
                        }
                        break;
                    }
                    case 2: {
                        slideX -= 32;
                        if (slideX <= -240) {
                            endScreen();
                            return;
                        }
                        break;
                    }
                    case 3: {
                        panelX += 32;
                        if (panelX >= 480) {
                            endScreen();
                            return;
                        }
                        break;
                    }
                    case 4: {
                        panelX -= 32;
                        if (panelX <= -160) {
                            endScreen();
                            return;
                        }
                        break;
                    }
                    case 5: {
                        endScreen();
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
    }

    private static void paintOverlayPanel(final Graphics graphics) {
        int n = 0;
        int textWidth = 206;
        if (iconIndex != -1) {
            textWidth -= 60;
        }
        if (alignment == 3 || alignment == 6) {
            // This is the horizontal centre of the 240-pixel screen, moved by the slide and by
            // half the icon offset. For other alignments it stays 0.
            n = 120 + slideX;
            if (iconOffsetX != 0) {
                n += iconOffsetX >> 1;
            }
        }
        int n2 = n - 10;
        if (alignment == 6) {
            int n3 = 206;
            if (iconIndex != -1) {
                n3 -= 60;
            }
            // Alignment 6 starts half the text width further left.
            n2 -= n3 >> 1;
        }
        final int n4 = panelX;
        String s = titleText;
        if (screenType == 2 || screenType == 4) {
            s = pageTexts[pageIndex2];
            loadTextLines();
        }
        // Static text is drawn once into screenGraphics. Paged text is drawn every frame below
        // because the page can change.
        if (needsRedraw) {
            paintPanelText();
            if (screenType != 2 && screenType != 4) {
                fontSprite.spacing = 5;
                fontSprite.drawLine(screenGraphics, s, textLines, n2, n4 + 0, 0, -1, alignment);
            }
            needsRedraw = false;
        }
        graphics.drawImage(backgroundImage, 0, 0, 0);
        if (screenType == 2 || screenType == 4) {
            fontSprite.spacing = 5;
            fontSprite.drawLine(graphics, s, textLines, n2, n4 + 0, 0, -1, alignment);
        }
        if (iconIndex != -1) {
            // The subtraction happens before the shift. With n 150 and textWidth 146, (150 - 73 -
            // 25) >> 1 = 26, plus 10 gives 36.
            final int iconX = (n - (textWidth >> 1) - 15 - 10 >> 1) + 10;
            drawTile(graphics, iconIndex, iconX, panelX + 0, false);
            drawTileOverlay(graphics, iconIndex, iconX, panelX + 0);
        }
        if (footerText != null) {
            drawLabel(graphics, fontSprite, footerText, 1);
        }
        // The clip is reset to the whole screen before the effect is drawn.
        graphics.setClip(0, 0, 240, 320);
        if (secondaryIcon != -1 && transitionPhase == 2 && secondaryIcon == 1000) {
            // Positions use 8 fraction bits. The effect runs only for secondaryIcon 1000 while the
            // panel is waiting.
            currentEffect.posX = n << 8;
            currentEffect.posY = panelX - iconOffsetY / 2 << 8;
            currentEffect.update();
            currentEffect.paint(graphics);
        }
    }

    private static void endScreen() {
        // -1 marks no screen for isScreenActive. The nonzero flags make paintMemoryResults redraw both
        // of its parts on its next call.
        screenType = -1;
        resetInput(0);
        redrawFlag = -1;
        cursorDirty = -1;
        for (int i = 0; i < 49; ++i) {
            cellLayer[i] = 2;
        }
    }

    private static boolean isScreenActive() {
        return screenType != -1;
    }

    private static void addObject(final Sprite2 sprite2) {
        insertObject(sprite2, 0);
    }

    // Keeps the object list sorted by layer
    private static void insertObject(final Sprite2 sprite2, final int layer) {
        // The list holds at most 256 objects, and further inserts are dropped silently. The scan
        // from the end stops at the first layer not above the new one, so objects on the same
        // layer keep insertion order.
        if (objectCount == 256) {
            return;
        }
        sprite2.layer = layer;
        int i;
        for (i = objectCount; i > 0 && objects[i - 1].layer > layer; --i) {}
        int j = objectCount;
        while (j > i) {
            objects[j] = objects[j - 1];
            --j;
        }
        objects[i] = sprite2;
        ++objectCount;
    }

    private static void activateObject(final Sprite2 sprite2) {
        // The guards keep activeCount equal to the number of active objects however often these
        // are called.
        if (!sprite2.active) {
            sprite2.active = true;
            ++activeCount;
        }
    }

    public static void deactivateObject(final Sprite2 sprite2) {
        if (sprite2.active) {
            sprite2.active = false;
            --activeCount;
        }
    }

    private static void removeDeadObjects() {
        int n = 0;
        for (int i = 0; i < objectCount; ++i) {
            // State 0 marks a dead object: it is dropped and, if active, taken off activeCount.
            // During subState 37 to 41 only state 3 objects update.
            if (objects[i].state == 0) {
                if (objects[i].active) {
                    --activeCount;
                }
                objects[i] = null;
                ++n;
            }
            else if (subState >= 37 && subState <= 41) {
                if (objects[i].state == 3) {
                    objects[i].update();
                }
            }
            else {
                objects[i].update();
            }
        }
        if (n <= 0) {
            return;
        }
        // Compaction keeps the survivors in order, and with it the layer sort. j only moves
        // forward, so the pass is linear.
        int j = 0;
        for (int k = 0; k < objectCount; ++k) {
            if (objects[k] == null) {
                if (j <= k) {
                    j = k + 1;
                }
                while (j < objectCount && objects[j] == null) {
                    ++j;
                }
                if (j == objectCount) {
                    break;
                }
                objects[k] = objects[j];
                objects[j] = null;
            }
        }
        objectCount -= n;
    }

    private static void paintObjects(final Graphics graphics) {
        if (bonusPending && !hideBoard && !isScreenActive()) {
            int k;
            // With a bonus pending and the board shown, the selector is drawn between objects on
            // layers up to 50 and those above. This relies on the list staying sorted by layer.
            for (k = 0; k < objectCount && objects[k].layer <= 50; ++k) {
                objects[k].paint(graphics);
            }
            drawSelector(graphics);
            while (k < objectCount) {
                objects[k].paint(graphics);
                ++k;
            }
        }
        else {
            for (int i = 0; i < objectCount; ++i) {
                if (subState >= 37 && subState <= 41) {
                    if (objects[i].state == 3) {
                        objects[i].paint(graphics);
                    }
                }
                else {
                    objects[i].paint(graphics);
                }
            }
        }
    }

    private static void clearObjects() {
        // References are cleared so the array does not keep removed sprites alive.
        for (int i = 0; i < objectCount; ++i) {
            objects[i] = null;
        }
        activeCount = 0;
        dragCount = 0;
        objectCount = 0;
    }

    // Little-endian int
    private static int writeInt(final byte[] array, final int n, final int n2) {
        // Returns the offset just past the four bytes, so calls can be chained.
        int n3 = n;
        array[n3++] = (byte)(n2 & 0xFF);
        array[n3++] = (byte)(n2 >>> 8 & 0xFF);
        array[n3++] = (byte)(n2 >>> 16 & 0xFF);
        array[n3++] = (byte)(n2 >>> 24 & 0xFF);
        return n3;
    }

    /**
     * Each byte is masked with 0xFF so a negative byte does not sign-extend into the higher bits;
     * only the top byte sets the sign of the result.
     */
    private static int readInt(final byte[] array, final int n) {
        int n2 = n;
        return (array[n2++] & 0xFF) | (array[n2++] & 0xFF) << 8 | (array[n2++] & 0xFF) << 16 | (array[n2] & 0xFF) << 24;
    }

    // Saves the progress when b is true, otherwise loads it
    private static void syncRecordStore(final boolean b) {
        // The record layout is fixed. The load branch must read exactly the fields, widths and
        // order the save branch writes, so adding a field means changing both. The layout takes
        // 309 bytes, so saveBufferSize must be at least 309. A smaller buffer throws, the
        // exception is caught below, and nothing is stored.
        RecordStore open = null;
        try {
            open = RecordStore.openRecordStore(recordStoreName, true);
            // Only the first record in the store is used. Saving overwrites it, or adds it if the
            // store is empty, and loading reads it.
            final RecordEnumeration recordEnumeration = open.enumerateRecords(null, null, false);
            if (b) {
                final byte[] array = new byte[saveBufferSize];
                int n = 0;
                n = writeInt(array, n, elapsedSec);
                n = writeInt(array, n, bestScore2);
                n = writeInt(array, n, openedLevels);
                n = writeInt(array, n, clearedLevels);
                n = writeInt(array, n, scoreI);
                n = writeInt(array, n, bonusCount3);
                n = writeInt(array, n, lastScore);
                // This is one signed byte, so saveSlot2 loads back unchanged only within
                // -128..127. The same holds for phase, bonusSteps, unlockBits and difficultyLevel.
                array[n++] = (byte)saveSlot2;
                n = writeInt(array, n, lastPlayedTime);
                n = writeInt(array, n, bestScore);
                int i = 0;
                while (i < 15) {
                    array[n++] = categorySixProgress[i];
                    ++i;
                }
                // Flag byte: bit 0 is altTextFlag, bits 2-3 are difficultyLevel2 (only its low two
                // bits survive), and bit 5 is gameOver3.
                byte b2 = 0;
                if (altTextFlag) {
                    b2 = 1;
                }
                b2 |= (byte)((difficultyLevel2 & 0x3) << 2);
                if (gameOver3) {
                    b2 |= 0x20;
                }
                array[n++] = b2;
                // Second flag byte: bit 0 is autoSaveFlag and bit 1 is effectsOn.
                byte b3 = 0;
                if (autoSaveFlag) {
                    b3 = 1;
                }
                if (effectsOn) {
                    b3 |= 0x2;
                }
                array[n++] = b3;
                n = writeInt(array, n, keyMaskA);
                n = writeInt(array, n, keyMaskB);
                array[n++] = completedMask;
                int j = 0;
                while (j < 6) {
                    n = writeInt(array, n, colorDelays[j]);
                    ++j;
                }
                n = writeInt(array, n, bestTimeA);
                n = writeInt(array, n, bestTimeB);
                n = writeInt(array, n, bestTimeC);
                n = writeInt(array, n, bestTimeD);
                n = writeInt(array, n, bestTimeE);
                n = writeInt(array, n, bestTimeF);
                n = writeInt(array, n, bestTimeG);
                n = writeInt(array, n, bestTimeH);
                n = writeInt(array, n, pieceTotal);
                array[n++] = (byte)phase;
                array[n++] = (byte)bonusSteps;
                int k = 0;
                while (k < 64) {
                    // Two values share one byte, so each must be 0..15; for example, 3 and 5 give
                    // 0x53. On load the high half is shifted out of a signed byte, so only high
                    // values 0..7 come back unchanged.
                    array[n++] = (byte)(cellLowNibbles[k] + (cellHighNibbles[k] << 4));
                    ++k;
                }
                int l = 0;
                while (l < 8) {
                    array[n++] = rotationCounts[l];
                    ++l;
                }
                int i2 = 0;
                while (i2 < 16) {
                    array[n++] = itemCounts[i2];
                    ++i2;
                }
                array[n++] = (byte)unlockBits;
                array[n++] = (byte)difficultyLevel;
                int n2 = 0;
                while (n2 < 15) {
                    array[n++] = categoryZeroProgress[n2];
                    ++n2;
                }
                int n3 = 0;
                while (n3 < 15) {
                    array[n++] = categoryOneProgress[n3];
                    ++n3;
                }
                int n4 = 0;
                while (n4 < 15) {
                    array[n++] = categoryTwoProgress[n4];
                    ++n4;
                }
                int n5 = 0;
                while (n5 < 15) {
                    array[n++] = categoryThreeProgress[n5];
                    ++n5;
                }
                int n6 = 0;
                while (n6 < 15) {
                    array[n++] = categoryFourProgress[n6];
                    ++n6;
                }
                int n7 = 0;
                while (n7 < 15) {
                    array[n++] = categoryFiveProgress[n7];
                    ++n7;
                }
                // The returned offset is dropped because the checksum is the last field.
                writeInt(array, n, checksum);
                if (recordEnumeration.hasNextElement()) {
                    open.setRecord(recordEnumeration.nextRecordId(), array, 0, array.length);
                }
                else {
                    open.addRecord(array, 0, array.length);
                }
            }
            else {
                // Without a record, the defaults from resetSavedProgress stand and loadedFlag stays true.
                // With a record, loadedFlag stays false until difficultyLevel has been read. A record
                // that ends before that point throws, is caught below, and leaves loadedFlag false
                // while keeping the fields already read.
                resetSavedProgress();
                loadedFlag = true;
                if (recordEnumeration.hasNextElement()) {
                    loadedFlag = false;
                    final byte[] record = open.getRecord(recordEnumeration.nextRecordId());
                    int n10 = 0;
                    // readInt does not advance the offset, so each call is followed by its own +=
                    // 4.
                    elapsedSec = readInt(record, n10);
                    n10 += 4;
                    bestScore2 = readInt(record, n10);
                    n10 += 4;
                    openedLevels = readInt(record, n10);
                    n10 += 4;
                    clearedLevels = readInt(record, n10);
                    n10 += 4;
                    scoreI = readInt(record, n10);
                    n10 += 4;
                    bonusCount3 = readInt(record, n10);
                    n10 += 4;
                    lastScore = readInt(record, n10);
                    n10 += 4;
                    saveSlot2 = record[n10++];
                    lastPlayedTime = readInt(record, n10);
                    n10 += 4;
                    bestScore = readInt(record, n10);
                    n10 += 4;
                    int n11 = 0;
                    while (n11 < 15) {
                        categorySixProgress[n11] = record[n10++];
                        ++n11;
                    }
                    final byte b4 = record[n10++];
                    altTextFlag = ((b4 & 0x1) != 0x0);
                    difficultyLevel2 = (b4 >> 2 & 0x3);
                    gameOver3 = ((b4 & 0x20) != 0x0);
                    final byte b5 = record[n10++];
                    autoSaveFlag = ((b5 & 0x1) != 0x0);
                    effectsOn = ((b5 & 0x2) != 0x0);
                    keyMaskA = readInt(record, n10);
                    n10 += 4;
                    keyMaskB = readInt(record, n10);
                    n10 += 4;
                    completedMask = record[n10++];
                    int n12 = 0;
                    while (n12 < 6) {
                        colorDelays[n12] = readInt(record, n10);
                        n10 += 4;
                        ++n12;
                    }
                    bestTimeA = readInt(record, n10);
                    n10 += 4;
                    bestTimeB = readInt(record, n10);
                    n10 += 4;
                    bestTimeC = readInt(record, n10);
                    n10 += 4;
                    bestTimeD = readInt(record, n10);
                    n10 += 4;
                    bestTimeE = readInt(record, n10);
                    n10 += 4;
                    bestTimeF = readInt(record, n10);
                    n10 += 4;
                    bestTimeG = readInt(record, n10);
                    n10 += 4;
                    bestTimeH = readInt(record, n10);
                    n10 += 4;
                    pieceTotal = readInt(record, n10);
                    n10 += 4;
                    phase = record[n10++];
                    bonusSteps = record[n10++];
                    int n13 = 0;
                    while (n13 < 64) {
                        cellLowNibbles[n13] = (byte)(record[n10] & 0xF);
                        cellHighNibbles[n13] = (byte)(record[n10++] >> 4);
                        ++n13;
                    }
                    int n14 = 0;
                    while (n14 < 8) {
                        rotationCounts[n14] = record[n10++];
                        ++n14;
                    }
                    int n15 = 0;
                    while (n15 < 16) {
                        itemCounts[n15] = record[n10++];
                        ++n15;
                    }
                    unlockBits = record[n10++];
                    difficultyLevel = record[n10++];
                    loadedFlag = true;
                    int n16 = 0;
                    while (n16 < 15) {
                        categoryZeroProgress[n16] = record[n10++];
                        ++n16;
                    }
                    int n17 = 0;
                    while (n17 < 15) {
                        categoryOneProgress[n17] = record[n10++];
                        ++n17;
                    }
                    int n18 = 0;
                    while (n18 < 15) {
                        categoryTwoProgress[n18] = record[n10++];
                        ++n18;
                    }
                    int n19 = 0;
                    while (n19 < 15) {
                        categoryThreeProgress[n19] = record[n10++];
                        ++n19;
                    }
                    int n20 = 0;
                    while (n20 < 15) {
                        categoryFourProgress[n20] = record[n10++];
                        ++n20;
                    }
                    int n21 = 0;
                    while (n21 < 15) {
                        categoryFiveProgress[n21] = record[n10++];
                        ++n21;
                    }
                    checksum = readInt(record, n10);
                }
            }
            recordEnumeration.destroy();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // Closing sits in its own try so the store is closed even when reading or writing failed
        // above.
        try {
            if (open != null) {
                open.closeRecordStore();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Queues a hint for the given event, unless it was already shown or is already queued
	 */
	private static void queueHint(int i) {
		// difficultyLevel2 0 turns hints off. Mode 1 checks keyMaskA and other modes keyMaskB for hints
		// already shown.
		if (difficultyLevel2 == 0) {
			return;
		}
		int lockedMask;
		if (difficultyLevel2 == 1) {
			lockedMask = keyMaskA;
		} else {
			lockedMask = keyMaskB;
		}

		int hintMask = 0;

		// Tests run in this order, so an event matching several bit groups queues only the first
		// hint type.
		if (i == 21) {
			if ((lockedMask & 4) == 0) {
				hintMask = 4;
			}
		} else if ((i & 0x80) != 0) {
			if ((lockedMask & 8) == 0) {
				hintMask = 8;
			}
		} else if ((i & 0xf00) != 0) {
			if ((lockedMask & 32) == 0) {
				hintMask = 32;
			}
		} else if ((i & 0x1000) != 0) {
			if ((lockedMask & 16) == 0) {
				hintMask = 16;
			}
		}

		if (hintMask == 0) {
			return;
		}

		// At most one entry per type is queued, which limits the queue to four entries.
		for (int k = 0; k < hintCount2; k++) {
			if (hintTypes[k] == hintMask) {
				return;
			}
		}

		hintTypes[hintCount2] = hintMask;
		hintCodes[hintCount2] = i;
		hintCount2++;
	}

	/**
	 * Shows the most recently queued hint (last in, first out); hintCount2 must be above zero. The
	 * type is marked in both masks, so it is not queued again in either mode.
	 */
	private static void showNextHint() {
		hintCount2--;

		String[] s = new String[2];
		int j = -1;
		if (hintTypes[hintCount2] == 4) {
			s[0] = getString(198);
			s[1] = getString(199);
			j = 197;
		} else if (hintTypes[hintCount2] == 8) {
			s[0] = getString(195);
			s[1] = getString(196);
			j = 194;
		} else if (hintTypes[hintCount2] == 32) {
			s[0] = getString(192);
			s[1] = getString(193);
			j = 191;
		} else if (hintTypes[hintCount2] == 16) {
			s[0] = getString(189);
			s[1] = getString(190);
			j = 188;
		}

		startScreen(2);
		alignment = 6;
		iconIndex = hintCodes[hintCount2];

		setPageTexts(s);
		setMessage(getString(j));

		computePanelTargetHeight();

		keyMaskA = keyMaskA | hintTypes[hintCount2];
		keyMaskB = keyMaskB | hintTypes[hintCount2];
		setPanelMode(5, 5);
	}

	public final static int randomInt(int bound) {
		// bound must be above zero, or the modulo throws.
		return Math.abs(random.nextInt()) % bound;
	}

	/**
	 * The board is 7 cells wide. Difficulty 4 always gives type 25.
	 */
	private static int pickPiece(int x, int y) {
		if (difficulty == 4) {
			return 25;
		}
		int pos = x + y * 7;
		// Each type's share of the board; a candidate is rejected once its count has reached that
		// share.
		int totalCount = boardHeight * boardCols / animLength;
		boolean ok;
		int tries = 0;

		int counts[] = new int[6];
		System.arraycopy(typeCounts, 0, counts, 0, 6);
		if (difficulty == 3) {
			// At difficulty 3 the highlighted colour counts at half, so it can exceed the normal
			// share.
			counts[highlightColor] /= 2;
		}

		// Try up to 7 random types that neither form a match nor exceed the per-type share
		int type;
		do {
			type = animFrames[randomInt(animLength)];
			int old = board[pos];
			// The candidate is placed temporarily so hasMatchAt can test it, then the old value is
			// restored.
			board[pos] = type;
			ok = !hasMatchAt(x, y);

			ok &= counts[type] < totalCount;

			board[pos] = old;
			tries++;
		} while (!ok && tries < 7);

		return type;
	}

	private static void resetSavedProgress() {
		for (int i = 0; i < 6; i++) {
			colorDelays[i] = 0;
		}
		elapsedSec = 0;
		bestScore2 = 0;
		bestTimeA = 0;
		bestTimeB = 0;
		bestTimeC = 0;
		bestTimeD = 0;
		openedLevels = 0;
		clearedLevels = 0;
		scoreI = 0;
		bonusCount3 = 0;
		bestTimeE = 0;
		scoreK = 0;
		bestTimeF = 0;
		bestTimeG = 0;
		bestTimeH = 0;
		saveSlot2 = 0;
		lastScore = 0;
		pieceTotal = 0;
		checksum = 0;
		keyMaskA = 0;
		keyMaskB = 0;
		unlockBits = 0x1;
		bestScore = 0;
		lastPlayedTime = -1;
		completedMask = 0x0;
		category0Level = -1;
		categoryZeroProgress = new byte[15];
		for (int i = 0; i < 15; i++) {
			categoryZeroProgress[i] = 0x0;
		}
		category1Level = -1;
		categoryOneProgress = new byte[15];
		for (int i = 0; i < 15; i++) {
			categoryOneProgress[i] = 0x0;
		}
		category2Level = -1;
		categoryTwoProgress = new byte[15];
		for (int i = 0; i < 15; i++) {
			categoryTwoProgress[i] = 0x0;
		}
		category3Level = -1;
		categoryThreeProgress = new byte[15];
		for (int i = 0; i < 15; i++) {
			categoryThreeProgress[i] = 0x0;
		}
		category4Level = -1;
		categoryFourProgress = new byte[15];
		for (int i = 0; i < 15; i++) {
			categoryFourProgress[i] = 0x0;
		}
		category5Level = -1;
		categoryFiveProgress = new byte[15];
		for (int i = 0; i < 15; i++) {
			categoryFiveProgress[i] = 0x0;
		}
		antiHitMark = -1;
		categorySixProgress = new byte[15];
		for (int i = 0; i < 15; i++) {
			categorySixProgress[i] = 0x0;
		}
		phase = 4;
		itemCounts[0] = 1;
		gameOver3 = false;
		autoSaveFlag = true;
		effectsOn = true;
		difficultyLevel = 0;
		phase = 0;
		for (int i = 0; i < 64; i++) {
			cellLowNibbles[i] = 0;
			cellHighNibbles[i] = 0;
		}
		for (int i = 0; i < 8; i++) {
			rotationCounts[i] = 2;
		}
		for (int i = 0; i < 16; i++) {
			itemCounts[i] = 0;
		}
	}

	private static void setCityLoadAction(int i) {
		subState2 = i;
	}

	/**
	 * Performs one step of level loading, selected by gameState
	 */
	private static void updateLevelLoading() {
		int index;
		switch (gameState) {
			case 0:
				prevMenuIndex = bonusSteps;
				prepareCityLoad(prevMenuIndex);

				spriteSheets = null;
				spriteSheets = new Sprite[3];
				break;
			case 1:
				// An index outside 0 to 7 keeps the previous soundPath.
				switch (prevMenuIndex) {
					case 0:
						soundPath = "/c1";
						break;
					case 1:
						soundPath = "/c2";
						break;
					case 2:
						soundPath = "/c3";
						break;
					case 3:
						soundPath = "/c4";
						break;
					case 4:
						soundPath = "/c5";
						break;
					case 5:
						soundPath = "/c6";
						break;
					case 6:
						soundPath = "/c7";
						break;
					case 7:
						soundPath = "/c8";
						break;
					default:
						break;
				}

				openLibrary(soundPath, false);
				break;
			case 2:
				spriteSheets[0] = new Sprite();
				spriteSheets[0].load(getResourceData(0, false), 0);
				if (spriteSheets != null) {
					spriteSheets[2] = null;
				}

				spriteSheets[2] = new Sprite();
				spriteSheets[2].load(getResourceData(2, false), 0);
				break;
			case 3:
				if (isPaused) {
					spriteSheets[1] = new Sprite();
					spriteSheets[1].load(getResourceData(1, false), 0);

					int frameRect[] = new int[4];
					spriteSheets[1].getFrameRect(frameRect, 1, 0, 0, 0, 0, 0);
					int dimen[] = new int[4];
					spriteSheets[1].getFrameRect(dimen, 0, 0, 0, 0, 0, 0);
					// Frame bounds have 8 fractional bits; a width of 0x1400 gives 20 pixels.
					offsetX = dimen[2] - dimen[0] >> 8;
					offsetY = dimen[3] - dimen[1] >> 8;

					if (prevMenuIndex == 7) {
						break;
					}
				}
				break;
			case 5:
				index = 1;
				if (!isPaused) {
					index++;
				}
				// Sheet 1 is only loaded with the overlay on, so preparation then starts at sheet
				// 2. Sheet 0 is never prepared here.
				for (int i = index; i < 3; i++) {
					for (int j = 0; j < spriteSheets[i].paletteCount; j++) {
						spriteSheets[i].buildCache(j, 0, -1, -1);
					}

					spriteSheets[i].releaseData();
				}
				break;
			case 6:
				closeLibrary();
				break;
			case 7:
				switch (subState2) {
					case 0:
						playSoundEffect(20 + prevMenuIndex);
						openStoryScreen(5);
						break;
					case 4:
						if (activeMenu != null) {
							activeMenu = null;
						}

						resetTileCounts();
						setUpLevel();
						setState(4);
						break;
				}
				break;
		}
	}

	private static void loadSounds() {
		openLibrary("/snd", true);
		int size = 31;

		// Slots that are already loaded are skipped. A failed load leaves its slot null, and
		// playSound ignores null slots.
		for (int i = 0; i < size; i++) {
			System.out.println("Load sound " + i);
			if (audioClips[i] == null) {
				try {
					byte b[] = getResourceData(i, false);
					audioClips[i] = new AudioClip(3, b, 0, b.length);
				} catch (Exception e) {
					System.out.println("ERR LoadSound " + e + " indeX: " + i);
					ErrorLogger.log(e, "LoadSound(" + i + ")");
				}
			}
		}

		// After closing, getResourceData returns null until another library is opened.
		closeLibrary();
	}

	private static boolean isPaused() {
		return false;
	}

	private static int noSoundIndex() {
		return -1;
	}

	private static void playSoundEffect(int i) {
		playSound(i, 1);
	}

	private static void playSound(int soundIndex, int repeat) {
		if (!altTextFlag) {
			return;
		}

		if (soundIndex < 0 || audioClips[soundIndex] == null) {
			return;
		}

		try {
			// Only one clip plays at a time; starting a new one stops the current one.
			stopSound();
			audioClips[soundIndex].play(repeat, 5);
			currentSound = soundIndex;
		} catch (Exception e) {
			System.out.println("Sound_Play(" + soundIndex + ") " + e);
			ErrorLogger.log(e, "LoadSound(" + soundIndex + ")");
		}
	}

	private static void stopSound() {
		if (!altTextFlag) {
			return;
		}

		if (currentSound >= 0) {
			audioClips[currentSound].stop();
		}

		currentSound = -1;
	}

	private static void resetInput(int i) {
		inputLock = i;
		keyFlags = 0;
		keyState = 0;
		keysPrevHeld = 0;
		keyBufferMask = 0;
		keyReleaseMask = 0;
		keyWriteIndex = 0;
		keyCount = 0;
	}

	public final void keyPressed(int i) {
		// Presses within 150 ms of the last accepted one are dropped. Repeats and releases are not
		// throttled.
		if (System.currentTimeMillis() - lastKeyTime < 150L) {
			return;
		}
		if (inputLock > 0) {
			return;
		}
		if (currentState == 10) {
			return;
		}

		int mask = keyToMask(i);
		keyBufferMask |= mask;
		keyBuffer[keyWriteIndex] = mask;
		// The queue holds 32 entries and wraps with & 31. keyCount stops at 32, so once full the
		// oldest entries are overwritten.
		keyWriteIndex = keyWriteIndex + 1 & 31;
		if (keyCount < 32) {
			keyCount++;
		}

		lastKeyTime = System.currentTimeMillis();
	}

	public final void keyRepeated(int i) {
		if (inputLock <= 0) {
			keyBufferMask |= keyToMask(i);
		}

	}

	/**
	 * Releases are recorded even while input is locked, so keys held through a lock do not stay
	 * stuck.
	 */
	public final void keyReleased(int i) {
		keyReleaseMask |= keyToMask(i);
	}

	/**
	 * Maps a key code to its input bit; unknown keys give 0
	 */
	private static int keyToMask(int i) {
		switch (i) {
			case -7:
				return 32768;
			case -6:
				return 65536;
			case -5:
				return 16384;
			case -4:
				return 8192;
			case -3:
				return 4096;
			case -2:
				return 2048;
			case -1:
				return 1024;
			case 35:
				return 524288;
			case 42:
				return 262144;
			// Codes 48 to 57 are the ASCII digits, so digit n maps to bit 1 << n; 42 and 35 are
			// '*' and '#'.
			case 48:
				return 1;
			case 49:
				return 2;
			case 50:
				return 4;
			case 51:
				return 8;
			case 52:
				return 16;
			case 53:
				return 32;
			case 54:
				return 64;
			case 55:
				return 128;
			case 56:
				return 256;
			case 57:
				return 512;
		}
		return 0;
	}

	private static void updateInput() {
		if (inputLock > 0) {
			inputLock--;
		}

		keyFlags &= ~keyReleaseMask;
		keyFlags |= keyBufferMask;
		// Keeps a release pending only for keys also pressed this tick. The key then counts as
		// held for one tick and is cleared on the next, so a quick tap is not lost.
		keyReleaseMask &= keyBufferMask;
		keyBufferMask = 0;
		// Only keys that were not held on the previous tick count as newly pressed.
		keyState = keyFlags & ~keysPrevHeld;
		keysPrevHeld = keyFlags;
	}

	/**
	 * Stores the data of the specified resource group and builds its string offset table
	 */
	private static void setResource(int index, byte data[], byte offsets[]) {
		resourceData[index] = data;
		//If offsets is null, the offsets are computed from the data
		if (offsets != null) {
			// The offset block starts with a little-endian count, followed by that many
			// little-endian 16-bit offsets.
			int count = (offsets[0] & 0xFF) | ((offsets[1] & 0xFF) << 8);
			resourceOffsets[index] = new short[count];
			for (int i = 0; i < count; i++) {
				resourceOffsets[index][i] = (short)((offsets[i * 2 + 2] & 0xFF) + ((offsets[i * 2 + 3] & 0xFF) << 8));
			}
		} else {
			buildOffsets(index);
		}
	}

	/**
	 * Builds the offset table from the zero terminators in the data; bytes 1 and 2 skip the byte after them
	 */
	private static void buildOffsets(int index) {
		//Count zeros in the resource
		int dataLen = resourceData[index].length;
		int zeroCount = 0;
		for (int i = 0; i < dataLen; i++) {
			byte c = resourceData[index][i];
			// A byte of 1 or 2 also consumes the byte after it, so a zero following it is not
			// taken as a terminator.
			if (c == 1 || c == 2) {
				i++;
			} else if (c == 0) {
				zeroCount++;
			}
		}

		//Find offsets of zeros
		resourceOffsets[index] = new short[zeroCount];
		int nextZero = 0;
		for (int i = 0; i < dataLen; i++) {
			byte c = resourceData[index][i];
			if (c == 1 || c == 2) {
				i++;
			} else if (c == 0) {
				// Each offset points just past a terminator. For "AB\0C\0" the table is {3, 5},
				// and string 1 runs from 3 with length 5 - 3 - 1 = 1.
				resourceOffsets[index][nextZero++] = (short)(i + 1);
			}
		}
	}

	/**
	 * Returns string at index from resource group 0 (strings)
	 */
	public static String getString(int stringID) {
		return getStringAt(0, stringID);
	}

	/**
	 * Returns a string from the specified resource group, at index
	 */
	private static String getStringAt(int group, int index) {
		// Only groups 0 and 1 are accepted; any bad group or index returns "???".
		if (group < 0 || group >= 2 || resourceData[group] == null || index < 0 || index >= resourceOffsets[group].length) {
			System.out.println("ERROR: GetString(" + group + ", " + index + ")");
			return "???";
		}

		// Offsets are stored as signed shorts, so & 0xFFFF restores the range 0 to 65535.
		int start = (index == 0) ? 0 : (resourceOffsets[group][index - 1] & 0xFFFF);
		//The terminating 0 is not part of the string
		int sLen = (resourceOffsets[group][index] & 0xFFFF) - start - 1;
		//Obtain string from resources
		if (sLen == 0) {
			return "";
		}
		byte sData[] = new byte[sLen];
		System.arraycopy(resourceData[group], start, sData, 0, sLen);
		
		String s = null;
		try {
			s = new String(sData, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();

			System.out.println("ERROR: GetString(" + group + ", " + index + ")");
			return "???";
		}

		return s;
	}

	/**
	 * Opens indexed archive for reading
	 */
	private static boolean openLibrary(String fileName, boolean fileInMem) {
		closeLibrary();

		libraryPath = fileName;

		try {
			InputStream src = "a".getClass().getResourceAsStream(fileName);

			//Get number of entries
			entryCount = src.read() & 255;
			// Header layout: 2-byte little-endian entry count, then count 4-byte little-endian
			// offsets measured from the end of the header. The last offset marks the end, so there
			// are count - 1 usable entries.
			entryCount += (src.read() & 255) << 8;

			//Get global offsets table
			entryOffsets = new int[entryCount];
			for (int i = 0; i < entryCount; i++) {
				entryOffsets[i] = src.read() & 255;
				entryOffsets[i] += (src.read() & 255) << 8;
				entryOffsets[i] += (src.read() & 255) << 16;
				entryOffsets[i] += (src.read() & 255) << 24;
			}

			//If the file should be in memory...
			if (fileInMem) {
				entryBytes = new byte[entryCount][];
				// The entries are read back to back in order, which assumes the offsets only
				// increase.
				for (int i = 0; i < (entryCount - 1); i++) {
					int len = entryOffsets[i + 1] - entryOffsets[i];
					if (len > 0) {
						entryBytes[i] = new byte[len];
						src.read(entryBytes[i]);
					}
				}
			}

			src.close();
		} catch (Exception e) {
			ErrorLogger.log(e, "Lib_Open(" + fileName + ")");
			return false;
		}

		return true;
	}

	/**
	 * Closes current archive
	 */
	private static void closeLibrary() {
		libraryPath = null;
		entryOffsets = null;
		entryBytes = null;
		entryCount = 0;
	}

	/**
	 * Gets data at entryIndex. If the archive is in memory, the data is returned as is, or as a copy if makeCopy is
	 * specified. Otherwise the data is read from the archive file.
	 */
	private static byte[] getResourceData(int entryIndex, boolean makeCopy) {
		// The last offset is an end marker, so the highest valid index is entryCount - 2. No open
		// library means entryCount 0, and every call returns null.
		if (entryIndex < 0 || entryIndex >= (entryCount - 1)) {
			return null;
		}

		int eLen = entryOffsets[entryIndex + 1] - entryOffsets[entryIndex];
		//If length is 0, return null
		if (eLen == 0) {
			return null;
		}

		//If the file is in memory, return that...
		if (entryBytes != null) {
			//Copy data if requested
			if (makeCopy) {
				byte dupE[] = new byte[eLen];
				System.arraycopy(entryBytes[entryIndex], 0, dupE, 0, eLen);
				return dupE;
			}
			return entryBytes[entryIndex];
		}

		//Reload data every time if the file is not in memory
		byte b[] = null;
		try {
			InputStream f = null;
			f = "a".getClass().getResourceAsStream(libraryPath);
			// Skips the 2-byte count and the 4-byte offsets to reach the data start.
			f.skip(2 + 4 * entryCount + entryOffsets[entryIndex]);
			b = new byte[eLen];
			f.read(b);
			f.close();
		} catch (Exception e) {
			ErrorLogger.log(e, "Lib[" + libraryPath + "]->GetData(" + entryIndex + ", " + makeCopy + ")");
		}
		return b;
	}

	/**
	 * Initializes buffers
	 */
	private static void initBuffers() {
		fillBuffer = new int[2400];
		fillBuffer(bufferSizes[5]);
	}

	/**
	 * Fills the pattern buffer with the given value, unless it already holds it
	 */
	private static void fillBuffer(int value) {
		// Skips the fill when the buffer already holds this value.
		if (fillValue != value) {
			for (int i = 0; i < fillBuffer.length; i++) {
				fillBuffer[i] = value;
			}
			fillValue = value;
		}
	}

	/**
	 * Reads a little-endian word value from the byte array `data` at offset position `pos`
	 */
	private static short readShortLE(byte data[], int pos) {
		// Low byte first: bytes 0x34, 0x12 give 0x1234.
		return (short)((data[pos++] & 0xFF) | ((data[pos] & 0xFF) << 8));
	}

	/**
	 * Loads the 181-entry short table from archive entry 9
	 */
	private static void loadTable() {
		//Get raw byte table
		byte rawTable[] = getResourceData(9, false);

		//Interpret raw table as a short table
		shortTable = new short[181];
		for (int i = 0; i < 181; i++) {
			shortTable[i] = readShortLE(rawTable, i << 1);
		}
	}

	/**
	 * Formats the amount with a dollar sign placed before or after it, depending on bonusLevel2
	 */
	private static String formatCurrency(int amount) {
		String sAmount = "";
		String digits = new String(nameBytes, 0, formatNumber(amount, 10, -1));

		// Values 0, 4 and 5 put the sign in front; 1, 2, 3, 6 and 7 put it after with a space; any
		// other value gives an empty string.
		switch (bonusLevel2) {
			case 0:
				sAmount = "$" + digits;
				break;
			case 1:
				sAmount = digits + " $";
				break;
			case 2:
				sAmount = digits + " $";
				break;
			case 3:
				sAmount = digits + " $";
				break;
			case 4:
				sAmount = "$" + digits;
				break;
			case 5:
				sAmount = "$" + digits;
				break;
			case 6:
				sAmount = digits + " $";
				break;
			case 7:
				sAmount = digits + " $";
				break;
			default:
				break;
		}
		return sAmount;
	}

	private static String getColonSeparator() {
		if (bonusLevel2 == 2) {
			return " :";
		}
		// Every setting except 2 uses the fullwidth colon.
		return "\uff1a";
	}

	/**
	 * Writes the digits of value, with group separators, into nameBytes and returns the number of bytes written
	 */
	private static int formatNumber(int value, int base, int maxLength) {
		int trailPos = 0;

		// A negative maxLength asks for the length to be measured. For 1234567 the loop gives
		// maxLength 7 and trailPos 2, one per full group of three with more digits left. A
		// negative value gives length 0, so nothing is written.
		if (maxLength < 0) {
			int qLen = value;
			maxLength = 0;
			while (qLen >= 1) {
				qLen /= base;
				maxLength++;
				if ((maxLength % 3) == 0 && qLen >= 1) {
					trailPos++;
				}
			}
			// Zero would measure as length 0 and print nothing, so it is forced to one digit.
			if (value == 0) {
				maxLength = 1;
			}
		}

		// When this locale's separator byte is 0x7D, four-digit numbers for bonusLevel2 2 or 4
		// lose their separator, so 1234 stays four bytes.
		if (groupSeparators[bonusLevel2] == 0x7D) {
			if (maxLength == 0x0004) {
				if (bonusLevel2 == 4 || bonusLevel2 == 2) {
					trailPos = 0;
				}
			}
		}

		int digit;
		int pos = trailPos;
		// Writes digits from right to left and steps pos down at each group of three, so
		// separators fall between groups. For 1234567 this fills nine bytes: 1, sep, 234, sep,
		// 567.
		for (int i = maxLength; i != 0; i--) {
			digit = value % base;

			nameBytes[i - 1 + pos] = digitChars[digit];

			if ((((maxLength - i) + 1) % 3) == 0 && i > 1) {
				if (pos > 0) {
					pos--;

					nameBytes[i - 1 + pos] = groupSeparators[bonusLevel2];
				}
			}

			value /= base;
		}

		// Length includes the separators, so callers can pass it straight to new String(nameBytes,
		// 0, n).
		return maxLength + trailPos;
	}

	// Prepares the paged text screen for the given mode and lays out its lines.
	private static void openStoryScreen(int mode) {
		System.gc();

		if (mode == 0) {
			musicAllowed = false;

			slideOffset = -120;
		}
		if (mode == 1) {
			musicAllowed = false;

			slideOffset = -120;
		}

		loader.setAnimation(0);

		introFrame = 0;

		lastDifficulty = mode;

		atEnd = false;

		if (mode == 0) {
			// Two strings per chapter: chapter 3 gives 462 for mode 0 and 463 for mode 1.
			text = getString(456 + (saveSlot << 1));
		} else if (mode == 1) {
			text = getString(456 + ((saveSlot << 1) + 1));
		} else if (mode == 2) {
			text = getString(175);
		} else if (mode == 4) {
			text = getString(176);

			bonusSteps = 0;

			stopSound();

			playSoundEffect(19);
		} else if (mode == 5) {
			text = "";
		}

		scrollPos = 0;

		int startOffset = 0;

		scrollStep = 0;

		int textX;
		int textTop;
		if (lastDifficulty != 2 && lastDifficulty != 4 && lastDifficulty != 0 && lastDifficulty != 1) {
			textX = offsetX;
			textTop = offsetY + 5;
		} else {
			textX = fadeLevel;
			textTop = cheatEnabled + 5;
		}

		// Mode 0 keeps startOffset 0, so its scroller starts at rest at 110 with speed 0.
		if (lastDifficulty == 5 || lastDifficulty == 1 || lastDifficulty == 4 || lastDifficulty == 2) {
			startOffset = textX;
		}

		if (bonusSteps == 2) {
			textTop = 174;
		}

		int indent = textX - 10;

		if (lastDifficulty != 0 && lastDifficulty != 1 && lastDifficulty != 2 && lastDifficulty != 4) {
			textIndent = fadeLevel;
		} else {
			textIndent = 0;
		}

		// Fixed point with 8 fractional bits. The shift binds after the subtraction, so
		// startOffset 40 gives (110 - 40) << 8 = 17920, which is 70 px.
		scrollY = 110 - startOffset << 8;

		// Covers startOffset in about 11 frames, e.g. (40 << 8) / 11 = 931 per frame. Truncation
		// leaves a remainder that the clamp in update absorbs.
		scrollStep = (startOffset << 8) / 11;

		// -19456 is -76 px in 8.8. The speed of 1815 moves it about 7.1 px per frame.
		textY = -19456;

		scrollSpeed = 1815;

		text.getBytes();

		fontSprite.spacing = 3;

		// & 0xff reads the first entry as unsigned, 0..255.
		int glyphHeight = fontSprite.widths[0] & 0xff;

		int lineStep = fontSprite.spacing + glyphHeight;

		lineSpacing = 7 * lineStep;

		// Counts the lines that fit above the indented area, with the height capped at 76 px, plus
		// two. With lineStep 17 and textTop 100: (76 - 8) / 17 + 2 = 6.
		animTick = ((320 - textTop > 78 ? 76 : 320 - textTop) - 8) / lineStep;

		animTick += 2;

		// Sized from the previous layout before it is replaced below, so Sprite.lineOffsets must
		// already be set.
		lineLengths = new int[Sprite.lineOffsets.length];

		// Each page has 6 lines; the lines below the top block are narrowed by the indent.
		int lineIndex = 0;

		while (lineIndex < Sprite.lineOffsets.length) {
			if (lineIndex % 6 < animTick) {
				lineLengths[lineIndex] = 199;
			} else {
				lineLengths[lineIndex] = 199 - indent;
			}

			++lineIndex;
		}

		Sprite.lineOffsets = fontSprite.layoutText(text, lineLengths);

		pageNum = 0;

		// Element 0 of the layout is the line count, split into pages of 6 and rounded up: 13
		// lines give 3 pages, 12 give 2.
		pageCount3 = Sprite.lineOffsets[0] / 6 + 1;

		if (Sprite.lineOffsets[0] % 6 == 0) {
			--pageCount3;
		}

		cursorDirty = -1;

		redrawFlag = -1;

		setState(22);
	}

	private static void update() {
		System.gc();

		// Reveals 1.5 characters per frame (384 / 256).
		scrollPos += 384;

		// Keys are only handled once gameState exceeds 11; until then the panel slides and the
		// text moves.
		if (gameState > 11) {
			// 0x8000 jumps to the last page and finishes at once; in mode 5 (the chapter card) it
			// goes back to the world map instead.
			if ((keyState & 0x8000) != 0 && !atEnd) {
				if (lastDifficulty != 5) {
					scrollPos = 0;
					pageNum = pageCount3 - 1;
					atEnd = true;
				} else {
					stopSound();
					returnToWorldMap(64);
				}
			} else if ((keyState & 0x14020) != 0 && !atEnd || (keyState & 0x900) != 0 && !atEnd && lastDifficulty != 5 && pageNum != pageCount3 - 1) {
				if (lastDifficulty != 5) {
					int scrolltextLength;
					if (pageCount3 == 1) {
						scrolltextLength = text.length();
					} else if (Sprite.lineOffsets[0] < (pageNum + 1) * 6) {
						// Entry page * 12 - 1 is the character offset where that page starts. On
						// page 0 this branch only applies with a single page, which the test above
						// catches first.
						scrolltextLength = text.length() - Sprite.lineOffsets[pageNum * 6 * 2 - 1];
					} else {
						scrolltextLength = Sprite.lineOffsets[(pageNum + 1) * 6 * 2 - 1];
					}

					// First press reveals the whole page, the next one turns it.
					if (scrollPos >> 8 < scrolltextLength) {
						// scrollPos counts revealed characters in 8.8. Pushing it past the text
						// length shows the rest of the page at once.
						scrollPos = text.length() << 8;
					} else {
						scrollPos = 0;
						++pageNum;
						if (pageNum == pageCount3 && (keyState & 0x900) == 0) {
							atEnd = true;
						}
					}
				} else {
					atEnd = true;
				}

				redrawFlag = -1;
			}
		} else {
			scrollY += scrollStep;
			// The clamp must land exactly on 110 << 8, because page text is only drawn when
			// scrollY equals that value. The finished scroller is also drawn into the back buffer
			// here.
			if (scrollY > 110 << 8) {
				scrollY = 110 << 8;
				drawScroller(screenGraphics);
			} else {
				redrawFlag = -1;
			}

			textY += scrollSpeed;
		}

		if (atEnd) {
			cursorDirty = -1;
			redrawFlag = -1;
			if (lastDifficulty == 0) {
				// Chapter 2 gives 15.
				currentLevel = saveSlot * 8 - 1;
				stopSound();
				setState(24);
				cameraX = 0;
				cursorX = 0;
				fadeOut = false;
				fadeDone = true;
				cursorDirty = -1;
				return;
			}
			if (lastDifficulty == 1) {
				levelNumber = 1;

				keyState = 0;

				changeSubState(21);

				setState(4);
				return;
			}
			if (lastDifficulty == 2) {
				effectsOn = false;
				resetInput(1);
				enterWorldMap();
				return;
			}
			if (lastDifficulty == 4) {
				stopSound();
				bonusActive = false;

				bonusActive = false;

				resetInput(1);
				// Pops every state, leaving stackTop below 0.
				while (stackTop >= 0) {
					popState();
				}
			} else if (lastDifficulty == 5) {
				// Mode 5 leads straight into the mode 0 text for the same chapter.
				openStoryScreen(0);
			}
		}

	}

	private static void drawStoryScreen(Graphics g) {
		if (cursorDirty != 0) {
			cursorDirty = 0;
			sprites[1].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);

			if (lastDifficulty >= 0 && lastDifficulty <= 4) {
				drawTextPanel(screenGraphics, 6, lineSpacing);
			} else if (lastDifficulty == 5) {
				sprites[6].drawFrame(screenGraphics, 4, 120, 160, 0, 0, 0);

				String entry;
				// 65292 is U+FF0C, the fullwidth comma, and the name is the text before it. If it
				// is absent, indexOf returns -1 and substring throws.
				String name = (entry = getString(151 + saveSlot)).substring(0, entry.indexOf(65292));

				String header = getString(511) + getColonSeparator();

				headerSprite.drawString(screenGraphics, header, 3, 3, 20);

				headerSprite.measureText(header);

				iconSprite.drawString(screenGraphics, name, 3, 3 + Sprite.lineHeight + 2, 20);

				iconSlots = new int[4];
				spriteSheets[2].getFrameRect(iconSlots, 2, 0, 0, 0, 0, 0);

				int titleOffset = (iconSlots[3] - iconSlots[1] >> 8) + 8;

				// Measure each block first to centre the whole box vertically.
				String line1 = getString(472 + saveSlot * 3);
				// These layoutLine calls only measure; the drawing below lays the same lines out
				// again.
				iconSprite.layoutLine(line1, 134);
				// A block of n lines is n * lineHeight plus n - 1 gaps: 2 lines of 12 px with
				// spacing 3 give 27 px.
				int line2Y = 10 + Sprite.lineOffsets[0] * Sprite.lineHeight
						+ (Sprite.lineOffsets[0] - 1) * iconSprite.spacing;

				String line2 = getString(472 + saveSlot * 3 + 1);
				headerSprite.layoutLine(line2, 134);
				int line3Y = line2Y + (Sprite.lineOffsets[0] * Sprite.lineHeight
						+ (Sprite.lineOffsets[0] - 1) * headerSprite.spacing + 10);

				String line3 = getString(496);
				iconSprite.layoutLine(line3, 134);
				int line4Y = line3Y + (Sprite.lineOffsets[0] * Sprite.lineHeight
						+ (Sprite.lineOffsets[0] - 1) * iconSprite.spacing);

				String line4 = getString(472 + saveSlot * 3 + 2);
				headerSprite.layoutLine(line4, 134);
				int line5Y = line4Y + (Sprite.lineOffsets[0] * Sprite.lineHeight
						+ (Sprite.lineOffsets[0] - 1) * headerSprite.spacing + 10);

				String line5 = getString(497);
				iconSprite.layoutLine(line5, 134);
				int counterY = line5Y + (Sprite.lineOffsets[0] * Sprite.lineHeight
						+ (Sprite.lineOffsets[0] - 1) * iconSprite.spacing + 3);

				int[] counterBounds = new int[4];
				counterSprite.getFrameRect(counterBounds, 0, 0, 0, 0, 0, 0);

				int counterHeight = counterBounds[3] - counterBounds[1] >> 8;

				int boxHeight = counterY + (counterHeight + 10);

				// Centres the box on 163 plus half the title height. A 200 px box with titleOffset
				// 30 starts at 163 + 15 - 100 = 78.
				int boxY = 163 + (titleOffset >> 1) - (boxHeight >> 1);

				drawBorderRect(screenGraphics, 94, boxY, 146, boxHeight);

				short[] lines = iconSprite.layoutLine(line1, 134);
				iconSprite.drawLine(screenGraphics, line1, lines, 102, boxY + 10, 0, -1, 20);

				lines = headerSprite.layoutLine(line2, 134);
				headerSprite.drawLine(screenGraphics, line2, lines, 102, boxY + line2Y, 0, -1, 20);

				lines = iconSprite.layoutLine(line3, 134);
				iconSprite.drawLine(screenGraphics, line3, lines, 102, boxY + line3Y, 0, -1, 20);

				lines = headerSprite.layoutLine(line4, 134);
				headerSprite.drawLine(screenGraphics, line4, lines, 102, boxY + line4Y, 0, -1, 20);

				lines = iconSprite.layoutLine(line5, 134);
				iconSprite.drawLine(screenGraphics, line5, lines, 102, boxY + line5Y, 0, -1, 20);

				// Integer.parseInt throws NumberFormatException if the string is not a plain
				// integer.
				int counterValue = Integer.parseInt(getString(498 + saveSlot));

				counterSprite.drawFrame(screenGraphics, 0, 102, boxY + counterY, 0, 0, 0);

				// Draws frames 0 through counterValue inclusive on the same spot, over the frame 0
				// drawn above.
				for (int idx = 0; idx <= counterValue; ++idx) {
					counterSprite.drawFrame(screenGraphics, idx, 102, boxY + counterY, 0, 0, 0);
				}
			}

			if (lastDifficulty == 0) {
				drawScroller(screenGraphics);
			}
		}

		// & ~0 leaves the value unchanged, so this is a plain non-zero test; -1 marks dirty.
		if ((redrawFlag & ~0) != 0) {
			g.drawImage(backgroundImage, 0, 0, 20);
			drawChapterTitle(g);
			if (scrollY < 110 << 8 && lastDifficulty != 0) {
				drawScroller(g);
			}

			if (lastDifficulty == 0) {
				drawIntro(g);
			}

			if (lastDifficulty == 1) {
				drawSlide(g);
			}

			if (lastDifficulty == 5) {
				drawSoftKeys(g, 64, 67);
			} else {
				drawSoftKeys(g, 68, 67);
			}
		}

		if (lastDifficulty != 5 && scrollY == 110 << 8) {
			drawPageText(g);
		}

	}

	private static void drawSlide(Graphics g) {
		// 120 - imageHeight - 120 is -imageHeight. Starting from -120 at 12 px per frame,
		// imageHeight 60 stops after 5 steps at -60.
		if (slideOffset < 120 - imageHeight - 120) {
			slideOffset += 12;
		}

		sprites[5].drawFrame(g, 0, slideOffset + 155, 220, 0, 0, 0);
		sprites[5].drawFrame(g, prevMenuIndex + 2, slideOffset + 155, 220, 0, 0, 0);
	}

	private static void drawIntro(Graphics g) {
		System.out.println("m_imageHeight = " + imageHeight);

		if (slideOffset < 120 - imageHeight - 120) {
			slideOffset += 12;
		}

		if (!musicAllowed) {
			loader.paint(g);
			sprites[4].drawFrame(g, 0, slideOffset + 0, 159, 0, 0, 0);
			spriteSheets[1].drawFrame(g, 1, slideOffset + 0, 159, 0, 0, 0);
			sprites[4].drawFrame(g, 1, slideOffset - 14 + 0, 159, 0, 0, 0);

			// Until the loader is ready, each frame paints only to the screen and calls load
			// again.
			if (!loader.isAnimationDone()) {
				loader.update();
				return;
			}

			// Once loaded, draw the same picture into the back buffer so it stays.
			loader.paint(screenGraphics);
			sprites[4].drawFrame(screenGraphics, 0, slideOffset + 0, 159, 0, 0, 0);
			spriteSheets[1].drawFrame(screenGraphics, 1, slideOffset + 0, 159, 0, 0, 0);
			sprites[4].drawFrame(screenGraphics, 1, slideOffset - 14 + 0, 159, 0, 0, 0);
			musicAllowed = true;
		}

	}

	private static void drawChapterTitle(Graphics g) {
		if (lastDifficulty == 5) {
			if (introFrame == 0) {
				int[] bounds = new int[4];
				spriteSheets[2].getFrameRect(bounds, 2, 0, 0, 0, 0, 0);

				// Title height in pixels, measured on the first frame for the clipping below.
				titleWidth = (short) (bounds[3] - bounds[1] >> 8) + 1;
			}

			// At frame 10 the title goes into the back buffer so it stays after the animation.
			if (introFrame == 10) {
				spriteSheets[2].drawFrame(screenGraphics, 2, 120, 46, 0, 0, 0);
			}

			if (introFrame > 1 && introFrame <= 10) {
				int[] bounds = new int[4];
				sprites[20].getFrameRect(bounds, introFrame, 0, 0, 0, 0, 0);

				short w = (short) (bounds[2] - bounds[0] >> 8);
				int h = (short) (bounds[3] - bounds[1] >> 8) + 1;

				g.setClip(120 - (w >> 1), 46 + (titleWidth >> 1) - (h >> 1) + 2, w, h - 2);

				spriteSheets[2].drawFrame(g, 2, 120, 46, 0, 0, 0);
			}
		}

		// Restores the full 240 x 320 clip so later drawing is not cut.
		g.setClip(0, 0, 240, 320);

		if (introFrame <= 10 && lastDifficulty == 5) {
			// The post-increment ends the animation after frame 10, leaving introFrame at 11.
			sprites[20].drawFrame(g, introFrame++, 120, 46, 0, 0, 0);
		}

	}

	private static void drawScroller(Graphics g) {
		if (lastDifficulty == 5) {
			spriteSheets[1].drawFrame(g, 0, scrollY >> 8, 320, 0, 0, 0);
		} else if (lastDifficulty == 0 || lastDifficulty == 1
				|| lastDifficulty == 2 || lastDifficulty == 4) {
			sprites[2].drawFrame(g, 2, 240 - (scrollY >> 8), 320, 0, 0, 0);
		}

	}

	private static void drawPageText(Graphics g) {
		short x = 0;
		if (pageNum != 0) {
			// Character offset where the current page starts; page 0 starts at 0.
			x = Sprite.lineOffsets[pageNum * 6 * 2 - 1];
		}

		fontSprite.drawTextPage(g, text, Sprite.lineOffsets, 18, (textY >> 8) + 6, pageNum
				* 6, animTick, 20, x + (scrollPos >> 8));

		int height = fontSprite.widths[0] & 0xff;

		int lineStep = fontSprite.spacing + height;

		// Lines after the top block start animTick rows lower and are shifted right by
		// textIndent.
		fontSprite.drawTextPage(g, text, Sprite.lineOffsets, 18 + textIndent, (textY >> 8) + 6 + lineStep * animTick,
				pageNum * 6 + animTick, 6 - animTick, 20, x + (scrollPos >> 8));

		int arrowX = 216;

		if (lastDifficulty == 0 || lastDifficulty == 1 || lastDifficulty == 2
				|| lastDifficulty == 4) {
			arrowX = 24;
		}

		// The arrow shows only while more pages follow; frameCounter2 % 4 cycles its sub-frames.
		if (pageNum < pageCount3 - 1) {
			sprites[11].drawAnimationFrame(g, 3, frameCounter2 % 4, arrowX, 124, 0, 0, 0);
		}

	}

	private static void fillRectColor(Graphics g, int x, int y, int w, int h) {
		int color = palette[0];
		if (currentState == 22 && lastDifficulty != 2 && lastDifficulty != 4 || currentState == 5 || currentState == 4
				|| currentState == 18 || currentState == 4 && (subState == 8 || subState == 36)
				|| currentState == 4 && subState == 21 || currentState == 19) {
			// bonusSteps indexes the colour table, so it must stay within palette.
			color = palette[bonusSteps];
		}
		g.setColor(color);
		g.fillRect(x, y, w, h);
	}

    /* Runs one step of the start-up loading sequence selected by gameState. */
    private static void runLoadStep() {
        // Progress counts only steps 6 to 22, and step 5 resets it to 0. That is 17 steps, which
        // matches the total of 17 passed to drawProgressBar when the splash ends.
        if (gameState > 5) {
            cursorX++;
        }

        switch (gameState) {
            case 0:
                initBuffers();
                backgroundSprites = new Sprite[2];
                actors = new Sprite2[2];
                openLibrary("/d14", true);

                return;
            case 1:
                backgroundSprites[0] = new Sprite();
                backgroundSprites[0].load(getResourceData(0, false), 0);
                backgroundSprites[0].buildCache(0, 0, -1, -1);
                backgroundSprites[0].releaseData();

                return;
            case 2:
                actors[0] = new Sprite2(backgroundSprites[0], 120, 160, null);
                actors[0].setAnimation(0);
                closeLibrary();
                openLibrary("/d12", true);
                menuSprite = new Sprite();
                menuSprite.load(getResourceData(3, false), 0);

                for (int i = 0; i < menuSprite.paletteCount; i++) {
                    menuSprite.buildCache(i, 0, -1, -1);
                }

                menuSprite.releaseData();
                currentPlayer = new Sprite2(menuSprite, 120, 160, null);
                currentPlayer.setAnimation(1);
                closeLibrary();

                return;
            case 3:
                backgroundImage = Image.createImage(240, 320);
                screenGraphics = backgroundImage.getGraphics();
                screenGraphics.setClip(0, 0, 240, 320);
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 240, 320);

                return;
            case 4:

                /* Stays on this step until the splash animation has finished. */
                if (!actors[0].isAnimationDone()) {
                    gameState--;

                    return;
                }
                break;
            case 5:
                cursorX = 0;
                syncRecordStore(false);
                openLibrary("/d1", true);

                return;
            case 6:

                return;
            case 7:
                headerSprite = new Sprite();
                headerSprite.load(getResourceData(0, false), 0);
                headerSprite.setPalette(0);

                return;
            case 8:
                fontSprite = new Sprite();
                fontSprite.load(getResourceData(1, false), 0);

                for (int i = 0; i < fontSprite.paletteCount; i++) {
                    fontSprite.buildCache(i, 0, 58, -1);
                }

                fontSprite.setPalette(0);

                return;
            case 9:
                // Both fields point to the same object, so a palette change made through one is
                // seen through the other.
                fontAlias = fontSprite;

                return;
            case 10:
                hudFont = new Sprite();
                hudFont.load(getResourceData(3, false), 0);
                hudFont.setPalette(0);
                iconSprite = new Sprite();
                iconSprite.load(getResourceData(4, false), 0);
                iconSprite.setPalette(0);

                return;
            case 11:

                return;
            case 12:

                return;
            case 13:

                return;
            case 14:
                /* All fonts share one character map. */
                headerSprite.fontMap = getResourceData(5, false);
                fontSprite.fontMap = headerSprite.fontMap;
                fontAlias.fontMap = headerSprite.fontMap;
                hudFont.fontMap = headerSprite.fontMap;
                iconSprite.fontMap = headerSprite.fontMap;

                return;
            case 15:
                codeTable = getResourceData(6, false);
                rawData = getResourceData(7, false);
                // Both tables are sized from resource 7, so resource 8 must not be longer than
                // resource 7. The loops run while offset < length and fill one entry per 4 bytes,
                // so each length must be a multiple of 4. For example, 10 bytes gives 2 entries
                // but three reads.
                pendingAction = rawData.length / 4;
                dataA = new int[pendingAction];

                /* Unpacks two tables of 4-byte integers. */
                {
                    int count = 0;

                    for (int offset = 0; offset < rawData.length; offset += 4) {
                        dataA[count++] = readInt(rawData, offset);
                    }
                }

                rawData = getResourceData(8, false);
                dataB = new int[pendingAction];

                {
                    int index = 0;

                    for (int offset = 0; offset < rawData.length; offset += 4) {
                        dataB[index++] = readInt(rawData, offset);
                    }
                }

                // Drops the last byte buffer once both tables are unpacked.
                rawData = null;

                loadTable();
                closeLibrary();

                return;
            case 16:

                return;
            case 17:
                sprites = new Sprite[46];
                openLibrary("/d2", true);
                sprites[12] = new Sprite();
                sprites[12].load(getResourceData(12, false), 0);
                sprites[12].buildCache(0, 0, -1, -1);
                sprites[12].releaseData();

                return;
            case 18:
                sprites[13] = new Sprite();
                sprites[13].load(getResourceData(13, false), 0);
                sprites[13].buildCache(0, 0, -1, -1);
                sprites[13].buildCache(1, 0, -1, -1);
                sprites[13].releaseData();

                return;
            case 19:

                return;
            case 20:
                sprites[0] = new Sprite();
                sprites[0].load(getResourceData(0, false), 0);
                sprites[1] = new Sprite();
                sprites[1].load(getResourceData(1, false), 0);

                return;
            case 21:
                sprites[6] = new Sprite();
                sprites[6].load(getResourceData(6, false), 0);

                if (cellDirty[6]) {
                    sprites[6].buildCache(0, 0, -1, -1);
                    sprites[6].releaseData();
                }

                selectDefaultItem();
                sprites[9] = new Sprite();
                sprites[9].load(getResourceData(9, false), 0);
                sprites[9].buildCache(0, 0, -1, -1);
                sprites[9].releaseData();
                sprites[2] = new Sprite();
                sprites[2].load(getResourceData(2, false), 0);

                if (cellDirty[2]) {
                    sprites[2].buildCache(0, 0, -1, -1);
                    sprites[2].releaseData();
                }

                sprites[2].getFrameRect(iconSlots, 0, 0, 0, 0, 0, 0);
                // Subtraction binds tighter than >>, so the frame width is shifted, not
                // iconSlots[0]. For example, 0x1800 - 0x0000 gives 24.
                fadeLevel = (short) (iconSlots[2] - iconSlots[0] >> 8);
                cheatEnabled = (short) (iconSlots[3] - iconSlots[1] >> 8);
                // Overwrites iconSlots with the rectangle of frame 1, so the frame 0 values are
                // gone after this line.
                sprites[2].getFrameRect(iconSlots, 1, 0, 0, 0, 0, 0);
                closeLibrary();

                return;
            case 22:

                if (actors[0].isAnimationDone()) {
                    cursorX = -1;
                    openLibrary("/s", true);
                    setResource(0, getResourceData(0, false), getResourceData(1, false));
                    closeLibrary();
                    altTextFlag = soundEnabled;
                    setState(1);
                    // Integer.parseInt throws NumberFormatException unless string 509 is a decimal
                    // integer.
                    bonusLevel2 = Integer.parseInt(getString(509));

                    /* Frees the splash sprites. */
                    for (int i = 0; i < 2; i++) {
                        // Slot 1 is skipped, so only slot 0 is freed before the array is dropped.
                        if (i != 1) {
                            backgroundSprites[i].release();
                            backgroundSprites[i] = null;
                        }
                    }

                    backgroundSprites = null;
                    actors = null;
                    currentPlayer = null;
                }

                break;
            default:
                break;
        }
    }

    /* Draws the start-up screen; after the splash it asks whether to enable sound, then shows the
     * splash animation and the loading bar. */
    private static void drawLoadingScreen(Graphics graphics) {
        if (backgroundImage == null) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 240, 320);

            return;
        }

        // Counts drawn frames: the first 14 show splash frame 0 before the sound question appears.
        drawCounter++;

        if (drawCounter < 15) {
            backgroundSprites[0].drawFrame(screenGraphics, 0, 120, 160, 0, 0, 0);
        } else if (soundAskDone) {
            if (!actors[0].isAnimationDone()) {
                screenGraphics.setColor(16777215);
                screenGraphics.fillRect(0, 0, 240, 320);
                actors[0].paint(screenGraphics);
                actors[0].update();
            } else {
                // With divisor 2, a full count of 17 fills 192 / 2 = 96 pixels, the left half of
                // the bar. The title screen later fills the right half.
                drawProgressBar(screenGraphics, 280, cursorX, 17, 0, 2);
            }
        } else {
            backgroundSprites[0].drawFrame(screenGraphics, 1, 120, 160, 0, 0, 0);
            screenGraphics.setColor(16777215);
            screenGraphics.drawString("\u662f\u5426\u5f00\u542f\u58f0\u97f3\uff1f", 120, 270, 33);

            if ((keyState & 0x8000) != 0) {
                soundEnabled = false;
                soundAskDone = true;
            }

            // Checked after the first key test, so if both bits are set, sound ends up enabled.
            if ((keyState & 0x10000) != 0) {
                soundEnabled = true;
                altTextFlag = true;
                soundAskDone = true;
                // The sound clip is loaded only when sound is chosen, and the library is closed
                // straight after.
                openLibrary("/snd", true);
                byte[] data = getResourceData(1, false);
                audioClips[1] = new AudioClip(3, data, 0, data.length);
                closeLibrary();
                playSoundEffect(1);
            }
        }

        // The screen is composed in backgroundImage and copied in one call. 20 is TOP | LEFT.
        graphics.drawImage(backgroundImage, 0, 0, 20);
    }

    /* Runs one step of loading the game resources, ending on the title screen. */
    private static void runTitleLoadStep() {
        // Counts every call, including repeated sprite steps, so progress tracks each sprite
        // loaded against the total of 63 used by drawTitleScreen.
        cursorX++;

        switch (gameState) {
            case 0:
                sprites[0].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);

                /* Draws the name with palette 0, then restores the font's palette. */
                {
                    // The font's palette is saved and restored so that this name does not change
                    // the colour of later text.
                    int savedCount = fontSprite.currentPalette;

                    fontSprite.setPalette(0);
                    fontSprite.drawString(screenGraphics, "-ACMESOFT", 182, 96, 17);
                    fontSprite.setPalette(savedCount);
                }

                fillRectColor(screenGraphics, 0, 298, 240, 16);
                fontSprite.drawString(screenGraphics, getString(238), 120, 300, 17);

                return;
            case 1:
                syncRecordStore(true);
                appVersion = ((MIDlet) GLOFTwister.getInstance()).getAppProperty(appPropertyKey);
                loadSounds();
                openLibrary("/d2", true);

                return;
            case 2:

                /* Loads one sprite of /d2 per step. */
                if (energy < 21) {
                    // Indices 7, 8, 10, 17 and 19 are never loaded here. Sprites 16 and 18 also
                    // serve as counterSprite and bannerSprite.
                    if (sprites[energy] == null && energy != 10 && energy != 17 && energy != 19
                            && energy != 8 && energy != 7) {
                        sprites[energy] = new Sprite();
                        sprites[energy].load(getResourceData(energy, false), 0);

                        // A sprite with its cellDirty flag set is cached for every palette and
                        // then loses its raw data. Others keep their data uncached.
                        if (cellDirty[energy]) {
                            for (int i = 0; i < sprites[energy].paletteCount; i++) {
                                sprites[energy].buildCache(i, 0, -1, -1);
                            }

                            sprites[energy].releaseData();
                        }

                        if (energy == 16) {
                            counterSprite = sprites[16];
                        } else if (energy == 18) {
                            bannerSprite = sprites[18];
                        } else if (energy == 17) {
                            counterSprite = new Sprite();
                            counterSprite.loadMerged(getResourceData(16, false), 0, getResourceData(17, false), 0, 2);
                        } else if (energy == 19) {
                            bannerSprite = new Sprite();
                            bannerSprite.loadMerged(getResourceData(18, false), 0, getResourceData(19, false), 0, 2);
                        }
                    }

                    energy++;
                    // Cancels the advance of gameState so that this case runs again for the next
                    // sprite.
                    gameState--;

                    return;
                }

                closeLibrary();
                loader = new Sprite2(sprites[3], 0, 0, null);
                openLibrary("/d3", true);

                return;
            case 3:

                /* Loads one sprite of /d3 per step. */
                if (energy < 28) {
                    if (sprites[energy] == null) {
                        sprites[energy] = new Sprite();
                        // Resource numbers in /d3 start at 0, so sprite 25 loads resource 4.
                        sprites[energy].load(getResourceData(energy - 21, false), 0);

                        if (cellDirty[energy]) {
                            for (int i = 0; i < sprites[energy].paletteCount; i++) {
                                sprites[energy].buildCache(i, 0, -1, -1);
                            }

                            sprites[energy].releaseData();
                        }
                    }

                    energy++;
                    gameState--;

                    return;
                }

                closeLibrary();
                openLibrary("/d4", true);

                return;
            case 4:

                if (energy < 29) {
                    if (sprites[energy] == null) {
                        sprites[energy] = new Sprite();
                        // Sprite 28 is the only one in this range and loads resource 0 of /d4.
                        sprites[energy].load(getResourceData(energy - 28, false), 0);

                        if (cellDirty[energy]) {
                            for (int i = 0; i < sprites[energy].paletteCount; i++) {
                                /* Sprite 28 caches only its first palette. */
                                if (energy == 28) {
                                    if (i == 0) {
                                        sprites[energy].buildCache(i, 0, -1, -1);
                                    }
                                } else {
                                    sprites[energy].buildCache(i, 0, -1, -1);
                                }
                            }

                            sprites[energy].releaseData();
                        }
                    }

                    energy++;
                    gameState--;

                    return;
                }

                closeLibrary();
                cameraX = 0;
                fadeOut = false;
                fadeDone = false;

                return;
            case 5:
                runBoardSpriteLoadStep();
                gameState--;

                // runBoardSpriteLoadStep advances cameraX. This case repeats until cameraX passes 3, then
                // opens /d12 for the next step.
                if (cameraX > 3) {
                    openLibrary("/d12", true);
                    energy = 0;
                    gameState++;
                }

                return;
            case 6:

                if (bonusSprite == null) {
                    bonusSprite = new Sprite();
                    bonusSprite.load(getResourceData(0, false), 0);

                    for (int i = 0; i < bonusSprite.paletteCount; i++) {
                        bonusSprite.buildCache(i, 0, -1, -1);
                    }

                    bonusSprite.releaseData();
                }

                energy = 6;

                return;
            case 7:

                return;
            case 8:

                return;
            case 9:

                if (menuSprite == null) {
                    menuSprite = new Sprite();
                    menuSprite.load(getResourceData(3, false), 0);

                    for (int i = 0; i < menuSprite.paletteCount; i++) {
                        menuSprite.buildCache(i, 0, -1, -1);
                    }

                    menuSprite.releaseData();
                }

                closeLibrary();
                energy = 0;

                return;
            case 10:
                bubbleActors = new Sprite2[2];

                for (int i = 0; i < bubbleActors.length; i++) {
                    if (i % 2 == 0) {
                        // Even bubbles start at x = 237 and odd ones at a random x. All start 20
                        // pixels above the screen.
                        bubbleActors[i] = new Sprite2(sprites[14], 237, -20, null);
                    } else {
                        bubbleActors[i] = new Sprite2(sprites[14], randomInt(240), -20, null);
                    }

                    bubbleActors[i].setAnimation(0);
                }

                bannerSprites = new Sprite2[1];

                for (int i = 0; i < bannerSprites.length; i++) {
                    bannerSprites[i] = new Sprite2(sprites[15], 0, 0, null);
                }

                for (int i = 0; i < 9; i++) {
                    // Columns are 32 pixels apart, from 0 to 256.
                    cellOffsetX[i] = i * 32;
                }

                for (int i = 0; i < 9; i++) {
                    rowOffsets[i] = i * 32;
                }

                break;
            case 11:
                // -2 tells drawTitleScreen to show the title and prompt. drawProgressBar only
                // clears the screen for a negative value.
                cursorX = -2;

                /* Waits for a key press. */
                if (keyState == 0) {
                    gameState--;

                    return;
                }

                break;
            case 12:
                setMenu(heights, 1);
                setState(2);
                // Starts the 35-second timer for the title sound.
                lastSpawnTime = System.currentTimeMillis();

                break;
            default:
                break;
        }
    }

    /* Clears the screen and draws the loading bar; a negative progress only clears the screen. */
    private static void drawProgressBar(Graphics graphics, int y, int progress, int total, int xOffset, int divisor) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);

        if (progress < 0) {
            return;
        }

        graphics.setColor(0);
        graphics.fillRect(23, y - 1, 195, 8);
        graphics.setColor(16750615);
        graphics.drawRect(22, y - 2, 196, 9);
        int width;

        // Clamps the width at 192 when progress exceeds the total. For example, 70 of 63 would
        // give 213.
        if ((width = 192 * progress / total) > 192) {
            width = 192;
        }

        /* With an offset the first half of the bar is drawn full. */
        if (xOffset != 0) {
            for (int i = 0; i < 6; i++) {
                graphics.setColor(barColors[i]);
                graphics.fillRect(24, y + i, 96, 1);
            }
        }

        for (int i = 0; i < 6; i++) {
            graphics.setColor(barColors[i]);
            graphics.drawLine(24 + xOffset, y + i, 24 + width / divisor + xOffset, y + i);
        }
    }

    /* Draws the loading bar and, once loading is done, the title with a blinking prompt; a sound
     * is played at most every 35 seconds. */
    private static void drawTitleScreen(Graphics graphics) {
        if (gameState >= 0) {
            drawProgressBar(graphics, 280, cursorX, 63, 96, 2);
        }

        if (cursorX == -2) {
            long currentTimeMillis = System.currentTimeMillis();

            // Checked only on every 20th frame, and the sound plays at least 35000 ms after the
            // last one.
            if (!isPaused() && frameCounter2 % 20 == 0 && currentTimeMillis - lastSpawnTime >= 35000L) {
                playSound(0, 255);
                lastSpawnTime = System.currentTimeMillis();
            }

            graphics.drawImage(backgroundImage, 0, 0, 0x14);

            // The prompt is visible for 5 of every 10 frames.
            if (frameCounter2 % 10 < 5) {
                hudFont.setPalette(1);
                hudFont.drawString(graphics, getString(78), 120, 285, 3);
            }
        }
    }

    /* One sub-step of loading the /d5 sprites and restoring the pending state. */
    private static void runBoardSpriteLoadStep() {
        switch (cameraX) {
            case 0:
                unloadWorldMap();

                break;
            case 1:
                openLibrary("/d5", true);
                energy = 29;

                break;
            case 2:

                /* Loads one sprite per step and repeats this sub-step until all are loaded. */
                if (energy < 45) {
                    if (sprites[energy] == null) {
                        sprites[energy] = new Sprite();
                        // Sprites 29 to 44 map to /d5 resources 0 to 15.
                        sprites[energy].load(getResourceData(energy - 29, false), 0);

                        if (cellDirty[energy]) {
                            for (int i = 0; i < sprites[energy].paletteCount; i++) {
                                sprites[energy].buildCache(i, 0, -1, -1);
                            }

                            sprites[energy].releaseData();
                        }
                    }

                    energy++;
                    // Cancels the cameraX++ below so that sub-step 2 repeats. cursorX still
                    // advances each time.
                    cameraX--;
                }

                break;
            case 3:

                /* Gives sprite 34 the current palette of sprite 1. */
                {
                    int savedCount = sprites[1].currentPalette;

                    // Frees the cached palette first, so that sprite 34 keeps one cached palette,
                    // the one matching sprite 1.
                    sprites[34].freeCache(sprites[34].currentPalette);
                    sprites[34].buildCache(savedCount, 0, -1, -1);
                    sprites[34].setPalette(savedCount);
                    // Closes /d5, which was opened in sub-step 1.
                    closeLibrary();
                }

                break;
            case 4:

                // Each flag is acted on once and then cleared.
                if (fadeOut) {
                    cursorDirty = -1;
                    redrawFlag = -1;
                    popState();
                    fadeOut = false;
                }

                if (fadeDone) {
                    startCityLevel();
                    fadeDone = false;
                }

                cursorDirty = -1;
                redrawFlag = -1;

                break;
            default:
                break;
        }

        cameraX++;
        cursorX++;
    }

    /* Frees the sprites loaded from /d5. */
    private static void unloadBoardSprites() {
        // Leaves energy at 29, the first /d5 index. Sprites 39 to 44 are null afterwards, and
        // drawStatisticsPage paints them on page 1.
        energy = 29;

        for (int i = energy; i < 45; i++) {
            if (sprites[i] != null) {
                sprites[i].release();
                sprites[i] = null;
            }
        }

        System.gc();
    }

    /* Formats seconds as m:ss, or as h:mm:ss when withHours is set; -1 gives "0:00". */
    private static String formatTime(int seconds, boolean withHours) {
        // -1 is the only value given a fixed result.
        if (seconds == -1) {
            return "0:00";
        }

        int hours = seconds / 3600;

        // Without hours, minutes are not capped. For example, 3725 gives "62:05", while with hours
        // it gives "1:02:05".
        if (withHours) {
            seconds -= hours * 3600;
        }

        int minutes = seconds / 60;
        int secs = seconds % 60;
        String result = "";

        if (withHours) {
            String hoursPart = new StringBuffer().append(result).append(hours).toString();
            result = new StringBuffer().append(hoursPart).append(":").toString();

            if (minutes < 10) {
                result = new StringBuffer().append(result).append("0").toString();
            }
        }

        String minutesPart = new StringBuffer().append(result).append(minutes).toString();
        String withColon = new StringBuffer().append(minutesPart).append(":").toString();

        if (secs < 10) {
            withColon = new StringBuffer().append(withColon).append("0").toString();
        }

        String text;

        return text = new StringBuffer().append(withColon).append(secs).toString();
    }

    /* Draws a label and a value on one row, or on two rows when they do not fit; returns the
     * number of rows used. */
    private static int drawWrappingInfoRow(int y, int id, String text) {
        int rows = 1;
        String label = getString(id);
        String value = text;
        fontSprite.measureText(label);
        // Sprite.measuredWidth is the width of the last measureText.
        int labelWidth = Sprite.measuredWidth;
        fontSprite.measureText(value);
        int valueWidth = Sprite.measuredWidth;
        int savedC = fontSprite.spacing;
        fontSprite.spacing = 5;

        // 196 is the space between x = 22 and x = 218. 147 is three quarters of it.
        if (labelWidth + valueWidth >= 196) {
            if (labelWidth >= 147) {
                short[] widths = fontSprite.layoutLine(label, 147);
                fontSprite.spacing = 4;
                // The wrapped label starts one row (17 pixels) above y, so the value stays on row
                // y.
                fontSprite.drawLine(screenGraphics, label, widths, 22, y - 17, 0, -1, 20);
                fontSprite.drawString(screenGraphics, value, 218, y, 24);
            } else {
                fontSprite.drawString(screenGraphics, label, 22, y, 20);
                // The label fits on one row, so the value moves down one row instead.
                fontSprite.drawString(screenGraphics, value, 218, y + 17, 24);
            }

            rows++;
        } else {
            fontSprite.drawString(screenGraphics, label, 22, y, 20);
            fontSprite.drawString(screenGraphics, value, 218, y, 24);
        }

        // Restores the line spacing changed above, for later text.
        fontSprite.spacing = savedC;

        return rows;
    }

    /* Draws a label on the left and a value on the right of one row. */
    private static void drawInfoRow(int y, int id, String text) {
        fontSprite.drawString(screenGraphics, getString(id), 22, y, 20);
        fontSprite.drawString(screenGraphics, text, 218, y, 24);
    }

    /* Like drawInfoRow, with the label shifted by x. */
    private static void drawOffsetRow(int x, int y, int id, String text) {
        fontSprite.drawString(screenGraphics, getString(id), 22 + x, y, 20);
        fontSprite.drawString(screenGraphics, text, 218, y, 24);
    }

    /* Draws a label alone at the left edge. */
    private static void drawLabelRow(int y, int id) {
        fontSprite.drawString(screenGraphics, getString(id), 17, y, 20);
    }

    /* Draws the statistics page selected by levelNumber2. */
    private static void drawStatisticsPage() {
        switch (levelNumber2) {
            case 0:
                drawInfoRow(78, 87, formatTime(elapsedSec, true));
                // The count returned by formatNumber is used as the number of nameBytes to read.
                drawInfoRow(95, 88, new String(nameBytes, 0, formatNumber(openedLevels, 10, -1)));
                drawInfoRow(112, 89, new String(nameBytes, 0, formatNumber(clearedLevels, 10, -1)));
                drawInfoRow(129, 90, new String(nameBytes, 0, formatNumber(bestTimeA, 10, -1)));
                drawInfoRow(146, 91, new String(nameBytes, 0, formatNumber(bestTimeB, 10, -1)));
                drawInfoRow(163, 92, new String(nameBytes, 0, formatNumber(bestTimeC, 10, -1)));
                drawInfoRow(180, 93, new String(nameBytes, 0, formatNumber(bestTimeD, 10, -1)));
                drawInfoRow(197, 94, new String(nameBytes, 0, formatNumber(bestTimeF, 10, -1)));
                drawInfoRow(214, 95, new String(nameBytes, 0, formatNumber(bestTimeG, 10, -1)));
                drawInfoRow(231, 96, new String(nameBytes, 0, formatNumber(bestTimeH, 10, -1)));

                break;
            case 1:
                drawLabelRow(74, 97);
                drawOffsetRow(-5, 91, 98, new String(nameBytes, 0, formatNumber(bestScore2, 10, -1)));

                {
                    /* Six icons with their counts, in two columns. */
                    for (int i = 0; i < 6; i++) {
                        // Column 0 has its icon at x = 30 and its count at x = 98. Column 1 has
                        // them at 150 and 218. Rows are at y = 125, 162 and 199.
                        int col = i % 2 * 240 / 2 + 30;
                        int textX = (i % 2 + 1) * 240 / 2 - 22;
                        int rowY = 125 + (i >> 1) * 37;
                        sprites[39 + i].drawFrame(screenGraphics, 0, col, rowY, 0, 0, 0);
                        fontSprite.drawString(screenGraphics, new String(nameBytes, 0, formatNumber(colorDelays[i], 10, -1)), textX, rowY, 10);
                    }

                    drawWrappingInfoRow(234, 99, new String(nameBytes, 0, formatNumber(bestTimeE, 10, -1)));
                }

                break;
            case 2:
                drawLabelRow(78, 3);
                drawInfoRow(95, 106, formatCurrency(pieceTotal));
                drawLabelRow(129, 2);
                drawInfoRow(146, 106, formatCurrency(checksum));

                int index = 0;

                break;
            default:
                break;
        }
    }

    /** Key handler of the menus (state 2); the right soft key returns to the menu stacked below. */
    private static void updateMenu() {
        if ((keyState & 0x404) != 0 && itemLayoutLevel > 0) {
            do {
                if (--selectedIndex < 1)
                    selectedIndex = cellStates.length - 3;
            } while ((cellStates[selectedIndex] & 0xa0000) != 0);
            scrollMenu(2);
        } else if ((keyState & 0x900) != 0 && itemLayoutLevel > 0) {
            do {
                if (++selectedIndex > cellStates.length - 3)
                    selectedIndex = 1;
            } while ((cellStates[selectedIndex] & 0xa0000) != 0);
            scrollMenu(3);
        } else if ((keyState & 0x14020) != 0 && itemLayoutLevel > 0
                && cellStates[cellStates.length - 1] != 72
                && (cellStates[selectedIndex] & 0x10000) == 0) {
            resetInput(0);
            selectMenuItem(cellStates[selectedIndex] & 0xffff);
        } else if ((keyState & 0x14020) != 0 && itemLayoutLevel == 0
                && cellStates[cellStates.length - 1] != 72) {
            // A menu without items (the goal panel) chooses its left label.
            resetInput(0);
            selectMenuItem(cellStates[cellStates.length - 1]);
        } else if ((keyState & 0x18000) == 0x8000 && cellStates[cellStates.length - 2] != 72
                && stackTop >= 0) {
            resetInput(0);
            popState();
        }
    }

    /** Key handler of state 5: the right soft key on the pause menu itself resumes the level. */
    private static void updatePauseMenu() {
        if (cellStates == cellGroups && (keyState & 0x18000) == 0x8000) {
            resetInput(0);
            resumeLevel();
            return;
        }
        updateMenu();
    }

    private static void scrollMenu(int direction) {
        int first = firstVisibleItem;
        adjustViewport();
        if (first != firstVisibleItem) {
            scrollDirection = direction;
            scrollFrame = 0;
        }
        redrawFlag = -1;
    }

    /** A submenu's title id is the id of the item that opens it. */
    private static void selectMenuItem(int item) {
        switch (item) {
        case 1:
            // Story: the how-to-play demo the first time, then the map loader.
            pushState();
            if (!gameOver3) {
                openDemoScreen();
            } else {
                stopSound();
                setState(23);
                cursorX = 0;
                cursorDirty = -1;
            }
            break;
        case 2:
            changeMenu(menuOptions);
            break;
        case 5:
            changeMenu(menuSettings);
            break;
        case 6:
            changeMenu(cellIds);
            break;
        case 8:
            changeMenu(colOffsets);
            break;
        case 30:
            changeMenu(cellCols);
            break;
        case 0:
            changeMenu(cellScores);
            break;
        case 37:
            changeMenu(cellOwners);
            break;
        case 39:
            changeMenu(cellCols2);
            break;
        case 40:
            changeMenu(cardValues);
            break;
        case 36:
            openInfoPages(0, 18, 36);
            // Opened over a level (the goal panel in state 5), the help pages run in state 19.
            if (cellFlags4[stackTop] == 5) {
                setState(19);
            }
            break;
        case 7:
            openInfoPages(3, 1, 7);
            break;
        case 24:
            openInfoPages(1, 3, 24);
            break;
        case 25:
            openInfoPages(4, 6, 25);
            break;
        case 26:
            openInfoPages(2, 8, 26);
            break;
        case 28:
            openInfoPages(6, 15, 28);
            break;
        case 31:
            // stopSound checks altTextFlag too, so it runs before the flag flips.
            stopSound();
            altTextFlag = !altTextFlag;
            syncRecordStore(true);
            setMenu(cellStates, selectedIndex);
            break;
        case 33:
            difficultyLevel2 = (difficultyLevel2 + 1) % 3;
            syncRecordStore(true);
            setMenu(cellStates, selectedIndex);
            break;
        case 38:
            resumeLevel();
            break;
        case 42:
            autoSaveDue = true;
            break;
        case 45:
            resetSavedProgress();
            syncRecordStore(true);
            popState();
            break;
        case 48:
        case 51:
        case 58:
            leaveLevel(15);
            break;
        case 54:
        case 57:
            leaveLevel(16);
            break;
        case 43:
        case 46:
        case 49:
        case 52:
        case 55:
            popState();
            break;
        default:
            if (cellStates == menuOptions) {
                // Items 16-23 choose modes 0-7.
                autoPlay = false;
                difficulty = item - 16;
                resetStateStack();
                stopSound();
                setCityLoadAction(4);
                setState(21);
            }
            break;
        }
    }

    private static void resumeLevel() {
        resetStateStack();
        setState(4);
        redrawFlag = -1;
        cursorDirty = -1;
        for (int i = 0; i < 49; i++)
            displayTypes[i] = -1;
    }

    /** Sub-state 15 goes to the main menu, 16 retries the level. */
    private static void leaveLevel(int sub) {
        resetStateStack();
        setState(4);
        pendingAnim = 0;
        changeSubState(sub);
    }

    /** Scrolls the window so that selectedIndex shows; hidden entries take no row. */
    private static void adjustViewport() {
        if (firstVisibleItem < 1 || visibleRows <= displayTypes2 || selectedIndex < firstVisibleItem)
            firstVisibleItem = visibleRows <= displayTypes2 ? 1 : selectedIndex;
        int rows = 0;
        for (int i = firstVisibleItem; i <= selectedIndex; i++)
            if ((cellStates[i] & 0x20000) == 0)
                rows++;
        for (; rows > displayTypes2; firstVisibleItem++)
            if ((cellStates[firstVisibleItem] & 0x20000) == 0)
                rows--;
        // The window never runs past the last item.
        int last = 0;
        for (int i = firstVisibleItem; i <= cellStates.length - 3; i++)
            if ((cellStates[i] & 0x20000) == 0)
                last++;
        while (visibleRows > displayTypes2 && last < displayTypes2 && firstVisibleItem > 1)
            if ((cellStates[--firstVisibleItem] & 0x20000) == 0)
                last++;
    }

    /** The menu body is redrawn into the back buffer only on a change; the overlay every frame. */
    private static void drawMenuScreen(Graphics g) {
        if (gameState <= 1 || redrawFlag != 0) {
            drawMenu(screenGraphics);
            redrawFlag = 0;
        }
        g.drawImage(backgroundImage, 0, 0, 20);
        drawMenuOverlay(g);
    }

    private static void drawMenu(Graphics g) {
        drawMenuItems(g, true, fontSprite);
        refreshMenu();
    }

    private static void drawMenuOverlay(Graphics g) {
        drawMenuSelection(g, true, fontSprite);
    }

    private static void clearKeys() {
        resetInput(0);
    }

    /** After the rewards the map marker flies from the current city to the selected one. */
    private static void startCityFlight() {
        fallSpeed = bonusValues[bonusSteps];
        moveCount = stageYs[bonusSteps];
        endX = bonusValues[saveSlot];
        endY = stageYs[saveSlot];
        bonusCount2 = flightStep(endX - fallSpeed);
        comboCount = flightStep(endY - moveCount);
        setState(16);
    }

    private static int flightStep(int d) {
        return d / 8 != 0 ? d / 8 : d > 0 ? 1 : d < 0 ? -1 : 0;
    }

    private static void resetMapState() {
        colorIndex = itemCounts2[bonusSteps];
        fromColor = colorIndex;
        toColor = colorIndex;
    }

    private static void resetTimer() {
        frameCounter2 = 0;
    }

    /** Frees the city sheets that stay loaded for a level. */
    private static void unloadCitySheets() {
        for (int i = 0; i < 3; i += 2) {
            if (spriteSheets != null && spriteSheets[i] != null) {
                spriteSheets[i].release();
                spriteSheets[i] = null;
            }
        }
    }

    /** Step 0 of the city loader: only the chapter card (subState2 0) loads the city's sheet 1. */
    private static void prepareCityLoad(int city) {
        isPaused = subState2 == 0;
    }

    private static void selectDefaultItem() {
        selectedIndex = 1;
    }

    /** The chapter card's back key returns to the world map. */
    private static void returnToWorldMap(int label) {
        resetInput(0);
        setState(23);
        cursorX = 0;
        cursorDirty = -1;
    }

    // =========================================================
    // UI drawing helpers: backgrounds, boxes, panels, labels
    // =========================================================

    /** Draws within the caller's clip; the main menu keeps the title picture. */
    static void drawMenuBackground() {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 240, 320);
        boolean inGame = currentState == 4 || currentState == 5 || currentState == 18 || currentState == 19;
        for (int i = 0; i <= stackTop && !inGame; i++) {
            inGame = cellFlags4[i] == 4;
        }
        if (inGame) {
            sprites[1].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
            drawInGameBackground();
        } else if (currentState == 2 && cellStates == heights) {
            sprites[0].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
        } else {
            sprites[1].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
        }
    }

    /** Flat placeholder art; works down to the 4 px a growing panel starts with. */
    private static void drawBox(Graphics g, int x, int y, int w, int h, int fill, boolean shadow) {
        if (w <= 0 || h <= 0) {
            return;
        }
        if (shadow) {
            g.setColor(0);
            g.fillRect(x + 3, y + 3, w, h);
        }
        g.setColor(fill);
        g.fillRect(x, y, w, h);
        g.setColor(0xf0d070);
        g.drawRect(x, y, w - 1, h - 1);
        if (w > 6 && h > 6) {
            g.setColor(0x6078c0);
            g.drawRect(x + 2, y + 2, w - 5, h - 5);
        }
    }

    /** Tab on a box whose top edge is y, centred on x 120; a '\n' in the title adds a line. */
    private static void drawTitleTab(Graphics g, int y, int maxWidth, Sprite font, String title) {
        int lines = 1;
        for (int i = title.indexOf('\n'); i >= 0; i = title.indexOf('\n', i + 1)) {
            lines++;
        }
        font.measureText(title);
        int th = lines * Sprite.lineHeight + (lines - 1) * font.spacing + 6;
        int tw = Sprite.measuredWidth + 24 > maxWidth ? maxWidth : Sprite.measuredWidth + 24;
        // Overlaps the box border by a pixel, so the two read as one shape.
        drawBox(g, 120 - (tw >> 1), y - th + 1, tw, th, 0x284890, false);
        font.drawString(g, title, 120, y - (th >> 1) + 1, 3);
    }

    /** Untitled menu frame. */
    static void drawFrame(Graphics g, int y, int h) {
        drawDialogBox(g, y, h, false, null, null, true, true);
    }

    /** Titled menu frame. */
    static void drawTitledFrame(Graphics g, int y, int h, Sprite font, String title) {
        drawDialogBox(g, y, h, true, font, title, true, true);
    }

    /**
     * The title tab sits above y, so y is the top of the content either way. setBounds keeps y and
     * h in boardTop/bonusPoints for the callers' text and the menu scroll arrows.
     */
    static void drawDialogBox(Graphics g, int y, int h, boolean titled, Sprite font, String title,
            boolean shadow, boolean setBounds) {
        if (setBounds) {
            boardTop = y;
            bonusPoints = h;
        }
        drawBox(g, 4, y, 232, h, 0x10204a, shadow);
        if (titled && font != null && title != null && title.length() > 0) {
            drawTitleTab(g, y, 232, font, title);
        }
    }

    static void drawTextBox(Graphics g, int y, int h, boolean titled, Sprite font, String title,
            boolean shadow) {
        drawDialogBox(g, y, h, titled, font, title, shadow, true);
    }

    /** Left soft-key label; every caller passes side 1. */
    static void drawLabel(Graphics g, Sprite font, String text, int side) {
        sprites[6].drawFrame(g, 2, 120, 160, 0, 0, 0);
        // 36 = BOTTOM|LEFT
        font.drawString(g, text, 5, 314, 36);
    }

    /** iconArea keeps height free for a picture the caller animates there. */
    static void drawPanelToBuffer(int centerY, int width, Sprite titleFont, String title, Sprite textFont,
            String text, int textWidth, int spacing, Sprite icon, int iconFrame, boolean animateIcon,
            int iconArea, int pad, boolean showCounter, int page, int pageCount, boolean showArrows) {
        drawPanelBox(screenGraphics, centerY, width, titleFont, title, textFont, text, textWidth, spacing,
                icon, iconFrame, animateIcon, iconArea, pad, showCounter, page, pageCount, showArrows);
    }

    static int drawPanelWithIcon(Graphics g, int centerY, int width, Sprite titleFont, String title,
            Sprite textFont, String text, int textWidth, int spacing, Sprite icon, int iconFrame,
            boolean animateIcon, int pad, int page, int pageCount) {
        return drawPanelBox(g, centerY, width, titleFont, title, textFont, text, textWidth, spacing, icon,
                iconFrame, animateIcon, 0, pad, true, page, pageCount, true);
    }

    /**
     * Inside, from the top: pad, the icon area and pad, the text and pad; callers rely on the icon
     * centre being top + (height - pad - textHeight) / 2. iconFrame -1 draws no icon; animateIcon
     * keeps its space and plays animation iconFrame. spacing stays set on textFont, and the text
     * layout is left in Sprite.lineOffsets.
     */
    private static int drawPanelBox(Graphics g, int centerY, int width, Sprite titleFont, String title,
            Sprite textFont, String text, int textWidth, int spacing, Sprite icon, int iconFrame,
            boolean animateIcon, int iconArea, int pad, boolean showCounter, int page, int pageCount,
            boolean showArrows) {
        if (text == null) {
            text = "";
        }
        int[] rect = new int[4];
        int iconH = 0;
        if (icon != null && (iconFrame >= 0 || animateIcon)) {
            icon.getFrameRect(rect, iconFrame < 0 ? 0 : iconFrame, 0, 0, 0, 0, 0);
            iconH = rect[3] - rect[1] >> 8;
        }
        int boxIconH = iconH > iconArea ? iconH : iconArea;
        textFont.spacing = spacing;
        short[] layout = textFont.layoutLine(text, textWidth);
        int textH = text.length() == 0 ? 0 : layout[0] * Sprite.lineHeight + (layout[0] - 1) * spacing;
        int h = pad + (boxIconH > 0 ? boxIconH + pad : 0) + (textH > 0 ? textH + pad : 0);
        if (boxIconH == 0 && textH == 0) {
            h += pad;
        }
        int top = centerY - (h >> 1);
        boardTop = top;
        bonusPoints = h;
        drawBox(g, 120 - (width >> 1), top, width, h, 0x10204a, true);
        if (titleFont != null && title != null && title.length() > 0) {
            drawTitleTab(g, top, width, titleFont, title);
        }
        if (iconH > 0) {
            // Centres the frame's bounding box in the icon area.
            int x = 120 - ((rect[0] + rect[2]) >> 9);
            int y = top + pad + ((boxIconH - iconH) >> 1) - (rect[1] >> 8);
            if (iconFrame >= 0) {
                icon.drawFrame(g, iconFrame, x, y, 0, 0, 0);
                if (animateIcon) {
                    currentEffect = new Sprite2(icon, x, y, null);
                    currentEffect.setAnimation(iconFrame);
                }
            }
        }
        if (page > 0 && pageCount > 1 && (showCounter || showArrows)) {
            int y = top + h + 14 > 282 ? 282 : top + h + 14;
            int palette = textFont.currentPalette;
            textFont.setPalette(1);
            if (showCounter) {
                textFont.drawString(g, page + " / " + pageCount, 120, y, 3);
            }
            if (showArrows && sprites[11] != null) {
                sprites[11].drawFrame(g, 4, 120, y, 0, 0, 0);
            }
            textFont.setPalette(palette);
        }
        // Laid out again last: the title and counter measured with other buffers and fonts.
        layout = textFont.layoutLine(text, textWidth);
        if (textH > 0) {
            int textY = top + pad + (boxIconH > 0 ? boxIconH + pad : 0);
            textFont.drawLine(g, text, layout, 120, textY, 0, -1, 17);
        }
        return h;
    }

    /** Goal panel (pause item 37); tile -1 shows no tile. */
    static void drawTitledText(Graphics g, int centerY, int textWidth, int extra, Sprite font, String title,
            String text, int tile, int spacing) {
        if (text == null) {
            text = "";
        }
        int savedSpacing = font.spacing;
        font.spacing = spacing;
        boolean showTile = tile >= 0 && tile < 6 && sprites != null && sprites[39 + tile] != null;
        int tileH = showTile ? 42 : 0;
        short[] layout = font.layoutLine(text, textWidth);
        int textH = text.length() == 0 ? 0 : layout[0] * Sprite.lineHeight + (layout[0] - 1) * spacing;
        int h = 10 + tileH + textH + extra + 10;
        int top = centerY - (h >> 1);
        drawDialogBox(g, top, h, title != null, font, title, true, true);
        if (showTile) {
            // drawTile centres a tile on the point; tiles are 32 px.
            drawTile(g, tile, 120, top + 26, false);
        }
        font.drawLine(g, text, layout, 120, top + 10 + tileH, 0, -1, 17);
        font.spacing = savedSpacing;
    }

    static void drawBorderRect(Graphics g, int x, int y, int w, int h) {
        drawBox(g, x, y, w, h, 0x10204a, false);
    }

    /** Paged story window: half a row of margin above and below the text, which starts at y 15. */
    static void drawTextPanel(Graphics g, int lines, int height) {
        int pitch = height / (lines + 1);
        drawBox(g, 10, 15 - (pitch >> 1), 220, height, 0x10204a, true);
    }
}
