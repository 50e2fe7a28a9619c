/*
 * Simulates a table of round movers in fixed point with 14 fractional bits (16384 is 1.0), where
 * the constructor files each object into a static singly linked list chosen by its kind: balls,
 * pockets, buildings, pickups, markers and posts. simulate repeatedly asks findCollision for the
 * earliest contacts, which it keeps sorted in pathTimes and pathPairs through insertSorted. It
 * then moves every object to that time with think, which sets the step offset and spin, and
 * integrate, which applies the move and friction. Each contact is dispatched by the second
 * object's kind to collide, attachTo, dampCollision, pushBack or resolveOverlap. Static state
 * (collideA/collideB, activeMask, activeCount, stepsLeft) carries the queue between iterations, so
 * resetScan must run before each new simulation. update turns world positions into screen pixels
 * and animates balls held in a pocket and the cue.
 */
package com.solsatra.android.GAND.GloftMPL3.S400x240;

import com.solsatra.android.wrapper.AndroidWrapper;
import java.io.InputStream;
import java.lang.reflect.Array;

final class GameObject
{
  /**
   * One bit per list position is ORed in by findCollision: the first object gets bit 2, the next
   * bit 4, and so on. The bit is set while the object is moving, timed, or placed but not yet
   * done. Nothing in this class clears it.
   */
  static int blockFlags;
  /**
   * Balls (kind 1), newest first; each one owns a twin on snapshotHead through its copy field.
   */
  static GameObject activeHead;
  static GameObject snapshotHead;
  /**
   * Objects of kind 8, newest first.
   */
  static GameObject buildingHead;
  /**
   * Pockets (kind 2). findCollision and canMove test against them with timeToReach, and
   * chooseTarget picks the nearest one.
   */
  static GameObject targetHead;
  /**
   * Posts (kind 1024), tested with timeToPass and answered with resolveOverlap.
   */
  static GameObject wallHead;
  /**
   * Mover of the earliest contact found so far; the response is applied to it.
   */
  static GameObject collideA;
  /**
   * Other party of that contact; its kind selects the response in advance and simulate.
   */
  static GameObject collideB;
  private static GameObject pickupHead;
  /**
   * A 24-bit filter rebuilt for each moving object: bits 0..11 enable wall segment groups and bits
   * 12..23 enable the corner objects.
   */
  private static int collideMask;
  /**
   * -1 means every object is scanned. After a contact is resolved from the queue it holds only the
   * layer bits of the two objects involved, so only they are rescanned.
   */
  private static int activeMask;
  /**
   * Number of valid entries in pathTimes/pathPairs, from 0 to 7.
   */
  private static int activeCount;
  /**
   * -1 until the queue first overflows. insertSorted then sets it to 7, and simulate counts it
   * down before forcing a full rescan.
   */
  private static int stepsLeft;
  /**
   * Rest value of heading that ends the launched pocket stage in update.
   */
  private static int cruiseSpeed = TileMap.CONTACT_RADIUS;
  private static int gridSize = 4096;
  private static int halfGrid = 8192;
  private static int turnRate = 5461;
  private static int maxForce = 2457600;
  private static int pushLimit = 245760;
  /**
   * Lateral limit used when a launched ball is clamped toward the aim line inside a pocket.
   */
  private static int boundsLimit = 262144 - TileMap.HALF_COLLISION_RADIUS;
  /**
   * Passed as the contact partner when a homing ball leaves the table. The kind-128 constructor
   * also pushes each new marker onto this field, so it refers to the newest one.
   */
  private static GameObject stopMarker = new GameObject(128);
  /**
   * Passed as the contact partner when a homing ball lands back on the table and its speed is
   * halved.
   */
  private static GameObject slowMarker = new GameObject(256);
  /**
   * Sorted contact times for the queue, ascending; an unused slot holds Integer.MAX_VALUE after a
   * compaction.
   */
  private static int[] pathTimes = new int[7];
  /**
   * Contact pairs matching pathTimes by index: [i][0] is the mover and [i][1] the other object.
   */
  private static GameObject[][] pathPairs = (GameObject[][])Array.newInstance(GameObject.class, new int[] { 7, 2 });
  /**
   * Cushion segments, each running from boundsMin to boundsMax, with the unit normal stored in
   * goal.
   */
  static GameObject[] wallObjects = new GameObject[24];
  static GameObject[] emptyList = new GameObject[0];
  static GameObject[] emptyList2 = new GameObject[0];
  /**
   * Corner circles tested as obstacles; the positions of the first six also serve as thresholds
   * when collideMask is narrowed.
   */
  static GameObject[] cornerObjects = new GameObject[12];
  /**
   * Link in whichever static list the constructor chose; copies are linked by the kind-1 branch.
   */
  GameObject next;
  GameObject parent;
  /**
   * Snapshot twin of a live ball, kept current by syncCopies. It is null on the twin itself, which
   * think uses to tell the two apart.
   */
  GameObject copy;
  Animation sprite;
  int level;
  int maxSpeed;
  /**
   * Orientation of the ball, multiplied each step by a rotation built from the distance rolled.
   */
  Quaternion body;
  /**
   * For a ball, a unit direction in Q14 whose magnitude sits in speed. Collision code briefly
   * multiplies it by speed and then divides it back down.
   */
  int[] velocity;
  /**
   * Displacement for the current step, written by think and added to the position by integrate.
   */
  int[] offset;
  /**
   * Extra velocity that decays toward zero at BASE_SPEED per unit of time in integrate.
   */
  int[] push;
  int[] boundsMin;
  int[] boundsMax;
  /**
   * In-pocket velocity components, seeded by attachTo and advanced by update.
   */
  private int velX;
  private int velY;
  /**
   * Pocket-stage value driven by accel in update. While negative, the ball is pulled toward the
   * pocket centre; reaching cruiseSpeed ends the launch.
   */
  int heading;
  private int accel;
  /**
   * For wall segments, the unit normal; for kind 8, the normal used by dampCollision.
   */
  int[] goal;
  /**
   * Object a ball homes toward while its timer runs, chosen by chooseTarget.
   */
  GameObject target;
  private boolean frozen;
  public int lastX;
  public int lastY;
  public int lastZ;
  public boolean launched;
  /**
   * Set after each integrate so that findCollision calls think again to recompute the offset.
   */
  boolean needsUpdate;
  boolean flagF;
  boolean flagM;
  boolean hasBoost;
  boolean hasShield;
  int kind;
  int posX;
  int posY;
  int depth;
  /**
   * Pocketed or removed; placed balls are skipped as movers and as obstacles.
   */
  boolean placed;
  /**
   * Homing countdown. While it is positive the ball moves at a third of its speed and is neither
   * tested as a mover nor as an obstacle.
   */
  int timer;
  int timerHalf;
  int rotation;
  /**
   * Pocket the ball is held in, used as the origin for the in-pocket animation.
   */
  GameObject anchor;
  boolean done;
  boolean dying;
  int speed;
  int state;
  int phase;
  int screenY;
  int screenX;
  int category;
  boolean selected;
  /**
   * Layer number: its bit goes into activeMask, and the values 25 and 27 bound the pocket and post
   * scans.
   */
  int layer;
  boolean alive = true;

  static
  {
    int value = TileMap.FADE_STEP;
  }

  /**
   * Registers the new object in the list for its kind. For a ball it also builds the vectors and a
   * snapshot twin that is linked onto snapshotHead.
   */
  GameObject(int kind)
  {
    this.kind = kind;
    switch (this.kind)
    {
    case 1:
      this.body = Quaternion.random();
      this.velocity = Vec2Math.makeVector(0, 0);
      this.offset = new int[2];
      this.push = new int[2];
      this.boundsMin = new int[2];
      this.boundsMax = new int[2];
      // depth is one more than the current head's, so it grows with creation order.
      if (activeHead != null)
        this.depth = (activeHead.depth + 1);
      else
        this.depth = 0;
      this.next = activeHead;
      activeHead = this;
      // The private copy constructor links into no list, so the twin is pushed onto snapshotHead
      // here by hand.
      this.copy = new GameObject(this);
      this.copy.next = snapshotHead;
      snapshotHead = this.copy;
      this.maxSpeed = 1605632;
      this.heading = (-TileMap.HALF_COLLISION_RADIUS);
      break;
    case 2:
      this.boundsMin = new int[2];
      this.next = targetHead;
      targetHead = this;
      break;
    case 8:
      this.boundsMin = new int[2];
      this.boundsMax = new int[2];
      this.goal = new int[2];
      this.velocity = Vec2Math.makeVector(0, 0);
      this.next = buildingHead;
      buildingHead = this;
      break;
    case 16:
      this.next = pickupHead;
      pickupHead = this;
      break;
    case 128:
      this.next = stopMarker;
      stopMarker = this;
      break;
    case 512:
      this.boundsMin = new int[2];
      this.boundsMax = new int[2];
      break;
    case 1024:
      this.posX = 0;
      this.posY = 0;
      this.next = wallHead;
      wallHead = this;
      break;
    case 2048:
      this.boundsMin = new int[2];
      break;
    default:
      break;
    }
    // category is still 0 at this point for a fresh object, so layer starts at 0 until a caller
    // sets it.
    this.layer = this.category;
  }

  /**
   * Copies the source, deep-copying body and each vector that is not null. The parent and anchor
   * references are shared, and the copy joins no list.
   */
  private GameObject(GameObject source)
  {
    this.state = source.state;
    this.phase = source.phase;
    this.screenY = source.screenY;
    this.screenX = source.screenX;
    this.parent = source.parent;
    this.done = source.done;
    if (source.body != null)
      this.body = new Quaternion(source.body);
    this.depth = source.depth;
    this.kind = source.kind;
    this.posX = source.posX;
    this.posY = source.posY;
    this.placed = source.placed;
    this.timer = source.timer;
    this.timerHalf = source.timerHalf;
    this.rotation = source.rotation;
    this.anchor = source.anchor;
    this.frozen = source.frozen;
    this.level = source.level;
    this.hasBoost = source.hasBoost;
    this.hasShield = source.hasShield;
    this.speed = source.speed;
    if (source.velocity != null)
      this.velocity = Vec2Math.cloneVector(source.velocity);
    if (source.offset != null)
      this.offset = Vec2Math.cloneVector(source.offset);
    if (source.push != null)
      this.push = Vec2Math.cloneVector(source.push);
    if (source.boundsMin != null)
      this.boundsMin = Vec2Math.cloneVector(source.boundsMin);
    if (source.boundsMax != null)
      this.boundsMax = Vec2Math.cloneVector(source.boundsMax);
    if (source.goal != null)
      this.goal = Vec2Math.cloneVector(source.goal);
  }

