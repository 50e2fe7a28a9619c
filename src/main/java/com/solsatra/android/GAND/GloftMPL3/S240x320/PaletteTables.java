/*
 * Index tables and two 19-entry color arrays. identityIndices maps 0 through 15 onto themselves,
 * while indexMapB keeps 0 and 8, sends 1 through 7 to 17, and sends 9 through 15 to 16.
 */
package com.solsatra.android.GAND.GloftMPL3.S240x320;

interface PaletteTables {
	
	public static final int[]	identityIndices	= {
			0, 1, 2, 3, 4, 5, 6, 7, 8, 9,
			10, 11, 12, 13, 14, 15,
	};
	
	public static final int[]	indexMapB		= {
			0, 17, 17, 17, 17, 17, 17, 17, 8, 16,
			16, 16, 16, 16, 16, 16,
	};
	
	public static final int[]	paletteC		= initPaletteC();
	
	public static final int[]	paletteD		= {
			16777215, 12237355, 5402001, 11796489, 9633975, 12593681, 1803528,
			3153166,
			263172, 12237355, 5402001, 11796489, 9633975, 12611367, 1803528,
			3153166,
			11796489, 12237355, 5402001,
	};
	
	static int[] initPaletteC() {
		int paletteC[] = {
				16777215, 16248389, 5024, 16729156, 7540434, 16724480, 10289,
				5190929,
				0, 16248389, 5024, 16729156, 7540434, 16724480, 10289,
				5190929,
				16729156, 16248389, 5024,
		};
		// All 19 returned entries are 0xffffff, so paletteC has the same length as paletteD.
		return new int[] { 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff,
				0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff,
				0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff,
				0xffffff, 0xffffff, };
	}
}
