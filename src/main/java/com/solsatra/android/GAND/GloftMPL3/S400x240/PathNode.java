/*
 * Builds the nodes of a chain of legs between game objects; each node prices one leg that ends
 * where its parent starts. One constructor makes a root on a circle around an object. The others
 * extend a parent by a direct leg, a leg reflected across one of four borders, or a leg that bends
 * around a third object at a point found by findPosition. Each leg gets a unit direction from
 * delta and a score from its dot product with the parent's required direction. Its cost
 * (evaluated) grows with distance and poor alignment. Values use 14-bit fixed point with 16384 as
 * 1.0: ((a << 14 << 1) / b + 1) >> 1 is a/b rounded, and (x * y + 8192) >> 14 a rounded product.
 */
package com.solsatra.android.GAND.GloftMPL3.S400x240;

import com.solsatra.android.wrapper.AndroidWrapper;
import java.io.InputStream;

final class PathNode
{
    /**
     * Object this leg ends at; where it has a copy, the copy's position is used. For layer 99 it
     * is replaced by an entry of GameObject.wallObjects.
     */
    GameObject node;
    /**
     * Bits ORed down the chain: root 5, reflected leg 1, detour leg 4, direct leg 0. A detour that
     * returns early keeps only its own 4.
     */
    int weight;
    /**
     * Vector from this node's object to the parent's start point or its mirror. It is null for the
     * root and for layers 25 and 99; a detour leg stretches it to both legs' length.
     */
    int[] delta;
    /**
     * Start point for a following leg. For layers 1 to 15 it lies CONTACT_RADIUS from the object,
     * away from the parent; direct and reflected legs leave it null for layer 0.
     */
    int[] position;
    PathNode parent;
    /**
     * Accumulated cost: each leg adds its own distance term to a share of the parent's cost.
     * Integer.MAX_VALUE marks a leg whose score or alignment would divide by zero or is not
     * positive.
     */
    int evaluated;
    /**
     * The parent's score times this score, rounded; it equals the score at the root. It is not a
     * product over the whole chain.
     */
    int combinedScore;
    /**
     * Sum of leg lengths from the root, in position units.
     */
    int length;
    /**
     * Dot product of this leg's unit direction with the parent's offset divided by CONTACT_RADIUS;
     * 16384 when both point the same way.
     */
    int score;
    
    /**
     * Only the name is passed on; the class argument is unused.
     */
    public static final InputStream openResource(final Class clazz, final String s) {
        return AndroidWrapper.openResource(s);
    }
    
    /**
     * Root node placed on the circle of TileMap.CONTACT_RADIUS around the object's copy at the given
     * angle; score 1.0 and length 0 start the chain.
     */
    public PathNode(final GameObject node, final int angle) {
        this.node = node;
        // Root weight 5 carries both the 1 and 4 bits set by reflected and detour legs. Its cost
        // starts at 4096, which is 0.25.
        this.weight = 5;
        this.evaluated = 4096;
        this.score = 16384;
        // x uses sineFixed(angle) and y uses sineFixed(FIX_QUARTER - angle), each scaled by
        // CONTACT_RADIUS and rounded by +8192 >> 14.
        this.position = new int[] { this.node.copy.posX + (int)((long)TileMap.CONTACT_RADIUS * GameEngine.sineFixed(angle) + 8192L >> 14), this.node.copy.posY + (int)((long)TileMap.CONTACT_RADIUS * GameEngine.sineFixed(GameEngine.FIX_QUARTER - angle) + 8192L >> 14) };
        this.length = 0;
        this.combinedScore = this.score;
    }
    
