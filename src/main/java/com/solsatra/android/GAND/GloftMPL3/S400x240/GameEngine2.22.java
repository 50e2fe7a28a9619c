/*
 * Drives the menu screens and table logic of a ball game through shared static state. Each screen
 * handler takes a phase code: 0 builds the menu and its sprites, 1 reads input and reacts to the
 * confirmed item, 2 redraws only when needsRedraw2 or GameEngine.wasSuspended is set, and 4 and 5
 * hand off to refreshOnFocus and resetPreservingState. Handlers move between screens through resetEffect, and
 * they read lastState and lastScreen to decide where to return. The level select screen decides
 * which levels are unlocked and sells unlocks for coins. The match select screen picks one of four
 * slots per level and grants rewards once. During play, clampCamera pans the view within the table
 * bounds, and simulateTable steps the physics and takes balls that left the table out of play.
 */
package com.solsatra.android.GAND.GloftMPL3.S400x240;

import javax.microedition.wrapper.Image;


/**
 * World coordinates are 14-bit fixed point (value << 14), and table Y is stored negated, so bounds
 * on posY are written as negatives of the table edges.
 */
public final class GameEngine2 extends GameEngine implements FixedPointConstants, MathConstants, MapConstants, LayoutConstants {

    static int levelIndex;

    static int gameMode;

    static byte[] packedData;

    static int count;

    static GameObject mainSprite;

    static GameObject playerSprite;

    static boolean dirty;

    static int activeSide;

    static GameObject cameraSprite2;

    static boolean isActive;

    static boolean loaded;

    static boolean featureEnabled;

    static int[][] animFrames;

    private static int controlScheme;

    private static boolean touchEnabled;

    private static Image backgroundImage;

    private static int menuCounter;

    private static int errorCode;

    private static String dialogText;

    private static int lastState;

    private static String levelTitle;

    private static String levelSubtitle;

    private static String levelDetails;

    private static String costText;

    private static String matchTitle;

    private static String matchDescription;

    private static String rewardText;

    private static String rewardAmountText;

    private static String footerText2;

    private static int[] menuItems;

    private static int confirmedItem;

    private static int menuId;

    private static int matchType;

    private static String unlockMessage;

    private static int reachedLevel;

    private static int levelProgress;

    private static int popupId;

    private static int lastScreen;

    private static int coins;

    private static int tapX;

    private static short[][][] animationTable;

    private static boolean canMove;

    private static int turnPhase;

    private static int scrollSpeed;

    private static boolean flipped3;

    private static boolean specialRule;

    private static short[] currentAnimation;

    private static int hoveredItem;

    private static int lastChoice;

    private static int listTarget;

    private static int listOffset;

    private static int listVelocity;

    private static int selectedLevel;

    private static int unlockedLevel;

    private static int savedListOffset;

    private static int selectedSlot;

    private static boolean showUnlockPopup;

    private static boolean unlockPending;

    private static boolean showRewardPopup;

    private static Image[] images;

    private static int selectedIndex2;

    private static int cursorCol;

    private static boolean needsRedraw2;

    private static int currentLevel2;

    /**
     * Two-element buffers (x, y) for a touch's start and end positions.
     */
    private static int[] touchStart = new int[2];

    private static int[] touchEnd = new int[2];

    private static int[] emptyList = new int[0];

    /**
     * The first four entries are the match slots, so an item index from 0 to 3 doubles as the slot
     * number; index 4 is back (2) and index 5 is play (376).
     */
    private static int[] matchMenuItems = {159, 161, 160, 169, 2, 376};

    /**
     * Index 2 is back (2) and index 3 is play (376); the level screen sets bit 31 on these indices
     * to disable them.
     */
    private static int[] levelMenuItems = {174, 175, 2, 376, 418};

    private static int[] connectMenuItems = {459, 2, 70};

    private static int[] settingsMenuItems = {32768, 539, 540, 541, 542, 543, 544, 2};

    private static int[] ingameMenuItems = {0, 1, 2, 75, 68, 637, 3, -2147478528, 9};

    private static int[] pauseMenuItemsShort = {0, 1, 2, 9, 68, 637, 3, -2147478528};

    private static int[] resetItems = {613, 614, 2};

    private static int[] extraMenuItems;

    private static int[] shopMenuItems;

    private static int[] rewardMenuItems;

    private static int[] levelMenuLayout;

    /**
     * Four bytes per level, indexed (levelIndex << 2) + slot; 0 means the slot has no result yet.
     */
    private static byte[] slotResults;

    /**
     * Per-level reward flag: 1 means a reward is waiting to be shown, and 2 means it has been
     * granted.
     */
    private static byte[] rewardStates;

    private static int defaultItem;

