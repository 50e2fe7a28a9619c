package javax.microedition.wrapper;

import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

/**
 * A screen that Display can show. view is the Android view that ContentViewTask puts on the
 * activity; the on* calls come from that view (GameView) and do nothing unless a screen overrides
 * them.
 */
public abstract class Displayable {
    public View view;

    public void onSizeChanged(int width, int height) {
    }

    public boolean onKeyEvent(KeyEvent event) {
        return false;
    }

    public void onDraw(Canvas canvas) {
    }

    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    public void onWindowFocusChanged(boolean hasFocus) {
    }

    /** Commands have no Android widget here; the screens are full screen. */
    public void addCommand(Command command) {
    }

    public int getWidth2() {
        return view == null ? 0 : view.getWidth();
    }

    public int getHeight2() {
        return view == null ? 0 : view.getHeight();
    }

    public void setTicker2(Ticker ticker) {
    }

    public void setTitle2(String title) {
    }
}
