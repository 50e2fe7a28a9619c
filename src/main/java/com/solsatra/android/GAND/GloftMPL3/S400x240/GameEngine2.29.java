/*
 * Runs a staged, step-by-step screen flow and keeps a set of menu items in step with it. The
 * variable cooldown picks one of six sections (0 to 5) and subState is the step within that
 * section. Each step shows a message from the matching idTable and then calls applyStateFlags,
 * which sets or clears the high bit of itemFlags entries and chooses the selectable item ids. The
 * other methods work on the same static fields: slot and tab pages for a map, an offscreen redraw,
 * two scrolling cloud layers, and an eased panel slide timed from startTime. Code that changes
 * subState or cooldown is expected to call applyStateFlags afterwards so the items match the new
 * step.
 */
package com.solsatra.android.GAND.GloftMPL3.S400x240;

import javax.microedition.wrapper.Graphics;
import javax.microedition.wrapper.Image;


/**
 * Every field and method is static, so all callers share one copy of this state. Calling order
 * matters more than object lifetime.
 */
public final class GameEngine2 extends GameEngine implements FixedPointConstants, MathConstants, MapConstants, LayoutConstants
{

    /**
     * confirmSelection takes a separate path when this equals 6.
     */
    static int                 levelIndex;
    static byte[]              packedData;
    /**
     * Used as the origin when updateCinematic builds the direction toward the locked target.
     */
    static GameObject          playerSprite;
    static GameObject          cameraSprite2;
    /**
     * Replaced in updateCinematic by rotateLeft of the new target angle. The sign of the offset
     * depends on how the new angle compares with this value.
     */
    static int                 cameraAngle;
    /**
     * Each row used here holds at least five ints. setupPanelLayout overwrites row 54 in place
     * with x, y, width, height and a trailing 1.
     */
    static int[][]             layoutTable;
    static int[][]             bonusTable;
    /**
     * advanceSection calls resetEffect(44) only when this is not already 44.
     */
    private static int         activeState;
    private static String      subtitleText;
    private static String      footerText;
    private static String      hintText;
    /**
     * Entries 0 to 9 are read by index in this class. Only the sign bit (Integer.MIN_VALUE) is
     * ever set or cleared here, and the whole array is passed to loadScene.
     */
    private static int[]       itemFlags;
    /**
     * Target menu for most setFrameValue calls. In applyStateFlags, menu 6 takes a different
     * path at section 1, step 4.
     */
    private static int         menuId;
    /**
     * applyStateFlags does nothing in its first two stages unless this is 5. advanceSection sets
     * it to 5 and confirmSelection sets it to 6.
     */
    private static int         gameMode;
    /**
     * Advances 0, 1, 2, 3, 4 only while isPending is true. retreatSection moves it from an even
     * value to the next odd value, and advanceSection moves it from odd to the next even value.
     */
    private static int         commandCount;
    private static boolean     isPending;
    private static boolean     stateActive;
    /**
     * One bit per section. Bit (1 << cooldown) is set when the fire bit is seen in handleKeyInput.
     */
    private static int         doneMask;
    /**
     * handleMenuValue reacts only to the values 0 and 10.
     */
    private static int         frameDelay;
    /**
     * A value of -1 makes resetPrimaryLabels clear the high bit of itemFlags[3] and set item 18 property
     * 19 to 1.
     */
    private static int         focusIndex;
    /**
     * Selects a block of 12 consecutive entries in slotStates.
     */
    private static int         currentMap;
    private static int         cinematicMode;
    /**
     * Bit 8 and bit 0x10 are the two inputs handleKeyInput tests. Bit 8 takes priority.
     */
    private static int         dirtyFlags2;
    /**
     * Despite its name, this holds the current section index 0 to 5. It chooses which idTable
     * supplies the messages and which branch of applyStateFlags runs.
     */
    private static int         cooldown;
    private static int         lastIndex3;
    /**
     * Zero point of the slide in updateFadeTimer. Times before it give negative elapsed values.
     */
    private static long        startTime;
    private static boolean     stepActive;
    private static long        animStart;
    /**
     * Set to 2 (section 2) or 1 (section 3) by the comboLocked stage of applyStateFlags.
     * checkSlideDone requires 1 before section 3 can finish.
     */
    private static int         mode2;
    /**
     * updateCinematic advances steps only while this is non-null and on layer lockedIndex.
     * Otherwise it sets timeoutFlag.
     */
    private static GameObject  focusSprite;
    private static boolean     dirty5;
    private static Graphics offscreenTarget;
    /**
     * Index into spriteSlots for the target of the current step. checkSlideDone sets it to -1 once
     * a slide finishes.
     */
    private static int         lockedIndex;
    /**
     * Set whenever focusSprite leaves layer lockedIndex. It lets the section 4, step 2 wait end
     * before its 1000 ms have passed.
     */
    private static boolean     timeoutFlag;
    private static int         subState;
    /**
     * Step within the current section, used as the index into every idTable. handleKeyInput uses 4
     * and 5, so each table needs at least six entries.
     */
    private static boolean     comboLocked;
    private static int         animTick;
    private static boolean     bonusActive;
    private static int         lastValue2;
    /**
     * Remaining cloud animation time in milliseconds. It counts down by the frame time and stops
     * the motion once it is no longer positive.
     */
    private static int         textScrollPos;
    private static String      messageTemplate;
    private static SpriteRenderer2 spriteRenderer;
    private static int         offsetX;
    private static boolean     hasBackground;
    /**
     * Fixed-point position with 14 fractional bits, converted by rounding in drawCloudLayers.
     * cloudYPos uses the same format.
     */
    private static int         cloudXPos;
    private static int         cloudYPos;
    private static Quaternion  cloudLayerA;
    private static Quaternion  cloudLayerB;
    /**
     * The first field is cast to String when compared. currentEntry and messageTail together
     * decide lastIndex3 in initCloudLayers.
     */
    private static Pair        currentEntry;
    private static Pair        messageTail;
    private static int         lastFailState;
    private static int         defaultState;
    /**
     * The values 0 and 6 each highlight one tab in updateTabHighlight. Any other value clears both
     * highlights.
     */
    private static int         selectedTable;
    private static int         altTabState;
    /**
     * Current page of four slots. refreshTabs treats 0 as the first page and historyStep as the
     * last.
     */
    private static int         slotIndex2;
    /**
     * Entry 1 is both the offscreen drawing target and the image drawn back by drawImageIfVisible.
     */
    private static Image[]        images;
    /**
     * First of three consecutive colorIndices entries read by refreshCursor, so cursorMin + 2 must
     * be a valid index.
     */
    private static int         cursorMin;
    /**
     * Milliseconds accumulated from frameDeltaMillis while a timed step is waiting.
     */
    private static int         stepTimer;
    private static int         currentLevel2;
    private static int[]       stateCodesA      = {174, 175, 172, 173, 2, 56};
    private static int[]       levelMenuIds2    = {174, 175, 2, 638};
    private static int[]       confirmMenuItems = {0, 1, -2147483646, -2147483645, 5, 6};
    private static int[]       replayMenuItems  = {174, 175, 2};
    private static int[]       menuItemsA       = {172, 173, 2, 56};
    private static int[]       menuLayoutA      = {0, 1, 50, 51, 52, 4, 5};
    private static int[]       menuLayoutB      = {50, 51, 52, 2};
    private static int[]       mainMenuIds      = {2, -2147483278, -2147483277, -2147483276, -2147483275, -2147483274, 174, 175, 1};
    private static int[]       ballMenuIds      = {159, 161, 160, 169, 2, 376};
    private static int[]       stateCodesJ      = {174, 175, 2, 376, 418};
    private static int[]       levelIds2        = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
    private static int[]       stateCodesL      = {0, 1, 8, 494};
    private static int[]       stateCodesM      = {0, 8, 494};
    private static int[]       mainMenuIds2     = {459, 2, 70};
    private static int[]       levelMenuIds     = {0, 1, 2, 75, 68, 637, 3, -2147478528, 9};
    private static int[]       quitMenuItems    = {0, 1, 2, 9, 68, 637, 3, -2147478528};
    private static int[]       confirmMenuIds   = {613, 614, 2};
    private static int[]       keyMapA,
                                keyMapB,
                                keyMapC,
                                cameraPos,
                                keyMapE,
                                keyMapF,
                                keyMapG,
                                keyMapH,
                                colorIndices;
    static SpriteRenderer[]    sprites;
    /**
     * Indexed by slot + currentMap * 12. refreshSlots treats 0, 1 and 2 as distinct states and any
     * nonzero value as filled.
     */
    private static byte[]      itemFlags2;
    /**
     * Rewritten by confirmSelection before being handed to handleSoftKey, or kept as rewritten
     * when levelIndex is 6.
     */
    private static int         returnState;
    /**
     * A value of 620 selects the bonus item setup at section 3, step 4.
     */
    static int                 pageId;
    private static GameObject[] spriteSlots;
    /**
     * Horizontal shift added to both the cloud clip rectangle and the cloud draw positions.
     */
    static int                 drawOffsetX;
    /**
     * One message table per section, A for section 0 through F for section 5, each indexed by
     * subState.
     */
    private static int[]       idTableA,
                                idTableB,
                                idTableC,
                                idTableD,
                                idTableE,
                                idTableF;
    private static int         menuCount;
    /**
     * Index of the last tab page. Tab items 43 through 43 + historyStep are refreshed.
     */
    private static int         historyStep;
    private static boolean     inOffscreenDraw,
                                isCancelled;

