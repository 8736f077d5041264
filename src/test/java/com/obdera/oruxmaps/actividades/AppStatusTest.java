/*
 * Checks the settings that AppStatus loads when the application starts, and that
 * restorePreferences reloads them. It runs under the manifest and Application class named in
 * @Config. It first asserts the values present at start. It then writes new values into the
 * default shared preferences and calls restorePreferences. Last, it checks the converted results.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.mapas.MapaRaiz;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The older program's Application loads its settings at start (folders on the card, units, the
 * datum handed to the maps) and again after the settings screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(manifest = "legacy/AndroidManifest.xml", application = AppStatus.class)
public class AppStatusTest {

	@Test
	public void loadsSettingsAtStartAndAgain() {
		// The application must be the same object that AppStatus.getInstance returns.
		AppStatus app = (AppStatus) RuntimeEnvironment.getApplication();
		assertSame(app, AppStatus.getInstance());
		assertTrue(app.firstTime);
		assertTrue(app.directorioMapas.startsWith(app.sdcard) && app.directorioMapas.endsWith("/mapfiles/"));
		assertEquals(" km", app.unitsDist);
		// 512 MiB, written out as bytes.
		assertEquals(512L * 1024 * 1024, app.cache_max);
		// The datum object is shared with MapaRaiz, not copied into it.
		assertSame(app.datum, MapaRaiz._datum);
		assertEquals(R.id.enable_gps_button, app.botonesUp[0]);

		// "first_time3_4_2" set to false sits beside the unit, button, accuracy and folder values
		// being changed.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("units_dist", "mi")
				.putString("app_autodist", "2").putString("botonesAbajo", "3,5").putString("gps_precision", "0")
				.putString("dir_routes", "/x/tracks").putBoolean("first_time3_4_2", false).commit();
		app.restorePreferences();
		// Miles per metre: 1 ÷ 1609.344 ≈ 0.000621371192.
		assertEquals(0.000621371192, app.coefUnitsDist, 1e-12);
		// the segment distance is kept in metres: 2 miles
		assertEquals(3218.69, app.autoDist, 0.01);
		// "3,5" is a list of button numbers, read in order as the zoom-in and zoom-out buttons.
		assertArrayEquals(new int[] { R.id.zoom_mas_button, R.id.zoom_menos_button }, app.botonesDown);
		// 0 means any accuracy
		assertEquals(Integer.MAX_VALUE, app.distanciaPrecisionGPS);
		// A trailing slash is added to the routes folder "/x/tracks".
		assertEquals("/x/tracks/", app.directorioRutas);
	}
}
