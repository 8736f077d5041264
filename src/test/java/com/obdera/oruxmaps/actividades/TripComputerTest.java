package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import org.achartengine.GraphicalView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Date;

import unnamed.FreshRecorder;
import unnamed.RouteTracker;
import unnamed.Track;
import unnamed.LineRenderer;
import unnamed.NavigationTracker;
import unnamed.TrackLogger;
import unnamed.Waypoint3;

/**
 * The trip computer: recording starts and stops from its bar, the recorded fixes draw the chart
 * page, and each of its six pages opens; the route's waypoint list shows the waypoint picked on the map
 * and navigates to it.
 */
@RunWith(RobolectricTestRunner.class)
public class TripComputerTest {

    @Test
    public void recordsFromItsBarAndItsPagesShowTheTrack() throws Exception {
        Aplicacion app = MapScreens.started();
        FreshRecorder.reset();
        LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivityTripComputer2Frags computer = Robolectric.buildActivity(ActivityTripComputer2Frags.class,
                new Intent(app, ActivityTripComputer2Frags.class)).setup().get();
        ShadowLooper.idleMainLooper();

        shadowOf(computer).clickMenuItem(1);
        assertTrue(app.settings.loggingActive);

        // the chart page, then a walk north: 0.001° (111 m) a minute, climbing
        select(computer, 1);
        LinearLayout charts = computer.getSupportFragmentManager().findFragmentByTag("TC-2").getView().findViewById(R.id.llo_main);
        long t = System.currentTimeMillis();
        for (int i = 0; i < 4; i++) {
            MapScreens.awaitSaves();
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(40.4 + i * 0.001);
            fix.setLongitude(-3.7);
            fix.setAltitude(600 + 10 * i);
            fix.setSpeed(1.85f);
            fix.setAccuracy(5);
            fix.setTime(t + 60000L * i);
            shadowOf(gps).simulateLocation(fix);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(TrackLogger.getTrackSessionInstance().getLastSegment().points.size() >= 2);
        // its distance axis in km: the walk's 333 m end at 0.33
        double[] km = ((LineRenderer) ((GraphicalView) charts.getChildAt(0)).getChart()).xValues;
        assertEquals(0.333, km[km.length - 1], 0.01);

        for (int i = 0; i < 6; i++) {
            Fragment page = select(computer, i);
            assertNotNull("TC-" + (i + 1), page.getView());
        }

        // stop, confirmed
        shadowOf(computer).clickMenuItem(1);
        ShadowLooper.idleMainLooper();
        android.app.Dialog confirm = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.support.v7.app.AlertDialog) confirm).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(app.settings.loggingActive);
    }

    @Test
    public void aRouteWaypointsMenuShowsItOnTheMap() throws Exception {
        ActivityTripComputer2Frags computer = computerOnARoute();
        pick(computer, 1, 0);
        Intent view = shadowOf(computer).getNextStartedActivity();
        assertEquals("com.oruxmaps.VIEW_MAP_WPT", view.getAction());
        assertEquals(pass.dbId, view.getLongExtra("poiid", 0));
    }

    /** GPS on, the trip computer on the route, and navigation started at Fountain from its waypoint list. */
    private ActivityTripComputer2Frags navigatingFromFountain(LocationManager gps) throws Exception {
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivityTripComputer2Frags computer = computerOnARoute();
        pick(computer, 0, 1);
        shadowOf(((NavigationTracker) RouteTracker.getInstance().navState).handler.getLooper()).idle();
        return computer;
    }

    /** A GPS fix there, 5 m accurate, taken now. */
    private static Location fix(double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    @Test
    public void aRouteWaypointsNavigateToItMakesItTheTargetAndShowsItsDistance() throws Exception {
        LocationManager gps = (LocationManager) Aplicacion.instance.getSystemService(Context.LOCATION_SERVICE);
        ActivityTripComputer2Frags computer = navigatingFromFountain(gps);
        NavigationTracker navigator = (NavigationTracker) RouteTracker.getInstance().navState;
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        ListView list = pick(computer, 1, 1); // and goes on to Pass: its navigation thread tells the list
        shadowOf(navigator.handler.getLooper()).idle();
        ShadowLooper.idleMainLooper();
        assertEquals(pass, RouteTracker.getInstance().getCurrentWpt());
        assertEquals(0xFFBE0A26, ((TextView) Screens.row(list, 1).findViewById(R.id.Tv_nombre)).getCurrentTextColor());
        // a fix 300 m south of Pass: the distance to it in metres, due north
        Location fix = fix(40.4073, -3.69);
        shadowOf(gps).simulateLocation(fix);
        MapScreens.await(() -> "300 m".equals(navigator.distanceField.toString()) && "000 °".equals(navigator.bearingField.toString()));
        // 300 m west of it (a metre north: the great circle east leaves at 89.99°), once
        // navigation takes the next fix (3 s on): due east
        Thread.sleep(3000);
        fix = new Location(fix);
        fix.setLatitude(40.41001);
        fix.setLongitude(-3.6935);
        shadowOf(gps).simulateLocation(fix);
        MapScreens.await(() -> "090 °".equals(navigator.bearingField.toString()));
        RouteTracker.getInstance().stopNavigation();
    }

    @Test
    public void reachingAWaypointShowsTheDistanceToTheNextOne() throws Exception {
        MapScreens.started();
        FreshRecorder.reset(); // the recorder and GPS of this test's application
        LocationManager gps = (LocationManager) Aplicacion.instance.getSystemService(Context.LOCATION_SERVICE);
        navigatingFromFountain(gps);
        NavigationTracker navigator = (NavigationTracker) RouteTracker.getInstance().navState;
        ShadowLooper.idleMainLooper();
        // a fix at Fountain: it is reached, and Pass, 1.4 km north-east, is next
        shadowOf(gps).simulateLocation(fix(40.40, -3.70));
        MapScreens.await(() -> "037 °".equals(navigator.bearingField.toString()));
        assertEquals(pass, RouteTracker.getInstance().getCurrentWpt());
        assertEquals("1.39 km", navigator.distanceField.toString());
        RouteTracker.getInstance().stopNavigation();
    }

    private final Waypoint3 pass = new Waypoint3(null, 0, 0, -3.69, 40.41, 700f, new Date(), 1, "Pass", "");

    /** The trip computer with a route Fountain, Pass. */
    private ActivityTripComputer2Frags computerOnARoute() throws Exception {
        Aplicacion app = MapScreens.started();
        Track route = new Track(new Date());
        route.addWaypoint(new Waypoint3(null, 0, 0, -3.70, 40.40, 600f, new Date(), 1, "Fountain", ""));
        route.addWaypoint(pass);
        RouteTracker.getInstance().setCurrentRoute(route);
        return Robolectric.buildActivity(ActivityTripComputer2Frags.class, new Intent(app, ActivityTripComputer2Frags.class)).setup().get();
    }

    /** Picks an entry of the menu of a row of the route's waypoint page; returns its list. */
    private static ListView pick(ActivityTripComputer2Frags computer, int row, int entry) {
        ListView list = select(computer, 4).getView().findViewById(android.R.id.list);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        ShadowLooper.idleMainLooper();
        assertEquals(2, ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
        Screens.pickInLatestDialog(entry);
        return list;
    }

    private static Fragment select(ActivityTripComputer2Frags computer, int tab) {
        computer.getSupportActionBar().selectTab(computer.getSupportActionBar().getTabAt(tab));
        computer.getSupportFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
        return computer.getSupportFragmentManager().findFragmentByTag("TC-" + (tab + 1));
    }
}
