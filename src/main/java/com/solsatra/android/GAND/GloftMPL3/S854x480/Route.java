/*
 * Builds one node of a path chain linked back through previous, in 14-bit fixed point where 16384
 * is 1.0, a*b+8192>>14 is a rounded multiply and ((a<<15)/b+1)>>1 a rounded divide. Apart from the
 * starting constructor, each takes the previous node and mostly derives this node's point, a delta
 * from the owner's position, a scale from a dot product of unit directions, and a cost grown from
 * the previous cost. The constructors start a chain, reflect it across one of four fixed lines,
 * extend it to a unit, or aim it at a target through the contact point searchPoint finds on a
 * circle. A cost of Integer.MAX_VALUE marks a node the geometry rules out.
 */
package com.solsatra.android.GAND.GloftMPL3.S854x480;

import com.solsatra.android.wrapper.AndroidWrapper;

import java.io.InputStream;

final class Route
{
    /**
     * Starting node with no previous: point sits GameConfig.radius from the owner's snapshot, x
     * offset from sin(ang) and y from sin(quarterTurn - ang). flags 5 sets bits 0 and 2, which
     * later nodes inherit by OR; cost starts at 4096, scale at 1.0, and delta stays null.
     */
    public Route ( Unit me, int ang )
    {
        this.owner = me;
        this.flags = 5;
        this.cost = 4096;
        this.scale = 16384;

        int sX = this.owner.snapshot.posX + ( int ) ( ( long ) GameConfig.radius * BillingLog.sin( ang ) + 8192L >> 14 );
        int sY = this.owner.snapshot.posY + ( int ) ( ( long ) GameConfig.radius * BillingLog.sin( BillingLog.quarterTurn - ang ) + 8192L >> 14 );

         point = new int [] { sX, sY } ;

        this.distance = 0;
        this.weightedScale = this.scale;
    }

    /**
     * Ignores cls and hands the path straight to AndroidWrapper.openResource.
     */
    public static final InputStream openResource( Class<?> cls, String src )
    {
        return AndroidWrapper.openResource( src );
    }

