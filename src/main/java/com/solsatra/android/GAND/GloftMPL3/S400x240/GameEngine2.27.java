/*
 * Runs several menu screens and a falling-particle effect for a 400x240 display. Each handle
 * method takes a phase number and works the same way: 0 builds the menu and its label strings, 1
 * reads input and switches state through resetEffect, and 2 redraws only when needsRedraw2 or
 * wasSuspended is set. Phases 4 and 5 pause or resume, in the handlers that have them. The menus
 * share menuId, itemFlags, selectedIndex2 and the cursor fields, and the toggle menus change
 * difficulty and store it with saveProgress. The particle effect keeps 16 slots in parallel arrays
 * in 14-bit fixed point: a spawn method fills them, and updateParticles moves them each frame and
 * starts another wave while particleTimer allows.
 */
package com.solsatra.android.GAND.GloftMPL3.S400x240;

import javax.microedition.wrapper.Graphics;
import javax.microedition.wrapper.Image;


public final class GameEngine2 extends GameEngine implements FixedPointConstants, LayoutConstants, MathConstants, MapConstants {
    static int gameMode;
    static byte[] packedData;
    static int count;
    static GameObject mainSprite;
    static GameObject playerSprite;
    /**
     * updateParticles sets this false on the first update after a spawn, because the spawn reset
     * tickCount to 0. It is true on every later update, and handleInfoScreen clears it.
     */
    static boolean dirty;
    static GameObject cameraSprite2;
    /**
     * updateParticles sets this true whenever at least one slot is still live, and the spawn
     * methods also set it true. A new wave starts only after a full pass leaves it false.
     */
    static boolean isPaused;
    static int[][] animFrames;
    static int[][] layoutTable;
    /**
     * Holds two on/off settings in one value from 0 to 3: the first is on for 1 or 3, the second
     * for 0 or 3. Item 613 flips the first by swapping 0 with 3 and 1 with 2, which is XOR 3 and
     * leaves the second unchanged. Item 614 flips the second by swapping 0 with 2 and 1 with 3,
     * which is XOR 2 and leaves the first unchanged. For example, 1 toggled by 614 becomes 3: the
     * first setting stays on and the second turns on.
     */
    private static int difficulty;
    private static int lastCommand = -1;
    private static int bottomMessageId = -1;
    private static int[] pendingItems = null;
    private static int[] mainMenuItems2 = {35, 38, 37, 30, 1, 31, 32, 0, 33, 42, 36, 43, 34, 40, 7, 41, 0, 9, 500, 0, 39,
            141, 102};
    private static int[] activeMenuItems = {45, 6, 140, 0, 8, 0, 47, 48, 7, 41, 0, 300, 301, 302, 303, 304, 305, 306,
            400, 50, 600, 100, 103};
    private static int[] defaultMenu = {22, 21, 20, 40, 7, 41, 0, 33, 9, 500, 0, 102};
    private static int[] defaultMenu;
    private static int[] settingsItems = {29, 74, 637, 2};
    private static int[] helpItems = {35, 36};
    private static int[] colMenuIds = {6, 7};
    private static int[] confirmMenuIds = {613, 614, 2};
    private static String titleText;
    private static String subtitleText;
    private static String firstOption;
    private static String centerLabel;
    private static String countText2;
    /**
     * Ids of the built menu entries, indexed by selectedIndex2. The sign bit may be set on an
     * entry, so id comparisons mask with 0xFFFFFFF first.
     */
    private static int[] itemFlags;
    private static int selectedIndex;
    /**
     * Index of the entry chosen this frame, or negative when nothing was chosen. Handlers reset it
     * to -1 after acting, so each choice is handled only once.
     */
    private static int selectedIndex2;
    private static int menuId;
    private static int gameMode2;
    private static int activeSide2;
    private static boolean hintActive;
    private static boolean gameOver;
    private static boolean soundEnabled;
    private static boolean soundToggled;
    private static int currentTrack;
    private static boolean dirty5;
    private static int tickCount;
    private static int labelMode;
    private static int bonusC2;
    static int currentState;
    /**
     * Indexed by currentTrack. A value other than -1 makes the next wave rain; -1 makes it a
     * burst.
     */
    static int[] slotStates;
    /**
     * Orientation of each slot, set at random on spawn and turned every frame by updateParticles.
     */
    private static Quaternion[] buttons;
    /**
     * Position of each slot as x, y, z in 14-bit fixed point, where 16384 is 1.0. y grows
     * downward, because gravity is added to it.
     */
    private static int[][] matrixA;
    /**
     * Velocity of each slot in fixed-point units per second; it is applied as velocity * frame ms
     * / 1000.
     */
    private static int[][] matrixB;
    /**
     * Spin of each slot: entries 0 to 2 hold a rotation axis built from two random angles, and
     * entry 3 holds a spin rate per second.
     */
    private static int[][] matrixC;
    /**
     * Size of each slot after perspective: 139264 (8.5 in fixed point) scaled by originZ /
     * (originZ - 2z). updateParticles uses it to raise the floor for larger sprites.
     */
    private static int[] slotValues;
    /**
     * True once a slot can no longer bounce. Bursts start true and rain starts false.
     */
    private static boolean[] particleBounced;
    /**
     * True while a slot is live and is moved each frame.
     */
    private static boolean[] slotLocks;
    /**
     * Style of each slot, taken from particleStyles or altParticleStyles.
     */
    private static int[] slotTimers2;
    private static boolean drawing;
    private static Graphics offscreenTarget;
    /**
     * Number of waves still to come. Another wave spawns only while this is above 1, and each
     * spawn lowers it by one.
     */
    private static int particleTimer;
    private static SpriteRenderer2 spriteRenderer;
    private static Image[] images;
    private static int cursorMin;
    private static int cursorCol;
    private static boolean needsRedraw2;
    private static int currentLevel2;

