package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The TreeNode3 categories chosen for a search, in the order they were added.
 */
public class NodeTree implements ItemCollection2 {

    public final List<TreeNode3> nodes = new ArrayList<>();

    @Override
    public Collection<TreeNode3> getItems() {
        return nodes;
    }

    @Override
    public void addItem(TreeNode3 node) {
        nodes.add(node);
    }
}
