package javax.microedition.a;

/**
 * Server side that waits for a client and returns one stream connection for each accepted client.
 */
public abstract interface StreamConnectionNotifier extends Connection {
  /**
   * Accepts and opens a stream connection.
   * @return a StreamConnection object.
   */
  public abstract StreamConnection acceptAndOpen();
}
