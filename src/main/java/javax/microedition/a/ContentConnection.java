/*
 * A stream connection that also reports content encoding, type and length.
 */
package javax.microedition.a;

public abstract interface ContentConnection extends StreamConnection
{
  public abstract String getEncoding();
  
  public abstract String getType();
  
  public abstract long getLength();
}
