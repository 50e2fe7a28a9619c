/*
 * Choice-list item whose members, both constructors included, only write an error-level log line
 * naming the matching lcdui member, then return a fixed value where one is expected: 0, false or
 * null. No state is kept, so calls never affect one another and the order of calls does not
 * matter.
 */
package javax.microedition.wrapper;

import android.util.Log;

public class ChoiceGroup extends FormItem
    implements Choice {
    /**
     * Keeps neither the label nor the choice type, so later calls cannot read them back.
     */
    public ChoiceGroup(String label, int choiceType) {
	Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/ChoiceGroup :: public  javax/microedition/lcdui/ChoiceGroup(java.lang.String p0, int p1)");
    }

    /**
     * The strings and images arrays are neither read nor stored, so a null array causes no error
     * here.
     */
    public ChoiceGroup(String label, int choiceType, String[] strings, Image[] images) {
        Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/ChoiceGroup :: public  javax/microedition/lcdui/ChoiceGroup(java.lang.String p0, int p1, java.lang.String[] p2, javax.microedition.lcdui.Image[] p3)");
    }

    @Override
    public int size3() {
        Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/ChoiceGroup :: public  size()");
        return 0;
    }
    
    @Override
    public int append2(String string, Image image) {
        Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/ChoiceGroup :: public  append(java.lang.String p0, javax.microedition.lcdui.Image p1)");
        return 0;
    }

    @Override
    public int getSelectedFlags2(boolean[] flags) {
        Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/ChoiceGroup :: public  getSelectedFlags(boolean[] p0)");
        return 0;
    }

    @Override
    public String getString2(int index) {
        Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/ChoiceGroup :: public  getString(int p0)");
        return null;
    }

    @Override
    public void insert2(int index, String string, Image image) {
        Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/ChoiceGroup :: public  insert(int p0, java.lang.String p1, javax.microedition.lcdui.Image p2)");
    }

    @Override
    public void setFont2(int index, TileMap font) {
        Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/ChoiceGroup :: public  setFont(int p0, javax.microedition.lcdui.Font p1)");
    }

    @Override
    public void setSelectedIndex2(int index, boolean selected) {
        Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/ChoiceGroup :: public  setSelectedIndex(int p0, boolean p1)");
    }

    @Override
    public Image getImage2(int index) {
        Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/ChoiceGroup :: public  getImage(int p0)");
        return null;
    }

    @Override
    public void deleteAll2() {
        Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/ChoiceGroup :: public  deleteAll()");
    }

    @Override
    public void set2(int index, String string, Image image) {
        Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/ChoiceGroup :: public  set(int p0, java.lang.String p1, javax.microedition.lcdui.Image p2)");
    }

    @Override
    public void setSelectedFlags2(boolean[] flags) {
        Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/ChoiceGroup :: public  setSelectedFlags(boolean[] p0)");
    }

    @Override
    public void delete2(int index) {
        Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/ChoiceGroup :: public  delete(int p0)");
    }

    @Override
    public int getFitPolicy2() {
        Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/ChoiceGroup :: public  getFitPolicy()");
        return 0;
    }

    @Override
    public boolean isSelected2(int index) {
        Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/ChoiceGroup :: public  isSelected(int p0)");
        return false;
    }

    @Override
    public void setFitPolicy2(int policy) {
        Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/ChoiceGroup :: public  setFitPolicy(int p0)");
    }

    @Override
    public TileMap getFont2(int index) {
        Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/ChoiceGroup :: public  getFont(int p0)");
        return null;
    }

    @Override
    public int getSelectedIndex2() {
        Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/ChoiceGroup :: public  getSelectedIndex()");
        return 0;
    }
}
