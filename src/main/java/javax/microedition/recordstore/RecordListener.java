/*
 * Declares callbacks for a record added, changed or deleted, each receiving the store and an int.
 */
package javax.microedition.recordstore;

public interface RecordListener {

    public abstract void recordAdded(RecordStore recordstore, int i);

    public abstract void recordChanged(RecordStore recordstore, int i);

    public abstract void recordDeleted(RecordStore recordstore, int i);
}