    private static int[] statistics;

    static int stateResult;

    private static int[] fingerPositions;

    private static GameObject[] tableObjects;

    static int[] slotStates;

    private static int experience;

    private boolean pendingRetry;

    private boolean pendingExit;

    // Moves the camera with the held direction key and keeps it inside the table,
    // or inside a 72-tile circle around the centre when that mode is on.
    // Returns true while a direction key is held.
    private static boolean clampCamera() {
        boolean moved = false;
        if (isActive) {
            if (GameEngine.isKeyHeld(12) || GameEngine.isKeyHeld(4))  // move right
            {
                cameraSprite2.translate(scrollSpeed, 0);

                // In this mode the pan is limited to a circle instead of the rectangle; offset is
                // the camera position relative to the centre, with posY added because Y is stored
                // negated.
                if (flipped3 && gameMode == 1) {
                    int offset[] = {
                        cameraSprite2.posX - (TileMap.PANEL_CENTER << 14), cameraSprite2.posY + (TileMap.PANEL_HEIGHT << 14)
                    };
                    int distance = Vec2Math.length(offset);
                    // 1179648 is 72 << 14, the circle radius. The numerator is 72 << 42, so
                    // shifting the quotient right by 14 gives radius/distance in 14-bit fixed
                    // point. For example, a distance of 144 << 14 gives 8192, which is 0.5,
                    // pulling the camera halfway back onto the circle.
                    if (distance > 1179648) {
                        Vec2Math.scaleVector(offset, (int) (316659348799488L / distance >> 14));
                        cameraSprite2.posX = offset[0] + (TileMap.PANEL_CENTER << 14);
                        cameraSprite2.posY = offset[1] - (TileMap.PANEL_HEIGHT << 14);
                    }

                    // After the circle pull-in, the X coordinate is also capped one unit inside
                    // the circle's right edge.
                    if (cameraSprite2.posX > (TileMap.PANEL_CENTER + 72 - 1) << 14) cameraSprite2.posX = (TileMap.PANEL_CENTER + 72 - 1) << 14;
                    return true;
                }
                // 0x660000 and 0x1eb200 equal the right and left table edges that simulateTable
                // tests (6684672 and 2015232), inset by half a tile so the view stays on the
                // table.
                if (cameraSprite2.posX > 0x660000 - TileMap.HALF_COLLISION_RADIUS) {
                    cameraSprite2.posX = 0x660000 - TileMap.HALF_COLLISION_RADIUS;
                    return true;
                }
            } else if (GameEngine.isKeyHeld(10) || GameEngine.isKeyHeld(3))  // move left
            {
                cameraSprite2.translate(-scrollSpeed, 0);
                if (flipped3 && gameMode == 1) {
                    int offset[] = {
                        cameraSprite2.posX - (TileMap.PANEL_CENTER << 14), cameraSprite2.posY + (TileMap.PANEL_HEIGHT << 14)
                    };
                    int distance = Vec2Math.length(offset);
                    if (distance > 1179648) {
                        Vec2Math.scaleVector(offset, (int) (316659348799488L / distance >> 14));
                        cameraSprite2.posX = offset[0] + (TileMap.PANEL_CENTER << 14);
                        cameraSprite2.posY = offset[1] - (TileMap.PANEL_HEIGHT << 14);
                    }

                    if (cameraSprite2.posX < (TileMap.PANEL_CENTER - 72 + 1) << 14) cameraSprite2.posX = (TileMap.PANEL_CENTER - 72 + 1) << 14;
                    return true;
                }
                if (cameraSprite2.posX < 0x1eb200 + TileMap.HALF_COLLISION_RADIUS) {
                    cameraSprite2.posX = 0x1eb200 + TileMap.HALF_COLLISION_RADIUS;
                    return true;
                }
            } else if (GameEngine.isKeyHeld(8) || GameEngine.isKeyHeld(1)) {
                cameraSprite2.translate(0, scrollSpeed);
                // In the flipped view the vertical limit is a fixed Y value and no circle clamp is
                // applied.
                if (flipped3) {
                    if (cameraSprite2.posY > -8863744) {
                        cameraSprite2.posY = -8863744;
                        return true;
                    }
                } else if (cameraSprite2.posY > -(0x1eb200 + TileMap.HALF_COLLISION_RADIUS)) {
                    cameraSprite2.posY = -(0x1eb200 + TileMap.HALF_COLLISION_RADIUS);
                    return true;
                }
            } else if (GameEngine.isKeyHeld(14) || GameEngine.isKeyHeld(2)) {
                cameraSprite2.translate(0, -scrollSpeed);

                if (flipped3 && gameMode == 1) {
                    if (gameMode == 1) {
                        int offset[] = {
                            cameraSprite2.posX - (TileMap.PANEL_CENTER << 14), cameraSprite2.posY + (TileMap.PANEL_HEIGHT << 14)
                        };
                        int distance = Vec2Math.length(offset);
                        if (distance > 1179648) {
                            Vec2Math.scaleVector(offset, (int) (316659348799488L / distance >> 14));
                            cameraSprite2.posX = offset[0] + (TileMap.PANEL_CENTER << 14);
                            cameraSprite2.posY = offset[1] - (TileMap.PANEL_HEIGHT << 14);
                        }

                    }
                    // The downward limit in circle mode sits one unit inside the circle's far
                    // edge, with Y negated as usual.
                    if (cameraSprite2.posY < -((TileMap.PANEL_HEIGHT + 72 - 1) << 14)) {
                        cameraSprite2.posY = -((TileMap.PANEL_HEIGHT + 72 - 1) << 14);
                        return true;
                    }
                } else if (cameraSprite2.posY < -(0xa94000 - TileMap.HALF_COLLISION_RADIUS)) {
                    cameraSprite2.posY = -(0xa94000 - TileMap.HALF_COLLISION_RADIUS);
                }
            } else return false;

            moved = true;
        }
        return moved;
    }

