/*
 * Renders a 3D scene in 14-bit fixed point (16384 stands for 1.0, and products are rounded by
 * adding 8192 before shifting right by 14). The mode is chosen once at construction: field of view
 * 0 gives a top-down mode that maps world X/Y straight to screen pixels, and any other value gives
 * a perspective mode projected through a view matrix built from a quaternion. Actors are drawn as
 * small lit, textured cells: projectActor writes screenX, screenY and spriteScale, render copies
 * those into the actor, and drawActor passes them to drawCell, which shades every pixel from a
 * vertex table, a palette texture and light and view directions. In perspective mode buildGround
 * and buildShadows must run before render, because render composites the groundPixels and
 * shadowPixels buffers they fill with the triangle rasterizer drawWarped. Per-slot caches here and
 * in GameEngine (litBuffers, cachedTags, spriteRects) let top-down drawing skip re-shading a cell
 * whose position, size and palette are unchanged.
 */
package com.solsatra.android.GAND.GloftMPL3.S480x320;

import com.solsatra.android.wrapper.AndroidWrapper;
import java.io.InputStream;
import java.lang.reflect.Array;
import javax.microedition.lcdui.Graphics;

/**
 * Reads worldScale from TimingConstants, and the cell-size limits and light position from
 * ColorConstants, through the interfaces it implements.
 */
final class SceneRenderer implements TimingConstants, ColorConstants
{
	/**
	 * Perspective-mode ground image, viewWidth × viewHeight, filled by buildGround and composited
	 * by render; it stays null until buildGround runs.
	 */
	private int[] groundPixels;
	/**
	 * Same layout as groundPixels, filled by buildShadows with the overlay bank's frame 0 raised
	 * to overlayHeight, and drawn last in perspective render.
	 */
	private int[] shadowPixels;
	/**
	 * Output registers of project and projectActor in whole pixels; callers read them right after
	 * the call, because the next projection overwrites them.
	 */
	private int screenX;
	private int screenY;
	private int viewWidth;
	/**
	 * Fixed-point screen point of the view centre; the constructor sets it, and perspective render
	 * recomputes centerX whenever it changes viewX.
	 */
	private int centerX;
	private int centerY;
	/**
	 * Left edge of the view. It is 0 in top-down mode; in perspective mode render sets it to 396
	 * when GameEngine.mode is 1 and to 0 otherwise.
	 */
	private int viewX;
	private int viewY;
	private int viewHeight;
	/**
	 * Written by project: the perspective distance, or camZ in top-down mode. drawWarped takes its
	 * reciprocal for perspective-correct texturing.
	 */
	private int depth;
	/**
	 * Camera height. In top-down mode projectActor also uses it to enlarge a sprite lifted by its
	 * timer.
	 */
	public int camZ;
	private int camX;
	private int camY;
	/**
	 * Rotation built in the constructor; drawCell multiplies each cell's orientation by it before
	 * rotating the texture lookup.
	 */
	private Quaternion projection;
	/**
	 * Top-down only: one ProjectedVector per vertex of each cached cell size, indexed by size - 2.
	 * drawCell reads their projX/projY/projZ as lighting normals, so they are not recomputed every
	 * frame.
	 */
	private ProjectedVector[][] spriteCache;
	/**
	 * offsetX, offsetY and offsetZ are the view matrix's third row, negated and divided by
	 * perspectiveScale. Their dot product with a camera-relative offset gives the perspective
	 * distance used by project and projectActor.
	 */
	private int offsetZ;
	/**
	 * Sprite diameter in fixed-point pixels, set by projectActor. A value of 0 marks an actor that
	 * perspective render does not draw.
	 */
	private int spriteScale;
	private boolean topDown;
	/**
	 * For each of 18 slots, the x0, y0 and size last shaded into that slot's lit buffer; top-down
	 * drawCell skips shading when all three match.
	 */
	private int[][] cellCache;
	private int offsetY;
	private int offsetX;
	/**
	 * Adjugate of the view matrix, built in the constructor. Perspective drawCell multiplies each
	 * vertex by it to get the lighting normal.
	 */
	public Matrix3 transform;
	/**
	 * Projection scale, derived from the field of view and the shorter side of the view. It
	 * divides into offsetX/Y/Z and scales sprite sizes in projectActor.
	 */
	private int perspectiveScale;
	private Matrix3 viewMatrix;
	
	/**
	 * Fixes the mode for the object's whole life: fieldOfView 0 gives top-down, any other value
	 * gives perspective. The view is given by the camera position, a quaternion orientation and a
	 * viewport; viewLeft is not stored, because viewX starts at 0.
	 */
	public SceneRenderer(final int camX, final int camY, final int camZ, final int fieldOfView, final Quaternion orientation, final int viewLeft, final int viewY, final int viewWidth, final int viewHeight) {
		this.viewMatrix = orientation.toMatrix();
		final Matrix3 view = this.viewMatrix;
		// adjugate of the view matrix
		final int adj00 = (int)((long)view.m22 * view.m11 + 8192L >> 14) - (int)((long)view.m21 * view.m12 + 8192L >> 14);
		// Each entry is a 2×2 cofactor of the view matrix, taken in transposed position (adj01 is
		// the cofactor of m10). For the rotation matrix of a unit quaternion, this equals the
		// transpose.
		final int adj01 = (int)((long)view.m21 * view.m02 + 8192L >> 14) - (int)((long)view.m22 * view.m01 + 8192L >> 14);
		final int adj02 = (int)((long)view.m12 * view.m01 + 8192L >> 14) - (int)((long)view.m11 * view.m02 + 8192L >> 14);
		final int adj10 = (int)((long)view.m20 * view.m12 + 8192L >> 14) - (int)((long)view.m22 * view.m10 + 8192L >> 14);
		final int adj11 = (int)((long)view.m22 * view.m00 + 8192L >> 14) - (int)((long)view.m20 * view.m02 + 8192L >> 14);
		final int adj12 = (int)((long)view.m10 * view.m02 + 8192L >> 14) - (int)((long)view.m12 * view.m00 + 8192L >> 14);
		final int adj20 = (int)((long)view.m21 * view.m10 + 8192L >> 14) - (int)((long)view.m11 * view.m20 + 8192L >> 14);
		final int adj21 = (int)((long)view.m01 * view.m20 + 8192L >> 14) - (int)((long)view.m21 * view.m00 + 8192L >> 14);
		final int adj22 = (int)((long)view.m11 * view.m00 + 8192L >> 14) - (int)((long)view.m01 * view.m10 + 8192L >> 14);
		// transform × viewMatrix equals the determinant times the identity, which lets perspective
		// drawCell map vertices through it.
		this.transform = new Matrix3(adj00, adj01, adj02, adj10, adj11, adj12, adj20, adj21, adj22);
		// 18 slots of {x0, y0, size}. Slots 16 and 17 also track a palette, held in
		// GameEngine.cachedTags.
		this.cellCache = (int[][])Array.newInstance(int.class, new int[] {18, 3});
		this.camX = camX;
		this.camY = camY;
		this.camZ = camZ;
		this.viewX = 0;
		this.viewY = viewY;
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		// Shifting by 14 puts the centre in fixed point, so project can add it to fixed
		// projections before rounding to pixels. Example: viewWidth 480 gives 240 << 14 = 3932160.
		this.centerX = viewWidth / 2 + 0 << 14;
		this.centerY = viewHeight / 2 + viewY << 14;
		if (fieldOfView == 0) {
			this.topDown = true;
		}
		else {
			this.topDown = false;
			// halfAngle is half the field of view. span combines angleScale of that half angle
			// with the shorter of viewWidth and viewHeight.
			final int span = GameEngine.angleScale(fieldOfView >> 1) * ((viewWidth >= viewHeight) ? viewHeight : viewWidth);
			final int halfAngle = fieldOfView >> 1;
			// Rounded fixed-point division: shifting the dividend one extra bit, adding 1 and
			// shifting back by 1 rounds to the nearest value. The final >> 1 then halves the
			// quotient.
			this.perspectiveScale = (int)(((long)span << 14 << 1) / GameEngine.angleScale(GameEngine.angleMax - halfAngle) + 1L) >> 1 >> 1;
			// Fixed reciprocal: 536870912 is 2^29, so (2^29 / p + 1) >> 1 rounds 2^28 / p, which
			// is 1/p when 16384 means 1.0. Example: p = 16384 gives 16384. The same idiom gives
			// every inverse below, and a zero divisor throws ArithmeticException.
			final int inverseScale = (int)(536870912L / this.perspectiveScale + 1L) >> 1;
			// Storing the third row pre-divided by perspectiveScale turns the per-point distance
			// into three multiply-adds, with no extra division.
			this.offsetX = -(int)((long)this.viewMatrix.m20 * inverseScale + 8192L >> 14);
			this.offsetY = -(int)((long)this.viewMatrix.m21 * inverseScale + 8192L >> 14);
			this.offsetZ = -(int)((long)this.viewMatrix.m22 * inverseScale + 8192L >> 14);
		}
		// Two constant quaternions from fromScaled are multiplied to form the base of projection.
		final Quaternion quaternion = Quaternion.multiply(Quaternion.fromScaled(0, 0, 16384, -4096), Quaternion.fromScaled(0, 16384, 0, 8192));
		// Squared norm of the orientation. imagK's square is added in the divisor on the next
		// line.
		final int normSquared = (int)((long)orientation.real * orientation.real + 8192L >> 14)
				+ (int)((long)orientation.imagI * orientation.imagI + 8192L >> 14)
				+ (int)((long)orientation.imagJ * orientation.imagJ + 8192L >> 14);
		final int inverseNorm = (int)(536870912L / (normSquared + (int)((long)orientation.imagK * orientation.imagK + 8192L >> 14)) + 1L) >> 1;
		// Scales every component by the reciprocal of the squared norm, negating real, imagI and
		// imagJ but not imagK, then normalizes.
		final Quaternion quaternion2 = new Quaternion(-(int)((long)orientation.real * inverseNorm + 8192L >> 14), -(int)((long)orientation.imagI * inverseNorm + 8192L >> 14), -(int)((long)orientation.imagJ * inverseNorm + 8192L >> 14), (int)((long)orientation.imagK * inverseNorm + 8192L >> 14));
		quaternion2.normalize();
		// multiplyInPlace's result becomes projection, which drawCell applies after each cell's
		// own orientation.
		this.projection = quaternion.multiplyInPlace(quaternion2);
		GameEngine.distance3(camX, camY, camZ);
		// Only top-down mode fills spriteCache. Perspective drawCell derives normals through
		// transform, so spriteCache stays null there.
		if (this.topDown) {
			this.spriteCache = new ProjectedVector[GameEngine.vertexSets.length][];
			// Inside this block topDown is true, so the loop covers cell sizes minCellSize to
			// maxCellSize at index size - 2. Every other index stays null.
			int size = this.topDown ? (ColorConstants.minCellSize - 2) : 0;
			final int lastSize = this.topDown ? (ColorConstants.maxCellSize - 2) : (GameEngine.vertexSets.length - 1);
			for (; size <= lastSize; ++size) {
				final ProjectedVector[] array = new ProjectedVector[GameEngine.vertexSets[size].length];
				for (int j = 0; j < array.length; ++j) {
					final Vertex vertex = GameEngine.vertexSets[size][j];
					array[j] = new ProjectedVector(vertex, this);
				}
				this.spriteCache[size] = array;
			}
			// Index 12 holds size 14, which drawCell accepts in top-down mode even outside the
			// min/max range, so its normals are cached separately.
			if (this.topDown) {
				final ProjectedVector[] array2 = new ProjectedVector[GameEngine.vertexSets[12].length];
				for (int k = 0; k < array2.length; ++k) {
					final Vertex vertex = GameEngine.vertexSets[12][k];
					array2[k] = new ProjectedVector(vertex, this);
				}
				this.spriteCache[12] = array2;
			}
		}
	}
	
