/*
 * Holds the game's shared static state and the helpers that act on it: menu state changes, locale
 * detection, message queuing, saving and loading progress, sprite and board setup, angle scrolling
 * and a screen stack. Progress goes through one 388-byte record: saveProgress packs the fields at
 * fixed offsets, and loadProgress unpacks them at the same offsets, or writes defaults when the
 * record is missing or invalid. queueMessage and updateSavedMessages share the shownMessages
 * flags, so a message queued once stays suppressed across sessions. initBoards has to run before
 * initSprites, because it allocates the sprites and slotActive arrays that initSprites fills.
 */
package com.solsatra.android.GAND.GloftMPL3.S400x240;

import javax.microedition.wrapper.Image;
import java.lang.reflect.Array;


/**
 * Every member is static except pendingRetry and handleStateChange, so all methods read and write
 * the same global game state.
 */
public final class GameEngine2 extends GameEngine implements FixedPointConstants, MathConstants, MapConstants, LayoutConstants {

    static int levelIndex;
    static GameObject cameraSprite2;
    static boolean heroDead;
    static byte[] packedData;
    static int screenWidth2;
    static GameObject overlayObject;
    static GameObject focusObject;
    static boolean dirty;
    static int activeSide;
    static boolean loaded;
    static GameObject spareObject;
    static boolean paused;
    static boolean isActive;
    static int dragStartX;
    static int frameCounter;
    /**
     * Kept within about -16384 to 16384 by scrollAngle, which wraps it by one 16384 step.
     */
    static int cameraAngle;
    static int[][] animFrames;
    private static int difficulty;
    private static byte[] stateBytes;
    private static byte[] byteTable;
    private static String countText2;
    private static int[] itemFlags;
    private static int selectedIndex2;
    private static boolean[] slotActive;
    private static int menuId;
    private static short[] scratchShorts;
    private static boolean isTimedOut;
    private static int gameMode2;
    private static int monthIndex;
    private static int dayIndex;
    private static int activeSide2;
    private static Image activeConnection;
    private static int[][] parsedCommands;
    private static int scriptPos;
    private static int lastCommand2;
    private static int commandCount;
    private static int turnPhase;
    private static int stateTimer;
    private static int prevScreen;
    private static int gameMode3;
    private static long elapsed;
    private static int coins;
    private static boolean soundToggled;
    private static boolean bonusGranted;
    private static boolean sideFlagH;
    private static boolean sideFlagI;
    private static boolean promptShown;
    private static boolean flagK;
    private static boolean flagL;
    private static boolean flagN;
    private static boolean flagO;
    private static int scrollOffset2;
    private static int bonusB;
    private static boolean dirty5;
    private static int[][] entries;
    private static int[] targetRect;
    /**
     * Head and tail of a singly linked queue of Pair nodes; queueMessage appends at the tail, so
     * messages stay in the order they were queued.
     */
    private static Pair queueHead;
    private static Pair queueTailNode;
    private static int regionId;
    private static int altTabState;
    private static boolean audioDirty;
    private static int focusIndex;
    private static int cursorMin;
    private static boolean needsRedraw2;
    private static int currentLevel2;
    private static boolean levelSelectEnabled;
    /**
     * Two groups of sprite slot ids; initSprites gives a sprite the index of the first group that
     * lists its slot, and passes it to setActiveCache.
     */
    private static int[][] sentinels = {{-1}, {-1}};
    private static int[] initialPair = {2, 376};
    /**
     * Item ids for the menu built in handleStateChange; after a selection, the matching id picks
     * the effect to reset.
     */
    private static int[] petIds = {494, 6, 7};
    private static int[] colorIndices;
    private static short[][][] frameData;
    private static short[][][] cellFramesB;
    static SpriteRenderer[] sprites;
    private static short[][] activeRecords;
    private static short[][] rowSpritesB;
    private static short[][] animData2;
    private static SoundPlayer[] layers;
    private static SoundPlayer[] backLayers;
    private static boolean active;
    private static int activeConnectionId;
    static int count;
    private static byte[] ballOwned;
    private static byte[] saveBufferB;
    private static byte[] saveBufferC;
    private static byte[] itemFlags2;
    /**
     * One flag per message id from 1024 upward (45 entries, so ids 1024 to 1068); saved at offset
     * 146 of the progress record.
     */
    private static byte[] shownMessages;
    private static byte[] config;
    private static boolean hintActive;
    private static int savedRowA;
    private static int savedColumnA;
    private static int savedRowB;
    private static int savedColumnB;
    /**
     * 32 ints saved big-endian from offset 253 of the progress record, 4 bytes each, ending at
     * byte 380.
     */
    private static int[] scoreTable;
    static int currentState;
    private static int[] pendingKeys;
    static int[] slotStates;
    private static int[][] collisionGrid;
    private static int[] flagsArray;
    /**
     * Earlier states saved by pushScreen; at most 49 entries are kept.
     */
    private static int[] screenStack;
    private static int screenStackSize;
    private static int cursorY2;
    private static int cursorZ;
    private static int availableCoins;
    private static int[] playerRect;
    private boolean pendingRetry;

