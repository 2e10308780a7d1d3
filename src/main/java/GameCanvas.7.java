import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

    public static final int[] rowOffsets2 = {15, 31, 48, 64, 80};

    public static final int[] bonusValues = {162, 185, 76, 120, 151, 81, 126, 151};

    public static final int[] barColors;

    public static final boolean[] bonusEnabled;

    public static final int[] itemCounts2;

    public static boolean paused;
    public static boolean awaitingInput;
    public static Graphics screenGraphics;
    public static Animator animator;
    public static byte textMode;
    public static int elapsedTicks;

    public static int frameCounter2;

    public static int[] cellIds;

    public static int[] cellPosX;

    public static int[] cellScores;

    public static int[] cardValues;

    public static int[] rowOffsets3;

    public static int[] colOffsets;

    public static byte[] itemOffsets;

    public static byte lastAction;

    public static boolean gameOver;

    public static Sprite2 currentEffect;

    public static int currentLevel;
    public static int pageIndex;

    public static int pageCount2;

    public static int hintCount;

    public static int fromCol;

    public static int[] cellOffsetX;

    public static int[] rowOffsets;

    // Flat board arrays; a cell's index is col + row * 7
    public static int boardCols;
    public static int boardHeight;
    public static int[] board;

    public static int[] cellHits;

    public static int[] cellFlags;

    public static int[] cellMarks;

    public static int[] cellFlags2;

    public static int[] cellOffsetX2;

    public static int[] cellOffsetY;

    public static int[] targetX;

    public static int[] targetY;

    public static int cursorCol;

    public static int cursorRow;

    public static int[] cooldowns;

    public static int[] hintIndexes;

    public static int[] dataA;

    public static int boardX;

    public static int boardY;

    public static int subState;

    public static int animPhase;

    public static int difficulty;

    public static int comboGainX;

    public static int coinCount;

    public static int bonusCount;

    public static int levelIndex;

    public static int bestLevel;

    public static int dialogTimer;

    public static String headerText;

    public static int blockCount;

    public static int bonusTimer;

    public static String stageText;

    public static String movesText;

    public static boolean hideSidebar;

    public static int flashTimer;

    public static int hintCellA2;

    public static int hintCellB;

    public static int timeLeft;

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

    public static boolean hideBoard;

    public static int drawX;

    public static int drawY;

    public static int easeFrames;

    public static int barCurrent;

    public static int barTarget;

    public static int[] typeCounts;

    public static int movesRemaining;

    public static int matchedCount;

    public static int lastHint;

    public static Sprite hudFont;

    public static Sprite[] sprites;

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
                sprites[33].draw(graphics, target, y, 13, 0, 0, 0);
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
            sprites[12].draw(graphics, 0, frameCounter2 / 2 % 4, screenX, screenY, 0, 0, 0);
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
                    sprites[39 + typeIndex].draw(graphics, 2, frameCounter2 / 2 % 4, screenX, screenY, 0, 0, 0);
                }
                sprites[12].draw(graphics, 0, frameCounter2 / 2 % 4, screenX, screenY, 0, 0, 0);
            } else if (subState == 1) {
                sprites[12].draw(graphics, 1, frameCounter2 % 4, screenX - 16, screenY - 16, 0, 0, 0);
            } else {
                sprites[12].draw(graphics, 10, screenX, screenY, 0, 0, 0);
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
            sprites[6].draw(screenGraphics, 35, 120, 160, 0, 0, 0);
        } else if (style == 1) {
            sprites[6].draw(screenGraphics, 20, 120, 160, 0, 0, 0);
        } else if (style == 2) {
            sprites[6].draw(screenGraphics, 37, 120, 160, 0, 0, 0);
        }
        if (filled > 0) {
            if (filled <= 10) {
                // A fill of 10 pixels or less draws only the background.
                return;
            }
            sprites[6].draw(graphics, 22, left, 303, 0, 0, 0);
            // The body is clipped to the fill past the 10-pixel left cap. The clip then goes back
            // to the full 240 by 320 screen so later drawing is not cut off.
            graphics.setClip(left + 10, 303, filled - 10, 11);
            if (style == 0) {
                sprites[6].draw(graphics, 36, left - 9, 303, 0, 0, 0);
            } else if (style == 1) {
                sprites[6].draw(graphics, 21, left, 303, 0, 0, 0);
            } else if (style == 2) {
                sprites[6].draw(graphics, 38, 13, 303, 0, 0, 0);
            }
            graphics.setClip(0, 0, 240, 320);
            sprites[6].draw(graphics, 23, left + filled - 1, 303, 0, 0, 0);
        }
    }

    private static void drawBannerSprite(Graphics graphics) {
        // bonusEnabled is read first, so difficulty must be a valid index even on difficulty 8. No
        // banner in sub-states 7 and 8.
        if ((bonusEnabled[difficulty] && timeLeft > 0 || difficulty == 8)
                && subState != 8 && subState != 7) {
            if (bannerSprites[0].isAlive()) {
                bannerSprites[0].update(0);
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
                bubbleActors[idx].update(0);
            } else {
                bubbleActors[idx].reset();
            }
            bubbleActors[idx].paint(graphics);
        }
    }

    // Once the counter passes the interval, spawns sprites along the board's diagonals, one diagonal per call
    private static void updateDropSpiral(Graphics graphics) {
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
                // setText on the old string comes before the erase so the rectangle uses its
                // Sprite.charWidth and Sprite.lineHeight.
                font.setText(headerText);
                drawClippedBackground(237 - Sprite.charWidth, 3, Sprite.charWidth, Sprite.lineHeight);
            }
            // The anchor is saved because setAnchor(0) below would otherwise stay set for later
            // callers.
            int savedAnchor = font.anchor;
            headerText = formatCurrency(bestLevel);
            font.drawString(screenGraphics, headerText, 237, 3, Graphics.TOP | Graphics.RIGHT);
            String stage;
            if (!(stage = new StringBuffer().append(getString(79)).append(" ")
                    .append(Integer.toString(levelIndex + 1)).toString()).equals(stageText)) {
                if (dialogTimer != -1) {
                    font.setText(stageText);
                    drawClippedBackground(3, 11, Sprite.charWidth, Sprite.lineHeight);
                }
                stageText = stage;
                font.drawString(screenGraphics, stageText, 3, 3, Graphics.TOP | Graphics.LEFT);
                font.setAnchor(0);
                font.drawString(screenGraphics, formatCurrency(dataA[currentLevel + 1]), 7, 317, Graphics.BOTTOM | Graphics.LEFT);
            } else if (dialogTimer == -1) {
                font.drawString(screenGraphics, stageText, 3, 3, Graphics.TOP | Graphics.LEFT);
                font.setAnchor(0);
                font.drawString(screenGraphics, formatCurrency(dataA[currentLevel + 1]), 7, 317, Graphics.BOTTOM | Graphics.LEFT);
            }
            dialogTimer = bestLevel;
            font.setAnchor(savedAnchor);
        }
    }

    private static void drawMovesText() {
        // Shows matched over total, where total is movesRemaining + matchedCount: 3 matched and 7
        // left read "3/10". lastHint -1 skips the erase. 20 is Graphics.TOP | Graphics.LEFT.
        if (lastHint != matchedCount) {
            String text = new StringBuffer().append(matchedCount).append("/").append(movesRemaining + matchedCount).toString();
            if (lastHint != -1) {
                hudFont.setText(movesText);
                sprites[6].draw(screenGraphics, 7, 120, 160, 0, 0, 0);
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
        sprites[1].draw(screenGraphics, 0, 0, 0, 0, 0, 0);
        drawInGameBackground();
        screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static void drawTitleText() {
        // Same caching as drawHeader; difficulty 8 draws the value top left, others bottom left.
        if (bestLevel != dialogTimer) {
            if ( dialogTimer != -1) {
                hudFont.setText(headerText);
                if (difficulty == 8) {
                    drawClippedBackground(3, 11, Sprite.charWidth, Sprite.lineHeight);
                } else {
                    drawClippedBackground(236 - Sprite.charWidth, 318 - Sprite.lineHeight, Sprite.charWidth, Sprite.lineHeight + 1);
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
        font.setText(text);
        int startX = x - (Sprite.charWidth >> 1);
        // With blink the full string is drawn only for the first 30 calls, since only
        // resetTextState clears blinkTicks.
        if (!blink || blinkTicks < 30) {
            font.drawString(graphics, text, startX, y, 20);
        }
        if (textEnd - textStart != 0) {
            String shown = text.substring(textStart, textEnd);
            String before;
            if (!(before = text.substring(0, textStart)).equals("")) {
                font.setText(before);
                startX += Sprite.charWidth - 1;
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
                if (cellFlags[idx] == 0 && canClearAt(col, row)) {
                    // comboGainX and coinCount are added as they stand once canClearAt returns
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
    private static boolean snapCellPositions(int speed) {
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
}