    /**
     * With selectedTable 0 or 6, exactly one of items 13 and 14 gets a new property 6 value and
     * the high bit of itemFlags[0] or itemFlags[1]. The branches only add a highlight. The final
     * branch is the only one that removes both highlights and puts the two items back to 0 and 2.
     */
    private static void updateTabHighlight()
    {
        if (selectedTable == 0)
        {
            setFrameValue(menuId, 13, 6, 22);
            itemFlags[0] |= Integer.MIN_VALUE;
        }
        else if (selectedTable == 6)
        {
            setFrameValue(menuId, 14, 6, 23);
            itemFlags[1] |= Integer.MIN_VALUE;
        }
        else
        {
            itemFlags[0] &= ~Integer.MIN_VALUE;
            itemFlags[1] &= ~Integer.MIN_VALUE;
            setFrameValue(menuId, 13, 6, 0);
            setFrameValue(menuId, 14, 6, 2);
        }

    }

    /**
     * Empties footer and subtitle text and resets items 3, 5 and 6. Item 20 and the high bit of
     * itemFlags[4] are set on every call, whether or not the focusIndex branch runs.
     */
    private static void resetPrimaryLabels()
    {
        setFrameValue(menuId, 3, 6, 0x1a);
        setFrameValue(menuId, 5, 0xa, 0);
        setFrameValue(menuId, 6, 10, 0);
        footerText = "";
        subtitleText = "";
        if (focusIndex == -1)
        {
            itemFlags[3] &= ~Integer.MIN_VALUE;
            setFrameValue(menuId, 18, 0x13, 1);
        }
        itemFlags[4] |= Integer.MIN_VALUE;
        setFrameValue(menuId, 0x14, 0x13, 0);
    }

