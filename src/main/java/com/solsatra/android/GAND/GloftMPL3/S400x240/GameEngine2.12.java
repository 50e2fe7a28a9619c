/*
 * Runs the per-update board logic and three menu screens, all through static fields shared across
 * the class. updateBoard reads the bit flags in dirtyFlags2, which endTurn and checkLevelComplete
 * set, and acts on them. It marks pieces that left the bounds, counts repeated faults per side,
 * rebuilds the level, applies scoring and masks, and queues messages. The menu handlers take a
 * phase argument: 0 sets the screen up, 1 handles input, 2 redraws when needed, and 4 and 5 clear
 * or release the selection. activeSide is 0 or 1, and 1 - activeSide always means the other side.
 */
package com.solsatra.android.GAND.GloftMPL3.S400x240;

// One part of the GameEngine2 class: the board update step, three menu screen handlers,
// and the end-of-turn and level-completion checks. Its other members are declared in the other parts.
public final class GameEngine2 extends GameEngine implements FixedPointConstants, MathConstants, MapConstants, LayoutConstants {
	static int gameMode;

	private static int difficulty;

	static byte[] packedData;

	static int count = 0;

	static GameObject mainSprite;

	static GameObject playerSprite;

	static int activeSide = 0;

	static boolean paused;

	static boolean isActive;

	static boolean loaded;
	private static int lastState;

	private static String titleText;

	private static String subtitleText;

	private static String countText;

	/**
	 * Item ids for the help list; runHelpScreen matches the selected itemFlags entry against these
	 * same values.
	 */
	private static int[] bonusIds = {183, 184, 67, 2};

	static int[][] animFrames;

	private static String footerText2;

	private static int[] itemFlags;
	/**
	 * Item ids for the option list: 174 and 175 step the choice, 2 goes back, and 4 or 376
	 * confirm.
	 */
	private static int[] lockIds = {2, 4, 174, 175, 376};

	static int[][] layoutTable;

	private static int selectedIndex2;
	private static int menuId;
	private static int gameMode2;
	private static int nextSide;
	private static int lastScreen;
	/**
	 * Bit set read by updateBoard; bit 1 rebuilds the level, bit 2 hands over the turn, and 0x200
	 * and 0x400 queue the message ids held in lastIndex2 and lastValue.
	 */
	private static int dirtyFlags2;
	/**
	 * One bit per slot 0..15, set once a slot's piece is found outside the bounds so it is not
	 * counted again.
	 */
	private static int doneMask2;
	private static int activeMask;
	private static int comboCount;
	private static int dragX;
	private static int dragY;
	private static int comboCount3;
	private static GameObject firstCell;
	private static boolean isBusy;
	private static boolean capturedFlag;
	private static boolean canMove;
	private static boolean isLevelComplete;
	private static boolean isLocked;
	private static int currentTrack;
	private static int lastIndex2;
	private static int lastValue;
	private static int altStageA;
	private static int altStageB;
	private static boolean flipped3;
	private static int moveDelay;
	private static boolean hasMoreLevels;
	private static boolean isBoss;
	private static boolean isBonusPending;
	private static boolean isAiMode;
	private static boolean isBurning;
	private static int defaultKey;
	private static int lastPlayer;
	private static int idleCounter;
	private static boolean comboLocked;
	private static boolean awaitingSelection;
	private static int cursorMin;
	private static int cursorCol;
	private static boolean needsRedraw2;

	private static int[] cameraPos;

	private static int counterA = 0;

	private static int counterB = 0;

	private static int counterC = 0;

	private static int bestWins = 0;
	private static int bestLosses = 0;
	private static int counterF = 0;
	private static int counterG = 0;
	private static int counterH = 0;

	private static boolean flagA3;

	static int pendingCount;
	/**
	 * Four ints per side, starting at index side << 2; entry +0 is tested against object layers
	 * and entry +1 holds a single layer bit.
	 */
	private static int[] activeMasks;
	/**
	 * Per-side count of consecutive updates that carried the fault bit.
	 */
	private static int[] bufferB;
	private static GameObject[] spriteSlots;
	static GameObject[] allUnits;

