/*
 * Runs a group of menu screens and a few in-game turn helpers, as static handlers that each take a
 * phase number. Phase 0 builds the screen's texts, tables and sprites, phase 1 reads the menu
 * selection and keys, phase 2 repaints when asked, phases 3 and 4 run follow-up work, and phase 5
 * calls resetPreservingState. The handlers share static fields: selectedIndex2 indexes itemFlags for the
 * chosen entry, needsRedraw2 asks phase 2 to repaint, and resetEffect is called with the number of
 * the next state. Values are handed between screens through these fields, such as cursorMin set by
 * the menu handler and read by the start handler, and savedColumnA set by the help handler and
 * restored by level select. The turn helpers switch activeSide between 0 and 1, swap the player
 * and camera sprites in mode 4, and step through layerPairs one pair at a time.
 */
package com.solsatra.android.GAND.GloftMPL3.S400x240;

// State handlers for several menu screens, plus turn and segment helpers.
// Members declared in other parts of this class that are called here:
//   private static void seekResource(int levelIndex)
//   private static void resetEffect(int state)
//   private static String formatItemName(int id)
//   private static void refreshOnFocus()
//   private static void resetPreservingState()
//   private static void resetRoute()
//   private static void releaseSoundAndStop()
//   private static void buildSprites(int menu)
//   private static void placeSprites(int menu)
//   private static void loadScript(int id)
//   static void drawPuzzle(int page)
//   private static void updateSelection()
//   private static void initTables()
//   private static void renderFrame()
//   private static void handleSoftKey(int index)
//   private static int findRowValue(int row)
//   private static void advanceLevel()
//   private static void updateState()
//   private static void drawBackgroundLayer()
//   private static void applyMenuState(int background1, boolean az1)
//   private static void clearMessage()
//   private static void setFrameValue(int a, int b, int c, int d)
//   private static void addMessage(int a, int b, int c)
//   private static String setMessageText(String text)
//   public static void sendEvent(int a, int b)
//   private static void drawAt(int a, int b)
//   private static void refreshScreen()
//   private static void saveProgress()
//   private static void showMessageById(int id)
public final class GameEngine2 extends GameEngine implements FixedPointConstants, MathConstants, MapConstants, LayoutConstants {

