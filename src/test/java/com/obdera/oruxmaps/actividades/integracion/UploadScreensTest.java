/*
 * Tests that each upload screen, started as the track detail's upload menu starts it with a saved
 * track's id in the "track_id" extra, sends that track to its service. Each test starts a service
 * through its `start()` call, adds an account, writes the matching user and password into the
 * current preference profile, then drives the screen and polls the service's records. Background
 * work reaches the screen only through the main looper, so every wait goes through `await`, which
 * idles the looper between checks. After each test the services are stopped and the app's executor
 * is drained before the track database singleton is dropped.
 */
package com.obdera.oruxmaps.actividades.integracion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import standins.OnlineTestRunner;
import standins.ActivityLogService;
import standins.DifficultyIndexService;
import standins.MapSharingService;
import standins.OsmTraceService;
import standins.RouteSiteService;
import standins.RouteWikiService;
import standins.TrackSiteService;
import standins.TripSiteService;
import standins.TrainingLogService;
import standins.ServiceHost;
import unnamed.PreferenceProfiles;
import unnamed.Track;
import unnamed.TrackDatabase;
import unnamed.TrackPoint2;

/**
 * Job 1 of the online services (upload a track), each from its screen as the track detail's
 * upload menu starts it (the track's id in the intent), under the phone app, against the
 * stand-in services.
 */
@RunWith(OnlineTestRunner.class)
public class UploadScreensTest {

    /**
     * A GPX 1.1 document with the same three points, in coordinates and elevation, as the track
     * built by `savedTrack`.
     */
    public static final String GPX = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.1\" creator=\"test\">\n"
            + "<trk><name>Ridge walk</name><trkseg>\n"
            + "<trkpt lat=\"42.5000\" lon=\"1.5000\"><ele>1200</ele><time>2026-05-01T08:00:00Z</time></trkpt>\n"
            + "<trkpt lat=\"42.5050\" lon=\"1.5050\"><ele>1260</ele><time>2026-05-01T08:10:00Z</time></trkpt>\n"
            + "<trkpt lat=\"42.5100\" lon=\"1.5100\"><ele>1230</ele><time>2026-05-01T08:20:00Z</time></trkpt>\n"
            + "</trkseg></trk></gpx>\n";

    @After
    public void stopServices() throws InterruptedException {
        // The services are stopped before draining, so no request from this test is still answered
        // while the next test's app starts.
        ServiceHost.stop();
        // Dropping the database singleton here means the next test's `awaitAppStart` does not rely
        // on a reference left over from this test.
        settle();
    }

    /**
     * Waits until the app's background saves are done, then lets the track database go: it and
     * its files belong to this test's app.
     */
    public static void settle() throws InterruptedException {
        // The cast throws `ClassCastException` if the app's executor is not a
        // `ThreadPoolExecutor`.
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) Aplicacion.instance.getExecutor();
        // Both checks are needed: a task still in the queue is not counted as active.
        await(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        // Dropping the singleton only after the pool is idle keeps a pending save from writing
        // through a database whose files are about to go.
        TrackDatabase.instance = null;
    }

    /** The app's start (folders, settings, services) as the Application runs it. */
    @Before
    public void awaitAppStart() throws InterruptedException {
        // Screens read folders and settings that only exist once the application's start has
        // reached `INICIADA`.
        await(() -> Aplicacion.instance.getState() == Aplicacion.InitState.INICIADA);
        // one left by an earlier test would point into that test's deleted files
        TrackDatabase.instance = null;
    }

    /**
     * Time of the first point in milliseconds. The next two points lie 600000 ms (10 minutes) and
     * 1200000 ms after it.
     */
    static final long START = 1777622400000L;

    /** A track of three points saved in the app's database. */
    static long savedTrack() {
        // Built in memory and then saved, so each test has its own track id to pass in the intent.
        Track track = new Track();
        track.name = "Ridge walk";
        track.setDate(new java.util.Date(START));
        Track.Segment segment = track.ensureOpenSegment();
        long t = START;
        segment.appendPoint(new TrackPoint2(1.5, 42.5, 1200, t), false);
        segment.appendPoint(new TrackPoint2(1.505, 42.505, 1260, t + 600000), false);
        segment.appendPoint(new TrackPoint2(1.51, 42.51, 1230, t + 1200000), false);
        // The id `saveNew` returns is what `start` puts into "track_id".
        return track.saveNew();
    }

