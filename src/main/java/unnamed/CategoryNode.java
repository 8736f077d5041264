package unnamed;

import java.util.Collection;

/**
 * A POI category in a category tree: a title and id, its parent (null at a root) and its children.
 */
public interface CategoryNode {

	Collection<CategoryNode> getChildren();

	CategoryNode getParent();

	void setParent(CategoryNode parent);

	String getTitle();

	int getId();

	/**
	 * All nodes below this one, not including the node itself.
	 */
	Collection<CategoryNode> collectDescendants();
}
