package pl.openrnd.multilevellistview;

import android.view.View;

/**
 * Stand-in for the multi-level-listview library: row clicks, split into leaf and group rows.
 */
public interface OnNodeClickListener {
    void onItemClicked(MultiLevelListView parent, View view, Object item, NodeInfo nodeInfo);

    void onGroupItemClicked(MultiLevelListView parent, View view, Object item, NodeInfo nodeInfo);
}