    /**
     * Dispatches one phase of a menu screen by type: 0 builds it, 1 handles a selection, 2 draws,
     * 4 clears transient state and 5 refreshes the menu. Types 0 and 1 are tested with separate
     * ifs, and the draw/clear/refresh cases form their own else-if chain.
     */
    private void handleStateChange(int type) {
        if (type == 0) {
            initTables();

            String regionName = Platform.getName(regionId);
            // The text id depends on the region, so for example regionId 1 looks up text 513, and
            // the platform name for the region fills the second slot.
            countText2 = GameEngine.formatString(formatItemName(460),
                    new String[]{formatItemName(regionId + 513 - 1), regionName});
            updateHud(false, true);

            menuId = 73;
            buildSprites(73);
            // The same petIds array feeds both the list and the scene, so list positions line up
            // with the ids checked when type 1 handles a selection.
            initList(-1, petIds, petIds.length, true);
            loadScene(-1, petIds, menuId);
            focusIndex = 1;
            cursorMin = 0;
            needsRedraw2 = true;
            // needsRedraw2 is set so that the first type-2 call draws the new screen.
            dirty = false;
        }
        if (type == 1) {
            updateSelection();
            if (selectedIndex2 >= 0) {
                // Only the low 28 bits of the item flags are compared with the ids 7, 6 and 494,
                // so any higher flag bits do not change which branch runs.
                if ((itemFlags[selectedIndex2] & 0xFFFFFFF) == 7) {
                    resetEffect(32);
                } else if ((itemFlags[selectedIndex2] & 0xFFFFFFF) == 6) {
                    // Only the id-6 choice marks a retry and selects the region before the effect
                    // is reset.
                    pendingRetry = true;
                    Platform.select(regionId);
                    resetEffect(33);
                } else if ((itemFlags[selectedIndex2] & 0xFFFFFFF) == 494) {
                    resetEffect(35);
                }
                // The selection is cleared after use, so one choice is acted on only once.
                selectedIndex2 = -1;
            }
            needsRedraw2 = true;
        }
        if (type == 2) {
            // Drawing is skipped unless something changed or the engine was suspended, which
            // avoids rebuilding the screen every frame.
            if (needsRedraw2 || GameEngine.wasSuspended) {
                placeSprites(73);
                drawPuzzle(73);
                refreshScreen();
                needsRedraw2 = false;
            }
        } else if (type == 4) {
            refreshOnFocus();
        } else if (type == 5) {
            resetPreservingState();
        }
    }

    /**
     * Counts how many of the first six stateBytes entries have their low bit set, walking down
     * from index 5 to 0.
     */
    private static int countUnlockedModes() {
        int i = 0;
        int j = 6;
        while (true) {
            --j;
            if (j < 0) break;
            if ((stateBytes[j] & 1) == 0) continue;
            ++i;
        }
        return i;
    }

    /**
     * Turns a relative side into an absolute one: 0 means the active side and 1 the other side,
     * and any other value passes through unchanged. For example, with activeSide2 = 0, side 1
     * resolves to 1. Any active value other than 0, such as the default -1, makes side 1 resolve
     * to 0.
     */
    private static int resolveSide(int side) {
        if (side == 0) {
            return activeSide2;
        }
        if (side == 1) {
            return activeSide2 == 0 ? 1 : 0;
        }
        return side;
    }

