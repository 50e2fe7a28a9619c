/*
 * Builds a play level from per-map tile records, picks the per-side layer masks for the current
 * ground mode, fills menu cells, and runs three screen handlers. startMode is the level entry
 * point. It chooses a palette for groundPixels and then calls initLevel, which clears the
 * collision grid, places the 16 sprite slots, reads the typed records and finally calls
 * loadTerrain. The screen handlers take a state argument: 0 builds the screen, 1 handles the
 * current selection, 2 redraws only when needsRedraw2 (or a suspend) asks for it, and 4 and 5
 * pause and resume. Shared static fields carry the selection, the five-digit code being entered
 * and the redraw flag between these calls.
 */
package com.solsatra.android.GAND.GloftMPL3.S400x240;

// Level setup, menu layout, palette selection and the handling of the code-entry and
// message screens. The other members of this class are declared in its other source parts.
public final class GameEngine2 extends GameEngine implements FixedPointConstants, MathConstants, MapConstants, LayoutConstants {

    /**
     * Mode selector used throughout: it picks the map layout in initLevel, the masks in the two
     * palette methods, and which counters startMode clears. The shown code tests the values 0 to
     * 6.
     */
    static int groundPixels;
    static byte[] dataBuffer;
    static int stateCounter;
    static GameObject loader;
    static GameObject mainSprite;
    static GameObject playerSprite;
    static GameObject targetSprite;
    static boolean dirty;
    static int teamScore;
    static int activeSide;
    static GameObject secondarySprite;
    static boolean loaded;
    static int cameraAngle;
    static boolean isPaused;
    static int[][] tableGrid;
    private static boolean layoutReady;
    private static int errorCode;
    private static String dialogText;
    private static String titleText;
    private static String promptText;
    private static String rewardText;
    private static String firstDigitText;
    private static String secondDigitText;
    private static String firstOption;
    private static String centerLabel;
    private static String countText2;
    private static String messageText;
    /**
     * Item codes of the current list, indexed by the selection indices; the handlers compare
     * entries against the codes they react to.
     */
    private static int[] itemFlags;
    private static int selectedIndex;
    /**
     * Index of the item chosen on the current screen, filled by updateSelection; every handler
     * sets it back to -1 once used, so a choice is never handled twice.
     */
    private static int selectedIndex2;
    private static int menuId;
    private static int gameMode2;
    private static int animId;
    private static int forcedSide;
    private static boolean isRecovering;
    private static int blockedMask;
    private static int lastScreen;
    private static int coins;
    private static boolean flipped;
    private static int cursorX;
    private static int cursorCell;
    private static int heroHp;
    private static int lockedMask;
    private static int targetCount;
    private static int attemptCount;
    private static int heroLevel;
    private static int pieceMaskB;
    private static int pieceMaskC;
    private static boolean hasFinished;
    private static boolean allowSpecialKey;
    private static int requiredCount;
    private static int cooldown;
    private static int comboCount2;
    private static int activeCount;
    private static boolean soundToggled;
    /**
     * Map data indexed [mapId][record][field]. Records 0 to 15 give the sprite slots (field 1 is
     * x, field 2 is y, field 3 is level). Later records are typed by field 0, with types 220 to
     * 224 and 253.
     */
    private static short[][][] tileData;
    private static GameObject firstCell;
    private static boolean actionArmed;
    private static boolean isBusy;
    private static boolean canMove;
    private static boolean forcedOverlay;
    private static boolean isConfirmed;
    private static boolean isPending;
    private static boolean resultShown;
    private static boolean isLocked;
    private static int mode2;
    private static boolean ruleSetLoaded;
    private static int bonusA;
    private static int bonusB;
    private static boolean shotResolved;
    private static boolean shotStarted;
    private static boolean shotFoul;
    private static int flipCount;
    private static boolean dialogOpen;
    private static int labelMode;
    /**
     * Number of rows filled in paletteA. initLevel zeroes it before reading the records, and each
     * type-224 record appends one row.
     */
    private static int replayLength;
    private static int animTick;
    private static int levelMarker;
    /**
     * Screen remembered before the code-entry screen. Screen 28 is never stored here, so leaving
     * through 28 does not overwrite it.
     */
    private static int lastFailState;
    private static int[] stringIndices;
    /**
     * Five code digits, most significant first; the code treats -1 as an unfilled slot.
     */
    private static int[] digits;
    private static int entryCursor;
    private static int codeValue;
    /**
     * Set to -1 when the code screen opens and to 1 once a code is accepted. A value of 1 turns on
     * the reward overlay and stops list input.
     */
    private static int entryValue;
    private static int regionId;
    private static int difficulty2;
    private static int menuPhase;
    private static int cursorCol;
    /**
     * Redraw request for the screen handlers; state 2 draws only while it is set (or after a
     * suspend) and then clears it.
     */
    private static boolean needsRedraw2;
    private static boolean airborne;
    /**
     * Starts at -1 so that no message id is selected before one is set.
     */
    private static int bottomMessageId = -1;
    private static int[] menuCodes = {1, 2, 3, 4, 5, 6, 7, 8, 9, 0, 10, 11, -2147483636, -2147483635, -2147483634, -2147483633,
            -2147483632, 17, 18, -2147483629};
    /**
     * Single-item list that handleMenuAction passes to initList and loadScene.
     */
    private static int[] backMenuItems = {1};
    private static int[] shortMenuItems = {32768, 2};
    private static boolean isTrial;
    private static int counterB;
    private static int counterC;
    private static int bestWins;
    private static int bestLosses;
    private static int counterF;
    private static int counterG;
    private static int counterH;
    private static boolean flagA2;
    private static boolean flagWarn1;
    private static boolean autoRepeat;
    private static boolean centerFlag;
    private static int[] inventory;
    static int sideCount;
    /**
     * Layer bit masks kept per side with a stride of 4, so side s uses indices (s << 2) and (s <<
     * 2) + 1. A sprite counts for a side when bit 1 << layer is set in the mask.
     */
    private static int[] activeMasks;
    private static GameObject[] spriteSlots;
    static GameObject[] allUnits;
    private static int bulletCount2;
    private static int frontCount2;
    private static int[] cursorPos2;
    static int[] slotStates;
    /**
     * Rows of (angle, slot index) filled and sorted by sortSpritesByDistance; bonusA holds how
     * many rows are valid.
     */
    private static int[][] gridA;
    private static int[][] collisionGrid;
    private static int[] flagsArray;
    private static int[] quadA;
    private static int[] stateFlags;
    private static int[] keyTimers;
    private static int cursorZ;
    private static int[] rotationState;
    /**
     * One row per type-224 map record: three raw fields followed by two values scaled by
     * TileMap.SCALE_FACTOR.
     */
    private static int[][] paletteA;
    private static int mapVariant;
    private boolean pendingRetry;

