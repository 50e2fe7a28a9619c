package com.solsatra.android.GAND.GloftMPL3.S400x240;

/**
 * Checks the unlock code that the user types on the code screen. The codes come from the seller,
 * whose scheme is not part of this program, so no code is accepted and no stage is reached.
 */
final class CodeCheck {
    private static int stage;

    static boolean verify(int code) {
        return false;
    }

    /** The unlock stage reached by the last accepted code, from 1; 0 while none was accepted. */
    static int stage() {
        return stage;
    }

    static void reset() {
        stage = 0;
    }
}
