package javax.microedition.wrapper;

/**
 * Told when the user changes an item of a Form.
 */
public interface ItemStateListener {
    void itemStateChanged(FormItem item);
}
