/*
 * Renders the units of a scene as lit, textured disc tiles, ground shadows, trails and markers,
 * using 14-bit fixed-point math throughout: 16384 is 1.0, and the recurring "+ 8192 >> 14" rounds
 * a product back to that scale. The constructor fixes the camera. A fov of zero selects a direct
 * world-to-screen mapping plus prebuilt per-size sample tables and shadow cells; any other fov
 * builds a rotation and focal-length perspective. projectPoint and projectSprite leave their
 * results in shared screen fields that callers copy out right away. The tile drawers shade each
 * slot's buffer only when its cache key changes, and renderScene orders all drawing in fixed
 * passes. buildBuffers and buildOverlay prerender two clip-sized layers through
 * rasterizeTriangles, and the non-perspective renderScene blits those layers.
 */
package com.solsatra.android.GAND.GloftMPL3.S854x480;

import com.solsatra.android.wrapper.AndroidWrapper;
import java.io.InputStream;

/**
 * Reads borderColor, dimColor and unitScaleB unqualified from the two implemented interfaces.
 * borderColor, dimColor and -6553600 together act as the x, y and z of the single point from which
 * all light and shadow directions below are measured.
 */
final class SceneRenderer implements ColorPalette, FixedScale {

    /**
     * Clip-sized background layer of clipWidth × clipHeight pixels, row-major from (clipX, clipY).
     * It is only assigned in buildBuffers, and the non-perspective renderScene blits it between
     * the two unit walks.
     */
    private int[] frameBuffer;
    /**
     * Second clip-sized layer, assigned only in buildOverlay and blitted after every unit in the
     * non-perspective renderScene.
     */
    private int[] overlayBuffer;
    /**
     * Output registers of projectPoint and projectSprite: pixel x, pixel y, fixed-point tile size
     * and fixed-point depth. Every projection overwrites them, so callers copy them out straight
     * after each call; rasterizeTriangles does this three times in turn. A path that does not
     * assign one of them leaves the previous value in place.
     */
    private int screenX;
    private int screenY;
    private int screenScale;
    private int screenDepth;
    /**
     * World-to-view rotation built from the constructor's orientation. Rows 0 and 1 give view x
     * and y, and row 2 feeds the depth steps.
     */
    private Matrix3 rotation;
    /**
     * Adjugate of rotation. The non-perspective shading branches apply it to each cell point to
     * get the nx, ny, nz used in the light terms.
     */
    public Matrix3 transform;
    /**
     * Per-slot redraw key [corner x, corner y, clamped size] of the tile last shaded into that
     * slot's buffer. It has 18 rows, one for each slot 0..17, and a matching key means the cached
     * tile is blitted again without reshading.
     */
    private int[][] lastKeys;
    /**
     * Eye position in world fixed point. The non-perspective projection subtracts it before
     * rotating, and the shading code uses origin minus the unit's position as the view direction.
     * In perspective mode only originZ enters the projection, as screenDepth and in the
     * height-scaling ratio.
     */
    private int originX;
    private int originY;
    public int originZ;
    /**
     * Clip rectangle in screen pixels. The non-perspective renderScene rewrites clipX every frame
     * from sceneMode.
     */
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;
    /**
     * Clip centre in 14-bit fixed point, added to projected offsets before rounding to pixels. For
     * example, clipWidth 200 and clipX 10 give (100 + 10) << 14 = 1802240.
     */
    private int centerX;
    private int centerY;
    /**
     * Set when the constructor receives a fov of zero. It selects the direct world-to-screen
     * mapping, the samples and cells tables, and the multi-pass branch of renderScene.
     */
    private boolean perspective;
    /**
     * Quaternion that both tile drawers compose with each unit's own rotation to build the matrix
     * mapping cell points to texture coordinates.
     */
    private Motion camera;
    /**
     * Per-size point tables indexed by size − 4, read in place of normals by the perspective
     * shading branches. Only indices 4..40 are filled.
     */
    private TransformedPoint[][] samples;
    /**
     * Non-perspective only: a fixed-point distance derived from fov and the smaller clip side.
     * stepX..stepZ are row 2 of rotation times its negated reciprocal, so their dot product with
     * an offset gives the depth that projections divide by.
     */
    private int focalLength;
    private int stepX;
    private int stepY;
    private int stepZ;
    /**
     * Ground-shadow cells, one per slot, holding the cached position, screen bounds and alpha
     * pixels. They are created only in perspective mode.
     */
    private Cell[] cells;

    /**
     * Derives every camera value from orientation and fov. The matrix from orientation becomes
     * rotation, its adjugate becomes transform, and the inverse quaternion composed after a fixed
     * tilt becomes camera. Each matrix and quaternion product here rounds every term back to 14
     * bits, so the results drift slightly from exact values.
     */
    public SceneRenderer(int originX, int originY, int originZ, int fov, Motion orientation, int clipX, int clipY,
            int clipWidth, int clipHeight) {
        rotation = orientation.toMatrix();
        Matrix3 m = rotation;
        // adjugate of the rotation matrix
        int t00 = (int) ((long) m.m22 * m.m11 + 8192L >> 14) - (int) ((long) m.m21 * m.m12 + 8192L >> 14);
        int t01 = (int) ((long) m.m21 * m.m02 + 8192L >> 14) - (int) ((long) m.m22 * m.m01 + 8192L >> 14);
        int t02 = (int) ((long) m.m12 * m.m01 + 8192L >> 14) - (int) ((long) m.m11 * m.m02 + 8192L >> 14);
        int t10 = (int) ((long) m.m20 * m.m12 + 8192L >> 14) - (int) ((long) m.m22 * m.m10 + 8192L >> 14);
        int t11 = (int) ((long) m.m22 * m.m00 + 8192L >> 14) - (int) ((long) m.m20 * m.m02 + 8192L >> 14);
        int t12 = (int) ((long) m.m10 * m.m02 + 8192L >> 14) - (int) ((long) m.m12 * m.m00 + 8192L >> 14);
        int t20 = (int) ((long) m.m21 * m.m10 + 8192L >> 14) - (int) ((long) m.m11 * m.m20 + 8192L >> 14);
        int t21 = (int) ((long) m.m01 * m.m20 + 8192L >> 14) - (int) ((long) m.m21 * m.m00 + 8192L >> 14);
        int t22 = (int) ((long) m.m11 * m.m00 + 8192L >> 14) - (int) ((long) m.m01 * m.m10 + 8192L >> 14);
        transform = new Matrix3(t00, t01, t02, t10, t11, t12, t20, t21, t22);
        // Keys start at zero, but sizes are clamped to at least 4 before the comparison. A stored
        // size of 0 therefore never matches, and every slot's first draw reshades.
        lastKeys = new int[18][3];
        this.originX = originX;
        this.originY = originY;
        this.originZ = originZ;
        this.clipX = clipX;
        this.clipY = clipY;
        this.clipWidth = clipWidth;
        this.clipHeight = clipHeight;
        // Shift binds looser than +, so the whole pixel centre (clipWidth / 2 + clipX) is shifted
        // into fixed point.
        centerX = clipWidth / 2 + clipX << 14;
        centerY = clipHeight / 2 + clipY << 14;
        // A fov of zero selects the perspective flag. Any other value is a full angle in the units
        // BillingLog.sine takes, and it is halved below.
        if (fov == 0) {
            perspective = true;
        } else {
            perspective = false;
            // Sine of half the fov times the smaller clip side, so the projection is fitted to the
            // narrower dimension.
            int halfSpan = BillingLog.sine(fov >> 1) * (clipWidth >= clipHeight ? clipHeight : clipWidth);
            int halfFov = fov >> 1;
            // Rounded fixed-point quotient halfSpan / sine(quarterTurn − halfFov). The extra << 1,
            // + 1 and first >> 1 round to nearest, and the final >> 1 halves the result.
            focalLength = (int) (((long) halfSpan << 14 << 1) / BillingLog.sine(BillingLog.quarterTurn - halfFov) + 1L)
                    >> 1 >> 1;
            // Reciprocal idiom used throughout: (2^29 / d + 1) >> 1 is 2^28 / d rounded, which is
            // 1/d in 14-bit fixed point. For d = 32768 (2.0) it gives (16384 + 1) >> 1 = 8192
            // (0.5).
            int invFocal = (int) (536870912L / focalLength + 1L) >> 1;
            // Negated third rotation row scaled by 1/focalLength. projectPoint and projectSprite
            // dot these steps with the offset from the origin to get depth.
            stepX = -(int) ((long) rotation.m20 * invFocal + 8192L >> 14);
            stepY = -(int) ((long) rotation.m21 * invFocal + 8192L >> 14);
            stepZ = -(int) ((long) rotation.m22 * invFocal + 8192L >> 14);
        }
        // Fixed tilt built from two axis-angle rotations; it comes before the inverse orientation
        // in the product that forms camera.
        Motion tilt = Motion.multiply(Motion.fromAxisAngle(0, 0, 16384, -4096), Motion.fromAxisAngle(0, 16384, 0, 8192));
        // Squared norm of the orientation quaternion, summed from four separately rounded squares;
        // a unit quaternion gives about 16384.
        int normSq = (int) ((long) orientation.x * orientation.x + 8192L >> 14)
                + (int) ((long) orientation.y * orientation.y + 8192L >> 14)
                + (int) ((long) orientation.z * orientation.z + 8192L >> 14)
                + (int) ((long) orientation.w * orientation.w + 8192L >> 14);
        // Reciprocal of the squared norm. The negated vector part times this value is the
        // quaternion inverse (conjugate over squared norm).
        int invNorm = (int) (536870912L / normSq + 1L) >> 1;
        // inverse of the orientation quaternion
        Motion inverse = new Motion(-(int) ((long) orientation.x * invNorm + 8192L >> 14),
                -(int) ((long) orientation.y * invNorm + 8192L >> 14),
                -(int) ((long) orientation.z * invNorm + 8192L >> 14),
                (int) ((long) orientation.w * invNorm + 8192L >> 14));
        // Renormalizes to absorb the rounding from the four products above.
        inverse.normalize();
        camera = tilt.times(inverse);
        BillingLog.length3(originX, originY, originZ);
        // Perspective-only tables: one samples row per reachable tile size, and one shadow Cell
        // per slot.
        if (perspective) {
            samples = new TransformedPoint[BillingLog.cellTable.length][];
            int first = perspective ? 4 : 0;
            int last = perspective ? 40 : BillingLog.cellTable.length - 1;
            // Fills indices 4 through 40. These are exactly the size − 4 values the tile drawers
            // can reach once they clamp perspective sizes to 8..44; every other entry stays null.
            for (; first <= last; first++) {
                TransformedPoint[] points = new TransformedPoint[BillingLog.cellTable[first].length];
                for (int k = 0; k < points.length; k++) {
                    ScaledPoint point = BillingLog.cellTable[first][k];
                    // Builds one TransformedPoint per cell from that cell's point and this
                    // renderer, so the row lines up index-for-index with cellTable[size − 4] and
                    // with the tile buffer index col.
                    points[k] = new TransformedPoint(point, this);
                }
                samples[first] = points;
            }
            if (perspective) {
                // Rebuilds the row for index 27 (size 31) with new TransformedPoint objects,
                // replacing the ones the loop made.
                TransformedPoint[] points = new TransformedPoint[BillingLog.cellTable[27].length];
                for (int k = 0; k < points.length; k++) {
                    ScaledPoint point = BillingLog.cellTable[27][k];
                    points[k] = new TransformedPoint(point, this);
                }
                samples[27] = points;
            }
        }
        if (perspective) {
            // The 18 cells match the 18 slots addressed by unit.layer, lastKeys and cellBounds.
            cells = new Cell[18];
            for (int k = 0; k < cells.length; k++) {
                cells[k] = new Cell();
            }
        }
    }

    /**
     * Opens the named resource stream through AndroidWrapper.openResource; only name is passed on.
     */
    public static final InputStream openResource(Class owner, String name) {
        return AndroidWrapper.openResource(name);
    }

    /**
     * Projects a world point into screenX, screenY and screenDepth, and leaves screenScale alone
     * except when depth is zero. In perspective mode the mapping is direct and the depth is the
     * constant originZ, so rasterizeTriangles interpolates linearly. Otherwise the offset from the
     * origin is rotated, divided by depth and moved to the clip centre.
     */
    private void projectPoint(int x, int y, int z, boolean clamp) {
        if (perspective) {
            // World y, rounded to pixels and negated, moves screen x, and world x moves screen y.
            // For y = −163840 (−10.0) the result is 800 − (10 − viewOffset) = 790 + viewOffset,
            // and x = 163840 gives screenY = 10 − 83 = −73.
            screenX = 800 - (((int) (((long) -y << 14) + 8192L >> 14) + 8192 >> 14) - BillingLog.viewOffset);
            screenY = ((int) (((long) x << 14) + 8192L >> 14) + 8192 >> 14) - 83;
            screenDepth = originZ;
        } else {
            int dx = x - originX;
            int dy = y - originY;
            int dz = z - originZ;
            int viewX = (int) ((long) rotation.m00 * dx + 8192L >> 14) + (int) ((long) rotation.m01 * dy + 8192L >> 14)
                    + (int) ((long) rotation.m02 * dz + 8192L >> 14);
            int viewY = (int) ((long) rotation.m10 * dx + 8192L >> 14) + (int) ((long) rotation.m11 * dy + 8192L >> 14)
                    + (int) ((long) rotation.m12 * dz + 8192L >> 14);
            // Depth is the offset dotted with the depth steps, which is −(row 2 · offset) /
            // focalLength.
            int partial = (int) ((long) stepX * dx + 8192L >> 14) + (int) ((long) stepY * dy + 8192L >> 14);
            int depth = (int) ((long) dz * stepZ + 8192L >> 14) + partial;
            // Zero depth would divide by zero below, so the point goes to (0, 0) with scale 0, and
            // screenDepth keeps its previous value.
            if (depth == 0) {
                screenX = 0;
                screenY = 0;
                screenScale = 0;
            } else {
                // 1/depth; view x and y times this give the projected offset in fixed point.
                int scale = (int) (536870912L / depth + 1L) >> 1;
                int px = (int) ((long) viewX * scale + 8192L >> 14);
                int py = (int) ((long) viewY * scale + 8192L >> 14);
                // For negative depth only x is negated before centring. The trailing + 8192 >> 14
                // rounds the fixed-point screen position to whole pixels.
                screenX = (depth < 0 ? -px : px) + centerX + 8192 >> 14;
                screenY = centerY + py + 8192 >> 14;
                screenDepth = depth;
            }
        }
    }

