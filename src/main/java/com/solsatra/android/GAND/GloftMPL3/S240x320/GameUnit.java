/*
 * Moves units through fixed time intervals with fixed-point 2D physics (14 fraction bits: products
 * are shifted right by 14, usually after adding 8192 to round) and keeps their animation frames
 * and screen positions current. The constructor pushes each new unit onto a static singly linked
 * list chosen by its unitType, and every type-1 unit also gets a copy on a parallel list that
 * syncCopies refreshes, so the two sets can be simulated apart. simulateSteps repeatedly asks
 * findEarliestCollision for the nearest contact between a moving unit and other units, neutral
 * units, obstacles, corner units or slot segments, moves every unit to that moment, and hands the
 * pair to a response picked by the second unit's type. Queued candidates, the contact pair, masks
 * and flags live in static fields shared by every call, so only one simulation can use them at a
 * time. updateAI then finishes the round with animation states, the pocket fall, cue motion and
 * projection to screen coordinates.
 */
package com.solsatra.android.GAND.GloftMPL3.S240x320;

import com.solsatra.android.wrapper.AndroidWrapper;
import java.io.InputStream;

final class GameUnit
{
    /**
     * One bit per position in the scanned chain, starting at bit 1 for the first unit because the
     * position mask is shifted before use; findEarliestCollision sets the bit for units that are
     * moving, waiting, or disabled without being captured, and this class only ever sets bits,
     * never clears them.
     */
    static int collisionFlags;
    /**
     * Head of the type-1 list; each new type-1 unit is pushed in front, so the list runs from
     * newest to oldest and the simulation walks it in that order.
     */
    static GameUnit headUnit;
    /**
     * Head of the list of copies made for type-1 units; they are pushed in the same constructor
     * call, so this list has the same newest-first order as headUnit. updateVelocity tests a copy
     * against this list instead of headUnit.
     */
    static GameUnit mainUnitCopies;
    /**
     * Head of the list of type-8 units, which get end points, an anchor and a zero velocity at
     * construction.
     */
    static GameUnit staticUnits;
    /**
     * Head of the list of type-2 units; findEarliestCollision only tests the leading run of this
     * list whose kind is 25, while chooseTarget and the placement checks walk all of it.
     */
    static GameUnit neutralUnits;
    /**
     * Head of the list of type-1024 units; findEarliestCollision tests the leading run whose kind
     * is 27, and contacts with them are answered by resolveSeparation.
     */
    static GameUnit obstacleUnits;
    /**
     * Mover of the earliest contact found so far; findEarliestCollision writes it together with
     * pairSecond, and simulateSteps reloads both from pairTable[0] before dispatching.
     */
    static GameUnit pairFirst;
    /**
     * The other party of that contact; its unitType chooses the response in advanceChain and
     * simulateSteps.
     */
    static GameUnit pairSecond;
    /**
     * Head of the list of type-16 units; pushBack answers contacts whose second party has this
     * type.
     */
    private static GameUnit effectUnits;
    /**
     * Rebuilt for each moving unit in findEarliestCollision: bits 12 to 23 gate cornerUnits 0 to
     * 11 and bits 0 to 11 gate groups of slotUnits, and pieces whose bit is cleared are skipped.
     */
    private static int blockMask;
    /**
     * Bit set of unit kinds to rescan in batch mode; -1 means every unit is scanned. simulateSteps
     * narrows it to the kinds of the units in the contact it just resolved.
     */
    private static int pairMask;
    /**
     * Number of live entries at the front of pairDistances and pairTable, from 0 to 7.
     */
    private static int pairCount;
    /**
     * -1 while the candidate table has not overflowed; insertCandidate arms it at 7 when the table
     * is full, and simulateSteps counts it down once per resolved contact, forcing a full rescan
     * when it reaches 0.
     */
    private static int pairCountdown;
    /**
     * Value that timer is reset to when a fall bounce ends; the fall animation times each landing
     * as the moment timer reaches it.
     */
    private static int initialDelay = GameTables.contactDistance;
    private static int smallStep = 4096;
    private static int largeStep = 8192;
    private static int dampingFactor = 5461;
    private static int maxDistance = 2457600;
    private static int fallbackSize = 245760;
    /**
     * Limit on the sideways distance from the direction line during the fall animation, for
     * targets other than pockets[2] and pockets[3].
     */
    private static int boundaryLimit = 262144 - GameTables.ballRadius;
    /**
     * Second party passed to GameCore.onCollision when a waiting unit ends up outside the fixed
     * limits in updateVelocity. The 128 constructor pushes the new unit onto this list while the
     * field is still null, so the field ends up holding that unit with no successor.
     */
    private static GameUnit pauseMarkers = new GameUnit(128);
    /**
     * Second party passed to GameCore.onCollision when a waiting unit is freed inside those
     * limits; type 256 has no constructor case, so this unit is on no list.
     */
    private static GameUnit resumeMarkers = new GameUnit(256);
    /**
     * Straight segments tested in findEarliestCollision: boundMin and boundMax are the end points
     * and anchor is the normal whose positive dot product with a unit's displacement lets a
     * contact be reported.
     */
    static GameUnit[] slotUnits = new GameUnit[24];
    static GameUnit[] noUnits = new GameUnit[0];
    static GameUnit[] noUnitsAlt = new GameUnit[0];
    /**
     * Point obstacles tested as circles of GameTables.ballRadius around their positions; the
     * coordinates of entries 0 to 5 also serve as the thresholds that pick the blockMask masks.
     */
    static GameUnit[] cornerUnits = new GameUnit[12];
    /**
     * Times of queued candidate contacts in ascending order; simulateSteps sets the slots behind
     * pairCount to Integer.MAX_VALUE when it compacts the table.
     */
    private static int[] pairDistances = new int[7];
    /**
     * Unit pairs matching pairDistances entry for entry; index 0 is the mover, index 1 the other
     * party.
     */
    private static GameUnit[][] pairTable = new GameUnit[7][2];
    /**
     * Set after a unit moves so that the next scan recomputes its displacement before using it.
     */
    boolean dirty;
    boolean visible;
    boolean paused;
    public int healthPoints;
    public int maxHealth;
    public int resourceCount;
    /**
     * Fall-animation velocity relative to target, seeded by attachTo from the unit's motion at
     * capture; pushZ is its third component and drives timer.
     */
    private int pushX;
    private int pushY;
    private int pushZ;
    /**
     * Target set by chooseTarget; while it is non-null, updateVelocity attaches the unit to it
     * once it comes within reach or its wait ends, and collideUnits skips the speed cap.
     */
    private GameUnit chaseTarget;
    /**
     * Set by attachTo; while true the fall animation runs its bouncing branch instead of sliding
     * along the fixed direction dirX, dirY.
     */
    public boolean deployed;
    AnimationPlayer controller;
    boolean hidden;
    int baseKind;
    boolean finished;
    boolean enabled = true;
    int unitType;
    int kind;
    /**
     * Orientation that updateVelocity and the fall animation rotate in proportion to the distance
     * travelled.
     */
    Quaternion model;
    /**
     * Direction of motion: responses divide it by its length so it stays unit length while speed
     * carries the magnitude, and updateVelocity multiplies the two back together.
     */
    int[] velocity;
    /**
     * Despite the name, the displacement over the current interval: updateVelocity fills it from
     * velocity and speed, findEarliestCollision sweeps along it, and integrate adds it to the
     * position.
     */
    int[] acceleration;
    /**
     * Sideways push that integrate shrinks by GameTables.spinFriction each interval and folds into
     * the motion; attachTo clears it.
     */
    int[] impulse;
    /**
     * First end point for segment units; for GameCore.placedUnit it is the spot the kind-66 marker
     * moves that unit toward.
     */
    int[] boundMin;
    int[] boundMax;
    /**
     * Position of a type-1 unit in creation order, counted from the oldest, which has depth 0.
     */
    private int depth;
    /**
     * Link to the next unit on whichever static list this unit was pushed onto.
     */
    GameUnit nextUnit;
    /**
     * Copy made for a main type-1 unit; it is null on the copies themselves, which updateVelocity
     * uses to tell the two sets apart.
     */
    GameUnit copy;
    int massLimit;
    /**
     * Third coordinate of the fall animation, advanced by step times pushZ; starts at minus
     * GameTables.ballRadius and is reset to initialDelay when bouncing ends.
     */
    int timer;
    int posX;
    int posY;
    /**
     * Normal of a segment unit, read by findEarliestCollision and reflected against in
     * applyImpulse.
     */
    int[] anchor;
    /**
     * Animation frame; for units of type 512 and kind 66 it also holds the state of the machines
     * in updateAI.
     */
    int animFrame;
    int animState;
    int screenX;
    int screenY;
    GameUnit parent;
    /**
     * Set once a disabled unit has finished its fall or left the limits; captured units are
     * skipped as movers and keep their bit out of collisionFlags.
     */
    boolean captured;
    /**
     * Set when the unit is attached or out; disabled units are never movers or partners in
     * findEarliestCollision.
     */
    boolean disabled;
    /**
     * Countdown while the unit moves at a third of its speed after chooseTarget; updateVelocity
     * lowers it by the interval, friction does not apply meanwhile, and the contact scan ignores
     * the unit.
     */
    int waitTime;
    /**
     * A third of the starting wait; updateAI uses it to pick the waiting frame.
     */
    int waitInterval;
    /**
     * Amount of sideways turn applyImpulse adds once, at the next hit it handles, before clearing
     * it.
     */
    int residue;
    /**
     * Unit this one was attached to; the fall animation works in offsets from it.
     */
    GameUnit target;
    private boolean flipped;
    int scale;
    /**
     * When set, a collideUnits contact scales the other unit's velocity; the flag is not cleared
     * there.
     */
    boolean boosted;
    /**
     * When set, the next collideUnits contact sends the other unit after a chase target and clears
     * this flag.
     */
    boolean damaged;
    /**
     * Magnitude of motion: with a unit direction, an interval of n = 1024 moves the unit by
     * exactly speed. integrate lowers it by GameTables.friction and zeroes it below
     * FixedMath.unit.
     */
    int speed;

    static {
        final int startValue = GameTables.startValue;
    }
    
    /**
     * Builds a unit of the given type and pushes it on that type's list; types 512 and 2048 only
     * allocate their vectors, and other types, such as 256, get neither vectors nor a list.
     */
    GameUnit(final int unitType) {
        this.unitType = unitType;
        switch (this.unitType) {
            case 128: {
                this.nextUnit = GameUnit.pauseMarkers;
                GameUnit.pauseMarkers = this;
                break;
            }
            case 2: {
                this.boundMin = new int[2];
                this.nextUnit = GameUnit.neutralUnits;
                GameUnit.neutralUnits = this;
                break;
            }
            case 1024: {
                this.posX = 0;
                this.posY = 0;
                this.nextUnit = GameUnit.obstacleUnits;
                GameUnit.obstacleUnits = this;
                break;
            }
            case 512: {
                this.boundMin = new int[2];
                this.boundMax = new int[2];
                break;
            }
            case 2048: {
                this.boundMin = new int[2];
                break;
            }
            case 8: {
                this.boundMin = new int[2];
                this.boundMax = new int[2];
                this.anchor = new int[2];
                this.velocity = FixedMath.makeVector(0, 0);
                this.nextUnit = GameUnit.staticUnits;
                GameUnit.staticUnits = this;
                break;
            }
            case 16: {
                this.nextUnit = GameUnit.effectUnits;
                GameUnit.effectUnits = this;
                break;
            }
            case 1: {
                this.model = Quaternion.randomRotation();
                this.velocity = FixedMath.makeVector(0, 0);
                this.acceleration = new int[2];
                this.impulse = new int[2];
                this.boundMin = new int[2];
                this.boundMax = new int[2];
                // The first type-1 unit gets depth 0 and each later one one more than the current
                // head.
                if (GameUnit.headUnit != null) {
                    this.depth = GameUnit.headUnit.depth + 1;
                }
                else {
                    this.depth = 0;
                }
                this.nextUnit = GameUnit.headUnit;
                GameUnit.headUnit = this;
                (this.copy = new GameUnit(this)).nextUnit = GameUnit.mainUnitCopies;
                GameUnit.mainUnitCopies = this.copy;
                this.massLimit = 1605632;
                this.timer = -GameTables.ballRadius;
                break;
            }
            default: {
                break;
            }
        }
        // baseKind is never set in this constructor, so every new unit starts with kind 0.
        this.kind = this.baseKind;
    }
    
    /**
     * Builds the parallel copy of a unit: vectors go through FixedMath.cloneVector and the model
     * through the Quaternion copy constructor, while list links, copy, kind, baseKind, hidden,
     * massLimit and timer stay at their defaults.
     */
    private GameUnit(final GameUnit gameUnit) {
        this.animFrame = gameUnit.animFrame;
        this.animState = gameUnit.animState;
        this.screenX = gameUnit.screenX;
        this.screenY = gameUnit.screenY;
        this.parent = gameUnit.parent;
        this.captured = gameUnit.captured;
        if (gameUnit.model != null) {
            this.model = new Quaternion(gameUnit.model);
        }
        this.unitType = gameUnit.unitType;
        this.posX = gameUnit.posX;
        this.posY = gameUnit.posY;
        this.disabled = gameUnit.disabled;
        this.depth = gameUnit.depth;
        this.waitTime = gameUnit.waitTime;
        this.waitInterval = gameUnit.waitInterval;
        this.residue = gameUnit.residue;
        this.target = gameUnit.target;
        this.flipped = gameUnit.flipped;
        this.scale = gameUnit.scale;
        this.boosted = gameUnit.boosted;
        this.damaged = gameUnit.damaged;
        this.speed = gameUnit.speed;
        if (gameUnit.velocity != null) {
            this.velocity = FixedMath.cloneVector(gameUnit.velocity);
        }
        if (gameUnit.acceleration != null) {
            this.acceleration = FixedMath.cloneVector(gameUnit.acceleration);
        }
        if (gameUnit.impulse != null) {
            this.impulse = FixedMath.cloneVector(gameUnit.impulse);
        }
        if (gameUnit.boundMin != null) {
            this.boundMin = FixedMath.cloneVector(gameUnit.boundMin);
        }
        if (gameUnit.boundMax != null) {
            this.boundMax = FixedMath.cloneVector(gameUnit.boundMax);
        }
        if (gameUnit.anchor != null) {
            this.anchor = FixedMath.cloneVector(gameUnit.anchor);
        }
    }
    