    /**
     * Reads column i of the current script row; an index outside the array, or a missing row, is
     * caught and gives 0.
     */
    private static int getTableValue(int i) {
        int tmp1 = 0;
        try {
            tmp1 = parsedCommands[scriptPos][i];
        } catch (Exception exception) {
            // out-of-range lookups yield 0
        }
        return tmp1;
    }

    /**
     * Returns true only when some open entry fails processByteEntry and another open entry follows it.
     * If every open entry is playable, or the unplayable one is the last open entry, the scan runs
     * off the end and the result is false.
     */
    private static boolean hasNextEntry() {
        int pos = checkByteEntry(0);
        boolean done = pos == -1;

        // keep advancing while the current entry is playable and another one follows
        while (!done) {
            boolean playable = processByteEntry(pos);
            pos = checkByteEntry(pos + 1);
            done = !playable || pos == -1;
        }

        return pos >= 0;
    }

    /**
     * Counts entries 41 down to 0 of byteTable whose low bit is set.
     */
    private static int countUnlockedLevels() {
        int sum = 0;
        int i = 42;
        do {
            --i;
            if (i < 0) break;
            int value = byteTable[i];
            if ((value & 1) == 0) continue;
            ++sum;
        } while (true);
        return sum;
    }

    /**
     * The parameter hides the static levelIndex field. Levels 1 to 12 map to tile 5 or 26 to 36,
     * so level 7 gives 31, and any other level, including 0, gives 4.
     */
    private static short mapLevelToTile(int levelIndex) {
        short tile = 4;
        switch (levelIndex) {
            case 1:
                tile = 5;
                break;
            case 2:
                tile = 26;
                break;
            case 3:
                tile = 27;
                break;
            case 4:
                tile = 28;
                break;
            case 5:
                tile = 29;
                break;
            case 6:
                tile = 30;
                break;
            case 7:
                tile = 31;
                break;
            case 8:
                tile = 32;
                break;
            case 9:
                tile = 33;
                break;
            case 10:
                tile = 34;
                break;
            case 11:
                tile = 35;
                break;
            case 12:
                tile = 36;
                break;
            default:
                tile = 4;
                break;
        }
        return tile;
    }

    /**
     * Maps the device locale to a language index: EN 0, DE 1, FR 2, IT 3, ES 4, and BR 5. Anything
     * else, including a missing or one-letter locale, gives -1.
     */
    private static int detectLocaleIndex() {
        String tmp1 = null;
        int locale = -1;
        String device = null;
        try {
            // Both properties are read inside the try, so if either read throws, the method
            // continues with whatever values are still null.
            tmp1 = GameEngine.midlet.getAppProperty("microedition.locale");
            device = System.getProperty("microedition.device");
        }
        catch (Exception exception) {
            // properties may be unavailable; fall back to no locale
        }
        if (tmp1 != null) {
            // Uppercasing makes the match case-insensitive: "pt-BR" becomes "PT-BR", which
            // contains "BR".
            tmp1 = tmp1.toUpperCase();
            // The BR test looks anywhere in the string and runs before the two-letter prefix
            // check, so it wins over any language prefix.
            if (tmp1.indexOf("BR") != -1) {
                // Two specific device identifiers are excluded from index 5 and get -1, which
                // means no locale.
                if (device != null && (device.compareTo("GT-S5830L") == 0 || device.compareTo("GT-S5660L") == 0)) {
                    return -1;
                }
                return 5;
            }
            if (tmp1.length() >= 2) {
                // Only the language prefix counts: "fr-CA" becomes "FR" and gives 2.
                String localeName = tmp1.substring(0, 2);
                if (localeName.equals("EN")) {
                    return 0;
                }
                if (localeName.equals("FR")) {
                    return 2;
                }
                if (localeName.equals("DE")) {
                    return 1;
                }
                if (localeName.equals("ES")) {
                    return 4;
                }
                if (localeName.equals("IT")) {
                    return 3;
                }
            }
        }
        return locale;
    }

