/*
 * Holds a 3D point in 14-bit fixed point, made by multiplying the renderer's lightMatrix with a
 * ShadedVertex whose x, y and intensity act as the input x, y and z.
 */
package com.solsatra.android.GAND.GloftMPL3.S240x320;

final class Vector3 {
    public int x;
    public int y;
    public int z;

    // Transforms the vertex by the renderer's light matrix (14-bit fixed point).
    public Vector3(ShadedVertex v, SceneRenderer renderer) {
        Matrix3 matrix = renderer.lightMatrix;
        // Each of the three products is rounded on its own before they are summed.
        this.x = (int) ((long) matrix.m00 * v.x + 8192L >> 14) + (int) ((long) matrix.m01 * v.y + 8192L >> 14) + (int) ((long) matrix.m02 * v.intensity + 8192L >> 14);
        this.y = (int) ((long) matrix.m10 * v.x + 8192L >> 14) + (int) ((long) matrix.m11 * v.y + 8192L >> 14) + (int) ((long) matrix.m12 * v.intensity + 8192L >> 14);
        this.z = (int) ((long) matrix.m20 * v.x + 8192L >> 14) + (int) ((long) matrix.m21 * v.y + 8192L >> 14) + (int) ((long) v.intensity * matrix.m22 + 8192L >> 14);
    }
}
