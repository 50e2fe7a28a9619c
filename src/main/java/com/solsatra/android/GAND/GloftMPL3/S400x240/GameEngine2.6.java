/*
 * Animates item slots and background layers from per-bank record tables, parses a byte-coded
 * command script into int arrays, evaluates chains of cached actions, and offers helpers for
 * sprite loading, pointer hit tests, fixed-point text and menu cells. All state is static and
 * shared. stepSprites reads the scroll, selection and flag fields each frame and hands a finished
 * active slot over to selectedIndex2. initScriptSprites fills backLayers from the frameData
 * records that stepSprites later advances. addAction must store a parent action in actionCache
 * before evaluateAction walks the chain back to it.
 */
package com.solsatra.android.GAND.GloftMPL3.S400x240;

import com.solsatra.android.wrapper.AndroidWrapper;

import java.io.InputStream;

public final class GameEngine2 extends GameEngine implements FixedPointConstants, MathConstants, MapConstants, LayoutConstants {

    static int levelIndex;
    /**
     * Per-slot flags; bit 31 set makes stepSprites copy field 16 of the slot's record into the
     * layer's variant, or, in the record-lookup branch, stops that layer from advancing.
     */
    private static int[] itemFlags;
    private static int[] scoreTable;
    /**
     * Reusable action slots laid out as [0] target object, [1] position int[2], [2] direction
     * int[2], [3] parent action, [4] cached result int[4] (or null until evaluated).
     */
    private static Object[][] actionCache;
    /**
     * Slot whose one-shot sequence is playing; -1 when none, which stepSprites sets once that
     * sequence finishes.
     */
    private static int activeSlot;
    private static int selectedIndex;
    private static int selectedIndex2;
    private static int itemCount2;
    private static int scrollOffset;
    private static int visibleCount;
    /**
     * Millisecond accumulator that stepSprites keeps at or below 2000.
     */
    private static int elapsedTicks;
    static SpriteRenderer[] sprites;
    private static short[][] activeRecords;
    private static SoundPlayer[] layers;
    private static SoundPlayer[] backLayers;
    private static int commandArgA;
    private static int commandArgB;
    private static int loadedScript;
    /**
     * One int array per script command, with the opcode in element 0 and its operands after it.
     */
    private static int[][] parsedCommands;
    /**
     * Index of the next free actionCache slot, advanced by addAction.
     */
    private static int actionBudget;
    private static int[][] entries;
    /**
     * Indexed as [bank][record][field]; field 0 holds the record type (205, 207 and 209 are tested
     * here).
     */
    private static short[][][] frameData;
    private static int currentBank;
    private static int curSoftKey;
    /**
     * Next free backLayers index, handed out and incremented by initScriptSprites.
     */
    private static byte mode;
    private static boolean active;
    static boolean dirty;
    private static int menuId;
    static int screenHeight2;
    static int cameraOffset;
    static GameObject cameraSprite;

