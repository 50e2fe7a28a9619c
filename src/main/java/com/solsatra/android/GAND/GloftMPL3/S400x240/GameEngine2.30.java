/*
 * Runs a results screen that counts progress values up toward their targets, plus several static
 * helpers for a larger game. resetLayout seeds the text fields, marker players and targets, and
 * must run before runAnimPhase, which is called once per frame: with frameDelay 0 it draws a
 * snapshot into images[1] and opens a menu, and with frameDelay 40 it animates the counters until
 * a confirm reaches handleConfirm, which picks the next state. The other methods share static
 * state: two Pair queues, the entries overlay table, the frameData short tables written through
 * setFrameValue, pickup rewards in onResourceGain, and path and aim helpers that move
 * playerSprite. initRenderers builds the cell grids and shadow renderers once, then drops
 * colorTable and timerTable.
 */
package com.solsatra.android.GAND.GloftMPL3.S400x240;

import javax.microedition.wrapper.Graphics;
import java.lang.reflect.Array;

import javax.microedition.wrapper.Image;

public final class GameEngine2 extends GameEngine implements FixedPointConstants, MathConstants, MapConstants, LayoutConstants {

	static int gameMode;
	static byte[] packedData;
	static SpriteRenderer activeRoute;
	static GameObject loader;
	static GameObject playerSprite;
	static boolean dirty;
	static int activeSide;
	static boolean paused;
	static GameObject cameraSprite2;
	static boolean loaded;
	static int cameraAngle;
	static int[] colorTable;
	static int[] timerTable;
	public static ShadedPoint[][] cells;
	public static int[][][] animData;
	public static int[] frameCounts;
	private static int difficulty;
	private static boolean ballsMoving;
	private static int nextState;
	private static int resultCount;
	private static int[] activeMenuItems;
	private static String titleText;
	private static String subtitleText;
	private static String footerText;
	private static String hintText;
	private static String hudLabelH;
	private static String hudLabelI;
	private static String countText;
	private static String bonusText;
	private static int[] itemFlags;
	private static int focusIndex;
	private static int activeSlot;
	private static int menuId;
	private static int gameMode2;
	private static int commandCount;
	private static boolean isPending;
	private static int animIndex;
	private static int combinedRate;
	private static int frameDelay;
	private static int cycleC;
	private static int cycleA;
	private static int cycleB;
	private static int[][] pathPoints;
	private static int[][] unitStatsB;
	private static int[][] unitStatsC;
	private static int dirtyFlags2;
	private static int comboCount;
	private static SpriteRenderer iconLayer;
	private static int cooldown;
	private static int lastIndex3;
	private static boolean gameOver;
	private static long elapsedMillis;
	private static int currentTrack;
	private static int completionCount;
	private static boolean dirty5;
	private static boolean drawing;
	private static Graphics offscreenTarget1;
	private static boolean isDragging;
	private static int dragX2;
	private static boolean loading;
	private static SoundPlayer[] particles;
	private static int particleCount;
	private static Quaternion boardState;
	private static SpriteRenderer2 spriteRenderer;
	private static SpriteRenderer2[] overlays;
	private static int[][] entries;
	private static int hoverIndex;
	private static Pair currentEntry;
	private static Pair messageTail;
	private static int messageCount;
	private static Pair queueHead;
	private static Pair queueTailNode;
	private static int stepTime;
	private static int rangeX;
	private static int savedMinX;
	private static int rangeY;
	private static int savedMinY;
	private static int savedMaxX;
	private static int savedMaxY;
	private static int jumpSpeed;
	private static int levelIndex2;
	private static Image[] images;

	private static int[] unlockIds = new int[]{1,13,16,19,23,24,26,27,28,29,30,31,32,33,34,35,36,38,39,43,48};

	/**
	 * Assigned to activeMenuItems in every branch of handleConfirm that does not switch to another
	 * screen.
	 */
	private static int[] defaultMenu = new int[]{22,21,20,40,7,41,0,33,9,500,0,102};

	/**
	 * Zero-length list that runAnimPhase passes to initList together with its length.
	 */
	private static int[] emptyList = new int[0];

	private static int[] menuLayoutB = new int[]{50,51,52,2};

	private static int[] flagIds = new int[]{1,2,3,4,5,6,7,8,9,0,10,11,-2147483636,-2147483635,-2147483634,-2147483633,-2147483632,17,18,-2147483629};

	private static int[] menuItemsB = new int[]{83,84,56,70,65,66,371,656};

