package com.solsatra.android.GAND.GloftMPL3.S400x240;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The computer's turns in a quick match: its search tries each shot on copies of the balls. */
public class ComputerTurnTest extends GameHarness {
    @Test
    public void theComputersSearchLeavesOnlyPocketedBallsInThePottedLists() throws Exception {
        startQuickMatch();
        // A computer shot that follows a search with chosen shots (610) comes after those shots were
        // played on the copies of the balls.
        int searches = 0;
        int checked = 0;
        int before = 0;
        for (int i = 0; i < 12000 && checked < 2; i++) {
            int screen = (Integer) field("screenState");
            int side = (Integer) field("activeSide");
            if (before == 610 && screen != 610 && (Integer) field("chosenCount") > 0) {
                searches++;
            }
            before = screen;
            // The lists are read at the player's turn, before its tap: no ball rolls and no search
            // runs. A ball in a side's list (addPuzzle) has gone into a pocket, so it is off the table.
            if ((screen == 510 || screen == 520) && side == 0) {
                int[] counts = (int[]) field("flagsArray");
                int[][] lists = (int[][]) field("collisionGrid");
                GameObject[] balls = (GameObject[]) field("spriteSlots");
                for (int s = 0; s < 2; s++) {
                    for (int k = 0; k < counts[s]; k++) {
                        assertTrue("ball " + lists[s][k] + " listed, on the table", balls[lists[s][k]].placed);
                    }
                }
                checked = searches;
            }
            if (screen == 507) {
                tap(200, 214);
            } else if (screen == 510 && side == 0) {
                tap(200, 214);
            } else if (screen == 720) {
                // An open table's group choice (309 / 310) after a pot.
                tap(100, 208);
            } else if (screen == 520 && side == 0) {
                tap(156, 186);
                drag(200, 214, 200, 216);
            } else {
                pump(50);
            }
        }
        assertTrue(checked >= 2);
    }
}
