package com.solsatra.android.GAND.GloftMPL3.S480x320;

/**
 * Two int limits: 10082 and the larger 26625.
 */
interface TimingConstants {
  static final int scoreLimitK = 10082;
  static final int scoreLimitL = 26625;
}
