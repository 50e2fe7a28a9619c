/*
 * Datagram connection interface adding a String method a and an int method c.
 */
package javax.microedition.a;

public abstract interface e extends DatagramConnection
{
  public abstract String a();
  
  public abstract int c();
}
