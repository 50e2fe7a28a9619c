/*
 * Runs a set of menu screens through one step protocol, and also picks a target unit, draws a
 * score line on the HUD and decides what follows a retry. Each handle* method takes a step: 0
 * builds the screen, 1 reads input and changes state, 2 redraws, 3 clears, 4 pauses and 5 resumes.
 * The steps share static state: menuId names the current layout, itemFlags holds the ids of the
 * selectable items, selectedIndex2 is the item chosen this frame, and needsRedraw2 links step 1 to
 * step 2. Step 0 must run before the others, because it fills itemFlags and the labels they read.
 */
package com.solsatra.android.GAND.GloftMPL3.S400x240;

import javax.microedition.wrapper.Graphics;
import javax.microedition.wrapper.Image;


public final class GameEngine2 extends GameEngine implements FixedPointConstants, MathConstants, MapConstants, LayoutConstants {

    static final int SCREEN_DIALOG = 31;
    static final int SCREEN_ERROR = 33;
    static final int SCREEN_HELP = 72;
    static final int SCREEN_CAMPAIGN_SELECT = 92;
    static final int SCREEN_RECORDS = 93;
    static final int SCREEN_ENDGAME = 95;
    static final int SCREEN_SHOP = 100;
    static final int SCREEN_DIFFICULTY = 106;

    static int groundPixels;
    static byte[] packedData;
    static int count;
    static GameObject loader;
    static GameObject mainSprite;
    static GameObject playerSprite;
    static boolean dirty;
    static int activeSide;
    static GameObject cameraSprite2;
    static boolean loaded;
    static boolean busy;
    static int[][] animFrames;
    static int[][] layoutTable;
    private static int itemIndex;
    private static int itemCount;
    private static int errorCode;
    private static String dialogText;
    private static int lastState;
    private static int lastKey;
    private static boolean attachMode;
    private static boolean pendingUpdate;
    private static int counterD;
    private static int counterE;
    private static String titleText;
    private static String footerText;
    private static String hudLabelN;
    private static String hudLabelO;
    private static String firstOption;
    private static String centerLabel;
    private static String countText2;
    private static String footerText2;
    /**
     * Item ids as set up by initList; setting bit 31 makes an entry stop equalling its id (172,
     * 173, 174, 175, 2), so comparisons in the handlers skip it, and masking with 0x7fffffff
     * restores it.
     */
    private static int[] itemFlags;
    /**
     * Index into itemFlags of the item chosen this frame, or -1; handlers set it back to -1 after
     * acting so that one choice is handled only once.
     */
    private static int selectedIndex2;
    private static int menuId;
    private static int gameMode2;
    private static int lastScreen;
    private static int coins;
    private static int targetCount;
    private static int attemptCount;
    private static boolean gameOver;
    private static int mode2;
    private static int retryCount;
    private static boolean canRetry;
    private static boolean confirmed;
    /**
     * Time of the last change of overlayIndex, used to hold a target for at least 1500 ms.
     */
    private static long lastSwitchTime;
    private static boolean drawing;
    private static Graphics offscreenTarget;
    /**
     * Index into allUnits of the current target, or -1 when nothing is loaded; kept unchanged when
     * no unit qualifies.
     */
    private static int overlayIndex;
    private static int hoverIndex;
    private static int lastFailState;
    private static Image[] images;
    private static SpriteRenderer[] animSprites;
    /**
     * Shared by several screens: the first visible entry in the record list, 1 on the info and
     * help screens, and the base cell value that the count slider scrolls from.
     */
    private static int cursorMin;
    /**
     * Milliseconds accumulated on the option screens to drive the pulsing colour; reset to 0 at
     * setup.
     */
    private static int cursorCol;
    /**
     * Set by step 1 and by setup, cleared after step 2 redraws; a redraw also happens after
     * GameEngine.wasSuspended.
     */
    private static boolean needsRedraw2;
    /**
     * Last scroll direction on the slider (-1 up, 1 down, 0 idle), so the scroll event is sent
     * once per change of direction rather than every frame.
     */
    private static int cursorDelta;
    private static boolean backPressed;
    private static String[] menuLabels2;
    /**
     * Option page shown on the two option screens, kept from 101 to 105 by disabling the matching
     * arrow at either end.
     */
    private static int selectedOption;
    private static int currentLevel2;
    private static int[] fingerOffsets = new int[2];
    private static int counter = 0;
    private static int lastCommand = -1;
    private static int bottomMessageId = -1;
    /**
     * Item id lists for initList: 2 is the back or confirm item, 174/175 step an option, 172/173
     * scroll; backMenuItems holds only 1.
     */
    private static int[] mainMenuItems = {2, 174, 175};
    private static int[] optionMenuItems = {2, 172, 173};
    private static int[] backMenuItems = {1};
    private static int[] keyMapK;
    private static short[][] animData2;
    private static SoundPlayer[] layers;
    private static boolean isTrial;
    private static int counterB;
    private static int counterC;
    private static int bestWins;
    private static int bestLosses;
    private static int counterH;
    static int screenId;
    private static long elapsedTime;
    private static long bonusTime;
    private static int currentTime;
    private static int[] activeMasks;
    static GameObject[] allUnits;
    private static int[] colorA;
    private static int[] panelOffset;
    static int[] slotStates;
    private static int maxDepth;
    private static int saveThreshold;

