package unnamed;

/** Cursor element */
public final class CursorEntry {
    /** Cursor index */
    public int index;
    /** Cursor key */
    public long key;
    /** Cursor value */
    public long value;

    @Override
    public String toString() {
        // The output looks like "[cursor, index: 1, key: 2, value: 3]".
        return "[cursor, index: " + index
                + ", key: " + key + ", value: " + value
                + "]";
    }

}
