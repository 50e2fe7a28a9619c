/*
 * Steps through a store's record IDs in ascending order, from 1 up to the store's highest assigned
 * ID, skipping IDs whose per-record file no longer exists. currentId remembers the last ID
 * returned, and position counts the steps taken, which hasNextElement compares against a cached
 * count of live records. Filters and comparators are accepted but never applied; a debug warning
 * is logged when either is passed. Any change to the store is seen only after rebuild clears the
 * cached count.
 */
package javax.microedition.recordstore;

import android.util.Log;

import com.solsatra.android.wrapper.AndroidWrapper;

import java.io.File;

class RecordEnumerationImpl implements RecordEnumeration {

    /**
     * Minus one means not yet counted; it is filled on the first numRecords call and cleared by
     * rebuild.
     */
    int cachedCount;
    /**
     * Last ID stepped to; 0 means nothing yet, so the next step tries ID 1.
     */
    int currentId;
    /**
     * Net steps forward; hasNextElement compares it to numRecords and hasPreviousElement to 0.
     */
    int position;
    RecordStore store;

    public RecordEnumerationImpl(RecordStore r, RecordFilter filter,
            RecordComparator comparator, boolean keepUpdated) {
        cachedCount = -1;
        currentId = 0;
        if (filter != null || comparator != null) {
            if (AndroidWrapper.debugLogging) {
                Log.w("RecordEnumeration: ", "RecordFilter and RecordComparator are not implemented in android wrapper!");
            }
        }
        store = r;
        reset();
    }

    /**
     * Deleted records leave gaps in the ID range, so existence is judged by the record's file in
     * the app's file directory.
     */
    private boolean recordExists(int recordid) {
        File file = AndroidWrapper.getContext().getFileStreamPath(store.name + "_" + recordid);
        return file == null ? false : file.exists();
    }

    public int numRecords() {
        if (cachedCount < 0) {
            cachedCount = 0;
            try {
                // getNumRecords gives the highest ID ever assigned, not the live count, so each ID
                // is probed. With IDs 1 to 4 and 2 deleted, this caches 3. If the count fails, 0
                // is cached and hasNextElement stays false until rebuild.
                int count = store.getNumRecords();
                for (int i = 1; i <= count; i++) {
                    if (recordExists(i)) {
                        cachedCount++;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                cachedCount = 0;
            }
        }
        return cachedCount;
    }

    public void keepUpdated(boolean flag) {
    }

    public byte[] nextRecord() throws InvalidRecordIDException {
        return store.getRecord(nextRecordId());
    }

    public int nextRecordId() throws InvalidRecordIDException {
        int recordid = currentId + 1;
        // Uses the store's recordCount field as loaded, without re-reading the header file.
        if (recordid <= store.recordCount && recordExists(recordid)) {
            position++;
            currentId = recordid;
        } else {
            // Skips gaps: with currentId 1, record 2 deleted and recordCount 4, this returns 3.
            // When no file remains above currentId, it throws with recordCount plus one.
            while (recordid <= store.recordCount && !recordExists(recordid)) {
                recordid++;
            }
            if (recordid > store.recordCount) {
                throw new InvalidRecordIDException("id: " + recordid);
            }
            position++;
            currentId = recordid;
        }
        return recordid;
    }

    public byte[] previousRecord() throws InvalidRecordIDException {
        return store.getRecord(previousRecordId());
    }

    public int previousRecordId() throws InvalidRecordIDException {
        int recordid = currentId - 1;
        if (recordid > 0 && recordExists(recordid)) {
            position--;
            currentId = recordid;
        } else {
            // Walks down the same way; running past ID 1 throws with the ID reached, 0.
            while (recordid > 0 && !recordExists(recordid)) {
                recordid--;
            }
            if (recordid < 1) {
                throw new InvalidRecordIDException("id: " + recordid);
            }
            position--;
            currentId = recordid;
        }
        return recordid;
    }

    public boolean hasNextElement() {
        return position < numRecords();
    }

    public boolean hasPreviousElement() {
        return position > 0;
    }

    /**
     * Resets the position and currentId, so stepping after a reset starts again from ID 1.
     */
    public void reset() {
        position = 0;
        currentId = 0;
    }

    public void rebuild() {
        cachedCount = -1;
        reset();
    }

    public boolean isKeptUpdated() {
        return false;
    }

    public void destroy() {
    }
}