    /**
     * Shows text box 108 under menu 109, which is built from colMenuIds. Any chosen entry moves to
     * state 45.
     */
    private static void handleInfoScreen(final int state) {
        if (state == 0) {
            initTables();
            updateHud(false, false);
            menuId = 109;
            buildSprites(109);
            buildSprites(108);
            initList(2, GameEngine2.colMenuIds, GameEngine2.colMenuIds.length, true);
            loadScene(2, GameEngine2.colMenuIds, GameEngine2.menuId);
            GameEngine2.cursorMin = 1;
            GameEngine2.cursorCol = 0;
            GameEngine2.needsRedraw2 = true;
            GameEngine2.dirty = false;
            if (GameEngine2.activeSide2 == 0) {
                setFrameValue(108, 3, 10, 0);
            }
            else {
                setFrameValue(108, 2, 10, 0);
            }
            // render the text once into the off-screen image
            drawing = true;
            final Graphics currentGraphics = GameEngine.currentGraphics;
            // Swapping GameEngine.currentGraphics sends drawPuzzle into images[1]. Restoring the
            // saved value afterwards is required, or every later draw would keep going to the
            // buffer.
            GameEngine.currentGraphics = (offscreenTarget = GameEngine2.images[1].getGraphics());
            drawPuzzle(108);
            GameEngine.currentGraphics = currentGraphics;
            drawing = false;
        }
        if (state == 1) {
            updateSelection();
            // Which entry was chosen does not matter here; any choice leaves the page.
            if (GameEngine2.selectedIndex2 >= 0) {
                resetEffect(45);
                GameEngine2.selectedIndex2 = -1;
            }
            // Set on every update, so phase 2 redraws every frame while this page is active.
            GameEngine2.needsRedraw2 = true;
        }
        if (state == 2 && (GameEngine2.needsRedraw2 || GameEngine.wasSuspended)) {
            // Copies the buffered text first and then draws the menu over it, so the text box is
            // never redrawn.
            GameEngine.drawImageTiled(GameEngine.currentGraphics, GameEngine2.images[1], 0, 0, 20, false);
            placeSprites(109);
            drawPuzzle(109);
            GameEngine2.needsRedraw2 = false;
        }
        if (state == 4) {
            refreshOnFocus();
        }
        if (state == 5) {
            resetPreservingState();
        }
    }

    /**
     * Draws elements 5 and 7, then spriteRenderer's sprites, then elements 49 and 50 into
     * images[1] in that order, so later ones cover earlier ones. It then restores the screen
     * Graphics. images[1] must already exist.
     */
    private static void renderSceneToBuffer() {
        drawing = true;
        final Graphics currentGraphics = GameEngine.currentGraphics;
        GameEngine.currentGraphics = (offscreenTarget = GameEngine2.images[1].getGraphics());
        drawPuzzle(5);
        drawPuzzle(7);
        GameEngine2.spriteRenderer.render(GameEngine.currentGraphics);
        drawPuzzle(49);
        drawPuzzle(50);
        GameEngine.currentGraphics = currentGraphics;
        drawing = false;
    }

