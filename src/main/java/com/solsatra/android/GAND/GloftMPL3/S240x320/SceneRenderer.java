/*
 * Renders the playfield in software using 14-bit fixed-point math, in one of two modes that the
 * constructor picks once: orthographic when fieldOfView is 0, perspective otherwise. projectPoint
 * and projectActor leave their results in the shared fields screenX, screenY, screenScale and
 * depth, and callers copy those fields out before the next projection overwrites them. drawTile
 * lights and textures a small tile pixel by pixel and then blits it, while drawTriangle fills
 * perspective-correct textured triangles into a buffer the size of the view. In perspective mode
 * render blits groundPixels and shadowPixels, so buildFrontBuffer and buildShadowBuffer must fill
 * them first; units come from GameEngine.firstUnit, linked through parent.
 */
package com.solsatra.android.GAND.GloftMPL3.S240x320;

import com.solsatra.android.wrapper.AndroidWrapper;
import java.io.InputStream;

// Fixed-point values use 14 fractional bits (16384 == 1.0).
final class SceneRenderer implements ColorConstants, MiscConstants {
   /**
    * Row-major buffer of viewWidth * viewHeight pixels that buildFrontBuffer rebuilds on each
    * call; render blits it in perspective mode beneath the units that are not behind it.
    */
   private int[] groundPixels;
   /**
    * Buffer of the same size that buildShadowBuffer fills; render blits it last, over the ground
    * and every unit.
    */
   private int[] shadowPixels;
   private int viewX;
   private int viewY;
   private int viewWidth;
   private int viewHeight;
   /**
    * Centre of the view rectangle shifted left by 14 bits, so it can be added to projected
    * coordinates before they are rounded to pixels.
    */
   private int centerOffsetX;
   private int centerOffsetY;
   /**
    * Output fields written by projectPoint and projectActor; each projection overwrites them, so a
    * caller must copy them before it projects again.
    */
   private int screenX;
   private int screenY;
   /**
    * Projected on-screen size in fixed point; drawActor rounds it to whole pixels, and render
    * treats 0 as a unit that is not visible.
    */
   private int screenScale;
   /**
    * Projective divisor from the last projectPoint call; drawTriangle takes its reciprocal to
    * interpolate texture coordinates with perspective correction.
    */
   private int depth;
   /**
    * Eye position in world units; projections subtract it, and drawTile measures the eye direction
    * from it.
    */
   private int originX;
   private int originY;
   public int originZ;
   /**
    * Rows 0 and 1 give the screen axes of a point relative to the eye, and row 2 gives its depth
    * axis.
    */
   private Matrix3 viewMatrix;
   /**
    * Built from 2x2 cofactors of viewMatrix, with each product rounded on its own; the perspective
    * shading loops in drawTile use it to rotate vertex normals.
    */
   public Matrix3 lightMatrix;
   /**
    * Fixed base rotation multiplied by the rescaled constructor rotation; drawTile puts it after
    * each tile rotation when it builds the texture-lookup matrix.
    */
   private Quaternion viewTransform;
   private boolean orthographic;
   /**
    * Stays 0 in orthographic mode, because the constructor sets it only when fieldOfView is
    * non-zero.
    */
   private int focalLength;
   /**
    * The third row of viewMatrix scaled by -1/focalLength, so a dot product with a position
    * relative to the eye yields the perspective divisor directly.
    */
   private int biasX;
   private int biasY;
   private int biasZ;
   /**
    * Indexed by tile size minus 2, matching GameEngine.tileVertices; filled only in orthographic
    * mode and read by drawTile's orthographic loops as per-pixel normals.
    */
   private Vector3[][] tileCache;
   /**
    * For each of the 18 tile slots, the left, top and size of the tile last shaded into it;
    * drawTile compares against these to skip reshading an unchanged tile.
    */
   private int[][] cache = new int[18][3];

   public static final InputStream openResource(Class type, String name) {
      // The class argument is ignored; the lookup goes by name alone through AndroidWrapper.
      return AndroidWrapper.openResource(name);
   }

   /**
    * Derives all view state from the eye origin and rotation; a fieldOfView of 0 selects
    * orthographic mode and leaves focalLength and the bias terms at 0.
    */
   public SceneRenderer(int originX, int originY, int originZ, int fieldOfView, Quaternion rotation, int viewX, int viewY, int viewWidth, int viewHeight) {
      // The adjugate below is built from this matrix, so the matrix has to exist before
      // lightMatrix is computed.
      this.viewMatrix = rotation.toMatrix();
      // Adjugate of the view matrix
      this.lightMatrix = new Matrix3(
         (int)((long)this.viewMatrix.m11 * this.viewMatrix.m22 + 8192L >> 14)
            - (int)((long)this.viewMatrix.m12 * this.viewMatrix.m21 + 8192L >> 14),
         (int)((long)this.viewMatrix.m02 * this.viewMatrix.m21 + 8192L >> 14) - (int)((long)this.viewMatrix.m01 * this.viewMatrix.m22 + 8192L >> 14),
         (int)((long)this.viewMatrix.m01 * this.viewMatrix.m12 + 8192L >> 14) - (int)((long)this.viewMatrix.m02 * this.viewMatrix.m11 + 8192L >> 14),
         (int)((long)this.viewMatrix.m12 * this.viewMatrix.m20 + 8192L >> 14) - (int)((long)this.viewMatrix.m10 * this.viewMatrix.m22 + 8192L >> 14),
         (int)((long)this.viewMatrix.m00 * this.viewMatrix.m22 + 8192L >> 14) - (int)((long)this.viewMatrix.m02 * this.viewMatrix.m20 + 8192L >> 14),
         (int)((long)this.viewMatrix.m02 * this.viewMatrix.m10 + 8192L >> 14) - (int)((long)this.viewMatrix.m00 * this.viewMatrix.m12 + 8192L >> 14),
         (int)((long)this.viewMatrix.m10 * this.viewMatrix.m21 + 8192L >> 14) - (int)((long)this.viewMatrix.m11 * this.viewMatrix.m20 + 8192L >> 14),
         (int)((long)this.viewMatrix.m01 * this.viewMatrix.m20 + 8192L >> 14) - (int)((long)this.viewMatrix.m00 * this.viewMatrix.m21 + 8192L >> 14),
         (int)((long)this.viewMatrix.m00 * this.viewMatrix.m11 + 8192L >> 14) - (int)((long)this.viewMatrix.m01 * this.viewMatrix.m10 + 8192L >> 14)
      );
      // Stored raw; projections subtract this origin before they rotate, and the orthographic
      // formulas ignore it except for originZ.
      this.originX = originX;
      this.originY = originY;
      this.originZ = originZ;
      this.viewX = viewX;
      this.viewY = viewY;
      this.viewWidth = viewWidth;
      this.viewHeight = viewHeight;
      // Shifting binds more loosely than addition, so this is (viewWidth / 2 + viewX) << 14; for
      // viewWidth 240 and viewX 4 it is 124 << 14.
      this.centerOffsetX = viewWidth / 2 + viewX << 14;
      this.centerOffsetY = viewHeight / 2 + viewY << 14;
      // In orthographic mode the projection uses fixed scale factors instead of the view matrix.
      if (fieldOfView == 0) {
         this.orthographic = true;
      } else {
         this.orthographic = false;
         // Sine of half the field of view times the shorter side of the view, so the shorter side
         // decides the scale.
         int scaledSine = GameEngine.sin(fieldOfView >> 1) * (viewWidth >= viewHeight ? viewHeight : viewWidth);
         // Shifting left by 15, dividing, adding 1 and shifting right by 1 is a rounded
         // fixed-point division; the final >> 1 halves the result to give the focal length.
         this.focalLength = (int)(((long)scaledSine << 14 << 1) / GameEngine.sin(GameEngine.quarterTurn - (fieldOfView >> 1)) + 1L) >> 1 >> 1;
         // 536870912 is 2^29, so this is a rounded 2^28 / focalLength, the reciprocal in 14-bit
         // fixed point: a focalLength of 32768 (2.0) gives 8192 (0.5).
         int inverseFocal = (int)(536870912L / this.focalLength + 1L) >> 1;
         // Negated third-row entries scaled by 1/focal length; projectPoint and projectActor use
         // their dot product with a position as the projective divisor.
         this.biasX = -((int)((long)this.viewMatrix.m20 * inverseFocal + 8192L >> 14));
         this.biasY = -((int)((long)this.viewMatrix.m21 * inverseFocal + 8192L >> 14));
         this.biasZ = -((int)((long)this.viewMatrix.m22 * inverseFocal + 8192L >> 14));
      }

      // A product of two constant quaternions, used as the base of viewTransform.
      Quaternion baseRotation = Quaternion.multiply(Quaternion.scaledQuaternion(0, 0, 16384, -4096), Quaternion.scaledQuaternion(0, 16384, 0, 8192));
      // Reciprocal of the rotation's squared length in fixed point; a rotation whose components
      // are all zero makes the divisor 0 and throws ArithmeticException.
      int inverseNorm = (int)(
         536870912L
            / (
               (int)((long)rotation.qw * rotation.qw + 8192L >> 14)
                  + (int)((long)rotation.qx * rotation.qx + 8192L >> 14)
                  + (int)((long)rotation.qy * rotation.qy + 8192L >> 14)
                  + (int)((long)rotation.qz * rotation.qz + 8192L >> 14)
            )
            + 1L
      ) >> 1;
      // Scales each component by inverseNorm and negates the ones taken from qw, qx and qy while
      // keeping the one taken from qz.
      rotation = new Quaternion(
         -((int)((long)rotation.qw * inverseNorm + 8192L >> 14)),
         -((int)((long)rotation.qx * inverseNorm + 8192L >> 14)),
         -((int)((long)rotation.qy * inverseNorm + 8192L >> 14)),
         (int)((long)rotation.qz * inverseNorm + 8192L >> 14)
      );
      // Renormalizing removes the length drift that the rounded fixed-point scaling above
      // introduces.
      rotation.normalize();
      this.viewTransform = baseRotation.multiplyBy(rotation);
      GameEngine.length(originX, originY, originZ);
      // The per-size normal cache is needed only by drawTile's orthographic branch, so perspective
      // mode skips building it.
      if (this.orthographic) {
         this.tileCache = new Vector3[GameEngine.tileVertices.length][];

         // Both conditions are already known to be true at this point, so the loop covers indices
         // MIN_TILE_SIZE - 2 through MAX_TILE_SIZE - 2 and leaves the other entries null.
         for (int sizeIndex = this.orthographic ? ColorConstants.MIN_TILE_SIZE - 2 : 0;
            sizeIndex <= (this.orthographic ? ColorConstants.MAX_TILE_SIZE - 2 : GameEngine.tileVertices.length - 1);
            sizeIndex++) {
            Vector3[] normals = new Vector3[GameEngine.tileVertices[sizeIndex].length];

            for (int i = 0; i < normals.length; i++) {
               // One Vector3 per tile vertex, in the same order as tileVertices, so drawTile can
               // read normals[index] alongside vertices[index].
               normals[i] = new Vector3(GameEngine.tileVertices[sizeIndex][i], this);
            }

            this.tileCache[sizeIndex] = normals;
         }

         // Index 12 is tile size 14, which drawTile lets through without the MIN/MAX clamp, so its
         // entry must exist even when 14 falls outside that range.
         if (this.orthographic) {
            Vector3[] normals = new Vector3[GameEngine.tileVertices[12].length];

            for (int i = 0; i < normals.length; i++) {
               normals[i] = new Vector3(GameEngine.tileVertices[12][i], this);
            }

            this.tileCache[12] = normals;
         }

      }
   }

