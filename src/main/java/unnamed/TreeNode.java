/*
 * Generic tree node holding a parent link, a child list, a name, a description and a payload, plus
 * view state: child count, depth, expanded and inactive. The constructor stores the given parent
 * and list as passed and leaves the counts and flags at their defaults. Callers must set
 * childCount and depth themselves, since nothing here derives them from the links.
 */
package unnamed;

import java.util.ArrayList;

public class TreeNode<T> {

    public TreeNode<T> parent;
    public ArrayList<TreeNode<T>> children;
    public String name;
    public String description;
    public T value;
    /**
     * Set only through setChildCount; it is separate from children.size() and can differ from it.
     */
    public int childCount;
    public int depth;
    public boolean expanded;
    public boolean inactivo;

    public TreeNode(TreeNode<T> parent, ArrayList<TreeNode<T>> children, String name, T value, String descripcion) {
        this.parent = parent;
        this.children = children;
        this.value=value;
        this.name=name;
        this.description=descripcion;
    }

    public T getValue() {
        return value;
    }
    
    public String getDescription() {
        return description;
    }
    
    public ArrayList<TreeNode<T>> getChildren() {
        return children;
    }

    public String getName() {
        return name;
    }

    // Setters
    public void setChildren(ArrayList<TreeNode<T>> children) {
        // Replaces the list reference itself; childCount is not updated.
        this.children = children;
    }

    // Getters and Setters
    public int getChildCount() {
        return childCount;
    }

    public void setChildCount(int childCount) {
        this.childCount = childCount;
    }

    public int getDepth() {
        return depth;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    /** An inactive node (a map folder switched off) is left out of the map scans. */
    public boolean isInactivo() {
        return inactivo;
    }

    public void setInactivo(boolean inactivo) {
        this.inactivo = inactivo;
    }

    public TreeNode<T> getParent() {
        return parent;
    }

}
