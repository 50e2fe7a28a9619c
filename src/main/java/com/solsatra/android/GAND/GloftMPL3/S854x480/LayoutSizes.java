/*
 * Holds layout sizes, two derived from the others when the interface initializes. halfGap uses the
 * literal 0x6666, equal to sizeLarge: (26214 - 1048) / 2 = 12583, and totalSize is 1048 + 12583 =
 * 13631.
 */
package com.solsatra.android.GAND.GloftMPL3.S854x480;

interface LayoutSizes
{
    int sizeSmall = initSizeSmall();
    static int initSizeSmall()
    {
        return 0x00000418;
    }

    int sizeLarge = initSizeLarge();
    static int initSizeLarge()
    {
        return 0x00006666;
    }

    int halfGap = ( ( 0x00006666 - LayoutSizes.sizeSmall ) / 2 );

    int totalSize = LayoutSizes.sizeSmall + LayoutSizes.halfGap;

    int offsetSmall = initOffsetSmall();
    static int initOffsetSmall()
    {
        return 0x00000800;
    }

    int sizeMedium = initSizeMedium();
    static int initSizeMedium()
    {
        return 0x00003800;
    }

    /**
     * sizeLarge times 15795, the same value as factor, as a rounded 14-bit multiply: 26214 * 15795
     * + 8192 >> 14 gives 25272.
     */
    int scaledLarge = ( int ) ( LayoutSizes.sizeLarge * 15795L + 8192L >> 14 );

    int factor = initFactor();
    static int initFactor()
    {
        return 0x00003DB3;
    }
}
