/*
 * Holds CategoryNode items: exposes the collection and adds single items.
 */
package unnamed;

import java.util.Collection;

public interface ItemContainer {

	public Collection<CategoryNode> getItems();

	public void addItem(final CategoryNode item);
}
