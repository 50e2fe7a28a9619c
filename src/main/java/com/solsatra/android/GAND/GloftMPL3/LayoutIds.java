/*
 * Holds four constant int ids with consecutive values from 0x7F040000 to 0x7F040003.
 */
package com.solsatra.android.GAND.GloftMPL3;

public final class LayoutIds {
    public static final int layoutId1 = 0x7F040000;
    public static final int layoutId2 = 0x7F040001;
    public static final int layoutId3 = 0x7F040002;
    public static final int layoutId4 = 0x7F040003;
}
