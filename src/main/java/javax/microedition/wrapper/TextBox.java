/*
 * Full-screen text editor whose constructor and methods each only log an error-level message
 * naming the matching lcdui member, keeping no text, size or constraints. Getters therefore return
 * 0 or null no matter which setters or insertions came before, and the order of calls has no
 * effect.
 */
package javax.microedition.wrapper;

import android.util.Log;

public class TextBox extends Item {
    
    /**
     * Title, initial text, maximum size and constraints are all dropped, so getString4 afterwards
     * gives null, not the text passed here.
     */
    public TextBox(String title, String text, int maxSize, int constraints) {
	Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/TextBox :: public  javax/microedition/lcdui/TextBox(java.lang.String p0, java.lang.String p1, int p2, int p3)");
    }
    
    /**
     * Returns 0 as the applied maximum for any requested size, even a negative one.
     */
    public int setMaxSize3(int maxSize) {
        Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/TextBox :: public  setMaxSize(int p0)");
        return 0;
    }

    /**
     * Leaves the chars array untouched and reports 0 characters copied.
     */
    public int getChars3(char[] chars) {
        Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/TextBox :: public  getChars(char[] p0)");
        return 0;
    }

    public String getString4() {
        Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/TextBox :: public  getString()");
        return null;
    }

    /**
     * Removes nothing and throws nothing for any offset or length, out-of-range values included.
     */
    public void delete4(int offset, int length) {
        Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/TextBox :: public  delete(int p0, int p1)");
    }

    public void setString3(String text) {
        Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/TextBox :: public  setString(java.lang.String p0)");
    }

    /**
     * The position is never checked, so any value is accepted without an exception.
     */
    public void insert6(String text, int position) {
        Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/TextBox :: public  insert(java.lang.String p0, int p1)");
    }

    @Override
    public void setTicker2(Ticker ticker) {
        Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/TextBox :: public  setTicker(javax.microedition.lcdui.Ticker p0)");
    }

    public void setChars3(char[] chars, int offset, int length) {
        Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/TextBox :: public  setChars(char[] p0, int p1, int p2)");
    }

    public void insert5(char[] chars, int offset, int length, int position) {
        Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/TextBox :: public  insert(char[] p0, int p1, int p2, int p3)");
    }

    public int getMaxSize3() {
        Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/TextBox :: public  getMaxSize()");
        return 0;
    }

    public void setConstraints3(int constraints) {
        Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/TextBox :: public  setConstraints(int p0)");
    }

    public void setInitialInputMode3(String characterSubset) {
        Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/TextBox :: public  setInitialInputMode(java.lang.String p0)");
    }

    /**
     * Reports 0 characters even after setString3 or an insert.
     */
    public int size5() {
        Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/TextBox :: public  size()");
        return 0;
    }

    @Override
    public void setTitle2(String title) {
        Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/TextBox :: public  setTitle(java.lang.String p0)");
    }

    /**
     * Returns 0 for the caret regardless of content.
     */
    public int getCaretPosition3() {
        Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/TextBox :: public  getCaretPosition()");
        return 0;
    }

    public int getConstraints3() {
        Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/TextBox :: public  getConstraints()");
        return 0;
    }
}