    /**
     * Node reflected across one of four straight lines chosen by ang; the previous point and its
     * owner's anchor are mirrored, then scale and cost follow the plain constructor's rules plus a
     * fixed 3277 in the cost.
     */
    public Route ( Unit me, Route sn, int ang )
    {
        this.owner = me;
        this.previous = sn;
        this.flags = 1;

        Unit anchor;

        // anchor is the previous owner's snapshot when it has one, otherwise that owner itself.
        if ( sn.owner.snapshot == null )
        {
            anchor = sn.owner;
        }
        else
        {
            anchor = sn.owner.snapshot;
        }

        int prevX;
        int prevY;
        int selfX;
        int selfY;

        // mirror the previous point and its anchor across the wall given by ang
        if ( ang == 0 )
        {
            // Reflection is x' = 2m - x, so with m = 1000 an x of 1100 becomes 900; ang 0 and 1
            // flip x across vertical lines, 2 and 3 flip y across horizontal ones.
            int mirror = 2015232 + GameConfig.halfWidth;

            prevX = mirror * 2 - sn.point[ 0 ];
            prevY = sn.point[ 1 ];

            selfX = mirror * 2 - anchor.posX;
            selfY = anchor.posY;
        }
        else if ( ang == 1 )
        {
            int mirror = 6684672 - GameConfig.halfWidth;

            prevX = mirror * 2 - sn.point[ 0 ];
            prevY = sn.point[ 1 ];

            selfX = mirror * 2 - anchor.posX;
            selfY = anchor.posY;
        }
        else if ( ang == 2 )
        {
            int mirror = -( 2015232 + GameConfig.halfWidth );

            prevX = sn.point[ 0 ];
            prevY = mirror * 2 - sn.point[ 1 ];

            selfX = anchor.posX;
            selfY = mirror * 2 - anchor.posY;
        }
        else
        {
            // Any ang other than 0, 1 or 2 lands in this branch.
            int mirror = -( 11091968 - GameConfig.halfWidth );

            prevX = sn.point[ 0 ];
            prevY = mirror * 2 - sn.point[ 1 ];

            selfX = anchor.posX;
            selfY = mirror * 2 - anchor.posY;
        }

        // Both layer cases measure delta from the owner's snapshot to the mirrored previous point;
        // layers up to 15 also move point onto the owner's circle.
        if ( me.layer == 0 )
        {
            this. delta = new int [] { prevX - me.snapshot.posX, prevY - me.snapshot.posY };
        }
        else if ( me.layer <= 15 )
        {
            this. delta = new int [] { prevX - me.snapshot.posX, prevY - me.snapshot.posY };

            // scalar is about 2^28 / length, so (radius*delta >> 14) * scalar >> 14 equals
            // radius*delta/length and point lies GameConfig.radius from the owner, away from the
            // mirrored previous point. Length 32768 gives scalar (16384 + 1) >> 1 = 8192.
            int scalar = ( int ) ( 536870912L / BillingLog.length( this. delta [ 0 ], this.delta [ 1 ] ) + 1L ) >> 1;

            this. point = new int [] { me.snapshot.posX - ( int ) ( ( long ) ( int ) ( ( long ) GameConfig.radius * this.delta [ 0 ] + 8192L >> 14 ) * scalar + 8192L >> 14 ), me.snapshot.posY - ( int ) ( ( long ) ( int ) ( ( long ) GameConfig.radius * this.delta [ 1 ] + 8192L >> 14 ) * scalar + 8192L >> 14 ) } ;
        }

        int B = BillingLog.length( this. delta [ 0 ], this.delta [ 1 ] );

        // scale is the dot product of this segment's unit direction with the vector from the
        // mirrored previous point to the mirrored anchor divided by radius, a unit vector when
        // that point lies GameConfig.radius from the anchor.
        if ( sn.owner.layer <= 15 )
        {
            int sx = ( int ) ( ( ( long ) this. delta [ 0 ] << 14 << 1 ) / B + 1L ) >> 1;
            int sy = ( int ) ( ( ( long ) this.delta [ 1 ] << 14 << 1 ) / B + 1L ) >> 1;

            int px = ( int ) ( ( ( long ) ( selfX - prevX ) << 14 << 1 ) / GameConfig.radius + 1L ) >> 1;
            int py = ( int ) ( ( ( long ) ( selfY - prevY ) << 14 << 1 ) / GameConfig.radius + 1L ) >> 1;

            this.scale = ( int ) ( ( long ) sy * py + 8192L >> 14 ) + ( int ) ( ( long ) sx * px + 8192L >> 14 );

            // A zero dot product would divide by zero in the cost formula, so the node gets the
            // maximum cost instead.
            if ( this.scale == 0 )
            {
                this.cost = Integer.MAX_VALUE;
            }
            else
            {
                // Cost is length/1024 (B << 4 then >> 14, so B = 102400 gives 100), plus 3277,
                // plus the previous cost divided by GameConfig.costScale and then by scale, so a
                // small scale inflates it.
                int hC = ( int ) ( ( ( long ) sn.cost << 14 << 1 ) / GameConfig.costScale + 1L ) >> 1;
                int ccost = ( int ) ( ( ( long ) B << 4 ) + 8192L >> 14 ) + 3277 + ( ( int ) ( ( ( long ) hC << 14 << 1 ) / this.scale + 1L ) >> 1 );

                this.cost = ccost;
            }
        }
        else
        {
            // With a previous owner above layer 15 there is no angle factor: scale stays 1.0 and
            // the previous cost carries over unchanged.
            this.scale = 16384;
            this.cost = ( int ) ( ( ( long ) B << 4 ) + 8192L >> 14 ) + 3277 + sn.cost;
        }

        // sn was read above, so it is non-null here. flags accumulate by OR, distance adds this
        // segment's length, and weightedScale multiplies the previous node's scale (not its
        // weightedScale) by this one, so it spans only the last two links.
        if ( sn != null )
        {
            this.flags |= sn.flags;
            this.distance = sn.distance + BillingLog.length( this. delta [ 0 ], this.delta [ 1 ] );

            this.weightedScale = ( int ) ( ( long ) sn.scale * this.scale + 8192L >> 14 );
        }
        else
        {
            this.distance = 0;
            this.weightedScale = this.scale;
        }
    }

