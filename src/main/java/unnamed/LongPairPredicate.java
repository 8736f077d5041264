package unnamed;

/**
 * Tests a pair of long values and returns a boolean verdict.
 */
public interface LongPairPredicate {
   public abstract boolean test(long first, long second);
}
