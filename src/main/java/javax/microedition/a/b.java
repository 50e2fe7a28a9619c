/*
 * Stream connection interface adding two int-returning methods named a.
 */
package javax.microedition.a;

public abstract interface b extends StreamConnection
{
  public abstract int a();
  
  public abstract int a(int value);
}
