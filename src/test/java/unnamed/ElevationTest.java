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
import java.util.function.IntBinaryOperator;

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

    /** A GTOPO30-style tile (header and DEM data) of 100 x 100 samples 0.01 degrees apart from W4 and the given north edge, heights by row from the north and column from the west. */
    public static void writeDem(File dir, int north, IntBinaryOperator height) throws Exception {
        dir.mkdirs();
        try (java.io.FileWriter header = new java.io.FileWriter(new File(dir, "W004N" + north + ".HDR"))) {
            header.write("BYTEORDER M\nNROWS 100\nNCOLS 100\nNBITS 16\nULXMAP -4\nULYMAP " + north + "\nXDIM 0.01\nYDIM 0.01\n");
        }
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "W004N" + north + ".DEM")))) {
            for (int row = 0; row < 100; row++) {
                for (int col = 0; col < 100; col++) {
                    out.writeShort(height.applyAsInt(row, col));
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
        writeDem(new File(app.settings.dirDem), 39, (row, col) -> 700 + 3 * row + col);
        app.elevationData.initSources();
        assertEquals(700 + 90 + 70, app.elevationData.elevationAt(38.695, -3.295), 2);
    }

    /**
     * The relief, slope and shadow maps drawn from a DEM tile alone (N36..37 W4..3, quarters 200 m NW,
     * 1200 NE, 2000 SW, 3000 SE): the relief map shows each quarter in its place, the slope map the
     * step between north and south, the shadow map shades flat ground.
     */
    @Test
    public void theElevationMapsDrawADemTileNorthUp() throws Exception {
        Aplicacion app = MapEngine.started();
        writeDem(new File(app.settings.dirDem), 37, (row, col) -> (row < 50 ? 200 : 2000) + (col < 50 ? 0 : 1000));
        app.elevationData.initSources();
        for (String map : new String[]{"relief_map", "slope_map", "shadow_map"}) {
            PreferenceProfiles.getProfilePrefs(app.settings.currentProfile).edit().putBoolean(map, true).commit();
        }
        app.mapManager.initialize(false, new MapRepository.ScanResult2());
        assertColour(200, pixel(MapSource.MapType.RELIEF, 36.75, -3.75));
        assertColour(1200, pixel(MapSource.MapType.RELIEF, 36.75, -3.25));
        assertColour(2000, pixel(MapSource.MapType.RELIEF, 36.25, -3.75));
        assertColour(3000, pixel(MapSource.MapType.RELIEF, 36.25, -3.25));
        assertEquals(0xffffffff, pixel(MapSource.MapType.SLOPE, 36.75, -3.75));
        assertNotEquals(0xffffffff, pixel(MapSource.MapType.SLOPE, 36.5, -3.75));
        assertNotEquals(0xffffffff, pixel(MapSource.MapType.SHADOW, 36.75, -3.75));
    }

    /** The pixel at the place on the elevation map of the type, at its first zoom. */
    private static int pixel(MapSource.MapType type, double lat, double lon) throws Exception {
        for (MapSource m : Aplicacion.instance.mapManager.getMaps()) {
            if (m.getType() != type) continue;
            MapLayer layer = m.layers[0];
            int[] px = layer.getProjection().metersToPixels(lat, lon, new int[2]);
            TileProvider tiles = TileLayerFactory.create(m);
            Bitmap tile = MapEngine.tile(tiles, layer.zoom, px[0] / layer.tileSize, px[1] / layer.tileSize).getBitmap();
            tiles.close();
            return tile.getPixel(px[0] % layer.tileSize, px[1] % layer.tileSize);
        }
        throw new AssertionError(type);
    }

    /** The relief palette's colour for the height, within the bitmap's 5-6-5 bit rounding. */
    private static void assertColour(int height, int colour) {
        int expected = ShadedTileBase.palette[height * ShadedTileBase.PALETTE_SIZE / Aplicacion.instance.settings.maxReliefAltitude];
        for (int shift = 0; shift <= 16; shift += 8) {
            assertEquals(Integer.toHexString(colour), (expected >> shift) & 0xff, (colour >> shift) & 0xff, 8);
        }
    }
}