    /**
     * Chosen at random in level select phase 0, never as 4 or 5, and never as 7 when gameMode2 is
     * 2; menu phase 3 passes levelIndex + 1 to applyMenuState when difficulty is 0.
     */
    static int levelIndex;
    static int gameMode;
    static byte[] packedData;
    static int count;
    static SpriteRenderer activeRoute;
    static GameObject mainSprite;
    static GameObject playerSprite;
    static GameObject cameraSprite;
    static boolean dirty;
    static int activeSide;
    static GameObject cameraSprite2;
    static boolean loaded;
    static int[][] animFrames;
    static int[][] layoutTable;
    static int[][] bonusTable;
    private static int difficulty;
    private static boolean ballsMoving;
    private static int nextState;
    private static int lastState;
    private static int nextState2;
    private static boolean isLoading;
    private static int[] activeMenuItems;
    private static int[] cursorPos;
    private static String titleText;
    private static String subtitleText;
    private static String footerText;
    private static String countText2;
    private static int[] itemFlags;
    /**
     * Index into itemFlags of the entry chosen by updateSelection, or -1 for none; handlers set it
     * back to -1 once they have acted on it.
     */
    private static int selectedIndex;
    private static int selectedIndex2;
    private static int menuId;
    private static int gameMode2;
    private static int randomFirst;
    private static int randomSecond;
    private static int savedRowA;
    private static int savedColumnA;
    private static int savedRowB;
    private static int savedColumnB;
    /**
     * Text id shown as the level select title, kept in the range 159..164 by the wrap in
     * handleLevelSelectState.
     */
    private static int counterA;
    private static int activeSide2;
    private static String messageText;
    private static int commandCount;
    private static boolean isPending;
    private static int frameDelay;
    private static GameObject[] currentSegment;
    private static int animPhaseA;
    private static int animPhaseB;
    private static int altKeyIndex;
    /**
     * Number of usable rows in layerPairs; loadNextSegment stops when cursorY reaches it.
     */
    private static int cursorX;
    /**
     * Next row of layerPairs for loadNextSegment to read, advanced by one per call.
     */
    private static int cursorY;
    private static int comboCount;
    private static int dragX;
    private static int dragY;
    private static int killCount;
    private static int comboCount3;
    private static boolean gameOver;
    private static boolean flagHS;
    private static long elapsedMillis;
    private static boolean canMove;
    private static int ammoCount;
    private static int currentTrack;
    private static int bonusC;
    private static boolean flagJb;
    private static boolean flagJc;
    private static int lastPlayer;
    private static boolean confirmed;
    private static boolean comboLocked;
    private static int animTick;
    private static int hoverIndex;
    private static int lastFailState;
    private static int jumpSpeed;
    private static String savedText;
    private static boolean flagNd;
    private static int selectedColumn;
    private static int cursorColumn;
    /**
     * Set to 1 on entering the main menu, 0 by item 56 or key 19 and 1 by item 656;
     * handleStartState reads it to pick its text and whether to load script 1.
     */
    private static int cursorMin;
    private static int cursorCol;
    /**
     * Set in every phase 1 tick, so phase 2 repaints each frame while a screen is active; phase 2
     * clears it after drawing.
     */
    private static boolean needsRedraw2;
    private static boolean airborne;
    private static int bracketStage;
    private static long lastSfxTime = -1L;
    private static int bottomMessageId = -1;
    /**
     * Installed as activeMenuItems when a start is confirmed in handleStartState.
     */
    private static int[] defaultMenu = {22, 21, 20, 40, 7, 41, 0, 33, 9, 500, 0, 102};
    /**
     * Level select entries; ids 50, 51 and 52 sit at indices 2, 3 and 4, which the selectedColumn
     * - 50 + 2 arithmetic depends on.
     */
    private static int[] menuLayoutA = {0, 1, 50, 51, 52, 4, 5};
    /**
     * Help screen entries; choosing 50, 51 or 52 stores that id in savedColumnA.
     */
    private static int[] menuLayoutB = {50, 51, 52, 2};
    private static int[] mainMenuIds2 = {459, 2, 70};
    /**
     * Main menu entries whose ids handleMenuState compares against itemFlags in phase 1.
     */
    private static int[] menuItemsB = {83, 84, 56, 70, 65, 66, 371, 656};
    /**
     * Two-entry confirm list, where item 6 accepts and item 7 goes back, used by the options and
     * start screens.
     */
    private static int[] colMenuIds = {6, 7};
    private static int[] menuLayoutF = {6, 7, 32768};
    private static boolean flagA2;
    private static boolean[] dirtyFlags;
    private static int[] gridPos;
    static int mapNumber;
    private static GameObject[][] layerPairs;
    private static GameObject[] spriteSlots;
    private static int hitCount;
    static int cameraOffset;
    private static int[] attackPos;
    private static int[] axisZ;
    static int[] slotStates;
    private static int[] anchorB;
    private static boolean flagKi;
    private static int activeRot;
    private static int mapVariant;

