/*
 * Turns a single computeNext method into an Iterator by fetching one element ahead and holding it
 * until next is called. Subclasses return endOfData from computeNext to mark the end.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public abstract class LookaheadIterator<E> implements Iterator<E> {
    public E next;
    // 0 = next element not computed yet, 1 = next element ready, 2 = no more elements
    public int state;

    public LookaheadIterator() {
        this.state = 0;
    }

    @Override
    public boolean hasNext() {
        if (this.state == 0) {
            this.state = 1;
            // state is set to 1 before computeNext runs, so a call to endOfData inside it can
            // overwrite it with 2.
            this.next = this.computeNext();
        }
        return this.state == 1;
    }

    @Override
    public E next() {
        if (!this.hasNext()) {
            throw new NoSuchElementException();
        }
        // Resetting to 0 makes the following hasNext compute a fresh element. Once state is 2,
        // nothing here changes it back.
        this.state = 0;
        return this.next;
    }

    public final E endOfData() {
        this.state = 2;
        return null;
    }

    public abstract E computeNext();

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
}
