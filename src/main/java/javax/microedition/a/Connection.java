/*
 * Root interface of the connection types; it declares only close.
 */
package javax.microedition.a;

public abstract interface Connection
{
  public abstract void close();
}
