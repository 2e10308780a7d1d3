import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

	public static final int[] pointCoords = {162, 185, 76, 120, 151, 81, 126, 151};
	public static final int[] valueTable;
	public static final byte[] byteTable;
	public static final boolean[] flagTable;
	public static final int[] sizeTable;
	public static final int[] codeTable;
	public static boolean paused;
	public static boolean quitRequested;
	public static boolean readyToPaint;
	public static Graphics screenGraphics;
	public static Animator font;
	public static byte textMode;
	public static int frameCounter;
	public static int stateFrame;
	public static int state;
	public static int[] mainMenu;
	public static int[] unlockMenu;
	public static int[] optionsMenu;
	public static int[] soundMenu;
	public static int[] helpMenu;
	public static int[] resultMenu;
	public static int[] noticeMenu;
	public static int[] pauseMenu;
	public static int[] infoMenu;
	public static int[] questionMenu;
	public static int[] textOnlyMenu;
	public static int[] messageMenu;
	public static int[] creditsMenu;
	public static int[] overlayMenu;
	public static int[] currentMenu;
	public static int selectedItem;
	public static byte[] itemLineOffsets;
	public static byte extraLineCount;
	public static int maxItemWidth;
	public static int firstVisibleItem;
	public static int visibleItemCount;
	public static int itemCount;
	public static int selectableCount;
	public static int menuVariant;
	public static int menuX;
	public static int menuY;
	public static int menuHeight;
	public static int[] stateStack;
	public static int[][] menuStack;
	public static int[] selectionStack;
	public static int stackDepth;
	public static boolean inGameMenu;
	public static int lastLeftSoftKey;
	public static int lastRightSoftKey;
	public static int scrollArrowAnim;
	public static int scrollArrowFrame;
	public static int rightSoftKey;
	public static int leftSoftKey;
	public static boolean overlayFlag;
	public static short soundSetting;
	public static int gameMode;
	public static int titleStep;
	public static int scoreTotal;
	public static int listHeight;
	public static int listTop;
	public static int levelTimer;
	public static int bonusTimer;
	public static int timeLimit;
	public static int fadeLevel;
	public static int livesLeft;
	public static int viewWidth;
	public static int viewHeight;
	public static int currentLevel;
	public static boolean altBackground;
	public static int frameOffset;
	public static int restartTimer;
	public static int[] dataA;
	public static int gamePhase;
	public static int unlockBits;
	public static int endReason;
	public static int transitionStep;
	public static int objectCount;
	public static int substate;
	public static int inputTimer;
	public static int scoreValue;
	public static int updateCounter;
	public static int highlightValue;
	public static int bonusValue;
	public static boolean hintSuppressed;
	public static boolean hudSuppressed;
	public static int difficultyLevel2;
	public static boolean soundMuted;
	public static int lastItemType;
	public static int remainingCount;
	public static boolean overlayBlocking;
	public static boolean firstOptionEnabled;
	public static Sprite[] backgroundSprites;
	public static boolean altTextFlag;
	public static int keyState;
	public static Sprite menuFont;
	public static Sprite[] uiSprites;
	public static boolean cheatActivated;
	public static int cheatProgress;
	public static int cheatCode;

	public final void run() {
		setState(0);
		while (!quitRequested) {
			long l1 = System.currentTimeMillis();
			Thread.yield();
			if (paused) {
				continue;
			}
			updateInput();
			// paint() skips drawing while this is false. It is the flag, not the locks, that keeps
			// paint out during an update: this method's lock is the class and paint's is the
			// instance.
			readyToPaint = false;
			updateState2();
			readyToPaint = true;
			repaint();
			serviceRepaints();
			boolean flag = true;
			// States 9 and 11, loading after its sixth frame and the title screen while titleStep
			// is not -2 run unthrottled.
			if (state == 9 || state == 11) {
				flag = false;
			}
			if (state == 0 && stateFrame >= 6) {
				flag = false;
			}
			if (state == 1 && titleStep != -2) {
				flag = false;
			}
			if (flag) {
				try {
					// Holds each frame to at least 71 ms by spinning. The l2 >= l1 test ends the
					// wait if the clock steps backwards.
					for (long l2 = System.currentTimeMillis(); l2 - l1 < 71L
							&& l2 >= l1; l2 = System.currentTimeMillis()) {
						Thread.sleep(0L);
					}
				} catch (Exception exception) {
				}
			}
			// Secret key sequences: each constant packs five key bits, one byte per step
			if (cheatProgress < 5) {
				cheatActivated = false;
				if (keyState != 0) {
					if ((keyState & 1 << (int) (77326780163L >> (5 - cheatProgress - 1 << 3) & 255L))
							!= 0) {
						cheatProgress++;
						cheatCode = 0;
					} else if ((keyState & 1 << (int) (77326780161L >>
							(5 - cheatProgress - 1 << 3) & 255L)) != 0) {
						cheatProgress++;
						cheatCode = 1;
					} else if ((keyState & 1 << (int) (77326780167L >>
							(5 - cheatProgress - 1 << 3) & 255L)) != 0) {
						cheatProgress++;
						cheatCode = 2;
					} else if ((keyState & 1 << (int) (77326780169L >>
							(5 - cheatProgress - 1 << 3) & 255L)) != 0) {
						cheatProgress++;
						cheatCode = 3;
					} else {
						// Any key that fits none of the four sequences restarts them all.
						// cheatCode keeps which sequence matched the last step.
						cheatProgress = 0;
					}
				}
			} else {
				cheatActivated = true;
			}
			// When either of bits 15 and 16 (mask 0x18000) is set, key releases for codes -6 and
			// -7 are raised every frame.
			if ((keyState & 98304) != 0) {
				keyReleased(-6);
				keyReleased(-7);
			}
		}
		GLOFTwister.getInstance().destroyApp(true);
	}

	/**
	 * Runs one logic frame. stateFrame goes up before the dispatch, so a state entered through
	 * setState sees 0 on its first frame.
	 */
	private static synchronized void updateState2() {
		frameCounter++;
		if (isScreenActive() && state != 2 && state != 5) {
			updateTransition();
			// A blocking overlay freezes the state. Only dead objects are removed, plus cooldowns
			// in state 4, and stateFrame does not advance.
			if (overlayBlocking) {
				removeDeadObjects();
				switch (state) {
					case 4:
						decayCooldowns();
						// fall through
					default:
						return;
				}
			}
		}
		stateFrame++;
		switch (state) {
			default:
				break;
		case 22:
			update();
			return;
		case 1:
			runGameStep();
			return;
		case 12:
			handleInput();
			return;
		case 0:
			runLoadStep();
			return;
		case 5:
			updateTimerAlt();
			return;
		case 18:
			handleBackKey();
			return;
		case 2:
			updateTimer();
			return;
		case 16:
			updateSlide();
			return;
		case 4:
			updateGameplay();
			return;
		case 7:
			restartGame();
			return;
		case 19:
			handleInput();
			return;
		case 15:
			updateCursorMotion();
			return;
		case 21:
			updateState();
			break;
		case 23:
			tickState();
			return;
		case 24:
			releaseSpriteSheet();
			return;
		}
	}

	public final synchronized void paint(Graphics g1) {
		if (!readyToPaint) {
			return;
		}
		// Cleared so each logic frame is drawn at most once, whatever repaints the platform adds.
		readyToPaint = false;
		switch (state) {
		default:
			break;

		case 1:
			drawTitleScreen(g1);
			break;

		case 18:
			drawInfoPanel(g1);
			break;

		case 22:
			drawScreen(g1);
			break;

		case 4:
			if (!isScreenActive()) {
				paintScreen2(g1);
			}
			if (canAutoSave()) {
			}
			break;

		case 23:
			drawFadeIn(g1, 5);
			break;

		case 24:
			drawFadeIn(g1, 20);
			break;

		case 19:
			paintAchievementScreen(g1);
			break;

		case 7:
			paintScreen3(g1);
			break;

		case 12:
			paintSubMenu(g1);
			break;

		case 15:
			drawWorldView(g1);
			break;

		case 0:
			if (font == null) {
				loadFont();
			}
			drawLoading(g1);
			break;

		case 5:
		case 2:
			drawMenuScreen(g1);
			break;
		}
		// Menus and the banner go over the state's own drawing, and error text over everything.
		if (isScreenActive() && state != 2 && state != 5) {
			paintMenu(g1);
			drawBannerSprite(g1);
		}
		ErrorLogger.drawErrors(g1);
	}

	private static void loadFont() {
		InputStream inputstream = null;
		try {
			// An absolute resource path, looked up through the String class.
			inputstream = "".getClass().getResourceAsStream("/FL12");
			font = new Animator();
			font.load(inputstream);
			inputstream.close();
		} catch (Exception exception) {
			exception.printStackTrace();
		} finally {
			try {
				inputstream.close();
			} catch (Exception exception1) {
			}
		}
	}

	/**
	 * Gives the ARGB text colour for a text mode. Mode 0 and unknown modes get the default, and
	 * modes 3 and 5 share the same red.
	 */
	private static int colorForIndex(int i1) {
		int j1 = -7304056;
		switch (i1) {
		case 0:
		default:
			break;

		case 1:
			j1 = -4167664;
			break;

		case 2:
			j1 = -16230256;
			break;

		case 3:
			j1 = -65536;
			break;

		case 4:
			j1 = -13434846;
			break;

		case 5:
			j1 = -65536;
			break;
		}
		return j1;
	}

	public static void drawChar(Graphics graphics, char c1, int i1, int j1) {
		graphics.setColor(-1);
		UiStyle.color = colorForIndex(textMode);
		font.drawCharAt(graphics, c1, i1, j1);
	}

	// State stack and menu list model
	private static void setState(int i1) {
		// -1, so the increment in updateState2 makes the first frame of the new state 0.
		state = i1;
		stateFrame = -1;
	}

	private static int getState() {
		return state;
	}

	private static void pushState() {
		// Pre-increment: after resetStateStack sets -1 the first push uses slot 0. Depth is
		// bounded only by the array lengths.
		stackDepth++;
		stateStack[stackDepth] = state;
		menuStack[stackDepth] = currentMenu;
		selectionStack[stackDepth] = selectedItem;
		// Slot 0 of a menu array is its title, so 1 is the first item.
		selectedItem = 1;
		stateFrame = 0;
	}

	private static void popState() {
		state = stateStack[stackDepth];
		// Goes through setMenu so the restored menu's layout and soft keys are worked out again.
		setMenu(menuStack[stackDepth], selectionStack[stackDepth]);
		stackDepth--;
		stateFrame = 0;
	}

	private static void resetStateStack() {
		stackDepth = -1;
		stateFrame = 0;
	}

	private static void changeMenu(int ai1[]) {
		pushState();
		setMenu(ai1, 1);
		System.out.println("ChangeMenu.");
	}

	/**
	 * Menu arrays hold the title text id at [0], items at [1..length-3], then the right and left
	 * soft keys. Low 16 bits are a text id; 0x10000 highlights (locked), 0x20000 hides, 0x80000
	 * shows an item that can't be picked.
	 */
	private static void setMenu(int ai1[], int i1) {
		stateFrame = 0;
		inGameMenu = false;
		// A menu counts as in-game when any stacked state is 4, the gameplay state.
		for (int j1 = 0; j1 <= stackDepth; j1++)
			if (stateStack[j1] == 4) {
				inGameMenu = true;
				break;
			}

		if (ai1 == unlockMenu) {
			// Locked entries are flagged with the highlight bit
			for (int k1 = 0; k1 < unlockMenu.length - 3; k1++)
				if ((unlockBits & 1 << k1) == 0) {
					unlockMenu[k1 + 1] |= 0x10000;
				} else {
					int ai2[] = unlockMenu;
					int l1 = k1 + 1;
					ai2[l1] = ai2[l1] & 0xfffeffff;
				}

		}
		itemLineOffsets[0] = 0;
		extraLineCount = 0;
		int ai3[] = new int[20];
		maxItemWidth = 0;
		currentMenu = ai1;
		selectedItem = i1;
		// Uses the non-short-circuit "&", so both sound checks are always evaluated.
		if ((!inGameMenu && getState() == 2 && currentMenu == mainMenu && menuVariant == 0 || getState()
				== 1)
				&& (noSoundIndex() != 0 & !soundMuted))
			playSound(0, 255);
		itemCount = 0;
		selectableCount = 0;
		for (int i2 = 1; i2 <= currentMenu.length - 3; i2++) {
			if ((currentMenu[i2] & 0x20000) != 0) {
				continue;
			}
			itemCount++;
			if ((currentMenu[i2] & 0x80000) == 0) {
				selectableCount++;
				String s1 = getText(currentMenu[i2] & 0xffff);
				// Running total of extra wrapped lines up to item i2. For example, items of 1, 2
				// and 1 lines give 0, 1, 1, and extraLineCount ends at 1.
				itemLineOffsets[i2] = (byte) (itemLineOffsets[i2 - 1] + (Sprite.wrapLines(s1, 0, s1
						.length(), '\n', ai3) - 1));
				extraLineCount = itemLineOffsets[i2];
				menuFont.setText(s1);
				if (Sprite.lastLineWidth > maxItemWidth) {
					maxItemWidth = Sprite.lastLineWidth;
				}
			}
		}

		if (selectableCount > 0) {
			// Ends because selectableCount > 0 means at least one item has neither 0x20000 nor
			// 0x80000. The search wraps back to item 1.
			while ((currentMenu[selectedItem] & 0xa0000) != 0) {
				selectedItem++;
				if (selectedItem > currentMenu.length - 3) {
					selectedItem = 1;
				}
			}

		}
		visibleItemCount = 5;
		adjustViewport();
		rightSoftKey = currentMenu[currentMenu.length - 2];
		leftSoftKey = currentMenu[currentMenu.length - 1];
	}

	// Bottom bar, backgrounds and soft keys
	private static void drawBottomBar() {
		// Limits the redraw to the bottom 30 px of the 240x320 screen, then restores the full
		// clip.
		screenGraphics.setClip(0, 290, 240, 30);
		drawMenuBackground();
		screenGraphics.setClip(0, 0, 240, 320);
	}

	private static void drawInGameBackground() {
		System.out.println("DrawInGameBackground");
		int i1 = -1;
		int j1 = -1;
		if (altBackground) {
			backgroundSprites[2].drawSprite(screenGraphics, 0, 120, 0, 0, 0, 0);
		} else {
			backgroundSprites[2].drawSprite(screenGraphics, 1, 120, 0, 0, 0, 0);
		}
		drawBoardFrame();
		if (gamePhase != 6 && !hintSuppressed && !hudSuppressed) {
			uiSprites[11].drawSprite(screenGraphics, 5, 335, 152, 0, 0, 0);
		}
		// Picks up to two overlay frames from uiSprites[6] by end reason. -1 means that frame is
		// not drawn.
		switch (endReason) {
		default:
			break;

		case 0:
			j1 = 8;
			break;

		case 6:
		case 9:
			j1 = 8;
			break;

		case 8:
			i1 = 5;
			j1 = 6;
			break;

		case 5:
			i1 = 7;
			break;

		case 7:
			if (remainingCount > 0) {
				i1 = 7;
			}
			j1 = 8;
			break;

		case 1:
		case 2:
		case 3:
			i1 = 7;
			j1 = 8;
			break;
		}
		if (i1 != -1) {
			uiSprites[6].drawSprite(screenGraphics, i1, 120, 160, 0, 0, 0);
		}
		if (j1 != -1)
			uiSprites[6].drawSprite(screenGraphics, j1, 120, 160, 0, 0, 0);
	}

	private static void drawSoftKeys(Graphics graphics, int i1,
			int j1) {
		int k1 = i1;
		int l1 = j1;
		int i2 = k1;
		if (lastLeftSoftKey != l1 || lastRightSoftKey != i2) {
			lastLeftSoftKey = l1;
			lastRightSoftKey = i2;
		}
		// 72 marks an empty soft key
		if (l1 != 72 && i2 != 72) {
			uiSprites[6].drawSprite(graphics, 0, 120, 160, 0, 0, 0);
		} else if (i2 != 72) {
			uiSprites[6].drawSprite(graphics, 1, 120, 160, 0, 0, 0);
		} else if (l1 != 72) {
			uiSprites[6].drawSprite(graphics, 2, 120, 160, 0, 0, 0);
		}
		int j2 = menuFont.mode;
		if (l1 != 72) {
			if (l1 == 36) {
				menuFont.setMode(1);
			}
			// 36 and 40 equal the Graphics anchors BOTTOM|LEFT and BOTTOM|RIGHT, pinning the
			// labels to the lower corners.
			menuFont.drawText(graphics, getString(l1), 5, 314, 36);
			if (l1 == 36) {
				menuFont.setMode(j2);
			}
		}
		if (i2 != 72) {
			if (i2 == 36) {
				menuFont.setMode(1);
			}
			menuFont.drawText(graphics, getString(i2), 235, 314, 40);
			if (i2 == 36) {
				menuFont.setMode(j2);
			}
		}
	}

	private static void drawMenuItems(Graphics graphics,
			boolean flag, Sprite lala) {
		int i1 = lala.mode;
		lala.setMode(2);
		int j1 = 0;
		menuX = 120;
		// Rows are 22 px, plus each wrapped line at spacing + glyph height. For example, 4 items
		// with 1 extra line, spacing 2 and height 12 give 88 + 14 = 102, so menuY = 160 - 51 =
		// 109, and 139 on the main menu.
		menuHeight = itemCount * 22 + extraLineCount * (lala.spacing + (lala.widths[0] & 0xff));
		if (itemCount > visibleItemCount) {
			// A scrolling list is capped at the visible rows, and j1 adds 26 px of frame for the
			// arrows.
			menuHeight = visibleItemCount * 22;
			j1 = 26;
		}
		menuY = 160 - menuHeight / 2;
		if (currentMenu == mainMenu) {
			menuY += 30;
		} else if (currentMenu == unlockMenu) {
			menuY += -18;
		} else if (currentMenu == pauseMenu) {
			menuY += 20;
		} else if (currentMenu == overlayMenu) {
			menuY = 171 - menuHeight / 2;
		}
		String s1 = "";
		String s2 = "";
		if (currentMenu != overlayMenu) drawMenuBackground();
		if (currentMenu == resultMenu) {
			switch (endReason) {
			default:
				break;

			case 0:
				s1 = getString(108);
				s2 = getString(16);
				break;

			case 6:
				s2 = getString(22);
				String s4 = getString(113);
				if (gameMode == 4 && (1482 & 1 << lastItemType) != 0) {
					s4 = getString(114);
				} else if ((gameMode == 6 || gameMode == 5) && (4046 & 1 << lastItemType) != 0) {
					s4 = getString(114);
				}
				// Result strings mark the value's place with '*' (42). A string without it makes
				// substring throw.
				int l1 = s4.indexOf(42);
				String s5 = getString(213 + lastItemType);
				// An item name is the part of its string before the fullwidth colon U+FF1A, which
				// must be present.
				s5 = s5.substring(0, s5.indexOf(65306));
				s1 = s4.substring(0, l1) + s5 + s4.substring(l1 + 1);
				break;

			case 7:
				s1 = getString(111);
				s2 = getString(23);
				break;

			case 8:
				s2 = getString(3);
				String s6 = getString(110);
				int i2 = s6.indexOf(42);
				s1 = s6.substring(0, i2) + dataA[currentLevel + 1] + s6.substring(i2 + 1);
				break;

			case 2:
				s1 = getString(118);
				s2 = getString(18);
				break;

			case 1:
				String s7 = getString(109);
				int j2 = s7.indexOf(42);
				s1 = s7.substring(0, j2) + scoreValue + s7.substring(j2 + 1);
				s2 = getString(17);
				break;

			case 3:
				String s8 = getString(116);
				int k2 = s8.indexOf(42);
				s1 = s8.substring(0, k2) + bonusValue + s8.substring(k2 + 1);
				s2 = getString(19);
				break;

			case 4:
				s1 = getString(112);
				s2 = getString(20);
				break;

			case 5:
				s1 = getString(119);
				s2 = getString(21);
				break;
			}
			int j3 = endReason == 3 ? highlightValue : -1;
			drawTitledText(graphics, 160, 206, 0, menuFont, s2, s1, j3, 3);
		} else {
			if (inGameMenu || !inGameMenu && currentMenu != mainMenu)
				s2 = getText(currentMenu[0] & 0xffff);
			if (!s2.equals("")) {
				String s3 = null;
				int k1 = 0;
				int l2 = lala.spacing;
				if (currentMenu == infoMenu || currentMenu == questionMenu || currentMenu == noticeMenu
						|| currentMenu == messageMenu || currentMenu == textOnlyMenu
						|| currentMenu == overlayMenu) {
					if (currentMenu == infoMenu)
						s3 = getString(47);
					else if (currentMenu == questionMenu)
						s3 = getString(50);
					else if (currentMenu == noticeMenu)
						s3 = getString(44);
					else if (currentMenu == messageMenu)
						s3 = getString(41);
					else if (currentMenu == textOnlyMenu)
						s3 = getString(507);
					else if (currentMenu == overlayMenu)
						s3 = getString(56);
					lala.spacing = 3;
					lala.measureText(s3, 202);
					lala.setText(s1);
					k1 = Sprite.sizes[0] * Sprite.lineHeight
							+ (Sprite.sizes[0] - 1) * lala.spacing + 12;
					menuHeight += k1;
					menuY -= k1 >> 1;
				}
				if (currentMenu == noticeMenu)
					menuHeight += 3;
				drawCenteredText(graphics, menuY - 4 - 5 - (j1 >> 1), menuHeight + 12
						+ j1, menuFont, s2);
				if (s3 != null) {
					lala.spacing = 3;
					lala.drawTextEx(graphics, s3, lala.measureText(s3, 202), 120, menuY, 0, -1,
							17);
					menuY += k1;
					if (currentMenu == noticeMenu)
						menuY += 6;
				}
				lala.spacing = l2;
			} else {
				drawFrame(graphics, menuY - 4 - 5 - (j1 >> 1), menuHeight + 8 + j1);
			}
		}
		if (currentMenu == textOnlyMenu) {
			return;
		}
		int l2 = 1;
		int i3 = currentMenu.length - 3;
		if (itemCount > visibleItemCount) {
			l2 = firstVisibleItem;
			i3 = l2 + visibleItemCount - 1;
		}
		int j3 = 0;
		int k3 = 0;
		for (int l3 = l2; l3 <= i3; l3++) {
			int i4;
			if (((i4 = currentMenu[l3]) & 0x20000) != 0) {
				// A hidden entry takes no row, so the window is stretched by one to still fill
				// visibleItemCount rows.
				if (itemCount > visibleItemCount)
					i3++;
				continue;
			}
			if ((i4 & 0x20000) != 0)
				continue;
			int j4 = 0;
			int k4;
			if ((k4 = itemLineOffsets[l3] - itemLineOffsets[l3 - 1]) == 0)
				j4 = itemLineOffsets[l3] * (lala.spacing + lala.widths[0] & 0xff);
			else
				j4 = itemLineOffsets[l3 - 1] * (lala.spacing + lala.widths[0] & 0xff)
						+ k4
						* (lala.spacing + lala.widths[0] & 0xff)
						/ 2;
			String s9 = getText(i4 & 0xffff);
			if (!firstOptionEnabled && s9.equals(getString(1)))
				s9 = getString(71);
			int l4 = flag ? 17 : 17;
			lala.drawText(graphics, s9, menuX, menuY + k3 * 22 + j4,
					l4);
			k3++;
		}

		lala.setMode(i1);
	}

	private static void drawMenuItem(Graphics graphics,
			boolean flag, int i1, int j1, Sprite lala) {
		String s1 = getText(j1 & 0xffff);
		int k1 = lala.mode;
		lala.setMode(0);
		uiSprites[9].drawSprite(graphics, 0, 120, i1 + 8, 0, 0,
				0);
		if (!firstOptionEnabled && s1.equals(getString(1)))
			s1 = getString(71);
		int l1 = flag ? 17 : 17;
		lala.drawText(graphics, s1, menuX, i1, l1);
		lala.setMode(k1);
	}

	private static void drawMenuList(Graphics graphics,
			boolean flag, Sprite lala) {
		if (selectableCount <= 0)
			return;
		int i1 = selectedItem;
		// Turns the selected menu index into its row in the window, skipping hidden entries. For
		// example, first 1, selected 4 and entry 2 hidden give row 3.
		for (int j1 = firstVisibleItem; j1 < selectedItem; j1++)
			if ((currentMenu[j1] & 0x20000) != 0)
				i1--;

		i1 -= firstVisibleItem - 1;
		int k1 = currentMenu[selectedItem];
		int l1 = 0;
		int i2;
		int j2;
		if ((i2 = itemLineOffsets[i1] - itemLineOffsets[i1 - 1]) > 0)
			j2 = menuY + i1 * 22 + itemLineOffsets[i1 - 1]
					* (lala.spacing + lala.widths[0] & 0xff)
					+ i2 * (lala.spacing + lala.widths[0] & 0xff)
					/ 2;
		else
			j2 = menuY + i1 * 22 + itemLineOffsets[i1]
					* (lala.spacing + lala.widths[0] & 0xff);
		// Rows are counted from 1, so one row height is taken back.
		j2 -= 22;
		if (itemCount > visibleItemCount) {
			// Scroll arrows: idle loop, or a short animation after scrolling
			if (scrollArrowAnim == -1) {
				uiSprites[11].drawAnimFrame(graphics, 0, frameCounter % 4, 120,
						listTop + 9, 0, 0, 0);
				uiSprites[11].drawAnimFrame(graphics, 1, frameCounter % 4, 120,
						(listTop + listHeight - 15), 0, 0, 0);
			} else if (scrollArrowAnim == 2) {
				uiSprites[11].drawAnimFrame(graphics, scrollArrowAnim, scrollArrowFrame % 4, 120,
						listTop + 9, 0, 0, 0);
				scrollArrowFrame++;
				if (scrollArrowFrame >= 4)
					scrollArrowAnim = -1;
			} else if (scrollArrowAnim == 3) {
				uiSprites[11].drawAnimFrame(graphics, scrollArrowAnim, scrollArrowFrame % 4, 120,
						(listTop + listHeight - 15), 0, 0, 0);
				scrollArrowFrame++;
				if (scrollArrowFrame >= 4)
					scrollArrowAnim = -1;
			}
		}
		drawMenuItem(graphics, flag, j2, k1, lala);
		if (currentMenu == mainMenu) {
			drawEffectSprites(graphics, randomInt(80) + 0,
					randomInt(100) + 0, randomInt(45) + 185, randomInt(200) + 0);
		}
		// A locked unlock entry shows text 180 near the bottom of the screen.
		if (currentMenu == unlockMenu && (k1 & 0x10000) != 0) {
			String s1 = getString(180);
			int k2 = menuFont.spacing;
			menuFont.spacing = 3;
			menuFont.measureText(s1, 206);
			int i3 = menuFont.mode;
			menuFont.setMode(1);
			menuFont.drawTextEx(graphics, s1, Sprite.sizes, 120, 282, 0, -1,
					33);
			menuFont.setMode(i3);
			menuFont.spacing = k2;
		}
	}

	private static String getText(int i1) {
		// Text 31 shows as 31 or 32 by altTextFlag. Text 33 is moved along by difficultyLevel2.
		if (i1 == 31)
			return getString(altTextFlag ? i1 : i1 + 1);
		if (i1 == 33)
			return getString(i1 + difficultyLevel2);
		return getString(i1);
	}

	private static void refreshMenu() {
		rightSoftKey = currentMenu[currentMenu.length - 2];
		leftSoftKey = currentMenu[currentMenu.length - 1];
		// On a highlighted item, soft key 66 is blanked to 72, and the bar is repainted first so
		// the old label is wiped.
		if ((currentMenu[selectedItem] & 0x10000) != 0) {
			if (rightSoftKey == 66)
				rightSoftKey = 72;
			if (leftSoftKey == 66)
				leftSoftKey = 72;
			drawBottomBar();
		}
		drawSoftKeys(screenGraphics, rightSoftKey, leftSoftKey);
	}


}
