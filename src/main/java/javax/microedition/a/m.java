/*
 * Static methods that do no work: each returns 0, false or null, or does nothing, whatever its
 * arguments.
 */
package javax.microedition.a;

public class m {
	public static long a(String name, long time) {
		return 0L;
	}

	public static void a(String name, String target, String filter) {}

	public static boolean a(String name) {
		return false;
	}

	public static String[] a(boolean available) {
		return null;
	}

	public static String b(String name) {
		return null;
	}

	public static String c(String name) {
		return null;
	}
}
