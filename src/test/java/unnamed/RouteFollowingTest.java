package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * A route loaded from a file and followed with GPS fixes from the location manager: next waypoint,
 * distance to it, the position along the route, and the off-route alarm.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteFollowingTest {

    private final Aplicacion app = Aplicacion.instance;
    private long time = 1_600_000_000_000L;
    private RouteNavigator navigator;

    private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(what, done.getAsBoolean());
    }

    private void fix(ShadowLocationManager gps, double lat, double lon) throws Exception {
        // the navigator takes one fix per 3 s of wall time: make this one the first
        Field last = navigator.positionListener.getClass().getDeclaredField("lastTime");
        last.setAccessible(true);
        last.setLong(navigator.positionListener, 0);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(5);
        l.setSpeed(2);
        l.setTime(time += 60_000);
        gps.simulateLocation(l);
        ShadowLooper.idleMainLooper();
    }

    /** Follows a route north along -3.7 with waypoints bridge (40.42) and hut (40.44); the fixes come from the returned GPS. */
    private ShadowLocationManager follow() throws Exception {
        Field logger = TrackLogger.class.getDeclaredField("instance");
        logger.setAccessible(true);
        logger.set(null, null); // singletons of an earlier test's application
        GpsLocationTracker.instance = null;
        RouteTracker.instance = null;
        PreferenceProfiles.getProfilePrefs(app.settings.currentProfile).edit().putBoolean("track_bandera", false).commit();
        File file = new File(app.getCacheDir(), "north.gpx");
        StringBuilder gpx = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><gpx version=\"1.1\" creator=\"t\" xmlns=\"http://www.topografix.com/GPX/1/1\">"
                + "<wpt lat=\"40.420\" lon=\"-3.700\"><name>bridge</name></wpt><wpt lat=\"40.440\" lon=\"-3.700\"><name>hut</name></wpt><rte>");
        for (int i = 0; i <= 8; i++) gpx.append("<rtept lat=\"").append(40.40 + i * 0.005).append("\" lon=\"-3.700\"/>");
        Files.write(file.toPath(), gpx.append("</rte></gpx>").toString().getBytes(StandardCharsets.UTF_8));
        Track route = TrackLoader.load(file.getPath(), null, "gpx", true);

        RouteTracker tracker = RouteTracker.getInstance();
        tracker.addRoutes(Collections.singletonList(route));
        tracker.startTracking();
        navigator = (RouteNavigator) tracker.navState;
        ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertEquals(0, TrackLogger.getInstance().startLogging(false, 3));
        return gps;
    }

    @Test
    public void fixesAlongTheRouteGiveNextWaypointDistanceAndOffRouteAlarm() throws Exception {
        ShadowLocationManager gps = follow();
        RouteTracker tracker = RouteTracker.getInstance();
        fix(gps, 40.405, -3.700);
        waitFor("position on the route", () -> tracker.currentIndex >= 0);
        assertEquals("bridge", navigator.nextWaypoint.name);
        // 1668 m along the route, shown in km
        waitFor("distance to the bridge", () -> ("1" + app.settings.decimalSeparator + "66").equals(navigator.distanceCell.value + navigator.distanceCell.decimals));
        fix(gps, 40.415, -3.700); // on the route point 556 m before it: shown in m
        waitFor("560 m to the bridge", () -> "560 m".equals(navigator.distanceCell.toString()));

        fix(gps, 40.428, -3.700); // past the bridge, nearest the seventh route point
        waitFor("next waypoint", () -> navigator.nextWaypoint.name.equals("hut"));
        waitFor("position along the route", () -> tracker.currentIndex == 6);

        fix(gps, 40.430, -3.698); // about 170 m east of the route
        waitFor("off-route alarm", () -> ShadowToast.getLatestToast() != null
                && app.getString(R.string.out_ruta).equals(((TextView) ShadowToast.getLatestToast().getView()).getText().toString()));
        tracker.stopNavigation();
    }

    @Test
    public void withOnlyTheWaypointAlarmOnComingNearAWaypointRaisesIt() throws Exception {
        ShadowLocationManager gps = follow();
        RouteTracker tracker = RouteTracker.getInstance();
        // the drawer's two toggles: route alarm off, waypoint alarm on
        tracker.disableDistanceAlarm();
        tracker.enableWptAlarm();
        fix(gps, 40.405, -3.700);
        waitFor("position on the route", () -> tracker.currentIndex >= 0);
        assertEquals(null, navigator.lastAlarmWaypoint);
        fix(gps, 40.4195, -3.700); // some 55 m before the bridge, inside its 80 m
        waitFor("waypoint alarm", () -> navigator.lastAlarmWaypoint != null);
        assertEquals("bridge", navigator.lastAlarmWaypoint.name);
        tracker.stopNavigation();
    }
}
