import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main canvas of the game.
 */
public final class GameCanvas extends Canvas implements Runnable {

    // ======================== Static game state ========================

    public static final int[] bonusValues = {162, 185, 76, 120, 151, 81, 126, 151};
    public static final int[] offsetTable;
    public static final int[] sizeTable;
    public static final boolean[] bonusEnabled;
    public static final int[] colorTable;
    public static int frameCount;

    // Canvas drawing
    public static Image backgroundImage;
    public static Graphics screenGraphics;

    public static byte settingsByte;
    public static int[] keyCodes;
    public static int[] keyStates;
    public static int[] menuItems;
    public static int[] menuValues;
    public static int[] menuOffsets;
    public static int[] menuFlags;
    public static int[] cellSlots;
    public static int selectedIndex;
    public static int[] optionValues;
    public static int[] scoreTable;
    public static short resourceId;
    public static int frameTick;
    public static long lastTickTime;
    public static int screenState;
    public static int flagBits;
    public static int soundVolume;
    public static Sprite2 activeEffect;
    public static int lockState;
    public static int boardTop;
    public static int levelNumber;
    public static int selectedPicture;
    public static int pictureTotal;
    public static int titleId;

    // Score tracking
    public static int totalScore;
    public static int checksum;
    public static boolean autoPlay;

    // Menu system
    public static int menuCursor;
    public static int menuTop;
    public static int bonusTimer;
    public static int menuCount;
    public static int gameMode;
    public static boolean needsRedraw2;
    public static int scrollOffset;
    public static int scrollMax;

    // Board state
    public static int boardCols;
    public static int boardHeight;
    public static int gridCols;
    public static int gridRows;
    public static int gridSpan;
    public static int gridDepth;
    /**
     * A flat 7x7 grid of 49 cells, indexed col + row * 7, whatever the active boardCols x
     * boardHeight size.
     */
    public static int[] board;
    public static int[] cellHits;
    public static int[] groupGenerations;
    public static int[] cellScores;
    public static byte[] cellAlive;
    public static int[] cellCycles;
    public static int emptyCount;
    public static int[] displayTypes;
    public static int[] blockHP;
    public static int[] xPositions;
    public static int[] yPositions;
    public static int[] targetX;
    public static int[] targetY;

    // Selection & movement
    public static int cursorCol;
    public static int cursorRow;
    public static int cursorTimer;
    public static int moveCount;
    public static int boardStartX;
    public static int boardStartY;
    public static int tileKinds;
    public static int animPhase;
    public static int animTimer;
    public static int animFrame;
    public static int animDelay;
    public static int difficulty;
    public static int firstSelected;
    public static int hintCellA;
    public static int levelIndex;
    public static int levelScore;
    public static int bestLevel;
    public static int bonusCount;
    public static int comboCount;

    // Game flow state
    public static boolean hideSidebar;
    public static boolean movesValid;
    public static int levelMoves;
    public static int flashTimer;
    public static int tickCounter;
    public static int timeLeft;
    public static int bonusLevel2;
    public static int[] animFrames;

    // Level progress tracking
    public static byte[] categoryFourProgress;
    public static int category4Level;
    public static byte[] levelDone;
    public static int[] hitCounts;
    public static int nameOffsetA;
    public static int multiBlockTurns;
    public static int maxBlockCount;
    public static int nameOffsetD;
    public static int[] colorDelays;
    public static int elapsedSec;
    public static int bestScore2;
    public static int bestTimeB;
    public static int bestTimeC;
    public static int openedLevels;
    public static int clearedLevels;
    public static int bestTimeE;
    public static int scoreK;
    public static int bestTimeF;
    public static int bestTimeG;
    public static int bestTimeH;
    public static boolean pendingDialog;

    // Ranking
    public static int lineIndex;
    public static int[] rankIndex;
    public static int lineY;
    public static int rankCount;