    /**
     * Picks one of three ways to drive the layers. When active with a soft key, it runs only if
     * that key's record has type 209. When active without one, it looks up a type 207 record for
     * each slot. When not active, it always uses the window path.
     */
    private static void stepSprites(int frameDeltaMillis) {
        int visible = visibleCount;
        int scroll = scrollOffset;
        int idx = selectedIndex;
        // Use int[] local cache for itemFlags
        int[] flags = itemFlags;
        int iCount = itemCount2;
        if (active) {
            if (curSoftKey >= 0) {
                if (frameData[currentBank][curSoftKey][0] == 209) {
                    // The window covers min(itemCount2, visibleCount) slots starting at
                    // scrollOffset and wraps by modulo, e.g. 5 items, 3 visible, scroll 4 gives
                    // slots 4, 0, 1.
                    int count = iCount < visible ? iCount : visible;
                    for (int i = 0; i < count; i++) {
                        idx = (scroll + i) % iCount;
                        if (layers[idx] != null) {
                            if ((flags[idx] & 0x80000000) == 0x80000000) {
                                layers[idx].slotGroup = activeRecords[idx][16];
                            }
                            int state = entries[idx][4];
                            // The active slot plays its record's sequence 7 once, then falls back
                            // to sequence 6 and passes the slot to selectedIndex2.
                            if (idx == activeSlot) {
                                if (layers[idx].sequenceId != activeRecords[idx][7]) {
                                    layers[idx].setSequence(activeRecords[idx][7], 1);
                                } else if (layers[idx].isFinished()) {
                                    layers[idx].setSequence(activeRecords[idx][6], 1);
                                    selectedIndex2 = activeSlot;
                                    activeSlot = -1;
                                }
                            } else {
                                // States 1 and 2 start sequence 8 unless it is already playing;
                                // state 0 returns the layer to sequence 6 only if it is showing
                                // another one.
                                if (state != 1 && state != 2
                                        || layers[idx].sequenceId == activeRecords[idx][8]) {
                                    if (state == 0
                                            && layers[idx].sequenceId != activeRecords[idx][6]) {
                                        layers[idx].setSequence(activeRecords[idx][6], 1);
                                    }
                                } else {
                                    layers[idx].setSequence(activeRecords[idx][8], 1);
                                }
                            }
                            layers[idx].advance(GameEngine.frameDeltaMillis);
                        }
                    }

                    // When there are more items than visible rows, slots itemCount2 and itemCount2
                    // + 1 are driven as well, with the same rules but no visibility check and no
                    // handover of the active slot.
                    if (iCount > visible) {
                        for (int i = iCount; i <= iCount + 1; i++) {
                            int state = entries[i][4];
                            if (i == activeSlot) {
                                if (layers[i].sequenceId != activeRecords[i][7]) {
                                    layers[i].setSequence(activeRecords[i][7], 1);
                                } else if (layers[i].isFinished()) {
                                    layers[i].setSequence(activeRecords[i][6], 1);
                                }
                            } else {
                                if (state != 1 && state != 2
                                        || layers[i].sequenceId == activeRecords[i][8]) {
                                    if (state == 0
                                            && layers[i].sequenceId != activeRecords[i][6]) {
                                        layers[i].setSequence(activeRecords[i][6], 1);
                                    }
                                } else {
                                    layers[i].setSequence(activeRecords[i][8], 1);
                                }
                            }
                            layers[i].advance(GameEngine.frameDeltaMillis);
                        }
                    }
                }
            } else {
                int slotCount = iCount;
                for (int i = 0; i < slotCount; i++) {
                    int foundIdx = -1;
                    // Takes the first type 207 record whose field 18 equals slot i; slots with no
                    // such record are left untouched this frame.
                    for (int j = 0; j < frameData[currentBank].length; j++) {
                        if (frameData[currentBank][j][0] == 207) {
                            if (frameData[currentBank][j][18] == i) {
                                foundIdx = j;
                                break;
                            }
                        }
                    }

                    if (foundIdx >= 0) {
                        int state = entries[i][4];
                        if (i == activeSlot) {
                            if (layers[i].sequenceId != frameData[currentBank][foundIdx][7]) {
                                layers[i].setSequence(frameData[currentBank][foundIdx][7], 1);
                            } else if (layers[i].isFinished()) {
                                // A field 19 of -2 leaves the finished one-shot sequence in place
                                // instead of returning to sequence 6; the active slot is still
                                // released.
                                if (frameData[currentBank][foundIdx][19] != -2) {
                                    layers[i].setSequence(frameData[currentBank][foundIdx][6],
                                            frameData[currentBank][foundIdx][19]);
                                }
                                selectedIndex2 = activeSlot;
                                activeSlot = -1;
                            }
                        } else {
                            if (state != 1 && state != 2
                                    || layers[i].sequenceId == frameData[currentBank][foundIdx][8]) {
                                // Here state 5 also counts as idle, and field 19 gives the repeat
                                // count for sequence 6, with -2 mapped to -1.
                                if ((state == 0 || state == 5)
                                        && layers[i].sequenceId != frameData[currentBank][foundIdx][6]) {
                                    if (frameData[currentBank][foundIdx][19] == -2) {
                                        layers[i].setSequence(frameData[currentBank][foundIdx][6],
                                                -1);
                                    } else {
                                        layers[i].setSequence(frameData[currentBank][foundIdx][6],
                                                frameData[currentBank][foundIdx][19]);
                                    }
                                }
                            } else {
                                layers[i].setSequence(frameData[currentBank][foundIdx][8], 1);
                            }
                        }
                        if ((itemFlags[i] & 0x80000000) == 0) {
                            layers[i].advance(GameEngine.frameDeltaMillis);
                        }
                    }
                }

                // Background layers keep running in this branch only; null entries are skipped.
                if (backLayers != null) {
                    for (final SoundPlayer layer : backLayers) {
                        if (layer != null) {
                            layer.advance(GameEngine.frameDeltaMillis);
                        }
                    }
                }
            }
        } else {
            int count = iCount < visible ? iCount : visible;
            for (int i = 0; i < count; i++) {
                idx = (scroll + i) % iCount;
                if (layers[idx] != null) {
                    if ((flags[idx] & 0x80000000) == 0x80000000) {
                        layers[idx].slotGroup = activeRecords[idx][16];
                    }
                    int state = entries[idx][4];
                    if (idx == activeSlot) {
                        if (layers[idx].sequenceId != activeRecords[idx][7]) {
                            layers[idx].setSequence(activeRecords[idx][7], 1);
                        } else if (layers[idx].isFinished()) {
                            layers[idx].setSequence(activeRecords[idx][6], 1);
                            selectedIndex2 = activeSlot;
                            activeSlot = -1;
                        }
                    } else {
                        if (state != 1 && state != 2
                                || layers[idx].sequenceId == activeRecords[idx][8]) {
                            if (state == 0
                                    && layers[idx].sequenceId != activeRecords[idx][6]) {
                                layers[idx].setSequence(activeRecords[idx][6], 1);
                            }
                        } else {
                            layers[idx].setSequence(activeRecords[idx][8], 1);
                        }
                    }
                    layers[idx].advance(GameEngine.frameDeltaMillis);
                }
            }

            if (iCount > visible) {
                for (int i = iCount; i <= iCount + 1; i++) {
                    int state = entries[i][4];
                    if (i == activeSlot) {
                        if (layers[i].sequenceId != activeRecords[i][7]) {
                            layers[i].setSequence(activeRecords[i][7], 1);
                        } else if (layers[i].isFinished()) {
                            layers[i].setSequence(activeRecords[i][6], 1);
                        }
                    } else {
                        if (state != 1 && state != 2
                                || layers[i].sequenceId == activeRecords[i][8]) {
                            if (state == 0
                                    && layers[i].sequenceId != activeRecords[i][6]) {
                                layers[i].setSequence(activeRecords[i][6], 1);
                            }
                        } else {
                            layers[i].setSequence(activeRecords[i][8], 1);
                        }
                    }
                    layers[i].advance(GameEngine.frameDeltaMillis);
                }
            }
        }

        elapsedTicks += GameEngine.frameDeltaMillis;
        // Subtracting in a loop keeps the remainder after a large frame step, e.g. 2300 becomes
        // 300.
        while (elapsedTicks > 2000) {
            elapsedTicks -= 2000;
        }
    }

