/*
 * Holds the static state behind game-mode selection, scripted scenes, menu rows and shot scoring,
 * and the routines that move that state forward. A soft key sets gameMode and, in the right game
 * state, a stageIndex and targetScreen before resetScreen starts a round. setupPanels reads the
 * header row of parsedCommands and then advanceScript steps through the later rows, showing a
 * title or subtitle line or running a command, while commitProgress records the highest script
 * reached in commandArgB. updateMenuRow runs one frame of a per-row state machine stored in
 * entries, and allocChain followed by computeChainScore rates a chain of linked nodes from
 * actionCache. vectorLength and sampleBilinear are 14-bit fixed-point helpers.
 */
package com.solsatra.android.GAND.GloftMPL3.S400x240;

public final class projection extends GameEngine implements FixedPointConstants, MathConstants, MapConstants, LayoutConstants
{

    static int levelIndex;
    static int gameMode;
    static byte[] packedData;
    static GameObject playerSprite;
    static int activeSide;
    static boolean paused;
    static GameObject cameraSprite2;
    static boolean isPaused;
    static int[][] paletteA;
    static int[][] bonusTable;
    static int[] colorTable;
    static int[] timerTable;
    public static ShadedPoint[][] cells;
    public static int[][][] animData;
    public static int[] frameCounts;

    private static int difficulty;
    private static boolean ballsMoving;
    private static int nextState;
    private static int lastKey;
    /**
     * Set by resetScreen to the same array object as frameSpeeds, so writes through either name
     * change both.
     */
    private static int[] activeMenuItems;
    private static String titleText;
    private static String subtitleText;
    private static int[] itemFlags;
    private static int selectedIndex2;
    private static int activeSlot;
    private static int scrollOffset;
    private static int itemCount2;
    private static int visibleCount;
    private static boolean canScroll;
    private static int gameState;
    private static int gameMode2;
    private static int targetScreen;
    /**
     * Script rows: element 0 is the row type (2 shows text, 3 runs a command), element 1 picks the
     * speaker or command, element 2 holds a string id and element 6 a delay for fadeTimer; row 0
     * is a header holding the two side ids and a widget value.
     */
    private static int[][] parsedCommands;
    /**
     * Index of the script row being shown; setupPanels sets it to 0 and advanceScript
     * pre-increments it, so row 0 is never run as a command.
     */
    private static int scriptPos;
    private static int firstSide;
    private static int secondSide;
    /**
     * Highest script number recorded as done; commitProgress only ever raises it, and
     * findNextAction compares it against per-table thresholds.
     */
    private static int commandArgB;
    /**
     * Script being played, or -1 once commitProgress has recorded it.
     */
    private static int loadedScript;
    private static int fadeTimer;
    /**
     * Built by handleSoftKey as mode offset plus four times levelIndex, and used to index
     * ballOwned.
     */
    private static int stageIndex;
    private static int counter2;
    private static int dirtyFlags2;
    private static int cursorX;
    private static int dragX;
    private static int dragY;
    private static boolean cancelled;
    private static int cooldown;
    private static boolean isTimerRunning;
    private static int currentTrack;
    private static int lastIndex2;
    private static int lastValue;
    private static int mode2;
    private static boolean flipped3;
    private static boolean hasBack;
    private static int replayFrame;
    private static int labelMode;
    private static int[] levelParams;
    private static int actionsUsed;
    private static boolean loading;
    /**
     * One 9-int row per menu entry: element 4 is the row state read by updateMenuRow, element 5 a
     * value returned by findRowValue, element 7 a frame counter for the held state.
     */
    private static int[][] entries;
    private static int hoverIndex;
    private static int highlightRowA;
    private static int downRow;
    private static int selectedTable;
    private static boolean airborne;
    private static int[] baseFrames = {1, 13, 16, 19, 23, 24, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 38, 39, 43, 48};
    private static int[] frameSpeeds = {45, 6, 140, 0, 8, 0, 47, 48, 7, 41, 0, 300, 301, 302, 303, 304, 305, 306, 400, 50, 600, 100, 103};
    static SpriteRenderer[] sprites;
    /**
     * Per-row action data; element 20 of a row picks the event that updateMenuRow sends when that
     * row activates.
     */
    private static short[][] ballActions;
    static int screenWidth2;
    static int screenHeight2;
    /**
     * Per-stage byte flags indexed by stageIndex; findNextAction treats 1 and 0 differently.
     */
    private static byte[] ballOwned;
    private static byte[] config;
    private static int menuEnd;
    private static int fireMode;
    private static int counterA;
    private static int lastChoice;
    private static boolean cooldownFlag;
    private static GameObject[] spriteSlots;
    static int cameraOffset;
    private static int[] quadA;
    static int[] slotStates;
    private static int[] anchorB;
    private static int[][] layoutTable;
    /**
     * Each entry is a linked node: element 0 a GameObject, element 2 an int[] vector whose length
     * is summed, element 3 the next node or null.
     */
    private static Object[][] actionCache;
    /**
     * Three ints per chain slot from allocChain: the actionCache index, the base value, and the
     * multiplier applied by computeChainScore.
     */
    private static int[] cacheIndex;
    /**
     * menuItemTypes, menuLabels, menuWidths, menuFlags and menuTargets are parallel arrays over
     * the first menuCount slots; removeQueued shifts all five together.
     */
    private static int[] menuItemTypes;
    private static String[] menuLabels;
    private static int[] menuWidths;
    private static int[] menuFlags;
    private static int[] menuTargets;
    private static int menuCount;
    static int[] hpTable;
    public static GameObject[] moveTargets;

