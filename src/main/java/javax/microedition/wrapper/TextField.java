/*
 * Single-line text entry item. The constructor and every method only log an error-level message,
 * store nothing, and return 0 or null where a value is expected. The constants form one
 * constraints int: an input type in the low 16 bits ORed with modifier flags above them.
 */
package javax.microedition.wrapper;

import android.util.Log;

public class TextField extends FormItem {
    /**
     * Label, text, maximum size and constraints are all dropped, so getConstraints2 later returns
     * 0, which equals ANY.
     */
    public TextField(String label, String text, int maxSize, int constraints) {
	Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/TextField :: public  javax/microedition/lcdui/TextField(java.lang.String p0, java.lang.String p1, int p2, int p3)");
    }
    
    /**
     * Leaves chars untouched and reports 0 characters.
     */
    public int getChars2(char[] chars) {
        Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/TextField :: public  getChars(char[] p0)");
        return 0;
    }

    /**
     * Modifier flags are single bits above the type field, from PASSWORD 65536 at bit 16 up to
     * INITIAL_CAPS_SENTENCE 2097152 at bit 21.
     */
    public static final int NON_PREDICTIVE = 524288; 
    public static final int INITIAL_CAPS_SENTENCE = 2097152;;
    public static final int INITIAL_CAPS_WORD = 1048576;;
    /**
     * Masking keeps the input type: (NUMERIC | PASSWORD) & CONSTRAINT_MASK is 65538 & 65535 = 2,
     * which is NUMERIC.
     */
    public static final int CONSTRAINT_MASK = 65535;

    /**
     * Input types are plain values 0 to 5 in the low bits, so only one applies at a time, unlike
     * the flags.
     */
    public static final int ANY = 0;
    public static final int EMAILADDR = 1;
    public static final int NUMERIC = 2;
    public static final int PHONENUMBER = 3;
    public static final int URL = 4;
    public static final int DECIMAL = 5;
    public static final int PASSWORD = 65536;
    public static final int UNEDITABLE = 131072;
    public static final int SENSITIVE = 262144;
    
    public String getString3() {
        Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/TextField :: public  getString()");
        return null;
    }

    public void insert4(String text, int position) {
        Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/TextField :: public  insert(java.lang.String p0, int p1)");
    }

    public void setChars2(char[] chars, int offset, int length) {
        Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/TextField :: public  setChars(char[] p0, int p1, int p2)");
    }

    public void insert3(char[] chars, int offset, int length, int position) {
        Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/TextField :: public  insert(char[] p0, int p1, int p2, int p3)");
    }

    /**
     * Returns 0 whatever setMaxSize2 was given.
     */
    public int getMaxSize2() {
        Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/TextField :: public  getMaxSize()");
        return 0;
    }

    public int setMaxSize2(int maxSize) {
        Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/TextField :: public  setMaxSize(int p0)");
        return 0;
    }

    public void delete3(int offset, int length) {
        Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/TextField :: public  delete(int p0, int p1)");
    }

    public void setString2(String text) {
        Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/TextField :: public  setString(java.lang.String p0)");
    }

    public void setConstraints2(int constraints) {
        Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/TextField :: public  setConstraints(int p0)");
    }

    public void setInitialInputMode2(String characterSubset) {
        Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/TextField :: public  setInitialInputMode(java.lang.String p0)");
    }

    /**
     * Reports 0 characters after any setString2 or insert call.
     */
    public int size4() {
        Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/TextField :: public  size()");
        return 0;
    }

    /**
     * Caret position is 0 for any content.
     */
    public int getCaretPosition2() {
        Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/TextField :: public  getCaretPosition()");
        return 0;
    }

    public int getConstraints2() {
        Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/TextField :: public  getConstraints()");
        return 0;
    }
}
