package com.solsatra.android.GAND.GloftMPL3;

/**
 * Constant color ids; each name is its own value.
 */
public final class ColorIds
{
    public static final int color_7f060003 = 0x7f060003;
    public static final int color_7f060000 = 0x7f060000;
    public static final int color_7f060001 = 0x7f060001;
    public static final int color_7f060002 = 0x7f060002;
}
