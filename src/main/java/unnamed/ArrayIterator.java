/*
 * Walks an array from front to back as a single-use Iterator that is also its own Iterable;
 * iterator() returns this same object, so a second for-each loop resumes where the first one
 * stopped.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class ArrayIterator<T> implements Iterator<T>, Iterable<T> {


    public final T[] items;
    public int position;
    public ArrayIterator(T[] items) {
        this.items = items;
        position = 0;
    }
    @Override
    public boolean hasNext() {
        return position < items.length;
    }
    @Override
    public T next() {
        if (position >= items.length) throw new NoSuchElementException();
        return items[position++];
    }
    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
    @Override
    public Iterator<T> iterator() {
        return this;
    }
}
