import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game screen whose play logic is a static state machine. subState picks the per-frame handler and
 * animPhase counts frames within a state. The board has 49 cells stored row by row with a stride
 * of 7, so boardCols and boardHeight must not exceed 7.
 */
public final class GameCanvas extends Canvas implements Runnable {
   public static final int[] baseOffsets = {162, 185, 76, 120, 151, 81, 126, 151};
   public static final int[] frameTable;
   public static final int[] colorTable;
   public static final int[] spriteTable;
   public static final int[] soundTable;
   public static int frameCounter;
   public static boolean soundEnabled;
   public static Image backgroundImage;
   public static Graphics screenGraphics;
   public static byte textMode;
   public static int tickCount;
   public static int[] heights;
   public static int[] scoreValues;
   public static int[] levelValues;
   public static int[] timeValues;
   public static byte[] levelData;
   public static byte pendingMode;
   public static int[] extraValues;
   public static int menuIndex;
   public static int viewLeft;
   public static int viewTop;
   public static int viewRight;
   public static int viewBottom;
   public static int currentLevel;
   public static int panelX;
   public static int panelY;
   public static int panelWidth;
   public static int panelHeight;
   public static int textX;
   public static int textY;
   public static int lineHeight;
   public static int scrollOffset;
   public static int scrollLimit;
   public static int itemCount;
   public static int markerX;
   public static int markerY;
   public static int markerFrame;
   public static int[] cellOffsetX;
   public static int[] rowOffsets;
   public static int boardCols;
   public static int boardHeight;
   public static int gridOriginX;
   public static int gridOriginY;
   public static int gridSize;
   public static int[] board;
   public static int[] boardSnapshot;
   public static int[] cellHits;
   public static int[] cellFlags;
   public static int[] cellFlags2;
   public static byte[] cellMarks2;
   public static int effectCount;
   public static int[] displayTypes;
   public static int[] cellOffsetX2;
   public static int[] cellOffsetY;
   public static int[] targetX;
   public static int[] targetY;
   public static int cursorCol;
   public static int cursorRow;
   public static int[] cooldowns;
   public static int stepIndex;
   public static int[] levelOrder;
   public static int boardX;
   public static int boardY;
   public static int animLength;
   public static int subState;
   public static int lastMode;
   public static int animPhase;
   public static int moveDirection;
   public static int difficulty;
   public static int selectedTile;
   public static int firstSelected;
   public static int secondSelected;
   public static int bonusCount;
   public static int scoreDisplay;
   public static int levelScore;
   public static int nextLevel;
   public static boolean moveStarted;
   public static int chainLevel;
   public static int matchScore;
   public static int matchCount;
   public static int shufflePending;
   public static boolean levelComplete;
   public static boolean bonusRound;
   public static int[] moveHints;
   public static boolean movesValid;
   public static int possibleMoves;
   public static int flashTimer;
   public static int hintCellA;
   public static int hintCellB;
   public static boolean hintHorizontal;
   public static int hintsEnabled;
   public static int secondTicks;
   public static int speedTicks;
   public static int speedInterval;
   public static int timeLeft;
   public static boolean acceleratedTimer;
   public static int playFrames;
   public static int moveDelay;
   public static int queuedKey;
   public static int specialTile;
   public static int specialReplace;
   public static int blinkIndex;
   public static boolean hideBoard;
   public static int cursorCooldown;
   public static int barCurrent;
   public static int barTarget;
   public static int timerStart;
   public static int[] tileCycle;
   public static byte moveSpeed;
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
   public static boolean isSpecial;
   public static int waitFrames;
   public static int[] typeCounts;
   public static int levelBestChain;
   public static int elapsedSeconds;
   public static int specialSwaps;
   public static int wildcardUses;
   public static int bestChain;
   public static int selectTimer;
   public static boolean boardChanged;
   public static int freezeFrames;
   public static int keyFlags;
   public static int keyState;
   public static int[] keyBuffer;
   public static int keyWriteIndex;
   public static int keyCount;
   public static Sprite[] sprites;
   public static boolean goalReached;
   public static int goalProgress;
   public static int goalType;

