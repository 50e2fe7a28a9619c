/*
 * Runs a billiard-style table simulation in Q14 fixed point, where a product is usually formed as
 * (a * b + 8192) >> 14. Each Actor is a ball, pocket, cushion segment, corner, obstacle or screen
 * marker, and the constructor pushes most types onto a static list linked through next. stepGroup
 * advances the balls: findContact steers them, sweeps their paths against other balls and table
 * features and fills the sorted contact queue, every body moves to the earliest contact, and a
 * handler chosen by the struck body's type rewrites direction and speed. update then projects
 * positions to the screen and animates pocketed balls and markers.
 */
package com.solsatra.android.GAND.GloftMPL3.S480x320;

import java.io.InputStream;
import java.lang.reflect.Array;

/**
 * All simulation state lives in static fields, so findContact, queueContact and stepGroup share
 * hitA, hitB, the queue arrays and the masks, and two groups must not be stepped at the same time.
 */
final class Actor {
    /**
     * findContact only ever ORs bits into this: bit k+1 for the k-th scanned actor (counting from
     * 0) when it is attached and not removed, delayed, or moving. The mask shifts out after 31
     * actors, so the 32nd and later actors set no bit.
     */
    static int blockMask;
    static Actor typeOneHead;
    static Actor allHead;
    static Actor typeEightHead;
    static Actor typeTwoHead;
    static Actor typeThousandHead;
    /**
     * Set by findContact to the moving body and the body it meets first, and reloaded by stepGroup
     * from pairs[0]; the contact handlers are chosen by hitB.type.
     */
    static Actor hitA;
    static Actor hitB;
    private static Actor typeSixteenHead;
    /**
     * Filter rebuilt per moving ball in findContact: bits 0-11 enable cushion-segment groups of
     * slotsA and bits 12-23 enable corners 0-11.
     */
    private static int sideMask;
    /**
     * -1 means every layer is swept. Otherwise each set bit (1 << layer) marks a body stepGroup
     * just handled, and findContact recomputes contacts only for those bodies; Java shifts by
     * layer modulo 32, so layers 32 apart share a bit.
     */
    private static int skipMask;
    /**
     * Number of valid entries in times and pairs, kept between 0 and 7 by queueContact.
     */
    private static int pendingCount;
    /**
     * -1 until the queue overflows after a resetQueue. The first overflow sets it to 7; stepGroup
     * decrements it per handled contact and, at 0, clears the queue so a full rescan brings back
     * contacts dropped while the queue was full.
     */
    private static int cycleCountdown;
    /**
     * Value of timer at which a pocketed ball in update is treated as settled.
     */
    private static int baseLimit = GameConstants.ballDiameter;
    private static int cellSize = 4096;
    private static int halfUnit = 8192;
    private static int oneThird = 5461;

    // -- constants
    private static int maxAccel = 2457600;
    private static int stopThreshold = 245760;
    /**
     * Largest sideways offset across dir that an airborne ball may have inside a pocket other than
     * anchors[2] and anchors[3] before update pushes it back.
     */
    private static int dragLimit = 262144 - GameConstants.ballRadius;
    /**
     * Marker bodies that steer passes, with GameEngine.player, to GameEngine.notifyContact when a
     * delayed ball resumes off or on the table area. Case 128 of the constructor pushes each new
     * type-128 actor in front of borderA, so borderA names the newest one.
     */
    private static Actor borderA = new Actor(128);
    private static Actor borderB = new Actor(256);

    // -- buffers
    static Actor[] slotsA = new Actor[24];
    static Actor[] emptyA = new Actor[0];
    static Actor[] emptyB = new Actor[0];
    /**
     * Corner points, each tested as a circle of ballRadius and gated by sideMask bit 12 + i;
     * corners 0-5 also supply the edge positions findContact compares against when narrowing
     * sideMask.
     */
    static Actor[] corners = new Actor[12];
    /**
     * Times of the queued contacts in ascending order, measured from the start of the interval
     * stepGroup still has to run; slots at or past pendingCount may hold stale values or
     * Integer.MAX_VALUE.
     */
    private static int[] times = new int[7];
    /**
     * Body pair for each entry of times: index 0 is the moving body, index 1 the body it meets.
     */
    private static Actor[][] pairs;

    /**
     * Set after every integrate so the next findContact recomputes velocity with steer for its own
     * interval; findContact clears it once it has done so.
     */
    boolean moved;
    boolean dirty;
    boolean resolved;
    public int level;
    public int rank;
    public int score;
    /**
     * Planar velocity relative to the attached pocket during the drop animation in update, seeded
     * from speed and force by attach.
     */
    private int velX;
    private int velY;
    /**
     * Rate of change of timer while a pocketed ball is airborne; update adds 2457600 per unit of
     * step and reverses and shrinks it on landing.
     */
    private int climbRate;
    /**
     * Body a delayed ball heads for after chooseTarget; steer attaches the ball to it once it is
     * reached or the delay ends.
     */
    private Actor chaseTarget;
    /**
     * True from attach until update sees the pocketed ball land with a small enough climbRate.
     */
    public boolean airborne;
    AnimationPlayer engine;
    boolean active;
    int kind;
    boolean destroyed;
    boolean enabled = true;
    /**
     * Chosen at construction: it decides which static list the actor joins and, when the actor is
     * hitB, which contact handler runs.
     */
    int type;
    /**
     * Bit index into skipMask. findContact tries pockets only while their layer is 25 and
     * obstacles only while it is 27, so those must sit at the front of their lists.
     */
    int layer;
    /**
     * Orientation of the ball, turned each step by the rolling quaternion built in steer and in
     * update.
     */
    Quaternion motion;
    /**
     * Direction of travel. Contact handlers scale it by speed into a full velocity, change that,
     * then set speed to the new length and divide back; chooseTarget stores a raw offset here
     * instead.
     */
    int[] force;
    /**
     * Displacement for the current interval, written by steer and added to the position by
     * integrate.
     */
    int[] velocity;
    /**
     * Spin vector: integrate decays it and adds it into the direction, and a ball counts as moving
     * while speed or impulse is nonzero.
     */
    int[] impulse;
    /**
     * For cushion segments, one endpoint (bounds is the other); for GameEngine.camTarget, the
     * point update moves it toward.
     */
    int[] goal;
    int[] bounds;
    /**
     * Position of a type-1 actor in build order: 0 for the first one, one more for each later one.
     */
    private int depth;
    /**
     * Link to the next actor of the same static list; release follows it recursively.
     */
    Actor next;
    /**
     * Copy of a type-1 actor, kept on allHead and refreshed by syncGhosts. A ghost's own ghost is
     * null, which steer uses to choose which list it checks for overlap.
     */
    Actor ghost;
    int mass;
    /**
     * Coordinate of the drop animation in update, advanced by climbRate; it starts at -ballRadius
     * and is set to baseLimit when the ball settles.
     */
    int timer;
    int posX;
    int posY;
    /**
     * Normal of a cushion segment, used by findContact's segment test and by applyRecoil.
     */
    int[] anchor;
    int hold = 0;
    /**
     * Length of the velocity along force; integrate rounds values below FixedMath.FRAC_ONE down to
     * 0.
     */
    int speed;
    int animState;
    int animFrame;
    int screenX;
    int screenY;
    Actor parent;
    /**
     * Attached balls are left out of the sweep; those not yet removed still set their blockMask
     * bit.
     */
    boolean removed;
    boolean attached;
    /**
     * Countdown started by chooseTarget. While positive the ball moves at a third of its speed, is
     * skipped by findContact, and steer ticks it down by dt.
     */
    int delay;
    /**
     * A third of the starting delay; update uses it to choose the animation state while the delay
     * runs.
     */
    int delayStep;
    /**
     * Factor for the sideways push added to the next cushion bounce by applyRecoil, which then
     * resets it to 0.
     */
    int recoil;
    /**
     * Pocket the ball is attached to; update measures the drop animation relative to it.
     */
    Actor target2;
    private boolean flagged;
    /**
     * fixed and spinning change the outcome of collideBodies: a spinning ball sends the other ball
     * on a chooseTarget chase, and a fixed ball leaves the other's velocity scaled by 65536.
     */
    boolean fixed;
    boolean spinning;

    static {
        // pairs is 7 by 2, one row per queue slot, matching times and the cap of 7 in
        // queueContact.
        int[] sizes = {7, 2};
        pairs = (Actor[][]) Array.newInstance(Actor.class, sizes);
        int i = GameConstants.bufferSize;
    }

    /**
     * Builds an actor of the given type, allocates only the vectors that type uses, and pushes it
     * onto that type's list; types 512, 2048 and any unlisted code join no list.
     */
    Actor(int type) {
        this.type = type;
        switch (this.type) {
            default:
                break;
            // Balls get every vector, a random starting orientation and a ghost. The ghost is
            // built only after the arrays exist so the copy constructor fills its own vectors from
            // them, which syncGhosts relies on.
            case 1: {
                motion = Quaternion.randomRotation();
                force = FixedMath.makeVector(0, 0);
                velocity = new int[2];
                impulse = new int[2];
                goal = new int[2];
                bounds = new int[2];
                // The previous head's depth plus one, so depths rise in build order.
                if (typeOneHead != null) {
                    this.depth = Actor.typeOneHead.depth + 1;
                } else {
                    this.depth = 0;
                }

                this.next = typeOneHead;
                typeOneHead = this;

                this.ghost = new Actor(this);
                this.ghost.next = allHead;
                allHead = this.ghost;

                this.mass = 2408448;
                // A ball starts its drop coordinate below 0, which update checks before the first
                // landing.
                this.timer = -GameConstants.ballRadius;
                break;
            }
            // Pockets keep one point in goal and join typeTwoHead.
            case 2: {
                goal = new int[2];

                this.next = typeTwoHead;
                typeTwoHead = this;
                break;
            }
            // Type 8 gets endpoint, normal and direction vectors and joins typeEightHead.
            case 8: {
                goal = new int[2];
                bounds = new int[2];
                anchor = new int[2];
                force = FixedMath.makeVector(0, 0);

                this.next = typeEightHead;
                typeEightHead = this;
                break;
            }
            case 16: {
                next = typeSixteenHead;
                typeSixteenHead = this;
                break;
            }
            case 128: {
                // Pushes in front of borderA, so borderA becomes this actor; during the static
                // initializer borderA is still null here, so the first marker ends its list.
                next = borderA;
                borderA = this;
                break;
            }
            case 512: {
                goal = new int[2];
                bounds = new int[2];
                break;
            }
            // Obstacles start at the origin and join typeThousandHead.
            case 1024: {
                posX = 0;
                posY = 0;
                next = typeThousandHead;
                typeThousandHead = this;
                break;
            }
            case 2048: {
                goal = new int[2];
                break;
            }
        }
        // kind is not set by the constructor, so layer starts at kind's default of 0.
        this.layer = this.kind;
    }

    /**
     * Builds a ghost: copies position, motion state, flags and vectors of other through the
     * Quaternion constructor and FixedMath.cloneVector, but joins no list and leaves ghost, next,
     * kind, layer and active at their defaults.
     */
    private Actor(Actor other) {
        animState = other.animState;
        animFrame = other.animFrame;
        screenX = other.screenX;
        screenY = other.screenY;
        parent = other.parent;
        removed = other.removed;

        if (other.motion != null) {
            motion = new Quaternion(other.motion);
        }
        this.depth = other.depth;
        type = other.type;
        posX = other.posX;
        posY = other.posY;
        attached = other.attached;
        delay = other.delay;
        delayStep = other.delayStep;
        recoil = other.recoil;
        target2 = other.target2;
        flagged = other.flagged;
        hold = other.hold;
        fixed = other.fixed;
        spinning = other.spinning;
        speed = other.speed;

        if (other.force != null) {
            force = FixedMath.cloneVector(other.force);
        }

        if (other.velocity != null) {
            velocity = FixedMath.cloneVector(other.velocity);
        }

        if (other.impulse != null) {
            impulse = FixedMath.cloneVector(other.impulse);
        }

        if (other.goal != null) {
            goal = FixedMath.cloneVector(other.goal);
        }

        if (other.bounds != null) {
            bounds = FixedMath.cloneVector(other.bounds);
        }

        if (other.anchor != null) {
            anchor = FixedMath.cloneVector(other.anchor);
        }
    }