    /**
     * Toggle menu 116 with two switch entries (613 and 614) and a back entry (2). The back entry
     * or a press of key 19 goes to state 11.
     */
    private static void handleToggleMenu(final int state) {
        if (state == 0) {
            // The labels are built from difficulty before the menu is built, so the entries show
            // their current on/off text (35 or 36) from the first frame.
            GameEngine2.titleText = GameEngine.formatString(formatItemName(613), new String[] { formatItemName((GameEngine2.difficulty == 1 || GameEngine2.difficulty == 3) ? 35 : 36) });
            GameEngine2.subtitleText = GameEngine.formatString(formatItemName(614), new String[] { formatItemName((GameEngine2.difficulty == 0 || GameEngine2.difficulty == 3) ? 35 : 36) });
            initTables();
            updateHud(true, true);
            GameEngine2.menuId = 116;
            buildSprites(116);
            initList(-1, GameEngine2.confirmMenuIds, GameEngine2.confirmMenuIds.length, true);
            loadScene(-1, GameEngine2.confirmMenuIds, GameEngine2.menuId);
            GameEngine2.cursorMin = 1;
            GameEngine2.cursorCol = 0;
            GameEngine2.needsRedraw2 = true;
        }
        if (state == 1) {
            // menuId is read before updateSelection, so the layout update targets the menu that
            // was showing when this frame began.
            final int menuId = GameEngine2.menuId;
            updateSelection();
            placeSprites(menuId);
            if (GameEngine2.selectedIndex2 >= 0) {
                if (GameEngine2.itemFlags[GameEngine2.selectedIndex2] == 2) {
                    // The back entry leaves without saving; every toggle has already been saved
                    // when it was made.
                    resetEffect(11);
                }
                else {
                    if (GameEngine2.itemFlags[GameEngine2.selectedIndex2] == 613) {
                        for (int i = 1; i < 2; ++i) {
                            seekResource(1);
                        }
                        // This is XOR 3 on difficulty. sendEvent(26, 4) fires only on 0 to 3
                        // and 2 to 1, which is when the first setting turns on.
                        switch (GameEngine2.difficulty) {
                            case 0: {
                                GameEngine2.difficulty = 3;
                                sendEvent(26, 4);
                                break;
                            }
                            case 1: {
                                GameEngine2.difficulty = 2;
                                break;
                            }
                            case 2: {
                                GameEngine2.difficulty = 1;
                                sendEvent(26, 4);
                                break;
                            }
                            case 3: {
                                GameEngine2.difficulty = 0;
                                break;
                            }
                        }
                    }
                    else if (GameEngine2.itemFlags[GameEngine2.selectedIndex2] == 614) {
                        seekResource(0);
                        // This is XOR 2 on difficulty. applyMenuState(0, true) fires only on 1 to 3 and
                        // 2 to 0, which is when the second setting turns on.
                        switch (GameEngine2.difficulty) {
                            case 0: {
                                GameEngine2.difficulty = 2;
                                break;
                            }
                            case 1: {
                                GameEngine2.difficulty = 3;
                                applyMenuState(0, true);
                                break;
                            }
                            case 2: {
                                GameEngine2.difficulty = 0;
                                applyMenuState(0, true);
                                break;
                            }
                            case 3: {
                                GameEngine2.difficulty = 1;
                                break;
                            }
                        }
                    }
                    // Rebuilds both labels after either toggle and saves at once, so leaving
                    // through back needs no extra save.
                    GameEngine2.titleText = GameEngine.formatString(formatItemName(613), new String[] { formatItemName((GameEngine2.difficulty == 1 || GameEngine2.difficulty == 3) ? 35 : 36) });
                    GameEngine2.subtitleText = GameEngine.formatString(formatItemName(614), new String[] { formatItemName((GameEngine2.difficulty == 0 || GameEngine2.difficulty == 3) ? 35 : 36) });
                    saveProgress();
                }
                GameEngine2.selectedIndex2 = -1;
            }
            else if (GameEngine.isKeyPressed(19)) {
                resetEffect(11);
            }
            GameEngine2.needsRedraw2 = true;
        }
        if (state == 2 && (GameEngine2.needsRedraw2 || GameEngine.wasSuspended)) {
            placeSprites(GameEngine2.menuId);
            drawPuzzle(GameEngine2.menuId);
            refreshScreen();
            GameEngine2.needsRedraw2 = false;
        }
        if (state == 4) {
            refreshOnFocus();
        }
        if (state == 5) {
            resetPreservingState();
        }
    }

