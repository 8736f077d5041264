/*
 * Builds WMS and WMTS map sources through their creation screens against a local map server, then
 * checks they are saved and usable. Each of the first two tests starts MapServerService with its
 * layers, enters a name and URL, fetches the capabilities, picks a layer, saves with menu item 2,
 * and waits for the screen to finish with RESULT_OK. The WMS test then calibrates the new map and
 * restarts the map screen; the WMTS test opens the entry from the map selector and waits for a
 * level-14 tile to be served. The last test inserts a WMS row directly and reads it back twice.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.obdera.oruxmaps.Aplicacion;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import standins.MapServerService;
import standins.OnlineTestRunner;
import standins.ServiceHost;
import unnamed.MapSource;

/** Job 4: WMS and WMTS sources made from the capabilities a local server gives are saved and listed. */
@RunWith(OnlineTestRunner.class)
public class WmsWmtsCreationTest {

    @After
    public void stopServer() {
        // Stops the host after every test, so no server is left running when the next test starts
        // its own.
        ServiceHost.stop();
    }

    /**
     * Matches by substring, not exact name, over every source the storage manager holds.
     */
    static boolean listed(Aplicacion app, String name) {
        for (MapSource m : app.storageManager.getSources()) if (m.getName().contains(name)) return true;
        return false;
    }