    /**
     * Main menu handler with menuId 15; phase 1 maps each chosen item id to a state number passed
     * to resetEffect, and phase 3 does its extra work only when nextState2 is 44.
     */
    private static void handleMenuState(int state) {
        if (state == 0) {
            menuId = 15;
            if (gameMode2 == 5) {
                countText2 = formatItemName(30);
            } else {
                countText2 = formatItemName(65);
            }
            initTables();
            advanceLevel();
            updateHud(true, true);
            // Coming back from state 44, the current messageText is kept in savedText so that item
            // 83 or a release of key 24 can restore it before returning to 44.
            if (lastState == 44) {
                savedText = messageText;
            }
            buildSprites(menuId);
            initList(2, menuItemsB, menuItemsB.length, true);
            loadScene(2, menuItemsB, menuId);
            // Setting the sign bit makes itemFlags[7] negative, so it can no longer equal any of
            // the positive ids tested in phase 1.
            if (!isPending) {
                itemFlags[7] |= 0x80000000;
                setFrameValue(menuId, 19, 19, 0);
            }
            cursorMin = 1;
            cursorCol = 0;
            needsRedraw2 = true;
            dirty = false;
            activeRot = -1;
            gameOver = true;
            if (lastState == 44) {
                resetRoute();
            }
        }

        if (state == 3) {
            // Unless item 84 was chosen, the time is added to elapsedMillis and updateState runs
            // once with frameDelay lowered to 10, then frameDelay is set to 40; with item 84,
            // screen 500 is shown instead.
            if (nextState2 == 44) {
                seekResource(0);
                SoundPlayer.ensureThread();
                gameOver = false;
                if (selectedIndex2 == -1 || itemFlags[selectedIndex2] != 84) {
                    elapsedMillis = elapsedMillis + System.currentTimeMillis();
                    frameDelay = 10;
                    updateState();
                    frameDelay = 40;
                } else {
                    setScreen(500, true, true);
                }
                // applyMenuState runs whether or not a menu item was chosen, as long as difficulty is
                // 0.
                if (difficulty == 0) {
                    applyMenuState(levelIndex + 1, true);
                }
            }
            drawBackgroundLayer();
        }

        if (state == 1) {
            updateSelection();
            if (findLastTypedKey() != -1) {
                // Key 19 is checked before the selection, so a press of it sends the menu to state
                // 18 with cursorMin 0 and the item chain is skipped in that tick.
                if (isKeyPressed(19)) {
                    placeSprites(15);
                    drawPuzzle(15);
                }
            }
            if (isKeyPressed(19)) {
                cursorMin = 0;
                resetEffect(18);
            } else if (selectedIndex2 >= 0) {
                // Item to state: 83 to 44, 84 to 17, 56 and 656 to 18 (cursorMin 0 or 1), 70 to
                // 19, 66 to 52, 65 to 60 in gameMode2 5 and otherwise to 20, and 371 to 28 with
                // lastFailState cleared.
                if (itemFlags[selectedIndex2] == 83) {
                    messageText = savedText;
                    resetEffect(44);
                } else if (itemFlags[selectedIndex2] == 84) {
                    comboLocked = false;
                    resetEffect(17);
                } else if (itemFlags[selectedIndex2] == 56) {
                    cursorMin = 0;
                    resetEffect(18);
                } else if (itemFlags[selectedIndex2] == 70) {
                    resetEffect(19);
                } else if (itemFlags[selectedIndex2] == 66) {
                    resetEffect(52);
                } else if (itemFlags[selectedIndex2] == 656) {
                    cursorMin = 1;
                    resetEffect(18);
                } else if (itemFlags[selectedIndex2] == 65) {
                    if (gameMode2 == 5) {
                        resetEffect(60);
                    } else {
                        resetEffect(20);
                    }
                } else if (itemFlags[selectedIndex2] == 371) {
                    lastFailState = 0;
                    resetEffect(28);
                }
                // Clearing the selection here keeps an item from firing again on the next tick,
                // including an id that matched none of the cases.
                selectedIndex2 = -1;
            }
            if (isKeyReleased(24)) {
                messageText = savedText;
                resetEffect(44);
            }
            needsRedraw2 = true;
        }
        // Wipes the whole 400 by 240 screen before drawing the menu sprites, so nothing from the
        // last frame remains.
        if (state == 2 && (needsRedraw2 || wasSuspended)) {
            currentGraphics.setColor(0);
            fillRectClipped(currentGraphics, 0, 0, 400, 240);
            placeSprites(menuId);
            drawPuzzle(menuId);
            refreshScreen();
            needsRedraw2 = false;
        }
        if (state == 5) {
            resetPreservingState();
        }
    }

