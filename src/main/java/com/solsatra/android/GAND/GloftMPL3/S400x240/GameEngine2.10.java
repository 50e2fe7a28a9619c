/*
 * Runs the menu screens of a state-driven game shell and the drawing and collision helpers they
 * use. Each handle* method is called with a state code (0 sets up, 1 updates, 2 draws, 4 pauses, 5
 * resumes). All of them share the static menu fields menuId, itemFlags, selectedIndex2, hoverIndex
 * and needsRedraw2 with helpers of the GameEngine base. An update step acts on the entry in
 * selectedIndex2, sets it back to -1 and flags a redraw, and the next draw step rebuilds the
 * screen and clears the flag. Entry records are short arrays holding position, sprite, palettes
 * and entry index, painted by applyUnitCommand; resolveMoveTarget casts moves on the GameObject
 * copies, and the progress helpers read and clear the byte arrays handed to saveProgress.
 */
package com.solsatra.android.GAND.GloftMPL3.S400x240;

public final class GameEngine2 extends GameEngine implements FixedPointConstants, MathConstants, MapConstants, LayoutConstants
{
    static byte[] dataBuffer;
    static int stateCounter;
    static GameObject focusObject;
    static GameObject playerSprite;
    static boolean dirty;
    static GameObject targetObject;
    static int activeSlot;
    static int[][] tableData;
    private static boolean busy;
    // Current scroll position of the team menu list
    private static int itemIndex;
    // Largest scroll position of the team menu list
    private static int itemCount;
    private static int lastState;
    private static int lastKey;
    private static String titleText;
    private static String subtitleText;
    private static String hintText;
    private static String hudLabelN;
    private static String hudLabelO;
    // Per-entry ids of the current menu; bit 31 marks an entry as disabled
    private static int[] itemFlags;
    // Entry picked in the current menu, -1 when none
    private static int selectedIndex2;
    // Current menu id
    private static int menuId;
    private static int monthIndex;
    private static int dayIndex;
    private static int activeSide2;
    private static int elapsedTicks;
    private static int lastCommand2;
    private static int commandCount;
    private static int turnPhase;
    private static int gameMode3;
    private static int lastScreen;
    private static int cycleA;
    private static int cycleB;
    private static int cycleC;
    private static boolean gameOver;
    private static boolean flagG;
    private static boolean flagH;
    private static boolean flagI;
    private static boolean promptShown;
    private static boolean flagK;
    private static boolean flagL;
    private static boolean flagN;
    private static boolean flagO;
    private static int scrollOffset2;
    // -1 = no exit requested, otherwise the value stored on the last text change
    private static int exitOption2;
    private static int animTick;
    private static int cursorScaleY;
    private static int cursorAngle;
    private static int[][] itemData;
    // Entry under the pointer, -1 when none
    private static int hoverIndex;
    private static int lastFailState;
    private static int altTabState;
    private static boolean sessionActive;
    private static int levelIndex2;
    private static int savedScore;
    private static SpriteRenderer[] animSprites;
    private static int cursorMin;
    private static int cursorCol;
    // Set when the current menu has to be drawn again
    private static boolean needsRedraw2;
    // Last scroll direction of the team menu: -1, 0 or 1
    private static int cursorDelta;
    private static int currentLevel2;
    /**
     * Entry ids of the team menu 86: 174 and 175 step the team, 172 and 173 scroll the list, 2 and
     * 56 leave the menu.
     */
    private static int[] stateCodesA = {174, 175, 172, 173, 2, 56};
    /**
     * Entry ids of the level menu 87: 174 and 175 step levelIndex2 and 2 leaves to menu 27.
     */
    private static int[] levelMenuIds2 = {174, 175, 2, 638};
    private static int[] helpItems = {35, 36};
    /**
     * Entry ids of menu 27: id 6 clears all progress, and any other pick leaves through effect 11.
     */
    private static int[] colMenuIds = {6, 7};
    static SpriteRenderer[] sprites;
    /**
     * Rows copied by createRecord; only slots 5 to 17 of a template are read.
     */
    private static short[][] recordTemplates;
    private static short[][] packData;
    private static SoundPlayer[] layers;
    private static int recordSerial;
    /**
     * Ball ownership, one byte per ball; getCompletionPercent counts the first 28 entries equal to
     * 1.
     */
    private static byte[] ballOwned;
    private static byte[] saveBufferB;
    private static byte[] saveBufferC;
    /**
     * Progress cells; getCompletionPercent counts the first 48 that equal 2, and a fresh start
     * marks cells 0, 12, 24 and 36 with 1.
     */
    private static byte[] itemFlags2;
    private static byte[] saveBufferE;
    private static byte[] config;
    private static boolean hintActive;
    private static int savedRowA;
    private static int savedColumnA;
    private static int savedRowB;
    private static int savedColumnB;
    // Team id shown in the team menu (159..167)
    private static int counterA;
    /**
     * 32 entries; updateFlagsFromGrid reads only the first 24, as three blocks of 8.
     */
    private static int[] scoreTable;
    static int screenId;
    static GameObject[] objects;
    static int cameraOffset;
    private static boolean flipped2;
    static int[] slotStates;
    private static int cursorY2;
    private static int cursorZ;
    private static int availableCoins;
    // Scroll speed of the team menu list
    private static int saveThreshold;
    private static boolean isCancelled;

