/*
 * Computes and draws the aiming guide for a shot, keeps the HUD strings and slot values in step
 * with level progress, sizes two record buffers and tidies the alpha of sprite pixels. renderRoute
 * works in two phases. The first phase shrinks a length budget for each nearby body and segment,
 * then steps a physics simulation of the player's ghost body until its first contact, recording
 * screen points in eventQueue. The second phase, run when renderRoute is called with isMainPass
 * false, spends that budget drawing along the recorded path and then along the two deflection
 * directions. Static fields carry the simulation result between calls, and the simulation reruns
 * only while dirty5 is set or mode2 is nonzero. Values use 14-bit fixed point, where 16384 is 1.0.
 */
package com.solsatra.android.GAND.GloftMPL3.S400x240;

import javax.microedition.wrapper.Graphics;


/**
 * All fields and methods are static, so every caller shares one copy of the route and HUD state.
 * Constants such as TileMap.primaryColors come from TileMap; the implemented interfaces supply others.
 */
public final class GameEngine2 extends GameEngine implements FixedPointConstants, MathConstants, MapConstants, LayoutConstants {

    static byte[] packedData;
    static GameObject mainSprite;
    static GameObject playerSprite;
    /**
     * renderRoute overrides this with 14336 while the ghost is near the origin in mode2 0. It puts
     * the old value back on the game-over path and at the end of the drawing pass.
     */
    static int menuBackground;
    static boolean paused;
    static int cameraAngle;

    static int[] slotStates;

    /**
     * Screen position of the tip of the struck body's direction arrow, set during simulation only
     * when the contact has kind 1.
     */
    private static int arrowX;
    private static int arrowY;
    /**
     * Despite its name, in renderRoute this holds the screen X of where the ghost stopped, nudged
     * by endX; shieldTicks holds the matching Y.
     */
    private static int freezeTicks;
    private static int shieldTicks;
    /**
     * Screen X of the ghost's direction tip after contact; headY holds its Y. Both equal the stop
     * point when the ghost is slow, which makes the deflection length zero.
     */
    private static int hasteTicks;
    private static int headY;
    private static int currentLevel2;
    private static int[] colorIndices;
    private static short[][] activeRecords;
    private static SoundPlayer[] layers;
    /**
     * Flat list of recorded screen points stored as x,y pairs; pathCount is the number of ints
     * used. renderRoute never fills past 298.
     */
    private static int[] eventQueue;
    private static int pathCount;
    /**
     * While simulating, this counts contacts and ends the loop once it becomes positive, so only
     * the first contact is followed.
     */
    private static int pathTail;
    /**
     * Remaining guide length budget in fixed point. It is set from maxSegW, shrunk by nearby
     * objects, and then consumed by drawing.
     */
    private static int queueCount;
    /**
     * Fixed-point screen length of the straight leg from the player to the ghost's stop point.
     */
    private static int queueFlags;
    static int cameraOffset;
    private static int cursorY2;
    private static int cursorZ;
    private static int availableCoins;
    private static int coins;
    /**
     * When set, the next renderRoute call reruns the simulation, which clears it again.
     */
    private static boolean dirty5;
    private static boolean dirty3;
    private static int[][] pathPoints;
    private static boolean gameOver;
    private static GameObject targetMarker;
    private static GameObject focusSprite;
    private static int cycleB;
    private static int cameraX;
    private static int mode2;
    private static boolean isLevelComplete;

    private static int activeSide2;
    private static String hudLabelV, hudLabelW, hudLabelX, hudLabelY, hudLabelZ;

