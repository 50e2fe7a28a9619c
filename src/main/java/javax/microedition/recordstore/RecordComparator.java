package javax.microedition.recordstore;

public interface RecordComparator {

    /**
     * Constant return code indicating that the first record precedes the second
     * record.
     */
    public static final int PRECEDES = -1;
    
    /**
     * Constant return code indicating that the first record follows the second
     * record.
     */
    public static final int FOLLOWS = 1;
 
    /**
     * Constant return code indicating that the two records are equivalent.
     */
    public static final int EQUIVALENT = 0;

    /**
     * Returns PRECEDES, FOLLOWS or EQUIVALENT; nothing in the enumeration here ever calls it.
     */
    public abstract int compare(byte[] rec1, byte[] rec2);
}
