/*
 * Checked RecordStoreException subclass for a store that isn't found, with optional message.
 */
package javax.microedition.recordstore;

public class RecordStoreNotFoundException extends RecordStoreException {

    public RecordStoreNotFoundException() {
    }

    public RecordStoreNotFoundException(String s) {
        super(s);
    }
}
