package com.solsatra.android.driver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.solsatra.android.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app the way Android would, with Robolectric as the host: it launches Start, follows
 * every activity that is started, pumps the main looper while the game thread runs, feeds keys and
 * touches, and writes screenshots and the log into run.out (target/run by default).
 *
 * Settings (system properties): run.screen (e.g. 480x800, the device's pixels at mdpi), run.script
 * (a file of commands, one a line) or run.commands (commands separated by ';'). Commands:
 * wait MS; shot NAME; tap X Y; drag X1 Y1 X2 Y2; key CODE (an Android key code or BACK, MENU,
 * DPAD_UP ...); link URL (the user follows a link on the web page shown). The stand-in servers of
 * stubs/server run on this machine for the whole run, and the settings billing.server.url,
 * tracking.server.url and igp.server.url point the app at them; a web page that the app loads is
 * fetched from there as the device's browser would. At the end the app's files (its record stores) are copied to run.out/files; a later
 * run given run.files=that folder starts with them, as the app starts again in a new process.
 */
@RunWith(J2meSandboxRunner.class)
public class RunDriver {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private File out;
    private PrintStream log;
    private StandInServer server;
    private String lastPage;

    @Test
    public void run() throws Exception {
        out = new File(System.getProperty("run.out", "target/run"));
        out.mkdirs();
        log = new PrintStream(new FileOutputStream(new File(out, "log.txt")), true, "UTF-8");
        ShadowLog.stream = log;
        String[] size = System.getProperty("run.screen", "480x800").split("x");
        int w = Integer.parseInt(size[0]);
        int h = Integer.parseInt(size[1]);
        RuntimeEnvironment.setQualifiers("w" + w + "dp-h" + h + "dp-" + (w > h ? "land" : "port") + "-mdpi");
        // The device's media decoder: every sound file plays for one second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        say("screen " + w + "x" + h);
        copyFiles(System.getProperty("run.files"), RuntimeEnvironment.getApplication().getFilesDir());
        server = new StandInServer(0, log);
        System.setProperty("billing.server.url", server.url() + "/billing?");
        System.setProperty("tracking.server.url", server.url() + "/track");
        System.setProperty("igp.server.url", server.url());
        say("stand-in servers at " + server.url());

        launchStart();
        for (String command : commands()) {
            say("> " + command);
            String[] a = command.trim().split("\\s+");
            switch (a[0]) {
                case "wait": pump(Long.parseLong(a[1])); break;
                case "shot": shot(a[1]); break;
                case "tap": touch(MotionEvent.ACTION_DOWN, a[1], a[2]); pump(80); touch(MotionEvent.ACTION_UP, a[1], a[2]); break;
                case "drag": drag(Float.parseFloat(a[1]), Float.parseFloat(a[2]), Float.parseFloat(a[3]), Float.parseFloat(a[4])); break;
                case "key": key(a[1]); break;
                case "link": link(a[1]); break;
                default: say("unknown command " + command);
            }
        }
        pump(500);
        server.stop();
        say("end");
        copyFiles(RuntimeEnvironment.getApplication().getFilesDir().getPath(), new File(out, "files"));
        log.flush();
    }

    private void copyFiles(String from, File to) throws Exception {
        File[] files = from == null ? null : new File(from).listFiles();
        if (files == null) {
            return;
        }
        to.mkdirs();
        for (File f : files) {
            if (f.isFile()) {
                Files.copy(f.toPath(), new File(to, f.getName()).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
        say("copied " + files.length + " files from " + from + " to " + to);
    }

    private List<String> commands() throws Exception {
        List<String> list = new ArrayList<>();
        String file = System.getProperty("run.script");
        if (file != null) {
            list.addAll(Files.readAllLines(new File(file).toPath(), StandardCharsets.UTF_8));
        }
        String inline = System.getProperty("run.commands");
        if (inline != null) {
            list.addAll(Arrays.asList(inline.split(";")));
        }
        list.removeIf(l -> l.trim().isEmpty() || l.trim().startsWith("#"));
        if (list.isEmpty()) {
            list.add("wait 3000");
            list.add("shot screen");
        }
        return list;
    }

    private void say(String text) {
        log.println("[driver] " + text);
        System.out.println("[driver] " + text);
    }

    private void launchStart() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), "com.solsatra.android.GAND.GloftMPL3.Start");
        launch(intent);
        settle();
    }

    /** Creates, starts and resumes the activity that the intent names, pausing the one in front. */
    @SuppressWarnings("unchecked")
    private void launch(Intent intent) {
        if (intent.getComponent() == null) {
            say("intent for another app, not followed: " + intent);
            return;
        }
        String name = intent.getComponent().getClassName();
        say("start " + name + " extras " + intent.getExtras() + describeStart());
        Class<? extends Activity> type;
        try {
            type = (Class<? extends Activity>) Class.forName(name, true, getClass().getClassLoader());
        } catch (Throwable e) {
            say("cannot load activity " + name + ": " + e);
            return;
        }
        ActivityController<? extends Activity> front = top();
        if (front != null && !front.get().isFinishing()) {
            front.pause();
        }
        ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent);
        stack.add(c);
        c.create();
        int requested = c.get().getRequestedOrientation();
        boolean landscape = RuntimeEnvironment.getApplication().getResources().getConfiguration().orientation
                == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        if ((requested == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE && !landscape)
                || (requested == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT && landscape)) {
            rotate();
            c.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        }
        c.start().postCreate(null).resume().visible();
        if (front != null && !front.get().isFinishing()) {
            front.stop();
        }
    }

    /** What Start chose, read from its public fields, for the log. */
    private String describeStart() {
        try {
            Class<?> start = Class.forName("com.solsatra.android.GAND.GloftMPL3.Start", true, getClass().getClassLoader());
            int i = start.getField("selectedIndex").getInt(null);
            List<?> configs = (List<?>) start.getField("screenConfigs").get(null);
            if (i < 0 || i >= configs.size()) {
                return "";
            }
            Object c = configs.get(i);
            StringBuilder b = new StringBuilder(" (Start: screen " + start.getField("screenWidth").get(null) + "x"
                    + start.getField("screenHeight").get(null) + ", config");
            for (String f : new String[] {"activityName", "width", "height", "scaleX", "scaleY", "offsetX", "offsetY"}) {
                java.lang.reflect.Field field = c.getClass().getField(f);
                field.setAccessible(true);
                b.append(' ').append(f).append('=').append(field.get(c));
            }
            return b.append(')').toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** Turns the device as the activity asked, as Android does. */
    private void rotate() {
        android.content.res.Configuration conf = RuntimeEnvironment.getApplication().getResources().getConfiguration();
        int w = conf.screenHeightDp;
        int h = conf.screenWidthDp;
        RuntimeEnvironment.setQualifiers("w" + w + "dp-h" + h + "dp-" + (w > h ? "land" : "port") + "-mdpi");
        say("device turned to " + w + "x" + h);
    }

    private ActivityController<? extends Activity> top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    /** Runs the main looper, follows started activities and ends finished ones until nothing changes. */
    private void settle() {
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = false;
            for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
                if (c.get().isFinishing()) {
                    say("finish " + c.get().getClass().getName());
                    stack.remove(c);
                    c.pause().stop().destroy();
                    changed = true;
                }
            }
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                launch(next);
                changed = true;
            }
            if (!changed) {
                loadPage();
                return;
            }
        }
    }

    private android.webkit.WebView webView() {
        if (top() == null) {
            return null;
        }
        java.util.ArrayDeque<View> views = new java.util.ArrayDeque<>();
        views.add(screen());
        while (!views.isEmpty()) {
            View v = views.poll();
            if (v instanceof android.webkit.WebView) {
                return (android.webkit.WebView) v;
            }
            if (v instanceof android.view.ViewGroup) {
                for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                    views.add(((android.view.ViewGroup) v).getChildAt(i));
                }
            }
        }
        return null;
    }

    /** Fetches a page that the app's web view was asked to load, as the device's browser does. */
    private void loadPage() {
        android.webkit.WebView web = webView();
        if (web == null) {
            return;
        }
        String url = shadowOf(web).getLastLoadedUrl();
        if (url == null || url.equals(lastPage)) {
            return;
        }
        lastPage = url;
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
            say("page " + url + " -> " + c.getResponseCode());
            c.getInputStream().close();
        } catch (Exception e) {
            say("page " + url + " failed: " + e);
        }
        android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
        if (client != null) {
            client.onPageFinished(web, url);
        }
    }

    /** The user taps a link of the page: the web view asks its client first, as Android does. */
    private void link(String url) throws InterruptedException {
        android.webkit.WebView web = webView();
        if (web == null) {
            say("no web page to follow " + url + " on");
            return;
        }
        if (url.startsWith("/")) {
            url = server.url() + url;
        }
        android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
        if (client == null || !client.shouldOverrideUrlLoading(web, url)) {
            web.loadUrl(url);
        }
        pump(300);
    }

    /** Lets the game thread run for ms of real time, running the main looper as it goes. */
    private void pump(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            settle();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        }
        settle();
    }

    private View screen() {
        return top().get().getWindow().getDecorView();
    }

    private void shot(String name) throws Exception {
        settle();
        if (top() == null) {
            say("no activity to shoot");
            return;
        }
        View v = screen();
        Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        File f = new File(out, name + ".png");
        try (FileOutputStream o = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        say("shot " + f + " (" + v.getWidth() + "x" + v.getHeight() + ") of " + top().get().getClass().getName());
    }

    private void touch(int action, String x, String y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, Float.parseFloat(x), Float.parseFloat(y), 0);
        screen().dispatchTouchEvent(e);
        e.recycle();
    }

    private void drag(float x1, float y1, float x2, float y2) throws InterruptedException {
        long now = SystemClock.uptimeMillis();
        screen().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x1, y1, 0));
        for (int i = 1; i <= 10; i++) {
            pump(40);
            float x = x1 + (x2 - x1) * i / 10;
            float y = y1 + (y2 - y1) * i / 10;
            screen().dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
        }
        pump(40);
        screen().dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x2, y2, 0));
    }

    private void key(String name) throws InterruptedException {
        int code = name.matches("-?\\d+") ? Integer.parseInt(name) : KeyEvent.keyCodeFromString("KEYCODE_" + name);
        Activity a = top().get();
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        pump(80);
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

}
