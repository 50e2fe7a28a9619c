/*
 * Holds screen handlers and unit-planning helpers that all share state through static fields. Each
 * handler takes a phase number: 0 sets up, 1 updates, 2 draws, and 4 and 5 resume or pause audio
 * or buffers. The language menu, the audio menu, the demo screen and the shot handler swap text,
 * sprites and the offscreen 400x240 image that runOnShotCanvas draws into. Planning runs in order:
 * loadTerrain copies config values, initPathRoutes resets counters and fills candidatesA,
 * collectReachable and collectAttackable fill candidatesB, and pickUnitTarget does a weighted
 * pick. Positions and scales use fixed point with 14 fractional bits, so 16384 is 1.0.
 */
package com.solsatra.android.GAND.GloftMPL3.S400x240;

import javax.microedition.wrapper.Graphics;

import javax.microedition.wrapper.Image;

public final class GameEngine2 extends GameEngine implements FixedPointConstants, MathConstants, MapConstants, LayoutConstants {

	static int gameMode;
	static byte[] packedData;
	static SpriteRenderer currentRenderer;
	static GameObject loader;
	static GameObject mainSprite;
	static GameObject playerSprite;
	static GameObject cameraSprite;
	static int shotTimer;
	static int activeSide;
	static GameObject focusObject;
	static int currentSlot;
	static int cameraAngle;
	static int[][] animFrames;
	private static int auxCounter;
	private static int auxIndex;
	private static int auxLimit;
	private static boolean lockedFlag;
	private static boolean heldFlag;
	private static boolean latchedFlag;
	private static boolean waitingFlag;
	private static int holdCounter;
	private static int waitCounter;
	private static long lastTickTime;
	private static boolean tickPaused;
	private static boolean tickResumed;
	private static SpriteRenderer overlayRenderer;
	private static Image badgeImage;
	private static Image backgroundImage;
	private static int lastState;
	private static int lastKey;
	private static int previousKey;
	private static String titleText;
	private static String firstOption;
	private static String centerLabel;
	private static String countText2;
	private static String footerText2;
	/**
	 * Per-item flag words for the current menu; the top bit is set on entries that should not be
	 * shown or chosen, and comparisons against 172, 173 or 2 read the whole word, so a flagged
	 * item never matches them.
	 */
	private static int[] itemFlags;
	private static int selectedIndex;
	private static int selectedIndex2;
	private static int menuId;
	private static boolean isTimedOut;
	private static int gameMode2;
	private static int currentMap;
	private static int fundsGained;
	private static int dirtyFlags2;
	private static int cursorCell;
	/**
	 * Indexed as tileData[62][mapVariant] by loadTerrain, which copies that row into configValues.
	 */
	private static short[][][] tileData;
	private static boolean canMove;
	private static boolean busy3;
	private static int mode2;
	/**
	 * Set to -1 in updateAngle whenever the camera angle changes.
	 */
	private static int aimCacheIndex;
	private static boolean dirty5;
	private static boolean dialogOpen;
	private static boolean confirmed;
	private static int idleTimer;
	private static int replayFrame;
	private static int replayLength;
	private static int[] levelParams;
	private static Graphics offscreenTarget;
	private static int baseSpeed;
	private static int scrollY;
	private static int fallbackAngle;
	private static boolean isPathFound;
	private static int[] mapCoordsCopy;
	private static int[] currentParams;
	/**
	 * Working copy of one tileData row, so initTables2 can change entries without touching
	 * tileData.
	 */
	private static short[] configValues;
	private static int candidateCount;
	private static int pathCount2;
	private static int doneMask3;
	private static int altCount;
	private static int pathCursor;
	private static int altCursor;
	private static int chosenCount;
	private static int attackedMask;
	private static int cursorScale;
	private static int cursorScaleY;
	private static int cursorAngle;
	private static boolean hasCapturedFlag;
	private static boolean hasFlagOwner;
	private static Image[] offscreenImages;
	private static int cursorMin;
	private static int cursorCol;
	private static boolean needsRedraw2;
	private static boolean hasSpecialUnit;
	private static String[] menuLabels2;
	private static boolean isFromMenu;
	private static boolean savedFlag;
	private static boolean savedSpecial;
	private static int currentLanguage;
	private static int bottomMessageId = -1;
	private static int lastCommand = -1;
	private static boolean suspendedFlag = false;
	private static int[] mainMenuItems = { 2, 174, 175 };
	private static int[] backMenuItems = { 1 };
	private static int[] extraMenuItems;
	private static int[] altMenuItems;
	private static int[] subMenuItems;
	private static int[] keyMapK;
	private static int[] keyMapL;
	private static int[] languageIds;
	static SpriteRenderer[] sprites;
	private static boolean confirmExit;
	/**
	 * Per-map cell words: the low two bits hold a state and the bits above hold a counter, as
	 * handleFireInput packs them.
	 */
	private static int[][] cellFlags;
	private static int[] cellValues;
	static int pendingResult;
	/**
	 * Four bit masks per side, read at activeSide * 4 + k; bit i marks sprite slot i.
	 */
	private static int[] activeMasks;
	private static GameObject[] spriteSlots;
	static GameObject[] targetObjects;
	private static GameObject[] enemyList;
	private static int pendingIndex;
	private static int[] presetPosition;
	private static int[] attackPos;
	static int[] sideTargetIds;
	private static int mapVariant;
	/**
	 * candidatesA holds possible destinations from initPathRoutes; candidatesB collects found
	 * routes, at most 60, counted by pathCount2.
	 */
	private static PathNode[] candidatesA;
	private static PathNode[] candidatesB;
	private static PathNode[] chosenList;
	private static int fadeA;
	private static int[] fadeLevels;
	static int[] tableValues;
	private static int currentFlags;
	private static boolean inOffscreenDraw;
	private static int savedMenuState;
	private static boolean isCancelled;
	