  /**
   * Returns the time within duration at which mover and other come within CONTACT_RADIUS, or
   * Integer.MAX_VALUE if they never do. Fixed point uses 14 fractional bits throughout. With
   * duration 0 it only tests present overlap and returns 0 for touching.
   */
  static int timeToIntercept(int duration, GameObject mover, GameObject other)
  {
    int[] delta = new int[2];
    delta[0] = (other.posX - mover.posX);
    delta[1] = (other.posY - mover.posY);
    int distSq = Vec2Math.lengthSquared(delta);
    if (duration == 0)
    {
      if (distSq < TileMap.VIEW_DISTANCE)
        return 0;
    }
    else
    {
      int[] relative = new int[2];
      relative[0] = mover.offset[0];
      relative[1] = mover.offset[1];
      Vec2Math.subtractVector(relative, other.offset);
      int relativeSq = Vec2Math.lengthSquared(relative);
      // Only relative motion that points toward the other object can produce a contact.
      if (Vec2Math.dotProduct(relative, delta) > 0)
      {
        int[] dir = new int[2];
        dir[0] = relative[0];
        dir[1] = relative[1];
        // relative is the difference of the two step offsets, so its length is how far the pair
        // closes during duration.
        int relativeLen = Vec2Math.sqrt(relativeSq);
        if (relativeLen != 0)
        {
          Vec2Math.divideVector(dir, relativeLen);
          int along = Vec2Math.dotProduct(dir, delta);
          if (along > 0)
          {
            // Squared distance from the other centre to the line of relative motion, found as
            // distSq minus the squared projection.
            int perpSq = distSq - (int)((long)along * along >> 14);
            if (perpSq <= TileMap.VIEW_DISTANCE)
            {
              // reach is the distance along the path to the first point at contact range; a chord
              // half-length is subtracted from the closest approach.
              int reach = along - Vec2Math.sqrt(TileMap.VIEW_DISTANCE - perpSq);
              if (reach <= relativeLen)
              {
                // reach/relativeLen in Q14, times duration. For example, reach = relativeLen/2
                // gives 8192, so time = duration/2.
                int time = (int)(((long)reach << 28) / relativeLen >> 14) * duration >> 14;
                // A negative reach means the pair already overlaps, and this is reported as time
                // 1, not as a negative time.
                if (time < 0)
                  time = 1;
                return time;
              }
            }
          }
        }
      }
    }
    return 2147483647;
  }

  /**
   * Resolves at most one contact within duration and returns the time left over. A negative result
   * means nothing was hit, and every object was moved through the whole duration.
   */
  static int advance(GameObject head, int duration, boolean unused)
  {
    // Non-queue search: returns as soon as a time-0 contact is seen.
    int hitTime = findCollision(head, duration, true, true, false);
    int rest = duration - hitTime;
    if (rest < 0)
    {
      for (GameObject obj = head; obj != null; obj = obj.next)
      {
        // rest + hitTime equals duration. Offsets were already computed for duration by think
        // inside findCollision, so only integrate is called.
        obj.integrate(rest + hitTime);
        obj.needsUpdate = true;
      }
    }
    else
    {
      for (GameObject obj = head; obj != null; obj = obj.next)
      {
        // Offsets are recomputed for the shorter hitTime before moving, because findCollision left
        // them sized for the full duration.
        obj.think(hitTime);
        obj.integrate(hitTime);
        obj.needsUpdate = true;
      }
      // The second object's kind picks the response: 1 ball, 2 pocket, 8/32/64 cushion edge, 16
      // bumper, 1024 post.
      GameEngine2.resolveContact(collideA, collideB);
      switch (collideB.kind)
      {
      case 1:
        collide(collideA, collideB);
        break;
      case 2:
        attachTo(collideA, collideB);
        break;
      case 8:
        dampCollision(collideA, collideB);
        break;
      case 16:
        pushBack(collideA, collideB);
        break;
      case 32:
        dampCollision(collideA, collideB);
        break;
      case 64:
        dampCollision(collideA, collideB);
        break;
      case 1024:
        resolveOverlap(collideA, collideB);
        break;
      default:
        break;
      }
    }
    return rest;
  }

  /**
   * Returns the earliest contact time within duration, with the pair in collideA/collideB. refresh
   * recomputes offsets flagged by needsUpdate. checkStatic also tests pockets, posts, corners and
   * cushions when a ball contact was already found. queue feeds each object's earliest contact
   * into the sorted queue.
   */
  static int findCollision(GameObject head, int duration, boolean refresh, boolean checkStatic, boolean queue)
  {
    int best = 2147483647;
    int bit = 1;
    GameObject obj = head;
    while (obj != null)
    {
      // Bit for this list position, used for blockFlags.
      bit <<= 1;
      if ((refresh) && (obj.needsUpdate))
      {
        obj.think(duration);
        obj.needsUpdate = false;
      }
      int current;
      // In queue mode, the previous object's best pair goes into the queue and the search
      // restarts, so each mover contributes only its earliest contact.
      if ((queue) && (best != 2147483647))
      {
        insertSorted(best, collideA, collideB);
        current = 2147483647;
      }
      else
      {
        current = best;
      }
      // After a queued contact, only objects whose layer bit is in activeMask are scanned again.
      if ((!queue) || ((activeMask & 1 << obj.layer) != 0))
      {
        if (obj.placed)
        {
          if (!obj.done)
            blockFlags |= bit;
        }
        else if (obj.timer > 0)
        {
          blockFlags |= bit;
        }
        else
        {
          boolean moving = (obj.speed != 0) || (obj.push[0] != 0) || (obj.push[1] != 0);
          if (moving)
            blockFlags |= bit;
          // Swept box covering the start and end of this step, whatever the sign of each offset.
          int maxX = obj.offset[0] > 0 ? obj.posX + obj.offset[0] : obj.posX;
          int minX = obj.offset[0] > 0 ? obj.posX : obj.posX + obj.offset[0];
          int maxY = obj.offset[1] > 0 ? obj.posY + obj.offset[1] : obj.posY;
          int minY = obj.offset[1] > 0 ? obj.posY : obj.posY + obj.offset[1];
          // With a narrowed mask the scan starts at head, so the rescanned object meets objects
          // before it too. Otherwise only later objects are tried, since earlier ones already
          // tested this pair.
          GameObject other = ((queue) && (activeMask != -1)) ? head : obj.next;
          for (; other != null; other = other.next)
          {
            // When both objects are being rescanned, the pair is tested only from the one with the
            // higher layer.
            if ((queue) && (activeMask != -1) && (obj.layer <= other.layer) && ((activeMask & 1 << other.layer) != 0))
              continue;
            if ((refresh) && (other.needsUpdate))
            {
              other.think(duration);
              other.needsUpdate = false;
            }
            if ((other.placed) || (other == obj) || (other.timer > 0))
              continue;
            // Two objects that are both still cannot meet.
            if ((other.speed == 0) && (other.push[0] == 0) && (other.push[1] == 0) && (!moving))
              continue;
            int otherMaxX = other.offset[0] > 0 ? other.posX + other.offset[0] : other.posX;
            int otherMinX = other.offset[0] > 0 ? other.posX : other.posX + other.offset[0];
            int otherMaxY = other.offset[1] > 0 ? other.posY + other.offset[1] : other.posY;
            int otherMinY = other.offset[1] > 0 ? other.posY : other.posY + other.offset[1];
            // Boxes expanded by HALF_COLLISION_RADIUS on each side must overlap before the exact
            // test runs.
            if ((TileMap.HALF_COLLISION_RADIUS + maxX < otherMinX - TileMap.HALF_COLLISION_RADIUS) || (otherMaxX + TileMap.HALF_COLLISION_RADIUS < minX - TileMap.HALF_COLLISION_RADIUS) || (TileMap.HALF_COLLISION_RADIUS + maxY < otherMinY - TileMap.HALF_COLLISION_RADIUS) || (TileMap.HALF_COLLISION_RADIUS + otherMaxY < minY - TileMap.HALF_COLLISION_RADIUS))
              continue;
            int time = timeToIntercept(duration, obj, other);
            if (time == 2147483647)
              continue;
            if (time < current)
            {
              collideA = obj;
              collideB = other;
              current = time;
            }
            // Nothing can come earlier than 0, so the non-queue search stops here.
            if ((current == 0) && (!queue))
              return current;
          }
          // Once a mover finds no ball contact, static obstacles are tested. The flag is the
          // parameter itself, so it stays on for the rest of the objects.
          if (current == 2147483647)
            checkStatic = true;
          if ((moving) && (checkStatic))
          {
            // Pockets are scanned only while their layer is 25, so the loop stops at the first
            // list entry with another layer.
            for (GameObject pocket = targetHead; (pocket != null) && (pocket.layer == 25); pocket = pocket.next)
            {
              if ((TileMap.HALF_COLLISION_RADIUS + maxX < pocket.posX - 294912) || (pocket.posX + 294912 < minX - TileMap.HALF_COLLISION_RADIUS) || (TileMap.HALF_COLLISION_RADIUS + maxY < pocket.posY - 294912) || (pocket.posY + 294912 < minY - TileMap.HALF_COLLISION_RADIUS))
                continue;
              int time = timeToReach(duration, obj, pocket);
              if (time == 2147483647)
                continue;
              if (time < current)
              {
                collideA = obj;
                collideB = pocket;
                current = time;
              }
              if ((current == 0) && (!queue))
                return current;
            }
            // Posts are scanned only while their layer is 27.
            for (GameObject wall = wallHead; (wall != null) && (wall.layer == 27); wall = wall.next)
            {
              int time = timeToPass(duration, obj, wall);
              if (time == 2147483647)
                continue;
              if (time < current)
              {
                collideA = obj;
                collideB = wall;
                current = time;
              }
              if ((current == 0) && (!queue))
                return current;
            }
            // Starts with all 24 bits and clears the cushion groups and corners that the direction
            // of travel and position against the corner reference positions rule out.
            collideMask = 16777215;
            int right = obj.posX + TileMap.HALF_COLLISION_RADIUS;
            int left = obj.posX - TileMap.HALF_COLLISION_RADIUS;
            int top = obj.posY + TileMap.HALF_COLLISION_RADIUS;
            int bottom = obj.posY - TileMap.HALF_COLLISION_RADIUS;
            if (obj.velocity[0] < 0)
            {
              if (right < cornerObjects[1].posX)
                collideMask &= 16260728;
              else
                collideMask &= 16776831;
            }
            else if (left > cornerObjects[0].posX)
              collideMask &= 517063;
            else
              collideMask &= 16774143;
            if (obj.velocity[1] < 0)
            {
              if (top < cornerObjects[4].posY)
                collideMask &= 0x1e070c;
              else if (top < cornerObjects[3].posY)
                collideMask &= 0x3f071e;
              else if (top < cornerObjects[2].posY)
                collideMask &= 0x7f8f9e;
              else
                collideMask &= 0xffffbf;
            }
            else if (bottom > cornerObjects[3].posY)
              collideMask &= 0x8078e1;
            else if (bottom > cornerObjects[4].posY)
              collideMask &= 0xc0f8f3;
            else if (bottom > cornerObjects[5].posY)
              collideMask &= 0xe1fdf3;
            else
              collideMask &= 0xfffdff;
            // corners use mask bits 12..23
            for (int index = 0, maskBit = 12; index < 12; index++, maskBit++)
            {
              if ((collideMask & 1 << maskBit) == 0)
                continue;
              GameObject corner = cornerObjects[index];
              int[] from = new int[2];
              int[] toCorner = new int[2];
              from[0] = obj.posX;
              from[1] = obj.posY;
              toCorner[0] = corner.posX;
              toCorner[1] = corner.posY;
              int[] step = obj.offset;
              int cornerRadius = TileMap.HALF_COLLISION_RADIUS;
              int cornerRadiusSq = TileMap.QUARTER_VIEW_DISTANCE;
              Vec2Math.subtractVector(toCorner, from);
              int stepSq = Vec2Math.lengthSquared(step);
              int distSq = Vec2Math.lengthSquared(toCorner);
              int time;
              // If the corner is further than the step plus the radius (compared squared), it
              // cannot be reached this step.
              if (distSq - cornerRadiusSq > stepSq)
              {
                time = 2147483647;
              }
              else
              {
                int[] dir = { step[0], step[1] };
                int stepLen = Vec2Math.sqrt(stepSq);
                if (stepLen != 0)
                  Vec2Math.divideVector(dir, stepLen);
                int along = Vec2Math.dotProduct(dir, toCorner);
                if ((along < 0) || (stepLen == 0))
                {
                  time = 2147483647;
                }
                else
                {
                  int perpSq = distSq - (int)((long)along * along >> 14);
                  if (perpSq > cornerRadiusSq)
                  {
                    time = 2147483647;
                  }
                  else
                  {
                    int reach = along - Vec2Math.sqrt(cornerRadiusSq - perpSq);
                    if (reach > stepLen)
                    {
                      time = 2147483647;
                    }
                    else
                    {
                      time = (int)(((long)reach << 28) / stepLen >> 14) * duration >> 14;
                      if (time < 0)
                        time = 1;
                    }
                  }
                }
              }
              if (time == 2147483647)
                continue;
              if (time < current)
              {
                collideA = obj;
                collideB = corner;
                current = time;
              }
              if ((current == 0) && (!queue))
                return current;
            }
            // wall segments come in groups of three for the first mask bits, one each afterwards
            int group = -1;
            for (int index = 0; index < 24; index++)
            {
              if ((group >= 6) || (index % 3 == 0))
                group++;
              if ((collideMask & 1 << group) == 0)
                continue;
              GameObject segment = wallObjects[index];
              int segMaxX = segment.boundsMin[0] > segment.boundsMax[0] ? segment.boundsMin[0] : segment.boundsMax[0];
              int segMinX = segment.boundsMin[0] > segment.boundsMax[0] ? segment.boundsMax[0] : segment.boundsMin[0];
              int segMaxY = segment.boundsMin[1] > segment.boundsMax[1] ? segment.boundsMin[1] : segment.boundsMax[1];
              int segMinY = segment.boundsMin[1] > segment.boundsMax[1] ? segment.boundsMax[1] : segment.boundsMin[1];
              // Box test of the swept object against the segment's extent.
              if ((TileMap.HALF_COLLISION_RADIUS + maxX < segMinX) || (segMaxX < minX - TileMap.HALF_COLLISION_RADIUS) || (TileMap.HALF_COLLISION_RADIUS + maxY < segMinY) || (segMaxY < minY - TileMap.HALF_COLLISION_RADIUS))
                continue;
              int[] start = segment.boundsMin;
              int[] end = segment.boundsMax;
              int[] normalSource = segment.goal;
              int time = 2147483647;
              int[] normal = { normalSource[0], normalSource[1] };
              int[] step = { obj.offset[0], obj.offset[1] };
              // Component of the step along the segment normal; only motion with a positive
              // component is tested.
              int approach = Vec2Math.dotProduct(normal, step);
              if (approach > 0)
              {
                int[] rel = { start[0] - obj.posX, start[1] - obj.posY };
                // Distance from the centre to the segment's line along the normal, less the
                // object's half radius.
                int gap = Vec2Math.dotProduct(normal, rel) - TileMap.HALF_COLLISION_RADIUS;
                if (approach >= gap)
                {
                  // Fraction of the step at which the gap closes, as gap/approach in Q14.
                  int fraction = (int)(((long)gap << 28) / approach >> 14);
                  if (fraction < 0)
                  {
                    // A negative gap means the object already overlaps the line. It counts as a
                    // hit at time 1 only when the two endpoints lie on opposite sides of the
                    // normal through the centre.
                    if (gap < 0)
                    {
                      int startSide = Vec2Math.crossProduct(normal, rel);
                      rel[0] = end[0] - obj.posX;
                      rel[1] = end[1] - obj.posY;
                      if ((int)((long)Vec2Math.crossProduct(normal, rel) * startSide + 8192L >> 14) < 0)
                        time = 1;
                    }
                  }
                  else
                  {
                    // Moves to the contact point and checks that its position along the segment,
                    // measured from start, lies between 0 and the segment length.
                    Vec2Math.scaleVector(step, fraction);
                    int[] hit = new int[2];
                    hit[0] = obj.posX + step[0];
                    hit[1] = step[1] + obj.posY;
                    rel[0] = start[0] - hit[0];
                    rel[1] = start[1] - hit[1];
                    int along = Vec2Math.crossProduct(normal, rel);
                    int segmentLen = GameEngine.hypotFixed(start[0] - end[0], start[1] - end[1]);
                    if ((along >= 0) && (along <= segmentLen))
                    {
                      // For example, fraction 4096 (a quarter) with duration 400 gives time 100.
                      time = duration * fraction >> 14;
                      if (time < 0)
                        time = 1;
                    }
                  }
                }
              }
              if (time == 2147483647)
                continue;
              if (time < current)
              {
                collideA = obj;
                collideB = segment;
                current = time;
              }
              if ((current == 0) && (!queue))
                return current;
            }
          }
        }
      }
      obj = obj.next;
      // In non-queue mode this carries the running minimum to the next object; in queue mode it
      // holds this object's own best.
      best = current;
    }
    if ((queue) && (best != 2147483647))
      insertSorted(best, collideA, collideB);
    return best;
  }

