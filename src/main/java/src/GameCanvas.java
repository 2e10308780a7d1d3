import com.samsung.util.AudioClip;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    /* Colours of the six scanlines of the loading bar. */
    public static final int[] barColors;

    public static final int[] bonusValues = new int[] {0xa2, 0xb9, 0x4c, 0x78, 0x97, 0x51,
        0x7e, 0x97};
    public static final boolean[] bonusEnabled;
    public static final int[] itemCounts2;
    public static final boolean[] enabledItems;
    public static Image backgroundImage;
    public static Graphics screenGraphics;
    public static byte textMode;
    public static int frameCounter2;
    public static int gameState;
    public static int[] heights;
    public static int[] rowOffsets3;
    public static int[] colOffsets;
    public static int[] cellCols2;
    public static int[] cellSlots;
    public static int[] cellStates;
    public static int[] cellFlags4;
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
    public static int cameraX;
    public static boolean fadeOut;
    public static boolean fadeDone;
    public static Sprite2 currentEffect;
    public static int boardTop;
    public static int levelNumber2;
    public static int rankValue;
    public static int checksum;
    public static int[] cellOffsetX;
    public static int[] rowOffsets;
    public static int pendingAction;
    public static byte[] rawData;
    public static int[] dataA;
    public static int[] dataB;
    public static int[] iconSlots;
    public static int dragCount;
    public static int bonusTimer;
    public static int bonusLevel;
    public static int collectedCount;
    public static Sprite2[] bubbleActors;
    public static Sprite2[] bannerSprites;
    public static byte[] codeTable;
    public static int[] colorDelays;
    public static int elapsedSec;
    public static int bestScore2;
    public static int bestTimeA;
    public static int bestTimeB;
    public static int bestTimeC;
    public static int bestTimeD;
    public static int openedLevels;
    public static int clearedLevels;
    public static int bestTimeE;
    public static int bestTimeF;
    public static int bestTimeG;
    public static int bestTimeH;
    public static boolean altTextFlag;
    public static AudioClip[] audioClips;
    public static boolean soundEnabled;
    public static int keyState;
    public static byte[] nameBytes;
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
    public static String appVersion;
    private static String appPropertyKey;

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
                            backgroundSprites[i].free();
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
            backgroundSprites[0].paintFrame(screenGraphics, 0, 120, 160, 0, 0, 0);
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
            backgroundSprites[0].paintFrame(screenGraphics, 1, 120, 160, 0, 0, 0);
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
    private static void runGameStep() {
        // Counts every call, including repeated sprite steps, so progress tracks each sprite
        // loaded against the total of 63 used by drawTitleScreen.
        cursorX++;

        switch (gameState) {
            case 0:
                sprites[0].paintFrame(screenGraphics, 0, 0, 0, 0, 0, 0);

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
                runSubStep();
                gameState--;

                // runSubStep advances cameraX. This case repeats until cameraX passes 3, then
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
    private static void runSubStep() {
        switch (cameraX) {
            case 0:
                releaseScreens();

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
                    selectSlot();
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
    private static void unloadBossSprites() {
        // Leaves energy at 29, the first /d5 index. Sprites 39 to 44 are null afterwards, and
        // drawScoreList paints them on page 1.
        energy = 29;

        for (int i = energy; i < 45; i++) {
            if (sprites[i] != null) {
                sprites[i].free();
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
    private static int drawMenuRow(int y, int id, String text) {
        int rows = 1;
        String label = getString(id);
        String value = text;
        fontSprite.measureString(label);
        // Sprite.stringWidth holds the result of the last measureString, so each width is read
        // before the next call.
        int labelWidth = Sprite.stringWidth;
        fontSprite.measureString(value);
        int valueWidth = Sprite.stringWidth;
        int savedC = fontSprite.lineSpacing;
        fontSprite.lineSpacing = 5;

        // 196 is the space between x = 22 and x = 218. 147 is three quarters of it.
        if (labelWidth + valueWidth >= 196) {
            if (labelWidth >= 147) {
                short[] widths = fontSprite.wrapString(label, 147);
                fontSprite.lineSpacing = 4;
                // The wrapped label starts one row (17 pixels) above y, so the value stays on row
                // y.
                fontSprite.drawWrappedString(screenGraphics, label, widths, 22, y - 17, 0, -1, 20);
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
        fontSprite.lineSpacing = savedC;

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
    private static void drawIconRow(int y, int id) {
        fontSprite.drawString(screenGraphics, getString(id), 17, y, 20);
    }

    /* Draws the statistics page selected by levelNumber2. */
    private static void drawScoreList() {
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
                drawIconRow(74, 97);
                drawOffsetRow(-5, 91, 98, new String(nameBytes, 0, formatNumber(bestScore2, 10, -1)));

                {
                    /* Six icons with their counts, in two columns. */
                    for (int i = 0; i < 6; i++) {
                        // Column 0 has its icon at x = 30 and its count at x = 98. Column 1 has
                        // them at 150 and 218. Rows are at y = 125, 162 and 199.
                        int col = i % 2 * 240 / 2 + 30;
                        int textX = (i % 2 + 1) * 240 / 2 - 22;
                        int rowY = 125 + (i >> 1) * 37;
                        sprites[39 + i].paintFrame(screenGraphics, 0, col, rowY, 0, 0, 0);
                        fontSprite.drawString(screenGraphics, new String(nameBytes, 0, formatNumber(colorDelays[i], 10, -1)), textX, rowY, 10);
                    }

                    drawMenuRow(234, 99, new String(nameBytes, 0, formatNumber(bestTimeE, 10, -1)));
                }

                break;
            case 2:
                drawIconRow(78, 3);
                drawInfoRow(95, 106, formatCurrency(rankValue));
                drawIconRow(129, 2);
                drawInfoRow(146, 106, formatCurrency(checksum));

                int index = 0;

                break;
            default:
                break;
        }
    }

}
