package com.solsatra.android.GAND.GloftMPL3.S400x240;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.solsatra.android.GAND.GloftMPL3.Start;
import com.solsatra.android.driver.J2meSandboxRunner;

import java.lang.reflect.Field;
import java.time.Duration;

import javax.microedition.wrapper.GameCanvas;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/**
 * The game as Start launches it on an 854x480 screen: 400x240 centred at 227,120. The engine keeps
 * its state in statics, so each test class that starts it runs in its own JVM (the pom's surefire
 * setting) and starts it once.
 */
@RunWith(J2meSandboxRunner.class)
@Config(qualifiers = "w854dp-h480dp-land-mdpi")
public abstract class GameHarness {
    protected Activity game;

    protected Activity start() {
        Start.resolutionText = "400x240";
        GameCanvas.setViewport(227, 120, 400, 240);
        return game = Robolectric.buildActivity(GloftMPL3.class, new Intent()).setup().get();
    }

    protected static Object field(String name) throws Exception {
        Field f = GameEngine2.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    protected static void pump(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    protected void awaitState(int state) throws Exception {
        for (int i = 0; i < 600 && !Integer.valueOf(state).equals(field("lastKey")); i++) {
            pump(50);
        }
        assertEquals(state, field("lastKey"));
    }

    /** From the title through the code screen's back item to the main menu (state 6). */
    protected void toMainMenu() throws Exception {
        awaitState(5);
        tap(200, 120);
        awaitState(30);
        tap(370, 100);
        tap(105, 220);
        awaitState(6);
    }

    /** From the title: main menu item 375 (the quick match), the second game type (160), to the first turn (510). */
    protected void startQuickMatch() throws Exception {
        start();
        toMainMenu();
        tap(101, 64);
        awaitState(22);
        tap(360, 100);
        tap(105, 195);
        awaitScreen(510);
    }

    /** From the main menu: item 377, the third game type (161), the first two sides, to the lag (513). */
    protected void startPairMatch161() throws Exception {
        tap(101, 129);
        awaitState(24);
        tap(360, 100);
        tap(360, 100);
        tap(295, 200);
        awaitState(8);
        tap(180, 125);
        tap(295, 222);
        tap(295, 222);
        awaitScreen(513);
    }

    /** A touch at a point of the game's 400x240 screen. */
    protected void tap(int x, int y) throws InterruptedException {
        press(x, y, 80, 900);
    }

    /** On the power meter (530): stops it inside 16000 .. 23000, below the strong range. */
    protected void shootBelowStrongRange() throws Exception {
        for (int i = 0; i < 1000 && ((Integer) field("shotPower") > 23000 || (Integer) field("shotPower") < 16000); i++) {
            Thread.sleep(2);
        }
        quickTap(200, 214);
    }

    /** A press and release short enough to turn the cue once. */
    protected void quickTap(int x, int y) throws InterruptedException {
        press(x, y, 60, 200);
    }

    /** A press held for holdMs, then released, then afterMs of play. */
    private void press(int x, int y, int holdMs, int afterMs) throws InterruptedException {
        long now = SystemClock.uptimeMillis();
        View view = game.getWindow().getDecorView();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x + 227, y + 120, 0));
        pump(holdMs);
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + holdMs, MotionEvent.ACTION_UP, x + 227, y + 120, 0));
        pump(afterMs);
    }

    /** Waits up to 60 s for the match screen. */
    protected static void awaitScreen(int screen) throws Exception {
        for (int i = 0; i < 1200 && !Integer.valueOf(screen).equals(field("screenState")); i++) {
            pump(50);
        }
        assertEquals(screen, field("screenState"));
    }

    /** A short pull from one point of the game's screen to another. */
    protected void drag(int x1, int y1, int x2, int y2) throws InterruptedException {
        long now = SystemClock.uptimeMillis();
        View view = game.getWindow().getDecorView();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x1 + 227, y1 + 120, 0));
        pump(200);
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_MOVE, x2 + 227, y2 + 120, 0));
        pump(80);
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 280, MotionEvent.ACTION_UP, x2 + 227, y2 + 120, 0));
    }
}