    // Undo / redo
    public static int[][] savedTiles;
    /**
     * Each undo row holds 26 stats; saveState gives the slot order.
     */
    public static int[][] savedStats;
    public static int undoIndex;
    public static int savedIndex;
    public static boolean canRedo;

    public static int bestScore;
    public static int movesRemaining;
    public static int matchedCount;
    public static int attemptCount;
    public static Sprite activeMenu;
    public static byte[] memoryLevelDone;
    public static int category5Level;
    public static boolean sidebarShown;
    public static int keyState;
    public static byte[] nameBytes;
    public static int redrawFlag;
    public static int cursorDirty;
    public static Sprite fontSprite;
    public static Sprite hudFont;
    public static Sprite[] sprites;
    public static Sprite bonusSprite;
    public static boolean fastForward;
    public static int dialogState;

    // Atlas tile size
    private static final int TILE_SIZE = 32;

    // =========================================================================
    // Game loop implementation
    // =========================================================================

    private static void tickPlaying() {
        animFrame++;
        if (animFrame == 1) {
            firstSelected = -1;
        }
        if (animFrame == 1) {
            playSoundEffect(9);
        }
        // Frame 1 adds bestLevel to totalScore in auto-play, and to checksum otherwise.
        if (animFrame == 1 && hideSidebar && autoPlay) {
            totalScore += bestLevel;
            resetSelection();
            needsRedraw2 = updateTileLoad();
            syncRecordStore(true);
        } else if (animFrame == 1 && hideSidebar && !autoPlay) {
            checksum += bestLevel;
        }
        if (animFrame < 2) {
            return;
        }
        if (animFrame < 100) {
            // walks the board from both ends at once: a cell and its mirror
            int t = animFrame - 2;
            int col = t % boardCols;
            int row = t / boardCols;
            int listLen = col + row * 7;
            int idx2 = boardCols - col - 1 + (boardHeight - row - 1) * 7;
            if (listLen <= idx2) {
                resetCell(listLen);
                resetCell(idx2);
                redrawCell(listLen);
                redrawCell(idx2);
            }
            int lagged;
            // This clearing pass follows the reset pass 18 frames behind, over the same cell
            // order. When the mirror index drops below the first index, the two ends have crossed
            // and the walk is over. On a 7x7 board that happens at lagged step 25, which is frame
            // 45. The jump to 203, or to 214 when difficulty is 8, then leads on to frames 215 and
            // 216.
            if ((lagged = animFrame - 2 - 18) >= 0) {
                int lagCol = lagged % boardCols;
                int lagRow = lagged / boardCols;
                int first = lagCol + lagRow * 7;
                int mirror;
                if ((mirror = boardCols - lagCol - 1 + (boardHeight - lagRow - 1) * 7) < first) {
                    if (difficulty != 8) {
                        animFrame = 203;
                        return;
                    }
                    animFrame = 214;
                    return;
                }
                cellAlive[first] = 0;
                cellAlive[mirror] = 0;
                displayTypes[first] = -1;
                displayTypes[mirror] = -1;
                return;
            }
        } else if (animFrame == 215) {
            if (hideSidebar) {
                clearObjects();
                return;
            }
        } else if (animFrame == 216) {
            setLastKey(46);
            animFrame = 0;
        }
    }