    /**
     * Returns when, within an interval of mode, first's path touches second, as a time scaled from
     * 0 to mode, or Integer.MAX_VALUE for no contact; mode 0 is a pure overlap test giving 0 or
     * Integer.MAX_VALUE. GameConstants.contactRadius is compared with squared distances, so it
     * acts as the squared contact distance.
     */
    static int gapBetween(int mode, Actor first, Actor second) {
        // collision time between two balls
        int dist;

        int displacement[] = new int[]{(second.posX - first.posX), (second.posY - first.posY)};
        int distSq = FixedMath.lengthSquared(displacement);

        if (mode == 0) { // static
            if (distSq >= GameConstants.contactRadius) {
                return Integer.MAX_VALUE;
            }
            dist = 0;
        } else { // moving
            int relVel[] = new int[]{first.velocity[0], first.velocity[1]};
            FixedMath.subVector(relVel, second.velocity); // relative velocity of first->second

            int velSq = FixedMath.lengthSquared(relVel);
            int dot = FixedMath.dotVector(relVel, displacement);

            // A non-positive dot means the bodies are not closing, so they cannot meet in this
            // interval.
            if (dot <= 0) {
                return Integer.MAX_VALUE;
            }

            int velNorm[] = new int[]{relVel[0], relVel[1]};
            int velMag = FixedMath.sinFixed(velSq); // magnitude of vel

            // Zero relative motion would divide by zero below, so it counts as no contact.
            if (velMag == 0) {
                return Integer.MAX_VALUE;
            }
            FixedMath.divideVector(velNorm, velMag);

            int proj = FixedMath.dotVector(velNorm, displacement); // proj displacement onto vel
            if (proj <= 0) {
                return Integer.MAX_VALUE;
            }

            int perpSq = distSq - (int) (((long) proj * proj) >> 14); // perpendicular dist squared
            if (perpSq > GameConstants.contactRadius) {
                return Integer.MAX_VALUE;
            }

            // Backs proj off from the closest-approach point to the first-touch point by the half
            // chord from FixedMath.sinFixed(contactRadius - perpSq); a touch point past this
            // interval's travel velMag is no hit.
            int perpMag = FixedMath.sinFixed(GameConstants.contactRadius - perpSq);
            proj -= perpMag;

            if (proj > velMag) {
                return Integer.MAX_VALUE;
            }

            // proj / velMag is the fraction of the step travelled before contact, in Q14: with
            // proj = velMag / 2 the fraction is 8192, and mode 1000 gives 8192 * 1000 >> 14 = 500.
            dist = (int) (((long) proj << 28) / velMag >> 14) * mode >> 14; // time * mode / (1<<14)

            // A negative time, which arises when proj drops below zero after subtracting the half
            // chord as for bodies that already overlap, becomes 1.
            if (dist < 0) {
                dist = 1;
            }
        }
        return dist;
    }

    /**
     * Advances the list from head by at most dt and handles at most one contact. It returns dt
     * minus the contact time: a negative result means nothing was hit within dt and every body
     * moved the full dt, otherwise the result is the time still left to simulate.
     */
    static int advanceActors(Actor head, int dt, boolean collide) {
        int hit = findContact(head, dt, true, true, false);
        int time = dt - hit;
        if (time < 0) {
            for (; head != null; head = head.next) {
                head.integrate(time + hit);
                head.moved = true;
            }
        } else {
            // Each body is re-steered to the contact time before integrating, so all positions
            // stop where the first contact happens.
            for (; head != null; head = head.next) {
                head.steer(hit);
                head.integrate(hit);
                head.moved = true;
            }
            GameEngine.notifyContact(hitA, hitB);

            // Dispatch on the struck body's type: ball, pocket, the cushion types 8, 32 and 64,
            // type 16 and obstacle type 1024 each have a handler; other types only get the
            // notification.
            switch (hitB.type) {
                case 1:
                    collideBodies(hitA, hitB);
                    break;
                case 2:
                    attach(hitA, hitB);
                    break;
                case 8:
                    applyRecoil(hitA, hitB);
                    break;
                case 16:
                    applyFriction(hitA, hitB);
                    break;
                case 32:
                    applyRecoil(hitA, hitB);
                    break;
                case 64:
                    applyRecoil(hitA, hitB);
                    break;
                case 1024:
                    separate(hitA, hitB);
                    break;
                default:
                    break;
            }
        }
        return time;
    }