    /**
     * Returns how far into the interval n the two units first come within
     * GameTables.contactDistance of each other, both moving along their current displacements;
     * with n 0 it only tests overlap, returning 0 or Integer.MAX_VALUE.
     */
    static int interceptTime(final int n, final GameUnit gameUnit, final GameUnit gameUnit2) {
        final int[] array = { gameUnit2.posX - gameUnit.posX, gameUnit2.posY - gameUnit.posY };
        final int lengthSquared = FixedMath.lengthSquared(array);
        if (n == 0) {
            if (lengthSquared < GameTables.contactDistanceSquared) {
                return 0;
            }
        }
        else {
            // Relative displacement of the first unit seen from the second, so the test becomes a
            // moving point against a still circle of radius contactDistance.
            final int[] array2 = { gameUnit.acceleration[0], gameUnit.acceleration[1] };
            FixedMath.subtractVector(array2, gameUnit2.acceleration);
            final int lengthSquared2 = FixedMath.lengthSquared(array2);
            // A non-positive dot product means the gap is not closing this interval, so no contact
            // is reported.
            if (FixedMath.dotProduct(array2, array) > 0) {
                final int[] array3 = { array2[0], array2[1] };
                final int sqrt = FixedMath.sqrt(lengthSquared2);
                if (sqrt != 0) {
                    FixedMath.divideVector(array3, sqrt);
                    final int dotProduct = FixedMath.dotProduct(array3, array);
                    if (dotProduct > 0) {
                        // Squared distance from the second unit to the line of relative motion, by
                        // Pythagoras on the offset and its projection; above
                        // contactDistanceSquared the path misses.
                        final int n2 = lengthSquared - (int)((long)dotProduct * dotProduct >> 14);
                        if (n2 <= GameTables.contactDistanceSquared) {
                            // Distance along the path to the first touching point, the projection
                            // minus half the chord; beyond the travelled length the contact falls
                            // after this interval.
                            final int n3 = dotProduct - FixedMath.sqrt(GameTables.contactDistanceSquared - n2);
                            if (n3 <= sqrt) {
                                // Turns the entry distance into a 14-bit fraction of the travel
                                // and scales n by it: entry at half the travel gives 8192, so n
                                // 1024 yields 512.
                                int n4 = (int)(((long)n3 << 28) / sqrt >> 14) * n >> 14;
                                // A negative result means the units already overlap; 1 is returned
                                // so the contact is resolved at once while still being a positive
                                // time.
                                if (n4 < 0) {
                                    n4 = 1;
                                }
                                return n4;
                            }
                        }
                    }
                }
            }
        }
        return Integer.MAX_VALUE;
    }
    
    /**
     * Advances the chain by at most n. A non-batch scan finds the earliest contact; if it lies
     * beyond n every unit integrates the whole interval and the negative leftover is returned,
     * otherwise all units advance to the contact, the pair is resolved and the remaining time is
     * returned.
     */
    static int advanceChain(final GameUnit gameUnit, final int n, final boolean b) {
        final int a = findEarliestCollision(gameUnit, n, true, true, false);
        final int n2 = n - a;
        // Also taken when nothing was found, since n minus Integer.MAX_VALUE is negative for any
        // smaller n; n2 + a equals n here.
        if (n2 < 0) {
            for (GameUnit nextUnit = gameUnit; nextUnit != null; nextUnit = nextUnit.nextUnit) {
                nextUnit.integrate(n2 + a);
                nextUnit.dirty = true;
            }
            return n2;
        }
        // Displacements are recomputed for the shorter interval a before moving, so no unit passes
        // the contact.
        for (GameUnit nextUnit2 = gameUnit; nextUnit2 != null; nextUnit2 = nextUnit2.nextUnit) {
            nextUnit2.updateVelocity(a);
            nextUnit2.integrate(a);
            nextUnit2.dirty = true;
        }
        // The response is chosen by the second unit's type; types without a case only get the
        // GameCore.onCollision call.
        GameCore.onCollision(GameUnit.pairFirst, GameUnit.pairSecond);
        switch (GameUnit.pairSecond.unitType) {
            case 1: {
                collideUnits(GameUnit.pairFirst, GameUnit.pairSecond);
                break;
            }
            case 2: {
                attachTo(GameUnit.pairFirst, GameUnit.pairSecond);
                break;
            }
            case 32: {
                applyImpulse(GameUnit.pairFirst, GameUnit.pairSecond);
                break;
            }
            case 16: {
                pushBack(GameUnit.pairFirst, GameUnit.pairSecond);
                break;
            }
            case 8: {
                applyImpulse(GameUnit.pairFirst, GameUnit.pairSecond);
                break;
            }
            case 64: {
                applyImpulse(GameUnit.pairFirst, GameUnit.pairSecond);
                break;
            }
            case 1024: {
                resolveSeparation(GameUnit.pairFirst, GameUnit.pairSecond);
                break;
            }
        }
        return n2;
    }
    
