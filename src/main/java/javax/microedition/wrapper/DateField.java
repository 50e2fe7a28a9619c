/*
 * Date and time entry item whose constructors and accessors each log an error-level message and
 * keep no state, so getters return null or 0.
 */
package javax.microedition.wrapper;

import android.util.Log;

import java.util.Date;
import java.util.TimeZone;

public class DateField extends FormItem {
    /**
     * Mode values are bit flags: DATE_TIME is DATE | TIME, 1 | 2 = 3.
     */
    public static final int DATE = 1;
    public static final int TIME = 2;
    public static final int DATE_TIME = 3;
    
    public DateField(String label, int mode) {
	Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/DateField :: public  javax/microedition/lcdui/DateField(java.lang.String p0, int p1)");
    }
    
    public DateField(String label, int mode, TimeZone timezone) {
	Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/DateField :: public  javax/microedition/lcdui/DateField(java.lang.String p0, int p1, java.util.TimeZone p2)");
    }
    
    /**
     * Returns null even after setDate2, since no date is stored.
     */
    public Date getDate2() {
	Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/DateField :: public  getDate()");
	return null;
    }
    
    public void setDate2(Date date) {
	Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/DateField :: public  setDate(java.util.Date p0)");
    }
    
    /**
     * Returns 0, which matches none of the mode constants above, whatever setInputMode2 received.
     */
    public int getInputMode2() {
	Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/DateField :: public  getInputMode()");
	return 0;
    }
    
    public void setInputMode2(int mode) {
	Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/DateField :: public  setInputMode(int p0)");
    }
}
