/*
 * Draws game objects as shaded, textured tiles in one of two modes chosen at construction: a
 * top-down orthographic view when the tilt angle is zero, or a perspective view built from a
 * rotation quaternion, an eye position and a viewport. projectPoint and projectSprite write their
 * results into the shared fields screenX, screenY, depth and scale, and callers read those fields
 * straight after each call. drawSprite passes those values to drawSpriteTile, which shades every
 * tile pixel from a 128 × 128 texture with a diffuse term and a highlight term, then blits the
 * tile. In perspective mode, prepareGround and prepareShadow must run before render. They
 * rasterise textured triangles through drawTriangle into groundPixels and shadowPixels, and render
 * composites those buffers around the depth-sorted objects. The orthographic render walks the
 * object list in several ordered passes, and drawBall and drawObject let callers draw a tile at
 * given screen coordinates.
 */
package com.solsatra.android.GAND.GloftMPL3.S400x240;

import javax.microedition.wrapper.Graphics;

import com.solsatra.android.wrapper.AndroidWrapper;
import java.io.InputStream;

// All coordinates and factors are fixed-point values with 14 fractional bits.
final class SpriteRenderer2 implements Palette, FixedPointConstants
{

    /**
     * View rotation as a matrix, built once from the constructor's quaternion. Rows 0 and 1 give a
     * point's screen-plane offsets relative to the eye. Row 2 gives its view depth, which
     * projectSprite uses for sizing and the constructor uses to build projX/Y/Z.
     */
    private Matrix3 transform;
    /**
     * Adjugate of transform. The perspective branches of drawSpriteTile multiply each tile point
     * by it to get a world-space normal for lighting. The orthographic branches read precomputed
     * ProjectedPoint vectors instead.
     */
    public Matrix3 lightMatrix;
    /**
     * Viewport left edge in pixels. In perspective mode render overwrites it with 346 or 5,
     * depending on GameEngine2.activeSide, and recomputes centerX to match.
     */
    private int viewX;
    /**
     * Viewport top, width and height in pixels. They clip drawTriangle and drawSpriteTile.
     * groundPixels and shadowPixels are viewWidth × viewHeight buffers indexed relative to viewX
     * and viewY.
     */
    private int viewY;
    private int viewWidth;
    private int viewHeight;
    /**
     * Viewport centre in 14-bit fixed point. Example: width 200 at x0 10 gives (100 + 10) << 14 =
     * 1802240. Perspective projection adds it to the scaled view offsets before rounding to
     * pixels.
     */
    private int centerX;
    private int centerY;
    /**
     * Eye z. In orthographic mode projectPoint reports it as the depth of every point, and
     * projectSprite divides by originZ - 2 × height to scale objects.
     */
    public int originZ;
    /**
     * Eye x and y in world units. Perspective projection subtracts them from each point, and
     * drawSpriteTile uses them to build the view direction for highlights.
     */
    private int originX;
    private int originY;
    /**
     * Outputs of the last projectPoint or projectSprite call: pixel position, fixed-point size and
     * depth. Every call overwrites them, so each caller copies them before projecting again. When
     * the perspective divisor is not positive, projectSprite zeroes scale and leaves the position
     * from the previous call.
     */
    private int screenX;
    private int screenY;
    private int scale;
    private int depth;
    /**
     * True when the constructor's tilt angle is 0. It selects the top-down mapping in every
     * projection and drawing method. It also decides whether tileCache and the per-layer buffers
     * in GameEngine2.levelGrid are used.
     */
    private boolean orthographic;
    /**
     * A fixed orientation quaternion times the inverse of the view rotation. drawSpriteTile
     * multiplies each object's own rotation by it to orient the texture lookup.
     */
    private Quaternion viewMatrix;
    /**
     * Orthographic only. For each tile size (index size - 2) it holds the ProjectedPoint for each
     * pixel of GameEngine2.cells, so lighting reads stored vectors instead of transforming points
     * per frame. Only the indices the constructor fills are non-null.
     */
    private ProjectedPoint[][] tileCache;
    /**
     * For each layer, the sprX, sprY and size last shaded into that layer's buffer. An
     * orthographic draw with the same three values skips shading and blits the old pixels. For
     * layers 16 and 17 the sprite type must also match.
     */
    private int[][] edgeCache;
    /**
     * Perspective-mode backdrops the size of the viewport. prepareGround and prepareShadow fill
     * them, and render composites them before and after the moving objects. They stay null until
     * those methods run.
     */
    private int[] groundPixels;
    private int[] shadowPixels;
    /**
     * Projection scale in fixed point, derived from the tilt angle and the shorter viewport side.
     * projectSprite divides it by view depth to size objects.
     */
    private int projScale;
    /**
     * Third row of transform multiplied by -1/projScale. The dot product of a point's offset from
     * the eye with this vector is the perspective divisor in projectPoint and projectSprite.
     */
    private int projX;
    private int projY;
    private int projZ;

    /**
     * Builds the view from a rotation quaternion, an eye position, a tilt angle and a viewport.
     * The quaternion must have a nonzero squared norm, or the reciprocal taken for its inverse
     * divides by zero and throws ArithmeticException. A nonzero tilt must likewise yield a nonzero
     * projScale.
     */
    public SpriteRenderer2(int originX, int originY, int originZ, int tiltAngle, Quaternion rotation, int x0, int y0, int width, int height)
    {
        // transform must exist before lightMatrix and projX/Y/Z, which are all built from its
        // entries.
        transform = rotation.toMatrix();
        // adjugate of the view transform
        lightMatrix = new Matrix3(
            (int) ((long) transform.m22 * transform.m11 + 8192L >> 14) - (int) ((long) transform.m21 * transform.m12 + 8192L >> 14),
            (int) ((long) transform.m21 * transform.m02 + 8192L >> 14) - (int) ((long) transform.m22 * transform.m01 + 8192L >> 14),
            (int) ((long) transform.m12 * transform.m01 + 8192L >> 14) - (int) ((long) transform.m11 * transform.m02 + 8192L >> 14),
            (int) ((long) transform.m20 * transform.m12 + 8192L >> 14) - (int) ((long) transform.m22 * transform.m10 + 8192L >> 14),
            (int) ((long) transform.m22 * transform.m00 + 8192L >> 14) - (int) ((long) transform.m20 * transform.m02 + 8192L >> 14),
            (int) ((long) transform.m10 * transform.m02 + 8192L >> 14) - (int) ((long) transform.m12 * transform.m00 + 8192L >> 14),
            (int) ((long) transform.m21 * transform.m10 + 8192L >> 14) - (int) ((long) transform.m11 * transform.m20 + 8192L >> 14),
            (int) ((long) transform.m01 * transform.m20 + 8192L >> 14) - (int) ((long) transform.m21 * transform.m00 + 8192L >> 14),
            (int) ((long) transform.m11 * transform.m00 + 8192L >> 14) - (int) ((long) transform.m01 * transform.m10 + 8192L >> 14)
        );
        // Eighteen layer slots, matching the 18 buffers drawSpriteTile allocates in
        // GameEngine2.levelGrid. Entries start at zero, and every uncached draw updates them.
        edgeCache = new int[18][3];
        this.originX = originX;
        this.originY = originY;
        this.originZ = originZ;
        viewX = x0;
        viewY = y0;
        viewWidth = width;
        viewHeight = height;
        // Operator precedence makes this (width / 2 + x0) << 14: the pixel centre shifted into
        // fixed point.
        centerX = width / 2 + x0 << 14;
        centerY = height / 2 + y0 << 14;
        // A zero tilt selects orthographic mode and leaves projScale and projX/Y/Z at 0. Only
        // perspective paths read them.
        if(tiltAngle == 0)
        {
            orthographic = true;
        } else
        {
            orthographic = false;
            // i1 is the fixed-point sine of half the tilt times the shorter of width and height,
            // an integer, so it stays in 14-bit format.
            int i1 = GameEngine.sineFixed(tiltAngle >> 1) * (width >= height ? height : width);
            // Divides i1 by sineFixed(FIX_QUARTER - half tilt) with rounding: shift one bit
            // further, divide, add 1, shift back. The final >> 1 halves the result.
            projScale = (int) (((long) i1 << 14 << 1) / GameEngine.sineFixed(GameEngine.FIX_QUARTER - (tiltAngle >> 1)) + 1L) >> 1 >> 1;
            // Rounded fixed-point reciprocal. 536870912 is 2^29, so (2^29 / v + 1) >> 1 is 2^28 /
            // v rounded, which is 1/v in 14-bit format. Example: projScale 32768 (2.0) gives
            // (16384 + 1) >> 1 = 8192 (0.5).
            int j1 = (int) (536870912L / projScale + 1L) >> 1;
            // Each component is rounded on its own with + 8192 >> 14, the half-unit rounding used
            // throughout.
            projX = -(int) ((long) transform.m20 * j1 + 8192L >> 14);
            projY = -(int) ((long) transform.m21 * j1 + 8192L >> 14);
            projZ = -(int) ((long) transform.m22 * j1 + 8192L >> 14);
        }
        // A constant orientation built from two fixed axis quaternions. It is combined with the
        // inverse view rotation below to give viewMatrix.
        Quaternion quaternion2 = Quaternion.multiply(Quaternion.scaled(0, 0, 16384, -4096), Quaternion.scaled(0, 16384, 0, 8192));
        // Squared norm of the rotation. k2 below is its reciprocal, so a unit quaternion gives j2
        // and k2 both close to 16384.
        int j2 = (int) ((long) rotation.w * rotation.w + 8192L >> 14) + (int) ((long) rotation.x * rotation.x + 8192L >> 14)
                + (int) ((long) rotation.y * rotation.y + 8192L >> 14) + (int) ((long) rotation.z * rotation.z + 8192L >> 14);
        int k2 = (int) (536870912L / j2 + 1L) >> 1;
        // inverse of the rotation: conjugate divided by the squared norm
        Quaternion quaternion3 = new Quaternion(-(int) ((long) rotation.w * k2 + 8192L >> 14), -(int) ((long) rotation.x * k2 + 8192L >> 14),
                -(int) ((long) rotation.y * k2 + 8192L >> 14), (int) ((long) rotation.z * k2 + 8192L >> 14));
        // Renormalises after the fixed-point scaling so the rounding in k2 does not change the
        // length of viewMatrix.
        quaternion3.normalize();
        // Quaternion products are not commutative: quaternion2 stays on the left and the inverse
        // rotation on the right.
        viewMatrix = quaternion2.multiplyBy(quaternion3);
        GameEngine2.vectorLength(originX, originY, originZ);
        // Only orthographic mode precomputes ProjectedPoint tables. Perspective shading transforms
        // each point through lightMatrix, so tileCache stays null there.
        if(orthographic)
        {
            tileCache = new ProjectedPoint[GameEngine2.cells.length][];
            // Indices FIRST_START - 2 to FIRST_END - 2 are tile sizes FIRST_START to FIRST_END,
            // the range drawSpriteTile clamps orthographic sizes into.
            int k1 = orthographic ? Palette.FIRST_START - 2 : 0;
            int lastIndex = orthographic ? Palette.FIRST_END - 2 : GameEngine2.cells.length - 1;
            for(; k1 <= lastIndex; k1++)
            {
                // Each ProjectedPoint is built from one cell point and this renderer, so the table
                // belongs to this view.
                ProjectedPoint aprojectedpoint[] = new ProjectedPoint[GameEngine2.cells[k1].length];
                for(int l3 = 0; l3 < aprojectedpoint.length; l3++)
                    aprojectedpoint[l3] = new ProjectedPoint(GameEngine2.cells[k1][l3], this);

                tileCache[k1] = aprojectedpoint;
            }

            if(orthographic)
            {
                // Index 12 is tile size 14, which passes through drawSpriteTile's orthographic
                // clamp unchanged, so it needs its own table.
                ProjectedPoint aprojectedpoint1[] = new ProjectedPoint[GameEngine2.cells[12].length];
                for(int j3 = 0; j3 < aprojectedpoint1.length; j3++)
                    aprojectedpoint1[j3] = new ProjectedPoint(GameEngine2.cells[12][j3], this);

                tileCache[12] = aprojectedpoint1;
            }
        }
    }

