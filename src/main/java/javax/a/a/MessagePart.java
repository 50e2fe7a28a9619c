/*
 * Constructors accept content from a stream or a byte array, along with MIME type, content id,
 * location and encoding, but only write a debug log line and store nothing. Every getter logs the
 * same way and returns null, or 0 for getLength.
 */
package javax.a.a;

/**
 * Stub of a single part of a multipart message such as MMS; every member only logs that it is not implemented.
 */
public class MessagePart
{
	/**
	 * The stream is neither read nor closed here, so closing it stays with the caller.
	 */
	public MessagePart(java.io.InputStream stream, java.lang.String mimeType, java.lang.String contentId,
					   java.lang.String contentLocation, java.lang.String encoding)
	{
		android.util.Log.d("MessagePart",
			"Not Implemented! javax/wireless/messaging/MessagePart :: "
			+ "public  javax/wireless/messaging/MessagePart(java.io.InputStream p0, java.lang.String p1, java.lang.String p2, "
			+ "java.lang.String p3, java.lang.String p4)");
	}
	
	
	/**
	 * Offset and length are not checked against the array, so out-of-range values raise no error
	 * at construction.
	 */
	public MessagePart(byte[] content, int offset, int length, java.lang.String mimeType, java.lang.String contentId,
					   java.lang.String contentLocation, java.lang.String encoding)
	{
		android.util.Log.d("MessagePart",
			"Not Implemented! javax/wireless/messaging/MessagePart :: "
			+ "public  javax/wireless/messaging/MessagePart(byte[] p0, int p1, int p2, java.lang.String p3, "
			+ "java.lang.String p4, java.lang.String p5, java.lang.String p6)");
	}
	
	
	public MessagePart(byte[] content, java.lang.String mimeType, java.lang.String contentId,
					   java.lang.String contentLocation, java.lang.String encoding)
	{
		android.util.Log.d("MessagePart",
			"Not Implemented! javax/wireless/messaging/MessagePart :: "
			+ "public  javax/wireless/messaging/MessagePart(byte[] p0, java.lang.String p1, java.lang.String p2, "
			+ "java.lang.String p3, java.lang.String p4)");
	}
	
	/**
	 * Returns null even when the part was built from a byte array, so callers must guard against
	 * it.
	 */
	public byte[] getContent()
	{
		android.util.Log.d("MessagePart",
			"Not Implemented! javax/wireless/messaging/MessagePart :: "
			+ "public  getContent()");
		return null;
	}
	
	/**
	 * Likewise null rather than a stream over the content; reading from the result would throw
	 * NullPointerException.
	 */
	public java.io.InputStream getContentAsStream()
	{
		android.util.Log.d("MessagePart",
			"Not Implemented! javax/wireless/messaging/MessagePart :: "
			+ "public  getContentAsStream()");
		return null;
	}
	
	public java.lang.String getContentID()
	{
		android.util.Log.d("MessagePart",
			"Not Implemented! javax/wireless/messaging/MessagePart :: "
			+ "public  getContentID()");
		return null;
	}
	
	public java.lang.String getContentLocation()
	{
		android.util.Log.d("MessagePart",
			"Not Implemented! javax/wireless/messaging/MessagePart :: "
			+ "public  getContentLocation()");
		return null;
	}
	
	public java.lang.String getEncoding()
	{
		android.util.Log.d("MessagePart",
			"Not Implemented! javax/wireless/messaging/MessagePart :: "
			+ "public  getEncoding()");
		return null;
	}
	
	/**
	 * Returns 0 whatever content was passed in, so a copy loop driven by this length copies
	 * nothing.
	 */
	public int getLength()
	{
		android.util.Log.d("MessagePart",
			"Not Implemented! javax/wireless/messaging/MessagePart :: "
			+ "public  getLength()");
		return 0;
	}
	
	public java.lang.String getMIMEType()
	{
		android.util.Log.d("MessagePart",
			"Not Implemented! javax/wireless/messaging/MessagePart :: "
			+ "public  getMIMEType()");
		return null;
	}
}
