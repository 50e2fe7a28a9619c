/*
 * Declares a yes-or-no test over a record's raw bytes.
 */
package javax.microedition.recordstore;

public interface RecordFilter {

    public abstract boolean matches(byte candidate[]);
}