    // Launches 16 particles from one point, fanned out over a quarter turn.
    private static void spawnBurstParticles() {
        System.gc();
        final boolean[] usedStyles = new boolean[16];
        // Marks the wave as active and restarts tickCount, so the next updateParticles sees 0 and
        // leaves dirty false.
        isPaused = true;
        GameEngine2.tickCount = 0;
        int angle = 0;
        for (int i = 0; i < 16; ++i) {
            // All 16 particles start at (200, 152): 3276800 / 16384 = 200 and 2490368 / 16384 =
            // 152.
            GameEngine2.matrixA[i][0] = 3276800;
            GameEngine2.matrixA[i][1] = 2490368;
            GameEngine2.matrixA[i][2] = MapConstants.MIN_OFFSET;
            // ((originZ << 15) / (originZ - 2z) + 1) >> 1 is originZ / (originZ - 2z), rounded to
            // 14-bit fixed point. Multiplying by 139264 and shifting back gives 8.5 at that ratio.
            // At z = 0 the ratio is 16384 and the result is 139264.
            GameEngine2.slotValues[i] = (int) (139264L * ((int) (((long) spriteRenderer.originZ << 14 << 1) / (spriteRenderer.originZ - (GameEngine2.matrixA[i][2] << 1)) + 1L) >> 1) + 8192L
                    >> 14);
            // Speed is between 100 and 200 units per second. Odd slots are halved, so half of the
            // particles travel at half speed.
            int speed = GameEngine.randomRange(1638400, 3276800);
            if (i % 2 == 1) {
                speed >>= 1;
            }
            // Each slot's base angle is i * 1024, plus random jitter of up to 1024 either way, so
            // neighboring directions can overlap.
            final int direction = GameEngine.randomRange(-1024, 1024) + angle;
            // x uses sineFixed(FIX_QUARTER - direction), the cosine form, and y uses sineFixed(direction). y
            // then gets an extra -3276800 (-200), so every particle starts moving up against
            // gravity.
            GameEngine2.matrixB[i][0] = (int) ((long) GameEngine.sineFixed(GameEngine.FIX_QUARTER - direction) * speed + 8192L >> 14);
            GameEngine2.matrixB[i][1] = (int) ((long) GameEngine.sineFixed(direction) * speed + 8192L >> 14) - 3276800;
            GameEngine2.matrixB[i][2] = 0;
            final int heading = GameEngine.randomRange(0, 16384);
            final int tilt = GameEngine.randomRange(-4096, 4096);
            // The rotation axis is (sin tilt * sin heading, cos heading * sin tilt, cos tilt),
            // with each product rounded back to 14 bits.
            GameEngine2.matrixC[i][0] = (int) ((long) GameEngine.sineFixed(tilt) * GameEngine.sineFixed(heading) + 8192L >> 14);
            GameEngine2.matrixC[i][1] = (int) ((long) GameEngine.sineFixed(GameEngine.FIX_QUARTER - heading) * GameEngine.sineFixed(tilt) + 8192L >> 14);
            GameEngine2.matrixC[i][2] = GameEngine.sineFixed(GameEngine.FIX_QUARTER - tilt);
            // Spin rate is 0.5 to 2.0 in fixed point, per second.
            GameEngine2.matrixC[i][3] = GameEngine.randomRange(8192, 32768);
            GameEngine2.buttons[i] = Quaternion.random();
            // Bursts start with particleBounced true, so updateParticles never bounces them; they fall
            // until they pass the bottom cut-off.
            GameEngine2.particleBounced[i] = true;
            GameEngine2.slotLocks[i] = true;
            // each particle gets a different one of the 16 styles
            int style;
            do {
                // Retries until an unused style comes up, so no two particles in a wave share a
                // style. For the last slot only one style is left, so the loop may retry many
                // times.
                style = GameEngine.randomRange(0, 16);
            } while (usedStyles[style]);
            usedStyles[style] = true;
            // altParticleStyles is used when gameMode is 1 or 4, or when gameMode2 is 4 and
            // labelMode is 1. Every other case uses particleStyles.
            if (GameEngine2.gameMode != 1 && GameEngine2.gameMode != 4) {
                if (GameEngine2.gameMode2 != 4 || GameEngine2.labelMode != 1) {
                    GameEngine2.slotTimers2[i] = LayoutConstants.particleStyles[style];
                }
                else {
                    GameEngine2.slotTimers2[i] = LayoutConstants.altParticleStyles[style];
                }
            }
            else {
                GameEngine2.slotTimers2[i] = LayoutConstants.altParticleStyles[style];
            }
            // After 16 slots the base angle has advanced by 16 * 1024 = 16384.
            angle += 1024;
        }
    }

    /**
     * In-game copy of the toggle menu, using menu 117 and writing countText2 and centerLabel.
     * Leaving goes to state 16 when gameMode2 is 5, otherwise to state 20.
     */
    private static void handleInGameToggleMenu(final int state) {
        if (state == 0) {
            GameEngine2.countText2 = GameEngine.formatString(formatItemName(613), new String[] { formatItemName((GameEngine2.difficulty == 1 || GameEngine2.difficulty == 3) ? 35 : 36) });
            GameEngine2.centerLabel = GameEngine.formatString(formatItemName(614), new String[] { formatItemName((GameEngine2.difficulty == 0 || GameEngine2.difficulty == 3) ? 35 : 36) });
            initTables();
            updateHud(true, true);
            GameEngine2.menuId = 117;
            buildSprites(117);
            initList(-1, GameEngine2.confirmMenuIds, GameEngine2.confirmMenuIds.length, true);
            loadScene(-1, GameEngine2.confirmMenuIds, GameEngine2.menuId);
            GameEngine2.cursorMin = 1;
            GameEngine2.cursorCol = 0;
            GameEngine2.needsRedraw2 = true;
        }
        if (state == 1) {
            final int menuId = GameEngine2.menuId;
            updateSelection();
            placeSprites(menuId);
            if (GameEngine2.selectedIndex2 >= 0) {
                if (GameEngine2.itemFlags[GameEngine2.selectedIndex2] == 2) {
                    if (GameEngine2.gameMode2 == 5) {
                        resetEffect(16);
                    }
                    else {
                        resetEffect(20);
                    }
                }
                else {
                    if (GameEngine2.itemFlags[GameEngine2.selectedIndex2] == 613) {
                        for (int i = 1; i < 2; ++i) {
                            seekResource(1);
                        }
                        switch (GameEngine2.difficulty) {
                            case 0: {
                                GameEngine2.difficulty = 3;
                                sendEvent(26, 4);
                                break;
                            }
                            case 1: {
                                GameEngine2.difficulty = 2;
                                break;
                            }
                            case 2: {
                                GameEngine2.difficulty = 1;
                                sendEvent(26, 4);
                                break;
                            }
                            case 3: {
                                GameEngine2.difficulty = 0;
                                break;
                            }
                        }
                    }
                    else if (GameEngine2.itemFlags[GameEngine2.selectedIndex2] == 614) {
                        seekResource(0);
                        // Same XOR 2 change as handleToggleMenu, but here the second setting
                        // turning on starts applyMenuState(9, false).
                        switch (GameEngine2.difficulty) {
                            case 0: {
                                GameEngine2.difficulty = 2;
                                break;
                            }
                            case 1: {
                                GameEngine2.difficulty = 3;
                                applyMenuState(9, false);
                                break;
                            }
                            case 2: {
                                GameEngine2.difficulty = 0;
                                applyMenuState(9, false);
                                break;
                            }
                            case 3: {
                                GameEngine2.difficulty = 1;
                                break;
                            }
                        }
                    }
                    GameEngine2.countText2 = GameEngine.formatString(formatItemName(613), new String[] { formatItemName((GameEngine2.difficulty == 1 || GameEngine2.difficulty == 3) ? 35 : 36) });
                    GameEngine2.centerLabel = GameEngine.formatString(formatItemName(614), new String[] { formatItemName((GameEngine2.difficulty == 0 || GameEngine2.difficulty == 3) ? 35 : 36) });
                    saveProgress();
                }
                GameEngine2.selectedIndex2 = -1;
            }
            else if (GameEngine.isKeyReleased(19)) {
                if (GameEngine2.gameMode2 == 5) {
                    resetEffect(16);
                }
                else {
                    resetEffect(20);
                }
            }
            GameEngine2.needsRedraw2 = true;
        }
        if (state == 2 && (GameEngine2.needsRedraw2 || GameEngine.wasSuspended)) {
            // Paints the whole 400x240 screen before drawing the menu, since nothing else in this
            // handler clears the previous frame.
            GameEngine.currentGraphics.setColor(0);
            GameEngine.fillRectClipped(GameEngine.currentGraphics, 0, 0, 400, 240);
            placeSprites(GameEngine2.menuId);
            drawPuzzle(GameEngine2.menuId);
            refreshScreen();
            GameEngine2.needsRedraw2 = false;
        }
        if (state == 5) {
            resetPreservingState();
        }
    }

