/*
 * Integer constants for drawing, plus two 6-row, 3-column tables. Every scalar comes from a small
 * static method rather than a literal, so none is a compile-time constant and none can serve as a
 * switch case label. Several methods return equal values. The A and C accent entries are both 2,
 * and B and D are both 14. The two highlight entries share one value, and the three shadow entries
 * share another.
 */
package com.solsatra.android.GAND.GloftMPL3.S240x320;

interface ColorConstants {
	
	public static final int		ACCENT_BORDER_A		= initAccentBorderA();
	
	public static final int		ACCENT_BORDER_B		= initAccentBorderB();
	
	public static final int		ACCENT_WIDTH_C		= initAccentWidthC();
	
	public static final int		ACCENT_WIDTH_D		= initAccentWidthD();
	
	public static final int		HIGHLIGHT_COLOR_E	= initHighlightColorE();
	
	public static final int		SHADOW_COLOR_F		= initShadowColorF();
	
	public static final int		HIGHLIGHT_COLOR_G	= initHighlightColorG();
	
	public static final int		SHADOW_COLOR_H		= initShadowColorH();
	
	public static final int		SHADOW_COLOR_I		= initShadowColorI();
	
	/**
	 * The third column is the same in all six rows; only the first two columns vary from row to
	 * row.
	 */
	public static final int[][]	GRADIENT_TABLE		= {
			{ 1451069, -1353051, -1754626 },
			{ 7173632, -1292635, -1754626 },
			{ 1206333, -6621614, -1754626 },
			{ 7590912, -6646701, -1754626 },
			{ 1541181, -11834880, -1754626 },
			{ 7256576, -11769344, -1754626 },
	};
	
	/**
	 * Every row starts with -6437 and has 0 in the middle, so only the last column distinguishes
	 * the rows.
	 */
	public static final int[][]	OFFSET_TABLE		= {
			{ -6437, 0, 6358 },
			{ -6437, 0, -6679 },
			{ -6437, 0, 3763 },
			{ -6437, 0, -3860 },
			{ -6437, 0, 1502 },
			{ -6437, 0, -1834 },
	};
	
	public static final int		SCREEN_AREA			= initScreenArea();
	
	public static final int		FRAME_AREA			= initFrameArea();
	
	public static final int		BUFFER_SIZE			= initBufferSize();
	
	public static final int		MEMORY_LIMIT		= initMemoryLimit();
	
	static int initAccentBorderA() {
		
		return 2;
	}
	
	static int initAccentBorderB() {
		
		return 14;
	}
	
	static int initAccentWidthC() {
		
		return 2;
	}
	
	static int initAccentWidthD() {
		
		return 14;
	}
	
	static int initBufferSize() {
		
		return 16384;
	}
	
	static int initFrameArea() {
		
		return 2621440;
	}
	
	static int initHighlightColorE() {
		
		return 4358144;
	}
	
	static int initHighlightColorG() {
		
		return 4358144;
	}
	
	static int initMemoryLimit() {
		
		return 393216;
	}
	
	static int initScreenArea() {
		
		// Evaluates to 2457600.
		return 320 * 240 * 32;
	}
	
	static int initShadowColorF() {
		
		return -6553600;
	}
	
	static int initShadowColorH() {
		
		return -6553600;
	}
	
	static int initShadowColorI() {
		
		return -6553600;
	}
}