    // Grows rect so that it also covers the given rectangle.
    public static final void clipRectTo(int[] rect, int x, int y, int width,
                                        int height) {
        int left = rect[0];
        if (left >= x) {
            left = x;
        }

        int top = rect[1];
        if (top >= y) {
            top = y;
        }

        int right = rect[0] + rect[2];
        int otherRight = x + width;
        if (right <= otherRight) {
            right = otherRight;
        }

        int bottom = rect[1] + rect[3];
        int otherBottom = y + height;
        if (bottom <= otherBottom) {
            bottom = otherBottom;
        }

        rect[0] = left;
        rect[1] = top;
        rect[2] = right - left;
        rect[3] = bottom - top;
    }


    /**
     * Stores the texts for a screen, then either queues mode as an action or switches to it. Mode
     * 512 takes only params[0] as hint text, and other modes put the first two entries into
     * hudLabelN and hudLabelO and ignore the rest. A tickDelta of -1 queues the mode and clears
     * exitOption2; any other value switches the screen at once and keeps tickDelta in exitOption2.
     */
    private static void setTexts(String[] params, int tickDelta, int mode) {
        flipped2 = false;
        int i = 0;
        // params[0] is read without a length check, so mode 512 needs a non-empty array.
        if (mode == 512) {
            hintText = params[i];
        } else {
            for (; i < params.length; i++) {
                if (i == 0) {
                    hudLabelN = params[i];
                } else if (i == 1) {
                    hudLabelO = params[i];
                }
            }
        }


        if (tickDelta == -1) {
            pushScreen(mode);
            exitOption2 = -1;
        } else {
            setScreen(mode, true, true);
            exitOption2 = tickDelta;
        }
    }

    /**
     * Draws the entry described by the record, offset by (moveX, moveY).
     */
    private static void applyUnitCommand(short[] record, int moveX, int moveY) {
        // record[18] is the entry index (createRecord writes entryIndex there) and indexes
        // itemFlags, itemData and layers alike; record[19] picks the overlay, where -2 and -3 draw
        // one and any other value draws none.
        int type = record[18];
        int targetId = record[19];
        int focusLayer2 = itemData[type][4];


        // A disabled entry (bit 31 set in itemFlags) uses palette slot 11 and is not drawn at all
        // when that slot is -1. An enabled entry uses slot 10 when itemData[type][4] is 1, 2 or 3,
        // and slot 9 otherwise.
        short layer;
        if ((itemFlags[type] & 0x80000000) == Integer.MIN_VALUE) {
            layer = record[11];
            if (layer == -1) {
                return;
            }
        } else if (focusLayer2 != 1 && focusLayer2 != 2 && focusLayer2 != 3) {
            layer = record[9];
        } else {
            layer = record[10];
        }

        int spriteIndex = record[5];
        SpriteRenderer sprite = sprites[spriteIndex];
        int initialLayer = sprite.getCurrentLayer();

        // The renderer in sprites is shared by every record with the same record[5], so a negative
        // or unchanged palette is left alone, and any swap here is undone at the end of the
        // method.
        if (layer >= 0 && layer != initialLayer) {
            sprite.setCurrentLayer(layer);
        }

        SoundPlayer unit = layers[type];
        int drawX = record[2] + moveX;
        int drawY = record[3] + moveY;
        // The position goes into the shared layers object before painting, because paint and the
        // special case below read unit.x and unit.y.
        unit.gain = drawX;
        unit.pan = drawY;
        int frameId = unit.getTrackValue();

        // With sprite 7 on frame 12 while cameraOffset is 20, frame 14 is painted directly instead
        // of the unit's own paint.
        if (spriteIndex == 7 && frameId == 12 && cameraOffset == 20) {
            sprite.drawItemTransformed(GameEngine.currentGraphics, 14, unit.gain, unit.pan, 0, 0, 0);
        } else {
            unit.apply();
        }


        // The -2 overlay is drawn only while the entry is neither under the pointer nor picked,
        // and it uses the frame that animation record[8] has at the unit's current frame.
        if (targetId == -2 && hoverIndex != type && selectedIndex2 != type) {
            int frame = unit.trackIndex;
            frame = sprite.getEntryPart(record[8], frame);
            // Pulsing translucent overlay
            int phase = (elapsedTicks << 14) / 2000;
            int alpha = (8192 - GameEngine.sineFixed(GameEngine.FIX_QUARTER - phase) / 2) * 11 >> 10;
            if (alpha < 0) {
                alpha = 0;
            } else if (alpha > 255) {
                alpha = 255;
            }

            // The alpha setup runs once, on the first overlay drawn while transformActive is false.
            if (!GameEngine.transformActive) {
                GameEngine.resetEffects();
            }

            // Mode 12 is on only for the translucent paint and is switched off right after, so
            // later drawing is not affected.
            GameEngine.clearEffectFlag(12, false);
            sprite.drawItemWithOpacity(GameEngine.currentGraphics, frame, unit.gain, unit.pan, 0, alpha);
            GameEngine.unsetEffectFlag(12, false);
        } else if (targetId == -3 && selectedIndex2 != type && unit.sequenceId == record[6]) {
            int frame = unit.trackIndex;
            frame = sprite.getEntryPart(unit.sequenceId + 1, frame);
            int phase = (elapsedTicks << 14) / 2000;
            int alpha = 8192 - GameEngine.sineFixed(GameEngine.FIX_QUARTER - phase) / 2 >> 6;
            if (alpha < 0) {
                alpha = 0;
            } else if (alpha > 255) {
                alpha = 255;
            }

            if (!GameEngine.transformActive) {
                GameEngine.resetEffects();
            }

            GameEngine.clearEffectFlag(12, false);
            sprite.drawItemWithOpacity(GameEngine.currentGraphics, frame, unit.gain, unit.pan, 0, alpha);
            GameEngine.unsetEffectFlag(12, false);
        }


        // Puts back the palette saved before the draw, so the next record on this renderer starts
        // from it.
        if (layer >= 0 && layer != initialLayer) {
            sprite.setCurrentLayer(initialLayer);
        }
    }