   private static void updateFrame() {
      if (flashTimer > 0) {
         flashTimer--;
      }

      removeDeadObjects();
      decayCooldowns();
      if (frameCounter >= 0) {
         frameCounter--;
      }

      // tryStopSounds is called only when key bit 0x8000 is held or frameCounter has just reached
      // 0. When it returns true, the frame runs applyHint instead of the state handlers.
      // frameCounter stops falling at -1, so the zero case lasts one frame.
      if ((keyFlags & 0x8000) == 0 && frameCounter != 0 || !tryStopSounds()) {
         // States 2 and 4 stand still while freezeFrames is positive. Nothing in this method
         // lowers freezeFrames.
         if (subState != 2 && subState != 4 || freezeFrames <= 0) {
            switch (subState) {
               case 0:
                  updatePlaying();
                  break;
               case 1:
                  handleMove();
                  break;
               case 2:
                  updateFalling();
                  break;
               case 3:
                  handleClearCheck();
                  break;
               case 4:
                  handleWait();
                  break;
               case 5:
                  handlePaused();
                  break;
               case 6:
                  updateLevelComplete();
                  return;
               case 7:
                  updateTimeUp();
                  return;
               case 8:
                  updateResult();
                  break;
               case 10:
                  animateSwapOut();
                  break;
               case 12:
                  handleCountdown();
                  break;
               case 13:
                  startLevel();
                  break;
               case 14:
                  animateSwapIn();
                  break;
               case 15:
                  finishTransition();
                  return;
               case 16:
                  returnToPrevious();
                  return;
               case 17:
                  animateShuffle();
                  break;
               case 19:
                  updateTransition();
                  return;
               case 21:
                  updateLoading();
                  return;
               case 35:
                  updateStepPhase();
                  break;
               case 36:
                  updateResult();
                  break;
               case 45:
                  handleTurnEnd();
                  break;
               case 46:
                  handleMenuSelect();
                  break;
               default:
                  break;
            }

            switch (subState) {
               case 0:
               case 1:
               case 35:
                  // Only the listed difficulties can run out of time. Difficulties 4 and 7 never
                  // switch to state 7 here.
                  if (timeLeft == 0 && !levelComplete
                     && (
                        difficulty == 0
                           || difficulty == 2
                           || difficulty == 1
                           || difficulty == 3
                           || difficulty == 5
                           || difficulty == 6
                           || difficulty == 8
                     )) {
                     changeSubState(7);
                     if (difficulty == 4) {
                        paintHelp(screenGraphics);
                     }

                     animPhase = 0;
                     flashTimer = 0;
                     playSoundEffect(10);
                     return;
                  }
               // States 0, 1 and 35 fall through to here when time has not run out, so the clock
               // runs in them too.
               case 2:
               case 3:
               case 4:
                  if (!levelComplete) {
                     secondTicks++;
                     // Twelve frames count as one second of elapsedSeconds.
                     if (secondTicks >= 12) {
                        secondTicks = 0;
                        elapsedSeconds++;
                        // With the accelerated timer on, the once-a-second decrement is skipped
                        // and timeLeft drains only through speedTicks below.
                        if (!acceleratedTimer) {
                           timeLeft--;
                           if (timeLeft < 0) {
                              timeLeft = 0;
                           }
                        }
                     }

                     // the timer drains faster the longer the level runs
                     if (acceleratedTimer) {
                        speedTicks++;
                        if (speedTicks >= speedInterval) {
                           speedTicks = 0;
                           // The new interval takes effect only after the current one runs out.
                           // Example: 120 seconds after timerStart gives 12 - 2 = 10 ticks per
                           // lost unit. From 660 seconds on it is held at 1, so a unit is lost
                           // every tick.
                           speedInterval = 12 - (elapsedSeconds - timerStart) / 60;
                           if (speedInterval < 1) {
                              speedInterval = 1;
                           }

                           timeLeft--;
                           if (timeLeft < 0) {
                              timeLeft = 0;
                           }
                        }
                     }

                     playFrames++;
                  }
                  break;
               default:
                  break;
            }
            return;
         }

         applyHint();
         return;
      }
   }

