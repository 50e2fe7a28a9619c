/*
 * Declares a channel's name, unit, data type and measurement ranges, plus three flag constants
 * whose values 1, 2 and 4 are distinct bits.
 */
package javax.microedition.sensor;

public abstract interface ChannelInfo {
	
  public abstract float getResolution();

  public abstract int getDataType();

  public abstract MeasurementRange[] getMeasurementRanges();

  public abstract String getName();

  public abstract int getDataCount();

  public abstract Unit getUnit();
  
  public static final int FLAG_HIGH = 4;
  public static final int FLAG_MEDIUM = 2;
  public static final int FLAG_LOW = 1;
  
}
