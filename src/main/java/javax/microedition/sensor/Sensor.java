/*
 * Extends Connection with sensor operations: one-shot reads through getSensorData, push delivery
 * through subscribe to a SensorDataListener, and state reporting. AndroidSensor uses the flags 1,
 * 2 and 4 as its state after construction or unsubscribe, after subscribe, and after close.
 */
package javax.microedition.sensor;

import javax.microedition.a.Connection;

public abstract interface Sensor
  extends Connection
{
  public static final int FLAG_SINGLE = 1;
  public static final int FLAG_PAIR = 2;
  public static final int FLAG_QUAD = 4;
  
  public abstract SensorConnection openConnection(ChannelInfo channelInfo);

  public abstract SensorInfo getSensorInfo();

  public abstract void subscribe(SensorDataListener listener, int sampleCount);
  
  public void subscribeWithOptions(SensorDataListener listener, int sampleCount, long sampleRateMillis, boolean includeTimestamps, boolean includeAccuracy, boolean includeValidity);
  
  public abstract  SensorData[] getSensorData(int sampleCount);
  
  public abstract SensorData[] getSensorDataWithOptions(int sampleCount, long sampleRateMillis, boolean includeTimestamps, boolean includeAccuracy, boolean includeValidity);
  
  public abstract int getState();
  
  public abstract void unsubscribe();
}
