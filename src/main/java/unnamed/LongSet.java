/*
 * Narrows its parent collection to a membership test on long values.
 */
package unnamed;

public interface LongSet extends ItemCollection {
	@Override
	boolean contains(long item);
}
