import com.samsung.util.AudioClip;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Keeps all game state in static fields, so every instance shares it; key callbacks only record
 * bits, and updateInput turns them into held and newly pressed keys once per tick.
 */
public final class GameCanvas extends Canvas implements Runnable {
	public static final int[] valueTable;
	public static final int[] offsetTable;
	public static final int[] sizeTable;
	public static Image backgroundImage;
	public static Graphics screenGraphics;
	public static GameMidlet midlet;
	public static byte textMode;
	public static int gameState;
	public static int currentState;
	public static int[] colOffsets;
	public static int[] cellSlots;
	public static int[] cellStates;
	public static int[] cellColorIndices;
	public static int[] cellFlags;
	public static int[] rowOffsets;
	public static int[] xPositions;
	public static int[][] cellBitmaps;
	public static int[] cellBitmap;
	public static short fadeLevel;
	public static short fadeTarget;
	public static Sprite2 currentPlayer;
	public static Sprite2[] actors;
	public static int bonusLevel2;
	public static long lastSpawnTime;
	public static Sprite mapSheet;
	public static int difficultyLevel;
	public static Sprite2 currentEffect;
	public static byte completedMask;
	public static byte[] rotationCounts;
	public static byte[] itemCounts;
	public static int stateA;
	public static int checksum;
	public static byte[] cellLowNibbles;
	public static byte[] cellHighNibbles;
	public static int phase;
	public static int bonusSteps;
	public static boolean overlayEnabled;
	public static int bonusCount;
	public static int difficultyLevel2;
	public static int boardCols;
	public static int boardHeight;
	public static int[] board;
	public static int animLength;
	public static int unlockBits;
	public static int difficulty;
	public static int levelScore;
	public static int bonusTimer;
	public static int collectedCount;
	public static int bonusCount2;
	public static int animStep;
	public static int dragCount;
	public static int firstSelected;
	public static int blockCount;
	public static int comboCount;
	public static int bestLevel;
	public static int highlightColor;
	public static int hintMode;
	public static boolean gameOver3;
	public static int[] animFrames;
	public static byte[] categoryZeroProgress;
	public static int bonusLevel;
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
	public static int[] typeCounts;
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
	public static int scoreK;
	public static int bestTimeF;
	public static int bestTimeG;
	public static int bestTimeH;
	public static int saveSlot2;
	public static int lastScore;
	public static int bonusCount3;
	public static int bestScore;
	public static int lastPlayedTime;
	public static Sprite activeMenu;
	public static byte[] categoryFiveProgress;
	public static int category5Level;
	public static int iconIndex;
	public static int alignment;
	public static int keyMaskA;
	public static int keyMaskB;
	public static int[] hintTypes;
	public static int[] hintCodes;
	public static int hintCount2;
	public static boolean autoSaveFlag;
	public static boolean effectsOn;
	public static Random random;
	public static Sprite[] spriteSheets;
	private static String soundPath;
	private static int menuIndex;
	private static int subState2;
	private static int offsetX;
	private static int offsetY;
	public static boolean altTextFlag;
	public static int currentSound;
	public static AudioClip[] audioClips;
	public static int inputLock;
	public static int keyFlags;
	public static int keyState;
	public static int keysPrevHeld;
	private static int keyBufferMask;
	private static int keyReleaseMask;
	public static int[] keyBuffer;
	public static int keyWriteIndex;
	public static int keyCount;
	public long lastKeyTime = 0L;
	public static byte[][] resourceData;
	public static short[][] resourceOffsets;
	public static String libraryPath;
	public static int entryCount;
	public static int[] entryOffsets;
	public static byte[][] entryBytes;
	public static final int[] bufferSizes;
	public static int[] patternBuffer;
	public static int fillValue;
	public static short[] shortTable;
	public static byte[] nameBytes;
	public static final byte[] digitChars;
	public static final byte[] groupSeparators;

