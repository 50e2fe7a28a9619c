package javax.microedition.a;

import java.io.DataInput;
import java.io.DataOutput;

/**
 * Datagram Object.
 */
public abstract interface Datagram extends DataInput, DataOutput {
  /**
   * Get the Datagram object address.
   * @return The Datagram object address.
   */
  public abstract String getAddress();
  
  /**
   * Set the Datagram object length.
   * @param len The length of the Datagram object.
   */
  public abstract void setLength(int len);
  
  /**
   * Set the Datagram object address.
   * @param addr The Datagram object address.
   */
  public abstract void setAddress(String addr);
  
  /**
   * Set the Datagram object address and data from another Datagram object.
   * @param reference The Datagram object from which the address and data should be copied.
   */
  public abstract void setDatagram(Datagram reference);
  
  /**
   * Set the datagram referenced from an external buffer.
   * @param data The data array used to store the Datagram data contents.
   * @param offset The offset into the data array where the data begins.
   * @param newLen The length of the data.
   */
  public abstract void setData(byte[] data, int offset, int newLen);
  
  /**
   * Get the Datagram buffer.
   * @return byte[] The Datagram buffer.
   */
  public abstract byte[] getData();
  
  /**
   * Get the Datagram object length.
   * @return int The Datagram object length.
   */
  public abstract int getLength();
  
  /**
   * Get the current Datagram object offset.
   * @return int The current Datagram object offset.
   */
  public abstract int getOffset();
  
  /**
   * Reset the Datagram object.
   */
  public abstract void reset();
}
