/*
 * Callback for sensors appearing in or leaving the registry.
 */
package javax.microedition.sensor;

public abstract interface SensorRegistryListener
{
  public abstract void onSensorAdded(SensorInfo sensorInfo);

  public abstract void onSensorRemoved(SensorInfo sensorInfo);
}
