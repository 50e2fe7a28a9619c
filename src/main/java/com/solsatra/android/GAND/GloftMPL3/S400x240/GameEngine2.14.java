/*
 * Runs a four-category upgrade menu through handleEvent, which dispatches on an event code: 0
 * builds the menu, its tutorial locks and any preselected item; 1 handles input and any open
 * popup; 2 repaints when flagged; 3 runs a requested state update and saves; 4 and 5 forward pause
 * and resume. switchMenu and refreshMenuText keep the six slot fields, the category bits in
 * itemFlags and the header strings in step with difficulty2 and the chosen item. releaseAllLayers
 * frees every table sprite and ends in resetGameState, which returns shot, turn and scoring state
 * to its starting values. All of this state is static and shared with the inherited GameEngine
 * helpers.
 */
package com.solsatra.android.GAND.GloftMPL3.S400x240;

/**
 * Every method shown is static and works through the shared static fields rather than through
 * arguments or return values.
 */
public final class GameEngine2 extends GameEngine implements FixedPointConstants, MathConstants, MapConstants, LayoutConstants {

    // --- Static fields ---

    static GameObject hero;
    static boolean heroDead;
    static byte[] packedData;
    static int count;
    static GameObject mainSprite;
    static GameObject playerSprite;
    static GameObject cameraSprite;
    static boolean dirty;
    static boolean paused;
    static GameObject cameraSprite2;
    static boolean isActive;
    static boolean loaded;
    static int frameCounter;
    static int dragStartX;
    static int[][] animFrames;
    public static int[] frameCounts;
    private static int lastState;
    private static boolean isLoading;
    private static int frameCounter2;
    private static String centerLabel;
    private static String firstOption;
    private static String countText2;
    private static String footerText2;
    /**
     * One entry per list index. The low 28 bits hold the kind that handleEvent acts on: 0 to 3 are
     * categories, 4 is exit, 5 to 10 are items and 11 is back. The top bit marks the entry
     * disabled, so a disabled entry reads as negative.
     */
    private static int[] itemFlags;
    /**
     * List index picked during this update, or -1. handleEvent consumes it and sets it back to -1.
     */
    private static int selectedIndex4;
    /**
     * Menu whose slot fields the helpers write; handleEvent sets it to 67 before building that
     * menu.
     */
    private static int menuId;
    private static int gameState;
    private static String messageText;
    private static int lastPocketed;
    private static boolean shotTaken;
    private static boolean turnStart;
    private static boolean foulCommitted;
    private static boolean ballPocketed;
    private static int frameDelay;
    private static int lastScreen;
    /**
     * Balance checked when field 11 of the item's slot reads 1; availableCoins is checked
     * otherwise.
     */
    private static int coins;
    private static int gameMode2;
    private static int[][] powerUpgrades;
    private static int[][] spinUpgrades;
    private static int[][] aimUpgrades;
    private static int shotPower;
    private static int shotAngle;
    private static int shotSpin;
    private static int aimX;
    private static int aimY;
    private static boolean aimLocked;
    private static boolean aimVisible;
    private static GameObject[] pocketedBalls;
    private static int pocketedCount;
    private static int foulCount;
    private static int turnCount;
    private static int breakCount;
    private static int comboStreak;
    private static int bonusScore;
    private static int idleCounter;
    private static int cueOffsetX;
    private static int cueOffsetY;
    private static int cooldown;
    private static int cueTimer;
    private static int cueFrame;
    static int cueDistance;
    /**
     * Used only by the cue stick's state 10 in GameObject.update (no piece sets that state):
     * angleAccum loses angleStepBase and angleStep restarts at 0.
     */
    static int angleAccum;
    static int angleStepBase;
    static int angleStep;
    private static boolean gameOver;
    private static boolean tournamentMode;
    private static short[][][] carouselData;
    private static int[] layerOffsets;
    private static GameObject[] bulletSprites;
    private static GameObject overlaySprite;
    private static GameObject frameSprite;
    private static GameObject tableSprite;
    private static boolean shotInProgress;
    private static boolean menuBusy;
    private static int movingCount;
    private static int targetBall;
    private static int currentPlayer;
    private static GameObject targetObject;
    private static int scorePlayer1;
    private static int scorePlayer2;
    private static int collisionCount;
    private static GameObject firstContact;
    private static boolean railContact;
    private static boolean cueBallPocketed;
    private static boolean eightBallPocketed;
    private static boolean wrongBallFirst;
    private static boolean noRailContact;
    private static boolean scratchFoul;
    private static boolean extraTurn;
    private static boolean turnOver;
    private static int pocketedSolids;
    private static int pocketedStripes;
    private static int firstHitBall;
    private static int railHits;
    private static int shotScore;
    private static int shotBonus;
    private static int cameraX;
    private static int cameraY;
    private static int cameraZoom;
    private static int subState;
    private static int tutorialStep;
    /**
     * List entry under the pointer. When it is 0 or more and the entry is enabled with kind 0 to
     * 4, that entry's layout is previewed instead of the current category's.
     */
    private static int hoverIndex;
    /**
     * Target passed to resetEffect on leaving. It is taken from lastState on build when unset or
     * when lastState is 27, and set back to 0 on leaving.
     */
    private static int lastFailState;
    /**
     * Set on leaving a preselection; event 3 then runs updateState and redraws the background
     * once.
     */
    private static boolean needsRedraw;
    /**
     * List index of the item tapped once, or -1. A second tap on the same index acts on the item;
     * list indices 5 to 10 map to items 0 to 5.
     */
    private static int focusedBall;
    /**
     * Current category 0 to 3; category 3 takes its own price, message and popup paths.
     */
    private static int difficulty2;
    /**
     * -1 while no popup is open; otherwise the popup id that event 1 compares against 77, 78 and
     * 79.
     */
    private static int commandId;
    /**
     * Item 0 to 5 that the text and popups refer to, or -1 for the category overview.
     */
    private static int pendingMenuArg;
    private static boolean allowSelect;
    /**
     * Lets one update read a selection even while the hold time blocks it; it is cleared after
     * that one use.
     */
    private static boolean skipNext;
    private static int savedTutorialStep;
    private static int moveDelay;
    private static int cursorOffset;
    /**
     * Set on build and on every input update, cleared after painting, so event 2 paints only after
     * a possible change or after a suspend.
     */
    private static boolean needsRedraw2;
    private static int numberFormat;
    private static int bottomMessageId = -1;
    private static int[] menuLayoutA = {0, 1, 50, 51, 52, 4, 5};
    private static int[] levelIds2 = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
    private static int[] confirmIds = {1};
    private static int[] shopIds = {1, 32768};
    private static int[] petIds = {494, 6, 7};
    private static int[] spellIds = {32768, 1};
    private static int[] mapIds = {32768, 1, 2, 3, 4, 5, 6, -2147483641};
    private static int[] questIds = {404, 405, 2};
    private static SoundPlayer[] backLayers;
    private static int[] itemIcons;
    private static int pocketTimer;
    private static int pocketFrame;
    private static boolean[] ballPocketedFlags;
    private static int[] pocketOrder;
    static int pageIndex;
    private static int[] shotHistoryX;
    private static int[] shotHistoryY;
    private static GameObject[][] ballShadows;
    private static GameObject[] spriteSlots;
    static GameObject[] tableObjects;
    private static GameObject[] enemyList;
    private static int bulletCount;
    private static int frontCount;
    private static int lastX;
    private static int extraIndexA;
    private static int extraIndexB;
    private static int lastHeight;
    private static int[] selectedTargets;
    static int[] ballOrder;
    private static int[] playerStats;
    private static int[] lastHitIds;
    private static GameObject[] lastHitObjects;
    private static int cursorZ;
    private static int availableCoins;
    /**
     * -1 when no item is preselected; otherwise activeRot - 24 is the item opened in category 3 on
     * build.
     */
    private static int activeRot;
    private static int queuedEffects;

