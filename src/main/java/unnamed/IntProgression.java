package unnamed;

/**
 * A progression of values of {@link kotlin.Int Int} type.
 *
 * Progression is defined by the {@link first} element, the {@link last} element and non-zero {@link step}.
 */
public class IntProgression implements Iterable<Integer> {
    public final int getFirst() {
        return first;
    }

    public final int getLast() {
        return last;
    }

    public final int getStep() {
        return step;
    }

    @Override
    public IntIterator iterator() {
        return new IntRangeIterator(first, last, step);
    }

    @Override
    public boolean equals(Object other)
    {
        if(other instanceof IntProgression) {
            IntProgression p = (IntProgression) other;
            // Empty progressions are equal to each other whatever their bounds and step. Non-empty
            // ones must match first, last and step.
            return ((isEmpty() && p.isEmpty()) ||
            (first == p.first && last == p.last && step == p.step));
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        // Every empty progression hashes to -1, which keeps hashCode consistent with equals.
        if (isEmpty()) {
            return -1;
        }
        else {
            return (31 * (31 * first + last) + step);
        }
    }

    /** Checks if the progression is empty.
     *
     * Progression with a positive step is empty if its first element is greater than the last element.
     * Progression with a negative step is empty if its first element is less than the last element.
     */
    public boolean isEmpty() { return step > 0 ? first > last : first < last; }

    @Override
    public String toString()
    {
        // A negative step prints as "downTo" with its absolute value. For example, first 10, last
        // 1 and step -3 print "10 downTo 1 step 3".
        return step > 0 ? first + ".." + last + " step " + step : first + " downTo " + last + " step " + Math.abs(step);
    }

    public static final class Companion {
        public final IntProgression of(int start, int endInclusive, int step) {
            return new IntProgression(start, endInclusive, step);
        }
    }

    public IntProgression(int start, int endInclusive, int step) {
        // A zero step would never advance, and isEmpty depends only on the step's sign.
        if (step == 0) throw new IllegalArgumentException("Step must be non-zero");

        this.first = start;
        // last need not equal endInclusive, because it comes from ModMath.alignDown applied to
        // start, endInclusive and step.
        this.last = ModMath.alignDown(start, endInclusive, step);
        this.step = step;
    }
    public static final Companion companion = new Companion();

    public final int first;
    public final int last;
    public final int step;
}