	// The class argument is ignored; resources are read through the platform wrapper.
	public static final InputStream getResourceAsStream(final Class cls, final String name) {
		return AndroidWrapper.getResourceAsStream(name);
	}
	
	/**
	 * Projects a world point into screenX, screenY and depth. Top-down mode uses a fixed linear
	 * map; perspective mode uses the view matrix and a divide by distance.
	 */
	private void project(final int worldX, final int worldY, final int worldZ, final boolean exact) {
		if (this.topDown) {
			// Top-down map: world Y scaled by 10082/16384 and rounded gives the column, mirrored
			// from 485 and shifted by hudOffset; world X the same way gives the row, moved up by
			// 44. Example: worldX = 100 << 14 gives 1008200 fixed, rounded to 62, so screenY = 62
			// - 54 + 10 = 18.
			this.screenX = 480 - (((int)(-worldY * 10082L + 8192L >> 14) + 8192 >> 14) - GameEngine.hudOffset) + 5;
			this.screenY = ((int)(worldX * 10082L + 8192L >> 14) + 8192 >> 14) - 54 + 10;
			this.depth = this.camZ;
		}
		else {
			final int dx = worldX - this.camX;
			final int dy = worldY - this.camY;
			final int dz = worldZ - this.camZ;
			// Rows 0 and 1 of the view matrix give the right and up parts of the camera-relative
			// offset.
			final int viewRight = (int)((long)this.viewMatrix.m00 * dx + 8192L >> 14) + (int)((long)this.viewMatrix.m01 * dy + 8192L >> 14)
					+ (int)((long)this.viewMatrix.m02 * dz + 8192L >> 14);
			final int viewUp = (int)((long)this.viewMatrix.m10 * dx + 8192L >> 14) + (int)((long)this.viewMatrix.m11 * dy + 8192L >> 14)
					+ (int)((long)this.viewMatrix.m12 * dz + 8192L >> 14);
			final int partialDepth = (int)((long)this.offsetX * dx + 8192L >> 14) + (int)((long)this.offsetY * dy + 8192L >> 14);
			// Distance is the offset dotted with (offsetX, offsetY, offsetZ), with each term
			// rounded on its own.
			final int distance = (int)((long)dz * this.offsetZ + 8192L >> 14) + partialDepth;
			// A zero distance would divide by zero, so the point collapses to screen origin with
			// scale 0; in that case depth keeps its previous value.
			if (distance == 0) {
				this.screenX = 0;
				this.screenY = 0;
				this.spriteScale = 0;
			}
			else {
				final int inverseDistance = (int)(536870912L / distance + 1L) >> 1;
				final int projectedX = (int)((long)viewRight * inverseDistance + 8192L >> 14);
				final int projectedY = (int)((long)viewUp * inverseDistance + 8192L >> 14);
				// When the distance is negative, the horizontal projection is mirrored before
				// centring, but the vertical one is not.
				this.screenX = ((distance < 0) ? -projectedX : projectedX) + this.centerX + 8192 >> 14;
				this.screenY = this.centerY + projectedY + 8192 >> 14;
				this.depth = distance;
			}
		}
	}
	
	/**
	 * Projects an actor into screenX, screenY and spriteScale, and may update actor.timer, which
	 * serves as the actor's height. While delay is positive, the timer follows a parabolic arc;
	 * free actors with no delay are snapped to -groundDepth.
	 */
	private void projectActor(final Actor actor) {
		if (this.topDown) {
			final int unusedPosX = actor.posX;
			this.screenX = 480 - (((int)(-actor.posY * 10082L + 8192L >> 14) + 8192 >> 14) - GameEngine.hudOffset) + 5;
			final int posX = actor.posX;
			final int unusedPosY = actor.posY;
			this.screenY = ((int)(posX * 10082L + 8192L >> 14) + 8192 >> 14) - 54 + 10;
			// Base top-down sprite scale, before any adjustment for lift.
			this.spriteScale = 171394;
			if (actor.delay > 0) {
				// The arc runs on a 1/16 grid: total = delayStep·3·16, and remaining = total -
				// delay·16, clamped at 0. remaining·(remaining - total) is zero at both ends and
				// most negative at the midpoint. Example: delayStep 10 and delay 15 give total 480
				// and remaining 240; the rounded products are 4 - 7 = -3, and × 2457600 gives -450
				// before -groundDepth is added.
				final int total = actor.delayStep * 3 << 14 >> 10;
				int remaining = total - (actor.delay << 14 >> 10);
				if (remaining <= 0) {
					remaining = 0;
				}
				actor.timer = (int)(((int)((long)remaining * remaining + 8192L >> 14) - (int)((long)total * remaining + 8192L >> 14)) * 2457600L
						+ 8192L >> 14) + -LevelData.groundDepth;
				final int lift = actor.timer << 1;
				// The scale factor is camZ / (camZ - 2·timer), found by rounded division. Raising
				// or lowering the actor changes its size through this ratio.
				final int scale = (int)(((long)this.camZ << 14 << 1) / (this.camZ - lift) + 1L) >> 1;
				this.spriteScale = (int)((long)this.spriteScale * scale + 8192L >> 14);
				// A sprite whose rounded size reaches 14 pixels is capped at 212992, which is 13
				// in fixed point.
				if (this.spriteScale + 8192 >> 14 >= 14) {
					this.spriteScale = 212992;
				}
			}
			else if (!actor.attached) {
				actor.timer = -LevelData.groundDepth;
			}
			else {
				final int lift = actor.timer << 1;
				final int scale = (int)(((long)this.camZ << 14 << 1) / (this.camZ - lift) + 1L) >> 1;
				this.spriteScale = (int)((long)this.spriteScale * scale + 8192L >> 14);
				if (this.spriteScale + 8192 >> 14 >= 14) {
					this.spriteScale = 212992;
				}
			}
		}
		else {
			final int dx = actor.posX - this.camX;
			final int dy = actor.posY - this.camY;
			// In perspective mode the timer serves as the actor's z, so dz is refreshed after the
			// arc changes it.
			int dz = actor.timer - this.camZ;
			if (actor.delay > 0) {
				final int total = actor.delayStep * 3 << 14 >> 10;
				int remaining = total - (actor.delay << 14 >> 10);
				if (remaining <= 0) {
					remaining = 0;
				}
				actor.timer = (int)(2457600L * ((int)((long)remaining * remaining + 8192L >> 14) - (int)((long)remaining * total + 8192L >> 14))
						+ 8192L >> 14) + -LevelData.groundDepth;
				dz = actor.timer - this.camZ;
			}
			else if (!actor.attached) {
				actor.timer = -LevelData.groundDepth;
			}
			final int viewRight = (int)((long)this.viewMatrix.m00 * dx + 8192L >> 14) + (int)((long)this.viewMatrix.m01 * dy + 8192L >> 14)
					+ (int)((long)this.viewMatrix.m02 * dz + 8192L >> 14);
			final int viewUp = (int)((long)this.viewMatrix.m10 * dx + 8192L >> 14) + (int)((long)this.viewMatrix.m11 * dy + 8192L >> 14)
					+ (int)((long)this.viewMatrix.m12 * dz + 8192L >> 14);
			final int viewForward = (int)((long)this.viewMatrix.m20 * dx + 8192L >> 14) + (int)((long)this.viewMatrix.m21 * dy + 8192L >> 14)
					+ (int)((long)this.viewMatrix.m22 * dz + 8192L >> 14);
			final int partialDepth = (int)((long)this.offsetX * dx + 8192L >> 14) + (int)((long)this.offsetY * dy + 8192L >> 14);
			final int distance = (int)((long)this.offsetZ * dz + 8192L >> 14) + partialDepth;
			// Actors at or behind the camera get scale 0, which render treats as hidden. screenX
			// and screenY keep the values from the previous call.
			if (distance <= 0) {
				this.spriteScale = 0;
			}
			else {
				final int inverseDistance = (int)(536870912L / distance + 1L) >> 1;
				this.screenX = (int)((long)viewRight * inverseDistance + 8192L >> 14) + this.centerX + 8192 >> 14;
				this.screenY = (int)((long)viewUp * inverseDistance + 8192L >> 14) + this.centerY + 8192 >> 14;
				// Scale is perspectiveScale divided by the negated forward component (rounded
				// division), then multiplied by 17.
				this.spriteScale = ((int)(((long)-this.perspectiveScale << 14 << 1) / viewForward + 1L) >> 1) * 17;
			}
		}
	}
	