    // --- Methods ---

    private static void handleEvent(int event) {
        // Event 0 builds the screen. buildSprites(67) and initList run before switchMenu and
        // refreshMenuText, which then write slot fields of menu 67.
        if (event == 0) {
            // An earlier return target is kept unless lastState is 27, which always replaces it.
            if (lastFailState == 0 || lastState == 27) {
                lastFailState = lastState;
            }
            // Outside states 44 and 4, or once the game is over, the tutorial step is parked in
            // savedTutorialStep and turned off for this visit.
            if (lastFailState != 44 && lastFailState != 4 || gameOver) {
                savedTutorialStep = tutorialStep;
                tutorialStep = 0;
            }
            initTables();
            centerLabel = "";
            countText2 = "";
            firstOption = "";
            footerText2 = "";
            // Coming back from screen 28 keeps the message, the category and the popup state; any
            // other origin starts clean.
            if (lastScreen != 28) {
                messageText = "";
            }
            buildSprites(66);
            buildSprites(82);
            if (backLayers == null) {
                initScriptSprites(66);
            }
            updateHud(true, true);
            buildSprites(77);
            buildSprites(78);
            buildSprites(79);
            menuId = 67;
            buildSprites(67);
            initList(-1, levelIds2, levelIds2.length, true);
            loadScene(-1, levelIds2, menuId);
            moveDelay = 1;
            cursorOffset = 0;
            needsRedraw2 = true;
            dirty = false;
            skipNext = false;
            needsRedraw = false;
            if (lastScreen != 28) {
                commandId = -1;
                difficulty2 = 0;
            }
            // A preselected item forces category 3 before the stat table and slot layout are
            // chosen.
            if (activeRot >= 0) {
                difficulty2 = 3;
            }
            selectThresholds(difficulty2);
            switchMenu(difficulty2);
            setupStepCounts();
            menuBusy = false;
            allowSelect = true;
            // Step 1 leaves only entries whose flag equals 5 enabled, and step 2 only those equal
            // to 3. The whole flag is compared, so an entry that already carries the disabled bit
            // also fails the match and stays disabled.
            if (tutorialStep != 0) {
                int slotKind = tutorialStep == 1 ? 5 : 3;
                int animSpecial = tutorialStep;
                // the high bit marks an item as disabled
                for (int slot = 0; slot < levelIds2.length; slot++) {
                    if (itemFlags[slot] != slotKind) {
                        itemFlags[slot] |= 0x80000000;
                    }
                }
                int startSlot;
                if (tutorialStep == 2) {
                    startSlot = 0;
                } else {
                    startSlot = 1;
                }
                // Field 9 is set to 100 on slots 1 to 5, or 0 to 5 in step 2. These are the same
                // menu, field and slot arguments that the lock test in event 1 passes to
                // getFrameValue.
                for (; startSlot < 6; startSlot++) {
                    setFrameValue(67, startSlot + 18, 9, 100);
                }
                if (tutorialStep == 1) {
                    showMessage(4132);
                    refreshFlags(new int[]{9});
                } else if (tutorialStep == 2) {
                    showMessage(4135);
                    refreshFlags(new int[]{10});
                }
                setFrameValue(menuId, 17, 6, 35);
                setFrameValue(menuId, 7, 7, 14);
                setFrameValue(menuId, 12, 10, 20);
                setFrameValue(menuId, 36, 19, 0);
                setGridCell(0, 0, (byte) 0);
            }
            GameEngine engine = GameEngine.instance;
            if (Platform.isAvailable()) {
                setFrameValue(menuId, 12, 8, 650);
            }
            setFrameValue(menuId, 17, 10, 0);
            setFrameValue(menuId, 7, 11, -1);
            setFrameValue(menuId, 12, 19, 0);
            // Entry 4 always starts disabled on build, whatever the tutorial state.
            itemFlags[4] |= 0x80000000;
            // Example: activeRot 26 gives pendingMenuArg 2 and focusedBall 7, the list index of
            // item 2. The first tap on that entry then counts as the second, acting tap.
            if (activeRot == -1) {
                focusedBall = -1;
                pendingMenuArg = -1;
            } else {
                difficulty2 = 3;
                pendingMenuArg = activeRot - 24;
                focusedBall = pendingMenuArg + 5;
            }
            // With -1 this shows the category overview; otherwise it shows the preselected item.
            refreshMenuText(pendingMenuArg);
            lastScreen = 0;
        }
        if (event == 3) {
            // The requested update runs with frameDelay at 10, then frameDelay is left at 40 and
            // the background layer is redrawn.
            if (needsRedraw) {
                frameDelay = 10;
                updateState();
                frameDelay = 40;
                needsRedraw = false;
                drawBackgroundLayer();
            }
            // Outside the tutorial, every event 3 writes the grid back into the flags and saves
            // progress.
            if (tutorialStep == 0) {
                updateFlagsFromGrid();
                saveProgress();
                // In tournament mode with cooldown 4, a subState of 2 or more selects gameMode2 1;
                // otherwise it selects 0.
                if (tournamentMode && cooldown == 4) {
                    if (subState >= 2) {
                        gameMode2 = 1;
                    } else {
                        gameMode2 = 0;
                    }
                }
            }
        }
        if (event == 1) {
            // Because a repaint is flagged on every input pass, event 2 draws after each update.
            needsRedraw2 = true;
            // A selection is read only with no popup open and the menu idle. Even then it needs
            // nothing selected yet, an expired hold in frameCounter2, or the one-shot skipNext. In
            // the tutorial a blocked pass still steps the sprites.
            if (!menuBusy && commandId == -1 && (getSlot() == 0 || frameCounter2 < currentTime || skipNext)) {
                updateSelection();
                if (skipNext) {
                    skipNext = false;
                }
            } else if (tutorialStep != 0) {
                stepSprites(-1);
            }
            // Releasing the pointer while exactly one entry is selected hides the footer and
            // resets two fields of menu 82.
            if (getSlot() == 1 && GameEngine.isStateTwo(0)) {
                setFrameValue(82, 0, 10, 0);
                footerText2 = "";
                setFrameValue(82, 2, 19, 0);
            }
            if (commandId != -1 && GameEngine.isStateTwo(0)) {
                allowSelect = true;
            }
            // An enabled category or exit entry under the pointer (flag 0 to 4, not negative)
            // previews its layout. Otherwise any pointer activity restores the current category's
            // layout.
            if (commandId == -1 && hoverIndex >= 0 && itemFlags[hoverIndex] >= 0 && itemFlags[hoverIndex] <= 4) {
                layoutMenuItems(hoverIndex);
            } else if (GameEngine.isStateOne(0) || GameEngine.isStateThree(0) || GameEngine.isStateTwo(0)) {
                layoutMenuItems(difficulty2);
            }
            // Key 19 acts as back only while entry 11 is enabled and nothing is selected. Picking
            // entry 11 below uses the same two exit paths.
            if (GameEngine.isKeyReleased(19) && (itemFlags[11] & 0x80000000) == 0 && getSlot() == 0) {
                // A tournament tutorial leaves without calling resetEffect and without a last
                // repaint; otherwise resetEffect receives the saved lastFailState.
                if (tournamentMode && tutorialStep != 0) {
                    advanceSection();
                    confirmSelection();
                    restoreAnimTick();
                    lastFailState = 0;
                    needsRedraw2 = false;
                } else {
                    resetEffect(lastFailState);
                    restoreAnimTick();
                    lastFailState = 0;
                }
                // Leaving drops the preselection and requests the update that event 3 runs.
                if (activeRot >= 0) {
                    gameOver = false;
                    activeRot = -1;
                    needsRedraw = true;
                }
            }
            // The low 28 bits pick the action, so a category or item entry is acted on even while
            // disabled. Example: flag 0x80000002 masks to 2 and switches to category 2.
            if (commandId == -1 && selectedIndex4 >= 0) {
                if ((itemFlags[selectedIndex4] & 0xfffffff) == 0) {
                    switchMenu(0);
                } else if ((itemFlags[selectedIndex4] & 0xfffffff) == 1) {
                    switchMenu(1);
                } else if ((itemFlags[selectedIndex4] & 0xfffffff) == 2) {
                    switchMenu(2);
                } else if ((itemFlags[selectedIndex4] & 0xfffffff) == 3) {
                    switchMenu(3);
                } else if (itemFlags[selectedIndex4] == 4) {
                    prepareExit();
                } else if ((itemFlags[selectedIndex4] & 0xfffffff) >= 5 && (itemFlags[selectedIndex4] & 0xfffffff) <= 10) {
                    // List entries 5 to 10 are items 0 to 5. The first tap only focuses the item
                    // and refreshes the text; a second tap on the focused entry opens a popup
                    // unless the item is locked.
                    pendingMenuArg = selectedIndex4 - 5;
                    int cost = getAdjustedStat(pendingMenuArg, difficulty2);
                    boolean locked = cursorZ < getFrameValue(67, pendingMenuArg + 18, 9);
                    if (selectedIndex4 != focusedBall) {
                        refreshMenuText(pendingMenuArg);
                    } else if (!locked) {
                        getFrameValue(67, pendingMenuArg + 18, 11);
                        int item = pendingMenuArg;
                        int category = difficulty2;
                        boolean affordable;
                        // The tutorial treats every item as affordable. Otherwise field 11 of the
                        // slot chooses the balance: 1 selects coins, and any other value selects
                        // availableCoins, checked against the getTableEntry price.
                        if (tutorialStep != 0) {
                            affordable = true;
                        } else {
                            int price = getTableEntry(category, item);
                            affordable = getFrameValue(menuId, pendingMenuArg + 18, 11) == 1 ? coins >= price : availableCoins >= price;
                        }
                        // Unaffordable with cost 0, or in category 3, opens popup 78 with
                        // formatItemName(580). Outside category 3, cost 1 calls finishPlacement and opens
                        // popup 78 with formatItemName(618); other nonzero costs only advance tutorial
                        // step 1 by enabling back and disabling entry 5. The remaining cases call
                        // confirmPlacement and open popup 77, or popup 78 in category 3.
                        if (!affordable && (cost == 0 || difficulty2 == 3)) {
                            setCommand(78, GameEngine.formatString(formatItemName(580), new String[]{getLabelText(pendingMenuArg)}));
                        } else if (cost != 0 && difficulty2 != 3) {
                            if (cost == 1) {
                                finishPlacement();
                                setCommand(78, GameEngine.formatString(formatItemName(618), new String[]{getLabelText(pendingMenuArg)}));
                            } else if (tutorialStep == 1) {
                                itemFlags[11] &= 0x7fffffff;
                                itemFlags[5] |= 0x80000000;
                                refreshFlags(new int[]{11});
                            }
                        } else {
                            confirmPlacement();
                            if (difficulty2 != 3) {
                                setCommand(77, GameEngine.formatString(formatItemName(520), new String[]{getLabelText(pendingMenuArg)}));
                            } else {
                                setCommand(78, GameEngine.formatString(formatItemName(510), new String[]{getLabelText(pendingMenuArg)}));
                            }
                        }
                    }
                    // Recorded after the checks, so the next tap on the same entry is the acting
                    // one.
                    focusedBall = selectedIndex4;
                } else if ((itemFlags[selectedIndex4] & 0xfffffff) == 11) {
                    if (tournamentMode && tutorialStep != 0) {
                        advanceSection();
                        confirmSelection();
                        restoreAnimTick();
                        lastFailState = 0;
                        needsRedraw2 = false;
                    } else {
                        resetEffect(lastFailState);
                        restoreAnimTick();
                        lastFailState = 0;
                    }
                    if (activeRot >= 0) {
                        gameOver = false;
                        activeRot = -1;
                        needsRedraw = true;
                    }
                }
                // Consumed here so one tap triggers at most one action.
                selectedIndex4 = -1;
            } else if (commandId == 79) {
                // Popup 79 acts only on its first button, which calls prepareExit.
                int res2 = hitTest(TileMap.DIALOG_BUTTONS, new int[]{26, 25}, new int[]{4, 4});
                if (res2 == 0) {
                    prepareExit();
                }
            } else if (commandId == 77 && (getAdjustedStat(pendingMenuArg, difficulty2) == 0 || difficulty2 == 3)) {
                // Tutorial popups have a single button, so neither hit 1 nor key 19 can close
                // them. Outside the tutorial, the second button or key 19 closes the popup.
                int[][] buttons;
                if (tutorialStep != 0) {
                    buttons = TileMap.LEFT_BUTTON;
                } else {
                    buttons = TileMap.DIALOG_BUTTONS;
                }
                updateHoverState(buttons, 77, new int[]{3, 4}, 62, 65);
                int[] sizes = new int[buttons.length];
                int[] ids = new int[buttons.length];
                for (int k = 0; k < buttons.length; k++) {
                    sizes[k] = 25;
                    ids[k] = 4;
                }
                int hit = hitTest(buttons, sizes, ids);
                // Confirming calls confirmPlacement and opens the result popup. In category 3,
                // selection is then blocked until the pointer is released, which the commandId
                // check above re-enables.
                if (hit == 0) {
                    if (difficulty2 == 3) {
                        setCommand(78, GameEngine.formatString(formatItemName(510), new String[]{getLabelText(pendingMenuArg)}));
                        allowSelect = false;
                    } else {
                        setCommand(77, GameEngine.formatString(formatItemName(520), new String[]{getLabelText(pendingMenuArg)}));
                    }
                    confirmPlacement();
                }
                if (hit == 1 || GameEngine.isKeyReleased(19) && buttons.length > 1) {
                    clearSelection();
                }
            } else if (difficulty2 == 3 || commandId != 77 || getAdjustedStat(pendingMenuArg, difficulty2) != 1 || !allowSelect) {
                if (commandId == 78) {
                    updateHoverState(TileMap.CENTER_BUTTON, 78, new int[]{2}, 62, 65);
                    int res2 = hitTest(TileMap.CENTER_BUTTON);
                    if (res2 == 0) {
                        clearSelection();
                        // In tutorial step 2, closing the popup with nothing selected re-enables
                        // back, disables entry 9 and moves on to the next hint.
                        if (getSlot() == 0 && tutorialStep == 2) {
                            itemFlags[11] &= 0x7fffffff;
                            itemFlags[9] |= 0x80000000;
                            refreshFlags(new int[]{11});
                            showMessage(4137);
                            setFrameValue(menuId, 36, 19, 1);
                        }
                    }
                }
            } else if (getSlot() == 0) {
                // Confirming the cost-1 popup calls finishPlacement before closing; the second
                // button or key 19 only closes it.
                int[][] buttons = tutorialStep != 0 ? TileMap.LEFT_BUTTON : TileMap.DIALOG_BUTTONS;
                int[] sizes = tutorialStep != 0 ? new int[]{26} : new int[]{26, 25};
                int[] ids = tutorialStep != 0 ? new int[]{4} : new int[]{4, 4};
                updateHoverState(buttons, 77, new int[]{3, 4}, 62, 65);
                int hit = hitTest(buttons, sizes, ids);
                if (hit == 0) {
                    finishPlacement();
                    clearSelection();
                } else if (hit == 1 || GameEngine.isKeyReleased(19) && buttons.length > 1) {
                    clearSelection();
                }
            }
        }
        if (event == 2) {
            // Paint order is the base menu 67, then the open popup on top of it, then the tutorial
            // overlays unless the game is over.
            if (needsRedraw2 || GameEngine.wasSuspended) {
                placeSprites(67);
                drawPuzzle(67);
                refreshScreen();
                if (commandId != -1) {
                    placeSprites(commandId);
                    drawPuzzle(commandId);
                }
                if (tutorialStep != 0 && !gameOver) {
                    drawPuzzle(66);
                    placeSprites(82);
                    drawPuzzle(82);
                }
                needsRedraw2 = false;
            }
        }
        if (event == 4) {
            refreshOnFocus();
        }
        if (event == 5) {
            resetPreservingState();
        }
    }