	/**
	 * Guarded by dialogOpen, so these changes are applied once. Entries 15 to 17 are scaled by
	 * about a third with rounding: 300 gives (300 * 5461 + 8192) >> 14 = 100.
	 */
	private static void initTables2() {
		if (!dialogOpen) {
			dialogOpen = true;
			configValues[3] += 96;
			configValues[4] = 1;
			configValues[7] -= 25;
			configValues[8] += 25;
			configValues[15] = (short) (int) (configValues[15] * 5461L + 8192L >> 14);
			configValues[16] = (short) (int) (configValues[16] * 5461L + 8192L >> 14);
			configValues[17] = (short) (int) (configValues[17] * 5461L + 8192L >> 14);
		}
	}

	/**
	 * Language menu showing a window of three labels starting at cursorMin; the up and down items
	 * slide the window one step over menuLabels2.
	 */
	private void handleStep(int phase) {
		if (phase == 0) {
			initTables();
			menuId = 93;
			cursorMin = 0;
			cursorCol = 0;
			selectedIndex2 = -1;
			// keyMapL needs at least two entries, since labels 0 and 1 are read without a check.
			menuLabels2 = new String[keyMapL.length];
			for (int i = 0; i < menuLabels2.length; i++) {
				menuLabels2[i] = formatItemName(keyMapL[i]);
			}
			// With only two labels the third visible slot is blank instead of reading past the
			// array.
			if (menuLabels2.length == 2) {
				firstOption = menuLabels2[0];
				centerLabel = menuLabels2[1];
				countText2 = "";
			} else {
				firstOption = menuLabels2[0];
				centerLabel = menuLabels2[1];
				countText2 = menuLabels2[2];
			}
			footerText2 = formatItemName(9);
			buildSprites(menuId);
			refreshCursor();
			initList(-1, keyMapK, keyMapK.length, true);
			loadScene(-1, keyMapK, menuId);
			// Hides the scroll-down item when the list fits in the window, and the third row when
			// there are only two labels.
			if (menuLabels2.length <= 3) {
				itemFlags[4] |= 0x80000000;
			}
			if (menuLabels2.length <= 2) {
				itemFlags[2] |= 0x80000000;
			}
			// The item at index 5 is only offered when entered from state 11.
			if (lastState != 11) {
				itemFlags[5] |= 0x80000000;
				setFrameValue(menuId, 16, 19, 0);
			}
			needsRedraw2 = true;
		}

		if (phase == 1) {
			// Releasing key 19 from state 4 ends the application instead of leaving the menu.
			if (isKeyReleased(19) && lastState == 4) {
				GloftMPL3.instance.notifyDestroyed();
				return;
			}
			updateSelection();
			int key = findLastReleasedKey();
			if (selectedIndex2 >= 0) {
				// Scroll up: each label shifts down one slot and the new top comes from
				// menuLabels2[cursorMin]. Reaching index 0 hides the scroll-up item.
				if (itemFlags[selectedIndex2] == 172) {
					cursorMin--;
					countText2 = centerLabel;
					centerLabel = firstOption;
					firstOption = menuLabels2[cursorMin];
					itemFlags[4] &= 0x7fffffff;
					if (cursorMin == 0) {
						itemFlags[3] |= 0x80000000;
					}
					refreshCursor();
					placeSprites(menuId);
				} else if (itemFlags[selectedIndex2] == 173) {
					// Scroll down: with five labels and cursorMin 1, the bottom slot becomes label
					// 3; cursorMin equal to length - 3 means the last label is visible, so
					// scroll-down is hidden.
					cursorMin++;
					firstOption = centerLabel;
					centerLabel = countText2;
					countText2 = menuLabels2[cursorMin + 2];
					itemFlags[3] &= 0x7fffffff;
					if (cursorMin == menuLabels2.length - 3) {
						itemFlags[4] |= 0x80000000;
					}
					refreshCursor();
					placeSprites(menuId);
				} else if (itemFlags[selectedIndex2] == 2) {
					resetEffect(11);
				} else {
					// The chosen row is an offset within the window, so cursorMin is added to find
					// the language in the full list.
					int value = languageIds[cursorMin + selectedIndex2];
					// Text and sound are only reloaded when the language really changes; the
					// choice is then saved.
					if (value != currentLanguage) {
						currentLanguage = value;
						releaseAllSlots();
						String text = new StringBuffer().append("/").append(GloftMPL3.game.getLanguageCode(currentLanguage)).toString();
						loadSlot(text, 0);
						reloadSlot(text, 1);
						reloadSlot(text, 2);
						reloadSlot(text, 4);
						reloadSlot(text, 3);
						if (sprites[59] != null) {
							openSound("/7");
							sprites[59] = createDefaultSprite();
							syncResource();
						}
						saveProgress();
					}
					// Returns to state 11 when entered from there, otherwise to state 5.
					if (lastState == 11) {
						resetEffect(11);
					} else {
						resetEffect(5);
					}
				}
				selectedIndex2 = -1;
			} else if (key == 19 && lastState == 11) {
				resetEffect(11);
			}
			needsRedraw2 = true;
		}
		// Drawing only happens when something changed or the app just resumed, which keeps idle
		// frames cheap.
		if (phase == 2 && (needsRedraw2 || wasSuspended)) {
			placeSprites(menuId);
			drawPuzzle(menuId);
			needsRedraw2 = false;
		}
		if (phase == 4) {
			refreshOnFocus();
		}
		if (phase == 5) {
			resetPreservingState();
		}
	}

