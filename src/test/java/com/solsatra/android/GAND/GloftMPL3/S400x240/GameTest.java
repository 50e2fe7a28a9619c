package com.solsatra.android.GAND.GloftMPL3.S400x240;

import static org.junit.Assert.assertEquals;

import javax.microedition.recordstore.RecordStore;

import org.junit.Test;

/** The title, the code screen and the options. */
public class GameTest extends GameHarness {
    @Test
    public void theTitleLeadsToTheCodeScreenWhichRefusesACodeAndTheOptionsAreSaved() throws Exception {
        start();
        awaitState(5);
        tap(200, 120);
        // The unlock check (33) finds nothing bought and opens the code screen; its first touch only wakes it.
        awaitState(30);
        tap(370, 100);
        for (int[] key : new int[][] {{100, 92}, {145, 92}, {190, 92}, {100, 122}, {145, 122}, {295, 220}}) {
            tap(key[0], key[1]);
        }
        awaitState(31);
        assertEquals(30, field("errorCode"));

        tap(200, 123);
        awaitState(30);
        tap(105, 220);
        awaitState(6);
        tap(298, 64);
        awaitState(11);
        boolean toggled = !(Boolean) field("soundToggled");
        tap(298, 68);
        assertEquals(toggled, field("soundToggled"));

        // The toggle is saved at once: byte 67 of the progress record, which the next start loads.
        RecordStore store = RecordStore.openRecordStore("MidnightPool3_v028", false);
        assertEquals(toggled ? 1 : 0, store.getRecord(1)[67]);
        store.closeRecordStore();
    }
}
