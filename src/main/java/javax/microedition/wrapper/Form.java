/*
 * Text screen backed by an Android TextView. The single-string constructor builds the view, stores
 * it as the inherited view and shows the text; appendText and clear then edit that same TextView.
 * The constructor taking items, and the item, image, size and listener members, only log an
 * error-level message and return 0 or null. Calls that touch textView require the single-string
 * constructor, the only place it is assigned.
 */
package javax.microedition.wrapper;

import android.util.Log;
import android.widget.TextView;

import com.solsatra.android.wrapper.AndroidWrapper;

public class Form extends Item {
    
    /**
     * Same object as the inherited view once built by the text constructor; null otherwise.
     */
    public TextView textView;
    private String text;
    
    public Form(String text) {
	this.text = text;
	// Assigning view as well lets code that reads the Displayable's view show this TextView.
	view = textView = new TextView(AndroidWrapper.getContext());
	textView.setText(text);
    }

    public Form(String title, FormItem[] items) {
        Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/Form :: public  javax/microedition/lcdui/Form(java.lang.String p0, javax.microedition.lcdui.Item[] p1)");
    }
    
    public int appendText(String param) {
	// Appends after the existing text with no separator, so "a" then "b" shows "ab"; the returned
	// index is always 0.
	textView.append(param);
	return 0;
    }
    
    public int appendImage(Image image) {
        Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/Form :: public  append(javax.microedition.lcdui.Image p0)");
        return 0;
    }

    public int appendItem(FormItem item) {
        Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/Form :: public  append(javax.microedition.lcdui.Item p0)");
        return 0;
    }
    /**
     * Empties the text, so a later appendText starts from an empty string.
     */
    public void clear() { textView.setText(""); }
    public void deleteItem(int index) {
        Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/Form :: public  delete(int p0)");
    }
    
    @Override
    public int getHeight2() {
        Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/Form :: public  getHeight()");
        return 0;
    }

    @Override
    public int getWidth2() {
        Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/Form :: public  getWidth()");
        return 0;
    }

    public void insertItem(int index, FormItem item) {
        Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/Form :: public  insert(int p0, javax.microedition.lcdui.Item p1)");
    }

    public void setItemStateListener2(ItemStateListener listener) {
        Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/Form :: public  setItemStateListener(javax.microedition.lcdui.ItemStateListener p0)");
    }

    public int size2() {
        Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/Form :: public  size()");
        return 0;
    }

    public FormItem getItem(int index) {
        Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/Form :: public  get(int p0)");
        return null;
    }

    public void setItem(int index, FormItem item) {
        Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/Form :: public  set(int p0, javax.microedition.lcdui.Item p1)");
    }
}