	/**
	 * Shades a size × size cell and blits it with its top-left one pixel up and left of (left,
	 * top). slot selects the top-down lit buffer and cache entry, palette selects a 128×128
	 * texture in GameEngine.palettes, orientation (composed with projection) rotates the texture
	 * lookup, and the world point sets the light and view directions.
	 */
	private void drawCell(final Graphics graphics, final int left, final int top, int size, final int slot, final int palette, final Quaternion orientation, final int worldX, final int worldY, final int worldZ) {
		final int x0 = left - 1;
		final int y0 = top - 1;
		int[] pixels;
		if (this.topDown) {
			if (GameEngine.litBuffers == null) {
				(GameEngine.litBuffers = (int[][])Array.newInstance(int.class, new int[] {18, ColorConstants.maxCellSize * ColorConstants.maxCellSize}))[17] = new int[196];
				// -1 matches no valid palette index, because palettes[palette] needs an index of 0
				// or more, so the first draw into slots 16 and 17 always shades.
				GameEngine.cachedTags[0] = -1;
				GameEngine.cachedTags[1] = -1;
			}
			pixels = GameEngine.litBuffers[slot];
		}
		else {
			// Perspective cells share one scratch buffer, so the condition below re-shades them on
			// every call.
			pixels = GameEngine.scratchBuffer;
		}
		// Top-down mode skips shading only when x0, y0 and the requested size match the slot's
		// last draw, and for slots 16 and 17 the palette too. The size stored here is the value
		// before clamping, so a repeated out-of-range request still hits the cache.
		if (!this.topDown || x0 != this.cellCache[slot][0] || y0 != this.cellCache[slot][1] || size != this.cellCache[slot][2] || (slot >= 16 && palette != GameEngine.cachedTags[slot - 16])) {
			this.cellCache[slot][0] = x0;
			this.cellCache[slot][1] = y0;
			this.cellCache[slot][2] = size;
			if (slot >= 16) {
				GameEngine.cachedTags[slot - 16] = palette;
			}
			final int[] paletteMap = GameEngine.palettes[palette];
			final Matrix3 rotation = Quaternion.multiply(orientation, this.projection).toMatrix();
			final int toCameraX = this.camX - worldX;
			final int toCameraY = this.camY - worldY;
			final int toCameraZ = this.camZ - worldZ;
			// Unit vector from the cell to the camera, found by multiplying by a rounded
			// reciprocal of the distance.
			final int inverseCameraLength = (int)(536870912L / GameEngine.distance3(toCameraX, toCameraY, toCameraZ) + 1L) >> 1;
			final int viewDirX = (int)((long)toCameraX * inverseCameraLength + 8192L >> 14);
			final int viewDirY = (int)((long)toCameraY * inverseCameraLength + 8192L >> 14);
			final int viewDirZ = (int)((long)toCameraZ * inverseCameraLength + 8192L >> 14);
			// Cell size is kept within 2..14, the range covered by vertexSets and offsetTable at
			// index size - 2. Example: a requested 20 becomes 14.
			if (size < 2 || size > 14) {
				if (size < 2) {
					size = 2;
				}
				else if (size > 14) {
					size = 14;
				}
			}
			// Top-down mode narrows the size further to the cached range so spriteCache[size - 2]
			// exists; 14 is exempt because it has its own entry at index 12.
			if (this.topDown && size != 14 && (size < ColorConstants.minCellSize || size > ColorConstants.maxCellSize)) {
				final int minSize = ColorConstants.minCellSize;
				final int maxSize = ColorConstants.maxCellSize;
				if (size < minSize) {
					size = minSize;
				}
				else if (size > maxSize) {
					size = maxSize;
				}
			}
			final Vertex[] vertices = GameEngine.vertexSets[size - 2];
			final int toLightX = ColorConstants.lightX - worldX;
			final int toLightY = ColorConstants.lightY - worldY;
			// Light sits at (lightX, lightY, -6553600), and its direction is normalized the same
			// way as the view direction.
			final int toLightZ = -6553600 - worldZ;
			final int inverseLightLength = (int)(536870912L / GameEngine.distance3(toLightX, toLightY, toLightZ) + 1L) >> 1;
			final int lightDirX = (int)((long)toLightX * inverseLightLength + 8192L >> 14);
			final int lightDirY = (int)((long)toLightY * inverseLightLength + 8192L >> 14);
			final int lightDirZ = (int)((long)toLightZ * inverseLightLength + 8192L >> 14);
			final int clipTop = this.viewY;
			// firstRow skips rows above the viewport, and row starts at the last row above the
			// viewport's bottom. Example: y0 = viewY - 3 gives firstRow 3.
			final int firstRow = ((y0 > clipTop) ? y0 : clipTop) - y0;
			int lastRowY = y0 + size;
			final int clipBottom = this.viewY + this.viewHeight;
			if (lastRowY >= clipBottom) {
				lastRowY = clipBottom;
			}
			lastRowY--;
			int row = lastRowY - y0;
			// offsetTable[size - 2][row] holds the [start, end) column span of the cell's shape on
			// that row.
			final int[][] rowSpans = GameEngine.offsetTable[size - 2];
			if (this.topDown) {
				final ProjectedVector[] projected = this.spriteCache[size - 2];
				// Palettes 1 to 15 mirror v for vertices on the back half (rotated z < 0); other
				// palettes sample without mirroring. The four loops below differ only in this
				// choice and in whether normals come from spriteCache or from transform.
				if (palette > 0 && palette <= 15) {
					// Rows are filled bottom to top. In each row, idx walks right to left through
					// three loops, so the row's size entries are each written exactly once: zero
					// right of the span, shaded inside it, zero left of it.
					for (; row >= firstRow; row--) {
						int spanStart = rowSpans[row][0] + x0;
						final int clipLeft = this.viewX;
						// The span is clamped to the viewport's columns, and its end is made
						// inclusive by the decrement below.
						if (spanStart <= clipLeft) {
							spanStart = clipLeft;
						}
						int startCol = spanStart - x0;
						int spanEnd = rowSpans[row][1] + x0;
						final int clipRight = this.viewX + this.viewWidth;
						if (spanEnd >= clipRight) {
							spanEnd = clipRight;
						}
						spanEnd--;
						int endCol = spanEnd - x0;
						// An empty clipped span is forced to start 0, end -1, so the whole row is
						// zeroed.
						if (endCol < startCol) {
							startCol = 0;
							endCol = -1;
						}
						final int rowBase = row * size;
						final int rowEnd = endCol + rowBase;
						final int rowStart = startCol + rowBase;
						int idx;
						for (idx = (row + 1) * size - 1; idx > rowEnd; idx--) {
							pixels[idx] = 0;
						}
						for (; idx >= rowStart; idx--) {
							final Vertex vertex = vertices[idx];
							final ProjectedVector normal = projected[idx];
							final int color = vertex.color;
							// u and v are the vertex rotated by rows 0 and 1 of the composed
							// rotation, in fixed point.
							final int u = (int)((long)vertex.x * rotation.m00 + (long)vertex.y * rotation.m01 + (long)vertex.z * rotation.m02 >> 14);
							int v = (int)((long)vertex.x * rotation.m10 + (long)vertex.y * rotation.m11 + (long)vertex.z * rotation.m12 >> 14);
							if ((int)((long)vertex.x * rotation.m20 + (long)vertex.y * rotation.m21 + (long)vertex.z * rotation.m22 >> 14) < 0) {
								v = -v;
							}
							v += 16384;
							// The offset moves the range [-1, 1) to [0, 2); >> 8 and & 0x7F then
							// pick one of 128 texels per axis. Example: u = 0 gives column 64, and
							// u = 16384 wraps to column 0.
							final int texel = paletteMap[(v >> 8 & 0x7F) * 128 + (u + 16384 >> 8 & 0x7F)];
							final int red = texel >> 16 & 0xFF;
							final int green = texel >> 8 & 0xFF;
							final int blue = texel & 0xFF;
							// Diffuse term is normal · light, clamped to [0, 16383].
							int diffuse = (int)((long)normal.projX * lightDirX + (long)normal.projY * lightDirY + (long)normal.projZ * lightDirZ >> 14);
							if (diffuse < 0) {
								diffuse = 0;
							}
							else if (diffuse > 16383) {
								diffuse = 16383;
							}
							final int twiceDiffuse = diffuse * 2;
							// Brightness runs from 64 at no diffuse light to 253 at full: 32766 >>
							// 9 = 63, and 63·3 + 64 = 253.
							final int brightness = (twiceDiffuse >> 9) * 3 + 64;
							// Reflection of the light direction about the normal, 2(n·l)n - l,
							// dotted with the view direction, gives the specular term.
							final int reflectX = (int)((long)twiceDiffuse * normal.projX + 8192L >> 14) - lightDirX;
							int specular = (int)((long)((int)((long)twiceDiffuse * normal.projY + 8192L >> 14) - lightDirY) * viewDirY
									+ (long)reflectX * viewDirX + (long)((int)((long)twiceDiffuse * normal.projZ + 8192L >> 14) - lightDirZ) * viewDirZ
									>> 14);
							if (specular < 0) {
								specular = 0;
							}
							else if (specular > 16383) {
								specular = 16383;
							}
							// shadeOf turns the clamped specular term into a highlight level.
							final int highlight = GameEngine.shadeOf(specular);
							// intensity is the brightness share left after the highlight. Example:
							// highlight 0 and brightness 253 give 65280·253 >> 16 = 252.
							final int intensity = (65280 - highlight) * brightness >> 16;
							// Each channel becomes channel·intensity + highlight, rounded to a
							// byte in bits 16, 8 and 0; vertex.color is added on top of the packed
							// RGB. Example: red 200 with intensity 252 gives 50400, masked to
							// 0xC400, so red is 196.
							pixels[idx] = (highlight + intensity * blue >> 8)
									+ (((red * intensity + highlight & 0xFF00) << 8) + color + (green * intensity + highlight & 0xFF00));
						}
						for (; idx >= rowBase; idx--) {
							pixels[idx] = 0;
						}
					}
				}
				else {
					for (; row >= firstRow; row--) {
						int spanStart = rowSpans[row][0] + x0;
						final int clipLeft = this.viewX;
						if (spanStart <= clipLeft) {
							spanStart = clipLeft;
						}
						int startCol = spanStart - x0;
						int spanEnd = rowSpans[row][1] + x0;
						final int clipRight = this.viewX + this.viewWidth;
						if (spanEnd >= clipRight) {
							spanEnd = clipRight;
						}
						spanEnd--;
						int endCol = spanEnd - x0;
						if (endCol < startCol) {
							startCol = 0;
							endCol = -1;
						}
						final int rowBase = row * size;
						final int rowEnd = endCol + rowBase;
						final int rowStart = startCol + rowBase;
						int idx;
						for (idx = (row + 1) * size - 1; idx > rowEnd; idx--) {
							pixels[idx] = 0;
						}
						for (; idx >= rowStart; idx--) {
							final Vertex vertex = vertices[idx];
							final ProjectedVector normal = projected[idx];
							final int color = vertex.color;
							final int u = (int)((long)vertex.x * rotation.m00 + (long)vertex.y * rotation.m01 + (long)vertex.z * rotation.m02 >> 14);
							final int texel = paletteMap[((int)((long)vertex.x * rotation.m10 + (long)vertex.y * rotation.m11 + (long)vertex.z * rotation.m12 >> 14)
									+ 16384 >> 8 & 0x7F) * 128 + (u + 16384 >> 8 & 0x7F)];
							final int red = texel >> 16 & 0xFF;
							final int green = texel >> 8 & 0xFF;
							final int blue = texel & 0xFF;
							int diffuse = (int)((long)normal.projX * lightDirX + (long)normal.projY * lightDirY + (long)normal.projZ * lightDirZ >> 14);
							if (diffuse < 0) {
								diffuse = 0;
							}
							else if (diffuse > 16383) {
								diffuse = 16383;
							}
							final int twiceDiffuse = diffuse * 2;
							final int brightness = (twiceDiffuse >> 9) * 3 + 64;
							final int reflectX = (int)((long)twiceDiffuse * normal.projX + 8192L >> 14) - lightDirX;
							int specular = (int)((long)((int)((long)twiceDiffuse * normal.projY + 8192L >> 14) - lightDirY) * viewDirY
									+ (long)reflectX * viewDirX + (long)((int)((long)twiceDiffuse * normal.projZ + 8192L >> 14) - lightDirZ) * viewDirZ
									>> 14);
							if (specular < 0) {
								specular = 0;
							}
							else if (specular > 16383) {
								specular = 16383;
							}
							final int highlight = GameEngine.shadeOf(specular);
							final int intensity = (65280 - highlight) * brightness >> 16;
							pixels[idx] = (highlight + intensity * blue >> 8)
									+ (color + ((red * intensity + highlight & 0xFF00) << 8) + (green * intensity + highlight & 0xFF00));
						}
						for (; idx >= rowBase; idx--) {
							pixels[idx] = 0;
						}
					}
				}
			}
			else if (palette > 0 && palette <= 15) {
				for (; row >= firstRow; row--) {
					int spanStart = rowSpans[row][0] + x0;
					final int clipLeft = this.viewX;
					if (spanStart <= clipLeft) {
						spanStart = clipLeft;
					}
					int startCol = spanStart - x0;
					int spanEnd = rowSpans[row][1] + x0;
					final int clipRight = this.viewX + this.viewWidth;
					if (spanEnd >= clipRight) {
						spanEnd = clipRight;
					}
					spanEnd--;
					int endCol = spanEnd - x0;
					if (endCol < startCol) {
						startCol = 0;
						endCol = -1;
					}
					final int rowBase = row * size;
					final int rowEnd = endCol + rowBase;
					final int rowStart = startCol + rowBase;
					int idx;
					for (idx = (row + 1) * size - 1; idx > rowEnd; idx--) {
						pixels[idx] = 0;
					}
					for (; idx >= rowStart; idx--) {
						final Vertex vertex = vertices[idx];
						final int color = vertex.color;
						final int u = (int)((long)vertex.x * rotation.m00 + (long)vertex.y * rotation.m01 + (long)vertex.z * rotation.m02 >> 14);
						int v = (int)((long)vertex.x * rotation.m10 + (long)vertex.y * rotation.m11 + (long)vertex.z * rotation.m12 >> 14);
						if ((int)((long)vertex.x * rotation.m20 + (long)vertex.y * rotation.m21 + (long)vertex.z * rotation.m22 >> 14) < 0) {
							v = -v;
						}
						v += 16384;
						final int texel = paletteMap[(v >> 8 & 0x7F) * 128 + (u + 16384 >> 8 & 0x7F)];
						final int red = texel >> 16 & 0xFF;
						final int green = texel >> 8 & 0xFF;
						final int blue = texel & 0xFF;
						// Perspective normal is transform × vertex, with each of the nine products
						// rounded on its own.
						final int partialX = (int)((long)vertex.x * this.transform.m00 + 8192L >> 14);
						final int vertexY = vertex.y;
						final int partialX2 = partialX + (int)((long)this.transform.m01 * vertexY + 8192L >> 14);
						final int vertexZ = vertex.z;
						final int normalX = (int)((long)this.transform.m02 * vertexZ + 8192L >> 14) + partialX2;
						final int partialY = (int)((long)vertex.x * this.transform.m10 + 8192L >> 14);
						final int vertexY2 = vertex.y;
						final int partialY2 = partialY + (int)((long)this.transform.m11 * vertexY2 + 8192L >> 14);
						final int vertexZ2 = vertex.z;
						final int normalY = (int)((long)this.transform.m12 * vertexZ2 + 8192L >> 14) + partialY2;
						final int partialZ = (int)((long)vertex.x * this.transform.m20 + 8192L >> 14);
						final int vertexY3 = vertex.y;
						final int partialZ2 = partialZ + (int)((long)this.transform.m21 * vertexY3 + 8192L >> 14);
						final int normalZ = (int)((long)vertex.z * this.transform.m22 + 8192L >> 14) + partialZ2;
						int diffuse = (int)((long)normalX * lightDirX + 8192L >> 14) + (int)((long)normalY * lightDirY + 8192L >> 14)
								+ (int)((long)normalZ * lightDirZ + 8192L >> 14);
						if (diffuse < 0) {
							diffuse = 0;
						}
						else if (diffuse > 16383) {
							diffuse = 16383;
						}
						final int twiceDiffuse = diffuse * 2;
						final int brightness = (twiceDiffuse >> 9) * 3 + 64;
						// Same reflection-based specular as above, built from the normal computed
						// through transform.
						int specular = (int)((long)((int)((long)twiceDiffuse * normalZ + 8192L >> 14) - lightDirZ) * viewDirZ + 8192L >> 14)
								+ ((int)((long)((int)((long)twiceDiffuse * normalX + 8192L >> 14) - lightDirX) * viewDirX + 8192L >> 14)
								+ (int)((long)((int)((long)twiceDiffuse * normalY + 8192L >> 14) - lightDirY) * viewDirY + 8192L >> 14));
						if (specular < 0) {
							specular = 0;
						}
						else if (specular > 16383) {
							specular = 16383;
						}
						final int highlight = GameEngine.shadeOf(specular);
						final int intensity = (65280 - highlight) * brightness >> 16;
						pixels[idx] = (highlight + intensity * blue >> 8)
								+ (color + ((red * intensity + highlight & 0xFF00) << 8) + (green * intensity + highlight & 0xFF00));
					}
					for (; idx >= rowBase; idx--) {
						pixels[idx] = 0;
					}
				}
			}
			else {
				for (; row >= firstRow; row--) {
					int spanStart = rowSpans[row][0] + x0;
					final int clipLeft = this.viewX;
					if (spanStart <= clipLeft) {
						spanStart = clipLeft;
					}
					int startCol = spanStart - x0;
					int spanEnd = rowSpans[row][1] + x0;
					final int clipRight = this.viewX + this.viewWidth;
					if (spanEnd >= clipRight) {
						spanEnd = clipRight;
					}
					spanEnd--;
					int endCol = spanEnd - x0;
					if (endCol < startCol) {
						startCol = 0;
						endCol = -1;
					}
					final int rowBase = row * size;
					final int rowEnd = endCol + rowBase;
					final int rowStart = startCol + rowBase;
					int idx;
					for (idx = (row + 1) * size - 1; idx > rowEnd; idx--) {
						pixels[idx] = 0;
					}
					for (; idx >= rowStart; idx--) {
						final Vertex vertex = vertices[idx];
						final int color = vertex.color;
						// Without mirroring, the texel is indexed directly by the rotated u and v,
						// with the same wrap to 128×128.
						final int texel = paletteMap[((int)((long)vertex.x * rotation.m00 + (long)vertex.y * rotation.m01 + (long)vertex.z * rotation.m02 >> 14)
								+ 16384 >> 8 & 0x7F) + ((int)((long)vertex.x * rotation.m10 + (long)vertex.y * rotation.m11
								+ (long)vertex.z * rotation.m12 >> 14) + 16384 >> 8 & 0x7F) * 128];
						final int red = texel >> 16 & 0xFF;
						final int green = texel >> 8 & 0xFF;
						final int blue = texel & 0xFF;
						final int vertexX = vertex.x;
						final int partialX = (int)((long)this.transform.m00 * vertexX + 8192L >> 14);
						final int vertexY = vertex.y;
						final int partialX2 = partialX + (int)((long)this.transform.m01 * vertexY + 8192L >> 14);
						final int vertexZ = vertex.z;
						final int normalX = partialX2 + (int)((long)this.transform.m02 * vertexZ + 8192L >> 14);
						final int vertexX2 = vertex.x;
						final int partialY = (int)((long)this.transform.m10 * vertexX2 + 8192L >> 14);
						final int vertexY2 = vertex.y;
						final int partialY2 = partialY + (int)((long)this.transform.m11 * vertexY2 + 8192L >> 14);
						final int vertexZ2 = vertex.z;
						final int normalY = partialY2 + (int)((long)this.transform.m12 * vertexZ2 + 8192L >> 14);
						final int vertexX3 = vertex.x;
						final int partialZ = (int)((long)this.transform.m20 * vertexX3 + 8192L >> 14);
						final int vertexY3 = vertex.y;
						final int normalZ = partialZ + (int)((long)this.transform.m21 * vertexY3 + 8192L >> 14) + (int)((long)vertex.z * this.transform.m22 + 8192L >> 14);
						int diffuse = (int)((long)normalX * lightDirX + 8192L >> 14) + (int)((long)normalY * lightDirY + 8192L >> 14)
								+ (int)((long)normalZ * lightDirZ + 8192L >> 14);
						if (diffuse < 0) {
							diffuse = 0;
						}
						else if (diffuse > 16383) {
							diffuse = 16383;
						}
						final int twiceDiffuse = diffuse * 2;
						final int brightness = (twiceDiffuse >> 9) * 3 + 64;
						int specular = (int)((long)((int)((long)twiceDiffuse * normalZ + 8192L >> 14) - lightDirZ) * viewDirZ + 8192L >> 14)
								+ ((int)((long)((int)((long)twiceDiffuse * normalX + 8192L >> 14) - lightDirX) * viewDirX + 8192L >> 14)
								+ (int)((long)((int)((long)twiceDiffuse * normalY + 8192L >> 14) - lightDirY) * viewDirY + 8192L >> 14));
						if (specular < 0) {
							specular = 0;
						}
						else if (specular > 16383) {
							specular = 16383;
						}
						final int highlight = GameEngine.shadeOf(specular);
						final int intensity = (65280 - highlight) * brightness >> 16;
						pixels[idx] = (highlight + blue * intensity >> 8)
								+ (color + ((red * intensity + highlight & 0xFF00) << 8) + (green * intensity + highlight & 0xFF00));
					}
					for (; idx >= rowBase; idx--) {
						pixels[idx] = 0;
					}
				}
			}
		}
		// Records the blitted rectangle (size + 2 by size + 3) and sets flag 4 to 1. render later
		// clips overlay redraws to this rectangle, and renderSpriteAt and drawActorAt clear the
		// flag unless keepCache is set.
		if (this.topDown) {
			GameEngine.spriteRects[slot + 0][0] = x0;
			GameEngine.spriteRects[slot + 0][1] = y0;
			GameEngine.spriteRects[slot + 0][2] = size + 2;
			GameEngine.spriteRects[slot + 0][3] = size + 3;
			GameEngine.spriteRects[slot + 0][4] = 1;
		}
		// Blits the size × size buffer at (x0, y0), whether it was freshly shaded or reused from
		// the cache.
		GameEngine.drawBuffer(graphics, pixels, 0, size, x0, y0, size, size, true, true, 0, -1, true);
	}
	