	private static int[] settingsItems = new int[]{29,74,637,2};

	private static int[] menuItemsC = new int[]{184,67,2};

	private static int[] optionMenuItems = new int[]{2,172,173};

	private static int[] sideIds = new int[]{174,175,1,32768};

	private static int[] keyActions = new int[]{71,72,73,74,75,76,2};

	private static int[] dimensions = new int[]{2,376};

	private static int[] scaleLimits = new int[]{32768};

	private static int[] helpItems = new int[]{35,36};

	private static int[] colMenuIds = new int[]{6,7};

	private static int[] menuLayoutF = new int[]{6,7,32768};

	private static short[][][] frameData;
	static SpriteRenderer[] sprites;
	private static short[][] rowSpritesB;
	private static int currentBank;
	private static int curSoftKey;
	private static byte[] entryValues;
	private static int selectedItem;
	private static int fireMode;
	private static int menuEnd;
	private static boolean muteAll;
	static int currentScene;
	private static int[] activeMasks;
	private static GameObject[] spriteSlots;
	static GameObject[] allUnits;
	static int cameraOffset;
	static int[] slotStates;
	private static int[] anchorB;
	private static int[] stateFlags;
	private static int[] keyTimers;
	private static int[] keyHolds;
	private static int[] keyRepeats;
	private static int[] keyLatch;
	private static int[][] keyPairs;
	private static int cursorX2;
	private static int cursorY2;
	private static int cursorZ;
	private static int[] rotationState;
	private static int availableCoins;
	private static int textTimeout;
	private static int elapsed2;
	private static int textOffsetY;
	private static int textSelected;
	private static int textStyle;
	private static int currentFlags;

	/**
	 * Must run before runAnimPhase; textStyle must be non-zero because it divides barWidth below.
	 */
	private static void resetLayout() {
		titleText = "";
		subtitleText = "";
		footerText = "";
		hintText = "";
		hudLabelH = "";
		hudLabelI = "";
		countText = "";
		bonusText = "";
		loading = false;
		// The displayed values start at the saved minimums; rangeX and rangeY are zeroed, so the
		// first animated frame shows exactly savedMinX and savedMinY.
		elapsed2 = savedMinX;
		textOffsetY = savedMinY;
		textSelected = -1;
		rangeX = 0;
		rangeY = 0;
		stepTime = 0;
		isDragging = false;
		particles = new SoundPlayer[textStyle];
		int barWidth = sprites[13].getFrameWidth(0);
		// Markers are spread evenly across frame 0 of sprites[13], centred on
		// getFrameValue(47, 11, 2), alternating between y 70 and 170. Example: width 200 and
		// textStyle 4 give spacing 50, with markers at left+25, +75, +125 and +175.
		int barLeft = getFrameValue(47, 11, 2) - barWidth / 2;
		int spacing = barWidth / textStyle;
		int firstX = barLeft + spacing / 2;
		for(int i = 0; i < textStyle; ++i) {
			int y = 70;
			if(i % 2 != 0) {
				y = 170;
			}
			particles[i] = new SoundPlayer(iconLayer, firstX + i * spacing, y);
		}
		particleCount = 0;
		// Ten steps advance textSelected from -1. Steps 0 to 6 add stateFlags and rotationState
		// into the savedMaxX and savedMaxY targets, and step 7 adds jumpSpeed. Later steps change
		// nothing, so textSelected ends at 9.
		for(int step = 0; step < 10; ++step) {
			if(++textSelected < 7) {
				// textOffsetY takes the target as it was before this step's addition.
				textOffsetY = savedMaxY;
				savedMaxX += stateFlags[textSelected];
				savedMaxY += rotationState[textSelected];
			}
			else if(jumpSpeed != 0) {
				boolean firstTrack = currentTrack == 0 ? true : false;
				if(textSelected == 7) {
					// jumpSpeed is kept only when currentTrack is 0; otherwise it is zeroed before
					// being added.
					if(!firstTrack) {
						jumpSpeed = 0;
					}
					textOffsetY = availableCoins;
					savedMaxY += jumpSpeed;
				}
			}
		}
	}

