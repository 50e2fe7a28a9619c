/*
 * Runs a five-page scrolling menu screen and loads the tile tables and object pools behind it.
 * stepState is the per-message handler: message 0 builds the menu, works out each page's camera
 * offset and shows any pending flag reward, 1 turns pointer and key input into taps, drags and
 * page scrolls, 2 repaints only when something changed, 3 resets the scroll, and 4 and 5 are
 * passed on. The current page lives in currentFlags (-2..2), and the per-page arrays historyA and
 * historyB are indexed by currentFlags + 2. Setting the top bit of an itemFlags entry makes it
 * stop matching its id in the selection tests, and clearing the bit restores the match. loadTables
 * parses pack "/10" into tileData and then allocates the sprite pools.
 */
package com.solsatra.android.GAND.GloftMPL3.S400x240;

public final class GameEngine2 extends GameEngine implements FixedPointConstants, MathConstants, MapConstants, LayoutConstants
{
	static int gameMode;
	static byte[] packedData;
	static int count;
	static GameObject playerSprite;
	static GameObject cameraSprite;
	static GameObject cameraSprite2;
	static boolean dirty;
	static GameObject titleLayer;
	static int[][] valueGrid;
	private static int difficulty;
	private static int lastState;
	private static String titleText;
	private static String subtitleText;
	private static String countText;
	private static String centerLabel;
	private static String countText2;
	private static int[] itemFlags;
	private static int selectedIndex;
	private static int selectedIndex2;
	private static int menuId;
	private static int gameMode2;
	private static SpriteRenderer fontLayer;
	private static long elapsedMillis;
	private static long scrollEndTime;
	private static short[][][] tileData;
	private static int[] cachedIndexes;
	private static GameObject[] bulletSprites;
	private static GameObject fXLayer;
	private static GameObject mainSprite;
	private static GameObject overlay;
	private static boolean busy3;
	private static int stateCounter;
	private static boolean hasCapturedFlag;
	private static int targetLane;
	private static int dragStartX2;
	private static int lastScrollPos;
	private static int dragDelta;
	private static boolean hasFlagOwner;
	private static String savedLabel;
	/**
	 * Countdown in milliseconds, reset to 333, that a held press must outlast before movement can
	 * turn it into a drag.
	 */
	private static int hideTimer;
	private static boolean swipeActive;
	private static int swipeStartX;
	private static boolean laneChanged;
	private static boolean canSelect;
	private static int difficulty2;
	private static int cursorMin;
	private static int cursorCol;
	private static boolean needsRedraw2;
	private static long lastTime = -1L;
	private static boolean debugEnabled = false;
	private static int[] mainMenuIds = {2, -2147483278, -2147483277, -2147483276, -2147483275, -2147483274, 174, 175, 1};
	private static int[] extraMenuIds = {6, 7, 32768};
	static SpriteRenderer[] sprites;
	private static byte[] saveBufferB;
	private static int[] scoreTable;
	static int tick;
	private static GameObject[] spriteSlots;
	static GameObject[] allUnits;
	private static GameObject[] enemyList;
	private static int hitCount;
	static int cameraOffset;
	static int[] layoutValues;
	private static int activeRot;
	/**
	 * Current page, -2..2; adding 2 indexes historyA and historyB, and adding 3 indexes that
	 * page's itemFlags entry, so pages -2..2 map to entries 1..5.
	 */
	private static int currentFlags;
	/**
	 * Per-page element x read from menu 23 plus 220; the 220 is subtracted again whenever an
	 * element is placed.
	 */
	private static int[] historyA;
	/**
	 * Camera offset for each page, clamped to -400..0 when built; drags are held between
	 * historyB[4] and historyB[0].
	 */
	private static int[] historyB;
	private static int subMenuMode;

