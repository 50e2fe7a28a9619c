package javax.a.a;

import android.telephony.SmsManager;

/**
 * The messaging connection that Connector opens for "sms://number": send hands the text to
 * Android's SMS manager.
 */
public class MessageConnectionImpl implements MessageConnection {
    private final String address;
    private boolean closed;

    public MessageConnectionImpl(String name) {
        address = name;
    }

    @Override
    public Message newMessage() {
        return newMessage(TEXT_MESSAGE, address);
    }

    @Override
    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    /** Only text messages are made. */
    @Override
    public Message newMessage(String type, String to) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("unsupported message type " + type);
        }
        TextMessageImpl message = new TextMessageImpl();
        message.setAddress(to);
        return message;
    }

    @Override
    public void setMessageListener(MessageListener listener) {
    }

    @Override
    public void send(Message message) {
        if (closed) {
            throw new IllegalStateException("connection closed");
        }
        TextMessage text = (TextMessage) message;
        SmsManager.getDefault().sendTextMessage(text.getAddress(), null, text.getPayloadText(), null, null);
    }

    @Override
    public int numberOfSegments(Message message) {
        return SmsManager.getDefault().divideMessage(((TextMessage) message).getPayloadText()).size();
    }

    @Override
    public void close() {
        closed = true;
    }
}
