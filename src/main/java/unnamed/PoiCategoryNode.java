package unnamed;

import java.util.Collection;
import java.util.HashSet;
import java.util.Stack;
import java.util.Vector;

/**
 * A doubleLinked CategoryNode.
 */
public class PoiCategoryNode implements CategoryNode {
    public final String title;
    public final Vector<CategoryNode> children;
    public CategoryNode parent;
    public int id;

    /**
     * Constructor of a doubly linked (parent and children) CategoryNode
     * @param title The categories title
     * @param parent The parent CategoryNode
     * @param id The current id.
     */
	public PoiCategoryNode(String title, CategoryNode parent, int id) {
		this.title = title;
		this.parent = parent;
        this.id = id;
        this.children = new Vector<>();

		// Links both ways at creation. A non-null parent must be a PoiCategoryNode, or the cast
		// throws.
		if (parent != null) {
			((PoiCategoryNode) parent).addChild(this);
		}
	}

    /**
     * Get all descendants of this node, not including the node itself.
     * @return Set of descendant nodes.
     */
    @Override
    public Collection<CategoryNode> collectDescendants() {
		Collection<CategoryNode> descendants = new HashSet<>();
		// An explicit stack avoids recursion depth. The HashSet keeps each node once even if it is
		// reached twice.
		Stack<CategoryNode> upcoming = new Stack<>();
		upcoming.push(this);
		while (!upcoming.isEmpty()) {
			CategoryNode currentNode = upcoming.pop();
			for (CategoryNode t: currentNode.getChildren()) {
				descendants.add(t);
                upcoming.push(t);
            }
		}
		return descendants;
	}


	@Override
    public void setParent(CategoryNode parent) {
        // parent must be a non-null PoiCategoryNode for the cast. The node is added to its
        // children.
        this.parent = parent;
        ((PoiCategoryNode) parent).addChild(this);

    }

	@Override
    public String toString() {
		return "DoubleLinked " + "POICategory" + ": ('" + title + "'," + id + ") @ " + Integer.toHexString(this.hashCode());
	}

	@Override
    public int getId() {
        return this.id;
    }

	public final void addChild(PoiCategoryNode child) {
		children.add(child);
	}

	@Override
    public Collection<CategoryNode> getChildren() {
		// Returns the live Vector, so callers see later additions.
		return children;
	}

	@Override
    public CategoryNode getParent() {
		return parent;
	}

	@Override
    public String getTitle() {
		return this.title;
	}

}
