package unnamed;

import java.lang.reflect.Array;
import java.util.List;

/**
 * Used for extending object arrays.
 */
public final class ChunkedObjectBuffer {

    /**
     * The first {@link Chunk} if any, this holds the first items in the
     * final array.
     */
    public Chunk<Object[]> head;

    /**
     * The last {@link Chunk} if any.
     */
    public Chunk<Object[]> tail;

    /**
     * The size of any extension that has been added so far, does not include
     * the last array.
     */
    public int size;

    /**
     * A temporary array used to reduce allocations, handed back to the
     * caller for reuse.
     */
    public Object[] spare;

    /**
     * Creates an array of <code>finalSize</code> by concatenating all arrays
     * added using {@link #addChunk(Object[])}, and the first
     * <code>fromLastArray</code> entries in <code>lastArray</code>.
     * @param lastArray The last array appended to the array
     * @param fromLastArray The number of items to include from the last array.
     * The rest are currently ignored.
     * @return The new array created through concatenation.
     */
    public Object[] toArray(final Object[] lastArray, final int fromLastArray) {
        // size counts only appended chunks, e.g. chunks of 12 and 24 plus 5 from lastArray give
        // 41.
        final int finalSize = this.size + fromLastArray;
        Object[] out = new Object[finalSize];
        copyTo(out,finalSize,lastArray,fromLastArray);
        clear();
        return out;
    }
    
    public <T> T[] toArrayOf(final Object[] lastArray, final int fromLastArray, final Class<T> arrayContentClass) {
        final int finalSize = this.size + fromLastArray;
        // Array.newInstance builds a real T[], so the cast on return holds. Elements that are not
        // a T throw ArrayStoreException during the copy.
        Object[] out = (Object[])Array.newInstance(arrayContentClass, finalSize);
        copyTo(out,finalSize,lastArray,fromLastArray);
        clear();
        return (T[])out;
    }

    /**
     * Every chunk is copied whole. The check at the end catches a size that no longer matches the
     * chunks, but only after destinationArray has been written.
     */
    public final void copyTo(final Object destinationArray, final int finalSize, final Object[] lastArray, final int fromLastArray)
    {
        int offset = 0;
        for(Chunk<Object[]> curr = this.head; curr != null; curr = curr.next()) {
            Object[] array = curr.getData();
            final int length = array.length;
            System.arraycopy(array, 0, destinationArray, offset, length);
            offset += length;
        }

        System.arraycopy(lastArray, 0, destinationArray, offset, fromLastArray);
        offset += fromLastArray;
        if(offset != finalSize)
            throw new IllegalStateException("Should have gotten " +  finalSize + " entries, got " + offset);

    }

    /**
     * Clears the state of the chunked array, keeping the array of the last
     * chunk as the spare buffer.
     */
    public void clear() {
        // The tail array becomes the spare with its contents left as they are.
        if(this.tail != null)
            this.spare = this.tail.getData();
        this.tail = this.head = null;
        this.size = 0;
    }

    /**
     * Appends the given array in an efficient manner, this does not copy the
     * array but stores a reference to it.
     * @param nextArray The array to append, cannot be <code>null</code>.
     * @return A fresh buffer to use, this will always be empty.
     */
    public Object[] addChunk(final Object[] nextArray) {
        // Stored by reference, so the caller must not write to nextArray after handing it over.
        Chunk<Object[]> newTail = new Chunk<>(nextArray, null);
        if(this.head == null) {
            this.tail = this.head = newTail;
        } else {
            this.tail.linkNext(newTail);
            this.tail = newTail;
        }
        int orgLength = nextArray.length;
        this.size += orgLength;

        int length;
        // Below 16K the buffer doubles (12 to 24). Below 256K it grows by a quarter (20000 to
        // 25000). Beyond that it keeps the same length.
        if(orgLength < 16*1024) {
            length = nextArray.length * 2;
        } else if(orgLength < 256*1024) {
            length = nextArray.length + nextArray.length / 4;
        } else {
            length = nextArray.length;
        }

        // This buffer is not tracked. The caller passes it back as lastArray or to the next
        // addChunk.
        return new Object[length];
    }

    /**
     * Copies all elements in the chunked array to the given "sink", this is
     * an alternative way of reading the array if you don't plan to use the
     * array form.
     * @param lastArray The last array with data in it.
     * @param fromLastArray The number of items to include from the last array.
     */
    public void copyToList(final Object[] lastArray, final int fromLastArray, List<Object> out) {
        // Unlike copyTo, no count check is made.
        for(Chunk<Object[]> curr = this.head; curr != null; curr = curr.next()) {
            Object[]  array  = curr.getData();
            int length = array.length;
            for(int n = 0; n < length; n++) {
                out.add(array[n]);
            }
        }
        int length = fromLastArray;
        for(int n = 0; n < length; n++) {
            out.add(lastArray[n]);
        }
        clear();
    }

    /**
     * Cancels this array, this will release any references to appended arrays
     * and finally return a new temporary buffer.
     * @return A fresh temporary buffer to use
     */
    public Object[] obtainSpare() {
        clear();
        // 12 is the default capacity when no spare exists yet.
        if(this.spare == null)
            this.spare = new Object[12];
        return this.spare;
    }

    /**
     * Clears the state of the chunked array, calling this method will ensure
     * that {@link #getSpareCapacity()} returns at least
     * <code>expectedLength</code>. Also the content of <code>lastArray</code>
     * is copied to the start of the returned array.
     * @param lastArray The array containing data to keep.
     * @param expectedLength The number of items to keep from <code>lastArray</code>.
     * @return A array to use, with spare capacity as noted above.
     */
    public Object[] reuseArray(final Object[] lastArray, final int expectedLength) {
        clear();
        // The spare is kept only if it is long enough, e.g. expectedLength 5 with no spare
        // allocates 12.
        if(this.spare == null || this.spare.length < expectedLength)
            this.spare = new Object[Math.max(12, expectedLength)];
        // arraycopy also works when lastArray is the spare itself.
        System.arraycopy(lastArray, 0, this.spare, 0, expectedLength);
        return this.spare;
    }

    /**
     * Returns the number of items currently stored in the extension buffer,
     * this does not include the last array yet.
     * @return The number of elements in the extension buffer.
     */
    public int getSize() {
        return this.size;
    }

    /**
     * Returns the length of the temporary buffer.
     * @return The size of the temporary buffer.
     */
    public int getSpareCapacity() {
        return null == this.spare ? 0 : this.spare.length;
    }
}