   /**
    * Projects a world point into screenX, screenY and depth; the clip argument has no effect on
    * the result.
    */
   private void projectPoint(int worldX, int worldY, int worldZ, boolean clip) {
      // The orthographic mapping leaves screenScale untouched and sets depth to originZ, so a
      // triangle drawn in this mode gets the same depth at every vertex.
      if (this.orthographic) {
         // Screen X comes from -worldY scaled by 6425/16384, rounded to whole pixels and shifted
         // by scrollOffset; worldY 0 gives 316 + scrollOffset.
         this.screenX = 320 - (((int)(-worldY * 6425L + 8192L >> 14) + 8192 >> 14) - GameEngine.scrollOffset) - 4;
         // Screen Y comes from worldX with the same scaling, so world X runs down the screen.
         this.screenY = (int)(worldX * 6425L + 8192L >> 14) + 8192 >> 14;
         // Net offset of -13 pixels; drawModelAt and placeActor add it back when they map a screen
         // position to world coordinates.
         this.screenY = this.screenY - 41 + 28;
         this.depth = this.originZ;
      } else {
         // Coordinates relative to the eye are needed before rotating by viewMatrix.
         worldX -= this.originX;
         worldY -= this.originY;
         worldZ -= this.originZ;
         int viewSpaceX = (int)((long)this.viewMatrix.m00 * worldX + 8192L >> 14)
            + (int)((long)this.viewMatrix.m01 * worldY + 8192L >> 14)
            + (int)((long)this.viewMatrix.m02 * worldZ + 8192L >> 14);
         int viewSpaceY = (int)((long)this.viewMatrix.m10 * worldX + 8192L >> 14) + (int)((long)this.viewMatrix.m11 * worldY + 8192L >> 14) + (int)((long)this.viewMatrix.m12 * worldZ + 8192L >> 14);
         // Dot product with the bias row, giving the perspective divisor instead of the raw
         // view-space depth.
         int projectedDepth = (int)((long)this.biasX * worldX + 8192L >> 14) + (int)((long)this.biasY * worldY + 8192L >> 14) + (int)((long)this.biasZ * worldZ + 8192L >> 14);
         // A zero divisor would make the reciprocal below divide by zero, so the point goes to (0,
         // 0) with scale 0, and depth keeps its previous value.
         if (projectedDepth == 0) {
            this.screenX = 0;
            this.screenY = 0;
            this.screenScale = 0;
         } else {
            // Rounded fixed-point reciprocal of the divisor, computed as 2^29 / d, plus 1, shifted
            // right by 1.
            int inverseDepth = (int)(536870912L / projectedDepth + 1L) >> 1;
            int projectedX = (int)((long)viewSpaceX * inverseDepth + 8192L >> 14);
            int projectedY = (int)((long)viewSpaceY * inverseDepth + 8192L >> 14);
            // When the divisor is negative, only X is mirrored before the centre offset is added;
            // Y is not.
            this.screenX = (projectedDepth >= 0 ? projectedX : -projectedX) + this.centerOffsetX;
            // Adding 8192 before the shift rounds the fixed-point value to the nearest pixel.
            this.screenX = this.screenX + 8192 >> 14;
            this.screenY = projectedY + this.centerOffsetY;
            this.screenY = this.screenY + 8192 >> 14;
            this.depth = projectedDepth;
         }
      }

   }