    // Places 12 particles in a row across the top; they fall and bounce once on the floor.
    private static void spawnRainParticles() {
        System.gc();
        final boolean[] usedStyles = new boolean[16];
        isPaused = true;
        GameEngine2.tickCount = 0;
        // x starts at 273069 and steps by 546133. 6553600 (400 in fixed point) / 12 is about
        // 546133, and the start is half a step, so the 12 particles sit at the centers of 12 equal
        // columns across 400 units.
        int x = 273069;
        for (int i = 0; i < 12; ++i) {
            GameEngine2.matrixA[i][0] = x;
            // Random start height from -150 to 50 in fixed point, so the drops are staggered.
            GameEngine2.matrixA[i][1] = GameEngine.randomRange(-2457600, 819200);
            GameEngine2.matrixA[i][2] = MapConstants.MIN_OFFSET;
            GameEngine2.slotValues[i] = (int) (139264L * ((int) (((long) spriteRenderer.originZ << 14 << 1) / (spriteRenderer.originZ - (GameEngine2.matrixA[i][2] << 1)) + 1L) >> 1) + 8192L
                    >> 14);
            // Zero velocity: these particles move only under gravity.
            GameEngine2.matrixB[i][0] = 0;
            GameEngine2.matrixB[i][1] = 0;
            GameEngine2.matrixB[i][2] = 0;
            final int heading = GameEngine.randomRange(0, 16384);
            final int tilt = GameEngine.randomRange(-4096, 4096);
            GameEngine2.matrixC[i][0] = (int) ((long) GameEngine.sineFixed(tilt) * GameEngine.sineFixed(heading) + 8192L >> 14);
            GameEngine2.matrixC[i][1] = (int) ((long) GameEngine.sineFixed(GameEngine.FIX_QUARTER - heading) * GameEngine.sineFixed(tilt) + 8192L >> 14);
            GameEngine2.matrixC[i][2] = GameEngine.sineFixed(GameEngine.FIX_QUARTER - tilt);
            GameEngine2.matrixC[i][3] = GameEngine.randomRange(8192, 32768);
            GameEngine2.buttons[i] = Quaternion.random();
            // false lets each rain particle bounce once on the floor in updateParticles.
            GameEngine2.particleBounced[i] = false;
            GameEngine2.slotLocks[i] = true;
            int style;
            do {
                style = GameEngine.randomRange(0, 16);
            } while (usedStyles[style]);
            usedStyles[style] = true;
            if (GameEngine2.gameMode != 1 && GameEngine2.gameMode != 4) {
                if (GameEngine2.gameMode2 != 4 || GameEngine2.labelMode != 1) {
                    GameEngine2.slotTimers2[i] = LayoutConstants.particleStyles[style];
                }
                else {
                    GameEngine2.slotTimers2[i] = LayoutConstants.altParticleStyles[style];
                }
            }
            else {
                GameEngine2.slotTimers2[i] = LayoutConstants.altParticleStyles[style];
            }
            x += 546133;
        }
        // Only 12 slots are used, so slots 12 to 15 are switched off. Otherwise a slot still live
        // from an earlier burst would keep moving.
        for (int j = 12; j < 16; ++j) {
            GameEngine2.slotLocks[j] = false;
        }
    }