    /**
     * Has the same effect on item 20 and itemFlags[4] as the end of resetPrimaryLabels, but empties
     * hintText instead of the footer and subtitle.
     */
    private static void resetSecondaryLabel()
    {
        int table = selectedTable;
        int altTable = altTabState;
        itemFlags[4] |= Integer.MIN_VALUE;
        hintText = "";
        setFrameValue(menuId, 0x14, 0x13, 0);
    }

    /**
     * Leaves the flow by setting gameMode 6. It then either forwards returnState to handleSoftKey
     * or, on level 6, maps it and calls resetEffect(43). Trace with defaultState 166 on level 6:
     * returnState 169 becomes 166, which equals defaultState, then becomes 161, and
     * resetEffect(43) runs with 161 kept for later.
     */
    private static void confirmSelection()
    {
        gameMode = 6;
        stateActive = false;

        // 169 and 167 are never forwarded as they are; they fall back to defaultState first.
        if (returnState == 169 || returnState == 167)
        {
            returnState = defaultState;
        }
        if (levelIndex == 6 && (returnState == defaultState || returnState == 165))
        {
            if (returnState == 165)
            {
                returnState = 159;
            }
            // Only reachable when defaultState is 166, since the outer test lets through only
            // defaultState or 165, and 165 has just become 159.
            if (returnState == 166)
            {
                returnState = 161;
            }
            resetEffect(43);
        }
        else
            handleSoftKey(returnState);
    }

    /**
     * Exact inverse of showHud. Items 13 and 22 get property 19 set to 0, and the high bits of
     * itemFlags[4] and [5] are set. showHud writes 1 and clears the bits.
     */
    private static void hideHud()
    {
        setFrameValue(menuId, 13, 0x13, 0);
        setFrameValue(menuId, 0x16, 0x13, 0);
        itemFlags[4] |= Integer.MIN_VALUE;
        itemFlags[5] |= Integer.MIN_VALUE;
    }

    private static void showHud()
    {
        setFrameValue(menuId, 13, 0x13, 1);
        setFrameValue(menuId, 0x16, 0x13, 1);
        itemFlags[4] &= ~Integer.MIN_VALUE;
        itemFlags[5] &= ~Integer.MIN_VALUE;
    }

    /**
     * Rewrites four slot items for the current page and map, then calls placeSprites and
     * loadScene with the updated itemFlags. Trace with slotIndex2 2, i 1 and currentMap 1: slot
     * is 9, item 10 gets 480, and slotStates[21] is read. slotIndex2 above 2 would give slots past
     * 11 and read the next map's entries.
     */
    private static void refreshSlots()
    {
        for (int i = 0; i < 4; i++)
        {
            int slot = (slotIndex2 << 2) + i;
            setFrameValue(menuId, i + 9, 8, slot + 471);
            int entry = slot + currentMap * 12;

            // Any nonzero state takes this branch, clears itemFlags[i], sets itemFlags[i + 4],
            // hides items i + 29 and i + 33, and shows item i + 13 with value entry + 322.
            if (itemFlags2[entry] != 0)
            {
                setFrameValue(menuId, i + 5, 6, 0x41);
                setFrameValue(menuId, i + 5, 7, 0x42);
                setFrameValue(menuId, i + 5, 8, 0x42);
                itemFlags[i] &= ~Integer.MIN_VALUE;
                itemFlags[i + 4] |= Integer.MIN_VALUE;
                setFrameValue(menuId, i + 29, 0x13, 0);
                setFrameValue(menuId, i + 29 + 4, 0x13, 0);
                setFrameValue(menuId, i + 37, 0xa, 0);
                setFrameValue(menuId, i + 13, 8, entry + 322);
                setFrameValue(menuId, i + 13, 0x13, 1);
            }

            // States 2, 1 and 0 set item i + 21 property 6 to 0, 1 and 2. State 0 also overrides
            // item i + 5, sets itemFlags[i] and hides item i + 13. Values above 2 only get the
            // nonzero branch above.
            if (itemFlags2[entry] == 2)
            {
                setFrameValue(menuId, i + 21, 6, 0);
            }
            else if (itemFlags2[entry] == 1)
            {
                setFrameValue(menuId, i + 21, 6, 1);
            }
            else if (itemFlags2[entry] == 0)
            {
                setFrameValue(menuId, i + 5, 6, 0x43);
                itemFlags[i] |= Integer.MIN_VALUE;
                setFrameValue(menuId, i + 13, 0x13, 0);
                setFrameValue(menuId, i + 21, 6, 2);
            }
        }
        placeSprites(menuId);
        loadScene(-1, itemFlags, menuId);
    }

