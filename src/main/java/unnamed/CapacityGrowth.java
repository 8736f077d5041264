package unnamed;

/**
 * Instances of {@code CapacityGrowth} encode strategies to determine a new (minimum) capacity of
 * an array instance currently having less free space. Note that once created, there are no public
 * ways to modify the parameters of a {@code CapacityGrowth}.
 */
public final class CapacityGrowth implements TripleIntFunction {
    public final int minGrowth;
    public final int maxGrowth;
    public final float growthFactor;

    /**
     * @param minGrowth the minimum growth in the value returned (i.e. the difference between the newly
     * requested/returned capacity and {@code oldCapacity})
     * @param maxGrowth the maximum value for the growth in capacity
     * @param growthFactor how large a growth is required; {@code 1} means no growth while {@code 2}
     * means doubling the array size; note non-integral values are OK
     */
    public CapacityGrowth(int minGrowth, int maxGrowth, float growthFactor) {
        this.minGrowth = minGrowth;
        this.maxGrowth = maxGrowth;
        // One is subtracted so that oldCapacity * growthFactor is the growth itself, not the new
        // size. The default 1.5f is stored as 0.5f.
        this.growthFactor = growthFactor - 1f;
    }

    /**
     * Creates a {@code CapacityGrowth} using predefined growth parameters:
     * {@code CapacityGrowth(10, Integer.MAX_VALUE - 32, 1.5f)}.
     */
    public CapacityGrowth() {
        this(10, Integer.MAX_VALUE - 32, 1.5f);
    }

    /**
     * @param oldCapacity the size of the array to be grown
     * @param elements the number of elements to be copied
     * @param additions the number of additional elements to be inserted
     * @return the new capacity, at most {@code Integer.MAX_VALUE - 32}
     * @throws ArrayLimitsReached if the required capacity exceeds that limit
     */
    @Override public int apply(int oldCapacity, int elements, int additions) {
        // The arithmetic is done in long so int overflow cannot occur. With the defaults,
        // oldCapacity 100 grows by 50 to 150, and oldCapacity 4 grows by the minimum 10 to 14.
        // Growth above the limit is silently capped.
        long newCapacity = Math.min(Integer.MAX_VALUE - 32L, oldCapacity + Math.min(Math.max((long)(oldCapacity * growthFactor),
                minGrowth), maxGrowth));
        // The needed size, elements + additions, wins if it is larger (120 + 50 gives 170 over
        // 150). Only a needed size above the limit throws.
        if ((newCapacity = Math.max(newCapacity, elements + (long)additions)) > Integer.MAX_VALUE - 32)
            throw new ArrayLimitsReached("Java array size exceeded (current length: %d, elements: %d, "
                    + "expected additions: %d)", oldCapacity, elements, additions);
        return (int)newCapacity;
    }
}
