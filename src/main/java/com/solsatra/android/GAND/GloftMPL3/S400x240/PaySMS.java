package com.solsatra.android.GAND.GloftMPL3.S400x240;

import java.util.Timer;

import javax.a.a.MessageConnection;
import javax.a.a.TextMessage;
import javax.microedition.a.Connector;

/**
 * The SMS purchase: buy sends the purchase text through the messaging connection that Connector
 * opens for "sms://number", then waits for the seller's confirmation; CloseConnectionTask closes
 * the connection when none came in time. Nothing in this program receives that confirmation, so
 * a purchase never completes.
 */
final class PaySMS {
    static final long TIMEOUT_MILLIS = 30000;
    static boolean completed;
    static boolean timedOut;
    static MessageConnection connection;

    /** Returns whether the message went out. */
    static boolean buy(String number, String text) {
        completed = false;
        timedOut = false;
        try {
            connection = (MessageConnection) Connector.open("sms://" + number);
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(text);
            connection.send(message);
            new Timer().schedule(new CloseConnectionTask(), TIMEOUT_MILLIS);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
