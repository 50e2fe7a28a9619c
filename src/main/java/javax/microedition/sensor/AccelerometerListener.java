/*
 * Converts each Android accelerometer reading into three per-axis samples, publishes them through
 * the static AndroidSensor.sampleData, then hands them to the optional subscriber with a null
 * sensor and false validity.
 */
package javax.microedition.sensor;

import android.hardware.SensorListener;

class AccelerometerListener implements SensorListener {

	private SensorDataListener listener;

	public AccelerometerListener(SensorDataListener l) {
		listener = l;
	}

	public void onAccuracyChanged(int sensor, int accuracy) {
	}

	public void onSensorChanged(int sensor, float[] values) {
		// The values array must hold at least three entries; a shorter one throws while the new
		// array is built, before sampleData changes.
		AndroidSensor.sampleData = new SensorData[] { new AxisData(values[0], "axis_x"),
				new AxisData(values[1], "axis_y"), new AxisData(values[2], "axis_z") };
		if (listener != null)
			listener.onSensorData(null, AndroidSensor.sampleData, false);
	}
}
