/*
 * Runs the app's live-position senders and its AIS reader against local services and sockets. Each
 * test writes credentials or addresses into the current profile's preferences and starts the
 * shared TrackLogger. It feeds fixes through fix() and starts a sender through app.services or the
 * map's drawer. It then advances the main looper or the sender's worker looper so timed sends
 * happen, and waits with await() until the receiver has recorded them. @Before waits for the app's
 * start and resets the recorder. @After stops the ServiceHost and clears the singletons the tests
 * touch, so the next test builds its own.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.location.Location;
import android.support.v7.app.AlertDialog;
import android.widget.ExpandableListView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.actividades.ActivityMap2;
import com.obdera.oruxmaps.actividades.ActivityMap2Test;
import com.obdera.oruxmaps.servicios.OkMapLiveTrackingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import standins.ActivityLogService;
import standins.OnlineTestRunner;
import standins.GpsGateService;
import standins.ServiceHost;
import standins.TrackSiteService;

/**
 * Live tracking to the MapMyTracks stand-in and the AIS feed from a local TCP source, each started
 * through the app's ServiceManager as the map's drawer does, or from the map itself, after the phone
 * app's start.
 */
@RunWith(OnlineTestRunner.class)
public class LiveFeedsTest {

    /**
     * Set before each test from Aplicacion.instance; every test reads settings, services and
     * toasts through this one app.
     */
    private Aplicacion app;

    @Before
    public void awaitAppStart() throws Exception {
        app = Aplicacion.instance;
        // The app must be fully started; await gives it up to about 30 s while running the main
        // looper's tasks.
        await(() -> app.getState() == Aplicacion.InitState.INICIADA);
        // one left by an earlier test would point into that test's deleted files
        FreshRecorder.reset();
    }

    @After
    public void stopServices() throws Exception {
        ServiceHost.stop();
        // the app's singletons belong to this test's app (its files go with it)
        com.obdera.oruxmaps.actividades.integracion.UploadScreensTest.settle();
        // The recorder, its GPS and its database are dropped after each test as well as before, so
        // none outlives the app it was made for.
        FreshRecorder.reset();
        // Each of these static fields goes back to null, as the tests do before calling
        // getInstance, so the next test does not reuse an object made for this test's app.
        LiveTrackingController.instance = null;
        AisLayer.instance = null;
        NmeaTracker.instance = null;
        GpsiesTrackingService.instance = null;
        GpsGateTrackingService.instance = null;
        OkMapLiveTrackingService.instance = null;
    }

    /**
     * Polls up to 3000 times, each time running the main looper's pending tasks and then sleeping
     * 10 ms: about 30 s at most. It works both for conditions set by other threads, such as socket
     * readers, and for conditions set by main-looper tasks.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // Checked once more after the loop, so a condition that never held fails here with "timed
        // out".
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Static, so it keeps counting across every test of the class; each fix() call uses it once.
     */
    private static int minute;

    static void fix(TrackLogger recorder, double lat, double lon) {
        Location fix = new Location("gps");
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAltitude(1200);
        fix.setSpeed(2f);
        fix.setAccuracy(5f);
        // Times run from a fixed base in one-minute steps: the class's first fix gets the base,
        // the next base + 60000 ms, and so on.
        fix.setTime(1777622400000L + 60000L * minute++);
        Track.Segment segment = recorder.getTrackSessionInstance().getLastSegment();
        // Size before the first try; the loop ends as soon as the segment grows, or after 20 tries
        // with no error raised.
        int before = segment.size();
        // the recorder drops a fix while another thread reads the segment: the GPS gives it again
        for (int i = 0; i < 20 && segment.size() == before; i++) {
            // Every retry passes the same Location object, so its time stays the same between
            // tries.
            recorder.onGpsLocation(fix);
        }
    }

    /**
     * Gives null before any toast has been shown, which is why the await at 531 checks for null
     * first.
     */
    private static String lastToast() {
        android.widget.Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : String.valueOf(((android.widget.TextView) toast.getView()).getText());
    }