	/**
	 * Only frameDelay values 0 and 40 do anything here; any other value leaves all state
	 * untouched.
	 */
	private static void runAnimPhase() {
		if(frameDelay == 0) {
			dirty = false;
			drawing = true;
			// The engine draws through GameEngine.currentGraphics, so that field is pointed at
			// images[1] for the snapshot and restored afterwards.
			Graphics previousGraphics = GameEngine.currentGraphics;
			offscreenTarget1 = images[1].getGraphics();
			GameEngine.currentGraphics = offscreenTarget1;
			drawPuzzle(5);
			drawPuzzle(7);
			spriteRenderer.render(GameEngine.currentGraphics);
			drawPuzzle(49);
			GameEngine.setFillColor(-654311424);
			GameEngine.drawTiledBackground(GameEngine.currentGraphics, 0, 25, 400, 185);
			GameEngine.currentGraphics = previousGraphics;
			drawing = false;
			buildSummary(true);
			// A slotStates entry of -1 for the current track selects menu 9; any other value
			// selects menu 10.
			if(slotStates[currentTrack] == -1) {
				loadTrack(9, false);
			}
			else {
				loadTrack(10, false);
			}
			initList(-1, emptyList, emptyList.length, true);
		}
		else if(frameDelay == 40) {
			if(isDragging) {
				// dragX2 advances 917 units per second, e.g. 91 for a 100 ms frame. It runs from
				// -150 to 550, so the sweep lasts about 763 ms, and each marker starts when dragX2
				// passes its gain.
				dragX2 += GameEngine.frameDeltaMillis * 917 / 1000;
				if(particleCount < textStyle) {
					SoundPlayer next = particles[particleCount];
					if(dragX2 > next.gain) {
						next.setSequence(0, 1);
						++particleCount;
					}
				}
				// Blink the level-up markers.
				if((System.currentTimeMillis() & 256) != 0) {
					// Bit 256 of the clock flips every 256 ms.
					setFrameValue(menuId, 8, 19, 1);
					setFrameValue(48, 0, 19, 1);
				}
				else {
					setFrameValue(menuId, 8, 19, 0);
					setFrameValue(48, 0, 19, 0);
				}
				if(dragX2 >= 550) {
					isDragging = false;
					// When the sweep ends, both frames are left at 1 whatever phase the blink was
					// in.
					setFrameValue(menuId, 8, 19, 1);
					setFrameValue(48, 0, 19, 1);
				}
				updateScoreLabel();
			}
			else {
				if(stepTime < textTimeout) {
					stepTime += GameEngine.frameDeltaMillis;
				}
				else {
					// Clamping keeps the interpolation fraction at no more than 1.
					stepTime = textTimeout;
				}
				// Interpolate the displayed counters in 14-bit fixed point by stepTime / textTimeout.
				elapsed2 = (int) ((long) rangeX * ((int) (((long) stepTime << 14 << 1) / textTimeout + 1L) >> 1) + 8192L >> 14) + savedMinX;
				// Crossing the threshold for level cursorZ starts a level-up sweep. No threshold
				// is checked once cursorZ is 50.
				if(cursorZ != 50 && elapsed2 >= TileMap.EXPERIENCE_TABLE[cursorZ]) {
					isDragging = true;
					particleCount = 0;
					for(int i = 0; i < textStyle; ++i) {
						SoundPlayer particle = particles[i];
						particle.setSequence(SoundPlayer.noValue, 1);
						particle.setSequence(0, 1);
					}
					sendEvent(35, 2);
					incrementLevelCount();
					elapsed2 = TileMap.EXPERIENCE_TABLE[cursorZ - 1];
					dragX2 = -150;
				}
				// Reaching MAX_EXPERIENCE raises the level to 50 at once. The loop ends only because
				// incrementLevelCount raises cursorZ.
				if(elapsed2 == TileMap.MAX_EXPERIENCE && cursorZ < 50) {
					while(cursorZ < 50) {
						incrementLevelCount();
					}
				}
				updateScoreLabel();
				textOffsetY = (int) ((long) rangeY * ((int) (((long) stepTime << 14 << 1) / textTimeout + 1L) >> 1) + 8192L >> 14) + savedMinY;
				// Rounding can overshoot, so both counters are clamped to their targets.
				if(elapsed2 > savedMaxX) {
					elapsed2 = savedMaxX;
				}
				if(textOffsetY > savedMaxY) {
					textOffsetY = savedMaxY;
				}
				// The spans are recomputed from the saved bounds on every frame, so every frame
				// after the first uses the full distance.
				rangeX = savedMaxX - savedMinX;
				rangeY = savedMaxY - savedMinY;
				if(textOffsetY == availableCoins && elapsed2 == cursorY2 && getFrameValue(47, 10, 19) == 0) {
					setFrameValue(47, 10, 19, 1);
				}
			}
			for(int i = 0; i < particleCount; ++i) {
				particles[i].advance(GameEngine.frameDeltaMillis);
			}
			buildSummary(false);
			// loading latches when the key or pointer goes down. A release or pointer state two
			// then confirms, but only once both counters equal availableCoins and cursorY2.
			if((GameEngine.isKeyPressed(11)) || (GameEngine.isStateOne(0))) {
				loading = true;
			}
			if((loading && GameEngine.isStateTwo(0) || GameEngine.isKeyReleased(11)) && textOffsetY == availableCoins && elapsed2 == cursorY2) {
				handleConfirm();
			}
		}
	}

