/*
 * Runs the game's screen flow as a message-driven state machine. setInputState switches on the
 * static stateId and gives each state message 0 to enter, 1 to update, 2 to paint, 3 to leave, 4
 * to pause and 5 to resume. Startup allocates caches, shows a splash, then goes through a loading
 * state that walks a table of step ids before it reaches the title, the menus or a match. Menu
 * states share itemFlags, selectedIndex2, officeType and dirty: an update reads the chosen item,
 * may call resetEffect, and sets dirty so the next paint redraws the layout. All of this state
 * lives in static fields that the per-state handlers called from the switch also read and write.
 */
package com.solsatra.android.GAND.GloftMPL3.S400x240;

import javax.microedition.wrapper.Graphics;
import javax.microedition.wrapper.Image;


/**
 * The class reads GameEngine's static input, timing and graphics fields (currentGraphics,
 * frameDeltaMillis, wasSuspended) directly, so every state here depends on the engine setting
 * those before each message.
 */
public final class GameEngine2 extends GameEngine implements FixedPointConstants, MathConstants, MapConstants, LayoutConstants
{
    /**
     * Set in state 8 to a random value from 0 to 7 that is never 4 or 5, and set to 7 when a
     * season match starts from the main menu.
     */
    static int levelIndex;
    static byte[] dataBuffer;
    static int lastFrameDelta;
    static GameObject activeObject;
    static GameObject targetObject;
    static boolean inputHeld;
    static GameObject focusObject;
    static int selectedSlot;
    static int[][] animTable;
    static int[][] offsetTable;
    static int[][] paletteTable;
    static int[] resultTable;
    /**
     * Set to 2 during startup. States 5 and 6 compare it with 1 when they work out the argument
     * for applyMenuState(0, ...).
     */
    private static int displayMode;
    /**
     * The state the loading screen enters when it finishes. The values 44 and 28 are the match
     * states: for them the loader shows the two side banners and enforces the 8-second minimum.
     */
    private static int nextState;
    /**
     * Progress through loadSteps. loadIndex and loadCount are the numerator and denominator of the
     * loading bar, and subStep/subStepCount split one step into smaller parts.
     */
    private static int loadIndex;
    private static int loadCount;
    private static boolean loadingActive;
    private static boolean loadingDone;
    private static boolean loadAborted;
    private static boolean subStepsActive;
    private static int subStep;
    private static int subStepCount;
    /**
     * Wall-clock reference for the 8000 ms minimum in the loading state. This code does not assign
     * it, so it must be set before loading begins.
     */
    private static long loadStartTime;
    private static boolean progressAvailable;
    private static boolean continueAvailable;
    /**
     * ballFlags, slotIds and stateBuffer are allocated with fixed sizes 6, 6 and 42 in state 1, so
     * any code that indexes them must run after startup.
     */
    static byte[] ballFlags;
    private static short[] slotIds;
    private static byte[] stateBuffer;
    private static int pendingValue;
    private static int menuOffset;
    private static String statusText;
    /**
     * The state that was active before the current one. The exit dialog returns to it, and the
     * loading screen checks it to tell a start from the splash (2) apart from other starts.
     */
    private static int lastState;
    /**
     * Selects which case of the dispatcher handles each message.
     */
    private static int stateId;
    private static int stateParam;
    private static boolean stateChanged;
    private static boolean statePaused;
    private static int stateCounter;
    /**
     * Millisecond counter used by the splash delays and by the time cap on the loading bar.
     */
    private static int stateTime;
    /**
     * Points at one of menuLoadSteps, matchLoadSteps or returnLoadSteps while loading runs. It is
     * set to null when the loading state or state 44 is entered.
     */
    private static int[] loadSteps;
    private static int[] menuSelections;
    private static String titleText;
    private static String subtitleText;
    private static String infoText;
    private static String hintText;
    private static String labelStringA;
    /**
     * Ids of the current menu's items. The top bit (0x80000000) marks an item as disabled, and the
     * code compares the low 28 bits (mask 0xfffffff) against item ids.
     */
    private static int[] itemFlags;
    private static int selectedIndex;
    private static int selectedIndex2;
    private static int itemCount;
    /**
     * Layout id of the current menu screen. The same value is passed to buildSprites, loadScene,
     * placeSprites, setFrameValue and drawPuzzle, so those calls all act on one layout.
     */
    private static int officeType;
    private static boolean isTimedOut;
    /**
     * Chooses where match titles come from. 0 uses randomFirst/randomSecond, 3 uses the
     * monthIndex/dayIndex picks, any other value uses activeSide2/animId. Mode 4 skips the banner
     * slide in loading, and 5 is set for season matches.
     */
    private static int gameMode2;
    private static int randomFirst;
    private static int randomSecond;
    /**
     * monthIndex and dayIndex are the first and second picks in state 8. Both wrap within 0..11
     * and are kept unequal, and each is shown as text id pick + 248.
     */
    private static int monthIndex;
    private static int dayIndex;
    /**
     * Chosen side for the season flow. -1 means none has been picked yet, which sends the season
     * menu item to the picker state 9.
     */
    private static int activeSide2;
    private static int animId;
    private static int lastCommand2;
    private static int commandCount;
    private static boolean isPending;
    private static int ceremonyMode;
    private static int counter2;
    private static int returnState;
    private static int[][] layoutTable;
    private static int[][] bottomLayoutTable;
    private static int[][] bonusTable;
    private static int cooldown;
    private static boolean menuBlocked;
    private static boolean updateStarted;
    private static boolean secondOption;
    private static boolean seasonMatchPending;
    private static int highlightedItem;
    private static Graphics loadingGraphics;
    private static int animTick;
    private static int lastTouchedIndex;
    private static boolean transitionDone;
    private static int transitionTime;
    private static int transitionStage;
    private static int editTarget;
    private static int pickStep;
    private static int nextState2;
    private static Image[] images;
    private static SpriteRenderer[] animSprites;
    private static int cursorMin;
    private static int cursorCol;
    private static boolean dirty;
    private static boolean resumePending;
    private static boolean interrupted;
    private static boolean isFromMenu;
    private static int deviceProfile;
    /**
     * Parallel per-channel arrays for two channels. The loading state stops channel 0 when
     * channelStates[0] is 1.
     */
    private static int[] channelValues = new int[2];
    private static int[] channelStates = new int[2];
    private static boolean[] channelFlags = new boolean[2];
    private static long[] channelTimes = new long[2];
    private static long lastChannelTime = -1L;
    private static int channelIndex = 0;
    private static int pendingChannel = -1;
    private static int activeChannel = -1;
    private static int[] channelQueue = null;
    /**
     * Step ids the loader walks before the menu. Its 23 entries become loadCount, so each step
     * moves the bar by about 200/23 pixels.
     */
    private static int[] menuLoadSteps = {35, 38, 37, 30, 1, 31, 32, 0, 33, 42, 36, 43, 34, 40, 7, 41, 0, 9, 500, 0, 39, 141, 102};
    /**
     * Step ids for loading a match. It also has 23 entries. While this table is active, the
     * loading paint can show the sliding banner layout.
     */
    private static int[] matchLoadSteps = {45, 6, 140, 0, 8, 0, 47, 48, 7, 41, 0, 300, 301, 302, 303, 304, 305, 306, 400, 50, 600,
            100, 103};
    /**
     * A shorter 12-step table. With loadCount 12, each step is worth about 16 pixels of the
     * 200-pixel bar.
     */
    private static int[] returnLoadSteps = {22, 21, 20, 40, 7, 41, 0, 33, 9, 500, 0, 102};
    /**
     * Sizes for cache slots 0 and 1, allocated in the startup loop. Slot 2 is given 50 separately.
     */
    private static int[] cacheSizes = {200, 50};
    /**
     * Zero-length item list that gives the title screen a menu with no entries.
     */
    private static int[] emptyItems = new int[0];
    /**
     * Main-menu item ids that state 6 matches. The entry at index 7 is disabled by setting its top
     * bit when progress exists but continue is not available.
     */
    private static int[] shopMenuItems = {375, 379, 377, 378, 65, 70, 66, 62};
    /**
     * -2147483646 and -2147483645 are 0x80000002 and 0x80000003, so items 2 and 3 (the second
     * pick's arrows) start disabled until the first pick is confirmed.
     */
    private static int[] confirmMenuItems = {0, 1, -2147483646, -2147483645, 5, 6};
    /**
     * Team picker items. Id 2 returns to the main menu, and any other selection's index becomes
     * activeSide2.
     */
    private static int[] teamMenuItems = {174, 175, 2};
    /**
     * Exit dialog items: 6 quits and 7 returns to lastState.
     */
    private static int[] exitMenuItems = {6, 7};
    /**
     * Full options list, used once any saved data, slot or side choice exists. quitMenuItems is
     * the shorter list used when nothing is saved.
     */
    private static int[] levelMenuIds = {0, 1, 2, 75, 68, 637, 3, -2147478528, 9};
    private static int[] quitMenuItems = {0, 1, 2, 9, 68, 637, 3, -2147478528};
    static SpriteRenderer[] sprites;
    private static int loadProgressBonus;
    private static byte[] slotStatus;
    private static byte[] slotExtra;
    private static boolean hintActive;
    private static String matchTitle;
    private static String matchSubtitle;
    private static int pickMode;
    private static int[] slotValues;
    static int eventId;
    /**
     * Objects moved by the ceremony animation in state 44, indexed through collisionGrid.
     */
    private static GameObject[] spriteSlots;
    static GameObject[] sceneObjects;
    private static int frameCounter;
    static int scriptIndex;
    private static boolean dialogOpen;
    static int[] columnValues;
    /**
     * For each of the two sides, 16 indices into spriteSlots, filled by populateCollisionGrids
     * before each ceremony update.
     */
    private static int[][] collisionGrid;
    /**
     * Per-side level. Values above 9 raise how far down the ceremony stack starts.
     */
    private static int[] sideLevels;
    private static int savedCount;
    private static int activeRot;
    private static boolean splashHold;
    /**
     * Pause after the banner slide ends before the loader leaves. It is assigned 200 here only for
     * mode 4, and other modes keep whatever value it already had.
     */
    private static int transitionDuration;