    /**
     * Shows the entries returned by Platform as a scrolling window of three labels, or sends at
     * once when only one entry exists. Sending polls the request status until it changes, with a 5
     * second limit.
     */
    private void handleRecordList(int step) {
        if (step == 0) {
            initTables();
            menuId = SCREEN_RECORDS;

            cursorMin = 0;//first visible item index
            cursorCol = 0;
            selectedIndex2 = -1;

            // Status 4 selects the main entry list and sender; any other status uses the alternate
            // pair here, unlike step 1, which also requires 5.
            int req_status = Platform.getRequestStatus();
            if (req_status == 4)
                menuLabels2 = Platform.getEntries();
            else
                menuLabels2 = Platform.getAlternateEntries();

            // With no entries nothing can be chosen, so the dialog screen is shown with text 690
            // instead of the list.
            if (menuLabels2 == null || menuLabels2.length == 0) {
                //NO ENTRIES
                errorCode = lastScreen;
                dialogText = formatItemName(690);
                resetEffect(SCREEN_DIALOG);
                return;
            } else if (menuLabels2.length == 1) {
                //ONLY ONE ITEM -> SEND REQUEST
                boolean retVal;
                // A single entry needs no list: it is sent directly and the list layout is never
                // built.
                if (req_status == 4)
                    retVal = Platform.sendEntry(menuLabels2[0]);
                else
                    retVal = Platform.sendAlternateEntry(menuLabels2[0]);

                if (retVal) {
                    long req_sent = System.currentTimeMillis();
                    // Busy-waits on the calling thread; the request counts as finished only once
                    // the status differs from the one seen before sending. After 5000 ms without a
                    // change, text 678 is shown.
                    while (Platform.getRequestStatus() == req_status) {
                        Thread.yield();
                        //waiting for request SUCCESS TIMEOUT => 5 seconds
                        if (System.currentTimeMillis() - req_sent > 5000) {
                            errorCode = lastScreen;
                            dialogText = formatItemName(678);
                            resetEffect(SCREEN_DIALOG);
                            return;
                        }
                    }

                    // Reached only when the status changed within the time limit.
                    resetEffect(SCREEN_ERROR);
                    return;

                } else {
                    //REQUEST FAILED
                    errorCode = lastScreen;
                    dialogText = GameEngine.formatString(formatItemName(692), new String[]{menuLabels2[0]});
                    resetEffect(SCREEN_DIALOG);
                    return;
                }
            } else if (menuLabels2.length == 2) {
                // The three window slots start at entries 0, 1 and 2; with two entries the third
                // slot is left blank.
                firstOption = menuLabels2[0];
                centerLabel = menuLabels2[1];
                countText2 = "";
            } else {
                firstOption = menuLabels2[0];
                centerLabel = menuLabels2[1];
                countText2 = menuLabels2[2];
            }

            buildSprites(menuId);

            // itemFlags must be filled before the bit 31 changes below, or they would be
            // overwritten.
            initList(-1, keyMapK, keyMapK.length, true);
            loadScene(-1, keyMapK, menuId);

            //deactivate arrow down
            if (menuLabels2.length <= 3)
                itemFlags[4] |= 0x80000000;

            // With two or fewer entries a second arrow is disabled as well, so neither scroll
            // direction can move past the short list.
            if (menuLabels2.length <= 2)
                itemFlags[2] |= 0x80000000;

            needsRedraw2 = true;
        }

        // Clears the labels and drops the reference to the entry array when the screen is left.
        if (step == 3) {
            firstOption = "";
            centerLabel = "";
            countText2 = "";
            menuLabels2 = null;
        }

        if (step == 1) {
            updateSelection();

            if (selectedIndex2 >= 0) {
                // Scrolling up shifts each label down one slot and loads the entry before the
                // window. For example, with 5 entries and cursorMin 1 the slots hold 1, 2, 3 and
                // become 0, 1, 2.
                if ((itemFlags[selectedIndex2]) == 172) {
                    cursorMin--;

                    countText2 = centerLabel;
                    centerLabel = firstOption;
                    // Relies on the up arrow being disabled at cursorMin 0; otherwise cursorMin
                    // would reach -1 and the index would fail.
                    firstOption = menuLabels2[cursorMin];

                    itemFlags[4] &= 0x7fffffff;
                    if (cursorMin == 0) {
                        itemFlags[3] |= 0x80000000;
                    }
                    placeSprites(menuId);
                } else if ((itemFlags[selectedIndex2]) == 173) {
                    // Scrolling down loads entry cursorMin + 2. With 5 entries the window stops at
                    // cursorMin 2 (5 - 3), where the down arrow is disabled.
                    cursorMin++;

                    firstOption = centerLabel;
                    centerLabel = countText2;
                    countText2 = menuLabels2[cursorMin + 2];

                    itemFlags[3] &= 0x7fffffff;
                    if (cursorMin == (menuLabels2.length - 3)) {
                        itemFlags[4] |= 0x80000000;
                    }
                    placeSprites(menuId);
                } else if (itemFlags[selectedIndex2] != 2) {
                    boolean retVal;

                    // The status is read again here, and only 4 or 5 allow a send; any other value
                    // shows text 691.
                    int req_status = Platform.getRequestStatus();
                    if (req_status == 4)
                        retVal = Platform.sendEntry(menuLabels2[cursorMin + selectedIndex2]);
                    else if (req_status == 5)
                        retVal = Platform.sendAlternateEntry(menuLabels2[cursorMin + selectedIndex2]);
                    else {
                        errorCode = lastScreen;
                        dialogText = formatItemName(691);
                        resetEffect(SCREEN_DIALOG);
                        return;
                    }

                    if (retVal) {
                        long req_sent = System.currentTimeMillis();
                        // Same polling as at setup: yields until the status changes, and times out
                        // after 5000 ms with text 678.
                        while (Platform.getRequestStatus() == req_status) {
                            Thread.yield();
                            //waiting for request SUCCESS TIMEOUT => 5 seconds
                            if (System.currentTimeMillis() - req_sent > 5000) {
                                errorCode = lastScreen;
                                dialogText = formatItemName(678);
                                resetEffect(SCREEN_DIALOG);
                                return;
                            }
                        }

                        resetEffect(SCREEN_ERROR);

                    } else {
                        //REQUEST FAILED
                        errorCode = lastScreen;
                        dialogText = GameEngine.formatString(formatItemName(692), new String[]{menuLabels2[cursorMin + selectedIndex2]});
                        resetEffect(SCREEN_DIALOG);
                        return;
                    }
                } else
                    resetEffect(lastScreen);

                selectedIndex2 = -1;
            }

            needsRedraw2 = true;
        }

        // Step 1 always sets needsRedraw2, so in practice this redraws on every frame that had an
        // input step.
        if (step == 2 && (needsRedraw2 || GameEngine.wasSuspended)) {
            placeSprites(menuId);
            drawPuzzle(menuId);

            needsRedraw2 = false;
        }

        if (step == 4) {
            refreshOnFocus();
        }
        if (step == 5) {
            resetPreservingState();
        }

    }