	/**
	 * Builds text 400, a space, then the level number; cursorZ 7 gives "<text 400> 7".
	 */
	private static void updateScoreLabel() {
		StringBuffer label = new StringBuffer().append(formatItemName(400)).append(" ");
		hintText = label.append(cursorZ).toString();
	}

	/**
	 * If the counters have not reached their targets, a confirm only jumps stepTime to the end, so
	 * the next frame finishes the count and a second confirm proceeds.
	 */
	private static void handleConfirm() {
		if(textOffsetY == savedMaxY && elapsed2 == savedMaxX) {
			isDragging = false;
			// Three or more completions reset the count and go to screen 281 instead of choosing a
			// next state.
			if(completionCount >= 3) {
				completionCount = 0;
				saveProgress();
				setScreen(281, true, true);
			}
			else {
				saveProgress();
				int trackBefore = currentTrack;
				// The mode selects nextState for resetEffect(4). Modes 2 and 6 first go to screen
				// 506 whenever findNextAction returns anything other than -1.
				if(gameMode2 == 5) {
					if(isPending) {
						if(cooldown == 5) {
							commandCount = 5;
							activeMenuItems = defaultMenu;
							nextState = 46;
							resetEffect(4);
						}
						else {
							retreatSection();
						}
					}
					else {
						nextState = 26;
						activeMenuItems = defaultMenu;
						resetEffect(4);
					}
				}
				else if(gameMode2 == 2) {
					if(findNextAction() != -1) {
						setScreen(506, true, true);
					}
					else {
						activeMenuItems = defaultMenu;
						nextState = 43;
						resetEffect(4);
					}
				}
				else if(gameMode2 == 6) {
					if(findNextAction() != -1) {
						setScreen(506, true, true);
					}
					else {
						activeMenuItems = defaultMenu;
						nextState = 38;
						resetEffect(4);
					}
				}
				else {
					activeMenuItems = defaultMenu;
					nextState = 6;
					resetEffect(4);
				}
				dirty = false;
			}
		}
		else {
			stepTime = textTimeout;
		}
	}

	/**
	 * Must run before any code that reads cells, animData or the renderers, because colorTable and
	 * timerTable are dropped at the end.
	 */
	private static void initRenderers() {
		boardState = Quaternion.scaled(0, 16384, 0, -455).multiplyBy(Quaternion.scaled(16384, 0, 0, 227));
		vectorLength(Palette.SECOND_X, Palette.SECOND_Z, -6553600);
		int baseColorC = Palette.SECOND_X;
		int baseColorD = Palette.SECOND_Z;
		cells = new ShadedPoint[13][];
		animData = new int[13][][];
		// Build one grid of cells per size 2..14, recording for each row the first and last cell columns with non-zero alpha.
		for(int size = 2; size <= 14; ++size) {
			ShadedPoint[][] allCells = cells;
			int slot = size - 2;
			// half is size/2 in 14-bit fixed point, and inverse is its reciprocal, rounded. For
			// size 4, half is 32768 and inverse is (16384+1)>>1 = 8192, which is 0.5.
			int half = (size << 14) / 2;
			int inverse = (int) (536870912L / half + 1L) >> 1;
			ShadedPoint[] grid = new ShadedPoint[size * size];
			int[] dims = new int[]{size, 2};
			// Array.newInstance creates a size-by-2 int array, with one [first, end) column pair
			// per row.
			int[][] rowRanges = (int[][]) Array.newInstance(int.class, dims);
			animData[size - 2] = rowRanges;
			int index = 0;
			for(int row = 0; row < size; ++row) {
				int[] range = rowRanges[row];
				int inside = 0;
				for(int col = 0; col < size; ++col) {
					ShadedPoint cell = new ShadedPoint((col << 14) - half, (row << 14) - half, half, inverse);
					if(cell.alpha != 0 && inside == 0) {
						range[0] = col;
						inside = 1;
					}
					else if(cell.alpha == 0 && inside != 0 && range[1] == 0) {
						range[1] = col;
					}
					grid[index] = cell;
					++index;
				}
				if(range[1] == 0 && inside != 0) {
					range[1] = size;
				}
			}
			allCells[slot] = grid;
		}
		// 196 is the cell count of the largest grid, 14 by 14.
		frameCounts = new int[196];
		spriteRenderer = new SpriteRenderer2(TileMap.PANEL_LEFT, -TileMap.PANEL_SCALE, -8060928, 0, Quaternion.multiply(Quaternion.scaled(0, 0, 16384, -4096), Quaternion.scaled(0, 16384, 0, 8192)), 0, 0, 400, 240);
		overlays = new SpriteRenderer2[6];
		for(int i = 0; i < 6; ++i) {
			overlays[i] = new SpriteRenderer2(Palette.POSITIONS[i][0], Palette.POSITIONS[i][1], Palette.POSITIONS[i][2], 2048, Quaternion.multiply(Quaternion.scaled(16384, 0, 0, Palette.ROTATIONS[i][0]), Quaternion.multiply(Quaternion.scaled(0, 16384, 0, Palette.ROTATIONS[i][1]), Quaternion.scaled(0, 0, 16384, Palette.ROTATIONS[i][2]))), 5, 22, 50, 61);
		}
		for(int i = 0; i < 6; ++i) {
			overlays[i].prepareGround();
		}
		// colorTable is dropped only after all six prepareGround calls, and timerTable only after
		// all prepareShadow calls; System.gc then asks the VM to reclaim them before the next
		// phase.
		colorTable = null;
		System.gc();
		for(int i = 0; i < 6; ++i) {
			overlays[i].prepareShadow();
		}
		timerTable = null;
		System.gc();
	}

