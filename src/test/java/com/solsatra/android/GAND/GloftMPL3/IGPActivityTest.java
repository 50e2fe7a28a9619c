package com.solsatra.android.GAND.GloftMPL3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.solsatra.android.driver.J2meSandboxRunner;
import com.solsatra.android.standin.StandInServer;
import com.solsatra.android.wrapper.AndroidWrapper;

import java.io.PrintStream;
import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(J2meSandboxRunner.class)
public class IGPActivityTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(0, new PrintStream(new ByteArrayOutputStream()));
        System.setProperty("igp.server.url", server.url());
        System.setProperty("tracking.server.url", server.url() + "/track");
        Start.instance = Robolectric.buildActivity(Start.class).get();
        TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setDeviceId("356938035643809");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void pageUrlIsBuiltFromTheDeviceAndBackReturnsThroughStart() {
        ActivityController<IGPActivity> c = Robolectric.buildActivity(IGPActivity.class,
                new Intent().putExtra("language", 1)).setup();
        String url = shadowOf(IGPActivity.webView).getLastLoadedUrl();
        assertTrue(url, url.startsWith(server.url() + "/redir/android/index.php?from=MPL3&lg=FR&udid="
                + com.solsatra.android.GAND.GloftMPL3.util.UdidEncoder.encode("356938035643809") + "&d="));
        assertTrue(url, url.contains("&ver=1.1.6&") && url.endsWith("&enc=1") && !url.contains(" "));

        // A video link goes to the video app, or to the web page when no app takes it.
        shadowOf(IGPActivity.webView).getWebViewClient().shouldOverrideUrlLoading(IGPActivity.webView, "vnd.youtube:abc");
        assertEquals("http://www.youtube.com/watch?v=abc", next().getData().toString());

        c.get().onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(Start.class.getName(), next().getComponent().getClassName());
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void aRingingCallSendsThePageBackAndItsEndRestartsThroughStart() throws Exception {
        IGPActivity activity = Robolectric.buildActivity(IGPActivity.class).setup().get();
        PhoneStateListener listener = new CallStateListener(activity);
        IGPActivity.hasFocus = true;
        listener.onCallStateChanged(TelephonyManager.CALL_STATE_RINGING, "5550100");
        assertTrue(IGPActivity.wasRinging);
        listener.onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, "");
        assertEquals(Start.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void theAppsStartSendsOneTrackingRequest() throws Exception {
        // Clearing a context that is already null would itself count as a start.
        if (AndroidWrapper.getContext() != null) {
            AndroidWrapper.setContext(null);
        }
        AndroidWrapper.setContext(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 100 && server.requests.isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals("[GET /track]", server.requests.toString());
    }
}