    /**
     * Chooses the unit to target. Each unit in allUnits up to maxDepth is scored against the
     * ancestors of playerSprite and the best score wins. Values are fixed point with 14 fraction
     * bits (16384 is 1.0), and 8192 is added before each shift to round.
     */
    private static void updateTargetIndex() {
        if (!loaded) {
            overlayIndex = -1;
            return;
        }

        // m starts at Integer.MIN_VALUE so the first qualifying score always wins; on equal scores
        // the earlier unit stays.
        int n = -1;
        int m = Integer.MIN_VALUE;
        for (int i = 0; i < maxDepth; i++) {
            GameObject gameObject = allUnits[i];

            // The chain starts at playerSprite.parent and walks up through parents while their
            // layer is 15 or below; the same chain is checked again for every unit.
            GameObject gameObject2 = playerSprite.parent;
            while (gameObject2 != null && gameObject2.layer <= 15) {
                // A chain object counts only if it is not placed and its layer bit is set in the
                // mask for activeSide, stored at index activeSide * 4.
                if (!gameObject2.placed && (activeMasks[activeSide << 2] & (1 << gameObject2.layer)) != 0) {
                    int dx = gameObject.posX - gameObject2.posX;
                    int dz = gameObject.posY - gameObject2.posY;

                    // Units at distance 0, or at 160.0 (2621440) or more, are skipped, which also
                    // keeps the division below from dividing by zero.
                    int Dist = GameEngine.hypotFixed(dx, dz);
                    if (Dist > 0 && Dist < 2621440) {
                        // normalized direction towards the unit
                        int dirLgt = (int) (536870912L / Dist + 1L) >> 1;

                        // dirLgt is round(2^28 / Dist), the fixed point reciprocal of Dist, so dx2
                        // and dy2 form the unit direction. With Dist 10.0 (163840), dirLgt is 1638
                        // (about 0.1), and dx 6.0 (98304) gives dx2 9828 (about 0.6).
                        int dx2 = (int) ((((long) dx * (long) dirLgt) + 8192L) >> 14);
                        int dy2 = (int) ((((long) dz * (long) dirLgt) + 8192L) >> 14);
                        int viewX, viewZ;
                        viewX = gameObject2.velocity[0];
                        viewZ = gameObject2.velocity[1];
                        // dot projects the unit direction onto the velocity of the chain object,
                        // giving how far ahead the unit lies.
                        int dot = (int) ((((long) (dx2) * (long) (viewX)) + 8192L) >> 14) + (int) ((((long) (dy2) * (long) (viewZ)) + 8192L) >> 14);
                        // dir is the 2D cross product of the direction and the velocity, so its
                        // absolute value times Dist, computed next, is the sideways offset of the
                        // unit from that line of motion.
                        int dir = (int) ((((long) (dx2) * (long) (-viewZ)) + 8192L) >> 14) + (int) ((((long) (viewX) * (long) (dy2)) + 8192L) >> 14);

                        int pos2 = (dir < 0 ? -dir : dir);
                        pos2 = (int) ((((long) (pos2) * (long) (Dist)) + 8192L) >> 14);

                        if (pos2 < TileMap.DRAG) {
                            // The shift up and back down cancels, so this is just Dist minus 18.0
                            // (294912). The object's speed must exceed it, so faster objects reach
                            // farther units.
                            int relMovementCoef = (int) ((((long) (Dist - 294912) << 14) + 8192L) >> 14);

                            if ((gameObject2.speed) > relMovementCoef) {
                                // Score is the forward projection scaled by speed; among all units
                                // and chain objects, the index of the highest score is kept.
                                int relPercDist = (int) ((((long) (dot) * (long) (gameObject2.speed)) + 8192L) >> 14);

                                if (relPercDist > m) {
                                    m = relPercDist;
                                    n = i;
                                }
                            }
                        }
                    }
                }

                gameObject2 = gameObject2.parent;
            }

        }

        //change current target only every 1.5sec.
        long currTime = System.currentTimeMillis();
        // The target changes only when more than 1500 ms have passed since the last change and a
        // different unit qualified, so it does not flicker between close scores.
        if ((currTime - lastSwitchTime) > 1500) {
            if (overlayIndex != n && n != -1) {
                overlayIndex = n;
                lastSwitchTime = currTime;
            }
        }
    }

