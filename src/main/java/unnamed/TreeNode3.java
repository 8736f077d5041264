/*
 * Declares a tree node with an id, a title, a parent link, children and descendants.
 */
package unnamed;

import java.util.Collection;

public interface TreeNode3 {
    Collection<TreeNode3> getChildren();

    TreeNode3 getParent();

    int getId();

    String getTitle();

    void addChild(TreeNode3 child);

    Collection<TreeNode3> getDescendants();
}