	/**
	 * Queues a hint for the given event, unless it was already shown or is already queued
	 */
	private static void queueHint(int i) {
		// hintMode 0 turns hints off. Mode 1 checks keyMaskA and other modes keyMaskB for hints
		// already shown.
		if (hintMode == 0) {
			return;
		}
		int lockedMask;
		if (hintMode == 1) {
			lockedMask = keyMaskA;
		} else {
			lockedMask = keyMaskB;
		}

		int hintMask = 0;

		// Tests run in this order, so an event matching several bit groups queues only the first
		// hint type.
		if (i == 21) {
			if ((lockedMask & 4) == 0) {
				hintMask = 4;
			}
		} else if ((i & 0x80) != 0) {
			if ((lockedMask & 8) == 0) {
				hintMask = 8;
			}
		} else if ((i & 0xf00) != 0) {
			if ((lockedMask & 32) == 0) {
				hintMask = 32;
			}
		} else if ((i & 0x1000) != 0) {
			if ((lockedMask & 16) == 0) {
				hintMask = 16;
			}
		}

		if (hintMask == 0) {
			return;
		}

		// At most one entry per type is queued, which limits the queue to four entries.
		for (int k = 0; k < hintCount2; k++) {
			if (hintTypes[k] == hintMask) {
				return;
			}
		}

		hintTypes[hintCount2] = hintMask;
		hintCodes[hintCount2] = i;
		hintCount2++;
	}

	/**
	 * Shows the most recently queued hint (last in, first out); hintCount2 must be above zero. The
	 * type is marked in both masks, so it is not queued again in either mode.
	 */
	private static void applyHint() {
		hintCount2--;

		String[] s = new String[2];
		int j = -1;
		if (hintTypes[hintCount2] == 4) {
			s[0] = getString(198);
			s[1] = getString(199);
			j = 197;
		} else if (hintTypes[hintCount2] == 8) {
			s[0] = getString(195);
			s[1] = getString(196);
			j = 194;
		} else if (hintTypes[hintCount2] == 32) {
			s[0] = getString(192);
			s[1] = getString(193);
			j = 191;
		} else if (hintTypes[hintCount2] == 16) {
			s[0] = getString(189);
			s[1] = getString(190);
			j = 188;
		}

		startScreen(2);
		alignment = 6;
		iconIndex = hintCodes[hintCount2];

		setPageTexts(s);
		setMessage(getString(j));

		computePanelWidth();

		keyMaskA = keyMaskA | hintTypes[hintCount2];
		keyMaskB = keyMaskB | hintTypes[hintCount2];
		setPanelMode(5, 5);
	}

	public final static int randomInt(int bound) {
		// bound must be above zero, or the modulo throws.
		return Math.abs(random.nextInt()) % bound;
	}

	/**
	 * The board is 7 cells wide. Difficulty 4 always gives type 25.
	 */
	private static int pickPiece(int x, int y) {
		if (difficulty == 4) {
			return 25;
		}
		int pos = x + y * 7;
		// Each type's share of the board; a candidate is rejected once its count has reached that
		// share.
		int totalCount = boardHeight * boardCols / animLength;
		boolean ok;
		int tries = 0;

		int counts[] = new int[6];
		System.arraycopy(typeCounts, 0, counts, 0, 6);
		if (difficulty == 3) {
			// At difficulty 3 the highlighted colour counts at half, so it can exceed the normal
			// share.
			counts[highlightColor] /= 2;
		}

		// Try up to 7 random types that neither form a match nor exceed the per-type share
		int type;
		do {
			type = animFrames[randomInt(animLength)];
			int old = board[pos];
			// The candidate is placed temporarily so isMatchAt can test it, then the old value is
			// restored.
			board[pos] = type;
			ok = !isMatchAt(x, y);

			ok &= counts[type] < totalCount;

			board[pos] = old;
			tries++;
		} while (!ok && tries < 7);

		return type;
	}

