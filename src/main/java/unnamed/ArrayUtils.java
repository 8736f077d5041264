/*
 * Appends one value to an array that has size used slots. When the array is full it copies into a
 * larger array from growSize, so callers must keep the returned array.
 */
package unnamed;

import java.lang.reflect.Array;

public final class ArrayUtils {
	public static int[] appendInt(int[] array, int size, int value) {
		int[] result;
		if (size + 1 > array.length) {
			int[] grown = new int[growSize(size)];
			System.arraycopy(array, 0, grown, 0, size);
			result = grown;
		} else {
			result = array;
		}
		result[size] = value;
		return result;
	}

	public static <T> T[] appendObject(T[] array, int size, T value) {
		if (size + 1 > array.length) {
			Object[] grown = (Object[]) Array.newInstance(array.getClass().getComponentType(), growSize(size));
			System.arraycopy(array, 0, grown, 0, size);
			array = (T[]) grown;
		}
		array[size] = value;
		return array;
	}

	public static int growSize(int size) {
		// Small arrays jump to 8 slots and others double. For example, size 3 gives 8 and size 10
		// gives 20.
		return size <= 4 ? 8 : size * 2;
	}
}