    /**
     * Rebuilds the prompt messages for the current side and grid state, choosing text ids by
     * gameMode, gameMode2, activeSide and gridPos[0]; other gameMode values only clear the
     * messages.
     */
    private static void showConfirmPrompt() {
        clearMessage();
        if (gameMode == 0) {
            // Outside gameMode2 3 a single message is added, 225 when gridPos[0] is 0 and 224
            // otherwise, and dirtyFlags stays untouched.
            if (gameMode2 != 3) {
                if (gridPos[0] == 0) {
                    addMessage(2, 225, -1);
                } else {
                    addMessage(2, 224, -1);
                }
            } else {
                // Message 229 is shown when side 0 has gridPos[0] equal to 0 or side 1 has it
                // nonzero, and 228 in the other two cases; the item text id is anchorB[activeSide]
                // + 234, so an anchor of 3 gives text 237.
                if (activeSide == 0) {
                    if (gridPos[0] == 0) {
                        showMessageById(229);
                        addMenuItem(2, setMessageText(formatItemName(anchorB[activeSide] + 234)), -1);
                    } else {
                        showMessageById(228);
                        addMenuItem(2, setMessageText(formatItemName(anchorB[activeSide] + 234)), -1);
                    }
                } else if (gridPos[0] != 0) {
                    showMessageById(229);
                    addMenuItem(2, setMessageText(formatItemName(anchorB[activeSide] + 234)), -1);
                } else {
                    showMessageById(228);
                    addMenuItem(2, setMessageText(formatItemName(anchorB[activeSide] + 234)), -1);
                }
                dirtyFlags[activeSide] = true;
            }
        } else if (gameMode == 1) {
            // A slot state of -1 gives message 230 or 232 by gameMode2; the item text is 311 or
            // 312, picked so that side 0 gets 311 when gridPos[0] is 1 and side 1 gets 312 when
            // gridPos[0] is 1.
            if (slotStates[activeSide] == -1) {
                String txt;
                if (gameMode2 != 3) {
                    showMessageById(230);
                    if (activeSide == 0) {
                        if (gridPos[0] != 1) {
                            txt = setMessageText(formatItemName(312));
                        } else {
                            txt = setMessageText(formatItemName(311));
                        }
                    } else if (gridPos[0] == 1) {
                        txt = setMessageText(formatItemName(312));
                    } else {
                        txt = setMessageText(formatItemName(311));
                    }
                } else {
                    showMessageById(232);
                    setMessageText(formatItemName(anchorB[activeSide] + 234));
                    if (activeSide == 0) {
                        if (gridPos[0] != 1) {
                            txt = setMessageText(formatItemName(312));
                        } else {
                            txt = setMessageText(formatItemName(311));
                        }
                    } else if (gridPos[0] == 1) {
                        txt = setMessageText(formatItemName(312));
                    } else {
                        txt = setMessageText(formatItemName(311));
                    }
                }
                addMenuItem(2, txt, -1);
            } else {
                // When the slot state is set, message 231 is shown and the item text depends only
                // on gridPos[0]: 311 for 0, 312 otherwise.
                showMessageById(231);
                addMenuItem(2, gridPos[0] != 0 ? setMessageText(formatItemName(312)) : setMessageText(formatItemName(311)), -1);
            }
            // In gameMode 1 the side's dirty flag is set on both branches, after the item has been
            // added.
            dirtyFlags[activeSide] = true;
        }
    }

    /**
     * Confirm screen with menuId 44 and items 6 and 7; item 6 goes to state 44 with confirmed
     * cleared and item 7 to state 16.
     */
    private void handleOptionsState(int state) {
        if (state == 0) {
            menuId = 44;
            // Text 696 is used only when jumpSpeed is positive, mapNumber is not 509, mapNumber
            // 735 has currentTrack -1, and either gameMode2 is 6 or airborne is set; otherwise
            // text 644.
            if (jumpSpeed > 0 && mapNumber != 509 && (mapNumber != 735 || currentTrack == -1) && (gameMode2 == 6 || airborne)) {
                countText2 = formatItemName(696);
            } else {
                countText2 = formatItemName(644);
            }
            initTables();
            buildSprites(menuId);
            initList(-1, colMenuIds, colMenuIds.length, true);
            loadScene(-1, colMenuIds, menuId);
            placeSprites(menuId);
            cursorMin = 1;
            cursorCol = 0;
            needsRedraw2 = true;
            dirty = false;
            gameOver = true;
            flagNd = false;
        }
        if (state == 3) {
            // selectedIndex2 is not cleared in phase 1 for items 6 and 7, so this phase can still
            // see that item 6 was chosen before state 44 and show screen 500 with flagKi set.
            if (nextState2 == 44) {
                if (selectedIndex2 >= 0) {
                    if (itemFlags[selectedIndex2] == 6) {
                        flagKi = true;
                        setScreen(500, true, true);
                    }
                }
            }
            gameOver = false;
        }
        if (state == 1) {
            updateSelection();
            if (selectedIndex2 >= 0) {
                if (itemFlags[selectedIndex2] == 6) {
                    confirmed = false;
                    resetEffect(44);
                } else if (itemFlags[selectedIndex2] == 7) {
                    resetEffect(16);
                } else {
                    selectedIndex2 = -1;
                }
            }
            // Any typed key together with key 19 backs out to state 16, even when an item was
            // chosen in the same tick.
            if (findLastTypedKey() != -1) {
                if (isKeyPressed(19)) {
                    resetEffect(16);
                }
            }
            needsRedraw2 = true;
        }
        if (state == 2 && (needsRedraw2 || wasSuspended)) {
            renderFrame();
            placeSprites(44);
            drawPuzzle(44);
            needsRedraw2 = false;
        }
        if (state == 5) {
            resetPreservingState();
        }
    }