    /**
     * On the first page the high bit of itemFlags[8] is set; on the last page (historyStep) the
     * high bit of itemFlags[9] is set. Between them both are cleared. When historyStep is 0 the
     * first branch wins, so only itemFlags[8] is set.
     */
    private static void refreshTabs()
    {
        if (slotIndex2 == 0)
        {
            itemFlags[8] |= Integer.MIN_VALUE;
            itemFlags[9] &= ~Integer.MIN_VALUE;
        }
        else if (slotIndex2 == historyStep)
        {
            itemFlags[9] |= Integer.MIN_VALUE;
            itemFlags[8] &= ~Integer.MIN_VALUE;
        }
        else
        {
            itemFlags[8] &= ~Integer.MIN_VALUE;
            itemFlags[9] &= ~Integer.MIN_VALUE;
        }
        // The selected tab gets 7 in properties 6, 7 and 8, and every other tab gets 6.
        // refreshSlots then redraws the page, so one call to refreshTabs after changing slotIndex2
        // updates both tabs and slots.
        for (int i = 0; i <= historyStep; i++)
            if (i == slotIndex2)
            {
                setFrameValue(menuId, i + 43, 6, 7);
                setFrameValue(menuId, i + 43, 7, 7);
                setFrameValue(menuId, i + 43, 8, 7);
            }
            else
            {
                setFrameValue(menuId, i + 43, 6, 6);
                setFrameValue(menuId, i + 43, 7, 6);
                setFrameValue(menuId, i + 43, 8, 6);
            }

        refreshSlots();
    }

    /**
     * Items 5 and 16 get property 7 set to 4 when currentLevel2 is 15, otherwise 1. Items 12 to 14
     * get 3 or 0, depending on whether colorIndices[cursorMin + i] is 15.
     */
    private static void refreshCursor()
    {
        if (currentLevel2 == 15)
        {
            setFrameValue(menuId, 5, 7, 4);
            setFrameValue(menuId, 0x10, 7, 4);
        }
        else
        {
            setFrameValue(menuId, 5, 7, 1);
            setFrameValue(menuId, 0x10, 7, 1);
        }
        for (int i = 0; i < 3; i++)
            if (colorIndices[cursorMin + i] == 15)
            {
                setFrameValue(menuId, i + 12, 7, 3);
            }
            else
            {
                setFrameValue(menuId, i + 12, 7, 0);
            }

    }

    /**
     * Points GameEngine.currentGraphics at the target taken from images[1] for the
     * placeSprites(97) and drawPuzzle(97) calls. inOffscreenDraw is true only for that span. The
     * earlier graphics and the flag are put back afterwards, so later drawing goes to the previous
     * target again.
     */
    private static void drawOffscreen()
    {
        Graphics savedGraphics = GameEngine.currentGraphics;
        GameEngine.currentGraphics = offscreenTarget = images[1].getGraphics();
        inOffscreenDraw = true;
        placeSprites(97);
        drawPuzzle(97);
        GameEngine.currentGraphics = savedGraphics;
        inOffscreenDraw = false;
    }

    /**
     * Does nothing while isCancelled is true. Otherwise it passes images[1] with zero offsets to
     * the current graphics.
     */
    private static void drawImageIfVisible()
    {
        if (!isCancelled)
            GameEngine.currentGraphics.drawImage(images[1], 0, 0, 0);
    }

    /**
     * Called once per frame. It checks the timed transitions first, always calls renderRoute and
     * GameObject.syncCopies, and then advances the step only while focusSprite is on layer
     * lockedIndex. Each branch that changes subState clears stepActive and calls applyStateFlags.
     */
    private static void updateCinematic()
    {
        if (cooldown == 4 && subState == 2 && cinematicMode != 1)
        {
            cinematicMode = 1;
            dirty5 = true;
        }
        // Because && short-circuits, stepTimer grows only while in section 5, step 1. The message
        // is shown once more than 2000 ms have added up.
        if (cooldown == 5 && subState == 1 && (stepTimer += GameEngine.frameDeltaMillis) > 2000)
        {
            showText(idTableF[subState], -1);
            stepActive = false;
            subState = 2;
            applyStateFlags();
        }
        renderRoute(GameEngine.currentGraphics, true);
        GameObject.syncCopies();
        if (focusSprite != null && focusSprite.layer == lockedIndex)
        {
            if (subState == 1)
            {
                if (cooldown == 0)
                {
                    showText(idTableA[subState], -1);
                    int index = lockedIndex;
                    GameObject target = spriteSlots[index];
                    // Starting from section 0, step 1, the direction from playerSprite to the
                    // target is measured after computeView and timeToIntercept have run.
                    computeView(playerSprite.copy, true);
                    GameObject.timeToIntercept(Integer.MAX_VALUE, spriteSlots[0].copy, target);
                    int dx = target.posX - playerSprite.posX;
                    int dy = target.posY - playerSprite.posY;
                    if (dx != 0 && dy != 0)
                    {
                        // normalize the direction to fixed-point unit length
                        int length = GameEngine.hypotFixed(dx, dy);
                        // Shifting by 15, adding 1 and shifting back by 1 rounds dx * 16384 /
                        // length to the nearest integer. With dx 3, dy 4 and a length of 5, this
                        // gives 9830 and 13107. The step is skipped when either component is zero,
                        // so an axis-aligned vector keeps its raw size.
                        dx = (int) (((long) dx << 14 << 1) / length + 1L) >> 1;
                        dy = (int) (((long) dy << 14 << 1) / length + 1L) >> 1;
                    }
                    int angle = GameEngine.computeFixedRatio(dx, dy);
                    cameraAngle = angle < cameraAngle ? rotateLeft(angle, 136) : rotateLeft(angle, -136);
                    dirty5 = true;
                }
                else if (cooldown != 4)
                {
                    // Section 2 always targets slot 3. Sections 1, 3 and 5 target lockedIndex.
                    // Section 4 skips this call.
                    aimAt(cooldown == 2 ? 3 : lockedIndex, true);
                }
                if (cooldown == 1)
                {
                    showText(idTableB[subState], -1);
                }
                else if (cooldown == 2)
                {
                    showText(idTableC[subState], -1);
                }
                else if (cooldown == 3)
                {
                    showText(idTableD[subState], -1);
                }
                else
                {
                    // Section 4 starts its own timer and returns early, so it avoids the shared
                    // step change below. It still moves to step 2 and calls applyStateFlags.
                    if (cooldown == 4)
                    {
                        stepTimer = 0;
                        showText(idTableE[subState], -1);
                        timeoutFlag = false;
                        stepActive = false;
                        subState = 2;
                        applyStateFlags();
                        return;
                    }
                    if (cooldown == 5)
                    {
                        showText(idTableF[subState], -1);
                    }
                }
                stepActive = false;
                subState = 2;
                applyStateFlags();
            }
            else if (subState == 2 && cooldown == 4
                    && ((stepTimer += GameEngine.frameDeltaMillis) > 1000 || timeoutFlag))
            {
                showText(idTableE[subState], -1);
                stepActive = false;
                subState = 3;
                applyStateFlags();
            }
        }
        else
        {
            timeoutFlag = true;
        }
    }

