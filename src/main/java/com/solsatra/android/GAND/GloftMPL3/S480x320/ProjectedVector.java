/*
 * Transforms a vertex by the renderer's current 3x3 Q14 matrix and stores the three results.
 */
package com.solsatra.android.GAND.GloftMPL3.S480x320;

final class ProjectedVector
{
    public ProjectedVector(Vertex srcVertex, SceneRenderer renderer)
    {
        Matrix3 m = renderer.transform;
        // Each product is rounded by adding 8192 before the shift, so an m0 of 16384 times a vx of
        // 100 contributes exactly 100.
        int i = ((int) (((((long) m.m0 * srcVertex.vx) + 8192L) >> 14) + ((((long) m.m1 * srcVertex.vy) + 8192L) >> 14))) + (int) ((((long) m.m2 * srcVertex.vz) + 8192L) >> 14);
        int j = ((int) (((((long) m.m3 * srcVertex.vx) + 8192L) >> 14) + ((((long) m.m4 * srcVertex.vy) + 8192L) >> 14))) + (int) ((((long) m.m5 * srcVertex.vz) + 8192L) >> 14);
        int z = (int) ((((((long) m.m6 * srcVertex.vx) + 8192L) >> 14) + ((((long) m.m7 * srcVertex.vy) + 8192L) >> 14))) + (int) ((((long) m.m8 * srcVertex.vz) + 8192L) >> 14);

        projX = i;
        projY = j;
        projZ = z;
    }

    public int projX;
    public int projY;
    public int projZ;
}