	/**
	 * Randomly swaps the positions of the sprite slots 0 to 15 that are not placed, so the set of
	 * positions stays the same. Placed slots never move, and with none free nothing happens.
	 */
	private static void shuffleUnits() {
		int[] slots = new int[16];
		int count = 0;
		for (int i = 0; i <= 15; i++) {
			if (!spriteSlots[i].placed) {
				slots[count++] = i;
			}
		}
		for (int i = 0; i < count; i++) {
			// Both indices fall inside the gathered list, so only free slots are swapped.
			int a = randomRange(0, count);
			int b = randomRange(0, count);
			int tmpX = spriteSlots[slots[a]].posX;
			int tmpY = spriteSlots[slots[a]].posY;
			spriteSlots[slots[a]].posX = spriteSlots[slots[b]].posX;
			spriteSlots[slots[a]].posY = spriteSlots[slots[b]].posY;
			spriteSlots[slots[b]].posX = tmpX;
			spriteSlots[slots[b]].posY = tmpY;
		}
	}

	/**
	 * Audio screen: phase 0 frees the offscreen image, phase 1 maps a released key to a sound id,
	 * and a playable id moves to effect 6 with a new 400x240 offscreen image.
	 */
	private static void handleMenuEvent(int phase) {
		if (phase == 0) {
			offscreenImages[1] = null;
			offscreenTarget = null;
			// Drops the offscreen image before starting or stopping playback, and asks for a
			// collection so its memory can be reused.
			System.gc();
			if (!isFromMenu) {
				isTimedOut = true;
				AudioPlayer.playTrack(formatItemName(37), currentLanguage);
			} else {
				AudioPlayer.stopPlayback();
			}
			releaseSoundAndStop();
			saveProgress();
		}
		if (phase == 3) {
			isFromMenu = false;
			saveProgress();
		}
		if (phase == 1) {
			int soundId;
			// Several keys share one sound id; any other key gives 0, which only starts if canPlay
			// accepts it.
			switch (findLastReleasedKey()) {
			case 1:
			case 8:
				soundId = 21;
				break;
			case 2:
			case 14:
				soundId = 32;
				break;
			case 3:
			case 12:
				soundId = 23;
				break;
			case 4:
			case 10:
				soundId = 24;
				break;
			case 5:
			case 11:
			case 18:
				soundId = 25;
				break;
			case 19:
				soundId = 26;
				break;
			default:
				soundId = 0;
				break;
			}
			if (AudioPlayer.canPlay(soundId)) {
				resetEffect(6);
				offscreenImages[1] = Image.createBlank(400, 240);
				offscreenTarget = offscreenImages[1].getGraphics();
			}
		}
		if (phase == 2) {
			AudioPlayer.setGraphics(currentGraphics);
		}
		if (phase == 4) {
			AudioPlayer.setPaused(false);
		}
		if (phase == 5) {
			AudioPlayer.setPaused(true);
		}
	}

