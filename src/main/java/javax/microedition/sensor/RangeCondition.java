/*
 * Takes lower and upper limits with their operators but keeps none of them; each getter returns 0
 * or null and both isMet methods return false, every call first writing a debug log line under the
 * RangeCondition tag.
 */
package javax.microedition.sensor;

public final class RangeCondition implements Condition {

	/**
	 * Public, mutable and shared by all instances, starting false.
	 */
	public static boolean enabled =false;
	
	public RangeCondition(double lower, String lowerOp, double upper, String upperOp){
		android.util.Log.d("RangeCondition",
				"Not Implemented! javax/microedition/sensor/RangeCondition :: public  javax/microedition/sensor/RangeCondition(double p0, java.lang.String p1, double p2, java.lang.String p3)");
	}

	/**
	 * Returns 0 whatever lower limit was passed to the constructor.
	 */
	public final double getLowerLimit2(){
		android.util.Log.d("RangeCondition",
				"Not Implemented! javax/microedition/sensor/RangeCondition :: public final  getLowerLimit()");
		return 0;
	}

	/**
	 * A value inside the range, say 5 between 0 and 10, still yields false.
	 */
	public boolean isMet2(double value){
		android.util.Log.d("RangeCondition",
				"Not Implemented! javax/microedition/sensor/RangeCondition :: public  isMet(double p0)");
		return false;
	}

	public boolean isMet3(Object value){
		android.util.Log.d("RangeCondition",
				"Not Implemented! javax/microedition/sensor/RangeCondition :: public  isMet(java.lang.Object p0)");
		return false;
	}

	public final String getLowerOp2(){
		android.util.Log.d("RangeCondition",
				"Not Implemented! javax/microedition/sensor/RangeCondition :: public final  getLowerOp()");
		return null;
	}

	public final double getUpperLimit2(){
		android.util.Log.d("RangeCondition",
				"Not Implemented! javax/microedition/sensor/RangeCondition :: public final  getUpperLimit()");
		return 0;
	}

	public final String getUpperOp2(){
		android.util.Log.d("RangeCondition",
				"Not Implemented! javax/microedition/sensor/RangeCondition :: public final  getUpperOp()");
		return null;
	}
}