    /**
     * Resets and rebuilds the level. It clears the collision grid, picks mapId, parks every
     * chained object, and places slots 0 to 15 from records 0 to 15. It then resets the play
     * flags, reads the typed records from index 16 on, and calls loadTerrain last so that it runs
     * after every record has been read.
     */
    private static void initLevel() {
        levelMarker = -1;
        clearCollisionGrid();

        // When gameMode2 is 6 or airborne is set, mapVariant is looked up from
        // TileMap.MUSIC_ORDER by animId. Otherwise it keeps its earlier value.
        if ((gameMode2 == 6) || GameEngine2.airborne) {
            mapVariant = TileMap.MUSIC_ORDER[animId];
        }

        final int mapId;

        // Priority order for mapId: canMove false always gives map 2. Otherwise gameMode2 4 gives
        // cursorCell + 12 (cursorCell 3 gives map 15), and gameMode2 5 maps cooldown 0 to 4 onto
        // maps 7 to 11, 5 onto 61 and anything else onto 4. Every other case falls through to the
        // groundPixels choice.
        if (!GameEngine2.canMove) {
            mapId = 2;
        } else if (gameMode2 == 4) {
            mapId = cursorCell + 12;
        } else if (gameMode2 == 5) {
            switch(cooldown) {
            case 0 :
                mapId = 7;
                break;
            case 1 :
                mapId = 8;
                break;
            case 2 :
                mapId = 9;
                break;
            case 3 :
                mapId = 10;
                break;
            case 4 :
                mapId = 11;
                break;
            case 5 :
                mapId = 61;
                // Map 61 also narrows both sides' masks: indices 1 and 5 get only bit 4 (value
                // 16), and indices 0 and 4 get only bit 9 (value 512). startMode sets the palette
                // before initLevel runs, so these values are the ones that remain.
                activeMasks[1] = 1 << 4;
                activeMasks[5] = 1 << 4;
                activeMasks[0] = 1 << 9;
                activeMasks[4] = 1 << 9;
                break;
            default :
                mapId = 4;
                break;
            }
        } else {
            // flagA2 ends up true only for groundPixels 2. Mode 6 reuses map 3 but still clears
            // the flag.
            if (groundPixels != 2) {
                GameEngine2.flagA2 = false;
            }

            // Choose the map layout and store it in local variable mapId
            if (groundPixels == 2) {
                GameEngine2.flagA2 = true;
                mapId = 3;
            } else if (groundPixels == 1) {
                mapId = 5;
            } else if (groundPixels == 3) {
                mapId = 6;
            } else if (groundPixels == 4) {
                // Mode 4 uses map 60 and sets forcedOverlay; initLevel never clears that flag.
                mapId = 60;
                GameEngine2.forcedOverlay = true;
            } else if (groundPixels == 6) {
                mapId = 3;
            } else {
                mapId = 4;
            }

        }

        // Mark every object in the chain as inactive
        GameObject obj = GameEngine2.firstCell;
        while(obj != null) {
            // Also reset the state
            obj.placed = true;
            obj.done = true;
            obj.selected = false;
            obj.dying = false;

            obj = obj.parent;
        }

        // Slot i takes its position and level from record i of the chosen map, so every map must
        // supply at least 16 records.
        for(int i = 0; i < 16; i++) {
            final GameObject gameObject = GameEngine2.spriteSlots[0+i];

            // Shifting left by 14 turns the raw value into 14-bit fixed point, and y is negated. A
            // record x of 100 becomes 1638400.
            final int x = GameEngine2.tileData[mapId][i][1] << 14;
            final int y = -(GameEngine2.tileData[mapId][i][2] << 14);

            // A slot is placed only if its extent of plus or minus HALF_COLLISION_RADIUS overlaps two ranges,
            // each widened by EDGE_MARGIN: x from 2015232 to 6684672 (raw 123 to 408 after
            // dividing by 16384) and negated y from 2015232 to 11091968 (raw 123 to 677).
            if (((TileMap.HALF_COLLISION_RADIUS + x) >= (2015232 - TileMap.EDGE_MARGIN)) &&
                ((x - TileMap.HALF_COLLISION_RADIUS) <= (6684672 + TileMap.EDGE_MARGIN)) &&
                (((-y) + TileMap.HALF_COLLISION_RADIUS) >= (2015232 - TileMap.EDGE_MARGIN)) &&
                ((-y - TileMap.HALF_COLLISION_RADIUS) <= (11091968 + TileMap.EDGE_MARGIN))) {

                gameObject.alive = true;

                gameObject.setPosition(x, y);
                // The level is copied to its copy as well, keeping the two in step.
                gameObject.level = GameEngine2.tileData[mapId][i][3];
                gameObject.copy.level = gameObject.level;

                // boundsMin starts at the spawn position.
                Vec2Math.setVector(gameObject.boundsMin, x, y);

                // Clearing done, placed, dying, anchor and state undoes the parking done by the
                // chain walk, and update() then applies the new position.
                gameObject.done = false;
                gameObject.anchor = null;

                gameObject.placed = false;
                gameObject.dying = false;
                gameObject.state = 0;

                gameObject.update();
            } else {
                // A slot outside the range is only marked not alive; its placed and done flags
                // keep whatever the chain walk set.
                gameObject.alive = false;
            }
        }

        // replayLength must be zero before the records are read, because each type-224 record
        // writes to row replayLength and then increments it.
        GameEngine2.bulletCount2 = 0;
        GameEngine2.frontCount2 = 0;
        GameObject.wallHead = null;
        GameEngine2.replayLength = 0;

        // Reset various GameEngine2 states
        GameEngine2.dialogOpen = false;
        GameEngine2.isPaused = false;
        GameEngine2.cursorCol = 0;
        GameEngine2.isPending = false;
        GameEngine2.isConfirmed = false;
        GameEngine2.flagWarn1 = false;
        GameEngine2.autoRepeat = true;
        GameEngine2.centerFlag = true;

        // Parse the map data further
        final short[][] data = GameEngine2.tileData[mapId];
        // The typed records follow the 16 slot records. Each record's field 0 picks the handler,
        // and unknown types are skipped.
        for(int i = 16; i < data.length; i++) {
            final short[] tmp = data[i];

            final short type = tmp[0];
            if (type == 220) {
                // Type 220 is the rule record. Field 3 sets both targetCount and attemptCount.
                // Field 4 is masked with 0xFFFF so it reads as unsigned (a short of -1 becomes
                // 65535). heroLevel stores the bitwise complement of field 6 (5 becomes -6).
                GameEngine2.targetCount = GameEngine2.attemptCount = tmp[3];
                GameEngine2.heroHp = 0xFFFF & tmp[4];

                GameEngine2.lockedMask = tmp[5];
                GameEngine2.heroLevel = ~tmp[6];
                GameEngine2.labelMode = tmp[8];

                GameEngine2.ruleSetLoaded = true;
                GameEngine2.isRecovering = tmp[9] == 1;
                GameEngine2.forcedSide = 0;
                GameEngine2.blockedMask = tmp[7];
                GameEngine2.hasFinished = tmp[10] == 1;
                GameEngine2.allowSpecialKey = tmp[11] == 1;
                GameEngine2.requiredCount=tmp[12];

                // Because this resets inventory and both piece masks, any type-221 or type-223
                // record placed before the 220 record in a map is wiped out.
                for (int j = 0; j <= 15; j++) {
                    GameEngine2.inventory[j] = -1;
                }
                GameEngine2.pieceMaskB = 0;
                GameEngine2.pieceMaskC = 0;
            } else if (type == 221) {
                // Type 221 puts field 4 into inventory slot field 3, which must lie between 0 and
                // 15.
                GameEngine2.inventory[tmp[3]] = tmp[4];
            } else if (type == 223) {
                GameEngine2.pieceMaskB = tmp[3];
                GameEngine2.pieceMaskC = tmp[4];

            } else if (type == 222) {
                GameEngine2.forcedSide = tmp[4];
            } else if (type == 224) {
                // The last two fields are scaled as 14-bit fixed point with rounding: (scale * v +
                // 8192) >> 14. With scale 24576 (1.5) and v 3, this gives (73728 + 8192) >> 14 =
                // 5. The long arithmetic keeps the product from overflowing int.
                GameEngine2.paletteA[GameEngine2.replayLength][0] = tmp[3];
                GameEngine2.paletteA[GameEngine2.replayLength][1] = tmp[4];
                GameEngine2.paletteA[GameEngine2.replayLength][2] = tmp[5];
                GameEngine2.paletteA[GameEngine2.replayLength][3] = (int) ((((long) TileMap.SCALE_FACTOR * tmp[6]) + 8192L)  >> 14);
                GameEngine2.paletteA[GameEngine2.replayLength][4] = (int) ((((long) TileMap.SCALE_FACTOR * tmp[7]) + 8192L)  >> 14);
                GameEngine2.replayLength++;
            } else if (type == 253) {
                // Type 253 hands this record's index to loadSprite, together with the map and the
                // value 27.
                GameEngine2.loadSprite(mapId, i, 27);
            }

        }

        // All 16 key timers start at -1.
        for (int i = 0; i < 16; i++) {
            GameEngine2.keyTimers[i] = -1;
        }

        // The condition reduces to groundPixels != 3 || (counterB == 0 && counterC == 0). In mode
        // 3 the seven state flags and rotation states are kept while either counter is non-zero.
        if (groundPixels != 3 || groundPixels == 3 && counterB == 0 && counterC == 0) {
            for (int i = 0; i < 7; i++) {
                GameEngine2.stateFlags[i] = 0;
                GameEngine2.rotationState[i] = 0;
            }
        }

        loadTerrain();

        GameEngine2.mode2 = 0;
    }