    /**
     * Each non-null sprite is released before its reference is nulled, then its array is nulled,
     * and resetGameState runs last. spriteSlots is already null by then, so resetGameState skips
     * its per-slot reset.
     */
    private static void releaseAllLayers() {
        if (carouselData != null) {
            for (int k = 0; k < carouselData.length; k++) {
                if (carouselData[k] != null) {
                    for (int j = 0; j < carouselData[k].length; j++) {
                        carouselData[k][j] = null;
                    }
                    carouselData[k] = null;
                }
            }
            carouselData = null;
        }
        lastX = 0;
        extraIndexA = 0;
        extraIndexB = 0;
        lastHeight = 0;
        if (tableObjects != null) {
            for (int k = 0; k < tableObjects.length; k++) {
                if (tableObjects[k] != null) {
                    tableObjects[k].release();
                    tableObjects[k] = null;
                }
            }
            tableObjects = null;
        }
        if (spriteSlots != null) {
            for (int k = 0; k < spriteSlots.length; k++) {
                if (spriteSlots[k] != null) {
                    spriteSlots[k].release();
                    spriteSlots[k] = null;
                }
            }
            spriteSlots = null;
        }
        // Only the first bulletCount sprites are released, so those entries must be filled;
        // ballList is cleared along with them. enemyList follows the same rule with
        // frontCount.
        if (bulletSprites != null) {
            for (int k = 0; k < bulletCount; k++) {
                bulletSprites[k].release();
                bulletSprites[k] = null;
            }
            bulletSprites = null;
            bulletCount = 0;
            ballList = null;
        }
        if (enemyList != null) {
            for (int k = 0; k < frontCount; k++) {
                enemyList[k].release();
                enemyList[k] = null;
            }
            enemyList = null;
            frontCount = 0;
        }
        if (GameObject.emptyList != null) {
            for (int k = 0; k < GameObject.emptyList.length; k++) {
                if (GameObject.emptyList[k] != null) {
                    GameObject.emptyList[k].release();
                    GameObject.emptyList[k] = null;
                }
            }
            GameObject.emptyList = null;
        }
        if (GameObject.emptyList2 != null) {
            for (int k = 0; k < GameObject.emptyList2.length; k++) {
                if (GameObject.emptyList2[k] != null) {
                    GameObject.emptyList2[k].release();
                    GameObject.emptyList2[k] = null;
                }
            }
            GameObject.emptyList2 = null;
        }
        if (GameObject.wallObjects != null) {
            for (int k = 0; k < GameObject.wallObjects.length; k++) {
                if (GameObject.wallObjects[k] != null) {
                    GameObject.wallObjects[k].release();
                    GameObject.wallObjects[k] = null;
                }
            }
            GameObject.wallObjects = null;
        }
        if (GameObject.cornerObjects != null) {
            for (int k = 0; k < GameObject.cornerObjects.length; k++) {
                if (GameObject.cornerObjects[k] != null) {
                    GameObject.cornerObjects[k].release();
                    GameObject.cornerObjects[k] = null;
                }
            }
            GameObject.cornerObjects = null;
        }
        if (tableSprite != null) {
            tableSprite.release();
            tableSprite = null;
        }
        layerOffsets = null;
        if (playerSprite != null) {
            playerSprite.release();
            playerSprite = null;
        }
        if (cameraSprite != null) {
            cameraSprite.release();
            cameraSprite = null;
        }
        if (GameObject.activeHead != null) {
            GameObject.activeHead.release();
            GameObject.activeHead = null;
        }
        if (GameObject.snapshotHead != null) {
            GameObject.snapshotHead.release();
            GameObject.snapshotHead = null;
        }
        if (GameObject.buildingHead != null) {
            GameObject.buildingHead.release();
            GameObject.buildingHead = null;
        }
        if (GameObject.targetHead != null) {
            GameObject.targetHead.release();
            GameObject.targetHead = null;
        }
        if (GameObject.wallHead != null) {
            GameObject.wallHead.release();
            GameObject.wallHead = null;
        }
        if (overlaySprite != null) {
            overlaySprite.release();
            overlaySprite = null;
        }
        if (frameSprite != null) {
            frameSprite.release();
            frameSprite = null;
        }
        resetGameState();
    }

