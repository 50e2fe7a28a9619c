/*
 * Runs a table of numbered screen states through handleKeyEvent. Event 0 prepares a state's fields
 * and event 1 moves it forward by one step. Each step first calls loadNextSegment and then reads
 * the shared statics currentSegment, animPhaseA and animPhaseB. A null currentSegment ends the
 * state; otherwise the phase pair decides what to do. Results pile up as bits in dirtyFlags2, with
 * lastIndex2 and lastValue holding the numbers that go with them. setPendingValue names the next
 * state, or -1 to finish. State 0 picks an entry state from comboCount2 and gameMode, and later
 * states hand over to one another, such as 1 to 2, 3 or 4, 6 to 7, 8 or 9, 11 to 12 through 17,
 * and 23 to 24 or 25.
 */
package com.solsatra.android.GAND.GloftMPL3.S400x240;

/**
 * Every field is static, so each handleKeyEvent call reads and writes one shared set of values,
 * and the state machine keeps no per-instance data.
 */
public final class GameEngine2 extends GameEngine implements FixedPointConstants, MathConstants, MapConstants, LayoutConstants {
    /**
     * Chooses the branches that depend on the mode. State 0 maps values 0 to 6 to entry states and
     * sends any other value to state 18. Later states test 1, 2, 3, 4, 5 and 6 one by one.
     */
    static int gameMode;
    static GameObject loader;
    static GameObject mainSprite;
    static GameObject playerSprite;
    static GameObject cameraSprite;
    /**
     * Side index, 0 or 1. It picks this side's row of collisionGrid (1 - activeSide picks the
     * other row), the block of four ints in activeMasks starting at activeSide << 2, and the
     * entries of slotStates and anchorB.
     */
    static int activeSide;
    static boolean paused;
    static boolean isActive;
    /**
     * In state 0, modes 0 and 1 go to state 1 while this is false. State 23 takes a different
     * branch for each value. States 24 and 25 only count activeMask bits when it is false.
     */
    static boolean loaded;
    static int[] colorTable;
    private static int gameMode2;
    private static int animIndex;
    private static int forcedSide;
    private static boolean isRecovering;
    private static int blockedMask;
    /**
     * Result bitmask built up across steps. Bits are added with |= and removed with negative
     * masks; for example &= -129 clears only the 128 bit and &= -17921 clears the 16384, 1024 and
     * 512 bits. States 13 and 21 overwrite it with 8192 on entry, and state 0 zeroes it.
     */
    private static int dirtyFlags2;
    private static int dragStartY;
    private static int doneMask2;
    private static boolean flipped;
    /**
     * Collects one bit per animPhaseB value seen with an animPhaseA in the 0x78 group. In gameMode
     * 1, states 1 to 3 instead shift in a 1 on each such step. States 6, 11, 24 and 25 later test
     * it for zero or count its bits.
     */
    private static int activeMask;
    /**
     * Collects 1 << animPhaseB for each animPhaseA 2 step in states 11, 12, 26, 27 and 28. Only
     * state 12 reads it, and it masks out bit 8 when it does.
     */
    private static int secondaryMask;
    private static boolean hasValidated;
    private static boolean hasError;
    private static boolean hasCheckedRetreat;
    /**
     * Set by loadNextSegment. Null means the state has run out of steps. State 18 also reads
     * element 0 (its anchor) and element 1 (its flagF flag).
     */
    private static GameObject[] currentSegment;
    /**
     * Step kind read after each load. Code here compares it with 1, 2, 128, 256 and 1024, and
     * tests it against 0x78, which matches the values 8, 16, 32 and 64. Its partner animPhaseB is
     * used as a bit index, so it must stay below 32.
     */
    private static int animPhaseA;
    private static int animPhaseB;
    private static int altKeyIndex;
    private static int cursorX;
    private static int cursorY;
    private static int heroHp;
    private static int lockedMask;
    /**
     * Decremented once when state 18 ends and once on every failure inside it. The end-of-state
     * checks treat zero as out of attempts.
     */
    private static int attemptCount;
    private static int heroLevel;
    private static int pieceMaskB;
    private static int pieceMaskC;
    private static boolean hasFinished;
    private static boolean allowSpecialKey;
    private static int requiredCount;
    private static int cooldown;
    private static int killCount;
    private static int comboCount2;
    private static int activeCount;
    private static GameObject firstCell;
    private static boolean capturedFlag;
    private static boolean isConfirmed;
    private static boolean isLevelComplete;
    private static int lastIndex2;
    private static String messageText1;
    private static String messageText2;
    private static int lastValue;
    private static int sideOrder;
    /**
     * Many steps lower it from 2 to 1 and never below that. States 6, 7, 11 and 12 add their
     * closing failure bits only when it is 1.
     */
    private static int moveDelay;
    private static int selectedSlotA;
    private static int selectedSlotB;
    private static boolean hasMoreLevels;
    private static boolean hasSelections;
    private static boolean isBoss;
    private static boolean isAiMode;
    private static boolean canAttack;
    private static int defaultKey;
    private static int lastPlayer;
    static SpriteRenderer[] sprites;
    private static boolean centerFlag;
    private static boolean flagA3;
    /**
     * Indexed by animPhaseB in state 18. -1 means no requirement. Any other value indexes allUnits
     * to give the unit that currentSegment[0].anchor must match.
     */
    private static int[] inventory;
    static int pendingCount;
    private static long elapsedTime;
    private static boolean isTimerRunning;
    private static long bonusTime;
    /**
     * Four ints per side, starting at activeSide << 2. Entry +0 is a bitmask of animPhaseB values
     * that states 11 to 17 and 27 test. Entry +1 decides isBoss in state 11. State 6 seeds entry
     * +0 on entry.
     */
    private static int[] activeMasks;
    /**
     * Indexed by animPhaseB and by 0 to 15 in state 18, so it needs at least 16 entries. Each
     * entry's placed, alive and anchor fields drive the checks in states 11, 18 and 21.
     */
    private static GameObject[] spriteSlots;
    static GameObject[] allUnits;
    private static int[] attackPos;
    private static int[] axisZ;
    /**
     * Per-side state. A value of -1 makes states 1 and 23 call addSpriteAt at the fixed point 200,
     * 120, and state 22 tests it before clearing the 2 bit.
     */
    static int[] slotStates;
    private static int[] anchorB;
    /**
     * One row per side. State 6 scans a row from the start and stops at the first value of 0 or
     * less, so a non-positive entry ends the row's useful contents.
     */
    private static int[][] collisionGrid;

