/*
 * Static state and helpers for a scrolling or arc-shaped menu: updateSelection folds item flags
 * into per-row entry states, hit-tests visible rows and picks a hover and selection, while
 * drawLayers draws the same rows as a vertical list, an arc or paired back/front records. Both
 * read one shared scroll window (scrollOffset, visibleCount, itemCount2) and the layout record
 * frameData[currentBank][curSoftKey], whose fields 9 and 10 give row height and gap. The remaining
 * methods reset tables, timers and one sprite group.
 */
package com.solsatra.android.GAND.GloftMPL3.S400x240;

public final class GameEngine2 extends GameEngine implements FixedPointConstants, MathConstants, MapConstants, LayoutConstants
{
    static int[] slotStates;
    static GameObject playerSprite;
    static GameObject cameraSprite;
    static int[][] animFrames;
    private static int focusIndex3;
    private static int currentTime;
    static GameObject mainSprite;
    private static int maxRetries;
    private static boolean finished2;
    private static boolean active;
    private static int curSoftKey;
    private static SoundPlayer[] backLayers;
    private static int currentBank;
    /**
     * Row records; row commands sit at the row index, their sprite elements extraRows later, and
     * the two scroll-arrow records at itemCount2 and itemCount2 + 1. In paired mode item i uses
     * indices 2i and 2i + 1.
     */
    private static short[][] activeRecords;
    private static int focusIndex;
    private static short[][] animData2;
    private static byte nextSpriteIndex;
    private static byte mode;
    /**
     * The sign bit marks an item as disabled; the low 28 bits are passed to drawSpriteElement.
     */
    private static int[] itemFlags;
    private static int scrollOffset;
    private static int itemCount2;
    private static int visibleCount;
    private static boolean canScroll;
    private static int frameCount2;
    private static byte[] ballOwned;
    private static int highlightRowA;
    private static int downRow;
    private static int hoverIndex;
    private static int selectedIndex2;
    /**
     * Per-row ints: [4] is a state where -1 means no row, 5 disabled and 0 normal, and [8] is the
     * score that computeIntersection fills and hit-testing compares.
     */
    private static int[][] entries;
    private static int selectedIndex;
    /**
     * Indexed by bank, record, then field.
     */
    private static short[][][] frameData;
    private static int extraRows;
    private static int activeSlot;
    static boolean isPaused;
    private static int difficulty;

    private static void updateSelection()
    {
        // Saved before any recompute so stepSprites can compare the old selection with the new
        // one.
        int previousSelection = selectedIndex;
        // disabled items get state 5, re-enabled ones go back to 0
        if(itemFlags != null
                && entries != null)
            for(int i = 0 ;i < itemFlags.length; ++i)
                if((itemFlags[i] & Integer.MIN_VALUE) != 0)
                {
                    // Rows in state -1 are skipped, so a disabled flag never turns an absent row
                    // into a disabled one. itemFlags sets the loop bound, so entries must be at
                    // least as long.
                    if(entries[i] != null
                            && entries[i][4] != -1)
                        entries[i][4] = 5;
                }
                else if(entries[i] != null
                        && entries[i][4] == 5)
                    entries[i][4] = 0;
        // Hit-testing runs only with more than one frame and while neither activeSlot nor
        // selectedIndex2 holds a non-negative index.
        if(frameCount2 > 1
                && activeSlot < 0
                && selectedIndex2 < 0)
        {
            // Stays -1 unless some row scores above 0, and then the selection below is left alone.
            hoverIndex = -1;
            if(active)
            {
                if(finished2)
                {
                    int bank = currentBank;
                    int softKey = curSoftKey;
                    int count = itemCount2;
                    int offset = scrollOffset;
                    int visible = visibleCount;
                    // Scrolling shifts rows by (rowHeight + rowGap) * offset; for example height
                    // 20, gap 4 and offset 3 give a shift of -72.
                    short rowHeight = frameData[bank][softKey][9];
                    short rowGap = frameData[bank][softKey][10];
                    int best = 0;
                    // Only rows inside the window [offset, offset + visibleCount) are tested, plus
                    // highlightRowA and downRow even when scrolled out.
                    for(int i = 0; i < entries.length; ++i)
                        if((entries[i] != null
                                && entries[i][4] != -1)
                                && (i >= offset
                                && i < visibleCount + offset
                                || i == highlightRowA
                                || i == downRow))
                        {
                            computeIntersection(i,  -((rowHeight + rowGap) * offset));
                            // The strict comparison keeps the earliest row on a tie, and a score
                            // of 0 never wins.
                            if(best < entries[i][8])
                            {
                                best = entries[i][8];
                                hoverIndex = i;
                            }
                        }
                    // Every live row is updated, not only the visible ones, so rows that left the
                    // window still refresh.
                    for(int i = 0; i < entries.length; ++i)
                        if(entries[i] != null
                                && entries[i][4] != -1)
                            updateMenuRow(i);
                }
                else
                {
                    // Unscrolled layout: no shift, and disabled rows (state 5) are never
                    // hit-tested here.
                    int best = 0;
                    for(int i = 0; i < entries.length; ++i)
                        if(entries[i] != null
                                && entries[i][4] != -1
                                && entries[i][4] != 5)
                        {
                            computeIntersection(i, 0);
                            if(best < entries[i][8])
                            {
                                best = entries[i][8];
                                hoverIndex = i;
                            }
                        }
                    for(int i = 0; i < entries.length; ++i)
                        if(entries[i] != null
                                && entries[i][4] != -1)
                            updateMenuRow(i);
                }
            }
            else
            {
                int bank = currentBank;
                int softKey = curSoftKey;
                int count = itemCount2;
                int offset = scrollOffset;
                int visible = visibleCount;
                short rowHeight = frameData[bank][softKey][9];
                short rowGap = frameData[bank][softKey][10];
                int best = 0;
                for(int i = 0; i < entries.length; ++i)
                    if(entries[i] != null
                            && entries[i][4] != -1
                            && (i >= offset && i < visibleCount + offset
                            || i == highlightRowA
                            || i == downRow))
                    {
                        computeIntersection(i,  -((rowHeight + rowGap) * offset));
                        if(best < entries[i][8])
                        {
                            best = entries[i][8];
                            hoverIndex = i;
                        }
                    }
                for(int i = 0; i < entries.length; ++i)
                    if(entries[i] != null
                            && entries[i][4] != -1)
                        updateMenuRow(i);
            }
            // A hovered row becomes the selection only if its item is not disabled; the scrolled
            // branches can hover a disabled row, and this check keeps it unselected.
            if(hoverIndex != -1
                    && (itemFlags[hoverIndex] & Integer.MIN_VALUE) == 0)
                selectedIndex = hoverIndex;
        }
        stepSprites(previousSelection);
    }