   private static void moveSelection(int keys) {
   // Each mask holds two key bits. Left is checked before right, up and down, so only one
   // direction moves per call. handleMove uses the same masks to choose the swap direction.
   if ((keys & 4112) != 0) {
      cursorCooldown = 2;

      do {
         cursorCol--;
         if (cursorCol < 0) {
            selectCell(boardCols - 1, cursorRow);
         }
      } while (cellFlags2[cursorCol + cursorRow * 7] == 26);

      return;
   }

   if ((keys & 8256) != 0) {
      cursorCooldown = 2;

      do {
         cursorCol++;
         if (cursorCol >= boardCols) {
            selectCell(0, cursorRow);
         }
      } while (cellFlags2[cursorCol + cursorRow * 7] == 26);

      return;
   }

   if ((keys & 1028) != 0) {
      cursorCooldown = 2;

      do {
         cursorRow--;
         if (cursorRow < 0) {
            selectCell(cursorCol, boardHeight - 1);
         }
      } while (cellFlags2[cursorCol + cursorRow * 7] == 26);

      return;
   }

   if ((keys & 2304) != 0) {
      cursorCooldown = 2;

      do {
         cursorRow++;
         if (cursorRow >= boardHeight) {
            selectCell(cursorCol, 0);
         }
      } while (cellFlags2[cursorCol + cursorRow * 7] == 26);
   }
   }

   private static boolean applyQueuedMoves() {
      for (int index = 0; index < keyCount; index++) {
         // Each queued press resets the repeat delay. A held key repeats after 12 frames, then
         // every 2.
         moveDelay = 12;
         // The key buffer is a 32-entry ring. Adding 32 before masking with 31 keeps the index
         // non-negative when keyCount is larger than the write index. Example: keyWriteIndex 2 and
         // keyCount 4 give (2 - 4 + 0 + 32) & 31 = 30 for the oldest key.
         queuedKey = keyBuffer[keyWriteIndex - keyCount + index + 32 & 31];
         moveSelection(queuedKey);
      }

      // held key: repeat the move every two frames after the first delay
      if (queuedKey != 0) {
         if ((keyFlags & queuedKey) == 0) {
            queuedKey = 0;
         } else {
            moveDelay--;
            if (moveDelay == 0) {
               moveDelay = 2;
               moveSelection(queuedKey);
            }
         }
      }

      // The buffer is emptied on every call and the result is always false, so callers never
      // return early on it.
      keyWriteIndex = 0;
      keyCount = 0;
      return false;
   }

   private static void finishTransition() {
   animPhase++;
   // Acts once, on the tenth frame counted from 0.
   if (animPhase == 10) {
      resetStateStack();
      setState(2);
      changeMenu(heights);
   }
   }

   private static void returnToPrevious() {
   animPhase++;
   if (animPhase == 10) {
      subState = lastMode;
      handleGameMode();
   }
   }