    private static void tickReveal() {
        animFrame++;
        if (animFrame == 1) {
            needsRedraw2 = false;
            if (difficulty == 0) {
                for (int i = 0; i < 49; i++) {
                    // Cells with a score from 0 to 4 become 26, the same value loadLevel gives
                    // cells outside the level area. Cells with -1 are skipped.
                    if (cellScores[i] != -1 && cellScores[i] < 5) {
                        board[i] = 26;
                        int ox = TILE_SIZE * (i % 7);
                        int oy = TILE_SIZE * (i / 7);
                        addFlash(ox, oy, 200);
                        int sx = ox + boardStartX;
                        int sy = oy + boardStartY;
                        addObject(new Sprite2(1, new int[]{0}, sprites[34], sx, sy));
                    }
                }
                resetBoard();
            }
        }
        if (difficulty == 0) {
            if (animFrame == 4) {
                for (int i = 0; i < 49; i++) {
                    if (cellScores[i] != -1 && cellScores[i] < 5) {
                        int value = cellScores[i];
                        int ox = TILE_SIZE * (i % 7);
                        int oy = TILE_SIZE * (i / 7);
                        // Adding 16, half of TILE_SIZE, places the sprite at the tile centre.
                        int w = ox + (boardStartX + 16);
                        int h = oy + (boardStartY + 16);
                        insertObject(new Sprite2(5, new int[]{w, h, value, 100, 0}, sprites[33], w, h), 90);
                    }
                }
            }
        } else if (animFrame >= 2 && animFrame < 30) {
            // Frames 2 to 29 give 28 steps. On a 7x7 board the ends meet at step 24 (cell 24), so
            // any board up to 7x7 is fully covered.
            int t = animFrame - 2;
            int col = t % boardCols;
            int row = t / boardCols;
            int listLen = col + row * 7;
            int idx2 = boardCols - col - 1 + (boardHeight - row - 1) * 7;
            if (listLen <= idx2) {
                markCell(listLen);
                markCell(idx2);
            }
            // animFrame is at least 2 here, so this block always runs. Each pair marked above is
            // cleared on the same frame.
            if ((t = animFrame - 2) >= 0) {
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
        if (animFrame == 30) {
            selectedIndex = 1;
            setState(2);
            changeMenu(cellSlots);
        }
    }

    /** Leaves the result screen: ends the run in auto-play, otherwise shows the status screen. */
    private static void updateTitle() {
        if (autoPlay) {
            stopSound();
            finishGame();
            return;
        }
        showStatus();
    }

    private static void showTitle() {
        playSoundEffect(29);
        setLastKey(8);
        syncRecordStore(true);
    }

    /** Waits on the result screen for a key press, then moves on. */
    private static void tickResult() {
        animFrame++;
        redrawFlag = -1;
        if (autoPlay && animFrame == 1 && bonusTimer > 0) {
            playSoundEffect(18);
        }
        // The screen is left only after at least 10 frames and a key press. While waiting, a
        // dialog queued by the previous pass is opened by setting key 21 and restarting the count.
        if (animFrame < 10 || keyState == 0) {
            if (pendingDialog) {
                pendingDialog = false;
                redrawFlag = -1;
                cursorDirty = -1;
                animFrame = 0;
                setLastKey(21);
            }
            return;
        }
        stopSound();
        resetTileCounts();
        if (!autoPlay) {
            redrawFlag = -1;
            cursorDirty = -1;
            animFrame = 0;
            determineAchievementToShow();
            // Levels other than 0 and 64 queue a dialog for the next tick instead of leaving at
            // once.
            if (levelNumber != 0 && levelNumber != 64) {
                pendingDialog = true;
                return;
            }
            updateTitle();
            return;
        }
        // In auto-play, a gameMode of -1 leaves straight away.
        if (gameMode == -1) {
            updateTitle();
            return;
        }
        redrawFlag = -1;
        cursorDirty = -1;
        animFrame = 0;
        determineAchievementToShow();
        if (levelNumber >= 65 && lockState == 0) {
            setMode(1);
        }
    }

    // =========================================================
    // Drawing
    // =========================================================

    private static void paintRanking(Graphics screen) {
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
            drawDialog(screenGraphics, 74, 173, true, fontSprite, getString(86), true);
            lineY = boardTop + 10;
            lineIndex = 0;
            // This row shifts right 32 pixels while bonusTimer is positive.
            int colOffset = bonusTimer > 0 ? 32 : 0;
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
                fontSprite.drawString(screenGraphics, formatCurrency(totalScore), 218, lineY + lineIndex * 17, 0x8 | 0x10);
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

    private static void drawLevelSelect() {
        String str = getString(212);
        // Bit 0x40 of flagBits treats every picture as done.
        if (levelDone[selectedPicture] == 1 || (flagBits & 0x40) != 0) {
            str = getString(213 + selectedPicture);
        }
        drawPanelWithIcon(screenGraphics, 160, 232, fontSprite, getString(titleId),
                fontSprite, str, 216, 3, sprites[36],
                15, false, 10, selectedPicture + 1, pictureTotal);
        int y = boardTop + 10;
        for (int i = 0; i < 15; i++) {
            if (levelDone[i] == 1 || (flagBits & 0x40) != 0) {
                sprites[36].drawFrame(screenGraphics, 16 + i, 120, y + 3, 0, 0, 0);
            }
        }
        // Drawn after the loop so that the selected frame lies over the done marks.
        sprites[36].drawFrame(screenGraphics, 31 + selectedPicture, 120, y + 3, 0, 0, 0);
    }

    // =========================================================
    // Level loading
    // =========================================================

    /**
     * Loads the first level not yet cleared from the /d7 resource
     * and sets up board dimensions and initial cell state.
     */
    private static void loadLevel() {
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
        tileKinds = 6;
        int bi = 2;
        emptyCount = 0;
        for (int row = 0, i = 0; row < 7; row++) {
            for (int col = 0; col < 7; col++, i++) {
                groupGenerations[i] = 0;
                cellAlive[i] = 1;
                cellCycles[i] = 0;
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
                xPositions[i] = col * TILE_SIZE;
                yPositions[i] = row * TILE_SIZE;
                targetX[i] = col * TILE_SIZE;
                targetY[i] = row * TILE_SIZE;
                displayTypes[i] = board[i];
                blockHP[i] = 2;
            }
        }
        // Starts at -1 so that the first saveState writes row 0.
        undoIndex = -1;
        savedIndex = -1;
        canRedo = true;
        movesValid = false;
        levelMoves = 0;
        bestLevel = 0;
        levelIndex = category4Level;
        gridCols = boardCols;
        gridRows = boardHeight;
        // This is the last pixel of the grid. For example, 5 columns give 32 * 5 - 1 = 159.
        gridSpan = TILE_SIZE * gridCols - 1;
        gridDepth = TILE_SIZE * gridRows - 1;
    }

    // =========================================================
    // Undo / Redo
    // =========================================================

    private static void undoMove() {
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
        // The restore must read the same slots saveState writes: 0 to 13 are single fields, 14 to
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
        animFrame = 0;
        animPhase = 0;
        // Runs after the board is restored, so the move count sees the restored tiles.
        countPossibleMoves();
        paintHelp(screenGraphics);
    }

    /**
     * Saves the current board state to the undo stack.
     */
    private static void saveState() {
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
    private static void paintHelp(Graphics screen) {
        if (animPhase != 7 && animPhase != 6) {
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

    private static void paintBoard(Graphics screen) {
        drawHud();
        screen.drawImage(backgroundImage, 0, 0, 0);
        // The one or two turned-up cells are drawn at tile centre, 16 being half of TILE_SIZE.
        if (firstSelected != -1) {
            drawTile(screen,
                    board[firstSelected],
                    boardStartX + xPositions[firstSelected] + 16,
                    boardStartY + yPositions[firstSelected] + 16,
                    false);
        }
        if (hintCellA != -1) {
            drawTile(screen,
                    board[hintCellA],
                    boardStartX + xPositions[hintCellA] + 16,
                    boardStartY + yPositions[hintCellA] + 16,
                    false);
        }
        if (movesRemaining == 0) {
            sidebarShown = false;
        } else {
            sidebarShown = true;
        }
        drawOverlay(screen);
        drawBannerSprite(screen);
        cursorDirty = 0;
    }

    // =========================================================
    // Playing loop
    // =========================================================

    private static void tickMatch() {
        if (!hideSidebar) {
            // One elapsedSec step and one timeLeft step pass every 12 ticks. The count stops once
            // hideSidebar is set.
            tickCounter++;
            if (tickCounter >= 12) {
                tickCounter = 0;
                elapsedSec++;
                timeLeft--;
            }
            animFrame++;
            applyQueuedMoves();

            // On a select key, turn up the cell under the cursor
            if ((keyState & 0x4020) != 0) {
                if (firstSelected == -1 || hintCellA == -1) {
                    int cellIdx = cursorCol + cursorRow * 7;
                    // Only a face-down cell (25) that is not already picked can be chosen, so a
                    // pair is always two different cells.
                    if (board[cellIdx] == 25 && cellIdx != firstSelected && cellIdx != hintCellA) {
                        playSoundEffect(4);
                        animFrame = 0;
                        addObject(new Sprite2(1, new int[]{3}, sprites[34],
                                boardStartX + xPositions[cellIdx], boardStartY + yPositions[cellIdx]));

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

                // This counts every select press made while two cells are picked, not only the
                // press that picks the second cell.
                if (firstSelected != -1 && hintCellA != -1) {
                    attemptCount++;
                }
            }
            // This fakes a finished round. Attempts are set equal to pairs, which gives 100
            // percent. Setting animFrame to 10 sends it to the finish check on this same tick.
            if (fastForward) {
                dialogState = 0;
                animFrame = 10;
                movesRemaining = 0;
                matchedCount = boardCols * boardHeight;
                attemptCount = boardCols * boardHeight / 2;
                memoryLevelDone[category5Level] = 1;
            }
        } else {
            animFrame++;
        }
        // Frame 2 shows the faces of the picked tiles, frame 6 compares them, and frame 10 turns a
        // mismatch back. Every new pick sets animFrame to 0, which restarts this timing.
        if (animFrame == 2) {
            if (firstSelected != -1) board[firstSelected] = cellHits[firstSelected];
            if (hintCellA != -1) board[hintCellA] = cellHits[hintCellA];
        }
        if (animFrame == 6 && firstSelected != -1 && hintCellA != -1) {
            if (cellHits[firstSelected] == cellHits[hintCellA]) {
                playSoundEffect(7);
                addObject(new Sprite2(1, new int[]{0}, sprites[39 + cellHits[firstSelected]], boardStartX + xPositions[firstSelected] + 16, boardStartY + yPositions[firstSelected] + 16));
                insertObject(new Sprite2(1, new int[]{0, cellHits[firstSelected]}, bonusSprite, boardStartX + xPositions[firstSelected] + 16, boardStartY + yPositions[firstSelected] + 16), 1);
                addObject(new Sprite2(1, new int[]{0}, sprites[39 + cellHits[hintCellA]], boardStartX + xPositions[hintCellA] + 16, boardStartY + yPositions[hintCellA] + 16));
                addObject(new Sprite2(1, new int[]{0, cellHits[hintCellA]}, bonusSprite, boardStartX + xPositions[hintCellA] + 16, boardStartY + yPositions[hintCellA] + 16));
                // Bit 0x8000 keeps a matched cell from equalling 25, so it can never be picked
                // again.
                board[firstSelected] |= 0x8000;
                board[hintCellA] |= 0x8000;
                // Repaint the matched tiles
                sprites[34].drawFrame(screenGraphics, 9, boardStartX + xPositions[firstSelected], boardStartY + yPositions[firstSelected], 0, 0, 0);
                sprites[34].drawFrame(screenGraphics, 9, boardStartX + xPositions[hintCellA], boardStartY + yPositions[hintCellA], 0, 0, 0);
                if (activeMenu != null) {
                    // This turns a 7-wide index into a boardCols-wide piece index. For example,
                    // cell 9 on a 5-wide board is column 2, row 1, which is piece 7.
                    int idxQ = firstSelected % 7 + firstSelected / 7 * boardCols;
                    activeMenu.drawPiece(screenGraphics, idxQ, boardStartX + xPositions[firstSelected], boardStartY + yPositions[firstSelected], 0);
                    int idxR = hintCellA % 7 + hintCellA / 7 * boardCols;
                    activeMenu.drawPiece(screenGraphics, idxR, boardStartX + xPositions[hintCellA], boardStartY + yPositions[hintCellA], 0);
                }
                movesRemaining -= 2;
                matchedCount += 2;
                firstSelected = -1;
                hintCellA = -1;
            } else {
                playSoundEffect(6);
            }
        }
        if (animFrame == 10) {
            // This check comes before the mismatch step. After the return, animFrame keeps
            // counting through the hideSidebar branch and reaches the cleanup at frame 12.
            if (movesRemaining == 0) {
                hideSidebar = true;
                memoryLevelDone[category5Level] = 1;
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
        if (movesRemaining == 0 && animFrame == 12) {
            if (activeMenu != null) activeMenu = null;
            syncRecordStore(true);
            animFrame = 0;
            flashTimer = 0;
            clearObjects();
            setLastKey(6);
            drawClippedBackground(212, 296, 20, 18);
        }
    }

    /**
     * Starts a memory round: picks the first level not yet cleared,
     * then deals the tile pairs and shuffles them.
     */
    private static void startNewGame() {
        cursorDirty = -1;
        bonusLevel2 = elapsedSec;
        resetInput(0);
        animFrame = 0;
        setLastKey(35);
        firstSelected = -1;
        hintCellA = -1;
        bonusTimer = 0;
        timeLeft = 240;
        clearObjects();
        category5Level = -1;
        // Clearing the last flag lets the search stop on level 14 again. The search never goes
        // past 14, so the level stays in 0 to 14 even when every earlier level is done.
        if (memoryLevelDone[14] == 1) {
            memoryLevelDone[14] = 0;
        }
        do {
            category5Level++;
        } while (category5Level < 14 && memoryLevelDone[category5Level] == 1);
        levelIndex = category5Level;
        // Every size here has an even cell count, from 16 to 42, so the pair dealing fills the
        // area exactly.
        switch (category5Level) {
            case 0:
            case 1:
                boardCols = 4;
                boardHeight = 4;
                tileKinds = 3;
                break;
            case 2:
            case 3:
                boardCols = 5;
                boardHeight = 4;
                tileKinds = 3;
                break;
            case 4:
            case 5:
                boardCols = 4;
                boardHeight = 5;
                tileKinds = 3;
                break;
            case 6:
            case 7:
                boardCols = 4;
                boardHeight = 6;
                tileKinds = 3;
                break;
            case 8:
            case 9:
                boardCols = 6;
                boardHeight = 4;
                tileKinds = 4;
                break;
            case 10:
            case 11:
                boardCols = 6;
                boardHeight = 6;
                tileKinds = 4;
                break;
            case 12:
            case 13:
                boardCols = 7;
                boardHeight = 6;
                tileKinds = 4;
                break;
            case 14:
                boardCols = 6;
                boardHeight = 7;
                tileKinds = 5;
                break;
            default:
                break;
        }
        activeMenu = null;
        selectCell(0, 0);
        tickCounter = 0;
        hideSidebar = false;
        attemptCount = 0;
        int total;
        movesRemaining = total = boardCols * boardHeight;
        matchedCount = 0;
        // All 49 cells start face-down (25), including cells outside the active area.
        for (int i = 0; i < 49; i++) {
            board[i] = 25;
            cellHits[i] = 0;
            xPositions[i] = TILE_SIZE * (i % 7);
            yPositions[i] = TILE_SIZE * (i / 7);
            targetX[i] = xPositions[i];
            targetY[i] = yPositions[i];
        }
        // deal each tile type to two neighbouring cells
        for (int k = 0; k < total; k += 2) {
            // Pair k / 2 takes type animFrames[(k / 2) % tileKinds]. Its cells are k and k + 1 in
            // boardCols-wide order, which can wrap to the next row: with 5 columns, k = 4 gives
            // cells 4 and 7.
            int value = animFrames[k / 2 % tileKinds];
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
            blockHP[i] = 2;
        }
    }
}