    private static void checkSectionChange()
    {
        if (cooldown != 1)
        {
            int section = cooldown;
        }
    }

    /**
     * Ends step 3 once the cursor is near the point that applyStateFlags gave the section: (0,
     * ACCELERATION) for section 1 and (-ACCELERATION, 0) for section 3. Both use a radius of FRICTION << 2.
     * Section 3 also requires mode2 1. Only the section 1 branch calls applyStateFlags here.
     */
    private static void checkSlideDone()
    {
        if (cooldown == 3)
        {
            if (subState == 3)
            {
                if (mode2 == 1 && isNearPoint(-TileMap.ACCELERATION, 0, TileMap.FRICTION << 2))
                {
                    showText(idTableD[subState], -1);
                    lockedIndex = -1;
                    subState = 4;
                }
            }

        }
        else if (cooldown == 1)
        {
            if (subState == 3)
            {
                if (isNearPoint(0, TileMap.ACCELERATION, TileMap.FRICTION << 2))
                {
                    showText(idTableB[subState], -1);
                    lockedIndex = -1;
                    subState = 4;
                    applyStateFlags();
                }
            }
        }
    }

    /**
     * Fire (bit 8) records the section in doneMask and jumps to step 4 with argument 580.
     * Otherwise the other bit (0x10) jumps to step 5 with argument 670. For example, fire in
     * section 3 sets doneMask bit 8 and shows idTableD[4]. The message is always read after
     * subState changes.
     */
    private static void handleKeyInput()
    {
        int fireHeld = (dirtyFlags2 & 8) != 0 ? 1 : 0;
        int altHeld = (dirtyFlags2 & 0x10) != 0 ? 1 : 0;
        if (fireHeld != 0)
        {
            doneMask |= 1 << cooldown;
            subState = 4;
            if (cooldown == 0)
                showText(idTableA[subState], 580);
            if (cooldown == 1)
                showText(idTableB[subState], 580);
            if (cooldown == 2)
                showText(idTableC[subState], 580);
            if (cooldown == 3)
                showText(idTableD[subState], 580);
            if (cooldown == 4)
                showText(idTableE[subState], 580);
            if (cooldown == 5)
                showText(idTableF[subState], 580);
        }
        else if (altHeld != 0)
        {
            subState = 5;
            if (cooldown == 0)
                showText(idTableA[subState], 670);
            else if (cooldown == 1)
                showText(idTableB[subState], 670);
            else if (cooldown == 2)
                showText(idTableC[subState], 670);
            else if (cooldown == 3)
                showText(idTableD[subState], 670);
            else if (cooldown == 4)
                showText(idTableE[subState], 670);
            else if (cooldown == 5)
                showText(idTableF[subState], 670);
        }
    }

    /**
     * At frameDelay 0, idTableF is read with the old subState before the step moves to 3. At 10,
     * only applyStateFlags runs; any other value does nothing.
     */
    private static void handleMenuValue()
    {
        if (frameDelay == 0)
        {
            showText(idTableF[subState], -1);
            subState = 3;
        }
        else if (frameDelay == 10)
            applyStateFlags();
    }

    /**
     * Moves section 0 to 4 and section 4 to 5; the other sections stay as they are. It then
     * restarts through initLevel and setScreen(500, ...). When isPending is set, odd commandCount
     * values move up by one before saveProgress.
     */
    private static void advanceSection()
    {
        comboLocked = false;
        switch (cooldown)
        {
        case 0:
            cooldown = 4;
            break;
        case 4:
            cooldown = 5;
            break;
        default:
            break;
        }
        if (activeState != 44)
            resetEffect(44);

        if (isPending)
        {
            if (commandCount == 1)
            {
                commandCount = 2;
            }
            else if (commandCount == 3)
            {
                commandCount = 4;
            }
            saveProgress();
        }
        gameMode = 5;
        initLevel();
        setScreen(500, true, true);
    }

    /**
     * animTick counts every call. The commandCount step and saveProgress happen only while
     * isPending is set, moving 0 to 1 and 2 to 3.
     */
    private static void retreatSection()
    {
        if (isPending)
        {
            if (commandCount == 0)
            {
                commandCount = 1;
            }
            else if (commandCount == 2)
            {
                commandCount = 3;
            }
            saveProgress();
        }
        animTick++;
        lastFailState = 44;
        resetEffect(28);
    }