	/**
	 * Draws an actor as a cell centred on (level, rank), with a diameter of score rounded to
	 * pixels; attached actors are one pixel larger. layer gives the slot, hold the palette, motion
	 * the orientation, and posX, posY, timer the world point. Example: score 171394 rounds to 10
	 * pixels, so half is 5.
	 */
	private void drawActor(final Graphics graphics, final Actor actor) {
		final int size = actor.score + 8192 >> 14;
		final int half = size >> 1;
		this.drawCell(graphics, actor.level - half, actor.rank - half, actor.attached ? (size + 1) : size, actor.layer, actor.hold, actor.motion, actor.posX, actor.posY, actor.timer);
	}
	
	/**
	 * Rasterizes one world-space triangle with texture coordinates into target, a viewWidth-wide
	 * buffer whose origin is (viewX, viewY). Texture lookup is perspective-correct, and each
	 * covered pixel is blended over the existing one.
	 */
	private void drawWarped(final int[] target, final int[] texture, final int x0, final int y0, final int z0, final int u0, final int v0, final int x1, final int y1, final int z1, final int u1, final int v1, final int x2, final int y2, final int z2, final int u2, final int v2) {
		// project overwrites screenX, screenY and depth, so each vertex's results are copied out
		// before the next call.
		this.project(x0, y0, z0, true);
		final int screenX0 = this.screenX;
		final int screenY0 = this.screenY;
		final int depth0 = this.depth;
		this.project(x1, y1, z1, true);
		final int screenX1 = this.screenX;
		final int screenY1 = this.screenY;
		final int depth1 = this.depth;
		this.project(x2, y2, z2, true);
		final int screenX2 = this.screenX;
		final int screenY2 = this.screenY;
		final int depth2 = this.depth;
		// Screen bounding box of the three projected vertices.
		int left = (screenX1 < screenX2) ? screenX1 : screenX2;
		if (screenX0 < left) {
			left = screenX0;
		}
		int right = (screenX1 > screenX2) ? screenX1 : screenX2;
		if (screenX0 > right) {
			right = screenX0;
		}
		int top = (screenY1 < screenY2) ? screenY1 : screenY2;
		if (screenY0 < top) {
			top = screenY0;
		}
		int bottom = (screenY1 > screenY2) ? screenY1 : screenY2;
		if (screenY0 > bottom) {
			bottom = screenY0;
		}
		final int clipLeft = this.viewX;
		// Clamps the box to the viewport, with right and bottom made inclusive.
		if (left <= clipLeft) {
			left = clipLeft;
		}
		int py = this.viewY;
		if (top > py) {
			py = top;
		}
		int endX = this.viewX + this.viewWidth - 1;
		if (right < endX) {
			endX = right;
		}
		final int clipBottom = this.viewY + this.viewHeight - 1;
		if (bottom >= clipBottom) {
			bottom = clipBottom;
		}
		// The tests are strict, so a box one pixel wide or high, or one clipped away entirely, is
		// skipped.
		if (endX > left && bottom > py) {
			// Twice the triangle's signed screen area, inverted with the rounding reciprocal; a
			// zero-area triangle, or a zero vertex depth below, makes the division throw
			// ArithmeticException.
			final int inverseArea = (int)(536870912L / (screenX0 * screenY1 - screenX0 * screenY2 - screenX1 * screenY0 + screenX1 * screenY2 + screenX2 * screenY0 - screenX2 * screenY1)
					+ 1L) >> 1;
			// Texture width and height are taken as the spread of the u and v values, which
			// sampleBlend receives along with the coordinates.
			final int maxU12 = (u1 > u2) ? u1 : u2;
			final int maxU = (u0 > maxU12) ? u0 : maxU12;
			final int minU12 = (u1 < u2) ? u1 : u2;
			final int textureWidth = maxU - ((u0 < minU12) ? u0 : minU12);
			final int maxV12 = (v1 > v2) ? v1 : v2;
			final int maxV = (v0 > maxV12) ? v0 : maxV12;
			final int minV12 = (v1 < v2) ? v1 : v2;
			final int textureHeight = maxV - ((v0 < minV12) ? v0 : minV12);
			// Interpolating u/depth, v/depth and 1/depth linearly in screen space, then dividing,
			// gives perspective-correct texture coordinates.
			final int inverseDepth0 = (int)(536870912L / depth0 + 1L) >> 1;
			final int inverseDepth1 = (int)(536870912L / depth1 + 1L) >> 1;
			final int inverseDepth2 = (int)(536870912L / depth2 + 1L) >> 1;
			final int uOverDepth0 = u0 * inverseDepth0;
			final int uOverDepth1 = u1 * inverseDepth1;
			final int uOverDepth2 = u2 * inverseDepth2;
			final int vOverDepth0 = v0 * inverseDepth0;
			final int vOverDepth1 = v1 * inverseDepth1;
			final int vOverDepth2 = v2 * inverseDepth2;
			for (; py <= bottom; py++) {
				// Start index of this row in target, relative to the viewport origin.
				int offset = left - this.viewX + (py - this.viewY) * this.viewWidth;
				for (int px = left; px <= endX; px++) {
					// Barycentric weights from the three edge functions, scaled by inverseArea so
					// that together they sum to about 1.0.
					final int weight0 = (int)((long)(px * screenY1 - px * screenY2 - screenX1 * py + screenX1 * screenY2 + screenX2 * py - screenX2 * screenY1)
							* inverseArea + 8192L >> 14);
					final int weight1 = (int)((long)(screenX0 * py - screenX0 * screenY2 - px * screenY0 + px * screenY2 + screenX2 * screenY0 - screenX2 * py)
							* inverseArea + 8192L >> 14);
					final int weight2 = (int)((long)(screenX0 * screenY1 - screenX0 * py - screenX1 * screenY0 + screenX1 * py + px * screenY0 - px * screenY1)
							* inverseArea + 8192L >> 14);
					// Inside the triangle each edge function has the same sign as the area, so
					// after scaling all weights are non-negative for either winding.
					if (weight0 >= 0 && weight1 >= 0 && weight2 >= 0) {
						// correction is the reciprocal of the interpolated 1/depth, and it turns
						// the interpolated u/depth and v/depth back into u and v.
						final int correction = (int)(536870912L / ((int)((long)weight0 * inverseDepth0 + 8192L >> 14)
								+ (int)((long)weight1 * inverseDepth1 + 8192L >> 14) + (int)((long)weight2 * inverseDepth2 + 8192L >> 14)) + 1L)
								>> 1;
						final int sample = GameEngine.sampleBlend(texture,
								(int)((long)((int)((long)weight0 * uOverDepth0 + 8192L >> 14)
								+ (int)((long)weight1 * uOverDepth1 + 8192L >> 14) + (int)((long)weight2 * uOverDepth2 + 8192L >> 14)) * correction
								+ 8192L >> 14),
								(int)((long)correction * ((int)((long)weight0 * vOverDepth0 + 8192L >> 14)
								+ (int)((long)weight1 * vOverDepth1 + 8192L >> 14) + (int)((long)weight2 * vOverDepth2 + 8192L >> 14))
								+ 8192L >> 14), textureWidth, textureHeight);
						// blendColor mixes the sample into the pixel already there, so later
						// triangles draw over earlier ones.
						target[offset] = GameEngine.blendColor(target[offset], sample);
					}
					offset++;
				}
			}
		}
	}
	