   /**
    * Projects a unit into the shared output fields and also updates unit.timer, which acts as the
    * unit's height, so this must run before drawActor for that frame.
    */
   private void projectActor(GameUnit unit) {
      // Uses the same orthographic mapping as projectPoint, plus a size that grows with the unit's
      // height.
      if (this.orthographic) {
         this.screenX = 320 - (((int)(-unit.posY * 6425L + 8192L >> 14) + 8192 >> 14) - GameEngine.scrollOffset) - 4;
         this.screenY = (int)(unit.posX * 6425L + 8192L >> 14) + 8192 >> 14;
         this.screenY = this.screenY - 41 + 28;
         // The base size is 109225 in fixed point, which rounds to 7 pixels.
         this.screenScale = 109225;
         // While waitTime counts down, the height follows a parabola over the wait interval.
         if (unit.waitTime > 0) {
            // Total and elapsed time are converted to fixed point by << 14 >> 10 (times 16);
            // elapsed is clamped at 0 so it never runs past the start of the arc.
            int totalTime = unit.waitInterval * 3 << 14 >> 10;
            int elapsed = totalTime - (unit.waitTime << 14 >> 10);
            if (elapsed <= 0) {
               elapsed = 0;
            }

            // (elapsed^2 - total * elapsed) is 0 at both ends of the arc and negative in between;
            // when elapsed equals totalTime the timer becomes exactly -halfRowStride, the same
            // resting value set below.
            unit.timer = (int)(
                  ((int)((long)elapsed * elapsed + 8192L >> 14) - (int)((long)totalTime * elapsed + 8192L >> 14)) * 2457600L
                     + 8192L
                  >> 14
               )
               - GameTables.halfRowStride;
            // The height is doubled before it is compared against originZ.
            int doubledHeight = unit.timer << 1;
            // Rounded fixed-point ratio originZ / (originZ - 2 * height); a height equal to half
            // of originZ makes the divisor 0 and throws ArithmeticException.
            int heightScale = (int)(((long)this.originZ << 14 << 1) / (this.originZ - doubledHeight) + 1L) >> 1;
            this.screenScale = (int)((long)this.screenScale * heightScale + 8192L >> 14);
            // Any size that rounds to 14 pixels or more is capped at 212992, which is 13 << 14 (13
            // pixels).
            if (this.screenScale + 8192 >> 14 >= 14) {
               this.screenScale = 212992;
            }
         } else if (!unit.disabled) {
            // An enabled unit that is not waiting rests at height -halfRowStride.
            unit.timer = -GameTables.halfRowStride;
         } else {
            // A disabled unit keeps its current timer height but still gets the size scaling.
            int doubledHeight = unit.timer << 1;
            int heightScale = (int)(((long)this.originZ << 14 << 1) / (this.originZ - doubledHeight) + 1L) >> 1;
            this.screenScale = (int)((long)this.screenScale * heightScale + 8192L >> 14);
            if (this.screenScale + 8192 >> 14 >= 14) {
               this.screenScale = 212992;
            }
         }
      } else {
         int relativeX = unit.posX - this.originX;
         int relativeY = unit.posY - this.originY;
         // In perspective mode the unit's timer serves as its world Z.
         int relativeZ = unit.timer - this.originZ;
         if (unit.waitTime > 0) {
            int totalTime = unit.waitInterval * 3 << 14 >> 10;
            int elapsed = totalTime - (unit.waitTime << 14 >> 10);
            if (elapsed <= 0) {
               elapsed = 0;
            }

            unit.timer = (int)(
                     2457600L
                        * (
                           (int)((long)elapsed * elapsed + 8192L >> 14)
                              - (int)((long)elapsed * totalTime + 8192L >> 14)
                        )
                        + 8192L
                     >> 14
                  )
                  - GameTables.halfRowStride;
            // Recomputed because the timer has just changed, and the rotation below must use the
            // new height.
            relativeZ = unit.timer - this.originZ;
         } else if (!unit.disabled) {
            unit.timer = -GameTables.halfRowStride;
         }

         int viewSpaceX = (int)((long)this.viewMatrix.m00 * relativeX + 8192L >> 14) + (int)((long)this.viewMatrix.m01 * relativeY + 8192L >> 14) + (int)((long)this.viewMatrix.m02 * relativeZ + 8192L >> 14);
         int viewSpaceY = (int)((long)this.viewMatrix.m10 * relativeX + 8192L >> 14) + (int)((long)this.viewMatrix.m11 * relativeY + 8192L >> 14) + (int)((long)this.viewMatrix.m12 * relativeZ + 8192L >> 14);
         int viewSpaceZ = (int)((long)this.viewMatrix.m20 * relativeX + 8192L >> 14) + (int)((long)this.viewMatrix.m21 * relativeY + 8192L >> 14) + (int)((long)this.viewMatrix.m22 * relativeZ + 8192L >> 14);
         // Sum of the X and Y bias terms; the Z term is added next to give the same divisor that
         // projectPoint computes.
         int planarDepth = (int)((long)this.biasX * relativeX + 8192L >> 14) + (int)((long)this.biasY * relativeY + 8192L >> 14);
         int projectedDepth = (int)((long)this.biasZ * relativeZ + 8192L >> 14) + planarDepth;
         // A divisor of 0 or less means the unit is not in front of the eye; only screenScale is
         // cleared, so screenX and screenY keep stale values and callers must check the scale
         // first.
         if (projectedDepth <= 0) {
            this.screenScale = 0;
         } else {
            int inverseDepth = (int)(536870912L / projectedDepth + 1L) >> 1;
            this.screenX = (int)((long)viewSpaceX * inverseDepth + 8192L >> 14);
            this.screenX = this.screenX + this.centerOffsetX + 8192 >> 14;
            this.screenY = (int)((long)viewSpaceY * inverseDepth + 8192L >> 14);
            this.screenY = this.screenY + this.centerOffsetY + 8192 >> 14;
            // Since the bias row is viewMatrix row 2 times -1/focalLength, a positive divisor
            // means viewSpaceZ is negative, so -focalLength / viewSpaceZ is positive; the rounded
            // quotient is multiplied by 17.
            this.screenScale = ((int)(((long)-this.focalLength << 14 << 1) / viewSpaceZ + 1L) >> 1) * 17;
         }
      }

   }

   /**
    * render stores the projected screen position in healthPoints and maxHealth and the fixed-point
    * size in resourceCount before calling this.
    */
   private void drawActor(javax.microedition.c.h g, GameUnit unit) {
      // Rounds the fixed-point size to whole pixels; half centres the tile on the stored screen
      // point.
      int size = unit.resourceCount + 8192 >> 14;
      int half = size >> 1;
      // A disabled unit is drawn one pixel larger; unit.kind picks the cache slot and unit.scale
      // picks the shade table.
      this.drawTile(g, unit.healthPoints - half, unit.maxHealth - half, unit.disabled ? size + 1 : size, unit.kind, unit.scale, unit.model, unit.posX, unit.posY, unit.timer);
   }