    /**
     * Uses six zeros whenever animTick is non-zero. Otherwise it picks a TileMap table: id 0 gives
     * LOCK_FLAGS, 1 gives LOCK_FLAGS_SECOND, 2 gives LOCK_FLAGS_THIRD, 3 gives LOCK_FLAGS_FOURTH, and any other id
     * gives ENABLED_FLAGS. The field refers to the shared TileMap array itself, so writing through
     * stringIndices would change that table.
     */
    private static void selectThresholds(int id0) {
        if (GameEngine2.animTick != 0) {
            GameEngine2.stringIndices = new int[] {0, 0, 0, 0, 0, 0};
        } else {
            GameEngine2.stringIndices = TileMap.ENABLED_FLAGS;
            switch(id0) {
            case 0 :
                GameEngine2.stringIndices = TileMap.LOCK_FLAGS;
                break;
            case 1 :
                GameEngine2.stringIndices = TileMap.LOCK_FLAGS_SECOND;
                break;
            case 2 :
                GameEngine2.stringIndices = TileMap.LOCK_FLAGS_THIRD;
                break;
            case 3 :
                GameEngine2.stringIndices = TileMap.LOCK_FLAGS_FOURTH;
                break;
            }
        }
    }

    /**
     * Clears input, the three shot flags and the four quadA entries, and restores teamScore.
     * isTrial is copied from soundToggled. cameraAngle is set to 4096 before scrollAngle(0), so
     * the scroll starts from that angle.
     */
    private static void resetPlayState() {
        GameEngine2.resetInputState();
        GameEngine2.teamScore = TileMap.MAX_SPEED;

        GameEngine2.shotStarted = false;
        GameEngine2.shotResolved = false;
        GameEngine2.shotFoul = false;
        GameEngine2.isTrial = GameEngine2.soundToggled;
        for (int i = 0; i < 4; i++) {
            GameEngine2.quadA[i] = 0;

        }
        GameEngine2.cameraAngle = 4096;
        GameEngine2.scrollAngle(0);
    }