    /**
     * Awards coins on the end-of-game screen, saves, and waits for the single back item, which
     * goes to screen 28.
     */
    private void handleRewardScreen(int step) {
        if (step == 0) {
            initTables();

            //CALC COINS AWARDED
            int coins_awarded = TileMap.TIMER_VALUES[(Platform.getRewardLevel() - 1)];

            // getRewardLevel() must be at least 1 and within TileMap.TIMER_VALUES, since the award is
            // read at that index minus one.
            hudLabelO = formatEscape(coins_awarded, 1, 0);
            //update the number of coins
            coins += coins_awarded;
            seekResource(1);

            SoundPlayer.ensureThread();

            sendEvent(33, 2);
            // coins is already increased above, so anything these calls read from coins includes
            // the award.
            saveProgress();
            updateHud(false, true);

            menuId = SCREEN_ENDGAME;
            buildSprites(SCREEN_ENDGAME);
            initList(-1, backMenuItems, backMenuItems.length, true);
            loadScene(-1, backMenuItems, menuId);

            cursorMin = 1;
            cursorCol = 0;
            needsRedraw2 = true;

            dirty = false;

            setFrameValue(68, 14, 6, 9);

            // lastScreen is recorded in lastFailState unless it is 28, the screen this one leaves
            // for, so 28 is never stored.
            if (lastScreen != 28)
                lastFailState = lastScreen;
        }

        if (step == 1) {
            updateSelection();

            if (selectedIndex2 >= 0) {
                // Only item 1, the back item, is acted on; the check is repeated here because
                // lastScreen may have changed since setup.
                if ((itemFlags[selectedIndex2]) == 1) {

                    if (lastScreen != 28)
                        lastFailState = lastScreen;

                    resetEffect(28);
                }
            }

            needsRedraw2 = true;
        }

        // Draws both the screen layout and layout 68, whose cell was set at setup.
        if (step == 2 && (needsRedraw2 || GameEngine.wasSuspended)) {
            placeSprites(menuId);
            drawPuzzle(menuId);

            placeSprites(68);
            drawPuzzle(68);

            needsRedraw2 = false;
        }

        if (step == 4)
            refreshOnFocus();
    }

    /**
     * Shows the help layout with text 659 as its title; choosing any item returns to screen 11.
     */
    private static void handleHelpScreen(int step) {
        if (step == 0) {
            menuId = SCREEN_HELP;

            titleText = formatItemName(659);

            placeSprites(menuId);

            initTables();
            buildSprites(menuId);

            initList(-1, backMenuItems, backMenuItems.length, true);
            loadScene(-1, backMenuItems, menuId);
            cursorMin = 1;
            cursorCol = 0;
            needsRedraw2 = true;

            dirty = false;
        }

        if (step == 1) {
            updateSelection();

            // Any chosen item leaves, since backMenuItems holds just one entry.
            if (selectedIndex2 >= 0)
                resetEffect(11);

            needsRedraw2 = true;
        }

        // Only drawPuzzle runs here; the layout was placed at setup.
        if (step == 2 && (needsRedraw2 || GameEngine.wasSuspended)) {
            drawPuzzle(SCREEN_HELP);

            needsRedraw2 = false;
        }

        if (step == 4)
            refreshOnFocus();
        if (step == 5)
            resetPreservingState();

    }

    /**
     * Advances the simulation once for a retry, then shows message 760 or 560. Returns whether the
     * simulation ran, which happens only when gameOver is false.
     */
    private static boolean updateRetryState() {
        boolean wasSimulated = false;
        if (!gameOver) {
            // A retry is counted only while the slot of activeSide is 0.
            if (slotStates[activeSide] == 0)
                retryCount++;
            busy = true;
            // busy stays true until simulateTable() returns true, then executeSequence() runs on the
            // result.
            while (!simulateTable()) {
            }
            busy = false;
            executeSequence();
            wasSimulated = true;
        }

        // The test is equality, so message 760 appears only on the third counted retry, and never
        // in trial mode or after game over. Every other case goes to 560.
        if (retryCount == 3 && !isTrial && slotStates[activeSide] == 0) {
            if (!gameOver && menuId != 22) {
                backPressed = false;

                setScreen(760, true, true);
            }
        } else {
            // Cleared here so that notifyPanelIfPending no longer starts its sequence.
            canRetry = false;
            setScreen(560, true, true);
        }

        return wasSimulated;
    }

    /**
     * Starts sequence 14 on sound layer 1 while a retry is allowed but not yet confirmed.
     */
    private static void notifyPanelIfPending() {

        if (!confirmed && canRetry) {
            layers[1].setSequence(14, -1);
        }
    }

