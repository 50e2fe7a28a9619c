/*
 * Holds a large block of static state for a `GameEngine` subclass, plus a few helpers that read or
 * change that state and fields inherited from `GameEngine`. The constructor passes its arguments
 * to the superclass and registers five key bindings. It then raises the calling thread's priority
 * and resets the state fields, so that no next state is pending and loading is off. `initHost`
 * walks all 16 animators on each call and refreshes layout records 38 to 53. The other helpers
 * pick a table entry, bank number or string by a selector, or stop one sound slot and clear its
 * finger tracking. Every field is static, so all instances and callers share one copy of the
 * state.
 */
package com.solsatra.android.GAND.GloftMPL3.S400x240;

public final class GameEngine2 extends GameEngine implements FixedPointConstants, MathConstants, MapConstants, LayoutConstants {

    private static int lastState, lastKey, frameCounter2;
    private static int[] keyMapA = { 32768, 172, 175, 173, 174, 186, 177, 179, 2, 3, 68 };
    private static int[] keyMapB = { 32768, 1, 2 };
    private static int[] keyMapC = { 443, 444, 32768 };
    private static int[] cameraPos = { 174, 175, 2, 4, 376 };
    private static int[] keyMapE = { 2, 4, 174, 175, 376 };
    private static int[] keyMapF = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, -2147483638, -2147483637, -2147483636, 13 };
    private static int[] keyMapG = { 6, 7, 616, 32768 };
    private static int[] keyMapH = { 6, 7, 32768 };
    private static int[] keyMapI = { 309, 310, 616, 32768 };
    private static int[] keyMapJ = { 6, 7 };
    private static int[] keyMapK = { 9990, 9991, 9992, -2147483476, 173, 2 };
    private static int[] keyMapL = { 13, 14, 15, 16, 17, 18 };
    private static int[] colorIndices = { 0, 2, 1, 4, 3, 5 };
    private static short[][][] frameData;
    private static short[][][] cellFramesB;
    static SpriteRenderer[] centerY;
    private static short[][] activeRecords;
    private static short[][] rowSpritesB;
    private static short[][] animData2;
    private static SoundPlayer[] layers;
    private static SoundPlayer[] backLayers;
    private static int focusIndex = -1, currentBank = -1, curSoftKey = -1;
    private static int anchorRow = -1, anchorCol = -1, markZ = -1;
    private static boolean active, finished2;
    private static int currentLevel = -1, menuIndex = -1;
    private static boolean confirmExit;

    static int screenWidth2 = 400;
    static int screenHeight2 = 240;
    private static byte[] ballOwned = new byte[28], saveBufferB = new byte[7], saveBufferC = new byte[56], itemFlags2 = new byte[48], saveBufferE = new byte[45];
    private static byte[] config = new byte[6];
    private static SpriteRenderer[] activeLayers = new SpriteRenderer[3];
    private static boolean hintActive = true;
    private static boolean isTrial;
    private static String levelNameA = "";
    private static String levelNameB = "";
    private static int savedRowA = 159, savedColumnA = 51, savedRowB = 159, savedColumnB = 51;
    private static int counterA, counterB, counterC, bestWins, bestLosses, counterF, counterG, counterH, counterI;
    private static int selectedItem = -1;
    private static int[] scoreTable = new int[32];
    private static int[][] cellFlags = new int[4][12];
    /**
     * The 12 values here match the 12 columns in each of the 4 rows of `cellFlags`.
     */
    private static int[] cellValues = { 50, 75, 100, 125, 150, 175, 200, 250, 300, 400, 500, 750 };
    private static int fireMode, menuEnd;
    private static boolean flagA2 = true, muteAll, flagWarn1, autoRepeat = true, centerFlag = true;
    private static int scoreBonus;

    private static boolean[] dirtyFlags = new boolean[2];
    private static int[] gridPos = new int[2];
    private static boolean flagA3, flagB, flagC;
    private static boolean flagD = true;
    private static int lastChoice = -1;

    private static int[] inventory = new int[16];
    static int activeSlot = -1;
    private static long bonusTimer, elapsedTime;
    private static boolean isTimerRunning;
    private static long bonusTime;
    private static int maxRetries = 4;
    private static int currentTime = 240000;
    private static int[] activeMasks = new int[8];
    private static int[] bufferB = new int[2];
    private static GameObject[][] layerPairs = new GameObject[200][2];
    private static int[] spriteCounts = new int[1];
    private static GameObject[] spriteSlots = new GameObject[100];
    static GameObject[] allUnits = new GameObject[100];
    private static GameObject[] enemyList = new GameObject[100];
    private static int bulletCount, frontCount, lastX, extraIndexA, extraIndexB;
    private static int lastHeight, memLimit = 77824, memReserve = 32768;
    private static int[] eventQueue = new int[300];
    private static int pathCount, pathTail, queueCount, queueFlags;
    private static int[][] eventArgs = new int[2][];
    private static int lastAngle = Integer.MIN_VALUE;
    private static int idleTicks, focusIndex3 = -1;
    private static int hitCount, missCount;

    static int spriteCap = 20;
    private static int[] colorA = { 130, 197, 139, 28 };
    private static int[] colorB = new int[2];
    private static int delayMs = 4000;
    private static boolean clearTimers, flipped2;
    private static int[] channelVolumes = new int[16];
    private static boolean dirty4;
    private static int[] axisX = new int[2];
    private static int[] attackPos = new int[2];
    private static int[] axisZ = new int[2];
    private static int[] cursorPos2 = new int[2];
    private static int[] axisV = new int[2];
    static int[] slotStates = new int[2];
    private static int[] anchorB = new int[2];
    private static int[][] gridA = new int[16][2];
    private static int[][] collisionGrid = new int[2][16];
    private static int[] flagsArray = new int[2];
    private static int[] quadA = new int[4];
    private static int[] buffer50 = new int[50];
    private static int bufferIndex;
    private static int[] maskTable = { -1, -1 };
    private static GameObject[] actors = new GameObject[2];
    private static int[] stateFlags = new int[7];
    private static int[] keyTimers = new int[16], keyHolds = new int[16], keyRepeats = new int[16], keyLatch = new int[16];
    private static int[][] keyPairs = new int[16][2];
    private static int cursorX2, cursorY2, cursorZ = 1;
    private static int[] rotationState = new int[7];
    private static int availableCoins;
    private static boolean flagKi;
    private static int activeRot = -1;
    private static int[] anchorPos = { 0, 0, 0 };
    private static int maxDepth = 6;
    private static Quaternion[] buttons = new Quaternion[16];
    private static int[][] matrixA = new int[16][3];
    private static int[][] matrixB = new int[16][3];
    private static int[][] matrixC = new int[16][4];
    private static int[] slotValues = new int[16];
    private static boolean[] particleBounced = new boolean[16];
    private static boolean[] slotLocks = new boolean[16];
    private static int[] slotTimers2 = new int[16];
    private static boolean pendingRefresh;
    private static int[][] paletteA = new int[16][5];
    private static int[][] actionCounts = new int[5][2];
    private static Object[][] actionCache = new Object[200][5];
    private static int[] cacheIndex = new int[60];
    private static int blockedMask2;
    private static int mapVariant = 12;
    private static PathNode[] candidatesA = new PathNode[14];
    private static PathNode[] candidatesB = new PathNode[60];
    private static PathNode[] altList = new PathNode[30];
    private static PathNode[] effectsD = new PathNode[60];
    private static PathNode[] chosenList = new PathNode[20];
    private static int fadeA, fadeB;
    private static boolean fading;
    private static int[] fadeLevels = new int[20];
    private static int[] fadeTarget = new int[1];
    private static int[] idTableA = { 4096, 4097, 4098, 4099, 4100, 4101 };
    private static int[] idTableB = { 4103, 4104, 4105, 4106, 4107, 4108 };
    private static int[] idTableC = { 4110, 4111, 4112, 4113, 4114, 4115 };
    private static int[] idTableD = { 4116, 4117, 4118, 4119, 4120, 4121 };
    private static int[] idTableE = { 4122, 4123, 4124, -1, 4125, 4126 };
    private static int[] idTableF = { 4127, 4128, 4129, 4129, 4130, 4131 };
    private static int[] menuItemTypes = new int[8];
    private static String[] menuLabels = new String[8];
    private static int[] menuWidths = new int[8];
    private static int[] menuFlags = new int[8];
    private static int[] menuTargets = new int[8];
    private static int menuCount, textTimeout = 3000, elapsed2, textOffsetY;
    private static int textSelected = -1, textStyle = 2;
    static int[] hpTable = { -1, -1 };
    public static GameObject[] moveTargets = new GameObject[18];
    private static int[] playerRect = new int[4];
    private static boolean autoSave = true;
    private static int menuTimeout = 2000, saveThreshold = 50, currentFlags;
    private static int[] historyA = new int[5], historyB = new int[5];
    private static int historyLimit = 4, historyStep = 2;
    private static boolean forceReload;
    private static int dataVersion = 4;
    private static int[] scoreTable2 = new int[15];
    private static boolean[] slotFilled = new boolean[8];
    private static int[] levelTable = new int[43];
    private static int bracketStage = 1;
    private static boolean inOffscreenDraw;
    private static int savedMenuState;
    private static boolean isCancelled;

    // Tables built here but never stored or read.
    static {
        int[] codes = { 5121, 5122, 5123, 5124, 5127, 5128, 2 };
        int[] offsetsA = { 0, 10, 20, 30 };
        // `offsetsB`, `flagsB`, `limitsA` and `valuesA` each have 10 entries, so they line up
        // index for index. `limitsA` and `valuesA` both hold -1 at index 8.
        int[] offsetsB = { 0, 0, 0, 1, 1, 2, 2, 3, 3, 0 };
        boolean[] flagsB = { false, false, false, true, false, true, true, false, true, true };
        int[] limitsA = { 10, 50, 100, 150, 200, 300, 400, 500, -1, 0 };
        int[] valuesA = { 160, 200, 300, 750, 1000, 2500, 5000, 7500, -1, 15000 };
        int[] noChoice = { -1, -1, -1 };
        // Row r holds every digit from 0 to 9 except r itself, each exactly once. For example, row
        // 3 has no 3, and the 9 sits where the 3 would be.
        int[][] directions = {
            { 9, 1, 2, 3, 4, 5, 6, 7, 8 },
            { 9, 2, 3, 4, 5, 0, 6, 7, 8 },
            { 9, 1, 3, 4, 5, 0, 6, 7, 8 },
            { 0, 1, 2, 4, 5, 9, 6, 7, 8 },
            { 9, 1, 2, 3, 5, 0, 6, 7, 8 },
            { 0, 1, 2, 3, 4, 9, 6, 7, 8 },
            { 0, 1, 2, 3, 4, 5, 9, 7, 8 },
            { 9, 1, 2, 3, 4, 5, 0, 6, 8 },
            { 0, 1, 2, 3, 4, 5, 9, 6, 7 },
            { 0, 1, 2, 3, 4, 5, 6, 7, 8 },
        };
        int[][] zeroMatrix = { { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 } };
        // Each of these 3x3 integer matrices turns the first two coordinates and leaves the third
        // alone. For example, `rotate90` times the column (1, 0, 1) gives (0, -1, 1), and
        // `rotate180` gives (-1, 0, 1).
        int[][] rotate90 = { { 0, 1, 0 }, { -1, 0, 0 }, { 0, 0, 1 } };
        int[][] rotate180 = { { -1, 0, 0 }, { 0, -1, 0 }, { 0, 0, 1 } };
        int[][] rotate270 = { { 0, -1, 0 }, { 1, 0, 0 }, { 0, 0, 1 } };
        int[][] pairs = { { 2, 70 }, { 2, 65 } };
    }

    /**
     * Returns column 7 of the given row of `entries`. An index outside that array throws
     * `ArrayIndexOutOfBoundsException`, and a row shorter than 8 does too.
     */
    private static int getCachedSlot(int index, int unused) { return entries[index][7]; }

    /**
     * Selects one of four `TileMap` tables by kind: 0 gives `LOCK_FLAGS`, 1 gives `LOCK_FLAGS_SECOND`,
     * 2 gives `LOCK_FLAGS_THIRD` and 3 gives `LOCK_FLAGS_FOURTH`. Any other kind falls back to `ENABLED_FLAGS`, so
     * `getTableEntry(9, 2)` returns `ENABLED_FLAGS[2]`. The index is not range-checked here.
     */
    private static int getTableEntry(int kind, int index) {
        int[] table = TileMap.ENABLED_FLAGS;
        switch (kind) {
            case 0:  table = TileMap.LOCK_FLAGS; break;
            case 1:  table = TileMap.LOCK_FLAGS_SECOND; break;
            case 2:  table = TileMap.LOCK_FLAGS_THIRD; break;
            case 3:  table = TileMap.LOCK_FLAGS_FOURTH; break;
        }
        return table[index];
    }

    /**
     * Each call updates records 38 to 53 of `layoutTable`, one per animator slot 0 to 15. Index 4
     * of a record is set to 1 after a draw and to 0 when the slot has no sequence (`sequenceId` of
     * -1). When the track value is negative, index 4 keeps whatever it held before.
     */
    public static void initHost() {
        for (int slot = 0; slot < 16; slot++) {
            if (animators[slot].sequenceId != -1) {
                // `apply` runs before `getTrackValue`, so the value read is the one after this
                // frame's update.
                animators[slot].apply();
                int value = animators[slot].getTrackValue();
                if (value >= 0) {
                    int[] record = layoutTable[slot + 38];
                    buttonLayer.drawPixelsAt(record, value, animators[slot].gain, animators[slot].pan, 0, false);
                    // Done after the draw, so these lines work on what `drawPixelsAt` left in the
                    // record. Each index becomes an inclusive count: with `record[0]` at 10 and
                    // `record[2]` at 29, index 2 becomes 29 - 9 = 20.
                    record[2] -= record[0] - 1;
                    record[3] -= record[1] - 1;
                    record[4] = 1;
                }
            } else {
                layoutTable[slot + 38][4] = 0;
            }
        }
    }

    /**
     * `scoreTable` is read as 4 rows of 8 entries, at index row * 8 + column. Row 3, column 5
     * reads index 29 and drops it by 1 when the player sprite has a shield. A column above 7
     * spills into the next row: row 0, column 9 reads index 9.
     */
    private static int getAdjustedStat(int column, int row) {
        int value = scoreTable[row * 8 + column];
        // The null check means the row 3 reductions only apply while `playerSprite` exists;
        // otherwise the raw table value is returned.
        if (row == 3 && playerSprite != null) {
            if (column == 5 && playerSprite.hasShield) value--;
            else if (column == 1 && playerSprite.hasBoost) value--;
        }
        return value;
    }

    /**
     * The four bases are 6 apart, one per `difficulty2` value from 0 to 3. With `difficulty2` at
     * 2, base 1 and offset 3, the result is 1 + 533 + 3 = 537. Any other `difficulty2` returns 0
     * whatever the arguments.
     */
    private static int getBankOffset(int base, int offset) {
        int result = 0;
        switch (difficulty2) {
            case 0: result = base + 521 + offset; break;
            case 1: result = base + 527 + offset; break;
            case 2: result = base + 533 + offset; break;
            case 3: result = base + 539 + offset; break;
        }
        return result;
    }

    private static String getLabelText(int kind, int index) {
        // Kinds 5 and 4 ignore `index` and key the lookup off `cooldown` or `cursorCell` instead.
        // Every other kind uses `index + 619`, so kind 0 with index 3 looks up 622.
        return kind == 5 ? formatItemName(cooldown + 4138) : kind == 4 ? formatItemName(cursorCell + 2048) : formatItemName(index + 619);
    }

    /**
     * Besides pausing the sound slot, this marks the slot's finger inactive and moves its position
     * to `Integer.MAX_VALUE`. Only slot 0 also clears `ballsMoving`.
     */
    private static void seekResource(int slot) {
        SoundPlayer.pauseSlot(slot);
        fingerActive[slot] = false;
        fingerPositions[slot] = Integer.MAX_VALUE;
        if (slot == 0) ballsMoving = false;
    }

    /**
     * Returns finger 0's offset while sound slot 0 is playing or finger 0 is active, and -1
     * otherwise.
     */
    private static int releaseSlot(int unused) {
        int result = -1;
        // If `isPlaying` throws, the exception is swallowed before `result` is assigned, so the
        // method returns -1.
        try { if (SoundPlayer.isPlaying(0) || fingerActive[0]) result = fingerOffsets[0]; } catch (Exception ignored) {}
        return result;
    }

    /**
     * Sets the pending state and raises `isLoading` together. The constructor clears the same pair
     * to -1 and false.
     */
    private static void resetEffect(int value) { nextState2 = value; isLoading = true; }

    GameEngine2(Object arg, Object arg2) {
        super(arg, arg2);
        // In each binding the first value is exactly 42 above the second: 50 and 8, 52 and 10, 54
        // and 12, 56 and 14, 53 and 11.
        GameEngine.setKeyMapping(false, 50, 8);
        GameEngine.setKeyMapping(false, 52, 10);
        GameEngine.setKeyMapping(false, 54, 12);
        GameEngine.setKeyMapping(false, 56, 14);
        GameEngine.setKeyMapping(false, 53, 11);
        // Priority 6 is one above `Thread.NORM_PRIORITY` (5) and applies to the thread running
        // this constructor.
        Thread.currentThread().setPriority(6);
        // These fields are static, so building another instance resets them for every caller. The
        // state returns to no pending state, loading off, muted, and both frame counters at 0.
        lastKey = 1;
        lastState = -1;
        nextState2 = -1;
        isLoading = false;
        isMuted = true;
        frameCount2 = 0;
        frameCounter2 = 0;
    }
}