    /**
     * Highlights the first entry whose rectangle the pointer is on.
     */
    private static void updateHoverState(int[][] menuIds, int spriteIndex,
                                          int[] textIndices,
                                          int unused1, int unused2) {
        // Stays -1 unless the pointer was pressed, held or released this frame. Rows of menuIds
        // are {x, y, width, height} with both edges inclusive, and the first row containing the
        // pointer wins.
        int hoveredIndex = -1;
        for (int i = 0; i < menuIds.length; i++) {
            int x = menuIds[i][0];
            int y = menuIds[i][1];
            int x2 = x + menuIds[i][2];
            int y2 = y + menuIds[i][3];


            if ((GameEngine.isStateOne(0) || GameEngine.isStateFour(0) || GameEngine.isStateTwo(0))
                    && GameEngine.pointerX >= x && GameEngine.pointerY >= y
                    && GameEngine.pointerX <= x2 && GameEngine.pointerY <= y2) {
                hoveredIndex = i;
                break;
            }
        }
        // Every text index gets value 65 in column 6 when its position matches the hovered row and
        // 62 otherwise, so textIndices is taken as parallel to menuIds; with no hit, all of them
        // get 62.
        for (int i = 0; i < textIndices.length; i++) {
            int cellValue = i == hoveredIndex ? 65 : 62;
            setFrameValue(spriteIndex, textIndices[i], 6, cellValue);
        }
    }

    /**
     * True only for kind 1 objects that are not yet placed and are not the player sprite.
     */
    private static boolean isSelectable(GameObject obj) {
        return obj.kind == 1 && !obj.placed && obj != playerSprite;
    }

    private static boolean isAttackReady(GameObject obj, Object[] targets) {
        // The copy moves only for this one 4096-long collision test from snapshotHead, and its
        // speed is then set to 0 rather than to its earlier value. The result is true when the
        // test reaches 4096, or when the object hit is on layer 26 (no targets) or is targets[0].
        obj.copy.speed = 1;
        int distance = GameObject.findCollision(GameObject.snapshotHead, 4096,
                false, true,
                false);
        obj.copy.speed = 0;
        return distance >= 4096 ||
                (targets == null && GameObject.collideB.layer == 26) ||
                (targets != null && GameObject.collideB == targets[0]);
    }