    /**
     * Takes alternating keys and values. For example, ("osm_user","ann","osm_pass","secret")
     * stores osm_user=ann at i=0 and osm_pass=secret at i=2. An odd count throws at `keyValues[i +
     * 1]`.
     */
    static void profile(String... keyValues) {
        // Writes into the current profile's preferences, which the screens read their accounts
        // from.
        android.content.SharedPreferences.Editor e = PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile).edit();
        for (int i = 0; i < keyValues.length; i += 2) e.putString(keyValues[i], keyValues[i + 1]);
        // `commit` writes synchronously, so the values are in place before the screen is created.
        e.commit();
    }

    static <A extends Activity> A start(Class<A> screen, long trackId) {
        Intent intent = new Intent(Aplicacion.instance, screen).putExtra("track_id", trackId);
        // `setup()` takes the activity through create, start and resume, so work the screen begins
        // at startup is already running when this returns.
        ActivityController<A> c = Robolectric.buildActivity(screen, intent).setup();
        return c.get();
    }

    /**
     * Polls at most 3000 times with a 10 ms sleep, so it gives up after roughly 30 s plus the time
     * spent idling. Each round first runs the main looper's pending messages, which is where
     * background results reach the screen.
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // A last idle and check, so a condition met in the final round still passes. On failure
        // the message carries the last toast, which usually names the error.
        ShadowLooper.idleMainLooper();
        assertTrue("timed out; last toast: " + lastToast(), done.getAsBoolean());
    }

    @Test
    public void osmScreenUploadsTheTrackGzipped() throws Exception {
        // Each test follows the same pattern: start the service, add an account, then copy the
        // same credentials into the profile keys the screen reads.
        OsmTraceService service = new OsmTraceService().start();
        service.accounts.add("ann", "secret");
        profile("osm_user", "ann", "osm_pass", "secret");
        ActivityOsm2 screen = start(ActivityOsm2.class, savedTrack());
        // The upload button is only clicked once the screen has loaded the track into `trip`.
        await(() -> screen.trip != null);
        ((EditText) screen.findViewById(R.id.Et_historia)).setText("Morning walk");
        screen.findViewById(R.id.Bt_uploadGPX).performClick();
        // The service stores what it received. The check looks for 42.505, the second point's
        // latitude.
        await(() -> service.traces.size() == 1);
        assertTrue(new String(service.traces.get(0).gpx, StandardCharsets.UTF_8).contains("42.505"));
        assertEquals("Morning walk", service.traces.get(0).description);
    }

    /** The text of the last toast (the app's toasts carry their own message view). */
    public static String lastToast() {
        // Returns null when no toast has been shown. The cast fails if the toast's view is not a
        // `TextView`.
        android.widget.Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : String.valueOf(((android.widget.TextView) toast.getView()).getText());
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void trackSiteScreenUploadsWithTheDefaultType() throws Exception {
        TrackSiteService service = new TrackSiteService().start();
        service.addUser("ann", "secret");
        profile("gpsies_user", "ann", "gpsies_pass", "secret");
        ActivityGpsies screen = start(ActivityGpsies.class, savedTrack());
        // The name field is checked after the track has loaded, and it holds the track's name.
        await(() -> screen.trip != null);
        assertEquals("Ridge walk", ((EditText) screen.findViewById(R.id.Et_nombreGPX)).getText().toString());
        screen.findViewById(R.id.Bt_uploadGPX).performClick();
        await(() -> service.tracks.size() == 1);
        assertEquals("Ridge walk", service.tracks.get(0).title);
        // No type was chosen on the screen, so the list holds only the screen's default.
        assertEquals(java.util.Collections.singletonList("walking"), service.tracks.get(0).trackTypes);
    }

    @Test
    public void mapSharingScreenWantsThreeTags() throws Exception {
        MapSharingService service = new MapSharingService("YOUR_API_USER", "YOUR_API_SECRET").start();
        service.accounts.add("ann", "secret");
        profile("ikimap_user", "ann", "ikimap_pass", "secret");
        ActivityIkimap screen = start(ActivityIkimap.class, savedTrack());
        // This screen's readiness shows as a remote trip id rather than a loaded `trip`.
        await(() -> screen.remoteTripId != null);
        type(screen, R.id.Et_nombreGPX, "Ridge walk");
        type(screen, R.id.Et_tags, "ridge,walk");
        screen.findViewById(R.id.Bt_uploadGPX).performClick();
        // One idle is enough here: the refusal of two tags is expected as a toast without any wait
        // for the service.
        ShadowLooper.idleMainLooper();
        assertEquals(screen.getString(R.string.error_falta_tags), lastToast());
        type(screen, R.id.Et_tags, "ridge,walk,pyrenees");
        screen.findViewById(R.id.Bt_uploadGPX).performClick();
        // With three tags the upload goes through, and success is read from the screen's own
        // toast.
        await(() -> screen.getString(R.string.trip_cargado_ok).equals(lastToast()));
        assertEquals(1, service.maps.size());
    }

    @Test
    public void activityLogScreenUploadsTheTrace() throws Exception {
        ActivityLogService service = new ActivityLogService().start();
        service.accounts.add("ann", "secret");
        profile("mapmytracks_user", "ann", "mapmytracks_pass", "secret");
        ActivityMapMyTracks screen = start(ActivityMapMyTracks.class, savedTrack());
        await(() -> screen.trip != null);
        type(screen, R.id.Et_nombreGPX, "Ridge walk");
        screen.findViewById(R.id.Bt_uploadGPX).performClick();
        // The service record and the success toast come at different times, so both are awaited.
        await(() -> service.activities.size() == 1);
        await(() -> screen.getString(R.string.trip_cargado_ok).equals(lastToast()));
    }

    @Test
    public void routeSiteScreenLogsInSavesAndUploads() throws Exception {
        RouteSiteService service = new RouteSiteService().start();
        service.accounts.add("ann", "secret");
        profile("openxplora_user", "ann", "openxplora_pass", "secret");
        ActivityOpenxplora screen = start(ActivityOpenxplora.class, savedTrack());
        // This screen logs in on start. Clicking before the session cookie is set would upload
        // without a session.
        await(() -> screen.uploader.sessionCookie != null);
        screen.findViewById(R.id.Bt_uploadGPX).performClick();
        // After a successful upload the screen closes itself, and the toast is read afterwards.
        await(screen::isFinishing);
        assertEquals(screen.getString(R.string.trip_cargado_ok), lastToast());
        assertEquals(1, service.tracks.size());
    }

    @Test
    public void routeWikiScreenUploadsAtOnce() throws Exception {
        RouteWikiService service = new RouteWikiService("YOUR_API_KEY").start();
        service.accounts.add("ann", "secret");
        profile("wikirutas_user", "ann", "wikirutas_pass", "secret");
        // No click: starting the screen alone makes the upload.
        start(ActivityWikiRutas.class, savedTrack());
        await(() -> service.tracks.size() == 1);
    }

    @Test
    public void trainingLogScreenLogsInAndUploads_refusedLoginCloses() throws Exception {
        TrainingLogService service = new TrainingLogService().start();
        service.accounts.add("ann", "secret");
        // Holds two accounts in one profile. The velohero one is right, while the
        // trainingstagebuch password is deliberately wrong.
        profile("velohero_user", "ann", "velohero_pass", "secret", "trainingstagebuch_user", "ann", "trainingstagebuch_pass", "wrong");
        long id = savedTrack();
        // Built directly instead of through `start`, because the extra `velohero` flag must go
        // into the intent.
        Intent intent = new Intent(Aplicacion.instance, ActivityTrainingstagebuch.class).putExtra("track_id", id).putExtra("velohero", true);
        Robolectric.buildActivity(ActivityTrainingstagebuch.class, intent).setup();
        await(() -> service.uploads.size() == 1);
        // Without the flag the screen uses the trainingstagebuch account, whose login is refused.
        // The screen closes, and the upload count stays at 1.
        ActivityTrainingstagebuch refused = start(ActivityTrainingstagebuch.class, id);
        await(refused::isFinishing);
        assertEquals(1, service.uploads.size());
    }

    @Test
    public void difficultyIndexScreenSavesItsDataOnTheTrack() throws Exception {
        // No account is set up: this screen's service needs only the API key given here.
        DifficultyIndexService service = new DifficultyIndexService("YOUR_API_KEY").start();
        long id = savedTrack();
        ActivityIbpIndex screen = start(ActivityIbpIndex.class, id);
        // The screen runs the analysis on its own and finishes with `RESULT_OK`.
        await(screen::isFinishing);
        assertEquals(1, service.analysed.size());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void tripSiteScreenCreatesTheTripWithItsTrack() throws Exception {
        TripSiteService service = new TripSiteService("YOUR_API_KEY", "YOUR_API_SECRET").start();
        service.addUser("ann", "secret");
        profile("everytrail_user", "ann", "everytrail_pass", "secret");
        ActivityEveryTrail screen = start(ActivityEveryTrail.class, savedTrack());
        // the activity types come first; then the upload button is let go
        await(() -> screen.gpxTypes != null);
        type(screen, R.id.Et_nombreGPX, "Ridge walk");
        screen.findViewById(R.id.Bt_uploadGPX).performClick();
        // The trip record appears before its GPX is attached, so both parts are awaited.
        await(() -> service.trips.size() == 1 && service.trips.get(0).gpx != null);
        assertEquals("Ridge walk", service.trips.get(0).title);
    }
}
