/*
 * Holds 28 constant int ids whose values run consecutively from 0x7F030000 to 0x7F03001B. The
 * numbered ids take the first 26 values in order, and the two extra ids take the last two.
 */
package com.solsatra.android.GAND.GloftMPL3;

public final class DrawableIds {
    /**
     * Although they are declared first, the two extra ids carry the highest values, directly after
     * drawableId26 (0x7F030019), so any new id must use a value above 0x7F03001B to stay unique.
     */
    public static final int drawableIdExtra1 = 0x7F03001A;
    public static final int drawableIdExtra2 = 0x7F03001B;
    /**
     * Each numbered id is 0x7F030000 plus its number minus one, so drawableId11 is 0x7F03000A.
     */
    public static final int drawableId1 = 0x7F030000;
    public static final int drawableId2 = 0x7F030001;
    public static final int drawableId3 = 0x7F030002;
    public static final int drawableId4 = 0x7F030003;
    public static final int drawableId5 = 0x7F030004;
    public static final int drawableId6 = 0x7F030005;
    public static final int drawableId7 = 0x7F030006;
    public static final int drawableId8 = 0x7F030007;
    public static final int drawableId9 = 0x7F030008;
    public static final int drawableId10 = 0x7F030009;
    public static final int drawableId11 = 0x7F03000A;
    public static final int drawableId12 = 0x7F03000B;
    public static final int drawableId13 = 0x7F03000C;
    public static final int drawableId14 = 0x7F03000D;
    public static final int drawableId15 = 0x7F03000E;
    public static final int drawableId16 = 0x7F03000F;
    public static final int drawableId17 = 0x7F030010;
    public static final int drawableId18 = 0x7F030011;
    public static final int drawableId19 = 0x7F030012;
    public static final int drawableId20 = 0x7F030013;
    public static final int drawableId21 = 0x7F030014;
    public static final int drawableId22 = 0x7F030015;
    public static final int drawableId23 = 0x7F030016;
    public static final int drawableId24 = 0x7F030017;
    public static final int drawableId25 = 0x7F030018;
    public static final int drawableId26 = 0x7F030019;
}