    /**
     * State machine dispatcher. Message 0 enters the state, 1 updates it, 2 paints it,
     * 3 leaves it, 4 pauses and 5 resumes.
     */
    private void setInputState(int message) {
        // Exceptions from any state handler are caught at the end, so a failing message never
        // leaves this method by throwing.
        try {
            // Scratch value shared by the cases. It starts at 0, so cases that read it before any
            // loop see 0, and expressions such as index != 0 are false there.
            int index = 0;
            switch (stateId) {
                case 1:
                    // Startup state: allocates fixed-size buffers and sprite caches once. The
                    // first update then moves straight to the splash, so this state lasts only one
                    // frame.
                    if (message == 0) {
                        GameEngine.encoding = "UTF-8";
                        images = new Image[3];
                        animSprites = new SpriteRenderer[6];
                        ballFlags = new byte[6];
                        slotIds = new short[6];
                        stateBuffer = new byte[42];
                        deviceProfile = 0;
                        // Three cache slots are created. Slot 2 gets 50 entries, and the loop
                        // gives slots 0 and 1 the sizes in cacheSizes, 200 and 50.
                        SpriteRenderer.initCacheSlots(3);
                        SpriteRenderer.allocateCache(2, 50);
                        for (; index < 2; index++) {
                            SpriteRenderer.allocateCache(index, cacheSizes[index]);
                        }
                        displayMode = 2;
                        GameEngine.resetEffects();
                    }
                    if (message == 1) {
                        resetEffect(2);
                    }
                    break;
                case 2:
                    if (message == 0) {
                        // openSound and syncResource wrap the splash sprite build. State 5 uses
                        // the same pair around createDefaultSprite.
                        GameEngine.openSound("/4");
                        animSprites[0] = loadSprite(0, 1, false, false);
                        GameEngine.syncResource();
                        dirty = true;
                    }
                    if (message == 1) {
                        // A release of key 19 on the splash is handed to the MIDlet instance's
                        // d(), and the rest of this frame's splash logic is skipped.
                        if (GameEngine.isKeyReleased(19)) {
                            GloftMPL3.instance.notifyDestroyed();
                            break;
                        }
                        // When splashHold is set, the frame where stateTime first passes 500 only
                        // clears it. The move to loading happens once stateTime passes 4000 on a
                        // frame where splashHold is already clear.
                        if (splashHold && stateTime > 500) {
                            splashHold = false;
                        } else if (stateTime > 4000) {
                            // loadSteps must be chosen before resetEffect(4), because the loading
                            // state reads its length on entry.
                            loadSteps = menuLoadSteps;
                            resetEffect(4);
                        }
                        // A press of key 19 asks the platform to minimize through a
                        // platformRequest-style call. Any exception from that call is ignored.
                        if (GameEngine.isKeyPressed(19)) {
                            try {
                                GameEngine.midlet.platformRequest("MIDlet://minimize");
                            } catch (Exception ignored) {}
                        }
                    }
                    // Paints only when something changed or the app was suspended. It fills the
                    // 400x240 screen with opaque black (0xFF000000) and draws the splash sprite at
                    // the centre, 200,120.
                    if (message == 2 && (dirty || GameEngine.wasSuspended)) {
                        GameEngine.currentGraphics.setColor(-16777216);
                        GameEngine.fillRectClipped(GameEngine.currentGraphics, 0, 0, 400, 240);
                        animSprites[0].drawItemTransformed(GameEngine.currentGraphics, 0, 200, 120, 0, 0, 0);
                        // On the first painted frame stateTime is set to minus one frame delta, so
                        // the 500 and 4000 ms checks count from when the splash became visible,
                        // not from entry.
                        if (dirty) {
                            dirty = false;
                            stateTime = -GameEngine.frameDeltaMillis;
                        }
                    }
                    if (message == 3) {
                        // The splash sprite is dropped on leave so its reference is not kept once
                        // the state ends.
                        animSprites[0] = null;
                    }
                    break;
                case 3:
                    handleSideSelect(message);
                    break;
                case 4:
                    if (message == 0) {
                        // Channel 0 is stopped only when its state is 1 when loading starts.
                        if (channelStates[0] == 1) {
                            seekResource(0);
                        }
                        // Transition fields are reset on every entry, so a new loading screen
                        // never inherits a finished banner slide or a leftover highlight.
                        transitionStage = 0;
                        transitionTime = 0;
                        transitionDone = false;
                        highlightedItem = -1;
                        inputHeld = false;
                        transitionTime = 0;
                        // Non-match targets show layout 57, except when coming from the splash
                        // (lastState 2), where the paint uses plain black instead.
                        if (nextState != 44 && nextState != 28) {
                            if (lastState != 2) {
                                setFrameValue(57, 0, 5, 3);
                                loadTrack(57, true);
                            }
                        } else {
                            // The two banner texts come from the ids of the two sides plus 248.
                            // Mode 0 uses the random pair, mode 3 the picked pair, and other modes
                            // use activeSide2 (or the base id 248 when it is -1) and animId. The
                            // same strings are copied to matchTitle/matchSubtitle.
                            if (gameMode2 == 0) {
                                matchTitle = titleText = formatItemName(randomFirst + 248);
                                matchSubtitle = subtitleText = formatItemName(randomSecond + 248);
                            } else if (gameMode2 == 3) {
                                matchTitle = titleText = formatItemName(monthIndex + 248);
                                matchSubtitle = subtitleText = formatItemName(dayIndex + 248);
                            } else {
                                if (activeSide2 == -1) {
                                    matchTitle = titleText = formatItemName(248);
                                } else {
                                    matchTitle = titleText = formatItemName(activeSide2 + 248);
                                }
                                matchSubtitle = subtitleText = formatItemName(animId + 248);
                            }
                            // Picks one of a small range of hint texts starting at id 409 for the
                            // loading screen.
                            infoText = formatItemName(GameEngine.randomRange(0, 8) + 409);
                            initTables();
                            buildSprites(4);
                            setFrameValue(4, 8, 19, 0);
                            setFrameValue(4, 9, 19, 0);
                            // render the loading layout once into the off-screen image
                            Graphics previousGraphics = GameEngine.currentGraphics;
                            // drawPuzzle(4) paints into whatever currentGraphics holds, so the
                            // swap sends this one paint into images[1].
                            GameEngine.currentGraphics = loadingGraphics = images[1].getGraphics();
                            drawPuzzle(4);
                            // Restoring currentGraphics is required. Without it, every later paint
                            // would go to the off-screen image instead of the screen.
                            GameEngine.currentGraphics = previousGraphics;
                        }
                        if (gameMode2 == 4) {
                            transitionDuration = 200;
                        }
                        // loadCount is taken from the table length, and the paint code divides by
                        // it, so the caller must set a non-empty loadSteps before resetEffect(4),
                        // as states 2 and 6 do.
                        loadingDone = false;
                        loadingActive = true;
                        loadIndex = 0;
                        loadCount = loadSteps.length;
                        subStepsActive = false;
                        loadAborted = false;
                        GameEngine.sleepMillis = 0;
                        frameCounter = 0;
                    }
                    if (message == 3) {
                        // On leave the step table is cleared and cache entry 9 is released and set
                        // to null, so its memory is not kept past loading.
                        loadSteps = null;
                        if (sprites[9] != null) {
                            sprites[9].release();
                            sprites[9] = null;
                        }
                    }
                    if (message == 1) {
                        // elapsed is wall-clock time since loadStartTime, independent of frame
                        // deltas. Match loading cannot start its banner slide until 8000 ms have
                        // passed.
                        int elapsed = (int) (System.currentTimeMillis() - loadStartTime);
                        runCurrentStep();
                        // The banner slide starts once: only when transitionStage is still 0,
                        // loading is done, 8 s have passed, the target is a match, and mode is not
                        // 4. Event 28 is triggered and items 8 and 9 of layout 4 are switched on.
                        if (loadingDone && transitionStage == 0 && elapsed >= 8000 && (nextState == 44 || nextState == 28)
                                && gameMode2 != 4) {
                            transitionStage = 1;
                            sendEvent(28, 1);
                            setFrameValue(4, 8, 19, 1);
                            setFrameValue(4, 9, 19, 1);
                        } else if (loadingDone && GameEngine.isStateFourOrOther(0) && nextState != 44 && nextState != 28
                                && ++transitionStage == 1 && (nextState == 44 || nextState == 28) && gameMode2 != 4) {
                            sendEvent(28, 1);
                            setFrameValue(4, 8, 19, 1);
                            setFrameValue(4, 9, 19, 1);
                        }
                        // Mode 4 has no banner slide, so it leaves as soon as loading finishes.
                        if (loadingDone && gameMode2 == 4) {
                            resetEffect(nextState);
                        }
                        // After the slide ends, frame deltas are added to transitionTime until
                        // transitionDuration is reached. With 200 ms and 40 ms frames this takes 5
                        // frames.
                        if (transitionDone && (transitionTime += GameEngine.frameDeltaMillis) >= transitionDuration) {
                            resetEffect(nextState);
                        }
                        if (transitionStage == 1) {
                            // Movement scales with frame time at 700 pixels per second. A 40 ms
                            // frame gives 40*700/1000 = 28 pixels.
                            int shift = GameEngine.frameDeltaMillis * 700 / 1000;
                            int leftX = getFrameValue(4, 1, 2) + shift;
                            // The left panel moves right and is clamped to -80..112. The right
                            // panel moves left and is clamped to 287..480, so the two meet near
                            // the screen centre.
                            if (leftX < -80) {
                                leftX = -80;
                            } else if (leftX > 112) {
                                leftX = 112;
                            }
                            setFrameValue(4, 1, 2, leftX);
                            int rightX = getFrameValue(4, 2, 2) - shift;
                            if (rightX < 287) {
                                rightX = 287;
                            } else if (rightX > 480) {
                                rightX = 480;
                            }
                            setFrameValue(4, 2, 2, rightX);
                            // The banner moves down and is clamped to -42..150. Reaching exactly
                            // 150 marks the slide as finished. From -42 at 28 px per frame, that
                            // takes 7 frames.
                            int bannerY = getFrameValue(4, 3, 3) + shift;
                            if (bannerY < -42) {
                                bannerY = -42;
                            } else if (bannerY > 150) {
                                bannerY = 150;
                            }
                            setFrameValue(4, 3, 3, bannerY);
                            if (bannerY == 150) {
                                transitionDone = true;
                            }
                        } else if (loadingDone) {
                            transitionDone = true;
                        }
                        // A stage of 2 or more leaves at once, skipping the duration wait.
                        if (transitionStage >= 2) {
                            resetEffect(nextState);
                        }
                        // Loading redraws every frame because the bar and the panels change all
                        // the time.
                        dirty = true;
                    }
                    if (message == 2) {
                        GameEngine.fillRect(GameEngine.currentGraphics, 0, 0, 400, 240);
                        // While the banners slide during match loading, layout 4 is redrawn live
                        // instead of using the pre-rendered image, because its panel positions
                        // change every frame.
                        if (transitionStage > 0 && loadSteps == matchLoadSteps && gameMode2 != 4) {
                            drawPuzzle(4);
                            // The bar is drawn only while loading runs and only if flushPending
                            // reports that it drew nothing.
                            if (!flushPending() && !loadingDone) {
                                GameEngine.currentGraphics.setColor(16777215);
                                int barX = LayoutConstants.PANEL_HALF_HEIGHT;
                                int barY = LayoutConstants.PANEL_HEIGHT;
                                GameEngine.drawRectClipped(GameEngine.currentGraphics, barX, barY, 199, 14);
                                int fillWidth;
                                if (subStepsActive && subStepCount > 0) {
                                    // Sub-steps share out the width between the current step and
                                    // the next. For example, with loadCount 23, loadIndex 4, 3
                                    // sub-steps and subStep 1: step start 5*200/23 = 43, next
                                    // 6*200/23 = 52, part width (52-43)/3 = 3, fill 3*2+43 = 49.
                                    int nextStep = loadIndex + 2 < loadCount ? loadIndex + 2 : loadCount;
                                    int stepStart = (loadIndex + 1) * 200 / loadCount;
                                    fillWidth = nextStep * 200 / loadCount;
                                    int subWidth = (fillWidth - stepStart) / subStepCount;
                                    int stepOffset = (loadIndex + 1) * 200 / loadCount;
                                    int subFill = subWidth * (subStep + 1) + stepOffset;
                                    if (subFill <= fillWidth) {
                                        fillWidth = subFill;
                                    }
                                } else {
                                    // Only this branch adds loadProgressBonus to the step count,
                                    // so it can push the bar ahead of loadIndex. It is still
                                    // capped at 200 below.
                                    fillWidth = (loadIndex + 1 + loadProgressBonus) * 200 / loadCount;
                                }
                                if (fillWidth > 200) {
                                    fillWidth = 200;
                                }
                                // the bar never runs ahead of 8 seconds of elapsed time
                                int timeWidth = (int) (((int) (((long) stateTime << 14 << 1) / 8000L + 1L) >> 1) * 200L + 8192L >> 14);
                                // The cap works in Q14 fixed point. At stateTime 4000,
                                // ((4000<<15)/8000+1)>>1 = 8192 (one half), then
                                // (8192*200+8192)>>14 = 100. So after 4 seconds the bar can be at
                                // most half full, whatever the step count.
                                if (fillWidth >= timeWidth) {
                                    fillWidth = timeWidth;
                                }
                                GameEngine.currentGraphics.setColor(37119);
                                int fillX = LayoutConstants.PANEL_HALF_HEIGHT + 1;
                                int fillY = LayoutConstants.PANEL_HEIGHT;
                                // Two pixels are taken off so the fill stays inside the outline,
                                // which is drawn 199 pixels wide.
                                fillWidth -= 2;
                                GameEngine.fillRectClipped(GameEngine.currentGraphics, fillX, fillY, fillWidth, 13);
                            }
                            // Bit 0x200 of the clock flips every 512 ms, so prompt text 630 blinks
                            // on and off at that rate.
                            if ((System.currentTimeMillis() & 0x200L) != 0L && nextState != 44 && nextState != 28) {
                                String prompt = formatItemName(630);
                                animSprites[2].setCurrentLayer(0);
                                animSprites[2].drawTextAt(GameEngine.currentGraphics, prompt, 200, 222, 3);
                            }
                        } else {
                            // The static background is layout 57 for non-match targets (or plain
                            // black after the splash), and the pre-rendered banner image for match
                            // targets.
                            if (nextState != 44 && nextState != 28 || gameMode2 == 4) {
                                if (lastState != 2) {
                                    drawPuzzle(57);
                                } else {
                                    GameEngine.currentGraphics.setColor(0);
                                    GameEngine.fillRectClipped(GameEngine.currentGraphics, 0, 0, 400, 240);
                                }
                            } else {
                                GameEngine.drawImageTiled(GameEngine.currentGraphics, images[1], 0, 0, 20, false);
                            }
                            if (!loadingDone) {
                                GameEngine.currentGraphics.setColor(16777215);
                                int barX = LayoutConstants.PANEL_HALF_HEIGHT;
                                int barY = LayoutConstants.PANEL_HEIGHT;
                                GameEngine.drawRectClipped(GameEngine.currentGraphics, barX, barY, 199, 14);
                                int fillWidth;
                                if (subStepsActive && subStepCount > 0) {
                                    int nextStep = loadIndex + 2 < loadCount ? loadIndex + 2 : loadCount;
                                    int stepStart = (loadIndex + 1) * 200 / loadCount;
                                    fillWidth = nextStep * 200 / loadCount;
                                    int subWidth = (fillWidth - stepStart) / subStepCount;
                                    int stepOffset = (loadIndex + 1) * 200 / loadCount;
                                    int subFill = subWidth * (subStep + 1) + stepOffset;
                                    if (subFill <= fillWidth) {
                                        fillWidth = subFill;
                                    }
                                } else {
                                    // Unlike the sliding branch, this bar ignores
                                    // loadProgressBonus.
                                    fillWidth = (loadIndex + 1) * 200 / loadCount;
                                }
                                if (fillWidth > 200) {
                                    fillWidth = 200;
                                }
                                // The 8-second time cap applies here only to match targets outside
                                // mode 4. Menu loading can fill the bar as fast as the steps
                                // finish.
                                if ((nextState == 44 || nextState == 28) && gameMode2 != 4) {
                                    int timeWidth = (int) (((int) (((long) stateTime << 14 << 1) / 8000L + 1L) >> 1) * 200L + 8192L
                                            >> 14);
                                    if (fillWidth >= timeWidth) {
                                        fillWidth = timeWidth;
                                    }
                                }
                                GameEngine.currentGraphics.setColor(37119);
                                int fillX = LayoutConstants.PANEL_HALF_HEIGHT + 1;
                                int fillY = LayoutConstants.PANEL_HEIGHT + 1;
                                fillWidth -= 2;
                                GameEngine.fillRectClipped(GameEngine.currentGraphics, fillX, fillY, fillWidth, 13);
                            }
                            flushPending();
                        }
                        // Clearing dirty after the paint means the next update must set it again,
                        // which loading does every frame.
                        dirty = false;
                    }
                    break;
                case 5:
                    if (message == 0) {
                        // Title screen: the cursor is reset and an empty item list is installed,
                        // so the only input handled is the start key, a touch, or key 19.
                        cursorMin = 1;
                        cursorCol = 0;
                        if (sprites[59] != null) {
                            GameEngine.openSound("/7");
                            sprites[59] = createDefaultSprite();
                            GameEngine.syncResource();
                        }
                        initTables();
                        buildSprites(1);
                        initList(-1, emptyItems, emptyItems.length, true);
                        applyMenuState(0, displayMode != 1 ? true : index != 0);
                        GameEngine.emptyAction();
                        // The three layout tables are switched to the GameData set used from the
                        // title screen onward.
                        layoutTable = animTable;
                        bottomLayoutTable = offsetTable;
                        bonusTable = paletteTable;
                    }
                    if (message == 1) {
                        int key = GameEngine.findLastReleasedKey();
                        if (GameEngine.isKeyReleased(19)) {
                            GloftMPL3.instance.notifyDestroyed();
                            break;
                        }
                        // Keys 5 or 11, or a touch, start the game. When StartupCheck.isRequired()
                        // is true, state 33 runs first and returnState 6 tells it where to go
                        // afterwards.
                        if (key == 5 || key == 11 || GameEngine.isStateFourOrOther(0)) {
                            GameEngine engine = GameEngine.instance;
                            if (StartupCheck.isRequired()) {
                                returnState = 6;
                                resetEffect(33);
                            } else {
                                resetEffect(6);
                            }
                            // Event 26 is triggered in both cases, after the state change has been
                            // requested.
                            sendEvent(26, 4);
                        }
                        dirty = true;
                    }
                    if (message == 2) {
                        drawPuzzle(1);
                    }
                    if (message == 4) {
                        refreshOnFocus();
                    }
                    if (message == 5) {
                        resetPreservingState();
                    }
                    break;
                case 6:
                    if (message == 0) {
                        // The label shows the completed count returned by getCompletionPercent, inserted
                        // into text 615.
                        labelStringA = GameEngine.formatString(formatItemName(615), new String[]{Integer.toString(getCompletionPercent())});
                        cursorMin = 1;
                        cursorCol = 0;
                        dirty = true;
                        activeRot = -1;
                        initList(0, shopMenuItems, shopMenuItems.length, true);
                        // applyMenuState is only re-applied when the menu is entered from loading, not
                        // when returning from a sub-menu.
                        if (lastState == 4) {
                            applyMenuState(0, displayMode != 1 ? true : index != 0);
                        }
                        updateFlagsFromGrid();
                        nextState2 = 0;
                        initTables();
                        // Layout 2 is used when progress exists and layout 99 when it does not.
                        // The choice is stored in officeType, so updates and paints use the same
                        // layout.
                        if (progressAvailable) {
                            officeType = 2;
                        } else {
                            officeType = 99;
                        }
                        buildSprites(officeType);
                        loadScene(0, shopMenuItems, officeType);
                        // With progress but nothing to continue, list entry 7 gets its disabled
                        // bit and item 24 of the layout is hidden.
                        if (!continueAvailable && progressAvailable) {
                            itemFlags[7] |= 0x80000000;
                            setFrameValue(officeType, 24, 19, 0);
                        }
                        // Item 20 of the layout is shown only when progress exists and isTimedOut
                        // is false.
                        if (!isTimedOut && progressAvailable) {
                            setFrameValue(officeType, 20, 10, 1);
                        } else {
                            setFrameValue(officeType, 20, 10, 0);
                        }
                    }
                    if (message == 3) {
                        // The cursor position is saved on leave so it can be brought back when
                        // this menu is entered again.
                        menuSelections[0] = selectedIndex;
                    }
                    if (message == 1) {
                        // Selection handling runs before placeSprites and the sprite animation, so
                        // selectedIndex2 reflects this frame's input when it is checked below.
                        int layout = officeType;
                        updateSelection();
                        placeSprites(layout);
                        updateSprites(officeType, GameEngine.frameDeltaMillis);
                        GameEngine.findLastReleasedKey();
                        if (selectedIndex2 >= 0) {
                            // The quick-match item (375) is compared without the mask, so it only
                            // matches while it is enabled. It sets mode 0 and moves to state 22.
                            if (itemFlags[selectedIndex2] == 375) {
                                titleText = formatItemName(159);
                                subtitleText = formatItemName(51);
                                gameMode2 = 0;
                                resetEffect(22);
                                break;
                            }
                            // Season flow. With no side chosen, the team picker opens. A negative
                            // lastCommand2 runs the next scripted action in state 46. Otherwise
                            // commandCount chooses the next stage of a season match.
                            if ((itemFlags[selectedIndex2] & 0xfffffff) == 379) {
                                if (activeSide2 == -1) {
                                    resetEffect(9);
                                } else if (lastCommand2 < 0) {
                                    loadScript(findNextAction());
                                    resetEffect(46);
                                } else if (commandCount != 5) {
                                    isPending = true;
                                    seasonMatchPending = true;
                                    // A season match is marked pending with fixed settings before
                                    // the stage is chosen. State 44 later checks
                                    // seasonMatchPending to restore the match when it comes back
                                    // from 28.
                                    gameMode2 = 5;
                                    levelIndex = 7;
                                    counter2 = 7;
                                    animId = 12;
                                    nextState2 = 0;
                                    // Stages 0, 2 and 4 open intermediate screens through
                                    // initScreen. Stages 1 and 3 go straight into match loading
                                    // towards state 28 and differ only in animTick and cooldown.
                                    // Any other count clears the pending flags and moves to state
                                    // 27.
                                    switch (commandCount) {
                                        case 0:
                                            animTick = 0;
                                            initScreen(0);
                                            break;
                                        case 1:
                                            {
                                                animTick = 1;
                                                cooldown = 0;
                                                nextState = 28;
                                                loadSteps = matchLoadSteps;
                                                resetEffect(4);
                                                beginRound(370);
                                                break;
                                            }
                                        case 2:
                                            animTick = 1;
                                            initScreen(4);
                                            break;
                                        case 3:
                                            {
                                                animTick = 2;
                                                cooldown = 4;
                                                nextState = 28;
                                                loadSteps = matchLoadSteps;
                                                resetEffect(4);
                                                beginRound(370);
                                                break;
                                            }
                                        case 4:
                                            initScreen(5);
                                            break;
                                        default:
                                            isPending = false;
                                            seasonMatchPending = false;
                                            resetEffect(27);
                                            break;
                                    }
                                } else if (lastCommand2 == 0) {
                                    loadScript(findNextAction());
                                    resetEffect(46);
                                } else {
                                    resetEffect(27);
                                }
                            } else if ((itemFlags[selectedIndex2] & 0xfffffff) == 377) {
                                gameMode2 = 3;
                                resetEffect(24);
                            } else if ((itemFlags[selectedIndex2] & 0xfffffff) == 66) {
                                resetEffect(25);
                            } else if ((itemFlags[selectedIndex2] & 0xfffffff) == 378) {
                                isFromMenu = false;
                                resetEffect(62);
                            } else if ((itemFlags[selectedIndex2] & 0xfffffff) == 62) {
                                isFromMenu = true;
                                resetEffect(62);
                            } else if ((itemFlags[selectedIndex2] & 0xfffffff) == 65) {
                                resetEffect(11);
                            } else if ((itemFlags[selectedIndex2] & 0xfffffff) == 68) {
                                resetEffect(45);
                            } else if ((itemFlags[selectedIndex2] & 0xfffffff) == 70) {
                                resetEffect(7);
                            } else if (itemFlags[selectedIndex2] == 66) {
                                resetEffect(25);
                            }
                        }
                        // Key 19 opens the exit dialog from the main menu.
                        if (GameEngine.isKeyPressed(19)) {
                            resetEffect(7);
                        }
                        dirty = true;
                    }
                    if (message == 2 && (dirty || GameEngine.wasSuspended)) {
                        drawPuzzle(officeType);
                        dirty = false;
                    }
                    if (message == 4) {
                        refreshOnFocus();
                    }
                    if (message == 5) {
                        resetPreservingState();
                    }
                    break;
                case 7:
                    // Exit dialog: it uses layout 43 with two items, and item 2 of the layout gets
                    // property 20 set to -1.
                    if (message == 0) {
                        officeType = 43;
                        titleText = formatItemName(41);
                        placeSprites(officeType);
                        initTables();
                        buildSprites(officeType);
                        initList(-1, exitMenuItems, exitMenuItems.length, true);
                        loadScene(-1, exitMenuItems, officeType);
                        setFrameValue(officeType, 2, 20, -1);
                        cursorMin = 1;
                        cursorCol = 0;
                        dirty = true;
                        inputHeld = false;
                    }
                    if (message == 1) {
                        updateSelection();
                        if (selectedIndex2 >= 0) {
                            // Item 6 ends the application through System.exit. Any exception
                            // thrown there is ignored.
                            if (itemFlags[selectedIndex2] == 6) {
                                try {
                                    System.exit(0);
                                    releaseSoundAndStop();
                                } catch (Exception ignored) {}
                            } else if (itemFlags[selectedIndex2] == 7) {
                                resetEffect(lastState);
                            }
                            // The selection is cleared after handling so the same choice is not
                            // acted on again next frame.
                            selectedIndex2 = -1;
                        }
                        // Key 19 returns to the main menu only when a key was also typed this
                        // frame.
                        if (GameEngine.findLastTypedKey() != -1 && GameEngine.isKeyPressed(19)) {
                            resetEffect(6);
                        }
                        dirty = true;
                    }
                    if (message == 2 && (dirty || GameEngine.wasSuspended)) {
                        drawPuzzle(43);
                        dirty = false;
                    }
                    if (message == 4) {
                        refreshOnFocus();
                    }
                    if (message == 5) {
                        resetPreservingState();
                    }
                    break;
                case 8:
                    // Two-step pair picker: the first pick is monthIndex, the second dayIndex.
                    // Layouts 45, 61, 62 and 63 are built, and all twelve entries of layout 62 are
                    // hidden until a second pick exists.
                    if (message == 0) {
                        initTables();
                        titleText = formatItemName(monthIndex + 248);
                        subtitleText = formatItemName(247);
                        hintText = formatItemName(82);
                        buildSprites(45);
                        buildSprites(61);
                        buildSprites(62);
                        officeType = 63;
                        buildSprites(63);
                        initList(-1, confirmMenuItems, confirmMenuItems.length, true);
                        loadScene(-1, confirmMenuItems, officeType);
                        cursorMin = 1;
                        cursorCol = 0;
                        dirty = true;
                        inputHeld = false;
                        editTarget = 0;
                        pickStep = 0;
                        dayIndex = -1;
                        // Layout 61 shows the entry at monthIndex, chosen from the 0..11 range.
                        setRowSelection(61, monthIndex, 0, 11);
                        for (; index <= 11; index++) {
                            setFrameValue(62, index, 10, 0);
                        }
                        setFrameValue(officeType, 15, 10, 1);
                        // The loop rerolls until it gets a value other than 4 or 5. With eight
                        // candidates, most calls finish in one or two tries.
                        while ((levelIndex = GameEngine.randomRange(0, 7)) == 4 || levelIndex == 5) {}
                    }
                    if (message == 1) {
                        resetTrack(true, officeType);
                        // Items 0/1 step the first pick and items 2/3 the second. editTarget
                        // records which one changed, so the wrap and collision pass below adjusts
                        // the right value.
                        if (selectedIndex2 >= 0) {
                            if (itemFlags[selectedIndex2] == 0) {
                                editTarget = 1;
                                monthIndex--;
                            } else if (itemFlags[selectedIndex2] == 1) {
                                editTarget = 1;
                                monthIndex++;
                            }
                            if (itemFlags[selectedIndex2] == 2) {
                                editTarget = 2;
                                dayIndex--;
                            } else if (itemFlags[selectedIndex2] == 3) {
                                editTarget = 2;
                                dayIndex++;
                            } else if (itemFlags[selectedIndex2] == 5) {
                                // The first confirm locks the first pick: items 0/1 are disabled,
                                // 2/3 enabled, and the hint and button sprites are swapped. A
                                // second pick is then chosen (defaulting to 1, or one past the
                                // first if they are equal) and shown.
                                if (pickStep == 0) {
                                    itemFlags[0] |= 0x80000000;
                                    itemFlags[1] |= 0x80000000;
                                    itemFlags[2] &= 0x7fffffff;
                                    itemFlags[3] &= 0x7fffffff;
                                    hintText = formatItemName(376);
                                    pickStep = 1;
                                    setFrameValue(officeType, 14, 10, 1);
                                    setFrameValue(officeType, 15, 10, 0);
                                    if (dayIndex == -1) {
                                        dayIndex = 1;
                                    }
                                    if (dayIndex == monthIndex) {
                                        dayIndex++;
                                    }
                                    setFrameValue(officeType, 13, 10, 0);
                                    subtitleText = formatItemName(dayIndex + 248);
                                    setFrameValue(62, dayIndex, 10, 1);
                                    setFrameValue(officeType, 7, 6, 34);
                                    setFrameValue(officeType, 7, 7, 35);
                                    setFrameValue(officeType, 7, 8, 35);
                                    setFrameValue(officeType, 8, 6, 68);
                                    setFrameValue(officeType, 8, 7, 69);
                                    setFrameValue(officeType, 8, 8, 69);
                                    setFrameValue(officeType, 12, 8, 629);
                                    placeSprites(officeType);
                                } else {
                                    // The second confirm stores the pair through saveProgress, sets
                                    // mode 3 and hands control to handleSoftKey with pickMode.
                                    saveProgress();
                                    gameMode2 = 3;
                                    handleSoftKey(pickMode);
                                }
                            } else if (itemFlags[selectedIndex2] == 6) {
                                if (pickStep == 0) {
                                    lastState = 8;
                                    resetEffect(24);
                                } else {
                                    itemFlags[0] &= 0x7fffffff;
                                    itemFlags[1] &= 0x7fffffff;
                                    itemFlags[2] |= 0x80000000;
                                    itemFlags[3] |= 0x80000000;
                                    hintText = formatItemName(82);
                                    pickStep = 0;
                                    setFrameValue(officeType, 14, 10, 0);
                                    setFrameValue(officeType, 15, 10, 1);
                                    setFrameValue(officeType, 7, 6, 48);
                                    setFrameValue(officeType, 7, 7, 49);
                                    setFrameValue(officeType, 7, 8, 49);
                                    setFrameValue(officeType, 8, 6, 11);
                                    setFrameValue(officeType, 8, 7, 12);
                                    setFrameValue(officeType, 8, 8, 12);
                                    setFrameValue(officeType, 12, 8, 2);
                                    placeSprites(officeType);
                                }
                            }
                            // both sides wrap over the 12 entries and may not pick the same one
                            if (editTarget == 1) {
                                // Java's % keeps the sign, so -1 % 12 is -1 and becomes 11, while
                                // 12 % 12 is 0. Both picks therefore wrap around the twelve
                                // entries.
                                if ((monthIndex %= 12) < 0) {
                                    monthIndex = 11;
                                }
                                // If the step lands on the other pick, the same step is applied
                                // once more. For example, first pick 3 and second pick 2: pressing
                                // item 3 gives 3, which clashes, so the second pick moves on to 4.
                                if (dayIndex == monthIndex) {
                                    if (itemFlags[selectedIndex2] == 0) {
                                        monthIndex--;
                                    }
                                    if (itemFlags[selectedIndex2] == 1) {
                                        monthIndex++;
                                    }
                                    if ((monthIndex %= 12) < 0) {
                                        monthIndex = 11;
                                    }
                                }
                                titleText = formatItemName(monthIndex + 248);
                                setRowSelection(61, monthIndex, 0, 11);
                            } else if (editTarget == 2) {
                                if ((dayIndex %= 12) < 0) {
                                    dayIndex = 11;
                                }
                                if (dayIndex == monthIndex) {
                                    if (itemFlags[selectedIndex2] == 2) {
                                        dayIndex--;
                                    }
                                    if (itemFlags[selectedIndex2] == 3) {
                                        dayIndex++;
                                    }
                                    if ((dayIndex %= 12) < 0) {
                                        dayIndex = 11;
                                    }
                                }
                                subtitleText = formatItemName(dayIndex + 248);
                                setRowSelection(62, dayIndex, 0, 11);
                            }
                            placeSprites(officeType);
                            selectedIndex2 = -1;
                        }
                        // A remembered touch index is cleared once no selection is pending.
                        if (lastTouchedIndex != -1 && selectedIndex2 == -1) {
                            lastTouchedIndex = -1;
                        }
                        // Key 19 does the same as item 6: it leaves on the first pick and returns
                        // to the first-pick controls on the second.
                        if (GameEngine.isKeyPressed(19)) {
                            if (pickStep == 0) {
                                lastState = 8;
                                resetEffect(24);
                            } else {
                                itemFlags[0] &= 0x7fffffff;
                                itemFlags[1] &= 0x7fffffff;
                                itemFlags[2] |= 0x80000000;
                                itemFlags[3] |= 0x80000000;
                                hintText = formatItemName(82);
                                pickStep = 0;
                                setFrameValue(officeType, 14, 10, 0);
                                setFrameValue(officeType, 15, 10, 1);
                                setFrameValue(officeType, 7, 6, 48);
                                setFrameValue(officeType, 7, 7, 49);
                                setFrameValue(officeType, 7, 8, 49);
                                setFrameValue(officeType, 8, 6, 11);
                                setFrameValue(officeType, 8, 7, 12);
                                setFrameValue(officeType, 8, 8, 12);
                                setFrameValue(officeType, 12, 8, 2);
                                placeSprites(officeType);
                            }
                        }
                        dirty = true;
                    }
                    // Layers are painted back to front, background 45, then 61 and 62 for the two
                    // picks, then 63 on top, with a GameEngine.fillRect call (which sets the clip) before each later layer.
                    if (message == 2 && (dirty || GameEngine.wasSuspended)) {
                        drawPuzzle(45);
                        GameEngine.fillRect(GameEngine.currentGraphics, 40, 56, 120, 138);
                        drawPuzzle(61);
                        GameEngine.fillRect(GameEngine.currentGraphics, 246, 56, 120, 138);
                        drawPuzzle(62);
                        GameEngine.fillRect(GameEngine.currentGraphics, 0, 0, 400, 240);
                        drawPuzzle(63);
                        dirty = false;
                    }
                    if (message == 4) {
                        refreshOnFocus();
                    }
                    if (message == 5) {
                        resetPreservingState();
                    }
                    break;
                case 9:
                    // Team picker: it reuses layouts 45, 61 and 62 and shows entries 0 and 1 in
                    // the two panels by default.
                    if (message == 0) {
                        initTables();
                        buildSprites(45);
                        buildSprites(61);
                        buildSprites(62);
                        officeType = 76;
                        buildSprites(76);
                        initList(-1, teamMenuItems, teamMenuItems.length, true);
                        loadScene(-1, teamMenuItems, officeType);
                        cursorMin = 1;
                        cursorCol = 0;
                        dirty = true;
                        inputHeld = false;
                        setRowSelection(61, 0, 0, 11);
                        setRowSelection(62, 1, 0, 11);
                    }
                    if (message == 3) {
                        // On leave the HUD is updated with (false, true), matching the call that
                        // state 11 makes with (true, true) on entry.
                        updateHud(false, true);
                    }
                    if (message == 1) {
                        updateSelection();
                        if (selectedIndex2 >= 0) {
                            if (itemFlags[selectedIndex2] == 2) {
                                resetEffect(6);
                            } else {
                                // The index of the chosen list entry becomes activeSide2 directly.
                                // The choice is stored through saveProgress, and the season continues
                                // with the next scripted action in state 46.
                                activeSide2 = selectedIndex2;
                                saveProgress();
                                loadScript(findNextAction());
                                resetEffect(46);
                            }
                            selectedIndex2 = -1;
                        }
                        if (GameEngine.isKeyPressed(19)) {
                            resetEffect(6);
                        }
                        dirty = true;
                    }
                    // placeSprites runs for layouts 45 and 76 right before they are painted, so
                    // their positions are current when drawn.
                    if (message == 2 && (dirty || GameEngine.wasSuspended)) {
                        placeSprites(45);
                        drawPuzzle(45);
                        GameEngine.fillRect(GameEngine.currentGraphics, 40, 56, 120, 138);
                        drawPuzzle(61);
                        GameEngine.fillRect(GameEngine.currentGraphics, 246, 56, 120, 138);
                        drawPuzzle(62);
                        placeSprites(76);
                        GameEngine.fillRect(GameEngine.currentGraphics, 0, 0, 400, 240);
                        drawPuzzle(76);
                        dirty = false;
                    }
                    if (message == 4) {
                        refreshOnFocus();
                    }
                    if (message == 5) {
                        resetPreservingState();
                    }
                    break;
                case 11:
                    // Options screen: the two toggles are shown as text 35 or 36 inserted into
                    // texts 74 and 637.
                    if (message == 0) {
                        titleText = formatItemName(30);
                        String optionState = hintActive ? formatItemName(35) : formatItemName(36);
                        subtitleText = GameEngine.formatString(formatItemName(74), new String[]{optionState});
                        infoText = GameEngine.formatString(formatItemName(637), new String[]{secondOption ? formatItemName(35) : formatItemName(36)});
                        hintText = formatItemName(75);
                        initTables();
                        updateHud(true, true);
                        // Counts the used save slots, slot values equal to 1 or 2, and used
                        // extras. When all of these, savedCount and the side choice are empty, the
                        // short list is used.
                        int usedSlots = countOnes(slotStatus, 0, slotStatus.length, 1);
                        int usedValues = countMatches(slotValues, 0, slotValues.length, 1) + countMatches(slotValues, 0, slotValues.length, 2);
                        int usedExtras = countOnes(slotExtra, 0, slotExtra.length, 1);
                        if (savedCount == 0 && activeSide2 == -1 && usedSlots == 0 && usedValues == 0 && usedExtras == 0) {
                            // Device profiles 15 and 16 get their own layout variants (112 and
                            // 115). All other profiles use 25 and 114.
                            if (deviceProfile != 16 && deviceProfile != 15) {
                                officeType = 25;
                            } else {
                                officeType = 112;
                            }
                            hintText = formatItemName(9);
                            buildSprites(officeType);
                            initList(-1, quitMenuItems, quitMenuItems.length, true);
                            loadScene(-1, quitMenuItems, officeType);
                        } else {
                            if (deviceProfile != 16 && deviceProfile != 15) {
                                officeType = 114;
                            } else {
                                officeType = 115;
                            }
                            buildSprites(officeType);
                            initList(-1, levelMenuIds, levelMenuIds.length, true);
                            loadScene(-1, levelMenuIds, officeType);
                        }
                        cursorMin = 1;
                        cursorCol = 0;
                        dirty = true;
                    }
                    // Leaving the options always stores the current settings through saveProgress.
                    if (message == 3) {
                        saveProgress();
                    }
                    if (message == 1) {
                        // resetTrack works on officeType, the layout chosen on entry.
                        resetTrack(true, officeType);
                        if (selectedIndex2 >= 0) {
                            if (itemFlags[selectedIndex2] == 0) {
                                resetEffect(59);
                            } else if (itemFlags[selectedIndex2] == 1) {
                                if (!hintActive) {
                                    index = 1;
                                }
                                hintActive = index != 0;
                                String optionState = index != 0 ? formatItemName(35) : formatItemName(36);
                                subtitleText = GameEngine.formatString(formatItemName(74), new String[]{optionState});
                                saveProgress();
                            } else if (itemFlags[selectedIndex2] == 637) {
                                // The second toggle's text is rebuilt and saved with saveProgress
                                // right away, so the setting persists even if the screen is left
                                // by another route.
                                secondOption = !secondOption ? true : index != 0;
                                infoText = GameEngine.formatString(formatItemName(637), new String[]{secondOption ? formatItemName(35) : formatItemName(36)});
                                saveProgress();
                            } else if (itemFlags[selectedIndex2] == 2) {
                                resetEffect(25);
                            } else if (itemFlags[selectedIndex2] == 75) {
                                resetEffect(12);
                            } else if (itemFlags[selectedIndex2] == 68) {
                                resetEffect(45);
                            } else if (itemFlags[selectedIndex2] == 3) {
                                saveProgress();
                                resetEffect(6);
                            } else if (itemFlags[selectedIndex2] == 9) {
                                resetEffect(14);
                            }
                            // Only the two toggle items, ids 0 and 1, trigger a sprite
                            // re-placement.
                            if (itemFlags[selectedIndex2] >= 0 && itemFlags[selectedIndex2] <= 1) {
                                placeSprites(officeType);
                            }
                            selectedIndex2 = -1;
                        } else if (GameEngine.isKeyPressed(19)) {
                            saveProgress();
                            resetEffect(6);
                        }
                        dirty = true;
                    }
                    if (message == 2 && (dirty || GameEngine.wasSuspended)) {
                        placeSprites(officeType);
                        drawPuzzle(officeType);
                        refreshScreen();
                        dirty = false;
                    }
                    if (message == 4) {
                        refreshOnFocus();
                    }
                    if (message == 5) {
                        resetPreservingState();
                    }
                    break;
                case 12:
                    handleToggleMenu(message);
                    break;
                case 13:
                    handleTeamMenu(message);
                    break;
                case 14:
                    handleStep(message);
                    break;
                case 16:
                    handleMenuState(message);
                    break;
                case 17:
                    handleOptionsState(message);
                    break;
                case 18:
                    handleStartState(message);
                    break;
                case 19:
                    handleExitState(message);
                    break;
                case 20:
                    handleOptionsMenu(message);
                    break;
                case 21:
                    handleResultScreen(message);
                    break;
                case 22:
                    handleLevelSelectState(message);
                    break;
                case 23:
                    handleHelpState(message);
                    break;
                case 24:
                    runMenuScreen(message);
                    break;
                case 25:
                    runHelpScreen(message);
                    break;
                case 26:
                    runOptionScreen(message);
                    break;
                case 27:
                    stepState(message);
                    break;
                case 28:
                    handleEvent(message);
                    break;
                case 29:
                    handleRewardScreen(message);
                    break;
                case 30:
                    runSetupPhase(message);
                    break;
                case 31:
                    handleMenuAction(message);
                    break;
                case 32:
                    runGamePhase(message);
                    break;
                case 33:
                    runDialogScreen(message);
                    break;
                case 34:
                    handleStateChange(message);
                    break;
                case 35:
                    handleMenuAction2(message);
                    break;
                case 36:
                    runLevelSelectScreen(message);
                    break;
                case 37:
                    handleLevelSelect(message);
                    break;
                case 38:
                    runMatchSelectScreen(message);
                    break;
                case 39:
                    handleMenuState2(message);
                    break;
                case 40:
                    handleTitleState(message);
                    break;
                case 41:
                    handleOptionsState2(message);
                    break;
                case 42:
                    handleInventoryState(message);
                    break;
                case 43:
                    handleMenuState3(message);
                    break;
                case 44:
                    // Match state. On entry, a match is restored when event 370 is active or when
                    // a pending season match returns from state 28. The pair passed to
                    // startDialog follows the same mode rules as the loading titles.
                    if (message == 0) {
                        loadSteps = null;
                        if (eventId == 370 || lastState == 28 && seasonMatchPending) {
                            if (gameMode2 == 0) {
                                int mode = gameMode2;
                                int firstSide = randomFirst;
                                int secondSide = randomSecond;
                                int setting = counter2;
                                startDialog(mode, firstSide, secondSide);
                            } else if (gameMode2 == 3) {
                                int mode = gameMode2;
                                int firstSide = monthIndex;
                                int secondSide = dayIndex;
                                int setting = counter2;
                                startDialog(mode, firstSide, secondSide);
                            } else {
                                int mode = gameMode2;
                                int firstSide = activeSide2;
                                int secondSide = animId;
                                int setting = counter2;
                                startDialog(mode, firstSide, secondSide);
                            }
                        }
                        // Any pause request left from before entry is dropped.
                        resumePending = false;
                    }
                    if (message == 1) {
                        // Ceremony animation: each side's 16 objects are stacked, and each one's
                        // maxSpeed value moves toward a target derived from the object below it.
                        if (ceremonyMode == 1) {
                            populateCollisionGrids();
                            // slide each side's objects towards their stacked target positions
                            for (int side = 0; side < 2; side++) {
                                // Levels up to 9 start the stack at 0. For example, sideLevels 12
                                // gives level 3 and a first target of -3*147456 = -442368.
                                int level = sideLevels[side] - 9;
                                if (level <= 0) {
                                    level = 0;
                                }
                                int target = 0 - level * 147456;
                                for (int slot = 0; slot < 16; slot++) {
                                    GameObject object = spriteSlots[collisionGrid[side][slot]];
                                    // Only objects with done set and maxSpeed not yet at the target
                                    // are moved. The next target is still worked out from every
                                    // object's maxSpeed.
                                    if (object.done && object.maxSpeed != target) {
                                        int previous = object.maxSpeed;
                                        int current = object.maxSpeed;
                                        // The step is frameDeltaMillis*2048 in the direction of
                                        // the target, so a 40 ms frame moves maxSpeed by 81920.
                                        int step = GameEngine.frameDeltaMillis * 2048;
                                        object.maxSpeed = (target - object.maxSpeed < 0 ? -1 : 1) * step + current;
                                        int moved = object.maxSpeed;
                                        // After the step, maxSpeed is set to target. When the step
                                        // reached or passed the target, the target is first raised
                                        // to the moved value, capped at 1605632.
                                        if (moved >= target) {
                                            if (moved > 1605632) {
                                                target = 1605632;
                                            } else {
                                                target = moved;
                                            }
                                        }
                                        object.maxSpeed = target;
                                        // Health change is turned into a rotation about the y
                                        // axis. The angle is delta/463239 in Q14 with rounding,
                                        // and its sign is flipped between the two sides so the
                                        // sides turn opposite ways.
                                        int delta = object.maxSpeed - previous;
                                        if (delta != 0) {
                                            Quaternion rotation = Quaternion.scaled(0, 16384, 0,
                                                    (side == 0 ? -1 : 1)
                                                    * ((int) (((long) delta << 14 << 1) / 463239L + 1L) >> 1));
                                            rotation.normalize();
                                            object.body.multiplyBy(rotation);
                                        }
                                    }
                                    // Each following slot's target sits 147456 above the current
                                    // object's maxSpeed, which keeps the stack spacing even.
                                    target = object.maxSpeed + 147456;
                                }
                            }
                        } else {
                            int currentEvent = eventId;
                        }
                        // The delta used this frame is stored in lastFrameDelta for other code to
                        // read.
                        lastFrameDelta = GameEngine.frameDeltaMillis;
                        dirty = true;
                        // In events 730, 670, 680, 760 and 740, a suspension opens the pause state
                        // 16 at once unless the menu is blocked or a dialog is open.
                        if (eventId != 730 && eventId != 670 && eventId != 680 && eventId != 760 && eventId != 740
                                || !GameEngine.wasSuspended || menuBlocked || dialogOpen) {
                            // In other cases a suspension, a pending resume, or a release of keys
                            // 18, 24 or 19 opens state 16, provided the menu is not blocked, a
                            // first update has already run, no dialog is open, and the current
                            // list contains item 32768.
                            if ((GameEngine.wasSuspended || resumePending || GameEngine.isKeyReleased(18)
                                    || GameEngine.isKeyReleased(24) || GameEngine.isKeyReleased(19)) && !menuBlocked
                                    && updateStarted) {
                                if (!menuBlocked && !dialogOpen) {
                                    for (; index < itemCount; index++) {
                                        if (itemFlags[index] == 32768) {
                                            resetEffect(16);
                                            break;
                                        }
                                    }
                                }
                                // The resume request is consumed whether or not state 16 was
                                // opened.
                                resumePending = false;
                            }
                        } else {
                            resetEffect(16);
                            resumePending = false;
                        }
                        // Set after the first update, so the first frame after entering the match
                        // can never open the pause state.
                        updateStarted = true;
                    }
                    if (message == 3) {
                        // Leaving the match resets the engine's sleepMillis to 0, the same value
                        // the loading state sets on entry.
                        GameEngine.sleepMillis = 0;
                    }
                    if (message == 2) {
                        renderFrame();
                    }
                    if (message == 4) {
                        // A pause (message 4) marks a resume as pending and records the
                        // interruption, so the next update can move to the pause state. It also
                        // drops any held input.
                        resumePending = true;
                        inputHeld = false;
                        interrupted = true;
                        refreshOnFocus();
                    }
                    if (message == 5) {
                        resetPreservingState();
                    }
                    break;
                case 45:
                    handleGameState(message);
                    break;
                case 46:
                    handleFadeState(message);
                    break;
                case 52:
                    handleResultState(message);
                    break;
                case 53:
                    handleRecordList(message);
                    break;
                case 54:
                    runConnectScreen(message);
                    break;
                case 55:
                    handleDifficultyScreen(message);
                    break;
                case 56:
                    handleConfirmScreen(message);
                    break;
                case 57:
                    handleCountSlider(message);
                    break;
                case 58:
                    handleInfoScreen(message);
                    break;
                case 59:
                    handleMainState(message);
                    break;
                case 60:
                    handleInGameToggleMenu(message);
                    break;
                case 61:
                    handleHelpScreen(message);
                    break;
                case 62:
                    handleMenuEvent(message);
                    break;
                case 63:
                    setupDemoScreen(message);
                    break;
                // An undefined stateId handles no message. The text built here is not stored or
                // shown.
                default:
                    {
                        new StringBuffer().append("State [").append(stateId).append("] is undefined. Message sent was: ")
                                .append(message);
                        break;
                    }
            }
        } catch (Exception ex) {
            // Any exception ends handling of the current message here. The method returns
            // normally, and any resetEffect that ran before the throw stays in effect.
            new StringBuffer().append("Exception from StateMachine messageID[").append(message).append("] and stateID[")
                    .append(stateId).append("]");
        }
    }

    /**
     * Copies each side's list of pocketed objects, which addPuzzle keeps in zOffsetValues with its
     * length in ppzOffsets, into collisionGrid, and the length into sideLevels, so the ceremony
     * stacks the objects each side has pocketed.
     */
    private static void populateCollisionGrids() {
        sideLevels = new int[2];
        for (int side = 0; side < 2; side++) {
            sideLevels[side] = ppzOffsets[side];
            for (int slot = 0; slot < 16; slot++) {
                collisionGrid[side][slot] = zOffsetValues[side][slot];
            }
        }
    }
}
