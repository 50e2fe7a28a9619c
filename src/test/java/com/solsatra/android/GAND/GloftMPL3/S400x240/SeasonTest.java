package com.solsatra.android.GAND.GloftMPL3.S400x240;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The season (main menu item 379): team picker, opening scene, first match, overview, venues. */
public class SeasonTest extends GameHarness {
    @Test
    public void aPickedTeamPlaysTheOpeningSceneAndReachesTheSeasonsVenues() throws Exception {
        start();
        toMainMenu();
        tap(101, 97);
        awaitState(9);
        // The left panel's side (174) becomes the season's side, and script 0 plays.
        tap(100, 214);
        awaitState(46);
        assertEquals(0, field("activeSide2"));
        for (int i = 0; i < 3; i++) {
            tap(200, 120);
        }
        // Script 0, once recorded as the season's progress, starts the first match.
        awaitState(44);
        assertEquals(0, field("lastCommand2"));
        assertEquals(5, field("gameMode2"));
        awaitScreen(512);
        // Leaving it through the pause menu (656, then 6) plays script 1 and opens the overview.
        tap(200, 120);
        awaitScreen(520);
        tap(384, 226);
        awaitState(16);
        tap(298, 165);
        awaitState(18);
        tap(200, 123);
        awaitState(46);
        tap(200, 120);
        tap(200, 120);
        awaitState(27);
        assertEquals(1, field("lastCommand2"));
        // The challenge run is left, so a later match's end (580) does not go on into its sections.
        assertEquals(false, field("challengeMode"));
        tap(200, 104);
        awaitState(36);
        tap(295, 214);
        awaitState(38);
        // The venue's match: its scenes, then the bet (509), which T1 pays.
        tap(295, 214);
        for (int i = 0; i < 40 && !Integer.valueOf(509).equals(field("screenState")); i++) {
            tap(200, 120);
        }
        awaitScreen(509);
        int coins = (Integer) field("availableCoins");
        tap(200, 150);
        awaitScreen(513);
        assertEquals(coins - (Integer) field("betAmount"), field("availableCoins"));
        // A restart, from the lag's power meter, asks first and says that the placed bet is lost
        // (696, not 644).
        tap(200, 214);
        awaitScreen(530);
        tap(384, 226);
        awaitState(16);
        tap(102, 101);
        awaitState(17);
        assertEquals("T696", field("countText2"));
    }
}