    /**
     * Extends parent by a direct leg to node. Position, score and cost depend on node.layer, and
     * layers other than 0 to 15, 25 and 99 set none of them.
     */
    public PathNode(final GameObject node, final PathNode parent) {
        this.node = node;
        this.parent = parent;
        this.weight = 0;
        // Layer 25 ends at the object's own position with score 1.0 and a fixed cost of 1638; the
        // parent's cost is not added.
        if (node.layer == 25) {
            this.position = new int[] { this.node.posX, this.node.posY };
            this.delta = null;
            this.evaluated = 1638;
            this.score = 16384;
        }
        else if (node.layer == 99) {
            this.position = new int[] { this.node.posX, this.node.posY };
            this.delta = null;
            this.node = GameObject.wallObjects[node.level];
            this.evaluated = 1638;
            this.score = 16384;
        }
        else if (node.layer == 0) {
            // delta points from this object's copy to the parent's start point. Layer 0 gets no
            // start point of its own.
            this.delta = new int[] { parent.position[0] - node.copy.posX, parent.position[1] - node.copy.posY };
            final int distanceFixed = GameEngine.hypotFixed(this.delta[0], this.delta[1]);
            // A parent in layers up to 15 constrains direction, so the score compares the new leg
            // with that parent's offset. Any other parent accepts every direction at full score
            // and adds only distance plus its own cost.
            if (parent.node.layer <= 15) {
                final int dirX = (int)(((long)this.delta[0] << 14 << 1) / distanceFixed + 1L) >> 1;
                final int dirY = (int)(((long)this.delta[1] << 14 << 1) / distanceFixed + 1L) >> 1;
                // Example: dirX 16384 and dirY 0 with a parent offset of (CONTACT_RADIUS, 0) give
                // (16384 * 16384 + 8192) >> 14 = 16384. A perpendicular offset gives 0.
                this.score = (int)((long)dirX * ((int)(((long)(parent.node.copy.posX - parent.position[0]) << 14 << 1) / TileMap.CONTACT_RADIUS + 1L) >> 1) + 8192L >> 14) + (int)((long)dirY * ((int)(((long)(parent.node.copy.posY - parent.position[1]) << 14 << 1) / TileMap.CONTACT_RADIUS + 1L) >> 1) + 8192L >> 14);
                // A zero score would make the division below divide by zero, so the leg takes the
                // largest cost instead.
                if (this.score == 0) {
                    this.evaluated = Integer.MAX_VALUE;
                }
                else {
                    // Cost is 16 times the distance plus the parent's cost divided by TURN_RATE and by
                    // the score, so poorer alignment makes a node dearer.
                    this.evaluated = (int)(16L * distanceFixed + 8192L >> 14) + ((int)(((long)((int)(((long)parent.evaluated << 14 << 1) / TileMap.TURN_RATE + 1L) >> 1) << 14 << 1) / this.score + 1L) >> 1);
                }
            }
            else {
                this.score = 16384;
                // Distance term: (16 * d + 8192) >> 14, so 100.0 units (1638400) cost 1600.
                this.evaluated = (int)(16L * distanceFixed + 8192L >> 14) + parent.evaluated;
            }
        }
        else if (node.layer <= 15) {
            this.delta = new int[] { parent.position[0] - node.copy.posX, parent.position[1] - node.copy.posY };
            final int distanceFixed2 = GameEngine.hypotFixed(this.delta[0], this.delta[1]);
            // invDistance is 1/d in fixed point: 2^29 / d, then +1 >> 1 to round. So d = 16384
            // gives 16384.
            final int invDistance = (int)(536870912L / distanceFixed2 + 1L) >> 1;
            // The start point is CONTACT_RADIUS from the copy against delta, on the far side from
            // the parent's start. CONTACT_RADIUS * delta is rounded first, then multiplied by
            // invDistance and rounded again.
            this.position = new int[] { node.copy.posX - (int)((long)(int)((long)TileMap.CONTACT_RADIUS * this.delta[0] + 8192L >> 14) * invDistance + 8192L >> 14), node.copy.posY - (int)((long)(int)((long)TileMap.CONTACT_RADIUS * this.delta[1] + 8192L >> 14) * invDistance + 8192L >> 14) };
            if (parent.node.layer <= 15) {
                final int dirX = (int)(((long)this.delta[0] << 14 << 1) / distanceFixed2 + 1L) >> 1;
                final int dirY = (int)(((long)this.delta[1] << 14 << 1) / distanceFixed2 + 1L) >> 1;
                this.score = (int)((long)dirX * ((int)(((long)(parent.node.copy.posX - parent.position[0]) << 14 << 1) / TileMap.CONTACT_RADIUS + 1L) >> 1) + 8192L >> 14) + (int)((long)dirY * ((int)(((long)(parent.node.copy.posY - parent.position[1]) << 14 << 1) / TileMap.CONTACT_RADIUS + 1L) >> 1) + 8192L >> 14);
                if (this.score == 0) {
                    this.evaluated = Integer.MAX_VALUE;
                }
                else {
                    this.evaluated = (int)(16L * distanceFixed2 + 8192L >> 14) + ((int)(((long)((int)(((long)parent.evaluated << 14 << 1) / TileMap.TURN_RATE + 1L) >> 1) << 14 << 1) / this.score + 1L) >> 1);
                }
            }
            else {
                this.score = 16384;
                this.evaluated = (int)(16L * distanceFixed2 + 8192L >> 14) + parent.evaluated;
            }
        }
        // combinedScore uses the parent's own score, not its combinedScore, so it covers only two
        // legs.
        if (parent != null) {
            this.weight |= parent.weight;
            // length adds |delta|, the distance from the object to the parent's start point.
            this.length = parent.length + GameEngine.hypotFixed(this.delta[0], this.delta[1]);
            this.combinedScore = (int)((long)parent.score * this.score + 8192L >> 14);
        }
        else {
            this.length = 0;
            this.combinedScore = this.score;
        }
    }
    