   // Shades a tile pixel by pixel; in orthographic mode each slot keeps its last result.
   private void drawTile(
      javax.microedition.c.h g,
      int tileX,
      int tileY,
      int size,
      int slot,
      int shade,
      Quaternion rotation,
      int worldX,
      int worldY,
      int worldZ
   ) {
      // The tile's buffer origin sits one pixel above and to the left of the requested position.
      int left = tileX - 1;
      int top = tileY - 1;
      int[] pixels;
      // In orthographic mode each slot owns a persistent buffer, so an unchanged tile can be
      // blitted again without reshading; perspective mode reshades into the shared tileBuffer
      // every time.
      if (this.orthographic) {
         // Allocated lazily on first use; slot 17 is given 196 entries, enough for a 14 x 14 tile.
         if (GameEngine.tileCaches == null) {
            GameEngine.tileCaches = new int[18][ColorConstants.MAX_TILE_SIZE * ColorConstants.MAX_TILE_SIZE];
            GameEngine.tileCaches[17] = new int[196];
            // Starting the cached shades at -1 forces the first draw in slots 16 and 17 to
            // reshade, because -1 is never a valid index into shadeTables.
            GameEngine.cachedShades[0] = -1;
            GameEngine.cachedShades[1] = -1;
         }

         pixels = GameEngine.tileCaches[slot];
      } else {
         pixels = GameEngine.tileBuffer;
      }

      // Reshades in perspective mode, when the slot's position or size changed, or, for slots 16
      // and above, when the shade changed; otherwise the slot's previous pixels are blitted again.
      if (!this.orthographic
         || left != this.cache[slot][0]
         || top != this.cache[slot][1]
         || size != this.cache[slot][2]
         || slot >= 16 && shade != GameEngine.cachedShades[slot - 16]) {
         // The position is cached before size is clamped below, so a later call with the same
         // unclamped size counts as a hit.
         this.cache[slot][0] = left;
         this.cache[slot][1] = top;
         this.cache[slot][2] = size;
         if (slot >= 16) {
            GameEngine.cachedShades[slot - 16] = shade;
         }

         // A 128 x 128 colour table, indexed below as row * 128 + column with each index masked to
         // 0..127.
         int[] shadeTable = GameEngine.shadeTables[shade];
         // The tile's own rotation followed by viewTransform; its rows map each vertex to texture
         // U, texture V and a sign test.
         Matrix3 rotationMatrix = Quaternion.multiply(rotation, this.viewTransform).toMatrix();
         int toEyeX = this.originX - worldX;
         int toEyeY = this.originY - worldY;
         int toEyeZ = this.originZ - worldZ;
         // Unit vector from the tile towards the eye, used for the specular term; a tile exactly
         // at the eye makes the length 0 and the reciprocal throws ArithmeticException.
         int inverseEyeLength = (int)(536870912L / GameEngine.length(toEyeX, toEyeY, toEyeZ) + 1L) >> 1;
         int eyeX = (int)((long)toEyeX * inverseEyeLength + 8192L >> 14);
         int eyeY = (int)((long)toEyeY * inverseEyeLength + 8192L >> 14);
         int eyeZ = (int)((long)toEyeZ * inverseEyeLength + 8192L >> 14);
         // Tile sizes are limited to 2..14 because tileVertices and tileSpans are indexed by size
         // - 2.
         if (size < 2 || size > 14) {
            if (size < 2) {
               size = 2;
            } else if (size > 14) {
               size = 14;
            }
         }

         // In orthographic mode the size is further limited to the sizes tileCache holds, with 14
         // exempt because the constructor caches it separately.
         if (this.orthographic && size != 14 && (size < ColorConstants.MIN_TILE_SIZE || size > ColorConstants.MAX_TILE_SIZE)) {
            if (size < ColorConstants.MIN_TILE_SIZE) {
               size = ColorConstants.MIN_TILE_SIZE;
            } else if (size > ColorConstants.MAX_TILE_SIZE) {
               size = ColorConstants.MAX_TILE_SIZE;
            }
         }

         // Per-pixel tile vertices for this size, laid out row-major with size entries per row,
         // just like pixels.
         ShadedVertex[] vertices = GameEngine.tileVertices[size - 2];
         // The light sits at a fixed world position; its direction is normalized per tile, not per
         // pixel.
         int toLightX = ColorConstants.LIGHT_X - worldX;
         int toLightY = ColorConstants.LIGHT_Y - worldY;
         int toLightZ = -6553600 - worldZ;
         int inverseLightLength = (int)(536870912L / GameEngine.length(toLightX, toLightY, toLightZ) + 1L) >> 1;
         int lightX = (int)((long)toLightX * inverseLightLength + 8192L >> 14);
         int lightY = (int)((long)toLightY * inverseLightLength + 8192L >> 14);
         int lightZ = (int)((long)toLightZ * inverseLightLength + 8192L >> 14);
         // Rows above the top of the view are skipped: with top 10 and viewY 24, shading starts at
         // row 14.
         int firstRow = (top > this.viewY ? top : this.viewY) - top;
         // The bottom edge is clipped to the view, then made inclusive; with top 200, size 14 and
         // a view bottom of 210, the last row shaded is 9.
         int bottom = top + size;
         int clipBottom = this.viewY + this.viewHeight;
         if (bottom >= clipBottom) {
            bottom = clipBottom;
         }

         // Rows outside firstRow..row are not written, so in a cached slot they keep whatever was
         // there before.
         bottom--;
         int row = bottom - top;
         // For each row, the start and end columns of the tile's shape; pixels outside that span
         // are set to 0.
         int[][] spans = GameEngine.tileSpans[size - 2];
         // Orthographic shading reads precomputed normals from tileCache, while perspective
         // shading rotates each vertex by lightMatrix instead.
         if (this.orthographic) {
            Vector3[] normals = this.tileCache[size - 2];
            // Shades 1 to 15 mirror the V coordinate for vertices whose rotated third component is
            // negative; other shade values skip that test.
            if (shade > 0 && shade <= 15) {
               for (; row >= firstRow; row--) {
                  int spanLeft = spans[row][0] + left;
                  // Clips the span's left end to the view.
                  if (spanLeft <= this.viewX) {
                     spanLeft = this.viewX;
                  }

                  int startColumn = spanLeft - left;
                  int spanRight = spans[row][1] + left;
                  int clipRight = this.viewX + this.viewWidth;
                  if (spanRight >= clipRight) {
                     spanRight = clipRight;
                  }

                  // Turns the exclusive right end of the span into an inclusive column.
                  spanRight--;
                  int endColumn = spanRight - left;
                  // An empty row becomes start 0 and end -1, so the first clearing loop zeroes the
                  // whole row and the other two loops do nothing.
                  if (endColumn < startColumn) {
                     startColumn = 0;
                     endColumn = -1;
                  }

                  int rowStart = row * size;
                  int lastIndex = endColumn + rowStart;
                  int firstIndex = startColumn + rowStart;
                  int index;
                  // Shades right to left: clears the part right of the span, shades the span, then
                  // clears the remainder down to the start of the row.
                  for (index = (row + 1) * size - 1; index > lastIndex; index--) {
                     pixels[index] = 0;
                  }

                  for (; index >= firstIndex; index--) {
                     ShadedVertex vertex = vertices[index];
                     Vector3 normal = normals[index];
                     int alpha = vertex.alpha;
                     // vertex.intensity is used as the third coordinate of the vertex when it is
                     // rotated.
                     int textureU = (int)((long)vertex.x * rotationMatrix.m00 + (long)vertex.y * rotationMatrix.m01 + (long)vertex.intensity * rotationMatrix.m02 >> 14);
                     int textureV = (int)((long)vertex.x * rotationMatrix.m10 + (long)vertex.y * rotationMatrix.m11 + (long)vertex.intensity * rotationMatrix.m12 >> 14);
                     if ((int)((long)vertex.x * rotationMatrix.m20 + (long)vertex.y * rotationMatrix.m21 + (long)vertex.intensity * rotationMatrix.m22 >> 14) < 0) {
                        textureV = -textureV;
                     }

                     // Adding 1.0 maps [-1, 1) onto [0, 2), and >> 8 & 0x7f then gives a table
                     // index from 0 to 127; a coordinate of 0 lands on index 64.
                     textureV += 16384;
                     int color = shadeTable[(textureV >> 8 & 0x7f) * 128 + (textureU + 16384 >> 8 & 0x7f)];
                     int red = color >> 16 & 0xff;
                     int green = color >> 8 & 0xff;
                     int blue = color & 0xff;
                     // Lambert term: normal dotted with the light direction, clamped to 0..16383
                     // so back-lit pixels get only the ambient level.
                     int diffuse = (int)((long)normal.x * lightX + (long)normal.y * lightY + (long)normal.z * lightZ >> 14);
                     if (diffuse < 0) {
                        diffuse = 0;
                     } else if (diffuse > 16383) {
                        diffuse = 16383;
                     }

                     int doubleDiffuse = diffuse * 2;
                     // Maps diffuse onto 64..253: 0 gives 64, and 16383 gives (32766 >> 9) * 3 +
                     // 64 = 253.
                     int brightness = (doubleDiffuse >> 9) * 3 + 64;
                     // Reflects the light about the normal (2(n.l)n - l) and dots the result with
                     // the eye direction to get the highlight term.
                     int reflectX = (int)((long)doubleDiffuse * normal.x + 8192L >> 14) - lightX;
                     int highlight = (int)((long)((int)((long)doubleDiffuse * normal.y + 8192L >> 14) - lightY) * eyeY
                        + (long)reflectX * eyeX
                        + (long)((int)((long)doubleDiffuse * normal.z + 8192L >> 14) - lightZ) * eyeZ
                        >> 14);
                     if (highlight < 0) {
                        highlight = 0;
                     } else if (highlight > 16383) {
                        highlight = 16383;
                     }

                     int shine = GameEngine.specular(highlight);
                     // The highlight takes brightness away from the base colour, so bright spots
                     // move towards the shine value instead of going past it.
                     int intensity = (65280 - shine) * brightness >> 16;
                     // Red ends up in bits 16..23 after the 0xff00 mask and shift, green in bits
                     // 8..15 and blue in bits 0..7; the vertex's alpha value is added on top.
                     pixels[index] = (shine + intensity * blue >> 8)
                        + (((red * intensity + shine & 0xff00) << 8) + alpha + (green * intensity + shine & 0xff00));
                  }

                  // Clears the pixels left of the span, from where the shading loop stopped down
                  // to rowStart.
                  for (; index >= rowStart; index--) {
                     pixels[index] = 0;
                  }
               }
            } else {
               // Same row walk without the V mirror; the V coordinate feeds the table lookup
               // directly.
               for (; row >= firstRow; row--) {
                  int spanLeft = spans[row][0] + left;
                  if (spanLeft <= this.viewX) {
                     spanLeft = this.viewX;
                  }

                  int startColumn = spanLeft - left;
                  int spanRight = spans[row][1] + left;
                  int clipRight = this.viewX + this.viewWidth;
                  if (spanRight >= clipRight) {
                     spanRight = clipRight;
                  }

                  spanRight--;
                  int endColumn = spanRight - left;
                  if (endColumn < startColumn) {
                     startColumn = 0;
                     endColumn = -1;
                  }

                  int rowStart = row * size;
                  int lastIndex = endColumn + rowStart;
                  int firstIndex = startColumn + rowStart;
                  int index;
                  for (index = (row + 1) * size - 1; index > lastIndex; index--) {
                     pixels[index] = 0;
                  }

                  for (; index >= firstIndex; index--) {
                     ShadedVertex vertex = vertices[index];
                     Vector3 normal = normals[index];
                     int alpha = vertex.alpha;
                     int textureU = (int)((long)vertex.x * rotationMatrix.m00 + (long)vertex.y * rotationMatrix.m01 + (long)vertex.intensity * rotationMatrix.m02 >> 14);
                     int color = shadeTable[((int)((long)vertex.x * rotationMatrix.m10 + (long)vertex.y * rotationMatrix.m11 + (long)vertex.intensity * rotationMatrix.m12
                        >> 14) + 16384 >> 8 & 0x7f) * 128 + (textureU + 16384 >> 8 & 0x7f)];
                     int red = color >> 16 & 0xff;
                     int green = color >> 8 & 0xff;
                     int blue = color & 0xff;
                     int diffuse = (int)((long)normal.x * lightX + (long)normal.y * lightY + (long)normal.z * lightZ >> 14);
                     if (diffuse < 0) {
                        diffuse = 0;
                     } else if (diffuse > 16383) {
                        diffuse = 16383;
                     }

                     int doubleDiffuse = diffuse * 2;
                     int brightness = (doubleDiffuse >> 9) * 3 + 64;
                     int reflectX = (int)((long)doubleDiffuse * normal.x + 8192L >> 14) - lightX;
                     int highlight = (int)((long)((int)((long)doubleDiffuse * normal.y + 8192L >> 14) - lightY) * eyeY
                        + (long)reflectX * eyeX
                        + (long)((int)((long)doubleDiffuse * normal.z + 8192L >> 14) - lightZ) * eyeZ
                        >> 14);
                     if (highlight < 0) {
                        highlight = 0;
                     } else if (highlight > 16383) {
                        highlight = 16383;
                     }

                     int shine = GameEngine.specular(highlight);
                     int intensity = (65280 - shine) * brightness >> 16;
                     pixels[index] = (shine + intensity * blue >> 8)
                        + (alpha + ((red * intensity + shine & 0xff00) << 8) + (green * intensity + shine & 0xff00));
                  }

                  for (; index >= rowStart; index--) {
                     pixels[index] = 0;
                  }
               }
            }
         } else if (shade > 0 && shade <= 15) {
            for (; row >= firstRow; row--) {
               int spanLeft = spans[row][0] + left;
               if (spanLeft <= this.viewX) {
                  spanLeft = this.viewX;
               }

               int startColumn = spanLeft - left;
               int spanRight = spans[row][1] + left;
               int clipRight = this.viewX + this.viewWidth;
               if (spanRight >= clipRight) {
                  spanRight = clipRight;
               }

               spanRight--;
               int endColumn = spanRight - left;
               if (endColumn < startColumn) {
                  startColumn = 0;
                  endColumn = -1;
               }

               int rowStart = row * size;
               int lastIndex = endColumn + rowStart;
               int firstIndex = startColumn + rowStart;
               int index;
               for (index = (row + 1) * size - 1; index > lastIndex; index--) {
                  pixels[index] = 0;
               }

               for (; index >= firstIndex; index--) {
                  ShadedVertex vertex = vertices[index];
                  int alpha = vertex.alpha;
                  int textureU = (int)((long)vertex.x * rotationMatrix.m00 + (long)vertex.y * rotationMatrix.m01 + (long)vertex.intensity * rotationMatrix.m02 >> 14);
                  int textureV = (int)((long)vertex.x * rotationMatrix.m10 + (long)vertex.y * rotationMatrix.m11 + (long)vertex.intensity * rotationMatrix.m12 >> 14);
                  if ((int)((long)vertex.x * rotationMatrix.m20 + (long)vertex.y * rotationMatrix.m21 + (long)vertex.intensity * rotationMatrix.m22 >> 14) < 0) {
                     textureV = -textureV;
                  }

                  textureV += 16384;
                  int color = shadeTable[(textureV >> 8 & 0x7f) * 128 + (textureU + 16384 >> 8 & 0x7f)];
                  int red = color >> 16 & 0xff;
                  int green = color >> 8 & 0xff;
                  int blue = color & 0xff;
                  // The rotated vertex serves as the normal; each product is rounded on its own,
                  // unlike the single-shift dot products in the orthographic loops.
                  int normalX = (int)((long)vertex.x * this.lightMatrix.m00 + 8192L >> 14)
                     + (int)((long)this.lightMatrix.m01 * vertex.y + 8192L >> 14)
                     + (int)((long)this.lightMatrix.m02 * vertex.intensity + 8192L >> 14);
                  int normalY = (int)((long)vertex.x * this.lightMatrix.m10 + 8192L >> 14)
                     + (int)((long)this.lightMatrix.m11 * vertex.y + 8192L >> 14)
                     + (int)((long)this.lightMatrix.m12 * vertex.intensity + 8192L >> 14);
                  int normalZ = (int)((long)vertex.x * this.lightMatrix.m20 + 8192L >> 14)
                     + (int)((long)this.lightMatrix.m21 * vertex.y + 8192L >> 14)
                     + (int)((long)vertex.intensity * this.lightMatrix.m22 + 8192L >> 14);
                  int diffuse = (int)((long)normalX * lightX + 8192L >> 14) + (int)((long)normalY * lightY + 8192L >> 14) + (int)((long)normalZ * lightZ + 8192L >> 14);
                  if (diffuse < 0) {
                     diffuse = 0;
                  } else if (diffuse > 16383) {
                     diffuse = 16383;
                  }

                  int doubleDiffuse = diffuse * 2;
                  int brightness = (doubleDiffuse >> 9) * 3 + 64;
                  // The same reflection-dot-eye highlight as the orthographic path, with each
                  // component rounded on its own.
                  int highlight = (int)((long)((int)((long)doubleDiffuse * normalZ + 8192L >> 14) - lightZ) * eyeZ + 8192L >> 14)
                     + ((int)((long)((int)((long)doubleDiffuse * normalX + 8192L >> 14) - lightX) * eyeX + 8192L >> 14)
                     + (int)((long)((int)((long)doubleDiffuse * normalY + 8192L >> 14) - lightY) * eyeY + 8192L >> 14));
                  if (highlight < 0) {
                     highlight = 0;
                  } else if (highlight > 16383) {
                     highlight = 16383;
                  }

                  int shine = GameEngine.specular(highlight);
                  int intensity = (65280 - shine) * brightness >> 16;
                  pixels[index] = (shine + intensity * blue >> 8)
                     + (alpha + ((red * intensity + shine & 0xff00) << 8) + (green * intensity + shine & 0xff00));
               }

               for (; index >= rowStart; index--) {
                  pixels[index] = 0;
               }
            }
         } else {
            // Perspective path for other shade values: no V mirror, and normals again come from
            // lightMatrix.
            for (; row >= firstRow; row--) {
               int spanLeft = spans[row][0] + left;
               if (spanLeft <= this.viewX) {
                  spanLeft = this.viewX;
               }

               int startColumn = spanLeft - left;
               int spanRight = spans[row][1] + left;
               int clipRight = this.viewX + this.viewWidth;
               if (spanRight >= clipRight) {
                  spanRight = clipRight;
               }

               spanRight--;
               int endColumn = spanRight - left;
               if (endColumn < startColumn) {
                  startColumn = 0;
                  endColumn = -1;
               }

               int rowStart = row * size;
               int lastIndex = endColumn + rowStart;
               int firstIndex = startColumn + rowStart;
               int index;
               for (index = (row + 1) * size - 1; index > lastIndex; index--) {
                  pixels[index] = 0;
               }

               for (; index >= firstIndex; index--) {
                  ShadedVertex vertex = vertices[index];
                  int alpha = vertex.alpha;
                  int color = shadeTable[((int)((long)vertex.x * rotationMatrix.m00 + (long)vertex.y * rotationMatrix.m01 + (long)vertex.intensity * rotationMatrix.m02 >> 14)
                     + 16384 >> 8 & 0x7f) + ((int)((long)vertex.x * rotationMatrix.m10 + (long)vertex.y * rotationMatrix.m11
                     + (long)vertex.intensity * rotationMatrix.m12 >> 14) + 16384 >> 8 & 0x7f) * 128];
                  int red = color >> 16 & 0xff;
                  int green = color >> 8 & 0xff;
                  int blue = color & 0xff;
                  int normalX = (int)((long)this.lightMatrix.m00 * vertex.x + 8192L >> 14)
                     + (int)((long)this.lightMatrix.m01 * vertex.y + 8192L >> 14)
                     + (int)((long)this.lightMatrix.m02 * vertex.intensity + 8192L >> 14);
                  int normalY = (int)((long)this.lightMatrix.m10 * vertex.x + 8192L >> 14)
                     + (int)((long)this.lightMatrix.m11 * vertex.y + 8192L >> 14)
                     + (int)((long)this.lightMatrix.m12 * vertex.intensity + 8192L >> 14);
                  int normalZ = (int)((long)this.lightMatrix.m20 * vertex.x + 8192L >> 14)
                     + (int)((long)this.lightMatrix.m21 * vertex.y + 8192L >> 14)
                     + (int)((long)vertex.intensity * this.lightMatrix.m22 + 8192L >> 14);
                  int diffuse = (int)((long)normalX * lightX + 8192L >> 14) + (int)((long)normalY * lightY + 8192L >> 14) + (int)((long)normalZ * lightZ + 8192L >> 14);
                  if (diffuse < 0) {
                     diffuse = 0;
                  } else if (diffuse > 16383) {
                     diffuse = 16383;
                  }

                  int doubleDiffuse = diffuse * 2;
                  int brightness = (doubleDiffuse >> 9) * 3 + 64;
                  int highlight = (int)((long)((int)((long)doubleDiffuse * normalZ + 8192L >> 14) - lightZ) * eyeZ + 8192L >> 14)
                     + ((int)((long)((int)((long)doubleDiffuse * normalX + 8192L >> 14) - lightX) * eyeX + 8192L >> 14)
                     + (int)((long)((int)((long)doubleDiffuse * normalY + 8192L >> 14) - lightY) * eyeY + 8192L >> 14));
                  if (highlight < 0) {
                     highlight = 0;
                  } else if (highlight > 16383) {
                     highlight = 16383;
                  }

                  int shine = GameEngine.specular(highlight);
                  int intensity = (65280 - shine) * brightness >> 16;
                  pixels[index] = (shine + blue * intensity >> 8)
                     + (alpha + ((red * intensity + shine & 0xff00) << 8) + (green * intensity + shine & 0xff00));
               }

               for (; index >= rowStart; index--) {
                  pixels[index] = 0;
               }
            }
         }
      }

      // Records the slot's screen rectangle, one pixel wider and two pixels taller than the tile,
      // and sets flag 1; render clips the overlay frame to this rectangle.
      if (this.orthographic) {
         GameEngine.tileRects[slot][0] = left;
         GameEngine.tileRects[slot][1] = top;
         GameEngine.tileRects[slot][2] = size + 2;
         GameEngine.tileRects[slot][3] = size + 3;
         GameEngine.tileRects[slot][4] = 1;
      }

      // The pixel buffer's row stride equals the tile size, matching the row * size indexing
      // above.
      GameEngine.drawRgb(g, pixels, 0, size, left, top, size, size, true, true, 0, -1, true);
   }