   private static void animateShuffle() {
   animPhase++;
   if (animPhase == 1) {
      // fling every tile off one of the four screen edges
      for (int cell = 0; cell < 49; cell++) {
         switch (randomInt(4)) {
            case 0:
               // Tiles are drawn at boardX plus their offset, so this target puts the tile 32
               // pixels past the left screen edge. The other axis is jittered by 32 minus
               // randomInt(64).
               targetX[cell] = -boardX - 32;
               targetY[cell] += 32 - randomInt(64);
               break;
            case 1:
               targetX[cell] = 272;
               targetY[cell] += 32 - randomInt(64);
               break;
            case 2:
               targetY[cell] = -boardY - 32;
               targetX[cell] += 32 - randomInt(64);
               break;
            case 3:
               targetY[cell] = 352;
               targetX[cell] += 32 - randomInt(64);
               break;
            default:
               break;
         }
      }
   }

   if (animPhase == 10) {
      // Screen offsets are saved before the refill and written back after drawTiles, so the new
      // tiles fly in from where the flung tiles are.
      int[] savedX = new int[49];
      int[] savedY = new int[49];

      for (int cell = 0; cell < 49; cell++) {
         savedX[cell] = cellOffsetX2[cell];
         savedY[cell] = cellOffsetY[cell];
      }

      int[] savedBoard = new int[49];
      System.arraycopy(board, 0, savedBoard, 0, 49);

      // refill until the kept special tiles form no ready-made match
      boolean valid;
      do {
         valid = true;
         resetBoard();
         // These are set again after every resetBoard call so the shuffle keeps counting from
         // phase 10 to 20.
         subState = 17;
         animPhase = 10;
         int row = 0;
         int rowStart = 0;

         while (row < boardHeight) {
            int col = 0;

            for (int index = rowStart; col < boardCols; index++) {
               // Values of 6 and above are carried over from the old board. Plain colours below 6
               // are rerolled.
               if (savedBoard[index] >= 6) {
                  board[index] = savedBoard[index];
                  if (isMatchAt(col, row)) {
                     valid = false;
                  }
               }

               col++;
            }

            row++;
            rowStart += 7;
         }
      } while (!valid);

      drawTiles();

      for (int cell = 0; cell < 49; cell++) {
         cellOffsetX2[cell] = savedX[cell];
         cellOffsetY[cell] = savedY[cell];
      }
   }

   // Phase 20 ends the shuffle; stepTiles still runs on this frame.
   if (animPhase == 20) {
      shufflePending = 0;
      animPhase = 0;
      subState = 0;
   }
   stepTiles(2);
   }

   private static void animateSwapOut() {
   // Phase 0 sends the two tiles toward each other's cells. Phase 5 sends them back because the
   // swap made no match, and after phase 10 play resumes.
   if (animPhase == 0) {
      int col = secondSelected % 7;
      int row = secondSelected / 7;
      targetX[firstSelected] = cellOffsetX[col];
      targetY[firstSelected] = rowOffsets[row];
      int otherCol = firstSelected % 7;
      int otherRow = firstSelected / 7;
      targetX[secondSelected] = cellOffsetX[otherCol];
      targetY[secondSelected] = rowOffsets[otherRow];
      playSoundEffect(6);
   }

   if (animPhase == 5) {
      int col = secondSelected % 7;
      int row = secondSelected / 7;
      targetX[secondSelected] = cellOffsetX[col];
      targetY[secondSelected] = rowOffsets[row];
      int otherCol = firstSelected % 7;
      int otherRow = firstSelected / 7;
      targetX[firstSelected] = cellOffsetX[otherCol];
      targetY[firstSelected] = rowOffsets[otherRow];
   }

   if (animPhase > 10) {
      // Keys pressed during the bounce are dropped.
      keyWriteIndex = 0;
      keyCount = 0;
      subState = 0;
      animPhase = 0;
   }
   stepTiles(2);
   animPhase++;
   }