	// message 0: enter, 1: update, 2: paint, 3: reset scroll, 4 and 5: forwarded
	private static void stepState(int message) {
		if (message == 0) {
			initTables();
			// Coming back from state 6 always starts on the centre page.
			if (lastState == 6) {
				currentFlags = 0;
			}
			// Text ids follow the page, so page -2 shows texts 370 and 428 and page 2 shows 374
			// and 432.
			titleText = formatItemName(currentFlags + 372);
			subtitleText = formatItemName(currentFlags + 430);
			initTables();

			gameMode = 0;

			stateCounter = 0;
			updateHud(true, true);
			menuId = 23;
			buildSprites(23);
			buildSprites(54);
			initList(-1, mainMenuIds, mainMenuIds.length, true);
			loadScene(-1, mainMenuIds, menuId);

			cursorMin = 1;
			cursorCol = 0;


			needsRedraw2 = true;


			dirty = false;
			hitCount = 0;


			elapsedMillis =0 ;
			cameraOffset =  0;
			targetLane = 0;


			busy3 = false;

			hasFlagOwner = false;


			swipeStartX = 0;
			laneChanged = false;

			canSelect = true;


			hasCapturedFlag = false;

			activeRot = -1;

			// find the first flag waiting to be collected
			int index = 0;
			while (true) {

				// If none of the seven save slots holds 1, index falls back to 0 and
				// hasCapturedFlag stays false, so the reward block below is skipped.
				if (index >= 7) {
					index = 0;
					break;
				} else if (saveBufferB[index] == 1) {

					hasCapturedFlag = true;

					break;
				}
				++index;

			}

			hideTimer = 333;
			swipeActive = true;


			{
				// At the highest page item 7 gets its top bit set, and at the lowest page item 6
				// does.
				if (currentFlags == 2) {
					itemFlags[7] |= 0x80000000;
				}
				if (currentFlags == -2) {
					itemFlags[6] |= 0x80000000;
				}
				for (int i = 3; i < 8; i++) {
					historyA[i - 3] = getFrameValue(23, i, 2);
					historyA[i - 3] += 220;

					// The page offset is frame point 0's value minus point (i-3)'s. For example,
					// if point 0 is 0 and point 2 is 150, page index 2 gets -150. The result is
					// then clamped to -400..0.
					int offset = -sprites[17].getEntryPairs(0, null, 0, -1)[(i - 3) << 1]
							+ sprites[17].getEntryPairs(0, null, 0, -1)[0];
					if (offset < -400) {
						offset = -400;
					} else if (offset > 0) {
						offset = 0;
					}
					historyB[i - 3] = offset;
				}
				// The camera starts at the current page's offset, and the current page's element
				// is moved by the same amount relative to its stored x.
				cameraOffset =  historyB[currentFlags + 2];
				setFrameValue(23, 0, 2, cameraOffset);

				setFrameValue(23, currentFlags + 3 + 2, 2,
						historyA[currentFlags + 2] + cameraOffset - 220);

				itemFlags[currentFlags + 1 + 2] &= 0x7fffffff;


			}
			setFrameValue(menuId, 16, 19, 0);
			loadScene(-1, mainMenuIds, menuId);


			// The menu is restored when arriving from state 4, or from state 46 unless difficulty
			// is 1.
			if(lastState == 4 || (lastState == 46 && difficulty != 1) )
			{
				applyMenuState(0, difficulty != 1 );
			}



			if(hasCapturedFlag)
			{
				// Slot folds flag 6 onto 5, so the last two flags share score entry 29 and frame
				// 34. Flag 3, for example, uses frame (3<<2)+14 = 26 and adds to scoreTable[27].
				int reward = TileMap.MUSIC_REPEATS[index];
				int slot = index == 6 ? index - 1 : index;



				centerLabel = GameEngine.formatString(formatItemName(700),new String[]{formatItemName(index + 701)} );
				countText2 = Integer.toString(reward);
				buildSprites(110);


				setFrameValue(110, 6, 6, (slot << 2) + 14);
				// Marking the slot 2 and saving means the same flag cannot be rewarded again on
				// the next entry.
				saveBufferB[index] = 2;
				scoreTable[24 + slot] += reward;
				saveProgress();
				itemFlags[0] |= 0x80000000;
				setFrameValue(menuId, 2, 19, 0);
				itemFlags[8] |= 0x80000000;
				setFrameValue(menuId, 14, 19, 0);

				// While the reward popup is up, every entry except values 1 and 2 is masked.
				for (int i = 0; i < itemFlags.length; i++) {
					if (itemFlags[i] != 1 && itemFlags[i] != 2) {
						itemFlags[i] |= 0x80000000;
					}
				}
				updateHud(false, false);
				sendEvent(36, 5);
			}




		}

		if (message == 3) {
			hitCount = 0;


			elapsedMillis = 0;
			scrollEndTime = 0;
			cameraOffset = 20;
		}


		if (message == 1) {

			selectedIndex = -1;

			// During a drag or while the popup shows, sprites are only stepped and nothing can be
			// selected.
			if (busy3 || hasCapturedFlag) {
				stepSprites(selectedIndex);
				canSelect = false;
			} else {

				{
					int savedMenu = menuId;
					updateSelection();
					placeSprites(savedMenu);

				}
			}

			if (hasFlagOwner||hasCapturedFlag) {
				busy3 = false;
				swipeActive = false;
			} else if (isStateOne(0) && !laneChanged) {
				dragStartX2 = pointerX;
				swipeActive = selectedIndex != -1;

				if (!swipeActive) {
					busy3 = true;
					canSelect = false;
				} else {
					swipeStartX = pointerX;
				}
				// A lastScrollPos of -1 tells the scroll animation to start from the current
				// page's offset rather than from a release point.
				lastScrollPos = -1;
				dragDelta = -1;
			} else if (isStateZero(0)) {
				busy3 = false;
				swipeActive = false;
			}

			if (isStateTwo(0)) {
				// A release while overlay 54 is open closes it, brings back the saved title and
				// unmasks items 0, 6 and up, and the current page's item, re-masking the edge
				// arrow.
				if (hasFlagOwner) {

					setFrameValue(menuId, 13, 6, 32);
					setFrameValue(menuId, 14, 10, 11);
					itemFlags[0] &= 0x7fffffff;
					setFrameValue(menuId, 2, 19, 1);
					itemFlags[8] &= 0x7fffffff;
					setFrameValue(menuId, 14, 19, 1);
					setFrameValue(menuId, 16, 19, 0);
					titleText = savedLabel;

					for (int i = 0; i < itemFlags.length; i++) {
						if ( ((i <= 0 || i >= 6) || (i == (currentFlags + 1 + 2))  ) ){
							itemFlags[i] &= 0x7fffffff;
						}
					}

					if(currentFlags == -2) {
						itemFlags[6] |= 0x80000000;
					}else if(currentFlags == 2) {
						itemFlags[7] |= 0x80000000;
					}

					cursorCol = 0;
					hasFlagOwner = false;
					placeSprites(23);
					updateHud(true, false);
				}
				else {
					swipeActive = false;
					hideTimer = 333;

					if (selectedIndex2 == -1) {
						selectedIndex = -1;
					}
				}
			}
			// a held press that moves far enough turns into a drag
			if (swipeActive) {
				hideTimer -= frameTime;
				int moved = pointerX - swipeStartX;
				if (moved < 0) {
					moved = -moved;
				}
				// A press turns into a drag only after both 333 ms have passed and it has moved at
				// least 10 px; 340 ms with 12 px of movement qualifies.
				if ((hideTimer <= 0) && (moved >= 10)) {
					busy3 = true;
					canSelect =  false;
				}
			}


			// A selection acts only when no scroll is running and no drag is active.
			if (selectedIndex2 >= 0 && hitCount == 0&& busy3 == false) {


				debugEnabled = false;



				if (itemFlags[selectedIndex2] == 174) {

					// Items 174 and 175 begin a one-page scroll down or up. hitCount holds the
					// direction, and targetLane is that offset from the current page.
					laneChanged = true;
					hitCount = -1;
					targetLane =  (currentFlags + hitCount);

				} else if (itemFlags[selectedIndex2] == 175) {

					laneChanged = true;
					hitCount = 1;
					targetLane = (currentFlags + hitCount);

				} else if (itemFlags[selectedIndex2] == 372) {
					countText = formatItemName(372);
					resetEffect(36);
				}
				else if (itemFlags[selectedIndex2] == 371) {
					stateCounter = 0;
					difficulty2 = 0;
					resetEffect(28);
				}
				else if (itemFlags[selectedIndex2] == 370) {
					resetEffect(37);
				}
				else if (itemFlags[selectedIndex2] == 373) {
					debugEnabled = true;
					itemFlags[6] &= 0x7fffffff;
					itemFlags[7] &= 0x7fffffff;
					resetEffect(41);
					// Returning here skips the rest of the update, including the redraw request.
					return;
				}else if (itemFlags[selectedIndex2] == 374) {
					subMenuMode = 1;
					gameMode2 = 2;
					resetEffect(22);
				}


				else if (itemFlags[selectedIndex2] == 2) {

					resetEffect(6);

				} else if (itemFlags[selectedIndex2] == 1) {

					// Value 1 opens overlay 54. It saves and blanks the title, masks everything
					// but values 1 and 2, and sets hasFlagOwner so the next release closes it.
					setFrameValue(menuId, 13, 6, 33);
					setFrameValue(menuId, 14, 10, 1);
					itemFlags[0] |= 0x80000000;
					setFrameValue(menuId, 2, 19, 0);
					itemFlags[8] |= 0x80000000;
					setFrameValue(menuId, 14, 19, 0);
					setFrameValue(menuId, 16, 19, 1);

					savedLabel = titleText;
					titleText = "";




					for (int i = 0; i < itemFlags.length; i++) {
						if (itemFlags[i] != 1 && itemFlags[i] != 2) {
							itemFlags[i] |= 0x80000000;
						}
					}

					hasFlagOwner = true;
					updateHud(false, false);
					placeSprites(23);
				}

				if (laneChanged) {
					resetHud();
				}

				selectedIndex2 = -1;
			} else if (hasCapturedFlag) {
				{
					// When the popup button reports state 0, the popup closes and the menu is
					// restored in the same way as the overlay close above.
					updateHoverState(TileMap.CENTER_BUTTON_LOW, 110, new int[]{4}, 62, 65);

					if (hitTest(TileMap.CENTER_BUTTON_LOW) == 0) {
						hasCapturedFlag = false;

						setFrameValue(menuId, 13, 6, 32);
						setFrameValue(menuId, 14, 10, 11);
						itemFlags[0] &= 0x7fffffff;
						setFrameValue(menuId, 2, 19, 1);
						itemFlags[8] &= 0x7fffffff;
						setFrameValue(menuId, 14, 19, 1);

						for (int i = 0; i < itemFlags.length; i++) {
							if ( ((i <= 0 || i >= 6) || (i == (currentFlags + 1 + 2))  ) ){
								itemFlags[i] &= 0x7fffffff;
							}
						}

						if(currentFlags == -2) {
							itemFlags[6] |= 0x80000000;
						}else if(currentFlags == 2) {
							itemFlags[7] |= 0x80000000;
						}

						cursorCol = 0;

						hasFlagOwner = false;
						placeSprites(23);

						updateHud(true, false);
					}
				}
			}

			if (busy3 && ( (hasFlagOwner  || hasCapturedFlag)  ) == false) {
				boolean prompt;

				{
					boolean t = isStateThree(0);
					prompt = t;
					if (t == false) {
						boolean t1 = isStateFour(0);
						prompt = t1;
					}
				}


				if (prompt) {
					// While held, the camera follows the pointer's movement since the last frame.
					// Each nonzero step is clamped and moves all five page elements and element 0.
					dragDelta = pointerX - dragStartX2;
					cameraOffset += dragDelta;

					if(dragDelta != 0) {
						resetHud();
						cameraOffset = cameraOffset < historyB[4] ? historyB[4] : (cameraOffset > historyB[0] ? historyB[0] : cameraOffset);



						for (int i = 3; i < 8; i++) {

							setFrameValue(23, i, 2, historyA[i - 3] + cameraOffset - 220);
						}

						setFrameValue(23, 0, 2, cameraOffset);
					}

					dragStartX2 = pointerX;



					needsRedraw2 = true;
					// Returning early while dragging skips the scroll animation and the key check,
					// although needsRedraw2 has already been set.
					return;
				} else if (isStateTwo(0)) {
					// snap to the nearest page on release
					int j = 0;
					// On release the page offset nearest the camera is chosen, and tPos starting
					// at 10000 lets the first page win the first comparison. With offsets
					// 0,-100,-200,-300,-400 and a camera at -130, j becomes -1 and tPos becomes
					// -100.
					int tPos = 10000;
					for (int i = 0; i < historyB.length; i++) {
						int dist = cameraOffset - historyB[i];
						if (dist < 0) dist = -dist;

						int bestDist = cameraOffset - tPos;
						if (bestDist < 0) bestDist = -bestDist;

						if (dist < bestDist) {
							tPos = historyB[i];
							j = i - 2;
						}
					}

					dragDelta = pointerX - dragStartX2;
					// A last-frame movement above 2 px sets targetLane to j-1, clamped to -2..2.
					// Otherwise the target is the nearest page, with hitCount giving the side it
					// lies on.
					if (dragDelta > 2) {
						hitCount = dragDelta < 0 ? 1 : -1;
						int newLane = hitCount + j;
						if (newLane < -2) newLane = -2;
						else if (newLane > 2) newLane = 2;
						targetLane = newLane;
					} else {
						hitCount = tPos < cameraOffset ? -1 : 1;
						targetLane = j;
					}
					// The release position is kept so that the animation starts where the finger
					// let go.
					lastScrollPos =  cameraOffset;
					resetHud();
				}
			}

			if (hitCount != 0) {
				int startPos;

				scrollEndTime = System.currentTimeMillis();


				// Within 500 ms of elapsedMillis, the position is the midpoint of start and target
				// plus halfSpan times the sineFixed factor. That product is rounded by adding 8192
				// and shifting down 14 bits, with elapsed scaled to 14-bit fixed point per second.
				if (scrollEndTime - elapsedMillis <= 500 && (cameraOffset != historyB[targetLane + 2])) {


					int elapsed = (int) (scrollEndTime - elapsedMillis);
					int from;
					if (lastScrollPos == -1)
						from = historyB[currentFlags + 2];
					else {
						from = lastScrollPos;
					}

					int halfSpan = (from - historyB[targetLane + 2]) / 2;
					startPos = (((from + historyB[targetLane + 2]) / 2)
							+ ((sineFixed(
							(elapsed << 14)
									/ (int) 1000)
							* halfSpan + 8192) >> 14));



				} else {
					// When the animation ends, the target page becomes current and the camera
					// snaps to its stored offset. The lowest page leaves item 6 as it was, the
					// highest leaves item 7, and any other lane gives position 0.
					currentFlags = targetLane;

					switch (currentFlags) {
						case -2 :
							startPos =  historyB[0];
							itemFlags[7] &= 0x7fffffff;
							break;
						case -1 :
							startPos =  historyB[1];
							itemFlags[6] &= 0x7fffffff;

							itemFlags[7] &= 0x7fffffff;

							break;
						case 0 :
							startPos =  historyB[2];
							itemFlags[6] &= 0x7fffffff;

							itemFlags[7] &= 0x7fffffff;

							break;
						case 1 :
							startPos =  historyB[3];
							itemFlags[6] &= 0x7fffffff;

							itemFlags[7] &= 0x7fffffff;

							break;
						case 2 :
							startPos =  historyB[4];
							itemFlags[6] &= 0x7fffffff;
							break;
						default :
							startPos = 0;
							break;
					}

					titleText = formatItemName(372 + currentFlags);
					subtitleText = formatItemName(430 + currentFlags);
					hitCount = 0;
					selectedIndex2 = -1;
					// After the page change, the new page's item and items 0 and 8 are unmasked,
					// and both menus are rebuilt.
					itemFlags[currentFlags + 1 + 2] &= 0x7fffffff;
					itemFlags[0] &= 0x7fffffff;
					itemFlags[8] &= 0x7fffffff;
					setFrameValue(23, 2, 19, 1);
					setFrameValue(23, 14, 19, 1);
					itemFlags[8] &= 0x7fffffff;
					loadScene(-1, mainMenuIds, 23);

					placeSprites(23);
					placeSprites(54);
					laneChanged = false;
				}

				// The camera position is applied to element 0 and to each page element, using the
				// same -220 adjustment as above.
				cameraOffset =  startPos ;

				for (int i = 3; i < 8; i++) {
					setFrameValue(23, i, 2, historyA[i - 3] + cameraOffset - 220);
				}
				setFrameValue(23, 0, 2, cameraOffset);
			}

			if (hitCount == 0) {
				boolean flagOwnerCopy = hasFlagOwner;
			}

			// Key 19 triggers effect 6 only while item 0 is unmasked.
			if (isKeyPressed(19)) {
				if ((itemFlags[0] & 0x80000000) == 0) {
					resetEffect(6);
				}
			}

			needsRedraw2 = true;
		}

		// Painting happens only after an update or a resume, and draws menu 23 plus either overlay
		// 54 or popup 110, never both.
		if ((message == 2) && (needsRedraw2 || wasSuspended)) {


			{
				placeSprites(23);
				drawPuzzle(23);
				if (hasFlagOwner ) {
					placeSprites(54);
					drawPuzzle(54);
				}else if(hasCapturedFlag){
					placeSprites(110);
					drawPuzzle(110);
				}

				refreshScreen();

			}

			needsRedraw2 = false;
		}




		if (message == 4) {
			{
				refreshOnFocus();
			}
		}
		if (message == 5) {
			{
				resetPreservingState();
			}
		}

	}


