/*
 * Exercises the in-memory waypoint list, ActivityWaypoints, which is the version the default
 * setting selects. Each test stores waypoints, opens the screen at a start point and drives its
 * sort and menu methods directly. The first two call Screens.installedFromStore before starting
 * and check the screen stays open; the last uses only Screens.started and expects the screen to
 * close within three seconds. One test also places a DEM tile and checks that only checked
 * waypoints get their elevation from it.
 */
package com.obdera.oruxmaps.actividades;

import static com.obdera.oruxmaps.actividades.Screens.await;
import static com.obdera.oruxmaps.actividades.Screens.names;
import static com.obdera.oruxmaps.actividades.Screens.row;
import static com.obdera.oruxmaps.actividades.Screens.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;


/** Job 2, the in-memory version of the waypoint list (the one the setting picks by default): listed, sorted and filtered, altitudes of the checked ones from the DEM; it closes unless installed from the store. */
@RunWith(RobolectricTestRunner.class)
public class ActivityWaypointsTest {


    @Test
    public void listsTheStoredWaypoints_sortsByName() {
        Screens.installedFromStore();
        String def = Aplicacion.instance.getString(R.string.defaultt);
        Screens.saveWaypoint("Cairn", 1, def, 42.60, -5.60);
        Screens.saveWaypoint("Alder", 1, def, 42.61, -5.61);
        Screens.saveWaypoint("Bothy", 1, def, 42.62, -5.62);
        // This checks that the default setting chooses the in-memory list rather than the cursor
        // one.
        assertTrue(!Aplicacion.instance.settings.newWaypointList);
        ActivityWaypoints screen = Screens.start(ActivityWaypoints.class, new Intent().putExtra("lat", 42.6).putExtra("lon", -5.6)).get();
        ListView list = screen.findViewById(android.R.id.list);
        await(() -> rows(list) == 3);
        // sortWaypoints(1) sorts by name ascending and 6 descending. The list is asserted right
        // after each call, with no waiting.
        screen.sortWaypoints(1);
        assertEquals("[Alder, Bothy, Cairn]", names(list).toString());
        screen.sortWaypoints(6);
        assertEquals("[Cairn, Bothy, Alder]", names(list).toString());
        // After three seconds of idling the screen is still open, unlike in
        // closesUnlessInstalledFromTheStore.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(!screen.isFinishing());
    }

    @Test
    public void filterKeepsTheWaypointsWithinADistance_altitudesOfTheCheckedOnesFromTheDem() throws Exception {
        Screens.installedFromStore();
        String def = Aplicacion.instance.getString(R.string.defaultt);
        // Hut is 0.01° north of Spring, about 1.1 km, and Pass is 0.05° north, about 5.6 km. A 0–2
        // range therefore keeps Spring and Hut.
        Screens.saveWaypoint("Spring", 1, def, 40.50, -3.75);
        Screens.saveWaypoint("Hut", 1, def, 40.51, -3.75);
        Screens.saveWaypoint("Pass", 1, def, 40.55, -3.75);
        ActivityWaypoints screen = Screens.start(ActivityWaypoints.class, new Intent().putExtra("lat", 40.5).putExtra("lon", -3.75)).get();
        ListView list = screen.findViewById(android.R.id.list);
        await(() -> rows(list) == 3);
        screen.onMenuAction(12);
        unnamed.LayoutDialogFragment filter = Screens.layoutDialog(screen);
        ((android.widget.CheckBox) filter.getContentViewById(R.id.CheckBoxDistancia)).setChecked(true);
        ((android.widget.EditText) filter.getContentViewById(R.id.EditTextDesdeDist)).setText("0");
        ((android.widget.EditText) filter.getContentViewById(R.id.EditTextHastaDist)).setText("2");
        Screens.ok(filter);
        await(() -> rows(list) == 2);
        // Sorting by name makes row 0 Hut, so the check box below picks Hut.
        screen.sortWaypoints(1);
        assertEquals("[Hut, Spring]", names(list).toString());

        // An HGT tile named N40W004 spans 40–41° N and 3–4° W, so it covers both remaining
        // waypoints at 40.5, −3.75.
        Screens.demTile("N40W004", 1234);
        row(list, 0).findViewById(R.id.checkBox).performClick();
        // Action 16 with its dialog confirmed writes DEM altitudes, and only for the checked rows.
        screen.onMenuAction(16);
        Screens.ok(Screens.layoutDialog(screen));
        long hut = screen.waypoints.get(0).point.dbId;
        await(() -> unnamed.TrackDatabase.getInstance().getPoiById(hut, false).elevation == 1234f);
        // Spring was not checked, so its stored elevation stays at 600 instead of taking the
        // tile's 1234.
        assertEquals(600f, unnamed.TrackDatabase.getInstance().getPoiById(screen.waypoints.get(1).point.dbId, false).elevation, 0);
    }

    @Test
    public void closesUnlessInstalledFromTheStore() {
        // Screens.started alone, without installedFromStore; three seconds later the screen is
        // finishing.
        Screens.started();
        ActivityWaypoints screen = Screens.start(ActivityWaypoints.class, new Intent()).get();
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(screen.isFinishing());
    }
}