    /**
     * Plain extension to unit me; flags start at 0. Layers 25 and 99 make an endpoint at the
     * unit's own position with cost 1638 and scale 1.0 and leave delta null, so they are built
     * only with sn null, since the tail would call length on delta; layer 0 and layers up to 15
     * read sn.point and need a previous node.
     */
    public Route ( Unit me, Route sn )
    {
        this.owner = me;
        this.previous = sn;
        this.flags = 0;

        if ( me.layer == 25 )
        {
            this.point = new int [] { this.owner.posX, this.owner.posY };
            this. delta = null;
            this.cost = 1638;

            this.scale = 16384;
        }
        else if ( me.layer == 99 )
        {
            this.point = new int [] { this.owner.posX, this.owner.posY };
            this. delta = null;
            // Layer 99 keeps the original unit's position in point but reassigns owner to the grid
            // unit indexed by its health value.
            this.owner = Unit.gridUnits[ me.health ];
            this.cost = 1638;
            this.scale = 16384;
        }
        else if ( me.layer == 0 )
        {
            // Neither branch of this constructor adds the fixed 3277 used by the mirrored
            // constructor.
            this. delta = new int [] { sn.point[ 0 ] - me.snapshot.posX, sn.point[ 1 ] - me.snapshot.posY };
            int dist = BillingLog.length( this. delta [ 0 ], this.delta [ 1 ] );

            if ( sn.owner.layer <= 15 )
            {
                int tt = ( int ) ( ( ( long ) this. delta [ 0 ] << 14 << 1 ) / dist + 1L ) >> 1;

                int sx = ( int ) ( ( ( long ) this.delta [ 1 ] << 14 << 1 ) / dist + 1L ) >> 1;

                // xx, yy is the vector from the previous point back to its owner's snapshot over
                // radius, a unit vector when that point sits GameConfig.radius away; its dot
                // product with this segment's direction gives scale.
                int xx = ( int ) ( ( ( long ) ( sn.owner.snapshot.posX - sn.point[ 0 ] ) << 14 << 1 ) / GameConfig.radius + 1L ) >> 1;
                int yy = ( int ) ( ( ( long ) ( sn.owner.snapshot.posY - sn.point[ 1 ] ) << 14 << 1 ) / GameConfig.radius + 1L ) >> 1;

                this.scale = ( int ) ( ( long ) tt * xx + 8192L >> 14 ) + ( int ) ( ( long ) sx * yy + 8192L >> 14 );

                if ( this.scale == 0 )
                {
                    this.cost = Integer.MAX_VALUE;
                }
                else
                {
                    int sllo = ( int ) ( ( ( long ) sn.cost << 14 << 1 ) / GameConfig.costScale + 1L ) >> 1;

                    this.cost = ( int ) ( ( ( long ) dist << 4 ) + 8192L >> 14 ) + ( ( int ) ( ( ( long ) sllo << 14 << 1 ) / this.scale + 1L ) >> 1 );
                }

            }
            else
            {
                this.scale = 16384;
                this.cost = ( int ) ( ( ( long ) dist << 4 ) + 8192L >> 14 ) + sn.cost;
            }
        }
        else if ( me.layer <= 15 )
        {
            this. delta = new int [] { sn.point[ 0 ] - me.snapshot.posX, sn.point[ 1 ] - me.snapshot.posY };

            int dist = BillingLog.length( this. delta [ 0 ], this.delta [ 1 ] );
            // fin is about 2^28 / dist, the same reciprocal as scalar in the mirrored constructor,
            // placing point radius away from the owner, opposite the previous point.
            int fin = ( int ) ( 536870912L / dist + 1L ) >> 1;
            this. point = new int [] { me.snapshot.posX - ( int ) ( ( long ) ( int ) ( ( long ) GameConfig.radius * this.delta [ 0 ] + 8192L >> 14 ) * fin + 8192L >> 14 ), me.snapshot.posY - ( int ) ( ( long ) ( int ) ( ( long ) GameConfig.radius * this.delta [ 1 ] + 8192L >> 14 ) * fin + 8192L >> 14 ) } ;

            if ( sn.owner.layer <= 15 )
            {
                int sx = ( int ) ( ( ( long ) this. delta [ 0 ] << 14 << 1 ) / dist + 1L ) >> 1;
                int sy = ( int ) ( ( ( long ) this.delta [ 1 ] << 14 << 1 ) / dist + 1L ) >> 1;

                int xx = ( int ) ( ( ( long ) ( sn.owner.snapshot.posX - sn.point[ 0 ] ) << 14 << 1 ) / GameConfig.radius + 1L ) >> 1;
                int yy = ( int ) ( ( ( long ) ( sn.owner.snapshot.posY - sn.point[ 1 ] ) << 14 << 1 ) / GameConfig.radius + 1L ) >> 1;

                this.scale = ( int ) ( ( long ) sx * xx + 8192L >> 14 ) + ( int ) ( ( long ) sy * yy + 8192L >> 14 );

                if ( this.scale == 0 )
                {
                    this.cost = Integer.MAX_VALUE;
                }
                else
                {
                    int sllo = ( int ) ( ( ( long ) sn.cost << 14 << 1 ) / GameConfig.costScale + 1L ) >> 1;

                    this.cost = ( int ) ( ( ( long ) dist << 4 ) + 8192L >> 14 ) + ( ( int ) ( ( ( long ) sllo << 14 << 1 ) / this.scale + 1L ) >> 1 );
                }
            }
            else
            {
                this.scale = 16384;
                this.cost = ( int ) ( ( ( long ) dist << 4 ) + 8192L >> 14 ) + sn.cost;
            }
        }

        if ( sn != null )
        {
            this.flags |= sn.flags;
            this.distance = sn.distance + BillingLog.length( this. delta [ 0 ], this.delta [ 1 ] );

            this.weightedScale = ( int ) ( ( long ) sn.scale * this.scale + 8192L >> 14 );
        }
        else
        {
            this.distance = 0;
            this.weightedScale = this.scale;
        }
    }

