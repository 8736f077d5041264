package unnamed;

public final class ModMath {

    /** Non-negative residue of (floorMod(d1, n) - floorMod(d2, n)) modulo n. */
    public static final int modDifference(int d1, int d2, int n) {
        // Both residues lie in [0, n), so their difference cannot overflow.
        return floorMod(floorMod(d1, n) - floorMod(d2, n), n);
    }

    /**
     * Moves {@code alignOb} back towards {@code d1} onto the last value reachable
     * from {@code d1} with step {@code n}; an empty range leaves it unchanged.
     */
    public static final int alignDown(int d1, int alignOb, int n) {
        if (n > 0) {
            if (d1 < alignOb) {
                // For example, alignDown(3, 10, 4) gives 10 − 3 = 7, which is reachable from 3 by
                // steps of 4.
                alignOb -= modDifference(alignOb, d1, n);
            }
        } else {
            if (n >= 0) {
                throw new IllegalArgumentException("Step is zero.");
            }
            if (d1 > alignOb) {
                // For example, alignDown(10, 3, -4) gives 3 + 3 = 6, which is reachable from 10 by
                // steps of −4.
                alignOb += modDifference(d1, alignOb, -n);
            }
        }
        return alignOb;
    }

    public static final int floorMod(int x, int y) {
        // Expects y > 0, and the result is then in [0, y). For example, floorMod(-1, 4) is -1 + 4
        // = 3. A y of zero throws ArithmeticException.
        int i = x % y;
        if (i < 0) {
            i += y;
        }
        return i;
    }

}
