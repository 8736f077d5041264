/*
 * Holds the category nodes passed to addItem in roots. getAllNodes walks down from every root to
 * collect each reachable node, and getItems uses that set to report only the roots whose parent is
 * not in it. Both return HashSets, so insertion order is lost and duplicates collapse.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Stack;

public class  NodeTree2 implements ItemContainer{

    public final List<CategoryNode> roots = new ArrayList<>();

    @Override
    public Collection<CategoryNode> getItems() {
        Collection<CategoryNode> nodes = new HashSet<>();
        Collection<CategoryNode> allNodes = getAllNodes();
        for(CategoryNode node:roots){
            // A root whose parent is reachable from some root is left out, because it already sits
            // below that node.
            if(node.getParent()==null || !allNodes.contains(node.getParent())){
                nodes.add(node);
            }
        }
        return nodes;
    }

    public Collection<CategoryNode> getAllNodes(){
        Collection<CategoryNode> nodes = new HashSet<>();
        Stack<CategoryNode> toAnalyze = new Stack<>();
        for(CategoryNode node:roots){
            toAnalyze.push(node);
        }
        // Depth-first walk with an explicit stack; a node reached by two paths is stored in the
        // set only once.
        while (!toAnalyze.isEmpty()){
            CategoryNode node = toAnalyze.pop();
            nodes.add(node);
            for(CategoryNode child:node.getChildren()){
                toAnalyze.push(child);
            }
        }
        return nodes;
    }

    @Override
    public void addItem(CategoryNode node) {
        roots.add(node);
    }


}