  /**
   * The class argument is ignored; the name goes straight to AndroidWrapper.openResource.
   */
  public static final InputStream getResourceAsStream(Class cls, String name)
  {
    return AndroidWrapper.openResource(name);
  }

  static void simulateActive(int duration)
  {
    simulate(activeHead, duration);
  }

  /**
   * Advances head's list through duration, resolving contacts in time order until no queued
   * contact falls inside the remaining time.
   */
  static void simulate(GameObject head, int duration)
  {
    resetScan();
    int elapsed = 0;
    while (elapsed < duration)
    {
      // Fills the queue with up to seven earliest contacts for the time still left.
      findCollision(head, duration - elapsed, true, true, true);
      int first = pathTimes[0];
      collideA = pathPairs[0][0];
      collideB = pathPairs[0][1];
      // pathTimes[0] is read only when the queue holds at least one entry.
      boolean hit = (activeCount > 0) && (first <= duration - elapsed);
      for (GameObject obj = head; obj != null; obj = obj.next)
      {
        if (hit)
        {
          obj.think(first);
          obj.integrate(first);
        }
        else
        {
          // No contact remains: everything moves through the remaining time and update runs for
          // display, then the loop ends.
          obj.integrate(duration - elapsed);
          obj.update();
        }
        obj.needsUpdate = true;
      }
      if (!hit)
        break;
      // Same dispatch by the second object's kind as in advance.
      GameEngine2.resolveContact(collideA, collideB);
      switch (collideB.kind)
      {
      case 1:
        collide(collideA, collideB);
        break;
      case 2:
        attachTo(collideA, collideB);
        break;
      case 8:
        dampCollision(collideA, collideB);
        break;
      case 16:
        pushBack(collideA, collideB);
        break;
      case 32:
        dampCollision(collideA, collideB);
        break;
      case 64:
        dampCollision(collideA, collideB);
        break;
      case 1024:
        resolveOverlap(collideA, collideB);
        break;
      default:
        break;
      }
      // While the queue has not overflowed, or its counter has not run out, the queue is kept.
      // Otherwise it is cleared and the next pass rescans everything.
      if ((stepsLeft == -1) || (--stepsLeft != 0))
      {
        // Only the resolved objects' layers are rescanned on the next pass. The second object is
        // included only when it is a ball, since other kinds do not move.
        activeMask = (1 << pathPairs[0][0].layer);
        if (pathPairs[0][1].kind == 1)
          activeMask |= 1 << pathPairs[0][1].layer;
        GameObject firstA = pathPairs[0][0];
        GameObject firstB = pathPairs[0][1];
        int count = activeCount;
        int src;
        int dst;
        // drop queued pairs that involve the objects just resolved
        for (dst = src = 0; dst < count; dst++)
        {
          src++;
          while ((src < count) && ((pathPairs[src][1] == firstA) || ((firstB.kind == 1) && ((pathPairs[src][0] == firstB) || (pathPairs[src][1] == firstB)))))
          {
            src++;
            activeCount -= 1;
          }
          if (src == count)
          {
            for (; dst < count; dst++)
              pathTimes[dst] = 2147483647;
            break;
          }
          pathTimes[dst] = (pathTimes[src] - first);
          pathPairs[dst][0] = pathPairs[src][0];
          pathPairs[dst][1] = pathPairs[src][1];
        }
        // Accounts for entry 0, which was consumed by this contact.
        activeCount -= 1;
        elapsed += first;
      }
      else
      {
        resetScan();
        elapsed += first;
      }
    }
  }

