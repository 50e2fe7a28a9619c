/*
 * Maps a 2D point inside a disc of radius clip onto a unit hemisphere. x and y are scaled by
 * scale, and alpha fades to zero across the last 16384 before clip and is stored in bits 24 to 31.
 * intensity is the hemisphere height, and points at or beyond clip get zero for both alpha and
 * intensity.
 */
package com.solsatra.android.GAND.GloftMPL3.S240x320;

import com.solsatra.android.wrapper.AndroidWrapper;
import java.io.InputStream;

final class ShadedVertex {
    public int alpha;
    public int intensity;
    public int x;
    public int y;

    public ShadedVertex(int vx, int vy, int clip, int scale) {
        int dist = GameCore.hypot(vx, vy);
        this.x = (int) ((long) vx * scale + 8192L >> 14);
        this.y = (int) ((long) vy * scale + 8192L >> 14);
        if (dist >= clip) {
            this.alpha = 0;
            this.intensity = 0;
            return;
        }
        // fade out within one unit of the clip radius
        if (dist > clip - 16384) {
            // The mask gives the distance into the fade band: clip = 65536 and dist = 60000 give
            // 10848 >> 6 = 169, so alpha is 86.
            this.alpha = 255 - ((dist - clip & 0x3fff) >> 6);
        } else {
            this.alpha = 255;
        }
        this.alpha <<= 24;
        int n = (int) ((long) dist * scale + 8192L >> 14);
        int z = (int) ((long) n * n + 8192L >> 14);
        // height on the unit sphere: sqrt(1 - r^2)
        this.intensity = GameCore.sqrt(16384 - z);
    }

    public static final InputStream openResource(Class<?> c, String name) {
        return AndroidWrapper.openResource(name);
    }
}
