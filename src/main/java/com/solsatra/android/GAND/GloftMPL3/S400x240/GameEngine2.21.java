/*
 * Runs a staged move search for playerSprite, one stage per call tracked by fadeA, plus a lighter
 * randomly weighted variant, a target-alignment check, a cache-slot setup pass and one menu
 * screen's action handler. The search gathers PathNodes into candidatesB and altList. It keeps
 * those accepted by resolveMoveTarget, canReachTarget or checkProjectileHit in the 20-entry
 * chosenList, scores each one by simulating it in animateTransition, and lets pickUnitTarget
 * choose. Counters, cursors, attackedMask, fadeB and fading are shared static state, so
 * resetAiSearch must run before the first stage. Long stages spend about 15 ms per call and
 * resume on the next call.
 */
package com.solsatra.android.GAND.GloftMPL3.S400x240;

import javax.microedition.wrapper.Image;


public final class GameEngine2 extends GameEngine implements FixedPointConstants, MathConstants, MapConstants, LayoutConstants {
    static int gameMode;
    static byte[] resourceBytes;
    static int screenState;
    static GameObject focusObject;
    static GameObject playerSprite;
    static boolean dirty;
    static int activeSide;
    static boolean loaded;
    static boolean busy;
    static int cameraAngle;
    static int[][] gridTable;
    private static boolean featureEnabled;
    private static Image primaryResource;
    private static Image secondaryResource;
    private static byte[] dataBuffer;
    private static short[] shortBuffer;
    private static byte[] byteTable;
    private static int levelIndex;
    private static String countText2;
    private static int[] itemFlags;
    private static int selectedIndex2;
    private static int menuId;
    private static int dirtyFlags2;
    private static int cooldown;
    private static short[][][] tileData;
    private static GameObject[] obstacles;
    private static boolean canMove;
    private static int tolerance;
    private static boolean cancelRequested;
    private static boolean cancelled;
    private static int actionBudget;
    private static int baseSpeed;
    private static int scrollY;
    private static boolean isFinished;
    /**
     * Index into spriteSlots of the locked object, or -1 when nothing is locked;
     * handleGoalSatisfied clears it on success.
     */
    private static int lockedIndex;
    private static int subState;
    private static short[] configValues;
    private static int sourceCount;
    /**
     * Number of filled entries in candidatesB; 60 is the limit checked before stage 9 appends.
     */
    private static int pathCount2;
    /**
     * Bit n is set by stage 9 of updateAi when slot n gained at least one projectile candidate.
     */
    private static int reachableMask;
    /**
     * Filled entries in altList, capped at 30 by buildAdditionalPlacementPathNodes.
     */
    private static int altCount;
    private static int ringCount;
    /**
     * First candidatesB index not yet examined by buildExtraPlacementPathNodes; it jumps to
     * pathCount2 after each call, so each call sees only the candidates appended since the
     * previous call.
     */
    private static int pathCursor;
    /**
     * Start index for the directional scan in stage 3; it is set to pathCount2 once that scan
     * ends.
     */
    private static int altCursor;
    /**
     * Filled entries in chosenList, which fadeLevels mirrors index for index; 20 is the cap every
     * adding loop checks.
     */
    private static int chosenCount;
    /**
     * Bit n is set once a chosen path exists for layer or slot n (1 to 15); later stages skip
     * layers already set, and the interim scoring pass clears bits whose paths all scored zero.
     */
    private static int attackedMask;
    /**
     * -1 means no result yet, -2 means canMove was false and -3 means loaded was false; otherwise
     * it holds the pick from pickUnitTarget or, in the simple variant, a chosenList index.
     */
    private static int resultIndex;
    private static int entryIndex;
    private static int menuPage;
    private static int menuScroll;
    private static boolean needsRedraw2;
    private static boolean initialized = false;
    private static int[] sizePair = {200, 50};
    private static int[][] emptyGroups = {{-1}, {-1}};
    private static int[] noItems = new int[0];
    private static int[] gameModeItems = {375, 379, 377, 378, 65, 70, 66, 62};
    private static int[] careerItems = {183, 184, 67, 2};
    private static int[] confirmItems = {2, 174, 175};
    private static int[] quitItems = {2, 4, 174, 175, 376};
    private static int[] settingMenuItems = {2, -2147483278, -2147483277, -2147483276, -2147483275, -2147483274, 174, 175, 1};
    private static int[] backMenuItems = {1};
    private static int[] statCounters;
    static int resultCode;
    /**
     * Four ints per side, indexed (activeSide << 2) + k: entry 1 gates which layers may be pathed
     * to, and entry 0 gates which slots get extra candidates in stage 9. For activeSide 1 these
     * are indexes 5 and 4.
     */
    private static int[] activeMasks;
    private static GameObject[] spriteSlots;
    private static GameObject[] enemyList;
    private static int obstacleCount;
    static int[] slotStates;
    private static int[][] actionCounts;
    private static PathNode[] sourceNodes;
    private static PathNode[] candidatesB;
    private static PathNode[] altList;
    private static PathNode[] ringNodes;
    private static PathNode[] chosenList;
    /**
     * Current stage of updateAi or advanceSimplePathing; -1 before the first stage, 19 (or 6 for
     * the simple variant) when done.
     */
    private static int fadeA;
    /**
     * Next chosenList entry to score or, in the simple variant, the next source entry to copy.
     */
    private static int fadeB;
    /**
     * Set when the current incremental pass has run out of entries.
     */
    private static boolean fading;
    /**
     * Score for the chosenList entry at the same index.
     */
    private static int[] fadeLevels;
    private static int[] lockIds;