    /**
     * Option paging screen: builds pages 101 to 105, steps selectedOption with items 174 and 175,
     * and leaves for screen 25 with item 2 or key 19.
     */
    private static void handleDifficultyScreen(int step) {

        if (step == 0) {
            initTables();
            buildSprites(101);
            buildSprites(102);
            buildSprites(103);
            buildSprites(104);
            buildSprites(105);
            // The layout id used here is SCREEN_SHOP, not SCREEN_DIFFICULTY.
            menuId = SCREEN_SHOP;
            buildSprites(SCREEN_SHOP);
            initList(-1, mainMenuItems, mainMenuItems.length, true);
            loadScene(-1, mainMenuItems, menuId);

            updateHud(true, true);

            // Coming back from screen 25 restarts at the first page.
            if (lastState == 25)
                selectedOption = 101;

            // The arrow at either end is disabled so that selectedOption cannot go past 101 or
            // 105.
            if (selectedOption == 101)
                itemFlags[1] |= 0x80000000;
            else if (selectedOption == 105)
                itemFlags[2] |= 0x80000000;

            cursorCol = 0;
            needsRedraw2 = true;

            colorA = new int[]{130, 0, 139, 240};
        }

        if (step == 3) {
            colorA = new int[]{130, 197, 139, 28};
        }

        if (step == 1) {
            // The id is saved first in case updateSelection() changes menuId; placeSprites then
            // still places this screen's layout.
            int menuIdBkp = menuId;
            updateSelection();
            placeSprites(menuIdBkp);

            if (selectedIndex2 >= 0) {
                // Stepping back re-enables the forward arrow, and reaching 101 disables the back
                // arrow.
                if ((itemFlags[selectedIndex2]) == 174) {
                    selectedOption--;

                    if (selectedOption == 101)
                        itemFlags[1] |= 0x80000000;
                    itemFlags[2] &= 0x7fffffff;
                } else if ((itemFlags[selectedIndex2]) == 175) {
                    selectedOption++;

                    if (selectedOption == 105)
                        itemFlags[2] |= 0x80000000;
                    itemFlags[1] &= 0x7fffffff;
                } else if (itemFlags[selectedIndex2] == 2) {
                    resetEffect(25);
                }
                selectedIndex2 = -1;
            }
            // Key 19 leaves as item 2 does, even with no item chosen.
            if (GameEngine.isKeyPressed(19))
                resetEffect(25);

            int cycleFactor;
            int iVar3;
            // Converts elapsed ms into fixed point with 4800 ms as 1.0, rounded: cursorCol 2400
            // gives ((2400 << 15) / 4800 + 1) >> 1 = 8192, that is 0.5.
            iVar3 = (int) (((((long) (cursorCol)) << 15) / 4800l) + 1L) >> 1;
            cycleFactor = GameEngine.sineFixed(iVar3) * 2;
            iVar3 = 0x00004000 - ((cycleFactor < 0) ? -cycleFactor : cycleFactor);
            // colorA[2] = 79 + round(iVar3 * 79 / 16384), where iVar3 = 1.0 - |2 * wave|. A wave
            // of 0 gives 158; a wave of ±8192 gives 79, so the value pulses between these.
            colorA[2] = 60 + 19 + (((iVar3 * (139 - 60)) + 8192) >> 14);

            // Time advances after the colour is computed, so the first frame after setup uses
            // cursorCol 0.
            cursorCol += GameEngine.frameDeltaMillis;
            needsRedraw2 = true;
        }

        if (step == 2 && (needsRedraw2 || GameEngine.wasSuspended)) {
            placeSprites(menuId);
            drawPuzzle(menuId);
            placeSprites(selectedOption);
            drawPuzzle(selectedOption);
            refreshScreen();

            needsRedraw2 = false;
        }

        if (step == 4)
            refreshOnFocus();
        if (step == 5)
            resetPreservingState();
    }