    // Predicts the path of the player's ghost body and draws the aiming lines
    private static void renderRoute(Graphics g, boolean isMainPass) {
        int oldBg = menuBackground;
        if (mode2 == 0 && isNearPoint(0, 0, TileMap.FRICTION << 3)) {
            menuBackground = 14336;
        }

        // Index cycleB selects the current power level from pathPoints. The power level scaled by
        // 4 plus TIME_LIMITS[0] gives cameraX, and winWidth is half of cameraX.
        cameraX = (pathPoints[cycleB][0] << 2) + TileMap.TIME_LIMITS[0];
        int winWidth = (int) (((long) cameraX << 13) + 8192L >> 14);

        // When the game is over nothing is simulated or drawn; only the background value is put
        // back.
        if (gameOver) {
            menuBackground = oldBg;
        } else {
            if (dirty5 || mode2 != 0) {
                // maxSegW is 5.5 times winWidth. minSegW is the floor that no shortening may go
                // below. For example, winWidth 100 gives maxSegW 550.
                int maxSegW = winWidth * 550 / 100;
                int minSegW = (int) (((long) (983040 * winWidth / 100) << 13) + 8192L >> 14);
                // The budget is maxSegW converted to fixed point by shifting left 14.
                queueCount = maxSegW << 14;

                // The aim direction is the negated sine of cameraAngle paired with the negated
                // sine of FIX_QUARTER minus cameraAngle. simPct below is its dot product with
                // the unit vector to each object.
                int dirX = -GameEngine.sineFixed(cameraAngle);
                int dirY = -GameEngine.sineFixed(GameEngine.FIX_QUARTER - cameraAngle);

                // Nearby bodies shorten the guide line
                for (GameObject linked = playerSprite.next; linked != null && linked.kind <= 15; linked = linked.next) {
                    if (!linked.placed) {
                        int width = queueCount;
                        int dx = linked.posX - playerSprite.posX;
                        int dy = linked.posY - playerSprite.posY;
                        int range = TileMap.HALF_COLLISION_RADIUS + TileMap.ICON_SIZE;
                        // A cheap per-axis box test rejects distant bodies before the distance
                        // call.
                        if ((dx < 0 ? -dx : dx) < range && (dy < 0 ? -dy : dy) < range) {
                            int dist = GameEngine.hypotFixed(dx, dy);
                            if (dist < range) {
                                // 2^29 / dist, halved with rounding, is the fixed-point reciprocal
                                // of dist. The same idiom appears for every inverse length below.
                                int invDist = (int) (536870912L / dist + 1L) >> 1;
                                // falloff is (range - dist) / (ICON_SIZE - ballRadius) with
                                // rounding. It is 0 at the edge of range and grows as the body
                                // gets closer.
                                int falloff = (int) (((long) (range - dist) << 14 << 1)
                                        / (TileMap.ICON_SIZE - TileMap.HALF_COLLISION_RADIUS) + 1L) >> 1;
                                int simPct = (int) ((long) dirX * (int) ((long) dx * invDist + 8192L >> 14) + 8192L >> 14)
                                        + (int) ((long) (int) ((long) dy * invDist + 8192L >> 14) * dirY + 8192L >> 14);
                                // Clamping to 0..1.0 means only bodies lying ahead along the aim
                                // direction shorten the line.
                                if (simPct < 0) {
                                    simPct = 0;
                                } else if (simPct > 16384) {
                                    simPct = 16384;
                                }
                                // The budget loses width times half of falloff*simPct. For
                                // example, falloff 1.0 and simPct 1.0 remove half, so 550 becomes
                                // 275, but the result never drops below minSegW.
                                width -= (int) ((long) width
                                        * (int) (((long) (int) ((long) falloff * simPct + 8192L >> 14) << 13) + 8192L >> 14)
                                        + 8192L >> 14);
                                if (width <= minSegW) {
                                    width = minSegW;
                                }
                            }
                        }
                        queueCount = width;
                    }
                }

                // Nearby segments shorten the guide line too
                for (GameObject tracePhantom = GameObject.buildingHead; tracePhantom != null && tracePhantom.layer == 26;
                        tracePhantom = tracePhantom.next) {
                    int width = queueCount;
                    int dx = tracePhantom.boundsMin[0] - playerSprite.posX;
                    int dy = tracePhantom.boundsMin[1] - playerSprite.posY;
                    int entryCx = tracePhantom.boundsMin[0] - tracePhantom.boundsMax[0];
                    int entryCy = tracePhantom.boundsMin[1] - tracePhantom.boundsMax[1];
                    int traceLen = GameEngine.hypotFixed(entryCx, entryCy);
                    // (nx, ny) is the unit vector from boundsMax toward boundsMin. proj is how
                    // far along that line from boundsMin the point nearest the player lies.
                    int invLen = (int) (536870912L / traceLen + 1L) >> 1;
                    int nx = (int) ((long) entryCx * invLen + 8192L >> 14);
                    int ny = (int) ((long) entryCy * invLen + 8192L >> 14);
                    int proj = (int) ((long) nx * dx + 8192L >> 14) + (int) ((long) ny * dy + 8192L >> 14);
                    // Beyond the segment length the end point is nearest. Between 0 and the
                    // length, d minus n*proj gives the vector to the nearest point on the segment.
                    // At 0 or below, boundsMin itself is used.
                    if (proj > traceLen) {
                        dx = tracePhantom.boundsMax[0] - playerSprite.posX;
                        dy = tracePhantom.boundsMax[1] - playerSprite.posY;
                    } else if (proj > 0) {
                        dx -= (int) ((long) nx * proj + 8192L >> 14);
                        dy -= (int) ((long) ny * proj + 8192L >> 14);
                    }
                    // Segments use ICON_SIZE alone as their range, unlike bodies, which add
                    // ballRadius.
                    if ((dx < 0 ? -dx : dx) < TileMap.ICON_SIZE && (dy < 0 ? -dy : dy) < TileMap.ICON_SIZE) {
                        int dist = GameEngine.hypotFixed(dx, dy);
                        if (dist < TileMap.ICON_SIZE) {
                            int invDist = (int) (536870912L / dist + 1L) >> 1;
                            int falloff = (int) (((long) (TileMap.ICON_SIZE - dist) << 14 << 1)
                                    / (TileMap.ICON_SIZE - TileMap.HALF_COLLISION_RADIUS) + 1L) >> 1;
                            int simPct = (int) ((long) dirX * (int) ((long) dx * invDist + 8192L >> 14) + 8192L >> 14)
                                    + (int) ((long) (int) ((long) dy * invDist + 8192L >> 14) * dirY + 8192L >> 14);
                            if (simPct < 0) {
                                simPct = 0;
                            } else if (simPct > 16384) {
                                simPct = 16384;
                            }
                            width -= (int) ((long) width
                                    * (int) (((long) (int) ((long) falloff * simPct + 8192L >> 14) << 13) + 8192L >> 14)
                                    + 8192L >> 14);
                            if (width <= minSegW) {
                                width = minSegW;
                            }
                        }
                    }
                    queueCount = width;
                }

                pathCount = 0;
                pathTail = 0;
                // The simulation starts with 80 as the value passed to GameObject.advance. The same value
                // is restored after any step that returns a negative result.
                int flowStrength = 80;
                computeView(playerSprite.copy, true);
                // blockFlags is set to 1 so the loop condition passes on the first iteration. It
                // is cleared before each step call.
                GameObject.blockFlags = 1;
                int endX = 0;
                int endY = 0;

                // The first recorded point is the ghost's starting screen position.
                int dirSegDist = (cameraOffset + 400 << 14) - (int) (((long) -playerSprite.copy.posY << 13) + 8192L >> 14);
                int dirSegDist2 = (int) (((long) playerSprite.copy.posX << 13) + 8192L >> 14) - 671744;
                eventQueue[pathCount++] = dirSegDist;
                eventQueue[pathCount++] = dirSegDist2;

                // Step the simulation until the ghost hits something, recording its screen path
                focusSprite = null;
                // The loop stops when GameObject.advance leaves blockFlags at zero, after the first
                // contact, or when the point buffer reaches 298 ints.
                while (GameObject.blockFlags != 0 && pathTail <= 0 && pathCount < 298) {
                    int pointX = (cameraOffset + 400 << 14) - (int) (((long) -playerSprite.copy.posY << 13) + 8192L >> 14);
                    int pointY = (int) (((long) playerSprite.copy.posX << 13) + 8192L >> 14) - 671744;
                    int deltaX = pointX - eventQueue[pathCount - 2];
                    int deltaY = pointY - eventQueue[pathCount - 1];
                    // The squared fixed-point distance must exceed 262144 (16.0), meaning the
                    // points are more than 4.0 apart. This keeps the recorded polyline sparse.
                    int segDistSq = (int) ((long) deltaX * deltaX + 8192L >> 14) + (int) ((long) deltaY * deltaY + 8192L >> 14);
                    if (pathCount < 298 && segDistSq > 262144) {
                        eventQueue[pathCount++] = pointX;
                        eventQueue[pathCount++] = pointY;
                    }
                    GameObject.blockFlags = 0;
                    flowStrength = GameObject.advance(GameObject.snapshotHead, flowStrength, true);
                    // A ghost that became inactive, for example by leaving play, ends the path
                    // without a contact.
                    if (playerSprite.copy.placed) {
                        break;
                    }
                    // A non-negative return from GameObject.advance is treated as a contact.
                    if (flowStrength >= 0) {
                        if (GameObject.collideB.kind == 1) {
                            focusSprite = GameObject.collideB;
                            // The arrow tip is the struck body's position plus its direction
                            // scaled by maxSegW, then mapped to screen.
                            int tipY = focusSprite.posY + focusSprite.velocity[1] * maxSegW;
                            arrowX = (cameraOffset + 400 << 14) - (int) (((long) -tipY << 13) + 8192L >> 14);
                            int tipX = focusSprite.posX + focusSprite.velocity[0] * maxSegW;
                            arrowY = (int) (((long) tipX << 13) + 8192L >> 14) - 671744;
                            endX = 0;
                            // endX and endY are small raw offsets added to the fixed-point stop
                            // point. They depend on where the struck body sits relative to the
                            // ghost and the player's depth.
                            if (focusSprite.posX < playerSprite.copy.posX) {
                                endX = 1;
                            }
                            if (focusSprite.depth < playerSprite.depth) {
                                endY++;
                            }
                            if (focusSprite.depth > playerSprite.depth) {
                                endY--;
                            }
                            if (focusSprite.posY < playerSprite.copy.posY || focusSprite.posX >> 14 == playerSprite.copy.posY >> 14) {
                                endY++;
                            }
                        } else {
                            focusSprite = null;
                        }
                        int contactKind = GameObject.collideB.kind;
                        // Kinds 1, 8, 16 and 1024 leave pathTail at 1 after the increment, and
                        // any other kind leaves it at 2. Either value ends the loop.
                        if (contactKind != 1 && contactKind != 8 && contactKind != 16 && contactKind != 1024) {
                            pathTail = 1;
                        }
                        pathTail++;
                    } else {
                        flowStrength = 80;
                    }
                }

                // The last contact is kept so the drawing pass can decide whether to draw
                // deflection lines.
                targetMarker = GameObject.collideB;
                freezeTicks = (cameraOffset + 400 << 14) - (int) (((long) -playerSprite.copy.posY << 13) + 8192L >> 14);
                shieldTicks = (int) (((long) playerSprite.copy.posX << 13) + 8192L >> 14) - 671744;

                freezeTicks = endX + freezeTicks;
                shieldTicks = endY + shieldTicks;

                GameObject hCross = playerSprite.copy;
                // Only a ghost moving faster than ONE_UNIT gets a separate direction tip.
                if (hCross.speed > Vec2Math.ONE_UNIT) {
                    int tipY = hCross.posY + hCross.velocity[1] * maxSegW;
                    hasteTicks = (cameraOffset + 400 << 14) - (int) (((long) -tipY << 13) + 8192L >> 14);
                    int tipX = hCross.posX + hCross.velocity[0] * maxSegW;
                    headY = (int) (((long) tipX << 13) + 8192L >> 14) - 671744;
                } else {
                    hasteTicks = freezeTicks;
                    headY = shieldTicks;
                }

                // The leg is the vector from the player's screen position back to the stop point.
                // Its length becomes queueFlags.
                dirSegDist = (cameraOffset + 400 << 14) - (int) (((long) -playerSprite.posY << 13) + 8192L >> 14) - freezeTicks;
                dirSegDist2 = (int) (((long) playerSprite.posX << 13) + 8192L >> 14) - 671744 - shieldTicks;
                queueFlags = GameEngine.hypotFixed(dirSegDist, dirSegDist2);

                paused = false;
                dirty5 = false;
            }

            // The drawing phase runs only when isMainPass is false, using values stored by this
            // call or an earlier one.
            if (!isMainPass) {
                drawFullScreen(g);

                int currentRestSeq = queueFlags;
                int targetRestSeq = queueCount;

                int sx = (cameraOffset + 400 << 14) - (int) (((long) -playerSprite.posY << 13) + 8192L >> 14);
                int sy = -671744 + (int) (((long) playerSprite.posX << 13) + 8192L >> 14);
                int seg0x;
                int seg0y;

                // In mode2 0 the guide is a single straight leg from the player to the stop point.
                if (mode2 == 0) {
                    int dx5 = sx - freezeTicks;
                    int dy5 = sy - shieldTicks;
                    // If the leg is longer than the budget, only the fraction budget/leg is drawn,
                    // with an arrowhead, and nothing remains for deflections. For example, leg 200
                    // and budget 150 draw three quarters of the leg.
                    if (currentRestSeq > targetRestSeq) {
                        int ratio = (int) (((long) targetRestSeq << 14 << 1) / currentRestSeq + 1L) >> 1;
                        int cx3 = (int) ((long) dx5 * ratio + 8192L >> 14);
                        int cy3 = (int) ((long) dy5 * ratio + 8192L >> 14);
                        // Lines no longer than CONTACT_RADIUS minus 8.0 are not drawn at all.
                        if (GameEngine.hypotFixed(cx3, cy3) > TileMap.CONTACT_RADIUS - 131072) {
                            drawSegment(g, sx, sy, sx - cx3, sy - cy3, 16777215, 255, 0, true, true);
                        }
                        targetRestSeq = 0;
                        seg0x = 0;
                        seg0y = 0;
                    } else {
                        if (GameEngine.hypotFixed(sx - freezeTicks, sy - shieldTicks) > TileMap.CONTACT_RADIUS - 131072) {
                            drawShadedSegment(g, sx, sy, freezeTicks, shieldTicks, 16777215, 255, 255);
                        }
                        targetRestSeq -= currentRestSeq;
                        if (currentRestSeq > 0) {
                            int invDist = (int) (536870912L / currentRestSeq + 1L) >> 1;
                            // seg0x holds the leg's unit Y and seg0y its unit X, both pointing
                            // from player to stop point. The hdot dot product later pairs the
                            // components to match this order.
                            seg0x = -(int) ((long) dy5 * invDist + 8192L >> 14);
                            seg0y = -(int) ((long) dx5 * invDist + 8192L >> 14);
                        } else {
                            seg0x = 0;
                            seg0y = 0;
                        }
                    }
                } else if (!isLevelComplete) {
                    // Walk through the recorded path points and draw between pairs
                    int evIdx = 0;
                    // The recorded polyline is followed segment by segment. When the budget runs
                    // out inside a segment, a partial line of fraction budget/segment length is
                    // drawn and the loop exits.
                    while (evIdx < pathCount - 2) {
                        int curEx = eventQueue[evIdx];
                        int curEy = eventQueue[evIdx + 1];
                        int nextEx = eventQueue[evIdx + 2];
                        int nextEy = eventQueue[evIdx + 3];
                        int segDx = nextEx - curEx;
                        int segDy = nextEy - curEy;
                        int spacing = GameEngine.hypotFixed(segDx, segDy);
                        if (targetRestSeq <= spacing) {
                            int t = (int) (((long) targetRestSeq << 14 << 1) / spacing + 1L) >> 1;
                            drawShadedSegment(g, curEx, curEy, curEx + (int) ((long) segDx * t + 8192L >> 14),
                                    (int) ((long) segDy * t + 8192L >> 14) + curEy, 16777215, 255, 0);
                            targetRestSeq = 0;
                            break;
                        }
                        drawShadedSegment(g, curEx, curEy, nextEx, nextEy, 16777215, 255, 255);
                        evIdx += 2;
                        targetRestSeq -= spacing;
                    }
                    // Leftover budget continues from the last recorded point to the stop point.
                    // This final leg's direction becomes seg0, unnegated because dx3 already
                    // points forward.
                    if (targetRestSeq > 0) {
                        int curEx = eventQueue[evIdx];
                        int curEy = eventQueue[evIdx + 1];
                        int nextEx = freezeTicks;
                        int nextEy = shieldTicks;
                        int dx3 = nextEx - curEx;
                        int dy3 = nextEy - curEy;
                        int spacing = GameEngine.hypotFixed(dx3, dy3);
                        if (targetRestSeq > spacing) {
                            drawShadedSegment(g, curEx, curEy, nextEx, nextEy, 16777215, 255, 255);
                            targetRestSeq -= spacing;
                            if (spacing > 0) {
                                int invDist = (int) (536870912L / spacing + 1L) >> 1;
                                seg0x = (int) ((long) dy3 * invDist + 8192L >> 14);
                                seg0y = (int) ((long) dx3 * invDist + 8192L >> 14);
                            } else {
                                seg0x = 0;
                                seg0y = 0;
                            }
                        } else {
                            // The budget ends on this leg, so only its fraction is drawn and no
                            // deflection follows.
                            int t = (int) (((long) targetRestSeq << 14 << 1) / spacing + 1L) >> 1;
                            drawShadedSegment(g, curEx, curEy, (int) ((long) dx3 * t + 8192L >> 14) + curEx,
                                    curEy + (int) ((long) dy3 * t + 8192L >> 14), 16777215, 255, 0);
                            targetRestSeq = 0;
                            seg0x = 0;
                            seg0y = 0;
                        }
                    } else {
                        seg0x = 0;
                        seg0y = 0;
                    }
                } else {
                    // Linear path to sprite
                    int dx4 = sx - freezeTicks;
                    int dy4 = sy - shieldTicks;
                    if (currentRestSeq > targetRestSeq) {
                        int ratio = (int) (((long) targetRestSeq << 14 << 1) / currentRestSeq + 1L) >> 1;
                        int cx2 = (int) ((long) dx4 * ratio + 8192L >> 14);
                        int cy2 = (int) ((long) dy4 * ratio + 8192L >> 14);
                        if (GameEngine.hypotFixed(cx2, cy2) > TileMap.CONTACT_RADIUS - 131072) {
                            drawSegmentDefault(g, sx, sy, sx - cx2, sy - cy2, 16777215, 255, 255, false);
                        }
                        targetRestSeq = 0;
                        seg0x = 0;
                        seg0y = 0;
                    } else {
                        if (GameEngine.hypotFixed(sx - freezeTicks, sy - shieldTicks) > TileMap.CONTACT_RADIUS - 131072) {
                            drawSegmentDefault(g, sx, sy, freezeTicks, shieldTicks, 16777215, 255, 255, false);
                        }
                        targetRestSeq -= currentRestSeq;
                        if (currentRestSeq > 0) {
                            int invDist = (int) (536870912L / currentRestSeq + 1L) >> 1;
                            seg0x = -(int) ((long) dy4 * invDist + 8192L >> 14);
                            seg0y = -(int) ((long) dx4 * invDist + 8192L >> 14);
                        } else {
                            seg0x = 0;
                            seg0y = 0;
                        }
                    }
                }

                // Deflection lines after the first contact
                if (targetMarker != null && targetRestSeq > 0
                        && (targetMarker.kind == 1 || targetMarker.kind == 8
                        || targetMarker.kind == 16 || targetMarker.kind == 1024)) {
                    int hfx = freezeTicks, hfy = shieldTicks;
                    int hfx1 = hasteTicks, hfy2 = headY;
                    int hdx = hfx1 - hfx, hdy = hfy2 - hfy;
                    int hdist = GameEngine.hypotFixed(hdx, hdy);
                    int projLen;
                    int restLen;
                    if (focusSprite != null && hdist > 0) {
                        // hdot is the cosine between the incoming leg and the ghost's outgoing
                        // direction, capped at 1.0.
                        int invd = (int) (536870912L / hdist + 1L) >> 1;
                        int hdot = (int) ((long) (int) ((long) hdy * invd + 8192L >> 14) * seg0x + 8192L >> 14)
                                + (int) ((long) (int) ((long) hdx * invd + 8192L >> 14) * seg0y + 8192L >> 14);
                        if (hdot >= 16384) {
                            hdot = 16384;
                        }
                        int deflected;
                        // When the angle is positive, the budget splits in proportion: deflected
                        // gets budget*hdot and the rest keeps budget*(1-hdot). For example, budget
                        // 100 with hdot 0.25 gives deflected 25 and remaining 75. When hdot is
                        // negative, the whole budget stays with the struck body's line.
                        if (hdot < 0) {
                            deflected = 0;
                        } else {
                            deflected = (int) ((long) targetRestSeq * hdot + 8192L >> 14);
                            targetRestSeq = (int) ((long) targetRestSeq * (16384 - hdot) + 8192L >> 14);
                        }
                        // Below 328 (about 0.02), the ghost's line is dropped. Otherwise its
                        // length is deflected clamped between 983040*winWidth/100 and
                        // 2621440*winWidth/100, with the floor used whenever deflected is below
                        // it.
                        if (hdot > 328) {
                            projLen = 983040 * winWidth / 100;
                            int cap2 = 2621440 * winWidth / 100;
                            if (deflected >= projLen) {
                                if (deflected > cap2) {
                                    projLen = cap2;
                                } else {
                                    projLen = deflected;
                                }
                            }
                        } else {
                            projLen = 0;
                        }
                        // The struck body's line gets the remaining budget clamped to the same
                        // floor and ceiling.
                        restLen = 983040 * winWidth / 100;
                        int cap2 = 2621440 * winWidth / 100;
                        if (targetRestSeq >= restLen) {
                            if (targetRestSeq > cap2) {
                                restLen = cap2;
                            } else {
                                restLen = targetRestSeq;
                            }
                        }
                    } else {
                        // Without a struck body, or with a zero-length ghost direction, the whole
                        // clamped budget goes to the ghost's line when it has a direction.
                        // Otherwise it goes to restLen.
                        int paddLen = 983040 * winWidth / 100;
                        int cap2 = 2621440 * winWidth / 100;
                        if (targetRestSeq < paddLen) {
                            targetRestSeq = paddLen;
                        } else if (targetRestSeq > cap2) {
                            targetRestSeq = cap2;
                        }
                        if (hdist > 0) {
                            projLen = targetRestSeq;
                            targetRestSeq = 0;
                        } else {
                            projLen = 0;
                        }
                        restLen = targetRestSeq;
                    }

                    // Line along the ghost's deflected direction
                    if (hdist > 0 && projLen > 0) {
                        // The ghost's line is lengthened by ballRadius so it starts visually past
                        // the ball at the stop point.
                        int t1 = (int) (((long) (projLen + TileMap.HALF_COLLISION_RADIUS) << 14 << 1) / hdist + 1L) >> 1;
                        drawShadedSegment(g, hfx, hfy, (int) ((long) hdx * t1 + 8192L >> 14) + hfx,
                                hfy + (int) ((long) hdy * t1 + 8192L >> 14), 16777215, 255, 0);
                    }

                    // Line along the struck body's direction
                    if (focusSprite != null) {
                        int ballColor = shadeColor(2640, TileMap.primaryColors[focusSprite.layer],
                                TileMap.secondaryColors[focusSprite.layer]);
                        int ballX = (cameraOffset + 400 << 14) - (int) (((long) -focusSprite.posY << 13) + 8192L >> 14);
                        int ballY = -671744 + (int) (((long) focusSprite.posX << 13) + 8192L >> 14);
                        int arrDx = arrowX - ballX;
                        int arrDy = arrowY - ballY;
                        int arrDist = GameEngine.hypotFixed(arrDx, arrDy);
                        if (arrDist > 0) {
                            // The struck body's line starts half a ballRadius out from its screen
                            // centre toward the arrow tip and runs restLen minus that offset.
                            int startT1 = (int) (((long) (restLen - (int) (((long) TileMap.HALF_COLLISION_RADIUS << 13) + 8192L >> 14))
                                    << 14 << 1) / arrDist + 1L) >> 1;
                            int startT2 = (int) (((long) (int) (((long) TileMap.HALF_COLLISION_RADIUS << 13) + 8192L >> 14) << 14 << 1)
                                    / arrDist + 1L) >> 1;
                            int startX = (int) ((long) arrDx * startT2 + 8192L >> 14) + ballX;
                            int startY = ballY + (int) ((long) arrDy * startT2 + 8192L >> 14);
                            drawShadedSegment(g, startX, startY, startX + (int) ((long) arrDx * startT1 + 8192L >> 14),
                                    (int) ((long) arrDy * startT1 + 8192L >> 14) + startY, ballColor, 255, 0);
                        }
                    }

                    drawFullScreen(g);
                    // A circle of screen radius ballRadius/2 marks where the ghost stops.
                    drawSphere(g, freezeTicks, shieldTicks, (int) (((long) TileMap.HALF_COLLISION_RADIUS << 13) + 8192L >> 14), -1, 24576);
                }

                // The ghost's speed is zeroed after drawing. The background override is undone
                // here.
                playerSprite.copy.speed = 0;
                menuBackground = oldBg;
            }
        }
    }