   // Rasterizes a perspective-correct textured triangle into the target buffer.
   private void drawTriangle(
      int[] target,
      int[] texture,
      int x0,
      int y0,
      int z0,
      int u0,
      int v0,
      int x1,
      int y1,
      int z1,
      int u1,
      int v1,
      int x2,
      int y2,
      int z2,
      int u2,
      int v2
   ) {
      // Each call overwrites the shared output fields, so every vertex's results are copied out
      // before the next projection.
      this.projectPoint(x0, y0, z0, true);
      int screenX0 = this.screenX;
      int screenY0 = this.screenY;
      int depth0 = this.depth;
      this.projectPoint(x1, y1, z1, true);
      int screenX1 = this.screenX;
      int screenY1 = this.screenY;
      int depth1 = this.depth;
      this.projectPoint(x2, y2, z2, true);
      int screenX2 = this.screenX;
      int screenY2 = this.screenY;
      int depth2 = this.depth;
      // Bounding box of the three screen points, clipped to the view rectangle.
      int minX = screenX1 < screenX2 ? screenX1 : screenX2;
      minX = screenX0 < minX ? screenX0 : minX;
      int maxX = screenX1 > screenX2 ? screenX1 : screenX2;
      maxX = screenX0 > maxX ? screenX0 : maxX;
      int minY = screenY1 < screenY2 ? screenY1 : screenY2;
      minY = screenY0 < minY ? screenY0 : minY;
      int maxY = screenY1 > screenY2 ? screenY1 : screenY2;
      maxY = screenY0 > maxY ? screenY0 : maxY;
      minX = minX <= this.viewX ? this.viewX : minX;
      maxX = maxX >= this.viewX + this.viewWidth - 1 ? this.viewX + this.viewWidth - 1 : maxX;
      minY = minY <= this.viewY ? this.viewY : minY;
      maxY = maxY >= this.viewY + this.viewHeight - 1 ? this.viewY + this.viewHeight - 1 : maxY;
      // Only a box wider and taller than one pixel is rasterized; a triangle that clips away or
      // degenerates to a line or point is skipped.
      if (maxX > minX && maxY > minY) {
         // Reciprocal of the signed doubled area; since the weights below use the same signed
         // determinant, they are non-negative inside the triangle for either vertex order, and a
         // zero-area triangle throws ArithmeticException.
         int inverseArea = (int)(
            536870912L / (screenX0 * screenY1 - screenX0 * screenY2 - screenX1 * screenY0 + screenX1 * screenY2 + screenX2 * screenY0 - screenX2 * screenY1) + 1L
         ) >> 1;
         // The spread of the texture coordinates becomes the width and height passed to
         // sampleTexture.
         int maxU = u1 > u2 ? u1 : u2;
         maxU = u0 > maxU ? u0 : maxU;
         int minU = u1 < u2 ? u1 : u2;
         minU = u0 < minU ? u0 : minU;
         int textureWidth = maxU - minU;
         int maxV = v1 > v2 ? v1 : v2;
         maxV = v0 > maxV ? v0 : maxV;
         int minV = v1 < v2 ? v1 : v2;
         minV = v0 < minV ? v0 : minV;
         int textureHeight = maxV - minV;
         // Reciprocal depth per vertex; texture coordinates are interpolated as u/z and v/z, then
         // divided by the interpolated 1/z, which gives perspective correction.
         int inverseDepth0 = (int)(536870912L / depth0 + 1L) >> 1;
         int inverseDepth1 = (int)(536870912L / depth1 + 1L) >> 1;
         int inverseDepth2 = (int)(536870912L / depth2 + 1L) >> 1;
         // A plain integer product, so these values carry the 14 fractional bits of the
         // reciprocal.
         int uOverDepth0 = u0 * inverseDepth0;
         int uOverDepth1 = u1 * inverseDepth1;
         int uOverDepth2 = u2 * inverseDepth2;
         int vOverDepth0 = v0 * inverseDepth0;
         int vOverDepth1 = v1 * inverseDepth1;
         int vOverDepth2 = v2 * inverseDepth2;

         for (int py = minY; py <= maxY; py++) {
            // Index into the view-sized target buffer, measured from the view's top-left corner
            // with viewWidth as the row stride.
            int offset = minX - this.viewX + (py - this.viewY) * this.viewWidth;

            for (int px = minX; px <= maxX; px++) {
               // Barycentric weights in fixed point; they sum to about 16384 for any pixel, and a
               // pixel is inside the triangle only when all three are non-negative.
               int weight0 = (int)((long)(px * screenY1 - px * screenY2 - screenX1 * py + screenX1 * screenY2 + screenX2 * py - screenX2 * screenY1) * inverseArea + 8192L >> 14);
               int weight1 = (int)((long)(screenX0 * py - screenX0 * screenY2 - px * screenY0 + px * screenY2 + screenX2 * screenY0 - screenX2 * py) * inverseArea + 8192L >> 14);
               int weight2 = (int)((long)(screenX0 * screenY1 - screenX0 * py - screenX1 * screenY0 + screenX1 * py + px * screenY0 - px * screenY1) * inverseArea + 8192L >> 14);
               if (weight0 >= 0 && weight1 >= 0 && weight2 >= 0) {
                  // Reciprocal of the interpolated 1/depth, which turns the interpolated u/z and
                  // v/z back into texture coordinates.
                  int inverseW = (int)(
                     536870912L / ((int)((long)weight0 * inverseDepth0 + 8192L >> 14)
                        + (int)((long)weight1 * inverseDepth1 + 8192L >> 14)
                        + (int)((long)weight2 * inverseDepth2 + 8192L >> 14)) + 1L
                  ) >> 1;
                  int texel = GameEngine.sampleTexture(
                     texture,
                     (int)((long)((int)((long)weight0 * uOverDepth0 + 8192L >> 14)
                        + (int)((long)weight1 * uOverDepth1 + 8192L >> 14)
                        + (int)((long)weight2 * uOverDepth2 + 8192L >> 14)) * inverseW + 8192L >> 14),
                     (int)((long)inverseW * ((int)((long)weight0 * vOverDepth0 + 8192L >> 14)
                        + (int)((long)weight1 * vOverDepth1 + 8192L >> 14)
                        + (int)((long)weight2 * vOverDepth2 + 8192L >> 14)) + 8192L >> 14),
                     textureWidth,
                     textureHeight
                  );
                  // Blends onto what is already in the buffer, so later triangles draw over
                  // earlier ones.
                  target[offset] = GameEngine.blendPixel(target[offset], texel);
               }

               offset++;
            }
         }
      }
   }

