/*
 * Robolectric tests drive the start menu and the map screen on a simulated device and check which
 * screen each button or menu item starts. Each test builds ActivityMenuPpal from a launcher intent
 * and runs it through setup, which creates, starts and resumes it. The first-run test follows the
 * path from stored preferences to the welcome dialog and the folders, then to the bundled world
 * map, the map index and a tile read. assertStarted takes the next started intent from the
 * activity's shadow, so its calls must come in the order the screens were started.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.actividades.preferences.ActivityPreferencesXML2;
import com.obdera.oruxmaps.mapas.MapDownloaderFactory;
import com.obdera.oruxmaps.mapas.MapDownloaderInterface;
import com.obdera.oruxmaps.mapas.MapaRaiz;
import com.obdera.oruxmaps.mapas.MapasManager;
import com.obdera.oruxmaps.mapas.OfflineMapTest;
import com.obdera.oruxmaps.misviews.TourDialog;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The older program's start menu: the first run sets the defaults and makes the folders; the menu
 * and the old map open their screens by intent.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(manifest = "legacy/AndroidManifest.xml", application = AppStatus.class, qualifiers = "w411dp-h731dp")
public class ActivityMenuPpalTest {

	@Test
	public void firstRunSetsDefaultsAndMakesTheFolders() throws Exception {
		AppStatus app = (AppStatus) RuntimeEnvironment.getApplication();
		// Storage must read as mounted before setup runs, because the folder and world-map checks
		// below look for files under app.sdcard.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(app, ActivityMenuPpal.class);
		ActivityMenuPpal menu = Robolectric.buildActivity(ActivityMenuPpal.class, launch).setup().get();
		assertFalse(menu.isFinishing());
		// Setup alone completes the first-run work: the flag is cleared, the first-run preference
		// reads false, and the dashboard defaults and the 15 up-buttons are in place.
		assertFalse(app.firstTime);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		assertEquals(app.sdcard + "/oruxmaps/tracklogs/", prefs.getString("dir_routes", null));
		assertFalse(prefs.getBoolean("first_time3_4_2", true));
		assertEquals("15", prefs.getString("dashboard_upper_left", null));
		assertEquals(15, app.botonesUp.length);

		// no "no storage card" dialog: the welcome dialog is the last; accepted, it makes the folders
		AlertDialog welcome = (AlertDialog) ShadowDialog.getLatestDialog();
		// The click only posts its work, so the main looper is idled before the folders are
		// checked.
		welcome.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		for (String dir : new String[] { "mapfiles", "tracklogs", "geocaches", "cursors" })
			assertTrue(dir, new File(app.sdcard, "oruxmaps/" + dir).isDirectory());
		// with the bundled world map
		assertTrue(new File(app.sdcard, "oruxmaps/mapfiles/world/OruxMapsImages.db").isFile());
		// closing the tour of the program builds the map index, which finds the world map
		TourDialog tour = null;
		// Of the dialogs the shadow recorded, the loop keeps the last TourDialog that is still
		// showing and skips any already closed.
		for (android.app.Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof TourDialog && d.isShowing()) tour = (TourDialog) d;
		tour.cancel();
		// The loop polls up to 300 times with 20 ms pauses, about 6 seconds in all; idling each
		// turn runs what other threads posted to the main thread, and sleeping gives those threads
		// time.
		for (int i = 0; i < 300 && MapasManager.mapaAqui("world") == null; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		MapaRaiz world = MapasManager.mapaAqui("world");
		int[] xy = new int[2];
		world.capasMapa[0].traductor.LatLonToXY(0, 0, xy);
		assertEquals(256, xy[0], 1);
		assertEquals(256, xy[1], 1);
		// A tile source is made for the found map and must open before any image is read;
		// closeSource releases it at the end.
		MapDownloaderInterface tiles = MapDownloaderFactory.getInstance(world);
		assertTrue(tiles.openSource(null));
		assertEquals(256, tiles.getImage(1, 0, 1).getWidth());
		tiles.closeSource();
	}

	@Test
	public void menusOpenTheirScreens() throws Exception {
		AppStatus app = (AppStatus) RuntimeEnvironment.getApplication();
		// makeMap builds a map whose name is then passed to the map screen in the fichero_mapa
		// extra.
		MapaRaiz mr = OfflineMapTest.makeMap(app);
		ActivityMenuPpal menu = Robolectric.buildActivity(ActivityMenuPpal.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, ActivityMenuPpal.class))
				.setup().get();
		menu.findViewById(R.id.configurar).performClick();
		assertStarted(menu, ActivityPreferencesXML2.class);

		ActivityMap map = Robolectric.buildActivity(ActivityMap.class,
				new Intent(app, ActivityMap.class).putExtra("fichero_mapa", mr.mapName)).setup().get();
		// Idling runs the work the map screen posted during setup before its options menu is used.
		ShadowLooper.idleMainLooper();
		// Each clickMenuItem must report the item as handled and start the named screen; the
		// tracks and waypoints screens also receive the map's position, latitude 42.05 and
		// longitude -8.05.
		assertTrue(shadowOf(map).clickMenuItem(499));
		Intent tracks = assertStarted(map, ActivityTracks.class);
		assertEquals(42.05, tracks.getDoubleExtra("lat", 0), 1e-6);
		assertTrue(shadowOf(map).clickMenuItem(6999));
		assertEquals(-8.05, assertStarted(map, ActivityWaypoints.class).getDoubleExtra("lon", 0), 1e-6);
		assertTrue(shadowOf(map).clickMenuItem(22));
		assertStarted(map, ActivityMapSelector.class);
		assertTrue(shadowOf(map).clickMenuItem(0));
		assertStarted(map, ActivityPreferencesXML2.class);
	}

	@Test
	public void onlineMapOpensTheDefaultMapOfTheBundledList() throws Exception {
		AppStatus app = (AppStatus) RuntimeEnvironment.getApplication();
		ActivityMenuPpal menu = Robolectric.buildActivity(ActivityMenuPpal.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, ActivityMenuPpal.class))
				.setup().get();
		// The online-map button must start ActivityMap, and that same intent is then used to build
		// the map screen.
		menu.findViewById(R.id.abrir_google).performClick();
		ActivityMap map = Robolectric.buildActivity(ActivityMap.class, assertStarted(menu, ActivityMap.class)).setup().get();
		// the map view's own thread hands the loading back to the screen
		for (int i = 0; i < 300 && ShadowToast.getTextOfLatestToast() == null; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		// no file of the user's own: "Google Maps" (AppStatus's default) comes from the bundled list
		assertFalse(map.isFinishing());
		// The toast is the loading message, a space and the map's name.
		assertEquals(app.getString(R.string.cargando_map) + " Google Maps", ShadowToast.getTextOfLatestToast());
	}

	private static Intent assertStarted(Activity from, Class<? extends Activity> screen) {
		// getNextStartedActivity removes the intent from the shadow's queue, so each call checks
		// the next start in order.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), i.getComponent().getClassName());
		// the screen is declared in the program's manifest
		assertTrue(from.getPackageManager().resolveActivity(i, 0) != null);
		return i;
	}
}
