package com.obdera.oruxmaps.mapas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ListView;

import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.actividades.ActivityMap;
import com.obdera.oruxmaps.actividades.AppStatus;
import com.obdera.oruxmaps.actividades.GpsService;
import com.obdera.oruxmaps.actividades.BluetoothGpsTest;
import com.obdera.oruxmaps.bluetooth.BluetoothService;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/**
 * The old map with GPS fixes fed through the location manager: the record button starts the GPS
 * and the old track logger, the map follows each fix, the recorded points land in the old track
 * database and the GPS service keeps the logger; the GPS menu sets how close the kept points may be.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(manifest = "legacy/AndroidManifest.xml", application = AppStatus.class, qualifiers = "w411dp-h731dp")
public class TrackLoggingTest {

	@Test
	public void recordingOnTheMapFollowsTheFixesAndStoresThem() throws Exception {
		AppStatus app = (AppStatus) RuntimeEnvironment.getApplication();
		ShadowLocationManager slm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		// the record button on the top bar
		GpsService service = gpsReady(app, "2");
		ActivityMap map = openMap(app);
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
	public void theGpsMenusEveryFixKeepsPointsTheSettingsDrop() throws Exception {
		AppStatus app = (AppStatus) RuntimeEnvironment.getApplication();
		ShadowLocationManager slm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		// the GPS menu's button and the record button on the top bar; points 20 m apart (the default)
		gpsReady(app, "1,2");
		ActivityMap map = openMap(app);
		map.findViewById(R.id.enable_tracklog_button).performClick();
		map.findViewById(R.id.save_button).performClick();
		ShadowLooper.idleMainLooper();
		ListView modes = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals(3, modes.getCount());
		// every fix, 5 m apart
		modes.performItemClick(modes.getAdapter().getView(1, null, modes), 1, 1);
		ShadowLooper.idleMainLooper();

		// fixes 11 m apart
		for (int i = 0; i < 3; i++) {
			Location l = new Location(LocationManager.GPS_PROVIDER);
			l.setLatitude(42.02 + i * 0.0001);
			l.setLongitude(-8.03);
			l.setAccuracy(5);
			l.setTime(1700000000000L + i * 10000L);
			l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			slm.simulateLocation(l);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(3, TrackLogger.getTrackLogger().track.trkActual.trackPoints.size());
	}

	@Test
	public void anExternalGpsAtRestWithoutACourseMovesTheMap() throws Exception {
		AppStatus app = (AppStatus) RuntimeEnvironment.getApplication();
		freshGps(); // the logger and GPS manager of an earlier test's application
		try {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			shadowOf(adapter).setEnabled(true);
			BluetoothDevice gps = adapter.getRemoteDevice("00:11:22:33:44:66");
			// the GPS button on the top bar
			gpsReady(app, "0");
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString("externalGps", gps.getAddress()).commit();
			app.restorePreferences();
			ActivityMap map = openMap(app);
			// its long press connects the external GPS
			map.findViewById(R.id.enable_gps_button).performLongClick();
			for (int i = 0; i < 100 && !GpsManager.getGpsManager().requestingUpdates; i++) {
				Thread.sleep(20);
				ShadowLooper.idleMainLooper();
			}

			// a receiver standing still leaves the course of its $GPRMC empty
			OutputStream link = shadowOf(gps.createRfcommSocketToServiceRecord(
					UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).getInputStreamFeeder();
			link.write((BluetoothGpsTest.nmea("GPGGA,123519,4201.200,N,00801.800,W,1,08,0.9,100.0,M,46.9,M,,")
					+ BluetoothGpsTest.nmea("GPRMC,123519,A,4201.200,N,00801.800,W,0.0,,230394,,,A")).getBytes(StandardCharsets.US_ASCII));
			link.flush();
			for (int i = 0; i < 100 && !map.dameValor(0).startsWith("42.02"); i++) {
				Thread.sleep(20);
				ShadowLooper.idleMainLooper();
			}
			assertEquals("42.02\u00baN 8.03\u00baW", map.dameValor(0));
		} finally {
			freshGps(); // the other tests use the internal GPS
		}
	}

	@Test
	public void reconnectingTheExternalGpsKeepsTheNewLinkWhenTheOldOneEnds() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		String gps = "00:11:22:33:44:66";
		BluetoothService bt = new BluetoothService(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()), BluetoothService.BTMsgType.STRING);
		bt.connect(gps);
		for (int i = 0; i < 100 && bt.getState() != BluetoothService.STATE_CONNECTED; i++) Thread.sleep(20);
		Thread first = ReflectionHelpers.getField(bt, "hilo");
		OutputStream firstLink = shadowOf(adapter.getRemoteDevice(gps).createRfcommSocketToServiceRecord(
				UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).getInputStreamFeeder();
		ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null); // the next socket is a new one
		bt.connect(gps);
		for (int i = 0; i < 100 && bt.getState() != BluetoothService.STATE_CONNECTED; i++) Thread.sleep(20);
		firstLink.close(); // the first link's reader ends
		first.join(2000);
		assertEquals(BluetoothService.STATE_CONNECTED, bt.getState());
	}

	private static void freshGps() {
		ReflectionHelpers.setStaticField(TrackLogger.class, "yo", null);
		ReflectionHelpers.setStaticField(GpsManager.class, "yo", null);
	}

	@Test
	public void aHeartRateOnTheUpperDashboardWithNoHeartSensorLeavesItsSlotEmpty() throws Exception {
		AppStatus app = (AppStatus) RuntimeEnvironment.getApplication();
		// the upper dashboard on, its left slot the heart rate (18), its centre the altitude (5); no
		// heart rate sensor connected
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("dashboard_upper", true)
				.putString("dashboard_upper_left", "18").putString("dashboard_upper_center", "5").commit();
		gpsReady(app, "2");
		ActivityMap map = openMap(app);
		map.findViewById(R.id.enable_tracklog_button).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, map.findViewById(R.id.ld_dash_sup1).getVisibility());
		assertEquals(View.VISIBLE, map.findViewById(R.id.ld_dash_sup2).getVisibility());
	}

	/**
	 * The GPS on with every fix at once (the default asks for one every 2 s), the given top-bar
	 * buttons, and the GPS service the map binds to, as the system would run it.
	 */
	private static GpsService gpsReady(AppStatus app, String buttons) {
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("gps_time", "0")
				.putString("botonesArriba", buttons).commit();
		app.restorePreferences();
		GpsService service = Robolectric.buildService(GpsService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, GpsService.class),
				new ComponentName(app, GpsService.class), service.onBind(null));
		return service;
	}

	/** The old map on a test map; the first run makes the track folder (ActivityMenuPpal's welcome dialog). */
	static ActivityMap openMap(AppStatus app) throws Exception {
		assertTrue(new File(app.directorioRutas).mkdirs());
		MapaRaiz mr = OfflineMapTest.makeMap(app);
		ActivityMap map = Robolectric.buildActivity(ActivityMap.class,
				new Intent(app, ActivityMap.class).putExtra("fichero_mapa", mr.mapName)).setup().get();
		ShadowLooper.idleMainLooper();
		return map;
	}
}
