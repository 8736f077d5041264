/*
 * Single-method predicate that accepts or rejects an element by its integer index.
 */
package unnamed;

public interface IndexFilter {
    boolean apply(int index);
}