   private static void animateSwapIn() {
   if (animPhase == 0) {
      int col = secondSelected % 7;
      int row = secondSelected / 7;
      targetX[firstSelected] = cellOffsetX[col];
      targetY[firstSelected] = rowOffsets[row];
      int otherCol = firstSelected % 7;
      int otherRow = firstSelected / 7;
      targetX[secondSelected] = cellOffsetX[otherCol];
      targetY[secondSelected] = rowOffsets[otherRow];
      playSoundEffect(16);
   }

   if (animPhase == 5) {
      // Bit 128 marks a special tile, whose colour is the value minus 128. Whichever tile of the
      // pair is special becomes the plain tile of its own colour, and specialTile takes the colour
      // of the other tile.
      if ((selectedTile & 128) != 0) {
         specialTile = board[secondSelected] & 255;
         specialReplace = (selectedTile & 255) - 128;
         board[firstSelected] = specialReplace;
      } else {
         specialTile = selectedTile & 255;
         specialReplace = (board[secondSelected] & 255) - 128;
         board[secondSelected] = specialReplace;
      }
   }

   if (animPhase == 15) {
      targetX[firstSelected] = cellOffsetX[firstSelected % 7];
      cellOffsetX2[firstSelected] = targetX[firstSelected];
      targetY[firstSelected] = cellOffsetX[firstSelected / 7];
      cellOffsetY[firstSelected] = targetY[firstSelected];
      targetX[secondSelected] = cellOffsetX[secondSelected % 7];
      cellOffsetX2[secondSelected] = targetX[secondSelected];
      targetY[secondSelected] = cellOffsetX[secondSelected / 7];
      cellOffsetY[secondSelected] = targetY[secondSelected];

      // turn every tile of the swapped colour into the special's colour
      for (int cell = 0; cell < 49; cell++) {
         if ((board[cell] & 255) == specialTile) {
            // Masking with -256 keeps everything above the low byte, so only the colour changes.
            // typeCounts moves one count per converted cell.
            board[cell] = specialReplace + (board[cell] & -256);
            typeCounts[specialTile]--;
            typeCounts[specialReplace]++;
         }
      }

      chainLevel = 0;
      // animPhase is never 0 when handleWait first runs, so handleWait's phase-1 step (resetGame
      // and the sound) is skipped on this path.
      animPhase = 1;
      subState = 4;
   }
   stepTiles(2);
   animPhase++;
   }

   private static void showHintDialog(int cell) {
      Sprite2 effect = new Sprite2(1, new int[]{1}, sprites[13], boardX + targetX[cell] + 10, boardY + targetY[cell] + 10);
      addObject(effect);
      animPhase = 0;
      subState = 1;
   }