	private static boolean clearTimers;

	static int[] slotStates;

	private static int[] quadA;

	/**
	 * Must run once per update; moveDelay drops by one on every call and gates advanceTurn further
	 * down.
	 */
	private static void updateBoard() {
		int currentIndex = activeSide;
		moveDelay--;
		// The bounds scan runs only when no rebuild is pending and canMove, the value left by the
		// previous call, allows it.
		if(!((dirtyFlags2 & 1) != 0) && canMove) {
			boolean flag = false;

			// Walks slots from 15 down to 0, so slot 0 is tested last.
			for (int i = 15; i >= 0; i--) {
				// Only loose pieces count: slots already marked in doneMask2, attached to an
				// anchor, or already placed are skipped.
				if (((doneMask2 >> i) & 1) == 0 && (spriteSlots[i].anchor == null && !spriteSlots[i].placed))
					if ((spriteSlots[i].posX - TileMap.HALF_COLLISION_RADIUS) < 2015232 - TileMap.EDGE_MARGIN
							|| (spriteSlots[i].posX + TileMap.HALF_COLLISION_RADIUS) > 6684672 + TileMap.EDGE_MARGIN
							|| (-spriteSlots[i].posY + TileMap.HALF_COLLISION_RADIUS) < 2015232 - TileMap.EDGE_MARGIN
							|| (-spriteSlots[i].posY - TileMap.HALF_COLLISION_RADIUS) > 11091968 + TileMap.EDGE_MARGIN) {
						// Slot 0 always sets isBusy; with 0x1000 set it is not marked, and flag is
						// reset to false, which also drops any marks from slots 15..1 in this
						// call.
						if (i == 0) {
							isBusy = true;
							if ((dirtyFlags2 & 0x1000) != 0) {
								flag = false;
								continue;
							}
						}
						doneMask2 |= 1 << i;
						capturedFlag = true;
						flag = true;
					}
			}

			if (flag) {
				// 0x4200 raises the fault bit 0x4000 and the message bit 0x200 with message 275;
				// bit 2 passes the turn except when gameMode2 is 4.
				dirtyFlags2 |= 0x4200;
				if (gameMode2 != 4)
					dirtyFlags2 |= 2;
				lastIndex2 = 275;
			}
		}
		// The fault bit depends on the mode: 0x4000 in mode 2 and 0x40000 in mode 5.
		if (((dirtyFlags2 & 0x4000) != 0 && gameMode == 2)
				|| ((dirtyFlags2 & 0x40000) != 0 && gameMode == 5)) {
			isBusy = true;
			// The third consecutive fault (count 3) queues 199 and 206 and sets 0x10, so
			// currentTrack becomes the other side below when canMove holds.
			if (++bufferB[currentIndex] == 3) {
				lastIndex2 = 199;
				lastValue = 206;
				dirtyFlags2 |= 0x610;
				dirtyFlags2 |= 0x200;
				dirtyFlags2 |= 0x400;
			} else {
				if (!((dirtyFlags2 & 0x40) != 0)) {
					// Picks the first matching message: 190 with fewer than 4 counted players
					// before loading, then 194, 197, 196, and 100 as the fallback.
					if (!loaded && gameMode == 2 && countActivePlayers() < 4)
						lastIndex2 = 190;
					else if (isBoss)
						lastIndex2 = 194;
					else if (!hasMoreLevels)
						lastIndex2 = 197;
					else if (activeMask == 0)
						lastIndex2 = 196;
					else
						lastIndex2 = 100;
					dirtyFlags2 |= 0x200;
				}
				// On the second consecutive fault, when this side's slot state is -1, the
				// alternate stage pair 589/590 is set.
				if (bufferB[currentIndex] == 2
						&& slotStates[activeSide] == -1) {
					altStageB = 590;
					altStageA = 589;
				}
			}
		} else
			bufferB[currentIndex] = 0;
		if ((dirtyFlags2 & 0x10000) != 0)
			isLevelComplete = false;
		if (canMove) {
			if ((dirtyFlags2 & 8) != 0)
				currentTrack = activeSide;
			if ((dirtyFlags2 & 0x10) != 0)
				currentTrack = 1 - activeSide;
		}
		if ((dirtyFlags2 & 0x20) != 0)
			currentTrack = -1;
		// The rebuild path runs on bit 1, or on 0x10000 while not yet loaded.
		if ((dirtyFlags2 & 1) != 0 || (!loaded && (dirtyFlags2 & 0x10000) != 0)) {
			sendEvent(15, 3);
			loaded = false;
			if (gameMode == 1 || gameMode == 3 || gameMode == 6
					|| gameMode == 5)
				flipped3 = true;
			isBusy = true;
			isLocked = true;
			int[] objectPos = { playerSprite.posX, playerSprite.posY };
			// The done state is read before initLevel so it survives the rebuild.
			boolean objectDone = playerSprite.done;
			if (gameMode == 0) {
				setDefaultPalette();
				initLevel();
			} else if (gameMode == 1) {
				initLevel();
			} else if (gameMode == 2) {
				initLevel();
			} else if (gameMode == 3) {
				// In mode 3 the five record counters are zeroed only when counterB equals counterC
				// and both are nonzero.
				if (counterB == counterC
						&& counterB != 0) {
					bestWins = 0;
					bestLosses = 0;
					counterF = 0;
					counterG = 0;
					counterH = 0;
				}
				initLevel();
			} else if (gameMode == 5) {
				initLevel();
			} else if(gameMode == 4) {
            	initLevel();
            } else if (gameMode == 6) {
				initLevel();
			}

			animateIdleSprites();
			// The selection is cleared if the sprite was done before the rebuild, or if the
			// rebuild came from 0x10000 alone and not from bit 1.
			if (objectDone)
				playerSprite.selected = false;

			if (!((dirtyFlags2 & 1) != 0))
				playerSprite.selected = false;

			playerSprite.update();
		}
		if ((dirtyFlags2 & 0x40) != 0 || (dirtyFlags2 & 0x4000) != 0) {
			if (gameMode == 1 || gameMode == 3 || gameMode == 6
					|| gameMode == 5)
				flipped3 = true;
			isBusy = true;
			// clearTimers is only ever set true in the code shown here; once set, it makes both
			// this reset and the mode 1 messages at the end apply.
			if ((dirtyFlags2 & 0x1000) != 0)
				clearTimers = true;
			if ((dirtyFlags2 & 0x40) != 0
					&& (dirtyFlags2 & 0x10000) == 0)
				clearTimers = true;
			if (clearTimers) {
				dragX = 0;
				dragY = 0;
				comboCount = 0;
			}
		}
		// 0x80 calls setSlotPair with the current side first; adding 0x100 swaps the order.
		if ((dirtyFlags2 & 0x80) != 0) {
			int i1, j1;
			if ((dirtyFlags2 & 0x100) != 0) {
				i1 = 1 - activeSide;
				j1 = activeSide;
			} else {
				i1 = activeSide;
				j1 = 1 - activeSide;
			}
			setSlotPair(i1, j1, false);
		}
		// Walks the firstCell chain through parent; any kind 1 object that is not placed, whose
		// layer bit is still present in a side's mask, keeps that side from being reset.
		if (canMove
				&& loaded
				&& (gameMode == 0 || gameMode == 1 || gameMode == 4)) {
			GameObject playerLeader = firstCell;
			boolean flag1 = true;
			boolean flag2 = true;
			for (; playerLeader != null; playerLeader = playerLeader.parent) {
				if (playerLeader.kind == 1 && !playerLeader.placed) {
					if (((activeMasks[activeSide << 2] >> playerLeader.layer) & 1) != 0)
						flag2 = false;
					if (((activeMasks[1 - activeSide << 2] >> playerLeader.layer) & 1) != 0)
						flag1 = false;
				}
			}
			if (flag2 && !((dirtyFlags2 & 8) != 0)
					&& !((dirtyFlags2 & 0x10) != 0)) {
				// For activeSide 1 this writes indices 5 and 4; 256 is bit 8, a layer no longer
				// tested.
				activeMasks[(activeSide << 2) + 1] = 256;
				activeMasks[activeSide << 2] = 256;
			}
			if (flag1 && !((dirtyFlags2 & 0x10) != 0)
					&& !((dirtyFlags2 & 8) != 0)) {
				activeMasks[(1 - activeSide << 2) + 1] = 256;
				activeMasks[1 - activeSide << 2] = 256;
			}
		}
		int l1 = activeSide;
		// Turn hand-over waits for moveDelay to reach 0. A delay of 2 makes the next call drop it
		// to 1, so the advance happens one call later than with the usual 1.
		if ((dirtyFlags2 & 2) != 0) {
			idleCounter = 0;
			if (moveDelay <= 0) {
				int i2 = dirtyFlags2;
				advanceTurn();
				if (gameMode == 1
						&& (loaded || (dirtyFlags2 & 1) == 0
								&& (dirtyFlags2 & 0x8000) == 0 && flagA3)
						&& canMove
						&& (dirtyFlags2 & 0x40000) != 0)
					moveDelay = 2;
				else
					moveDelay = 1;
			}
		} else {
			// idleCounter counts consecutive updates without a hand-over, and the combo scoring
			// below reads it.
			idleCounter++;
			if (slotStates[activeSide] == -1
					&& (dirtyFlags2 & 0x40000) != 0) {
				int j2 = dirtyFlags2;
			}
			lastPlayer = activeSide;
			if (moveDelay <= 0)
				moveDelay = 1;
		}
		// canMove is recomputed here from 0x800 and used by the next call's bounds scan.
		if ((dirtyFlags2 & 0x800) != 0)
			canMove = false;
		else
			canMove = true;
		if ((dirtyFlags2 & 0x20000) != 0 && gameMode == 2) {
			int k2 = defaultKey;
			GameObject dynamicCell = playerSprite.parent;
			byte byte1 = 15;
			// Finds the lowest layer among non-done objects on the playerSprite parent chain,
			// capped at 15; a chain with none leaves 15.
			for (; dynamicCell != null && dynamicCell.layer <= 15; dynamicCell = dynamicCell.parent)
				if (dynamicCell.layer <= byte1 && !dynamicCell.done)
					byte1 = (byte)dynamicCell.layer;

			defaultKey = byte1;
			if (loaded) {
				// Both branches do the same thing: when the key changed or equals 1, both sides
				// get the single bit, so a key of 3 gives 8.
				if (k2 != defaultKey
						|| defaultKey == 1) {
					activeMasks[(activeSide << 2) + 1] = 1 << defaultKey;
					activeMasks[(1 - activeSide << 2) + 1] = 1 << defaultKey;
				}
			} else if (k2 != defaultKey
					|| defaultKey == 1) {
				activeMasks[(activeSide << 2) + 1] = 1 << defaultKey;
				activeMasks[(1 - activeSide << 2) + 1] = 1 << defaultKey;
			}
		}
		// Combo scoring runs for a side whose slot state is -1 with a positive comboCount3. For
		// example, a comboCount3 of 3 adds 2 to quadA[3], spawns a score of REWARD_SECOND[1] * 2,
		// and queues 1060 unless activeSide is 1.
		if (slotStates[currentIndex] == -1
				&& (gameMode == 2 || (dirtyFlags2 & 0x2000) != 0)
				&& (!((dirtyFlags2 & 2) != 0) || gameMode == 4)
				&& comboCount3 > 0 && !((dirtyFlags2 & 0x10) != 0)) {
			int l2 = comboCount3;
			if (comboCount3 > 1) {
				quadA[3] += comboCount3 - 1;
				onResourceGain(200, 120, TileMap.REWARD_SECOND[1] * (comboCount3 - 1),
						TileMap.REWARD_SECOND[0], -1, currentIndex);
				if (activeSide != 1)
					if (comboCount3 >= 3)
						queueMessage(1060);
				l2 = comboCount3;
			}
			// An idle count of exactly 2 adds 2 to quadA[2]; each higher count adds 1.
			if (idleCounter > 1) {
				if (idleCounter == 2) {
					quadA[2] += 2;
				} else {
					quadA[2]++;
				}
				l2 = idleCounter;
			}
		}
		resetInputState();
		// Keeps the old loaded value so the check further down can detect the change from false to
		// true.
		boolean flag3 = loaded;
		if (!((dirtyFlags2 & 0x8000) != 0)
				&& !((dirtyFlags2 & 1) != 0)
				&& (loaded || flagA3 || !((dirtyFlags2 & 0x40000) != 0))) {
			if (!loaded && canMove
					&& gameMode == 2)
				isBonusPending = true;
			if (!loaded && canMove) {
				int i3 = gameMode;
			}
			// In mode 3, loaded becomes true only when no turn hand-over is flagged.
			if (gameMode != 3
					|| (gameMode == 3 && !((dirtyFlags2 & 2) != 0)))
				loaded = true;
			if (gameMode == 0 || gameMode == 2)
				flipped3 = false;
			if (isAiMode && gameMode == 2) {
				isAiMode = false;
				isBonusPending = false;
				if ((dirtyFlags2 & 0x40) != 0)
					isBurning = false;
				else
					isBurning = true;
			}
		} else {
			loaded = false;
			if (gameMode == 1 || gameMode == 3 || gameMode == 6
					|| gameMode == 5)
				flipped3 = true;
			isBusy = true;
		}
		// In mode 1, message 658 is queued unless one is already set, and the second message is
		// 639 when loaded or 203 otherwise.
		if (clearTimers) {
			if (gameMode == 1) {
				if (!((dirtyFlags2 & 0x200) != 0)) {
					dirtyFlags2 |= 0x200;
					lastIndex2 = 658;
				}
				dirtyFlags2 |= 0x400;
				if (loaded)
					lastValue = 639;
				else
					lastValue = 203;
			}
		}
		// On the update where loading completes, nextSide becomes the other side if the turn was
		// handed over; mode 1 without flagA3 switches to it at once.
		if (loaded && !flag3) {
			if ((dirtyFlags2 & 2) != 0)
				nextSide = 1 - activeSide;
			else
				nextSide = activeSide;
			if (gameMode == 1 && activeSide != nextSide
					&& !flagA3) {
				activeSide = nextSide;
			}
		}
		// Both message slots are suppressed while gameMode2 is 5.
		if ((dirtyFlags2 & 0x200) != 0 && gameMode2 != 5)
			addMessage(2, lastIndex2, -1);
		// During a rebuild, a pending 639 second message is dropped and its bit cleared.
		if ((dirtyFlags2 & 0x400) != 0 && (dirtyFlags2 & 1) != 0)
			if (lastValue == 639) {
				dirtyFlags2 &= ~0x400;
				lastValue = -1;
			}
		if ((dirtyFlags2 & 0x400) != 0 && gameMode2 != 5) {
			// In mode 1, a second message of 201 is shown as 639.
			if (lastValue == 201 && gameMode == 1)
				lastValue = 639;
			addMessage(2, lastValue, -1);
		}


	}

