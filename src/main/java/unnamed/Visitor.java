/*
 * Callback interface whose single method receives a Node2 to act on.
 */
package unnamed;

public interface Visitor {
    void visit(Node2 node);
}