    /**
     * Draws a mode line centred at TileMap.SCREEN_CENTER_X, chosen by groundPixels: a timer (6), a round
     * count (7), or two counts 50 pixels left and right of centre (3, 5). Each text's box is
     * recorded in layoutTable rows 34 and 35.
     */
    private static void drawScoreHud() {
        if (screenId == 620 || screenId == 521 || screenId == 513) {
            return;
        }

        // Nothing is drawn on screens 620, 521 and 513, or unless lastKey is 44; in those cases
        // the layoutTable rows keep their previous values.
        if (lastKey != 44) {
            return;
        }

        // Level 15 uses renderer 4; all others use renderer 1.
        int spriteIndex = currentLevel2 == 15 ? 4 : 1;

        if (groundPixels == 6) {
            // Milliseconds left on the timer; zero or less shows "0:00".
            long deltaTime = (currentTime - elapsedTime);

            String str;
            if (deltaTime <= 0)
                str = "0:00";
            else {
                // From 10 s upward the text is minutes:seconds with two-digit seconds (upperDigit
                // holds seconds, lowerDigit minutes), so 75000 gives "1:15". Below 10 s it is
                // fixed-point seconds with 2 decimals, so 3500 becomes 57344, that is 3.5.
                if (deltaTime >= 10000) {
                    int upperDigit = (int) ((deltaTime / 1000)) % 60;
                    int lowerDigit = (int) ((deltaTime / 60000)) % 60;

                    String tmp = upperDigit <= 9 ? "0" : "";
                    tmp += Integer.toString(upperDigit);

                    str = Integer.toString(lowerDigit) + ":" + tmp;
                } else
                    str = fixedToString(((currentTime - elapsedTime) << 14) / 1000, 2);
            }

            int fontID = activeSide;
            animSprites[spriteIndex].measureText(str, null);

            // Row 34 becomes the box around the centred text: x = SCREEN_CENTER_X - width / 2 - 1, top =
            // SCREEN_BOTTOM - height, size width + 1 by height + 1, and [4] = 1 marks it in use.
            layoutTable[34][0] = TileMap.SCREEN_CENTER_X - (SpriteRenderer.textWidth >> 1) - 1;
            layoutTable[34][1] = TileMap.SCREEN_BOTTOM - SpriteRenderer.textHeight;
            layoutTable[34][2] = SpriteRenderer.textWidth + 1;
            layoutTable[34][3] = SpriteRenderer.textHeight + 1;
            layoutTable[34][4] = 1;

            // With a bonus active, "-15" is drawn on layer 3, 30 pixels right of centre; layer 1
            // is set back before the main text.
            if (bonusTime > 0) {
                animSprites[spriteIndex].measureText(str, null);
                int halfWidth = (SpriteRenderer.textWidth >> 1);
                animSprites[spriteIndex].setCurrentLayer(3);
                animSprites[spriteIndex].drawTextAt(GameEngine.currentGraphics, "-15", TileMap.SCREEN_CENTER_X + 30, TileMap.SCREEN_BOTTOM, 36);
            }

            animSprites[spriteIndex].setCurrentLayer(1);
            animSprites[spriteIndex].drawTextAt(GameEngine.currentGraphics, str, TileMap.SCREEN_CENTER_X, TileMap.SCREEN_BOTTOM, 33);
        } else if (groundPixels == 7 && targetCount > 1) {
            String strRounds = GameEngine.formatString(formatItemName(585), new String[]{Integer.toString(attemptCount)});

            animSprites[spriteIndex].setCurrentLayer(1);
            animSprites[spriteIndex].measureText(strRounds, null);
            layoutTable[34][0] = TileMap.SCREEN_CENTER_X - (SpriteRenderer.textWidth >> 1) - 1;
            layoutTable[34][1] = TileMap.SCREEN_BOTTOM - SpriteRenderer.textHeight;
            layoutTable[34][2] = SpriteRenderer.textWidth + 1;
            layoutTable[34][3] = SpriteRenderer.textHeight + 1;
            layoutTable[34][4] = 1;

            int fontID = activeSide;
            animSprites[spriteIndex].drawTextAt(GameEngine.currentGraphics, strRounds, TileMap.SCREEN_CENTER_X, TileMap.SCREEN_BOTTOM, 33);
        } else if (groundPixels == 3 && screenId != 530) {
            String strWins = null;
            String strLoses = null;

            animSprites[spriteIndex].setCurrentLayer(1);

            String strDrawCount = Integer.toString(counterB);
            String strFailCount = Integer.toString(counterC);

            // Both counters 0 shows counterH and counterC. counterB 0 or counterC nonzero shows
            // bestWins and bestLosses. Otherwise, counterB above 0 with counterC 0, shows bestWins
            // and counterH.
            if (counterB == 0 && counterC == 0) {
                strWins = GameEngine.formatString(formatItemName(607), new String[]{Integer.toString(counterH)});
                strLoses = GameEngine.formatString(formatItemName(608), new String[]{strFailCount});
            } else if (counterB == 0 || counterC != 0) {
                strWins = GameEngine.formatString(formatItemName(607), new String[]{Integer.toString(bestWins)});
                strLoses = GameEngine.formatString(formatItemName(608), new String[]{Integer.toString(bestLosses)});
            } else {
                strWins = GameEngine.formatString(formatItemName(607), new String[]{Integer.toString(bestWins)});
                strLoses = GameEngine.formatString(formatItemName(608), new String[]{Integer.toString(counterH)});
            }

            //WINS
            animSprites[spriteIndex].measureText(strWins, null);
            // The two boxes are offset by -50 and +50 to match where each text is drawn.
            layoutTable[34][0] = -50 + TileMap.SCREEN_CENTER_X - (SpriteRenderer.textWidth >> 1) - 1;
            layoutTable[34][1] = TileMap.SCREEN_BOTTOM - SpriteRenderer.textHeight;
            layoutTable[34][2] = SpriteRenderer.textWidth + 1;
            layoutTable[34][3] = SpriteRenderer.textHeight + 1;
            layoutTable[34][4] = 1;

            //LOSES
            animSprites[spriteIndex].measureText(strLoses, null);
            layoutTable[35][0] = 50 + TileMap.SCREEN_CENTER_X - (SpriteRenderer.textWidth >> 1) - 1;
            layoutTable[35][1] = TileMap.SCREEN_BOTTOM - SpriteRenderer.textHeight;
            layoutTable[35][2] = SpriteRenderer.textWidth + 1;
            layoutTable[35][3] = SpriteRenderer.textHeight + 1;
            layoutTable[35][4] = 1;

            int fontID = activeSide;
            animSprites[spriteIndex].drawTextAt(GameEngine.currentGraphics, strWins, -50 + TileMap.SCREEN_CENTER_X, TileMap.SCREEN_BOTTOM, 33);
            animSprites[spriteIndex].drawTextAt(GameEngine.currentGraphics, strLoses, 50 + TileMap.SCREEN_CENTER_X, TileMap.SCREEN_BOTTOM, 33);

        } else if (groundPixels == 5 && screenId != 530) {
            animSprites[spriteIndex].setCurrentLayer(1);

            String strDrawCount = Integer.toString(counterB);
            String strFailCount = Integer.toString(counterC);

            {
                String strWins = null;
                String strLoses = null;
                strWins = GameEngine.formatString(formatItemName(607), new String[]{strDrawCount});
                strLoses = GameEngine.formatString(formatItemName(608), new String[]{strFailCount});

                int fontID = activeSide;

                //WINS
                animSprites[spriteIndex].measureText(strWins, null);
                layoutTable[34][0] = -50 + TileMap.SCREEN_CENTER_X - (SpriteRenderer.textWidth >> 1) - 1;
                layoutTable[34][1] = TileMap.SCREEN_BOTTOM - SpriteRenderer.textHeight;
                layoutTable[34][2] = SpriteRenderer.textWidth + 1;
                layoutTable[34][3] = SpriteRenderer.textHeight + 1;
                layoutTable[34][4] = 1;

                //LOSES
                animSprites[spriteIndex].measureText(strLoses, null);
                layoutTable[35][0] = 50 + TileMap.SCREEN_CENTER_X - (SpriteRenderer.textWidth >> 1) - 1;
                layoutTable[35][1] = TileMap.SCREEN_BOTTOM - SpriteRenderer.textHeight;
                layoutTable[35][2] = SpriteRenderer.textWidth + 1;
                layoutTable[35][3] = SpriteRenderer.textHeight + 1;
                layoutTable[35][4] = 1;

                animSprites[spriteIndex].drawTextAt(GameEngine.currentGraphics, strWins, -50 + TileMap.SCREEN_CENTER_X, TileMap.SCREEN_BOTTOM, 33);
                animSprites[spriteIndex].drawTextAt(GameEngine.currentGraphics, strLoses, 50 + TileMap.SCREEN_CENTER_X, TileMap.SCREEN_BOTTOM, 33);
            }

        } else {
            // Any other mode marks both rows 34 and 35 unused.
            layoutTable[34][4] = 0;
            layoutTable[35][4] = 0;
        }
    }

