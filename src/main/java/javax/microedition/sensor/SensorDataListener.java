package javax.microedition.sensor;

/**
 * This interface is implemented by receivers of sensor data.
 *
 * @see Sensor
 */
public interface SensorDataListener {

	/**
	 * Called with newly sampled data for a subscribed sensor.
	 *
	 * @param sensor
	 *            the sensor that produced the sensorData, may be null
	 * @param sensorData
	 *            the sampled <code>SensorData</code> objects
	 * @param isDataValid
	 *            boolean flag indicating whether the sensor data in the sensor data
	 *            objects are valid or not.
	 * @see Sensor#subscribe
	 * @see Sensor#unsubscribe
	 */
	void onSensorData(Sensor sensor, SensorData[] sensorData, boolean isDataValid);
}