    // Casts the node's move against the scene; shortens the move to the hit distance
    // and returns whether it ends on the node's parent.
    private static boolean resolveMoveTarget(PathNode target) {
        // Nodes outside the combinedScore and cost (evaluated) limits return false without touching the scene or the
        // node's delta.
        if (target.combinedScore >= cursorAngle && target.evaluated <= cursorScaleY) {
            // The cast runs on the copy objects after syncCopies, so the real objects keep their
            // positions.
            GameObject.syncCopies();

            GameObject mover = target.node;
            // The player's copy is marked placed during another object's cast, and it is cleared
            // again once the cast ends.
            if (mover != playerSprite) {
                playerSprite.copy.placed = true;
            }

            // The move is delta scaled by 20480. velocity ends up as its direction after
            // normalising, and speed as its length before normalising.
            Vec2Math.copyVector(mover.copy.offset, target.delta);
            Vec2Math.scaleVector(mover.copy.offset, 20480);
            Vec2Math.copyVector(mover.copy.velocity, mover.copy.offset);
            mover.copy.speed = Vec2Math.length(mover.copy.velocity);
            Vec2Math.normalizeVector(mover.copy.velocity);

            int steps = 1;
            int travelled = 0;
            int xPos = mover.copy.posX;
            int yPos = mover.copy.posY;

            // Split long moves into more, shorter steps
            while (mover.copy.speed > 5406720) {
                steps <<= 1;
                mover.copy.speed >>= 1;
                mover.copy.offset[0] >>= 1;
                mover.copy.offset[1] >>= 1;
            }

            // Both hit fields are cleared so that a hit left from an earlier test cannot end this
            // cast.
            GameObject.collideB = null;
            GameObject.collideA = null;

            int stepLength = 1024 / steps;
            int hitDistance = 0;

            // Each step tests stepLength from the copy's current position, and travelled is added
            // so that hitDistance counts from the start. The loop stops at the first step that
            // hits; otherwise the copy moves one offset further.
            for (int i = 0; i < steps; i++) {
                hitDistance = GameObject.findCollision(GameObject.snapshotHead, stepLength,
                        false, true,
                        false) + travelled;
                if (GameObject.collideB != null) {
                    break;
                }

                mover.copy.posX += mover.copy.offset[0];
                mover.copy.posY += mover.copy.offset[1];
                travelled += stepLength;
            }

            // The copy goes back to its start, so the cast leaves no trace on positions.
            mover.copy.posX = xPos;
            mover.copy.posY = yPos;

            // Swapped so that afterwards collideA holds the mover's copy and collideB the object
            // it hit.
            if (GameObject.collideA != mover.copy) {
                GameObject other = GameObject.collideB;
                GameObject.collideB = GameObject.collideA;
                GameObject.collideA = other;
            }

            playerSprite.copy.placed = false;
            if (hitDistance <= Integer.MAX_VALUE) {
                // hitDistance << 14 >> 10 is hitDistance times 16. Each delta axis is rebuilt from
                // the full speed (speed * steps undoes the halving) times the direction, scaled by
                // that distance. Each product is rounded by adding 8192 before the right shift by
                // 14.
                int distance = hitDistance << 14 >> 10;
                int[] delta = target.delta;
                int velocityX = mover.copy.velocity[0];
                delta[0] = (int) ((long) (int) ((long) (mover.copy.speed * steps) * velocityX + 8192L >> 14)
                        * distance + 8192L >> 14);
                target.delta[1] = (int) ((long) distance
                        * (int) ((long) mover.copy.velocity[1] * (steps * mover.copy.speed) + 8192L >> 14)
                        + 8192L >> 14);
            }

            mover.copy.speed = 0;
            boolean result = false;
            // The result is true only when the object hit is the parent's node or that node's
            // copy. For hit objects whose kind has bit 0x401 set, the shortened move must also end
            // less than 65536 from the parent's position on each axis.
            if (GameObject.collideB != null &&
                    (GameObject.collideB == target.parent.node || GameObject.collideB == target.parent.node.copy)) {
                if ((GameObject.collideB.kind & 0x401) != 0) {
                    int dx = mover.copy.posX + target.delta[0] - target.parent.position[0];
                    if ((dx < 0 ? -dx : dx) >= 65536) {
                        return result;
                    }

                    int dy = mover.copy.posY + target.delta[1] - target.parent.position[1];
                    if ((dy < 0 ? -dy : dy) >= 65536) {
                        return result;
                    }
                }
                result = true;
            }
            return result;
        }
        return false;
    }

    /**
     * Returns whether every byte in the range equals the expected value.
     */
    private static boolean isRangeFilled(byte[] buffer, int offset, int length, int expectedValue) {
        // The loop stops at the first byte that differs, so i reaches end only when every byte
        // matched, and a length of 0 returns true. Bytes are signed, so an expectedValue above 127
        // never matches.
        int end = offset + length;

        int i;
        for (i = offset; i < end && buffer[i] == expectedValue; i++) {
        }

        return i == end;
    }