    // Runs one screen state: event 0 resets the state's fields, event 1 handles the current input.
    private static void handleKeyEvent(int state, int event) {
       // Only states 6 and 18 use this; it holds the chosen value until it is stored in
       // selectedSlotA or selectedSlotB, or passed to getItemLabel.
       int slot = -1;

       switch(state) {
          case 0:
             if (event == 0) {
                cursorY = 0;
                dirtyFlags2 = 0;
             } else if (event == 1) {
                // comboCount2 picks the first state to run. Values other than 3, 4, 5 and 56
                // return without calling setPendingValue, so no state follows.
                switch(comboCount2) {
                case 3:
                   setPendingValue(22);
                   break;
                case 4:
                   switch(gameMode) {
                   // Modes 0 and 1 share one three-way choice. Not loaded goes to state 1, loaded
                   // and flipped goes to state 6, and otherwise state 11 runs; mode 5 also goes
                   // straight to state 11.
                   case 0:
                      if (!loaded) {
                         setPendingValue(1);
                      } else if (flipped) {
                         setPendingValue(6);
                      } else {
                         setPendingValue(11);
                      }
                      break;
                   case 1:
                      if (!loaded) {
                         setPendingValue(1);
                      } else if (flipped) {
                         setPendingValue(6);
                      } else {
                         setPendingValue(11);
                      }
                      break;
                   case 2:
                      setPendingValue(23);
                      break;
                   case 3:
                      setPendingValue(26);
                      break;
                   case 4:
                      setPendingValue(27);
                      break;
                   case 5:
                      setPendingValue(11);
                      break;
                   case 6:
                      setPendingValue(28);
                      break;
                   default:
                      setPendingValue(18);
                   }
                   break;
                case 5:
                   setPendingValue(18);
                   break;
                case 56:
                   setPendingValue(21);
                   break;
                default:
                   return;
                }
             }
             break;
          case 1:
             if (event == 0) {
                // Entry setup for state 1. It clears the loop's running values so that
                // hasMoreLevels and activeMask only reflect steps seen after this point.
                dirtyFlags2 |= 8192;
                hasMoreLevels = false;
                activeMask = 0;
             } else if (event == 1) {
                // Must run before anything below, because every following test reads the
                // currentSegment, animPhaseA and animPhaseB left by this call.
                loadNextSegment();
                if (gameMode == 1 && flagA3) {
                   dirtyFlags2 |= 262144;
                }

                // In mode 1, a completed level adds the bits 262144, 65536, 1024, 512 and 2
                // (together 329218). It does this before the null check, so the bits are set
                // whether or not the state ends on this step.
                if (gameMode == 1 && isLevelComplete) {
                   if (moveDelay == 2) {
                      --moveDelay;
                   }

                   dirtyFlags2 |= 329218;
                   lastIndex2 = 198;
                   lastValue = 203;
                }

                // The state has ended. Mode 1 needs at least 2 active players and other modes need
                // 4; below that, the result records whether a phase 1 step was seen (bit 1) or not
                // (bit 32768).
                if (currentSegment == null) {
                   int players = countActivePlayers();
                   if (gameMode == 1) {
                      if (players < 2) {
                         if (hasMoreLevels) {
                            dirtyFlags2 |= 1;
                         } else {
                            dirtyFlags2 |= 32768;
                         }

                         dirtyFlags2 |= 263168;
                         lastValue = 203;
                         if (moveDelay == 2) {
                            --moveDelay;
                         }
                      } else if (slotStates[activeSide] == -1) {
                         // With enough players, a side whose slotStates entry is -1 gets a sprite
                         // added at 200, 120 using the two TileMap.REWARD_NONE values in reverse
                         // order.
                         addSpriteAt(200, 120, TileMap.REWARD_NONE[1], TileMap.REWARD_NONE[0]);
                      }
                   } else if (players < 4) {
                      if (hasMoreLevels) {
                         dirtyFlags2 |= 1;
                      } else {
                         dirtyFlags2 |= 32768;
                      }

                      dirtyFlags2 |= 1024;
                      lastValue = 203;
                   } else if (slotStates[activeSide] == -1) {
                      addSpriteAt(200, 120, TileMap.REWARD_NONE[1], TileMap.REWARD_NONE[0]);
                   }

                   // Bit 2 and the finishing call happen on every end of state 1, whatever the
                   // player count.
                   dirtyFlags2 |= 2;
                   setPendingValue(-1);
                } else {
                   // For animPhaseA 8, 16, 32 or 64, mode 1 counts steps rather than positions.
                   // Three such steps turn 0 into 0b111, which is 7, whatever animPhaseB was,
                   // while other modes set bit animPhaseB.
                   if ((animPhaseA & 0x78) != 0) {
                      if (gameMode == 1) {
                         activeMask = activeMask << 1 | 1;
                      } else {
                         activeMask |= 1 << animPhaseB;
                      }
                   }

                   // animPhaseA 2 with animPhaseB 0 goes to state 3. animPhaseB 8 ends the turn,
                   // except in mode 2. Anything else confirms and goes to state 2.
                   if (animPhaseA == 2) {
                      if (animPhaseB == 0) {
                         if (moveDelay == 2) {
                            --moveDelay;
                         }

                         setPendingValue(3);
                      } else if (gameMode != 2 && animPhaseB == 8) {
                         endTurn();
                      } else {
                         isConfirmed = true;
                         // 1048575 is 0xFFFFF, so bits 0 to 19 are all set and every later
                         // activeMask test in this state sees a full mask.
                         activeMask |= 1048575;
                         if (slotStates[activeSide] == -1) {
                            addSpriteAt(200, 120, TileMap.REWARD_NONE[1], TileMap.REWARD_NONE[0]);
                         }

                         setPendingValue(2);
                      }
                   } else if (animPhaseA == 128) {
                      if (moveDelay == 2) {
                         --moveDelay;
                      }

                      setPendingValue(4);
                   } else if (animPhaseA == 1) {
                      // In mode 2 only the first phase 1 step is recorded. An animPhaseB of 0
                      // falls back to altKeyIndex, and isBoss marks whether that value equals
                      // defaultKey; other modes just note that the step happened.
                      if (gameMode == 2) {
                         if (!hasMoreLevels) {
                            hasMoreLevels = true;
                            killCount = animPhaseB;
                            if (killCount == 0) {
                               killCount = altKeyIndex;
                            }

                            isBoss = killCount == defaultKey;
                         }
                      } else {
                         hasMoreLevels = true;
                      }
                   }
                }
             }
             break;
          case 2:
             if (event == 1) {
                loadNextSegment();
                if (currentSegment == null) {
                   // Mode 1 never takes the too-few-players branch here. With enough players only
                   // mode 2 adds bit 131072.
                   if (countActivePlayers() < 4 && gameMode != 1) {
                      dirtyFlags2 |= 1026;
                      lastValue = 203;
                   } else if (gameMode == 2) {
                      dirtyFlags2 |= 131072;
                   }

                   setPendingValue(-1);
                } else {
                   if ((animPhaseA & 0x78) != 0) {
                      if (gameMode == 1) {
                         activeMask = activeMask << 1 | 1;
                      } else {
                         activeMask |= 1 << animPhaseB;
                      }
                   }

                   if (animPhaseA == 2) {
                      if (animPhaseB == 0) {
                         if (moveDelay == 2) {
                            --moveDelay;
                         }

                         // At phase 2 with animPhaseB 0, mode 1 finishes here with bits 1024, 512,
                         // 64 and 2 (together 1602). Other modes move on to state 3.
                         if (gameMode == 1) {
                            dirtyFlags2 |= 1602;
                            lastIndex2 = 658;
                            lastValue = 639;
                            setPendingValue(-1);
                         } else {
                            setPendingValue(3);
                         }
                      } else if (gameMode != 2 && animPhaseB == 8) {
                         dirtyFlags2 |= 512;
                         lastIndex2 = 192;
                         if (gameMode != 1) {
                            dirtyFlags2 |= 1024;
                            lastValue = 205;
                         }

                         endTurn();
                      } else {
                         activeMask |= 1048575;
                      }
                   }
                }
             }
             break;
          case 3:
             if (event == 1) {
                loadNextSegment();
                if (currentSegment == null) {
                   int players = countActivePlayers();
                   if (gameMode == 1) {
                      if (players < 2) {
                         // 1091 is 1024 + 64 + 2 + 1. Too few players (fewer than 2 in mode 1,
                         // fewer than 4 otherwise) add 1024 and 1 on top of the 66 that every
                         // other ending gets.
                         dirtyFlags2 |= 1091;
                         lastValue = 203;
                      } else {
                         dirtyFlags2 |= 66;
                      }
                   } else if (players < 4) {
                      lastValue = 203;
                      dirtyFlags2 |= 1091;
                   } else {
                      dirtyFlags2 |= 66;
                   }

                   setPendingValue(-1);
                } else {
                   if ((animPhaseA & 0x78) != 0) {
                      if (gameMode == 1) {
                         activeMask = activeMask << 1 | 1;
                      } else {
                         activeMask |= 1 << animPhaseB;
                      }
                   }

                   if (animPhaseA == 2) {
                      // Unlike states 1 and 2, state 3 does nothing for animPhaseB 0 at phase 2.
                      // Only 8 ends the turn, and any other non-zero value fills activeMask.
                      if (animPhaseB == 8) {
                         dirtyFlags2 |= 1536;
                         lastIndex2 = 192;
                         lastValue = 205;
                         endTurn();
                      } else if (animPhaseB != 0) {
                         activeMask |= 1048575;
                      }
                   }
                }
             }
             break;
          case 4:
             if (event == 1) {
                loadNextSegment();
                if (currentSegment == null) {
                   // 5699 is 4096 + 1024 + 512 + 64 + 2 + 1. Running out of steps in state 4
                   // always gives this fixed result with lastIndex2 189 and lastValue 201.
                   dirtyFlags2 |= 5699;
                   lastIndex2 = 189;
                   lastValue = 201;
                   setPendingValue(-1);
                } else if (animPhaseA == 2 && animPhaseB == 8) {
                   dirtyFlags2 |= 1536;
                   lastIndex2 = 192;
                   lastValue = 205;
                   endTurn();
                }
             }
             break;
          case 6:
             if (event == 0) {
                dirtyFlags2 |= 8192;
                hasMoreLevels = false;
                activeMask = 0;
                // 65278 is 0xFEFE. It seeds this side's first mask with bits 1 to 7 and 9 to 15,
                // leaving out 0 and 8, which the phase 2 branches below handle on their own.
                activeMasks[activeSide << 2] = 65278;
             } else if (event == 1) {
                loadNextSegment();
                // States 6, 7, 11 and 12 call this after every load and before the null check, so
                // isLevelComplete is refreshed even on the step that ends the state.
                checkLevelComplete();
                if (currentSegment == null) {
                   // Bit 262144 was set in state 1 when mode 1 ran with flagA3. Here it is widened
                   // with 16384, since 278528 is 262144 + 16384.
                   if (gameMode == 1 && (dirtyFlags2 & 262144) != 0) {
                      dirtyFlags2 |= 278528;
                   }

                   // 279040 is 262144 + 16384 + 512. No phase 1 step means lastIndex2 197. With
                   // one seen but no activeMask bits while moveDelay is 1, cursorX picks 197 when
                   // it is 0 and 196 otherwise.
                   if (!hasSelections) {
                      dirtyFlags2 |= 279040;
                      lastIndex2 = 197;
                      if (gameMode == 1) {
                         dirtyFlags2 |= 1024;
                         lastValue = 639;
                      }
                   } else if (activeMask == 0 && moveDelay == 1) {
                      dirtyFlags2 |= 279040;
                      if (cursorX == 0) {
                         lastIndex2 = 197;
                      } else {
                         lastIndex2 = 196;
                      }

                      if (gameMode == 1) {
                         dirtyFlags2 |= 1024;
                         lastValue = 639;
                      }
                   }

                   dirtyFlags2 |= 2;
                   setPendingValue(-1);
                } else {
                   if ((animPhaseA & 0x78) != 0) {
                      activeMask |= 1 << animPhaseB;
                   }

                   if (animPhaseA == 2) {
                      if (animPhaseB == 0) {
                         if (moveDelay == 2) {
                            --moveDelay;
                         }

                         setPendingValue(8);
                      } else if (animPhaseB == 8) {
                         dirtyFlags2 |= 16;
                         setPendingValue(-1);
                      } else {
                         // In mode 0 when not paused, picks one value from each side's
                         // collisionGrid row. selectedSlotA always ends with the 9 to 15 choice
                         // and selectedSlotB with the 1 to 7 choice. For example, animPhaseB 11
                         // with own row {5, 12, 0} and other row {9, 3, 0} gives A 12 and B 3.
                         if (gameMode == 0 && !paused) {
                            selectedSlotB = -1;
                            selectedSlotA = -1;
                            boolean upperHalf;
                            // animPhaseB values 9 to 15 count as the upper half. The values 0 and
                            // 8 were handled earlier, so the lower half here is 1 to 7 (or
                            // anything 16 and above).
                            if (animPhaseB > 8 && animPhaseB < 16) {
                               upperHalf = true;
                            } else {
                               upperHalf = false;
                            }

                            int value = -1;
                            for(int j = 0; j < collisionGrid[activeSide].length; ++j) {
                               value = collisionGrid[activeSide][j];
                               int upper;
                               int lower;
                               if (upperHalf) {
                                  upper = 16;
                                  lower = 8;
                               } else {
                                  upper = 8;
                                  lower = 0;
                               }

                               // The scan stops at the first entry of 0 or less. A positive entry
                               // inside the open range lower to upper is taken. An empty row, or
                               // one that hits 0 first, leaves value at 0 or less.
                               if (value <= 0) {
                                  break;
                               }

                               if (value > lower && value < upper) {
                                  slot = value;
                                  break;
                               }
                            }

                            // When the row ran out at a non-positive entry, the step's own
                            // animPhaseB is used. If the row ended on a positive entry with no
                            // match, slot keeps the -1 it started with.
                            if (value <= 0) {
                               slot = animPhaseB;
                            }

                            if (upperHalf) {
                               selectedSlotA = slot;
                            } else {
                               selectedSlotB = slot;
                            }

                            // The other side's row is searched in the opposite half. For an
                            // upper-half step it looks for values 1 to 7, and for a lower-half
                            // step for values 9 to 15.
                            for(int j = 0; j < collisionGrid[1 - activeSide].length; ++j) {
                               value = collisionGrid[1 - activeSide][j];
                               int upper;
                               int lower;
                               if (upperHalf) {
                                  upper = 8;
                                  lower = 0;
                               } else {
                                  upper = 16;
                                  lower = 8;
                               }

                               if (value <= 0) {
                                  break;
                               }

                               if (value > lower && value < upper) {
                                  slot = value;
                                  break;
                               }
                            }

                            // The fallback when the other row runs out is 3 in the lower half or
                            // 10 in the upper half, so the value written still falls in the range
                            // its field expects.
                            if (value <= 0) {
                               if (upperHalf) {
                                  slot = 3;
                               } else {
                                  slot = 10;
                               }
                            }

                            if (!upperHalf) {
                               selectedSlotA = slot;
                            } else {
                               selectedSlotB = slot;
                            }

                            // 65024 is 0xFE00, the bits 9 to 15, so this adds bit 256 exactly when
                            // animPhaseB is in the upper half. The else branch repeats the test
                            // for the modes that skip slot selection.
                            if ((1 << animPhaseB & 65024) != 0) {
                               dirtyFlags2 |= 256;
                            }
                         } else if ((1 << animPhaseB & 65024) != 0) {
                            dirtyFlags2 |= 256;
                         }

                         dirtyFlags2 |= 128;
                         setPendingValue(7);
                      }
                   } else if (animPhaseA == 128 && animPhaseB == 0) {
                      if (moveDelay == 2) {
                         --moveDelay;
                      }

                      setPendingValue(9);
                   } else if (animPhaseA == 1) {
                      // True unless the pair (animPhaseB, altKeyIndex) is (0, 8) or (8, 0). Any
                      // other pair records killCount once; those two pairs set isBoss and jump to
                      // state 7, but only in modes 0 and 1.
                      if ((animPhaseB != 0 || altKeyIndex != 8) && (animPhaseB != 8 || altKeyIndex != 0)) {
                         if (!hasMoreLevels) {
                            activeMask = 0;
                            hasMoreLevels = true;
                            killCount = animPhaseB;
                            if (killCount == 0) {
                               killCount = altKeyIndex;
                            }
                         }
                      } else if (!hasMoreLevels) {
                         hasMoreLevels = true;
                         if (gameMode == 0 || gameMode == 1) {
                            isBoss = true;
                            dirtyFlags2 |= 16384;
                            setPendingValue(7);
                         }
                      }
                   }
                }
             }
             break;
          case 7:
             if (event == 1) {
                loadNextSegment();
                checkLevelComplete();
                if (currentSegment == null) {
                   // -129 clears the 128 bit that state 6 set before it moved here. 279042 is
                   // 279040 + 2, so the boss result also adds bit 2.
                   if (isBoss && moveDelay == 1) {
                      dirtyFlags2 &= -129;
                      dirtyFlags2 |= 279042;
                      lastIndex2 = 195;
                   }

                   setPendingValue(-1);
                } else if (animPhaseA == 2) {
                   // In state 7, only phase 2 steps matter. animPhaseB 0 drops the 128 bit and
                   // goes to state 8, and 8 ends with bit 16.
                   if (animPhaseB == 0) {
                      dirtyFlags2 &= -129;
                      dirtyFlags2 |= 2;
                      if (moveDelay == 2) {
                         --moveDelay;
                      }

                      setPendingValue(8);
                   } else if (animPhaseB == 8) {
                      dirtyFlags2 |= 16;
                      setPendingValue(-1);
                   }
                }
             }
             break;
          case 8:
             if (event == 1) {
                loadNextSegment();
                if (currentSegment == null) {
                   // 262210 is 262144 + 64 + 2. Running out of steps in state 8 always gives this
                   // result, and an animPhaseB 8 step ends early with bit 16.
                   dirtyFlags2 |= 262210;
                   setPendingValue(-1);
                } else if (animPhaseA == 2 && animPhaseB == 8) {
                   dirtyFlags2 |= 16;
                   setPendingValue(-1);
                }
             }
             break;
          case 9:
             if (event == 1) {
                loadNextSegment();
                if (currentSegment == null) {
                   // 267842 is 262144 + 4096 + 1024 + 512 + 64 + 2. State 9 ends with the same
                   // lastIndex2 and lastValue as state 4 but adds the 262144 bit.
                   dirtyFlags2 |= 267842;
                   lastIndex2 = 189;
                   lastValue = 201;
                   setPendingValue(-1);
                } else if (animPhaseA == 2 && animPhaseB == 8) {
                   dirtyFlags2 |= 16;
                   setPendingValue(-1);
                }
             }
             break;
          case 11:
             if (event == 0) {
                // Entry setup for state 11. Both masks are cleared so the end-of-state test below
                // only counts steps taken inside this state.
                activeMask = 0;
                secondaryMask = 0;
                hasMoreLevels = false;
             } else if (event == 1) {
                loadNextSegment();
                checkLevelComplete();
                if (currentSegment == null) {
                   if (gameMode == 1 && (dirtyFlags2 & 262144) != 0) {
                      dirtyFlags2 |= 278528;
                   }

                   // The closing failure bits apply only when moveDelay is 1 and there is no boss.
                   // They need no phase 1 step, or one with both masks still empty; lastIndex2 is
                   // 197 when no phase 1 step was seen and 196 otherwise.
                   if (moveDelay == 1 && !isBoss && (!hasMoreLevels || activeMask == 0 && secondaryMask == 0)) {
                      dirtyFlags2 |= 279040;
                      if (!hasMoreLevels) {
                         lastIndex2 = 197;
                      } else {
                         lastIndex2 = 196;
                      }

                      if (gameMode == 1) {
                         dirtyFlags2 |= 1024;
                         lastValue = 639;
                      }
                   }

                   dirtyFlags2 |= 2;
                   setPendingValue(-1);
                } else {
                   if ((animPhaseA & 0x78) != 0) {
                      activeMask |= 1 << animPhaseB;
                   }

                   if (animPhaseA == 2) {
                      // Every phase 2 step is recorded here before it branches, so state 12 can
                      // later see which positions were touched.
                      secondaryMask |= 1 << animPhaseB;
                      if (animPhaseB == 0) {
                         if (moveDelay == 2) {
                            --moveDelay;
                         }

                         setPendingValue(14);
                      } else if (animPhaseB == 8 && gameMode != 5) {
                         setPendingValue(13);
                      } else if ((activeMasks[activeSide << 2] & 1 << animPhaseB) != 0) {
                         if (gameMode == 5) {
                            // Mode 5 only. A non-null anchor that is not this side's unit (loader
                            // for side 0, mainSprite for side 1) sets bit 2. A non-null anchor
                            // that does match clears bit 2 again.
                            if (activeSide == 0 && spriteSlots[animPhaseB].anchor != loader || activeSide == 1 && spriteSlots[animPhaseB].anchor != mainSprite) {
                               if (spriteSlots[animPhaseB].anchor != null) {
                                  dirtyFlags2 |= 2;
                               }
                            } else if (spriteSlots[animPhaseB].anchor != null && (dirtyFlags2 & 2) != 0) {
                               dirtyFlags2 &= -3;
                            }
                         }

                         dirtyFlags2 |= 8192;
                         setPendingValue(12);
                      } else {
                         setPendingValue(17);
                      }
                   } else if (animPhaseA == 128 && animPhaseB == 0) {
                      if (moveDelay == 2) {
                         --moveDelay;
                      }

                      setPendingValue(15);
                   } else if (animPhaseA == 1 && !hasMoreLevels) {
                      activeMask = 0;
                      hasMoreLevels = true;
                      // Only the first phase 1 step counts. animPhaseB 0 falls back to
                      // altKeyIndex, and isBoss is set when this side's second mask has no bit for
                      // that value. For example, mask 0b0110 with killCount 3 gives isBoss true.
                      killCount = animPhaseB;
                      if (killCount == 0) {
                         killCount = altKeyIndex;
                      }

                      isBoss = (activeMasks[(activeSide << 2) + 1] & 1 << killCount) == 0;
                      // A boss found when moveDelay is 1, or in any case in mode 0, adds the
                      // closing bits right away with lastIndex2 195. Mode 1 also adds 1024 with
                      // lastValue 639.
                      if (isBoss && (moveDelay == 1 || gameMode == 0)) {
                         dirtyFlags2 |= 279040;
                         lastIndex2 = 195;
                         if (gameMode == 1) {
                            dirtyFlags2 |= 1024;
                            lastValue = 639;
                         }

                         dirtyFlags2 |= 2;
                      }
                   }
                }
             }
             break;
          case 12:
             if (event == 1) {
                loadNextSegment();
                checkLevelComplete();
                if (currentSegment == null) {
                   // A boss at the end always adds bit 2. The failure bits with lastIndex2 195 are
                   // added only when moveDelay has come down to 1.
                   if (isBoss) {
                      if (moveDelay == 1) {
                         dirtyFlags2 |= 279040;
                         lastIndex2 = 195;
                         if (gameMode == 1) {
                            dirtyFlags2 |= 1024;
                            lastValue = 639;
                         }
                      }

                      dirtyFlags2 |= 2;
                   }

                   if (gameMode == 4) {
                      dirtyFlags2 |= 2;
                   }

                   setPendingValue(-1);
                } else {
                   if ((animPhaseA & 0x78) != 0) {
                      activeMask |= 1 << animPhaseB;
                   }

                   if (animPhaseA == 2) {
                      secondaryMask |= 1 << animPhaseB;
                      if (animPhaseB == 0) {
                         if (moveDelay == 2) {
                            --moveDelay;
                         }

                         setPendingValue(14);
                      } else if (animPhaseB == 8 && gameMode != 3 && gameMode != 6 && gameMode != 5) {
                         if ((secondaryMask & activeMasks[activeSide << 2] & -257) != 0) {
                            dirtyFlags2 |= 16;
                            setPendingValue(-1);
                         } else {
                            setPendingValue(13);
                         }
                      }
                   }
                }
             }
             break;
          case 13:
             if (event == 0) {
                // This is a plain assignment, not |=, so every bit left from earlier states is
                // discarded on entering state 13.
                dirtyFlags2 = 8192;
             } else if (event == 1) {
                loadNextSegment();
                if (currentSegment == null) {
                   if (gameMode == 1 && isLevelComplete) {
                      dirtyFlags2 |= 16;
                      setPendingValue(-1);
                   } else {
                      // At the end, follows parent links from firstCell. The first selectable cell
                      // that is not cameraSprite and whose layer is allowed by the side mask (or
                      // any such cell when isBoss) ends with bit 16. If none is found the result
                      // is bit 8.
                      for(GameObject cell = firstCell; cell != null; cell = cell.parent) {
                         if (isSelectable(cell) && cell != cameraSprite && ((activeMasks[activeSide << 2] & 1 << cell.layer) != 0 || isBoss)) {
                            dirtyFlags2 |= 16;
                            setPendingValue(-1);
                            return;
                         }
                      }

                      dirtyFlags2 |= 8;
                      setPendingValue(-1);
                   }
                } else if (animPhaseA == 2 && animPhaseB == 0) {
                   dirtyFlags2 |= 16;
                   setPendingValue(-1);
                } else if (animPhaseA == 2 && animPhaseB != 8) {
                   if ((1 << animPhaseB & activeMasks[activeSide << 2]) != 0) {
                      dirtyFlags2 |= 16;
                      setPendingValue(-1);
                   }
                }
             }
             break;
          case 14:
             if (event == 1) {
                loadNextSegment();
                if (currentSegment == null) {
                   // Mode 4 ends with only bit 2. Other modes add 262144 and 64, and bit 2 too
                   // unless the mode is 3 or 6.
                   if (gameMode == 4) {
                      dirtyFlags2 |= 2;
                      setPendingValue(-1);
                   } else {
                      dirtyFlags2 |= 262208;
                      if (gameMode != 3 && gameMode != 6) {
                         dirtyFlags2 |= 2;
                      }

                      setPendingValue(-1);
                   }
                } else if (animPhaseA == 2) {
                   if (animPhaseB == 8 && gameMode != 6 && gameMode != 5) {
                      dirtyFlags2 |= 16;
                      setPendingValue(-1);
                   } else if ((1 << animPhaseB & activeMasks[activeSide << 2]) != 0) {
                      dirtyFlags2 |= 8192;
                   }
                }
             }
             break;
          case 15:
             if (event == 1) {
                loadNextSegment();
                if (currentSegment == null) {
                   // 266752 is 262144 + 4096 + 512. Modes 3 and 6 add 16384 instead of the branch
                   // below. Mode 4 places playerSprite at the first two entries of attackPos for
                   // side 0 or of axisZ for side 1.
                   dirtyFlags2 |= 266752;
                   lastIndex2 = 189;
                   if (gameMode != 3 && gameMode != 6) {
                      dirtyFlags2 |= 2;
                      if (gameMode != 4) {
                         dirtyFlags2 |= 1088;
                         lastValue = 201;
                      } else if (activeSide == 0) {
                         playerSprite.setPosition(attackPos[0], attackPos[1]);
                      } else {
                         playerSprite.setPosition(axisZ[0], axisZ[1]);
                      }
                   } else {
                      dirtyFlags2 |= 16384;
                   }

                   setPendingValue(-1);
                } else {
                   if (animPhaseA == 2 && (1 << animPhaseB & activeMasks[activeSide << 2]) != 0) {
                      dirtyFlags2 |= 8192;
                   } else if (animPhaseA == 2 && animPhaseB == 8) {
                      dirtyFlags2 |= 16;
                      setPendingValue(-1);
                   }
                }
             }
             break;
          case 17:
             if (event == 1) {
                loadNextSegment();
                if (currentSegment == null) {
                   dirtyFlags2 |= 2;
                   setPendingValue(-1);
                } else {
                   if ((animPhaseA & 0x78) != 0) {
                      activeMask |= 1 << animPhaseB;
                   }

                   if (animPhaseA == 2) {
                      if (animPhaseB == 0) {
                         if (moveDelay == 2) {
                            --moveDelay;
                         }

                         setPendingValue(14);
                      } else if (animPhaseB == 8) {
                         // The test is on the fixed bit 8, so the result depends only on whether
                         // this side's first mask allows position 8: allowed gives bit 8 and not
                         // allowed gives bit 16.
                         if ((1 << animPhaseB & activeMasks[activeSide << 2]) != 0) {
                            dirtyFlags2 |= 8;
                         } else {
                            dirtyFlags2 |= 16;
                         }

                         setPendingValue(-1);
                      } else {
                         // Any other position adds 8192 and moves to state 12 only when the side
                         // mask allows it; otherwise the state keeps waiting.
                         dirtyFlags2 |= 8192;
                         if ((1 << animPhaseB & activeMasks[activeSide << 2]) != 0) {
                            setPendingValue(12);
                         }
                      }
                   }
                }
             }
             break;
          case 18:
             if (event == 0) {
                // Entry setup for state 18. The validation flags and both message strings start
                // clear, so a message from an earlier run is not shown again.
                hasValidated = false;
                hasError = false;
                hasCheckedRetreat = false;
                messageText1 = null;
                messageText2 = null;
             } else if (event == 1) {
                loadNextSegment();
                // A completed level that is not finished ends state 18 at once as a failure (512
                // and 16) with code 2154, using up one attempt.
                if (isLevelComplete && !hasFinished) {
                   dirtyFlags2 |= 528;
                   lastIndex2 = 2154;
                   --attemptCount;
                   setPendingValue(-1);
                } else if (currentSegment == null) {
                   // Every end of state 18 uses up one attempt, so attemptCount is lower by at
                   // least one after each run.
                   --attemptCount;
                   int placedCount = 0;
                   // first required slot that is still empty: -1 / 16 when there is none
                   int missingSlot = -1;
                   int firstEmpty = 16;
                   // A non-zero heroHp is a bitmask of slots that must be placed, and the scan
                   // finds the first one that is still empty. With zero, the code counts the slots
                   // that are both placed and alive and compares that with requiredCount.
                   if (heroHp != 0) {
                      for(int j = 0; j < 16; ++j) {
                         if ((heroHp & 1 << j) != 0 && !spriteSlots[j].placed) {
                            missingSlot = j;
                            firstEmpty = j;
                            break;
                         }
                      }
                   } else {
                      for(int j = 0; j < 16; ++j) {
                         if (spriteSlots[j].placed && spriteSlots[j].alive) {
                            ++placedCount;
                         }
                      }
                   }

                   if (heroHp == 0) {
                      // Counting mode succeeds with bit 8 once enough slots are filled. Otherwise
                      // it fails with 2155 when no attempts remain, or when recovering without a
                      // validated step.
                      if (placedCount >= requiredCount) {
                         dirtyFlags2 |= 8;
                      } else if (attemptCount == 0) {
                         dirtyFlags2 |= 512;
                         lastIndex2 = 2155;
                         dirtyFlags2 |= 16;
                      } else if (!hasValidated && isRecovering) {
                         dirtyFlags2 |= 512;
                         if (countBits(heroHp) > 1) {
                            lastIndex2 = 2155;
                         } else {
                            lastIndex2 = 2151;
                            messageText1 = getItemLabel(missingSlot);
                         }

                         dirtyFlags2 |= 16;
                      }
                   } else if (firstEmpty == 16 && !hasError) {
                      if (!hasValidated) {
                         dirtyFlags2 |= 512;
                         if (requiredCount <= 1 && countBits(heroHp) <= 1) {
                            lastIndex2 = 2151;
                            messageText1 = getItemLabel(missingSlot);
                         } else {
                            lastIndex2 = 2155;
                         }

                         dirtyFlags2 |= 16;
                      } else {
                         dirtyFlags2 |= 8;
                      }
                   } else if (attemptCount == 0 && !hasError) {
                      dirtyFlags2 |= 512;
                      if (requiredCount <= 1 && countBits(heroHp) <= 1) {
                         lastIndex2 = 2151;
                         messageText1 = getItemLabel(missingSlot);
                      } else {
                         lastIndex2 = 2155;
                      }

                      dirtyFlags2 |= 16;
                   } else if (!hasValidated && isRecovering) {
                      dirtyFlags2 |= 512;
                      if (requiredCount <= 1 && countBits(heroHp) <= 1) {
                         lastIndex2 = 2151;
                         messageText1 = getItemLabel(missingSlot);
                      } else {
                         lastIndex2 = 2155;
                      }

                      dirtyFlags2 |= 16;
                   }

                   setPendingValue(-1);
                } else {
                   // A phase 2 step on a required slot (or on any slot when heroHp is 0) must
                   // carry the unit named by inventory. A mismatch fails at once with code 2146,
                   // and a match marks the run as validated.
                   if (animPhaseA == 2 && (heroHp == 0 || (1 << animPhaseB & heroHp) != 0)) {
                      if (inventory[animPhaseB] != -1 && currentSegment[0].anchor != allUnits[inventory[animPhaseB]]) {
                         hasError = true;
                         dirtyFlags2 |= 512;
                         lastIndex2 = 2146;
                         messageText1 = getItemLabel(animPhaseB);
                         dirtyFlags2 |= 16;
                         --attemptCount;
                         setPendingValue(-1);
                         return;
                      }

                      hasValidated = true;
                   }

                   // From here the first matching rule wins. Each failure adds 512 and 16, sets
                   // its own lastIndex2 code and label, uses up one attempt and ends the state:
                   // 1024 steps when not allowed, locked slots, animPhaseA 128 on slot 0, and
                   // blocked slots.
                   if (!allowSpecialKey && animPhaseA == 1024) {
                      dirtyFlags2 |= 512;
                      lastIndex2 = 2153;
                      messageText1 = getItemLabel(animPhaseB);
                      dirtyFlags2 |= 16;
                      --attemptCount;
                      setPendingValue(-1);
                   } else if (animPhaseA == 2 && (lockedMask & 1 << animPhaseB) != 0) {
                      dirtyFlags2 |= 512;
                      lastIndex2 = 2144;
                      messageText1 = getItemLabel(animPhaseB);
                      dirtyFlags2 |= 16;
                      --attemptCount;
                      setPendingValue(-1);
                   } else if (animPhaseA == 128 && animPhaseB == 0) {
                      dirtyFlags2 |= 512;
                      lastIndex2 = 2152;
                      messageText1 = getItemLabel(animPhaseB);
                      dirtyFlags2 |= 16;
                      --attemptCount;
                      setPendingValue(-1);
                   } else if ((animPhaseA & 0x78) != 0 && (currentSegment[1].flagF || animPhaseB == 0) && (blockedMask & 1 << animPhaseB) != 0) {
                      dirtyFlags2 |= 512;
                      lastIndex2 = 2147;
                      messageText1 = getItemLabel(animPhaseB);
                      dirtyFlags2 |= 16;
                      --attemptCount;
                      setPendingValue(-1);
                   } else if (animPhaseA == 1) {
                      // A heroLevel of 15 skips this check. Otherwise both animPhaseB and
                      // altKeyIndex need their bits set. For example, heroLevel 5 (bits 0 and 2)
                      // with animPhaseB 2 and altKeyIndex 1 fails with code 2145 and names slot 1.
                      if (heroLevel != 15 && ((heroLevel & 1 << animPhaseB) == 0 || (heroLevel & 1 << altKeyIndex) == 0)) {
                         dirtyFlags2 |= 512;
                         lastIndex2 = 2145;
                         if ((1 << animPhaseB & heroLevel) == 0) {
                            slot = animPhaseB;
                         } else {
                            slot = altKeyIndex;
                         }

                         messageText1 = getItemLabel(slot);
                         dirtyFlags2 |= 16;
                         --attemptCount;
                         setPendingValue(-1);
                         return;
                      }

                      // A pair where one value is in pieceMaskB and the other in pieceMaskC fails
                      // with code 2150, in either order. Both labels are filled, with the
                      // pieceMaskB side first.
                      if ((pieceMaskB & 1 << animPhaseB) != 0 && (pieceMaskC & 1 << altKeyIndex) != 0) {
                         dirtyFlags2 |= 512;
                         lastIndex2 = 2150;
                         messageText1 = getItemLabel(animPhaseB);
                         messageText2 = getItemLabel(altKeyIndex);
                         dirtyFlags2 |= 16;
                         --attemptCount;
                         setPendingValue(-1);
                         return;
                      }

                      if ((pieceMaskB & 1 << altKeyIndex) != 0 && (pieceMaskC & 1 << animPhaseB) != 0) {
                         dirtyFlags2 |= 512;
                         lastIndex2 = 2150;
                         messageText1 = getItemLabel(altKeyIndex);
                         messageText2 = getItemLabel(animPhaseB);
                         dirtyFlags2 |= 16;
                         --attemptCount;
                         setPendingValue(-1);
                         return;
                      }

                      // Checked once per run while forcedSide is non-zero. If either value is 0,
                      // the other must equal forcedSide. For example, forcedSide 5 with animPhaseB
                      // 0 and altKeyIndex 3 fails with 2148, while two non-zero values pass.
                      if (forcedSide != 0 && !hasCheckedRetreat) {
                         if ((animPhaseB != 0 || altKeyIndex == forcedSide) && (altKeyIndex != 0 || animPhaseB == forcedSide)) {
                            hasCheckedRetreat = true;
                         } else {
                            dirtyFlags2 |= 512;
                            lastIndex2 = 2148;
                            messageText1 = getItemLabel(forcedSide);
                            dirtyFlags2 |= 16;
                            --attemptCount;
                            setPendingValue(-1);
                            return;
                         }
                      }
                   }
                }
             }
             break;
          case 21:
             if (event == 0) {
                isBoss = false;
                hasMoreLevels = false;
                // The second assignment wins, so entering state 21 leaves dirtyFlags2 exactly
                // 8192.
                dirtyFlags2 = 0;
                dirtyFlags2 = 8192;
             } else if (event == 1) {
                loadNextSegment();
                if (currentSegment == null) {
                   // cooldown decides which placed slot means success (bit 8) rather than failure
                   // (bit 16). A value of 4 checks slot 1 and 5 checks slot 9. Other values check
                   // slot 3, and 1 also needs slot 9.
                   if (cooldown == 4) {
                      if (!spriteSlots[1].placed) {
                         dirtyFlags2 |= 16;
                      } else {
                         dirtyFlags2 |= 8;
                      }
                   } else if (cooldown == 5) {
                      if (!spriteSlots[9].placed) {
                         dirtyFlags2 |= 16;
                      } else {
                         dirtyFlags2 |= 8;
                      }
                   } else if (spriteSlots[3].placed && (cooldown != 1 || spriteSlots[9].placed)) {
                      dirtyFlags2 |= 8;
                   } else {
                      dirtyFlags2 |= 16;
                   }

                   setPendingValue(-1);
                } else if (cooldown != 2 && animPhaseA == 256) {
                   dirtyFlags2 |= 16;
                   setPendingValue(-1);
                } else if ((cooldown != 1 || animPhaseB == 1) && (cooldown == 2 || cooldown == 1) || animPhaseA != 1 || animPhaseB == 3 || hasMoreLevels || cooldown >= 4) {
                   // With cooldown 2, every step that is not immediately failed fails here until
                   // isLevelComplete becomes true.
                   if (cooldown == 2 && !isLevelComplete) {
                      isLevelComplete = false;
                      dirtyFlags2 |= 16;
                      setPendingValue(-1);
                   } else if (animPhaseA == 2 && animPhaseB == 0) {
                      dirtyFlags2 |= 16;
                      setPendingValue(-1);
                   } else if (animPhaseA == 128 && animPhaseB == 0) {
                      dirtyFlags2 |= 16;
                      setPendingValue(-1);
                   } else if (animPhaseA == 1) {
                      hasMoreLevels = true;
                   }
                } else {
                   dirtyFlags2 |= 16;
                   setPendingValue(-1);
                }
             }
             break;
          case 22:
             if (event == 0) {
                dragStartY = 0;
                dirtyFlags2 |= 8192;
             } else if (event == 1) {
                loadNextSegment();
                if (currentSegment == null) {
                   // dragStartY counts the steps in the 0x78 group on position 0. Only counts of 1
                   // to 3 lead to a comparison; 0 or 4 and above go to the fixed result in the
                   // else branch.
                   if (dragStartY > 0 && dragStartY < 4) {
                      if (canAttack) {
                         dirtyFlags2 &= -2049;
                         GameObject own;
                         GameObject other;
                         // sideOrder decides which of playerSprite and cameraSprite is compared as
                         // this side's unit. With 0, playerSprite is own.
                         if (sideOrder == 0) {
                            own = playerSprite;
                            other = cameraSprite;
                         } else {
                            own = cameraSprite;
                            other = playerSprite;
                         }

                         // 1: first unit first, 0: second unit first, -1: draw
                         int result;
                         // A larger own screenY wins with result 1 and a smaller one gives result
                         // 0. In both cases anchorB equal to 13 selects lastIndex2 263 instead of
                         // 262, and equal positions give a draw with code 264.
                         if (own.screenY > other.screenY) {
                            dirtyFlags2 |= 1546;
                            if (anchorB[lastPlayer] == 13) {
                               lastIndex2 = 263;
                            } else {
                               lastIndex2 = 262;
                            }

                            lastValue = 267;
                            if (activeSide == 1 && slotStates[activeSide] == -1) {
                               dirtyFlags2 &= -3;
                            }

                            result = 1;
                         } else if (own.screenY < other.screenY) {
                            dirtyFlags2 |= 1544;
                            if (anchorB[activeSide] == 13) {
                               lastIndex2 = 263;
                            } else {
                               lastIndex2 = 262;
                            }

                            lastValue = 267;
                            if (activeSide == 1) {
                               dirtyFlags2 |= 2;
                            }

                            if (gameMode2 == 6 || gameMode2 == 2) {
                               queueMessage(1025);
                            }

                            if (animIndex == 1) {
                            }

                            result = 0;
                         } else {
                            // 3618 is 2048 + 1024 + 512 + 32 + 2. A draw keeps bit 2048, while the
                            // two decisive results clear it before they are set.
                            dirtyFlags2 |= 3618;
                            lastIndex2 = 264;
                            lastValue = 268;
                            result = -1;
                         }

                         // Mode 5 only, and not on a draw. The winner by result becomes loader and
                         // the other unit mainSprite, with allUnits[0] first when result is 1.
                         if (gameMode == 5 && result != -1) {
                            if (result == 1) {
                               loader = allUnits[0];
                               mainSprite = allUnits[1];
                            } else {
                               loader = allUnits[1];
                               mainSprite = allUnits[0];
                            }
                         }
                      } else {
                         // Without canAttack there is no comparison. 2050 is 2048 + 2, and bit
                         // 2048 is left set.
                         dirtyFlags2 |= 2050;
                      }

                      setPendingValue(-1);
                   } else {
                      // Counts outside 1 to 3 give codes 265 and 269. In mode 5, loader follows
                      // activeSide instead of a comparison result.
                      dirtyFlags2 |= 1546;
                      lastIndex2 = 265;
                      lastValue = 269;
                      dirtyFlags2 &= -2049;
                      if (gameMode == 5) {
                         if (activeSide == 0) {
                            loader = allUnits[0];
                            mainSprite = allUnits[1];
                         } else {
                            loader = allUnits[1];
                            mainSprite = allUnits[0];
                         }
                      }

                      setPendingValue(-1);
                   }
                } else if ((animPhaseA & 0x78) != 0 && animPhaseB == 0) {
                   ++dragStartY;
                }
             }
             break;
          case 23:
             if (event == 0) {
                doneMask2 = 0;
                isBoss = false;
                hasMoreLevels = false;
             } else if (event == 1) {
                loadNextSegment();
                // When not loaded, running out of steps ends with code 197. A step on position 0
                // with animPhaseA 2 or 128 ends with lastValue 203, and otherwise a missing sprite
                // for this side is added.
                if (!loaded) {
                   if (currentSegment == null) {
                      dirtyFlags2 |= 49666;
                      lastIndex2 = 197;
                      setPendingValue(-1);
                      return;
                   }

                   if (animPhaseB == 0 && (animPhaseA == 2 || animPhaseA == 128)) {
                      lastValue = 203;
                      dirtyFlags2 |= 17475;
                      setPendingValue(-1);
                      return;
                   }

                   if (slotStates[activeSide] == -1) {
                      addSpriteAt(200, 120, TileMap.REWARD_NONE[1], TileMap.REWARD_NONE[0]);
                   }
                } else {
                   // When loaded, running out adds 16896 and code 197 only outside AI mode, and
                   // always adds bit 2. Phase 2 or 128 on position 0 hands over to state 25.
                   if (currentSegment == null) {
                      if (!isAiMode) {
                         dirtyFlags2 |= 16896;
                         lastIndex2 = 197;
                      }

                      dirtyFlags2 |= 2;
                      setPendingValue(-1);
                      return;
                   }

                   if (animPhaseA == 2 && animPhaseB == 0) {
                      dirtyFlags2 |= 64;
                      setPendingValue(25);
                      return;
                   }

                   if (animPhaseA == 128 && animPhaseB == 0) {
                      lastIndex2 = 189;
                      dirtyFlags2 |= 512;
                      setPendingValue(25);
                      return;
                   }
                }

                // Both branches reach this when they do not return. A phase 1 step records
                // killCount (0 falls back to altKeyIndex). AI mode or the default key goes to
                // state 24; anything else marks a boss and goes to state 25.
                if (animPhaseA == 1) {
                   hasMoreLevels = true;
                   killCount = animPhaseB;
                   if (killCount == 0) {
                      killCount = altKeyIndex;
                   }

                   if (isAiMode || killCount == defaultKey) {
                      setPendingValue(24);
                      return;
                   }

                   isBoss = true;
                   setPendingValue(25);
                } else if (animPhaseA == 2 && animPhaseB == 9 && isAiMode) {
                   doneMask2 |= 1 << animPhaseB;
                   capturedFlag = true;
                }
             }
             break;
          case 24:
             if (event == 0) {
                // Entry setup for state 24. It sets lastIndex2 99 and adds 16898, which is 16384 +
                // 512 + 2. Steps below may clear those bits again with -17921.
                lastIndex2 = 99;
                activeMask = 0;
                dirtyFlags2 |= 16898;
             } else if (event == 1) {
                loadNextSegment();
                if (currentSegment == null) {
                   if (doneMask2 == 0) {
                      if (!loaded) {
                         // Counts activeMask bits 1 to 16, leaving out bit 0. For example,
                         // activeMask 0b10110 has bits 1, 2 and 4 set, giving 3, which is below 4
                         // and so ends with 17411 (16384 + 1024 + 2 + 1) and lastValue 203.
                         int bits = 0;

                         for(int bit = 1; bit <= 16; ++bit) {
                            bits += activeMask >> bit & 1;
                         }

                         if (bits < 4) {
                            dirtyFlags2 |= 17411;
                            lastValue = 203;
                            setPendingValue(-1);
                            return;
                         }

                         dirtyFlags2 &= -17921;
                         dirtyFlags2 |= 2;
                         setPendingValue(-1);
                         return;
                      }

                      // When loaded, an empty activeMask outside AI mode keeps the failure bits
                      // and sets code 196. Otherwise -17921 clears the 16384, 1024 and 512 bits,
                      // and bit 2 is always added.
                      if (activeMask == 0 && !isAiMode) {
                         dirtyFlags2 |= 16896;
                         lastIndex2 = 196;
                      } else {
                         dirtyFlags2 &= -17921;
                      }

                      dirtyFlags2 |= 2;
                      setPendingValue(-1);
                      return;
                   }

                   // Bit 9 of doneMask2 means position 9 was reached. Outside AI mode that gives
                   // success (bit 8) with bit 2 cleared; in AI mode it only sets capturedFlag.
                   if ((doneMask2 >> 9 & 1) != 0) {
                      if (!isAiMode) {
                         dirtyFlags2 |= 8;
                         dirtyFlags2 &= -3;
                      } else {
                         capturedFlag = true;
                      }
                   } else {
                      // Without bit 9, reaching defaultKey adds 131072. doneMask2 is then reset,
                      // so the next run of state 23 starts clean.
                      if ((doneMask2 >> defaultKey & 1) != 0) {
                         dirtyFlags2 |= 131072;
                      }

                      doneMask2 = 0;
                      if (!isAiMode) {
                         dirtyFlags2 &= -3;
                      }
                   }

                   dirtyFlags2 &= -17921;
                   setPendingValue(-1);
                } else if (animPhaseA == 2 && animPhaseB == 0) {
                   // -1537 clears the 1024 and 512 bits before a position 0 step sets 64 and moves
                   // to state 25.
                   dirtyFlags2 &= -1537;
                   dirtyFlags2 |= 64;
                   setPendingValue(25);
                } else if (animPhaseA == 2 && animPhaseB != 0) {
                   // Other phase 2 positions are recorded in doneMask2 and clear the 512 bit.
                   // Steps in the 0x78 group add to activeMask and clear the 16384, 1024 and 512
                   // bits.
                   doneMask2 |= 1 << animPhaseB;
                   dirtyFlags2 &= -513;
                } else if ((animPhaseA & 0x78) != 0) {
                   activeMask |= 1 << animPhaseB;
                   dirtyFlags2 &= -17921;
                }
             }
             break;
          case 25:
             if (event == 0) {
                dirtyFlags2 |= 16384;
             } else if (event == 1) {
                loadNextSegment();
                if (currentSegment == null) {
                   if (doneMask2 == 0) {
                      if (!loaded) {
                         int bits = 0;

                         for(int bit = 1; bit <= 16; ++bit) {
                            bits += activeMask >> bit & 1;
                         }

                         // Same fewer-than-four test as state 24. Here bit 512 and code 190 are
                         // added only when 512 is not already set, so an earlier lastIndex2 such
                         // as 189 from state 23 is kept.
                         if (bits < 4) {
                            dirtyFlags2 |= 17411;
                            lastValue = 203;
                            if ((dirtyFlags2 & 512) == 0) {
                               dirtyFlags2 |= 512;
                               lastIndex2 = 190;
                            }

                            setPendingValue(-1);
                            return;
                         }
                      }

                      dirtyFlags2 |= 2;
                   } else if ((doneMask2 >> 9 & 1) != 0) {
                      capturedFlag = true;
                      dirtyFlags2 |= 2;
                      dirtyFlags2 &= -1025;
                   } else {
                      if ((doneMask2 >> defaultKey & 1) != 0 || !loaded) {
                         dirtyFlags2 |= 131072;
                      }

                      doneMask2 = 0;
                      dirtyFlags2 |= 2;
                   }

                   setPendingValue(-1);
                } else if (animPhaseA == 2 && animPhaseB != 0) {
                   doneMask2 |= 1 << animPhaseB;
                } else if ((animPhaseA & 0x78) != 0) {
                   activeMask |= 1 << animPhaseB;
                }
             }
             break;
          case 26:
             if (event == 1) {
                loadNextSegment();
                // Called on every step before the end check, so the scores are also updated on the
                // step that finishes state 26.
                updateScores(false);
                if (currentSegment == null) {
                   setPendingValue(-1);
                } else if (flagA3) {
                   setPendingValue(14);
                } else {
                   // A phase 2 step on any position but 0 goes to state 12 with 8192 added. An
                   // animPhaseA 128 step, including phase 2 on position 0 falling through, goes to
                   // state 15.
                   if (animPhaseA == 2) {
                      secondaryMask |= 1 << animPhaseB;
                      if (animPhaseB != 0) {
                         dirtyFlags2 |= 8192;
                         setPendingValue(12);
                         return;
                      }
                   }

                   if (animPhaseA == 128) {
                      setPendingValue(15);
                   }
                }
             }
             break;
          case 27:
             if (event == 0) {
                // Entry setup for state 27. Only secondaryMask is cleared; activeMask and
                // hasMoreLevels keep whatever earlier states left.
                secondaryMask = 0;
             } else if (event == 1) {
                loadNextSegment();
                if (currentSegment == null) {
                   dirtyFlags2 |= 2;
                   setPendingValue(-1);
                } else {
                   if (animPhaseA == 2) {
                      secondaryMask |= 1 << animPhaseB;
                      if (animPhaseB == 0) {
                         setPendingValue(14);
                         return;
                      }

                      // Positions 1 to 7 clear centerFlag, but only for side 0. Position 8 goes to
                      // state 13, and every other position goes on to state 12.
                      if (animPhaseB < 8) {
                         if (activeSide == 0) {
                            centerFlag = false;
                         }
                      } else if (animPhaseB == 8) {
                         setPendingValue(13);
                         return;
                      }

                      if ((1 << animPhaseB & activeMasks[activeSide << 2]) != 0) {
                         dirtyFlags2 |= 8192;
                      }

                      setPendingValue(12);
                   } else if (animPhaseA == 128 && animPhaseB == 0) {
                      dirtyFlags2 |= 2;
                   } else if (animPhaseA == 1 && !hasMoreLevels) {
                      killCount = animPhaseB;
                      if (killCount == 0) {
                         killCount = altKeyIndex;
                      }
                   }
                }
             }
             break;
          case 28:
             if (event == 1) {
                loadNextSegment();
                if (currentSegment == null) {
                   setPendingValue(-1);
                } else if (activeCount == 9) {
                   isTimerRunning = false;
                   dirtyFlags2 |= 8;
                   if (elapsedTime < 180000L) {
                      queueMessage(1043);
                   }

                   if (animIndex == 3 && elapsedTime < 180000L) {
                   }

                   setPendingValue(-1);
                } else if (flagA3) {
                   // Each flagA3 step adds 15000 to elapsedTime and sets bonusTime 2000 past the
                   // new total. For example, 30000 becomes 45000 with bonusTime 47000. It then
                   // moves to state 14.
                   elapsedTime += 15000L;
                   bonusTime = elapsedTime + 2000L;
                   setPendingValue(14);
                } else {
                   if (animPhaseA == 2) {
                      secondaryMask |= 1 << animPhaseB;
                      if (animPhaseB != 0) {
                         dirtyFlags2 |= 8192;
                         setPendingValue(12);
                         return;
                      }
                   }

                   // An animPhaseA 128 step adds the same 15000 and sets bonusTime the same way as
                   // the flagA3 path, but moves to state 15 instead.
                   if (animPhaseA == 128) {
                      elapsedTime += 15000L;
                      bonusTime = elapsedTime + 2000L;
                      setPendingValue(15);
                   }
                }
             }
             break;
          default:
             break;
       }
    }
 }
