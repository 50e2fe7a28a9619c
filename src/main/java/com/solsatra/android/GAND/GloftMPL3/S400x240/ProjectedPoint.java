/*
 * Treats a ShadedPoint's x, y and shade as a column vector and multiplies it by the renderer's
 * lightMatrix in 14-bit fixed point. Each matrix row gives one of x, y and z, and every product is
 * rounded separately before the three are summed.
 */
package com.solsatra.android.GAND.GloftMPL3.S400x240;

final class ProjectedPoint {
    public int x, y, z;

    public ProjectedPoint(ShadedPoint sp, SpriteRenderer2 sr) {
        final Matrix3 m = sr.lightMatrix;
        final int sx = sp.x;
        final int sy = sp.y;
        final int ss = sp.shade;
        final int wx = (int) ((long) m.m00 * sx + 8192L >> 14) + (int) ((long) m.m01 * sy + 8192L >> 14) + (int) ((long) m.m02 * ss + 8192L >> 14);
        final int wy = (int) ((long) m.m10 * sx + 8192L >> 14) + (int) ((long) m.m11 * sy + 8192L >> 14) + (int) ((long) m.m12 * ss + 8192L >> 14);
        final int wz = (int) ((long) m.m20 * sx + 8192L >> 14) + (int) ((long) m.m21 * sy + 8192L >> 14) + (int) ((long) ss * m.m22 + 8192L >> 14);
        x = wx;
        y = wy;
        z = wz;
    }
}