    @Test
    public void liveTrackingSendsTheNewFixesAndStops_refusedLoginIsReported() throws Exception {
        // The service keeps what it receives in lists (accounts, activities, livePoints, stopped)
        // that the asserts below read.
        ActivityLogService service = new ActivityLogService().start();
        service.accounts.add("ann", "secret");
        PreferenceProfiles.getProfilePrefs(app.settings.currentProfile).edit()
                .putString("mapmytracks_user", "ann").putString("mapmytracks_pass", "secret").commit();
        // one controller per app: the one an earlier test's app made goes
        LiveTrackingController.instance = null;
        // Registered with the service manager; start, get and stop below then reach it by
        // LoggerConstants.Kind.LIVETRACKING.
        app.services.register(LiveTrackingController.getInstance());
        TrackLogger recorder = TrackLogger.getInstance();
        recorder.startLogging(false, 0);
        // This fix comes before live tracking starts and is not sent: the first batch checked
        // below begins at 42.501.
        fix(recorder, 42.5, 1.5);
        assertTrue(app.services.start(LoggerConstants.Kind.LIVETRACKING, "public", "walking"));
        fix(recorder, 42.501, 1.501);
        fix(recorder, 42.502, 1.502);
        // the controller sends every 20 s
        ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.SECONDS);
        await(() -> service.livePoints.size() == 1);
        assertEquals("walking", service.activities.get(0).field("activity"));
        // Points are separated by spaces, four tokens each, so a batch of 8 tokens gives 8 / 4 = 2
        // points: the two fixes made after the start.
        assertEquals(2, service.livePoints.get(0).trim().split(" ").length / 4);
        String[] first = service.livePoints.get(0).trim().split(" ");
        assertEquals(42.501, Double.parseDouble(first[0]), 1e-6);
        assertEquals(1.501, Double.parseDouble(first[1]), 1e-6);
        LiveTrackingController live = (LiveTrackingController) app.services.get(LoggerConstants.Kind.LIVETRACKING);
        // trackId reaches 1 only once the service has answered; the fix after it is still pending
        // when tracking stops.
        await(() -> live.trackId == 1);
        fix(recorder, 42.503, 1.503);
        app.services.stop(LoggerConstants.Kind.LIVETRACKING);
        // Stopping sends the pending 42.503 fix without another 20 s of looper time, then the stop
        // itself: two batches and one stop in all.
        await(() -> service.stopped.size() == 1 && service.livePoints.size() == 2);
        assertEquals(42.503, Double.parseDouble(service.livePoints.get(1).split(" ")[0]), 1e-6);