	/**
	 * Builds the perspective ground image: the ground sprite lies flat at z = 0, and each overlay
	 * hit-box quad stands between overlayHeight and 0. Everything is drawn into a new groundPixels
	 * through drawWarped.
	 */
	public final void buildGround() {
		final SpriteBank spriteBank = GameEngine.banks[1];
		final int[] bounds = new int[4];
		// bounds holds left, top, right and bottom. Rows (bounds[1], bounds[3]) become world X,
		// and columns (bounds[0], bounds[2]) become world Y, each scaled by worldScale and shifted
		// by a fixed offset.
		spriteBank.getBounds(bounds, 2, 0, 0, 0, false);
		final int boundTop = bounds[1] << 14;
		final int nearX = 4358144 + (int)((long)TimingConstants.worldScale * boundTop + 8192L >> 14);
		final int boundLeft = bounds[0] << 14;
		final int nearY = -6553600 + (int)((long)TimingConstants.worldScale * boundLeft + 8192L >> 14);
		final int boundBottom = bounds[3] << 14;
		final int farX = 4358144 + (int)((long)TimingConstants.worldScale * boundBottom + 8192L >> 14);
		final int boundRight = bounds[2] << 14;
		final int farY = -6553600 + (int)((long)TimingConstants.worldScale * boundRight + 8192L >> 14);
		final int width = bounds[2] - bounds[0];
		final int height = bounds[3] - bounds[1];
		// The ground texture is built once and kept in GameEngine.groundBuffer; it is rebuilt only
		// while that field is null.
		if (GameEngine.groundBuffer == null) {
			GameEngine.groundBuffer = spriteBank.buildPixels(2, LevelData.groundFrames[GameEngine.levelIndex], null, 2, 0);
			GameEngine.setBuffer(GameEngine.groundBuffer, width, height);
		}
		final int[] groundBuffer = GameEngine.groundBuffer;
		this.groundPixels = new int[this.viewWidth * this.viewHeight];
		// The quad is split into two triangles along the diagonal from (near, far) to (far, near).
		// Texture u follows world Y and v follows world X, with the four corners at (0,0), (w,0),
		// (0,h) and (w,h).
		this.drawWarped(this.groundPixels, groundBuffer, nearX, nearY, 0, 0, 0, nearX, farY, 0, width, 0, farX, nearY, 0, 0, height);
		this.drawWarped(this.groundPixels, groundBuffer, farX, farY, 0, width, height, nearX, farY, 0, width, 0, farX, nearY, 0, 0, height);
		final SpriteBank spriteBank2 = GameEngine.banks[LevelData.overlayBanks[GameEngine.levelIndex]];
		final int[] pixels = spriteBank2.buildPixels(2, 0, null, 2, 0);
		final int pixelsWidth = spriteBank2.getWidth(2);
		final int pixelsHeight = spriteBank2.getHeight(2);
		GameEngine.setBuffer(pixels, pixelsWidth, pixelsHeight);
		// Each group of 8 values is four corners given as (column, row). Even entries map to world
		// Y and odd entries to world X.
		final int[] hitBoxes = spriteBank2.getHitBoxes(0, null, 0, -1);
		if (hitBoxes != null) {
			for (int i = 0; i < hitBoxes.length; i += 8) {
				final int cornerX0 = 4358144 + (int)((long)(hitBoxes[i + 1] << 14) * TimingConstants.worldScale + 8192L >> 14);
				final int cornerY0 = -6553600 + (int)((long)(hitBoxes[i] << 14) * TimingConstants.worldScale + 8192L >> 14);
				final int cornerX1 = 4358144 + (int)((long)(hitBoxes[i + 3] << 14) * TimingConstants.worldScale + 8192L >> 14);
				final int cornerY1 = -6553600 + (int)((long)(hitBoxes[i + 2] << 14) * TimingConstants.worldScale + 8192L >> 14);
				final int cornerX2 = 4358144 + (int)((long)(hitBoxes[i + 5] << 14) * TimingConstants.worldScale + 8192L >> 14);
				final int cornerY2 = -6553600 + (int)((long)(hitBoxes[i + 4] << 14) * TimingConstants.worldScale + 8192L >> 14);
				final int cornerX3 = 4358144 + (int)((long)(hitBoxes[i + 7] << 14) * TimingConstants.worldScale + 8192L >> 14);
				final int cornerY3 = -6553600 + (int)((long)(hitBoxes[i + 6] << 14) * TimingConstants.worldScale + 8192L >> 14);
				// Triangles (0,1,2) and (0,3,2) cover the quad. Corners 0 and 1 are raised to
				// overlayHeight, corners 2 and 3 stay at 0, and the texture corners are (0,0),
				// (w,0), (w,h) and (0,h).
				this.drawWarped(this.groundPixels, pixels, cornerX0, cornerY0, LevelData.overlayHeight, 0, 0, cornerX1, cornerY1, LevelData.overlayHeight, pixelsWidth, 0, cornerX2, cornerY2, 0, pixelsWidth, pixelsHeight);
				this.drawWarped(this.groundPixels, pixels, cornerX0, cornerY0, LevelData.overlayHeight, 0, 0, cornerX3, cornerY3, 0, 0, pixelsHeight, cornerX2, cornerY2, 0, pixelsWidth, pixelsHeight);
			}
		}
	}
	