    /**
     * Sweeps each actor of the list from head over interval dt and finds its earliest contact with
     * another ball, a pocket, an obstacle, a corner or a cushion segment, leaving the pair in hitA
     * and hitB. Without addToCollisionBuffer it returns the earliest time over all actors,
     * stopping at once on 0; with it, each actor's earliest contact goes to queueContact and the
     * last actor's best is returned. onlyMoved re-steers moved actors first; useBuffer, once true,
     * enables the table-feature tests.
     */
    static int findContact(Actor head, int dt, boolean onlyMoved, boolean useBuffer, boolean addToCollisionBuffer) {
        int closest = Integer.MAX_VALUE;
        int mask = 1;
        Actor c = head;
        while (c != null) {
            // The bit is shifted before use, so the first actor owns bit 1, not bit 0.
            mask <<= 1;

            // Velocities must match this dt before any test, and clearing moved stops the inner
            // loop from steering the actor again.
            if (onlyMoved && c.moved) {
                c.steer(dt);
                c.moved = false;
            }

            int best;
            // In buffer mode the previous actor's best contact is queued here and the search
            // restarts from Integer.MAX_VALUE, so each actor queues only its own earliest contact;
            // otherwise best carries over and keeps the overall minimum.
            if (addToCollisionBuffer && closest != Integer.MAX_VALUE) {
                queueContact(closest, hitA, hitB);
                best = Integer.MAX_VALUE;
            } else {
                best = closest;
            }

            // In buffer mode only actors whose layer bit is in skipMask are swept; when skipMask
            // is -1 that is every actor.
            if (!addToCollisionBuffer || (skipMask & 1 << c.layer) != 0) {
                // Attached and delayed actors are not swept, though they still mark blockMask
                // (attached ones only while not removed).
                if (c.attached) {
                    if (!c.removed) {
                        blockMask |= mask;
                    }
                } else if (c.delay > 0) {
                    blockMask |= mask;
                } else {
                    boolean movesA;

                    // An actor counts as moving when it has speed or any spin; pairs where neither
                    // moves are never tested.
                    if (c.speed == 0 && c.impulse[0] == 0 && c.impulse[1] == 0) {
                        movesA = false;
                    } else {
                        movesA = true;
                    }

                    if (movesA) {
                        blockMask |= mask;
                    }

                    // swept bounding box of this ball
                    int aMaxX;
                    int aMinX;
                    int aMaxY;
                    int aMinY;

                    if (c.velocity[0] > 0) {
                        aMaxX = c.posX + c.velocity[0];
                    } else {
                        aMaxX = c.posX;
                    }
                    if (c.velocity[0] > 0) {
                        aMinX = c.posX;
                    } else {
                        aMinX = c.posX + c.velocity[0];
                    }
                    if (c.velocity[1] > 0) {
                        aMaxY = c.posY + c.velocity[1];
                    } else {
                        aMaxY = c.posY;
                    }
                    if (c.velocity[1] > 0) {
                        aMinY = c.posY;
                    } else {
                        aMinY = c.posY + c.velocity[1];
                    }

                    Actor other;

                    // After a partial reset the whole list is scanned so a handled body is tested
                    // against actors on both sides of it; a full sweep starts at c.next and tests
                    // each unordered pair once.
                    if (addToCollisionBuffer && skipMask != -1) {
                        other = head;
                    } else {
                        other = c.next;
                    }

                    while (other != null) {
                        // When both bodies are being re-swept, only the ordering c.layer >
                        // other.layer is tested, so the same pair is not queued twice.
                        if (!addToCollisionBuffer || skipMask == -1 || c.layer > other.layer
                                || (skipMask & 1 << other.layer) == 0) {
                            if (onlyMoved && other.moved) {
                                other.steer(dt);
                                other.moved = false;
                            }

                            // Skips attached and delayed bodies, c itself, and pairs where neither
                            // body moves.
                            if (!other.attached && other != c && other.delay <= 0
                                    && ((other.speed == 0 && other.impulse[0] == 0 && other.impulse[1] == 0 ? false : true)
                                    || movesA)) {
                                int bMaxX = other.velocity[0] > 0 ? other.posX + other.velocity[0] : other.posX;
                                int bMinX = other.velocity[0] > 0 ? other.posX : other.posX + other.velocity[0];
                                int bMaxY = other.velocity[1] > 0 ? other.posY + other.velocity[1] : other.posY;
                                int bMinY = other.velocity[1] > 0 ? other.posY : other.posY + other.velocity[1];

                                // Broad phase: the two swept boxes, each grown by ballRadius, must
                                // overlap before the exact gapBetween test.
                                if (GameConstants.ballRadius + aMaxX >= bMinX - GameConstants.ballRadius
                                        && bMaxX + GameConstants.ballRadius >= aMinX - GameConstants.ballRadius
                                        && GameConstants.ballRadius + aMaxY >= bMinY - GameConstants.ballRadius
                                        && GameConstants.ballRadius + bMaxY >= aMinY - GameConstants.ballRadius) {
                                    int hit = gapBetween(dt, c, other);

                                    if (hit < Integer.MAX_VALUE) {
                                        if (hit < best) {
                                            best = hit;
                                            hitA = c;
                                            hitB = other;
                                        }

                                        // A time of 0 cannot be beaten, so the plain search
                                        // returns at once; buffer mode keeps going because every
                                        // actor's contact must be queued.
                                        if (best == 0 && !addToCollisionBuffer) {
                                            return best;
                                        }
                                    }
                                }
                            }
                        }

                        other = other.next;
                    }

                    // Once an actor finds no ball contact, useBuffer turns on and stays on for the
                    // rest of the scan, so later moving actors also get the table tests.
                    if (best == Integer.MAX_VALUE) {
                        useBuffer = true;
                    }

                    if (movesA && useBuffer) {
                        // Pockets are tried from the front of typeTwoHead while their layer is 25,
                        // ending at the first other layer; each is boxed with a margin of 294912
                        // before gapAlongVelocity runs.
                        for (Actor pocket = typeTwoHead; pocket != null && pocket.layer == 25; pocket = pocket.next) {
                            if (GameConstants.ballRadius + aMaxX >= pocket.posX - 294912
                                    && pocket.posX + 294912 >= aMinX - GameConstants.ballRadius
                                    && GameConstants.ballRadius + aMaxY >= pocket.posY - 294912
                                    && pocket.posY + 294912 >= aMinY - GameConstants.ballRadius) {
                                int hit = gapAlongVelocity(dt, c, pocket);

                                if (hit < Integer.MAX_VALUE) {
                                    if (hit < best) {
                                        best = hit;
                                        hitA = c;
                                        hitB = pocket;
                                    }

                                    if (best == 0 && !addToCollisionBuffer) {
                                        return best;
                                    }
                                }
                            }
                        }

                        // Obstacles at the front of typeThousandHead with layer 27 are tried the
                        // same way through reachTime, with no box test.
                        for (Actor ball = typeThousandHead; ball != null && ball.layer == 27; ball = ball.next) {
                            int hit = reachTime(dt, c, ball);
                            if (hit < Integer.MAX_VALUE) {
                                if (hit < best) {
                                    best = hit;
                                    hitA = c;
                                    hitB = ball;
                                }

                                if (best == 0 && !addToCollisionBuffer) {
                                    return best;
                                }
                            }
                        }

                        // select which corners and cushion segments can be reached
                        sideMask = 16777215;
                        // right, left, top and bottom are the ball's edges at its current
                        // position; with the sign of force they clear sideMask bits for corners
                        // and segment groups, using corners 0 to 5 as thresholds.
                        int right = c.posX + GameConstants.ballRadius;
                        int left = c.posX - GameConstants.ballRadius;
                        int top = c.posY + GameConstants.ballRadius;
                        int bottom = c.posY - GameConstants.ballRadius;

                        if (c.force[0] < 0) {
                            sideMask &= right < corners[1].posX ? 16260728 : 16776831;
                        } else {
                            sideMask &= left > corners[0].posX ? 517063 : 16774143;
                        }

                        if (c.force[1] < 0) {
                            if (top < corners[4].posY) {
                                sideMask &= 0x1e070c;
                            } else if (top < corners[3].posY) {
                                sideMask &= 0x3f071e;
                            } else if (top < corners[2].posY) {
                                sideMask &= 0x7f8f9e;
                            } else {
                                sideMask &= 0xffffbf;
                            }
                        } else if (bottom > corners[3].posY) {
                            sideMask &= 0x8078e1;
                        } else if (bottom > corners[4].posY) {
                            sideMask &= 0xc0f8f3;
                        } else if (bottom > corners[5].posY) {
                            sideMask &= 0xe1fdf3;
                        } else {
                            sideMask &= 0xfffdff;
                        }

                        int bit = 12;
                        // Corner i uses sideMask bit 12 + i. The test below repeats gapBetween's
                        // swept-circle math against a point, with ballRadiusSq in place of
                        // contactRadius and the ball's own velocity.
                        for (int i = 0; i < 12; i++, bit++) {
                            if ((sideMask & 1 << bit) != 0) {
                                int hit;
                                Actor corner = corners[i];

                                int[] ap = new int[2];
                                int[] bp = new int[2];

                                ap[0] = c.posX;
                                ap[1] = c.posY;
                                bp[0] = corner.posX;
                                bp[1] = corner.posY;

                                int[] pv = c.velocity;
                                int radius = GameConstants.ballRadius;
                                int threshold = GameConstants.ballRadiusSq;
                                FixedMath.subVector(bp, ap);
                                int velSq = FixedMath.lengthSquared(pv);
                                int distSq = FixedMath.lengthSquared(bp);
                                // Cheap reject before any root: if the squared gap beyond the
                                // touch distance is larger than the squared travel, the corner is
                                // out of reach this step.
                                if (distSq - threshold > velSq) {
                                    hit = Integer.MAX_VALUE;
                                } else {
                                    int[] v = new int[]{pv[0], pv[1]};
                                    int vMagnitude = FixedMath.sinFixed(velSq);
                                    if (vMagnitude != 0) {
                                        FixedMath.divideVector(v, vMagnitude);
                                    }
                                    int projection = FixedMath.dotVector(v, bp);
                                    if (projection < 0 || vMagnitude == 0) {
                                        hit = Integer.MAX_VALUE;
                                    } else {
                                        int perpSq = distSq - (int) ((long) projection * projection >> 14);
                                        if (perpSq > threshold) {
                                            hit = Integer.MAX_VALUE;
                                        } else {
                                            projection -= FixedMath.sinFixed(threshold - perpSq);
                                            if (projection > vMagnitude) {
                                                hit = Integer.MAX_VALUE;
                                            } else {
                                                // Same scaling as gapBetween: the fraction
                                                // projection / vMagnitude in Q14, times dt.
                                                hit = (int) (((long) projection << 28) / vMagnitude >> 14) * dt >> 14;
                                                if (hit < 0) {
                                                    hit = 1;
                                                }
                                            }
                                        }
                                    }
                                }

                                if (hit < Integer.MAX_VALUE) {
                                    if (hit < best) {
                                        best = hit;
                                        hitA = c;
                                        hitB = corner;
                                    }

                                    if (best == 0 && !addToCollisionBuffer) {
                                        return best;
                                    }
                                }
                            }
                        }

                        int group = -1;
                        // Walks the 24 segments: group runs 0,0,0,1,1,1 up to 5,5,5 for slots 0-17
                        // and then 6 to 11 for slots 18-23, and selects the sideMask bit.
                        for (int i = 0; i < 24; i++) {
                            if (group >= 6 || i % 3 == 0) {
                                group++;
                            }

                            if ((sideMask & 1 << group) != 0) {
                                Actor segment = slotsA[i];

                                // The segment's bounding box from its endpoints goal and bounds is
                                // checked against the ball's swept box grown by ballRadius.
                                int rMaxX = segment.goal[0] > segment.bounds[0] ? segment.goal[0] : segment.bounds[0];
                                int rMinX = segment.goal[0] > segment.bounds[0] ? segment.bounds[0] : segment.goal[0];
                                int rMaxY = segment.goal[1] > segment.bounds[1] ? segment.goal[1] : segment.bounds[1];
                                int rMinY = segment.goal[1] > segment.bounds[1] ? segment.bounds[1] : segment.goal[1];
                                if (GameConstants.ballRadius + aMaxX >= rMinX && rMaxX >= aMinX - GameConstants.ballRadius
                                        && GameConstants.ballRadius + aMaxY >= rMinY
                                        && rMaxY >= aMinY - GameConstants.ballRadius) {
                                    int a[] = segment.goal;
                                    int b[] = segment.bounds;
                                    int n[] = segment.anchor;

                                    int hit = Integer.MAX_VALUE;
                                    // dir is the segment normal anchor; dot is how far the ball
                                    // moves along it this step and must be positive, meaning it
                                    // moves toward the segment.
                                    int[] dir = new int[]{n[0], n[1]};

                                    int[] vel = {c.velocity[0], c.velocity[1]};

                                    int dot = FixedMath.dotVector(dir, vel);
                                    if (dot > 0) {
                                        int[] cr = new int[]{a[0] - c.posX, a[1] - c.posY};
                                        // distance is the gap from the ball's surface to the
                                        // segment's line, measured along the normal from endpoint
                                        // a.
                                        int distance = FixedMath.dotVector(dir, cr) - GameConstants.ballRadius;
                                        if (dot >= distance) {
                                            // hr is distance / dot in Q14, the fraction of the
                                            // step at which the surface reaches the line; distance
                                            // 100 and dot 400 give 4096, and dt 1000 then gives a
                                            // time of 250.
                                            int hr = (int) (((long) distance << 28) / dot >> 14);
                                            // A negative hr means the ball already crosses the
                                            // line; it counts as an immediate contact (1) only if
                                            // its centre lies between the endpoints, seen by the
                                            // cross products against a and b having opposite
                                            // signs.
                                            if (hr < 0) {
                                                if (distance < 0) {
                                                    int lower = FixedMath.crossVector(dir, cr);
                                                    cr[0] = b[0] - c.posX;
                                                    cr[1] = b[1] - c.posY;
                                                    if ((int) ((long) FixedMath.crossVector(dir, cr) * lower + 8192L >> 14) < 0) {
                                                        hit = 1;
                                                    }
                                                }
                                            } else {
                                                // Moves the ball to the touch point and requires the
                                                // contact point's position along the segment,
                                                // measured from a, to lie between 0 and the segment
                                                // length.
                                                FixedMath.scaleVector(vel, hr);
                                                int[] vc = new int[2];
                                                vc[0] = c.posX + vel[0];
                                                vc[1] = vel[1] + c.posY;
                                                cr[0] = a[0] - vc[0];
                                                cr[1] = a[1] - vc[1];
                                                int lower = FixedMath.crossVector(dir, cr);
                                                int range = GameEngine.magnitude(a[0] - b[0], a[1] - b[1]);
                                                if (lower >= 0 && lower <= range) {
                                                    hit = dt * hr >> 14;
                                                    if (hit < 0) {
                                                        hit = 1;
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    if (hit < Integer.MAX_VALUE) {
                                        if (hit < best) {
                                            best = hit;
                                            hitA = c;
                                            hitB = segment;
                                        }

                                        if (best == 0 && !addToCollisionBuffer) {
                                            return best;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // best is carried in closest so the next actor's iteration can queue it in buffer
            // mode.
            c = c.next;
            closest = best;
        }

        // The last actor's contact has no following iteration to queue it, so it is queued here.
        if (addToCollisionBuffer && closest != Integer.MAX_VALUE) {
            queueContact(closest, hitA, hitB);
        }

        return closest;
    }

    /**
     * Opens a named resource through AndroidWrapper.openResource; only the name s is passed on.
     */
    public static final InputStream openResource(Class c, String s) {
        return com.solsatra.android.wrapper.AndroidWrapper.openResource(s);
    }

    /**
     * Steps every ball in typeOneHead by deltaTime.
     */
    static void advanceAll(int deltaTime) {
        stepGroup(typeOneHead, deltaTime);
    }

    /**
     * Advances the list from head by deltaTime, handling contacts in time order. Each pass fills
     * the queue, moves every body to the earliest queued contact, runs its handler and drops queue
     * entries made stale by it; when no contact falls inside the remaining time, every body moves
     * to the end, update runs, and the loop ends.
     */
    static void stepGroup(Actor head, int deltaTime) {
        int collisionStableFrames = 0;

        resetQueue();

        while (deltaTime > 0) {
            // Fills times and pairs; after the first pass skipMask limits the sweep to the bodies
            // just handled, and the surviving entries stay in the queue.
            findContact(head, deltaTime, true, true, true);
            int collisionDelta = times[0];
            if (collisionDelta == 1) {
                collisionStableFrames++;
            }
            // A contact at time 1 means bodies still touching; after the twelfth such contact the
            // remaining time is run without handling contacts, which ends the loop.
            if (collisionStableFrames > 11) {
                collisionDelta = Integer.MAX_VALUE;
            }
            // Read before the check below; before anything is queued pairs[0] may hold null, and
            // handleCollision is then false.
            hitA = pairs[0][0];
            hitB = pairs[0][1];
            // A contact is handled only if one is queued and it falls within the time left.
            boolean handleCollision = pendingCount > 0 && collisionDelta <= deltaTime;
            // Every body moves to the contact time or to the end of the interval; moved is set so
            // the next findContact re-steers it.
            for (Actor actor = head; actor != null; actor = actor.next) {
                if (handleCollision) {
                    actor.steer(collisionDelta);
                    actor.integrate(collisionDelta);
                } else {
                    actor.integrate(deltaTime);
                    actor.update();
                }
                actor.moved = true;
            }

            // Without a contact the interval is finished.
            if (!handleCollision) {
                break;
            }
            GameEngine.notifyContact(hitA, hitB);
            switch (hitB.type) {
                case 1:
                    collideBodies(hitA, hitB);
                    break;
                case 2:
                    attach(hitA, hitB);
                    break;
                case 8:
                    applyRecoil(hitA, hitB);
                    break;
                case 16:
                    applyFriction(hitA, hitB);
                    break;
                case 32:
                    applyRecoil(hitA, hitB);
                    break;
                case 64:
                    applyRecoil(hitA, hitB);
                    break;
                case 1024:
                    separate(hitA, hitB);
                    break;
                default:
                    break;
            }

            // After 7 contacts handled since the queue overflowed, the queue is cleared so the
            // next pass rescans everything, recovering contacts dropped by the overflow.
            if (cycleCountdown != -1 && --cycleCountdown == 0) {
                resetQueue();
                deltaTime -= collisionDelta;
                continue;
            }
            // drop queued contacts that involve the bodies just handled
            skipMask = 1 << pairs[0][0].layer;
            // Only a ball as second body adds its layer; other struck bodies are not re-swept.
            if (pairs[0][1].type == 1) {
                skipMask |= 1 << pairs[0][1].layer;
            }

            Actor handledA = pairs[0][0];
            Actor handledB = pairs[0][1];
            int cachedCount = pendingCount;
            int writeIndex = 0;
            int readIndex = 0;

            // Compacts the queue in place: slot 0, the handled contact, is skipped, entries whose
            // second body is handledA or that touch handledB when it is a ball are dropped, and
            // survivors shift down with collisionDelta subtracted. Example:
            // [(5,A,B),(7,C,A),(9,D,E)] with ball B and delta 5 leaves [(4,D,E)].
            while (writeIndex < cachedCount) {
                readIndex++;
                while (readIndex < cachedCount && (pairs[readIndex][1] == handledA || handledB.type == 1
                        && (pairs[readIndex][0] == handledB || pairs[readIndex][1] == handledB))) {
                    readIndex++;
                    pendingCount--;
                }

                if (readIndex != cachedCount) {
                    times[writeIndex] = times[readIndex] - collisionDelta;
                    pairs[writeIndex][0] = pairs[readIndex][0];
                    pairs[writeIndex][1] = pairs[readIndex][1];
                    writeIndex++;
                    continue;
                }
                // Freed slots get Integer.MAX_VALUE so they sort after any new contact.
                for (; writeIndex < cachedCount; writeIndex++) {
                    times[writeIndex] = Integer.MAX_VALUE;
                }
                break;
            }
            // Accounts for the handled entry itself; the dropped ones were already subtracted in
            // the inner loop.
            pendingCount--;
            deltaTime -= collisionDelta;
        }
    }

    /**
     * Handles a ball striking an obstacle: places the ball at distance 163840 + ballRadius from
     * the obstacle's centre, then reflects its direction off the line between the centres and cuts
     * its speed by the head-on part of the hit.
     */
    static void separate(Actor first, Actor second) {
        nudgeApart(first, second, 163840 + GameConstants.ballRadius);
        int dx = first.posX - second.posX;
        int dy = first.posY - second.posY;
        int length = GameEngine.magnitude(dx, dy);
        // n = (dx, dy) / length in Q14, rounded to nearest by doubling, adding 1 and halving.
        int nx = (int) (((long) dx << 14 << 1) / length + 1L) >> 1;
        int ny = (int) (((long) dy << 14 << 1) / length + 1L) >> 1;
        int dot = (int) ((long) first.force[0] * nx + 8192L >> 14) + (int) ((long) first.force[1] * ny + 8192L >> 14);
        // Only a ball moving toward the obstacle (dot <= 0) is changed; one already moving away
        // keeps its motion.
        if (dot <= 0) {
            int change[] = new int[2];
            int twice = dot << 1;
            change[0] = (int) ((long) nx * twice + 8192L >> 14);
            change[1] = (int) ((long) twice * ny + 8192L >> 14);
            first.force[0] -= change[0];
            first.force[1] -= change[1];
            int newLength = GameEngine.magnitude(first.force[0], first.force[1]);
            first.force[0] = (int) (((long) first.force[0] << 14 << 1) / newLength + 1L) >> 1;
            first.force[1] = (int) (((long) first.force[1] << 14 << 1) / newLength + 1L) >> 1;
            // Speed is scaled by (16384 + dot * 4915 / 16384) / 16384: a head-on hit with dot =
            // -16384 keeps 11469 / 16384 of the speed, and a grazing hit with dot near 0 keeps
            // almost all of it.
            first.speed = (int) ((long) first.speed * (16384 - -(int) (dot * 4915L + 8192L >> 14)) + 8192L >> 14);
        }
    }

    // Physics and Collision functions
    private static void nudgeApart(Actor first, Actor second, int dist) {
        // Moves first back along its own velocity until its centre is dist from second's. It does
        // nothing when the error is 3 or less or when first is barely moving, and keeps the new
        // position only if it reduces the error.
        int gap = GameEngine.magnitude(second.posX - first.posX, second.posY - first.posY) - dist;
        // dist squared in Q14, the term the quadratic below needs.
        int distSq = (int) ((long) dist * dist + 8192L >> 14);
        if ((gap < 0 ? -gap : gap) > 3) {
            long px = second.posX - first.posX;
            long py = second.posY - first.posY;
            long vx = (long) first.force[0] * first.speed + 8192L >> 14;
            long vy = (long) first.force[1] * first.speed + 8192L >> 14;
            long pxSq = px * px + 8192L >> 14;
            long pySq = py * py + 8192L >> 14;
            long vxSq = vx * vx + 8192L >> 14;
            long vySq = vy * vy + 8192L >> 14;
            long vSq = vxSq + vySq;
            if (vSq > 3L) {
                // Solves |p + v t| = dist for t, with p from first to second and v first's
                // velocity; the root term is dist² |v|² minus the squared cross product of p and
                // v.
                long root = GameEngine.sqrtLong((distSq * vSq + 8192L >> 14) - (pxSq * vySq + 8192L >> 14)
                        + 2L * (((vx * vy + 8192L >> 14) * px + 8192L >> 14) * py + 8192L >> 14)
                        - (vxSq * pySq + 8192L >> 14));
                long along = (py * vy + 8192L >> 14) + (px * vx + 8192L >> 14);
                long forward = (root + along << 14 << 1) / vSq + 1L >> 1;
                long backward = (root - along << 14 << 1) / vSq + 1L >> 1;
                // forward and backward are the two solutions scaled by 1 / |v|²; the one with the
                // smaller magnitude is kept, so the move stays as short as possible.
                if ((backward < 0L ? -backward : backward) >= (forward < 0L ? -forward : forward)) {
                    backward = forward;
                }
                int x = first.posX - (int) (vx * backward + 8192L >> 14);
                int y = first.posY - (int) (backward * vy + 8192L >> 14);
                int newGap = GameEngine.magnitude(second.posX - x, second.posY - y) - dist;
                // The new spot is used only if it brings the gap closer to dist, so a poor
                // solution never makes things worse.
                if ((newGap < 0 ? -newGap : newGap) < (gap < 0 ? -gap : gap)) {
                    first.posX = x;
                    first.posY = y;
                }
            }
        }
    }

    /**
     * Returns true when actor overlaps something, namely any non-attached body on allHead, the
     * ghost list, or any obstacle, and false when nothing overlaps.
     */
    static boolean isPathClear(Actor actor) {
        for (Actor other = allHead; other != null; other = other.next) {
            if (other == actor || other.attached) {
                continue;
            }

            if (gapBetween(0, actor, other) == 0) {
                return true;
            }
        }

        for (Actor pocket = typeTwoHead; pocket != null; pocket = pocket.next) {
            if (pocket != actor) {
                gapAlongVelocity(0, actor, pocket);
            }
        }

        // reachTime with dt 0 yields 1 only on overlap and 0 or Integer.MAX_VALUE otherwise.
        for (Actor ball = typeThousandHead; ball != null; ball = ball.next) {
            if (ball != actor && reachTime(0, actor, ball) == 1) {
                return true;
            }
        }

        return false;
    }

    /**
     * Sets velocity to the displacement for an interval of dt, runs a delayed ball's countdown and
     * what happens when it ends, then rotates motion to match the rolling. For dt 1024 the
     * displacement equals force * speed >> 14.
     */
    private void steer(int dt) {
        if (this.delay == 0) {
            this.velocity[0] = (int) ((long) this.force[0] * this.speed >> 14) * dt >> 10;
            this.velocity[1] = (int) ((long) this.force[1] * this.speed >> 14) * dt >> 10;
        } else {
            // A delayed ball moves at a third of its speed.
            this.velocity[0] = (int) ((long) this.force[0] * this.speed >> 14) / 3 * dt >> 10;
            this.velocity[1] = (int) ((long) this.force[1] * this.speed >> 14) / 3 * dt >> 10;

            // A chased target reached within dt attaches the ball at once and ends the delay.
            if (this.chaseTarget != null && gapAlongVelocity(dt, this, this.chaseTarget) <= dt) {
                GameEngine.notifyContact(this, this.chaseTarget);
                attach(this, this.chaseTarget);
                this.attached = true;
                this.delay = 0;
                this.chaseTarget = null;
                return;
            }

            // The delay runs out in this interval: a chasing ball attaches to its target;
            // otherwise the ball may resume only if it overlaps no obstacle and no other ball, or
            // it waits one more unit.
            if (this.delay <= dt) {
                boolean clear;

                if (this.chaseTarget != null) {
                    GameEngine.notifyContact(this, this.chaseTarget);
                    attach(this, this.chaseTarget);
                    this.attached = true;
                    this.delay = 0;
                    this.chaseTarget = null;
                    return;
                }

                Actor l = typeThousandHead;

                while (true) {
                    if (l == null) {
                        clear = true;
                        break;
                    }
                    // A result of 1 with dt 0 means the ball already overlaps the obstacle.
                    if (reachTime(0, this, l) == 1) {
                        this.delay = 1;
                        clear = false;
                        break;
                    }
                    l = l.next;
                }

                l = typeOneHead;
                // Ghosts have no ghost of their own, so a ghost checks the ghost list allHead
                // while a real ball checks typeOneHead.
                if (this.ghost == null) {
                    l = allHead;
                }

                for (; l != null; l = l.next) {
                    if (this != l && gapBetween(0, this, l) == 0) {
                        this.delay = 1;
                        clear = false;
                        break;
                    }
                }

                // The ball resumes: sound 17 plays unless the engine is suspended, and a pocket it
                // overlaps takes it, since gapAlongVelocity with delay, now 0, is an overlap test.
                if (clear) {
                    this.delay = 0;
                    this.delayStep = 0;
                    if (!GameEngine.suspended) {
                        GameEngine.playSound(17, 3);
                    }
                    this.target2 = null;

                    for (Actor pocket = typeTwoHead; pocket != null; pocket = pocket.next) {
                        if (gapAlongVelocity(delay, this, pocket) == 0) {
                            GameEngine.notifyContact(this, pocket);
                            attach(this, pocket);
                            this.attached = true;
                            break;
                        }
                    }

                    // left the table area
                    if (!this.attached && (this.posX - GameConstants.ballRadius <= 2015232
                            || this.posX + GameConstants.ballRadius >= 6684672
                            || -this.posY - GameConstants.ballRadius <= 2015232
                            || -this.posY + GameConstants.ballRadius >= 11091968)) {
                        // The y bounds use -posY, as the projection in update does. A ball outside
                        // stops and is marked attached, destroyed and removed.
                        this.speed = 0;
                        GameEngine.notifyContact(GameEngine.player, borderA);
                        this.attached = true;
                        this.destroyed = true;
                        this.removed = true;
                    } else if (!this.attached) {
                        GameEngine.notifyContact(GameEngine.player, borderB);
                        this.speed >>= 1;
                    }
                }
            } else {
                // Otherwise the countdown continues.
                this.delay -= dt;
            }
        }

        // roll the ball along its movement
        int rollX = -this.velocity[0];
        // The rotation is built from (-vx, vy) made unit length and a last argument that grows
        // with the distance rolled, rollLength * 16384 / 875007 rounded.
        int rollY = this.velocity[1];
        int rollLength = GameEngine.magnitude(rollX, rollY);
        if (rollLength > 0) {
            // inverse is 2^28 / rollLength rounded, so rollX * inverse >> 14 is rollX / rollLength
            // in Q14, a unit component.
            int inverse = (int) (536870912L / rollLength + 1L) >> 1;
            Quaternion rotation = Quaternion.fromScaled((int) ((long) rollX * inverse + 8192L >> 14),
                    (int) ((long) rollY * inverse + 8192L >> 14), 0,
                    -((int) (((long) rollLength << 14 << 1) / 875007L + 1L) >> 1));
            rotation.normalize();
            this.motion.multiplyInPlace(rotation);
        }
    }

    /**
     * Inserts a contact into the queue kept sorted by time, at most 7 entries. When the queue is
     * full, a time no earlier than the last entry is dropped, otherwise the last entry is pushed
     * out; the first overflow also starts cycleCountdown. Example: times [10, 30] and a new 20
     * give [10, 20, 30].
     */
    private static void queueContact(int time, Actor first, Actor second) {
        int n = pendingCount - 1;

        if (pendingCount == 7) {
            if (cycleCountdown == -1) {
                cycleCountdown = 7;
            }

            if (time >= times[n]) {
                return;
            }
            n--;
        }

        // Insertion from the back: later entries shift up one until an entry no later than time is
        // found, so equal times keep the older entry first.
        for (; n >= 0; n--) {
            if (time >= times[n]) {
                break;
            }
            times[n + 1] = times[n];
            pairs[n + 1][0] = pairs[n][0];
            pairs[n + 1][1] = pairs[n][1];
        }
        n++;

        times[n] = time;
        pairs[n][0] = first;
        pairs[n][1] = second;
        if (pendingCount < 7) {
            pendingCount++;
        }
    }

    /**
     * Bounces a ball off a cushion segment whose anchor is the normal: reflects the velocity, adds
     * a sideways push scaled by recoil, and scales the result by keep, which shrinks the more of
     * the motion goes into the cushion. A ball at rest is left alone, which also avoids dividing
     * by speed 0.
     */
    static void applyRecoil(Actor ball, Actor cushion) {
        if (ball.speed == 0) {
            return;
        }
        int side[] = new int[2];
        int normal[] = new int[2];
        // force becomes the full velocity in place and vel aliases it, so the edits below change
        // the ball directly.
        FixedMath.scaleVector(ball.force, ball.speed);
        int vel[] = ball.force;
        side[0] = cushion.force[0];
        side[1] = cushion.force[1];
        normal[0] = cushion.anchor[0];
        normal[1] = cushion.anchor[1];
        int dot = FixedMath.dotVector(vel, normal);
        // dot / speed in Q14 is the share of the motion along the normal; loss is that share times
        // cushionLoss, so a square hit loses the most and a glancing hit almost nothing.
        int loss = (int) ((long) (int) (((long) dot << 28) / ball.speed >> 14) * GameConstants.cushionLoss >> 14);
        int keep = FixedMath.FRAC_ONE - loss;
        // Subtracting twice the normal component mirrors the velocity about the cushion line.
        FixedMath.scaleVector(normal, -(dot << 1));
        FixedMath.addVector(vel, normal);
        side[0] = vel[0];
        side[1] = vel[1];
        // The reflected velocity turned 90 degrees and scaled by recoil adds the sideways push,
        // and recoil is then spent.
        FixedMath.rotateVector90(side);
        FixedMath.scaleVector(side, ball.recoil);
        FixedMath.addVector(vel, side);
        ball.recoil = 0;
        FixedMath.scaleVector(vel, keep);
        // speed becomes the new length and force goes back to a direction, the split used
        // throughout.
        ball.speed = FixedMath.angleOf(vel);
        if (ball.speed != 0) {
            FixedMath.divideVector(vel, ball.speed);
        }
    }

    /**
     * Same test as isPathClear but against the real balls in typeOneHead instead of the ghosts:
     * true on any overlap with a non-attached ball or an obstacle.
     */
    static boolean isPathClearFromActive(Actor actor) {

        for (Actor other = typeOneHead; other != null; other = other.next) {
            if (other == actor || other.attached) {
                continue;
            }

            if (gapBetween(0, actor, other) == 0) {
                return true;
            }
        }

        for (Actor pocket = typeTwoHead; pocket != null; pocket = pocket.next) {
            if (pocket != actor) {
                gapAlongVelocity(0, actor, pocket);
            }
        }

        for (Actor ball = typeThousandHead; ball != null; ball = ball.next) {
            if (ball != actor && reachTime(0, actor, ball) == 1) {
                return true;
            }
        }

        return false;
    }

    /**
     * Solves friction / 2 * t² + speed * t = distance for t, with root from FixedMath.sinFixed of
     * speed² + 2 * friction * distance, and returns speed + friction * t using the non-negative
     * solution, shifted right by 8 first. If both solutions are negative the result is 0.
     */
    static int dragForce(int speed, int distance) {
        int friction = GameConstants.rollingFriction;
        int root = FixedMath.sinFixed((int) ((long) speed * speed >> 14)
                + (int) ((long) (int) ((long) friction * distance >> 14) << 15 >> 14));
        int first = (int) (((long) (-speed + root) << 28) / friction >> 14);
        int second = (int) (((long) (-speed - root) << 28) / friction >> 14);
        return first < 0 && second < 0 ? 0
                : (int) ((long) ((first >= 0 ? first : second) >> 8) * friction >> 14) + speed;
    }

    /**
     * Pocket version of gapBetween: uses only the ball's velocity and pocketRadiusSq as the
     * squared capture distance. dt 0 is an overlap test giving 0 or Integer.MAX_VALUE; otherwise
     * the result is a time within dt.
     */
    private static int gapAlongVelocity(int dt, Actor ball, Actor pocket) {
        int dist;
        int displacement[] = new int[]{pocket.posX - ball.posX, pocket.posY - ball.posY};
        int displacementSq = FixedMath.lengthSquared(displacement);
        if (dt == 0) {
            if (displacementSq >= GameConstants.pocketRadiusSq) {
                return Integer.MAX_VALUE;
            }
            dist = 0;
        } else {
            int vel[] = ball.velocity;
            int velSq = FixedMath.lengthSquared(vel);

            // A squared gap beyond the capture distance larger than the squared travel cannot
            // close this step, so the root work is skipped.
            if (displacementSq - GameConstants.pocketRadiusSq <= velSq) {
                int[] velDir = new int[]{vel[0], vel[1]};
                int velMag = FixedMath.sinFixed(velSq);

                if (velMag != 0) {
                    FixedMath.divideVector(velDir, velMag);
                }

                int proj = FixedMath.dotVector(velDir, displacement);
                // The pocket must lie ahead of the ball.
                if (proj <= 0) {
                    return Integer.MAX_VALUE;
                }

                int perpSq = displacementSq - (int) (((long) proj * proj) >> 14);
                if (perpSq > GameConstants.pocketRadiusSq) {
                    return Integer.MAX_VALUE;
                }

                proj -= FixedMath.sinFixed(GameConstants.pocketRadiusSq - perpSq);
                if (proj > velMag) {
                    return Integer.MAX_VALUE;
                }

                // Same Q14 fraction as gapBetween: proj / velMag of the step, times dt.
                dist = (int) (((long) proj << 28) / velMag >> 14) * dt >> 14;

                if (dist < 0) {
                    dist = 1;
                }
            } else {
                dist = Integer.MAX_VALUE;
            }
        }

        return dist;
    }

    /**
     * Writes the current state of every ball onto its ghost; the ghost's vectors already exist
     * from the copy constructor, so only their elements are written.
     */
    static void syncGhosts() {
        for (Actor source = typeOneHead; source != null; source = source.next) {
            Actor g = source.ghost;
            g.animState = source.animState;
            g.animFrame = source.animFrame;
            g.screenX = source.screenX;
            g.screenY = source.screenY;
            g.kind = source.kind;
            g.active = source.active;
            g.animState = source.animState;
            g.animFrame = source.animFrame;
            g.kind = source.kind;
            g.layer = source.layer;
            g.parent = source.parent;
            g.removed = source.removed;
            g.flagged = source.flagged;
            g.type = source.type;
            g.posX = source.posX;
            g.posY = source.posY;

            // Motion vectors are copied only for type-1 sources.
            switch (g.type) {
                case 1:
                    g.speed = source.speed;
                    g.force[0] = source.force[0];
                    g.force[1] = source.force[1];
                    g.attached = source.attached;
                    g.delay = source.delay;
                    g.delayStep = source.delayStep;
                    g.recoil = source.recoil;
                    g.target2 = source.target2;
                    g.velocity[0] = source.velocity[0];
                    g.velocity[1] = source.velocity[1];
                    g.impulse[0] = source.impulse[0];
                    g.impulse[1] = source.impulse[1];
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Moves the body by the displacement steer stored in velocity, then applies rolling friction
     * and spin for dt. dt is rescaled by << 14 >> 10, that is times 16, so dt 1000 becomes 16000
     * before the friction and spin products.
     */
    private void integrate(int dt) {
        this.posX += velocity[0];
        this.posY += velocity[1];
        dt = dt << 14 >> 10;

        // Friction acts only when the ball moves and is not delayed; once speed falls below
        // FixedMath.FRAC_ONE the ball stops and its velocity is cleared.
        if (this.speed != 0 && this.delay == 0) {
            this.speed -= (int) ((long) GameConstants.rollingFriction * dt >> 14);
            if (this.speed < FixedMath.FRAC_ONE) {
                this.speed = 0;
                this.velocity[0] = 0;
                this.velocity[1] = 0;
            }
        }

        // Spin decays toward zero by spinDecay * dt along its own direction; if the decay is
        // larger than what is left, the spin is cleared instead of flipping sign.
        if (this.impulse[0] != 0 || this.impulse[1] != 0) {
            int s = FixedMath.angleOf(this.impulse);
            if (s != 0) {
                int dir[] = new int[]{-this.impulse[0], -this.impulse[1]};
                FixedMath.divideVector(dir, s);
                int decay = (int) ((long) GameConstants.spinDecay * dt >> 14);
                FixedMath.scaleVector(dir, decay);
                if (decay <= s) {
                    FixedMath.addVector(this.impulse, dir);
                } else {
                    this.impulse[0] = 0;
                    this.impulse[1] = 0;
                }
            } else {
                this.impulse[0] = 0;
                this.impulse[1] = 0;
            }
            // The remaining spin times dt is added to the full velocity, so spin bends the path;
            // speed and force are split again afterward.
            int v[] = new int[]{this.impulse[0], this.impulse[1]};
            FixedMath.scaleVector(v, dt);
            FixedMath.scaleVector(this.force, this.speed);
            FixedMath.addVector(this.force, v);
            this.speed = FixedMath.angleOf(this.force);
            if (this.speed != 0) {
                FixedMath.divideVector(this.force, this.speed);
            }
        }
    }

    /**
     * Resolves a contact between two balls. With precisePhysics both are first rewound along their
     * velocities to exact contact; then the normal parts of their velocities are exchanged as for
     * equal masses, damped, and adjusted for spinning and fixed balls, and each speed is capped at
     * 11059200 unless the ball has a chase target.
     */
    private static void collideBodies(Actor first, Actor second) {
        if (GameEngine.precisePhysics) {
            int diameter = GameConstants.ballDiameter;
            int contactSq = GameConstants.contactRadius;
            int gap = GameEngine.magnitude(second.posX - first.posX, second.posY - first.posY) - diameter;
            if ((gap < 0 ? -gap : gap) > 3) {
                long px = second.posX - first.posX;
                long py = second.posY - first.posY;
                long firstVx = (long) first.force[0] * first.speed + 8192L >> 14;
                long firstVy = (long) first.force[1] * first.speed + 8192L >> 14;
                long secondVx = (long) second.force[0] * second.speed + 8192L >> 14;
                long secondVy = (long) second.force[1] * second.speed + 8192L >> 14;
                long vx = firstVx - secondVx;
                long vy = firstVy - secondVy;
                long pxSq = px * px + 8192L >> 14;
                long pySq = py * py + 8192L >> 14;
                long vxSq = vx * vx + 8192L >> 14;
                long vySq = vy * vy + 8192L >> 14;
                long vSq = vxSq + vySq;
                if (vSq > 3L) {
                    // Same quadratic as nudgeApart but on the relative velocity, with
                    // contactRadius used directly as the squared contact distance.
                    long root = GameEngine.sqrtLong((contactSq * vSq + 8192L >> 14) - (pxSq * vySq + 8192L >> 14)
                            + 2L * (((vx * vy + 8192L >> 14) * px + 8192L >> 14) * py + 8192L >> 14)
                            - (vxSq * pySq + 8192L >> 14));
                    long along = (py * vy + 8192L >> 14) + (px * vx + 8192L >> 14);
                    long forward = (root + along << 14 << 1) / vSq + 1L >> 1;
                    long backward = (root - along << 14 << 1) / vSq + 1L >> 1;
                    if ((backward < 0L ? -backward : backward) >= (forward < 0L ? -forward : forward)) {
                        backward = forward;
                    }
                    // Both balls move back by the same time, so their relative position lands on
                    // contact.
                    int firstX = first.posX - (int) (firstVx * backward + 8192L >> 14);
                    int firstY = first.posY - (int) (firstVy * backward + 8192L >> 14);
                    int secondX = second.posX - (int) (secondVx * backward + 8192L >> 14);
                    int secondY = second.posY - (int) (backward * secondVy + 8192L >> 14);
                    int newGap = GameEngine.magnitude(secondX - firstX, secondY - firstY) - diameter;
                    // The rewind is kept only if it improves the gap.
                    if ((newGap < 0 ? -newGap : newGap) < (gap < 0 ? -gap : gap)) {
                        first.posX = firstX;
                        first.posY = firstY;
                        second.posX = secondX;
                        second.posY = secondY;
                    }
                }
            }
        }

        int exchange[] = new int[2];
        int normal[] = new int[2];

        // velA and velB alias the balls' force arrays, which now hold full velocities.
        FixedMath.scaleVector(first.force, first.speed);
        FixedMath.scaleVector(second.force, second.speed);
        int velA[] = first.force;
        int velB[] = second.force;
        normal[0] = second.posX - first.posX;
        normal[1] = second.posY - first.posY;
        FixedMath.normalizeVector(normal);
        // transfer is the closing speed along the centre line; moving it from first to second
        // swaps the normal parts. With a unit normal (1, 0), first at (100, 0) hitting a resting
        // second ends at rest and second leaves at (100, 0).
        int transfer = FixedMath.dotVector(normal, velA) - FixedMath.dotVector(normal, velB);
        exchange[0] = normal[0];
        exchange[1] = normal[1];
        FixedMath.scaleVector(exchange, transfer);
        FixedMath.subVector(velA, exchange);
        FixedMath.addVector(velB, exchange);

        // Damping applies only in precise mode.
        if (GameEngine.precisePhysics) {
            FixedMath.scaleVector(velA, GameConstants.collisionDamping);
            FixedMath.scaleVector(velB, GameConstants.collisionDamping);
        }

        // A spinning ball sends the other ball on a chooseTarget chase and loses the spinning
        // flag; otherwise a fixed ball leaves the other ball's velocity scaled by 65536.
        if (first.spinning) {
            second.chooseTarget();
            first.spinning = false;
        } else if (second.spinning) {
            first.chooseTarget();
            second.spinning = false;
        } else if (first.fixed) {
            FixedMath.scaleVector(velB, 65536);
        } else if (second.fixed) {
            FixedMath.scaleVector(velA, 65536);
        }

        // Speeds are recomputed from the new velocities; the cap is skipped for a ball that has a
        // chase target.
        first.speed = FixedMath.angleOf(velA);
        if (first.speed != 0) {
            FixedMath.divideVector(velA, first.speed);
        }
        if (first.speed > 11059200 && first.chaseTarget == null) {
            first.speed = 11059200;
        }
        int firstSpeed = first.speed;

        second.speed = FixedMath.angleOf(velB);
        if (second.speed != 0) {
            FixedMath.divideVector(velB, second.speed);
        }
        if (second.speed > 11059200 && second.chaseTarget == null) {
            second.speed = 11059200;
        }
        int secondSpeed = second.speed;
    }

    /**
     * Returns when ball's path meets a circle of radius 163840 + ballRadius around target, as a
     * time within dt; 1 if they already overlap, Integer.MAX_VALUE if target is attached or
     * missed. The direction comes from force and the distance travelled from velocity.
     */
    private static int reachTime(int dt, Actor ball, Actor target) {
        int time;

        if (target.attached) {
            time = Integer.MAX_VALUE;
        } else {
            int dx = target.posX - ball.posX;
            int dy = target.posY - ball.posY;
            int radius = 163840 + GameConstants.ballRadius;
            int radiusSq = (int) ((long) radius * radius + 8192L >> 14);

            // radiusSq is radius squared in Q14; the overlap test compares
            // FixedMath.vectorMagnitude(dx, dy) with it.
            if (FixedMath.vectorMagnitude(dx, dy) < radiusSq) {
                time = 1;
            } else {
                int dirX = ball.force[0];
                int dirY = ball.force[1];
                int travel = GameEngine.magnitude(ball.velocity[0], ball.velocity[1]);
                int along = (int) ((long) dirX * dx + 8192L >> 14) + (int) ((long) dirY * dy + 8192L >> 14);

                // Only an obstacle ahead of the ball and within one step's travel plus radius can
                // be reached.
                if (along >= 0 && travel != 0 && along <= travel + radius) {
                    // across is the sideways distance from the path to the obstacle centre, from
                    // the cross product with the direction.
                    int across = (int) ((long) dirY * dx + 8192L >> 14) + (int) ((long) dirX * -dy + 8192L >> 14);

                    if (across < 0) {
                        across = -across;
                    }

                    if (across > radius) {
                        time = Integer.MAX_VALUE;
                    } else {
                        // reach is the distance along the path to first touch: along minus the
                        // half chord.
                        int reach = along - GameEngine.sqrt(radiusSq - (int) ((long) across * across + 8192L >> 14));
                        if (reach > travel) {
                            time = Integer.MAX_VALUE;
                        } else {
                            // reach / travel in Q14 times dt, rounded: reach 250 of travel 1000
                            // gives 4096, and dt 800 gives 200.
                            time = ((int) (((long) reach << 14 << 1) / travel + 1L) >> 1) * dt + 8192 >> 14;
                            if (time < 0) {
                                time = 1;
                            }
                        }
                    }
                } else {
                    time = Integer.MAX_VALUE;
                }
            }
        }
        return time;
    }

    /**
     * Empties the queue, lets findContact sweep every layer again, and turns off the overflow
     * countdown.
     */
    private static void resetQueue() {
        skipMask = -1;
        pendingCount = 0;
        cycleCountdown = -1;
    }

    /**
     * Captures a ball into a pocket: spin and rolling stop, the planar velocity is stored in velX
     * and velY for the drop animation in update, and the ball starts airborne. Unless the engine
     * is suspended or mode is 1, it records the first pocket hit, sets multiHit when a different
     * pocket follows, and flags the pocket's anchorFlags entry.
     */
    private static void attach(Actor ball, Actor pocket) {
        int i = 0;
        ball.impulse[0] = 0;
        ball.impulse[1] = 0;
        ball.target2 = pocket;
        ball.attached = true;
        // Must be read before speed and force are zeroed below.
        ball.velX = (int) ((long) ball.speed * ball.force[0] + 8192L >> 14);
        ball.velY = (int) ((long) ball.speed * ball.force[1] + 8192L >> 14);
        ball.climbRate = 0;
        ball.airborne = true;
        ball.speed = 0;
        ball.force[0] = 0;
        ball.force[1] = 0;

        if (!GameEngine.suspended && GameEngine.mode != 1) {
            if (GameEngine.lastHit == null) {
                GameEngine.lastHit = pocket;
            } else if (GameEngine.lastHit != pocket) {
                GameEngine.multiHit = true;
            }
            for (; i < GameEngine.anchors.length; i++) {
                if (GameEngine.anchors[i] == pocket) {
                    GameEngine.anchorFlags[i] = 1;
                    return;
                }
            }
        }
    }

    /**
     * Starts a 1500-unit delay with delayStep 500 and picks a chase target: in state 5 the mode
     * chooses altA or altB, otherwise the nearest actor in typeTwoHead. force holds twice the
     * offset to the target rather than a direction. With an empty typeTwoHead and state not 5,
     * chaseTarget stays null and the offset lines throw NullPointerException.
     */
    private void chooseTarget() {
        this.delay = 1500;
        this.delayStep = this.delay / 3;
        this.chaseTarget = null;

        if (GameEngine.state == 5) {
            this.chaseTarget = GameEngine.mode == 0 ? GameEngine.altA : GameEngine.altB;
        } else {
            int closest = Integer.MAX_VALUE;

            // Strict < keeps the first of equally near pockets.
            for (Actor l = typeTwoHead; l != null; l = l.next) {
                int dist = GameEngine.magnitude(this.posX - l.posX, this.posY - l.posY);
                if (dist < closest) {
                    closest = dist;
                    this.chaseTarget = l;
                }
            }
        }

        int dx = this.chaseTarget.posX - this.posX;
        int dy = this.chaseTarget.posY - this.posY;
        this.force[0] = dx << 1;
        this.force[1] = dy << 1;
    }

    /**
     * Handles a contact with a type-16 body: nudges the ball to ballRadius from it, reflects the
     * velocity about the line to the body's centre, and applies the same normal-share loss as
     * applyRecoil. A resting ball is left alone.
     */
    private static void applyFriction(Actor target, Actor source) {
        if (target.speed == 0) {
            return;
        }

        nudgeApart(target, source, GameConstants.ballRadius);

        int i[] = new int[]{source.posX - target.posX, source.posY - target.posY};

        FixedMath.normalizeVector(i);
        FixedMath.scaleVector(target.force, target.speed);
        // j is the velocity's component toward the body; subtracting twice it mirrors the motion,
        // and j is then reused for the keep factor.
        int j = FixedMath.dotVector(i, target.force);
        FixedMath.scaleVector(i, -(j << 1));
        FixedMath.addVector(target.force, i);
        j = (int) ((long) (int) (((long) j << 28) / target.speed >> 14) * GameConstants.cushionLoss >> 14);
        j = FixedMath.FRAC_ONE - j;
        FixedMath.scaleVector(target.force, j);
        target.speed = FixedMath.angleOf(target.force);
        if (target.speed != 0) {
            FixedMath.divideVector(target.force, target.speed);
        }
    }

    /**
     * Per-frame state and screen work. Balls run the delay animation, the drop into an attached
     * pocket or the idle pose, then are projected; layers 27 and 25 are only projected; the
     * layer-66 marker eases toward GameEngine.camTarget and then carries it toward its goal; a
     * type-512 marker runs a scroll-offset state machine and sits that offset away from the
     * player.
     */
    public final void update() {
        if (this == GameEngine.player) {
            int currentDelay = delay;
        }
        if (this.type == 1) {
            stateUpdate: {
                // While the player's ball waits out its delay, state 28 shows during the middle
                // third of the countdown and 27 otherwise; with delay 1500 and delayStep 500 that
                // is delays 501 to 1000.
                if (this.delay > 0 && this == GameEngine.player) {
                    if (this.animFrame == 1) {
                        this.animFrame = 2;
                    }

                    if (this.delay <= this.delayStep << 1 && this.delay > this.delayStep) {
                        this.animState = 28;
                    } else {
                        this.animState = 27;
                    }

                    if (GameEngine.phase == 550 && GameEngine.slotIds[GameEngine.mode] == -1 && !this.attached
                            && !GameEngine.guard.attached && (GameEngine.state == 0 || GameEngine.state == 0)
                            && FixedMath.lengthSquared(new int[]{this.posX - GameEngine.guard.posX,
                                    this.posY - GameEngine.guard.posY}) < GameConstants.contactRadius) {}
                } else if (this.attached) {
                    if (!this.removed && !this.destroyed) {
                        // Game over removes any pocketed ball at once.
                        if (GameEngine.gameOver) {
                            this.removed = true;
                        } else {
                            // ball dropping into the pocket it is attached to
                            int deltaMs = GameEngine.deltaMs;
                            // step is the elapsed frame time in Q14 seconds, capped at 120 ms:
                            // deltaMs 50 gives 819, and any deltaMs of 120 or more gives 1966.
                            int step = ((deltaMs >= 120 ? 120 : deltaMs) << 14) / 1000;
                            int relX = this.posX - this.target2.posX;
                            int relY = this.posY - this.target2.posY;
                            int dist = GameEngine.magnitude(relX, relY);
                            // rel is the ball's offset from the pocket centre; rimRadius is how
                            // far that offset can go with the ball still inside a 294912 radius.
                            int rimRadius = 294912 - GameConstants.ballRadius;
                            // dir points from the pocket toward the fixed point (4358144,
                            // -6553600), made unit length with rounding.
                            int towardX = 4358144 - this.target2.posX;
                            int towardY = -6553600 - this.target2.posY;
                            int towardLength = GameEngine.magnitude(towardX, towardY);
                            int dirX = (int) (((long) towardX << 14 << 1) / towardLength + 1L) >> 1;
                            int dirY = (int) (((long) towardY << 14 << 1) / towardLength + 1L) >> 1;
                            boolean sidePocket;
                            if (this.target2 != GameEngine.anchors[2] && this.target2 != GameEngine.anchors[3]) {
                                sidePocket = false;
                            } else {
                                sidePocket = true;
                            }
                            // For pockets other than anchors[2] and anchors[3], dir becomes a
                            // diagonal whose components have the equal size GameEngine.sqrt(32768)
                            // / 2 and keep dir's signs.
                            if (!sidePocket) {
                                dirX = GameEngine.sqrt(32768) / 2 * (dirX < 0 ? -1 : 1);
                                dirY = (dirY < 0 ? -1 : 1) * (GameEngine.sqrt(32768) / 2);
                            }
                            // Before the first landing, a ball past the rim is pulled inward by an
                            // amount proportional to 294912 - dist, clamped at 0 so a ball beyond
                            // 294912 feels none.
                            if (this.timer < 0 && dist > rimRadius) {
                                int normalX = (int) (((long) relX << 14 << 1) / dist + 1L) >> 1;
                                int normalY = (int) (((long) relY << 14 << 1) / dist + 1L) >> 1;
                                int overlap = 294912 - dist;
                                int pull = (int) ((overlap <= 0 ? 0 : overlap) * 2457600L + 8192L >> 14);
                                int accel = -((int) (((long) pull << 14 << 1) / GameConstants.ballRadius + 1L) >> 1);
                                this.velX += (int) ((long) (int) ((long) normalX * accel + 8192L >> 14) * step + 8192L >> 14);
                                this.velY = (int) ((long) (int) ((long) normalY * accel + 8192L >> 14) * step + 8192L >> 14)
                                        + this.velY;
                            } else {
                                // A grounded ball more than four ball radii beyond 294912 leaves
                                // the pocket and is removed; an airborne one keeps gaining
                                // climbRate.
                                if (!airborne && dist > 294912 + GameConstants.ballRadius * 4) {
                                    this.removed = true;
                                    break stateUpdate;
                                }
                                if (airborne) {
                                    this.climbRate += (int) (2457600L * step + 8192L >> 14);
                                }
                            }
                            // The frame is split into slices that end at rim crossings or
                            // landings, so each event is handled at its own time.
                            int rimRadiusSq = (int) ((long) rimRadius * rimRadius + 8192L >> 14);
                            int slice;
                            for (int elapsed = 0; elapsed < step; elapsed += slice) {
                                boolean bounce = false;
                                boolean landed;
                                // For an airborne ball, solves |rel + vel * t| = rimRadius: exit
                                // and slice are the two roots; the earliest positive root inside
                                // the remaining time ends the slice with a bounce, and with no
                                // real root the slice runs to the end.
                                if (airborne) {
                                    long velXSq = (long) this.velX * this.velX + 8192L >> 14;
                                    long velSq = ((long) this.velY * this.velY + 8192L >> 14) + velXSq;
                                    long dotX = (long) relX * this.velX + 8192L >> 14;
                                    long dot = ((long) relY * this.velY + 8192L >> 14) + dotX;
                                    long discriminant = (dot * dot + 8192L >> 14) - ((((long) relX * relX + 8192L >> 14)
                                            + ((long) relY * relY + 8192L >> 14) - rimRadiusSq) * velSq + 8192L >> 14);
                                    if (discriminant >= 0L && velSq != 0L) {
                                        int exit = (int) ((-dot - GameEngine.sqrtLong(discriminant) << 14 << 1) / velSq + 1L >> 1);
                                        slice = (int) ((-dot + GameEngine.sqrtLong(discriminant) << 14 << 1) / velSq + 1L >> 1);
                                        if (exit > 0 && exit <= step - elapsed) {
                                            if (slice >= exit || slice <= 0) {
                                                slice = exit;
                                            }
                                            bounce = true;
                                        } else if (slice > 0 && slice <= step - elapsed) {
                                            bounce = true;
                                        } else {
                                            slice = step - elapsed;
                                            bounce = false;
                                        }
                                    } else {
                                        slice = step - elapsed;
                                        bounce = false;
                                    }
                                    // landTime is when timer reaches baseLimit at the current
                                    // climbRate; inside the slice it cuts the slice short and
                                    // lands, and a landTime of 0 settles the ball at once.
                                    if (this.climbRate > 0) {
                                        int landTime = (int) (((long) (baseLimit - this.timer) << 14 << 1) / this.climbRate
                                                + 1L) >> 1;
                                        if (landTime < slice && landTime > 0) {
                                            bounce = false;
                                            landed = true;
                                            slice = landTime;
                                        } else if (landTime == slice) {
                                            landed = true;
                                        } else if (landTime == 0) {
                                            airborne = false;
                                            this.climbRate = 0;
                                            this.timer = baseLimit;
                                            landed = false;
                                        } else {
                                            landed = false;
                                        }
                                    } else {
                                        landed = false;
                                    }
                                } else {
                                    slice = step - elapsed;
                                    landed = false;
                                }
                                // Moves the ball along its offset and rolls it the same way steer
                                // does.
                                relX += (int) ((long) this.velX * slice + 8192L >> 14);
                                relY = (int) ((long) slice * this.velY + 8192L >> 14) + relY;
                                int newDist = GameEngine.magnitude(relX, relY);
                                int rollX = -(int) ((long) this.velX * slice + 8192L >> 14);
                                int rollY = (int) ((long) slice * this.velY + 8192L >> 14);
                                int rollLength = GameEngine.magnitude(rollX, rollY);
                                if (rollLength > 0) {
                                    int inverse = (int) (536870912L / rollLength + 1L) >> 1;
                                    Quaternion rotation = Quaternion.fromScaled((int) ((long) rollX * inverse + 8192L >> 14),
                                            (int) ((long) rollY * inverse + 8192L >> 14), 0,
                                            -((int) (((long) rollLength << 14 << 1) / 875007L + 1L) >> 1));
                                    rotation.normalize();
                                    motion.multiplyInPlace(rotation);
                                }
                                // A grounded ball accelerates along dir by 614400 per unit of
                                // slice. Past the rim it bounces if moving against dir; otherwise,
                                // when it drifts more than rimRadius sideways of the dir axis, its
                                // sideways velocity is mirrored.
                                if (!airborne) {
                                    this.velX += (int) ((long) slice * (int) (dirX * 614400L + 8192L >> 14) + 8192L >> 14);
                                    this.velY += (int) ((long) slice * (int) (dirY * 614400L + 8192L >> 14) + 8192L >> 14);
                                    if (newDist > rimRadius) {
                                        if ((int) ((long) this.velX * dirX + 8192L >> 14)
                                                + (int) ((long) this.velY * dirY + 8192L >> 14) < 0) {
                                            bounce = true;
                                        } else {
                                            int offset = (int) ((long) dirX * relY + 8192L >> 14)
                                                    - (int) ((long) dirY * relX + 8192L >> 14);
                                            if (offset < 0) {
                                                offset = -offset;
                                            }
                                            // side is the velocity component across dir;
                                            // subtracting twice it reverses the sideways motion
                                            // and leaves the part along dir.
                                            if (offset > rimRadius) {
                                                int side = -(int) ((long) this.velY * dirX + 8192L >> 14)
                                                        + (int) ((long) dirY * this.velX + 8192L >> 14);
                                                this.velX -= (int) ((long) side * dirY + 8192L >> 14) * 2;
                                                this.velY = (int) ((long) side * dirX + 8192L >> 14) * 2 + this.velY;
                                            }
                                        }
                                    }
                                } else {
                                    // An airborne ball past the rim is pushed back: before the
                                    // first landing it is clamped to the rim or to a lateral
                                    // limit, and the position correction divided by step is added
                                    // to the velocity so the motion follows it.
                                    if (newDist > rimRadius) {
                                        boolean clamped = false;
                                        int newRelY;
                                        if (this.timer < 0) {
                                            int forward = (int) ((long) relX * dirX + 8192L >> 14)
                                                    + (int) ((long) relY * dirY + 8192L >> 14);
                                            int newRelX;
                                            // In anchors[2] and anchors[3], a ball behind the
                                            // centre (forward < 0) is projected onto the rim
                                            // circle; one ahead is limited sideways, in y only, to
                                            // rimRadius plus a slack that grows with forward, and
                                            // a limited ball skips the climb update.
                                            if (sidePocket) {
                                                if (forward < 0) {
                                                    newRelX = (int) (((long) (int) ((long) relX * rimRadius + 8192L >> 14) << 14 << 1)
                                                            / newDist + 1L) >> 1;
                                                    newRelY = (int) (((long) (int) ((long) relY * rimRadius + 8192L >> 14) << 14 << 1)
                                                            / newDist + 1L) >> 1;
                                                    this.velX = ((int) (((long) (newRelX - relX) << 14 << 1) / step + 1L) >> 1)
                                                            + this.velX;
                                                    this.velY = ((int) (((long) (newRelY - relY) << 14 << 1) / step + 1L) >> 1)
                                                            + this.velY;
                                                } else {
                                                    int lateral = (int) ((long) relX * dirY + 8192L >> 14)
                                                            - (int) ((long) relY * dirX + 8192L >> 14);
                                                    int radius = GameConstants.ballRadius;
                                                    int slack = forward
                                                            + (int) ((long) (GameEngine.sqrt(32768) - 32768) * radius + 8192L >> 14);
                                                    if (lateral > rimRadius + slack) {
                                                        newRelY = (int) ((long) -dirX * (rimRadius + slack) + 8192L >> 14);
                                                        this.velY += (int) (((long) (newRelY - relY) << 14 << 1) / step + 1L) >> 1;
                                                        clamped = true;
                                                        newRelX = relX;
                                                    } else if (lateral < -rimRadius - slack) {
                                                        newRelY = (int) ((long) -dirX * (-rimRadius - slack) + 8192L >> 14);
                                                        this.velY += (int) (((long) (newRelY - relY) << 14 << 1) / step + 1L) >> 1;
                                                        clamped = true;
                                                        newRelX = relX;
                                                    } else {
                                                        newRelX = relX;
                                                        newRelY = relY;
                                                    }
                                                }
                                            } else if (forward < 0) {
                                                newRelX = (int) (((long) (int) ((long) relX * rimRadius + 8192L >> 14) << 14 << 1)
                                                        / newDist + 1L) >> 1;
                                                newRelY = (int) (((long) (int) ((long) relY * rimRadius + 8192L >> 14) << 14 << 1)
                                                        / newDist + 1L) >> 1;
                                                this.velX = ((int) (((long) (newRelX - relX) << 14 << 1) / step + 1L) >> 1)
                                                        + this.velX;
                                                this.velY = ((int) (((long) (newRelY - relY) << 14 << 1) / step + 1L) >> 1)
                                                        + this.velY;
                                            } else {
                                                int lateral = (int) ((long) relX * dirY + 8192L >> 14)
                                                        - (int) ((long) relY * dirX + 8192L >> 14);
                                                // In other pockets a ball ahead of the centre is
                                                // kept within dragLimit on either side of the dir
                                                // axis, moved back across dir by the excess.
                                                if (lateral > dragLimit) {
                                                    int excess = lateral - dragLimit;
                                                    newRelX = relX - (int) ((long) excess * dirY + 8192L >> 14);
                                                    newRelY = (int) ((long) excess * dirX + 8192L >> 14) + relY;
                                                    this.velX = ((int) (((long) (newRelX - relX) << 14 << 1) / step + 1L) >> 1)
                                                            + this.velX;
                                                    this.velY = ((int) (((long) (newRelY - relY) << 14 << 1) / step + 1L) >> 1)
                                                            + this.velY;
                                                } else if (lateral < -dragLimit) {
                                                    int excess = -(lateral + dragLimit);
                                                    newRelX = (int) ((long) excess * dirY + 8192L >> 14) + relX;
                                                    newRelY = relY - (int) ((long) excess * dirX + 8192L >> 14);
                                                    this.velX = ((int) (((long) (newRelX - relX) << 14 << 1) / step + 1L) >> 1)
                                                            + this.velX;
                                                    this.velY = ((int) (((long) (newRelY - relY) << 14 << 1) / step + 1L) >> 1)
                                                            + this.velY;
                                                } else {
                                                    newRelX = relX;
                                                    newRelY = relY;
                                                }
                                            }
                                            // Sets climbRate so that timer reaches at most
                                            // -sqrt(heightSq) by the end of the slice, with
                                            // heightSq = ballRadiusSq - depthGap² clamped at 0:
                                            // climbRate grows by 2457600 per unit of slice but
                                            // never past the needed rate, and is 0 when timer is
                                            // already past that level.
                                            if (!clamped) {
                                                int depthGap = 294912 - newDist;
                                                int heightSq = GameConstants.ballRadiusSq
                                                        - (int) ((long) depthGap * depthGap + 8192L >> 14);
                                                if (heightSq <= 0) {
                                                    heightSq = 0;
                                                }
                                                int needed = (int) (((long) (-GameEngine.sqrt(heightSq) - this.timer) << 14 << 1)
                                                        / slice + 1L) >> 1;
                                                int newClimb;
                                                if (needed < 0) {
                                                    newClimb = 0;
                                                } else {
                                                    newClimb = this.climbRate + (int) (2457600L * slice + 8192L >> 14);
                                                    if (newClimb >= needed) {
                                                        newClimb = needed;
                                                    }
                                                }
                                                this.climbRate = newClimb;
                                            }
                                            relX = newRelX;
                                        } else {
                                            newRelY = relY;
                                        }
                                        relY = newRelY;
                                        bounce = true;
                                    }
                                    // timer advances by climbRate over the slice, for airborne
                                    // balls only.
                                    this.timer += (int) ((long) slice * this.climbRate + 8192L >> 14);
                                }
                                // A bounce mirrors the outward part of the velocity and halves the
                                // whole result through << 13 then >> 14; a ball already moving
                                // inward is unchanged.
                                if (bounce) {
                                    int inverse = (int) (536870912L / newDist + 1L) >> 1;
                                    int normalX = (int) ((long) relX * inverse + 8192L >> 14);
                                    int normalY = (int) ((long) relY * inverse + 8192L >> 14);
                                    int approach = (int) ((long) this.velX * normalX + 8192L >> 14)
                                            + (int) ((long) this.velY * normalY + 8192L >> 14);
                                    if (approach > 0) {
                                        this.velX = (int) (((long) (this.velX - (int) ((long) approach * normalX + 8192L >> 14) * 2)
                                                << 13) + 8192L >> 14);
                                        this.velY = (int) (((long) (this.velY - (int) ((long) approach * normalY + 8192L >> 14) * 2)
                                                << 13) + 8192L >> 14);
                                    }
                                }
                                // On landing, 5461/16384 of climbRate, then a quarter of that
                                // through << 12 >> 14, becomes a kick along dir, and climbRate
                                // reverses at 5461/16384 of its size; once its size is below
                                // 245760 the ball settles at baseLimit and stops being airborne.
                                if (landed) {
                                    int kick = (int) (((long) (int) (this.climbRate * 5461L + 8192L >> 14) << 12) + 8192L >> 14);
                                    this.velX += (int) ((long) kick * dirX + 8192L >> 14);
                                    this.velY = (int) ((long) kick * dirY + 8192L >> 14) + this.velY;
                                    this.climbRate = -(int) (this.climbRate * 5461L + 8192L >> 14);
                                    int absClimb = this.climbRate;
                                    if (absClimb < 0) {
                                        absClimb = -absClimb;
                                    }
                                    if (absClimb < 245760) {
                                        this.climbRate = 0;
                                        this.timer = baseLimit;
                                        airborne = false;
                                    }
                                }
                            }
                            // rel is turned back into an absolute position by adding the pocket's
                            // position.
                            this.posX = this.target2.posX + relX;
                            this.posY = this.target2.posY + relY;
                        }
                    }
                } else if (this.speed == 0 && this.impulse[0] == 0 && this.impulse[1] == 0) {
                    // A ball at rest gets an idle pose: 5, or 5 to 8 at random when layer is above
                    // 8; the player's ball is held at 5, and a moving ball returns to state 0.
                    if (this.animState == 0) {
                        this.animState = this.layer > 8 ? (FixedMath.randomInt() & 3) + 5 : 5;
                    } else if (this == GameEngine.player && this.animState != 5) {
                        this.animState = 5;
                    }
                } else if (this.animState != 0) {
                    this.animState = 0;
                }
            }
            int x = this.posX;
            // World to screen: posY, negated and scaled by 10082 / 2^28, gives screen x counted
            // back from 485 and shifted by cameraY; posX, scaled the same way, gives screen y
            // minus 44. Example: posY = -1638400 scales to 62, so screenX = 423 + cameraY.
            this.screenX = 480 - (((int) (-this.posY * 10082L + 8192L >> 14) + 8192 >> 14) - GameEngine.cameraY) + 5;
            int worldX = this.posX;
            int worldY = this.posY;
            this.screenY = ((int) (worldX * 10082L + 8192L >> 14) + 8192 >> 14) - 54 + 10;
        } else if (this.layer == 27) {
            int x = this.posX;
            this.screenX = 480 - (((int) (-this.posY * 10082L + 8192L >> 14) + 8192 >> 14) - GameEngine.cameraY) + 5;
            int worldX = this.posX;
            int worldY = this.posY;
            this.screenY = ((int) (worldX * 10082L + 8192L >> 14) + 8192 >> 14) - 54 + 10;
        } else if (this.layer == 25) {
            int x = this.posX;
            this.screenX = 480 - (((int) (-this.posY * 10082L + 8192L >> 14) + 8192 >> 14) - GameEngine.cameraY) + 5;
            int worldX = this.posX;
            int worldY = this.posY;
            this.screenY = ((int) (worldX * 10082L + 8192L >> 14) + 8192 >> 14) - 54 + 10;
        } else if (this.layer == 66) {
            // The camera marker first closes a third of its screen gap to camTarget each update in
            // state 0 and snaps into place when both steps round to 0.
            switch (this.animState) {
                case 0: {
                    int x = GameEngine.camTarget.posX;
                    int stepX = (480 - (((int) (-GameEngine.camTarget.posY * 10082L + 8192L >> 14) + 8192 >> 14)
                            - GameEngine.cameraY) + 5 - this.screenX) / 3;
                    int worldX = GameEngine.camTarget.posX;
                    int worldY = GameEngine.camTarget.posY;
                    int stepY = (((int) (worldX * 10082L + 8192L >> 14) + 8192 >> 14) - 54 + 10 - this.screenY) / 3;
                    this.screenX += stepX;
                    this.screenY += stepY;
                    if (stepX == 0 && stepY == 0) {
                        int targetX = GameEngine.camTarget.posX;
                        this.screenX = 480 - (((int) (-GameEngine.camTarget.posY * 10082L + 8192L >> 14) + 8192 >> 14)
                                - GameEngine.cameraY) + 5;
                        int targetWorldX = GameEngine.camTarget.posX;
                        int targetWorldY = GameEngine.camTarget.posY;
                        this.screenY = ((int) (targetWorldX * 10082L + 8192L >> 14) + 8192 >> 14) - 54 + 10;
                        this.animState = 1;
                    }
                    break;
                }
                case 1: {
                    // Until goalReached, camTarget is moved by the same screen step, turned back
                    // into world units by inverting the projection through
                    // ScreenMetrics.pixelToWorld.
                    if (!GameEngine.goalReached) {
                        int x = GameEngine.camTarget.posX;
                        int stepX = (480 - (((int) (-GameEngine.camTarget.posY * 10082L + 8192L >> 14) + 8192 >> 14)
                                - GameEngine.cameraY) + 5 - this.screenX) / 3;
                        int worldX = GameEngine.camTarget.posX;
                        int worldY = GameEngine.camTarget.posY;
                        int stepY = (((int) (worldX * 10082L + 8192L >> 14) + 8192 >> 14) - 54 + 10 - this.screenY) / 3;
                        Actor camera = GameEngine.camTarget;
                        int currentScreenX = GameEngine.camTarget.screenX;
                        int newScreenY = GameEngine.camTarget.screenY + stepY;
                        int newWorldX = (int) ((long) ScreenMetrics.pixelToWorld * (newScreenY + 54 - 10 << 14) + 8192L >> 14);
                        int newScreenX = GameEngine.camTarget.screenX + stepX;
                        int currentScreenY = GameEngine.camTarget.screenY;
                        camera.setPosition(newWorldX, (int) ((long) ScreenMetrics.pixelToWorld
                                * (newScreenX - 480 - GameEngine.cameraY - 5 << 14) + 8192L >> 14));
                        if (GameEngine.camTarget != null) {
                            // With no easing left, camTarget moves toward its goal by at most
                            // 32768 * deltaMs per update (524288 for deltaMs 16) and snaps onto
                            // the goal within that range, setting goalReached.
                            if (stepX == 0 && stepY == 0) {
                                int dx = GameEngine.camTarget.goal[0] - GameEngine.camTarget.posX;
                                int dy = GameEngine.camTarget.goal[1] - GameEngine.camTarget.posY;
                                int dist = GameEngine.magnitude(dx, dy);
                                int maxMove = 32768 * GameEngine.deltaMs;
                                if (dist <= maxMove) {
                                    GameEngine.camTarget.setPosition(GameEngine.camTarget.goal[0], GameEngine.camTarget.goal[1]);
                                    GameEngine.goalReached = true;
                                } else {
                                    // scale is maxMove / dist in Q14, so the move along (dx, dy)
                                    // has length maxMove.
                                    int scale = (int) (((long) maxMove << 14 << 1) / dist + 1L) >> 1;
                                    GameEngine.camTarget.translate((int) ((long) dx * scale + 8192L >> 14),
                                            (int) ((long) scale * dy + 8192L >> 14));
                                }
                            }
                            int targetX = GameEngine.camTarget.posX;
                            this.screenX = 480 - (((int) (-GameEngine.camTarget.posY * 10082L + 8192L >> 14) + 8192 >> 14)
                                    - GameEngine.cameraY) + 5;
                            int targetWorldX = GameEngine.camTarget.posX;
                            int targetWorldY = GameEngine.camTarget.posY;
                            this.screenY = ((int) (targetWorldX * 10082L + 8192L >> 14) + 8192 >> 14) - 54 + 10;
                        }
                        break;
                    }
                    // After the goal is reached the marker simply tracks camTarget.
                    int x = GameEngine.camTarget.posX;
                    this.screenX = 480 - (((int) (-GameEngine.camTarget.posY * 10082L + 8192L >> 14) + 8192 >> 14)
                            - GameEngine.cameraY) + 5;
                    int worldX = GameEngine.camTarget.posX;
                    int worldY = GameEngine.camTarget.posY;
                    this.screenY = ((int) (worldX * 10082L + 8192L >> 14) + 8192 >> 14) - 54 + 10;
                    break;
                }
                default:
                    break;
            }
        } else if (this.type == 512) {
            // Scroll-offset state machine: 3 grows by 49152 per update, 5 jumps to scrollRange *
            // 20 + scrollBase, and 10 charges the penalty and moves to 11.
            switch (this.animState) {
                case 3:
                    GameEngine.scrollOffset += 49152;
                    break;
                case 4:
                    // Drains 1.5 times (scrollRange * 20 + scrollBase) per 150 ms of deltaMs,
                    // never below ballRadius.
                    if ((GameEngine.scrollOffset -= (int) ((GameEngine.scrollRange * 20 + GameConstants.scrollBase) * 24576L
                            + 8192L >> 14) * GameEngine.deltaMs / 150) < GameConstants.ballRadius) {
                        GameEngine.scrollOffset = GameConstants.ballRadius;
                    }
                    break;
                case 5:
                    GameEngine.scrollOffset = GameEngine.scrollRange * 20 + GameConstants.scrollBase;
                    break;
                // Falls at scrollSpeed per second; reaching the ballRadius floor switches to state
                // 9.
                case 8:
                    if ((GameEngine.scrollOffset -= GameEngine.deltaMs * GameConstants.scrollSpeed / 1000)
                            < GameConstants.ballRadius) {
                        GameEngine.scrollOffset = GameConstants.ballRadius;
                        this.animState = 9;
                    }
                    break;
                // Rises at scrollSpeed per second up to 1.5 times the base span; while at the top,
                // delay counts down by deltaMs, System.gc runs on the update where delay equals
                // exactly 350, and a used-up delay returns to state 4.
                case 9:
                    if ((GameEngine.scrollOffset += GameEngine.deltaMs * GameConstants.scrollSpeed / 1000)
                            >= (int) ((GameEngine.scrollRange * 20 + GameConstants.scrollBase) * 24576L + 8192L >> 14)) {
                        if (this.delay == 350) {
                            System.gc();
                        }
                        this.delay -= GameEngine.deltaMs;
                        GameEngine.scrollOffset = (int) ((GameEngine.scrollRange * 20 + GameConstants.scrollBase) * 24576L
                                + 8192L >> 14);
                        if (this.delay <= 0) {
                            this.animState = 4;
                        }
                    }
                    break;
                case 10:
                    GameEngine.lives -= GameEngine.penalty;
                    GameEngine.combo = 0;
                    this.animState = 11;
                    break;
                default:
                    break;
            }

            // Outside states 10 and 11 the marker sits at -scrollOffset along the unit direction
            // (cos heading, cos(headingTarget - heading)) from the player and is projected like a
            // ball.
            if (this.animState != 10 && this.animState != 11) {
                int cos = GameEngine.cosOf(GameEngine.heading);
                int heading = GameEngine.heading;
                int dir[] = FixedMath.makeVector(cos, GameEngine.cosOf(GameEngine.headingTarget - heading));
                FixedMath.normalizeVector(dir);
                FixedMath.scaleVector(dir, -GameEngine.scrollOffset);
                int x = GameEngine.player.posX;
                this.screenX = 480 - (((int) (-(GameEngine.player.posY + dir[1]) * 10082L + 8192L >> 14) + 8192 >> 14)
                        - GameEngine.cameraY) + 5;
                int playerX = GameEngine.player.posX;
                int worldX = dir[0] + playerX;
                int worldY = GameEngine.player.posY;
                this.screenY = ((int) (worldX * 10082L + 8192L >> 14) + 8192 >> 14) - 54 + 10;
            }
        }
    }

    final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    /**
     * Releases the rest of this list recursively through next, then the ghost and the body in
     * target2 with its own list, and drops this actor's vectors and links; the recursion depth
     * grows with the list length.
     */
    final void release() {
        if (this.next != null) {
            this.next.release();
            this.next = null;
        }
        if (this.ghost != null) {
            this.ghost.release();
            this.ghost = null;
        }

        this.engine = null;
        this.force = null;
        this.velocity = null;
        this.impulse = null;

        if (this.target2 != null) {
            this.target2.release();
            this.target2 = null;
        }
        this.goal = null;
        this.bounds = null;
        this.anchor = null;
        this.motion = null;
    }

    final void translate(int x, int y) {
        this.posX += x;
        this.posY += y;
    }

}