   /**
    * Builds the ground layer from frame 2 of sprite 1, plus the raised quads from the current
    * level's overlay sprite, into groundPixels.
    */
   public final void buildFrontBuffer() {
      SpriteModel sprite = GameEngine.sprites[1];
      int[] bounds = new int[4];
      // bounds receives left, top, right and bottom, judging by how width and height are derived
      // below.
      sprite.getFrameRect(bounds, 2, 0, 0, 0, false);
      // World X comes from the sprite's vertical axis and world Y from its horizontal axis,
      // matching the orthographic mapping where screen Y follows world X.
      int fixed = bounds[1] << 14;
      int worldTop = 4358144 + (int)((long)MiscConstants.WORLD_SCALE * fixed + 8192L >> 14);
      fixed = bounds[0] << 14;
      int worldLeft = -6553600 + (int)((long)MiscConstants.WORLD_SCALE * fixed + 8192L >> 14);
      fixed = bounds[3] << 14;
      int worldBottom = 4358144 + (int)((long)MiscConstants.WORLD_SCALE * fixed + 8192L >> 14);
      fixed = bounds[2] << 14;
      int worldRight = -6553600 + (int)((long)MiscConstants.WORLD_SCALE * fixed + 8192L >> 14);
      int width = bounds[2] - bounds[0];
      int height = bounds[3] - bounds[1];
      // The ground texture is decoded and prepared only while GameEngine.groundTexture is null,
      // with the palette chosen by level.
      if (GameEngine.groundTexture == null) {
         GameEngine.groundTexture = sprite.getFramePixels(2, GameTables.shortsA[GameEngine.level], null, 2, 0);
         GameEngine.prepareTexture(GameEngine.groundTexture, width, height);
      }

      int[] texture = GameEngine.groundTexture;
      // A fresh buffer on every call; pixels that no triangle covers stay 0.
      this.groundPixels = new int[this.viewWidth * this.viewHeight];
      // The two triangles share the top-right and bottom-left corners and together cover the
      // rectangle at height 0, with texture corners from (0, 0) to (width, height).
      this.drawTriangle(this.groundPixels, texture, worldTop, worldLeft, 0, 0, 0, worldTop, worldRight, 0, width, 0, worldBottom, worldLeft, 0, 0, height);
      this.drawTriangle(this.groundPixels, texture, worldBottom, worldRight, 0, width, height, worldTop, worldRight, 0, width, 0, worldBottom, worldLeft, 0, 0, height);
      sprite = GameEngine.sprites[GameTables.shortsB[GameEngine.level]];
      texture = sprite.getFramePixels(2, 0, null, 2, 0);
      int frameWidth = sprite.getFrameWidth(2);
      int frameHeight = sprite.getFrameHeight(2);
      GameEngine.prepareTexture(texture, frameWidth, frameHeight);
      // The sprite may have no quads, in which case only the flat ground is drawn.
      int[] quads = sprite.getFrameQuads(0, null, 0, -1);
      if (quads != null) {
         // Each quad is four corner points given as (y, x) pairs
         for (int i = 0; i < quads.length; i += 8) {
            fixed = quads[i + 1] << 14;
            int cornerX0 = 4358144 + (int)((long)fixed * MiscConstants.WORLD_SCALE + 8192L >> 14);
            fixed = quads[i + 0] << 14;
            int cornerY0 = -6553600 + (int)((long)fixed * MiscConstants.WORLD_SCALE + 8192L >> 14);
            fixed = quads[i + 3] << 14;
            int cornerX1 = 4358144 + (int)((long)fixed * MiscConstants.WORLD_SCALE + 8192L >> 14);
            fixed = quads[i + 2] << 14;
            int cornerY1 = -6553600 + (int)((long)fixed * MiscConstants.WORLD_SCALE + 8192L >> 14);
            fixed = quads[i + 5] << 14;
            int cornerX2 = 4358144 + (int)((long)fixed * MiscConstants.WORLD_SCALE + 8192L >> 14);
            fixed = quads[i + 4] << 14;
            int cornerY2 = -6553600 + (int)((long)fixed * MiscConstants.WORLD_SCALE + 8192L >> 14);
            fixed = quads[i + 7] << 14;
            int cornerX3 = 4358144 + (int)((long)fixed * MiscConstants.WORLD_SCALE + 8192L >> 14);
            fixed = quads[i + 6] << 14;
            int cornerY3 = -6553600 + (int)((long)fixed * MiscConstants.WORLD_SCALE + 8192L >> 14);
            // Each quad is split into two triangles; corners 0 and 1 sit at overlayHeight and
            // corners 2 and 3 at height 0, so the quad slopes.
            this.drawTriangle(this.groundPixels, texture, cornerX0, cornerY0, GameTables.overlayHeight, 0, 0, cornerX1, cornerY1, GameTables.overlayHeight, frameWidth, 0, cornerX2, cornerY2, 0, frameWidth, frameHeight);
            this.drawTriangle(this.groundPixels, texture, cornerX0, cornerY0, GameTables.overlayHeight, 0, 0, cornerX3, cornerY3, 0, 0, frameHeight, cornerX2, cornerY2, 0, frameWidth, frameHeight);
         }
      }
   }