	private static void resetPendingIndex() {
		pendingIndex = -1;
	}

	private static void setupDemoScreen(int phase) {
		if (phase == 0) {
			cursorMin = 1;
			cursorCol = 0;
			menuId = 72;
			initTables();
			titleText = formatItemName(694);
			buildSprites(menuId);
			initList(-1, backMenuItems, backMenuItems.length, true);
			loadScene(-1, backMenuItems, menuId);
		}
		if (phase == 1) {
			updateSelection();
			if (selectedIndex2 >= 0) {
				resetEffect(62);
				confirmExit = false;
			}
		}
		if (phase == 2) {
			drawPuzzle(72);
		}
	}

	/**
	 * Sets the top bit on every item except those whose word is exactly 32768.
	 */
	private static void markAllDirty() {
		for (int i = 0; i < itemFlags.length; i++) {
			if (itemFlags[i] != 32768) {
				itemFlags[i] |= 0x80000000;
			}
		}
	}

	/**
	 * Points currentGraphics at the offscreen image while the menu is drawn, then puts the
	 * previous target back. offscreenImages[1] must already exist.
	 */
	private static void runOnShotCanvas(int phase) {
		Graphics savedTarget = currentGraphics;
		currentGraphics = offscreenTarget = offscreenImages[1].getGraphics();
		inOffscreenDraw = true;
		drawPuzzle(phase);
		currentGraphics = savedTarget;
		inOffscreenDraw = false;
	}

	private static void startDemo() {
		// A demo can only start when replay frames exist; it starts from frame 0 with confirmed
		// set.
		if (replayLength > 0) {
			confirmed = true;
			replayFrame = 0;
			setScreen(500, true, true);
		} else {
			showText("No demo data for this shot.", 500);
		}
	}

