package javax.a.a;

/**
 * Thrown when a function asks to send a message of illegal size.
 */
public class SizeExceededException extends java.io.IOException {
	public SizeExceededException(String s) {
		super(s);
		android.util.Log.d(
			"SizeExceededException",
			"Not Implemented! javax/wireless/messaging/SizeExceededException :: public  javax/wireless/messaging/SizeExceededException(java.lang.String p0)");
	}
}
