/*
 * Runs several menu screens as per-frame phase handlers. Each handler takes a phase code: 0 builds
 * the screen, 1 reads input and updates, 2 draws, 3 does extra per-screen work, and 4 and 5 pass
 * to refreshOnFocus and resetPreservingState. The knockout bracket screen keeps its progress in static fields
 * (bracketEntries, slotFilled, levelTable, bracketStage, groupOffset, groupSize) between visits,
 * so phase 0 must run before phases 1 and 2 on each visit. The scrolling-text, fade, result and
 * dialog code share selectedIndex2, itemFlags, menuId and needsRedraw2 with the GameEngine helpers
 * they call.
 */
package com.solsatra.android.GAND.GloftMPL3.S400x240;

import javax.microedition.wrapper.Graphics;
import javax.microedition.wrapper.Image;


public final class GameEngine2 extends GameEngine implements FixedPointConstants, MathConstants, MapConstants, LayoutConstants {
    static byte[] packedData;
    static int count;
    static SpriteRenderer activeRoute;
    static GameObject mainObject;
    static GameObject playerSprite;
    static boolean dirty;
    static int activeSide;
    static boolean isPaused;
    static int[][] bonusTable;
    static int[][] layoutTable;
    static int[][] offsetTable;
    private static int soundMode;
    private static int itemIndex;
    private static boolean hasBonus;
    private static String dialogText;
    private static int lastState;
    private static int lastKey;
    private static int nextState;
    private static boolean loading;
    private static String teamName0;
    private static String teamName1;
    private static String teamName2;
    private static String teamName3;
    private static String teamName4;
    private static String teamName5;
    private static String teamName6;
    private static String teamName7;
    private static String championName;
    private static String championCaption;
    /**
     * Per-item values indexed by selectedIndex2 or hoverIndex; bit 31 is set to disable an item
     * and cleared to enable it again, so comparisons on it either test the whole word or first
     * mask off the high bits.
     */
    private static int[] itemFlags;
    /**
     * Index of the item chosen this frame, or -1 when nothing is chosen; each handler resets it to
     * -1 once it has acted on the choice.
     */
    private static int selectedIndex2;
    private static int menuId;
    private static int gameMode2;
    private static int activeSide2;
    private static int animId;
    private static String messageText;
    private static int pendingMode;
    private static boolean isPending;
    /**
     * Milliseconds left in the fade; phase 1 counts it down only when table value 0 is 3, and
     * phase 2 draws the overlay only while it is above zero.
     */
    private static int fadeTimer;
    private static boolean hasMedal;
    private static int frameDelay;
    private static boolean isBusy;
    private static boolean canMove;
    private static boolean showAlert;
    private static boolean promptShown;
    private static boolean isLocked;
    private static boolean isBonusPending;
    private static boolean isBurning;
    private static boolean drawing;
    private static Graphics offscreenTarget;
    private static boolean comboLocked;
    private static boolean touchArmed;
    private static int hoverIndex;
    private static int selectionId;
    private static Image[] images;
    private static SpriteRenderer[] animSprites;
    private static String versionText;
    private static int cursorMin;
    private static int cursorCol;
    private static short[] textWidths;
    private static boolean needsRedraw2;
    private static int groupSize;
    private static int groupOffset;
    private static boolean airborne;
    private static boolean isReset;
    private static int cursorIndex;
    private static boolean hasSpecialUnit;
    private static int currentLevel2;
    private static int cursorDelta;
    private static int languageIndex;
    private static int lastSelection = -1;
    /**
     * Command lists passed with their lengths to loadScene and loadScene when a screen is
     * built; the empty list gives the fade screen no commands.
     */
    private static int[] emptyCommands = new int[0];
    private static int[] creditsCommands = {172, 173, 2, 56};
    private static int[] extraCommands = {83, 84, 56, 70, 65, 66, 371, 656};
    private static int[] resultCommands = {184, 67, 2};
    private static int[] bracketCommands = {2, 376};
    private static boolean confirmExit;
    static int screenWidth2;
    private static int counterA;
    static int zoneIndex;
    private static int[] activeMasks;
    private static GameObject[] spriteSlots;
    static int globalState;
    static int[] slotStates;
    /**
     * Screen ids pushed for goBack; historyDepth is the count of valid entries, so index
     * historyDepth-1 is the most recent one.
     */
    private static int[] historyStack;
    private static int historyDepth;
    static int[] slotStates;
    /**
     * Bracket layout in one array: indices 0..7 hold the first round, 8..11 the second, 12..13 the
     * third and 14 the winner. Index 0 of each round always holds the player's team, copied
     * forward each stage.
     */
    private static int[] bracketEntries;
    /**
     * One flag per first-round slot, set once that slot's team is knocked out; the slot is then
     * greyed and its items restyled.
     */
    private static boolean[] slotFilled;
    /**
     * Display state per bracket line: indices 0..15 are two per first-round slot, 16..23 two per
     * second-round pair, 24..26 the later rounds. Value 1 marks the player, 2 the next opponent, 3
     * any other team and 4 an eliminated one.
     */
    private static int[] levelTable;
    /**
     * Bracket round shown: 1 draws a new bracket, 2 and 3 play out the next round, 4 shows the
     * final result.
     */
    private static int bracketStage;