    /**
     * First pass numbers every type 205 record whose field 6 is negative, storing the next mode
     * value in field 17. The second pass runs only if at least one record was numbered. It then
     * builds a player for every type 205 record with a non-negative field 17, including ones
     * numbered earlier, so backLayers must be long enough for the highest index.
     */
    private static void initScriptSprites(int tableIndex) {
        byte count = 0;
        short[][] frameData2 = frameData[tableIndex];

        for (int i = 0; i < frameData2.length; i++) {
            if (frameData2[i][0] == 205 && frameData2[i][6] < 0) {
                frameData2[i][17] = mode;
                mode++;
                count++;
            }
        }

        if (count > 0) {
            for (int i = 0; i < frameData2.length; i++) {
                if (frameData2[i][0] == 205) {
                    if (frameData2[i][17] < 0) {
                        continue;
                    }

                    // The player uses the sprite chosen by field 5 and takes fields 2 and 3 as its
                    // position arguments.
                    backLayers[frameData2[i][17]] = new SoundPlayer(
                            sprites[frameData2[i][5]],
                            frameData2[i][2], frameData2[i][3]);

                    // Field 6 of -1 gives a repeat count of -1 to sequence 7; any other value
                    // plays it with a count of 1.
                    if (frameData2[i][6] == -1) {
                        backLayers[frameData2[i][17]].setSequence(frameData2[i][7], -1);
                    } else {
                        backLayers[frameData2[i][17]].setSequence(frameData2[i][7], 1);
                    }
                }
            }
        }
    }

    /**
     * Walks indices from checkItem, calling markWidgetDirty on each, and stops at the first one
     * that returns false or when checkItem gives -1. It returns false when no index is found
     * at all. It also returns false when the walk ends with no following index; it returns true
     * only if a false check is followed by another index.
     */
    private static boolean hasPendingEntry() {
        boolean result = true;
        int idx = checkItem(0);
        boolean needsMore = (idx == -1);

        while (!needsMore) {
            // The index is advanced before needsMore is tested, so after a false check idx already
            // holds the next index, and that index decides the result.
            int slot = needsMore || !markWidgetDirty(idx) ? 1 : 0;
            idx++;
            idx = checkItem(idx);
            needsMore = (slot != 0 || idx == -1);
        }

        if (idx < 0) {
            result = false;
        }

        return result;
    }