    /**
     * Projects a unit into screenX, screenY and screenScale, and also updates unit.altitude. While
     * unit.timer is positive the altitude follows an arc below −GameConfig.halfWidth. A unit that
     * is not destroyed rests at −halfWidth, and a destroyed one keeps its altitude. renderScene
     * copies the three outputs into hudX, hudY and hudZ.
     */
    private void projectSprite(Unit unit) {
        if (perspective) {
            screenX = 800 - (((int) (((long) -unit.posY << 14) + 8192L >> 14) + 8192 >> 14) - BillingLog.viewOffset);
            screenY = ((int) (((long) unit.posX << 14) + 8192L >> 14) + 8192 >> 14) - 83;
            // Base tile size of 17.0 in fixed point (17 << 14), the same ×17 factor the
            // non-perspective branch applies.
            screenScale = 278528;
            if (unit.timer > 0) {
                // fallTime is timerMax · 48 and elapsed is fallTime − timer · 16. elapsed
                // therefore rises as timer counts down and equals fallTime at timer zero; a timer
                // of 3 · timerMax or more clamps elapsed to 0.
                int fallTime = unit.timerMax * 3 << 14 >> 10;
                int elapsed = fallTime - (unit.timer << 14 >> 10);
                if (elapsed <= 0) {
                    elapsed = 0;
                }
                // elapsed · (elapsed − fallTime) is zero at both ends and negative between them,
                // and 2457600 >> 14 scales it by 150. Example: timerMax 64 and timer 64 give
                // fallTime 3072 and elapsed 2048, so 256 − 384 = −128 and −128 · 150 = −19200;
                // altitude becomes −19200 − halfWidth.
                unit.altitude = (int) (((int) ((long) elapsed * elapsed + 8192L >> 14)
                        - (int) ((long) fallTime * elapsed + 8192L >> 14)) * 2457600L + 8192L >> 14)
                        + -GameConfig.halfWidth;
                int doubled = unit.altitude << 1;
                // The size grows by originZ / (originZ − 2·altitude) as a rounded fixed-point
                // ratio. At altitude 0 the ratio is exactly 1.0 (32768 + 1 >> 1 = 16384).
                int grow = (int) (((long) originZ << 14 << 1) / (originZ - doubled) + 1L) >> 1;
                screenScale = (int) ((long) screenScale * grow + 8192L >> 14);
            } else if (!unit.destroyed) {
                unit.altitude = -GameConfig.halfWidth;
            } else {
                // A destroyed unit keeps its altitude and gets the same height scaling as a
                // falling one.
                int doubled = unit.altitude << 1;
                int grow = (int) (((long) originZ << 14 << 1) / (originZ - doubled) + 1L) >> 1;
                screenScale = (int) ((long) screenScale * grow + 8192L >> 14);
            }
        } else {
            int dx = unit.posX - originX;
            int dy = unit.posY - originY;
            int dz = unit.altitude - originZ;
            if (unit.timer > 0) {
                int fallTime = unit.timerMax * 3 << 14 >> 10;
                int elapsed = fallTime - (unit.timer << 14 >> 10);
                if (elapsed <= 0) {
                    elapsed = 0;
                }
                unit.altitude = (int) (2457600L * ((int) ((long) elapsed * elapsed + 8192L >> 14)
                        - (int) ((long) elapsed * fallTime + 8192L >> 14)) + 8192L >> 14) + -GameConfig.halfWidth;
                // dz is recomputed after the arc update, so the projection below uses the new
                // altitude.
                dz = unit.altitude - originZ;
            } else if (!unit.destroyed) {
                unit.altitude = -GameConfig.halfWidth;
            }
            int viewX = (int) ((long) rotation.m00 * dx + 8192L >> 14) + (int) ((long) rotation.m01 * dy + 8192L >> 14)
                    + (int) ((long) rotation.m02 * dz + 8192L >> 14);
            int viewY = (int) ((long) rotation.m10 * dx + 8192L >> 14) + (int) ((long) rotation.m11 * dy + 8192L >> 14)
                    + (int) ((long) rotation.m12 * dz + 8192L >> 14);
            // viewZ only sets the size: screenScale = −focalLength / viewZ · 17.
            int viewZ = (int) ((long) rotation.m20 * dx + 8192L >> 14) + (int) ((long) rotation.m21 * dy + 8192L >> 14)
                    + (int) ((long) rotation.m22 * dz + 8192L >> 14);
            int partial = (int) ((long) stepX * dx + 8192L >> 14) + (int) ((long) stepY * dy + 8192L >> 14);
            int depth = (int) ((long) stepZ * dz + 8192L >> 14) + partial;
            // Non-positive depth gives scale 0 and leaves screenX and screenY from the previous
            // projection. The non-perspective renderScene only keeps units whose scale is above 0.
            if (depth <= 0) {
                screenScale = 0;
            } else {
                int scale = (int) (536870912L / depth + 1L) >> 1;
                screenX = (int) ((long) viewX * scale + 8192L >> 14) + centerX + 8192 >> 14;
                screenY = (int) ((long) viewY * scale + 8192L >> 14) + centerY + 8192 >> 14;
                screenScale = ((int) (((long) -focalLength << 14 << 1) / viewZ + 1L) >> 1) * 17;
            }
        }
    }