    /**
     * Works in three stages. While gameMode is 5, it sets high bits in itemFlags for the
     * (cooldown, subState) pair, then hands refreshFlags an id list for that pair. Then,
     * only when comboLocked is set, it picks a target. The first stage mostly sets bits and rarely
     * clears them, so bits set in earlier steps stay set unless a later branch clears them.
     */
    private static void applyStateFlags()
    {
        if (gameMode == 5)
        {
            if (cooldown == 0)
            {
                if (subState == 1)
                {
                    itemFlags[3] |= Integer.MIN_VALUE;
                    itemFlags[4] |= Integer.MIN_VALUE;
                    itemFlags[1] |= Integer.MIN_VALUE;
                    itemFlags[2] |= Integer.MIN_VALUE;
                    itemFlags[6] |= Integer.MIN_VALUE;
                }
                else if (subState == 2)
                {
                    itemFlags[3] |= Integer.MIN_VALUE;
                    itemFlags[4] |= Integer.MIN_VALUE;
                    itemFlags[6] |= Integer.MIN_VALUE;
                }
                else if (subState == 3)
                {
                    itemFlags[1] |= Integer.MIN_VALUE;
                    itemFlags[2] |= Integer.MIN_VALUE;
                    itemFlags[3] |= Integer.MIN_VALUE;
                    itemFlags[6] |= Integer.MIN_VALUE;
                }
            }
            else if (cooldown == 1)
            {
                if (subState == 1)
                {
                    itemFlags[3] |= Integer.MIN_VALUE;
                    itemFlags[4] |= Integer.MIN_VALUE;
                    itemFlags[6] |= Integer.MIN_VALUE;
                }
                else if (subState == 2)
                {
                    itemFlags[4] |= Integer.MIN_VALUE;
                    itemFlags[6] |= Integer.MIN_VALUE;
                }
                else if (subState == 3)
                {
                    itemFlags[5] |= Integer.MIN_VALUE;
                    itemFlags[7] |= Integer.MIN_VALUE;
                    itemFlags[8] |= Integer.MIN_VALUE;
                    itemFlags[9] |= Integer.MIN_VALUE;
                }
                else if (subState == 4)
                {
                    if (menuId == 6)
                    {
                        itemFlags[3] |= Integer.MIN_VALUE;
                        itemFlags[6] |= Integer.MIN_VALUE;
                    }
                    else
                    {
                        // Bonus setup. Items 4 to 7 of menu 12 get property 11 set to 0, and
                        // properties 7 and 8 set to 0, 2, 4 and 6.
                        bonusActive = true;
                        for (int i = 0; i < 4; i++)
                        {
                            setFrameValue(12, i + 4, 11, 0);
                            setFrameValue(12, i + 4, 7, (i << 1) + 0);
                            setFrameValue(12, i + 4, 8, (i << 1) + 0);
                        }
                        itemFlags[5] |= Integer.MIN_VALUE;
                        itemFlags[7] |= Integer.MIN_VALUE;
                        itemFlags[9] |= Integer.MIN_VALUE;
                    }
                }
            }
            else if (cooldown == 2)
            {
                if (subState == 1)
                {
                    itemFlags[3] |= Integer.MIN_VALUE;
                    itemFlags[4] |= Integer.MIN_VALUE;
                    itemFlags[6] |= Integer.MIN_VALUE;
                }
                else if (subState == 2)
                {
                    itemFlags[4] |= Integer.MIN_VALUE;
                    itemFlags[6] |= Integer.MIN_VALUE;
                }
                else if (subState == 3)
                {
                    if (mode2 == 2)
                    {
                        itemFlags[6] |= Integer.MIN_VALUE;
                        itemFlags[7] |= Integer.MIN_VALUE;
                        // With mode2 2 this is the one place section 2 clears a bit: itemFlags[8]
                        // is cleared rather than set.
                        itemFlags[8] &= ~Integer.MIN_VALUE;
                        itemFlags[9] |= Integer.MIN_VALUE;
                    }
                    else
                    {
                        itemFlags[7] |= Integer.MIN_VALUE;
                        itemFlags[8] |= Integer.MIN_VALUE;
                        itemFlags[9] |= Integer.MIN_VALUE;
                    }
                }
                else if (subState == 4)
                {
                    itemFlags[3] |= Integer.MIN_VALUE;
                    itemFlags[6] |= Integer.MIN_VALUE;
                }
            }
            else if (cooldown == 3)
            {
                if (subState == 1)
                {
                    itemFlags[3] |= Integer.MIN_VALUE;
                    itemFlags[4] |= Integer.MIN_VALUE;
                    itemFlags[6] |= Integer.MIN_VALUE;
                }
                else if (subState == 2)
                {
                    itemFlags[3] &= ~Integer.MIN_VALUE;
                    itemFlags[4] |= Integer.MIN_VALUE;
                    itemFlags[6] |= Integer.MIN_VALUE;
                }
                else if (subState == 3)
                {
                    if (mode2 == 1)
                    {
                        itemFlags[5] |= Integer.MIN_VALUE;
                        itemFlags[8] |= Integer.MIN_VALUE;
                        itemFlags[9] |= Integer.MIN_VALUE;
                        itemFlags[6] |= Integer.MIN_VALUE;
                    }
                    else
                    {
                        itemFlags[5] |= Integer.MIN_VALUE;
                        itemFlags[8] |= Integer.MIN_VALUE;
                        itemFlags[9] |= Integer.MIN_VALUE;
                    }
                }
                else if (subState == 4)
                {
                    if (pageId == 620)
                    {
                        bonusActive = true;
                        for (int i = 0; i < 4; i++)
                        {
                            setFrameValue(12, i + 4, 11, 0);
                            setFrameValue(12, i + 4, 7, (i << 1) + 0);
                            setFrameValue(12, i + 4, 8, (i << 1) + 0);
                        }
                        itemFlags[5] |= Integer.MIN_VALUE;
                        itemFlags[6] |= Integer.MIN_VALUE;
                        itemFlags[9] |= Integer.MIN_VALUE;
                    }
                    else
                    {
                        itemFlags[3] |= Integer.MIN_VALUE;
                        itemFlags[6] |= Integer.MIN_VALUE;
                    }
                }
            }
            else if (cooldown == 4)
            {
                if (subState == 1)
                {
                    itemFlags[3] |= Integer.MIN_VALUE;
                    itemFlags[4] |= Integer.MIN_VALUE;
                    itemFlags[6] |= Integer.MIN_VALUE;
                }
                else if (subState == 2)
                {
                    itemFlags[3] |= Integer.MIN_VALUE;
                    itemFlags[4] |= Integer.MIN_VALUE;
                    itemFlags[6] |= Integer.MIN_VALUE;
                }
                else if (subState >= 3)
                {
                    itemFlags[3] |= Integer.MIN_VALUE;
                    itemFlags[4] &= ~Integer.MIN_VALUE;
                    itemFlags[6] |= Integer.MIN_VALUE;
                }
            }
            else if (cooldown == 5)
            {
                if (subState == 1)
                {
                    itemFlags[3] |= Integer.MIN_VALUE;
                    itemFlags[4] |= Integer.MIN_VALUE;
                    itemFlags[6] |= Integer.MIN_VALUE;
                }
                else if (subState == 2)
                {
                    itemFlags[3] |= Integer.MIN_VALUE;
                    itemFlags[4] |= Integer.MIN_VALUE;
                }
                else if (subState == 3)
                {
                    itemFlags[1] |= Integer.MIN_VALUE;
                    itemFlags[2] |= Integer.MIN_VALUE;
                    itemFlags[3] |= Integer.MIN_VALUE;
                    itemFlags[4] |= Integer.MIN_VALUE;
                    itemFlags[6] |= Integer.MIN_VALUE;
                    itemFlags[7] |= Integer.MIN_VALUE;
                }
            }
        }
        if (gameMode == 5)
        {
            // Starts empty, so step 0, section 4 and any pair not listed all pass an empty list.
            // For example, section 5, step 2 passes {12} and section 0, step 1 passes {7, 8}.
            int[] ids = new int[0];
            if (subState != 0)
            {
                if (cooldown == 0)
                {
                    if (subState == 1)
                    {
                        ids = new int[]
                        { 7, 8 };
                    }
                    else if (subState == 2)
                    {
                        ids = new int[]
                        { 0, 1 };
                    }
                    else if (subState == 3)
                    {
                        ids = new int[]
                        { 3 };
                    }
                }
                else if (cooldown == 1)
                {
                    if (subState == 1)
                    {
                        ids = new int[0];
                    }
                    else if (subState == 2)
                    {
                        ids = new int[]
                        { 2 };
                    }
                    else if (subState == 3)
                    {
                        ids = new int[0];
                    }
                    else if (subState == 4)
                    {
                        if (menuId == 6)
                        {
                            ids = new int[]
                            { 3 };
                        }
                        else
                        {
                            ids = new int[]
                            { 3 };
                        }
                    }
                }
                else if (cooldown == 2)
                {
                    if (subState == 1)
                    {
                        ids = new int[0];
                    }
                    else if (subState == 2)
                    {
                        ids = new int[]
                        { 2 };
                    }
                    else if (subState == 3)
                    {
                        if (mode2 == 2)
                        {
                            ids = new int[]
                            { 3 };
                        }
                        else
                        {
                            ids = new int[]
                            { 6 };
                        }
                    }
                    else if (subState == 4)
                    {
                        ids = new int[]
                        { 3 };
                    }
                }
                else if (cooldown == 3)
                {
                    if (subState == 1)
                    {
                        ids = new int[0];
                    }
                    else if (subState == 2)
                    {
                        ids = new int[]
                        { 2 };
                    }
                    else if (subState == 3)
                    {
                        if (mode2 == 1)
                        {
                            ids = new int[0];
                        }
                        else
                        {
                            ids = new int[]
                            { 4 };
                        }
                    }
                    else if (subState == 4)
                    {
                        ids = new int[]
                        { 3 };
                    }
                }
                else if (cooldown == 4)
                {
                    ids = new int[0];
                }
                else if (cooldown == 5)
                {
                    if (subState == 2)
                    {
                        ids = new int[]
                        { 12 };
                    }
                    else if (subState == 3)
                    {
                        ids = new int[]
                        { 15 };
                    }
                    else
                    {
                        ids = new int[0];
                    }
                }
            }
            else
                ids = new int[0];
            refreshFlags(ids);
        }
        // Runs whatever gameMode is. Sections 1 and 3 also place the cursor, at (0, ACCELERATION) and
        // (-ACCELERATION, 0). These are the points checkSlideDone later tests.
        if (comboLocked)
        {
            if (cooldown == 0 && subState >= 2)
            {
                aimAt(lockedIndex, true);
            }
            else if (cooldown == 1 && subState >= 3)
            {
                aimAt(lockedIndex, true);
                moveCameraTo(0, TileMap.ACCELERATION);
            }
            else if (cooldown == 2 && subState >= 3)
            {
                aimAt(3, true);
                mode2 = 2;
            }
            else if (cooldown == 3 && subState >= 3)
            {
                aimAt(9, true);
                moveCameraTo(-TileMap.ACCELERATION, 0);
                mode2 = 1;
            }
        }
    }

