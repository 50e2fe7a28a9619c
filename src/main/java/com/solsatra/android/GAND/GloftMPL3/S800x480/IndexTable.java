/*
 * Exposes one shared int array; interface fields are implicitly public static final.
 */
package com.solsatra.android.GAND.GloftMPL3.S800x480;

interface IndexTable
{
    // Lookup table (9 entries)
    int[] indexTable = new int[]
            { 0X14, 0X6, 0X24, 0X11, 0X3, 0X21, 0X18, 0X0A, 0X28 };
}