	/**
	 * Must run before the sprite pools or tileData are used, because it is what creates them.
	 */
	private static void loadTables()
	{
		int i;
		GameEngine.openSound( "/10");
		tileData = new short[63][][];
		for (int tableIndex = 0; tableIndex < 63; ++tableIndex) {
			byte[] bTemp = fixedSlot(tableIndex + 0);

			tileData[tableIndex] = null;
			// each entry: 8 header bytes, then two bytes per point
			int entry = 0;
			// The first pass only counts entries. Each entry is 8 header bytes plus two bytes per
			// point, so a point count of 3 means a 14-byte step.
			for (int pos = 0; pos < bTemp.length - 1; ++entry) {
				pos += 2 * (bTemp[pos + 7] & 0xff) + 8;
			}
			tileData[tableIndex] = new short[entry][];
			entry = 0;
			for (int pos = 0; pos < bTemp.length - 1; ++entry) {

				// Slot 0 holds header byte 0, slots 1 and 2 hold little-endian values from bytes
				// 3-4 and 5-6, and the points follow. The array has one more slot than the points
				// need, and that last slot stays 0.
				tileData[tableIndex][entry] = new short[(bTemp[pos + 7] & 0xff) + 3 + 1];
				tileData[tableIndex][entry][0] = (short) (bTemp[pos] & 0xff);
				tileData[tableIndex][entry][1] = (short) ((bTemp[pos + 3] & 0xff) | ((bTemp[pos + 4] & 0xff) << 8));
				tileData[tableIndex][entry][2] = (short) ((bTemp[pos + 5] & 0xff) | ((bTemp[pos + 6] & 0xff) << 8));
				byte pointCount = bTemp[pos + 7];
				pos += 8;
				for (int j = 0; j < pointCount; ++j) {
					tileData[tableIndex][entry][3 + j] = (short) ((bTemp[pos] & 0xff) | ((bTemp[pos + 1] & 0xff) << 8));
					pos += 2;
				}
			}

		}
		GameEngine.syncResource();


		// The pool sizes match the loadSprite loops below: 6 units of type 25, 8 of type 99, 25 of
		// group 1 and 16 of group 4.
		allUnits = new GameObject[6];
		enemyList = new GameObject[8];
		spriteSlots = new GameObject[16];
		bulletSprites = new GameObject[16];
		GameObject.wallObjects = new GameObject[24];
		GameObject.emptyList = new GameObject[0];
		GameObject.emptyList2 = new GameObject[0];
		GameObject.cornerObjects = new GameObject[12];


		for (i= 0; i <6; ++i) {

			loadSprite(0, i, 25);
		}
		for (i = 6; i < 14; ++i) {
			loadSprite(0, i, 99);
		}
		for (i = 0; i < 25; ++i) {
			loadSprite(1, i, 26);
		}
		for (i = 0; i < 16; ++i) {
			loadSprite(4, i, i + 0);
		}

		fXLayer = new GameObject(512);
		fXLayer.layer = 24;

		mainSprite = new GameObject(512);
		mainSprite.layer = 66;
		mainSprite.phase = 2;
		mainSprite.category = 66;

		// Works out to 100 + cameraOffset, so an offset of 20 puts the sprite at y 120.
		mainSprite.screenY = 400-(300-cameraOffset);
		mainSprite.screenX = 94;
		mainSprite.sprite = new Animation(fontLayer, 0, 0);




		Animation.active = true;
		mainSprite.sprite.a(0);
		mainSprite.sprite.flags |= 65536;



		// The overlay and the index cache are cleared here and must be rebuilt before use.
		overlay = null;


		cachedIndexes = null;

	}
}
