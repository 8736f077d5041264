package pl.openrnd.multilevellistview;

/**
 * Stand-in for the multi-level-listview library (not served by the registry): what a row knows
 * about its place in the tree.
 */
public interface NodeInfo {
    boolean isExpandable();

    boolean isExpanded();

    int getLevel();
}
