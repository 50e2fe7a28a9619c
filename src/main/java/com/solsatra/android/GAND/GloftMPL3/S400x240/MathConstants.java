/*
 * Shared integer constants. HALF_GAP is 12583, EDGE is 13631, and LIMIT_SCALED is 25272, which is
 * LIMIT times SCALE rounded in 14-bit fixed point.
 */
package com.solsatra.android.GAND.GloftMPL3.S400x240;

interface MathConstants {
    static final int UNIT = 1048;
    static final int LIMIT = 26214 /* approx 1.6 */;
    int HALF_GAP = (+26214 - UNIT) / 2;
    int EDGE = +UNIT + HALF_GAP;
    static final int MIN_VALUE = 2048 /* approx 0.125 */;
    static final int MAX_VALUE = 14336 /* approx 0.875 */;
    static final int LIMIT_SCALED = (int) (LIMIT * 15795L + 8192L >> 14);
    static final int SCALE = 15795;
}