  /**
   * Post response: sets the ball at exactly the contact distance, then reflects its direction
   * about the normal from post to ball if it is moving inward.
   */
  static void resolveOverlap(GameObject mover, GameObject post)
  {
    nudgeApart(mover, post, 163840 + TileMap.HALF_COLLISION_RADIUS);
    int dx = mover.posX - post.posX;
    int dy = mover.posY - post.posY;
    int dist = GameEngine.hypotFixed(dx, dy);
    // The (x<<14<<1)/d + 1 >> 1 pattern is a rounded Q14 division; here it gives the unit normal.
    int nx = (int)(((long)dx << 14 << 1) / dist + 1L) >> 1;
    int ny = (int)(((long)dy << 14 << 1) / dist + 1L) >> 1;
    int along = (int)((long)mover.velocity[0] * nx + 8192L >> 14) + (int)((long)mover.velocity[1] * ny + 8192L >> 14);
    if (along <= 0)
    {
      int[] reflect = new int[2];
      int twice = along << 1;
      reflect[0] = (int)((long)nx * twice + 8192L >> 14);
      reflect[1] = (int)((long)twice * ny + 8192L >> 14);
      mover.velocity[0] -= reflect[0];
      mover.velocity[1] -= reflect[1];
      int len = GameEngine.hypotFixed(mover.velocity[0], mover.velocity[1]);
      mover.velocity[0] = (int)(((long)mover.velocity[0] << 14 << 1) / len + 1L) >> 1;
      mover.velocity[1] = (int)(((long)mover.velocity[1] << 14 << 1) / len + 1L) >> 1;
      // Speed is scaled by 1 + along·4915/16384. A head-on hit (along = -16384) keeps 11469/16384,
      // about 70%, while a grazing hit keeps nearly all its speed.
      mover.speed = (int)((long)mover.speed * (16384 - -(int)(along * 4915L + 8192L >> 14)) + 8192L >> 14);
    }
  }

  /**
   * Moves mover back or forth along its own velocity so that its distance to other becomes gap. It
   * solves the quadratic in time for that distance and keeps the new position only if it lowers
   * the error.
   */
  private static void nudgeApart(GameObject mover, GameObject other, int gap)
  {
    int error = GameEngine.hypotFixed(other.posX - mover.posX, other.posY - mover.posY) - gap;
    int gapSq = (int)((long)gap * gap + 8192L >> 14);
    // Errors of 2 units or less are left alone.
    if ((error < 0 ? -error : error) > 2)
    {
      long dx = other.posX - mover.posX;
      long dy = other.posY - mover.posY;
      long vx = (long)mover.velocity[0] * mover.speed + 8192L >> 14;
      long vy = (long)mover.velocity[1] * mover.speed + 8192L >> 14;
      long dxSq = dx * dx + 8192L >> 14;
      long dySq = dy * dy + 8192L >> 14;
      long vxSq = vx * vx + 8192L >> 14;
      long vySq = vy * vy + 8192L >> 14;
      long vSq = vxSq + vySq;
      // With near-zero speed there is no usable direction to move along.
      if (vSq > 2L)
      {
        long root = GameEngine.sqrtFixed((gapSq * vSq + 8192L >> 14) - (dxSq * vySq + 8192L >> 14)
            + 2L * (((vx * vy + 8192L >> 14) * dx + 8192L >> 14) * dy + 8192L >> 14)
            - (vxSq * dySq + 8192L >> 14));
        long proj = (dy * vy + 8192L >> 14) + (dx * vx + 8192L >> 14);
        long back1 = (root + proj << 14 << 1) / vSq + 1L >> 1;
        long back2 = (root - proj << 14 << 1) / vSq + 1L >> 1;
        // Of the two candidate times, the one with the smaller magnitude is used.
        if ((back2 < 0L ? -back2 : back2) >= (back1 < 0L ? -back1 : back1))
          back2 = back1;
        int newX = mover.posX - (int)(vx * back2 + 8192L >> 14);
        int newY = mover.posY - (int)(back2 * vy + 8192L >> 14);
        int newError = GameEngine.hypotFixed(other.posX - newX, other.posY - newY) - gap;
        if ((newError < 0 ? -newError : newError) < (error < 0 ? -error : error))
        {
          mover.posX = newX;
          mover.posY = newY;
        }
      }
    }
  }

  /**
   * True when obj already overlaps an unplaced snapshot ball or sits within reach of a post.
   * Because the snapshot list is used, it reflects state copied by syncCopies.
   */
  static boolean canMove(GameObject obj)
  {
    for (GameObject other = snapshotHead; other != null; other = other.next)
      if ((other != obj) && (!other.placed) && (timeToIntercept(0, obj, other) == 0))
        return true;
    for (GameObject other = targetHead; other != null; other = other.next)
      if (other != obj)
        timeToReach(0, obj, other);
    for (GameObject other = wallHead; other != null; other = other.next)
      if ((other != obj) && (timeToPass(0, obj, other) == 1))
        return true;
    return false;
  }

  /**
   * Sets offset to the motion over duration. While the homing timer runs, it also handles arrival
   * at the target and the end of the timer. Finally it rotates body to match the distance rolled.
   */
  private void think(int duration)
  {
    if (this.timer == 0)
    {
      // velocity·speed is scaled by duration/1024, matching dt in integrate.
      this.offset[0] = ((int)((long)this.velocity[0] * this.speed >> 14) * duration >> 10);
      this.offset[1] = ((int)((long)this.velocity[1] * this.speed >> 14) * duration >> 10);
    }
    else
    {
      this.offset[0] = ((int)((long)this.velocity[0] * this.speed >> 14) / 3 * duration >> 10);
      this.offset[1] = ((int)((long)this.velocity[1] * this.speed >> 14) / 3 * duration >> 10);
      // Arrival at the homing target within this step drops the ball into it at once.
      if ((this.target != null) && (timeToReach(duration, this, this.target) <= duration))
      {
        GameEngine2.resolveContact(this, this.target);
        attachTo(this, this.target);
        this.placed = true;
        this.timer = 0;
        this.target = null;
        return;
      }
      // Timer ran out: a ball with a target is dropped into it; otherwise it has to land back on
      // the table.
      if (this.timer <= duration)
      {
        if (this.target != null)
        {
          GameEngine2.resolveContact(this, this.target);
          attachTo(this, this.target);
          this.placed = true;
          this.timer = 0;
          this.target = null;
          return;
        }
        boolean free = true;
        // Overlapping a post or a ball keeps the timer at 1, so landing is tried again next step.
        for (GameObject wall = wallHead; wall != null; wall = wall.next)
          if (timeToPass(0, this, wall) == 1)
          {
            this.timer = 1;
            free = false;
            break;
          }
        GameObject other = activeHead;
        // A snapshot twin has no copy of its own, so it is checked against the snapshot list; a
        // live ball is checked against the live list.
        if (this.copy == null)
          other = snapshotHead;
        for (; other != null; other = other.next)
          if ((this != other) && (timeToIntercept(0, this, other) == 0))
          {
            this.timer = 1;
            free = false;
            break;
          }
        if (free)
        {
          this.timer = 0;
          this.timerHalf = 0;
          if (!GameEngine2.simulation)
            GameEngine2.sendEvent(17, 4);
          this.anchor = null;
          for (GameObject pocket = targetHead; pocket != null; pocket = pocket.next)
            if (timeToReach(this.timer, this, pocket) == 0)
            {
              GameEngine2.resolveContact(this, pocket);
              attachTo(this, pocket);
              this.placed = true;
              break;
            }
          // Landing outside these table limits stops the ball and marks it dying and done; a
          // landing inside halves its speed.
          if ((!this.placed) && ((this.posX - TileMap.HALF_COLLISION_RADIUS <= 2015232) || (this.posX + TileMap.HALF_COLLISION_RADIUS >= 6684672) || (-this.posY - TileMap.HALF_COLLISION_RADIUS <= 2015232) || (-this.posY + TileMap.HALF_COLLISION_RADIUS >= 11091968)))
          {
            this.speed = 0;
            GameEngine2.resolveContact(GameEngine2.cueBall, stopMarker);
            this.placed = true;
            this.dying = true;
            this.done = true;
          }
          else if (!this.placed)
          {
            GameEngine2.resolveContact(GameEngine2.cueBall, slowMarker);
            this.speed >>= 1;
          }
        }
      }
      else
      {
        this.timer -= duration;
      }
    }
    int rollX = -this.offset[0];
    int rollY = this.offset[1];
    // The rotation axis comes from the normalised roll vector, and the angle term is the rolled
    // length divided by 875007.
    int rollLen = GameEngine.hypotFixed(rollX, rollY);
    if (rollLen > 0)
    {
      // 2^29/len rounded then halved gives 1/len in Q14, so each component times this value is a
      // unit component.
      int inverse = (int)(536870912L / rollLen + 1L) >> 1;
      Quaternion spin = Quaternion.scaled((int)((long)rollX * inverse + 8192L >> 14), (int)((long)rollY * inverse + 8192L >> 14), 0,
          -((int)(((long)rollLen << 14 << 1) / 875007L + 1L) >> 1));
      spin.normalize();
      this.body.multiplyBy(spin);
    }
  }

  /**
   * Insertion sort into the seven-slot queue. For example, times [10,20,30] with 15 inserted
   * become [10,15,20,30].
   */
  private static void insertSorted(int time, GameObject first, GameObject second)
  {
    int i = activeCount - 1;
    // When full, the first overflow arms stepsLeft. A time not earlier than the last entry is
    // dropped; otherwise the last entry falls off.
    if (activeCount == 7)
    {
      if (stepsLeft == -1)
        stepsLeft = 7;
      if (time >= pathTimes[i])
        return;
      i--;
    }
    while ((i >= 0) && (time < pathTimes[i]))
    {
      pathTimes[(i + 1)] = pathTimes[i];
      pathPairs[(i + 1)][0] = pathPairs[i][0];
      pathPairs[(i + 1)][1] = pathPairs[i][1];
      i--;
    }
    i++;
    pathTimes[i] = time;
    pathPairs[i][0] = first;
    pathPairs[i][1] = second;
    if (activeCount < 7)
      activeCount += 1;
  }

  /**
   * Cushion response: reflects the motion about the edge normal, adds a sideways term from
   * rotation, then scales by a speed-retention factor. velocity ends as a unit direction again.
   */
  static void dampCollision(GameObject mover, GameObject edge)
  {
    if (mover.speed == 0)
      return;
    int[] side = new int[2];
    int[] normal = new int[2];
    // Turns the direction into a full velocity; motion aliases the same array, so every change
    // below lands in mover.velocity.
    Vec2Math.scaleVector(mover.velocity, mover.speed);
    int[] motion = mover.velocity;
    side[0] = edge.velocity[0];
    side[1] = edge.velocity[1];
    normal[0] = edge.goal[0];
    normal[1] = edge.goal[1];
    int along = Vec2Math.dotProduct(motion, normal);
    // along/speed is the cosine of the impact angle in Q14, times HALF_FRACTION. A grazing hit
    // therefore keeps almost all its speed.
    int loss = (int)((long)(int)(((long)along << 28) / mover.speed >> 14) * TileMap.HALF_FRACTION >> 14);
    int keep = Vec2Math.ONE_UNIT - loss;
    // Subtracting 2(v·n)n mirrors the velocity about the cushion line, given that n is a unit
    // vector.
    Vec2Math.scaleVector(normal, -(along << 1));
    Vec2Math.addVector(motion, normal);
    side[0] = motion[0];
    side[1] = motion[1];
    // The sideways term is perpendicular to the reflected motion and scaled by rotation; rotation
    // is then cleared so it acts only once.
    Vec2Math.rotate90(side);
    Vec2Math.scaleVector(side, mover.rotation);
    Vec2Math.addVector(motion, side);
    mover.rotation = 0;
    Vec2Math.scaleVector(motion, keep);
    mover.speed = Vec2Math.length(motion);
    if (mover.speed != 0)
      Vec2Math.divideVector(motion, mover.speed);
  }