	/**
	 * Draws one frame. Top-down mode layers the background, the actors in several passes, their
	 * trails and the overlays. Perspective mode sorts visible actors by scale and composites them
	 * around the prebuilt ground and shadow buffers.
	 */
	public final void render(final Graphics graphics) {
		if (this.topDown) {
			// Background: ground bank frame 2, then overlay bank frame 0, at the same layout
			// position.
			GameEngine.banks[1].draw(graphics, 2, GameEngine.layoutValue(5, 3, 2), GameEngine.layoutValue(5, 3, 3), 0, 0, 0);
			GameEngine.banks[LevelData.overlayBanks[GameEngine.levelIndex]].draw(graphics, 0, GameEngine.layoutValue(5, 3, 2), GameEngine.layoutValue(5, 3, 3), 0, 0, 0);
			// The value from frameCount() is handed back to setFrame after the first pass; during
			// that pass the ground bank shows the level's ground frame.
			final int frameCount = GameEngine.banks[1].frameCount();
			GameEngine.banks[1].setFrame(LevelData.groundFrames[GameEngine.levelIndex]);
			// Each actor loop walks from firstActor through parent links and stops at null or at
			// the first actor whose layer is above 15.
			for (Actor actor = GameEngine.firstActor; actor != null && actor.layer <= 15; actor = actor.parent) {
				// Pass 1: attached actors with a positive timer. After each one is drawn, both
				// ground and overlay are redrawn clipped to its rectangle, so they cover it.
				if (actor.attached && !actor.removed && actor.timer > 0) {
					this.projectActor(actor);
					actor.level = this.screenX;
					actor.rank = this.screenY;
					actor.score = this.spriteScale;
					this.drawActor(graphics, actor);
					final int[] array = GameEngine.spriteRects[actor.layer];
					// Clipping to spriteRects[layer] limits the redraw to the cell just blitted;
					// the full-screen clip is restored afterwards.
					GameEngine.setClip(graphics, array[0], array[1], array[2], array[3]);
					GameEngine.banks[1].draw(graphics, 2, GameEngine.layoutValue(5, 3, 2), GameEngine.layoutValue(5, 3, 3), 0, 0, 0);
					GameEngine.banks[LevelData.overlayBanks[GameEngine.levelIndex]].draw(graphics, 0, GameEngine.layoutValue(5, 3, 2), GameEngine.layoutValue(5, 3, 3), 0, 0, 0);
					GameEngine.setClip(graphics, 0, 0, 480, 320);
				}
			}
			GameEngine.banks[1].setFrame(frameCount);
			for (Actor actor2 = GameEngine.firstActor; actor2 != null && actor2.layer <= 15; actor2 = actor2.parent) {
				// Pass 2: attached actors with timer 0 or below; only the overlay is redrawn over
				// them.
				if (actor2.attached && !actor2.removed && actor2.timer <= 0) {
					this.projectActor(actor2);
					actor2.level = this.screenX;
					actor2.rank = this.screenY;
					actor2.score = this.spriteScale;
					this.drawActor(graphics, actor2);
					final int[] array2 = GameEngine.spriteRects[actor2.layer];
					GameEngine.setClip(graphics, array2[0], array2[1], array2[2], array2[3]);
					GameEngine.banks[LevelData.overlayBanks[GameEngine.levelIndex]].draw(graphics, 0, GameEngine.layoutValue(5, 3, 2), GameEngine.layoutValue(5, 3, 3), 0, 0, 0);
					GameEngine.setClip(graphics, 0, 0, 480, 320);
				}
			}
			// Pass 3 projects free actors without drawing them, so their positions and timers are
			// updated before the passes that draw them.
			for (Actor actor3 = GameEngine.firstActor; actor3 != null && actor3.layer <= 15; actor3 = actor3.parent) {
				if (!actor3.attached) {
					this.projectActor(actor3);
					actor3.level = this.screenX;
					actor3.rank = this.screenY;
					actor3.score = this.spriteScale;
				}
			}
			for (Actor actor4 = GameEngine.firstActor; actor4 != null && actor4.layer <= 15; actor4 = actor4.parent) {
				// Pass 4: free actors not in a delay arc, each followed by its trail and then an
				// overlay redraw over its rectangle.
				if (!actor4.attached && actor4.delay <= 0) {
					this.drawActor(graphics, actor4);
					// motion trail behind fast actors
					if (actor4.speed > 819200 && GameEngine.showBonus) {
						// The trail samples a grid one pixel wider than the cell. halfSize is the
						// fixed-point radius, so the trail is a capsule as wide as the sprite.
						final int size = (actor4.score + 8192 >> 14) + 1;
						final int halfSize = actor4.score / 2;
						final int posX = actor4.posX;
						final int directionX = actor4.direction[0];
						// Tail is the position minus speed·direction scaled by 2731/16384, about
						// one sixth. Example: speed 100.0 along +X puts the tail about 16.7 units
						// behind.
						final int tailX = posX - (int)((int)((long)actor4.speed * directionX + 8192L >> 14) * 2731L + 8192L >> 14);
						final int posY = actor4.posY;
						final int directionY = actor4.direction[1];
						final int tailY = posY - (int)((int)((long)actor4.speed * directionY + 8192L >> 14) * 2731L + 8192L >> 14);
						final int unusedPosX = actor4.posX;
						// Head and tail go through the top-down map and are kept in fixed point
						// (<< 14) for sub-pixel stepping.
						final int headX = 480 - (((int)(-actor4.posY * 10082L + 8192L >> 14) + 8192 >> 14) - GameEngine.hudOffset) + 5 << 14;
						final int headPosX = actor4.posX;
						final int unusedPosY = actor4.posY;
						int headY = ((int)(headPosX * 10082L + 8192L >> 14) + 8192 >> 14) - 54 + 10 << 14;
						final int tailScreenX = 480 - (((int)(-tailY * 10082L + 8192L >> 14) + 8192 >> 14) - GameEngine.hudOffset) + 5 << 14;
						final int tailScreenY = ((int)(tailX * 10082L + 8192L >> 14) + 8192 >> 14) - 54 + 10 << 14;
						// Bounding box of head and tail, widened by the radius and rounded to
						// pixels.
						final int left = ((headX < tailScreenX) ? headX : tailScreenX) - halfSize + 8192 >> 14;
						final int top = ((headY < tailScreenY) ? headY : tailScreenY) - halfSize + 8192 >> 14;
						final int right = ((headX > tailScreenX) ? headX : tailScreenX) + halfSize + 8192 >> 14;
						final int bottom = ((headY > tailScreenY) ? headY : tailScreenY) + halfSize + 8192 >> 14;
						final int[] buffer = SpriteBank.ensureBuffer((int[])null);
						final int deltaX = tailScreenX - headX;
						final int deltaY = tailScreenY - headY;
						final int trailLength = GameEngine.distance2(deltaX, deltaY);
						// (unitX, unitY) points from head to tail, and (negUnitY, unitX) is its
						// perpendicular.
						final int inverseLength = (int)(536870912L / trailLength + 1L) >> 1;
						final int unitX = (int)((long)deltaX * inverseLength + 8192L >> 14);
						final int unitY = (int)((long)deltaY * inverseLength + 8192L >> 14);
						final int negUnitY = -unitY;
						final int width = right - left;
						final int height = bottom - top;
						// along and across are the top-left pixel's offset from the head,
						// projected onto the trail axis and onto its perpendicular.
						int along = (top - (headY + 8192 >> 14)) * unitY + (left - (headX + 8192 >> 14)) * unitX;
						// Pre-adding the rounding half makes headY >> 14 below round the same way
						// as (headY + 8192) >> 14 above.
						headY += 8192;
						int across = (left - (headX + 8192 >> 14)) * negUnitY + (top - (headY >> 14)) * unitX;
						// The trail takes its colours from the actor's own lit cell buffer.
						final int[] shadow = GameEngine.litBuffers[actor4.layer];
						final int halfCells = size >> 1;
						// Index of the cell's centre pixel, at row halfCells and column halfCells
						// of a size-wide grid.
						final int centre = halfCells * (size + 1);
						final int radiusSquared = (int)((long)halfSize * halfSize + 8192L >> 14);
						for (int row = 0; row < height; row++) {
							int col = 0;
							int index = width * row;
							while (col < width) {
								// Only pixels within the radius of the axis are candidates. reach
								// subtracts the circular cap depth, sqrt(r² - across²), so the
								// trail's ends are rounded.
								if (((across < 0) ? -across : across) < halfSize) {
									final int reach = along + halfSize - GameEngine.sqrtFixed(radiusSquared - (int)((long)across * across + 8192L >> 14));
									// Pixels ahead of the head, or past the tail, stay
									// transparent.
									if (along > 0 && reach < trailLength) {
										final int cellX = (int)((long)across * negUnitY + 8192L >> 14) + 8192 >> 14;
										int cellY = -halfCells;
										final int maxCell = halfCells - 1;
										// Both cell coordinates are clamped to [-halfCells,
										// halfCells - 1] so the lookup stays inside the size ×
										// size buffer.
										final int clampedX = (cellX < cellY) ? cellY : ((cellX > maxCell) ? maxCell : cellX);
										final int rawCellY = (int)((long)across * unitX + 8192L >> 14) + 8192 >> 14;
										if (rawCellY >= cellY) {
											if (rawCellY > maxCell) {
												cellY = maxCell;
											}
											else {
												cellY = rawCellY;
											}
										}
										// Alpha fades linearly from 95 at the head to 0 at the
										// tail: 1556480 is 95·16384. Example: reach at half the
										// length gives (1556480 - 778240 + 8192) >> 14 = 48.
										buffer[index] = (shadow[cellY * size + (centre + clampedX)] & 0xFFFFFF) + (1556480
												- (int)((long)reach * inverseLength + 8192L >> 14) * 95 + 8192 >> 14 << 24);
									}
									else {
										buffer[index] = 0;
									}
								}
								else {
									buffer[index] = 0;
								}
								// Moving one column right adds the step along both axes; the row
								// step below undoes width columns and moves down one row.
								across += negUnitY;
								col++;
								index++;
								along += unitX;
							}
							along += unitY - width * unitX;
							across += unitX - width * negUnitY;
						}
						GameEngine.drawBuffer(GameEngine.screenBuffer, buffer, 0, width, left, top, width, height, true, true, 0, -1, true);
						// The actor's rectangle is replaced by the trail's box, so the overlay
						// redraw below covers the whole trail.
						GameEngine.setRect(GameEngine.spriteRects[actor4.layer + 0], left, top, width, height);
					}
					final int[] array4 = GameEngine.spriteRects[actor4.layer];
					GameEngine.setClip(graphics, array4[0], array4[1], array4[2], array4[3]);
					GameEngine.banks[LevelData.overlayBanks[GameEngine.levelIndex]].draw(graphics, 0, GameEngine.layoutValue(5, 3, 2), GameEngine.layoutValue(5, 3, 3), 0, 0, 0);
					GameEngine.setClip(graphics, 0, 0, 480, 320);
				}
			}
			// Layer-27 overlay actors are linked through next and drawn with hudSprite at their
			// top-down screen position.
			for (Actor overlayHead = Actor.overlayHead; overlayHead != null && overlayHead.layer == 27; overlayHead = overlayHead.next) {
				final int unusedPosX = overlayHead.posX;
				final int overlayX = 480 - (((int)(-overlayHead.posY * 10082L + 8192L >> 14) + 8192 >> 14) - GameEngine.hudOffset) + 5;
				final int posX = overlayHead.posX;
				final int unusedPosY = overlayHead.posY;
				GameEngine.hudSprite.draw(graphics, 0, overlayX, ((int)(posX * 10082L + 8192L >> 14) + 8192 >> 14) - 54 + 10, 0, 0, 0);
			}
			// Free actors in a delay arc are drawn last, above the overlays redrawn for the other
			// actors.
			for (Actor actor5 = GameEngine.firstActor; actor5 != null && actor5.layer <= 15; actor5 = actor5.parent) {
				if (!actor5.attached && actor5.delay > 0) {
					this.drawActor(graphics, actor5);
				}
			}
			GameEngine.playTrack();
		}
		else {
			// The perspective viewport moves to x = 396 in mode 1, and the centre follows it.
			if (GameEngine.mode == 1) {
				this.viewX = 396;
				this.centerX = this.viewX + this.viewWidth / 2 << 14;
			}
			else {
				this.viewX = 0;
				this.centerX = this.viewX + this.viewWidth / 2 << 14;
			}
			// Global clipping is switched off during the frame and restored at the end.
			final boolean clipping = GameEngine.clipping;
			GameEngine.clipping = false;
			// playSound is called with a mode-dependent id here, and with a different one after
			// drawing.
			if (GameEngine.mode == 0) {
				GameEngine.playSound(37);
			}
			else {
				GameEngine.playSound(39);
			}
			// Clip to the viewport widened by 10 pixels on the right and bottom.
			GameEngine.setClip(graphics, this.viewX, this.viewY, this.viewWidth + 10, this.viewHeight + 10);
			for (int k = 0; k < GameEngine.visibleActors.length; ++k) {
				GameEngine.visibleActors[k] = null;
			}
			for (Actor actor6 = GameEngine.firstActor; actor6 != null && actor6.layer <= 15; actor6 = actor6.parent) {
				if (!actor6.removed) {
					this.projectActor(actor6);
					if (this.spriteScale > 0) {
						// halfDown and halfUp split an odd diameter unevenly for the overlap test.
						// Example: 11 pixels gives 5 and 6.
						final int halfDown = (this.spriteScale + 8192 >> 14) / 2;
						final int halfUp = ((this.spriteScale + 8192 >> 14) + 1) / 2;
						if (this.screenX + halfDown >= this.viewX && halfDown + this.screenY >= this.viewY && this.screenX - halfUp <= this.viewX + this.viewWidth && this.screenY - halfUp <= this.viewY + this.viewHeight) {
							actor6.level = this.screenX;
							actor6.rank = this.screenY;
							actor6.score = this.spriteScale;
							// keep the visible list sorted by scale
							for (int l = 0; l < GameEngine.visibleActors.length; ++l) {
								// Insertion sort by ascending score. Example: [2, 5, null] with 4
								// becomes [2, 4, 5]. When the array is full, the last entry is
								// pushed out, and an actor whose score is not smaller than any
								// entry is not added.
								if (GameEngine.visibleActors[l] == null) {
									GameEngine.visibleActors[l] = actor6;
									break;
								}
								if (GameEngine.visibleActors[l].score > actor6.score) {
									for (int m = GameEngine.visibleActors.length - 1; m > l; --m) {
										GameEngine.visibleActors[m] = GameEngine.visibleActors[m - 1];
									}
									GameEngine.visibleActors[l] = actor6;
									break;
								}
							}
						}
					}
				}
			}
			// Attached, non-dirty actors are drawn smallest scale first, and the ground is
			// composited over them next.
			for (int i = 0; i < GameEngine.visibleActors.length && GameEngine.visibleActors[i] != null; ++i) {
				if (GameEngine.visibleActors[i].attached && !GameEngine.visibleActors[i].dirty) {
					this.drawActor(graphics, GameEngine.visibleActors[i]);
				}
			}
			// Ground is drawn between the two actor passes, so only the second pass appears above
			// it. A null groundPixels means buildGround has not run.
			GameEngine.drawBuffer(GameEngine.screenBuffer, this.groundPixels, 0, this.viewWidth, this.viewX, this.viewY, this.viewWidth, this.viewHeight, true, true, 0, -1, true);
			for (int i = 0; i < GameEngine.visibleActors.length && GameEngine.visibleActors[i] != null; ++i) {
				if (!GameEngine.visibleActors[i].attached || GameEngine.visibleActors[i].dirty) {
					this.drawActor(graphics, GameEngine.visibleActors[i]);
				}
			}
			// Shadow overlay from buildShadows is drawn last, above every actor.
			GameEngine.drawBuffer(GameEngine.screenBuffer, this.shadowPixels, 0, this.viewWidth, this.viewX, this.viewY, this.viewWidth, this.viewHeight, true, true, 0, -1, true);
			GameEngine.setClip(GameEngine.screenBuffer, 0, 0, 480, 320);
			if (GameEngine.mode == 0) {
				GameEngine.playSound(38);
			}
			else {
				GameEngine.playSound(40);
			}
			GameEngine.clipping = clipping;
		}
	}
	