	/**
	 * Chooses how to draw the shot screen by lastKey. Most cases render once into the offscreen
	 * image in phase 0 and only copy it in phase 2.
	 */
	private static void handleShotEvent(int phase) {
		switch (lastKey) {
		case 3:
		case 45:
		case 46:
			if (phase == 0) {
				runOnShotCanvas(menuId);
			} else if (phase == 2) {
				drawImageIfVisible();
			}
			break;
		case 6:
			if (phase == 0) {
				int savedMenu = menuId;
				updateSelection();
				placeSprites(savedMenu);
				updateSprites(menuId, frameDeltaMillis);
				runOnShotCanvas(menuId);
			} else if (phase != 1) {
				if (phase == 2) {
					drawImageIfVisible();
				} else if (phase == 4) {
					isCancelled = true;
				}
			}
			break;
		case 8:
		case 9:
			if (phase == 0) {
				placeSprites(45);
				runOnShotCanvas(45);
			} else if (phase == 2) {
				drawImageIfVisible();
			}
			break;
		case 11:
		case 13:
		case 22:
		case 24:
		case 25:
		case 26:
		case 29:
		case 30:
		case 32:
		case 34:
		case 36:
		case 37:
		case 38:
		case 41:
		case 42:
		case 54:
		case 55:
		case 59:
			if (phase == 0) {
				runOnShotCanvas(menuId);
				drawOffscreen();
			} else if (phase == 2) {
				drawImageIfVisible();
			}
			break;
		case 16:
			if (phase == 0) {
				int savedMenu = menuId;
				updateSelection();
				placeSprites(savedMenu);
				drawBackgroundLayer();
				placeSprites(15);
				runOnShotCanvas(menuId);
				drawOffscreen();
			} else if (phase != 1) {
				if (phase == 2) {
					drawImageIfVisible();
				} else if (phase == 4) {
					isCancelled = true;
				}
			}
			break;
		case 20:
		case 52:
		case 57:
		case 60:
			if (phase == 0) {
				drawBackgroundLayer();
				runOnShotCanvas(menuId);
				drawOffscreen();
			} else if (phase == 2) {
				drawImageIfVisible();
			}
			break;
		case 27:
			if (phase == 0) {
				updateSelection();
				placeSprites(23);
				runOnShotCanvas(23);
				drawOffscreen();
				savedMenuState = currentFlags;
				savedFlag = hasFlagOwner;
				savedSpecial = hasCapturedFlag;
			} else if (phase == 1) {
				// Redraws only when currentFlags, hasFlagOwner or hasCapturedFlag changed since
				// the last draw, or after a cancel.
				if (savedMenuState == currentFlags && savedFlag == hasFlagOwner && savedSpecial == hasCapturedFlag && !isCancelled) {
					break;
				}
				if (busy3 || hasCapturedFlag) {
					stepSprites(selectedIndex);
				} else {
					updateSelection();
					placeSprites(23);
				}
				runOnShotCanvas(23);
				drawOffscreen();
				if (savedMenuState != currentFlags) {
					savedMenuState = currentFlags;
				}
				if (savedFlag != hasFlagOwner) {
					savedFlag = hasFlagOwner;
				}
				if (savedSpecial != hasCapturedFlag) {
					savedSpecial = hasCapturedFlag;
				}
				if (isCancelled) {
					isCancelled = false;
					// Storing -1 makes the next update differ from currentFlags, so one more
					// redraw follows a resume.
					savedMenuState = -1;
				}
			} else if (phase == 2) {
				drawImageIfVisible();
			} else if (phase == 4) {
				isCancelled = true;
			}
			break;
		case 43:
			if (phase == 0) {
				runOnShotCanvas(menuId);
				drawOffscreen();
				savedSpecial = hasSpecialUnit;
			} else if (phase == 1) {
				// Same pattern as case 27, but only hasSpecialUnit is watched.
				if (savedSpecial == hasSpecialUnit && !isCancelled) {
					break;
				}
				int savedMenu = menuId;
				updateSelection();
				placeSprites(savedMenu);
				runOnShotCanvas(menuId);
				drawOffscreen();
				if (savedSpecial != hasSpecialUnit) {
					savedSpecial = hasSpecialUnit;
				}
				if (isCancelled) {
					isCancelled = false;
				}
			} else if (phase == 2) {
				drawImageIfVisible();
			} else if (phase == 4) {
				isCancelled = true;
			}
			break;
		case 44:
			if (phase == 0) {
				// savedMenuState is used here as a done marker: -1 means menu 47 has not been
				// drawn into the offscreen image yet.
				savedMenuState = -1;
			} else if (phase == 1) {
				if (menuId == 47 && savedMenuState == -1) {
					runOnShotCanvas(menuId);
					if (savedMenuState == -1) {
						savedMenuState = 47;
					}
				}
			} else if (phase == 2) {
				if (menuId == 47) {
					drawImageIfVisible();
				}
			} else if (phase == 4 && menuId == 47) {
				savedMenuState = -1;
			}
			break;
		case 56:
			if (phase == 0) {
				drawBackgroundLayer();
				runOnShotCanvas(106);
				drawOffscreen();
			} else if (phase == 2) {
				drawImageIfVisible();
			}
			break;
		}
	}

	/**
	 * Clamps shotTimer to table value 1 so it never goes past the limit, then moves to screen 540.
	 */
	private static void checkTimeout() {
		int limit = getTableValue2(1);
		if (shotTimer >= limit) {
			shotTimer = limit;
			setScreen(540, true, true);
		}
	}

	/**
	 * Two stages. Until mode2 matches table value 2, a countdown of 800 ms of frame time rebuilds
	 * the difficulty menu. After that, attackPos moves toward table values 3 and 4, x first and
	 * then y, and a last countdown queues action 530.
	 */
	private static void updateSelector() {
		if (mode2 != getTableValue2(2)) {
			idleTimer -= GameEngine.frameDeltaMillis;
			if (idleTimer <= 0) {
				mode2 = getTableValue2(2);
				idleTimer = 800;
				setupDifficultyMenu();
				needsRedraw2 = true;
			}
		} else {
			int target1 = getTableValue2(3);
			int target2 = getTableValue2(4);
			if (target1 != attackPos[0]) {
				// moveCamera takes a delta, so the current coordinate is subtracted from the
				// stepped value.
				moveCamera(Vec2Math.stepToward(attackPos[0], target1, 20) - attackPos[0], 0);
			} else if (target2 != attackPos[1]) {
				moveCamera(0, Vec2Math.stepToward(attackPos[1], target2, 20) - attackPos[1]);
			} else {
				idleTimer -= GameEngine.frameDeltaMillis;
				if (idleTimer <= 0) {
					goBack();
					pushScreen(530);
				}
			}
			// attackPos is fixed point; shifting by 14 gives whole pixels before the screen offset
			// is added.
			setFrameValue(12, 2, 2, (attackPos[0] >> 14) + 310);
			setFrameValue(12, 2, 3, (attackPos[1] >> 14) + 196);
		}
		stepSprites(-1);
	}
	
