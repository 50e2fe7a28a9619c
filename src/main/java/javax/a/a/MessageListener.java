/*
 * Callback interface passed the connection on which a message arrived.
 */
package javax.a.a;

public interface MessageListener {
	void notifyIncomingMessage(MessageConnection connection);
}
