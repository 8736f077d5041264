package pl.openrnd.multilevellistview;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the multi-level-listview library: the app supplies the tree (top-level items,
 * children of an item) and the row views; the list view shows the expanded part of the tree.
 */
public abstract class MultiLevelAdapter {
    private final List<Object> items = new ArrayList<>();
    private MultiLevelListView view;

    public abstract List<?> getChildItems(Object parent);

    public abstract boolean hasChildItems(Object parent);

    public abstract View getItemView(Object item, View convertView, NodeInfo nodeInfo);

    public void setItems(List<?> list) {
        items.clear();
        items.addAll(list);
        notifyChanged();
    }

    public List<Object> getItems() {
        return items;
    }

    public void notifyChanged() {
        if (view != null) view.rebuild();
    }

    void attach(MultiLevelListView listView) {
        view = listView;
    }
}
