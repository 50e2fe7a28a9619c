package com.solsatra.android.GAND.GloftMPL3.S400x240;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The main menu's help, its rules, pages and tutorials, the options' about screen, and item 62. */
public class HelpTest extends GameHarness {
    @Test
    public void theHelpScreensShowTheirItemsAndLeadBackWhereTheirHandlersSay() throws Exception {
        start();
        toMainMenu();
        // Item 62 stops the promotion library's playback; state 62 then hands back to the main menu.
        tap(298, 161);
        awaitState(6);
        assertFalse((Boolean) field("isFromMenu"));

        tap(298, 129);
        awaitState(25);
        tap(200, 101);
        awaitState(13);
        tap(360, 32);
        assertEquals(160, field("counterA"));
        tap(295, 214);
        awaitState(6);

        tap(298, 129);
        awaitState(25);
        tap(200, 133);
        awaitState(55);
        tap(360, 110);
        assertEquals(102, field("selectedOption"));
        tap(200, 214);
        awaitState(25);
        tap(200, 69);
        awaitState(26);
        tap(360, 100);
        assertEquals(1, field("counterA"));
        tap(105, 214);
        awaitState(25);
        tap(200, 165);
        awaitState(6);

        // The options' about screen goes back to the options.
        tap(298, 65);
        awaitState(11);
        tap(102, 197);
        awaitState(45);
        tap(200, 218);
        awaitState(11);
    }
}