    /**
     * Start-up choice menu drawn as element 0. Entry 6 sets difficulty to 3 (both settings on) and
     * entry 7 sets it to 2 (both off). Any choice is saved and moves to state 5.
     */
    private static void handleSideSelect(final int state) {
        if (state == 0) {
            GameEngine2.cursorMin = 1;
            GameEngine2.cursorCol = 0;
            initTables();
            buildSprites(0);
            initList(-1, GameEngine2.colMenuIds, 9, true);
            layoutRow(-1, 0, 0, -1, 0, 3);
        }
        if (state == 1) {
            updateSelection();
            if (GameEngine2.selectedIndex2 >= 0) {
                // The 0xFFFFFFF mask drops the top flag bits, such as the sign bit, before the id
                // is compared.
                if ((GameEngine2.itemFlags[GameEngine2.selectedIndex2] & 0xFFFFFFF) == 6) {
                    GameEngine2.difficulty = 3;
                }
                else if ((GameEngine2.itemFlags[GameEngine2.selectedIndex2] & 0xFFFFFFF) == 7) {
                    GameEngine2.difficulty = 2;
                }
                // Saves even when the entry was neither 6 nor 7; difficulty then stays as it was.
                saveProgress();
                resetEffect(5);
            }
        }
        if (state == 2) {
            drawPuzzle(0);
        }
    }

    // Moves all live particles by one frame; respawns a new wave while waves remain.
    private static void updateParticles() {
        // Clamps the step to 120 ms, so one long frame cannot move particles by a huge jump.
        int frameDeltaMillis = GameEngine.frameDeltaMillis;
        if (frameDeltaMillis >= 120) {
            frameDeltaMillis = 120;
        }
        GameEngine2.dirty = (GameEngine2.tickCount++ != 0);
        // Cleared here and set again by each live slot, so after the loop it tells whether any
        // particle is still moving.
        isPaused = false;
        int index = 0;
        while (true) {
            if (index >= 16) {
                // A new wave starts only when all slots are dead and particleTimer is above 1.
                // slotStates[currentTrack] picks rain when it is not -1 and a burst when it is -1.
                if (GameEngine2.particleTimer > 1 && !isPaused) {
                    --GameEngine2.particleTimer;
                    if (GameEngine2.slotStates[GameEngine2.currentTrack] != -1) {
                        spawnRainParticles();
                    }
                    else {
                        spawnBurstParticles();
                    }
                }
                return;
            }
            if (GameEngine2.slotLocks[index]) {
                isPaused = true;
                // Constant-acceleration step with dt in ms: each coordinate moves by v * dt /
                // 1000. y also gets g * dt * dt / 2000000, which is g * t * t / 2 with g = 8192000
                // (500 per second squared). The dt * dt term is computed in long, because 8192000
                // * 120 * 120 overflows int.
                GameEngine2.matrixA[index][0] += GameEngine2.matrixB[index][0] * frameDeltaMillis / 1000;
                GameEngine2.matrixA[index][1] += GameEngine2.matrixB[index][1] * frameDeltaMillis / 1000 + (int) (8192000L * frameDeltaMillis * frameDeltaMillis / 2000000);
                GameEngine2.matrixA[index][2] += GameEngine2.matrixB[index][2] * frameDeltaMillis / 1000;
                // Velocity is updated after the position, so the position step used the velocity
                // from the start of the frame. At the 120 ms clamp, velocity grows by 983040 (60).
                GameEngine2.matrixB[index][1] += 8192000 * frameDeltaMillis / 1000;
                GameEngine2.slotValues[index] = (int) (139264L * ((int) (((long) spriteRenderer.originZ << 14 << 1) / (spriteRenderer.originZ - (GameEngine2.matrixA[index][2] << 1)) + 1L) >> 1)
                        + 8192L >> 14);
                // The floor is 129 minus half the projected size. At z = 0 it is 2113536 - 139264
                // / 2 = 2043904, about 124.75, so bigger particles rest higher.
                final int floorY = 2113536 - GameEngine2.slotValues[index] / 2;
                if (!GameEngine2.particleBounced[index] && GameEngine2.matrixA[index][1] >= floorY) {
                    // bounce once off the floor with a quarter of the speed
                    GameEngine2.particleBounced[index] = true;
                    // The overshoot past the floor is mirrored at a quarter: << 12 and then >> 14
                    // with rounding multiplies by 4096/16384. An overshoot of 16384 puts the
                    // particle 4096 above the floor. The y velocity is reversed at a quarter in
                    // the same way, and the z velocity is set to -819200 (-50).
                    GameEngine2.matrixA[index][1] = floorY - (int) (((long) (GameEngine2.matrixA[index][1] - floorY) << 12) + 8192L >> 14);
                    GameEngine2.matrixB[index][1] = -(int) (((long) GameEngine2.matrixB[index][1] << 12) + 8192L >> 14);
                    GameEngine2.matrixB[index][2] = -819200;
                }
                else if (GameEngine2.matrixA[index][1] >= 8519680) {
                    GameEngine2.slotLocks[index] = false;
                    ++index;
                    continue;
                }
                // Turns the orientation about the slot's axis by rate * dt / 1000 for this frame.
                GameEngine2.buttons[index].multiplyBy(Quaternion.scaled(GameEngine2.matrixC[index][0], GameEngine2.matrixC[index][1], GameEngine2.matrixC[index][2], GameEngine2.matrixC[index][3] * frameDeltaMillis / 1000));
            }
            ++index;
        }
    }