    private static void resetTrack(boolean isGoal, int level) {
        // The selection is updated before sprites are placed for the given level.
        updateSelection();
        placeSprites(level);
    }

    // Builds the HUD label strings and updates the HUD slot values
    private static void updateHud(boolean updateScore, boolean initGfx) {
        // An activeSide2 of -1 selects label 247; sides 0 and up select 248 plus the side.
        if (activeSide2 == -1) {
            hudLabelV = formatItemName(247);
        } else {
            hudLabelV = formatItemName(activeSide2 + 248);
        }
        hudLabelW = Integer.toString(cursorZ);
        // Shows cursorY2 against the threshold for level cursorZ, both formatted with
        // colorIndices[0].
        hudLabelX = new StringBuffer().append(GameEngine.formatNumber(cursorY2, colorIndices[0])).append(" / ")
                .append(GameEngine.formatNumber(TileMap.EXPERIENCE_TABLE[cursorZ], colorIndices[0])).toString();
        hudLabelY = GameEngine.formatNumber(coins, colorIndices[0]);
        hudLabelZ = GameEngine.formatNumber(availableCoins, colorIndices[0]);

        // Sprites for set 97 are built before any slot in that set is changed.
        if (initGfx) {
            buildSprites(97);
        }

        dirty3 = updateScore;

        if (activeSide2 == -1) {
            setFrameValue(97, 8, 10, 0);
        } else {
            setFrameValue(97, 8, 6, activeSide2 + 12);
        }

        // Levels 10, with side 1, and 15 shift some slots relative to the index returned by
        // getFrameValue. This happens only when graphics are being initialised.
        if (activeSide2 == 1 && currentLevel2 == 10 && initGfx) {
            setFrameValue(97, 12, 3, getFrameValue(97, 12, 3) - 2);
        }
        if (currentLevel2 == 15 && initGfx) {
            setFrameValue(97, 2, 3, getFrameValue(97, 2, 3) - 3);
            setFrameValue(97, 5, 3, getFrameValue(97, 5, 3) - 3);
            setFrameValue(97, 2, 10, 1);
            setFrameValue(97, 5, 10, 1);
            setFrameValue(97, 13, 3, getFrameValue(97, 13, 3) - 3);
        }

        int progress;
        // The progress bar value runs from 0 to 64. It is the fraction of the way from
        // threshold[cursorZ-1] to threshold[cursorZ], scaled by 64 and rounded. For example,
        // thresholds 100 and 200 with cursorY2 150 give 32. cursorZ must be at least 1 here, and
        // consecutive thresholds must differ.
        if (cursorZ < 50) {
            int dist1 = TileMap.EXPERIENCE_TABLE[cursorZ] - TileMap.EXPERIENCE_TABLE[cursorZ - 1];
            progress = (int) (((int) (((long) (cursorY2 - TileMap.EXPERIENCE_TABLE[cursorZ - 1] << 14) << 14 << 1)
                    / (dist1 << 14) + 1L) >> 1) * 1048576L + 8192L >> 14) + 8192 >> 14;
        } else {
            // At level 50 and above the bar is shown full.
            progress = 64;
        }
        setFrameValue(97, 3, 6, progress);
    }

