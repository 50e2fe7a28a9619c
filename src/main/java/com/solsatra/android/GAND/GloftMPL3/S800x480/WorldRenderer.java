/*
 * Renders the balls, their shadows and the table in 14-bit fixed point, where 16384 stands for
 * 1.0. The constructor sets up a camera from a position, a quaternion and a field of view. A zero
 * field of view selects the high-detail mode, which maps world x and y straight onto the 800x480
 * screen; any other value selects a perspective viewport. render walks the ball list and calls
 * projectSprite to place and size each ball, then passes the results through the ball's own fields
 * to drawSprite or drawLitSprite, which shade a textured sphere into a cached per-slot pixel
 * buffer and blit it. In perspective mode render also blits terrain and overlay images, which
 * buildTerrainMesh and buildOverlayMesh must first rasterise through shadeTriangle and
 * projectPoint.
 */
package com.solsatra.android.GAND.GloftMPL3.S800x480;

import com.solsatra.android.wrapper.AndroidWrapper;
import java.io.InputStream;
import java.lang.reflect.Array;
import javax.microedition.wrapper.h;

/**
 * Reads LIGHT_X, LIGHT_Y and PIXEL_SCALE from the two interfaces it implements. One instance holds
 * one camera, plus the per-slot pixel and shadow caches that its drawing methods reuse from call
 * to call.
 */
final class WorldRenderer implements FixedMath, Display2 {
   /**
    * screenX, screenY, depth and projectedSize are the outputs of projectPoint and projectSprite.
    * Every call overwrites them, so a caller copies what it needs before the next projection, as
    * render and shadeTriangle do.
    */
   private int screenY;
   /**
    * Projected ball diameter in Q14 pixels. projectSprite sets it to 0 when the ball's depth is
    * not positive, and render's perspective branch then skips that ball.
    */
   private int projectedSize;
   /**
    * Perspective divisor of the last point from projectPoint; in high-detail mode it is simply
    * camZ. shadeTriangle takes its reciprocal, so it must be non-zero for every vertex passed
    * there.
    */
   private int depth;
   /**
    * Adjugate of cameraMatrix, built term by term in the constructor; for a pure rotation this
    * equals the inverse. The low-detail sphere loops multiply each precomputed sphere vector by it
    * to get the vector that is dotted with the world-space light direction.
    */
   public Matrix3 viewMatrix;
   /**
    * One row per slot (18 rows) holding x0, y0 and size of the pixels last shaded into that slot's
    * buffer; drawTile and drawLitSprite skip re-shading when all three match.
    */
   private int[][] cachedKeys;
   /**
    * Camera position in Q14 world units. camZ also serves as the depth in high-detail mode and as
    * the numerator of the height scale in projectSprite.
    */
   private int camX;
   private int camY;
   public int camZ;
   /**
    * Viewport rectangle in whole screen pixels; render's perspective branch moves viewX0 to 10 or
    * 690 according to Engine.viewSide before drawing.
    */
   private int viewX0;
   private int viewY0;
   private int viewWidth;
   private int viewHeight;
   /**
    * Viewport centre in Q14 pixels; projected offsets are added to it before rounding to whole
    * pixels.
    */
   private int centerX;
   private int centerY;
   /**
    * True when the constructor received fov 0: projections then ignore the camera matrix and use
    * the fixed top-down mapping, and only then are cellGrid, spriteBuffers and Engine.ballRects
    * filled.
    */
   private boolean highDetail;
   /**
    * Fixed quaternion from the constructor; drawTile and drawLitSprite compose each ball's
    * rotation with it to orient the texture lookup.
    */
   private Quaternion baseTransform;
   /**
    * One TransformedVertex per precomputed sphere pixel, indexed like Engine.spherePoints by size
    * minus 4; filled only in high-detail mode and only for rows 4 through 40.
    */
   private TransformedVertex[][] cellGrid;
   /**
    * Q14 scale derived from the field of view; projectSprite divides it by the view-axis distance
    * to size balls, and rowX, rowY and rowZ are scaled by its reciprocal.
    */
   private int focalScale;
   /**
    * Third camera row scaled by the reciprocal of focalScale and negated; dotted with a
    * camera-relative offset, it gives the perspective divisor.
    */
   private int rowX;
   private int rowY;
   private int rowZ;
   /**
    * One shadow cache per ball slot in high-detail mode: samples holds the soft-shadow pixels,
    * rateE and rateF the box's top-left corner, rateG and rateH its size, and minA, minB and minC
    * the key that decides when to rebuild it.
    */
   private SoundBuffer[] spriteBuffers;
   /**
    * Rotation matrix of the constructor's orientation; its first two rows give view-plane offsets
    * and its third row the view-axis distance.
    */
   private Matrix3 cameraMatrix;
   private int screenX;
   /**
    * viewWidth by viewHeight ARGB images built by buildTerrainMesh and buildOverlayMesh. render's
    * perspective branch blits both, so those builders must have run before render does.
    */
   private int[] terrainMesh;
   private int[] overlayMesh;

   /**
    * x, y and z are the camera position in Q14, fov is an angle in Engine.sin units with 0
    * choosing high-detail mode, and left, top, width and height give the viewport in pixels.
    */
   public WorldRenderer(int x, int y, int z, int fov, Quaternion orientation, int left, int top, int width, int height) {
      this.cameraMatrix = orientation.toMatrix();
      // Each cfN pair computes one 2x2 minor of the camera matrix with rounded Q14 products, and
      // the nine results, in row order, form the adjugate stored in viewMatrix. For example, cf1 =
      // m11·m22 - m12·m21 and cf3 = m02·m21 - m01·m22.
      Matrix3 cam = this.cameraMatrix;
      int m11 = cam.m11;
      int cf0 = (int)((long)cam.m22 * (long)m11 + 8192L >> 14);
      int m12 = cam.m12;
      int cf1 = cf0 - (int)((long)cam.m21 * (long)m12 + 8192L >> 14);
      int m02a = cam.m02;
      int cf2 = (int)((long)cam.m21 * (long)m02a + 8192L >> 14);
      int m01a = cam.m01;
      int cf3 = cf2 - (int)((long)cam.m22 * (long)m01a + 8192L >> 14);
      int m01b = cam.m01;
      int cf4 = (int)((long)cam.m12 * (long)m01b + 8192L >> 14);
      int m02b = cam.m02;
      int cf5 = cf4 - (int)((long)cam.m11 * (long)m02b + 8192L >> 14);
      int m12b = cam.m12;
      int cf6 = (int)((long)cam.m20 * (long)m12b + 8192L >> 14);
      int m10a = cam.m10;
      int cf7 = cf6 - (int)((long)cam.m22 * (long)m10a + 8192L >> 14);
      int m00a = cam.m00;
      int cf8 = (int)((long)cam.m22 * (long)m00a + 8192L >> 14);
      int m02c = cam.m02;
      int cf9 = cf8 - (int)((long)cam.m20 * (long)m02c + 8192L >> 14);
      int m02d = cam.m02;
      int cf10 = (int)((long)cam.m10 * (long)m02d + 8192L >> 14);
      int m00b = cam.m00;
      int cf11 = cf10 - (int)((long)cam.m12 * (long)m00b + 8192L >> 14);
      int m10b = cam.m10;
      int cf12 = (int)((long)cam.m21 * (long)m10b + 8192L >> 14) - (int)((long)cam.m11 * (long)cam.m20 + 8192L >> 14);
      int cf13 = (int)((long)cam.m01 * (long)cam.m20 + 8192L >> 14);
      int m00c = cam.m00;
      int cf14 = cf13 - (int)((long)cam.m21 * (long)m00c + 8192L >> 14);
      int m00d = cam.m00;
      int cf15 = (int)((long)cam.m11 * (long)m00d + 8192L >> 14) - (int)((long)cam.m01 * (long)cam.m10 + 8192L >> 14);
      this.viewMatrix = new Matrix3(cf1, cf3, cf5, cf7, cf9, cf11, cf12, cf14, cf15);
      // 18 slots of three ints, all starting at 0. A first draw at x0 = y0 = 0 could only hit this
      // cache with size 0, and sizes are clamped to at least 4, so the first draw of a slot always
      // shades.
      int[] dims = new int[]{18, 3};
      this.cachedKeys = (int[][])Array.newInstance(Integer.TYPE, dims);
      this.camX = x;
      this.camY = y;
      this.camZ = z;
      this.viewX0 = left;
      this.viewY0 = top;
      this.viewWidth = width;
      this.viewHeight = height;
      // The addition binds tighter than the shift, so width 100 and left 10 give (50 + 10) << 14,
      // which is pixel 60 in Q14.
      this.centerX = width / 2 + left << 14;
      this.centerY = height / 2 + top << 14;
      // fov 0 selects the high-detail top-down mode. In that mode focalScale, rowX, rowY and rowZ
      // stay 0, and none of the high-detail branches reads them.
      if(fov == 0) {
         this.highDetail = true;
      } else {
         this.highDetail = false;
         // fovScale is Engine.sin of half the angle times the shorter viewport side. Dividing it
         // by Engine.sin at quarterTurn minus that half-angle, then halving, gives focalScale in
         // Q14 pixels.
         int fovScale = Engine.sin(fov >> 1) * (width >= height?height:width);
         int half = fov >> 1;
         // The pattern (a << 14 << 1) / b + 1 >> 1 is a rounded Q14 division: it divides at twice
         // the scale, adds one and halves. The final extra >> 1 halves the result once more.
         this.focalScale = (int)(((long)fovScale << 14 << 1) / (long)Engine.sin(Engine.quarterTurn - half) + 1L) >> 1 >> 1;
         // 536870912 is 2^29, so 2^29 / f + 1 >> 1 is the rounded Q14 reciprocal of a Q14 value,
         // an idiom used throughout. For example, f = 32768 (2.0) gives 16384 + 1 >> 1 = 8192,
         // which is 0.5.
         int invFocal = (int)(536870912L / (long)this.focalScale + 1L) >> 1;
         // rowX, rowY and rowZ are the negated third camera row divided by focalScale;
         // projectPoint and projectSprite dot them with a camera offset to get the divisor.
         this.rowX = -((int)((long)this.cameraMatrix.m20 * (long)invFocal + 8192L >> 14));
         this.rowY = -((int)((long)this.cameraMatrix.m21 * (long)invFocal + 8192L >> 14));
         this.rowZ = -((int)((long)this.cameraMatrix.m22 * (long)invFocal + 8192L >> 14));
      }

      // baseQuat multiplies two fixed axis rotations from Quaternion.fromAxisAngle; baseTransform
      // below composes it with a rescaled copy of the orientation.
      Quaternion baseQuat = Quaternion.multiply(Quaternion.fromAxisAngle(0, 0, 16384, -4096), Quaternion.fromAxisAngle(0, 16384, 0, 8192));
      int qw = orientation.w;
      // sum1, sum2, sum3 and the z term inside invNorm add up w²+x²+y²+z² in Q14. Its rounded
      // reciprocal rescales every component; w, x and y are negated and z is kept, and the result
      // is normalized before use.
      int sum1 = (int)((long)orientation.w * (long)qw + 8192L >> 14);
      int qx = orientation.x;
      int sum2 = sum1 + (int)((long)orientation.x * (long)qx + 8192L >> 14);
      int qy = orientation.y;
      int sum3 = sum2 + (int)((long)orientation.y * (long)qy + 8192L >> 14);
      int qz = orientation.z;
      int invNorm = (int)(536870912L / (long)(sum3 + (int)((long)orientation.z * (long)qz + 8192L >> 14)) + 1L) >> 1;
      int nw = -((int)((long)orientation.w * (long)invNorm + 8192L >> 14));
      int nx = -((int)((long)orientation.x * (long)invNorm + 8192L >> 14));
      int ny = -((int)((long)orientation.y * (long)invNorm + 8192L >> 14));
      int nz = (int)((long)orientation.z * (long)invNorm + 8192L >> 14);
      Quaternion scaled = new Quaternion(nw, nx, ny, nz);
      scaled.normalize();
      // baseTransform is set only here and stays fixed for the renderer's lifetime.
      this.baseTransform = baseQuat.multiplyBy(scaled);
      Engine.length(x, y, z);
      // In high-detail mode a TransformedVertex is built for each precomputed sphere pixel of rows
      // 4 to 40. These are the rows drawTile reaches after clamping sizes to 8..44; every other
      // row stays null.
      if(this.highDetail) {
         this.cellGrid = new TransformedVertex[Engine.spherePoints.length][];
         int row = this.highDetail?4:0;
         int last = this.highDetail?40:Engine.spherePoints.length - 1;

         for(; row <= last; ++row) {
            TransformedVertex[] cells = new TransformedVertex[Engine.spherePoints[row].length];

            for(int col = 0; col < cells.length; ++col) {
               ProjectedPoint pt = Engine.spherePoints[row][col];
               cells[col] = new TransformedVertex(pt, this);
            }

            this.cellGrid[row] = cells;
         }

         // Row 27 (size 31) is rebuilt with fresh vertices, replacing the ones the loop above made
         // for it.
         if(this.highDetail) {
            TransformedVertex[] cells = new TransformedVertex[Engine.spherePoints[27].length];

            for(int col = 0; col < cells.length; ++col) {
               ProjectedPoint pt = Engine.spherePoints[27][col];
               cells[col] = new TransformedVertex(pt, this);
            }

            this.cellGrid[27] = cells;
         }
      }

      // One shadow cache for each of the 18 ball slots, matching the rows of cachedKeys.
      if(this.highDetail) {
         this.spriteBuffers = new SoundBuffer[18];

         for(int idx = 0; idx < this.spriteBuffers.length; ++idx) {
            this.spriteBuffers[idx] = new SoundBuffer();
         }
      }

   }

   /**
    * Ignores resourceClass and resolves the name through AndroidWrapper alone.
    */
   public static final InputStream openResource(Class resourceClass, String resourceName) {
      return AndroidWrapper.openResource(resourceName);
   }