    /**
     * Fills three columns of screen 67 for five entries, using each entry's highlighted value when
     * id matches its index. The fifth entry is replaced whenever animTick is positive. With id 2
     * and animTick 0, rows 13 to 17 of column 6 get 15, 17, 20, 21 and 24. An id outside 0 to 4
     * highlights nothing.
     */
    private static void layoutMenuItems(int id) {
        final int highlight = 17;
        final int frame0 = id == 0 ? 16 : 15;
        final int frame1 = id == 1 ? 18 : 17;
        final int frame2 = id == 2 ? 20 : 19;
        final int frame3 = id == 3 ? 22 : 21;
        final int frame4 = id == 4 ? 25 : 24;
        final int lastFrame = GameEngine2.animTick > 0 ? 35 : frame4;

        setFrameValue(67,13,6,frame0);
        setFrameValue(67,14,6,frame1);
        setFrameValue(67,15,6,frame2);
        setFrameValue(67,16,6,frame3);
        setFrameValue(67,17,6,lastFrame);

        final int icon0 = id == 0 ? 2 : 0;
        final int icon1 = id == 1 ? 2 : 0;
        final int icon2 = id == 2 ? 2 : 0;
        final int icon3 = id == 3 ? 2 : 0;
        final int icon4 = id == 4 ? 4 : 3;
        final int lastIcon = GameEngine2.animTick > 0 ? 14 : icon4;

        setFrameValue(67,3,6,icon0);
        setFrameValue(67,4,6,icon1);
        setFrameValue(67,5,6,icon2);
        setFrameValue(67,6,6,icon3);
        setFrameValue(67,7,6,lastIcon);

        final int color0 = id == 0 ? 17 : 7;
        final int color1 = id == 1 ? 17 : 7;
        final int color2 = id == 2 ? 17 : 7;
        final int color3 = id == 3 ? highlight : 7;
        // The fifth entry's colour uses 16 and 18 instead of the 17 and 7 used by the others.
        final int color4 = id == 4 ? 16 : 18;
        final int lastColor = GameEngine2.animTick > 0 ? 20 : color4;

        setFrameValue(67,8,10,color0);
        setFrameValue(67,9,10,color1);
        setFrameValue(67,10,10,color2);
        setFrameValue(67,11,10,color3);
        setFrameValue(67,12,10,lastColor);

        // stepSprites runs after every cell is written, for the current menuId rather than for 67.
        stepSprites(GameEngine2.menuId);

    }

    /**
     * Sets both sides' masks (indices 0, 1, 4 and 5). Modes 3, 5 and 6 allow all 16 layers
     * (65535). Mode 2 removes bits 0 and 8 (65535 - 257 = 65278) from indices 1 and 5 only. Every
     * other mode removes them from all four.
     */
    private static void setDefaultPalette() {
        if (groundPixels == 3 || groundPixels == 6 || groundPixels == 5) {
            activeMasks[1] = 65535;
            activeMasks[5] = 65535;
            activeMasks[0] = 65535;
            activeMasks[4] = 65535;
        } else {
            if (groundPixels == 2) {
                activeMasks[1] = 65278;
                activeMasks[5] = 65278;
                activeMasks[0] = 65535;
                activeMasks[4] = 65535;
            } else {
                activeMasks[1] = 65278;
                activeMasks[5] = 65278;
                activeMasks[0] = 65278;
                activeMasks[4] = 65278;
            }
        }
        GameEngine2.flipped = true;
    }

    /**
     * Updates rows 24 to 29 of screen 67. For each row i, k is read from row i + 18, column 9 of
     * the current menuId, and compared with cursorZ. When cursorZ is below k the row gets type 16
     * or 9 and its columns 7 and 8 are written. Otherwise column 6 gets 7 or 8, and columns 7 and
     * 8 are written only under the getAdjustedStat test. In columns 7 and 8, unselected rows get
     * 6.
     */
    private static void updateMenuHighlight(int activeIndex) {
        final int navCart = 9;

        for (int i = 0; i < 6; i++) {
            final int selected = i == activeIndex ? 1 : 0;
            final int k = GameEngine2.getFrameValue(GameEngine2.menuId, i + 18, navCart);

            int type = 0;
            boolean visible = false;

            if (GameEngine2.cursorZ < k) {
                type = selected != 0 ? 16 : 9;
                visible = true;
            } else {
                // Both branches store the same type; the test only decides whether columns 7 and 8
                // are written.
                if ((activeIndex != -1) && (getAdjustedStat(i, GameEngine2.difficulty2) == 2) && (GameEngine2.difficulty2 != 3)) {
                    type = selected != 0 ? 7 : 8;
                    visible = true;
                } else {
                    type = selected != 0 ? 7 : 8;
                    visible = false;
                }
            }

            setFrameValue(67, i + 24, 6, type);

            if (visible) {
                if ((activeIndex == -1) || (selected == 0)) {
                    type = 6;
                }

                setFrameValue(67, i + 24, 7, type);
                setFrameValue(67, i + 24, 8, type);
            }
        }

        // Row 30, column 10 becomes 1 only when difficulty2 is 1.
        if (GameEngine2.difficulty2 == 1) {
            setFrameValue(67, 30, 10, 1);
        } else {
            setFrameValue(67, 30, 10, 0);
        }

        // Without a selection, difficulty below 3 falls back to row 0. So the placeholder values 0
        // and 37 on row 31 appear only when difficulty2 is 3 or higher.
        if (activeIndex == -1 && GameEngine2.difficulty2 < 3) {
            activeIndex = 0;
        }

        if (activeIndex == -1) {
            setFrameValue(67,31,8,0);
            setFrameValue(67,31,6,37);
        } else {
            // Row 31 copies columns 8 and 7 of the selected entry's row (activeIndex + 18) from
            // screen 67.
            setFrameValue(67,31,8,GameEngine2.getFrameValue(67,activeIndex+18,8));
            setFrameValue(67,31,6,GameEngine2.getFrameValue(67,activeIndex+18,7));
        }
    }

    /**
     * In mode 4 the sides get disjoint layer sets: indices 1 and 0 get bits 9 to 15 (65024 is
     * 0xFE00), and indices 5 and 4 get bits 1 to 7 (254 is 0xFE). Every other mode removes bits 0
     * and 8 from all four indices.
     */
    private static void setAltPalette() {
        if (groundPixels == 4) {
            activeMasks[1] = 65024;
            activeMasks[5] = 254;
            activeMasks[0] = 65024;
            activeMasks[4] = 254;
        } else {
            activeMasks[1] = 65278;
            activeMasks[5] = 65278;
            activeMasks[0] = 65278;
            activeMasks[4] = 65278;
        }
        GameEngine2.flipped = true;
    }