	private static void resetGame() {
		for (int i = 0; i < 6; i++) {
			colorDelays[i] = 0;
		}
		elapsedSec = 0;
		bestScore2 = 0;
		bestTimeA = 0;
		bestTimeB = 0;
		bestTimeC = 0;
		bestTimeD = 0;
		openedLevels = 0;
		clearedLevels = 0;
		scoreI = 0;
		bonusCount3 = 0;
		bestTimeE = 0;
		scoreK = 0;
		bestTimeF = 0;
		bestTimeG = 0;
		bestTimeH = 0;
		saveSlot2 = 0;
		lastScore = 0;
		stateA = 0;
		checksum = 0;
		keyMaskA = 0;
		keyMaskB = 0;
		unlockBits = 0x1;
		bestScore = 0;
		lastPlayedTime = -1;
		completedMask = 0x0;
		bonusLevel = -1;
		categoryZeroProgress = new byte[15];
		for (int i = 0; i < 15; i++) {
			categoryZeroProgress[i] = 0x0;
		}
		category1Level = -1;
		categoryOneProgress = new byte[15];
		for (int i = 0; i < 15; i++) {
			categoryOneProgress[i] = 0x0;
		}
		category2Level = -1;
		categoryTwoProgress = new byte[15];
		for (int i = 0; i < 15; i++) {
			categoryTwoProgress[i] = 0x0;
		}
		category3Level = -1;
		categoryThreeProgress = new byte[15];
		for (int i = 0; i < 15; i++) {
			categoryThreeProgress[i] = 0x0;
		}
		category4Level = -1;
		categoryFourProgress = new byte[15];
		for (int i = 0; i < 15; i++) {
			categoryFourProgress[i] = 0x0;
		}
		category5Level = -1;
		categoryFiveProgress = new byte[15];
		for (int i = 0; i < 15; i++) {
			categoryFiveProgress[i] = 0x0;
		}
		antiHitMark = -1;
		categorySixProgress = new byte[15];
		for (int i = 0; i < 15; i++) {
			categorySixProgress[i] = 0x0;
		}
		phase = 4;
		itemCounts[0] = 1;
		gameOver3 = false;
		autoSaveFlag = true;
		effectsOn = true;
		difficultyLevel = 0;
		phase = 0;
		for (int i = 0; i < 64; i++) {
			cellLowNibbles[i] = 0;
			cellHighNibbles[i] = 0;
		}
		for (int i = 0; i < 8; i++) {
			rotationCounts[i] = 2;
		}
		for (int i = 0; i < 16; i++) {
			itemCounts[i] = 0;
		}
	}

	private static void setSubState(int i) {
		subState2 = i;
	}

	/**
	 * Performs one step of level loading, selected by gameState
	 */
	private static void updateState() {
		int index;
		switch (gameState) {
			case 0:
				menuIndex = bonusSteps;
				selectItem(menuIndex);

				spriteSheets = null;
				spriteSheets = new Sprite[3];
				break;
			case 1:
				// An index outside 0 to 7 keeps the previous soundPath.
				switch (menuIndex) {
					case 0:
						soundPath = "/c1";
						break;
					case 1:
						soundPath = "/c2";
						break;
					case 2:
						soundPath = "/c3";
						break;
					case 3:
						soundPath = "/c4";
						break;
					case 4:
						soundPath = "/c5";
						break;
					case 5:
						soundPath = "/c6";
						break;
					case 6:
						soundPath = "/c7";
						break;
					case 7:
						soundPath = "/c8";
						break;
					default:
						break;
				}

				openLibrary(soundPath, false);
				break;
			case 2:
				spriteSheets[0] = new Sprite();
				spriteSheets[0].load(getResourceData(0, false), 0);
				if (spriteSheets != null) {
					spriteSheets[2] = null;
				}

				spriteSheets[2] = new Sprite();
				spriteSheets[2].load(getResourceData(2, false), 0);
				break;
			case 3:
				if (overlayEnabled) {
					spriteSheets[1] = new Sprite();
					spriteSheets[1].load(getResourceData(1, false), 0);

					int frameRect[] = new int[4];
					spriteSheets[1].getFrameBounds(frameRect, 1, 0, 0, 0, 0, 0);
					int dimen[] = new int[4];
					spriteSheets[1].getFrameBounds(dimen, 0, 0, 0, 0, 0, 0);
					// Frame bounds have 8 fractional bits; a width of 0x1400 gives 20 pixels.
					offsetX = dimen[2] - dimen[0] >> 8;
					offsetY = dimen[3] - dimen[1] >> 8;

					if (menuIndex == 7) {
						break;
					}
				}
				break;
			case 5:
				index = 1;
				if (!overlayEnabled) {
					index++;
				}
				// Sheet 1 is only loaded with the overlay on, so preparation then starts at sheet
				// 2. Sheet 0 is never prepared here.
				for (int i = index; i < 3; i++) {
					for (int j = 0; j < spriteSheets[i].frameCount; j++) {
						spriteSheets[i].prepareFrame(j, 0, -1, -1);
					}

					spriteSheets[i].finishLoading();
				}
				break;
			case 6:
				closeLibrary();
				break;
			case 7:
				switch (subState2) {
					case 0:
						playSoundEffect(20 + menuIndex);
						setMode(5);
						break;
					case 4:
						if (activeMenu != null) {
							activeMenu = null;
						}

						resetTileCounts();
						startNewGame2();
						setState(4);
						break;
				}
				break;
		}
	}