    /**
     * Bracket screen handler. The bracket is rebuilt or advanced in phase 0 only when isReset is
     * false, so a redisplay with isReset set reuses the stored entries and only refreshes names
     * and styling.
     */
    private static void handleMenuState3(int state) {
        if (state == 0) {
            GameEngine.openSound("/8");
            processAnimData(84);
            GameEngine.syncResource();
            initTables();

            // Clears every displayed string before any table is rebuilt, so a stage that fills
            // fewer names never shows stale text.
            messageText = championCaption = championName = teamName7 = teamName6 = teamName5 = teamName4 = teamName3 = teamName2 = teamName1 = teamName0 = "";
            updateHud(true, true);
            buildSprites(84);
            buildSprites(77);
            menuId = 51;
            buildSprites(51);
            initList(-1, bracketCommands, bracketCommands.length, true);
            loadScene(-1, bracketCommands, menuId);

            cursorMin = 1;
            cursorCol = 0;
            needsRedraw2 = true;
            dirty = false;

            // Arriving from state 38 enables the fixed matchups keyed by counterA below; the flag
            // stays set until the bracket is left.
            if (lastState == 38) {
                airborne = true;
            }

            if (!isReset) {
                hasSpecialUnit = false;

                if (bracketStage == 1) {
                    // first round: the player's team plus randomly drawn opponents
                    for (int i = 0; i < 15; i++) {
                        bracketEntries[i] = -1;
                    }

                    groupSize = 8;
                    groupOffset = 0;
                    int[] indices = new int[12];
                    boolean[] taken = new boolean[12];

                    for (int i = 0; i < 12; i++) {
                        indices[i] = i;
                        taken[i] = false;
                        bracketEntries[i] = -1;
                    }

                    // The player's team always takes slot 0 and is marked taken so the random draw
                    // cannot place it twice.
                    bracketEntries[0] = activeSide2;
                    taken[activeSide2] = true;

                    if (airborne) {
                        // When airborne is set, counterA 161 or 159 pins three chosen teams to
                        // fixed first-round slots before the random fill; any other counterA value
                        // leaves every slot random.
                        if (counterA == 161) {
                            bracketEntries[1] = 10;
                            bracketEntries[2] = 2;
                            bracketEntries[5] = activeSide2 == 0 ? 1 : 0;
                            taken[10] = true;
                            taken[2] = true;
                            taken[bracketEntries[5]] = true;
                        } else if (counterA == 159) {
                            bracketEntries[1] = 4;
                            bracketEntries[3] = 9;
                            bracketEntries[6] = 6;
                            taken[4] = true;
                            taken[9] = true;
                            taken[6] = true;
                        }
                    }

                    // Fills each empty slot 1..7 with a distinct team. A taken pick steps i back
                    // so the same slot is tried again; with 12 teams and at most 8 slots a free
                    // team always remains.
                    for (int i = 1; i < groupSize; i++) {
                        if (bracketEntries[i] == -1) {
                            int pick = GameEngine.randomRange(0, 12);

                            if (taken[pick]) {
                                i--;
                            } else {
                                bracketEntries[i] = indices[pick];
                                taken[pick] = true;
                            }
                        }
                    }

                    for (int i = 0; i < 8; i++) {
                        slotFilled[i] = false;
                    }

                    // The team in slot 1 is the player's first opponent; animId holds the opponent
                    // for the coming match.
                    animId = bracketEntries[1];

                    for (int i = 0; i < levelTable.length; i++) {
                        levelTable[i] = 0;
                    }

                    cursorIndex = 1;
                } else if (bracketStage < 4) {
                    // Keeps the previous round's start, because the pairs of the new round are
                    // read from the old round: pair = 2*(i - groupOffset) + offset.
                    int offset = groupOffset;

                    // Marks the player's last opponent, held at groupOffset + 1 of the old round,
                    // as knocked out in the first-round slots.
                    for (int i = 0; i < 8; i++) {
                        if (bracketEntries[i] == bracketEntries[groupOffset + 1]) {
                            slotFilled[i] = true;
                        }
                    }

                    // Moves to the next round's block and halves its size. From stage 1 to 2,
                    // offset 0 and size 8 become offset 8 and size 4, so new entries 9..11 are
                    // decided from pairs (2,3), (4,5) and (6,7).
                    groupOffset += groupSize;
                    groupSize /= 2;
                    bracketEntries[groupOffset] = bracketEntries[0];

                    for (int i = groupOffset + 1; i < groupSize + groupOffset; i++) {
                        // A coin flip chooses which team of the pair wins; the forced-result rule
                        // below can override it.
                        int pick = GameEngine.randomRange(0, 2);
                        int pair = (i - groupOffset << 1) + offset;

                        if (airborne) {
                            int rival = activeSide2 == 0 ? 1 : 0;

                            for (int side = 0; side < 2; side++) {
                                // If either team of the pair is one of the pinned teams for this
                                // counterA, that team wins. pair is always even because offset is
                                // 0 or 8, so (pair + side) % 2 equals side and picks that team.
                                if (counterA == 161 && (bracketEntries[pair + side] == 10 || bracketEntries[pair + side] == 2 || bracketEntries[pair + side] == rival)
                                        || counterA == 159 && (bracketEntries[pair + side] == 4 || bracketEntries[pair + side] == 9 || bracketEntries[pair + side] == 6)) {
                                    pick = (pair + side) % 2;
                                }
                            }
                        }

                        int otherPick = 1 - pick;
                        int winner = bracketEntries[pick + pair];
                        int loser = bracketEntries[otherPick + pair];
                        bracketEntries[i] = winner;

                        // The first computed winner of a round is the player's next opponent and
                        // becomes animId.
                        if (i == groupOffset + 1) {
                            animId = winner;
                        }

                        // Marks the losing team's first-round slot as knocked out and points
                        // cursorIndex at the slot of the player's next opponent for highlighting.
                        for (int j = 0; j < 8; j++) {
                            if (bracketEntries[j] == loser) {
                                slotFilled[j] = true;
                            } else if (winner == animId && bracketEntries[j] == winner) {
                                cursorIndex = j;
                            }
                        }
                    }
                } else if (bracketStage == 4) {
                    // Final stage: every opponent slot is knocked out and the player's team moves
                    // to index 14, the last entry.
                    for (int i = 1; i < 8; i++) {
                        slotFilled[i] = true;
                    }

                    groupOffset += groupSize;
                    groupSize /= 2;
                    bracketEntries[groupOffset] = bracketEntries[0];
                    cursorIndex = 0;
                }
            }

            if (bracketStage == 4) {
                // In the final stage items 0..1 are disabled and item 7 is restyled; the field 2
                // value is offset from the result of getFrameValue.
                setFrameValue(51, 71, 10, 1);
                itemFlags[0] |= 0x80000000;
                setFrameValue(51, 6, 19, 0);
                setFrameValue(51, 7, 2, getFrameValue(51, 7, 2) + 7);
                setFrameValue(51, 7, 6, 48);
                setFrameValue(51, 7, 7, 49);
                setFrameValue(51, 7, 8, 49);
            }

            // Restores activeSide2 from slot 0 so it matches the team the bracket was built
            // around.
            activeSide2 = bracketEntries[0];
            isReset = false;

            // Team names come from string ids offset by 234 from each team index, so team 3 reads
            // string 237.
            teamName0 = formatItemName(bracketEntries[0] + 234);
            teamName1 = formatItemName(bracketEntries[1] + 234);
            teamName2 = formatItemName(bracketEntries[2] + 234);
            teamName3 = formatItemName(bracketEntries[3] + 234);
            teamName4 = formatItemName(bracketEntries[4] + 234);
            teamName5 = formatItemName(bracketEntries[5] + 234);
            teamName6 = formatItemName(bracketEntries[6] + 234);
            teamName7 = formatItemName(bracketEntries[7] + 234);

            if (bracketStage == 4) {
                championName = formatItemName(bracketEntries[0] + 234);
                championCaption = formatItemName(82);
            } else {
                championName = formatItemName(247);
                championCaption = formatItemName(376);
            }

            // Each first-round slot owns four consecutive items starting at 36 + 4*i; slot 2, for
            // example, uses items 44..47, with item 47 showing its team index.
            for (int i = 0; i < 8; i++) {
                setFrameValue(51, (i << 2) + 39, 6, bracketEntries[i]);

                if (slotFilled[i]) {
                    setFrameValue(51, (i << 2) + 36, 8, 1);
                    int slot = 89;

                    // Knocked-out slots get value 89 in the left half (slots 0..3) and 99 in the
                    // right half (slots 4..7).
                    if (i >= 4) {
                        slot = 99;
                    }

                    setFrameValue(51, (i << 2) + 37, 6, slot);
                }
            }

            for (int i = 0; i < 8; i++) {
                if (slotFilled[i]) {
                    setFrameValue(51, (i << 2) + 39, 8, 1);
                    setFrameValue(51, (i << 2) + 38, 10, 1);
                    // Both first-round lines of a knocked-out slot turn grey. When a pair's even
                    // slot and its neighbour are both out, the pair's second-round lines (16 + i
                    // and 17 + i) are greyed too.
                    levelTable[i << 1] = 4;
                    levelTable[(i << 1) + 1] = 4;

                    if (i % 2 == 0 && slotFilled[i + 1]) {
                        levelTable[i + 16] = 4;
                        levelTable[i + 16 + 1] = 4;
                    }
                } else {
                    // A live slot is drawn as the player (slot 0), the next opponent (cursorIndex)
                    // or a plain team, in that order of priority.
                    int slot = 3;

                    if (i == 0) {
                        slot = 1;
                    } else if (i == cursorIndex) {
                        slot = 2;
                    }

                    levelTable[i << 1] = slot;
                    levelTable[(i << 1) + 1] = slot;

                    if (bracketStage > 1) {
                        int base;

                        if (i % 2 == 1) {
                            base = i - 1;
                        } else {
                            base = i;
                        }

                        levelTable[base + 16] = slot;
                        levelTable[base + 16 + 1] = slot;
                    }
                }
            }

            if (bracketStage == 3) {
                levelTable[24] = 1;
                levelTable[25] = 2;
            }

            if (bracketStage == 4) {
                levelTable[25] = 4;
                levelTable[24] = 1;
                levelTable[26] = 1;
            }

            // Reapplies the overlay's lock on items 0 and 1 if the overlay was open when the
            // screen was rebuilt.
            if (hasSpecialUnit) {
                itemFlags[0] |= 0x80000000;
                setFrameValue(menuId, 6, 19, 0);
                itemFlags[1] |= 0x80000000;
                setFrameValue(menuId, 8, 19, 0);
            }

            if (lastState == 4) {
                applyMenuState(0, soundMode != 1);
            }
        }

        // Bracket input: overlay toggling, the advance command and the overlay's own touch buttons
        // are handled in that order each frame.
        if (state == 1) {
            if (!hasSpecialUnit) {
                int oldScenario = menuId;
                updateSelection();
                placeSprites(oldScenario);

                // Recolours each bracket line icon (icon k + 9) from its levelTable value. Values
                // 1 and 2 use shadeColor results split into three bytes by shifts; the shifts
                // leave higher bits in the first two arguments, which setIconTriple receives as
                // they are.
                for (int k = 0; k < levelTable.length; k++) {
                    if (levelTable[k] == 4) {
                        setIconTriple(k + 9, 128, 128, 128);
                    } else if (levelTable[k] == 1) {
                        int color = shadeColor(2640, 16777215, 5028631);
                        setIconTriple(k + 9, color >> 16, color >> 8, color & 0xff);
                    } else if (levelTable[k] == 2) {
                        int color = shadeColor(2640, 16777215, 16724480);
                        setIconTriple(k + 9, color >> 16, color >> 8, color & 0xff);
                    } else if (levelTable[k] == 3) {
                        setIconTriple(k + 9, 255, 127, 8);
                    }
                }
            }

            if (selectedIndex2 >= 0) {
                // Item value 2 opens the overlay: it sets the message and disables items 0 and 1
                // by setting bit 31 and field 19 to 0.
                if (itemFlags[selectedIndex2] == 2) {
                    hasSpecialUnit = true;
                    messageText = formatItemName(586);
                    itemFlags[0] |= 0x80000000;
                    setFrameValue(menuId, 6, 19, 0);
                    itemFlags[1] |= 0x80000000;
                    setFrameValue(menuId, 8, 19, 0);
                } else if (itemFlags[selectedIndex2] == 376) {
                    // Before the final, the advance command starts the next match in mode 2. After
                    // the final it resets the bracket to stage 1 and leaves by an effect chosen
                    // from airborne, the entry type of selectionId and hasMedal.
                    if (bracketStage < 4) {
                        int previousMode = gameMode2;
                        gameMode2 = 2;

                        if (previousMode == 6) {
                            airborne = true;
                        }

                        handleSoftKey(counterA);
                    } else {
                        bracketStage = 1;

                        if (airborne) {
                            if (countOccupied(selectionId) == 4 && hasMedal) {
                                resetTimers(15);
                                resetEffect(46);
                            } else {
                                resetEffect(38);
                            }
                        } else {
                            resetEffect(27);
                        }

                        airborne = false;
                    }
                }

                selectedIndex2 = -1;
            }

            // Key 19 toggles the overlay, except in the final stage, undoing or applying exactly
            // the item changes made when it opened.
            if (GameEngine.isKeyPressed(19) && bracketStage != 4) {
                if (hasSpecialUnit) {
                    itemFlags[0] &= 0x7fffffff;
                    setFrameValue(menuId, 6, 19, 1);
                    itemFlags[1] &= 0x7fffffff;
                    setFrameValue(menuId, 8, 19, 1);
                    hasSpecialUnit = false;
                    messageText = "";
                } else {
                    hasSpecialUnit = true;
                    messageText = formatItemName(586);
                    itemFlags[0] |= 0x80000000;
                    setFrameValue(menuId, 6, 19, 0);
                    itemFlags[1] |= 0x80000000;
                    setFrameValue(menuId, 8, 19, 0);
                }
            }

            if (hasSpecialUnit) {
                // While the overlay is open its two touch regions are tracked; hitTest
                // returns the touched index or -1.
                updateHoverState(TileMap.DIALOG_BUTTONS, 77, new int[] { 3, 4 }, 62, 65);

                int k = hitTest(TileMap.DIALOG_BUTTONS, new int[] { 26, 25 }, new int[] { 4, 4 });

                // Region 0 abandons the bracket: stage returns to 1 and the effect depends on
                // airborne. Any touched region then closes the overlay.
                if (k == 0) {
                    bracketStage = 1;

                    if (airborne) {
                        resetEffect(38);
                    } else {
                        resetEffect(22);
                    }

                    airborne = false;
                }

                if (k != -1) {
                    itemFlags[0] &= 0x7fffffff;
                    setFrameValue(menuId, 6, 19, 1);
                    itemFlags[1] &= 0x7fffffff;
                    setFrameValue(menuId, 8, 19, 1);
                    hasSpecialUnit = false;
                    messageText = "";
                }
            }

            needsRedraw2 = true;
        }

        if (state == 2) {
            // Redraws only when flagged or after a suspend; layer 84 is clipped to a 82x62 box and
            // the clip is then restored to the full 400x240 screen.
            if (needsRedraw2 || GameEngine.wasSuspended) {
                placeSprites(51);
                drawPuzzle(51);
                GameEngine.fillRect(GameEngine.currentGraphics, 159, 64, 82, 62);
                drawPuzzle(84);
                GameEngine.fillRect(GameEngine.currentGraphics, 0, 0, 400, 240);
                refreshScreen();

                if (hasSpecialUnit) {
                    placeSprites(77);
                    drawPuzzle(77);
                }

                needsRedraw2 = false;
            }
        }

        if (state == 5) {
            resetPreservingState();
        }

        if (state == 4) {
            refreshOnFocus();
        }
    }

