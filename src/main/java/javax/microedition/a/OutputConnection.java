package javax.microedition.a;

import java.io.DataOutputStream;
import java.io.OutputStream;

/**
 * Connection that can be written as an OutputStream or a DataOutputStream.
 */
public abstract interface OutputConnection extends Connection
{
  /**
   * Open an OutputStream for this Connection and return an OutputStream object.
   * @return OutputStream object
   */
  public abstract OutputStream openOutputStream();
  
  /**
   * Open an DataOutputStream for this Connection and return an DataOutputStream object.
   * @return DataOutputStream object
   */
  public abstract DataOutputStream openDataOutputStream();
}