    /**
     * Fills the header strings and slot fields either for the category overview (item -1) or for
     * one item 0 to 5. Category strings use consecutive ids, so category 2 reads strings 389 and
     * 654. Icons come from itemIcons in blocks of 8 per category, of which 6 are used: category 3,
     * slot 2 reads index 26.
     */
    private static void refreshMenuText(int item) {
        if (item == -1) {
            firstOption = formatItemName(difficulty2 + 387);
            countText2 = formatItemName(difficulty2 + 652);
            centerLabel = "";
            for (int slot = 0; slot < 6; slot++) {
                int icon = itemIcons[difficulty2 * 8 + slot];
                setFrameValue(menuId, slot + 18, 13, icon);
                setFrameValue(menuId, slot + 18, 12, 0);
            }
            // Field 12 marks the highlighted slot, so the overview clears it on all six slots and
            // sets field 32 to 0.
            setFrameValue(menuId, 32, 10, 0);
            updateMenuHighlight(item);
        } else {
            setFrameValue(menuId, 31, 10, 1);
            setFrameValue(menuId, 32, 10, 1);
            updateMenuHighlight(item);
            int[][] table = TileMap.FIRST_SLOT_ORDER;
            switch (difficulty2) {
                case 0:
                    {
                        int[][] upgrades = powerUpgrades;
                        break;
                    }
                case 1:
                    {
                        int[][] upgrades = spinUpgrades;
                        break;
                    }
                case 2:
                    {
                        int[][] upgrades = aimUpgrades;
                        break;
                    }
                default:
                    break;
            }
            firstOption = formatItemName(getBankOffset(item, 24));
            // Only category 3 shows a formatted price in centerLabel, and its description comes
            // from strings numbered from 572 per item.
            if (difficulty2 == 3) {
                int cost = getAdjustedStat(item, difficulty2);
                centerLabel = GameEngine.formatString(formatItemName(699), new String[]{GameEngine.formatNumber(cost, numberFormat)});
            } else {
                centerLabel = "";
            }
            if (difficulty2 == 3) {
                countText2 = formatItemName(item + 572);
            }
            // Only the slot equal to item gets field 12 set to 1.
            for (int slot = 0; slot < 6; slot++) {
                int icon = itemIcons[difficulty2 * 8 + slot];
                setFrameValue(menuId, slot + 18, 13, icon);
                if (slot == item) {
                    setFrameValue(menuId, slot + 18, 12, 1);
                } else {
                    setFrameValue(menuId, slot + 18, 12, 0);
                }
            }
            if (difficulty2 != 3) {
                String format = formatItemName(difficulty2 + 569);
                int category = difficulty2;
                String value = "";
                // percentage gained by the selected upgrade
                switch (category) {
                    // Row item + 1 is read, so each upgrade table needs one row beyond the last
                    // item. Example for power: base 40 with level 5 gives (40 + 20) * 100 / 40 -
                    // 100 = 50.
                    case 0:
                        value = Integer.toString((TileMap.TIME_LIMITS[0] + powerUpgrades[item + 1][0] * 4) * 100 / TileMap.TIME_LIMITS[0] - 100);
                        break;
                    case 1:
                        // The shift applies after the addition, so this is (level * 163800 + 8192)
                        // >> 14, a rounded division by 16384. Level 3 gives 499592 >> 14 = 30.
                        value = Integer.toString(spinUpgrades[item + 1][1] * 1638 * 100 + 8192 >> 14);
                        break;
                    case 2:
                        // Example: base 900 with level 2 gives 100 - 90000 / 1800 = 50.
                        value = Integer.toString(100 - TileMap.TIME_LIMITS[2] * 100 / (TileMap.TIME_LIMITS[2] + aimUpgrades[item + 1][2] * 450));
                        break;
                    default:
                        break;
                }
                countText2 = GameEngine.formatString(format, new String[]{value});
            }
        }
    }