    /**
     * Counts slots 1..15 whose copy is placed and whose bit is set in the current side's mask; masks
     * are stored four ints apart per side. With mask 0b110, only slots 1 and 2 can count. Slot 0
     * is never checked.
     */
    private static int countUnlockedSlots() {
        int u = 0;

        for (int r = 1; r <= 15; r++) {
            if (spriteSlots[r].copy.placed && (activeMasks[activeSide << 2] & 1 << r) != 0) {
                u++;
            }
        }

        return u;
    }

    /**
     * Scrolling-text screen handler. Phase 0 renders the static background once into images[1];
     * later frames blit that image and scroll the wrapped text inside a clip window.
     */
    private static void handleGameState(int state) {
        if (state == 0) {
            menuId = 85;
            buildSprites(85);
            initList(-1, creditsCommands, creditsCommands.length, true);
            loadScene(-1, creditsCommands, menuId);
            // The text is string 127 formatted with one argument, then wrapped to 250 pixels;
            // language index 15 selects font sprite 4 instead of 1.
            versionText = GameEngine.formatString(formatItemName(127), new String[] { GameEngine.midlet.getAppProperty("MIDlet-Version") });

            int k = (languageIndex == 15) ? 4 : 1;
            textWidths = animSprites[k].wrapText(versionText, 250, false);
            itemIndex = 163;
            cursorCol = 0;
            int lineHeight = animSprites[k].getLineHeight();
            // start position: the whole text above the visible window
            currentLevel2 = 43 - (animSprites[k].getLeading() + lineHeight) * textWidths[0];
            GameEngine.sleepMillis = -1;

            // confirmExit decides which pair of items is disabled when the screen opens.
            if (confirmExit) {
                itemFlags[2] |= 0x80000000;
                setFrameValue(menuId, 3, 19, 0);
            } else {
                itemFlags[3] |= 0x80000000;
                setFrameValue(menuId, 5, 19, 0);
            }

            buildSprites(96);
            dirty = false;
            drawing = true;

            // Swaps the shared graphics target for images[1]'s so drawPuzzle(96) paints into the
            // image, then restores it; the drawing flag is set only for that span.
            Graphics savedGraphics = GameEngine.currentGraphics;
            GameEngine.currentGraphics = offscreenTarget = images[1].getGraphics();

            drawPuzzle(96);
            GameEngine.currentGraphics = savedGraphics;

            drawing = false;
            cursorDelta = 0;

            if (confirmExit) {
                applyMenuState(0, true);
            }
        }

        if (state == 3) {
            GameEngine.sleepMillis = 0;
        }

        if (state == 1) {
            if (soundMode != 2 && !SoundPlayer.isPlaying(0)) {
                applyMenuState(0, soundMode != 1);
            }

            updateSelection();
            GameEngine.findLastTypedKey();
            int k;

            // Step per frame is k: 1 normally, -1 while hovering item 172 and 2 while hovering
            // item 173. sendEvent fires only when the direction changes, not every frame.
            if (hoverIndex >= 0) {
                if (itemFlags[hoverIndex] == 172) {
                    if (cursorDelta != -1) {
                        cursorDelta = -1;
                        sendEvent(27, 5);
                    }

                    k = -1;
                } else if (itemFlags[hoverIndex] == 173) {
                    if (cursorDelta != 1) {
                        cursorDelta = 1;
                        sendEvent(27, 5);
                    }

                    k = 2;
                } else {
                    cursorDelta = 0;
                    k = 1;
                }
            } else {
                cursorDelta = 0;
                k = 1;
            }

            if (selectedIndex2 >= 0) {
                if (itemFlags[selectedIndex2] == 2) {
                    resetEffect(11);
                } else if (itemFlags[selectedIndex2] == 56) {
                    // Item 56 and key 18 both leave with effect 63 only when confirmExit and
                    // hasBonus are both set, otherwise effect 6, and always clear confirmExit.
                    if (confirmExit && hasBonus) {
                        resetEffect(63);
                    } else {
                        resetEffect(6);
                    }

                    confirmExit = false;
                }

                selectedIndex2 = -1;
            }

            // Keys 1 or 8 reverse the scroll and keys 2 or 14 double it, applied to the
            // hover-based step; the two rules never combine in one frame.
            if (GameEngine.isKeyHeld(1) || GameEngine.isKeyHeld(8)) {
                k = -k;
            } else if (GameEngine.isKeyHeld(2) || GameEngine.isKeyHeld(14)) {
                k <<= 1;
            } else if (GameEngine.isKeyReleased(19) && !confirmExit) {
                selectedIndex2 = -1;
                resetEffect(11);
            } else if (GameEngine.isKeyReleased(18)) {
                selectedIndex2 = -1;

                if (confirmExit && hasBonus) {
                    resetEffect(63);
                } else {
                    resetEffect(6);
                }

                confirmExit = false;
            }

            // wrap the scrolling text around
            if (itemIndex < currentLevel2) {
                // itemIndex starts at 163 and falls by k each frame. Once below the lower bound it
                // jumps to 195, and above 215 it jumps back to the lower bound, so the text loops
                // in either direction.
                itemIndex = 195;
            } else if (itemIndex > 215) {
                itemIndex = currentLevel2;
            }

            itemIndex -= k;
            placeSprites(85);

            // While no exit is pending and soundMode is 0 or 3, a non-zero result from
            // releaseSlot(0) replays the hint.
            if (!confirmExit && (soundMode == 0 || soundMode == 3) && releaseSlot(0) != 0) {
                applyMenuState(0, true);
            }
        }

        if (state == 2) {
            GameEngine.drawImageTiled(GameEngine.currentGraphics, images[1], 0, 0, 20, false);
            drawPuzzle(85);
            // Clips text to the window from y 63, 132 pixels tall, and draws it at vertical
            // position itemIndex.
            GameEngine.fillRect(GameEngine.currentGraphics, 0, 63, screenWidth2, 132);

            int k = (languageIndex == 15) ? 4 : 1;
            animSprites[k].setCurrentLayer(1);
            animSprites[k].drawWrappedText(GameEngine.currentGraphics, versionText, textWidths, 200, itemIndex, 0, 999, 17, -1, false);
        }

        if (state == 4) {
            refreshOnFocus();
        }

        if (state == 5) {
            resetPreservingState();
        }
    }

