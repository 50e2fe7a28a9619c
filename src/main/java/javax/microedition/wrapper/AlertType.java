/*
 * Holds alert-type constants and a sound hook. Each of the five constants is null, the constructor
 * only logs an error, and playSound2 logs an error and returns false for any display.
 */
package javax.microedition.wrapper;

import android.util.Log;

public class AlertType {
    protected AlertType() {
	Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/AlertType :: protected  javax/microedition/lcdui/AlertType()");
    }
    
    public static final AlertType ALARM = null;
    
    public boolean playSound2(Display display) {
	Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/AlertType :: public  playSound(javax.microedition.lcdui.Display p0)");
	return false;
    }
    
    public static final AlertType CONFIRMATION = null;
    public static final AlertType ERROR = null;
    public static final AlertType INFO = null;
    public static final AlertType WARNING = null;
}