   /**
    * Writes screenX, screenY and depth for a Q14 world point; the boolean parameter is not read.
    */
   private void projectPoint(int wx, int wy, int wz, boolean flag) {
      if(this.highDetail) {
         // High-detail mapping: world y drives screen x and world x drives screen y, at one Q14
         // unit per pixel. For example, wy = -163840 (-10.0) with scrollX 0 gives 800 - 10 = 790,
         // and wx = 1638400 (100.0) gives 100 - 83 = 17.
         this.screenX = 800 - (((int)(((long)-wy << 14) + 8192L >> 14) + 8192 >> 14) - Engine.scrollX);
         this.screenY = ((int)(((long)wx << 14) + 8192L >> 14) + 8192 >> 14) - 83;
         this.depth = this.camZ;
      } else {
         // Perspective branch: the offset from the camera is rotated by the first two rows of
         // cameraMatrix into view-plane coordinates, then divided by the depth built from rowX,
         // rowY and rowZ.
         int dx = wx - this.camX;
         int dy = wy - this.camY;
         int dz = wz - this.camZ;
         int vx = (int)((long)this.cameraMatrix.m00 * (long)dx + 8192L >> 14) + (int)((long)this.cameraMatrix.m01 * (long)dy + 8192L >> 14) + (int)((long)this.cameraMatrix.m02 * (long)dz + 8192L >> 14);
         int vy = (int)((long)this.cameraMatrix.m10 * (long)dx + 8192L >> 14) + (int)((long)this.cameraMatrix.m11 * (long)dy + 8192L >> 14) + (int)((long)this.cameraMatrix.m12 * (long)dz + 8192L >> 14);
         int partialDepth = (int)((long)this.rowX * (long)dx + 8192L >> 14) + (int)((long)this.rowY * (long)dy + 8192L >> 14);
         int depthValue = (int)((long)dz * (long)this.rowZ + 8192L >> 14) + partialDepth;
         // A zero divisor would make the reciprocal divide by zero, so the point collapses to the
         // screen origin and projectedSize is cleared instead.
         if(depthValue == 0) {
            this.screenX = 0;
            this.screenY = 0;
            this.projectedSize = 0;
         } else {
            int inv = (int)(536870912L / (long)depthValue + 1L) >> 1;
            int px = (int)((long)vx * (long)inv + 8192L >> 14);
            int py = (int)((long)vy * (long)inv + 8192L >> 14);
            // Offsets are added to the Q14 viewport centre and rounded to whole pixels; when depth
            // is negative, the horizontal offset is negated first.
            this.screenX = (depthValue < 0?-px:px) + this.centerX + 8192 >> 14;
            this.screenY = this.centerY + py + 8192 >> 14;
            this.depth = depthValue;
         }
      }

   }

   /**
    * Places one ball: writes screenX, screenY and projectedSize and may rewrite u.cooldown. Every
    * drawing path uses u.cooldown as the ball's z coordinate.
    */
   private void projectSprite(Unit u) {
      if(this.highDetail) {
         int x0 = u.posX;
         this.screenX = 800 - (((int)(((long)-u.posY << 14) + 8192L >> 14) + 8192 >> 14) - Engine.scrollX);
         int x1 = u.posX;
         int y0 = u.posY;
         this.screenY = ((int)(((long)x1 << 14) + 8192L >> 14) + 8192 >> 14) - 83;
         // 278528 is 17.0 in Q14, the base diameter in pixels before the height scale.
         this.projectedSize = 278528;
         // While u.timer is positive, z follows a parabola. fall is timerHalf·3 and remaining is
         // fall minus timer, both times 16, with remaining floored at 0. Then z = 150·(remaining²
         // - fall·remaining) - ballRadius, because 2457600 is 150.0 in Q14. The product is 0 at
         // both ends and most negative halfway, at -150·fall²/4.
         if(u.timer > 0) {
            int fall = u.timerHalf * 3 << 14 >> 10;
            int remaining = fall - (u.timer << 14 >> 10);
            if(remaining <= 0) {
               remaining = 0;
            }

            u.cooldown = (int)((long)((int)((long)remaining * (long)remaining + 8192L >> 14) - (int)((long)fall * (long)remaining + 8192L >> 14)) * 2457600L + 8192L >> 14) + -GameData.ballRadius;
            // The diameter is scaled by camZ / (camZ - 2z), rounded, so z = 0 keeps it at 17
            // pixels. When 2z equals half of camZ the scale is 2.0 and the diameter doubles to 34
            // pixels.
            int cd2 = u.cooldown << 1;
            int scale = (int)(((long)this.camZ << 14 << 1) / (long)(this.camZ - cd2) + 1L) >> 1;
            this.projectedSize = (int)((long)this.projectedSize * (long)scale + 8192L >> 14);
         } else if(!u.destroyed) {
            u.cooldown = -GameData.ballRadius;
         } else {
            int cd2 = u.cooldown << 1;
            int scale = (int)(((long)this.camZ << 14 << 1) / (long)(this.camZ - cd2) + 1L) >> 1;
            this.projectedSize = (int)((long)this.projectedSize * (long)scale + 8192L >> 14);
         }
      } else {
         // dz is read from u.cooldown before the timer update, so the timer branch recomputes dz
         // after it writes a new z.
         int dx = u.posX - this.camX;
         int dy = u.posY - this.camY;
         int dz = u.cooldown - this.camZ;
         if(u.timer > 0) {
            int fall = u.timerHalf * 3 << 14 >> 10;
            int remaining = fall - (u.timer << 14 >> 10);
            if(remaining <= 0) {
               remaining = 0;
            }

            u.cooldown = (int)(2457600L * (long)((int)((long)remaining * (long)remaining + 8192L >> 14) - (int)((long)remaining * (long)fall + 8192L >> 14)) + 8192L >> 14) + -GameData.ballRadius;
            dz = u.cooldown - this.camZ;
         } else if(!u.destroyed) {
            u.cooldown = -GameData.ballRadius;
         }

         int vx = (int)((long)this.cameraMatrix.m00 * (long)dx + 8192L >> 14) + (int)((long)this.cameraMatrix.m01 * (long)dy + 8192L >> 14) + (int)((long)this.cameraMatrix.m02 * (long)dz + 8192L >> 14);
         int vy = (int)((long)this.cameraMatrix.m10 * (long)dx + 8192L >> 14) + (int)((long)this.cameraMatrix.m11 * (long)dy + 8192L >> 14) + (int)((long)this.cameraMatrix.m12 * (long)dz + 8192L >> 14);
         // vz is the raw view-axis distance from the third camera row. The size is -focalScale /
         // vz times 17, so the size does not use the perspective divisor at all.
         int vz = (int)((long)this.cameraMatrix.m20 * (long)dx + 8192L >> 14) + (int)((long)this.cameraMatrix.m21 * (long)dy + 8192L >> 14) + (int)((long)this.cameraMatrix.m22 * (long)dz + 8192L >> 14);
         int partial = (int)((long)this.rowX * (long)dx + 8192L >> 14) + (int)((long)this.rowY * (long)dy + 8192L >> 14);
         int depthV = (int)((long)this.rowZ * (long)dz + 8192L >> 14) + partial;
         // A non-positive divisor means the ball is behind the camera; projectedSize 0 tells
         // render to skip it, and screenX and screenY keep their previous values.
         if(depthV <= 0) {
            this.projectedSize = 0;
         } else {
            int inv = (int)(536870912L / (long)depthV + 1L) >> 1;
            this.screenX = (int)((long)vx * (long)inv + 8192L >> 14) + this.centerX + 8192 >> 14;
            this.screenY = (int)((long)vy * (long)inv + 8192L >> 14) + this.centerY + 8192 >> 14;
            this.projectedSize = ((int)(((long)-this.focalScale << 14 << 1) / (long)vz + 1L) >> 1) * 17;
         }
      }

   }

