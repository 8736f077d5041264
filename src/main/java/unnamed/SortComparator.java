package unnamed;

/**
 *
 * Compares two routes for ordering
 */
public interface SortComparator
{
    /**
     * Mirrors Comparator.compare for Route without extending java.util.Comparator.
     */
    int compare(Route o1, Route o2);
}
