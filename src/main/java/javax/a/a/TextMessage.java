package javax.a.a;

/**
 * Message whose payload is a single text string.
 */
public interface TextMessage extends Message
{
  /**
   * Sets the payload text contained by this message.
   */
  void setPayloadText(java.lang.String text);
  
  /**
   * Returns the payload text contained by this message.
   */
  java.lang.String getPayloadText();
}
