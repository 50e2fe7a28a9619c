/*
 * Groups numeric limits and fixed-point steps as interface constants. Every field except
 * negTopMargin is set through a static method, so none is a compile-time constant: uses are not
 * inlined into other classes, and reading one initializes this interface.
 */
package com.solsatra.android.GAND.GloftMPL3.S854x480;

interface GeoLimits
{
    int maxRange = initMaxRange();
    static int initMaxRange() { return 8192000; }

    /**
     * Negated from GameConfig.halfWidth as it stands when GeoLimits initializes.
     */
    int negTopMargin = -GameConfig.halfWidth;

    /**
     * halfScale, twoScale and quarterScale are 0.5, 2 and 0.25 in the 14-bit fixed point where
     * 16384 is 1.
     */
    int halfScale = initHalfScale();
    static int initHalfScale()
    {
        return 8192;
    }

    int twoScale = initTwoScale();
    static int initTwoScale()
    {
        return 32768;
    }

    int quarterScale = initQuarterScale();
    static int initQuarterScale()
    {
        return 4096;
    }

    int negSmallLimit = initNegSmallLimit();
    static int initNegSmallLimit()
    {
        return -819200;
    }

    /**
     * Equal to -3 times posSmallLimit; the other limits are -1, 2, 4 and -4 times it.
     */
    int negLargeLimit = initNegLargeLimit();
    static int initNegLargeLimit()
    {
        return -2457600;
    }

    int posSmallLimit = initPosSmallLimit();
    static int initPosSmallLimit()
    {
        return 819200;
    }

    int angleStep = initAngleStep();
    static int initAngleStep()
    {
        return 546133;
    }

    int posMidLimit = initPosMidLimit();
    static int initPosMidLimit()
    {
        return 1638400;
    }

    int posLargeLimit = initPosLargeLimit();
    static int initPosLargeLimit()
    {
        return 3276800;
    }

    int negHugeLimit = initNegHugeLimit();
    static int initNegHugeLimit()
    {
        return -3276800;
    }

    int mapSizeA = initMapSizeA();
    static int initMapSizeA()
    {
        return 4210688;
    }

    int mapSizeB = initMapSizeB();
    static int initMapSizeB()
    {
        return 8519680;
    }
}