    /**
     * Text page with a scroll slider: itemIndex runs from 0 to itemCount pixels and moves the text
     * cell up by that much while an arrow is held. Item 2 or key 19 goes to screen 52.
     */
    private static void handleCountSlider(int step) {
        if (step == 0) {
            menuId = SCREEN_CAMPAIGN_SELECT;

            initTables();
            updateHud(true, true);

            // Modes 4 and 5 use text 636 as the footer; all others use 184.
            footerText2 = formatItemName((gameMode2 == 5 || gameMode2 == 4) ? 636 : 184);
            countText2 = getLabelText(gameMode2, groundPixels);

            buildSprites(menuId);
            initList(-1, optionMenuItems, optionMenuItems.length, true);
            loadScene(-1, optionMenuItems, menuId);
            cursorCol = 0;
            needsRedraw2 = true;

            //SET LINES NUM
            int listIndex = getFrameValue(menuId, 5, 18);
            int setIndex = getFrameValue(menuId, 5, 7) + 1;
            // Gives the number of text lines, read from animData2, in the list entry found by the
            // first lookup.
            int menuGroundPixels = animData2[listIndex][0];

            int listTotalTextHeight = 0;

            if (currentLevel2 == 15)
                setIndex = getFrameValue(menuId, 5, 7) + 4;

            itemIndex = 0;//slider from 0 to itemCount
            listTotalTextHeight = animSprites[setIndex].getLeading() + animSprites[setIndex].getLineHeight();

            if (currentLevel2 == 16) {
                listTotalTextHeight += 2;
            }

            // Total text height, line pitch times line count, minus the visible height, gives the
            // largest scroll. Level 16 adds 2 pixels to each line's pitch.
            itemCount = listTotalTextHeight * menuGroundPixels;
            itemCount = itemCount - getFrameValue(SCREEN_CAMPAIGN_SELECT, 5, 6);//SUBSTRACT VISIBLE AREA
            // The unscrolled value of cell (5, 3); scrolling writes cursorMin - itemIndex there.
            cursorMin = getFrameValue(menuId, 5, 3);

            itemFlags[1] |= 0x80000000;
            // Text that fits has a negative overflow: scrolling is clamped to 0, cell (5, 9) is
            // set to 3 and the down arrow is disabled, so neither direction can scroll.
            if (itemCount < 0) {
                itemCount = 0;
                setFrameValue(menuId, 5, 9, 3);
                itemFlags[2] |= 0x80000000;
            }
        }

        if (step == 1) {
            int menuIdBkp = menuId;
            updateSelection();
            placeSprites(menuIdBkp);

            int typedKey = GameEngine.findLastTypedKey();

            if (selectedIndex2 >= 0) {
                // The mask clears the top four bits, so item 2 is recognised even after its bit 31
                // has been set.
                if ((itemFlags[selectedIndex2] & 0xfffffff) == 2)
                    resetEffect(52);

                selectedIndex2 = -1;
            } else if (typedKey == 19) {
                resetEffect(52);
            }

            // hoverIndex is used rather than selectedIndex2, so scrolling continues on every frame
            // the arrow stays active, not only on a single choice.
            if (hoverIndex >= 0) {
                if (itemFlags[hoverIndex] == 172) {
                    // The step scales with frame time, saveThreshold * ms / 1024, and is at least
                    // 1: saveThreshold 200 at 50 ms gives 9 pixels.
                    int delta = (saveThreshold * GameEngine.frameDeltaMillis) >> 10;
                    if (delta <= 1)
                        delta = 1;

                    itemIndex -= delta;
                    itemIndex = itemIndex <= 0 ? 0 : itemIndex;
                    // Writing the cell here moves the text on the same frame; the up arrow is
                    // disabled at 0 and the down arrow at itemCount.
                    setFrameValue(menuId, 5, 3, (int) cursorMin - (int) itemIndex);
                    itemFlags[2] &= 0x7fffffff;
                    if (itemIndex == 0) itemFlags[1] |= 0x80000000;

                    // The scroll event is sent only when the direction changes, not on every
                    // frame.
                    if (cursorDelta != -1) {
                        cursorDelta = -1;
                        sendEvent(27, 5);
                    }
                } else if (itemFlags[hoverIndex] == 173) {

                    int delta = (saveThreshold * GameEngine.frameDeltaMillis) >> 10;
                    if (delta <= 1)
                        delta = 1;

                    itemIndex += delta;
                    itemIndex = itemIndex >= itemCount ? itemCount : itemIndex;
                    setFrameValue(menuId, 5, 3, (int) cursorMin - (int) itemIndex);
                    itemFlags[1] &= 0x7fffffff;
                    if (itemIndex == itemCount) itemFlags[2] |= 0x80000000;

                    if (cursorDelta != 1) {
                        cursorDelta = 1;
                        sendEvent(27, 5);
                    }

                } else
                    cursorDelta = 0;
            } else
                cursorDelta = 0;

            needsRedraw2 = true;
        }

        if (step == 2 && (needsRedraw2 || GameEngine.wasSuspended)) {
            // The full 400 by 240 area is drawn over before the layout, since the scrolled text
            // moves within it.
            GameEngine.currentGraphics.setColor(0);
            GameEngine.fillRectClipped(GameEngine.currentGraphics, 0, 0, 400, 240);

            placeSprites(menuId);
            drawPuzzle(menuId);

            refreshScreen();
            needsRedraw2 = false;
        }

        if (step == 5)
            resetPreservingState();
    }

