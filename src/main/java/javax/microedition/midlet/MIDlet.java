package javax.microedition.midlet;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;

import com.solsatra.android.wrapper.AndroidWrapper;

import java.util.Locale;

import javax.microedition.wrapper.Displayable;
import javax.microedition.wrapper.GameCanvas;
import javax.microedition.wrapper.GameView;

/**
 * The Activity that hosts a MIDlet: it calls startApp when it comes to the front, pauseApp when it
 * leaves it and destroyApp when it ends, and hands keys to the screen that Display shows.
 */
public abstract class MIDlet extends Activity {
    /** Flags and ids that Start sets before the game starts; l, m and n are vendor, game and version. */
    public static boolean d, g, h_2, i, j_2, k_2, o, q;
    public static String l, m, n;
    /** While set, AudioVolumeControl leaves the device volume alone. */
    public static boolean volumeLocked;

    /** The screen on the activity, set by ContentViewTask. */
    public Displayable current;

    protected abstract void startApp();

    protected abstract void pauseApp();

    protected abstract void destroyApp(boolean unconditional);

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        AndroidWrapper.setContext(this);
        int orientation = getIntent().getIntExtra("SCREEN_ORIENTATION", -1);
        if (orientation != -1) {
            setRequestedOrientation(orientation);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        startApp();
        if (current instanceof GameCanvas) {
            GameView.showNotify((GameCanvas) current);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (current instanceof GameCanvas) {
            GameView.hideNotify((GameCanvas) current);
        }
        pauseApp();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyApp(true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return handleKey(event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return handleKey(event) || super.onKeyUp(keyCode, event);
    }

    private boolean handleKey(KeyEvent event) {
        return current != null && current.view instanceof GameView && ((GameView) current.view).handleKeyEvent(event);
    }

    /** The locale as "en-US", the version from the package; other keys have no value. */
    public String getAppProperty(String key) {
        if ("microedition.locale".equals(key)) {
            return Locale.getDefault().toLanguageTag();
        }
        if ("MIDlet-Version".equals(key)) {
            try {
                return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /** "MIDlet://minimize" sends the app to the back; any other URL is opened by Android. */
    public boolean platformRequest(String url) {
        if ("MIDlet://minimize".equals(url)) {
            moveTaskToBack(true);
        } else {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
        return false;
    }

    public void notifyDestroyed() {
        finish();
    }
}