    // Checks the flag slot that belongs to the record's type.
    private static boolean hasUnlockFlag(short[] record) {
        // These states return false whatever the record holds.
        if (isCancelled ||
                gameMode3 == 1 &&
                        (screenId == 505 || screenId == 506)) {
            return false;
        }
        boolean umpired = false;
        // record[0] is the record type (createRecord writes 207 there), and each type keeps its
        // flag in a different slot. Only a value of exactly 1 counts, and types outside 201 to 213
        // always give false.
        switch (record[0]) {
            case 201:
                if (record[12] == 1) {
                    umpired = true;
                }
                break;
            case 202:
                if (record[13] == 1) {
                    umpired = true;
                }
                break;
            case 203:
                if (record[17] == 1) {
                    umpired = true;
                }
                break;
            case 204:
                if (record[21] == 1) {
                    umpired = true;
                }
                break;
            case 205:
                if (record[18] == 1) {
                    umpired = true;
                }
                break;
            case 206:
                if (record[15] == 1) {
                    umpired = true;
                }
                break;
            case 207:
                if (record[21] == 1) {
                    umpired = true;
                }
                break;
            case 208:
                if (record[6] == 1) {
                    umpired = true;
                }
                break;
            case 209:
                if (record[18] == 1) {
                    umpired = true;
                }
                break;
            case 210:
                if (record[8] == 1) {
                    umpired = true;
                }
                break;
            case 211:
                if (record[6] == 1) {
                    umpired = true;
                }
                break;
            case 212:
                if (record[6] == 1) {
                    umpired = true;
                }
                break;
            case 213:
                if (record[14] == 1) {
                    umpired = true;
                }
                break;
            default:
                break;
        }

        return umpired;
    }

    // Builds a type 207 record from a template, placed at (x, y).
    private static short[] createRecord(int entryIndex, int templateIndex, int x, int y) {
        // recordSerial is copied into slot 1 and not advanced here, so records built in a row
        // share a serial until it is changed elsewhere.
        int serial = recordSerial;
        short[] template = recordTemplates[templateIndex];
        int length = spriteSizeFor(207);
        // Five header slots (type, serial, x, y, length) plus length payload slots. x and y are
        // cut to 16 bits, slots 5 to 17 come from the template, and slots after 18 stay 0.
        short[] record = new short[length + 5];
        record[0] = 207;
        record[1] = (short) serial;
        record[2] = (short) x;
        record[3] = (short) y;
        record[4] = (short) length;
        for (int i = 5; i < 18; i++) {
            record[i] = template[i];
        }
        record[18] = (short) entryIndex;
        return record;
    }

    // Percentage made of the share of cells marked 2 and the share of owned balls, in equal parts.
    private static int getCompletionPercent() {
        int ownedBalls = 0;
        int completedCells = 0;
        for (int i = 0; i < 48; i++) {
            if (itemFlags2[i] == 2) {
                completedCells++;
            }
        }
        for (int i = 0; i < 28; i++) {
            if (ballOwned[i] == 1) {
                ownedBalls++;
            }
        }
        // Each share is a 14-bit fixed-point fraction rounded half up: (n << 15) / total, plus 1,
        // shifted right by 1. Example: 24 of 48 cells gives (24 << 15) / 48 = 16384, then (16384 +
        // 1) >> 1 = 8192, which is one half. Both shares are then halved the same way before
        // adding, so each weighs equally.
        int cellRatio = (int) (((long) completedCells << 14 << 1) / 48L + 1L) >> 1;
        int ballRatio = (int) (((long) ownedBalls << 14 << 1) / 28L + 1L) >> 1;
        return (int) ((((int) (((long) cellRatio << 14 << 1) / 2L + 1L) >> 1)
                + ((int) (((long) ballRatio << 14 << 1) / 2L + 1L) >> 1))
                * 100L + 8192L >> 14) + 8192 >> 14;
    }