    /**
     * Throws a NullPointerException when no fragment has the tag, so callers wait for the fragment
     * first, as the WMS test does with "dm".
     */
    static AlertDialog dialog(android.support.v4.app.FragmentActivity screen, String tag) {
        return (AlertDialog) ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    @Test
    public void wmsSourceFromCapabilities() throws Exception {
        MapServerService server = new MapServerService().start();
        // Layers are keyed by name with a title: the capabilities dialog shows titles ("Shaded
        // relief" first), while the layers button later shows the chosen layer's name "roads".
        server.layers.put("relief", "Shaded relief");
        server.layers.put("roads", "Roads");
        Aplicacion app = MapScreens.started();
        ActivityWmsCreation screen = Robolectric.buildActivity(ActivityWmsCreation.class, new Intent(app, ActivityWmsCreation.class)).setup().get();
        screen.nameInput.setText("Relief test");
        screen.urlInput.setText("http://" + MapServerService.HOST + "/wms");
        screen.findViewById(com.obdera.oruxmaps.R.id.Bt_ok_url).performClick();
        // Capabilities arrive asynchronously; the layer dialog fragment "dm" exists only once they
        // are read.
        MapScreens.await(() -> screen.getSupportFragmentManager().findFragmentByTag("dm") != null);
        AlertDialog layers = dialog(screen, "dm");
        assertEquals("Shaded relief", layers.getListView().getAdapter().getItem(0).toString());
        // Item 1 is the second layer, "roads"; the positive button confirms the choice.
        Shadows.shadowOf(layers.getListView()).performItemClick(1);
        layers.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("roads", screen.layersButton.getText().toString());
        screen.minZoomInput.setText("12");
        screen.maxZoomInput.setText("13");
        screen.onOptionsItemSelected(new RoboMenuItem(2));
        // Saving finishes the screen later, so the test polls isFinishing before reading the
        // result code.
        MapScreens.await(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(screen).getResultCode());
        assertTrue(listed(app, "Relief test"));
        // the map calibrated under a fix; after a new start the calibrator's cancel leaves the map uncalibrated
        Intent picked = new Intent().putExtra("mapaName", "Relief test");
        // Opens a map screen with a fix at 41.43, 2.19 and hands it the saved map by its
        // "mapaName" extra, as a picker result would.
        ActivityMap2 map = ActivityMap2Test.startWithAFix(41.43, 2.19);
        map.onActivityResult(2, 99, picked);
        unnamed.MapController controller = map.getMapController();
        controller.centerOn(41.40, 2.15);
        // The pixel offset of the centred point 41.40, 2.15 is kept and read back through the next
        // screen's projection.
        int[] tapped = controller.getMapOffset(null);
        ActivityMap2Test.calibrator(map, com.obdera.oruxmaps.R.id.Bt_add, com.obdera.oruxmaps.R.id.Bt_ok);
        // Reloads the sources so the second map screen sees the state the calibration left.
        app.storageManager.reload();
        ActivityMap2 next = ActivityMap2Test.start(ActivityMap2Test.launcher());
        next.onActivityResult(2, 99, picked);
        ActivityMap2Test.calibrator(next, com.obdera.oruxmaps.R.id.Bt_cancel);
        // Uses the level index of the first controller, so both conversions go through the same
        // level; 41.40, 2.15 within 0.001 means the same pixel still maps to the point.
        double[] read = next.getMapController().getCurrentMap().layers[controller.getLevelIndex()].getProjection()
                .pixelsToCoords(tapped[0], tapped[1], new double[2]);
        assertEquals(41.40, read[0], 0.001);
        assertEquals(2.15, read[1], 0.001);
        unnamed.FreshRecorder.reset(); // the recorder of this test's application
    }

    @Test
    public void wmtsSourceFromCapabilities() throws Exception {
        MapServerService server = new MapServerService().start();
        server.layers.put("relief", "Shaded relief");
        // With a top zoom of 14 the map gets 15 levels, zooms 0 to 14, as checked further down.
        server.wmtsMaxZoom = 14;
        Aplicacion app = MapScreens.started();
        ActivityWmtsCreation screen = Robolectric.buildActivity(ActivityWmtsCreation.class, new Intent(app, ActivityWmtsCreation.class)).setup().get();
        screen.nameEdit.setText("Relief tiles");
        screen.urlEdit.setText("http://" + MapServerService.HOST + "/wmts");
        screen.findViewById(com.obdera.oruxmaps.R.id.Bt_ok_url).performClick();
        // The WMTS screen has no tagged dialog; it enables layersButton once capabilities are read
        // and shows the layer list as the latest dialog.
        MapScreens.await(() -> screen.layersButton.isEnabled());
        AlertDialog layers = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        Shadows.shadowOf(layers.getListView()).performItemClick(0);
        ShadowLooper.idleMainLooper();
        assertEquals("Shaded relief", screen.layersButton.getText().toString());
        // Style and tile matrix set are filled from the server's capabilities without any choice
        // by the test.
        assertEquals("default", screen.styleSpinner.getSelectedItem().toString());
        assertEquals("GoogleMapsCompatible", screen.setSpinner.getSelectedItem().toString());
        screen.onOptionsItemSelected(new RoboMenuItem(2));
        MapScreens.await(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(screen).getResultCode());
        assertTrue(listed(app, "Relief tiles"));
        // picked from the online tab's WMTS folder, it has a level for each of the document's matrices, and the deepest shows its tiles
        ActivityMapSelector online = Robolectric.buildActivity(ActivityMapSelector.class,
                new Intent(app, ActivityMapSelector.class).putExtra("online", true)).setup().get();
        // The selector loads its list in the background; the WMTS folder is tapped only once it is
        // idle and the progress dialog is gone.
        MapScreens.await(() -> !online.busy && online.progressDialog == null);
        MapScreens.withText(online.onlineLayout, "WMTS").performClick();
        // its long press's edit opens the editor on the saved entry
        MapScreens.withText(online.onlineLayout, "Relief tiles").performLongClick();
        AlertDialog choices = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Item 1 of the long-press menu is the edit entry; its intent is the next activity the
        // selector started.
        Shadows.shadowOf(choices.getListView()).performItemClick(1);
        ActivityWmtsCreation editor = Robolectric.buildActivity(ActivityWmtsCreation.class,
                Shadows.shadowOf(online).getNextStartedActivity()).setup().get();
        assertEquals("Relief tiles", editor.nameEdit.getText().toString());
        MapScreens.withText(online.onlineLayout, "Relief tiles").performClick();
        ActivityMap2 map = ActivityMap2Test.start(ActivityMap2Test.launcher());
        // The selector's result intent goes to the map screen as if the selector had returned.
        map.onActivityResult(2, 99, Shadows.shadowOf(online).getResultIntent());
        unnamed.MapController controller = map.getMapController();
        assertEquals(15, controller.getCurrentMap().layers.length);
        // Switches to level 14, the deepest, so the tiles drawn must come from zoom 14.
        controller.switchMap(controller.getCurrentMap(), 14, 1f, true, true, null);
        android.graphics.Bitmap picture = android.graphics.Bitmap.createBitmap(map.mosaicView.getWidth(), map.mosaicView.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888);
        // Draws on each poll so tile requests keep being issued; passes once the server has served
        // any "wmts relief 14/" tile.
        MapScreens.await(() -> {
            map.mosaicView.draw(new android.graphics.Canvas(picture));
            return server.tilesServed.stream().anyMatch(tile -> tile.startsWith("wmts relief 14/"));
        });
    }

    /** A saved WMS without bounds gets them when it is read, and stays under the id it had. */
    @Test
    public void aWmsSavedWithoutBoundsKeepsItsId() throws Exception {
        MapScreens.started();
        unnamed.MapDatabase db = unnamed.MapDatabase.getInstance();
        // The finally below closes the database even when an assertion fails.
        db.open();
        try {
            unnamed.WmsLayer wms = new unnamed.WmsLayer();
            wms.name = "No bounds";
            wms.url = "http://" + MapServerService.HOST + "/wms";
            // All four bounds are zero here; on read the third becomes 180, as checked below.
            wms.bounds = new double[]{0, 0, 0, 0};
            long row = db.insertWmsDefault(wms);
            // The id is the inserted row plus 18000; it is checked on two reads so filling in the
            // bounds does not change it.
            assertEquals(row + 18000, db.getWms(row).id);
            unnamed.WmsLayer again = db.getWms(row);
            assertNotNull(again);
            assertEquals(row + 18000, again.id);
            assertEquals(180, again.bounds[2], 0);
        } finally {
            db.close();
        }
    }
}