    /**
     * Switches to the screen set up by resetScreen with fixed level and target values; only an
     * argument of 0 starts the timer, and the argument is kept as the cooldown.
     */
    private static void initScreen(final int n) {
        if (n == 0) {
            isTimerRunning = true;
        }
        gameState = 5;
        cooldown = n;
        // levelIndex 7 lies outside the 0..6 cases handleSoftKey maps to a targetScreen, so that
        // screen is set here directly.
        levelIndex = 7;
        counter2 = 7;
        targetScreen = 12;
        resetScreen();
    }

    /**
     * Must run after parsedCommands is loaded: it reads header row 0, shows the two sides, and
     * then plays the first real row.
     */
    private static void setupPanels() {
        loading = false;
        // Header elements 2 and 3 hold the two side ids; each is resolved and then mapped to a
        // tile id that also indexes sprites.
        firstSide = resolveSide(parsedCommands[0][2]);
        secondSide = resolveSide(parsedCommands[0][3]);
        final short mapLevelToTile = mapLevelToTile(firstSide);
        final short mapLevelToTile2 = mapLevelToTile(secondSide);
        setFrameValue(16, 0, 5, parsedCommands[0][1]);
        setFrameValue(16, 1, 5, mapLevelToTile);
        setFrameValue(16, 2, 5, mapLevelToTile2);
        GameEngine.openSound("/7");
        // Sprites are built only when their slot is empty, so calling this again for the same
        // tiles reuses the existing objects.
        if (sprites[mapLevelToTile] == null) {
            final boolean mirrored = isNotExcluded(mapLevelToTile);
            sprites[mapLevelToTile] = loadSprite(mapLevelToTile, 1, mirrored, mirrored);
        }
        if (sprites[mapLevelToTile2] == null) {
            final boolean mirrored2 = isNotExcluded(mapLevelToTile2);
            sprites[mapLevelToTile2] = loadSprite(mapLevelToTile2, 1, mirrored2, mirrored2);
        }
        // Waits for the loaded resources before the script starts drawing them.
        GameEngine.syncResource();
        // Clears both text lines so no text from a previous script shows before advanceScript sets
        // a new line.
        titleText = "";
        subtitleText = "";
        scriptPos = 0;
        fadeTimer = 0;
        // Moves scriptPos from 0 to 1 and plays that row.
        advanceScript();
    }

    /**
     * Maps a soft-key code to gameMode and a mode offset, and in some states derives stageIndex
     * and targetScreen, then always restarts the round through resetScreen. Nothing happens while
     * selectedIndex2 is negative.
     */
    private static void handleSoftKey(final int n) {
        int modeOffset = 1;
        GameEngine.findLastReleasedKey();
        if (selectedIndex2 >= 0) {
            cancelled = false;
            // Codes 159 to 164 and 168/169 give gameMode 0, 1, 2, 3, 5, 4 and 6; code 161 keeps
            // the default offset 1.
            if (n == 159) {
                gameMode = 0;
                modeOffset = 0;
            }
            else if (n == 161) {
                gameMode = 2;
            }
            else if (n == 160) {
                gameMode = 1;
                modeOffset = 2;
            }
            else if (n == 162) {
                gameMode = 3;
                modeOffset = 3;
            }
            else if (n == 170) {
                resetEffect(42);
                return;
            }
            else if (n == 164) {
                gameMode = 5;
                modeOffset = 3;
            }
            else if (n == 163) {
                gameMode = 4;
                modeOffset = 3;
            }
            else if (n == 168) {
                resetTimers(3);
                cooldownFlag = false;
                gameMode = 6;
                modeOffset = 3;
            }
            else if (n == 169) {
                resetTimers(3);
                cooldownFlag = false;
                gameMode = 6;
                modeOffset = 3;
            }
            else {
                modeOffset = -1;
            }
            // While airborne in state 2, the offset depends on the mode instead: mode 2 uses 3 and
            // mode 0 uses 2.
            if (gameState == 2 && airborne) {
                if (gameMode == 2) {
                    modeOffset = 3;
                }
                else if (gameMode == 0) {
                    modeOffset = 2;
                }
            }
            if (gameState == 6 || (gameState == 2 && airborne)) {
                // Each level owns four stage slots; for example level 2 with code 161 gives 1 + (2
                // << 2) = 9.
                stageIndex = modeOffset + (levelIndex << 2);
                switch (levelIndex) {
                    case 0: {
                        targetScreen = 8;
                        break;
                    }
                    case 1: {
                        targetScreen = 5;
                        break;
                    }
                    case 2: {
                        targetScreen = 3;
                        break;
                    }
                    case 3: {
                        targetScreen = 4;
                        break;
                    }
                    case 4: {
                        targetScreen = 7;
                        break;
                    }
                    case 5: {
                        targetScreen = 10;
                        break;
                    }
                    // At level 6 the screen depends on the mode only when not airborne; when
                    // airborne, targetScreen keeps its previous value.
                    case 6: {
                        if (!airborne) {
                            if (gameMode == 0) {
                                targetScreen = 11;
                                break;
                            }
                            targetScreen = 9;
                        }
                        break;
                    }
                }
            }
            counter2 = 0;
            resetScreen();
        }
    }

