package javax.microedition.recordstore;

/**
 * Base of every store exception; the message is never passed to Exception.
 */
public class RecordStoreException extends Exception {

    public RecordStoreException() {
    }

    public RecordStoreException(String s) {
    }
}
