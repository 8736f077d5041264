/*
 * Builds on-disk fixtures and drives the map selector with them. offlineMap writes a one-tile
 * MBTiles SQLite file, and onlineSource writes the user's online sources XML, which the downloader
 * tests reuse. The first test shows that a new offline map is listed only after the offline tab's
 * refresh. Clicking the map finishes the screen with result 99 and the map's timestamp as its id.
 * In online mode, a source is reached through the layer groups and returned by name. The second
 * test shows the bundled sources when the user has no file of their own.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Job 1: the selector lists the offline maps (after a refresh) and online sources; picking one returns it. */
@RunWith(RobolectricTestRunner.class)
public class MapSelectorTest {

    /**
     * The name must be new. Creating the metadata table in an existing file throws, because the
     * CREATE TABLE statements have no IF NOT EXISTS.
     */
    static File offlineMap(File dir, String name) {
        dir.mkdirs();
        File f = new File(dir, name + ".mbtiles");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(f, null);
        db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)");
        db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
        // MBTiles bounds run west,south,east,north, so this is the box from longitude −4 to −3 and
        // latitude 40 to 41.
        db.execSQL("INSERT INTO metadata VALUES ('bounds', '-4.0,40.0,-3.0,41.0')");
        ContentValues v = new ContentValues();
        // This is the tile over the bounds at zoom 5 in TMS row order. x = floor(176/360·32) = 15,
        // the XYZ row at latitude about 40.5 is 12, and flipped it becomes 31−12 = 19.
        v.put("zoom_level", 5);
        v.put("tile_column", 15);
        v.put("tile_row", 19);
        // The tile is a blank 256-pixel PNG; only its presence matters to the listing.
        Bitmap tile = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        tile.compress(Bitmap.CompressFormat.PNG, 100, png);
        v.put("tile_data", png.toByteArray());
        db.insert("tiles", null, v);
        db.close();
        return f;
    }

    /** Writes the user's online map sources: name, url, name, url, ... */
    static void onlineSource(File dir, String... nameAndUrl) throws Exception {
        // The arguments must come in pairs, because an odd count throws on nameAndUrl[i + 1].
        // Names go into the XML unescaped, so they must be plain text, while URLs sit in CDATA.
        dir.mkdirs();
        StringBuilder xml = new StringBuilder("<onlinemapsources>");
        for (int i = 0; i < nameAndUrl.length; i += 2) {
            // Because i steps by 2, the uids run 9001, 9003 and so on. Every source is given zooms
            // 0 to 18, spherical Mercator, and the downloadable flag.
            xml.append("<onlinemapsource uid=\"").append(9001 + i).append("\"><name>").append(nameAndUrl[i])
                    .append("</name><url><![CDATA[").append(nameAndUrl[i + 1]).append("]]></url><minzoom>0</minzoom><maxzoom>18</maxzoom>")
                    .append("<projection>MERCATORESFERICA</projection><downloadable>1</downloadable></onlinemapsource>");
        }
        // The file is overwritten each time, so a later call replaces every earlier source.
        Files.write(new File(dir, "onlinemapsources.xml").toPath(), xml.append("</onlinemapsources>").toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void refreshListsTheNewOfflineMap_pickingItReturnsItsId_onlineSourceIsPickedByName() throws Exception {
        Aplicacion app = MapScreens.started();
        File maps = new File(app.settings.dirCalibration);
        offlineMap(maps, "Sierra");
        onlineSource(new File(app.externalStoragePath + unnamed.AppPaths.MAP_SOURCES_FILE), "Test Topo", "http://tiles.test/{$z}/{$x}/{$y}.png");

        ActivityController<ActivityMapSelector> c = Robolectric.buildActivity(ActivityMapSelector.class, new Intent(app, ActivityMapSelector.class)).setup();
        ActivityMapSelector selector = c.get();
        // Waits for the screen's first load and its progress dialog to finish before checking what
        // the list shows.
        MapScreens.await(() -> !selector.busy && selector.progressDialog == null);
        // the offline tab opened; the map is not known before the rescan
        assertEquals(null, MapScreens.withText(selector.offlineLayout, "Sierra"));
        // Refresh is the menu item of the fragment tagged "offline", and it rescans the maps
        // folder.
        selector.getSupportFragmentManager().findFragmentByTag("offline").onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh_map));
        MapScreens.await(() -> MapScreens.withText(selector.offlineLayout, "Sierra") != null);
        TextView map = MapScreens.withText(selector.offlineLayout, "Sierra");
        // A row shows the map's name followed by its type in parentheses.
        assertEquals("Sierra (MBTILES)", map.getText().toString());
        map.performClick();
        ShadowActivity shadow = Shadows.shadowOf(selector);
        assertTrue(selector.isFinishing());
        // The screen returns result code 99, with the chosen map's id in "mapaId".
        assertEquals(99, shadow.getResultCode());
        long id = shadow.getResultIntent().getLongExtra("mapaId", -1);
        // The id returned is the first known map's timestamp, and Sierra is the only map.
        assertEquals(app.mapManager.getMaps().get(0).getTimestamp(), id);

        // The "online" extra opens the screen on its online sources tab.
        ActivityMapSelector online = Robolectric.buildActivity(ActivityMapSelector.class,
                new Intent(app, ActivityMapSelector.class).putExtra("online", true)).setup().get();
        MapScreens.await(() -> !online.busy && online.progressDialog == null);
        online.getSupportFragmentManager().findFragmentByTag("online").onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh_map));
        MapScreens.await(() -> online.progressDialog == null);
        // Online sources sit in nested groups: the layers group, then the WORLD group (matched on
        // its leading space), then the source itself.
        MapScreens.withText(online.onlineLayout, app.getString(R.string.layers)).performClick();
        MapScreens.withText(online.onlineLayout, " WORLD").performClick();
        MapScreens.withText(online.onlineLayout, "Test Topo").performClick();
        // Online sources are returned by name in "mapaName" rather than by id.
        assertEquals("Test Topo", Shadows.shadowOf(online).getResultIntent().getStringExtra("mapaName"));
    }

    @Test
    public void withoutAFileOfTheUsersOwnTheOnlineListShowsTheBundledSources() throws Exception {
        Aplicacion app = MapScreens.started();
        ActivityMapSelector online = Robolectric.buildActivity(ActivityMapSelector.class,
                new Intent(app, ActivityMapSelector.class).putExtra("online", true)).setup().get();
        MapScreens.await(() -> !online.busy && online.progressDialog == null);
        MapScreens.withText(online.onlineLayout, app.getString(R.string.layers)).performClick();
        MapScreens.withText(online.onlineLayout, " WORLD").performClick();
        // the phone's default online map is one of them
        MapScreens.withText(online.onlineLayout, "OpenStreetMap Mapnik").performClick();
        assertEquals("OpenStreetMap Mapnik", Shadows.shadowOf(online).getResultIntent().getStringExtra("mapaName"));
    }
}
