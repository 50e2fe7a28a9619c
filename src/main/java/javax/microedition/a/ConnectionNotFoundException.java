package javax.microedition.a;

import java.io.IOException;

/**
 * Thrown when a connection could not be found or could not be created.
 */
public class ConnectionNotFoundException extends IOException
{
	/**
	 * Both constructors leave the message empty; s is dropped.
	 */
	public ConnectionNotFoundException()
	{
		super();
	}
	
	public ConnectionNotFoundException(String s)
	{
		super();
	}
}