    /**
     * Handler of menu 27; state 0 sets it up, 1 updates, 2 draws, 4 pauses and 5 resumes.
     */
    private static void handleMainState(int state) {
        if (state == 0) {
            // Set-up fills the list from colMenuIds, so the picks handled below are ids 6 and 7.
            initTables();

            menuId = 27;
            buildSprites(27);
            initList(-1, colMenuIds,
                    colMenuIds.length, true);
            loadScene(-1, colMenuIds, menuId);
            cursorMin = 1;
            cursorCol = 0;
            needsRedraw2 = true;
        }

        if (state == 1) {
            updateSelection();

            // updateSelection sets selectedIndex2 when an entry is picked this frame.
            if (selectedIndex2 >= 0) {
                int itemId = itemFlags[selectedIndex2];

                if (itemId == 6) {
                    // Start over with cleared progress
                    hintActive = true;
                    cursorY2 = 0;
                    availableCoins = 300;
                    savedRowA = 159;
                    savedColumnA = 51;
                    savedRowB = 159;
                    savedColumnB = 51;
                    cursorZ = 1;
                    activeSide2 = -1;
                    monthIndex = 0;
                    dayIndex = -1;

                    turnPhase = 0;
                    altTabState = 0;
                    lastCommand2 = -1;
                    commandCount = 0;
                    flagG = false;
                    promptShown = false;
                    flagH = false;
                    flagI = false;
                    flagN = false;
                    flagK = false;
                    flagL = false;
                    flagO = false;
                    cycleB = 0;
                    cycleA = 0;
                    cycleC = 0;
                    sessionActive = true;
                    scrollOffset2 = 0;
                    // Every progress array is zeroed before the fixed starting values below are
                    // applied.
                    for (int i = 0; i < ballOwned.length; i++) ballOwned[i] = 0;
                    for (int i = 0; i < itemFlags2.length; i++) itemFlags2[i] = 0;
                    for (int i = 0; i < saveBufferE.length; i++) saveBufferE[i] = 0;
                    for (int i = 0; i < saveBufferC.length; i++) saveBufferC[i] = 0;
                    for (int i = 0; i < config.length; i++) config[i] = 0;
                    for (int i = 0; i < saveBufferB.length; i++) saveBufferB[i] = 0;
                    // After the clear, cells 0, 12, 24 and 36 start as 1 and all other cells as 0.
                    for (int i = 0; i < 48; i += 12) itemFlags2[i] = 1;

                    // A new 32-entry table replaces scoreTable, so updateFlagsFromGrid finds no 2
                    // in it afterwards.
                    scoreTable = new int[]{
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0, 0, 0, 0,
                    };
                    // The cleared data goes to saveProgress before effect 61 changes the screen.
                    saveProgress();

                    resetEffect(61);
                } else {
                    resetEffect(11);
                }


                // Cleared so that one pick is acted on only once.
                selectedIndex2 = -1;
            }

            // Key 19 leaves the same way as the id 7 entry.
            if (GameEngine.isKeyPressed(19)) {
                resetEffect(11);
            }
            // A redraw is flagged on every update, so each draw step rebuilds menu 27.
            needsRedraw2 = true;
        }

        if (state == 2) {
            // Rebuild display if needed
            if (needsRedraw2 || GameEngine.wasSuspended) {

                drawPuzzle(27);
                needsRedraw2 = false;
            }
        }

        if (state == 4) {
            refreshOnFocus();
        }
        if (state == 5) {
            resetPreservingState();
        }
    }


    private static void prepareExit() {
        // Key 28 moves savedScore into animTick and clears it, unless lastFailState is 44 while
        // the game is not over. In every case lastKey is kept in lastScreen before effect 33.
        boolean consumed = lastKey == 28;
        if (consumed && (lastFailState != 44 || gameOver)) {
            animTick = savedScore;
            savedScore = 0;
        }
        lastScreen = lastKey;
        resetEffect(33);
    }

