package javax.microedition.midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import com.solsatra.android.driver.J2meSandboxRunner;
import com.solsatra.android.wrapper.AndroidWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.wrapper.Display;
import javax.microedition.wrapper.Form;
import javax.microedition.wrapper.GameCanvas;
import javax.microedition.wrapper.Graphics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(J2meSandboxRunner.class)
public class MIDletTest {
    static final List<String> events = new ArrayList<>();

    public static class Host extends MIDlet {
        Screen screen;

        @Override
        protected void startApp() {
            events.add("start");
            if (screen == null) {
                screen = new Screen();
                Display.getDisplay(this).setCurrent(screen);
            }
        }

        @Override
        protected void pauseApp() {
            events.add("pause");
        }

        @Override
        protected void destroyApp(boolean unconditional) {
            events.add("destroy");
        }
    }

    static class Screen extends GameCanvas {
        @Override
        protected void paint(Graphics g) {
            g.setColor(0xFF0000);
            g.fillRect(0, 0, getWidth(), getHeight());
        }

        @Override
        protected void keyPressed(int keyCode) {
            events.add("key " + keyCode);
        }

        @Override
        protected void pointerPressed(int x, int y) {
            events.add("press " + x + "," + y);
        }

        @Override
        protected void hideNotify() {
            events.add("hide");
        }
    }

    public static class FormHost extends MIDlet {
        Form form;

        @Override
        protected void startApp() {
            form = new Form("Title text");
            form.appendText(" more");
            Display.getDisplay(this).setCurrent(form);
        }

        @Override
        protected void pauseApp() {
        }

        @Override
        protected void destroyApp(boolean unconditional) {
        }
    }

    @Test
    public void showsAFormsTextAsTheContent() {
        FormHost host = Robolectric.buildActivity(FormHost.class).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        TextView shown = (TextView) Shadows.shadowOf(host).getContentView();
        assertEquals("Title text more", shown.getText().toString());
        host.form.clear();
        assertEquals("", shown.getText().toString());
    }

    @Test
    public void hostsTheMidletAndItsCanvas() throws Exception {
        events.clear();
        GameCanvas.setScale(2, 2);
        GameCanvas.setScaled(true);
        GameCanvas.setViewport(10, 20, 40, 30);
        GameCanvas.setBackKey(-7);
        GameCanvas.setHandleOtherKeys(true);
        Intent intent = new Intent().putExtra("SCREEN_ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        ActivityController<Host> c = Robolectric.buildActivity(Host.class, intent).setup();
        Host host = c.get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertSame(host, AndroidWrapper.getContext());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, host.getRequestedOrientation());
        assertSame(host.screen, host.current);
        assertSame(host.screen.view, Shadows.shadowOf(host).getContentView());

        // Touches are mapped back through the scale and the offsets: (60,100) / 2 - (10,20).
        long now = SystemClock.uptimeMillis();
        host.screen.view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 60, 100, 0));
        host.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Other keys arrive as the MIDP codes that game key tables use.
        host.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        host.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5));
        assertEquals("[start, press 20,30, key -7, key -1, key 53]", events.toString());

        // callSerially runs on the game thread; the frame painted there is what the view shows.
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(host).callSerially(() -> {
            host.screen.repaint();
            host.screen.serviceRepaints();
            done.countDown();
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        android.graphics.Bitmap shown = android.graphics.Bitmap.createBitmap(200, 200, android.graphics.Bitmap.Config.ARGB_8888);
        host.screen.view.draw(new android.graphics.Canvas(shown));
        assertEquals(0xFFFF0000, shown.getPixel(2 * 10 + 1, 2 * 20 + 1));
        assertEquals(0xFF000000, shown.getPixel(2 * 10 - 1, 2 * 20 - 1));

        c.pause().stop().destroy();
        assertEquals("[start, press 20,30, key -7, key -1, key 53, hide, pause, destroy]", events.toString());
    }
}
