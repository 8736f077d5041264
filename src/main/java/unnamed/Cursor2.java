/*
 * Mutable pair of an int index and a long value, read and written directly through public fields.
 */
package unnamed;

public final class Cursor2 {
    public int index;
    public long value;

    public Cursor2() {
    }

    @Override
    public String toString() {
        return "[cursor, index: " + this.index + ", value: " + this.value + "]";
    }
}