	/**
	 * Draws a cell at a screen point in the top-down layout. The world point it uses for lighting
	 * comes from reversing that layout's pixel offsets and scaling by worldScale, at ground height
	 * -groundDepth.
	 */
	public final void renderSpriteAt(final Graphics graphics, final int x, final int y, final int size, final int slot, final int palette, final Quaternion orientation, final boolean unused) {
		final int half = size >> 1;
		final int worldX = (int)((long)(y + 54 - 10 << 14) * TimingConstants.worldScale + 8192L >> 14);
		final int scale = TimingConstants.worldScale;
		// A size-14 cell has its world X shifted by 5242880, which moves the light and view
		// directions it is shaded with.
		this.drawCell(graphics, x - half, y - half, size, slot, palette, orientation, (size == 14) ? (worldX + 5242880) : worldX,
				(int)((long)(x - 480 - GameEngine.hudOffset - 5 << 14) * scale + 8192L >> 14), -LevelData.groundDepth);
		// Unless keepCache is set, the flag that drawCell set in spriteRects is cleared again.
		if (!GameEngine.keepCache) {
			GameEngine.spriteRects[slot + 0][4] = 0;
		}
	}
	
	/**
	 * Draws an actor at a given screen point and pixel size without moving it. level, rank and
	 * score are overwritten for good; posX and posY are replaced only while the actor is drawn.
	 */
	public final void drawActorAt(final Graphics graphics, final Actor actor, final int x, final int y, final int size, final boolean unused) {
		actor.level = x;
		actor.rank = y;
		actor.score = size << 14;
		final int posX = actor.posX;
		final int posY = actor.posY;
		// Temporary world position from reversing the top-down map, so shading matches the screen
		// point.
		actor.posX = (int)((long)(y + 54 - 10 << 14) * TimingConstants.worldScale + 8192L >> 14);
		final int scale = TimingConstants.worldScale;
		actor.posY = (int)((long)(x - 480 - GameEngine.hudOffset - 5 << 14) * scale + 8192L >> 14);
		final Quaternion motion = actor.motion;
		this.drawActor(graphics, actor);
		// Only posX and posY are put back; level, rank and score keep the values given here.
		actor.posX = posX;
		actor.posY = posY;
		if (!GameEngine.keepCache) {
			GameEngine.spriteRects[actor.layer + 0][4] = 0;
		}
	}
	
