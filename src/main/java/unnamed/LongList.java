/*
 * A growable array of longs with a start time, serialisable through Externalizable. add doubles
 * the backing array when it is full; equals and hashCode look only at the first count values. The
 * serial form is a zero byte, the count, the start time, the capacity, then every slot of the
 * array.
 */
package unnamed;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A resizable list of long primitives.
 */
public class LongList implements Externalizable {
	/**
	 * Carried through serialisation but not used by the list operations.
	 */
	public long startTime;
        public long[] data;
	public int count;
	
	public LongList() {
		this(10, 0);
	}

	public LongList(int initialCapacity, long startTime) {
		super();
		this.data = new long[initialCapacity];
		this.count = 0;
		this.startTime = startTime;
	}
	
	public boolean add(long value) {
		ensureCapacity(count + 1);
		data[count++] = value;
		return true;
	}

	public void ensureCapacity(int minCapacity) {
		if (minCapacity > data.length) {
			// Growth at least doubles the capacity, so 10 becomes 20; a capacity of 0 becomes 1,
			// because doubling 0 gives 0.
			long[] newArray = new long[Math.max(data.length << 1, minCapacity)];
			System.arraycopy(data, 0, newArray, 0, data.length);
			data = newArray;
		}
	}

	public long get(int index) {
		// Only the upper bound is checked against count; a negative index fails in the array
		// access itself.
		if (index >= count) {
			throw new ArrayIndexOutOfBoundsException(index);
		}
		return data[index];
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (o instanceof LongList) {
			LongList e = (LongList) o;
			if (e.size() != size()) {
				return false;
			}
			int i = this.count;
			while (--i >= 0) {
				if (data[i] != e.data[i]) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Summing makes the hash independent of the order of the elements.
		int hash = 0;
		for (int i = this.count; --i >= 0;) {
			hash += HashMix.hashLong(data[i]);
		}
		return hash;
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		in.readByte();
		count = in.readInt();
		startTime = in.readLong();
		data = new long[in.readInt()];
		for (int i = 0; i < data.length; i++) {
			this.data[i] = in.readLong();
		}
	}

	public int size() {
		return count;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0, n = count - 1; i < n; i++) {
			sb.append(data[i]);
			sb.append(", ");
		}
		if (size() > 0) {
			sb.append(data[count - 1]);
		}
		sb.append("}");
		return sb.toString();
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeByte(0);
		out.writeInt(count);
		out.writeLong(startTime);
		out.writeInt(data.length);
		// Every capacity slot is written, including unused ones past count, and readExternal
		// restores an array of the same length.
		for (int i = 0, n = data.length; i < n; i++) {
			out.writeLong(data[i]);
		}
	}
}