    /**
     * Returns shot, turn, camera, scoring and per-ball tracking to their starting values.
     * selectedTargets, playerStats, lastHitIds, lastHitObjects, ballPocketedFlags and pocketOrder
     * are written without null checks, so they must already be allocated; the other arrays are
     * checked for null first.
     */
    private static void resetGameState() {
        selectedTargets[0] = -1;
        selectedTargets[1] = -1;
        shotInProgress = false;
        shotSpin = 0;
        targetBall = -1;
        currentPlayer = 1;
        paused = false;
        cameraSprite2 = null;
        targetObject = null;
        isActive = false;
        movingCount = 0;
        collisionCount = 0;
        firstContact = null;
        railContact = false;
        cueBallPocketed = false;
        eightBallPocketed = false;
        wrongBallFirst = false;
        noRailContact = false;
        scratchFoul = false;
        extraTurn = false;
        turnOver = false;
        pocketedSolids = 0;
        pocketedStripes = 0;
        firstHitBall = 0;
        railHits = 0;
        shotScore = 0;
        shotBonus = 0;
        cameraX = 0;
        cameraY = 0;
        cameraZoom = 0;
        frameCounter = 0;
        dragStartX = 0;
        scorePlayer1 = 0;
        scorePlayer2 = 0;
        // Index 0 is always removed; the loop ends only when removeQueued brings queuedEffects
        // down to zero.
        while (queuedEffects > 0) {
            removeQueued(0);
        }
        for (int k = 0; k < playerStats.length; k++) {
            playerStats[k] = 0;
        }
        idleCounter = 0;
        cueOffsetX = 0;
        cueOffsetY = 0;
        cueTimer = 0;
        cueFrame = 0;
        cueDistance = 0;
        shotPower = 0;
        shotAngle = 0;
        shotSpin = 0;
        aimX = 0;
        aimY = 0;
        aimLocked = false;
        aimVisible = false;
        pocketedCount = 0;
        foulCount = 0;
        turnCount = 0;
        breakCount = 0;
        comboStreak = 0;
        bonusScore = 0;
        if (shotHistoryX != null) {
            for (int k = 0; k < shotHistoryX.length; k++) {
                shotHistoryX[k] = 0;
            }
        }
        if (shotHistoryY != null) {
            for (int k = 0; k < shotHistoryY.length; k++) {
                shotHistoryY[k] = 0;
            }
        }
        if (pocketedBalls != null) {
            for (int k = 0; k < pocketedBalls.length; k++) {
                pocketedBalls[k] = null;
            }
        }
        if (ballShadows != null) {
            for (int k = 0; k < ballShadows.length; k++) {
                ballShadows[k][0] = null;
                ballShadows[k][1] = null;
            }
        }
        // Only the first 16 slots are visited, so spriteSlots needs at least 16 entries. Each
        // present object is zeroed, made visible and active, and refreshed.
        if (spriteSlots != null) {
            for (int k = 0; k < 16; k++) {
                GameObject slotObject = spriteSlots[k];
                if (slotObject != null) {
                    Vec2Math.setVector(slotObject.boundsMin, 0, 0);
                    Vec2Math.setVector(slotObject.velocity, 0, 0);
                    Vec2Math.setVector(slotObject.boundsMax, 0, 0);
                    Vec2Math.setVector(slotObject.push, 0, 0);
                    Vec2Math.setVector(slotObject.offset, 0, 0);
                    if (slotObject.goal != null) {
                        Vec2Math.setVector(slotObject.goal, 0, 0);
                    }
                    slotObject.state = 0;
                    slotObject.phase = 0;
                    slotObject.timer = 0;
                    slotObject.alive = true;
                    slotObject.needsUpdate = true;
                    slotObject.target = null;
                    slotObject.selected = true;
                    slotObject.dying = false;
                    slotObject.timerHalf = 0;
                    slotObject.rotation = 0;
                    slotObject.speed = 0;
                    slotObject.rotation = 0;
                    slotObject.maxSpeed = 1605632;
                    slotObject.update();
                }
            }
        }
        GameObject.syncCopies();
        lastHitIds[0] = -1;
        lastHitIds[1] = -1;
        lastHitObjects[0] = null;
        lastHitObjects[1] = null;
        // Leaves the next turn starting fresh, with currentPlayer 1, no foul and nothing pocketed.
        shotTaken = false;
        turnStart = true;
        foulCommitted = false;
        ballPocketed = false;
        hero = null;
        heroDead = false;
        // A new 6-byte array replaces any earlier packedData.
        packedData = new byte[6];
        for (int k = 0; k < packedData.length; k++) {
            packedData[k] = 0;
        }
        pocketTimer = 0;
        pocketFrame = 0;
        // -1 marks no last pocketed ball and empty pocketOrder entries.
        lastPocketed = -1;
        for (int k = 0; k < ballPocketedFlags.length; k++) {
            ballPocketedFlags[k] = false;
        }
        for (int k = 0; k < pocketOrder.length; k++) {
            pocketOrder[k] = -1;
        }
        if (gameState != 4) {
            int state = gameState;
        }
    }

