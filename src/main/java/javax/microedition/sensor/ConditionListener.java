/*
 * Callback receiving the sensor, the sampled data and the condition that was met.
 */
package javax.microedition.sensor;

public abstract interface ConditionListener
{
  public abstract void onConditionMet(Sensor sensor, SensorData sensorData, Condition condition);
}