    /**
     * Makes elapsedMillis relative to the moment the pause menu opens over state 44; leaving for
     * state 44 adds the current time back, so the time spent in the menu is skipped.
     */
    private static void resetRoute() {
        elapsedMillis -= System.currentTimeMillis();
    }

    /**
     * Clears the per-turn counters and flags, and the drag offsets only when no combo was counted.
     */
    private static void resetInputState() {
        killCount = 0;
        // The check has to come before comboCount3 is zeroed on the last line; if it came after,
        // the drag offsets would be cleared every time.
        if (comboCount3 == 0) {
            dragX = 0;
            dragY = 0;
        }
        flagJb = false;
        flagJc = false;
        bonusC = 0;
        ammoCount = 0;
        comboCount3 = 0;
    }

    /**
     * Start confirmation screen; accepting by item 6 or key 19 chooses nextState, resets the run
     * flags and calls resetEffect(4).
     */
    private void handleStartState(int state) {

        if (state == 0) {
            menuId = 44;
            // Text order: gameMode2 2 gives 587, then cursorMin 1 gives 657, then the jump
            // condition also used by the options screen gives 698, otherwise 645.
            if (gameMode2 == 2) {
                countText2 = formatItemName(587);
            } else if (cursorMin == 1) {
                countText2 = formatItemName(657);
            } else if (jumpSpeed > 0 && mapNumber != 509 && (mapNumber != 735 || currentTrack == -1) && (gameMode2 == 6 || airborne)) {
                countText2 = formatItemName(698);
            } else {
                countText2 = formatItemName(645);
            }
            placeSprites(menuId);
            initTables();
            buildSprites(menuId);
            initList(-1, colMenuIds, colMenuIds.length, true);
            loadScene(-1, colMenuIds, menuId);
            cursorCol = 0;
            needsRedraw2 = true;
            dirty = false;
            gameOver = true;
        }
        if (state == 3) {
            gameOver = false;
        }
        if (state == 1) {
            updateSelection();
            if (selectedIndex2 >= 0) {
                if (itemFlags[selectedIndex2] == 6) {
                    if (gameMode2 == 2) {
                        bracketStage = 1;
                        airborne = false;
                    }
                    // Only a pending start with cursorMin 1 loads script 1 and goes on to 46 with
                    // commandCount 5; every other start goes on to state 6.
                    if (isPending && cursorMin == 1) {
                        loadScript(1);
                        nextState = 46;
                        commandCount = 5;
                    } else {
                        nextState = 6;
                    }
                    activeMenuItems = defaultMenu;
                    gameOver = false;
                    isPending = false;
                    flagHS = false;
                    confirmed = false;
                    animTick = 0;
                    resetEffect(4);
                } else if (itemFlags[selectedIndex2] == 7) {
                    resetEffect(16);
                } else {
                    selectedIndex2 = -1;
                }
            }
            if (findLastTypedKey() != -1) {
                // With cursorMin 1, a typed key other than a press or release of key 24 cancels to
                // state 16; otherwise key 19 accepts exactly as item 6 does.
                if (isKeyReleased(24) || isKeyPressed(24) || cursorMin != 1) {
                    if (isKeyPressed(19)) {
                        if (gameMode2 == 2) {
                            bracketStage = 1;
                            airborne = false;
                        }
                        if (isPending && cursorMin == 1) {
                            loadScript(1);
                            nextState = 46;
                        } else {
                            nextState = 6;
                        }
                        activeMenuItems = defaultMenu;
                        gameOver = false;
                        isPending = false;
                        flagHS = false;
                        confirmed = false;
                        animTick = 0;
                        resetEffect(4);
                    }
                } else {
                    resetEffect(16);
                }
            }
            needsRedraw2 = true;
        }
        if (state == 2 && (needsRedraw2 || wasSuspended)) {
            renderFrame();
            placeSprites(44);
            drawPuzzle(44);
            needsRedraw2 = false;
        }
        if (state == 5) {
            resetPreservingState();
        }
    }

