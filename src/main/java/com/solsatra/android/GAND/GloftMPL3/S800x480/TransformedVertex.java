/*
 * Rotates a ProjectedPoint into view space. It treats (screenX, screenY, fogFactor) as a 3-vector
 * and multiplies it by the renderer's viewMatrix, rounding each product to 14-bit fixed point. The
 * three row sums become posX, posY and posZ.
 */
package com.solsatra.android.GAND.GloftMPL3.S800x480;

final class TransformedVertex
{

    public int posX;
    public int posY;
    public int posZ;


    public TransformedVertex(ProjectedPoint p, WorldRenderer w)
    {
        Matrix3 mat = w.viewMatrix;
        int x = (int)(((long)mat.m00 * p.screenX + 8192L) >> 14) +
                (int)(((long)mat.m01 * p.screenY + 8192L) >> 14) +
                (int)(((long)mat.m02 * p.fogFactor + 8192L) >> 14);
        int y = (int)(((long)mat.m10 * p.screenX + 8192L) >> 14) +
                (int)(((long)mat.m11 * p.screenY + 8192L) >> 14) +
                (int)(((long)mat.m12 * p.fogFactor + 8192L) >> 14);
        int z = (int)(((long)mat.m20 * p.screenX + 8192L) >> 14) +
                (int)(((long)mat.m21 * p.screenY + 8192L) >> 14) +
                (int)(((long)p.fogFactor * mat.m22 + 8192L) >> 14);
        posX = x;
        posY = y;
        posZ = z;
    }
}