	private static void loadSounds() {
		openLibrary("/snd", true);
		int size = 30;

		// Slots that are already loaded are skipped. A failed load leaves its slot null, and
		// playSound ignores null slots.
		for (int i = 0; i < size; i++) {
			System.out.println("Load sound " + i);
			if (audioClips[i] == null) {
				try {
					byte b[] = getResourceData(i, false);
					audioClips[i] = new AudioClip(3, b, 0, b.length);
				} catch (Exception e) {
					System.out.println("ERR LoadSound " + e + " indeX: " + i);
					ErrorLogger.log(e, "LoadSound(" + i + ")");
				}
			}
		}

		// After closing, getResourceData returns null until another library is opened.
		closeLibrary();
	}

	private static boolean isPaused() {
		return false;
	}

	private static int noSoundIndex() {
		return -1;
	}

	private static void playSoundEffect(int i) {
		playSound(i, 1);
	}

	private static void playSound(int soundIndex, int repeat) {
		if (!altTextFlag) {
			return;
		}

		if (soundIndex < 0 || audioClips[soundIndex] == null) {
			return;
		}

		try {
			// Only one clip plays at a time; starting a new one stops the current one.
			stopSound();
			audioClips[soundIndex].play(repeat, 5);
			currentSound = soundIndex;
		} catch (Exception e) {
			System.out.println("Sound_Play(" + soundIndex + ") " + e);
			ErrorLogger.log(e, "LoadSound(" + soundIndex + ")");
		}
	}

	private static void stopSound() {
		if (!altTextFlag) {
			return;
		}

		if (currentSound >= 0) {
			audioClips[currentSound].stop();
		}

		currentSound = -1;
	}

	private static void resetInput(int i) {
		inputLock = i;
		keyFlags = 0;
		keyState = 0;
		keysPrevHeld = 0;
		keyBufferMask = 0;
		keyReleaseMask = 0;
		keyWriteIndex = 0;
		keyCount = 0;
	}

	public final void keyPressed(int i) {
		// Presses within 150 ms of the last accepted one are dropped. Repeats and releases are not
		// throttled.
		if (System.currentTimeMillis() - lastKeyTime < 150L) {
			return;
		}
		if (inputLock > 0) {
			return;
		}
		if (currentState == 10) {
			return;
		}

		int mask = keyToMask(i);
		keyBufferMask |= mask;
		keyBuffer[keyWriteIndex] = mask;
		// The queue holds 32 entries and wraps with & 31. keyCount stops at 32, so once full the
		// oldest entries are overwritten.
		keyWriteIndex = keyWriteIndex + 1 & 31;
		if (keyCount < 32) {
			keyCount++;
		}

		lastKeyTime = System.currentTimeMillis();
	}

	public final void keyRepeated(int i) {
		if (inputLock <= 0) {
			keyBufferMask |= keyToMask(i);
		}

	}

	/**
	 * Releases are recorded even while input is locked, so keys held through a lock do not stay
	 * stuck.
	 */
	public final void keyReleased(int i) {
		keyReleaseMask |= keyToMask(i);
	}

