/*
 * Splits the buffer into width slices and maps each slice's share of non-null slots onto one of
 * eleven level characters.
 */
package unnamed;

public class DensityBar<KType> {
	// Renders how densely each slice of the buffer is filled, one character per column
	public static <KType> String renderDensity(Object[] buffer, int size, int width) {
		StringBuilder stringBuilder = new StringBuilder();
		char[] levels = ".123456789X".toCharArray();
		int last = -1;
		for (int column = 1; column <= width; column++) {
			// Each column covers the slots from last+1 up to end, inclusive. When size is smaller
			// than width, some columns get no slots and are skipped, and the padding loop fills
			// out the width.
			int end = (int) ((long) column * size / width);
			int index = last + 1;
			if (index <= end) {
				int filled = 0;
				int count = 0;
				while (index <= end) {
					if (buffer[index] != null) {
						filled++;
					}
					index++;
					count++;
				}
				// For example, 3 of 4 slots filled gives 3*11/4 = 8, which is '8'. A full slice
				// gives 11, which is clamped to 'X'.
				stringBuilder.append(levels[Math.min(levels.length - 1, filled * levels.length / count)]);
				last = end;
			}
		}
		while (stringBuilder.length() < width) {
			stringBuilder.append(' ');
		}
		return stringBuilder.toString();
	}
}
