import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Game state lives in static fields shared by the static methods. The board is a 7 by 7 grid of 49
 * cells stored row by row. The low byte of a value is the tile type, with 0 to 5 being plain
 * tiles, and higher bits are flags.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static final int[] rowOffsets2 = new int[]{0xf, 0x1f, 0x30, 0x40, 0x50};
    public static final int[] bonusValues = new int[]{0xa2, 0xb9, 0x4c, 120, 0x97, 0x51, 0x7e, 0x97};
    public static final int[] barColors;
    public static final int[] frameDelays;
    public static final boolean[] bonusEnabled;
    public static final int[] bitMasks;
    public static final int[] itemCounts2;
    public static boolean awaitingInput;
    public static Graphics screenGraphics;
    public static byte textMode;
    public static int[] cellIds;
    public static int[] cellGroups;
    public static int[] cellOwners;
    public static int[] cellCols;
    public static int[] cellScores;
    public static int[] rowOffsets3;
    public static int[] cellCols2;
    public static int currentLevel;
    public static int fallSpeed;
    public static int boardCols;
    public static int boardHeight;
    public static int[] board;
    public static int[] cellHits;
    public static int[] cellFlags2;
    public static byte[] cellAlive;
    public static byte[] cellDelay;
    public static byte[] cellCooldown;
    public static byte[] cellMarks2;
    public static int[] cellAge;
    public static int emptyCount;
    public static int[] cellLayer;
    public static int[] cellOffsetX2;
    public static int[] cellOffsetY;
    public static int[] cooldowns;
    public static int[] dataA;
    public static int boardX;
    public static int boardY;
    public static int subState;
    public static int pendingAnim;
    public static int difficulty;
    public static int firstSelected;
    public static int hintCellA;
    public static int[] blockSizes;
    public static int[] blockStarts;
    public static byte[] blockOrient;
    public static int levelIndex;
    public static int bestLevel;
    public static int animStep;
    public static int blockCount;
    public static int bonusLevel;
    public static int collectedCount;
    public static int stepsGoal;
    public static boolean hideSidebar;
    public static boolean bonusRound;
    public static boolean pendingIntro;
    public static int flashTimer;
    public static int timeLeft;
    public static int maxEnergy;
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
    public static byte[] categorySixProgress;
    public static int antiHitMark;
    public static boolean isRevealing;
    public static boolean isSpecial;
    public static int waitFrames;
    public static int[] typeCounts;
    public static int[] tileCountsC;
    public static int totalBlocks;
    public static int multiBlockTurns;
    public static int maxBlockCount;
    public static int openedLevels;
    public static int bestTimeE;
    public static int scoreK;
    public static int bestTimeF;
    public static int bestTimeG;
    public static int bestTimeH;
    public static int lastScore;
    public static int activeCount;
    public static int keyFlags;
    public static Sprite fontSprite;
    public static Sprite[] sprites;
    public static Sprite bonusSprite;
    public static Sprite menuSprite;

    private static void updateGame() {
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
        // snapCellPositions is skipped. The turn finishes on the frame pendingAnim reaches 3.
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
                GameCanvas.setLastKey(6);
                GameCanvas.drawClippedBackground(212, 296, 20, 18);
            }
            return;
        }
        if (difficulty == 6 && pendingIntro) {
            if (pendingAnim == 1) {
                int titleId = 416 + antiHitMark;
                GameCanvas.setTitle(GameCanvas.getString(titleId));
                GameCanvas.startScreen(1);
                GameCanvas.setTitle(GameCanvas.getString(titleId));
                GameCanvas.setMessage(GameCanvas.getString(75));
                GameCanvas.setFooter(GameCanvas.getString(508));
                GameCanvas.computePanelWidth();
                GameCanvas.setPanelMode(5, 5);
            } else {
                pendingIntro = false;
                GameCanvas.showStatus();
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
                    registerObject(stoneSprite);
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
                    registerObject(stoneSprite);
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
                    registerObject(spr);
                    waitFrames = 5;
                    cellFlags2[i] = -1;
                    continue;
                }
                // Each handled item resets cellFlags2 to -1 so it cannot fire twice, and pauses
                // updates through waitFrames.
                if (iv == 768) {
                    GameCanvas.addMarkerPair(4, cellX, cellY);
                    waitFrames = 5;
                    cellFlags2[i] = -1;
                    continue;
                }
                if (iv == 512) {
                    GameCanvas.addMarkerPair(3, cellX, cellY);
                    waitFrames = 5;
                    cellFlags2[i] = -1;
                    continue;
                }
                if (iv == 256) {
                    GameCanvas.addMarkerPair(2, cellX, cellY);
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
                registerObject(spr);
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
                    GameCanvas.setLastKey(6);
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
        GameCanvas.snapCellPositions(2);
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
}
