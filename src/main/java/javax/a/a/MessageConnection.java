package javax.a.a;

import javax.microedition.a.Connection;

/**
 * This interface extends the basic Connection interface for messaging connections.
 */
public interface MessageConnection extends Connection {
  /**
  * Constant representing a plain text message type.
  */
  public static final String TEXT_MESSAGE = "text";
  
  /**
   * Constant representing a binary message type.
   */
  public static final String BINARY_MESSAGE = "binary";
  
  /**
   * Constant representing a multipart message type.   
   */
  public static final String MULTIPART_MESSAGE = "multipart";
  
  /**
   * Creates a new message.
   */
  Message newMessage();
  
  /**
   * Creates a new message of a specified type.
   */
  Message newMessage(String type);
  
  /**
   * Creates a new message of a given type and with preset destination address.
   */
  Message newMessage(String type, String address);
  
  /**
   * Sets the listener which will receive incoming messages.
   */
  void setMessageListener(MessageListener listener);
  
  /**
   * Sends the given message.
   */
  void send(Message message);
  
  /**
   * Gets number of segments needed for representing the message in message system. 
   */ 
  int numberOfSegments(Message message);
}
