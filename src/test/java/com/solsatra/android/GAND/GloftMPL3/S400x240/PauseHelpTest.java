package com.solsatra.android.GAND.GloftMPL3.S400x240;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A quick match's pause menu: its help with the rules and the pages, and its dialogs. */
public class PauseHelpTest extends GameHarness {
    @Test
    public void thePauseMenusHelpAndDialogsLeadWhereTheirHandlersSay() throws Exception {
        start();
        toMainMenu();
        tap(101, 64);
        awaitState(22);
        tap(105, 195);
        awaitScreen(510);
        tap(384, 226);
        awaitState(16);

        tap(298, 101);
        awaitState(52);
        tap(200, 69);
        awaitState(57);
        tap(200, 214);
        awaitState(52);
        tap(200, 101);
        awaitState(56);
        tap(360, 110);
        assertEquals(102, field("selectedOption"));
        tap(200, 214);
        awaitState(52);
        tap(200, 133);
        awaitState(16);

        // Restart and exit are asked first; 7 keeps the match.
        tap(102, 101);
        awaitState(17);
        tap(200, 155);
        awaitState(16);
        tap(102, 165);
        awaitState(19);
        tap(200, 155);
        awaitState(16);
        tap(102, 69);
        awaitState(44);
        tap(384, 226);
        awaitState(16);
        // Leaving the match goes through the loading back to the main menu.
        tap(102, 133);
        awaitState(18);
        tap(200, 123);
        awaitState(6);
    }
}
