/*
 * Ignores the limit given to its constructor; getLimit3 returns null and both isMet methods return
 * false after writing a debug log line, so the condition is never met for any value.
 */
package javax.microedition.sensor;

public final class ObjectCondition implements Condition {

	public ObjectCondition(Object limit){
		android.util.Log.d("ObjectCondition",
				"Not Implemented! javax/microedition/sensor/ObjectCondition :: public  javax/microedition/sensor/ObjectCondition(java.lang.Object p0)");
	}

	public final Object getLimit3(){
		android.util.Log.d("ObjectCondition",
				"Not Implemented! javax/microedition/sensor/ObjectCondition :: public final  getLimit()");
		return null;
	}

	public boolean isMet2(double value){
		android.util.Log.d("ObjectCondition",
				"Not Implemented! javax/microedition/sensor/ObjectCondition :: public  isMet(double p0)");
		return false;
	}

	/**
	 * Returns false even when value is the very object passed as the limit.
	 */
	public boolean isMet3(Object value){
		android.util.Log.d("ObjectCondition",
				"Not Implemented! javax/microedition/sensor/ObjectCondition :: public  isMet(java.lang.Object p0)");
		return false;
	}
}