    /**
     * Draws one lit, textured disc tile of gs × gs pixels whose top-left corner is one pixel above
     * and left of (gx, gy). The slot's buffer is reshaded only when the cache key changes; the key
     * is the corner, the clamped size and, for slots 16 and 17, the palette. The buffer is blitted
     * on every call. Texture coordinates come from cell points rotated by rot and camera; the
     * light comes from the fixed light point, and the highlight from a reflection vector tested
     * against the view direction.
     */
    private void drawSpriteTile(javax.microedition.c.h g, int gx, int gy, int gs, int slot, int pix, Motion rot,
            int worldX, int worldY, int worldZ) {
        // drawSprite passes size + 1, so with this shift the tile overhangs the unit's square by
        // one pixel on the left and top only.
        gx--;
        gy--;
        int[] puBuff;
        if (perspective) {
            // Perspective mode allocates its own buffers on first use. 1936 = 44 × 44 ints fits
            // the largest clamped tile, and slot 17 gets 961 = 31 × 31. layerIds start at −1, so
            // the first palette comparison for slots 16 and 17 fails and forces a redraw.
            if (BillingLog.altBuffers == null) {
                BillingLog.altBuffers = new int[18][1936];
                BillingLog.altBuffers[17] = new int[961];
                BillingLog.layerIds[0] = -1;
                BillingLog.layerIds[1] = -1;
            }
            puBuff = BillingLog.altBuffers[slot];
        } else {
            puBuff = BillingLog.layerBuffers[slot];
        }
        // Sizes are clamped to 4..44 so that gs − 4 stays in 0..40 for cellTable and spanTable. In
        // perspective mode the floor rises to 8 (size 5 becomes 8), so samples[gs − 4] is always
        // one of the filled rows.
        if (gs < 4 || gs > 44) {
            if (gs < 4) {
                gs = 4;
            } else if (gs > 44) {
                gs = 44;
            }
        }
        if (perspective && gs != 31 && (gs < 8 || gs > 44)) {
            if (gs < 8) {
                gs = 8;
            } else if (gs > 44) {
                gs = 44;
            }
        }
        // redraw only when position, size or palette changed
        if (gx != lastKeys[slot][0] || gy != lastKeys[slot][1] || gs != lastKeys[slot][2]
                || slot >= 16 && pix != BillingLog.layerIds[slot - 16]) {
            lastKeys[slot][0] = gx;
            lastKeys[slot][1] = gy;
            lastKeys[slot][2] = gs;
            if (slot >= 16) {
                BillingLog.layerIds[slot - 16] = pix;
            }
            // 128 × 128 texel table for this palette index, read as row · 128 + column.
            int[] puPalette = BillingLog.palettes[pix];
            // Unit rotation composed with camera. Rows 0 and 1 map a cell point to texture u and
            // v, and the sign of row 2 picks the hemisphere in the mirrored branches.
            Matrix3 pivotMatrix = Motion.multiply(rot, camera).toMatrix();
            // Direction from the unit toward the eye, divided by BillingLog.length3 of the same
            // vector. It is the view vector in the highlight term.
            int baseDx = originX - worldX;
            int baseDy = originY - worldY;
            int baseDz = originZ - worldZ;
            int baseInv = (int) (536870912L / BillingLog.length3(baseDx, baseDy, baseDz) + 1L) >> 1;
            int baseX = (int) ((long) baseDx * baseInv + 8192L >> 14);
            int baseY = (int) ((long) baseDy * baseInv + 8192L >> 14);
            int baseZ = (int) ((long) baseDz * baseInv + 8192L >> 14);
            // Per-cell 3D points and alpha for this size, laid out row-major gs × gs to match the
            // buffer index col.
            ScaledPoint[] points = BillingLog.cellTable[gs - 4];
            // Direction from the unit to the fixed light point (borderColor, dimColor, −6553600),
            // scaled the same way as the view direction.
            int lightDx = borderColor - worldX;
            int lightDy = dimColor - worldY;
            int lightDz = -6553600 - worldZ;
            int lightInv = (int) (536870912L / BillingLog.length3(lightDx, lightDy, lightDz) + 1L) >> 1;
            int lightX = (int) ((long) lightDx * lightInv + 8192L >> 14);
            int lightY = (int) ((long) lightDy * lightInv + 8192L >> 14);
            int lightZ = (int) ((long) lightDz * lightInv + 8192L >> 14);
            int clipTop = clipY;
            // Tile-local row range inside the clip rectangle: yMin skips rows above clipY, and the
            // last row sits just above clipY + clipHeight. For example, gy 5, clipY 10 and gs 20
            // give yMin 5 and a start row of 19, and rows are filled from there upward.
            int yMin = (gy > clipTop ? gy : clipTop) - gy;
            int yMax = gy + gs;
            int clipBottom = clipY + clipHeight;
            if (yMax >= clipBottom) {
                yMax = clipBottom;
            }
            yMax--;
            int row = yMax - gy;
            // For each row, the [start, end) columns the disc occupies, measured from the tile's
            // left edge.
            int[][] spans = BillingLog.spanTable[gs - 4];
            if (perspective) {
                TransformedPoint[] normals = samples[gs - 4];
                // Palette indices 1..15 take the branch that mirrors v for the back hemisphere;
                // all other indices sample without mirroring.
                if (pix > 0 && pix <= 15) {
                    for (; row >= yMin; row--) {
                        // Clips the row's span to the clip rectangle in screen space, converts it
                        // back to tile-local columns and makes x1 inclusive. Example: gs 8, gx 100
                        // and span [2, 6) with a wide clip give x0 = 2 and x1 = 5.
                        int x0 = spans[row][0] + gx;
                        if (x0 <= clipX) {
                            x0 = clipX;
                        }
                        x0 -= gx;
                        int x1 = spans[row][1] + gx;
                        int clipXRight = clipX + clipWidth;
                        if (x1 >= clipXRight) {
                            x1 = clipXRight;
                        }
                        x1--;
                        x1 -= gx;
                        // A span clipped away entirely becomes the empty range 0..−1, so the two
                        // clearing loops zero the whole row.
                        if (x1 < x0) {
                            x0 = 0;
                            x1 = -1;
                        }
                        int rowBase = row * gs;
                        int spanEnd = x1 + rowBase;
                        int spanStart = x0 + rowBase;
                        int col;
                        // Walks the row right to left: cells right of the span are cleared to 0,
                        // span cells are shaded, and the last loop clears the rest. For row r of
                        // size 8 with span 2..5 this clears 8r+7 and 8r+6, shades 8r+5 down to
                        // 8r+2, then clears 8r+1 and 8r.
                        for (col = (row + 1) * gs - 1; col > spanEnd; col--) {
                            puBuff[col] = 0;
                        }
                        for (; col >= spanStart; col--) {
                            ScaledPoint cell = points[col];
                            TransformedPoint normal = normals[col];
                            int alpha = cell.alpha;
                            // Rotates the cell point into texture space. The three products are
                            // summed in a long and shifted once, unlike the per-term rounding used
                            // for normals.
                            int tx = (int) ((long) cell.x * pivotMatrix.m00 + (long) cell.y * pivotMatrix.m01
                                    + (long) cell.z * pivotMatrix.m02 >> 14);
                            int ty = (int) ((long) cell.x * pivotMatrix.m10 + (long) cell.y * pivotMatrix.m11
                                    + (long) cell.z * pivotMatrix.m12 >> 14);
                            // When the rotated z is negative the cell is on the back half, and
                            // negating v lets both halves share the texture.
                            if ((int) ((long) cell.x * pivotMatrix.m20 + (long) cell.y * pivotMatrix.m21
                                    + (long) cell.z * pivotMatrix.m22 >> 14) < 0) {
                                ty = -ty;
                            }
                            ty += 16384;
                            // u and v run from about −16384 to 16384. Adding 16384 and shifting by
                            // 8 maps them to 0..128, and & 0x7f wraps 128 to 0. Example: u = 0
                            // gives column 64, the centre of the texture.
                            int texel = puPalette[(ty >> 8 & 0x7f) * 128 + (tx + 16384 >> 8 & 0x7f)];
                            int tr = texel >> 16 & 0xff;
                            int tg = texel >> 8 & 0xff;
                            int tb = texel & 0xff;
                            // Lambert term: the precomputed sample dotted with the light
                            // direction, clamped to 0..16383 so surfaces facing away get none.
                            int diffuse = (int) ((long) normal.x * lightX + (long) normal.y * lightY
                                    + (long) normal.z * lightZ >> 14);
                            if (diffuse < 0) {
                                diffuse = 0;
                            } else if (diffuse > 16383) {
                                diffuse = 16383;
                            }
                            // intensityBase = (2·diffuse >> 9) · 3 + 64, which runs from 64 when
                            // unlit to 253 when fully lit (32766 >> 9 = 63).
                            int twice = diffuse * 2;
                            int intensityBase = (twice >> 9) * 3 + 64;
                            // twice · N − L is the light direction reflected about the sample. Its
                            // dot product with the view direction, clamped to 0..16383, is the
                            // input BillingLog.shade turns into the highlight.
                            int factX = (int) ((long) twice * normal.x + 8192L >> 14) - lightX;
                            int light = (int) ((long) ((int) ((long) twice * normal.y + 8192L >> 14) - lightY) * baseY
                                    + (long) factX * baseX
                                    + (long) ((int) ((long) twice * normal.z + 8192L >> 14) - lightZ) * baseZ >> 14);
                            if (light < 0) {
                                light = 0;
                            } else if (light > 16383) {
                                light = 16383;
                            }
                            int highlight = BillingLog.shade(light);
                            // The channel scale shrinks as the highlight grows. With highlight 0
                            // it is 65280 · intensityBase >> 16, which gives 252 in full light and
                            // 63 with none.
                            int scale255 = (65280 - highlight) * intensityBase >> 16;
                            // Packs ARGB. Each channel is the high byte of c · scale + highlight:
                            // blue is taken by >> 8, green stays in bits 8–15 through & 0xff00,
                            // and red is moved to bits 16–23. The cell's alpha supplies the top
                            // byte. Example: blue 255 with scale 252 and highlight 0 gives 64260
                            // >> 8 = 251.
                            puBuff[col] = (highlight + scale255 * tb >> 8)
                                    + (((tr * scale255 + highlight & 0xff00) << 8) + alpha
                                    + (tg * scale255 + highlight & 0xff00));
                        }
                        // Clears the cells left of the span, down to the first index of the row.
                        for (; col >= rowBase; col--) {
                            puBuff[col] = 0;
                        }
                    }
                } else {
                    // Row walk for palette indices outside 1..15. The shading is the same, but v
                    // is used as is, without the back-hemisphere flip.
                    for (; row >= yMin; row--) {
                        int x0 = spans[row][0] + gx;
                        if (x0 <= clipX) {
                            x0 = clipX;
                        }
                        x0 -= gx;
                        int x1 = spans[row][1] + gx;
                        int clipXRight = clipX + clipWidth;
                        if (x1 >= clipXRight) {
                            x1 = clipXRight;
                        }
                        x1--;
                        x1 -= gx;
                        if (x1 < x0) {
                            x0 = 0;
                            x1 = -1;
                        }
                        int rowBase = row * gs;
                        int spanEnd = x1 + rowBase;
                        int spanStart = x0 + rowBase;
                        int col;
                        for (col = (row + 1) * gs - 1; col > spanEnd; col--) {
                            puBuff[col] = 0;
                        }
                        for (; col >= spanStart; col--) {
                            ScaledPoint cell = points[col];
                            TransformedPoint normal = normals[col];
                            int alpha = cell.alpha;
                            int tx = (int) ((long) cell.x * pivotMatrix.m00 + (long) cell.y * pivotMatrix.m01
                                    + (long) cell.z * pivotMatrix.m02 >> 14);
                            // The texel row comes from rotated v and the column from rotated u,
                            // with the same 0..127 wrap as the mirrored branch.
                            int texel = puPalette[((int) ((long) cell.x * pivotMatrix.m10
                                    + (long) cell.y * pivotMatrix.m11 + (long) cell.z * pivotMatrix.m12 >> 14)
                                    + 16384 >> 8 & 0x7f) * 128 + (tx + 16384 >> 8 & 0x7f)];
                            int tr = texel >> 16 & 0xff;
                            int tg = texel >> 8 & 0xff;
                            int tb = texel & 0xff;
                            int diffuse = (int) ((long) normal.x * lightX + (long) normal.y * lightY
                                    + (long) normal.z * lightZ >> 14);
                            if (diffuse < 0) {
                                diffuse = 0;
                            } else if (diffuse > 16383) {
                                diffuse = 16383;
                            }
                            int twice = diffuse * 2;
                            int intensityBase = (twice >> 9) * 3 + 64;
                            int factX = (int) ((long) twice * normal.x + 8192L >> 14) - lightX;
                            int light = (int) ((long) ((int) ((long) twice * normal.y + 8192L >> 14) - lightY) * baseY
                                    + (long) factX * baseX
                                    + (long) ((int) ((long) twice * normal.z + 8192L >> 14) - lightZ) * baseZ >> 14);
                            if (light < 0) {
                                light = 0;
                            } else if (light > 16383) {
                                light = 16383;
                            }
                            int highlight = BillingLog.shade(light);
                            int scale255 = (65280 - highlight) * intensityBase >> 16;
                            puBuff[col] = (highlight + scale255 * tb >> 8)
                                    + (alpha + ((tr * scale255 + highlight & 0xff00) << 8)
                                    + (tg * scale255 + highlight & 0xff00));
                        }
                        for (; col >= rowBase; col--) {
                            puBuff[col] = 0;
                        }
                    }
                }
            } else if (pix > 0 && pix <= 15) {
                for (; row >= yMin; row--) {
                    int x0 = spans[row][0] + gx;
                    if (x0 <= clipX) {
                        x0 = clipX;
                    }
                    x0 -= gx;
                    int x1 = spans[row][1] + gx;
                    int clipXRight = clipX + clipWidth;
                    if (x1 >= clipXRight) {
                        x1 = clipXRight;
                    }
                    x1--;
                    x1 -= gx;
                    if (x1 < x0) {
                        x0 = 0;
                        x1 = -1;
                    }
                    int rowBase = row * gs;
                    int spanEnd = x1 + rowBase;
                    int spanStart = x0 + rowBase;
                    int col;
                    for (col = (row + 1) * gs - 1; col > spanEnd; col--) {
                        puBuff[col] = 0;
                    }
                    for (; col >= spanStart; col--) {
                        ScaledPoint cell = points[col];
                        int alpha = cell.alpha;
                        int tx = (int) ((long) cell.x * pivotMatrix.m00 + (long) cell.y * pivotMatrix.m01
                                + (long) cell.z * pivotMatrix.m02 >> 14);
                        int ty = (int) ((long) cell.x * pivotMatrix.m10 + (long) cell.y * pivotMatrix.m11
                                + (long) cell.z * pivotMatrix.m12 >> 14);
                        if ((int) ((long) cell.x * pivotMatrix.m20 + (long) cell.y * pivotMatrix.m21
                                + (long) cell.z * pivotMatrix.m22 >> 14) < 0) {
                            ty = -ty;
                        }
                        ty += 16384;
                        int texel = puPalette[(ty >> 8 & 0x7f) * 128 + (tx + 16384 >> 8 & 0x7f)];
                        int tr = texel >> 16 & 0xff;
                        int tg = texel >> 8 & 0xff;
                        int tb = texel & 0xff;
                        // The cell point through transform gives the normal used by the diffuse
                        // and highlight terms below.
                        int nx = (int) ((long) cell.x * transform.m00 + 8192L >> 14)
                                + (int) ((long) transform.m01 * cell.y + 8192L >> 14)
                                + (int) ((long) transform.m02 * cell.z + 8192L >> 14);
                        int ny = (int) ((long) cell.x * transform.m10 + 8192L >> 14)
                                + (int) ((long) transform.m11 * cell.y + 8192L >> 14)
                                + (int) ((long) transform.m12 * cell.z + 8192L >> 14);
                        int nz = (int) ((long) cell.x * transform.m20 + 8192L >> 14)
                                + (int) ((long) transform.m21 * cell.y + 8192L >> 14)
                                + (int) ((long) cell.z * transform.m22 + 8192L >> 14);
                        int diffuse = (int) ((long) nx * lightX + 8192L >> 14) + (int) ((long) ny * lightY + 8192L >> 14)
                                + (int) ((long) nz * lightZ + 8192L >> 14);
                        if (diffuse < 0) {
                            diffuse = 0;
                        } else if (diffuse > 16383) {
                            diffuse = 16383;
                        }
                        int twice = diffuse * 2;
                        int intensityBase = (twice >> 9) * 3 + 64;
                        // Highlight: the reflected light 2·diffuse·N − L dotted with the view
                        // direction, with each of the three products rounded separately.
                        int light = (int) ((long) ((int) ((long) twice * nz + 8192L >> 14) - lightZ) * baseZ + 8192L >> 14)
                                + ((int) ((long) ((int) ((long) twice * nx + 8192L >> 14) - lightX) * baseX + 8192L >> 14)
                                + (int) ((long) ((int) ((long) twice * ny + 8192L >> 14) - lightY) * baseY + 8192L >> 14));
                        if (light < 0) {
                            light = 0;
                        } else if (light > 16383) {
                            light = 16383;
                        }
                        int highlight = BillingLog.shade(light);
                        int scale255 = (65280 - highlight) * intensityBase >> 16;
                        puBuff[col] = (highlight + scale255 * tb >> 8)
                                + (alpha + ((tr * scale255 + highlight & 0xff00) << 8)
                                + (tg * scale255 + highlight & 0xff00));
                    }
                    for (; col >= rowBase; col--) {
                        puBuff[col] = 0;
                    }
                }
            } else {
                for (; row >= yMin; row--) {
                    int x0 = spans[row][0] + gx;
                    if (x0 <= clipX) {
                        x0 = clipX;
                    }
                    x0 -= gx;
                    int x1 = spans[row][1] + gx;
                    int clipXRight = clipX + clipWidth;
                    if (x1 >= clipXRight) {
                        x1 = clipXRight;
                    }
                    x1--;
                    x1 -= gx;
                    if (x1 < x0) {
                        x0 = 0;
                        x1 = -1;
                    }
                    int rowBase = row * gs;
                    int spanEnd = x1 + rowBase;
                    int spanStart = x0 + rowBase;
                    int col;
                    for (col = (row + 1) * gs - 1; col > spanEnd; col--) {
                        puBuff[col] = 0;
                    }
                    for (; col >= spanStart; col--) {
                        ScaledPoint cell = points[col];
                        int alpha = cell.alpha;
                        // u picks the column and v the row; the v term is the one multiplied by
                        // 128.
                        int texel = puPalette[((int) ((long) cell.x * pivotMatrix.m00 + (long) cell.y * pivotMatrix.m01
                                + (long) cell.z * pivotMatrix.m02 >> 14) + 16384 >> 8 & 0x7f)
                                + ((int) ((long) cell.x * pivotMatrix.m10 + (long) cell.y * pivotMatrix.m11
                                + (long) cell.z * pivotMatrix.m12 >> 14) + 16384 >> 8 & 0x7f) * 128];
                        int tr = texel >> 16 & 0xff;
                        int tg = texel >> 8 & 0xff;
                        int tb = texel & 0xff;
                        int nx = (int) ((long) transform.m00 * cell.x + 8192L >> 14)
                                + (int) ((long) transform.m01 * cell.y + 8192L >> 14)
                                + (int) ((long) transform.m02 * cell.z + 8192L >> 14);
                        int ny = (int) ((long) transform.m10 * cell.x + 8192L >> 14)
                                + (int) ((long) transform.m11 * cell.y + 8192L >> 14)
                                + (int) ((long) transform.m12 * cell.z + 8192L >> 14);
                        int nz = (int) ((long) transform.m20 * cell.x + 8192L >> 14)
                                + (int) ((long) transform.m21 * cell.y + 8192L >> 14)
                                + (int) ((long) cell.z * transform.m22 + 8192L >> 14);
                        int diffuse = (int) ((long) nx * lightX + 8192L >> 14) + (int) ((long) ny * lightY + 8192L >> 14)
                                + (int) ((long) nz * lightZ + 8192L >> 14);
                        if (diffuse < 0) {
                            diffuse = 0;
                        } else if (diffuse > 16383) {
                            diffuse = 16383;
                        }
                        int twice = diffuse * 2;
                        int intensityBase = (twice >> 9) * 3 + 64;
                        int light = (int) ((long) ((int) ((long) twice * nz + 8192L >> 14) - lightZ) * baseZ + 8192L >> 14)
                                + ((int) ((long) ((int) ((long) twice * nx + 8192L >> 14) - lightX) * baseX + 8192L >> 14)
                                + (int) ((long) ((int) ((long) twice * ny + 8192L >> 14) - lightY) * baseY + 8192L >> 14));
                        if (light < 0) {
                            light = 0;
                        } else if (light > 16383) {
                            light = 16383;
                        }
                        int highlight = BillingLog.shade(light);
                        int scale255 = (65280 - highlight) * intensityBase >> 16;
                        puBuff[col] = (highlight + tb * scale255 >> 8)
                                + (alpha + ((tr * scale255 + highlight & 0xff00) << 8)
                                + (tg * scale255 + highlight & 0xff00));
                    }
                    for (; col >= rowBase; col--) {
                        puBuff[col] = 0;
                    }
                }
            }
        }
        // In perspective mode the slot's screen rectangle goes into cellBounds as [x, y, w, h].
        // Unless cacheFlag is set, it is passed to setBounds together with the ground-shadow cell
        // rectangle, and entry 4 is set to 1. renderScene later hands this rectangle to
        // drawRegion.
        if (perspective) {
            BillingLog.cellBounds[slot][0] = gx;
            BillingLog.cellBounds[slot][1] = gy;
            BillingLog.cellBounds[slot][2] = gs;
            BillingLog.cellBounds[slot][3] = gs;
            if (!BillingLog.cacheFlag) {
                BillingLog.setBounds(BillingLog.cellBounds[slot], cells[slot].boundsX, cells[slot].boundsY,
                        cells[slot].boundsW, cells[slot].boundsH);
            }
            BillingLog.cellBounds[slot][4] = 1;
        }
        // The cached buffer is blitted on every call, whether or not it was reshaded above; its
        // stride and both dimensions are gs.
        BillingLog.blit(g, puBuff, 0, gs, gx, gy, gs, gs, true, true, 0, -1, true);
    }

