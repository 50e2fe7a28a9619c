package javax.microedition.wrapper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.microedition.midlet.MIDlet;

/**
 * The display of a MIDlet: shows one Displayable at a time on the MIDlet's activity and runs the
 * callSerially tasks one after another on the game thread.
 */
public class Display {
    /** The screen shown last, read by ContentViewTask when it runs. */
    static Displayable current;
    private static Display instance;
    private static ExecutorService gameThread;

    final MIDlet activity;

    private Display(MIDlet activity) {
        this.activity = activity;
    }

    public static Display getDisplay(MIDlet midlet) {
        if (instance == null || instance.activity != midlet) {
            instance = new Display(midlet);
        }
        return instance;
    }

    public Displayable getCurrent() {
        return current;
    }

    public void setCurrent(Displayable screen) {
        current = screen;
        activity.runOnUiThread(new ContentViewTask(this));
    }

    public synchronized void callSerially(Runnable task) {
        if (gameThread == null) {
            gameThread = Executors.newSingleThreadExecutor(r -> new Thread(r, "game"));
        }
        gameThread.execute(task);
    }
}
