/*
 * Runs fixed-point physics and per-frame animation for table objects: balls, pockets, cushion
 * segments, point walls, sensors, the cue and a marker that follows BillingLog.placementBall. The
 * constructor links each unit into a static singly linked list chosen by its kind. simulate and
 * advance repeatedly ask findBestPair for the earliest contact in the time left, move every ball
 * to that moment with integrate and move, apply a response chosen by the obstacle's kind, and
 * carry on with the remaining time. A ball keeps its location in posX/posY, a unit heading in
 * position and the size of its speed in speedMag. Values are 14-bit fixed point: products are
 * shifted right by 14, usually after adding 8192 to round. update runs once per frame to animate
 * pocket drops and the cue and to compute screen coordinates.
 */
package com.solsatra.android.GAND.GloftMPL3.S854x480;

import java.io.InputStream;
import java.lang.reflect.Array;

/**
 * Each instance is one node of an intrusive list linked through next; lists are built head-first,
 * so the newest unit of a kind is always at the head.
 */
final class Unit {
    /**
     * findBestPair ORs in bit i+1 for the i-th unit it visits that is moving, on a timer, or
     * destroyed but not yet dying. This class only sets bits, so they build up across calls.
     */
    static int collisionBits;
    /**
     * Head of the live ball list (kind 1 units), newest first, linked through next.
     */
    static Unit rootUnits;
    /**
     * Head of the list of snapshot copies, one per kind 1 unit; syncCopies refreshes them,
     * overlapsSnapshot tests against them, and copies test each other in integrate.
     */
    static Unit unitList;
    static Unit spareList8;
    /**
     * Kind 2 units. findBestPair only tests the leading run of these that have layer 25, and it
     * treats them as pockets; startHoming and integrate walk the whole list.
     */
    static Unit turretList;
    /**
     * Kind 1024 units. Collision search tests the leading run of these with layer 27 as circular
     * sensors through sensorCost.
     */
    static Unit missileList;
    /**
     * Mover of the earliest contact found by the last search; pairB is the obstacle, and
     * pairB.kind selects the response.
     */
    static Unit pairA;
    static Unit pairB;
    private static Unit freeList16;
    /**
     * Bits 0 to 11 enable the twelve cushion groups of gridUnits, and bits 12 to 23 enable
     * sideWalls 0 to 11. The mask is rebuilt for each moving unit from its heading and its
     * location.
     */
    private static int wallMask;
    /**
     * -1 means every layer takes part in the collect-mode search. After a contact is resolved, it
     * holds only the layer bits of the pair just handled.
     */
    private static int activeMask;
    /**
     * Number of valid entries in sortedTimes/sortedPairs, from 0 to 7.
     */
    private static int pairCount;
    /**
     * -1 until the contact queue first overflows. From then on it counts resolved contacts down
     * from 7, and at 0 the queue is discarded and rebuilt.
     */
    private static int pairLimit;
    /**
     * Altitude at which a ball dropping in a pocket stops bouncing and settles.
     */
    private static int restAltitude = GameConfig.ballDiameter;
    private static int quarterUnit = 4096;
    private static int halfUnit = 8192;
    private static int thirdUnit = 5461;
    private static int bounceAccel = 2457600;
    private static int minBounce = 245760;
    /**
     * Half-width of the band a ball may move sideways within while dropping into a pocket that is
     * not pockets[2] or pockets[3].
     */
    private static int zoneLimit = 262144 - GameConfig.ballRadius;
    /**
     * freeList128 and freeList256 are passed as the second unit to BillingLog.onCollision when a
     * homing ball's timer ends off the table and on the table.
     */
    private static Unit freeList128 = new Unit(128);
    private static Unit freeList256 = new Unit(256);
    /**
     * Twenty-four cushion segments, each with endpoints in boundsMin/boundsMax and a normal in
     * prevPos. findBestPair reads them in order and maps them to mask groups.
     */
    static Unit[] gridUnits = new Unit[24];
    static Unit[] emptyUnitsA = new Unit[0];
    static Unit[] emptyUnitsB = new Unit[0];
    /**
     * Twelve point obstacles tested against a ball's path. The posX of entries 0 and 1 and the
     * posY of entries 2 to 5 also serve as thresholds when the wall mask is narrowed.
     */
    static Unit[] sideWalls = new Unit[12];
    /**
     * Times of the queued contacts in ascending order, parallel to the rows of sortedPairs; unused
     * slots hold Integer.MAX_VALUE after compaction.
     */
    private static int[] sortedTimes = new int[7];
    private static Unit[][] sortedPairs;
    /**
     * Set after each move so that the next findBestPair recomputes velocity for the time that
     * remains.
     */
    boolean needsUpdate;
    boolean hidden;
    boolean moved;
    public int hudX;
    public int hudY;
    public int hudZ;
    /**
     * accelX/accelY hold a pocketed ball's planar velocity relative to the pocket during the drop
     * animation; lockToTarget seeds them.
     */
    private int accelX;
    private int accelY;
    /**
     * Vertical speed during a pocket drop; a positive value raises altitude toward restAltitude.
     */
    private int speed;
    /**
     * Pocket a homing ball is steered to and pocketed at.
     */
    private Unit pendingTarget;
    /**
     * True while a pocketed ball is still falling or bouncing inside the pocket.
     */
    public boolean deployed;
    SpriteAnimator attachment;
    boolean landed;
    int state;
    boolean arrived;
    boolean enabled = true;
    int kind;
    int layer;
    Motion motion;
    /**
     * For balls, the unit heading rather than a location. Several responses turn it temporarily
     * into a velocity vector in place and normalise it again afterwards.
     */
    int[] position;
    /**
     * Displacement over the current step. integrate computes it and move applies it.
     */
    int[] velocity;
    /**
     * Sideways push that decays in move and is added into the heading and speed.
     */
    int[] force;
    /**
     * Segment start for cushions. For the placement ball, boundsMin is the location it is moved
     * to.
     */
    int[] boundsMin;
    int[] boundsMax;
    private int depth;
    Unit next;
    Unit snapshot;
    int maxSpeed;
    /**
     * Height used by the pocket-drop animation; it starts at minus one ball radius, and values
     * below 0 mean the ball is still at table level.
     */
    int altitude;
    int posX;
    int posY;
    /**
     * For cushion segments, the normal vector used by the contact test and by dampen.
     */
    int[] prevPos;
    int animState;
    int animFrame;
    int drawX;
    int drawY;
    Unit parent;
    boolean dying;
    boolean destroyed;
    /**
     * Remaining time of the homing state started by startHoming; while it is positive the ball
     * moves at a third of its speed and skips rolling friction.
     */
    int timer;
    int timerMax;
    int spin;
    Unit attackTarget;
    private boolean paused;
    int health;
    boolean boosted;
    boolean damaged;
    /**
     * Speed along the heading, 0 at rest.
     */
    int speedMag;

    static {
        // sortedPairs holds up to seven queued contacts; row i is the pair for sortedTimes[i],
        // with the mover in column 0 and the obstacle in column 1.
        int[] dims = {7, 2};
        sortedPairs = (Unit[][]) Array.newInstance(Unit.class, dims);
        int preload = GameConfig.preloadValue;
    }

    /**
     * Sets up the arrays a kind needs and pushes the unit onto its kind's list. Kinds 512 and 2048
     * and unlisted kinds are not linked anywhere.
     */
    Unit(int kind) {
        this.kind = kind;
        switch (this.kind) {
            case 1:
                motion = Motion.identity();
                position = FixedMath.vector(0, 0);
                velocity = new int[2];
                force = new int[2];
                boundsMin = new int[2];
                boundsMax = new int[2];
                // depth counts balls from 0 in creation order: each new ball is one deeper than
                // the previous head.
                if (rootUnits != null) {
                    depth = rootUnits.depth + 1;
                } else {
                    depth = 0;
                }
                next = rootUnits;
                rootUnits = this;
                // The copy constructor does not link itself into a list or make its own snapshot,
                // so this does not recurse. The copy's snapshot stays null, which integrate uses
                // to tell copies apart from live balls.
                snapshot = new Unit(this);
                snapshot.next = unitList;
                unitList = snapshot;
                maxSpeed = 3063808;
                altitude = -GameConfig.ballRadius;
                break;
            case 2:
                boundsMin = new int[2];
                next = turretList;
                turretList = this;
                break;
            case 8:
                boundsMin = new int[2];
                boundsMax = new int[2];
                prevPos = new int[2];
                position = FixedMath.vector(0, 0);
                next = spareList8;
                spareList8 = this;
                break;
            case 16:
                next = freeList16;
                freeList16 = this;
                break;
            case 128:
                next = freeList128;
                freeList128 = this;
                break;
            case 512:
                boundsMin = new int[2];
                boundsMax = new int[2];
                break;
            case 1024:
                posX = 0;
                posY = 0;
                next = missileList;
                missileList = this;
                break;
            case 2048:
                boundsMin = new int[2];
                break;
            default:
                break;
        }
        // state has not been assigned at this point, so every new unit starts with layer 0.
        layer = state;
    }

    /**
     * Builds a snapshot of a ball. It copies the animation, timer and speed fields and each array
     * that is present, but not layer, state or next.
     */
    private Unit(Unit source) {
        animState = source.animState;
        animFrame = source.animFrame;
        drawX = source.drawX;
        drawY = source.drawY;
        parent = source.parent;
        dying = source.dying;
        if (source.motion != null) {
            motion = new Motion(source.motion);
        }
        depth = source.depth;
        kind = source.kind;
        posX = source.posX;
        posY = source.posY;
        destroyed = source.destroyed;
        timer = source.timer;
        timerMax = source.timerMax;
        spin = source.spin;
        attackTarget = source.attackTarget;
        paused = source.paused;
        health = source.health;
        boosted = source.boosted;
        damaged = source.damaged;
        speedMag = source.speedMag;
        if (source.position != null) {
            position = FixedMath.copy(source.position);
        }
        if (source.velocity != null) {
            velocity = FixedMath.copy(source.velocity);
        }
        if (source.force != null) {
            force = FixedMath.copy(source.force);
        }
        if (source.boundsMin != null) {
            boundsMin = FixedMath.copy(source.boundsMin);
        }
        if (source.boundsMax != null) {
            boundsMax = FixedMath.copy(source.boundsMax);
        }
        if (source.prevPos != null) {
            prevPos = FixedMath.copy(source.prevPos);
        }
    }

    // Time of contact between two balls within the step; with time 0 it only tests for overlap.
    static int pairCost(int time, Unit first, Unit second) {
        int result = 0;
        // delta points from first to second.
        int[] delta = {second.posX - first.posX, second.posY - first.posY};
        int distSq = FixedMath.lengthSq(delta);
        // With time 0 only an overlap test is made: 0 if the centres are closer than a diameter,
        // otherwise no contact.
        if (time == 0) {
            if (distSq < GameConfig.ballDiameterSq) {
                return result;
            }
        } else {
            // Only relative motion matters, so first moves by the difference of the two step
            // displacements while second is held still.
            int[] relative = {first.velocity[0], first.velocity[1]};
            FixedMath.sub(relative, second.velocity);
            int relativeSq = FixedMath.lengthSq(relative);
            // A non-positive dot product means the balls are not closing, so they cannot meet.
            if (FixedMath.dot(relative, delta) > 0) {
                int[] dir = {relative[0], relative[1]};
                int relativeLen = FixedMath.sqrt(relativeSq);
                if (relativeLen != 0) {
                    FixedMath.div(dir, relativeLen);
                    int along = FixedMath.dot(dir, delta);
                    if (along > 0) {
                        // offsetSq is the squared distance between second's centre and first's
                        // relative path. If it exceeds a squared diameter the path misses.
                        int offsetSq = distSq - (int) ((long) along * along >> 14);
                        if (offsetSq <= GameConfig.ballDiameterSq) {
                            // travel is how far first moves along the relative path before the
                            // centres are exactly one diameter apart.
                            int travel = along - FixedMath.sqrt(GameConfig.ballDiameterSq - offsetSq);
                            if (travel <= relativeLen) {
                                // travel/relativeLen as a 14-bit fraction, scaled by time. For
                                // example relativeLen 16384 and travel 4096 give fraction 4096,
                                // and time 100 gives contact at 25.
                                result = (int) (((long) travel << 28) / relativeLen >> 14) * time >> 14;
                                // A negative travel means the balls already overlap; it becomes 1
                                // so it still ranks as the earliest contact without being read as
                                // the time-0 overlap code.
                                if (result < 0) {
                                    result = 1;
                                }
                                return result;
                            }
                        }
                    }
                }
            }
        }
        // Integer.MAX_VALUE means no contact within this step.
        return Integer.MAX_VALUE;
    }