    /**
     * Turns the hud values into a tile: size is hudZ rounded to pixels, the corner is hud − size /
     * 2, and the tile is size + 1 wide. Example: hudZ 278528 (17.0) gives size 17 and corner hudX
     * − 8, an 18-pixel tile that drawSpriteTile moves to hudX − 9. unit.health is the palette
     * index and unit.layer the slot.
     */
    private void drawSprite(javax.microedition.c.h g, Unit unit) {
        int size = unit.hudZ + 8192 >> 14;
        int half = size >> 1;
        drawSpriteTile(g, unit.hudX - half, unit.hudY - half, size + 1, unit.layer, unit.health, unit.motion,
                unit.posX, unit.posY, unit.altitude);
    }

    /**
     * Draws one textured triangle into dstPixels, a clipWidth-wide buffer whose index 0 is screen
     * pixel (clipX, clipY). Each vertex is projected in turn and its result copied out of the
     * shared fields. Each pixel in the clipped bounding box whose three barycentric weights are
     * non-negative samples srcPixels at perspective-correct u, v and is mixed into the
     * destination. su and sv are the first vertex's texture coordinates.
     */
    private void rasterizeTriangles(int[] dstPixels, int[] srcPixels, int x0, int y0, int z0, int su, int sv, int x1,
            int y1, int z1, int u1, int v1, int x2, int y2, int z2, int u2, int v2) {
        projectPoint(x0, y0, z0, true);
        int sx0 = screenX;
        int sy0 = screenY;
        int depth0 = screenDepth;
        projectPoint(x1, y1, z1, true);
        int sx1 = screenX;
        int sy1 = screenY;
        int depth1 = screenDepth;
        projectPoint(x2, y2, z2, true);
        int sx2 = screenX;
        int sy2 = screenY;
        int depth2 = screenDepth;
        int minX = sx1 < sx2 ? sx1 : sx2;
        if (sx0 < minX) {
            minX = sx0;
        }
        int maxX = sx1 > sx2 ? sx1 : sx2;
        if (sx0 > maxX) {
            maxX = sx0;
        }
        int minY = sy1 < sy2 ? sy1 : sy2;
        if (sy0 < minY) {
            minY = sy0;
        }
        int maxY = sy1 > sy2 ? sy1 : sy2;
        if (sy0 > maxY) {
            maxY = sy0;
        }
        // Clamps the left and top edges to the clip origin, and the right and bottom edges to the
        // clip's last column and row.
        if (minX <= clipX) {
            minX = clipX;
        }
        int py = clipY;
        if (minY > py) {
            py = minY;
        }
        int right = clipX + clipWidth - 1;
        if (maxX < right) {
            right = maxX;
        }
        int bottom = clipY + clipHeight - 1;
        if (maxY >= bottom) {
            maxY = bottom;
        }
        // Both comparisons are strict, so a box one pixel wide or tall, or one inverted by
        // clipping, draws nothing.
        if (right > minX && maxY > py) {
            // Reciprocal of the signed doubled triangle area, with the determinant expanded over
            // the three screen vertices. Each weight below is a sub-triangle determinant times
            // this, so the three weights sum to about 16384.
            int invArea = (int) (536870912L / (sx0 * sy1 - sx0 * sy2 - sx1 * sy0 + sx1 * sy2 + sx2 * sy0 - sx2 * sy1)
                    + 1L) >> 1;
            // Spread of u and v over the three vertices, passed to blendSample along with the
            // interpolated coordinates.
            int uMax = u1 > u2 ? u1 : u2;
            uMax = su > uMax ? su : uMax;
            int uMin = u1 < u2 ? u1 : u2;
            int texRangeU = uMax - (su < uMin ? su : uMin);
            int vMax = v1 > v2 ? v1 : v2;
            vMax = sv > vMax ? sv : vMax;
            int vMin = v1 < v2 ? v1 : v2;
            int texRangeV = vMax - (sv < vMin ? sv : vMin);
            // 1/depth per vertex, and u and v pre-multiplied by it. Interpolating these linearly
            // and dividing by the interpolated 1/depth gives perspective-correct texture
            // coordinates. In perspective mode every depth equals originZ, so this reduces to
            // plain linear interpolation.
            int depthFactor0 = (int) (536870912L / depth0 + 1L) >> 1;
            int depthFactor1 = (int) (536870912L / depth1 + 1L) >> 1;
            int depthFactor2 = (int) (536870912L / depth2 + 1L) >> 1;
            int uWeighted0 = su * depthFactor0;
            int uWeighted1 = u1 * depthFactor1;
            int uWeighted2 = u2 * depthFactor2;
            int vWeighted0 = sv * depthFactor0;
            int vWeighted1 = v1 * depthFactor1;
            int vWeighted2 = v2 * depthFactor2;
            for (; py <= maxY; py++) {
                // Index of (minX, py) in the clip-sized buffer. It advances by one per column, so
                // it stays aligned with px.
                int rowStart = minX - clipX + (py - clipY) * clipWidth;
                for (int px = minX; px <= right; px++) {
                    // barycentric weights of the pixel
                    int w0 = (int) ((long) (px * sy1 - px * sy2 - sx1 * py + sx1 * sy2 + sx2 * py - sx2 * sy1) * invArea
                            + 8192L >> 14);
                    int w1 = (int) ((long) (sx0 * py - sx0 * sy2 - px * sy0 + px * sy2 + sx2 * sy0 - sx2 * py) * invArea
                            + 8192L >> 14);
                    int w2 = (int) ((long) (sx0 * sy1 - sx0 * py - sx1 * sy0 + sx1 * py + px * sy0 - px * sy1) * invArea
                            + 8192L >> 14);
                    // Every weight is divided by the same signed area, so this test accepts
                    // interior pixels for either vertex order.
                    if (w0 >= 0 && w1 >= 0 && w2 >= 0) {
                        // Interpolated 1/depth, inverted back to depth for the u and v division
                        // below.
                        int invZ = (int) (536870912L / ((int) ((long) w0 * depthFactor0 + 8192L >> 14)
                                + (int) ((long) w1 * depthFactor1 + 8192L >> 14)
                                + (int) ((long) w2 * depthFactor2 + 8192L >> 14)) + 1L) >> 1;
                        int uvKey = BillingLog.blendSample(srcPixels,
                                (int) ((long) ((int) ((long) w0 * uWeighted0 + 8192L >> 14)
                                + (int) ((long) w1 * uWeighted1 + 8192L >> 14)
                                + (int) ((long) w2 * uWeighted2 + 8192L >> 14)) * invZ + 8192L >> 14),
                                (int) ((long) invZ * ((int) ((long) w0 * vWeighted0 + 8192L >> 14)
                                + (int) ((long) w1 * vWeighted1 + 8192L >> 14)
                                + (int) ((long) w2 * vWeighted2 + 8192L >> 14)) + 8192L >> 14),
                                texRangeU, texRangeV);
                        // blendSample's result is combined with the pixel already there through
                        // mixColor, so later triangles layer onto earlier ones.
                        dstPixels[rowStart] = BillingLog.mixColor(dstPixels[rowStart], uvKey);
                    }
                    rowStart++;
                }
            }
        }
    }

