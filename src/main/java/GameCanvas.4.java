import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    /** Marker positions of the cities on the world map. */
    public static final int[] CITY_X = {162, 185, 76, 120, 151, 81, 126, 151};
    public static final int[] CITY_Y = {235, 146, 120, 237, 154, 122, 179, 112};
    public static final int[] valueTable;
    public static final boolean[] modeUnlocked;
    public static final int[] scrollSteps;
    public static final int[] cityPage;
    public static int status;
    public static GameCanvas instance;
    public static int stepCount;
    public static boolean running;
    public static Image backBuffer;
    public static Graphics bufferGraphics;
    public static byte language;
    public static int frameCount;
    public static int loadStep;
    public static int gameState;
    public static int[] menuMain;
    public static int[] menuOptions;
    public static int[] menuPause;
    public static int[] menuHelp;
    public static int[] menuAbout;
    public static int[] menuSound;
    public static int[] menuConfirm;
    public static int[] menuExit;
    public static int[] menuLanguage;
    public static int[] menuReset;
    public static int[] menuRecords;
    public static boolean paused;
    public static short scoreValue;
    public static int loadProgress;
    public static int levelTimer;
    public static Sprite mapSprite;
    public static Sprite navSprite;
    public static Sprite citySprite;
    public static int menuIndex;
    public static boolean returningToMenu;
    public static boolean menuReady;
    public static int scrollX;
    public static int scrollY;
    public static int cursorX;
    public static int cursorY;
    public static int cursorRow;
    public static int cursorCol;
    public static int scoreTotal;
    public static int scoreBonus;
    public static int comboCount;
    public static int moveCount;
    public static int hintCount;
    public static byte trophyFlags;
    public static int levelScore;
    public static int levelTime;
    public static byte[] unlockedGroups;
    public static byte[] levelCompleted;
    public static byte[] levelBest;
    public static int unlockedLevels;
    public static int currentLevel;
    public static boolean resumeAvailable;
    public static int currentCity;
    public static int selectedCity;
    public static int firstLevel;
    public static int endLevel;
    public static boolean pageScrolling;
    public static int fromPage;
    public static int toPage;
    public static int mapPage;
    public static int scrollStep;
    public static int moveKey;
    public static int markerX;
    public static int markerY;
    public static int markerDX;
    public static int markerDY;
    public static int navOffset;
    public static int navSpeed;
    public static byte levelRating;
    public static int unlockedCity;
    public static int unlockedGroup;
    public static int rewardText;
    public static int trophyIndex;
    public static boolean showMap;
    public static int flyX;
    public static int flyY;
    public static int flyTargetX;
    public static int flyTargetY;
    public static int flyStepX;
    public static int flyStepY;
    public static boolean mapReturnPending;
    public static boolean gameFinished;
    public static int[] keyBuffer;
    public static int[] powerTimers;
    public static int[] iconRect;
    public static int actionState;
    public static int unlockedFeatures;
    public static int gameMode;
    public static int timeValue;
    public static int inputState;
    public static int iconCount;
    public static boolean levelCleared;
    public static boolean gameOver;
    public static int[] highScores;
    public static boolean introShown;
    public static boolean tutorialPending;
    public static Sprite[] loadedSprites;
    private static int subState;
    public static int keysPressed;
    public static int overlayState;
    public static int backgroundState;
    public static Sprite textFont;
    public static Sprite titleFont;
    public static Sprite[] sprites;
    public static boolean unlockAll;
    public static int scoreCount;

    /** Stores the result of the finished level and works out what it unlocked. */
    private static boolean recordLevelResult() {
        boolean groupDone = false;
        unlockedCity = -1;
        unlockedGroup = -1;
        rewardText = -1;
        trophyIndex = -1;
        trophyIndex = -1;
        if (subState == 0) {
            if (levelRating > levelBest[currentLevel]) {
                levelBest[currentLevel] = levelRating;
            }
            if (levelCleared && levelCompleted[currentLevel] == 0) {
                levelCompleted[currentLevel] = 1;
                int completed = 0;
                for (int level = firstLevel; level < endLevel; level++) {
                    if (level <= unlockedLevels && levelCompleted[level] == 1) {
                        completed++;
                    }
                }
                if (completed % 4 == 0 && currentLevel != 63) {
                    unlockedLevels += 4;
                    unlockedGroup = unlockedLevels / 4 - 1;
                    if (unlockedGroups[unlockedGroup] == 0) {
                        unlockedGroups[unlockedGroup] = 1;
                    }
                    switch (unlockedGroup) {
                        case 1:
                            rewardText = 22;
                            unlockedFeatures |= 2;
                            break;
                        case 3:
                            rewardText = 16;
                            unlockedFeatures |= 4;
                            break;
                        case 5:
                            rewardText = 17;
                            unlockedFeatures |= 8;
                            break;
                        case 7:
                            rewardText = 18;
                            unlockedFeatures |= 0x10;
                            break;
                        case 9:
                            rewardText = 19;
                            unlockedFeatures |= 0x20;
                            break;
                        case 11:
                            rewardText = 20;
                            unlockedFeatures |= 0x40;
                            break;
                        case 13:
                            rewardText = 21;
                            unlockedFeatures |= 0x80;
                            break;
                        default:
                            break;
                    }
                }
                if (completed == 8) {
                    groupDone = true;
                    if (selectedCity < 7) {
                        unlockedCity = (unlockedLevels - 1) / 8;
                    } else {
                        trophyIndex = 7;
                        gameFinished = true;
                    }
                    switch (unlockedGroup) {
                        case 2:
                            trophyIndex = 0;
                            break;
                        case 4:
                            trophyIndex = 1;
                            break;
                        case 6:
                            trophyIndex = 2;
                            break;
                        case 8:
                            trophyIndex = 3;
                            break;
                        case 10:
                            trophyIndex = 4;
                            break;
                        case 12:
                            trophyIndex = 5;
                            break;
                        case 14:
                            trophyIndex = 6;
                            break;
                        default:
                            break;
                    }
                }
            } else if (levelCleared && levelCompleted[currentLevel] == 1 && currentLevel == endLevel - 1) {
                groupDone = true;
                if (currentLevel != 63) {
                    selectedCity = currentCity + 1;
                    if (selectedCity >= 8) {
                        selectedCity = 7;
                    }
                }
            }
        }
        if (unlockedLevels > 64) {
            unlockedLevels = 64;
        }
        if (trophyIndex != -1) {
            trophyFlags |= 1 << trophyIndex;
        }
        return groupDone;
    }

    private static void showLevelRewards() {
        if (unlockedGroup == -1 && rewardText == -1 && trophyIndex == -1 && unlockedCity == -1 && !gameFinished) {
            finishRewards(showMap);
            return;
        }
        overlayState = -1;
        backgroundState = -1;
        if (!gameFinished) {
            if (currentCity < 7) {
                setState(18);
                return;
            }
            finishRewards(false);
            return;
        }
        setScreen(4);
    }

    private static void drawMapBackground() {
        clearScreen();
        sprites[6].drawFrame(bufferGraphics, 3, 120, 160, 0, 0, 0);
        drawMapFrame();
        if (isCityUnlocked(selectedCity)) {
            drawMapInfo(bufferGraphics, 64, 66);
        } else {
            drawMapInfo(bufferGraphics, 64, 72);
        }
        titleFont.setPalette(1);
        titleFont.drawString(bufferGraphics, getText(3), 120, 41, 17);
        titleFont.setPalette(0);
    }

    private static void drawCityLabel(Graphics graphics) {
        String name = getText(159 + 2 * selectedCity);
        textFont.prepareText(name);
        textFont.drawString(graphics, name, 120, 68, 17);
        String description = getText(159 + 2 * selectedCity + 1);
        int oldPalette = textFont.palette;
        textFont.setPalette(1);
        if (!isCityUnlocked(selectedCity)) {
            description = getText(230);
            textFont.setPalette(3);
        }
        textFont.drawString(graphics, description, 120, 273, 17);
        textFont.setPalette(oldPalette);
    }

    private static void drawWorldMap(Graphics graphics) {
        if (backgroundState == -1) {
            drawMapBackground();
            backgroundState = 32;
        }
        if (backgroundState == 32) {
            backgroundState = 0;
            mapSprite.drawFrame(bufferGraphics, mapPage, 119, 158, 0, 0, 0);
            drawMapFrame();
            if (isCityUnlocked(selectedCity)) {
                drawMapInfo(bufferGraphics, 64, 66);
            } else {
                drawMapInfo(bufferGraphics, 64, 72);
            }
        }
        graphics.drawImage(backBuffer, 0, 0, 20);
        citySprite.drawFrame(graphics, 0, markerX, 160, 0, 0, 0);
        citySprite.drawFrame(graphics, 1, 120, markerY, 0, 0, 0);
        citySprite.drawFrame(graphics, 2, markerX, markerY, 0, 0, 0);
        if (markerX == CITY_X[selectedCity] && markerY == CITY_Y[selectedCity]) {
            citySprite.drawAnimFrame(graphics, 0, frameCount % 4, markerX, markerY, 0, 0, 0);
            if (isCityUnlocked(currentCity)) {
                citySprite.drawFrame(graphics, 5 + currentCity, markerX, markerY, 0, 0, 0);
            } else {
                citySprite.drawFrame(graphics, 13, markerX, markerY, 0, 0, 0);
            }
        }
        navSprite.drawFrame(graphics, 0, 120 + navOffset, 201, 0, 0, 0);
        if (pageScrolling) {
            if (moveKey == 8256) {
                navSprite.drawAnimFrame(graphics, 3, frameCount % 5, 120 + navOffset, 201, 0, 0, 0);
            } else {
                navSprite.drawAnimFrame(graphics, 2, frameCount % 5, 120 + navOffset, 201, 0, 0, 0);
            }
        } else if (markerX == CITY_X[selectedCity] && markerY == CITY_Y[selectedCity]) {
            navSprite.drawAnimFrame(graphics, 1, frameCount % 8, 120 + navOffset, 201, 0, 0, 0);
        }
        if (markerX == CITY_X[selectedCity] && markerY == CITY_Y[selectedCity] && navOffset == 0) {
            drawCityLabel(graphics);
        }
    }

    /** Loads the world map one step per call; loadStep selects the step. */
    private static void loadWorldMapStep() {
        switch (loadStep) {
            case 0:
                {
                    prepareLoad();
                    openArchive("/world", false);
                    break;
                }
            case 1:
                saveProgress(true);
                if (mapSprite == null) {
                    mapSprite = new Sprite();
                    mapSprite.load(loadResource(0, false), 0);
                }
                break;
            case 3:
                if (navSprite == null) {
                    navSprite = new Sprite();
                    navSprite.load(loadResource(4, false), 0);
                    navSprite.loadImages(0, 0, -1, -1);
                    navSprite.finishLoading();
                }
                break;
            case 4:
                if (citySprite == null) {
                    citySprite = new Sprite();
                    citySprite.load(loadResource(6, false), 0);
                    citySprite.loadImages(0, 0, -1, -1);
                    citySprite.finishLoading();
                }
                prepareIcons();
                mapSprite.loadImages(0, 0, -1, -1);
                mapSprite.finishLoading();
                break;
            case 5:
                if (mapReturnPending) {
                    loadGame();
                    resetState();
                    mapReturnPending = false;
                } else {
                    enterWorldMap();
                }
                backgroundState = -1;
                overlayState = -1;
                break;
            default:
                break;
        }
        loadProgress++;
    }

    private static void unloadWorldMap() {
        if (mapSprite != null) {
            mapSprite.release();
            mapSprite.releaseData();
            mapSprite = null;
        }
        if (navSprite != null) {
            navSprite.release();
            navSprite = null;
        }
        if (citySprite != null) {
            citySprite.release();
            citySprite = null;
        }
        System.gc();
    }

    private static void updateLoading() {
        loadWorldMapStep();
    }

    private static void releaseLevelSprites() {
        if (loadedSprites != null && loadedSprites[1] != null) {
            loadedSprites[1].release();
            loadedSprites[1] = null;
        }
        unloadCommon();
    }

    private static void drawLoadingScreen(Graphics graphics, int total) {
        if (backgroundState == -1) {
            System.out.println("ASDFASDFASDFASDFASDFADSASDF");
            clearScreen();
            backgroundState = 0;
            bufferGraphics.setColor(16777215);
            bufferGraphics.fillRect(0, 130, 240, 60);
            bufferGraphics.setColor(34);
            bufferGraphics.fillRect(0, 131, 240, 58);
            bufferGraphics.setColor(16777215);
            bufferGraphics.fillRect(0, 132, 240, 56);
            bufferGraphics.setColor(34);
            bufferGraphics.fillRect(0, 133, 240, 54);
            graphics.drawImage(backBuffer, 0, 0, 20);
        }
        if (loadStep >= 0) {
            drawProgressBar(graphics, 160, loadProgress, total, 0, 1);
        }
    }

    private static void enterWorldMap() {
        if (tutorialPending) {
            setScreen(2);
            return;
        }
        if (unlockedLevels <= 0) {
            unlockedLevels = 4;
            unlockedGroups[0] = 1;
        }
        selectedCity = (unlockedLevels - 1) / 8;
        currentCity = selectedCity;
        mapPage = cityPage[currentCity];
        resetState();
        pageScrolling = false;
        scrollStep = 0;
        moveKey = 0;
        markerX = CITY_X[currentCity];
        markerY = CITY_Y[currentCity];
        markerDX = 0;
        markerDY = 0;
        navOffset = 0;
        navSpeed = 0;
        resetTimer();
        introShown = false;
        setState(15);
    }

    private static void updateWorldMap() {
        if (markerX != CITY_X[selectedCity] && !pageScrolling) {
            if (markerDX > 0) {
                if (markerX < CITY_X[selectedCity]) {
                    if (markerX + markerDX < CITY_X[selectedCity]) {
                        markerX += markerDX;
                    } else {
                        markerX = CITY_X[selectedCity];
                    }
                }
            } else if (markerX > CITY_X[selectedCity]) {
                if (markerX + markerDX > CITY_X[selectedCity]) {
                    markerX += markerDX;
                } else {
                    markerX = CITY_X[selectedCity];
                }
            }
        } else if (markerX == CITY_X[selectedCity] && markerY != CITY_Y[selectedCity] && !pageScrolling) {
            if (markerDY > 0) {
                if (markerY < CITY_Y[selectedCity]) {
                    if (markerY + markerDY < CITY_Y[selectedCity]) {
                        markerY += markerDY;
                    } else {
                        markerY = CITY_Y[selectedCity];
                    }
                }
            } else if (markerY > CITY_Y[selectedCity]) {
                if (markerY + markerDY > CITY_Y[selectedCity]) {
                    markerY += markerDY;
                } else {
                    markerY = CITY_Y[selectedCity];
                }
            }
            if (markerY == CITY_Y[selectedCity]) {
                navOffset = -navOffset;
            }
        }
        if (pageScrolling) {
            if (navSpeed < 0 && navOffset > -240) {
                navOffset += navSpeed;
            }
            if (navSpeed > 0 && navOffset < 240) {
                navOffset += navSpeed;
            }
        } else if (navOffset != 0 && markerX == CITY_X[selectedCity] && markerY == CITY_Y[selectedCity]) {
            navOffset += navSpeed;
        }
        if ((keysPressed & 0x8000) != 0) {
            clearKeys();
            setState(24);
            menuIndex = 0;
            loadProgress = 0;
            returningToMenu = true;
            menuReady = false;
            backgroundState = -1;
        }
        if (!pageScrolling) {
            moveKey = 0;
            if ((keysPressed & 0x1010) != 0 && markerX == CITY_X[selectedCity] && markerY == CITY_Y[selectedCity]) {
                moveKey = 4112;
            }
            if ((keysPressed & 0x2040) != 0 && markerX == CITY_X[selectedCity] && markerY == CITY_Y[selectedCity]) {
                moveKey = 8256;
            }
            if ((keysPressed & 0x404) != 0 && markerX == CITY_X[selectedCity] && markerY == CITY_Y[selectedCity]) {
                moveKey = 8256;
            }
            if ((keysPressed & 0x900) != 0 && markerX == CITY_X[selectedCity] && markerY == CITY_Y[selectedCity]) {
                moveKey = 4112;
            }
            if (moveKey == 4112) {
                overlayState = -1;
                selectedCity--;
                if (selectedCity < 0) {
                    selectedCity = 7;
                }
                playSound(30);
            }
            if (moveKey == 8256) {
                overlayState = -1;
                selectedCity++;
                if (selectedCity >= 8) {
                    selectedCity = 0;
                }
                playSound(30);
            }
            if ((keysPressed & 0x14020) != 0 && isCityUnlocked(selectedCity) && markerX == CITY_X[selectedCity] && markerY == CITY_Y[selectedCity]) {
                stopSound();
                currentCity = selectedCity;
                setSubState(0);
                setState(21);
            }
            if (currentCity != selectedCity && cityPage[currentCity] != cityPage[selectedCity]) {
                pageScrolling = true;
                fromPage = cityPage[currentCity];
                toPage = cityPage[selectedCity];
                scrollMapPage();
                markerDX = CITY_X[selectedCity] - markerX >> 1;
                markerDY = CITY_Y[selectedCity] - markerY >> 1;
                if (markerDX < 0) {
                    markerDX = -20;
                } else {
                    markerDX = 20;
                }
                if (markerDY < 0) {
                    markerDY = -20;
                } else {
                    markerDY = 20;
                }
                if (moveKey == 8256) {
                    navSpeed = 60;
                } else {
                    navSpeed = -60;
                }
            }
        } else {
            scrollMapPage();
        }
        if (unlockAll) {
            for (int slot = 0; slot < 6; slot++) {
                highScores[slot] = 4990;
            }
            scoreCount = 0;
            overlayState = -1;
            backgroundState = -1;
            int lastUnlocked = 0;
            for (int city = 0; city < 8; city++) {
                if (isCityUnlocked(city)) {
                    lastUnlocked = city;
                }
            }
            // Marks every level up to the next city as completed.
            if (++lastUnlocked < 8) {
                for (int level = 0; level < lastUnlocked * 8; level++) {
                    subState = 0;
                    currentLevel = level;
                    levelCleared = true;
                    firstLevel = level - level % 8;
                    endLevel = firstLevel + 8;
                    levelRating = 0;
                    recordLevelResult();
                }
            }
            gameFinished = false;
            saveProgress(true);
        }
    }

    private static void scrollMapPage() {
        overlayState = -1;
        backgroundState = 32;
        if (returningToMenu) {
            backgroundState = -1;
        }
        int switchPage = 0;
        if (mapPage == fromPage) {
            if (scrollStep == scrollSteps.length - 1) {
                switchPage = 1;
            } else {
                scrollStep++;
            }
        } else if (mapPage != toPage) {
            switchPage = 1;
        } else {
            scrollStep--;
            if (scrollStep == 0) {
                pageScrolling = false;
                currentCity = selectedCity;
            }
        }
        if (switchPage != 0) {
            if (fromPage < toPage) {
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
        overlayState = -1;
        if (flyX == flyTargetX && flyY == flyTargetY) {
            currentCity = selectedCity;
            setSubState(0);
            setState(21);
        }
        if (Math.abs(flyX - flyTargetX) > Math.abs(flyStepX)) {
            flyX += flyStepX;
        } else {
            flyX = flyTargetX;
        }
        if (Math.abs(flyY - flyTargetY) > Math.abs(flyStepY)) {
            flyY += flyStepY;
            return;
        }
        flyY = flyTargetY;
    }

    private static boolean isCityUnlocked(int city) {
        if (city * 8 < unlockedLevels) {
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
            backgroundState = -1;
            mapReturnPending = true;
        } else {
            leaveWorldMap();
        }
        clearKeys();
    }

    private static void updateRewardScreen() {
        overlayState = -1;
        if (loadStep == 0) {
            playSound(19);
        }
        if (keysPressed != 0) {
            clearKeys();
            finishRewards(unlockedCity != -1);
        }
    }

    private static void drawRewardScreen(Graphics graphics) {
        if (backgroundState != 0) {
            backgroundState = 0;
            textFont.lineSpacing = 5;
            clearScreen();
            String message = null;
            String title = getText(28);
            int icon = 0;
            if (unlockedCity != -1) {
                prepareLoad();
                message = new StringBuffer().append("\u0001\u0002").append(getText(179)).append('\u0001').append('\u00ff')
                        .append(getText(159 + 2 * unlockedCity)).toString();
                loadCityIcons();
                citySprite.getFrameRect(iconRect, 5 + unlockedCity, 0, 0, 0, 0, 0);
            } else if (rewardText != -1) {
                message = new StringBuffer().append("\u0001\u0002").append(getText(177)).append('\u0001').append('\u00ff')
                        .append(getText(rewardText)).toString();
                switch (rewardText) {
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
            showDialog(160, 232, textFont, title, textFont, message, 206, 3, unlockedCity != -1 ? citySprite : sprites[28], unlockedCity != -1 ? 14 + unlockedCity : icon, false, 0, 10,
                    true, -1, -1, false);
            int[] rect = new int[4];
            if (unlockedCity == -1) {
                sprites[28].getFrameRect(rect, icon, 0, 0, 0, 0, 0);
            }
        }
        if (overlayState != 0) {
            overlayState = 0;
            graphics.drawImage(backBuffer, 0, 0, 20);
            int oldPalette = textFont.palette;
            textFont.setPalette(1);
            drawSoftKey(graphics, textFont, getText(78), 1);
            textFont.setPalette(oldPalette);
        }
    }

    private static void loadCityIcons() {
        System.out.println("Load City ICO #$(*#&$(N");
        openArchive("/world", false);
        if (citySprite == null) {
            citySprite = new Sprite();
            citySprite.load(loadResource(6, false), 0);
            citySprite.loadImages(0, 0, -1, -1);
            citySprite.finishLoading();
        }
        prepareIcons();
    }

    private static void setAction(int action) {
        actionState = action;
    }

    private static void updatePowerTimers() {
        if (gameMode == 0) {
            levelCleared = true;
            for (int slot = 0; slot < 5; slot++) {
                if (powerTimers[slot] > 1) {
                    powerTimers[slot]--;
                }
                if (powerTimers[slot] == 0) {
                    levelCleared = false;
                }
            }
        }
    }

    private static boolean canPause() {
        if (gameState != 4) {
            return false;
        }
        if (isBusy()) {
            return false;
        }
        if (actionState != 8 && actionState != 36 && (actionState != 35 || !levelCleared) && actionState != 17 && actionState != 21) {
            if (actionState != 6 && !levelCleared && !gameOver) {
                return true;
            }
            return false;
        }
        return false;
    }

    private static boolean openPauseMenu() {
        if (!canPause()) {
            if (isBusy()) {
                for (int slot = 0; slot < 49; slot++) {
                    keyBuffer[slot] = -1;
                }
            }
            return false;
        }
        clearKeys();
        // Items 39 and 40 are greyed out (flag 0x20000) when not available.
        for (int item = 1; item <= menuPause.length - 3; item++) {
            int itemId;
            if ((itemId = menuPause[item] & ~0x30000) == 39) {
                if (!modeUnlocked[gameMode]) {
                    menuPause[item] |= 0x20000;
                } else {
                    menuPause[item] &= ~0x20000;
                }
            }
            if (itemId == 40) {
                if (resumeAvailable) {
                    menuPause[item] |= 0x20000;
                } else {
                    menuPause[item] &= ~0x20000;
                }
            }
        }
        System.out.println("StopSound");
        clearKeys();
        stopSound();
        showMenu(menuPause, 1);
        setState(5);
        drawMenu(bufferGraphics);
        drawMenuOverlay(bufferGraphics);
        return true;
    }
}