    /**
     * Scans every mover on the chain for its earliest contact within n and returns that time, or
     * Integer.MAX_VALUE. b refreshes dirty displacements first, b2 forces tests against neutral
     * units, obstacles, corners and segments, and b3 selects batch mode, in which each mover's
     * best contact is queued through insertCandidate instead of stopping at the first zero.
     */
    private static int findEarliestCollision(final GameUnit gameUnit, final int n, final boolean b, boolean b2, final boolean b3) {
        int n2 = Integer.MAX_VALUE;
        // Position bit for collisionFlags, shifted before use so the first unit owns bit 1.
        int n3 = 1;
        for (GameUnit nextUnit = gameUnit; nextUnit != null; nextUnit = nextUnit.nextUnit) {
            n3 <<= 1;
            // Dirty units are refreshed here, before the pairMask filter, so units skipped by a
            // narrowed rescan still get displacements for this n.
            if (b && nextUnit.dirty) {
                nextUnit.updateVelocity(n);
                nextUnit.dirty = false;
            }
            // In batch mode the previous mover's best contact is queued before the next mover
            // starts, so each scan adds at most one entry per mover.
            if (b3 && n2 != Integer.MAX_VALUE) {
                insertCandidate(n2, GameUnit.pairFirst, GameUnit.pairSecond);
                n2 = Integer.MAX_VALUE;
            }
            // A narrowed rescan only looks again at movers whose kind was part of the last
            // resolved contact.
            if (b3 && (GameUnit.pairMask & 1 << nextUnit.kind) == 0x0) {
                continue;
            }
            // Disabled units never move here; those still falling, not captured, keep their
            // collisionFlags bit set.
            if (nextUnit.disabled) {
                if (nextUnit.captured) {
                    continue;
                }
                GameUnit.collisionFlags |= n3;
            }
            else {
                if (nextUnit.waitTime > 0) {
                    GameUnit.collisionFlags |= n3;
                    continue;
                }
                // A unit counts as moving when it has speed or a nonzero impulse.
                final boolean b4 = (nextUnit.speed != 0 || nextUnit.impulse[0] != 0 || nextUnit.impulse[1] != 0) ? true : false;
                if (b4) {
                    GameUnit.collisionFlags |= n3;
                }
                // Bounds of the swept path: n4 and n5 are the larger and smaller x, n6 and n7 the
                // larger and smaller y of the start and end points.
                final int n4 = (nextUnit.acceleration[0] > 0) ? (nextUnit.posX + nextUnit.acceleration[0]) : nextUnit.posX;
                final int n5 = (nextUnit.acceleration[0] > 0) ? nextUnit.posX : (nextUnit.posX + nextUnit.acceleration[0]);
                final int n6 = (nextUnit.acceleration[1] > 0) ? (nextUnit.posY + nextUnit.acceleration[1]) : nextUnit.posY;
                final int n7 = (nextUnit.acceleration[1] > 0) ? nextUnit.posY : (nextUnit.posY + nextUnit.acceleration[1]);
                GameUnit gameUnit2;
                // A narrowed rescan looks over the whole chain because the partner may sit before
                // the mover; a full scan pairs each unit only with those after it, so every pair
                // is tested once.
                if (b3 && GameUnit.pairMask != -1) {
                    gameUnit2 = gameUnit;
                }
                else {
                    gameUnit2 = nextUnit.nextUnit;
                }
                while (gameUnit2 != null) {
                    // When both units are being rescanned, the pair is taken only from the one
                    // with the larger kind, so it is not queued twice.
                    if (b3 && GameUnit.pairMask != -1 && nextUnit.kind <= gameUnit2.kind && (GameUnit.pairMask & 1 << gameUnit2.kind) != 0x0) {
                        gameUnit2 = gameUnit2.nextUnit;
                    }
                    else {
                        if (b && gameUnit2.dirty) {
                            gameUnit2.updateVelocity(n);
                            gameUnit2.dirty = false;
                        }
                        // Disabled or waiting partners and the mover itself are never candidates.
                        if (gameUnit2.disabled || gameUnit2 == nextUnit || gameUnit2.waitTime > 0) {
                            gameUnit2 = gameUnit2.nextUnit;
                        }
                        else {
                            final boolean b5 = (gameUnit2.speed != 0 || gameUnit2.impulse[0] != 0 || gameUnit2.impulse[1] != 0) ? true : false;
                            // Two units that are both still cannot meet, so the pair is skipped.
                            if (!b5 && !b4) {
                                gameUnit2 = gameUnit2.nextUnit;
                            }
                            else {
                                final int n9 = (gameUnit2.acceleration[0] > 0) ? (gameUnit2.posX + gameUnit2.acceleration[0]) : gameUnit2.posX;
                                final int n10 = (gameUnit2.acceleration[0] > 0) ? gameUnit2.posX : (gameUnit2.posX + gameUnit2.acceleration[0]);
                                final int n11 = (gameUnit2.acceleration[1] > 0) ? (gameUnit2.posY + gameUnit2.acceleration[1]) : gameUnit2.posY;
                                final int n12 = (gameUnit2.acceleration[1] > 0) ? gameUnit2.posY : (gameUnit2.posY + gameUnit2.acceleration[1]);
                                // The swept boxes of both units, each grown by ballRadius, must
                                // overlap before the exact intercept test runs.
                                if (GameTables.ballRadius + n4 < n10 - GameTables.ballRadius || n9 + GameTables.ballRadius < n5 - GameTables.ballRadius || GameTables.ballRadius + n6 < n12 - GameTables.ballRadius || n11 + GameTables.ballRadius < n7 - GameTables.ballRadius) {
                                    gameUnit2 = gameUnit2.nextUnit;
                                }
                                else {
                                    final int interceptTime = interceptTime(n, nextUnit, gameUnit2);
                                    if (interceptTime < Integer.MAX_VALUE) {
                                        if (interceptTime < n2) {
                                            n2 = interceptTime;
                                            GameUnit.pairFirst = nextUnit;
                                            GameUnit.pairSecond = gameUnit2;
                                        }
                                        // Outside batch mode a zero time cannot be beaten, so the
                                        // scan returns at once.
                                        if (n2 == 0 && !b3) {
                                            return n2;
                                        }
                                    }
                                    gameUnit2 = gameUnit2.nextUnit;
                                }
                            }
                        }
                    }
                }
                // Static pieces are also tested whenever no unit contact has been found yet.
                if (n2 == Integer.MAX_VALUE) {
                    b2 = true;
                }
                if (b4 && b2) {
                    int n13;
                    // Only the leading run of neutral units with kind 25 is tested; the loop ends
                    // at the first unit of another kind.
                    for (GameUnit nextUnit2 = GameUnit.neutralUnits; nextUnit2 != null && nextUnit2.kind == 25; nextUnit2 = nextUnit2.nextUnit) {
                        // Box test against the neutral unit's position widened by 294912 on every
                        // side, the same constant the fall animation uses around its target.
                        if (GameTables.ballRadius + n4 >= nextUnit2.posX - 294912 && nextUnit2.posX + 294912 >= n5 - GameTables.ballRadius && GameTables.ballRadius + n6 >= nextUnit2.posY - 294912 && nextUnit2.posY + 294912 >= n7 - GameTables.ballRadius) {
                            n13 = timeToReach(n, nextUnit, nextUnit2);
                            if (n13 < Integer.MAX_VALUE) {
                                if (n13 < n2) {
                                    GameUnit.pairFirst = nextUnit;
                                    GameUnit.pairSecond = nextUnit2;
                                    n2 = n13;
                                }
                                if (n2 == 0 && !b3) {
                                    return n2;
                                }
                            }
                        }
                    }
                    // Only the leading run of obstacles with kind 27 is tested.
                    for (GameUnit nextUnit3 = GameUnit.obstacleUnits; nextUnit3 != null && nextUnit3.kind == 27; nextUnit3 = nextUnit3.nextUnit) {
                        n13 = timeToPass(n, nextUnit, nextUnit3);
                        if (n13 < Integer.MAX_VALUE) {
                            if (n13 < n2) {
                                GameUnit.pairFirst = nextUnit;
                                GameUnit.pairSecond = nextUnit3;
                                n2 = n13;
                            }
                            if (n2 == 0 && !b3) {
                                return n2;
                            }
                        }
                    }
                    // Each bit selects a corner or a cushion segment that can still be reached.
                    GameUnit.blockMask = 16777215;
                    final int n14 = nextUnit.posX + GameTables.ballRadius;
                    final int n15 = nextUnit.posX - GameTables.ballRadius;
                    final int n16 = nextUnit.posY + GameTables.ballRadius;
                    final int n17 = nextUnit.posY - GameTables.ballRadius;
                    // Masks for x and y are picked from the sign of the velocity and from the band
                    // between cornerUnits coordinates that the unit's edge lies in, and both are
                    // ANDed into blockMask.
                    if (nextUnit.velocity[0] < 0) {
                        GameUnit.blockMask &= ((n14 < GameUnit.cornerUnits[1].posX) ? 16260728 : 16776831);
                    }
                    else {
                        GameUnit.blockMask &= ((n15 > GameUnit.cornerUnits[0].posX) ? 517063 : 16774143);
                    }
                    if (nextUnit.velocity[1] < 0) {
                        if (n16 < GameUnit.cornerUnits[4].posY) {
                            GameUnit.blockMask &= 0x1E070C;
                        }
                        else if (n16 < GameUnit.cornerUnits[3].posY) {
                            GameUnit.blockMask &= 0x3F071E;
                        }
                        else if (n16 < GameUnit.cornerUnits[2].posY) {
                            GameUnit.blockMask &= 0x7F8F9E;
                        }
                        else {
                            GameUnit.blockMask &= 0xFFFFBF;
                        }
                    }
                    else if (n17 > GameUnit.cornerUnits[3].posY) {
                        GameUnit.blockMask &= 0x8078E1;
                    }
                    else if (n17 > GameUnit.cornerUnits[4].posY) {
                        GameUnit.blockMask &= 0xC0F8F3;
                    }
                    else if (n17 > GameUnit.cornerUnits[5].posY) {
                        GameUnit.blockMask &= 0xE1FDF3;
                    }
                    else {
                        GameUnit.blockMask &= 0xFFFDFF;
                    }
                    // i walks cornerUnits 0 to 11 while n18 walks their gate bits 12 to 23.
                    for (int i = 0, n18 = 12; i < 12; ++i, ++n18) {
                        if ((GameUnit.blockMask & 1 << n18) != 0x0) {
                            final GameUnit gameUnit3 = GameUnit.cornerUnits[i];
                            final int[] position = { nextUnit.posX, nextUnit.posY };
                            final int[] offset = { gameUnit3.posX, gameUnit3.posY };
                            final int[] displacement = nextUnit.acceleration;
                            final int radiusSquared = GameTables.ballRadiusSquared;
                            FixedMath.subtractVector(offset, position);
                            final int travelSquared = FixedMath.lengthSquared(displacement);
                            final int distanceSquared = FixedMath.lengthSquared(offset);
                            // If the squared distance minus the squared radius exceeds the squared
                            // travel, the circle cannot be reached this interval.
                            if (distanceSquared - radiusSquared > travelSquared) {
                                n13 = Integer.MAX_VALUE;
                            }
                            else {
                                final int[] direction = { displacement[0], displacement[1] };
                                final int travel = FixedMath.sqrt(travelSquared);
                                if (travel != 0) {
                                    FixedMath.divideVector(direction, travel);
                                }
                                final int along = FixedMath.dotProduct(direction, offset);
                                // Corners behind the direction of travel, or a unit that does not
                                // move, give no contact.
                                if (along < 0 || travel == 0) {
                                    n13 = Integer.MAX_VALUE;
                                }
                                else {
                                    // Squared distance from the corner to the line of travel;
                                    // above radiusSquared the path misses.
                                    final int miss = distanceSquared - (int)((long)along * along >> 14);
                                    if (miss > radiusSquared) {
                                        n13 = Integer.MAX_VALUE;
                                    }
                                    else {
                                        // Travel to the first touching point; beyond the
                                        // displacement length it falls after this interval.
                                        final int reach = along - FixedMath.sqrt(radiusSquared - miss);
                                        if (reach > travel) {
                                            n13 = Integer.MAX_VALUE;
                                        }
                                        else {
                                            // Same fraction-of-n conversion as in interceptTime,
                                            // with a negative result, meaning already touching,
                                            // raised to 1.
                                            n13 = (int)(((long)reach << 28) / travel >> 14) * n >> 14;
                                            if (n13 < 0) {
                                                n13 = 1;
                                            }
                                        }
                                    }
                                }
                            }
                            if (n13 < Integer.MAX_VALUE) {
                                if (n13 < n2) {
                                    GameUnit.pairFirst = nextUnit;
                                    GameUnit.pairSecond = gameUnit3;
                                    n2 = n13;
                                }
                                if (n2 == 0 && !b3) {
                                    return n2;
                                }
                            }
                        }
                    }
                    // j walks the 24 slot units while n19 is the blockMask bit that gates them:
                    // slots 0 to 17 share bits 0 to 5 in threes (j 0 to 2 use bit 0, j 3 to 5 bit
                    // 1), and slots 18 to 23 get bits 6 to 11 one each.
                    int j = 0;
                    int n19 = -1;
                    while (j < 24) {
                        if (n19 >= 6 || j % 3 == 0) {
                            ++n19;
                        }
                        if ((GameUnit.blockMask & 1 << n19) != 0x0) {
                            final GameUnit gameUnit4 = GameUnit.slotUnits[j];
                            // The end points may be stored in either order, so the segment's box
                            // is built from their larger and smaller coordinates.
                            final int n20 = (gameUnit4.boundMin[0] > gameUnit4.boundMax[0]) ? gameUnit4.boundMin[0] : gameUnit4.boundMax[0];
                            final int n21 = (gameUnit4.boundMin[0] > gameUnit4.boundMax[0]) ? gameUnit4.boundMax[0] : gameUnit4.boundMin[0];
                            final int n22 = (gameUnit4.boundMin[1] > gameUnit4.boundMax[1]) ? gameUnit4.boundMin[1] : gameUnit4.boundMax[1];
                            final int n23 = (gameUnit4.boundMin[1] > gameUnit4.boundMax[1]) ? gameUnit4.boundMax[1] : gameUnit4.boundMin[1];
                            // Segment box against the swept path grown by ballRadius.
                            if (GameTables.ballRadius + n4 >= n21 && n20 >= n5 - GameTables.ballRadius && GameTables.ballRadius + n6 >= n23 && n22 >= n7 - GameTables.ballRadius) {
                                final int[] boundMin = gameUnit4.boundMin;
                                final int[] boundMax = gameUnit4.boundMax;
                                final int[] anchor = gameUnit4.anchor;
                                n13 = Integer.MAX_VALUE;
                                final int[] array = { anchor[0], anchor[1] };
                                final int[] array2 = { nextUnit.acceleration[0], nextUnit.acceleration[1] };
                                // anchor is the segment normal; only a positive dot product with
                                // the displacement can produce a contact.
                                final int dotProduct = FixedMath.dotProduct(array, array2);
                                if (dotProduct > 0) {
                                    final int[] array3 = { boundMin[0] - nextUnit.posX, boundMin[1] - nextUnit.posY };
                                    // Distance from the unit's centre to the segment line along
                                    // the normal, minus ballRadius.
                                    final int n24 = FixedMath.dotProduct(array, array3) - GameTables.ballRadius;
                                    // The contact is reachable this interval only if the motion
                                    // along the normal covers that distance.
                                    if (dotProduct >= n24) {
                                        // Fraction of the interval, with 14 fraction bits, at
                                        // which the unit touches the line.
                                        final int n27 = (int)(((long)n24 << 28) / dotProduct >> 14);
                                        // A negative fraction with a negative distance means the
                                        // unit already touches the line; it counts as a hit at
                                        // time 1 only when the cross products with the two end
                                        // points have opposite signs, that is, when the centre
                                        // lies between them.
                                        if (n27 < 0) {
                                            if (n24 < 0) {
                                                final int crossProduct = FixedMath.crossProduct(array, array3);
                                                array3[0] = boundMax[0] - nextUnit.posX;
                                                array3[1] = boundMax[1] - nextUnit.posY;
                                                if ((int)((long)FixedMath.crossProduct(array, array3) * crossProduct + 8192L >> 14) < 0) {
                                                    n13 = 1;
                                                }
                                            }
                                        }
                                        else {
                                            // Moves a copy of the displacement to the touching
                                            // point and measures along the segment how far that
                                            // point lies from boundMin; between 0 and the segment
                                            // length the hit is on the segment.
                                            FixedMath.scaleVector(array2, n27);
                                            final int[] array4 = { nextUnit.posX + array2[0], array2[1] + nextUnit.posY };
                                            array3[0] = boundMin[0] - array4[0];
                                            array3[1] = boundMin[1] - array4[1];
                                            final int crossProduct2 = FixedMath.crossProduct(array, array3);
                                            final int k = GameCore.vectorLength(boundMin[0] - boundMax[0], boundMin[1] - boundMax[1]);
                                            if (crossProduct2 >= 0 && crossProduct2 <= k) {
                                                // Time within n from that fraction; a negative
                                                // product is raised to 1.
                                                n13 = n * n27 >> 14;
                                                if (n13 < 0) {
                                                    n13 = 1;
                                                }
                                            }
                                        }
                                    }
                                }
                                if (n13 < Integer.MAX_VALUE) {
                                    if (n13 < n2) {
                                        GameUnit.pairFirst = nextUnit;
                                        GameUnit.pairSecond = gameUnit4;
                                        n2 = n13;
                                    }
                                    if (n2 == 0 && !b3) {
                                        return n2;
                                    }
                                }
                            }
                        }
                        ++j;
                    }
                }
            }
        }
        // Queues the last mover's best contact, which the per-mover flush at the loop head never
        // reaches.
        if (b3 && n2 != Integer.MAX_VALUE) {
            insertCandidate(n2, GameUnit.pairFirst, GameUnit.pairSecond);
        }
        // In batch mode n2 is reset after each queued candidate, so the return value covers only
        // the latest movers; simulateSteps reads pairDistances instead.
        return n2;
    }
    
    /**
     * Ignores the class argument and loads the named resource through AndroidWrapper.openResource.
     */
    public static final InputStream openResource(final Class clazz, final String s) {
        return AndroidWrapper.openResource(s);
    }
    
    /**
     * Runs one round of simulation over the main type-1 list for an interval of n.
     */
    static void advanceRound(final int n) {
        simulateSteps(GameUnit.headUnit, n);
    }
    
    /**
     * Advances the chain through n, resolving contacts in time order. Each pass rescans, takes the
     * earliest queued contact, moves every unit to it and resolves it, then drops queue entries
     * the response made stale and shifts the rest earlier by the time used. When no queued contact
     * falls within what is left, all units integrate the rest and run updateAI, which is therefore
     * skipped if the last contact uses up n exactly.
     */
    static void simulateSteps(final GameUnit gameUnit, int n) {
        int i = 0;
        resetPairs();
        while (n > 0) {
            findEarliestCollision(gameUnit, n, true, true, true);
            // pairDistances[0] only matters when pairCount is positive, which the test below
            // checks.
            int n2 = GameUnit.pairDistances[0];
            // Time 1 is what the contact tests return for pairs that already touch; after more
            // than 15 such contacts in one call, the rest of n is run without resolving, so
            // touching pairs stop consuming passes.
            if (n2 == 1) {
                ++i;
            }
            if (i > 15) {
                n2 = Integer.MAX_VALUE;
            }
            GameUnit.pairFirst = GameUnit.pairTable[0][0];
            GameUnit.pairSecond = GameUnit.pairTable[0][1];
            // Resolve only when a candidate exists and falls within the remaining time.
            final boolean b = GameUnit.pairCount > 0 && n2 <= n;
            for (GameUnit nextUnit = gameUnit; nextUnit != null; nextUnit = nextUnit.nextUnit) {
                if (b) {
                    // Displacements are recomputed for n2 before moving, so every unit stops
                    // exactly at the contact time.
                    nextUnit.updateVelocity(n2);
                    nextUnit.integrate(n2);
                }
                else {
                    nextUnit.integrate(n);
                    nextUnit.updateAI();
                }
                nextUnit.dirty = true;
            }
            // Nothing was resolved, so the whole remaining interval has been used.
            if (!b) {
                break;
            }
            GameCore.onCollision(GameUnit.pairFirst, GameUnit.pairSecond);
            switch (GameUnit.pairSecond.unitType) {
                case 1: {
                    collideUnits(GameUnit.pairFirst, GameUnit.pairSecond);
                    break;
                }
                case 2: {
                    attachTo(GameUnit.pairFirst, GameUnit.pairSecond);
                    break;
                }
                case 32: {
                    applyImpulse(GameUnit.pairFirst, GameUnit.pairSecond);
                    break;
                }
                case 16: {
                    pushBack(GameUnit.pairFirst, GameUnit.pairSecond);
                    break;
                }
                case 8: {
                    applyImpulse(GameUnit.pairFirst, GameUnit.pairSecond);
                    break;
                }
                case 64: {
                    applyImpulse(GameUnit.pairFirst, GameUnit.pairSecond);
                    break;
                }
                case 1024: {
                    resolveSeparation(GameUnit.pairFirst, GameUnit.pairSecond);
                    break;
                }
            }
            // After the table has overflowed, every resolved contact counts down; at zero the
            // table is cleared, so the next pass rescans everything and finds contacts that fell
            // off the full table.
            if (GameUnit.pairCountdown != -1) {
                if (--GameUnit.pairCountdown == 0) {
                    resetPairs();
                    n -= n2;
                    continue;
                }
            }
            // The next pass rescans only the kinds of the units just resolved; the second party's
            // kind is added only when it is a type-1 unit.
            GameUnit.pairMask = 1 << GameUnit.pairTable[0][0].kind;
            if (GameUnit.pairTable[0][1].unitType == 1) {
                GameUnit.pairMask |= 1 << GameUnit.pairTable[0][1].kind;
            }
            final GameUnit gameUnit2 = GameUnit.pairTable[0][0];
            final GameUnit gameUnit3 = GameUnit.pairTable[0][1];
            final int pairCount = GameUnit.pairCount;
            // Compacts the table: entry 0, every entry whose second party is the resolved mover,
            // and, when the other unit is type 1, every entry involving it are dropped; survivors
            // move forward with their times reduced by n2. Example: [(A,B,10),(C,A,15),(D,E,20)]
            // with B of type 1 leaves [(D,E,10)] and pairCount 1.
            int j = 0;
            int n3 = 0;
            while (j < pairCount) {
                ++n3;
                while (n3 < pairCount && (GameUnit.pairTable[n3][1] == gameUnit2 || (gameUnit3.unitType == 1 && (GameUnit.pairTable[n3][0] == gameUnit3 || GameUnit.pairTable[n3][1] == gameUnit3)))) {
                    ++n3;
                    --GameUnit.pairCount;
                }
                // No survivors remain past n3, so the tail slots are marked empty with
                // Integer.MAX_VALUE.
                if (n3 == pairCount) {
                    while (j < pairCount) {
                        GameUnit.pairDistances[j] = Integer.MAX_VALUE;
                        ++j;
                    }
                    break;
                }
                GameUnit.pairDistances[j] = GameUnit.pairDistances[n3] - n2;
                GameUnit.pairTable[j][0] = GameUnit.pairTable[n3][0];
                GameUnit.pairTable[j][1] = GameUnit.pairTable[n3][1];
                ++j;
            }
            // Accounts for dropping entry 0 itself.
            --GameUnit.pairCount;
            n -= n2;
        }
    }
    
