package com.solsatra.android.GAND.GloftMPL3;

/**
 * Constant string ids; each name is its own value.
 */
public final class StringIds
{
    public static final int string_7f080004 = 0x7f080004;
    public static final int string_7f080005 = 0x7f080005;
    public static final int string_7f080000 = 0x7f080000;
    public static final int string_7f080001 = 0x7f080001;
    public static final int string_7f080002 = 0x7f080002;
    public static final int string_7f080003 = 0x7f080003;
}