    /**
     * Reads column n of the layoutTable row chosen by replayFrame.
     */
    private static int getTableValue2(final int n) {
        return layoutTable[replayFrame][n];
    }

    /**
     * Plays the next script row and returns true only when the script has run past its last row,
     * after its progress has been committed.
     */
    private static boolean advanceScript() {
        boolean b = true;
        if (++scriptPos >= parsedCommands.length) {
            commitProgress();
        }
        else {
            if (parsedCommands[scriptPos][0] == 2) {
                // When script 0 reaches row 3 and config[5] is 1, script 0 is recorded as done and
                // script 1 is loaded and started in its place, so the rest of script 0 is skipped.
                if (loadedScript == 0 && scriptPos == 3 && config[5] == 1) {
                    commitProgress();
                    loadScript(1);
                    setupPanels();
                }
                else {
                    fadeTimer = 0;
                    // Speaker 0 writes titleText and shows widgets 4 and 5 while hiding 6 and 7;
                    // any other speaker does the reverse with subtitleText.
                    if (parsedCommands[scriptPos][1] == 0) {
                        titleText = fixGenderFormat(formatItemName(parsedCommands[scriptPos][2]));
                        setFrameValue(16, 4, 10, 1);
                        setFrameValue(16, 5, 19, 1);
                        setFrameValue(16, 6, 10, 0);
                        setFrameValue(16, 7, 19, 0);
                    }
                    else {
                        subtitleText = fixGenderFormat(formatItemName(parsedCommands[scriptPos][2]));
                        setFrameValue(16, 4, 10, 0);
                        setFrameValue(16, 5, 19, 0);
                        setFrameValue(16, 6, 10, 1);
                        setFrameValue(16, 7, 19, 1);
                    }
                    // Lays out widget group 16 again so the visibility changes above take effect.
                    placeSprites(16);
                }
            }
            else if (parsedCommands[scriptPos][0] == 3) {
                // Command rows hide all four text widgets first.
                setFrameValue(16, 4, 10, 0);
                setFrameValue(16, 5, 19, 0);
                setFrameValue(16, 6, 10, 0);
                setFrameValue(16, 7, 19, 0);
                final int n = parsedCommands[scriptPos][1];
                if (n == 31 && gameMode2 == 1) {
                    sendEvent(39, 2);
                }
                else if (n == 31 && gameMode2 == 1) {
                    sendEvent(39, 2);
                }
                else if (n <= 11) {
                    if ((difficulty != 0 || n == 8 || n == 11) && n != 1) {
                        applyMenuState(n, false);
                    }
                }
                else if (n != -1) {
                    sendEvent(n, 2);
                }
                // Element 6 of a command row sets the delay; text rows reset fadeTimer to 0.
                fadeTimer = parsedCommands[scriptPos][6];
            }
            b = false;
        }
        return b;
    }

    /**
     * Returns the next script or action id to offer, or -1 when none applies.
     */
    private static int findNextAction() {
        final int n = -1;
        // After key 6 or 9 with no progress yet, the next id is commandArgB + 1, for example 0
        // gives 1.
        if ((lastKey == 6 || lastKey == 9) && commandArgB <= 0) {
            return commandArgB + 1;
        }
        // Table t (0 to 6) has threshold 2t + 2. If progress is below it and the stage ball is 0,
        // the threshold is returned. If progress equals it, the current track slot is -1 and
        // enough slots are occupied, threshold + 1 is returned.
        if (gameState == 6 && (lastKey == 44 || ballOwned[stageIndex] != 1)) {
            // True only when a track is selected and its slot state is -1.
            final boolean b = currentTrack != -1 && slotStates[currentTrack] == -1;
            switch (selectedTable) {
                case 0: {
                    if (commandArgB < 2 && ballOwned[stageIndex] == 0) {
                        return 2;
                    }
                    if (commandArgB == 2 && b && countOccupied(selectedTable) > 1) {
                        return 3;
                    }
                    break;
                }
                case 1: {
                    if (commandArgB < 4 && ballOwned[stageIndex] == 0) {
                        return 4;
                    }
                    if (commandArgB == 4 && b && countOccupied(selectedTable) > 1) {
                        return 5;
                    }
                    break;
                }
                case 2: {
                    if (commandArgB < 6 && ballOwned[stageIndex] == 0) {
                        return 6;
                    }
                    if (commandArgB == 6 && b && countOccupied(selectedTable) > 1) {
                        return 7;
                    }
                    break;
                }
                case 3: {
                    if (commandArgB < 8 && ballOwned[stageIndex] == 0) {
                        return 8;
                    }
                    // Tables 3 to 5 need more than two occupied slots and table 6 more than three;
                    // for example table 3 with commandArgB 8 and three occupied gives 9.
                    if (commandArgB == 8 && b && countOccupied(selectedTable) > 2) {
                        return 9;
                    }
                    break;
                }
                case 4: {
                    if (commandArgB < 10 && ballOwned[stageIndex] == 0) {
                        return 10;
                    }
                    if (commandArgB == 10 && b && countOccupied(selectedTable) > 2) {
                        return 11;
                    }
                    break;
                }
                case 5: {
                    if (commandArgB < 12 && ballOwned[stageIndex] == 0) {
                        return 12;
                    }
                    if (commandArgB == 12 && b && countOccupied(selectedTable) > 2) {
                        return 13;
                    }
                    break;
                }
                case 6: {
                    if (commandArgB < 14 && ballOwned[stageIndex] == 0) {
                        return 14;
                    }
                    if (commandArgB == 14 && b && countOccupied(selectedTable) > 3) {
                        return 15;
                    }
                    break;
                }
            }
        }
        return n;
    }