   /**
    * Shades a textured, lit sphere of size×size pixels into the slot's cached buffer with its
    * top-left at (sx-1, sy-1), then blits the buffer. px, py and pz are the ball's Q14 world
    * position, from which the light and view directions are derived.
    */
   private void drawTile(h g, int sx, int sy, int size, int slot, int tileIndex, Quaternion rotation, int px, int py, int pz) {
      int x0 = sx - 1;
      int y0 = sy - 1;
      int[] buf;
      // High-detail buffers are allocated lazily: 18 slots of 1936 ints (44×44), except slot 17,
      // which holds 961 ints (31×31). Resetting both lastTextureIds to -1 forces slots 16 and 17
      // to re-shade.
      if(this.highDetail) {
         if(Engine.ballPixels == null) {
            int[] dims = new int[]{18, 1936};
            Engine.ballPixels = (int[][])Array.newInstance(Integer.TYPE, dims);
            Engine.ballPixels[17] = new int[961];
            Engine.lastTextureIds[0] = -1;
            Engine.lastTextureIds[1] = -1;
         }

         buf = Engine.ballPixels[slot];
      } else {
         buf = Engine.ballPixelsLow[slot];
      }

      // Sizes are clamped to 4..44, which keeps spherePoints[size - 4] within rows 0..40.
      if(size < 4 || size > 44) {
         if(size < 4) {
            size = 4;
         } else if(size > 44) {
            size = 44;
         }
      }

      // High-detail mode raises the lower bound to 8, since cellGrid has rows only for sizes
      // 8..44.
      if(this.highDetail && size != 31 && (size < 8 || size > 44)) {
         if(size < 8) {
            size = 8;
         } else if(size > 44) {
            size = 44;
         }
      }

      // Cache key: only the top-left corner and the size decide whether to re-shade, and slots 16
      // and 17 also compare tileIndex with Engine.lastTextureIds. A changed rotation or world
      // position with an unchanged key reuses the old pixels.
      if(x0 != this.cachedKeys[slot][0] || y0 != this.cachedKeys[slot][1] || size != this.cachedKeys[slot][2] || slot >= 16 && tileIndex != Engine.lastTextureIds[slot - 16]) {
         this.cachedKeys[slot][0] = x0;
         this.cachedKeys[slot][1] = y0;
         this.cachedKeys[slot][2] = size;
         if(slot >= 16) {
            Engine.lastTextureIds[slot - 16] = tileIndex;
         }

         // Each texture is a 128×128 table of packed RGB texels, indexed as row·128 + column.
         int[] palette = Engine.ballTextures[tileIndex];
         // This matrix (named light) turns each sphere pixel's vector into texture coordinates; it
         // is the ball's rotation composed with baseTransform, and it takes no part in the
         // lighting.
         Matrix3 light = Quaternion.multiply(rotation, this.baseTransform).toMatrix();
         // (lx, ly, lz) is the unit vector from the ball to the camera; it is used only for the
         // highlight term.
         int dx = this.camX - px;
         int dy = this.camY - py;
         int dz = this.camZ - pz;
         int invLen = (int)(536870912L / (long)Engine.length(dx, dy, dz) + 1L) >> 1;
         int lx = (int)((long)dx * (long)invLen + 8192L >> 14);
         int ly = (int)((long)dy * (long)invLen + 8192L >> 14);
         int lz = (int)((long)dz * (long)invLen + 8192L >> 14);
         // pts lists the precomputed pixels of a sphere of this size, indexed as row·size +
         // column, the same way as buf.
         ProjectedPoint[] pts = Engine.spherePoints[size - 4];
         // (ex2, ey2, ez2) is the unit vector from the ball to the light at (LIGHT_X, LIGHT_Y,
         // -6553600), whose z is -400.0 in Q14.
         int ex = FixedMath.LIGHT_X - px;
         int ey = FixedMath.LIGHT_Y - py;
         int ez = -6553600 - pz;
         int invE = (int)(536870912L / (long)Engine.length(ex, ey, ez) + 1L) >> 1;
         int ex2 = (int)((long)ex * (long)invE + 8192L >> 14);
         int ey2 = (int)((long)ey * (long)invE + 8192L >> 14);
         int ez2 = (int)((long)ez * (long)invE + 8192L >> 14);
         // Rows are clipped to the viewport: rowStart is the first visible row and row the last
         // visible one, and the loops walk upward from row to rowStart. For example, y0 = viewY0 -
         // 3 gives rowStart 3.
         int clipTop = this.viewY0;
         int rowStart = (y0 > clipTop?y0:clipTop) - y0;
         int rowEnd = y0 + size;
         int viewBottom = this.viewY0 + this.viewHeight;
         if(rowEnd >= viewBottom) {
            rowEnd = viewBottom;
         }

         --rowEnd;
         int row = rowEnd - y0;
         // bounds[row] gives the sphere's pixel span in that row, and pixels outside it are
         // written as 0, which is fully transparent.
         int[][] bounds = Engine.sphereRowBounds[size - 4];
         // Four loop variants follow: high or low detail, each with or without the back-face flip
         // for textures 1..15. They differ only in where the normal comes from and in that flip.
         if(this.highDetail) {
            TransformedVertex[] cells = this.cellGrid[size - 4];
            // Textures 1 through 15 fold the back hemisphere: when the rotated z is negative, ny
            // is negated, so both halves map mirrored onto the same image.
            if(tileIndex > 0 && tileIndex <= 15) {
               for(; row >= rowStart; --row) {
                  int startX = bounds[row][0] + x0;
                  int viewLeft = this.viewX0;
                  // Horizontal clipping turns the span into inclusive column indices inside the
                  // tile. An empty span is forced to 0..-1, so the whole row is cleared.
                  if(startX <= viewLeft) {
                     startX = viewLeft;
                  }

                  int startIdx = startX - x0;
                  int endX = bounds[row][1] + x0;
                  int viewRight = this.viewX0 + this.viewWidth;
                  if(endX >= viewRight) {
                     endX = viewRight;
                  }

                  --endX;
                  int endIdx = endX - x0;
                  if(endIdx < startIdx) {
                     startIdx = 0;
                     endIdx = -1;
                  }

                  int rowBase = row * size;
                  int last = endIdx + rowBase;
                  int first = startIdx + rowBase;

                  int idx;
                  // Each row is filled right to left: first the transparent tail past endIdx, then
                  // the shaded span, then the transparent head down to the row start.
                  for(idx = (row + 1) * size - 1; idx > last; --idx) {
                     buf[idx] = 0;
                  }

                  for(; idx >= first; --idx) {
                     ProjectedPoint pt = pts[idx];
                     TransformedVertex cell = cells[idx];
                     int alpha = pt.alpha;
                     // nx and ny are the first two components of the rotated vector. Adding 16384
                     // and keeping bits 8..14 maps -1.0..1.0 onto texel 0..127: nx = 0 gives
                     // column 64 and nx = -16384 gives column 0.
                     int nx = (int)((long)pt.screenX * (long)light.m00 + (long)pt.screenY * (long)light.m01 + (long)pt.fogFactor * (long)light.m02 >> 14);
                     int ny = (int)((long)pt.screenX * (long)light.m10 + (long)pt.screenY * (long)light.m11 + (long)pt.fogFactor * (long)light.m12 >> 14);
                     if((int)((long)pt.screenX * (long)light.m20 + (long)pt.screenY * (long)light.m21 + (long)pt.fogFactor * (long)light.m22 >> 14) < 0) {
                        ny = -ny;
                     }

                     ny += 16384;
                     int tex = palette[(ny >> 8 & 127) * 128 + (nx + 16384 >> 8 & 127)];
                     int tr = tex >> 16 & 255;
                     int tg = tex >> 8 & 255;
                     int tb = tex & 255;
                     // Diffuse term: the cell's vector dotted with the light direction, clamped to
                     // 0..16383.
                     int lit = (int)((long)cell.posX * (long)ex2 + (long)cell.posY * (long)ey2 + (long)cell.posZ * (long)ez2 >> 14);
                     if(lit < 0) {
                        lit = 0;
                     } else if(lit > 16383) {
                        lit = 16383;
                     }

                     // Doubling lit makes lit·N - E the reflection of the light direction about
                     // the normal, as in the formula 2(N·E)N - E. shade runs from 64 at lit 0 to
                     // 253 at full light, since 32766 >> 9 = 63 and 63·3 + 64 = 253.
                     lit *= 2;
                     int shade = (lit >> 9) * 3 + 64;
                     // The reflected vector is dotted with the view direction and clamped to
                     // 0..16383, and Engine.specular turns the result into the highlight value.
                     int dxw = (int)((long)lit * (long)cell.posX + 8192L >> 14) - ex2;
                     int fogInput = (int)((long)((int)((long)lit * (long)cell.posY + 8192L >> 14) - ey2) * (long)ly + (long)dxw * (long)lx + (long)((int)((long)lit * (long)cell.posZ + 8192L >> 14) - ez2) * (long)lz >> 14);
                     if(fogInput < 0) {
                        fogInput = 0;
                     } else if(fogInput > 16383) {
                        fogInput = 16383;
                     }

                     int fog = Engine.specular(fogInput);
                     // scale dims the texel by shade and leaves room for the highlight. With fog 0
                     // and shade 253, scale = 65280·253 >> 16 = 252, so a red byte of 200 becomes
                     // 50400, masked to 0xC400, which is 196.
                     int scale = (65280 - fog) * shade >> 16;
                     // Channels are packed as blue = (fog + scale·b) >> 8, with green and red
                     // masked at 0xff00 and shifted into place; pt.alpha is added as it stands.
                     buf[idx] = (fog + scale * tb >> 8) + (((tr * scale + fog & 0xff00) << 8) + alpha + (tg * scale + fog & 0xff00));
                  }

                  // Head pixels from startIdx - 1 down to the row's first index are cleared last.
                  for(; idx >= rowBase; --idx) {
                     buf[idx] = 0;
                  }
               }
            } else {
               // Other textures, and texture 0, sample both hemispheres directly without the flip.
               for(; row >= rowStart; --row) {
                  int startX = bounds[row][0] + x0;
                  int viewLeft = this.viewX0;
                  if(startX <= viewLeft) {
                     startX = viewLeft;
                  }

                  int startIdx = startX - x0;
                  int endX = bounds[row][1] + x0;
                  int viewRight = this.viewX0 + this.viewWidth;
                  if(endX >= viewRight) {
                     endX = viewRight;
                  }

                  --endX;
                  int endIdx = endX - x0;
                  if(endIdx < startIdx) {
                     startIdx = 0;
                     endIdx = -1;
                  }

                  int rowBase = row * size;
                  int last = endIdx + rowBase;
                  int first = startIdx + rowBase;

                  int idx;
                  for(idx = (row + 1) * size - 1; idx > last; --idx) {
                     buf[idx] = 0;
                  }

                  for(; idx >= first; --idx) {
                     ProjectedPoint pt = pts[idx];
                     TransformedVertex cell = cells[idx];
                     int alpha = pt.alpha;
                     int nx = (int)((long)pt.screenX * (long)light.m00 + (long)pt.screenY * (long)light.m01 + (long)pt.fogFactor * (long)light.m02 >> 14);
                     int tex = palette[((int)((long)pt.screenX * (long)light.m10 + (long)pt.screenY * (long)light.m11 + (long)pt.fogFactor * (long)light.m12 >> 14) + 16384 >> 8 & 127) * 128 + (nx + 16384 >> 8 & 127)];
                     int tr = tex >> 16 & 255;
                     int tg = tex >> 8 & 255;
                     int tb = tex & 255;
                     int lit = (int)((long)cell.posX * (long)ex2 + (long)cell.posY * (long)ey2 + (long)cell.posZ * (long)ez2 >> 14);
                     if(lit < 0) {
                        lit = 0;
                     } else if(lit > 16383) {
                        lit = 16383;
                     }

                     lit *= 2;
                     int shade = (lit >> 9) * 3 + 64;
                     int dxw = (int)((long)lit * (long)cell.posX + 8192L >> 14) - ex2;
                     int fogInput = (int)((long)((int)((long)lit * (long)cell.posY + 8192L >> 14) - ey2) * (long)ly + (long)dxw * (long)lx + (long)((int)((long)lit * (long)cell.posZ + 8192L >> 14) - ez2) * (long)lz >> 14);
                     if(fogInput < 0) {
                        fogInput = 0;
                     } else if(fogInput > 16383) {
                        fogInput = 16383;
                     }

                     int fog = Engine.specular(fogInput);
                     int scale = (65280 - fog) * shade >> 16;
                     buf[idx] = (fog + scale * tb >> 8) + (alpha + ((tr * scale + fog & 0xff00) << 8) + (tg * scale + fog & 0xff00));
                  }

                  for(; idx >= rowBase; --idx) {
                     buf[idx] = 0;
                  }
               }
            }
         } else if(tileIndex > 0 && tileIndex <= 15) {
            for(; row >= rowStart; --row) {
               int startX = bounds[row][0] + x0;
               int viewLeft = this.viewX0;
               if(startX <= viewLeft) {
                  startX = viewLeft;
               }

               int startIdx = startX - x0;
               int endX = bounds[row][1] + x0;
               int viewRight = this.viewX0 + this.viewWidth;
               if(endX >= viewRight) {
                  endX = viewRight;
               }

               --endX;
               int endIdx = endX - x0;
               if(endIdx < startIdx) {
                  startIdx = 0;
                  endIdx = -1;
               }

               int rowBase = row * size;
               int last = endIdx + rowBase;
               int first = startIdx + rowBase;

               int idx;
               for(idx = (row + 1) * size - 1; idx > last; --idx) {
                  buf[idx] = 0;
               }

               for(; idx >= first; --idx) {
                  ProjectedPoint pt = pts[idx];
                  int alpha = pt.alpha;
                  int nx = (int)((long)pt.screenX * (long)light.m00 + (long)pt.screenY * (long)light.m01 + (long)pt.fogFactor * (long)light.m02 >> 14);
                  int ny = (int)((long)pt.screenX * (long)light.m10 + (long)pt.screenY * (long)light.m11 + (long)pt.fogFactor * (long)light.m12 >> 14);
                  if((int)((long)pt.screenX * (long)light.m20 + (long)pt.screenY * (long)light.m21 + (long)pt.fogFactor * (long)light.m22 >> 14) < 0) {
                     ny = -ny;
                  }

                  ny += 16384;
                  int tex = palette[(ny >> 8 & 127) * 128 + (nx + 16384 >> 8 & 127)];
                  int tr = tex >> 16 & 255;
                  int tg = tex >> 8 & 255;
                  int tb = tex & 255;
                  // vx2, vy2 and vz2 are the sphere vector multiplied by viewMatrix, with each
                  // product rounded separately.
                  int vx2 = (int)((long)pt.screenX * (long)this.viewMatrix.m00 + 8192L >> 14) + (int)((long)this.viewMatrix.m01 * (long)pt.screenY + 8192L >> 14) + (int)((long)this.viewMatrix.m02 * (long)pt.fogFactor + 8192L >> 14);
                  int vy2 = (int)((long)pt.screenX * (long)this.viewMatrix.m10 + 8192L >> 14) + (int)((long)this.viewMatrix.m11 * (long)pt.screenY + 8192L >> 14) + (int)((long)this.viewMatrix.m12 * (long)pt.fogFactor + 8192L >> 14);
                  int vz2 = (int)((long)pt.screenX * (long)this.viewMatrix.m20 + 8192L >> 14) + (int)((long)this.viewMatrix.m21 * (long)pt.screenY + 8192L >> 14) + (int)((long)pt.fogFactor * (long)this.viewMatrix.m22 + 8192L >> 14);
                  int lit = (int)((long)vx2 * (long)ex2 + 8192L >> 14) + (int)((long)vy2 * (long)ey2 + 8192L >> 14) + (int)((long)vz2 * (long)ez2 + 8192L >> 14);
                  if(lit < 0) {
                     lit = 0;
                  } else if(lit > 16383) {
                     lit = 16383;
                  }

                  lit *= 2;
                  int shade = (lit >> 9) * 3 + 64;
                  // The same reflection and view dot product as in the high-detail path, clamped
                  // to 0..16383 and then passed through Engine.specular.
                  int fog = (int)((long)((int)((long)lit * (long)vz2 + 8192L >> 14) - ez2) * (long)lz + 8192L >> 14) + ((int)((long)((int)((long)lit * (long)vx2 + 8192L >> 14) - ex2) * (long)lx + 8192L >> 14) + (int)((long)((int)((long)lit * (long)vy2 + 8192L >> 14) - ey2) * (long)ly + 8192L >> 14));
                  if(fog < 0) {
                     fog = 0;
                  } else if(fog > 16383) {
                     fog = 16383;
                  }

                  fog = Engine.specular(fog);
                  int scale = (65280 - fog) * shade >> 16;
                  buf[idx] = (fog + scale * tb >> 8) + (alpha + ((tr * scale + fog & 0xff00) << 8) + (tg * scale + fog & 0xff00));
               }

               for(; idx >= rowBase; --idx) {
                  buf[idx] = 0;
               }
            }
         } else {
            for(; row >= rowStart; --row) {
               int startX = bounds[row][0] + x0;
               int viewLeft = this.viewX0;
               if(startX <= viewLeft) {
                  startX = viewLeft;
               }

               int startIdx = startX - x0;
               int endX = bounds[row][1] + x0;
               int viewRight = this.viewX0 + this.viewWidth;
               if(endX >= viewRight) {
                  endX = viewRight;
               }

               --endX;
               int endIdx = endX - x0;
               if(endIdx < startIdx) {
                  startIdx = 0;
                  endIdx = -1;
               }

               int rowBase = row * size;
               int last = endIdx + rowBase;
               int first = startIdx + rowBase;

               int idx;
               for(idx = (row + 1) * size - 1; idx > last; --idx) {
                  buf[idx] = 0;
               }

               for(; idx >= first; --idx) {
                  ProjectedPoint pt = pts[idx];
                  int alpha = pt.alpha;
                  int tex = palette[((int)((long)pt.screenX * (long)light.m00 + (long)pt.screenY * (long)light.m01 + (long)pt.fogFactor * (long)light.m02 >> 14) + 16384 >> 8 & 127) + ((int)((long)pt.screenX * (long)light.m10 + (long)pt.screenY * (long)light.m11 + (long)pt.fogFactor * (long)light.m12 >> 14) + 16384 >> 8 & 127) * 128];
                  int tr = tex >> 16 & 255;
                  int tg = tex >> 8 & 255;
                  int tb = tex & 255;
                  int vx2 = (int)((long)this.viewMatrix.m00 * (long)pt.screenX + 8192L >> 14) + (int)((long)this.viewMatrix.m01 * (long)pt.screenY + 8192L >> 14) + (int)((long)this.viewMatrix.m02 * (long)pt.fogFactor + 8192L >> 14);
                  int vy2 = (int)((long)this.viewMatrix.m10 * (long)pt.screenX + 8192L >> 14) + (int)((long)this.viewMatrix.m11 * (long)pt.screenY + 8192L >> 14) + (int)((long)this.viewMatrix.m12 * (long)pt.fogFactor + 8192L >> 14);
                  int vz2 = (int)((long)this.viewMatrix.m20 * (long)pt.screenX + 8192L >> 14) + (int)((long)this.viewMatrix.m21 * (long)pt.screenY + 8192L >> 14) + (int)((long)pt.fogFactor * (long)this.viewMatrix.m22 + 8192L >> 14);
                  int lit = (int)((long)vx2 * (long)ex2 + 8192L >> 14) + (int)((long)vy2 * (long)ey2 + 8192L >> 14) + (int)((long)vz2 * (long)ez2 + 8192L >> 14);
                  if(lit < 0) {
                     lit = 0;
                  } else if(lit > 16383) {
                     lit = 16383;
                  }

                  lit *= 2;
                  int shade = (lit >> 9) * 3 + 64;
                  int fog = (int)((long)((int)((long)lit * (long)vz2 + 8192L >> 14) - ez2) * (long)lz + 8192L >> 14) + ((int)((long)((int)((long)lit * (long)vx2 + 8192L >> 14) - ex2) * (long)lx + 8192L >> 14) + (int)((long)((int)((long)lit * (long)vy2 + 8192L >> 14) - ey2) * (long)ly + 8192L >> 14));
                  if(fog < 0) {
                     fog = 0;
                  } else if(fog > 16383) {
                     fog = 16383;
                  }

                  fog = Engine.specular(fog);
                  int scale = (65280 - fog) * shade >> 16;
                  buf[idx] = (fog + tb * scale >> 8) + (alpha + ((tr * scale + fog & 0xff00) << 8) + (tg * scale + fog & 0xff00));
               }

               for(; idx >= rowBase; --idx) {
                  buf[idx] = 0;
               }
            }
         }
      }

      // High-detail mode records the blit rectangle in Engine.ballRects[slot]. Unless a full
      // redraw is pending, it merges in this slot's shadow box; it then sets flag [4] to 1.
      if(this.highDetail) {
         Engine.ballRects[slot + 0][0] = x0;
         Engine.ballRects[slot + 0][1] = y0;
         Engine.ballRects[slot + 0][2] = size;
         Engine.ballRects[slot + 0][3] = size;
         if(!Engine.fullRedraw) {
            Engine.unionRect(Engine.ballRects[slot + 0], this.spriteBuffers[slot].rateE, this.spriteBuffers[slot].rateF, this.spriteBuffers[slot].rateG, this.spriteBuffers[slot].rateH);
         }

         Engine.ballRects[slot + 0][4] = 1;
      }

      // The blit runs on every call, whether the cache hit or not, with stride size so the buffer
      // is read as size×size pixels.
      Engine.drawRgb(g, buf, 0, size, x0, y0, size, size, true, true, 0, -1, true);
   }