    /**
     * Opens a resource by name through AndroidWrapper.openResource. The class argument plays no
     * part.
     */
    public static final InputStream resource_open(Class _class, String s)
    {
        return AndroidWrapper.openResource(s);
    }

    /**
     * Projects a world point into screenX and screenY (pixels) and depth (fixed point). Within
     * this class only drawTriangle calls it, and it reads the fields straight after each call.
     */
    private void projectPoint(int px, int py, int pz, boolean small)
    {
        if(orthographic)
        {
            // Orthographic top-down mapping. World y, halved and rounded to pixels, runs right to
            // left from column 400 around GameEngine2.cameraOffset. World x, halved, runs down with a
            // 41-pixel offset. Example: py = -(200 << 14) gives 100 px, so screenX = 400 - (100 -
            // cameraOffset).
            screenX = 400 - (((int) (((long) -py << 13) + 8192L >> 14) + 8192 >> 14) - GameEngine2.cameraOffset);
            screenY = ((int) (((long) px << 13) + 8192L >> 14) + 8192 >> 14) - 41;
            depth = originZ;
        } else
        {
            // Perspective: the offset from the eye goes through rows 0 and 1 of transform for the
            // view-plane position. Its dot product with projX/Y/Z gives the divisor.
            int l = px - originX;
            int i1 = py - originY;
            int k1 = pz - originZ;
            int l1 = (int) ((long) transform.m00 * l + 8192L >> 14) + (int) ((long) transform.m01 * i1 + 8192L >> 14)
                    + (int) ((long) transform.m02 * k1 + 8192L >> 14);
            int j1 = (int) ((long) transform.m10 * l + 8192L >> 14) + (int) ((long) transform.m11 * i1 + 8192L >> 14)
                    + (int) ((long) transform.m12 * k1 + 8192L >> 14);
            int k = (int) ((long) projX * l + 8192L >> 14) + (int) ((long) projY * i1 + 8192L >> 14);
            int i = (int) ((long) k1 * projZ + 8192L >> 14) + k;
            // A zero divisor would make the reciprocal divide by zero, so the point collapses to
            // pixel (0, 0) with scale 0 instead.
            if(i == 0)
            {
                screenX = 0;
                screenY = 0;
                scale = 0;
            } else
            {
                // j is 1/i in fixed point. Example: l1 = 32768 (2.0) and i = 8192 (0.5) give j =
                // 32768 and i2 = 65536 (4.0), so screenX is the viewport centre plus 4 pixels.
                int j = (int) (536870912L / i + 1L) >> 1;
                int i2 = (int) ((long) l1 * j + 8192L >> 14);
                int j2 = (int) ((long) j1 * j + 8192L >> 14);
                // Points with a negative divisor get their x offset mirrored, while y is used as
                // is. Adding 8192 before >> 14 rounds the fixed-point sum to the nearest pixel.
                screenX = (i < 0 ? -i2 : i2) + centerX + 8192 >> 14;
                screenY = centerY + j2 + 8192 >> 14;
                depth = i;
            }
        }
    }

    /**
     * Projects a game object into screenX, screenY and scale. For objects with a running timer, or
     * not yet placed, it also rewrites m.heading, which serves as the object's z coordinate here
     * and in drawSprite.
     */
    private void projectSprite(GameObject m)
    {
        if(orthographic)
        {
            // Same top-down mapping as projectPoint, so objects and ground triangles line up on
            // screen.
            screenX = 400 - (((int) (((long) -m.posY << 13) + 8192L >> 14) + 8192 >> 14) - GameEngine2.cameraOffset);
            screenY = ((int) (((long) m.posX << 13) + 8192L >> 14) + 8192 >> 14) - 41;
            // The base size 139264 is 8.5 pixels in 14-bit fixed point (8.5 × 16384).
            scale = 139264;
            if(m.timer > 0)
            {
                // Arc while the timer runs: j = 3 × timerHalf / 1024, k = j - timer / 1024
                // (floored at 0), and height = 150 × (k² - j·k) - HALF_COLLISION_RADIUS. Example:
                // timerHalf 1024 and timer 1536 give j = 3.0 and k = 1.5, so k² - jk = -2.25 and
                // heading = -337.5 - HALF_COLLISION_RADIUS. The term k(k - j) is zero at k = 0 and
                // k = j and lowest at k = j/2.
                int j = m.timerHalf * 3 << 14 >> 10;
                int k = j - (m.timer << 14 >> 10);
                if(k <= 0)
                    k = 0;
                m.heading = (int) (((int) ((long) k * k + 8192L >> 14) - (int) ((long) j * k + 8192L >> 14)) * 2457600L
                        + 8192L >> 14) + -TileMap.HALF_COLLISION_RADIUS;
                int doubled = m.heading << 1;
                // Scale factor originZ / (originZ - 2 × heading), rounded. Example: originZ 400.0
                // and heading -100.0 give 400 / 600 ≈ 0.667, so 8.5 px becomes about 5.7 px.
                int factor = (int) (((long) originZ << 14 << 1) / (originZ - doubled) + 1L) >> 1;
                scale = (int) ((long) scale * factor + 8192L >> 14);
                // Sizes that round to 14 pixels or more are capped at 212992 (13.0). drawSprite
                // then stays within the 14-pixel tile limit even after adding one pixel for placed
                // objects.
                if(scale + 8192 >> 14 >= 14)
                    scale = 212992;
            } else
            if(!m.placed)
            {
                // An unplaced object without a timer sits at the fixed height
                // -HALF_COLLISION_RADIUS and keeps the unscaled 8.5 px size.
                m.heading = -TileMap.HALF_COLLISION_RADIUS;
            } else
            {
                int doubled = m.heading << 1;
                int j1 = (int) (((long) originZ << 14 << 1) / (originZ - doubled) + 1L) >> 1;
                scale = (int) ((long) scale * j1 + 8192L >> 14);
                if(scale + 8192 >> 14 >= 14)
                    scale = 212992;
            }
        } else
        {
            // Perspective: offsets from the eye. l1 is the z offset and is recomputed after the
            // arc update below, because the arc changes heading.
            int i1 = m.posX - originX;
            int k1 = m.posY - originY;
            int l1 = m.heading - originZ;
            if(m.timer > 0)
            {
                int l = m.timerHalf * 3 << 14 >> 10;
                int k = l - (m.timer << 14 >> 10);
                if(k <= 0)
                    k = 0;
                m.heading = (int) (2457600L * ((int) ((long) k * k + 8192L >> 14) - (int) ((long) k * l + 8192L >> 14))
                        + 8192L >> 14) + -TileMap.HALF_COLLISION_RADIUS;
                l1 = m.heading - originZ;
            } else
            if(!m.placed)
            {
                m.heading = -TileMap.HALF_COLLISION_RADIUS;
            }
            int i2 = (int) ((long) transform.m00 * i1 + 8192L >> 14) + (int) ((long) transform.m01 * k1 + 8192L >> 14)
                    + (int) ((long) transform.m02 * l1 + 8192L >> 14);
            int k2 = (int) ((long) transform.m10 * i1 + 8192L >> 14) + (int) ((long) transform.m11 * k1 + 8192L >> 14)
                    + (int) ((long) transform.m12 * l1 + 8192L >> 14);
            int l2 = (int) ((long) transform.m20 * i1 + 8192L >> 14) + (int) ((long) transform.m21 * k1 + 8192L >> 14)
                    + (int) ((long) transform.m22 * l1 + 8192L >> 14);
            int j1 = (int) ((long) projX * i1 + 8192L >> 14) + (int) ((long) projY * k1 + 8192L >> 14);
            int i = (int) ((long) projZ * l1 + 8192L >> 14) + j1;
            // Objects on or behind the divisor plane get scale 0, which render uses to skip them.
            // screenX and screenY are not updated then.
            if(i <= 0)
            {
                scale = 0;
            } else
            {
                int j = (int) (536870912L / i + 1L) >> 1;
                screenX = (int) ((long) i2 * j + 8192L >> 14) + centerX + 8192 >> 14;
                screenY = (int) ((long) k2 * j + 8192L >> 14) + centerY + 8192 >> 14;
                // Size shrinks with view depth: -projScale / l2, rounded to fixed point, times 17.
                // Example: projScale 2.0 and l2 -4.0 give 0.5, so the scale is 8192 × 17 = 139264
                // (8.5).
                scale = ((int) (((long) -projScale << 14 << 1) / l2 + 1L) >> 1) * 17;
            }
        }
    }

