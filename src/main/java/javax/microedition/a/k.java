/*
 * Stream connection interface with byte constants 0 through 4, an int-returning a(byte option), a
 * void a(byte option, int value) and further String and int accessors.
 */
package javax.microedition.a;

public abstract interface k extends StreamConnection
{
  /**
   * The constants take consecutive values 0 to 4, matching the byte option parameter type.
   */
  public static final byte a = 0;
  
  public static final byte b = 1;
  
  public static final byte c = 2;
  
  public static final byte d = 3;
  
  public static final byte e = 4;
  
  public abstract int a(byte option);
  
  public abstract String a();
  
  public abstract void a(byte option, int value);
  
  public abstract int c();
  
  public abstract String f();
  
  public abstract int g();
}
