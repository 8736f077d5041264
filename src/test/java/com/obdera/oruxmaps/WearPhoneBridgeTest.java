/*
 * Runs the phone program and the watch's MainActivity in one Robolectric process, and checks that
 * the watch's buttons, dashboard fields and map follow the phone's recording and route. Every test
 * starts from startPhoneAndWatch. It clears the recorder, GPS and route tracker singletons, waits
 * for Aplicacion to reach INICIADA, turns on the GPS provider, launches the watch, and waits for
 * two new connected GoogleApiClients. Work on other threads is reached by polling, with await and
 * settle idling the main looper and sleeping in turns. Watch commands reach the phone as a
 * TaskIntentService start that runTaskService runs by hand, and fixes come in through the shadow
 * LocationManager in feedFixes.
 */
package com.obdera.oruxmaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.wearable.view.GridViewPager;
import android.view.View;
import android.widget.ImageButton;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.obdera.oruxmaps.actividades.TaskIntentReceiver;
import com.obdera.oruxmaps.actividades.TaskIntentService;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import standins.OnlineTestRunner;
import unnamed.DashboardModel.DashboardFieldType;
import unnamed.GpsLocationTracker;
import unnamed.RouteTracker;
import unnamed.Track;
import unnamed.TrackLogger;
import unnamed.TrackPoint2;
import unnamed.Waypoint3;

/**
 * The watch screens and the phone app's side of the link in one process: the phone program
 * (Aplicacion) runs WearableMobileListenerService, which the data layer's stand-in starts as the
 * manifest declares it when the watch's MainActivity first talks to the phone.
 */