   /**
    * Draws u from the fields render stores: spriteState and screenY hold the projected centre,
    * spare the Q14 diameter, layer the slot, radius the texture index, body the rotation and
    * cooldown the z. For example, spare 278528 (17.0) gives an 18-pixel tile starting 9 pixels
    * left of and above the centre.
    */
   private void drawSprite(h g, Unit u) {
      int size = u.spare + 8192 >> 14;
      int half = size >> 1;
      this.drawTile(g, u.spriteState - half, u.screenY - half, size + 1, u.layer, u.radius, u.body, u.posX, u.posY, u.cooldown);
   }

   /**
    * Rasterises one triangle into buf, a viewWidth×viewHeight image, with perspective-correct
    * texture coordinates. All three vertices go through projectPoint, and each covered pixel
    * samples tex through Engine.sampleTexture and is merged with Engine.blend.
    */
   private void shadeTriangle(int[] buf, int[] tex, int x1, int y1, int z1, int u1, int v1, int x2, int y2, int z2, int u2, int v2, int x3, int y3, int z3, int u3, int v3) {
      this.projectPoint(x1, y1, z1, true);
      int sx1 = this.screenX;
      int sy1 = this.screenY;
      int d1 = this.depth;
      this.projectPoint(x2, y2, z2, true);
      int sx2 = this.screenX;
      int sy2 = this.screenY;
      int d2 = this.depth;
      this.projectPoint(x3, y3, z3, true);
      int sx3 = this.screenX;
      int sy3 = this.screenY;
      int d3 = this.depth;
      // Bounding box of the three projected vertices, clipped to the viewport; the right and
      // bottom limits are inclusive.
      int minX = sx2 < sx3?sx2:sx3;
      if(sx1 < minX) {
         minX = sx1;
      }

      int maxX = sx2 > sx3?sx2:sx3;
      if(sx1 > maxX) {
         maxX = sx1;
      }

      int minY = sy2 < sy3?sy2:sy3;
      if(sy1 < minY) {
         minY = sy1;
      }

      int maxY = sy2 > sy3?sy2:sy3;
      if(sy1 > maxY) {
         maxY = sy1;
      }

      int viewLeft = this.viewX0;
      if(minX <= viewLeft) {
         minX = viewLeft;
      }

      int rowStart = this.viewY0;
      if(minY > rowStart) {
         rowStart = minY;
      }

      int clipRight = this.viewX0 + this.viewWidth - 1;
      if(maxX < clipRight) {
         clipRight = maxX;
      }

      int viewBottom = this.viewY0 + this.viewHeight - 1;
      if(maxY >= viewBottom) {
         maxY = viewBottom;
      }

      // Because both tests are strict, boxes only one column wide or one row high draw nothing.
      if(clipRight > minX && maxY > rowStart) {
         // invDenom is the rounded reciprocal of twice the signed screen area. Multiplying each
         // edge function by it gives Q14 weights that sum to about 1.0 and are non-negative
         // inside, for either winding. A zero-area triangle divides by zero here, which throws
         // ArithmeticException.
         int invDenom = (int)(536870912L / (long)(sx1 * sy2 - sx1 * sy3 - sx2 * sy1 + sx2 * sy3 + sx3 * sy1 - sx3 * sy2) + 1L) >> 1;
         // texWidth and texHeight are the ranges of u and v over the three vertices, and are
         // passed to sampleTexture as the texture size.
         int uMax = u2 > u3?u2:u3;
         int uMaxF = u1 > uMax?u1:uMax;
         int uMin = u2 < u3?u2:u3;
         int texWidth = uMaxF - (u1 < uMin?u1:uMin);
         int vMax = v2 > v3?v2:v3;
         int vMaxF = v1 > vMax?v1:vMax;
         int vMin = v2 < v3?v2:v3;
         int texHeight = vMaxF - (v1 < vMin?v1:vMin);
         // u/z, v/z and 1/z vary linearly across the screen, so they are what gets interpolated.
         // inv1..inv3 are Q14 reciprocals of the depths, which must therefore be non-zero; u·inv
         // keeps u in texels scaled by Q14.
         int inv1 = (int)(536870912L / (long)d1 + 1L) >> 1;
         int inv2 = (int)(536870912L / (long)d2 + 1L) >> 1;
         int inv3 = (int)(536870912L / (long)d3 + 1L) >> 1;
         int uOverZ1 = u1 * inv1;
         int uOverZ2 = u2 * inv2;
         int uOverZ3 = u3 * inv3;
         int vOverZ1 = v1 * inv1;
         int vOverZ2 = v2 * inv2;
         int vOverZ3 = v3 * inv3;

         for(; rowStart <= maxY; ++rowStart) {
            // index addresses buf relative to the viewport origin, so buf must hold
            // viewWidth×viewHeight ints.
            int index = minX - this.viewX0 + (rowStart - this.viewY0) * this.viewWidth;

            for(int col = minX; col <= clipRight; ++col) {
               int w1 = (int)((long)(col * sy2 - col * sy3 - sx2 * rowStart + sx2 * sy3 + sx3 * rowStart - sx3 * sy2) * (long)invDenom + 8192L >> 14);
               int w2 = (int)((long)(sx1 * rowStart - sx1 * sy3 - col * sy1 + col * sy3 + sx3 * sy1 - sx3 * rowStart) * (long)invDenom + 8192L >> 14);
               int w3 = (int)((long)(sx1 * sy2 - sx1 * rowStart - sx2 * sy1 + sx2 * rowStart + col * sy1 - col * sy2) * (long)invDenom + 8192L >> 14);
               // Only pixels whose three weights are all non-negative are written; pixels on a
               // shared edge can be written by both triangles of a quad.
               if(w1 >= 0 && w2 >= 0 && w3 >= 0) {
                  // Interpolated 1/z is inverted and multiplied by the interpolated u/z and v/z,
                  // giving u and v back in texels.
                  int invInterp = (int)(536870912L / (long)((int)((long)w1 * (long)inv1 + 8192L >> 14) + (int)((long)w2 * (long)inv2 + 8192L >> 14) + (int)((long)w3 * (long)inv3 + 8192L >> 14)) + 1L) >> 1;
                  int texU = (int)((long)((int)((long)w1 * (long)uOverZ1 + 8192L >> 14) + (int)((long)w2 * (long)uOverZ2 + 8192L >> 14) + (int)((long)w3 * (long)uOverZ3 + 8192L >> 14)) * (long)invInterp + 8192L >> 14);
                  int texV = (int)((long)invInterp * (long)((int)((long)w1 * (long)vOverZ1 + 8192L >> 14) + (int)((long)w2 * (long)vOverZ2 + 8192L >> 14) + (int)((long)w3 * (long)vOverZ3 + 8192L >> 14)) + 8192L >> 14);
                  int texel = Engine.sampleTexture(tex, texU, texV, texWidth, texHeight);
                  buf[index] = Engine.blend(buf[index], texel);
               }

               ++index;
            }
         }
      }

   }