    // Handler of the team menu (86); state 0 sets it up, 1 updates, 2 draws, 4 pauses and 5 resumes.
    private static void handleTeamMenu(int state) {
        if (state == 0) {
            initTables();
            // Arriving from state 25 starts at the first team, 159; from any other state the
            // previous team stays.
            if (lastState == 25) counterA = 159;
            titleText = formatItemName(counterA);
            // Team 167 uses label 167 - 159 - 2 = 6, because teams 165 and 166 are skipped and
            // take no labels.
            subtitleText = counterA == 167 ? getLabelText(0, counterA - 159 - 2) :
                    getLabelText(0, counterA - 159);

            updateHud(true, true);
            menuId = 86;
            buildSprites(86);
            initList(-1, stateCodesA,
                    stateCodesA.length, true);
            loadScene(-1, stateCodesA, menuId);

            cursorCol = 0;
            needsRedraw2 = true;
            dirty = false;


            // itemCount = (h2 + cell 12 value + 2 when currentLevel2 is 16) * h1 - cell 6 value.
            // Example: h1 = 20, h2 = 10, cell 12 = 2 and cell 6 = 150 give (10 + 2) * 20 - 150 =
            // 90. Level 15 reads its renderer three slots further on than other levels.
            int ID1 = getFrameValue(86, 15, 18);
            int ID2 = getFrameValue(86, 15, 7) + 1;
            short h1 = packData[ID1][0];

            if (currentLevel2 == 15) ID2 = getFrameValue(86, 15, 7) + 4;

            itemIndex = 0;
            int h2 = animSprites[ID2].getLeading() + animSprites[ID2].getLineHeight();
            itemCount = ((currentLevel2 == 16 ? 2 : 0) + h2 + getFrameValue(86, 15, 12)) * h1
                    - getFrameValue(86, 15, 6);
            // Cell 3 is written as cursorMin - itemIndex while scrolling, so cursorMin is its
            // unscrolled value.
            cursorMin = getFrameValue(86, 15, 3);
            itemFlags[2] |= 0x80000000; // disable scrolling back
            if (itemCount < 0) {
                itemCount = 0;
                setFrameValue(86, 15, 9, 3);
                itemFlags[3] |= 0x80000000; // disable scrolling forward
            }

            cursorDelta = 0;
        }

        if (state == 1) {
            updateSelection();
            if (selectedIndex2 >= 0) {
                // Only the low 28 bits are compared, so ids 174, 175 and 2 match even while their
                // disabled bit is set. Id 56 is compared with that bit included.
                if ((itemFlags[selectedIndex2] & 0xfffffff) == 174) {
                    counterA--;
                } else if ((itemFlags[selectedIndex2] & 0xfffffff) == 175) {
                    counterA++;
                } else if ((itemFlags[selectedIndex2] & 0xfffffff) == 2) {
                    resetEffect(25);
                } else if (itemFlags[selectedIndex2] == 56) {
                    resetEffect(6);
                }
                // Wraps the team id around the range 159..167.
                if (counterA < 159) {
                    counterA = 167;
                } else if (counterA > 167) {
                    counterA = 159;
                }

                // Keeps stepping in the picked direction past teams 165 and 166. Example: 164 plus
                // one gives 165, and the loop moves it on to 167.
                while (counterA > 164 && counterA < 167) { // Not an available team
                    if ((itemFlags[selectedIndex2] & 0xfffffff) == 175) {
                        counterA++;
                    } else if ((itemFlags[selectedIndex2] & 0xfffffff) == 174) {
                        counterA--;
                    }
                }

                titleText = formatItemName(counterA);
                int subTitleLabel = 0;
                if (counterA == 167) {
                    subTitleLabel = 2;
                }
                subtitleText = getLabelText(0, counterA - 159 - subTitleLabel);

                if ((itemFlags[selectedIndex2] & 0xfffffff) == 174 ||
                        (itemFlags[selectedIndex2] & 0xfffffff) == 175) {
                    // Team changed: recompute the scroll range
                    placeSprites(86);
                    int ID1 = getFrameValue(86, 15, 18);
                    int ID2 = getFrameValue(86, 15, 7) + 1;
                    short h1 = packData[ID1][0];

                    if (currentLevel2 == 15) ID2 = getFrameValue(86, 15, 7) + 4;

                    itemIndex = 0;
                    // Cell 3 returns to cursorMin because itemIndex starts at 0 again for the new
                    // team.
                    setFrameValue(86, 15, 3, cursorMin);
                    int h2 = animSprites[ID2].getLeading() + animSprites[ID2].getLineHeight();
                    itemCount = ((currentLevel2 == 16 ? 2 : 0) + h2 + getFrameValue(86, 15, 12)) * h1
                            - getFrameValue(86, 15, 6);
                    if (itemCount < 0) {
                        itemCount = 0;
                        setFrameValue(86, 15, 9, 3);
                        itemFlags[2] |= 0x80000000; // disable scrolling back
                        itemFlags[3] |= 0x80000000; // disable scrolling forward
                    } else {
                        setFrameValue(86, 15, 9, 17);
                        itemFlags[2] |= 0x80000000; // disable scrolling back
                        itemFlags[3] &= 0x7fffffff; // enable scrolling forward
                    }
                }
                selectedIndex2 = -1;
            }
            // Check for scrolling through items
            int ix = findRowValue(1);
            if (ix < 0) {
                ix = findRowValue(2);
            }
            if (hoverIndex >= 0) {


                // itemFlags is compared whole here, so a 172 or 173 entry with its disabled bit
                // set never scrolls. That is how the bit changes below stop scrolling at either
                // end.
                if (ix >= 0 && itemFlags[ix] == 172) {
                    // Scroll back
                    int scrollSpeed = saveThreshold * GameEngine.frameDeltaMillis >> 10;
                    if (scrollSpeed <= 1) scrollSpeed = 1;
                    itemIndex -= scrollSpeed;
                    if (itemIndex <= 0) {
                        itemIndex = 0;
                    }
                    setFrameValue(86, 15, 3, cursorMin - itemIndex);
                    itemFlags[3] &= 0x7fffffff; // enable scrolling forward
                    if (itemIndex == 0) {
                        itemFlags[2] |= 0x80000000; // disable scrolling back
                    }

                    // Event (27, 5) is sent only when the scroll direction changes, not on every
                    // frame of a held scroll.
                    if (cursorDelta != -1) {
                        cursorDelta = -1;
                        sendEvent(27, 5);
                    }
                } else if (ix >= 0 && itemFlags[ix] == 173) {
                    // Scroll forward
                    int scrollSpeed = saveThreshold * GameEngine.frameDeltaMillis >> 10;
                    if (scrollSpeed <= 1) scrollSpeed = 1;
                    itemIndex += scrollSpeed;
                    if (itemIndex >= itemCount) {
                        itemIndex = itemCount;
                    }
                    setFrameValue(86, 15, 3, cursorMin - itemIndex);
                    itemFlags[2] &= 0x7fffffff; // enable scrolling back
                    if (itemIndex == itemCount) {
                        itemFlags[3] |= 0x80000000; // disable scrolling forward
                    }

                    if (cursorDelta != 1) {
                        cursorDelta = 1;
                        sendEvent(27, 5);
                    }
                } else {
                    cursorDelta = 0;
                }
            } else {
                cursorDelta = 0;
            }

            // Key 19 leaves the same way as the id 2 entry.
            if (GameEngine.isKeyPressed(19)) {
                resetEffect(25);
            }
            needsRedraw2 = true;
        }

        if (state == 2) {
            if (needsRedraw2 || GameEngine.wasSuspended) {

                // Menu 86 is laid out and drawn first, then refreshScreen draws menu 97 after it.
                placeSprites(86);
                drawPuzzle(86);
                refreshScreen();
                needsRedraw2 = false;
            }
        }
        if (state == 4) {
            refreshOnFocus();
        }
        if (state == 5) {
            resetPreservingState();
        }
    }


