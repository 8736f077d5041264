package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;

import com.obdera.oruxmaps.Aplicacion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/** Job 4: elevations from an HGT file in the DEM folder, and the built-in relief map drawn from it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ElevationTest {

    /** 121 x 121 samples (30 arc seconds apart) over N40..41 W4..3: heights rise 4 m a row southward and 1 m a column eastward. */
    static void writeHgt(File dir) throws Exception {
        dir.mkdirs();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "N40W004.HGT")))) {
            for (int row = 0; row <= 120; row++) {
                for (int col = 0; col <= 120; col++) {
                    out.writeShort(500 + 4 * row + col);
                }
            }
        }
    }

    @Test
    public void hgtGivesElevationsAndTheReliefMapDrawsThem() throws Exception {
        Aplicacion app = MapEngine.started();
        writeHgt(new File(app.settings.dirDem));
        // row 60, column 30
        assertEquals(500 + 240 + 30, app.elevationData.elevationAt(40.5 - 10 / 3600.0, -3.75 + 10 / 3600.0), 5);
        assertEquals(-9999, app.elevationData.elevationAt(38.5, -3.5), 0);

        PreferenceProfiles.getProfilePrefs(app.settings.currentProfile).edit().putBoolean("relief_map", true).commit();
        app.mapManager.initialize(false, new MapRepository.ScanResult2());
        MapSource relief = null;
        for (MapSource m : app.mapManager.getMaps()) {
            if (m.getType() == MapSource.MapType.RELIEF) relief = m;
        }
        assertNotNull(relief);
        MapLayer layer = relief.layers[0];
        assertEquals(9, layer.zoom);
        int[] px = layer.getProjection().metersToPixels(40.5, -3.5, new int[2]);
        TileProvider tiles = TileLayerFactory.create(relief);
        Bitmap tile = MapEngine.tile(tiles, layer.zoom, px[0] / layer.tileSize, px[1] / layer.tileSize).getBitmap();
        int x = px[0] % layer.tileSize, y = px[1] % layer.tileSize;
        // higher ground (south) is coloured differently from lower ground (north)
        assertNotEquals(tile.getPixel(x, y - 40), tile.getPixel(x, y + 40));
        tiles.close();
    }

    /** Where no HGT file answers, a GTOPO30-style tile (header and DEM data, 100 x 100 samples over N38..39 W4..3) gives the height: row 30 from the north, column 70 from the west. */
    @Test
    public void aDemTileAnswersWhereNoHgtDoes() throws Exception {
        Aplicacion app = MapEngine.started();
        File dir = new File(app.settings.dirDem);
        dir.mkdirs();
        try (java.io.FileWriter header = new java.io.FileWriter(new File(dir, "W004N39.HDR"))) {
            header.write("BYTEORDER M\nNROWS 100\nNCOLS 100\nNBITS 16\nULXMAP -4\nULYMAP 39\nXDIM 0.01\nYDIM 0.01\n");
        }
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "W004N39.DEM")))) {
            for (int row = 0; row < 100; row++) {
                for (int col = 0; col < 100; col++) {
                    out.writeShort(700 + 3 * row + col);
                }
            }
        }
        app.elevationData.initSources();
        assertEquals(700 + 90 + 70, app.elevationData.elevationAt(38.695, -3.295), 2);
    }
}