    /**
     * Settings menu built from settingsItems, as menu 91, or 113 when currentLevel2 is 15 or 16.
     * Entry 29 goes to state 60, 74 toggles hintActive, 637 toggles sound, and entry 2 or a
     * released key 19 goes to state 16. Phase 3 saves the settings.
     */
    private static void handleOptionsMenu(int cameraSelect) {
        if (cameraSelect == 0) {
            if (currentLevel2 != 16 && currentLevel2 != 15) {
                GameEngine2.menuId = 91;
            } else {
                GameEngine2.menuId = 113;
            }
            initTables();
            updateHud(true, true);
            GameEngine2.countText2 = formatItemName(30);
            // The labels are set before buildSprites, so the entries show on/off text (35 or 36)
            // from the first frame.
            GameEngine2.centerLabel = GameEngine.formatString(formatItemName(74), new String[] { hintActive ? formatItemName(35) : formatItemName(36) });
            GameEngine2.firstOption = GameEngine.formatString(formatItemName(637), new String[] { soundToggled ? formatItemName(35) : formatItemName(36) });
            buildSprites(GameEngine2.menuId);
            initList(-1, GameEngine2.settingsItems, GameEngine2.settingsItems.length, true);
            loadScene(-1, GameEngine2.settingsItems, GameEngine2.menuId);
            GameEngine2.cursorMin = 1;
            GameEngine2.cursorCol = 0;
            GameEngine2.needsRedraw2 = true;

            // hide and disable options that do not apply to this mode
            if (gameMode2 == 5 || gameMode2 == 3 || gameMode2 == 4 || gameMode == 6) {
                // The id checks below mask with 0xFFFFFFF, so the sign bit set here does not
                // change the id an entry compares as.
                GameEngine2.itemFlags[2] |= Integer.MIN_VALUE;
                GameEngine2.firstOption = "";
            }
            if (gameMode2 == 5) {
                GameEngine2.itemFlags[1] |= Integer.MIN_VALUE;
                GameEngine2.centerLabel = "";
            }
        }
        if (cameraSelect == 3) {
            saveProgress();
        }
        if (cameraSelect == 1) {
            final int menuId = GameEngine2.menuId;
            updateSelection();
            placeSprites(menuId);

            // Read before the selection checks; key 19 counts only when no entry was chosen.
            final int key = GameEngine.findLastReleasedKey();
            if (GameEngine2.selectedIndex2 >= 0) {
                if ((GameEngine2.itemFlags[GameEngine2.selectedIndex2] & 0xFFFFFFF) == 29) {
                    resetEffect(60);
                }
                else if ((GameEngine2.itemFlags[GameEngine2.selectedIndex2] & 0xFFFFFFF) == 74) {
                    hintActive = !hintActive;
                    GameEngine2.centerLabel = GameEngine.formatString(formatItemName(74), new String[] { hintActive ? formatItemName(35) : formatItemName(36) });
                    GameObject.syncCopies();
                    GameEngine2.dirty5 = true;
                    saveProgress();
                }
                else if ((GameEngine2.itemFlags[GameEngine2.selectedIndex2] & 0xFFFFFFF) == 637) {
                    soundToggled = !soundToggled;
                    // soundEnabled is given the same value as soundToggled, so the two are equal
                    // after each toggle.
                    soundEnabled = soundToggled;
                    GameEngine2.firstOption = GameEngine.formatString(formatItemName(637), new String[] { soundToggled ? formatItemName(35) : formatItemName(36) });
                    saveProgress();
                }
                else if ((GameEngine2.itemFlags[GameEngine2.selectedIndex2] & 0xFFFFFFF) == 2) {
                    resetEffect(16);
                }
                GameEngine2.selectedIndex2 = -1;
            }
            else if (key == 19) {
                resetEffect(16);
            }
            GameEngine2.needsRedraw2 = true;
        }
        if (cameraSelect == 2 && (GameEngine2.needsRedraw2 || GameEngine.wasSuspended)) {
            GameEngine.currentGraphics.setColor(0);
            GameEngine.fillRectClipped(GameEngine.currentGraphics, 0, 0, 400, 240);
            placeSprites(GameEngine2.menuId);
            drawPuzzle(GameEngine2.menuId);
            refreshScreen();
            GameEngine2.needsRedraw2 = false;
        }
        if (cameraSelect == 5) {
            resetPreservingState();
        }
    }

    /**
     * Resets bonusC2 to 0, shows text box 53 and then calls notifyPanelIfPending, in that order.
     */
    private static void resetBonusState() {
        GameEngine2.bonusC2 = 0;
        setFrameValue(53, 1, 10, 1);
        notifyPanelIfPending();
    }

