/*
 * Keeps each store as files in the app's private storage. A header file named after the store
 * holds, in its first byte, the highest record ID assigned. Each record has its own file, named
 * store_id, holding the ID byte, a four-byte big-endian length and the data. addRecord takes count
 * plus one and writes the record file before the header. deleteRecord removes only the record
 * file, so IDs leave gaps and the count never drops. Most operations reopen the files on each
 * call, and failures mostly become a log line, 0, null or a RecordStoreException.
 */
package javax.microedition.recordstore;

import android.content.Context;
import android.util.Log;

import com.solsatra.android.wrapper.AndroidWrapper;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class RecordStore {

    public static final int AUTHMODE_ANY = 1;
    public static final int AUTHMODE_PRIVATE = 0;
    /**
     * Header file name; record files are this name, an underscore and the ID.
     */
    String name;
    /**
     * Highest ID assigned, read from the header; package-visible so enumerations can bound their
     * walk by it.
     */
    int recordCount;
    /**
     * Scratch value overwritten by every read and add: the last ID read or the ID just assigned.
     */
    private int recordId;
    private int recordSize;

    /**
     * Opens a fixed store name. If its header can't be read, it creates the header holding a count
     * of 0.
     */
    private RecordStore() {
        name = null;
        recordCount = 0;
        recordId = 0;
        recordSize = 0;
        name = new String("game2.sav");
        FileInputStream menuStream;
        try {
            menuStream = AndroidWrapper.getContext().openFileInput(name);
            recordCount = (byte) menuStream.read();
            menuStream.close();
        } catch (Exception e) {
            FileOutputStream stream;
            try {
                // MODE_PRIVATE creates the file, or truncates it if it exists.
                stream = AndroidWrapper.getContext().openFileOutput(name, Context.MODE_PRIVATE);
                stream.write(0);
                recordCount = 0;
                stream.close();
            } catch (Exception e2) {
                if (AndroidWrapper.debugLogging) {
                    Log.e("RECORDSTORE ERROR:", "openRecordStore FAILED");
                }
            }
            if (AndroidWrapper.debugLogging) {
                Log.d("Recordstore: ", "File doesnt exist. creating one.");
            }
        }
    }

    /**
     * A missing header either becomes a new header with count 0, or a RecordStoreNotFoundException
     * when createRS is false.
     */
    private RecordStore(String s, boolean createRS) throws RecordStoreNotFoundException {
        name = null;
        recordCount = 0;
        recordId = 0;
        recordSize = 0;

        // The throw is deferred to after the catch blocks, because throwing inside the inner try
        // would be swallowed by catch (Exception e2).
        boolean createErrors = false;
        // Context file names can't contain path separators, so each slash becomes 'S'.
        s = s.replace('/', 'S');
        name = new String(s);

        try {
            FileInputStream menuStream = AndroidWrapper.getContext().openFileInput(name);

            recordCount = (byte) menuStream.read();
            menuStream.close();
        } catch (Exception e) {
            try {
                if (!createRS) {
                    if (AndroidWrapper.debugLogging) {
                        Log.e("RECORDSTORE", "RMS doesnt exist and will not be created. try openRecordstore(name,   true   ) to force creation");
                    }
                    createErrors = true;
                } else {
                    FileOutputStream stream = AndroidWrapper.getContext().openFileOutput(name, Context.MODE_PRIVATE);

                    stream.write(0);
                    recordCount = 0;
                    stream.close();
                }
            } catch (Exception e2) {
                if (AndroidWrapper.debugLogging) {
                    Log.e("RECORDSTORE ERROR:", "openRecordStore FAILED");
                }
            }
            if (AndroidWrapper.debugLogging) {
                Log.d("Recordstore: ", "File doesnt exist. creating one.");
            }
        }
        if (createErrors) {
            throw new RecordStoreNotFoundException();
        }
    }

    /**
     * Consumes exactly four reads, whether or not the stream ends early.
     */
    private int readInt(FileInputStream stream) throws IOException {
        byte[] bytes = new byte[4];
        int i = 0;
        while (i < bytes.length) {
            bytes[i] = (byte) stream.read();
            i++;
        }
        // Big-endian, and the masks stop sign extension: bytes 00 00 01 2C give 300.
        return (bytes[0] & 0xFF) << 24 | (bytes[1] & 0xFF) << 16 | (bytes[2] & 0xFF) << 8 | bytes[3] & 0xFF;
    }

    public static RecordStore openRecordStore(String recordStoreName, String vendorName, String suiteName) {
        return null;
    }

    /**
     * Each call builds a fresh instance, and instances share state only through the files. A
     * missing store with createIfNecessary false reaches the caller as
     * RecordStoreNotFoundException, even though this method declares no checked exception.
     */
    public static RecordStore openRecordStore(String recordStoreName, boolean createIfNecessary) {
        RecordStore temp = null;
        RecordStoreNotFoundException errorsOnCreate = null;
        try {
            temp = new RecordStore(recordStoreName, createIfNecessary);
        } catch (RecordStoreNotFoundException e) {
            if (AndroidWrapper.debugLogging) {
                Log.e("RMS WRAPPER", "RecordStoreNotFoundException Thrown");
            }
            errorsOnCreate = new RecordStoreNotFoundException();
            temp = null;
        }
        if (errorsOnCreate != null) {
            if (AndroidWrapper.debugLogging) {
                Log.e("RMS WRAPPER", "RecordStoreNotFoundException Thrown to GAME");
            }
            // The throw keyword is only for flow analysis; sneakyThrow itself raises the
            // exception.
            throw sneakyThrow(errorsOnCreate);
        }

        return temp;
    }

    public static RecordStore openRecordStore(String recordStoreName, boolean createIfNecessary, int authmode, boolean writable) {
        return null;
    }

    public static void deleteRecordStore(String recordStoreName) throws RecordStoreException {
        // Opening without creating makes a missing store throw RecordStoreNotFoundException, which
        // is a RecordStoreException.
        RecordStore recordStore = openRecordStore(recordStoreName, false);
        int recID = 1;
        if (recordStore != null) {
            try {
                recordStore.readRecordCount();
                // Tries IDs 1 to count; IDs already deleted fail and are only logged, so gaps
                // don't stop the loop.
                for (int i = 0; i < recordStore.recordCount; i++) {
                    recID = i + 1;

                    try {
                        recordStore.deleteRecord(recID);
                    } catch (Exception e) {
                        if (AndroidWrapper.debugLogging) {
                            Log.e("deleteRecordStore", "error deleting record " + i + " - " + e);
                        }
                    }

                }
            } catch (Exception e) {
                if (AndroidWrapper.debugLogging) {
                    Log.e("deleteRecordStore", "error deleting recordStore - " + e);
                }
            }
            recordStore.closeRecordStore();
            try {
                // The header goes last; a false return from delete and any exception both become
                // RecordStoreException.
                if (!AndroidWrapper.getContext().getFileStreamPath(recordStore.name).delete()) {
                    throw new RecordStoreException("Can't delete file " + recordStore.name);
                }
            } catch (Exception e) {
                throw new RecordStoreException("Can't delete file " + recordStore.name);
            }
        }
    }

    /**
     * Opening in MODE_PRIVATE truncates any old file for this ID, so rewriting an ID replaces its
     * record.
     */
    private void writeRecord(int id, byte[] data, int offset, int length) throws IOException {
        FileOutputStream stream = null;
        try {
            stream = AndroidWrapper.getContext().openFileOutput(name + "_" + id, Context.MODE_PRIVATE);
            // write(int) keeps only the low eight bits of the ID; readers read past this byte
            // before the length.
            stream.write(id);
            byte[] sizeBytes = new byte[4];
            recordSize = length;
            // Length 300 is written as 00 00 01 2C, the order readInt expects.
            sizeBytes[0] = ((byte) (recordSize >> 24));
            sizeBytes[1] = ((byte) (recordSize >> 16));
            sizeBytes[2] = ((byte) (recordSize >> 8));
            sizeBytes[3] = ((byte) recordSize);
            stream.write(sizeBytes);
            stream.write(data, offset, length);
        } catch (Exception e) {
            // Rethrown so addRecord and setRecord see the failure; the finally block still closes
            // the stream.
            throw e;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException io) {
                }
            }
        }
    }

    public static String[] listRecordStores() {
        return null;
    }

    /**
     * read returns 0 to 255, or -1 on an empty file, which is clamped to 0; a missing file throws.
     */
    private void readRecordCount() throws IOException {
        FileInputStream stream = AndroidWrapper.getContext().openFileInput(name);
        recordCount = stream.read();
        if (recordCount < 0) {
            recordCount = 0;
        }
        stream.close();
    }

    /**
     * Copies the record into buffer at offset and returns its length; on failure returns 0.
     */
    public int getRecord(int recordID, byte buffer[], int offset) {
        byte[] recordData = null;
        FileInputStream file = null;
        try {
            file = AndroidWrapper.getContext().openFileInput(name + "_" + recordID);
            recordId = (byte) file.read();
            // The length comes from the record file itself, so the caller's numBytes at write time
            // sets the copy size.
            recordSize = readInt(file);
            recordData = new byte[recordSize];
            file.read(recordData, 0, recordSize);
            file.close();
            // A buffer too short for offset plus length throws here, so the catch returns 0. For
            // example, a 300-byte record into a 310-byte buffer at offset 20 returns 0.
            System.arraycopy(recordData, 0, buffer, offset, recordSize);
        } catch (Exception e) {
            if (AndroidWrapper.debugLogging) {
                Log.e("RECORDSTORE ERROR:", "getRecord FAILED");
            }
            if (file != null) {
                try {
                    file.close();
                } catch (IOException io) {
                }
            }
            recordSize = 0;
        }

        return recordSize;
    }

    public int addRecord(byte[] data, int offset, int numBytes) {
        FileOutputStream stream = null;
        try {
            // The header is re-read so the count reflects writes made through other instances with
            // the same name. A failed read returns 0, which is never a valid ID because IDs start
            // at 1.
            readRecordCount();
        } catch (Exception e) {
            if (AndroidWrapper.debugLogging) {
                Log.e("RecordStore ERROR", "the game is trying to do a addRecord on a non existing file!!");
            }
            return 0;
        }


        try {
            recordId = recordCount + 1;
            // The record file is written before the header. If the header write then fails, the
            // count stays the same, so the next add reuses this ID and overwrites the file.
            // Example: with a count of 3, this writes store_4, sets the header to 4 and returns 4.
            writeRecord(recordId, data, offset, numBytes);
            stream = AndroidWrapper.getContext().openFileOutput(name, Context.MODE_PRIVATE);
            stream.write(this.recordCount + 1);
        } catch (Exception e) {
            if (AndroidWrapper.debugLogging) {
                Log.e("RECORDSTORE ERROR:", "addRecord FAILED");
            }
            return 0;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }

        // Runs only when both writes succeeded.
        recordCount = recordId;
        return recordId;
    }

    public RecordEnumeration enumerateRecords(RecordFilter filter, RecordComparator comparator,
            boolean keepUpdated) {
        return new RecordEnumerationImpl(this, filter, comparator, keepUpdated);
    }

    public void closeRecordStore() {
    }

    /**
     * Only the record file is removed; the header count and later add IDs are unchanged. Deleting
     * the same ID twice throws, because delete returns false. The throw inside the try is caught
     * below and replaced with the same message.
     */
    public void deleteRecord(int recordId) throws RecordStoreException {
        try {
            if (!AndroidWrapper.getContext().getFileStreamPath(name + "_" + recordId).delete()) {
                throw new RecordStoreException("Can't delete file " + name + "_" + recordId);
            }
        } catch (Exception e) {
            throw new RecordStoreException("Can't delete file " + name + "_" + recordId);
        }
    }

    public void setMode(int authmode, boolean writable) {
    }

    /**
     * Needs a header count of at least 1. The ID is not checked against the count, and failures
     * are swallowed with no result.
     */
    public void setRecord(int recordId, byte newData[], int offset, int numBytes) {
        FileOutputStream stream = null;
        try {
            readRecordCount();
            if (this.recordCount <= 0) {
                if (AndroidWrapper.debugLogging) {
                    Log.e("RecordStore ERROR", "There are no records on the file. please use AddRecord to add the first record.");
                }
                return;
            }
        } catch (Exception e) {
            try {
                if (AndroidWrapper.debugLogging) {
                    Log.e("RecordStore ERROR", "the game is trying to do a setRecord on a non existing file!!");
                }
                return;
            } catch (Exception e2) {
                if (AndroidWrapper.debugLogging) {
                    Log.e("RECORDSTORE ERROR", "setRecord: writting to a file FAILED");
                }
                return;
            }
        }
        try {
            // Rewrites the header with the same count before replacing the record file.
            stream = AndroidWrapper.getContext().openFileOutput(name, Context.MODE_PRIVATE);
            stream.write(this.recordCount);
            writeRecord(recordId, newData, offset, numBytes);
        } catch (Exception e) {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e2) {
                }
            }
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                }
            }
        }
    }

    public void addRecordListener(RecordListener listener) {
    }

    /**
     * Returns the stored length without loading the data.
     */
    public int getRecordSize(int recordId) throws RecordStoreNotFoundException {
        int i = 0;
        FileInputStream filetotal = null;
        try {
            filetotal = AndroidWrapper.getContext().openFileInput(name + "_" + recordId);
            // Reads past the ID byte to reach the length field.
            byte t = (byte) filetotal.read();
            i = readInt(filetotal);
            filetotal.close();
        } catch (Exception e) {
            if (filetotal != null) {
                try {
                    filetotal.close();
                } catch (IOException io) {
                }
            }
            // Any failure, including a missing record file, is reported as
            // RecordStoreNotFoundException.
            throw new RecordStoreNotFoundException();
        }
        return i;
    }

    public void removeRecordListener(RecordListener listener) {
    }

    public String getName() {
        return null;
    }

    /**
     * Returns a new array of the stored length, or null if the file can't be opened or read.
     */
    public byte[] getRecord(int recordID) {
        byte[] recordData = null;
        FileInputStream file = null;
        try {
            file = AndroidWrapper.getContext().openFileInput(name + "_" + recordID);
            recordId = (byte) file.read();
            recordSize = readInt(file);
            recordData = new byte[recordSize];
            file.read(recordData, 0, recordSize);
            file.close();
        } catch (Exception e) {
            if (AndroidWrapper.debugLogging) {
                Log.e("RECORDSTORE ERROR:", "getRecord FAILED");
            }
            if (file != null) {
                try {
                    file.close();
                } catch (IOException io) {
                }
            }
            recordData = null;
        }
        return recordData;
    }

    public int getNextRecordID() {
        return 0;
    }

    /**
     * Re-reads the header on each call and returns the highest ID assigned, which still counts
     * deleted records.
     */
    public int getNumRecords() throws RecordStoreNotOpenException {
        try {
            readRecordCount();
        } catch (Exception e) {
            throw new RecordStoreNotOpenException(e.toString());
        }
        return recordCount;
    }

    public int getSize() {
        return 0;
    }

    public int getSizeAvailable() {
        return 0;
    }

    public long getLastModified() {
        return 0L;
    }

    public int getVersion() {
        return 0;
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At the call site, T is inferred as RuntimeException, and erasure makes this cast
        // unchecked. The original checked exception therefore propagates unchanged, and the
        // RuntimeException return type lets callers write throw before the call.
        throw (T) thrown;
    }
}