    /**
     * Takes the next row of layerPairs as currentSegment and reads its kinds and layers into the
     * animation fields; once cursorY reaches cursorX it clears the segment and sets the fields to
     * 0, -1 and -1.
     */
    private static void loadNextSegment() {
        if (cursorY >= cursorX) {
            currentSegment = null;
            animPhaseA = 0;
            animPhaseB = -1;
            altKeyIndex = -1;
        } else {
            // animPhaseA comes from the second object's kind, animPhaseB from the first object's
            // layer and altKeyIndex from the second object's layer; cursorY moves on only after
            // these are read.
            animPhaseA = layerPairs[cursorY][1].kind;
            int tmp = layerPairs[cursorY][0].kind;
            animPhaseB = layerPairs[cursorY][0].layer;
            altKeyIndex = layerPairs[cursorY][1].layer;
            currentSegment = layerPairs[cursorY++];
        }
    }

    /**
     * Exit confirmation with menuId 44; item 7 returns to lastState, key 19 goes to state 16, and
     * key 18 calls releaseSoundAndStop and sets instance.runState to -1.
     */
    private void handleExitState(int state) {
        if (state == 0) {
            menuId = 44;
            if (gameMode2 == 2) {
                countText2 = formatItemName(588);
            } else if (jumpSpeed > 0 && mapNumber != 509 && (mapNumber != 735 || currentTrack == -1) && (gameMode2 == 6 || airborne)) {
                countText2 = formatItemName(697);
            } else {
                countText2 = formatItemName(41);
            }
            placeSprites(menuId);
            initTables();
            buildSprites(menuId);
            initList(-1, menuLayoutF, colMenuIds.length, true);
            loadScene(-1, menuLayoutF, menuId);
            setFrameValue(menuId, 2, 20, -1);
            cursorMin = 1;
            cursorCol = 0;
            needsRedraw2 = true;
            dirty = false;
        }
        if (state == 1) {
            updateSelection();
            if (selectedIndex2 >= 0) {
                if (itemFlags[selectedIndex2] == 6) {
                    try {
                        System.exit(0);
                        releaseSoundAndStop();
                    } catch (Exception e) {
                    }
                } else if (itemFlags[selectedIndex2] == 7) {
                    resetEffect(lastState);
                }
                selectedIndex2 = -1;
            }
            if (findLastTypedKey() != -1) {
                if (isKeyPressed(19)) {
                    resetEffect(16);
                } else if (isKeyPressed(18)) {
                    releaseSoundAndStop();
                    instance.runState = -1;
                }
            }
            needsRedraw2 = true;
        }
        if (state == 2 && (needsRedraw2 || wasSuspended)) {
            renderFrame();
            placeSprites(44);
            drawPuzzle(44);
            needsRedraw2 = false;
        }
        if (state == 5) {
            resetPreservingState();
        }
    }

    /**
     * Places five layout rows for menu 5 around a camera offset chosen by side: side 0 uses 20,
     * giving 0, 220, 220, 10 and 470; side 1 uses -30, giving -50, 170, 170, -90 and 370.
     */
    private static void layoutSlots() {
        cameraOffset = activeSide == 0 ? 20 : -30;
        setFrameValue(5, 0, 2, cameraOffset - 20);
        setFrameValue(5, 3, 2, cameraOffset + 200);
        setFrameValue(5, 4, 2, cameraOffset + 200);
        setFrameValue(5, 1, 2, (cameraOffset << 1) - 30);
        setFrameValue(5, 2, 2, (cameraOffset << 1) + 430);
        hitCount = 0;
        drawBackgroundLayer();
    }