    /**
     * Shades a slot tile like drawSpriteTile, taking corner, size, palette, rotation and position
     * from the unit. In addition, cells on one side of a plane built from unit.attackTarget's
     * position and the light point get a flat dark shade, and cells just past the plane fade in.
     * The attack target is read only when the tile is reshaded, so it must be set whenever the key
     * changes. Both drawers share the slot's key and buffer.
     */
    private void drawShadowSprite(javax.microedition.c.h g, Unit unit) {
        int size = unit.hudZ + 8192 >> 14;
        int half = size >> 1;
        int drawX = unit.hudX - half;
        int drawY = unit.hudY - half;
        int pixCount = size + 1;
        int slot = unit.layer;
        int colorIndex = unit.health;
        Motion rot = unit.motion;
        int worldX = unit.posX;
        int worldY = unit.posY;
        int altitude = unit.altitude;
        Unit primary = unit.attackTarget;
        // Corner minus one, the same offset drawSpriteTile applies to gx and gy.
        int left = drawX - 1;
        int top = drawY - 1;
        int[] puBuff;
        if (perspective) {
            if (BillingLog.altBuffers == null) {
                BillingLog.altBuffers = new int[18][1936];
                BillingLog.altBuffers[17] = new int[961];
                BillingLog.layerIds[0] = -1;
                BillingLog.layerIds[1] = -1;
            }
            puBuff = BillingLog.altBuffers[slot];
        } else {
            puBuff = BillingLog.layerBuffers[slot];
        }
        // Same size clamps as drawSpriteTile, so both drawers store comparable keys in lastKeys.
        if (pixCount < 4 || pixCount > 44) {
            if (pixCount < 4) {
                pixCount = 4;
            } else if (pixCount > 44) {
                pixCount = 44;
            }
        }
        if (perspective && pixCount != 31 && (pixCount < 8 || pixCount > 44)) {
            if (pixCount < 8) {
                pixCount = 8;
            } else if (pixCount > 44) {
                pixCount = 44;
            }
        }
        // Same cache key as the tile drawer: corner, clamped size and, for slots 16 and 17, the
        // palette.
        if (left != lastKeys[slot][0] || top != lastKeys[slot][1] || pixCount != lastKeys[slot][2]
                || slot >= 16 && colorIndex != BillingLog.layerIds[slot - 16]) {
            lastKeys[slot][0] = left;
            lastKeys[slot][1] = top;
            lastKeys[slot][2] = pixCount;
            if (slot >= 16) {
                BillingLog.layerIds[slot - 16] = colorIndex;
            }
            int[] palette = BillingLog.palettes[colorIndex];
            Matrix3 worldRot = Motion.multiply(rot, camera).toMatrix();
            // View direction from the unit toward the eye; the unit's altitude serves as its z.
            int dx = originX - worldX;
            int dy = originY - worldY;
            int dz = originZ - altitude;
            int normScale = (int) (536870912L / BillingLog.length3(dx, dy, dz) + 1L) >> 1;
            int normX = (int) ((long) dx * normScale + 8192L >> 14);
            int normY = (int) ((long) dy * normScale + 8192L >> 14);
            int normZ = (int) ((long) dz * normScale + 8192L >> 14);
            ScaledPoint[] points = BillingLog.cellTable[pixCount - 4];
            int lightDx = borderColor - worldX;
            int lightDy = dimColor - worldY;
            int lightDz = -6553600 - altitude;
            int lightScale = (int) (536870912L / BillingLog.length3(lightDx, lightDy, lightDz) + 1L) >> 1;
            int lightX = (int) ((long) lightDx * lightScale + 8192L >> 14);
            int lightY = (int) ((long) lightDy * lightScale + 8192L >> 14);
            int lightZ = (int) ((long) lightDz * lightScale + 8192L >> 14);
            int clipTop = clipY;
            int yMin = (top > clipTop ? top : clipTop) - top;
            int yMax = top + pixCount;
            int clipBottom = clipY + clipHeight;
            if (yMax >= clipBottom) {
                yMax = clipBottom;
            }
            yMax--;
            int row = yMax - top;
            int[][] spans = BillingLog.spanTable[pixCount - 4];
            // plane through the shadow cast by the attack target
            int toLightX = borderColor - primary.posX;
            int toLightY = dimColor - primary.posY;
            int toLightScale = (int) (536870912L / BillingLog.length3(toLightX, toLightY, -6553600) + 1L) >> 1;
            // Shadow centre: the attack target's position moved along its normalized horizontal
            // direction to the light point. The move is 294912 (18.0) times the direction, then
            // three quarters of that; a full direction component of 16384 gives 221184.
            int shadowCenterX = (int) ((int) ((long) toLightX * toLightScale + 8192L >> 14) * 294912L + 8192L >> 14)
                    * 3 / 4 + primary.posX;
            int shadowCenterY = (int) ((int) ((long) toLightY * toLightScale + 8192L >> 14) * 294912L + 8192L >> 14)
                    * 3 / 4 + primary.posY;
            // Normalized direction from the shadow centre to the light point, using −6553600 as
            // the z difference.
            int sdx = borderColor - shadowCenterX;
            int sdy = dimColor - shadowCenterY;
            int sScale = (int) (536870912L / BillingLog.length3(sdx, sdy, -6553600) + 1L) >> 1;
            int sNormX = (int) ((long) sdx * sScale + 8192L >> 14);
            int sNormY = (int) ((long) sdy * sScale + 8192L >> 14);
            int sNormZ = (int) (-6553600L * sScale + 8192L >> 14);
            // The vector (nx·nz, ny·nz, −(nx² + ny²)) is perpendicular to that direction, so the
            // plane with this normal through the shadow centre at z 0 contains the rays through
            // the centre. planeOffset is the normal dotted with the centre.
            int planeX = (int) ((long) sNormX * sNormZ + 8192L >> 14);
            int planeY = (int) ((long) sNormY * sNormZ + 8192L >> 14);
            int planeZ = -(int) ((long) sNormX * sNormX + 8192L >> 14) - (int) ((long) sNormY * sNormY + 8192L >> 14);
            int planeOffset = (int) ((long) planeX * shadowCenterX + 8192L >> 14)
                    + (int) ((long) planeY * shadowCenterY + 8192L >> 14);
            if (perspective) {
                TransformedPoint[] samplePts = samples[pixCount - 4];
                if (colorIndex > 0 && colorIndex <= 15) {
                    for (; row >= yMin; row--) {
                        int x0 = spans[row][0] + left;
                        if (x0 <= clipX) {
                            x0 = clipX;
                        }
                        x0 -= left;
                        int x1 = spans[row][1] + left;
                        int clipXRight = clipX + clipWidth;
                        if (x1 >= clipXRight) {
                            x1 = clipXRight;
                        }
                        x1--;
                        x1 -= left;
                        if (x1 < x0) {
                            x0 = 0;
                            x1 = -1;
                        }
                        int rowBase = row * pixCount;
                        int spanEnd = x1 + rowBase;
                        int spanStart = x0 + rowBase;
                        int col;
                        for (col = (row + 1) * pixCount - 1; col > spanEnd; col--) {
                            puBuff[col] = 0;
                        }
                        for (; col >= spanStart; col--) {
                            ScaledPoint cell = points[col];
                            TransformedPoint cs = samplePts[col];
                            int alpha = cell.alpha;
                            int tx = (int) ((long) cell.x * worldRot.m00 + (long) cell.y * worldRot.m01
                                    + (long) cell.z * worldRot.m02 >> 14);
                            int ty = (int) ((long) cell.x * worldRot.m10 + (long) cell.y * worldRot.m11
                                    + (long) cell.z * worldRot.m12 >> 14);
                            if ((int) ((long) cell.x * worldRot.m20 + (long) cell.y * worldRot.m21
                                    + (long) cell.z * worldRot.m22 >> 14) < 0) {
                                ty = -ty;
                            }
                            ty += 16384;
                            int texel = palette[(ty >> 8 & 0x7f) * 128 + (tx + 16384 >> 8 & 0x7f)];
                            int tr = texel >> 16 & 0xff;
                            int tg = texel >> 8 & 0xff;
                            int tb = texel & 0xff;
                            // World position of the cell: the sample scaled by
                            // GameConfig.halfWidth around the unit's position and altitude. tVal
                            // is that position dotted with the plane normal.
                            int wx = (int) ((long) cs.x * GameConfig.halfWidth + 8192L >> 14) + worldX;
                            int wy = (int) ((long) cs.y * GameConfig.halfWidth + 8192L >> 14) + worldY;
                            int tVal = (int) ((long) ((int) ((long) GameConfig.halfWidth * cs.z + 8192L >> 14) + altitude)
                                    * planeZ + 8192L >> 14)
                                    + ((int) ((long) wx * planeX + 8192L >> 14) + (int) ((long) wy * planeY + 8192L >> 14));
                            int shadeIntensity;
                            int shadeBrightness;
                            // At or below planeOffset the cell gets highlight 0 and scale 64, so
                            // each channel becomes c · 64 >> 8, a quarter of the texel.
                            if (tVal <= planeOffset) {
                                shadeIntensity = 0;
                                shadeBrightness = 64;
                            } else {
                                int diffuse = (int) ((long) cs.x * lightX + 8192L >> 14)
                                        + (int) ((long) cs.y * lightY + 8192L >> 14)
                                        + (int) ((long) cs.z * lightZ + 8192L >> 14);
                                if (diffuse < 0) {
                                    diffuse = 0;
                                } else if (diffuse > 16383) {
                                    diffuse = 16383;
                                }
                                int twice = diffuse * 2;
                                // Within 16384 past the plane, the diffuse term is scaled by the
                                // distance past it so the edge fades in; tVal − planeOffset = 8192
                                // halves it.
                                if (tVal < planeOffset + 16384) {
                                    twice = (int) ((long) twice * (tVal - planeOffset) + 8192L >> 14);
                                }
                                int intensityBase = (twice >> 9) * 3 + 64;
                                int sx = (int) ((long) twice * cs.x + 8192L >> 14) - lightX;
                                int sy = (int) ((long) twice * cs.y + 8192L >> 14) - lightY;
                                // Highlight as in drawSpriteTile, using this method's eye
                                // direction normX..normZ.
                                int light = (int) ((long) ((int) ((long) twice * cs.z + 8192L >> 14) - lightZ) * normZ
                                        + 8192L >> 14) + ((int) ((long) sx * normX + 8192L >> 14)
                                        + (int) ((long) sy * normY + 8192L >> 14));
                                if (light < 0) {
                                    light = 0;
                                } else if (light > 16383) {
                                    light = 16383;
                                }
                                shadeIntensity = BillingLog.shade(light);
                                shadeBrightness = (65280 - shadeIntensity) * intensityBase >> 16;
                            }
                            // Same ARGB packing as drawSpriteTile, with the plane-adjusted scale
                            // and highlight.
                            puBuff[col] = (shadeBrightness * tb + shadeIntensity >> 8)
                                    + (alpha + ((tr * shadeBrightness + shadeIntensity & 0xff00) << 8)
                                    + (tg * shadeBrightness + shadeIntensity & 0xff00));
                        }
                        for (; col >= rowBase; col--) {
                            puBuff[col] = 0;
                        }
                    }
                } else {
                    // Palettes outside 1..15: the same plane test and shading without v mirroring.
                    for (; row >= yMin; row--) {
                        int x0 = spans[row][0] + left;
                        if (x0 <= clipX) {
                            x0 = clipX;
                        }
                        x0 -= left;
                        int x1 = spans[row][1] + left;
                        int clipXRight = clipX + clipWidth;
                        if (x1 >= clipXRight) {
                            x1 = clipXRight;
                        }
                        x1--;
                        x1 -= left;
                        if (x1 < x0) {
                            x0 = 0;
                            x1 = -1;
                        }
                        int rowBase = row * pixCount;
                        int spanEnd = x1 + rowBase;
                        int spanStart = x0 + rowBase;
                        int col;
                        for (col = (row + 1) * pixCount - 1; col > spanEnd; col--) {
                            puBuff[col] = 0;
                        }
                        for (; col >= spanStart; col--) {
                            ScaledPoint cell = points[col];
                            TransformedPoint cs = samplePts[col];
                            int alpha = cell.alpha;
                            int tx = (int) ((long) cell.x * worldRot.m00 + (long) cell.y * worldRot.m01
                                    + (long) cell.z * worldRot.m02 >> 14);
                            int texel = palette[((int) ((long) cell.x * worldRot.m10 + (long) cell.y * worldRot.m11
                                    + (long) cell.z * worldRot.m12 >> 14) + 16384 >> 8 & 0x7f) * 128
                                    + (tx + 16384 >> 8 & 0x7f)];
                            int tr = texel >> 16 & 0xff;
                            int tg = texel >> 8 & 0xff;
                            int tb = texel & 0xff;
                            int wx = (int) ((long) cs.x * GameConfig.halfWidth + 8192L >> 14) + worldX;
                            int wy = (int) ((long) GameConfig.halfWidth * cs.y + 8192L >> 14) + worldY;
                            int tVal = (int) ((long) ((int) ((long) GameConfig.halfWidth * cs.z + 8192L >> 14) + altitude)
                                    * planeZ + 8192L >> 14)
                                    + ((int) ((long) wx * planeX + 8192L >> 14) + (int) ((long) wy * planeY + 8192L >> 14));
                            int shadeIntensity;
                            int shadeBrightness;
                            if (tVal <= planeOffset) {
                                shadeIntensity = 0;
                                shadeBrightness = 64;
                            } else {
                                int diffuse = (int) ((long) cs.x * lightX + 8192L >> 14)
                                        + (int) ((long) cs.y * lightY + 8192L >> 14)
                                        + (int) ((long) cs.z * lightZ + 8192L >> 14);
                                if (diffuse < 0) {
                                    diffuse = 0;
                                } else if (diffuse > 16383) {
                                    diffuse = 16383;
                                }
                                int twice = diffuse * 2;
                                if (tVal < planeOffset + 16384) {
                                    twice = (int) ((long) twice * (tVal - planeOffset) + 8192L >> 14);
                                }
                                int intensityBase = (twice >> 9) * 3 + 64;
                                int sx = (int) ((long) twice * cs.x + 8192L >> 14) - lightX;
                                int sy = (int) ((long) twice * cs.y + 8192L >> 14) - lightY;
                                int light = (int) ((long) ((int) ((long) twice * cs.z + 8192L >> 14) - lightZ) * normZ
                                        + 8192L >> 14) + ((int) ((long) sx * normX + 8192L >> 14)
                                        + (int) ((long) sy * normY + 8192L >> 14));
                                if (light < 0) {
                                    light = 0;
                                } else if (light > 16383) {
                                    light = 16383;
                                }
                                shadeIntensity = BillingLog.shade(light);
                                shadeBrightness = (65280 - shadeIntensity) * intensityBase >> 16;
                            }
                            puBuff[col] = (shadeBrightness * tb + shadeIntensity >> 8)
                                    + (alpha + ((tr * shadeBrightness + shadeIntensity & 0xff00) << 8)
                                    + (tg * shadeBrightness + shadeIntensity & 0xff00));
                        }
                        for (; col >= rowBase; col--) {
                            puBuff[col] = 0;
                        }
                    }
                }
            } else if (colorIndex > 0 && colorIndex <= 15) {
                for (; row >= yMin; row--) {
                    int x0 = spans[row][0] + left;
                    if (x0 <= clipX) {
                        x0 = clipX;
                    }
                    x0 -= left;
                    int x1 = spans[row][1] + left;
                    int clipXRight = clipX + clipWidth;
                    if (x1 >= clipXRight) {
                        x1 = clipXRight;
                    }
                    x1--;
                    x1 -= left;
                    if (x1 < x0) {
                        x0 = 0;
                        x1 = -1;
                    }
                    int rowBase = row * pixCount;
                    int spanEnd = x1 + rowBase;
                    int spanStart = x0 + rowBase;
                    int col;
                    for (col = (row + 1) * pixCount - 1; col > spanEnd; col--) {
                        puBuff[col] = 0;
                    }
                    for (; col >= spanStart; col--) {
                        ScaledPoint cell = points[col];
                        int alpha = cell.alpha;
                        int tx = (int) ((long) cell.x * worldRot.m00 + (long) cell.y * worldRot.m01
                                + (long) cell.z * worldRot.m02 >> 14);
                        int ty = (int) ((long) cell.x * worldRot.m10 + (long) cell.y * worldRot.m11
                                + (long) cell.z * worldRot.m12 >> 14);
                        if ((int) ((long) cell.x * worldRot.m20 + (long) cell.y * worldRot.m21
                                + (long) cell.z * worldRot.m22 >> 14) < 0) {
                            ty = -ty;
                        }
                        ty += 16384;
                        int texel = palette[(ty >> 8 & 0x7f) * 128 + (tx + 16384 >> 8 & 0x7f)];
                        int tr = texel >> 16 & 0xff;
                        int tg = texel >> 8 & 0xff;
                        int tb = texel & 0xff;
                        int nx = (int) ((long) cell.x * transform.m00 + 8192L >> 14)
                                + (int) ((long) transform.m01 * cell.y + 8192L >> 14)
                                + (int) ((long) transform.m02 * cell.z + 8192L >> 14);
                        int ny = (int) ((long) cell.x * transform.m10 + 8192L >> 14)
                                + (int) ((long) transform.m11 * cell.y + 8192L >> 14)
                                + (int) ((long) transform.m12 * cell.z + 8192L >> 14);
                        int nz = (int) ((long) cell.x * transform.m20 + 8192L >> 14)
                                + (int) ((long) transform.m21 * cell.y + 8192L >> 14)
                                + (int) ((long) cell.z * transform.m22 + 8192L >> 14);
                        // World position of the cell from the transform normal, scaled by
                        // halfWidth around the unit.
                        int wx = (int) ((long) nx * GameConfig.halfWidth + 8192L >> 14) + worldX;
                        int wy = (int) ((long) ny * GameConfig.halfWidth + 8192L >> 14) + worldY;
                        int tVal = (int) ((long) ((int) ((long) nz * GameConfig.halfWidth + 8192L >> 14) + altitude)
                                * planeZ + 8192L >> 14)
                                + ((int) ((long) wx * planeX + 8192L >> 14) + (int) ((long) wy * planeY + 8192L >> 14));
                        int shadeIntensity;
                        int shadeBrightness;
                        if (tVal <= planeOffset) {
                            shadeIntensity = 0;
                            shadeBrightness = 64;
                        } else {
                            int diffuse = (int) ((long) nx * lightX + 8192L >> 14) + (int) ((long) ny * lightY + 8192L >> 14)
                                    + (int) ((long) nz * lightZ + 8192L >> 14);
                            if (diffuse < 0) {
                                diffuse = 0;
                            } else if (diffuse > 16383) {
                                diffuse = 16383;
                            }
                            int twice = diffuse * 2;
                            if (tVal < planeOffset + 16384) {
                                twice = (int) ((long) twice * (tVal - planeOffset) + 8192L >> 14);
                            }
                            int intensityBase = (twice >> 9) * 3 + 64;
                            int light = (int) ((long) ((int) ((long) twice * nz + 8192L >> 14) - lightZ) * normZ + 8192L >> 14)
                                    + ((int) ((long) ((int) ((long) twice * nx + 8192L >> 14) - lightX) * normX + 8192L >> 14)
                                    + (int) ((long) ((int) ((long) twice * ny + 8192L >> 14) - lightY) * normY + 8192L >> 14));
                            if (light < 0) {
                                light = 0;
                            } else if (light > 16383) {
                                light = 16383;
                            }
                            shadeIntensity = BillingLog.shade(light);
                            shadeBrightness = (65280 - shadeIntensity) * intensityBase >> 16;
                        }
                        puBuff[col] = (shadeBrightness * tb + shadeIntensity >> 8)
                                + (alpha + ((tr * shadeBrightness + shadeIntensity & 0xff00) << 8)
                                + (tg * shadeBrightness + shadeIntensity & 0xff00));
                    }
                    for (; col >= rowBase; col--) {
                        puBuff[col] = 0;
                    }
                }
            } else {
                // Non-perspective, other palettes: transform normals, no mirroring, same plane
                // test.
                for (; row >= yMin; row--) {
                    int x0 = spans[row][0] + left;
                    if (x0 <= clipX) {
                        x0 = clipX;
                    }
                    x0 -= left;
                    int x1 = spans[row][1] + left;
                    int clipXRight = clipX + clipWidth;
                    if (x1 >= clipXRight) {
                        x1 = clipXRight;
                    }
                    x1--;
                    x1 -= left;
                    if (x1 < x0) {
                        x0 = 0;
                        x1 = -1;
                    }
                    int rowBase = row * pixCount;
                    int spanEnd = x1 + rowBase;
                    int spanStart = x0 + rowBase;
                    int col;
                    for (col = (row + 1) * pixCount - 1; col > spanEnd; col--) {
                        puBuff[col] = 0;
                    }
                    for (; col >= spanStart; col--) {
                        ScaledPoint cell = points[col];
                        int alpha = cell.alpha;
                        int texel = palette[((int) ((long) cell.x * worldRot.m00 + (long) cell.y * worldRot.m01
                                + (long) cell.z * worldRot.m02 >> 14) + 16384 >> 8 & 0x7f)
                                + ((int) ((long) cell.x * worldRot.m10 + (long) cell.y * worldRot.m11
                                + (long) cell.z * worldRot.m12 >> 14) + 16384 >> 8 & 0x7f) * 128];
                        int tr = texel >> 16 & 0xff;
                        int tg = texel >> 8 & 0xff;
                        int tb = texel & 0xff;
                        int nx = (int) ((long) cell.x * transform.m00 + 8192L >> 14)
                                + (int) ((long) transform.m01 * cell.y + 8192L >> 14)
                                + (int) ((long) transform.m02 * cell.z + 8192L >> 14);
                        int ny = (int) ((long) transform.m10 * cell.x + 8192L >> 14)
                                + (int) ((long) transform.m11 * cell.y + 8192L >> 14)
                                + (int) ((long) transform.m12 * cell.z + 8192L >> 14);
                        int nz = (int) ((long) transform.m20 * cell.x + 8192L >> 14)
                                + (int) ((long) transform.m21 * cell.y + 8192L >> 14)
                                + (int) ((long) cell.z * transform.m22 + 8192L >> 14);
                        int wx = (int) ((long) nx * GameConfig.halfWidth + 8192L >> 14) + worldX;
                        int wy = (int) ((long) ny * GameConfig.halfWidth + 8192L >> 14) + worldY;
                        int tVal = (int) ((long) ((int) ((long) nz * GameConfig.halfWidth + 8192L >> 14) + altitude)
                                * planeZ + 8192L >> 14)
                                + ((int) ((long) wx * planeX + 8192L >> 14) + (int) ((long) wy * planeY + 8192L >> 14));
                        int shadeIntensity;
                        int shadeBrightness;
                        if (tVal <= planeOffset) {
                            shadeIntensity = 0;
                            shadeBrightness = 64;
                        } else {
                            int diffuse = (int) ((long) nx * lightX + 8192L >> 14) + (int) ((long) ny * lightY + 8192L >> 14)
                                    + (int) ((long) nz * lightZ + 8192L >> 14);
                            if (diffuse < 0) {
                                diffuse = 0;
                            } else if (diffuse > 16383) {
                                diffuse = 16383;
                            }
                            int twice = diffuse * 2;
                            if (tVal < planeOffset + 16384) {
                                twice = (int) ((long) twice * (tVal - planeOffset) + 8192L >> 14);
                            }
                            int intensityBase = (twice >> 9) * 3 + 64;
                            int light = (int) ((long) ((int) ((long) twice * nz + 8192L >> 14) - lightZ) * normZ + 8192L >> 14)
                                    + ((int) ((long) ((int) ((long) twice * nx + 8192L >> 14) - lightX) * normX + 8192L >> 14)
                                    + (int) ((long) ((int) ((long) twice * ny + 8192L >> 14) - lightY) * normY + 8192L >> 14));
                            if (light < 0) {
                                light = 0;
                            } else if (light > 16383) {
                                light = 16383;
                            }
                            shadeIntensity = BillingLog.shade(light);
                            shadeBrightness = (65280 - shadeIntensity) * intensityBase >> 16;
                        }
                        puBuff[col] = (shadeBrightness * tb + shadeIntensity >> 8)
                                + (alpha + ((tr * shadeBrightness + shadeIntensity & 0xff00) << 8)
                                + (tg * shadeBrightness + shadeIntensity & 0xff00));
                    }
                    for (; col >= rowBase; col--) {
                        puBuff[col] = 0;
                    }
                }
            }
        }
        // Records the same slot rectangle and flag as drawSpriteTile does.
        if (perspective) {
            BillingLog.cellBounds[slot][0] = left;
            BillingLog.cellBounds[slot][1] = top;
            BillingLog.cellBounds[slot][2] = pixCount;
            BillingLog.cellBounds[slot][3] = pixCount;
            if (!BillingLog.cacheFlag) {
                BillingLog.setBounds(BillingLog.cellBounds[slot], cells[slot].boundsX, cells[slot].boundsY,
                        cells[slot].boundsW, cells[slot].boundsH);
            }
            BillingLog.cellBounds[slot][4] = 1;
        }
        // Blits the slot buffer on every call, whether or not it was reshaded.
        BillingLog.blit(g, puBuff, 0, pixCount, left, top, pixCount, pixCount, true, true, 0, -1, true);
    }