    /**
     * Positions are in 14-bit fixed point: 2048000 and 4505600 round to 125 and 275 pixels before
     * drawOffsetX. With the clip spanning 135 to 265, layer A starts just left of it and layer B
     * just right. Each layer gets a fresh random orientation.
     */
    private static void initCloudLayers()
    {
        cloudXPos = 2048000;
        cloudLayerA = Quaternion.random();
        cloudYPos = 4505600;
        cloudLayerB = Quaternion.random();
        // The background is turned off only when the first field of currentEntry matches string
        // 421 or 422. A null currentEntry keeps it on.
        if (currentEntry != null
                && (((String) currentEntry.first).equals(formatItemName(421)) || ((String) currentEntry.first)
                        .equals(formatItemName(422))))
        {
            hasBackground = false;
        }
        else
        {
            hasBackground = true;
        }
        // lastIndex3 becomes 0 only when the background is on, it was not already -1 and both
        // entries have equal first strings. Once it is -1, later calls keep it at -1.
        if (hasBackground && lastIndex3 != -1 && currentEntry != null
                && ((String) currentEntry.first).equals((String) messageTail.first))
        {
            lastIndex3 = 0;
        }
        else
        {
            lastIndex3 = -1;
        }
        int value = lastValue2;
    }

    /**
     * While time remains, moves layer A right and layer B left by frameDeltaMillis * SCROLL_STEP each.
     * Each orientation is multiplied by a turn whose last argument is the rounded step * 16384 /
     * 617652, with opposite signs for the two layers. A step of 16384 gives 435. textScrollPos can
     * go negative on the final frame, which stops the motion from the next call.
     */
    private static void updateCloudLayers()
    {
        if (textScrollPos > 0)
        {
            textScrollPos -= GameEngine.frameDeltaMillis;
            offsetX -= GameEngine.frameDeltaMillis;
            int step = GameEngine.frameDeltaMillis * TileMap.SCROLL_STEP;
            cloudXPos += step;
            cloudLayerA.multiplyBy(Quaternion.scaled(0, 0, 16384,
                    -((int) (((long) step << 14 << 1) / 617652L + 1L) >> 1)));
            cloudYPos -= step;
            cloudLayerB.multiplyBy(Quaternion.scaled(0, 0, 16384,
                    (int) (((long) step << 14 << 1) / 617652L + 1L) >> 1));
        }
    }

