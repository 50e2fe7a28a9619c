/*
 * Two integer identifiers, each returned by a static method rather than given as a literal.
 */
package com.solsatra.android.GAND.GloftMPL3.S240x320;

interface MiscConstants {
	
	public static final int	TIMEOUT_ID_J	= initTimeoutIdJ();
	
	public static final int	TIMEOUT_ID_K	= initTimeoutIdK();
	
	static int initTimeoutIdJ() {
		
		return 0x1919;
	}
	
	static int initTimeoutIdK() {
		
		return 0xa334;
	}
}
