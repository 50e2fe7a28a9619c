package com.solsatra.android.GAND.GloftMPL3.S400x240;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A quick match: the player's shot and the turn that follows. */
public class MatchTest extends GameHarness {
    @Test
    public void aQuickMatchShotMovesTheBallsAndThePlayGoesOnToTheNextTurn() throws Exception {
        startQuickMatch();
        // The second game type (text 160) is rule set 1, whatever venue the quick match drew.
        assertEquals(1, field("gameMode"));
        tap(200, 214);
        awaitScreen(520);
        GameObject cue = (GameObject) field("playerSprite");
        int x = cue.posX;
        int y = cue.posY;
        tap(156, 186);
        drag(200, 214, 200, 216);
        awaitScreen(550);
        pump(300);
        assertTrue(cue.posX != x || cue.posY != y);
        // Once the rules have judged the shot, and any message (507) has been continued, the next
        // turn, the player's or the computer's, starts at 510.
        for (int i = 0; i < 1200 && !Integer.valueOf(510).equals(field("screenState")); i++) {
            if (Integer.valueOf(507).equals(field("screenState"))) {
                tap(200, 214);
            }
            pump(50);
        }
        assertEquals(510, field("screenState"));
    }
}
