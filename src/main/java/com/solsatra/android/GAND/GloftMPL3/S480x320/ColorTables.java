/*
 * Lookup tables: indexTable maps 0 to 15 onto itself, and every value in either index table is
 * below 19, the length of colorTableC and colorTableD, so lookups through them stay in range.
 */
package com.solsatra.android.GAND.GloftMPL3.S480x320;

interface ColorTables {
  static final int[] indexTable = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
  static final int[] indexTableB = {0, 17, 17, 17, 17, 17, 17, 17, 8, 16, 16, 16, 16, 16, 16, 16};
  static final int[] colorTableC = {16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215,
      16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215};
  static final int[] colorTableD = {16777215, 12237355, 5402001, 11796489, 9633975, 12593681, 1803528, 3153166,
      263172, 12237355, 5402001, 11796489, 9633975, 12611367, 1803528, 3153166, 11796489, 12237355, 5402001};
}
