/*
 * Adds to an item collection the removal of every item matching a filter, returning an int.
 */
package unnamed;

public interface ItemRemover extends ItemCollection {

    int removeAll(ItemFilter condition);
}
