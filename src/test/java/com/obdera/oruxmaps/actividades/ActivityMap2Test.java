package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.actividades.preferences.ActivityPreferencesXML2;
import com.obdera.oruxmaps.actividades.preferences.FragmentPreferencesUI;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;

import unnamed.MapController;
import unnamed.MultitrackUser;
import unnamed.RouteTracker;
import java.util.Date;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** The phone program's main map, started as the launcher starts it, after the app reports its start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityMap2Test {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void installedYesterdayByARegisteredUser() throws Exception {
        installed(1);
        RouteTracker.instance = null; // the route of an earlier test's application
    }

    /** The app was installed the given number of days ago, by a registered user. */
    public static void installed(int daysAgo) throws Exception {
        Aplicacion app = Aplicacion.instance;
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        info.firstInstallTime = System.currentTimeMillis() - daysAgo * 24L * 3600L * 1000L;
        shadowOf(app.getPackageManager()).installPackage(info);
        app.setProfile(new MultitrackUser(7, "walker", "secret", "walker", "", new Date(), true, 70, 175, true, info.firstInstallTime));
    }

    public static ActivityMap2 start(Intent intent) throws Exception {
        return started(intent).get();
    }

    /** As start, with the map's controller, to take the map through its lifecycle (another screen over it and back). */
    public static org.robolectric.android.controller.ActivityController<ActivityMap2> started(Intent intent) throws Exception {
        Aplicacion app = Aplicacion.instance;
        // The user has granted what the app asks for at its start.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        org.robolectric.android.controller.ActivityController<ActivityMap2> controller = Robolectric.buildActivity(ActivityMap2.class, intent).setup();
        ActivityMap2 map = controller.get();
        for (int i = 0; i < 1200 && !map.activityReady; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
        return controller;
    }

    public static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(Aplicacion.instance, ActivityMap2.class.getName());
    }

    @Test
    public void startsAndShowsAMap() throws Exception {
        ActivityMap2 map = start(launcher());
        assertEquals(Aplicacion.InitState.INICIADA, Aplicacion.instance.state);
        assertNotNull(map.getMapController().getCurrentMap());
    }

    @Test
    public void geoUriBecomesTheWaypointToNavigateTo() throws Exception {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:40.4168,-3.7038")));
        unnamed.Waypoint3 target = RouteTracker.getInstance().getCurrentRoute().getWaypoints().get(0);
        assertEquals(40.4168, target.latitude, 1e-6);
        assertEquals(-3.7038, target.longitude, 1e-6);
    }

    /** The rings around the waypoint navigated to, in the colour the settings give: the outer one's radius in map pixels spans the distance it is labelled with. */
    @Test
    public void ringsAroundTheTargetSpanTheirDistance() throws Exception {
        unnamed.PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile).edit().putInt("circ_wpt", android.graphics.Color.GREEN).commit();
        // a map link's place: navigation to it as a route's waypoint
        ActivityMap2 map = start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/?q=40.4168,-3.7038")));
        MapScreens.await(() -> map.routeOverlay.circleRadii[1] > 0);
        float[] rings = map.routeOverlay.circleRadii;
        unnamed.Projection2 projection = map.getMapController().currentLevel().getProjection();
        int[] target = projection.metersToPixels(40.4168, -3.7038, new int[2]);
        double[] edge = projection.pixelsToCoords(target[0], target[1] - Math.round(rings[1]), new double[2]);
        double metres = rings[0] / Aplicacion.instance.settings.distanceFactor;
        assertEquals(metres, unnamed.GeoMath.distance(40.4168, -3.7038, edge[0], edge[1]), 0.02 * metres);
        // the half-distance ring drawn above the target, with the map centred on it
        map.getMapController().centerOn(40.4168, -3.7038);
        android.graphics.Bitmap picture = android.graphics.Bitmap.createBitmap(map.mosaicView.getWidth(), map.mosaicView.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888);
        map.mosaicView.draw(new android.graphics.Canvas(picture));
        int y = picture.getHeight() / 2 - Math.round(rings[1] / 2 * map.mosaicView.getImageZoom());
        assertEquals(android.graphics.Color.GREEN, picture.getPixel(picture.getWidth() / 2, y));
    }

    @Test
    public void viewMapOnlineOpensTheNamedMap() throws Exception {
        String[] names = Aplicacion.instance.storageManager.getSourceNames();
        assertTrue(names.length > 1);
        String wanted = names[names.length - 1];
        ActivityMap2 map = start(new Intent("com.oruxmaps.VIEW_MAP_ONLINE").putExtra("map_name", wanted)
                .setClassName(Aplicacion.instance, ActivityMap2.class.getName()));
        assertEquals(wanted, map.getMapController().getCurrentMap().getName());
    }

    @Test
    public void viewingAGpxFileLoadsItsRoute() throws Exception {
        File gpx = tmp.newFile("walk.gpx");
        try (FileWriter w = new FileWriter(gpx)) {
            w.write("<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"test\"><trk><name>Walk</name><trkseg>"
                    + "<trkpt lat=\"40.0\" lon=\"-3.0\"><ele>600</ele></trkpt>"
                    + "<trkpt lat=\"40.001\" lon=\"-3.001\"><ele>605</ele></trkpt>"
                    + "</trkseg></trk></gpx>");
        }
        start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(gpx)));
        boolean loaded = false;
        for (int i = 0; i < 300 && !loaded; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            for (unnamed.Track route : RouteTracker.getInstance().routes) {
                loaded |= "Walk".equalsIgnoreCase(route.name);
            }
        }
        assertTrue(loaded);
    }

    /** A tap inside an area of a loaded route lists that area by its name. */
    @Test
    public void aTapInsideARoutesAreaListsIt() throws Exception {
        File kml = tmp.newFile("meadow.kml");
        try (FileWriter w = new FileWriter(kml)) {
            w.write("<?xml version=\"1.0\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><Placemark><name>Meadow</name>"
                    + "<Polygon><outerBoundaryIs><LinearRing><coordinates>-3.9,40.3,0 -3.5,40.3,0 -3.5,40.5,0 -3.9,40.5,0 -3.9,40.3,0"
                    + "</coordinates></LinearRing></outerBoundaryIs></Polygon></Placemark></Document></kml>");
        }
        ActivityMap2 map = start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(kml)));
        MapScreens.await(() -> !RouteTracker.getInstance().routes.isEmpty());
        map.getMapController().centerOn(40.4, -3.7);
        View view = map.findViewById(R.id.mosaic_view);
        tap(map, view.getWidth() / 2f, view.getHeight() / 2f);
        assertNotNull(map.activeDialog);
        android.support.v7.widget.RecyclerView rows = map.activeDialog.findViewById(R.id.LinearLayout_lista_wpt_track);
        assertEquals(1, rows.getAdapter().getItemCount());
        android.widget.TextView name = (android.widget.TextView) ((android.view.ViewGroup) ((android.view.ViewGroup) rows.getChildAt(0)).getChildAt(0)).getChildAt(0);
        assertEquals("Meadow", name.getText().toString().trim());
        RouteTracker.instance = null; // the routes of this test's application
    }

    /** An MBTiles map of 3 x 5 (wide x tall) blue tiles at zoom 12 around (40.4, -3.7), in the maps folder. */
    public static void blueMap(File file) {
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)");
        db.execSQL("INSERT INTO metadata VALUES ('bounds', '-3.9,40.2,-3.5,40.6')");
        db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
        android.graphics.Bitmap tile = android.graphics.Bitmap.createBitmap(256, 256, android.graphics.Bitmap.Config.ARGB_8888);
        tile.eraseColor(android.graphics.Color.BLUE);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        tile.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        for (int x = 2004; x <= 2006; x++) {
            for (int y = 1542; y <= 1546; y++) {
                db.execSQL("INSERT INTO tiles VALUES (12, ?, ?, ?)", new Object[]{x, 4095 - y, png.toByteArray()});
            }
        }
        db.close();
    }

    /** The map shows the blue map, as the map selector hands it back. */
    public static void pickBlueMap(ActivityMap2 map) {
        Aplicacion app = Aplicacion.instance;
        new File(app.settings.dirCalibration).mkdirs();
        blueMap(new File(app.settings.dirCalibration, "ridge.mbtiles"));
        app.mapManager.initialize(true, new unnamed.MapRepository.ScanResult2());
        pickMap(map, "ridge");
    }

    /** The map shows the named map of the maps list, as the map selector hands it back. */
    static void pickMap(ActivityMap2 map, String name) {
        map.onActivityResult(2, 99, new Intent().putExtra("mapaId", Aplicacion.instance.mapManager.findMapByName(name).getTimestamp()));
    }

    /** The app's next start, which reads the maps from the map database, with the named map picked. */
    static ActivityMap2 nextStartOn(String name) throws Exception {
        Aplicacion.instance.mapManager.initialize(false, new unnamed.MapRepository.ScanResult2());
        ActivityMap2 map = start(launcher());
        pickMap(map, name);
        return map;
    }

    /** Draws the map view until the pixels (dx, dy) and (-dx, -dy) from its centre are the map's blue, and one near (ex, ey) is drawn in another colour. */
    public static android.graphics.Bitmap awaitPicture(ActivityMap2 map, int dx, int dy, int ex, int ey) throws InterruptedException {
        android.graphics.Bitmap picture = android.graphics.Bitmap.createBitmap(map.mosaicView.getWidth(), map.mosaicView.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888);
        int cx = picture.getWidth() / 2, cy = picture.getHeight() / 2;
        MapScreens.await(() -> {
            map.mosaicView.draw(new android.graphics.Canvas(picture));
            boolean drawn = false;
            for (int i = -2; i <= 2; i++) {
                int pixel = picture.getPixel(cx + ex + i, cy + ey + i);
                drawn |= pixel != android.graphics.Color.BLUE && android.graphics.Color.alpha(pixel) == 255;
            }
            return picture.getPixel(cx + dx, cy + dy) == android.graphics.Color.BLUE
                    && picture.getPixel(cx - dx, cy - dy) == android.graphics.Color.BLUE && drawn;
        });
        return picture;
    }

    @Test
    public void aPickedOfflineMapIsDrawnByTheMapsOwnViewWithTheRouteOverIt() throws Exception {
        unnamed.PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile).edit().putInt("color_trk_act_", android.graphics.Color.GREEN)
                .putString("grueso_path", "6").putBoolean("path_effect", false).putBoolean("app_pendientes", false).commit();
        unnamed.PreferenceProfiles.loadAllPreferences();
        ActivityMap2 map = start(launcher());
        map.getMapController().centerOn(43.26, -2.93); // the map shows another place when the blue map is picked
        pickBlueMap(map);
        assertTrue(map.mosaicView.oruxMap);
        // it opens on the centre of the file's area, its tiles in view
        assertEquals(40.4, map.getMapController().getLocation().getLatitude(), 1e-3);
        assertEquals(-3.7, map.getMapController().getLocation().getLongitude(), 1e-3);
        android.graphics.Bitmap opened = android.graphics.Bitmap.createBitmap(map.mosaicView.getWidth(), map.mosaicView.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888);
        MapScreens.await(() -> {
            map.mosaicView.draw(new android.graphics.Canvas(opened));
            return opened.getPixel(opened.getWidth() / 2, opened.getHeight() / 2) == android.graphics.Color.BLUE;
        });
        File gpx = tmp.newFile("ridge.gpx");
        try (FileWriter w = new FileWriter(gpx)) {
            w.write("<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"test\"><trk><name>Ridge</name><trkseg>"
                    + "<trkpt lat=\"40.4\" lon=\"-3.75\"/><trkpt lat=\"40.4\" lon=\"-3.65\"/></trkseg></trk></gpx>");
        }
        map.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(gpx)));
        // the map's tiles, and the route across the middle of the view in the colour and width the settings give
        assertEquals(6 * Aplicacion.instance.settings.screenDensity, drawnAcross(map, android.graphics.Color.GREEN), 1);
        // the width set to 3 on the settings screen's interface page, opened from the drawer: the route is drawn so on the return
        shadowOf(map).clickMenuItem(R.id.nav_conf);
        Intent toSettings = shadowOf(map).getNextStartedActivityForResult().intent;
        org.robolectric.android.controller.ActivityController<ActivityPreferencesXML2> settings = Robolectric.buildActivity(ActivityPreferencesXML2.class, toSettings).setup();
        List<android.preference.PreferenceActivity.Header> headers = new java.util.ArrayList<>();
        settings.get().onBuildHeaders(headers);
        for (int i = 0; i < headers.size(); i++) {
            if (FragmentPreferencesUI.class.getName().equals(headers.get(i).fragment)) settings.get().onHeaderClick(headers.get(i), i);
        }
        settings.get().getFragmentManager().executePendingTransactions();
        List<android.app.Fragment> pages = settings.get().getFragmentManager().getFragments();
        ((android.preference.EditTextPreference) ((android.preference.PreferenceFragment) pages.get(pages.size() - 1)).findPreference("grueso_path")).setText("3");
        settings.get().onKeyUp(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        shadowOf(map).receiveResult(toSettings, shadowOf(settings.get()).getResultCode(), shadowOf(settings.get()).getResultIntent());
        settings.pause().stop().destroy();
        assertEquals(3 * Aplicacion.instance.settings.screenDensity, drawnAcross(map, android.graphics.Color.GREEN), 1);
        // navigating to a waypoint on it, profile "b" (a copy: the route red, 5 wide, the rings magenta) picked in the drawer's profiles section: both drawn so at once
        map.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/?q=40.4,-3.7")));
        unnamed.PreferenceProfiles._profileList.clear(); // the list and folder of an earlier test's application
        unnamed.PreferenceProfiles._cacheDir = null;
        unnamed.PreferenceProfiles.createProfile("default", "b");
        unnamed.PreferenceProfiles.getProfilePrefs("b").edit().putInt("color_trk_act_", android.graphics.Color.RED).putString("grueso_path", "5")
                .putInt("circ_wpt", android.graphics.Color.MAGENTA).commit();
        android.widget.ExpandableListView drawer = map.drawerController.listView;
        int g = 0;
        while (map.drawerController.groups.groups.get(g).id != R.id.nav_perf) g++;
        drawer.performItemClick(null, drawer.getFlatListPosition(android.widget.ExpandableListView.getPackedPositionForGroup(g)), g);
        drawer.performItemClick(null, drawer.getFlatListPosition(android.widget.ExpandableListView.getPackedPositionForChild(g, 1)), 1);
        MapScreens.await(() -> map.progressDialog == null);
        assertEquals(5 * Aplicacion.instance.settings.screenDensity, drawnAcross(map, android.graphics.Color.RED), 1);
        assertTrue(drawnAcross(map, android.graphics.Color.MAGENTA) > 0);
        RouteTracker.instance = null; // the routes of this test's application
        unnamed.PreferenceProfiles._profileList.clear(); // the profiles of this test's application
    }

    /** How many pixels of the map view's column 30 left of its centre are in the colour, once awaitPicture sees the tiles and the route drawn. */
    private static int drawnAcross(ActivityMap2 map, int colour) throws InterruptedException {
        android.graphics.Bitmap picture = awaitPicture(map, 0, -40, -30, 0);
        int drawn = 0;
        for (int y = 0; y < picture.getHeight(); y++) {
            drawn += picture.getPixel(picture.getWidth() / 2 - 30, y) == colour ? 1 : 0;
        }
        return drawn;
    }

    @Test
    public void aTrackRecordedFromTheMapIsDrawnOverIt() throws Exception {
        unnamed.FreshRecorder.reset();
        Aplicacion.instance.services.register(unnamed.TrackLogger.getInstance());
        unnamed.PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile).edit().putString("gps_dist", "0").commit();
        unnamed.PreferenceProfiles.loadAllPreferences();
        org.robolectric.shadows.ShadowLocationManager gps = shadowOf((android.location.LocationManager)
                Aplicacion.instance.getSystemService(android.content.Context.LOCATION_SERVICE));
        gps.setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        shadowOf((android.os.PowerManager) Aplicacion.instance.getSystemService(android.content.Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(Aplicacion.instance.getPackageName(), true);
        ActivityMap2 map = start(launcher());
        pickBlueMap(map);
        shadowOf(map).clickMenuItem(R.id.nav_start_rec);
        MapScreens.await(() -> Aplicacion.instance.settings.loggingActive);
        // from the south-west to the map's centre, where the map follows the last fix
        for (int i = 0; i <= 8; i++) {
            MapScreens.awaitSaves();
            Location fix = new Location(android.location.LocationManager.GPS_PROVIDER);
            fix.setLatitude(40.37 + i * 0.00375);
            fix.setLongitude(-3.70 + i * 0.005);
            fix.setAccuracy(5);
            fix.setTime(1_600_000_000_000L + i * 30_000L);
            gps.simulateLocation(fix);
            ShadowLooper.idleMainLooper();
        }
        awaitPicture(map, 0, -40, -30, 30);
        unnamed.FreshRecorder.reset(); // the recorder of this test's application
    }

    @Test
    public void theGridSwitchedOnFromTheDrawerIsOnAtTheNextStart() throws Exception {
        shadowOf(start(launcher())).clickMenuItem(R.id.nav_add_grid);
        assertTrue(start(launcher()).gridLayer.visible);
    }

    @Test
    public void menuItemsOpenTheirScreens() throws Exception {
        ActivityMap2 map = start(launcher());
        shadowOf(map).clearNextStartedActivities();
        Object[][] items = {{R.id.nav_traks, ActivityTracks.class}, {R.id.nav_wpts, ActivityWaypoints.class},
                {R.id.nav_maps, ActivityMapSelector.class}, {R.id.nav_conf, ActivityPreferencesXML2.class},
                {R.id.nav_track_stats, ActivityStats.class}, {R.id.nav_caches, ActivityCaches.class},
                {R.id.button_chart, ActivityTripComputer2Frags.class}, {R.id.nav_about, ActivityAcercade.class},
                {R.id.nav_perf_conf, ActivityProfiles.class}};
        for (Object[] item : items) {
            shadowOf(map).clickMenuItem((Integer) item[0]);
            ShadowLooper.idleMainLooper();
            assertEquals(((Class<?>) item[1]).getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /** A finger's touch on the map view at the screen point (x, y), held for the given time. */
    static void touch(ActivityMap2 map, float x, float y, long heldMillis) {
        View view = map.findViewById(R.id.mosaic_view);
        long down = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        ShadowLooper.idleMainLooper(heldMillis, java.util.concurrent.TimeUnit.MILLISECONDS);
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + heldMillis, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper(400, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    static void tap(ActivityMap2 map, float x, float y) {
        touch(map, x, y, 50);
    }

    @Test
    public void zoomButtonPanAndLongPressCentring() throws Exception {
        ActivityMap2 map = start(launcher());
        MapController controller = map.getMapController();
        float zoom = controller.getZoom();
        int level = controller.getLevelIndex();
        map.findViewById(R.id.zoom_mas_button).performClick();
        // past 1.5x the map takes its next level and the image zoom starts again from its base
        for (int i = 0; i < 600 && controller.getZoom() <= zoom && controller.getLevelIndex() == level; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        assertTrue(controller.getZoom() > zoom || controller.getLevelIndex() > level);

        Location before = controller.getLocation();
        map.moveMapTo(100, 0, false);
        Location panned = controller.getLocation();
        assertTrue(panned.getLongitude() > before.getLongitude());
        assertEquals(before.getLatitude(), panned.getLatitude(), 0.01);

        // a long press left of the centre offers "centre the map here" first
        touch(map, 40, map.findViewById(R.id.mosaic_view).getHeight() / 2f, 1500);
        ((android.view.ViewGroup) map.contextMenu.contentView).getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(controller.getLocation().getLongitude() < panned.getLongitude());
        assertEquals(panned.getLatitude(), controller.getLocation().getLatitude(), 0.05);
    }

    /** The map, started with the GPS on and a fix at (lat, lon) received. */
    static ActivityMap2 startWithAFix(double lat, double lon) throws Exception {
        LocationManager manager = (LocationManager) Aplicacion.instance.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        unnamed.FreshRecorder.reset();
        ActivityMap2 map = start(launcher());
        shadowOf(map).clickMenuItem(R.id.nav_start_gps);
        ShadowLooper.idleMainLooper();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
        return map;
    }

    /** The calibrator opened from the drawer, and its buttons pressed in turn. */
    static void calibrator(ActivityMap2 map, int... buttons) {
        shadowOf(map).clickMenuItem(R.id.nav_tol_cal);
        for (int button : buttons) map.findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void draggingTheMapWhileFollowingTheGps() throws Exception {
        ActivityMap2 map = startWithAFix(40.4, -3.7);
        assertTrue(Aplicacion.instance.settings.gpsOn);
        double before = map.getMapController().getLocation().getLongitude();
        // a finger's drag to the right
        View view = map.findViewById(R.id.mosaic_view);
        long down = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 200, 0));
        for (int x = 120; x <= 200; x += 20) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + x, MotionEvent.ACTION_MOVE, x, 200, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 250, MotionEvent.ACTION_UP, 200, 200, 0));
        ShadowLooper.idleMainLooper();
        assertTrue(map.getMapController().getLocation().getLongitude() < before);
    }

    @Test
    public void trackAndWaypointsChosenInTheirListsAreLoaded() throws Exception {
        unnamed.FreshRecorder.reset();
        Aplicacion.instance.services.register(unnamed.TrackLogger.getInstance());
        // four points on the blue map, the last leg eastward to the point the map centres on
        unnamed.Track ridge = Screens.saveTrack("Ridge walk", "", 40.40, -3.76, 40.41, -3.74, 40.40, -3.72, 40.40, -3.70);
        unnamed.Waypoint3 hut = Screens.saveWaypoint("Hut", 1, "", 40.45, -3.65);
        ActivityMap2 map = start(launcher());
        pickBlueMap(map);
        shadowOf(map).clearNextStartedActivities();
        // the track list, answering "load as track": the track is loaded and drawn
        shadowOf(map).clickMenuItem(R.id.nav_traks);
        Intent tracks = shadowOf(map).getNextStartedActivityForResult().intent;
        shadowOf(map).receiveResult(tracks, 363, new Intent(tracks).putExtra("track", ridge.dbId));
        MapScreens.await(() -> unnamed.TrackLogger.getInstance().getTrack().dbId == ridge.dbId);
        awaitPicture(map, 0, -40, -30, 0);
        // the waypoint list, answering "load" for one waypoint
        shadowOf(map).clickMenuItem(R.id.nav_wpts);
        Intent waypoints = shadowOf(map).getNextStartedActivityForResult().intent;
        shadowOf(map).receiveResult(waypoints, 636, new Intent(waypoints).putExtra("wpts", new long[]{hut.dbId}));
        MapScreens.await(() -> RouteTracker.getInstance().getCurrentRoute() != null
                && "Hut".equals(RouteTracker.getInstance().getCurrentRoute().getWaypoints().get(0).name));
        unnamed.FreshRecorder.reset(); // the recorder of this test's application
    }

    @Test
    public void aWaypointViewedOnTheMapIsWhereTheMapCentres() throws Exception {
        unnamed.Waypoint3 hut = Screens.saveWaypoint("Hut", 1, "", 40.405, -3.73);
        ActivityMap2 map = start(launcher());
        pickBlueMap(map);
        map.onNewIntent(new Intent("com.oruxmaps.VIEW_MAP_WPT").putExtra("poiid", hut.dbId).putExtra("poiidtrack", hut.trackId));
        MapScreens.await(() -> Math.abs(map.getMapController().getLocation().getLatitude() - 40.405) < 1e-4);
        assertEquals(-3.73, map.getMapController().getLocation().getLongitude(), 1e-4);
    }

    @Test
    public void aSearchResultIsShownOrGoneToDirectly() throws Exception {
        ActivityMap2 map = start(launcher());
        shadowOf(map).clearNextStartedActivities();
        shadowOf(map).clickMenuItem(R.id.button_search);
        Intent search = shadowOf(map).getNextStartedActivityForResult().intent;
        // "show on the map", under the code the search screen answers with
        shadowOf(map).receiveResult(search, 0, new Intent().putExtra("lat", 43.2716).putExtra("lon", -4.9894).putExtra("directto", false));
        ShadowLooper.idleMainLooper();
        assertEquals(43.2716, map.getMapController().getLocation().getLatitude(), 1e-4);
        // "direct to"
        shadowOf(map).receiveResult(search, 0, new Intent().putExtra("lat", 43.2706).putExtra("lon", -4.9775).putExtra("directto", true));
        ShadowLooper.idleMainLooper();
        unnamed.Waypoint3 target = RouteTracker.getInstance().getCurrentWpt();
        assertEquals(-4.9775, target.longitude, 1e-6);
    }

    @Test
    public void theNextStartIsNoFirstRun() throws Exception {
        start(launcher());
        Aplicacion.instance.loadAppInfo(); // as the next start reads it
        assertFalse(Aplicacion.instance.settings.firstTime);
    }

    @Test
    public void noNavigationDrawerSettingKeepsTheDrawerShut() throws Exception {
        unnamed.PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile).edit().putBoolean("app_nonavdrawer", true).commit();
        ActivityMap2 map = start(launcher());
        assertEquals(android.support.v4.widget.DrawerLayout.LOCK_MODE_LOCKED_CLOSED, map.drawerLayout.getDrawerLockMode(android.view.Gravity.START));
    }

    @Test
    public void noActionBarSettingHidesTheToolbar() throws Exception {
        unnamed.PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile).edit().putBoolean("app_noactionbar", true).commit();
        ActivityMap2 map = start(launcher());
        assertFalse(map.getSupportActionBar().isShowing());
    }

    @Test
    public void theTutorialOnAFirstStart_theChangelogAfterAnUpdate() throws Exception {
        ActivityMap2 map = start(launcher());
        List<android.app.Dialog> steps = tutorialSteps(map);
        assertEquals(1, steps.size());
        ((android.app.AlertDialog) steps.get(0)).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick(); // skipped
        ShadowLooper.idleMainLooper();

        // the app updated: its next start shows what is new, and no tutorial
        Aplicacion app = Aplicacion.instance;
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        info.versionCode++;
        shadowOf(app.getPackageManager()).installPackage(info);
        app.loadAppInfo();
        ActivityMap2 next = start(launcher());
        assertEquals(DialogActivityChangelog.class.getName(), shadowOf(next).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertEquals(1, tutorialSteps(next).size());
    }

    /** The dialogs shown so far with the tutorial's first step. */
    private static List<android.app.Dialog> tutorialSteps(ActivityMap2 map) {
        List<android.app.Dialog> steps = new java.util.ArrayList<>();
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            android.widget.TextView message = d.findViewById(android.R.id.message);
            if (message != null && map.getString(R.string.h_website).equals(message.getText().toString())) steps.add(d);
        }
        return steps;
    }

    @Test
    public void anInstallTimeAfterNowIsRefused() throws Exception {
        installed(-30); // the clock was set back after the install
        assertTrue(start(launcher()).isFinishing());
    }

    @Test
    public void measuringShowsTheDistanceTheMapWasMoved() throws Exception {
        ActivityMap2 map = start(launcher());
        shadowOf(map).clickMenuItem(R.id.button_measurement);
        android.widget.TextView distance = map.findViewById(R.id.measure_text);
        assertEquals(View.VISIBLE, distance.getVisibility());
        map.moveMapTo(10, 0, false); // the map's first move sets where the measure starts
        map.moveMapTo(200, 0, false);
        ShadowLooper.idleMainLooper();
        assertTrue(distance.getText().toString().matches(".*[1-9].*"));
    }

    /** In compass mode while recording, the time to the target is its distance at the recorded segment's average speed. */
    @Test
    public void compassModeWhileRecordingGivesTheTimeToTheTargetAtTheAverageSpeed() throws Exception {
        ActivityMap2 map = start(launcher());
        map.updateTrackPosition(false); // compass mode, aimed at the map's centre
        Location here = map.getMapController().getLocation();
        map.targetLocation.setLatitude(here.getLatitude() + 0.009); // about 1000 m north
        unnamed.Track.Segment segment = unnamed.TrackLogger.getTrackSessionInstance().getLastSegment();
        segment.totalDistance = 600; // 600 m in 300 s
        segment.averageSpeed = 2;
        Aplicacion.instance.settings.loggingActive = true;
        map.updateDistanceText();
        double metres = unnamed.GeoMath.distance(here.getLatitude(), here.getLongitude(), map.targetLocation.getLatitude(), here.getLongitude());
        assertTrue(map.statusText.getText().toString().endsWith("->" + unnamed.TimeFormat.formatLong((long) (metres / 2))));
    }

    /** Recording with routing and the next-point panel on, the panel shows the next point's distance the navigator gives. */
    @Test
    public void theNextPointPanelShowsTheNavigatorsDistance() throws Exception {
        ActivityMap2 map = start(launcher());
        unnamed.AppSettings settings = Aplicacion.instance.settings;
        settings.loggingActive = settings.nextPoiPanel = settings.routingActive = true;
        map.updateNavPanel();
        unnamed.DashboardModel.DashboardCell distance = new unnamed.DashboardModel.DashboardCell(unnamed.DashboardModel.DashboardFieldType.DISTANCIA_NEXTPOI);
        distance.value = "1.25";
        distance.unit = "km";
        Aplicacion.instance.prefsHelper.update(distance);
        assertEquals("1.25 km", map.distanceLabel.getText().toString());
    }

    @Test
    public void calibratorSetsAPointWhereTheMapIs() throws Exception {
        ActivityMap2 map = startWithAFix(43.40, -2.70);
        MapController controller = map.getMapController();
        controller.centerOn(43.263, -2.935);
        int[] tapped = controller.getMapOffset(null);
        shadowOf(map).clickMenuItem(R.id.nav_tol_cal);
        map.findViewById(R.id.Bt_add).performClick();
        ShadowLooper.idleMainLooper();
        unnamed.CanvasRenderer point = ((unnamed.AbstractOverlay) map.mapOverlay.getOverlay()).getFirstRenderer();
        assertEquals(43.40, point.latitude, 1e-9);
        assertEquals(View.GONE, map.findViewById(R.id.Bt_add).getVisibility());
        map.findViewById(R.id.Bt_ok).performClick();
        ShadowLooper.idleMainLooper();
        // the dashboard shows the fix as the map's centre, the tapped place reads it (to within a pixel at zoom 8, 0.0055
        // degrees), and centring on the fix shows that place
        assertEquals("43.40000°N", controller.latLabel.value);
        double[] read = controller.currentProjection().pixelsToCoords(tapped[0], tapped[1], new double[2]);
        assertEquals(43.40, read[0], 0.0055);
        assertEquals(-2.70, read[1], 0.0055);
        controller.centerOn(43.40, -2.70);
        assertEquals(tapped[0], controller.getMapOffset(null)[0], 1);
        assertEquals(tapped[1], controller.getMapOffset(null)[1], 1);
        // one level up the view stays on that place
        controller.zoomIn(1, 0);
        assertEquals(2 * tapped[0], controller.getMapOffset(null)[0], 2);
        assertEquals(2 * tapped[1], controller.getMapOffset(null)[1], 2);
        // the calibrator's cancel resets the map
        calibrator(map, R.id.Bt_cancel);
        read = controller.currentProjection().pixelsToCoords(2 * tapped[0], 2 * tapped[1], new double[2]);
        assertEquals(43.263, read[0], 0.01);
        assertEquals(-2.935, read[1], 0.01);

        // an MBTiles map keeps its calibration at the next start, which reads it from the map database
        pickBlueMap(map);
        controller.centerOn(40.40, -3.70);
        tapped = controller.getMapOffset(null);
        calibrator(map, R.id.Bt_add, R.id.Bt_ok);
        read = nextStartOn("ridge").getMapController().getCurrentMap().layers[0].getProjection().pixelsToCoords(tapped[0], tapped[1], new double[2]);
        assertEquals(43.40, read[0], 0.0005);
        assertEquals(-2.70, read[1], 0.0005);
        unnamed.FreshRecorder.reset(); // the recorder of this test's application
    }

    /** An OTRK map in Mercator, drawn from its corners, at zoom 13 (1024 px) and 14 (2048 px) over N41.50..41.66 W0.40..0.16, in the maps folder. */
    static void ebroMap() throws Exception {
        File dir = new File(Aplicacion.instance.settings.dirCalibration, "ebro");
        dir.mkdirs();
        StringBuilder xml = new StringBuilder("<OruxTracker versionCode=\"3.0\"><MapCalibration layers=\"true\" layerLevel=\"0\"><MapName><![CDATA[ebro]]></MapName>");
        for (int size = 1024; size <= 2048; size *= 2) {
            xml.append("<OruxTracker versionCode=\"2.1\"><MapCalibration layers=\"false\" layerLevel=\"").append(size / 1024 + 12).append("\"><MapName><![CDATA[ebro]]></MapName>")
                    .append("<MapChunks xMax=\"").append(size / 256).append("\" yMax=\"").append(size / 256).append("\" datum=\"WGS84\" projection=\"Mercator\" img_height=\"256\" img_width=\"256\" file_name=\"ebro\"/>")
                    .append("<MapDimensions height=\"").append(size).append("\" width=\"").append(size).append("\"/>")
                    .append("<MapBounds minLat=\"41.50\" maxLat=\"41.66\" minLon=\"-0.40\" maxLon=\"-0.16\"/><CalibrationPoints>")
                    .append("<CalibrationPoint corner=\"TL\" lon=\"-0.40\" lat=\"41.66\"/><CalibrationPoint corner=\"BR\" lon=\"-0.16\" lat=\"41.50\"/>")
                    .append("<CalibrationPoint corner=\"TR\" lon=\"-0.16\" lat=\"41.66\"/><CalibrationPoint corner=\"BL\" lon=\"-0.40\" lat=\"41.50\"/>")
                    .append("</CalibrationPoints></MapCalibration></OruxTracker>");
        }
        java.nio.file.Files.write(new File(dir, "ebro.otrk2.xml").toPath(), xml.append("</MapCalibration></OruxTracker>").toString().getBytes("UTF-8"));
    }

    /** The map's pixel (x, y) on its first level and (2x, 2y) on its second read (lat, lon), to within about a pixel of the first. */
    static void assertBothLevelsRead(unnamed.MapSource m, int[] xy, double[] at) {
        for (int level = 0; level < 2; level++) {
            double[] read = m.layers[level].getProjection().pixelsToCoords(xy[0] << level, xy[1] << level, new double[2]);
            assertEquals(at[0], read[0], 0.00025);
            assertEquals(at[1], read[1], 0.00025);
        }
    }

    @Test
    public void calibratorPointOnAMapDrawnFromItsCornersHoldsOnBothLevelsAndAtTheNextStart() throws Exception {
        double[] place = {41.5902, -0.2611}, fix = {41.5712, -0.2843};
        ActivityMap2 map = startWithAFix(fix[0], fix[1]);
        ebroMap();
        Aplicacion.instance.mapManager.initialize(true, new unnamed.MapRepository.ScanResult2()); // the maps list refreshed
        pickMap(map, "ebro");
        MapController controller = map.getMapController();
        controller.centerOn(place[0], place[1]);
        int[] tapped = controller.getMapOffset(null);
        calibrator(map, R.id.Bt_add, R.id.Bt_ok);
        // the tapped place reads the fix on both levels, and the view stays on it one level up
        assertBothLevelsRead(controller.getCurrentMap(), tapped, fix);
        controller.zoomIn(1, 0);
        assertEquals(1, controller.getLevelIndex());
        assertEquals(2 * tapped[0], controller.getMapOffset(null)[0], 2);
        assertEquals(2 * tapped[1], controller.getMapOffset(null)[1], 2);
        // calibrated again there, where the map already sits right: the calibration holds at the next start
        calibrator(map, R.id.Bt_add, R.id.Bt_ok);
        ActivityMap2 next = nextStartOn("ebro");
        assertBothLevelsRead(next.getMapController().getCurrentMap(), tapped, fix);
        // the calibrator's cancel brings the map back, also for the start after
        calibrator(next, R.id.Bt_cancel);
        assertBothLevelsRead(next.getMapController().getCurrentMap(), tapped, place);
        assertBothLevelsRead(nextStartOn("ebro").getMapController().getCurrentMap(), tapped, place);
        unnamed.FreshRecorder.reset(); // the recorder of this test's application
    }

    @Test
    public void mapCreatorTakesTwoCornersAndOpensTheDownloader() throws Exception {
        ActivityMap2 map = start(launcher());
        shadowOf(map).clearNextStartedActivities();
        shadowOf(map).clickMenuItem(R.id.button_mapcreator);
        tap(map, 150, 200);
        tap(map, 300, 400);
        map.findViewById(R.id.Bt_add).performClick();
        Intent downloader = shadowOf(map).getNextStartedActivity();
        assertEquals(ActivityMapDownloader.class.getName(), downloader.getComponent().getClassName());
        assertEquals(map.getMapController().getCurrentMap().getName(), downloader.getStringExtra("mapa"));
        assertTrue(downloader.getDoubleExtra("lat0", 0) > downloader.getDoubleExtra("lat1", 0));
        assertTrue(downloader.getDoubleExtra("lon0", 0) < downloader.getDoubleExtra("lon1", 0));
    }

    @Test
    public void drawersResumeOpensTheDownloaderToResumeADownload() throws Exception {
        ActivityMap2 map = start(launcher());
        shadowOf(map).clearNextStartedActivities();
        shadowOf(map).clickMenuItem(R.id.nav_resume);
        Intent resume = shadowOf(map).getNextStartedActivity();
        assertEquals(ActivityMapDownloader.class.getName(), resume.getComponent().getClassName());
        ActivityMapDownloader downloader = Robolectric.buildActivity(ActivityMapDownloader.class, resume).setup().get();
        assertEquals(View.VISIBLE, downloader.findViewById(R.id.Bt_resume).getVisibility());
        assertEquals(View.GONE, downloader.downloadButton.getVisibility());
    }

    @Test
    public void widgetRecordButtonReachesTheRecordingService() throws Exception {
        Aplicacion app = Aplicacion.instance;
        shadowOf(android.appwidget.AppWidgetManager.getInstance(app)).createWidget(Widget.class, R.layout.widget);
        // the record button's broadcast, as the widget's update left it on the button
        android.app.PendingIntent record = android.app.PendingIntent.getBroadcast(app, 0,
                new Intent(TaskIntentReceiver.ACTION_START_RECORDING).setClass(app, TaskIntentReceiver.class),
                android.app.PendingIntent.FLAG_NO_CREATE);
        record.send();
        ShadowLooper.idleMainLooper();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(TaskIntentService.class.getName(), service.getComponent().getClassName());
        assertEquals(TaskIntentReceiver.ACTION_START_RECORDING, service.getAction());
    }

    @Test
    public void expiredTrialClosesTheMapAndSaysSo() throws Exception {
        installed(16);
        ActivityMap2 map = start(launcher());
        assertTrue(map.isFinishing());
        Intent notice = shadowOf(map).getNextStartedActivity();
        assertEquals(ActivityDialog.class.getName(), notice.getComponent().getClassName());
    }

    @Test
    public void unregisteredUserIsSentToRegistration() throws Exception {
        Aplicacion.instance.setProfile(new MultitrackUser(-1, "", "", "", "", new Date(), true, 0, 0, false, 0));
        start(launcher());
        boolean login = false;
        for (Intent i = shadowOf(Aplicacion.instance).getNextStartedActivity(); i != null; i = shadowOf(Aplicacion.instance).getNextStartedActivity()) {
            login |= ActivityLogin.class.getName().equals(i.getComponent().getClassName());
        }
        assertTrue(login);
    }

    @Test
    public void refusedLicenceHoldsTheMapBehindItsNotice() throws Exception {
        ActivityMap2 map = start(launcher());
        android.app.Dialog notice = null;
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            android.widget.TextView message = d.findViewById(android.R.id.message);
            if (message != null && map.getString(R.string.err_licencia).equals(message.getText().toString())) {
                notice = d;
            }
        }
        assertTrue(notice.isShowing());
        notice.cancel();
        ShadowLooper.idleMainLooper();
        assertTrue(map.isFinishing());
    }
}