    /**
     * Queues the text for a message id at most once and reports whether it was newly queued. The
     * id must be in the 1024 to 1068 range covered by shownMessages.
     */
    private static boolean queueMessage(int messageColor) {
        boolean allowed = false;
        // Messages are blocked in mode 3 or when the active slot's state is 0. In mode 4 only the
        // listed ids pass, and in mode 5 only 1035 passes.
        if (gameMode2 != 3 && slotStates[activeSide] != 0 && (gameMode2 != 4 || messageColor == 1054
                || messageColor == 1055 || messageColor == 1056 || messageColor == 1057 || messageColor == 1066
                || messageColor == 1030 || messageColor == 1040 || messageColor == 1036 || messageColor == 1067)
                && (messageColor == 1035 || gameMode2 != 5)) {
            allowed = true;
        }
        if (!allowed) {
            return false;
        }
        // each message is queued only once; the shown flags are persisted
        if (shownMessages[messageColor - 1024] == 0) {
            shownMessages[messageColor - 1024] = 1;
            String text = formatItemName(messageColor);
            Pair node = new Pair();
            node.first = text;
            node.second = null;
            if (queueHead == null) {
                queueHead = node;
                queueTailNode = node;
            } else {
                queueTailNode.second = node;
                queueTailNode = node;
            }
            // The updated flags are written to storage at once, so a message shown before a crash
            // is not queued again.
            updateSavedMessages();
            return true;
        }
        return false;
    }

    /**
     * Moves to a new state and records the previous one in prevScreen. It resets the mode, timer
     * and elapsed time, then returns the new state so the caller can chain it.
     */
    private static int beginRound(int state) {
        gameMode3 = 0;
        prevScreen = currentState;
        currentState = state;
        stateTimer = 0;
        elapsed = 0L;
        return state;
    }