   private static void updatePlaying() {
   firstSelected = -1;
   if (boardChanged) {
      saveState();
      paintHelp(screenGraphics);

      boolean cleared = true;
      for (int cell = 0; cell < 49; cell++) {
         // Cells holding 25 or 26 count as empty for the level-cleared test.
         if (board[cell] != 25 && board[cell] != 26) {
            cleared = false;
            break;
         }
      }

      if (cleared) {
         levelComplete = true;
         drawClippedBackground(212, 296, 20, 18);
         categoryFourProgress[category4Level] = 1;
         barCurrent = 1000;
         barTarget = 1000;
      }
   }

   if (levelComplete) {
      animPhase = 0;
      flashTimer = 0;
      changeSubState(6);
      drawClippedBackground(212, 296, 20, 18);
      if (difficulty == 4) {
         paintHelp(screenGraphics);
      }
      return;
   }

   boolean boardHidden = (keyFlags & 0x80000) != 0;
   if (hideBoard != boardHidden) {
      hideBoard = boardHidden;

      for (int cell = 0; cell < 49; cell++) {
         displayTypes[cell] = -1;
      }
   }

   if (hideBoard) {
      keyWriteIndex = 0;
      keyCount = 0;
      clearObjects();
      return;
   }

   if (applyQueuedMoves()) {
      return;
   }

   // 0x4020 is the select mask. handleMove tests the same bits (16416) to cancel a selection.
   if ((keyState & 0x4020) != 0 && cursorCooldown == 0) {
      int cell = cursorCol + cursorRow * 7;
      selectTimer = 0;
      selectedTile = board[cell];
      firstSelected = cell;
      displayTypes[cell] = -1;
      if (selectedTile == 21) {
         // Picks the colour the wildcard shows now, one tileCycle entry per 4 ticks. Example:
         // tickCount 9 and animLength 4 give index (8 / 4) % 4 = 2. animLength must be between 1
         // and tileCycle.length.
         stepIndex = tileCycle[(tickCount - 1) / 4 % animLength];
         board[cell] = stepIndex;

         for (int index = 0; index < 49; index++) {
            cellMarks2[index] = 0;
         }

         // The wildcard cell is marked 127 here; startLevel then marks every cell of the chosen
         // colour the same way.
         cellMarks2[cell] = 127;
         levelScore++;
         changeSubState(13);
         wildcardUses++;
         animPhase = 0;
         clearObjects();
         playSoundEffect(17);
         return;
      }

      if (selectedTile != 26 && selectedTile != 25) {
         playSoundEffect(4);
      }

      if (isPassable(selectedTile) & selectedTile != 25) {
         showHintDialog(cell);
         return;
      }
   }

   if (!movesValid) {
      countPossibleMoves();
   }

   // A zero count starts the shuffle only once countPossibleMoves has marked the count valid.
   // Difficulty 4 never gets the no-moves shuffle.
   if (difficulty != 4 && movesValid && possibleMoves == 0 && !levelComplete) {
      changeSubState(17);
      animPhase = 0;
      setPanelType(3);
      setTitle(getString(74));
      setMessage(getString(85));
      computePanelWidth();
      setDelay(28);
      setPanelMode(5, 5);
      return;
   }

   animPhase++;
   // A hint comes after 150 frames, about 12.5 of the 12-frame seconds, without a selection.
   if (animPhase > 150) {
      animPhase = 0;
      if (difficulty != 4 && movesValid && possibleMoves > 0 && hintsEnabled != 0) {
         // start at a random cell and direction and flash the first possible move found
         int startCell = randomInt(49);

         for (int step = 0; step < 49; step++) {
            int cell = (startCell + step) % 49;
            int startDir = randomInt(4);

            for (int turn = 0; turn < 4; turn++) {
               int dir = (startDir + turn) % 4;
               // Bits 0 to 3 of moveHints mean a swap with the left, right, upper or lower
               // neighbour.
               if ((moveHints[cell] & 1 << dir) != 0) {
                  flashTimer = 16;
                  hintHorizontal = true;
                  switch (dir + 1) {
                     case 1:
                        hintCellA = cell - 1;
                        hintCellB = cell;
                        break;
                     case 2:
                        hintCellA = cell;
                        hintCellB = cell + 1;
                        break;
                     case 3:
                        hintCellA = cell - 7;
                        hintCellB = cell;
                        hintHorizontal = false;
                        break;
                     case 4:
                        hintCellA = cell;
                        hintCellB = cell + 7;
                        hintHorizontal = false;
                        break;
                     default:
                        break;
                  }

                  // Pushing turn and step past their limits ends both loops after the first hit.
                  // The flash is cancelled when the cursor already sits on one of the pair, but
                  // the search still stops.
                  turn = 4;
                  step = 49;
                  int cursorCell = cursorCol + cursorRow * 7;
                  if (hintCellA != cursorCell && hintCellB != cursorCell) {
                     playSoundEffect(3);
                  } else {
                     flashTimer = 0;
                  }
               }
            }
         }
      }
   }

   stepTiles(2);
   if (goalReached && goalType == 0) {
      goalProgress = 0;
      if (difficulty == 4) {
         levelComplete = true;
         categoryFourProgress[category4Level] = 1;
         barCurrent = 1000;
         barTarget = 1000;

         for (int index = 0; index < 5; index++) {
            cooldowns[index] = 1;
         }
      } else if (difficulty == 6) {
         changeSubState(2);
         animPhase = 0;
         levelComplete = true;
      } else if (difficulty == 8) {
         // On difficulty 8 the last entry of levelOrder does not complete the level here.
         if (currentLevel < levelOrder.length - 1) {
            levelComplete = true;
            nextLevel = levelOrder[currentLevel + 1];
            animPhase = 0;
            flashTimer = 0;
            changeSubState(6);
            drawClippedBackground(212, 296, 20, 18);
         }
      } else {
         // Difficulty 7 records no progress and does not set levelComplete here.
         if (difficulty != 7) {
            levelComplete = true;
         }

         switch (difficulty) {
            case 0:
               categoryZeroProgress[category0Level] = 1;
               bonusRound = true;

               for (int index = 0; index < 5; index++) {
                  cooldowns[index] = 1;
               }
               break;
            case 1:
               categoryOneProgress[category1Level] = 1;
               break;
            case 2:
               categoryTwoProgress[category2Level] = 1;
               break;
            case 3:
               categoryThreeProgress[category3Level] = 1;
               break;
            default:
               break;
         }
      }
   } else if (goalReached && goalType == 1) {
      goalProgress = 0;
   } else if (goalReached && goalType == 2) {
      goalProgress = 0;
   } else if (goalReached && goalType == 3) {
      goalProgress = 0;
   }

   undoMove();
   }

