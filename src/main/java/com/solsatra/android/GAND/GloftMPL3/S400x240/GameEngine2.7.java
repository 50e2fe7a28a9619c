/*
 * Static rendering, sound and UI-state helpers that extend GameEngine and share one set of static
 * fields. drawPerspectivePlane and buildMipmap do per-pixel fixed-point work into ARGB buffers.
 * drawRecord and drawSpriteElement draw sprite records, saving and then restoring the palette and
 * clip they change. playSound gives out two effect slots by priority and time. The list, menu,
 * screen and scene setters change selection state that other routines read. loadScene must run
 * before drawRecord reads layers and activeRecords, and initList allocates itemFlags before
 * setFocusMarkers, clearFlags or setCommand touch it.
 */
package com.solsatra.android.GAND.GloftMPL3.S400x240;

import javax.microedition.wrapper.Graphics;


public final class GameEngine2
        extends GameEngine
        implements FixedPointConstants, MathConstants, MapConstants, LayoutConstants {
    static int gameMode;
    static byte[] packedData;
    static boolean dirty;
    static int activeSide;
    private static int difficulty;
    private static boolean isLoading;
    private static int[] cursorPos;
    private static int[] levelIds;
    private static int[] itemFlags;
    private static int selectedIndex;
    private static int selectedIndex2;
    private static int activeSlot;
    private static int scrollOffset;
    private static int itemCount2;
    private static int visibleCount;
    private static boolean canScroll;
    private static int menuId;
    private static String messageText;
    private static int frameDelay;
    private static int prevScreen;
    private static int gameMode3;
    private static long elapsed;
    private static int focusIndex2;
    private static boolean flipped;
    private static int scaleX;
    private static int scaleY;
    private static boolean drawing;
    private static Graphics offscreenTarget;
    private static int animTick;
    private static int[][] entries;
    private static int highlightRowA;
    private static int downRow;
    private static int commandId;
    private static SpriteRenderer[] animSprites;
    /**
     * Bookkeeping for the two effect slots that playSound uses, indexed 0 and 1: fingerOffsets
     * holds the sound id, fingerPositions the priority value, fingerActive whether the slot was
     * claimed, and sfxStartTimes when it started.
     */
    private static int[] fingerOffsets = new int[2];
    private static int[] fingerPositions = new int[2];
    private static boolean[] fingerActive = new boolean[2];
    private static long[] sfxStartTimes = new long[2];
    /**
     * Time of the last sound that got past the throttle in playSound; -1 lets the first call
     * through.
     */
    private static long lastSfxTime = -1L;
    private static int[] dimensions = {2, 376};
    private static int[] scaleLimits = {32768};
    private static short[][][] frameData;
    static SpriteRenderer[] sprites;
    private static short[][] activeRecords;
    private static SoundPlayer[] layers;
    private static SoundPlayer[] backLayers;
    private static int focusIndex;
    private static int currentBank;
    private static int curSoftKey;
    private static int anchorRow;
    private static int anchorCol;
    private static int markZ;
    private static boolean active;
    private static boolean finished;
    private static boolean[] dirtyFlags;
    private static int[] gridPos;
    static int currentScreen;
    /**
     * Four ints per slot, starting at index slot << 2; setSlotPair writes the first two of each
     * group.
     */
    private static int[] activeMasks;
    private static int[][] eventArgs;
    private static int hitCount;
    private static int[] clipRect;
    static int[] slotStates;
    private static int[] menuItemTypes;
    private static String[] menuLabels;
    private static int[] menuWidths;
    private static int[] menuFlags;
    private static int[] menuTargets;
    private static int menuCount;

    // Draws a pulsing soft-edged band from (px, py) to (vx, vy) in 14-bit fixed point,
    // block by block; alpha fades from startFlag to endFlag along the band when they differ.
    private static void drawPerspectivePlane(
            int px, int py, int vx, int vy,
            int color,
            int startFlag, int endFlag, int baseThickness
    ) {
        // Phase of a 2640 ms cycle as a 14-bit fraction; for example, 1320 ms into the cycle gives
        // (1320 << 14) / 2640 = 8192, which is 0.5.
        int phase = ((int) System.currentTimeMillis() % 2640 << 14) / 2640;
        // Thickness is baseThickness plus half the rounded sine of (FIX_QUARTER - phase), plus
        // 12288 (0.75 px), so the band swells and shrinks once per cycle.
        int thickness = baseThickness + (
                (int) (((long) GameEngine.sineFixed(GameEngine.FIX_QUARTER - phase) << 13) + 8192L >> 14) + 12288
        );
        int deltaX = vx - px;
        int deltaY = vy - py;
        int length = GameEngine.hypotFixed(deltaX, deltaY);
        // Segments shorter than 4096, a quarter pixel, draw nothing.
        if (length >= 4096) {
            // One branch reverses the direction vector. The other moves the anchor (vx, vy) to
            // (px, py) and swaps the alpha ends. All per-pixel distances are measured from that
            // anchor.
            if (vx < px) {
                deltaY = -deltaY;
                deltaX = -deltaX;
            } else {
                vx = px;
                int swapAlpha = startFlag;
                startFlag = endFlag;
                endFlag = swapAlpha;
                int swapY = py;
                py = vy;
                vy = swapY;
            }
            // Scratch pixel buffer, refilled for every block and blitted before the next block
            // overwrites it.
            int[] pixels = SpriteRenderer.acquireBuffer((int[]) null);
            // 8796093022208 is 2^43, and halving with rounding gives 2^42 / length, a reciprocal
            // with 28 fraction bits per pixel. For length 10 px (163840) it is 26843546, about
            // 2^28 / 10.
            long invLength = 8796093022208L / length + 1L >> 1;
            // dirX and dirY form the unit direction with 28 fraction bits; a horizontal 10 px
            // segment gives dirX = 10 * 26843546 ≈ 2^28 and dirY = 0.
            long dirX = deltaX * invLength + 8192L >> 14;
            long dirY = deltaY * invLength + 8192L >> 14;
            long negDirY = -dirY;
            int blockHeight;
            int stepY;
            int stepX;
            int blockCount;
            int blockWidth;
            int blockY;
            int blockX;
            // 491520 is 30 px in 14-bit units; segments up to that length are covered by one
            // block.
            if (length <= 491520) {
                // Short band: a single block covering the whole segment
                long thick = thickness;
                // Thickness is projected on each axis and brought from 28-bit to whole pixels by
                // the chained rounded shifts. One extra pixel leaves room for the fade beyond the
                // edge.
                int padX = (int) ((dirY * thick + 8192L >> 14) + 8192L >> 14) + 8192 >> 14;
                int marginX = (padX < 0 ? -padX : padX) + 1;
                int marginY = (int) ((dirX * thick + 8192L >> 14) + 8192L >> 14) + 8192 >> 14;
                if (marginY < 0) {
                    marginY = -marginY;
                }
                marginY++;
                if (deltaX < 0) {
                    deltaX = -deltaX;
                }
                deltaX += 8192;
                // The block spans the segment's x extent plus a margin on both sides; for example,
                // deltaX 10 px with marginX 2 gives 10 + 4 + 1 = 15 columns.
                blockWidth = (deltaX >> 14) + (marginX << 1) + 1;
                if (deltaY < 0) {
                    deltaY = -deltaY;
                }
                deltaY += 8192;
                blockHeight = (deltaY >> 14) + (marginY << 1) + 1;
                blockY = vy - ((py < vy ? (vy - py + 8192 >> 14) + marginY : marginY) << 14);
                stepY = 0;
                stepX = 0;
                blockCount = 1;
                blockX = vx - (marginX << 14);
            } else {
                // Long band: a row of blocks stepping along the major axis
                if ((deltaX < 0 ? -deltaX : deltaX) > (deltaY < 0 ? -deltaY : deltaY)) {
                    long thick = thickness;
                    long spanAcross = dirY * thick + 8192L >> 14;
                    // The block width comes from the thickness projected by dirY; any value of 4
                    // or less becomes 4.
                    blockWidth = (int) ((spanAcross < 0L ? -spanAcross : spanAcross) + 8192L >> 14) + 8192 >> 14;
                    if (blockWidth <= 4) {
                        blockWidth = 4;
                    }
                    long spanAlong = thick * dirX + 8192L >> 14;
                    long cross = blockWidth * dirY;
                    // The height covers twice the line's rise across one block, plus the projected
                    // thickness, plus 3 px.
                    blockHeight = ((int) ((cross < 0L ? -cross : cross) * 2L
                            + (spanAlong < 0L ? -spanAlong : spanAlong) + 8192L >> 14) + 8192 >> 14) + 3;
                    // This counts the blocks needed to cover |deltaX|, adds extra blocks for the
                    // slanted ends, and then adds 1.
                    blockCount = ((deltaX < 0 ? -deltaX : deltaX) / blockWidth
                            + (int) ((dirY < 0L ? -dirY : dirY) + 8192L >> 14) * 2 + 8192 >> 14) + 1;
                    // Each block moves one block width in the sign of dirX, and by the slope
                    // dirY/dirX times that step in y, so the blocks follow the line.
                    stepX = (blockWidth << 14) * (dirX < 0L ? -1 : 1);
                    stepY = (int) ((long) (int) ((dirY << 14 << 1) / dirX + 1L >> 1) * stepX + 8192L >> 14);
                } else {
                    // Mirror of the x-major case, with the roles of x and y swapped.
                    long thick = thickness;
                    long spanAcross = dirX * thick + 8192L >> 14;
                    blockHeight = (int) ((spanAcross < 0L ? -spanAcross : spanAcross) + 8192L >> 14) + 8192 >> 14;
                    if (blockHeight <= 4) {
                        blockHeight = 4;
                    }
                    long spanAlong = dirY * thick + 8192L >> 14;
                    long cross = blockHeight * dirX;
                    blockWidth = ((int) ((cross < 0L ? -cross : cross) * 2L
                            + (spanAlong < 0L ? -spanAlong : spanAlong) + 8192L >> 14) + 8192 >> 14) + 3;
                    blockCount = ((deltaY < 0 ? -deltaY : deltaY) / blockHeight
                            + (int) ((dirX < 0L ? -dirX : dirX) + 8192L >> 14) * 2 + 8192 >> 14) + 1;
                    stepY = (dirY < 0L ? -1 : 1) * (blockHeight << 14);
                    stepX = (int) ((long) (int) ((dirX << 14 << 1) / dirY + 1L >> 1) * stepY + 8192L >> 14);
                }
                // Long-band blocks start centred on the anchor.
                blockX = vx - (blockWidth << 14) / 2;
                blockY = vy - (blockHeight << 14) / 2;
            }
            int halfLength = length / 2;
            int halfThickness = thickness / 2;
            long halfLengthFixed = (long) halfLength << 14;
            long halfThicknessFixed = (long) halfThickness << 14;
            // When both ends are equal, only the two edge fades shape the alpha.
            if (endFlag == startFlag) {
                int block = 0;
                while (block < blockCount) {
                    int cellX = blockX + 8192 >> 14;
                    int cellY = blockY + 8192 >> 14;
                    // along is the projection of (cell - anchor) on the direction minus half the
                    // length, in 28-bit units, so |along| - halfLength is the distance past either
                    // end.
                    long along = -((vx - (cellX << 14)) * dirX + 8192L >> 14)
                            - ((vy - (cellY << 14)) * dirY + 8192L >> 14) - halfLengthFixed;
                    // across is the projection on the perpendicular (-dirY, dirX), the distance
                    // from the centre line.
                    long across = -((vx - (cellX << 14)) * negDirY + 8192L >> 14)
                            - ((vy - (cellY << 14)) * dirX + 8192L >> 14);
                    for (int row = 0; row < blockHeight; row++) {
                        int rowOffset = row * blockWidth;
                        for (int col = 0; col < blockWidth; col++) {
                            // The overshoot is converted to 14-bit and clamped to 0..16383, then
                            // >> 6 maps it to 0..255. Coverage is full inside the band and falls
                            // to zero one pixel outside.
                            int alongDist = (int) ((along < 0L ? -along : along) - halfLengthFixed + 8192L >> 14);
                            int clampedAlong = alongDist < 0 ? 0 : alongDist > 16383 ? 16383 : alongDist;
                            int acrossDist = (int) ((across < 0L ? -across : across) - halfThicknessFixed + 8192L >> 14);
                            if (acrossDist < 0) {
                                acrossDist = 0;
                            } else if (acrossDist > 16383) {
                                acrossDist = 16383;
                            }
                            // The product of the along and across fades is shifted into the alpha
                            // byte, and the colour fills the low bits.
                            pixels[col + rowOffset] = (255 - ((acrossDist & 0x3fff) >> 6))
                                    * (255 - ((clampedAlong & 0x3fff) >> 6)) << 16 | color;
                            // Moving one column right changes along by dirX and across by -dirY,
                            // which replaces a new projection for every pixel.
                            along += dirX;
                            across += negDirY;
                        }
                        // At the end of a row, the blockWidth column steps are undone and the
                        // projections move one row down.
                        along += dirY - blockWidth * dirX;
                        across += dirX - blockWidth * negDirY;
                    }

                    // The block is blitted at its whole-pixel corner, with blockWidth as the
                    // scanline stride.
                    GameEngine.drawPixels(
                            GameEngine.screenGraphics, pixels, 0, blockWidth, cellX, cellY, blockWidth,
                            blockHeight, true, true, 0, -1, true
                    );
                    // The next block starts one step further along the line.
                    blockY += stepY;
                    block++;
                    blockX += stepX;
                }
            } else {
                // These are the changes in 14-bit alpha per pixel in x and y: (startFlag -
                // endFlag) / length times each direction component. For example, ends 255 and 0 on
                // a horizontal 10 px band give about 25.5 per column, scaled by 16384.
                int alphaStepX = (int) (((int) (8192L + dirX >> 14) * (startFlag - endFlag) * invLength
                        + 8192L >> 14) + 8192L >> 14);
                int alphaStepY = (int) (((int) (8192L + dirY >> 14) * (startFlag - endFlag) * invLength
                        + 8192L >> 14) + 8192L >> 14);
                int block = 0;
                while (block < blockCount) {
                    int cellX = blockX + 8192 >> 14;
                    int cellY = blockY + 8192 >> 14;
                    long along = -((vx - (cellX << 14)) * dirX + 8192L >> 14)
                            - ((vy - (cellY << 14)) * dirY + 8192L >> 14) - halfLengthFixed;
                    long across = -((vx - (cellX << 14)) * negDirY + 8192L >> 14)
                            - ((vy - (cellY << 14)) * dirX + 8192L >> 14);
                    // Alpha at the block's corner is endFlag at the anchor plus the offset
                    // projected with the per-pixel steps.
                    int alpha = (endFlag << 14) + (-(int) ((long) (vx - (cellX << 14)) * alphaStepX + 8192L >> 14)
                            - (int) ((long) (vy - (cellY << 14)) * alphaStepY + 8192L >> 14));
                    for (int row = 0; row < blockHeight; row++) {
                        int rowOffset = row * blockWidth;
                        for (int col = 0; col < blockWidth; col++) {
                            int alongDist = (int) ((along < 0L ? -along : along) - halfLengthFixed + 8192L >> 14);
                            int clampedAlong = alongDist < 0 ? 0 : alongDist > 16383 ? 16383 : alongDist;
                            int acrossDist = (int) ((across < 0L ? -across : across) - halfThicknessFixed + 8192L >> 14);
                            int clampedAcross = acrossDist < 0 ? 0 : acrossDist > 16383 ? 16383 : acrossDist;
                            int clampedAlpha;
                            // Alpha is clamped to 0..255 << 14, which is 4177920.
                            if (alpha < 0) {
                                clampedAlpha = 0;
                            } else if (alpha > 4177920) {
                                clampedAlpha = 4177920;
                            } else {
                                clampedAlpha = alpha;
                            }
                            // Adding 8192 rounds the >> 14 that follows.
                            clampedAlpha += 8192;
                            // The alpha byte is alpha * (256 - alongFade) * (256 - acrossFade) >>
                            // 16. At full coverage this is 255 * 256 * 256 << 8 = 255 << 24.
                            pixels[col + rowOffset] = (clampedAlpha >> 14) * (256 - ((clampedAlong & 0x3fff) >> 6))
                                    * (256 - ((clampedAcross & 0x3fff) >> 6)) << 8 & ~0xffffff | color;
                            along += dirX;
                            across += negDirY;
                            alpha += alphaStepX;
                        }
                        along += dirY - blockWidth * dirX;
                        across += dirX - blockWidth * negDirY;
                        // At the end of a row, alpha is reset the same way as along and across.
                        alpha += alphaStepY - blockWidth * alphaStepX;
                    }

                    GameEngine.drawPixels(
                            GameEngine.screenGraphics, pixels, 0, blockWidth, cellX, cellY, blockWidth,
                            blockHeight, true, true, 0, -1, true
                    );
                    blockY += stepY;
                    block++;
                    blockX += stepX;
                }
            }
        }
    }

    /**
     * Stores a pair of slots in gridPos and either commits it now or marks the active side for a
     * later commit.
     */
    private static void setSlotPair(int first, int second, boolean deferred) {
        // On side 1, when slotStates[1] is -1 in mode 1, the pair is stored reversed.
        if (activeSide == 1 && slotStates[activeSide] == -1 && gameMode == 1) {
            int swap = first;
            first = second;
            second = swap;
        }
        gridPos[0] = first;
        gridPos[1] = second;
        flipped = false;
        // A deferred call only sets dirtyFlags[activeSide]; showConfirmPrompt is not called here.
        if (deferred) {
            dirtyFlags[activeSide] = true;
        } else {
            showConfirmPrompt();
        }
        // The masks are written after the commit. For example, first = 2 sets indices 8 and 9 to
        // 254, and the second slot's pair gets 65024, which is 254 << 8.
        activeMasks[first << 2] = 254;
        activeMasks[second << 2] = 65024;
        activeMasks[(first << 2) + 1] = 254;
        activeMasks[(second << 2) + 1] = 65024;
    }

    /**
     * Plays an effect on one of two slots. A lower priority value takes precedence, and the slot's
     * id, priority and start time are recorded.
     */
    private static void playSound(int channel, int soundId, boolean looping, int priority) {
        int loopFlag = 0;
        // Sounds 13 and 14 on channel 1 are not restarted within 500 ms
        if (lastSfxTime == -1L || channel != 1
                || soundId != 13 && soundId != 14
                || System.currentTimeMillis() - lastSfxTime >= 500L) {
            lastSfxTime = System.currentTimeMillis();
            // Nothing plays when difficulty is 2 or the sound id is negative.
            if (difficulty != 2 && soundId >= 0) {
                try {
                    // For a nonzero channel, the search goes from that channel up to slot 1 for
                    // one that is neither playing nor claimed in fingerActive; a channel of 2 or
                    // more never finds one.
                    if (channel != 0) {
                        int slot = channel;
                        while (true) {
                            if (slot >= 2) {
                                slot = -1;
                                break;
                            }
                            if (!SoundPlayer.isPlaying(slot) && !fingerActive[slot]) {
                                break;
                            }
                            slot++;
                        }
                        // Otherwise the slot whose stored priority is strictly greater than the
                        // request is taken, the largest such value winning. For example, request 2
                        // against stored 3 and 5 takes the slot holding 5; if none is greater,
                        // nothing plays.
                        if (slot == -1) {
                            // No free slot: take the one holding the highest priority value
                            int highest = priority;
                            for (; channel < 2; channel++) {
                                if (fingerPositions[channel] > highest) {
                                    highest = fingerPositions[channel];
                                    slot = channel;
                                }
                            }
                        }
                        if (slot != -1) {
                            SoundPlayer.stopSlot(slot);
                            // The loop argument is 0 when looping and 1 for a single play; volume
                            // is always 100.
                            SoundPlayer.playSample(slot, soundId, looping ? 0 : 1, 100, priority);
                            fingerOffsets[slot] = soundId;
                            fingerPositions[slot] = priority;
                            fingerActive[slot] = true;
                            sfxStartTimes[slot] = System.currentTimeMillis();
                        }
                        return;
                    }
                    // Channel 0 restarts only for priority 1, an idle and unclaimed slot, or a
                    // stored priority value greater than the request.
                    if (priority == 1 || !SoundPlayer.isPlaying(channel) && !fingerActive[channel]
                            || fingerPositions[channel] > priority) {
                        SoundPlayer.stopSlot(channel);
                        // loopFlag is 0, so this matches the argument used for the other channels.
                        SoundPlayer.playSample(channel, soundId, !looping ? 1 : loopFlag, 100, priority);
                        fingerOffsets[channel] = soundId;
                        fingerPositions[channel] = priority;
                        fingerActive[channel] = true;
                        sfxStartTimes[channel] = System.currentTimeMillis();
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Draws the text for col inside the record's box. Fields 2 and 3 give the position (offset by
     * anchor and animArg), 5 and 6 the size, 7 the font sprite, 9 the alignment and 10 the
     * palette.
     */
    private static void drawSpriteElement(int col, int x, short[] y, int anchor, int animArg) {
        int textAnchor = 2;
        String text = formatItemName(col);
        short alignX = y[9];
        int drawX = y[2] + anchor;
        int drawY = y[3] + animArg;
        short width = y[5];
        short height = y[6];
        short alignY = y[9];
        short fontIndex = y[7];
        short palette = y[10];
        // Both switches read y[9], so one value aligns both axes: 0 uses the top and left edges, 1
        // offsets by half the size, 2 by the full size. For example, height 20 with alignment 1
        // adds 10 to drawY.
        switch (alignY) {
            case 0:
                textAnchor = 16;
                break;
            case 1:
                drawY += height >> 1;
                break;
            case 2:
                textAnchor = 32;
                drawY += height;
                break;
            // An unknown alignment puts that coordinate at 0.
            default:
                drawY = 0;
                textAnchor = 0;
                break;
        }
        switch (alignX) {
            case 0:
                textAnchor |= 4;
                break;
            case 1:
                textAnchor |= 1;
                drawX += width >> 1;
                break;
            case 2:
                textAnchor |= 8;
                drawX += width;
                break;
            default:
                drawX = 0;
                break;
        }
        // The font sprite is shared, so its palette is saved here and restored after drawing.
        int previousPalette = animSprites[fontIndex].getCurrentLayer();
        if (palette >= 0) {
            animSprites[fontIndex].setCurrentLayer(palette);
        }
        // With no text, a red rectangle the size of the element is drawn instead.
        if (text == null) {
            GameEngine.screenGraphics.setColor(0xFF0000);
            GameEngine.drawRectClipped(GameEngine.screenGraphics, drawX, drawY, width, height);
        } else {
            animSprites[fontIndex].drawTextAt(GameEngine.screenGraphics, text, drawX, drawY, textAnchor);
        }
        animSprites[fontIndex].setCurrentLayer(previousPalette);
    }

    /**
     * Sets the high-bit marker on itemFlags[11] and element 36's state 19 to 0, as setFocusMarkers
     * does, then records the command id and key.
     */
    private static void setCommand(int levelId, String cmdKey) {
        itemFlags[11] |= 0x80000000;
        setFrameValue(menuId, 36, 19, 0);
        commandId = levelId;
        messageText = cmdKey;
        // Extra items appear only while animTick is nonzero: 77 also sets element 4's state 8 and
        // shows item 16, and 78 shows item 17.
        if (animTick != 0) {
            if (levelId == 77) {
                setFrameValue(levelId, 4, 8, 1);
                refreshFlags(new int[]{16});
            } else if (commandId == 78) {
                refreshFlags(new int[]{17});
            }
        }
    }

    /**
     * Appends a type-2 entry with width 2000, flag 1 and target -1 whatever arguments are passed.
     * From the ninth call on, entries are silently dropped.
     */
    private static void addMenuItem(int slot, String labelText, int width) {
        if (menuCount < 8) {
            menuItemTypes[menuCount] = 2;
            menuLabels[menuCount] = labelText;
            menuWidths[menuCount] = 2000;
            menuFlags[menuCount] = 1;
            menuTargets[menuCount] = -1;
            menuCount++;
        }
    }

    /**
     * Marks items by setting the sign bit of itemFlags and state 19 to 0. clearFlags undoes both,
     * with mask 0x7fffffff and state 1, and resets focusIndex2.
     */
    private static void setFocusMarkers(int focus, String text, int fontSize, int[] fontChars, int[] typeOffsets) {
        for (int i = 0; i < fontChars.length; i++) {
            itemFlags[fontChars[i]] |= 0x80000000;
        }

        for (int k = 0; k < typeOffsets.length; k++) {
            setFrameValue(fontSize, typeOffsets[k], 19, 0);
        }

        focusIndex2 = focus;
        messageText = text;
    }

    /**
     * frameDelay is set before each updateState call. f2 advances the old screen before the
     * switch. f1 advances after it, and runs a second pass only if currentScreen is still
     * screenId. The delay always ends at 40.
     */
    private static void setScreen(int screenId, boolean f1, boolean f2) {
        if (f2) {
            frameDelay = 30;
            updateState();
        }

        gameMode3 = 1;
        prevScreen = currentScreen;
        currentScreen = screenId;
        elapsed = 0L;
        if (f1) {
            frameDelay = 0;
            updateState();
            if (currentScreen == screenId) {
                frameDelay = 10;
                updateState();
            }
        }

        frameDelay = 40;
    }

    /**
     * Resets scene state and, for bank cnt, binds a layer and adds a hit entry for each record
     * tagged 207.
     */
    private static void loadScene(int charOffset, int[] colLen, int cnt) {
        resetEntries();
        focusIndex = -1;
        active = true;
        finished = false;
        currentBank = cnt;
        curSoftKey = -1;
        allocateRouteBuffers(colLen);
        for (int k1 = 0; k1 < frameData[cnt].length; k1++) {
            // Only records whose first value is 207 are used, and record[18] picks their slot.
            if (frameData[cnt][k1][0] == 207) {
                short slot = frameData[cnt][k1][18];
                short[] record = frameData[cnt][k1];
                short recordX = record[2];
                short recordY = record[3];
                activeRecords[slot] = record;
                // A record[19] of -2 is passed on as -1.
                if (activeRecords[slot][19] == -2) {
                    loadRecordAt(slot, activeRecords[slot], 6, -1);
                } else {
                    loadRecordAt(slot, activeRecords[slot], 6, activeRecords[slot][19]);
                }

                int[] bounds = new int[4];
                short frame = record[6];
                // The frame rect comes back as two corners and is turned into width and height;
                // for example, x from 10 to 50 gives width 40.
                layers[slot].bank.drawIndexedEntry(bounds, frame, 0, recordX, recordY, 0);
                bounds[2] -= bounds[0];
                bounds[3] -= bounds[1];
                int[] entry = new int[9];
                entry[0] = bounds[0];
                entry[1] = bounds[1];
                entry[2] = bounds[2];
                entry[3] = bounds[3];
                entry[4] = 0;
                entry[5] = slot;
                entry[7] = -1;
                entry[6] = charOffset;
                // When no entry is free, the hit rectangle is dropped.
                int freeEntry = findFreeEntry();
                if (freeEntry >= 0) {
                    entries[freeEntry] = entry;
                }
            }
        }

        highlightRowA = -1;
        downRow = -1;
        anchorRow = -1;
        anchorCol = -1;
        markZ = -1;
        selectedIndex = -1;
    }

    /**
     * Loads a list's items into itemFlags and places the cursor. cursorPos is kept across calls,
     * so a list id restores its last position.
     */
    private static void initList(int arrayItem, int[] objEntries, int part2, boolean hFlag) {
        if (cursorPos == null) {
            cursorPos = new int[9];
        }

        // itemFlags holds 20 values, which limits how many entries it can take.
        if (itemFlags == null) {
            itemFlags = new int[20];
        }

        levelIds = objEntries;
        itemCount2 = objEntries.length;
        canScroll = hFlag;
        for (int i = 0; i < itemCount2; i++) {
            itemFlags[i] = objEntries[i];
        }

        scrollOffset = 0;
        visibleCount = part2;
        // A negative arrayItem starts at row 0.
        selectedIndex = arrayItem < 0 ? 0 : cursorPos[arrayItem];
        selectedIndex2 = -1;
        activeSlot = -1;
        if (selectedIndex > itemCount2) {
            selectedIndex = 0;
        }

        // Scrolls so the selection is the last visible row; for example, 5 visible with selection
        // 7 gives offset 3, showing rows 3 to 7.
        if (selectedIndex > visibleCount - 1) {
            scrollOffset = selectedIndex - (visibleCount - 1);
        }
    }

    private static void clearFlags(int slot, int[] avCount, int[] nextLevel) {
        for (int j = 0; j < avCount.length; j++) {
            itemFlags[avCount[j]] &= 0x7fffffff;
        }

        for (int k = 0; k < nextLevel.length; k++) {
            setFrameValue(slot, nextLevel[k], 19, 1);
        }

        focusIndex2 = -1;
    }

    private static void loadRecord(int slot, short[] record) {
        loadRecordAt(slot, record, 6, -1);
    }

    /**
     * An existing layer is reused only when it is already bound to the record's sprite; in every
     * case the frame from record[6] is set.
     */
    private static void loadRecordAt(int ptr, short[] record, int world, int li) {
        if (layers[ptr] == null || layers[ptr].bank != sprites[record[5]]) {
            layers[ptr] = new SoundPlayer(sprites[record[5]], 0, 0);
        }

        layers[ptr].setSequence(record[6], li);
    }

    /**
     * Draws one record: field 5 is the sprite, 6 the frame, 17 the layer, 10 a visible flag, and 8
     * and 9 an optional palette.
     */
    private static void drawRecord(int li, short[] record, int t, int tag, boolean useLayers) {
        short spriteIndex = record[5];
        short frame = record[6];
        short layerIndex = record[17];
        SpriteRenderer sprite = sprites[spriteIndex];
        if (sprite != null && record[10] != 0) {
            int previousPalette = sprite.getCurrentLayer();
            if (record[9] == 1) {
                sprite.setCurrentLayer(record[8]);
            }

            int[] savedClip;
            // Frames 1 and 2 of sprite 8 are clipped to clipRect, and the previous clip is kept
            // for restoring.
            if (spriteIndex == 8 && (frame == 1 || frame == 2)) {
                savedClip = new int[]{
                        GameEngine.getClipX(GameEngine.screenGraphics),
                        GameEngine.getClipY(GameEngine.screenGraphics),
                        GameEngine.getClipWidth(GameEngine.screenGraphics),
                        GameEngine.getClipHeight(GameEngine.screenGraphics)
                };
                GameEngine.fillRect(GameEngine.screenGraphics, clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
            } else {
                savedClip = null;
            }

            Graphics target = GameEngine.screenGraphics;
            // While drawing offscreen, output goes to offscreenTarget. Otherwise records 5 and 7
            // are skipped while hitCount is 0.
            if (drawing) {
                target = offscreenTarget;
            } else if (hitCount == 0 && (li == 5 || li == 7)) {
                sprite.setCurrentLayer(previousPalette);
                return;
            }

            // A record with neither frame nor layer is refreshed, and both values are read again.
            if (frame < 0 && layerIndex < 0) {
                initScriptSprites(li);
                frame = record[6];
                layerIndex = record[17];
            }

            // Without a layer, the frame is painted directly at the record's position.
            if (layerIndex < 0) {
                sprite.drawItemTransformed(target, frame, record[2], record[3], 0, 0, 0);
            } else {
                SoundPlayer layer;
                if (useLayers) {
                    layer = layers[layerIndex];
                } else {
                    layer = backLayers[layerIndex];
                    // A missing back layer triggers a refresh, after which the index is read
                    // again.
                    if (layer == null) {
                        initScriptSprites(li);
                        short refreshedIndex = record[17];
                        layer = backLayers[refreshedIndex];
                    }
                }

                short layerX = record[2];
                short layerY = record[3];
                // The record position is copied into the layer's gain and pan before apply().
                layer.gain = layerX;
                layer.pan = layerY;
                layer.apply();
            }

            // Some sprite-12 frames also draw a board or selection marker, except on menus 12 and
            // 13.
            if (spriteIndex == 12 && menuId != 13 && menuId != 12) {
                if (frame == 33) {
                    drawBoard(GameEngine.screenGraphics, 0);
                } else if (frame == 37) {
                    drawBoard(GameEngine.screenGraphics, 1);
                } else if (frame == 32) {
                    drawSelectionMarker(GameEngine.screenGraphics, 0);
                } else if (frame == 36) {
                    drawSelectionMarker(GameEngine.screenGraphics, 1);
                }
            }

            // The palette and clip are put back so later draws are unaffected.
            sprite.setCurrentLayer(previousPalette);
            if (savedClip != null) {
                GameEngine.fillRect(target, savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
            }
        }
    }

    // Builds a double-size, bilinearly filtered copy of the sprite's first frame into eventArgs[index].
    private static void buildMipmap(SpriteRenderer sprite, int index) {
        // Source ARGB pixels of frame 0 in the current palette.
        int[] source = ((int[][][]) sprite.getLayers())[sprite.getCurrentLayer()][0];
        int width = sprite.frameWidths[0] & 0xFFFF;
        int height = sprite.frameHeights[0] & 0xFFFF;
        scaleX = width;
        scaleY = height;
        // The output is 2w by 2h, but only the first 2w-2 columns and 2h-2 rows are filled, so the
        // right and bottom neighbour reads stay inside the source. The rest stays zero.
        eventArgs[index] = new int[width * height << 1 << 1];
        int columns = (width << 1) - 2;
        int rows = (height << 1) - 2;
        int stride = width << 1;
        for (int row = 0; row < rows; row++) {
            // Weights are 0 or 128 of 256. Even rows and columns copy a source pixel, and odd ones
            // average it with the next one. For example, row 1, column 1 gives each of four pixels
            // 128 * 128 = 16384 of 65536, a quarter each.
            int weightBottom = row % 2 * 256 / 2;
            int weightTop = 256 - weightBottom;
            int sourceIndex = row / 2 * width;
            int subColumn = 0;
            for (int col = 0; col < columns; col++) {
                int weightRight = subColumn * 256 / 2;
                int weightLeft = 256 - weightRight;
                int topLeft = source[sourceIndex];
                int topRight = source[sourceIndex + 1];
                int bottomLeft = source[sourceIndex + width];
                int bottomRight = source[sourceIndex + width + 1];
                // Each channel's weights total 65536: blue is shifted down 16, alpha is shifted up
                // 8 into the top byte, red already sits in bits 16 to 23, and green is shifted
                // down 8.
                eventArgs[index][row * stride + col] = (weightRight * (bottomRight & 0xff) * weightBottom
                        + (weightLeft * (bottomLeft & 0xff) * weightBottom
                        + ((topLeft & 0xff) * weightLeft * weightTop + (topRight & 0xff) * weightRight * weightTop))
                        >> 16 & 0xff)
                        + (((topLeft >>> 24) * weightLeft * weightTop + (topRight >>> 24) * weightRight * weightTop
                        + (bottomLeft >>> 24) * weightLeft * weightBottom
                        + (bottomRight >>> 24) * weightRight * weightBottom << 8 & ~0xffffff)
                        + ((topLeft >> 16 & 0xff) * weightLeft * weightTop
                        + (topRight >> 16 & 0xff) * weightRight * weightTop
                        + (bottomLeft >> 16 & 0xff) * weightLeft * weightBottom
                        + (bottomRight >> 16 & 0xff) * weightRight * weightBottom
                        & 0xff0000)
                        + ((topLeft >> 8 & 0xff) * weightLeft * weightTop
                        + (topRight >> 8 & 0xff) * weightRight * weightTop
                        + (bottomLeft >> 8 & 0xff) * weightLeft * weightBottom
                        + (bottomRight >> 8 & 0xff) * weightRight * weightBottom >> 8 & 0xff00));
                // The source column advances once every two output columns.
                if (++subColumn >= 2) {
                    subColumn = 0;
                    sourceIndex++;
                }
            }
        }
    }
}
