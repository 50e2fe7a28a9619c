/*
 * Checked RecordStoreException subclass for a store that isn't open, with optional message.
 */
package javax.microedition.recordstore;

public class RecordStoreNotOpenException extends RecordStoreException {

    public RecordStoreNotOpenException() {
    }

    public RecordStoreNotOpenException(String s) {
        super(s);
    }
}