    private static void runAllEntries() {
        // Calls markWidgetDirty on every index checkItem yields, discarding its return value.
        for (int idx = checkItem(0); idx != -1; idx = checkItem(idx)) {
            markWidgetDirty(idx);
        }
    }

    /**
     * Parses in two passes over the same bytes: one counts commands to size parsedCommands, one
     * fills them. An id of -1 only records the id.
     */
    private static void loadScript(int id) {
        loadedScript = id;
        if (id != -1) {
            GameEngine.openSound("/12");
            byte[] bytes = GameEngine.fixedSlot(id);
            parsedCommands = null;

            // Pass 1: count commands
            int count = 0;
            int pos = 0;

            // The loop stops before the last byte, so a trailing byte is never read as an opcode.
            // Opcodes 1 and 2 take 3 operand bytes, opcode 3 takes 7, and any other opcode takes
            // none. For example, bytes 2, x, x, x, 1, a, b, c, y count 2 commands.
            while (pos < bytes.length - 1) {
                count++;
                int op = bytes[pos++] & 0xFF;
                if (op == 1) {
                    pos += 3;
                } else if (op == 2) {
                    pos += 3;
                } else if (op == 3) {
                    pos += 7;
                }
            }

            parsedCommands = new int[count][];

            // Pass 2: parse commands
            int cmdIdx = 0;
            pos = 0;

            // Both passes must advance pos identically; otherwise cmdIdx could run past the array
            // counted in pass 1.
            while (pos < bytes.length - 1) {
                int op = bytes[pos++] & 0xFF;
                switch (op) {
                    case 1:
                        parsedCommands[cmdIdx] = new int[4];
                        parsedCommands[cmdIdx][0] = op;
                        parsedCommands[cmdIdx][1] = bytes[pos++] & 0xFF;
                        // Opcode 1 operands 2 and 3 are also left in commandArgA and commandArgB,
                        // so after parsing they hold the values from the last opcode 1 command.
                        parsedCommands[cmdIdx][2] = commandArgA = bytes[pos++] & 0xFF;
                        parsedCommands[cmdIdx][3] = commandArgB = bytes[pos++] & 0xFF;
                        break;
                    case 2:
                        parsedCommands[cmdIdx] = new int[3];
                        parsedCommands[cmdIdx][0] = op;
                        parsedCommands[cmdIdx][1] = bytes[pos++] & 0xFF;
                        parsedCommands[cmdIdx][2] = GameEngine.readShort(bytes, pos);
                        pos += 2;
                        break;
                    case 3:
                        parsedCommands[cmdIdx] = new int[7];
                        parsedCommands[cmdIdx][0] = op;
                        parsedCommands[cmdIdx][1] = bytes[pos++]; // read as signed
                        parsedCommands[cmdIdx][2] = bytes[pos++] & 0xFF;
                        parsedCommands[cmdIdx][3] = bytes[pos++] & 0xFF;
                        parsedCommands[cmdIdx][4] = bytes[pos++] & 0xFF;
                        parsedCommands[cmdIdx][5] = bytes[pos++] & 0xFF;
                        parsedCommands[cmdIdx][6] = GameEngine.readShort(bytes, pos);
                        pos += 2;
                        break;
                }

                // An unknown opcode still takes an index, leaving that parsedCommands entry null.
                cmdIdx++;
            }

            GameEngine.syncResource();
        }
    }

    static int getFrameValue(int bank, int record, int field) {
        return frameData[bank][record][field];
    }

    /**
     * Fills the next actionCache slot and returns its index. The two int[2] vectors are allocated
     * once per slot and overwritten on reuse, and a null position or direction becomes (0, 0).
     */
    private static int addAction(GameObject target, int[] position, int[] direction, int[] result, Object[] parent) {
        Object[] action = actionCache[actionBudget];
        action[0] = target;
        if (action[1] == null) {
            action[1] = new int[2];
        }
        if (position != null) {
            Vec2Math.copyVector((int[]) action[1], position);
        } else {
            Vec2Math.setVector((int[]) action[1], 0, 0);
        }
        if (action[2] == null) {
            action[2] = new int[2];
        }
        if (direction != null) {
            Vec2Math.copyVector((int[]) action[2], direction);
        } else {
            Vec2Math.setVector((int[]) action[2], 0, 0);
        }
        action[4] = result;
        action[3] = parent;
        return actionBudget++;
    }

