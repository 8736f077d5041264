/*
 * Drives a track recording under Robolectric through the app's public broadcasts, as another app
 * would send them, and checks the stored track, the GPX export, a widget's buttons and the
 * dashboard's sunrise time. Each test first calls gpsOn, which resets singletons, sets the profile
 * to log every fix and export GPX, enables the GPS provider and starts logging. send delivers a
 * broadcast, takes the service start the receiver asked for and runs TaskIntentService's
 * onHandleIntent on the test thread. fix feeds a simulated location 30 seconds after the previous
 * one, and waitFor polls for asynchronous results while running the main looper.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import unnamed.DashboardModel;
import unnamed.FileUtils;
import unnamed.GpsLocationTracker;
import unnamed.PreferenceProfiles;
import unnamed.Track;
import unnamed.TrackDatabase;
import unnamed.TrackLogger;

/**
 * Recording through the public intents: start, GPS fixes, new segment, waypoint, stop. The track is
 * stored with its segments, points and waypoint, and the GPX file the settings ask for is written.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    private final Aplicacion app = Aplicacion.instance;
    private final ShadowApplication shadowApp = shadowOf(app);
    /**
     * Start of the simulated clock in milliseconds; each fix adds 30_000, so the first fix is at
     * 1_600_000_030_000 and times always increase.
     */
    private long time = 1_600_000_000_000L;

    /**
     * Polls up to 600 rounds of idling plus 25 ms sleep, about 15 s, giving background threads
     * time; a last idle and check then fail with the given label.
     */
    private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(what, done.getAsBoolean());
    }

    /** The public broadcast, as another app sends it, handled by the service the receiver starts. */
    private void send(String action) {
        app.sendBroadcast(new Intent(action));
        ShadowLooper.idleMainLooper();
        // Robolectric records a service start instead of running it, so the test builds the
        // service itself; a null here means the receiver started nothing for this action.
        Intent started = shadowApp.getNextStartedService();
        assertNotNull(action, started);
        Robolectric.buildService(TaskIntentService.class, started).create().get().onHandleIntent(started);
    }

    private void fix(ShadowLocationManager gps, double lat, double lon, double alt) throws InterruptedException {
        MapScreens.awaitSaves();
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAltitude(alt);
        l.setAccuracy(5);
        l.setSpeed(2);
        l.setTime(time += 30_000);
        gps.simulateLocation(l);
        ShadowLooper.idleMainLooper();
    }

    /** The app started, with the GPS on as the map turns it on. */
    private ShadowLocationManager gpsOn() throws Exception {
        MapScreens.started();
        // TrackLogger's instance field is private, hence reflection; the other two singletons are
        // cleared directly below.
        for (Field f : new Field[]{TrackLogger.class.getDeclaredField("instance")}) {
            f.setAccessible(true);
            f.set(null, null); // singletons of an earlier test's application
        }
        GpsLocationTracker.instance = null;
        TrackDatabase.instance = null;
        FileUtils.ensureFolders(); // as the first run does
        PreferenceProfiles.getProfilePrefs(app.settings.currentProfile).edit()
                .putString("gps_dist", "0").putString("auto_export", "GPX").commit();
        PreferenceProfiles.loadAllPreferences();
        ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // the map turns the GPS on (on the main thread) before anything records
        assertEquals(0, TrackLogger.getInstance().startLogging(false, 3));
        return gps;
    }

    @Test
    public void intentsRecordATrackThatIsStoredAndExported() throws Exception {
        ShadowLocationManager gps = gpsOn();
        send(TaskIntentReceiver.ACTION_START_RECORDING);
        // The start broadcast sets loggingActive asynchronously.
        waitFor("recording", () -> app.settings.loggingActive);
        fix(gps, 40.400, -3.700, 600);
        fix(gps, 40.401, -3.700, 610);
        fix(gps, 40.402, -3.700, 620);
        send(TaskIntentReceiver.ACTION_NEW_SEGMENT);
        // The same Track object is watched while recording and its dbId is used to load the stored
        // copy.
        Track recording = TrackLogger.getInstance().getTrack();
        waitFor("second segment", () -> recording.getSegments().size() == 2);
        fix(gps, 40.403, -3.700, 630);
        fix(gps, 40.404, -3.700, 640);
        send(TaskIntentReceiver.ACTION_NEW_WAYPOINT);
        waitFor("waypoint", () -> recording.getWaypoints().size() == 1);
        send(TaskIntentReceiver.ACTION_STOP_RECORDING);
        File routes = new File(app.settings.dirRoutes);
        // Exactly one file ending in ".gpx" in the routes folder means the export after stop has
        // finished.
        waitFor("exported", () -> routes.list((d, name) -> name.endsWith(".gpx")).length == 1);

        Track stored = TrackDatabase.getInstance().loadTrack(recording.dbId, false, true, true, false);
        assertEquals(2, stored.getSegments().size());
        // The three fixes before the new segment go into the first segment, the two after it into
        // the second.
        assertEquals(3, stored.getSegments().get(0).points.size());
        assertEquals(2, stored.getSegments().get(1).points.size());
        assertEquals(1, stored.getWaypoints().size());
        // The waypoint is placed at the last fix, latitude 40.404.
        assertEquals(40.404, stored.getWaypoints().get(0).latitude, 1e-9);
        // Five fixes 0.001° of latitude apart give four gaps of about 111.2 m, about 444.8 m
        // within 2 m, so the gap across the new segment counts too.
        assertEquals(4 * 111.2, recording.totalDistance, 2);
        // Altitude rises 10 m per fix, so the gain must be positive.
        assertTrue(recording.totalElevationGain > 0);
        Track gpx = unnamed.TrackLoader.load(routes.listFiles()[0].getPath(), null, "gpx", false);
        // The exported file holds all five points of both segments.
        assertEquals(5, gpx.countPoints());
    }

    @Test
    public void aPlacedWidgetFollowsAStartAndAStop() throws Exception {
        ShadowLocationManager gps = gpsOn();
        // A placed widget makes the recording update its buttons' pending intents.
        shadowOf(AppWidgetManager.getInstance(app)).createWidget(Widget.class, R.layout.widget);
        send(TaskIntentReceiver.ACTION_START_RECORDING);
        waitFor("recording", () -> app.settings.loggingActive);
        // the start left the stop button's broadcast on the widget
        assertNotNull(PendingIntent.getBroadcast(app, 0, new Intent(TaskIntentReceiver.ACTION_STOP_RECORDING).setClass(app, TaskIntentReceiver.class), PendingIntent.FLAG_NO_CREATE));
        fix(gps, 40.400, -3.700, 600);
        send(TaskIntentReceiver.ACTION_STOP_RECORDING);
        waitFor("stopped", () -> !app.settings.loggingActive);
        // the stop left continue and new segment on its buttons
        for (String action : new String[]{TaskIntentReceiver.ACTION_CONTINUE_RECORDING, TaskIntentReceiver.ACTION_NEW_SEGMENT}) {
            // Each button's pending intent must reach the receiver and start the service with the
            // same action.
            PendingIntent.getBroadcast(app, 0, new Intent(action).setClass(app, TaskIntentReceiver.class), PendingIntent.FLAG_NO_CREATE).send();
            ShadowLooper.idleMainLooper();
            assertEquals(action, shadowApp.getNextStartedService().getAction());
        }
    }

    @Test
    public void sunriseInAHalfHourZoneIsHalfAnHourLaterThanInTheWholeHourBefore() throws Exception {
        ShadowLocationManager gps = gpsOn();
        TimeZone zone = TimeZone.getDefault();
        LocalTime[] rise = new LocalTime[2];
        try {
            for (int i = 0; i < 2; i++) {
                // The first round uses a whole-hour offset, the second the same offset plus 30
                // minutes.
                TimeZone.setDefault(TimeZone.getTimeZone(i == 0 ? "GMT+05:00" : "GMT+05:30"));
                TrackLogger.getInstance().loadPreferences(); // the sun times are computed anew
                fix(gps, 28.6, 77.2, 200);
                // The sunrise cell's value must parse as a LocalTime.
                rise[i] = LocalTime.parse(app.prefsHelper.getCell(DashboardModel.DashboardFieldType.SALIDA_SOL).value);
            }
        } finally {
            // Restored even if an assert fails, so later tests see the original zone.
            TimeZone.setDefault(zone);
        }
        // The same sunrise instant must read 30 minutes later, within one minute.
        assertEquals(30, Duration.between(rise[0], rise[1]).toMinutes(), 1);
    }
}
