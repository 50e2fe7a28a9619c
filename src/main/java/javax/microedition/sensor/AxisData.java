/*
 * Holds one axis value of a reading together with its axis name; the float is widened to double
 * and served as one-element arrays.
 */
package javax.microedition.sensor;

public class AxisData implements SensorData {

    private double value;
    private String axisName;

    public AxisData(float var, String axis) {
        value = var;
        axisName = axis;
    }

    public boolean isValid(int channelNumber) {
        return false;
    }

    public Object[] getObjectValues() {
        return null;
    }

    public float getAccuracy(int channelNumber) {
        return 0f;
    }

    public int[] getIntValues() {
        // The cast truncates toward zero, so 9.81 gives 9 and -0.7 gives 0.
        return new int[]{(int) value};
    }

    public long getTimestamp(int channelNumber) {
        return 0;
    }

    public double[] getDoubleValues() {
        return new double[]{value};
    }

    public ChannelInfo getChannelInfo() {
        return ChannelInfoImpl.create(axisName);
    }
}
