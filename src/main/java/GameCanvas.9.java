import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static final int[] bonusValues = { 162, 185, 76, 120, 151, 81, 126, 151 };
    public static final int[] barColors;
    public static final int[] frameDelays;
    public static final int[] itemCounts2;
    public static boolean awaitingInput;
    public static Image backgroundImage;
    public static Graphics screenGraphics;
    public static byte textMode;
    public static int[] menuSettings;
    public static int[] cellIds;
    public static int[] cardValues;
    public static int[] cellCols2;
    public static int[] cellSlots;
    public static int[] cellStates;
    public static byte[] itemOffsets;
    public static byte lastAction;
    public static boolean gameOver;
    public static int bonusLevel2;
    public static int difficultyLevel;
    public static Sprite2 currentEffect;
    public static int boardTop;
    public static byte[] cellLowNibbles;
    public static int currentLevel;
    public static boolean autoPlay;
    public static int maxIndex;
    public static int animFrame;
    public static int fromCol;
    public static int fromRow;
    public static int bonusCount2;
    public static int[] cellOffsetX;
    public static int[] rowOffsets;
    public static int boardCols;
    public static int boardHeight;
    public static int drawWidth;
    public static int drawHeight;
    public static int maxHits;
    public static int gridSpan;
    public static int[] board;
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
    public static int pendingAction;
    public static int[] dataA;
    public static int boardX;
    public static int boardY;
    public static int animLength;
    public static int subState;
    public static int lastMode;
    public static int pendingAnim;
    public static int animPhase;
    public static int difficulty;
    public static int coinCount;
    public static int levelIndex;
    public static int bestLevel;
    public static int dragCount;
    public static boolean isPaused2;
    public static int animStep;
    public static int bonusTimer;
    public static int bonusLevel;
    public static int collectedCount;
    public static int highlightColor;
    public static int slotMax;
    public static boolean hideSidebar;
    public static boolean movesValid;
    public static int possibleMoves;
    public static int[] animFrames;
    public static int hintDelay;
    public static int totalCost;
    public static int cursorX2;
    public static int cursorDX;
    public static int cursorY;
    public static int cursorDY;
    public static byte moveSpeed;
    public static int scaleFactor;
    public static int category0Level;
    public static int category1Level;
    public static int category2Level;
    public static byte[] categoryThreeProgress;
    public static int category3Level;
    public static int category4Level;
    public static int antiHitMark;
    public static boolean isRevealing;
    public static int[] typeCounts;
    public static int[] hitCounts;
    public static int nameOffsetA;
    public static int[] colorDelays;
    public static int bestScore2;
    public static int bestTimeA;
    public static int bestTimeB;
    public static int scoreK;
    public static int category5Level;
    public static int keyState;
    public static int redrawFlag;
    public static int cursorDirty;
    public static Sprite fontSprite;
    public static Sprite hudFont;
    public static Sprite iconSprite;
    public static Sprite[] sprites;
    public static Sprite bonusSprite;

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
                        if (cellFlags[l + k * 7] != 0 || !canClearAt(l, k)) {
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

    private static void updateStepPhase() {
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
            } else if (!snapCellPositions(2)) {
                pendingAnim++;
            }
        } else {
            pendingAnim++;
            // After the hold, phases 31 to 36 last one call each; reaching 37 sends key 45 and
            // resets the phase.
            if (pendingAnim >= 37) {
                setLastKey(45);
                pendingAnim = 0;
            }
        }
    }

    private static void handleTurnEnd() {
        // The first key press forces a full redraw; the second returns to lastMode.
        if (keyState != 0) {
            pendingAnim++;
            redrawFlag = -1;
            for (int i = 0; i < 49; i++) {
                cellLayer[i] = 2;
            }

            if (pendingAnim == 2) {
                setLastKey(lastMode);
                pendingAnim = 0;
                cursorDirty = -1;
                for (int i = 0; i < 49; i++) {
                    cellLayer[i] = 2;
                }

            }
        }
    }

    private static void drawDialog(Graphics g) {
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
                iconSprite.layoutLines(s, 216);
                i2 = 34 + (Sprite.lineCounts[0] * Sprite.lineHeight + (Sprite.lineCounts[0] - 1)
                        * iconSprite.spacing);
            }
            if (s1 != null) {
                if (s != null)
                    i2 += 20;
                k1 = i2;
                // With autoPlay and a title shown, the body uses hudFont for both measuring and
                // drawing; the two choices must stay matched.
                if (autoPlay && s != null) {
                    hudFont.layoutLines(s1, 216);
                    i2 += Sprite.lineCounts[0] * Sprite.lineHeight + (Sprite.lineCounts[0] - 1) * hudFont.spacing;
                } else {
                    fontSprite.layoutLines(s1, 216);
                    i2 += Sprite.lineCounts[0] * Sprite.lineHeight + (Sprite.lineCounts[0] - 1) * fontSprite.spacing;
                }
            }
            i2 += 34;
            int j2 = i2 >> 1;
            // Without a header the box is 15 pixels taller and its top 7 pixels higher.
            if (s2 == null) {
                drawDialogEx(screenGraphics, 171 - (j2 + 7), i2 + 15, false, null, null,
                        false, true);
            } else {
                drawDialogEx(screenGraphics, 171 - j2, i2, true, fontSprite, s2, false, true);
            }
            if (s != null) {
                // Layout is run again because Sprite.lineCounts is shared and the measuring pass
                // may have been overwritten.
                short aword1[] = iconSprite.layoutLines(s, 216);
                iconSprite.drawLines(screenGraphics, s, aword1, 120, boardTop + l1, 0, -1, 17);
            }
            if (s1 != null)
                if (autoPlay && s != null) {
                    short aword2[] = hudFont.layoutLines(s1, 216);
                    hudFont.drawLines(screenGraphics, s1, aword2, 120, boardTop + k1, 0, -1, 17);
                } else {
                    short aword3[] = fontSprite.layoutLines(s1, 216);
                    fontSprite.drawLines(screenGraphics, s1, aword3, 120, boardTop + k1, 0, -1, 17);
                }
            fontSprite.spacing = i1;
        }
        g.drawImage(backgroundImage, 0, 0, 0);
        drawLabel(g, fontSprite, getString(78), 1);
        drawBannerSprite(g);
    }

    private static void handleMenuSelect() {
        if (keyState != 0) {
            pendingAnim++;
            redrawFlag = -1;
            cursorDirty = -1;
            if (autoPlay) {
                redrawFlag = -1;
                cursorDirty = -1;
                pendingAnim = 0;
                showTitle();
                return;
            }
            redrawFlag = -1;
            cursorDirty = -1;
            pendingAnim = 0;
            // Modes 0 to 4 and 6 go back to the title and mode 5 sends key 36. Other modes only
            // reset the page and redraw.
            if (difficulty >= 0 && difficulty <= 4 || difficulty == 6)
                showTitle();
            else if (difficulty == 5) {
                setLastKey(36);
            }
        }
    }

    private static void drawIntroPanel(Graphics g) {
        if (redrawFlag != 0) {
            screenGraphics.setClip(0, 0, 240, 320);
            String s = null;
            redrawFlag = 0;
            if (pendingAnim == 0)
                s = getString(517);
            int j = 0;
            int k = 0;
            iconSprite.layoutLines(s, 216);
            int i = 34 + (Sprite.lineCounts[0] * Sprite.lineHeight + (Sprite.lineCounts[0] - 1)
                    * iconSprite.spacing);
            i += 34;
            drawDialogEx(screenGraphics, 171 - (i >> 1), i, false, null, null, false, true);
            short aword4[] = iconSprite.layoutLines(s, 216);
            iconSprite.drawLines(screenGraphics, s, aword4, 120, 166, 0, -1, 3);
        }
        g.drawImage(backgroundImage, 0, 0, 0);
        drawLabel(g, fontSprite, getString(78), 1);
        drawBannerSprite(g);
    }

    private static void handleGameMode() {
        switch (subState) {
        default:
            startNewGame2();
            break;

        // Sub-state 35 remembers itself as lastMode before sending key 19.
        case 35:
            startNewGame();
            lastMode = subState;
            setLastKey(19);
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

    private static void spreadFromEdge(int col, int row, boolean flag, int moveNum) {
        bestTimeA++;
        totalCost += 5 * hintDelay;
        if (flag) {
            cursorX2 = 0;
            // A row blast widens the dirty range to the full width. The column branch below does
            // the same for height.
            cursorDX = boardCols - 1;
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
                        spreadFromEdge(i1, row, false, moveNum + 5);
                    }
                }
            }

        } else {
            cursorY = 0;
            cursorDY = boardHeight - 1;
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
                        spreadFromEdge(col, j1, true, moveNum + 5);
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
                        spreadFromEdge(i2, j2, randomInt(2) != 0, moveNum + 5);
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
            spreadFromEdge(j, i1, true, 5);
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

    private static void addMarkerPair(int amount, int x, int y) {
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
        hudFont.setFlag(1);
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
        hudFont.setFlag(0);
    }

}
