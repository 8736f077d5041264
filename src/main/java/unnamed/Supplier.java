package unnamed;

/**
 * Supplies a result.
 *
 * @param <R> the type of the supplied result
 */
public interface Supplier<R> {

	/**
	 * Gets a result.
	 *
	 * @return a result
	 */
	R get();
}