    /**
     * Sends event (38, 5), writes two cells on screen 82 and stores the string with id id, after
     * fixGenderFormat, as messageText.
     */
    private static void showMessage(int id) {
        sendEvent(38,5);
        setFrameValue(82,0,10,1);
        GameEngine2.messageText = GameEngine2.fixGenderFormat(formatItemName(id));
        setFrameValue(82,2,19,1);
    }

    /**
     * Looks up the string whose id getBankOffset returns for id with a second argument of 0.
     */
    private static String getLabelText(int id) {
        return formatItemName(getBankOffset(id, 0));
    }

    /**
     * Builds a level. Slots and background come first, then the palette for the mode, then
     * initLevel. The order matters because map 61's masks, set inside initLevel, must overwrite
     * the palette. A groundPixels value with no branch (for example 7) skips both the palette and
     * initLevel but still runs the remaining resets.
     */
    private static void startMode() {

        GameEngine2.resultShown = false;

        layoutSlots();
        drawBackgroundLayer();
        comboCount2 = 4;

        if (groundPixels == 0) {
            setDefaultPalette();
            initLevel();
        } else if (groundPixels == 1) {
            setAltPalette();
            initLevel();
        } else if (groundPixels == 2) {
            setDefaultPalette();
            initLevel();
        } else if (groundPixels == 3) {
            setDefaultPalette();
            initLevel();
        } else if (groundPixels == 5) {
            // In mode 5 with gameMode2 0, loader and mainSprite are taken from units 1 and 0
            // before the level is built.
            if (gameMode2 == 0) {
                GameEngine2.loader = GameEngine2.allUnits[1];
                GameEngine2.mainSprite = GameEngine2.allUnits[0];
            }
            setDefaultPalette();
            initLevel();
        } else if (groundPixels == 4) {
            setAltPalette();
            initLevel();
            // Mode 4 also pairs slots 1 and 0 after initLevel has placed them.
            setSlotPair(1, 0, false);
        } else if (groundPixels == 6) {
            setDefaultPalette();
            initLevel();
        }

        // The random jitter is applied only after initLevel has set the spawn positions, so it
        // offsets them.
        animateIdleSprites();

        GameEngine2.loaded = false;
        // Only mode 4 leaves loaded set. resetScene checks this flag before resetting cameraAngle.
        if (groundPixels == 4) {
            GameEngine2.loaded = true;
        }

        GameEngine2.actionArmed = false;
        resetPlayState();

        // Mode 2 overrides the palette: both sides' index-1 masks become 1 << 1 = 2. Subtraction
        // binds tighter than the shift, so (1 - activeSide << 2) + 1 gives 5 for activeSide 0, and
        // together with index 1 both sides are covered.
        if (groundPixels == 2) {
            GameEngine2.flipped = false;
            GameEngine2.flipCount = 1;
            activeMasks[(GameEngine2.activeSide << 2) + 1] = 1 << GameEngine2.flipCount;
            activeMasks[(1 - GameEngine2.activeSide << 2) + 1] = 1 << GameEngine2.flipCount;
        } else {
            GameEngine2.flipCount = 0;
        }

        if (groundPixels == 3 || groundPixels == 6 || groundPixels == 5) {
            GameEngine2.activeCount = 0;

            GameEngine2.counterH = 0;
            GameEngine2.counterB = 0;
            GameEngine2.counterC = 0;
            GameEngine2.bestWins = 0;
            GameEngine2.bestLosses = 0;
            GameEngine2.counterF = 0;
            GameEngine2.counterG = 0;
        }
        GameEngine2.isBusy = true;
        GameEngine2.isLocked = true;
    }

    /**
     * Collects unplaced slots other than playerSprite whose layer is enabled in the active side's
     * index-1 mask. It stores each slot's angle from the player and its slot index in gridA, sets
     * bonusA to the count and bonusB to -1, then selection-sorts the rows by ascending angle.
     */
    private static void sortSpritesByDistance() {
        GameEngine2.bonusA = 0;
        GameEngine2.bonusB = -1;

        // collect the candidate objects with their angles
        for (int i = 0; i < 16; i++) {
            final GameObject obj = GameEngine2.spriteSlots[i];
            if (!obj.placed && (obj != GameEngine2.playerSprite && ((activeMasks[(GameEngine2.activeSide << 2) + 1] & (1 << obj.layer)) != 0))) {
                // Positions are shifted right by 14 to whole units before angleOf is called, with
                // the y difference first and the x difference second.
                int ang = Vec2Math.angleOf((obj.posY - GameEngine2.playerSprite.posY) >> 14, (obj.posX - GameEngine2.playerSprite.posX) >> 14);
                GameEngine2.gridA[GameEngine2.bonusA][1] = i;
                GameEngine2.gridA[GameEngine2.bonusA][0] = ang;
                GameEngine2.bonusA++;
            }
        }

        // sort
        int pos = 0;
        while(pos < GameEngine2.bonusA) {
            int min = pos;

            for(int i = pos + 1; i < GameEngine2.bonusA; i++) {
                if (GameEngine2.gridA[i][0] < GameEngine2.gridA[min][0]) {
                    min = i;
                }
            }

            // Whole row arrays are swapped, so each angle stays with its slot index. When min
            // equals pos the swap changes nothing.
            int[] row = GameEngine2.gridA[pos];
            GameEngine2.gridA[pos] = GameEngine2.gridA[min];
            GameEngine2.gridA[min] = row;
            pos++;
        }
    }

