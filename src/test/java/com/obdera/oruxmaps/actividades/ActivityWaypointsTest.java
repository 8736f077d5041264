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


/** Job 2, the in-memory version of the waypoint list (the one the setting picks by default): listed and sorted; it closes unless installed from the store. */
@RunWith(RobolectricTestRunner.class)
public class ActivityWaypointsTest {


    @Test
    public void listsTheStoredWaypoints_sortsByName() {
        Screens.installedFromStore();
        String def = Aplicacion.instance.getString(R.string.defaultt);
        Screens.saveWaypoint("Cairn", 1, def, 42.60, -5.60);
        Screens.saveWaypoint("Alder", 1, def, 42.61, -5.61);
        Screens.saveWaypoint("Bothy", 1, def, 42.62, -5.62);
        assertTrue(!Aplicacion.instance.settings.newWaypointList);
        ActivityWaypoints screen = Screens.start(ActivityWaypoints.class, new Intent().putExtra("lat", 42.6).putExtra("lon", -5.6)).get();
        ListView list = screen.findViewById(android.R.id.list);
        await(() -> rows(list) == 3);
        screen.sortWaypoints(1);
        assertEquals("[Alder, Bothy, Cairn]", names(list).toString());
        screen.sortWaypoints(6);
        assertEquals("[Cairn, Bothy, Alder]", names(list).toString());
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(!screen.isFinishing());
    }

    @Test
    public void closesUnlessInstalledFromTheStore() {
        Screens.started();
        ActivityWaypoints screen = Screens.start(ActivityWaypoints.class, new Intent()).get();
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(screen.isFinishing());
    }
}