	/**
	 * Phase 0 builds menu 29 from cameraPos, phase 1 handles input, phase 2 redraws, and phases 4
	 * and 5 clear or release the selection.
	 */
	private static void runMenuScreen(int i) {
		if (i == 0) {
			initTables();

			// counterA returns to 159 unless the screen is re-entered from state 8 or 43, or
			// lastScreen is 24.
			if(lastState != 8 && lastState != 43 && lastScreen != 24) {
				counterA = 159;
			}

			titleText = formatItemName(counterA);
			// The subtitle id follows the title at offset 434, so counterA 161 gives 436.
			subtitleText = formatItemName(counterA - 159 + 434);
			updateHud(true, true);
			menuId = 29;
			buildSprites(29);
			initList(-1, cameraPos, cameraPos.length,
					true);
			loadScene(-1, cameraPos, menuId);

			cursorMin = 1;
			cursorCol = 0;
			needsRedraw2 = true;
			drawAt(29, 8);
		}
		if (i == 1) {
			int j = menuId;
			updateSelection();
			placeSprites(j);
			if (selectedIndex2 >= 0) {
				if (itemFlags[selectedIndex2] == 2)
				{
					lastScreen = -1;

					if (gameMode2 == 3)
						resetEffect(6);
					else if (gameMode2 == 2)
						resetEffect(27);
					else
						resetEffect(lastState);
				} else if (itemFlags[selectedIndex2] == 4
						|| itemFlags[selectedIndex2] == 376) {
					if (gameMode2 == 3) {
						countText = GameEngine.formatString(
								formatItemName(171),
								new String[] { formatItemName(counterA) });
						resetEffect(8);
					} else if (gameMode2 == 2)
						resetEffect(43);
				} else if (itemFlags[selectedIndex2] == 174) {
					counterA--;
				} else if (itemFlags[selectedIndex2] == 175) {
					counterA++;
				}

				// Wraps counterA within 159..164: stepping below to 158 gives 164, and stepping
				// past to 165 gives 159.
				int x = counterA;
				if (x < 159)
					x = 164;
				else if (x > 164)
					x = 159;
				counterA = x;
				titleText = formatItemName(counterA);
				// The fifth entry, 163, uses subtitle 441 in gameMode2 3 instead of 438.
				if (counterA - 159 == 4 && gameMode2 == 3)
					subtitleText = formatItemName(441);
				else
					subtitleText = formatItemName(counterA - 159 + 434);
				drawAt(29, 8);


				// Consumes the selection so the same item does not fire again on the next update.
				selectedIndex2 = -1;
			}
			// Key 19 leaves the screen the same way the back item (2) does.
			if (GameEngine.isKeyPressed(19)) {
				lastScreen = -1;
				if (gameMode2 == 3)
					resetEffect(6);
				else if (gameMode2 == 2)
					resetEffect(27);
				else
					resetEffect(lastState);
			}
			needsRedraw2 = true;
		}
		if (i == 2) {
			// Phase 2 draws only after input changed something or after the engine was suspended.
			if (needsRedraw2 || GameEngine.wasSuspended) {
				placeSprites(29);
				drawPuzzle(29);
				refreshScreen();
				needsRedraw2 = false;
			}
		}
		if (i == 4)
			refreshOnFocus();
		if (i == 5)
			resetPreservingState();
	}

