/*
 * Transforms a ScaledPoint by the renderer's 3x3 Matrix3 in 1<<14 fixed point, treating (scaledX,
 * scaledY, falloff) as a column vector; matrix rows 0, 1 and 2 give screenX, screenY and depth.
 */
package com.solsatra.android.GAND.GloftMPL3.S854x480;

final class TransformedPoint
{
	public int screenX;
	public int screenY;
	public int depth;

	public TransformedPoint(ScaledPoint widePoint, SceneRenderer renderer)
	{
		Matrix3 transform = renderer.transform;

		// Each product is rounded with +8192 before the shift and then summed, so m00 = 16384
		// keeps a scaledX of 100 as 100.
		int x = (int) (transform.m00 * (long) widePoint.scaledX + 8192L >> 14);
		x += (int) (transform.m01 * (long) widePoint.scaledY + 8192L >> 14);
		x += (int) (transform.m02 * (long) widePoint.falloff + 8192L >> 14);

		int y = (int) (transform.m10 * (long) widePoint.scaledX + 8192L >> 14);
		y += (int) (transform.m11 * (long) widePoint.scaledY + 8192L >> 14);
		y += (int) (transform.m12 * (long) widePoint.falloff + 8192L >> 14);

		int z = (int) (transform.m20 * (long) widePoint.scaledX + 8192L >> 14);
		z += (int) (transform.m21 * (long) widePoint.scaledY + 8192L >> 14);
		z += (int) (widePoint.falloff * (long) transform.m22 + 8192L >> 14);

		this.screenX = x;
		this.screenY = y;
		this.depth = z;
	}
}