   /**
    * Draws one frame: in orthographic mode it layers units and the overlay frame in several
    * passes, and in perspective mode it culls units, sorts them by size and sandwiches them
    * between the ground and shadow buffers.
    */
   public final void render(javax.microedition.c.h g) {
      if (this.orthographic) {
         int palette = GameEngine.sprites[1].getPalette();
         GameEngine.sprites[1].setPalette(GameTables.shortsA[GameEngine.level]);
         GameEngine.sprites[1].setPalette(palette);

         // Every pass walks the unit list through parent and stops at the first unit whose kind
         // exceeds 15.
         for (GameUnit unit = GameEngine.firstUnit; unit != null && unit.kind <= 15; unit = unit.parent) {
            // First pass: disabled, uncaptured units at or below height 0 are drawn, then the
            // overlay frame is painted clipped to each unit's tile rectangle so the overlay covers
            // it.
            if (unit.disabled && !unit.captured && unit.timer <= 0) {
               this.projectActor(unit);
               unit.healthPoints = this.screenX;
               unit.maxHealth = this.screenY;
               unit.resourceCount = this.screenScale;
               this.drawActor(g, unit);
               int[] rect = GameEngine.tileRects[unit.kind];
               GameEngine.setClip(g, rect[0], rect[1], rect[2], rect[3]);
               GameEngine.sprites[GameTables.shortsB[GameEngine.level]].paintFrame(g, 0, GameEngine.getLayoutValue(5, 3, 2), GameEngine.getLayoutValue(5, 3, 3), 0, 0, 0);
               // The clip is restored to the full 320 x 240 screen after each overlay paint.
               GameEngine.setClip(g, 0, 0, 320, 240);
            }
         }

         // Projects every enabled unit, which also advances its height, before any of them is
         // drawn.
         for (GameUnit unit = GameEngine.firstUnit; unit != null && unit.kind <= 15; unit = unit.parent) {
            if (!unit.disabled) {
               this.projectActor(unit);
               unit.healthPoints = this.screenX;
               unit.maxHealth = this.screenY;
               unit.resourceCount = this.screenScale;
            }
         }

         // Enabled units that are not waiting are drawn with the overlay over them, as in the
         // first pass.
         for (GameUnit unit = GameEngine.firstUnit; unit != null && unit.kind <= 15; unit = unit.parent) {
            if (!unit.disabled && unit.waitTime <= 0) {
               this.drawActor(g, unit);
               int[] rect = GameEngine.tileRects[unit.kind];
               GameEngine.setClip(g, rect[0], rect[1], rect[2], rect[3]);
               GameEngine.sprites[GameTables.shortsB[GameEngine.level]].paintFrame(g, 0, GameEngine.getLayoutValue(5, 3, 2), GameEngine.getLayoutValue(5, 3, 3), 0, 0, 0);
               GameEngine.setClip(g, 0, 0, 320, 240);
            }
         }

         // Obstacles use their own list linked through nextUnit and stop at the first entry whose
         // kind is not 27; their position uses the same mapping as projectPoint.
         for (GameUnit obstacle = GameUnit.obstacleUnits; obstacle != null && obstacle.kind == 27; obstacle = obstacle.nextUnit) {
            int obstacleX = 320 - (((int)(-obstacle.posY * 6425L + 8192L >> 14) + 8192 >> 14) - GameEngine.scrollOffset) - 4;
            int obstacleY = (int)(obstacle.posX * 6425L + 8192L >> 14) + 8192 >> 14;
            obstacleY = obstacleY - 41 + 28;
            GameEngine.obstacleSprite.paintFrame(g, 0, obstacleX, obstacleY, 0, 0, 0);
         }

         // Enabled units still waiting are drawn last, so they appear above the overlay and the
         // obstacles.
         for (GameUnit unit = GameEngine.firstUnit; unit != null && unit.kind <= 15; unit = unit.parent) {
            if (!unit.disabled && unit.waitTime > 0) {
               this.drawActor(g, unit);
            }
         }
      } else {
         // The side flag moves the view to x 278 or x 4; the centre offset must be recomputed
         // because the constructor derived it from the old viewX.
         if (GameEngine.viewSide == 1) {
            this.viewX = 278;
            this.centerOffsetX = this.viewX + this.viewWidth / 2 << 14;
         } else {
            this.viewX = 4;
            this.centerOffsetX = this.viewX + this.viewWidth / 2 << 14;
         }

         // renderFlag is cleared while this view is drawn and restored once the section markers
         // close.
         boolean savedFlag = GameEngine.renderFlag;
         GameEngine.renderFlag = false;
         if (GameEngine.viewSide == 0) {
            GameEngine.markSection(37);
         } else {
            GameEngine.markSection(39);
         }

         GameEngine.setClip(g, this.viewX, this.viewY, this.viewWidth, this.viewHeight);
         int clearIndex = 0;

         // Clears every visibleUnits slot first; the body runs once, after the last slot has been
         // cleared, and then breaks.
         while (true) {
            if (clearIndex >= GameEngine.visibleUnits.length) {
               for (GameUnit unit = GameEngine.firstUnit; unit != null && unit.kind <= 15; unit = unit.parent) {
                  if (!unit.captured) {
                     this.projectActor(unit);
                     // A positive scale means the unit is in front of the eye; the half-sizes,
                     // rounded one down and one up, give its extent for the on-screen test.
                     if (this.screenScale > 0) {
                        int halfBefore = (this.screenScale + 8192 >> 14) / 2;
                        int halfAfter = ((this.screenScale + 8192 >> 14) + 1) / 2;
                        if (this.screenX + halfBefore >= this.viewX
                           && halfBefore + this.screenY >= this.viewY
                           && this.screenX - halfAfter <= this.viewX + this.viewWidth
                           && this.screenY - halfAfter <= this.viewY + this.viewHeight) {
                           unit.healthPoints = this.screenX;
                           unit.maxHealth = this.screenY;
                           unit.resourceCount = this.screenScale;

                           // Keep the visible list sorted by on-screen size
                           for (int slot = 0; slot < GameEngine.visibleUnits.length; slot++) {
                              if (GameEngine.visibleUnits[slot] == null) {
                                 GameEngine.visibleUnits[slot] = unit;
                                 break;
                              }

                              if (GameEngine.visibleUnits[slot].resourceCount > unit.resourceCount) {
                                 for (int shift = GameEngine.visibleUnits.length - 1; shift > slot; shift--) {
                                    GameEngine.visibleUnits[shift] = GameEngine.visibleUnits[shift - 1];
                                 }

                                 GameEngine.visibleUnits[slot] = unit;
                                 break;
                              }
                           }
                        }
                     }
                  }
               }

               // Disabled units that are not deployed are drawn before the ground buffer, so the
               // ground layer is painted over them.
               for (int i = 0; i < GameEngine.visibleUnits.length && GameEngine.visibleUnits[i] != null; i++) {
                  if (GameEngine.visibleUnits[i].disabled && !GameEngine.visibleUnits[i].deployed) {
                     this.drawActor(g, GameEngine.visibleUnits[i]);
                  }
               }

               // The ground is clipped to y 24 and below.
               GameEngine.setClip(GameEngine.graphics, 0, 24, 320, 216);
               GameEngine.drawRgb(GameEngine.graphics, this.groundPixels, 0, this.viewWidth, this.viewX, this.viewY, this.viewWidth, this.viewHeight, true, true, 0, -1, true);

               // The remaining visible units are drawn over the ground, smallest first, so larger
               // units end up on top.
               for (int i = 0; i < GameEngine.visibleUnits.length && GameEngine.visibleUnits[i] != null; i++) {
                  if (!GameEngine.visibleUnits[i].disabled || GameEngine.visibleUnits[i].deployed) {
                     this.drawActor(g, GameEngine.visibleUnits[i]);
                  }
               }

               // The shadow buffer goes over everything drawn so far.
               GameEngine.drawRgb(GameEngine.graphics, this.shadowPixels, 0, this.viewWidth, this.viewX, this.viewY, this.viewWidth, this.viewHeight, true, true, 0, -1, true);
               GameEngine.setClip(GameEngine.graphics, 0, 0, 320, 240);
               break;
            }

            GameEngine.visibleUnits[clearIndex] = null;
            clearIndex++;
         }

         if (GameEngine.viewSide == 0) {
            GameEngine.markSection(38);
         } else {
            GameEngine.markSection(40);
         }

         GameEngine.renderFlag = savedFlag;
      }

   }

