/*
 * A connection notifier that also reports its local address and port.
 */
package javax.microedition.a;

public abstract interface ServerSocketConnection extends StreamConnectionNotifier
{
  public abstract String getLocalAddress();
  
  public abstract int getLocalPort();
}
