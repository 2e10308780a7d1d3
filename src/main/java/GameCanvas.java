import com.samsung.util.AudioClip;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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
                // In state 4, frameCounter becomes 2 only when canAutoSave() allows it; otherwise
                // frameCounter keeps its value.
                if (canAutoSave()) {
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
    public static void resumeIfReady() {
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
        // The store starts loadedFlag false and saveReady true, so resumeIfReady does nothing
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
        // 30 clip slots, filled later. soundEnabled starts on.
        audioClips = new AudioClip[30];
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

}