    /**
     * Picks the label string for spriteSlots[n] from its level. Level 8 and level 0 have fixed
     * strings, and labelMode chooses how other levels are shown.
     */
    private static String getItemLabel(final int n) {
        final int n2 = 1;
        final int hoverIndexLevel = spriteSlots[n].level;
        String s;
        if (hoverIndexLevel == 8) {
            s = GameEngine.formatString(formatItemName(2157), new String[] { "8" });
        }
        else if (hoverIndexLevel == 0) {
            s = formatItemName(2156);
        }
        else {
            // Mode 0 always formats the level number into string 2157.
            if (labelMode == 0) {
                return GameEngine.formatString(formatItemName(2157), new String[] { Integer.toString(hoverIndexLevel) });
            }
            if (labelMode == 1) {
                // Stays 1 only if no other alive slot has the same level, and chooses between each
                // pair of strings below.
                int n4 = 1;
                for (int i = 0; i < spriteSlots.length; ++i) {
                    final GameObject gameObject = spriteSlots[i];
                    if (i != n && gameObject.alive && gameObject.level == hoverIndexLevel) {
                        n4 = 0;
                    }
                }
                // Levels 16 to 18 each have their own pair of strings; for example level 17 shared
                // with another alive slot gives 2159.
                if (hoverIndexLevel == 16) {
                    int n5;
                    if (n4 != 0) {
                        n5 = 2163;
                    }
                    else {
                        n5 = 2158;
                    }
                    return formatItemName(n5);
                }
                if (hoverIndexLevel == 17) {
                    int n6;
                    if (n4 != 0) {
                        n6 = 2164;
                    }
                    else {
                        n6 = 2159;
                    }
                    return formatItemName(n6);
                }
                if (hoverIndexLevel == 18) {
                    int n7;
                    if (n4 != 0) {
                        n7 = 2165;
                    }
                    else {
                        n7 = 2160;
                    }
                    return formatItemName(n7);
                }
                return GameEngine.formatString(formatItemName(2157), new String[] { Integer.toString(hoverIndexLevel) });
            }
            else {
                // Any other labelMode runs the same uniqueness test, but the string pair is chosen
                // only by whether the level is within 1..7.
                int n8 = n2;
                for (int j = 0; j < spriteSlots.length; ++j) {
                    final GameObject gameObject2 = spriteSlots[j];
                    if (j != n && gameObject2.alive && gameObject2.level == hoverIndexLevel) {
                        n8 = 0;
                    }
                }
                if (hoverIndexLevel <= 0 || hoverIndexLevel > 7) {
                    int n11;
                    if (n8 != 0) {
                        n11 = 2167;
                    }
                    else {
                        n11 = 2162;
                    }
                    return formatItemName(n11);
                }
                int n9;
                if (n8 != 0) {
                    n9 = 2166;
                }
                else {
                    n9 = 2161;
                }
                return formatItemName(n9);
            }
        }
        return s;
    }

    /**
     * Records loadedScript as done only if it is higher than commandArgB, then saves and sets
     * loadedScript to -1. A second call does nothing, because -1 is not higher than any progress
     * of -1 or more.
     */
    private static void commitProgress() {
        if (loadedScript > commandArgB) {
            commandArgB = loadedScript;
            saveProgress();
            loadedScript = -1;
        }
    }

    private static void redraw(final int n) {
        loadTrack(n, false);
    }

    private static int maxSlots() {
        return countOccupied(selectedTable);
    }

    /**
     * Takes the next chain slot and returns its number for computeChainScore; cacheIndex must have
     * room for three ints for each slot used.
     */
    private static int allocChain(final int n) {
        cacheIndex[actionsUsed * 3] = n;
        return actionsUsed++;
    }

