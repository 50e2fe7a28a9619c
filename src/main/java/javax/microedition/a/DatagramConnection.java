package javax.microedition.a;

/**
 * Packet connection; datagrams are created by the newDatagram factories and passed to send and
 * receive.
 */
public abstract interface DatagramConnection extends Connection
{
  /**
   * Create a new Datagram object of the supplied length.
   * @param datagramLength The maximum bytes of data that the Datagram object can contain.
   * @return A newly created Datagram object.
   */
  public abstract Datagram newDatagram(int datagramLength);
  
  /**
   * Create a new Datagram object of the supplied length for a defined address.
   * @param datagramLength The maximum bytes of data that the Datagram object can contain.
   * @param addr The address of the Datagram object.
   * @return A newly created Datagram object.
   */
  public abstract Datagram newDatagram(int datagramLength, String addr);
  
  /**
   * Create a new Datagram object with data array and length.
   * @param buf The data array used to initialize the Datagram object.
   * @param size The length of the data contained in the Datagram object.
   * @return A newly created Datagram object.
   */
  public abstract Datagram newDatagram(byte[] buf, int size);
  
  /**
   * Create a new Datagram object with data array, length and defined address.
   * @param buf The data array used to initialize the Datagram object.
   * @param size The length of the data contained in the Datagram object.
   * @param addr The address of the Datagram object.
   * @return A newly created Datagram object.
   */
  public abstract Datagram newDatagram(byte[] buf, int size, String addr);
  
  /**
   * Transmit a Datagram object.
   * @param datagram the Datagram object to send
   */
  public abstract void send(Datagram datagram);
  
  /**
   * Receive a Datagram object.
   * @param datagram the Datagram object to fill
   */
  public abstract void receive(Datagram datagram);
  
  /**
   * Get return the maximum Datagram object length supported by this protocol.
   * @return maximum Datagram object length
   */
  public abstract int getMaximumLength();
  
  /**
   * Get the nominal Datagram object length.
   * @return nominal Datagram object length
   */
  public abstract int getNominalLength();
}