   private static void handleMove() {
   keyWriteIndex = 0;
   keyCount = 0;
   if (!movesValid) {
      countPossibleMoves();
   }

   stepTiles(2);
   // Pressing select again drops the selection and puts the tile back on its own cell.
   if ((keyState & 16416) != 0) {
      int cell = cursorCol + cursorRow * 7;
      targetX[cell] = cellOffsetX[cursorCol];
      targetY[cell] = rowOffsets[cursorRow];
      animPhase = 0;
      subState = 0;
      return;
   }

   animPhase++;
   // animPhase loops from 0 to 19 while waiting for a direction.
   if (animPhase == 20) {
      animPhase = 0;
   }

   moveDirection = 0;
   if ((keyState & 4112) != 0 && cursorCol > 0) {
      moveDirection = 1;
   } else if ((keyState & 8256) != 0 && cursorCol < boardCols - 1) {
      moveDirection = 2;
   } else if ((keyState & 1028) != 0 && cursorRow > 0) {
      moveDirection = 3;
   } else if ((keyState & 2304) != 0 && cursorRow < boardHeight - 1) {
      moveDirection = 4;
   }

   if (moveDirection != 0) {
      moveStarted = true;
      int cell = cursorCol + cursorRow * 7;
      targetX[cell] = cellOffsetX[cursorCol];
      targetY[cell] = rowOffsets[cursorRow];
      secondSelected = firstSelected;
      switch (moveDirection) {
         case 1:
            if (cursorCol > 0) {
               secondSelected--;
            }
            break;
         case 2:
            if (cursorCol < boardCols - 1) {
               secondSelected++;
            }
            break;
         case 3:
            if (cursorRow > 0) {
               secondSelected -= 7;
            }
            break;
         case 4:
            if (cursorRow < boardHeight - 1) {
               secondSelected += 7;
            }
            break;
         default:
            break;
      }

      // A neighbour holding 26 cannot be swapped, and the state stays 1.
      if (board[secondSelected] == 26) {
         return;
      }

      // a special tile swapped with a plain tile of another colour
      boolean specialSwap = false;
      if ((selectedTile & 128) != 0
         && board[secondSelected] < 6
         && board[secondSelected] != selectedTile - 128) {
         specialSwap = true;
      }

      if ((board[secondSelected] & 128) != 0
         && selectedTile < 6
         && selectedTile != board[secondSelected] - 128) {
         specialSwap = true;
      }

      if (specialSwap) {
         animPhase = 0;
         subState = 14;
         specialTile = -1;
         specialReplace = -1;
         specialSwaps++;
         levelScore++;
         if (difficulty == 4) {
            boardChanged = true;
         }

         clearObjects();
         isSpecial = true;
      } else {
         for (int index = 0; index < 49; index++) {
            boardSnapshot[index] = board[index];
         }

         // try the swap on the board, then restore it
         boolean clears = false;
         // The swap is first tried without animation. The second cell is tested only when the move
         // succeeded and the first cell made no clear. Either way the board is restored from
         // boardSnapshot before the real, animated move.
         if (moveCellDirection(moveDirection, cursorCol, cursorRow, false) && !(clears = canClearAt(cursorCol, cursorRow))) {
            int otherCol = cursorCol;
            int otherRow = cursorRow;
            switch (moveDirection) {
               case 1:
                  otherCol--;
                  break;
               case 2:
                  otherCol++;
                  break;
               case 3:
                  otherRow--;
                  break;
               case 4:
                  otherRow++;
                  break;
               default:
                  break;
            }

            clears = canClearAt(otherCol, otherRow);
         }

         for (int index = 0; index < 49; index++) {
            board[index] = boardSnapshot[index];
         }

         if (clears) {
            if (difficulty == 4) {
               boardChanged = true;
            }

            // The selected tile is snapped to its target before the animated move starts.
            cellOffsetX2[cell] = targetX[cell];
            cellOffsetY[cell] = targetY[cell];
            moveCellDirection(moveDirection, cursorCol, cursorRow, true);
            chainLevel = 0;
            // As after a special swap, starting at 1 means handleWait skips its phase-1 step.
            animPhase = 1;
            subState = 4;
            levelScore++;
            clearObjects();
            isSpecial = false;
         } else {
            animPhase = 0;
            subState = 10;
         }
      }
   }

   undoMove();
   }