	/**
	 * Only runs while a demo is confirmed. The angle eases toward table value 0, and reaching it
	 * starts a countdown that queues 530 when table values 2, 3 and 4 are all zero, and otherwise
	 * queues 620 and starts the countdown again.
	 */
	private static void updateAngle() {
		if (confirmed) {
			int target = getTableValue2(0);
			int current = cameraAngle;
			if (current != target) {
				cameraAngle = Vec2Math.lerpAngle(current, target, 20);
				int diff = Vec2Math.angleDiff(target, current);
				// snap once close enough to the target angle
				if ((diff < 0 ? -diff : diff) < 120) {
					cameraAngle = target;
				}
				// Any change in angle restarts the 800-unit wait, so the countdown only runs once
				// the camera has stopped.
				aimCacheIndex = -1;
				dirty5 = true;
				idleTimer = 800;
			} else {
				if (idleTimer <= 0) {
					if (getTableValue2(2) == 0 && getTableValue2(3) == 0 && getTableValue2(4) == 0) {
						pushScreen(530);
					} else {
						pushScreen(620);
						idleTimer = 800;
					}
				}
				idleTimer -= GameEngine.frameDeltaMillis;
			}
		}
	}

	private static void handleFireInput() {
		// Bit 8 of dirtyFlags2 is a press and bit 16 a release.
		boolean press = (dirtyFlags2 & 8) != 0;
		boolean release = (dirtyFlags2 & 16) != 0;
		boolean any = press || release;
		// Each map owns a block of 12 cells: currentMap 2 with cursorCell 27 gives local index 3.
		int index = cursorCell - currentMap * 12;
		if (any) {
			// During a demo any input just ends it and returns to screen 500.
			if (confirmed) {
				confirmed = false;
				setScreen(500, true, true);
			} else {
				int flags = cellFlags[currentMap][index] >> 2;
				if (press) {
					// A press adds the cell's value to fundsGained, keeps the counter and sets the
					// low bits to 2: word 13 becomes 14.
					fundsGained += cellValues[index];
					cellFlags[currentMap][index] = flags << 2 | 2;
					setScreen(580, true, true);
				} else {
					// A release adds one to the counter and keeps the low bits: word 13 becomes
					// 17.
					int low = cellFlags[currentMap][index] & 3;
					cellFlags[currentMap][index] = (flags + 1) << 2 | low;
					setScreen(580, true, true);
				}
			}
		} else {
			// Without input the demo moves ahead one frame and stops on the last one.
			if (replayFrame + 1 < replayLength) {
				replayFrame++;
			}
			showCurrentDialog();
		}
	}

	/**
	 * Reads a table of 13 rows by 14 columns. Each row takes 50 bytes: columns 0 to 6 and 11 are
	 * 4-byte percentages turned into fixed point, columns 7 to 10 are 4-byte whole values turned
	 * into fixed point, and columns 12 and 13 are single bytes.
	 */
	private static void loadMapTables() {
		byte[] data = fixedSlot(0);
		levelParams = new int[182];
		int pos = 0;
		for (int row = 0; row < 13; row++) {
			for (int col = 0; col < 14; col++) {
				if (col <= 6) {
					// A stored 50 becomes (50 << 14) / 100 = 8192, which is 0.5.
					levelParams[row * 14 + col] = (readInt(data, pos) << 14) / 100;
					pos += 4;
				} else if (col == 11) {
					levelParams[row * 14 + col] = (readInt(data, pos) << 14) / 100;
					pos += 4;
				} else if (col <= 10) {
					levelParams[row * 14 + col] = readInt(data, pos) << 14;
					pos += 4;
				} else {
					levelParams[row * 14 + col] = data[pos];
					pos++;
				}
			}
		}
		initTables2();
		currentParams = levelParams;
		mapCoordsCopy = new int[182];
		// Every row of mapCoordsCopy gets the 14 values of row 12, which starts at index 168.
		for (int row = 0; row < 13; row++) {
			for (int col = 0; col < 14; col++) {
				mapCoordsCopy[row * 14 + col] = currentParams[col + 168];
			}
		}
	}

