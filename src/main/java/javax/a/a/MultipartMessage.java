package javax.a.a;

/**
 * This interface represents a multipart message.
 */
public interface MultipartMessage extends Message
{
  @Override
  String getAddress();
  
  /**
   * Adds a message part to the message.
   */
  void addMessagePart(MessagePart part);
  
  /**
   * The methods below are named by single letters; their meaning is given only by their
   * implementers.
   */
  boolean a(String first, String second);
  
  String[] a(String value);
  
  String b(String value);
  
  boolean b(String first, String second);
  
  /**
   * Removes a specific message part from the message.
   */
  boolean removeMessagePart(MessagePart part);
  
  /**
   * Gets an array of message parts in the message.
   */
  MessagePart[] getMessageParts();
  
  String c();
  
  /**
   * Gets the message part for the supplied string.
   */
  MessagePart getMessagePart(String value);
  
  void c(String first, String second);
  
  String d();
  
  void d(String value);
  
  void e();
  
  boolean e(String value);
  
  boolean f(String value);
  
  /**
   * Sets the destination address of the message. 
   */
  @Override
  void setAddress(String address);
  
  void h(String value);
  
  void i(String value);
}
