/*
 * Static helpers for one engine subclass that keep four pieces of state in step: per-slot tilemap
 * widgets, sound samples, animation records parsed from a resource, and two timed sound channels.
 * Widget slots are driven by bit flags in stateBuffers together with the layer masks in
 * widgetObjs. Sound entries are driven by bit flags in soundFlags, and the checkItem and
 * checkByteEntry scans find the next slot that still has work to do. processAnimData decodes a
 * resource byte stream into the records in animFrames00, patches some of them from level and mode
 * state, and then copies them into animFramesTiles. The flags running and finished decide whether
 * refreshOnFocus and updateFingerTimers restart playback, and releaseSoundAndStop clears running.
 */
package com.solsatra.android.GAND.GloftMPL3.S400x240;

public final class GameEngine2 extends GameEngine implements FixedPointConstants, MathConstants, MapConstants, LayoutConstants {
    static int levelIndex;
    static int gameMode;
    static GameObject hero;
    static boolean heroDead;
    static byte[] loadBuffer;
    static int loadIdx;
    static SpriteRenderer currentBg;
    static GameObject theGame;
    static GameObject dialogSlot;
    private static int loadState;
    private static boolean running;
    private static int currentFrame;
    /**
     * Per-slot flag byte, indexed in step with widgetObjs and sprites. Bit 0 asks for a tilemap to
     * be created, bit 1 asks for layers to be cleared or the slot released, and bit 2 marks work
     * still pending. Bits 3 to 5 are passed to loadSprite, and bit 5 also widens the mask
     * built by buildSlotMask.
     */
    private static byte[] stateBuffers;
    /**
     * Per-slot 16-bit layer mask; a value of all ones (-1 as a short) means release the whole
     * tilemap rather than clear layers.
     */
    private static short[] widgetObjs;
    /**
     * Per-entry sound flags: bit 0 or bit 2 asks for a load, and bit 1 or bit 3 asks for an
     * unload; processByteEntry reads them and checkByteEntry scans them.
     */
    private static byte[] soundFlags;
    private static int submenuId;
    private static boolean[] animFlags;
    private static int gameMode2;
    private static int randomFirst;
    private static int randomSecond;
    private static int monthIndex;
    private static int dayIndex;
    private static int activeSide2;
    private static int animId;
    private static boolean finished;
    private static SpriteRenderer[] sprites;
    private static int currentLevel2;
    /**
     * Ids rejected by isNotExcluded; the search is linear, so the order of entries does not matter
     * and a duplicate changes nothing.
     */
    private static int[] excludedIds = {1, 13, 16, 19, 23, 24, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 38, 39, 43, 48};
    /**
     * Two channel flags, parallel to sfxStartTimes; updateFingerTimers clears a flag once its
     * channel plays or 500 ms have passed since its start time.
     */
    private static boolean[] fingerActive = new boolean[2];
    private static long[] sfxStartTimes = new long[2];
    private static int[] colors;
    /**
     * Indexed as [resource][record][field]; buildFrameCopies fills it with element-by-element
     * copies of the records in animFrames00, so later writes to one array never reach the other.
     */
    private static short[][][] animFramesTiles;
    private static short[][][] animFrames00;
    static int totalEnemies;
    static int aliveEnemies;
    static int enemyIndex;
    static GameObject[] enemies;
    private static int[] scoreTable2;
    private static int bracketStage;

    /**
     * Scans from the end of excludedIds and returns false on the first match, so any id not in the
     * table, negative ones included, gives true.
     */
    private static boolean isNotExcluded(int id) {
        for (int i = excludedIds.length - 1; i >= 0; i--) {
            if (excludedIds[i] == id) {
                return false;
            }
        }
        return true;
    }

