package javax.microedition.recordstore;

/**
 * Steps through a store's record IDs in both directions.
 */
public interface RecordEnumeration {

    /**
     * Returns the number of records available in this enumeration.
     *
     * @return number of records available in this enumeration
     */
    abstract int numRecords();

    /**
     * Indicates whether the helper object must keep its enumeration current.
     */
    abstract void keepUpdated(boolean flag);

    /**
     * Same as nextRecordId followed by getRecord for that ID.
     */
    abstract byte[] nextRecord() throws InvalidRecordIDException;

    abstract int nextRecordId() throws InvalidRecordIDException;

    abstract byte[] previousRecord() throws InvalidRecordIDException;

    abstract int previousRecordId() throws InvalidRecordIDException;

    abstract boolean hasNextElement();

    abstract boolean hasPreviousElement();

    abstract void reset();

    /**
     * Rebuild the enumeration.
     */
    abstract void rebuild();

    abstract boolean isKeptUpdated();

    abstract void destroy();
}
