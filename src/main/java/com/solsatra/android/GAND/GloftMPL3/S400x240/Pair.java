package com.solsatra.android.GAND.GloftMPL3.S400x240;

/**
 * Holds two untyped references, first and second, with package access.
 */
public final class Pair {
   Object first;
   Object second;

   public Pair() {
   }
}