	/**
	 * Builds the perspective shadow image: frame 0 of the level's overlay bank is laid flat at
	 * overlayHeight and drawn into a new shadowPixels with the same two-triangle split as
	 * buildGround.
	 */
	public final void buildShadows() {
		final SpriteBank spriteBank = GameEngine.banks[LevelData.overlayBanks[GameEngine.levelIndex]];
		final int[] bounds = new int[4];
		spriteBank.getBounds(bounds, 0, 0, 0, 0, false);
		final int boundTop = bounds[1] << 14;
		final int nearX = 4358144 + (int)((long)TimingConstants.worldScale * boundTop + 8192L >> 14);
		final int boundLeft = bounds[0] << 14;
		final int nearY = -6553600 + (int)((long)TimingConstants.worldScale * boundLeft + 8192L >> 14);
		final int boundBottom = bounds[3] << 14;
		final int farX = 4358144 + (int)((long)TimingConstants.worldScale * boundBottom + 8192L >> 14);
		final int boundRight = bounds[2] << 14;
		final int farY = -6553600 + (int)((long)TimingConstants.worldScale * boundRight + 8192L >> 14);
		final int width = bounds[2] - bounds[0];
		final int height = bounds[3] - bounds[1];
		// The shadow texture is built once and kept in GameEngine.shadowBuffer; it is rebuilt only
		// while that field is null.
		if (GameEngine.shadowBuffer == null) {
			GameEngine.shadowBuffer = spriteBank.buildPixels(0, 0, null, 2, 0);
			GameEngine.setBuffer(GameEngine.shadowBuffer, width, height);
		}
		final int[] shadowBuffer = GameEngine.shadowBuffer;
		this.shadowPixels = new int[this.viewWidth * this.viewHeight];
		this.drawWarped(this.shadowPixels, shadowBuffer, nearX, nearY, LevelData.overlayHeight, 0, 0, nearX, farY, LevelData.overlayHeight, width, 0, farX, nearY, LevelData.overlayHeight, 0, height);
		this.drawWarped(this.shadowPixels, shadowBuffer, farX, farY, LevelData.overlayHeight, width, height, nearX, farY, LevelData.overlayHeight, width, 0, farX, nearY, LevelData.overlayHeight, 0, height);
	}
}