    private static void resetTimers(int mode)
    {
        // The mode argument is ignored; every call restores the same two values.
        maxRetries = 3;
        currentTime = 180000;
    }

    /**
     * Slots form groups of four; group 2 covers indices 8 to 11. Only a value of exactly 1 counts,
     * and ballOwned must hold at least 4 * (groupIdx + 1) entries.
     */
    private static int countOccupied(int groupIdx) {
        int count = 0;
        for(int i = groupIdx << 2; i < (groupIdx << 2) + 4; ++i)
            if(ballOwned[i] == 1)
                ++count;
        return count;
    }

    private static void drawLayers()
    {
        if(!active) {
            int[] flags = itemFlags;
            int bank = currentBank;
            int softKey = curSoftKey;
            int selected = selectedIndex;
            int count = itemCount2;
            int offset = scrollOffset;
            int visible = visibleCount;
            short rowHeight = frameData[bank][softKey][9];
            short rowGap = frameData[bank][softKey][10];
            // Draws min(count, visible) rows and wraps the row index; with count 5, offset 4 and
            // visible 3 the rows are 4, 0, 1. With count 0 the loop does not run, so the modulo is
            // never reached.
            for (int i = 0; i < (count < visible ? count : visible); ++i) {
                int row = (offset + i) % count;
                // The shift does not depend on i; each row gets the same offset applied to its own
                // record.
                int y = -((rowHeight + rowGap) * offset);
                applyUnitCommand(activeRecords[row], 0, y);
                // The focused row keeps its command but skips its sprite element; the 0xFFFFFFF
                // mask removes the disabled bit before drawing.
                if (focusIndex != row) {
                    drawSpriteElement(flags[row] & 0xFFFFFFF, bank, activeRecords[row + extraRows], 0, y);
                }
            }
            // Arrows appear only when rows overflow; the first is hidden at the top and the second
            // at the last offset unless canScroll forces both. The ++count below changes only the
            // local copy.
            if (count > visible) {
                if (canScroll || scrollOffset != 0) {
                    applyUnitCommand(activeRecords[count], 0, 0);
                }
                if (canScroll || scrollOffset != itemCount2 - visibleCount) {
                    applyUnitCommand(activeRecords[++count], 0, 0);
                }
            }
        } else {
            if (curSoftKey >= 0) {
                // Only layout type 209 is drawn here; for any other type this branch draws
                // nothing.
                if (frameData[currentBank][curSoftKey][0] == 209) {
                    int[] flags = itemFlags;
                    int bank = currentBank;
                    int softKey = curSoftKey;
                    int selected = selectedIndex;
                    int count = itemCount2;
                    int offset = scrollOffset;
                    int visible = visibleCount;
                    short rowHeight = frameData[bank][softKey][9];
                    short rowGap = frameData[bank][softKey][10];
                    int shown = count < visible ? count : visible;
                    int steps = shown - 1;
                    // Prevents division by zero when only one row is shown.
                    int divisor = steps <= 0 ? 1 : steps;
                    // rows are laid out along an arc between the start and end angles
                    int radius = frameData[bank][softKey][7] >> 1;
                    // Field 7 is a diameter; its halved square moves into the 14-bit fraction that
                    // the later +8192 >> 14 steps round back out of.
                    int radiusSquared = radius * radius << 14;
                    short startAngle = frameData[bank][softKey][15];
                    short endAngle = frameData[bank][softKey][16];
                    boolean mirrored = frameData[bank][softKey][17] == 1;
                    int startScaled = scaleFixed(startAngle);
                    int startY = sineFixed(FIX_QUARTER - startScaled) * radius;
                    int endScaled = scaleFixed(endAngle);
                    int endY = sineFixed(FIX_QUARTER - endScaled) * radius;
                    // Rounded out of the fraction, halved, and subtracted from every arcX so the
                    // arc is offset by the same amount for each row.
                    int halfRadius = toFixedLog(radiusSquared) + 8192 >> 14 >> 1;
                    int arcY = -startY;
                    // arcY moves in equal steps from -startY toward -endY; with four rows shown,
                    // divisor 3 gives three steps, ending at -endY apart from integer truncation.
                    int arcStep = (-endY - arcY) / divisor;
                    for (int i = 0; i < shown; ++i) {
                        int row = (offset + i) % count;
                        int y = -((rowHeight + rowGap) * offset);
                        // The long cast stops arcY * arcY from overflowing before it is scaled
                        // down.
                        int arcX = toFixedLog(radiusSquared - (int) ((long) arcY * arcY + 8192L >> 14)) + 8192 >> 14;
                        int x;
                        // Mirroring reflects x about halfRadius so the arc bulges to the other
                        // side.
                        if (mirrored) {
                            x = -arcX + halfRadius;
                        } else {
                            x = arcX - halfRadius;
                        }
                        applyUnitCommand(activeRecords[row], x, y);
                        if (focusIndex != row) {
                            drawSpriteElement(flags[row] & 0xFFFFFFF, bank, activeRecords[row + extraRows], x, y);
                        }
                        arcY += arcStep;
                    }
                    // Arrows are drawn at 0, 0, outside both the arc and the scroll shift.
                    if (count > visible) {
                        if (canScroll || scrollOffset != 0) {
                            applyUnitCommand(activeRecords[count], 0, 0);
                        }
                        if (canScroll || scrollOffset != itemCount2 - visibleCount) {
                            applyUnitCommand(activeRecords[count + 1], 0, 0);
                        }
                    }
                }
            } else {
                // No layout record: each item draws a back record at 2i and a front record at 2i +
                // 1, using frame fields from record 2i + 1.
                int[] flags = itemFlags;
                int bank = currentBank;
                int selected = selectedIndex;
                int count = itemCount2;
                for (int i = 0; i < count; ++i) {
                    int backIndex = i << 1;
                    int frontIndex = (i << 1) + 1;
                    // An item whose back record is null is skipped entirely, front included.
                    if (activeRecords[backIndex] != null) {
                        short backFrame = -1;
                        int recordIndex = (i << 1) + 1;
                        short frontFrame;
                        // The selected item uses fields 10 and 15, a disabled one 11 and 16, and a
                        // normal one only changes the front frame to field 14; a backFrame of -1
                        // keeps the stored back frame.
                        if (selected != i) {
                            if ((flags[i] & 0x80000000) == Integer.MIN_VALUE) {
                                backFrame = frameData[bank][recordIndex][11];
                                frontFrame = frameData[bank][recordIndex][16];
                            } else {
                                frontFrame = frameData[bank][recordIndex][14];
                            }
                        } else {
                            backFrame = frameData[bank][recordIndex][10];
                            frontFrame = frameData[bank][recordIndex][15];
                        }
                        // Overrides go into a copy so activeRecords keeps its stored frames for
                        // the next draw.
                        short[] record = new short[activeRecords[backIndex].length];
                        for (int k = 0; k < activeRecords[backIndex].length; ++k) {
                            record[k] = activeRecords[backIndex][k];
                        }
                        if (backFrame >= 0) {
                            record[8] = backFrame;
                        }
                        drawRecord(bank, record, 0, 0, true);
                        // The item at selectedIndex2 draws only its back record.
                        if (selectedIndex2 != i) {
                            short[] frontRecord = new short[activeRecords[frontIndex].length];
                            for (int k = 0; k < activeRecords[frontIndex].length; ++k) {
                                frontRecord[k] = activeRecords[frontIndex][k];
                            }
                            if (frontFrame >= 0) {
                                frontRecord[10] = frontFrame;
                            }
                            drawSpriteElement(flags[i] & 0xFFFFFFF, bank, frontRecord, 0, 0);
                        }
                    }
                }
            }
        }
    }

    private static void initTables()
    {
        int i = 0;
        // Clears the sprite cursor and mode and allocates fresh, empty tables.
        nextSpriteIndex = 0;
        mode = 0;
        animData2 = new short[70][];
        backLayers = new SoundPlayer[50];
        // Deactivates object ids 0 through 24, passing -1 for each.
        for(; i < 25; ++i)
            activateLevelById(i, -1);
    }

    private static void resetSpeed(int mode)
    {
        // The mode argument is ignored; group 94 is built, given its region, then placed, in that
        // order.
        focusIndex3 = 40;
        buildSprites(94);
        setFrameValue(94, 0, 8, 40);
        placeSprites(94);
    }
}