    /**
     * Shades a size × size tile for one object and blits it with its top-left corner one pixel up
     * and left of (x, y). Shading runs only when the cache test below fails, but the blit runs on
     * every call. px, py and pz are the object's world position, used for the view and light
     * directions.
     */
    private void drawSpriteTile(Graphics Graphics, int x, int y, int size, int layer, int spriteType, Quaternion rotation, int px, int py, int pz)
    {
        int sprX = x - 1;
        int sprY = y - 1;
        int[] scratchPixels;
        if(orthographic)
        {
            if(GameEngine2.levelGrid == null)
            {
                // One buffer per layer (18 layers, matching edgeCache). Layers 0 to 16 hold
                // FIRST_END squared pixels. Layer 17 holds 196 = 14 * 14, the largest clamped tile
                // size. The -1 palette markers force the first draw of layers 16 and 17 to shade.
                GameEngine2.levelGrid = new int[18][Palette.FIRST_END * Palette.FIRST_END];
                GameEngine2.levelGrid[17] = new int[196];
                GameEngine2.hpTable[0] = -1;
                GameEngine2.hpTable[1] = -1;
            }
            // Orthographic tiles keep one buffer per layer, so a cached layer survives draws on
            // other layers. Perspective mode shades into the shared GameEngine2.frameCounts buffer
            // every time.
            scratchPixels = GameEngine2.levelGrid[layer];
        } else
        {
            scratchPixels = GameEngine2.frameCounts;
        }
        // orthographic tiles are cached and only re-shaded when position, size or palette change
        if(!orthographic || sprX != edgeCache[layer][0] || sprY != edgeCache[layer][1] || size != edgeCache[layer][2]
                || layer >= 16 && spriteType != GameEngine2.hpTable[layer - 16])
        {
            // The cache key keeps the unclamped size, while the buffer below is laid out with the
            // clamped size.
            edgeCache[layer][0] = sprX;
            edgeCache[layer][1] = sprY;
            edgeCache[layer][2] = size;
            if(layer >= 16)
                GameEngine2.hpTable[layer - 16] = spriteType;
            // Texture for this sprite type: a 128 × 128 table indexed as row × 128 + column. Each
            // entry's low 24 bits hold red, green and blue bytes.
            int paletteData[] = GameEngine2.bonusTable[spriteType];
            // Maps a tile point (x, y, shade) into texture space. Rows 0 and 1 give the two
            // texture coordinates, and in the layer 1–15 branches row 2 decides whether the lookup
            // is mirrored.
            Matrix3 combined = Quaternion.multiply(rotation, viewMatrix).toMatrix();
            // Unit vector from the object to the eye, used as the view direction in the highlight
            // term.
            int dirX = originX - px;
            int dirY = originY - py;
            int dirZ = originZ - pz;
            int invLen = (int) (536870912L / GameEngine2.vectorLength(dirX, dirY, dirZ) + 1L) >> 1;
            dirX = (int) ((long) dirX * invLen + 8192L >> 14);
            dirY = (int) ((long) dirY * invLen + 8192L >> 14);
            dirZ = (int) ((long) dirZ * invLen + 8192L >> 14);
            // Tile size is clamped to 2..14 because cells, animData and tileCache are
            // indexed by size - 2.
            if(size < 2 || size > 14)
            {
                if(size < 2)
                    size = 2;
                else
                if(size > 14)
                    size = 14;
            }
            // In orthographic mode only sizes FIRST_START..tintLevel and 14 have precomputed
            // entries in tileCache, which the constructor fills. Any other size is pulled into
            // that range.
            if(orthographic && size != 14 && (size < Palette.FIRST_START || size > Palette.FIRST_END))
            {
                int min = Palette.FIRST_START;
                int max = Palette.FIRST_END;
                if(size < min)
                    size = min;
                else
                if(size > max)
                    size = max;
            }
            ShadedPoint points[] = GameEngine2.cells[size - 2];
            // Unit vector from the object to a fixed light point at (FIRST_X, FIRST_Z, -6553600),
            // where the last value is -400.0 in this format.
            int lightX = Palette.FIRST_X - px;
            int lightY = Palette.FIRST_Z - py;
            int lightZ = -6553600 - pz;
            int invLightLen = (int) (536870912L / GameEngine2.vectorLength(lightX, lightY, lightZ) + 1L) >> 1;
            lightX = (int) ((long) lightX * invLightLen + 8192L >> 14);
            lightY = (int) ((long) lightY * invLightLen + 8192L >> 14);
            lightZ = (int) ((long) lightZ * invLightLen + 8192L >> 14);
            // Vertical clipping. yStart is the first tile row at or below viewY, and rowRange
            // starts at the last row above viewY + viewHeight. Example: sprY 5, viewY 10, size 9
            // and a tall viewport give yStart 5 and rowRange 8, so rows 5 to 8 are written.
            int yStart = (sprY > viewY ? sprY : viewY) - sprY;
            int yEnd = sprY + size;
            int clipBot = viewY + viewHeight;
            if(yEnd >= clipBot)
                yEnd = clipBot;
            yEnd--;
            int rowRange = yEnd - sprY;
            // For each tile size, each row's [start, end) column span of the shape, in tile-local
            // columns.
            int scanLines[][] = GameEngine2.animData[size - 2];
            if(orthographic)
            {
                ProjectedPoint projected[] = tileCache[size - 2];
                // Layers 1 to 15 mirror the second texture coordinate on the back half of the
                // rotated point. Layer 0 and layers 16 and 17 use the two rotated coordinates
                // directly.
                if(layer > 0 && layer <= 15)
                {
                    // Rows run bottom to top and pixels right to left. Each processed row writes
                    // the pixels right of the span, then the span, then the pixels left of it, so
                    // every column in the row gets a value.
                    for(; rowRange >= yStart; rowRange--)
                    {
                        // Horizontal clipping into tile-local columns. Example: span [2, 7) with
                        // sprX 100, viewX 104 and a wide viewport gives localX1 = 104 - 100 = 4
                        // and localX2 = 107 - 1 - 100 = 6, so columns 4 to 6 are shaded.
                        int localX1 = scanLines[rowRange][0] + sprX;
                        if(localX1 <= viewX)
                            localX1 = viewX;
                        localX1 -= sprX;
                        int localX2 = scanLines[rowRange][1] + sprX;
                        if(localX2 >= viewX + viewWidth)
                            localX2 = viewX + viewWidth;
                        localX2--;
                        localX2 -= sprX;
                        // An empty or fully clipped span becomes 0..-1, so the whole row is
                        // zeroed.
                        if(localX2 < localX1)
                        {
                            localX1 = 0;
                            localX2 = -1;
                        }
                        int rowOffset = rowRange * size;
                        int loopEnd = localX2 + rowOffset;
                        int pixelStart = localX1 + rowOffset;
                        int pixelIndex;
                        for(pixelIndex = (rowRange + 1) * size - 1; pixelIndex > loopEnd; pixelIndex--)
                            scratchPixels[pixelIndex] = 0;

                        for(; pixelIndex >= pixelStart; pixelIndex--)
                        {
                            ShadedPoint pt = points[pixelIndex];
                            ProjectedPoint proj = projected[pixelIndex];
                            int baseColor = pt.alpha;
                            int texU = (int) ((long) pt.x * combined.m00 + (long) pt.y * combined.m01 + (long) pt.shade * combined.m02 >> 14);
                            int texV = (int) ((long) pt.x * combined.m10 + (long) pt.y * combined.m11 + (long) pt.shade * combined.m12 >> 14);
                            if((int) ((long) pt.x * combined.m20 + (long) pt.y * combined.m21 + (long) pt.shade * combined.m22 >> 14) < 0)
                                texV = -texV;
                            texV += 16384;
                            // (coord + 1.0) >> 8 & 0x7f maps the range -1.0..1.0 onto indices
                            // 0..127. Coordinate 0 gives 16384 >> 8 = 64, the middle, and values
                            // out of range wrap through the mask.
                            int texel = paletteData[(texV >> 8 & 0x7f) * 128 + (texU + 16384 >> 8 & 0x7f)];
                            int texR = texel >> 16 & 0xff;
                            int texG = texel >> 8 & 0xff;
                            int texB = texel & 0xff;
                            // Diffuse term: the stored normal for this tile pixel dotted with the
                            // light, clamped to 0..16383 (just under 1.0).
                            int dotVal = (int) ((long) proj.x * lightX + (long) proj.y * lightY + (long) proj.z * lightZ >> 14);
                            if(dotVal < 0)
                                dotVal = 0;
                            else
                            if(dotVal > 16383)
                                dotVal = 16383;
                            int pixelDiff = dotVal * 2;
                            // dynThresh grows with the diffuse term, from 64 up to 253. Example:
                            // dot 8192 (0.5) gives pixelDiff 16384, then 16384 >> 9 = 32, and 32 ×
                            // 3 + 64 = 160.
                            int dynThresh = (pixelDiff >> 9) * 3 + 64;
                            // Reflects the light vector about the normal (2(n·l)n - l) and takes
                            // its dot with the eye direction. The result, clamped and passed
                            // through GameEngine2.getGravity, is the highlight.
                            int screenDiffX = (int) ((long) pixelDiff * proj.x + 8192L >> 14) - lightX;
                            int texVal = (int) ((long) ((int) ((long) pixelDiff * proj.y + 8192L >> 14) - lightY) * dirY
                                    + (long) screenDiffX * dirX + (long) ((int) ((long) pixelDiff * proj.z + 8192L >> 14) - lightZ) * dirZ
                                    >> 14);
                            if(texVal < 0)
                                texVal = 0;
                            else
                            if(texVal > 16383)
                                texVal = 16383;
                            int curved = GameEngine2.getGravity(texVal);
                            // Each colour channel is (texture × curveMask + curved) / 256, written
                            // into bits 16–23, 8–15 and 0–7, with pt.alpha added on top. A larger
                            // highlight shrinks curveMask, moving the colour toward curved / 256.
                            // Example: curved 0 and dynThresh 160 give curveMask 65280 × 160 >> 16
                            // = 159, so a red texel of 200 becomes 200 × 159 / 256 ≈ 124.
                            int curveMask = (65280 - curved) * dynThresh >> 16;
                            scratchPixels[pixelIndex] = (curved + curveMask * texB >> 8)
                                    + (((texR * curveMask + curved & 0xff00) << 8) + baseColor + (texG * curveMask + curved & 0xff00));
                        }

                        for(; pixelIndex >= rowOffset; pixelIndex--)
                            scratchPixels[pixelIndex] = 0;

                    }

                } else
                {
                    // Same row and span walk as the branch above; only the texture lookup differs.
                    for(; rowRange >= yStart; rowRange--)
                    {
                        int localX1 = scanLines[rowRange][0] + sprX;
                        if(localX1 <= viewX)
                            localX1 = viewX;
                        localX1 -= sprX;
                        int localX2 = scanLines[rowRange][1] + sprX;
                        if(localX2 >= viewX + viewWidth)
                            localX2 = viewX + viewWidth;
                        localX2--;
                        localX2 -= sprX;
                        if(localX2 < localX1)
                        {
                            localX1 = 0;
                            localX2 = -1;
                        }
                        int rowOffset = rowRange * size;
                        int loopEnd = localX2 + rowOffset;
                        int pixelStart = localX1 + rowOffset;
                        int pixelIndex;
                        for(pixelIndex = (rowRange + 1) * size - 1; pixelIndex > loopEnd; pixelIndex--)
                            scratchPixels[pixelIndex] = 0;

                        for(; pixelIndex >= pixelStart; pixelIndex--)
                        {
                            ShadedPoint p = points[pixelIndex];
                            ProjectedPoint assocPoint = projected[pixelIndex];
                            int baseColor = p.alpha;
                            // No mirroring here. The first rotated coordinate picks the column and
                            // the second picks the row, each offset by 1.0 before scaling to
                            // 0..127.
                            int texVVal = (int) ((long) p.x * combined.m00 + (long) p.y * combined.m01 + (long) p.shade * combined.m02 >> 14);
                            int c = paletteData[((int) ((long) p.x * combined.m10 + (long) p.y * combined.m11 + (long) p.shade * combined.m12 >> 14)
                                    + 16384 >> 8 & 0x7f) * 128 + (texVVal + 16384 >> 8 & 0x7f)];
                            int texelR = c >> 16 & 0xff;
                            int texelG = c >> 8 & 0xff;
                            int texelB = c & 0xff;
                            int brightnessVal = (int) ((long) assocPoint.x * lightX + (long) assocPoint.y * lightY + (long) assocPoint.z * lightZ >> 14);
                            if(brightnessVal < 0)
                                brightnessVal = 0;
                            else
                            if(brightnessVal > 16383)
                                brightnessVal = 16383;
                            int brightVal = brightnessVal * 2;
                            int thresholdVal = (brightVal >> 9) * 3 + 64;
                            int adjustedBrightness = (int) ((long) brightVal * assocPoint.x + 8192L >> 14) - lightX;
                            int adjustedBrightness4 = (int) ((long) ((int) ((long) brightVal * assocPoint.y + 8192L >> 14) - lightY) * dirY
                                    + (long) adjustedBrightness * dirX + (long) ((int) ((long) brightVal * assocPoint.z + 8192L >> 14) - lightZ) * dirZ
                                    >> 14);
                            if(adjustedBrightness4 < 0)
                                adjustedBrightness4 = 0;
                            else
                            if(adjustedBrightness4 > 16383)
                                adjustedBrightness4 = 16383;
                            int curved = GameEngine2.getGravity(adjustedBrightness4);
                            int _cTmp = (65280 - curved) * thresholdVal >> 16;
                            scratchPixels[pixelIndex] = (curved + _cTmp * texelB >> 8)
                                    + (baseColor + ((texelR * _cTmp + curved & 0xff00) << 8) + (texelG * _cTmp + curved & 0xff00));
                        }

                        for(; pixelIndex >= rowOffset; pixelIndex--)
                            scratchPixels[pixelIndex] = 0;

                    }

                }
            } else
            if(layer > 0 && layer <= 15)
            {
                // Perspective, layers 1 to 15: same row walk and mirrored texture lookup as the
                // orthographic case. The normal is computed per pixel through lightMatrix, because
                // tileCache is not built in this mode.
                for(; rowRange >= yStart; rowRange--)
                {
                    int localX1 = scanLines[rowRange][0] + sprX;
                    if(localX1 <= viewX)
                        localX1 = viewX;
                    localX1 -= sprX;
                    int localX2 = scanLines[rowRange][1] + sprX;
                    if(localX2 >= viewX + viewWidth)
                        localX2 = viewX + viewWidth;
                    localX2--;
                    localX2 -= sprX;
                    if(localX2 < localX1)
                    {
                        localX1 = 0;
                        localX2 = -1;
                    }
                    int rowOffset = rowRange * size;
                    int loopEnd = localX2 + rowOffset;
                    int pixelStart = localX1 + rowOffset;
                    int pixelIndex;
                    for(pixelIndex = (rowRange + 1) * size - 1; pixelIndex > loopEnd; pixelIndex--)
                        scratchPixels[pixelIndex] = 0;

                    for(; pixelIndex >= pixelStart; pixelIndex--)
                    {
                        ShadedPoint pt = points[pixelIndex];
                        int baseColor = pt.alpha;
                        int pixelDiff = (int) ((long) pt.x * combined.m00 + (long) pt.y * combined.m01 + (long) pt.shade * combined.m02 >> 14);
                        int pixelTwo = (int) ((long) pt.x * combined.m10 + (long) pt.y * combined.m11 + (long) pt.shade * combined.m12 >> 14);
                        if((int) ((long) pt.x * combined.m20 + (long) pt.y * combined.m21 + (long) pt.shade * combined.m22 >> 14) < 0)
                            pixelTwo = -pixelTwo;
                        pixelTwo += 16384;
                        int tilePix = paletteData[(pixelTwo >> 8 & 0x7f) * 128 + (pixelDiff + 16384 >> 8 & 0x7f)];
                        int tileR = tilePix >> 16 & 0xff;
                        int tileG = tilePix >> 8 & 0xff;
                        int tileB = tilePix & 0xff;
                        // surface normal in world space
                        int normalX = (int) ((long) pt.x * lightMatrix.m00 + 8192L >> 14) + (int) ((long) lightMatrix.m01 * pt.y + 8192L >> 14)
                                + (int) ((long) lightMatrix.m02 * pt.shade + 8192L >> 14);
                        int normalY = (int) ((long) pt.x * lightMatrix.m10 + 8192L >> 14) + (int) ((long) lightMatrix.m11 * pt.y + 8192L >> 14)
                                + (int) ((long) lightMatrix.m12 * pt.shade + 8192L >> 14);
                        int normalZ = (int) ((long) pt.x * lightMatrix.m20 + 8192L >> 14) + (int) ((long) lightMatrix.m21 * pt.y + 8192L >> 14)
                                + (int) ((long) pt.shade * lightMatrix.m22 + 8192L >> 14);
                        int dotX = (int) ((long) normalX * lightX + 8192L >> 14) + (int) ((long) normalY * lightY + 8192L >> 14)
                                + (int) ((long) normalZ * lightZ + 8192L >> 14);
                        if(dotX < 0)
                            dotX = 0;
                        else
                        if(dotX > 16383)
                            dotX = 16383;
                        int twiceDot = dotX * 2;
                        int curveIntensity = (twiceDot >> 9) * 3 + 64;
                        // Highlight built as in the orthographic branches, except that each
                        // product is rounded on its own before summing.
                        int specular = (int) ((long) ((int) ((long) twiceDot * normalZ + 8192L >> 14) - lightZ) * dirZ + 8192L >> 14)
                                + ((int) ((long) ((int) ((long) twiceDot * normalX + 8192L >> 14) - lightX) * dirX + 8192L >> 14)
                                + (int) ((long) ((int) ((long) twiceDot * normalY + 8192L >> 14) - lightY) * dirY + 8192L >> 14));
                        if(specular < 0)
                            specular = 0;
                        else
                        if(specular > 16383)
                            specular = 16383;
                        int curved = GameEngine2.getGravity(specular);
                        int invCurve = (65280 - curved) * curveIntensity >> 16;
                        scratchPixels[pixelIndex] = (curved + invCurve * tileB >> 8)
                                + (baseColor + ((tileR * invCurve + curved & 0xff00) << 8) + (tileG * invCurve + curved & 0xff00));
                    }

                    for(; pixelIndex >= rowOffset; pixelIndex--)
                        scratchPixels[pixelIndex] = 0;

                }

            } else
            {
                // Perspective, other layers: no texture mirroring, with normals computed per pixel
                // through lightMatrix.
                for(; rowRange >= yStart; rowRange--)
                {
                    int localX1 = scanLines[rowRange][0] + sprX;
                    if(localX1 <= viewX)
                        localX1 = viewX;
                    localX1 -= sprX;
                    int localX2 = scanLines[rowRange][1] + sprX;
                    if(localX2 >= viewX + viewWidth)
                        localX2 = viewX + viewWidth;
                    localX2--;
                    localX2 -= sprX;
                    if(localX2 < localX1)
                    {
                        localX1 = 0;
                        localX2 = -1;
                    }
                    int rowOffset = rowRange * size;
                    int loopEnd = localX2 + rowOffset;
                    int pixelStart = localX1 + rowOffset;
                    int pixelIndex;
                    for(pixelIndex = (rowRange + 1) * size - 1; pixelIndex > loopEnd; pixelIndex--)
                        scratchPixels[pixelIndex] = 0;

                    for(; pixelIndex >= pixelStart; pixelIndex--)
                    {
                        ShadedPoint p = points[pixelIndex];
                        int baseColor = p.alpha;
                        int c = paletteData[((int) ((long) p.x * combined.m00 + (long) p.y * combined.m01 + (long) p.shade * combined.m02 >> 14)
                                + 16384 >> 8 & 0x7f) + ((int) ((long) p.x * combined.m10 + (long) p.y * combined.m11
                                + (long) p.shade * combined.m12 >> 14) + 16384 >> 8 & 0x7f) * 128];
                        int texelR = c >> 16 & 0xff;
                        int texelG = c >> 8 & 0xff;
                        int texelB = c & 0xff;
                        // surface normal in world space
                        int normalX = (int) ((long) lightMatrix.m00 * p.x + 8192L >> 14) + (int) ((long) lightMatrix.m01 * p.y + 8192L >> 14)
                                + (int) ((long) lightMatrix.m02 * p.shade + 8192L >> 14);
                        int normalY = (int) ((long) lightMatrix.m10 * p.x + 8192L >> 14) + (int) ((long) lightMatrix.m11 * p.y + 8192L >> 14)
                                + (int) ((long) lightMatrix.m12 * p.shade + 8192L >> 14);
                        int normalZ = (int) ((long) lightMatrix.m20 * p.x + 8192L >> 14) + (int) ((long) lightMatrix.m21 * p.y + 8192L >> 14)
                                + (int) ((long) p.shade * lightMatrix.m22 + 8192L >> 14);
                        int brightnessVal = (int) ((long) normalX * lightX + 8192L >> 14) + (int) ((long) normalY * lightY + 8192L >> 14)
                                + (int) ((long) normalZ * lightZ + 8192L >> 14);
                        if(brightnessVal < 0)
                            brightnessVal = 0;
                        else
                        if(brightnessVal > 16383)
                            brightnessVal = 16383;
                        int brightVal = brightnessVal * 2;
                        int thresholdVal = (brightVal >> 9) * 3 + 64;
                        int adjustedBrightness4 = (int) ((long) ((int) ((long) brightVal * normalZ + 8192L >> 14) - lightZ) * dirZ + 8192L >> 14)
                                + ((int) ((long) ((int) ((long) brightVal * normalX + 8192L >> 14) - lightX) * dirX + 8192L >> 14)
                                + (int) ((long) ((int) ((long) brightVal * normalY + 8192L >> 14) - lightY) * dirY + 8192L >> 14));
                        if(adjustedBrightness4 < 0)
                            adjustedBrightness4 = 0;
                        else
                        if(adjustedBrightness4 > 16383)
                            adjustedBrightness4 = 16383;
                        int curved = GameEngine2.getGravity(adjustedBrightness4);
                        int _cTmp = (65280 - curved) * thresholdVal >> 16;
                        scratchPixels[pixelIndex] = (curved + texelB * _cTmp >> 8)
                                + (baseColor + ((texelR * _cTmp + curved & 0xff00) << 8) + (texelG * _cTmp + curved & 0xff00));
                    }

                    for(; pixelIndex >= rowOffset; pixelIndex--)
                        scratchPixels[pixelIndex] = 0;

                }

            }
        }
        // Records the drawn rectangle for this layer. render passes entries 0 to 3 to
        // GameEngine.fillRect after the sprite, and drawBall and drawObject clear entry 4 unless
        // GameEngine.optionOff is set.
        if(orthographic)
        {
            GameEngine2.layoutTable[layer][0] = sprX;
            GameEngine2.layoutTable[layer][1] = sprY;
            GameEngine2.layoutTable[layer][2] = size + 2;
            GameEngine2.layoutTable[layer][3] = size + 3;
            GameEngine2.layoutTable[layer][4] = 1;
        }
        // Blits the buffer with scan length size at (sprX, sprY). When the shading step was
        // skipped, this redraws the layer's cached pixels.
        GameEngine.drawPixels(Graphics, scratchPixels, 0, size, sprX, sprY, size, size, true, true, 0, -1, true);
    }

