/*
 * Builds offline maps on disk in the app's calibration folder and reads their tiles back through
 * the provider that TileLayerFactory returns. One test writes an MBTiles SQLite file and the other
 * an OTRK calibration XML with a PNG chunk. Each test fills its tile with one solid colour and
 * checks the pixel at (128, 128), the centre of a 256-pixel tile, so the right colour shows the
 * right tile was found. The scan with mapManager.initialize runs only after the files are written,
 * and each provider is closed when done.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;

import com.obdera.oruxmaps.Aplicacion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

/** Job 1 and 2: the maps folder is indexed at start and an offline map's tiles load through its tile provider. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OfflineMapsTest {

    @Test
    public void mbTilesInTheMapsFolderAreIndexedAndTheirTilesLoad() throws Exception {
        Aplicacion app = MapEngine.started();
        File dir = new File(app.settings.dirCalibration, "spain");
        // mkdirs returning true also shows the folder did not exist before, so no earlier file is
        // picked up.
        assertTrue(dir.mkdirs());
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dir, "madrid.mbtiles"), null);
        db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)");
        db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
        // The bounds span lon -4 to -3 and lat 40 to 41, so the point 40.4, -3.7 checked below
        // lies inside them.
        db.execSQL("INSERT INTO metadata VALUES ('bounds', '-4.0,40.0,-3.0,41.0')");
        ContentValues v = new ContentValues();
        v.put("zoom_level", 5);
        v.put("tile_column", 15);
        // At zoom 5 there are 32 rows, so map row 12 is kept as 31 - 12 = 19.
        v.put("tile_row", 19); // map row 12, stored bottom up
        v.put("tile_data", MapEngine.png(Color.RED));
        db.insert("tiles", null, v);
        db.close();

        // Collects the paths the scan could not read; an empty list means the MBTiles file parsed.
        MapRepository.ScanResult2 warnings = new MapRepository.ScanResult2();
        app.mapManager.initialize(true, warnings);
        assertEquals(0, warnings.failedPaths.size());
        MapSource map = app.mapManager.findMapByName("madrid");
        // The map list is the failure message, so a failure shows what the scan did find.
        assertNotNull(app.mapManager.getMaps().toString(), map);
        assertEquals(map, app.mapManager.findClosestMap(40.4, -3.7));

        TileProvider tiles = TileLayerFactory.create(map);
        // At zoom 5, lon -3.7 gives (180 - 3.7) / 360 * 32 = 15.67, so column 15, and lat 40.4
        // falls in row 12, which is the tile asked for here.
        BitmapDecoder tile = MapEngine.tile(tiles, 5, 15, 12);
        assertNotNull(tile);
        assertEquals(Color.RED, tile.getBitmap().getPixel(128, 128));
        tiles.close();
    }

    @Test
    public void anOtrkMapReadsItsTilesFromTheImageFilesNamedAfterIt() throws Exception {
        Aplicacion app = MapEngine.started();
        File dir = new File(app.settings.dirCalibration, "valle");
        assertTrue(dir.mkdirs());
        // One 256 by 256 chunk (xMax and yMax 1) calibrated at its four corners to the bounds;
        // file_name "valle" names the chunk image written below as valle_0_0.png.
        try (FileWriter w = new FileWriter(new File(dir, "valle.otrk2.xml"))) {
            w.write("<OruxTracker versionCode=\"2.0\"><MapCalibration layers=\"false\" layerLevel=\"0\">"
                    + "<MapName><![CDATA[valle]]></MapName><MapChunks xMax=\"1\" yMax=\"1\" datum=\"WGS84\" projection=\"Mercator\""
                    + " img_height=\"256\" img_width=\"256\" file_name=\"valle\"/><MapDimensions height=\"256\" width=\"256\"/>"
                    + "<MapBounds minLat=\"40.4\" maxLat=\"40.5\" minLon=\"-3.8\" maxLon=\"-3.7\"/><CalibrationPoints>"
                    + "<CalibrationPoint corner=\"TL\" lon=\"-3.8\" lat=\"40.5\"/><CalibrationPoint corner=\"BR\" lon=\"-3.7\" lat=\"40.4\"/>"
                    + "<CalibrationPoint corner=\"TR\" lon=\"-3.7\" lat=\"40.5\"/><CalibrationPoint corner=\"BL\" lon=\"-3.8\" lat=\"40.4\"/>"
                    + "</CalibrationPoints></MapCalibration></OruxTracker>");
        }
        Files.write(new File(dir, "valle_0_0.png").toPath(), MapEngine.png(Color.GREEN));
        // Rescans after both files exist; warnings are not checked in this test.
        app.mapManager.initialize(true, new MapRepository.ScanResult2());
        MapSource map = app.mapManager.findMapByName("valle");
        assertNotNull(app.mapManager.getMaps().toString(), map);

        TileProvider tiles = TileLayerFactory.create(map);
        // The layer's own zoom is used because it comes from the calibration rather than being
        // fixed by the test.
        assertEquals(Color.GREEN, MapEngine.tile(tiles, map.layers[0].zoom, 0, 0).getBitmap().getPixel(128, 128));
        tiles.close();
    }
}
