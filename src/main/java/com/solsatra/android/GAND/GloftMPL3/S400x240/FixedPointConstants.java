/*
 * Shares two fixed-point constants: 8192 and 32768, half and twice 16384.
 */
package com.solsatra.android.GAND.GloftMPL3.S400x240;

interface FixedPointConstants
{
    public static final int HALF_TURN = 8192;
    public static final int DOUBLE_TURN = 32768;
}
