package com.obdera.oruxmaps.mapas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.actividades.ActivityMap;
import com.obdera.oruxmaps.actividades.AppStatus;
import com.obdera.oruxmaps.actividades.GpsService;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The old map with GPS fixes fed through the location manager: the record button starts the GPS
 * and the old track logger, the map follows each fix, the recorded points land in the old track
 * database and the GPS service keeps the logger. Its route creator stores a route of map centres.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(manifest = "legacy/AndroidManifest.xml", application = AppStatus.class, qualifiers = "w411dp-h731dp")
public class TrackLoggingTest {

	@Test
	public void recordingOnTheMapFollowsTheFixesAndStoresThem() throws Exception {
		AppStatus app = (AppStatus) RuntimeEnvironment.getApplication();
		// The first run makes the track folder (ActivityMenuPpal's welcome dialog).
		assertTrue(new File(app.directorioRutas).mkdirs());
		MapaRaiz mr = OfflineMapTest.makeMap(app);
		ShadowLocationManager slm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		slm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Every fix at once (the default asks the GPS for one every 2 s); the record button on the
		// top bar.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("gps_time", "0")
				.putString("botonesArriba", "2").commit();
		app.restorePreferences();
		// The GPS service the map binds to, as the system would run it.
		GpsService service = Robolectric.buildService(GpsService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, GpsService.class),
				new ComponentName(app, GpsService.class), service.onBind(null));

		ActivityMap map = Robolectric.buildActivity(ActivityMap.class,
				new Intent(app, ActivityMap.class).putExtra("fichero_mapa", mr.mapName)).setup().get();
		ShadowLooper.idleMainLooper();
		map.findViewById(R.id.enable_tracklog_button).performClick();
		ShadowLooper.idleMainLooper();
		TrackLogger logger = TrackLogger.getTrackLogger();
		assertSame("the service keeps the map's logger", logger, service.getGpsCoord());

		long t0 = 1700000000000L;
		// 0.001 degrees of latitude is about 111 m, more than the 20 m the logger needs between
		// points; the autosave runs every 10 minutes of GPS time, so fixes 6 minutes apart are
		// written at the first and the third fix.
		for (int i = 0; i < 3; i++) {
			Location l = new Location(LocationManager.GPS_PROVIDER);
			l.setLatitude(42.02 + i * 0.001);
			l.setLongitude(-8.03);
			l.setAltitude(100);
			l.setAccuracy(5);
			l.setTime(t0 + i * 6 * 60000L);
			l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			slm.simulateLocation(l);
			ShadowLooper.idleMainLooper();
			ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
		}
		assertEquals(42.022, logger.ultimoPuntoGps().getLatitude(), 1e-9);
		// the map is centred on the last fix
		assertEquals("42.022\u00baN 8.03\u00baW", map.dameValor(0));

		Track stored = Track.cargaTrack(logger.track.id, false);
		assertNotNull("the track is in the old track database", stored);
		int points = 0;
		for (Track.TrackSeg seg : stored.segmentos)
			points += seg.trackPoints.size();
		assertEquals(3, points);
		assertEquals(420220000, stored.ultimoPunto().lat);
	}

	@Test
	public void routeCreatorJoinsTheMapCentresAndStoresTheRoute() throws Exception {
		AppStatus app = (AppStatus) RuntimeEnvironment.getApplication();
		assertTrue(new File(app.directorioRutas).mkdirs());
		MapaRaiz mr = OfflineMapTest.makeMap(app);
		ActivityMap map = Robolectric.buildActivity(ActivityMap.class,
				new Intent(app, ActivityMap.class).putExtra("fichero_mapa", mr.mapName)).setup().get();
		ShadowLooper.idleMainLooper();
		assertTrue(shadowOf(map).clickMenuItem(9989993));
		View creator = map.findViewById(R.id.route_creator);
		creator.findViewById(R.id.Bt_add).performClick();
		// the d-pad moves the map 200 px (0.013 degrees) east
		for (int i = 0; i < 20; i++)
			map.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		creator.findViewById(R.id.Bt_add).performClick();
		assertEquals("1.08 km", ((TextView) creator.findViewById(R.id.Tv_01)).getText().toString());
		creator.findViewById(R.id.Bt_ok).performClick();
		assertNull(map.findViewById(R.id.route_creator));
		Track stored = Track.cargaTrack(TrackLogger.getTrackLogger().track.id, false);
		assertEquals(2, stored.segmentos.get(0).trackPoints.size());
		assertEquals(2, stored.wayPoints.size());
		assertEquals(-80500000, stored.segmentos.get(0).trackPoints.get(0).lon, 1000);
		assertEquals(-80370000, stored.ultimoPunto().lon, 1000);
	}
}
