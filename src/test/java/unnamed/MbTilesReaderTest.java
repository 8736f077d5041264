/*
 * Builds an MBTiles SQLite file by hand, with a bounds row and one red tile at zooms 5 and 6, then
 * reads it back through MbTilesReader and its ImageDatabase view. The rows are stored in TMS
 * order, so the lookups check that the reader flips map rows.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.obdera.oruxmaps.Start;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;

@RunWith(RobolectricTestRunner.class)

public class MbTilesReaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static byte[] png(int color) {
        Bitmap b = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** An MBTiles file: its area, zooms and tile size as the map index reads them, and tiles by map row (rows stored bottom up). */
    @Test
    public void readsMbTilesLikeTheMapIndexAndTheTileLoader() {
        File f = new File(tmp.getRoot(), "area.mbtiles");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(f, null);
        db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)");
        db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
        // Bounds are stored as west, south, east, north; getBounds below returns them as south,
        // north, west, east.
        db.execSQL("INSERT INTO metadata VALUES ('bounds', '-4.0,40.0,-3.0,41.0')");
        byte[] tile = png(Color.RED);
        for (int z = 5; z <= 6; z++) {
            ContentValues v = new ContentValues();
            v.put("zoom_level", z);
            // Column and row double from zoom 5 to zoom 6: column 30 and map row 24, which is
            // stored as TMS row 63 - 24 = 39.
            v.put("tile_column", 15 << (z - 5));
            // map row 12 at zoom 5 is stored as TMS row 2^5 - 1 - 12 = 19
            v.put("tile_row", (1 << z) - 1 - (12 << (z - 5)));
            v.put("tile_data", tile);
            db.insert("tiles", null, v);
        }
        db.close();

        MbTilesReader reader = new MbTilesReader(f.getAbsolutePath());
        reader.open();
        assertArrayEquals(new double[]{40.0, 41.0, -4.0, -3.0}, reader.getBounds(), 1e-9);
        assertArrayEquals(new int[]{5, 6}, reader.getZoomRange());
        assertEquals(256, reader.getTileSize());
        // Tiles are read through the ImageDatabase interface.
        ImageDatabase tiles = reader;
        assertArrayEquals(tile, tiles.getTileData(15, 12, 5));
        assertNotNull(tiles.getBitmap(30, 24, 6, 256));
        // Map row 19 would be TMS row 12, which holds nothing, so the null shows the row is
        // flipped rather than used as stored.
        assertNull(tiles.getTileData(15, 19, 5));
        reader.close();
    }
}
