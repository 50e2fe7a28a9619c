package com.solsatra.android.GAND.GloftMPL3.S800x480;

/**
 * Pair is a data container class holding two object references.
 */
public final class Pair
{

    /**
     * First object in the pair.
     */
    Object first;
    /**
     * Second object in the pair.
     */
    Object second;

}
