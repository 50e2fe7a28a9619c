/*
 * Exposes the device accelerometer as one shared Sensor built on Android's SensorManager. Readings
 * arrive only through AccelerometerListener, which overwrites the static sampleData. The polling
 * methods lazily register their own listener and wait for that array, while subscribe registers a
 * second listener that also pushes each reading to the caller. State becomes FLAG_PAIR on
 * subscribe, FLAG_SINGLE on unsubscribe and FLAG_QUAD on close.
 */
package javax.microedition.sensor;

import android.content.Context;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.util.Log;
import com.solsatra.android.wrapper.AndroidWrapper;
import javax.microedition.a.Connection;

public class AndroidSensor implements Sensor {

	/**
	 * Static, but only assigned by the constructor, which getInstance calls until one instance
	 * exists.
	 */
	private static SensorManager sensorManager;
	private static Connection instance;

	private AccelerometerListener accelerometerListener;
	private SensorListener listener;
	private int state;

	/**
	 * Written by every listener, and each reading replaces the whole array rather than its
	 * contents, so a caller holding a returned array keeps a consistent set of three axes.
	 */
	public static SensorData[] sampleData;

	/**
	 * Throws when no Android context is set; instance then stays null, so a later getInstance call
	 * tries again.
	 */
	private AndroidSensor() {
		if (AndroidWrapper.getContext() == null) {
			Log.e("SensorConnectionAcceleration", "Utils.context is null, can't init motion sensor");
			throw new RuntimeException("Utils.context is null, can't init motion sensor");
		}

		sensorManager = (SensorManager) AndroidWrapper.getContext().getSystemService(Context.SENSOR_SERVICE);
		state = FLAG_SINGLE;
	}

	public static Connection getInstance() {
		if (instance == null) {
			instance = new AndroidSensor();
		}
		return instance;
	}

	/**
	 * Once sampleData is non-null this returns at once, so after the first reading callers get the
	 * latest stored values rather than waiting for a fresh one.
	 */
	private void ensureData() {

		if (accelerometerListener == null) {
			accelerometerListener = new AccelerometerListener(null);
			sensorManager.registerListener(accelerometerListener, SensorManager.SENSOR_ACCELEROMETER,
					SensorManager.SENSOR_DELAY_GAME);
		}

		// wait up to about one second for the first reading
		for (int i = 0; sampleData == null && i < 100; ++i) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException ex) {
				// Restores the interrupt flag for the caller, then stops waiting; the zero
				// fallback below still applies if nothing arrived.
				Thread.currentThread().interrupt();
				break;
			}
		}

		// no reading arrived, fall back to zero values
		if (sampleData == null) {
			sampleData = new SensorData[] { new AxisData(0.0f, "axis_x"), new AxisData(0.0f, "axis_y"),
					new AxisData(0.0f, "axis_z") };
		}
	}

	public SensorConnection openConnection(ChannelInfo channelInfo) {
		return new SensorConnectionImpl(channelInfo);
	}

	public SensorInfo getSensorInfo() {
		return new AndroidSensorInfo();
	}

	/**
	 * Sample count is ignored; each call replaces the previously subscribed listener, which is
	 * unregistered first.
	 */
	public void subscribe(SensorDataListener dataListener, int sampleCount) {
		if (listener != null) {
			sensorManager.unregisterListener(listener);
		}
		listener = new AccelerometerListener(dataListener);
		sensorManager.registerListener(listener, SensorManager.SENSOR_ACCELEROMETER, SensorManager.SENSOR_DELAY_GAME);
		state = FLAG_PAIR;
	}

	public void subscribeWithOptions(SensorDataListener dataListener, int sampleCount, long sampleRateMillis, boolean includeTimestamps,
			boolean includeAccuracy, boolean includeValidity) {
		if (listener != null) {
			sensorManager.unregisterListener(listener);
		}
		listener = new AccelerometerListener(dataListener);
		sensorManager.registerListener(listener, SensorManager.SENSOR_ACCELEROMETER, SensorManager.SENSOR_DELAY_GAME);
		state = FLAG_PAIR;
	}

	public SensorData[] getSensorData(int samples) {
		ensureData();
		return sampleData;
	}

	public SensorData[] getSensorDataWithOptions(int samples, long sampleRate, boolean includeTimestamps, boolean includeAccuracy,
			boolean includeValidity) {
		ensureData();
		return sampleData;
	}

	/**
	 * Unregisters the subscription and polling listeners and changes state.
	 */
	@Override
	public void close() {
		if (listener != null) {
			sensorManager.unregisterListener(listener);
		}
		if (accelerometerListener != null) {
			sensorManager.unregisterListener(accelerometerListener);
			// Clearing the field lets a later getSensorData register a fresh polling listener.
			accelerometerListener = null;
		}
		state = FLAG_QUAD;
	}

	public int getState() {
		return state;
	}

	public void unsubscribe() {
		sensorManager.unregisterListener(listener);
		state = FLAG_SINGLE;
	}

}