  /**
   * Same test as canMove, but against the live balls on activeHead.
   */
  static boolean isOpenPath(GameObject obj)
  {
    for (GameObject other = activeHead; other != null; other = other.next)
      if ((other != obj) && (!other.placed) && (timeToIntercept(0, obj, other) == 0))
        return true;
    for (GameObject other = targetHead; other != null; other = other.next)
      if (other != obj)
        timeToReach(0, obj, other);
    for (GameObject other = wallHead; other != null; other = other.next)
      if ((other != obj) && (timeToPass(0, obj, other) == 1))
        return true;
    return false;
  }

  /**
   * Solves the quadratic with deceleration MIN_SPEED, with root = sqrt(s² + 2·decel·distance),
   * where the <<15>>14 doubles the product. It returns 0 when both roots are negative; otherwise
   * it takes the non-negative root, shifts it right by 8, and returns startSpeed plus decel times
   * it.
   */
  static int computeRange(int startSpeed, int distance)
  {
    int decel = TileMap.MIN_SPEED;
    int root = Vec2Math.sqrt((int)((long)startSpeed * startSpeed >> 14) + (int)((long)(int)((long)decel * distance >> 14) << 15 >> 14));
    int first = (int)(((long)(-startSpeed + root) << 28) / decel >> 14);
    int second = (int)(((long)(-startSpeed - root) << 28) / decel >> 14);
    if ((first < 0) && (second < 0))
      return 0;
    return (int)((long)((first >= 0 ? first : second) >> 8) * decel >> 14) + startSpeed;
  }

  /**
   * Pocket version of timeToIntercept: the pocket is still, so only the mover's offset is used,
   * and ROAD_LENGTH serves as the squared reach. With duration 0 it returns 0 for overlap.
   */
  private static int timeToReach(int duration, GameObject mover, GameObject pocket)
  {
    int[] delta = new int[2];
    delta[0] = (pocket.posX - mover.posX);
    delta[1] = (pocket.posY - mover.posY);
    int distSq = Vec2Math.lengthSquared(delta);
    if (duration == 0)
    {
      if (distSq < TileMap.ROAD_LENGTH)
        return 0;
    }
    else
    {
      int[] step = mover.offset;
      int stepSq = Vec2Math.lengthSquared(step);
      // If the pocket is further than the step plus the reach (compared squared), no contact is
      // possible.
      if (distSq - TileMap.ROAD_LENGTH <= stepSq)
      {
        int[] dir = new int[2];
        dir[0] = step[0];
        dir[1] = step[1];
        int stepLen = Vec2Math.sqrt(stepSq);
        if (stepLen != 0)
          Vec2Math.divideVector(dir, stepLen);
        int along = Vec2Math.dotProduct(dir, delta);
        if (along > 0)
        {
          int perpSq = distSq - (int)((long)along * along >> 14);
          if (perpSq <= TileMap.ROAD_LENGTH)
          {
            int reach = along - Vec2Math.sqrt(TileMap.ROAD_LENGTH - perpSq);
            if (reach <= stepLen)
            {
              int time = (int)(((long)reach << 28) / stepLen >> 14) * duration >> 14;
              if (time < 0)
                time = 1;
              return time;
            }
          }
        }
      }
    }
    return 2147483647;
  }

  /**
   * Copies live state into each ball's snapshot twin. Vectors are copied element by element into
   * the twin's own arrays, so the two never share them.
   */
  static void syncCopies()
  {
    for (GameObject obj = activeHead; obj != null; obj = obj.next)
    {
      GameObject snapshot = obj.copy;
      snapshot.state = obj.state;
      snapshot.phase = obj.phase;
      snapshot.screenY = obj.screenY;
      snapshot.screenX = obj.screenX;
      snapshot.category = obj.category;
      snapshot.selected = obj.selected;
      snapshot.state = obj.state;
      snapshot.phase = obj.phase;
      snapshot.category = obj.category;
      snapshot.layer = obj.layer;
      snapshot.parent = obj.parent;
      snapshot.done = obj.done;
      snapshot.frozen = obj.frozen;
      snapshot.kind = obj.kind;
      snapshot.posX = obj.posX;
      snapshot.posY = obj.posY;
      switch (snapshot.kind)
      {
      case 1:
        snapshot.speed = obj.speed;
        snapshot.velocity[0] = obj.velocity[0];
        snapshot.velocity[1] = obj.velocity[1];
        snapshot.placed = obj.placed;
        snapshot.timer = obj.timer;
        snapshot.timerHalf = obj.timerHalf;
        snapshot.rotation = obj.rotation;
        snapshot.anchor = obj.anchor;
        snapshot.offset[0] = obj.offset[0];
        snapshot.offset[1] = obj.offset[1];
        snapshot.push[0] = obj.push[0];
        snapshot.push[1] = obj.push[1];
        break;
      default:
        break;
      }
    }
  }

  /**
   * Applies the offset from the matching think call, then friction and push decay. Both calls must
   * use the same duration.
   */
  private void integrate(int duration)
  {
    this.posX += this.offset[0];
    this.posY += this.offset[1];
    // dt is duration/1024 in Q14; for example duration 64 gives dt 1024, which is 1/16.
    int dt = duration << 14 >> 10;
    if ((this.speed != 0) && (this.timer == 0))
    {
      this.speed -= (int)((long)TileMap.MIN_SPEED * dt >> 14);
      // Below one unit the ball stops and its offset is cleared, so later steps do not move it.
      if (this.speed < Vec2Math.ONE_UNIT)
      {
        this.speed = 0;
        this.offset[0] = 0;
        this.offset[1] = 0;
      }
    }
    if ((this.push[0] == 0) && (this.push[1] == 0))
      return;
    int pushLen = Vec2Math.length(this.push);
    if (pushLen != 0)
    {
      int[] decay = { -this.push[0], -this.push[1] };
      Vec2Math.divideVector(decay, pushLen);
      int amount = (int)((long)TileMap.BASE_SPEED * dt >> 14);
      Vec2Math.scaleVector(decay, amount);
      // A decay larger than the push would reverse it, so the push is zeroed instead.
      if (amount > pushLen)
      {
        this.push[0] = 0;
        this.push[1] = 0;
      }
      else
      {
        Vec2Math.addVector(this.push, decay);
      }
    }
    else
    {
      this.push[0] = 0;
      this.push[1] = 0;
    }
    // The remaining push times dt is added to the full velocity, then speed and direction are
    // split apart again.
    int[] impulse = { this.push[0], this.push[1] };
    Vec2Math.scaleVector(impulse, dt);
    Vec2Math.scaleVector(this.velocity, this.speed);
    Vec2Math.addVector(this.velocity, impulse);
    this.speed = Vec2Math.length(this.velocity);
    if (this.speed != 0)
      Vec2Math.divideVector(this.velocity, this.speed);
  }

  /**
   * Ball-to-ball contact. Under full physics both balls are first moved back along their motion to
   * exactly CONTACT_RADIUS apart. Then the normal components of velocity are exchanged, as in an
   * equal-mass elastic hit, and scaled by restitution. Shield and boost flags alter the result
   * afterwards. Speeds are capped at 7372800 unless the ball is homing on a target.
   */
  private static void collide(GameObject first, GameObject second)
  {
    if (GameEngine.defaultEnabled)
    {
      int gap = TileMap.CONTACT_RADIUS;
      int gapSq = TileMap.VIEW_DISTANCE;
      int error = GameEngine.hypotFixed(second.posX - first.posX, second.posY - first.posY) - gap;
      // Balls already within 2 units of the contact distance are not moved.
      if ((error < 0 ? -error : error) > 2)
      {
        long dx = second.posX - first.posX;
        long dy = second.posY - first.posY;
        long firstVX = (long)first.velocity[0] * first.speed + 8192L >> 14;
        long firstVY = (long)first.velocity[1] * first.speed + 8192L >> 14;
        long secondVX = (long)second.velocity[0] * second.speed + 8192L >> 14;
        long secondVY = (long)second.velocity[1] * second.speed + 8192L >> 14;
        // The difference of the two velocities is used as the relative motion for the move-back solve.
        long vx = firstVX - secondVX;
        long vy = firstVY - secondVY;
        long dxSq = dx * dx + 8192L >> 14;
        long dySq = dy * dy + 8192L >> 14;
        long vxSq = vx * vx + 8192L >> 14;
        long vySq = vy * vy + 8192L >> 14;
        long vSq = vxSq + vySq;
        if (vSq > 2L)
        {
          long root = GameEngine.sqrtFixed((gapSq * vSq + 8192L >> 14) - (dxSq * vySq + 8192L >> 14)
              + 2L * (((vx * vy + 8192L >> 14) * dx + 8192L >> 14) * dy + 8192L >> 14)
              - (vxSq * dySq + 8192L >> 14));
          long proj = (dy * vy + 8192L >> 14) + (dx * vx + 8192L >> 14);
          long back1 = (root + proj << 14 << 1) / vSq + 1L >> 1;
          long back2 = (root - proj << 14 << 1) / vSq + 1L >> 1;
          if ((back2 < 0L ? -back2 : back2) >= (back1 < 0L ? -back1 : back1))
            back2 = back1;
          // Both balls are moved back by the same time along their own velocities, which keeps the
          // gap solved for their relative motion.
          int firstX = first.posX - (int)(firstVX * back2 + 8192L >> 14);
          int firstY = first.posY - (int)(firstVY * back2 + 8192L >> 14);
          int secondX = second.posX - (int)(secondVX * back2 + 8192L >> 14);
          int secondY = second.posY - (int)(back2 * secondVY + 8192L >> 14);
          int newError = GameEngine.hypotFixed(secondX - firstX, secondY - firstY) - gap;
          if ((newError < 0 ? -newError : newError) < (error < 0 ? -error : error))
          {
            first.posX = firstX;
            first.posY = firstY;
            second.posX = secondX;
            second.posY = secondY;
          }
        }
      }
    }
    int[] impulse = new int[2];
    int[] normal = new int[2];
    Vec2Math.scaleVector(first.velocity, first.speed);
    Vec2Math.scaleVector(second.velocity, second.speed);
    int[] firstMotion = first.velocity;
    int[] secondMotion = second.velocity;
    normal[0] = (second.posX - first.posX);
    normal[1] = (second.posY - first.posY);
    Vec2Math.normalizeVector(normal);
    // Relative velocity along the line of centres; moving this amount from first to second swaps
    // their normal components.
    int exchange = Vec2Math.dotProduct(normal, firstMotion) - Vec2Math.dotProduct(normal, secondMotion);
    impulse[0] = normal[0];
    impulse[1] = normal[1];
    Vec2Math.scaleVector(impulse, exchange);
    Vec2Math.subtractVector(firstMotion, impulse);
    Vec2Math.addVector(secondMotion, impulse);
    if (GameEngine.defaultEnabled)
    {
      // Both results are scaled by TURN_RATE as restitution, under full physics only.
      Vec2Math.scaleVector(firstMotion, TileMap.TURN_RATE);
      Vec2Math.scaleVector(secondMotion, TileMap.TURN_RATE);
    }
    // A shield sends the other ball homing to a target and is used up by this contact. A boost
    // instead scales the other ball's motion by 4 (65536 in Q14).
    if (first.hasShield)
    {
      second.chooseTarget();
      first.hasShield = false;
    }
    else if (second.hasShield)
    {
      first.chooseTarget();
      second.hasShield = false;
    }
    else if (first.hasBoost)
    {
      Vec2Math.scaleVector(secondMotion, 65536);
    }
    else if (second.hasBoost)
    {
      Vec2Math.scaleVector(firstMotion, 65536);
    }
    first.speed = Vec2Math.length(firstMotion);
    if (first.speed != 0)
      Vec2Math.divideVector(firstMotion, first.speed);
    if ((first.speed > 7372800) && (first.target == null))
      first.speed = 7372800;
    int firstSpeed = first.speed;
    second.speed = Vec2Math.length(secondMotion);
    if (second.speed != 0)
      Vec2Math.divideVector(secondMotion, second.speed);
    if ((second.speed > 7372800) && (second.target == null))
      second.speed = 7372800;
    int secondSpeed = second.speed;
  }