    /**
     * Moves candidates from candidatesB into chosenList for the player sprite, starting at
     * pathCursor. A candidate qualifies when its layer bit is set in this side's entry-1 mask and
     * resolveMoveTarget accepts the derived node; each success marks the layer in attackedMask.
     * Returns true if at least one node was added, and returns false at once when chosenList
     * already holds 20.
     */
    private static boolean buildExtraPlacementPathNodes() {
        boolean added = false;
        if (chosenCount != 20) {
            for (int index = pathCursor; index < pathCount2; index++) {
                PathNode candidate = candidatesB[index];
                if ((activeMasks[(activeSide << 2) + 1] & 1 << candidate.node.layer) != 0) {
                    PathNode node = new PathNode(playerSprite, candidate);
                    if (resolveMoveTarget(node)) {
                        chosenList[chosenCount++] = node;
                        attackedMask |= 1 << candidate.node.layer;
                        if (chosenCount == 20) {
                            added = true;
                            break;
                        }
                        added = true;
                    }
                }
                if (chosenCount == 20) {
                    break;
                }
            }
            // The cursor advances to pathCount2 even after an early stop at 20, so the unvisited
            // tail is not seen by later calls.
            pathCursor = pathCount2;
            return added;
        }
        return added;
    }

    /**
     * Builds up to 30 alternative nodes for slots 1 to 15 whose bit is set in this side's entry-1
     * mask and whose sprite is not placed. Each pairing of such a sprite with a candidatesB entry
     * whose layer has no chosen path must pass a random roll against configValues[21]. Candidates
     * that carry flags must also pass a second roll against configValues[23]. A surviving node is
     * tagged with flag 2 and kept if resolveMoveTarget accepts it.
     */
    private static void buildAdditionalPlacementPathNodes() {
        for (int slot = 1; slot <= 15; slot++) {
            GameObject sprite = spriteSlots[slot];
            // The altCount check here keeps later slots from adding once the inner loop has filled
            // altList.
            if ((activeMasks[(activeSide << 2) + 1] & 1 << slot) != 0 && !sprite.placed && altCount != 30) {
                for (int index = 0; index < pathCount2; index++) {
                    PathNode candidate = candidatesB[index];
                    if ((attackedMask & 1 << candidate.node.layer) == 0 && GameEngine.randomRange(1, 101) <= configValues[21]
                            && (candidate.weight == 0 || GameEngine.randomRange(1, 101) <= configValues[23])) {
                        PathNode node = new PathNode(sprite, candidate);
                        // Flag 2 is what animateTransition and the simple variant read to apply
                        // the configValues[14] percentage to this node.
                        node.weight |= 2;
                        if (resolveMoveTarget(node)) {
                            altList[altCount++] = node;
                            if (altCount == 30) {
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Prepares both stage machines: fadeA -1 makes the first increment land on stage 0, scoring
     * restarts at chosen entry 0, chosenList empties, and resultIndex -1 means no result yet.
     */
    private static void resetAiSearch() {
        fadeA = -1;
        fading = false;
        fadeB = 0;
        resultIndex = -1;
        chosenCount = 0;
    }

    // Scores one chosen path per call; values are 14-bit fixed point (16384 is 1.0).
    private static void animateTransition() {
        // Once fadeB reaches chosenCount, the else branch sets fading, which the callers treat as
        // the end of the pass.
        if (fadeB < chosenCount) {
            PathNode node = chosenList[fadeB];
            // Fixed-point product rounded to nearest: adding 8192 (half of 16384) before the shift
            // does the rounding. With baseSpeed 16384 and length 32768 the weight is 32768.
            int weight = (int) ((long) baseSpeed * node.length + 8192L >> 14);
            int speed = scrollY;
            // The second term grows as accumulated falls below 1.0: with accumulated 4096 and
            // scrollY 16384 it adds 12288.
            int cost = weight + (int) ((long) (16384 - node.combinedScore) * speed + 8192L >> 14);
            if ((node.weight & 1) != 0) {
                // The percentage becomes a fixed-point multiplier by rounded division.
                // configValues[13] at 150 gives (150 * 32768 / 100 + 1) >> 1 = 24576, so the cost
                // is scaled by 1.5.
                cost = (int) ((long) cost * ((int) (((long) configValues[13] << 14 << 1) / 100L + 1L) >> 1) + 8192L >> 14);
            }
            if ((node.weight & 2) != 0) {
                cost = (int) ((long) cost * ((int) (((long) configValues[14] << 14 << 1) / 100L + 1L) >> 1) + 8192L >> 14);
            }
            if ((node.weight & 4) != 0) {
                // Flag 4 doubles the cost outright.
                cost <<= 1;
            }
            int[] levels = fadeLevels;
            int current = fadeB;
            // Adding 1.0 keeps the divisor at 16384 or more whenever the cost is not negative.
            cost += 16384;
            // Rounded reciprocal of the cost: a cost of 16384 becomes 32768 after the add,
            // 549755813888 / 32768 = 16777216, and (16777216 + 1) >> 1 = 8388608. Doubling the
            // cost halves the level.
            levels[current] = (int) (549755813888L / cost + 1L) >> 1;
            GameObject.syncCopies();
            setLevelVolume(fadeB, true);
            computeView(playerSprite.copy, false);
            // The unlocked-slot count is taken before the simulation so that a gain can be
            // detected afterwards.
            int slotsBefore = countUnlockedSlots();
            // Cleared so that the flags tested after the loop reflect only this path's simulation.
            dirtyFlags2 = 0;
            // busy is forced true only for the simulation loop and restored afterwards, so the
            // caller's value survives.
            boolean wasBusy = busy;
            busy = true;
            int step = 1;
            // Calls simulate with 80 repeatedly while blockFlags comes back non-zero, at most 1000
            // rounds; the body always runs at least once.
            do {
                GameObject.blockFlags = 0;
                GameObject.simulate(GameObject.snapshotHead, 80);
                for (int i = 0; i < spriteSlots.length; i++) {
                    GameObject copy = spriteSlots[i].copy;
                    // A copy whose extent of HALF_COLLISION_RADIUS on either side lies wholly beyond the
                    // rectangle set by these constants, enlarged by EDGE_MARGIN, is marked placed
                    // and deselected. posY is negated before the comparison, and copies already
                    // placed are left alone.
                    if (copy != null && (copy.posX + TileMap.HALF_COLLISION_RADIUS < 2015232 - TileMap.EDGE_MARGIN || copy.posX - TileMap.HALF_COLLISION_RADIUS > 6684672 + TileMap.EDGE_MARGIN
                            || -copy.posY + TileMap.HALF_COLLISION_RADIUS < 2015232 - TileMap.EDGE_MARGIN || -copy.posY - TileMap.HALF_COLLISION_RADIUS > 11091968 + TileMap.EDGE_MARGIN) && !copy.placed) {
                        copy.placed = true;
                        copy.selected = false;
                    }
                }
            } while (GameObject.blockFlags != 0 && ++step <= 1000);
            busy = wasBusy;
            int slotsAfter = countUnlockedSlots();
            executeSequence();
            // factor divides the level at the end, so a factor below 16384 raises the score and
            // one above lowers it. Bit 8 of dirtyFlags2 takes priority: configValues[19] is used
            // directly as a percentage, and no penalty is recorded.
            int factor = 16384;
            boolean penalized;
            if ((dirtyFlags2 & 8) != 0) {
                // configValues[19] at 50 gives 8192, which doubles the level.
                factor = configValues[19] * 16384 / 100;
                penalized = false;
            } else {
                // Otherwise a placed player copy outside mode 4 selects configValues[15], and
                // failing that, bit 0x40000 or 0x4000 selects configValues[16]; both count as
                // penalized.
                if (playerSprite.copy.placed && gameMode != 4) {
                    factor = (int) (16384L * ((int) (((long) configValues[15] << 14 << 1) / 100L + 1L) >> 1) + 8192L >> 14);
                    penalized = true;
                } else if ((dirtyFlags2 & 0x40000) == 0 && (dirtyFlags2 & 0x4000) == 0) {
                    penalized = false;
                } else {
                    factor = (int) (16384L * ((int) (((long) configValues[16] << 14 << 1) / 100L + 1L) >> 1) + 8192L >> 14);
                    penalized = true;
                }
                // A gain in unlocked slots multiplies in configValues[18]; no gain marks the path
                // penalized even when no factor was applied.
                if (slotsAfter > slotsBefore) {
                    factor = (int) ((long) factor * ((int) (((long) configValues[18] << 14 << 1) / 100L + 1L) >> 1) + 8192L >> 14);
                } else {
                    penalized = true;
                }
                // Bit 0x10 multiplies in configValues[17] and also marks the path penalized.
                if ((dirtyFlags2 & 0x10) != 0) {
                    factor = (int) ((long) factor * ((int) (((long) configValues[17] << 14 << 1) / 100L + 1L) >> 1) + 8192L >> 14);
                    penalized = true;
                }
            }
            // Rounded fixed-point division of the level by factor. Every percentage that can reach
            // factor must be non-zero, since a zero factor makes this division throw
            // ArithmeticException.
            fadeLevels[fadeB] = (int) (((long) fadeLevels[fadeB] << 14 << 1) / factor + 1L) >> 1;
            // Reference comparison: a penalized path drops to zero only when configValues is the
            // very array stored at tileData[62][14] and this side's slotStates entry is -1.
            if (configValues == tileData[62][14] && slotStates[activeSide] == -1 && penalized) {
                fadeLevels[fadeB] = 0;
            }
            // One entry is scored per call; the loops in updateAi call again until fading is set
            // or the time slice ends.
            fadeB++;
            return;
        }
        fading = true;
    }

    /**
     * Steps the full move search one stage per call, advancing fadeA before the switch. While
     * isFinished is set, the call instead runs an interim scoring pass and prunes attackedMask,
     * returning without advancing. Callers must stop once isAiFinished reports true, because
     * another call moves fadeA past 19, where no case matches and the counter keeps rising.
     */
    private static void updateAi() {
        int ringIndex = 0;
        if (isFinished) {
            // Each call scores as many chosen entries as fit in about 15 ms, then resumes on the
            // next call.
            long deadline = System.currentTimeMillis() + 15L;
            do {
                animateTransition();
            } while (!fading && System.currentTimeMillis() < deadline);
            if (fading) {
                // Reset so that the later hold at stage 11 waits for a fresh pass. A layer bit
                // stays in attackedMask only if some positively scored path traces back to that
                // layer.
                fading = false;
                for (int layer = 1; layer <= 15; layer++) {
                    if ((attackedMask & 1 << layer) != 0) {
                        int index = 0;
                        boolean reached;
                        while (true) {
                            if (index >= chosenCount) {
                                reached = false;
                                break;
                            }
                            if (fadeLevels[index] > 0) {
                                PathNode link = chosenList[index];
                                try {
                                    // Walks up parents until the parent's layer is 25 or 26,
                                    // leaving link at the ancestor just below that root; that
                                    // ancestor's layer is compared with the bit being checked.
                                    for (; link.parent.node.layer != 25 && link.parent.node.layer != 26; link = link.parent) {}
                                    if (link.node.layer == layer) {
                                        reached = true;
                                        break;
                                    }
                                } catch (Exception ignored) {
                                    // a chain without a root is skipped
                                }
                            }
                            index++;
                        }
                        if (!reached) {
                            attackedMask &= ~(1 << layer);
                        }
                    }
                }
                // Clearing isFinished returns control to the switch. fadeA was left on the stage
                // that requested this pass, so the next call advances past it, and fadeB now skips
                // the entries already scored.
                isFinished = false;
            }
            return;
        }
        // Only stage 11 is held until fading is set; every other stage, including 17, advances on
        // each call. At fadeA 11 with fading false, the call repeats stage 11.
        if (fadeA != 11 || fading) {
            fadeA++;
        }
        switch (fadeA) {
            // Route setup. Failure ends the search at once, jumping fadeA to 19 with resultIndex
            // -2 when canMove is false or -3 when loaded is false.
            case 0:
                initPathRoutes();
                if (!canMove) {
                    resultIndex = -2;
                    fadeA = 19;
                    break;
                }
                if (!loaded) {
                    resultIndex = -3;
                    fadeA = 19;
                }
                break;
            case 1:
                collectReachable();
                break;
            // Takes the candidates that collectReachable appended. With the special config array,
            // this stage requests the interim scoring and pruning pass before stage 3.
            case 2:
                {
                    buildExtraPlacementPathNodes();
                    if (configValues == tileData[62][14]) {
                        isFinished = true;
                    }
                    break;
                }
            case 3:
                // Tries four directional placements per candidate of an active layer that has no
                // chosen path, gated by the configValues[20] and configValues[23] rolls and by
                // canReachTarget.
                if (chosenCount != 20) {
                    int index = altCursor;
                    int mask = 0;
                    for (; index < pathCount2; index++) {
                        PathNode candidate = candidatesB[index];
                        if ((activeMasks[(activeSide << 2) + 1] & 1 << candidate.node.layer) != 0 && (attackedMask & 1 << candidate.node.layer) == 0) {
                            for (int direction = 0; direction < 4; direction++) {
                                if (GameEngine.randomRange(1, 101) <= configValues[20] && (candidate.weight == 0 || GameEngine.randomRange(1, 101) <= configValues[23])) {
                                    PathNode node = new PathNode(playerSprite, candidate, direction);
                                    if (canReachTarget(node)) {
                                        chosenList[chosenCount++] = node;
                                        mask |= 1 << candidate.node.layer;
                                        if (chosenCount == 20) {
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        if (chosenCount == 20) {
                            break;
                        }
                    }
                    // Layers found here are collected in a local mask and merged only after the
                    // loop, so several candidates of the same layer may all contribute in one
                    // pass.
                    attackedMask |= mask;
                    altCursor = pathCount2;
                }
                if (configValues == tileData[62][14]) {
                    isFinished = true;
                }
                break;
            case 4:
                collectAttackable();
                break;
            case 5:
                {
                    // Picks up the candidates collectAttackable appended since stage 2 moved
                    // pathCursor.
                    buildExtraPlacementPathNodes();
                    if (configValues == tileData[62][14]) {
                        isFinished = true;
                    }
                    break;
                }
            case 6:
                // Fills altList; stage 7 turns those alternatives into player moves.
                buildAdditionalPlacementPathNodes();
                break;
            case 7:
                if (chosenCount != 20) {
                    // Each alternative from an active layer becomes a player node if
                    // resolveMoveTarget accepts it; these additions do not touch attackedMask.
                    for (int index = 0; index < altCount; index++) {
                        PathNode alt = altList[index];
                        if ((activeMasks[(activeSide << 2) + 1] & 1 << alt.node.layer) != 0) {
                            PathNode node = new PathNode(playerSprite, alt);
                            if (resolveMoveTarget(node)) {
                                chosenList[chosenCount++] = node;
                                if (chosenCount == 20) {
                                    break;
                                }
                            }
                        }
                    }
                }
                // With the special config array, the directional placements of stage 3 are
                // repeated over altList, and isFinished is requested even when chosenList is
                // already full.
                if (configValues == tileData[62][14]) {
                    if (chosenCount != 20) {
                        int mask = 0;
                        for (int index = 0; index < altCount; index++) {
                            PathNode alt = altList[index];
                            if ((activeMasks[(activeSide << 2) + 1] & 1 << alt.node.layer) != 0 && (attackedMask & 1 << alt.node.layer) == 0) {
                                for (int direction = 0; direction < 4; direction++) {
                                    if (GameEngine.randomRange(1, 101) <= configValues[20] && (alt.weight == 0 || GameEngine.randomRange(1, 101) <= configValues[23])) {
                                        PathNode node = new PathNode(playerSprite, alt, direction);
                                        if (canReachTarget(node)) {
                                            chosenList[chosenCount++] = node;
                                            mask |= 1 << alt.node.layer;
                                            if (chosenCount == 20) {
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            if (chosenCount == 20) {
                                break;
                            }
                        }
                        attackedMask |= mask;
                        altCursor = pathCount2;
                    }
                    isFinished = true;
                }
                break;
            case 8:
                // Pairs each candidate of an active layer that has no chosen path with every
                // obstacle, gated by the configValues[22] and configValues[23] rolls, and keeps
                // the nodes checkProjectileHit accepts.
                if (chosenCount != 20) {
                    int mask = 0;
                    for (int index = 0; index < pathCount2; index++) {
                        PathNode candidate = candidatesB[index];
                        if ((activeMasks[(activeSide << 2) + 1] & 1 << candidate.node.layer) != 0 && (attackedMask & 1 << candidate.node.layer) == 0) {
                            for (int obstacle = 0; obstacle < obstacleCount; obstacle++) {
                                if (GameEngine.randomRange(1, 101) <= configValues[22] && (candidate.weight == 0 || GameEngine.randomRange(1, 101) <= configValues[23])) {
                                    PathNode node = new PathNode(playerSprite, candidate, obstacles[obstacle]);
                                    if (checkProjectileHit(node)) {
                                        chosenList[chosenCount++] = node;
                                        mask |= 1 << candidate.node.layer;
                                        if (chosenCount == 20) {
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        if (chosenCount == 20) {
                            break;
                        }
                    }
                    attackedMask |= mask;
                }
                if (configValues == tileData[62][14]) {
                    isFinished = true;
                }
                break;
            case 9:
                // For slots with no chosen path whose bit is set in this side's entry-0 mask and
                // whose sprite is not placed, builds projectile nodes from each source node and
                // obstacle. Accepted nodes are appended to candidatesB, and any success marks the
                // slot in reachableMask.
                for (int slot = 1; slot <= 15; slot++) {
                    GameObject sprite = spriteSlots[slot];
                    if ((attackedMask & 1 << slot) == 0 && (activeMasks[activeSide << 2] & 1 << slot) != 0 && !sprite.placed) {
                        GameObject.syncCopies();
                        boolean reached;
                        // A full candidatesB (60 entries) skips the search and leaves the slot
                        // unmarked.
                        if (pathCount2 == 60) {
                            reached = false;
                        } else {
                            reached = false;
                            for (int index = 0; index < sourceCount; index++) {
                                PathNode source = sourceNodes[index];
                                for (int obstacle = 0; obstacle < obstacleCount; obstacle++) {
                                    if (GameEngine.randomRange(1, 101) <= configValues[22]) {
                                        PathNode node = new PathNode(sprite, source, obstacles[obstacle]);
                                        if (checkProjectileHit(node)) {
                                            candidatesB[pathCount2++] = node;
                                            if (pathCount2 == 60) {
                                                reached = true;
                                                break;
                                            }
                                            reached = true;
                                        }
                                    }
                                }
                            }
                        }
                        if (reached) {
                            reachableMask |= 1 << slot;
                        }
                    }
                }
                break;
            case 10:
                {
                    // Converts the candidates stage 9 appended into player moves, again starting
                    // from pathCursor.
                    buildExtraPlacementPathNodes();
                    break;
                }
            case 11:
                {
                    // Scores the chosen entries in 15 ms slices; the increment rule above keeps
                    // fadeA here until fading is set.
                    long deadline = System.currentTimeMillis() + 15L;
                    do {
                        animateTransition();
                    } while (!fading && System.currentTimeMillis() < deadline);
                    break;
                }
            case 12:
                // A result from pickUnitTarget ends the search. Otherwise the search ends in one
                // of two ways with resultIndex left at -1: through a counter bump and a dialog
                // under the special config with slotStates -1, or with cancelled set when a cancel
                // is pending. If neither applies, it continues into the ring stages.
                if ((resultIndex = pickUnitTarget()) != -1) {
                    fadeA = 19;
                    break;
                }
                if (configValues == tileData[62][14] && slotStates[activeSide] == -1) {
                    fadeA = 19;
                    statCounters[28]++;
                    queueMessagePair(formatItemName(641), formatItemName(642), 521);
                    break;
                }
                if (cancelRequested) {
                    cancelled = true;
                    fadeA = 19;
                }
                break;
            case 13:
                {
                    short[] values = configValues;
                    short[][][] tables = tileData;
                    ringCount = 0;
                    for (int slot = 1; slot <= 15; slot++) {
                        GameObject sprite = spriteSlots[slot];
                        if ((activeMasks[(activeSide << 2) + 1] & 1 << slot) != 0 && !sprite.placed) {
                            // eight directions, an eighth of a turn apart, from a random start
                            int angle = GameEngine.randomRange(0, 16384);
                            for (int i = 0; i < 8; i++) {
                                // ringNodes is capped at 60. Angles wrap at 16384, so a start of
                                // 15000 continues 664, 2712 and so on.
                                if (ringCount < 60) {
                                    ringNodes[ringCount++] = new PathNode(sprite, angle);
                                    angle += 2048;
                                    angle %= 16384;
                                }
                            }
                        }
                    }
                    // Cleared so that the stage 17 slice starts a fresh pass over the entries
                    // added in stages 14 to 16.
                    fading = false;
                    break;
                }
            case 14:
                if (chosenCount != 20) {
                    // Turns each ring node into a player move through resolveMoveTarget; unlike
                    // stages 15 and 16, the layer bit is set immediately on each success.
                    for (; ringIndex < ringCount; ringIndex++) {
                        PathNode ring = ringNodes[ringIndex];
                        PathNode node = new PathNode(playerSprite, ring);
                        if (resolveMoveTarget(node)) {
                            chosenList[chosenCount++] = node;
                            int mask = attackedMask;
                            attackedMask = 1 << ring.node.layer | mask;
                            if (chosenCount == 20) {
                                break;
                            }
                        }
                    }
                }
                break;
            case 15:
                // Four directional placements around ring layers still without a chosen path; no
                // random rolls gate these fallback stages.
                if (chosenCount != 20) {
                    int mask = 0;
                    for (int index = 0; index < ringCount; index++) {
                        PathNode ring = ringNodes[index];
                        if ((attackedMask & 1 << ring.node.layer) == 0) {
                            for (int direction = 0; direction < 4; direction++) {
                                PathNode node = new PathNode(playerSprite, ring, direction);
                                if (canReachTarget(node)) {
                                    chosenList[chosenCount++] = node;
                                    mask |= 1 << ring.node.layer;
                                    if (chosenCount == 20) {
                                        break;
                                    }
                                }
                            }
                        }
                        if (chosenCount == 20) {
                            break;
                        }
                    }
                    attackedMask |= mask;
                }
                break;
            case 16:
                // Projectile nodes from every obstacle toward ring layers still without a chosen
                // path.
                if (chosenCount != 20) {
                    int mask = 0;
                    for (int index = 0; index < ringCount; index++) {
                        PathNode ring = ringNodes[index];
                        if ((attackedMask & 1 << ring.node.layer) == 0) {
                            for (int obstacle = 0; obstacle < obstacleCount; obstacle++) {
                                PathNode node = new PathNode(playerSprite, ring, obstacles[obstacle]);
                                if (checkProjectileHit(node)) {
                                    chosenList[chosenCount++] = node;
                                    mask |= 1 << ring.node.layer;
                                    if (chosenCount == 20) {
                                        break;
                                    }
                                }
                            }
                        }
                        if (chosenCount == 20) {
                            break;
                        }
                    }
                    attackedMask |= mask;
                }
                break;
            case 17:
                {
                    // A single 15 ms scoring slice, since the increment rule holds only stage 11.
                    long deadline = System.currentTimeMillis() + 15L;
                    do {
                        animateTransition();
                    } while (!fading && System.currentTimeMillis() < deadline);
                    break;
                }
            case 18:
                // The final pick; the next call moves fadeA to 19, which isAiFinished reports.
                resultIndex = pickUnitTarget();
                break;
            default:
                break;
        }
    }

    /**
     * True once updateAi has reached stage 19, either by finishing stage 18 and being called once
     * more or by an early exit in stage 0 or 12.
     */
    private static boolean isAiFinished() {
        return fadeA == 19;
    }

    /**
     * Lighter variant of the search: it gathers candidates and alternatives, copies them into
     * chosenList, then picks one at random weighted by flags and moves playerSprite there. fadeA
     * is held only at step 4 until copying completes. Step 5 jumps straight to 6, and, as with
     * updateAi, another call after that moves past the finished value.
     */
    private static void advanceSimplePathing() {
        if (fadeA != 4 || fading) {
            fadeA++;
        }
        switch (fadeA) {
            case 0:
                initPathRoutes();
                if (!canMove) {
                    resultIndex = -2;
                    fadeA = 19;
                    break;
                }
                if (!loaded) {
                    resultIndex = -3;
                    fadeA = 19;
                }
                break;
            case 1:
                collectReachable();
                break;
            case 2:
                collectAttackable();
                break;
            case 3:
                buildAdditionalPlacementPathNodes();
                break;
            case 4:
                {
                    long deadline = System.currentTimeMillis() + 15L;
                    do {
                        // fadeB walks candidatesB and then altList as one sequence: with
                        // pathCount2 5, fadeB 7 reads altList[2]. Copying stops at 20 chosen
                        // entries or when both lists are exhausted.
                        if (chosenCount < 20 && fadeB < pathCount2 + altCount) {
                            PathNode node;
                            if (fadeB < pathCount2) {
                                node = findPathTarget(candidatesB[fadeB]);
                            } else {
                                node = findPathTarget(altList[fadeB - pathCount2]);
                            }
                            // findPathTarget may return null; such entries are skipped but still advance
                            // fadeB.
                            if (node != null) {
                                chosenList[chosenCount++] = node;
                            }
                            fadeB++;
                        } else {
                            fading = true;
                        }
                    } while (!fading && System.currentTimeMillis() < deadline);
                    break;
                }
            case 5:
                if (chosenCount != 0) {
                    int total = 0;
                    for (int index = 0; index < chosenCount; index++) {
                        PathNode node = chosenList[index];
                        // Weights start at 1.0 and are divided by the flag percentages, the
                        // inverse of the cost scaling in animateTransition.
                        int weight = 16384;
                        if ((node.weight & 1) != 0) {
                            // With configValues[13] at 200, (3276800 / 200 + 1) >> 1 = 8192, which
                            // halves the weight of flag-1 nodes.
                            weight = (int) (16384L * ((int) (3276800L / configValues[13] + 1L) >> 1) + 8192L >> 14);
                        }
                        if ((node.weight & 2) != 0) {
                            weight = (int) ((long) ((int) (3276800L / configValues[14] + 1L) >> 1) * weight + 8192L >> 14);
                        }
                        fadeLevels[index] = weight;
                        total += weight;
                    }
                    // weighted random pick among the chosen paths
                    int roll = GameEngine.randomRange(0, total);
                    // The roll is reduced by each weight in turn, and the first entry that drives
                    // it below zero is picked; if it never goes negative, the last entry is used.
                    // With weights 16384 and 8192 and a roll of 20000, entry 1 is chosen.
                    int last = chosenCount - 1;
                    int pick = 0;
                    while (true) {
                        if (pick >= chosenCount) {
                            pick = last;
                            break;
                        }
                        roll -= fadeLevels[pick];
                        if (roll < 0) {
                            break;
                        }
                        pick++;
                    }
                    resultIndex = pick;
                    // The player is placed at the chosen node's parent position minus its delta,
                    // on both axes.
                    playerSprite.posX = chosenList[pick].parent.position[0] - chosenList[pick].delta[0];
                    playerSprite.posY = chosenList[pick].parent.position[1] - chosenList[pick].delta[1];
                } else {
                    // With nothing chosen, random positions inside the fixed bounds are drawn
                    // until classifyObject returns 0 for the player; the copy gets the same
                    // values. This loop has no retry limit.
                    do {
                        playerSprite.posX = playerSprite.copy.posX = GameEngine.randomRange(2015232, 6684672);
                        playerSprite.posY = playerSprite.copy.posY = GameEngine.randomRange(-11091968, -2015232);
                    } while (classifyObject(playerSprite) != 0);
                }
                // Jumps straight to the finished value that wasSimpleMoveFinished tests.
                fadeA = 6;
                break;
            default:
                break;
        }
    }

    private static boolean wasSimpleMoveFinished() {
        return fadeA == 6;
    }

    /**
     * Zeroes actionBudget, then requests a cache slot through addAction for every object on
     * the targetHead list. It then does the same for the wall object chosen through
     * TileMap.FRAME_STARTS for each of the first eight enemyList entries, using one bounds array
     * throughout. Only the slot from the last call is kept, in actionCounts[0][1], with
     * actionCounts[0][0] reset to 0. enemyList and FRAME_STARTS must hold at least eight
     * entries.
     */
    private static void initCannonTargeting() {
        int[] bounds = {Vec2Math.ONE_UNIT, 0, Vec2Math.ONE_UNIT / 10, Vec2Math.ONE_UNIT};
        actionBudget = 0;
        GameObject target = GameObject.targetHead;
        int slot = 0;
        for (; target != null; target = target.next) {
            slot = addAction(target, target.boundsMin, null, bounds, null);
        }
        int[] wallBounds = {Vec2Math.ONE_UNIT, 0, Vec2Math.ONE_UNIT / 10, Vec2Math.ONE_UNIT};
        for (int index = 0; index < 8; index++) {
            GameObject enemy = enemyList[index];
            slot = addAction(GameObject.wallObjects[TileMap.FRAME_STARTS[index]], enemy.boundsMin, null, bounds, null);
        }
        actionCounts[0][0] = 0;
        actionCounts[0][1] = slot;
    }

    /**
     * Returns true and unlocks the locked object only in sub-state 2 with a locked index, a zero
     * cooldown, and a facing within tolerance of the direction to the target; every other case
     * returns false. On success it activates the object, shows the message for lockIds[2], clears
     * the lock, moves to sub-state 3 and applies the state flags.
     */
    private static boolean handleGoalSatisfied() {
        boolean satisfied = true;
        if (subState == 2 && lockedIndex != -1) {
            int locked = lockedIndex;
            int range = tolerance;
            GameObject target = spriteSlots[locked];
            GameObject.timeToIntercept(Integer.MAX_VALUE, spriteSlots[0].copy, target);
            int dx = target.posX - playerSprite.posX;
            int dy = target.posY - playerSprite.posY;
            // The vector is scaled to unit length only when both components are non-zero; an
            // axis-aligned vector reaches computeFixedRatio unscaled.
            if (dx != 0 && dy != 0) {
                int length = GameEngine.hypotFixed(dx, dy);
                dx = (int) (((long) dx << 14 << 1) / length + 1L) >> 1;
                dy = (int) (((long) dy << 14 << 1) / length + 1L) >> 1;
            }
            int angle = GameEngine.computeFixedRatio(dx, dy);
            int facing = cameraAngle;
            // A negative camera angle is mapped into the positive range: -4096 becomes 12288.
            if (facing < 0) {
                if (facing < 0) {
                    facing = -facing;
                }
                facing = 16384 - facing;
            }
            // Plain interval test with tolerance on both sides: facing 4096 and tolerance 512
            // accept angles from 3584 to 4608.
            boolean aligned = angle <= facing + range && angle >= facing - range;
            if (cooldown == 0 && aligned) {
                aimAt(lockedIndex, true);
                showText(lockIds[subState], -1);
                lockedIndex = -1;
                subState = 3;
                applyStateFlags();
                return satisfied;
            }
        }
        return false;
    }

    /**
     * Handles one menu screen by action code: 0 builds the text and list, 1 processes selection
     * and layout, 2 redraws when needed, and 4 and 5 reset or restore menu state. The checks are
     * separate ifs on the same value, so only one branch runs per call.
     */
    private void handleMenuAction2(int action) {
        if (action == 0) {
            initTables();
            String detail = Platform.getDetail(entryIndex);
            String name = Platform.getName(entryIndex);
            // A missing or blank detail falls back to the name-only text 496; otherwise text 495
            // receives both the name and the detail.
            if (detail != null && !detail.trim().equals("")) {
                countText2 = GameEngine.formatString(formatItemName(495), new String[]{name, detail});
            } else {
                countText2 = GameEngine.formatString(formatItemName(496), new String[]{name});
            }
            menuId = 74;
            buildSprites(74);
            initList(-1, backMenuItems, backMenuItems.length, true);
            loadScene(-1, backMenuItems, menuId);
            menuPage = 1;
            menuScroll = 0;
            // Makes the first action 2 after setup draw.
            needsRedraw2 = true;
            dirty = false;
        }
        if (action == 1) {
            updateSelection();
            if (selectedIndex2 >= 0) {
                // Only the low 28 bits of the item flags are compared; a value of 1 triggers
                // resetEffect(34), and the selection is consumed either way, so it fires once.
                if ((itemFlags[selectedIndex2] & 0xfffffff) == 1) {
                    resetEffect(34);
                }
                selectedIndex2 = -1;
            }
            placeSprites(menuId);
            needsRedraw2 = true;
        }
        // Redraws only after a change or when GameEngine.wasSuspended is set, then clears the
        // redraw flag.
        if (action == 2 && (needsRedraw2 || GameEngine.wasSuspended)) {
            drawPuzzle(74);
            needsRedraw2 = false;
        }
        if (action == 4) {
            refreshOnFocus();
        }
        if (action == 5) {
            resetPreservingState();
        }
    }
}