    private static void executeSequence() {
        // Rewinds fingerPositions[0] to 0, then lets handleKeyEvent run from index 0. The loop
        // continues until handleKeyEvent writes -1 into fingerPositions[0], so each call must
        // eventually advance it to that end marker.
        tapX = 0;
        fingerPositions[0] = 0;
        handleKeyEvent(0, 0);
        while(fingerPositions[0] != -1) {
            handleKeyEvent(fingerPositions[0], 1);
        }
    }

    private void runDialogScreen(int i) {
        // Init phase: the dialog has no menu items, so both the list and the scene are built from
        // the empty array.
        if(i == 0) {
            menuId = 71;
            buildSprites(71);
            initList(-1, emptyList, emptyList.length, true);
            loadScene(-1, emptyList, menuId);
            selectedIndex2 = 1;
            cursorCol = 0;
            needsRedraw2 = true;
            dirty = false;
            pendingExit = false;
        }
        // Phase 3 clears pendingExit so the next update phase calls Platform.start again.
        if(i == 3) pendingExit = false;
        if(i == 1) {
            updateSelection();
            needsRedraw2 = true;
            try {
                // Polls the platform status once per update. pendingExit makes sure Platform.start
                // is called only once while the status stays 0, and each other status hands off to
                // another screen through resetEffect.
                switch(Platform.getStatus()) {
                    case 0: // '\0'
                        if(!pendingExit) {
                            pendingExit = true;
                            Platform.start(GameEngine.getLanguageCode(currentLevel2));
                        }
                        break;

                    case 8: // '\b'
                        // Status 8 opens screen 30 unless it is already there; in that case it
                        // falls through to the error path of status 3.
                        if(lastState != 30) {
                            resetEffect(30);
                            needsRedraw2 = false;
                            break;
                        }
                        // already on that screen: report the error instead

                    case 3: // '\003'
                        // errorCode keeps the screen to go back to after the error dialog: 30 when
                        // the failure came from that screen, otherwise lastScreen.
                        if(lastState == 30) errorCode = 30;
                        else errorCode = lastScreen;
                        pendingRetry = false;
                        int platformError = Platform.getErrorCode();
                        // Text 488 is the base error message. A nonzero platform error code
                        // appends its own text at index code + 682, separated by a blank line;
                        // code 0 appends nothing.
                        String s = formatItemName(488) + (platformError != 0 ? "\n\n" + formatItemName(platformError + 682) : "");
                        dialogText = s;
                        resetEffect(31);
                        needsRedraw2 = false;
                        break;

                    case 2: // '\002'
                        // pendingRetry chooses between screen 29 and screen 30 when the platform
                        // reports status 2.
                        if(pendingRetry) {
                            pendingRetry = false;
                            resetEffect(29);
                            needsRedraw2 = false;
                        } else {
                            resetEffect(30);
                            needsRedraw2 = false;
                        }
                        break;

                    case 1: // '\001'
                        break;

                    case 6: // '\006'
                        // Status 6 acts only when the current screen is not 30 or 32; registration
                        // chooses which of the two to open.
                        if(lastState != 30 && lastState != 32) {
                            if(Platform.isRegistered()) {
                                resetEffect(30);
                                needsRedraw2 = false;
                            } else {
                                resetEffect(32);
                                needsRedraw2 = false;
                            }
                        }
                        break;

                    case 5: // '\005'
                        footerText2 = formatItemName(490);
                        resetEffect(53);
                        needsRedraw2 = false;
                        break;

                    case 4: // '\004'
                        footerText2 = formatItemName(489);
                        resetEffect(53);
                        needsRedraw2 = false;
                        break;

                    case 7: // '\007'
                        pendingRetry = false;
                        resetEffect(54);
                        break;

                    default:
                        if(lastState == 30) errorCode = 30;
                        else errorCode = lastScreen;
                        pendingRetry = false;
                        dialogText = formatItemName(691);
                        resetEffect(31);
                        needsRedraw2 = false;
                        break;
                }
            } catch(Throwable error) {
                if(lastState == 30) errorCode = 30;
                else errorCode = lastScreen;
                pendingRetry = false;
                dialogText = formatItemName(488) + "\n\n" + error.toString();
                resetEffect(31);
                needsRedraw2 = false;
            }
        }
        if(i == 2) if(needsRedraw2 || GameEngine.wasSuspended) {
            drawPuzzle(71);
            needsRedraw2 = false;
        }
        if(i == 4) refreshOnFocus();
        if(i == 5) resetPreservingState();
    }

