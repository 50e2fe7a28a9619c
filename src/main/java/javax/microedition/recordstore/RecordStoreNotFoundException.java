package javax.microedition.recordstore;

/**
 * Thrown by openRecordStore when the file is absent and creation was not asked for.
 */
public class RecordStoreNotFoundException extends RecordStoreException {

    /**
     * The message argument is dropped, so getMessage stays null.
     */
    public RecordStoreNotFoundException() {
    }

    public RecordStoreNotFoundException(String s) {
    }
}
