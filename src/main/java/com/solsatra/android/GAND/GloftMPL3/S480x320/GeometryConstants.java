/*
 * Fixed-point sizes: halfGapC = (26214 - 1048) / 2 = 12583, totalD = 13631, and scaledG rounds
 * 26214 * scaleH / 16384 to 25332.
 */
package com.solsatra.android.GAND.GloftMPL3.S480x320;

interface GeometryConstants {
  static final int sizeA = 1048;
  static final int sizeB = 26214;
  static final int halfGapC = (sizeB - sizeA) / 2;
  static final int totalD = sizeA + halfGapC;
  static final int offsetE = 2048;
  static final int offsetF = 14336;
  static final int scaledG = (int) (sizeB * 15833L + 8192L >> 14);
  static final int scaleH = 15833;
}
