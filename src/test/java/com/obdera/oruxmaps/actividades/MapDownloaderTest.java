/*
 * Runs the map downloader against a local tile server that each test starts and the @After method
 * stops. The open helper writes an online source whose URL points at that server, reloads storage
 * so the source is known, and launches the downloader on a north/west/south/east box. The three
 * tests then check each outcome. A good download fetches every counted tile and saves a new
 * offline map with one layer per zoom. A box over the size limit fetches nothing. A zoom whose
 * tiles all fail cancels the download, and the user is asked whether to delete the partial map.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.io.File;

import standins.MapServerService;
import standins.OnlineTestRunner;
import standins.ServiceHost;
import unnamed.MapRepository;
import unnamed.MapSource;

/** Job 2: the downloader fetches a box of tiles of an online map from the tile server into a new offline map. */
@RunWith(OnlineTestRunner.class)
public class MapDownloaderTest {

    /**
     * Runs after every test, even a failed one, so a test's tile server does not outlive it.
     */
    @After
    public void stopServer() {
        ServiceHost.stop();
    }

    /**
     * The box goes in as lat0/lon0 for the north-west corner and lat1/lon1 for the south-east one,
     * and the source is named in the "mapa" extra. The source file is written after start-up, so
     * storage is reloaded before the screen looks the source up.
     */
    static ActivityMapDownloader open(Aplicacion app, double north, double west, double south, double east) throws Exception {
        MapSelectorTest.onlineSource(new File(app.externalStoragePath + unnamed.AppPaths.MAP_SOURCES_FILE), "Test Topo",
                "http://" + MapServerService.HOST + "/tiles/{$z}/{$x}/{$y}.png");
        app.storageManager.reload();
        Intent intent = new Intent(app, ActivityMapDownloader.class).putExtra("mapa", "Test Topo")
                .putExtra("lat0", north).putExtra("lon0", west).putExtra("lat1", south).putExtra("lon1", east);
        return Robolectric.buildActivity(ActivityMapDownloader.class, intent).setup().get();
    }

    @Test
    public void downloadsTheBoxAtTheChosenZoomsIntoANewOfflineMap() throws Exception {
        // The server is started before the app, so the server is already listening when the
        // download begins.
        MapServerService server = new MapServerService().start();
        Aplicacion app = MapScreens.started();
        ActivityMapDownloader downloader = open(app, 40.1, -3.8, 40.0, -3.7);
        // The check boxes are indexed by zoom level, so these turn on zooms 11 and 12.
        downloader.zoomCheckBoxes[11].setChecked(true);
        downloader.zoomCheckBoxes[12].setChecked(true);
        // Returns the count and also writes it into the label, which the next assertion reads back
        // as the "tiles" text, a space and the number.
        long tiles = downloader.updateTileCount();
        assertTrue(tiles > 2);
        assertEquals(downloader.getString(R.string.tiles) + " " + tiles, downloader.tilesLabel.getText().toString());
        downloader.mapNameField.setText("Madrid north");
        downloader.downloadButton.performClick();
        // A finished download closes the screen, so isFinishing marks the end of the fetch.
        MapScreens.await(downloader::isFinishing);

        // The server records one entry per tile served, so this proves that each counted tile was
        // fetched exactly once.
        assertEquals(tiles, server.tilesServed.size());
        // This is the north-west corner at zoom 12. Its x is floor((−3.8+180)/360·4096) = 2004,
        // and the spherical Mercator y for latitude 40.1 is ≈1549.2, which gives row 1549.
        assertTrue(server.tilesServed.contains("12/2004/1549"));
        // The downloader marks its own intent, which tells its caller that a map was created.
        assertTrue(downloader.getIntent().getBooleanExtra("newMap", false));
        // The maps are rescanned so that the map just written can be found by its name.
        app.mapManager.initialize(true, new MapRepository.ScanResult2());
        MapSource map = app.mapManager.findMapByName("Madrid north");
        assertNotNull(map);
        assertEquals(MapSource.MapType.OTRK, map.getType());
        // There are two layers, one for each of the two zooms chosen.
        assertEquals(2, map.layers.length);
    }

    @Test
    public void overTheSizeLimitNothingIsFetched() throws Exception {
        MapServerService server = new MapServerService().start();
        Aplicacion app = MapScreens.started();
        // A 1°×1° box at zoom 18 covers about 728 columns by about 958 rows, so roughly 700,000
        // tiles. That is far past the limit.
        ActivityMapDownloader downloader = open(app, 41, -4, 40, -3);
        downloader.zoomCheckBoxes[18].setChecked(true);
        downloader.mapNameField.setText("Too big");
        downloader.downloadButton.performClick();
        MapScreens.await(() -> MapScreens.toast() != null);
        assertEquals(downloader.getString(R.string.error_mb), MapScreens.toast());
        assertFalse(downloader.isFinishing());
        assertTrue(server.tilesServed.isEmpty());
        // The refusal happens before any map folder is made under the calibration directory.
        assertFalse(new File(app.settings.dirCalibration, "Too big").exists());
    }

    @Test
    public void moreThanFourFailedTilesStopTheDownload_deletingDropsThePartialMap() throws Exception {
        MapServerService server = new MapServerService().start();
        // Every request for a zoom-13 tile fails, so more than four failures come quickly.
        server.failingZooms.add(13);
        Aplicacion app = MapScreens.started();
        ActivityMapDownloader downloader = open(app, 40.1, -3.8, 40.0, -3.7);
        downloader.zoomCheckBoxes[13].setChecked(true);
        downloader.mapNameField.setText("Broken");
        downloader.downloadButton.performClick();
        // The delete question is a dialog fragment tagged "borrar", and its appearance marks the
        // end of the stopped download.
        MapScreens.await(() -> downloader.getSupportFragmentManager().findFragmentByTag("borrar") != null);
        assertTrue(downloader.cancelled);
        assertTrue(downloader.failCount > 4);
        // Failed requests do not count as served.
        assertTrue(server.tilesServed.isEmpty());
        File partial = new File(app.settings.dirCalibration, "Broken");
        // The partial map stays on disk until the user answers.
        assertTrue(partial.exists());
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ((android.support.v4.app.DialogFragment)
                downloader.getSupportFragmentManager().findFragmentByTag("borrar")).getDialog();
        // Confirming the dialog deletes the partial map, and the wait below ends once it is gone.
        ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        MapScreens.await(() -> !partial.exists());
    }
}
