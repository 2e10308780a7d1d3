import com.samsung.util.AudioClip;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that runs the game on its own thread. Nearly all state lives in static fields, so there
 * is effectively one game per MIDlet, and the latest constructed canvas is the one in
 * canvasInstance.
 */
public final class GameCanvas extends Canvas implements Runnable {

    public static final int[] slotIconX;
    public static final int[] cityMarkerX;
    public static final int[] cityMarkerY;
    public static final int[] progressBarColors;
    public static final int[] colorPairs;
    public static final byte[] stageSpeeds;
    public static final boolean[] modeIsTimed;
    public static final boolean[] enabledItems;
    public static final int[] mapScrollSteps;
    public static final int[] cityMapPage;

    public static int topLineCount;

    public static int textPanelHeight;

    public static GameCanvas canvasInstance;
    public static boolean paused;
    public static int pauseMenuCountdown;

    public static boolean quitRequested;

    public static boolean readyToPaint;

    public static Image backgroundImage;

    public static Graphics screenGraphics;

    public static Animator charFont;

    public static byte textMode;
    public static int elapsedTicks;
    public static int tickCount;

    public static int stateFrame;
    public static int currentState;

    public static int[] mainMenu;
    public static int[] modeMenu;
    public static int[] extrasMenu;
    public static int[] optionsMenu;
    public static int[] pauseMenu;
    public static int[] goalPanelMenu;
    public static int[] resetConfirmMenu;
    public static int[] promptMenu;
    public static int[] quitLevelConfirmMenu;
    public static int[] changeModeConfirmMenu;
    public static int[] messageOnlyMenu;
    public static int[] exitConfirmMenu;
    public static int[] retryConfirmMenu;
    public static int[] levelFailedMenu;
    /**
     * The current menu. It is compared by reference against the menu arrays (mainMenu, resetConfirmMenu,
     * quitLevelConfirmMenu and so on), never by content, so it must point at one of those arrays itself; an
     * equal copy matches none of the checks.
     */
    public static int[] currentMenu;
    /**
     * Set to 1 or 2 by showNotify when certain menus are current, so regaining the display lands
     * on a fixed entry.
     */
    public static int selectedIndex;

    public static byte[] itemExtraLines;
    public static byte extraLineCount;

    public static int maxLineWidth;
    public static int firstVisibleItem;
    public static int maxVisibleRows;
    public static int unhiddenItemCount;
    public static int selectableItemCount;
    public static int menuMusicBlock;
    public static int listX;
    public static int listY;
    public static int listHeight;

    public static int[] stateStack;
    public static int[][] menuStack;
    public static int[] selectionStack;
    public static int stackTop;
    public static boolean inGameMenu;
    public static int lastLeftSoftKey;
    public static int lastRightSoftKey;
    public static int scrollDirection;
    public static int scrollFrame;
    public static int rightSoftKey;
    public static int leftSoftKey;
    public static boolean gameOver2;
    public static boolean[] cacheSpriteOnLoad;
    public static short textAreaX;

    public static short textAreaY;

    public static Sprite2 menuSpriteActor;
    public static Sprite2[] actors;
    public static Sprite2 introAnimation;

    public static int localeIndex;
    public static long lastTitleSoundTime;

    public static int splashFrameCount;

    public static boolean soundAskDone;

    public static int loadProgress;

    public static int spriteLoadIndex;

    public static Sprite cityMap;

    public static Sprite iconSheet;

    public static Sprite mapSheet;

    public static int reloadStep;

    public static boolean popStateAfterReload;

    public static boolean startLevelAfterReload;

    public static int earnedTrophyMask;

    public static int newTrophyMask;

    public static Sprite2 animatedPanelIcon;

    public static int rewardPopupPage;
    public static int dialogHeight;
    public static int dialogTop;
    public static int bossHealth;
    public static int bottomBorderY;
    public static boolean promptActive;

    public static final int[] trophyIconSprites;
    public static final int[] trophyBits;

    public static int pendingAchievement;
    public static int infoPage;
    public static int infoPageCount;
    public static int infoPageKind;
    public static int infoTitleId;
    public static byte unlockedPictureMask;

    public static final int[] helpPages;

    public static int helpPanelHeight;
    public static int helpTextHeight;
    public static byte[] rotationCounts;
    public static byte[] levelGroupUnlocked;
    public static int storyMoneyTotal;
    public static int quickPlayMoneyTotal;

    public static byte[] levelCompleted;
    public static byte[] levelBestTier;

    public static int unlockedLevelCount;

    public static int currentLevel;

    public static boolean storyMode;
    public static int currentCity;
    public static int selectedCity;
    public static int cityFirstLevel;
    public static int cityEndLevel;
    public static boolean mapScrolling;
    public static int fromMapPage;
    public static int toMapPage;
    public static int mapPage;
    public static int mapPageHold;
    public static int mapMoveKeys;
    public static int markerX;
    public static int markerY;
    public static int markerStepX;
    public static int markerStepY;
    public static int mapIconOffset;
    public static int mapIconSpeed;
    public static boolean loadChapterSheet;
    public static byte rewardTier;
    public static int resultHighlight;
    public static int unlockedCity;
    public static int unlockedGroup;
    public static int unlockedModeText;
    public static int unlockedPicture;
    public static boolean cityCompleted;
    public static int flightX;
    public static int flightY;
    public static int flightEndX;
    public static int flightEndY;
    public static int flightStepX;

    public static int flightStepY;
    public static boolean mapFlightPending;
    public static boolean endingPending;

    public static int[] columnOffsets;
    public static int[] rowOffsets;

    public static int boardCols;
    public static int boardHeight;
    public static int levelCols;
    public static int levelRows;
    public static int boardPixelWidth;
    public static int boardPixelHeight;

    public static int[] board;
    public static int[] boardCopy;
    public static int[] cellHits;
    public static int[] matchedCells;
    public static int[] cellMoveDelay;
    public static int[] cellItems;
    public static byte[] stoneLayers;
    public static byte[] cellDelay;
    public static byte[] cellCooldown;
    public static byte[] cellClearEffect;
    public static int[] cellRevealCount;

    public static int maxRevealCount;

    public static int[] displayTypes;
    public static int[] cellBakeState;
    public static int[] tileOffsetX;
    public static int[] tileOffsetY;
    public static int[] targetX;
    public static int[] targetY;

    public static int cursorCol;
    public static int cursorRow;
    public static int[] slotTimers;
    public static int[] hintCounts;
    public static int[] drawnSlotFrames;
    public static int wildcardColor;
    public static int storyTableLength;
    public static byte[] rawData;
    public static int[] storyMoneyGoals;
    public static int[] storyTimeLimits;
    public static int[] iconRect;

    public static int boardX;
    public static int boardY;
    public static int colorCount;
    public static int subState;
    public static int returnSubState;
    public static int subStateFrame;
    public static int swapDirection;
    public static int unlockBits;
    public static int playMode;
    public static int pickedTile;
    public static int firstSelected;
    public static int secondSelected;
    public static int blocksAtCell;
    public static int blockTilesAtCell;
    public static int[] blockSizes;
    public static int[] blockStarts;
    public static byte[] blockOrient;
    public static int blockRecordIndex;
    public static int levelIndex;
    public static int movesMade;
    public static int levelMoney;
    public static int drawnLevelMoney;
    public static int lastGain;
    public static boolean swapMade;
    public static String headerText;
    public static int chainLevel;
    public static int blockCount;
    public static int blockTileTotal;

    public static int moneyGoal;
    public static int collectedCount;
    public static int shownCollectedCount;
    public static int collectGoal;
    public static int highlightColor;
    public static int colorGoal;
    public static int shownColorCount;
    public static int hudIconFrames;
    public static String stageText;
    public static String movesText;
    public static boolean goalReached;
    public static boolean allSlotsCollected;
    public static boolean itemPanelPending;

    public static int[] matchingSwaps;
    public static boolean movesValid;
    public static int possibleMoves;
    public static int flashTimer;
    public static int hintFirstCell;
    public static int hintSecondCell;

    public static boolean hintHorizontal;

    public static int hintMode;
    public static int secondTicks;
    public static int drainTicks;
    public static int drainInterval;
    public static int timeLeft;
    public static int maxTimeLeft;

    public static boolean acceleratedTimer;

    public static int playFrames;
    public static Sprite2[] bubbleActors;
    public static Sprite2[] barTipActors;
    public static int barTipX;
    public static int sweepInterval;
    public static int sweepTicks;
    public static int sweepCol;
    public static int sweepRow;

    public static int sparkleTicks;
    public static int textPos;

    public static int textStart;
    public static int textEnd;
    public static int blinkTicks;

    public static int keyRepeatTimer;
    public static int repeatKeyMask;
    public static int replacedColor;
    public static int replacementColor;
    public static int pauseLayout;
    public static boolean hideBoard;
    public static int selectorX;
    public static int selectorY;
    public static int easeFrames;

    public static int barCurrent;

    public static int barTarget;

    public static boolean storyDemoSeen;
    public static int demoPage;

    public static byte[] demoAnimation;
    public static boolean muteMenuMusic;
    public static final int[] levelTargets;
    public static final int[] collectTargets;
    public static int timerStartSec;
    public static int[] colorOrder;

    public static int pointFactor;
    public static int turnPoints;
    public static int clearMinCol;
    public static int clearEndCol;
    public static int clearMinRow;
    public static int clearEndRow;
    public static byte spreadTick;
    public static int pointMultiplier;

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
    public static int category6Level;

    public static boolean isRevealing;

    public static boolean fromSpecialSwap;

    public static int waitFrames;
    public static int[] typeCounts;
    public static int[] tileCountsA;
    public static int[] levelColorCounts;
    public static int[] colorBlockCounts;
    public static int totalBlocks;

    public static int levelTilesCleared;
    public static int multiBlockTurns;
    public static int maxBlockCount;
    public static int levelBestChain;
    public static int[] colorClearTotals;

    public static int elapsedSec;

    public static int totalTilesCleared;
    public static int lineBlastCount;
    public static int areaBlastCount;
    public static int specialSwapCount;
    public static int wildcardCount;
    public static int bestBlocksPerTurn;
    public static int bestChain;
    public static int scoreI;
    public static int bestTilesPerTurn;
    public static int turnTiles;
    public static int threeTileRuns;
    public static int fourTileRuns;
    public static int fiveTileRuns;
    public static int saveSlot2;
    public static int lastScore;
    public static int freePlayRecord;

    public static boolean trophyPopupPending;
    public static int lineIndex;
    public static int[] rankIndex;
    public static int lineY;

    public static int rankCount;
    public static final int[] levelThresholds;
    public static int[][] savedTiles;
    public static int[][] savedStats;
    public static int undoIndex;
    public static int savedIndex;

    public static boolean boardChanged;

    public static int bestMemoryPercent;

    public static int unmatchedTiles;

    public static int matchedCount;
    public static int drawnMatchedCount;

    public static int lastPlayedTime;
    public static int attemptCount;
    public static Sprite memoryPicture;

    public static byte[] categoryFiveProgress;
    public static int category5Level;

    public static int screenType;
    public static int transitionPhase;
    public static int transitionIn;
    public static int transitionOut;
    public static boolean overlayBlocking;

    public static int iconIndex;
    public static int secondaryIcon;
    public static int phaseTimer;
    public static String panelBodyText;
    public static String panelHeading;
    public static String footerText;
    public static String[] pageTexts;
    public static int panelPage;
    public static int delayCounter;
    public static int delayReset;
    public static boolean saveOnClose;
    public static boolean needsRedraw;
    public static int panelFullHeight;
    public static int panelHeight;
    public static int slideX;
    public static int panelHomeY;
    public static int panelCenterY;
    public static int alignment;

    public static short[] textLines;
    public static int iconOffsetX;
    public static int iconOffsetY;
    public static Sprite2[] objects;
    public static int objectCount;
    public static int activeCount;
    public static boolean selectorShown;

    public static int saveBufferSize;

    public static boolean progressLoaded;

    public static boolean saveReady;
    public static int shownHintsSetting1;
    public static int shownHintsSetting2;
    public static int[] hintTypes;
    public static int[] hintCodes;
    public static int queuedHintCount;
    public static boolean worldMapUnvisited;
    public static boolean prologuePending;

    public static Random random;

    public static Sprite[] citySprites;
    private static String cityPackPath;
    private static int loadedCity;
    private static int cityLoadAction;

    private static int cardPictureWidth;
    private static int cardPictureHeight;
    public static boolean soundOn;

    public static int currentSound;

    public static AudioClip[] audioClips;
    public static boolean splashSoundOn;
    public static int inputLock;
    public static int keysHeld;
    public static int keysPressed;
    public static int keysPrevHeld;

    private static int keyPressMask;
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
    public static final int[] translucentColors;

    public static int[] fillBuffer;
    public static int fillValue;

    public static short[] shortTable;

    public static byte[] numberBytes;
    public static final byte[] digitChars;
    public static final byte[] groupSeparators;
    public static boolean atEnd;

    public static int revealedChars;
    public static int textIndent;
    public static int scrollerX;
    public static int textY;

    public static int scrollStep;
    public static int textYStep;
    public static String text;
    public static int pageNum;
    public static int storyPageCount;

    public static int storyTextMode;
    public static int[] lineLengths;
    public static int cardTitleFrame;
    public static int cardTitleHeight;
    private static int imageHeight;
    private static int slideOffset;
    private static boolean introPictureBaked;
    public static final int[] palette;
    public static int redrawFlag;

    public static int backBufferDirty;
    public static Sprite headerSprite;
    public static Sprite fontSprite;
    public static Sprite fontAlias;
    public static Sprite hudFont;

    public static Sprite headingFont;
    public static Sprite[] sprites;
    public static Sprite bonusSprite;
    public static Sprite menuSprite;
    public static Sprite[] splashSprites;
    public static Sprite counterSprite;
    public static Sprite bannerSprite;
    public static boolean secretCodeEntered;
    public static int secretCodeStep;
    public static int secretCodeIndex;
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

        // && binds tighter than ||, so this reads (state 2 and main menu and menuMusicBlock ==
        // 0) or (state 1 and loadProgress == -2). Because of the inner check, sound 0 starts only while
        // the main menu is current, so the state-1 branch alone never plays it.
        if (getState() == 2 && currentMenu == mainMenu
                && menuMusicBlock == 0 || getState() == 1 && loadProgress == -2) {
            if (currentMenu == mainMenu) {
                playSound(0, 255);
            }
        }

        if (getState() == 2
                && currentMenu == exitConfirmMenu) {
            selectedIndex = 2;
        }

        if (getState() == 2
                && currentMenu == resetConfirmMenu) {
            selectedIndex = 2;
        }

        if (getState() == 2
                && currentMenu == quitLevelConfirmMenu) {
            selectedIndex = 2;
        }

        // This menu is matched in state 5 as well as state 2; the others below are matched only in
        // state 2.
        if ((getState() == 2 || getState() == 5) && currentMenu == changeModeConfirmMenu) {
            selectedIndex = 2;
        }

        if (getState() == 2
                && currentMenu == retryConfirmMenu) {
            selectedIndex = 2;
        }

        // The only menu here that gets entry 1 instead of 2.
        if (getState() == 2
                && currentMenu == levelFailedMenu) {
            selectedIndex = 1;
        }

        // Null is checked before indexing because currentMenu may be unset. This matches any menu
        // whose first id is 59, such as promptMenu, in every state.
        if (currentMenu != null && currentMenu[0] == 59) {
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
            backBufferDirty = -1;
        }

        if (getState() == 23) {
            backBufferDirty = -1;
        }

        stopSound();
        resetInput(0);
        // Reset so the menuMusicBlock == 0 check in showNotify holds after any pause.
        menuMusicBlock = 0;

        // State is read once here, after sound and input are reset, and the switch uses this
        // value.
        int nGameState = getState();

        switch (nGameState) {
            case 2:
            case 5:
                // Reselects entry 2 on these five menus. pauseMenu is not in this list, so
                // setMenu runs at most once per pause.
                if (currentMenu == exitConfirmMenu || currentMenu == resetConfirmMenu || currentMenu == retryConfirmMenu || currentMenu == quitLevelConfirmMenu || currentMenu == messageOnlyMenu) {
                    setMenu(currentMenu, 2);
                }

                if (currentMenu == pauseMenu) {
                    setMenu(currentMenu, 1);
                    // Returning here skips the main-menu check. Nothing follows the switch, so this
                    // is the same as breaking out.
                    return;
                } else {
                    if (currentMenu == mainMenu) {
                        backBufferDirty = -1;
                    }
                    break;
                }
            case 4:
                // In state 4, pauseMenuCountdown becomes 2 only when canPause() allows it; otherwise
                // pauseMenuCountdown keeps its value.
                if (canPause()) {
                    pauseMenuCountdown = 2;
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
        if (progressLoaded && saveReady) {
            syncRecordStore(true);
        }
    }

    static {
        slotIconX = new int[]{15, 31, 48, 64, 80};
        cityMarkerX = new int[]{162, 185, 76, 120, 151, 81, 126, 151};
        cityMarkerY = new int[]{235, 146, 120, 237, 154, 122, 179, 112};
        int[] colorsA = {16318421, 16449439, 16174859, 14662668, 16767515, 16769872};
        int[] colorsB = {5080069, 5080069, 12125952, 11691964, 1401774, 12194048, 14123264, 2331560};
        int[] colorsC = {16318421, 16449439, 16174859, 14662668, 16767515, 16769872};
        progressBarColors = new int[]{16750614, 16777215, 16767890, 13785863, 16756047, 16745227};
        int[] zeroes = {0, 0, 0, 0, 0, 0};
        int[] warmColors = {16750614, 16777215, 16767890, 13785863, 16756047, 16745227};
        int[] primaryColors = {-65536, -8421505, -1470459, -16746752, -16776961, -65281};
        (new int[1])[0] = 0;
        int[] warmA = {182, 70, 14, 126};
        int[] warmB = {66, 120, 174, 66, 120, 174};
        int[] warmC = {105, 115, 105, 163, 173, 163};
        colorPairs = new int[]{3889207, 7184671, 5057123, 9398204, 9580079, 14835527, 5974627, 10837167, 3102827, 1817562, 7995392, 10485760, 9453568, 13663232, 1661541, 2067874};
        int[] dirsA = {0, 2, 1, 2, 2, 1, 3, 2};
        int[] dirsB = {0, 2, 1, 1, 3, 3, 4, 4};
        int[] indicesA = {0, 1, 2, 3, 4, 5, 6, 7};
        int[] indicesB = {0, 1, 2, 1, 3, 4, 5, 6};
        // stageSpeeds, modeIsTimed and enabledItems all have 10 entries; keep their lengths equal
        // if one is extended.
        stageSpeeds = new byte[]{2, 3, 4, 0, 6, 7, 1, 0, 5, 0};
        modeIsTimed = new boolean[]{true, true, true, true, false, true, true, false, true, false};
        enabledItems = new boolean[]{true, true, true, true, false, true, true, false, true, false};
        boolean[] flags = {true, true, true, false, true, false, true, true};
        mapScrollSteps = new int[]{0, 40, 60, 80, 120};
        cityMapPage = new int[]{1, 0, 1, 0, 1, 0, 1, 0};
        topLineCount = 4;
        textPanelHeight = 120;
        paused = false;
        pauseMenuCountdown = -1;
        quitRequested = false;
        elapsedTicks = 12;
        // mainMenu, modeMenu, extrasMenu, optionsMenu, pauseMenu, resetConfirmMenu, quitLevelConfirmMenu,
        // changeModeConfirmMenu, exitConfirmMenu and retryConfirmMenu all end in 64, 66; promptMenu and levelFailedMenu end in
        // 72, 66, and goalPanelMenu has only three ids.
        mainMenu = new int[]{0, 1, 2, 5, 6, 36, 7, 8, 72, 66};
        // Same contents as mainMenu but a separate array, so currentMenu == mainMenu is false if
        // currentMenu ever points here.
        int[] mainMenuCopy = {0, 1, 2, 5, 6, 36, 7, 8, 72, 66};
        modeMenu = new int[]{2, 23, 22, 16, 17, 18, 19, 20, 21, 64, 66};
        extrasMenu = new int[]{5, 24, 25, 26, 28, 30, 64, 66};
        optionsMenu = new int[]{6, 31, 33, 64, 66};
        pauseMenu = new int[]{72, 38, 6, 37, 39, 40, 0, 8, 64, 66};
        goalPanelMenu = new int[]{37, 64, 36};
        resetConfirmMenu = new int[]{30, 45, 46, 64, 66};
        promptMenu = new int[]{59, 60, 61, 72, 66};
        quitLevelConfirmMenu = new int[]{0, 48, 49, 64, 66};
        changeModeConfirmMenu = new int[]{2, 51, 52, 64, 66};
        messageOnlyMenu = new int[]{506, 48, 72, 72};
        exitConfirmMenu = new int[]{8, 42, 43, 64, 66};
        retryConfirmMenu = new int[]{53, 54, 55, 64, 66};
        levelFailedMenu = new int[]{75, 57, 58, 72, 66};
        itemExtraLines = new byte[20];
        extraLineCount = 0;
        maxLineWidth = 0;
        menuMusicBlock = 0;
        stateStack = new int[8];
        menuStack = new int[8][];
        selectionStack = new int[8];
        stackTop = -1;
        lastLeftSoftKey = 72;
        lastRightSoftKey = 72;
        scrollDirection = -1;
        scrollFrame = 0;
        gameOver2 = false;
        cacheSpriteOnLoad = new boolean[]{false, false, false, true, true, true, true, false, false, true, false, true, false, false, true, true, false, false, false, false, true, false, false, false, false, false, false, false, false, true, true, true, true, true, false, true, false, true, true, true, true, true, true, true, true};
        textAreaX = 0;
        textAreaY = 0;
        localeIndex = 0;
        soundAskDone = false;
        loadProgress = -1;
        earnedTrophyMask = 0;
        newTrophyMask = 0;
        rewardPopupPage = 0;
        promptActive = false;
        // Parallel to trophyBits below: both have 6 entries, and entry i of trophyBits is the single
        // bit 1 << i, for example trophyBits[3] = 8. Each key therefore fits in one bit of a mask
        // such as unlockedPictureMask.
        trophyIconSprites = new int[]{21, 22, 23, 24, 25, 26};
        trophyBits = new int[]{1, 2, 4, 8, 16, 32};
        unlockedPictureMask = 0;
        helpPages = new int[]{200, 0, 201, 228, 201, 229, 202, 129, 203, 130, 204, 188, 204, 191, 204, 194, 204, 197, 204, 186, 204, 184, 205, 16, 205, 17, 205, 18, 205, 19, 205, 20, 205, 21, 205, 22};
        helpPanelHeight = 0;
        helpTextHeight = 0;
        rotationCounts = new byte[8];
        levelGroupUnlocked = new byte[16];
        int[] zeroFive = {0, 0, 0, 0, 0};
        storyMoneyTotal = 0;
        quickPlayMoneyTotal = 0;
        levelCompleted = new byte[64];
        levelBestTier = new byte[64];
        unlockedLevelCount = 0;
        mapScrolling = false;
        fromMapPage = 0;
        toMapPage = 0;
        mapPage = 0;
        mapPageHold = 0;
        mapMoveKeys = 0;
        markerX = 0;
        markerY = 0;
        markerStepX = 0;
        markerStepY = 0;
        mapIconOffset = 0;
        mapIconSpeed = 0;
        loadChapterSheet = true;
        endingPending = false;
        columnOffsets = new int[9];
        rowOffsets = new int[9];
        // The board is 7 by 7. Every per-cell array below has boardCols * boardHeight = 7 * 7 = 49
        // entries, and a change to either dimension needs all of those lengths changed with it.
        boardCols = 7;
        boardHeight = 7;
        board = new int[49];
        boardCopy = new int[49];
        cellHits = new int[49];
        matchedCells = new int[49];
        cellMoveDelay = new int[49];
        cellItems = new int[49];
        stoneLayers = new byte[49];
        cellDelay = new byte[49];
        cellCooldown = new byte[49];
        cellClearEffect = new byte[49];
        cellRevealCount = new int[49];
        displayTypes = new int[49];
        cellBakeState = new int[49];
        tileOffsetX = new int[49];
        tileOffsetY = new int[49];
        targetX = new int[49];
        targetY = new int[49];
        // slotTimers, hintCounts and drawnSlotFrames are parallel 5-entry arrays.
        slotTimers = new int[5];
        hintCounts = new int[5];
        drawnSlotFrames = new int[5];
        storyTableLength = 0;
        iconRect = new int[4];
        colorCount = 6;
        unlockBits = 1;
        blockSizes = new int[32];
        blockStarts = new int[32];
        blockOrient = new byte[32];
        blockRecordIndex = -1;
        itemPanelPending = false;
        matchingSwaps = new int[49];
        movesValid = false;
        possibleMoves = 0;
        flashTimer = 0;
        hintHorizontal = false;
        hintMode = 1;
        maxTimeLeft = 1;
        barTipX = 0;
        pauseLayout = -1;
        hideBoard = false;
        easeFrames = 0;
        storyDemoSeen = false;
        muteMenuMusic = false;
        // levelTargets and collectTargets are read side by side and both have 15 entries, for example
        // 500 with 10 for the first and 6000 with 80 for the last. Adding a level means extending
        // both.
        levelTargets = new int[]{500, 750, 1000, 1250, 1500, 2000, 2250, 2500, 3000, 3500, 4000, 4500, 5000, 5500, 6000};
        collectTargets = new int[]{10, 15, 20, 25, 30, 35, 40, 45, 50, 55, 60, 65, 70, 75, 80};
        colorOrder = new int[6];
        category0Level = -1;
        category1Level = -1;
        category2Level = -1;
        category3Level = -1;
        category4Level = -1;
        category6Level = -1;
        waitFrames = 0;
        // typeCounts, tileCountsA, levelColorCounts, colorBlockCounts, colorClearTotals and rankIndex each have 6
        // entries.
        typeCounts = new int[6];
        tileCountsA = new int[6];
        levelColorCounts = new int[6];
        colorBlockCounts = new int[6];
        colorClearTotals = new int[6];
        elapsedSec = 0;
        totalTilesCleared = 0;
        lineBlastCount = 0;
        areaBlastCount = 0;
        specialSwapCount = 0;
        wildcardCount = 0;
        bestBlocksPerTurn = 0;
        bestChain = 0;
        scoreI = 0;
        bestTilesPerTurn = 0;
        turnTiles = 0;
        threeTileRuns = 0;
        fourTileRuns = 0;
        fiveTileRuns = 0;
        saveSlot2 = 0;
        lastScore = 0;
        freePlayRecord = 0;
        trophyPopupPending = false;
        lineIndex = 0;
        rankIndex = new int[6];
        levelThresholds = new int[]{2, 3, 4, 5, 2, 3, 5, 6, 6, 4, 3, 6};
        // 16 saved snapshots. Each tile row is 49 long, the same as the board, and each stats row
        // is 26 long. undoIndex and savedIndex index into these.
        savedTiles = new int[16][49];
        savedStats = new int[16][26];
        bestMemoryPercent = 0;
        lastPlayedTime = -1;
        category5Level = -1;
        screenType = -1;
        overlayBlocking = false;
        iconIndex = -1;
        secondaryIcon = -1;
        // Fixed pool of 256 object slots, empty at start.
        objects = new Sprite2[256];
        objectCount = 0;
        saveBufferSize = 309;
        progressLoaded = false;
        // The store starts progressLoaded false and saveReady true, so saveIfLoaded does nothing
        // until progressLoaded is set.
        saveReady = true;
        shownHintsSetting1 = 0;
        shownHintsSetting2 = 0;
        hintTypes = new int[3];
        hintCodes = new int[3];
        worldMapUnvisited = true;
        prologuePending = true;
        // Seeded from the system clock by java.util.Random, so runs differ from one launch to the
        // next.
        random = new Random();
        loadedCity = -1;
        cardPictureWidth = 0;
        cardPictureHeight = 0;
        soundOn = false;
        currentSound = -2;
        // 31 clip slots (sound ids 0-30; 30 is the world-map cursor), filled later. splashSoundOn starts on.
        audioClips = new AudioClip[31];
        splashSoundOn = true;
        // The key buffer holds 32 entries and starts empty, with write index and count both 0.
        keyBuffer = new int[32];
        keyWriteIndex = 0;
        keyCount = 0;
        // Two resource slots, with data and offsets at matching indices.
        resourceData = new byte[2][];
        resourceOffsets = new short[2][];
        translucentColors = new int[]{-668729308, -668721920, -669712370, -668791296, -671080704, -670498786, -669318144, -671088626};
        shortTable = null;
        numberBytes = new byte[99];
        digitChars = new byte[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 97, 98, 99, 100, 101, 102};
        groupSeparators = new byte[]{44, 46, 125, 46, 125, 46, 125, 46, 125};
        atEnd = false;
        text = null;
        introPictureBaked = false;
        palette = new int[]{34, 34, 34, 34, 34, 34, 34, 34};
        appVersion = "x.x.x";
        // MIDlet-Version is the standard MIDP application attribute name.
        appPropertyKey = "MIDlet-Version";
        recordStoreName = "CasinoDQ";
    }

	public final void run() {
		setState(0);
		while (!quitRequested) {
			long frameStartTime = System.currentTimeMillis();
			Thread.yield();
			if (paused) {
				continue;
			}
			updateInput();
			// paint() skips drawing while this is false. It is the flag, not the locks, that keeps
			// paint out during an update: this method's lock is the class and paint's is the
			// instance.
			readyToPaint = false;
			updateCurrentState();
			readyToPaint = true;
			repaint();
			serviceRepaints();
			boolean throttle = true;
			// States 9 and 11, loading after its sixth frame and the title screen while loadProgress
			// is not -2 run unthrottled.
			if (currentState == 9 || currentState == 11) {
				throttle = false;
			}
			if (currentState == 0 && stateFrame >= 6) {
				throttle = false;
			}
			if (currentState == 1 && loadProgress != -2) {
				throttle = false;
			}
			if (throttle) {
				try {
					// Holds each frame to at least 71 ms by spinning. The now >= frameStartTime test ends the
					// wait if the clock steps backwards.
					for (long now = System.currentTimeMillis(); now - frameStartTime < 71L
							&& now >= frameStartTime; now = System.currentTimeMillis()) {
						Thread.sleep(0L);
					}
				} catch (Exception exception) {
				}
			}
			// Secret key sequences: each constant packs five key bits, one byte per step
			if (secretCodeStep < 5) {
				secretCodeEntered = false;
				if (keysPressed != 0) {
					if ((keysPressed & 1 << (int) (77326780163L >> (5 - secretCodeStep - 1 << 3) & 255L))
							!= 0) {
						secretCodeStep++;
						secretCodeIndex = 0;
					} else if ((keysPressed & 1 << (int) (77326780161L >>
							(5 - secretCodeStep - 1 << 3) & 255L)) != 0) {
						secretCodeStep++;
						secretCodeIndex = 1;
					} else if ((keysPressed & 1 << (int) (77326780167L >>
							(5 - secretCodeStep - 1 << 3) & 255L)) != 0) {
						secretCodeStep++;
						secretCodeIndex = 2;
					} else if ((keysPressed & 1 << (int) (77326780169L >>
							(5 - secretCodeStep - 1 << 3) & 255L)) != 0) {
						secretCodeStep++;
						secretCodeIndex = 3;
					} else {
						// Any key that fits none of the four sequences restarts them all.
						// secretCodeIndex keeps which sequence matched the last step.
						secretCodeStep = 0;
					}
				}
			} else {
				secretCodeEntered = true;
			}
			// When either of bits 15 and 16 (mask 0x18000) is set, key releases for codes -6 and
			// -7 are raised every frame.
			if ((keysPressed & 98304) != 0) {
				keyReleased(-6);
				keyReleased(-7);
			}
		}
		GLOFTwister.getInstance().destroyApp(true);
	}

	/**
	 * Runs one logic frame. stateFrame goes up before the dispatch, so a currentState entered through
	 * setState sees 0 on its first frame.
	 */
	private static synchronized void updateCurrentState() {
		tickCount++;
		if (isScreenActive() && currentState != 2 && currentState != 5) {
			updateTransition();
			// A blocking overlay freezes the currentState. Only dead objects are removed, plus slotTimers
			// in currentState 4, and stateFrame does not advance.
			if (overlayBlocking) {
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
		stateFrame++;
		switch (currentState) {
			default:
				break;
		case 22:
			updateStoryScreen();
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

	public final synchronized void paint(Graphics g) {
		if (!readyToPaint) {
			return;
		}
		// Cleared so each logic frame is drawn at most once, whatever repaints the platform adds.
		readyToPaint = false;
		switch (currentState) {
		default:
			break;

		case 1:
			drawTitleScreen(g);
			break;

		case 18:
			drawRewardScreen(g);
			break;

		case 22:
			drawStoryScreen(g);
			break;

		case 4:
			if (!isScreenActive()) {
				paintGameplay(g);
			}
			if (canPause()) {
			}
			break;

		case 23:
			drawLoadingScreen(g, 5);
			break;

		case 24:
			drawLoadingScreen(g, 20);
			break;

		case 19:
			paintInGameHelp(g);
			break;

		case 7:
			paintDemoScreen(g);
			break;

		case 12:
			paintInfoPages(g);
			break;

		case 15:
			drawWorldMap(g);
			break;

		case 0:
			if (charFont == null) {
				loadFont();
			}
			drawLoadingScreen(g);
			break;

		case 5:
		case 2:
			drawMenuScreen(g);
			break;
		}
		// Menus and the banner go over the currentState's own drawing, and error text over everything.
		if (isScreenActive() && currentState != 2 && currentState != 5) {
			paintOverlayPanel(g);
			drawBannerSprite(g);
		}
		ErrorLogger.drawErrors(g);
	}

	private static void loadFont() {
		InputStream inputstream = null;
		try {
			// An absolute resource path, looked up through the String class.
			inputstream = "".getClass().getResourceAsStream("/FL12");
			charFont = new Animator();
			charFont.load(inputstream);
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
	private static int colorForIndex(int mode) {
		int color = -7304056;
		switch (mode) {
		case 0:
		default:
			break;

		case 1:
			color = -4167664;
			break;

		case 2:
			color = -16230256;
			break;

		case 3:
			color = -65536;
			break;

		case 4:
			color = -13434846;
			break;

		case 5:
			color = -65536;
			break;
		}
		return color;
	}

	public static void drawChar(Graphics graphics, char ch, int x, int y) {
		graphics.setColor(-1);
		UiStyle.color = colorForIndex(textMode);
		charFont.drawCharAt(graphics, ch, x, y);
	}

	// State stack and menu list model
	private static void setState(int newState) {
		// -1, so the increment in updateCurrentState makes the first frame of the new currentState 0.
		currentState = newState;
		stateFrame = -1;
	}

	private static int getState() {
		return currentState;
	}

	private static void pushState() {
		// Pre-increment: after resetStateStack sets -1 the first push uses slot 0. Depth is
		// bounded only by the array lengths.
		stackTop++;
		stateStack[stackTop] = currentState;
		menuStack[stackTop] = currentMenu;
		selectionStack[stackTop] = selectedIndex;
		// Slot 0 of a menu array is its title, so 1 is the first item.
		selectedIndex = 1;
		stateFrame = 0;
	}

	private static void popState() {
		currentState = stateStack[stackTop];
		// Goes through setMenu so the restored menu's layout and soft keys are worked out again.
		setMenu(menuStack[stackTop], selectionStack[stackTop]);
		stackTop--;
		stateFrame = 0;
	}

	private static void resetStateStack() {
		stackTop = -1;
		stateFrame = 0;
	}

	private static void changeMenu(int menu[]) {
		pushState();
		setMenu(menu, 1);
		System.out.println("ChangeMenu.");
	}

	/**
	 * Menu arrays hold the title text id at [0], items at [1..length-3], then the right and left
	 * soft keys. Low 16 bits are a text id; 0x10000 highlights (locked), 0x20000 hides, 0x80000
	 * shows an item that can't be picked.
	 */
	private static void setMenu(int menu[], int selection) {
		stateFrame = 0;
		inGameMenu = false;
		// A menu counts as in-game when any stacked currentState is 4, the gameplay currentState.
		for (int i = 0; i <= stackTop; i++)
			if (stateStack[i] == 4) {
				inGameMenu = true;
				break;
			}

		if (menu == modeMenu) {
			// Locked entries are flagged with the highlight bit
			for (int modeIndex = 0; modeIndex < modeMenu.length - 3; modeIndex++)
				if ((unlockBits & 1 << modeIndex) == 0) {
					modeMenu[modeIndex + 1] |= 0x10000;
				} else {
					int items[] = modeMenu;
					int entryIndex = modeIndex + 1;
					items[entryIndex] = items[entryIndex] & 0xfffeffff;
				}

		}
		itemExtraLines[0] = 0;
		extraLineCount = 0;
		int lineStarts[] = new int[20];
		maxLineWidth = 0;
		currentMenu = menu;
		selectedIndex = selection;
		// Uses the non-short-circuit "&", so both sound checks are always evaluated.
		if ((!inGameMenu && getState() == 2 && currentMenu == mainMenu && menuMusicBlock == 0 || getState()
				== 1)
				&& (noSoundIndex() != 0 & !muteMenuMusic))
			playSound(0, 255);
		unhiddenItemCount = 0;
		selectableItemCount = 0;
		for (int itemIndex = 1; itemIndex <= currentMenu.length - 3; itemIndex++) {
			if ((currentMenu[itemIndex] & 0x20000) != 0) {
				continue;
			}
			unhiddenItemCount++;
			if ((currentMenu[itemIndex] & 0x80000) == 0) {
				selectableItemCount++;
				String itemText = getText(currentMenu[itemIndex] & 0xffff);
				// Running total of extra wrapped lines up to item itemIndex. For example, items of 1, 2
				// and 1 lines give 0, 1, 1, and extraLineCount ends at 1.
				itemExtraLines[itemIndex] = (byte) (itemExtraLines[itemIndex - 1] + (Sprite.countLines(itemText, 0, itemText
						.length(), '\n', lineStarts) - 1));
				extraLineCount = itemExtraLines[itemIndex];
				fontSprite.measureText(itemText);
				if (Sprite.measuredWidth > maxLineWidth) {
					maxLineWidth = Sprite.measuredWidth;
				}
			}
		}

		if (selectableItemCount > 0) {
			// Ends because selectableItemCount > 0 means at least one item has neither 0x20000 nor
			// 0x80000. The search wraps back to item 1.
			while ((currentMenu[selectedIndex] & 0xa0000) != 0) {
				selectedIndex++;
				if (selectedIndex > currentMenu.length - 3) {
					selectedIndex = 1;
				}
			}

		}
		maxVisibleRows = 5;
		adjustViewport();
		rightSoftKey = currentMenu[currentMenu.length - 2];
		leftSoftKey = currentMenu[currentMenu.length - 1];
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
		int firstOverlayFrame = -1;
		int secondOverlayFrame = -1;
		if (storyMode) {
			citySprites[2].drawFrame(screenGraphics, 0, 120, 0, 0, 0, 0);
		} else {
			citySprites[2].drawFrame(screenGraphics, 1, 120, 0, 0, 0, 0);
		}
		drawBoardFrame();
		if (subState != 6 && !goalReached && !allSlotsCollected) {
			sprites[11].drawFrame(screenGraphics, 5, 335, 152, 0, 0, 0);
		}
		// Picks up to two overlay frames from sprites[6] by end reason. -1 means that frame is
		// not drawn.
		switch (playMode) {
		default:
			break;

		case 0:
			secondOverlayFrame = 8;
			break;

		case 6:
		case 9:
			secondOverlayFrame = 8;
			break;

		case 8:
			firstOverlayFrame = 5;
			secondOverlayFrame = 6;
			break;

		case 5:
			firstOverlayFrame = 7;
			break;

		case 7:
			if (unmatchedTiles > 0) {
				firstOverlayFrame = 7;
			}
			secondOverlayFrame = 8;
			break;

		case 1:
		case 2:
		case 3:
			firstOverlayFrame = 7;
			secondOverlayFrame = 8;
			break;
		}
		if (firstOverlayFrame != -1) {
			sprites[6].drawFrame(screenGraphics, firstOverlayFrame, 120, 160, 0, 0, 0);
		}
		if (secondOverlayFrame != -1)
			sprites[6].drawFrame(screenGraphics, secondOverlayFrame, 120, 160, 0, 0, 0);
	}

	private static void drawSoftKeys(Graphics graphics, int rightKeyId,
			int leftKeyId) {
		int leftKey = leftKeyId;
		int rightKey = rightKeyId;
		if (lastLeftSoftKey != leftKey || lastRightSoftKey != rightKey) {
			lastLeftSoftKey = leftKey;
			lastRightSoftKey = rightKey;
		}
		// 72 marks an empty soft key
		if (leftKey != 72 && rightKey != 72) {
			sprites[6].drawFrame(graphics, 0, 120, 160, 0, 0, 0);
		} else if (rightKey != 72) {
			sprites[6].drawFrame(graphics, 1, 120, 160, 0, 0, 0);
		} else if (leftKey != 72) {
			sprites[6].drawFrame(graphics, 2, 120, 160, 0, 0, 0);
		}
		int savedPalette = fontSprite.currentPalette;
		if (leftKey != 72) {
			if (leftKey == 36) {
				fontSprite.setPalette(1);
			}
			// 36 and 40 equal the Graphics anchors BOTTOM|LEFT and BOTTOM|RIGHT, pinning the
			// labels to the lower corners.
			fontSprite.drawString(graphics, getString(leftKey), 5, 314, 36);
			if (leftKey == 36) {
				fontSprite.setPalette(savedPalette);
			}
		}
		if (rightKey != 72) {
			if (rightKey == 36) {
				fontSprite.setPalette(1);
			}
			fontSprite.drawString(graphics, getString(rightKey), 235, 314, 40);
			if (rightKey == 36) {
				fontSprite.setPalette(savedPalette);
			}
		}
	}

	private static void drawMenuItems(Graphics graphics,
			boolean flag, Sprite font) {
		int savedPalette = font.currentPalette;
		font.setPalette(2);
		int arrowSpace = 0;
		listX = 120;
		// Rows are 22 px, plus each wrapped line at spacing + glyph height. For example, 4 items
		// with 1 extra line, spacing 2 and height 12 give 88 + 14 = 102, so listY = 160 - 51 =
		// 109, and 139 on the main menu.
		listHeight = unhiddenItemCount * 22 + extraLineCount * (font.spacing + (font.widths[0] & 0xff));
		if (unhiddenItemCount > maxVisibleRows) {
			// A scrolling list is capped at the visible rows, and arrowSpace adds 26 px of frame for the
			// arrows.
			listHeight = maxVisibleRows * 22;
			arrowSpace = 26;
		}
		listY = 160 - listHeight / 2;
		if (currentMenu == mainMenu) {
			listY += 30;
		} else if (currentMenu == modeMenu) {
			listY += -18;
		} else if (currentMenu == promptMenu) {
			listY += 20;
		} else if (currentMenu == levelFailedMenu) {
			listY = 171 - listHeight / 2;
		}
		String goalText = "";
		String title = "";
		if (currentMenu != levelFailedMenu) drawMenuBackground();
		if (currentMenu == goalPanelMenu) {
			switch (playMode) {
			default:
				break;

			case 0:
				goalText = getString(108);
				title = getString(16);
				break;

			case 6:
				title = getString(22);
				String itemTemplate = getString(113);
				if (localeIndex == 4 && (1482 & 1 << category6Level) != 0) {
					itemTemplate = getString(114);
				} else if ((localeIndex == 6 || localeIndex == 5) && (4046 & 1 << category6Level) != 0) {
					itemTemplate = getString(114);
				}
				// Result strings mark the value's place with '*' (42). A string without it makes
				// substring throw.
				int itemMarker = itemTemplate.indexOf(42);
				String itemName = getString(213 + category6Level);
				// An item name is the part of its string before the fullwidth colon U+FF1A, which
				// must be present.
				itemName = itemName.substring(0, itemName.indexOf(65306));
				goalText = itemTemplate.substring(0, itemMarker) + itemName + itemTemplate.substring(itemMarker + 1);
				break;

			case 7:
				goalText = getString(111);
				title = getString(23);
				break;

			case 8:
				title = getString(3);
				String storyTemplate = getString(110);
				int storyMarker = storyTemplate.indexOf(42);
				goalText = storyTemplate.substring(0, storyMarker) + storyMoneyGoals[currentLevel + 1] + storyTemplate.substring(storyMarker + 1);
				break;

			case 2:
				goalText = getString(118);
				title = getString(18);
				break;

			case 1:
				String moneyTemplate = getString(109);
				int moneyMarker = moneyTemplate.indexOf(42);
				goalText = moneyTemplate.substring(0, moneyMarker) + moneyGoal + moneyTemplate.substring(moneyMarker + 1);
				title = getString(17);
				break;

			case 3:
				String colorTemplate = getString(116);
				int colorMarker = colorTemplate.indexOf(42);
				goalText = colorTemplate.substring(0, colorMarker) + colorGoal + colorTemplate.substring(colorMarker + 1);
				title = getString(19);
				break;

			case 4:
				goalText = getString(112);
				title = getString(20);
				break;

			case 5:
				goalText = getString(119);
				title = getString(21);
				break;
			}
			drawTitledText(graphics, 160, 206, 0, fontSprite, title, goalText, playMode == 3 ? highlightColor : -1, 3);
		} else {
			if (inGameMenu || !inGameMenu && currentMenu != mainMenu)
				title = getText(currentMenu[0] & 0xffff);
			if (!title.equals("")) {
				String message = null;
				int messageHeight = 0;
				int savedSpacing = font.spacing;
				if (currentMenu == quitLevelConfirmMenu || currentMenu == changeModeConfirmMenu || currentMenu == resetConfirmMenu
						|| currentMenu == exitConfirmMenu || currentMenu == messageOnlyMenu
						|| currentMenu == levelFailedMenu) {
					if (currentMenu == quitLevelConfirmMenu)
						message = getString(47);
					else if (currentMenu == changeModeConfirmMenu)
						message = getString(50);
					else if (currentMenu == resetConfirmMenu)
						message = getString(44);
					else if (currentMenu == exitConfirmMenu)
						message = getString(41);
					else if (currentMenu == messageOnlyMenu)
						message = getString(507);
					else if (currentMenu == levelFailedMenu)
						message = getString(56);
					font.spacing = 3;
					font.layoutLine(message, 202);
					font.measureText(goalText);
					messageHeight = Sprite.lineOffsets[0] * Sprite.lineHeight
							+ (Sprite.lineOffsets[0] - 1) * font.spacing + 12;
					listHeight += messageHeight;
					listY -= messageHeight >> 1;
				}
				if (currentMenu == resetConfirmMenu)
					listHeight += 3;
				drawTitledFrame(graphics, listY - 4 - 5 - (arrowSpace >> 1), listHeight + 12
						+ arrowSpace, fontSprite, title);
				if (message != null) {
					font.spacing = 3;
					font.drawLine(graphics, message, font.layoutLine(message, 202), 120, listY, 0, -1,
							17);
					listY += messageHeight;
					if (currentMenu == resetConfirmMenu)
						listY += 6;
				}
				font.spacing = savedSpacing;
			} else {
				drawFrame(graphics, listY - 4 - 5 - (arrowSpace >> 1), listHeight + 8 + arrowSpace);
			}
		}
		if (currentMenu == messageOnlyMenu) {
			return;
		}
		int firstItem = 1;
		int lastItem = currentMenu.length - 3;
		if (unhiddenItemCount > maxVisibleRows) {
			firstItem = firstVisibleItem;
			lastItem = firstItem + maxVisibleRows - 1;
		}
		int unused = 0;
		int row = 0;
		for (int itemIndex = firstItem; itemIndex <= lastItem; itemIndex++) {
			int entry;
			if (((entry = currentMenu[itemIndex]) & 0x20000) != 0) {
				// A hidden entry takes no row, so the window is stretched by one to still fill
				// maxVisibleRows rows.
				if (unhiddenItemCount > maxVisibleRows)
					lastItem++;
				continue;
			}
			if ((entry & 0x20000) != 0)
				continue;
			int extraOffset = 0;
			int extraLines;
			if ((extraLines = itemExtraLines[itemIndex] - itemExtraLines[itemIndex - 1]) == 0)
				extraOffset = itemExtraLines[itemIndex] * (font.spacing + font.widths[0] & 0xff);
			else
				extraOffset = itemExtraLines[itemIndex - 1] * (font.spacing + font.widths[0] & 0xff)
						+ extraLines
						* (font.spacing + font.widths[0] & 0xff)
						/ 2;
			String label = getText(entry & 0xffff);
			if (!storyDemoSeen && label.equals(getString(1)))
				label = getString(71);
			font.drawString(graphics, label, listX, listY + row * 22 + extraOffset,
					17);
			row++;
		}

		font.setPalette(savedPalette);
	}

	private static void drawMenuItem(Graphics graphics,
			boolean flag, int y, int entry, Sprite font) {
		String label = getText(entry & 0xffff);
		int savedPalette = font.currentPalette;
		font.setPalette(0);
		sprites[9].drawFrame(graphics, 0, 120, y + 8, 0, 0,
				0);
		if (!storyDemoSeen && label.equals(getString(1)))
			label = getString(71);
		font.drawString(graphics, label, listX, y, 17);
		font.setPalette(savedPalette);
	}

	private static void drawMenuSelection(Graphics graphics,
			boolean flag, Sprite font) {
		if (selectableItemCount <= 0)
			return;
		int row = selectedIndex;
		// Turns the selected menu index into its row in the window, skipping hidden entries. For
		// example, first 1, selected 4 and entry 2 hidden give row 3.
		for (int itemIndex = firstVisibleItem; itemIndex < selectedIndex; itemIndex++)
			if ((currentMenu[itemIndex] & 0x20000) != 0)
				row--;

		row -= firstVisibleItem - 1;
		int entry = currentMenu[selectedIndex];
		int unused = 0;
		int extraLines;
		int itemY;
		if ((extraLines = itemExtraLines[row] - itemExtraLines[row - 1]) > 0)
			itemY = listY + row * 22 + itemExtraLines[row - 1]
					* (font.spacing + font.widths[0] & 0xff)
					+ extraLines * (font.spacing + font.widths[0] & 0xff)
					/ 2;
		else
			itemY = listY + row * 22 + itemExtraLines[row]
					* (font.spacing + font.widths[0] & 0xff);
		// Rows are counted from 1, so one row height is taken back.
		itemY -= 22;
		if (unhiddenItemCount > maxVisibleRows) {
			// Scroll arrows: idle loop, or a short animation after scrolling
			if (scrollDirection == -1) {
				sprites[11].drawAnimationFrame(graphics, 0, tickCount % 4, 120,
						dialogTop + 9, 0, 0, 0);
				sprites[11].drawAnimationFrame(graphics, 1, tickCount % 4, 120,
						(dialogTop + dialogHeight - 15), 0, 0, 0);
			} else if (scrollDirection == 2) {
				sprites[11].drawAnimationFrame(graphics, scrollDirection, scrollFrame % 4, 120,
						dialogTop + 9, 0, 0, 0);
				scrollFrame++;
				if (scrollFrame >= 4)
					scrollDirection = -1;
			} else if (scrollDirection == 3) {
				sprites[11].drawAnimationFrame(graphics, scrollDirection, scrollFrame % 4, 120,
						(dialogTop + dialogHeight - 15), 0, 0, 0);
				scrollFrame++;
				if (scrollFrame >= 4)
					scrollDirection = -1;
			}
		}
		drawMenuItem(graphics, flag, itemY, entry, font);
		if (currentMenu == mainMenu) {
			drawEffectSprites(graphics, randomInt(80) + 0,
					randomInt(100) + 0, randomInt(45) + 185, randomInt(200) + 0);
		}
		// A locked unlock entry shows text 180 near the bottom of the screen.
		if (currentMenu == modeMenu && (entry & 0x10000) != 0) {
			String lockedText = getString(180);
			int savedSpacing = fontSprite.spacing;
			fontSprite.spacing = 3;
			fontSprite.layoutLine(lockedText, 206);
			int savedPalette = fontSprite.currentPalette;
			fontSprite.setPalette(1);
			fontSprite.drawLine(graphics, lockedText, Sprite.lineOffsets, 120, 282, 0, -1,
					33);
			fontSprite.setPalette(savedPalette);
			fontSprite.spacing = savedSpacing;
		}
	}

	private static String getText(int textId) {
		// Text 31 shows as 31 or 32 by soundOn. Text 33 is moved along by hintMode.
		if (textId == 31)
			return getString(soundOn ? textId : textId + 1);
		if (textId == 33)
			return getString(textId + hintMode);
		return getString(textId);
	}

	private static void refreshMenu() {
		rightSoftKey = currentMenu[currentMenu.length - 2];
		leftSoftKey = currentMenu[currentMenu.length - 1];
		// On a highlighted item, soft key 66 is blanked to 72, and the bar is repainted first so
		// the old label is wiped.
		if ((currentMenu[selectedIndex] & 0x10000) != 0) {
			if (rightSoftKey == 66)
				rightSoftKey = 72;
			if (leftSoftKey == 66)
				leftSoftKey = 72;
			drawBottomBar();
		}
		drawSoftKeys(screenGraphics, rightSoftKey, leftSoftKey);
	}

    private static void drawTrophyPage() {
        animatedPanelIcon = null;
        String achievementName = null;
        Sprite icon;
        if ((earnedTrophyMask & trophyBits[infoPage]) != 0) {
            icon = sprites[trophyIconSprites[infoPage]];
        } else {
            icon = sprites[27];
        }
        switch (infoPage) {
        case 0:
            if ((earnedTrophyMask & 1) != 0) {
                achievementName = getString(145 + infoPage);
            } else {
                achievementName = getString(132);
            }
            break;
        case 1:
            if ((earnedTrophyMask & 2) != 0) {
                achievementName = getString(145 + infoPage);
            } else {
                achievementName = getString(134);
            }
            break;
        case 2:
            if ((earnedTrophyMask & 4) != 0) {
                achievementName = getString(145 + infoPage);
            } else {
                achievementName = getString(136);
            }
            break;
        case 3:
            if ((earnedTrophyMask & 8) != 0) {
                achievementName = getString(145 + infoPage);
            } else {
                achievementName = getString(138);
            }
            break;
        case 4:
            if ((earnedTrophyMask & 16) != 0) {
                achievementName = getString(145 + infoPage);
            } else {
                achievementName = getString(140);
            }
            break;
        case 5:
            if ((earnedTrophyMask & 32) != 0) {
                achievementName = getString(145 + infoPage);
            } else {
                achievementName = getString(142);
            }
            break;
        }
        drawPanelWithIcon(screenGraphics, 160, 232, fontSprite, getString(infoTitleId), fontSprite, achievementName, 216, 3, icon, 0, false, 10, infoPage + 1, infoPageCount);
    }

    private static void determineAchievementToShow() {
        System.out.println("DetermineAchievementToShow DetermineAchievementToShow");
        int i;
        pendingAchievement = 0;
        rewardPopupPage = 0;
        if (category0Level == 14 && playMode == 0) {
            if ((earnedTrophyMask & 1) == 0) {
                newTrophyMask |= 1;
            }
            for (i = 0;  i < categoryZeroProgress.length; i++) {
                categoryZeroProgress[i] = 0;   
            }
        }
        if (category1Level == 14 && playMode == 1) {
            if ((earnedTrophyMask & 2) == 0) {
                newTrophyMask |= 2;
            }
            for (i = 0; i < categoryOneProgress.length; i++) {
                categoryOneProgress[i] = 0;   
            }
        }
        if (category2Level == 14 && playMode == 2) {
            if ((earnedTrophyMask & 4) == 0) {
                newTrophyMask |= 4;
            }
            for (i = 0; i < categoryTwoProgress.length; i++) {
                categoryTwoProgress[i] = 0;   
            }
        }
        if (category3Level == 14 && playMode == 3) {
            if ((earnedTrophyMask & 8) == 0) {
                newTrophyMask |= 8;
            }
            for (i = 0; i < categoryThreeProgress.length; i++) {
                categoryThreeProgress[i] = 0;   
            }
        }
        if (category4Level == 14 && playMode == 4) {
            if ((earnedTrophyMask & 16) == 0) {
                newTrophyMask |= 16;
            }
            for (i = 0; i < categoryFourProgress.length; i++) {
                categoryFourProgress[i] = 0;   
            }
        }
        if (category5Level == 14 && playMode == 5) {
            if ((earnedTrophyMask & 32) == 0) {
                newTrophyMask |= 32;
            }
            for (i = 0; i < categoryFiveProgress.length; i++) {
                categoryFiveProgress[i] = 0;   
            }
        }
        if (category6Level == 14 && playMode == 6) {
            if ((earnedTrophyMask & 64) == 0) {
                newTrophyMask |= 64;
            }
            for (i = 0; i < categorySixProgress.length; i++) {
                categorySixProgress[i] = 0;   
            }
        }
        // Take the lowest pending achievement bit and mark it as shown
        if (newTrophyMask != 0) {
            for (i = 0; i < 7; i++) {
                if ((newTrophyMask & 1 << i) != 0) {
                    pendingAchievement = 1 << i;
                    newTrophyMask &= ~(1 << i);
                    earnedTrophyMask |= 1 << i;
                    return;
                }
            }
        }
        if (unlockedPicture != -1) {
            pendingAchievement = 65 + unlockedPicture;
            unlockedPicture = -1;
            return;
        }
    }

    private static void updateAchievementPopup() {
        subStateFrame++;
        if (animatedPanelIcon != null) {
            animatedPanelIcon.update();
        }
        if (subStateFrame == 1) {
            playSoundEffect(19);
            syncRecordStore(true);
        }
        if (subStateFrame >= 10 && keysPressed != 0) {
            stopSound();
            if (rewardPopupPage == 0) {
                if (pendingAchievement != 64) {
                    rewardPopupPage++;
                } else {
                    determineAchievementToShow();
                    if (pendingAchievement == 0) {
                        leaveResults();
                    }
                }
                subStateFrame = 0;
                redrawFlag = -1;
                backBufferDirty = -1;
            } else {
                determineAchievementToShow();
                if (pendingAchievement == 0) {
                    leaveResults();
                } else {
                    subStateFrame = 0;
                    redrawFlag = -1;
                    backBufferDirty = -1;
                }
            }
        }
        redrawFlag = -1;
        if (promptActive && localeIndex == 0) {
            promptActive = false;
        }
    }

    private static void paintAchievementPopup(final Graphics g) {
        String achievementName;
        if (backBufferDirty != 0) {
            promptActive = false;
            animatedPanelIcon = null;
            backBufferDirty = 0;
            drawMenuBackground();
            achievementName = "";
            int achievementIndex = -1;
            Sprite icon = null;
            for (int i = 0; i < trophyBits.length; i++) {
                if (pendingAchievement == trophyBits[i]) {
                    achievementIndex = i;
                    icon = sprites[trophyIconSprites[achievementIndex]];
                }
            }
            if (pendingAchievement >= 65) {
                achievementName = getString(178);
            }
            if (pendingAchievement == 1) {
                if (rewardPopupPage == 0) {
                    achievementName = getString(133);
                } else {
                    achievementName = getString(145 + achievementIndex);
                }
            } else if (pendingAchievement == 2) {
                if (rewardPopupPage == 0) {
                    achievementName = getString(135);
                } else {
                    achievementName = getString(145 + achievementIndex);
                }
            } else if (pendingAchievement == 4) {
                if (rewardPopupPage == 0) {
                    achievementName = getString(137);
                } else {
                    achievementName = getString(145 + achievementIndex);
                }
            } else if (pendingAchievement == 8) {
                if (rewardPopupPage == 0) {
                    achievementName = getString(139);
                } else {
                    achievementName = getString(145 + achievementIndex);
                }
            } else if (pendingAchievement == 16) {
                if (rewardPopupPage == 0) {
                    achievementName = getString(141);
                } else {
                    achievementName = getString(145 + achievementIndex);
                }
            } else if (pendingAchievement == 32) {
                if (rewardPopupPage == 0) {
                    achievementName = getString(143);
                } else {
                    achievementName = getString(145 + achievementIndex);
                }
            } else if (pendingAchievement == 64 && rewardPopupPage == 0) {
                achievementName = getString(144);
            }
            if (pendingAchievement >= 65) {
                rewardPopupPage = 1;
            }
            if (rewardPopupPage == 0) {
                drawPanelToBuffer(160, 232, fontSprite, getString(28), fontSprite, achievementName, 202, 3, sprites[trophyIconSprites[achievementIndex]], 0, false, 0, 10, true, -1, -1, false);
            } else {
                promptActive = true;
                if (pendingAchievement >= 65) {
                    infoPage = pendingAchievement - 65;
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
        if (animatedPanelIcon != null) {
            g.drawImage(backgroundImage, 0, 0, 20);
            if (rewardPopupPage == 1) {
                animatedPanelIcon.paint(g);
            }
        }
        if (rewardPopupPage == 0) {
            drawLabel(g, fontSprite, getString(508), 1);
            return;
        }
        drawLabel(g, fontSprite, getString(78), 1);
    }

    
    private static void openInfoPages(final int pageKind, final int pageCount, final int titleTextId) {
        for (int i = 0; i < 6; i++) {
            colorOrder[i] = i;
        }
        clearObjects();
        stopSound();
        pushState();
        redrawFlag = -1;
        backBufferDirty = -1;
        setState(12);
        infoPage = 0;
        infoPageCount = pageCount;
        infoPageKind = pageKind;
        infoTitleId = titleTextId;
        if (pageKind == 3) {
            // One page per "*" separator in the text table
            infoPageCount = 1;
            for (int j = 0; j < 184; j++) {
                if (getString(231 + j).compareTo("*") == 0) {
                    infoPageCount++;
                }
            }
        }
    }

    
    private static void updateInfoPages() {
        redrawFlag = -1;
        if ((keysPressed & 0x1010) != 0) {
            redrawFlag = -1;
            backBufferDirty = -1;
            infoPage--;
            if (infoPage < 0) {
                infoPage = infoPageCount - 1;
            }
        }
        if ((keysPressed & 0x2040) != 0) {
            redrawFlag = -1;
            backBufferDirty = -1;
            infoPage++;
            if (infoPage >= infoPageCount) {
                infoPage = 0;
            }
        }
        if (infoPageKind == 6 && (keysPressed & 0x900) != 0) {
            redrawFlag = -1;
            backBufferDirty = -1;
            infoPage += 5;
            if (infoPage >= infoPageCount) {
                infoPage %= infoPageCount;
            }
        }
        if (infoPageKind == 6 && (keysPressed & 0x404) != 0) {
            redrawFlag = -1;
            backBufferDirty = -1;
            infoPage -= 5;
            if (infoPage < 0) {
                infoPage = infoPageCount + infoPage;
            }
        }
        if (infoPageKind == 2 && secretCodeEntered) {
            secretCodeStep = 0;
            unlockedPictureMask |= 1 << infoPage;
            redrawFlag = -1;
            backBufferDirty = -1;
        }
        if (infoPageKind == 4 && secretCodeEntered) {
            earnedTrophyMask |= 1 << infoPage;
            secretCodeStep = 0;
            redrawFlag = -1;
            backBufferDirty = -1;
        }
        if ((keysPressed & 0x8000) != 0) {
            redrawFlag = -1;
            backBufferDirty = -1;
            popState();
        }
        if (infoPageKind == 0) {
            redrawFlag = -1;
        }
        if (infoPageKind == 4 && animatedPanelIcon != null) {
            animatedPanelIcon.update();
        }
    }

    private static void paintInfoPages(final Graphics g) {
        if (backBufferDirty != 0) {
            backBufferDirty = 0;
            animatedPanelIcon = null;
            drawMenuBackground();
            if (infoPageKind == 0) {
                infoTitleId = helpPages[infoPage * 2];
            }
            if (infoPageKind == 1 || infoPageKind == 3) {
                final int savedFont = fontSprite.currentPalette;
                fontSprite.setPalette(1);
                drawDialogBox(screenGraphics, 70, 180, true, fontSprite, getString(infoTitleId), true, true);
                if (infoPageCount > 1) {
                    fontSprite.drawString(screenGraphics, new StringBuffer().append(infoPage + 1).append(" / ").append(infoPageCount).toString(), 120, 264, 3);
                    sprites[11].drawFrame(screenGraphics, 4, 120, 264, 0, 0, 0);
                }
                fontSprite.setPalette(savedFont);
            }
            drawSoftKeys(screenGraphics, 64, 72);
            switch (infoPageKind) {
            case 0:
                paintHelpPage(g);
                break;
            case 1:
                drawStatisticsPage();
                break;
            case 2:
                showGalleryPicture(null);
                break;
            case 3:
                // Join the lines of the selected page, which lies between "*" separators
                String pageText;
                int pageStart;
                int pageEnd;
                int separatorCount;
                for (pageText = "", pageEnd = (pageStart = (separatorCount = 0)); pageEnd < 184; pageEnd++) {
                    if (getString(231 + pageEnd).compareTo("*") == 0 && ++separatorCount == infoPage) {
                        pageStart = 1 + pageEnd;
                        break;
                    }
                }
                pageEnd = 184;
                for (int j = pageStart + 1; j < 184; j++) {
                    if (getString(231 + j).compareTo("*") == 0) {
                        pageEnd = j;
                        break;
                    }
                }
                for (int j = pageStart; j < pageEnd; j++) {
                    pageText = new StringBuffer().append(pageText).append(getString(231 + j)).toString();
                    if (j == 1) {
                        pageText = new StringBuffer().append(pageText).append(" ").append(appVersion).append(" ").toString();
                    }
                    if (j != pageEnd - 1) {
                        pageText = new StringBuffer().append(pageText).append("\n").toString();
                    }
                }
                fontSprite.spacing = 5;
                fontSprite.drawString(screenGraphics, pageText, 120, 160, 3);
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
            if (infoPageKind == 0) {
                if (infoTitleId == 200) {
                    drawDemoPage(g, false);
                } else if (infoTitleId == 204) {
                    paintItemDetails(g, false);
                }
            }
            if (animatedPanelIcon != null && infoPageKind == 4) {
                animatedPanelIcon.paint(g);
            }
        }
    }

    private static void showGalleryPicture(String message) {
        String achievementName;
        if ((unlockedPictureMask & 1 << infoPage) == 0) {
            achievementName = getString(180);
            drawPanelWithIcon(screenGraphics, 160, 232, fontSprite, getString(infoTitleId), fontSprite, achievementName, 230, 3, sprites[27], 0, false, 10, infoPage + 1, infoPageCount);
            return;
        }
        clearObjects();
        redrawFlag = -1;
        openLibrary(new StringBuffer().append("/i").append(infoPage).toString(), false);
        final Sprite picture = new Sprite();
        picture.load(getResourceData(0, false), 0);
        closeLibrary();
        int textWidth = 0;
        if (getState() == 12) {
            message = getString(151 + infoPage);
            textWidth = 230;
        } else {
            textWidth = 202;
            infoPage = -2;
            infoPageCount = -1;
        }
        drawPanelToBuffer(160, 232, fontSprite, getState() == 12 ? getString(infoTitleId) : getString(26), fontSprite, message, textWidth, 3, picture, 0, false, 0, 10, true, infoPage + 1, infoPageCount, infoPage + 1 != -1);
        resetInput(2);
    }

    private static void paintInGameHelp(final Graphics g) {
        if (backBufferDirty != 0) {
            backBufferDirty = 0;
            drawMenuBackground();
            infoTitleId = helpPages[infoPage * 2];
            paintHelpPage(g);
            drawSoftKeys(screenGraphics, 64, 72);
        }
        g.drawImage(backgroundImage, 0, 0, 20);
        if (infoTitleId == 200) {
            drawDemoPage(g, false);
            return;
        }
        if (infoTitleId == 204) {
            paintItemDetails(g, false);
        }
    }

    private static void paintHelpPage(final Graphics g) {
        switch (infoTitleId) {
        case 200:
            drawDemoPage(screenGraphics, true);
            break;
        case 201: {
            final String helpText = getString(helpPages[2 * infoPage + 1]);
            fontSprite.layoutLine(helpText, 212);
            drawPanelWithIcon(screenGraphics, 160, 232, fontSprite, getString(infoTitleId), fontSprite, "", 212, 3, null, -1, false, 96, infoPage + 1, infoPageCount);
            fontSprite.layoutLine(helpText, 212);
            fontSprite.drawLine(screenGraphics, helpText, Sprite.lineOffsets, 120, 160, 0, -1, 3);
            break;
        }
        case 202: {
            final String bodyText = getString(129);
            final String titleText = (currentState == 7) ? getString(202) : getString(infoTitleId);
            drawPanelToBuffer(160, 232, fontSprite, titleText, fontSprite, "", 212, 5, null, -1, false, 112, 10, currentState != 7, (currentState != 7) ? (infoPage + 1) : -1, (currentState != 7) ? infoPageCount : -1, true);
            fontSprite.layoutLine(bodyText, 212);
            fontSprite.drawLine(screenGraphics, bodyText, Sprite.lineOffsets, 120, 160, 0, -1, 3);
            break;
        }
        case 203: {
            final String bodyText = getString(130);
            final String titleText = (currentState == 7) ? getString(203) : getString(infoTitleId);
            drawPanelToBuffer(160, 232, fontSprite, titleText, fontSprite, "", 212, 5, null, -1, false, 112, 10, currentState != 7, (currentState != 7) ? (infoPage + 1) : -1, (currentState != 7) ? infoPageCount : -1, true);
            fontSprite.layoutLine(bodyText, 212);
            fontSprite.drawLine(screenGraphics, bodyText, Sprite.lineOffsets, 120, 160, 0, -1, 3);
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
        final int textId = helpPages[infoPage * 2 + 1];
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
            helpPanelHeight = drawPanelWithIcon(screenGraphics, 160, 232, fontSprite, getString(infoTitleId), fontSprite, text, 212, 3, icon, -1, true, 10, infoPage + 1, infoPageCount);
            helpTextHeight = Sprite.lineOffsets[0] * Sprite.lineHeight + (Sprite.lineOffsets[0] - 1) * fontSprite.spacing;
            return;
        }
        if (tile == -1) {
            final int iconY = (helpPanelHeight - 10 - helpTextHeight >> 1) + 160 - (helpPanelHeight >> 1);
            sprites[35].drawAnimationFrame(g, 0, tickCount % 8, 120, iconY, 0, 0, 0);
        } else if (tile == -2) {
            final int iconY = (helpPanelHeight - 10 - helpTextHeight >> 1) + 160 - (helpPanelHeight >> 1);
            sprites[37].drawAnimationFrame(g, 3, stateFrame % 16, 120, iconY, 0, 0, 0);
            sprites[38].drawAnimationFrame(g, 2, stateFrame % 16, 104, iconY - 16, 0, 0, 0);
        } else {
            final int iconY = (helpPanelHeight - 10 - helpTextHeight >> 1) + 160 - (helpPanelHeight >> 1);
            drawTile(g, tile, 120, iconY, false);
            drawTileOverlay(g, tile, 120, iconY);
        }
    }

    private static void drawModeHelpPage() {
        final int modeTextId = helpPages[2 * infoPage + 1];
        int textId = 0;
        switch (modeTextId) {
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
        final int frame = modeTextId - 16;
        final String text = new StringBuffer().append("\u0001\u0002").append(getString(modeTextId)).append(getColonSeparator()).append('\u0001').append('\u00ff').append("\n")
                .append(getString(textId))
                .toString();
        helpPanelHeight = drawPanelWithIcon(screenGraphics, 160, 232, fontSprite, getString(infoTitleId), fontSprite, text, 212, 3, icon, frame, frame == -1, 10, infoPage + 1, infoPageCount);
        helpTextHeight = Sprite.lineOffsets[0] * Sprite.lineHeight + (Sprite.lineOffsets[0] - 1) * fontSprite.spacing;
    }

    private static void startCityLevel() {
        cityFirstLevel = selectedCity * 8;
        cityEndLevel = cityFirstLevel + 8;
        // Resume at the first unfinished level of the slot's group of eight
        if (levelCompleted[cityEndLevel - 1] == 0) {
            currentLevel = cityEndLevel - 1;
            for (int i = cityFirstLevel; i < cityEndLevel; i++) {
                if (levelCompleted[i] == 0) {
                    currentLevel = i;
                    break;
                }
            }
        } else {
            currentLevel++;
        }
        redrawFlag = -1;
        backBufferDirty = -1;
        playMode = 8;
        levelIndex = currentLevel % 8;
        levelMoney = 0;
        resetTileCounts();
        storyMode = true;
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
        resultHighlight = 0;
        switch (playMode) {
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
            if (movesMade <= levelThresholds[levelIndex] + 2) {
                rewardTier = 3;
                return;
            }
            if (movesMade <= levelThresholds[levelIndex] + 4) {
                rewardTier = 2;
                return;
            }
            if (movesMade <= levelThresholds[levelIndex] + 6) {
                rewardTier = 1;
            }
            break;
        }
    }

    /** Stores the result of the finished level and works out what it unlocked. */
    private static boolean recordLevelResult() {
        boolean groupDone = false;
        unlockedCity = -1;
        unlockedGroup = -1;
        unlockedModeText = -1;
        unlockedPicture = -1;
        unlockedPicture = -1;
        if (cityLoadAction == 0) {
            if (rewardTier > levelBestTier[currentLevel]) {
                levelBestTier[currentLevel] = rewardTier;
            }
            if (goalReached && levelCompleted[currentLevel] == 0) {
                levelCompleted[currentLevel] = 1;
                int completed = 0;
                for (int level = cityFirstLevel; level < cityEndLevel; level++) {
                    if (level <= unlockedLevelCount && levelCompleted[level] == 1) {
                        completed++;
                    }
                }
                if (completed % 4 == 0 && currentLevel != 63) {
                    unlockedLevelCount += 4;
                    unlockedGroup = unlockedLevelCount / 4 - 1;
                    if (levelGroupUnlocked[unlockedGroup] == 0) {
                        levelGroupUnlocked[unlockedGroup] = 1;
                    }
                    switch (unlockedGroup) {
                        case 1:
                            unlockedModeText = 22;
                            unlockBits |= 2;
                            break;
                        case 3:
                            unlockedModeText = 16;
                            unlockBits |= 4;
                            break;
                        case 5:
                            unlockedModeText = 17;
                            unlockBits |= 8;
                            break;
                        case 7:
                            unlockedModeText = 18;
                            unlockBits |= 0x10;
                            break;
                        case 9:
                            unlockedModeText = 19;
                            unlockBits |= 0x20;
                            break;
                        case 11:
                            unlockedModeText = 20;
                            unlockBits |= 0x40;
                            break;
                        case 13:
                            unlockedModeText = 21;
                            unlockBits |= 0x80;
                            break;
                        default:
                            break;
                    }
                }
                if (completed == 8) {
                    groupDone = true;
                    if (selectedCity < 7) {
                        unlockedCity = (unlockedLevelCount - 1) / 8;
                    } else {
                        unlockedPicture = 7;
                        endingPending = true;
                    }
                    switch (unlockedGroup) {
                        case 2:
                            unlockedPicture = 0;
                            break;
                        case 4:
                            unlockedPicture = 1;
                            break;
                        case 6:
                            unlockedPicture = 2;
                            break;
                        case 8:
                            unlockedPicture = 3;
                            break;
                        case 10:
                            unlockedPicture = 4;
                            break;
                        case 12:
                            unlockedPicture = 5;
                            break;
                        case 14:
                            unlockedPicture = 6;
                            break;
                        default:
                            break;
                    }
                }
            } else if (goalReached && levelCompleted[currentLevel] == 1 && currentLevel == cityEndLevel - 1) {
                groupDone = true;
                if (currentLevel != 63) {
                    selectedCity = currentCity + 1;
                    if (selectedCity >= 8) {
                        selectedCity = 7;
                    }
                }
            }
        }
        if (unlockedLevelCount > 64) {
            unlockedLevelCount = 64;
        }
        if (unlockedPicture != -1) {
            unlockedPictureMask |= 1 << unlockedPicture;
        }
        return groupDone;
    }

    private static void showLevelRewards() {
        if (unlockedGroup == -1 && unlockedModeText == -1 && unlockedPicture == -1 && unlockedCity == -1 && !endingPending) {
            finishRewards(cityCompleted);
            return;
        }
        redrawFlag = -1;
        backBufferDirty = -1;
        if (!endingPending) {
            if (currentCity < 7) {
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
        if (isCityUnlocked(selectedCity)) {
            drawSoftKeys(screenGraphics, 64, 66);
        } else {
            drawSoftKeys(screenGraphics, 64, 72);
        }
        hudFont.setPalette(1);
        hudFont.drawString(screenGraphics, getText(3), 120, 41, 17);
        hudFont.setPalette(0);
    }

    private static void drawCityLabel(Graphics graphics) {
        String name = getText(159 + 2 * selectedCity);
        fontSprite.measureText(name);
        fontSprite.drawString(graphics, name, 120, 68, 17);
        String description = getText(159 + 2 * selectedCity + 1);
        int oldPalette = fontSprite.currentPalette;
        fontSprite.setPalette(1);
        if (!isCityUnlocked(selectedCity)) {
            description = getText(230);
            fontSprite.setPalette(3);
        }
        fontSprite.drawString(graphics, description, 120, 273, 17);
        fontSprite.setPalette(oldPalette);
    }

    private static void drawWorldMap(Graphics graphics) {
        if (backBufferDirty == -1) {
            drawMapBackground();
            backBufferDirty = 32;
        }
        if (backBufferDirty == 32) {
            backBufferDirty = 0;
            cityMap.drawFrame(screenGraphics, mapPage, 119, 158, 0, 0, 0);
            drawBottomBar();
            if (isCityUnlocked(selectedCity)) {
                drawSoftKeys(screenGraphics, 64, 66);
            } else {
                drawSoftKeys(screenGraphics, 64, 72);
            }
        }
        graphics.drawImage(backgroundImage, 0, 0, 20);
        mapSheet.drawFrame(graphics, 0, markerX, 160, 0, 0, 0);
        mapSheet.drawFrame(graphics, 1, 120, markerY, 0, 0, 0);
        mapSheet.drawFrame(graphics, 2, markerX, markerY, 0, 0, 0);
        if (markerX == cityMarkerX[selectedCity] && markerY == cityMarkerY[selectedCity]) {
            mapSheet.drawAnimationFrame(graphics, 0, tickCount % 4, markerX, markerY, 0, 0, 0);
            if (isCityUnlocked(currentCity)) {
                mapSheet.drawFrame(graphics, 5 + currentCity, markerX, markerY, 0, 0, 0);
            } else {
                mapSheet.drawFrame(graphics, 13, markerX, markerY, 0, 0, 0);
            }
        }
        iconSheet.drawFrame(graphics, 0, 120 + mapIconOffset, 201, 0, 0, 0);
        if (mapScrolling) {
            if (mapMoveKeys == 8256) {
                iconSheet.drawAnimationFrame(graphics, 3, tickCount % 5, 120 + mapIconOffset, 201, 0, 0, 0);
            } else {
                iconSheet.drawAnimationFrame(graphics, 2, tickCount % 5, 120 + mapIconOffset, 201, 0, 0, 0);
            }
        } else if (markerX == cityMarkerX[selectedCity] && markerY == cityMarkerY[selectedCity]) {
            iconSheet.drawAnimationFrame(graphics, 1, tickCount % 8, 120 + mapIconOffset, 201, 0, 0, 0);
        }
        if (markerX == cityMarkerX[selectedCity] && markerY == cityMarkerY[selectedCity] && mapIconOffset == 0) {
            drawCityLabel(graphics);
        }
    }

    /** Loads the world map one step per call; stateFrame selects the step. */
    private static void loadWorldMapStep() {
        switch (stateFrame) {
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
                if (mapFlightPending) {
                    startCityFlight();
                    resetMapState();
                    mapFlightPending = false;
                } else {
                    enterWorldMap();
                }
                backBufferDirty = -1;
                redrawFlag = -1;
                break;
            default:
                break;
        }
        loadProgress++;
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
        if (citySprites != null && citySprites[1] != null) {
            citySprites[1].release();
            citySprites[1] = null;
        }
        unloadCitySheets();
    }

    private static void drawLoadingScreen(Graphics graphics, int total) {
        if (backBufferDirty == -1) {
            System.out.println("ASDFASDFASDFASDFASDFADSASDF");
            drawMenuBackground();
            backBufferDirty = 0;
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
        if (stateFrame >= 0) {
            drawProgressBar(graphics, 160, loadProgress, total, 0, 1);
        }
    }

    private static void enterWorldMap() {
        if (prologuePending) {
            openStoryScreen(2);
            return;
        }
        if (unlockedLevelCount <= 0) {
            unlockedLevelCount = 4;
            levelGroupUnlocked[0] = 1;
        }
        selectedCity = (unlockedLevelCount - 1) / 8;
        currentCity = selectedCity;
        mapPage = cityMapPage[currentCity];
        resetMapState();
        mapScrolling = false;
        mapPageHold = 0;
        mapMoveKeys = 0;
        markerX = cityMarkerX[currentCity];
        markerY = cityMarkerY[currentCity];
        markerStepX = 0;
        markerStepY = 0;
        mapIconOffset = 0;
        mapIconSpeed = 0;
        resetTimer();
        worldMapUnvisited = false;
        setState(15);
    }

    private static void updateWorldMap() {
        if (markerX != cityMarkerX[selectedCity] && !mapScrolling) {
            if (markerStepX > 0) {
                if (markerX < cityMarkerX[selectedCity]) {
                    if (markerX + markerStepX < cityMarkerX[selectedCity]) {
                        markerX += markerStepX;
                    } else {
                        markerX = cityMarkerX[selectedCity];
                    }
                }
            } else if (markerX > cityMarkerX[selectedCity]) {
                if (markerX + markerStepX > cityMarkerX[selectedCity]) {
                    markerX += markerStepX;
                } else {
                    markerX = cityMarkerX[selectedCity];
                }
            }
        } else if (markerX == cityMarkerX[selectedCity] && markerY != cityMarkerY[selectedCity] && !mapScrolling) {
            if (markerStepY > 0) {
                if (markerY < cityMarkerY[selectedCity]) {
                    if (markerY + markerStepY < cityMarkerY[selectedCity]) {
                        markerY += markerStepY;
                    } else {
                        markerY = cityMarkerY[selectedCity];
                    }
                }
            } else if (markerY > cityMarkerY[selectedCity]) {
                if (markerY + markerStepY > cityMarkerY[selectedCity]) {
                    markerY += markerStepY;
                } else {
                    markerY = cityMarkerY[selectedCity];
                }
            }
            if (markerY == cityMarkerY[selectedCity]) {
                mapIconOffset = -mapIconOffset;
            }
        }
        if (mapScrolling) {
            if (mapIconSpeed < 0 && mapIconOffset > -240) {
                mapIconOffset += mapIconSpeed;
            }
            if (mapIconSpeed > 0 && mapIconOffset < 240) {
                mapIconOffset += mapIconSpeed;
            }
        } else if (mapIconOffset != 0 && markerX == cityMarkerX[selectedCity] && markerY == cityMarkerY[selectedCity]) {
            mapIconOffset += mapIconSpeed;
        }
        if ((keysPressed & 0x8000) != 0) {
            clearKeys();
            setState(24);
            reloadStep = 0;
            loadProgress = 0;
            popStateAfterReload = true;
            startLevelAfterReload = false;
            backBufferDirty = -1;
        }
        if (!mapScrolling) {
            mapMoveKeys = 0;
            if ((keysPressed & 0x1010) != 0 && markerX == cityMarkerX[selectedCity] && markerY == cityMarkerY[selectedCity]) {
                mapMoveKeys = 4112;
            }
            if ((keysPressed & 0x2040) != 0 && markerX == cityMarkerX[selectedCity] && markerY == cityMarkerY[selectedCity]) {
                mapMoveKeys = 8256;
            }
            if ((keysPressed & 0x404) != 0 && markerX == cityMarkerX[selectedCity] && markerY == cityMarkerY[selectedCity]) {
                mapMoveKeys = 8256;
            }
            if ((keysPressed & 0x900) != 0 && markerX == cityMarkerX[selectedCity] && markerY == cityMarkerY[selectedCity]) {
                mapMoveKeys = 4112;
            }
            if (mapMoveKeys == 4112) {
                redrawFlag = -1;
                selectedCity--;
                if (selectedCity < 0) {
                    selectedCity = 7;
                }
                playSoundEffect(30);
            }
            if (mapMoveKeys == 8256) {
                redrawFlag = -1;
                selectedCity++;
                if (selectedCity >= 8) {
                    selectedCity = 0;
                }
                playSoundEffect(30);
            }
            if ((keysPressed & 0x14020) != 0 && isCityUnlocked(selectedCity) && markerX == cityMarkerX[selectedCity] && markerY == cityMarkerY[selectedCity]) {
                stopSound();
                currentCity = selectedCity;
                setCityLoadAction(0);
                setState(21);
            }
            if (currentCity != selectedCity && cityMapPage[currentCity] != cityMapPage[selectedCity]) {
                mapScrolling = true;
                fromMapPage = cityMapPage[currentCity];
                toMapPage = cityMapPage[selectedCity];
                scrollMapPage();
                markerStepX = cityMarkerX[selectedCity] - markerX >> 1;
                markerStepY = cityMarkerY[selectedCity] - markerY >> 1;
                if (markerStepX < 0) {
                    markerStepX = -20;
                } else {
                    markerStepX = 20;
                }
                if (markerStepY < 0) {
                    markerStepY = -20;
                } else {
                    markerStepY = 20;
                }
                if (mapMoveKeys == 8256) {
                    mapIconSpeed = 60;
                } else {
                    mapIconSpeed = -60;
                }
            }
        } else {
            scrollMapPage();
        }
        if (secretCodeEntered) {
            for (int slot = 0; slot < 6; slot++) {
                colorClearTotals[slot] = 4990;
            }
            secretCodeStep = 0;
            redrawFlag = -1;
            backBufferDirty = -1;
            int lastUnlocked = 0;
            for (int city = 0; city < 8; city++) {
                if (isCityUnlocked(city)) {
                    lastUnlocked = city;
                }
            }
            // Marks every level up to the next city as completed.
            if (++lastUnlocked < 8) {
                for (int level = 0; level < lastUnlocked * 8; level++) {
                    cityLoadAction = 0;
                    currentLevel = level;
                    goalReached = true;
                    cityFirstLevel = level - level % 8;
                    cityEndLevel = cityFirstLevel + 8;
                    rewardTier = 0;
                    recordLevelResult();
                }
            }
            endingPending = false;
            syncRecordStore(true);
        }
    }

    private static void scrollMapPage() {
        redrawFlag = -1;
        backBufferDirty = 32;
        if (popStateAfterReload) {
            backBufferDirty = -1;
        }
        int switchPage = 0;
        if (mapPage == fromMapPage) {
            if (mapPageHold == mapScrollSteps.length - 1) {
                switchPage = 1;
            } else {
                mapPageHold++;
            }
        } else if (mapPage != toMapPage) {
            switchPage = 1;
        } else {
            mapPageHold--;
            if (mapPageHold == 0) {
                mapScrolling = false;
                currentCity = selectedCity;
            }
        }
        if (switchPage != 0) {
            if (fromMapPage < toMapPage) {
                mapPage = (mapPage + 1) % 2;
                return;
            }
            mapPage--;
            if (mapPage < 0) {
                mapPage = 1;
            }
        }
    }

    private static void updateFlight() {
        redrawFlag = -1;
        if (flightX == flightEndX && flightY == flightEndY) {
            currentCity = selectedCity;
            setCityLoadAction(0);
            setState(21);
        }
        if (Math.abs(flightX - flightEndX) > Math.abs(flightStepX)) {
            flightX += flightStepX;
        } else {
            flightX = flightEndX;
        }
        if (Math.abs(flightY - flightEndY) > Math.abs(flightStepY)) {
            flightY += flightStepY;
            return;
        }
        flightY = flightEndY;
    }

    private static boolean isCityUnlocked(int city) {
        if (city * 8 < unlockedLevelCount) {
            return true;
        }
        return false;
    }

    private static void finishRewards(boolean toMap) {
        if (unlockedCity != -1) {
            selectedCity = unlockedCity;
        }
        if (toMap) {
            setState(23);
            loadProgress = 0;
            backBufferDirty = -1;
            mapFlightPending = true;
        } else {
            startCityLevel();
        }
        clearKeys();
    }

    private static void updateRewardScreen() {
        redrawFlag = -1;
        if (stateFrame == 0) {
            playSoundEffect(19);
        }
        if (keysPressed != 0) {
            clearKeys();
            finishRewards(unlockedCity != -1);
        }
    }

    private static void drawRewardScreen(Graphics graphics) {
        if (backBufferDirty != 0) {
            backBufferDirty = 0;
            fontSprite.spacing = 5;
            drawMenuBackground();
            String message = null;
            String title = getText(28);
            int icon = 0;
            if (unlockedCity != -1) {
                unloadBoardSprites();
                message = new StringBuffer().append("\u0001\u0002").append(getText(179)).append('\u0001').append('\u00ff')
                        .append(getText(159 + 2 * unlockedCity)).toString();
                loadCityIcons();
                mapSheet.getFrameRect(iconRect, 5 + unlockedCity, 0, 0, 0, 0, 0);
            } else if (unlockedModeText != -1) {
                message = new StringBuffer().append("\u0001\u0002").append(getText(177)).append('\u0001').append('\u00ff')
                        .append(getText(unlockedModeText)).toString();
                switch (unlockedModeText) {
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
                sprites[28].getFrameRect(iconRect, icon, 0, 0, 0, 0, 0);
            }
            drawPanelToBuffer(160, 232, fontSprite, title, fontSprite, message, 206, 3, unlockedCity != -1 ? mapSheet : sprites[28], unlockedCity != -1 ? 14 + unlockedCity : icon, false, 0, 10,
                    true, -1, -1, false);
            int[] rect = new int[4];
            if (unlockedCity == -1) {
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
        if (playMode == 0) {
            goalReached = true;
            for (int slot = 0; slot < 5; slot++) {
                if (slotTimers[slot] > 1) {
                    slotTimers[slot]--;
                }
                if (slotTimers[slot] == 0) {
                    goalReached = false;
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
        if (subState != 8 && subState != 36 && (subState != 35 || !goalReached) && subState != 17 && subState != 21) {
            if (subState != 6 && !goalReached && !allSlotsCollected) {
                return true;
            }
            return false;
        }
        return false;
    }

    private static boolean openPauseMenu() {
        if (!canPause()) {
            if (isScreenActive()) {
                for (int cell = 0; cell < 49; cell++) {
                    displayTypes[cell] = -1;
                }
            }
            return false;
        }
        clearKeys();
        // Items 39 and 40 are greyed out (flag 0x20000) when not available.
        for (int item = 1; item <= pauseMenu.length - 3; item++) {
            int itemId;
            if ((itemId = pauseMenu[item] & ~0x30000) == 39) {
                if (!modeIsTimed[playMode]) {
                    pauseMenu[item] |= 0x20000;
                } else {
                    pauseMenu[item] &= ~0x20000;
                }
            }
            if (itemId == 40) {
                if (storyMode) {
                    pauseMenu[item] |= 0x20000;
                } else {
                    pauseMenu[item] &= ~0x20000;
                }
            }
        }
        System.out.println("StopSound");
        clearKeys();
        stopSound();
        setMenu(pauseMenu, 1);
        setState(5);
        drawMenuBody(screenGraphics);
        drawMenuOverlay(screenGraphics);
        return true;
    }

   private static void updateGameplay() {
      if (flashTimer > 0) {
         flashTimer--;
      }

      removeDeadObjects();
      updatePowerTimers();
      if (pauseMenuCountdown >= 0) {
         pauseMenuCountdown--;
      }

      // openPauseMenu is called only when key bit 0x8000 is held or pauseMenuCountdown has just reached
      // 0. When it opens the menu (returns true), the state handlers are skipped.
      // pauseMenuCountdown stops falling at -1, so the zero case lasts one frame.
      if ((keysHeld & 0x8000) == 0 && pauseMenuCountdown != 0 || !openPauseMenu()) {
         // States 2 and 4 stand still while queuedHintCount is positive. Nothing in this method
         // lowers queuedHintCount.
         if (subState != 2 && subState != 4 || queuedHintCount <= 0) {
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
                  if (timeLeft == 0 && !goalReached
                     && (
                        playMode == 0
                           || playMode == 2
                           || playMode == 1
                           || playMode == 3
                           || playMode == 5
                           || playMode == 6
                           || playMode == 8
                     )) {
                     changeSubState(7);
                     if (playMode == 4) {
                        drawUndoRedoLabels(screenGraphics);
                     }

                     subStateFrame = 0;
                     flashTimer = 0;
                     playSoundEffect(10);
                     return;
                  }
               // States 0, 1 and 35 fall through to here when time has not run out, so the clock
               // runs in them too.
               case 2:
               case 3:
               case 4:
                  if (!goalReached) {
                     secondTicks++;
                     // Twelve frames count as one second of elapsedSec.
                     if (secondTicks >= 12) {
                        secondTicks = 0;
                        elapsedSec++;
                        // With the accelerated timer on, the once-a-second decrement is skipped
                        // and timeLeft drains only through drainTicks below.
                        if (!acceleratedTimer) {
                           timeLeft--;
                           if (timeLeft < 0) {
                              timeLeft = 0;
                           }
                        }
                     }

                     // the timer drains faster the longer the level runs
                     if (acceleratedTimer) {
                        drainTicks++;
                        if (drainTicks >= drainInterval) {
                           drainTicks = 0;
                           // The new interval takes effect only after the current one runs out.
                           // Example: 120 seconds after timerStartSec gives 12 - 2 = 10 ticks per
                           // lost unit. From 660 seconds on it is held at 1, so a unit is lost
                           // every tick.
                           drainInterval = 12 - (elapsedSec - timerStartSec) / 60;
                           if (drainInterval < 1) {
                              drainInterval = 1;
                           }

                           timeLeft--;
                           if (timeLeft < 0) {
                              timeLeft = 0;
                           }
                        }
                     }

                     playFrames++;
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
      } while (cellItems[cursorCol + cursorRow * 7] == 26);

      return;
   }

   if ((keys & 8256) != 0) {
      easeFrames = 2;

      do {
         cursorCol++;
         if (cursorCol >= boardCols) {
            selectCell(0, cursorRow);
         }
      } while (cellItems[cursorCol + cursorRow * 7] == 26);

      return;
   }

   if ((keys & 1028) != 0) {
      easeFrames = 2;

      do {
         cursorRow--;
         if (cursorRow < 0) {
            selectCell(cursorCol, boardHeight - 1);
         }
      } while (cellItems[cursorCol + cursorRow * 7] == 26);

      return;
   }

   if ((keys & 2304) != 0) {
      easeFrames = 2;

      do {
         cursorRow++;
         if (cursorRow >= boardHeight) {
            selectCell(cursorCol, 0);
         }
      } while (cellItems[cursorCol + cursorRow * 7] == 26);
   }
   }

   private static boolean applyQueuedMoves() {
      for (int index = 0; index < keyCount; index++) {
         // Each queued press resets the repeat delay. A held key repeats after 12 frames, then
         // every 2.
         keyRepeatTimer = 12;
         // The key buffer is a 32-entry ring. Adding 32 before masking with 31 keeps the index
         // non-negative when keyCount is larger than the write index. Example: keyWriteIndex 2 and
         // keyCount 4 give (2 - 4 + 0 + 32) & 31 = 30 for the oldest key.
         repeatKeyMask = keyBuffer[keyWriteIndex - keyCount + index + 32 & 31];
         moveSelection(repeatKeyMask);
      }

      // held key: repeat the move every two frames after the first delay
      if (repeatKeyMask != 0) {
         if ((keysHeld & repeatKeyMask) == 0) {
            repeatKeyMask = 0;
         } else {
            keyRepeatTimer--;
            if (keyRepeatTimer == 0) {
               keyRepeatTimer = 2;
               moveSelection(repeatKeyMask);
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
   subStateFrame++;
   // Acts once, on the tenth frame counted from 0.
   if (subStateFrame == 10) {
      // The mode change (51 on changeModeConfirmMenu, still the current menu) goes on to the mode select.
      boolean toModeSelect = currentMenu == changeModeConfirmMenu;
      resetStateStack();
      setState(2);
      // Set, not pushed: the menu the level was left from must not stay stacked under it.
      setMenu(mainMenu, 1);
      if (toModeSelect) {
         changeMenu(modeMenu);
      }
   }
   }

   private static void waitThenRestartLevel() {
   subStateFrame++;
   if (subStateFrame == 10) {
      subState = returnSubState;
      restartLevel();
   }
   }

   private static void animateShuffle() {
   subStateFrame++;
   if (subStateFrame == 1) {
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

   if (subStateFrame == 10) {
      // Screen offsets are saved before the refill and written back after drawTileBases, so the new
      // tiles fly in from where the flung tiles are.
      int[] savedX = new int[49];
      int[] savedY = new int[49];

      for (int cell = 0; cell < 49; cell++) {
         savedX[cell] = tileOffsetX[cell];
         savedY[cell] = tileOffsetY[cell];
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
         subStateFrame = 10;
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
         tileOffsetX[cell] = savedX[cell];
         tileOffsetY[cell] = savedY[cell];
      }
   }

   // Phase 20 ends the shuffle; easeCellPositions still runs on this frame.
   if (subStateFrame == 20) {
      hudIconFrames = 0;
      subStateFrame = 0;
      subState = 0;
   }
   easeCellPositions(2);
   }

   private static void animateRejectedSwap() {
   // Phase 0 sends the two tiles toward each other's cells. Phase 5 sends them back because the
   // swap made no match, and after phase 10 play resumes.
   if (subStateFrame == 0) {
      int col = secondSelected % 7;
      int row = secondSelected / 7;
      targetX[firstSelected] = columnOffsets[col];
      targetY[firstSelected] = rowOffsets[row];
      int otherCol = firstSelected % 7;
      int otherRow = firstSelected / 7;
      targetX[secondSelected] = columnOffsets[otherCol];
      targetY[secondSelected] = rowOffsets[otherRow];
      playSoundEffect(6);
   }

   if (subStateFrame == 5) {
      int col = secondSelected % 7;
      int row = secondSelected / 7;
      targetX[secondSelected] = columnOffsets[col];
      targetY[secondSelected] = rowOffsets[row];
      int otherCol = firstSelected % 7;
      int otherRow = firstSelected / 7;
      targetX[firstSelected] = columnOffsets[otherCol];
      targetY[firstSelected] = rowOffsets[otherRow];
   }

   if (subStateFrame > 10) {
      // Keys pressed during the bounce are dropped.
      keyWriteIndex = 0;
      keyCount = 0;
      subState = 0;
      subStateFrame = 0;
   }
   easeCellPositions(2);
   subStateFrame++;
   }

   private static void animateColorChange() {
   if (subStateFrame == 0) {
      int col = secondSelected % 7;
      int row = secondSelected / 7;
      targetX[firstSelected] = columnOffsets[col];
      targetY[firstSelected] = rowOffsets[row];
      int otherCol = firstSelected % 7;
      int otherRow = firstSelected / 7;
      targetX[secondSelected] = columnOffsets[otherCol];
      targetY[secondSelected] = rowOffsets[otherRow];
      playSoundEffect(16);
   }

   if (subStateFrame == 5) {
      // Bit 128 marks a special tile, whose colour is the value minus 128. Whichever tile of the
      // pair is special becomes the plain tile of its own colour, and replacedColor takes the colour
      // of the other tile.
      if ((pickedTile & 128) != 0) {
         replacedColor = board[secondSelected] & 255;
         replacementColor = (pickedTile & 255) - 128;
         board[firstSelected] = replacementColor;
      } else {
         replacedColor = pickedTile & 255;
         replacementColor = (board[secondSelected] & 255) - 128;
         board[secondSelected] = replacementColor;
      }
   }

   if (subStateFrame == 15) {
      targetX[firstSelected] = columnOffsets[firstSelected % 7];
      tileOffsetX[firstSelected] = targetX[firstSelected];
      targetY[firstSelected] = rowOffsets[firstSelected / 7];
      tileOffsetY[firstSelected] = targetY[firstSelected];
      targetX[secondSelected] = columnOffsets[secondSelected % 7];
      tileOffsetX[secondSelected] = targetX[secondSelected];
      targetY[secondSelected] = rowOffsets[secondSelected / 7];
      tileOffsetY[secondSelected] = targetY[secondSelected];

      // turn every tile of the swapped colour into the special's colour
      for (int cell = 0; cell < 49; cell++) {
         if ((board[cell] & 255) == replacedColor) {
            // Masking with -256 keeps everything above the low byte, so only the colour changes.
            // typeCounts moves one count per converted cell.
            board[cell] = replacementColor + (board[cell] & -256);
            typeCounts[replacedColor]--;
            typeCounts[replacementColor]++;
         }
      }

      chainLevel = 0;
      // subStateFrame is never 0 when updateFalling first runs, so updateFalling's phase-1 step
      // (dropAllColumns and the sound) is skipped on this path.
      subStateFrame = 1;
      subState = 4;
   }
   easeCellPositions(2);
   subStateFrame++;
   }

   private static void selectTile(int cell) {
      addObject(new Sprite2(1, new int[]{1}, sprites[13], boardX + targetX[cell] + 10, boardY + targetY[cell] + 10));
      subStateFrame = 0;
      subState = 1;
   }

   private static void updatePlaying() {
   firstSelected = -1;
   if (boardChanged) {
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
         goalReached = true;
         drawClippedBackground(212, 296, 20, 18);
         categoryFourProgress[category4Level] = 1;
         barCurrent = 1000;
         barTarget = 1000;
      }
   }

   if (goalReached) {
      subStateFrame = 0;
      flashTimer = 0;
      changeSubState(6);
      drawClippedBackground(212, 296, 20, 18);
      if (playMode == 4) {
         drawUndoRedoLabels(screenGraphics);
      }
      return;
   }

   boolean boardHidden = (keysHeld & 0x80000) != 0;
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
   if ((keysPressed & 0x4020) != 0 && easeFrames == 0) {
      int cell = cursorCol + cursorRow * 7;
      turnTiles = 0;
      pickedTile = board[cell];
      firstSelected = cell;
      displayTypes[cell] = -1;
      if (pickedTile == 21) {
         // Picks the colour the wildcard shows now, one colorOrder entry per 4 ticks. Example:
         // tickCount 9 and colorCount 4 give index (8 / 4) % 4 = 2. colorCount must be between 1
         // and colorOrder.length.
         wildcardColor = colorOrder[(tickCount - 1) / 4 % colorCount];
         board[cell] = wildcardColor;

         for (int index = 0; index < 49; index++) {
            cellClearEffect[index] = 0;
         }

         // The wildcard cell is marked 127 here; clearWildcardColor then marks every cell of the chosen
         // colour the same way.
         cellClearEffect[cell] = 127;
         movesMade++;
         changeSubState(13);
         wildcardCount++;
         subStateFrame = 0;
         clearObjects();
         playSoundEffect(17);
         return;
      }

      if (pickedTile != 26 && pickedTile != 25) {
         playSoundEffect(4);
      }

      if (isPassable(pickedTile) & pickedTile != 25) {
         selectTile(cell);
         return;
      }
   }

   if (!movesValid) {
      countPossibleMoves();
   }

   // A zero count starts the shuffle only once countPossibleMoves has marked the count valid.
   // Difficulty 4 never gets the no-moves shuffle.
   if (playMode != 4 && movesValid && possibleMoves == 0 && !goalReached) {
      changeSubState(17);
      subStateFrame = 0;
      startScreen(3);
      setPanelTitle(getString(74));
      setMessage(getString(85));
      computePanelTargetHeight();
      setDelay(28);
      setPanelMode(5, 5);
      return;
   }

   subStateFrame++;
   // A hint comes after 150 frames, about 12.5 of the 12-frame seconds, without a selection.
   if (subStateFrame > 150) {
      subStateFrame = 0;
      if (playMode != 4 && movesValid && possibleMoves > 0 && hintMode != 0) {
         // start at a random cell and direction and flash the first possible move found
         int startCell = randomInt(49);

         for (int step = 0; step < 49; step++) {
            int cell = (startCell + step) % 49;
            int startDir = randomInt(4);

            for (int turn = 0; turn < 4; turn++) {
               int dir = (startDir + turn) % 4;
               // Bits 0 to 3 of matchingSwaps mean a swap with the left, right, upper or lower
               // neighbour.
               if ((matchingSwaps[cell] & 1 << dir) != 0) {
                  flashTimer = 16;
                  hintHorizontal = true;
                  switch (dir + 1) {
                     case 1:
                        hintFirstCell = cell - 1;
                        hintSecondCell = cell;
                        break;
                     case 2:
                        hintFirstCell = cell;
                        hintSecondCell = cell + 1;
                        break;
                     case 3:
                        hintFirstCell = cell - 7;
                        hintSecondCell = cell;
                        hintHorizontal = false;
                        break;
                     case 4:
                        hintFirstCell = cell;
                        hintSecondCell = cell + 7;
                        hintHorizontal = false;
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
                  if (hintFirstCell != cursorCell && hintSecondCell != cursorCell) {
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
   if (secretCodeEntered && secretCodeIndex == 0) {
      secretCodeStep = 0;
      if (playMode == 4) {
         goalReached = true;
         categoryFourProgress[category4Level] = 1;
         barCurrent = 1000;
         barTarget = 1000;

         for (int index = 0; index < 5; index++) {
            slotTimers[index] = 1;
         }
      } else if (playMode == 6) {
         changeSubState(2);
         subStateFrame = 0;
         goalReached = true;
      } else if (playMode == 8) {
         // On playMode 8 the last entry of storyMoneyGoals does not complete the level here.
         if (currentLevel < storyMoneyGoals.length - 1) {
            goalReached = true;
            levelMoney = storyMoneyGoals[currentLevel + 1];
            subStateFrame = 0;
            flashTimer = 0;
            changeSubState(6);
            drawClippedBackground(212, 296, 20, 18);
         }
      } else {
         // Difficulty 7 records no progress and does not set goalReached here.
         if (playMode != 7) {
            goalReached = true;
         }

         switch (playMode) {
            case 0:
               categoryZeroProgress[category0Level] = 1;
               allSlotsCollected = true;

               for (int index = 0; index < 5; index++) {
                  slotTimers[index] = 1;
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
   } else if (secretCodeEntered && secretCodeIndex == 1) {
      secretCodeStep = 0;
   } else if (secretCodeEntered && secretCodeIndex == 2) {
      secretCodeStep = 0;
   } else if (secretCodeEntered && secretCodeIndex == 3) {
      secretCodeStep = 0;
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
   if ((keysPressed & 16416) != 0) {
      int cell = cursorCol + cursorRow * 7;
      targetX[cell] = columnOffsets[cursorCol];
      targetY[cell] = rowOffsets[cursorRow];
      subStateFrame = 0;
      subState = 0;
      return;
   }

   subStateFrame++;
   // subStateFrame loops from 0 to 19 while waiting for a direction.
   if (subStateFrame == 20) {
      subStateFrame = 0;
   }

   swapDirection = 0;
   if ((keysPressed & 4112) != 0 && cursorCol > 0) {
      swapDirection = 1;
   } else if ((keysPressed & 8256) != 0 && cursorCol < boardCols - 1) {
      swapDirection = 2;
   } else if ((keysPressed & 1028) != 0 && cursorRow > 0) {
      swapDirection = 3;
   } else if ((keysPressed & 2304) != 0 && cursorRow < boardHeight - 1) {
      swapDirection = 4;
   }

   if (swapDirection != 0) {
      swapMade = true;
      int cell = cursorCol + cursorRow * 7;
      targetX[cell] = columnOffsets[cursorCol];
      targetY[cell] = rowOffsets[cursorRow];
      secondSelected = firstSelected;
      switch (swapDirection) {
         case 1:
            if (cursorCol > 0) {
               secondSelected--;
            }
            break;
         case 2:
            if (cursorCol < boardCols - 1) {
               secondSelected++;
            }
            break;
         case 3:
            if (cursorRow > 0) {
               secondSelected -= 7;
            }
            break;
         case 4:
            if (cursorRow < boardHeight - 1) {
               secondSelected += 7;
            }
            break;
         default:
            break;
      }

      // A neighbour holding 26 cannot be swapped, and the state stays 1.
      if (board[secondSelected] == 26) {
         return;
      }

      // a special tile swapped with a plain tile of another colour
      boolean specialSwap = false;
      if ((pickedTile & 128) != 0
         && board[secondSelected] < 6
         && board[secondSelected] != pickedTile - 128) {
         specialSwap = true;
      }

      if ((board[secondSelected] & 128) != 0
         && pickedTile < 6
         && pickedTile != board[secondSelected] - 128) {
         specialSwap = true;
      }

      if (specialSwap) {
         subStateFrame = 0;
         subState = 14;
         replacedColor = -1;
         replacementColor = -1;
         specialSwapCount++;
         movesMade++;
         if (playMode == 4) {
            boardChanged = true;
         }

         clearObjects();
         fromSpecialSwap = true;
      } else {
         for (int index = 0; index < 49; index++) {
            boardCopy[index] = board[index];
         }

         // try the swap on the board, then restore it
         boolean clears = false;
         // The swap is first tried without animation. The second cell is tested only when the move
         // succeeded and the first cell made no clear. Either way the board is restored from
         // boardCopy before the real, animated move.
         if (moveCellDirection(swapDirection, cursorCol, cursorRow, false) && !(clears = checkMatchAt(cursorCol, cursorRow))) {
            int otherCol = cursorCol;
            int otherRow = cursorRow;
            switch (swapDirection) {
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
            if (playMode == 4) {
               boardChanged = true;
            }

            // The selected tile is snapped to its target before the animated move starts.
            tileOffsetX[cell] = targetX[cell];
            tileOffsetY[cell] = targetY[cell];
            moveCellDirection(swapDirection, cursorCol, cursorRow, true);
            chainLevel = 0;
            // As after a special swap, starting at 1 means updateFalling skips its phase-1 step.
            subStateFrame = 1;
            subState = 4;
            movesMade++;
            clearObjects();
            fromSpecialSwap = false;
         } else {
            subStateFrame = 0;
            subState = 10;
         }
      }
   }

   handleUndoRedo();
   }

   private static void clearWildcardColor() {
   applyQueuedMoves();
   spreadTick = 7;
   int row = 0;
   int rowStart = 0;

   while (row < boardHeight) {
      int col = 0;

      for (int index = rowStart; col < boardCols; index++) {
         // Every cell whose colour byte equals the wildcard's wildcardColor is marked.
         if ((board[index] & 255) != wildcardColor) {
            cellHits[index] = 0;
         } else {
            cellHits[index] = 1;
            cellClearEffect[index] = Byte.MAX_VALUE;
         }

         col++;
      }

      row++;
      rowStart += 7;
   }

   // The wildcard clear counts as chain level 1, where a normal swap starts at 0.
   chainLevel = 1;
   blockCount = 0;
   blockTileTotal = 0;
   blockRecordIndex = 0;
   fromSpecialSwap = false;
   changeSubState(2);
   waitFrames = 0;
   subStateFrame = 0;
   }

   private static void handleClearCheck() {
   easeCellPositions(2);
   applyQueuedMoves();
   computeCombos();
   // Fewer than 3 matched tiles ends the cascade. movesValid is cleared so the move count is
   // redone in state 0.
   if (blockTileTotal >= 3) {
      for (int cell = 0; cell < 49; cell++) {
         cellHits[cell] = matchedCells[cell];
      }

      if (levelBestChain < chainLevel) {
         levelBestChain = chainLevel;
      }

      if (bestChain < chainLevel) {
         bestChain = chainLevel;
      }

      chainLevel++;
      subStateFrame = 0;
      waitFrames = 0;
      subState = 2;
      // Falling starts on the same frame the match is found.
      updateClearing();
      return;
   }

   movesValid = false;
   subStateFrame = 0;
   subState = 0;
   }

   private static void updateFalling() {
   applyQueuedMoves();
   subStateFrame++;
   if (subStateFrame == 1) {
      dropAllColumns();
      playSoundEffect(-2);
   }

   // Animation speed grows with the chain: chain 3 gives 16 + 6 = 22.
   if (!animateCells(16 + 2 * chainLevel)) {
      subState = 3;
   }
   }

   private static void pushTiles(int originX, int originY, int force) {
      // push each tile away from the origin, weaker with the squared distance
      for (int cell = 0; cell < 49; cell++) {
         int dx = tileOffsetX[cell] - originX;
         int dy = tileOffsetY[cell] - originY;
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
      subStateFrame = 0;
      // Returns to returnSubState once easeCellPositions(2) returns false.
      subState = returnSubState;
   }
   }

   private static void handlePaused() {
   // Any key bit other than 0x40000 resumes play.
   if ((keysHeld & -262145) != 0) {
      setLayout(-1);
      subStateFrame = 0;
      subState = 0;
   } else if (!easeCellPositions(2)) {
      pauseLayout++;
      // pauseLayout cycles through 0 to 25.
      if (pauseLayout >= 26) {
         pauseLayout = 0;
      }

      setLayout(pauseLayout);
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
                    targetX[i] = (i - 24) * TILE_SIZE + 96;
                    targetY[i] = (i - 24) * TILE_SIZE + 96;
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
                        targetX[index] = ( ( j - i + 7 ) - 1) * TILE_SIZE / 2;
                        targetY[index] = ( ( i - j + 7 ) - 1) * TILE_SIZE / 2;
                    }
                }
                break;
            case 8:
                for (int i = 0; i < 7; i++) {
                    for (int j = 0; j < 7; j++) {
                        int index = j + i * 7;

                        targetX[index] = (j + i) * TILE_SIZE / 2;
                        targetY[index] = (j + i) * TILE_SIZE / 2;
                    }
                }
                break;
            case 10:
                for (int i = 0; i < 7; i++) {
                    for (int j = 0; j < 7; j++) {
                        int index = j + i * 7;

                        // Spacing is doubled around the centre: col 3 gives 3 * 64 - 96 = 96, so
                        // the centre cell stays in place.
                        targetX[index] = j * TILE_SIZE * 2 - 96;
                        targetY[index] = i * TILE_SIZE * 2 - 96;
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
                        targetX[index] = j * TILE_SIZE;
                        targetY[index] = 96;
                    }
                }
                break;
            case 16:
                for (int i = 0; i < 7; i++) {
                    for (int j = 0; j < 7; j++) {
                        int index = j + i * 7;

                        targetX[index] = 96;
                        targetY[index] = i * TILE_SIZE;
                    }
                }
                break;
            case 18:
                for (int i = 0; i < 7; i++) {
                    for (int j = 0; j < 7; j++) {
                        int index = j + i * 7;

                        // 16 * 15 = 240, the screen width, so the grid is pushed one full screen
                        // to the right. Case 20 pushes it one screen to the left.
                        targetX[index] = (j * TILE_SIZE) + 16 * 15;
                        targetY[index] = i * TILE_SIZE;
                    }
                }
                break;
            case 20:
                for (int i = 0; i < 7; i++) {
                    for (int j = 0; j < 7; j++) {
                        int index = j + i * 7;

                        targetX[index] = (j * TILE_SIZE) - 16 * 15;
                        targetY[index] = i * TILE_SIZE;
                    }
                }
                break;
            case 22:
                for (int i = 0; i < 7; i++) {
                    for (int j = 0; j < 7; j++) {
                        int index = j + i * 7;

                        // Cases 22, 23 and 24 are the grid rotated 90 degrees clockwise, 180
                        // degrees and 90 degrees counter-clockwise.
                        targetX[index] = (6 - i) * TILE_SIZE;
                        targetY[index] = j * TILE_SIZE;
                    }
                }
                break;
            case 23:
                for (int i = 0; i < 7; i++) {
                    for (int j = 0; j < 7; j++) {
                        int index = j + i * 7;

                        targetX[index] = (6 - j) * TILE_SIZE;
                        targetY[index] = (6 - i) * TILE_SIZE;
                    }
                }
                break;
            case 24:
                for (int i = 0; i < 7; i++) {
                    for (int j = 0; j < 7; j++) {
                        int index = j + i * 7;

                        targetX[index] = i * TILE_SIZE;
                        targetY[index] = (6 - j) * TILE_SIZE;
                    }
                }
                break;
            default:
                for (int i = 0; i < 7; i++) {
                    for (int j = 0; j < 7; j++) {
                        int index = j + i * 7;

                        targetX[index] = j * TILE_SIZE;
                        targetY[index] = i * TILE_SIZE;
                    }
                }
                break;
        }
    }

    /**
     * Redraws every cell's background. The value 26 is a special cell: cellItems in 0..4 selects
     * a frame of sprites[33], and any other flag shows frame 1 of citySprites[0].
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
                    if (cellItems[index] >= 0 && cellItems[index] < 5) {
                        drawTileBase(screenGraphics, index, x, y);
                        sprites[33].drawFrame(screenGraphics, cellItems[index], x + 16, y + 16, 0, 0, 0);
                    }

                    if (cellItems[index] < 0 || cellItems[index] >= 5) {
                        citySprites[0].drawFrame(screenGraphics, 1, x, y, 0, 0, 0);
                    }
                } else if (subState != 35 || (board[index] & 0x8000) == 0) {
                    drawTileBase(screenGraphics, index, x, y);
                }

                col++;
                x += TILE_SIZE;
            }

            row++;
            y += TILE_SIZE;
        }
    }

    private static void layoutBoard() {
        // Centres the board, for example 6 columns gives boardX = 120 - 96 = 24 and 7 rows gives
        // boardY = 171 - 112 = 59.
        boardX = 120 - (boardCols * TILE_SIZE ) / 2;
        boardY = 171 - (boardHeight * TILE_SIZE) / 2;

        drawMenuBackground();

        if (playMode == 5) {
            if (memoryPicture != null) {
                int width = boardCols * TILE_SIZE;
                int height = boardHeight * TILE_SIZE;

                // When an memoryPicture image is set, it fills the board area and gets a three-line
                // border. Cells flagged 0x8000 are then skipped below so that the image shows
                // through them.
                memoryPicture.drawFrame(screenGraphics, 0, 120 - (width / 2), 171 - (height / 2), 0, 0, 0);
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

                    if (memoryPicture == null || frame != 9) {
                        sprites[34].drawFrame(screenGraphics, frame, x, y, 0, 0, 0);
                    }

                    col++;
                    x += TILE_SIZE;
                }

                row++;
                y += TILE_SIZE;
            }
        } else {
            drawTileBases();
        }
    }

    /**
     * Bakes settled cells into the given graphics. cellBakeState 2 means the cell must still be drawn
     * live, and cellBakeState 1 means its tile is already baked in. A cell counts as settled only when
     * it is back at its home offsets and displayTypes equals its board value.
     */
    private static void drawChangedTiles(Graphics graphics) {
        int row = 0;
        int rowStart = 0;

        while (row < boardHeight) {
            int col = 0;
            int index = rowStart;

            while (col < boardCols) {
                if (tileOffsetX[index] == columnOffsets[col] && tileOffsetY[index] == rowOffsets[row] && displayTypes[index] == board[index]) {
                    if (cellBakeState[index] == 2) {
                        int x = boardX + columnOffsets[col] + 16;
                        int y = boardY + rowOffsets[row] + 16;

                        if (board[index] == 26 && cellItems[index] >= 0 && cellItems[index] < 5) {
                            sprites[33].drawFrame(screenGraphics, cellItems[index], x, y, 0, 0, 0);
                        }

                        // The first selected cell and tiles with bit 0x1000 are never baked. They
                        // stay at layer 2 so that drawBoard animates them every frame.
                        if (index != firstSelected && (board[index] & 0x1000) == 0) {
                            drawTile(graphics, board[index], x, y, false);
                            cellBakeState[index] = 1;
                        }
                    }
                } else if (cellBakeState[index] == 1 && board[index] != 26) {
                    drawTileBase(graphics, index, boardX + columnOffsets[col], boardY + rowOffsets[row]);
                    cellBakeState[index] = 2;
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
        selectorShown = true;
        paintObjects(graphics);
        backBufferDirty = 0;
    }

    private static void paintGameplay(Graphics graphics) {
        // A nonzero backBufferDirty forces a full relayout and clears the 5 hint slots.
        if (backBufferDirty != 0) {
            layoutBoard();
            redrawFlag = -1;
            for (int i = 0; i < 5; i++) {
                hintCounts[i] = 0;
                drawnSlotFrames[i] = -1;
            }
        }

        if (backBufferDirty != 0) {
            drawnLevelMoney = -1;
            drawnMatchedCount = -1;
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
                // This is cleared only after drawHud, because drawHud reads backBufferDirty to decide
                // whether to redraw its text.
                backBufferDirty = 0;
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
                        selectorShown = true;
                        break;
                    default:
                        selectorShown = false;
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

        switch (playMode) {
            case 0:
                drawSlotRow(screenGraphics);
                drawScoreText();
                break;
            case 1:
                // Clamping happens before barTarget is computed, so the bar never exceeds 1000.
                if (timeLeft > maxTimeLeft) {
                    timeLeft = maxTimeLeft;
                }

                if (backBufferDirty != 0 || drawnLevelMoney == -1) {
					hudFont.drawString(screenGraphics, getString(510) + " " + formatCurrency(moneyGoal), 4, 2, 20);
                }

                drawScoreText();
                break;
            case 2:
                if (backBufferDirty != 0 && hudIconFrames < 0) {
                    hudIconFrames = 0;
                }

                boolean drew = false;

                // hudIconFrames counts down through the animation, and the frame drawn is count - 1
                // - hudIconFrames, so the animation plays forwards. When it reaches -1, one more
                // item is counted and the animation restarts.
                if (hudIconFrames >= 0) {
                    drew = true;
                    sprites[6].drawFrame(screenGraphics, 34, 16, 5, 0, 0, 0);
                    sprites[34].drawAnimationFrame(screenGraphics, 0, sprites[34].getFrameCount(0) - 1 - hudIconFrames, 16, 5, 0, 0, 0);
                    hudIconFrames--;
                } else if (shownCollectedCount != collectedCount) {
                    sprites[6].drawFrame(screenGraphics, 34, 16, 5, 0, 0, 0);
                    sprites[34].drawAnimationFrame(screenGraphics, 0, sprites[34].getFrameCount(0) - 1, 16, 5, 0, 0, 0);
                }

                if (shownCollectedCount != collectedCount || drew) {
                    if (shownCollectedCount < collectedCount && hudIconFrames == -1) {
                        shownCollectedCount++;
                        hudIconFrames = sprites[34].getFrameCount(0) - 1;
                    }

                    // This shows the remaining amount, collectGoal minus the items counted so far.
                    hudFont.drawString(screenGraphics, Integer.toString(collectGoal - shownCollectedCount), 32, 20, 3);
                    hudFont.drawString(screenGraphics, getString(84), 54, 2, 20);
                }

                drawScoreText();
                break;
            case 3:
                if (backBufferDirty != 0 && hudIconFrames < 0) {
                    hudIconFrames = 0;
                }

                drew = false;

                if (hudIconFrames >= 0 || shownColorCount != levelColorCounts[highlightColor]) {
                    sprites[6].drawFrame(screenGraphics, 7, 120, 160, 0, 0, 0);
                    sprites[6].drawFrame(screenGraphics, 34, 16, 5, 0, 0, 0);
                    sprites[34].drawFrame(screenGraphics, 0, 16, 5, 0, 0, 0);

                    // A negative hudIconFrames is clamped to frame 0.
                    int offsetX = hudIconFrames < 0 ? 0 : hudIconFrames;

                    sprites[39 + highlightColor].drawAnimationFrame(screenGraphics, 1, offsetX, 32, 21, 0, 0, 0);

                    if (hudIconFrames >= 0) {
                        hudIconFrames--;
                    }

                    drew = true;
                }

                if (backBufferDirty != 0 || drew) {
                    // The shown counter catches up with levelColorCounts by one every other frame and
                    // never passes colorGoal. Each step restarts the gem animation if it has
                    // finished.
                    if (shownColorCount < levelColorCounts[highlightColor] && shownColorCount < colorGoal && tickCount % 2 == 0) {
                        shownColorCount++;
						if (hudIconFrames == -1) {
							hudIconFrames = sprites[39 + highlightColor].getFrameCount(1) - 1;
						}
					}

                    hudFont.measureText("  " + shownColorCount + "/" + colorGoal);
                     
                    hudFont.drawString(screenGraphics, shownColorCount + "/" + colorGoal, 54, 2, 20);
                }

                drawScoreText();
                break;
            case 4:
                if (backBufferDirty != 0) {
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
                if ((backBufferDirty != 0 || drawnLevelMoney == -1) && freePlayRecord > 0) {
                    hudFont.drawString(screenGraphics, getString(81) + " " + formatCurrency(freePlayRecord), 4, 2, 20);
                }

                drawScoreText();
                break;
            case 8:
                drawHeader(hudFont);
        }

        if (modeIsTimed[playMode]) {
            // barTarget is in thousandths, for example timeLeft 30 and maxTimeLeft 200 give 150.
            // maxTimeLeft must be nonzero whenever modeIsTimed is true for the current playMode,
            // otherwise the division throws.
            barTarget = timeLeft * 1000 / maxTimeLeft;

            // Below 142 (about 14%) the warning sound plays, except when the sidebar is hidden, in
            // subState 7, or while paused.
            if (barTarget < 142 && !goalReached && subState != 7 && !isPaused()) {
                playSoundEffect(-1);
            }

            if (playMode == 5) {
                drawProgressBar(screenGraphics, (byte) 2);
            } else if (playMode == 8) {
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

            // In subState 14 the special tile alternates with replacementColor, 2 frames of each.
            if (subState == 14 && type == replacedColor && tickCount % 4 < 2) {
                type = replacementColor;
            }

            if (type == 21) {
                // Type 21 steps through colorOrder once every 4 frames. colorCount must be
                // positive and no larger than colorOrder.length.
                type = colorOrder[(tickCount / 4) % colorCount];
            }

            if (type >= 0 && type < 6) {
                if (!selected && (tile & 0x1000) == 0) {
                    sprites[39 + type].drawFrame(graphics, 0, x, y, 0, 0, 0);
                    return;
                }

                // Selected or 0x1000 tiles loop through 12 animation frames instead of the still
                // frame.
                sprites[39 + type].drawAnimationFrame(graphics, 1, tickCount % 12, x, y, 0, 0, 0);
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
                    sprites[32].drawAnimationFrame(graphics, 0, tickCount % 13, x, y, 0, 0, 0);
                } else if ((tile & 0x1000) != 0) {
                    sprites[31].drawAnimationFrame(graphics, 0, tickCount % 8, x, y, 0, 0, 0);
                }
            } else if (type >= 0x80 && type < 0x86) {
                sprites[13].drawAnimationFrame(graphics, 1, tickCount % 6, x - 4, y - 4, 0, 0, 0);
            }
        }
    }

    /**
     * The default frame 9 is used for special 26 cells with flags 0..4 and for cells whose
     * stoneLayers is negative. Otherwise a positive stoneLayers gives frame 0 and zero gives frame 3.
     */
    private static void drawTileBase(Graphics graphics, int index, int x, int y) {
        int frame = 9;

        if (board[index] != 26 || cellItems[index] < 0 || cellItems[index] >= 5) {
            if (stoneLayers[index] > 0) {
                frame = 0;
            } else if (stoneLayers[index] == 0) {
                frame = 3;
            }
        }

        // Flags 256, 512 and 768 show sprites[38] instead, except in substates 6 and 7.
        if (subState != 7 && subState != 6 && (cellItems[index] == 256 || cellItems[index] == 512 || cellItems[index] == 768)) {
            sprites[38].drawFrame(graphics, 0, x, y, 0, 0, 0);
            return;
        }

        sprites[34].drawFrame(graphics, frame, x, y, 0, 0, 0);
    }

    /**
     * Picks the frame overlay for the currentCity value and the board size. Any combination not
     * listed keeps frame 0.
     */
    private static void drawBoardFrame() {
        int frame = 0;

        switch (currentCity) {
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

        citySprites[0].drawFrame(screenGraphics, frame, 120, 171, 0, 0, 0);
    }

    private static void drawBoard(Graphics graphics) {
        if (hideBoard) {
            return;
        }
        // Drawing is clipped to the board so that sliding tiles cannot paint outside it. The clip
        // is reset to the full 240x320 screen at the end.
        graphics.setClip(boardX, boardY, boardCols * TILE_SIZE, boardHeight * TILE_SIZE);

        int cursorIndex = cursorCol + cursorRow * 7;
        int row = 0;
        int rowStart = 0;

        while (row < boardHeight) {
            int col = 0;
            int index = rowStart;

            while (col < boardCols) {
                int x = boardX + tileOffsetX[index] + 16;
                int y = boardY + tileOffsetY[index] + 16;
                boolean draw = false;

                if (board[index] == 21) {
                    // displayTypes set to -1 never matches a board value, so animated type 21
                    // cells and the flashing special tile are never baked by drawChangedTiles.
                    displayTypes[index] = -1;
                }

                if (subState == 14 && (board[index] & 0xFF) == replacedColor && tickCount % 4 < 2) {
                    displayTypes[index] = -1;
                    draw = true;
                }

                boolean isCursor = index == cursorIndex && subState == 1;

                if (cellBakeState[index] == 2 || isCursor) {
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

            int firstX = boardX + tileOffsetX[hintFirstCell];
            int firstY = boardY + tileOffsetY[hintFirstCell];
            int secondX = boardX + tileOffsetX[hintSecondCell];
            int secondY = boardY + tileOffsetY[hintSecondCell];

            // The bases are repainted first so that the tiles' resting positions are covered
            // before they are drawn offset.
            drawTileBase(graphics, hintFirstCell, firstX, firstY);
            drawTileBase(graphics, hintSecondCell, secondX, secondY);

            // When hintHorizontal is true the offset is applied along x, otherwise along y, in
            // opposite directions for the two cells.
            if (hintHorizontal) {
                firstX += shake;
                secondX -= shake;
            } else {
                firstY += shake;
                secondY -= shake;
            }

            firstX += 16;
            secondX += 16;
            firstY += 16;
            secondY += 16;

            drawTile(graphics, board[hintFirstCell], firstX, firstY, false);
            drawTileOverlay(graphics, board[hintFirstCell], firstX, firstY);
            drawTile(graphics, board[hintSecondCell], secondX, secondY, false);
            drawTileOverlay(graphics, board[hintSecondCell], secondX, secondY);
        }

        graphics.setClip(0, 0, 240, 320);
    }

    private static void drawSlotRow(Graphics graphics) {
        for (int slot = 0; slot < 5; slot++) {
            int target;
            if (goalReached) {
                // Each slot shows frame slot + 5 for two ticks in five, one tick later per slot.
                // Java's % is negative while tickCount < slot, giving the plain frame.
                if ((tickCount - slot) % 5 == 0 || (tickCount - slot) % 5 == 1) {
                    target = slot + 5;
                } else {
                    target = slot;
                }
            } else {
                if (slotTimers[slot] == 1) {
                    target = slot;
                } else {
                    target = slot + 5;
                }
            }
            // drawnSlotFrames holds each slot's last drawn frame, so a slot is redrawn only when its
            // frame changes.
            if (target != drawnSlotFrames[slot]) {
                drawnSlotFrames[slot] = target;
                sprites[33].drawFrame(graphics, target, slotIconX[slot], 13, 0, 0, 0);
            }
        }
    }

    /**
     * Jumps straight to the cell; with easeFrames 0 the next drawSelector has no gap to cover.
     */
    private static void selectCell(int col, int row) {
        cursorCol = col;
        cursorRow = row;
        selectorX = columnOffsets[cursorCol] + 16;
        selectorY = rowOffsets[cursorRow] + 16;
        easeFrames = 0;
    }

    /**
     * Eases the selector's centre toward the cursor cell. Dividing by easeFrames spreads the gap
     * over the frames left: easeFrames 4 and a 64-pixel gap give four steps of 16. The step taken
     * at easeFrames 1 or 0 covers any rounding remainder.
     */
    private static void drawSelector(Graphics graphics) {
        int targetCenterX = columnOffsets[cursorCol] + 16;
        int targetCenterY = rowOffsets[cursorRow] + 16;
        int dx = targetCenterX - selectorX;
        int dy = targetCenterY - selectorY;
        if (easeFrames > 1) {
            dx /= easeFrames;
            dy /= easeFrames;
        }
        selectorX += dx;
        selectorY += dy;
        if (easeFrames > 0) {
            easeFrames--;
        }
        int screenX = boardX + selectorX;
        int screenY = boardY + selectorY;
        int cellIndex = cursorCol + cursorRow * 7;
        if (playMode == 5) {
            sprites[12].drawAnimationFrame(graphics, 0, tickCount / 2 % 4, screenX, screenY, 0, 0, 0);
        } else {
            if (subState == 0) {
                int tile;
                int typeIndex;
                // The tile is highlighted only for piece types 0 to 5, once the selector rests on
                // the cell, while the cell is not a flashing hint cell and bit 4096 of the tile is
                // clear.
                if ((typeIndex = (tile = board[cellIndex]) & 0xFF) >= 0 && typeIndex < 6 && !hideBoard
                        && selectorX == cursorCol * TILE_SIZE + 16
                        && selectorY == cursorRow * TILE_SIZE + 16
                        && (flashTimer <= 0 || hintFirstCell != cellIndex && hintSecondCell != cellIndex)
                        && (board[cellIndex] & 4096) == 0) {
                    sprites[39 + typeIndex].drawAnimationFrame(graphics, 2, tickCount / 2 % 4, screenX, screenY, 0, 0, 0);
                }
                sprites[12].drawAnimationFrame(graphics, 0, tickCount / 2 % 4, screenX, screenY, 0, 0, 0);
            } else if (subState == 1) {
                sprites[12].drawAnimationFrame(graphics, 1, tickCount % 4, screenX - 16, screenY - 16, 0, 0, 0);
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
        // left is 94, 85 or 15 for styles 0, 1 and 2. barTipX, left + filled + 2, places the banner
        // in drawBannerSprite.
        barTipX = (left = 22 + (style == 0 ? 72 : style == 1 ? 63 : -7)) + filled - 1 + 3;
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
        // modeIsTimed is read first, so playMode must be a valid index even on playMode 8. No
        // banner in sub-states 7 and 8.
        if ((modeIsTimed[playMode] && timeLeft > 0 || playMode == 8)
                && subState != 8 && subState != 7) {
            if (barTipActors[0].isAlive()) {
                barTipActors[0].update();
            } else {
                barTipActors[0].reset();
            }
            // Positions are 24.8 fixed point: 78848 is 308 << 8.
            barTipActors[0].posY = 78848;
            barTipActors[0].posX = barTipX << 8;
            barTipActors[0].paint(graphics);
        }
    }

    /**
     * Even actors follow (x1, y1) and odd ones (x2, y2). A dead actor is reset rather than moved,
     * and every actor is painted.
     */
    private static void drawEffectSprites(Graphics graphics, int firstX, int firstY, int secondX, int secondY) {
        for (int idx = 0; idx < 2; idx++) {
            if (bubbleActors[idx].isAlive()) {
                if (idx % 2 == 0) {
                    bubbleActors[idx].posX = firstX << 8;
                    bubbleActors[idx].posY = firstY << 8;
                } else {
                    bubbleActors[idx].posX = secondX << 8;
                    bubbleActors[idx].posY = secondY << 8;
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
        // The counter is not reset while a sweep runs, so once past sweepInterval the sweep
        // advances one diagonal per call.
        if (sweepTicks > sweepInterval) {
            // sweepCol and sweepRow hold the sweep's start column and row; -1 means no sweep
            // is running, so the first step spawns at the bottom-right cell.
            if (sweepCol == -1) {
                sweepCol = boardCols - 1;
                sweepRow = boardHeight - 1;
                spawnSpriteAt(sweepCol, sweepRow);
            } else if (sweepCol > 0) {
                for (int col = sweepCol; col < boardCols; col++) {
                    spawnSpriteAt(col, sweepRow);
                    sweepRow--;
                }
                sweepCol--;
                sweepRow = boardHeight - 1;
            } else {
                // At column 0 the diagonal starts at row sweepRow, one row higher each call; the
                // sweep ends after the top-left cell.
                for (int row = sweepRow; row >= 0; row--) {
                    spawnSpriteAt(sweepCol, row);
                    sweepCol++;
                }
                sweepCol = 0;
                if (sweepRow > 0) {
                    sweepRow--;
                } else {
                    sweepTicks = 0;
                    // The next wait is 196 plus 14 times randomInt(3).
                    sweepInterval = 196 + randomInt(3) * 14;
                    sweepCol = -1;
                }
            }
        }
        if (subState == 0) {
            sweepTicks++;
        }
    }

    private static void spawnSpriteAt(int col, int row) {
        int tile;
        int typeIndex;
        // Spawns only for piece types 0 to 5 while the board is shown, at the cell's centre.
        if ((typeIndex = (tile = board[col + row * 7]) & 0xFF) >= 0 && typeIndex < 6 && !hideBoard) {
            int x = boardX + columnOffsets[col] + 16;
            int y = boardY + rowOffsets[row] + 16;
            Sprite2 spawned;
            addObject(spawned = new Sprite2(1, new int[]{4}, sprites[39 + typeIndex], x, y));
        }
    }

    // After enough idle ticks, spawns a sparkle on a random cell flagged 256, 512 or 768
    private static void spawnRandomSparkle(Graphics graphics) {
        if (sparkleTicks > 42) {
            // The first pass counts flagged cells; the second spawns on the one whose rank equals
            // a random pick. With none flagged, sparkleTicks keeps growing and the scan repeats each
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
                    if (cellItems[idx] == 256 || cellItems[idx] == 512 || cellItems[idx] == 768) {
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
                int pickRow = 0;
                int pickBase = 0;
                while (pickRow < boardHeight) {
                    int col = 0;
                    int idx = pickBase;
                    while (col < boardCols) {
                        if (cellItems[idx] == 256 || cellItems[idx] == 512 || cellItems[idx] == 768) {
                            if (target == ++pick) {
                                spawnSparkleAt(idx);
                                sparkleTicks = 0;
                                // break leaves only the inner loop. Later matches push pick past
                                // target, so only one sparkle spawns.
                                break;
                            }
                        }
                        col++;
                        idx++;
                    }
                    pickRow++;
                    pickBase += 7;
                }
            }
        }
        if (subState == 0) {
            sparkleTicks++;
        }
    }

    private static void spawnSparkleAt(int index) {
        // A flat index maps back to column index % 7 and row index / 7; the sparkle sits at the
        // cell's top-left, not its centre.
        int x = boardX + columnOffsets[index % 7];
        int y = boardY + rowOffsets[index / 7];
        addObject(new Sprite2(1, new int[]{0}, sprites[38], x, y));
    }

    private static void drawHeader(Sprite font) {
        // Redraws only when levelMoney differs from the last drawn value, kept in drawnLevelMoney. -1
        // means nothing is drawn yet, so there is no old text to erase.
        if (drawnLevelMoney != levelMoney) {
            if (drawnLevelMoney != -1) {
                // measureText on the old string comes before the erase so the rectangle uses its
                // Sprite.measuredWidth and Sprite.lineHeight.
                font.measureText(headerText);
                drawClippedBackground(237 - Sprite.measuredWidth, 3, Sprite.measuredWidth, Sprite.lineHeight);
            }
            // The palette is saved because setPalette(0) below would otherwise stay set for later
            // callers.
            int savedPalette = font.currentPalette;
            headerText = formatCurrency(levelMoney);
            font.drawString(screenGraphics, headerText, 237, 3, Graphics.TOP | Graphics.RIGHT);
            String stage;
            if (!(stage = new StringBuffer().append(getString(79)).append(" ")
                    .append(Integer.toString(levelIndex + 1)).toString()).equals(stageText)) {
                if (drawnLevelMoney != -1) {
                    font.measureText(stageText);
                    drawClippedBackground(3, 11, Sprite.measuredWidth, Sprite.lineHeight);
                }
                stageText = stage;
                font.drawString(screenGraphics, stageText, 3, 3, Graphics.TOP | Graphics.LEFT);
                font.setPalette(0);
                font.drawString(screenGraphics, formatCurrency(storyMoneyGoals[currentLevel + 1]), 7, 317, Graphics.BOTTOM | Graphics.LEFT);
            } else if (drawnLevelMoney == -1) {
                font.drawString(screenGraphics, stageText, 3, 3, Graphics.TOP | Graphics.LEFT);
                font.setPalette(0);
                font.drawString(screenGraphics, formatCurrency(storyMoneyGoals[currentLevel + 1]), 7, 317, Graphics.BOTTOM | Graphics.LEFT);
            }
            drawnLevelMoney = levelMoney;
            font.setPalette(savedPalette);
        }
    }

    private static void drawMovesText() {
        // Shows matched over total, where total is unmatchedTiles + matchedCount: 3 matched and 7
        // left read "3/10". drawnMatchedCount -1 skips the erase. 20 is Graphics.TOP | Graphics.LEFT.
        if (drawnMatchedCount != matchedCount) {
            String text = new StringBuffer().append(matchedCount).append("/").append(unmatchedTiles + matchedCount).toString();
            if (drawnMatchedCount != -1) {
                hudFont.measureText(movesText);
                sprites[6].drawFrame(screenGraphics, 7, 120, 160, 0, 0, 0);
            }
            movesText = text;
            hudFont.drawString(screenGraphics, movesText, 4, 2, 20);
            drawnMatchedCount = matchedCount;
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
        // Same caching as drawHeader; playMode 8 draws the value top left, others bottom left.
        if (levelMoney != drawnLevelMoney) {
            if ( drawnLevelMoney != -1) {
                hudFont.measureText(headerText);
                if (playMode == 8) {
                    drawClippedBackground(3, 11, Sprite.measuredWidth, Sprite.lineHeight);
                } else {
                    drawClippedBackground(236 - Sprite.measuredWidth, 318 - Sprite.lineHeight, Sprite.measuredWidth, Sprite.lineHeight + 1);
                }
            }
            headerText = formatCurrency(levelMoney);
            if (playMode == 8) {
                hudFont.drawString(screenGraphics, headerText, 3, 3, Graphics.TOP | Graphics.LEFT);
            } else {
                drawClippedBackground(6, 304, 75, 20);
                hudFont.drawString(screenGraphics, headerText, 6, 318, Graphics.BOTTOM | Graphics.LEFT);
            }

            drawnLevelMoney = levelMoney;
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
     * Counts clearable groups. matchedCells gathers cellHits after each hit, so a cell already
     * covered is not tried again as a start. The 49-entry loops cover the whole 7-wide array
     * whatever boardCols and boardHeight are.
     */
    private static void computeCombos() {
        for (int i = 0; i < 49; i++) {
            matchedCells[i] = 0;
        }
        blockCount = 0;
        blockTileTotal = 0;
        blockRecordIndex = 0;
        int row = 0;
        int base = 0;
        while (row < boardHeight) {
            int col = 0;
            int idx = base;
            while (col < boardCols) {
                if (matchedCells[idx] == 0 && checkMatchAt(col, row)) {
                    // blocksAtCell and blockTilesAtCell are added as they stand once checkMatchAt returns
                    // true.
                    blockCount += blocksAtCell;
                    blockTileTotal += blockTilesAtCell;
                    for (int k = 0; k < 49; k++) {
                        matchedCells[k] += cellHits[k];
                    }
                }
                col++;
                idx++;
            }
            row++;
            base += 7;
        }
        // blockRecordIndex is zeroed above, so this prints only if it changed during the scan to
        // something other than blockCount. It is left at -1 afterwards.
        if (blockRecordIndex != blockCount) {
            System.out.println(new StringBuffer().append("ERROR: _combo=")
                    .append(blockCount).append(" _combo_index=")
                    .append(blockRecordIndex).toString());
        }
        blockRecordIndex = -1;
    }

    /**
     * Steps each offset toward its target by speed per call, once its cellMoveDelay delay has run out.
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
                if (cellMoveDelay[idx] > 0) {
                    cellMoveDelay[idx]--;
                    changed = true;
                } else {
                    int curX = tileOffsetX[idx];
                    int goalX = targetX[idx];
                    if (curX != goalX) {
                        if (Math.abs(curX - goalX) < speed) {
                            tileOffsetX[idx] = goalX;
                        } else {
                            changed = true;
                            if (curX < goalX) {
                                tileOffsetX[idx] += speed;
                            } else {
                                tileOffsetX[idx] -= speed;
                            }
                        }
                    }
                    int curY = tileOffsetY[idx];
                    int goalY = targetY[idx];
                    if (curY != goalY) {
                        if (Math.abs(curY - goalY) < speed) {
                            tileOffsetY[idx] = goalY;
                        } else {
                            changed = true;
                            if (curY < goalY) {
                                tileOffsetY[idx] += speed;
                            } else {
                                tileOffsetY[idx] -= speed;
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
                if (cellMoveDelay[idx] > 0) {
                    cellMoveDelay[idx]--;
                    changed = true;
                } else {
                    int curX = tileOffsetX[idx];
                    int goalX = targetX[idx];
                    if (curX != goalX) {
                        if (Math.abs(curX - goalX) < speed) {
                            curX = goalX;
                        } else {
                            changed = true;
                        }
                        // Once within speed, curX is set to goalX first so the average lands exactly
                        // on it. Speed 8 from 0 to 64: 32, 48, 56, 60, then 64.
                        tileOffsetX[idx] = (curX + goalX) / 2;
                    }
                    int curY = tileOffsetY[idx];
                    int goalY = targetY[idx];
                    if (curY != goalY) {
                        if (Math.abs(curY - goalY) < speed) {
                            curY = goalY;
                        } else {
                            changed = true;
                        }
                        tileOffsetY[idx] = (curY + goalY) / 2;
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
        swapDirection = 4;
        for (int col = 0; col < 7; col++) {
            settleColumn(swapDirection, col, 6, true);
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
                    tileOffsetX[idx] -= TILE_SIZE;
                    tileOffsetX[other] += TILE_SIZE;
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
                    tileOffsetX[idx] += TILE_SIZE;
                    tileOffsetX[other] -= TILE_SIZE;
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
                    tileOffsetY[idx] -= TILE_SIZE;
                    tileOffsetY[other] += TILE_SIZE;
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
                    tileOffsetY[idx] += TILE_SIZE;
                    tileOffsetY[other] -= TILE_SIZE;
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
        if (playMode == 4 || playMode == 9) {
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
                                tileOffsetY[col + gapRow * 7] += TILE_SIZE * (row - gapRow);
                                tileOffsetY[col + row * 7] = row * TILE_SIZE;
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
                                tileOffsetX[idx] = col * TILE_SIZE;
                                // New pieces stack above the board in order: with gapRow 2, rows
                                // 2, 1 and 0 start at y -32, -64 and -96.
                                tileOffsetY[idx] = (-1 - gapRow + row) * TILE_SIZE;
                            }
                        }
                        // From the bottom up, each cell still moving gets one more frame of delay
                        // than the one below it (0, 1, 2, ...), so lower cells start first. The
                        // animate methods count cellMoveDelay down before moving a cell.
                        int pending = 0;
                        for (row = boardHeight - 1; row >= 0; row--) {
                            idx = col + row * 7;
                            if (tileOffsetY[idx] != targetY[idx]) {
                                cellMoveDelay[idx] += pending;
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
     * Clears cellHits, blockTilesAtCell and blocksAtCell before marking, so the result reflects only
     * the runs through (x, y). It rejects the same tile values as hasMatchAt.
     */
    private static boolean checkMatchAt(int x, int y) {
        int tile;
        if ((tile = board[x + y * 7] & 255) != 25 && (tile & 128) == 0 && tile != 21 && !isBlockedValue(tile)) {
            for (int i = 0; i < 49; i++) {
                cellHits[i] = 0;
            }
            blockTilesAtCell = 0;
            blocksAtCell = 0;
            markMatches(x, y);
            return blocksAtCell > 0;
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
                        for (int runCol = start + 1; runCol < end; runCol++) {
                            cellHits[runCol + y * 7] |= 1;
                        }
                        blockTilesAtCell += end - start - 1;
                        blocksAtCell++;
                        // A negative blockRecordIndex turns recording off. Otherwise each run stores its
                        // first cell, its orientation (2 across, 4 down) and its length, then
                        // advances blockRecordIndex.
                        if (blockRecordIndex >= 0) {
                            blockStarts[blockRecordIndex] = start + y * 7 + 1;
                            blockOrient[blockRecordIndex] = 2;
                            blockSizes[blockRecordIndex++] = end - start - 1;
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
                        for (int runRow = start + 1; runRow < end; runRow++) {
                            cellHits[x + runRow * 7] |= 1;
                        }
                        blockTilesAtCell += end - start - 1;
                        blocksAtCell++;
                        if (blockRecordIndex >= 0) {
                            // The vertical run begins one row below start.
                            blockStarts[blockRecordIndex] = x + (start + 1) * 7;
                            blockOrient[blockRecordIndex] = 4;
                            blockSizes[blockRecordIndex++] = end - start - 1;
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
     * Fills possibleMoves and records in matchingSwaps which swaps would make a match. Flags 2 and 1
     * mark the left and right cells of a horizontal swap, 8 and 4 the upper and lower cells of a
     * vertical one. Each matching swap adds 2.
     */
    private static void countPossibleMoves() {
        possibleMoves = 0;
        for (int i = 0; i < 49; i++) {
            matchingSwaps[i] = 0;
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
                        matchingSwaps[idx] |= 2;
                        matchingSwaps[idx + 1] |= 1;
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
                        matchingSwaps[pos] |= 8;
                        matchingSwaps[pos + 7] |= 4;
                        possibleMoves += 2;
                    }

                    board[pos + 7] = board[pos];
                    board[pos] = swapped;
                }
            }
        }
        // Set only after both passes, once possibleMoves and matchingSwaps are complete.
        movesValid = true;
    }

    private static void openDemoScreen() {
        GameCanvas.storyDemoSeen = true;
        GameCanvas.pushState();
        GameCanvas.setState(7);
        GameCanvas.subStateFrame = 0;
        // -1 makes paintDemoScreen redraw both layers on the next paint.
        GameCanvas.redrawFlag = -1;
        GameCanvas.backBufferDirty = -1;
    }

    private static void updateDemoScreen() {
        // Any key in the 81952 mask leaves the menu. Other input only requests an animation
        // repaint.
        if ((keysPressed & 81952) != 0) {
            // muteMenuMusic is true only while this branch's calls run and is false again on return.
            GameCanvas.muteMenuMusic = true;
            GameCanvas.popState();
            GameCanvas.redrawFlag = -1;
            GameCanvas.backBufferDirty = -1;
            resetInput(0);
            GameCanvas.stateFrame = -2;
            stopSound();
            GameCanvas.setState(23);
            GameCanvas.loadProgress = 0;
            // Set again after setState(23), so a full redraw is still requested afterwards.
            GameCanvas.backBufferDirty = -1;
            GameCanvas.muteMenuMusic = false;

        } else {
            GameCanvas.redrawFlag = -1;
        }
    }

    /**
     * backBufferDirty rebuilds the menu layer through screenGraphics. redrawFlag then copies
     * backgroundImage to g and draws the animation over it, so the copy must come first. Each flag
     * is cleared once acted on.
     */
    private static void paintDemoScreen(Graphics g) {
        if (GameCanvas.backBufferDirty != 0) {
            GameCanvas.backBufferDirty = 0;
            drawMenuBackground();
            drawDemoPage(GameCanvas.screenGraphics, true);
            drawSoftKeys(GameCanvas.screenGraphics, 72, 67);

        }
        if (GameCanvas.redrawFlag != 0) {
            GameCanvas.redrawFlag = 0;
            g.drawImage(GameCanvas.backgroundImage, 0, 0, 0);
            drawDemoPage(g, false);

        }
    }

    private static void drawDemoPage(Graphics g, boolean redrawPanel) {
        if (redrawPanel) {
            // Restarts the animation at its first page whenever the static layer is redrawn.
            GameCanvas.demoPage = 0;

            String helpText = getString(128);
            // State 7 shows string 62 and passes -1 to hide the level counter. Other states show
            // the string numbered infoTitleId and infoPage + 1 of infoPageCount.
            String helpTitle = GameCanvas.currentState == 7 ? getString(62) : getString(GameCanvas.infoTitleId);
            int offset = 0;
            drawPanelToBuffer(160, 232, fontSprite, helpTitle, fontSprite,
                helpText, 212, 5, null, -1, false, 112, 10,
                GameCanvas.currentState != 7, GameCanvas.currentState ==
                7 ? -1 : GameCanvas.infoPage + 1, GameCanvas.currentState == 7 ?
                -1 : GameCanvas.infoPageCount, true);
        } else {
            // demoAnimation holds pages back to back: a count byte, then that many four-byte records
            // of sprite offset from 39, frame, dx and dy.
            int pos = 0;

            // Skip to the current animation page.
            for (int page = 0; page < GameCanvas.demoPage; ++page) {
                // Each page spans 1 + 4 * count bytes, so a page with 2 sprites takes 9.
                pos += 1 + 4 *
                    GameCanvas.demoAnimation[pos];
            }

            byte count = GameCanvas.demoAnimation[pos++];

            for (int i = 0; i < count; ++i) {
                byte spriteIndex = GameCanvas.demoAnimation[pos++];
                byte frame = GameCanvas.demoAnimation[pos++];
                // Signed offsets are scaled by 32/100 with truncation toward zero: 50 gives 16 and
                // -25 gives -8.
                int dx = GameCanvas.demoAnimation[pos++] * TILE_SIZE / 100;
                int dy = GameCanvas.demoAnimation[pos++] * TILE_SIZE / 100;
                GameCanvas.sprites[39 + spriteIndex].drawFrame(g, frame, 120 + dx, GameCanvas.dialogTop + 10 + 56 + dy, 0, 0, 0);
            }

            // The page advances only when tickCount is even. Once the last page has been read,
            // pos sits at the table end and the animation wraps to page 0.
            if (GameCanvas.tickCount % 2 == 0) {
                if (pos >= GameCanvas.demoAnimation.length) {
                    GameCanvas.demoPage = 0;

                } else {
                    ++GameCanvas.demoPage;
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

        // Resource layout: columns, rows, colorCount, then one byte per cell, row by row. Cells
        // are written into the 7-wide grid, so cells outside the level area keep the -1 set by
        // setUpLevel.
        GameCanvas.boardCols = data[0];
        GameCanvas.boardHeight = data[1];
        GameCanvas.selectCell(GameCanvas.boardCols / 2, GameCanvas.boardHeight / 2);
        GameCanvas.colorCount = data[2];
        int pos = 3;

        for (int row = 0; row < GameCanvas.boardHeight; ++row) {
            for (int col = 0; col < GameCanvas.boardCols; ++col) {
                int cell = col + 0 + (row + 0) * 7;
                // Masking with 255 reads each byte unsigned, which is why the empty marker arrives
                // as 255 before being mapped to -1.
                GameCanvas.cellItems[cell] = data[pos] & 255;
                ++pos;
                // Remap stored codes 5, 6, 7 and 255 to their board values.
                if (GameCanvas.cellItems[cell] == 5) {
                    // 256, 512 and 768 are the same values placeBonusGems writes.
                    GameCanvas.cellItems[cell] = 256;
                }

                if (GameCanvas.cellItems[cell] == 6) {
                    GameCanvas.cellItems[cell] = 512;
                }

                if (GameCanvas.cellItems[cell] == 7) {
                    GameCanvas.cellItems[cell] = 768;
                }

                if (GameCanvas.cellItems[cell] == 255) {
                    GameCanvas.cellItems[cell] = -1;
                }
            }
        }

        // Five slots each; every drawnSlotFrames entry starts at -1.
        for (int i = 0; i < 5; i++) {
            GameCanvas.slotTimers[i] = 0;
            GameCanvas.drawnSlotFrames[i] = -1;
        }

        resetBoard();
    }

    /**
     * Same format as loadCategoryZeroLevel, but read from "/d9", indexed by currentLevel, and without
     * resetting slotTimers or drawnSlotFrames.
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
        GameCanvas.colorCount = data[2];
        int pos = 3;

        for (int row = 0; row < GameCanvas.boardHeight; ++row) {
            for (int col = 0; col < GameCanvas.boardCols; ++col) {
                int cell = col + 0 + (row + 0) * 7;
                GameCanvas.cellItems[cell] = data[pos] & 255;
                ++pos;
                if (GameCanvas.cellItems[cell] == 5) {
                    GameCanvas.cellItems[cell] = 256;
                }

                if (GameCanvas.cellItems[cell] == 6) {
                    GameCanvas.cellItems[cell] = 512;
                }

                if (GameCanvas.cellItems[cell] == 7) {
                    GameCanvas.cellItems[cell] = 768;
                }

                if (GameCanvas.cellItems[cell] == 255) {
                    GameCanvas.cellItems[cell] = -1;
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
        if (GameCanvas.cellItems[first] == -1) {
            GameCanvas.cellItems[first] = 256;
        }

        int second = GameCanvas.randomInt(GameCanvas.
            boardCols) + GameCanvas.randomInt(GameCanvas.boardHeight) * 7;
        if (GameCanvas.cellItems[second] == -1) {
            GameCanvas.cellItems[second] = 512;
        }

        int third = GameCanvas.randomInt(GameCanvas.boardCols) + GameCanvas.randomInt(GameCanvas.boardHeight) * 7;
        if (GameCanvas.cellItems[third] == -1) {
            GameCanvas.cellItems[third] = 768;
        }

    }

    private static void setUpLevel() {

        for (int i = 0; i < 6; i++) {
            colorOrder[i] = i;
        }
        // Shuffle the colour order.
        for (int i = 0; i < 100; i++) {
            int first = randomInt(6), second = randomInt(6), swapped = colorOrder[first];
            colorOrder[first] = colorOrder[second];
            colorOrder[second] = swapped;
        }
        stopSound();
        System.gc();
        // memoryPicture is kept only for playMode 5.
        if (GameCanvas.playMode != 5 && GameCanvas.memoryPicture != null) {
            GameCanvas.memoryPicture = null;
        }

        GameCanvas.iconOffsetY = 0;
        GameCanvas.queuedHintCount = 0;
        GameCanvas.firstSelected = -1;
        GameCanvas.secondSelected = -1;
        syncRecordStore(true);
        GameCanvas.redrawFlag = -1;
        GameCanvas.backBufferDirty = -1;
        GameCanvas.drawnLevelMoney = -1;
        GameCanvas.drawnMatchedCount = -1;
        GameCanvas.levelMoney = 0;
        GameCanvas.sweepRow = -1;
        GameCanvas.sweepCol = -1;
        GameCanvas.sweepTicks = 0;
        // 196 plus a random multiple of 14.
        GameCanvas.sweepInterval = 196 + randomInt(3) * 14;
        GameCanvas.sparkleTicks = 0;
        GameCanvas.lastGain = 0;
        GameCanvas.swapMade = false;
        resetTileCounts();
        GameCanvas.goalReached = false;
        GameCanvas.allSlotsCollected = false;
        GameCanvas.boardCols = 7;
        GameCanvas.boardHeight = 7;
        selectCell(GameCanvas.boardCols / 2, GameCanvas.boardHeight / 2);
        GameCanvas.isRevealing = true;
        GameCanvas.playFrames = 0;
        GameCanvas.secondTicks = 0;
        GameCanvas.drainTicks = 0;
        GameCanvas.acceleratedTimer = true;
        GameCanvas.drainInterval = 12;
        GameCanvas.movesMade = 0;
        GameCanvas.timerStartSec = GameCanvas.elapsedSec;
        GameCanvas.newTrophyMask = 0;
        GameCanvas.unlockedPicture = -1;
        GameCanvas.unlockedCity = -1;
        GameCanvas.unlockedGroup = -1;
        GameCanvas.unlockedModeText = -1;
        GameCanvas.hideBoard = false;
        GameCanvas.boardChanged = false;
        GameCanvas.barCurrent = 1000;
        GameCanvas.barTarget = 1000;
        GameCanvas.playFrames = 0;
        GameCanvas.colorCount = 6;
        GameCanvas.subStateFrame = 0;
        GameCanvas.changeSubState(0);
        GameCanvas.clearObjects();

        // All 49 cells start at -1 before the mode sets up its level, because the loaders write
        // only the level area.
        for (int i = 0; i < 49; i++) {
            cellItems[i] = -1;
        }
        switch (playMode) {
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
                GameCanvas.moneyGoal = GameCanvas.levelTargets[category1Level];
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
                GameCanvas.colorCount = 4;
                GameCanvas.boardCols = 7;
                GameCanvas.boardHeight = 7;
                // The board grows with the level. Levels 0 to 5 use colorCount 4 and levels 6 to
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
                        colorCount = 5;
                        break;
                    case 7:
                        boardCols = 5;
                        boardHeight = 6;
                        colorCount = 5;
                        break;
                    case 8:
                        boardCols = boardHeight = 6;
                        colorCount = 5;
                        break;
                    case 9:
                        boardCols = 7;
                        boardHeight = 6;
                        colorCount = 5;
                        break;
                    case 10:
                        boardCols = 6;
                        boardHeight = 7;
                        colorCount = 5;
                        break;
                    case 11:
                        boardCols = 7;
                        boardHeight = 6;
                        colorCount = 5;
                        break;
                    case 12:
                        boardCols = 6;
                        boardHeight = 7;
                        colorCount = 5;
                        break;
                    case 13:
                        boardCols = boardHeight = 7;
                        colorCount = 5;
                        break;
                    case 14:
                        boardCols = boardHeight = 7;
                        colorCount = 5;
                        break;
                    default:
                        break;
                }
                selectCell(GameCanvas.boardCols / 2, GameCanvas.boardHeight / 2);
                // Taken after the switch has settled the size, e.g. 6 by 5 gives 30.
                GameCanvas.collectGoal = boardCols * boardHeight;
                GameCanvas.collectedCount = 0;
                GameCanvas.shownCollectedCount = 0;
                resetBoard();
                placeBonusGems();
                isRevealing = true;
                hudIconFrames = 0;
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
                // The colour is drawn from the first colorCount entries of the shuffled
                // colorOrder.
                GameCanvas.highlightColor = colorOrder[randomInt(colorCount)];
                // collectTargets is indexed with 0 to 14.
                GameCanvas.colorGoal = GameCanvas.collectTargets[category3Level];
                GameCanvas.shownColorCount = 0;
                hudIconFrames = 0;
                break;
            case 4:
                loadPuzzleLevel();
                GameCanvas.selectCell(GameCanvas.boardCols / 2, GameCanvas.boardHeight / 2);
                GameCanvas.isRevealing = false;
                break;
            case 5:
                GameCanvas.changeSubState(35);
                GameCanvas.startMemoryRound();
                GameCanvas.acceleratedTimer = false;
                break;
            case 6: {
                GameCanvas.timeLeft = 120 + 0;
                resetBoard();
                int col = 1 + GameCanvas.randomInt(GameCanvas.boardCols - 2);
                int row = 1 + GameCanvas.randomInt(GameCanvas.boardHeight - 2);
                // Value 30 is written after resetBoard() has run, at 1 + randomInt(n - 2) along
                // each axis.
                GameCanvas.cellItems[col + row * 7] = 30;
                GameCanvas.category6Level = -1;
                if (GameCanvas.categorySixProgress[14] == 1) {
                    GameCanvas.categorySixProgress[14] = 0;
                }

                do {
                    ++GameCanvas.category6Level;
                } while (GameCanvas.category6Level < 14 && GameCanvas.categorySixProgress[category6Level] == 1);

                GameCanvas.levelIndex = GameCanvas.category6Level;
                break;
            }
            case 7:
                resetBoard();
                placeBonusGems();
                break;
            case 8:
                GameCanvas.levelMoney = 0;
                // storyTimeLimits is read at currentLevel + 1.
                GameCanvas.timeLeft = GameCanvas.storyTimeLimits[GameCanvas.currentLevel + 1];
                loadStoryLevel();
                GameCanvas.isRevealing = true;
                break;
            default:
                break;
        }

        GameCanvas.levelTilesCleared = 0;
        GameCanvas.multiBlockTurns = 0;
        GameCanvas.levelBestChain = 0;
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
                        GameCanvas.tileOffsetY[cell] = -TILE_SIZE;
                        GameCanvas.cellMoveDelay[cell] = delay;
                        ++col;
                        ++cell;
                    }
                }

                for (int col = 0; col < 7; col++) {
                    // One random lift per column, so each column falls as a unit, staggered from
                    // its neighbours.
                    int lift = GameCanvas.randomInt(32);

                    for (int row = 0; row < GameCanvas.boardHeight; row++) {
                        GameCanvas.tileOffsetY[col + row * 7] -= lift;
                    }
                }
            } else {
                // The argument is always even.
                setLayout(2 * randomInt(12));

                // Exchanges current and target positions for all 49 cells.
                for (int i = 0; i < 49; ++i) {
                    int swapped = GameCanvas.tileOffsetX[i];
                    GameCanvas.tileOffsetX[i] = GameCanvas.targetX[i];
                    GameCanvas.targetX[i] = swapped;
                    swapped = GameCanvas.tileOffsetY[i];
                    GameCanvas.tileOffsetY[i] = GameCanvas.targetY[i];
                    GameCanvas.targetY[i] = swapped;
                }
            }
        }
        // Captured after the mode switch, so it holds that mode's starting timeLeft.
        GameCanvas.maxTimeLeft = GameCanvas.timeLeft;
        GameCanvas.returnSubState = GameCanvas.subState;
        GameCanvas.levelCols = GameCanvas.boardCols;
        GameCanvas.levelRows = GameCanvas.boardHeight;
        // 32 pixels per cell, so 7 columns give 224.
        GameCanvas.boardPixelWidth = TILE_SIZE * GameCanvas.levelCols;
        GameCanvas.boardPixelHeight = TILE_SIZE * GameCanvas.levelRows;
        if (GameCanvas.storyMode) {
            GameCanvas.pointFactor = 10 * (GameCanvas.currentCity / 2 + 1);
        } else if (GameCanvas.playMode == 7) {
            GameCanvas.pointFactor = 50;
        } else {
            // Grows by 10 per group of three levels: levels 0 to 2 give 10 and levels 12 to 14
            // give 50.
            GameCanvas.pointFactor = 10 * (GameCanvas.levelIndex / 3 + 1);
        }

        GameCanvas.changeSubState(19);
    }

    private static void resetTileCounts() {
        for (int i = 0; i < 6; ++i) {
            GameCanvas.typeCounts[i] = 0;
            GameCanvas.tileCountsA[i] = 0;
            GameCanvas.levelColorCounts[i] = 0;
            GameCanvas.colorBlockCounts[i] = 0;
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
            maxRevealCount = 0;
            int i = 0;
            for (int j = 0; j < 7; j++) {
                for (int k = 0; k < 7; k++) {
                    // The grid is always 7 by 7 with index col + row * 7. Cells outside boardCols
                    // by boardHeight, and cells flagged 26, hold 26.
                    if (k < boardCols && j < boardHeight) {
                        if (cellItems[i] == 26) {
                            board[i] = 26;
                        } else {
                            // typeCounts is indexed by the cell value, so every entry of
                            // colorOrder must be a valid typeCounts index.
                            board[i] = colorOrder[randomInt(colorCount)];
                            typeCounts[board[i]]++;
                        }
                    } else {
                        board[i] = 26;
                    }
                    i++;
                }

            }

            // Repeat until a pass clears nothing: each clearable spot adds blockTilesAtCell to
            // blockTileTotal, so with blockTilesAtCell at 0 this loop runs only once.
            do {
                for (int j = 0; j < 49; j++) {
                    matchedCells[j] = 0;
                }

                blockTileTotal = 0;
                for (int row = 0; row < boardHeight; row++) {
                    for (int col = 0; col < boardCols; col++) {
                        // Spots already marked by an earlier match are skipped, so overlapping
                        // matches are not counted twice.
                        if (matchedCells[col + row * 7] != 0 || !checkMatchAt(col, row)) {
                            continue;
                        }
                        blockTileTotal += blockTilesAtCell;
                        for (int cell = 0; cell < 49; cell++) {
                            matchedCells[cell] = matchedCells[cell] + cellHits[cell];
                        }

                    }

                }

                for (int cell = 0; cell < 49; cell++) {
                    if (matchedCells[cell] != 0) {
                        typeCounts[board[cell]]--;
                        board[cell] = 25;
                    }
                }

                dropAllColumns();
            } while (blockTileTotal != 0);

            // The whole refill starts again if the settled board has no possible move, so the
            // player never starts on a dead board.
            countPossibleMoves();
        } while (possibleMoves == 0);

        // Current and target positions are set equal, so no tile starts mid-animation.
        for (int j = 0; j < 7; j++) {
            for (int k = 0; k < 7; k++) {
                int cell = k + j * 7;
                tileOffsetX[cell] = columnOffsets[k];
                tileOffsetY[cell] = rowOffsets[j];
                targetX[cell] = columnOffsets[k];
                targetY[cell] = rowOffsets[j];
            }

        }

        for (int cell = 0; cell < 49; cell++) {
            displayTypes[cell] = board[cell];
            cellBakeState[cell] = 2;
            cellMoveDelay[cell] = 0;
            // Sub-state 17 keeps each cell's alive flag and age from before the reset.
            if (subState == 17) {
                continue;
            }
            stoneLayers[cell] = 1;
            cellRevealCount[cell] = 0;
        }

        // collectedCount survives only in mode 2 under sub-state 17.
        if (playMode != 2 || subState != 17) {
            collectedCount = 0;
        }
        movesValid = false;
        possibleMoves = 0;
    }

    private static void animateLevelEntry() {
        // Starting from 0, this call moves to 29 and the else branch below lifts it to 30 in the
        // same call.
        if (subStateFrame == 0) {
            subStateFrame = 29;
            playSoundEffect(28);
        }
        if (playMode == 8 && subStateFrame == 29) {
            stopSound();
            playSoundEffect(28);
        }
        // Phase 30 holds until the cell animation reports done. Levels 0 to 4 use animateCells;
        // later levels snap positions.
        if (subStateFrame == 30) {
            if (levelIndex <= 4) {
                if (!animateCells(32))
                    subStateFrame++;
            } else if (!easeCellPositions(2)) {
                subStateFrame++;
            }
        } else {
            subStateFrame++;
            // After the hold, phases 31 to 36 last one call each; reaching 37 sends key 45 and
            // resets the phase.
            if (subStateFrame >= 37) {
                changeSubState(45);
                subStateFrame = 0;
            }
        }
    }

    private static void updateLevelIntro() {
        // The first key press forces a full redraw; the second returns to returnSubState.
        if (keysPressed != 0) {
            subStateFrame++;
            redrawFlag = -1;
            for (int i = 0; i < 49; i++) {
                cellBakeState[i] = 2;
            }

            if (subStateFrame == 2) {
                changeSubState(returnSubState);
                subStateFrame = 0;
                backBufferDirty = -1;
                for (int i = 0; i < 49; i++) {
                    cellBakeState[i] = 2;
                }

            }
        }
    }

    private static void drawLevelIntro(Graphics g) {
        // Dialog contents are rebuilt only when redrawFlag is set; every frame still blits
        // backgroundImage, the label and the banner.
        if (redrawFlag != 0) {
            String heading = null;
            String bodyText = null;
            String boxTitle = null;
            for (int i = 0; i < 49; i++) {
                cellBakeState[i] = 2;
            }

            drawChangedTiles(screenGraphics);
            drawHud();
            redrawFlag = 0;
            backBufferDirty = 0;
            // Page 0 holds the mode's unlock or first-play note. Modes 0 to 6 test bit (1 << mode)
            // of earnedTrophyMask.
            if (subStateFrame == 0) {
                switch (playMode) {
                    case 0:
                        boxTitle = getString(16);
                        if ((earnedTrophyMask & 1) != 0)
                            bodyText = getString(122);
                        else if (category0Level == 0)
                            bodyText = getString(206);
                        break;

                    case 1:
                        boxTitle = getString(17);
                        if ((earnedTrophyMask & 2) != 0)
                            bodyText = getString(123);
                        else if (category1Level == 0)
                            bodyText = getString(207);
                        break;

                    case 5:
                        boxTitle = getString(21);
                        if ((earnedTrophyMask & 0x20) != 0)
                            bodyText = getString(127);
                        else if (category5Level == 0)
                            bodyText = getString(211);
                        break;

                    case 8:
                        if (currentLevel == cityFirstLevel && levelCompleted[currentLevel] == 1) {
                            boxTitle = getString(3);
                            bodyText = getString(120);
                        }
                        break;

                    case 2:
                        boxTitle = getString(18);
                        if ((earnedTrophyMask & 4) != 0)
                            bodyText = getString(124);
                        else if (category2Level == 0)
                            bodyText = getString(208);
                        break;

                    case 6:
                        boxTitle = getString(22);
                        if ((earnedTrophyMask & 0x40) != 0)
                            bodyText = getString(121);
                        else if (category6Level == 0)
                            bodyText = getString(115);
                        break;

                    case 3:
                        boxTitle = getString(19);
                        if ((earnedTrophyMask & 8) != 0)
                            bodyText = getString(125);
                        else if (category3Level == 0)
                            bodyText = getString(209);
                        break;

                    case 4:
                        boxTitle = getString(20);
                        if ((earnedTrophyMask & 0x10) != 0)
                            bodyText = getString(126);
                        else if (category4Level == 0)
                            bodyText = getString(210);
                        break;
                }
                // With no note for page 0, the page is skipped and page 1 is built in this same
                // call.
                if (bodyText == null) {
                    boxTitle = null;
                    subStateFrame++;
                }
            }
            if (subStateFrame == 1) {
                if (playMode != 7) {
                    heading = getString(80) + " " + Integer.toString(levelIndex + 1);
                }
                switch (playMode) {
                case 0:
                    bodyText = getString(108);
                    break;

                case 1:
                    String moneyTemplate = getString(109);
                    // Strings 109, 117, 113 and 114 must contain '*', which is replaced by a
                    // number or name; without it substring gets -1 and throws.
                    int moneyMarker = moneyTemplate.indexOf('*');
                    bodyText = moneyTemplate.substring(0, moneyMarker) + moneyGoal + moneyTemplate.substring(moneyMarker + 1);
                    break;

                case 2:
                    bodyText = getString(118);
                    break;

                case 3:
                    String colorTemplate = getString(117);
                    int colorMarker = colorTemplate.indexOf('*');
                    bodyText = colorTemplate.substring(0, colorMarker) + colorGoal + colorTemplate.substring(colorMarker + 1);
                    break;

                case 4:
                    bodyText = getString(112);
                    break;

                case 5:
                    bodyText = getString(119);
                    break;

                case 6:
                    String nameTemplate = getString(113);
                    // Bit category6Level of each mask picks string 114 for bonus levels 4, 5 and 6.
                    if (localeIndex == 4 && (0x5ca & 1 << category6Level) != 0) {
                        nameTemplate = getString(114);
                    } else if ((localeIndex == 6 || localeIndex == 5)
                            && (0xfce & 1 << category6Level) != 0) {
                        nameTemplate = getString(114);
                    }
                    int nameMarker = nameTemplate.indexOf('*');
                    String nameEntry;
                    String levelName = nameEntry = getString(213 + category6Level);
                    // the name ends at the full-width colon
                    levelName = levelName.substring(0, nameEntry.indexOf('\uFF1A'));
                    bodyText = nameTemplate.substring(0, nameMarker) + levelName + nameTemplate.substring(nameMarker + 1);
                    break;

                case 7:
                    boxTitle = getString(23);
                    bodyText = getString(111);
                    break;

                case 8:
                    bodyText = getString(511) + " " + formatCurrency(storyMoneyGoals[currentLevel + 1]);
                    break;
                }
            }
            int savedSpacing = fontSprite.spacing;
            // Spacing is forced to 3 for measuring and drawing, then restored at the end so other
            // text keeps its spacing.
            fontSprite.spacing = 3;
            String unusedText = null;
            int unusedValue = 0;
            int bodyTop = 0;
            int headingTop = 0;
            int boxHeight = 0;

            // Height is 34 padding, title lines, a 20 gap, body lines and 34 padding. Example:
            // 20-pixel title and 40-pixel body give 148, and the box is centred on y 171 with top
            // 97.
            headingTop = boxHeight += 34;
            if (heading != null) {
                headingFont.layoutLine(heading, 216);
                boxHeight = 34 + (Sprite.lineOffsets[0] * Sprite.lineHeight + (Sprite.lineOffsets[0] - 1)
                        * headingFont.spacing);
            }
            if (bodyText != null) {
                if (heading != null)
                    boxHeight += 20;
                bodyTop = boxHeight;
                // With storyMode and a title shown, the body uses hudFont for both measuring and
                // drawing; the two choices must stay matched.
                if (storyMode && heading != null) {
                    hudFont.layoutLine(bodyText, 216);
                    boxHeight += Sprite.lineOffsets[0] * Sprite.lineHeight + (Sprite.lineOffsets[0] - 1) * hudFont.spacing;
                } else {
                    fontSprite.layoutLine(bodyText, 216);
                    boxHeight += Sprite.lineOffsets[0] * Sprite.lineHeight + (Sprite.lineOffsets[0] - 1) * fontSprite.spacing;
                }
            }
            boxHeight += 34;
            int halfHeight = boxHeight >> 1;
            // Without a header the box is 15 pixels taller and its top 7 pixels higher.
            if (boxTitle == null) {
                drawDialogBox(screenGraphics, 171 - (halfHeight + 7), boxHeight + 15, false, null, null,
                        false, true);
            } else {
                drawDialogBox(screenGraphics, 171 - halfHeight, boxHeight, true, fontSprite, boxTitle, false, true);
            }
            if (heading != null) {
                // Layout is run again because Sprite.lineOffsets is shared and the measuring pass
                // may have been overwritten.
                short headingLayout[] = headingFont.layoutLine(heading, 216);
                headingFont.drawLine(screenGraphics, heading, headingLayout, 120, dialogTop + headingTop, 0, -1, 17);
            }
            if (bodyText != null)
                if (storyMode && heading != null) {
                    short bodyLayout[] = hudFont.layoutLine(bodyText, 216);
                    hudFont.drawLine(screenGraphics, bodyText, bodyLayout, 120, dialogTop + bodyTop, 0, -1, 17);
                } else {
                    short bodyLayout[] = fontSprite.layoutLine(bodyText, 216);
                    fontSprite.drawLine(screenGraphics, bodyText, bodyLayout, 120, dialogTop + bodyTop, 0, -1, 17);
                }
            fontSprite.spacing = savedSpacing;
        }
        g.drawImage(backgroundImage, 0, 0, 0);
        drawLabel(g, fontSprite, getString(78), 1);
        drawBannerSprite(g);
    }

    private static void updateLevelWonPanel() {
        if (keysPressed != 0) {
            subStateFrame++;
            redrawFlag = -1;
            backBufferDirty = -1;
            if (storyMode) {
                redrawFlag = -1;
                backBufferDirty = -1;
                subStateFrame = 0;
                showResults();
                return;
            }
            redrawFlag = -1;
            backBufferDirty = -1;
            subStateFrame = 0;
            // Modes 0 to 4 and 6 go back to the title and mode 5 sends key 36. Other modes only
            // reset the page and redraw.
            if (playMode >= 0 && playMode <= 4 || playMode == 6)
                showResults();
            else if (playMode == 5) {
                changeSubState(36);
            }
        }
    }

    private static void drawLevelWonPanel(Graphics g) {
        if (redrawFlag != 0) {
            screenGraphics.setClip(0, 0, 240, 320);
            String message = null;
            redrawFlag = 0;
            if (subStateFrame == 0)
                message = getString(517);
            int unusedFirst = 0;
            int unusedSecond = 0;
            headingFont.layoutLine(message, 216);
            int boxHeight = 34 + (Sprite.lineOffsets[0] * Sprite.lineHeight + (Sprite.lineOffsets[0] - 1)
                    * headingFont.spacing);
            boxHeight += 34;
            drawDialogBox(screenGraphics, 171 - (boxHeight >> 1), boxHeight, false, null, null, false, true);
            short messageLayout[] = headingFont.layoutLine(message, 216);
            headingFont.drawLine(screenGraphics, message, messageLayout, 120, 166, 0, -1, 3);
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

        // Sub-state 35 remembers itself as returnSubState before sending key 19.
        case 35:
            setUpMemoryRound();
            returnSubState = subState;
            changeSubState(19);
            break;
        }
    }

    private static void bumpSpreadTick() {
        // spreadTick advances only while revealing, so every cell stamped in the meantime gets the
        // same delay.
        if (!isRevealing)
            return;
        spreadTick++;
    }

    private static void countCell(int cell) {
        // The low byte is the tile type; the bits above it are special flags.
        int type = board[cell] & 0xff;
        // The mode 3 target effect is spawned before the type check, so it also appears for types
        // 6 and up.
        if (playMode == 3 && type == highlightColor) {
            int centerX = boardX + tileOffsetX[cell] + 16;
            int centerY = boardY + tileOffsetY[cell] + 16;
            addObject(new Sprite2(1, bonusSprite, new int[] { 0, type }, centerX, centerY, 32, 21));
        }
        // Only types 0 to 5 count toward scores and per-type totals.
        if (type >= 6) {
            return;
        }
        turnTiles++;
        levelTilesCleared++;
        totalTilesCleared++;
        levelColorCounts[type]++;
        colorClearTotals[type]++;
        // In mode 3, collecting colorGoal tiles of the highlighted type marks the current category 3
        // level as done.
        if (playMode == 3 && type == highlightColor && levelColorCounts[highlightColor] >= colorGoal) {
            goalReached = true;
            categoryThreeProgress[category3Level] = 1;
        }
    }

    private static void spreadAlongLine(int col, int row, boolean alongRow, int moveNum) {
        lineBlastCount++;
        turnPoints += 5 * pointFactor;
        if (alongRow) {
            clearMinCol = 0;
            // A row blast widens the dirty range to the full width. The column branch below does
            // the same for height.
            clearEndCol = boardCols;
            for (int scanCol = 0; scanCol < boardCols; scanCol++) {
                int cell = scanCol + row * 7;
                if (board[cell] == 25 || isBlockedValue(board[cell])) {
                    continue;
                }
                // A cell is counted only on its first visit in a spread.
                if (cellDelay[cell] == 0) {
                    countCell(cell);
                }
                // cellCooldown keeps the earliest moveNum. It is a byte, so moveNum above 127
                // wraps; each chained special adds 5.
                if (cellCooldown[cell] == 0 || cellCooldown[cell] > moveNum) {
                    cellCooldown[cell] = (byte) moveNum;
                }
                // cellDelay keeps the smallest spreadTick seen, and a chain only recurses when a
                // cell's delay is first set or lowered. With spreadTick only rising, each special
                // fires once per spread.
                if (cellDelay[cell] == 0 || cellDelay[cell] > spreadTick) {
                    cellDelay[cell] = spreadTick;
                    bumpSpreadTick();
                    cellHits[cell] = 2;
                    // Bits 0xf00 mark an area special and bit 0x1000 a line special. Area takes
                    // precedence when both are set.
                    if ((board[cell] & 0xf00) != 0) {
                        spreadAround(scanCol, row, moveNum + 5);
                    } else if ((board[cell] & 0x1000) != 0) {
                        spreadAlongLine(scanCol, row, false, moveNum + 5);
                    }
                }
            }

        } else {
            clearMinRow = 0;
            clearEndRow = boardHeight;
            for (int scanRow = 0; scanRow < boardHeight; scanRow++) {
                int cell = col + scanRow * 7;
                if (board[cell] == 25 || isBlockedValue(board[cell])) {
                    continue;
                }
                if (cellDelay[cell] == 0) {
                    countCell(cell);
                }
                if (cellCooldown[cell] == 0 || cellCooldown[cell] > moveNum) {
                    cellCooldown[cell] = (byte) moveNum;
                }
                if (cellDelay[cell] == 0 || cellDelay[cell] > spreadTick) {
                    cellDelay[cell] = spreadTick;
                    bumpSpreadTick();
                    // Column hits are marked 1, row and area hits 2.
                    cellHits[cell] = 1;
                    if ((board[cell] & 0xf00) != 0) {
                        spreadAround(col, scanRow, moveNum + 5);
                    } else if ((board[cell] & 0x1000) != 0) {
                        spreadAlongLine(col, scanRow, true, moveNum + 5);
                    }
                }
            }

        }
    }

    private static void spreadAround(int col, int row, int moveNum) {
        areaBlastCount++;
        turnPoints += 5 * pointFactor;
        // The 3 by 3 area is clamped to the board. Example: col 0 on a 5-wide board covers cols 0
        // and 1; col 4 covers 3 and 4.
        int firstCol = col > 0 ? col - 1 : 0;
        int lastCol = col == boardCols - 1 ? col : col + 1;
        int firstRow = row > 0 ? row - 1 : 0;
        int lastRow = row == boardHeight - 1 ? row : row + 1;
        for (int areaCol = firstCol; areaCol <= lastCol; areaCol++) {
            for (int areaRow = firstRow; areaRow <= lastRow; areaRow++) {
                int cell = areaCol + areaRow * 7;
                if (board[cell] == 25 || isBlockedValue(board[cell])) {
                    continue;
                }
                if (cellDelay[cell] == 0) {
                    countCell(cell);
                }
                if (cellCooldown[cell] == 0 || cellCooldown[cell] > moveNum) {
                    cellCooldown[cell] = (byte) moveNum;
                }
                if (cellDelay[cell] == 0 || cellDelay[cell] > spreadTick) {
                    cellDelay[cell] = spreadTick;
                    bumpSpreadTick();
                    cellHits[cell] = 2;
                    if ((board[cell] & 0xf00) != 0) {
                        spreadAround(areaCol, areaRow, moveNum + 5);
                    } else if ((board[cell] & 0x1000) != 0) {
                        // A line special set off by an area blast picks row or column at random.
                        spreadAlongLine(areaCol, areaRow, randomInt(2) != 0, moveNum + 5);
                    }
                }
            }

        }

    }

    private static void spreadCell(int cell) {
        // Only cells that were hit, are not yet stamped and are not blocked start a spread.
        if (cellHits[cell] == 0 || cellDelay[cell] != 0 || isBlockedValue(board[cell])) {
            return;
        }
        int col = cell % 7;
        int row = cell / 7;
        // A source cell always gets a nonzero cooldown, so later checks for 0 do not treat it as
        // unvisited.
        if (cellCooldown[cell] == 0) {
            cellCooldown[cell] = 1;
        }
        cellDelay[cell] = spreadTick;
        bumpSpreadTick();
        if ((board[cell] & 0xf00) != 0) {
            spreadAround(col, row, 5);
            cellClearEffect[cell] = 127;
        } else if ((board[cell] & 0x1000) != 0) {
            spreadAlongLine(col, row, true, 5);
            cellClearEffect[cell] = 127;
        }
        countCell(cell);
        // clearMinCol and clearMinRow are inclusive lower bounds; clearEndCol and clearEndRow are exclusive
        // upper bounds, hence col + 1 and row + 1.
        if (col < clearMinCol) {
            clearMinCol = col;
        }
        if (col + 1 > clearEndCol) {
            clearEndCol = col + 1;
        }
        if (row < clearMinRow) {
            clearMinRow = row;
        }
        if (row + 1 > clearEndRow) {
            clearEndRow = row + 1;
        }
    }

    private static void addMultiplierSprites(int amount, int x, int y) {
        playSoundEffect(5);
        // pointMultiplier is multiplied, not added, so each marker compounds the last one.
        pointMultiplier *= amount;
        Sprite2 multiplierSprite;
        // The frame is amount - 2, so amount is expected to be at least 2. The second sprite sits
        // 16 pixels up and left.
        addObject(multiplierSprite = new Sprite2(1, new int[] { amount - 2 }, sprites[37], x, y));
        x -= 16;
        y -= 16;
        Sprite2 sparkleSprite;
        addObject(sparkleSprite = new Sprite2(1, new int[] { 1 }, sprites[38], x, y));
    }

    private static void addGainSprite(int amount, int x, int y) {
        // Zero or negative gains draw nothing and change no totals.
        if (amount <= 0)
            return;
        // Flag 1 is set only while the sprite is built, then put back to 0.
        hudFont.setPalette(1);
        // Mode 1 shows the gain with extra parameters and does not add it to levelMoney or
        // lastGain.
        if (playMode == 1) {
            Sprite2 gainSprite;
            insertObject(gainSprite = new Sprite2(4, new int[] { amount, 0, 10, 220, 310 }, hudFont,
                    x, y), 100);
        } else {
            Sprite2 gainSprite;
            insertObject(gainSprite = new Sprite2(2, new int[] { amount, 0, 0 }, hudFont, x, y),
                    100);
            levelMoney += amount;
            // While swapMade is set, lastGain holds only the latest gain instead of a running
            // sum.
            if (swapMade) {
                lastGain = amount;
            } else {
                lastGain += amount;
            }
        }
        hudFont.setPalette(0);
    }

    private static void updateClearing() {
        // These two are set only on the frame that runs the setup and stay -1 on every later
        // frame. So the extra sprites chosen from them in phase 2 appear only for cells revealed
        // on that first frame.
        int comboCell = -1;
        int chainCell = -1;
        // Queued moves are applied before the waitFrames check, so they still go through while
        // updates are paused.
        applyQueuedMoves();
        if (waitFrames > 0) {
            --waitFrames;
            return;
        }
        // subStateFrame is the phase counter and rises by one every frame. A value of 1 is the setup
        // frame and is bumped to 2 at once. Phase 2 counts down slotTimers, phase 3 counts down
        // delays, and 3 or more with no active objects finishes the turn.
        ++subStateFrame;
        if (subStateFrame == 1) {
            subStateFrame = 2;
            for (int i = 0; i < 49; ++i) {
                cellDelay[i] = 0;
                cellCooldown[i] = 0;
                // Marks from the previous turn survive a turn with no blocks.
                if (blockCount != 0) {
                    cellClearEffect[i] = 0;
                }
            }
            clearMinCol = boardCols;
            clearEndCol = 0;
            clearMinRow = boardHeight;
            clearEndRow = 0;
            spreadTick = 7;
            turnPoints = 0;
            pointMultiplier = 1;
            int blockNum = 0;
            while (blockNum < blockCount) {
                // Only lengths 3, 4 and 5 are tallied; longer blocks count in none of these.
                switch (blockSizes[blockNum]) {
                    case 3: {
                        ++threeTileRuns;
                        break;
                    }
                    case 4: {
                        ++fourTileRuns;
                        break;
                    }
                    case 5: {
                        ++fiveTileRuns;
                        break;
                    }
                }
                ++blockNum;
            }
            if (blockCount > 1) {
                ++multiBlockTurns;
                if (maxBlockCount < blockCount) {
                    maxBlockCount = blockCount;
                }
                if (bestBlocksPerTurn < blockCount) {
                    bestBlocksPerTurn = blockCount;
                }
            }
            if (playMode == 0 || playMode == 1 || playMode == 2 || playMode == 3 || playMode == 7 || playMode == 6 || playMode == 8) {
                if (blockCount == 0) {
                    // With no blocks the cost is a base of four units plus one per hit cell. For
                    // example, 3 hit cells give 7 * pointFactor.
                    turnPoints = 4 * pointFactor;
                    for (int i = 0; i < 49; ++i) {
                        if (cellHits[i] == 0) continue;
                        turnPoints += pointFactor;
                    }
                } else if (fromSpecialSwap) {
                    int hitCount = 0;
                    for (int i = 0; i < 49; ++i) {
                        if (cellHits[i] == 0) continue;
                        ++hitCount;
                    }
                    // Here block lengths are ignored and only the number of hit cells counts.
                    turnPoints = hitCount * pointFactor;
                } else {
                    // each block weighs 4^(length - 3)
                    int weight = 0;
                    for (int block = 0; block < blockCount; ++block) {
                        int factor = 1;
                        for (int power = blockSizes[block] - 3; power > 0; --power) {
                            factor *= 4;
                        }
                        weight += factor;
                    }
                    // Example: blocks of 3 and 4 give weight 1 + 4 = 5. With chainLevel 1 the cost
                    // is (2 * 5 + 0) * pointFactor = 10 * pointFactor, so the block count multiplies
                    // the whole weight.
                    turnPoints = (blockCount * weight + chainLevel - 1) * pointFactor;
                }
            }
            comboCell = -1;
            for (int block = 0; block < blockCount; ++block) {
                int blockLen = blockSizes[block];
                int marked = 0;
                chainCell = -1;
                int col;
                int row;
                // Orientation 2 walks along a row in steps of 1. Any other value walks down a
                // column in steps of 7, which is why the offsets below are multiples of 7.
                if (blockOrient[block] == 2) {
                    for (int i = 0; i < blockLen; ++i) {
                        GameCanvas.spreadCell(blockStarts[block] + i);
                        // At most one cell per block takes this mark: the first one matching
                        // secondSelected or firstSelected. It applies only when chainLevel is 1 and the
                        // block is longer than 3.
                        if (blockLen > 3 && chainLevel == 1 && marked == 0 && (blockStarts[block] + i == secondSelected || blockStarts[block] + i == firstSelected)) {
                            cellClearEffect[blockStarts[block] + i] = (byte)blockLen;
                            marked = 1;
                        }
                        if (chainLevel != 1 || fromSpecialSwap || playMode == 4 || blockCount <= 1 || blockStarts[block] + i != secondSelected && blockStarts[block] + i != firstSelected || comboCell != -1) continue;
                        comboCell = blockStarts[block] + i;
                    }
                    // Without a matching selected cell, the mark goes to a fixed cell near the
                    // middle: the second cell for length 4, the third for 5 or 6, and the fourth
                    // for 7. Length 4 marks 4 and longer blocks mark 7.
                    if (blockLen > 3 && marked == 0) {
                        switch (blockLen) {
                            case 4: {
                                cellClearEffect[blockStarts[block] + 1] = 4;
                                break;
                            }
                            case 5: 
                            case 6: {
                                cellClearEffect[blockStarts[block] + 2] = 7;
                                break;
                            }
                            default: {
                                cellClearEffect[blockStarts[block] + 3] = 7;
                            }
                        }
                    }
                    // chainCell is reset for each block, so after the loop it holds only the
                    // last block's centre cell.
                    if (chainLevel == 3) {
                        col = blockStarts[block];
                        switch (blockLen) {
                            case 3: 
                            case 4: {
                                chainCell = col + 1;
                                break;
                            }
                            case 5: 
                            case 6: {
                                chainCell = col + 2;
                                break;
                            }
                            default: {
                                chainCell = col + 3;
                            }
                        }
                    }
                } else {
                    for (int i = 0; i < blockLen; ++i) {
                        GameCanvas.spreadCell(blockStarts[block] + i * 7);
                        if (blockLen > 3 && chainLevel == 1 && marked == 0 && (blockStarts[block] + i * 7 == secondSelected || blockStarts[block] + i * 7 == firstSelected)) {
                            cellClearEffect[blockStarts[block] + i * 7] = (byte)blockLen;
                            marked = 1;
                        }
                        if (chainLevel != 1 || fromSpecialSwap || playMode == 4 || blockCount <= 1 || blockStarts[block] + i * 7 != secondSelected && blockStarts[block] + i * 7 != firstSelected || comboCell != -1) continue;
                        comboCell = blockStarts[block] + i * 7;
                    }
                    if (blockLen > 3 && marked == 0) {
                        switch (blockLen) {
                            case 4: {
                                cellClearEffect[blockStarts[block] + 7] = 4;
                                break;
                            }
                            case 5: 
                            case 6: {
                                cellClearEffect[blockStarts[block] + 14] = 7;
                                break;
                            }
                            default: {
                                cellClearEffect[blockStarts[block] + 21] = 7;
                            }
                        }
                    }
                    if (chainLevel == 3) {
                        col = blockStarts[block];
                        switch (blockLen) {
                            case 3: 
                            case 4: {
                                chainCell = col + 7;
                                break;
                            }
                            case 5: 
                            case 6: {
                                chainCell = col + 14;
                                break;
                            }
                            default: {
                                chainCell = col + 21;
                            }
                        }
                    }
                }
                if (chainCell == -1) continue;
                col = chainCell % 7;
                row = chainCell / 7;
                // Cells are 32 px apart and sprites sit at the cell centre. For example, cell 10
                // (column 3, row 1) lands at boardX + 112, boardY + 48.
                int cellX = boardX + col * TILE_SIZE + 16;
                int cellY = boardY + row * TILE_SIZE + 16;
                insertObject(new Sprite2(2, new int[]{514, 7, 1}, fontSprite, cellX, cellY), 51);
            }
            for (int i = 0; i < 49; ++i) {
                GameCanvas.spreadCell(i);
            }
            if (turnTiles > bestTilesPerTurn) {
                bestTilesPerTurn = turnTiles;
            }
            totalBlocks += blockCount;
            for (int i = 0; i < blockCount; ++i) {
                // The raw value of a block's first cell is used, so a first cell carrying any flag
                // bits reads 6 or more and is not counted.
                int firstTile = board[blockStarts[i]];
                if (firstTile >= 6) continue;
                ++colorBlockCounts[firstTile];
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
        // easeCellPositions is skipped. The turn finishes on the frame subStateFrame reaches 3.
        if (playMode == 6 && goalReached) {
            if (subStateFrame == 3) {
                turnPoints *= pointMultiplier;
                // The sum of two coordinates is halved. For example, with clearMinCol 4 and clearEndCol
                // 2 the x offset is 6 * 32 / 2 = 96.
                GameCanvas.addGainSprite(turnPoints, boardX + (clearMinCol + clearEndCol) * TILE_SIZE / 2, boardY + (clearMinRow + clearEndRow) * TILE_SIZE / 2);
                itemPanelPending = false;
                if (category6Level >= 0) {
                    categorySixProgress[category6Level] = 1;
                }
                GameCanvas.syncRecordStore(true);
                subStateFrame = 0;
                flashTimer = 0;
                GameCanvas.clearObjects();
                GameCanvas.changeSubState(6);
                GameCanvas.drawClippedBackground(212, 296, 20, 18);
            }
            return;
        }
        if (playMode == 6 && itemPanelPending) {
            if (subStateFrame == 2) {
                int titleId = 416 + category6Level;
                GameCanvas.setPanelTitle(GameCanvas.getString(titleId));
                GameCanvas.startScreen(1);
                GameCanvas.setPanelTitle(GameCanvas.getString(titleId));
                GameCanvas.setMessage(GameCanvas.getString(75));
                GameCanvas.setFooter(GameCanvas.getString(508));
                GameCanvas.computePanelTargetHeight();
                GameCanvas.setPanelMode(5, 5);
            } else {
                itemPanelPending = false;
                GameCanvas.startLevelLoading();
            }
        }
        if (subStateFrame == 2) {
            for (int i = 0; i < 49; ++i) {
                // Only cells with a delay and a positive cooldown take part. Each counts down by
                // one per frame and is revealed on the frame it reaches zero.
                if (cellDelay[i] == 0 || cellCooldown[i] <= 0) continue;
                cellCooldown[i]--;
                // Setting 1 rather than 2 is deliberate. The increment at the top brings it back
                // to 2 next frame, so phase 2 repeats while any cooldown is still counting and
                // moves on to 3 once all reach zero.
                subStateFrame = 1;
                if (cellCooldown[i] != 0) continue;
                int col = i % 7;
                int row = i / 7;
                int cellX = boardX + col * TILE_SIZE + 16;
                int cellY = boardY + row * TILE_SIZE + 16;
                int type;
                Sprite2 spr;
                // type is assigned in this test and reused below, so the type count drops only for
                // plain types 0 to 5.
                if ((type = board[i] & 0xFF) < 6) {
                    spr = new Sprite2(1, new int[]{0}, sprites[39 + type], cellX, cellY);
                    insertObject(spr, 1);
                    // Mark 4 uses menuSprite and marks 5 to 7 use bonus frame 1. Any other mark
                    // falls back to the plain bonus frame.
                    if (cellClearEffect[i] <= 3 || cellClearEffect[i] > 7) {
                        spr = new Sprite2(1, new int[]{0, type}, bonusSprite, cellX, cellY);
                        insertObject(spr, 1);
                    } else if (cellClearEffect[i] == 4) {
                        Sprite2 menuEffect = new Sprite2(1, new int[]{0}, menuSprite, cellX, cellY);
                        insertObject(menuEffect, 1);
                        if (chainCell == -1 && comboCell == -1) {
                            spr = new Sprite2(2, new int[]{516, 9, 1}, fontSprite, cellX, cellY);
                            insertObject(spr, 51);
                        }
                    } else {
                        insertObject(new Sprite2(1, new int[]{1, type}, bonusSprite, cellX, cellY), 1);
                        if (chainCell == -1 && comboCell == -1) {
                            spr = new Sprite2(2, new int[]{512, 9, 1}, fontSprite, cellX, cellY);
                            insertObject(spr, 51);
                        }
                    }
                    if (comboCell == i && chainCell == -1) {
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
                if (type < 6) {
                    typeCounts[type] = typeCounts[type] - 1;
                }
                // Bit 0x8000 flags the cell as revealed this turn. It is cleared for every cell
                // before the end-of-turn searches, which treat any value of 6 or more as not
                // plain.
                board[i] = board[i] | 0x8000;
            }
        }
        if (subStateFrame == 3) {
            // When any of these key bits is set, every pending delay is cut to 1, so the whole
            // reveal ends in this frame's pass.
            if ((keysHeld & 0x4020) != 0) {
                for (int i = 0; i < 49; ++i) {
                    if (cellDelay[i] <= 0) continue;
                    cellDelay[i] = 1;
                }
            }
            for (int i = 0; i < 49; ++i) {
                if (cellDelay[i] <= 0) continue;
                // Likewise, 2 here comes back as 3 next frame. When no delay remains the value
                // stays 3, and the finishing step below runs in this same frame.
                subStateFrame = 2;
                cellDelay[i] = (byte)(cellDelay[i] - 1);
                // Reveal work happens only while isRevealing is set, and only on the frame the
                // delay reaches zero.
                if (!isRevealing || cellDelay[i] != 0) continue;
                int col = i % 7;
                int row = i / 7;
                int cellX = boardX + col * TILE_SIZE;
                int cellY = boardY + row * TILE_SIZE;
                ++cellRevealCount[i];
                if (cellRevealCount[i] > maxRevealCount) {
                    maxRevealCount = cellRevealCount[i];
                }
                if (stoneLayers[i] > 0) {
                    Sprite2 stoneSprite = new Sprite2(1, new int[]{0}, sprites[34], cellX, cellY);
                    addObject(stoneSprite);
                    activateObject(stoneSprite);
                    stoneLayers[i] = (byte)(stoneLayers[i] - 1);
                    if (stoneLayers[i] == 0) {
                        // A cell with no item gets item 20 only if all three hold: the mode allows
                        // it, timeLeft is below half of maxTimeLeft, and randomInt(100) comes out
                        // under 5.
                        if (cellItems[i] == -1 && !(!modeIsTimed[playMode] || timeLeft >= maxTimeLeft / 2 || randomInt(100) >= 5)) {
                            cellItems[i] = 20;
                        }
                        if (playMode == 2) {
                            ++collectedCount;
                            // The goal triggers once, on the exact count; later collections do not
                            // set it again.
                            if (collectedCount == collectGoal) {
                                goalReached = true;
                                categoryTwoProgress[category2Level] = 1;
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
                if (cellItems[i] < 0) continue;
                int item = cellItems[i];
                cellX += 16;
                cellY += 16;
                if (item == 20) {
                    // energy refill
                    timeLeft += maxTimeLeft / 4;
                    if (timeLeft > maxTimeLeft) {
                        timeLeft = maxTimeLeft;
                    }
                    playSoundEffect(11);
                    Sprite2 spr = new Sprite2(1, new int[]{0}, sprites[35], cellX, cellY);
                    spr.startDelay = 3;
                    addObject(spr);
                    activateObject(spr);
                    waitFrames = 5;
                    cellItems[i] = -1;
                    continue;
                }
                // Each handled item resets cellItems to -1 so it cannot fire twice, and pauses
                // updates through waitFrames.
                if (item == 768) {
                    GameCanvas.addMultiplierSprites(4, cellX, cellY);
                    waitFrames = 5;
                    cellItems[i] = -1;
                    continue;
                }
                if (item == 512) {
                    GameCanvas.addMultiplierSprites(3, cellX, cellY);
                    waitFrames = 5;
                    cellItems[i] = -1;
                    continue;
                }
                if (item == 256) {
                    GameCanvas.addMultiplierSprites(2, cellX, cellY);
                    waitFrames = 5;
                    cellItems[i] = -1;
                    continue;
                }
                if (item == 30) {
                    playSoundEffect(12);
                    Sprite2 spr = new Sprite2(1, new int[]{category6Level}, sprites[36], cellX, cellY);
                    spr.scale = 65536;
                    spr.startDelay = 3;
                    addObject(spr);
                    spr = new Sprite2(0, 20, sprites[29], 0, cellX, cellY, -1);
                    addObject(spr);
                    waitFrames = 20;
                    cellItems[i] = -1;
                    goalReached = true;
                    GameCanvas.drawClippedBackground(212, 296, 20, 18);
                    continue;
                }
                playSoundEffect(12);
                // Any other value is used as an index into slotIconX and slotTimers, so it must
                // be 0 to 4.
                int iconX = slotIconX[item];
                int delay = -1;
                // Only the first pickup of a slot sets its cooldown to 30 and passes delay 10;
                // later pickups pass -1.
                if (slotTimers[item] == 0) {
                    slotTimers[item] = 30;
                    delay = 10;
                }
                Sprite2 spr = new Sprite2(5, new int[]{iconX, 13, item, 9, delay}, sprites[33], cellX, cellY);
                spr.startDelay = 3;
                insertObject(spr, 90);
                activateObject(spr);
                spr = new Sprite2(0, 10, sprites[29], 0, cellX, cellY, -1);
                addObject(spr);
                // complete once all five slots have been collected
                byte completeCheck = 1;
                for (int slot = 0; slot < 5; ++slot) {
                    if (slotTimers[slot] != 0) continue;
                    completeCheck = 0;
                }
                board[i] = 26;
                cellHits[i] = 0;
                cellBakeState[i] = 2;
                GameCanvas.drawTileBase(screenGraphics, i, boardX + tileOffsetX[i], boardY + tileOffsetY[i]);
                // Completion sets a longer pause of 50, and the continue skips the usual 5.
                if (completeCheck != 0) {
                    waitFrames = 50;
                    allSlotsCollected = true;
                    goalReached = true;
                    GameCanvas.drawClippedBackground(212, 296, 20, 18);
                    categoryZeroProgress[category0Level] = 1;
                    for (int type = 0; type < 6; ++type) {
                        int randomX = 20 + GameCanvas.randomInt(200);
                        int randomY = 40 + GameCanvas.randomInt(240);
                        Sprite2 particleBurst = new Sprite2(0, 5, sprites[39 + type], 0, randomX, randomY, -1);
                        particleBurst.startDelay = 10 + type * 5;
                        addObject(particleBurst);
                    }
                    playSoundEffect(12);
                    continue;
                }
                waitFrames = 5;
            }
        }
        // Values above 3 occur while waiting on activeCount, since each frame adds one more. That
        // is why the test is >= rather than ==.
        if (subStateFrame >= 3 && activeCount == 0) {
            turnPoints *= pointMultiplier;
            GameCanvas.addGainSprite(turnPoints, boardX + (clearMinCol + clearEndCol) * TILE_SIZE / 2, boardY + (clearMinRow + clearEndRow) * TILE_SIZE / 2);
            if (playMode == 1 && levelMoney + turnPoints >= moneyGoal) {
                goalReached = true;
                categoryOneProgress[category1Level] = 1;
            }
            if (playMode == 8) {
                lastScore = levelMoney;
                // storyMoneyGoals needs an entry at currentLevel + 1. Returning here skips the tile upgrades
                // and leaves subState unchanged.
                if (levelMoney >= storyMoneyGoals[currentLevel + 1]) {
                    goalReached = true;
                    subStateFrame = 0;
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
            if (chainLevel == 1 && !fromSpecialSwap) {
                for (int block = 0; block < blockCount; ++block) {
                    int blockLen = blockSizes[block];
                    if (blockLen < 4) continue;
                    // search outward from the middle of the block for a plain tile
                    int pos = blockLen / 2;
                    int dir = -1;
                    int targetCell = -1;
                    while (true) {
                        if (blockOrient[block] == 2) {
                            targetCell = blockStarts[block] + pos;
                        } else {
                            targetCell = blockStarts[block] + pos * 7;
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
                if (playMode != 4 && blockCount > 1) {
                    // start at a random cell of a random block and walk on until a plain tile is found
                    int block = GameCanvas.randomInt(blockCount);
                    int pos = GameCanvas.randomInt(blockSizes[block]);
                    int startBlock = block;
                    int startPos = pos;
                    while (true) {
                        int cell;
                        if (blockOrient[block] == 2) {
                            cell = blockStarts[block] + pos;
                        } else {
                            cell = blockStarts[block] + pos * 7;
                        }
                        // The walk wraps from a block's last cell to the next block, and from the
                        // last block back to the first. If it returns to the start without finding
                        // a plain tile, nothing changes.
                        boolean hasCell = board[cell] >= 0 && board[cell] < 6;
                        if (!hasCell) {
                            if (++pos >= blockSizes[block]) {
                                pos = 0;
                                if (++block >= blockCount) {
                                    block = 0;
                                }
                            }
                            if (pos != startPos || block != startBlock) continue;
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
            } else if (playMode != 4 && chainLevel == 3 && !fromSpecialSwap) {
                // For chainLevel 3, every block of any length gets its centre-most plain tile
                // upgraded, keeping the type and adding 0xF00.
                for (int block = 0; block < blockCount; ++block) {
                    int blockLen = blockSizes[block];
                    int pos = blockLen / 2;
                    int dir = -1;
                    int targetCell = -1;
                    while (true) {
                        if (blockOrient[block] == 2) {
                            targetCell = blockStarts[block] + pos;
                        } else {
                            targetCell = blockStarts[block] + pos * 7;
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
            fromSpecialSwap = false;
            subStateFrame = 0;
            subState = 4;
        }
        GameCanvas.easeCellPositions(2);
    }

    /**
     * A cell at 26 is reopened only when its cellItems is 0 to 4; otherwise the method returns
     * and the cell is left unchanged. Plain types get a tile sprite and a bonus sprite, and a
     * reopened cell always ends at 25.
     */
    private static void openCell(int index) {
        if (board[index] == 26) {
            if (cellItems[index] < 0 || cellItems[index] >= 5) {
                return;
            }
            board[index] = 0;
        }
        int type;
        if ((type = board[index] & 0xFF) < 6) {
            int cellX = boardX + tileOffsetX[index] + 16;
            int cellY = boardY + tileOffsetY[index] + 16;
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
        int cellX = boardX + tileOffsetX[cellIndex];
        int cellY = boardY + tileOffsetY[cellIndex];
        addObject(new Sprite2(1, new int[]{2}, sprites[34], cellX, cellY));
        board[cellIndex] = 25;
    }

    /**
     * Uses the same sprite as markCell but with startDelay 10, and the board value is not changed.
     */
    private static void markCellDelayed(int cellIndex) {
        if (board[cellIndex] == 26) {
            return;
        }
        int cellX = boardX + tileOffsetX[cellIndex];
        int cellY = boardY + tileOffsetY[cellIndex];
        Sprite2 spr = new Sprite2(1, new int[]{2}, sprites[34], cellX, cellY);
        spr.startDelay = 10;
        addObject(spr);
    }

    // =========================================================================
    // Game loop implementation
    // =========================================================================

    private static void updateLevelWonSweep() {
        subStateFrame++;
        if (subStateFrame == 1) {
            firstSelected = -1;
        }
        if (subStateFrame == 1) {
            playSoundEffect(9);
        }
        // Frame 1 adds levelMoney to storyMoneyTotal in auto-play, and to quickPlayMoneyTotal otherwise.
        if (subStateFrame == 1 && goalReached && storyMode) {
            storyMoneyTotal += levelMoney;
            computeRewardTier();
            cityCompleted = recordLevelResult();
            syncRecordStore(true);
        } else if (subStateFrame == 1 && goalReached && !storyMode) {
            quickPlayMoneyTotal += levelMoney;
        }
        if (subStateFrame < 2) {
            return;
        }
        if (subStateFrame < 100) {
            // walks the board from both ends at once: a cell and its mirror
            int step = subStateFrame - 2;
            int col = step % boardCols;
            int row = step / boardCols;
            int firstCell = col + row * 7;
            int mirrorCell = boardCols - col - 1 + (boardHeight - row - 1) * 7;
            if (firstCell <= mirrorCell) {
                openCell(firstCell);
                openCell(mirrorCell);
                markCellDelayed(firstCell);
                markCellDelayed(mirrorCell);
            }
            int lagged;
            // This clearing pass follows the reset pass 18 frames behind, over the same cell
            // order. When the mirror index drops below the first index, the two ends have crossed
            // and the walk is over. On a 7x7 board that happens at lagged step 25, which is frame
            // 45. The jump to 203, or to 214 when playMode is 8, then leads on to frames 215 and
            // 216.
            if ((lagged = subStateFrame - 2 - 18) >= 0) {
                int lagCol = lagged % boardCols;
                int lagRow = lagged / boardCols;
                int first = lagCol + lagRow * 7;
                int mirror;
                if ((mirror = boardCols - lagCol - 1 + (boardHeight - lagRow - 1) * 7) < first) {
                    if (playMode != 8) {
                        subStateFrame = 203;
                        return;
                    }
                    subStateFrame = 214;
                    return;
                }
                stoneLayers[first] = 0;
                stoneLayers[mirror] = 0;
                displayTypes[first] = -1;
                displayTypes[mirror] = -1;
                return;
            }
        } else if (subStateFrame == 215) {
            if (goalReached) {
                clearObjects();
                return;
            }
        } else if (subStateFrame == 216) {
            changeSubState(46);
            subStateFrame = 0;
        }
    }

    private static void updateTimeUpSweep() {
        subStateFrame++;
        if (subStateFrame == 1) {
            cityCompleted = false;
            if (playMode == 0) {
                for (int i = 0; i < 49; i++) {
                    // Cells with a score from 0 to 4 become 26, the same value loadPuzzleLevel gives
                    // cells outside the level area. Cells with -1 are skipped.
                    if (cellItems[i] != -1 && cellItems[i] < 5) {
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
        if (playMode == 0) {
            if (subStateFrame == 4) {
                for (int i = 0; i < 49; i++) {
                    if (cellItems[i] != -1 && cellItems[i] < 5) {
                        int value = cellItems[i];
                        int ox = TILE_SIZE * (i % 7);
                        int oy = TILE_SIZE * (i / 7);
                        // Adding 16, half of TILE_SIZE, places the sprite at the tile centre.
                        int centerX = ox + (boardX + 16);
                        int centerY = oy + (boardY + 16);
                        insertObject(new Sprite2(5, new int[]{centerX, centerY, value, 100, 0}, sprites[33], centerX, centerY), 90);
                    }
                }
            }
        } else if (subStateFrame >= 2 && subStateFrame < 30) {
            // Frames 2 to 29 give 28 steps. On a 7x7 board the ends meet at step 24 (cell 24), so
            // any board up to 7x7 is fully covered.
            int step = subStateFrame - 2;
            int col = step % boardCols;
            int row = step / boardCols;
            int firstCell = col + row * 7;
            int mirrorCell = boardCols - col - 1 + (boardHeight - row - 1) * 7;
            if (firstCell <= mirrorCell) {
                markCell(firstCell);
                markCell(mirrorCell);
            }
            // subStateFrame is at least 2 here, so this block always runs. Each pair marked above is
            // cleared on the same frame.
            if ((step = subStateFrame - 2) >= 0) {
                col = step % boardCols;
                row = step / boardCols;
                firstCell = col + row * 7;
                if ((mirrorCell = boardCols - col - 1 + (boardHeight - row - 1) * 7) < firstCell) {
                    return;
                }
                stoneLayers[firstCell] = 0;
                stoneLayers[mirrorCell] = 0;
                displayTypes[firstCell] = -1;
                displayTypes[mirrorCell] = -1;
            }
        }
        if (subStateFrame == 30) {
            selectedIndex = 1;
            setState(2);
            changeMenu(levelFailedMenu);
        }
    }

    /** Leaves the result screen: ends the run in auto-play, otherwise shows the status screen. */
    private static void leaveResults() {
        if (storyMode) {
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
        subStateFrame++;
        redrawFlag = -1;
        if (storyMode && subStateFrame == 1 && resultHighlight > 0) {
            playSoundEffect(18);
        }
        // The screen is left only after at least 10 frames and a key press. While waiting, a
        // dialog queued by the previous pass is opened by setting key 21 and restarting the count.
        if (subStateFrame < 10 || keysPressed == 0) {
            if (trophyPopupPending) {
                trophyPopupPending = false;
                redrawFlag = -1;
                backBufferDirty = -1;
                subStateFrame = 0;
                changeSubState(21);
            }
            return;
        }
        stopSound();
        resetTileCounts();
        if (!storyMode) {
            redrawFlag = -1;
            backBufferDirty = -1;
            subStateFrame = 0;
            determineAchievementToShow();
            // Levels other than 0 and 64 queue a dialog for the next tick instead of leaving at
            // once.
            if (pendingAchievement != 0 && pendingAchievement != 64) {
                trophyPopupPending = true;
                return;
            }
            leaveResults();
            return;
        }
        // In auto-play, an unlockedPicture of -1 leaves straight away.
        if (unlockedPicture == -1) {
            leaveResults();
            return;
        }
        redrawFlag = -1;
        backBufferDirty = -1;
        subStateFrame = 0;
        determineAchievementToShow();
        if (pendingAchievement >= 65 && rewardPopupPage == 0) {
            openStoryScreen(1);
        }
    }

    // =========================================================
    // Drawing
    // =========================================================

    private static void paintLevelResults(Graphics screen) {
        // backBufferDirty rebuilds the ranking and its text. redrawFlag separately repaints the
        // background and the tiles.
        if (backBufferDirty != 0) {
            backBufferDirty = 0;
            for (int i = 0; i < 6; i++) {
                rankIndex[i] = i;
            }
            // bubble sort of the six entries by hit count, highest first
            boolean sorted;
            do {
                sorted = true;
                // Swaps only happen on a strict less-than, so equal counts keep their index order.
                for (int i = 0; i < 5; i++) {
                    if (levelColorCounts[rankIndex[i]] < levelColorCounts[rankIndex[i + 1]]) {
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
            while (rankCount > 0 && levelColorCounts[rankIndex[rankCount - 1]] == 0) {
                rankCount--;
            }
            drawMenuBackground();
            drawTextBox(screenGraphics, 74, 173, true, fontSprite, getString(86), true);
            lineY = dialogTop + 10;
            lineIndex = 0;
            // This row shifts right 32 pixels while resultHighlight is positive.
            int colOffset = resultHighlight > 0 ? 32 : 0;
            if (storyMode) {
                // Rows are 17 pixels apart. lineIndex only advances when a row is drawn, so the
                // rows below move up when this one is skipped.
                drawOffsetRow(colOffset, lineY + lineIndex * 17, 105, formatCurrency(levelMoney));
                lineIndex++;
            } else if (playMode != 4) {
                drawOffsetRow(colOffset, lineY + lineIndex * 17, 105, formatCurrency(levelMoney));
                lineIndex++;
            }
            if (storyMode) {
                fontSprite.drawString(screenGraphics, getString(106), 22, lineY + lineIndex * 17, 0x4 | 0x10);
                fontSprite.drawString(screenGraphics, formatCurrency(storyMoneyTotal), 218, lineY + lineIndex * 17, 0x8 | 0x10);
            } else {
                fontSprite.drawString(screenGraphics, getString(106), 22, lineY + lineIndex * 17, 0x4 | 0x10);
                fontSprite.drawString(screenGraphics, formatCurrency(quickPlayMoneyTotal), 218, lineY + lineIndex * 17, 0x8 | 0x10);
            }
            lineIndex++;
            drawInfoRow(lineY + lineIndex * 17, 104,
                    new String(numberBytes, 0, formatNumber(levelTilesCleared, 10, -1)));
            lineIndex++;
            drawInfoRow(lineY + lineIndex * 17, 107,
                    new String(numberBytes, 0, formatNumber(multiBlockTurns, 10, -1)));
            lineIndex++;
            drawInfoRow(lineY + lineIndex * 17, 88,
                    new String(numberBytes, 0, formatNumber(maxBlockCount, 10, -1)));
            lineIndex++;
            drawInfoRow(lineY + lineIndex * 17, 89,
                    new String(numberBytes, 0, formatNumber(levelBestChain, 10, -1)));
            lineIndex++;
            for (int rank = 0; rank < rankCount; rank++) {
                // Spreads the entries evenly over 240 pixels. With 3 entries, x is 60, 120 and
                // 180.
                int columnX = (rank + 1) * 240 / (rankCount + 1);
                fontSprite.drawString(screenGraphics, Integer.toString(levelColorCounts[rankIndex[rank]]), columnX,
                        lineY + 10 + 136 + 0, 0x1 | 0x10);
            }
        }
        if (redrawFlag != 0) {
            redrawFlag = 0;
            screen.drawImage(backgroundImage, 0, 0, 0);
            drawLabel(screen, fontSprite, getString(78), 1);
            for (int rank = 0; rank < rankCount; rank++) {
                int columnX = (rank + 1) * 240 / (rankCount + 1);
                drawTile(screen, rankIndex[rank], columnX, lineY + 10 + 119 + 0, true);
            }
        }
    }

    private static void drawCollectionPage() {
        String pageText = getString(212);
        // Bit 0x40 of earnedTrophyMask treats every picture as done.
        if (categorySixProgress[infoPage] == 1 || (earnedTrophyMask & 0x40) != 0) {
            pageText = getString(213 + infoPage);
        }
        drawPanelWithIcon(screenGraphics, 160, 232, fontSprite, getString(infoTitleId),
                fontSprite, pageText, 216, 3, sprites[36],
                15, false, 10, infoPage + 1, infoPageCount);
        int y = dialogTop + 10;
        for (int i = 0; i < 15; i++) {
            if (categorySixProgress[i] == 1 || (earnedTrophyMask & 0x40) != 0) {
                sprites[36].drawFrame(screenGraphics, 16 + i, 120, y + 3, 0, 0, 0);
            }
        }
        // Drawn after the loop so that the selected frame lies over the done marks.
        sprites[36].drawFrame(screenGraphics, 31 + infoPage, 120, y + 3, 0, 0, 0);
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
        // row. readPos only advances inside the area.
        byte[] levelData = getResourceData(category4Level, false);
        closeLibrary();
        boardCols = levelData[0];
        boardHeight = levelData[1];
        if (boardCols > 7) boardCols = 7;
        if (boardHeight > 7) boardHeight = 7;
        colorCount = 6;
        int readPos = 2;
        maxRevealCount = 0;
        for (int row = 0, i = 0; row < 7; row++) {
            for (int col = 0; col < 7; col++, i++) {
                cellMoveDelay[i] = 0;
                stoneLayers[i] = 1;
                cellRevealCount[i] = 0;
                if (col >= boardCols || row >= boardHeight) {
                    board[i] = 26;
                } else {
                    board[i] = levelData[readPos++] & 0xff;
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
                tileOffsetX[i] = col * TILE_SIZE;
                tileOffsetY[i] = row * TILE_SIZE;
                targetX[i] = col * TILE_SIZE;
                targetY[i] = row * TILE_SIZE;
                displayTypes[i] = board[i];
                cellBakeState[i] = 2;
            }
        }
        // Starts at -1 so that the first saveUndoState writes row 0.
        undoIndex = -1;
        savedIndex = -1;
        boardChanged = true;
        movesValid = false;
        possibleMoves = 0;
        levelMoney = 0;
        levelIndex = category4Level;
        levelCols = boardCols;
        levelRows = boardHeight;
        // This is the last pixel of the grid. For example, 5 columns give 32 * 5 - 1 = 159.
        boardPixelWidth = TILE_SIZE * levelCols - 1;
        boardPixelHeight = TILE_SIZE * levelRows - 1;
    }

    // =========================================================
    // Undo / Redo
    // =========================================================

    private static void handleUndoRedo() {
        // Undo and redo only work when playMode is 4. Key bit 0x2 steps back and bit 0x8 steps
        // forward. Back stops at row 0, and forward stops at savedIndex, the last row written.
        if (playMode != 4) return;
        if ((keysPressed & 0x2) != 0) {
            if (undoIndex <= 0) return;
            movesMade--;
            undoIndex--;
        } else {
            if ((keysPressed & 0x8) == 0) return;
            if (undoIndex == savedIndex) return;
            movesMade++;
            undoIndex++;
        }
        // The restore must read the same slots saveUndoState writes: 0 to 13 are single fields, 14 to
        // 19 are colorClearTotals, and 20 to 25 are levelColorCounts.
        for (int i = 0; i < 49; i++) {
            board[i] = savedTiles[undoIndex][i];
        }
        totalTilesCleared = savedStats[undoIndex][0];
        bestBlocksPerTurn = savedStats[undoIndex][1];
        bestChain = savedStats[undoIndex][2];
        areaBlastCount = savedStats[undoIndex][3];
        specialSwapCount = savedStats[undoIndex][4];
        bestTilesPerTurn = savedStats[undoIndex][5];
        threeTileRuns = savedStats[undoIndex][6];
        fourTileRuns = savedStats[undoIndex][7];
        fiveTileRuns = savedStats[undoIndex][8];
        levelTilesCleared = savedStats[undoIndex][9];
        turnTiles = savedStats[undoIndex][10];
        multiBlockTurns = savedStats[undoIndex][11];
        maxBlockCount = savedStats[undoIndex][12];
        levelBestChain = savedStats[undoIndex][13];
        for (int i = 0; i < 6; i++) {
            colorClearTotals[i] = savedStats[undoIndex][14 + i];
            levelColorCounts[i] = savedStats[undoIndex][20 + i];
        }
        subStateFrame = 0;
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
        savedStats[undoIndex][0] = totalTilesCleared;
        savedStats[undoIndex][1] = bestBlocksPerTurn;
        savedStats[undoIndex][2] = bestChain;
        savedStats[undoIndex][3] = areaBlastCount;
        savedStats[undoIndex][4] = specialSwapCount;
        savedStats[undoIndex][5] = bestTilesPerTurn;
        savedStats[undoIndex][6] = threeTileRuns;
        savedStats[undoIndex][7] = fourTileRuns;
        savedStats[undoIndex][8] = fiveTileRuns;
        savedStats[undoIndex][9] = levelTilesCleared;
        savedStats[undoIndex][10] = turnTiles;
        savedStats[undoIndex][11] = multiBlockTurns;
        savedStats[undoIndex][12] = maxBlockCount;
        savedStats[undoIndex][13] = levelBestChain;
        for (int i = 0; i < 6; i++) {
            savedStats[undoIndex][14 + i] = colorClearTotals[i];
            savedStats[undoIndex][20 + i] = levelColorCounts[i];
        }
        savedIndex = undoIndex;
        boardChanged = false;
    }

    // =========================================================
    // Bottom labels
    // =========================================================

    /** Draws the two bottom labels unless the sub-state is 6 or 7. */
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
                    boardX + tileOffsetX[firstSelected] + 16,
                    boardY + tileOffsetY[firstSelected] + 16,
                    false);
        }
        if (secondSelected != -1) {
            drawTile(screen,
                    board[secondSelected],
                    boardX + tileOffsetX[secondSelected] + 16,
                    boardY + tileOffsetY[secondSelected] + 16,
                    false);
        }
        if (unmatchedTiles == 0) {
            selectorShown = false;
        } else {
            selectorShown = true;
        }
        paintObjects(screen);
        drawBannerSprite(screen);
        backBufferDirty = 0;
    }

    // =========================================================
    // Playing loop
    // =========================================================

    private static void updateMemoryRound() {
        if (!goalReached) {
            // One elapsedSec step and one timeLeft step pass every 12 ticks. The count stops once
            // goalReached is set.
            secondTicks++;
            if (secondTicks >= 12) {
                secondTicks = 0;
                elapsedSec++;
                timeLeft--;
            }
            subStateFrame++;
            applyQueuedMoves();

            // On a select key, turn up the cell under the cursor
            if ((keysPressed & 0x4020) != 0) {
                if (firstSelected == -1 || secondSelected == -1) {
                    int cellIdx = cursorCol + cursorRow * 7;
                    // Only a face-down cell (25) that is not already picked can be chosen, so a
                    // pair is always two different cells.
                    if (board[cellIdx] == 25 && cellIdx != firstSelected && cellIdx != secondSelected) {
                        playSoundEffect(4);
                        subStateFrame = 0;
                        addObject(new Sprite2(1, new int[]{3}, sprites[34],
                                boardX + tileOffsetX[cellIdx], boardY + tileOffsetY[cellIdx]));

                        if (firstSelected == -1) {
                            firstSelected = cellIdx;
                        } else {
                            secondSelected = cellIdx;
                        }
                        if (firstSelected == secondSelected) {
                            firstSelected = -1;
                            secondSelected = -1;
                        }
                    }
                }

                // Only the press that picks the second cell counts: a pick sets subStateFrame to 0.
                if (firstSelected != -1 && secondSelected != -1 && subStateFrame == 0) {
                    attemptCount++;
                }
            }
            // This fakes a finished round. Attempts are set equal to pairs, which gives 100
            // percent. Setting subStateFrame to 10 sends it to the finish check on this same tick.
            if (secretCodeEntered) {
                secretCodeStep = 0;
                subStateFrame = 10;
                unmatchedTiles = 0;
                matchedCount = boardCols * boardHeight;
                attemptCount = boardCols * boardHeight / 2;
                categoryFiveProgress[category5Level] = 1;
            }
        } else {
            subStateFrame++;
        }
        // Frame 2 shows the faces of the picked tiles, frame 6 compares them, and frame 10 turns a
        // mismatch back. Every new pick sets subStateFrame to 0, which restarts this timing.
        if (subStateFrame == 2) {
            if (firstSelected != -1) board[firstSelected] = cellHits[firstSelected];
            if (secondSelected != -1) board[secondSelected] = cellHits[secondSelected];
        }
        if (subStateFrame == 6 && firstSelected != -1 && secondSelected != -1) {
            if (cellHits[firstSelected] == cellHits[secondSelected]) {
                playSoundEffect(7);
                addObject(new Sprite2(1, new int[]{0}, sprites[39 + cellHits[firstSelected]], boardX + tileOffsetX[firstSelected] + 16, boardY + tileOffsetY[firstSelected] + 16));
                insertObject(new Sprite2(1, new int[]{0, cellHits[firstSelected]}, bonusSprite, boardX + tileOffsetX[firstSelected] + 16, boardY + tileOffsetY[firstSelected] + 16), 1);
                addObject(new Sprite2(1, new int[]{0}, sprites[39 + cellHits[secondSelected]], boardX + tileOffsetX[secondSelected] + 16, boardY + tileOffsetY[secondSelected] + 16));
                addObject(new Sprite2(1, new int[]{0, cellHits[secondSelected]}, bonusSprite, boardX + tileOffsetX[secondSelected] + 16, boardY + tileOffsetY[secondSelected] + 16));
                // Bit 0x8000 keeps a matched cell from equalling 25, so it can never be picked
                // again.
                board[firstSelected] |= 0x8000;
                board[secondSelected] |= 0x8000;
                // Repaint the matched tiles
                sprites[34].drawFrame(screenGraphics, 9, boardX + tileOffsetX[firstSelected], boardY + tileOffsetY[firstSelected], 0, 0, 0);
                sprites[34].drawFrame(screenGraphics, 9, boardX + tileOffsetX[secondSelected], boardY + tileOffsetY[secondSelected], 0, 0, 0);
                if (memoryPicture != null) {
                    // This turns a 7-wide index into a boardCols-wide piece index. For example,
                    // cell 9 on a 5-wide board is column 2, row 1, which is piece 7.
                    int firstPiece = firstSelected % 7 + firstSelected / 7 * boardCols;
                    memoryPicture.drawPiece(screenGraphics, firstPiece, boardX + tileOffsetX[firstSelected], boardY + tileOffsetY[firstSelected], 0);
                    int secondPiece = secondSelected % 7 + secondSelected / 7 * boardCols;
                    memoryPicture.drawPiece(screenGraphics, secondPiece, boardX + tileOffsetX[secondSelected], boardY + tileOffsetY[secondSelected], 0);
                }
                unmatchedTiles -= 2;
                matchedCount += 2;
                firstSelected = -1;
                secondSelected = -1;
            } else {
                playSoundEffect(6);
            }
        }
        if (subStateFrame == 10) {
            // This check comes before the mismatch step. After the return, subStateFrame keeps
            // counting through the goalReached branch and reaches the cleanup at frame 12.
            if (unmatchedTiles == 0) {
                goalReached = true;
                categoryFiveProgress[category5Level] = 1;
                // Pairs times 100, divided by attempts. A 4x4 board has 8 pairs, so 10 attempts
                // give 80. Zero attempts give 0 instead of dividing by zero. bestMemoryPercent is only
                // updated outside auto-play.
                int percent = (attemptCount == 0) ? 0 : boardCols * boardHeight / 2 * 100 / attemptCount;
                if (!storyMode && percent > bestMemoryPercent) {
                    bestMemoryPercent = percent;
                }
                int curScore = 0;
                return;
            }
            if (firstSelected != -1 && secondSelected != -1 && cellHits[firstSelected] != cellHits[secondSelected]) {
                board[firstSelected] = 25;
                board[secondSelected] = 25;
                displayTypes[firstSelected] = -1;
                displayTypes[secondSelected] = -1;
                firstSelected = -1;
                secondSelected = -1;
            }
        }
        if (unmatchedTiles == 0 && subStateFrame == 12) {
            if (memoryPicture != null) memoryPicture = null;
            syncRecordStore(true);
            subStateFrame = 0;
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
        backBufferDirty = -1;
        timerStartSec = elapsedSec;
        resetInput(0);
        subStateFrame = 0;
        changeSubState(35);
        firstSelected = -1;
        secondSelected = -1;
        resultHighlight = 0;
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
                colorCount = 3;
                break;
            case 2:
            case 3:
                boardCols = 5;
                boardHeight = 4;
                colorCount = 3;
                break;
            case 4:
            case 5:
                boardCols = 4;
                boardHeight = 5;
                colorCount = 3;
                break;
            case 6:
            case 7:
                boardCols = 4;
                boardHeight = 6;
                colorCount = 3;
                break;
            case 8:
            case 9:
                boardCols = 6;
                boardHeight = 4;
                colorCount = 4;
                break;
            case 10:
            case 11:
                boardCols = 6;
                boardHeight = 6;
                colorCount = 4;
                break;
            case 12:
            case 13:
                boardCols = 7;
                boardHeight = 6;
                colorCount = 4;
                break;
            case 14:
                boardCols = 6;
                boardHeight = 7;
                colorCount = 5;
                break;
            default:
                break;
        }
        memoryPicture = null;
        selectCell(0, 0);
        secondTicks = 0;
        goalReached = false;
        attemptCount = 0;
        int cellCount;
        unmatchedTiles = cellCount = boardCols * boardHeight;
        matchedCount = 0;
        // All 49 cells start face-down (25), including cells outside the active area.
        for (int i = 0; i < 49; i++) {
            board[i] = 25;
            cellHits[i] = 0;
            tileOffsetX[i] = TILE_SIZE * (i % 7);
            tileOffsetY[i] = TILE_SIZE * (i / 7);
            targetX[i] = tileOffsetX[i];
            targetY[i] = tileOffsetY[i];
        }
        // deal each tile type to two neighbouring cells
        for (int k = 0; k < cellCount; k += 2) {
            // Pair k / 2 takes type colorOrder[(k / 2) % colorCount]. Its cells are k and k + 1 in
            // boardCols-wide order, which can wrap to the next row: with 5 columns, k = 4 gives
            // cells 4 and 7.
            int value = colorOrder[k / 2 % colorCount];
            int col = k % boardCols;
            int row = k / boardCols;
            cellHits[col + row * 7] = value;
            col = (k + 1) % boardCols;
            row = (k + 1) / boardCols;
            cellHits[col + row * 7] = value;
        }
        // This makes 2 * cellCount swaps at cells picked through randomInt(boardCols) and
        // randomInt(boardHeight). Swaps only move values around, so each type still fills an even
        // number of cells.
        for (int k = 2 * cellCount; k > 0; k--) {
            int firstCell = randomInt(boardCols) + randomInt(boardHeight) * 7;
            int secondCell = randomInt(boardCols) + randomInt(boardHeight) * 7;
            int swapValue = cellHits[firstCell];
            cellHits[firstCell] = cellHits[secondCell];
            cellHits[secondCell] = swapValue;
        }
        for (int i = 0; i < 49; i++) {
            stoneLayers[i] = 1;
            cellBakeState[i] = 2;
        }
    }

    private static void startMemoryRound() {
        setUpMemoryRound();
        levelMoney = 0;
        layoutBoard();
    }

    private static void paintMemoryResults(final Graphics graphics) {
        // The flag is cleared first so the results are drawn into screenGraphics once per request;
        // endScreen sets it again.
        if (backBufferDirty != 0) {
            backBufferDirty = 0;
            int percent;
            if (attemptCount == 0) {
                percent = 0;
            }
            else {
                // This is half the cell count, truncated, times 100, divided by attemptCount. On a
                // 7 by 7 board with 30 attempts, 24 * 100 / 30 = 80%. The zero check avoids
                // dividing by zero.
                percent = boardCols * boardHeight / 2 * 100 / attemptCount;
            }
            // Automatic play never sets a new best.
            if (!storyMode && percent > bestMemoryPercent) {
                bestMemoryPercent = percent;
            }
            drawMenuBackground();
            lineIndex = 0;
            drawTextBox(screenGraphics, 133, 54, true, fontSprite, getString(86), true);
            lineY = dialogTop + 10;
            // Rows sit 17 pixels apart, starting at dialogTop + 10.
            drawInfoRow(lineY + lineIndex * 17, 182, percent + "%");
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
        // panelCenterY and panelHomeY must be set before setPanelMode, which copies panelHomeY into panelCenterY.
        // panelFullHeight is 0 at this point, so the panel height also starts at 0.
        needsRedraw = true;
        saveOnClose = false;
        transitionPhase = 1;
        screenType = screen;
        phaseTimer = 0;
        overlayBlocking = false;
        panelFullHeight = 0;
        panelCenterY = 171;
        panelHomeY = panelCenterY;
        setPanelMode(5, 5);
        panelBodyText = "";
        panelHeading = "";
        footerText = getString(78);
        // -1 means no icon, for both iconIndex and secondaryIcon.
        secondaryIcon = (iconIndex = -1);
        alignment = 3;
        delayCounter = 0;
        textLines = null;
        resetInput(0);
    }

    private static void startScreen(final int screen) {
        initScreen(screen);
        // Set after initScreen because initScreen clears it.
        overlayBlocking = true;
    }

    private static void setDelay(final int delayTicks) {
        // delayReset keeps the start value so screen type 4 can restart the count for every page.
        delayReset = (delayCounter = delayTicks);
        resetInput(0);
    }

    private static void setPanelTitle(final String title) {
        panelBodyText = title;
    }

    private static void setPageTexts(final String[] texts) {
        pageTexts = texts;
        panelPage = 0;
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
            System.arraycopy(fontSprite.layoutLine(panelBodyText, textWidth), 0, textLines, 0, 100);
            return;
        }
        textLines = new short[100];
        System.arraycopy(fontSprite.layoutLine(pageTexts[panelPage], textWidth), 0, textLines, 0, 100);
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
        panelFullHeight = 0;
        if (screenType != 2 && screenType != 4) {
            loadTextLines();
            int textHeight;
            // Entry 0 is the line count. The vertical extent is lines times glyph height, plus 5
            // pixels between lines, plus 8; three lines of 12-pixel glyphs give 36 + 10 + 8 = 54.
            if ((textHeight = (textLines[0] - 1) * 5 + textLines[0] * (fontSprite.widths[0] & 0xFF) + 8) > panelFullHeight) {
                panelFullHeight = textHeight;
            }
        }
        else {
            final int textWidth = 206 - iconOffsetX;
            // Paged screens take the tallest page so the panel keeps one size while pages turn.
            // The line count is read from Sprite.lineOffsets after each layoutLine call.
            for (int i = 0; i < pageTexts.length; ++i) {
                fontSprite.layoutLine(pageTexts[i], textWidth);
                int textHeight;
                if ((textHeight = (Sprite.lineOffsets[0] - 1) * 5 + Sprite.lineOffsets[0] * (fontSprite.widths[0] & 0xFF) + 8) > panelFullHeight) {
                    panelFullHeight = textHeight;
                }
            }
            panelPage = 0;
        }
        // Adds 70 pixels of room for the secondary icon.
        if (secondaryIcon != -1) {
            panelFullHeight += iconOffsetY;
        }
    }

    private static void paintPanelText() {
        final int halfHeight = panelHeight / 2;
        // The style is restored so that drawing the dialog in style 1 does not change later text.
        final int savedStyle = fontSprite.currentPalette;
        fontSprite.setPalette(1);
        // Drawn at panelCenterY minus half of panelHeight, which centres the dialog on panelCenterY.
        drawDialogBox(screenGraphics, panelCenterY - halfHeight, panelHeight, true, fontSprite, panelHeading, true, false);
        fontSprite.setPalette(savedStyle);
    }

    private static void setMessage(final String message) {
        panelHeading = message;
    }

    private static void setFooter(final String footer) {
        footerText = footer;
    }

    private static void setPanelMode(final int inMode, final int outMode) {
        // panelHeight is copied from panelFullHeight here, so computePanelTargetHeight must run first for
        // modes 1 to 5. Mode 0 grows from 4. Modes 1 and 2 slide in from 240 pixels left or right.
        // Modes 3 and 4 move panelCenterY in from -160 or 480. Mode 5 shows the panel at once.
        transitionIn = inMode;
        transitionOut = outMode;
        slideX = 0;
        switch (transitionIn) {
            case 0: {
                panelHeight = 4;
                slideX = 0;
                panelCenterY = panelHomeY;
                return;
            }
            case 1: {
                panelHeight = panelFullHeight;
                slideX = -240;
                panelCenterY = panelHomeY;
                return;
            }
            case 2: {
                panelHeight = panelFullHeight;
                slideX = 240;
                return;
            }
            case 3: {
                panelHeight = panelFullHeight;
                panelCenterY = -160;
                return;
            }
            case 4: {
                panelHeight = panelFullHeight;
                panelCenterY = 480;
                return;
            }
            case 5: {
                panelHeight = panelFullHeight;
                panelCenterY = panelHomeY;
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
                        if (panelHeight >= panelFullHeight) {
                            panelHeight = panelFullHeight;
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
                        panelCenterY += 32;
                        if (panelCenterY >= panelHomeY) {
                            panelCenterY = panelHomeY;
                            phaseTimer = 0;
                            transitionPhase = 2;
                        }
                        break;
                    }
                    case 4: {
                        panelCenterY -= 32;
                        if (panelCenterY <= panelHomeY) {
                            panelCenterY = panelHomeY;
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
                        if (keysPressed != 0) {
                            phaseTimer = 0;
                            transitionPhase = 3;
                        }
                        break;
                    }
                    case 2: {
                        if (keysPressed != 0) {
                            // Each key press turns a page. Past the last page, it stays on the
                            // last one and starts closing.
                            ++panelPage;
                            textLines = null;
                            if (panelPage == pageTexts.length) {
                                --panelPage;
                                phaseTimer = 0;
                                transitionPhase = 3;
                            }
                        }
                        break;
                    }
                    case 3: {
                        --delayCounter;
                        if (delayCounter <= 0 || keysPressed != 0) {
                            phaseTimer = 0;
                            transitionPhase = 3;
                            // Screen type 3 saves progress when it closes while saveOnClose is set.
                            if (saveOnClose) {
                                syncRecordStore(true);
                            }
                        }
                        break;
                    }
                    case 4: {
                        --delayCounter;
                        if (delayCounter <= 0 || keysPressed != 0) {
                            // The count restarts from delayReset for every page.
                            delayCounter = delayReset;
                            ++panelPage;
                            textLines = null;
                            if (panelPage == pageTexts.length) {
                                --panelPage;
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
                        panelCenterY += 32;
                        if (panelCenterY >= 480) {
                            endScreen();
                            return;
                        }
                        break;
                    }
                    case 4: {
                        panelCenterY -= 32;
                        if (panelCenterY <= -160) {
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
        int centerX = 0;
        int textWidth = 206;
        if (iconIndex != -1) {
            textWidth -= 60;
        }
        if (alignment == 3 || alignment == 6) {
            // This is the horizontal centre of the 240-pixel screen, moved by the slide and by
            // half the icon offset. For other alignments it stays 0.
            centerX = 120 + slideX;
            if (iconOffsetX != 0) {
                centerX += iconOffsetX >> 1;
            }
        }
        int textX = centerX - 10;
        if (alignment == 6) {
            int wrapWidth = 206;
            if (iconIndex != -1) {
                wrapWidth -= 60;
            }
            // Alignment 6 starts half the text width further left.
            textX -= wrapWidth >> 1;
        }
        final int textTop = panelCenterY;
        String bodyText = panelBodyText;
        if (screenType == 2 || screenType == 4) {
            bodyText = pageTexts[panelPage];
            loadTextLines();
        }
        // Static text is drawn once into screenGraphics. Paged text is drawn every frame below
        // because the page can change.
        if (needsRedraw) {
            paintPanelText();
            if (screenType != 2 && screenType != 4) {
                fontSprite.spacing = 5;
                fontSprite.drawLine(screenGraphics, bodyText, textLines, textX, textTop + 0, 0, -1, alignment);
            }
            needsRedraw = false;
        }
        graphics.drawImage(backgroundImage, 0, 0, 0);
        if (screenType == 2 || screenType == 4) {
            fontSprite.spacing = 5;
            fontSprite.drawLine(graphics, bodyText, textLines, textX, textTop + 0, 0, -1, alignment);
        }
        if (iconIndex != -1) {
            // The subtraction happens before the shift. With centerX 150 and textWidth 146, (150 - 73 -
            // 25) >> 1 = 26, plus 10 gives 36.
            final int iconX = (centerX - (textWidth >> 1) - 15 - 10 >> 1) + 10;
            drawTile(graphics, iconIndex, iconX, panelCenterY + 0, false);
            drawTileOverlay(graphics, iconIndex, iconX, panelCenterY + 0);
        }
        if (footerText != null) {
            drawLabel(graphics, fontSprite, footerText, 1);
        }
        // The clip is reset to the whole screen before the effect is drawn.
        graphics.setClip(0, 0, 240, 320);
        if (secondaryIcon != -1 && transitionPhase == 2 && secondaryIcon == 1000) {
            // Positions use 8 fraction bits. The effect runs only for secondaryIcon 1000 while the
            // panel is waiting.
            animatedPanelIcon.posX = centerX << 8;
            animatedPanelIcon.posY = panelCenterY - iconOffsetY / 2 << 8;
            animatedPanelIcon.update();
            animatedPanelIcon.paint(graphics);
        }
    }

    private static void endScreen() {
        // -1 marks no screen for isScreenActive. The nonzero flags make paintMemoryResults redraw both
        // of its parts on its next call.
        screenType = -1;
        resetInput(0);
        redrawFlag = -1;
        backBufferDirty = -1;
        for (int i = 0; i < 49; ++i) {
            cellBakeState[i] = 2;
        }
    }

    private static boolean isScreenActive() {
        return screenType != -1;
    }

    private static void addObject(final Sprite2 sprite) {
        insertObject(sprite, 0);
    }

    // Keeps the object list sorted by layer
    private static void insertObject(final Sprite2 sprite, final int layer) {
        // The list holds at most 256 objects, and further inserts are dropped silently. The scan
        // from the end stops at the first layer not above the new one, so objects on the same
        // layer keep insertion order.
        if (objectCount == 256) {
            return;
        }
        sprite.layer = layer;
        int slot;
        for (slot = objectCount; slot > 0 && objects[slot - 1].layer > layer; --slot) {}
        int j = objectCount;
        while (j > slot) {
            objects[j] = objects[j - 1];
            --j;
        }
        objects[slot] = sprite;
        ++objectCount;
    }

    private static void activateObject(final Sprite2 sprite) {
        // The guards keep activeCount equal to the number of active objects however often these
        // are called.
        if (!sprite.active) {
            sprite.active = true;
            ++activeCount;
        }
    }

    public static void deactivateObject(final Sprite2 sprite) {
        if (sprite.active) {
            sprite.active = false;
            --activeCount;
        }
    }

    private static void removeDeadObjects() {
        int removedCount = 0;
        for (int i = 0; i < objectCount; ++i) {
            // State 0 marks a dead object: it is dropped and, if active, taken off activeCount.
            // During subState 37 to 41 only state 3 objects update.
            if (objects[i].state == 0) {
                if (objects[i].active) {
                    --activeCount;
                }
                objects[i] = null;
                ++removedCount;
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
        if (removedCount <= 0) {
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
        objectCount -= removedCount;
    }

    private static void paintObjects(final Graphics graphics) {
        if (selectorShown && !hideBoard && !isScreenActive()) {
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
        lastGain = 0;
        objectCount = 0;
    }

    // Little-endian int
    private static int writeInt(final byte[] buffer, final int offset, final int value) {
        // Returns the offset just past the four bytes, so calls can be chained.
        int pos = offset;
        buffer[pos++] = (byte)(value & 0xFF);
        buffer[pos++] = (byte)(value >>> 8 & 0xFF);
        buffer[pos++] = (byte)(value >>> 16 & 0xFF);
        buffer[pos++] = (byte)(value >>> 24 & 0xFF);
        return pos;
    }

    /**
     * Each byte is masked with 0xFF so a negative byte does not sign-extend into the higher bits;
     * only the top byte sets the sign of the result.
     */
    private static int readInt(final byte[] buffer, final int offset) {
        int pos = offset;
        return (buffer[pos++] & 0xFF) | (buffer[pos++] & 0xFF) << 8 | (buffer[pos++] & 0xFF) << 16 | (buffer[pos] & 0xFF) << 24;
    }

    // Saves the progress when saving is true, otherwise loads it
    private static void syncRecordStore(final boolean saving) {
        // The record layout is fixed. The load branch must read exactly the fields, widths and
        // order the save branch writes, so adding a field means changing both. The layout takes
        // 309 bytes, so saveBufferSize must be at least 309. A smaller buffer throws, the
        // exception is caught below, and nothing is stored.
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(recordStoreName, true);
            // Only the first record in the store is used. Saving overwrites it, or adds it if the
            // store is empty, and loading reads it.
            final RecordEnumeration recordEnumeration = store.enumerateRecords(null, null, false);
            if (saving) {
                final byte[] saveData = new byte[saveBufferSize];
                int pos = 0;
                pos = writeInt(saveData, pos, elapsedSec);
                pos = writeInt(saveData, pos, totalTilesCleared);
                pos = writeInt(saveData, pos, bestBlocksPerTurn);
                pos = writeInt(saveData, pos, bestChain);
                pos = writeInt(saveData, pos, scoreI);
                pos = writeInt(saveData, pos, freePlayRecord);
                pos = writeInt(saveData, pos, lastScore);
                // This is one signed byte, so saveSlot2 loads back unchanged only within
                // -128..127. The same holds for unlockedLevelCount, currentCity, unlockBits and earnedTrophyMask.
                saveData[pos++] = (byte)saveSlot2;
                pos = writeInt(saveData, pos, lastPlayedTime);
                pos = writeInt(saveData, pos, bestMemoryPercent);
                int i = 0;
                while (i < 15) {
                    saveData[pos++] = categorySixProgress[i];
                    ++i;
                }
                // Flag byte: bit 0 is soundOn, bits 2-3 are hintMode (only its low two
                // bits survive), and bit 5 is storyDemoSeen.
                byte settingsFlags = 0;
                if (soundOn) {
                    settingsFlags = 1;
                }
                settingsFlags |= (hintMode & 0x3) << 2;
                if (storyDemoSeen) {
                    settingsFlags |= 0x20;
                }
                saveData[pos++] = settingsFlags;
                // Second flag byte: bit 0 is worldMapUnvisited and bit 1 is prologuePending.
                byte progressFlags = 0;
                if (worldMapUnvisited) {
                    progressFlags = 1;
                }
                if (prologuePending) {
                    progressFlags |= 0x2;
                }
                saveData[pos++] = progressFlags;
                pos = writeInt(saveData, pos, shownHintsSetting1);
                pos = writeInt(saveData, pos, shownHintsSetting2);
                saveData[pos++] = unlockedPictureMask;
                int j = 0;
                while (j < 6) {
                    pos = writeInt(saveData, pos, colorClearTotals[j]);
                    ++j;
                }
                pos = writeInt(saveData, pos, lineBlastCount);
                pos = writeInt(saveData, pos, areaBlastCount);
                pos = writeInt(saveData, pos, specialSwapCount);
                pos = writeInt(saveData, pos, wildcardCount);
                pos = writeInt(saveData, pos, bestTilesPerTurn);
                pos = writeInt(saveData, pos, threeTileRuns);
                pos = writeInt(saveData, pos, fourTileRuns);
                pos = writeInt(saveData, pos, fiveTileRuns);
                pos = writeInt(saveData, pos, storyMoneyTotal);
                saveData[pos++] = (byte)unlockedLevelCount;
                saveData[pos++] = (byte)currentCity;
                int k = 0;
                while (k < 64) {
                    // Two values share one byte, so each must be 0..15; for example, 3 and 5 give
                    // 0x53. On load the high half is shifted out of a signed byte, so only high
                    // values 0..7 come back unchanged.
                    saveData[pos++] = (byte)(levelCompleted[k] + (levelBestTier[k] << 4));
                    ++k;
                }
                int rotationIndex = 0;
                while (rotationIndex < 8) {
                    saveData[pos++] = rotationCounts[rotationIndex];
                    ++rotationIndex;
                }
                int groupIndex = 0;
                while (groupIndex < 16) {
                    saveData[pos++] = levelGroupUnlocked[groupIndex];
                    ++groupIndex;
                }
                saveData[pos++] = (byte)unlockBits;
                saveData[pos++] = (byte)earnedTrophyMask;
                int categoryZeroLevel = 0;
                while (categoryZeroLevel < 15) {
                    saveData[pos++] = categoryZeroProgress[categoryZeroLevel];
                    ++categoryZeroLevel;
                }
                int categoryOneLevel = 0;
                while (categoryOneLevel < 15) {
                    saveData[pos++] = categoryOneProgress[categoryOneLevel];
                    ++categoryOneLevel;
                }
                int categoryTwoLevel = 0;
                while (categoryTwoLevel < 15) {
                    saveData[pos++] = categoryTwoProgress[categoryTwoLevel];
                    ++categoryTwoLevel;
                }
                int categoryThreeLevel = 0;
                while (categoryThreeLevel < 15) {
                    saveData[pos++] = categoryThreeProgress[categoryThreeLevel];
                    ++categoryThreeLevel;
                }
                int categoryFourLevel = 0;
                while (categoryFourLevel < 15) {
                    saveData[pos++] = categoryFourProgress[categoryFourLevel];
                    ++categoryFourLevel;
                }
                int categoryFiveLevel = 0;
                while (categoryFiveLevel < 15) {
                    saveData[pos++] = categoryFiveProgress[categoryFiveLevel];
                    ++categoryFiveLevel;
                }
                // The returned offset is dropped because the quickPlayMoneyTotal is the last field.
                writeInt(saveData, pos, quickPlayMoneyTotal);
                if (recordEnumeration.hasNextElement()) {
                    store.setRecord(recordEnumeration.nextRecordId(), saveData, 0, saveData.length);
                }
                else {
                    store.addRecord(saveData, 0, saveData.length);
                }
            }
            else {
                // Without a record, the defaults from resetSavedProgress stand and progressLoaded stays true.
                // With a record, progressLoaded stays false until earnedTrophyMask has been read. A record
                // that ends before that point throws, is caught below, and leaves progressLoaded false
                // while keeping the fields already read.
                resetSavedProgress();
                progressLoaded = true;
                if (recordEnumeration.hasNextElement()) {
                    progressLoaded = false;
                    final byte[] record = store.getRecord(recordEnumeration.nextRecordId());
                    int pos = 0;
                    // readInt does not advance the offset, so each call is followed by its own +=
                    // 4.
                    elapsedSec = readInt(record, pos);
                    pos += 4;
                    totalTilesCleared = readInt(record, pos);
                    pos += 4;
                    bestBlocksPerTurn = readInt(record, pos);
                    pos += 4;
                    bestChain = readInt(record, pos);
                    pos += 4;
                    scoreI = readInt(record, pos);
                    pos += 4;
                    freePlayRecord = readInt(record, pos);
                    pos += 4;
                    lastScore = readInt(record, pos);
                    pos += 4;
                    saveSlot2 = record[pos++];
                    lastPlayedTime = readInt(record, pos);
                    pos += 4;
                    bestMemoryPercent = readInt(record, pos);
                    pos += 4;
                    int categorySixLevel = 0;
                    while (categorySixLevel < 15) {
                        categorySixProgress[categorySixLevel] = record[pos++];
                        ++categorySixLevel;
                    }
                    final byte settingsFlags = record[pos++];
                    soundOn = ((settingsFlags & 0x1) != 0x0);
                    hintMode = (settingsFlags >> 2 & 0x3);
                    storyDemoSeen = ((settingsFlags & 0x20) != 0x0);
                    final byte progressFlags = record[pos++];
                    worldMapUnvisited = ((progressFlags & 0x1) != 0x0);
                    prologuePending = ((progressFlags & 0x2) != 0x0);
                    shownHintsSetting1 = readInt(record, pos);
                    pos += 4;
                    shownHintsSetting2 = readInt(record, pos);
                    pos += 4;
                    unlockedPictureMask = record[pos++];
                    int colorIndex = 0;
                    while (colorIndex < 6) {
                        colorClearTotals[colorIndex] = readInt(record, pos);
                        pos += 4;
                        ++colorIndex;
                    }
                    lineBlastCount = readInt(record, pos);
                    pos += 4;
                    areaBlastCount = readInt(record, pos);
                    pos += 4;
                    specialSwapCount = readInt(record, pos);
                    pos += 4;
                    wildcardCount = readInt(record, pos);
                    pos += 4;
                    bestTilesPerTurn = readInt(record, pos);
                    pos += 4;
                    threeTileRuns = readInt(record, pos);
                    pos += 4;
                    fourTileRuns = readInt(record, pos);
                    pos += 4;
                    fiveTileRuns = readInt(record, pos);
                    pos += 4;
                    storyMoneyTotal = readInt(record, pos);
                    pos += 4;
                    unlockedLevelCount = record[pos++];
                    currentCity = record[pos++];
                    int level = 0;
                    while (level < 64) {
                        levelCompleted[level] = (byte)(record[pos] & 0xF);
                        levelBestTier[level] = (byte)(record[pos++] >> 4);
                        ++level;
                    }
                    int rotationIndex = 0;
                    while (rotationIndex < 8) {
                        rotationCounts[rotationIndex] = record[pos++];
                        ++rotationIndex;
                    }
                    int groupIndex = 0;
                    while (groupIndex < 16) {
                        levelGroupUnlocked[groupIndex] = record[pos++];
                        ++groupIndex;
                    }
                    unlockBits = record[pos++];
                    earnedTrophyMask = record[pos++];
                    progressLoaded = true;
                    int categoryZeroLevel = 0;
                    while (categoryZeroLevel < 15) {
                        categoryZeroProgress[categoryZeroLevel] = record[pos++];
                        ++categoryZeroLevel;
                    }
                    int categoryOneLevel = 0;
                    while (categoryOneLevel < 15) {
                        categoryOneProgress[categoryOneLevel] = record[pos++];
                        ++categoryOneLevel;
                    }
                    int categoryTwoLevel = 0;
                    while (categoryTwoLevel < 15) {
                        categoryTwoProgress[categoryTwoLevel] = record[pos++];
                        ++categoryTwoLevel;
                    }
                    int categoryThreeLevel = 0;
                    while (categoryThreeLevel < 15) {
                        categoryThreeProgress[categoryThreeLevel] = record[pos++];
                        ++categoryThreeLevel;
                    }
                    int categoryFourLevel = 0;
                    while (categoryFourLevel < 15) {
                        categoryFourProgress[categoryFourLevel] = record[pos++];
                        ++categoryFourLevel;
                    }
                    int categoryFiveLevel = 0;
                    while (categoryFiveLevel < 15) {
                        categoryFiveProgress[categoryFiveLevel] = record[pos++];
                        ++categoryFiveLevel;
                    }
                    quickPlayMoneyTotal = readInt(record, pos);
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
            if (store != null) {
                store.closeRecordStore();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Queues a hint for the given event, unless it was already shown or is already queued
	 */
	private static void queueHint(int hintCode) {
		// hintMode 0 turns hints off. Mode 1 checks shownHintsSetting1 and other modes shownHintsSetting2 for hints
		// already shown.
		if (hintMode == 0) {
			return;
		}
		int shownMask;
		if (hintMode == 1) {
			shownMask = shownHintsSetting1;
		} else {
			shownMask = shownHintsSetting2;
		}

		int hintMask = 0;

		// Tests run in this order, so an event matching several bit groups queues only the first
		// hint type.
		if (hintCode == 21) {
			if ((shownMask & 4) == 0) {
				hintMask = 4;
			}
		} else if ((hintCode & 0x80) != 0) {
			if ((shownMask & 8) == 0) {
				hintMask = 8;
			}
		} else if ((hintCode & 0xf00) != 0) {
			if ((shownMask & 32) == 0) {
				hintMask = 32;
			}
		} else if ((hintCode & 0x1000) != 0) {
			if ((shownMask & 16) == 0) {
				hintMask = 16;
			}
		}

		if (hintMask == 0) {
			return;
		}

		// At most one entry per type is queued, which limits the queue to four entries.
		for (int k = 0; k < queuedHintCount; k++) {
			if (hintTypes[k] == hintMask) {
				return;
			}
		}

		hintTypes[queuedHintCount] = hintMask;
		hintCodes[queuedHintCount] = hintCode;
		queuedHintCount++;
	}

	/**
	 * Shows the most recently queued hint (last in, first out); queuedHintCount must be above zero. The
	 * type is marked in both masks, so it is not queued again in either mode.
	 */
	private static void showNextHint() {
		queuedHintCount--;

		String[] pages = new String[2];
		int titleId = -1;
		if (hintTypes[queuedHintCount] == 4) {
			pages[0] = getString(198);
			pages[1] = getString(199);
			titleId = 197;
		} else if (hintTypes[queuedHintCount] == 8) {
			pages[0] = getString(195);
			pages[1] = getString(196);
			titleId = 194;
		} else if (hintTypes[queuedHintCount] == 32) {
			pages[0] = getString(192);
			pages[1] = getString(193);
			titleId = 191;
		} else if (hintTypes[queuedHintCount] == 16) {
			pages[0] = getString(189);
			pages[1] = getString(190);
			titleId = 188;
		}

		startScreen(2);
		alignment = 6;
		iconIndex = hintCodes[queuedHintCount];

		setPageTexts(pages);
		setMessage(getString(titleId));

		computePanelTargetHeight();

		shownHintsSetting1 = shownHintsSetting1 | hintTypes[queuedHintCount];
		shownHintsSetting2 = shownHintsSetting2 | hintTypes[queuedHintCount];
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
		if (playMode == 4) {
			return 25;
		}
		int pos = x + y * 7;
		// Each type's share of the board; a candidate is rejected once its count has reached that
		// share.
		int typeShare = boardHeight * boardCols / colorCount;
		boolean ok;
		int tries = 0;

		int counts[] = new int[6];
		System.arraycopy(typeCounts, 0, counts, 0, 6);
		if (playMode == 3) {
			// At playMode 3 the highlighted colour counts at half, so it can exceed the normal
			// share.
			counts[highlightColor] /= 2;
		}

		// Try up to 7 random types that neither form a match nor exceed the per-type share
		int type;
		do {
			type = colorOrder[randomInt(colorCount)];
			int old = board[pos];
			// The candidate is placed temporarily so hasMatchAt can test it, then the old value is
			// restored.
			board[pos] = type;
			ok = !hasMatchAt(x, y);

			ok &= counts[type] < typeShare;

			board[pos] = old;
			tries++;
		} while (!ok && tries < 7);

		return type;
	}

	private static void resetSavedProgress() {
		for (int i = 0; i < 6; i++) {
			colorClearTotals[i] = 0;
		}
		elapsedSec = 0;
		totalTilesCleared = 0;
		lineBlastCount = 0;
		areaBlastCount = 0;
		specialSwapCount = 0;
		wildcardCount = 0;
		bestBlocksPerTurn = 0;
		bestChain = 0;
		scoreI = 0;
		freePlayRecord = 0;
		bestTilesPerTurn = 0;
		turnTiles = 0;
		threeTileRuns = 0;
		fourTileRuns = 0;
		fiveTileRuns = 0;
		saveSlot2 = 0;
		lastScore = 0;
		storyMoneyTotal = 0;
		quickPlayMoneyTotal = 0;
		shownHintsSetting1 = 0;
		shownHintsSetting2 = 0;
		unlockBits = 0x1;
		bestMemoryPercent = 0;
		lastPlayedTime = -1;
		unlockedPictureMask = 0x0;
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
		category6Level = -1;
		categorySixProgress = new byte[15];
		for (int i = 0; i < 15; i++) {
			categorySixProgress[i] = 0x0;
		}
		unlockedLevelCount = 4;
		levelGroupUnlocked[0] = 1;
		storyDemoSeen = false;
		worldMapUnvisited = true;
		prologuePending = true;
		earnedTrophyMask = 0;
		unlockedLevelCount = 0;
		for (int i = 0; i < 64; i++) {
			levelCompleted[i] = 0;
			levelBestTier[i] = 0;
		}
		for (int i = 0; i < 8; i++) {
			rotationCounts[i] = 2;
		}
		for (int i = 0; i < 16; i++) {
			levelGroupUnlocked[i] = 0;
		}
	}

	private static void setCityLoadAction(int action) {
		cityLoadAction = action;
	}

	/**
	 * Performs one step of level loading, selected by stateFrame
	 */
	private static void updateLevelLoading() {
		int firstSheet;
		switch (stateFrame) {
			case 0:
				loadedCity = currentCity;
				prepareCityLoad(loadedCity);

				citySprites = null;
				citySprites = new Sprite[3];
				break;
			case 1:
				// An index outside 0 to 7 keeps the previous cityPackPath.
				switch (loadedCity) {
					case 0:
						cityPackPath = "/c1";
						break;
					case 1:
						cityPackPath = "/c2";
						break;
					case 2:
						cityPackPath = "/c3";
						break;
					case 3:
						cityPackPath = "/c4";
						break;
					case 4:
						cityPackPath = "/c5";
						break;
					case 5:
						cityPackPath = "/c6";
						break;
					case 6:
						cityPackPath = "/c7";
						break;
					case 7:
						cityPackPath = "/c8";
						break;
					default:
						break;
				}

				openLibrary(cityPackPath, false);
				break;
			case 2:
				citySprites[0] = new Sprite();
				citySprites[0].load(getResourceData(0, false), 0);
				if (citySprites != null) {
					citySprites[2] = null;
				}

				citySprites[2] = new Sprite();
				citySprites[2].load(getResourceData(2, false), 0);
				break;
			case 3:
				if (loadChapterSheet) {
					citySprites[1] = new Sprite();
					citySprites[1].load(getResourceData(1, false), 0);

					int frameRect[] = new int[4];
					citySprites[1].getFrameRect(frameRect, 1, 0, 0, 0, 0, 0);
					int pictureRect[] = new int[4];
					citySprites[1].getFrameRect(pictureRect, 0, 0, 0, 0, 0, 0);
					// Frame bounds have 8 fractional bits; a width of 0x1400 gives 20 pixels.
					cardPictureWidth = pictureRect[2] - pictureRect[0] >> 8;
					cardPictureHeight = pictureRect[3] - pictureRect[1] >> 8;

					if (loadedCity == 7) {
						break;
					}
				}
				break;
			case 5:
				firstSheet = 1;
				if (!loadChapterSheet) {
					firstSheet++;
				}
				// Sheet 1 is only loaded with the overlay on, so preparation then starts at sheet
				// 2. Sheet 0 is never prepared here.
				for (int i = firstSheet; i < 3; i++) {
					for (int j = 0; j < citySprites[i].paletteCount; j++) {
						citySprites[i].buildCache(j, 0, -1, -1);
					}

					citySprites[i].releaseData();
				}
				break;
			case 6:
				closeLibrary();
				break;
			case 7:
				switch (cityLoadAction) {
					case 0:
						playSoundEffect(20 + loadedCity);
						openStoryScreen(5);
						break;
					case 4:
						if (memoryPicture != null) {
							memoryPicture = null;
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
		int soundCount = 31;

		// Slots that are already loaded are skipped. A failed load leaves its slot null, and
		// playSound ignores null slots.
		for (int i = 0; i < soundCount; i++) {
			System.out.println("Load sound " + i);
			if (audioClips[i] == null) {
				try {
					byte clipData[] = getResourceData(i, false);
					audioClips[i] = new AudioClip(3, clipData, 0, clipData.length);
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

	private static void playSoundEffect(int soundIndex) {
		playSound(soundIndex, 1);
	}

	private static void playSound(int soundIndex, int repeat) {
		if (!soundOn) {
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
		if (!soundOn) {
			return;
		}

		if (currentSound >= 0) {
			audioClips[currentSound].stop();
		}

		currentSound = -1;
	}

	private static void resetInput(int lockTicks) {
		inputLock = lockTicks;
		keysHeld = 0;
		keysPressed = 0;
		keysPrevHeld = 0;
		keyPressMask = 0;
		keyReleaseMask = 0;
		keyWriteIndex = 0;
		keyCount = 0;
	}

	public final void keyPressed(int keyCode) {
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

		int mask = keyToMask(keyCode);
		keyPressMask |= mask;
		keyBuffer[keyWriteIndex] = mask;
		// The queue holds 32 entries and wraps with & 31. keyCount stops at 32, so once full the
		// oldest entries are overwritten.
		keyWriteIndex = keyWriteIndex + 1 & 31;
		if (keyCount < 32) {
			keyCount++;
		}

		lastKeyTime = System.currentTimeMillis();
	}

	public final void keyRepeated(int keyCode) {
		if (inputLock <= 0) {
			keyPressMask |= keyToMask(keyCode);
		}

	}

	/**
	 * Releases are recorded even while input is locked, so keys held through a lock do not stay
	 * stuck.
	 */
	public final void keyReleased(int keyCode) {
		keyReleaseMask |= keyToMask(keyCode);
	}

	/**
	 * Maps a key code to its input bit; unknown keys give 0
	 */
	private static int keyToMask(int keyCode) {
		switch (keyCode) {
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

		keysHeld &= ~keyReleaseMask;
		keysHeld |= keyPressMask;
		// Keeps a release pending only for keys also pressed this tick. The key then counts as
		// held for one tick and is cleared on the next, so a quick tap is not lost.
		keyReleaseMask &= keyPressMask;
		keyPressMask = 0;
		// Only keys that were not held on the previous tick count as newly pressed.
		keysPressed = keysHeld & ~keysPrevHeld;
		keysPrevHeld = keysHeld;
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
			byte dataByte = resourceData[index][i];
			// A byte of 1 or 2 also consumes the byte after it, so a zero following it is not
			// taken as a terminator.
			if (dataByte == 1 || dataByte == 2) {
				i++;
			} else if (dataByte == 0) {
				zeroCount++;
			}
		}

		//Find offsets of zeros
		resourceOffsets[index] = new short[zeroCount];
		int nextZero = 0;
		for (int i = 0; i < dataLen; i++) {
			byte dataByte = resourceData[index][i];
			if (dataByte == 1 || dataByte == 2) {
				i++;
			} else if (dataByte == 0) {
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
		
		String decoded = null;
		try {
			decoded = new String(sData, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();

			System.out.println("ERROR: GetString(" + group + ", " + index + ")");
			return "???";
		}

		return decoded;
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

		int entryLength = entryOffsets[entryIndex + 1] - entryOffsets[entryIndex];
		//If length is 0, return null
		if (entryLength == 0) {
			return null;
		}

		//If the file is in memory, return that...
		if (entryBytes != null) {
			//Copy data if requested
			if (makeCopy) {
				byte dataCopy[] = new byte[entryLength];
				System.arraycopy(entryBytes[entryIndex], 0, dataCopy, 0, entryLength);
				return dataCopy;
			}
			return entryBytes[entryIndex];
		}

		//Reload data every time if the file is not in memory
		byte data[] = null;
		try {
			InputStream stream = null;
			stream = "a".getClass().getResourceAsStream(libraryPath);
			// Skips the 2-byte count and the 4-byte offsets to reach the data start.
			stream.skip(2 + 4 * entryCount + entryOffsets[entryIndex]);
			data = new byte[entryLength];
			stream.read(data);
			stream.close();
		} catch (Exception e) {
			ErrorLogger.log(e, "Lib[" + libraryPath + "]->GetData(" + entryIndex + ", " + makeCopy + ")");
		}
		return data;
	}

	/**
	 * Initializes buffers
	 */
	private static void initBuffers() {
		fillBuffer = new int[2400];
		fillBuffer(translucentColors[5]);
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
	 * Formats the amount with a dollar sign placed before or after it, depending on localeIndex
	 */
	private static String formatCurrency(int amount) {
		String sAmount = "";
		String digits = new String(numberBytes, 0, formatNumber(amount, 10, -1));

		// Values 0, 4 and 5 put the sign in front; 1, 2, 3, 6 and 7 put it after with a space; any
		// other value gives an empty string.
		switch (localeIndex) {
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
		if (localeIndex == 2) {
			return " :";
		}
		// Every setting except 2 uses the fullwidth colon.
		return "\uff1a";
	}

	/**
	 * Writes the digits of value, with group separators, into numberBytes and returns the number of bytes written
	 */
	private static int formatNumber(int value, int base, int maxLength) {
		int separatorCount = 0;

		// A negative maxLength asks for the length to be measured. For 1234567 the loop gives
		// maxLength 7 and separatorCount 2, one per full group of three with more digits left. A
		// negative value gives length 0, so nothing is written.
		if (maxLength < 0) {
			int remaining = value;
			maxLength = 0;
			while (remaining >= 1) {
				remaining /= base;
				maxLength++;
				if ((maxLength % 3) == 0 && remaining >= 1) {
					separatorCount++;
				}
			}
			// Zero would measure as length 0 and print nothing, so it is forced to one digit.
			if (value == 0) {
				maxLength = 1;
			}
		}

		// When this locale's separator byte is 0x7D, four-digit numbers for localeIndex 2 or 4
		// lose their separator, so 1234 stays four bytes.
		if (groupSeparators[localeIndex] == 0x7D) {
			if (maxLength == 0x0004) {
				if (localeIndex == 4 || localeIndex == 2) {
					separatorCount = 0;
				}
			}
		}

		int digit;
		int pos = separatorCount;
		// Writes digits from right to left and steps pos down at each group of three, so
		// separators fall between groups. For 1234567 this fills nine bytes: 1, sep, 234, sep,
		// 567.
		for (int i = maxLength; i != 0; i--) {
			digit = value % base;

			numberBytes[i - 1 + pos] = digitChars[digit];

			if ((((maxLength - i) + 1) % 3) == 0 && i > 1) {
				if (pos > 0) {
					pos--;

					numberBytes[i - 1 + pos] = groupSeparators[localeIndex];
				}
			}

			value /= base;
		}

		// Length includes the separators, so callers can pass it straight to new String(numberBytes,
		// 0, n).
		return maxLength + separatorCount;
	}

	// Prepares the paged text screen for the given mode and lays out its lines.
	private static void openStoryScreen(int mode) {
		System.gc();

		if (mode == 0) {
			introPictureBaked = false;

			slideOffset = -120;
		}
		if (mode == 1) {
			introPictureBaked = false;

			slideOffset = -120;
		}

		introAnimation.setAnimation(0);

		cardTitleFrame = 0;

		storyTextMode = mode;

		atEnd = false;

		if (mode == 0) {
			// Two strings per chapter: chapter 3 gives 462 for mode 0 and 463 for mode 1.
			text = getString(456 + (selectedCity << 1));
		} else if (mode == 1) {
			text = getString(456 + ((selectedCity << 1) + 1));
		} else if (mode == 2) {
			text = getString(175);
		} else if (mode == 4) {
			text = getString(176);

			currentCity = 0;

			stopSound();

			playSoundEffect(19);
		} else if (mode == 5) {
			text = "";
		}

		revealedChars = 0;

		int startOffset = 0;

		scrollStep = 0;

		int textX;
		int textTop;
		if (storyTextMode != 2 && storyTextMode != 4 && storyTextMode != 0 && storyTextMode != 1) {
			textX = cardPictureWidth;
			textTop = cardPictureHeight + 5;
		} else {
			textX = textAreaX;
			textTop = textAreaY + 5;
		}

		// Mode 0 keeps startOffset 0, so its scroller starts at rest at 110 with speed 0.
		if (storyTextMode == 5 || storyTextMode == 1 || storyTextMode == 4 || storyTextMode == 2) {
			startOffset = textX;
		}

		if (currentCity == 2) {
			textTop = 174;
		}

		int indent = textX - 10;

		if (storyTextMode != 0 && storyTextMode != 1 && storyTextMode != 2 && storyTextMode != 4) {
			textIndent = textAreaX;
		} else {
			textIndent = 0;
		}

		// Fixed point with 8 fractional bits. The shift binds after the subtraction, so
		// startOffset 40 gives (110 - 40) << 8 = 17920, which is 70 px.
		scrollerX = 110 - startOffset << 8;

		// Covers startOffset in about 11 frames, e.g. (40 << 8) / 11 = 931 per frame. Truncation
		// leaves a remainder that the clamp in updateStoryScreen absorbs.
		scrollStep = (startOffset << 8) / 11;

		// -19456 is -76 px in 8.8. The speed of 1815 moves it about 7.1 px per frame.
		textY = -19456;

		textYStep = 1815;

		text.getBytes();

		fontSprite.spacing = 3;

		// & 0xff reads the first entry as unsigned, 0..255.
		int glyphHeight = fontSprite.widths[0] & 0xff;

		int lineStep = fontSprite.spacing + glyphHeight;

		textPanelHeight = 7 * lineStep;

		// Counts the lines that fit above the indented area, with the height capped at 76 px, plus
		// two. With lineStep 17 and textTop 100: (76 - 8) / 17 + 2 = 6.
		topLineCount = ((320 - textTop > 78 ? 76 : 320 - textTop) - 8) / lineStep;

		topLineCount += 2;

		// Sized from the previous layout before it is replaced below, so Sprite.lineOffsets must
		// already be set.
		lineLengths = new int[Sprite.lineOffsets.length];

		// Each page has 6 lines; the lines below the top block are narrowed by the indent.
		int lineIndex = 0;

		while (lineIndex < Sprite.lineOffsets.length) {
			if (lineIndex % 6 < topLineCount) {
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
		storyPageCount = Sprite.lineOffsets[0] / 6 + 1;

		if (Sprite.lineOffsets[0] % 6 == 0) {
			--storyPageCount;
		}

		backBufferDirty = -1;

		redrawFlag = -1;

		setState(22);
	}

	private static void updateStoryScreen() {
		System.gc();

		// Reveals 1.5 characters per frame (384 / 256).
		revealedChars += 384;

		// Keys are only handled once stateFrame exceeds 11; until then the panel slides and the
		// text moves.
		if (stateFrame > 11) {
			// 0x8000 jumps to the last page and finishes at once; in mode 5 (the chapter card) it
			// goes back to the world map instead.
			if ((keysPressed & 0x8000) != 0 && !atEnd) {
				if (storyTextMode != 5) {
					revealedChars = 0;
					pageNum = storyPageCount - 1;
					atEnd = true;
				} else {
					stopSound();
					returnToWorldMap(64);
				}
			} else if ((keysPressed & 0x14020) != 0 && !atEnd || (keysPressed & 0x900) != 0 && !atEnd && storyTextMode != 5 && pageNum != storyPageCount - 1) {
				if (storyTextMode != 5) {
					int scrolltextLength;
					if (storyPageCount == 1) {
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
					if (revealedChars >> 8 < scrolltextLength) {
						// revealedChars counts revealed characters in 8.8. Pushing it past the text
						// length shows the rest of the page at once.
						revealedChars = text.length() << 8;
					} else {
						revealedChars = 0;
						++pageNum;
						if (pageNum == storyPageCount && (keysPressed & 0x900) == 0) {
							atEnd = true;
						}
					}
				} else {
					atEnd = true;
				}

				redrawFlag = -1;
			}
		} else {
			scrollerX += scrollStep;
			// The clamp must land exactly on 110 << 8, because page text is only drawn when
			// scrollerX equals that value. The finished scroller is also drawn into the back buffer
			// here.
			if (scrollerX > 110 << 8) {
				scrollerX = 110 << 8;
				drawScroller(screenGraphics);
			} else {
				redrawFlag = -1;
			}

			textY += textYStep;
		}

		if (atEnd) {
			backBufferDirty = -1;
			redrawFlag = -1;
			if (storyTextMode == 0) {
				// Chapter 2 gives 15.
				currentLevel = selectedCity * 8 - 1;
				stopSound();
				setState(24);
				reloadStep = 0;
				loadProgress = 0;
				popStateAfterReload = false;
				startLevelAfterReload = true;
				backBufferDirty = -1;
				return;
			}
			if (storyTextMode == 1) {
				rewardPopupPage = 1;

				keysPressed = 0;

				changeSubState(21);

				setState(4);
				return;
			}
			if (storyTextMode == 2) {
				prologuePending = false;
				resetInput(1);
				enterWorldMap();
				return;
			}
			if (storyTextMode == 4) {
				stopSound();
				endingPending = false;

				endingPending = false;

				resetInput(1);
				// Pops every state, leaving stackTop below 0.
				while (stackTop >= 0) {
					popState();
				}
			} else if (storyTextMode == 5) {
				// Mode 5 leads straight into the mode 0 text for the same chapter.
				openStoryScreen(0);
			}
		}

	}

	private static void drawStoryScreen(Graphics g) {
		if (backBufferDirty != 0) {
			backBufferDirty = 0;
			sprites[1].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);

			if (storyTextMode >= 0 && storyTextMode <= 4) {
				drawTextPanel(screenGraphics, 6, textPanelHeight);
			} else if (storyTextMode == 5) {
				sprites[6].drawFrame(screenGraphics, 4, 120, 160, 0, 0, 0);

				String entry;
				// 65292 is U+FF0C, the fullwidth comma, and the name is the text before it. If it
				// is absent, indexOf returns -1 and substring throws.
				String name = (entry = getString(151 + selectedCity)).substring(0, entry.indexOf(65292));

				String header = getString(511) + getColonSeparator();

				headerSprite.drawString(screenGraphics, header, 3, 3, 20);

				headerSprite.measureText(header);

				headingFont.drawString(screenGraphics, name, 3, 3 + Sprite.lineHeight + 2, 20);

				iconRect = new int[4];
				citySprites[2].getFrameRect(iconRect, 2, 0, 0, 0, 0, 0);

				int titleOffset = (iconRect[3] - iconRect[1] >> 8) + 8;

				// Measure each block first to centre the whole box vertically.
				String cityHeading = getString(472 + selectedCity * 3);
				// These layoutLine calls only measure; the drawing below lays the same lines out
				// again.
				headingFont.layoutLine(cityHeading, 134);
				// A block of n lines is n * lineHeight plus n - 1 gaps: 2 lines of 12 px with
				// spacing 3 give 27 px.
				int cityDescriptionY = 10 + Sprite.lineOffsets[0] * Sprite.lineHeight
						+ (Sprite.lineOffsets[0] - 1) * headingFont.spacing;

				String cityDescription = getString(472 + selectedCity * 3 + 1);
				headerSprite.layoutLine(cityDescription, 134);
				int middleHeadingY = cityDescriptionY + (Sprite.lineOffsets[0] * Sprite.lineHeight
						+ (Sprite.lineOffsets[0] - 1) * headerSprite.spacing + 10);

				String middleHeading = getString(496);
				headingFont.layoutLine(middleHeading, 134);
				int cityDetailsY = middleHeadingY + (Sprite.lineOffsets[0] * Sprite.lineHeight
						+ (Sprite.lineOffsets[0] - 1) * headingFont.spacing);

				String cityDetails = getString(472 + selectedCity * 3 + 2);
				headerSprite.layoutLine(cityDetails, 134);
				int counterHeadingY = cityDetailsY + (Sprite.lineOffsets[0] * Sprite.lineHeight
						+ (Sprite.lineOffsets[0] - 1) * headerSprite.spacing + 10);

				String counterHeading = getString(497);
				headingFont.layoutLine(counterHeading, 134);
				int counterY = counterHeadingY + (Sprite.lineOffsets[0] * Sprite.lineHeight
						+ (Sprite.lineOffsets[0] - 1) * headingFont.spacing + 3);

				int[] counterBounds = new int[4];
				counterSprite.getFrameRect(counterBounds, 0, 0, 0, 0, 0, 0);

				int counterHeight = counterBounds[3] - counterBounds[1] >> 8;

				int boxHeight = counterY + (counterHeight + 10);

				// Centres the box on 163 plus half the title height. A 200 px box with titleOffset
				// 30 starts at 163 + 15 - 100 = 78.
				int boxY = 163 + (titleOffset >> 1) - (boxHeight >> 1);

				drawBorderRect(screenGraphics, 94, boxY, 146, boxHeight);

				short[] lines = headingFont.layoutLine(cityHeading, 134);
				headingFont.drawLine(screenGraphics, cityHeading, lines, 102, boxY + 10, 0, -1, 20);

				lines = headerSprite.layoutLine(cityDescription, 134);
				headerSprite.drawLine(screenGraphics, cityDescription, lines, 102, boxY + cityDescriptionY, 0, -1, 20);

				lines = headingFont.layoutLine(middleHeading, 134);
				headingFont.drawLine(screenGraphics, middleHeading, lines, 102, boxY + middleHeadingY, 0, -1, 20);

				lines = headerSprite.layoutLine(cityDetails, 134);
				headerSprite.drawLine(screenGraphics, cityDetails, lines, 102, boxY + cityDetailsY, 0, -1, 20);

				lines = headingFont.layoutLine(counterHeading, 134);
				headingFont.drawLine(screenGraphics, counterHeading, lines, 102, boxY + counterHeadingY, 0, -1, 20);

				// Integer.parseInt throws NumberFormatException if the string is not a plain
				// integer.
				int counterValue = Integer.parseInt(getString(498 + selectedCity));

				counterSprite.drawFrame(screenGraphics, 0, 102, boxY + counterY, 0, 0, 0);

				// Draws frames 0 through counterValue inclusive on the same spot, over the frame 0
				// drawn above.
				for (int idx = 0; idx <= counterValue; ++idx) {
					counterSprite.drawFrame(screenGraphics, idx, 102, boxY + counterY, 0, 0, 0);
				}
			}

			if (storyTextMode == 0) {
				drawScroller(screenGraphics);
			}
		}

		// & ~0 leaves the value unchanged, so this is a plain non-zero test; -1 marks dirty.
		if ((redrawFlag & ~0) != 0) {
			g.drawImage(backgroundImage, 0, 0, 20);
			drawChapterTitle(g);
			if (scrollerX < 110 << 8 && storyTextMode != 0) {
				drawScroller(g);
			}

			if (storyTextMode == 0) {
				drawIntro(g);
			}

			if (storyTextMode == 1) {
				drawSlide(g);
			}

			if (storyTextMode == 5) {
				drawSoftKeys(g, 64, 67);
			} else {
				drawSoftKeys(g, 68, 67);
			}
		}

		if (storyTextMode != 5 && scrollerX == 110 << 8) {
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
		sprites[5].drawFrame(g, loadedCity + 2, slideOffset + 155, 220, 0, 0, 0);
	}

	private static void drawIntro(Graphics g) {
		System.out.println("m_imageHeight = " + imageHeight);

		if (slideOffset < 120 - imageHeight - 120) {
			slideOffset += 12;
		}

		if (!introPictureBaked) {
			introAnimation.paint(g);
			sprites[4].drawFrame(g, 0, slideOffset + 0, 159, 0, 0, 0);
			citySprites[1].drawFrame(g, 1, slideOffset + 0, 159, 0, 0, 0);
			sprites[4].drawFrame(g, 1, slideOffset - 14 + 0, 159, 0, 0, 0);

			// Until the introAnimation is done, each frame paints only to the screen and steps it
			// on.
			if (!introAnimation.isAnimationDone()) {
				introAnimation.update();
				return;
			}

			// Once it is done, draw the same picture into the back buffer so it stays.
			introAnimation.paint(screenGraphics);
			sprites[4].drawFrame(screenGraphics, 0, slideOffset + 0, 159, 0, 0, 0);
			citySprites[1].drawFrame(screenGraphics, 1, slideOffset + 0, 159, 0, 0, 0);
			sprites[4].drawFrame(screenGraphics, 1, slideOffset - 14 + 0, 159, 0, 0, 0);
			introPictureBaked = true;
		}

	}

	private static void drawChapterTitle(Graphics g) {
		if (storyTextMode == 5) {
			if (cardTitleFrame == 0) {
				int[] bounds = new int[4];
				citySprites[2].getFrameRect(bounds, 2, 0, 0, 0, 0, 0);

				// Title height in pixels, measured on the first frame for the clipping below.
				cardTitleHeight = (short) (bounds[3] - bounds[1] >> 8) + 1;
			}

			// At frame 10 the title goes into the back buffer so it stays after the animation.
			if (cardTitleFrame == 10) {
				citySprites[2].drawFrame(screenGraphics, 2, 120, 46, 0, 0, 0);
			}

			if (cardTitleFrame > 1 && cardTitleFrame <= 10) {
				int[] bounds = new int[4];
				sprites[20].getFrameRect(bounds, cardTitleFrame, 0, 0, 0, 0, 0);

				short w = (short) (bounds[2] - bounds[0] >> 8);
				int h = (short) (bounds[3] - bounds[1] >> 8) + 1;

				g.setClip(120 - (w >> 1), 46 + (cardTitleHeight >> 1) - (h >> 1) + 2, w, h - 2);

				citySprites[2].drawFrame(g, 2, 120, 46, 0, 0, 0);
			}
		}

		// Restores the full 240 x 320 clip so later drawing is not cut.
		g.setClip(0, 0, 240, 320);

		if (cardTitleFrame <= 10 && storyTextMode == 5) {
			// The post-increment ends the animation after frame 10, leaving cardTitleFrame at 11.
			sprites[20].drawFrame(g, cardTitleFrame++, 120, 46, 0, 0, 0);
		}

	}

	private static void drawScroller(Graphics g) {
		if (storyTextMode == 5) {
			citySprites[1].drawFrame(g, 0, scrollerX >> 8, 320, 0, 0, 0);
		} else if (storyTextMode == 0 || storyTextMode == 1
				|| storyTextMode == 2 || storyTextMode == 4) {
			sprites[2].drawFrame(g, 2, 240 - (scrollerX >> 8), 320, 0, 0, 0);
		}

	}

	private static void drawPageText(Graphics g) {
		short pageStart = 0;
		if (pageNum != 0) {
			// Character offset where the current page starts; page 0 starts at 0.
			pageStart = Sprite.lineOffsets[pageNum * 6 * 2 - 1];
		}

		fontSprite.drawTextPage(g, text, Sprite.lineOffsets, 18, (textY >> 8) + 6, pageNum
				* 6, topLineCount, 20, pageStart + (revealedChars >> 8));

		int height = fontSprite.widths[0] & 0xff;

		int lineStep = fontSprite.spacing + height;

		// Lines after the top block start topLineCount rows lower and are shifted right by
		// textIndent.
		fontSprite.drawTextPage(g, text, Sprite.lineOffsets, 18 + textIndent, (textY >> 8) + 6 + lineStep * topLineCount,
				pageNum * 6 + topLineCount, 6 - topLineCount, 20, pageStart + (revealedChars >> 8));

		int arrowX = 216;

		if (storyTextMode == 0 || storyTextMode == 1 || storyTextMode == 2
				|| storyTextMode == 4) {
			arrowX = 24;
		}

		// The arrow shows only while more pages follow; tickCount % 4 cycles its sub-frames.
		if (pageNum < storyPageCount - 1) {
			sprites[11].drawAnimationFrame(g, 3, tickCount % 4, arrowX, 124, 0, 0, 0);
		}

	}

	private static void fillRectColor(Graphics g, int x, int y, int w, int h) {
		int color = palette[0];
		if (currentState == 22 && storyTextMode != 2 && storyTextMode != 4 || currentState == 5 || currentState == 4
				|| currentState == 18 || currentState == 4 && (subState == 8 || subState == 36)
				|| currentState == 4 && subState == 21 || currentState == 19) {
			// currentCity indexes the colour table, so it must stay within palette.
			color = palette[currentCity];
		}
		g.setColor(color);
		g.fillRect(x, y, w, h);
	}

    /* Runs one step of the start-up loading sequence selected by stateFrame. */
    private static void runLoadStep() {
        // Progress counts only steps 6 to 22, and step 5 resets it to 0. That is 17 steps, which
        // matches the total of 17 passed to drawProgressBar when the splash ends.
        if (stateFrame > 5) {
            loadProgress++;
        }

        switch (stateFrame) {
            case 0:
                initBuffers();
                splashSprites = new Sprite[2];
                actors = new Sprite2[2];
                openLibrary("/d14", true);

                return;
            case 1:
                splashSprites[0] = new Sprite();
                splashSprites[0].load(getResourceData(0, false), 0);
                splashSprites[0].buildCache(0, 0, -1, -1);
                splashSprites[0].releaseData();

                return;
            case 2:
                actors[0] = new Sprite2(splashSprites[0], 120, 160, null);
                actors[0].setAnimation(0);
                closeLibrary();
                openLibrary("/d12", true);
                menuSprite = new Sprite();
                menuSprite.load(getResourceData(3, false), 0);

                for (int i = 0; i < menuSprite.paletteCount; i++) {
                    menuSprite.buildCache(i, 0, -1, -1);
                }

                menuSprite.releaseData();
                menuSpriteActor = new Sprite2(menuSprite, 120, 160, null);
                menuSpriteActor.setAnimation(1);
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
                    stateFrame--;

                    return;
                }
                break;
            case 5:
                loadProgress = 0;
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
                headingFont = new Sprite();
                headingFont.load(getResourceData(4, false), 0);
                headingFont.setPalette(0);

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
                headingFont.fontMap = headerSprite.fontMap;

                return;
            case 15:
                demoAnimation = getResourceData(6, false);
                rawData = getResourceData(7, false);
                // Both tables are sized from resource 7, so resource 8 must not be longer than
                // resource 7. The loops run while offset < length and fill one entry per 4 bytes,
                // so each length must be a multiple of 4. For example, 10 bytes gives 2 entries
                // but three reads.
                storyTableLength = rawData.length / 4;
                storyMoneyGoals = new int[storyTableLength];

                /* Unpacks two tables of 4-byte integers. */
                {
                    int count = 0;

                    for (int offset = 0; offset < rawData.length; offset += 4) {
                        storyMoneyGoals[count++] = readInt(rawData, offset);
                    }
                }

                rawData = getResourceData(8, false);
                storyTimeLimits = new int[storyTableLength];

                {
                    int index = 0;

                    for (int offset = 0; offset < rawData.length; offset += 4) {
                        storyTimeLimits[index++] = readInt(rawData, offset);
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

                if (cacheSpriteOnLoad[6]) {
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

                if (cacheSpriteOnLoad[2]) {
                    sprites[2].buildCache(0, 0, -1, -1);
                    sprites[2].releaseData();
                }

                sprites[2].getFrameRect(iconRect, 0, 0, 0, 0, 0, 0);
                // Subtraction binds tighter than >>, so the frame width is shifted, not
                // iconRect[0]. For example, 0x1800 - 0x0000 gives 24.
                textAreaX = (short) (iconRect[2] - iconRect[0] >> 8);
                textAreaY = (short) (iconRect[3] - iconRect[1] >> 8);
                // Overwrites iconRect with the rectangle of frame 1, so the frame 0 values are
                // gone after this line.
                sprites[2].getFrameRect(iconRect, 1, 0, 0, 0, 0, 0);
                closeLibrary();

                return;
            case 22:

                if (actors[0].isAnimationDone()) {
                    loadProgress = -1;
                    openLibrary("/s", true);
                    setResource(0, getResourceData(0, false), getResourceData(1, false));
                    closeLibrary();
                    soundOn = splashSoundOn;
                    setState(1);
                    // Integer.parseInt throws NumberFormatException unless string 509 is a decimal
                    // integer.
                    localeIndex = Integer.parseInt(getString(509));

                    /* Frees the splash sprites. */
                    for (int i = 0; i < 2; i++) {
                        // Slot 1 is skipped, so only slot 0 is freed before the array is dropped.
                        if (i != 1) {
                            splashSprites[i].release();
                            splashSprites[i] = null;
                        }
                    }

                    splashSprites = null;
                    actors = null;
                    menuSpriteActor = null;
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
        splashFrameCount++;

        if (splashFrameCount < 15) {
            splashSprites[0].drawFrame(screenGraphics, 0, 120, 160, 0, 0, 0);
        } else if (soundAskDone) {
            if (!actors[0].isAnimationDone()) {
                screenGraphics.setColor(16777215);
                screenGraphics.fillRect(0, 0, 240, 320);
                actors[0].paint(screenGraphics);
                actors[0].update();
            } else {
                // With divisor 2, a full count of 17 fills 192 / 2 = 96 pixels, the left half of
                // the bar. The title screen later fills the right half.
                drawProgressBar(screenGraphics, 280, loadProgress, 17, 0, 2);
            }
        } else {
            splashSprites[0].drawFrame(screenGraphics, 1, 120, 160, 0, 0, 0);
            screenGraphics.setColor(16777215);
            screenGraphics.drawString("\u662f\u5426\u5f00\u542f\u58f0\u97f3\uff1f", 120, 270, 33);

            if ((keysPressed & 0x8000) != 0) {
                splashSoundOn = false;
                soundAskDone = true;
            }

            // Checked after the first key test, so if both bits are set, sound ends up enabled.
            if ((keysPressed & 0x10000) != 0) {
                splashSoundOn = true;
                soundOn = true;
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
        loadProgress++;

        switch (stateFrame) {
            case 0:
                sprites[0].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);

                /* Draws the name with palette 0, then restores the font's palette. */
                {
                    // The font's palette is saved and restored so that this name does not change
                    // the colour of later text.
                    int savedPalette = fontSprite.currentPalette;

                    fontSprite.setPalette(0);
                    fontSprite.drawString(screenGraphics, "-ACMESOFT", 182, 96, 17);
                    fontSprite.setPalette(savedPalette);
                }

                fillRectColor(screenGraphics, 0, 298, 240, 16);
                fontSprite.drawString(screenGraphics, getString(238), 120, 300, 17);

                return;
            case 1:
                syncRecordStore(true);
                appVersion = GLOFTwister.getInstance().getAppProperty(appPropertyKey);
                loadSounds();
                openLibrary("/d2", true);

                return;
            case 2:

                /* Loads one sprite of /d2 per step. */
                if (spriteLoadIndex < 21) {
                    // Indices 7, 8, 10, 17 and 19 are never loaded here. Sprites 16 and 18 also
                    // serve as counterSprite and bannerSprite.
                    if (sprites[spriteLoadIndex] == null && spriteLoadIndex != 10 && spriteLoadIndex != 17 && spriteLoadIndex != 19
                            && spriteLoadIndex != 8 && spriteLoadIndex != 7) {
                        sprites[spriteLoadIndex] = new Sprite();
                        sprites[spriteLoadIndex].load(getResourceData(spriteLoadIndex, false), 0);

                        // A sprite with its cacheSpriteOnLoad flag set is cached for every palette and
                        // then loses its raw data. Others keep their data uncached.
                        if (cacheSpriteOnLoad[spriteLoadIndex]) {
                            for (int i = 0; i < sprites[spriteLoadIndex].paletteCount; i++) {
                                sprites[spriteLoadIndex].buildCache(i, 0, -1, -1);
                            }

                            sprites[spriteLoadIndex].releaseData();
                        }

                        if (spriteLoadIndex == 16) {
                            counterSprite = sprites[16];
                        } else if (spriteLoadIndex == 18) {
                            bannerSprite = sprites[18];
                        } else if (spriteLoadIndex == 17) {
                            counterSprite = new Sprite();
                            counterSprite.loadMerged(getResourceData(16, false), 0, getResourceData(17, false), 0, 2);
                        } else if (spriteLoadIndex == 19) {
                            bannerSprite = new Sprite();
                            bannerSprite.loadMerged(getResourceData(18, false), 0, getResourceData(19, false), 0, 2);
                        }
                    }

                    spriteLoadIndex++;
                    // Cancels the advance of stateFrame so that this case runs again for the next
                    // sprite.
                    stateFrame--;

                    return;
                }

                closeLibrary();
                introAnimation = new Sprite2(sprites[3], 0, 0, null);
                openLibrary("/d3", true);

                return;
            case 3:

                /* Loads one sprite of /d3 per step. */
                if (spriteLoadIndex < 28) {
                    if (sprites[spriteLoadIndex] == null) {
                        sprites[spriteLoadIndex] = new Sprite();
                        // Resource numbers in /d3 start at 0, so sprite 25 loads resource 4.
                        sprites[spriteLoadIndex].load(getResourceData(spriteLoadIndex - 21, false), 0);

                        if (cacheSpriteOnLoad[spriteLoadIndex]) {
                            for (int i = 0; i < sprites[spriteLoadIndex].paletteCount; i++) {
                                sprites[spriteLoadIndex].buildCache(i, 0, -1, -1);
                            }

                            sprites[spriteLoadIndex].releaseData();
                        }
                    }

                    spriteLoadIndex++;
                    stateFrame--;

                    return;
                }

                closeLibrary();
                openLibrary("/d4", true);

                return;
            case 4:

                if (spriteLoadIndex < 29) {
                    if (sprites[spriteLoadIndex] == null) {
                        sprites[spriteLoadIndex] = new Sprite();
                        // Sprite 28 is the only one in this range and loads resource 0 of /d4.
                        sprites[spriteLoadIndex].load(getResourceData(spriteLoadIndex - 28, false), 0);

                        if (cacheSpriteOnLoad[spriteLoadIndex]) {
                            for (int i = 0; i < sprites[spriteLoadIndex].paletteCount; i++) {
                                /* Sprite 28 caches only its first palette. */
                                if (spriteLoadIndex == 28) {
                                    if (i == 0) {
                                        sprites[spriteLoadIndex].buildCache(i, 0, -1, -1);
                                    }
                                } else {
                                    sprites[spriteLoadIndex].buildCache(i, 0, -1, -1);
                                }
                            }

                            sprites[spriteLoadIndex].releaseData();
                        }
                    }

                    spriteLoadIndex++;
                    stateFrame--;

                    return;
                }

                closeLibrary();
                reloadStep = 0;
                popStateAfterReload = false;
                startLevelAfterReload = false;

                return;
            case 5:
                runBoardSpriteLoadStep();
                stateFrame--;

                // runBoardSpriteLoadStep advances reloadStep. This case repeats until reloadStep passes 3, then
                // opens /d12 for the next step.
                if (reloadStep > 3) {
                    openLibrary("/d12", true);
                    spriteLoadIndex = 0;
                    stateFrame++;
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

                spriteLoadIndex = 6;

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
                spriteLoadIndex = 0;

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

                barTipActors = new Sprite2[1];

                for (int i = 0; i < barTipActors.length; i++) {
                    barTipActors[i] = new Sprite2(sprites[15], 0, 0, null);
                }

                for (int i = 0; i < 9; i++) {
                    // Columns are 32 pixels apart, from 0 to 256.
                    columnOffsets[i] = i * 32;
                }

                for (int i = 0; i < 9; i++) {
                    rowOffsets[i] = i * 32;
                }

                break;
            case 11:
                // -2 tells drawTitleScreen to show the title and prompt. drawProgressBar only
                // clears the screen for a negative value.
                loadProgress = -2;

                /* Waits for a key press. */
                if (keysPressed == 0) {
                    stateFrame--;

                    return;
                }

                break;
            case 12:
                setMenu(mainMenu, 1);
                setState(2);
                // Starts the 35-second timer for the title sound.
                lastTitleSoundTime = System.currentTimeMillis();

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
                graphics.setColor(progressBarColors[i]);
                graphics.fillRect(24, y + i, 96, 1);
            }
        }

        for (int i = 0; i < 6; i++) {
            graphics.setColor(progressBarColors[i]);
            graphics.drawLine(24 + xOffset, y + i, 24 + width / divisor + xOffset, y + i);
        }
    }

    /* Draws the loading bar and, once loading is done, the title with a blinking prompt; a sound
     * is played at most every 35 seconds. */
    private static void drawTitleScreen(Graphics graphics) {
        if (stateFrame >= 0) {
            drawProgressBar(graphics, 280, loadProgress, 63, 96, 2);
        }

        if (loadProgress == -2) {
            long currentTimeMillis = System.currentTimeMillis();

            // Checked only on every 20th frame, and the sound plays at least 35000 ms after the
            // last one.
            if (!isPaused() && tickCount % 20 == 0 && currentTimeMillis - lastTitleSoundTime >= 35000L) {
                playSound(0, 255);
                lastTitleSoundTime = System.currentTimeMillis();
            }

            graphics.drawImage(backgroundImage, 0, 0, 0x14);

            // The prompt is visible for 5 of every 10 frames.
            if (tickCount % 10 < 5) {
                hudFont.setPalette(1);
                hudFont.drawString(graphics, getString(78), 120, 285, 3);
            }
        }
    }

    /* One sub-step of loading the /d5 sprites and restoring the pending state. */
    private static void runBoardSpriteLoadStep() {
        switch (reloadStep) {
            case 0:
                unloadWorldMap();

                break;
            case 1:
                openLibrary("/d5", true);
                spriteLoadIndex = 29;

                break;
            case 2:

                /* Loads one sprite per step and repeats this sub-step until all are loaded. */
                if (spriteLoadIndex < 45) {
                    if (sprites[spriteLoadIndex] == null) {
                        sprites[spriteLoadIndex] = new Sprite();
                        // Sprites 29 to 44 map to /d5 resources 0 to 15.
                        sprites[spriteLoadIndex].load(getResourceData(spriteLoadIndex - 29, false), 0);

                        if (cacheSpriteOnLoad[spriteLoadIndex]) {
                            for (int i = 0; i < sprites[spriteLoadIndex].paletteCount; i++) {
                                sprites[spriteLoadIndex].buildCache(i, 0, -1, -1);
                            }

                            sprites[spriteLoadIndex].releaseData();
                        }
                    }

                    spriteLoadIndex++;
                    // Cancels the reloadStep++ below so that sub-step 2 repeats. loadProgress still
                    // advances each time.
                    reloadStep--;
                }

                break;
            case 3:

                /* Gives sprite 34 the current palette of sprite 1. */
                {
                    int backgroundPalette = sprites[1].currentPalette;

                    // Frees the cached palette first, so that sprite 34 keeps one cached palette,
                    // the one matching sprite 1.
                    sprites[34].freeCache(sprites[34].currentPalette);
                    sprites[34].buildCache(backgroundPalette, 0, -1, -1);
                    sprites[34].setPalette(backgroundPalette);
                    // Closes /d5, which was opened in sub-step 1.
                    closeLibrary();
                }

                break;
            case 4:

                // Each flag is acted on once and then cleared.
                if (popStateAfterReload) {
                    backBufferDirty = -1;
                    redrawFlag = -1;
                    popState();
                    popStateAfterReload = false;
                }

                if (startLevelAfterReload) {
                    startCityLevel();
                    startLevelAfterReload = false;
                }

                backBufferDirty = -1;
                redrawFlag = -1;

                break;
            default:
                break;
        }

        reloadStep++;
        loadProgress++;
    }

    /* Frees the sprites loaded from /d5. */
    private static void unloadBoardSprites() {
        // Leaves spriteLoadIndex at 29, the first /d5 index. Sprites 39 to 44 are null afterwards, and
        // drawStatisticsPage paints them on page 1.
        spriteLoadIndex = 29;

        for (int i = spriteLoadIndex; i < 45; i++) {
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
            result = new StringBuffer().append(result).append(hours).append(":").toString();

            if (minutes < 10) {
                result = new StringBuffer().append(result).append("0").toString();
            }
        }

        String withColon = new StringBuffer().append(result).append(minutes).append(":").toString();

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
        int savedSpacing = fontSprite.spacing;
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
        fontSprite.spacing = savedSpacing;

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

    /* Draws the statistics page selected by infoPage. */
    private static void drawStatisticsPage() {
        switch (infoPage) {
            case 0:
                drawInfoRow(78, 87, formatTime(elapsedSec, true));
                // The count returned by formatNumber is used as the number of numberBytes to read.
                drawInfoRow(95, 88, new String(numberBytes, 0, formatNumber(bestBlocksPerTurn, 10, -1)));
                drawInfoRow(112, 89, new String(numberBytes, 0, formatNumber(bestChain, 10, -1)));
                drawInfoRow(129, 90, new String(numberBytes, 0, formatNumber(lineBlastCount, 10, -1)));
                drawInfoRow(146, 91, new String(numberBytes, 0, formatNumber(areaBlastCount, 10, -1)));
                drawInfoRow(163, 92, new String(numberBytes, 0, formatNumber(specialSwapCount, 10, -1)));
                drawInfoRow(180, 93, new String(numberBytes, 0, formatNumber(wildcardCount, 10, -1)));
                drawInfoRow(197, 94, new String(numberBytes, 0, formatNumber(threeTileRuns, 10, -1)));
                drawInfoRow(214, 95, new String(numberBytes, 0, formatNumber(fourTileRuns, 10, -1)));
                drawInfoRow(231, 96, new String(numberBytes, 0, formatNumber(fiveTileRuns, 10, -1)));

                break;
            case 1:
                drawLabelRow(74, 97);
                drawOffsetRow(-5, 91, 98, new String(numberBytes, 0, formatNumber(totalTilesCleared, 10, -1)));

                {
                    /* Six icons with their counts, in two columns. */
                    for (int i = 0; i < 6; i++) {
                        // Column 0 has its icon at x = 30 and its count at x = 98. Column 1 has
                        // them at 150 and 218. Rows are at y = 125, 162 and 199.
                        int iconX = i % 2 * 240 / 2 + 30;
                        int textX = (i % 2 + 1) * 240 / 2 - 22;
                        int rowY = 125 + (i >> 1) * 37;
                        sprites[39 + i].drawFrame(screenGraphics, 0, iconX, rowY, 0, 0, 0);
                        fontSprite.drawString(screenGraphics, new String(numberBytes, 0, formatNumber(colorClearTotals[i], 10, -1)), textX, rowY, 10);
                    }

                    drawWrappingInfoRow(234, 99, new String(numberBytes, 0, formatNumber(bestTilesPerTurn, 10, -1)));
                }

                break;
            case 2:
                drawLabelRow(78, 3);
                drawInfoRow(95, 106, formatCurrency(storyMoneyTotal));
                drawLabelRow(129, 2);
                drawInfoRow(146, 106, formatCurrency(quickPlayMoneyTotal));

                int index = 0;

                break;
            default:
                break;
        }
    }

    /** Key handler of the menus (state 2); the right soft key returns to the menu stacked below. */
    private static void updateMenu() {
        if ((keysPressed & 0x404) != 0 && selectableItemCount > 0) {
            do {
                if (--selectedIndex < 1)
                    selectedIndex = currentMenu.length - 3;
            } while ((currentMenu[selectedIndex] & 0xa0000) != 0);
            scrollMenu(2);
        } else if ((keysPressed & 0x900) != 0 && selectableItemCount > 0) {
            do {
                if (++selectedIndex > currentMenu.length - 3)
                    selectedIndex = 1;
            } while ((currentMenu[selectedIndex] & 0xa0000) != 0);
            scrollMenu(3);
        } else if ((keysPressed & 0x14020) != 0 && selectableItemCount > 0
                && currentMenu[currentMenu.length - 1] != 72
                && (currentMenu[selectedIndex] & 0x10000) == 0) {
            resetInput(0);
            selectMenuItem(currentMenu[selectedIndex] & 0xffff);
        } else if ((keysPressed & 0x14020) != 0 && selectableItemCount == 0
                && currentMenu[currentMenu.length - 1] != 72) {
            // A menu without items (the goal panel) chooses its left label.
            resetInput(0);
            selectMenuItem(currentMenu[currentMenu.length - 1]);
        } else if ((keysPressed & 0x18000) == 0x8000 && currentMenu[currentMenu.length - 2] != 72
                && stackTop >= 0) {
            resetInput(0);
            popState();
        }
    }

    /** Key handler of state 5: the right soft key on the pause menu itself resumes the level. */
    private static void updatePauseMenu() {
        if (currentMenu == pauseMenu && (keysPressed & 0x18000) == 0x8000) {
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
            if (!storyDemoSeen) {
                openDemoScreen();
            } else {
                stopSound();
                setState(23);
                loadProgress = 0;
                backBufferDirty = -1;
            }
            break;
        case 2:
            changeMenu(modeMenu);
            break;
        case 5:
            changeMenu(extrasMenu);
            break;
        case 6:
            changeMenu(optionsMenu);
            break;
        case 8:
            changeMenu(exitConfirmMenu);
            break;
        case 30:
            changeMenu(resetConfirmMenu);
            break;
        case 0:
            changeMenu(quitLevelConfirmMenu);
            break;
        case 37:
            changeMenu(goalPanelMenu);
            break;
        case 39:
            changeMenu(retryConfirmMenu);
            break;
        case 40:
            changeMenu(changeModeConfirmMenu);
            break;
        case 36:
            openInfoPages(0, 18, 36);
            // Opened over a level (the goal panel in state 5), the help pages run in state 19.
            if (stateStack[stackTop] == 5) {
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
            // stopSound checks soundOn too, so it runs before the flag flips.
            stopSound();
            soundOn = !soundOn;
            syncRecordStore(true);
            setMenu(currentMenu, selectedIndex);
            break;
        case 33:
            hintMode = (hintMode + 1) % 3;
            syncRecordStore(true);
            setMenu(currentMenu, selectedIndex);
            break;
        case 38:
            resumeLevel();
            break;
        case 42:
            quitRequested = true;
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
            if (currentMenu == modeMenu) {
                // Items 16-23 choose modes 0-7.
                storyMode = false;
                playMode = item - 16;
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
        backBufferDirty = -1;
        for (int i = 0; i < 49; i++)
            displayTypes[i] = -1;
    }

    /** Sub-state 15 goes to the main menu, 16 retries the level. */
    private static void leaveLevel(int nextSubState) {
        resetStateStack();
        setState(4);
        subStateFrame = 0;
        changeSubState(nextSubState);
    }

    /** Scrolls the window so that selectedIndex shows; hidden entries take no row. */
    private static void adjustViewport() {
        if (firstVisibleItem < 1 || unhiddenItemCount <= maxVisibleRows || selectedIndex < firstVisibleItem)
            firstVisibleItem = unhiddenItemCount <= maxVisibleRows ? 1 : selectedIndex;
        int rows = 0;
        for (int i = firstVisibleItem; i <= selectedIndex; i++)
            if ((currentMenu[i] & 0x20000) == 0)
                rows++;
        for (; rows > maxVisibleRows; firstVisibleItem++)
            if ((currentMenu[firstVisibleItem] & 0x20000) == 0)
                rows--;
        // The window never runs past the last item.
        int rowsToEnd = 0;
        for (int i = firstVisibleItem; i <= currentMenu.length - 3; i++)
            if ((currentMenu[i] & 0x20000) == 0)
                rowsToEnd++;
        while (unhiddenItemCount > maxVisibleRows && rowsToEnd < maxVisibleRows && firstVisibleItem > 1)
            if ((currentMenu[--firstVisibleItem] & 0x20000) == 0)
                rowsToEnd++;
    }

    /** The menu body is redrawn into the back buffer only on a change; the overlay every frame. */
    private static void drawMenuScreen(Graphics g) {
        if (stateFrame <= 1 || redrawFlag != 0) {
            drawMenuBody(screenGraphics);
            redrawFlag = 0;
        }
        g.drawImage(backgroundImage, 0, 0, 20);
        drawMenuOverlay(g);
    }

    private static void drawMenuBody(Graphics g) {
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
        flightX = cityMarkerX[currentCity];
        flightY = cityMarkerY[currentCity];
        flightEndX = cityMarkerX[selectedCity];
        flightEndY = cityMarkerY[selectedCity];
        flightStepX = flightStep(flightEndX - flightX);
        flightStepY = flightStep(flightEndY - flightY);
        setState(16);
    }

    private static int flightStep(int distance) {
        return distance / 8 != 0 ? distance / 8 : distance > 0 ? 1 : distance < 0 ? -1 : 0;
    }

    private static void resetMapState() {
        mapPage = cityMapPage[currentCity];
        fromMapPage = mapPage;
        toMapPage = mapPage;
    }

    private static void resetTimer() {
        tickCount = 0;
    }

    /** Frees the city sheets that stay loaded for a level. */
    private static void unloadCitySheets() {
        for (int i = 0; i < 3; i += 2) {
            if (citySprites != null && citySprites[i] != null) {
                citySprites[i].release();
                citySprites[i] = null;
            }
        }
    }

    /** Step 0 of the city loader: only the chapter card (cityLoadAction 0) loads the city's sheet 1. */
    private static void prepareCityLoad(int city) {
        loadChapterSheet = cityLoadAction == 0;
    }

    private static void selectDefaultItem() {
        selectedIndex = 1;
    }

    /** The chapter card's back key returns to the world map. */
    private static void returnToWorldMap(int label) {
        resetInput(0);
        setState(23);
        loadProgress = 0;
        backBufferDirty = -1;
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
            inGame = stateStack[i] == 4;
        }
        if (inGame) {
            sprites[1].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
            drawInGameBackground();
        } else if (currentState == 2 && currentMenu == mainMenu) {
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
        int tabHeight = lines * Sprite.lineHeight + (lines - 1) * font.spacing + 6;
        int tabWidth = Sprite.measuredWidth + 24 > maxWidth ? maxWidth : Sprite.measuredWidth + 24;
        // Overlaps the box border by a pixel, so the two read as one shape.
        drawBox(g, 120 - (tabWidth >> 1), y - tabHeight + 1, tabWidth, tabHeight, 0x284890, false);
        font.drawString(g, title, 120, y - (tabHeight >> 1) + 1, 3);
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
     * h in dialogTop/dialogHeight for the callers' text and the menu scroll arrows.
     */
    static void drawDialogBox(Graphics g, int y, int h, boolean titled, Sprite font, String title,
            boolean shadow, boolean setBounds) {
        if (setBounds) {
            dialogTop = y;
            dialogHeight = h;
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
        dialogTop = top;
        dialogHeight = h;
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
                    animatedPanelIcon = new Sprite2(icon, x, y, null);
                    animatedPanelIcon.setAnimation(iconFrame);
                }
            }
        }
        if (page > 0 && pageCount > 1 && (showCounter || showArrows)) {
            int y = top + h + 14 > 282 ? 282 : top + h + 14;
            int savedPalette = textFont.currentPalette;
            textFont.setPalette(1);
            if (showCounter) {
                textFont.drawString(g, page + " / " + pageCount, 120, y, 3);
            }
            if (showArrows && sprites[11] != null) {
                sprites[11].drawFrame(g, 4, 120, y, 0, 0, 0);
            }
            textFont.setPalette(savedPalette);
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
