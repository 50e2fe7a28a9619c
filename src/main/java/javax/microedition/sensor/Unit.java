/*
 * Both members write a debug log line and return null, so getUnit2 yields no Unit and toString
 * gives null.
 */
package javax.microedition.sensor;

public class Unit {
	
	public static Unit getUnit2(String unit) {
		android.util.Log.d("Unit",
				"Not Implemented! javax/microedition/sensor/Unit :: public static  getUnit(java.lang.String p0)");
		return null;
	}

	@Override
	public String toString() {
		android.util.Log.d("Unit", "Not Implemented! javax/microedition/sensor/Unit :: public  toString()");
		return null;
	}
}