    /**
     * Drives screen 72, which has a single back item. Action 0 builds it, action 1 sends any
     * selection to the screen held in errorCode, and action 2 redraws when requested or after a
     * suspend. Action 3 does nothing.
     */
    private static void handleMenuAction(int action) {
        if (action == 0) {
            GameEngine2.titleText = GameEngine2.dialogText;

            initTables();

            GameEngine2.menuId = 72;
            buildSprites(GameEngine2.menuId);
            GameEngine2.initList(-1, backMenuItems, backMenuItems.length, true);
            GameEngine2.loadScene(-1, backMenuItems, GameEngine2.menuId);

            GameEngine2.menuPhase = 1;
            GameEngine2.cursorCol = 0;
            GameEngine2.needsRedraw2 = true;
            GameEngine2.dirty = false;
        }


        if (action == 1) {

            GameEngine2.updateSelection();

            if (GameEngine2.selectedIndex2 >= 0) {
                GameEngine2.resetEffect(GameEngine2.errorCode);
            }
            GameEngine2.needsRedraw2 = true;
        }

        // don't redraw unless needed
        if (action == 2) {
            if (GameEngine2.needsRedraw2 || GameEngine.wasSuspended) {
                GameEngine2.drawPuzzle(72);
                GameEngine2.needsRedraw2 = false;
            }
        }

        if (action == 4) {
            refreshOnFocus();
        }

        if (action == 5) {
            resetPreservingState();
        }
    }

    /**
     * Follows parent links from playerSprite and stops at null or at the first object whose layer
     * is above 15. Each object is nudged vertically and then horizontally by separate random
     * amounts.
     */
    private static void animateIdleSprites() {
        GameObject obj = GameEngine2.playerSprite;
        while(obj != null) {
            if (obj.layer > 15) {
                break;
            }

            // Java's % keeps the dividend's sign, so the remainder lies between -19 and 19 when
            // randomInt can be negative. It is moved to 14-bit fixed point and scaled by
            // DEGREE_SCALE read as a 14-bit fraction. With a remainder of 5 and a scale of 16384,
            // the offset is 81920.
            obj.translate(0, (int)((((long) Vec2Math.DEGREE_SCALE) * ((Vec2Math.randomInt() % 20) << 14)) >> 14));
            obj.translate((int)((((long) Vec2Math.DEGREE_SCALE) * ((Vec2Math.randomInt() % 20) << 14)) >> 14), 0);

            obj = obj.parent;
        }
    }

