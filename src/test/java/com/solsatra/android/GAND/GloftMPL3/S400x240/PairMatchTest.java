package com.solsatra.android.GAND.GloftMPL3.S400x240;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Main-menu item 377: a game type, two picked sides, and the lag that opens their match. */
public class PairMatchTest extends GameHarness {
    @Test
    public void twoPickedSidesLagForTheBreakInThePickedGameType() throws Exception {
        start();
        toMainMenu();
        tap(101, 129);
        awaitState(24);
        // 175 twice: the third game type, 161.
        tap(360, 100);
        tap(360, 100);
        assertEquals(161, field("counterA"));
        tap(295, 200);
        awaitState(8);
        // The first side steps to 1; the first confirm offers the second side, 2 (never the same).
        tap(180, 125);
        tap(295, 222);
        assertEquals(2, field("dayIndex"));
        tap(295, 222);
        awaitScreen(513);
        // Rule set 2 of type 161, both sides played by the user, in the picked order; the match
        // opens with the lag: the cue ball on the table, ball 8 (the second lag ball) hidden.
        assertEquals(2, field("gameMode"));
        assertEquals(-1, ((int[]) field("slotStates"))[1]);
        assertEquals(1, ((int[]) field("anchorB"))[0]);
        assertEquals(2, ((int[]) field("anchorB"))[1]);
        assertTrue(((GameObject) field("cameraSprite")).placed);
        assertTrue(!((GameObject) field("playerSprite")).placed);
        // The first lag; then the second side lags (530) unless the first lag was off the rules.
        // The lag's verdict (rule bit 8) decides the break, not the frame: the frame starts (510)
        // with no winner, where a lag that reached the result screen (440) indexed slotStates[-1].
        tap(200, 214);
        awaitScreen(530);
        drag(200, 214, 200, 216);
        for (int i = 0; i < 1200 && !Integer.valueOf(510).equals(field("screenState")); i++) {
            if (Integer.valueOf(507).equals(field("screenState"))) {
                tap(200, 214);
            } else if (Integer.valueOf(530).equals(field("screenState"))) {
                drag(200, 214, 200, 216);
                pump(300);
            }
            pump(50);
        }
        assertEquals(510, field("screenState"));
        assertEquals(4, field("comboCount2"));
        assertEquals(-1, field("currentTrack"));
    }
}