   /**
    * Maps a screen position back to world coordinates, inverting the orthographic mapping, and
    * draws a tile there at the resting height; refresh has no effect.
    */
   public final void drawModelAt(javax.microedition.c.h g, int x, int y, int size, int slot, int shade, Quaternion rotation, boolean refresh) {
      int half = size >> 1;
      // Undoes the -41 + 28 screen offset and scales by WORLD_SCALE; size 14 adds 3932160 (240 <<
      // 14) to world X.
      int worldX = (int)((long)(y + 41 - 28 << 14) * MiscConstants.WORLD_SCALE + 8192L >> 14);
      this.drawTile(
         g,
         x - half,
         y - half,
         size,
         slot,
         shade,
         rotation,
         size == 14 ? worldX + 3932160 : worldX,
         (int)((long)(x - 320 - GameEngine.scrollOffset + 4 << 14) * MiscConstants.WORLD_SCALE + 8192L >> 14),
         -GameTables.halfRowStride
      );
      // Unless keepTileRects is set, clears the rectangle flag that drawTile set in orthographic
      // mode.
      if (!GameEngine.keepTileRects) {
         GameEngine.tileRects[slot][4] = 0;
      }
   }

   /**
    * Draws a unit at a given screen position by swapping in matching world coordinates for the
    * duration of the draw.
    */
   public final void placeActor(javax.microedition.c.h g, GameUnit unit, int x, int y, int size, boolean refresh) {
      unit.healthPoints = x;
      unit.maxHealth = y;
      // Shifting by 14 lets drawActor's rounding give back exactly size pixels.
      unit.resourceCount = size << 14;
      int savedPosX = unit.posX;
      int savedPosY = unit.posY;
      // Same inverse mapping as drawModelAt; posX and posY are restored after the draw, but the
      // screen fields set above stay on the unit.
      unit.posX = (int)((long)(y + 41 - 28 << 14) * MiscConstants.WORLD_SCALE + 8192L >> 14);
      unit.posY = (int)((long)(x - 320 - GameEngine.scrollOffset + 4 << 14) * MiscConstants.WORLD_SCALE + 8192L >> 14);
      this.drawActor(g, unit);
      unit.posX = savedPosX;
      unit.posY = savedPosY;
      // Clears the unit slot's rectangle flag unless keepTileRects is set.
      if (!GameEngine.keepTileRects) {
         GameEngine.tileRects[unit.kind][4] = 0;
      }

   }

   /**
    * Builds the top layer from frame 0 of the level's overlay sprite as a flat rectangle at
    * overlayHeight.
    */
   public final void buildShadowBuffer() {
      SpriteModel sprite = GameEngine.sprites[GameTables.shortsB[GameEngine.level]];
      int[] bounds = new int[4];
      sprite.getFrameRect(bounds, 0, 0, 0, 0, false);
      int fixed = bounds[1] << 14;
      int worldTop = 4358144 + (int)((long)MiscConstants.WORLD_SCALE * fixed + 8192L >> 14);
      fixed = bounds[0] << 14;
      int worldLeft = -6553600 + (int)((long)MiscConstants.WORLD_SCALE * fixed + 8192L >> 14);
      fixed = bounds[3] << 14;
      int worldBottom = 4358144 + (int)((long)MiscConstants.WORLD_SCALE * fixed + 8192L >> 14);
      fixed = bounds[2] << 14;
      int worldRight = -6553600 + (int)((long)MiscConstants.WORLD_SCALE * fixed + 8192L >> 14);
      int width = bounds[2] - bounds[0];
      int height = bounds[3] - bounds[1];
      // Decoded and prepared only while GameEngine.overlayTexture is null.
      if (GameEngine.overlayTexture == null) {
         GameEngine.overlayTexture = sprite.getFramePixels(0, 0, null, 2, 0);
         GameEngine.prepareTexture(GameEngine.overlayTexture, width, height);
      }

      int[] texture = GameEngine.overlayTexture;
      // A fresh buffer on every call; render blits it last, over the ground and the units.
      this.shadowPixels = new int[this.viewWidth * this.viewHeight];
      // Same two-triangle split as the ground, but with every corner at overlayHeight, so the
      // layer is flat.
      this.drawTriangle(
         this.shadowPixels, texture, worldTop, worldLeft, GameTables.overlayHeight, 0, 0, worldTop, worldRight, GameTables.overlayHeight, width, 0, worldBottom, worldLeft, GameTables.overlayHeight, 0, height
      );
      this.drawTriangle(
         this.shadowPixels, texture, worldBottom, worldRight, GameTables.overlayHeight, width, height, worldTop, worldRight, GameTables.overlayHeight, width, 0, worldBottom, worldLeft, GameTables.overlayHeight, 0, height
      );
   }
}