    /**
     * Response for type-1024 contacts: moves the unit to the distance 163840 plus ballRadius from
     * the obstacle's centre, then, if it is heading inward, reflects its direction about the line
     * of centres and lowers its speed by an amount that grows with how head-on the approach was.
     */
    static void resolveSeparation(final GameUnit gameUnit, final GameUnit gameUnit2) {
        separateUnits(gameUnit, gameUnit2, 163840 + GameTables.ballRadius);
        final int n = gameUnit.posX - gameUnit2.posX;
        final int n2 = gameUnit.posY - gameUnit2.posY;
        final int n3 = GameCore.vectorLength(n, n2);
        // Unit normal from obstacle to unit; the (x << 14 << 1) / y + 1 >> 1 form divides x by y
        // with 14 fraction bits, rounded to nearest.
        final int[] array = { (int)(((long)n << 14 << 1) / n3 + 1L) >> 1, (int)(((long)n2 << 14 << 1) / n3 + 1L) >> 1 };
        // Component of the direction along the normal; positive means the unit is already moving
        // away, so nothing changes.
        final int n4 = (int)((long)gameUnit.velocity[0] * array[0] + 8192L >> 14) + (int)((long)gameUnit.velocity[1] * array[1] + 8192L >> 14);
        if (n4 > 0) {
            return;
        }
        final int n5 = n4 << 1;
        // Reflection subtracts twice the normal component; dividing by the new length then
        // restores a unit direction.
        final int[] array2 = { (int)((long)array[0] * n5 + 8192L >> 14), (int)((long)n5 * array[1] + 8192L >> 14) };
        gameUnit.velocity[0] -= array2[0];
        gameUnit.velocity[1] -= array2[1];
        final int k = GameCore.vectorLength(gameUnit.velocity[0], gameUnit.velocity[1]);
        gameUnit.velocity[0] = (int)(((long)gameUnit.velocity[0] << 14 << 1) / k + 1L) >> 1;
        gameUnit.velocity[1] = (int)(((long)gameUnit.velocity[1] << 14 << 1) / k + 1L) >> 1;
        // Speed is multiplied by 1 plus n4 times 4915/16384, with n4 at most 0: a head-on hit (n4
        // = -16384) keeps 11469/16384 of the speed, a grazing one (n4 = 0) keeps all of it.
        gameUnit.speed = (int)((long)gameUnit.speed * (16384 - -(int)(n4 * 4915L + 8192L >> 14)) + 8192L >> 14);
    }
    
    /**
     * Moves the first unit along its own line of motion so that its centre ends up n away from the
     * second unit's; the second unit stays put.
     */
    private static void separateUnits(final GameUnit gameUnit, final GameUnit gameUnit2, final int n) {
        final int n3 = GameCore.vectorLength(gameUnit2.posX - gameUnit.posX, gameUnit2.posY - gameUnit.posY) - n;
        final int n2 = (int)((long)n * n + 8192L >> 14);
        // Gaps within 2 of n are left as they are.
        if (((n3 < 0) ? (-n3) : n3) > 2) {
            final long n4 = gameUnit2.posX - gameUnit.posX;
            final long n5 = gameUnit2.posY - gameUnit.posY;
            // n6 and n7 form the velocity vector, direction times speed; n8 to n11 are the squares
            // of the offset and velocity components.
            final long n6 = (long)gameUnit.velocity[0] * gameUnit.speed + 8192L >> 14;
            final long n7 = (long)gameUnit.velocity[1] * gameUnit.speed + 8192L >> 14;
            final long n8 = n4 * n4 + 8192L >> 14;
            final long n9 = n5 * n5 + 8192L >> 14;
            final long n10 = n6 * n6 + 8192L >> 14;
            final long n11 = n7 * n7 + 8192L >> 14;
            final long n12 = n10 + n11;
            // With a near-zero velocity there is no line to move along, so the position is left
            // alone.
            if (n12 > 2L) {
                // Square root of the quadratic's discriminant, written as n² times |v|² minus the
                // squared cross product of offset and velocity.
                final long a = GameCore.sqrtLong((n2 * n12 + 8192L >> 14) - (n8 * n11 + 8192L >> 14) + 2L * (((n6 * n7 + 8192L >> 14) * n4 + 8192L >> 14) * n5 + 8192L >> 14) - (n10 * n9 + 8192L >> 14));
                final long n14 = (n5 * n7 + 8192L >> 14) + (n4 * n6 + 8192L >> 14);
                final long n15 = (a + n14 << 14 << 1) / n12 + 1L >> 1;
                long n16 = (a - n14 << 14 << 1) / n12 + 1L >> 1;
                // Of the two roots n15 and n16, the one of smaller magnitude is used, so the unit
                // moves as little as possible.
                if (((n16 < 0L) ? (-n16) : n16) >= ((n15 < 0L) ? (-n15) : n15)) {
                    n16 = n15;
                }
                final int n17 = gameUnit.posX - (int)(n6 * n16 + 8192L >> 14);
                final int n18 = gameUnit.posY - (int)(n16 * n7 + 8192L >> 14);
                final int n19 = GameCore.vectorLength(gameUnit2.posX - n17, gameUnit2.posY - n18) - n;
                // The move is kept only if it brings the distance closer to n than before.
                if (((n19 < 0) ? (-n19) : n19) < ((n3 < 0) ? (-n3) : n3)) {
                    gameUnit.posX = n17;
                    gameUnit.posY = n18;
                }
            }
        }
    }
    
    /**
     * Returns true as soon as the unit overlaps an enabled unit on mainUnitCopies or lies within
     * reach of an obstacle, timeToPass returning 1, and false otherwise.
     */
    static boolean canPlaceAtFront(final GameUnit gameUnit) {
        GameUnit nextUnit = GameUnit.mainUnitCopies;
        boolean b = true;
        while (nextUnit != null) {
            if (nextUnit != gameUnit && !nextUnit.disabled && interceptTime(0, gameUnit, nextUnit) == 0) {
                return b;
            }
            nextUnit = nextUnit.nextUnit;
        }
        for (GameUnit nextUnit2 = GameUnit.neutralUnits; nextUnit2 != null; nextUnit2 = nextUnit2.nextUnit) {
            if (nextUnit2 != gameUnit) {
                timeToReach(0, gameUnit, nextUnit2);
            }
        }
        for (GameUnit nextUnit3 = GameUnit.obstacleUnits; nextUnit3 != null; nextUnit3 = nextUnit3.nextUnit) {
            if (nextUnit3 != gameUnit && timeToPass(0, gameUnit, nextUnit3) == 1) {
                return b;
            }
        }
        b = false;
        return b;
    }
    
    /**
     * Recomputes the displacement for an interval n and, for a waiting unit, runs its wait:
     * attaching it to a chase target in reach or, when the wait ends, freeing it once nothing
     * overlaps it, attaching it to a touching neutral unit, or marking it out beyond the fixed
     * limits. The model is then rolled by the distance travelled, unless the unit was just
     * attached.
     */
    private void updateVelocity(final int n) {
        if (this.waitTime == 0) {
            // Displacement is velocity times speed, times n over 1024: a unit direction (16384)
            // with speed 32768 and n 512 moves 16384.
            this.acceleration[0] = (int)((long)this.velocity[0] * this.speed >> 14) * n >> 10;
            this.acceleration[1] = (int)((long)this.velocity[1] * this.speed >> 14) * n >> 10;
        }
        else {
            // While waiting the unit covers a third of the normal distance.
            this.acceleration[0] = (int)((long)this.velocity[0] * this.speed >> 14) / 3 * n >> 10;
            this.acceleration[1] = (int)((long)this.velocity[1] * this.speed >> 14) / 3 * n >> 10;
            // The chase ends as soon as the target comes within reach during this interval.
            if (this.chaseTarget != null && timeToReach(n, this, this.chaseTarget) <= n) {
                GameCore.onCollision(this, this.chaseTarget);
                attachTo(this, this.chaseTarget);
                this.disabled = true;
                this.waitTime = 0;
                this.chaseTarget = null;
                return;
            }
            // The wait ends this interval; if the unit still overlaps an obstacle or another unit,
            // waitTime is set to 1 and the release is retried at the next call.
            if (this.waitTime <= n) {
                if (this.chaseTarget != null) {
                    GameCore.onCollision(this, this.chaseTarget);
                    attachTo(this, this.chaseTarget);
                    this.disabled = true;
                    this.waitTime = 0;
                    this.chaseTarget = null;
                    return;
                }
                boolean b = true;
                for (GameUnit nextUnit = GameUnit.obstacleUnits; nextUnit != null; nextUnit = nextUnit.nextUnit) {
                    if (timeToPass(0, this, nextUnit) == 1) {
                        b = false;
                        this.waitTime = 1;
                        break;
                    }
                }
                // A main unit is tested against the main list and a copy against the copies, so
                // the two sets never see each other here.
                GameUnit gameUnit = GameUnit.headUnit;
                if (this.copy == null) {
                    gameUnit = GameUnit.mainUnitCopies;
                }
                while (gameUnit != null) {
                    if (this != gameUnit && interceptTime(0, this, gameUnit) == 0) {
                        b = false;
                        this.waitTime = 1;
                        break;
                    }
                    gameUnit = gameUnit.nextUnit;
                }
                if (b) {
                    this.waitInterval = (this.waitTime = 0);
                    // Event 17 is raised only when GameCore.simulating is false.
                    if (!GameCore.simulating) {
                        GameCore.triggerEvent(17, 3);
                    }
                    this.target = null;
                    GameUnit gameUnit2;
                    // waitTime is 0 here, so timeToReach only tests overlap with each neutral
                    // unit; the first overlapping one takes the unit.
                    for (gameUnit2 = GameUnit.neutralUnits; gameUnit2 != null && timeToReach(this.waitTime, this, gameUnit2) != 0; gameUnit2 = gameUnit2.nextUnit) {}
                    if (gameUnit2 != null) {
                        GameCore.onCollision(this, gameUnit2);
                        attachTo(this, gameUnit2);
                        this.disabled = true;
                    }
                    // The unit, including ballRadius on every side, must lie strictly inside fixed
                    // bounds on posX and -posY; a unit freed inside them reports resumeMarkers and
                    // loses half its speed.
                    if (this.disabled || (this.posX - GameTables.ballRadius > 2015232 && this.posX + GameTables.ballRadius < 6684672 && -this.posY - GameTables.ballRadius > 2015232 && -this.posY + GameTables.ballRadius < 11091968)) {
                        if (!this.disabled) {
                            GameCore.onCollision(GameCore.activeUnit, GameUnit.resumeMarkers);
                            this.speed >>= 1;
                        }
                    }
                    else {
                        // Left the table.
                        this.speed = 0;
                        GameCore.onCollision(GameCore.activeUnit, GameUnit.pauseMarkers);
                        this.disabled = true;
                        this.finished = true;
                        this.captured = true;
                    }
                }
            }
            else {
                this.waitTime -= n;
            }
        }
        // Roll the model along the travelled distance.
        final int n2 = -this.acceleration[0];
        final int n3 = this.acceleration[1];
        final int k = GameCore.vectorLength(n2, n3);
        if (k > 0) {
            // Reciprocal of the travelled distance with 14 fraction bits, 2^28 / k rounded, used
            // to turn (n2, n3) into a unit rotation axis.
            final int n4 = (int)(536870912L / k + 1L) >> 1;
            // The axis is (-dx, dy, 0) scaled to unit length and the angle term is k times 16384 /
            // 875007, rounded and negated, so the turn grows with the distance travelled.
            final Quaternion scaledQuaternion = Quaternion.scaledQuaternion((int)((long)n2 * n4 + 8192L >> 14), (int)((long)n3 * n4 + 8192L >> 14), 0, -((int)(((long)k << 14 << 1) / 875007L + 1L) >> 1));
            scaledQuaternion.normalize();
            this.model.rotate(scaledQuaternion);
        }
    }
    