    /**
     * Rates the chain in slot n and returns base value times multiplier in 14-bit fixed point,
     * storing both in cacheIndex. The chain needs at least two nodes, because the object of the
     * second node is read first.
     */
    private static int computeChainScore(final int n) {
        int n2;
        final int n3 = n * 3;
        final Object[] chain = actionCache[cacheIndex[n3]];
        GameObject gameObject = (GameObject)((Object[])chain[3])[0];
        cacheIndex[n3 + 1] = evaluateAction(chain);
        // A zero base value, or one below element 6 of the active side's 14-int levelParams
        // record, gives a multiplier of 0 and a score of 0 without walking the chain.
        if (cacheIndex[n3 + 1] == 0) {
            cacheIndex[n3 + 2] = 0;
            n2 = 0;
        }
        else if (cacheIndex[n3 + 1] < levelParams[anchorB[activeSide] * 14 + 6]) {
            cacheIndex[n3 + 2] = 0;
            n2 = 0;
        }
        else {
            Object[] array = actionCache[cacheIndex[n3]];
            cursorX = 0;
            int n5 = 0;
            // Starts at -1 so that after the walk it holds the node count minus one.
            int n6 = -1;
            int b = 0;
            while (array != null) {
                GameObject gameObject2 = (GameObject)array[0];
                n5 += Vec2Math.length((int[])array[2]);
                ++n6;
                if (gameObject2.kind == 8) {
                    b = 1;
                }
                // A node of kind 1 adds an edge toward the previous object and becomes the new
                // anchor; any other kind adds an edge from the anchor and keeps the anchor for the
                // next node.
                if (gameObject != null && gameObject2 != null) {
                    if (gameObject2.kind != 1) {
                        addPathNode(gameObject, gameObject2);
                        gameObject2 = gameObject;
                    }
                    else {
                        addPathNode(gameObject2, gameObject);
                    }
                }
                array = (Object[])array[3];
                gameObject = gameObject2;
            }
            executeSequence();
            lastIndex2 = -1;
            lastValue = -1;
            cacheIndex[n3 + 2] = Vec2Math.ONE_UNIT;
            // Flag 0x8 gives four times ONE_UNIT and skips every reduction below.
            if ((dirtyFlags2 & 0x8) != 0x0) {
                final int[] cacheIndex = GameEngine2.cacheIndex;
                final int n7 = n3 + 2;
                cacheIndex[n7] <<= 2;
            }
            else {
                if ((dirtyFlags2 & 0x40) != 0x0) {
                    final int[] cacheIndex2 = cacheIndex;
                    final int n8 = n3 + 2;
                    cacheIndex2[n8] >>= 1;
                }
                // Without 0x2000 the multiplier is halved, except in mode 2, where it is halved
                // only if 0x20000 is also clear.
                if ((dirtyFlags2 & 0x2000) != 0x0 || gameMode == 2) {
                    if ((dirtyFlags2 & 0x2000) == 0x0 && (dirtyFlags2 & 0x20000) == 0x0 && gameMode == 2) {
                        final int[] cacheIndex3 = cacheIndex;
                        final int n9 = n3 + 2;
                        cacheIndex3[n9] >>= 1;
                    }
                }
                else {
                    final int[] cacheIndex4 = cacheIndex;
                    final int n10 = n3 + 2;
                    cacheIndex4[n10] >>= 1;
                }
                if ((dirtyFlags2 & 0x40000) != 0x0 || (dirtyFlags2 & 0x4000) != 0x0) {
                    final int[] cacheIndex5 = cacheIndex;
                    final int n11 = n3 + 2;
                    cacheIndex5[n11] >>= 1;
                }
                if ((dirtyFlags2 & 0x2) != 0x0) {
                    final int[] cacheIndex6 = cacheIndex;
                    final int n12 = n3 + 2;
                    cacheIndex6[n12] >>= 1;
                }
                if ((dirtyFlags2 & 0x20) != 0x0) {
                    final int[] cacheIndex7 = cacheIndex;
                    final int n13 = n3 + 2;
                    cacheIndex7[n13] >>= 2;
                }
                else if ((dirtyFlags2 & 0x10) != 0x0) {
                    cacheIndex[n3 + 2] = 0;
                    return 0;
                }
            }
            // A kind-8 node anywhere in the chain halves the base value.
            if (b != 0) {
                cacheIndex[n3 + 1] = (int)((long)cacheIndex[n3 + 1] * (Vec2Math.ONE_UNIT >> 1) >> 14);
            }
            // The base is scaled by ONE_UNIT minus total length over eight times screenHeight2;
            // with screenHeight2 240 and n5 = 960 << 14 the subtraction is 8192.
            if (n5 > 0) {
                cacheIndex[n3 + 1] = (int)((long)cacheIndex[n3 + 1] * (Vec2Math.ONE_UNIT - (int)(((long)n5 << 28) / (screenHeight2 << 3 << 14) >> 14)) >> 14);
            }
            // With more than two nodes the base is divided by n6 - 1; for example four nodes (n6 =
            // 3) halve it.
            if (n6 > 1) {
                cacheIndex[n3 + 1] = (int)((long)cacheIndex[n3 + 1] * (int)(((long)Vec2Math.ONE_UNIT << 28) / (n6 - 1 << 14) >> 14) >> 14);
            }
            n2 = cacheIndex[n3 + 1];
            // The loop runs once, multiplying the base value by the multiplier at offset 2.
            for (int i = 2; i < 3; ++i) {
                n2 = (int)((long)n2 * cacheIndex[n3 + i] >> 14);
            }
        }
        return n2;
    }