    /**
     * Handles one contact: it finds the single earliest contact within time, moves every unit to
     * it and applies the response. It returns time minus the contact time, and a negative value
     * means no contact fell inside the step and units moved the whole time.
     */
    static int advance(Unit first, int time, boolean flag) {
        int contact = findBestPair(first, time, true, true, false);
        int remaining = time - contact;
        if (remaining < 0) {
            for (; first != null; first = first.next) {
                // remaining + contact equals time, so each unit moves the full step with the
                // velocity already computed for it.
                first.move(remaining + contact);
                first.needsUpdate = true;
            }
        } else {
            for (; first != null; first = first.next) {
                // Velocity was computed for the whole step. It must be recomputed for the shorter
                // contact time before move, or the units would travel to the end of the step.
                first.integrate(contact);
                first.move(contact);
                first.needsUpdate = true;
            }
            // The pair is reported before the response, while both units are at the contact point
            // and still have their incoming headings.
            BillingLog.onCollision(pairA, pairB);
            // pairB is the obstacle side: kind 1 ball, 2 pocket, 8, 32 and 64 cushion reflection,
            // 16 point reflection, 1024 sensor. Any other kind gets no response here.
            switch (pairB.kind) {
                case 1:
                    resolveCollision(pairA, pairB);
                    break;
                case 2:
                    lockToTarget(pairA, pairB);
                    break;
                case 8:
                    dampen(pairA, pairB);
                    break;
                case 16:
                    applyDrag(pairA, pairB);
                    break;
                case 32:
                    dampen(pairA, pairB);
                    break;
                case 64:
                    dampen(pairA, pairB);
                    break;
                case 1024:
                    separate(pairA, pairB);
                    break;
                default:
                    break;
            }
        }
        return remaining;
    }