	/**
	 * Maps a key code to its input bit; unknown keys give 0
	 */
	private static int keyToMask(int i) {
		switch (i) {
			case -7:
				return 32768;
			case -6:
				return 65536;
			case -5:
				return 16384;
			case -4:
				return 8192;
			case -3:
				return 4096;
			case -2:
				return 2048;
			case -1:
				return 1024;
			case 35:
				return 524288;
			case 42:
				return 262144;
			// Codes 48 to 57 are the ASCII digits, so digit n maps to bit 1 << n; 42 and 35 are
			// '*' and '#'.
			case 48:
				return 1;
			case 49:
				return 2;
			case 50:
				return 4;
			case 51:
				return 8;
			case 52:
				return 16;
			case 53:
				return 32;
			case 54:
				return 64;
			case 55:
				return 128;
			case 56:
				return 256;
			case 57:
				return 512;
		}
		return 0;
	}

	private static void updateInput() {
		if (inputLock > 0) {
			inputLock--;
		}

		keyFlags &= ~keyReleaseMask;
		keyFlags |= keyBufferMask;
		// Keeps a release pending only for keys also pressed this tick. The key then counts as
		// held for one tick and is cleared on the next, so a quick tap is not lost.
		keyReleaseMask &= keyBufferMask;
		keyBufferMask = 0;
		// Only keys that were not held on the previous tick count as newly pressed.
		keyState = keyFlags & ~keysPrevHeld;
		keysPrevHeld = keyFlags;
	}

	/**
	 * Stores the data of the specified resource group and builds its string offset table
	 */
	private static void setResource(int index, byte data[], byte offsets[]) {
		resourceData[index] = data;
		//If offsets is null, the offsets are computed from the data
		if (offsets != null) {
			// The offset block starts with a little-endian count, followed by that many
			// little-endian 16-bit offsets.
			int count = (offsets[0] & 0xFF) | ((offsets[1] & 0xFF) << 8);
			resourceOffsets[index] = new short[count];
			for (int i = 0; i < count; i++) {
				resourceOffsets[index][i] = (short)((offsets[i * 2 + 2] & 0xFF) + ((offsets[i * 2 + 3] & 0xFF) << 8));
			}
		} else {
			buildOffsets(index);
		}
	}

	/**
	 * Builds the offset table from the zero terminators in the data; bytes 1 and 2 skip the byte after them
	 */
	private static void buildOffsets(int index) {
		//Count zeros in the resource
		int dataLen = resourceData[index].length;
		int zeroCount = 0;
		for (int i = 0; i < dataLen; i++) {
			byte c = resourceData[index][i];
			// A byte of 1 or 2 also consumes the byte after it, so a zero following it is not
			// taken as a terminator.
			if (c == 1 || c == 2) {
				i++;
			} else if (c == 0) {
				zeroCount++;
			}
		}

		//Find offsets of zeros
		resourceOffsets[index] = new short[zeroCount];
		int nextZero = 0;
		for (int i = 0; i < dataLen; i++) {
			byte c = resourceData[index][i];
			if (c == 1 || c == 2) {
				i++;
			} else if (c == 0) {
				// Each offset points just past a terminator. For "AB\0C\0" the table is {3, 5},
				// and string 1 runs from 3 with length 5 - 3 - 1 = 1.
				resourceOffsets[index][nextZero++] = (short)(i + 1);
			}
		}
	}


	/**
	 * Returns string at index from resource group 0 (strings)
	 */
	public static String getString(int stringID) {
		return getStringAt(0, stringID);
	}