    /**
     * Node aimed at target unit tgroute: searchPoint finds where the path from sn.point touches a
     * circle around the target, and point, scale and cost are derived from that contact point tp;
     * flags start at 4.
     */
    public Route ( Unit me, Route sn, Unit tgroute )
    {
        this.owner = me;
        this.previous = sn;
        this.flags = 4;

        // Both units are replaced by their snapshots when present; owner was already set from the
        // original me.
        if ( tgroute.snapshot != null )
        {
            tgroute = tgroute.snapshot;
        }

        if ( me.snapshot != null )
        {
            me = me.snapshot;
        }

        int lastRadius;

        // Targets in layers up to 15 use GameConfig.radius as the contact circle, others halfWidth
        // plus 163840.
        if ( tgroute.layer <= 15 )
        {
            lastRadius = GameConfig.radius;
        }
        else
        {
            lastRadius = GameConfig.halfWidth + 163840;
        }

        int[] tp = searchPoint( me, tgroute, sn.point, lastRadius );

        this. delta = new int [] { tp[ 0 ] - me.posX, tp[ 1 ] - me.posY };
        int idle = BillingLog.length( this. delta [ 0 ], this.delta [ 1 ] );
        int finX = ( int ) ( ( ( long ) this. delta [ 0 ] << 14 << 1 ) / idle + 1L ) >> 1;
        int finY = ( int ) ( ( ( long ) this. delta [ 1 ] << 14 << 1 ) / idle + 1L ) >> 1;

        // previousFin is the unit vector from tp toward the target's center, so defFin is the
        // cosine between the approach direction and that inward normal; 16384 means head-on.
        int previousFinX = ( int ) ( ( ( long ) ( tgroute.posX - tp[ 0 ] ) << 14 << 1 ) / lastRadius + 1L ) >> 1;
        int previousFinY = ( int ) ( ( ( long ) ( tgroute.posY - tp[ 1 ] ) << 14 << 1 ) / lastRadius + 1L ) >> 1;

        int defFin = ( int ) ( ( long ) finX * previousFinX + 8192L >> 14 ) + ( int ) ( ( long ) finY * previousFinY + 8192L >> 14 );
        // avoid is the leg from the previous point to tp, added to both cost and distance.
        int avoid = BillingLog.length( sn.point[ 0 ] - tp[ 0 ], sn.point[ 1 ] - tp[ 1 ] );

        this. point = new int [] { me.posX - ( int ) ( ( long ) finX * GameConfig.radius + 8192L >> 14 ), me.posY - ( int ) ( ( long ) finY * GameConfig.radius + 8192L >> 14 ) } ;

        if ( sn.owner.layer <= 15 )
        {
            int xx = ( int ) ( ( ( long ) ( sn.owner.snapshot.posX - sn.point[ 0 ] ) << 14 << 1 ) / GameConfig.radius + 1L ) >> 1;
            int yy = ( int ) ( ( ( long ) ( sn.owner.snapshot.posY - sn.point[ 1 ] ) << 14 << 1 ) / GameConfig.radius + 1L ) >> 1;

            this.scale = ( int ) ( ( long ) finX * xx + 8192L >> 14 ) + ( int ) ( ( long ) finY * yy + 8192L >> 14 );

            // A zero or negative dot product returns at once with maximum cost, leaving distance,
            // weightedScale and inherited flags unset and delta unscaled.
            if ( this.scale <= 0 )
            {
                this.cost = Integer.MAX_VALUE;
                return ;
            }

            int shift = ( int ) ( ( ( long ) sn.cost << 14 << 1 ) / GameConfig.costScale + 1L ) >> 1;

            this.cost = ( int ) ( ( ( long ) shift << 14 << 1 ) / this.scale + 1L ) >> 1;
            // Once the cost has used the dot product, scale keeps the smaller of it and defFin.
            this.scale = ( defFin < this.scale ) ? defFin : this.scale;
        }
        else
        {
            this.scale = defFin;
            this.cost = sn.cost;
        }

        this.cost = ( int ) ( ( ( long ) avoid << 4 ) + 8192L >> 14 ) + this.cost;

        // Layer-27 targets divide the running cost by 11469 in fixed point (cost 11469 becomes
        // 16384) instead of by 1 - defFin.
        if ( tgroute.layer == 27 )
        {
            int last = ( int ) ( ( ( long ) this.cost << 14 << 1 ) / 11469L + 1L ) >> 1;

            this.cost = ( int ) ( ( ( long ) idle << 4 ) + 8192L >> 14 ) + last;
        }
        else if ( defFin == 16384 )
        {
            // A head-on approach, defFin exactly 1.0, would make the divisor 16384 - defFin zero
            // below, so it gets the maximum cost.
            this.cost = Integer.MAX_VALUE;
        }
        else
        {
            int hC = ( int ) ( ( ( long ) this.cost << 14 << 1 ) / GameConfig.costScale + 1L ) >> 1;

            // last is hC / (1 - defFin): with defFin 8192 (0.5) hC is doubled, ((hC << 15) / 8192
            // + 1) >> 1 = 2hC.
            int last = ( int ) ( ( ( long ) hC << 14 << 1 ) / ( 16384 - defFin ) + 1L ) >> 1;
            this.cost = ( int ) ( ( ( long ) idle << 4 ) + 8192L >> 14 ) + last;
        }

        // BC is (idle + avoid) / idle, stretching delta to the full two-leg length: idle 1000 and
        // avoid 500 give BC 24576, which is 1.5.
        int BC = ( int ) ( ( ( long ) ( idle + avoid ) << 14 << 1 ) / idle + 1L ) >> 1;

        this. delta [ 0 ] = ( int ) ( ( long ) this. delta [ 0 ] * BC + 8192L >> 14 );
        this. delta [ 1 ] = ( int ) ( ( long ) this. delta [ 1 ] * BC + 8192L >> 14 );

        // distance adds both legs, matching the stretched delta.
        if ( sn != null )
        {
            this.flags |= sn.flags;
            this.distance = sn.distance + idle + avoid;
            this.weightedScale = ( int ) ( ( long ) sn.scale * this.scale + 8192L >> 14 );
        }
        else
        {
            this.distance = 0;
            this.weightedScale = this.scale;
        }
    }