    /**
     * Finds the earliest contact within time between the units on the list and other balls,
     * pockets, sensors, sideWalls and gridUnits segments, and leaves the winning pair in
     * pairA/pairB. Without collectAll it returns the overall minimum and returns early at 0. With
     * collectAll each unit's own best contact goes into the sorted queue instead. A negative
     * contact time becomes 1, and Integer.MAX_VALUE means no contact.
     */
    static int findBestPair(Unit first, int time, boolean refresh, boolean checkStatic, boolean collectAll) {
        int cost = Integer.MAX_VALUE;
        // bit shifts before each unit is examined, so the first unit gets bit 2, the second bit 4,
        // and so on.
        int bit = 1;
        Unit unit = first;
        while (unit != null) {
            bit <<= 1;
            // Lazy integration: a stale unit gets its velocity for this step once, and clearing
            // needsUpdate avoids redoing it when the unit comes up again as other.
            if (refresh && unit.needsUpdate) {
                unit.integrate(time);
                unit.needsUpdate = false;
            }
            int best;
            // In collect mode the previous unit's best contact is queued now and the search
            // restarts from no contact. Each unit therefore adds at most one entry per call, and
            // the last unit's entry is queued after the loop.
            if (collectAll && cost != Integer.MAX_VALUE) {
                insertSorted(cost, pairA, pairB);
                best = Integer.MAX_VALUE;
            } else {
                best = cost;
            }
            // Once activeMask is narrowed, collect mode searches only from units on the active
            // layers; the others keep the entries already in the queue.
            if (!collectAll || (activeMask & 1 << unit.layer) != 0) {
                // Destroyed units and units on a timer search for nothing. A destroyed unit sets
                // its bit only while it is not yet dying.
                if (unit.destroyed) {
                    if (!unit.dying) {
                        collisionBits |= bit;
                    }
                } else if (unit.timer > 0) {
                    collisionBits |= bit;
                } else {
                    // A unit counts as moving if it has speed or a nonzero force. Pairs in which
                    // neither side moves are never tested.
                    int moving;
                    if (unit.speedMag == 0 && unit.force[0] == 0 && unit.force[1] == 0) {
                        moving = 0;
                    } else {
                        moving = 1;
                    }
                    if (moving != 0) {
                        collisionBits |= bit;
                    }
                    // Swept box over this step on each axis, from the current location to the
                    // location plus velocity; the overlap tests pad it by the ball radius.
                    int maxX;
                    if (unit.velocity[0] > 0) {
                        maxX = unit.posX + unit.velocity[0];
                    } else {
                        maxX = unit.posX;
                    }
                    int minX;
                    if (unit.velocity[0] > 0) {
                        minX = unit.posX;
                    } else {
                        minX = unit.posX + unit.velocity[0];
                    }
                    int maxY;
                    if (unit.velocity[1] > 0) {
                        maxY = unit.posY + unit.velocity[1];
                    } else {
                        maxY = unit.posY;
                    }
                    int minY;
                    if (unit.velocity[1] > 0) {
                        minY = unit.posY;
                    } else {
                        minY = unit.posY + unit.velocity[1];
                    }
                    Unit other;
                    // With a narrowed mask, an active unit is compared with every unit from the
                    // head, because its new path may cross units earlier in the list. The layer
                    // test below then tests a pair of two active units only from the one with the
                    // larger layer.
                    if (collectAll && activeMask != -1) {
                        other = first;
                    } else {
                        other = unit.next;
                    }
                    while (other != null) {
                        if (!collectAll || activeMask == -1 || unit.layer > other.layer
                                || (activeMask & 1 << other.layer) == 0) {
                            if (refresh && other.needsUpdate) {
                                other.integrate(time);
                                other.needsUpdate = false;
                            }
                            // Skips destroyed units, the unit itself, units on a timer, and pairs
                            // where both units are at rest.
                            if (!other.destroyed && other != unit && other.timer <= 0
                                    && ((other.speedMag == 0 && other.force[0] == 0 && other.force[1] == 0 ? 0 : 1) != 0
                                            || moving != 0)) {
                                int otherMaxX = other.velocity[0] > 0 ? other.posX + other.velocity[0] : other.posX;
                                int otherMinX = other.velocity[0] > 0 ? other.posX : other.posX + other.velocity[0];
                                int otherMaxY = other.velocity[1] > 0 ? other.posY + other.velocity[1] : other.posY;
                                int otherMinY = other.velocity[1] > 0 ? other.posY : other.posY + other.velocity[1];
                                // Each swept box grows by one radius, so only boxes that come
                                // within a ball diameter of each other on both axes reach the
                                // exact test.
                                if (GameConfig.ballRadius + maxX >= otherMinX - GameConfig.ballRadius
                                        && otherMaxX + GameConfig.ballRadius >= minX - GameConfig.ballRadius
                                        && GameConfig.ballRadius + maxY >= otherMinY - GameConfig.ballRadius
                                        && GameConfig.ballRadius + otherMaxY >= minY - GameConfig.ballRadius) {
                                    cost = pairCost(time, unit, other);
                                    if (cost < Integer.MAX_VALUE) {
                                        // Keeps the smaller of this cost and the best so far.
                                        // Every branch that does not improve resets cost to best,
                                        // so cost equals best after each inner step.
                                        if (cost < best) {
                                            pairA = unit;
                                            pairB = other;
                                        } else {
                                            cost = best;
                                        }
                                        // Without collect mode, a contact at time 0 cannot be
                                        // beaten, so the search returns at once.
                                        if (cost == 0 && !collectAll) {
                                            return cost;
                                        }
                                    } else {
                                        cost = best;
                                    }
                                } else {
                                    cost = best;
                                }
                            } else {
                                cost = best;
                            }
                        } else {
                            cost = best;
                        }
                        other = other.next;
                        best = cost;
                    }
                    // If this unit found no ball contact, static obstacles are checked even when
                    // checkStatic was false. The overwritten parameter then stays true for all
                    // later units in this call.
                    if (best == Integer.MAX_VALUE) {
                        checkStatic = true;
                    }
                    if (moving != 0 && checkStatic) {
                        Unit pocket = turretList;
                        cost = best;
                        // The loop stops at the first turretList unit whose layer is not 25. The
                        // pocket side of the box is padded by 294912 around its centre instead of
                        // by a ball radius.
                        for (; pocket != null && pocket.layer == 25; pocket = pocket.next) {
                            if (GameConfig.ballRadius + maxX >= pocket.posX - 294912
                                    && pocket.posX + 294912 >= minX - GameConfig.ballRadius
                                    && GameConfig.ballRadius + maxY >= pocket.posY - 294912
                                    && pocket.posY + 294912 >= minY - GameConfig.ballRadius) {
                                int pocketTime = pairCostOf(time, unit, pocket);
                                if (pocketTime < Integer.MAX_VALUE) {
                                    if (pocketTime < cost) {
                                        pairA = unit;
                                        pairB = pocket;
                                        cost = pocketTime;
                                    }
                                    if (cost == 0 && !collectAll) {
                                        return cost;
                                    }
                                }
                            }
                        }
                        // Only the leading run of layer 27 sensors is tested, with no box
                        // pre-check.
                        for (Unit sensor = missileList; sensor != null && sensor.layer == 27; sensor = sensor.next) {
                            int sensorTime = sensorCost(time, unit, sensor);
                            if (sensorTime < Integer.MAX_VALUE) {
                                if (sensorTime < cost) {
                                    pairA = unit;
                                    pairB = sensor;
                                    cost = sensorTime;
                                }
                                if (cost == 0 && !collectAll) {
                                    return cost;
                                }
                            }
                        }
                        // Narrow the set of walls and cushions by the ball's heading and position on the table.
                        wallMask = 16777215;
                        // The ball's edges at its current location, compared with sideWalls
                        // coordinates to rule out walls and cushion groups it cannot reach this
                        // step.
                        int right = unit.posX + GameConfig.ballRadius;
                        int left = unit.posX - GameConfig.ballRadius;
                        int top = unit.posY + GameConfig.ballRadius;
                        int bottom = unit.posY - GameConfig.ballRadius;
                        // position is the heading, so its sign says which way the ball travels
                        // along this axis. Each constant keeps a subset of the 24 mask bits.
                        if (unit.position[0] < 0) {
                            int mask = wallMask;
                            wallMask = (right < sideWalls[1].posX ? 16260728 : 16776831) & mask;
                        } else {
                            int mask = wallMask;
                            wallMask = (left > sideWalls[0].posX ? 517063 : 16774143) & mask;
                        }
                        // The same narrowing along y picks one of four masks from the ball's top
                        // or bottom edge against sideWalls[2] to [5].
                        if (unit.position[1] < 0) {
                            if (top < sideWalls[4].posY) {
                                wallMask &= 0x1e070c;
                            } else if (top < sideWalls[3].posY) {
                                wallMask &= 0x3f071e;
                            } else if (top < sideWalls[2].posY) {
                                wallMask &= 0x7f8f9e;
                            } else {
                                wallMask &= 0xffffbf;
                            }
                        } else if (bottom > sideWalls[3].posY) {
                            wallMask &= 0x8078e1;
                        } else if (bottom > sideWalls[4].posY) {
                            wallMask &= 0xc0f8f3;
                        } else if (bottom > sideWalls[5].posY) {
                            wallMask &= 0xe1fdf3;
                        } else {
                            wallMask &= 0xfffdff;
                        }
                        // wallBit starts at 12, so sideWalls[i] is enabled by bit 12 + i of
                        // wallMask.
                        int wallIndex = 0;
                        int wallBit = 12;
                        best = cost;
                        while (wallIndex < 12) {
                            if ((wallMask & 1 << wallBit) != 0) {
                                Unit wall = sideWalls[wallIndex];
                                int[] ballPos = new int[2];
                                int[] toWall = new int[2];
                                ballPos[0] = unit.posX;
                                ballPos[1] = unit.posY;
                                toWall[0] = wall.posX;
                                toWall[1] = wall.posY;
                                // Each sideWalls entry is treated as a point. Contact happens when
                                // the ball's centre comes within one ball radius of it, using the
                                // same ray test as pairCost but with only this ball's step.
                                int[] step = unit.velocity;
                                int radius = GameConfig.ballRadius;
                                int radiusSq = GameConfig.ballRadiusSq;
                                FixedMath.sub(toWall, ballPos);
                                int stepSq = FixedMath.lengthSq(step);
                                int distSq = FixedMath.lengthSq(toWall);
                                // Quick reject: if the squared distance minus the squared radius
                                // exceeds the squared step length, the wall is out of reach this
                                // step.
                                if (distSq - radiusSq > stepSq) {
                                    cost = Integer.MAX_VALUE;
                                } else {
                                    int[] dir = {step[0], step[1]};
                                    int stepLen = FixedMath.sqrt(stepSq);
                                    if (stepLen != 0) {
                                        FixedMath.div(dir, stepLen);
                                    }
                                    int along = FixedMath.dot(dir, toWall);
                                    // along < 0 means the wall lies behind the heading. A zero
                                    // step length leaves dir unnormalised and also means no
                                    // contact.
                                    if (along < 0 || stepLen == 0) {
                                        cost = Integer.MAX_VALUE;
                                    } else {
                                        // offsetSq is the squared distance from the wall point to
                                        // the path, and travel is how far the ball moves before
                                        // that gap closes to one radius.
                                        int offsetSq = distSq - (int) ((long) along * along >> 14);
                                        if (offsetSq > radiusSq) {
                                            cost = Integer.MAX_VALUE;
                                        } else {
                                            int travel = along - FixedMath.sqrt(radiusSq - offsetSq);
                                            if (travel > stepLen) {
                                                cost = Integer.MAX_VALUE;
                                            } else {
                                                cost = (int) (((long) travel << 28) / stepLen >> 14) * time >> 14;
                                                // A negative travel means the ball already touches
                                                // the wall; it becomes 1, as in pairCost.
                                                if (cost < 0) {
                                                    cost = 1;
                                                }
                                            }
                                        }
                                    }
                                }
                                if (cost < Integer.MAX_VALUE) {
                                    if (cost < best) {
                                        pairA = unit;
                                        pairB = wall;
                                    } else {
                                        cost = best;
                                    }
                                    if (cost == 0 && !collectAll) {
                                        return cost;
                                    }
                                } else {
                                    cost = best;
                                }
                            } else {
                                cost = best;
                            }
                            wallIndex++;
                            wallBit++;
                            best = cost;
                        }
                        // group maps the 24 segments onto mask bits 0 to 11. Tracing the
                        // increments: indices 0 to 2 are group 0, 3 to 5 group 1, up to 15 to 17
                        // group 5, then indices 18 to 23 are groups 6 to 11, one each.
                        int group = -1;
                        int cushionIndex = 0;
                        while (cushionIndex < 24) {
                            if (group >= 6 || cushionIndex % 3 == 0) {
                                group++;
                            }
                            if ((wallMask & 1 << group) != 0) {
                                Unit cushion = gridUnits[cushionIndex];
                                // Box of the segment from its two endpoints, padded by the radius
                                // only on the ball's side.
                                int cushionMaxX = cushion.boundsMin[0] > cushion.boundsMax[0] ? cushion.boundsMin[0] : cushion.boundsMax[0];
                                int cushionMinX = cushion.boundsMin[0] > cushion.boundsMax[0] ? cushion.boundsMax[0] : cushion.boundsMin[0];
                                int cushionMaxY = cushion.boundsMin[1] > cushion.boundsMax[1] ? cushion.boundsMin[1] : cushion.boundsMax[1];
                                int cushionMinY = cushion.boundsMin[1] > cushion.boundsMax[1] ? cushion.boundsMax[1] : cushion.boundsMin[1];
                                if (GameConfig.ballRadius + maxX >= cushionMinX && cushionMaxX >= minX - GameConfig.ballRadius
                                        && GameConfig.ballRadius + maxY >= cushionMinY && cushionMaxY >= minY - GameConfig.ballRadius) {
                                    // Segment start is boundsMin, end is boundsMax, and prevPos
                                    // holds the normal.
                                    int[] start = cushion.boundsMin;
                                    int[] end = cushion.boundsMax;
                                    int[] normal = cushion.prevPos;
                                    cost = Integer.MAX_VALUE;
                                    int[] facing = {normal[0], normal[1]};
                                    int[] step = {unit.velocity[0], unit.velocity[1]};
                                    // approach is the step's component along the normal. Only a
                                    // positive component can produce a hit.
                                    int approach = FixedMath.dot(facing, step);
                                    if (approach > 0) {
                                        int[] toStart = {start[0] - unit.posX, start[1] - unit.posY};
                                        // gap is the distance along the normal from the ball's
                                        // edge to the segment's line.
                                        int gap = FixedMath.dot(facing, toStart) - GameConfig.ballRadius;
                                        // approach >= gap means the edge reaches the line within
                                        // this step. fraction is gap/approach in 14 bits, so gap
                                        // 8192 and approach 16384 give 8192, halfway through the
                                        // step.
                                        if (approach >= gap) {
                                            int fraction = (int) (((long) gap << 28) / approach >> 14);
                                            if (fraction < 0) {
                                                // A negative fraction means the ball is already past
                                                // the line. It counts as contact 1 only when the
                                                // cross products for start and end have opposite
                                                // signs, which puts the centre between the
                                                // endpoints.
                                                if (gap < 0) {
                                                    int startSide = FixedMath.cross(facing, toStart);
                                                    toStart[0] = end[0] - unit.posX;
                                                    toStart[1] = end[1] - unit.posY;
                                                    if ((int) ((long) FixedMath.cross(facing, toStart) * startSide + 8192L >> 14) < 0) {
                                                        cost = 1;
                                                    }
                                                }
                                            } else {
                                                // The hit point is the location moved by that
                                                // fraction of the step. The cross product with the
                                                // normal gives its offset from start along the
                                                // segment, which must lie between 0 and the segment
                                                // length.
                                                FixedMath.scale(step, fraction);
                                                int[] hit = new int[2];
                                                hit[0] = unit.posX + step[0];
                                                int baseY = unit.posY;
                                                hit[1] = step[1] + baseY;
                                                toStart[0] = start[0] - hit[0];
                                                toStart[1] = start[1] - hit[1];
                                                int along = FixedMath.cross(facing, toStart);
                                                int segmentLen = BillingLog.distance(start[0] - end[0], start[1] - end[1]);
                                                if (along >= 0 && along <= segmentLen) {
                                                    // The contact time applies the same fraction to
                                                    // time.
                                                    cost = time * fraction >> 14;
                                                    if (cost < 0) {
                                                        cost = 1;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if (cost < Integer.MAX_VALUE) {
                                        if (cost < best) {
                                            pairA = unit;
                                            pairB = cushion;
                                        } else {
                                            cost = best;
                                        }
                                        if (cost == 0 && !collectAll) {
                                            return cost;
                                        }
                                    } else {
                                        cost = best;
                                    }
                                } else {
                                    cost = best;
                                }
                            } else {
                                cost = best;
                            }
                            cushionIndex++;
                            best = cost;
                        }
                    }
                }
            }
            // cost carries this unit's best into the next pass of the loop, where collect mode
            // queues it.
            unit = unit.next;
            cost = best;
        }
        // Queues the last unit's best contact, which the loop never reaches.
        if (collectAll && cost != Integer.MAX_VALUE) {
            insertSorted(cost, pairA, pairB);
        }
        return cost;
    }

    /**
     * Loads a named resource through ResourceLoader; cls is ignored.
     */
    public static final InputStream getResourceAsStream(Class cls, String name) {
        return com.solsatra.android.wrapper.ResourceLoader.getResourceAsStream(name);
    }

    /**
     * Runs one full step of length time, resolving every contact among the live balls.
     */
    static void simulateAll(int time) {
        simulate(rootUnits, time);
    }

    /**
     * Advances the list by time, resolving contacts one at a time in order. Each pass adds new
     * contacts to the sorted queue, moves every unit to the earliest one, applies the response,
     * then drops queued contacts that involve the pair and narrows the next search to their
     * layers. When no contact remains within the time left, every unit moves the rest of the way
     * and update runs.
     */
    static void simulate(Unit first, int time) {
        // Starts with an empty queue and activeMask -1, so the first pass tests every pair.
        resetPairs();
        while (time > 0) {
            // New contacts are merged into sortedTimes/sortedPairs, and the earliest always sits
            // at index 0.
            findBestPair(first, time, true, true, true);
            int contact = sortedTimes[0];
            pairA = sortedPairs[0][0];
            pairB = sortedPairs[0][1];
            int hit;
            // An empty queue, or an earliest time beyond the time left, means no further contact
            // in this step.
            if (pairCount > 0 && contact <= time) {
                hit = 1;
            } else {
                hit = 0;
            }
            for (Unit unit = first; unit != null; unit = unit.next) {
                if (hit != 0) {
                    // Velocity is recomputed for the contact time before moving; otherwise units
                    // would travel the whole remaining step.
                    unit.integrate(contact);
                    unit.move(contact);
                } else {
                    // No further contact, so the step is finished and animation and screen
                    // coordinates are refreshed. update therefore runs only at the end of the
                    // step, not after each contact.
                    unit.move(time);
                    unit.update();
                }
                // Velocities are stale now that time has changed, so the next search recomputes
                // them.
                unit.needsUpdate = true;
            }
            if (hit == 0) {
                break;
            }
            BillingLog.onCollision(pairA, pairB);
            switch (pairB.kind) {
                case 1:
                    resolveCollision(pairA, pairB);
                    break;
                case 2:
                    lockToTarget(pairA, pairB);
                    break;
                case 8:
                    dampen(pairA, pairB);
                    break;
                case 16:
                    applyDrag(pairA, pairB);
                    break;
                case 32:
                    dampen(pairA, pairB);
                    break;
                case 64:
                    dampen(pairA, pairB);
                    break;
                case 1024:
                    separate(pairA, pairB);
                    break;
                default:
                    break;
            }
            // After the queue first overflows, pairLimit counts resolved contacts down from 7. At
            // 0 the queue is emptied and the next pass rescans every pair, which recovers contacts
            // that did not fit in the seven slots.
            if (pairLimit != -1 && --pairLimit == 0) {
                resetPairs();
                time -= contact;
                continue;
            }
            // The next pass searches only from units on the layers of the pair just resolved. The
            // obstacle's layer is added only when it is a ball, since other obstacles do not move.
            activeMask = 1 << sortedPairs[0][0].layer;
            if (sortedPairs[0][1].kind == 1) {
                activeMask |= 1 << sortedPairs[0][1].layer;
            }
            Unit hitFirst = sortedPairs[0][0];
            Unit hitSecond = sortedPairs[0][1];
            int count = pairCount;
            int target = 0;
            int source = 0;
            // Drop queued contacts involving the units that just collided and shift the rest forward in time.
            while (target < count) {
                // source starts past index 0, the contact just resolved. Entries whose second unit
                // is hitFirst, or that touch hitSecond when it is a ball, are skipped and
                // pairCount is reduced; the rest move down with contact subtracted. For example,
                // with [A-B at 10, C-A at 15, D-E at 20] and A-B resolved, C-A is dropped, D-E
                // moves to slot 0 at 10, slots 1 and 2 become MAX, and pairCount ends at 1.
                source++;
                while (source < count && (sortedPairs[source][1] == hitFirst
                        || hitSecond.kind == 1 && (sortedPairs[source][0] == hitSecond || sortedPairs[source][1] == hitSecond))) {
                    source++;
                    pairCount--;
                }
                if (source != count) {
                    sortedTimes[target] = sortedTimes[source] - contact;
                    sortedPairs[target][0] = sortedPairs[source][0];
                    sortedPairs[target][1] = sortedPairs[source][1];
                    target++;
                    continue;
                }
                for (; target < count; target++) {
                    sortedTimes[target] = Integer.MAX_VALUE;
                }
                break;
            }
            // Removes the resolved head entry from the count.
            pairCount--;
            time -= contact;
        }
    }

    /**
     * Sensor response. The ball is placed at 163840 plus a radius from the sensor, the same reach
     * sensorCost uses. If its heading does not point away from the sensor, the heading is
     * reflected about the line between the centres and the speed is reduced.
     */
    static void separate(Unit unit, Unit obstacle) {
        pushApart(unit, obstacle, 163840 + GameConfig.ballRadius);
        int dx = unit.posX - obstacle.posX;
        int dy = unit.posY - obstacle.posY;
        int dist = BillingLog.distance(dx, dy);
        // Rounded division: (dx << 15) / dist + 1, halved, is dx/dist in 14 bits rounded to
        // nearest. The same pattern recurs throughout this class.
        int normX = (int) (((long) dx << 14 << 1) / dist + 1L) >> 1;
        int normY = (int) (((long) dy << 14 << 1) / dist + 1L) >> 1;
        // The normal points from the obstacle to the ball, so approach <= 0 means the heading runs
        // toward the obstacle or along it.
        int approach = (int) ((long) unit.position[0] * normX + 8192L >> 14) + (int) ((long) unit.position[1] * normY + 8192L >> 14);
        if (approach <= 0) {
            // Subtracting twice the normal component reflects the heading, which is then
            // normalised again because rounding changes its length.
            int[] push = new int[2];
            int twice = approach << 1;
            push[0] = (int) ((long) normX * twice + 8192L >> 14);
            push[1] = (int) ((long) twice * normY + 8192L >> 14);
            unit.position[0] -= push[0];
            unit.position[1] -= push[1];
            int len = BillingLog.distance(unit.position[0], unit.position[1]);
            unit.position[0] = (int) (((long) unit.position[0] << 14 << 1) / len + 1L) >> 1;
            unit.position[1] = (int) (((long) unit.position[1] << 14 << 1) / len + 1L) >> 1;
            // Speed keeps 16384 + approach·4915/16384 in 14 bits. A head-on hit with approach
            // −16384 keeps 11469, about 70 percent, and a grazing one keeps nearly all of it.
            unit.speedMag = (int) ((long) unit.speedMag * (16384 - -(int) (approach * 4915L + 8192L >> 14)) + 8192L >> 14);
        }
    }

    // Moves the unit back along its path so that it sits at the given distance from the other unit.
    private static void pushApart(Unit unit, Unit other, int gap) {
        // error is how far the current distance is from the wanted gap.
        int error = BillingLog.distance(other.posX - unit.posX, other.posY - unit.posY) - gap;
        int gapSq = (int) ((long) gap * gap + 8192L >> 14);
        // Within 2 units of the wanted gap nothing moves.
        if ((error < 0 ? -error : error) > 2) {
            long dx = other.posX - unit.posX;
            long dy = other.posY - unit.posY;
            // The velocity vector comes from heading and speed. A squared speed of 2 or less
            // leaves the unit in place, since there is no direction to step back along.
            long vx = (long) unit.position[0] * unit.speedMag + 8192L >> 14;
            long vy = (long) unit.position[1] * unit.speedMag + 8192L >> 14;
            long dxSq = dx * dx + 8192L >> 14;
            long dySq = dy * dy + 8192L >> 14;
            long vxSq = vx * vx + 8192L >> 14;
            long vySq = vy * vy + 8192L >> 14;
            long speedSq = vxSq + vySq;
            if (speedSq > 2L) {
                // Solves |offset + v·t| = gap for t. root is the square root of gap²·|v|² minus
                // the squared cross product of offset and velocity, and the candidates are (root +
                // proj)/|v|² and (root − proj)/|v|².
                long root = BillingLog.sqrtLong((gapSq * speedSq + 8192L >> 14) - (dxSq * vySq + 8192L >> 14)
                        + 2L * (((vx * vy + 8192L >> 14) * dx + 8192L >> 14) * dy + 8192L >> 14)
                        - (vxSq * dySq + 8192L >> 14));
                long proj = (dy * vy + 8192L >> 14) + (dx * vx + 8192L >> 14);
                long backFirst = (root + proj << 14 << 1) / speedSq + 1L >> 1;
                long backSecond = (root - proj << 14 << 1) / speedSq + 1L >> 1;
                // Uses the candidate with the smaller magnitude, so the unit moves as little as
                // possible.
                if ((backSecond < 0L ? -backSecond : backSecond) >= (backFirst < 0L ? -backFirst : backFirst)) {
                    backSecond = backFirst;
                }
                int newX = unit.posX - (int) (vx * backSecond + 8192L >> 14);
                int newY = unit.posY - (int) (backSecond * vy + 8192L >> 14);
                int newError = BillingLog.distance(other.posX - newX, other.posY - newY) - gap;
                // The move is kept only if it brings the distance closer to gap; otherwise the
                // unit stays where it was.
                if ((newError < 0 ? -newError : newError) < (error < 0 ? -error : error)) {
                    unit.posX = newX;
                    unit.posY = newY;
                }
            }
        }
    }

    /**
     * Returns true as soon as the unit overlaps a non-destroyed snapshot copy on unitList, or lies
     * within reach of a non-destroyed sensor on missileList; otherwise false.
     */
    static boolean overlapsSnapshot(Unit unit) {
        boolean blocked = true;
        for (Unit other = unitList; other != null; other = other.next) {
            if (other != unit && !other.destroyed && pairCost(0, unit, other) == 0) {
                return blocked;
            }
        }
        for (Unit other = turretList; other != null; other = other.next) {
            if (other != unit) {
                pairCostOf(0, unit, other);
            }
        }
        for (Unit other = missileList; other != null; other = other.next) {
            if (other != unit && sensorCost(0, unit, other) == 1) {
                return blocked;
            }
        }
        return false;
    }

    /**
     * Turns heading and speed into velocity, the displacement for the next time units: heading ×
     * speedMag in 14 bits, times time, shifted right by 10. For example heading (16384, 0),
     * speedMag 32768 and time 512 give velocity (16384, 0). While a timer runs, the speed is a
     * third and the timer may pocket the ball, release it or count down. The ball's orientation is
     * then rolled by the distance covered.
     */
    private void integrate(int time) {
        if (timer == 0) {
            velocity[0] = (int) ((long) position[0] * speedMag >> 14) * time >> 10;
            velocity[1] = (int) ((long) position[1] * speedMag >> 14) * time >> 10;
        } else {
            // The division by 3 is an integer division of the 14-bit speed, done before scaling by
            // time.
            velocity[0] = (int) ((long) position[0] * speedMag >> 14) / 3 * time >> 10;
            velocity[1] = (int) ((long) position[1] * speedMag >> 14) / 3 * time >> 10;
            // A homing ball that reaches its pendingTarget within this step is pocketed at once;
            // the return also skips the rolling below.
            if (pendingTarget != null && pairCostOf(time, this, pendingTarget) <= time) {
                BillingLog.onCollision(this, pendingTarget);
                lockToTarget(this, pendingTarget);
                destroyed = true;
                timer = 0;
                pendingTarget = null;
                return;
            }
            // The timer runs out within this step.
            if (timer <= time) {
                if (pendingTarget != null) {
                    BillingLog.onCollision(this, pendingTarget);
                    lockToTarget(this, pendingTarget);
                    destroyed = true;
                    timer = 0;
                    pendingTarget = null;
                    return;
                }
                // free stays 1 only if the ball is clear of every sensor and every other ball.
                // Otherwise timer is set to 1, so the check repeats next step.
                Unit sensor = missileList;
                int free;
                while (true) {
                    if (sensor == null) {
                        free = 1;
                        break;
                    }
                    if (sensorCost(0, this, sensor) == 1) {
                        timer = 1;
                        free = 0;
                        break;
                    }
                    sensor = sensor.next;
                }
                // A live ball, which has a snapshot, tests the live balls. A snapshot copy, whose
                // snapshot is null, tests the copies on unitList.
                Unit other = rootUnits;
                if (snapshot == null) {
                    other = unitList;
                }
                for (; other != null; other = other.next) {
                    if (this != other && pairCost(0, this, other) == 0) {
                        timer = 1;
                        free = 0;
                        break;
                    }
                }
                // Released from the timer: the ball may now be pocketed where it sits, taken off
                // the table, or slowed.
                if (free != 0) {
                    timer = 0;
                    timerMax = 0;
                    if (!BillingLog.replayMode) {
                        BillingLog.playSound(17, 4);
                    }
                    attackTarget = null;
                    for (Unit pocket = turretList; pocket != null; pocket = pocket.next) {
                        // timer was just set to 0, so pairCostOf makes a plain overlap test
                        // against each pocket.
                        if (pairCostOf(timer, this, pocket) == 0) {
                            BillingLog.onCollision(this, pocket);
                            lockToTarget(this, pocket);
                            destroyed = true;
                            break;
                        }
                    }
                    // Outside these coordinate limits the ball is removed: stopped, destroyed, and
                    // marked arrived and dying so update does not animate a pocket drop. Otherwise
                    // it stays on the table and its speed is halved.
                    if (!destroyed && (posX - GameConfig.ballRadius <= 2015232 || posX + GameConfig.ballRadius >= 6684672
                            || -posY - GameConfig.ballRadius <= 2015232 || -posY + GameConfig.ballRadius >= 11091968)) {
                        speedMag = 0;
                        BillingLog.onCollision(BillingLog.cueBall, freeList128);
                        destroyed = true;
                        arrived = true;
                        this.dying = true;
                    } else if (!destroyed) {
                        BillingLog.onCollision(BillingLog.cueBall, freeList256);
                        speedMag >>= 1;
                    }
                }
            } else {
                // The timer has not run out; it is reduced by this step's time.
                timer -= time;
            }
        }
        // Roll the ball's orientation along its displacement.
        int axisX = -velocity[0];
        int axisY = velocity[1];
        int len = BillingLog.distance(axisX, axisY);
        if (len > 0) {
            // 536870912 / len, rounded, is 2^28 / len, the 14-bit reciprocal that turns the axis
            // into a unit vector. The angle is the displacement length divided by 875007 in 14
            // bits, negated.
            int inverse = (int) (536870912L / len + 1L) >> 1;
            Motion rotation = Motion.rotation((int) ((long) axisX * inverse + 8192L >> 14), (int) ((long) axisY * inverse + 8192L >> 14), 0,
                    -((int) (((long) len << 14 << 1) / 875007L + 1L) >> 1));
            rotation.compute();
            motion.multiply(rotation);
        }
    }

    // Keeps the seven earliest contacts sorted by time.
    private static void insertSorted(int cost, Unit first, Unit second) {
        // When the queue is not full, index starts at the last used slot.
        int index = pairCount - 1;
        // When the queue is full, the first overflow sets pairLimit to 7. A contact no earlier
        // than the last slot is dropped; otherwise the shift starts one slot lower, so the last
        // entry is overwritten.
        if (pairCount == 7) {
            if (pairLimit == -1) {
                pairLimit = 7;
            }
            if (cost >= sortedTimes[index]) {
                return;
            }
            index--;
        }
        // Insertion-sort step. The strict < places a new contact after existing ones with the same
        // time, so inserting 9 into [5, 9, 12] moves 12 up and stores 9 at index 2, giving [5, 9,
        // 9, 12].
        for (; index >= 0 && cost < sortedTimes[index]; index--) {
            sortedTimes[index + 1] = sortedTimes[index];
            sortedPairs[index + 1][0] = sortedPairs[index][0];
            sortedPairs[index + 1][1] = sortedPairs[index][1];
        }
        index++;
        sortedTimes[index] = cost;
        sortedPairs[index][0] = first;
        sortedPairs[index][1] = second;
        // A full queue stays at 7 because one entry was discarded.
        if (pairCount < 7) {
            pairCount++;
        }
    }

    /**
     * Cushion response. It reflects the ball's velocity about the segment normal in prevPos, adds
     * the stored spin as a sideways component, scales the result by a loss that grows with how
     * squarely the ball hits, and stores it back as heading and speed.
     */
    static void dampen(Unit unit, Unit cushion) {
        if (unit.speedMag != 0) {
            int[] spinVector = new int[2];
            int[] normal = new int[2];
            // position is turned into the velocity vector in place; the heading is restored only
            // by the normalisation at the end.
            FixedMath.scale(unit.position, unit.speedMag);
            int[] motionVector = unit.position;
            spinVector[0] = cushion.position[0];
            spinVector[1] = cushion.position[1];
            normal[0] = cushion.prevPos[0];
            normal[1] = cushion.prevPos[1];
            int approach = FixedMath.dot(motionVector, normal);
            // approach / speedMag is the cosine of the angle of incidence in 14 bits, and loss is
            // that times cushionLoss. A head-on hit loses the full cushionLoss and a grazing one
            // almost nothing.
            int loss = (int) ((long) (int) (((long) approach << 28) / unit.speedMag >> 14) * GameConfig.cushionLoss >> 14);
            int keep = FixedMath.ONE - loss;
            FixedMath.scale(normal, -(approach << 1));
            FixedMath.add(motionVector, normal);
            spinVector[0] = motionVector[0];
            spinVector[1] = motionVector[1];
            // Spin is added along the perpendicular of the reflected velocity, scaled by spin, and
            // then used up.
            FixedMath.perp(spinVector);
            FixedMath.scale(spinVector, unit.spin);
            FixedMath.add(motionVector, spinVector);
            unit.spin = 0;
            FixedMath.scale(motionVector, keep);
            // Speed becomes the length of the new vector, and the heading is normalised again
            // unless the speed is zero.
            unit.speedMag = FixedMath.length(motionVector);
            if (unit.speedMag != 0) {
                FixedMath.div(motionVector, unit.speedMag);
            }
        }
    }

    /**
     * Same test as overlapsSnapshot, but against the live balls on rootUnits.
     */
    static boolean overlapsAny(Unit unit) {
        boolean blocked = true;
        for (Unit other = rootUnits; other != null; other = other.next) {
            if (other != unit && !other.destroyed && pairCost(0, unit, other) == 0) {
                return blocked;
            }
        }
        for (Unit other = turretList; other != null; other = other.next) {
            if (other != unit) {
                pairCostOf(0, unit, other);
            }
        }
        for (Unit other = missileList; other != null; other = other.next) {
            if (other != unit && sensorCost(0, unit, other) == 1) {
                return blocked;
            }
        }
        return false;
    }

    /**
     * Treats the motion as friction·t²/2 + speed·t = distance. The roots are t = (−speed ± root) /
     * friction, with root = √(speed² + 2·friction·distance); the << 15 >> 14 doubles the product.
     */
    static int clampSpeed(int speed, int distance) {
        int friction = GameConfig.rollingFriction;
        int root = FixedMath.sqrt((int) ((long) speed * speed >> 14) + (int) ((long) (int) ((long) friction * distance >> 14) << 15 >> 14));
        int firstRoot = (int) (((long) (-speed + root) << 28) / friction >> 14);
        int secondRoot = (int) (((long) (-speed - root) << 28) / friction >> 14);
        // Returns speed plus friction times the first root if that root is non-negative, otherwise
        // the second root, shifted right by 8 first. Returns 0 when both roots are negative.
        return firstRoot < 0 && secondRoot < 0 ? 0 : (int) ((long) ((firstRoot >= 0 ? firstRoot : secondRoot) >> 8) * friction >> 14) + speed;
    }

    /**
     * Contact time of a ball with a pocket, treated as a circle of pocketRadiusSq around the
     * pocket's centre that the ball's centre must enter; only the ball moves.
     */
    private static int pairCostOf(int time, Unit unit, Unit pocket) {
        int result = 0;
        int[] delta = {pocket.posX - unit.posX, pocket.posY - unit.posY};
        int distSq = FixedMath.lengthSq(delta);
        // With time 0 the result is 0 when the centre is already inside the circle, otherwise no
        // contact.
        if (time == 0) {
            if (distSq < GameConfig.pocketRadiusSq) {
                return result;
            }
        } else {
            int[] step = unit.velocity;
            int stepSq = FixedMath.lengthSq(step);
            // Quick reject, as for walls: the pocket is out of reach if its squared distance minus
            // the squared radius exceeds the squared step.
            if (distSq - GameConfig.pocketRadiusSq <= stepSq) {
                int[] dir = {step[0], step[1]};
                int stepLen = FixedMath.sqrt(stepSq);
                // With a zero step, dir stays zero, along is 0 and there is no contact.
                if (stepLen != 0) {
                    FixedMath.div(dir, stepLen);
                }
                int along = FixedMath.dot(dir, delta);
                if (along > 0) {
                    int offsetSq = distSq - (int) ((long) along * along >> 14);
                    if (offsetSq <= GameConfig.pocketRadiusSq) {
                        int travel = along - FixedMath.sqrt(GameConfig.pocketRadiusSq - offsetSq);
                        if (travel <= stepLen) {
                            result = (int) (((long) travel << 28) / stepLen >> 14) * time >> 14;
                            if (result < 0) {
                                result = 1;
                            }
                            return result;
                        }
                    }
                }
            }
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Copies each live ball's state into its snapshot. For kind 1 the array contents are copied
     * element by element into the snapshot's own arrays. Every unit on rootUnits must still have
     * its snapshot, and motion is not copied.
     */
    static void syncCopies() {
        for (Unit unit = rootUnits; unit != null; unit = unit.next) {
            Unit copy = unit.snapshot;
            copy.animState = unit.animState;
            copy.animFrame = unit.animFrame;
            copy.drawX = unit.drawX;
            copy.drawY = unit.drawY;
            copy.state = unit.state;
            copy.landed = unit.landed;
            copy.animState = unit.animState;
            copy.animFrame = unit.animFrame;
            copy.state = unit.state;
            copy.layer = unit.layer;
            copy.parent = unit.parent;
            copy.dying = unit.dying;
            copy.paused = unit.paused;
            copy.kind = unit.kind;
            copy.posX = unit.posX;
            copy.posY = unit.posY;
            switch (copy.kind) {
                case 1:
                    copy.speedMag = unit.speedMag;
                    copy.position[0] = unit.position[0];
                    copy.position[1] = unit.position[1];
                    copy.destroyed = unit.destroyed;
                    copy.timer = unit.timer;
                    copy.timerMax = unit.timerMax;
                    copy.spin = unit.spin;
                    copy.attackTarget = unit.attackTarget;
                    copy.velocity[0] = unit.velocity[0];
                    copy.velocity[1] = unit.velocity[1];
                    copy.force[0] = unit.force[0];
                    copy.force[1] = unit.force[1];
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Applies the velocity that integrate computed for the same time, then updates speed and force
     * for the next step.
     */
    private void move(int time) {
        posX += velocity[0];
        posY += velocity[1];
        // step is time/1024 in 14 bits; time 1024 gives 16384.
        int step = time << 14 >> 10;
        // Rolling friction slows the ball only when no timer runs. Below FixedMath.ONE the ball
        // stops and its velocity is cleared.
        if (speedMag != 0 && timer == 0) {
            speedMag -= (int) ((long) GameConfig.rollingFriction * step >> 14);
            if (speedMag < FixedMath.ONE) {
                speedMag = 0;
                velocity[0] = 0;
                velocity[1] = 0;
            }
        }
        // The force shrinks toward zero by spinFriction per unit of step. It is zeroed, not
        // reversed, when the decay would exceed its length.
        if (force[0] != 0 || force[1] != 0) {
            int forceLen = FixedMath.length(force);
            if (forceLen != 0) {
                int[] decay = {-force[0], -force[1]};
                FixedMath.div(decay, forceLen);
                int amount = (int) ((long) GameConfig.spinFriction * step >> 14);
                FixedMath.scale(decay, amount);
                if (amount > forceLen) {
                    force[0] = 0;
                    force[1] = 0;
                } else {
                    FixedMath.add(force, decay);
                }
            } else {
                force[0] = 0;
                force[1] = 0;
            }
            // The remaining force, scaled by step, is added to the velocity vector, and speed and
            // heading are recomputed from the sum. This affects only the next integrate.
            int[] push = {force[0], force[1]};
            FixedMath.scale(push, step);
            FixedMath.scale(position, speedMag);
            FixedMath.add(position, push);
            speedMag = FixedMath.length(position);
            if (speedMag != 0) {
                FixedMath.div(position, speedMag);
            }
        }
    }

    /**
     * Response to a collision between two balls: an optional precise separation, an exchange of
     * velocity along the line between the centres, optional damping, the damaged and boosted
     * effects, then normalisation and a speed cap.
     */
    private static void resolveCollision(Unit first, Unit second) {
        // With preciseCollisions on, both balls are first stepped back along their own velocities
        // until they are one diameter apart, and the new velocities are damped by collisionDamping
        // afterwards.
        if (BillingLog.preciseCollisions) {
            int diameter = GameConfig.ballDiameter;
            int diameterSq = GameConfig.ballDiameterSq;
            int error = BillingLog.distance(second.posX - first.posX, second.posY - first.posY) - diameter;
            if ((error < 0 ? -error : error) > 2) {
                long dx = second.posX - first.posX;
                long dy = second.posY - first.posY;
                long firstVx = (long) first.position[0] * first.speedMag + 8192L >> 14;
                long firstVy = (long) first.position[1] * first.speedMag + 8192L >> 14;
                long secondVx = (long) second.position[0] * second.speedMag + 8192L >> 14;
                long secondVy = (long) second.position[1] * second.speedMag + 8192L >> 14;
                long sumX = firstVx - secondVx;
                long sumY = firstVy - secondVy;
                long dxSq = dx * dx + 8192L >> 14;
                long dySq = dy * dy + 8192L >> 14;
                long sumXSq = sumX * sumX + 8192L >> 14;
                long sumYSq = sumY * sumY + 8192L >> 14;
                long sumSq = sumXSq + sumYSq;
                if (sumSq > 2L) {
                    // Same quadratic as pushApart, but with the relative velocity of both balls.
                    long root = BillingLog.sqrtLong((diameterSq * sumSq + 8192L >> 14) - (dxSq * sumYSq + 8192L >> 14)
                            + 2L * (((sumX * sumY + 8192L >> 14) * dx + 8192L >> 14) * dy + 8192L >> 14)
                            - (sumXSq * dySq + 8192L >> 14));
                    long proj = (dy * sumY + 8192L >> 14) + (dx * sumX + 8192L >> 14);
                    long backFirst = (root + proj << 14 << 1) / sumSq + 1L >> 1;
                    long backSecond = (root - proj << 14 << 1) / sumSq + 1L >> 1;
                    if ((backSecond < 0L ? -backSecond : backSecond) >= (backFirst < 0L ? -backFirst : backFirst)) {
                        backSecond = backFirst;
                    }
                    int firstX = first.posX - (int) (firstVx * backSecond + 8192L >> 14);
                    int firstY = first.posY - (int) (firstVy * backSecond + 8192L >> 14);
                    int secondX = second.posX - (int) (secondVx * backSecond + 8192L >> 14);
                    int secondY = second.posY - (int) (backSecond * secondVy + 8192L >> 14);
                    int newError = BillingLog.distance(secondX - firstX, secondY - firstY) - diameter;
                    // The stepped-back positions are used only if they bring the distance closer
                    // to one diameter.
                    if ((newError < 0 ? -newError : newError) < (error < 0 ? -error : error)) {
                        first.posX = firstX;
                        first.posY = firstY;
                        second.posX = secondX;
                        second.posY = secondY;
                    }
                }
            }
        }
        // Equal-mass elastic exchange: the difference of the two velocities along the line between
        // the centres moves from first to second. For example, first moving 16384 along that line
        // with second at rest gives an exchange of 16384, so first stops along the line and second
        // takes the speed.
        int[] impulse = new int[2];
        int[] normal = new int[2];
        FixedMath.scale(first.position, first.speedMag);
        FixedMath.scale(second.position, second.speedMag);
        // The position arrays become velocity vectors in place and are normalised back into
        // headings below.
        int[] firstVelocity = first.position;
        int[] secondVelocity = second.position;
        normal[0] = second.posX - first.posX;
        normal[1] = second.posY - first.posY;
        FixedMath.normalize(normal);
        int exchange = FixedMath.dot(normal, firstVelocity) - FixedMath.dot(normal, secondVelocity);
        impulse[0] = normal[0];
        impulse[1] = normal[1];
        FixedMath.scale(impulse, exchange);
        FixedMath.sub(firstVelocity, impulse);
        FixedMath.add(secondVelocity, impulse);
        if (BillingLog.preciseCollisions) {
            FixedMath.scale(firstVelocity, GameConfig.collisionDamping);
            FixedMath.scale(secondVelocity, GameConfig.collisionDamping);
        }
        // A damaged ball makes the other ball start homing and loses its own flag. Otherwise a
        // boosted ball has the other's velocity scaled by 65536 through FixedMath.scale. Only the
        // first case that matches applies.
        if (first.damaged) {
            // startHoming overwrites the other ball's position array with twice its offset to the
            // target. The length and heading computed below therefore come from that offset, not
            // from the collision.
            second.startHoming();
            first.damaged = false;
        } else if (second.damaged) {
            first.startHoming();
            second.damaged = false;
        } else if (first.boosted) {
            FixedMath.scale(secondVelocity, 65536);
        } else if (second.boosted) {
            FixedMath.scale(firstVelocity, 65536);
        }
        first.speedMag = FixedMath.length(firstVelocity);
        if (first.speedMag != 0) {
            FixedMath.div(firstVelocity, first.speedMag);
        }
        // Speed is capped at 14745600 unless the ball is homing.
        if (first.speedMag > 14745600 && first.pendingTarget == null) {
            first.speedMag = 14745600;
        }
        int firstSpeed = first.speedMag;
        second.speedMag = FixedMath.length(secondVelocity);
        if (second.speedMag != 0) {
            FixedMath.div(secondVelocity, second.speedMag);
        }
        if (second.speedMag > 14745600 && second.pendingTarget == null) {
            second.speedMag = 14745600;
        }
        int secondSpeed = second.speedMag;
    }

    /**
     * Contact time of a ball with a sensor, a circle of radius 163840 plus one ball radius around
     * the sensor. A destroyed sensor never triggers, and a ball already inside returns 1, not 0,
     * at any time.
     */
    private static int sensorCost(int time, Unit unit, Unit sensor) {
        int cost;
        if (sensor.destroyed) {
            cost = Integer.MAX_VALUE;
        } else {
            int dx = sensor.posX - unit.posX;
            int dy = sensor.posY - unit.posY;
            int reach = 163840 + GameConfig.ballRadius;
            int reachSq = (int) ((long) reach * reach + 8192L >> 14);
            if (FixedMath.squaredLength(dx, dy) < reachSq) {
                cost = 1;
            } else {
                // The heading gives the direction, while stepLen is the length of this step's
                // velocity. along must lie between 0 and stepLen + reach.
                int dirX = unit.position[0];
                int dirY = unit.position[1];
                int stepLen = BillingLog.distance(unit.velocity[0], unit.velocity[1]);
                int along = (int) ((long) dirX * dx + 8192L >> 14) + (int) ((long) dirY * dy + 8192L >> 14);
                if (along >= 0 && stepLen != 0 && along <= stepLen + reach) {
                    // side is the sensor's distance from the path, taken from the cross product of
                    // heading and offset.
                    int side = (int) ((long) dirY * dx + 8192L >> 14) + (int) ((long) dirX * -dy + 8192L >> 14);
                    if (side < 0) {
                        side = -side;
                    }
                    if (side > reach) {
                        cost = Integer.MAX_VALUE;
                    } else {
                        int travel = along - BillingLog.sqrtFixed(reachSq - (int) ((long) side * side + 8192L >> 14));
                        if (travel > stepLen) {
                            cost = Integer.MAX_VALUE;
                        } else {
                            // The rounded fraction travel/stepLen, scaled by time.
                            cost = ((int) (((long) travel << 14 << 1) / stepLen + 1L) >> 1) * time + 8192 >> 14;
                            if (cost < 0) {
                                cost = 1;
                            }
                        }
                    }
                } else {
                    cost = Integer.MAX_VALUE;
                }
            }
        }
        return cost;
    }

    /**
     * Empties the contact queue and lets the next findBestPair consider every layer. pairLimit -1
     * turns off the overflow countdown.
     */
    private static void resetPairs() {
        activeMask = -1;
        pairCount = 0;
        pairLimit = -1;
    }

    /**
     * Pockets a ball. Its planar velocity goes into accelX/accelY for the drop in update; heading,
     * speed, force and vertical speed are cleared, and it is marked destroyed and deployed with
     * target as attackTarget.
     */
    private static void lockToTarget(Unit unit, Unit target) {
        int index = 0;
        unit.force[0] = 0;
        unit.force[1] = 0;
        unit.attackTarget = target;
        unit.destroyed = true;
        int dirX = unit.position[0];
        unit.accelX = (int) ((long) unit.speedMag * dirX + 8192L >> 14);
        int dirY = unit.position[1];
        unit.accelY = (int) ((long) unit.speedMag * dirY + 8192L >> 14);
        unit.speed = 0;
        unit.deployed = true;
        unit.speedMag = 0;
        unit.position[0] = 0;
        unit.position[1] = 0;
        // Outside replay mode, and when currentPlayer is not 1, it records the first pocket used
        // in the shot, whether a different pocket was also used, and the pocket's slot in
        // pocketHits.
        if (!BillingLog.replayMode && BillingLog.currentPlayer != 1) {
            if (BillingLog.firstPocket == null) {
                BillingLog.firstPocket = target;
            } else if (BillingLog.firstPocket != target) {
                BillingLog.multiplePockets = true;
            }
            for (; index < BillingLog.pockets.length; index++) {
                if (BillingLog.pockets[index] == target) {
                    BillingLog.pocketHits[index] = 1;
                    return;
                }
            }
            return;
        }
    }

    /**
     * Puts the ball on a 1500 timer with timerMax 500 and aims it at pendingTarget. In gameMode 5
     * the target is the current player's pocket; otherwise it is the turretList unit nearest the
     * ball. The heading becomes twice the offset to the target rather than a unit vector, and
     * resolveCollision, the only caller here, normalises it right after.
     */
    private void startHoming() {
        timer = 1500;
        timerMax = timer / 3;
        pendingTarget = null;
        if (BillingLog.gameMode == 5) {
            pendingTarget = BillingLog.currentPlayer == 0 ? BillingLog.playerOnePocket : BillingLog.playerTwoPocket;
        } else {
            int nearest = Integer.MAX_VALUE;
            Unit pocket = turretList;
            // Nearest-pocket scan. Only a strictly closer pocket replaces the current one, so the
            // earliest in the list wins ties.
            while (pocket != null) {
                int dist = BillingLog.distance(posX - pocket.posX, posY - pocket.posY);
                if (dist < nearest) {
                    pendingTarget = pocket;
                } else {
                    dist = nearest;
                }
                pocket = pocket.next;
                nearest = dist;
            }
        }
        int dx = pendingTarget.posX - posX;
        int dy = pendingTarget.posY - posY;
        position[0] = dx << 1;
        position[1] = dy << 1;
    }

    /**
     * Response to a kind 16 obstacle treated as a point. The ball is moved back to one radius from
     * it, its velocity is reflected about the line between the centres, and the same cushionLoss
     * scaling as in dampen is applied, without spin.
     */
    private static void applyDrag(Unit unit, Unit post) {
        if (unit.speedMag != 0) {
            pushApart(unit, post, GameConfig.ballRadius);
            // The normal points from the ball to the obstacle, so approach is positive for a ball
            // moving toward it.
            int[] normal = {post.posX - unit.posX, post.posY - unit.posY};
            FixedMath.normalize(normal);
            FixedMath.scale(unit.position, unit.speedMag);
            int approach = FixedMath.dot(normal, unit.position);
            FixedMath.scale(normal, -(approach << 1));
            FixedMath.add(unit.position, normal);
            int loss = (int) ((long) (int) (((long) approach << 28) / unit.speedMag >> 14) * GameConfig.cushionLoss >> 14);
            int keep = FixedMath.ONE - loss;
            FixedMath.scale(unit.position, keep);
            unit.speedMag = FixedMath.length(unit.position);
            if (unit.speedMag != 0) {
                FixedMath.div(unit.position, unit.speedMag);
            }
        }
    }

    /**
     * Per-frame update. For balls it drives the cue ball's homing-timer animation, the pocket drop
     * of destroyed balls, or the idle and rolling animState, then maps the location to the screen.
     * Layers 27 and 25 get only screen coordinates, layer 66 follows BillingLog.placementBall and
     * may move it to its boundsMin, and kind 512 animates the cue along the aim direction.
     */
    public final void update() {
        if (this == BillingLog.cueBall) {
            int remaining = timer;
        }
        if (this.kind == 1) {
            // Labelled block, so the drop code can jump straight to the screen mapping once a ball
            // has rolled away from its pocket.
            physics: {
                if (timer > 0 && this == BillingLog.cueBall) {
                    if (animFrame == 1) {
                        animFrame = 2;
                    }
                    // animState is 28 while the timer lies between timerMax and twice timerMax,
                    // and 27 otherwise; with timer 1500 and timerMax 500, that means 28 from 1000
                    // down to 501.
                    if (timer <= timerMax << 1 && timer > timerMax) {
                        animState = 28;
                    } else {
                        animState = 27;
                    }
                    if (BillingLog.gameState == 550 && BillingLog.playerGroups[BillingLog.currentPlayer] == -1 && !destroyed
                            && !BillingLog.aimBall.destroyed && (BillingLog.gameMode == 0 || BillingLog.gameMode == 0)) {
                        FixedMath.lengthSq(new int[]{this.posX - BillingLog.aimBall.posX, this.posY - BillingLog.aimBall.posY});
                        int threshold = GameConfig.ballDiameterSq;
                    }
                } else if (destroyed) {
                    // The drop animation runs only for pocketed balls that are not already dying
                    // or arrived; a flag can skip it and mark the ball dying at once.
                    if (!this.dying && !arrived) {
                        if (BillingLog.skipPocketAnimation) {
                            this.dying = true;
                        } else {
                            // Ball falling into its pocket, simulated relative to the pocket centre.
                            int frame = BillingLog.frameTime;
                            // dt is the frame time, capped at 120, divided by 1000 in 14 bits; 50
                            // gives 50·16384/1000 = 819.
                            int dt = ((frame >= 120 ? 120 : frame) << 14) / 1000;
                            int relX = this.posX - attackTarget.posX;
                            int relY = this.posY - attackTarget.posY;
                            int relDist = BillingLog.distance(relX, relY);
                            // holeRadius is how far the ball's centre may move from the pocket's
                            // centre inside the 294912 opening.
                            int holeRadius = 294912 - GameConfig.ballRadius;
                            // dropX/dropY is a unit direction from the pocket toward a fixed table
                            // point.
                            int exitX = 4358144 - attackTarget.posX;
                            int exitY = -6553600 - attackTarget.posY;
                            int exitDist = BillingLog.distance(exitX, exitY);
                            int dropX = (int) (((long) exitX << 14 << 1) / exitDist + 1L) >> 1;
                            int dropY = (int) (((long) exitY << 14 << 1) / exitDist + 1L) >> 1;
                            int sidePocket;
                            // For pockets other than pockets[2] and pockets[3], the drop direction
                            // is replaced by a diagonal with equal-magnitude components and the
                            // original signs.
                            if (attackTarget != BillingLog.pockets[2] && attackTarget != BillingLog.pockets[3]) {
                                sidePocket = 0;
                            } else {
                                sidePocket = 1;
                            }
                            if (sidePocket == 0) {
                                dropX = BillingLog.sqrtFixed(32768) / 2 * (dropX < 0 ? -1 : 1);
                                dropY = (dropY < 0 ? -1 : 1) * (BillingLog.sqrtFixed(32768) / 2);
                            }
                            // While the ball is at table level (altitude below 0) and outside
                            // holeRadius, a spring proportional to its depth inside the 294912
                            // opening pulls its planar velocity toward the centre.
                            if (this.altitude < 0 && relDist > holeRadius) {
                                int normX = (int) (((long) relX << 14 << 1) / relDist + 1L) >> 1;
                                int normY = (int) (((long) relY << 14 << 1) / relDist + 1L) >> 1;
                                int overlap = 294912 - relDist;
                                int pull = (int) ((overlap <= 0 ? 0 : overlap) * 2457600L + 8192L >> 14);
                                int accel = -((int) (((long) pull << 14 << 1) / GameConfig.ballRadius + 1L) >> 1);
                                this.accelX += (int) ((long) (int) ((long) normX * accel + 8192L >> 14) * dt + 8192L >> 14);
                                this.accelY = (int) ((long) (int) ((long) normY * accel + 8192L >> 14) * dt + 8192L >> 14)
                                        + this.accelY;
                            } else {
                                // A ball that is no longer deployed and has rolled more than four
                                // radii past the opening is finished: dying is set and the drop
                                // code is left.
                                if (!deployed && relDist > 294912 + GameConfig.ballRadius * 4) {
                                    this.dying = true;
                                    break physics;
                                }
                                // A deployed ball gains vertical speed at a constant rate each
                                // frame.
                                if (deployed) {
                                    this.speed += (int) (2457600L * dt + 8192L >> 14);
                                }
                            }
                            int holeRadiusSq = (int) ((long) holeRadius * holeRadius + 8192L >> 14);
                            int slice;
                            // Sub-steps the frame so that each crossing of the hole circle and
                            // each landing is handled at its exact moment.
                            for (int elapsed = 0; elapsed < dt; elapsed += slice) {
                                int bounce = 0;
                                int landing;
                                if (deployed) {
                                    // Solves |rel + a·t|² = holeRadius² for t. exitTime is the
                                    // smaller root and slice the larger; whichever root falls
                                    // first inside the remaining time ends this slice with a
                                    // bounce.
                                    long velSqX = (long) this.accelX * this.accelX + 8192L >> 14;
                                    long velSq = ((long) this.accelY * this.accelY + 8192L >> 14) + velSqX;
                                    long projX = (long) relX * this.accelX + 8192L >> 14;
                                    long proj = ((long) relY * this.accelY + 8192L >> 14) + projX;
                                    long disc = (proj * proj + 8192L >> 14) - ((((long) relX * relX + 8192L >> 14)
                                            + ((long) relY * relY + 8192L >> 14) - holeRadiusSq) * velSq + 8192L >> 14);
                                    if (disc >= 0L && velSq != 0L) {
                                        int exitTime = (int) ((-proj - BillingLog.sqrtLong(disc) << 14 << 1) / velSq + 1L >> 1);
                                        slice = (int) ((-proj + BillingLog.sqrtLong(disc) << 14 << 1) / velSq + 1L >> 1);
                                        // If neither root falls inside the remaining time, or the
                                        // discriminant is negative, the whole remainder is one
                                        // slice with no bounce.
                                        if (exitTime > 0 && exitTime <= dt - elapsed) {
                                            if (slice >= exitTime || slice <= 0) {
                                                slice = exitTime;
                                            }
                                            bounce = 1;
                                        } else if (slice > 0 && slice <= dt - elapsed) {
                                            bounce = 1;
                                        } else {
                                            slice = dt - elapsed;
                                            bounce = 0;
                                        }
                                    } else {
                                        slice = dt - elapsed;
                                        bounce = 0;
                                    }
                                    // landTime is when altitude would reach restAltitude at the
                                    // current speed. If it comes first, the slice ends there as a
                                    // landing instead of a bounce, and a landTime of 0 means the
                                    // ball has already landed, so the drop stops.
                                    if (this.speed > 0) {
                                        int landTime = (int) (((long) (restAltitude - this.altitude) << 14 << 1) / this.speed + 1L) >> 1;
                                        if (landTime < slice && landTime > 0) {
                                            bounce = 0;
                                            landing = 1;
                                            slice = landTime;
                                        } else if (landTime == slice) {
                                            landing = 1;
                                        } else {
                                            if (landTime == 0) {
                                                deployed = false;
                                                this.speed = 0;
                                                this.altitude = restAltitude;
                                            }
                                            landing = 0;
                                        }
                                    } else {
                                        landing = 0;
                                    }
                                } else {
                                    slice = dt - elapsed;
                                    landing = 0;
                                }
                                // Advances the position relative to the pocket and rolls the ball
                                // the same way integrate does.
                                relX += (int) ((long) this.accelX * slice + 8192L >> 14);
                                relY += (int) ((long) this.accelY * slice + 8192L >> 14);
                                int newDist = BillingLog.distance(relX, relY);
                                int rollX = -(int) ((long) slice * this.accelX + 8192L >> 14);
                                int rollY = (int) ((long) slice * this.accelY + 8192L >> 14);
                                int rollLen = BillingLog.distance(rollX, rollY);
                                if (rollLen > 0) {
                                    int inverse = (int) (536870912L / rollLen + 1L) >> 1;
                                    Motion rotation = Motion.rotation((int) ((long) rollX * inverse + 8192L >> 14),
                                            (int) ((long) rollY * inverse + 8192L >> 14), 0,
                                            -((int) (((long) rollLen << 14 << 1) / 875007L + 1L) >> 1));
                                    rotation.compute();
                                    motion.multiply(rotation);
                                }
                                // Not deployed: the velocity is pushed along the drop direction.
                                // Outside the hole, a ball moving against that direction bounces,
                                // and one too far to the side has its sideways component
                                // reflected.
                                if (!deployed) {
                                    this.accelX += (int) ((long) slice * (int) (dropX * 614400L + 8192L >> 14) + 8192L >> 14);
                                    this.accelY += (int) ((long) slice * (int) (dropY * 614400L + 8192L >> 14) + 8192L >> 14);
                                    if (newDist > holeRadius) {
                                        if ((int) ((long) this.accelX * dropX + 8192L >> 14)
                                                + (int) ((long) this.accelY * dropY + 8192L >> 14) < 0) {
                                            bounce = 1;
                                        } else {
                                            int lateral = (int) ((long) dropX * relY + 8192L >> 14)
                                                    - (int) ((long) dropY * relX + 8192L >> 14);
                                            if (lateral < 0) {
                                                lateral = -lateral;
                                            }
                                            // sideSpeed is the velocity across the drop direction;
                                            // subtracting it twice mirrors it.
                                            if (lateral > holeRadius) {
                                                int sideSpeed = -(int) ((long) dropX * this.accelY + 8192L >> 14)
                                                        + (int) ((long) dropY * this.accelX + 8192L >> 14);
                                                this.accelX -= (int) ((long) sideSpeed * dropY + 8192L >> 14) * 2;
                                                this.accelY = (int) ((long) sideSpeed * dropX + 8192L >> 14) * 2 + this.accelY;
                                            }
                                        }
                                    }
                                } else {
                                    // Deployed and outside the hole circle. At table level the
                                    // position is pulled back onto the rim or into a sideways
                                    // band, with the correction added to the velocity over dt, and
                                    // the vertical speed is capped so the ball does not sink into
                                    // the rim. A bounce follows in every case.
                                    if (newDist > holeRadius) {
                                        int clamped = 0;
                                        if (this.altitude < 0) {
                                            int forward = (int) ((long) relX * dropX + 8192L >> 14)
                                                    + (int) ((long) relY * dropY + 8192L >> 14);
                                            if (sidePocket != 0) {
                                                if (forward < 0) {
                                                    // Behind the drop direction, rel is scaled back onto
                                                    // the hole circle at holeRadius.
                                                    int edgeX = (int) (((long) (int) ((long) relX * holeRadius + 8192L >> 14) << 14
                                                            << 1) / newDist + 1L) >> 1;
                                                    int edgeY = (int) (((long) (int) ((long) relY * holeRadius + 8192L >> 14) << 14
                                                            << 1) / newDist + 1L) >> 1;
                                                    int oldAccelX = this.accelX;
                                                    this.accelX = ((int) (((long) (edgeX - relX) << 14 << 1) / dt + 1L) >> 1)
                                                            + oldAccelX;
                                                    int oldAccelY = this.accelY;
                                                    this.accelY = ((int) (((long) (edgeY - relY) << 14 << 1) / dt + 1L) >> 1)
                                                            + oldAccelY;
                                                    relY = edgeY;
                                                    relX = edgeX;
                                                } else {
                                                    // For pockets[2] and pockets[3], the allowed
                                                    // sideways band widens with how far forward the ball
                                                    // is, and only relY is clamped.
                                                    int across = (int) ((long) relX * dropY + 8192L >> 14)
                                                            - (int) ((long) relY * dropX + 8192L >> 14);
                                                    int radius = GameConfig.ballRadius;
                                                    int jitter = forward
                                                            + (int) ((long) (BillingLog.sqrtFixed(32768) - 32768) * radius + 8192L >> 14);
                                                    if (across > holeRadius + jitter) {
                                                        int limitY = (int) ((long) -dropX * (holeRadius + jitter) + 8192L >> 14);
                                                        this.accelY += (int) (((long) (limitY - relY) << 14 << 1) / dt + 1L) >> 1;
                                                        clamped = 1;
                                                        relY = limitY;
                                                    } else {
                                                        int limitY;
                                                        if (across < -holeRadius - jitter) {
                                                            limitY = (int) ((long) -dropX * (-holeRadius - jitter) + 8192L >> 14);
                                                            this.accelY += (int) (((long) (limitY - relY) << 14 << 1) / dt + 1L)
                                                                    >> 1;
                                                            clamped = 1;
                                                        } else {
                                                            limitY = relY;
                                                        }
                                                        relY = limitY;
                                                    }
                                                }
                                            } else if (forward < 0) {
                                                int edgeX = (int) (((long) (int) ((long) relX * holeRadius + 8192L >> 14) << 14 << 1)
                                                        / newDist + 1L) >> 1;
                                                int edgeY = (int) (((long) (int) ((long) relY * holeRadius + 8192L >> 14) << 14 << 1)
                                                        / newDist + 1L) >> 1;
                                                int oldAccelX = this.accelX;
                                                this.accelX = ((int) (((long) (edgeX - relX) << 14 << 1) / dt + 1L) >> 1) + oldAccelX;
                                                int oldAccelY = this.accelY;
                                                this.accelY = ((int) (((long) (edgeY - relY) << 14 << 1) / dt + 1L) >> 1) + oldAccelY;
                                                relY = edgeY;
                                                relX = edgeX;
                                            } else {
                                                // Other pockets clamp the sideways offset to
                                                // ±zoneLimit by moving the ball across the drop
                                                // direction.
                                                int across = (int) ((long) relX * dropY + 8192L >> 14)
                                                        - (int) ((long) relY * dropX + 8192L >> 14);
                                                if (across > zoneLimit) {
                                                    int excess = across - zoneLimit;
                                                    int newX = relX - (int) ((long) excess * dropY + 8192L >> 14);
                                                    int newY = (int) ((long) excess * dropX + 8192L >> 14) + relY;
                                                    int oldAccelX = this.accelX;
                                                    this.accelX = ((int) (((long) (newX - relX) << 14 << 1) / dt + 1L) >> 1)
                                                            + oldAccelX;
                                                    int oldAccelY = this.accelY;
                                                    this.accelY = ((int) (((long) (newY - relY) << 14 << 1) / dt + 1L) >> 1)
                                                            + oldAccelY;
                                                    relY = newY;
                                                    relX = newX;
                                                } else if (across < -zoneLimit) {
                                                    int excess = -(across + zoneLimit);
                                                    int newX = (int) ((long) excess * dropY + 8192L >> 14) + relX;
                                                    int newY = relY - (int) ((long) excess * dropX + 8192L >> 14);
                                                    int oldAccelX = this.accelX;
                                                    this.accelX = ((int) (((long) (newX - relX) << 14 << 1) / dt + 1L) >> 1)
                                                            + oldAccelX;
                                                    int oldAccelY = this.accelY;
                                                    this.accelY = ((int) (((long) (newY - relY) << 14 << 1) / dt + 1L) >> 1)
                                                            + oldAccelY;
                                                    relY = newY;
                                                    relX = newX;
                                                }
                                            }
                                            if (clamped == 0) {
                                                // The rim surface under the ball is a circle of ball
                                                // radius around the rim edge, at height −√(r² −
                                                // depthGap²). limit is the vertical speed that would
                                                // reach that height in this slice.
                                                int depthGap = 294912 - newDist;
                                                int heightSq = GameConfig.ballRadiusSq - (int) ((long) depthGap * depthGap + 8192L >> 14);
                                                if (heightSq <= 0) {
                                                    heightSq = 0;
                                                }
                                                int limit = (int) (((long) (-BillingLog.sqrtFixed(heightSq) - this.altitude) << 14 << 1)
                                                        / slice + 1L) >> 1;
                                                int newSpeed;
                                                if (limit < 0) {
                                                    newSpeed = 0;
                                                } else {
                                                    newSpeed = this.speed + (int) (2457600L * slice + 8192L >> 14);
                                                    if (newSpeed >= limit) {
                                                        newSpeed = limit;
                                                    }
                                                }
                                                this.speed = newSpeed;
                                            }
                                        }
                                        bounce = 1;
                                    }
                                    this.altitude += (int) ((long) slice * this.speed + 8192L >> 14);
                                }
                                // Bounce off the hole wall: a ball moving outward has its outward
                                // component reflected and its whole velocity halved (<< 13, then
                                // >> 14). For example, velocity (1000, 0) with normal (16384, 0)
                                // becomes (−500, 0).
                                if (bounce != 0) {
                                    int inverse = (int) (536870912L / newDist + 1L) >> 1;
                                    int normX = (int) ((long) relX * inverse + 8192L >> 14);
                                    int normY = (int) ((long) relY * inverse + 8192L >> 14);
                                    int approach = (int) ((long) this.accelX * normX + 8192L >> 14)
                                            + (int) ((long) this.accelY * normY + 8192L >> 14);
                                    if (approach > 0) {
                                        this.accelX = (int) (((long) (this.accelX - (int) ((long) approach * normX + 8192L >> 14) * 2)
                                                << 13) + 8192L >> 14);
                                        this.accelY = (int) (((long) (this.accelY - (int) ((long) approach * normY + 8192L >> 14) * 2)
                                                << 13) + 8192L >> 14);
                                    }
                                }
                                // Landing: a third of the vertical speed, divided by four, kicks
                                // the ball along the drop direction, and the vertical speed
                                // reverses at a third. Below 245760 in size, the ball settles at
                                // restAltitude.
                                if (landing != 0) {
                                    int kick = (int) (((long) (int) (this.speed * 5461L + 8192L >> 14) << 12) + 8192L >> 14);
                                    this.accelX += (int) ((long) kick * dropX + 8192L >> 14);
                                    this.accelY = (int) ((long) kick * dropY + 8192L >> 14) + this.accelY;
                                    this.speed = -(int) (this.speed * 5461L + 8192L >> 14);
                                    int absSpeed = this.speed;
                                    if (absSpeed < 0) {
                                        absSpeed = -absSpeed;
                                    }
                                    if (absSpeed < 245760) {
                                        this.speed = 0;
                                        this.altitude = restAltitude;
                                        deployed = false;
                                    }
                                }
                            }
                            // The drop runs in coordinates relative to the pocket, and the final
                            // location is written back once.
                            this.posX = attackTarget.posX + relX;
                            this.posY = attackTarget.posY + relY;
                        }
                    }
                } else if (speedMag == 0 && force[0] == 0 && force[1] == 0) {
                    // At rest: a new idle animState is picked (5, or 5 to 8 at random above layer
                    // 8), and the cue ball is held at 5.
                    if (animState == 0) {
                        animState = layer > 8 ? (FixedMath.random() & 3) + 5 : 5;
                    } else if (this == BillingLog.cueBall && animState != 5) {
                        animState = 5;
                    }
                } else if (animState != 0) {
                    // A moving ball uses animState 0.
                    animState = 0;
                }
            }
            // Screen mapping: world y, negated and rounded to whole units of 16384, gives drawX
            // from 800 plus scrollY, and world x gives drawY minus 83. For example, posX 200·16384
            // gives drawY 117.
            int x = this.posX;
            this.drawX = 800 - (((int) (((long) -this.posY << 14) + 8192L >> 14) + 8192 >> 14) - BillingLog.scrollY);
            int screenX = this.posX;
            int y = this.posY;
            this.drawY = ((int) (((long) screenX << 14) + 8192L >> 14) + 8192 >> 14) - 83;
        } else if (layer == 27) {
            // Layers 27 and 25 use the same screen mapping as balls.
            int x = this.posX;
            this.drawX = 800 - (((int) (((long) -this.posY << 14) + 8192L >> 14) + 8192 >> 14) - BillingLog.scrollY);
            int screenX = this.posX;
            int y = this.posY;
            this.drawY = ((int) (((long) screenX << 14) + 8192L >> 14) + 8192 >> 14) - 83;
        } else if (layer == 25) {
            int x = this.posX;
            this.drawX = 800 - (((int) (((long) -this.posY << 14) + 8192L >> 14) + 8192 >> 14) - BillingLog.scrollY);
            int screenX = this.posX;
            int y = this.posY;
            this.drawY = ((int) (((long) screenX << 14) + 8192L >> 14) + 8192 >> 14) - 83;
        } else if (layer == 66) {
            // State 0 eases the marker a third of the remaining screen distance per frame toward
            // the placement ball, and switches to state 1 once both steps round to zero.
            switch (animState) {
                case 0:
                    {
                        int x = BillingLog.placementBall.posX;
                        int stepX = (800 - (((int) (((long) -BillingLog.placementBall.posY << 14) + 8192L >> 14) + 8192 >> 14)
                                - BillingLog.scrollY) - this.drawX) / 3;
                        int ballX = BillingLog.placementBall.posX;
                        int ballY = BillingLog.placementBall.posY;
                        int stepY = (((int) (((long) ballX << 14) + 8192L >> 14) + 8192 >> 14) - 83 - this.drawY) / 3;
                        this.drawX += stepX;
                        this.drawY += stepY;
                        if (stepX == 0 && stepY == 0) {
                            int x2 = BillingLog.placementBall.posX;
                            this.drawX = 800 - (((int) (((long) -BillingLog.placementBall.posY << 14) + 8192L >> 14) + 8192 >> 14)
                                    - BillingLog.scrollY);
                            int ballX2 = BillingLog.placementBall.posX;
                            int ballY2 = BillingLog.placementBall.posY;
                            this.drawY = ((int) (((long) ballX2 << 14) + 8192L >> 14) + 8192 >> 14) - 83;
                            animState = 1;
                        }
                        break;
                    }
                case 1:
                    {
                        // Until placementDone, state 1 moves the ball to where the marker's next
                        // step would put it, then keeps the marker on the ball.
                        if (!BillingLog.placementDone) {
                            int x = BillingLog.placementBall.posX;
                            int stepX = (800 - (((int) (((long) -BillingLog.placementBall.posY << 14) + 8192L >> 14) + 8192 >> 14)
                                    - BillingLog.scrollY) - this.drawX) / 3;
                            int ballX = BillingLog.placementBall.posX;
                            int ballY = BillingLog.placementBall.posY;
                            int stepY = (((int) (((long) ballX << 14) + 8192L >> 14) + 8192 >> 14) - 83 - this.drawY) / 3;
                            Unit ball = BillingLog.placementBall;
                            int screenX = BillingLog.placementBall.drawX;
                            int targetY = BillingLog.placementBall.drawY + stepY;
                            // Screen.worldScale maps the target screen point back to world
                            // coordinates, the inverse of the mapping above.
                            int worldX = (int) ((long) Screen.worldScale * (targetY + 83 << 14) + 8192L >> 14);
                            int targetX = BillingLog.placementBall.drawX + stepX;
                            int screenY = BillingLog.placementBall.drawY;
                            ball.setPosition(worldX, (int) ((long) Screen.worldScale * (targetX - 800 - BillingLog.scrollY << 14) + 8192L >> 14));
                            if (BillingLog.placementBall != null) {
                                // Once the marker has caught up, the ball moves toward boundsMin
                                // by at most 32768 × frameTime per frame. When within that step,
                                // it snaps there and sets placementDone.
                                if (stepX == 0 && stepY == 0) {
                                    int dx = BillingLog.placementBall.boundsMin[0] - BillingLog.placementBall.posX;
                                    int dy = BillingLog.placementBall.boundsMin[1] - BillingLog.placementBall.posY;
                                    int dist = BillingLog.distance(dx, dy);
                                    int maxStep = 32768 * BillingLog.frameTime;
                                    if (dist <= maxStep) {
                                        BillingLog.placementBall.setPosition(BillingLog.placementBall.boundsMin[0],
                                                BillingLog.placementBall.boundsMin[1]);
                                        BillingLog.placementDone = true;
                                    } else {
                                        int ratio = (int) (((long) maxStep << 14 << 1) / dist + 1L) >> 1;
                                        BillingLog.placementBall.translate((int) ((long) dx * ratio + 8192L >> 14),
                                                (int) ((long) ratio * dy + 8192L >> 14));
                                    }
                                }
                                int x2 = BillingLog.placementBall.posX;
                                this.drawX = 800 - (((int) (((long) -BillingLog.placementBall.posY << 14) + 8192L >> 14) + 8192 >> 14)
                                        - BillingLog.scrollY);
                                int ballX2 = BillingLog.placementBall.posX;
                                int ballY2 = BillingLog.placementBall.posY;
                                this.drawY = ((int) (((long) ballX2 << 14) + 8192L >> 14) + 8192 >> 14) - 83;
                            }
                            break;
                        }
                        // After placement, the marker simply tracks the ball's screen position.
                        int x = BillingLog.placementBall.posX;
                        this.drawX = 800 - (((int) (((long) -BillingLog.placementBall.posY << 14) + 8192L >> 14) + 8192 >> 14)
                                - BillingLog.scrollY);
                        int ballX = BillingLog.placementBall.posX;
                        int ballY = BillingLog.placementBall.posY;
                        this.drawY = ((int) (((long) ballX << 14) + 8192L >> 14) + 8192 >> 14) - 83;
                        break;
                    }
                default:
                    break;
            }
        } else if (this.kind == 512) {
            // Kind 512 moves the cue offset according to animState.
            switch (animState) {
                case 3:
                    // State 3 pushes the cue out by a fixed 49152 per frame.
                    BillingLog.cueOffset += 49152;
                    break;
                case 4:
                    // State 4 pulls the cue in at a rate of 1.5 × (shotPower·20 + cueBaseDistance)
                    // per 150 of frame time, never closer than one ball radius.
                    if ((BillingLog.cueOffset -= (int) ((BillingLog.shotPower * 20 + GameConfig.cueBaseDistance) * 24576L + 8192L >> 14)
                            * BillingLog.frameTime / 150) < GameConfig.ballRadius) {
                        BillingLog.cueOffset = GameConfig.ballRadius;
                    }
                    break;
                case 5:
                    // State 5 sets the offset straight from the shot power.
                    BillingLog.cueOffset = BillingLog.shotPower * 20 + GameConfig.cueBaseDistance;
                    break;
                case 8:
                    // State 8 moves the cue in at cueSpeed per 1000 of frame time and switches to
                    // state 9 on reaching one ball radius.
                    if ((BillingLog.cueOffset -= BillingLog.frameTime * GameConfig.cueSpeed / 1000) < GameConfig.ballRadius) {
                        BillingLog.cueOffset = GameConfig.ballRadius;
                        animState = 9;
                    }
                    break;
                case 9:
                    // State 9 moves the cue back out. Once it reaches 1.5 × (shotPower·20 +
                    // cueBaseDistance) it holds there while timer counts down by frameTime, then
                    // returns to state 4; System.gc is requested only on the frame where timer is
                    // exactly 350.
                    if ((BillingLog.cueOffset += BillingLog.frameTime * GameConfig.cueSpeed / 1000)
                            >= (int) ((BillingLog.shotPower * 20 + GameConfig.cueBaseDistance) * 24576L + 8192L >> 14)) {
                        if (timer == 350) {
                            System.gc();
                        }
                        timer -= BillingLog.frameTime;
                        BillingLog.cueOffset = (int) ((BillingLog.shotPower * 20 + GameConfig.cueBaseDistance) * 24576L + 8192L >> 14);
                        if (timer <= 0) {
                            animState = 4;
                        }
                    }
                    break;
                case 10:
                    // State 10 charges shotCost against shotBudget once and moves on to state 11.
                    BillingLog.shotBudget -= BillingLog.shotCost;
                    BillingLog.shotTimer = 0;
                    animState = 11;
                    break;
                default:
                    break;
            }
            // In states 10 and 11 the cue's screen position is left as it was.
            if (animState != 10 && animState != 11) {
                // The cue direction comes from aimAngle (the cosine of the angle and of
                // quarterTurn minus it). It is set back from the cue ball by cueOffset and drawn
                // with the same mapping as balls.
                int cos = BillingLog.cos(BillingLog.aimAngle);
                int angle = BillingLog.aimAngle;
                int[] dir = FixedMath.vector(cos, BillingLog.cos(BillingLog.quarterTurn - angle));
                FixedMath.normalize(dir);
                FixedMath.scale(dir, -BillingLog.cueOffset);
                int x = BillingLog.cueBall.posX;
                this.drawX = 800 - (((int) (((long) -(BillingLog.cueBall.posY + dir[1]) << 14) + 8192L >> 14) + 8192 >> 14)
                        - BillingLog.scrollY);
                int baseX = BillingLog.cueBall.posX;
                int tipX = dir[0] + baseX;
                int y = BillingLog.cueBall.posY;
                this.drawY = ((int) (((long) tipX << 14) + 8192L >> 14) + 8192 >> 14) - 83;
            }
        }
    }

    final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    /**
     * Clears references by recursing into the units reachable through next, snapshot and
     * attackTarget. The recursion goes one level deeper per linked unit, so its depth grows with
     * the length of the list.
     */
    final void release() {
        if (next != null) {
            next.release();
            next = null;
        }
        if (snapshot != null) {
            snapshot.release();
            snapshot = null;
        }
        attachment = null;
        position = null;
        velocity = null;
        force = null;
        if (attackTarget != null) {
            attackTarget.release();
            attackTarget = null;
        }
        boundsMin = null;
        boundsMax = null;
        prevPos = null;
        motion = null;
    }

    final void translate(int dx, int dy) {
        posX += dx;
        posY += dy;
    }
}
