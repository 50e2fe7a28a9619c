/*
 * Layout integers in which three values are derived from the two base values, so each derived
 * field must stay declared after the fields it reads.
 */
package com.solsatra.android.GAND.GloftMPL3.S240x320;

interface FixedPointConstants {
	
	public static final int	LAYOUT_WIDTH_A	= initLayoutWidthA();

	public static final int	LAYOUT_HEIGHT_B	= initLayoutHeightB();

	/**
	 * (26214 - 1048) / 2 = 12583, so LAYOUT_END_D below is 1048 + 12583 = 13631.
	 */
	public static final int LAYOUT_OFFSET_C = ((LAYOUT_HEIGHT_B) - (LAYOUT_WIDTH_A)) / 2;
	public static final int LAYOUT_END_D = LAYOUT_WIDTH_A + LAYOUT_OFFSET_C;

	public static final int	LAYOUT_PAD_E	= initLayoutPadE();
	
	public static final int	LAYOUT_PAD_F	= initLayoutPadF();
	
	/**
	 * Because >> binds looser than +, this adds 8192 (half of 1 << 14) before shifting, giving a
	 * rounded 26214 * 15795 / 16384 = 25272.
	 */
	public static final int	LAYOUT_SCALE_G	= (int) ( LAYOUT_HEIGHT_B * 15795L + 8192L >> 14 );
	
	public static final int	LAYOUT_SCALE_H	= initLayoutScaleH();
	
	static int initLayoutHeightB() {
		
		return 26214;
	}
	
	static int initLayoutPadE() {
		
		return 2048;
	}
	
	static int initLayoutPadF() {
		
		return 14336;
	}
	
	static int initLayoutScaleH() {
		
		return 15795;
	}
	
	static int initLayoutWidthA() {
		
		return 1048;
	}
}
