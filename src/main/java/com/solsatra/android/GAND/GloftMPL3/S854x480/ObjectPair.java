/*
 * Holds two untyped object references, first and second, with package access.
 */
package com.solsatra.android.GAND.GloftMPL3.S854x480;

public final class ObjectPair {
   Object first;
   Object second;
}
