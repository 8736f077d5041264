/*
 * One test searches for a place name through GeocodingService, served locally and loaded with two
 * known addresses. The match appears as a row, and clicking it and picking the first dialog entry
 * saves a waypoint whose id comes back in wpt_id. A search with no match closes the screen by
 * itself.
 */
package com.obdera.oruxmaps.actividades;

import static com.obdera.oruxmaps.actividades.Screens.await;
import static com.obdera.oruxmaps.actividades.Screens.row;
import static com.obdera.oruxmaps.actividades.Screens.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.obdera.oruxmaps.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import standins.GeocodingService;
import standins.OnlineTestRunner;
import standins.ServiceHost;
import unnamed.TrackDatabase;
import unnamed.Waypoint3;

/** Job 8: a place name searched through the geocoding service (its stand-in on 127.0.0.1) becomes a waypoint. */
@RunWith(OnlineTestRunner.class)
public class ActivitySearchTest {

    @After
    public void stopServices() {
        // JUnit runs this after every test, whether it passes or fails, so the services it started
        // get stopped.
        ServiceHost.stop();
    }

    @Test
    public void aFoundPlaceBecomesAWaypoint_nothingFoundClosesTheScreen() throws Exception {
        GeocodingService geocoder = new GeocodingService().start()
                .add("Lago Enol, 33589 Covadonga, Asturias, Spain", 43.2716, -4.9894)
                .add("Lago Ercina, 33589 Covadonga, Asturias, Spain", 43.2706, -4.9775);
        Screens.started();
        ActivitySearch screen = Screens.start(ActivitySearch.class, new Intent().putExtra("cadena", "lago enol").putExtra("lat", 43.3).putExtra("lon", -5.0)).get();
        ListView list = screen.resultList;
        // Only Lago Enol matches, so there is one row, and the service received the search text
        // exactly as given, lower case included.
        await(() -> rows(list) == 1);
        assertEquals("[lago enol]", geocoder.queries.toString());
        // The row shows just "Lago Enol", not the full address the service holds.
        assertEquals("Lago Enol", ((TextView) row(list, 0).findViewById(R.id.Tv_nombre)).getText().toString());
        list.performItemClick(row(list, 0), 0, 0);
        Screens.pickInLatestDialog(0);
        await(screen::isFinishing);
        long id = shadowOf(screen).getResultIntent().getLongExtra("wpt_id", -1);
        Waypoint3 w = TrackDatabase.getInstance().getPoiById(id, false);
        assertEquals("Lago Enol", w.getName());
        assertEquals(43.2716, w.latitude, 1e-6);
        assertEquals(-4.9894, w.longitude, 1e-6);

        // This intent has no lat or lon; with nothing found, the screen finishes without any
        // action.
        ActivitySearch nothing = Screens.start(ActivitySearch.class, new Intent().putExtra("cadena", "Atlantis")).get();
        await(nothing::isFinishing);
        assertTrue(geocoder.queries.contains("Atlantis"));
    }
}