    /**
     * Level select screen with menuId 26: arrows step the title id, entries 50 to 52 choose a
     * column, item 4 starts and item 5 leaves.
     */
    private static void handleLevelSelectState(int state) {

        if (state == 0) {
            initTables();

            // Returning from state 6 or 27 restores the row and column saved for that mode; from
            // any other state the current values are kept.
            if (lastState == 6) {
                counterA = savedRowA;
                selectedColumn = savedColumnA;
            } else if (lastState == 27) {
                counterA = savedRowB;
                selectedColumn = savedColumnB;
            }

            titleText = formatItemName(counterA);
            // The subtitle id is counterA + 275, for example 160 gives 435.
            subtitleText = formatItemName(counterA - 159 + 275 + 159);
            if (gameMode2 == 0) {
                footerText = formatItemName(375);
            } else if (gameMode2 == 2) {
                footerText = formatItemName(374);
            }

            advanceLevel();

            menuId = 26;
            buildSprites(26);
            initList(-1, menuLayoutA, menuLayoutA.length, true);
            loadScene(-1, menuLayoutA, menuId);
            updateHud(true, true);
            cursorMin = 1;
            cursorCol = 0;
            needsRedraw2 = true;
            dirty = false;
            // Maps column id 50, 51 or 52 to list index 2, 3 or 4 for the highlight; column 51
            // gives index 3, which cursorColumn keeps so the highlight can be restored after
            // hovering.
            fillRange(26, selectedColumn - 50 + 2, 12, 15, 2);
            cursorColumn = selectedColumn - 50 + 2;
            drawAt(26, 9);
            // Draws again until the value is not 4 or 5, and not 7 when gameMode2 is 2.
            do {
                levelIndex = randomRange(0, 8);
            } while (levelIndex == 4 || levelIndex == 5 || (gameMode2 == 2 && levelIndex == 7));
        }
        if (state == 3) {
            cursorPos[1] = selectedIndex;
        }
        if (state == 1) {
            int id2 = menuId;
            updateSelection();
            placeSprites(id2);
            // Hovering an entry from 50 to 52 highlights it for preview; any other hover, or no
            // hover while findRowValue returns -1 for rows 1 to 4, puts the highlight back on
            // cursorColumn.
            if (hoverIndex >= 0) {
                if (itemFlags[hoverIndex] >= 50 && itemFlags[hoverIndex] <= 52) {
                    fillRange(26, hoverIndex, 12, 15, 2);
                } else {
                    fillRange(26, cursorColumn, 12, 15, 2);
                }
            } else if (findRowValue(1) == -1 && findRowValue(2) == -1 && findRowValue(3) == -1 && findRowValue(4) == -1) {
                fillRange(26, cursorColumn, 12, 15, 2);
            }
            if (selectedIndex2 >= 0) {
                if (itemFlags[selectedIndex2] == 1) {
                    counterA++;
                } else if (itemFlags[selectedIndex2] == 0) {
                    counterA--;
                } else if (itemFlags[selectedIndex2] >= 50 && itemFlags[selectedIndex2] <= 52) {
                    selectedColumn = itemFlags[selectedIndex2];
                    fillRange(26, selectedIndex2, 12, 15, 2);
                    cursorColumn = selectedIndex2;
                } else if (itemFlags[selectedIndex2] == 4) {
                    // Two different values are picked, with the first taken from activeSide2
                    // unless it is -1; the loop repeats until the second differs from the first.
                    randomFirst = activeSide2 == -1 ? randomRange(0, 12) : activeSide2;
                    do {
                        randomSecond = randomRange(0, 12);
                    } while (randomSecond == randomFirst);
                    // Column 50 gives map variant 11 and 51 gives 12; any other column gives 13.
                    if (selectedColumn == 50) {
                        mapVariant = 11;
                    } else if (selectedColumn == 51) {
                        mapVariant = 12;
                    } else {
                        mapVariant = 13;
                    }
                    // Row and column are saved per mode before leaving, so coming back through
                    // state 6 or 27 restores them in phase 0.
                    if (gameMode2 == 0) {
                        savedRowA = counterA;
                        savedColumnA = selectedColumn;
                        saveProgress();
                        handleSoftKey(counterA);
                    } else if (gameMode2 == 2) {
                        savedRowB = counterA;
                        savedColumnB = selectedColumn;
                        saveProgress();
                        resetEffect(43);
                    }
                } else if (itemFlags[selectedIndex2] == 5) {
                    if (gameMode2 == 2) {
                        resetEffect(27);
                    } else {
                        resetEffect(6);
                    }
                }
                // wrap the selection around the range 159..164
                int a = counterA;
                // Wraps past either end: 158 becomes 164 and 165 becomes 159.
                if (a < 159) {
                    a = 159 + 5;
                } else if (a > 159 + 5) {
                    a = 159;
                }
                counterA = a;
                titleText = formatItemName(counterA);
                subtitleText = formatItemName(counterA - 159 + 275 + 159);
                drawAt(26, 9);
                placeSprites(26);
                selectedIndex2 = -1;
            }
            if (isKeyPressed(19)) {
                if (gameMode2 == 2) {
                    resetEffect(27);
                } else {
                    resetEffect(6);
                }
            }
            needsRedraw2 = true;
        }
        if (state == 2 && (needsRedraw2 || wasSuspended)) {
            placeSprites(26);
            drawPuzzle(26);
            refreshScreen();
            needsRedraw2 = false;
        }
        if (state == 4) {
            refreshOnFocus();
        }
        if (state == 5) {
            resetPreservingState();
        }
    }

