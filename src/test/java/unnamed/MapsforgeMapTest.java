/*
 * Two Robolectric tests run a generated mapsforge file through the app. The first rescans the maps
 * folder, renders the tile through the map's tile layer and opens the theme settings screen on the
 * renderer's style menu. The second starts the main map activity, picks the theme from the maps
 * drawer, and checks that the tile layer is rebuilt and draws with it. Both tests share the THEME
 * document and the town writer, and both judge rendering by sampling the lake's centre against a
 * corner.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.actividades.ActivityMap2;
import com.obdera.oruxmaps.actividades.ActivityMap2Test;
import com.obdera.oruxmaps.actividades.MapsforgeThemeSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.util.MercatorProjection;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;

/**
 * A mapsforge map file in the maps folder: indexed, drawn by the mapsforge renderer with the
 * chosen render theme, whose style menu the theme settings screen then lists.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapsforgeMapTest {

    /**
     * The default style "plain" enables category water and offers "lakes" as an overlay, so the
     * blue water rule draws and the white map background shows everywhere else; only "plain" is
     * visible.
     */
    static final String THEME = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<rendertheme xmlns=\"http://mapsforge.org/renderTheme\" version=\"5\" map-background=\"#ffffff\">\n"
            + "<stylemenu id=\"menu\" defaultvalue=\"plain\" defaultlang=\"en\">\n"
            + "<layer id=\"lakes\" enabled=\"true\"><name lang=\"en\" value=\"Lakes\"/><cat id=\"lakes\"/></layer>\n"
            + "<layer id=\"plain\" visible=\"true\"><name lang=\"en\" value=\"Plain\"/><cat id=\"water\"/>"
            + "<overlay id=\"lakes\"/></layer>\n"
            + "</stylemenu>\n"
            + "<rule e=\"way\" k=\"natural\" v=\"water\" cat=\"water\"><area fill=\"#0000ff\"/></rule>\n"
            + "</rendertheme>\n";

    /** Writes town.map into the maps folder: one tile with a lake in its middle half; gives the tile's x and y. */
    static int[] town(File dir) throws Exception {
        // This is the zoom-10 tile holding lon -3.7, lat 40.5.
        int x = MercatorProjection.longitudeToTileX(-3.7, MapsforgeFile.ZOOM);
        int y = MercatorProjection.latitudeToTileY(40.5, MapsforgeFile.ZOOM);
        double top = MercatorProjection.tileYToLatitude(y, MapsforgeFile.ZOOM);
        double bottom = MercatorProjection.tileYToLatitude(y + 1, MapsforgeFile.ZOOM);
        double left = MercatorProjection.tileXToLongitude(x, MapsforgeFile.ZOOM);
        double right = MercatorProjection.tileXToLongitude(x + 1, MapsforgeFile.ZOOM);
        // Taking points a quarter in from each edge gives a lake over roughly the middle half of
        // the tile, so pixel 128 of 256 lies inside it and pixel 32 outside.
        int n = (int) ((top * 3 + bottom) / 4 * 1e6), s = (int) ((top + bottom * 3) / 4 * 1e6);
        int w = (int) ((left * 3 + right) / 4 * 1e6), e = (int) ((left + right * 3) / 4 * 1e6);
        dir.mkdirs();
        MapsforgeFile.write(new File(dir, "town.map"), x, y, new int[][]{{n, w}, {n, e}, {s, e}, {s, w}, {n, w}});
        return new int[]{x, y};
    }

    @Test
    public void mapsforgeFileIsIndexedDrawnAndItsThemeMenuListed() throws Exception {
        Aplicacion app = MapEngine.started();
        File dir = new File(app.settings.dirCalibration);
        int[] xy = town(dir);
        int x = xy[0], y = xy[1];
        File theme = new File(dir, "lakes.xml");
        try (FileWriter out = new FileWriter(theme)) {
            out.write(THEME);
        }
        PreferenceProfiles.getProfilePrefs(app.settings.currentProfile).edit().putString("mapstyle", theme.getAbsolutePath()).commit();

        MapRepository.ScanResult2 warnings = new MapRepository.ScanResult2();
        // The rescan runs after both files are in place; a failed path would mean the generated
        // map was rejected.
        app.mapManager.initialize(true, warnings);
        assertEquals(0, warnings.failedPaths.size());
        MapSource map = app.mapManager.findMapByName("town");
        // On failure the message lists every map that was indexed.
        assertNotNull(app.mapManager.getMaps().toString(), map);
        assertEquals(MapSource.MapType.MAPSFORGE, map.getType());

        MapTileLayer renderer = (MapTileLayer) TileLayerFactory.create(map);
        Bitmap tile = MapEngine.tile(renderer, MapsforgeFile.ZOOM, x, y).getBitmap();
        int size = tile.getWidth();
        // The centre lies in the lake, so it is blue; the point at one eighth is outside the
        // middle half and shows the theme's white background.
        assertEquals(Color.BLUE, tile.getPixel(size / 2, size / 2));
        assertEquals(Color.WHITE, tile.getPixel(size / 8, size / 8));

        assertNotNull(renderer.getStyle());
        // The screen gets the renderer's style menu as its extra, and the renderer is closed only
        // after the screen is set up.
        MapsforgeThemeSettings screen = Robolectric.buildActivity(MapsforgeThemeSettings.class,
                new Intent(app, MapsforgeThemeSettings.class).putExtra("renderthememenu", renderer.getStyle())).setup().get();
        renderer.close();
        PreferenceScreen menu = (PreferenceScreen) screen.findPreference("renderthememenu");
        ListPreference styles = (ListPreference) menu.getPreference(0);
        // The style list holds only visible layers, so "Plain" comes first; the next preference is
        // the "Lakes" overlay, checked because the theme marks it enabled.
        assertEquals("Plain", styles.getEntries()[0].toString());
        assertEquals("Lakes", menu.getPreference(1).getTitle().toString());
        assertTrue(((android.preference.CheckBoxPreference) menu.getPreference(1)).isChecked());
    }

    @Test
    public void aThemePickedInTheMapsDrawerDrawsTheMapsNextTiles() throws Exception {
        ActivityMap2Test.installed(1);
        ActivityMap2 map = ActivityMap2Test.start(ActivityMap2Test.launcher());
        Aplicacion app = Aplicacion.instance;
        // Unlike the first test, the theme goes into the styles folder rather than the maps
        // folder.
        int[] xy = town(new File(app.settings.dirCalibration));
        File theme = new File(app.settings.dirStyles, "lakes.xml");
        theme.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(theme)) {
            out.write(THEME);
        }
        app.mapManager.initialize(true, new MapRepository.ScanResult2());
        // This passes the town map's timestamp as mapaId in a result for request 2, so the theme
        // picked next applies to that map's layer.
        map.onActivityResult(2, 99, new Intent().putExtra("mapaId", app.mapManager.findMapByName("town").getTimestamp()));
        // the drawer's row of that style
        assertTrue(reopens(map, () -> map.dispatchMenuAction(R.id.nav_maps_theme, theme.getAbsolutePath())));
        // The new layer must draw the lake blue, which shows the picked theme reached the
        // renderer.
        Bitmap tile = MapEngine.tile(map.getMapController().getTileLayer(), MapsforgeFile.ZOOM, xy[0], xy[1]).getBitmap();
        assertEquals(Color.BLUE, tile.getPixel(tile.getWidth() / 2, tile.getHeight() / 2));
        // the theme screen's style menu, changed
        assertTrue(reopens(map, () -> map.onActivityResult(12, android.app.Activity.RESULT_OK, null)));
    }

    /** Whether the main map opens its map's tile layer anew (within 10 s) after the action. */
    private static boolean reopens(ActivityMap2 map, Runnable action) throws InterruptedException {
        // The layers are compared by identity, so only a new layer object counts; 200 polls of 50
        // ms cap the wait at 10 s while the main looper runs its queued work.
        TileProvider before = map.getMapController().getTileLayer();
        action.run();
        for (int i = 0; i < 200 && map.getMapController().getTileLayer() == before; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        return map.getMapController().getTileLayer() != before;
    }
}