    /**
     * Shared round restart used by initScreen and handleSoftKey.
     */
    private static void resetScreen() {
        nextState = 44;
        activeMenuItems = frameSpeeds;
        resetEffect(4);
        beginRound(370);
    }

    /**
     * Returns a times element 2 of the active side's levelParams record, plus element 5 times a
     * random fraction, clamped to ONE_UNIT/20 .. ONE_UNIT.
     */
    private static int scaleByRandom(final int a) {
        // The low 10 random bits (0..1023) are shifted into a 14-bit fraction from 0 up to 16368;
        // for example a = 8192 with element 2 at 16384 and element 5 at 0 gives 8192.
        int n = (int)((long)a * levelParams[anchorB[activeSide] * 14 + 2] >> 14) + (int)((long)levelParams[anchorB[activeSide] * 14 + 5] * ((Vec2Math.randomInt() & 0x3FF) << 14 >> 10) >> 14);
        // A negative sum is raised to ONE_UNIT/20 rather than 0.
        if (n < 0) {
            n = Vec2Math.ONE_UNIT / 20;
        }
        else if (n > Vec2Math.ONE_UNIT) {
            n = Vec2Math.ONE_UNIT;
        }
        return n;
    }

    /**
     * Draws again until the value differs from the previous choice, so the same event is never
     * sent twice in a row.
     */
    private static void chooseMode() {
        int n;
        do {
            n = GameEngine.randomRange(0, 3);
            if (n == lastChoice) {
                n = -1;
            }
        } while (n == -1);
        lastChoice = n;
        int n2 = 0;
        // Choice 1 sends event 21 and 2 sends 22; every other value sends 23.
        switch (n) {
            default: {
                n2 = 23;
                break;
            }
            case 1: {
                n2 = 21;
                break;
            }
            case 2: {
                n2 = 22;
                break;
            }
        }
        sendEvent(n2, 2);
    }

    /**
     * Turns the soft-key code in menuEnd into a mode index: codes 165 and 166 map to 0 and 2,
     * codes from 167 up map to 6, and the rest give code minus 159, which matches the gameMode
     * handleSoftKey sets for 159..164.
     */
    private static int mapEventToIndex() {
        final int n = menuEnd - 159;
        int n2;
        if (n == 6) {
            n2 = 0;
        }
        else if (n == 7) {
            n2 = 2;
        }
        else if (n < 8) {
            n2 = n;
        }
        else {
            n2 = 6;
        }
        return n2;
    }

    /**
     * Removes the first queued menu item by shifting the five parallel arrays one place left; does
     * nothing when menuCount is 0.
     */
    private static void removeQueued(final int n) {
        if (menuCount > 0) {
            for (int i = 1; i < menuCount; ++i) {
                menuWidths[i - 1] = menuWidths[i];
                menuLabels[i - 1] = menuLabels[i];
                menuItemTypes[i - 1] = menuItemTypes[i];
                menuFlags[i - 1] = menuFlags[i];
                menuTargets[i - 1] = menuTargets[i];
            }
            menuLabels[menuCount] = null;
            --menuCount;
        }
    }

    /**
     * Gives row n a new array each time, so rows never share state; element 4 starts at -1, which
     * matches no state in updateMenuRow, so the row does nothing until its state is set.
     */
    private static void initMenuRow(final int n) {
        final int[] array = {0, 0, 0, 0, -1, -1, -1, -1, 0};
        entries[n] = array;
    }

    /**
     * Queues each message whose condition holds and returns true if any queueMessage call returned
     * true.
     */
    private static boolean checkInputFlags() {
        boolean b = false;
        if (hasBack) {
            b = queueMessage(1032);
        }
        if (quadA[0] != 0 && mode2 == 1) {
            final boolean queueMessage = queueMessage(1048);
            if (!b) {
                b = queueMessage;
            }
        }
        if (mode2 == 2) {
            final boolean queueMessage2 = queueMessage(1038);
            if (!b) {
                b = queueMessage2;
            }
            if (stageIndex == 4) {
                final int currentStage = stageIndex;
                if (!b) {
                    b = false;
                }
            }
        }
        return b;
    }