    private static void allocateRouteBuffers(int[] segmentSizes) {
        // Only the array's length is read. layers gets one slot per entry and activeRecords two,
        // and all elements start as null.
        int estRecordCount = segmentSizes.length;
        int estSpriteCount = segmentSizes.length + estRecordCount;
        layers = new SoundPlayer[estRecordCount];
        activeRecords = new short[estSpriteCount][];
    }

    /**
     * Scans a row-major ARGB buffer of pitch columns by bpp rows, one pixel at a time. Later
     * pixels see the already modified values of pixels earlier in the scan.
     */
    public static final void smoothPixels(int[] pixels, int pitch, int bpp) {
        int SRC_RGB = 16777215;
        int MASK = -16777216;
        int i = 0;
        int[] tempArray = new int[8];

        for (int y = 0; y < bpp; y++) {
            int x = 0;
            while (x < pitch) {
                int alpha = pixels[i] & MASK;
                // Any partial alpha is forced fully opaque.
                if (alpha != 0 && alpha != -16777216) {
                    pixels[i] |= MASK;
                }

                // Border alpha baseline
                if (alpha != 0 && (x == 0 || y == 0 || x == pitch - 1 || y == bpp - 1)) {
                    pixels[i] = 2130706432 + (pixels[i] & SRC_RGB);
                }

                // Antialiasing: where magenta is detected, blend neighbors
                if (pixels[i] == 16711935) {
                    int count = 0;
                    for (int column = -1; column <= 1; column++) {
                        // column and offset visit the 3x3 neighbourhood except the centre, at most
                        // 8 pixels, which is the size of tempArray. Neighbours with zero alpha are
                        // ignored.
                        for (int offset = -pitch + column; offset <= pitch + column; offset += pitch) {
                            if (offset != 0 && i + offset >= 0 && i + offset < pixels.length
                                    && (pixels[i + offset] & MASK) != 0) {
                                tempArray[count++] = pixels[i + offset];
                            }
                        }
                    }
                    int blended;
                    if (count > 0) {
                        int r = 0, g = 0, b = 0;
                        for (int idx = 0; idx < count; idx++) {
                            int pix = tempArray[idx];
                            r += 0xFF0000 & pix;
                            g += 0xFF00 & pix;
                            b += pix & 0xFF;
                        }
                        // Each channel is summed in place and divided by count, then masked back
                        // to its byte. For example, red 0xFF0000 and 0x000000 average to 0x7F0000.
                        // The result carries no alpha bits.
                        blended = (r / count & 0xFF0000) + (g / count & 0xFF00) + (b / count & 0xFF);
                    } else {
                        // With no visible neighbours the pixel becomes 0.
                        blended = 0;
                    }
                    pixels[i] = blended;
                }
                x++;
                i++;
            }
        }
    }

}