    /**
     * Draws an object at its last projected position. lastZ, rounded, gives the tile size c
     * centred on (lastX, lastY), one pixel larger when placed. Example: lastZ 139264 (8.5) gives c
     * = 9 and half = 4, so a placed object draws a 10-pixel tile from lastX - 4, shifted by one
     * more pixel inside drawSpriteTile.
     */
    private void drawSprite(Graphics Graphics, GameObject m)
    {
        int c = m.lastZ + 8192 >> 14;
        int half = c >> 1;
        drawSpriteTile(Graphics, m.lastX - half, m.lastY - half, m.placed ? c + 1 : c, m.layer, m.level, m.body, m.posX, m.posY, m.heading);
    }

    /**
     * Rasterises one textured triangle into sbuffer, a viewWidth × viewHeight buffer indexed from
     * (viewX, viewY). Vertices are world points with integer texel coordinates (u, v) into
     * tbuffer. Each covered pixel samples tbuffer with perspective-correct coordinates and blends
     * into sbuffer, so later triangles composite over earlier ones.
     */
    private void drawTriangle(int sbuffer[], int tbuffer[], int x0, int y0, int z0, int u0, int v0, int x1, int y1, int z1, int u1, int v1, int x2, int y2, int z2, int u2, int v2)
    {
        projectPoint(x0, y0, z0, true);
        int sx0 = screenX;
        int sy0 = screenY;
        int sz0 = depth;
        projectPoint(x1, y1, z1, true);
        int sx1 = screenX;
        int sy1 = screenY;
        int sz1 = depth;
        projectPoint(x2, y2, z2, true);
        int sx2 = screenX;
        int sy2 = screenY;
        int sz2 = depth;
        // Screen bounding box of the three projected vertices, clipped to the viewport below.
        int xmin = (sx1 < sx2 ? sx1 : sx2);
        if(sx0 < xmin)
            xmin = sx0;
        int xmax = (sx1 > sx2 ? sx1 : sx2);
        if(sx0 > xmax)
            xmax = sx0;
        int ymin = (sy1 < sy2 ? sy1 : sy2);
        if(sy0 < ymin)
            ymin = sy0;
        int ymax = (sy1 > sy2 ? sy1 : sy2);
        if(sy0 > ymax)
            ymax = sy0;
        if(xmin <= viewX)
            xmin = viewX;
        int yFirst = viewY;
        if(ymin > yFirst)
            yFirst = ymin;
        int xLast = viewX + viewWidth - 1;
        if(xmax < xLast)
            xLast = xmax;
        int yLast = viewY + viewHeight - 1;
        if(ymax >= yLast)
            ymax = yLast;
        // Boxes one pixel wide or tall, or lying wholly outside the viewport, are skipped.
        if(xLast > xmin && ymax > yFirst)
        {
            // reciprocal of the doubled screen-space triangle area, used for barycentric weights
            int invArea = (int) (536870912L / (sx0 * sy1 - sx0 * sy2 - sx1 * sy0 + sx1 * sy2 + sx2 * sy0 - sx2 * sy1) + 1L) >> 1;
            // Ranges of u and v across the three vertices, passed to sampleBilinear with each
            // coordinate pair.
            int scale1 = u1 > u2 ? u1 : u2;
            int scale2 = u0 > scale1 ? u0 : scale1;
            scale1 = u1 < u2 ? u1 : u2;
            int scaleU = scale2 - (u0 < scale1 ? u0 : scale1);
            scale1 = v1 > v2 ? v1 : v2;
            scale2 = v0 > scale1 ? v0 : scale1;
            scale1 = v1 < v2 ? v1 : v2;
            int scaleV = scale2 - (v0 < scale1 ? v0 : scale1);
            // 1/depth for each vertex in fixed point. u/z and v/z are interpolated linearly across
            // the screen and then divided by the interpolated 1/z at each pixel.
            int projScale0 = (int) (536870912L / sz0 + 1L) >> 1;
            int projScale1 = (int) (536870912L / sz1 + 1L) >> 1;
            int projScale2 = (int) (536870912L / sz2 + 1L) >> 1;
            int uc0 = u0 * projScale0;
            int uc1 = u1 * projScale1;
            int uc2 = u2 * projScale2;
            int vc0 = v0 * projScale0;
            int vc1 = v1 * projScale1;
            int vc2 = v2 * projScale2;
            // idx starts at the first clipped column of the row and advances with ix, so it stays
            // aligned with the screen column.
            for(int iy = yFirst; iy <= ymax; iy++)
            {
                int idx = xmin - viewX + (iy - viewY) * viewWidth;
                for(int ix = xmin; ix <= xLast; ix++)
                {
                    // Barycentric weights: each is a sub-triangle's doubled area times invArea, so
                    // the three sum to about 1.0 and are all non-negative only inside the
                    // triangle, for either winding. Example: vertices (0,0), (10,0), (0,10) give
                    // area 100 and invArea 2684355. Pixel (2,3) gives sub-areas 50, 20 and 30, or
                    // weights 8192, 3277 and 4915 (0.5, 0.2, 0.3).
                    int sc0 = (int) ((long) (ix * sy1 - ix * sy2 - sx1 * iy + sx1 * sy2 + sx2 * iy - sx2 * sy1) * invArea
                            + 8192L >> 14);
                    int sc1 = (int) ((long) (sx0 * iy - sx0 * sy2 - ix * sy0 + ix * sy2 + sx2 * sy0 - sx2 * iy) * invArea
                            + 8192L >> 14);
                    int sc2 = (int) ((long) (sx0 * sy1 - sx0 * iy - sx1 * sy0 + sx1 * iy + ix * sy0 - ix * sy1) * invArea
                            + 8192L >> 14);
                    if(sc0 >= 0 && sc1 >= 0 && sc2 >= 0)
                    {
                        // perspective-correct texture coordinates
                        int recip = (int) (536870912L / ((int) ((long) sc0 * projScale0 + 8192L >> 14)
                                + (int) ((long) sc1 * projScale1 + 8192L >> 14) + (int) ((long) sc2 * projScale2 + 8192L >> 14)) + 1L)
                                >> 1;
                        int u = (int) ((long) ((int) ((long) sc0 * uc0 + 8192L >> 14)
                                + (int) ((long) sc1 * uc1 + 8192L >> 14) + (int) ((long) sc2 * uc2 + 8192L >> 14)) * recip
                                + 8192L >> 14);
                        int v = (int) ((long) recip * ((int) ((long) sc0 * vc0 + 8192L >> 14)
                                + (int) ((long) sc1 * vc1 + 8192L >> 14) + (int) ((long) sc2 * vc2 + 8192L >> 14))
                                + 8192L >> 14);
                        int texel = GameEngine2.sampleBilinear(tbuffer, u, v, scaleU, scaleV);
                        sbuffer[idx] = GameEngine2.blendColor(sbuffer[idx], texel);
                    }
                    idx++;
                }

            }

        }
    }

