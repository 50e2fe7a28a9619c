package com.solsatra.android.GAND.GloftMPL3.S400x240;

/**
 * Decides whether the title screen sends the player through the unlock-code screen first: a copy
 * counts as bought only once a code was accepted, which CodeCheck never does, so the check is
 * always required.
 */
final class StartupCheck {
    static boolean isRequired() {
        return CodeCheck.stage() == 0;
    }
}
