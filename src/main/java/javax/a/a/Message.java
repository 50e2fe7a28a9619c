package javax.a.a;

/**
 * Common base for text, binary and multipart messages, with address and timestamp.
 */
public interface Message
{
  /**
   * Returns the address of the message sender or receiver.
   */
  java.lang.String getAddress();
  
  /**
   * Returns the time stamp of the message.
   */
  java.util.Date getTimestamp();
  
  /**
   * Sets the destination address of the message. 
   */
  void setAddress(java.lang.String address);
}
