package unnamed;

/**
 * Utility methods for implementing good hash code for various types.
 */
public final class HashMix {

    /**
     * Compute hash code for specified integer value. It can be useful to
     * decide a remap of integers to some sub-range in a well distributed manner.
     *
     * @param intValue value to compute hashcode for
     * @return mixed value hashcode
     */
    public static int hash(int intValue) {
        return mixInt(intValue);
    }

    /**
     * Combine int hash with an int value.
     * The two values are XORed and the result is scrambled.
     * <p>
     * Example of hash function for 3 int values a, b, c:
     * <br/>
     * {@code hashCombine(a, hashCombine(b, hash(c)));}
     *
     * @param origCode real code to be modified
     * @param intValue int value to combine with
     * @return int hash
     */
    public static int hashCombine(int origCode, int intValue) {
        return mixInt(origCode ^ intValue);
    }

    /**
     * Compute hash code for specified long value. It can be useful to
     * decide a remap of integers to some sub-range in a well distributed manner.
     *
     * @param longValue value to compute hashcode for
     * @return mixed value hashcode
     */
    public static int hashLong(long longValue) {
        return (int) mixLong(longValue);
    }

    /**
     * Compute hash combination of a long value and an int hashCode.
     * <p>
     * Example of hash function for (int a, long b):
     * <br/>
     * {@code hashLongCombine(b, hash(a));}
     *
     * @param longValue value to compute hashcode for
     * @param hashCode  incoming hash code of another argument (already scrambled)
     * @return mixed value hashcode
     */
    public static int hashLongCombine(long longValue, int hashCode) {
        return (int) mixLong(longValue ^ hashCode);
    }

    /**
     * Scramble the object hashcode.
     * <p>
     * Use for hashing arguments like in the following example for
     * f(int a, Object b):
     * {@code hashCombine(a, hashObject(b));}
     *
     * @param obj object to get hashcode out of
     * @return mixed value hashcode, 0 for null
     */
    public static int hashObject(Object obj) {
        return (obj == null) ? 0 : mixInt(obj.hashCode());
    }

    /**
     * Scramble the object hashcode XORed with incoming hashCode.
     * <p>
     * Use for hashing arguments like in the following example for
     * f(Object a, Object b):
     * {@code hashObjectCombine(a, hashObject(b));}
     *
     * @param obj      object
     * @param hashCode incoming hash code of another argument
     * @return mixed value of obj's hashcode XORed with incoming hashCode, 0 for null obj
     */
    public static int hashObjectCombine(Object obj, int hashCode) {
        return (obj == null) ? 0 : mixInt(obj.hashCode() ^ hashCode);
    }

    public static int mixInt(int intValue) {
        // 32 bits reversible right xor-shift
        intValue ^= intValue >>> 16;
        // odd multiplier
        intValue *= 0x85ebca6b;
        intValue ^= intValue >>> 13;
        // another odd multiplier
        intValue *= 0xc2b2ae35;
        intValue ^= intValue >>> 16;
        return intValue;
    }

    public static long mixLong(long longValue) {
        // 64 bits reversible right xor-shift
        longValue ^= longValue >>> 32;
        // 64 bits odd multiplier
        longValue *= 5536775847593249645L;
        longValue ^= longValue >>> 29;
        // another 64 bits odd multiplier
        longValue *= -282946459933713943L;
        longValue ^= longValue >>> 32;
        return longValue;
    }

}
