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

/** Job 1 and 2: the maps folder is indexed at start and an offline map's tiles load through its tile provider. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OfflineMapsTest {

    @Test
    public void mbTilesInTheMapsFolderAreIndexedAndTheirTilesLoad() throws Exception {
        Aplicacion app = MapEngine.started();
        File dir = new File(app.settings.dirCalibration, "spain");
        assertTrue(dir.mkdirs());
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dir, "madrid.mbtiles"), null);
        db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)");
        db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
        db.execSQL("INSERT INTO metadata VALUES ('bounds', '-4.0,40.0,-3.0,41.0')");
        ContentValues v = new ContentValues();
        v.put("zoom_level", 5);
        v.put("tile_column", 15);
        v.put("tile_row", 19); // map row 12, stored bottom up
        v.put("tile_data", MapEngine.png(Color.RED));
        db.insert("tiles", null, v);
        db.close();

        MapRepository.ScanResult2 warnings = new MapRepository.ScanResult2();
        app.mapManager.initialize(true, warnings);
        assertEquals(0, warnings.failedPaths.size());
        MapSource map = app.mapManager.findMapByName("madrid");
        assertNotNull(app.mapManager.getMaps().toString(), map);
        assertEquals(map, app.mapManager.findClosestMap(40.4, -3.7));

        TileProvider tiles = TileLayerFactory.create(map);
        BitmapDecoder tile = MapEngine.tile(tiles, 5, 15, 12);
        assertNotNull(tile);
        assertEquals(Color.RED, tile.getBitmap().getPixel(128, 128));
        tiles.close();
    }
}
