import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static final int[] panelLayout = {162, 185, 76, 120, 151, 81, 126, 151};
    public static final int[] frameOffsets;
    public static final int[] frameSizes;
    public static int topLineCount;
    public static int lineSpacing;
    public static Image backgroundImage;
    public static Graphics screenGraphics;
    public static byte gameMode;
    public static int frameCounter;
    public static int gameModeCode;
    public static int currentState;
    public static int[] stateStack;
    public static int[] stateParams;
    public static int[] stateTimers;
    public static int[] stateValues;
    public static int stackTop;
    public static short textAreaX;
    public static short textAreaY;
    public static Loader[] loaders;
    public static Loader loader;
    public static int lifeCount;
    public static int difficultyLevel;
    public static boolean fadeOut;
    public static boolean fadeDone;
    public static int selectedIndex;
    public static int scrollOffset;
    public static int currentLevel;
    public static int itemCount;
    public static int pageIndex;
    public static int score;
    public static int currentDifficulty;
    public static int adventureStep;
    public static int chapterIndex;
    public static boolean gameOver;
    public static int[] keyState;
    public static int subState;
    public static int bonusCount;
    public static int bonusFlags;
    public static boolean actors;
    public static Sprite[] uiSprites;
    private static int slideFrame;
    private static int defaultTextX;
    private static int defaultTextY;
    public static int softKeys;
    public static boolean levelState;
    public static int stepper;
    public static int indentX;
    public static int scrollY;
    public static int cursorY;
    public static int scrollSpeed;
    public static int textScrollSpeed;
    public static String text;
    public static int stateDelayTimer;
    public static int cheatTextRows;
    public static int lastDifficulty;
    public static int[] lineWidths;
    public static int seasonTimer;
    public static int titleHeight;
    private static int imageHeight;
    private static int amountY;
    private static boolean drawnOnce;
    public static final int[] fillRectColors;
    public static int screenDirty;
    public static int bufferDirty;
    public static Sprite infoFont;
    public static Sprite fontSprite;
    public static Sprite headingFont;
    public static Sprite[] sprites;
    public static Sprite counterSprite;

	// Prepares the paged text screen for the given mode and lays out its lines.
	private static void setMode(int mode) {
		System.gc();

		if (mode == 0) {
			drawnOnce = false;

			amountY = -120;
		}
		if (mode == 1) {
			drawnOnce = false;

			amountY = -120;
		}

		loader.reset(0);

		seasonTimer = 0;

		lastDifficulty = mode;

		levelState = false;

		if (mode == 0) {
			// Two strings per chapter: chapter 3 gives 462 for mode 0 and 463 for mode 1.
			text = getString(456 + (chapterIndex << 1));
		} else if (mode == 1) {
			text = getString(456 + ((chapterIndex << 1) + 1));
		} else if (mode == 2) {
			text = getString(175);
		} else if (mode == 4) {
			text = getString(176);

			adventureStep = 0;

			startGame();

			triggerEvent(19);
		} else if (mode == 5) {
			text = "";
		}

		stepper = 0;

		int slideOffset = 0;

		scrollSpeed = 0;

		int textX;
		int textTop;
		if (lastDifficulty != 2 && lastDifficulty != 4 && lastDifficulty != 0 && lastDifficulty != 1) {
			textX = defaultTextX;
			textTop = defaultTextY + 5;
		} else {
			textX = textAreaX;
			textTop = textAreaY + 5;
		}

		// Mode 0 keeps slideOffset 0, so its scroller starts at rest at 110 with speed 0.
		if (lastDifficulty == 5 || lastDifficulty == 1 || lastDifficulty == 4 || lastDifficulty == 2) {
			slideOffset = textX;
		}

		if (adventureStep == 2) {
			textTop = 174;
		}

		int indent = textX - 10;

		if (lastDifficulty != 0 && lastDifficulty != 1 && lastDifficulty != 2 && lastDifficulty != 4) {
			indentX = textAreaX;
		} else {
			indentX = 0;
		}

		// Fixed point with 8 fractional bits. The shift binds after the subtraction, so
		// slideOffset 40 gives (110 - 40) << 8 = 17920, which is 70 px.
		scrollY = 110 - slideOffset << 8;

		// Covers slideOffset in about 11 frames, e.g. (40 << 8) / 11 = 931 per frame. Truncation
		// leaves a remainder that the clamp in update absorbs.
		scrollSpeed = (slideOffset << 8) / 11;

		// -19456 is -76 px in 8.8. The speed of 1815 moves it about 7.1 px per frame.
		cursorY = -19456;

		textScrollSpeed = 1815;

		text.getBytes();

		fontSprite.charSpacing = 3;

		// & 0xff reads the first entry as unsigned, 0..255.
		int glyphHeight = fontSprite.glyphWidths[0] & 0xff;

		int lineStep = fontSprite.charSpacing + glyphHeight;

		lineSpacing = 7 * lineStep;

		// Counts the lines that fit above the indented area, with the height capped at 76 px, plus
		// two. With lineStep 17 and textTop 100: (76 - 8) / 17 + 2 = 6.
		topLineCount = ((320 - textTop > 78 ? 76 : 320 - textTop) - 8) / lineStep;

		topLineCount += 2;

		// Sized from the previous layout before it is replaced below, so Sprite.lineOffsets must
		// already be set.
		lineWidths = new int[Sprite.lineOffsets.length];

		// Each page has 6 lines; the lines below the top block are narrowed by the indent.
		int lineIndex = 0;

		while (lineIndex < Sprite.lineOffsets.length) {
			if (lineIndex % 6 < topLineCount) {
				lineWidths[lineIndex] = 199;
			} else {
				lineWidths[lineIndex] = 199 - indent;
			}

			++lineIndex;
		}

		Sprite.lineOffsets = fontSprite.layoutText(text, lineWidths);

		stateDelayTimer = 0;

		// Element 0 of the layout is the line count, split into pages of 6 and rounded up: 13
		// lines give 3 pages, 12 give 2.
		cheatTextRows = Sprite.lineOffsets[0] / 6 + 1;

		if (Sprite.lineOffsets[0] % 6 == 0) {
			--cheatTextRows;
		}

		bufferDirty = -1;

		screenDirty = -1;

		setState(22);
	}

	private static void update() {
		System.gc();

		// Reveals 1.5 characters per frame (384 / 256).
		stepper += 384;

		// Keys are only handled once gameModeCode exceeds 11; until then the panel slides and the
		// text moves.
		if (gameModeCode > 11) {
			// 0x8000 jumps to the last page and finishes at once; in mode 5 it starts the game
			// instead.
			if ((softKeys & 0x8000) != 0 && !levelState) {
				if (lastDifficulty != 5) {
					stepper = 0;
					stateDelayTimer = cheatTextRows - 1;
					levelState = true;
				} else {
					startGame();
					keyPressed0(64);
				}
			} else if ((softKeys & 0x14020) != 0 && !levelState || (softKeys & 0x900) != 0 && !levelState && lastDifficulty != 5 && stateDelayTimer != cheatTextRows - 1) {
				if (lastDifficulty != 5) {
					int scrolltextLength;
					if (cheatTextRows == 1) {
						scrolltextLength = text.length();
					} else if (Sprite.lineOffsets[0] < (stateDelayTimer + 1) * 6) {
						// Entry page * 12 - 1 is the character offset where that page starts. On
						// page 0 this branch only applies with a single page, which the test above
						// catches first.
						scrolltextLength = text.length() - Sprite.lineOffsets[stateDelayTimer * 6 * 2 - 1];
					} else {
						scrolltextLength = Sprite.lineOffsets[(stateDelayTimer + 1) * 6 * 2 - 1];
					}

					// First press reveals the whole page, the next one turns it.
					if (stepper >> 8 < scrolltextLength) {
						// stepper counts revealed characters in 8.8. Pushing it past the text
						// length shows the rest of the page at once.
						stepper = text.length() << 8;
					} else {
						stepper = 0;
						++stateDelayTimer;
						if (stateDelayTimer == cheatTextRows && (softKeys & 0x900) == 0) {
							levelState = true;
						}
					}
				} else {
					levelState = true;
				}

				screenDirty = -1;
			}
		} else {
			scrollY += scrollSpeed;
			// The clamp must land exactly on 110 << 8, because page text is only drawn when
			// scrollY equals that value. The finished scroller is also drawn into the back buffer
			// here.
			if (scrollY > 110 << 8) {
				scrollY = 110 << 8;
				drawScroller(screenGraphics);
			} else {
				screenDirty = -1;
			}

			cursorY += textScrollSpeed;
		}

		if (levelState) {
			bufferDirty = -1;
			screenDirty = -1;
			if (lastDifficulty == 0) {
				// Chapter 2 gives 15.
				currentDifficulty = chapterIndex * 8 - 1;
				stopSound();
				setState(24);
				difficultyLevel = 0;
				lifeCount = 0;
				fadeOut = false;
				fadeDone = true;
				bufferDirty = -1;
				return;
			}
			if (lastDifficulty == 1) {
				currentLevel = 1;

				softKeys = 0;

				setSubState(21);

				setState(4);
				return;
			}
			if (lastDifficulty == 2) {
				actors = false;
				resetInput(true);
				enterMainMenu();
				return;
			}
			if (lastDifficulty == 4) {
				stopSound();
				gameOver = false;

				gameOver = false;

				resetInput(true);
				// Pops every state, leaving stackTop below 0.
				while (stackTop >= 0) {
					popState();
				}
			} else if (lastDifficulty == 5) {
				// Mode 5 leads straight into the mode 0 text for the same chapter.
				setMode(0);
			}
		}

	}


	private static void drawScreen(Graphics g) {
		if (bufferDirty != 0) {
			bufferDirty = 0;
			sprites[1].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);

			if (lastDifficulty >= 0 && lastDifficulty <= 4) {
				drawTextPanel(screenGraphics, 6, lineSpacing);
			} else if (lastDifficulty == 5) {
				sprites[6].drawFrame(screenGraphics, 4, 120, 160, 0, 0, 0);

				String entry;
				// 65292 is U+FF0C, the fullwidth comma, and the name is the text before it. If it
				// is absent, indexOf returns -1 and substring throws.
				String name = (entry = getString(151 + chapterIndex)).substring(0, entry.indexOf(65292));

				String header = getString(511) + getColonSeparator();

				infoFont.drawText(screenGraphics, header, 3, 3, 20);

				infoFont.setText(header);

				headingFont.drawText(screenGraphics, name, 3, 3 + Sprite.lineHeight + 2, 20);

				keyState = new int[4];
				uiSprites[2].getBounds(keyState, 2, 0, 0, 0, 0, 0);

				int titleOffset = (keyState[3] - keyState[1] >> 8) + 8;

				// Measure each block first to centre the whole box vertically.
				String line1 = getString(472 + chapterIndex * 3);
				// These layoutLine calls only measure; the drawing below lays the same lines out
				// again.
				headingFont.layoutLine(line1, 134);
				// A block of n lines is n * lineHeight plus n - 1 gaps: 2 lines of 12 px with
				// spacing 3 give 27 px.
				int line2Y = 10 + Sprite.lineOffsets[0] * Sprite.lineHeight
						+ (Sprite.lineOffsets[0] - 1) * headingFont.charSpacing;

				String line2 = getString(472 + chapterIndex * 3 + 1);
				infoFont.layoutLine(line2, 134);
				int line3Y = line2Y + (Sprite.lineOffsets[0] * Sprite.lineHeight
						+ (Sprite.lineOffsets[0] - 1) * infoFont.charSpacing + 10);

				String line3 = getString(496);
				headingFont.layoutLine(line3, 134);
				int line4Y = line3Y + (Sprite.lineOffsets[0] * Sprite.lineHeight
						+ (Sprite.lineOffsets[0] - 1) * headingFont.charSpacing);

				String line4 = getString(472 + chapterIndex * 3 + 2);
				infoFont.layoutLine(line4, 134);
				int line5Y = line4Y + (Sprite.lineOffsets[0] * Sprite.lineHeight
						+ (Sprite.lineOffsets[0] - 1) * infoFont.charSpacing + 10);

				String line5 = getString(497);
				headingFont.layoutLine(line5, 134);
				int counterY = line5Y + (Sprite.lineOffsets[0] * Sprite.lineHeight
						+ (Sprite.lineOffsets[0] - 1) * headingFont.charSpacing + 3);

				int[] counterBounds = new int[4];
				counterSprite.getBounds(counterBounds, 0, 0, 0, 0, 0, 0);

				int counterHeight = counterBounds[3] - counterBounds[1] >> 8;

				int boxHeight = counterY + (counterHeight + 10);

				// Centres the box on 163 plus half the title height. A 200 px box with titleOffset
				// 30 starts at 163 + 15 - 100 = 78.
				int boxY = 163 + (titleOffset >> 1) - (boxHeight >> 1);

				drawBorderRect(screenGraphics, 94, boxY, 146, boxHeight);

				short[] lines = headingFont.layoutLine(line1, 134);
				headingFont.drawLine(screenGraphics, line1, lines, 102, boxY + 10, 0, -1, 20);

				lines = infoFont.layoutLine(line2, 134);
				infoFont.drawLine(screenGraphics, line2, lines, 102, boxY + line2Y, 0, -1, 20);

				lines = headingFont.layoutLine(line3, 134);
				headingFont.drawLine(screenGraphics, line3, lines, 102, boxY + line3Y, 0, -1, 20);

				lines = infoFont.layoutLine(line4, 134);
				infoFont.drawLine(screenGraphics, line4, lines, 102, boxY + line4Y, 0, -1, 20);

				lines = headingFont.layoutLine(line5, 134);
				headingFont.drawLine(screenGraphics, line5, lines, 102, boxY + line5Y, 0, -1, 20);

				// Integer.parseInt throws NumberFormatException if the string is not a plain
				// integer.
				int counterValue = Integer.parseInt(getString(498 + chapterIndex));

				counterSprite.drawFrame(screenGraphics, 0, 102, boxY + counterY, 0, 0, 0);

				// Draws frames 0 through counterValue inclusive on the same spot, over the frame 0
				// drawn above.
				for (int idx = 0; idx <= counterValue; ++idx) {
					counterSprite.drawFrame(screenGraphics, idx, 102, boxY + counterY, 0, 0, 0);
				}
			}

			if (lastDifficulty == 0) {
				drawScroller(screenGraphics);
			}
		}

		// & ~0 leaves the value unchanged, so this is a plain non-zero test; -1 marks dirty.
		if ((screenDirty & ~0) != 0) {
			g.drawImage(backgroundImage, 0, 0, 20);
			drawCredits(g);
			if (scrollY < 110 << 8 && lastDifficulty != 0) {
				drawScroller(g);
			}

			if (lastDifficulty == 0) {
				drawIntro(g);
			}

			if (lastDifficulty == 1) {
				drawSlide(g);
			}

			if (lastDifficulty == 5) {
				drawSoftKeys(g, 64, 67);
			} else {
				drawSoftKeys(g, 68, 67);
			}
		}

		if (lastDifficulty != 5 && scrollY == 110 << 8) {
			drawPageText(g);
		}

	}

	private static void drawSlide(Graphics g) {
		// 120 - imageHeight - 120 is -imageHeight. Starting from -120 at 12 px per frame,
		// imageHeight 60 stops after 5 steps at -60.
		if (amountY < 120 - imageHeight - 120) {
			amountY += 12;
		}

		sprites[5].drawFrame(g, 0, amountY + 155, 220, 0, 0, 0);
		sprites[5].drawFrame(g, slideFrame + 2, amountY + 155, 220, 0, 0, 0);
	}

	private static void drawIntro(Graphics g) {
		System.out.println("m_imageHeight = " + imageHeight);

		if (amountY < 120 - imageHeight - 120) {
			amountY += 12;
		}

		if (!drawnOnce) {
			loader.paint(g);
			sprites[4].drawFrame(g, 0, amountY + 0, 159, 0, 0, 0);
			uiSprites[1].drawFrame(g, 1, amountY + 0, 159, 0, 0, 0);
			sprites[4].drawFrame(g, 1, amountY - 14 + 0, 159, 0, 0, 0);

			// Until the loader is ready, each frame paints only to the screen and calls load
			// again.
			if (!loader.isReady()) {
				loader.load();
				return;
			}

			// Once loaded, draw the same picture into the back buffer so it stays.
			loader.paint(screenGraphics);
			sprites[4].drawFrame(screenGraphics, 0, amountY + 0, 159, 0, 0, 0);
			uiSprites[1].drawFrame(screenGraphics, 1, amountY + 0, 159, 0, 0, 0);
			sprites[4].drawFrame(screenGraphics, 1, amountY - 14 + 0, 159, 0, 0, 0);
			drawnOnce = true;
		}

	}

	private static void drawCredits(Graphics g) {
		if (lastDifficulty == 5) {
			if (seasonTimer == 0) {
				int[] bounds = new int[4];
				uiSprites[2].getBounds(bounds, 2, 0, 0, 0, 0, 0);

				// Title height in pixels, measured on the first frame for the clipping below.
				titleHeight = (short) (bounds[3] - bounds[1] >> 8) + 1;
			}

			// At frame 10 the title goes into the back buffer so it stays after the animation.
			if (seasonTimer == 10) {
				uiSprites[2].drawFrame(screenGraphics, 2, 120, 46, 0, 0, 0);
			}

			if (seasonTimer > 1 && seasonTimer <= 10) {
				int[] bounds = new int[4];
				sprites[20].getBounds(bounds, seasonTimer, 0, 0, 0, 0, 0);

				short w = (short) (bounds[2] - bounds[0] >> 8);
				int h = (short) (bounds[3] - bounds[1] >> 8) + 1;

				g.setClip(120 - (w >> 1), 46 + (titleHeight >> 1) - (h >> 1) + 2, w, h - 2);

				uiSprites[2].drawFrame(g, 2, 120, 46, 0, 0, 0);
			}
		}

		// Restores the full 240 x 320 clip so later drawing is not cut.
		g.setClip(0, 0, 240, 320);

		if (seasonTimer <= 10 && lastDifficulty == 5) {
			// The post-increment ends the animation after frame 10, leaving seasonTimer at 11.
			sprites[20].drawFrame(g, seasonTimer++, 120, 46, 0, 0, 0);
		}

	}

	private static void drawScroller(Graphics g) {
		if (lastDifficulty == 5) {
			uiSprites[1].drawFrame(g, 0, scrollY >> 8, 320, 0, 0, 0);
		} else if (lastDifficulty == 0 || lastDifficulty == 1
				|| lastDifficulty == 2 || lastDifficulty == 4) {
			sprites[2].drawFrame(g, 2, 240 - (scrollY >> 8), 320, 0, 0, 0);
		}

	}

	private static void drawPageText(Graphics g) {
		short x = 0;
		if (stateDelayTimer != 0) {
			// Character offset where the current page starts; page 0 starts at 0.
			x = Sprite.lineOffsets[stateDelayTimer * 6 * 2 - 1];
		}

		fontSprite.drawTextPage(g, text, Sprite.lineOffsets, 18, (cursorY >> 8) + 6, stateDelayTimer
				* 6, topLineCount, 20, x + (stepper >> 8));

		int height = fontSprite.glyphWidths[0] & 0xff;

		int lineStep = fontSprite.charSpacing + height;

		// Lines after the top block start topLineCount rows lower and are shifted right by
		// indentX.
		fontSprite.drawTextPage(g, text, Sprite.lineOffsets, 18 + indentX, (cursorY >> 8) + 6 + lineStep * topLineCount,
				stateDelayTimer * 6 + topLineCount, 6 - topLineCount, 20, x + (stepper >> 8));

		int arrowX = 216;

		if (lastDifficulty == 0 || lastDifficulty == 1 || lastDifficulty == 2
				|| lastDifficulty == 4) {
			arrowX = 24;
		}

		// The arrow shows only while more pages follow; frameCounter % 4 cycles its sub-frames.
		if (stateDelayTimer < cheatTextRows - 1) {
			sprites[11].drawSubFrame(g, 3, frameCounter % 4, arrowX, 124, 0, 0, 0);
		}

	}

	private static void fillRectColor(Graphics g, int x, int y, int w, int h) {
		int color = fillRectColors[0];
		if (currentState == 22 && lastDifficulty != 2 && lastDifficulty != 4 || currentState == 5 || currentState == 4
				|| currentState == 18 || currentState == 4 && (subState == 8 || subState == 36)
				|| currentState == 4 && subState == 21 || currentState == 19) {
			// adventureStep indexes the colour table, so it must stay within fillRectColors.
			color = fillRectColors[adventureStep];
		}
		g.setColor(color);
		g.fillRect(x, y, w, h);
	}

}