    /**
     * Prerenders frame 2 of sprite 1 as a ground quad, plus each quad listed by the decor sprite,
     * into a new frameBuffer. Sprite bounds become world coordinates by scaling with unitScaleB
     * and adding 4358144 to x and −6553600 to y. The sprite's vertical bounds feed world x and its
     * horizontal bounds world y, matching the swapped axes of the direct projection. Each quad is
     * drawn as two triangles.
     */
    public final void buildBuffers() {
        Sprite sprite = BillingLog.sprites[1];
        int[] bounds = new int[4];
        // bounds receives the frame's extents; width is read as [2] − [0] and height as [3] − [1].
        sprite.drawInto(bounds, 2, 0, 0, 0, false);
        int topY = bounds[1] << 14;
        int topX = 4358144 + (int) ((long) unitScaleB * topY + 8192L >> 14);
        int leftX = bounds[0] << 14;
        int leftY = -6553600 + (int) ((long) unitScaleB * leftX + 8192L >> 14);
        int bottomY = bounds[3] << 14;
        int bottomX = 4358144 + (int) ((long) unitScaleB * bottomY + 8192L >> 14);
        int rightX = bounds[2] << 14;
        int rightY = -6553600 + (int) ((long) unitScaleB * rightX + 8192L >> 14);
        int width = bounds[2] - bounds[0];
        int height = bounds[3] - bounds[1];
        // The texture is rendered and filtered once and kept in BillingLog.pixelsA; later calls
        // reuse it as it stands.
        if (BillingLog.pixelsA == null) {
            BillingLog.pixelsA = sprite.renderToBuffer(2, GameConfig.shortPairsA[BillingLog.paletteIndex], null, 2, 0);
            BillingLog.applyFilter(BillingLog.pixelsA, width, height);
        }
        int[] pivot = BillingLog.pixelsA;
        // Each call allocates a new clipWidth × clipHeight layer that starts at 0, and each
        // triangle is mixed into it.
        frameBuffer = new int[clipWidth * clipHeight];
        // First triangle: uv (0,0) at (topX, leftY), (width,0) at (topX, rightY) and (0,height) at
        // (bottomX, leftY). The second triangle adds (width,height) at (bottomX, rightY), so the
        // two share a diagonal.
        rasterizeTriangles(frameBuffer, pivot, topX, leftY, 0, 0, 0, topX, rightY, 0, width, 0, bottomX, leftY, 0, 0,
                height);
        rasterizeTriangles(frameBuffer, pivot, bottomX, rightY, 0, width, height, topX, rightY, 0, width, 0, bottomX,
                leftY, 0, 0, height);
        sprite = BillingLog.sprites[GameConfig.shortPairsB[BillingLog.paletteIndex]];
        int[] decor = sprite.renderToBuffer(2, 0, null, 2, 0);
        int frameWidth = sprite.getFrameWidth(2);
        int frameHeight = sprite.getFrameHeight(2);
        BillingLog.applyFilter(decor, frameWidth, frameHeight);
        // Eight ints per quad: four pairs, where the second value of each pair feeds world x and
        // the first feeds world y. A null result draws no quads.
        int[] quads = sprite.collectSlots(0, null, 0, -1);
        if (quads != null) {
            for (int i = 0; i < quads.length; i += 8) {
                int qx0 = 4358144 + (int) ((long) (quads[i + 1] << 14) * unitScaleB + 8192L >> 14);
                int qy0 = -6553600 + (int) ((long) (quads[i] << 14) * unitScaleB + 8192L >> 14);
                int qx1 = 4358144 + (int) ((long) (quads[i + 3] << 14) * unitScaleB + 8192L >> 14);
                int qy1 = -6553600 + (int) ((long) (quads[i + 2] << 14) * unitScaleB + 8192L >> 14);
                int qx2 = 4358144 + (int) ((long) (quads[i + 5] << 14) * unitScaleB + 8192L >> 14);
                int qy2 = -6553600 + (int) ((long) (quads[i + 4] << 14) * unitScaleB + 8192L >> 14);
                int qx3 = 4358144 + (int) ((long) (quads[i + 7] << 14) * unitScaleB + 8192L >> 14);
                int qy3 = -6553600 + (int) ((long) (quads[i + 6] << 14) * unitScaleB + 8192L >> 14);
                // Vertices 0 and 1 sit at GameConfig.halfScale and vertices 2 and 3 at 0. The quad
                // is split along the 0–2 diagonal, with uv corners (0,0), (frameWidth,0),
                // (frameWidth,frameHeight) and (0,frameHeight).
                rasterizeTriangles(frameBuffer, decor, qx0, qy0, GameConfig.halfScale, 0, 0, qx1, qy1,
                        GameConfig.halfScale, frameWidth, 0, qx2, qy2, 0, frameWidth, frameHeight);
                rasterizeTriangles(frameBuffer, decor, qx0, qy0, GameConfig.halfScale, 0, 0, qx3, qy3, 0, 0,
                        frameHeight, qx2, qy2, 0, frameWidth, frameHeight);
            }
        }
    }