    /**
     * Pops the last screen id and reopens it. frameDelay is 10 only while updateState runs and is
     * 40 afterwards; with an empty history nothing happens.
     */
    private static void goBack() {
        if (historyDepth > 0) {
            historyDepth--;
            setScreen(historyStack[historyDepth], false, true);
            frameDelay = 10;
            updateState();
            frameDelay = 40;
        }
    }

    /**
     * Fade screen handler. Table value 0 picks how it waits: 2 needs a press then a release, 3
     * waits for fadeTimer to run out, any other value only waits for advanceScript.
     */
    private static void handleFadeState(int a) {
        int alpha = 255;

        if (a == 0) {
            cursorMin = 1;
            cursorCol = 0;
            teamName0 = "";
            teamName1 = "";
            menuId = 16;
            initTables();
            buildSprites(menuId);
            setupPanels();
            placeSprites(menuId);
            initList(-1, emptyCommands, emptyCommands.length, true);

            touchArmed = false;
        }

        if (a == 1) {
            boolean k;

            if (getTableValue(0) == 2) {
                // isStateOne arms the touch and a later isStateTwo fires it, so a release without
                // a preceding press is ignored.
                if (GameEngine.isStateOne(0)) {
                    touchArmed = true;
                }

                if (GameEngine.isStateTwo(0) && touchArmed) {
                    touchArmed = false;
                    sendEvent(26, 4);
                    k = advanceScript();
                } else {
                    k = false;
                }
            } else if (getTableValue(0) != 3) {
                k = advanceScript();
            } else if ((fadeTimer -= GameEngine.frameDeltaMillis) <= 0) {
                fadeTimer = 0;
                k = advanceScript();
            } else {
                k = false;
            }

            if (k) {
                // Once done, pendingMode 0 launches mode 0, 15 sets confirmExit and runs effect
                // 58, and any other value runs effect 27.
                if (pendingMode == 0) {
                    comboLocked = false;
                    isPending = true;
                    initScreen(0);
                } else if (pendingMode == 15) {
                    confirmExit = true;
                    resetEffect(58);
                } else {
                    isPending = false;
                    resetEffect(27);
                }
            }

            needsRedraw2 = true;
        }

        if (a == 2) {
            drawPuzzle(menuId);

            if (fadeTimer > 0) {
                int f = getTableValue(2);
                int h = getTableValue(3);
                int k = getTableValue(4);
                int j = getTableValue(5);
                int d = getTableValue(6);

                // Interpolates grey level n from table value 2 to 4 over duration d (value 6), by
                // elapsed time d - fadeTimer. With 0 to 255, d = 1000 and fadeTimer = 250, n =
                // 255*750/1000 = 191. d must be non-zero.
                int n = f + (k - f) * (d - fadeTimer) / d;

                if (n < 0) {
                    n = 0;
                } else if (n > 255) {
                    n = 255;
                }

                // Alpha is interpolated from table value 3 to 5 the same way; below 0 it becomes
                // 0, above 255 it stays at 255.
                int r = h + (j - h) * (d - fadeTimer) / d;

                if (r < 0) {
                    alpha = 0;
                } else if (r <= 255) {
                    alpha = r;
                }

                // Packs alpha into the top byte and n into each of the three lower bytes, then
                // fills the whole screen with that colour.
                GameEngine.setFillColor(n + ((alpha << 24) + (n << 16) + (n << 8)));
                GameEngine.drawTiledBackground(GameEngine.currentGraphics, 0, 0, 400, 240);
            }
        }

        if (a == 4) {
            refreshOnFocus();
        }

        if (a == 5) {
            resetPreservingState();
        }
    }

