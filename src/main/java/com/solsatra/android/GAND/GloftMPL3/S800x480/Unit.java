/*
 * Runs an event-driven motion step for circular units in 14-bit fixed point, then animates them
 * and works out their screen coordinates. The constructor links most units into a static list
 * chosen by their type. findNearestCollision sweeps each moving unit of a list against the other
 * units and against several static sets: the leading layer-25 units of unitList (timeToReach), the
 * layer-27 units of unitList2 (timeToPass), edgeMarkers and obstacles. It records the earliest
 * pair in pairA and pairB, or in a small time-sorted queue. simulate and advance move all units up
 * to that time with think and move, resolve the pair with a routine chosen by pairB.type, and
 * repeat until the interval is used. The queue, masks and chosen pair are static fields shared by
 * every call, so searches and resolutions must run one after another; syncCopies mirrors each body
 * into its shadow copy, and update drives fall, idle and camera animation.
 */
package com.solsatra.android.GAND.GloftMPL3.S800x480;

import java.io.InputStream;

// Physics object of the simulation. Positions, speeds and vectors are
// fixed-point numbers with 14 fraction bits; 'type' selects the role of
// the object (1 = moving body, the other types are static colliders or
// markers handled by the dispatch in advance() and simulate()).
final class Unit
{
    /**
     * One bit per unit visited by findNearestCollision; the bit is shifted before use, so the
     * first unit sets value 2. A unit sets its bit when it is destroyed but not dying, has a
     * positive timer, or is moving. No code in this class clears it, so bits accumulate across
     * searches.
     */
    static int blockedMask;
    /**
     * Head of the type-1 body list, newest first, linked through next; the constructor pushes each
     * new body here, and stepAll, isBlocked, syncCopies and think walk it.
     */
    static Unit activeList;
    /**
     * Head of the list of shadow copies made in the type-1 constructor, in the same newest-first
     * order as activeList; isBlockedAmongCopies and think test overlaps against it.
     */
    static Unit copyList;
    /**
     * Head of the type-8 list, newest first; type 8 units get boundsA, boundsB, anchor and
     * velocity arrays at construction.
     */
    static Unit pooledList8;
    /**
     * Head of the type-2 list. The search tests only its leading run of layer-25 units with
     * timeToReach, while isBlocked, think and chooseTarget walk all of it.
     */
    static Unit unitList;
    /**
     * Head of the type-1024 list; its leading layer-27 units are tested with timeToPass, and a
     * unit inside one counts as blocked.
     */
    static Unit unitList2;
    /**
     * The pair picked by the latest search: pairA is the swept unit from the searched list and
     * pairB is what it meets. advance and simulate choose the resolution by pairB.type.
     */
    static Unit pairA;
    static Unit pairB;
    private static Unit pool16;
    /**
     * Rebuilt for each moving unit from 16777215, the lowest 24 bits set. Bit 12+i enables
     * edgeMarkers[i] and bits 0 to 11 enable groups of obstacles, so the tables ANDed in decide
     * which walls are tested.
     */
    private static int freeMask;
    /**
     * -1 lets every unit take part in a queued search; after each resolved collision simulate
     * narrows it to the layer bits of the pair, so only those units are searched again.
     */
    private static int allowMask;
    /**
     * Number of valid entries at the front of distances and pairSlots, between 0 and
     * MAX_DT_INSERT.
     */
    private static int pairCount;
    /**
     * -1 while the queue has never filled. insertSorted then sets it to MAX_DT_INSERT, and
     * simulate counts it down once per resolved collision, resetting and rescanning everything
     * when it reaches zero.
     */
    private static int pairLimit;
    /**
     * Target value for cooldown in the fall loop of update. The time cooldown needs to reach it at
     * rate extraSpeed decides when the unit lands, and landing or ending the fall sets cooldown to
     * it.
     */
    private static int speedCap = GameConstants.contactDistance;
    private static int smallRadius = 4096;
    private static int largeRadius = 8192;
    private static int oneThirdScale = 5461;
    private static int maxMass = 2457600;
    private static int tenthRadius = 245760;
    /**
     * Sideways limit for a falling unit whose lastHit is not anchors[2] or anchors[3]; offsets
     * beyond plus or minus this value are pulled back in update.
     */
    private static int spanLimit = 262144 - GameConstants.ballRadius;
    /**
     * Units handed to Engine.notifyPair together with Engine.hero: effectA when a timed unit ends
     * outside the bounds, effectB when it ends inside them. Type 128 units also push themselves
     * onto the effectA chain.
     */
    private static Unit effectA = new Unit(128);
    private static Unit effectB = new Unit(256);
    /**
     * Wall segments tested by the search: boundsA and boundsB are the end points and anchor is the
     * normal. Any slot whose freeMask bit can be set must hold a unit with all three arrays.
     */
    static Unit[] obstacles = new Unit[24];
    static Unit[] spawnsA = new Unit[0];
    static Unit[] spawnsB = new Unit[0];
    /**
     * Points that each moving unit's circle of radius ballRadius is swept against; slots 0 to 5
     * also supply the coordinates that choose the freeMask tables.
     */
    static Unit[] edgeMarkers = new Unit[12];
    /**
     * distances[i] is the time of the i-th queued collision and pairSlots[i] holds its two units;
     * entries 0 to pairCount-1 stay in ascending time order.
     */
    private static int[] distances = new int[7];
    private static Unit[][] pairSlots = new Unit[7][2];
    private static final int MAX_DT_INSERT = 7; // max collision times in sorted array

    static
    {
        final int configValue = GameConstants.configValue;
    }

    /**
     * Set by advance and simulate after each move, so the next search calls think again before it
     * reads the displacement; the search clears it.
     */
    boolean moved;
    boolean highlighted;
    boolean isLocked;
    public int scaledWidth;
    public int scaledHeight;
    public int spare;
    /**
     * Motion of an attached unit relative to lastHit: attachTo seeds it with the speed-scaled
     * velocity at capture, and the fall loop of update integrates and reflects it.
     */
    private int accX;
    private int accY;
    /**
     * Rate at which cooldown changes during the fall. attachTo zeroes it, it rises each step while
     * falling, and on landing it is reversed and cut to a third.
     */
    private int extraSpeed;
    /**
     * Unit chosen by chooseTarget. While it is set, think attaches this unit once it reaches the
     * target or the timer runs out, and collide leaves its speed uncapped.
     */
    private Unit target;
    public boolean falling;
    Actor owner;
    boolean active;
    int typeIndex;
    boolean outOfBounds;
    boolean enabled = true;
    int type;
    /**
     * Selects the unit's allowMask bit. Its values 25, 27 and 66 also decide which static lists
     * the search scans and which branch of update runs. It is set from typeIndex at construction
     * and copied by syncCopies.
     */
    int layer;
    Quaternion body;
    /**
     * For bodies, a direction of length ONE, with the magnitude kept in speed. move, collide,
     * dampen and pushApart scale it to the full vector for a while and then divide it back.
     */
    int[] velocity;
    /**
     * Movement for the current interval, written by think and applied by move; the search reads it
     * to build path boxes and contact times.
     */
    int[] displacement;
    /**
     * Extra push that move brakes by spinFriction and adds to velocity; a unit with a non-zero
     * push counts as moving even at speed 0.
     */
    int[] pendingDisp;
    int[] boundsA;
    int[] boundsB;
    /**
     * Number of bodies created before this one: the previous head's depth plus one, or 0 for the
     * first body.
     */
    private int depth;
    Unit next;
    Unit copy;
    int reach;
    /**
     * Integrated from extraSpeed in the fall loop of update. It starts at -ballRadius, negative
     * values select the rim handling, and reaching speedCap counts as landing.
     */
    int cooldown;
    int posX;
    int posY;
    /**
     * For obstacles, the segment normal, oriented so that a unit heading into the wall has a
     * positive dot product with it; type 8 units get the array at construction.
     */
    int[] anchor;
    int animPhase;
    int spriteState;
    int renderY;
    int renderX;
    Unit parentUnit;
    boolean dying;
    boolean destroyed;
    /**
     * Countdown set to 1500 by chooseTarget. While it is positive, think moves the unit at a third
     * of its speed and the search skips it; at expiry think attaches, parks or retries the unit.
     */
    int timer;
    /**
     * A third of the starting timer value; update uses it to show animPhase 28 during the middle
     * third of the countdown.
     */
    int timerHalf;
    /**
     * Scale of the sideways term that dampen adds on a wall hit; dampen clears it afterwards.
     */
    int spinSpeed;
    /**
     * Unit this one is attached to; once the unit is destroyed, update places it at lastHit plus
     * the integrated offset.
     */
    Unit lastHit;
    private boolean wasMoving;
    int radius;
    /**
     * bounced makes collide scale the other unit's velocity; stuck makes collide call chooseTarget
     * on the other unit and then clears the flag.
     */
    boolean bounced;
    boolean stuck;
    /**
     * Magnitude of the motion in 14-bit fixed point; move sets it to 0 once friction takes it
     * below ONE.
     */
    int speed;

    /**
     * Links the new unit into the static list for its type. Type 1 also gets its motion buffers, a
     * random orientation and a shadow copy on copyList, so each body made here has a non-null
     * copy. Types 512 and 2048, and types not listed, join no list.
     */
    Unit(final int type)
    {
        this.type = type;
        switch (this.type)
        {
            case 1:
                this.body = Quaternion.random();
                this.velocity = FixedVectorMath.makeVector(0, 0);
                this.displacement = new int[2];
                this.pendingDisp = new int[2];
                this.boundsA = new int[2];
                this.boundsB = new int[2];
                if (Unit.activeList != null) this.depth = Unit.activeList.depth + 1;
                else this.depth = 0;
                this.next = Unit.activeList;
                Unit.activeList = this;
                // The copy goes only onto copyList and not onto activeList, so searches over
                // activeList never meet it.
                this.copy = new Unit(this);
                this.copy.next = Unit.copyList;
                Unit.copyList = this.copy;
                this.reach = 3063808;
                this.cooldown = -GameConstants.ballRadius;
                break;
            case 2:
                this.boundsA = new int[2];
                this.next = Unit.unitList;
                Unit.unitList = this;
                break;
            case 8:
                this.boundsA = new int[2];
                this.boundsB = new int[2];
                this.anchor = new int[2];
                this.velocity = FixedVectorMath.makeVector(0, 0);
                this.next = Unit.pooledList8;
                Unit.pooledList8 = this;
                break;
            case 16:
                this.next = Unit.pool16;
                Unit.pool16 = this;
                break;
            case 128:
                this.next = Unit.effectA;
                Unit.effectA = this;
                break;
            case 512:
                this.boundsA = new int[2];
                this.boundsB = new int[2];
                break;
            case 1024:
                this.posX = 0;
                this.posY = 0;
                this.next = Unit.unitList2;
                Unit.unitList2 = this;
                break;
            case 2048:
                this.boundsA = new int[2];
                break;
            default:
                break;
        }
        // typeIndex has not been assigned at this point, so each new unit starts on layer 0.
        this.layer = this.typeIndex;
    }

    /**
     * Builds the shadow copy from ref. Vector fields go through cloneVector and the orientation
     * through the Quaternion constructor, while parentUnit and lastHit point at the same units as
     * ref. next, copy, layer, owner and the fall state keep their defaults.
     */
    private Unit(final Unit ref)
    {
        this.animPhase = ref.animPhase;
        this.spriteState = ref.spriteState;
        this.renderY = ref.renderY;
        this.renderX = ref.renderX;
        this.parentUnit = ref.parentUnit;
        this.dying = ref.dying;
        if (ref.body != null) this.body = new Quaternion(ref.body);
        this.depth = ref.depth;
        this.type = ref.type;
        this.posX = ref.posX;
        this.posY = ref.posY;
        this.destroyed = ref.destroyed;
        this.timer = ref.timer;
        this.timerHalf = ref.timerHalf;
        this.spinSpeed = ref.spinSpeed;
        this.lastHit = ref.lastHit;
        this.wasMoving = ref.wasMoving;
        this.radius = ref.radius;
        this.bounced = ref.bounced;
        this.stuck = ref.stuck;
        this.speed = ref.speed;
        if (ref.velocity != null) this.velocity = FixedVectorMath.cloneVector(ref.velocity);
        if (ref.displacement != null) this.displacement = FixedVectorMath.cloneVector(ref.displacement);
        if (ref.pendingDisp != null) this.pendingDisp = FixedVectorMath.cloneVector(ref.pendingDisp);
        if (ref.boundsA != null) this.boundsA = FixedVectorMath.cloneVector(ref.boundsA);
        if (ref.boundsB != null) this.boundsB = FixedVectorMath.cloneVector(ref.boundsB);
        if (ref.anchor != null) this.anchor = FixedVectorMath.cloneVector(ref.anchor);
    }

