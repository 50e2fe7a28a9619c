/*
 * Scaled integer constants built mostly from powers of two times 200. Several are derived from
 * earlier fields, so declaration order matters. MIN_PAN_LIMIT takes its value from
 * GameTables.halfRowStride during initialization.
 */
package com.solsatra.android.GAND.GloftMPL3.S240x320;

interface MathConstants {
	
	public static final int	MAX_VOLUME_LIMIT	= initMaxVolumeLimit();
	
	public static final int	MIN_PAN_LIMIT		= -GameTables.halfRowStride;

	public static final int	HALF_UNIT			= initHalfUnit();
	
	public static final int	FULL_SCALE			= initFullScale();

	public static final int	QUARTER_UNIT		= initQuarterUnit();

	/**
	 * These evaluate to -819200, -2457600 and 819200.
	 */
	public static final int NEGATIVE_STEP_LOW = -( 1 << 12 ) * 200;
	public static final int NEGATIVE_STEP_HIGH = -( 1 << 15 ) * 75;
	public static final int POSITIVE_STEP_HIGH = ( 1 << 12 ) * 200;
	
	public static final int	TEMPO_RATIO			= initTempoRatio();
	
	public static final int	TEMPO_BASE			= initTempoBase();
	public static final int	RANGE_HIGH			= initRangeHigh();
	public static final int	RANGE_MAX			= initRangeMax();
	/**
	 * RANGE_MAX is 4096 * 200 * 4 = 3276800, so this is -3276800; it must stay declared after
	 * RANGE_MAX.
	 */
	public static final int RANGE_MIN			= -RANGE_MAX;
	public static final int OFFSET_BIAS			= initOffsetBias();
	public static final int TOTAL_RANGE			= initTotalRange();
	
	static int initFullScale() {
		
		return ( 1 << 15 );
	}
	
	static int initHalfUnit() {
		
		return ( 1 << 13 );
	}
	
	static int initMaxVolumeLimit() {
		
		// 4096 * 200 * 10 = 8192000.
		return ( 1 << 12 ) * 200 * 10;
	}
	
	static int initOffsetBias() {
		
		return 2113536;
	}
	
	static int initQuarterUnit() {
		
		return ( 1 << 12 );
	}
	
	static int initRangeHigh() {
		
		return 1638400;
	}
	
	static int initRangeMax() {
		
		return ( 1 << 12 ) * 200 * 4;
	}
	
	static int initTempoBase() {
		
		return 55;
	}
	
	static int initTempoRatio() {
		
		// 1638400 / 3 truncates to 546133.
		return ( 1 << 13 ) * 200 / 3;
	}
	
	static int initTotalRange() {
		
		return 8519680;
	}
}