  /**
   * Post version of the contact time. It returns 1 when the mover is already within reach, and
   * Integer.MAX_VALUE for a placed post or a miss. With duration 0, a post ahead within reach
   * gives 0.
   */
  private static int timeToPass(int duration, GameObject mover, GameObject post)
  {
    if (post.placed)
      return 2147483647;
    int dx = post.posX - mover.posX;
    int dy = post.posY - mover.posY;
    // Contact reach is 163840 plus the ball's half radius; the same value is used in
    // resolveOverlap.
    int reach = 163840 + TileMap.HALF_COLLISION_RADIUS;
    int reachSq = (int)((long)reach * reach + 8192L >> 14);
    if (Vec2Math.hypot(dx, dy) < reachSq)
      return 1;
    int dirX = mover.velocity[0];
    int dirY = mover.velocity[1];
    int stepLen = GameEngine.hypotFixed(mover.offset[0], mover.offset[1]);
    // Projection of the offset to the post onto the unit direction of travel.
    int along = (int)((long)dirX * dx + 8192L >> 14) + (int)((long)dirY * dy + 8192L >> 14);
    if ((along < 0) || (stepLen == 0) || (along > stepLen + reach))
      return 2147483647;
    // Perpendicular distance of the post from the line of travel; beyond reach it is a miss.
    int side = (int)((long)dirY * dx + 8192L >> 14) + (int)((long)dirX * -dy + 8192L >> 14);
    if (side < 0)
      side = -side;
    if (side > reach)
      return 2147483647;
    int entry = along - GameEngine.toFixedLog(reachSq - (int)((long)side * side + 8192L >> 14));
    if (entry > stepLen)
      return 2147483647;
    // Rounded entry/stepLen in Q14, times duration.
    int time = ((int)(((long)entry << 14 << 1) / stepLen + 1L) >> 1) * duration + 8192 >> 14;
    if (time < 0)
      time = 1;
    return time;
  }

  /**
   * Restores the full-scan state: every layer, an empty queue, and no overflow count.
   */
  private static void resetScan()
  {
    activeMask = -1;
    activeCount = 0;
    stepsLeft = -1;
  }

  /**
   * Drops mover into pocket. Linear motion is handed over to velX/velY, which update() uses for
   * the in-pocket animation. The pocket is recorded as the first hit, or bonusTriggered is marked,
   * unless this is a replay or side 1 is active.
   */
  private static void attachTo(GameObject mover, GameObject pocket)
  {
    mover.push[0] = 0;
    mover.push[1] = 0;
    mover.anchor = pocket;
    mover.placed = true;
    // Q14 products, rounded by adding 8192 before the shift.
    mover.velX = (int)((long)mover.speed * mover.velocity[0] + 8192L >> 14);
    mover.velY = (int)((long)mover.speed * mover.velocity[1] + 8192L >> 14);
    mover.accel = 0;
    mover.launched = true;
    mover.speed = 0;
    mover.velocity[0] = 0;
    mover.velocity[1] = 0;
    if ((GameEngine2.simulation) || (GameEngine2.activeSide == 1))
      return;
    if (GameEngine2.firstHit == null)
      GameEngine2.firstHit = pocket;
    else if (GameEngine2.firstHit != pocket)
      GameEngine2.bonusTriggered = true;
    // Flags the slot in ballFlags whose index matches this pocket in GameEngine2.pockets.
    for (int i = 0; i < GameEngine2.pockets.length; i++)
      if (GameEngine2.pockets[i] == pocket)
      {
        GameEngine2.ballFlags[i] = 1;
        return;
      }
  }

  /**
   * Starts a 1500-unit homing timer; timerHalf is a third of it (500). The target is a fixed
   * sprite per side in game mode 5, and otherwise the nearest pocket.
   */
  private void chooseTarget()
  {
    this.timer = 1500;
    this.timerHalf = (this.timer / 3);
    this.target = null;
    if (GameEngine2.gameMode == 5)
    {
      this.target = (GameEngine2.activeSide == 0 ? GameEngine2.loader : GameEngine2.mainSprite);
    }
    else
    {
      int nearest = 2147483647;
      for (GameObject pocket = targetHead; pocket != null; pocket = pocket.next)
      {
        int dist = GameEngine.hypotFixed(this.posX - pocket.posX, this.posY - pocket.posY);
        if (dist < nearest)
        {
          this.target = pocket;
          nearest = dist;
        }
      }
    }
    int dx = this.target.posX - this.posX;
    int dy = this.target.posY - this.posY;
    // velocity becomes twice the raw offset to the target, not a unit vector.
    this.velocity[0] = (dx << 1);
    this.velocity[1] = (dy << 1);
  }

  /**
   * Bumper response: sets the ball at the half-radius distance, mirrors its velocity about the
   * normal toward the bumper, then applies the same speed-retention factor as dampCollision.
   */
  private static void pushBack(GameObject mover, GameObject bumper)
  {
    if (mover.speed == 0)
      return;
    nudgeApart(mover, bumper, TileMap.HALF_COLLISION_RADIUS);
    int[] normal = new int[2];
    normal[0] = (bumper.posX - mover.posX);
    normal[1] = (bumper.posY - mover.posY);
    Vec2Math.normalizeVector(normal);
    Vec2Math.scaleVector(mover.velocity, mover.speed);
    int along = Vec2Math.dotProduct(normal, mover.velocity);
    Vec2Math.scaleVector(normal, -(along << 1));
    Vec2Math.addVector(mover.velocity, normal);
    int loss = (int)((long)(int)(((long)along << 28) / mover.speed >> 14) * TileMap.HALF_FRACTION >> 14);
    int keep = Vec2Math.ONE_UNIT - loss;
    Vec2Math.scaleVector(mover.velocity, keep);
    mover.speed = Vec2Math.length(mover.velocity);
    if (mover.speed != 0)
      Vec2Math.divideVector(mover.velocity, mover.speed);
  }

