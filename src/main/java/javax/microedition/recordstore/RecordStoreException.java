package javax.microedition.recordstore;

/**
 * Base of every store exception.
 */
public class RecordStoreException extends Exception {

    public RecordStoreException() {
    }

    public RecordStoreException(String s) {
        super(s);
    }
}
