/*
 * Int constants; negativeN is -(278528 >> 1) = -139264, and several literals come in opposite-sign
 * pairs, such as positiveH and negativeF, valueL and negativeM.
 */
package com.solsatra.android.GAND.GloftMPL3.S480x320;

interface SizeConstants {
  static final int sizeM = 8192000;
  static final int negativeN = -GameConstants.halfQ;
  static final int sizeO = 8192;
  static final int sizeP = 32768;
  static final int sizeE = 4096;
  static final int negativeF = -819200;
  static final int negativeG = -2457600;
  static final int positiveH = 819200;
  static final int valueI = 546133;
  static final int valueJ = 55;
  static final int valueK = 1638400;
  static final int valueL = 3276800;
  static final int negativeM = -3276800;
  static final int valueN = 2113536;
  static final int valueO = 8519680;
}