    /**
     * Draws one frame of units. In perspective mode, slots 0..15 are drawn in passes that run in
     * this order. First come destroyed units above altitude 0 through drawShadowSprite, then
     * destroyed ones at or below it. Next come ground shadows and bodies of live units, missile
     * markers, and last the units whose timer is running; BillingLog.endFrame closes the frame.
     * Otherwise the method clips to a side panel, sorts visible units by size and layers them with
     * frameBuffer and overlayBuffer.
     */
    public final void renderScene(javax.microedition.c.h g) {
        if (perspective) {
            // Sprite 1's palette is switched for the first pass and restored before the second.
            int prevPalette = BillingLog.sprites[1].getCurrentPalette();
            BillingLog.sprites[1].setPalette(GameConfig.shortPairsA[BillingLog.paletteIndex]);
            // Every pass stops at the first unit with a layer above 15, so the list has to keep
            // slots 0..15 ahead of the rest.
            for (Unit unit = BillingLog.unitHead; unit != null && unit.layer <= 15; unit = unit.next) {
                if (unit.destroyed && !unit.dying && unit.altitude > 0) {
                    projectSprite(unit);
                    unit.hudX = screenX;
                    unit.hudY = screenY;
                    unit.hudZ = screenScale;
                    drawShadowSprite(g, unit);
                    int[] region = BillingLog.cellBounds[unit.layer];
                    // Sets the region to the slot's cellBounds, redraws the sprite frames at
                    // BillingLog.pick positions inside it, then resets the region to the full 854
                    // × 480 area.
                    BillingLog.drawRegion(g, region[0], region[1], region[2], region[3]);
                    BillingLog.sprites[1].drawSequence(g, 2, BillingLog.pick(5, 3, 2), BillingLog.pick(5, 3, 3), 0, 0, 0);
                    BillingLog.sprites[GameConfig.shortPairsB[BillingLog.paletteIndex]].drawSequence(g, 0,
                            BillingLog.pick(5, 3, 2), BillingLog.pick(5, 3, 3), 0, 0, 0);
                    BillingLog.drawRegion(g, 0, 0, 854, 480);
                }
            }
            BillingLog.sprites[1].setPalette(prevPalette);
            for (Unit unit = BillingLog.unitHead; unit != null && unit.layer <= 15; unit = unit.next) {
                // Second pass: destroyed units that are not dying and sit at altitude 0 or below
                // get the plain tile, and only the decor sprite is redrawn over it.
                if (unit.destroyed && !unit.dying && unit.altitude <= 0) {
                    projectSprite(unit);
                    unit.hudX = screenX;
                    unit.hudY = screenY;
                    unit.hudZ = screenScale;
                    drawSprite(g, unit);
                    int[] region = BillingLog.cellBounds[unit.layer];
                    BillingLog.drawRegion(g, region[0], region[1], region[2], region[3]);
                    BillingLog.sprites[GameConfig.shortPairsB[BillingLog.paletteIndex]].drawSequence(g, 0,
                            BillingLog.pick(5, 3, 2), BillingLog.pick(5, 3, 3), 0, 0, 0);
                    BillingLog.drawRegion(g, 0, 0, 854, 480);
                }
            }
            // Third pass: rebuilds each live unit's ground-shadow cell when needed and blits it
            // into screenBuffer.
            for (Unit unit = BillingLog.unitHead; unit != null && unit.layer <= 15; unit = unit.next) {
                if (!unit.destroyed) {
                    projectSprite(unit);
                    unit.hudX = screenX;
                    unit.hudY = screenY;
                    unit.hudZ = screenScale;
                    Cell term = cells[unit.layer];
                    // rebuild the ground shadow only when the unit moved
                    if (unit.oldX != term.cachedX || unit.oldY != term.cachedY || unit.altitude != term.cachedZ) {
                        // cachedX and cachedY briefly hold the exact position, so it can be
                        // restored after the position is rounded to a whole unit (a multiple of
                        // 16384) for the geometry below.
                        term.cachedX = unit.posX;
                        term.cachedY = unit.posY;
                        term.cachedZ = unit.altitude;
                        unit.posX = unit.posX + 8192 >> 14 << 14;
                        unit.posY = unit.posY + 8192 >> 14 << 14;
                        // Offset from the light point to the unit.
                        int sx = unit.posX - borderColor;
                        int sy = unit.posY - dimColor;
                        int sz = unit.altitude - -6553600;
                        // Squared distance in fixed point. sq and len are the square roots of it
                        // minus quarterHeight and of it alone. invSq = sq · halfWidth / len and
                        // invLen = quarterHeight / len are the sideways and backward offsets of
                        // the silhouette corners.
                        long r2 = (long) sx * sx + (long) sy * sy + (long) sz * sz >> 14;
                        int sq = BillingLog.isqrt(r2 - GameConfig.quarterHeight);
                        int len = BillingLog.isqrt(r2);
                        int invSq = (int) (((long) (int) ((long) sq * GameConfig.halfWidth + 8192L >> 14) << 14 << 1) / len
                                + 1L) >> 1;
                        int invLen = (int) (((long) GameConfig.quarterHeight << 14 << 1) / len + 1L) >> 1;
                        // Unit direction from the light point to the unit.
                        int nxNorm = (int) (((long) sx << 14 << 1) / len + 1L) >> 1;
                        int nyNorm = (int) (((long) sy << 14 << 1) / len + 1L) >> 1;
                        int nzNorm = (int) (((long) sz << 14 << 1) / len + 1L) >> 1;
                        // planeB = (−nx·nz, −ny·nz, nx² + ny²) is perpendicular to that direction
                        // and lies in its vertical plane. planeA = (−ny, nx, 0) is horizontal and
                        // perpendicular. Each is normalized unless its length is 0.
                        int planeBX = -(int) ((long) nxNorm * nzNorm + 8192L >> 14);
                        int planeBY = -(int) ((long) nyNorm * nzNorm + 8192L >> 14);
                        int planeBZ = (int) ((long) nxNorm * nxNorm + 8192L >> 14)
                                + (int) ((long) nyNorm * nyNorm + 8192L >> 14);
                        int bLen = BillingLog.length3(planeBX, planeBY, planeBZ);
                        if (bLen != 0) {
                            planeBX = (int) (((long) planeBX << 14 << 1) / bLen + 1L) >> 1;
                            planeBY = (int) (((long) planeBY << 14 << 1) / bLen + 1L) >> 1;
                            planeBZ = (int) (((long) planeBZ << 14 << 1) / bLen + 1L) >> 1;
                        }
                        int planeAX = -nyNorm;
                        int aLen = BillingLog.length3(planeAX, nxNorm, 0);
                        int planeAY;
                        if (aLen != 0) {
                            planeAX = (int) (((long) planeAX << 14 << 1) / aLen + 1L) >> 1;
                            planeAY = (int) (((long) nxNorm << 14 << 1) / aLen + 1L) >> 1;
                        } else {
                            planeAY = nxNorm;
                        }
                        // four corners of the silhouette disc around the unit
                        int p0x = unit.posX - (int) ((long) invLen * nxNorm + 8192L >> 14)
                                + (int) ((long) invSq * planeBX + 8192L >> 14);
                        int p0y = unit.posY - (int) ((long) invLen * nyNorm + 8192L >> 14)
                                + (int) ((long) invSq * planeBY + 8192L >> 14);
                        int p0z = unit.altitude - (int) ((long) invLen * nzNorm + 8192L >> 14)
                                + (int) ((long) invSq * planeBZ + 8192L >> 14);
                        int p1x = unit.posX - (int) ((long) invLen * nxNorm + 8192L >> 14)
                                + (int) ((long) invSq * planeAX + 8192L >> 14);
                        int p1y = unit.posY - (int) ((long) invLen * nyNorm + 8192L >> 14)
                                + (int) ((long) invSq * planeAY + 8192L >> 14);
                        int p1z = unit.altitude - (int) ((long) invLen * nzNorm + 8192L >> 14)
                                + (int) (0L + 8192L >> 14);
                        int p2x = unit.posX - (int) ((long) invLen * nxNorm + 8192L >> 14)
                                - (int) ((long) invSq * planeBX + 8192L >> 14);
                        int p2y = unit.posY - (int) ((long) invLen * nyNorm + 8192L >> 14)
                                - (int) ((long) invSq * planeBY + 8192L >> 14);
                        int p2z = unit.altitude - (int) ((long) invLen * nzNorm + 8192L >> 14)
                                - (int) ((long) invSq * planeBZ + 8192L >> 14);
                        int p3x = unit.posX - (int) ((long) invLen * nxNorm + 8192L >> 14)
                                - (int) ((long) invSq * planeAX + 8192L >> 14);
                        int p3y = unit.posY - (int) ((long) invLen * nyNorm + 8192L >> 14)
                                - (int) ((long) invSq * planeAY + 8192L >> 14);
                        int p3z = unit.altitude - (int) ((long) invLen * nzNorm + 8192L >> 14)
                                - (int) (0L + 8192L >> 14);
                        // corners projected from the light onto the ground
                        int g0x = p0x + (int) ((long) ((int) (((long) p0z << 14 << 1) / -6553600L + 1L) >> 1)
                                * (p0x - borderColor) + 8192L >> 14);
                        int g0y = p0y + (int) ((long) ((int) (((long) p0z << 14 << 1) / -6553600L + 1L) >> 1)
                                * (p0y - dimColor) + 8192L >> 14);
                        int g1x = p1x + (int) ((long) ((int) (((long) p1z << 14 << 1) / -6553600L + 1L) >> 1)
                                * (p1x - borderColor) + 8192L >> 14);
                        int g1y = p1y + (int) ((long) ((int) (((long) p1z << 14 << 1) / -6553600L + 1L) >> 1)
                                * (p1y - dimColor) + 8192L >> 14);
                        int g2x = p2x + (int) ((long) ((int) (((long) p2z << 14 << 1) / -6553600L + 1L) >> 1)
                                * (p2x - borderColor) + 8192L >> 14);
                        int g2y = p2y + (int) ((long) (p2y - dimColor)
                                * ((int) (((long) p2z << 14 << 1) / -6553600L + 1L) >> 1) + 8192L >> 14);
                        int g3x = p3x + (int) ((long) ((int) (((long) p3z << 14 << 1) / -6553600L + 1L) >> 1)
                                * (p3x - borderColor) + 8192L >> 14);
                        int g3y = p3y + (int) ((long) ((int) (((long) p3z << 14 << 1) / -6553600L + 1L) >> 1)
                                * (p3y - dimColor) + 8192L >> 14);
                        // Same direct world-to-screen mapping as the perspective branch of
                        // projectPoint.
                        int corner0X = 800 - (((int) (((long) -g0y << 14) + 8192L >> 14) + 8192 >> 14) - BillingLog.viewOffset);
                        int corner0Y = ((int) (((long) g0x << 14) + 8192L >> 14) + 8192 >> 14) - 83;
                        int corner1X = 800 - (((int) (((long) -g1y << 14) + 8192L >> 14) + 8192 >> 14) - BillingLog.viewOffset);
                        int corner1Y = ((int) (((long) g1x << 14) + 8192L >> 14) + 8192 >> 14) - 83;
                        int corner2X = 800 - (((int) (((long) -g2y << 14) + 8192L >> 14) + 8192 >> 14) - BillingLog.viewOffset);
                        int corner2Y = ((int) (((long) g2x << 14) + 8192L >> 14) + 8192 >> 14) - 83;
                        int corner3X = 800 - (((int) (((long) -g3y << 14) + 8192L >> 14) + 8192 >> 14) - BillingLog.viewOffset);
                        int corner3Y = ((int) (((long) g3x << 14) + 8192L >> 14) + 8192 >> 14) - 83;
                        // Bounding box of the four screen corners, padded by 3 pixels per side;
                        // corner0X and corner0Y are reused to hold the maxima. Corner x values
                        // 100, 110, 120 and 105 give minX 97, maxX 123 and width 26.
                        int minX;
                        if (corner0X < corner1X) {
                            minX = corner0X;
                        } else {
                            minX = corner1X;
                        }
                        if (minX >= corner2X) {
                            minX = corner2X;
                        }
                        if (minX >= corner3X) {
                            minX = corner3X;
                        }
                        minX -= 3;
                        if (corner0X <= corner1X) {
                            corner0X = corner1X;
                        }
                        if (corner0X <= corner2X) {
                            corner0X = corner2X;
                        }
                        if (corner0X <= corner3X) {
                            corner0X = corner3X;
                        }
                        int maxX = corner0X + 3;
                        int minY;
                        if (corner0Y < corner1Y) {
                            minY = corner0Y;
                        } else {
                            minY = corner1Y;
                        }
                        if (minY >= corner2Y) {
                            minY = corner2Y;
                        }
                        if (minY >= corner3Y) {
                            minY = corner3Y;
                        }
                        minY -= 3;
                        if (corner0Y <= corner1Y) {
                            corner0Y = corner1Y;
                        }
                        if (corner0Y <= corner2Y) {
                            corner0Y = corner2Y;
                        }
                        if (corner0Y <= corner3Y) {
                            corner0Y = corner3Y;
                        }
                        corner0Y += 3;
                        // Cell rectangle that the blit below uses and that the tile drawers pass
                        // to setBounds.
                        term.boundsW = maxX - minX;
                        term.boundsH = corner0Y - minY;
                        term.boundsX = minX;
                        term.boundsY = minY;
                        // Half of BillingLog.angle over each diagonal (corners 0–2 and 1–3) gives
                        // the shape's two extents. The << 14 followed by + 8192 >> 14 leaves the
                        // integer unchanged.
                        int radiusA = (int) (((long) (BillingLog.angle(g0x - g2x, g0y - g2y) / 2) << 14) + 8192L >> 14);
                        int radiusB = (int) (((long) (BillingLog.angle(g1x - g3x, g1y - g3y) / 2) << 14) + 8192L >> 14);
                        // A zero extent cannot be inverted, so such a cell is cleared instead.
                        if (radiusA != 0 && radiusB != 0) {
                            int us = (int) (536870912L / radiusA + 1L) >> 1;
                            int vs = (int) (536870912L / radiusB + 1L) >> 1;
                            // Ground-plane direction of the light-to-unit offset; it stays (1, 0)
                            // when either component is 0.
                            int dirLen = BillingLog.angle(sx, sy);
                            int cx = 16384;
                            int sy2 = 0;
                            if (sx != 0 && sy != 0) {
                                cx = (int) (((long) sx << 14 << 1) / dirLen + 1L) >> 1;
                                sy2 = (int) (((long) sy << 14 << 1) / dirLen + 1L) >> 1;
                            }
                            int sy3 = -sy2;
                            // stepU and stepV start at the rotated offset of the top-left pixel
                            // from the rectangle's centre and advance by (sy2, cx) per column. The
                            // per-row adjustment rewinds the row and steps one row down.
                            int stepU = -term.boundsW * sy2 / 2 - term.boundsH * cx / 2;
                            int stepV = -term.boundsW * cx / 2 - term.boundsH * sy3 / 2;
                            long sSq = (long) us * us;
                            long tSq = (long) vs * vs;
                            // elliptical falloff into the alpha channel
                            for (int y = 0; y < term.boundsH; y++) {
                                int rowEnd = (y + 1) * term.boundsW;
                                for (int x = term.boundsW * y; x < rowEnd; x++) {
                                    int[] pixels = term.pixels;
                                    // Scaled elliptical squared distance minus 24576 (1.5),
                                    // clamped to 0..16383. It maps to alpha round((16383 −
                                    // falloff) / 128), so alpha is 128 inside that radius and 0 at
                                    // the outer edge. The colour bits stay zero.
                                    int falloff = (int) (stepU * sSq * stepU + stepV * tSq * stepV >> 41) - 24576;
                                    if (falloff < 0) {
                                        falloff = 0;
                                    } else if (falloff > 16383) {
                                        falloff = 16383;
                                    }
                                    pixels[x] = (16383 - falloff << 7) + 8192 >> 14 << 24;
                                    stepU += sy2;
                                    stepV += cx;
                                }
                                stepU += cx - term.boundsW * sy2;
                                stepV = sy3 - term.boundsW * cx + stepV;
                            }
                            // Restores the exact position saved before rounding and stores oldX
                            // and oldY as the key for the next frame's comparison.
                            unit.posX = term.cachedX;
                            unit.posY = term.cachedY;
                            term.cachedX = unit.oldX;
                            term.cachedY = unit.oldY;
                        } else {
                            // Zero extent: the cell's pixels are cleared, and the position and key
                            // are restored the same way.
                            for (int y = 0; y < term.boundsH; y++) {
                                for (int x = 0; x < term.boundsW; x++) {
                                    term.pixels[term.boundsW * y + x] = 0;
                                }
                            }
                            unit.posX = term.cachedX;
                            unit.posY = term.cachedY;
                            term.cachedX = unit.oldX;
                            term.cachedY = unit.oldY;
                        }
                    }
                    // The cell is blitted every frame, rebuilt or not, into screenBuffer rather
                    // than g.
                    Cell drawn = cells[unit.layer];
                    BillingLog.blit(BillingLog.screenBuffer, drawn.pixels, 0, drawn.boundsW, drawn.boundsX,
                            drawn.boundsY, drawn.boundsW, drawn.boundsH, true, true, 0, -1, true);
                }
            }
            // Fourth pass: live units whose timer is not running.
            for (Unit unit = BillingLog.unitHead; unit != null && unit.layer <= 15; unit = unit.next) {
                if (!unit.destroyed && unit.timer <= 0) {
                    drawSprite(g, unit);
                    // A trail is drawn only when BillingLog.debugDraw is set and speedMag exceeds
                    // 819200 (50.0).
                    if (unit.speedMag > 819200 && BillingLog.debugDraw) {
                        // ff is the tile width drawSprite just used (size + 1), needed to index
                        // the slot buffer. rr is half the fixed-point size and serves as the
                        // trail's half-width.
                        int ff = (unit.hudZ + 8192 >> 14) + 1;
                        int rr = unit.hudZ / 2;
                        // The tail lies behind the unit along position[0..1], scaled by speedMag
                        // and then by 2731 / 16384. Head and tail go through the direct mapping
                        // and are kept in fixed point.
                        int tailX = unit.posX - (int) ((int) ((long) unit.speedMag * unit.position[0] + 8192L >> 14)
                                * 2731L + 8192L >> 14);
                        int tailY = unit.posY - (int) ((int) ((long) unit.speedMag * unit.position[1] + 8192L >> 14)
                                * 2731L + 8192L >> 14);
                        int headX = 800 - (((int) (((long) -unit.posY << 14) + 8192L >> 14) + 8192 >> 14)
                                - BillingLog.viewOffset) << 14;
                        int headY = ((int) (((long) unit.posX << 14) + 8192L >> 14) + 8192 >> 14) - 83 << 14;
                        int endX = 800 - (((int) (((long) -tailY << 14) + 8192L >> 14) + 8192 >> 14)
                                - BillingLog.viewOffset) << 14;
                        int endY = ((int) (((long) tailX << 14) + 8192L >> 14) + 8192 >> 14) - 83 << 14;
                        // Pixel box around the segment, padded by rr on every side.
                        int boxLeft = (headX < endX ? headX : endX) - rr + 8192 >> 14;
                        int boxTop = (headY < endY ? headY : endY) - rr + 8192 >> 14;
                        int boxRight = (headX > endX ? headX : endX) + rr + 8192 >> 14;
                        int boxBottom = (headY > endY ? headY : endY) + rr + 8192 >> 14;
                        int[] texture = Sprite.getScratchBuffer((int[]) null);
                        int bx = endX - headX;
                        int by = endY - headY;
                        // pl is BillingLog.angle of the segment and ss is its reciprocal. (ss1,
                        // ss2) is the direction from head to tail scaled by ss, and (ss3, ss1) is
                        // perpendicular to it.
                        int pl = BillingLog.angle(bx, by);
                        int ss = (int) (536870912L / pl + 1L) >> 1;
                        int ss1 = (int) ((long) bx * ss + 8192L >> 14);
                        int ss2 = (int) ((long) by * ss + 8192L >> 14);
                        int ss3 = -ss2;
                        int bw = boxRight - boxLeft;
                        int bh = boxBottom - boxTop;
                        // distance along and across the trail direction
                        int along = (boxTop - (headY + 8192 >> 14)) * ss2 + (boxLeft - (headX + 8192 >> 14)) * ss1;
                        // Adding 8192 in place makes the plain >> 14 below round headY the same
                        // way headX is rounded.
                        headY += 8192;
                        int across = (boxLeft - (headX + 8192 >> 14)) * ss3 + (boxTop - (headY >> 14)) * ss1;
                        int[] matrix = BillingLog.altBuffers[unit.layer];
                        int midX = ff >> 1;
                        // midY = midX · (ff + 1) = midX · ff + midX, the index of the tile's
                        // centre pixel; ff 18 gives midX 9 and midY 171.
                        int midY = midX * (ff + 1);
                        int radius = (int) ((long) rr * rr + 8192L >> 14);
                        for (int vu = 0; vu < bh; vu++) {
                            int uu = 0;
                            int index = bw * vu;
                            while (uu < bw) {
                                // Within rr of the centre line, norm is along + rr minus the
                                // rounded cap √(rr² − across²). A pixel is drawn only when along
                                // is positive and norm is below pl.
                                if ((across < 0 ? -across : across) < rr) {
                                    int norm = along + rr
                                            - BillingLog.sqrtInt(radius - (int) ((long) across * across + 8192L >> 14));
                                    if (along > 0 && norm < pl) {
                                        int rawX = (int) ((long) across * ss3 + 8192L >> 14) + 8192 >> 14;
                                        int offsetY = -midX;
                                        int maxOffset = midX - 1;
                                        // Offsets are clamped to −midX..midX − 1 so the sampled
                                        // index stays inside the ff × ff tile. The colour comes
                                        // from the slot's cached tile at the rotated across
                                        // offset.
                                        int offsetX = rawX < offsetY ? offsetY : rawX > maxOffset ? maxOffset : rawX;
                                        int rawY = (int) ((long) across * ss1 + 8192L >> 14) + 8192 >> 14;
                                        if (rawY >= offsetY) {
                                            if (rawY > maxOffset) {
                                                offsetY = maxOffset;
                                            } else {
                                                offsetY = rawY;
                                            }
                                        }
                                        // Alpha is round(95 · (1 − norm / pl)), because 1556480 is
                                        // 95 · 16384. It is 95 at the head and falls to 0 at norm
                                        // = pl; norm = pl / 2 gives 48.
                                        texture[index] = (matrix[offsetY * ff + (midY + offsetX)] & 0xffffff)
                                                + (1556480 - (int) ((long) norm * ss + 8192L >> 14) * 95 + 8192 >> 14 << 24);
                                    } else {
                                        texture[index] = 0;
                                    }
                                } else {
                                    texture[index] = 0;
                                }
                                across += ss3;
                                uu++;
                                index++;
                                along += ss1;
                            }
                            // Row step: rewinds the bw columns and moves one row down.
                            along += ss2 - bw * ss1;
                            across += ss1 - bw * ss3;
                        }
                        BillingLog.blit(BillingLog.screenBuffer, texture, 0, bw, boxLeft, boxTop, bw, bh, true, true, 0,
                                -1, true);
                        // The slot's bounds become the trail box before the region is set below.
                        BillingLog.setBounds(BillingLog.cellBounds[unit.layer], boxLeft, boxTop, bw, bh);
                    }
                    int[] region = BillingLog.cellBounds[unit.layer];
                    BillingLog.drawRegion(g, region[0], region[1], region[2], region[3]);
                    BillingLog.sprites[GameConfig.shortPairsB[BillingLog.paletteIndex]].drawSequence(g, 0,
                            BillingLog.pick(5, 3, 2), BillingLog.pick(5, 3, 3), 0, 0, 0);
                    BillingLog.drawRegion(g, 0, 0, 854, 480);
                }
            }
            // Marker pass: walks missiles from Unit.missileHead through nextInLayer while their
            // layer is 27. Each marker is placed with the same direct mapping, 800 + viewOffset +
            // y and x − 83.
            for (Unit missile = Unit.missileHead; missile != null && missile.layer == 27; missile = missile.nextInLayer) {
                int fx = (missile.posY + 8192 >> 14) + 800 + BillingLog.viewOffset;
                int fy = (missile.posX + 8192 >> 14) - 83;
                BillingLog.markerSprite.drawSequence(g, 0, fx, fy, 0, 0, 0);
            }
            // The last pass draws units with a running timer over everything else.
            for (Unit unit = BillingLog.unitHead; unit != null && unit.layer <= 15; unit = unit.next) {
                if (!unit.destroyed && unit.timer > 0) {
                    drawSprite(g, unit);
                }
            }
            BillingLog.endFrame();
        } else {
            // sceneMode 1 puts the clip at x 690 and any other mode at x 10, and centerX follows
            // so projections centre on that panel.
            if (BillingLog.sceneMode == 1) {
                clipX = 690;
                centerX = clipX + clipWidth / 2 << 14;
            } else {
                clipX = 10;
                centerX = clipX + clipWidth / 2 << 14;
            }
            // flipFlag is cleared for the scene and restored at the end. setMode brackets the
            // scene with 37 and 38 for sceneMode 0, and 39 and 40 otherwise.
            boolean wasFlip = BillingLog.flipFlag;
            BillingLog.flipFlag = false;
            if (BillingLog.sceneMode == 0) {
                BillingLog.setMode(37);
            } else {
                BillingLog.setMode(39);
            }
            BillingLog.drawRegion(g, clipX, clipY, clipWidth, clipHeight);
            // The visible list is rebuilt from empty every frame.
            for (int i = 0; i < BillingLog.visibleUnits.length; i++) {
                BillingLog.visibleUnits[i] = null;
            }
            for (Unit unit = BillingLog.unitHead; unit != null && unit.layer <= 15; unit = unit.next) {
                if (!unit.dying) {
                    projectSprite(unit);
                    if (screenScale > 0) {
                        // The half-extents of the projected square are the floor and the ceiling
                        // of size / 2. A unit is kept when that square overlaps the clip
                        // rectangle.
                        int before = (screenScale + 8192 >> 14) / 2;
                        int after = ((screenScale + 8192 >> 14) + 1) / 2;
                        if (screenX + before >= clipX && before + screenY >= clipY && screenX - after <= clipX + clipWidth
                                && screenY - after <= clipY + clipHeight) {
                            unit.hudX = screenX;
                            unit.hudY = screenY;
                            unit.hudZ = screenScale;
                            // keep the visible list sorted by size
                            for (int pos = 0; pos < BillingLog.visibleUnits.length; pos++) {
                                // Inserts in ascending hudZ: an entry of equal size stays ahead of
                                // the new unit, and a larger one is shifted right, pushing the
                                // last entry out. When the list is full and the unit is the
                                // largest, it is dropped. Example: [5, 9, empty] with hudZ 7
                                // becomes [5, 7, 9].
                                if (BillingLog.visibleUnits[pos] == null) {
                                    BillingLog.visibleUnits[pos] = unit;
                                    break;
                                }
                                if (BillingLog.visibleUnits[pos].hudZ > unit.hudZ) {
                                    for (int i = BillingLog.visibleUnits.length - 1; i > pos; i--) {
                                        BillingLog.visibleUnits[i] = BillingLog.visibleUnits[i - 1];
                                    }
                                    BillingLog.visibleUnits[pos] = unit;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            // Smallest first: destroyed units that are not yet dead get drawShadowSprite before
            // frameBuffer is blitted over them.
            for (int i = 0; i < BillingLog.visibleUnits.length && BillingLog.visibleUnits[i] != null; i++) {
                if (BillingLog.visibleUnits[i].destroyed && !BillingLog.visibleUnits[i].dead) {
                    drawShadowSprite(g, BillingLog.visibleUnits[i]);
                }
            }
            BillingLog.blit(BillingLog.screenBuffer, frameBuffer, 0, clipWidth, clipX, clipY, clipWidth, clipHeight,
                    true, true, 0, -1, true);
            // Second walk in the same order: dead units get drawShadowSprite and live units
            // drawSprite, both over frameBuffer.
            for (int i = 0; i < BillingLog.visibleUnits.length && BillingLog.visibleUnits[i] != null; i++) {
                if (BillingLog.visibleUnits[i].destroyed) {
                    if (BillingLog.visibleUnits[i].dead) {
                        drawShadowSprite(g, BillingLog.visibleUnits[i]);
                    }
                } else {
                    drawSprite(g, BillingLog.visibleUnits[i]);
                }
            }
            // overlayBuffer goes on top of all units, and then the region is reset to the full
            // screen.
            BillingLog.blit(BillingLog.screenBuffer, overlayBuffer, 0, clipWidth, clipX, clipY, clipWidth, clipHeight,
                    true, true, 0, -1, true);
            BillingLog.drawRegion(BillingLog.screenBuffer, 0, 0, 854, 480);
            if (BillingLog.sceneMode == 0) {
                BillingLog.setMode(38);
            } else {
                BillingLog.setMode(40);
            }
            BillingLog.flipFlag = wasFlip;
        }
    }

    /**
     * Draws a tile at a screen position without a unit. The point is turned back into world x =
     * (gy + 83) · unitScaleB and y = (gx − 800 − viewOffset) · unitScaleB, at the resting altitude
     * −halfWidth. size is passed as is, without drawSprite's + 1, and size 31 also adds 7864320 to
     * world x. Unless cacheFlag is set, the slot's cellBounds flag is cleared afterwards.
     */
    public final void drawAt(javax.microedition.c.h g, int gx, int gy, int size, int slot, int paletteIndex, Motion rot,
            boolean flag) {
        int half = size >> 1;
        int posX = (int) ((long) (gy + 83 << 14) * unitScaleB + 8192L >> 14);
        int scale = unitScaleB;
        drawSpriteTile(g, gx - half, gy - half, size, slot, paletteIndex, rot, size == 31 ? posX + 7864320 : posX,
                (int) ((long) (gx - 800 - BillingLog.viewOffset << 14) * scale + 8192L >> 14), -GameConfig.halfWidth);
        if (!BillingLog.cacheFlag) {
            BillingLog.cellBounds[slot][4] = 0;
        }
    }

    /**
     * Draws a unit at screen (x, y) with a tile of size + 1 pixels. It sets the hud fields and
     * swaps in the world position matching that screen point, so the lighting fits. posX and posY
     * are restored after drawSprite, but the hud fields keep the new values.
     */
    public final void placeSprite(javax.microedition.c.h g, Unit unit, int x, int y, int size, boolean flag) {
        unit.hudX = x;
        unit.hudY = y;
        unit.hudZ = size << 14;
        int savedX = unit.posX;
        int savedY = unit.posY;
        unit.posX = (int) ((long) (y + 83 << 14) * unitScaleB + 8192L >> 14);
        int scale = unitScaleB;
        unit.posY = (int) ((long) (x - 800 - BillingLog.viewOffset << 14) * scale + 8192L >> 14);
        drawSprite(g, unit);
        unit.posX = savedX;
        unit.posY = savedY;
        if (!BillingLog.cacheFlag) {
            BillingLog.cellBounds[unit.layer][4] = 0;
        }
    }

    /**
     * Prerenders frame 0 of the decor sprite into a new overlayBuffer as one quad, using the same
     * bounds-to-world mapping and diagonal split as buildBuffers but with all vertices at
     * GameConfig.halfScale. The texture is cached in BillingLog.pixelsB after the first call.
     */
    public final void buildOverlay() {
        Sprite sprite = BillingLog.sprites[GameConfig.shortPairsB[BillingLog.paletteIndex]];
        int[] source = new int[4];
        sprite.drawInto(source, 0, 0, 0, 0, false);
        int topY = source[1] << 14;
        int topX = 4358144 + (int) ((long) unitScaleB * topY + 8192L >> 14);
        int leftX = source[0] << 14;
        int leftY = -6553600 + (int) ((long) unitScaleB * leftX + 8192L >> 14);
        int bottomY = source[3] << 14;
        int bottomX = 4358144 + (int) ((long) unitScaleB * bottomY + 8192L >> 14);
        int rightX = source[2] << 14;
        int rightY = -6553600 + (int) ((long) unitScaleB * rightX + 8192L >> 14);
        int w = source[2] - source[0];
        int h = source[3] - source[1];
        if (BillingLog.pixelsB == null) {
            BillingLog.pixelsB = sprite.renderToBuffer(0, 0, null, 2, 0);
            BillingLog.applyFilter(BillingLog.pixelsB, w, h);
        }
        int[] source2 = BillingLog.pixelsB;
        overlayBuffer = new int[clipWidth * clipHeight];
        rasterizeTriangles(overlayBuffer, source2, topX, leftY, GameConfig.halfScale, 0, 0, topX, rightY,
                GameConfig.halfScale, w, 0, bottomX, leftY, GameConfig.halfScale, 0, h);
        rasterizeTriangles(overlayBuffer, source2, bottomX, rightY, GameConfig.halfScale, w, h, topX, rightY,
                GameConfig.halfScale, w, 0, bottomX, leftY, GameConfig.halfScale, 0, h);
    }
}
