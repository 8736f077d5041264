/*
 * Shows each picked map item as a plain text row made from its String.valueOf.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import unnamed.TileSourceFactory.MapItem;

/**
 * Side panel that lists the map items handed to it, newest last.
 */
public class ItemListFragment extends Fragment implements ItemDialog.Listener {

    private final ArrayList<String> names = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(inflater.getContext());
        // ArrayAdapter wraps the names list itself, so items received before the view existed show
        // once it is created.
        adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, names);
        list.setAdapter(adapter);
        return list;
    }

    @Override
    public void onItem(MapItem item) {
        // Takes the first non-null of v1Item, v2Item and cachedTile; if all three are null the row
        // reads "null".
        Object poi = item.v1Item != null ? item.v1Item : item.v2Item != null ? item.v2Item : item.cachedTile;
        names.add(String.valueOf(poi));
        // adapter stays null until onCreateView has run.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
