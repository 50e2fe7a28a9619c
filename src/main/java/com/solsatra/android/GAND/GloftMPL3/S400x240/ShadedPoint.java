/*
 * Samples an offset (dx, dy): x and y are the offset times scale. Alpha and shade are zero at or
 * beyond radius. Alpha is 255 inside, fading over the last 16384 before the radius, and is then
 * shifted into bits 24 to 31.
 */
package com.solsatra.android.GAND.GloftMPL3.S400x240;

final class ShadedPoint {
    public int x, y, shade, alpha;

    public ShadedPoint(int dx, int dy, int radius, int scale) {
        int fd = GameEngine.hypotFixed(dx, dy);
        x = (int) ((long) dx * scale + 8192L >> 14);
        y = (int) ((long) dy * scale + 8192L >> 14);
        if (fd >= radius) {
            alpha = 0;
            shade = 0;
        } else {
            // fade out over the last unit before the radius
            if (fd > radius - 16384) {
                // For fd = radius - 4096 the masked gap is 12288, and >> 6 gives 192, so alpha is
                // 63. Just inside the radius the fade is 255, giving alpha 0.
                int fade = (fd - radius & 16383) >> 6;
                alpha = 255 - fade;
            } else {
                alpha = 255;
            }
            alpha <<= 24;
            int scaled = (int) ((long) fd * scale + 8192L >> 14);
            shade = GameEngine.toFixedLog(16384 - (int) ((long) scaled * scaled + 8192L >> 14));
        }
    }
}