	/**
	 * Removes and returns the head of the queueHead list. The queue must not be empty, and the
	 * tail is cleared when the last node leaves.
	 */
	private static Object pollQueueB() {
		Object value = queueHead.first;
		queueHead = (Pair)queueHead.second;
		if(queueHead == null) {
			queueTailNode = null;
		}
		return value;
	}

	/**
	 * Same as pollQueueB for the message list, and it also keeps messageCount equal to the number
	 * of nodes.
	 */
	private static Object pollQueueA() {
		Object value = currentEntry.first;
		currentEntry = (Pair)currentEntry.second;
		if(currentEntry == null) {
			messageTail = null;
		}
		--messageCount;
		return value;
	}

	/**
	 * Clears the hover, focus and active indices, then lets initMenuRow reset every row that is
	 * present.
	 */
	private static void resetEntries() {
		hoverIndex = -1;
		focusIndex = -1;
		activeSlot = -1;
		if(entries != null) {
			for(int i = 0; i < entries.length; ++i) {
				if(entries[i] != null) {
					initMenuRow(i);
				}
			}
		}
	}

	/**
	 * A row is free when both column 4 and column 5 are -1. The first such row is returned, or -1
	 * when none is. Every row must be non-null.
	 */
	private static int findFreeEntry() {
		int i;
		for(i = 0; i < entries.length; ++i) {
			if(entries[i][4] == -1) {
				if(entries[i][5] == -1) {
					return i;
				}
			}
		}
		int notFound = -1;
		return notFound;
	}

	private static void updateHudText() {
		int lineCount;
		// Each level owns three title texts starting at 1024+3*level, with descriptions 46 ids
		// further on. Ids past 1069 limit the lines: level 15 has textId 1069, so only one line is
		// shown.
		int textId = levelIndex2 * 3 + 1024;
		int descId = textId + 45;
		if(textId + 1 > 1069) {
			lineCount = 1;
		}
		else if(textId + 2 > 1069) {
			lineCount = 2;
		}
		else {
			lineCount = 10;
		}
		hudLabelI = "";
		hudLabelH = "";
		hintText = "";
		footerText = "";
		subtitleText = "";
		titleText = "";
		titleText = formatItemName(textId);
		subtitleText = formatItemName(descId + 1);
		if(lineCount != 1) {
			footerText = formatItemName(textId + 1);
			hintText = formatItemName(descId + 1 + 1);
		}
		if(lineCount == 10) {
			hudLabelH = formatItemName(textId + 2);
			hudLabelI = formatItemName(descId + 1 + 2);
		}
		// Rows 6/9, 10/13 and 14/17 of frame 87 get the level's item index and entryValues value;
		// unused lines are zeroed.
		for(int i = 0; i < 3; ++i) {
			if(i < lineCount) {
				setFrameValue(87, (i << 2) + 6, 6, levelIndex2 * 3 + i);
				setFrameValue(87, (i << 2) + 9, 10, entryValues[levelIndex2 * 3 + i]);
			}
			else {
				setFrameValue(87, (i << 2) + 6, 10, 0);
				setFrameValue(87, (i << 2) + 9, 10, 0);
			}
		}
	}

