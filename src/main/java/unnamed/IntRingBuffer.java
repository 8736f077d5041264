/*
 * Implements a growable circular queue of ints. head is the index of the first element and tail is
 * one past the last, so head == tail means the queue is empty. addLast grows the array before tail
 * could catch up with head, which keeps one slot unused. Growth goes through ensureBufferSpace:
 * growthPolicy picks the new length, and the contents are copied down to start at index 0. Emptied
 * slots are set to 0. Iteration, hashing and equality all follow logical order from head, not
 * array position.
 */
package unnamed;

import java.util.Iterator;

public class IntRingBuffer extends IntCollectionBase
    implements Cloneable {
    public int head;

    public int tail;

    public int[] elements;

    public final TripleIntFunction growthPolicy;

    public IntRingBuffer() {
        this(4);
    }

    public IntRingBuffer(int initialCapacity) {
        this(initialCapacity, new CapacityGrowth());
    }

    public IntRingBuffer(int initialCapacity, TripleIntFunction growthPolicy) {
        // Starting from an empty array lets ensureCapacity allocate the first buffer through the
        // growth policy.
        elements = com.carrotsearch.hppc.a.EMPTY_ARRAY;
        this.growthPolicy = growthPolicy;
        ensureCapacity(initialCapacity);
    }

    @Override
    public boolean contains(final int e) {
        int i = head;
        int t = tail;
        final int[] b = elements;

        while (i != t) {
            if (b[i] == e) {
                return true;
            }
            i = nextIndex(i, b.length);
        }

        return false;
    }

    public void addLast(int e) {
        int t;
        int newTail = nextIndex(tail, elements.length);
        // Writing here would make tail equal head and look empty, so the buffer grows first and
        // the new tail is recomputed in the new array.
        if (head == newTail) {
            ensureBufferSpace(1);
            newTail = nextIndex(tail, elements.length);
        }

        t = tail;
        elements[t] = e;
        tail = newTail;
    }

    public int removeLast() {
        final int newTail = previousIndex(tail, this.elements.length);
        final int v;
        tail = newTail;
        v = this.elements[newTail];
        this.elements[newTail] = 0;

        return v;
    }

    @Override
    public int removeAll(IndexFilter filter) {
        final int[] data = this.elements;
        final int t = this.tail;
        final int max = data.length;

        // Compacts in place: r reads each element and w marks where the next kept one goes. For
        // [1,2,3] with 2 removed, 3 moves to slot 1, slot 2 is zeroed, tail becomes 2, and found
        // is 1.
        int r = head;
        int w = r;
        int found = 0;

        boolean hits;
        try {
            while (r != t) {
                hits = filter.apply(data[r]);

                if (hits) {
                    data[r] = 0;
                    found++;
                } else {
                    if (w != r) {
                        data[w] = data[r];
                        data[r] = 0;
                    }
                    w = nextIndex(w, max);
                }
                r = nextIndex(r, max);
            }
        } catch (Throwable ex) {
            // If the filter throws, the unread elements are still shifted down and tail is fixed
            // before rethrowing, so the buffer stays consistent.
            while (r != t) {
                if (w != r) {
                    data[w] = data[r];
                    data[r] = 0;
                }
                w = nextIndex(w, max);
                r = nextIndex(r, max);

            }
            tail = w;
            throw ex;
        }

        while (r != t) {
            if (w != r) {
                data[w] = data[r];
                data[r] = 0;
            }
            w = nextIndex(w, max);
            r = nextIndex(r, max);
        }
        tail = w;
        return found;
    }

    @Override
    public IntRingBuffer clone() {
        try {
            IntRingBuffer cloned = (IntRingBuffer) super.clone();
            // The array is cloned as well, so the copy and the original never share storage.
            cloned.elements = elements.clone();
            return cloned;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Iterator<IntCursor> iterator() {
        return new IntRingIterator();
    }

    public boolean sameElementsAs(IntRingBuffer other) {
        final int size = size();
        final int otherSize = other.size();
        if (otherSize != size) {
            return false;
        }
        final Iterator<IntCursor> i = iterator();
        final Iterator<IntCursor> j = other.iterator();
        while (i.hasNext() && j.hasNext()) {
            final int e = i.next().value;
            final int oe = j.next().value;
            if (e != oe) {
                return false;
            }
        }

        return !i.hasNext() && !j.hasNext();
    }

    @Override
    public int[] toArray() {
        return copyElementsTo(new int[size()]);
    }

    @Override
    public int size() {
        final int h = head;
        final int t = tail;
        if (h <= t) {
            return t - h;
        }
        // Wrapped case: with head 6, tail 2 and length 8, the size is 2 - 6 + 8 = 4.
        return t - h + elements.length;
    }

    public int[] copyElementsTo(int[] elementsCopy) {
        final int h = head;
        final int t = tail;
        // When the contents wrap, two copies are needed. With head 6, tail 2 and length 8, slots 6
        // and 7 go first, then slots 0 and 1. When head == tail nothing is copied. The target must
        // hold at least size() ints.
        if (h < t) {
            System.arraycopy(elements, h, elementsCopy, 0, size());
        } else {
            if (h > t) {
                final int[] b = elements;
                final int headLen = b.length - h;
                System.arraycopy(b, h, elementsCopy, 0, headLen);
                System.arraycopy(elements, 0, elementsCopy, headLen, tail);
            }
        }
        return elementsCopy;
    }

    public void ensureCapacity(int capacity) {
        ensureBufferSpace(capacity - size());
    }

    public void ensureBufferSpace(int expectedAdditions) {
        int v = elements.length;
        final int s = size();
        // Grows when the expected size would fill the array, since one slot must stay free. After
        // the copy, head is 0 and tail is the old size.
        if (s + expectedAdditions >= v) {
            final int newCapacity =
                growthPolicy.apply(v, s + 1, expectedAdditions);
            try {
                int[] newBuffer = new int[newCapacity];
                if (v > 0) {
                    copyElementsTo(newBuffer);
                    head = 0;
                    tail = s;
                }
                elements = newBuffer;
            } catch (OutOfMemoryError e) {
                throw new RoutingException(
                    "Not enough memory to allocate new buffers: %,d -> %,d",
                    e, v, newCapacity);
            }
        }
    }

    @Override
    public int hashCode() {
        int h = 1;
        int i = head;
        int t = tail;
        final int[] b = elements;
        // Hashing in logical order gives equal hashes to buffers that hold the same sequence at
        // different array offsets, which matches equals.
        while (i != t) {
            h = 31 * h + HashMix.hash(elements[i]);
            i = nextIndex(i, b.length);
        }
        return h;
    }

    @Override
    public boolean equals(Object obj) {
        // Both sides must have exactly the same class, and their elements are compared in order.
        return obj != null && getClass() == obj.getClass()
                   && sameElementsAs(getClass().cast(obj));
    }

    public static int nextIndex(int i, final int len) {
        i += 1;
        if (i == len) {
            i = 0;
        }
        return i;
    }

    public static int previousIndex(final int i, final int len) {
        if (i >= 1) {
            return i - 1;
        }
        return len - 1;
    }

    public final class IntRingIterator extends LookaheadIterator<IntCursor> {

        public final IntCursor cursor;

        public int remaining;

        public IntRingIterator() {
            cursor = new IntCursor();
            // The cursor starts one slot before head, so the first computeNext lands on head.
            // remaining stops iteration after size() steps. The same cursor object is returned on
            // every call.
            cursor.index = previousIndex(head, elements.length);
            remaining = size();

        }

        @Override
        public IntCursor computeNext() {
            final int rem = remaining;
            if (rem == 0) {
                return endOfData();
            }
            remaining = rem - 1;
            final int i = nextIndex(cursor.index, elements.length);
            cursor.index = i;
            cursor.value = elements[i];

            return cursor;
        }
    }
}