    /**
     * Packs progress into a new 388-byte record. Byte 0 is 2, the marker loadProgress checks. Ints
     * are stored big-endian in 4 bytes, and booleans as 1 or 0. Any change to an offset here must
     * be matched in loadProgress and updateSavedMessages.
     */
    private static void saveProgress() {
        byte[] data = new byte[388];
        data[0] = 2;
        // Stored in one byte; loadProgress reads it back as a signed byte and resets it to 0 if
        // indexOfColor cannot find it.
        data[1] = (byte)currentLevel2;
        data[14] = (byte)(hintActive ? 1 : 0);
        // Big-endian split: a value of 300 gives bytes 0, 0, 1, 44, since 1 * 256 + 44 = 300.
        data[6] = (byte)(cursorY2 >>> 24);
        data[7] = (byte)(cursorY2 >>> 16);
        data[8] = (byte)(cursorY2 >>> 8);
        data[9] = (byte)cursorY2;
        data[10] = (byte)(availableCoins >>> 24);
        data[11] = (byte)(availableCoins >>> 16);
        data[12] = (byte)(availableCoins >>> 8);
        data[13] = (byte)availableCoins;
        data[15] = (byte)(savedRowA >>> 24);
        data[16] = (byte)(savedRowA >>> 16);
        data[17] = (byte)(savedRowA >>> 8);
        data[18] = (byte)savedRowA;
        data[19] = (byte)(savedColumnA >>> 24);
        data[20] = (byte)(savedColumnA >>> 16);
        data[21] = (byte)(savedColumnA >>> 8);
        data[22] = (byte)savedColumnA;
        data[23] = (byte)(savedRowB >>> 24);
        data[24] = (byte)(savedRowB >>> 16);
        data[25] = (byte)(savedRowB >>> 8);
        data[26] = (byte)savedRowB;
        data[27] = (byte)(savedColumnB >>> 24);
        data[28] = (byte)(savedColumnB >>> 16);
        data[29] = (byte)(savedColumnB >>> 8);
        data[30] = (byte)savedColumnB;
        data[31] = (byte)(activeSide2 >>> 24);
        data[32] = (byte)(activeSide2 >>> 16);
        data[33] = (byte)(activeSide2 >>> 8);
        data[34] = (byte)activeSide2;
        data[35] = (byte)(monthIndex >>> 24);
        data[36] = (byte)(monthIndex >>> 16);
        data[37] = (byte)(monthIndex >>> 8);
        data[38] = (byte)monthIndex;
        data[39] = (byte)(dayIndex >>> 24);
        data[40] = (byte)(dayIndex >>> 16);
        data[41] = (byte)(dayIndex >>> 8);
        data[42] = (byte)dayIndex;
        data[43] = (byte)(turnPhase >>> 24);
        data[44] = (byte)(turnPhase >>> 16);
        data[45] = (byte)(turnPhase >>> 8);
        data[46] = (byte)turnPhase;
        data[47] = (byte)(altTabState >>> 24);
        data[48] = (byte)(altTabState >>> 16);
        data[49] = (byte)(altTabState >>> 8);
        data[50] = (byte)altTabState;
        data[51] = (byte)(coins >>> 24);
        data[52] = (byte)(coins >>> 16);
        data[53] = (byte)(coins >>> 8);
        data[54] = (byte)coins;
        // Single signed bytes: the default -1 is stored as 0xFF and read back as -1, because Java
        // bytes are signed.
        data[56] = (byte)lastCommand2;
        data[57] = (byte)commandCount;
        data[58] = (byte)(bonusGranted ? 1 : 0);
        data[59] = (byte)(promptShown ? 1 : 0);
        data[60] = (byte)(sideFlagH ? 1 : 0);
        data[61] = (byte)(sideFlagI ? 1 : 0);
        data[62] = (byte)(flagK ? 1 : 0);
        data[63] = (byte)(flagL ? 1 : 0);
        data[64] = (byte)(flagN ? 1 : 0);
        data[65] = (byte)(flagO ? 1 : 0);
        data[66] = (byte)difficulty;
        data[67] = (byte)(soundToggled ? 1 : 0);
        data[68] = (byte)(audioDirty ? 1 : 0);
        data[55] = (byte)(isTimedOut ? 1 : 0);
        // Only the low 8 bits are kept; loadProgress masks with 255, so values from 0 to 255
        // round-trip.
        data[69] = (byte)scrollOffset2;
        // Each copy needs its source array to be at least as long as the count given, or arraycopy
        // throws and nothing is written.
        System.arraycopy(ballOwned, 0, data, 70, 28);
        System.arraycopy(itemFlags2, 0, data, 98, 48);
        System.arraycopy(shownMessages, 0, data, 146, 45);
        System.arraycopy(saveBufferC, 0, data, 191, 28);
        System.arraycopy(config, 0, data, 247, 6);
        int i = 0;
        while (i < 32) {
            // Entry i occupies bytes 253 + 4i to 256 + 4i, so entry 31 ends at byte 380, just
            // before the 7 bytes copied from saveBufferB.
            data[253 + (i << 2)] = (byte)(scoreTable[i] >>> 24);
            data[253 + (i << 2) + 1] = (byte)(scoreTable[i] >>> 16);
            data[253 + (i << 2) + 2] = (byte)(scoreTable[i] >>> 8);
            data[253 + (i << 2) + 3] = (byte)scoreTable[i];
            ++i;
        }
        System.arraycopy(saveBufferB, 0, data, 381, 7);
        GameEngine.writeRecord("MidnightPool3_v028", data);
    }

    /**
     * Rewrites only bytes 146 to 190 of the stored record, which hold the shown-message flags, and
     * keeps every other saved value. It relies on the record already existing, which loadProgress
     * ensures by writing defaults when none is valid.
     */
    private static void updateSavedMessages() {
        byte[] data = GameEngine.loadSoundData("MidnightPool3_v028");
        System.arraycopy(shownMessages, 0, data, 146, 45);
        GameEngine.writeRecord("MidnightPool3_v028", data);
    }

    /**
     * Records the key as pending, dispatches it at once as a key event with 0 as the second
     * argument, then yields so other threads can run.
     */
    private static void setPendingValue(int i) {
        pendingKeys[0] = i;
        handleKeyEvent(i, 0);
        Thread.yield();
    }

