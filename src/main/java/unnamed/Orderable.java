package unnamed;

/**
 * A marker interface for types that are comparable to one another.
 */
public interface Orderable extends Comparable<Orderable> {
}