    /**
     * Fills the difficulty layout for mode2: places the panel at panelOffset (shifted down by 14
     * bits) plus (310, 196), picks three cell values and the texts 177 to 182, then turns the
     * option items on or off.
     */
    private static void setupDifficultyMenu() {
        // panelOffset holds fixed-point values, and shifting right by 14 keeps the whole pixel
        // part.
        setFrameValue(menuId, 2, (2 + 0), (panelOffset[0] >> 14) + (196 + 114));
        setFrameValue(menuId, 2, (2 + 1), (panelOffset[1] >> 14) + 196);
        if (mode2 == 1) {
            setFrameValue(menuId, 8, (3 + 3), 19);
            setFrameValue(menuId, 9, (3 + 3), 15);
            setFrameValue(menuId, 10, (3 + 3), 18);

            hudLabelN = formatItemName(179);
            hudLabelO = formatItemName(181);
            footerText = formatItemName(179);
        } else if (mode2 == 2) {
            setFrameValue(menuId, 8, (3 + 3), 20);
            setFrameValue(menuId, 9, (3 + 3), 15);
            setFrameValue(menuId, 10, (3 + 3), 17);

            hudLabelN = formatItemName(178);
            hudLabelO = formatItemName(182);
            footerText = formatItemName(178);
        } else {
            setFrameValue(menuId, 8, (3 + 3), 19);
            setFrameValue(menuId, 9, (3 + 3), 16);
            setFrameValue(menuId, 10, (3 + 3), 17);

            hudLabelN = formatItemName(177);
            hudLabelO = formatItemName(180);
            footerText = formatItemName(177);
        }
        placeSprites(52);
        placeSprites(53);
        // Mode 2 sets cells 1 to 3 to 0 and sets bit 31 on items 1 to 4, so none of them match
        // their ids; other modes set the cells to 1 and clear the bit.
        if (mode2 != 2) {
            for (int index = 1; index <= 3; index++)
                setFrameValue(menuId, index, 10, 1);
            for (int index = 1; index <= 4; index++)
                itemFlags[index] &= 0x7fffffff;
        } else {
            for (int index = 1; index <= 3; index++)
                setFrameValue(menuId, index, 10, 0);
            for (int index = 1; index <= 4; index++)
                itemFlags[index] |= 0x80000000;
        }
    }

    /**
     * Same paging as handleDifficultyScreen, but uses the SCREEN_DIFFICULTY layout, leaves for
     * screen 52 and draws over the full area before each redraw.
     */
    private static void handleConfirmScreen(int step) {
        if (step == 0) {
            initTables();
            buildSprites(101);
            buildSprites(102);
            buildSprites(103);
            buildSprites(104);
            buildSprites(105);

            menuId = SCREEN_DIFFICULTY;
            buildSprites(SCREEN_DIFFICULTY);
            initList(-1, mainMenuItems, mainMenuItems.length, true);
            loadScene(-1, mainMenuItems, menuId);

            updateHud(true, true);

            // Coming back from screen 52 restarts at page 101.
            if (lastState == 52)
                selectedOption = 101;

            if (selectedOption == 101)
                itemFlags[1] |= 0x80000000;
            else if (selectedOption == 105)
                itemFlags[2] |= 0x80000000;

            cursorCol = 0;
            needsRedraw2 = true;

            colorA = new int[]{130, 0, 139, 240};
        }

        if (step == 3) {
            colorA = new int[]{130, 197, 139, 28};
        }

        if (step == 1) {
            updateSelection();

            if (selectedIndex2 >= 0) {
                if ((itemFlags[selectedIndex2]) == 174) {
                    selectedOption--;

                    if (selectedOption == 101)
                        itemFlags[1] |= 0x80000000;
                    itemFlags[2] &= 0x7fffffff;
                } else if ((itemFlags[selectedIndex2]) == 175) {
                    selectedOption++;

                    if (selectedOption == 105)
                        itemFlags[2] |= 0x80000000;
                    itemFlags[1] &= 0x7fffffff;
                } else if (itemFlags[selectedIndex2] == 2) {
                    resetEffect(52);
                }
                selectedIndex2 = -1;
            }

            if (GameEngine.isKeyPressed(19))
                resetEffect(52);

            int cycleFactor;
            int iVar3;

            // Same pulse as the other option screen: 4800 ms is 1.0 and colorA[2] runs between 79
            // and 158.
            iVar3 = (int) (((((long) (cursorCol)) << 15) / 4800l) + 1L) >> 1;
            cycleFactor = GameEngine.sineFixed(iVar3) * 2;
            iVar3 = 0x00004000 - ((cycleFactor < 0) ? -cycleFactor : cycleFactor);
            colorA[2] = 60 + 19 + (((iVar3 * (139 - 60)) + 8192) >> 14);

            cursorCol += GameEngine.frameDeltaMillis;
            needsRedraw2 = true;
        }

        if (step == 2 && (needsRedraw2 || GameEngine.wasSuspended)) {
            GameEngine.currentGraphics.setColor(0);
            GameEngine.fillRectClipped(GameEngine.currentGraphics, 0, 0, 400, 240);

            placeSprites(menuId);
            drawPuzzle(menuId);
            placeSprites(selectedOption);
            drawPuzzle(selectedOption);
            refreshScreen();

            needsRedraw2 = false;
        }

        if (step == 5)
            resetPreservingState();
    }

    /**
     * Draws the board and layouts 5 and 7 after getting a graphics context from images[1]; drawing
     * is true only while this runs.
     */
    private static void drawBackgroundLayer() {
        drawing = true;
        // The graphics context is kept in offscreenTarget, so it is still reachable after the
        // method returns.
        offscreenTarget = images[1].getGraphics();
        offscreenTarget.setColor(0);
        GameEngine.fillRectClipped(offscreenTarget, 0, 0, 400, 240);

        drawPuzzle(5);
        drawPuzzle(7);
        drawing = false;
    }
}
