/*
 * Checked RecordStoreException subclass for a bad record ID, with optional message.
 */
package javax.microedition.recordstore;

public class InvalidRecordIDException extends RecordStoreException {

    public InvalidRecordIDException() {
    }

    public InvalidRecordIDException(String s) {
        super(s);
    }
}
