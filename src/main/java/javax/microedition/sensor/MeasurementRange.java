/*
 * Accepts a smallest value, largest value and resolution but stores none of them; each getter
 * writes a debug log line and returns 0 whatever was passed.
 */
package javax.microedition.sensor;

public class MeasurementRange {
	
	public MeasurementRange(double smallestValue, double largestValue, double resolution){
		android.util.Log.d("MeasurementRange",
				"Not Implemented! javax/microedition/sensor/MeasurementRange :: public  javax/microedition/sensor/MeasurementRange(double p0, double p1, double p2)");
	}

	/**
	 * For example, a range built from -2 to 2 still reports 0 here.
	 */
	public double getLargestValue2(){
		android.util.Log.d("MeasurementRange",
				"Not Implemented! javax/microedition/sensor/MeasurementRange :: public  getLargestValue()");
		return 0;
	}

	public double getResolution2(){
		android.util.Log.d("MeasurementRange",
				"Not Implemented! javax/microedition/sensor/MeasurementRange :: public  getResolution()");
		return 0;
	}

	public double getSmallestValue2(){
		android.util.Log.d("MeasurementRange",
				"Not Implemented! javax/microedition/sensor/MeasurementRange :: public  getSmallestValue()");
		return 0;
	}
}
