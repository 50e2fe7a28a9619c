package javax.microedition.a;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Connection that can be read as an InputStream or a DataInputStream.
 */
public abstract interface InputConnection extends Connection
{
  /**
   * Open an InputStream for this Connection and return an InputStream object.
   * @return InputStream object
   */
  public abstract InputStream openInputStream();
  
  /**
   * Open an DataInputStream for this Connection and return an DataInputStream object.
   * @return DataInputStream object
   */
  public abstract DataInputStream openDataInputStream();
}
