/*
 * Callback that receives one TreeNode2 through visit.
 */
package unnamed;

public interface Visitor2 {
	void visit(TreeNode2 treeNode);
}
