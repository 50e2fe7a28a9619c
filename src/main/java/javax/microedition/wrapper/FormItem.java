package javax.microedition.wrapper;

/**
 * Base of the items that a Form holds.
 */
public abstract class FormItem {
    public void setPreferredSize2(int width, int height) {
    }
}