    private static int buildMovementForces() {
        // Returns 90 only when the active side's slot state is -1, the loaded and canMove flags
        // are set, and the match type is not 4 or 5; every other case gives 100.
        if(slotStates[activeSide] == -1 && loaded && canMove && matchType != 4 && matchType != 5) return 90;
        else return 100;
    }

    private static void runConnectScreen(int i) {
        if(i == 0) {
            initTables();
            updateHud(false, true);
            menuId = 80;
            buildSprites(80);
            initList(-1, connectMenuItems, connectMenuItems.length, true);
            loadScene(-1, connectMenuItems, menuId);
            selectedIndex2 = 1;
            cursorCol = 0;
            needsRedraw2 = true;
            dirty = false;
            lastChoice = -1;
            // Sets up menu 68 as well, because the draw phase paints it on top of menu 80.
            setFrameValue(68, 14, 6, 9);
        }
        if(i == 1) {
            updateSelection();
            // confirmedItem is an index into menuItems and is -1 when nothing was chosen;
            // resetting it after handling makes sure each selection acts only once.
            if(confirmedItem >= 0) {
                if(menuItems[confirmedItem] == 70) {
                    resetEffect(7);
                } else if(menuItems[confirmedItem] == 459) {
                    resetEffect(30);
                } else if(menuItems[confirmedItem] == 2) {
                    resetEffect(lastScreen);
                }
                confirmedItem = -1;
            }
            needsRedraw2 = true;
        }
        if(i == 2) if(needsRedraw2 || GameEngine.wasSuspended) {
            placeSprites(80);
            drawPuzzle(80);
            placeSprites(68);
            drawPuzzle(68);
            needsRedraw2 = false;
        }
        if(i == 4) refreshOnFocus();
        if(i == 5) resetPreservingState();
    }