   /**
    * Works like drawSprite followed by drawTile, but also darkens the pixels that fall on the
    * shaded side of a plane through u.lastHit, so u.lastHit must be non-null. It shares the slot
    * cache with drawTile, so the shading is redone only when the tile's corner, size or (for slots
    * 16 and 17) texture changes.
    */
   private void drawLitSprite(h g, Unit u) {
      int size = u.spare + 8192 >> 14;
      int half = size >> 1;
      int sx = u.spriteState - half;
      int sy = u.screenY - half;
      int size2 = size + 1;
      int slot = u.layer;
      int tileIndex = u.radius;
      Quaternion rotation = u.body;
      int px = u.posX;
      int py = u.posY;
      int pz = u.cooldown;
      Unit lastHit = u.lastHit;
      int x0 = sx - 1;
      int y0 = sy - 1;
      int[] buf;
      if(this.highDetail) {
         if(Engine.ballPixels == null) {
            int[] dims = new int[]{18, 1936};
            Engine.ballPixels = (int[][])Array.newInstance(Integer.TYPE, dims);
            Engine.ballPixels[17] = new int[961];
            Engine.lastTextureIds[0] = -1;
            Engine.lastTextureIds[1] = -1;
         }

         buf = Engine.ballPixels[slot];
      } else {
         buf = Engine.ballPixelsLow[slot];
      }

      if(size2 < 4 || size2 > 44) {
         if(size2 < 4) {
            size2 = 4;
         } else if(size2 > 44) {
            size2 = 44;
         }
      }

      if(this.highDetail && size2 != 31 && (size2 < 8 || size2 > 44)) {
         if(size2 < 8) {
            size2 = 8;
         } else if(size2 > 44) {
            size2 = 44;
         }
      }

      if(x0 != this.cachedKeys[slot][0] || y0 != this.cachedKeys[slot][1] || size2 != this.cachedKeys[slot][2] || slot >= 16 && tileIndex != Engine.lastTextureIds[slot - 16]) {
         this.cachedKeys[slot][0] = x0;
         this.cachedKeys[slot][1] = y0;
         this.cachedKeys[slot][2] = size2;
         if(slot >= 16) {
            Engine.lastTextureIds[slot - 16] = tileIndex;
         }

         int[] palette = Engine.ballTextures[tileIndex];
         Matrix3 light = Quaternion.multiply(rotation, this.baseTransform).toMatrix();
         int dx = this.camX - px;
         int dy = this.camY - py;
         int dz = this.camZ - pz;
         int invLen = (int)(536870912L / (long)Engine.length(dx, dy, dz) + 1L) >> 1;
         int lx = (int)((long)dx * (long)invLen + 8192L >> 14);
         int ly = (int)((long)dy * (long)invLen + 8192L >> 14);
         int lz = (int)((long)dz * (long)invLen + 8192L >> 14);
         ProjectedPoint[] pts = Engine.spherePoints[size2 - 4];
         int ex = FixedMath.LIGHT_X - px;
         int ey = FixedMath.LIGHT_Y - py;
         int ez = -6553600 - pz;
         int invE = (int)(536870912L / (long)Engine.length(ex, ey, ez) + 1L) >> 1;
         int ex2 = (int)((long)ex * (long)invE + 8192L >> 14);
         int ey2 = (int)((long)ey * (long)invE + 8192L >> 14);
         int ez2 = (int)((long)ez * (long)invE + 8192L >> 14);
         int top = this.viewY0;
         int rowStart = (y0 > top?y0:top) - y0;
         int rowEnd = y0 + size2;
         int bottom = this.viewY0 + this.viewHeight;
         if(rowEnd >= bottom) {
            rowEnd = bottom;
         }

         --rowEnd;
         int row = rowEnd - y0;
         int[][] bounds = Engine.sphereRowBounds[size2 - 4];
         // shadow cast by the last hit ball: a plane through the occluder point facing the light
         int ex3 = FixedMath.LIGHT_X - lastHit.posX;
         int ey3 = FixedMath.LIGHT_Y - lastHit.posY;
         int invLen2 = (int)(536870912L / (long)Engine.length(ex3, ey3, -6553600) + 1L) >> 1;
         // The occluder point sits from lastHit toward the light in x and y: the normalised
         // direction to the light, with z -400.0, has its x and y parts scaled by 294912 (18.0)
         // and then by 3/4, which is at most 13.5 units.
         int occX = (int)((long)((int)((long)ex3 * (long)invLen2 + 8192L >> 14)) * 294912L + 8192L >> 14) * 3 / 4 + lastHit.posX;
         int occY = (int)((long)((int)((long)ey3 * (long)invLen2 + 8192L >> 14)) * 294912L + 8192L >> 14) * 3 / 4 + lastHit.posY;
         int toLightX = FixedMath.LIGHT_X - occX;
         int toLightY = FixedMath.LIGHT_Y - occY;
         // (ux, uy, uz) is the unit direction from the occluder point, taken at z 0, to the light.
         int invLen3 = (int)(536870912L / (long)Engine.length(toLightX, toLightY, -6553600) + 1L) >> 1;
         int ux = (int)((long)toLightX * (long)invLen3 + 8192L >> 14);
         int uy = (int)((long)toLightY * (long)invLen3 + 8192L >> 14);
         int uz = (int)(-6553600L * (long)invLen3 + 8192L >> 14);
         // a = (ux·uz, uy·uz, -(ux²+uy²)) is perpendicular to that direction, since its dot
         // product with it cancels to zero. threshold = a·occ, with z 0, makes the dividing plane
         // pass through the occluder point.
         int ax = (int)((long)ux * (long)uz + 8192L >> 14);
         int ay = (int)((long)uy * (long)uz + 8192L >> 14);
         int az = -((int)((long)ux * (long)ux + 8192L >> 14)) - (int)((long)uy * (long)uy + 8192L >> 14);
         int threshold = (int)((long)ax * (long)occX + 8192L >> 14) + (int)((long)ay * (long)occY + 8192L >> 14);
         if(this.highDetail) {
            TransformedVertex[] cells = this.cellGrid[size2 - 4];
            if(tileIndex > 0 && tileIndex <= 15) {
               for(; row >= rowStart; --row) {
                  int startX = bounds[row][0] + x0;
                  int viewLeft = this.viewX0;
                  if(startX <= viewLeft) {
                     startX = viewLeft;
                  }

                  int startIdx = startX - x0;
                  int endX = bounds[row][1] + x0;
                  int viewRight = this.viewX0 + this.viewWidth;
                  if(endX >= viewRight) {
                     endX = viewRight;
                  }

                  --endX;
                  int endIdx = endX - x0;
                  if(endIdx < startIdx) {
                     startIdx = 0;
                     endIdx = -1;
                  }

                  int rowBase = row * size2;
                  int last = endIdx + rowBase;
                  int first = startIdx + rowBase;

                  int idx;
                  for(idx = (row + 1) * size2 - 1; idx > last; --idx) {
                     buf[idx] = 0;
                  }

                  for(; idx >= first; --idx) {
                     ProjectedPoint pt = pts[idx];
                     TransformedVertex cell = cells[idx];
                     int alpha = pt.alpha;
                     int nx = (int)((long)pt.screenX * (long)light.m00 + (long)pt.screenY * (long)light.m01 + (long)pt.fogFactor * (long)light.m02 >> 14);
                     int ny2 = (int)((long)pt.screenX * (long)light.m10 + (long)pt.screenY * (long)light.m11 + (long)pt.fogFactor * (long)light.m12 >> 14);
                     if((int)((long)pt.screenX * (long)light.m20 + (long)pt.screenY * (long)light.m21 + (long)pt.fogFactor * (long)light.m22 >> 14) < 0) {
                        ny2 = -ny2;
                     }

                     ny2 += 16384;
                     int tex = palette[(ny2 >> 8 & 127) * 128 + (nx + 16384 >> 8 & 127)];
                     int tr = tex >> 16 & 255;
                     int tg = tex >> 8 & 255;
                     int tb = tex & 255;
                     // The pixel's world position is the ball centre plus ballRadius times the
                     // cell vector; its dot product with a, compared with threshold, decides the
                     // shading.
                     int wx = (int)((long)cell.posX * (long)GameData.ballRadius + 8192L >> 14) + px;
                     int wy = (int)((long)cell.posY * (long)GameData.ballRadius + 8192L >> 14) + py;
                     int dot = (int)((long)((int)((long)GameData.ballRadius * (long)cell.posZ + 8192L >> 14) + pz) * (long)az + 8192L >> 14) + ((int)((long)wx * (long)ax + 8192L >> 14) + (int)((long)wy * (long)ay + 8192L >> 14));
                     int fog;
                     int shade;
                     // At or below the threshold the pixel is fully shaded: it gets no highlight,
                     // and only the ambient shade 64.
                     if(dot <= threshold) {
                        fog = 0;
                        shade = 64;
                     } else {
                        int lit = (int)((long)cell.posX * (long)ex2 + 8192L >> 14) + (int)((long)cell.posY * (long)ey2 + 8192L >> 14) + (int)((long)cell.posZ * (long)ez2 + 8192L >> 14);
                        if(lit < 0) {
                           lit = 0;
                        } else if(lit > 16383) {
                           lit = 16383;
                        }

                        lit *= 2;
                        // Within one unit (16384) above the threshold, lit is scaled by the
                        // distance to give a soft edge; for example, dot = threshold + 8192 halves
                        // it.
                        if(dot < threshold + 16384) {
                           lit = (int)((long)lit * (long)(dot - threshold) + 8192L >> 14);
                        }

                        int baseShade = (lit >> 9) * 3 + 64;
                        int relX = (int)((long)lit * (long)cell.posX + 8192L >> 14) - ex2;
                        int relY = (int)((long)lit * (long)cell.posY + 8192L >> 14) - ey2;
                        int fogInput = (int)((long)((int)((long)lit * (long)cell.posZ + 8192L >> 14) - ez2) * (long)lz + 8192L >> 14) + ((int)((long)relX * (long)lx + 8192L >> 14) + (int)((long)relY * (long)ly + 8192L >> 14));
                        if(fogInput < 0) {
                           fogInput = 0;
                        } else if(fogInput > 16383) {
                           fogInput = 16383;
                        }

                        fog = Engine.specular(fogInput);
                        shade = (65280 - fog) * baseShade >> 16;
                     }

                     buf[idx] = (shade * tb + fog >> 8) + (alpha + ((tr * shade + fog & 0xff00) << 8) + (tg * shade + fog & 0xff00));
                  }

                  for(; idx >= rowBase; --idx) {
                     buf[idx] = 0;
                  }
               }
            } else {
               for(; row >= rowStart; --row) {
                  int startX = bounds[row][0] + x0;
                  int viewLeft = this.viewX0;
                  if(startX <= viewLeft) {
                     startX = viewLeft;
                  }

                  int startIdx = startX - x0;
                  int endX = bounds[row][1] + x0;
                  int viewRight = this.viewX0 + this.viewWidth;
                  if(endX >= viewRight) {
                     endX = viewRight;
                  }

                  --endX;
                  int endIdx = endX - x0;
                  if(endIdx < startIdx) {
                     startIdx = 0;
                     endIdx = -1;
                  }

                  int rowBase = row * size2;
                  int last = endIdx + rowBase;
                  int first = startIdx + rowBase;

                  int idx;
                  for(idx = (row + 1) * size2 - 1; idx > last; --idx) {
                     buf[idx] = 0;
                  }

                  for(; idx >= first; --idx) {
                     ProjectedPoint pt = pts[idx];
                     TransformedVertex cell = cells[idx];
                     int alpha = pt.alpha;
                     int nx = (int)((long)pt.screenX * (long)light.m00 + (long)pt.screenY * (long)light.m01 + (long)pt.fogFactor * (long)light.m02 >> 14);
                     int tex = palette[((int)((long)pt.screenX * (long)light.m10 + (long)pt.screenY * (long)light.m11 + (long)pt.fogFactor * (long)light.m12 >> 14) + 16384 >> 8 & 127) * 128 + (nx + 16384 >> 8 & 127)];
                     int tr = tex >> 16 & 255;
                     int tg = tex >> 8 & 255;
                     int tb = tex & 255;
                     int wx = (int)((long)cell.posX * (long)GameData.ballRadius + 8192L >> 14) + px;
                     int wy = (int)((long)GameData.ballRadius * (long)cell.posY + 8192L >> 14) + py;
                     int dot = (int)((long)((int)((long)GameData.ballRadius * (long)cell.posZ + 8192L >> 14) + pz) * (long)az + 8192L >> 14) + ((int)((long)wx * (long)ax + 8192L >> 14) + (int)((long)wy * (long)ay + 8192L >> 14));
                     int fog;
                     int shade;
                     if(dot <= threshold) {
                        fog = 0;
                        shade = 64;
                     } else {
                        int lit = (int)((long)cell.posX * (long)ex2 + 8192L >> 14) + (int)((long)cell.posY * (long)ey2 + 8192L >> 14) + (int)((long)cell.posZ * (long)ez2 + 8192L >> 14);
                        if(lit < 0) {
                           lit = 0;
                        } else if(lit > 16383) {
                           lit = 16383;
                        }

                        lit *= 2;
                        if(dot < threshold + 16384) {
                           lit = (int)((long)lit * (long)(dot - threshold) + 8192L >> 14);
                        }

                        int baseShade = (lit >> 9) * 3 + 64;
                        int relX = (int)((long)lit * (long)cell.posX + 8192L >> 14) - ex2;
                        int relY = (int)((long)lit * (long)cell.posY + 8192L >> 14) - ey2;
                        int fogInput = (int)((long)((int)((long)lit * (long)cell.posZ + 8192L >> 14) - ez2) * (long)lz + 8192L >> 14) + ((int)((long)relX * (long)lx + 8192L >> 14) + (int)((long)relY * (long)ly + 8192L >> 14));
                        if(fogInput < 0) {
                           fogInput = 0;
                        } else if(fogInput > 16383) {
                           fogInput = 16383;
                        }

                        fog = Engine.specular(fogInput);
                        shade = (65280 - fog) * baseShade >> 16;
                     }

                     buf[idx] = (shade * tb + fog >> 8) + (alpha + ((tr * shade + fog & 0xff00) << 8) + (tg * shade + fog & 0xff00));
                  }

                  for(; idx >= rowBase; --idx) {
                     buf[idx] = 0;
                  }
               }
            }
         } else if(tileIndex > 0 && tileIndex <= 15) {
            for(; row >= rowStart; --row) {
               int startX = bounds[row][0] + x0;
               int viewLeft = this.viewX0;
               if(startX <= viewLeft) {
                  startX = viewLeft;
               }

               int startIdx = startX - x0;
               int endX = bounds[row][1] + x0;
               int viewRight = this.viewX0 + this.viewWidth;
               if(endX >= viewRight) {
                  endX = viewRight;
               }

               --endX;
               int endIdx = endX - x0;
               if(endIdx < startIdx) {
                  startIdx = 0;
                  endIdx = -1;
               }

               int rowBase = row * size2;
               int last = endIdx + rowBase;
               int first = startIdx + rowBase;

               int idx;
               for(idx = (row + 1) * size2 - 1; idx > last; --idx) {
                  buf[idx] = 0;
               }

               for(; idx >= first; --idx) {
                  ProjectedPoint pt = pts[idx];
                  int alpha = pt.alpha;
                  int nx = (int)((long)pt.screenX * (long)light.m00 + (long)pt.screenY * (long)light.m01 + (long)pt.fogFactor * (long)light.m02 >> 14);
                  int ny2 = (int)((long)pt.screenX * (long)light.m10 + (long)pt.screenY * (long)light.m11 + (long)pt.fogFactor * (long)light.m12 >> 14);
                  if((int)((long)pt.screenX * (long)light.m20 + (long)pt.screenY * (long)light.m21 + (long)pt.fogFactor * (long)light.m22 >> 14) < 0) {
                     ny2 = -ny2;
                  }

                  ny2 += 16384;
                  int tex = palette[(ny2 >> 8 & 127) * 128 + (nx + 16384 >> 8 & 127)];
                  int tr = tex >> 16 & 255;
                  int tg = tex >> 8 & 255;
                  int tb = tex & 255;
                  int vx2 = (int)((long)pt.screenX * (long)this.viewMatrix.m00 + 8192L >> 14) + (int)((long)this.viewMatrix.m01 * (long)pt.screenY + 8192L >> 14) + (int)((long)this.viewMatrix.m02 * (long)pt.fogFactor + 8192L >> 14);
                  int vy2 = (int)((long)pt.screenX * (long)this.viewMatrix.m10 + 8192L >> 14) + (int)((long)this.viewMatrix.m11 * (long)pt.screenY + 8192L >> 14) + (int)((long)this.viewMatrix.m12 * (long)pt.fogFactor + 8192L >> 14);
                  int vz2 = (int)((long)pt.screenX * (long)this.viewMatrix.m20 + 8192L >> 14) + (int)((long)this.viewMatrix.m21 * (long)pt.screenY + 8192L >> 14) + (int)((long)pt.fogFactor * (long)this.viewMatrix.m22 + 8192L >> 14);
                  // The low-detail vector from viewMatrix serves both as the normal for the
                  // diffuse term and, scaled by ballRadius, as the pixel's world offset.
                  int wx = (int)((long)vx2 * (long)GameData.ballRadius + 8192L >> 14) + px;
                  int wy = (int)((long)vy2 * (long)GameData.ballRadius + 8192L >> 14) + py;
                  int dot = (int)((long)((int)((long)vz2 * (long)GameData.ballRadius + 8192L >> 14) + pz) * (long)az + 8192L >> 14) + ((int)((long)wx * (long)ax + 8192L >> 14) + (int)((long)wy * (long)ay + 8192L >> 14));
                  int fog;
                  int shade;
                  if(dot <= threshold) {
                     fog = 0;
                     shade = 64;
                  } else {
                     int lit = (int)((long)vx2 * (long)ex2 + 8192L >> 14) + (int)((long)vy2 * (long)ey2 + 8192L >> 14) + (int)((long)vz2 * (long)ez2 + 8192L >> 14);
                     if(lit < 0) {
                        lit = 0;
                     } else if(lit > 16383) {
                        lit = 16383;
                     }

                     lit *= 2;
                     if(dot < threshold + 16384) {
                        lit = (int)((long)lit * (long)(dot - threshold) + 8192L >> 14);
                     }

                     int baseShade = (lit >> 9) * 3 + 64;
                     int fogInput = (int)((long)((int)((long)lit * (long)vz2 + 8192L >> 14) - ez2) * (long)lz + 8192L >> 14) + ((int)((long)((int)((long)lit * (long)vx2 + 8192L >> 14) - ex2) * (long)lx + 8192L >> 14) + (int)((long)((int)((long)lit * (long)vy2 + 8192L >> 14) - ey2) * (long)ly + 8192L >> 14));
                     if(fogInput < 0) {
                        fogInput = 0;
                     } else if(fogInput > 16383) {
                        fogInput = 16383;
                     }

                     fog = Engine.specular(fogInput);
                     shade = (65280 - fog) * baseShade >> 16;
                  }

                  buf[idx] = (shade * tb + fog >> 8) + (alpha + ((tr * shade + fog & 0xff00) << 8) + (tg * shade + fog & 0xff00));
               }

               for(; idx >= rowBase; --idx) {
                  buf[idx] = 0;
               }
            }
         } else {
            for(; row >= rowStart; --row) {
               int startX = bounds[row][0] + x0;
               int viewLeft = this.viewX0;
               if(startX <= viewLeft) {
                  startX = viewLeft;
               }

               int startIdx = startX - x0;
               int endX = bounds[row][1] + x0;
               int viewRight = this.viewX0 + this.viewWidth;
               if(endX >= viewRight) {
                  endX = viewRight;
               }

               --endX;
               int endIdx = endX - x0;
               if(endIdx < startIdx) {
                  startIdx = 0;
                  endIdx = -1;
               }

               int rowBase = row * size2;
               int last = endIdx + rowBase;
               int first = startIdx + rowBase;

               int idx;
               for(idx = (row + 1) * size2 - 1; idx > last; --idx) {
                  buf[idx] = 0;
               }

               for(; idx >= first; --idx) {
                  ProjectedPoint pt = pts[idx];
                  int alpha = pt.alpha;
                  int tex = palette[((int)((long)pt.screenX * (long)light.m00 + (long)pt.screenY * (long)light.m01 + (long)pt.fogFactor * (long)light.m02 >> 14) + 16384 >> 8 & 127) + ((int)((long)pt.screenX * (long)light.m10 + (long)pt.screenY * (long)light.m11 + (long)pt.fogFactor * (long)light.m12 >> 14) + 16384 >> 8 & 127) * 128];
                  int tr = tex >> 16 & 255;
                  int tg = tex >> 8 & 255;
                  int tb = tex & 255;
                  int vx2 = (int)((long)pt.screenX * (long)this.viewMatrix.m00 + 8192L >> 14) + (int)((long)this.viewMatrix.m01 * (long)pt.screenY + 8192L >> 14) + (int)((long)this.viewMatrix.m02 * (long)pt.fogFactor + 8192L >> 14);
                  int vy2 = (int)((long)this.viewMatrix.m10 * (long)pt.screenX + 8192L >> 14) + (int)((long)this.viewMatrix.m11 * (long)pt.screenY + 8192L >> 14) + (int)((long)this.viewMatrix.m12 * (long)pt.fogFactor + 8192L >> 14);
                  int vz2 = (int)((long)this.viewMatrix.m20 * (long)pt.screenX + 8192L >> 14) + (int)((long)this.viewMatrix.m21 * (long)pt.screenY + 8192L >> 14) + (int)((long)pt.fogFactor * (long)this.viewMatrix.m22 + 8192L >> 14);
                  int wx = (int)((long)vx2 * (long)GameData.ballRadius + 8192L >> 14) + px;
                  int wy = (int)((long)vy2 * (long)GameData.ballRadius + 8192L >> 14) + py;
                  int dot = (int)((long)((int)((long)vz2 * (long)GameData.ballRadius + 8192L >> 14) + pz) * (long)az + 8192L >> 14) + ((int)((long)wx * (long)ax + 8192L >> 14) + (int)((long)wy * (long)ay + 8192L >> 14));
                  int fog;
                  int shade;
                  if(dot <= threshold) {
                     fog = 0;
                     shade = 64;
                  } else {
                     int lit = (int)((long)vx2 * (long)ex2 + 8192L >> 14) + (int)((long)vy2 * (long)ey2 + 8192L >> 14) + (int)((long)vz2 * (long)ez2 + 8192L >> 14);
                     if(lit < 0) {
                        lit = 0;
                     } else if(lit > 16383) {
                        lit = 16383;
                     }

                     lit *= 2;
                     if(dot < threshold + 16384) {
                        lit = (int)((long)lit * (long)(dot - threshold) + 8192L >> 14);
                     }

                     int baseShade = (lit >> 9) * 3 + 64;
                     int fogInput = (int)((long)((int)((long)lit * (long)vz2 + 8192L >> 14) - ez2) * (long)lz + 8192L >> 14) + ((int)((long)((int)((long)lit * (long)vx2 + 8192L >> 14) - ex2) * (long)lx + 8192L >> 14) + (int)((long)((int)((long)lit * (long)vy2 + 8192L >> 14) - ey2) * (long)ly + 8192L >> 14));
                     if(fogInput < 0) {
                        fogInput = 0;
                     } else if(fogInput > 16383) {
                        fogInput = 16383;
                     }

                     fog = Engine.specular(fogInput);
                     shade = (65280 - fog) * baseShade >> 16;
                  }

                  buf[idx] = (shade * tb + fog >> 8) + (alpha + ((tr * shade + fog & 0xff00) << 8) + (tg * shade + fog & 0xff00));
               }

               for(; idx >= rowBase; --idx) {
                  buf[idx] = 0;
               }
            }
         }
      }

      // Records the rectangle and dirty flag in Engine.ballRects exactly as drawTile does, then
      // blits the slot buffer.
      if(this.highDetail) {
         Engine.ballRects[slot + 0][0] = x0;
         Engine.ballRects[slot + 0][1] = y0;
         Engine.ballRects[slot + 0][2] = size2;
         Engine.ballRects[slot + 0][3] = size2;
         if(!Engine.fullRedraw) {
            Engine.unionRect(Engine.ballRects[slot + 0], this.spriteBuffers[slot].rateE, this.spriteBuffers[slot].rateF, this.spriteBuffers[slot].rateG, this.spriteBuffers[slot].rateH);
         }

         Engine.ballRects[slot + 0][4] = 1;
      }

      Engine.drawRgb(g, buf, 0, size2, x0, y0, size2, size2, true, true, 0, -1, true);
   }

