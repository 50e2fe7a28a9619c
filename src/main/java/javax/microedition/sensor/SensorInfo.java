package javax.microedition.sensor;

/**
 * Static description of a sensor, independent of any open connection.
 */
public interface SensorInfo {

    /**
     * Context names accepted by SensorRegistry.findSensors; other non-null values are rejected.
     */
    static final String CONTEXT_AMBIENT = "ambient";
    static final String CONTEXT_DEVICE = "device";
    static final String CONTEXT_USER = "user";
    /**
     * Power-of-two values so they can be combined as bit flags.
     */
    static final int FLAG_SINGLE = 1; // 0x1
    static final int FLAG_PAIR = 2; // 0x2
    static final int FLAG_QUAD = 4; // 0x4
    static final int FLAG_OCTET = 8; // 0x8
    
    /** String that represents the latitude property of the sensor. */
    static final String PROPERTY_LATITUDE = "latitude";

    /** String that represents the location property of the sensor. */
    static final String PROPERTY_LOCATION = "location";

    /** String that represents the longitude property of the sensor. */
    static final String PROPERTY_LONGITUDE = "longitude";

    /** String that represents the maxSamplingRate property of the sensor. */
    static final String PROPERTY_MAX_SAMPLING_RATE = "maxSamplingRate";

    /** String that represents the vendor property of the sensor. */
    static final String PROPERTY_VENDOR = "vendor";

    /** String that represents the version property of the sensor. */
    static final String PROPERTY_VERSION = "version";	

    /**
     * Get the described sensor property.
     * @param nameOfProperty name of the sensor property, one of PROPERTY_...
     * @return object describing desired property
     * @exception NullPointerException
     *            if nameOfProperty is null
     * @exception IllegalArgumentException
     *            if the property is not supported
     */
    public abstract Object getProperty(String nameOfProperty);
    /**
     * @return array of channel infos
     */
    public abstract ChannelInfo[] getChannelInfos();
    /**
     * @return type of this sensor
     */
    public abstract int getSensorType();
    /**
     * @return context (ambient, device, user) of this sensor
     */
    public abstract String getContextType();
    /**
     * @return textual description of this sensor
     */
    public abstract String getDescription();
    /**
     * @return maximal sampling rate this sensor is capable of
     */
    public abstract int getMaxSamplingRate();
    /**
     * @return model of this sensor
     */
    public abstract String getModel();
    /**
     * Returns property names specific to this sensor.
     * @return property names
     */
    public abstract String[] getPropertyNames();
    /**
     * @return description of measured property (quantity) in real life (e.g. acceleration)
     */
    public abstract String getQuantity();
    /**
     * @return URL describing this sensor
     */
    public abstract String getUrl();
    /**
     * @return true if this is actually a software simulation of sensor, false if it is physical sensor
     */
    public abstract boolean isSimulated();
    /**
     * @return true if sensor is ready to connect to
     */
    public abstract boolean isAvailable();
    /**
     * @return true if the sensor's communication interface supports authentication and encryption, otherwise false.
     */
    public abstract boolean isSecure();
}
