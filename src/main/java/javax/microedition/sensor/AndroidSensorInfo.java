/*
 * Describes the accelerometer as a device-context acceleration sensor with three channels named
 * like the AxisData samples, so names from getChannelInfos match those from
 * SensorData.getChannelInfo.
 */
package javax.microedition.sensor;

public class AndroidSensorInfo implements SensorInfo {
	public static final String SENSOR_URL = "android://sensorinfo_JSR256_acceleration";

	/**
	 * Every non-null name is rejected; getPropertyNames lists none.
	 */
	public Object getProperty(String nameOfProperty) {
		if (nameOfProperty == null) {
			throw new NullPointerException();
		}

		throw new IllegalArgumentException();
	}

	public ChannelInfo[] getChannelInfos() {
		// Builds new channel objects on each call, so results from separate calls match by name,
		// not by identity.
		return new ChannelInfo[] { ChannelInfoImpl.create("axis_x"), ChannelInfoImpl.create("axis_y"),
				ChannelInfoImpl.create("axis_z") };
	}

	public int getSensorType() {
		return 1;
	}

	public String getContextType() {
		return SensorInfo.CONTEXT_DEVICE;
	}

	public String getDescription() {
		return "Motion Sensor android wrapper";
	}

	public int getMaxSamplingRate() {
		return 256;
	}

	public String getModel() {
		return "Motion Sensor android wrapper model";
	}

	public String[] getPropertyNames() {
		return new String[0];
	}

	public String getQuantity() {
		return "acceleration";
	}

	public String getUrl() {
		return SENSOR_URL;
	}

	public boolean isSimulated() {
		return false;
	}

	public boolean isAvailable() {
		// Reports availability unconditionally, even though AndroidSensor's constructor fails
		// without an Android context.
		return true;
	}

	public boolean isSecure() {
		return false;
	}
}
