/*
 * Extends k with getSecurityInfo, as HttpsConnection does for HttpConnection.
 */
package javax.microedition.a;

public abstract interface l extends k
{
  public abstract SecurityInfo getSecurityInfo();
}
