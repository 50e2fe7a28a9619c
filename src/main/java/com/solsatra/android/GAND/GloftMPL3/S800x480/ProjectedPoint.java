package com.solsatra.android.GAND.GloftMPL3.S800x480;

final class ProjectedPoint
{

    // Input x and y scaled by the last constructor argument
    public int screenX;
    public int screenY;

    // Alpha in the top byte, fading out as the distance nears the radius
    public int alpha;

    // sqrt(1 - (distance * scale)^2), 0 outside the radius
    public int fogFactor;

    public ProjectedPoint(int x, int y, int z, int order)
    {
        // dist is compared with z as a radius, and z is not used as a depth.
        int dist = Engine.length(x, y);
        screenX = (int)(((long)x * order) + 8192L >> 14);
        screenY = (int)((order * (long)y) + 8192L >> 14);
        if(dist >= z) {
            alpha = 0;
            fogFactor = 0;
        } else {
            // fade out near the radius
            if (dist > z - 16384) {
                // Within the last 16384 units before the radius, alpha drops from 0xFF in steps of
                // 64 units of distance.
                alpha = 0xFF - (((dist - z) & 0x3FFF) >> 6);
            }
            else {
                alpha = 0xff;
            }
            alpha <<= 24;
            int scaledDist = ((int)(((long)dist * order) + 8192L >> 14));
            // Gives the height of a point on a unit sphere, sqrt(1 - r^2), in 14-bit fixed point.
            fogFactor = Engine.sqrt(0x4000 - (int)(((long)scaledDist * scaledDist) + 8192L >> 14));
        }
    }
}