	private static void updateMarkers() {
		// At level 0 or 14 only the matching flag gets its high bit set, and the other flag keeps
		// its previous bit.
		if(levelIndex2 == 0) {
			itemFlags[0] |= -2147483648;
		}
		else if(levelIndex2 == 14) {
			itemFlags[1] |= -2147483648;
		}
		else {
			itemFlags[0] &= 2147483647;
			itemFlags[1] &= 2147483647;
		}
	}

	private static void resetHud() {
		titleText = "";
		subtitleText = "";
		placeSprites(23);
		elapsedMillis = System.currentTimeMillis();
		itemFlags[6] |= -2147483648;
		itemFlags[7] |= -2147483648;
		// currentFlags selects which itemFlags entry from index 3 onward is marked.
		itemFlags[currentFlags + 3] |= -2147483648;
		itemFlags[0] |= -2147483648;
		itemFlags[8] |= -2147483648;
		setFrameValue(23, 2, 19, 0);
		setFrameValue(23, 14, 19, 0);
	}

	/**
	 * Returns color unchanged while gameOver is set. The first parameter is never read.
	 */
	private static int pulseColor(int ignored, int color, int targetColor) {
		if(!gameOver) {
			// Blend each ARGB channel towards targetColor by a sine pulse with a period of 2640 ms.
			int phase = ((int) System.currentTimeMillis() % 2640 << 14) / 2640;
			int sine = GameEngine.sineFixed(GameEngine.FIX_QUARTER - phase);
			// blend runs from 0 to 255. Example: red 100 toward 200 at blend 128 gives 100 +
			// (100*128>>8) = 150.
			int blend = (sine < 0 ? -sine : sine) * 255 >> 14;
			int alpha = color >>> 24;
			int red = color >> 16 & 0xff;
			int green = color >> 8 & 0xff;
			int blue = color & 0xff;
			color = ((blend * ((targetColor >>> 24) - alpha) >> 8) + alpha & 0xff) << 24
					| (red + (((targetColor >> 16 & 0xff) - red) * blend >> 8) & 0xff) << 16
					| (green + (((targetColor >> 8 & 0xff) - green) * blend >> 8) & 0xff) << 8
					| blue + (((targetColor & 0xff) - blue) * blend >> 8) & 0xff;
		}
		return color;
	}

	private static PathNode findPathTarget(PathNode origin) {
		PathNode found = null;
		// Searches only when the active side's mask (every fourth entry from index 1) has the bit
		// for the origin node's layer; otherwise it returns null.
		if((activeMasks[(activeSide << 2) + 1] & 1 << origin.node.layer) != 0) {
			int length = GameEngine.hypotFixed(origin.delta[0], origin.delta[1]);
			if(length != 0) {
				// The unit vector opposite delta is scaled by CAMERA_OFFSET. inverse is 1/length in
				// 14-bit fixed point, and a zero length skips the search.
				int inverse = (int) (536870912L / length + 1L) >> 1;
				int stepX = -(int) ((long) TileMap.CAMERA_OFFSET * (int) ((long) inverse * origin.delta[0] + 8192L >> 14) + 8192L >> 14);
				int stepY = -(int) ((long) TileMap.CAMERA_OFFSET * (int) ((long) inverse * origin.delta[1] + 8192L >> 14) + 8192L >> 14);
				playerSprite.posX = playerSprite.copy.posX = origin.position[0] + stepX;
				playerSprite.posY = playerSprite.copy.posY = origin.position[1] + stepY;
				// Walk backwards along the direction until a usable free spot is found.
				int step = 1;
				// Each probe moves playerSprite and its copy one step; playerSprite is left at the
				// last position probed. Kinds 1 and 3 stop with the best spot so far. A kind 0
				// probe that resolves is returned once at least four steps have passed, and a
				// failed resolve also stops.
				while(step <= 30) {
					int kind = classifyObject(playerSprite);
					if(kind == 1 || kind == 3) {
						return found;
					}
					PathNode candidate;
					if(kind == 0) {
						candidate = new PathNode(playerSprite, origin);
						if(!resolveMoveTarget(candidate)) {
							return found;
						}
						if(step >= 4) {
							return candidate;
						}
					}
					else {
						candidate = found;
					}
					playerSprite.copy.posX += stepX;
					playerSprite.copy.posY += stepY;
					playerSprite.posX = playerSprite.copy.posX;
					playerSprite.posY = playerSprite.copy.posY;
					++step;
					found = candidate;
				}
			}
		}
		return found;
	}