   /**
    * Rasterises the table surface into terrainMesh for the perspective view. The cloth frame's
    * pixel bounds become a world rectangle at z 0, drawn as two triangles. Each quad from the
    * table sprite's special tiles is then drawn as a slope from railHeight down to 0.
    */
   public final void buildTerrainMesh() {
      SpriteRenderer f1 = Engine.sprites[1];
      int[] bounds = new int[4];
      // drawFrame fills bounds; [0] and [2] are the horizontal limits and [1] and [3] the vertical
      // ones, as the spans below use them.
      f1.drawFrame(bounds, 2, 0, 0, 0, false);
      // Frame pixels become world coordinates as offset + PIXEL_SCALE·pixel, with offsets 4358144
      // (266.0) and -6553600 (-400.0). The values named screenY* are passed to shadeTriangle as
      // world x and the screenX* values as world y.
      int worldY0 = bounds[1] << 14;
      int screenY0 = 4358144 + (int)((long)Display2.PIXEL_SCALE * (long)worldY0 + 8192L >> 14);
      int worldX0 = bounds[0] << 14;
      int screenX0 = -6553600 + (int)((long)Display2.PIXEL_SCALE * (long)worldX0 + 8192L >> 14);
      int worldY1 = bounds[3] << 14;
      int screenY1 = 4358144 + (int)((long)Display2.PIXEL_SCALE * (long)worldY1 + 8192L >> 14);
      int worldX1 = bounds[2] << 14;
      int screenX1 = -6553600 + (int)((long)Display2.PIXEL_SCALE * (long)worldX1 + 8192L >> 14);
      int spanX = bounds[2] - bounds[0];
      int spanY = bounds[3] - bounds[1];
      // The cloth image is rendered and prepared only while Engine.clothPixels is null, so later
      // calls reuse it.
      if(Engine.clothPixels == null) {
         Engine.clothPixels = f1.renderFrameToBuffer(2, GameData.clothFrames[Engine.tableType], (int[])null, 2, 0);
         Engine.prepareTexture(Engine.clothPixels, spanX, spanY);
      }

      int[] tile = Engine.clothPixels;
      // Each call replaces the mesh with a new one, and pixels that no triangle covers stay 0.
      this.terrainMesh = new int[this.viewWidth * this.viewHeight];
      // The two triangles split the rectangle along a diagonal; u follows the horizontal frame
      // axis (0..spanX) and v the vertical axis (0..spanY).
      this.shadeTriangle(this.terrainMesh, tile, screenY0, screenX0, 0, 0, 0, screenY0, screenX1, 0, spanX, 0, screenY1, screenX0, 0, 0, spanY);
      this.shadeTriangle(this.terrainMesh, tile, screenY1, screenX1, 0, spanX, spanY, screenY0, screenX1, 0, spanX, 0, screenY1, screenX0, 0, 0, spanY);
      // The table sprite's frame 0 is rendered on every call and prepared with its bearing and
      // tile height as the texture size.
      SpriteRenderer f2 = Engine.sprites[GameData.tableSprites[Engine.tableType]];
      int[] frame = f2.renderFrameToBuffer(2, 0, (int[])null, 2, 0);
      int bearing = f2.getTileBearing(2);
      int tileH = f2.getTileHeight(2);
      Engine.prepareTexture(frame, bearing, tileH);
      // specials holds 8 ints per quad: four (x, y) corners in frame pixels. Corners 0 and 1 are
      // placed at railHeight and corners 2 and 3 at z 0, with texture corners (0,0), (bearing,0),
      // (bearing,tileH) and (0,tileH). A null result draws no quads.
      int[] specials = f2.collectSpecialTiles(0, (int[])null, 0, -1);
      if(specials != null) {
         for(int idx = 0; idx < specials.length; idx += 8) {
            int qy0 = 4358144 + (int)((long)(specials[idx + 1] << 14) * (long)Display2.PIXEL_SCALE + 8192L >> 14);
            int qx0 = -6553600 + (int)((long)(specials[idx] << 14) * (long)Display2.PIXEL_SCALE + 8192L >> 14);
            int qy1 = 4358144 + (int)((long)(specials[idx + 3] << 14) * (long)Display2.PIXEL_SCALE + 8192L >> 14);
            int qx1 = -6553600 + (int)((long)(specials[idx + 2] << 14) * (long)Display2.PIXEL_SCALE + 8192L >> 14);
            int qy2 = 4358144 + (int)((long)(specials[idx + 5] << 14) * (long)Display2.PIXEL_SCALE + 8192L >> 14);
            int qx2 = -6553600 + (int)((long)(specials[idx + 4] << 14) * (long)Display2.PIXEL_SCALE + 8192L >> 14);
            int qy3 = 4358144 + (int)((long)(specials[idx + 7] << 14) * (long)Display2.PIXEL_SCALE + 8192L >> 14);
            int qx3 = -6553600 + (int)((long)(specials[idx + 6] << 14) * (long)Display2.PIXEL_SCALE + 8192L >> 14);
            this.shadeTriangle(this.terrainMesh, frame, qy0, qx0, GameData.railHeight, 0, 0, qy1, qx1, GameData.railHeight, bearing, 0, qy2, qx2, 0, bearing, tileH);
            this.shadeTriangle(this.terrainMesh, frame, qy0, qx0, GameData.railHeight, 0, 0, qy3, qx3, 0, 0, tileH, qy2, qx2, 0, bearing, tileH);
         }
      }

   }

