/*
 * Shares one fixed nine-element int array with every implementing class.
 */
package com.solsatra.android.GAND.GloftMPL3.S854x480;

interface OffsetTable {
    int[] offsets = {
			20, 6,
			36, 17,
			3, 33,
			24, 10,
			40
    };
}