    /**
     * Result screen drawn by renderFrame, with a menu built from helpItems. The cursor starts
     * on entry 1 when difficulty is 2, otherwise on entry 0. Any choice or a released key 19 goes
     * to state 20. Unlike the other handlers, this one is an instance method.
     */
    private void handleResultScreen(final int state) {
        if (state == 0) {
            initList(-1, GameEngine2.helpItems, 9, true);
            GameEngine2.selectedIndex = ((GameEngine2.difficulty == 2) ? 1 : 0);
            GameEngine2.cursorMin = 1;
            GameEngine2.cursorCol = 0;
            GameEngine2.needsRedraw2 = true;
        }
        if (state == 1) {
            final int key = GameEngine.findLastReleasedKey();
            if (GameEngine2.selectedIndex2 >= 0) {
                if ((GameEngine2.itemFlags[GameEngine2.selectedIndex2] & 0xFFFFFFF) != 35) {
                    int[] flags = GameEngine2.itemFlags;
                    int selected = GameEngine2.selectedIndex2;
                }
                resetEffect(20);
            }
            else if (key == 19) {
                resetEffect(20);
            }
        }
        if (state == 2 && (GameEngine2.needsRedraw2 || GameEngine.wasSuspended)) {
            renderFrame();
            // Repaints the full 400x240 area after drawing.
            GameEngine.fillRect(GameEngine.currentGraphics, 0, 0, 400, 240);
            GameEngine2.needsRedraw2 = false;
        }
        if (state == 5) {
            resetPreservingState();
        }
    }

    // Blends color towards targetColor and back again over a 2640 ms cycle.
    private static int shadeColor(final int id, int color, final int targetColor) {
        // When gameOver is set, color is returned unchanged.
        if (!GameEngine2.gameOver) {
            // Maps the time within the cycle to 0 to 16383. At 660 ms it is (660 << 14) / 2640 =
            // 4096.
            final int phase = ((int) System.currentTimeMillis() % 2640 << 14) / 2640;
            final int wave = GameEngine.sineFixed(GameEngine.FIX_QUARTER - phase);
            // pulse is the absolute value of the wave, scaled from 16384 down to the range 0 to
            // 255.
            final int pulse = (wave < 0 ? -wave : wave) * 255 >> 14;
            final int red = color >> 16 & 0xFF;
            final int green = color >> 8 & 0xFF;
            final int blue = color & 0xFF;
            // Each channel moves by (target - channel) * pulse / 256 and is masked to 8 bits. For
            // example, red 0 blended toward 255 with pulse 128 gives 127. The result carries no
            // alpha bits.
            color = (red + (((targetColor >> 16 & 0xFF) - red) * pulse >> 8) & 0xFF) << 16
                    | (green + (((targetColor >> 8 & 0xFF) - green) * pulse >> 8) & 0xFF) << 8
                    | (pulse * ((targetColor & 0xFF) - blue) >> 8) + blue & 0xFF;
        }
        return color;
    }

    // Draws a horizontal ARGB gradient from startColor to endColor with eased interpolation.
    private static void fillGradientBand(final int x, final int y, final int width, final int height, final int startColor, final int endColor) {
        // The buffer returned here must hold at least width * height ints.
        final int[] acquireBuffer = SpriteRenderer.acquireBuffer(null);
        // Channels are kept shifted left by 14 so the blend is done in fixed point. Alpha uses >>>
        // so that a high alpha byte is not sign-extended.
        final int startAlpha = startColor >>> 24 << 14;
        final int startRed = (startColor >> 16 & 0xFF) << 14;
        final int startGreen = (startColor >> 8 & 0xFF) << 14;
        final int startBlue = (startColor & 0xFF) << 14;
        final int pixelCount = height * width;
        final int deltaAlpha = (endColor >>> 24 << 14) - startAlpha;
        final int deltaRed = ((endColor >> 16 & 0xFF) << 14) - startRed;
        final int deltaGreen = ((endColor >> 8 & 0xFF) << 14) - startGreen;
        final int deltaBlue = ((endColor & 0xFF) << 14) - startBlue;
        int green = startGreen;
        int red = startRed;
        int alpha = startAlpha;
        int blue = startBlue;
        for (int column = 0; column < width; ++column) {
            // Adding 8192 here, and to blue inside the pack, rounds each channel to the nearest
            // 8-bit value. The sums are overwritten below, so the 8192 never builds up.
            alpha += 8192;
            red += 8192;
            green += 8192;
            final int pixel = (blue + 8192 >> 14) + ((green >> 14 << 8) + ((red >> 14 << 16) + (alpha >> 14 << 24)));
            // Writes the same pixel down the whole column, stepping by width through the row-major
            // buffer.
            for (int offset = column; offset < pixelCount; offset += width) {
                acquireBuffer[offset] = pixel;
            }
            // Weight for the next column is (16384 - sin(f)) >> 1, where f is column / width in
            // 14-bit fixed point, rounded; the subtraction binds tighter than the shift. Column 0
            // is always startColor, because each weight is applied only after its column is
            // written.
            final int weight = 16384 - GameEngine.sineFixed((int) (((long) column << 14 << 1) / (width << 1) + 1L) >> 1) >> 1;
            alpha = startAlpha + (int) ((long) weight * deltaAlpha + 8192L >> 14);
            red = startRed + (int) ((long) weight * deltaRed + 8192L >> 14);
            green = (int) ((long) weight * deltaGreen + 8192L >> 14) + startGreen;
            blue = (int) ((long) weight * deltaBlue + 8192L >> 14) + startBlue;
        }
        // Draws the buffer as a width by height block at (x, y), with a scan length of width.
        GameEngine.drawPixels(GameEngine.currentGraphics, acquireBuffer, 0, width, x, y, width, height, true, true, 0, -1, true);
    }
}