    // Derives the cycle values from the score table entries marked 2.
    private static void updateFlagsFromGrid() {
        // Indices 0..7 set cycleB, 8..15 set cycleC and 16..23 set cycleA, each as a 1-based
        // position in its block. A later 2 in a block overrides an earlier one, and a block with
        // no 2 leaves its value unchanged. Example: scoreTable[10] == 2 sets cycleC to 3.
        for (int i = 0; i < 32; i++) {
            if (scoreTable[i] == 2 && i < 8) {
                cycleB = i + 1;
            } else if (scoreTable[i] == 2 && i < 16) {
                cycleC = i - 8 + 1;
            } else if (scoreTable[i] == 2 && i < 24) {
                cycleA = i - 16 + 1;
            }
        }
    }

    // Handler of the level menu (87); state 0 sets it up, 1 updates, 2 draws, 4 pauses and 5 resumes.
    private static void handleLevelSelect(int state) {
        if (state == 0) {
            initTables();

            // Arriving from menu 27 starts at level 0; other arrivals keep levelIndex2.
            if (lastState == 27) levelIndex2 = 0;
            updateHudText();

            menuId = 87;
            buildSprites(menuId);
            initList(-1, levelMenuIds2,
                    levelMenuIds2.length, true);
            loadScene(-1, levelMenuIds2, menuId);
            updateHud(true, true);
            cursorMin = 1;
            cursorCol = 0;
            needsRedraw2 = true;


            updateHudText();
            updateMarkers();
            // Entry 3 starts disabled and column 19 of cell 23 starts at 0.
            itemFlags[3] |= 0x80000000;
            setFrameValue(menuId, 23, 19, 0);
        }

        if (state == 1) {
            // menuId is read before updateSelection runs, and sprites for that menu are placed on
            // every update.
            int superId = menuId;
            updateSelection();
            placeSprites(superId);
            if (selectedIndex2 >= 0) {
                // levelIndex2 is clamped to 0..14. Each step resets the help cursor and the column
                // menu.
                if (itemFlags[selectedIndex2] == 174) {
                    levelIndex2--;
                    levelIndex2 = levelIndex2 <= 0 ? 0 : levelIndex2;
                    updateHudText();
                    updateMarkers();
                }
                if (itemFlags[selectedIndex2] == 175) {
                    levelIndex2++;
                    levelIndex2 = levelIndex2 >= 14 ? 14 : levelIndex2;
                    updateHudText();
                    updateMarkers();
                } else if (itemFlags[selectedIndex2] == 2) {
                    // The early return skips clearing selectedIndex2 and flagging a redraw.
                    resetEffect(27);
                    return;
                }
                selectedIndex2 = -1;
            }

            // Key 19 leaves the same way as the id 2 entry.
            if (GameEngine.isKeyPressed(19)) {
                resetEffect(27);
            }
            needsRedraw2 = true;
        }

        if (state == 2) {
            if (needsRedraw2 || GameEngine.wasSuspended) {
                placeSprites(87);
                drawPuzzle(87);
                refreshScreen();
                needsRedraw2 = false;
            }
        }
        if (state == 4) {
            refreshOnFocus();
        }
        if (state == 5) {
            resetPreservingState();
        }
    }



    /**
     * Places and draws menu 97 after the calling menu's own drawing, so it always ends up on top.
     */
    private static void refreshScreen() {
        placeSprites(97);
        drawPuzzle(97);
    }
}
