/*
 * Builds 16-bit masks in which each tile owns one bit, grouped into four-bit blocks by quadrant
 * method. rangeMask ORs these bits over a rectangle of tiles. At level 1 a tile sets a whole
 * block, the union of one quadrant method's four bits (52224 = 32768 + 16384 + 2048 + 1024).
 */
package unnamed;

public final class TileMaskUtil {
	/**
	 * For i ≥ 2, both coordinates are shifted right by i - 2. Bit 1 of the shifted x and y picks
	 * the quadrant method, and bit 0 picks the bit within it. Example: i = 2, c = 3, d = 0 gives x
	 * = 3, y = 0, quadrant (1, 0), so topRightMask; x odd and y even give 4096.
	 */
	public static int tileMask(mm3 mm, int i) {
		if (i == 1) {
			return baseMask(mm);
		} else {
			long x = mm.c >>> (i - 2);
			long y = mm.d >>> (i - 2);
			long xDiv2 = x >>> 1;
			long xMod2 = xDiv2 % 2;
			long yDiv2 = y >>> 1;
			long yMod2 = yDiv2 % 2;

			if (xMod2 == 0 && yMod2 == 0) {
				return topLeftMask(x, y);
			} else if (xMod2 == 1 && yMod2 == 0) {
				return topRightMask(x, y);
			} else if (xMod2 == 0 && yMod2 == 1) {
				return bottomLeftMask(x, y);
			} else {
				// xMod2 == 1 && yMod2 == 1
				return bottomRightMask(x, y);
			}
		}
	}

	/**
	 * Both bounds are inclusive, and an empty range returns 0. Each tile built here takes its
	 * other two fields from mmLow.
	 */
	public static int rangeMask(mm3 mmLow, mm3 mmHigh, int i) {
		int mask = 0;
		for (int x = mmLow.c; x <= mmHigh.c; x++) {
			for (int y = mmLow.d; y <= mmHigh.d; y++) {
				mm3 mmTile = new mm3(x, y, mmLow.e, mmLow.b);
				mask |= tileMask(mmTile, i);
			}
		}
		return mask;
	}

	public static int baseMask(mm3 mm) {
		if (mm.c % 2 == 0 && mm.d % 2 == 0) {
			return 52224;
		} else if (mm.c % 2 == 1 && mm.d % 2 == 0) {
			return 13056;
		} else if (mm.c % 2 == 0 && mm.d % 2 == 1) {
			return 204;
		} else {
			// x odd, y odd
			return 51;
		}
	}

	public static int bottomLeftMask(long x, long y) {
		if (x % 2 == 0 && y % 2 == 0) {
			return 128;
		} else if (x % 2 == 1 && y % 2 == 0) {
			return 64;
		} else if (x % 2 == 0 && y % 2 == 1) {
			return 8;
		} else {
			// x odd, y odd
			return 4;
		}
	}

	public static int bottomRightMask(long x, long y) {
		if (x % 2 == 0 && y % 2 == 0) {
			return 32;
		} else if (x % 2 == 1 && y % 2 == 0) {
			return 16;
		} else if (x % 2 == 0 && y % 2 == 1) {
			return 2;
		} else {
			// x odd, y odd
			return 1;
		}
	}

	public static int topLeftMask(long x, long y) {
		if (x % 2 == 0 && y % 2 == 0) {
			return 32768;
		} else if (x % 2 == 1 && y % 2 == 0) {
			return 16384;
		} else if (x % 2 == 0 && y % 2 == 1) {
			return 2048;
		} else {
			// x odd, y odd
			return 1024;
		}
	}

	public static int topRightMask(long x, long y) {
		if (x % 2 == 0 && y % 2 == 0) {
			return 8192;
		} else if (x % 2 == 1 && y % 2 == 0) {
			return 4096;
		} else if (x % 2 == 0 && y % 2 == 1) {
			return 512;
		} else {
			// x odd, y odd
			return 256;
		}
	}
}
