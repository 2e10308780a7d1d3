import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All cell arrays are indexed as col + row * 7, so the board is stored with a fixed stride of 7
 * and holds at most 49 cells. Cells are 32 px square, and the board is centred on (120, 171) of a
 * 240x320 screen.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    public static final int[] offsetTable = {
        162, 185, 76, 120, 151, 81, 126, 151
    };
    public static final int[] valueTable;
    public static final boolean[] modeShowsBar;
    public static final int[] dataTable;
    public static Image backgroundImage;
    public static Graphics screenGraphics;
    public static byte textMode;
    public static int frameCounter2;
    public static int gameState;
    public static int[] heights;
    public static int[] cellIds;
    public static int[] cellGroups;
    public static int[] cellOwners;
    public static int[] cellCols;
    public static int[] cellPosX;
    public static int[] cardValues;
    public static int[] rowOffsets3;
    public static int[] colOffsets;
    public static int[] cellCols2;
    public static int[] cellSlots;
    public static int[] cellStates;
    public static int[] cellFlags4;
    public static int[] xPositions;
    public static int bonusLevel2;
    public static int drawCounter;
    public static int energy;
    public static Sprite2 currentEffect;
    public static int bonusSteps;
    public static int cursorPixelX;
    public static int animationTick;
    public static int animFrame;
    public static int cursorCol2;
    public static int pageIndex;
    public static int pageCount2;
    public static int[] cellOffsetX;
    public static int[] rowOffsets;
    public static int boardCols;
    public static int boardHeight;
    public static int[] board;
    public static int[] cellFlags2;
    public static byte[] cellAlive;
    public static int[] displayTypes;
    public static int[] cellLayer;
    public static int[] cellOffsetX2;
    public static int[] cellOffsetY;
    public static int[] targetX;
    public static int[] targetY;
    public static int cursorCol;
    public static int cursorRow;
    public static int[] hintCounts;
    public static int[] hintIndexes;
    public static int boardX;
    public static int boardY;
    public static int animFrameCount;
    public static int subState;
    public static int difficulty;
    public static int firstSelected;
    public static int dialogTimer;
    public static int bonusLevel;
    public static int collectedCount;
    public static int fadeFrame;
    public static int stepsGoal;
    public static int highlightColor;
    public static int slotMax;
    public static int slotDone;
    public static int scrollOffset;
    public static boolean hideSidebar;
    public static int flashTimer;
    public static int hintCellA2;
    public static int hintCellB;
    public static boolean moveVertical;
    public static int timeLeft;
    public static int maxEnergy;
    public static int specialTile;
    public static int specialReplace;
    public static boolean boardHidden;
    public static int barTarget;
    public static int[] animFrames;
    public static int[] hitCounts;
    public static int bonusCount3;
    public static int lastHint;
    public static Sprite activeMenu;
    public static boolean inputActive;
    public static Sprite[] spriteSheets;
    public static int redrawFlag;
    public static int cursorDirty;
    public static Sprite fontSprite;
    public static Sprite hudFont;
    public static Sprite[] sprites;

    /**
     * Fills targetX/targetY for all 49 cells, as pixel offsets relative to the board origin. Mode
     * values not listed here, including every odd value except 23, use the default case, which is
     * the cells' own grid positions (col * 32, row * 32).
     */
    private static void setLayout(int mode) {
        switch (mode) {
            case 0:
                for (var i = 0; i < 49; i++) {
                    // The random spread is shifted by 320 px, so targets can lie far outside the
                    // board on every side.
                    targetX[i] = randomInt(864) - 320;
                    targetY[i] = randomInt(864) - 320;
                }
                break;
            case 2:
                for (var i = 0; i < 49; i++) {
                    // This puts cell 24, the centre of the 7x7 grid, at (96, 96), its own grid
                    // position. The other cells lie along the diagonal through it, 32 px apart.
                    targetX[i] = (i - 24) * 32 + 96;
                    targetY[i] = (i - 24) * 32 + 96;
                }
                break;
            case 4:
                for (var i = 0; i < 49; i++) {
                    // 96 is the grid position of the centre cell (3 * 32), so every cell collapses
                    // onto the centre.
                    targetX[i] = 96;
                    targetY[i] = 96;
                }
                break;
            case 6:
                for (var i = 0; i < 7; i++) {
                    for (var j = 0; j < 7; j++) {
                        var index = j + i * 7;

                        // This turns the grid into a diamond. For example, cell (col 0, row 0)
                        // goes to (96, 96) and cell (col 6, row 0) goes to (192, 0).
                        targetX[index] = ( ( j - i + 7 ) - 1) * 32 / 2;
                        targetY[index] = ( ( i - j + 7 ) - 1) * 32 / 2;
                    }
                }
                break;
            case 8:
                for (var i = 0; i < 7; i++) {
                    for (var j = 0; j < 7; j++) {
                        var index = j + i * 7;

                        targetX[index] = (j + i) * 32 / 2;
                        targetY[index] = (j + i) * 32 / 2;
                    }
                }
                break;
            case 10:
                for (var i = 0; i < 7; i++) {
                    for (var j = 0; j < 7; j++) {
                        var index = j + i * 7;

                        // Spacing is doubled around the centre: col 3 gives 3 * 64 - 96 = 96, so
                        // the centre cell stays in place.
                        targetX[index] = j * 32 * 2 - 96;
                        targetY[index] = i * 32 * 2 - 96;
                    }
                }
                break;
            case 12:
                for (var i = 0; i < 49; i++) {
                    targetX[i] = randomInt(192);
                    targetY[i] = randomInt(192);
                }
                break;
            case 14:
                for (var i = 0; i < 7; i++) {
                    for (var j = 0; j < 7; j++) {
                        var index = j + i * 7;

                        // Each row is flattened onto y = 96, so cells in the same column share a
                        // target.
                        targetX[index] = j * 32;
                        targetY[index] = 96;
                    }
                }
                break;
            case 16:
                for (var i = 0; i < 7; i++) {
                    for (var j = 0; j < 7; j++) {
                        var index = j + i * 7;

                        targetX[index] = 96;
                        targetY[index] = i * 32;
                    }
                }
                break;
            case 18:
                for (var i = 0; i < 7; i++) {
                    for (var j = 0; j < 7; j++) {
                        var index = j + i * 7;

                        // 16 * 15 = 240, the screen width, so the grid is pushed one full screen
                        // to the right. Case 20 pushes it one screen to the left.
                        targetX[index] = (j * 32) + 16 * 15;
                        targetY[index] = i * 32;
                    }
                }
                break;
            case 20:
                for (var i = 0; i < 7; i++) {
                    for (var j = 0; j < 7; j++) {
                        var index = j + i * 7;

                        targetX[index] = (j * 32) - 16 * 15;
                        targetY[index] = i * 32;
                    }
                }
                break;
            case 22:
                for (var i = 0; i < 7; i++) {
                    for (var j = 0; j < 7; j++) {
                        var index = j + i * 7;

                        // Cases 22, 23 and 24 are the grid rotated 90 degrees clockwise, 180
                        // degrees and 90 degrees counter-clockwise.
                        targetX[index] = (6 - i) * 32;
                        targetY[index] = j * 32;
                    }
                }
                break;
            case 23:
                for (var i = 0; i < 7; i++) {
                    for (var j = 0; j < 7; j++) {
                        var index = j + i * 7;

                        targetX[index] = (6 - j) * 32;
                        targetY[index] = (6 - i) * 32;
                    }
                }
                break;
            case 24:
                for (var i = 0; i < 7; i++) {
                    for (var j = 0; j < 7; j++) {
                        var index = j + i * 7;

                        targetX[index] = i * 32;
                        targetY[index] = (6 - j) * 32;
                    }
                }
                break;
            default:
                for (var i = 0; i < 7; i++) {
                    for (var j = 0; j < 7; j++) {
                        var index = j + i * 7;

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
    private static void drawTiles() {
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
            drawTiles();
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

    private static void drawIntroScreen(Graphics graphics) {
        // Changes are baked through screenGraphics before backgroundImage is blitted, and the live
        // layers are then painted on top of the blit.
        drawChangedTiles(screenGraphics);
        graphics.drawImage(backgroundImage, 0, 0, 0);
        drawBoard(graphics);
        inputActive = true;
        paintObjects(graphics);
        cursorDirty = 0;
    }

    private static void paintScreen2(Graphics graphics) {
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
                drawScoreList(graphics);
                return;
            case 17:
                drawIntroScreen(graphics);
                return;
            case 21:
                paintMainMenu(graphics);
                return;
            case 35:
                paintBoard(graphics);
                return;
            case 36:
                paintResults(graphics);
                return;
            case 45:
                drawDialog(graphics);
                return;
            case 46:
                drawIntroPanel(graphics);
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
                        inputActive = true;
                        break;
                    default:
                        inputActive = false;
                }

                updateDropSpiral(graphics);
                spawnRandomSparkle(graphics);
                paintObjects(graphics);
                drawBannerSprite(graphics);
        }
    }

    /* objetivos contador */
    private static void drawHud() {
        // Style 1 is set here and put back to 0 at the end. No branch returns early, so the style
        // is always restored.
        hudFont.setStyle(1);

        switch (difficulty) {
            case 0:
                drawSlotRow(screenGraphics);
                drawTitleText();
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

                drawTitleText();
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
                    sprites[34].drawAnimationFrame(screenGraphics, 0, sprites[34].getFrameCount(0) - 1 - scrollOffset, 16, 5, 0, 0, 0);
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

                drawTitleText();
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

                    hudFont.setText("  " + slotDone + "/" + slotMax);
                     
                    hudFont.drawString(screenGraphics, slotDone + "/" + slotMax, 54, 2, 20);
                }

                drawTitleText();
                break;
            case 4:
                if (cursorDirty != 0) {
                    paintHelp(screenGraphics);
                }
                break;
            case 5:
                drawMovesText();
                break;
            case 6:
                drawTitleText();
                break;
            case 7:
                if ((cursorDirty != 0 || dialogTimer == -1) && bonusCount3 > 0) {
                    hudFont.drawString(screenGraphics, getString(81) + " " + formatCurrency(bonusCount3), 4, 2, 20);
                }

                drawTitleText();
                break;
            case 8:
                drawHeader(hudFont);
        }

        if (modeShowsBar[difficulty]) {
            // barTarget is in thousandths, for example timeLeft 30 and maxEnergy 200 give 150.
            // maxEnergy must be nonzero whenever modeShowsBar is true for the current difficulty,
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

        hudFont.setStyle(0);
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
                // Type 21 steps through animFrames once every 4 frames. animFrameCount must be
                // positive and no larger than animFrames.length.
                type = animFrames[(frameCounter2 / 4) % animFrameCount];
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
        if (boardHidden) {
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
                    // when a cell can be baked.
                    displayTypes[index] = board[index];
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

}
