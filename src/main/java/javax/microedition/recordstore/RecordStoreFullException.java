/*
 * Checked RecordStoreException subclass for a full store, with optional message.
 */
package javax.microedition.recordstore;

public class RecordStoreFullException extends RecordStoreException {

    public RecordStoreFullException() {
    }

    public RecordStoreFullException(String s) {
        super(s);
    }
}
