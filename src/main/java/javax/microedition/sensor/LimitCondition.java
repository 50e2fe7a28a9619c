/*
 * Every member only writes a debug log line and returns a fixed value: the constructor keeps
 * neither the limit nor the operator, both isMet methods return false, getLimit2 returns 0 and
 * getOperator2 returns null. A caller therefore never sees this condition met.
 */
package javax.microedition.sensor;

public final class LimitCondition implements Condition {
	
	public LimitCondition(double limit, String operator){
		// Each instance logs once on creation under the LimitCondition tag.
		android.util.Log.d("LimitCondition",
				"Not Implemented! javax/microedition/sensor/LimitCondition :: public  javax/microedition/sensor/LimitCondition(double p0, java.lang.String p1)");
	}

	public final double getLimit2(){
		android.util.Log.d("LimitCondition",
				"Not Implemented! javax/microedition/sensor/LimitCondition :: public final  getLimit()");
		return 0;
	}

	public boolean isMet2(double value){
		android.util.Log.d("LimitCondition",
				"Not Implemented! javax/microedition/sensor/LimitCondition :: public  isMet(double p0)");
		return false;
	}

	public boolean isMet3(Object value){
		android.util.Log.d("LimitCondition",
				"Not Implemented! javax/microedition/sensor/LimitCondition :: public  isMet(java.lang.Object p0)");
		return false;
	}

	public final String getOperator2(){
		android.util.Log.d("LimitCondition",
				"Not Implemented! javax/microedition/sensor/LimitCondition :: public final  getOperator()");
		return null;
	}
}