    /**
     * Moves row n's state one frame ahead using the GameEngine state tests, hoverIndex, and the
     * high bit of itemFlags[n].
     */
    private static void updateMenuRow(final int n) {
        final int n4 = entries[n][4];
        // The rows highlightRowA and downRow scroll the list back and forward.
        boolean b2;
        boolean b3;
        if (n == highlightRowA) {
            b2 = true;
            b3 = false;
        }
        else if (n == downRow) {
            b2 = false;
            b3 = true;
        }
        else {
            b2 = false;
            b3 = false;
        }
        switch (n4) {
            case 0: {
                entries[n][7] = -1;
                // In state 0 a row with the high bit clear moves to 1 or 2 only while it is the
                // hovered row; a set bit keeps it in 0.
                if ((itemFlags[n] & Integer.MIN_VALUE) != Integer.MIN_VALUE && !GameEngine.isStateZero(0)) {
                    if (GameEngine.isStateOne(0) && n == hoverIndex) {
                        entries[n][4] = 1;
                        break;
                    }
                    if ((GameEngine.isStateThree(0) || GameEngine.isStateFour(0)) && n == hoverIndex) {
                        entries[n][4] = 2;
                    }
                }
                break;
            }
            case 1: {
                // State 1 goes to 3 when the high bit is set or isStateTwo holds, to 2 while the
                // hovered row still meets the state tests, and back to 0 otherwise.
                if ((itemFlags[n] & Integer.MIN_VALUE) != Integer.MIN_VALUE && !GameEngine.isStateTwo(0)) {
                    if (!GameEngine.isStateOne(0) && !(GameEngine.isStateThree(0) || GameEngine.isStateFour(0)) || n != hoverIndex) {
                        entries[n][4] = 0;
                        break;
                    }
                    entries[n][4] = 2;
                    break;
                }
                entries[n][4] = 3;
                break;
            }
            case 2: {
                final int[] array = entries[n];
                final int n5 = 7;
                // State 2 counts its frames in element 7, which the idle states reset to -1.
                ++array[n5];
                if ((itemFlags[n] & Integer.MIN_VALUE) != Integer.MIN_VALUE && (!GameEngine.isStateTwo(0) || n != hoverIndex)) {
                    if (!GameEngine.isStateOne(0) && !(GameEngine.isStateThree(0) || GameEngine.isStateFour(0)) || n != hoverIndex) {
                        entries[n][4] = 0;
                    }
                    break;
                }
                entries[n][4] = 3;
                break;
            }
            case 3: {
                entries[n][7] = -1;
                entries[n][4] = 4;
                // Activation sends the event chosen by the row's action code, with codes 0..5 each
                // mapping to a fixed event, then moves to state 4; other codes send nothing.
                final short n6 = ballActions[n][20];
                if (n6 == 0) {
                    sendEvent(26, 4);
                    break;
                }
                if (n6 == 1) {
                    sendEvent(25, 4);
                    break;
                }
                if (n6 == 2) {
                    sendEvent(27, 5);
                    break;
                }
                if (n6 == 3) {
                    sendEvent(34, 4);
                    break;
                }
                if (n6 == 4) {
                    sendEvent(32, 4);
                    break;
                }
                if (n6 == 5) {
                    sendEvent(33, 2);
                    break;
                }
                break;
            }
            case 4: {
                entries[n][7] = -1;
                entries[n][4] = 0;
                if (b2) {
                    if (!canScroll && scrollOffset <= 0) {
                        break;
                    }
                    // Scrolling wraps modulo itemCount2 when canScroll is set, for example 0 with
                    // 5 items goes to 4; otherwise it stops at 0 and at itemCount2 - visibleCount.
                    scrollOffset = (scrollOffset + itemCount2 - 1) % itemCount2;
                    break;
                }
                if (b3) {
                    if (!canScroll && scrollOffset >= itemCount2 - visibleCount) {
                        break;
                    }
                    scrollOffset = (scrollOffset + 1) % itemCount2;
                    break;
                }
                // Any row other than the two scroll rows becomes the active slot.
                activeSlot = n;
                break;
            }
            case 5: {
                entries[n][7] = -1;
                break;
            }
        }
    }

    /**
     * Always queues message 1028, but only the result for message 1053, queued when dragY is 3, is
     * returned.
     */
    private static boolean checkBonusFlags() {
        boolean queueMessage = false;
        if (stageIndex == 2) {
            final int currentStage = stageIndex;
        }
        if (stageIndex == 6 && counterA == 2) {
            final int currentStage2 = stageIndex;
        }
        if (stageIndex == 19 && counterA == 3) {
            final int currentStage3 = stageIndex;
        }
        if (dragY == 2 && stageIndex == 22) {
            final int currentStage4 = stageIndex;
        }
        if (dragY == 3) {
            queueMessage = queueMessage(1053);
        }
        queueMessage(1028);
        return queueMessage;
    }

    /**
     * Returns element 5 of the first row whose state equals n, or -1. A new row also stores -1
     * there, so the two cases look the same to the caller.
     */
    private static int findRowValue(final int n) {
        for (int i = 0; i < entries.length; ++i) {
            if (entries[i][4] == n) {
                return entries[i][5];
            }
        }
        return -1;
    }

    /**
     * Queues message 1027 always and 1052 when dragX is 3, and returns true if either call
     * returned true.
     */
    private static boolean checkUpdateFlags() {
        boolean queueMessage = queueMessage(1027);
        if (stageIndex == 1) {
            final int currentStage = stageIndex;
            if (!queueMessage) {
                queueMessage = false;
            }
        }
        if (stageIndex == 4 && fireMode == 2) {
            final int currentStage2 = stageIndex;
            if (!queueMessage) {
                queueMessage = false;
            }
        }
        if (stageIndex == 17 && fireMode == 2) {
            final int currentStage3 = stageIndex;
            if (!queueMessage) {
                queueMessage = false;
            }
        }
        if (stageIndex == 25 && dragX == 3) {
            final int currentStage4 = stageIndex;
            if (!queueMessage) {
                queueMessage = false;
            }
        }
        if (dragX == 3) {
            final boolean queueMessage2 = queueMessage(1052);
            if (!queueMessage) {
                queueMessage = queueMessage2;
            }
        }
        return queueMessage;
    }