	private static void onResourceGain(int x, int y, int amount, int type, int value, int side) {
		// Skips everything unless the side, or the current track, has a non-zero slot state.
		if((slotStates[side] != 0 || currentTrack != -1) && (currentTrack == -1 || slotStates[currentTrack] != 0)) {
			// Before loading completes, bonus and upgrade pickups only bump their counters and
			// return.
			if(!loaded) {
				if(type == TileMap.REWARD_FOURTH[0]) {
					++menuEnd;
					checkBonusFlags();
					return;
				}
				if(type == TileMap.REWARD_THIRD[0]) {
					++fireMode;
					checkUpdateFlags();
					return;
				}
			}
			if(currentScene != 522) {
				if(type == TileMap.REWARD_FIFTH[0]) {
					queueMessage(formatItemName(426), true);
				}
				else if(type == TileMap.REWARD_THIRD[0]) {
					queueMessage(formatItemName(425), true);
				}
				else if(type == TileMap.REWARD_SECOND[0]) {
					if(lastIndex3 == -1) {
						queueMessage(GameEngine.formatString(formatItemName(423), new String[]{Integer.toString(comboCount)}), true);
					}
					else {
						String text = GameEngine.formatString(formatItemName(423), new String[]{Integer.toString(comboCount)});
						// Update the already queued combo message instead of adding a new one.
						if(gameMode2 != 4 && gameMode2 != 5 && (gameMode != 3 || (dirtyFlags2 & 2) == 0)) {
							Pair entry = currentEntry;
							for(int i = 0; i < lastIndex3 - 1; ++i) {
								entry = (Pair)entry.second;
							}
							if(entry != null) {
								entry.first = text;
							}
						}
					}
					lastIndex3 = messageCount;
				}
				else if(type == TileMap.REWARD_FOURTH[0]) {
					queueMessage(formatItemName(424), true);
				}
			}
			if((gameMode2 != 5 || type == TileMap.REWARD_FIRST[0]) && gameMode2 != 3) {
				// combinedRate is 1 plus 0.1 times the three stat values, in 14-bit fixed point.
				// Stats summing to 5 give 8190+16384 = 24574. With amount 10 the gain is
				// (245740+8192)>>14 = 15.
				combinedRate = (int) ((pathPoints[cycleA][1] + unitStatsB[cycleB][1] + unitStatsC[cycleC][1] << 14) * 1638L + 8192L >> 14) + 16384;
				int gain = (int) ((long) combinedRate * (amount << 14) + 8192L >> 14) + 8192 >> 14;
				stateFlags[type] += gain;
				rotationState[type] += TileMap.REWARD_AMOUNTS[type];
				// The popup slot at cursorX2 advances only for timed pickups, modulo 16, so other
				// types overwrite the same slot next time.
				keyPairs[cursorX2][0] = x - cameraOffset;
				keyPairs[cursorX2][1] = y + 41;
				keyHolds[cursorX2] = gain;
				keyRepeats[cursorX2] = type;
				if(type == TileMap.REWARD_NONE[0]) {
					keyTimers[cursorX2] = 1000;
					keyLatch[cursorX2] = value;
					cursorX2 = (cursorX2 + 1) % 16;
				}
				if(type == TileMap.REWARD_FIFTH[0]) {
					queueMessage(1042);
					if(muteAll) {
						queueMessage(1045);
					}
					if(animIndex == 24) {
						int seenAnim = animIndex;
					}
				}
				if(type == TileMap.REWARD_SECOND[0]) {
					boolean awarded = comboCount == 2 ? queueMessage(1026) : false;
					if(animIndex == 0) {
						int seenAnim = animIndex;
						if(!awarded) {
							awarded = false;
						}
					}
					if(comboCount == 4 && animIndex == 2) {
						int seenAnim = animIndex;
						if(!awarded) {
							awarded = false;
						}
					}
					if(comboCount == 3 && animIndex == 5) {
						int seenAnim = animIndex;
						if(!awarded) {
							awarded = false;
						}
					}
					if(comboCount == 3 && animIndex == 10) {
						int seenAnim = animIndex;
						if(!awarded) {
							awarded = false;
						}
					}
					if(comboCount == 4 && animIndex == 20) {
						int seenAnim = animIndex;
						if(!awarded) {
							awarded = false;
						}
					}
					if(comboCount == 3) {
						awarded |= queueMessage(1029);
					}
					if(comboCount == 5) {
						awarded |= queueMessage(1039);
					}
					if(animIndex == 24 && comboCount == 5) {
						int seenAnim = animIndex;
					}
				}
				if(type == TileMap.REWARD_FOURTH[0]) {
					++menuEnd;
					checkBonusFlags();
				}
				if(type == TileMap.REWARD_THIRD[0]) {
					++fireMode;
					checkUpdateFlags();
				}
				selectedItem = type;
			}
		}
	}

