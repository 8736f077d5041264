/*
 * Opens the old map with TrackLoggingTest.openMap and opens the route creator from the options
 * menu. The test adds the map centre as a point, pans east with the d-pad and adds the new centre.
 * It then checks the distance label, confirms, and reads the saved route back from the track
 * database through the track logger's track id.
 */
package com.obdera.oruxmaps.mapas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.actividades.ActivityMap;
import com.obdera.oruxmaps.actividades.AppStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The old map's route creator stores a route of map centres (its own class: the old track logger is one per process). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(manifest = "legacy/AndroidManifest.xml", application = AppStatus.class, qualifiers = "w411dp-h731dp")
public class RouteCreatorTest {

	@Test
	public void routeCreatorJoinsTheMapCentresAndStoresTheRoute() throws Exception {
		ActivityMap map = TrackLoggingTest.openMap((AppStatus) RuntimeEnvironment.getApplication());
		// clickMenuItem returns true only if the activity handled that item id, so a missing menu
		// entry fails here.
		assertTrue(shadowOf(map).clickMenuItem(9989993));
		View creator = map.findViewById(R.id.route_creator);
		creator.findViewById(R.id.Bt_add).performClick();
		// the d-pad moves the map 200 px (0.013 degrees) east
		for (int i = 0; i < 20; i++)
			map.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		// After 20 presses, the centre has moved 0.013 degrees of longitude east of the first
		// point.
		creator.findViewById(R.id.Bt_add).performClick();
		// The label shows the length of the route that joins the two added centres.
		assertEquals("1.08 km", ((TextView) creator.findViewById(R.id.Tv_01)).getText().toString());
		creator.findViewById(R.id.Bt_ok).performClick();
		assertNull(map.findViewById(R.id.route_creator));
		// The route is saved into the track logger's current track, so its id is the one to load.
		Track stored = Track.cargaTrack(TrackLogger.getTrackLogger().track.id, false);
		// Each Add click stored one track point and one waypoint.
		assertEquals(2, stored.segmentos.get(0).trackPoints.size());
		assertEquals(2, stored.wayPoints.size());
		// Longitudes are stored in units of 1e-7 degrees, so -80500000 is -8.05 degrees; the
		// tolerance of 1000 is 0.0001 degrees.
		assertEquals(-80500000, stored.segmentos.get(0).trackPoints.get(0).lon, 1000);
		assertEquals(-80370000, stored.ultimoPunto().lon, 1000);
	}
}
