package javax.a.a;

/**
 * Thrown when a function asks to send a message of illegal size.
 */
public class SizeExceededException extends java.io.IOException {
	/**
	 * Only logs that it is not implemented; the detail message s is not passed to the superclass.
	 */
	public SizeExceededException(String s) {
		android.util.Log.d(
			"SizeExceededException",
			"Not Implemented! javax/wireless/messaging/SizeExceededException :: public  javax/wireless/messaging/SizeExceededException(java.lang.String p0)");
	}
}