        PreferenceProfiles.getProfilePrefs(app.settings.currentProfile).edit().putString("mapmytracks_pass", "wrong").commit();
        // The result of start is not checked here, because the wrong password only shows up when
        // the sender reaches the service.
        app.services.start(LoggerConstants.Kind.LIVETRACKING, "public", "walking");
        fix(recorder, 42.504, 1.504);
        // the app spaces its toasts by the wall clock: the report is let go at once
        app.lastToastTime = 0;
        // This advance makes the controller send; the refused login comes back as a toast with the
        // error prefix the await looks for.
        ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.SECONDS);
        await(() -> lastToast() != null && lastToast().startsWith("MapMyTracks error"));
        app.services.stop(LoggerConstants.Kind.LIVETRACKING);
        recorder.stopLogging(1, null);
        // Only the first, accepted session created an activity; the refused login added none.
        assertEquals(1, service.activities.size());
    }

    @Test
    public void trackSiteLiveTrackingSendsTheLastFix_wrongPinSendsNothing() throws Exception {
        TrackSiteService site = new TrackSiteService().start();
        site.addLivePin("ann", "1234");
        PreferenceProfiles.getProfilePrefs(app.settings.currentProfile).edit()
                .putString("gpsies_user", "ann").putString("gpsies_pin", "1234").commit();
        // The sender made for an earlier test's app is dropped before getInstance makes this
        // test's one.
        GpsiesTrackingService.instance = null;
        app.services.register(GpsiesTrackingService.getInstance());
        TrackLogger recorder = TrackLogger.getInstance();
        recorder.startLogging(false, 0);
        fix(recorder, 42.5, 1.5);
        assertTrue(app.services.start(LoggerConstants.Kind.GPSIESTRACKING));
        GpsiesTrackingService live = (GpsiesTrackingService) app.services.get(LoggerConstants.Kind.GPSIESTRACKING);
        // the sender looks at the last fix once a minute
        shadowOf(live.workerThread.getLooper()).idleFor(60, java.util.concurrent.TimeUnit.SECONDS);
        await(() -> site.livePositions.size() == 1);
        // Latitude and longitude go out with five decimals: 42.5 becomes "42.50000".
        assertEquals("42.50000", site.livePositions.get(0)[1]);
        assertEquals("1.50000", site.livePositions.get(0)[2]);
        app.services.stop(LoggerConstants.Kind.GPSIESTRACKING);

        // A pin the site was not given; the next send is refused, and the site records the refusal
        // rather than a position.
        PreferenceProfiles.getProfilePrefs(app.settings.currentProfile).edit().putString("gpsies_pin", "9999").commit();
        app.services.start(LoggerConstants.Kind.GPSIESTRACKING);
        fix(recorder, 42.51, 1.51);
        shadowOf(live.workerThread.getLooper()).idleFor(60, java.util.concurrent.TimeUnit.SECONDS);
        await(() -> site.refusedLive.size() == 1);
        app.services.stop(LoggerConstants.Kind.GPSIESTRACKING);
        recorder.stopLogging(1, null);
        // Still one position: nothing from the refused session was stored.
        assertEquals(1, site.livePositions.size());
    }

    @Test
    public void gpsGateGetsTheFixesOfItsDevice_anUnknownDeviceIsRefused() throws Exception {
        GpsGateService gate = new GpsGateService().start();
        gate.addDevice("356938035643809");
        PreferenceProfiles.getProfilePrefs(app.settings.currentProfile).edit()
                .putString("gpsgate_url", "http://gpsgate.example/GpsGate/").putString("gpsgate_imei", "356938035643809").commit();
        GpsGateTrackingService.instance = null;
        app.services.register(GpsGateTrackingService.getInstance());
        TrackLogger recorder = TrackLogger.getInstance();
        recorder.startLogging(false, 0);
        fix(recorder, 42.5, 1.5);
        assertTrue(app.services.start(LoggerConstants.Kind.GPSGATETRACKING));
        GpsGateTrackingService live = (GpsGateTrackingService) app.services.get(LoggerConstants.Kind.GPSGATETRACKING);
        shadowOf(live.workerThread.getLooper()).idleFor(60, java.util.concurrent.TimeUnit.SECONDS);
        await(() -> gate.positions.size() == 1);
        // Degrees and decimal minutes with a hemisphere letter: 42.5 is 42° 30.00000', giving
        // "4230.00000N", and 1.5 gives "00130.00000E" with three-digit degrees.
        assertEquals("4230.00000N", gate.positions.get(0)[1]);
        assertEquals("00130.00000E", gate.positions.get(0)[2]);
        app.services.stop(LoggerConstants.Kind.GPSGATETRACKING);

        // An identifier the gate does not know, so its report ends up in gate.refused.
        PreferenceProfiles.getProfilePrefs(app.settings.currentProfile).edit().putString("gpsgate_imei", "1").commit();
        app.services.start(LoggerConstants.Kind.GPSGATETRACKING);
        fix(recorder, 42.51, 1.51);
        shadowOf(live.workerThread.getLooper()).idleFor(60, java.util.concurrent.TimeUnit.SECONDS);
        await(() -> gate.refused.size() == 1);
        app.services.stop(LoggerConstants.Kind.GPSGATETRACKING);
        recorder.stopLogging(1, null);
        // The refused session added no position.
        assertEquals(1, gate.positions.size());
    }

    @Test
    public void okMapSenderSendsTheLastFixToItsHostAndPort() throws Exception {
        // Port 0 lets the system pick a free port, with a backlog of one, on the loopback address;
        // that port goes into the preferences below.
        try (ServerSocket receiver = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            PreferenceProfiles.getProfilePrefs(app.settings.currentProfile).edit()
                    .putString("okmap_url", "127.0.0.1").putString("okmap_puerto", String.valueOf(receiver.getLocalPort())).commit();
            OkMapLiveTrackingService.instance = null;
            TrackLogger recorder = TrackLogger.getInstance();
            recorder.startLogging(false, 0);
            fix(recorder, 42.5, 1.5);
            // Unlike the other senders, this one is not registered first; start on its Kind
            // returns true, and get then gives the running sender.
            assertTrue(app.services.start(LoggerConstants.Kind.OKMAPTRACKING));
            // The setting follows the sender: true after start, false after stop, as checked at
            // 620.
            assertTrue(app.settings.okMapTrackingActive);
            OkMapLiveTrackingService okmap = (OkMapLiveTrackingService) app.services.get(LoggerConstants.Kind.OKMAPTRACKING);
            // the sender looks at the last fix once a minute
            shadowOf(okmap.workerThread.getLooper()).idleFor(60, java.util.concurrent.TimeUnit.SECONDS);
            // accept returns once the sender connects, which the 60 s advance above sets off.
            try (Socket line = receiver.accept()) {
                String[] fields = new BufferedReader(new InputStreamReader(line.getInputStream(), StandardCharsets.US_ASCII)).readLine().split(";");
                // lon;lat;alt in degrees times 1e7 and metres, then the UTC time
                assertEquals("15000000", fields[1]);
                // Field 1 is 1.5 × 10^7 = 15000000 and field 2 is 42.5 × 10^7 = 425000000.
                assertEquals("425000000", fields[2]);
                assertEquals("1200", fields[3]);
            } finally {
                // Stops the sender and the recording even if an assert above fails, before the
                // receiver socket closes.
                app.services.stop(LoggerConstants.Kind.OKMAPTRACKING);
                recorder.stopLogging(1, null);
            }
            assertTrue(!app.settings.okMapTrackingActive);
        }
    }

    /** The main map as the launcher starts it, the app installed yesterday by a registered user. */
    private static ActivityMap2 openMap() throws Exception {
        ActivityMap2Test.installed(1);
        return ActivityMap2Test.start(ActivityMap2Test.launcher());
    }

    /** Taps the row of the given id in the map drawer's live-tracking section, opened first; false if it has no such row. */
    private static boolean tapLiveRow(ActivityMap2 map, int id) {
        ExpandableListView list = map.drawerController.listView;
        // Walks the drawer's groups in order and looks only at the live-tracking group.
        for (int g = 0; g < map.drawerController.groups.groups.size(); g++) {
            NavDrawer.NavGroup group = map.drawerController.groups.groups.get(g);
            if (group.id != R.id.nav_live) continue;
            // Clicking a group row toggles it, so it is clicked only when collapsed; a child of a
            // collapsed group has no row in the flat list to click.
            if (!list.isGroupExpanded(g)) list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g)), g);
            for (int c = 0; c < group.children.size(); c++) {
                // The child's click result is returned at the first child with the id.
                if (group.children.get(c).id == id) return list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), c);
            }
        }
        // Reached when no group has the id nav_live or that group has no child with the given id.
        return false;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theLiveServicesSetUpInTheSettingsStartFromTheMapsDrawer() throws Exception {
        ActivityLogService mmt = new ActivityLogService().start();
        mmt.accounts.add("ann", "secret");
        TrackSiteService site = new TrackSiteService().start();
        site.addLivePin("ann", "1234");
        GpsGateService gate = new GpsGateService().start();
        gate.addDevice("356938035643809");
        try (ServerSocket okmap = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // All four senders are set up at once, with the two _on flags set as well; the menu
            // check below expects all four items visible.
            PreferenceProfiles.getProfilePrefs(app.settings.currentProfile).edit()
                    .putString("mapmytracks_user", "ann").putString("mapmytracks_pass", "secret")
                    .putString("gpsies_user", "ann").putString("gpsies_pin", "1234")
                    .putBoolean("gpsgate_on", true).putString("gpsgate_url", "http://gpsgate.example/GpsGate/").putString("gpsgate_imei", "356938035643809")
                    .putBoolean("okmap_on", true).putString("okmap_url", "127.0.0.1").putString("okmap_puerto", String.valueOf(okmap.getLocalPort())).commit();
            // Loaded before the map opens, so the settings it reads hold the values just
            // committed.
            PreferenceProfiles.loadAllPreferences();
            ActivityMap2 map = openMap();
            TrackLogger recorder = TrackLogger.getInstance();
            recorder.startLogging(false, 0);
            fix(recorder, 42.5, 1.5);
            // the map's menu offers the four as well
            android.view.Menu menu = shadowOf(map).getOptionsMenu();
            // Called directly so the items' visibility reflects the current settings before it is
            // checked.
            map.onPrepareOptionsMenu(menu);
            for (int id : new int[] {R.id.nav_mmt, R.id.nav_gpsies_live, R.id.nav_gpsgate, R.id.nav_okmap}) assertTrue(menu.findItem(id).isVisible());
            assertTrue(tapLiveRow(map, R.id.nav_mmt));
            ShadowLooper.idleMainLooper();
            // MapMyTracks asks first how the track is shared
            LayoutDialogFragment ask = (LayoutDialogFragment) map.getSupportFragmentManager().findFragmentByTag("mmt");
            ((AlertDialog) ask.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertTrue(tapLiveRow(map, R.id.nav_gpsies_live));
            assertTrue(tapLiveRow(map, R.id.nav_gpsgate));
            assertTrue(tapLiveRow(map, R.id.nav_okmap));
            // Made after all four have started, so each has a new fix to send; its longitude 1.5
            // is what the socket check below reads.
            fix(recorder, 42.501, 1.5);
            // MapMyTracks sends every 20 s
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.SECONDS);
            await(() -> mmt.livePoints.size() == 1);
            // Kept in an array so the same three are advanced below and stopped in the finally
            // block.
            LoggerConstants.Kind[] senders = {LoggerConstants.Kind.GPSIESTRACKING, LoggerConstants.Kind.GPSGATETRACKING, LoggerConstants.Kind.OKMAPTRACKING};
            // Each is cast to LiveTrackOverlay to reach its worker thread, whatever its own class.
            for (LoggerConstants.Kind kind : senders) {
                // the senders look at the last fix once a minute
                shadowOf(((LiveTrackOverlay) app.services.get(kind)).workerThread.getLooper()).idleFor(60, java.util.concurrent.TimeUnit.SECONDS);
            }
            await(() -> site.livePositions.size() == 1 && gate.positions.size() == 1);
            try (Socket line = okmap.accept()) {
                // Field 1 is the longitude: 1.5 × 10^7 = 15000000.
                assertEquals("15000000", new BufferedReader(new InputStreamReader(line.getInputStream(), StandardCharsets.US_ASCII)).readLine().split(";")[1]);
            } finally {
                // Stops all four senders and the recording even if a wait or assert above fails.
                app.services.stop(LoggerConstants.Kind.LIVETRACKING);
                for (LoggerConstants.Kind kind : senders) app.services.stop(kind);
                recorder.stopLogging(1, null);
            }
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void liveTrackingMarksTheLastSentPointOnTheMap_onAnotherMapToo() throws Exception {
        ActivityLogService mmt = new ActivityLogService().start();
        mmt.accounts.add("ann", "secret");
        PreferenceProfiles.getProfilePrefs(app.settings.currentProfile).edit()
                .putString("mapmytracks_user", "ann").putString("mapmytracks_pass", "secret").commit();
        PreferenceProfiles.loadAllPreferences();
        ActivityMap2 map = openMap();
        ActivityMap2Test.pickBlueMap(map);
        // Centres the view at 40.4, -3.7, the point the later fix at 720 moves the GPS mark to.
        map.getMapController().centerOn(40.4, -3.7);
        TrackLogger recorder = TrackLogger.getInstance();
        recorder.startLogging(false, 0);
        // A fix a little west of the centre, made before live tracking starts.
        fix(recorder, 40.4, -3.705);
        assertTrue(tapLiveRow(map, R.id.nav_mmt));
        ShadowLooper.idleMainLooper();
        LayoutDialogFragment ask = (LayoutDialogFragment) map.getSupportFragmentManager().findFragmentByTag("mmt");
        ((AlertDialog) ask.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Made after the start, 0.01° north of the centre; the 20 s advance below sends this
        // point.
        fix(recorder, 40.41, -3.7);
        ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.SECONDS);
        LiveTrackingController live = (LiveTrackingController) app.services.get(LoggerConstants.Kind.LIVETRACKING);
        // Waits until the service has answered, so the sent point is known before the picture is
        // checked.
        await(() -> live.trackId == 1);
        fix(recorder, 40.4, -3.7); // the GPS mark goes to the view's centre; this point is not sent yet
        // the sent point's mark, about 38 pixels north of the centre (beside the track's line)
        ActivityMap2Test.awaitPicture(map, 40, 0, 10, -38);
        // another map of the same place, picked from the map list
        ActivityMap2Test.blueMap(new java.io.File(app.settings.dirCalibration, "ridge2.mbtiles"));
        app.mapManager.initialize(true, new MapRepository.ScanResult2());
        // Passed as a pick from the map list, with the chosen map's timestamp under "mapaId".
        map.onActivityResult(2, 99, new android.content.Intent().putExtra("mapaId", app.mapManager.findMapByName("ridge2").getTimestamp()));
        // The same mark is expected after the map changes, so the last sent point stays marked on
        // the new map.
        ActivityMap2Test.awaitPicture(map, 40, 0, 10, -38);
        app.services.stop(LoggerConstants.Kind.LIVETRACKING);
        recorder.stopLogging(1, null);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aisShipsFromATcpSourceShowWithNameAndCourse_bluetoothOff() throws Exception {
        try (ServerSocket source = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            PreferenceProfiles.getProfilePrefs(app.settings.currentProfile).edit().putBoolean("ais_on", true)
                    .putString("nmea_source", "IP").putString("ais_ip", "127.0.0.1:" + source.getLocalPort()).commit();
            PreferenceProfiles.loadAllPreferences();
            // Bluetooth is off, yet the IP source still has to deliver.
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
            // one layer and NMEA reader per app: those an earlier test's app made go
            AisLayer.instance = null;
            NmeaTracker.instance = null;
            ActivityMap2 map = openMap();
            // The menu item starts the AIS service; get then returns its layer.
            shadowOf(map).clickMenuItem(R.id.nav_ais);
            AisLayer ais = (AisLayer) app.services.get(LoggerConstants.Kind.AIS);
            // accept gives up with a SocketTimeoutException after 30 s instead of blocking the
            // test forever.
            source.setSoTimeout(30000);
            try (Socket feed = source.accept()) {
                OutputStream out = feed.getOutputStream();
                // Written in one go as ASCII, so the reader has to split the lines at their CR LF
                // ends.
                out.write(("!AIVDM,2,1,1,A,55?MbV02;H;s<HtKR20EHE:0@T4@Dn2222222216L961O5Gf0NSQEp6ClRp8,0*1C\r\n"
                        + "!AIVDM,2,2,1,A,88888888880,2*25\r\n"
                        + "!AIVDM,1,1,,B,15?MbV002AreNuPG>l@3Jjht0000,0*32\r\n"
                        + "!AIVDM,1,1,,A,15RTgt0PAso;90TKcjM8h6g208CQ,0*4A\r\n"
                        + "!AIVDM,1,1,,A,15RTgt0PAso;90TKcjM8h6g208CQ,0*00\r\n").getBytes(StandardCharsets.US_ASCII));
                out.flush();
                // Waits until the layer holds two vessels; the asserts below look them up by the
                // numbers it keys them by.
                await(() -> ais.vessels.size() == 2);
                AisLayer.Vessel ever = ais.vessels.get(351759000);
                assertEquals("EVER DIADEM", ever.fix.vesselName);
                assertEquals("3FOF8", ever.fix.callSign);
                assertEquals(87.5, ever.fix.getCog(), 0.01);
                assertEquals(40.6, ever.latitude, 1e-4);
                AisLayer.Vessel other = ais.vessels.get(371798000);
                assertEquals(224.0, other.fix.getCog(), 0.01);
                assertEquals(-123.395383, other.longitude, 1e-4);
            } finally {
                // Stops the AIS service even if a wait or assert above fails.
                app.services.stop(LoggerConstants.Kind.AIS);
            }
        }
    }

    @Test
    public void anAisTcpSourceThatHangsUpEndsItsReader() throws Exception {
        try (ServerSocket source = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            PreferenceProfiles.getProfilePrefs(app.settings.currentProfile).edit().putBoolean("ais_on", true)
                    .putString("nmea_source", "IP").putString("ais_ip", "127.0.0.1:" + source.getLocalPort()).commit();
            PreferenceProfiles.loadAllPreferences();
            AisLayer.instance = null;
            NmeaTracker.instance = null;
            // Started without a map or menu; starting the AIS Kind is enough to open the
            // connection accepted below.
            assertTrue(app.services.start(LoggerConstants.Kind.AIS));
            source.setSoTimeout(30000);
            StoppableThread reader;
            try (Socket feed = source.accept()) {
                // The reader thread is taken while the connection is still open, before the
                // hang-up can end it.
                reader = NmeaTracker.getInstance().tcpThread;
                feed.getOutputStream().write("!AIVDM,1,1,,B,15?MbV002AreNuPG>l@3Jjht0000,0*32\r\n".getBytes(StandardCharsets.US_ASCII));
            }
            try {
                // Closing the socket at the end of the try above hangs up; the thread then has to
                // end by itself within await's 30 s.
                await(() -> !reader.isAlive());
            } finally {
                // Stops the AIS service whether or not the reader ended.
                app.services.stop(LoggerConstants.Kind.AIS);
            }
        }
    }

    @Test
    public void aisClassBReportWestOfGreenwichKeepsItsSign() throws Exception {
        // an extended class B report (type 19) at 40.40 N, 3.70 W
        AisParser.AisMessage fix = new AisParser().parseSentence(
                "!AIVDM,1,1,,B,C3EgJ>P0=7si0@5iop1;0t?0V2HBL2V0000000000000BPP2112P,0*65");
        assertEquals(40.40, fix.getLatitude(), 1e-4);
        // Negative, so the west longitude keeps its sign through parsing.
        assertEquals(-3.70, fix.getLongitude(), 1e-4);
    }
}
