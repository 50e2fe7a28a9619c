package com.solsatra.android.GAND.GloftMPL3.S400x240;

import android.content.Intent;

import com.solsatra.android.GAND.GloftMPL3.IGPActivity;

import java.util.Arrays;

import javax.microedition.midlet.MIDlet;
import javax.microedition.wrapper.Graphics;

/**
 * Stand-in for the in-game promotion library that draws the game's "more games" screen. Instead of
 * a screen of its own it opens the app's web page, IGPActivity, in the game's language, and hands
 * the screen back to the game on its next update.
 */
final class AudioPlayer {
    private static MIDlet midlet;
    private static boolean opened;

    static void initialize(MIDlet host, GameEngine canvas, int width, int height) {
        midlet = host;
    }

    static boolean isAvailable() {
        return midlet != null;
    }

    static boolean isEnabled() {
        return midlet != null;
    }

    /** Opens the page; the loading text is the page's own (IGP_LOADING_*). */
    static void playTrack(String loadingText, int language) {
        int index = Arrays.asList(IGPActivity.languageCodes).indexOf(GameEngine.getLanguageCode(language).replace("ES", "SP"));
        Intent intent = new Intent(midlet, IGPActivity.class).putExtra("language", Math.max(index, 0));
        midlet.startActivity(intent);
        opened = true;
    }

    /** Nothing is shown: the game's screen is done at once. */
    static void stopPlayback() {
        opened = true;
    }

    /** True once the page was opened or playback stopped: the game's screen is done. */
    static boolean canPlay(int action) {
        return opened;
    }

    static void setGraphics(Graphics g) {
    }

    static void setPaused(boolean paused) {
    }

    static void handleKey(int keyCode, int gameAction) {
    }

    static void handleKeyRelease(int keyCode, int gameAction) {
    }

    static void handleKeyRepeat(int keyCode, int gameAction) {
    }
}
