/*
 * Four int constants that implementing classes can use unqualified.
 */
package com.solsatra.android.GAND.GloftMPL3.S480x320;

interface DelayConstants {
  static final int delayA = 300;
  static final int delayB = 14;
  static final int delayC = 82;
  static final int delayD = 264;
}