    /**
     * Inserts a candidate into the ascending table, keeping at most seven entries; ties go after
     * existing entries with the same time. Example: times [5, 9] plus 7 give [5, 7, 9] and
     * pairCount 3.
     */
    private static void insertCandidate(int i, final GameUnit gameUnit, final GameUnit gameUnit2) {
        int pairCount = GameUnit.pairCount - 1;
        // On a full table the countdown is armed even if the candidate is then rejected; a time
        // not below the last entry is dropped, otherwise the last entry is overwritten by the
        // shift.
        if (GameUnit.pairCount == 7) {
            if (GameUnit.pairCountdown == -1) {
                GameUnit.pairCountdown = 7;
            }
            if (i >= GameUnit.pairDistances[pairCount]) {
                return;
            }
            --pairCount;
        }
        while (pairCount >= 0 && i < GameUnit.pairDistances[pairCount]) {
            GameUnit.pairDistances[pairCount + 1] = GameUnit.pairDistances[pairCount];
            GameUnit.pairTable[pairCount + 1][0] = GameUnit.pairTable[pairCount][0];
            GameUnit.pairTable[pairCount + 1][1] = GameUnit.pairTable[pairCount][1];
            --pairCount;
        }
        GameUnit.pairDistances[pairCount + 1] = i;
        GameUnit.pairTable[pairCount + 1][0] = gameUnit;
        GameUnit.pairTable[pairCount + 1][1] = gameUnit2;
        // The count grows only until the table is full.
        if (GameUnit.pairCount < 7) {
            ++GameUnit.pairCount;
        }
    }
    
    /**
     * Response for contacts with units of types 8, 32 and 64: reflects the mover's velocity about
     * the other unit's anchor, adds the pending residue turn, then damps it by an amount that
     * grows with the normal share of the hit.
     */
    static void applyImpulse(final GameUnit gameUnit, final GameUnit gameUnit2) {
        if (gameUnit.speed != 0) {
            final int[] array2 = new int[2];
            final int[] array3 = new int[2];
            // velocity now holds the full velocity vector; the array is scaled in place and split
            // again at the end.
            FixedMath.scaleVector(gameUnit.velocity, gameUnit.speed);
            final int[] array = gameUnit.velocity;
            array2[0] = gameUnit2.velocity[0];
            array2[1] = gameUnit2.velocity[1];
            array3[0] = gameUnit2.anchor[0];
            array3[1] = gameUnit2.anchor[1];
            final int dotProduct = FixedMath.dotProduct(array, array3);
            // dot divided by speed is the normal share of the motion, the cosine when anchor is
            // unit length; the segment test only reports contacts with a positive dot, so the
            // factor n5 drops further below FixedMath.unit for head-on hits.
            final int n3 = (int)((long)(int)(((long)dotProduct << 28) / gameUnit.speed >> 14) * GameTables.cushionDamping >> 14);
            final int n5 = FixedMath.unit - n3;
            // Reflection subtracts twice the normal component.
            FixedMath.scaleVector(array3, -(dotProduct << 1));
            FixedMath.addVector(array, array3);
            array2[0] = array[0];
            array2[1] = array[1];
            // A quarter-turned copy scaled by residue adds a sideways component once; residue is
            // then cleared.
            FixedMath.rotateQuarterTurn(array2);
            FixedMath.scaleVector(array2, gameUnit.residue);
            FixedMath.addVector(array, array2);
            gameUnit.residue = 0;
            // Speed and direction are split again after damping.
            FixedMath.scaleVector(array, n5);
            gameUnit.speed = FixedMath.length(array);
            if (gameUnit.speed != 0) {
                FixedMath.divideVector(array, gameUnit.speed);
            }
        }
    }
    
    /**
     * Returns true as soon as the unit overlaps an enabled unit on the main list or lies within
     * reach of an obstacle, and false otherwise.
     */
    static boolean canPlaceAtRear(final GameUnit gameUnit) {
        GameUnit nextUnit = GameUnit.headUnit;
        boolean b = true;
        while (nextUnit != null) {
            if (nextUnit != gameUnit && !nextUnit.disabled && interceptTime(0, gameUnit, nextUnit) == 0) {
                return b;
            }
            nextUnit = nextUnit.nextUnit;
        }
        for (GameUnit nextUnit2 = GameUnit.neutralUnits; nextUnit2 != null; nextUnit2 = nextUnit2.nextUnit) {
            if (nextUnit2 != gameUnit) {
                timeToReach(0, gameUnit, nextUnit2);
            }
        }
        for (GameUnit nextUnit3 = GameUnit.obstacleUnits; nextUnit3 != null; nextUnit3 = nextUnit3.nextUnit) {
            if (nextUnit3 != gameUnit && timeToPass(0, gameUnit, nextUnit3) == 1) {
                return b;
            }
        }
        b = false;
        return b;
    }
    
    /**
     * Solves friction/2 × t² + n × t = n2 for t and returns n plus friction times t, with t
     * shifted right by 8 first; the root with the plus sign is taken when it is nonnegative, and
     * when both roots are negative the result is 0.
     */
    static int computeLimit(final int n, final int n2) {
        final int aS = GameTables.friction;
        // Square root of n² + 2 × friction × n2, the discriminant of that quadratic.
        final int sqrt = FixedMath.sqrt((int)((long)n * n >> 14) + (int)((long)(int)((long)aS * n2 >> 14) << 15 >> 14));
        final int n9 = (int)(((long)(-n + sqrt) << 28) / aS >> 14);
        final int n14 = (int)(((long)(-n - sqrt) << 28) / aS >> 14);
        return (n9 < 0 && n14 < 0) ? 0 : ((int)((long)(((n9 >= 0) ? n9 : n14) >> 8) * aS >> 14) + n);
    }
    
    /**
     * Returns how far into n the first unit's centre comes within the pocket radius of the second
     * unit, moving only the first one; with n 0 it only tests overlap, returning 0 or
     * Integer.MAX_VALUE.
     */
    private static int timeToReach(final int n, final GameUnit gameUnit, final GameUnit gameUnit2) {
        final int[] array = { gameUnit2.posX - gameUnit.posX, gameUnit2.posY - gameUnit.posY };
        final int lengthSquared = FixedMath.lengthSquared(array);
        if (n == 0) {
            if (lengthSquared < GameTables.pocketRadiusSquared) {
                return 0;
            }
        }
        else {
            final int[] acceleration = gameUnit.acceleration;
            final int lengthSquared2 = FixedMath.lengthSquared(acceleration);
            // Quick reject: if the squared distance minus the squared radius exceeds the squared
            // travel, the circle is out of reach this interval.
            if (lengthSquared - GameTables.pocketRadiusSquared <= lengthSquared2) {
                final int[] array2 = { acceleration[0], acceleration[1] };
                final int sqrt = FixedMath.sqrt(lengthSquared2);
                if (sqrt != 0) {
                    FixedMath.divideVector(array2, sqrt);
                }
                // From here the same line-circle steps as interceptTime: projection, squared miss
                // distance, entry distance and fraction of n, with a negative result raised to 1.
                final int dotProduct = FixedMath.dotProduct(array2, array);
                if (dotProduct > 0) {
                    final int n2 = lengthSquared - (int)((long)dotProduct * dotProduct >> 14);
                    if (n2 <= GameTables.pocketRadiusSquared) {
                        final int n3 = dotProduct - FixedMath.sqrt(GameTables.pocketRadiusSquared - n2);
                        if (n3 <= sqrt) {
                            int n4 = (int)(((long)n3 << 28) / sqrt >> 14) * n >> 14;
                            if (n4 < 0) {
                                n4 = 1;
                            }
                            return n4;
                        }
                    }
                }
            }
        }
        return Integer.MAX_VALUE;
    }
    
    /**
     * Copies the state of every main type-1 unit onto its copy so the copy set starts from the
     * same positions and motion. Vectors are written element by element into the copy's own
     * arrays, and the motion fields are copied only for type-1 units.
     */
    static void syncCopies() {
        GameUnit nextUnit = GameUnit.headUnit;
        while (nextUnit != null) {
            final GameUnit copy = nextUnit.copy;
            copy.animFrame = nextUnit.animFrame;
            copy.animState = nextUnit.animState;
            copy.screenX = nextUnit.screenX;
            copy.screenY = nextUnit.screenY;
            copy.baseKind = nextUnit.baseKind;
            copy.hidden = nextUnit.hidden;
            copy.animFrame = nextUnit.animFrame;
            copy.animState = nextUnit.animState;
            copy.baseKind = nextUnit.baseKind;
            copy.kind = nextUnit.kind;
            copy.parent = nextUnit.parent;
            copy.captured = nextUnit.captured;
            copy.flipped = nextUnit.flipped;
            copy.unitType = nextUnit.unitType;
            copy.posX = nextUnit.posX;
            copy.posY = nextUnit.posY;
            switch (copy.unitType) {
                case 1: {
                    copy.speed = nextUnit.speed;
                    copy.velocity[0] = nextUnit.velocity[0];
                    copy.velocity[1] = nextUnit.velocity[1];
                    copy.disabled = nextUnit.disabled;
                    copy.waitTime = nextUnit.waitTime;
                    copy.waitInterval = nextUnit.waitInterval;
                    copy.residue = nextUnit.residue;
                    copy.target = nextUnit.target;
                    copy.acceleration[0] = nextUnit.acceleration[0];
                    copy.acceleration[1] = nextUnit.acceleration[1];
                    copy.impulse[0] = nextUnit.impulse[0];
                    copy.impulse[1] = nextUnit.impulse[1];
                    break;
                }
                default: {
                    break;
                }
            }
            nextUnit = nextUnit.nextUnit;
        }
    }
    
    /**
     * Moves the unit by the displacement updateVelocity prepared, then applies friction and the
     * decaying impulse for an interval n, so it expects updateVelocity to have run for the same n.
     */
    private void integrate(final int n) {
        this.posX += this.acceleration[0];
        this.posY += this.acceleration[1];
        // Interval length as a 14-bit fraction of 1024: n 1024 gives 16384, n 64 gives 1024.
        final int d = n << 14 >> 10;
        // Friction applies only to moving units that are not waiting; once speed falls below
        // FixedMath.unit the unit stops and its displacement is cleared.
        if (this.speed != 0 && this.waitTime == 0) {
            this.speed -= (int)(GameTables.friction * (long)d >> 14);
            if (this.speed < FixedMath.unit) {
                this.speed = 0;
                this.acceleration[0] = 0;
                this.acceleration[1] = 0;
            }
        }
        if (this.impulse[0] != 0 || this.impulse[1] != 0) {
            final int length = FixedMath.length(this.impulse);
            if (length != 0) {
                // Unit vector against the impulse, scaled to GameTables.spinFriction for this
                // interval; if that exceeds the impulse length the impulse is zeroed instead of
                // reversed.
                final int[] array = { -this.impulse[0], -this.impulse[1] };
                FixedMath.divideVector(array, length);
                final int n2 = (int)(GameTables.spinFriction * (long)d >> 14);
                FixedMath.scaleVector(array, n2);
                if (n2 > length) {
                    this.impulse[0] = 0;
                    this.impulse[1] = 0;
                }
                else {
                    FixedMath.addVector(this.impulse, array);
                }
            }
            else {
                this.impulse[0] = 0;
                this.impulse[1] = 0;
            }
            // The remaining impulse, scaled by the interval, is added to the velocity vector and
            // speed and direction are split again, so an impulse can set a still unit moving.
            final int[] array2 = { this.impulse[0], this.impulse[1] };
            FixedMath.scaleVector(array2, d);
            FixedMath.scaleVector(this.velocity, this.speed);
            FixedMath.addVector(this.velocity, array2);
            this.speed = FixedMath.length(this.velocity);
            if (this.speed != 0) {
                FixedMath.divideVector(this.velocity, this.speed);
            }
        }
    }
    