    // Reads a byte, three shorts and a byte into out; returns the offset after them
    private static int readRecordHeader(byte[] data, int offset, short[] out) {
        // The header spans 8 bytes, so an offset of 10 returns 18; the single bytes are read
        // unsigned.
        out[0] = (short) (data[offset] & 0xFF);
        int pos = offset + 1;
        out[1] = GameEngine.readShort(data, pos);
        pos += 2;
        out[2] = GameEngine.readShort(data, pos);
        pos += 2;
        out[3] = GameEngine.readShort(data, pos);
        pos += 2;
        out[4] = (short) (data[pos] & 0xFF);
        return pos + 1;
    }

    /**
     * Counts how many of the first count entries equal target; entries beyond count are ignored.
     */
    private static int countMatches(int[] values, int unusedIndex, int count, int target) {
        int matches = 0;
        for (int i = 0; i < count; i++) {
            if (values[i] == target) {
                matches++;
            }
        }
        return matches;
    }

    // Computes and caches the result of an action chained to its parent action
    private static int evaluateAction(Object[] action) {
        int value;
        // A stored result array short-circuits the work, so each action is computed once until its
        // slot is refilled.
        if (action[4] != null) {
            value = ((int[]) action[4])[0];
        } else {
            int[] result = new int[4];
            action[4] = result;
            Object[] parent = (Object[]) action[3];
            // Recursing first guarantees parent[4] holds the parent's result array before it is
            // read below.
            result[0] = evaluateAction(parent);
            if (result[0] == 0) {
                result[0] = 0;
                value = 0;
            } else {
                int[] parentResult = (int[]) parent[4];
                int[] direction = Vec2Math.cloneVector((int[]) action[2]);
                GameObject target = (GameObject) parent[0];
                int[] parentDirection = Vec2Math.cloneVector((int[]) parent[2]);
                result[1] = Vec2Math.angleOf(direction[0], direction[1]);
                result[2] = parentResult[2];
                Vec2Math.normalizeVector(direction);
                Vec2Math.normalizeVector(parentDirection);
                int factor = Vec2Math.ONE_UNIT;
                // Results carry 14 fractional bits: (x << 28) / d >> 14 equals x / d in that
                // scale. For type 8, field 2 is divided by TileMap.SMALL_FRACTION.
                if (target.kind == 8) {
                    result[2] = (int) (((long) parentResult[2] << 28) / TileMap.SMALL_FRACTION >> 14);
                } else if (target.kind == 1) {
                    if (parentDirection[0] != 0 || parentDirection[1] != 0) {
                        // For type 1, factor is the dot product of the two unit directions;
                        // perpendicular or opposite directions give 0 or less and zero the result.
                        // With factor 8192, field 2 doubles and field 0 halves.
                        factor = Vec2Math.dotProduct(direction, parentDirection);
                    }
                    if (factor <= 0) {
                        result[0] = 0;
                        return 0;
                    }
                    result[2] = (int) (((long) result[2] << 28) / factor >> 14);
                    result[0] = (int) ((long) parentResult[0] * factor >> 14);
                }
                // The angle is accumulated along the chain, and field 2 above twice Vec2Math.ONE_UNIT
                // cancels the result's value.
                result[2] = GameObject.computeRange(result[2], result[1]);
                result[1] += parentResult[1];
                if (result[2] > (int) ((long) Vec2Math.ONE_UNIT << 15 >> 14)) {
                    result[0] = 0;
                }
                action[4] = result;
                value = result[0];
            }
        }
        return value;
    }

    private static int hitTest(int[][] rects) {
        int[] soundIds = new int[rects.length];
        int[] soundParams = new int[rects.length];
        for (int i = 0; i < rects.length; i++) {
            // Every rectangle gets sound 26 with parameter 4.
            soundIds[i] = 26;
            soundParams[i] = 4;
        }
        return hitTest(rects, soundIds, soundParams);
    }