   private static void startLevel() {
   applyQueuedMoves();
   moveSpeed = 7;
   int row = 0;
   int rowStart = 0;

   while (row < boardHeight) {
      int col = 0;

      for (int index = rowStart; col < boardCols; index++) {
         // Every cell whose colour byte equals the wildcard's stepIndex is marked.
         if ((board[index] & 255) != stepIndex) {
            cellHits[index] = 0;
         } else {
            cellHits[index] = 1;
            cellMarks2[index] = Byte.MAX_VALUE;
         }

         col++;
      }

      row++;
      rowStart += 7;
   }

   // The wildcard clear counts as chain level 1, where a normal swap starts at 0.
   chainLevel = 1;
   matchScore = 0;
   matchCount = 0;
   bonusCount = 0;
   isSpecial = false;
   changeSubState(2);
   waitFrames = 0;
   animPhase = 0;
   }

   private static void handleClearCheck() {
   stepTiles(2);
   applyQueuedMoves();
   computeCombos();
   // Fewer than 3 matched tiles ends the cascade. movesValid is cleared so the move count is
   // redone in state 0.
   if (matchCount >= 3) {
      for (int cell = 0; cell < 49; cell++) {
         cellHits[cell] = cellFlags[cell];
      }

      if (levelBestChain < chainLevel) {
         levelBestChain = chainLevel;
      }

      if (bestChain < chainLevel) {
         bestChain = chainLevel;
      }

      chainLevel++;
      animPhase = 0;
      waitFrames = 0;
      subState = 2;
      // Falling starts on the same frame the match is found.
      updateFalling();
      return;
   }

   movesValid = false;
   animPhase = 0;
   subState = 0;
   }

   private static void handleWait() {
   applyQueuedMoves();
   animPhase++;
   if (animPhase == 1) {
      resetGame();
      playSoundEffect(-2);
   }

   // Animation speed grows with the chain: chain 3 gives 16 + 6 = 22.
   if (!animateCells(16 + 2 * chainLevel)) {
      subState = 3;
   }
   }

   private static void pushTiles(int originX, int originY, int force) {
      // push each tile away from the origin, weaker with the squared distance
      for (int cell = 0; cell < 49; cell++) {
         int dx = cellOffsetX2[cell] - originX;
         int dy = cellOffsetY[cell] - originY;
         int distanceSquared = dx * dx + dy * dy;
         if (distanceSquared != 0) {
            // The displacement is force times the offset over the squared distance, so it shrinks
            // with the plain distance. Force 640 at dx 32, dy 0 moves a tile 20 pixels; at dx 64
            // it moves 10. Integer division truncates toward zero. A tile exactly at the origin is
            // skipped so nothing is divided by zero.
            targetX[cell] += force * dx / distanceSquared;
            targetY[cell] += force * dy / distanceSquared;
         }
      }
   }

   private static void handleCountdown() {
   if (!stepTiles(2)) {
      setLayout(-1);
      animPhase = 0;
      // Returns to lastMode once stepTiles(2) returns false.
      subState = lastMode;
   }
   }

   private static void handlePaused() {
   // Any key bit other than 0x40000 resumes play.
   if ((keyFlags & -262145) != 0) {
      setLayout(-1);
      animPhase = 0;
      subState = 0;
   } else if (!stepTiles(2)) {
      blinkIndex++;
      // blinkIndex cycles through 0 to 25.
      if (blinkIndex >= 26) {
         blinkIndex = 0;
      }

      setLayout(blinkIndex);
   }
   }
}