    private void runLevelSelectScreen(int i) {
        if(i == 0) {
            initTables();
            levelIndex = 0;
            // reachedLevel moves one past unlockedLevel once enough wins are recorded there.
            // unlockedLevel itself advances only when experience also covers the next level. For
            // example, with unlockedLevel 2 and countOccupied(2) >= WAVE_COUNTS[2], reachedLevel
            // becomes 3, and if experience >= WAVE_DELAYS[3], unlockedLevel also
            // becomes 3. The check stops at 6, the last level.
            reachedLevel = unlockedLevel;
            if(unlockedLevel < 6) {
                if(countOccupied(unlockedLevel) >= TileMap.WAVE_COUNTS[unlockedLevel]) reachedLevel++;
                if(unlockedLevel != reachedLevel && experience >= TileMap.WAVE_DELAYS[reachedLevel]) unlockedLevel++;
            }
            // Coming from screen 27 or 4, the selection jumps to the newest reachable level;
            // otherwise the previous selectedLevel is kept.
            if(lastState == 27 || lastState == 4) selectedLevel = reachedLevel;
            levelProgress = countOccupied(unlockedLevel);
            levelTitle = formatItemName(selectedLevel + 380);
            levelDetails = "";
            levelSubtitle = "";
            costText = formatItemName(604) + " " + formatEscape(TileMap.WAVE_SCORES[selectedLevel], 22, 22);
            // Coming back from screen 36 keeps any open popup and its message.
            if(lastScreen != 36) {
                popupId = -1;
                unlockMessage = "";
            }
            updateHud(true, true);
            menuId = 42;
            buildSprites(42);
            initList(-1, levelMenuItems, levelMenuLayout.length, true);
            loadScene(-1, levelMenuItems, menuId);
            selectedIndex2 = 1;
            cursorCol = 0;
            needsRedraw2 = true;
            listVelocity = 0;
            listOffset = 0;
            listTarget = 0;
            GameEngine.drawImageTiled(images[1].getGraphics(), backgroundImage, 0, 0, 20, false);
            setFrameValue(menuId, 1, 5, selectedLevel + 2);
            setFrameValue(menuId, 4, 10, 10);
            setFrameValue(menuId, 3, 6, 26);
            updateTabHighlight();
            if(lastState == 4) applyMenuState(0, controlScheme != 1);
            // A locked level disables the play item (index 3) and hides its related cells.
            if(selectedLevel > unlockedLevel) {
                updateCostLabels();
                // the high bit marks a disabled menu item
                menuItems[3] |= 0x80000000;
                setFrameValue(menuId, 4, 10, 0);
                setFrameValue(menuId, 18, 19, 0);
            }
            resetSecondaryLabel();
            // While a popup is open, both back (index 2) and play (index 3) stay disabled so the
            // menu below ignores them.
            if(popupId != -1) {
                menuItems[2] |= 0x80000000;
                setFrameValue(menuId, 16, 19, 0);
                menuItems[3] |= 0x80000000;
                setFrameValue(menuId, 18, 19, 0);
            }
        }
        if(i == 1) {
            // Menu input is read only when no popup is open, so a popup captures the touches.
            if(popupId == -1) updateSelection();
            if(hoveredItem != -1) {
                // While the buy item (418) is hovered, the price is reformatted with style 21 and
                // cell 20 uses the same value; any other touch activity restores style 22.
                if(menuItems[hoveredItem] == 418) {
                    costText = formatItemName(604) + " " + formatEscape(TileMap.WAVE_SCORES[selectedLevel], 21, 21);
                    setFrameValue(menuId, 20, 10, 21);
                }
            } else if(GameEngine.isStateTwo(0) || GameEngine.isStateThree(0) || GameEngine.isStateOne(0)) {
                costText = formatItemName(604) + " " + formatEscape(TileMap.WAVE_SCORES[selectedLevel], 22, 22);
                setFrameValue(menuId, 20, 10, 22);
            }
            if(confirmedItem >= 0) {
                if(menuItems[confirmedItem] == 2) {
                    resetEffect(27);
                } else if(menuItems[confirmedItem] == 376) {
                    if(selectedLevel <= unlockedLevel) resetEffect(38);
                } else if(menuItems[confirmedItem] == 418) {
                    // The buy item opens confirmation popup 77 only if coins cover the selected
                    // level's price; otherwise the not-enough-coins path runs and no popup opens.
                    if(coins >= TileMap.WAVE_SCORES[selectedLevel]) {
                        setFocusMarkers(77, GameEngine.formatString(formatItemName(646), new String[] {
                            formatItemName(selectedLevel + 380)
                        }), menuId, new int[] {2}, new int[] {16});
                    } else {
                        prepareExit();
                    }
                } else {
                    // 174 and 175 step the selection down or up. The code below wraps it, so going
                    // left from 0 gives 6 and going right from 6 gives 0.
                    if(menuItems[confirmedItem] == 174) selectedLevel--;
                    else if(menuItems[confirmedItem] == 175) selectedLevel++;
                    // levels wrap around from 0 to 6
                    int level = selectedLevel;
                    if(level < 0) level = 6;
                    else if(level > 6) level = 0;
                    selectedLevel = level;
                    levelTitle = formatItemName(selectedLevel + 380);
                    setFrameValue(menuId, 4, 10, 10);
                    setFrameValue(menuId, 1, 5, selectedLevel + 2);
                    // Stepping onto a locked level disables play in the same way as at init.
                    // Stepping onto an unlocked level leaves that flag to resetPrimaryLabels.
                    if(selectedLevel > unlockedLevel) {
                        updateCostLabels();
                        setFrameValue(menuId, 4, 10, 0);
                        menuItems[3] |= 0x80000000;
                        setFrameValue(menuId, 18, 19, 0);
                    } else {
                        resetPrimaryLabels();
                    }
                    resetSecondaryLabel();
                    updateTabHighlight();
                    placeSprites(menuId);
                }
                confirmedItem = -1;
            }
            // Key 19 returns to screen 27 from this screen.
            if(GameEngine.isKeyPressed(19)) resetEffect(27);
            if(popupId == 77) {
                // The first region of the unlock popup uses style 33 and size 2, and the rest use
                // 26 and 4; hitTest returns the touched region index, where 0 confirms
                // and 1 cancels.
                int[][] layout = TileMap.DIALOG_BUTTONS;
                updateHoverState(layout, 77, new int[] {3, 4}, 62, 65);
                int[] buttonStyles = new int[layout.length];
                int[] buttonSizes = new int[layout.length];
                for(int j = 0; j < layout.length; j++) {
                    buttonStyles[j] = 26;
                    buttonSizes[j] = 4;
                }
                buttonStyles[0] = 33;
                buttonSizes[0] = 2;
                int choice = hitTest(layout, buttonStyles, buttonSizes);
                if(choice == 0) {
                    resetPrimaryLabels();
                    setFocusMarkers(78, GameEngine.formatString(formatItemName(647), new String[] {
                        formatItemName(selectedLevel + 380)
                    }), menuId, new int[] {2}, new int[] {16});
                    // Confirming the purchase takes the price from coins and raises unlockedLevel
                    // by exactly one. reachedLevel is set to match and levelProgress is reset, all
                    // before saving.
                    coins -= TileMap.WAVE_SCORES[selectedLevel];
                    reachedLevel = ++unlockedLevel;
                    levelProgress = 0;
                    saveProgress();
                    updateHud(true, false);
                }
                if(choice == 1) clearFlags(menuId, new int[] {2}, new int[] {16});
            } else if(popupId == 78) {
                updateHoverState(TileMap.CENTER_BUTTON, 78, new int[] {2}, 62, 65);
                // Closing the success popup re-enables play by clearing bit 31 on item 3.
                if(hitTest(TileMap.CENTER_BUTTON) == 0) {
                    clearFlags(menuId, new int[] {2}, new int[] {16});
                    menuItems[3] &= 0x7fffffff;
                    setFrameValue(menuId, 18, 19, 1);
                }
            }
            needsRedraw2 = true;
        }
        if(i == 2) if(needsRedraw2 || GameEngine.wasSuspended) {
            GameEngine.drawImageTiled(GameEngine.screenGraphics, images[1], 0, 0, 20, false);
            placeSprites(42);
            drawPuzzle(42);
            refreshScreen();
            if(popupId != -1) {
                placeSprites(popupId);
                drawPuzzle(popupId);
            }
            needsRedraw2 = false;
        }
        if(i == 4) refreshOnFocus();
        if(i == 5) resetPreservingState();
    }