    /**
     * Drives code-entry screen 69. State 0 resets the five digit labels to "-", builds the list
     * from menuCodes and empties the digits. State 1 handles digit, position, delete, clear, back,
     * retry and confirm items, then the reward overlay once a code is accepted. State 2 draws
     * screen 69 and, after success, dims it and draws screen 75 on top.
     */
    private void runSetupPhase(int state) {
        if (state == 0) {

            GameEngine2.firstDigitText = "-";
            GameEngine2.secondDigitText = "-";
            GameEngine2.firstOption = "-";
            GameEngine2.centerLabel = "-";
            GameEngine2.countText2 = "-";

            GameEngine2.promptText = formatItemName(2);

            initTables();
            GameEngine2.updateHud(false, true);

            GameEngine2.menuId = 69;
            buildSprites(GameEngine2.menuId);
            GameEngine2.initList(-1, menuCodes, menuCodes.length, true);
            GameEngine2.loadScene(-1, menuCodes, GameEngine2.menuId);
            GameEngine2.menuPhase = 1;
            GameEngine2.cursorCol = 0;
            GameEngine2.dirty = false;
            GameEngine2.needsRedraw2 = true;

            GameEngine2.codeValue = 0;
            GameEngine2.digits = new int[5];
            GameEngine2.resetLabels();
            GameEngine2.entryValue = -1;

            if (GameEngine2.lastScreen != 28) {
                GameEngine2.lastFailState = GameEngine2.lastScreen;
            }

            GameEngine2.setFrameValue(69,45,19,0);
        }

        if (state == 1) {
            GameEngine2.needsRedraw2 = true;

            if (GameEngine2.entryValue != 1) {
                GameEngine2.updateSelection();
            }

            // Item 17 under selectedIndex sets cell 43/10 to 1. With no selection, a cell left at
            // 1 becomes 6 when one of the three GameEngine state checks holds for 0.
            if (GameEngine2.selectedIndex >= 0) {
                if (GameEngine2.itemFlags[GameEngine2.selectedIndex] == 17) {
                    GameEngine2.setFrameValue(GameEngine2.menuId, 43, 10, 1);
                }

                GameEngine2.selectedIndex = -1;
            } else {
                if ((GameEngine.isStateTwo(0) || (GameEngine.isStateThree(0) || GameEngine.isStateFour(0))) && (GameEngine2.getFrameValue(GameEngine2.menuId, 43, 10) == 1)) {
                    GameEngine2.setFrameValue(GameEngine2.menuId, 43, 10, 6);
                }
            }

            // Dispatch on the chosen item's code: 18 goes back to lastScreen, 19 confirms, 17
            // retries, 12 to 16 pick a digit position, 0 to 9 enter a digit, 10 deletes and 11
            // clears.
            if (GameEngine2.selectedIndex2 >= 0) {
                if (GameEngine2.itemFlags[GameEngine2.selectedIndex2] == 18) {
                    GameEngine2.resetEffect(GameEngine2.lastScreen);
                } else if (GameEngine2.itemFlags[GameEngine2.selectedIndex2] == 19) {
                    // Builds the number with digits[4] as the units digit: digits 1, 2, 3, 4, 5
                    // give 12345. The sum is added to codeValue, which only state 0 sets to 0.
                    int factor = 1;
                    for (int i = 4; i >= 0; i--) {
                        GameEngine2.codeValue += GameEngine2.digits[i] * factor;
                        factor *= 10;
                    }
                    // On success, the reward is read from TileMap.TIMER_VALUES at CodeCheck.stage() -
                    // 1, formatted into rewardText and added to coins. Assets are then reloaded,
                    // overlay screen 75 is set up, and the HUD is updated and progress saved. On
                    // failure, errorCode 30 and string 499 are stored before switching to screen
                    // 31.
                    if (CodeCheck.verify(GameEngine2.codeValue)) {
                        GameEngine2.entryValue = 1;
                        final int amount = TileMap.TIMER_VALUES[CodeCheck.stage() - 1];

                        GameEngine2.rewardText = formatEscape(amount, 1, 0);

                        GameEngine2.coins = amount + GameEngine2.coins;

                        GameEngine2.seekResource(1);

                        SoundPlayer.ensureThread();
                        GameEngine2.sendEvent(33, 2);

                        GameEngine2.buildSprites(75);

                        GameEngine2.updateHud(false, true);
                        GameEngine2.saveProgress();
                    } else {
                        GameEngine2.errorCode = 30;
                        GameEngine2.dialogText = formatItemName(499);
                        GameEngine2.resetEffect(31);
                    }

                } else {
                    if (GameEngine2.itemFlags[GameEngine2.selectedIndex2] == 17) {

                        GameEngine2.setFrameValue(GameEngine2.menuId, 43, 10, 1);
                        // pendingRetry is an instance field, unlike the other state here. Clearing
                        // needsRedraw2 stops a redraw of screen 69 before the switch to screen 33.
                        pendingRetry = true;
                        CodeCheck.reset();
                        GameEngine2.needsRedraw2 = false;
                        GameEngine2.resetEffect(33);

                    } else if ((GameEngine2.itemFlags[GameEngine2.selectedIndex2] >= 12) && (GameEngine2.itemFlags[GameEngine2.selectedIndex2] <= 16)) {

                        final int b = (GameEngine2.itemFlags[GameEngine2.selectedIndex2] - 12);

                        // Position b can be chosen only if it is the first, already filled, or
                        // directly after a filled one, so no gap can be opened. With digits {3,
                        // -1, -1, -1, -1}, position 1 is accepted and position 2 is ignored.
                        if ((b == 0) || (GameEngine2.digits[b] != -1) || (GameEngine2.digits[b - 1] != -1)) {
                            GameEngine2.entryCursor = b;
                            GameEngine2.fillRangeWithValues(GameEngine2.menuId, GameEngine2.selectedIndex2, 30, 35, 12, 9, 8);
                        }

                    } else {
                        if ((GameEngine2.itemFlags[GameEngine2.selectedIndex2] >= 0) && (GameEngine2.itemFlags[GameEngine2.selectedIndex2] <= 9)) {
                            // The digit is stored at the cursor and its label text is updated.
                            // Positions 0 to 3 move the cursor on. At position 4 the cursor stays
                            // put, the confirm cell is set, and the top bit of itemFlags[19] is
                            // cleared, so entering another digit overwrites the last one.
                            switch(GameEngine2.entryCursor) {
                            case 0 :
                                GameEngine2.digits[GameEngine2.entryCursor] = GameEngine2.itemFlags[GameEngine2.selectedIndex2];
                                GameEngine2.firstDigitText = Integer.toString(GameEngine2.digits[GameEngine2.entryCursor]);
                                GameEngine2.entryCursor++;
                                break;
                            case 1 :
                                GameEngine2.digits[GameEngine2.entryCursor] = GameEngine2.itemFlags[GameEngine2.selectedIndex2];
                                GameEngine2.secondDigitText = Integer.toString(GameEngine2.digits[GameEngine2.entryCursor]);
                                GameEngine2.entryCursor++;
                                break;
                            case 2 :
                                GameEngine2.digits[GameEngine2.entryCursor] = GameEngine2.itemFlags[GameEngine2.selectedIndex2];
                                GameEngine2.firstOption = Integer.toString(GameEngine2.digits[GameEngine2.entryCursor]);
                                GameEngine2.entryCursor++;
                                break;
                            case 3 :
                                GameEngine2.digits[GameEngine2.entryCursor] = GameEngine2.itemFlags[GameEngine2.selectedIndex2];
                                GameEngine2.centerLabel = Integer.toString(GameEngine2.digits[GameEngine2.entryCursor]);
                                GameEngine2.entryCursor++;
                                break;
                            case 4 :
                                GameEngine2.digits[GameEngine2.entryCursor] = GameEngine2.itemFlags[GameEngine2.selectedIndex2];
                                GameEngine2.countText2 = Integer.toString(GameEngine2.digits[GameEngine2.entryCursor]);
                                GameEngine2.setFrameValue(69,45,19,1);
                                GameEngine2.itemFlags[19] &= 0x7fffffff;
                                break;
                            default :
                                break;
                            }

                            GameEngine2.placeSprites(69);
                            GameEngine2.fillRangeWithValues(GameEngine2.menuId,GameEngine2.entryCursor+12,30,35,12,9,8);
                        } else if (GameEngine2.itemFlags[GameEngine2.selectedIndex2] == 10) {
                            // Delete only removes from the end of the code. If the slot under the
                            // cursor is empty and the one after it is empty (or the cursor is at
                            // the end), the cursor steps back and the previous digit is cleared.
                            // If the slot under the cursor is filled under the same condition,
                            // that digit is cleared in place. With {1, 2, -1, -1, -1} and the
                            // cursor at 2, the cursor moves to 1 and the 2 is removed.
                            final boolean first = GameEngine2.entryCursor == 5;
                            final boolean second = GameEngine2.entryCursor == 4;

                            if (first) {
                                GameEngine2.entryCursor--;
                            }

                            if (GameEngine2.digits[GameEngine2.entryCursor] == -1) {
                                if ((GameEngine2.entryCursor != 0) &&
                                    (GameEngine2.digits[GameEngine2.entryCursor] == -1) &&
                                    (first || second || (GameEngine2.digits[GameEngine2.entryCursor + 1] == -1))) {
                                    GameEngine2.entryCursor--;
                                    GameEngine2.digits[GameEngine2.entryCursor] = -1;

                                    clearPlayerLabel(GameEngine2.entryCursor);
                                }
                            } else if (first || second || (GameEngine2.digits[GameEngine2.entryCursor + 1] == -1)) {
                                GameEngine2.digits[GameEngine2.entryCursor] = -1;

                                clearPlayerLabel(GameEngine2.entryCursor);
                            }

                            GameEngine2.fillRangeWithValues(GameEngine2.menuId,GameEngine2.entryCursor+12,30,35,12,9,8);
                            GameEngine2.setFrameValue(69, 45, 19, 0);
                        }

                        // Code 11 empties the whole entry and disables confirm again.
                        if (GameEngine2.itemFlags[GameEngine2.selectedIndex2] == 11) {
                            GameEngine2.resetLabels();
                            GameEngine2.setFrameValue(69, 45, 19, 0);
                        }

                        GameEngine2.placeSprites(GameEngine2.menuId);
                    }
                }
                GameEngine2.selectedIndex2 = -1;

            }


            // While the reward overlay is shown, touching button 0 goes to screen 28, after first
            // recording lastScreen unless that is already 28.
            if (GameEngine2.entryValue == 1) {
                GameEngine2.updateHoverState(TileMap.CENTER_BUTTON_SHIFTED, 75, new int[] {7}, 62, 65);

                if (GameEngine2.hitTest(TileMap.CENTER_BUTTON_SHIFTED) == 0) {
                    if (GameEngine2.lastScreen != 28) {
                        GameEngine2.lastFailState = GameEngine2.lastScreen;
                    }
                    GameEngine2.resetEffect(28);
                }
            }

            GameEngine2.placeSprites(GameEngine2.menuId);

        }


        if (state == 2) {
            if (GameEngine2.needsRedraw2) {
                if (GameEngine2.entryValue == 1) {
                    GameEngine2.placeSprites(69);
                }

                GameEngine2.drawPuzzle(69);

                if (GameEngine2.entryValue == 1) {
                    // 0xbb000000 is black at alpha 187 of 255, drawn over the whole 400 by 240
                    // area so screen 75 stands out above the dimmed code screen.
                    GameEngine.setFillColor(0xbb000000);
                    GameEngine.drawTiledBackground(GameEngine.currentGraphics, 0, 0, 400, 240);

                    GameEngine2.placeSprites(75);
                    GameEngine2.drawPuzzle(75);
                }

                GameEngine2.refreshScreen();
                GameEngine2.needsRedraw2 = false;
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
     * Resets the cursor, score, mode2 and scroll. cameraAngle goes back to 4096 only when loaded
     * is false, so mode 4 keeps its angle. checkSingleTarget runs last, once the state is reset.
     */
    private static void resetScene() {
        GameEngine2.cursorX = 0;
        GameEngine2.teamScore = TileMap.MAX_SPEED;
        Vec2Math.setVector(GameEngine2.cursorPos2, 0, 0);

        GameEngine2.mode2 = 0;

        if (!GameEngine2.loaded) {
            GameEngine2.cameraAngle = 4096;
        }

        GameEngine2.scrollAngle(0);

        checkSingleTarget();
    }

    private static void clearPlayerLabel(int id) {
        switch (id) {
        case 0:
            GameEngine2.firstDigitText = "-";
            break;
        case 1:
            GameEngine2.secondDigitText = "-";
            break;
        case 2:
            GameEngine2.firstOption = "-";
            break;
        case 3:
            GameEngine2.centerLabel = "-";
            break;
        case 4:
            GameEngine2.countText2 = "-";
            break;
        }
        GameEngine2.itemFlags[19] |= 0x80000000;
    }

    /**
     * Runs only when canMove is set and the mode is 0, 1 or 4. It counts unplaced slots 1 to 15
     * (slot 0 is never counted) whose layer is enabled in the active side's index-0 mask, and
     * stops once the count passes 1. Exactly one match stores that slot's index in flipCount;
     * anything else stores 0.
     */
    private static void checkSingleTarget() {
        if (GameEngine2.canMove && ((groundPixels == 0) || (groundPixels == 1) || (groundPixels == 4))) {
            byte key = 0;
            int count = 0;

            for (int i = 1; (i < 16) && (count <= 1); i++) {
                if (!GameEngine2.spriteSlots[i].placed && ((GameEngine2.activeMasks[(GameEngine2.activeSide << 2)] & (1 << GameEngine2.spriteSlots[i].layer)) != 0)) {
                    count++;
                    key = (byte) i;
                }
            }

            if (count == 1) {
                flipCount = key;

                // When the single match is slot 8, flagWarn1 is unset and the active side's
                // slotState is 0, flagWarn1 is set only if no entry in collisionGrid row 0 is
                // positive.
                if ((key == 8) && (!GameEngine2.flagWarn1) && (GameEngine2.slotStates[GameEngine2.activeSide] == 0)) {
                    boolean red = false;
                    for(int i = 0; i < GameEngine2.collisionGrid[0].length; i++) {
                        if (GameEngine2.collisionGrid[0][i] > 0) {
                            red = true;
                            break;
                        }
                    }

                    if (!red) {
                        GameEngine2.flagWarn1 = true;
                    }
                }

            } else {
                flipCount = 0;
            }

        }
    }

    /**
     * Drives list screens. State 0 leaves straight away for lastScreen. In state 1, item code 8
     * goes back, 494 goes to screen 35, and any other item goes to screen 34. On menu 70 that
     * choice also records a 1-based regionId (the third row gives 3).
     */
    private void runGamePhase(int state) {
        if (state == 0) {
            GameEngine2.resetEffect(GameEngine2.lastScreen);
        }

        if (state == 1) {
            GameEngine2.updateSelection();
            if (GameEngine2.selectedIndex2 >= 0) {
                if (GameEngine2.itemFlags[GameEngine2.selectedIndex2] == 8) {
                    GameEngine2.resetEffect(GameEngine2.lastScreen);

                } else if (GameEngine2.itemFlags[GameEngine2.selectedIndex2] == 494) {
                    GameEngine2.resetEffect(35);

                } else {

                    if (GameEngine2.menuId == 70) {
                        GameEngine2.regionId = GameEngine2.selectedIndex2+1;
                    }

                    GameEngine2.resetEffect(34);
                }

                GameEngine2.selectedIndex2 = -1;
            }

            GameEngine2.needsRedraw2 = true;
        }

        if (state == 2) {
            if (GameEngine2.needsRedraw2 || GameEngine.wasSuspended) {
                GameEngine2.placeSprites(GameEngine2.menuId);
                GameEngine2.drawPuzzle(GameEngine2.menuId);
                GameEngine2.refreshScreen();
                GameEngine2.needsRedraw2 = false;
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
     * Zeroes every collisionGrid row and the flagsArray entry with the same index, so flagsArray
     * must be at least as long as collisionGrid.
     */
    private static void clearCollisionGrid() {
        for (int i = 0; i < GameEngine2.collisionGrid.length; i++) {
            GameEngine2.flagsArray[i] = 0;
            for (int j = 0; j < GameEngine2.collisionGrid[i].length; j++) {
                GameEngine2.collisionGrid[i][j] = 0;
            }
        }
    }

}
