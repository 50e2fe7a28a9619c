package com.solsatra.android.GAND.GloftMPL3.S854x480;

final class ScaledPoint {
    public int falloff;
    public int scaledX;
    public int scaledY;
    public int alpha;

    /*
     * Computes scaled coordinates and distance-based falloff value
     * for a point relative to a radius.
     * x, y       - input coordinates (fixed point, 1<<14 scale)
     * viewWidth  - radius (fixed point, 1<<14 scale)
     * halfWidth  - scale factor (fixed point, 1<<14 scale)
     * falloff    - output: sqrt(1 - (distance*halfWidth)^2) in [0,1] fixed point
     */
    public ScaledPoint(int x, int y, int viewWidth, int halfWidth) {
        int distX = projection.vectorLength(x, y); // euclidean distance from origin

        scaledX = (int)((x * (long)halfWidth + 8192L) >> 14);
        scaledY = (int)((y * (long)halfWidth + 8192L) >> 14);

        if (distX < viewWidth) {
			if (distX > viewWidth - 16384) {
				// Fades alpha over the outermost 1.0 (16384) of the radius, 64 raw units per alpha
				// level.
				alpha = (255 - ((distX - viewWidth & 16383) >> 6));
			} else
				alpha = 255;
            // Alpha is kept in the top byte, ready to be ORed into an ARGB colour.
            alpha <<= 24;
            // scaled: t = distX * halfWidth
            // falloff = sqrt(1 - t^2)
            distX = (int)((distX * (long)halfWidth + 8192L) >> 14);
            // Past a scaled distance of 1.0 the argument goes negative.
            falloff = projection.sqrt(16384 - (int)((distX * (long)distX + 8192L) >> 14));
        } else {
			alpha = 0;
            falloff = 0;
        }
    }
}
