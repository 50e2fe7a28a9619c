/*
 * Describes a secure connection: server certificate, cipher suite, and protocol name and version.
 */
package javax.microedition.a;

public abstract interface SecurityInfo
{
  public abstract javax.microedition.f.a getServerCertificate();
  
  public abstract String getCipherSuite();
  
  public abstract String getProtocolName();
  
  public abstract String getProtocolVersion();
}