    /**
     * Restores progress from the record when it is at least 388 bytes long and starts with marker
     * 2. Otherwise it resets every field to defaults and saves them straight away, so later reads,
     * including updateSavedMessages, find a valid record.
     */
    private static void loadProgress() {
        byte[] data = GameEngine.loadSoundData("MidnightPool3_v028");
        if (data != null && data.length >= 388 && data[0] == 2) {
            currentLevel2 = data[1];
            hintActive = data[14] == 1;
            if (indexOfColor(currentLevel2) == -1) {
                currentLevel2 = 0;
            }
            // Rebuilds a big-endian int: masking each byte with 255 stops sign extension, so bytes
            // 0, 0, 1, 44 give 300, not a negative value.
            cursorY2 = ((data[6] & 255) << 24) | ((data[7] & 255) << 16) | ((data[8] & 255) << 8) | (data[9] & 255);
            availableCoins = ((data[10] & 255) << 24) | ((data[11] & 255) << 16) | ((data[12] & 255) << 8) | (data[13] & 255);
            savedRowA = ((data[15] & 255) << 24) | ((data[16] & 255) << 16) | ((data[17] & 255) << 8) | (data[18] & 255);
            savedColumnA = ((data[19] & 255) << 24) | ((data[20] & 255) << 16) | ((data[21] & 255) << 8) | (data[22] & 255);
            savedRowB = ((data[23] & 255) << 24) | ((data[24] & 255) << 16) | ((data[25] & 255) << 8) | (data[26] & 255);
            savedColumnB = ((data[27] & 255) << 24) | ((data[28] & 255) << 16) | ((data[29] & 255) << 8) | (data[30] & 255);
            activeSide2 = ((data[31] & 255) << 24) | ((data[32] & 255) << 16) | ((data[33] & 255) << 8) | (data[34] & 255);
            monthIndex = ((data[35] & 255) << 24) | ((data[36] & 255) << 16) | ((data[37] & 255) << 8) | (data[38] & 255);
            dayIndex = ((data[39] & 255) << 24) | ((data[40] & 255) << 16) | ((data[41] & 255) << 8) | (data[42] & 255);
            turnPhase = ((data[43] & 255) << 24) | ((data[44] & 255) << 16) | ((data[45] & 255) << 8) | (data[46] & 255);
            altTabState = ((data[47] & 255) << 24) | ((data[48] & 255) << 16) | ((data[49] & 255) << 8) | (data[50] & 255);
            coins = ((data[51] & 255) << 24) | ((data[52] & 255) << 16) | ((data[53] & 255) << 8) | (data[54] & 255);
            // Read without a mask, so these keep their sign: 0xFF becomes -1.
            lastCommand2 = data[56];
            commandCount = data[57];
            bonusGranted = data[58] == 1;
            promptShown = data[59] == 1;
            sideFlagH = data[60] == 1;
            sideFlagI = data[61] == 1;
            flagK = data[62] == 1;
            flagL = data[63] == 1;
            flagN = data[64] == 1;
            flagO = data[65] == 1;
            difficulty = data[66];
            soundToggled = data[67] == 1;
            audioDirty = data[68] == 1;
            scrollOffset2 = data[69] & 255;
            isTimedOut = data[55] == 1;
            System.arraycopy(data, 70, ballOwned, 0, 28);
            System.arraycopy(data, 98, itemFlags2, 0, 48);
            System.arraycopy(data, 146, shownMessages, 0, 45);
            System.arraycopy(data, 191, saveBufferC, 0, 28);
            System.arraycopy(data, 247, config, 0, 6);
            int i = 0;
            while (i < 32) {
                scoreTable[i] = ((data[253 + (i << 2)] & 255) << 24) | ((data[253 + (i << 2) + 1] & 255) << 16) | ((data[253 + (i << 2) + 2] & 255) << 8) | (data[253 + (i << 2) + 3] & 255);
                ++i;
            }
            System.arraycopy(data, 381, saveBufferB, 0, 7);
            // Runs after every array has been restored, so it sees the loaded state.
            initTables2();
        } else {
            // no valid save: start from defaults and write them out
            levelSelectEnabled = true;
            hintActive = true;
            cursorY2 = 0;
            availableCoins = 300;
            savedRowA = 0x9f;
            savedColumnA = 51;
            savedRowB = 0x9f;
            savedColumnB = 51;
            cursorZ = 1;
            activeSide2 = -1;
            monthIndex = 0;
            dayIndex = -1;
            turnPhase = 0;
            altTabState = 0;
            coins = 4;
            lastCommand2 = -1;
            commandCount = 0;
            bonusGranted = false;
            promptShown = false;
            sideFlagH = false;
            sideFlagI = false;
            flagN = false;
            flagK = false;
            flagL = false;
            flagO = false;
            soundToggled = false;
            audioDirty = true;
            isTimedOut = false;
            scrollOffset2 = 0;
            difficulty = 3;
            int i = 0;
            while (i < ballOwned.length) {
                ballOwned[i] = 0;
                ++i;
            }
            i = 0;
            while (i < itemFlags2.length) {
                itemFlags2[i] = 0;
                ++i;
            }
            i = 0;
            while (i < shownMessages.length) {
                shownMessages[i] = 0;
                ++i;
            }
            i = 0;
            while (i < saveBufferC.length) {
                saveBufferC[i] = 0;
                ++i;
            }
            i = 0;
            while (i < config.length) {
                config[i] = 0;
                ++i;
            }
            i = 0;
            while (i < saveBufferB.length) {
                saveBufferB[i] = 0;
                ++i;
            }
            i = 0;
            // Sets indices 0, 12, 24 and 36 to 1, after the loop above cleared the whole array.
            while (i < 48) {
                itemFlags2[i] = 1;
                i += 12;
            }
            scoreTable = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            // The starting level comes from the first colorIndices entry, so colorIndices must
            // already be filled when no save exists.
            currentLevel2 = colorIndices[0];
            // Writes the defaults at once, so the next load takes the valid-record branch.
            saveProgress();
        }
    }