	/**
	 * Returns a string from the specified resource group, at index
	 */
	private static String getStringAt(int group, int index) {
		// Only groups 0 and 1 are accepted; any bad group or index returns "???".
		if (group < 0 || group >= 2 || resourceData[group] == null || index < 0 || index >= resourceOffsets[group].length) {
			System.out.println("ERROR: GetString(" + group + ", " + index + ")");
			return "???";
		}

		// Offsets are stored as signed shorts, so & 0xFFFF restores the range 0 to 65535.
		int start = (index == 0) ? 0 : (resourceOffsets[group][index - 1] & 0xFFFF);
		//The terminating 0 is not part of the string
		int sLen = (resourceOffsets[group][index] & 0xFFFF) - start - 1;
		//Obtain string from resources
		if (sLen == 0) {
			return "";
		}
		byte sData[] = new byte[sLen];
		System.arraycopy(resourceData[group], start, sData, 0, sLen);
		
		String s = null;
		try {
			s = new String(sData, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();

			System.out.println("ERROR: GetString(" + group + ", " + index + ")");
			return "???";
		}

		return s;
	}


	/**
	 * Opens indexed archive for reading
	 */
	private static boolean openLibrary(String fileName, boolean fileInMem) {
		closeLibrary();

		libraryPath = fileName;

		try {
			InputStream src = "a".getClass().getResourceAsStream(fileName);

			//Get number of entries
			entryCount = src.read() & 255;
			// Header layout: 2-byte little-endian entry count, then count 4-byte little-endian
			// offsets measured from the end of the header. The last offset marks the end, so there
			// are count - 1 usable entries.
			entryCount += (src.read() & 255) << 8;

			//Get global offsets table
			entryOffsets = new int[entryCount];
			for (int i = 0; i < entryCount; i++) {
				entryOffsets[i] = src.read() & 255;
				entryOffsets[i] += (src.read() & 255) << 8;
				entryOffsets[i] += (src.read() & 255) << 16;
				entryOffsets[i] += (src.read() & 255) << 24;
			}

			//If the file should be in memory...
			if (fileInMem) {
				entryBytes = new byte[entryCount][];
				// The entries are read back to back in order, which assumes the offsets only
				// increase.
				for (int i = 0; i < (entryCount - 1); i++) {
					int len = entryOffsets[i + 1] - entryOffsets[i];
					if (len > 0) {
						entryBytes[i] = new byte[len];
						src.read(entryBytes[i]);
					}
				}
			}

			src.close();
		} catch (Exception e) {
			ErrorLogger.log(e, "Lib_Open(" + fileName + ")");
			return false;
		}

		return true;
	}

	/**
	 * Closes current archive
	 */
	private static void closeLibrary() {
		libraryPath = null;
		entryOffsets = null;
		entryBytes = null;
		entryCount = 0;
	}

	/**
	 * Gets data at entryIndex. If the archive is in memory, the data is returned as is, or as a copy if makeCopy is
	 * specified. Otherwise the data is read from the archive file.
	 */
	private static byte[] getResourceData(int entryIndex, boolean makeCopy) {
		// The last offset is an end marker, so the highest valid index is entryCount - 2. No open
		// library means entryCount 0, and every call returns null.
		if (entryIndex < 0 || entryIndex >= (entryCount - 1)) {
			return null;
		}

		int eLen = entryOffsets[entryIndex + 1] - entryOffsets[entryIndex];
		//If length is 0, return null
		if (eLen == 0) {
			return null;
		}

		//If the file is in memory, return that...
		if (entryBytes != null) {
			//Copy data if requested
			if (makeCopy) {
				byte dupE[] = new byte[eLen];
				System.arraycopy(entryBytes[entryIndex], 0, dupE, 0, eLen);
				return dupE;
			}
			return entryBytes[entryIndex];
		}

		//Reload data every time if the file is not in memory
		byte b[] = null;
		try {
			InputStream f = null;
			f = "a".getClass().getResourceAsStream(libraryPath);
			// Skips the 2-byte count and the 4-byte offsets to reach the data start.
			f.skip(2 + 4 * entryCount + entryOffsets[entryIndex]);
			b = new byte[eLen];
			f.read(b);
			f.close();
		} catch (Exception e) {
			ErrorLogger.log(e, "Lib[" + libraryPath + "]->GetData(" + entryIndex + ", " + makeCopy + ")");
		}
		return b;
	}

	/**
	 * Initializes buffers
	 */
	private static void initBuffers() {
		patternBuffer = new int[2400];
		fillBuffer(bufferSizes[5]);
	}

	/**
	 * Fills the pattern buffer with the given value, unless it already holds it
	 */
	private static void fillBuffer(int value) {
		// Skips the fill when the buffer already holds this value.
		if (fillValue != value) {
			for (int i = 0; i < patternBuffer.length; i++) {
				patternBuffer[i] = value;
			}
			fillValue = value;
		}
	}

	/**
	 * Reads a little-endian word value from the byte array `data` at offset position `pos`
	 */
	private static short readShortLE(byte data[], int pos) {
		// Low byte first: bytes 0x34, 0x12 give 0x1234.
		return (short)((data[pos++] & 0xFF) | ((data[pos] & 0xFF) << 8));
	}

	/**
	 * Loads the 181-entry short table from archive entry 9
	 */
	private static void loadTable() {
		//Get raw byte table
		byte rawTable[] = getResourceData(9, false);

		//Interpret raw table as a short table
		shortTable = new short[181];
		for (int i = 0; i < 181; i++) {
			shortTable[i] = readShortLE(rawTable, i << 1);
		}
	}

	/**
	 * Formats the amount with a dollar sign placed before or after it, depending on bonusLevel2
	 */
	private static String formatCurrency(int amount) {
		String sAmount = "";
		String digits = new String(nameBytes, 0, formatNumber(amount, 10, -1));

		// Values 0, 4 and 5 put the sign in front; 1, 2, 3, 6 and 7 put it after with a space; any
		// other value gives an empty string.
		switch (bonusLevel2) {
			case 0:
				sAmount = "$" + digits;
				break;
			case 1:
				sAmount = digits + " $";
				break;
			case 2:
				sAmount = digits + " $";
				break;
			case 3:
				sAmount = digits + " $";
				break;
			case 4:
				sAmount = "$" + digits;
				break;
			case 5:
				sAmount = "$" + digits;
				break;
			case 6:
				sAmount = digits + " $";
				break;
			case 7:
				sAmount = digits + " $";
				break;
			default:
				break;
		}
		return sAmount;
	}

	private static String getColonSeparator() {
		if (bonusLevel2 == 2) {
			return " :";
		}
		// Every setting except 2 uses the fullwidth colon.
		return "\uff1a";
	}

	/**
	 * Writes the digits of value, with group separators, into nameBytes and returns the number of bytes written
	 */
	private static int formatNumber(int value, int base, int maxLength) {
		int trailPos = 0;

		// A negative maxLength asks for the length to be measured. For 1234567 the loop gives
		// maxLength 7 and trailPos 2, one per full group of three with more digits left. A
		// negative value gives length 0, so nothing is written.
		if (maxLength < 0) {
			int qLen = value;
			maxLength = 0;
			while (qLen >= 1) {
				qLen /= base;
				maxLength++;
				if ((maxLength % 3) == 0 && qLen >= 1) {
					trailPos++;
				}
			}
			// Zero would measure as length 0 and print nothing, so it is forced to one digit.
			if (value == 0) {
				maxLength = 1;
			}
		}

		// When this locale's separator byte is 0x7D, four-digit numbers for bonusLevel2 2 or 4
		// lose their separator, so 1234 stays four bytes.
		if (groupSeparators[bonusLevel2] == 0x7D) {
			if (maxLength == 0x0004) {
				if (bonusLevel2 == 4 || bonusLevel2 == 2) {
					trailPos = 0;
				}
			}
		}

		int digit;
		int pos = trailPos;
		// Writes digits from right to left and steps pos down at each group of three, so
		// separators fall between groups. For 1234567 this fills nine bytes: 1, sep, 234, sep,
		// 567.
		for (int i = maxLength; i != 0; i--) {
			digit = value % base;

			nameBytes[i - 1 + pos] = digitChars[digit];

			if ((((maxLength - i) + 1) % 3) == 0 && i > 1) {
				if (pos > 0) {
					pos--;

					nameBytes[i - 1 + pos] = groupSeparators[bonusLevel2];
				}
			}

			value /= base;
		}

		// Length includes the separators, so callers can pass it straight to new String(nameBytes,
		// 0, n).
		return maxLength + trailPos;
	}
}
