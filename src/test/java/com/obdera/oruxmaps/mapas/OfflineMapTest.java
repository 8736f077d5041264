package com.obdera.oruxmaps.mapas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.actividades.ActivityMap;
import com.obdera.oruxmaps.actividades.ActivityMapSelector;
import com.obdera.oruxmaps.actividades.ActivityMenuPpal;
import com.obdera.oruxmaps.actividades.AppStatus;
import com.obdera.oruxmaps.misviews.MosaicView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * An offline map made on the card (calibration file and 3 x 3 tiles of 512 px) is found by the old
 * map index and placed by its translator; picked from the start menu, the old map shows it, and a
 * drag and the zoom button pan and zoom it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(manifest = "legacy/AndroidManifest.xml", application = AppStatus.class, qualifiers = "w411dp-h731dp")
public class OfflineMapTest {
	private static final int[] COLORS = { Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN,
			Color.MAGENTA, Color.WHITE, Color.GRAY, Color.BLACK };

	public static MapaRaiz makeMap(AppStatus app) throws Exception {
		File dir = new File(app.directorioMapas, "demo");
		assertTrue(dir.mkdirs() || dir.isDirectory());
		try (FileWriter w = new FileWriter(new File(dir, "demo.otrk2.xml"))) {
			w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
					+ "<OruxTracker versionCode=\"2.0\">"
					+ "<MapCalibration layers=\"false\" layerLevel=\"0\"><MapName>demo</MapName>"
					+ "<MapChunks xMax=\"3\" yMax=\"3\" datum=\"WGS84\" projection=\"Latitude/Longitude\""
					+ " img_height=\"512\" img_width=\"512\" file_name=\"demo\"/>"
					+ "<MapDimensions height=\"1536\" width=\"1536\"/>"
					+ "<MapBounds minLat=\"42.0\" maxLat=\"42.1\" minLon=\"-8.1\" maxLon=\"-8.0\"/>"
					+ "<CalibrationPoints>"
					+ "<CalibrationPoint corner=\"TL\" lon=\"-8.1\" lat=\"42.1\"/>"
					+ "<CalibrationPoint corner=\"BR\" lon=\"-8.0\" lat=\"42.0\"/>"
					+ "<CalibrationPoint corner=\"TR\" lon=\"-8.0\" lat=\"42.1\"/>"
					+ "<CalibrationPoint corner=\"BL\" lon=\"-8.1\" lat=\"42.0\"/>"
					+ "</CalibrationPoints></MapCalibration></OruxTracker>");
		}
		for (int x = 0; x < 3; x++)
			for (int y = 0; y < 3; y++) {
				Bitmap b = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
				b.eraseColor(COLORS[y * 3 + x]);
				try (FileOutputStream out = new FileOutputStream(new File(dir, "demo_" + x + "_" + y + ".jpg"))) {
					b.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
			}
		MapasManager.reiniciaMapasDesdeDirectorioMapas();
		return MapasManager.mapaAqui("demo");
	}

	@Test
	public void offlineMapOpensFromTheMenuPansAndZooms() throws Exception {
		AppStatus app = (AppStatus) RuntimeEnvironment.getApplication();
		MapaRaiz mr = makeMap(app);
		assertNotNull("the map index finds the new map", mr);
		assertEquals(1, MapasManager.mapasAqui(-8.05, 42.05).size());
		int[] xy = new int[2];
		mr.capasMapa[0].traductor.LatLonToXY(42.05, -8.05, xy);
		assertEquals(768, xy[0], 1);
		assertEquals(768, xy[1], 1);

		// The menu's map button asks the map selector for an offline map; its answer opens the map.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(app, ActivityMenuPpal.class);
		ActivityMenuPpal menu = Robolectric.buildActivity(ActivityMenuPpal.class, launch).setup().get();
		menu.findViewById(R.id.ver_mapa).performClick();
		Intent selector = shadowOf(menu).getNextStartedActivity();
		assertEquals(ActivityMapSelector.class.getName(), selector.getComponent().getClassName());
		assertTrue(selector.getBooleanExtra("onlyOffline", false));
		shadowOf(menu).receiveResult(selector, 99, new Intent().putExtra("mapaId", mr.id));
		Intent open = shadowOf(menu).getNextStartedActivity();
		assertEquals(ActivityMap.class.getName(), open.getComponent().getClassName());
		assertEquals("demo", open.getStringExtra("fichero_mapa"));

		ActivityMap map = Robolectric.buildActivity(ActivityMap.class, open).setup().get();
		settle();
		MosaicView view = (MosaicView) map.findViewById(R.id.mapaview);
		int cx = view.getWidth() / 2, cy = view.getHeight() / 2;
		// the map opens at its centre: tile (1,1)
		assertEquals(COLORS[4], pixel(view, cx, cy));

		// a drag of 300 px to the left shows the map 300 px further east: tile (2,1) starts at 1024
		drag(map, cx, cy, cx - 300, cy);
		assertEquals(COLORS[5], pixel(view, cx, cy));
		assertEquals(COLORS[4], pixel(view, cx - 60, cy)); // map x 1008

		// three steps of the zoom button: 2x, so 60 px are 30 px of map
		for (int i = 0; i < 3; i++)
			map.findViewById(R.id.zoom_mas_button).performClick();
		assertEquals(COLORS[5], pixel(view, cx - 60, cy)); // map x 1038
	}

	private static void drag(Activity a, int x0, int y0, int x1, int y1) throws InterruptedException {
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 10; i++)
			a.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
					x0 + (x1 - x0) * i / 10f, y0 + (y1 - y0) * i / 10f, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x1, y1, 0));
		settle();
	}

	private static void settle() throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
	}

	/** Draws the view twice (tiles are fetched on the first draw) and reads one pixel. */
	private static int pixel(MosaicView view, int x, int y) throws InterruptedException {
		Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(b));
		settle();
		b.eraseColor(Color.TRANSPARENT);
		view.draw(new Canvas(b));
		return b.getPixel(x, y);
	}
}