    /**
     * Extends parent by a leg reflected across one of four straight borders chosen by side. The
     * parent's start point and object are mirrored, then treated like a direct parent.
     */
    public PathNode(final GameObject node, final PathNode parent, final int side) {
        this.node = node;
        this.parent = parent;
        this.weight = 1;
        GameObject copy;
        // A parent without a copy supplies its own node as the object to mirror.
        if (parent.node.copy == null) {
            copy = parent.node;
        }
        else {
            copy = parent.node.copy;
        }
        int mirroredX = 0;
        int mirroredY = 0;
        int mirroredParentX = 0;
        int mirroredParentY = 0;
        int border;
        // Mirror the parent position and the parent's object across the chosen border
        if (side == 0) {
            // Sides 0 and 1 reflect x across the line x = border, and sides 2 and 3 reflect y
            // across y = border, via 2 * border - value. Example: border 10 and x 4 give 16. Each
            // border is shifted by TileMap.HALF_COLLISION_RADIUS, and any side other than 0, 1 or
            // 2 uses side 3's line.
            border = 2015232 + TileMap.HALF_COLLISION_RADIUS;
            mirroredX = border * 2 - parent.position[0];
            mirroredY = parent.position[1];
            mirroredParentX = border * 2 - copy.posX;
            mirroredParentY = copy.posY;
        }
        else if (side == 1) {
            border = 6684672 - TileMap.HALF_COLLISION_RADIUS;
            mirroredX = border * 2 - parent.position[0];
            mirroredY = parent.position[1];
            mirroredParentX = border * 2 - copy.posX;
            mirroredParentY = copy.posY;
        }
        else if (side == 2) {
            border = -(2015232 + TileMap.HALF_COLLISION_RADIUS);
            mirroredX = parent.position[0];
            mirroredY = border * 2 - parent.position[1];
            mirroredParentX = copy.posX;
            mirroredParentY = border * 2 - copy.posY;
        }
        else {
            border = -(11091968 - TileMap.HALF_COLLISION_RADIUS);
            mirroredX = parent.position[0];
            mirroredY = border * 2 - parent.position[1];
            mirroredParentX = copy.posX;
            mirroredParentY = border * 2 - copy.posY;
        }
        // As in a direct leg, layer 0 gets only delta, while layers 1 to 15 also get a start point
        // behind the object.
        if (node.layer == 0) {
            this.delta = new int[] { mirroredX - node.copy.posX, mirroredY - node.copy.posY };
        }
        else if (node.layer <= 15) {
            this.delta = new int[] { mirroredX - node.copy.posX, mirroredY - node.copy.posY };
            final int invDistance = (int)(536870912L / GameEngine.hypotFixed(this.delta[0], this.delta[1]) + 1L) >> 1;
            this.position = new int[] { node.copy.posX - (int)((long)(int)((long)TileMap.CONTACT_RADIUS * this.delta[0] + 8192L >> 14) * invDistance + 8192L >> 14), node.copy.posY - (int)((long)(int)((long)TileMap.CONTACT_RADIUS * this.delta[1] + 8192L >> 14) * invDistance + 8192L >> 14) };
        }
        final int distance = GameEngine.hypotFixed(this.delta[0], this.delta[1]);
        if (parent.node.layer <= 15) {
            final int dirX = (int)(((long)this.delta[0] << 14 << 1) / distance + 1L) >> 1;
            final int dirY = (int)(((long)this.delta[1] << 14 << 1) / distance + 1L) >> 1;
            final int parentOffsetX = (int)(((long)(mirroredParentX - mirroredX) << 14 << 1) / TileMap.CONTACT_RADIUS + 1L) >> 1;
            // The score uses the mirrored parent offset, so the required direction is reflected
            // too.
            this.score = (int)((long)dirY * ((int)(((long)(mirroredParentY - mirroredY) << 14 << 1) / TileMap.CONTACT_RADIUS + 1L) >> 1) + 8192L >> 14) + (int)((long)dirX * parentOffsetX + 8192L >> 14);
            if (this.score == 0) {
                this.evaluated = Integer.MAX_VALUE;
            }
            else {
                // Apart from using mirrored points, the cost equals a direct leg's plus a fixed
                // 3277.
                this.evaluated = (int)(16L * distance + 8192L >> 14) + 3277 + ((int)(((long)((int)(((long)parent.evaluated << 14 << 1) / TileMap.TURN_RATE + 1L) >> 1) << 14 << 1) / this.score + 1L) >> 1);
            }
        }
        else {
            this.score = 16384;
            this.evaluated = (int)(16L * distance + 8192L >> 14) + 3277 + parent.evaluated;
        }
        if (parent != null) {
            this.weight |= parent.weight;
            this.length = parent.length + GameEngine.hypotFixed(this.delta[0], this.delta[1]);
            this.combinedScore = (int)((long)parent.score * this.score + 8192L >> 14);
        }
        else {
            this.length = 0;
            this.combinedScore = this.score;
        }
    }
    