  /**
   * Runs once per frame. Balls get their animation state and, when pocketed, the in-pocket motion.
   * Pockets and posts get screen positions, layer 66 eases toward cameraSprite2, and kind 512
   * animates the cue distance.
   */
  public final void update()
  {
    if (this == GameEngine2.cueBall);
    if (this.kind == 1)
    {
      updateBlock:
      {
        if ((this.timer > 0) && (this == GameEngine2.cueBall))
        {
          if (this.phase == 1)
            this.phase = 2;
          // The wobble state is 28 during the middle third of the homing timer and 27 otherwise.
          if ((this.timer <= this.timerHalf << 1) && (this.timer > this.timerHalf))
            this.state = 28;
          else
            this.state = 27;
          if ((GameEngine2.screenState == 550) && (GameEngine2.slotStates[GameEngine2.activeSide] == -1) && (!this.placed) && (!GameEngine2.cameraSprite.placed) && ((GameEngine2.gameMode == 0) || (GameEngine2.gameMode == 0)))
          {
            Vec2Math.lengthSquared(new int[] { this.posX - GameEngine2.cameraSprite.posX, this.posY - GameEngine2.cameraSprite.posY });
            int limit = TileMap.VIEW_DISTANCE;
          }
        }
        else if (this.placed)
        {
          if ((!this.done) && (!this.dying))
          {
            if (GameEngine2.busy)
            {
              this.done = true;
            }
            else
            {
              int frame = GameEngine.frameDeltaMillis;
              // Frame time is capped at 120 ms and converted to seconds in Q14.
              int dt = ((frame >= 120 ? 120 : frame) << 14) / 1000;
              int relX = this.posX - this.anchor.posX;
              int relY = this.posY - this.anchor.posY;
              int dist = GameEngine.hypotFixed(relX, relY);
              int innerRadius = 294912 - TileMap.HALF_COLLISION_RADIUS;
              // Aim direction from the pocket toward a fixed table point. Only pockets[2] and [3]
              // keep it exactly; the others use a diagonal of the same signs.
              int aimX = 4358144 - this.anchor.posX;
              int aimY = -6553600 - this.anchor.posY;
              int aimLen = GameEngine.hypotFixed(aimX, aimY);
              int dirX = (int)(((long)aimX << 14 << 1) / aimLen + 1L) >> 1;
              int dirY = (int)(((long)aimY << 14 << 1) / aimLen + 1L) >> 1;
              boolean exactAim = (this.anchor == GameEngine2.pockets[2]) || (this.anchor == GameEngine2.pockets[3]);
              if (!exactAim)
              {
                dirX = GameEngine.toFixedLog(32768) / 2 * (dirX < 0 ? -1 : 1);
                dirY = (dirY < 0 ? -1 : 1) * (GameEngine.toFixedLog(32768) / 2);
              }
              // Before launch, a ball beyond the inner radius is pulled toward the centre. The
              // pull grows with how far it still is from 294912.
              if ((this.heading < 0) && (dist > innerRadius))
              {
                int nx = (int)(((long)relX << 14 << 1) / dist + 1L) >> 1;
                int ny = (int)(((long)relY << 14 << 1) / dist + 1L) >> 1;
                int depthGap = 294912 - dist;
                int force = (int)((depthGap <= 0 ? 0 : depthGap) * 2457600L + 8192L >> 14);
                int pull = -((int)(((long)force << 14 << 1) / TileMap.HALF_COLLISION_RADIUS + 1L) >> 1);
                this.velX += (int)((long)(int)((long)nx * pull + 8192L >> 14) * dt + 8192L >> 14);
                this.velY += (int)((long)(int)((long)ny * pull + 8192L >> 14) * dt + 8192L >> 14);
              }
              else
              {
                // A ball that is not launched and has drifted beyond the outer limit is finished.
                if ((!this.launched) && (dist > 294912 + TileMap.HALF_COLLISION_RADIUS * 4))
                {
                  this.done = true;
                  break updateBlock;
                }
                if (this.launched)
                  this.accel += (int)(2457600L * dt + 8192L >> 14);
              }
              int innerSq = (int)((long)innerRadius * innerRadius + 8192L >> 14);
              int slice;
              // advance in slices, stopping at each rim contact or landing
              for (int elapsed = 0; elapsed < dt; elapsed += slice)
              {
                boolean bounce = false;
                boolean land;
                if (this.launched)
                {
                  long velXSq = (long)this.velX * this.velX + 8192L >> 14;
                  long velSq = ((long)this.velY * this.velY + 8192L >> 14) + velXSq;
                  long dotX = (long)relX * this.velX + 8192L >> 14;
                  long dot = ((long)relY * this.velY + 8192L >> 14) + dotX;
                  // Ray against circle: early and slice are the entry and exit roots of |rel +
                  // vel·t|² = innerSq.
                  long disc = (dot * dot + 8192L >> 14) - ((((long)relX * relX + 8192L >> 14) + ((long)relY * relY + 8192L >> 14) - innerSq) * velSq + 8192L >> 14);
                  if ((disc >= 0L) && (velSq != 0L))
                  {
                    int early = (int)((-dot - GameEngine.sqrtFixed(disc) << 14 << 1) / velSq + 1L >> 1);
                    slice = (int)((-dot + GameEngine.sqrtFixed(disc) << 14 << 1) / velSq + 1L >> 1);
                    if ((early > 0) && (early <= dt - elapsed))
                    {
                      if ((slice >= early) || (slice <= 0))
                        slice = early;
                      bounce = true;
                    }
                    else if ((slice > 0) && (slice <= dt - elapsed))
                    {
                      bounce = true;
                    }
                    else
                    {
                      slice = dt - elapsed;
                      bounce = false;
                    }
                  }
                  else
                  {
                    slice = dt - elapsed;
                    bounce = false;
                  }
                  if (this.accel > 0)
                  {
                    // Time for heading to climb from its value to cruiseSpeed at the current
                    // accel.
                    int landTime = (int)(((long)(cruiseSpeed - this.heading) << 14 << 1) / this.accel + 1L) >> 1;
                    if ((landTime < slice) && (landTime > 0))
                    {
                      bounce = false;
                      land = true;
                      slice = landTime;
                    }
                    else if (landTime == slice)
                    {
                      land = true;
                    }
                    else
                    {
                      if (landTime == 0)
                      {
                        this.launched = false;
                        this.accel = 0;
                        this.heading = cruiseSpeed;
                      }
                      land = false;
                    }
                  }
                  else
                  {
                    land = false;
                  }
                }
                else
                {
                  slice = dt - elapsed;
                  land = false;
                }
                relX += (int)((long)this.velX * slice + 8192L >> 14);
                relY += (int)((long)this.velY * slice + 8192L >> 14);
                int newDist = GameEngine.hypotFixed(relX, relY);
                // Rolls the ball's orientation by the distance moved, the same way as think.
                int rollX = -(int)((long)slice * this.velX + 8192L >> 14);
                int rollY = (int)((long)slice * this.velY + 8192L >> 14);
                int rollLen = GameEngine.hypotFixed(rollX, rollY);
                if (rollLen > 0)
                {
                  int inverse = (int)(536870912L / rollLen + 1L) >> 1;
                  Quaternion spin = Quaternion.scaled((int)((long)rollX * inverse + 8192L >> 14), (int)((long)rollY * inverse + 8192L >> 14), 0,
                      -((int)(((long)rollLen << 14 << 1) / 875007L + 1L) >> 1));
                  spin.normalize();
                  this.body.multiplyBy(spin);
                }
                if (!this.launched)
                {
                  // Before launch the ball accelerates along the aim direction at 614400 per
                  // second.
                  this.velX += (int)((long)slice * (int)(dirX * 614400L + 8192L >> 14) + 8192L >> 14);
                  this.velY += (int)((long)slice * (int)(dirY * 614400L + 8192L >> 14) + 8192L >> 14);
                  if (newDist > innerRadius)
                  {
                    // Moving back against the aim while outside the rim counts as a bounce.
                    if ((int)((long)this.velX * dirX + 8192L >> 14) + (int)((long)this.velY * dirY + 8192L >> 14) < 0)
                    {
                      bounce = true;
                    }
                    else
                    {
                      int lateral = (int)((long)dirX * relY + 8192L >> 14) - (int)((long)dirY * relX + 8192L >> 14);
                      if (lateral < 0)
                        lateral = -lateral;
                      if (lateral > innerRadius)
                      {
                        // Beyond the lateral limit, the velocity's sideways component is mirrored
                        // across the aim direction.
                        int cross = -(int)((long)dirX * this.velY + 8192L >> 14) + (int)((long)dirY * this.velX + 8192L >> 14);
                        this.velX -= (int)((long)cross * dirY + 8192L >> 14) * 2;
                        this.velY += (int)((long)cross * dirX + 8192L >> 14) * 2;
                      }
                    }
                  }
                }
                else
                {
                  if (newDist > innerRadius)
                  {
                    boolean clamped = false;
                    if (this.heading < 0)
                    {
                      int along = (int)((long)relX * dirX + 8192L >> 14) + (int)((long)relY * dirY + 8192L >> 14);
                      if (exactAim)
                      {
                        if (along < 0)
                        {
                          // Clamps the ball onto the inner circle and adds the velocity needed to
                          // cover that correction within dt.
                          int clampX = (int)(((long)(int)((long)relX * innerRadius + 8192L >> 14) << 14 << 1) / newDist + 1L) >> 1;
                          int clampY = (int)(((long)(int)((long)relY * innerRadius + 8192L >> 14) << 14 << 1) / newDist + 1L) >> 1;
                          this.velX += (int)(((long)(clampX - relX) << 14 << 1) / dt + 1L) >> 1;
                          this.velY += (int)(((long)(clampY - relY) << 14 << 1) / dt + 1L) >> 1;
                          relY = clampY;
                          relX = clampX;
                        }
                        else
                        {
                          int lateral = (int)((long)relX * dirY + 8192L >> 14) - (int)((long)relY * dirX + 8192L >> 14);
                          int ballRadius = TileMap.HALF_COLLISION_RADIUS;
                          int margin = along + (int)((long)(GameEngine.toFixedLog(32768) - 32768) * ballRadius + 8192L >> 14);
                          if (lateral > innerRadius + margin)
                          {
                            int clampY = (int)((long)-dirX * (innerRadius + margin) + 8192L >> 14);
                            this.velY += (int)(((long)(clampY - relY) << 14 << 1) / dt + 1L) >> 1;
                            clamped = true;
                            relY = clampY;
                          }
                          else if (lateral < -innerRadius - margin)
                          {
                            int clampY = (int)((long)-dirX * (-innerRadius - margin) + 8192L >> 14);
                            this.velY += (int)(((long)(clampY - relY) << 14 << 1) / dt + 1L) >> 1;
                            clamped = true;
                            relY = clampY;
                          }
                        }
                      }
                      else if (along < 0)
                      {
                        int clampX = (int)(((long)(int)((long)relX * innerRadius + 8192L >> 14) << 14 << 1) / newDist + 1L) >> 1;
                        int clampY = (int)(((long)(int)((long)relY * innerRadius + 8192L >> 14) << 14 << 1) / newDist + 1L) >> 1;
                        this.velX += (int)(((long)(clampX - relX) << 14 << 1) / dt + 1L) >> 1;
                        this.velY += (int)(((long)(clampY - relY) << 14 << 1) / dt + 1L) >> 1;
                        relY = clampY;
                        relX = clampX;
                      }
                      else
                      {
                        int lateral = (int)((long)relX * dirY + 8192L >> 14) - (int)((long)relY * dirX + 8192L >> 14);
                        if (lateral > boundsLimit)
                        {
                          int excess = lateral - boundsLimit;
                          int clampX = relX - (int)((long)excess * dirY + 8192L >> 14);
                          int clampY = (int)((long)excess * dirX + 8192L >> 14) + relY;
                          this.velX += (int)(((long)(clampX - relX) << 14 << 1) / dt + 1L) >> 1;
                          this.velY += (int)(((long)(clampY - relY) << 14 << 1) / dt + 1L) >> 1;
                          relY = clampY;
                          relX = clampX;
                        }
                        else if (lateral < -boundsLimit)
                        {
                          int excess = -(lateral + boundsLimit);
                          int clampX = (int)((long)excess * dirY + 8192L >> 14) + relX;
                          int clampY = relY - (int)((long)excess * dirX + 8192L >> 14);
                          this.velX += (int)(((long)(clampX - relX) << 14 << 1) / dt + 1L) >> 1;
                          this.velY += (int)(((long)(clampY - relY) << 14 << 1) / dt + 1L) >> 1;
                          relY = clampY;
                          relX = clampX;
                        }
                      }
                      if (!clamped)
                      {
                        int depthGap = 294912 - newDist;
                        int floorSq = TileMap.QUARTER_VIEW_DISTANCE - (int)((long)depthGap * depthGap + 8192L >> 14);
                        if (floorSq <= 0)
                          floorSq = 0;
                        // Caps accel so that heading does not pass a value found from how deep the
                        // ball sits in the pocket; a negative cap gives zero.
                        int maxAccel = (int)(((long)(-GameEngine.toFixedLog(floorSq) - this.heading) << 14 << 1) / slice + 1L) >> 1;
                        int newAccel;
                        if (maxAccel < 0)
                        {
                          newAccel = 0;
                        }
                        else
                        {
                          newAccel = this.accel + (int)(2457600L * slice + 8192L >> 14);
                          if (newAccel >= maxAccel)
                            newAccel = maxAccel;
                        }
                        this.accel = newAccel;
                      }
                    }
                    bounce = true;
                  }
                  this.heading += (int)((long)slice * this.accel + 8192L >> 14);
                }
                if (bounce)
                {
                  int inverse = (int)(536870912L / newDist + 1L) >> 1;
                  int nx = (int)((long)relX * inverse + 8192L >> 14);
                  int ny = (int)((long)relY * inverse + 8192L >> 14);
                  int outward = (int)((long)this.velX * nx + 8192L >> 14) + (int)((long)this.velY * ny + 8192L >> 14);
                  if (outward > 0)
                  {
                    // Removes twice the outward component, which mirrors the velocity at the rim,
                    // then halves the result (<<13 then >>14).
                    this.velX = (int)(((long)(this.velX - (int)((long)outward * nx + 8192L >> 14) * 2) << 13) + 8192L >> 14);
                    this.velY = (int)(((long)(this.velY - (int)((long)outward * ny + 8192L >> 14) * 2) << 13) + 8192L >> 14);
                  }
                }
                if (land)
                {
                  // A landing kicks the ball along the aim in proportion to accel/3, then reverses
                  // accel at a third of its strength. Once it falls below 245760, the ball settles
                  // at cruiseSpeed and the launch ends.
                  int kick = (int)(((long)(int)(this.accel * 5461L + 8192L >> 14) << 12) + 8192L >> 14);
                  this.velX += (int)((long)kick * dirX + 8192L >> 14);
                  this.velY += (int)((long)kick * dirY + 8192L >> 14);
                  this.accel = -(int)(this.accel * 5461L + 8192L >> 14);
                  int absAccel = this.accel;
                  if (absAccel < 0)
                    absAccel = -absAccel;
                  if (absAccel < 245760)
                  {
                    this.accel = 0;
                    this.heading = cruiseSpeed;
                    this.launched = false;
                  }
                }
              }
              // rel was tracked relative to the pocket, so the world position is rebuilt from the
              // anchor.
              this.posX = (this.anchor.posX + relX);
              this.posY = (this.anchor.posY + relY);
            }
          }
        }
        else if ((this.speed == 0) && (this.push[0] == 0) && (this.push[1] == 0))
        {
          if (this.state == 0)
            this.state = (this.layer > 8 ? (Vec2Math.randomInt() & 0x3) + 5 : 5);
          else if ((this == GameEngine2.cueBall) && (this.state != 5))
            this.state = 5;
        }
        else if (this.state != 0)
        {
          this.state = 0;
        }
      }
      // World units to pixels: posX/32768 rounded, minus 41, so posX 3276800 maps to 59. y is
      // flipped, measured from 400 and shifted by cameraOffset.
      this.screenY = 400 - (((int)(((long)-this.posY << 13) + 8192L >> 14) + 8192 >> 14) - GameEngine2.cameraOffset);
      this.screenX = ((int)(((long)this.posX << 13) + 8192L >> 14) + 8192 >> 14) - 41;
    }
    else if ((this.layer == 27) || (this.layer == 25))
    {
      this.screenY = 400 - (((int)(((long)-this.posY << 13) + 8192L >> 14) + 8192 >> 14) - GameEngine2.cameraOffset);
      this.screenX = ((int)(((long)this.posX << 13) + 8192L >> 14) + 8192 >> 14) - 41;
    }
    else if (this.layer == 66)
    {
      switch (this.state)
      {
      case 0:
      {
        // Moves a third of the remaining pixel distance per call. Once both steps round to 0 (a
        // distance under 3), it snaps onto the target and moves to state 1.
        int stepY = (400 - (((int)(((long)-GameEngine2.cameraSprite2.posY << 13) + 8192L >> 14) + 8192 >> 14) - GameEngine2.cameraOffset) - this.screenY) / 3;
        int stepX = (((int)(((long)GameEngine2.cameraSprite2.posX << 13) + 8192L >> 14) + 8192 >> 14) - 41 - this.screenX) / 3;
        this.screenY += stepY;
        this.screenX += stepX;
        if ((stepY == 0) && (stepX == 0))
        {
          this.screenY = 400 - (((int)(((long)-GameEngine2.cameraSprite2.posY << 13) + 8192L >> 14) + 8192 >> 14) - GameEngine2.cameraOffset);
          this.screenX = ((int)(((long)GameEngine2.cameraSprite2.posX << 13) + 8192L >> 14) + 8192 >> 14) - 41;
          this.state = 1;
        }
        break;
      }
      case 1:
      {
        if (!GameEngine2.placementAllowed)
        {
          int stepY = (400 - (((int)(((long)-GameEngine2.cameraSprite2.posY << 13) + 8192L >> 14) + 8192 >> 14) - GameEngine2.cameraOffset) - this.screenY) / 3;
          int stepX = (((int)(((long)GameEngine2.cameraSprite2.posX << 13) + 8192L >> 14) + 8192 >> 14) - 41 - this.screenX) / 3;
          GameObject cursor = GameEngine2.cameraSprite2;
          int targetX = GameEngine2.cameraSprite2.screenX + stepX;
          // Converts the eased screen point back to world units with DOUBLE_TURN and moves
          // cameraSprite2 there.
          int worldX = (int)((long)FixedPointConstants.DOUBLE_TURN * (targetX + 41 << 14) + 8192L >> 14);
          int targetY = GameEngine2.cameraSprite2.screenY + stepY;
          cursor.setPosition(worldX, (int)((long)FixedPointConstants.DOUBLE_TURN * (targetY - 400 - GameEngine2.cameraOffset << 14) + 8192L >> 14));
          if (GameEngine2.cameraSprite2 != null)
          {
            if ((stepY == 0) && (stepX == 0))
            {
              int toX = GameEngine2.cameraSprite2.boundsMin[0] - GameEngine2.cameraSprite2.posX;
              int toY = GameEngine2.cameraSprite2.boundsMin[1] - GameEngine2.cameraSprite2.posY;
              int remaining = GameEngine.hypotFixed(toX, toY);
              // After easing, cameraSprite2 travels toward boundsMin by at most 32768 per frame
              // millisecond, and placement is allowed once it arrives.
              int maxStep = 32768 * GameEngine.frameDeltaMillis;
              if (remaining <= maxStep)
              {
                GameEngine2.cameraSprite2.setPosition(GameEngine2.cameraSprite2.boundsMin[0], GameEngine2.cameraSprite2.boundsMin[1]);
                GameEngine2.placementAllowed = true;
              }
              else
              {
                int scale = (int)(((long)maxStep << 14 << 1) / remaining + 1L) >> 1;
                GameEngine2.cameraSprite2.translate((int)((long)toX * scale + 8192L >> 14), (int)((long)scale * toY + 8192L >> 14));
              }
            }
            this.screenY = 400 - (((int)(((long)-GameEngine2.cameraSprite2.posY << 13) + 8192L >> 14) + 8192 >> 14) - GameEngine2.cameraOffset);
            this.screenX = ((int)(((long)GameEngine2.cameraSprite2.posX << 13) + 8192L >> 14) + 8192 >> 14) - 41;
          }
          break;
        }
        this.screenY = 400 - (((int)(((long)-GameEngine2.cameraSprite2.posY << 13) + 8192L >> 14) + 8192 >> 14) - GameEngine2.cameraOffset);
        this.screenX = ((int)(((long)GameEngine2.cameraSprite2.posX << 13) + 8192L >> 14) + 8192 >> 14) - 41;
        break;
      }
      default:
        break;
      }
    }
    else if (this.kind == 512)
    {
      switch (this.state)
      {
      case 3:
        GameEngine2.cueDistance += 49152;
        break;
      case 4:
        // Shrinks the cue distance at a rate from 1.5 × (levelIndex·20 + JUMP_SPEED) per 150 ms,
        // but not below the ball's half radius.
        if ((GameEngine2.cueDistance -= (int)((GameEngine2.levelIndex * 20 + TileMap.JUMP_SPEED) * 24576L + 8192L >> 14) * GameEngine.frameDeltaMillis / 150) < TileMap.HALF_COLLISION_RADIUS)
          GameEngine2.cueDistance = TileMap.HALF_COLLISION_RADIUS;
        break;
      case 5:
        GameEngine2.cueDistance = GameEngine2.levelIndex * 20 + TileMap.JUMP_SPEED;
        break;
      case 8:
        // Pulls the cue back at FALL_SPEED per second to the half radius, then switches to state
        // 9.
        if ((GameEngine2.cueDistance -= GameEngine.frameDeltaMillis * TileMap.FALL_SPEED / 1000) < TileMap.HALF_COLLISION_RADIUS)
        {
          GameEngine2.cueDistance = TileMap.HALF_COLLISION_RADIUS;
          this.state = 9;
        }
        break;
      case 9:
        // Extends the cue to 1.5 × (levelIndex·20 + JUMP_SPEED), then spends timer; state 4
        // follows when the timer runs out.
        if ((GameEngine2.cueDistance += GameEngine.frameDeltaMillis * TileMap.FALL_SPEED / 1000) >= (int)((GameEngine2.levelIndex * 20 + TileMap.JUMP_SPEED) * 24576L + 8192L >> 14))
        {
          if (this.timer == 350)
            System.gc();
          this.timer -= GameEngine.frameDeltaMillis;
          GameEngine2.cueDistance = (int)((GameEngine2.levelIndex * 20 + TileMap.JUMP_SPEED) * 24576L + 8192L >> 14);
          if (this.timer <= 0)
            this.state = 4;
        }
        break;
      case 10:
        GameEngine2.angleAccum -= GameEngine2.angleStepBase;
        GameEngine2.angleStep = 0;
        this.state = 11;
        break;
      default:
        break;
      }
      if ((this.state != 10) && (this.state != 11))
      {
        int sine = GameEngine.sineFixed(GameEngine2.cameraAngle);
        int angle = GameEngine2.cameraAngle;
        // The cue is placed cueDistance behind the cue ball, opposite its aim direction, which is built
        // from the sine and cosine of cameraAngle.
        int[] dir = Vec2Math.makeVector(sine, GameEngine.sineFixed(GameEngine.FIX_QUARTER - angle));
        Vec2Math.normalizeVector(dir);
        // dir now points away from the aim, cueDistance units long.
        Vec2Math.scaleVector(dir, -GameEngine2.cueDistance);
        this.screenY = 400 - (((int)(((long)-(GameEngine2.cueBall.posY + dir[1]) << 13) + 8192L >> 14) + 8192 >> 14) - GameEngine2.cameraOffset);
        int tipX = dir[0] + GameEngine2.cueBall.posX;
        this.screenX = ((int)(((long)tipX << 13) + 8192L >> 14) + 8192 >> 14) - 41;
      }
    }
  }

  final void setPosition(int x, int y)
  {
    this.posX = x;
    this.posY = y;
  }

  /**
   * Releases recursively along next, copy and anchor. Called on a list head, it tears down the
   * whole list, each snapshot twin and each held pocket's chain, with recursion as deep as the
   * chain.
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
    this.sprite = null;
    this.velocity = null;
    this.offset = null;
    this.push = null;
    if (this.anchor != null)
    {
      this.anchor.release();
      this.anchor = null;
    }
    this.boundsMin = null;
    this.boundsMax = null;
    this.goal = null;
    this.body = null;
  }

  final void translate(int dx, int dy)
  {
    this.posX += dx;
    this.posY += dy;
  }
}