    /**
     * Picks one screen or message in a fixed order: showAlert, then a pending bonus or burn with
     * no frame for the active side, then locked or busy, then the default. Each branch splits on
     * whether slotStates[activeSide] is -1.
     */
    private static void showCurrentDialog() {
        if (showAlert) {
            setScreen(710, true, true);
        } else if ((isBonusPending || isBurning) && slotStates[activeSide] == -1) {
            setScreen(730, true, true);
        } else if (isLocked || isBusy) {
            if (slotStates[activeSide] == -1) {
                setScreen(590, true, true);
            } else {
                setScreen(600, true, true);
            }
        } else {
            if (slotStates[activeSide] == -1) {
                if (canMove) {
                    setScreen(520, true, true);
                } else if (!promptShown) {
                    promptShown = true;
                    queueMessagePair(formatItemName(594), formatItemName(595), -2);
                } else {
                    setScreen(530, true, true);
                }
            } else {
                setScreen(610, true, true);
            }
        }
    }

    /**
     * Result screen handler: builds menu 107, maps the chosen item to an effect, and redraws only
     * when flagged or after a suspend.
     */
    private static void handleResultState(int a) {
        if (a == 0) {
            menuId = 107;
            initTables();
            updateHud(true, true);
            buildSprites(menuId);
            initList(-1, resultCommands, extraCommands.length, true);
            loadScene(-1, resultCommands, menuId);

            cursorCol = 0;
            needsRedraw2 = true;

            // Modes 4 and 5 replace field 8 of item 2 with 636.
            if (gameMode2 == 5 || gameMode2 == 4) {
                setFrameValue(menuId, 2, 8, 636);
            }
        }

        if (a == 3) {
            drawBackgroundLayer();
        }

        if (a == 1) {
            int s = menuId;
            updateSelection();
            placeSprites(s);

            int key = GameEngine.findLastTypedKey();

            if (selectedIndex2 >= 0) {
                // Masks off the top four bits so an item disabled through bit 31 still matches its
                // value: 2 and key 19 both run effect 16, 67 runs 56 and 184 runs 57.
                if ((itemFlags[selectedIndex2] & 0xfffffff) == 2) {
                    resetEffect(16);
                } else if ((itemFlags[selectedIndex2] & 0xfffffff) == 67) {
                    resetEffect(56);
                } else if ((itemFlags[selectedIndex2] & 0xfffffff) == 184) {
                    resetEffect(57);
                }

                selectedIndex2 = -1;
            } else if (key == 19) {
                resetEffect(16);
            }

            needsRedraw2 = true;
        }

        if (a == 2) {
            if (needsRedraw2 || GameEngine.wasSuspended) {
                // Clears the full 400x240 screen before drawing the menu layer so no earlier frame
                // shows through.
                GameEngine.currentGraphics.setColor(0);
                GameEngine.fillRectClipped(GameEngine.currentGraphics, 0, 0, 400, 240);
                placeSprites(menuId);
                drawPuzzle(menuId);
                refreshScreen();
                needsRedraw2 = false;
            }
        }

        if (a == 5) {
            resetPreservingState();
        }
    }
}
