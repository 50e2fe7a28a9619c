package javax.microedition.a;

import java.io.IOException;

/**
 * Thrown when a connection could not be found or could not be created.
 */
public class ConnectionNotFoundException extends IOException
{
	/**
	 * The no-argument constructor leaves the message empty; the other keeps s as the message.
	 */
	public ConnectionNotFoundException()
	{
		super();
	}
	
	public ConnectionNotFoundException(String s)
	{
		super(s);
	}
}
