/*
 * Tests the track detail and statistics screens. Each test stores a track with Screens.saveTrack
 * and opens ActivityRutaCreation with the extra "track_id" or ActivityStats with "track". Views,
 * database rows and files appear some time after the clicks that cause them, so the tests poll
 * with await instead of asserting at once. The tests cover editing and saving, the IBP button and
 * the donation-gated uploads, altitudes from a DEM tile, the partials length, sharing as GPX, and
 * the statistics graph and report.
 */
package com.obdera.oruxmaps.actividades;

import static com.obdera.oruxmaps.actividades.Screens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

import unnamed.Track;
import unnamed.TrackDatabase;

/** Job 5: the track detail screen edits and saves a stored track and takes its altitudes from the DEM; its statistics screen shows the numbers, the graph, the partials of a chosen length and writes the report. */
@RunWith(RobolectricTestRunner.class)
public class TrackDetailTest {

    @Test
    public void editsNameDescriptionAndDifficulty_saves() {
        // A name, a string resource, then latitude and longitude pairs: three points here.
        Track t = Screens.saveTrack("Ridge walk", Aplicacion.instance.getString(R.string.defaultt), 42.60, -5.60, 42.61, -5.59, 42.62, -5.58);
        ActivityRutaCreation screen = Screens.start(ActivityRutaCreation.class, new Intent().putExtra("track_id", t.dbId)).get();
        // The screen fills its layout later, so this waits until the name field exists.
        await(() -> screen.findViewById(R.id.Et_name) != null);
        EditText name = screen.findViewById(R.id.Et_name);
        assertEquals("Ridge walk", name.getText().toString());
        name.setText("Ridge walk, north side");
        ((EditText) screen.findViewById(R.id.Et_descr)).setText("Windy");
        ((Spinner) screen.findViewById(R.id.sp_diff)).setSelection(2);
        // A menu item with id Menu.NONE (0) saves the track; the result carries the new name under
        // "nombre".
        screen.onOptionsItemSelected(new RoboMenuItem(Menu.NONE));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("Ridge walk, north side", shadowOf(screen).getResultIntent().getStringExtra("nombre"));
        // The description is polled because the database write lands after the result is set; name
        // and difficulty are then read from the same reload.
        await(() -> "Windy".equals(TrackDatabase.getInstance().loadTrack(t.dbId, false, false, false, false).description));
        Track saved = TrackDatabase.getInstance().loadTrack(t.dbId, false, false, false, false);
        assertEquals("Ridge walk, north side", saved.name);
        assertEquals(2, saved.difficulty);
    }