    /**
     * Ends a turn: in gameMode 4 it places and swaps the player and camera sprites, then switches
     * activeSide to the other side, records the previous side in lastPlayer and resets comboCount.
     */
    private static void advanceTurn() {
        int cooldown = 1;
        if (gameMode == 4) {
            // A placed player sprite is cleared of its state flags and put back at the start point
            // for its side, then stepped by half a tile (posY up for side 0, down for side 1)
            // until isOpenPath returns false; the loop has no other exit.
            if (playerSprite.placed) {
                playerSprite.placed = false;
                playerSprite.done = false;
                playerSprite.dying = false;
                if (activeSide == 0) {
                    playerSprite.setPosition(attackPos[0], attackPos[1]);
                    while (GameObject.isOpenPath(playerSprite)) {
                        playerSprite.posY += TileMap.HALF_COLLISION_RADIUS;
                    }
                } else {
                    playerSprite.setPosition(axisZ[0], axisZ[1]);
                    while (GameObject.isOpenPath(playerSprite)) {
                        playerSprite.posY -= TileMap.HALF_COLLISION_RADIUS;
                    }
                }
                // fixed-point map position to screen coordinates
                playerSprite.screenY = 400 - (((int) (((long) -playerSprite.posY << 13) + 8192L >> 14) + 8192 >> 14) - cameraOffset);
                playerSprite.screenX = ((int) (((long) playerSprite.posX << 13) + 8192L >> 14) + 8192 >> 14) - 41;
                sendEvent(17, 4);
            }
            // The swap of position, level, body and screen coordinates happens on every mode 4
            // turn, placed or not, so the two sprites trade places each turn.
            int tmp = cameraSprite.posX;
            int tmpY = cameraSprite.posY;
            cameraSprite.setPosition(playerSprite.posX, playerSprite.posY);
            playerSprite.setPosition(tmp, tmpY);

            tmp = cameraSprite.level;
            cameraSprite.level = playerSprite.level;
            playerSprite.level = tmp;

            Quaternion tmpQ = cameraSprite.body;
            cameraSprite.body = playerSprite.body;
            playerSprite.body = tmpQ;

            tmp = cameraSprite.screenY;
            tmpY = cameraSprite.screenX;
            cameraSprite.screenY = playerSprite.screenY;
            cameraSprite.screenX = playerSprite.screenX;
            playerSprite.screenY = tmp;
            playerSprite.screenX = tmpY;
        }

        lastPlayer = activeSide;
        // Sides go 0 to 1 and back to 0.
        if (++activeSide > 1) {
            activeSide = 0;
        }

        // Only slots 1 to 9 are checked, slot 0 is not; if any is placed and canMove is set,
        // flagA2 is cleared.
        for (int i = 1; i <= 9; i++) {
            if (spriteSlots[i].placed) {
                cooldown = 0;
                break;
            }
        }
        if (canMove && cooldown == 0) {
            flagA2 = false;
        }
        comboCount = 0;
    }

    /**
     * Help screen with menuId 28; any choice goes to state 22, and choosing an entry other than 2
     * first stores its id in savedColumnA, which level select restores as the column when
     * lastState is 6.
     */
    private static void handleHelpState(int state) {
        if (state == 0) {
            initTables();
            menuId = 28;
            buildSprites(28);
            initList(-1, menuLayoutB, menuLayoutB.length, true);
            loadScene(-1, menuLayoutB, menuId);
            cursorMin = 1;
            cursorCol = 0;
            needsRedraw2 = true;
        }
        if (state == 1) {
            updateSelection();
            if (selectedIndex2 >= 0) {
                if (itemFlags[selectedIndex2] == 2) {
                    resetEffect(22);
                } else {
                    savedColumnA = itemFlags[selectedIndex2];
                    resetEffect(22);
                }
            }
            needsRedraw2 = true;
        }
        // Only drawPuzzle runs here; the scene is not cleared or rebuilt on repaint.
        if (state == 2 && (needsRedraw2 || wasSuspended)) {
            drawPuzzle(28);
            needsRedraw2 = false;
        }
        if (state == 4) {
            refreshOnFocus();
        }
        if (state == 5) {
            resetPreservingState();
        }
    }
}