    private static boolean isFastForward() {
        // Fast-forward applies when turnPhase is 1, when match type 4 runs with specialRule, or
        // when currentAnimation is the exact array stored at animationTable[62][14]; that last
        // test compares references, not contents.
        return turnPhase == 1 || matchType == 4 && specialRule || currentAnimation == animationTable[62][14];
    }

    private static void runMatchSelectScreen(int i) {
        if(i == 0) {
            rewardAmountText = "";
            rewardText = "";
            // Each level sets its own title and description and passes its own values to
            // setupBoard; the default item is always 159.
            switch(selectedLevel) {
                case 0:
                    matchTitle = formatItemName(3118);
                    matchDescription = "Sink your own balls and then the 8-ball to win! ...Snicker";
                    setupBoard(10, 160, 0, 162, 380);
                    defaultItem = 159;
                    break;

                case 1:
                    matchTitle = formatItemName(3119);
                    matchDescription = "Sink your own balls and then the 8-ball to win! ...Snacker";
                    setupBoard(50, 200, 1, 169, 381);
                    defaultItem = 159;
                    break;

                case 2:
                    matchTitle = formatItemName(3120);
                    matchDescription = "Sink your own balls and then the 8-ball to win! ...Snocker";
                    setupBoard(100, 300, 2, 163, 382);
                    defaultItem = 159;
                    break;

                case 3:
                    matchTitle = formatItemName(3121);
                    matchDescription = "Sink your own balls and then the 8-ball to win! ...Snecker";
                    setupBoard(150, 750, 3, 168, 383);
                    defaultItem = 159;
                    break;

                case 4:
                    matchTitle = formatItemName(3122);
                    matchDescription = "Sink your own balls and then the 8-ball to win! ...Snycker";
                    setupBoard(200, 1000, 4, 164, 384);
                    defaultItem = 159;
                    break;

                case 5:
                    matchTitle = formatItemName(3123);
                    matchDescription = "Sink your own balls and then the 8-ball to win! ...Snooker";
                    setupBoard(300, 2500, 5, 163, 385);
                    defaultItem = 159;
                    break;

                case 6:
                    matchTitle = formatItemName(3124);
                    matchDescription = "Sink your own balls and then the 8-ball to win! ...Snicker";
                    setupBoard(400, 5000, 6, 166, 386);
                    defaultItem = 159;
                    break;
            }
            initTables();
            updateHud(true, true);
            menuId = 24;
            buildSprites(24);
            initList(-1, matchMenuItems, matchMenuItems.length, true);
            loadScene(-1, matchMenuItems, menuId);
            selectedIndex2 = 1;
            cursorCol = 0;
            needsRedraw2 = true;
            dirty = false;
            // savedListOffset records the list position on entry to this screen.
            savedListOffset = listOffset;
            // each level has four slots; start on the first one not yet played
            int firstOpen = -1;
            // Slot cells 16 to 19 show the stored results. For example, levelIndex 2 reads
            // slotResults[8] to [11]. If every slot already has a result, the selection falls back
            // to slot 0.
            for(int slot = 0; slot < 4; slot++) {
                int index = (levelIndex << 2) + slot;
                setFrameValue(24, slot + 16, 10, slotResults[index]);
                if(firstOpen == -1 && slotResults[index] == 0) firstOpen = slot;
            }
            if(firstOpen == -1) firstOpen = 0;
            updateLayout(firstOpen);
            fillRange(menuId, firstOpen, 4, 8, 0);
            placeSprites(menuId);
            showUnlockPopup = false;
            // A reward marked 1 is granted here and changed to 2 before saving, so it is shown and
            // counted only once.
            showRewardPopup = rewardStates[selectedLevel] == 1;
            if(showRewardPopup) {
                int level = selectedLevel;
                int reward = TileMap.MUSIC_REPEATS[level];
                int rewardIndex;
                // Level 6 shares reward index 5 with level 5. The index chooses the sprite cell
                // (rewardIndex << 2) + 14, for example 26 for level 3, and the statistics entry
                // rewardIndex + 24 that collects the amount.
                if(level == 6) rewardIndex = level - 1;
                else rewardIndex = level;
                rewardText = GameEngine.formatString(formatItemName(700), new String[] {
                    formatItemName(level + 701)
                });
                rewardAmountText = Integer.toString(reward);
                buildSprites(110);
                setFrameValue(110, 6, 6, (rewardIndex << 2) + 14);
                rewardStates[level] = 2;
                statistics[rewardIndex + 24] += reward;
                saveProgress();
                hideHud();
                sendEvent(36, 5);
            }
            // On level 6, a pending unlock message opens popup 78, and slots 0 and 1 without a
            // result get cell value 106 with flag 1.
            if(levelIndex == 6) {
                if(unlockPending) {
                    unlockMessage = formatItemName(643);
                    buildSprites(78);
                    showUnlockPopup = true;
                    hideHud();
                }
                if(slotResults[levelIndex << 2] == 0) {
                    setFrameValue(menuId, 18, 6, 106);
                    setFrameValue(menuId, 18, 10, 1);
                }
                if(slotResults[(levelIndex << 2) + 1] == 0) {
                    setFrameValue(menuId, 19, 6, 106);
                    setFrameValue(menuId, 19, 10, 1);
                }
            }
            selectedSlot = firstOpen;
            if(lastState == 4) applyMenuState(0, controlScheme != 1);
        }
        if(i == 1) {
            // While a popup is open, menu selection is skipped so only the popup reacts to
            // touches.
            if(!showUnlockPopup && !showRewardPopup) {
                int previousMenu = menuId;
                updateSelection();
                placeSprites(previousMenu);
            }
            if(showUnlockPopup) {
                updateHoverState(TileMap.CENTER_BUTTON, 78, new int[] {2}, 62, 65);
                if(hitTest(TileMap.CENTER_BUTTON) == 0) {
                    showUnlockPopup = false;
                    unlockPending = false;
                    saveProgress();
                    showHud();
                }
            } else if(showRewardPopup) {
                updateHoverState(TileMap.CENTER_BUTTON_LOW, 110, new int[] {4}, 62, 65);
                if(hitTest(TileMap.CENTER_BUTTON_LOW) == 0) {
                    showRewardPopup = false;
                    showHud();
                }
            }
            // Hovering one of the slot items highlights it; otherwise, once no touch hits items 1
            // to 4, the highlight returns to the selected slot.
            if(hoveredItem >= 0) {
                if(menuItems[hoveredItem] >= 159 && menuItems[hoveredItem] <= 169) fillRange(menuId, hoveredItem, 4, 8, 0);
                else fillRange(menuId, selectedSlot, 4, 8, 0);
            } else if(findRowValue(1) == -1 && findRowValue(2) == -1 && findRowValue(3) == -1 && findRowValue(4) == -1) {
                fillRange(menuId, selectedSlot, 4, 8, 0);
            }
            if(confirmedItem >= 0) {
                if(menuItems[confirmedItem] == 2) {
                    resetEffect(36);
                } else if(menuItems[confirmedItem] >= 159 && menuItems[confirmedItem] <= 169) {
                    // a second press on the selected, playable slot starts the match
                    if(getFrameValue(menuId, confirmedItem + 4, 6) == 11 && selectedSlot == confirmedItem) {
                        confirmSelection();
                    } else {
                        updateLayout(confirmedItem);
                        fillRange(menuId, confirmedItem, 4, 8, 0);
                    }
                    selectedSlot = confirmedItem;
                    // On level 6, slots 2 and 3 stay unplayable while slot 0 or slot 1 has no
                    // result. This shows the matching title and disables play (item 5) with bit
                    // 31; otherwise bit 31 is cleared and play is enabled again.
                    if(levelIndex == 6) {
                        if(slotResults[levelIndex << 2] == 0 && confirmedItem == 2) {
                            matchTitle = formatItemName(3125);
                            setFrameValue(menuId, 22, 19, 0);
                            menuItems[5] |= 0x80000000;
                        } else if(slotResults[(levelIndex << 2) + 1] == 0 && confirmedItem == 3) {
                            matchTitle = formatItemName(3126);
                            setFrameValue(menuId, 22, 19, 0);
                            menuItems[5] |= 0x80000000;
                        } else {
                            matchTitle = formatItemName(3124);
                            setFrameValue(menuId, 22, 19, 1);
                            menuItems[5] &= 0x7fffffff;
                        }
                    }
                } else if(menuItems[confirmedItem] == 376) {
                    confirmSelection();
                }
                placeSprites(menuId);
                confirmedItem = -1;
            }
            // Back (key 19) returns to screen 36 only when no popup is open.
            if(GameEngine.isKeyPressed(19) && !showUnlockPopup && !showRewardPopup) resetEffect(36);
            needsRedraw2 = true;
        }
        if(i == 2) if(needsRedraw2 || GameEngine.wasSuspended) {
            placeSprites(24);
            drawPuzzle(24);
            refreshScreen();
            if(showUnlockPopup) {
                placeSprites(78);
                drawPuzzle(78);
            } else if(showRewardPopup) {
                placeSprites(110);
                drawPuzzle(110);
            }
            needsRedraw2 = false;
        }
        if(i == 4) refreshOnFocus();
        if(i == 5) resetPreservingState();
    }

