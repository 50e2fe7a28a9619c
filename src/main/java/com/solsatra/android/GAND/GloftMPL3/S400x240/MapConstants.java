/*
 * Shared numeric limits for map code, all in the scale where 16384 is 1.0.
 */
package com.solsatra.android.GAND.GloftMPL3.S400x240;

/**
 * Map limits and radii in the 14-bit fixed-point units; MIN_OFFSET follows TileMap.HALF_COLLISION_RADIUS.
 */
interface MapConstants
{
    /**
     * 8192000 is 500.0 in that scale.
     */
    public static final int MAP_SCALE_MAX = 8192000;
    public static final int MIN_OFFSET = -TileMap.HALF_COLLISION_RADIUS;
    /**
     * HALF_UNIT, DOUBLE_UNIT and QUARTER_UNIT are 0.5, 2.0 and 0.25.
     */
    public static final int HALF_UNIT = 8192;
    public static final int DOUBLE_UNIT = 32768;
    public static final int QUARTER_UNIT = 4096;
    /**
     * MIN_EDGE_A and MAX_EDGE_A are -50.0 and 50.0; MIN_EDGE_B is -150.0.
     */
    public static final int MIN_EDGE_A = -819200;
    public static final int MIN_EDGE_B = -2457600;
    public static final int MAX_EDGE_A = 819200;
    public static final int RADIUS_SMALL = 546133;
    public static final int SMALL_ANGLE = 55;
    /**
     * EDGE_LIMIT is 100.0, LARGE_LIMIT and NEG_LARGE_LIMIT are ±200.0, MID_LIMIT is 129.0 and
     * MAX_LIMIT is 520.0.
     */
    public static final int EDGE_LIMIT = 1638400;
    public static final int LARGE_LIMIT = 3276800;
    public static final int NEG_LARGE_LIMIT = -3276800;
    public static final int MID_LIMIT = 2113536;
    public static final int MAX_LIMIT = 8519680;
}
