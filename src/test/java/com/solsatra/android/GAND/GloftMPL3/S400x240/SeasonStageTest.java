package com.solsatra.android.GAND.GloftMPL3.S400x240;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import javax.microedition.wrapper.GameCanvas;

import org.junit.Test;

/** The season's first stage: its first challenge (section 0) won goes on to the next (section 4). */
public class SeasonStageTest extends GameHarness {
    @Test
    public void theSeasonsFirstChallengeWonGoesOnToTheNextChallenge() throws Exception {
        start();
        GameCanvas.setHandleOtherKeys(true);
        toMainMenu();
        tap(101, 97);
        awaitState(9);
        tap(100, 214);
        awaitState(46);
        for (int i = 0; i < 3; i++) {
            tap(200, 120);
        }
        awaitScreen(512);
        assertEquals(0, field("cooldown"));
        tap(200, 120);
        awaitScreen(520);
        // Section 0 as the first tutorial: turn the cue onto ball 3, back, then the power.
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        await("subState", 2);
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        tap(200, 60);
        awaitScreen(520);
        for (int i = 0; i < 30 && !Integer.valueOf(3).equals(field("subState")); i++) {
            quickTap(24, 186);
        }
        tap(200, 60);
        awaitScreen(520);
        tap(156, 186);
        await("subState", 4);
        // A missed shot offers a retry (670), which goes back to the power.
        for (int k = 0; k < 3 && !Integer.valueOf(4).equals(field("cooldown")); k++) {
            tap(200, 60);
            awaitScreen(530);
            shootBelowStrongRange();
            for (int i = 0; i < 600 && !Integer.valueOf(4).equals(field("cooldown")); i++) {
                if (Integer.valueOf(512).equals(field("screenState"))) {
                    tap(200, 60);
                } else if (Integer.valueOf(670).equals(field("screenState"))) {
                    tap(110, 130);
                    tap(200, 60);
                    awaitScreen(520);
                    tap(156, 186);
                    break;
                }
                pump(50);
            }
        }
        // Won (580): the challenge run goes on to section 4 in the same match, not back to help.
        awaitScreen(512);
        assertEquals(4, field("cooldown"));
        assertEquals(44, field("lastKey"));
    }

    private void await(String name, int value) throws Exception {
        for (int i = 0; i < 600 && !Integer.valueOf(value).equals(field(name)); i++) {
            pump(50);
        }
        assertEquals(value, field(name));
    }
}