    /**
     * Perspective-mode setup that must run before render. It fills groundPixels with the level's
     * ground texture laid as a rectangle at z = 0, then draws border quads over it. The corners
     * come from the bounds of sprite 1's item 2. One axis is converted as 4358144 (266.0) +
     * DOUBLE_TURN × row, the other as -6553600 (-400.0) + DOUBLE_TURN × column.
     */
    public final void prepareGround()
    {
        SpriteRenderer d = GameEngine2.sprites[1];
        int bounds[] = new int[4];
        // Indices 0 and 2 of bounds are read as the horizontal extremes and 1 and 3 as the
        // vertical ones. The texture size is their difference.
        d.drawPixelsAt(bounds, 2, 0, 0, 0, false);
        int minx = bounds[1] << 14;
        int y3 = 4358144 + (int) ((long) FixedPointConstants.DOUBLE_TURN * minx + 8192L >> 14);
        minx = bounds[0] << 14;
        int x0 = -6553600 + (int) ((long) FixedPointConstants.DOUBLE_TURN * minx + 8192L >> 14);
        minx = bounds[3] << 14;
        int y2 = 4358144 + (int) ((long) FixedPointConstants.DOUBLE_TURN * minx + 8192L >> 14);
        minx = bounds[2] << 14;
        int x2 = -6553600 + (int) ((long) FixedPointConstants.DOUBLE_TURN * minx + 8192L >> 14);
        int outWidth = bounds[2] - bounds[0];
        int outHeight = bounds[3] - bounds[1];
        // The ground texture is fetched and prepared only once and kept in GameEngine2.colorTable. Later
        // calls reuse it, even after the level changes.
        if(GameEngine2.colorTable == null)
        {
            GameEngine2.colorTable = d.decodeItemPixels(2, TileMap.SOUND_CHANNELS[GameEngine2.levelIndex], null, 2, 0);
            GameEngine2.smoothPixels(GameEngine2.colorTable, outWidth, outHeight);
        }
        int groundTile[] = GameEngine2.colorTable;
        // A new zero-filled buffer on each call. The ground triangles draw first and the border
        // quads blend over them.
        groundPixels = new int[viewWidth * viewHeight];
        // Two triangles split the rectangle along one diagonal. Texel coordinates run from (0, 0)
        // to (outWidth, outHeight), so the whole texture is stretched over it.
        drawTriangle(groundPixels, groundTile, y3, x0, 0, 0, 0, y3, x2, 0, outWidth, 0, y2, x0, 0, 0, outHeight);
        drawTriangle(groundPixels, groundTile, y2, x2, 0, outWidth, outHeight, y3, x2, 0, outWidth, 0, y2, x0, 0, 0, outHeight);
        // The border texture is decoded and smoothed on every call, unlike the cached ground
        // texture.
        d = GameEngine2.sprites[TileMap.SOUND_IDS[GameEngine2.levelIndex]];
        int borderTile[] = d.decodeItemPixels(2, 0, null, 2, 0);
        outWidth = d.getFrameWidth(2);
        outHeight = d.getFrameHeight(2);
        GameEngine2.smoothPixels(borderTile, outWidth, outHeight);
        int border[] = d.getEntryPairs(0, null, 0, -1);
        if(border != null)
        {
            // each quad is four 2D points, split into two triangles
            for(int i = 0; i < border.length; i += 8)
            {
                int x_1 = 4358144 + (int) ((long) (border[i + 1] << 14) * FixedPointConstants.DOUBLE_TURN + 8192L >> 14);
                int y_1 = -6553600 + (int) ((long) (border[i] << 14) * FixedPointConstants.DOUBLE_TURN + 8192L >> 14);
                int x_2 = 4358144 + (int) ((long) (border[i + 3] << 14) * FixedPointConstants.DOUBLE_TURN + 8192L >> 14);
                int y_2 = -6553600 + (int) ((long) (border[i + 2] << 14) * FixedPointConstants.DOUBLE_TURN + 8192L >> 14);
                int x_3 = 4358144 + (int) ((long) (border[i + 5] << 14) * FixedPointConstants.DOUBLE_TURN + 8192L >> 14);
                int y_3 = -6553600 + (int) ((long) (border[i + 4] << 14) * FixedPointConstants.DOUBLE_TURN + 8192L >> 14);
                int x_4 = 4358144 + (int) ((long) (border[i + 7] << 14) * FixedPointConstants.DOUBLE_TURN + 8192L >> 14);
                int y_4 = -6553600 + (int) ((long) (border[i + 6] << 14) * FixedPointConstants.DOUBLE_TURN + 8192L >> 14);
                drawTriangle(groundPixels, borderTile, x_1, y_1, TileMap.NEGATIVE_SCALED_RADIUS, 0, 0, x_2, y_2, TileMap.NEGATIVE_SCALED_RADIUS, outWidth, 0, x_3, y_3, 0, outWidth, outHeight);
                drawTriangle(groundPixels, borderTile, x_1, y_1, TileMap.NEGATIVE_SCALED_RADIUS, 0, 0, x_4, y_4, 0, 0, outHeight, x_3, y_3, 0, outWidth, outHeight);
            }

        }
    }

