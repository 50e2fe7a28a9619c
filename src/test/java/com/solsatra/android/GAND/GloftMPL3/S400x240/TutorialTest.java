package com.solsatra.android.GAND.GloftMPL3.S400x240;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import javax.microedition.wrapper.GameCanvas;

import org.junit.Test;

/** The first tutorial of help (state 26): its steps, its shot and its next section (4). */
public class TutorialTest extends GameHarness {
    @Test
    public void theFirstTutorialPlaysStepByStepToItsEndAndOnToItsNextSection() throws Exception {
        start();
        GameCanvas.setHandleOtherKeys(true);
        toMainMenu();
        tap(298, 129);
        awaitState(25);
        tap(200, 69);
        awaitState(26);
        tap(295, 214);
        // Step 0's text over the tutorial table (gameMode2 5, rules 8), then the player aims.
        awaitScreen(512);
        assertEquals(5, field("gameMode2"));
        assertEquals(8, field("gameMode"));
        tap(200, 120);
        awaitScreen(520);
        // Step 1: turn the cue (d-pad) until the guide meets ball 3; the step then turns it 136 off.
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        awaitStep(2);
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        tap(200, 60);
        awaitScreen(520);
        // Step 2: taps on the turn button, 8 each, bring the cue back onto ball 3.
        for (int i = 0; i < 30 && !Integer.valueOf(3).equals(field("subState")); i++) {
            quickTap(24, 186);
        }
        assertEquals(3, field("subState"));
        tap(200, 60);
        awaitScreen(520);
        // Step 3: power, its text, then a shot below the strong range (no random turn).
        tap(156, 186);
        awaitStep(4);
        tap(200, 60);
        awaitScreen(530);
        shootBelowStrongRange();
        // Ball 3 pocketed: the rules' verdict 8, step 4's text, then 580 and the next section (4).
        for (int i = 0; i < 600 && !Integer.valueOf(580).equals(field("returnState")); i++) {
            pump(50);
        }
        assertTrue(((GameObject[]) field("spriteSlots"))[3].placed);
        assertEquals(8, (Integer) field("dirtyFlags2") & 0x18);
        tap(200, 60);
        awaitStep(1);
        assertEquals(4, field("cooldown"));
    }

    private void awaitStep(int step) throws Exception {
        for (int i = 0; i < 600 && !Integer.valueOf(step).equals(field("subState")); i++) {
            pump(50);
        }
        assertEquals(step, field("subState"));
    }
}
