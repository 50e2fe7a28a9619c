/*
 * Holds two untyped references that package code reads and writes directly.
 */
package com.solsatra.android.GAND.GloftMPL3.S480x320;

public final class Pair {

    Object first;
    Object second;
}