	/**
	 * Outside mode 1 this counts set bits 1..16 of activeMask. In mode 1 the first test never
	 * holds, so it counts slots 1..15 whose posY is at or below allUnits[2].posY.
	 */
	private static int countActivePlayers() {
		int j = 0;
		for (int i = 1; i <= 16; i++)
			if (((activeMask >> i) & 1) != 0 && gameMode != 1)
				j++;
			else if (i < 16 && gameMode == 1
					&& spriteSlots[i].posY <= allUnits[2].posY) {
				j++;
			}

		return j;
	}

	/**
	 * Same phase layout as runMenuScreen, built on menu 30; the back item and key 19 go to state
	 * 11 when comboLocked holds, otherwise to 6.
	 */
	private static void runHelpScreen(int i) {
		if (i == 0) {
			initTables();

			menuId = 30;
			buildSprites(30);
			initList(-1, bonusIds, bonusIds.length, true);
			loadScene(-1, bonusIds, menuId);
			updateHud(true, true);

			cursorMin = 1;
			cursorCol = 0;
			needsRedraw2 = true;
		}
		if (i == 1) {
			int j = menuId;
			updateSelection();
			placeSprites(j);
			if (selectedIndex2 >= 0) {
				if (itemFlags[selectedIndex2] == 183) {
					footerText2 = formatItemName(183);
					resetEffect(26);
				} else if (itemFlags[selectedIndex2] == 184) {
					resetEffect(13);
				} else if (itemFlags[selectedIndex2] == 67) {
					resetEffect(55);
				} else if (itemFlags[selectedIndex2] == 2) {
					if (comboLocked) {
						resetEffect(11);
					} else {
						resetEffect(6);
					}
				}
			}
			if (GameEngine.isKeyPressed(19)) {
				if (comboLocked) {
					resetEffect(11);
				} else {
					resetEffect(6);
				}
			}
			needsRedraw2 = true;
		}
		if (i == 2) {
			if (needsRedraw2 || GameEngine.wasSuspended) {
				placeSprites(30);
				drawPuzzle(30);
				refreshScreen();
				needsRedraw2 = false;
			}
		}
		if (i == 4)
			refreshOnFocus();
		if (i == 5)
			resetPreservingState();
	}

