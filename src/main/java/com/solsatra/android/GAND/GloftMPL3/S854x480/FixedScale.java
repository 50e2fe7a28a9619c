/*
 * Two constants, both 16384, which is 1.0 in the 14-bit fixed point Route uses.
 */
package com.solsatra.android.GAND.GloftMPL3.S854x480;

interface FixedScale
{
    int unitScaleA = initUnitScaleA();
    static int initUnitScaleA()
    {
        return 0x00004000;
    }

    int unitScaleB = initUnitScaleB();
    static int initUnitScaleB()
    {
        return 0x00004000;
    }
}