    /**
     * Response for contacts between two type-1 units. With GameCore.precisePhysics the positions
     * are corrected first; then the velocity components along the line of centres are exchanged,
     * optionally scaled by GameTables.restitution, and the damaged and boosted flags may change
     * the outcome before speed and direction are split again.
     */
    private static void collideUnits(final GameUnit gameUnit, final GameUnit gameUnit2) {
        if (GameCore.precisePhysics) {
            // Move both units back to the exact contact distance along their paths.
            final int r = GameTables.contactDistance;
            final int rSquared = GameTables.contactDistanceSquared;
            final int gap = GameCore.vectorLength(gameUnit2.posX - gameUnit.posX, gameUnit2.posY - gameUnit.posY) - r;
            // Gaps within 2 of contactDistance are left alone.
            if (((gap < 0) ? (-gap) : gap) > 2) {
                final long dx = gameUnit2.posX - gameUnit.posX;
                final long dy = gameUnit2.posY - gameUnit.posY;
                final long l2 = (long)gameUnit.velocity[0] * gameUnit.speed + 8192L >> 14;
                final long l3 = (long)gameUnit.velocity[1] * gameUnit.speed + 8192L >> 14;
                final long l4 = (long)gameUnit2.velocity[0] * gameUnit2.speed + 8192L >> 14;
                final long l5 = (long)gameUnit2.velocity[1] * gameUnit2.speed + 8192L >> 14;
                // l6 and l7 are the first unit's velocity relative to the second; the same
                // quadratic as in separateUnits gives how far to step both back.
                final long l6 = l2 - l4;
                final long l7 = l3 - l5;
                final long l8 = dx * dx + 8192L >> 14;
                final long l9 = dy * dy + 8192L >> 14;
                final long l10 = l6 * l6 + 8192L >> 14;
                final long l11 = l7 * l7 + 8192L >> 14;
                final long l12 = l10 + l11;
                if (l12 > 2L) {
                    final long l13 = GameCore.sqrtLong((rSquared * l12 + 8192L >> 14) - (l8 * l11 + 8192L >> 14) + 2L * (((l6 * l7 + 8192L >> 14) * dx + 8192L >> 14) * dy + 8192L >> 14) - (l10 * l9 + 8192L >> 14));
                    final long l14 = (dy * l7 + 8192L >> 14) + (dx * l6 + 8192L >> 14);
                    final long l15 = (l13 + l14 << 14 << 1) / l12 + 1L >> 1;
                    long l16 = (l13 - l14 << 14 << 1) / l12 + 1L >> 1;
                    // The root of smaller magnitude is used, so the units move as little as
                    // possible.
                    if (((l16 < 0L) ? (-l16) : l16) >= ((l15 < 0L) ? (-l15) : l15)) {
                        l16 = l15;
                    }
                    final int n3 = gameUnit.posX - (int)(l2 * l16 + 8192L >> 14);
                    final int n4 = gameUnit.posY - (int)(l3 * l16 + 8192L >> 14);
                    final int n5 = gameUnit2.posX - (int)(l4 * l16 + 8192L >> 14);
                    final int n6 = gameUnit2.posY - (int)(l16 * l5 + 8192L >> 14);
                    final int n7 = GameCore.vectorLength(n5 - n3, n6 - n4) - r;
                    // Positions are replaced only when the new gap is closer to contactDistance
                    // than the old one.
                    if (((n7 < 0) ? (-n7) : n7) < ((gap < 0) ? (-gap) : gap)) {
                        gameUnit.posX = n3;
                        gameUnit.posY = n4;
                        gameUnit2.posX = n5;
                        gameUnit2.posY = n6;
                    }
                }
            }
        }
        final int[] array3 = new int[2];
        final int[] array4 = new int[2];
        // Both velocity arrays now hold full velocity vectors, scaled in place.
        FixedMath.scaleVector(gameUnit.velocity, gameUnit.speed);
        FixedMath.scaleVector(gameUnit2.velocity, gameUnit2.speed);
        final int[] velocity = gameUnit.velocity;
        final int[] velocity2 = gameUnit2.velocity;
        array4[0] = gameUnit2.posX - gameUnit.posX;
        array4[1] = gameUnit2.posY - gameUnit.posY;
        FixedMath.normalizeVector(array4);
        // n13 is the difference of the two velocities along the unit normal; moving it from the
        // first unit to the second swaps their normal components, as for equal masses, and leaves
        // the tangential parts.
        final int n13 = FixedMath.dotProduct(array4, velocity) - FixedMath.dotProduct(array4, velocity2);
        array3[0] = array4[0];
        array3[1] = array4[1];
        FixedMath.scaleVector(array3, n13);
        FixedMath.subtractVector(velocity, array3);
        FixedMath.addVector(velocity2, array3);
        if (GameCore.precisePhysics) {
            FixedMath.scaleVector(velocity, GameTables.restitution);
            FixedMath.scaleVector(velocity2, GameTables.restitution);
        }
        // Only the first matching flag applies, first unit before second and damaged before
        // boosted. A damaged unit sends its partner after a chase target through chooseTarget,
        // which overwrites the partner's velocity with twice its offset to that target, so the
        // speed derived below comes from that offset and skips the cap.
        if (gameUnit.damaged) {
            gameUnit2.chooseTarget();
            gameUnit.damaged = false;
        }
        else if (gameUnit2.damaged) {
            gameUnit.chooseTarget();
            gameUnit2.damaged = false;
        }
        else if (gameUnit.boosted) {
            FixedMath.scaleVector(velocity2, 65536);
        }
        else if (gameUnit2.boosted) {
            FixedMath.scaleVector(velocity, 65536);
        }
        // Split into speed and unit direction.
        gameUnit.speed = FixedMath.length(velocity);
        if (gameUnit.speed != 0) {
            FixedMath.divideVector(velocity, gameUnit.speed);
        }
        // Speed is capped at 7372800 unless the unit has a chase target; the second unit gets the
        // same cap below.
        if (gameUnit.speed > 7372800 && gameUnit.chaseTarget == null) {
            gameUnit.speed = 7372800;
        }
        final int speed = gameUnit.speed;
        gameUnit2.speed = FixedMath.length(velocity2);
        if (gameUnit2.speed != 0) {
            FixedMath.divideVector(velocity2, gameUnit2.speed);
        }
        if (gameUnit2.speed > 7372800 && gameUnit2.chaseTarget == null) {
            gameUnit2.speed = 7372800;
        }
        final int speed2 = gameUnit2.speed;
    }
    
    /**
     * Returns how far into n the unit comes within 163840 plus ballRadius of the obstacle's
     * centre, following its direction and displacement length; 1 if it is already that close,
     * Integer.MAX_VALUE for a disabled obstacle or a miss. With n 0 a reachable obstacle gives 0,
     * so callers test for 1 to find overlaps.
     */
    private static int timeToPass(final int n, final GameUnit gameUnit, final GameUnit gameUnit2) {
        int result;
        if (gameUnit2.disabled) {
            result = Integer.MAX_VALUE;
        }
        else {
            final int dx = gameUnit2.posX - gameUnit.posX;
            final int dy = gameUnit2.posY - gameUnit.posY;
            final int reach = 163840 + GameTables.ballRadius;
            final int reachSquared = (int)((long)reach * reach + 8192L >> 14);
            if (FixedMath.lengthSquaredOf(dx, dy) < reachSquared) {
                result = 1;
            }
            else {
                final int dirX = gameUnit.velocity[0];
                final int dirY = gameUnit.velocity[1];
                // k is the length of this interval's displacement; along and across are the
                // offset's components along and across the unit's direction.
                final int k = GameCore.vectorLength(gameUnit.acceleration[0], gameUnit.acceleration[1]);
                final int along = (int)((long)dirX * dx + 8192L >> 14) + (int)((long)dirY * dy + 8192L >> 14);
                // The obstacle must lie ahead and within the travel plus the reach.
                if (along >= 0 && k != 0 && along <= k + reach) {
                    int across = (int)((long)dirY * dx + 8192L >> 14) + (int)((long)dirX * -dy + 8192L >> 14);
                    if (across < 0) {
                        across = -across;
                    }
                    if (across > reach) {
                        result = Integer.MAX_VALUE;
                    }
                    else {
                        // Travel to the first touching point; the time is that share of k applied
                        // to n, rounded, with a negative result raised to 1.
                        final int travel = along - GameCore.sqrt(reachSquared - (int)((long)across * across + 8192L >> 14));
                        if (travel > k) {
                            result = Integer.MAX_VALUE;
                        }
                        else {
                            result = ((int)(((long)travel << 14 << 1) / k + 1L) >> 1) * n + 8192 >> 14;
                            if (result < 0) {
                                result = 1;
                            }
                        }
                    }
                }
                else {
                    result = Integer.MAX_VALUE;
                }
            }
        }
        return result;
    }
    
    /**
     * Returns the queue to its empty state with a full-rescan mask and no countdown.
     */
    private static void resetPairs() {
        GameUnit.pairMask = -1;
        GameUnit.pairCount = 0;
        GameUnit.pairCountdown = -1;
    }
    
    /**
     * Captures the unit into target: stops it, clears its impulse, marks it disabled and deployed,
     * and keeps its last velocity in pushX and pushY to start the fall animation. When
     * GameCore.simulating is false and GameCore.currentPlayer is not 1, it also records the first
     * pocket hit, whether a different one followed, and the matching GameCore.pocketUsed entry.
     */
    private static void attachTo(final GameUnit gameUnit, final GameUnit target) {
        gameUnit.impulse[0] = 0;
        gameUnit.impulse[1] = 0;
        gameUnit.target = target;
        gameUnit.disabled = true;
        // Velocity vector at capture, taken before speed and velocity are cleared below.
        gameUnit.pushX = (int)((long)gameUnit.speed * gameUnit.velocity[0] + 8192L >> 14);
        gameUnit.pushY = (int)((long)gameUnit.speed * gameUnit.velocity[1] + 8192L >> 14);
        gameUnit.pushZ = 0;
        gameUnit.deployed = true;
        gameUnit.speed = 0;
        gameUnit.velocity[0] = 0;
        gameUnit.velocity[1] = 0;
        if (!GameCore.simulating && GameCore.currentPlayer != 1) {
            if (GameCore.firstPocket == null) {
                GameCore.firstPocket = target;
            }
            else if (GameCore.firstPocket != target) {
                GameCore.multiplePockets = true;
            }
            for (int i = 0; i < GameCore.pockets.length; ++i) {
                if (GameCore.pockets[i] == target) {
                    GameCore.pocketUsed[i] = 1;
                    break;
                }
            }
        }
    }
    
    /**
     * Starts a chase: a wait of 1500 with waitInterval 500, and a target that is the current
     * player's pocket in game mode 5 or else the nearest neutral unit by distance. The velocity is
     * set to twice the offset to the target, not normalised; collideUnits derives speed and
     * direction from it.
     */
    private void chooseTarget() {
        this.waitInterval = (this.waitTime = 1500) / 3;
        this.chaseTarget = null;
        if (GameCore.gameMode == 5) {
            this.chaseTarget = ((GameCore.currentPlayer == 0) ? GameCore.firstPlayerPocket : GameCore.secondPlayerPocket);
        }
        else {
            int nearest = Integer.MAX_VALUE;
            for (GameUnit nextUnit = GameUnit.neutralUnits; nextUnit != null; nextUnit = nextUnit.nextUnit) {
                final int k = GameCore.vectorLength(this.posX - nextUnit.posX, this.posY - nextUnit.posY);
                if (k < nearest) {
                    this.chaseTarget = nextUnit;
                    nearest = k;
                }
            }
        }
        final int n = this.chaseTarget.posX - this.posX;
        final int n2 = this.chaseTarget.posY - this.posY;
        this.velocity[0] = n << 1;
        this.velocity[1] = n2 << 1;
    }
    
    /**
     * Response for type-16 contacts: moves the unit to ballRadius from the other's centre,
     * reflects its velocity about the line of centres and damps it as applyImpulse does, more for
     * head-on hits.
     */
    private static void pushBack(final GameUnit gameUnit, final GameUnit gameUnit2) {
        if (gameUnit.speed != 0) {
            separateUnits(gameUnit, gameUnit2, GameTables.ballRadius);
            final int[] array = { gameUnit2.posX - gameUnit.posX, gameUnit2.posY - gameUnit.posY };
            FixedMath.normalizeVector(array);
            FixedMath.scaleVector(gameUnit.velocity, gameUnit.speed);
            // n is the velocity component toward the other unit, positive when approaching.
            final int n = FixedMath.dotProduct(array, gameUnit.velocity);
            FixedMath.scaleVector(array, -(n << 1));
            FixedMath.addVector(gameUnit.velocity, array);
            final int n4 = (int)((long)(int)(((long)n << 28) / gameUnit.speed >> 14) * GameTables.cushionDamping >> 14);
            final int n6 = FixedMath.unit - n4;
            FixedMath.scaleVector(gameUnit.velocity, n6);
            gameUnit.speed = FixedMath.length(gameUnit.velocity);
            if (gameUnit.speed != 0) {
                FixedMath.divideVector(gameUnit.velocity, gameUnit.speed);
            }
        }
    }
    
