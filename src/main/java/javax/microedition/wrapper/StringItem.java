/*
 * Labelled text item whose constructors and every method only log an error-level message; nothing
 * is stored, so getters return null or 0 regardless of earlier setters.
 */
package javax.microedition.wrapper;

import android.util.Log;

public class StringItem extends FormItem {
    
    /**
     * Label and text are dropped, so getText2 returns null even right after this.
     */
    public StringItem(String label, String text) {
	Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/StringItem :: public  javax/microedition/lcdui/StringItem(java.lang.String p0, java.lang.String p1)");
    }
    
    public StringItem(String label, String text, int appearanceMode) {
	Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/StringItem :: public  javax/microedition/lcdui/StringItem(java.lang.String p0, java.lang.String p1, int p2)");
    }
    
    public String getText2() {
	Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/StringItem :: public  getText()");
	return null;
    }
    
    @Override
    public void setPreferredSize2(int width, int height) {
	Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/StringItem :: public  setPreferredSize(int p0, int p1)");
    }
    
    /**
     * Takes a TileMap; getFont3 still returns null afterwards.
     */
    public void setFont3(TileMap font) {
	Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/StringItem :: public  setFont(javax.microedition.lcdui.Font p0)");
    }
    
    /**
     * Returns 0 whatever appearance mode the three-argument constructor received.
     */
    public int getAppearanceMode2() {
	Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/StringItem :: public  getAppearanceMode()");
	return 0;
    }
    
    /**
     * Discards the text, so the next getText2 still gives null.
     */
    public void setText2(String text) {
	Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/StringItem :: public  setText(java.lang.String p0)");
    }

    public TileMap getFont3() {
        Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/StringItem :: public  getFont()");
        return null;
    }
}
