package javax.microedition.sensor;

/**
 * A SensorData object represents sampled physical information from a given
 * Sensor.
 *
 * @see ChannelInfo
 */

public interface SensorData {

	/**
	 * Checks whether the channel data is considered valid according to the
	 * implementation.
	 *
	 * @param channelNumber
	 *            the specific sampled channel
	 *
	 * @return true if the sampled channel is valid
	 */
	boolean isValid(int channelNumber);

	/**
	 * Returns the SensorData object's values in an Object array.
	 *
	 * @return Object[] the values in an array
	 */
	Object[] getObjectValues();

	/**
	 * Returns the accuracy at sampling time for the indexth channel.
	 *
	 * @param channelNumber
	 *            the specific sampled channel
	 *
	 * @return the accuracy at sampling time
	 */
	float getAccuracy(int channelNumber);

	/**
	 * Returns the SensorData object's internal values in an int[].
	 *
	 * @return int[] the values in an array
	 */
	int[] getIntValues();

	/**
	 * Returns the timestamp for when a specific sample was taken.
	 *
	 * @param channelNumber
	 *            the specific channel
	 *
	 * @return the time stamp
	 */
	long getTimestamp(int channelNumber);

	/**
	 * Returns the SensorData object's internal values in a double[].
	 *
	 * @return double[] the values in an array
	 */
	double[] getDoubleValues();

	/**
	 * Returns the ChannelInfo for this SensorData.
	 *
	 * @return the associated ChannelInfo
	 */
	ChannelInfo getChannelInfo();
}