    /**
     * Layout and stat table are chosen for the new category first. Then the disabled bit moves
     * from the old category entry to the new one, so the active category cannot be picked again;
     * when old and new are equal, the bit ends up set.
     */
    private static void switchMenu(int category) {
        layoutMenuItems(category);
        selectThresholds(category);
        itemFlags[difficulty2] &= 0x7fffffff;
        difficulty2 = category;
        itemFlags[category] |= 0x80000000;
        setupStepCounts();
        // Tutorial step 2 entering category 3 disables every entry except 9 and sets field 9 to
        // 100 on every slot except 4. It also lets the next update bypass the selection hold.
        if (tutorialStep == 2 && category == 3) {
            skipNext = true;
            refreshFlags(new int[]{14});
            showMessage(4136);
            for (int k = 0; k < levelIds2.length; k++) {
                itemFlags[k] |= 0x80000000;
            }
            itemFlags[9] &= 0x7fffffff;
            for (int k = 0; k < 6; k++) {
                if (k != 4) {
                    setFrameValue(67, k + 18, 9, 100);
                } else {
                    setFrameValue(67, k + 18, 9, 0);
                }
            }
        }
        for (int slot = 0; slot < 6; slot++) {
            setFrameValue(menuId, slot + 18, 5, getBankOffset(slot, 24));
            setFrameValue(menuId, slot + 18, 11, 0);
            int menu = menuId;
            int field = slot + 18;
            int frame;
            // Category 0 uses frames 0 to 5 and category 3 steps by 4 (13, 17, 21, 25, 29, 33).
            // Categories 1 and 2 repeat three frames, for example 7, 8, 9, 7, 8, 9 in category 1.
            switch (difficulty2) {
                case 0:
                    frame = slot + 0;
                    break;
                case 1:
                    frame = slot % 3 + 7;
                    break;
                case 2:
                    frame = slot % 3 + 10;
                    break;
                case 3:
                    frame = (slot << 2) + 13;
                    break;
                default:
                    frame = 0;
                    break;
            }
            setFrameValue(menu, field, 7, frame);
            // Slots 3 to 5 of categories 1 and 2 reuse the frames of slots 0 to 2, and they alone
            // get field 8 set to 1.
            if (slot >= 3 && (category == 1 || category == 2)) {
                setFrameValue(menuId, slot + 18, 8, 1);
            } else {
                setFrameValue(menuId, slot + 18, 8, 0);
            }
            setFrameValue(67, slot + 24, 6, 7);
            setFrameValue(67, slot + 24, 7, 6);
            setFrameValue(67, slot + 24, 8, 6);
        }
        // Ends on the overview text with no focused item, so the first tap on any item only
        // focuses it.
        refreshMenuText(-1);
        focusedBall = -1;
        stepSprites(menuId);
    }
}