    // Advances the ball simulation and takes balls that left the table out of play.
    // Returns true once nothing is moving any more.
    private static boolean simulateTable() {
        boolean stopped = false;
        // Nothing is simulated when frameTime is 0, unless fast-forward is on.
        if(GameEngine.frameDeltaMillis != 0 || isFastForward()) {
            // GameObject.blockFlags is cleared before simulate and read afterwards to tell whether anything
            // still moves.
            GameObject.blockFlags = 0;
            int steps;
            if(isFastForward()) {
                GameEngine.sleepMillis = -1;
                // Fast-forward runs a fixed 80 steps. A normal frame runs twice frameTime, capped
                // at 120; for example, frameTime 40 gives 80 steps and frameTime 70 gives 140,
                // which is cut to 120.
                steps = 80;
            } else {
                GameEngine.sleepMillis = 0;
                steps = GameEngine.frameDeltaMillis << 1;
                if(steps >= 120) steps = 120;
            }
            GameObject.simulateActive(steps);
            for(int i = 0; i < tableObjects.length; i++) {
                GameObject ball = tableObjects[i];
                // The scan stops at the first null entry, so the balls must fill tableObjects from
                // index 0 with no gaps.
                if(ball == null) break;
                // A ball is off the table when its whole extent (centre ± HALF_COLLISION_RADIUS) lies beyond a
                // table edge widened by EDGE_MARGIN; Y is negated to match the table axis. Balls
                // already marked placed are skipped.
                if((ball.posX + TileMap.HALF_COLLISION_RADIUS < 2015232 - TileMap.EDGE_MARGIN || ball.posX - TileMap.HALF_COLLISION_RADIUS > 6684672 + TileMap.EDGE_MARGIN
                        || -ball.posY + TileMap.HALF_COLLISION_RADIUS < 2015232 - TileMap.EDGE_MARGIN
                        || -ball.posY - TileMap.HALF_COLLISION_RADIUS > 11091968 + TileMap.EDGE_MARGIN) && !ball.placed) {
                    ball.dying = true;
                    // The playerSprite ball is flagged dying and deselected, but it is never
                    // marked placed, so it is not dropped from play the way other balls are.
                    if(ball != playerSprite) ball.placed = true;
                    ball.selected = false;
                }
            }
            // A player ball with no speed left that is still in play is moved to state 5.
            if(playerSprite.speed <= 0 && !playerSprite.placed) playerSprite.state = 5;
            if(GameObject.blockFlags == 0) stopped = true;
            return stopped;
        }
        return stopped;
    }
}
