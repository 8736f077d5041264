/*
 * Builds a small mapsforge POI file (version 3) and drives the POI search with it. The search
 * first starts the category tree picker. The test builds that picker from the started intent,
 * expands and checks a category, and feeds its result back to the search. The search then lists
 * the matching named points nearest first, and clicking one and its first menu option saves it as
 * a waypoint. The search returns the waypoint's id, and the waypoint is read back from the track
 * database.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import unnamed.TrackDatabase;
import unnamed.Waypoint3;

/**
 * Job 7: a search in a mapsforge POI file (version 3, made here) by category picked in the
 * category tree returns the named points nearest first with their distance; one becomes a waypoint.
 */
@RunWith(RobolectricTestRunner.class)
public class PoiSearchTest {

    /** Categories numbered as the POI writer does (children first, the root last). */
    static File poiFile(File dir) {
        // The file is written to the directory given, so it is rewritten for each test's app.
        File f = new File(dir, "madrid.poi");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(f, null);
        db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)");
        // a POI file's index is an R-tree table; the host's SQLite has no R-tree module, so here it
        // is a plain table of the same columns (the reader's queries are plain SQL over them)
        db.execSQL("CREATE TABLE poi_index (id INTEGER PRIMARY KEY, minLat REAL, maxLat REAL, minLon REAL, maxLon REAL)");
        db.execSQL("CREATE TABLE poi_data (id INTEGER PRIMARY KEY, data TEXT)");
        db.execSQL("CREATE TABLE poi_categories (id INTEGER PRIMARY KEY, name TEXT, parent INTEGER)");
        db.execSQL("CREATE TABLE poi_category_map (id INTEGER, category INTEGER, PRIMARY KEY (id, category))");
        // Version 3 and the writer are stored as metadata. The bounds here run
        // minLat,minLon,maxLat,maxLon and match the box in the search intent.
        db.execSQL("INSERT INTO metadata VALUES ('version', '3'), ('bounds', '40.3,-3.8,40.6,-3.5'), ('writer', 'test')");
        // Ids 0 and 1 sit under Food (2), and 3 sits under Tourism (4). Both of those hang from
        // root (5), whose null parent makes it the top.
        Object[][] categories = {{0, "Restaurant", 2}, {1, "Cafe", 2}, {2, "Food", 5}, {3, "Viewpoint", 4}, {4, "Tourism", 5}, {5, "root", null}};
        for (Object[] c : categories) db.execSQL("INSERT INTO poi_categories VALUES (?, ?, ?)", c);
        // Each row holds an id, a latitude, a longitude, newline-separated key=value tags and a
        // category id.
        Object[][] pois = {{1, 40.4200, -3.7000, "name=Casa Pepe\namenity=restaurant", 0},
                {2, 40.4100, -3.7100, "name=Cafe Central\namenity=cafe", 1},
                {3, 40.5000, -3.6000, "name=Mirador\ntourism=viewpoint", 3}};
        for (Object[] p : pois) {
            // A point is stored as a box of zero size, with minLat = maxLat and minLon = maxLon.
            db.execSQL("INSERT INTO poi_index VALUES (?, ?, ?, ?, ?)", new Object[]{p[0], p[1], p[1], p[2], p[2]});
            db.execSQL("INSERT INTO poi_data VALUES (?, ?)", new Object[]{p[0], p[3]});
            db.execSQL("INSERT INTO poi_category_map VALUES (?, ?)", new Object[]{p[0], p[4]});
        }
        db.close();
        return f;
    }

    /**
     * Builds the row view anew with getView instead of reading the list's children, so the list
     * needs no layout.
     */
    static String title(ListView rows, int position) {
        return ((TextView) rows.getAdapter().getView(position, null, rows).findViewById(R.id.dataItemName)).getText().toString();
    }

    @Test
    public void categoryTreeSearchGivesNearestFirst_aResultBecomesAWaypoint() throws Exception {
        Aplicacion app = MapScreens.started();
        File poi = poiFile(app.getFilesDir());
        Intent intent = new Intent(app, ActivitySearchMapsforge.class).putExtra("mapsforge_file", poi.getAbsolutePath())
                .putExtra("lat", 40.4168).putExtra("lon", -3.7038)
                .putExtra("minlat", 40.3).putExtra("maxlat", 40.6).putExtra("minlon", -3.8).putExtra("maxlon", -3.5);
        ActivitySearchMapsforge search = Robolectric.buildActivity(ActivitySearchMapsforge.class, intent).setup().get();

        // the category picker opens first: the tree of the file's categories
        Intent pick = Shadows.shadowOf(search).getNextStartedActivityForResult().intent;
        ActivityMapsforgeTree tree = Robolectric.buildActivity(ActivityMapsforgeTree.class, pick).setup().get();
        // The tree's listView field is a container, and its first child is the list of rows.
        ListView rows = (ListView) tree.listView.getChildAt(0);
        MapScreens.await(() -> rows.getAdapter().getCount() > 0);
        // Only root's children show at first: Food and Tourism.
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("Food", title(rows, 0));
        assertEquals("Tourism", title(rows, 1));
        // Clicking Food expands it, so its children appear right after it, in alphabetical order.
        Shadows.shadowOf(rows).performItemClick(0);
        assertEquals("Cafe", title(rows, 1));
        assertEquals("Restaurant", title(rows, 2));
        // Checking Food selects its whole branch, and the menu item with id 0 ends the picking
        // with RESULT_OK.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.checkBox).performClick();
        tree.onOptionsItemSelected(new RoboMenuItem(0));
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(tree).getResultCode());

        // the search in the chosen categories: both food places, nearest first, with distance
        Shadows.shadowOf(search).receiveResult(pick, Activity.RESULT_OK, Shadows.shadowOf(tree).getResultIntent());
        ListView list = (ListView) ((android.view.ViewGroup) search.findViewById(android.R.id.content)).getChildAt(0);
        MapScreens.await(() -> list.getAdapter().getCount() > 0);
        // The two food places match, and the viewpoint is left out by category. From 40.4168,
        // −3.7038, Casa Pepe is about 0.48 km away (356 m north, 322 m east) and Cafe Central
        // about 0.92 km, so Casa Pepe comes first.
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Casa Pepe", ((TextView) first.findViewById(R.id.Tv_nombre)).getText().toString());
        assertTrue(((TextView) first.findViewById(R.id.Tv_dist)).getText().length() > 0);
        assertEquals("Cafe Central", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.Tv_nombre)).getText().toString());

        // the nearest becomes a waypoint
        Shadows.shadowOf(list).performItemClick(0);
        // Clicking a result opens a menu dialog, and its first option saves the point as a
        // waypoint and closes the search.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        Shadows.shadowOf(menu.getListView()).performItemClick(0);
        MapScreens.await(search::isFinishing);
        // The new waypoint's id comes back in "wpt_id".
        long id = Shadows.shadowOf(search).getResultIntent().getLongExtra("wpt_id", -1);
        assertTrue(id > 0);
        Waypoint3 saved = TrackDatabase.getInstance().getPoiById(id, false);
        assertEquals(40.42, saved.latitude, 1e-4);
        // The waypoint's description keeps the POI's tags.
        assertTrue(saved.description, saved.description.contains("name=Casa Pepe"));
    }
}
