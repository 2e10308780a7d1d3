import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static final int[] bonusValues = {162, 185, 76, 120, 151, 81, 126, 151};
    public static final int[] itemCounts;
    public static final int[] frameDelays;
    public static Image backgroundImage;
    public static Graphics screenGraphics;
    public static byte textMode;
    public static int frameCounter2;
    public static int gameState;
    public static int currentState;
    public static int[] heights;
    public static int[] widths;
    public static int[] posX;
    public static int[] posY;
    public static int[] frameOrder;
    public static byte lastAction;
    public static boolean isActive;
    public static boolean[] cellVisible;
    public static short fadeLevel;
    public static int cursorX;
    public static int lifeCount;
    public static int boardTop;
    public static int levelNumber2;
    public static int maxLevel;
    public static int bufferState;
    public static int currentLevel;
    public static boolean autoPlay;
    public static int bonusSteps;
    public static int fromCol;
    public static int fromRow;
    public static int levelIndex2;
    public static int gameMode;
    public static int scrollX;
    public static int scrollY;
    public static int scrollTarget;
    public static int scrollSpeed;
    public static int menuIndex;
    public static int menuCount;
    public static int boardCols;
    public static int boardHeight;
    public static int drawWidth;
    public static int drawHeight;
    public static int gridSpan;
    public static int gridDepth;
    public static int[] board;
    public static int[] cellHits;
    public static int[] cellMarks;
    public static int[] cellFlags2;
    public static int[] cellOffsetX2;
    public static int[] cellOffsetY;
    public static int[] cellTargetX;
    public static int[] cellTargetY;
    public static int[] cooldowns;
    public static int[] hintIndexes;
    public static int[] dataB;
    public static int animLength;
    public static int lastKey;
    public static int previousKey;
    public static int pendingAnim;
    public static int stateTimer;
    public static int difficulty;
    public static int firstSelected;
    public static int hintCellA;
    public static int comboEventType;
    public static int coinCount;
    public static int[] blockSizes;
    public static int[] blockStarts;
    public static byte[] blockOrient;
    public static int bonusCount;
    public static int levelIndex;
    public static int levelScore;
    public static int bestLevel;
    public static int lastDialog;
    public static int dragCount;
    public static boolean isPaused2;
    public static int tickCount;
    public static int resourceIndex;
    public static int bonusLevel;
    public static int elapsedSec;
    public static int nameOffsetA;
    public static int totalBlocks;
    public static int highlightColor;
    public static int slotMax;
    public static int slotDone;
    public static int bonusProgress;
    public static boolean hideSidebar;
    public static boolean bonusRound;
    public static int[] cellFlags3;
    public static boolean movesChecked;
    public static int possibleMoves;
    public static int comboCount2;
    public static int cascadeCount;
    public static int fallDelay;
    public static int timeLeft;
    public static int maxEnergy;
    public static boolean isNewGame;
    public static int pendingScore;
    public static int dropInterval;
    public static int dropCounter;
    public static int lastMenu;
    public static int selectedMenu;
    public static int idleTicks;
    public static boolean hideBoard;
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
    public static byte[] categoryZeroProgress;
    public static int category0Level;
    public static byte[] categoryOneProgress;
    public static int category1Level;
    public static byte[] categoryTwoProgress;
    public static int category2Level;
    public static byte[] categoryThreeProgress;
    public static int category3Level;
    public static byte[] categorySixProgress;
    public static int category6Level;
    public static boolean isRevealing;
    public static int[] typeCounts;
    public static int[] tileCountsA;
    public static int[] hitCounts;
    public static int[] tileCountsC;
    public static int matchedTiles;
    public static int keyMask;
    public static int hintTicks;
    public static int scrollPos;
    public static int scrollStep;
    public static int baseMoves;
    public static boolean canRedo;
    public static int lastHint;
    public static Sprite activeMenu;
    public static int dialogTimer;
    public static int hintCount2;
    public static int keyState;
    public static int redrawFlag;
    public static int cursorDirty;
    public static Sprite fontSprite;
    public static Sprite[] sprites;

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
     * Clears cellHits, coinCount and comboEventType before marking, so the result reflects only
     * the runs through (x, y). It rejects the same tile values as hasMatchAt.
     */
    private static boolean checkMatchAt(int x, int y) {
        int v;
        if ((v = board[x + y * 7] & 255) != 25 && (v & 128) == 0 && v != 21 && !isBlockedValue(v)) {
            for (int i = 0; i < 49; i++) {
                cellHits[i] = 0;
            }
            coinCount = 0;
            comboEventType = 0;
            markMatches(x, y);
            return comboEventType > 0;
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
                        comboEventType++;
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
                        comboEventType++;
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
        movesChecked = true;
    }

    private static void startlev() {
        GameCanvas.gameOver3 = true;
        GameCanvas.pushState();
        GameCanvas.setState(7);
        GameCanvas.pendingAnim = 0;
        // -1 makes paint3 redraw both layers on the next paint.
        GameCanvas.redrawFlag = -1;
        GameCanvas.cursorDirty = -1;
    }

    private static void handleLevelMenuKeys() {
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
    private static void paint3(Graphics g) {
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
            drawDialog(160, 232, fontSprite, noteName, fontSprite,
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

    private static void showStatus() {
        setSubState(4);
        setState(21);
    }

    private static void loadSavedLevel() {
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
        // startNewGame2.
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
     * Same format as loadSavedLevel, but read from "/d9", indexed by currentLevel, and without
     * resetting cooldowns or hintIndexes.
     */
    private static void loadLevel2() {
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

    private static void startNewGame2() {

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

        GameCanvas.dialogTimer = 0;
        GameCanvas.hintCount2 = 0;
        GameCanvas.firstSelected = -1;
        GameCanvas.hintCellA = -1;
        syncRecordStore(true);
        GameCanvas.redrawFlag = -1;
        GameCanvas.cursorDirty = -1;
        GameCanvas.lastDialog = -1;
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
        GameCanvas.levelMoves = GameCanvas.baseMoves;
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
        GameCanvas.setLastKey(0);
        GameCanvas.clearObjects();

        // All 49 cells start at -1 before the mode sets up its level, because the loaders write
        // only the level area.
        for (int i = 0; i < 49; i++) {
            cellFlags2[i] = -1;
        }
        switch (difficulty) {
            case 0:
                loadSavedLevel();
                break;
            case 1:
                GameCanvas.timeLeft = 120 + 0;
                category1Level = -1;
                // Same first-unfinished-level search as loadSavedLevel. levelTargets is indexed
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
                GameCanvas.totalBlocks = boardCols * boardHeight;
                GameCanvas.elapsedSec = 0;
                GameCanvas.nameOffsetA = 0;
                resetBoard();
                placeBonusGems();
                isRevealing = true;
                bonusProgress = 0;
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
                bonusProgress = 0;
                break;
            case 4:
                loadLevel();
                GameCanvas.selectCell(GameCanvas.boardCols / 2, GameCanvas.boardHeight / 2);
                GameCanvas.isRevealing = false;
                break;
            case 5:
                GameCanvas.setLastKey(35);
                GameCanvas.resetState();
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
                GameCanvas.bestLevel = 0;
                // dataB is read at currentLevel + 1.
                GameCanvas.timeLeft = GameCanvas.dataB[GameCanvas.currentLevel + 1];
                loadLevel2();
                GameCanvas.isRevealing = true;
                break;
            default:
                break;
        }

        GameCanvas.keyMask = 0;
        GameCanvas.hintTicks = 0;
        GameCanvas.scrollStep = 0;
        GameCanvas.scrollPos = 0;
        GameCanvas.resetInput(0);
        // 35 is the value case 5 passes to setLastKey. The entry animation is set up only when
        // lastKey holds something else.
        if (GameCanvas.lastKey != 35) {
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
                    GameCanvas.cellOffsetX2[i] = GameCanvas.cellTargetX[i];
                    GameCanvas.cellTargetX[i] = swapped;
                    swapped = GameCanvas.cellOffsetY[i];
                    GameCanvas.cellOffsetY[i] = GameCanvas.cellTargetY[i];
                    GameCanvas.cellTargetY[i] = swapped;
                }
            }
        }
        // Captured after the mode switch, so it holds that mode's starting timeLeft.
        GameCanvas.maxEnergy = GameCanvas.timeLeft;
        GameCanvas.previousKey = GameCanvas.lastKey;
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

        GameCanvas.setLastKey(19);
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
        GameCanvas.matchedTiles = 0;

    }
}