// The online tests' runner: a sandbox of the plain runner with the phone program's Application,
// made first, would be reused by them without their HttpClient set-up.
@RunWith(OnlineTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w227dp-h227dp-round-watch-hdpi")
public class WearPhoneBridgeTest {
	/**
	 * The phone program's Application, taken from its static instance and shared in the one
	 * process with the watch activity.
	 */
	private Aplicacion app;
	private MainActivity watch;

	/**
	 * Checks done up to 1000 times, idling the main looper and sleeping 20 ms each round, so the
	 * wait is at most about 20 s. It does not fail on a timeout; the caller's assertion reports
	 * that. The final idle runs whatever the last round's work posted.
	 */
	private static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Ten unconditional rounds of idle and a 20 ms sleep, about 200 ms, for when there is no state
	 * to wait on but cross-thread messages must still land.
	 */
	private static void settle() throws InterruptedException {
		for (int i = 0; i < 10; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}

	@Before
	public void startPhoneAndWatch() throws Exception {
		// A fresh process: no recorder, GPS or route tracker left from an earlier test's program.
		for (Class<?> c : new Class<?>[] { TrackLogger.class, GpsLocationTracker.class, RouteTracker.class }) {
			// Each class keeps its singleton in a static field named instance. Setting it to null
			// through reflection, which reaches it even if private, drops the object an earlier
			// test's program left.
			Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		app = Aplicacion.instance;
		// The phone's start completes asynchronously, so the GPS provider and the watch are set up
		// only after INICIADA. The assertion below fails the test if the 1000 rounds ran out
		// first.
		await(() -> app.getState() == Aplicacion.InitState.INICIADA);
		assertEquals(Aplicacion.InitState.INICIADA, app.getState());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Remembering the clients that already exist makes the wait below count only clients
		// created after the watch starts. A count of exactly 2 means both the watch's client and
		// the phone listener service's client are connected.
		final Set<GoogleApiClient> before = new HashSet<>(GoogleApiClient.getAllClients());
		watch = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		// the watch's client and the one of the phone's listener service that its status query started
		await(() -> GoogleApiClient.getAllClients().stream().filter(c -> !before.contains(c) && c.isConnected()).count() == 2);
		settle();
	}

	/** Runs the task service the recording broadcast started, as the system would, until done. */
	private void runTaskService(BooleanSupplier done) throws InterruptedException {
		// Idling first lets the broadcast's receiver run and queue its service start, which
		// getNextStartedService then returns. Robolectric does not run started services itself, so
		// the service is built from that intent and given startCommand with flags 0 and startId 1
		// before done is polled.
		ShadowLooper.idleMainLooper();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(TaskIntentService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(TaskIntentService.class, started).create().startCommand(0, 1);
		await(done);
	}

	/**
	 * Fix i lies at 42.0 + 0.001·i °N, 8.0 °W and 100 + 10·i m. For n = 3 that gives 42.000,
	 * 42.001, 42.002 and 100, 110, 120 m. Each fix is stamped with both wall time and elapsed
	 * realtime.
	 */
	private void feedFixes(int n) throws InterruptedException {
		ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		for (int i = 0; i < n; i++) {
			Location l = new Location(LocationManager.GPS_PROVIDER);
			l.setLatitude(42.0 + i * 0.001);
			l.setLongitude(-8.0);
			l.setAltitude(100 + i * 10);
			l.setAccuracy(5);
			l.setSpeed(3);
			l.setTime(System.currentTimeMillis());
			l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			gps.simulateLocation(l);
			// The phone handles each fix before the shadow clock moves 10 s, so consecutive fixes
			// are 10 s apart.
			settle();
			ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
		}
	}

	@Test
	public void watchButtonsDriveThePhonesRecording() throws InterruptedException {
		((GridViewPager) watch.findViewById(R.id.pager)).setCurrentItem(0, 1);
		final ImageButton record = (ImageButton) watch.findViewById(R.id.imageButton);
		assertFalse(app.settings.loggingActive);
		record.performClick();
		// The click reaches the phone only as a service start, so the recording flag flips only
		// once runTaskService has run TaskIntentService.
		runTaskService(() -> app.settings.loggingActive);
		assertTrue(app.settings.loggingActive);
		// the phone's status push turns the watch's buttons to recording
		await(() -> watch.findViewById(R.id.imageButton2).isEnabled());
		assertTrue(MainActivityTest.shows(record, R.drawable.botones_tracklogging_stop));

		// Two fixes, at 42.000 and 42.001; the waypoint asserted below takes the later one,
		// 42.001.
		feedFixes(2);
		final Track track = TrackLogger.getInstance().getTrack();
		watch.findViewById(R.id.imageButton2).performClick();
		runTaskService(() -> track.waypoints.size() == 1);
		assertEquals(42.001, track.waypoints.get(0).latitude, 1e-9);
		// The segment count is read before the third button is pressed, so the check holds
		// whatever segments the recording already has.
		final int segments = track.segments.size();
		watch.findViewById(R.id.imageButton3).performClick();
		runTaskService(() -> track.segments.size() > segments);
		assertEquals(segments + 1, track.segments.size());

		record.performClick();
		runTaskService(() -> !app.settings.loggingActive);
		assertFalse(app.settings.loggingActive);
		await(() -> !watch.findViewById(R.id.imageButton2).isEnabled());
		assertTrue(MainActivityTest.shows(record, R.drawable.botones_tracklogging_rec));
	}

	@Test
	public void watchShowsTheTwelveFieldsThePhonePushes() throws Exception {
		// recording started on the phone by its public intent
		app.sendBroadcast(new Intent(TaskIntentReceiver.ACTION_START_RECORDING));
		runTaskService(() -> app.settings.loggingActive);
		feedFixes(3);
		// Indices 0, 1, 4 and 5 of the watch's field list are compared as strings with the phone's
		// altitude, speed, distance and recording-time cells.
		final List<String> shown = MainActivityTest.fields(watch);
		assertEquals(app.prefsHelper.getCell(DashboardFieldType.ALTITUD).toString(), shown.get(0));
		assertEquals(app.prefsHelper.getCell(DashboardFieldType.VELOCIDAD).toString(), shown.get(1));
		assertEquals(app.prefsHelper.getCell(DashboardFieldType.DISTANCIA_RECORRIDA).toString(), shown.get(4));
		assertEquals(app.prefsHelper.getCell(DashboardFieldType.TIEMPO_GRABANDO).toString(), shown.get(5));
		assertTrue(shown.get(0), shown.get(0).matches("1[01][0-9] " + app.settings.altitudeUnitLabel));
		// the watch screen with the phone's values: target/wear-fields.png
		final View screen = watch.getWindow().getDecorView();
		// The picture is only written out for viewing; nothing asserts on it.
		final Bitmap png = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(png));
		try (FileOutputStream out = new FileOutputStream("target/wear-fields.png")) {
			png.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void watchMapGetsTheRouteThePhoneFollows() throws InterruptedException {
		// The engine is handed to the map factories' internal setters and to GoogleMap as their
		// delegate; argsOf later returns the arguments the map activity passed to calls such as
		// addPolyline and addMarker.
		final MainMapActivityTest.Engine engine = new MainMapActivityTest.Engine();
		CameraUpdateFactory.zza(engine.as(ICameraUpdateFactoryDelegate.class));
		BitmapDescriptorFactory.zza(engine.as(com.google.android.gms.internal.maps.zze.class));

		final Track route = new Track();
		final Track.Segment seg = route.ensureOpenSegment();
		// TrackPoint2 takes longitude first, so (-3.0, 40.0) is asserted below as LatLng(40, -3).
		// Waypoint3's -3.2, 40.2 follow the same order.
		seg.points.add(new TrackPoint2(-3.0, 40.0, 600, 0));
		seg.points.add(new TrackPoint2(-3.5, 40.5, 650, 0));
		route.addWaypoint(new Waypoint3(route, 0, 0, -3.2, 40.2, 620, new Date(), 1, "Fuente", ""));
		final RouteTracker tracker = RouteTracker.getInstance();
		tracker.setCurrentRoute(route);
		tracker.startTracking();
		ShadowLooper.idleMainLooper();

		watch.findViewById(R.id.imageButton5).performClick();
		// The map button only records an activity start on the watch, so MainMapActivity is built
		// from that recorded intent.
		final MainMapActivity map = Robolectric.buildActivity(MainMapActivity.class, shadowOf(watch).getNextStartedActivity()).setup().get();
		settle();
		// onMapReady is called by hand with a GoogleMap over the engine, which makes the activity
		// draw the route it received.
		map.onMapReady(new GoogleMap(engine.as(IGoogleMapDelegate.class)));
		final List<Object> lines = engine.argsOf("addPolyline");
		assertEquals(1, lines.size());
		assertEquals(Arrays.asList(new LatLng(40f, -3f), new LatLng(40.5f, -3.5f)), ((PolylineOptions) lines.get(0)).getPoints());
		final List<String> names = new ArrayList<>();
		for (Object m : engine.argsOf("addMarker")) names.add(((MarkerOptions) m).getTitle());
		assertTrue(names.toString(), names.contains("Fuente"));
		// Stopping navigation keeps this route from lasting into later work in the process.
		tracker.stopNavigation();
	}
}
