package unnamed;

/** Lambda friendly predicate for indexes */
public interface IndexedPredicate2<KType> {
	/**
	 * Returns whether the value at the given index passes.
	 */
	boolean test(KType value, int index);
}
