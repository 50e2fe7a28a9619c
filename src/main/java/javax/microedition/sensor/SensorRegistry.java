/*
 * Keeps a static list of registry listeners and answers sensor lookups; only the exact type
 * "acceleration" finds anything, yielding one AndroidSensorInfo.
 */
package javax.microedition.sensor;

import java.util.ArrayList;
import java.util.List;

public final class SensorRegistry {

	private static List listeners;

	static {
		listeners = new ArrayList();
	}

	public static void removeListener(SensorRegistryListener listener) {
		listeners.remove(listener);
	}

	/**
	 * The context is ignored and duplicates are kept, so a listener added twice needs two
	 * removeListener calls.
	 */
	public static void addListener(SensorRegistryListener listener, String sensorContext) {
		listeners.add(listener);
	}

	public static SensorInfo[] findSensorsByType(String sensorTypes) {
		if ("acceleration".equals(sensorTypes)) {
			return new SensorInfo[] { new AndroidSensorInfo() };
		}
		// Any other type, including null, gives null rather than an empty array.
		return null;
	}

	public static SensorInfo[] findSensors(String sensorTypes, String sensorContext) {
		// Null or one of the three SensorInfo context names passes; the context then plays no part
		// in the lookup.
		if (sensorContext != null && !sensorContext.equals("ambient") && !sensorContext.equals("device")
				&& !sensorContext.equals("user"))
			throw new IllegalArgumentException((new StringBuilder())
					.append("findSensors: invalid contextType '")
					.append(sensorContext)
					.append("'")
					.toString());
		else
			return findSensorsByType(sensorTypes);
	}
	public static void addListener(SensorRegistryListener listener, SensorInfo info) {
		listeners.add(listener);
	}
}