	private static void loadTerrain() {
		configValues = new short[tileData[62][mapVariant].length];
		System.arraycopy(tileData[62][mapVariant], 0, configValues, 0, configValues.length);
		// Clearing candidatesA makes initPathRoutes rebuild the candidate list, since it checks
		// for an empty first entry.
		for (int i = 0; i < candidatesA.length; i++) {
			candidatesA[i] = null;
		}
		fadeA = 0;
	}

	/**
	 * Picks an index into chosenList, weighting entry i by fadeLevels[i]. Returns -1 when nothing
	 * is chosen and no fallback applies.
	 */
	private static int pickUnitTarget() {
		int result = -1;
		if (chosenCount > 0) {
			try {
				if (gameMode2 == 5) {
					result = 0;
				} else {
					int total = 0;
					for (int i = 0; i < chosenCount && i < fadeLevels.length; i++) {
						total += fadeLevels[i];
					}
					// With no weight and no side target, the camera falls back to fallbackAngle
					// and -1 is returned.
					if (total <= 0 && sideTargetIds[activeSide] == -1) {
						cameraAngle = fallbackAngle;
					} else {
						// Weights 3, 1, 2 with roll 4: 4 - 3 = 1, 1 - 1 = 0, 0 - 2 = -2, so index
						// 2 is picked.
						int roll = randomRange(0, total);
						int last = chosenCount - 1;
						for (result = 0; result < chosenCount && result < fadeLevels.length; result++) {
							roll -= fadeLevels[result];
							if (roll < 0) {
								return result;
							}
						}
						return last;
					}
				}
			} catch (Exception e1) {
				result = 0;
			}
		} else if (fadeA == 18) {
			int i = 1;
			while (i <= 15 && ((activeMasks[(activeSide << 2) + 1] & 1 << i) == 0 || spriteSlots[i].placed)) {
				i++;
			}
			if (i > 15) {
				i = 1;
			}
			GameObject.syncCopies();
			GameObject target = spriteSlots[i];
			int dx = playerSprite.copy.posX - target.copy.posX;
			int dy = playerSprite.copy.posY - target.copy.posY;
			// 536870912 is 2^29, so this is a rounded 16384 * 16384 / distance, the fixed-point
			// reciprocal; multiplying dx and dy by it gives a unit vector.
			int scale = (int) (536870912L / hypotFixed(dx, dy) + 1L) >> 1;
			int angle = computeFixedRatio((int) ((long) dx * scale + 8192L >> 14), (int) ((long) scale * dy + 8192L >> 14));
			PathNode node = new PathNode(target, angle);
			chosenCount = 1;
			chosenList[0] = new PathNode(playerSprite, node);
			return 0;
		}
		return result;
	}

	/**
	 * Places the player by game mode (a random offset from the origin in mode 1, a preset in mode
	 * 4, and otherwise config values with y negated), then points cameraAngle at the aim target.
	 */
	private static void updateAim() {
		if (gameMode == 1) {
			int[] pos = Vec2Math.makeVector(0, 0);
			applyRandomOffset(pos);
			playerSprite.setPosition(pos[0], pos[1]);
		} else if (gameMode != 4) {
			playerSprite.posX = configValues[1] << 14;
			playerSprite.posY = -(configValues[2] << 14);
		} else {
			playerSprite.setPosition(presetPosition[0], presetPosition[1]);
		}
		int[] delta = Vec2Math.makeVector(TileMap.PANEL_RIGHT - playerSprite.posX, TileMap.PANEL_OFFSET - playerSprite.posY);
		int len = hypotFixed(delta[0], delta[1]);
		if (len != 0) {
			// Rounded fixed-point division turns the delta into a unit vector; a zero length
			// leaves it at zero.
			delta[0] = (int) (((long) delta[0] << 14 << 1) / len + 1L) >> 1;
			delta[1] = (int) (((long) delta[1] << 14 << 1) / len + 1L) >> 1;
		}
		cameraAngle = computeFixedRatio(delta[0], delta[1]);
	}

