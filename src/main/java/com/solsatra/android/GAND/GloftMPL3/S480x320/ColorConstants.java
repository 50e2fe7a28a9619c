/*
 * Named int constants and two tables. fontSizeA equals fontSizeC and fontSizeB equals fontSizeD,
 * colorE equals colorG, and colorF, colorH and colorI share one value.
 */
package com.solsatra.android.GAND.GloftMPL3.S480x320;

interface ColorConstants {
  static final int fontSizeA = 2;
  static final int fontSizeB = 14;
  static final int fontSizeC = 2;
  static final int fontSizeD = 14;
  static final int colorE = 4358144;
  static final int colorF = -6553600;
  static final int colorG = 4358144;
  static final int colorH = -6553600;
  static final int colorI = -6553600;
  /**
   * Six rows of three, and the third column is the same in every row.
   */
  static final int[][] palette = {{1451069, -1353051, -1754626}, {7173632, -1292635, -1754626}, {1206333, -6621614,
      -1754626}, {7590912, -6646701, -1754626}, {1541181, -11834880, -1754626}, {7256576, -11769344, -1754626}};
  /**
   * Same six-by-three shape as palette, with -6437 first and 0 in the middle of every row.
   */
  static final int[][] shades = {{-6437, 0, 6358}, {-6437, 0, -6679}, {-6437, 0, 3763}, {-6437, 0, -3860}, {-6437, 0,
      1502}, {-6437, 0, -1834}};
  static final int bufferL = 2457600;
  static final int bufferM = 2621440;
  static final int bufferN = 16384;
  static final int bufferO = 393216;
}
