/*
 * An HTTP connection that also exposes SecurityInfo for its secure session.
 */
package javax.microedition.a;

public abstract interface HttpsConnection extends HttpConnection
{
  public abstract SecurityInfo getSecurityInfo();
  
  @Override
  public abstract int getResponseCode();
}
