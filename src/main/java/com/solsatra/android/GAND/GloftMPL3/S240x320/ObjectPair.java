/*
 * Holds two untyped Object references, first and second, which callers set and read directly.
 */
package com.solsatra.android.GAND.GloftMPL3.S240x320;

public final class ObjectPair {
    Object first;
    Object second;
}
