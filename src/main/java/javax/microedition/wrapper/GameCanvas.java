package javax.microedition.wrapper;

import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.solsatra.android.wrapper.AndroidWrapper;

/**
 * The MIDP Canvas. It paints into an image of the game's own size on the thread that calls
 * serviceRepaints, and its GameView shows the last finished frame scaled and moved by the values
 * that Start sets; touches go back through the same mapping, keys through KeyDispatcher.
 */
public abstract class GameCanvas extends Displayable {
    /** Key code that the Back key is reported as. */
    static int backKeyCode;
    /** When set, keys other than Menu and Back reach the canvas too. */
    static boolean handleOtherKeys;
    /** Cleared by Start; nothing reads it. */
    public static boolean aD;
    private static float scaleX = 1;
    private static float scaleY = 1;
    private static boolean scaled;
    private static int offsetX;
    private static int offsetY;
    private static int width;
    private static int height;

    private final KeyDispatcher keys = new KeyDispatcher(this);
    private volatile boolean repaintPending;
    private Image buffer;
    private Image frame;
    /** When the last frame was handed to the view; a display shows one frame per refresh. */
    private long lastFrameShown;
    private static final long REFRESH_MILLIS = 16;

    protected GameCanvas() {
        view = new GameView(AndroidWrapper.getContext(), this);
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
    }

    public static void setScale(float x, float y) {
        scaleX = x;
        scaleY = y;
    }

    /** The scale applies only while this is set. */
    public static void setScaled(boolean on) {
        scaled = on;
    }

    /** Offsets are in game pixels; width and height are the game's screen size. */
    public static void setViewport(int x, int y, int w, int h) {
        offsetX = x;
        offsetY = y;
        width = w;
        height = h;
    }

    public static void setHandleOtherKeys(boolean on) {
        handleOtherKeys = on;
    }

    public static void setBackKey(int keyCode) {
        backKeyCode = keyCode;
    }

    /** The game's screen size, or the view's while Start has set none. */
    public int getWidth() {
        return width > 0 ? width : view.getWidth();
    }

    public int getHeight() {
        return height > 0 ? height : view.getHeight();
    }

    protected abstract void paint(Graphics g);

    protected void keyPressed(int keyCode) {
    }

    protected void keyRepeated(int keyCode) {
    }

    protected void keyReleased(int keyCode) {
    }

    protected void pointerPressed(int x, int y) {
    }

    protected void pointerReleased(int x, int y) {
    }

    protected void pointerDragged(int x, int y) {
    }

    protected void showNotify() {
    }

    protected void hideNotify() {
    }

    protected void sizeChanged(int w, int h) {
    }

    /** The view always fills the activity, so this changes nothing. */
    public void setFullScreenMode(boolean on) {
    }

    public void repaint() {
        repaintPending = true;
    }

    /**
     * Runs a pending paint now, on the calling thread, then has the view show the frame. Like a
     * device's display, which shows at most one frame per refresh (about 16 ms), it returns no
     * sooner than one refresh after the previous frame.
     */
    public void serviceRepaints() {
        if (!repaintPending) {
            return;
        }
        repaintPending = false;
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) {
            return;
        }
        if (buffer == null || buffer.width != w || buffer.height != h) {
            buffer = Image.createBlank(w, h);
        }
        paint(buffer.getGraphics());
        synchronized (this) {
            if (frame == null || frame.width != w || frame.height != h) {
                frame = Image.createBlank(w, h);
            }
            frame.getGraphics().drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        view.postInvalidate();
        long wait = lastFrameShown + REFRESH_MILLIS - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        lastFrameShown = System.currentTimeMillis();
    }

    @Override
    public synchronized void onDraw(Canvas canvas) {
        if (frame == null) {
            return;
        }
        canvas.drawColor(0xFF000000);
        canvas.save();
        if (scaled) {
            canvas.scale(scaleX, scaleY);
        }
        canvas.translate(offsetX, offsetY);
        canvas.drawBitmap(frame.bitmap, 0, 0, null);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) (event.getX() / (scaled ? scaleX : 1)) - offsetX;
        int y = (int) (event.getY() / (scaled ? scaleY : 1)) - offsetY;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pointerPressed(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                pointerDragged(x, y);
                break;
            case MotionEvent.ACTION_UP:
                pointerReleased(x, y);
                break;
            default:
                break;
        }
        return true;
    }

    /** Android key codes and the MIDP codes a game's key tables expect for them. */
    private static final int[][] MIDP_KEYS = {
        {KeyEvent.KEYCODE_DPAD_UP, -1}, {KeyEvent.KEYCODE_DPAD_DOWN, -2}, {KeyEvent.KEYCODE_DPAD_LEFT, -3},
        {KeyEvent.KEYCODE_DPAD_RIGHT, -4}, {KeyEvent.KEYCODE_DPAD_CENTER, -5}, {KeyEvent.KEYCODE_ENTER, -5},
        {KeyEvent.KEYCODE_STAR, '*'}, {KeyEvent.KEYCODE_POUND, '#'}};

    /** Digits, the d-pad, '*' and '#' reach KeyDispatcher as MIDP key codes; Menu and Back as they are. */
    @Override
    public boolean onKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        if (code >= KeyEvent.KEYCODE_0 && code <= KeyEvent.KEYCODE_9) {
            code = '0' + code - KeyEvent.KEYCODE_0;
        }
        for (int[] pair : MIDP_KEYS) {
            if (pair[0] == code) {
                code = pair[1];
                break;
            }
        }
        if (code != event.getKeyCode()) {
            event = new KeyEvent(event.getDownTime(), event.getEventTime(), event.getAction(), code, event.getRepeatCount());
        }
        return keys.handleKey(event);
    }

    @Override
    public void onSizeChanged(int w, int h) {
        sizeChanged(getWidth(), getHeight());
    }
}