    /**
     * Clips to a 130 by 68 box at (drawOffsetX + 135, 57), then draws the two layers. Adding 8192
     * before shifting by 14 rounds to the nearest pixel; 2048000 gives 125. The clip is reset to
     * the full 400 by 240 area so later drawing is not cut off.
     */
    private static void drawCloudLayers()
    {
        placeSprites(55);
        drawPuzzle(55);
        int baseX = drawOffsetX + 135;
        GameEngine.fillRect(GameEngine.currentGraphics, baseX, 57, 130, 68);
        spriteRenderer.drawBall(GameEngine.currentGraphics,
                (cloudXPos + 8192 >> 14) + drawOffsetX, 69, 12, 16, 3, cloudLayerA,
                false);
        spriteRenderer.drawBall(GameEngine.currentGraphics,
                (cloudYPos + 8192 >> 14) + drawOffsetX, 111, 12, 17, 10, cloudLayerB,
                false);
        GameEngine.fillRect(GameEngine.currentGraphics, 0, 0, 400, 240);
    }

    /**
     * The panel box is the width of sprites[50] frame 0 plus 20, by that frame's height. It is
     * centred on the two getFrameValue results for menu 58 by subtracting half of each size.
     * With a frame 60 wide, the box is 80 wide and starts 40 left of the returned x.
     */
    private static void setupPanelLayout()
    {
        placeSprites(58);
        int i = sprites[50].getFrameWidth(0) + 20;
        int j = sprites[50].getFrameHeight(0);
        int k = getFrameValue(58, 0, 2) - i / 2;
        int l = getFrameValue(58, 0, 3) - j / 2;
        int[] rec = layoutTable[54];
        rec[0] = k;
        rec[1] = l;
        rec[2] = i;
        rec[3] = j;
        rec[4] = 1;
        drawPuzzle(58);
        placeSprites(menuId);
    }

    // Moves the panel items with a quadratic ease before 0 ms and after 1000 ms.
    private static void updateFadeTimer()
    {
        // Elapsed milliseconds since startTime; animStart is stamped on the way. From 0 to 999 ms
        // the offset is 0, so the items sit at 55 and 10. At 1400 ms it is -(400 * 400 / 1000) =
        // -160. At -500 ms it is -250.
        int a1 = (int) ((animStart = System.currentTimeMillis()) - startTime);
        int a2 = -(a1 < 0 ? a1 * a1 / 1000
                : a1 < 1000 ? 0 : (a1 - 1000) * (a1 - 1000) / 1000);
        setFrameValue(58, 0, 2, a2 + 55);
        setFrameValue(58, 1, 2, a2 + 55 - 45);
        // From 1680 ms on, the offset is -(680 * 680 / 1000) = -462 or further. animStart is
        // zeroed, but every call stamps it again at its first line.
        if (a1 >= 1680)
            animStart = 0L;
    }

    /**
     * Leaves no pending message: the count goes to zero and the template reference is dropped.
     */
    private static void clearMessage()
    {
        menuCount = 0;
        messageTemplate = null;
    }
}
