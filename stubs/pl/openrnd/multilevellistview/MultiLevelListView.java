/*
 * Flattens the adapter's tree into rows, depth first, on every rebuild. It descends only into
 * items that have children and are open, either because the list is always expanded or because the
 * item is in the expanded set. The expanded set is keyed by item equality and never cleared, so it
 * persists across rebuilds. Each Row is also the NodeInfo handed to the adapter and the listener.
 */
package pl.openrnd.multilevellistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the multi-level-listview library: a ListView of the tree's visible rows. A click on
 * a group row opens or closes it (unless the list is always expanded) and is reported to the
 * listener, as is a click on a leaf row.
 */
public class MultiLevelListView extends FrameLayout {
    private final ListView listView;
    private final Set<Object> expanded = new HashSet<>();
    private final List<Row> rows = new ArrayList<>();
    private MultiLevelAdapter adapter;
    private OnNodeClickListener listener;
    private boolean alwaysExpanded;

    private final BaseAdapter rowAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position).item;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Row row = rows.get(position);
            return adapter.getItemView(row.item, convertView, row);
        }
    };

    public MultiLevelListView(Context context) {
        this(context, null);
    }

    public MultiLevelListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        listView = new ListView(context);
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        listView.setAdapter(rowAdapter);
        listView.setOnItemClickListener((parent, view, position, id) -> onRowClick(view, rows.get(position)));
    }

    public void setAdapter(MultiLevelAdapter adapter) {
        this.adapter = adapter;
        adapter.attach(this);
        rebuild();
    }

    public void setOnItemClickListener(OnNodeClickListener listener) {
        this.listener = listener;
    }

    public void setAlwaysExpanded(boolean alwaysExpanded) {
        this.alwaysExpanded = alwaysExpanded;
        rebuild();
    }

    public boolean isAlwaysExpanded() {
        return alwaysExpanded;
    }

    private void onRowClick(View view, Row row) {
        if (row.expandable) {
            if (!alwaysExpanded) {
                if (!expanded.remove(row.item)) expanded.add(row.item);
                rebuild();
            }
            if (listener != null) listener.onGroupItemClicked(this, view, row.item, row);
        } else if (listener != null) {
            listener.onItemClicked(this, view, row.item, row);
        }
    }

    void rebuild() {
        rows.clear();
        if (adapter != null) addRows(adapter.getItems(), 0);
        rowAdapter.notifyDataSetChanged();
    }

    private void addRows(List<?> items, int level) {
        for (Object item : items) {
            boolean expandable = adapter.hasChildItems(item);
            boolean open = expandable && (alwaysExpanded || expanded.contains(item));
            rows.add(new Row(item, level, expandable, open));
            if (open) addRows(adapter.getChildItems(item), level + 1);
        }
    }

    private static final class Row implements NodeInfo {
        final Object item;
        final int level;
        final boolean expandable, expanded;

        Row(Object item, int level, boolean expandable, boolean expanded) {
            this.item = item;
            this.level = level;
            this.expandable = expandable;
            this.expanded = expanded;
        }

        @Override
        public boolean isExpandable() {
            return expandable;
        }

        @Override
        public boolean isExpanded() {
            return expanded;
        }

        @Override
        public int getLevel() {
            return level;
        }
    }
}