    @Test
    public void ibpButtonOpensTheIbpUploadScreen_uploadsAskForADonation() {
        Track t = Screens.saveTrack("Ridge walk", Aplicacion.instance.getString(R.string.defaultt), 42.60, -5.60, 42.61, -5.59);
        ActivityRutaCreation screen = Screens.start(ActivityRutaCreation.class, new Intent().putExtra("track_id", t.dbId)).get();
        await(() -> screen.findViewById(R.id.bt_ibpstats) != null);
        screen.findViewById(R.id.bt_ibpstats).performClick();
        // The IBP screen is started for a result and gets the track's id under "track_id".
        Intent started = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(com.obdera.oruxmaps.actividades.integracion.ActivityIbpIndex.class.getName(), started.getComponent().getClassName());
        assertEquals(t.dbId, started.getLongExtra("track_id", -1));
        // the upload-to button of this edition stays behind the donation
        screen.findViewById(R.id.bt_upload_to).performClick();
        assertEquals(screen.getString(R.string.only_donate2), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // so is the upload to the app's own server: its form does not open
        screen.findViewById(R.id.bt_up_om).performClick();
        assertEquals(screen.getString(R.string.only_donate2), MapScreens.toast());
        // No layout dialog means the server's upload form did not open.
        assertEquals(null, Screens.layoutDialog(screen));
    }

    @Test
    public void altitudeDialogFillsTheTrackFromTheDem() throws Exception {
        Track t = Screens.saveTrack("Ridge walk", Aplicacion.instance.getString(R.string.defaultt), 40.50, -3.75, 40.51, -3.74);
        // A tile named N40W004 spans 40 to 41 N and 4 to 3 W, so both points take its constant
        // 1234 m height.
        Screens.demTile("N40W004", 1234);
        ActivityRutaCreation screen = Screens.start(ActivityRutaCreation.class, new Intent().putExtra("track_id", t.dbId)).get();
        await(() -> screen.findViewById(R.id.bt_alts) != null);
        screen.findViewById(R.id.bt_alts).performClick();
        unnamed.LayoutDialogFragment altitudes = Screens.layoutDialog(screen);
        ((android.widget.RadioButton) altitudes.getContentViewById(R.id.rb_dem)).setChecked(true);
        Screens.ok(altitudes);
        // the corrected track is stored beside the original
        await(() -> TrackDatabase.getInstance().loadAllTracks(false, false, false).size() == 2);
        for (Track stored : TrackDatabase.getInstance().loadAllTracks(false, false, false)) {
            // The original keeps an altitude near 500 m (within 20), and the corrected copy has
            // the tile's 1234 m (within 1).
            float expected = stored.dbId == t.dbId ? 500f : 1234f;
            for (unnamed.TrackPoint2 p : TrackDatabase.getInstance().loadTrack(stored.dbId, false, true, false, false).getSegments().get(0).pointList()) {
                assertEquals(expected, p.elevation, expected == 500f ? 20 : 1);
            }
        }
    }

    @Test
    public void splitDistanceDialogSetsThePartialsLength() {
        // four legs of 556 m
        Track t = Screens.saveTrack("Ridge walk", Aplicacion.instance.getString(R.string.defaultt), 42.600, -5.60, 42.605, -5.60, 42.610, -5.60, 42.615, -5.60, 42.620, -5.60);
        // The statistics screen takes the id under "track", not "track_id".
        ActivityStats screen = Screens.start(ActivityStats.class, new Intent().putExtra("track", t.dbId)).get();
        await(() -> ((TextView) screen.findViewById(R.id.Tv_dist)).getText().length() > 0);
        // This button opens the dialog for the partials length and shows the chosen length in
        // brackets.
        android.widget.Button split = screen.findViewById(R.id.Tv_16_8);
        split.performClick();
        unnamed.LayoutDialogFragment distance = Screens.layoutDialog(screen);
        ((EditText) distance.getContentViewById(R.id.tv)).setText("0.5");
        Screens.ok(distance);
        // The label prints the length with two decimals, so 0.5 appears as "0.50".
        assertTrue(split.getText().toString(), split.getText().toString().contains("(0.50 "));
        // a row of the partials each half kilometre
        android.view.ViewGroup rows = screen.findViewById(R.id.scrollView1);
        // The points are 556 m apart, more than 500 m, so each of the four legs closes a partial,
        // and the first row reads 0.56 km.
        assertEquals(4, rows.getChildCount());
        assertEquals("0.56", ((TextView) rows.getChildAt(0).findViewById(R.id.textView1)).getText().toString());
    }

    @Test
    public void shareListsTheFormats_gpxWritesTheFile() throws Exception {
        Track t = Screens.saveTrack("Ridge walk", Aplicacion.instance.getString(R.string.defaultt), 42.60, -5.60, 42.61, -5.59);
        ActivityRutaCreation screen = Screens.start(ActivityRutaCreation.class, new Intent().putExtra("track_id", t.dbId)).get();
        await(() -> screen.findViewById(R.id.bt_share) != null);
        screen.findViewById(R.id.bt_share).performClick();
        ShadowLooper.idleMainLooper();
        // not uploaded: six formats and the statistics picture
        assertEquals(7, ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getCount());
        // Entry 0 of the format list is GPX.
        Screens.pickInLatestDialog(0);
        // The shared file goes to the files folder's "shared" subfolder under the name the track
        // builds for ".gpx".
        File gpx = new File(Aplicacion.instance.getFilesDir(), "shared/" + t.buildFileName(".gpx"));
        // written while the test reads on: its points come in
        await(() -> gpx.exists() && new String(readAll(gpx), java.nio.charset.StandardCharsets.UTF_8).contains("<trkpt"));
    }

    /**
     * Returns an empty array on a read error, so await's check fails and tries again instead of
     * throwing while the file is still being written.
     */
    private static byte[] readAll(File f) {
        try {
            return Files.readAllBytes(f.toPath());
        } catch (java.io.IOException e) {
            return new byte[0];
        }
    }

    @Test
    public void statsShowTheNumbers_theGraph_andWriteTheReport() {
        // The three points lie 0.01° of latitude apart, about 1.11 km each, 2.22 km in all.
        Track t = Screens.saveTrack("Ridge walk", Aplicacion.instance.getString(R.string.defaultt), 42.60, -5.60, 42.61, -5.60, 42.62, -5.60);
        ActivityStats screen = Screens.start(ActivityStats.class, new Intent().putExtra("track", t.dbId)).get();
        TextView dist = screen.findViewById(R.id.Tv_dist);
        await(() -> dist.getText().length() > 0);
        // String.format uses the default locale, as the screen's own number does.
        assertTrue(dist.getText().toString(), dist.getText().toString().startsWith(String.format("%.2f", 2.22)));
        assertEquals("Ridge walk", ((TextView) screen.findViewById(R.id.Tv_nombre)).getText().toString());

        screen.findViewById(R.id.Bt_view2).performClick();
        ShadowDialog.getLatestDialog();
        android.app.Dialog graph = ShadowDialog.getLatestDialog();
        assertTrue(graph.isShowing());

        // Menu item 30000 writes the report as a zip named "TrackViewer_" plus the track's name in
        // the routes folder.
        screen.onOptionsItemSelected(new RoboMenuItem(30000));
        File zip = new File(Aplicacion.instance.settings.dirRoutes, "TrackViewer_Ridge walk.zip");
        // The zip is written after the call returns, so this polls until it exists.
        await(zip::exists);
    }
}
