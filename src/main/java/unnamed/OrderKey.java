/*
 * Sortable, hashable key made of a long and an int, ordered by time and then by index. One
 * constructor fills it from a PdfRef's object number and generation.
 */
package unnamed;

public class OrderKey implements Comparable<OrderKey> {
    public final long time;
    public final int index;

    public OrderKey(PdfRef zg) {
        this(zg.getObjectNumber(), zg.getGeneration());
    }

    /**
     * e.g. (5,2) sorts before (5,3), and both sort before (6,0).
     */
    @Override
    public int compareTo(OrderKey other) {
        if (getTime() < other.getTime()) {
            return -1;
        } else if (getTime() > other.getTime()) {
            return 1;
        } else {
            if (getIndex() < other.getIndex())
                return -1;
            else if (getIndex() > other.getIndex())
                return 1;
            else
                return 0;
        }
    }

    @Override
    public boolean equals(Object o) {
        OrderKey ok = null;
        if (o instanceof OrderKey)
            ok = (OrderKey) o;
        // Null and non-OrderKey arguments are unequal.
        return ok != null && (ok.getTime() == getTime())
                && (ok.getIndex() == getIndex());
    }

    public OrderKey(long time, int index) {
        super();
        this.time = time;
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public long getTime() {
        return time;
    }

    @Override
    public int hashCode() {
        // Hashes the sum of the two fields; equal keys have equal sums, so the hash agrees with
        // equals.
        return Long.valueOf(time + index).hashCode();
    }

    @Override
    public String toString() {
        // e.g. "12 0 R", the form of a PDF indirect reference.
        return Long.toString(time) + " " + Integer.toString(index) + " R";
    }

}
