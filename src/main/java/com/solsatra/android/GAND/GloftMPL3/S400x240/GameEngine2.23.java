/*
 * Runs several menu screens and the in-level floating labels that share one set of static fields.
 * Each screen handler takes a phase code: 0 builds the screen and its text, 1 handles input, 2
 * redraws only when needsRedraw2 is set or the app was suspended, and 4 and 5 pass to refreshOnFocus
 * and resetPreservingState. The text fields (titleText, subtitleText, footerText, hintText and the HUD
 * labels) are filled during phases 0 and 1 and drawn when drawPuzzle runs for the active menu id
 * in phase 2. Sixteen label slots live in the parallel arrays keyTimers, keyLatch, keyHolds and
 * keyPairs. updateSlotTimers ages them, drawSlotLabels draws them and writes their hit boxes, and
 * releaseMarkedSlots frees the slots whose sprites it respawns. The shop handler spends coins,
 * marks items owned in itemFlags2 and then saves.
 */
package com.solsatra.android.GAND.GloftMPL3.S400x240;

// This file shows one section of the GameEngine2 class. The section covers menu,
// shop and HUD state handling, together with the static state it works on.
// Members used here but declared in other sections of the class:
//   private static void resetEffect(int id)
//   private static String formatItemName(int id)
//   private static void refreshOnFocus()
//   private static void resetPreservingState()
//   private static void removeEmptySlots(int index)
//   private static void buildSprites(int id)
//   private static void placeSprites(int id)
//   static int getFrameValue(int bank, int record, int field)
//   private static int hitTest(int[][] rects)
//   private static int hitTest(int[][] rects, int[] soundIds, int[] soundParams)
//   private static int beginRound(int id)
//   private static void saveProgress()
//   private static void updateSelection()
//   private static void resetScreen()
//   private static void refreshScreen()
//   private static void prepareExit()
//   private static void refreshSlots()
//   private static void refreshTabs()
//   private static boolean queueMessage(int id)
//   private static void applyMenuState(int id, boolean enabled)
//   private static void setFrameValue(int a, int b, int c, int d)
//   private static String formatEscape(int a, int b, int c)
//   private static void drawAt(int x, int y)
//   static void drawPuzzle(int page)
//   private static int mapEventToIndex()
//   private static void initTables()
public final class GameEngine2 extends GameEngine
implements FixedPointConstants, MathConstants, MapConstants, LayoutConstants {

    static int levelIndex;
    static byte[] packedData;
    static int count;
    static GameObject mainSprite;
    static GameObject playerSprite;
    static boolean dirty;
    static boolean paused;
    static GameObject cameraSprite2;
    static int auxValue;
    static int[][] animFrames;
    static int[][] layoutTable;
    public static ShadedPoint[][] cells;
    public static int[] sharedValues;
    private static int difficulty;
    private static int errorCode;
    private static String dialogText;
    private static int lastState;
    private static String titleText;
    private static String subtitleText;
    private static String footerText;
    private static String hintText;
    private static String hudLabelH;
    private static String hudLabelI;
    private static String countText;
    private static String bonusText;
    private static String footerText2;
    /**
     * Menu entry codes. Input checks mask them with 0xFFFFFFF, so the top four bits (bit 31 is set
     * by the shop) do not affect those comparisons.
     */
    private static int[] itemFlags;
    private static int selectedIndex2;
    private static int menuId;
    private static int gameMode2;
    private static int activeSide2;
    private static int animId;
    private static String messageText;
    /**
     * Menu id of the open shop popup (77 confirm, 78 result), or -1 when none is open. While a
     * popup is open the shop skips its normal selection update.
     */
    private static int focusIndex2;
    private static int lastScreen;
    /**
     * Map index, kept in 0..3 by the options screen and used as the base currentMap * 12 for the
     * per-map item entries.
     */
    private static int currentMap;
    private static int coins;
    /**
     * cycleA, cycleB and cycleC are wrapped into 0..10 whenever the stat menu changes one of them.
     */
    private static int cycleA;
    private static int cycleB;
    private static int cycleC;
    /**
     * Bits 1 to 15 mark spriteSlots entries waiting for release. Bit 0 is never examined by
     * releaseMarkedSlots.
     */
    private static int doneMask2;
    private static SoundPlayer[] animators;
    private static int cursorCell;
    private static int activeCount;
    private static boolean capturedFlag;
    private static int hoverIndex;
    private static int maxCoins;
    private static int defaultState;
    /**
     * Shop page. Four items are shown per page, so page p covers entries p*4 to p*4+3 of the
     * current map's twelve.
     */
    private static int slotIndex2;
    private static SpriteRenderer[] animSprites;
    private static int cursorMin;
    private static int cursorCol;
    private static boolean needsRedraw2;
    private static int selectedSlot;
    private static int currentLevel2;
    private static int[] fingerPositions = new int[2];
    private static boolean[] fingerActive = new boolean[2];
    private static long[] sfxStartTimes = new long[2];
    private static long lastSfxTime = -1L;
    /**
     * Read only for its length, which sizes the list built by the stat menu.
     */
    private static int[] menuItemsB = {83, 84, 56, 70, 65, 66, 371, 656};
    /**
     * The codes 71 to 76 are the decrement/increment pairs matched in the stat menu's input phase,
     * and 2 is the code that triggers resetEffect(27).
     */
    private static int[] keyActions = {71, 72, 73, 74, 75, 76, 2};
    private static int[] keyMapD;
    private static int[] keyMapE;
    private static int[] keyMapF;
    /**
     * One byte per shop item, indexed currentMap * 12 + entry. A value of 1 marks the item as
     * owned.
     */
    private static byte[] itemFlags2;
    private static int counterA;
    static int levelState;
    private static GameObject[] spriteSlots;
    static int cameraOffset;
    static int[] auxTable;
    private static int[][] collisionGrid;
    private static int[] flagsArray;
    /**
     * keyTimers, keyHolds, keyLatch and keyPairs are parallel arrays of 16 label slots. keyLatch
     * holds a sprite index or -1 when the slot is unattached, and keyPairs[k] holds the label's x
     * and y.
     */
    private static int[] keyTimers;
    private static int[] keyHolds;
    private static int[] keyLatch;
    private static int[][] keyPairs;
    /**
     * Compared against TileMap.EXPERIENCE_TABLE thresholds to raise cursorZ.
     */
    private static int cursorY2;
    /**
     * Level counter, which advanceLevel and incrementLevelCount never push past 50.
     */
    private static int cursorZ;
    private static boolean forceReload;

    /**
     * Clears capturedFlag in every case. When doneMask2 is nonzero, it releases each marked sprite
     * from bit 15 down to bit 1, so cameraSprite2 ends up as the lowest-numbered released sprite.
     */
    private static void releaseMarkedSlots() {
        if (doneMask2 == 0) {
            capturedFlag = false;
        } else {
            int[] buf = new int[2];
            // step is declared outside the bit loop, so once it is reversed for one sprite it
            // stays reversed for the sprites processed after it.
            int step = TileMap.QUARTER_UNIT;
            for (int bit = 15; bit > 0; bit--) {
                if ((doneMask2 >> bit & 1) != 0) {
                    int found = -1;
                    // Removes every occurrence of this sprite number from row 0 of collisionGrid,
                    // whose live length is flagsArray[0]. That row is compacted only if something
                    // was removed.
                    for (int k = 0; k < flagsArray[0]; k++) {
                        if (collisionGrid[0][k] == bit) {
                            collisionGrid[0][k] = -1;
                            found = 0;
                        }
                    }
                    // found is reassigned by the row-1 scan only after this check, so each row is
                    // compacted on its own match.
                    if (found == 0) {
                        removeEmptySlots(found);
                    }
                    for (int k = 0; k < flagsArray[1]; k++) {
                        if (collisionGrid[1][k] == bit) {
                            collisionGrid[1][k] = -1;
                            found = 1;
                        }
                    }
                    if (found == 1) {
                        removeEmptySlots(found);
                    }
                    GameObject spr = spriteSlots[bit];
                    int savedY = TileMap.PANEL_OFFSET;
                    // Sprite is respawned at the map spawn point and then stepped vertically one
                    // tile at a time while GameObject.isOpenPath still reports true for its
                    // position.
                    Vec2Math.setVector(buf, spr.posX, spr.posY);
                    spr.posX = TileMap.PANEL_RIGHT;
                    spr.posY = savedY;
                    while (GameObject.isOpenPath(spr)) {
                        spr.posY += step;
                        // When posY reaches the fixed limit, the search restarts one tile above
                        // the spawn row and reverses direction, so it probes upward from there.
                        if (spr.posY >= -(2015232 + TileMap.HALF_COLLISION_RADIUS)) {
                            spr.posY = TileMap.PANEL_OFFSET - TileMap.QUARTER_UNIT;
                            step = -step;
                        }
                    }
                    spr.placed = false;
                    spr.dying = false;
                    spr.done = false;
                    spr.anchor = null;
                    // Frees every floating label attached to this sprite's layer, zeroing its
                    // timer and count so both updateSlotTimers and drawSlotLabels skip it.
                    for (int k = 0; k < keyLatch.length; k++) {
                        if (keyLatch[k] == spr.layer) {
                            keyLatch[k] = -1;
                            keyTimers[k] = 0;
                            keyHolds[k] = 0;
                        }
                    }
                    cameraSprite2 = spr;
                    activeCount--;
                    doneMask2 &= ~(1 << bit);
                }
            }
            capturedFlag = false;
        }
    }

    /**
     * Sets counterA to 159 plus the source value's excess over 159, clamped to 0..8. For example,
     * 162 gives 162, 100 gives 159 and 200 gives 167. Id 3 reads defaultState instead of
     * itemFlags[3]. It then rebuilds countText and bonusText.
     */
    private static void updateLayout(int id) {
        int step = 8;
        int delta;
        if (id == 3) {
            delta = defaultState - 159;
        } else {
            delta = itemFlags[id] - 159;
        }
        if (delta < 0) {
            step = 0;
        } else if (delta <= 8) {
            step = delta;
        }
        step += 159;
        counterA = step;
        // On levelIndex 6, the value 160 is replaced by 165 and all other results are kept.
        if (levelIndex == 6 && counterA == 160) {
            counterA = 165;
        }
        drawAt(24, 26);
        countText = formatItemName(mapEventToIndex() + 434);
        // bonusText is two headed lines, each with a number formatted through string 302: first
        // the REWARD_SIXTH entry after mapEventToIndex(), then maxCoins. It starts with a newline.
        bonusText = new StringBuffer().append("\n").append(formatItemName(456)).toString();
        bonusText = new StringBuffer().append(bonusText).append(GameEngine.formatString(formatItemName(302), new String[]{Integer.toString(TileMap.REWARD_SIXTH[mapEventToIndex() + 1])}))
                .toString();
        bonusText = new StringBuffer().append(bonusText).append("\n").append(formatItemName(455)).toString();
        bonusText = new StringBuffer().append(bonusText).append(GameEngine.formatString(formatItemName(302), new String[]{Integer.toString(maxCoins)})).toString();
    }

    // Counts down the floating slot labels and lets them drift upward.
    private static void updateSlotTimers() {
        for (int key = 0; key < 16; key++) {
            // A label ages only while it is unattached or its sprite is marked done, and
            // drawSlotLabels uses the same test to decide what to draw.
            if (keyTimers[key] > 0 && (keyLatch[key] == -1 || spriteSlots[keyLatch[key]].done)) {
                keyTimers[key] -= GameEngine.frameDeltaMillis;
                // Upward drift is frameDeltaMillis * 35 / 1024 pixels, with the fraction
                // truncated. A 30 ms frame moves 1 pixel (1050 >> 10), but a 29 ms frame moves 0
                // (1015 >> 10).
                keyPairs[key][1] -= GameEngine.frameDeltaMillis * 35 >> 10;
            }
        }
    }

    /**
     * Stat menu with three counters, each adjusted by a pair of entries.
     */
    private static void handleMenuState2(int id) {
        // Used only as the value cycleC wraps to when it goes below 0.
        int wrapValue = 10;
        if (id == 0) {
            menuId = 41;
            titleText = Integer.toString(cycleB);
            subtitleText = Integer.toString(cycleA);
            footerText = Integer.toString(cycleC);
            hintText = describeStats(TileMap.FIRST_SLOT_ORDER, cycleB, false);
            hudLabelH = describeStats(TileMap.THIRD_SLOT_ORDER, cycleA, false);
            hudLabelI = describeStats(TileMap.SECOND_SLOT_ORDER, cycleC, false);
            placeSprites(menuId);
            initTables();
            buildSprites(menuId);
            initList(-1, keyActions, menuItemsB.length, true);
            loadScene(-1, keyActions, menuId);
            cursorMin = 1;
            cursorCol = 0;
            needsRedraw2 = true;
            dirty = false;
        }
        if (id == 1) {
            updateSelection();
            if (selectedIndex2 >= 0) {
                if ((itemFlags[selectedIndex2] & 0xFFFFFFF) == 71) {
                    cycleB--;
                } else if ((itemFlags[selectedIndex2] & 0xFFFFFFF) == 72) {
                    cycleB++;
                } else if ((itemFlags[selectedIndex2] & 0xFFFFFFF) == 73) {
                    cycleA--;
                } else if ((itemFlags[selectedIndex2] & 0xFFFFFFF) == 74) {
                    cycleA++;
                } else if ((itemFlags[selectedIndex2] & 0xFFFFFFF) == 75) {
                    cycleC--;
                } else if ((itemFlags[selectedIndex2] & 0xFFFFFFF) == 76) {
                    cycleC++;
                } else if (itemFlags[selectedIndex2] == 2) {
                    resetEffect(27);
                } else {
                    // Any other entry clears the selection, so the refresh block below does not
                    // run.
                    selectedIndex2 = -1;
                }
                // All three counters are normalised after any one changes: -1 wraps to 10 and 11
                // wraps to 0. The labels and sprites are then rebuilt from the new values.
                if (selectedIndex2 != -1 && (itemFlags[selectedIndex2] & 0xFFFFFFF) >= 71 && (itemFlags[selectedIndex2] & 0xFFFFFFF) <= 76) {
                    int nextB = cycleB;
                    if (nextB < 0) {
                        nextB = 10;
                    } else if (nextB > 10) {
                        nextB = 0;
                    }
                    cycleB = nextB;
                    int nextA = cycleA;
                    if (nextA < 0) {
                        nextA = 10;
                    } else if (nextA > 10) {
                        nextA = 0;
                    }
                    cycleA = nextA;
                    int nextC = cycleC;
                    cycleC = nextC >= 0 ? nextC > 10 ? 0 : nextC : wrapValue;
                    titleText = Integer.toString(cycleB);
                    subtitleText = Integer.toString(cycleA);
                    footerText = Integer.toString(cycleC);
                    hintText = describeStats(TileMap.FIRST_SLOT_ORDER, cycleB, false);
                    hudLabelH = describeStats(TileMap.THIRD_SLOT_ORDER, cycleA, false);
                    hudLabelI = describeStats(TileMap.SECOND_SLOT_ORDER, cycleC, false);
                    placeSprites(41);
                    selectedIndex2 = -1;
                }
            }
            // Input is followed by a redraw on every frame, whether or not anything was selected.
            needsRedraw2 = true;
        }
        // Drawing happens only after init or input asked for it, or after the app resumes from
        // suspension and the screen must be repainted.
        if (id == 2 && (needsRedraw2 || GameEngine.wasSuspended)) {
            drawPuzzle(41);
            needsRedraw2 = false;
        }
        if (id == 4) {
            refreshOnFocus();
        }
        if (id == 5) {
            resetPreservingState();
        }
    }

    /**
     * For each live label, formats its hold count with string 313 and centres it at the
     * camera-adjusted position. It records the box as x, y, width, height and enabled flag in
     * layoutTable rows 18 to 33, and zeroes the enabled flag of inactive rows.
     */
    private static void drawSlotLabels() {
        for (int key = 0; key < 16; key++) {
            if (keyTimers[key] > 0 && (keyLatch[key] == -1 || spriteSlots[keyLatch[key]].done)) {
                String label = GameEngine.formatString(formatItemName(313), new String[]{Integer.toString(keyHolds[key])});
                int slot;
                // Level 15 draws with renderer 4 and every other level with renderer 1.
                if (currentLevel2 == 15) {
                    slot = 4;
                } else {
                    slot = 1;
                }
                // measureText fills SpriteRenderer.textWidth and textHeight, which the bounds
                // below depend on, so it must run before them.
                animSprites[slot].measureText(label, null);
                int x0 = keyPairs[key][0];
                int x = cameraOffset + x0;
                // y is the stored y moved up by 31. x is capped at 400 and y is floored at 0.
                int y = keyPairs[key][1] - 41 + 10;
                if (x > 400) {
                    x = 400;
                }
                if (y < 0) {
                    y = 0;
                }
                int[] bounds = layoutTable[key + 18];
                // The box is centred with a 1-pixel margin. With x = 100 and a text width of 20,
                // bounds[0] is 100 - 10 - 1 = 89 and the width is 23.
                bounds[0] = x - (SpriteRenderer.textWidth >> 1) - 1;
                bounds[1] = y - (SpriteRenderer.textHeight >> 1) - 1;
                bounds[2] = SpriteRenderer.textWidth + 3;
                bounds[3] = SpriteRenderer.textHeight + 3;
                bounds[4] = 1;
                animSprites[slot].setCurrentLayer(0);
                animSprites[slot].drawTextAt(GameEngine.currentGraphics, label, x, y, 3);
            } else {
                layoutTable[key + 18][4] = 0;
            }
        }
    }

    private static void handleTitleState(int id) {
        if (id == 0) {
            beginRound(210);
            titleText = formatItemName(activeSide2 + 248);
            subtitleText = formatItemName(animId + 248);
            // advanceLevel runs before updateHud so the HUD built next shows the updated level
            // counter.
            advanceLevel();
            updateHud(true, true);
            initTables();
            buildSprites(4);
            cursorMin = 1;
            cursorCol = 0;
            needsRedraw2 = true;
        }
        if (id == 1) {
            if (GameEngine.isStateTwo(0)) {
                resetScreen();
            }
            needsRedraw2 = true;
        }
        if (id == 2 && (needsRedraw2 || GameEngine.wasSuspended)) {
            drawPuzzle(4);
            needsRedraw2 = false;
        }
        if (id == 4) {
            refreshOnFocus();
        }
        if (id == 5) {
            resetPreservingState();
        }
    }

    /**
     * Increments cursorZ while cursorY2 meets the threshold at EXPERIENCE_TABLE[cursorZ], stopping at 50.
     * For example, with cursorZ 3, EXPERIENCE_TABLE[3] = 100, EXPERIENCE_TABLE[4] = 250, EXPERIENCE_TABLE[5] = 300 and
     * cursorY2 = 260, it ends at 5.
     */
    private static void advanceLevel() {
        if (cursorZ != 50) {
            for (int step = cursorZ; step < 50 && cursorY2 >= TileMap.EXPERIENCE_TABLE[step]; step++) {
                cursorZ++;
            }
        }
    }

    /**
     * Map picker that cycles currentMap through 0..3 and updates the title and the item slot for
     * each map.
     */
    private static void handleOptionsState2(int id) {
        if (id == 0) {
            initTables();
            updateHud(true, true);
            titleText = formatItemName(currentMap + 318);
            menuId = 31;
            buildSprites(31);
            initList(-1, keyMapE, keyMapE.length, true);
            loadScene(-1, keyMapE, menuId);
            setFrameValue(menuId, 13, 6, currentMap + 7);
            cursorMin = 1;
            cursorCol = 0;
            needsRedraw2 = true;
            dirty = false;
            levelIndex = 7;
            if (lastState == 4) {
                applyMenuState(0, difficulty != 1);
            }
        }
        if (id == 1) {
            int savedMenu = menuId;
            updateSelection();
            placeSprites(savedMenu);
            if (selectedIndex2 >= 0) {
                if ((itemFlags[selectedIndex2] & 0xFFFFFFF) == 174) {
                    // Adds 4 before subtracting so the % operand stays non-negative (Java keeps
                    // the sign of the dividend). Map 0 steps back to 3.
                    currentMap = (currentMap + 4 - 1) % 4;
                    titleText = formatItemName(currentMap + 318);
                    placeSprites(menuId);
                    setFrameValue(menuId, 13, 6, currentMap + 7);
                } else if ((itemFlags[selectedIndex2] & 0xFFFFFFF) == 175) {
                    // Map 3 steps forward to 0.
                    currentMap = (currentMap + 1) % 4;
                    titleText = formatItemName(currentMap + 318);
                    placeSprites(menuId);
                    setFrameValue(menuId, 13, 6, currentMap + 7);
                } else if (itemFlags[selectedIndex2] == 2) {
                    resetEffect(27);
                } else if (itemFlags[selectedIndex2] == 4 || itemFlags[selectedIndex2] == 376) {
                    resetEffect(42);
                }
                selectedIndex2 = -1;
            }
            if (GameEngine.isKeyPressed(19)) {
                resetEffect(27);
            }
            needsRedraw2 = true;
        }
        if (id == 2 && (needsRedraw2 || GameEngine.wasSuspended)) {
            drawPuzzle(31);
            refreshScreen();
            needsRedraw2 = false;
        }
        if (id == 4) {
            refreshOnFocus();
        }
        if (id == 5) {
            resetPreservingState();
        }
    }

    /**
     * Below the cap of 50 it raises cursorZ by one. At the cap it queues message 1068 instead.
     */
    private static void incrementLevelCount() {
        if (cursorZ == 50) {
            queueMessage(1068);
        } else {
            cursorZ++;
        }
    }

    /**
     * Item shop with four entries per page, three pages and twelve entries per map. Items at
     * page*4 + entry below 10 cost 2 coins and the rest cost 4. Buying goes through confirm popup
     * 77, which deducts coins, marks itemFlags2 and saves, then shows result popup 78.
     */
    private static void handleInventoryState(int id) {
        if (id == 0) {
            initTables();
            updateHud(true, true);
            footerText2 = formatItemName(currentMap + 318);
            titleText = "";
            subtitleText = "";
            footerText = "";
            hintText = "";
            // Coming back from screen 42 keeps the chosen item, the open popup and its message,
            // and every other entry clears them.
            if (lastScreen != 42) {
                selectedSlot = -1;
                focusIndex2 = -1;
                messageText = "";
            }
            menuId = 32;
            buildSprites(32);
            initList(-1, keyMapF, keyMapF.length, true);
            buildSprites(77);
            buildSprites(78);
            cursorMin = 1;
            cursorCol = 0;
            needsRedraw2 = true;
            dirty = false;
            gameMode2 = 4;
            if (forceReload) {
                slotIndex2 = 0;
            }
            if (focusIndex2 != -1) {
                itemFlags[13] |= 0x80000000;
                setFrameValue(menuId, 47, 19, 0);
            }
            // After state 41, or when forced, the page jumps to the first owned item of the
            // current map. For example, on map 1 with entry 18 owned first, found = 6 gives page 6
            // * 3 / 12 = 1. With nothing owned it uses page 0, and cursorCell is left at the map
            // base.
            if (lastState == 41 || forceReload) {
                int idx = currentMap * 12;
                cursorCell = idx;
                while (true) {
                    int found;
                    if (idx < cursorCell + 12) {
                        if (itemFlags2[idx] != 1) {
                            idx++;
                            continue;
                        }
                        found = idx - cursorCell;
                    } else {
                        found = 0;
                    }
                    slotIndex2 = found * 3 / 12;
                    break;
                }
            }
            // Cleared here so the page reset and the jump to an owned item happen only once per
            // request.
            forceReload = false;
            refreshTabs();
            loadScene(-1, itemFlags, menuId);
            if (lastState == 4) {
                applyMenuState(0, difficulty != 1);
            }
            // Sets each of the twelve entries 29 to 40 from the value getFrameValue returns
            // for it: 204 gives code 19, 205 gives code 10, and anything else gives code 0.
            for (int idx = 29; idx < 41; idx++) {
                int code;
                switch (getFrameValue(menuId, idx, 0)) {
                    case 204:
                        code = 19;
                        break;
                    case 205:
                        code = 10;
                        break;
                    default:
                        code = 0;
                        break;
                }
                setFrameValue(menuId, idx, code, 0);
            }
            itemFlags[4] |= 0x80000000;
            itemFlags[5] |= 0x80000000;
            itemFlags[6] |= 0x80000000;
            itemFlags[7] |= 0x80000000;
        }
        if (id == 1) {
            // While a popup is open, normal selection is not updated, so only the popup's touch
            // regions respond.
            if (focusIndex2 == -1) {
                int savedMenu = menuId;
                updateSelection();
                placeSprites(savedMenu);
            }
            int idx;
            int slotNo;
            int cost;
            // Hovering one of entries 4 to 7 rewrites only that column's price text. Otherwise,
            // when one of the state checks holds, all four columns get the other formatEscape
            // variant.
            if (hoverIndex != -1) {
                idx = hoverIndex - 4 + 29;
                if (itemFlags[hoverIndex] >= 4 && itemFlags[hoverIndex] <= 7) {
                    int i = hoverIndex - 4;
                    // Price rule: on page 2, column 1 is item 9 and costs 2, while column 2 is
                    // item 10 and costs 4.
                    if ((slotIndex2 << 2) + i < 10) {
                        cost = 2;
                    } else {
                        cost = 4;
                    }
                    if (i == 0) {
                        titleText = new StringBuffer().append(formatItemName(604)).append(" ").append(formatEscape(cost, 21, 21)).toString();
                    } else if (i == 1) {
                        subtitleText = new StringBuffer().append(formatItemName(604)).append(" ").append(formatEscape(cost, 21, 21)).toString();
                    } else if (i == 2) {
                        footerText = new StringBuffer().append(formatItemName(604)).append(" ").append(formatEscape(cost, 21, 21)).toString();
                    } else if (i == 3) {
                        hintText = new StringBuffer().append(formatItemName(604)).append(" ").append(formatEscape(cost, 21, 21)).toString();
                    }
                    setFrameValue(menuId, idx, 10, 21);
                }
            } else if ((!GameEngine.isStateThree(0) && !GameEngine.isStateFour(0) ? 0 : 1) != 0 || GameEngine.isStateTwo(0)) {
                idx = 0;
                while (idx < 4) {
                    if ((slotIndex2 << 2) + idx < 10) {
                        cost = 2;
                    } else {
                        cost = 4;
                    }
                    if (idx == 0) {
                        titleText = new StringBuffer().append(formatItemName(604)).append(" ").append(formatEscape(cost, 22, 22)).toString();
                    } else if (idx == 1) {
                        subtitleText = new StringBuffer().append(formatItemName(604)).append(" ").append(formatEscape(cost, 22, 22)).toString();
                    } else if (idx == 2) {
                        footerText = new StringBuffer().append(formatItemName(604)).append(" ").append(formatEscape(cost, 22, 22)).toString();
                    } else if (idx == 3) {
                        hintText = new StringBuffer().append(formatItemName(604)).append(" ").append(formatEscape(cost, 22, 22)).toString();
                    }
                    setFrameValue(menuId, idx + 29, 10, 22);
                    idx++;
                }
            }
            if (selectedIndex2 >= 0) {
                if (itemFlags[selectedIndex2] == 13) {
                    resetEffect(41);
                } else if (itemFlags[selectedIndex2] >= 4 && itemFlags[selectedIndex2] <= 7) {
                    slotNo = selectedIndex2 - 4;
                    // Turns the column into an absolute item index, currentMap * 12 + page * 4 +
                    // column. That index is then used for the popup text (string selectedSlot +
                    // 322) and for itemFlags2.
                    selectedSlot = slotNo + (slotIndex2 << 2);
                    if (selectedSlot < 10) {
                        cost = 2;
                    } else {
                        cost = 4;
                    }
                    selectedSlot += currentMap * 12;
                    // The balance is checked here and not again when the purchase is confirmed. If
                    // it is short, prepareExit runs instead of opening the popup.
                    if (coins >= cost) {
                        setFocusMarkers(77, GameEngine.formatString(formatItemName(648), new String[]{formatItemName(selectedSlot + 322)}), menuId, new int[]{13}, new int[]{47});
                    } else {
                        prepareExit();
                    }
                } else if (itemFlags[selectedIndex2] >= 10 && itemFlags[selectedIndex2] <= 12) {
                    slotIndex2 = selectedIndex2 - 10;
                    refreshTabs();
                } else if (itemFlags[selectedIndex2] == 8) {
                    slotIndex2--;
                    refreshTabs();
                } else if (itemFlags[selectedIndex2] == 9) {
                    slotIndex2++;
                    refreshTabs();
                } else {
                    // Any other entry is taken as an item position and turned into an absolute
                    // index the same way, before resetScreen.
                    cursorCell = selectedIndex2;
                    cursorCell += slotIndex2 << 2;
                    cursorCell += currentMap * 12;
                    resetScreen();
                }
                selectedIndex2 = -1;
            }
            if (GameEngine.isKeyPressed(19)) {
                resetEffect(41);
            }
            if (focusIndex2 == 77) {
                int[][] rects = TileMap.DIALOG_BUTTONS;
                // Confirm popup hit test: every rect is enlarged by 26 and 4, except rect 0 (the
                // confirm button), which uses 33 and 2.
                updateHoverState(rects, 77, new int[]{3, 4}, 62, 65);
                int[] widths = new int[rects.length];
                int[] heights = new int[rects.length];
                for (idx = 0; idx < rects.length; idx++) {
                    widths[idx] = 26;
                    heights[idx] = 4;
                }
                widths[0] = 33;
                heights[0] = 2;
                int hit = hitTest(rects, widths, heights);
                if (hit == 0) {
                    // Cost is recomputed from the map-relative index, matching the threshold of 10
                    // used at selection.
                    slotNo = selectedSlot - currentMap * 12;
                    if (slotNo < 10) {
                        cost = 2;
                    } else {
                        cost = 4;
                    }
                    setFocusMarkers(78, GameEngine.formatString(formatItemName(649), new String[]{formatItemName(selectedSlot + 322)}), menuId, new int[]{13}, new int[]{47});
                    // Deducts coins, marks the item owned and refreshes the slots and HUD.
                    // saveProgress runs last so the saved data includes both changes.
                    coins -= cost;
                    itemFlags2[selectedSlot] = 1;
                    refreshSlots();
                    updateHud(true, false);
                    saveProgress();
                }
                if (hit == 1) {
                    clearFlags(menuId, new int[]{13}, new int[]{47});
                }
            } else if (focusIndex2 == 78) {
                updateHoverState(TileMap.CENTER_BUTTON, 78, new int[]{2}, 62, 65);
                if (hitTest(TileMap.CENTER_BUTTON) == 0) {
                    clearFlags(menuId, new int[]{13}, new int[]{47});
                }
            }
            needsRedraw2 = true;
        }
        if (id == 2 && (needsRedraw2 || GameEngine.wasSuspended)) {
            placeSprites(32);
            drawPuzzle(32);
            refreshScreen();
            // Any open popup is drawn after the shop so it appears on top.
            if (focusIndex2 != -1) {
                placeSprites(focusIndex2);
                drawPuzzle(focusIndex2);
            }
            needsRedraw2 = false;
        }
        if (id == 4) {
            refreshOnFocus();
        }
        if (id == 5) {
            resetPreservingState();
        }
    }

    /**
     * Only animators with a sequence (sequenceId other than -1) are updated. A finished sequence
     * is reset to -1 instead of being advanced, so a sequence that completes during one advance is
     * cleared on the following call.
     */
    private static void updateSprites() {
        for (int key = 0; key < 16; key++) {
            if (animators[key].sequenceId != -1) {
                if (animators[key].isFinished()) {
                    animators[key].setSequence(-1, -1);
                } else {
                    animators[key].advance(GameEngine.frameDeltaMillis);
                }
            }
        }
    }
}
