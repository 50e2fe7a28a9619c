package javax.a.a;

/**
 * Message whose payload is raw bytes.
 */
public interface BinaryMessage extends Message
{
  /**
   * Sets the payload binary data contained by this message.
   */
  void setPayloadData(byte[] data);
  
  /**
   * Returns the payload binary data contained by this message.
   */
  byte[] getPayloadData();
}
