package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import unnamed.TrackDatabase;
import unnamed.Waypoint3;

/**
 * Lists the geocache waypoints of the database; a tap returns the chosen one's id as "wpts".
 * The map screen (request 8) reads RESULT_OK, the legacy map screen reads result 636 (add the
 * waypoints to the route), so the code depends on which of them started this screen.
 */
public class ActivityCaches extends Activity {

    /** Waypoint type of geocaches in the database. */
    static final int TYPE_GEOCACHE = 2;

    private final ArrayList<Waypoint3> caches = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        caches.addAll(TrackDatabase.getInstance().loadPois(TYPE_GEOCACHE, true));
        ArrayList<String> names = new ArrayList<>(caches.size());
        for (Waypoint3 cache : caches) {
            names.add(cache.name);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> returnCache(position));
        setContentView(list);
    }

    private void returnCache(int position) {
        Intent result = new Intent();
        result.putExtra("wpts", new long[]{caches.get(position).dbId});
        boolean legacy = getCallingActivity() != null
                && ActivityMap.class.getName().equals(getCallingActivity().getClassName());
        setResult(legacy ? 636 : RESULT_OK, result);
        finish();
    }
}