    /**
     * Extends parent by two legs: from node to a point on a circle around gameObject, then on to
     * the parent's start point.
     */
    public PathNode(final GameObject node, final PathNode parent, final GameObject gameObject) {
        this.node = node;
        this.parent = parent;
        this.weight = 4;
        // Both objects are replaced by their copies where they have one.
        GameObject copy = gameObject;
        if (gameObject.copy != null) {
            copy = gameObject.copy;
        }
        GameObject nodeCopy;
        if (node.copy == null) {
            nodeCopy = node;
        }
        else {
            nodeCopy = node.copy;
        }
        int radius;
        if (copy.layer <= 15) {
            radius = TileMap.CONTACT_RADIUS;
        }
        else {
            // Objects above layer 15 use HALF_COLLISION_RADIUS plus 163840 as the detour radius instead of
            // TileMap.CONTACT_RADIUS.
            radius = (TileMap.HALF_COLLISION_RADIUS + 163840);
        }
        // findPosition returns the point on the circle of this radius around copy where the two
        // legs meet.
        final int[] position = findPosition(nodeCopy, copy, parent.position, radius);
        this.delta = new int[] { position[0] - nodeCopy.posX, position[1] - nodeCopy.posY };
        final int distanceFixed = GameEngine.hypotFixed(this.delta[0], this.delta[1]);
        final int dirX = (int)(((long)this.delta[0] << 14 << 1) / distanceFixed + 1L) >> 1;
        final int dirY = (int)(((long)this.delta[1] << 14 << 1) / distanceFixed + 1L) >> 1;
        // alignment is the first leg's direction dotted with (copy - point) / radius, the unit
        // vector toward the circle's centre. 16384 means the leg heads straight at the centre.
        final int alignment = (int)((long)dirX * ((int)(((long)(copy.posX - position[0]) << 14 << 1) / radius + 1L) >> 1) + 8192L >> 14) + (int)((long)dirY * ((int)(((long)(copy.posY - position[1]) << 14 << 1) / radius + 1L) >> 1) + 8192L >> 14);
        // distanceFixed2 is the second leg, from the circle point to the parent's start.
        final int distanceFixed2 = GameEngine.hypotFixed(parent.position[0] - position[0], parent.position[1] - position[1]);
        // The next start point lies CONTACT_RADIUS behind node, against the first leg's direction.
        this.position = new int[] { nodeCopy.posX - (int)((long)dirX * TileMap.CONTACT_RADIUS + 8192L >> 14), nodeCopy.posY - (int)((long)dirY * TileMap.CONTACT_RADIUS + 8192L >> 14) };
        if (parent.node.layer <= 15) {
            this.score = (int)((long)dirX * ((int)(((long)(parent.node.copy.posX - parent.position[0]) << 14 << 1) / TileMap.CONTACT_RADIUS + 1L) >> 1) + 8192L >> 14) + (int)((long)dirY * ((int)(((long)(parent.node.copy.posY - parent.position[1]) << 14 << 1) / TileMap.CONTACT_RADIUS + 1L) >> 1) + 8192L >> 14);
            // A non-positive score stops here with the largest cost. Weight, length and
            // combinedScore stay 4, 0 and 0.
            if (this.score <= 0) {
                this.evaluated = Integer.MAX_VALUE;
                return;
            }
            this.evaluated = (int)(((long)((int)(((long)parent.evaluated << 14 << 1) / TileMap.TURN_RATE + 1L) >> 1) << 14 << 1) / this.score + 1L) >> 1;
            // The stored score is the smaller of the parent match and the circle alignment.
            this.score = ((alignment < this.score) ? alignment : this.score);
        }
        else {
            this.score = alignment;
            this.evaluated = parent.evaluated;
        }
        // The second leg's distance term is added before the turn at the circle is priced.
        this.evaluated = (int)(16L * distanceFixed2 + 8192L >> 14) + this.evaluated;
        // Layer 27 prices the turn by dividing by 11469 (about 0.7 of 16384), raising the cost by
        // about 43% whatever the alignment.
        if (copy.layer == 27) {
            this.evaluated = (int)(16L * distanceFixed + 8192L >> 14) + ((int)(((long)this.evaluated << 14 << 1) / 11469L + 1L) >> 1);
        }
        else if (alignment == 16384) {
            this.evaluated = Integer.MAX_VALUE;
        }
        else {
            this.evaluated = (int)(16L * distanceFixed + 8192L >> 14) + ((int)(((long)((int)(((long)this.evaluated << 14 << 1) / TileMap.TURN_RATE + 1L) >> 1) << 14 << 1) / (16384 - alignment) + 1L) >> 1);
        }
        // delta is stretched by (d + d2) / d so its length equals both legs together. Example: d =
        // 3.0 and d2 = 1.0 give a stretch of 4/3 and a length of 4.0.
        final int stretch = (int)(((long)(distanceFixed + distanceFixed2) << 14 << 1) / distanceFixed + 1L) >> 1;
        this.delta[0] = (int)((long)this.delta[0] * stretch + 8192L >> 14);
        this.delta[1] = (int)((long)this.delta[1] * stretch + 8192L >> 14);
        if (parent != null) {
            this.weight |= parent.weight;
            // length adds both legs rather than |delta|.
            this.length = parent.length + distanceFixed + distanceFixed2;
            this.combinedScore = (int)((long)parent.score * this.score + 8192L >> 14);
        }
        else {
            this.length = 0;
            this.combinedScore = this.score;
        }
    }
    