   /**
    * Draws the balls for one call. Each high-detail pass walks Engine.firstBall through owner2 and
    * stops at the first unit whose layer is above 15. The passes run in order: destroyed balls
    * with positive z, destroyed balls with z ≤ 0, shadows of live balls, live grounded balls with
    * trails, markers, and finally balls with a running timer.
    */
   public final void render(h g) {
      if(this.highDetail) {
         // While destroyed balls with positive z are drawn, sprite 1 is switched to the table's
         // cloth frame layer; it is restored after the loop.
         int savedLayer = Engine.sprites[1].getCurrentLayer();
         Engine.sprites[1].setCurrentLayer(GameData.clothFrames[Engine.tableType]);

         Unit u;
         for(u = Engine.firstBall; u != null && u.layer <= 15; u = u.owner2) {
            // Each ball is shaded with drawLitSprite, then the cloth and table frames are redrawn
            // clipped to its rectangle so they cover it, and the clip goes back to the full
            // 800×480 screen.
            if(u.destroyed && !u.dying && u.cooldown > 0) {
               this.projectSprite(u);
               u.spriteState = this.screenX;
               u.screenY = this.screenY;
               u.spare = this.projectedSize;
               this.drawLitSprite(g, u);
               // Engine.ballRects[u.layer] was just filled by drawLitSprite in high-detail mode,
               // so this clip matches the ball's rectangle.
               int[] buf = Engine.ballRects[u.layer];
               Engine.setClip(g, buf[0], buf[1], buf[2], buf[3]);
               Engine.sprites[1].drawSprite(g, 2, Engine.layoutValue(5, 3, 2), Engine.layoutValue(5, 3, 3), 0, 0, 0);
               Engine.sprites[GameData.tableSprites[Engine.tableType]].drawSprite(g, 0, Engine.layoutValue(5, 3, 2), Engine.layoutValue(5, 3, 3), 0, 0, 0);
               Engine.setClip(g, 0, 0, 800, 480);
            }
         }

         Engine.sprites[1].setCurrentLayer(savedLayer);

         for(u = Engine.firstBall; u != null && u.layer <= 15; u = u.owner2) {
            // Destroyed balls at z ≤ 0 are drawn as plain sprites, with only the table frame
            // redrawn over them.
            if(u.destroyed && !u.dying && u.cooldown <= 0) {
               this.projectSprite(u);
               u.spriteState = this.screenX;
               u.screenY = this.screenY;
               u.spare = this.projectedSize;
               this.drawSprite(g, u);
               int[] buf = Engine.ballRects[u.layer];
               Engine.setClip(g, buf[0], buf[1], buf[2], buf[3]);
               Engine.sprites[GameData.tableSprites[Engine.tableType]].drawSprite(g, 0, Engine.layoutValue(5, 3, 2), Engine.layoutValue(5, 3, 3), 0, 0, 0);
               Engine.setClip(g, 0, 0, 800, 480);
            }
         }

         // Each live ball is projected, and its soft shadow is rebuilt if needed and blitted. The
         // balls themselves are drawn in the next pass, so every ball lands over every shadow.
         for(u = Engine.firstBall; u != null && u.layer <= 15; u = u.owner2) {
            if(!u.destroyed) {
               this.projectSprite(u);
               u.spriteState = this.screenX;
               u.screenY = this.screenY;
               u.spare = this.projectedSize;
               SoundBuffer buffer = this.spriteBuffers[u.layer];
               // the soft shadow is rebuilt only when the ball moved
               if(u.renderY != buffer.minA || u.renderX != buffer.minB || u.cooldown != buffer.minC) {
                  // The key compared is renderY, renderX and cooldown. Here minA and minB first
                  // hold the unrounded posX and posY so they can be restored after the rounding
                  // below; at the end they are set to renderY and renderX.
                  buffer.minA = u.posX;
                  buffer.minB = u.posY;
                  buffer.minC = u.cooldown;
                  // The position is rounded to whole Q14 units for the shadow geometry; for
                  // example, 24576 (1.5) becomes 32768.
                  u.posX = u.posX + 8192 >> 14 << 14;
                  u.posY = u.posY + 8192 >> 14 << 14;
                  // (dx, dy, dz) runs from the light to the ball, and dist2 is its squared length
                  // in Q14, held in a long.
                  int dx = u.posX - FixedMath.LIGHT_X;
                  int dy = u.posY - FixedMath.LIGHT_Y;
                  int dz = u.cooldown - -6553600;
                  long dist2 = (long)dx * (long)dx + (long)dy * (long)dy + (long)dz * (long)dz >> 14;
                  // For a sphere of radius r seen from distance d, the circle where light rays
                  // graze it has radius fa = r·√(d²-r²)/d and lies fb = r²/d from the centre
                  // toward the light. For example, d = 5r gives fb = 0.2r and fa ≈ 0.98r.
                  int tangent = Engine.sqrtLong(dist2 - (long)GameData.ballRadiusSquared);
                  int dist = Engine.sqrtLong(dist2);
                  int fa = (int)(((long)((int)((long)tangent * (long)GameData.ballRadius + 8192L >> 14)) << 14 << 1) / (long)dist + 1L) >> 1;
                  int fb = (int)(((long)GameData.ballRadiusSquared << 14 << 1) / (long)dist + 1L) >> 1;
                  // n is the unit direction from the light to the ball. p1 = (-nx·nz, -ny·nz,
                  // nx²+ny²) is perpendicular to it and is normalised when its length is non-zero.
                  int nx = (int)(((long)dx << 14 << 1) / (long)dist + 1L) >> 1;
                  int ny = (int)(((long)dy << 14 << 1) / (long)dist + 1L) >> 1;
                  int nz = (int)(((long)dz << 14 << 1) / (long)dist + 1L) >> 1;
                  int px1 = -((int)((long)nx * (long)nz + 8192L >> 14));
                  int py1 = -((int)((long)ny * (long)nz + 8192L >> 14));
                  int pz1 = (int)((long)nx * (long)nx + 8192L >> 14) + (int)((long)ny * (long)ny + 8192L >> 14);
                  int len = Engine.length(px1, py1, pz1);
                  if(len != 0) {
                     px1 = (int)(((long)px1 << 14 << 1) / (long)len + 1L) >> 1;
                     py1 = (int)(((long)py1 << 14 << 1) / (long)len + 1L) >> 1;
                     pz1 = (int)(((long)pz1 << 14 << 1) / (long)len + 1L) >> 1;
                  }

                  // p2 = (-ny, nx, 0) lies in the horizontal plane and is also perpendicular to n.
                  // When n points straight along z, both its parts are 0 and no normalisation is
                  // tried.
                  int px2 = -ny;
                  int len2 = Engine.length(px2, nx, 0);
                  int py2;
                  if(len2 != 0) {
                     px2 = (int)(((long)px2 << 14 << 1) / (long)len2 + 1L) >> 1;
                     py2 = (int)(((long)nx << 14 << 1) / (long)len2 + 1L) >> 1;
                  } else {
                     py2 = nx;
                  }

                  // o0..o3 are the circle points at +p1, +p2, -p1 and -p2 around the circle
                  // centre. Below, each one is shifted by oz / -400.0 times its x, y offset from
                  // the light, so points with negative z move away from it; oz = -655360 (-40.0)
                  // gives a factor of 0.1.
                  int ox0 = u.posX - (int)((long)fb * (long)nx + 8192L >> 14) + (int)((long)fa * (long)px1 + 8192L >> 14);
                  int oy0 = u.posY - (int)((long)fb * (long)ny + 8192L >> 14) + (int)((long)fa * (long)py1 + 8192L >> 14);
                  int oz0 = u.cooldown - (int)((long)fb * (long)nz + 8192L >> 14) + (int)((long)fa * (long)pz1 + 8192L >> 14);
                  int ox1 = u.posX - (int)((long)fb * (long)nx + 8192L >> 14) + (int)((long)fa * (long)px2 + 8192L >> 14);
                  int oy1 = u.posY - (int)((long)fb * (long)ny + 8192L >> 14) + (int)((long)fa * (long)py2 + 8192L >> 14);
                  int oz1 = u.cooldown - (int)((long)fb * (long)nz + 8192L >> 14) + (int)(0L + 8192L >> 14);
                  int ox2 = u.posX - (int)((long)fb * (long)nx + 8192L >> 14) - (int)((long)fa * (long)px1 + 8192L >> 14);
                  int oy2 = u.posY - (int)((long)fb * (long)ny + 8192L >> 14) - (int)((long)fa * (long)py1 + 8192L >> 14);
                  int oz2 = u.cooldown - (int)((long)fb * (long)nz + 8192L >> 14) - (int)((long)fa * (long)pz1 + 8192L >> 14);
                  int ox3 = u.posX - (int)((long)fb * (long)nx + 8192L >> 14) - (int)((long)fa * (long)px2 + 8192L >> 14);
                  int oy3 = u.posY - (int)((long)fb * (long)ny + 8192L >> 14) - (int)((long)fa * (long)py2 + 8192L >> 14);
                  int oz3 = u.cooldown - (int)((long)fb * (long)nz + 8192L >> 14) - (int)(0L + 8192L >> 14);
                  // corners projected from the light onto the table plane
                  int gx0 = ox0 + (int)((long)((int)(((long)oz0 << 14 << 1) / -6553600L + 1L) >> 1) * (long)(ox0 - FixedMath.LIGHT_X) + 8192L >> 14);
                  int gy0 = oy0 + (int)((long)((int)(((long)oz0 << 14 << 1) / -6553600L + 1L) >> 1) * (long)(oy0 - FixedMath.LIGHT_Y) + 8192L >> 14);
                  int gx1 = ox1 + (int)((long)((int)(((long)oz1 << 14 << 1) / -6553600L + 1L) >> 1) * (long)(ox1 - FixedMath.LIGHT_X) + 8192L >> 14);
                  int gy1 = oy1 + (int)((long)((int)(((long)oz1 << 14 << 1) / -6553600L + 1L) >> 1) * (long)(oy1 - FixedMath.LIGHT_Y) + 8192L >> 14);
                  int gx2 = ox2 + (int)((long)((int)(((long)oz2 << 14 << 1) / -6553600L + 1L) >> 1) * (long)(ox2 - FixedMath.LIGHT_X) + 8192L >> 14);
                  int gy2 = oy2 + (int)((long)(oy2 - FixedMath.LIGHT_Y) * (long)((int)(((long)oz2 << 14 << 1) / -6553600L + 1L) >> 1) + 8192L >> 14);
                  int gx3 = ox3 + (int)((long)((int)(((long)oz3 << 14 << 1) / -6553600L + 1L) >> 1) * (long)(ox3 - FixedMath.LIGHT_X) + 8192L >> 14);
                  int gy3 = oy3 + (int)((long)((int)(((long)oz3 << 14 << 1) / -6553600L + 1L) >> 1) * (long)(oy3 - FixedMath.LIGHT_Y) + 8192L >> 14);
                  // The shifted corners go through the same top-down mapping as projectPoint.
                  int sx0 = 800 - (((int)(((long)-gy0 << 14) + 8192L >> 14) + 8192 >> 14) - Engine.scrollX);
                  int sy0 = ((int)(((long)gx0 << 14) + 8192L >> 14) + 8192 >> 14) - 83;
                  int sx1 = 800 - (((int)(((long)-gy1 << 14) + 8192L >> 14) + 8192 >> 14) - Engine.scrollX);
                  int sy1 = ((int)(((long)gx1 << 14) + 8192L >> 14) + 8192 >> 14) - 83;
                  int sx2 = 800 - (((int)(((long)-gy2 << 14) + 8192L >> 14) + 8192 >> 14) - Engine.scrollX);
                  int sy2 = ((int)(((long)gx2 << 14) + 8192L >> 14) + 8192 >> 14) - 83;
                  int sx3 = 800 - (((int)(((long)-gy3 << 14) + 8192L >> 14) + 8192 >> 14) - Engine.scrollX);
                  int sy3 = ((int)(((long)gx3 << 14) + 8192L >> 14) + 8192 >> 14) - 83;
                  // The box spans the four screen corners plus 3 pixels on each side; sx0 and sy0
                  // are reused to hold the maxima.
                  int minSX = sx0 < sx1?sx0:sx1;
                  if(minSX >= sx2) {
                     minSX = sx2;
                  }

                  if(minSX >= sx3) {
                     minSX = sx3;
                  }

                  minSX -= 3;
                  if(sx0 <= sx1) {
                     sx0 = sx1;
                  }

                  if(sx0 <= sx2) {
                     sx0 = sx2;
                  }

                  if(sx0 <= sx3) {
                     sx0 = sx3;
                  }

                  int maxSX = sx0 + 3;
                  int minSY = sy0 < sy1?sy0:sy1;
                  if(minSY >= sy2) {
                     minSY = sy2;
                  }

                  if(minSY >= sy3) {
                     minSY = sy3;
                  }

                  minSY -= 3;
                  if(sy0 <= sy1) {
                     sy0 = sy1;
                  }

                  if(sy0 <= sy2) {
                     sy0 = sy2;
                  }

                  if(sy0 <= sy3) {
                     sy0 = sy3;
                  }

                  sy0 += 3;
                  // rateE and rateF are the box's top-left corner and rateG × rateH its size.
                  // drawTile reads them for the dirty rectangle and the blit below reads them too,
                  // so samples must hold at least rateG·rateH ints.
                  buffer.rateG = maxSX - minSX;
                  buffer.rateH = sy0 - minSY;
                  buffer.rateE = minSX;
                  buffer.rateF = minSY;
                  // lenA and lenB are half the distances between opposite corners, the ellipse's
                  // two semi-axes in Q14 world units. The shift pair around the halving leaves the
                  // value unchanged.
                  int lenA = (int)(((long)(Engine.length2(gx0 - gx2, gy0 - gy2) / 2) << 14) + 8192L >> 14);
                  int lenB = (int)(((long)(Engine.length2(gx1 - gx3, gy1 - gy3) / 2) << 14) + 8192L >> 14);
                  if(lenA != 0 && lenB != 0) {
                     int invA = (int)(536870912L / (long)lenA + 1L) >> 1;
                     int invB = (int)(536870912L / (long)lenB + 1L) >> 1;
                     int kLen = Engine.length2(dx, dy);
                     int cosA = 16384;
                     int sinA = 0;
                     // The ellipse is rotated by the ball's XY direction from the light. When dx
                     // and dy are both zero, it stays axis-aligned.
                     if(dx != 0 || dy != 0) {
                        cosA = (int)(((long)dx << 14 << 1) / (long)kLen + 1L) >> 1;
                        sinA = (int)(((long)dy << 14 << 1) / (long)kLen + 1L) >> 1;
                     }

                     int negSin = -sinA;
                     // rowA and rowB are the pixel's offset from the box centre, rotated by the
                     // light angle, in pixels times Q14. One pixel right adds (sinA, cosA); one
                     // row down, after the row's steps are undone, adds (cosA, -sinA).
                     int rowA = -buffer.rateG * sinA / 2 - buffer.rateH * cosA / 2;
                     int rowB = -buffer.rateG * cosA / 2 - buffer.rateH * negSin / 2;
                     long sA2 = (long)invA * (long)invA;
                     long sB2 = (long)invB * (long)invB;

                     for(int yy = 0; yy < buffer.rateH; ++yy) {
                        int rowEnd2 = (yy + 1) * buffer.rateG;

                        for(int xx = buffer.rateG * yy; xx < rowEnd2; ++xx) {
                           int[] samples = buffer.samples;
                           // dens = 2·(a²+b²) - 1.5 in Q14, where a = rowA/lenA and b = rowB/lenB;
                           // the >> 41 brings four Q14 factors down to twice Q14. Alpha = (16383 -
                           // dens)·128, rounded, so it is 128 wherever a²+b² ≤ 0.75 and falls to 0
                           // at about 1.25; the colour bytes stay 0.
                           int dens = (int)((long)rowA * sA2 * (long)rowA + (long)rowB * sB2 * (long)rowB >> 41) - 24576;
                           if(dens < 0) {
                              dens = 0;
                           } else if(dens > 16383) {
                              dens = 16383;
                           }

                           samples[xx] = (16383 - dens << 7) + 8192 >> 14 << 24;
                           rowA += sinA;
                           rowB += cosA;
                        }

                        rowA += cosA - buffer.rateG * sinA;
                        rowB = negSin - buffer.rateG * cosA + rowB;
                     }

                     // The unrounded position goes back into u, and the key for the next
                     // comparison is stored.
                     u.posX = buffer.minA;
                     u.posY = buffer.minB;
                     buffer.minA = u.renderY;
                     buffer.minB = u.renderX;
                  } else {
                     // A zero semi-axis leaves the whole shadow box transparent.
                     for(int yy = 0; yy < buffer.rateH; ++yy) {
                        for(int xx = 0; xx < buffer.rateG; ++xx) {
                           buffer.samples[buffer.rateG * yy + xx] = 0;
                        }
                     }

                     u.posX = buffer.minA;
                     u.posY = buffer.minB;
                     buffer.minA = u.renderY;
                     buffer.minB = u.renderX;
                  }
               }

               // The shadow is blitted onto Engine.screenGraphics on every call, whether it was
               // rebuilt or reused.
               SoundBuffer buffer2 = this.spriteBuffers[u.layer];
               Engine.drawRgb(Engine.screenGraphics, buffer2.samples, 0, buffer2.rateG, buffer2.rateE, buffer2.rateF, buffer2.rateG, buffer2.rateH, true, true, 0, -1, true);
            }
         }

         // Live balls with no running timer are drawn, then the table frame is redrawn clipped to
         // each ball's rectangle.
         for(u = Engine.firstBall; u != null && u.layer <= 15; u = u.owner2) {
            if(!u.destroyed && u.timer <= 0) {
               this.drawSprite(g, u);
               // motion trail for fast balls
               if(u.speed > 819200 && Engine.motionBlur) {
                  // The trail appears when speed exceeds 819200 (50.0). The tail point lies back
                  // from posX and posY by speed·velocity·2731/16384, about one sixth; size is the
                  // tile size and half is half the Q14 diameter.
                  int size = (u.spare + 8192 >> 14) + 1;
                  int half = u.spare / 2;
                  int bx = u.posX;
                  int vx = u.velocity[0];
                  int tailX = bx - (int)((long)((int)((long)u.speed * (long)vx + 8192L >> 14)) * 2731L + 8192L >> 14);
                  int by = u.posY;
                  int vy = u.velocity[1];
                  int tailY = by - (int)((long)((int)((long)u.speed * (long)vy + 8192L >> 14)) * 2731L + 8192L >> 14);
                  // Ball and tail positions in Q14 screen pixels; the box around both is padded by
                  // half on every side.
                  int sX0 = 800 - (((int)(((long)-u.posY << 14) + 8192L >> 14) + 8192 >> 14) - Engine.scrollX) << 14;
                  int sY0 = ((int)(((long)u.posX << 14) + 8192L >> 14) + 8192 >> 14) - 83 << 14;
                  int sX1 = 800 - (((int)(((long)-tailY << 14) + 8192L >> 14) + 8192 >> 14) - Engine.scrollX) << 14;
                  int sY1 = ((int)(((long)tailX << 14) + 8192L >> 14) + 8192 >> 14) - 83 << 14;
                  int minX = (sX0 < sX1?sX0:sX1) - half + 8192 >> 14;
                  int minY = (sY0 < sY1?sY0:sY1) - half + 8192 >> 14;
                  int maxX = (sX0 > sX1?sX0:sX1) + half + 8192 >> 14;
                  int maxY = (sY0 > sY1?sY0:sY1) + half + 8192 >> 14;
                  int[] shadow = SpriteRenderer.getScratchBuffer((int[])null);
                  // (ux3, uy3) is the unit screen direction from the ball to the tail, and nyN =
                  // -uy3 is the x part of its normal. along and across are the top-left pixel's
                  // offsets from the ball centre along and across that direction, stepped per
                  // pixel and per row.
                  int dxs = sX1 - sX0;
                  int dys = sY1 - sY0;
                  int len = Engine.length2(dxs, dys);
                  int invL = (int)(536870912L / (long)len + 1L) >> 1;
                  int ux3 = (int)((long)dxs * (long)invL + 8192L >> 14);
                  int uy3 = (int)((long)dys * (long)invL + 8192L >> 14);
                  int nyN = -uy3;
                  int spanW = maxX - minX;
                  int spanH = maxY - minY;
                  int along = (minY - (sY0 + 8192 >> 14)) * uy3 + (minX - (sX0 + 8192 >> 14)) * ux3;
                  sY0 += 8192;
                  int across = (minX - (sX0 + 8192 >> 14)) * nyN + (minY - (sY0 >> 14)) * ux3;
                  int[] src = Engine.ballPixels[u.layer];
                  int hs = size >> 1;
                  int srcBase = hs * (size + 1);
                  int r2 = (int)((long)half * (long)half + 8192L >> 14);

                  for(int yy = 0; yy < spanH; ++yy) {
                     int xx = 0;
                     int outIdx = spanW * yy;

                     while(xx < spanW) {
                        // Only pixels within half of the centre line are candidates. depthV =
                        // along + half - √(half² - across²), so on the centre line (across 0) it
                        // equals along.
                        if((across < 0?-across:across) < half) {
                           int depthV = along + half - Engine.sqrt(r2 - (int)((long)across * (long)across + 8192L >> 14));
                           // Pixels with along > 0 and depthV < len form the trail. Alpha =
                           // round(95·(1 - depthV/len)), since 1556480 is 95·16384; depthV = len/2
                           // gives 48.
                           if(along > 0 && depthV < len) {
                              // Both texture offsets come from across alone, clamped to -hs..hs-1,
                              // so pixels at the same across distance copy the same ball pixel
                              // along the trail. srcBase is the buffer index of the tile centre
                              // (hs, hs).
                              int t = (int)((long)across * (long)nyN + 8192L >> 14) + 8192 >> 14;
                              int lo = -hs;
                              int hi = hs - 1;
                              int tu = t < lo?lo:(t > hi?hi:t);
                              int tv = (int)((long)across * (long)ux3 + 8192L >> 14) + 8192 >> 14;
                              if(tv >= lo) {
                                 if(tv > hi) {
                                    lo = hi;
                                 } else {
                                    lo = tv;
                                 }
                              }

                              // The trail pixel keeps the low 24 colour bits of the ball pixel and
                              // takes the fading alpha in its top byte.
                              shadow[outIdx] = (src[lo * size + (srcBase + tu)] & 16777215) + (1556480 - (int)((long)depthV * (long)invL + 8192L >> 14) * 95 + 8192 >> 14 << 24);
                           } else {
                              shadow[outIdx] = 0;
                           }
                        } else {
                           shadow[outIdx] = 0;
                        }

                        across += nyN;
                        ++xx;
                        ++outIdx;
                        along += ux3;
                     }

                     along += uy3 - spanW * ux3;
                     across += ux3 - spanW * nyN;
                  }

                  // The trail rectangle is merged into the ball's dirty rectangle.
                  Engine.drawRgb(Engine.screenGraphics, shadow, 0, spanW, minX, minY, spanW, spanH, true, true, 0, -1, true);
                  Engine.unionRect(Engine.ballRects[u.layer + 0], minX, minY, spanW, spanH);
               }

               int[] buf = Engine.ballRects[u.layer];
               Engine.setClip(g, buf[0], buf[1], buf[2], buf[3]);
               Engine.sprites[GameData.tableSprites[Engine.tableType]].drawSprite(g, 0, Engine.layoutValue(5, 3, 2), Engine.layoutValue(5, 3, 3), 0, 0, 0);
               Engine.setClip(g, 0, 0, 800, 480);
            }
         }

         // Markers are the layer-27 units at the head of Unit.unitList2, placed with the top-down
         // mapping and no 3D projection.
         for(Unit marker = Unit.unitList2; marker != null && marker.layer == 27; marker = marker.next) {
            int ex = (marker.posY + 8192 >> 14) + 800 + Engine.scrollX;
            int ey = (marker.posX + 8192 >> 14) - 83;
            Engine.markerSprite.drawSprite(g, 0, ex, ey, 0, 0, 0);
         }

         // Balls with a running timer are drawn last, over everything else.
         for(u = Engine.firstBall; u != null && u.layer <= 15; u = u.owner2) {
            if(!u.destroyed && u.timer > 0) {
               this.drawSprite(g, u);
            }
         }

         Engine.finishBallPass();
      } else {
         // Perspective path: Engine.viewSide moves the viewport to x 690 or 10, and the Q14 centre
         // is recomputed to match.
         if(Engine.viewSide == 1) {
            this.viewX0 = 690;
            this.centerX = this.viewX0 + this.viewWidth / 2 << 14;
         } else {
            this.viewX0 = 10;
            this.centerX = this.viewX0 + this.viewWidth / 2 << 14;
         }

         // Engine.clipping is saved and forced false while drawing; layout 37 or 39 is applied
         // now, and 38 or 40 at the end.
         boolean savedClipping = Engine.clipping;
         Engine.clipping = false;
         if(Engine.viewSide == 0) {
            Engine.applyLayout(37);
         } else {
            Engine.applyLayout(39);
         }

         Engine.setClip(g, this.viewX0, this.viewY0, this.viewWidth, this.viewHeight);

         int i;
         // sortedBalls is cleared so that the first null marks the end of this call's list.
         for(i = 0; i < Engine.sortedBalls.length; ++i) {
            Engine.sortedBalls[i] = null;
         }

         for(Unit ball = Engine.firstBall; ball != null && ball.layer <= 15; ball = ball.owner2) {
            if(!ball.dying) {
               this.projectSprite(ball);
               if(this.projectedSize > 0) {
                  // Visibility test: the ball's box, built from half sizes hx and hy, must overlap
                  // the viewport.
                  int hx = (this.projectedSize + 8192 >> 14) / 2;
                  int hy = ((this.projectedSize + 8192 >> 14) + 1) / 2;
                  if(this.screenX + hx >= this.viewX0 && hx + this.screenY >= this.viewY0 && this.screenX - hy <= this.viewX0 + this.viewWidth && this.screenY - hy <= this.viewY0 + this.viewHeight) {
                     ball.spriteState = this.screenX;
                     ball.screenY = this.screenY;
                     ball.spare = this.projectedSize;

                     // Insertion sort by ascending projected size; a tie goes after the existing
                     // equal entries. When the array is full, an insertion in the middle pushes
                     // the last entry out, and a ball at least as large as every entry is dropped.
                     for(int k = 0; k < Engine.sortedBalls.length; ++k) {
                        if(Engine.sortedBalls[k] == null) {
                           Engine.sortedBalls[k] = ball;
                           break;
                        }

                        if(Engine.sortedBalls[k].spare > ball.spare) {
                           for(int m = Engine.sortedBalls.length - 1; m > k; --m) {
                              Engine.sortedBalls[m] = Engine.sortedBalls[m - 1];
                           }

                           Engine.sortedBalls[k] = ball;
                           break;
                        }
                     }
                  }
               }
            }
         }

         // Destroyed balls that are not killed are drawn before the terrain mesh, which is blitted
         // over them.
         for(i = 0; i < Engine.sortedBalls.length && Engine.sortedBalls[i] != null; ++i) {
            if(Engine.sortedBalls[i].destroyed && !Engine.sortedBalls[i].killed) {
               this.drawLitSprite(g, Engine.sortedBalls[i]);
            }
         }

         // The terrain mesh covers the balls drawn so far; killed destroyed balls and live balls
         // are drawn after it.
         Engine.drawRgb(Engine.screenGraphics, this.terrainMesh, 0, this.viewWidth, this.viewX0, this.viewY0, this.viewWidth, this.viewHeight, true, true, 0, -1, true);

         for(i = 0; i < Engine.sortedBalls.length && Engine.sortedBalls[i] != null; ++i) {
            if(Engine.sortedBalls[i].destroyed) {
               if(Engine.sortedBalls[i].killed) {
                  this.drawLitSprite(g, Engine.sortedBalls[i]);
               }
            } else {
               this.drawSprite(g, Engine.sortedBalls[i]);
            }
         }

         // The overlay mesh is blitted over every ball, and the clip is reset to the full screen.
         Engine.drawRgb(Engine.screenGraphics, this.overlayMesh, 0, this.viewWidth, this.viewX0, this.viewY0, this.viewWidth, this.viewHeight, true, true, 0, -1, true);
         Engine.setClip(Engine.screenGraphics, 0, 0, 800, 480);
         if(Engine.viewSide == 0) {
            Engine.applyLayout(38);
         } else {
            Engine.applyLayout(40);
         }

         Engine.clipping = savedClipping;
      }

   }