    // Returns the index of the pressed rectangle (x, y, width, height), or -1
    private static int hitTest(int[][] rects, int[] soundIds, int[] soundParams) {
        // Edges are inclusive and the first matching rectangle wins, e.g. (10, 20, 30, 40) accepts
        // x 10 to 40 and y 20 to 60. Nothing matches unless the pointer is pressed.
        for (int i = 0; i < rects.length; i++) {
            int left = rects[i][0];
            int top = rects[i][1];
            int right = rects[i][2] + left;
            int bottom = rects[i][3] + top;
            if (GameEngine.isStateOne(0) && GameEngine.pointerX >= left && GameEngine.pointerY >= top
                    && GameEngine.pointerX <= right && GameEngine.pointerY <= bottom) {
                sendEvent(soundIds[i], soundParams[i]);
                return i;
            }
        }
        return -1;
    }

    private static SpriteRenderer loadSprite(int resourceId, int palettes, int unusedA, int unusedB,
            boolean buildCache, boolean freeData, boolean rgbMode) {
        SpriteRenderer sprite = new SpriteRenderer();
        sprite.loadFromBytes(GameEngine.fixedSlot(resourceId), 0);
        if (rgbMode) {
            sprite.enableLayers(true);
        }
        // Each set bit of palettes selects a palette to prepare
        for (int p = 0; palettes >> p != 0; p++) {
            if ((palettes >> p & 1) != 0) {
                if (buildCache) {
                    sprite.renderLayer(p, 0, -1, -1);
                }
                // Resource 12 gets an RGB cache per selected palette even when buildCache is
                // false.
                if (resourceId == 12) {
                    sprite.createLayerRows(p, 0, -1);
                }
            }
        }
        // Source data is freed only after caches were built from it.
        if (buildCache && freeData) {
            sprite.clearCaches(true);
        }
        return sprite;
    }

    private static SpriteRenderer loadSprite(int resourceId, int palettes, boolean buildCache, boolean freeData) {
        return loadSprite(resourceId, palettes, 0, 0, buildCache, freeData, false);
    }

    private static SpriteRenderer loadSprite(int resourceId, int palettes, boolean buildCache, boolean freeData,
            boolean rgbMode) {
        return loadSprite(resourceId, palettes, 0, 0, buildCache, freeData, rgbMode);
    }

    /**
     * Prints a 14-bit fixed-point value with two decimals, truncating rather than rounding. For
     * example, 24576 gives integer 1, then 8192 × 10 >> 14 = 5, then 0, giving "1.50". Negative
     * input is prefixed with "-" and formatted by magnitude.
     */
    private static String fixedToString(long value, int power) {
        String str = "";
        if (value < 0L) {
            str += "-";
            value = -value;
        }
        for (int p = -1; p < 2; p++) {
            long integerPart = value >> 14;
            str += integerPart;
            if (p == -1) {
                str += ".";
            }
            value = (value - (integerPart << 14)) * 10L;
        }
        return str;
    }

    private static String describeStats(int[][] arr, int line, boolean verbose) {
        String str = "(";
        // The entry count comes from TileMap.ANGLE_RANGE, so arr[line] needs at least that many
        // values. Values 5, 0, 2 give "(+5 ACC,+0 STL,+2 CTR)"; any further entries get no label.
        for (int i = 0; i < TileMap.ANGLE_RANGE.length; i++) {
            int value = arr[line][i];
            str += "+" + Integer.toString(value) + " ";

            // Insert label after the value
            if (i == 0) {
                str += "ACC";
            } else if (i == 2) {
                str += "CTR";
            } else if (i == 1) {
                str += "STL";
            }

            // Separator after every entry except the last
            if (i < TileMap.ANGLE_RANGE.length - 1) {
                str += ",";
            }
        }

        return str + ")";
    }

    private static void setGridCell(int nIndex, int value, byte mode) {
        // scoreTable holds rows of 8 cells, so value 2 and nIndex 3 write index 19; the byte
        // stored is the argument, not the static mode field.
        scoreTable[(value * 8) + nIndex] = mode;
        setFrameValue(menuId, nIndex + 18, 13, mode);
    }

    /**
     * Marks the cell whose offset plus base equals selected with 12 and every other cell in the
     * range with 11.
     */
    private static void fillRange(int row, int selected, int from, int to, int base) {
        fillRangeWithValues(row, selected, from, to, base, 11, 12);
    }

    private static void fillRangeWithValues(int row, int selected, int from, int to, int base, int normalValue, int selectedValue) {
        for (int i = from; i < to; i++) {
            // Cells from to to - 1 are written in column 6. With from 4, to 7, base 0 and selected
            // 1, cell 5 gets selectedValue.
            setFrameValue(row, i, 6, i - from + base == selected ? selectedValue : normalValue);
        }

    }
}