	/**
	 * Sets bit 1 so the next updateBoard rebuilds the level; outside mode 1 it also sets bit 2 to
	 * hand over the turn.
	 */
	private static void endTurn() {
		loadNextSegment();
		dirtyFlags2 |= 1;
		if (gameMode != 1) 
			dirtyFlags2 |= 2;
		setPendingValue(-1);
	}

	/**
	 * Same phase layout, built on menu 90; counterA selects one of four entries shown with string
	 * id 176 + counterA.
	 */
	private static void runOptionScreen(int i) {
		if (i == 0) {
			initTables();
			updateHud(true, true);
			// Coming from state 25, the choice starts at entry 0.
			if (lastState == 25)
				counterA = 0;
			cursorCol = 0;

			needsRedraw2 = true;
			titleText = formatItemName(counterA + 176);

			menuId = 90;
			buildSprites(90);
			initList(-1, lockIds, 5, false);
			loadScene(-1, lockIds, menuId);
			setFrameValue(menuId, 13, 6, counterA + 0);
			// Coming from state 4, music channel 0 is enabled unless difficulty is 1.
			if(lastState == 4) {
				applyMenuState(0, difficulty != 1);
			}
		}
		if (i == 1) {
			updateSelection();
			if (selectedIndex2 >= 0) {
				awaitingSelection = false;
				// The arrow items are matched with the top four bits masked off; the back and
				// confirm items are matched exactly.
				if ((itemFlags[selectedIndex2] & 0xfffffff) == 174) {
						// Steps back with wrap-around, so 0 becomes (0 + 3) % 4 = 3.
						counterA = (counterA + 4 - 1) % 4;
					titleText = formatItemName(counterA + 176);
						placeSprites(menuId);
						setFrameValue(menuId, 13, 6, counterA + 0);
				} else if ((itemFlags[selectedIndex2] & 0xfffffff) == 175) {
						counterA = (counterA + 1) % 4;
					titleText = formatItemName(counterA + 176);
						placeSprites(menuId);
						setFrameValue(menuId, 13, 6, counterA + 0);
				} else if (itemFlags[selectedIndex2] == 2) {
				    resetEffect(25);
				} else if (itemFlags[selectedIndex2] == 4
						|| itemFlags[selectedIndex2] == 376) {
					// Confirm starts the screen for the current choice 0..3.
					initScreen(counterA);
				}

				selectedIndex2 = -1;
			}
			if (GameEngine.isKeyPressed(19)) {
				resetEffect(25);
			}
			needsRedraw2 = true;
		}
		if (i == 2) {
			if (needsRedraw2 || GameEngine.wasSuspended) {
				placeSprites(menuId);
				drawPuzzle(menuId);
				refreshScreen();
				needsRedraw2 = false;
			}
		}
		if (i == 4)
			refreshOnFocus();
		if (i == 5)
			resetPreservingState();
	}

	/**
	 * Only acts in mode 1. 0x50642 combines 0x40000, 0x10000, 0x400, 0x200, 0x40 and 0x2, queuing
	 * 198 and 639 and handing over the turn.
	 */
	private static void checkLevelComplete() {
		if (gameMode == 1
				&& isLevelComplete) {
			// A pending delay of 2 is cut to 1 so the hand-over in updateBoard happens on the next
			// update.
			if (moveDelay == 2)
				moveDelay--;
			dirtyFlags2 |= 0x50642;
			lastIndex2 = 198;
			lastValue = 639;
		}
	}

}