    /**
     * Draws one frame. Orthographic mode walks the object list from GameEngine2.playerSprite
     * through parent links, stopping at the first layer above 15, in separate passes that fix the
     * layering order. Perspective mode depth-sorts the visible objects and composites them with
     * groundPixels and shadowPixels.
     */
    public final void render(Graphics Graphics)
    {
        if(orthographic)
        {
            GameObject m = null;
            // Sprite 1's current layer is switched for this first pass only and restored before
            // the next one.
            int oldLayer = GameEngine2.sprites[1].getCurrentLayer();
            GameEngine2.sprites[1].setCurrentLayer(TileMap.SOUND_CHANNELS[GameEngine2.levelIndex]);
            m = GameEngine2.playerSprite;
            // Pass 1: placed, active objects with positive height. After each tile, the recorded
            // layer rectangle goes to fillRect and two overlay items are drawn at a
            // GameEngine2.getFrameValue position. Then fillRect covers the full 400 × 240 screen.
            while(m != null && m.layer <= 15)
            {
                if(m.placed && !m.done && m.heading > 0)
                {
                    projectSprite(m);
                    m.lastX = screenX;
                    m.lastY = screenY;
                    m.lastZ = scale;
                    drawSprite(Graphics, m);
                    int borderRect[] = GameEngine2.layoutTable[m.layer];
                    GameEngine.fillRect(Graphics, borderRect[0], borderRect[1], borderRect[2], borderRect[3]);
                    GameEngine2.sprites[1].drawItemTransformed(Graphics, 2, GameEngine2.getFrameValue(5, 3, 2), GameEngine2.getFrameValue(5, 3, 3), 0, 0, 0);
                    GameEngine2.sprites[TileMap.SOUND_IDS[GameEngine2.levelIndex]].drawItemTransformed(Graphics, 0, GameEngine2.getFrameValue(5, 3, 2), GameEngine2.getFrameValue(5, 3, 3), 0, 0, 0);
                    GameEngine.fillRect(Graphics, 0, 0, 400, 240);
                }
                m = m.parent;
            }
            GameEngine2.sprites[1].setCurrentLayer(oldLayer);
            m = GameEngine2.playerSprite;
            // Pass 2: placed, active objects at height 0 or below. Only the level item is drawn
            // over them.
            while(m != null && m.layer <= 15)
            {
                if(m.placed && !m.done && m.heading <= 0)
                {
                    projectSprite(m);
                    m.lastX = screenX;
                    m.lastY = screenY;
                    m.lastZ = scale;
                    drawSprite(Graphics, m);
                    int borderRect[] = GameEngine2.layoutTable[m.layer];
                    GameEngine.fillRect(Graphics, borderRect[0], borderRect[1], borderRect[2], borderRect[3]);
                    GameEngine2.sprites[TileMap.SOUND_IDS[GameEngine2.levelIndex]].drawItemTransformed(Graphics, 0, GameEngine2.getFrameValue(5, 3, 2), GameEngine2.getFrameValue(5, 3, 3), 0, 0, 0);
                    GameEngine.fillRect(Graphics, 0, 0, 400, 240);
                }
                m = m.parent;
            }
            m = GameEngine2.playerSprite;
            // Pass 3 only projects unplaced objects, so lastX, lastY and lastZ are current before
            // the later passes draw them.
            while(m != null && m.layer <= 15)
            {
                if(!m.placed)
                {
                    projectSprite(m);
                    m.lastX = screenX;
                    m.lastY = screenY;
                    m.lastZ = scale;
                }
                m = m.parent;
            }
            m = GameEngine2.playerSprite;
            // Pass 4: unplaced objects whose timer has run out, each optionally followed by a
            // motion trail.
            while(m != null && m.layer <= 15)
            {
                if(!m.placed && m.timer <= 0)
                {
                    drawSprite(Graphics, m);
                    // Trail only above speed 50.0 (819200) when GameEngine.optionOn is set. The tail
                    // point lies back along velocity by speed * 2731 / 16384, about one sixth.
                    if(m.speed > 819200 && GameEngine.optionOn)
                    {
                        // motion trail drawn as a capsule from the current to the earlier position
                        int rectW = (m.lastZ + 8192 >> 14) + 1;
                        // rectW is the tile width in pixels plus one, and rectDim is half the
                        // fixed-point size, used as the trail radius. Example: lastZ 139264 gives
                        // rectW 10 and rectDim 69632 (4.25).
                        int rectDim = m.lastZ / 2;
                        int rectMidX = m.posX - (int) ((int) ((long) m.speed * m.velocity[0] + 8192L >> 14) * 2731L + 8192L >> 14);
                        int rectMidY = m.posY - (int) ((int) ((long) m.speed * m.velocity[1] + 8192L >> 14) * 2731L + 8192L >> 14);
                        // Head (current position) and tail (rectMid) are mapped to the screen with
                        // the orthographic formula, then shifted back into fixed point.
                        int rridge0Y = 400 - (((int) (((long) -m.posY << 13) + 8192L >> 14) + 8192 >> 14) - GameEngine2.cameraOffset) << 14;
                        int rridge0Z = ((int) (((long) m.posX << 13) + 8192L >> 14) + 8192 >> 14) - 41 << 14;
                        int rridge1Y = 400 - (((int) (((long) -rectMidY << 13) + 8192L >> 14) + 8192 >> 14) - GameEngine2.cameraOffset) << 14;
                        int rridge1Z = ((int) (((long) rectMidX << 13) + 8192L >> 14) + 8192 >> 14) - 41 << 14;
                        // Pixel box around both ends, grown by the radius on every side.
                        int rminX = (rridge0Y < rridge1Y ? rridge0Y : rridge1Y) - rectDim + 8192 >> 14;
                        int rminY = (rridge0Z < rridge1Z ? rridge0Z : rridge1Z) - rectDim + 8192 >> 14;
                        int rmaxX = (rridge0Y > rridge1Y ? rridge0Y : rridge1Y) + rectDim + 8192 >> 14;
                        int rmaxY = (rridge0Z > rridge1Z ? rridge0Z : rridge1Z) + rectDim + 8192 >> 14;
                        int rtile[] = SpriteRenderer.acquireBuffer((int[]) null);
                        // Unit direction from head to tail, and its perpendicular (rnx, rdirX).
                        // rcapsuleLen is the head-to-tail distance in fixed point.
                        int rdirX = rridge1Y - rridge0Y;
                        int rdirY = rridge1Z - rridge0Z;
                        int rcapsuleLen = GameEngine.hypotFixed(rdirX, rdirY);
                        int rinvLen = (int) (536870912L / rcapsuleLen + 1L) >> 1;
                        rdirX = (int) ((long) rdirX * rinvLen + 8192L >> 14);
                        rdirY = (int) ((long) rdirY * rinvLen + 8192L >> 14);
                        int rnx = -rdirY;
                        int rw = rmaxX - rminX;
                        int rh = rmaxY - rminY;
                        // Projection along and across the trail of the box's top-left corner,
                        // measured from the head. Each step right adds rdirX and rnx. The row-end
                        // updates undo rw such steps and add one step down.
                        int rstartProj = (rminY - (rridge0Z + 8192 >> 14)) * rdirY + (rminX - (rridge0Y + 8192 >> 14)) * rdirX;
                        rridge0Z += 8192;
                        int rstartPerp = (rminX - (rridge0Y + 8192 >> 14)) * rnx + (rminY - (rridge0Z >> 14)) * rdirX;
                        int rcapsuleTable[] = GameEngine2.levelGrid[m.layer];
                        int rhalfW = rectW >> 1;
                        int rhalfThreshold = rhalfW * (rectW + 1);
                        int rsqrSize = (int) ((long) rectDim * rectDim + 8192L >> 14);
                        for(int ry = 0; ry < rh; ry++)
                        {
                            int rx = 0;
                            int ridx = rw * ry;
                            while(rx < rw)
                            {
                                // A pixel is kept when it lies within the radius across the trail
                                // and its projection is past the head. Its rfb must also be
                                // shorter than the trail; rfb is the projection plus the radius
                                // minus GameEngine.toFixedLog(r² - perp²). All other pixels are
                                // cleared to 0.
                                if((rstartPerp < 0 ? -rstartPerp : rstartPerp) < rectDim)
                                {
                                    int rfb = rstartProj + rectDim - GameEngine.toFixedLog(rsqrSize - (int) ((long) rstartPerp * rstartPerp + 8192L >> 14));
                                    if(rstartProj > 0 && rfb < rcapsuleLen)
                                    {
                                        // Trail colour comes from the object's own shaded tile in
                                        // GameEngine2.levelGrid. rhalfThreshold = rhalfW × (rectW
                                        // + 1) is the index of the tile's centre, and the clamped
                                        // perpendicular components pick a row and column around
                                        // it.
                                        int rperpU = (int) ((long) rstartPerp * rnx + 8192L >> 14) + 8192 >> 14;
                                        int rlow = -rhalfW;
                                        int rhigh = rhalfW - 1;
                                        int rclampedU = rperpU < rlow ? rlow : rperpU > rhigh ? rhigh : rperpU;
                                        int rperpV = (int) ((long) rstartPerp * rdirX + 8192L >> 14) + 8192 >> 14;
                                        if(rperpV >= rlow)
                                        {
                                            if(rperpV > rhigh)
                                                rlow = rhigh;
                                            else
                                                rlow = rperpV;
                                        }
                                        // alpha fades out along the trail
                                        rtile[ridx] = (rcapsuleTable[rlow * rectW + (rhalfThreshold + rclampedU)] & 0xffffff) + (1556480
                                                - (int) ((long) rfb * rinvLen + 8192L >> 14) * 95 + 8192 >> 14 << 24);
                                    } else
                                    {
                                        rtile[ridx] = 0;
                                    }
                                } else
                                {
                                    rtile[ridx] = 0;
                                }
                                rstartPerp += rnx;
                                rx++;
                                ridx++;
                                rstartProj += rdirX;
                            }
                            rstartProj += rdirY - rw * rdirX;
                            rstartPerp += rdirX - rw * rnx;
                        }

                        // Draws the trail, then passes the layer's recorded rectangle and the
                        // trail box to GameEngine2.clipRectTo before that rectangle goes to
                        // fillRect below.
                        GameEngine.drawPixels(GameEngine.screenGraphics, rtile, 0, rw, rminX, rminY, rw, rh, true, true, 0, -1, true);
                        GameEngine2.clipRectTo(GameEngine2.layoutTable[m.layer], rminX, rminY, rw, rh);
                    }
                    int borderRect[] = GameEngine2.layoutTable[m.layer];
                    GameEngine.fillRect(Graphics, borderRect[0], borderRect[1], borderRect[2], borderRect[3]);
                    GameEngine2.sprites[TileMap.SOUND_IDS[GameEngine2.levelIndex]].drawItemTransformed(Graphics, 0, GameEngine2.getFrameValue(5, 3, 2), GameEngine2.getFrameValue(5, 3, 3), 0, 0, 0);
                    GameEngine.fillRect(Graphics, 0, 0, 400, 240);
                }
                m = m.parent;
            }
            // Wall objects: the chain from GameObject.wallHead through next links while layer is
            // 27. Each is drawn with activeRoute's item 0 at its orthographic screen position.
            for(m = GameObject.wallHead; m != null && m.layer == 27; m = m.next)
            {
                int egg_x = 400 - (((int) (((long) -m.posY << 13) + 8192L >> 14) + 8192 >> 14) - GameEngine2.cameraOffset);
                int egg_y = ((int) (((long) m.posX << 13) + 8192L >> 14) + 8192 >> 14) - 41;
                GameEngine2.activeRoute.drawItemTransformed(Graphics, 0, egg_x, egg_y, 0, 0, 0);
            }

            // Pass 5: unplaced objects with a running timer are drawn last, over everything else.
            m = GameEngine2.playerSprite;
            while(m != null && m.layer <= 15)
            {
                if(!m.placed && m.timer > 0)
                    drawSprite(Graphics, m);
                m = m.parent;
            }
            GameEngine2.initHost();
        } else
        {
            // The perspective viewport sits at x 346 or 5, chosen by GameEngine2.activeSide, and
            // centerX follows it. groundPixels and shadowPixels are viewport-relative, so they
            // move with viewX.
            if(GameEngine2.activeSide == 1)
            {
                viewX = 346;
                centerX = viewX + viewWidth / 2 << 14;
            } else
            {
                viewX = 5;
                centerX = viewX + viewWidth / 2 << 14;
            }
            // GameEngine2.drawHiddenOnly is cleared for the duration of the perspective draw and restored
            // afterwards.
            boolean old_suspended = GameEngine2.drawHiddenOnly;
            GameEngine2.drawHiddenOnly = false;
            if(GameEngine2.activeSide == 0)
                GameEngine2.drawPuzzle(37);
            else
                GameEngine2.drawPuzzle(39);
            GameEngine.fillRect(Graphics, viewX, viewY, viewWidth, viewHeight);
            // moveTargets becomes a list of visible objects sorted by ascending lastZ (size),
            // filled from index 0, with null marking the end.
            for(int i = 0; i < GameEngine2.moveTargets.length; i++)
                GameEngine2.moveTargets[i] = null;

            // collect visible objects sorted by size
            GameObject obj = GameEngine2.playerSprite;
            do
            {
                if(obj == null || obj.layer > 15)
                    break;
                if(!obj.done)
                {
                    projectSprite(obj);
                    if(scale > 0)
                    {
                        // Visibility test against the viewport, using half the rounded pixel size
                        // as the margin.
                        int width = (scale + 8192 >> 14) / 2;
                        int height = ((scale + 8192 >> 14) + 1) / 2;
                        if(screenX + width >= viewX && width + screenY >= viewY && screenX - height <= viewX + viewWidth && screenY - height <= viewY + viewHeight)
                        {
                            obj.lastX = screenX;
                            obj.lastY = screenY;
                            obj.lastZ = scale;
                            int i = 0;
                            // Insertion goes before the first entry with a larger lastZ, shifting
                            // later entries right and dropping the last. An object tied with an
                            // entry goes after it. If the array is full and no entry is larger,
                            // the object is not kept.
                            while(i < GameEngine2.moveTargets.length)
                            {
                                if(GameEngine2.moveTargets[i] == null)
                                {
                                    GameEngine2.moveTargets[i] = obj;
                                    break;
                                }
                                if(GameEngine2.moveTargets[i].lastZ > obj.lastZ)
                                {
                                    for(int j = GameEngine2.moveTargets.length - 1; j > i; j--)
                                        GameEngine2.moveTargets[j] = GameEngine2.moveTargets[j - 1];

                                    GameEngine2.moveTargets[i] = obj;
                                    break;
                                }
                                i++;
                            }
                        }
                    }
                }
                obj = obj.parent;
            } while(true);
            // Drawing runs smallest first. Placed objects that are not launched are drawn beneath
            // groundPixels and the rest on top of it. shadowPixels goes over both.
            for(int i = 0; i < GameEngine2.moveTargets.length && GameEngine2.moveTargets[i] != null; i++)
            {
                if(GameEngine2.moveTargets[i].placed && !GameEngine2.moveTargets[i].launched)
                    drawSprite(Graphics, GameEngine2.moveTargets[i]);
            }

            GameEngine.drawPixels(GameEngine.screenGraphics, groundPixels, 0, viewWidth, viewX, viewY, viewWidth, viewHeight, true, true, 0, -1, true);
            for(int i = 0; i < GameEngine2.moveTargets.length && GameEngine2.moveTargets[i] != null; i++)
            {
                if(!GameEngine2.moveTargets[i].placed || GameEngine2.moveTargets[i].launched)
                    drawSprite(Graphics, GameEngine2.moveTargets[i]);
            }

            GameEngine.drawPixels(GameEngine.screenGraphics, shadowPixels, 0, viewWidth, viewX, viewY, viewWidth, viewHeight, true, true, 0, -1, true);
            GameEngine.fillRect(GameEngine.screenGraphics, 0, 0, 400, 240);
            if(GameEngine2.activeSide == 0)
                GameEngine2.drawPuzzle(38);
            else
                GameEngine2.drawPuzzle(40);
            GameEngine2.drawHiddenOnly = old_suspended;
        }
    }

