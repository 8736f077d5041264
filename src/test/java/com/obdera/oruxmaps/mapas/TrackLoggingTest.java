package com.obdera.oruxmaps.mapas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.obdera.oruxmaps.actividades.AppStatus;
import com.obdera.oruxmaps.mapas.interfaces.CallMeLocation;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * GPS fixes fed through the location manager reach the old track logger: its listeners (the map's
 * cursor) follow each fix and the recorded points land in the old track database.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(manifest = "legacy/AndroidManifest.xml", application = AppStatus.class)
public class TrackLoggingTest {

	@Test
	public void fixesMoveTheCursorAndAreRecorded() {
		AppStatus app = (AppStatus) RuntimeEnvironment.getApplication();
		// The first run makes the track folder (ActivityMenuPpal's welcome dialog).
		assertTrue(new File(app.directorioRutas).mkdirs());
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		ShadowLocationManager slm = shadowOf(lm);
		slm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);

		// Every fix at once (the default asks the GPS for one every 2 s).
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("gps_time", "0").commit();
		app.restorePreferences();
		TrackLogger logger = TrackLogger.getTrackLogger();
		assertTrue(logger.checkeaInicia());
		final List<Location> cursor = new ArrayList<Location>();
		CallMeLocation callMe = new CallMeLocation() {
			public void callMe(Location location) {
				cursor.add(location);
			}
		};
		assertEquals(0, logger.empiezaTracking(false, 0, callMe, 0, 0));

		long t0 = 1700000000000L;
		// 0.001 degrees of latitude is about 111 m, more than the 20 m the logger needs between
		// points; the autosave runs every 10 minutes of GPS time, so fixes 6 minutes apart are
		// written at the first and the third fix.
		for (int i = 0; i < 3; i++) {
			Location l = new Location(LocationManager.GPS_PROVIDER);
			l.setLatitude(42.0 + i * 0.001);
			l.setLongitude(-8.0);
			l.setAltitude(100);
			l.setAccuracy(5);
			l.setTime(t0 + i * 6 * 60000L);
			l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			slm.simulateLocation(l);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(3, cursor.size());
		assertEquals(42.002, logger.ultimoPuntoGps().getLatitude(), 1e-9);

		Track stored = Track.cargaTrack(logger.track.id, false);
		assertNotNull("the track is in the old track database", stored);
		int points = 0;
		for (Track.TrackSeg seg : stored.segmentos)
			points += seg.trackPoints.size();
		assertEquals(3, points);
		assertEquals(420020000, stored.ultimoPunto().lat);
		logger.terminaTracking(0);
	}
}