	private static void loadTrack(int trackId, boolean forceReload) {
		// Cached track data is played directly. Otherwise it is fetched between openSound and
		// syncResource.
		if(frameData[trackId] != null) {
			buildFrameCopies(trackId);
		}
		else {
			GameEngine.openSound("/8");
			processAnimData(trackId);
			GameEngine.syncResource();
		}
	}

	/**
	 * The header is 204, bank, row, col and size; the fields that follow come from the current
	 * frame and rowSpritesB[0]. Entries up to index 14 are written, so spriteSizeFor(204) must be
	 * at least 10.
	 */
	private static short[] buildPacket(int x, int y, int row, int col) {
		int bank = currentBank;
		short[] frame = frameData[currentBank][curSoftKey];
		short[] base = rowSpritesB[0];
		int size = spriteSizeFor(204);
		short[] packet = new short[size + 5];
		packet[0] = 204;
		packet[1] = ((short)bank);
		packet[2] = ((short)row);
		packet[3] = ((short)col);
		packet[4] = ((short)size);
		packet[5] = frame[6];
		packet[6] = frame[9];
		packet[7] = base[13];
		packet[8] = base[14];
		packet[9] = frame[13];
		packet[10] = 0;
		packet[11] = 0;
		packet[12] = 0;
		packet[13] = 0;
		packet[14] = 0;
		return packet;
	}

	private static void startDialog(int mode, int anchorX, int anchorY) {
		anchorB[0] = anchorX;
		anchorB[1] = anchorY;
		// Mode 3 marks both slots -1; any other mode leaves the second slot at 0.
		int secondState = mode == 3 ? -1 : 0;
		slotStates[0] = -1;
		slotStates[1] = secondState;
		setScreen(500, true, true);
	}

	/**
	 * Values are narrowed to short, so anything outside -32768..32767 wraps.
	 */
	private static void setFrameValue(int frameId, int index, int key, int value) {
		frameData[frameId][index][key] = ((short)value);
	}

	/**
	 * The new row stores 0 in column 4, so findFreeEntry never treats it as free. When no row is
	 * free the entry is dropped.
	 */
	private static void addOverlayEntry(int kind, int target, int x, int y, int width, int height) {
		int[] entry = new int[9];
		entry[0] = x;
		entry[1] = y;
		entry[2] = width;
		entry[3] = height;
		entry[4] = 0;
		entry[5] = kind;
		entry[6] = target;
		entry[7] = -1;
		int freeIndex = findFreeEntry();
		if(freeIndex >= 0) {
			entries[freeIndex] = entry;
		}
	}

	private static void aimAt(int slotIndex, boolean force) {
		GameObject target = spriteSlots[slotIndex];
		computeView(playerSprite.copy, true);
		// Lets GameObject.timeToIntercept update target from spriteSlots[0] before the direction
		// is measured.
		GameObject.timeToIntercept(Integer.MAX_VALUE, spriteSlots[0].copy, target);
		int dx = target.posX - playerSprite.posX;
		int dy = target.posY - playerSprite.posY;
		// Normalises only when both deltas are non-zero; otherwise the raw deltas go to
		// computeFixedRatio. Example: dx 3 and dy 4 give length 5, and dx becomes ((3<<15)/5+1)>>1
		// = 9830, which is 0.6.
		if((dx != 0) && (dy != 0)) {
			int length = GameEngine.hypotFixed(dx, dy);
			dx = (int) (((long) dx << 14 << 1) / length + 1L) >> 1;
			dy = (int) (((long) dy << 14 << 1) / length + 1L) >> 1;
		}
		cameraAngle = GameEngine.computeFixedRatio(dx, dy);
		dirty5 = true;
	}

}
