package com.solsatra.android.GAND.GloftMPL3.S400x240;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.solsatra.android.GAND.GloftMPL3.Start;
import com.solsatra.android.driver.J2meSandboxRunner;

import java.lang.reflect.Field;
import java.time.Duration;

import javax.microedition.recordstore.RecordStore;
import javax.microedition.wrapper.GameCanvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/** The game as Start launches it on an 854x480 screen: 400x240 centred at 227,120. */
@RunWith(J2meSandboxRunner.class)
@Config(qualifiers = "w854dp-h480dp-land-mdpi")
public class GameTest {
    private Activity game;

    private Activity start() {
        Start.resolutionText = "400x240";
        GameCanvas.setViewport(227, 120, 400, 240);
        return game = Robolectric.buildActivity(GloftMPL3.class, new Intent()).setup().get();
    }

    private static Object field(String name) throws Exception {
        Field f = GameEngine2.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private static void pump(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    private void awaitState(int state) throws Exception {
        for (int i = 0; i < 600 && !Integer.valueOf(state).equals(field("lastKey")); i++) {
            pump(50);
        }
        assertEquals(state, field("lastKey"));
    }

    /** A touch at a point of the game's 400x240 screen. */
    private void tap(int x, int y) throws InterruptedException {
        long now = SystemClock.uptimeMillis();
        game.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x + 227, y + 120, 0));
        pump(80);
        game.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, x + 227, y + 120, 0));
        pump(900);
    }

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