    /**
     * Draws a size × size tile centred on screen point (x, y) for the given layer, sprite type and
     * rotation, with no game object involved. The derived world point only feeds the light and
     * view directions. Because drawSpriteTile caches per layer, repeated calls with the same
     * position, size and type only re-blit.
     */
    public final void drawBall(Graphics Graphics, int x, int y, int size, int layer, int spriteType, Quaternion rotation, boolean clampY)
    {
        int c = size >> 1;
        // Maps screen coordinates back into world space using the orthographic offsets (41, and
        // 400 + cameraOffset). Size 14 gets a fixed extra world-x offset.
        int worldX = (int) ((long) (y + 41 << 14) * FixedPointConstants.DOUBLE_TURN + 8192L >> 14);
        drawSpriteTile(Graphics, x - c, y - c, size, layer, spriteType, rotation, size == 14 ? worldX + 3932160 : worldX,
                (int) ((long) (x - 400 - GameEngine2.cameraOffset << 14) * FixedPointConstants.DOUBLE_TURN + 8192L >> 14), -TileMap.HALF_COLLISION_RADIUS);
        // The orthographic draw sets layoutTable entry 4 to 1. It is cleared here unless
        // GameEngine.optionOff is set.
        if(!GameEngine.optionOff)
            GameEngine2.layoutTable[layer][4] = 0;
    }