    /**
     * Per-frame update after the physics pass. Type-1 units pick waiting, idle or moving frames
     * and attached ones run the fall animation; kinds 27 and 25 only project; kind 66 drives the
     * placement of GameCore.placedUnit; type 512 runs the cue states. Type-1 units and kinds 27
     * and 25 end with the same world-to-screen projection.
     */
    public final void updateAI() {
        if (this == GameCore.activeUnit) {
            final int n = this.waitTime;
        }
        if (this.unitType == 1) {
            pocketFall: {
                // Only the active unit animates its wait, switching animState 1 to 2.
                if (this.waitTime > 0 && this == GameCore.activeUnit) {
                    if (this.animState == 1) {
                        this.animState = 2;
                    }
                    // Frame 28 while waitTime lies in (waitInterval, 2 × waitInterval], 27
                    // otherwise: with the wait from chooseTarget that is above 500 and up to 1000.
                    if (this.waitTime <= this.waitInterval << 1 && this.waitTime > this.waitInterval) {
                        this.animFrame = 28;
                    }
                    else {
                        this.animFrame = 27;
                    }
                    if (GameCore.gameState == 550 && GameCore.playerGroups[GameCore.currentPlayer] == -1 && !this.disabled && !GameCore.referenceUnit.disabled && (GameCore.gameMode == 0 || GameCore.gameMode == 0)) {
                        FixedMath.lengthSquared(new int[] { this.posX - GameCore.referenceUnit.posX, this.posY - GameCore.referenceUnit.posY });
                        final int n2 = GameTables.contactDistanceSquared;
                    }
                }
                else if (this.disabled) {
                    // Runs only until the unit is captured or finished; with
                    // GameCore.skipAnimations it is captured at once.
                    if (!this.captured && !this.finished) {
                        if (GameCore.skipAnimations) {
                            this.captured = true;
                        }
                        else {
                            // Animate the unit falling into its pocket.
                            final int frameTime = GameCore.frameTime;
                            // frameTime capped at 120 and divided by 1000 with 14 fraction bits:
                            // 60 gives 983, and anything from 120 up gives 1966.
                            final int stepTime = (((frameTime >= 120) ? 120 : frameTime) << 14) / 1000;
                            // All fall motion is tracked as an offset from the target and written
                            // back to posX and posY at the end.
                            int offsetX = this.posX - this.target.posX;
                            int offsetY = this.posY - this.target.posY;
                            final int distance = GameCore.vectorLength(offsetX, offsetY);
                            final int innerRadius = 294912 - GameTables.ballRadius;
                            // dirX, dirY: unit direction from the target toward a fixed point; for
                            // targets other than pockets[2] and pockets[3] both components are
                            // replaced by GameCore.sqrt(32768) / 2 with their signs, giving a
                            // diagonal.
                            final int centerX = 4358144 - this.target.posX;
                            final int centerY = -6553600 - this.target.posY;
                            final int centerDistance = GameCore.vectorLength(centerX, centerY);
                            int dirX = (int)(((long)centerX << 14 << 1) / centerDistance + 1L) >> 1;
                            int dirY = (int)(((long)centerY << 14 << 1) / centerDistance + 1L) >> 1;
                            final boolean flag = this.target == GameCore.pockets[2] || this.target == GameCore.pockets[3];
                            if (!flag) {
                                dirX = GameCore.sqrt(32768) / 2 * ((dirX < 0) ? -1 : 1);
                                dirY = ((dirY < 0) ? -1 : 1) * (GameCore.sqrt(32768) / 2);
                            }
                            // While timer is negative, a unit outside innerRadius is pulled toward
                            // the target with a force proportional to how far it lies inside
                            // 294912, divided by ballRadius; beyond 294912 the force is 0.
                            if (this.timer < 0 && distance > innerRadius) {
                                final int normalX = (int)(((long)offsetX << 14 << 1) / distance + 1L) >> 1;
                                final int normalY = (int)(((long)offsetY << 14 << 1) / distance + 1L) >> 1;
                                final int overlap = 294912 - distance;
                                final int force = (int)(((overlap <= 0) ? 0 : overlap) * 2457600L + 8192L >> 14);
                                final int pull = -((int)(((long)force << 14 << 1) / GameTables.ballRadius + 1L) >> 1);
                                this.pushX += (int)((long)(int)((long)normalX * pull + 8192L >> 14) * stepTime + 8192L >> 14);
                                this.pushY = (int)((long)(int)((long)normalY * pull + 8192L >> 14) * stepTime + 8192L >> 14) + this.pushY;
                            }
                            else {
                                // A unit not deployed that drifts farther than 294912 plus four
                                // ballRadius is captured, and the rest of this animation,
                                // including the position write-back, is skipped.
                                if (!this.deployed && distance > 294912 + GameTables.ballRadius * 4) {
                                    this.captured = true;
                                    break pocketFall;
                                }
                                // A deployed unit gains a fixed pushZ increment per frame.
                                if (this.deployed) {
                                    this.pushZ += (int)(2457600L * stepTime + 8192L >> 14);
                                }
                            }
                            final int innerRadiusSquared = (int)((long)innerRadius * innerRadius + 8192L >> 14);
                            int step;
                            // The frame is split into sub-steps, each ending at the next event:
                            // hitting the innerRadius circle, a landing, or the end of the frame.
                            for (int elapsed = 0; elapsed < stepTime; elapsed += step) {
                                boolean bounce = false;
                                boolean landed;
                                if (this.deployed) {
                                    final long l = (long)this.pushX * this.pushX + 8192L >> 14;
                                    final long speedSquared = ((long)this.pushY * this.pushY + 8192L >> 14) + l;
                                    final long l2 = (long)offsetX * this.pushX + 8192L >> 14;
                                    final long projection = ((long)offsetY * this.pushY + 8192L >> 14) + l2;
                                    // Quadratic for when offset + push × t reaches innerRadius:
                                    // |push|² t² + 2 (offset · push) t + |offset|² − R² = 0; the
                                    // discriminant is the projection squared minus the constant
                                    // term times |push|².
                                    final long discriminant = (projection * projection + 8192L >> 14) - ((((long)offsetX * offsetX + 8192L >> 14) + ((long)offsetY * offsetY + 8192L >> 14) - innerRadiusSquared) * speedSquared + 8192L >> 14);
                                    if (discriminant >= 0L && speedSquared != 0L) {
                                        final int first = (int)((-projection - GameCore.sqrtLong(discriminant) << 14 << 1) / speedSquared + 1L >> 1);
                                        step = (int)((-projection + GameCore.sqrtLong(discriminant) << 14 << 1) / speedSquared + 1L >> 1);
                                        // The earlier positive root inside the remaining time ends
                                        // the sub-step with a bounce; without one, the sub-step
                                        // runs to the end of the frame.
                                        if (first > 0 && first <= stepTime - elapsed) {
                                            if (step >= first || step <= 0) {
                                                step = first;
                                            }
                                            bounce = true;
                                        }
                                        else if (step > 0 && step <= stepTime - elapsed) {
                                            bounce = true;
                                        }
                                        else {
                                            step = stepTime - elapsed;
                                            bounce = false;
                                        }
                                    }
                                    else {
                                        step = stepTime - elapsed;
                                        bounce = false;
                                    }
                                    // landing is the time until timer reaches initialDelay at the
                                    // current pushZ; inside the sub-step it cuts the sub-step
                                    // there and ends it with a landing instead of a bounce.
                                    if (this.pushZ > 0) {
                                        final int landing = (int)(((long)(GameUnit.initialDelay - this.timer) << 14 << 1) / this.pushZ + 1L) >> 1;
                                        if (landing < step && landing > 0) {
                                            bounce = false;
                                            landed = true;
                                            step = landing;
                                        }
                                        else if (landing == step) {
                                            landed = true;
                                        }
                                        else {
                                            // A zero landing time means timer already equals
                                            // initialDelay, so the deployed phase ends without a
                                            // landing.
                                            if (landing == 0) {
                                                this.deployed = false;
                                                this.pushZ = 0;
                                                this.timer = GameUnit.initialDelay;
                                            }
                                            landed = false;
                                        }
                                    }
                                    else {
                                        landed = false;
                                    }
                                }
                                else {
                                    step = stepTime - elapsed;
                                    landed = false;
                                }
                                // Advance the offset by this sub-step and roll the model by the
                                // same distance, as updateVelocity does.
                                offsetX += (int)((long)this.pushX * step + 8192L >> 14);
                                offsetY += (int)((long)this.pushY * step + 8192L >> 14);
                                final int k3 = GameCore.vectorLength(offsetX, offsetY);
                                final int rollX = -(int)((long)step * this.pushX + 8192L >> 14);
                                final int rollY = (int)((long)step * this.pushY + 8192L >> 14);
                                final int rollLength = GameCore.vectorLength(rollX, rollY);
                                if (rollLength > 0) {
                                    final int inverse = (int)(536870912L / rollLength + 1L) >> 1;
                                    final Quaternion rotation = Quaternion.scaledQuaternion((int)((long)rollX * inverse + 8192L >> 14), (int)((long)rollY * inverse + 8192L >> 14), 0, -((int)(((long)rollLength << 14 << 1) / 875007L + 1L) >> 1));
                                    rotation.normalize();
                                    this.model.rotate(rotation);
                                }
                                // Not deployed: accelerate along dirX, dirY. Outside innerRadius,
                                // motion against that direction bounces off the circle, and a unit
                                // farther than innerRadius from the direction line has its
                                // sideways velocity reversed.
                                if (!this.deployed) {
                                    this.pushX += (int)((long)step * (int)(dirX * 614400L + 8192L >> 14) + 8192L >> 14);
                                    this.pushY += (int)((long)step * (int)(dirY * 614400L + 8192L >> 14) + 8192L >> 14);
                                    if (k3 > innerRadius) {
                                        if ((int)((long)this.pushX * dirX + 8192L >> 14) + (int)((long)this.pushY * dirY + 8192L >> 14) < 0) {
                                            bounce = true;
                                        }
                                        else {
                                            int side = (int)((long)dirX * offsetY + 8192L >> 14) - (int)((long)dirY * offsetX + 8192L >> 14);
                                            if (side < 0) {
                                                side = -side;
                                            }
                                            if (side > innerRadius) {
                                                final int across = -(int)((long)dirX * this.pushY + 8192L >> 14) + (int)((long)dirY * this.pushX + 8192L >> 14);
                                                this.pushX -= (int)((long)across * dirY + 8192L >> 14) * 2;
                                                this.pushY = (int)((long)across * dirX + 8192L >> 14) * 2 + this.pushY;
                                            }
                                        }
                                    }
                                }
                                else {
                                    // Deployed and outside innerRadius: while timer is negative
                                    // the offset is clamped and the push corrected by the clamp
                                    // divided by the frame's stepTime; every such sub-step ends
                                    // with a bounce.
                                    if (k3 > innerRadius) {
                                        boolean clamped = false;
                                        if (this.timer < 0) {
                                            final int along = (int)((long)offsetX * dirX + 8192L >> 14) + (int)((long)offsetY * dirY + 8192L >> 14);
                                            // For pockets[2] and pockets[3], an offset behind the
                                            // direction is pulled back onto the innerRadius
                                            // circle; otherwise only its y is limited to
                                            // innerRadius plus a margin that grows with the
                                            // distance along the direction.
                                            if (flag) {
                                                if (along < 0) {
                                                    final int clampedX = (int)(((long)(int)((long)offsetX * innerRadius + 8192L >> 14) << 14 << 1) / k3 + 1L) >> 1;
                                                    final int clampedY = (int)(((long)(int)((long)offsetY * innerRadius + 8192L >> 14) << 14 << 1) / k3 + 1L) >> 1;
                                                    this.pushX = ((int)(((long)(clampedX - offsetX) << 14 << 1) / stepTime + 1L) >> 1) + this.pushX;
                                                    this.pushY = ((int)(((long)(clampedY - offsetY) << 14 << 1) / stepTime + 1L) >> 1) + this.pushY;
                                                    offsetY = clampedY;
                                                    offsetX = clampedX;
                                                }
                                                else {
                                                    final int lateral = (int)((long)offsetX * dirY + 8192L >> 14) - (int)((long)offsetY * dirX + 8192L >> 14);
                                                    final int radius = GameTables.ballRadius;
                                                    final int margin = along + (int)((long)(GameCore.sqrt(32768) - 32768) * radius + 8192L >> 14);
                                                    if (lateral > innerRadius + margin) {
                                                        final int newY = (int)((long)-dirX * (innerRadius + margin) + 8192L >> 14);
                                                        this.pushY += (int)(((long)(newY - offsetY) << 14 << 1) / stepTime + 1L) >> 1;
                                                        clamped = true;
                                                        offsetY = newY;
                                                    }
                                                    else {
                                                        int newY;
                                                        if (lateral < -innerRadius - margin) {
                                                            newY = (int)((long)-dirX * (-innerRadius - margin) + 8192L >> 14);
                                                            this.pushY += (int)(((long)(newY - offsetY) << 14 << 1) / stepTime + 1L) >> 1;
                                                            clamped = true;
                                                        }
                                                        else {
                                                            newY = offsetY;
                                                        }
                                                        offsetY = newY;
                                                    }
                                                }
                                            }
                                            else if (along < 0) {
                                                // Other targets: behind the direction the offset is
                                                // put back on the circle; ahead of it the sideways
                                                // distance from the direction line is limited to
                                                // boundaryLimit by moving the offset across the
                                                // line.
                                                final int clampedX = (int)(((long)(int)((long)offsetX * innerRadius + 8192L >> 14) << 14 << 1) / k3 + 1L) >> 1;
                                                final int clampedY = (int)(((long)(int)((long)offsetY * innerRadius + 8192L >> 14) << 14 << 1) / k3 + 1L) >> 1;
                                                this.pushX = ((int)(((long)(clampedX - offsetX) << 14 << 1) / stepTime + 1L) >> 1) + this.pushX;
                                                this.pushY = ((int)(((long)(clampedY - offsetY) << 14 << 1) / stepTime + 1L) >> 1) + this.pushY;
                                                offsetY = clampedY;
                                                offsetX = clampedX;
                                            }
                                            else {
                                                final int lateral = (int)((long)offsetX * dirY + 8192L >> 14) - (int)((long)offsetY * dirX + 8192L >> 14);
                                                if (lateral > GameUnit.boundaryLimit) {
                                                    final int excess = lateral - GameUnit.boundaryLimit;
                                                    final int newX = offsetX - (int)((long)excess * dirY + 8192L >> 14);
                                                    final int newY = (int)((long)excess * dirX + 8192L >> 14) + offsetY;
                                                    this.pushX = ((int)(((long)(newX - offsetX) << 14 << 1) / stepTime + 1L) >> 1) + this.pushX;
                                                    this.pushY = ((int)(((long)(newY - offsetY) << 14 << 1) / stepTime + 1L) >> 1) + this.pushY;
                                                    offsetY = newY;
                                                    offsetX = newX;
                                                }
                                                else if (lateral < -GameUnit.boundaryLimit) {
                                                    final int excess = -(lateral + GameUnit.boundaryLimit);
                                                    final int newX = (int)((long)excess * dirY + 8192L >> 14) + offsetX;
                                                    final int newY = offsetY - (int)((long)excess * dirX + 8192L >> 14);
                                                    this.pushX = ((int)(((long)(newX - offsetX) << 14 << 1) / stepTime + 1L) >> 1) + this.pushX;
                                                    this.pushY = ((int)(((long)(newY - offsetY) << 14 << 1) / stepTime + 1L) >> 1) + this.pushY;
                                                    offsetY = newY;
                                                    offsetX = newX;
                                                }
                                            }
                                            // Without a clamp, pushZ grows by the fixed increment
                                            // but is capped at limit, the value that brings timer
                                            // to minus sqrt(rest) in this sub-step, where rest is
                                            // ballRadius² minus the squared overlap; it is 0 when
                                            // timer is already past that.
                                            if (!clamped) {
                                                final int overlap = 294912 - k3;
                                                int rest = GameTables.ballRadiusSquared - (int)((long)overlap * overlap + 8192L >> 14);
                                                if (rest <= 0) {
                                                    rest = 0;
                                                }
                                                final int limit = (int)(((long)(-GameCore.sqrt(rest) - this.timer) << 14 << 1) / step + 1L) >> 1;
                                                int fall;
                                                if (limit < 0) {
                                                    fall = 0;
                                                }
                                                else {
                                                    fall = this.pushZ + (int)(2457600L * step + 8192L >> 14);
                                                    if (fall >= limit) {
                                                        fall = limit;
                                                    }
                                                }
                                                this.pushZ = fall;
                                            }
                                        }
                                        bounce = true;
                                    }
                                    // timer advances by the distance pushZ covers in this
                                    // sub-step.
                                    this.timer += (int)((long)step * this.pushZ + 8192L >> 14);
                                }
                                // Bounce off the circle: an outward component is reflected and the
                                // whole push is halved by the shift left 13 then right 14.
                                if (bounce) {
                                    final int inverse = (int)(536870912L / k3 + 1L) >> 1;
                                    final int normalX = (int)((long)offsetX * inverse + 8192L >> 14);
                                    final int normalY = (int)((long)offsetY * inverse + 8192L >> 14);
                                    final int outward = (int)((long)this.pushX * normalX + 8192L >> 14) + (int)((long)this.pushY * normalY + 8192L >> 14);
                                    if (outward > 0) {
                                        this.pushX = (int)(((long)(this.pushX - (int)((long)outward * normalX + 8192L >> 14) * 2) << 13) + 8192L >> 14);
                                        this.pushY = (int)(((long)(this.pushY - (int)((long)outward * normalY + 8192L >> 14) * 2) << 13) + 8192L >> 14);
                                    }
                                }
                                if (landed) {
                                    // Landing: kick is pushZ × 5461/16384 × 4096/16384, about a
                                    // twelfth of it, added along the direction; pushZ reverses to
                                    // a third of its size, and once that is below 245760 in
                                    // magnitude the bouncing stops and timer resets to
                                    // initialDelay.
                                    final int kick = (int)(((long)(int)(this.pushZ * 5461L + 8192L >> 14) << 12) + 8192L >> 14);
                                    this.pushX += (int)((long)kick * dirX + 8192L >> 14);
                                    this.pushY = (int)((long)kick * dirY + 8192L >> 14) + this.pushY;
                                    this.pushZ = -(int)(this.pushZ * 5461L + 8192L >> 14);
                                    int pushZ = this.pushZ;
                                    if (pushZ < 0) {
                                        pushZ = -pushZ;
                                    }
                                    if (pushZ < 245760) {
                                        this.pushZ = 0;
                                        this.timer = GameUnit.initialDelay;
                                        this.deployed = false;
                                    }
                                }
                            }
                            // Write the animated offset back as a world position.
                            this.posX = this.target.posX + offsetX;
                            this.posY = this.target.posY + offsetY;
                        }
                    }
                }
                else if (this.speed == 0 && this.impulse[0] == 0 && this.impulse[1] == 0) {
                    // Stopped units pick an idle frame once: 5 for kinds up to 8, a random frame
                    // from 5 to 8 for higher kinds; the active unit is held at frame 5.
                    if (this.animFrame == 0) {
                        this.animFrame = ((this.kind > 8) ? ((FixedMath.randomAngle() & 0x3) + 5) : 5);
                    }
                    else if (this == GameCore.activeUnit && this.animFrame != 5) {
                        this.animFrame = 5;
                    }
                }
                else if (this.animFrame != 0) {
                    // A moving unit shows frame 0.
                    this.animFrame = 0;
                }
            }
            // World to screen: screen x comes from -posY and screen y from posX, each scaled by
            // 6425/16384 and then divided by 16384 with rounding; posX 1638400 gives screenY 39 −
            // 41 + 28 = 26, and posY −1638400 gives screenX 277 + GameCore.scrollOffset.
            this.screenX = 320 - (((int)(-this.posY * 6425L + 8192L >> 14) + 8192 >> 14) - GameCore.scrollOffset) - 4;
            this.screenY = ((int)(this.posX * 6425L + 8192L >> 14) + 8192 >> 14) - 41 + 28;
            return;
        }
        if (this.kind == 27) {
            this.screenX = 320 - (((int)(-this.posY * 6425L + 8192L >> 14) + 8192 >> 14) - GameCore.scrollOffset) - 4;
            this.screenY = ((int)(this.posX * 6425L + 8192L >> 14) + 8192 >> 14) - 41 + 28;
            return;
        }
        if (this.kind == 25) {
            this.screenX = 320 - (((int)(-this.posY * 6425L + 8192L >> 14) + 8192 >> 14) - GameCore.scrollOffset) - 4;
            this.screenY = ((int)(this.posX * 6425L + 8192L >> 14) + 8192 >> 14) - 41 + 28;
            return;
        }
        // The kind-66 marker follows GameCore.placedUnit on screen: in state 0 it moves toward the
        // unit's projected position, in state 1 it drags the unit itself until placement is done.
        if (this.kind == 66) {
            switch (this.animFrame) {
                case 0: {
                    // Each call covers a third of the remaining screen distance; when both steps
                    // round to 0 the marker snaps onto the unit and moves to state 1.
                    final int n103 = (320 - (((int)(-GameCore.placedUnit.posY * 6425L + 8192L >> 14) + 8192 >> 14) - GameCore.scrollOffset) - 4 - this.screenX) / 3;
                    final int n104 = (((int)(GameCore.placedUnit.posX * 6425L + 8192L >> 14) + 8192 >> 14) - 41 + 28 - this.screenY) / 3;
                    this.screenX += n103;
                    this.screenY += n104;
                    if (n103 == 0 && n104 == 0) {
                        this.screenX = 320 - (((int)(-GameCore.placedUnit.posY * 6425L + 8192L >> 14) + 8192 >> 14) - GameCore.scrollOffset) - 4;
                        this.screenY = ((int)(GameCore.placedUnit.posX * 6425L + 8192L >> 14) + 8192 >> 14) - 41 + 28;
                        this.animFrame = 1;
                    }
                    break;
                }
                case 1: {
                    // While placement is not done, the placed unit is moved to the screen position
                    // a third of the way along, converted back to world coordinates through
                    // Viewport.worldScale with the projection offsets undone.
                    if (!GameCore.placementDone) {
                        final int n116 = (320 - (((int)(-GameCore.placedUnit.posY * 6425L + 8192L >> 14) + 8192 >> 14) - GameCore.scrollOffset) - 4 - this.screenX) / 3;
                        final int n117 = (((int)(GameCore.placedUnit.posX * 6425L + 8192L >> 14) + 8192 >> 14) - 41 + 28 - this.screenY) / 3;
                        final GameUnit placedUnit = GameCore.placedUnit;
                        final int newScreenY = GameCore.placedUnit.screenY + n117;
                        final int worldX = (int)((long)Viewport.worldScale * (newScreenY + 41 - 28 << 14) + 8192L >> 14);
                        final int newScreenX = GameCore.placedUnit.screenX + n116;
                        placedUnit.setPosition(worldX, (int)((long)Viewport.worldScale * (newScreenX - 320 - GameCore.scrollOffset + 4 << 14) + 8192L >> 14));
                        if (GameCore.placedUnit != null) {
                            // Once the screen steps vanish, the unit moves toward boundMin by at
                            // most 32768 × frameTime per call and snaps there, setting
                            // GameCore.placementDone, when within that distance.
                            if (n116 == 0 && n117 == 0) {
                                final int n118 = GameCore.placedUnit.boundMin[0] - GameCore.placedUnit.posX;
                                final int n119 = GameCore.placedUnit.boundMin[1] - GameCore.placedUnit.posY;
                                final int n120 = GameCore.vectorLength(n118, n119);
                                final int n121 = 32768 * GameCore.frameTime;
                                if (n120 <= n121) {
                                    GameCore.placedUnit.setPosition(GameCore.placedUnit.boundMin[0], GameCore.placedUnit.boundMin[1]);
                                    GameCore.placementDone = true;
                                }
                                else {
                                    // n122 is the share of the remaining offset that the allowed
                                    // step covers, with 14 fraction bits.
                                    final int n122 = (int)(((long)n121 << 14 << 1) / n120 + 1L) >> 1;
                                    GameCore.placedUnit.translate((int)((long)n118 * n122 + 8192L >> 14), (int)((long)n122 * n119 + 8192L >> 14));
                                }
                            }
                            this.screenX = 320 - (((int)(-GameCore.placedUnit.posY * 6425L + 8192L >> 14) + 8192 >> 14) - GameCore.scrollOffset) - 4;
                            this.screenY = ((int)(GameCore.placedUnit.posX * 6425L + 8192L >> 14) + 8192 >> 14) - 41 + 28;
                        }
                        break;
                    }
                    // After placement the marker only tracks the unit's projected position.
                    this.screenX = 320 - (((int)(-GameCore.placedUnit.posY * 6425L + 8192L >> 14) + 8192 >> 14) - GameCore.scrollOffset) - 4;
                    this.screenY = ((int)(GameCore.placedUnit.posX * 6425L + 8192L >> 14) + 8192 >> 14) - 41 + 28;
                    break;
                }
                default: {
                    break;
                }
            }
        }
        else if (this.unitType == 512) {
            // Cue states keyed on animFrame, all driving GameCore.cueDistance: 3 grows it, 4 and 8
            // shrink it toward ballRadius, 5 resets it from the power, 9 grows it to 1.5 times the
            // power distance and holds there, and 10 charges GameCore.shotCost once and moves on
            // to 11.
            switch (this.animFrame) {
                case 3: {
                    GameCore.cueDistance += 49152;
                    break;
                }
                case 4: {
                    // State 4 shrinks by 1.5 × (cuePower × 20 + cueBaseOffset) per 150 of
                    // frameTime: with that sum at 100 and frameTime 30, by 30 per call; it stops
                    // at ballRadius.
                    if ((GameCore.cueDistance -= (int)((GameCore.cuePower * 20 + GameTables.cueBaseOffset) * 24576L + 8192L >> 14) * GameCore.frameTime / 150) < GameTables.ballRadius) {
                        GameCore.cueDistance = GameTables.ballRadius;
                    }
                    break;
                }
                case 5: {
                    GameCore.cueDistance = GameCore.cuePower * 20 + GameTables.cueBaseOffset;
                    break;
                }
                case 8: {
                    // State 8 shrinks at GameTables.cueSpeed per 1000 of frameTime and switches to
                    // 9 on reaching ballRadius.
                    if ((GameCore.cueDistance -= GameCore.frameTime * GameTables.cueSpeed / 1000) < GameTables.ballRadius) {
                        GameCore.cueDistance = GameTables.ballRadius;
                        this.animFrame = 9;
                    }
                    break;
                }
                case 9: {
                    // At the full distance, state 9 holds it there and spends waitTime by
                    // frameTime, then returns to state 4; System.gc runs when waitTime is exactly
                    // 350 on such a call.
                    if ((GameCore.cueDistance += GameCore.frameTime * GameTables.cueSpeed / 1000) >= (int)((GameCore.cuePower * 20 + GameTables.cueBaseOffset) * 24576L + 8192L >> 14)) {
                        if (this.waitTime == 350) {
                            System.gc();
                        }
                        this.waitTime -= GameCore.frameTime;
                        GameCore.cueDistance = (int)((GameCore.cuePower * 20 + GameTables.cueBaseOffset) * 24576L + 8192L >> 14);
                        if (this.waitTime <= 0) {
                            this.animFrame = 4;
                        }
                    }
                    break;
                }
                case 10: {
                    // Runs once: deducts the cost, clears GameCore.shotCounter and moves to state
                    // 11 so the cost is not charged again.
                    GameCore.credits -= GameCore.shotCost;
                    GameCore.shotCounter = 0;
                    this.animFrame = 11;
                    break;
                }
                default: {
                    break;
                }
            }
            // Except in states 10 and 11, the cue is drawn behind GameCore.activeUnit: the aim
            // vector (cos aimAngle, cos(rightAngle − aimAngle)) is normalised, scaled by
            // −cueDistance and added to the unit's position before the usual projection.
            if (this.animFrame != 10 && this.animFrame != 11) {
                final int cos = GameCore.cos(GameCore.aimAngle);
                final int n222 = GameCore.aimAngle;
                final int[] array8 = FixedMath.makeVector(cos, GameCore.cos(GameCore.rightAngle - n222));
                FixedMath.normalizeVector(array8);
                FixedMath.scaleVector(array8, -GameCore.cueDistance);
                this.screenX = 320 - (((int)(-(GameCore.activeUnit.posY + array8[1]) * 6425L + 8192L >> 14) + 8192 >> 14) - GameCore.scrollOffset) - 4;
                this.screenY = ((int)((array8[0] + GameCore.activeUnit.posX) * 6425L + 8192L >> 14) + 8192 >> 14) - 41 + 28;
            }
        }
    }

    /**
     * Sets the world position without touching motion or list links.
     */
    final void setPosition(final int posX, final int posY) {
        this.posX = posX;
        this.posY = posY;
    }
    
    /**
     * Releases the rest of the list after this unit, the copy and the target first, then clears
     * this unit's vectors, model and controller; the recursion runs down the list, so its depth
     * grows with the list length.
     */
    final void release() {
        if (this.nextUnit != null) {
            this.nextUnit.release();
            this.nextUnit = null;
        }
        if (this.copy != null) {
            this.copy.release();
            this.copy = null;
        }
        this.controller = null;
        this.velocity = null;
        this.acceleration = null;
        this.impulse = null;
        if (this.target != null) {
            this.target.release();
            this.target = null;
        }
        this.boundMin = null;
        this.boundMax = null;
        this.anchor = null;
        this.model = null;
    }
    
    final void translate(final int n, final int n2) {
        this.posX += n;
        this.posY += n2;
    }
}
