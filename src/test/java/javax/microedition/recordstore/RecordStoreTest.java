package javax.microedition.recordstore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.solsatra.android.driver.J2meSandboxRunner;
import com.solsatra.android.wrapper.AndroidWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(J2meSandboxRunner.class)
public class RecordStoreTest {
    @Before
    public void setUp() {
        AndroidWrapper.setContext(RuntimeEnvironment.getApplication());
    }

    @Test
    public void keepsRecordsAcrossReopening() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("save", true);
        assertEquals(1, rs.addRecord(new byte[] {9, 1, 2, 3}, 1, 3));
        assertEquals(2, rs.addRecord(new byte[] {4, 5}, 0, 2));
        rs.setRecord(1, new byte[] {7, 7}, 0, 2);
        rs.deleteRecord(2);
        rs.closeRecordStore();

        RecordStore again = RecordStore.openRecordStore("save", false);
        assertEquals(2, again.getNumRecords());
        assertArrayEquals(new byte[] {7, 7}, again.getRecord(1));
        assertNull(again.getRecord(2));
        byte[] buffer = new byte[4];
        assertEquals(2, again.getRecord(1, buffer, 2));
        assertArrayEquals(new byte[] {0, 0, 7, 7}, buffer);
        // A deleted record copies nothing, so nothing is counted as copied.
        assertEquals(0, again.getRecord(2, buffer, 0));
        RecordEnumeration e = again.enumerateRecords(null, null, false);
        assertEquals(1, e.numRecords());
        assertEquals(1, e.nextRecordId());
        assertFalse(e.hasNextElement());
        e.reset();
        assertEquals(1, e.nextRecordId());
    }

    @Test
    public void missingStoreWithoutCreateThrows() {
        try {
            RecordStore.openRecordStore("absent", false);
            fail();
        } catch (Exception e) {
            assertEquals(RecordStoreNotFoundException.class, e.getClass());
        }
    }
}