    /**
     * Draws m as a tile of z pixels centred at screen (x, y). lastX, lastY and lastZ are set
     * directly. posX and posY are replaced by the world point matching (x, y) only while
     * drawSprite runs, then restored. m.heading stays as is, so the object's height still affects
     * lighting.
     */
    public final void drawObject(Graphics Graphics, GameObject m, int x, int y, int z, boolean onCost)
    {
        m.lastX = x;
        m.lastY = y;
        // z is in whole pixels, while lastZ is fixed point. Example: z 9 becomes 147456, and
        // drawSprite rounds it back to 9.
        m.lastZ = z << 14;
        int px = m.posX;
        int py = m.posY;
        m.posX = (int) ((long) (y + 41 << 14) * FixedPointConstants.DOUBLE_TURN + 8192L >> 14);
        m.posY = (int) ((long) (x - 400 - GameEngine2.cameraOffset << 14) * FixedPointConstants.DOUBLE_TURN + 8192L >> 14);
        drawSprite(Graphics, m);
        m.posX = px;
        m.posY = py;
        if(!GameEngine.optionOff)
            GameEngine2.layoutTable[m.layer][4] = 0;
    }

    /**
     * Builds shadowPixels for a perspective render from the level sprite's item 0. It uses the
     * same bounds-to-world conversion and two-triangle rectangle as prepareGround, and must run
     * before render.
     */
    public final void prepareShadow()
    {
        SpriteRenderer d = GameEngine2.sprites[TileMap.SOUND_IDS[GameEngine2.levelIndex]];
        int bounds[] = new int[4];
        d.drawPixelsAt(bounds, 0, 0, 0, 0, false);
        int minx = bounds[1] << 14;
        int y3 = 4358144 + (int) ((long) FixedPointConstants.DOUBLE_TURN * minx + 8192L >> 14);
        minx = bounds[0] << 14;
        int x0 = -6553600 + (int) ((long) FixedPointConstants.DOUBLE_TURN * minx + 8192L >> 14);
        minx = bounds[3] << 14;
        int y2 = 4358144 + (int) ((long) FixedPointConstants.DOUBLE_TURN * minx + 8192L >> 14);
        minx = bounds[2] << 14;
        int x2 = -6553600 + (int) ((long) FixedPointConstants.DOUBLE_TURN * minx + 8192L >> 14);
        int outWidth = bounds[2] - bounds[0];
        int outHeight = bounds[3] - bounds[1];
        // The shadow texture is cached in GameEngine2.timerTable the same way as groundTable. The whole
        // shadow plane lies at NEGATIVE_SCALED_RADIUS.
        if(GameEngine2.timerTable == null)
        {
            GameEngine2.timerTable = d.decodeItemPixels(0, 0, null, 2, 0);
            GameEngine2.smoothPixels(GameEngine2.timerTable, outWidth, outHeight);
        }
        int sceneryTile[] = GameEngine2.timerTable;
        // A new zero-filled buffer on each call, so the two triangles always composite over
        // cleared pixels.
        shadowPixels = new int[viewWidth * viewHeight];
        drawTriangle(shadowPixels, sceneryTile, y3, x0, TileMap.NEGATIVE_SCALED_RADIUS, 0, 0, y3, x2, TileMap.NEGATIVE_SCALED_RADIUS, outWidth, 0, y2, x0, TileMap.NEGATIVE_SCALED_RADIUS, 0, outHeight);
        drawTriangle(shadowPixels, sceneryTile, y2, x2, TileMap.NEGATIVE_SCALED_RADIUS, outWidth, outHeight, y3, x2, TileMap.NEGATIVE_SCALED_RADIUS, outWidth, 0, y2, x0, TileMap.NEGATIVE_SCALED_RADIUS, 0, outHeight);
    }
}
