import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

    public static final int[] bonusValues = { 162, 185, 76, 120, 151, 81, 126, 151 };

    public static final int[] barColors;

    public static final boolean[] bonusEnabled;

    public static final int[] itemCounts2;

    public static final int[] bitMasks;

    public static Image backgroundImage;

    public static Graphics screenGraphics;

    public static byte textMode;

    public static int[] cellPosX;
    public static int[] cellPosY;
    public static int[] cellValues;
    public static int[] cellFlags;

    public static boolean paused;

    public static int tickCount;
    public static int cursorX;
    public static int cursorY;

    public static int difficulty;

    public static Sprite2 currentEffect;

    public static int boardTop;

    public static byte completedMask;
    public static byte[] rotationCounts;
    public static byte[] itemCounts;

    public static int storedTotal;
    public static int checksum;

    public static byte[] cellLowNibbles;
    public static byte[] cellHighNibbles;

    public static int phase;
    public static boolean autoPlay;
    public static int bonusSteps;
    public static int layoutState;

    public static int boardCols;
    public static int boardHeight;

    public static int[] cellLayer;

    public static int subState;
    public static int gameMode;
    public static int unlockBits;
    public static int selectX;
    public static int selectY;
    public static int swapX;
    public static int swapY;
    public static int comboCount;
    public static int moveCount;
    public static int hintTimer;
    public static int hintCell;
    public static int bestLevel;
    public static int spawnCounter;
    public static int difficultyLevel2;
    public static int timeLeft;

    public static boolean hideBoard;
    public static boolean gameOver3;

    public static byte[] categoryZeroProgress;
    public static byte[] categoryOneProgress;
    public static byte[] categoryTwoProgress;
    public static byte[] categoryThreeProgress;
    public static byte[] categoryFourProgress;
    public static byte[] categorySixProgress;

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
    public static int bestTimeF;
    public static int bestTimeG;
    public static int bestTimeH;
    public static int saveSlot2;
    public static int lastScore;
    public static int bonusCount3;
    public static int lineIndex;
    public static int lineY;
    public static int bestScore;
    public static int lastPlayedTime;
    public static int attemptCount;

    public static byte[] categoryFiveProgress;

    /**
     * -1 means no screen. Type 1 waits for a key, 2 turns pages on keys, 3 counts down, and 4
     * turns pages on a timer.
     */
    public static int screenType;
    public static int transitionPhase;
    public static int transitionIn;
    public static int transitionOut;
    public static boolean forcedScreen;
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

    /**
     * Kept sorted by layer; only the first objectCount entries are used, up to 256.
     */
    public static Sprite2[] objects;

    public static int objectCount;
    public static int activeCount;

    public static boolean bonusPending;

    public static int saveBufferSize;

    public static boolean loadedFlag;

    public static int keyMaskA;
    public static int keyMaskB;

    public static boolean autoSaveFlag;
    public static boolean effectsOn;
    public static boolean altTextFlag;

    public static int keyState;

    public static int redrawFlag;
    public static int cursorDirty;

    public static Sprite fontSprite;

    private static String recordStoreName;

    private static void resetState() {
        startNewGame();
        bestLevel = 0;
        layoutBoard();
    }

    private static void paintResults(final Graphics graphics) {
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
        forcedScreen = false;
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
        forcedScreen = true;
    }

    private static void setDelay(final int n) {
        // delayReset keeps the start value so screen type 4 can restart the count for every page.
        delayReset = (delayCounter = n);
        resetInput(0);
    }

    private static void setTitle(final String title) {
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
            System.arraycopy(fontSprite.wrapText(titleText, textWidth), 0, textLines, 0, 100);
            return;
        }
        textLines = new short[100];
        System.arraycopy(fontSprite.wrapText(pageTexts[pageIndex2], textWidth), 0, textLines, 0, 100);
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

    private static void computePanelWidth() {
        computeIconOffsets();
        panelWidth = 0;
        if (screenType != 2 && screenType != 4) {
            loadTextLines();
            int width;
            // Entry 0 is the line count. The vertical extent is lines times glyph height, plus 5
            // pixels between lines, plus 8; three lines of 12-pixel glyphs give 36 + 10 + 8 = 54.
            if ((width = (textLines[0] - 1) * 5 + textLines[0] * (fontSprite.charHeights[0] & 0xFF) + 8) > panelWidth) {
                panelWidth = width;
            }
        }
        else {
            final int n = 206 - iconOffsetX;
            // Paged screens take the tallest page so the panel keeps one size while pages turn.
            // The line count is read from Sprite.lineBuffer after each wrapText call.
            for (int i = 0; i < pageTexts.length; ++i) {
                fontSprite.wrapText(pageTexts[i], n);
                int width;
                if ((width = (Sprite.lineBuffer[0] - 1) * 5 + Sprite.lineBuffer[0] * (fontSprite.charHeights[0] & 0xFF) + 8) > panelWidth) {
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
        final int savedStyle = fontSprite.fontStyle;
        fontSprite.setFontStyle(1);
        // Drawn at panelX minus half of panelHeight, which centres the dialog on panelX.
        drawDialog(screenGraphics, panelX - n, panelHeight, true, fontSprite, messageText, true, false);
        fontSprite.setFontStyle(savedStyle);
    }

    private static void setMessage(final String message) {
        messageText = message;
    }

    private static void setFooter(final String footer) {
        footerText = footer;
    }

    private static void setPanelMode(final int inMode, final int outMode) {
        // panelHeight is copied from panelWidth here, so computePanelWidth must run first for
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

    private static void paintMenu(final Graphics graphics) {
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
                fontSprite.lineSpacing = 5;
                fontSprite.drawText(screenGraphics, s, textLines, n2, n4 + 0, 0, -1, alignment);
            }
            needsRedraw = false;
        }
        graphics.drawImage(backgroundImage, 0, 0, 0);
        if (screenType == 2 || screenType == 4) {
            fontSprite.lineSpacing = 5;
            fontSprite.drawText(graphics, s, textLines, n2, n4 + 0, 0, -1, alignment);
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
            currentEffect.nextFrame();
            currentEffect.render(graphics);
        }
    }

    private static void endScreen() {
        // -1 marks no screen for isScreenActive. The nonzero flags make paintResults redraw both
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
        spawnCounter = 0;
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
                // -128..127. The same holds for phase, bonusSteps, unlockBits and difficulty.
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
                n = writeInt(array, n, storedTotal);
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
                array[n++] = (byte)difficulty;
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
                // Without a record, the defaults from resetGame stand and loadedFlag stays true.
                // With a record, loadedFlag stays false until difficulty has been read. A record
                // that ends before that point throws, is caught below, and leaves loadedFlag false
                // while keeping the fields already read.
                resetGame();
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
                    storedTotal = readInt(record, n10);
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
                    difficulty = record[n10++];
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
}
