package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** The local tile server: the style request opens an MBTiles file of the maps folder, whose tiles it then serves. */
@RunWith(RobolectricTestRunner.class)
public class TileHttpServerTest {

    /**
     * Builds an unconnected GET to the fixed port the server listens on; the 2 s connect and read
     * timeouts make a server that never came up fail the test instead of hanging it.
     */
    static HttpURLConnection get(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8998/" + path).openConnection();
        c.setConnectTimeout(2000);
        c.setReadTimeout(2000);
        return c;
    }

    /**
     * Reads the whole response body; HttpURLConnection.getInputStream throws for error statuses,
     * so the failing tile request below is checked through its response code alone.
     */
    static byte[] body(HttpURLConnection c) throws Exception {
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    /** Starts the server over an MBTiles file in the maps folder that holds one tile (zoom 5, column 15, TMS row 19). */
    private static TileHttpServer serving(String name, byte[] tileData) throws Exception {
        File dir = new File(MapEngine.started().settings.dirCalibration);
        dir.mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dir, name), null);
        db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
        ContentValues v = new ContentValues();
        v.put("zoom_level", 5);
        v.put("tile_column", 15);
        v.put("tile_row", 19);
        v.put("tile_data", tileData);
        db.insert("tiles", null, v);
        db.close();
        TileHttpServer server = new TileHttpServer();
        server.start();
        // Waits for the server's socket to exist, up to 50 polls of 20 ms (1 s); if it never does,
        // the server is returned anyway and the first request fails.
        for (int i = 0; i < 50 && TileHttpServer.serverSocket == null; i++) Thread.sleep(20);
        return server;
    }

    @Test
    public void servesTheStyleThenTheTilesOfTheNamedMbTiles() throws Exception {
        byte[] vectorTile = {0x1f, (byte) 0x8b, 8, 0, 1, 2, 3};
        TileHttpServer server = serving("city.mbtiles", vectorTile);
        try {
            HttpURLConnection style = get("city.mbtiles/style.json");
            assertEquals(200, style.getResponseCode());
            assertTrue(new String(body(style), "UTF-8").contains("\"version\": 8"));

            // The URL row counts from the top and the stored row from the bottom: at zoom 5 there
            // are 32 rows, so row 12 maps to 31 - 12 = 19, the stored tile. A .pbf tile comes back
            // labelled gzip-encoded, with its stored bytes unchanged.
            HttpURLConnection tile = get("tiles/5/15/12.pbf");
            assertEquals(200, tile.getResponseCode());
            assertEquals("gzip", tile.getHeaderField("Content-Encoding"));
            assertArrayEquals(vectorTile, body(tile));
            // Row 13 maps to stored row 18, where nothing is stored, and the server answers 500.
            assertEquals(500, get("tiles/5/15/13.pbf").getResponseCode());
        } finally {
            server.stop();
        }
    }

    @Test
    public void servesThePngTilesOfARasterMbTiles() throws Exception {
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10};
        TileHttpServer server = serving("relief.mbtiles", png);
        try {
            assertEquals(200, get("relief.mbtiles/style.json").getResponseCode());
            HttpURLConnection tile = get("tiles/5/15/12.png");
            assertEquals(200, tile.getResponseCode());
            assertEquals("image/png", tile.getContentType());
            assertArrayEquals(png, body(tile));
        } finally {
            server.stop();
        }
    }
}
