/*
 * Holder of TreeNode3 items: read them all as a collection, or add one node.
 */
package unnamed;

import java.util.Collection;

public interface ItemCollection2 {
	Collection<TreeNode3> getItems();
	void addItem(TreeNode3 node);
}
