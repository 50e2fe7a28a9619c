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
	 * Three kinds of name are served: the acceleration sensor URL, "sms:" or "SMS:" addresses and
	 * "http://" or "https://" URLs. Any other name returns null.
	 */
	public static Connection open(String name) {
		if ("android://sensorinfo_JSR256_acceleration".equals(name)) {
			return javax.microedition.sensor.AndroidSensor.getInstance();
		}
		// A mixed-case prefix such as "Sms:" does not match and falls through to null.
		if (name.startsWith("sms:") || name.startsWith("sms:".toUpperCase())) {
			return new javax.a.a.MessageConnectionImpl(name);
		}
		if (name.startsWith("http://") || name.startsWith("https://")) {
			return new HttpConnectionImpl(name);
		}
		return null;
	}

	/**
	 * Every connection here reads and writes, so the mode and flag change nothing. The stream
	 * openers below always return null.
	 */
	public static Connection open(String name, int mode) {
		return open(name);
	}

	public static Connection open(String name, int mode, boolean timeouts) {
		return open(name);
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
