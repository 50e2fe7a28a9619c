/*
 * Four integers supplied by static methods, so unlike literals they are not compile-time constants
 * and cannot be switch labels.
 */
package com.solsatra.android.GAND.GloftMPL3.S240x320;

interface LayoutConstants {
	
	public static final int	ROW_HEIGHT_A	= initRowHeightA();

	public static final int	ROW_GAP_B		= initRowGapB();

	public static final int	PANEL_WIDTH_C	= initPanelWidthC();
	
	public static final int	PANEL_HEIGHT_D	= initPanelHeightD();
	
	static int initPanelHeightD() {
		
		return 184;
	}
	
	static int initPanelWidthC() {
		
		return 72;
	}
	
	static int initRowGapB() {
		
		return 14;
	}
	
	static int initRowHeightA() {
		
		return 160;
	}
}
