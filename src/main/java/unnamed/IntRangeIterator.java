/*
 * Yields first, first+step and so on, and stops after returning end. A range where first already
 * lies past end in the step direction starts exhausted.
 */
package unnamed;

import java.util.NoSuchElementException;

public final class IntRangeIterator extends IntIterator {
    public final int end;
    public final int step;
    public boolean hasMore;
    public int next;

    public IntRangeIterator(int first, int end, int step) {
        boolean z = true;
        this.step = step;
        this.end = end;
        if (step > 0 ? first > end : first < end) {
            z = false;
        }
        this.hasMore = z;
        // An empty range parks next at end so nextInt throws at once; first 5, end 3, step 1 is
        // such a range.
        this.next = !z ? end : first;
    }

    @Override
    public int nextInt() {
        int i = this.next;
        if (i == this.end) {
            if (!this.hasMore) {
                throw new NoSuchElementException();
            }
            this.hasMore = false;
            return i;
        }
        this.next = this.step + i;
        return i;
    }

    @Override
    public boolean hasNext() {
        return this.hasMore;
    }
}