    /**
     * Squares are summed in long so large 14-bit inputs don't overflow; the sum plus HALF_FIX_ONE
     * is shifted down by 14 as a whole before the square root.
     */
    public static int vectorLength(final int n, final int n2, final int n3) {
        return GameEngine.sqrtFixed((long)n * n + (long)n2 * n2 + (long)n3 * n3 + GameEngine.HALF_FIX_ONE >> 14);
    }

    /**
     * Classifies a GameObject, or the object in its copy field when set: 1 while it can move, 3
     * past the table borders, 2 in the regions checked while flipped3 is set, otherwise 0.
     */
    private static int classifyObject(GameObject copy) {
        int n = 1;
        if (copy.copy != null) {
            copy = copy.copy;
        }
        if (!GameObject.canMove(copy)) {
            // posY is compared against negated bounds, so positions on the table have negative y.
            if (copy.posX > 6684672 - TileMap.HALF_COLLISION_RADIUS) {
                n = 3;
            }
            else if (copy.posX < TileMap.HALF_COLLISION_RADIUS + 2015232) {
                n = 3;
            }
            else if (copy.posY < -(11091968 - TileMap.HALF_COLLISION_RADIUS)) {
                n = 3;
            }
            else if (copy.posY > -(TileMap.HALF_COLLISION_RADIUS + 2015232)) {
                n = 3;
            }
            else {
                if (flipped3) {
                    // The anchor is converted to 14-bit and y is added rather than subtracted,
                    // matching the negated y axis.
                    if (gameMode == 1 && Vec2Math.length(new int[] { copy.posX - (TileMap.PANEL_CENTER << 14), copy.posY + (TileMap.PANEL_HEIGHT << 14) }) > 1179648) {
                        return 2;
                    }
                    if (copy.posY > -8863744) {
                        return 2;
                    }
                }
                n = 0;
            }
        }
        return n;
    }

    /**
     * Counts bytes equal to 1 in the first n2 elements from index 0; the other arguments don't
     * change the result.
     */
    private static int countOnes(final byte[] array, final int n, final int n2, final int n3) {
        int n4 = 0;
        final int n5 = n2 + 0;
        for (int i = 0; i < n5; ++i) {
            if (array[i] == 1) {
                ++n4;
            }
        }
        return n4;
    }

    // Bilinear sample of an ARGB grid; coordinates are in 14-bit fixed point.
    public static final int sampleBilinear(final int[] array, final int n, final int n2, final int n3, final int n4) {
        int n5;
        // Points outside the grid, including the last column and row, which have no right or lower
        // neighbour, give 0.
        if (n < 0 || n >= n3 - 1 << 14 || n2 < 0 || n2 >= n4 - 1 << 14) {
            n5 = 0;
        }
        else {
            final int n6 = n >> 14;
            final int n7 = n2 >> 14;
            final int n8 = n - (n6 << 14);
            final int n9 = n2 - (n7 << 14);
            final int n10 = 16384 - n8;
            final int n11 = 16384 - n9;
            // The four corner weights are rounded products of the fractional distances and sum to
            // about 16384; for x = 1.5 (24576) and y = 0 they are 8192, 0, 8192 and 0, which
            // averages pixels 1 and 2 of row 0.
            final int n12 = (int)((long)n10 * n11 + 8192L >> 14);
            final int n13 = (int)((long)n10 * n9 + 8192L >> 14);
            final int n14 = (int)((long)n8 * n11 + 8192L >> 14);
            final int n15 = (int)((long)n9 * n8 + 8192L >> 14);
            final int n16 = array[n7 * n3 + n6];
            final int n17 = array[(n7 + 1) * n3 + n6];
            final int n18 = array[n7 * n3 + n6 + 1];
            final int n19 = array[(n7 + 1) * n3 + n6 + 1];
            // Each channel is weighted and shifted back by 14 separately, and alpha is read with
            // an unsigned shift so the sign bit does not spread into it.
            n5 = (((n16 >>> 24) * n12 + (n17 >>> 24) * n13 + (n18 >>> 24) * n14 + (n19 >>> 24) * n15 >> 14 & 0xFF) << 24) + (((n16 >> 16 & 0xFF) * n12 + (n17 >> 16 & 0xFF) * n13 + (n18 >> 16 & 0xFF) * n14 + (n19 >> 16 & 0xFF) * n15 >> 14 & 0xFF) << 16) + (((n16 >> 8 & 0xFF) * n12 + (n17 >> 8 & 0xFF) * n13 + (n18 >> 8 & 0xFF) * n14 + (n19 >> 8 & 0xFF) * n15 >> 14 & 0xFF) << 8) + ((n16 & 0xFF) * n12 + (n17 & 0xFF) * n13 + (n18 & 0xFF) * n14 + (n19 & 0xFF) * n15 >> 14 & 0xFF);
        }
        return n5;
    }
}