	private static void initPathRoutes() {
		int i = 0;
		GameObject.syncCopies();
		pathCount2 = 0;
		altCount = 0;
		pathCursor = 0;
		doneMask3 = 0;
		chosenCount = 0;
		attackedMask = 0;
		altCursor = 0;
		isPathFound = false;
		// Percent to fixed point with rounding: 50 gives ((50 << 15) / 100 + 1) >> 1 = 8192.
		cursorScale = (int) (((long) configValues[5] << 14 << 1) / 100L + 1L) >> 1;
		cursorScaleY = (int) (((long) configValues[6] << 14 << 1) / 100L + 1L) >> 1;
		// Degrees to a fraction of a turn in fixed point: 90 gives 4096, a quarter of 16384.
		int turn = (configValues[9] << 14) / 360;
		cursorAngle = sineFixed(FIX_QUARTER - turn);
		baseSpeed = (int) (((long) configValues[11] << 14 << 1) / 100L + 1L) >> 1;
		scrollY = (int) (((long) (configValues[12] * 768) << 14 << 1) / 100L + 1L) >> 1;
		// Candidates are only rebuilt when movement is allowed and the list is empty, or every
		// time in mode 5.
		if (canMove && (candidatesA[0] == null || gameMode == 5)) {
			if (gameMode == 5) {
				candidateCount = 3;
				// In mode 5 the first candidate is the side's own object, loader for side 0 and
				// mainSprite otherwise, followed by enemies owned by that object.
				candidatesA[0] = new PathNode(activeSide == 0 ? loader : mainSprite, null);
				int slot = 1;
				for (int k = 0; k < enemyList.length; k++) {
					if (targetObjects[TileMap.FRAME_DIRECTIONS[k]] == (activeSide == 0 ? loader : mainSprite)) {
						candidatesA[slot] = new PathNode(enemyList[k], null);
						slot++;
					}
				}
			} else {
				candidateCount = 14;
				int a = 0;
				int out = 0;
				while (a < targetObjects.length) {
					candidatesA[out] = new PathNode(targetObjects[a], null);
					a++;
					out++;
				}
				// i is still 0 here and is used to walk enemyList after all targetObjects have
				// been added.
				while (i < enemyList.length) {
					candidatesA[out] = new PathNode(enemyList[i], null);
					i++;
					out++;
				}
			}
		}
	}

	/**
	 * For each free unit in the side's first mask, keeps every candidate that resolveMoveTarget
	 * accepts, up to 60 routes in total; units with at least one route are marked in doneMask3.
	 */
	private static void collectReachable() {
		for (int i = 1; i <= 15; i++) {
			GameObject unit = spriteSlots[i];
			if ((activeMasks[activeSide << 2] & 1 << i) != 0 && !unit.placed) {
				boolean found = false;
				// Copies are synced again before each unit, so checks see positions made current
				// by syncCopies.
				GameObject.syncCopies();
				if (pathCount2 != 60) {
					for (int k = 0; k < candidateCount; k++) {
						PathNode node = new PathNode(unit, candidatesA[k]);
						if (resolveMoveTarget(node)) {
							candidatesB[pathCount2++] = node;
							found = true;
							if (pathCount2 == 60) {
								break;
							}
						}
					}
				}
				if (found) {
					doneMask3 |= 1 << i;
				}
			}
		}
	}

	/**
	 * Like collectReachable, but skips units already in attackedMask and tries four directions per
	 * candidate, keeping those that checkProjectileHit accepts.
	 */
	private static void collectAttackable() {
		for (int i = 1; i <= 15; i++) {
			GameObject unit = spriteSlots[i];
			if ((attackedMask & 1 << i) == 0 && (activeMasks[activeSide << 2] & 1 << i) != 0 && !unit.placed) {
				boolean found = false;
				GameObject.syncCopies();
				if (pathCount2 != 60) {
					outer:
					for (int k = 0; k < candidateCount; k++) {
						for (int dir = 0; dir < 4; dir++) {
							// skip by chance, or when the direction points away from the candidate's side
							if (randomRange(1, 101) > configValues[20] || (dir == 0 && candidatesA[k].position[0] < TileMap.PANEL_LEFT) || (dir == 1 && candidatesA[k].position[0] > TileMap.PANEL_LEFT) || (dir == 2 && candidatesA[k].position[1] > -(2015232 + TileMap.ICON_SPACING)) || (dir == 3 && candidatesA[k].position[1] < -(11091968 - TileMap.ICON_SPACING))) {
								continue;
							}
							PathNode node = new PathNode(unit, candidatesA[k], dir);
							if (checkProjectileHit(node)) {
								candidatesB[pathCount2++] = node;
								found = true;
								if (pathCount2 == 60) {
									// Reaching 60 routes stops this unit's search; later units
									// skip it through the pathCount2 check.
									break outer;
								}
							}
						}
					}
				}
				if (found) {
					doneMask3 |= 1 << i;
				}
			}
		}
	}
}