    /**
     * Bisects an angle on the circle around center, between the angles of from and target. It
     * stops when the midpoint of the angles from the candidate point toward from and toward target
     * equals the candidate's own angle, and returns that point in map coordinates.
     */
    private static int[] findPosition(final GameObject from, final GameObject center, final int[] target, final int radius) {
        final int fromX = from.posX - center.posX;
        final int fromY = from.posY - center.posY;
        final int distanceFixed = GameEngine.hypotFixed(fromX, fromY);
        // Angles come from GameEngine.computeFixedRatio of the unit y and x. Values above 8192 are
        // moved down by 16384 so both angles are compared in one range.
        int angleRadians = GameEngine.computeFixedRatio((int)(((long)fromY << 14 << 1) / distanceFixed + 1L) >> 1, (int)(((long)fromX << 14 << 1) / distanceFixed + 1L) >> 1);
        final int targetX = target[0] - center.posX;
        final int targetY = target[1] - center.posY;
        final int distanceFixed2 = GameEngine.hypotFixed(targetX, targetY);
        int angleRadians2 = GameEngine.computeFixedRatio((int)(((long)targetY << 14 << 1) / distanceFixed2 + 1L) >> 1, (int)(((long)targetX << 14 << 1) / distanceFixed2 + 1L) >> 1);
        if (angleRadians > 8192) {
            angleRadians -= 16384;
        }
        if (angleRadians2 > 8192) {
            angleRadians2 -= 16384;
        }
        int fraction = 8192;
        int low = 0;
        int high = 16384;
        int iterations = 0;
        // direction fixes which way the error moves fraction. When the two angles differ by at
        // most 8192 their order decides; otherwise the order is reversed because they straddle the
        // wrap.
        final int angleDiff = angleRadians - angleRadians2;
        int direction;
        if ((angleDiff < 0 ? -angleDiff : angleDiff) <= 8192) {
            if (angleRadians < angleRadians2) {
                direction = 1;
            }
            else {
                direction = -1;
            }
        }
        else if (angleRadians2 < angleRadians) {
            direction = 1;
        }
        else {
            direction = -1;
        }
        int offsetX;
        int offsetY;
        int error;
        // Bisect the angle on the circle around the center until the point's bisector matches it
        do {
            // fraction from 0 to 16384 picks an angle between the two through
            // Vec2Math.lerpAngleBy. The offset puts that angle on the circle: x from
            // sineFixed(FIX_QUARTER - angle), y from sineFixed(angle).
            final int lerpAngleBy = Vec2Math.lerpAngleBy(angleRadians, angleRadians2, fraction);
            offsetX = (int)((long)GameEngine.sineFixed(GameEngine.FIX_QUARTER - lerpAngleBy) * radius + 8192L >> 14);
            offsetY = (int)((long)GameEngine.sineFixed(lerpAngleBy) * radius + 8192L >> 14);
            final int toFromX = fromX - offsetX;
            final int toFromY = fromY - offsetY;
            final int distanceFixed3 = GameEngine.hypotFixed(toFromX, toFromY);
            final int fromDirX = (int)(((long)toFromX << 14 << 1) / distanceFixed3 + 1L) >> 1;
            final int fromDirY = (int)(((long)toFromY << 14 << 1) / distanceFixed3 + 1L) >> 1;
            int fromAngle = GameEngine.computeFixedRatio(fromDirY, fromDirX);
            final int toTargetX = targetX - offsetX;
            final int toTargetY = targetY - offsetY;
            final int distanceFixed4 = GameEngine.hypotFixed(toTargetX, toTargetY);
            final int targetDirX = (int)(((long)toTargetX << 14 << 1) / distanceFixed4 + 1L) >> 1;
            final int targetDirY = (int)(((long)toTargetY << 14 << 1) / distanceFixed4 + 1L) >> 1;
            int targetAngle = GameEngine.computeFixedRatio(targetDirY, targetDirX);
            if (fromAngle > 8192) {
                fromAngle -= 16384;
            }
            if (targetAngle > 8192) {
                targetAngle -= 16384;
            }
            // error is the midpoint of the two direction angles minus the candidate angle, wrapped
            // into -8192 to 8192 before its sign moves low or high.
            error = Vec2Math.lerpAngleBy(fromAngle, targetAngle, 8192) - lerpAngleBy;
            if (error > 8192) {
                error -= 16384;
            }
            if (error < -8192) {
                error += 16384;
            }
            // A zero error moves neither bound and ends the loop.
            if (error * direction < 0) {
                high = fraction;
            }
            else if (error * direction > 0) {
                low = fraction;
            }
            // The 16384-wide interval halves each pass, so 14 passes reach a width of 1.
            fraction = low + high >> 1;
            iterations++;
        } while (error != 0 && iterations < 14);
        // The point returned is the last one tested, not the final midpoint.
        return new int[] { center.posX + offsetX, center.posY + offsetY };
    }
}