    /**
     * Returns the time within dt at which a and b, each moving by its displacement, first come
     * within contactDistance, or Integer.MAX_VALUE if they do not meet in this interval. With dt 0
     * it is only an overlap test returning 0 or Integer.MAX_VALUE. Otherwise it works in b's
     * frame: it projects the centre offset on the relative motion, checks the closest approach
     * against contactDistanceSq and turns the entry distance into a share of dt.
     */
    static int timeToImpact(final int dt, final Unit a, final Unit b)
    {
        final int[] _AB = {b.posX - a.posX, b.posY - a.posY};
        final int _dCsq = FixedVectorMath.vectorLengthSquared(_AB);
        if (dt == 0)
        {
            if (_dCsq < GameConstants.contactDistanceSq) return 0;
        }
        else
        {
            // relative displacement
            final int[] _BA = {a.displacement[0], a.displacement[1]};
            // Subtracting b's displacement moves the test into b's frame, so only one circle
            // sweeps while the other stands still.
            FixedVectorMath.subtractVector(_BA, b.displacement);
            final int _BAcsq = FixedVectorMath.vectorLengthSquared(_BA);

            // A non-positive dot product means the relative motion does not point toward b, so the
            // two are separating or passing and cannot meet.
            if (FixedVectorMath.dotProduct(_BA, _AB) > 0)
            {
                final int[] _V = {_BA[0], _BA[1]};
                // L serves as the length of the relative displacement: it normalises the direction
                // and bounds how far the motion reaches in dt.
                final int _L = FixedVectorMath.toFixedAngle(_BAcsq);
                if (_L != 0)
                {
                    FixedVectorMath.divideVector(_V, _L); // normalise
                    final int _CMe = FixedVectorMath.dotProduct(_V, _AB);
                    if (_CMe > 0)
                    {
                        // _dEsq is the squared distance from b to the line of motion; above
                        // contactDistanceSq the line never comes close enough.
                        final int _dEsq = _dCsq - (int) ((long) _CMe * _CMe >> 14);
                        if (_dEsq <= GameConstants.contactDistanceSq)
                        {
                            final int _dDsq = GameConstants.contactDistanceSq - _dEsq;
                            // Distance along the line to the first contact: the projection minus
                            // the half chord inside the contact circle.
                            final int _along = _CMe - FixedVectorMath.toFixedAngle(_dDsq);
                            if (_along <= _L)
                            {
                                // along divided by L gives the share of the step in 14-bit fixed
                                // point, which then scales dt; along = L/2 with dt 1000 gives 8192
                                // and then 500.
                                int _time = (int) (((long) _along << 28) / _L >> 14) * dt >> 14;
                                // A negative entry means the circles already overlap at the start;
                                // such pairs get time 1 instead of a negative time.
                                if (_time < 0) _time = 1;
                                return _time;
                            }
                        }
                    }
                }
            }
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Runs one search-and-resolve step over the list units for an interval of time and returns
     * what is left. If the earliest hit comes after time, every unit moves the full interval and
     * the result is negative. Otherwise every unit moves to the hit, the pair goes to
     * Engine.notifyPair and is resolved by pairB.type, and time minus the hit time is returned so
     * the caller can go on.
     */
    static int advance(Unit units, final int time, boolean steer)
    {
        // queueAll is false, so only the single earliest hit is kept, in pairA and pairB.
        final int _time = Unit.findNearestCollision(units, time, true, true, false);
        final int timeLeft = time - _time;
        // An empty search also lands here, because time minus Integer.MAX_VALUE is negative for
        // any non-negative time.
        if (timeLeft < 0)
        {
            for (; units != null; units = units.next)
            {
                // timeLeft + _time equals time; move applies the displacements left by the search.
                units.move(timeLeft + _time);
                units.moved = true;
            }
        }
        else
        {
            for (; units != null; units = units.next)
            {
                // think recomputes each displacement for exactly _time, so all units stop at the
                // moment of contact before the pair is resolved.
                units.think(_time);
                units.move(_time);
                units.moved = true;
            }
            Engine.notifyPair(Unit.pairA, Unit.pairB);
            // Resolution by pairB.type: 1 exchanges velocities, 2 attaches pairA, 8, 32 and 64
            // reflect on a normal, 16 reflects off a point, and 1024 bounces off a type-1024 unit;
            // any other type changes nothing.
            switch (Unit.pairB.type)
            {
                case 1:
                    Unit.collide(Unit.pairA, Unit.pairB);
                    break;
                case 2:
                    Unit.attachTo(Unit.pairA, Unit.pairB);
                    break;
                case 8:
                    Unit.dampen(Unit.pairA, Unit.pairB);
                    break;
                case 16:
                    Unit.pushApart(Unit.pairA, Unit.pairB);
                    break;
                case 32:
                    Unit.dampen(Unit.pairA, Unit.pairB);
                    break;
                case 64:
                    Unit.dampen(Unit.pairA, Unit.pairB);
                    break;
                case 1024:
                    Unit.resolveOverlap(Unit.pairA, Unit.pairB);
                    break;
                default:
                    break;
            }
        }
        return timeLeft;
    }

    /**
     * Finds the earliest contact time within tLeft for the units of the list. With queueAll false
     * it returns the minimum over all units and leaves its pair in pairA and pairB, stopping at
     * once when a zero time appears. With queueAll true each unit's own earliest hit is passed to
     * insertSorted, and the queue holds the result. refreshMoved calls think on flagged units
     * before their displacements are read. checkStatic turns the static tests on from the start;
     * otherwise they begin once a unit finds no unit to hit.
     */
    static int findNearestCollision(final Unit units, final int tLeft, final boolean refreshMoved, boolean checkStatic, final boolean queueAll)
    {
        int shortest = Integer.MAX_VALUE;
        // Bit of the current unit in blockedMask, shifted before use, so the first unit uses value
        // 2, the second 4, and so on.
        int bit = 1;
        Unit u = units;
        while (u != null)
        {
            bit <<= 1;
            if (refreshMoved && u.moved)
            {
                u.think(tLeft);
                u.moved = false;
            }
            int best;
            // In queue mode the previous unit's result is stored before this unit is examined and
            // best starts over, so each unit adds at most one entry. Otherwise best carries the
            // running minimum across units.
            if (queueAll && shortest != Integer.MAX_VALUE)
            {
                Unit.insertSorted(shortest, Unit.pairA, Unit.pairB);
                best = Integer.MAX_VALUE;
            }
            else best = shortest;
            // In queue mode only units whose layer bit is in allowMask are searched again; with
            // allowMask -1 that is every unit.
            if (!queueAll || (Unit.allowMask & 1 << u.layer) != 0)
            {
                // Destroyed units and units with a running timer do not search; they only mark
                // blockedMask, except a destroyed unit that is already dying.
                if (u.destroyed)
                {
                    if (!u.dying) Unit.blockedMask |= bit;
                }
                else if (u.timer > 0) Unit.blockedMask |= bit;
                else
                {
                    final boolean moving = !(u.speed == 0 && u.pendingDisp[0] == 0 && u.pendingDisp[1] == 0);
                    if (moving) Unit.blockedMask |= bit;
                    // Bounding box of the unit's path over the interval, from the current centre
                    // to the centre plus displacement, with each axis ordered min to max.
                    final int maxX = (u.displacement[0] > 0) ? u.posX + u.displacement[0] : u.posX;
                    final int minX = (u.displacement[0] > 0) ? u.posX : u.posX + u.displacement[0];
                    final int maxY = (u.displacement[1] > 0) ? u.posY + u.displacement[1] : u.posY;
                    final int minY = (u.displacement[1] > 0) ? u.posY : u.posY + u.displacement[1];

                    // other moving bodies
                    for (Unit other = (queueAll && Unit.allowMask != -1) ? units : u.next; other != null; other = other.next)
                    {
                        // Starting from u.next tests each unordered pair once. In queue mode with
                        // a narrowed allowMask the scan starts at the head, and a unit whose layer
                        // is also in the mask is tested only when u's layer is greater, so a pair
                        // of re-searched units is still tested once.
                        if (!queueAll || Unit.allowMask == -1 || u.layer > other.layer || (Unit.allowMask & 1 << other.layer) == 0)
                        {
                            if (refreshMoved && other.moved)
                            {
                                other.think(tLeft);
                                other.moved = false;
                            }
                            // The other unit must be live, distinct and free of a timer, and at
                            // least one of the two must be moving; two units at rest cannot meet.
                            if (!other.destroyed && other != u && other.timer <= 0
                                    && (!(other.speed == 0 && other.pendingDisp[0] == 0 && other.pendingDisp[1] == 0) || moving))
                            {
                                final int oMaxX = (other.displacement[0] > 0) ? other.posX + other.displacement[0] : other.posX;
                                final int oMinX = (other.displacement[0] > 0) ? other.posX : other.posX + other.displacement[0];
                                final int oMaxY = (other.displacement[1] > 0) ? other.posY + other.displacement[1] : other.posY;
                                final int oMinY = (other.displacement[1] > 0) ? other.posY : other.posY + other.displacement[1];
                                // Both path boxes, grown by ballRadius on every side, must overlap
                                // before the exact sweep runs.
                                if (GameConstants.ballRadius + maxX >= oMinX - GameConstants.ballRadius
                                        && oMaxX + GameConstants.ballRadius >= minX - GameConstants.ballRadius
                                        && GameConstants.ballRadius + maxY >= oMinY - GameConstants.ballRadius
                                        && GameConstants.ballRadius + oMaxY >= minY - GameConstants.ballRadius)
                                {
                                    final int _dt = Unit.timeToImpact(tLeft, u, other);
                                    if (_dt < Integer.MAX_VALUE)
                                    {
                                        if (_dt < best)
                                        {
                                            Unit.pairA = u;
                                            Unit.pairB = other;
                                            best = _dt;
                                        }
                                        // No time can beat 0, so outside queue mode the search
                                        // stops at once.
                                        if (best == 0 && !queueAll) return best;
                                    }
                                }
                            }
                        }
                    }
                    // Static tests run once a unit has no unit to hit; checkStatic then stays true
                    // for the remaining units of this call.
                    if (best == Integer.MAX_VALUE) checkStatic = true;
                    if (moving && checkStatic)
                    {
                        // The loop stops at the first unit whose layer is not 25, so only a
                        // leading run of layer-25 units on unitList is tested.
                        for (Unit other = Unit.unitList; other != null && other.layer == 25; other = other.next)
                        {
                            // A cheap box test with the fixed margin 294912 around the static unit
                            // comes before timeToReach.
                            if (GameConstants.ballRadius + maxX >= other.posX - 294912 && other.posX + 294912 >= minX - GameConstants.ballRadius
                                    && GameConstants.ballRadius + maxY >= other.posY - 294912 && other.posY + 294912 >= minY - GameConstants.ballRadius)
                            {
                                final int _dt = Unit.timeToReach(tLeft, u, other);
                                if (_dt < Integer.MAX_VALUE)
                                {
                                    if (_dt < best)
                                    {
                                        Unit.pairA = u;
                                        Unit.pairB = other;
                                        best = _dt;
                                    }
                                    if (best == 0 && !queueAll) return best;
                                }
                            }
                        }
                        // Only the leading layer-27 units of unitList2 are tested, with no box
                        // check.
                        for (Unit other = Unit.unitList2; other != null && other.layer == 27; other = other.next)
                        {
                            final int _dt = Unit.timeToPass(tLeft, u, other);
                            if (_dt < Integer.MAX_VALUE)
                            {
                                if (_dt < best)
                                {
                                    Unit.pairA = u;
                                    Unit.pairB = other;
                                    best = _dt;
                                }
                                if (best == 0 && !queueAll) return best;
                            }
                        }
                        // select the edge markers and wall segments worth testing
                        Unit.freeMask = 16777215;
                        final int right = u.posX + GameConstants.ballRadius;
                        final int left = u.posX - GameConstants.ballRadius;
                        final int top = u.posY + GameConstants.ballRadius;
                        final int bottom = u.posY - GameConstants.ballRadius;
                        // The sign of each velocity component and the unit's extent relative to
                        // edgeMarkers[0] and [1] horizontally, and [2] to [5] vertically, pick the
                        // fixed masks ANDed into freeMask.
                        if (u.velocity[0] < 0)
                        {
                            Unit.freeMask &= (right < Unit.edgeMarkers[1].posX) ? 16260728 : 16776831;
                        }
                        else Unit.freeMask &= (left > Unit.edgeMarkers[0].posX) ? 517063 : 16774143;
                        if (u.velocity[1] < 0)
                        {
                            if (top < Unit.edgeMarkers[4].posY) Unit.freeMask &= 0x1e070c;
                            else if (top < Unit.edgeMarkers[3].posY) Unit.freeMask &= 0x3f071e;
                            else if (top < Unit.edgeMarkers[2].posY) Unit.freeMask &= 0x7f8f9e;
                            else Unit.freeMask &= 0xffffbf;
                        }
                        else
                        {
                            if (bottom > Unit.edgeMarkers[3].posY) Unit.freeMask &= 0x8078e1;
                            else if (bottom > Unit.edgeMarkers[4].posY) Unit.freeMask &= 0xc0f8f3;
                            else if (bottom > Unit.edgeMarkers[5].posY) Unit.freeMask &= 0xe1fdf3;
                            else Unit.freeMask &= 0xfffdff;
                        }
                        // Marker i is checked against bit 12 + i, so markers 0 to 11 use bits 12
                        // to 23.
                        int edgeMarkerBit = 12;
                        for (int ei = 0; ei < 12; ++ei)
                        {
                            if ((Unit.freeMask & 1 << edgeMarkerBit) != 0)
                            {
                                final Unit plane = Unit.edgeMarkers[ei];
                                final int[] P0 = new int[2];
                                final int[] P0P1 = new int[2];
                                P0[0] = u.posX;
                                P0[1] = u.posY;
                                P0P1[0] = plane.posX;
                                P0P1[1] = plane.posY;
                                final int[] A = u.displacement;
                                final int C = GameConstants.ballRadiusSq;
                                FixedVectorMath.subtractVector(P0P1, P0);
                                final int ASQ = FixedVectorMath.vectorLengthSquared(A);
                                final int CSQ = FixedVectorMath.vectorLengthSquared(P0P1);
                                int _dt;
                                // If the squared distance to the point minus the squared radius
                                // exceeds the squared step length, the point is out of reach this
                                // interval.
                                if (CSQ - C > ASQ) _dt = Integer.MAX_VALUE;
                                else
                                {
                                    final int[] V = {A[0], A[1]};
                                    final int L = FixedVectorMath.toFixedAngle(ASQ);
                                    if (L != 0) FixedVectorMath.divideVector(V, L); // normalise
                                    final int D = FixedVectorMath.dotProduct(V, P0P1);
                                    // A point behind the direction of motion, or a unit that is
                                    // not moving, gives no hit.
                                    if (D < 0 || L == 0) _dt = Integer.MAX_VALUE;
                                    else
                                    {
                                        // missSq is the squared distance from the point to the
                                        // line of motion; the entry distance below follows
                                        // timeToImpact.
                                        final int missSq = CSQ - (int) ((long) D * D >> 14);
                                        if (missSq > C) _dt = Integer.MAX_VALUE;
                                        else
                                        {
                                            final int entry = D - FixedVectorMath.toFixedAngle(C - missSq);
                                            if (entry > L) _dt = Integer.MAX_VALUE;
                                            else
                                            {
                                                _dt = (int) (((long) entry << 28) / L >> 14) * tLeft >> 14;
                                                if (_dt < 0) _dt = 1;
                                            }
                                        }
                                    }
                                }
                                if (_dt < Integer.MAX_VALUE)
                                {
                                    if (_dt < best)
                                    {
                                        Unit.pairA = u;
                                        Unit.pairB = plane;
                                        best = _dt;
                                    }
                                    if (best == 0 && !queueAll) return best;
                                }
                            }
                            ++edgeMarkerBit;
                        }
                        int rectangleBit = -1;
                        for (int ri = 0; ri < 24; ++ri)
                        {
                            // Maps obstacle index to freeMask bit. Obstacles 0-2 share bit 0, 3-5
                            // bit 1, and so on up to 15-17 on bit 5; then 18 to 23 get bits 6 to
                            // 11, one each. For example, ri 19 already has rectangleBit 6, so it
                            // moves on to 7.
                            if (rectangleBit >= 6 || ri % 3 == 0) ++rectangleBit;
                            if ((Unit.freeMask & 1 << rectangleBit) != 0)
                            {
                                final Unit plane = Unit.obstacles[ri];
                                // The path box grown by ballRadius must overlap the box spanned by
                                // the segment's end points.
                                final int pMaxX = (plane.boundsA[0] > plane.boundsB[0]) ? plane.boundsA[0] : plane.boundsB[0];
                                final int pMinX = (plane.boundsA[0] > plane.boundsB[0]) ? plane.boundsB[0] : plane.boundsA[0];
                                final int pMaxY = (plane.boundsA[1] > plane.boundsB[1]) ? plane.boundsA[1] : plane.boundsB[1];
                                final int pMinY = (plane.boundsA[1] > plane.boundsB[1]) ? plane.boundsB[1] : plane.boundsA[1];
                                if (GameConstants.ballRadius + maxX >= pMinX && pMaxX >= minX - GameConstants.ballRadius
                                        && GameConstants.ballRadius + maxY >= pMinY && pMaxY >= minY - GameConstants.ballRadius)
                                {
                                    final int[] Pab1 = plane.boundsA;
                                    final int[] Pab2 = plane.boundsB;
                                    final int[] Pnorm = plane.anchor;
                                    int _dt = Integer.MAX_VALUE;

                                    final int[] normal = {Pnorm[0], Pnorm[1]};
                                    final int[] _V = {u.displacement[0], u.displacement[1]};
                                    // NV is how far this interval's displacement moves along the
                                    // normal; only motion into the wall (NV > 0) can hit it.
                                    final int NV = FixedVectorMath.dotProduct(normal, _V);
                                    if (NV > 0)
                                    {
                                        final int[] NW = {Pab1[0] - u.posX, Pab1[1] - u.posY};
                                        // distance to the segment line minus the radius
                                        final int dPl = FixedVectorMath.dotProduct(normal, NW) - GameConstants.ballRadius;
                                        // The line offset by the radius is reached within the
                                        // interval only when NV is at least dPl.
                                        if (NV >= dPl)
                                        {
                                            // A is dPl/NV in 14-bit fixed point, the share of the
                                            // step taken before contact: dPl 4096 with NV 16384
                                            // gives 4096, a quarter.
                                            final int A = (int) (((long) dPl << 28) / NV >> 14);
                                            if (A < 0)
                                            {
                                                if (dPl < 0)
                                                {
                                                    // already overlapping: hit if the ends lie on both sides
                                                    final int CB = FixedVectorMath.crossProduct(normal, NW);
                                                    NW[0] = Pab2[0] - u.posX;
                                                    NW[1] = Pab2[1] - u.posY;
                                                    // The cross products of the normal with the
                                                    // directions to the two end points have opposite
                                                    // signs only when the centre lies between the ends,
                                                    // which counts as a hit at time 1.
                                                    if ((int) ((long) FixedVectorMath.crossProduct(normal, NW) * CB + 8192L >> 14) < 0) _dt = 1;
                                                }
                                            }
                                            else
                                            {
                                                FixedVectorMath.scaleVector(_V, A);
                                                final int[] _Q = {u.posX + _V[0], _V[1] + u.posY}; // point where the segment line is reached
                                                NW[0] = Pab1[0] - _Q[0];
                                                NW[1] = Pab1[1] - _Q[1];
                                                // offset is where the contact point lies along the
                                                // segment, measured from boundsA; it must lie
                                                // between 0 and the segment length.
                                                final int offset = FixedVectorMath.crossProduct(normal, NW);
                                                final int segmentLength = Engine.hypot(Pab1[0] - Pab2[0], Pab1[1] - Pab2[1]);
                                                if (offset >= 0 && offset <= segmentLength)
                                                {
                                                    // tLeft is scaled by A: A 4096 with tLeft 1000 gives
                                                    // 250.
                                                    _dt = tLeft * A >> 14;
                                                    if (_dt < 0) _dt = 1;
                                                }
                                            }
                                        }
                                    }
                                    if (_dt < Integer.MAX_VALUE)
                                    {
                                        if (_dt < best)
                                        {
                                            Unit.pairA = u;
                                            Unit.pairB = plane;
                                            best = _dt;
                                        }
                                        if (best == 0 && !queueAll) return best;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            u = u.next;
            shortest = best;
        }
        // The last unit's result is queued here, because inside the loop a result is only queued
        // when the next unit starts.
        if (queueAll && shortest != Integer.MAX_VALUE) Unit.insertSorted(shortest, Unit.pairA, Unit.pairB);
        return shortest;
    }

    /**
     * Opens name through the wrapper's Assets.open and returns its stream; type is not used.
     */
    public static final InputStream openResource(final Class type, final String name)
    {
        return com.solsatra.android.wrapper.Assets.open(name);
    }

    /**
     * Runs simulate over the body list activeList for time.
     */
    static void stepAll(final int time)
    {
        Unit.simulate(Unit.activeList, time);
    }

    /**
     * Advances the units of the list by time, resolving collisions in time order. Each pass fills
     * the queue, moves every unit to the earliest hit and resolves it by pairB.type. It then drops
     * the queued entries that the resolution invalidated, shifts the rest by the elapsed time and
     * narrows allowMask, so only the units involved are searched again. When no queued hit falls
     * within the remaining time, every unit moves to the end, update runs and the loop ends.
     */
    static void simulate(final Unit units, int time)
    {
        // Empties the queue and widens allowMask, so the first search covers every unit.
        Unit.reset();
        while (time > 0)
        {
            // Queue mode leaves the sorted results in distances and pairSlots, so the return value
            // is not needed.
            Unit.findNearestCollision(units, time, true, true, true);
            final int _collisionTime = Unit.distances[0];
            Unit.pairA = Unit.pairSlots[0][0];
            Unit.pairB = Unit.pairSlots[0][1];
            // pairCount guards the read, since slot 0 has meaning only when something was queued;
            // a queued hit counts only if it falls within the remaining time.
            final boolean hit = Unit.pairCount > 0 && _collisionTime <= time;

            for (Unit u = units; u != null; u = u.next)
            {
                if (hit)
                {
                    u.think(_collisionTime);
                    u.move(_collisionTime);
                }
                else
                {
                    // No hit remains, so every unit covers the rest of the interval and update
                    // runs once per unit.
                    u.move(time);
                    u.update();
                }
                u.moved = true;
            }
            if (!hit) break; // no collision in this step

            Engine.notifyPair(Unit.pairA, Unit.pairB);
            switch (Unit.pairB.type)
            {
                case 1:
                    Unit.collide(Unit.pairA, Unit.pairB);
                    break;
                case 2:
                    Unit.attachTo(Unit.pairA, Unit.pairB);
                    break;
                case 8:
                    Unit.dampen(Unit.pairA, Unit.pairB);
                    break;
                case 16:
                    Unit.pushApart(Unit.pairA, Unit.pairB);
                    break;
                case 32:
                    Unit.dampen(Unit.pairA, Unit.pairB);
                    break;
                case 64:
                    Unit.dampen(Unit.pairA, Unit.pairB);
                    break;
                case 1024:
                    Unit.resolveOverlap(Unit.pairA, Unit.pairB);
                    break;
                default:
                    break;
            }
            // Once the queue has overflowed, later hits were discarded, so after MAX_DT_INSERT
            // resolutions the queue is thrown away and the next pass searches every unit afresh.
            if (Unit.pairLimit != -1 && --Unit.pairLimit == 0)
            {
                Unit.reset();
                time -= _collisionTime;
                continue;
            }
            // Only the layer of pairA is searched again, plus that of pairB when it is a body;
            // other units keep their queued entries.
            Unit.allowMask = 1 << Unit.pairSlots[0][0].layer;
            if (Unit.pairSlots[0][1].type == 1) Unit.allowMask |= 1 << Unit.pairSlots[0][1].layer;

            // drop queued collisions that involve the resolved pair
            final Unit u1 = Unit.pairSlots[0][0];
            final Unit u2 = Unit.pairSlots[0][1];
            final int c = Unit.pairCount;
            int r = 0;
            int w = 0;
            // Compacts the queue in place: slot 0 (the resolved hit) and entries matching the
            // inner condition are skipped, and survivors have the elapsed time subtracted.
            // Example: times 100, 250 and 400, where entry 1 names the pair, with the hit at 100.
            // Entry 2 moves to slot 0 as 300, slots 1 and 2 become Integer.MAX_VALUE, and
            // pairCount drops from 3 to 1.
            while (r < c)
            {
                w++;
                // An entry is dropped when its second unit is pairA or, when pairB is a body, when
                // either of its units is pairB.
                while (w < c && (Unit.pairSlots[w][1] == u1 || u2.type == 1 && (Unit.pairSlots[w][0] == u2 || Unit.pairSlots[w][1] == u2)))
                {
                    w++;
                    Unit.pairCount--;
                }
                if (w != c)
                {
                    Unit.distances[r] = Unit.distances[w] - _collisionTime;
                    Unit.pairSlots[r][0] = Unit.pairSlots[w][0];
                    Unit.pairSlots[r][1] = Unit.pairSlots[w][1];
                    r++;
                    continue;
                }
                for (; r < c; r++) Unit.distances[r] = Integer.MAX_VALUE;
                break;
            }
            // Accounts for the resolved head entry that the compaction removed.
            Unit.pairCount--;
            time -= _collisionTime;
        }
    }

    /**
     * Bounces the moving unit seg off the type-1024 unit ball. seg is first placed at distance
     * 163840 + ballRadius from ball along its own velocity. Then, if its direction points toward
     * ball, the direction is mirrored on the line of centres and renormalised, and speed is cut
     * according to how head-on the contact was.
     */
    static void resolveOverlap(final Unit seg, final Unit ball)
    {
        Unit.separate(seg, ball, 163840 + GameConstants.ballRadius);
        final int abx = seg.posX - ball.posX;
        final int aby = seg.posY - ball.posY;
        final int bac = Engine.hypot(abx, aby);
        // Unit normal from ball toward seg in 14-bit fixed point; the form ((x << 15) / d + 1) >>
        // 1 rounds the division to nearest.
        final int SSPnx = (int) (((long) abx << 14 << 1) / bac + 1L) >> 1;
        final int SSPny = (int) (((long) aby << 14 << 1) / bac + 1L) >> 1;
        // u is the dot product of seg's unit direction with that normal; u <= 0 means seg moves
        // toward ball or along its surface.
        final int u = (int) ((long) seg.velocity[0] * SSPnx + 8192L >> 14) + (int) ((long) seg.velocity[1] * SSPny + 8192L >> 14);
        if (u <= 0)
        {
            final int[] v = new int[2];
            final int twiceU = u << 1;
            v[0] = (int) ((long) SSPnx * twiceU + 8192L >> 14);
            v[1] = (int) ((long) twiceU * SSPny + 8192L >> 14);
            seg.velocity[0] -= v[0];
            seg.velocity[1] -= v[1];
            final int veloctyIns = Engine.hypot(seg.velocity[0], seg.velocity[1]);
            seg.velocity[0] = (int) (((long) seg.velocity[0] << 14 << 1) / veloctyIns + 1L) >> 1;
            seg.velocity[1] = (int) (((long) seg.velocity[1] << 14 << 1) / veloctyIns + 1L) >> 1;
            // Speed is scaled by 1 + u*4915/16384: a head-on hit with u = -16384 keeps
            // 11469/16384, about 0.7, and a grazing one keeps nearly all of it.
            seg.speed = (int) ((long) seg.speed * (16384 + (int) (u * 4915L + 8192L >> 14)) + 8192L >> 14);
        }
    }

    /**
     * Moves a along its velocity line so that its distance to b becomes targetDist. It solves |c -
     * v*T| = targetDist for T, with c = b - a and v = a's velocity times speed. Nothing happens
     * when the distance is already within 2 units of targetDist, when a barely moves, or when the
     * solved position is no closer to targetDist than the current one.
     */
    private static void separate(final Unit a, final Unit b, final int targetDist)
    {
        final int dt = Engine.hypot(b.posX - a.posX, b.posY - a.posY) - targetDist;
        final int csTarget = (int) ((long) targetDist * targetDist + 8192L >> 14);
        if ((dt < 0 ? -dt : dt) > 2)
        {
            final long cx = b.posX - a.posX;
            final long cy = b.posY - a.posY;
            final long avx = (long) a.velocity[0] * a.speed + 8192L >> 14;
            final long avy = (long) a.velocity[1] * a.speed + 8192L >> 14;
            final long cx2 = cx * cx + 8192L >> 14;
            final long cy2 = cy * cy + 8192L >> 14;
            final long avx2 = avx * avx + 8192L >> 14;
            final long avy2 = avy * avy + 8192L >> 14;
            final long AA = avx2 + avy2;
            if (AA > 2L)
            {
                // step back along the velocity until the distance equals targetDist
                final long rdeter = Engine.longRoot((csTarget * AA + 8192L >> 14) - (cx2 * avy2 + 8192L >> 14)
                        + 2L * (((avx * avy + 8192L >> 14) * cx + 8192L >> 14) * cy + 8192L >> 14)
                        - (avx2 * cy2 + 8192L >> 14));
                // rdeter is the root of targetDist²·|v|² − (c×v)², the discriminant of the
                // quadratic, and proj is c·v; _T1 and _T2 below are (rdeter + proj)/|v|² and
                // (rdeter − proj)/|v|².
                final long proj = (cy * avy + 8192L >> 14) + (cx * avx + 8192L >> 14);
                final long _T1 = (rdeter + proj << 14 << 1) / AA + 1L >> 1;
                long _T2 = (rdeter - proj << 14 << 1) / AA + 1L >> 1;
                // The time with the smaller magnitude is used, so the unit moves as little as
                // possible; on a tie _T1 wins.
                if ((_T2 < 0L ? -_T2 : _T2) >= (_T1 < 0L ? -_T1 : _T1)) _T2 = _T1;
                final int inx = a.posX - (int) (avx * _T2 + 8192L >> 14);
                final int iny = a.posY - (int) (_T2 * avy + 8192L >> 14);
                final int af = Engine.hypot(b.posX - inx, b.posY - iny) - targetDist;
                // The new position is kept only when it is closer to targetDist than the old one,
                // so the call never increases the error.
                if ((af < 0 ? -af : af) < (dt < 0 ? -dt : dt))
                {
                    a.posX = inx;
                    a.posY = iny;
                }
            }
        }
    }

    /**
     * Reports whether near overlaps a live shadow copy within contactDistance, or lies inside the
     * radius that timeToPass uses around a type-1024 unit. near itself is skipped, so it may be
     * one of the copies.
     */
    static boolean isBlockedAmongCopies(final Unit near)
    {
        for (Unit u = Unit.copyList; u != null; u = u.next)
        {
            if (u != near && !u.destroyed && Unit.timeToImpact(0, near, u) == 0) return true;
        }
        for (Unit u = Unit.unitList; u != null; u = u.next)
        {
            if (u != near)
            {
                Unit.timeToReach(0, near, u);
            }
        }
        for (Unit u = Unit.unitList2; u != null; u = u.next)
        {
            if (u != near && Unit.timeToPass(0, near, u) == 1) return true;
        }
        return false;
    }

    /**
     * Prepares this unit for an interval of time: it fills displacement from velocity and speed,
     * runs the countdown started by chooseTarget, and rolls the orientation quaternion by the
     * distance covered. During the countdown the unit moves at a third of its speed. When it
     * reaches its target or the timer runs out, it is attached, retried on the next call, removed
     * as out of bounds, or left in play at half speed.
     */
    private void think(final int time)
    {
        if (this.timer == 0)
        {
            // Velocity times speed, shifted by 14, times time, shifted by 10: direction (16384,
            // 0), speed 163840 and time 16 give 163840 * 16 >> 10 = 2560.
            this.displacement[0] = (int) ((long) this.velocity[0] * this.speed >> 14) * time >> 10;
            this.displacement[1] = (int) ((long) this.velocity[1] * this.speed >> 14) * time >> 10;
        }
        else
        {
            this.displacement[0] = (int) ((long) this.velocity[0] * this.speed >> 14) / 3 * time >> 10;
            this.displacement[1] = (int) ((long) this.velocity[1] * this.speed >> 14) / 3 * time >> 10;
            // With a target set, reaching it within this interval attaches the unit at once and
            // skips the rest, including the roll.
            if (this.target != null && Unit.timeToReach(time, this, this.target) <= time)
            {
                Engine.notifyPair(this, this.target);
                Unit.attachTo(this, this.target);
                this.destroyed = true;
                this.timer = 0;
                this.target = null;
                return;
            }
            if (this.timer <= time)
            {
                if (this.target != null)
                {
                    Engine.notifyPair(this, this.target);
                    Unit.attachTo(this, this.target);
                    this.destroyed = true;
                    this.timer = 0;
                    this.target = null;
                    return;
                }
                // Before the countdown may end, the unit must overlap neither a type-1024 unit nor
                // another body; otherwise the timer becomes 1, so the check repeats on the next
                // call.
                boolean conflict = false;
                for (Unit u2 = Unit.unitList2; u2 != null; u2 = u2.next)
                {
                    if (Unit.timeToPass(0, this, u2) == 1)
                    {
                        this.timer = 1; // try again next step
                        conflict = true;
                        break;
                    }
                }
                Unit u2 = Unit.activeList;
                // A copy has no copy of its own, so a copy checks against copyList and a body
                // against activeList.
                if (this.copy == null) u2 = Unit.copyList;
                for (; u2 != null; u2 = u2.next)
                {
                    if (this != u2 && Unit.timeToImpact(0, this, u2) == 0)
                    {
                        this.timer = 1;
                        conflict = true;
                        break;
                    }
                }
                if (!conflict)
                {
                    this.timer = 0;
                    this.timerHalf = 0;
                    if (!Engine.quiet)
                    {
                        Engine.playEvent(17, 4);
                    }
                    this.lastHit = null;
                    for (Unit u3 = Unit.unitList; u3 != null; u3 = u3.next)
                    {
                        // timer is 0 here, so timeToReach acts as an overlap test against each
                        // unit of unitList.
                        if (Unit.timeToReach(this.timer, this, u3) == 0)
                        {
                            Engine.notifyPair(this, u3);
                            Unit.attachTo(this, u3);
                            this.destroyed = true;
                            break;
                        }
                    }
                    // posY is negated in the test, so the bounds lie on the negative y side.
                    if (!this.destroyed && (this.posX - GameConstants.ballRadius <= 2015232 || this.posX + GameConstants.ballRadius >= 6684672
                            || -this.posY - GameConstants.ballRadius <= 2015232 || -this.posY + GameConstants.ballRadius >= 11091968))
                    {
                        // left the playfield
                        this.speed = 0;
                        Engine.notifyPair(Engine.hero, Unit.effectA);
                        this.destroyed = true;
                        this.outOfBounds = true;
                        this.dying = true;
                    }
                    else if (!this.destroyed)
                    {
                        // Inside the bounds and unattached, the unit is reported with effectB and
                        // keeps half its speed.
                        Engine.notifyPair(Engine.hero, Unit.effectB);
                        this.speed >>= 1;
                    }
                }
            }
            else
            {
                this.timer -= time;
            }
        }
        // roll the body along the direction of motion
        final int dx = -this.displacement[0];
        final int dz = this.displacement[1];
        final int len = Engine.hypot(dx, dz);
        if (len > 0)
        {
            // Rounded 2^28 / len is the reciprocal of len in 14-bit fixed point, so the axis
            // components below have length 16384; len 16384 gives 16384.
            final int scalar = (int) (536870912L / len + 1L) >> 1;
            final Quaternion rotQ = Quaternion.fromAxisAngle((int) ((long) dx * scalar + 8192L >> 14), (int) ((long) dz * scalar + 8192L >> 14), 0,
                    -((int) (((long) len << 14 << 1) / 875007L + 1L) >> 1));
            rotQ.normalize();
            this.body.multiplyBy(rotQ);
        }
    }

    /*
     * Keeps up to MAX_DT_INSERT pending collisions ordered by time.
     * When the array is full the latest entry is dropped (or the new one
     * ignored when it is later than all of them) and a limit for the
     * number of resolved collisions is started.
     */
    private static void insertSorted(final int dt, final Unit a, final Unit b)
    {
        int i = Unit.pairCount - 1;
        if (Unit.pairCount == Unit.MAX_DT_INSERT)
        {
            if (Unit.pairLimit == -1) Unit.pairLimit = Unit.MAX_DT_INSERT;
            // When the queue is full, a new time no earlier than the last entry is ignored;
            // otherwise the last entry is overwritten because the shift starts one slot lower.
            // Example with times 10 to 70 in steps of 10 and dt 25: 30 to 60 move up one slot, 70
            // is dropped and 25 lands in slot 2.
            if (dt >= Unit.distances[i]) return;
            --i;
        }
        // Equal times are not shifted, so a new entry goes after existing entries with the same
        // time.
        while (i >= 0 && dt < Unit.distances[i])
        {
            Unit.distances[i + 1] = Unit.distances[i];
            Unit.pairSlots[i + 1][0] = Unit.pairSlots[i][0];
            Unit.pairSlots[i + 1][1] = Unit.pairSlots[i][1];
            --i;
        }
        Unit.distances[i + 1] = dt;
        Unit.pairSlots[i + 1][0] = a;
        Unit.pairSlots[i + 1][1] = b;
        if (Unit.pairCount < Unit.MAX_DT_INSERT) ++Unit.pairCount;
    }

    /**
     * Bounces first off a wall whose normal is second.anchor. The full velocity is mirrored on the
     * normal, the sideways term from spinSpeed is added, and the result shrinks by cushionDamping
     * times the normal share of the speed. second must have an anchor array; a unit at speed 0 is
     * left alone.
     */
    static void dampen(final Unit first, final Unit second)
    {
        if (first.speed != 0)
        {
            final int[] w = new int[2];
            final int[] N = new int[2];
            // velocity is scaled in place, so v below is the full velocity vector and is turned
            // back into a direction at the end.
            FixedVectorMath.scaleVector(first.velocity, first.speed);
            final int[] v = first.velocity;
            w[0] = second.velocity[0];
            w[1] = second.velocity[1];
            N[0] = second.anchor[0];
            N[1] = second.anchor[1];
            final int NzV = FixedVectorMath.dotProduct(v, N);
            // NzA is NzV/speed, the normal share of the speed, times cushionDamping: a head-on hit
            // with NzV equal to speed gives cushionDamping itself, and a grazing one gives nearly
            // 0.
            final int NzA = (int) ((long) (int) (((long) NzV << 28) / first.speed >> 14) * GameConstants.cushionDamping >> 14);
            final int nSpeed = FixedVectorMath.ONE - NzA;
            // reflect on the wall normal
            FixedVectorMath.scaleVector(N, -(NzV << 1));
            FixedVectorMath.addVector(v, N);
            // add the side spin
            w[0] = v[0];
            w[1] = v[1];
            // rotateVector90 turns the reflected velocity by a right angle, and spinSpeed sets how
            // much of it is added.
            FixedVectorMath.rotateVector90(w);
            FixedVectorMath.scaleVector(w, first.spinSpeed);
            FixedVectorMath.addVector(v, w);
            first.spinSpeed = 0;
            FixedVectorMath.scaleVector(v, nSpeed);
            // The new magnitude becomes speed, and velocity goes back to a direction; a zero
            // result leaves the vector at zero.
            first.speed = FixedVectorMath.vectorAngle(v);
            if (first.speed != 0) FixedVectorMath.divideVector(v, first.speed);
        }
    }

    /**
     * The same test as isBlockedAmongCopies, but against the live bodies on activeList.
     */
    static boolean isBlocked(final Unit near)
    {
        for (Unit u = Unit.activeList; u != null; u = u.next)
        {
            if (u != near && !u.destroyed && Unit.timeToImpact(0, near, u) == 0) return true;
        }
        for (Unit u = Unit.unitList; u != null; u = u.next)
        {
            if (u != near)
            {
                Unit.timeToReach(0, near, u);
            }
        }
        for (Unit u = Unit.unitList2; u != null; u = u.next)
        {
            if (u != near && Unit.timeToPass(0, near, u) == 1) return true;
        }
        return false;
    }

    /**
     * Solves a constant-friction motion for a start speed and a distance. vR is computed from
     * startSpeed² + 2 * rollingFriction * distance, and ta and tb are the two roots (−startSpeed ±
     * vR)/rollingFriction. It returns 0 when both roots are negative; otherwise the non-negative
     * root, ta preferred, is shifted right by 8, multiplied by rollingFriction and added to
     * startSpeed.
     */
    static int computeRange(final int startSpeed, final int distance)
    {
        final int friction = GameConstants.rollingFriction;
        final int vR = FixedVectorMath.toFixedAngle((int) ((long) startSpeed * startSpeed >> 14)
                + (int) ((long) (int) ((long) friction * distance >> 14) << 15 >> 14));
        final int ta = (int) (((long) (-startSpeed + vR) << 28) / friction >> 14);
        final int tb = (int) (((long) (-startSpeed - vR) << 28) / friction >> 14);
        return ta < 0 && tb < 0 ? 0 : (int) ((long) ((ta >= 0 ? ta : tb) >> 8) * friction >> 14) + startSpeed;
    }

    /**
     * Sweeps ball's own displacement against the circle of pocketRadiusSq around a standing obj,
     * built like timeToImpact but with obj fixed. dt 0 makes it an overlap test that returns 0 or
     * Integer.MAX_VALUE.
     */
    private static int timeToReach(final int dt, final Unit ball, final Unit obj)
    {
        final int[] u = {obj.posX - ball.posX, obj.posY - ball.posY};
        final int top = FixedVectorMath.vectorLengthSquared(u);
        if (dt == 0)
        {
            if (top < GameConstants.pocketRadiusSq) return 0;
        }
        else
        {
            final int[] d = ball.displacement;
            final int dsq = FixedVectorMath.vectorLengthSquared(d);
            // If the squared gap to obj minus the squared radius exceeds the squared step length,
            // obj cannot be reached this interval.
            if (top - GameConstants.pocketRadiusSq <= dsq)
            {
                final int[] v = {d[0], d[1]};
                final int l = FixedVectorMath.toFixedAngle(dsq);
                if (l != 0) FixedVectorMath.divideVector(v, l); // normalise
                final int cmd = FixedVectorMath.dotProduct(v, u);
                if (cmd > 0)
                {
                    final int bmdv = top - (int) ((long) cmd * cmd >> 14);
                    if (bmdv <= GameConstants.pocketRadiusSq)
                    {
                        final int entry = cmd - FixedVectorMath.toFixedAngle(GameConstants.pocketRadiusSq - bmdv);
                        if (entry <= l)
                        {
                            // The same share-of-step arithmetic as timeToImpact; a negative entry,
                            // meaning an overlap at the start, becomes 1.
                            int time = (int) (((long) entry << 28) / l >> 14) * dt >> 14;
                            if (time < 0) time = 1;
                            return time;
                        }
                    }
                }
            }
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Copies the state of every body on activeList into its shadow copy: appearance and position
     * for all, and for type 1 also speed, timers, spin, lastHit and the motion vectors. The
     * vectors are copied element by element into the copy's own arrays, so each copy must keep the
     * arrays the private constructor gave it.
     */
    static void syncCopies()
    {
        for (Unit u = Unit.activeList; u != null; u = u.next)
        {
            final Unit v = u.copy;
            v.animPhase = u.animPhase;
            v.spriteState = u.spriteState;
            v.renderY = u.renderY;
            v.renderX = u.renderX;
            v.typeIndex = u.typeIndex;
            v.active = u.active;
            v.animPhase = u.animPhase;
            v.spriteState = u.spriteState;
            v.typeIndex = u.typeIndex;
            v.layer = u.layer;
            v.parentUnit = u.parentUnit;
            v.dying = u.dying;
            v.wasMoving = u.wasMoving;
            v.type = u.type;
            v.posX = u.posX;
            v.posY = u.posY;
            switch (v.type)
            {
                case 1:
                    v.speed = u.speed;
                    v.velocity[0] = u.velocity[0];
                    v.velocity[1] = u.velocity[1];
                    v.destroyed = u.destroyed;
                    v.timer = u.timer;
                    v.timerHalf = u.timerHalf;
                    v.spinSpeed = u.spinSpeed;
                    v.lastHit = u.lastHit;
                    v.displacement[0] = u.displacement[0];
                    v.displacement[1] = u.displacement[1];
                    v.pendingDisp[0] = u.pendingDisp[0];
                    v.pendingDisp[1] = u.pendingDisp[1];
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Applies the displacement from think, then ages the motion by time. Rolling friction lowers
     * speed unless a countdown is running, and the pending push is braked by spinFriction and
     * folded into velocity.
     */
    private void move(final int time)
    {
        this.posX += this.displacement[0];
        this.posY += this.displacement[1];

        // tr is time * 16; time 64 gives 1024, which is 1/16 in 14-bit fixed point.
        final int tr = time << 14 >> 10;
        if (this.speed != 0 && this.timer == 0)
        {
            // speed drops by rollingFriction * tr >> 14; with tr 1024 that is one sixteenth of
            // rollingFriction. Below ONE the unit stops and its displacement is cleared.
            this.speed -= (int) ((long) GameConstants.rollingFriction * tr >> 14);
            if (this.speed < FixedVectorMath.ONE)
            {
                this.speed = 0;
                this.displacement[0] = 0;
                this.displacement[1] = 0;
            }
        }

        if (this.pendingDisp[0] != 0 || this.pendingDisp[1] != 0)
        {
            // brake the pending push, then add it to the velocity
            final int breakAngle = FixedVectorMath.vectorAngle(this.pendingDisp);
            if (breakAngle != 0)
            {
                final int[] unitBreakDir = {-this.pendingDisp[0], -this.pendingDisp[1]};
                // unitBreakDir is the push's opposite direction at length ONE, then scaled to this
                // interval's braking amount.
                FixedVectorMath.divideVector(unitBreakDir, breakAngle);
                final int brakeAccel = (int) ((long) GameConstants.spinFriction * tr >> 14);
                FixedVectorMath.scaleVector(unitBreakDir, brakeAccel);
                // If braking would exceed the push's size, the push is zeroed instead of reversed.
                if (brakeAccel <= breakAngle) FixedVectorMath.addVector(this.pendingDisp, unitBreakDir);
                else
                {
                    this.pendingDisp[0] = 0;
                    this.pendingDisp[1] = 0;
                }
            }
            else
            {
                this.pendingDisp[0] = 0;
                this.pendingDisp[1] = 0;
            }

            final int[] V = {this.pendingDisp[0], this.pendingDisp[1]};
            // The braked push times tr is added to the full velocity, and then speed and direction
            // are split apart again.
            FixedVectorMath.scaleVector(V, tr);
            FixedVectorMath.scaleVector(this.velocity, this.speed);
            FixedVectorMath.addVector(this.velocity, V);
            this.speed = FixedVectorMath.vectorAngle(this.velocity);
            if (this.speed != 0) FixedVectorMath.divideVector(this.velocity, this.speed);
        }
    }

    /**
     * Resolves a contact between two bodies. When physicsOn is set it moves both back along their
     * paths until they just touch, then it exchanges the velocity components along the line of
     * centres as for equal masses and applies collisionDamping. It handles the stuck and bounced
     * flags, and splits each result into speed and direction, capping speed at 14745600 for units
     * without a target.
     */
    private static void collide(final Unit obja, final Unit objb)
    {
        if (Engine.physicsOn)
        {
            final int cap = GameConstants.contactDistance;
            final int capSq = GameConstants.contactDistanceSq;
            final int dt = Engine.hypot(objb.posX - obja.posX, objb.posY - obja.posY) - cap;
            // Repositioning runs only when physicsOn is set and the distance differs from
            // contactDistance by more than 2 units.
            if ((dt < 0 ? -dt : dt) > 2)
            {
                final long cx = objb.posX - obja.posX;
                final long cy = objb.posY - obja.posY;
                final long avx = (long) obja.velocity[0] * obja.speed + 8192L >> 14;
                final long avy = (long) obja.velocity[1] * obja.speed + 8192L >> 14;
                final long avx2 = (long) objb.velocity[0] * objb.speed + 8192L >> 14;
                final long avy2 = (long) objb.velocity[1] * objb.speed + 8192L >> 14;
                // The relative velocity is used in the quadratic; the result is kept only if it
                // improves the distance.
                final long avx3 = avx - avx2;
                final long avy3 = avy - avy2;
                final long cx2 = cx * cx + 8192L >> 14;
                final long cy2 = cy * cy + 8192L >> 14;
                final long avx2x2 = avx3 * avx3 + 8192L >> 14;
                final long avy2x2 = avy3 * avy3 + 8192L >> 14;
                final long avx2y2 = avx2x2 + avy2x2;
                // At a squared relative speed of 2 or less the quadratic is not solved and
                // positions stay as they are.
                if (avx2y2 > 2L)
                {
                    // move both bodies back until they just touch
                    final long pdelta = Engine.longRoot((capSq * avx2y2 + 8192L >> 14) - (cx2 * avy2x2 + 8192L >> 14)
                            + 2L * (((avx3 * avy3 + 8192L >> 14) * cx + 8192L >> 14) * cy + 8192L >> 14)
                            - (avx2x2 * cy2 + 8192L >> 14));
                    final long proj = (cy * avy3 + 8192L >> 14) + (cx * avx3 + 8192L >> 14);
                    final long x1 = (pdelta + proj << 14 << 1) / avx2y2 + 1L >> 1;
                    long x2 = (pdelta - proj << 14 << 1) / avx2y2 + 1L >> 1;
                    // The time with the smaller magnitude is used, so the units move as little as
                    // possible.
                    if ((x2 < 0L ? -x2 : x2) >= (x1 < 0L ? -x1 : x1)) x2 = x1;
                    final int j1x = obja.posX - (int) (avx * x2 + 8192L >> 14);
                    final int j1y = obja.posY - (int) (avy * x2 + 8192L >> 14);
                    final int j2x = objb.posX - (int) (avx2 * x2 + 8192L >> 14);
                    final int j2y = objb.posY - (int) (x2 * avy2 + 8192L >> 14);
                    final int af1 = Engine.hypot(j2x - j1x, j2y - j1y) - cap;
                    if ((af1 < 0 ? -af1 : af1) < (dt < 0 ? -dt : dt))
                    {
                        obja.posX = j1x;
                        obja.posY = j1y;
                        objb.posX = j2x;
                        objb.posY = j2y;
                    }
                }
            }
        }
        // exchange the velocity components along the line of centres
        final int[] U1 = new int[2];
        final int[] p1 = new int[2];
        FixedVectorMath.scaleVector(obja.velocity, obja.speed);
        FixedVectorMath.scaleVector(objb.velocity, objb.speed);
        final int[] w1 = obja.velocity;
        final int[] w2 = objb.velocity;
        p1[0] = objb.posX - obja.posX;
        p1[1] = objb.posY - obja.posY;
        FixedVectorMath.normalizeVector(p1);
        // du is the closing speed along the line of centres; moving it from w1 to w2 swaps that
        // component. Example: a with full velocity (100, 0) hitting b at rest straight to its
        // right gives du 100, leaving a at (0, 0) and b at (100, 0) before damping.
        final int du = FixedVectorMath.dotProduct(p1, w1) - FixedVectorMath.dotProduct(p1, w2);
        U1[0] = p1[0];
        U1[1] = p1[1];
        FixedVectorMath.scaleVector(U1, du);
        FixedVectorMath.subtractVector(w1, U1);
        FixedVectorMath.addVector(w2, U1);
        if (Engine.physicsOn)
        {
            FixedVectorMath.scaleVector(w1, GameConstants.collisionDamping);
            FixedVectorMath.scaleVector(w2, GameConstants.collisionDamping);
        }
        // A stuck unit passes its effect on. chooseTarget on the other unit overwrites that unit's
        // velocity array, which is w1 or w2 itself, with twice the offset to its target, so the
        // speed computed below comes from that offset; the flag is then cleared.
        if (obja.stuck)
        {
            objb.chooseTarget();
            obja.stuck = false;
        }
        else if (objb.stuck)
        {
            obja.chooseTarget();
            objb.stuck = false;
        }
        else if (obja.bounced)
        {
            // 65536 is 4.0 in 14-bit fixed point, so the other unit leaves with four times its
            // velocity.
            FixedVectorMath.scaleVector(w2, 65536);
        }
        else if (objb.bounced)
        {
            FixedVectorMath.scaleVector(w1, 65536);
        }
        obja.speed = FixedVectorMath.vectorAngle(w1);
        if (obja.speed != 0) FixedVectorMath.divideVector(w1, obja.speed);
        // The cap applies only to units without a target, so a unit steered by chooseTarget keeps
        // its full speed.
        if (obja.speed > 14745600 && obja.target == null) obja.speed = 14745600;
        objb.speed = FixedVectorMath.vectorAngle(w2);
        if (objb.speed != 0) FixedVectorMath.divideVector(w2, objb.speed);
        if (objb.speed > 14745600 && objb.target == null) objb.speed = 14745600;
    }

    /**
     * Tests ball against the circle of radius 163840 + ballRadius around portal. Inside that
     * circle it returns 1 at once, whatever dt is. Otherwise it sweeps along ball's direction for
     * the length of its displacement and returns the entry time as a share of dt, or
     * Integer.MAX_VALUE; a destroyed portal gives Integer.MAX_VALUE. With dt 0 a sweep hit rounds
     * to 0, so callers use dt 0 and a result of 1 as an overlap test.
     */
    private static int timeToPass(final int dt, final Unit ball, final Unit portal)
    {
        int time;
        if (portal.destroyed) time = Integer.MAX_VALUE;
        else
        {
            final int ux = portal.posX - ball.posX;
            final int uy = portal.posY - ball.posY;
            final int top = 163840 + GameConstants.ballRadius;
            final int topsq = (int) ((long) top * top + 8192L >> 14);
            if (FixedVectorMath.squaredLength(ux, uy) < topsq) time = 1;
            else
            {
                final int vx = ball.velocity[0];
                final int vy = ball.velocity[1];
                final int vn = Engine.hypot(ball.displacement[0], ball.displacement[1]);
                // bce is how far ahead portal lies along ball's direction; it must be non-negative
                // and no more than the displacement length plus the radius.
                final int bce = (int) ((long) vx * ux + 8192L >> 14) + (int) ((long) vy * uy + 8192L >> 14);
                if (bce >= 0 && vn != 0 && bce <= vn + top)
                {
                    // Bce is the absolute sideways distance of portal from the line of motion;
                    // beyond the radius the path misses.
                    int Bce = (int) ((long) vy * ux + 8192L >> 14) + (int) ((long) vx * -uy + 8192L >> 14);
                    if (Bce < 0) Bce = -Bce;
                    if (Bce > top) time = Integer.MAX_VALUE;
                    else
                    {
                        final int entry = bce - Engine.intRoot(topsq - (int) ((long) Bce * Bce + 8192L >> 14));
                        if (entry > vn) time = Integer.MAX_VALUE;
                        else
                        {
                            // entry/vn, rounded in 14-bit fixed point, times dt with rounding:
                            // entry 50 with vn 200 and dt 1000 gives 4096 and then 250.
                            time = ((int) (((long) entry << 14 << 1) / vn + 1L) >> 1) * dt + 8192 >> 14;
                            if (time < 0) time = 1;
                        }
                    }
                }
                else time = Integer.MAX_VALUE;
            }
        }
        return time;
    }

    /**
     * Restores the state simulate starts from: an empty queue, no overflow limit and every layer
     * allowed.
     */
    private static void reset()
    {
        Unit.allowMask = -1;
        Unit.pairCount = 0;
        Unit.pairLimit = -1;
    }

    /**
     * Captures s in u: s stops, is marked destroyed and falling, records u as lastHit, and keeps
     * its last full velocity in accX and accY for the fall animation in update. Unless
     * Engine.quiet is set or Engine.stage is 1, it also records the first unit hit, sets
     * Engine.multiHit when a different unit is hit later, and sets u's flag in Engine.anchorFlags.
     */
    private static void attachTo(final Unit s, final Unit u)
    {
        s.pendingDisp[0] = 0;
        s.pendingDisp[1] = 0;
        s.lastHit = u;
        s.destroyed = true;
        // accX and accY take speed times direction, rounded, before speed and velocity are cleared
        // below.
        s.accX = (int) ((long) s.speed * s.velocity[0] + 8192L >> 14);
        s.accY = (int) ((long) s.speed * s.velocity[1] + 8192L >> 14);
        s.extraSpeed = 0;
        s.falling = true;
        s.speed = 0;
        s.velocity[0] = 0;
        s.velocity[1] = 0;

        if (!Engine.quiet && Engine.stage != 1)
        {
            if (Engine.firstHit == null) Engine.firstHit = u;
            else if (Engine.firstHit != u) Engine.multiHit = true;
            for (int i = 0; i < Engine.anchors.length; ++i)
            {
                if (Engine.anchors[i] == u)
                {
                    Engine.anchorFlags[i] = 1;
                    return;
                }
            }
        }
    }

    /**
     * Starts the countdown that think runs: timer 1500 and timerHalf 500, and a target taken from
     * Engine in mode 5 or else the nearest unit on unitList. The velocity is set to twice the
     * offset to the target. The target must be non-null when its position is read below, so
     * outside mode 5 unitList must not be empty.
     */
    private void chooseTarget()
    {
        this.timer = 1500;
        this.timerHalf = this.timer / 3;
        this.target = null;
        if (Engine.mode == 5)
        {
            this.target = (Engine.stage == 0) ? Engine.fallbackA : Engine.fallbackB;
        }
        else
        {
            int bestDist = Integer.MAX_VALUE;
            for (Unit u = Unit.unitList; u != null; u = u.next)
            {
                final int _dist = Engine.hypot(this.posX - u.posX, this.posY - u.posY);
                if (_dist < bestDist)
                {
                    bestDist = _dist;
                    this.target = u;
                }
            }
        }
        final int dx = this.target.posX - this.posX;
        final int dy = this.target.posY - this.posY;
        // The velocity is twice the raw offset, not a unit direction; speed is not changed here.
        this.velocity[0] = dx << 1;
        this.velocity[1] = dy << 1;
    }

    /**
     * Reflects app off the point apb after placing it at distance ballRadius from apb. The
     * velocity is mirrored on the line from app to apb and shrunk by cushionDamping times the
     * normal share of the speed. Units at speed 0 are left alone.
     */
    private static void pushApart(final Unit app, final Unit apb)
    {
        if (app.speed != 0)
        {
            Unit.separate(app, apb, GameConstants.ballRadius);
            final int[] N1 = {apb.posX - app.posX, apb.posY - app.posY};
            FixedVectorMath.normalizeVector(N1);

            FixedVectorMath.scaleVector(app.velocity, app.speed);
            final int dl = FixedVectorMath.dotProduct(N1, app.velocity);
            FixedVectorMath.scaleVector(N1, -(2 * dl));
            FixedVectorMath.addVector(app.velocity, N1);

            // speed loss grows with the normal part of the impact
            final int wn = (int) ((long) (int) (((long) dl << 28) / app.speed >> 14) * GameConstants.cushionDamping >> 14);
            final int du = FixedVectorMath.ONE - wn;
            FixedVectorMath.scaleVector(app.velocity, du);

            app.speed = FixedVectorMath.vectorAngle(app.velocity);
            if (app.speed != 0) FixedVectorMath.divideVector(app.velocity, app.speed);
        }
    }

    /**
     * Called after a simulation step; updates animation state and the
     * screen position (renderY/renderX) of the object.
     */
    public final void update()
    {
        if (this.type == 1)
        {
            motion:
            {
                // For the hero during a countdown, spriteState 1 becomes 2, and animPhase shows 28
                // in the middle third of the countdown and 27 otherwise.
                if (this.timer > 0 && this == Engine.hero)
                {
                    if (this.spriteState == 1) this.spriteState = 2;
                    // With timerHalf 500 from chooseTarget, a timer of 600 gives 28, while 1200 or
                    // 300 gives 27.
                    if (this.timer <= this.timerHalf << 1 && this.timer > this.timerHalf)
                    {
                        this.animPhase = 28;
                    }
                    else
                    {
                        this.animPhase = 27;
                    }
                    if (Engine.levelCode == 550 && Engine.cellFlags[Engine.stage] == -1 && !this.destroyed && !Engine.trackedBall.destroyed
                            && (Engine.mode == 0 || Engine.mode == 0)
                            && FixedVectorMath.vectorLengthSquared(new int[] {this.posX - Engine.trackedBall.posX, this.posY - Engine.trackedBall.posY}) < GameConstants.contactDistanceSq) {}
                }
                else if (this.destroyed)
                {
                    if (!this.dying && !this.outOfBounds)
                    {
                        // With Engine.frozen set, the animation is skipped and the unit is only
                        // marked dying.
                        if (Engine.frozen)
                        {
                            this.dying = true;
                        }
                        else
                        {
                            // movement relative to the object it is attached to
                            final int frame = Engine.dt;
                            // step is the frame time Engine.dt, capped at 120, in 14-bit fixed
                            // point per 1000: a dt of 40 gives 655.
                            final int step = ((frame >= 120 ? 120 : frame) << 14) / 1000;
                            int offx = this.posX - this.lastHit.posX;
                            int offy = this.posY - this.lastHit.posY;
                            final int len = Engine.hypot(offx, offy);
                            final int area = 294912 - GameConstants.ballRadius;
                            // diffx and diffy form the unit direction from lastHit toward the
                            // fixed point (4358144, -6553600), along which the unit is pushed when
                            // not falling.
                            final int dx = 4358144 - this.lastHit.posX;
                            final int dy = -6553600 - this.lastHit.posY;
                            final int e = Engine.hypot(dx, dy);
                            int diffx = (int) (((long) dx << 14 << 1) / e + 1L) >> 1;
                            int diffy = (int) (((long) dy << 14 << 1) / e + 1L) >> 1;
                            // When lastHit is neither anchors[2] nor anchors[3], both components
                            // get the same magnitude intRoot(32768)/2 with their original signs,
                            // so the push is diagonal.
                            final boolean middleAnchor = !(this.lastHit != Engine.anchors[2] && this.lastHit != Engine.anchors[3]);
                            if (!middleAnchor)
                            {
                                diffx = Engine.intRoot(32768) / 2 * (diffx < 0 ? -1 : 1);
                                diffy = (diffy < 0 ? -1 : 1) * (Engine.intRoot(32768) / 2);
                            }
                            // Between area and 294912 from lastHit, with cooldown negative, the
                            // unit accelerates back toward lastHit by 150 times its remaining gap
                            // to 294912, divided by ballRadius, over step; beyond 294912 the gap
                            // is clamped to 0.
                            if (this.cooldown < 0 && len > area)
                            {
                                final int diffsx = (int) (((long) offx << 14 << 1) / len + 1L) >> 1;
                                final int diffsy = (int) (((long) offy << 14 << 1) / len + 1L) >> 1;
                                final int distToBorder = 294912 - len;
                                final int actv = (int) ((distToBorder <= 0 ? 0 : distToBorder) * 2457600L + 8192L >> 14);
                                final int G = -((int) (((long) actv << 14 << 1) / GameConstants.ballRadius + 1L) >> 1);
                                this.accX += (int) ((long) (int) ((long) diffsx * G + 8192L >> 14) * step + 8192L >> 14);
                                this.accY = (int) ((long) (int) ((long) diffsy * G + 8192L >> 14) * step + 8192L >> 14) + this.accY;
                            }
                            else
                            {
                                // A unit that is no longer falling and drifts beyond 294912 plus
                                // four radii ends the animation as dying.
                                if (!this.falling && len > 294912 + GameConstants.ballRadius * 4)
                                {
                                    this.dying = true;
                                    break motion;
                                }
                                // While falling, extraSpeed grows by 150 per unit of step (2457600
                                // / 16384).
                                if (this.falling) this.extraSpeed += (int) (2457600L * step + 8192L >> 14);
                            }
                            final int areaSq = (int) ((long) area * area + 8192L >> 14);
                            int subFrame;
                            // Splits step into sub-frames that end where the offset meets the
                            // circle of radius area, where cooldown reaches speedCap, or at the
                            // end of step, so each boundary event is handled at its own moment.
                            for (int seg = 0; seg < step; seg += subFrame)
                            {
                                boolean reposition = false;
                                boolean landed;
                                if (this.falling)
                                {
                                    // Solves |offset + acc*t| = area for t: denom is |acc|², BC is
                                    // offset·acc and ddnom is the discriminant; Dreal and subFrame
                                    // are the smaller and larger roots.
                                    final long accXSq = (long) this.accX * this.accX + 8192L >> 14;
                                    final long denom = ((long) this.accY * this.accY + 8192L >> 14) + accXSq;
                                    final long bCx = (long) offx * this.accX + 8192L >> 14;
                                    final long BC = ((long) offy * this.accY + 8192L >> 14) + bCx;
                                    final long ddnom = (BC * BC + 8192L >> 14)
                                            - ((((long) offx * offx + 8192L >> 14) + ((long) offy * offy + 8192L >> 14) - areaSq) * denom + 8192L >> 14);
                                    if (ddnom >= 0L && denom != 0L)
                                    {
                                        final int Dreal = (int) ((-BC - Engine.longRoot(ddnom) << 14 << 1) / denom + 1L >> 1);
                                        subFrame = (int) ((-BC + Engine.longRoot(ddnom) << 14 << 1) / denom + 1L >> 1);
                                        // The earliest positive root within the rest of step ends
                                        // the sub-frame and marks the contact for the rim
                                        // correction; with none, the sub-frame covers the rest of
                                        // step.
                                        if (Dreal > 0 && Dreal <= step - seg)
                                        {
                                            if (subFrame >= Dreal || subFrame <= 0) subFrame = Dreal;
                                            reposition = true;
                                        }
                                        else if (subFrame > 0 && subFrame <= step - seg)
                                        {
                                            reposition = true;
                                        }
                                        else
                                        {
                                            subFrame = step - seg;
                                            reposition = false;
                                        }
                                    }
                                    else
                                    {
                                        subFrame = step - seg;
                                        reposition = false;
                                    }
                                    if (this.extraSpeed > 0)
                                    {
                                        // _dt is the time cooldown needs to reach speedCap at rate
                                        // extraSpeed. If that comes before the rim contact it
                                        // takes over as a landing, equal times land together, and
                                        // 0 ends the fall at once.
                                        final int _dt = (int) (((long) (Unit.speedCap - this.cooldown) << 14 << 1) / this.extraSpeed + 1L) >> 1;
                                        if (_dt < subFrame && _dt > 0)
                                        {
                                            reposition = false;
                                            landed = true;
                                            subFrame = _dt;
                                        }
                                        else if (_dt == subFrame)
                                        {
                                            landed = true;
                                        }
                                        else if (_dt == 0)
                                        {
                                            this.falling = false;
                                            this.extraSpeed = 0;
                                            this.cooldown = Unit.speedCap;
                                            landed = false;
                                        }
                                        else landed = false;
                                    }
                                    else landed = false;
                                }
                                else
                                {
                                    subFrame = step - seg;
                                    landed = false;
                                }
                                // The offset advances by acc times subFrame, rounded, and the same
                                // movement rolls the orientation as in think.
                                offx += (int) ((long) this.accX * subFrame + 8192L >> 14);
                                offy = (int) ((long) subFrame * this.accY + 8192L >> 14) + offy;
                                final int att = Engine.hypot(offx, offy);
                                final int accx2 = -(int) ((long) this.accX * subFrame + 8192L >> 14);
                                final int accy2 = (int) ((long) subFrame * this.accY + 8192L >> 14);
                                final int rollLen = Engine.hypot(accx2, accy2);
                                if (rollLen > 0)
                                {
                                    final int scalar = (int) (536870912L / rollLen + 1L) >> 1;
                                    final Quaternion rotQ = Quaternion.fromAxisAngle((int) ((long) accx2 * scalar + 8192L >> 14),
                                            (int) ((long) accy2 * scalar + 8192L >> 14), 0,
                                            -((int) (((long) rollLen << 14 << 1) / 875007L + 1L) >> 1));
                                    rotQ.normalize();
                                    this.body.multiplyBy(rotQ);
                                }
                                if (!this.falling)
                                {
                                    // Outside the fall the unit accelerates along diffx, diffy at
                                    // 614400/16384 = 37.5 per unit of subFrame.
                                    this.accX += (int) ((long) subFrame * (int) (diffx * 614400L + 8192L >> 14) + 8192L >> 14);
                                    this.accY += (int) ((long) subFrame * (int) (diffy * 614400L + 8192L >> 14) + 8192L >> 14);
                                    if (att > area)
                                    {
                                        // Beyond area, moving against the push direction triggers
                                        // the rim correction; otherwise a sideways offset beyond
                                        // area mirrors acc on the push direction.
                                        if ((int) ((long) this.accX * diffx + 8192L >> 14) + (int) ((long) this.accY * diffy + 8192L >> 14) < 0)
                                        {
                                            reposition = true;
                                        }
                                        else
                                        {
                                            int dDist = (int) ((long) diffx * offy + 8192L >> 14) - (int) ((long) diffy * offx + 8192L >> 14);
                                            if (dDist < 0) dDist = -dDist;
                                            if (dDist > area)
                                            {
                                                // reflect on the side edge
                                                final int cross = -(int) ((long) this.accY * diffx + 8192L >> 14) + (int) ((long) diffy * this.accX + 8192L >> 14);
                                                this.accX -= (int) ((long) cross * diffy + 8192L >> 14) * 2;
                                                this.accY = (int) ((long) cross * diffx + 8192L >> 14) * 2 + this.accY;
                                            }
                                        }
                                    }
                                }
                                else
                                {
                                    if (att > area)
                                    {
                                        boolean slid = false;
                                        int newY;
                                        // With cooldown negative the offset is clamped; with
                                        // cooldown 0 or more the offset stays as it is, but the
                                        // rim correction still runs.
                                        if (this.cooldown < 0)
                                        {
                                            final int forward = (int) ((long) offx * diffx + 8192L >> 14) + (int) ((long) offy * diffy + 8192L >> 14);
                                            int newX;
                                            if (middleAnchor)
                                            {
                                                if (forward < 0)
                                                {
                                                    // Behind the push direction the offset is scaled
                                                    // back to length area, newX = offx*area/att, and acc
                                                    // changes by the correction divided by step.
                                                    newX = (int) (((long) (int) ((long) offx * area + 8192L >> 14) << 14 << 1) / att + 1L) >> 1;
                                                    newY = (int) (((long) (int) ((long) offy * area + 8192L >> 14) << 14 << 1) / att + 1L) >> 1;
                                                    this.accX += (int) (((long) (newX - offx) << 14 << 1) / step + 1L) >> 1;
                                                    this.accY += (int) (((long) (newY - offy) << 14 << 1) / step + 1L) >> 1;
                                                }
                                                else
                                                {
                                                    final int lateral = (int) ((long) offx * diffy + 8192L >> 14) - (int) ((long) offy * diffx + 8192L >> 14);
                                                    // widen adds forward and a fixed multiple of
                                                    // ballRadius to the allowed sideways band.
                                                    final int widen = forward + (int) ((long) (Engine.intRoot(32768) - 32768) * GameConstants.ballRadius + 8192L >> 14);
                                                    if (lateral > area + widen)
                                                    {
                                                        // Only the y part is clamped: offy is set to the
                                                        // band edge times −diffx and acc changes to match,
                                                        // and the extraSpeed clamp below is skipped.
                                                        newY = (int) ((long) -diffx * (area + widen) + 8192L >> 14);
                                                        this.accY += (int) (((long) (newY - offy) << 14 << 1) / step + 1L) >> 1;
                                                        slid = true;
                                                        newX = offx;
                                                    }
                                                    else if (lateral < -area - widen)
                                                    {
                                                        newY = (int) ((long) -diffx * (-area - widen) + 8192L >> 14);
                                                        this.accY += (int) (((long) (newY - offy) << 14 << 1) / step + 1L) >> 1;
                                                        slid = true;
                                                        newX = offx;
                                                    }
                                                    else
                                                    {
                                                        newX = offx;
                                                        newY = offy;
                                                    }
                                                }
                                            }
                                            else if (forward < 0)
                                            {
                                                newX = (int) (((long) (int) ((long) offx * area + 8192L >> 14) << 14 << 1) / att + 1L) >> 1;
                                                newY = (int) (((long) (int) ((long) offy * area + 8192L >> 14) << 14 << 1) / att + 1L) >> 1;
                                                this.accX += (int) (((long) (newX - offx) << 14 << 1) / step + 1L) >> 1;
                                                this.accY += (int) (((long) (newY - offy) << 14 << 1) / step + 1L) >> 1;
                                            }
                                            else
                                            {
                                                final int lateral = (int) ((long) offx * diffy + 8192L >> 14) - (int) ((long) offy * diffx + 8192L >> 14);
                                                // For the other anchors the sideways offset is
                                                // clamped to plus or minus spanLimit by moving it
                                                // back across the push direction by the excess,
                                                // again adjusting acc by the correction over step.
                                                if (lateral > Unit.spanLimit)
                                                {
                                                    final int excess = lateral - Unit.spanLimit;
                                                    newX = offx - (int) ((long) excess * diffy + 8192L >> 14);
                                                    newY = (int) ((long) excess * diffx + 8192L >> 14) + offy;
                                                    this.accX += (int) (((long) (newX - offx) << 14 << 1) / step + 1L) >> 1;
                                                    this.accY += (int) (((long) (newY - offy) << 14 << 1) / step + 1L) >> 1;
                                                }
                                                else if (lateral < -Unit.spanLimit)
                                                {
                                                    final int excess = -(lateral + Unit.spanLimit);
                                                    newX = (int) ((long) excess * diffy + 8192L >> 14) + offx;
                                                    newY = offy - (int) ((long) excess * diffx + 8192L >> 14);
                                                    this.accX += (int) (((long) (newX - offx) << 14 << 1) / step + 1L) >> 1;
                                                    this.accY += (int) (((long) (newY - offy) << 14 << 1) / step + 1L) >> 1;
                                                }
                                                else
                                                {
                                                    newX = offx;
                                                    newY = offy;
                                                }
                                            }
                                            if (!slid)
                                            {
                                                final int gap = 294912 - att;
                                                // depthSq compares the gap to 294912 with
                                                // ballRadius, and maxRise is the rate at which
                                                // cooldown would reach −root(depthSq) within
                                                // subFrame. extraSpeed rises by 150 per unit of
                                                // subFrame but not past that rate, and is set to 0
                                                // when that rate is negative.
                                                int depthSq = GameConstants.ballRadiusSq - (int) ((long) gap * gap + 8192L >> 14);
                                                if (depthSq <= 0) depthSq = 0;
                                                final int maxRise = (int) (((long) (-Engine.intRoot(depthSq) - this.cooldown) << 14 << 1) / subFrame + 1L) >> 1;
                                                int rise;
                                                if (maxRise < 0)
                                                {
                                                    rise = 0;
                                                }
                                                else
                                                {
                                                    rise = this.extraSpeed + (int) (2457600L * subFrame + 8192L >> 14);
                                                    if (rise >= maxRise) rise = maxRise;
                                                }
                                                this.extraSpeed = rise;
                                            }
                                            offx = newX;
                                        }
                                        else
                                        {
                                            newY = offy;
                                        }
                                        offy = newY;
                                        reposition = true;
                                    }
                                    // cooldown integrates extraSpeed over the sub-frame.
                                    this.cooldown += (int) ((long) subFrame * this.extraSpeed + 8192L >> 14);
                                }
                                if (reposition)
                                {
                                    // remove the outward part of the motion at the rim
                                    final int len3 = (int) (536870912L / att + 1L) >> 1;
                                    final int nx = (int) ((long) offx * len3 + 8192L >> 14);
                                    final int ny = (int) ((long) offy * len3 + 8192L >> 14);
                                    final int dp = (int) ((long) this.accX * nx + 8192L >> 14) + (int) ((long) this.accY * ny + 8192L >> 14);
                                    if (dp > 0)
                                    {
                                        this.accX = (int) (((long) (this.accX - (int) ((long) dp * nx + 8192L >> 14) * 2) << 13) + 8192L >> 14);
                                        this.accY = (int) (((long) (this.accY - (int) ((long) dp * ny + 8192L >> 14) * 2) << 13) + 8192L >> 14);
                                    }
                                }
                                if (landed)
                                {
                                    // On landing, acc gets a kick along the push direction of
                                    // extraSpeed/3/4 (5461/16384, then << 12 >> 14), and
                                    // extraSpeed is reversed and cut to a third. Once its size is
                                    // under 245760, the fall ends with cooldown at speedCap.
                                    final int kick = (int) (((long) (int) (this.extraSpeed * 5461L + 8192L >> 14) << 12) + 8192L >> 14);
                                    this.accX += (int) ((long) kick * diffx + 8192L >> 14);
                                    this.accY = (int) ((long) kick * diffy + 8192L >> 14) + this.accY;
                                    this.extraSpeed = -(int) (this.extraSpeed * 5461L + 8192L >> 14);
                                    int bounceSpeed = this.extraSpeed;
                                    if (bounceSpeed < 0) bounceSpeed = -bounceSpeed;
                                    if (bounceSpeed < 245760)
                                    {
                                        this.extraSpeed = 0;
                                        this.cooldown = Unit.speedCap;
                                        this.falling = false;
                                    }
                                }
                            }
                            // The final offset is applied relative to lastHit, so the unit follows
                            // lastHit if it moves.
                            this.posX = this.lastHit.posX + offx;
                            this.posY = this.lastHit.posY + offy;
                        }
                    }
                }
                else if (this.speed == 0 && this.pendingDisp[0] == 0 && this.pendingDisp[1] == 0)
                {
                    // at rest: idle pose
                    if (this.animPhase == 0)
                    {
                        // nextRandom() & 3 gives 0 to 3, so units with a layer above 8 idle in a
                        // random pose from 5 to 8 and the others in pose 5; the hero is forced
                        // back to 5.
                        this.animPhase = this.layer > 8 ? (FixedVectorMath.nextRandom() & 3) + 5 : 5;
                    }
                    else if (this == Engine.hero && this.animPhase != 5)
                    {
                        this.animPhase = 5;
                    }
                }
                else if (this.animPhase != 0)
                {
                    this.animPhase = 0;
                }
            }
            // Screen projection: renderX = round(posX / 16384) − 83 and renderY = 800 −
            // (round(−posY / 16384) − Engine.horizon). posX 1638400 gives 17, and posY −3276800
            // with horizon 100 gives 700.
            this.renderY = 800 - (((int) (((long) -this.posY << 14) + 8192L >> 14) + 8192 >> 14) - Engine.horizon);
            this.renderX = ((int) (((long) this.posX << 14) + 8192L >> 14) + 8192 >> 14) - 83;
        }
        else if (this.layer == 27)
        {
            this.renderY = 800 - (((int) (((long) -this.posY << 14) + 8192L >> 14) + 8192 >> 14) - Engine.horizon);
            this.renderX = ((int) (((long) this.posX << 14) + 8192L >> 14) + 8192 >> 14) - 83;
        }
        else if (this.layer == 25)
        {
            this.renderY = 800 - (((int) (((long) -this.posY << 14) + 8192L >> 14) + 8192 >> 14) - Engine.horizon);
            this.renderX = ((int) (((long) this.posX << 14) + 8192L >> 14) + 8192 >> 14) - 83;
        }
        else if (this.layer == 66)
        {
            // Camera follower. Phase 0 moves renderX and renderY a third of the way to
            // Engine.cameraTarget's screen position per call and switches to phase 1 on arrival.
            // Phase 1 drags the target toward boundsA until Engine.cameraLocked is set, then
            // simply follows it.
            switch (this.animPhase)
            {
                case 0:
                {
                    // approach the camera target's screen position in thirds
                    final int dy = (800 - (((int) (((long) -Engine.cameraTarget.posY << 14) + 8192L >> 14) + 8192 >> 14) - Engine.horizon) - this.renderY) / 3;
                    final int targetX = Engine.cameraTarget.posX;
                    final int dx = (((int) (((long) targetX << 14) + 8192L >> 14) + 8192 >> 14) - 83 - this.renderX) / 3;
                    this.renderY += dy;
                    this.renderX += dx;
                    // Integer division by 3 gives 0 once the gap is under 3, so the follower
                    // snaps: a gap of 10 closes by 3, 2, 1, 1, 1 and then snaps from 2.
                    if (dy == 0 && dx == 0)
                    {
                        this.renderY = 800 - (((int) (((long) -Engine.cameraTarget.posY << 14) + 8192L >> 14) + 8192 >> 14) - Engine.horizon);
                        final int lockedX = Engine.cameraTarget.posX;
                        this.renderX = ((int) (((long) lockedX << 14) + 8192L >> 14) + 8192 >> 14) - 83;
                        this.animPhase = 1;
                    }
                    break;
                }
                case 1:
                {
                    if (!Engine.cameraLocked)
                    {
                        final int dy = (800 - (((int) (((long) -Engine.cameraTarget.posY << 14) + 8192L >> 14) + 8192 >> 14) - Engine.horizon) - this.renderY) / 3;
                        final int targetX = Engine.cameraTarget.posX;
                        final int dx = (((int) (((long) targetX << 14) + 8192L >> 14) + 8192 >> 14) - 83 - this.renderX) / 3;
                        final Unit camera = Engine.cameraTarget;
                        final int newRenderX = Engine.cameraTarget.renderX + dx;
                        // Converts the adjusted screen position back to world units with
                        // Viewport.scale and moves the target there.
                        final int worldX = (int) ((long) Viewport.scale * (newRenderX + 83 << 14) + 8192L >> 14);
                        final int newRenderY = Engine.cameraTarget.renderY + dy;
                        camera.setPosition(worldX, (int) ((long) Viewport.scale * (newRenderY - 800 - Engine.horizon << 14) + 8192L >> 14));
                        if (Engine.cameraTarget != null)
                        {
                            if (dy == 0 && dx == 0)
                            {
                                // move the target towards its destination at a limited speed
                                final int toX = Engine.cameraTarget.boundsA[0] - Engine.cameraTarget.posX;
                                final int toY = Engine.cameraTarget.boundsA[1] - Engine.cameraTarget.posY;
                                final int distance = Engine.hypot(toX, toY);
                                // The target steps toward boundsA by at most 32768 * Engine.dt per
                                // call; once within that distance it is placed on boundsA and the
                                // camera locks.
                                final int maxStep = 32768 * Engine.dt;
                                if (distance <= maxStep)
                                {
                                    Engine.cameraTarget.setPosition(Engine.cameraTarget.boundsA[0], Engine.cameraTarget.boundsA[1]);
                                    Engine.cameraLocked = true;
                                }
                                else
                                {
                                    // scalar is maxStep/distance, rounded in 14-bit fixed point,
                                    // so the translation has length maxStep.
                                    final int scalar = (int) (((long) maxStep << 14 << 1) / distance + 1L) >> 1;
                                    Engine.cameraTarget.translate((int) ((long) toX * scalar + 8192L >> 14), (int) ((long) scalar * toY + 8192L >> 14));
                                }
                            }
                            this.renderY = 800 - (((int) (((long) -Engine.cameraTarget.posY << 14) + 8192L >> 14) + 8192 >> 14) - Engine.horizon);
                            final int followX = Engine.cameraTarget.posX;
                            this.renderX = ((int) (((long) followX << 14) + 8192L >> 14) + 8192 >> 14) - 83;
                        }
                        break;
                    }
                    this.renderY = 800 - (((int) (((long) -Engine.cameraTarget.posY << 14) + 8192L >> 14) + 8192 >> 14) - Engine.horizon);
                    final int lockedX = Engine.cameraTarget.posX;
                    this.renderX = ((int) (((long) lockedX << 14) + 8192L >> 14) + 8192 >> 14) - 83;
                    break;
                }
                default:
                    break;
            }
        }
        else if (this.type == 512)
        {
            // Phase machine for Engine.scrollX. Phase 3 raises it by 49152 per call, 4 lowers it
            // at a rate tied to Engine.level, and 5 sets it. Phase 8 lowers it at cueSpeed per
            // second down to ballRadius, 9 raises it back to its limit and holds it there while
            // timer runs down, and 10 charges Engine.budgetStep once and moves to 11.
            switch (this.animPhase)
            {
                case 3:
                    Engine.scrollX += 49152;
                    break;
                case 4:
                    // The rate is 1.5 times level*20 + cueMinOffset (24576/16384), scaled by
                    // dt/150: a base of 100 with dt 30 removes 30.
                    Engine.scrollX -= (int) ((Engine.level * 20 + GameConstants.cueMinOffset) * 24576L + 8192L >> 14) * Engine.dt / 150;
                    if (Engine.scrollX < GameConstants.ballRadius)
                        Engine.scrollX = GameConstants.ballRadius;
                    break;
                case 5:
                    Engine.scrollX = Engine.level * 20 + GameConstants.cueMinOffset;
                    break;
                case 8:
                    Engine.scrollX -= Engine.dt * GameConstants.cueSpeed / 1000;
                    if (Engine.scrollX < GameConstants.ballRadius)
                    {
                        Engine.scrollX = GameConstants.ballRadius;
                        this.animPhase = 9;
                    }
                    break;
                case 9:
                    Engine.scrollX += Engine.dt * GameConstants.cueSpeed / 1000;
                    if (Engine.scrollX >= (int) ((Engine.level * 20 + GameConstants.cueMinOffset) * 24576L + 8192L >> 14))
                    {
                        // System.gc runs only on the call where timer is exactly 350, which
                        // depends on the values dt takes.
                        if (this.timer == 350) System.gc();
                        this.timer -= Engine.dt;
                        Engine.scrollX = (int) ((Engine.level * 20 + GameConstants.cueMinOffset) * 24576L + 8192L >> 14);
                        if (this.timer <= 0) this.animPhase = 4;
                    }
                    break;
                case 10:
                    Engine.budget -= Engine.budgetStep;
                    Engine.idleTicks = 0;
                    this.animPhase = 11;
                    break;
                default:
                    break;
            }
            if (this.animPhase != 10 && this.animPhase != 11)
            {
                // M points from the hero along the direction built from Engine.turnAngle and
                // Engine.targetAngle, normalised and scaled by −scrollX, and the unit is drawn at
                // the hero plus M; phases 10 and 11 keep the previous screen position.
                final int dx = Engine.directionOf(Engine.turnAngle);
                final int turn = Engine.turnAngle;
                final int[] M = FixedVectorMath.makeVector(dx, Engine.directionOf(Engine.targetAngle - turn));
                FixedVectorMath.normalizeVector(M);
                FixedVectorMath.scaleVector(M, -Engine.scrollX);

                this.renderY = 800 - (((int) (((long) -(Engine.hero.posY + M[1]) << 14) + 8192L >> 14) + 8192 >> 14) - Engine.horizon);
                final int cueX = M[0] + Engine.hero.posX;
                this.renderX = ((int) (((long) cueX << 14) + 8192L >> 14) + 8192 >> 14) - 83;
            }
        }
    }

    final void setPosition(int x, int y)
    {
        this.posX = x;
        this.posY = y;
    }

    /**
     * Clears this unit's references after recursively releasing next, copy and lastHit, so
     * releasing a list head clears the whole chain after it; the recursion goes one call deeper
     * per linked unit.
     */
    final void release()
    {
        if (this.next != null)
        {
            this.next.release();
            this.next = null;
        }
        if (this.copy != null)
        {
            this.copy.release();
            this.copy = null;
        }
        this.owner = null;
        this.velocity = null;
        this.displacement = null;
        this.pendingDisp = null;
        if (this.lastHit != null)
        {
            this.lastHit.release();
            this.lastHit = null;
        }
        this.boundsA = null;
        this.boundsB = null;
        this.anchor = null;
        this.body = null;
    }

    final void translate(int dx, int dy)
    {
        this.posX += dx;
        this.posY += dy;
    }
}
