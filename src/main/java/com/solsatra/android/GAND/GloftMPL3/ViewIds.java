package com.solsatra.android.GAND.GloftMPL3;

/**
 * Constant id values; each name is its own value.
 */
public final class ViewIds
{
    public static final int id_7f090020 = 0x7f090020;
    public static final int id_7f090023 = 0x7f090023;
    public static final int id_7f090022 = 0x7f090022;
    public static final int id_7f09002a = 0x7f09002a;
    public static final int id_7f090029 = 0x7f090029;
    public static final int id_7f09002c = 0x7f09002c;
    public static final int id_7f09002d = 0x7f09002d;
    public static final int id_7f090030 = 0x7f090030;
    public static final int id_7f090033 = 0x7f090033;
    public static final int id_7f090032 = 0x7f090032;
    public static final int id_7f090035 = 0x7f090035;
    public static final int id_7f090034 = 0x7f090034;
    public static final int id_7f090036 = 0x7f090036;
    public static final int id_7f090038 = 0x7f090038;
    public static final int id_7f09003a = 0x7f09003a;
    public static final int id_7f09003c = 0x7f09003c;
    public static final int id_7f09003b = 0x7f09003b;
    public static final int id_7f090015 = 0x7f090015;
    public static final int id_7f09002f = 0x7f09002f;
    public static final int id_7f090026 = 0x7f090026;
    public static final int id_7f090025 = 0x7f090025;
    public static final int id_7f09003e = 0x7f09003e;
    public static final int id_7f090040 = 0x7f090040;
    public static final int id_7f09003f = 0x7f09003f;
    public static final int id_7f090024 = 0x7f090024;
    public static final int id_7f090027 = 0x7f090027;
    public static final int id_7f090001 = 0x7f090001;
    public static final int id_7f090031 = 0x7f090031;
    public static final int id_7f090013 = 0x7f090013;
    public static final int id_7f090014 = 0x7f090014;
    public static final int id_7f090028 = 0x7f090028;
    public static final int id_7f09002b = 0x7f09002b;
    public static final int id_7f090005 = 0x7f090005;
    public static final int id_7f09002e = 0x7f09002e;
    public static final int id_7f090037 = 0x7f090037;
    public static final int id_7f09001f = 0x7f09001f;
    public static final int id_7f09000a = 0x7f09000a;
    public static final int id_7f09001b = 0x7f09001b;
    public static final int id_7f090008 = 0x7f090008;
    public static final int id_7f090018 = 0x7f090018;
    public static final int id_7f090003 = 0x7f090003;
    public static final int id_7f090002 = 0x7f090002;
    public static final int id_7f090007 = 0x7f090007;
    public static final int id_7f09003d = 0x7f09003d;
    public static final int id_7f090000 = 0x7f090000;
    public static final int id_7f090004 = 0x7f090004;
    public static final int id_7f090017 = 0x7f090017;
    public static final int id_7f090009 = 0x7f090009;
    public static final int id_7f090006 = 0x7f090006;
    public static final int id_7f090039 = 0x7f090039;
    public static final int id_7f09001c = 0x7f09001c;
    public static final int id_7f09000c = 0x7f09000c;
    public static final int id_7f09000b = 0x7f09000b;
    public static final int id_7f09000e = 0x7f09000e;
    public static final int id_7f09000d = 0x7f09000d;
    public static final int id_7f090011 = 0x7f090011;
    public static final int id_7f090010 = 0x7f090010;
    public static final int id_7f09000f = 0x7f09000f;
    public static final int id_7f090012 = 0x7f090012;
    public static final int id_7f090016 = 0x7f090016;
    public static final int id_7f09001a = 0x7f09001a;
    public static final int id_7f090019 = 0x7f090019;
    public static final int id_7f09001e = 0x7f09001e;
    public static final int id_7f09001d = 0x7f09001d;
    public static final int id_7f090021 = 0x7f090021;
}
