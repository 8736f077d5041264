package com.obdera.oruxmaps.mapas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.obdera.oruxmaps.actividades.AppStatus;
import com.obdera.oruxmaps.misviews.MosaicView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * An offline map made on the card (calibration file and 3 x 3 tiles of 512 px) is found by the old
 * map index, placed by its translator and shown by the old mosaic view, which pans and zooms.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(manifest = "legacy/AndroidManifest.xml", application = AppStatus.class)
public class OfflineMapTest {
	private static final int[] COLORS = { Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN,
			Color.MAGENTA, Color.WHITE, Color.GRAY, Color.BLACK };

	static MapaRaiz makeMap(AppStatus app) throws Exception {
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
	public void offlineMapOpensPansAndZooms() throws Exception {
		AppStatus app = (AppStatus) RuntimeEnvironment.getApplication();
		MapaRaiz mr = makeMap(app);
		assertNotNull("the map index finds the new map", mr);
		assertEquals(1, MapasManager.mapasAqui(-8.05, 42.05).size());

		int[] xy = new int[2];
		mr.capasMapa[0].traductor.LatLonToXY(42.05, -8.05, xy);
		assertEquals(768, xy[0], 1);
		assertEquals(768, xy[1], 1);
		double[] ll = new double[2];
		mr.capasMapa[0].traductor.XYToLatLon(0, 1536, ll);
		assertEquals(42.0, ll[0], 1e-6);
		assertEquals(-8.1, ll[1], 1e-6);

		mr.setDownloader(MapDownloaderFactory.getInstance(mr));
		final MosaicView view = new MosaicView(app);
		view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 400, 400);
		view.setDibujate(true);
		Handler main = new Handler(Looper.getMainLooper());
		final MapaRaiz map = mr;
		view.paraRecolocador(new Runnable() {
			public void run() {
				view.iniciaMosaico(map, 0, null);
				view.reiniciaRecolocador(null, null);
			}
		}, main);
		settle();

		view.irXY(1100, 768); // tile column 2 starts at 1024
		assertEquals(COLORS[4], pixel(view, 50, 200)); // map x 950: tile (1,1)
		assertEquals(COLORS[5], pixel(view, 350, 200)); // map x 1250: tile (2,1)

		view.setImageZoom(2f, true); // 200 px of map in 400 px of view
		assertEquals(COLORS[5], pixel(view, 50, 200)); // map x 1025: tile (2,1)

		view.setImageZoom(1f, true);
		view.irXY(768, 1100); // pan down: row 2 starts at 1024
		assertEquals(COLORS[4], pixel(view, 200, 50)); // map y 950: tile (1,1)
		assertEquals(COLORS[7], pixel(view, 200, 350)); // map y 1250: tile (1,2)
	}

	private static void settle() throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
	}

	/** Draws the view twice (tiles are fetched on the first draw) and reads one pixel. */
	private static int pixel(MosaicView view, int x, int y) throws InterruptedException {
		Bitmap b = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(b));
		settle();
		b.eraseColor(Color.TRANSPARENT);
		view.draw(new Canvas(b));
		return b.getPixel(x, y);
	}
}