    // binary search for the point on the circle of lastRadius around target where the path bounces
    private static int [] searchPoint( Unit origin, Unit target, int [] currentPoint, int lastRadius )
    {
        // Works in coordinates relative to the target center; the angles of origin and of the
        // current point around the target bound the search, and mid is a weight from 0 to 16384
        // between them.
        int dx = origin.posX - target.posX;
        int dy = origin.posY - target.posY;

        int originDist = BillingLog.length( dx, dy );

        int currentAngleFin = BillingLog.atan2( ( int ) ( ( ( long ) dy << 14 << 1 ) / originDist + 1L ) >> 1,
                                           ( int ) ( ( ( long ) dx << 14 << 1 ) / originDist + 1L ) >> 1 );

        int cx = currentPoint[ 0 ] - target.posX;
        int cy = currentPoint[ 1 ] - target.posY;

        int currentDist = BillingLog.length( cx, cy );

        int currentAngleDron = BillingLog.atan2( ( int ) ( ( ( long ) cy << 14 << 1 ) / currentDist + 1L ) >> 1,
                                             ( int ) ( ( ( long ) cx << 14 << 1 ) / currentDist + 1L ) >> 1 );

        // Angles above 8192 are shifted down by 16384 so both lie in -8192..8192 before
        // interpolating.
        if ( currentAngleFin > 8192 )
        {
            currentAngleFin -= 16384;
        }

        if ( currentAngleDron > 8192 )
        {
            currentAngleDron -= 16384;
        }

        int mid = 8192;
        int AA = 0;
        int BB = 16384;
        int iterations = 0;
        int delta = currentAngleFin - currentAngleDron;
        int direction;

        // direction fixes which sign of error means the weight is too high; when the two angles
        // are more than 8192 apart the comparison is reversed to allow for the wrap.
        if ( ( delta < 0 ? -delta : delta ) <= 8192 )
        {
            direction = currentAngleFin < currentAngleDron ? 1 : -1;
        }
        else
        {
            direction = currentAngleDron < currentAngleFin ? 1 : -1;
        }

        int XX;
        int YY;
        int error;

        do
        {
            int testAngle = FixedMath.lerpAngleWeighted( currentAngleFin, currentAngleDron, mid );

            // Candidate contact point on the circle: cosine via sin(quarterTurn - angle), sine
            // directly, each times lastRadius.
            XX = ( int ) ( ( long ) BillingLog.sin( BillingLog.quarterTurn - testAngle ) * lastRadius + 8192L >> 14 );
            YY = ( int ) ( ( long ) BillingLog.sin( testAngle ) * lastRadius + 8192L >> 14 );

            int ox = dx - XX;
            int oy = dy - YY;
            int DO1 = BillingLog.length( ox, oy );
            int px = ( int ) ( ( ( long ) ox << 14 << 1 ) / DO1 + 1L ) >> 1;

            int DO = BillingLog.atan2( ( int ) ( ( ( long ) oy << 14 << 1 ) / DO1 + 1L ) >> 1, px );

            int tx = cx - XX;
            int ty = cy - YY;
            int DD1 = BillingLog.length( tx, ty );
            int txx = ( int ) ( ( ( long ) tx << 14 << 1 ) / DD1 + 1L ) >> 1;

            int DD = BillingLog.atan2( ( int ) ( ( ( long ) ty << 14 << 1 ) / DD1 + 1L ) >> 1, txx );

            if ( DO > 8192 )
            {
                DO -= 16384;
            }

            if ( DD > 8192 )
            {
                DD -= 16384;
            }

            // error compares the mean of the directions toward origin and toward the current point
            // with the candidate's own angle; zero means the radius bisects them, as at a
            // reflection.
            error = FixedMath.lerpAngleWeighted( DO, DD, 8192 ) - testAngle;

            if ( error > 8192 )
            {
                error -= 16384;
            }

            if ( error < -8192 )
            {
                error += 16384;
            }

            // Narrow the weight interval on the side the error's sign points to; a zero error
            // leaves both bounds and ends the loop.
            if ( error * direction < 0 )
            {
                BB = mid;
            }
            else if ( error * direction > 0 )
            {
                AA = mid;
            }

            mid = AA + BB >> 1;
            // Fourteen halvings shrink the 16384-wide interval to width 1, so the loop runs at
            // most 14 times.
            iterations++;
        }
        while ( error != 0 && iterations < 14 );

        // XX and YY come from the last tested angle, not the final mid, turned back into absolute
        // coordinates.
        return new int[] { target.posX + XX, target.posY + YY };
    }

    /**
     * owner is the unit this node belongs to (for layer 99, the grid unit); previous links back
     * toward the chain start.
     */
    Unit owner;
    Route previous;

    /**
     * Absolute position of this node's contact or end point.
     */
    int[] point;
    /**
     * Vector from the owner's position to the previous point or contact point; null for starting
     * nodes and layers 25 and 99.
     */
    int [] delta;

    int flags;
    int distance;
    /**
     * Integer.MAX_VALUE marks an unusable node; otherwise it grows from the previous node's cost.
     */
    int cost;
    /**
     * Fixed-point factor where 16384 is 1.0, usually a dot product of unit directions.
     */
    int scale;
    int weightedScale;
}