   /**
    * Draws a ball tile centred at screen (x, y) without a unit. The world position is rebuilt from
    * the screen point through PIXEL_SCALE; for size 31 the world x is offset by 7864320 (480.0),
    * and z is -ballRadius. The boolean is not read.
    */
   public final void drawAt(h g, int x, int y, int size, int slot, int tileIndex, Quaternion rotation, boolean flag) {
      int half = size >> 1;
      int wx = (int)((long)(y + 83 << 14) * (long)Display2.PIXEL_SCALE + 8192L >> 14);
      int scale = Display2.PIXEL_SCALE;
      this.drawTile(g, x - half, y - half, size, slot, tileIndex, rotation, size == 31?wx + 7864320:wx, (int)((long)(x - 800 - Engine.scrollX << 14) * (long)scale + 8192L >> 14), -GameData.ballRadius);
      // Outside a full redraw, the dirty flag that drawTile set in high-detail mode is cleared
      // again.
      if(!Engine.fullRedraw) {
         Engine.ballRects[slot + 0][4] = 0;
      }

   }

   /**
    * Draws u at a given screen point and size. spriteState, screenY and spare are overwritten and
    * kept; spare holds screenScale as Q14, so drawSprite's size equals screenScale.
    */
   public final void drawObject(h g, Unit u, int screenX, int screenY, int screenScale, boolean flag) {
      u.spriteState = screenX;
      u.screenY = screenY;
      u.spare = screenScale << 14;
      int oldPosX = u.posX;
      int oldPosY = u.posY;
      // posX and posY are temporarily replaced with world values rebuilt from the screen point for
      // the lighting, then restored after drawSprite.
      u.posX = (int)((long)(screenY + 83 << 14) * (long)Display2.PIXEL_SCALE + 8192L >> 14);
      int scale = Display2.PIXEL_SCALE;
      u.posY = (int)((long)(screenX - 800 - Engine.scrollX << 14) * (long)scale + 8192L >> 14);
      Quaternion rotation = u.body;
      this.drawSprite(g, u);
      u.posX = oldPosX;
      u.posY = oldPosY;
      if(!Engine.fullRedraw) {
         Engine.ballRects[u.layer + 0][4] = 0;
      }

   }

   /**
    * Builds overlayMesh the same way as buildTerrainMesh, but from the table sprite's frame 0,
    * with the image cached in Engine.railPixels.
    */
   public final void buildOverlayMesh() {
      SpriteRenderer f1 = Engine.sprites[GameData.tableSprites[Engine.tableType]];
      int[] bounds = new int[4];
      f1.drawFrame(bounds, 0, 0, 0, 0, false);
      int worldY0 = bounds[1] << 14;
      int screenY0 = 4358144 + (int)((long)Display2.PIXEL_SCALE * (long)worldY0 + 8192L >> 14);
      int worldX0 = bounds[0] << 14;
      int screenX0 = -6553600 + (int)((long)Display2.PIXEL_SCALE * (long)worldX0 + 8192L >> 14);
      int worldY1 = bounds[3] << 14;
      int screenY1 = 4358144 + (int)((long)Display2.PIXEL_SCALE * (long)worldY1 + 8192L >> 14);
      int worldX1 = bounds[2] << 14;
      int screenX1 = -6553600 + (int)((long)Display2.PIXEL_SCALE * (long)worldX1 + 8192L >> 14);
      int spanX = bounds[2] - bounds[0];
      int spanY = bounds[3] - bounds[1];
      // Engine.railPixels is rendered and prepared only while it is null.
      if(Engine.railPixels == null) {
         Engine.railPixels = f1.renderFrameToBuffer(0, 0, (int[])null, 2, 0);
         Engine.prepareTexture(Engine.railPixels, spanX, spanY);
      }

      int[] tile = Engine.railPixels;
      this.overlayMesh = new int[this.viewWidth * this.viewHeight];
      // Both triangles lie at railHeight, so the overlay is a flat rectangle at that height, with
      // uv corners laid out as in buildTerrainMesh.
      this.shadeTriangle(this.overlayMesh, tile, screenY0, screenX0, GameData.railHeight, 0, 0, screenY0, screenX1, GameData.railHeight, spanX, 0, screenY1, screenX0, GameData.railHeight, 0, spanY);
      this.shadeTriangle(this.overlayMesh, tile, screenY1, screenX1, GameData.railHeight, spanX, spanY, screenY0, screenX1, GameData.railHeight, spanX, 0, screenY1, screenX0, GameData.railHeight, 0, spanY);
   }
}