    /**
     * Performs one pending step for a widget slot and reports whether the slot took part in a
     * release, clear or pending step. A create request (bit 0) builds the tilemap only when none
     * exists and then returns false, and a create request on a slot that already has a sprite does
     * nothing.
     */
    private static boolean markWidgetDirty(int index) {
        if ((stateBuffers[index] & 1) != 0) {
            if (sprites[index] == null) {
                byte b = stateBuffers[index];
                boolean flag = (b & 8) != 0;
                boolean flag3 = (b & 16) != 0;
                boolean flag5 = (b & 32) != 0;
                sprites[index] = loadSprite(index, widgetObjs[index], flag, flag3, flag5);
                byte b2 = stateBuffers[index];
                // (byte)(-(b & 7) - 1) equals ~(b & 7), so the AND below clears only those low
                // three bits that were set. For example, b = 0x19 gives b & 7 = 1 and a mask of
                // 0xFE, which leaves 0x18 with the option bits kept.
                byte b3 = (byte) (-(b & 7) - 1);
                byte b4 = (byte) (b2 & b3);
                stateBuffers[index] = b4;
            }
        } else if ((stateBuffers[index] & 2) != 0) {
            // The short is masked to 16 bits, so only -1 matches. That value drops the sprite and
            // resets every flag, while any other value clears only the listed layers.
            if ((widgetObjs[index] & 65535) == 65535) {
                sprites[index].release();
                sprites[index] = null;
                stateBuffers[index] = 0;
            } else {
                // Layers are cleared only where widgetObjs and the layers the sprite actually
                // holds overlap. For example, widgetObjs 0b0110 with a slot mask of 0b0011 clears
                // layer 1 only.
                int mask = buildSlotMask(index);
                int j = 0;
                while (j < 16) {
                    if ((widgetObjs[index] & mask & 1 << j) != 0) {
                        sprites[index].clearLayer(j, -1);
                    }
                    j++;
                }
                byte b5 = stateBuffers[index];
                // -2 - 1 is -3, which equals ~2, so only the bit 1 request is cleared and the rest
                // of the byte stays set.
                byte b6 = (byte) (-2 - 1);
                byte b7 = (byte) (b5 & b6);
                stateBuffers[index] = b7;
            }
            // Both the release and the clear branch consume the request by zeroing the mask, so
            // the same layers are not cleared again on the next call.
            widgetObjs[index] = 0;
            return true;
        } else if ((stateBuffers[index] & 4) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns the first slot from index up to 5 with a create or release request (bit 0 or 1), or
     * -1. A start of 6 or more returns -1 at once, and bit 2 alone is ignored here.
     */
    private static int checkItem(int index) {
        while (index < 6) {
            if ((stateBuffers[index] & 3) != 0) {
                return index;
            }
            index++;
        }
        return -1;
    }

    /**
     * Builds a 16-bit mask of the layers the slot's sprite holds: bit i is set when layer i has an
     * image, or, when flag 0x20 is set, when the layer merely exists. A slot without a sprite
     * gives 0.
     */
    private static int buildSlotMask(int index) {
        int value = 0;
        if (sprites[index] != null) {
            int i = 0;
            while (i < 16) {
                if (sprites[index].hasImage(i) || (stateBuffers[index] & 0x20) != 0 && sprites[index].hasLayer(i)) {
                    value |= 1 << i;
                }
                i++;
            }
        }
        return value;
    }

    /**
     * Carries out one load or unload request for a sound entry. It returns true when there is
     * nothing to do, when the sample is already in the wanted state, or after an unload. A load
     * attempt returns false whether it succeeds or throws, and the load branch wins when load and
     * unload bits are both set.
     */
    private static boolean processByteEntry(int index) {
        boolean result = false;

        if (soundFlags[index] == 0) {
            return true;
        }
        if ((soundFlags[index] & 4) != 0 || (soundFlags[index] & 1) != 0) {
            if (SoundPlayer.isLoaded(index)) {
                return true;
            }
            try {
                // Entries 13, 14, 16 and 24 go through loadSample, and every other entry through
                // loadSampleData with two extra arguments.
                if (index != 24 && index != 13 && index != 14 && index != 16) {
                    SoundPlayer.loadSampleData("/3", index, true, 1);
                } else {
                    SoundPlayer.loadSample("/3", index, true);
                }
                final byte minusOneByte = -2;
                // Clears only bit 0, so bit 2 stays set; on the next call isLoaded then reports
                // true and the method returns true.
                soundFlags[index] = (byte)(soundFlags[index] & minusOneByte);
            } catch (Exception ignored) {
            }
        } else if ((soundFlags[index] & 8) != 0 || (soundFlags[index] & 2) != 0) {
            if (!SoundPlayer.isLoaded(index)) {
                return true;
            }
            try {
                // result is set before the call, so an unload that throws still reports true;
                // soundFlags is not changed in this branch.
                result = true;
                SoundPlayer.unloadSample(index);
            } catch (Exception ignored) {
            }
        }

        return result;
    }

    /**
     * Returns the first index from index up to 41 whose sound flags are non-zero, or -1 when none
     * is found or the start is 42 or more.
     */
    private static int checkByteEntry(int index) {
        while (index < 42) {
            if (soundFlags[index] != 0) {
                return index;
            }
            index++;
        }
        return -1;
    }

    /**
     * Builds display text for an id: a negative id or one with no slot string gives the fallback
     * "ID:" plus the number. Id 127 has the MIDlet-Version property formatted into its string, and
     * when currentLevel2 is 2 the text also passes through loadSoundPlayer.
     */
    private static String formatItemName(int id) {
        if (id < 0) {
            return "ID:" + id;
        }
        String slotString = getSlotString(id);
        if (slotString == null) {
            return "ID:" + id;
        }
        String formatted = openStream(id == 127 ? formatString(slotString, new String[]{midlet.getAppProperty("MIDlet-Version")}) : slotString);
        if (currentLevel2 == 2) {
            formatted = loadSoundPlayer(formatted);
        }

        // Puts a "|" after every '-'. The inserted character sits at i + 1, which the loop visits
        // next and which is not '-', so the loop ends; for example "A-B" becomes "A-|B" and "--"
        // becomes "-|-|".
        for (int i = 0; i < formatted.length(); i++) {
            if (formatted.charAt(i) == '-') {
                String part1 = formatted.substring(0, i + 1);
                String withPipe = part1 + "|";
                formatted = withPipe + formatted.substring(i + 1);
            }
        }
        return formatted;
    }

    private static int indexOfColor(int color) {
        if (color == 0) {
            try {
                // A locale whose region is "US" gets the index past the end of the table
                String locale = midlet.getAppProperty("microedition.locale");
                // Characters 3 and 4 of the locale hold the region, as in "en-US". A null or short
                // locale either throws, which is caught, or fails the length test, and both fall
                // through to the normal search.
                if (locale.length() >= 5 && locale.substring(3, 5).equals("US")) {
                    return colors.length;
                }
            } catch (Exception ignored) {
            }
        }

        // Find index of color in colors array
        int i = 0;
        while (i < colors.length && colors[i] != color) {
            i++;
        }
        // A color missing from the table gives -1. Only the US case above returns colors.length,
        // so callers must handle that one index past the end.
        return i < colors.length ? i : -1;
    }

    private static void refreshOnFocus() {
        // Resource 0 is rewound and band submenuId restarted only while running and not finished.
        if (running && !finished) {
            seekResource(0);
            applyMenuState(submenuId, true);
        }
    }

    /**
     * The unsigned shift moves zeros in, so negative inputs also end; for example 0b1011 gives 3
     * and -1 gives 32.
     */
    private static int countBits(int n) {
        int count = 0;
        while (n != 0) {
            count += n & 1;
            n >>>= 1;
        }
        return count;
    }

    private static void resetPreservingState() {
        // running is saved before the reset and written back after it, so whatever the reset does
        // to the flag, the caller sees the value it had before.
        boolean wasRunning = running;
        seekAllResources();
        running = wasRunning;
    }

    private static void seekAllResources() {
        seekResource(0);
        seekResource(1);
    }

    /**
     * Decodes the bytes of a resource into one short array per record, in two passes over the same
     * data. Each record is an 8-byte header whose first byte is its type, followed by a payload
     * whose length depends on that type.
     */
    private static void processAnimData(int resIdx) {
        byte[] data = fixedSlot(resIdx);
        int frameCount = 0;
        int offset = 0;

        // Pass 1: parse headers to count frames
        while (offset < data.length) {
            // A type outside 201 to 213 counts as a header-only record, and the stream must end
            // exactly on a record boundary or the last record is read past the end.
            frameCount++;
            int type = data[offset] & 0xFF;
            offset += 8; // skip 8-byte header

            // Skip variable-length payload based on type
            switch (type) {
                // These payload lengths must match what pass 2 reads after readRecordHeader. For example,
                // 201 reads two shorts and six bytes (10), and 205 reads 1+2+2+5 bytes, 8 for four
                // shorts, 2 skipped and 1 more (21).
                case 201: offset += 10; break;
                case 202: offset += 11; break;
                case 203: offset += 15; break;
                case 204: offset += 21; break;
                case 205: offset += 21; break;
                case 206: offset += 13; break;
                case 207: offset += 17; break;
                case 208: offset += 2; break;
                case 209: offset += 18; break;
                case 210: offset += 6; break;
                case 211: offset += 2; break;
                case 212: offset += 2; break;
                case 213: offset += 19; break;
            }
        }

        // Allocate arrays
        animFrames00[resIdx] = new short[frameCount][];
        animFramesTiles[resIdx] = new short[frameCount][];

        // Pass 2: parse frame data
        offset = 0;
        for (int i = 0; i < frameCount; i++) {
            int type = data[offset] & 0xFF;
            // Each record array holds 5 slots plus spriteSizeFor(type) fields, so that size must
            // exceed the highest field index written for the type; type 204, for example, writes
            // field 21.
            int byteSize = 5 + spriteSizeFor(type);
            animFrames00[resIdx][i] = new short[byteSize];

            switch (type) {
                case 201:
                    // readRecordHeader fills the leading slots from the header and returns the offset
                    // just past it, and the type-specific fields start at index 5.
                    offset = readRecordHeader(data, offset, animFrames00[resIdx][i]);
                    animFrames00[resIdx][i][5] = (short) GameEngine.readShort(data, offset); offset += 2;
                    animFrames00[resIdx][i][6] = (short) GameEngine.readShort(data, offset); offset += 2;
                    animFrames00[resIdx][i][7] = (short) (data[offset++] & 0xFF);
                    animFrames00[resIdx][i][8] = (short) (data[offset++] & 0xFF);
                    animFrames00[resIdx][i][9] = (short) (data[offset++] & 0xFF);
                    animFrames00[resIdx][i][10] = (short) (data[offset++] & 0xFF);
                    animFrames00[resIdx][i][11] = (short) (data[offset++] & 0xFF);
                    animFrames00[resIdx][i][12] = (short) (data[offset++] & 0xFF);
                    break;
                case 202:
                    offset = readRecordHeader(data, offset, animFrames00[resIdx][i]);
                    animFrames00[resIdx][i][5] = (short) GameEngine.readShort(data, offset); offset += 2;
                    animFrames00[resIdx][i][6] = (short) GameEngine.readShort(data, offset); offset += 2;
                    animFrames00[resIdx][i][7] = (short) (data[offset++] & 0xFF);
                    animFrames00[resIdx][i][8] = (short) (data[offset++] & 0xFF);
                    animFrames00[resIdx][i][9] = (short) (data[offset++] & 0xFF);
                    animFrames00[resIdx][i][10] = (short) (data[offset++] & 0xFF);
                    animFrames00[resIdx][i][11] = (short) (data[offset++] & 0xFF);
                    animFrames00[resIdx][i][12] = (short) (data[offset++] & 0xFF);
                    animFrames00[resIdx][i][13] = (short) (data[offset++] & 0xFF);
                    break;
                case 203:
                    offset = readRecordHeader(data, offset, animFrames00[resIdx][i]);
                    animFrames00[resIdx][i][5] = (short) GameEngine.readShort(data, offset); offset += 2;
                    animFrames00[resIdx][i][6] = (short) GameEngine.readShort(data, offset); offset += 2;
                    animFrames00[resIdx][i][7] = (short) (data[offset++] & 0xFF);
                    animFrames00[resIdx][i][8] = (short) (data[offset++] & 0xFF);
                    animFrames00[resIdx][i][9] = (short) (data[offset++] & 0xFF);
                    animFrames00[resIdx][i][10] = (short) (data[offset++] & 0xFF);
                    animFrames00[resIdx][i][11] = (short) (data[offset++] & 0xFF);
                    animFrames00[resIdx][i][12] = (short) (data[offset++] & 0xFF);
                    animFrames00[resIdx][i][13] = (short) (data[offset++] & 0xFF);
                    animFrames00[resIdx][i][14] = (short) (data[offset++] & 0xFF);
                    animFrames00[resIdx][i][15] = (short) (data[offset++] & 0xFF);
                    animFrames00[resIdx][i][16] = (short) (data[offset++] & 0xFF);
                    animFrames00[resIdx][i][17] = (short) (data[offset++] & 0xFF);
                    break;
                case 205: {
                    offset = readRecordHeader(data, offset, animFrames00[resIdx][i]);
                    animFrames00[resIdx][i][5] = (short) (data[offset++] & 0xFF);
                    animFrames00[resIdx][i][6] = (short) GameEngine.readShort(data, offset); offset += 2;
                    animFrames00[resIdx][i][7] = (short) GameEngine.readShort(data, offset); offset += 2;
                    animFrames00[resIdx][i][8] = (short) (data[offset++] & 0xFF);
                    animFrames00[resIdx][i][9] = (short) (data[offset++] & 0xFF);
                    animFrames00[resIdx][i][10] = (short) (data[offset++] & 0xFF);
                    animFrames00[resIdx][i][11] = (short) (data[offset++] & 0xFF);
                    animFrames00[resIdx][i][12] = (short) (data[offset++] & 0xFF);
                    animFrames00[resIdx][i][13] = (short) GameEngine.readShort(data, offset); offset += 2;
                    animFrames00[resIdx][i][14] = (short) GameEngine.readShort(data, offset); offset += 2;
                    animFrames00[resIdx][i][15] = (short) GameEngine.readShort(data, offset); offset += 2;
                    animFrames00[resIdx][i][16] = (short) GameEngine.readShort(data, offset); offset += 2;
                    // Field 17 is forced to -1 and the two stored bytes at that position are
                    // skipped unread.
                    animFrames00[resIdx][i][17] = (short) -1;
                    offset += 2;
                    animFrames00[resIdx][i][18] = (short) (data[offset++] & 0xFF);
                    // Only while currentFrame is 44 or 28, field 5 values 4 and 5 are swapped for
                    // tiles taken from mode state. gameMode2 0 uses randomFirst and randomSecond,
                    // 3 uses monthIndex and dayIndex, and any other mode uses activeSide2 and
                    // animId.
                    if (currentFrame == 44 || currentFrame == 28) {
                        if (animFrames00[resIdx][i][5] == 4) {
                            if (gameMode2 == 0) animFrames00[resIdx][i][5] = mapLevelToTile(randomFirst);
                            else if (gameMode2 == 3) animFrames00[resIdx][i][5] = mapLevelToTile(monthIndex);
                            else animFrames00[resIdx][i][5] = mapLevelToTile(activeSide2);
                        } else if (animFrames00[resIdx][i][5] == 5) {
                            if (gameMode2 == 0) animFrames00[resIdx][i][5] = mapLevelToTile(randomSecond);
                            else if (gameMode2 == 3) animFrames00[resIdx][i][5] = mapLevelToTile(dayIndex);
                            else animFrames00[resIdx][i][5] = mapLevelToTile(animId);
                        }
                    }
                    // In bracket stage 4 the pair (11, 3) is rewritten to a tile taken from
                    // scoreTable2[0], with field 6 set to 7.
                    if (bracketStage == 4 && animFrames00[resIdx][i][5] == 11 && animFrames00[resIdx][i][6] == 3) {
                        animFrames00[resIdx][i][5] = mapLevelToTile(scoreTable2[0]);
                        animFrames00[resIdx][i][6] = 7;
                    }
                    // The checks below each see field 5 after the earlier rewrites, so a tile from
                    // mapLevelToTile that equals 1, 3 or 2 is rewritten again from the level
                    // tables for levelIndex.
                    if (animFrames00[resIdx][i][5] == 1) {
                        animFrames00[resIdx][i][8] = TileMap.SOUND_CHANNELS[levelIndex];
                    }
                    if (animFrames00[resIdx][i][5] == 3) {
                        animFrames00[resIdx][i][5] = TileMap.EFFECT_IDS[levelIndex];
                        animFrames00[resIdx][i][8] = TileMap.EFFECT_LOOPS[levelIndex];
                        animFrames00[resIdx][i][6] = TileMap.EFFECT_LOOPS[levelIndex];
                    }
                    if (animFrames00[resIdx][i][5] == 2) {
                        animFrames00[resIdx][i][5] = TileMap.SOUND_IDS[levelIndex];
                    }
                    // Marks the final value of field 5 as used, so that value must be a valid
                    // index into animFlags.
                    animFlags[animFrames00[resIdx][i][5]] = true;
                    break;
                }
                case 204:
                    offset = readRecordHeader(data, offset, animFrames00[resIdx][i]);
                    animFrames00[resIdx][i][5] = (short) GameEngine.readShort(data, offset); offset += 2;
                    animFrames00[resIdx][i][6] = (short) GameEngine.readShort(data, offset); offset += 2;
                    animFrames00[resIdx][i][7] = (short) (data[offset++] & 0xFF);
                    animFrames00[resIdx][i][8] = (short) GameEngine.readShort(data, offset); offset += 2;
                    animFrames00[resIdx][i][9] = (short) (data[offset++] & 0xFF);
                    // Fields 10 and 20 keep the byte's sign, while the other single-byte fields
                    // are read unsigned.
                    animFrames00[resIdx][i][10] = (short) data[offset++];
                    animFrames00[resIdx][i][11] = (short) (data[offset++] & 0xFF);
                    animFrames00[resIdx][i][12] = (short) (data[offset++] & 0xFF);
                    animFrames00[resIdx][i][13] = (short) (data[offset++] & 0xFF);
                    animFrames00[resIdx][i][14] = (short) GameEngine.readShort(data, offset); offset += 2;
                    animFrames00[resIdx][i][15] = (short) GameEngine.readShort(data, offset); offset += 2;
                    animFrames00[resIdx][i][16] = (short) GameEngine.readShort(data, offset); offset += 2;
                    animFrames00[resIdx][i][17] = (short) (data[offset++] & 0xFF);
                    // Field 19 is always 1 and field 18 is never written, so it stays 0 from the
                    // allocation.
                    animFrames00[resIdx][i][19] = 1;
                    animFrames00[resIdx][i][20] = (short) data[offset++];
                    animFrames00[resIdx][i][21] = (short) (data[offset++] & 0xFF);
                    // Field 9 is stored as read and then replaced by its entry in SlotMap.slotMap,
                    // so the raw byte must be a valid index into that table.
                    animFrames00[resIdx][i][9] = (short) SlotMap.slotMap[animFrames00[resIdx][i][9]];
                    break;
                case 206:
                    offset = readRecordHeader(data, offset, animFrames00[resIdx][i]);
                    animFrames00[resIdx][i][5] = (short) (data[offset++] & 0xFF);
                    animFrames00[resIdx][i][6] = (short) GameEngine.readShort(data, offset); offset += 2;
                    animFrames00[resIdx][i][7] = (short) GameEngine.readShort(data, offset); offset += 2;
                    animFrames00[resIdx][i][8] = (short) (data[offset++] & 0xFF);
                    animFrames00[resIdx][i][9] = (short) (data[offset++] & 0xFF);
                    animFrames00[resIdx][i][10] = (short) (data[offset++] & 0xFF);
                    animFrames00[resIdx][i][11] = (short) (data[offset++] & 0xFF);
                    animFrames00[resIdx][i][12] = (short) (data[offset++] & 0xFF);
                    animFrames00[resIdx][i][13] = (short) (data[offset++] & 0xFF);
                    animFrames00[resIdx][i][14] = (short) (data[offset++] & 0xFF);
                    animFrames00[resIdx][i][15] = (short) (data[offset++] & 0xFF);
                    break;
                case 207:
                    offset = readRecordHeader(data, offset, animFrames00[resIdx][i]);
                    // Fields 5 to 20 are signed bytes and only field 21 is unsigned, so field 5
                    // must be non-negative to index animFlags below.
                    animFrames00[resIdx][i][5] = data[offset++];
                    animFrames00[resIdx][i][6] = data[offset++];
                    animFrames00[resIdx][i][7] = data[offset++];
                    animFrames00[resIdx][i][8] = data[offset++];
                    animFrames00[resIdx][i][9] = data[offset++];
                    animFrames00[resIdx][i][10] = data[offset++];
                    animFrames00[resIdx][i][11] = data[offset++];
                    animFrames00[resIdx][i][12] = data[offset++];
                    animFrames00[resIdx][i][13] = data[offset++];
                    animFrames00[resIdx][i][14] = data[offset++];
                    animFrames00[resIdx][i][15] = data[offset++];
                    animFrames00[resIdx][i][16] = data[offset++];
                    animFrames00[resIdx][i][17] = data[offset++];
                    animFrames00[resIdx][i][18] = data[offset++];
                    animFrames00[resIdx][i][19] = data[offset++];
                    animFrames00[resIdx][i][20] = data[offset++];
                    animFrames00[resIdx][i][21] = (short) (data[offset++] & 0xFF);
                    animFlags[animFrames00[resIdx][i][5]] = true;
                    break;
                case 208:
                    offset = readRecordHeader(data, offset, animFrames00[resIdx][i]);
                    animFrames00[resIdx][i][5] = (short) (data[offset++] & 0xFF);
                    animFrames00[resIdx][i][6] = (short) (data[offset++] & 0xFF);
                    break;
                case 209:
                    offset = readRecordHeader(data, offset, animFrames00[resIdx][i]);
                    animFrames00[resIdx][i][5] = (short) (data[offset++] & 0xFF);
                    animFrames00[resIdx][i][6] = (short) GameEngine.readShort(data, offset); offset += 2;
                    animFrames00[resIdx][i][7] = (short) GameEngine.readShort(data, offset); offset += 2;
                    animFrames00[resIdx][i][8] = (short) (data[offset++] & 0xFF);
                    animFrames00[resIdx][i][9] = (short) (data[offset++] & 0xFF);
                    animFrames00[resIdx][i][10] = (short) (data[offset++] & 0xFF);
                    animFrames00[resIdx][i][11] = (short) (data[offset++] & 0xFF);
                    animFrames00[resIdx][i][12] = (short) (data[offset++] & 0xFF);
                    animFrames00[resIdx][i][13] = (short) (data[offset++] & 0xFF);
                    animFrames00[resIdx][i][14] = (short) (data[offset++] & 0xFF);
                    animFrames00[resIdx][i][15] = (short) GameEngine.readShort(data, offset); offset += 2;
                    animFrames00[resIdx][i][16] = (short) GameEngine.readShort(data, offset); offset += 2;
                    animFrames00[resIdx][i][17] = (short) (data[offset++] & 0xFF);
                    animFrames00[resIdx][i][18] = (short) (data[offset++] & 0xFF);
                    break;
                case 210:
                    offset = readRecordHeader(data, offset, animFrames00[resIdx][i]);
                    animFrames00[resIdx][i][5] = (short) (data[offset++] & 0xFF);
                    animFrames00[resIdx][i][6] = (short) GameEngine.readShort(data, offset); offset += 2;
                    animFrames00[resIdx][i][7] = (short) GameEngine.readShort(data, offset); offset += 2;
                    animFrames00[resIdx][i][8] = (short) (data[offset++] & 0xFF);
                    break;
                case 211:
                    offset = readRecordHeader(data, offset, animFrames00[resIdx][i]);
                    animFrames00[resIdx][i][5] = (short) (data[offset++] & 0xFF);
                    animFrames00[resIdx][i][6] = (short) (data[offset++] & 0xFF);
                    break;
                case 212:
                    offset = readRecordHeader(data, offset, animFrames00[resIdx][i]);
                    animFrames00[resIdx][i][5] = (short) (data[offset++] & 0xFF);
                    animFrames00[resIdx][i][6] = (short) (data[offset++] & 0xFF);
                    break;
                case 213:
                    offset = readRecordHeader(data, offset, animFrames00[resIdx][i]);
                    animFrames00[resIdx][i][5] = (short) GameEngine.readShort(data, offset); offset += 2;
                    animFrames00[resIdx][i][6] = (short) GameEngine.readShort(data, offset); offset += 2;
                    animFrames00[resIdx][i][7] = (short) GameEngine.readShort(data, offset); offset += 2;
                    animFrames00[resIdx][i][8] = (short) GameEngine.readShort(data, offset); offset += 2;
                    animFrames00[resIdx][i][9] = (short) GameEngine.readShort(data, offset); offset += 2;
                    animFrames00[resIdx][i][10] = (short) GameEngine.readShort(data, offset); offset += 2;
                    animFrames00[resIdx][i][11] = (short) GameEngine.readShort(data, offset); offset += 2;
                    animFrames00[resIdx][i][12] = (short) GameEngine.readShort(data, offset); offset += 2;
                    animFrames00[resIdx][i][13] = (short) GameEngine.readShort(data, offset); offset += 2;
                    animFrames00[resIdx][i][14] = (short) (data[offset++] & 0xFF);
                    break;
            }
        }

        // Runs after all patching, so the copies hold the level-specific values rather than the
        // raw stream.
        buildFrameCopies(resIdx);
    }

    /**
     * Updates the two channel flags once per call. While loadState is 2 both flags are simply
     * cleared, and otherwise an idle channel 0 with no active flag restarts playback through
     * refreshOnFocus. Any exception from the sound player is swallowed.
     */
    private static void updateFingerTimers() {
        try {
            if (loadState == 2) {
                for (int i = 0; i < 2; i++) {
                    fingerActive[i] = false;
                }
                return;
            }
            if (running && !SoundPlayer.isPlaying(0) && !fingerActive[0] && !finished) {
                refreshOnFocus();
            }
            for (int i = 0; i < 2; i++) {
                // A flag is cleared once its channel reports playing or its start time is more
                // than 500 ms old. For example, a start at 1000 ms clears the flag at the first
                // call after 1500 ms even if nothing played.
                if (fingerActive[i] && (SoundPlayer.isPlaying(i) || System.currentTimeMillis() > sfxStartTimes[i] + 500L)) {
                    fingerActive[i] = false;
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Walks the records backwards, taking each size again from element 0 through spriteSizeFor.
     * The inner arrays in animFramesTiles must not already exist, because every call allocates new
     * ones.
     */
    private static void buildFrameCopies(int index) {
        // Copy frame data into secondary cache
        for (int i = animFrames00[index].length - 1; i >= 0; i--) {
            int totalSize = 5 + spriteSizeFor(animFrames00[index][i][0]);
            animFramesTiles[index][i] = new short[totalSize];
            int j = totalSize - 1;
            while (j >= 0) {
                animFramesTiles[index][i][j] = animFrames00[index][i][j];
                j--;
            }
        }
    }

    /** Releases the sound player and clears the running flag. */
    private static void releaseSoundAndStop() {
        // running is cleared even when release throws, because the exception is caught first.
        try {
            SoundPlayer.release();
        } catch (Exception ignored) {
        }
        running = false;
    }
}
