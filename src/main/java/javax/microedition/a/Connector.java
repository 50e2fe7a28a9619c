package javax.microedition.a;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class Connector {
	public static final int READ = 1;
	public static final int WRITE = 2;
	public static final int READ_WRITE = 3;

	/**
	 * Only two kinds of name are served: the acceleration sensor URL and "sms:" or "SMS:"
	 * addresses. Any other name returns null.
	 */
	public static Connection open(String name) {
		if ("android://sensorinfo_JSR256_acceleration".equals(name)) {
			return javax.microedition.b.m.e();
		}
		// A mixed-case prefix such as "Sms:" does not match and falls through to null.
		if (name.startsWith("sms:") || name.startsWith("sms:".toUpperCase())) {
			return new javax.a.a.j(name);
		}
		return null;
	}

	/**
	 * This overload and the stream openers below always return null, whatever the mode or flag.
	 */
	public static Connection open(String name, int mode) {
		return null;
	}

	public static Connection open(String name, int mode, boolean timeouts) {
		return null;
	}

	public static DataInputStream openDataInputStream(String name) {
		return null;
	}

	public static DataOutputStream openDataOutputStream(String name) {
		return null;
	}

	public static InputStream openInputStream(String name) {
		return null;
	}

	public static OutputStream openOutputStream(String name) {
		return null;
	}
}
