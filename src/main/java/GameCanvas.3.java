import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static final int[] bonusValues = { 162, 185, 76, 120, 151, 81, 126, 151 };
    public static final int[] barColors;
    public static final int[] frameDelays;
    public static final byte[] stageSpeeds;
    public static final boolean[] enabledItems;
    public static final int[] bitMasks;
    public static final int[] itemCounts2;
    public static int animTick;
    public static Image backgroundImage;
    public static Graphics screenGraphics;
    public static byte textMode;
    public static int frameCounter2;
    public static int gameState;
    public static int currentState;
    public static int[] heights;
    public static int[] cellPosX;
    public static int[] cellCols2;
    public static int[] cellSlots;
    public static int itemCount;
    public static int[] cellFlags4;
    public static int[] xPositions;
    public static short fadeLevel;
    public static Sprite2[] actors;
    public static int bonusLevel2;
    public static int drawCounter;
    public static int cursorX;
    public static int energy;
    public static int cameraX;
    public static int difficultyLevel;
    public static int lifeCount;
    public static Sprite2 currentEffect;
    public static int levelNumber;
    public static boolean promptActive;
    public static final int[] menuTargets;
    public static final int[] menuKeys;
    public static int pendingAchievement;
    public static int levelNumber2;
    public static int maxLevel;
    public static int animDelay;
    public static int bufferState;
    public static byte completedMask;
    public static final int[] itemLayout;
    public static int detailHeight;
    public static int detailOffset;
    public static byte[] cellLowNibbles;
    public static int currentLevel;
    public static boolean autoPlay;
    public static int saveSlot;
    public static int maxIndex;
    public static int rangeEnd;
    public static byte rewardTier;
    public static int hintCount;
    public static int gameMode;
    public static int bonusCount2;
    public static int comboCount;
    public static int stepIndex;
    public static int boardY;
    public static int pendingAnim;
    public static int difficulty;
    public static int levelIndex;
    public static int levelScore;
    public static int bestLevel;
    public static int animStep;
    public static int bonusTimer;
    public static int timeLeft;
    public static int[] animFrames;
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
    public static int antiHitMark;
    public static final int[] levelThresholds;
    public static byte[] categoryFiveProgress;
    public static int category5Level;
    public static int keyState;
    public static int redrawFlag;
    public static int cursorDirty;
    public static Sprite fontSprite;
    public static Sprite[] sprites;
    public static boolean fastForward;
    public static int dialogState;
    public static String appVersion;

    private static void showUnlockPrompt() {
        currentEffect = null;
        String achievementName = null;
        Sprite icon;
        if ((difficultyLevel & menuKeys[levelNumber2]) != 0) {
            icon = sprites[menuTargets[levelNumber2]];
        } else {
            icon = sprites[27];
        }
        switch (levelNumber2) {
        case 0:
            if ((difficultyLevel & 1) != 0) {
                achievementName = getString(145 + levelNumber2);
            } else {
                achievementName = getString(132);
            }
            break;
        case 1:
            if ((difficultyLevel & 2) != 0) {
                achievementName = getString(145 + levelNumber2);
            } else {
                achievementName = getString(134);
            }
            break;
        case 2:
            if ((difficultyLevel & 4) != 0) {
                achievementName = getString(145 + levelNumber2);
            } else {
                achievementName = getString(136);
            }
            break;
        case 3:
            if ((difficultyLevel & 8) != 0) {
                achievementName = getString(145 + levelNumber2);
            } else {
                achievementName = getString(138);
            }
            break;
        case 4:
            if ((difficultyLevel & 16) != 0) {
                achievementName = getString(145 + levelNumber2);
            } else {
                achievementName = getString(140);
            }
            break;
        case 5:
            if ((difficultyLevel & 32) != 0) {
                achievementName = getString(145 + levelNumber2);
            } else {
                achievementName = getString(142);
            }
            break;
        }
        drawPanelWithIcon(screenGraphics, 160, 232, fontSprite, getString(bufferState), fontSprite, achievementName, 216, 3, icon, 0, false, 10, levelNumber2 + 1, maxLevel);
    }

    private static void determineAchievementToShow() {
        System.out.println("DetermineAchievementToShow DetermineAchievementToShow");
        int i;
        pendingAchievement = 0;
        levelNumber = 0;
        if (category0Level == 14 && difficulty == 0) {
            if ((difficultyLevel & 1) == 0) {
                lifeCount |= 1;
            }
            for (i = 0;  i < categoryZeroProgress.length; i++) {
                categoryZeroProgress[i] = 0;   
            }
        }
        if (category1Level == 14 && difficulty == 1) {
            if ((difficultyLevel & 2) == 0) {
                lifeCount |= 2;
            }
            for (i = 0; i < categoryOneProgress.length; i++) {
                categoryOneProgress[i] = 0;   
            }
        }
        if (category2Level == 14 && difficulty == 2) {
            if ((difficultyLevel & 4) == 0) {
                lifeCount |= 4;
            }
            for (i = 0; i < categoryTwoProgress.length; i++) {
                categoryTwoProgress[i] = 0;   
            }
        }
        if (category3Level == 14 && difficulty == 3) {
            if ((difficultyLevel & 8) == 0) {
                lifeCount |= 8;
            }
            for (i = 0; i < categoryThreeProgress.length; i++) {
                categoryThreeProgress[i] = 0;   
            }
        }
        if (category4Level == 14 && difficulty == 4) {
            if ((difficultyLevel & 16) == 0) {
                lifeCount |= 16;
            }
            for (i = 0; i < categoryFourProgress.length; i++) {
                categoryFourProgress[i] = 0;   
            }
        }
        if (category5Level == 14 && difficulty == 5) {
            if ((difficultyLevel & 32) == 0) {
                lifeCount |= 32;
            }
            for (i = 0; i < categoryFiveProgress.length; i++) {
                categoryFiveProgress[i] = 0;   
            }
        }
        if (antiHitMark == 14 && difficulty == 6) {
            if ((difficultyLevel & 64) == 0) {
                lifeCount |= 64;
            }
            for (i = 0; i < categorySixProgress.length; i++) {
                categorySixProgress[i] = 0;   
            }
        }
        // Take the lowest pending achievement bit and mark it as shown
        if (lifeCount != 0) {
            for (i = 0; i < 7; i++) {
                if ((lifeCount & 1 << i) != 0) {
                    pendingAchievement = 1 << i;
                    lifeCount &= ~(1 << i);
                    difficultyLevel |= 1 << i;
                    return;
                }
            }
        }
        if (gameMode != -1) {
            pendingAchievement = 65 + gameMode;
            gameMode = -1;
            return;
        }
    }

    private static void updateMenuTick() {
        pendingAnim++;
        if (currentEffect != null) {
            currentEffect.update();
        }
        if (pendingAnim == 1) {
            playSoundEffect(19);
            syncRecordStore(true);
        }
        if (pendingAnim >= 10 && keyState != 0) {
            stopSound();
            if (levelNumber == 0) {
                if (pendingAchievement != 64) {
                    levelNumber++;
                } else {
                    determineAchievementToShow();
                    if (pendingAchievement == 0) {
                        updateTitle();
                    }
                }
                pendingAnim = 0;
                redrawFlag = -1;
                cursorDirty = -1;
            } else {
                determineAchievementToShow();
                if (pendingAchievement == 0) {
                    updateTitle();
                } else {
                    pendingAnim = 0;
                    redrawFlag = -1;
                    cursorDirty = -1;
                }
            }
        }
        redrawFlag = -1;
        if (promptActive && bonusLevel2 == 0) {
            promptActive = false;
        }
    }

    private static void paintMainMenu(final Graphics g) {
        String achievementName;
        if (cursorDirty != 0) {
            promptActive = false;
            currentEffect = null;
            cursorDirty = 0;
            drawMenuBackground();
            achievementName = "";
            int achievementIndex = -1;
            Sprite icon = null;
            for (int i = 0; i < menuKeys.length; i++) {
                if (pendingAchievement == menuKeys[i]) {
                    achievementIndex = i;
                    icon = sprites[menuTargets[achievementIndex]];
                }
            }
            if (pendingAchievement >= 65) {
                achievementName = getString(178);
            }
            if (pendingAchievement == 1) {
                if (levelNumber == 0) {
                    achievementName = getString(133);
                } else {
                    achievementName = getString(145 + achievementIndex);
                }
            } else if (pendingAchievement == 2) {
                if (levelNumber == 0) {
                    achievementName = getString(135);
                } else {
                    achievementName = getString(145 + achievementIndex);
                }
            } else if (pendingAchievement == 4) {
                if (levelNumber == 0) {
                    achievementName = getString(137);
                } else {
                    achievementName = getString(145 + achievementIndex);
                }
            } else if (pendingAchievement == 8) {
                if (levelNumber == 0) {
                    achievementName = getString(139);
                } else {
                    achievementName = getString(145 + achievementIndex);
                }
            } else if (pendingAchievement == 16) {
                if (levelNumber == 0) {
                    achievementName = getString(141);
                } else {
                    achievementName = getString(145 + achievementIndex);
                }
            } else if (pendingAchievement == 32) {
                if (levelNumber == 0) {
                    achievementName = getString(143);
                } else {
                    achievementName = getString(145 + achievementIndex);
                }
            } else if (pendingAchievement == 64 && levelNumber == 0) {
                achievementName = getString(144);
            }
            if (pendingAchievement >= 65) {
                levelNumber = 1;
            }
            if (levelNumber == 0) {
                layoutPanel(160, 232, fontSprite, getString(28), fontSprite, achievementName, 202, 3, sprites[menuTargets[achievementIndex]], 0, false, 0, 10, true, -1, -1, false);
            } else {
                promptActive = true;
                if (pendingAchievement >= 65) {
                    levelNumber2 = pendingAchievement - 65;
                    showMessage(achievementName);
                } else {
                    layoutPanel(160, 232, fontSprite, getString(27), fontSprite, achievementName, 202, 3, icon, 0, true, 0, 10, true, -1, -1, false);
                }
            }
        }
        if (redrawFlag != 0) {
            redrawFlag = 0;
            g.drawImage(backgroundImage, 0, 0, 20);
        }
        if (currentEffect != null) {
            g.drawImage(backgroundImage, 0, 0, 20);
            if (levelNumber == 1) {
                currentEffect.paint(g);
            }
        }
        if (levelNumber == 0) {
            drawLabel(g, fontSprite, getString(508), 1);
            return;
        }
        drawLabel(g, fontSprite, getString(78), 1);
    }
    
    private static void openMenu(final int delay, final int levels, final int buffer) {
        for (int i = 0; i < 6; i++) {
            animFrames[i] = i;
        }
        clearObjects();
        stopSound();
        pushState();
        redrawFlag = -1;
        cursorDirty = -1;
        setState(12);
        levelNumber2 = 0;
        maxLevel = levels;
        animDelay = delay;
        bufferState = buffer;
        if (delay == 3) {
            // One page per "*" separator in the text table
            maxLevel = 1;
            for (int j = 0; j < 184; j++) {
                if (getString(231 + j).compareTo("*") == 0) {
                    maxLevel++;
                }
            }
        }
    }
    
    private static void handleInput() {
        redrawFlag = -1;
        if ((keyState & 0x1010) != 0) {
            redrawFlag = -1;
            cursorDirty = -1;
            levelNumber2--;
            if (levelNumber2 < 0) {
                levelNumber2 = maxLevel - 1;
            }
        }
        if ((keyState & 0x2040) != 0) {
            redrawFlag = -1;
            cursorDirty = -1;
            levelNumber2++;
            if (levelNumber2 >= maxLevel) {
                levelNumber2 = 0;
            }
        }
        if (animDelay == 6 && (keyState & 0x900) != 0) {
            redrawFlag = -1;
            cursorDirty = -1;
            levelNumber2 += 5;
            if (levelNumber2 >= maxLevel) {
                levelNumber2 %= maxLevel;
            }
        }
        if (animDelay == 6 && (keyState & 0x404) != 0) {
            redrawFlag = -1;
            cursorDirty = -1;
            levelNumber2 -= 5;
            if (levelNumber2 < 0) {
                levelNumber2 = maxLevel + levelNumber2;
            }
        }
        if (animDelay == 2 && fastForward) {
            dialogState = 0;
            completedMask |= 1 << levelNumber2;
            redrawFlag = -1;
            cursorDirty = -1;
        }
        if (animDelay == 4 && fastForward) {
            difficultyLevel |= 1 << levelNumber2;
            dialogState = 0;
            redrawFlag = -1;
            cursorDirty = -1;
        }
        if ((keyState & 0x8000) != 0) {
            redrawFlag = -1;
            cursorDirty = -1;
            popState();
        }
        if (animDelay == 0) {
            redrawFlag = -1;
        }
        if (animDelay == 4 && currentEffect != null) {
            currentEffect.update();
        }
    }

    private static void paintSubMenu(final Graphics g) {
        if (cursorDirty != 0) {
            cursorDirty = 0;
            currentEffect = null;
            drawMenuBackground();
            if (animDelay == 0) {
                bufferState = itemLayout[levelNumber2 * 2];
            }
            if (animDelay == 1 || animDelay == 3) {
                final int savedFont = fontSprite.style;
                fontSprite.setStyle(1);
                drawDialogEx(screenGraphics, 70, 180, true, fontSprite, getString(bufferState), true, true);
                if (maxLevel > 1) {
                    fontSprite.drawString(screenGraphics, new StringBuffer().append(levelNumber2 + 1).append(" / ").append(maxLevel).toString(), 120, 264, 3);
                    sprites[11].drawFrame(screenGraphics, 4, 120, 264, 0, 0, 0);
                }
                fontSprite.setStyle(savedFont);
            }
            drawSoftKeys(screenGraphics, 64, 72);
            switch (animDelay) {
            case 0:
                paintCurrentScreen(g);
                break;
            case 1:
                fillBufferStub();
                break;
            case 2:
                showMessage((String)null);
                break;
            case 3:
                // Join the lines of the selected page, which lies between "*" separators
                String literal3;
                int k;
                int l;
                int secondIndex;
                for (literal3 = "", l = (k = (secondIndex = 0)); l < 184; l++) {
                    if (getString(231 + l).compareTo("*") == 0 && ++secondIndex == levelNumber2) {
                        k = 1 + l;
                        break;
                    }
                }
                l = 184;
                for (int j = k + 1; j < 184; j++) {
                    if (getString(231 + j).compareTo("*") == 0) {
                        l = j;
                        break;
                    }
                }
                for (int j = k; j < l; j++) {
                    literal3 = new StringBuffer().append(literal3).append(getString(231 + j)).toString();
                    if (j == 1) {
                        literal3 = new StringBuffer().append(literal3).append(" ").append(appVersion).append(" ").toString();
                    }
                    if (j != l - 1) {
                        literal3 = new StringBuffer().append(literal3).append("\n").toString();
                    }
                }
                fontSprite.lineSpacing = 5;
                fontSprite.drawText(screenGraphics, literal3, 120, 160, 3);
                break;
            case 4:
                showUnlockPrompt();
                break;
            case 6:
                drawLevelSelect();
                break;
            default:
                break;
            }
        }
        if (redrawFlag != 0) {
            redrawFlag = 0;
            g.drawImage(backgroundImage, 0, 0, 20);
            if (animDelay == 0) {
                if (bufferState == 200) {
                    drawMenu(g, false);
                } else if (bufferState == 204) {
                    paintItemDetails(g, false);
                }
            }
            if (currentEffect != null && animDelay == 4) {
                currentEffect.paint(g);
            }
        }
    }

    private static void showMessage(String message) {
        String achievementName;
        if ((completedMask & 1 << levelNumber2) == 0) {
            achievementName = getString(180);
            drawPanelWithIcon(screenGraphics, 160, 232, fontSprite, getString(bufferState), fontSprite, achievementName, 230, 3, sprites[27], 0, false, 10, levelNumber2 + 1, maxLevel);
            return;
        }
        clearObjects();
        redrawFlag = -1;
        openLibrary(new StringBuffer().append("/i").append(levelNumber2).toString(), false);
        final Sprite actor = new Sprite();
        actor.load(getResourceData(0, false), 0);
        closeLibrary();
        int panelHeight = 0;
        if (getState() == 12) {
            message = getString(151 + levelNumber2);
            panelHeight = 230;
        } else {
            panelHeight = 202;
            levelNumber2 = -2;
            maxLevel = -1;
        }
        layoutPanel(160, 232, fontSprite, getState() == 12 ? getString(bufferState) : getString(26), fontSprite, message, panelHeight, 3, actor, 0, false, 0, 10, true, levelNumber2 + 1, maxLevel, levelNumber2 + 1 != -1);
        resetInput(2);
    }

    private static void paintAchievementScreen(final Graphics g) {
        if (cursorDirty != 0) {
            cursorDirty = 0;
            drawMenuBackground();
            bufferState = itemLayout[levelNumber2 * 2];
            paintCurrentScreen(g);
            drawSoftKeys(screenGraphics, 64, 72);
        }
        g.drawImage(backgroundImage, 0, 0, 20);
        if (bufferState == 200) {
            drawMenu(g, false);
            return;
        }
        if (bufferState == 204) {
            paintItemDetails(g, false);
        }
    }

    private static void paintCurrentScreen(final Graphics g) {
        switch (bufferState) {
        case 200:
            drawMenu(screenGraphics, true);
            break;
        case 201: {
            final String literal = getString(itemLayout[2 * levelNumber2 + 1]);
            fontSprite.wrapText(literal, 212);
            drawPanelWithIcon(screenGraphics, 160, 232, fontSprite, getString(bufferState), fontSprite, "", 212, 3, null, -1, false, 96, levelNumber2 + 1, maxLevel);
            fontSprite.wrapText(literal, 212);
            fontSprite.drawWrappedText(screenGraphics, literal, Sprite.lineBreaks, 120, 160, 0, -1, 3);
            break;
        }
        case 202: {
            final String literal2 = getString(129);
            final String literal3 = (currentState == 7) ? getString(202) : getString(bufferState);
            layoutPanel(160, 232, fontSprite, literal3, fontSprite, "", 212, 5, null, -1, false, 112, 10, currentState != 7, (currentState != 7) ? (levelNumber2 + 1) : -1, (currentState != 7) ? maxLevel : -1, true);
            fontSprite.wrapText(literal2, 212);
            fontSprite.drawWrappedText(screenGraphics, literal2, Sprite.lineBreaks, 120, 160, 0, -1, 3);
            break;
        }
        case 203: {
            final String literal4 = getString(130);
            final String literal5 = (currentState == 7) ? getString(203) : getString(bufferState);
            layoutPanel(160, 232, fontSprite, literal5, fontSprite, "", 212, 5, null, -1, false, 112, 10, currentState != 7, (currentState != 7) ? (levelNumber2 + 1) : -1, (currentState != 7) ? maxLevel : -1, true);
            fontSprite.wrapText(literal4, 212);
            fontSprite.drawWrappedText(screenGraphics, literal4, Sprite.lineBreaks, 120, 160, 0, -1, 3);
            break;
        }
        case 204:
            paintItemDetails(g, true);
            break;
        case 205:
            showRankDetails();
            break;
        }
    }

    private static void paintItemDetails(final Graphics g, final boolean prepareOnly) {
        final int textId = itemLayout[levelNumber2 * 2 + 1];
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
            detailHeight = drawPanelWithIcon(screenGraphics, 160, 232, fontSprite, getString(bufferState), fontSprite, text, 212, 3, icon, -1, true, 10, levelNumber2 + 1, maxLevel);
            detailOffset = Sprite.lineBreaks[0] * Sprite.lineHeight + (Sprite.lineBreaks[0] - 1) * fontSprite.lineSpacing;
            return;
        }
        if (tile == -1) {
            final int rect = (detailHeight - 10 - detailOffset >> 1) + 160 - (detailHeight >> 1);
            sprites[35].drawAnimationFrame(g, 0, frameCounter2 % 8, 120, rect, 0, 0, 0);
        } else if (tile == -2) {
            final int rect = (detailHeight - 10 - detailOffset >> 1) + 160 - (detailHeight >> 1);
            sprites[37].drawAnimationFrame(g, 3, gameState % 16, 120, rect, 0, 0, 0);
            sprites[38].drawAnimationFrame(g, 2, gameState % 16, 104, rect - 16, 0, 0, 0);
        } else {
            final int rect = (detailHeight - 10 - detailOffset >> 1) + 160 - (detailHeight >> 1);
            drawTile(g, tile, 120, rect, false);
            drawTileOverlay(g, tile, 120, rect);
        }
    }

    private static void showRankDetails() {
        final int offset = itemLayout[2 * levelNumber2 + 1];
        int textId = 0;
        switch (offset) {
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
        final int frame = offset - 16;
        final String text = new StringBuffer().append("\u0001\u0002").append(getString(offset)).append(getColonSeparator()).append('\u0001').append('\u00ff').append("\n")
                .append(getString(textId))
                .toString();
        detailHeight = drawPanelWithIcon(screenGraphics, 160, 232, fontSprite, getString(bufferState), fontSprite, text, 212, 3, icon, frame, frame == -1, 10, levelNumber2 + 1, maxLevel);
        detailOffset = Sprite.lineBreaks[0] * Sprite.lineHeight + (Sprite.lineBreaks[0] - 1) * fontSprite.lineSpacing;
    }

    private static void selectSlot() {
        maxIndex = saveSlot * 8;
        rangeEnd = maxIndex + 8;
        // Resume at the first unfinished level of the slot's group of eight
        if (cellLowNibbles[rangeEnd - 1] == 0) {
            currentLevel = rangeEnd - 1;
            for (int i = maxIndex; i < rangeEnd; i++) {
                if (cellLowNibbles[i] == 0) {
                    currentLevel = i;
                    break;
                }
            }
        } else {
            currentLevel++;
        }
        redrawFlag = -1;
        cursorDirty = -1;
        difficulty = 8;
        levelIndex = currentLevel % 8;
        bestLevel = 0;
        resetTileCounts();
        setState(4);
        autoPlay = true;
        startNewGame2();
    }

    private static void computeRewardTier() {
        final int scale = levelIndex / 2 + 1;
        final int noTime = 0;
        final int base = 500 * scale;
        final int medium = 1500 * scale;
        final int high = 2500 * scale;
        final int[] thresholds = {noTime, base, medium, high};
        rewardTier = 0;
        hintCount = 0;
        switch (difficulty) {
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
            if (levelScore <= levelThresholds[levelIndex] + 2) {
                rewardTier = 3;
                return;
            }
            if (levelScore <= levelThresholds[levelIndex] + 4) {
                rewardTier = 2;
                return;
            }
            if (levelScore <= levelThresholds[levelIndex] + 6) {
                rewardTier = 1;
            }
            break;
        }
    }
}