    private static void showMessageById(int id) {
        appendMessage(formatItemName(id));
    }

    /**
     * Allocates the board and sprite tables: 118 empty frame slots, 66 inactive sprite slots, a
     * 500-short scratch buffer and a 25 by 9 entries grid. It must run before initSprites, which
     * fills the sprites array.
     */
    private static void initBoards() {
        int i = 118;
        frameData = new short[i][][];
        cellFramesB = new short[i][][];
        do {
            --i;
            if (i < 0) break;
            frameData[i] = null;
            cellFramesB[i] = null;
        } while (true);
        i = 66;
        sprites = new SpriteRenderer[i];
        slotActive = new boolean[i];
        // The do-while clears indices 65 down to 0; it stops after i reaches 0.
        do {
            --i;
            sprites[i] = null;
            slotActive[i] = false;
        } while (i > 0);
        activeRecords = null;
        rowSpritesB = null;
        animData2 = null;
        layers = null;
        backLayers = null;
        scratchShorts = new short[500];
        active = false;
        entries = (int[][]) Array.newInstance(int.class, new int[]{25, 9});
        targetRect = new int[4];
        // playerRect entries 2 and 3 are set after this call, so they always end up 16 whatever
        // resetEntries leaves there.
        resetEntries();
        playerRect[2] = 16;
        playerRect[3] = 16;
    }

    /**
     * Adds a delta and wraps once by 16384 when the result goes past either bound: 16000 + 1000 =
     * 17000 becomes 616. Resetting bonusB and setting dirty5 flags derived values for
     * recalculation.
     */
    private static void scrollAngle(int i) {
        GameEngine2.cameraAngle = cameraAngle + i;
        if (cameraAngle > 16384) {
            cameraAngle -= 16384;
        } else if (cameraAngle < -16384) {
            cameraAngle += 16384;
        }
        bonusB = -1;
        dirty5 = true;
    }

