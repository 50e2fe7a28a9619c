package com.solsatra.android.GAND.GloftMPL3.S400x240;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.SmsManager;

import com.solsatra.android.driver.J2meSandboxRunner;
import com.solsatra.android.standin.StandInServer;
import com.solsatra.android.wrapper.AndroidWrapper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(J2meSandboxRunner.class)
public class PurchaseTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        AndroidWrapper.setContext(RuntimeEnvironment.getApplication());
        server = new StandInServer(0, new PrintStream(new ByteArrayOutputStream()));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void await(PurchaseRequest request) throws InterruptedException {
        for (int i = 0; i < 100 && !request.checkResult(); i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void anHttpPurchaseGoesOutAndComesBackUnpaid() throws Exception {
        PurchaseRequest request = new PurchaseRequest();
        request.requestPurchase(server.url() + "/billing?", "coins", "99", "EUR", "game", "x1");
        await(request);
        assertEquals(3, request.getStatus());
        assertEquals("[GET /billing?b=contentpurchase%7CEUR%7Ccoins%7C99%7Cgame&d=x1]", server.requests.toString());
    }

    @Test
    public void aPaidAnswerGivesTheResultAndAServerFaultFails() throws Exception {
        // Only this test makes the stand-in answer paid.
        server.http.removeContext("/billing");
        server.http.createContext("/billing", e -> server.answer(e, "text/plain", "SUCCESS|0|ok123"));
        PurchaseRequest request = new PurchaseRequest();
        request.requestPurchase(server.url() + "/billing?", "coins", "99", "EUR", "game", "");
        await(request);
        assertEquals(0, request.getStatus());
        assertEquals("ok123", request.getResult());

        server.http.removeContext("/billing");
        server.http.createContext("/billing", e -> { e.sendResponseHeaders(500, -1); e.close(); });
        request.requestPurchase(server.url() + "/billing?", "coins", "99", "EUR", "game", "");
        // getStatus: -1 while the download runs, -100 until it is over, then -2 for a failed one.
        for (int i = 0; i < 100 && (request.getStatus() == -1 || request.getStatus() == -100); i++) {
            Thread.sleep(50);
        }
        assertEquals(-2, request.getStatus());
    }

    @Test
    public void anSmsPurchaseGoesOutAndTimesOutUnconfirmed() throws Exception {
        assertTrue(PaySMS.buy("5550123", "BUY coins"));
        SmsManager sms = SmsManager.getDefault();
        assertEquals("5550123", shadowOf(sms).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("BUY coins", shadowOf(sms).getLastSentTextMessageParams().getText());
        new CloseConnectionTask().run();
        assertTrue(PaySMS.timedOut);
        assertFalse(PaySMS.completed);
        try {
            PaySMS.connection.send(PaySMS.connection.newMessage());
            throw new AssertionError("the closed connection sent");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void noUnlockCodeIsAcceptedSoTheCheckStaysRequired() {
        assertFalse(CodeCheck.verify(12345));
        assertFalse(CodeCheck.verify(0));
        assertTrue(StartupCheck.isRequired());
    }
}