    /**
     * Builds a renderer for every active slot. The flag value passed to the builder depends on the
     * slot: a level-based bit for slot 1 and for slot 48 when used, 1 for slots in
     * TileMap.SOUND_IDS, 3 for slots 11, 12, 14, 18 and 43, 7 for slot 39, and 1 for the
     * rest.
     */
    private static void initSprites() {
        int levelShort;
        int i = 0;
        while (i < slotActive.length) {
            if (slotActive[i]) {
                boolean flag4 = isNotExcluded(i);
                if (i == 1) {
                    // The shift is turned into a single bit, so a shift of 2 gives flag 4;
                    // levelIndex must be a valid index into the shift table.
                    levelShort = TileMap.SOUND_CHANNELS[levelIndex];
                    sprites[i] = loadSprite(i, 1 << levelShort, true, true, true);
                } else if (flag4 && i == 48) {
                    levelShort = TileMap.EFFECT_LOOPS[levelIndex];
                    sprites[i] = loadSprite(i, 1 << levelShort, true, true, true);
                } else {
                    int j = 0;
                    int flagged;
                    do {
                        // A linear search that sets flagged to 1 on the first match and to 0 when
                        // the list is exhausted.
                        if (j >= TileMap.SOUND_IDS.length) {
                            flagged = 0;
                            break;
                        }
                        if (TileMap.SOUND_IDS[j] == i) {
                            flagged = 1;
                            break;
                        }
                        ++j;
                    } while (true);
                    if (flagged != 0) {
                        sprites[i] = loadSprite(i, 1, true, true, true);
                    } else if (i == 12) {
                        sprites[i] = loadSprite(i, 3, flag4, flag4);
                    } else if (i == 11) {
                        sprites[i] = loadSprite(i, 3, flag4, flag4);
                    } else if (i == 43) {
                        sprites[i] = loadSprite(i, 3, flag4, flag4);
                    } else if (i == 39) {
                        sprites[i] = loadSprite(i, 7, flag4, flag4);
                    } else if (i == 14) {
                        sprites[i] = loadSprite(i, 3, flag4, flag4);
                    } else if (i == 18) {
                        sprites[i] = loadSprite(i, 3, flag4, flag4);
                    } else {
                        sprites[i] = loadSprite(i, 1, flag4, flag4);
                    }

                }
                // find the first sentinel group that lists this sprite
                int group = -1;
                int j = 0;
                // Scans the two groups in order and stops at the first one that contains i, so
                // group 0 wins when both list the slot.
                while (j < 2 && group < 0) {
                    levelShort = 0;
                    while (levelShort < sentinels[j].length) {
                        if (sentinels[j][levelShort] == i) {
                            group = j;
                            break;
                        }
                        ++levelShort;
                    }
                    ++j;
                }
                if (group >= 0) {
                    sprites[i].setActiveCache(group);
                }

            }
            i++;
        }
    }

    /**
     * Removes -1 entries from the first flagsArray[i] cells of row i, shifts later cells left and
     * decrements the count for each removal. For example, [5, -1, 7] with count 3 becomes [5, 7,
     * 0] with count 2.
     */
    private static void removeEmptySlots(int i) {
        int j = 0;
        while (j < flagsArray[i]) {
            // shift the following entries left over each -1 slot
            while (collisionGrid[i][j] == -1) {
                int k = j;
                while (k < flagsArray[i]) {
                    if (k < collisionGrid[i].length - 1) {
                        collisionGrid[i][k] = collisionGrid[i][k + 1];
                    } else {
                        collisionGrid[i][k] = 0;
                    }
                    ++k;
                }
                flagsArray[i] = flagsArray[i] - 1;
            }
            ++j;
        }
    }

    /**
     * Picks the default sprite id by level: level 2 gives 64, 3 gives 65, 4 gives 63, and any
     * other level gives 59.
     */
    private static SpriteRenderer createDefaultSprite() {
        if (currentLevel2 == 2) {
            return loadSprite(64, 1, true, true);
        }
        if (currentLevel2 == 4) {
            return loadSprite(63, 1, true, true);
        }
        if (currentLevel2 == 3) {
            return loadSprite(65, 1, true, true);
        }
        return loadSprite(59, 1, true, true);
    }

    /**
     * Switches screens with both flags true; pushScreen passes false as the last flag.
     */
    private static void openScreen(int screen) {
        setScreen(screen, true, true);
    }

    /**
     * Drops the reference to the current connection and sets the id to -1, which means no
     * connection is active.
     */
    private static void closeConnection() {
        Image previous = activeConnection;
        activeConnection = null;
        activeConnectionId = -1;
    }

    /**
     * Saves the current state before switching. When 49 states are already stored, the call does
     * nothing: no state is saved and the screen does not change.
     */
    private static void pushScreen(int screen) {
        if (screenStackSize < 49) {
            screenStack[screenStackSize] = currentState;
            screenStackSize++;
            setScreen(screen, true, false);
        }
    }

}
