/*
 * Robolectric tests open the stored-track list with the intent the map sends, on tracks saved
 * through Screens.saveTrack, and drive its rows, menu actions and dialogs. Each row view carries a
 * TrackItem tag, which the tests read back, and after each change they check the database through
 * TrackDatabase. Every test except the last calls Screens.installedFromStore first; the last one
 * shows that without it the screen closes within three seconds. List work finishes after the
 * screen starts, so each check waits on the row count through Screens.await.
 */
package com.obdera.oruxmaps.actividades;

import static com.obdera.oruxmaps.actividades.Screens.await;
import static com.obdera.oruxmaps.actividades.Screens.row;
import static com.obdera.oruxmaps.actividades.Screens.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import unnamed.Track;
import unnamed.TrackDatabase;

/** Job 1: the stored-track list (open, delete, export, folder, import, sort), opened as the map opens it, on tracks put in the database. */
@RunWith(RobolectricTestRunner.class)
public class ActivityTracksTest {

    private static Intent fromMap() {
        // The position is the ridge walk's first point, so distances in the list are measured from
        // there.
        return new Intent().putExtra("track", -1L).putExtra("lat", 42.60).putExtra("lon", -5.60);
    }

    @Test
    public void listsStoredTracks_picksOneForTheMap() {
        Screens.installedFromStore();
        Track ridge = Screens.saveTrack("Ridge walk", Aplicacion.instance.getString(R.string.defaultt), 42.60, -5.60, 42.61, -5.59, 42.62, -5.58);
        Screens.saveTrack("Lake loop", Aplicacion.instance.getString(R.string.defaultt), 42.70, -5.50, 42.71, -5.51);
        ActivityTracks screen = Screens.start(ActivityTracks.class, fromMap()).get();
        ListView list = screen.findViewById(android.R.id.list);
        await(() -> rows(list) == 2);
        // Row order is not fixed, so at is the ridge's row and 1 - at is the other track's row.
        int at = ridge.dbId == ((ActivityTracks.TrackItem) row(list, 0).getTag()).track.dbId ? 0 : 1;
        // the distance from where the map stands (the start of the ridge walk) to each track's start
        assertEquals(0, ((ActivityTracks.TrackItem) row(list, at).getTag()).distance, 1);
        // From 42.60, -5.60 to 42.70, -5.50: 0.1° of latitude is about 11.1 km and 0.1° of
        // longitude about 8.2 km at this latitude, giving about 13.8 km, hence 13,800 m within
        // 200.
        assertEquals(13_800, ((ActivityTracks.TrackItem) row(list, 1 - at).getTag()).distance, 200);
        // Clicking a row opens its context popup; entry 1 finishes the screen with result code 363
        // and the track's id in the track extra.
        list.performItemClick(row(list, at), at, at);
        Screens.clickPopupEntry((ViewGroup) screen.contextMenu.popup.getContentView(), 1);
        assertTrue(screen.isFinishing());
        assertEquals(363, shadowOf(screen).getResultCode());
        assertEquals(ridge.dbId, shadowOf(screen).getResultIntent().getLongExtra("track", -2));
    }

    @Test
    public void deletesACheckedTrack_exportsOneToGpxAndKmz() {
        Screens.installedFromStore();
        Screens.saveTrack("Ridge walk", Aplicacion.instance.getString(R.string.defaultt), 42.60, -5.60, 42.61, -5.59, 42.62, -5.58);
        Screens.saveTrack("Lake loop", Aplicacion.instance.getString(R.string.defaultt), 42.70, -5.50, 42.71, -5.51);
        ActivityTracks screen = Screens.start(ActivityTracks.class, fromMap()).get();
        ListView list = screen.findViewById(android.R.id.list);
        await(() -> rows(list) == 2);
        // The first row is checked, and the second row's name is kept to check the export file
        // names.
        View first = row(list, 0);
        String kept = ((ActivityTracks.TrackItem) row(list, 1).getTag()).track.name;
        first.findViewById(R.id.checkBox).performClick();
        screen.onMenuAction(3);
        // The action with id 3 needs two confirmations before the checked track leaves both the
        // list and the database.
        Screens.answerLatestDialog(-1);
        Screens.answerLatestDialog(-1);
        await(() -> rows(list) == 1);
        assertEquals(1, TrackDatabase.getInstance().loadAllTracks(false, false, false).size());

        // The remaining row is clicked before the two exports, and both write files named after
        // that track.
        list.performItemClick(row(list, 0), 0, 0);
        File dir = new File(Aplicacion.instance.settings.dirRoutes);
        screen.exportTracks(0, false);
        screen.exportTracks(2, false);
        // The exports finish later, so the test waits until the routes folder holds two entries;
        // dir.list() returns null while the folder is missing.
        await(() -> dir.list() != null && dir.list().length >= 2);
        String[] files = dir.list();
        // Both names start with the kept track's name, so sorting puts the .gpx file first and the
        // .kmz second.
        java.util.Arrays.sort(files);
        assertTrue(files[0], files[0].startsWith(kept) && files[0].endsWith(".gpx"));
        assertTrue(files[1], files[1].startsWith(kept) && files[1].endsWith(".kmz"));
    }

    @Test
    public void showsOneFolder_importsAGpxIntoIt_sortsByName() throws Exception {
        Screens.installedFromStore();
        String def = Aplicacion.instance.getString(R.string.defaultt);
        Screens.saveTrack("Ridge walk", def, 42.60, -5.60, 42.61, -5.59);
        Screens.saveTrack("Lake loop", "Peaks", 42.70, -5.50, 42.71, -5.51);
        // Storing both folder names lets the folder dialog list them, the default at 0 and Peaks
        // at 1.
        unnamed.WptFolders.saveFolders(new String[]{def, "Peaks"});
        ActivityTracks screen = Screens.start(ActivityTracks.class, fromMap()).get();
        ListView list = screen.findViewById(android.R.id.list);
        // At first only the default folder's track is shown.
        await(() -> screen.loaded && rows(list) == 1);
        screen.folderButton.performClick();
        // Picking entry 1, Peaks, shows only that folder's track.
        Screens.pickInLatestDialog(1);
        assertEquals("Lake loop", ((ActivityTracks.TrackItem) row(list, 0).getTag()).track.name);

        File gpx = new File(Aplicacion.instance.settings.dirRoutes, "col.gpx");
        try (java.io.Writer w = new java.io.FileWriter(gpx)) {
            w.write("<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"test\" xmlns=\"http://www.topografix.com/GPX/1/1\">"
                    + "<trk><name>Col crossing</name><trkseg><trkpt lat=\"42.65\" lon=\"-5.55\"><ele>1500</ele></trkpt>"
                    + "<trkpt lat=\"42.66\" lon=\"-5.54\"><ele>1600</ele></trkpt></trkseg></trk></gpx>");
        }
        screen.onMenuAction(17);
        Screens.pickInLatestDialog(0);
        // The import action starts a file chooser for a result; the test answers it with the GPX
        // file, wrapped as a LocalFile list under results.
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        java.util.ArrayList<group.pals.android.lib.ui.filechooser.io.LocalFile> picked = new java.util.ArrayList<>();
        picked.add(new group.pals.android.lib.ui.filechooser.io.LocalFile(gpx));
        shadowOf(screen).receiveResult(chooser, android.app.Activity.RESULT_OK, new Intent().putExtra("results", picked));
        // The import goes into the folder being shown, Peaks, which then has two rows.
        await(() -> rows(list) == 2);
        screen.onMenuAction(16);
        Screens.pickInLatestDialog(0);
        // The imported track takes its name from the file, col, not from the GPX name element.
        // Sorting by name puts col before Lake loop, so the order is not plain case-sensitive
        // string order, in which 'L' (76) comes before 'c' (99).
        assertEquals("col", ((ActivityTracks.TrackItem) row(list, 0).getTag()).track.name);
        assertEquals("Lake loop", ((ActivityTracks.TrackItem) row(list, 1).getTag()).track.name);
        assertEquals("Peaks", ((ActivityTracks.TrackItem) row(list, 0).getTag()).track.label);
    }

    @Test
    public void groupStatsSumTheCheckedTracks_joinMakesOneTrackOfThem() {
        Screens.installedFromStore();
        Track ridge = Screens.saveTrack("Ridge walk", Aplicacion.instance.getString(R.string.defaultt), 42.60, -5.60, 42.61, -5.59, 42.62, -5.58);
        Track lake = Screens.saveTrack("Lake loop", Aplicacion.instance.getString(R.string.defaultt), 42.70, -5.50, 42.71, -5.51);
        ActivityTracks screen = Screens.start(ActivityTracks.class, fromMap()).get();
        ListView list = screen.findViewById(android.R.id.list);
        await(() -> rows(list) == 2);
        row(list, 0).findViewById(R.id.checkBox).performClick();
        row(list, 1).findViewById(R.id.checkBox).performClick();
        screen.onMenuAction(20);
        android.app.Dialog stats = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The expected text is the two distances summed, multiplied by distanceFactor and shown
        // with at most two decimals (13.456 shows as 13.46), then a space and the unit label.
        String km = new java.text.DecimalFormat("#.##").format((ridge.totalDistance + lake.totalDistance) * Aplicacion.instance.settings.distanceFactor);
        assertEquals(km + " " + Aplicacion.instance.settings.distanceUnitLabel, ((android.widget.TextView) stats.findViewById(R.id.Tv_nombre)).getText().toString());
        stats.dismiss();

        // With both tracks checked, the action with id 4 and checkBox1 ticked leaves a single
        // stored track with two segments, one from each original.
        screen.onMenuAction(4);
        unnamed.LayoutDialogFragment join = Screens.layoutDialog(screen);
        ((android.widget.CheckBox) join.getContentViewById(R.id.checkBox1)).setChecked(true);
        Screens.ok(join);
        await(() -> rows(list) == 1);
        java.util.List<Track> stored = TrackDatabase.getInstance().loadAllTracks(false, false, false);
        assertEquals(1, stored.size());
        assertEquals(2, TrackDatabase.getInstance().loadTrack(stored.get(0).dbId, false, true, false, false).getSegments().size());
    }

    @Test
    public void joinWithOneCheckedTrackKeepsTheListUsable() {
        Screens.installedFromStore();
        Screens.saveTrack("Ridge walk", Aplicacion.instance.getString(R.string.defaultt), 42.60, -5.60, 42.61, -5.59);
        Screens.saveTrack("Lake loop", Aplicacion.instance.getString(R.string.defaultt), 42.70, -5.50, 42.71, -5.51);
        ActivityTracks screen = Screens.start(ActivityTracks.class, fromMap()).get();
        ListView list = screen.findViewById(android.R.id.list);
        await(() -> rows(list) == 2);
        row(list, 0).findViewById(R.id.checkBox).performClick();
        screen.onMenuAction(4);
        unnamed.LayoutDialogFragment join = Screens.layoutDialog(screen);
        ((android.widget.CheckBox) join.getContentViewById(R.id.checkBox1)).setChecked(true);
        Screens.ok(join);
        // With only one track checked, nothing is joined: the wait ends once the progress dialog
        // is gone and both tracks are still listed.
        await(() -> screen.progressDialog == null && screen.tracks.size() == 2);
        assertEquals(2, TrackDatabase.getInstance().loadAllTracks(false, false, false).size());
    }

    @Test
    public void filterKeepsTheTracksOfTheChosenType() {
        Screens.installedFromStore();
        String def = Aplicacion.instance.getString(R.string.defaultt);
        Track ride = Screens.saveTrack("Valley ride", def, 42.60, -5.60, 42.61, -5.59);
        // The ride gets icon type 3 and is updated in the database before the screen opens.
        ride.iconType = 3;
        TrackDatabase.getInstance().updateTrack(ride);
        Screens.saveTrack("Lake loop", def, 42.70, -5.50, 42.71, -5.51);
        ActivityTracks screen = Screens.start(ActivityTracks.class, fromMap()).get();
        ListView list = screen.findViewById(android.R.id.list);
        await(() -> rows(list) == 2);
        screen.onMenuAction(21);
        Screens.pickInLatestDialog(2);
        unnamed.LayoutDialogFragment filter = Screens.layoutDialog(screen);
        ((android.widget.CheckBox) filter.getContentViewById(R.id.CheckBoxTipo)).setChecked(true);
        android.widget.Spinner types = (android.widget.Spinner) filter.getContentViewById(R.id.SpinnerTipo);
        // The spinner entry is found by its text, so the check does not depend on the order of the
        // types.
        for (int i = 0; i < types.getCount(); i++) if ("Cycling".equals(types.getItemAtPosition(i))) types.setSelection(i);
        Screens.ok(filter);
        await(() -> rows(list) == 1);
        assertEquals("Valley ride", ((ActivityTracks.TrackItem) row(list, 0).getTag()).track.name);
    }

    @Test
    public void closesUnlessInstalledFromTheStore() {
        ActivityTracks screen = Screens.start(ActivityTracks.class, fromMap()).get();
        // Three seconds of main-looper time is enough for the screen to close when
        // Screens.installedFromStore was not called.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(screen.isFinishing());
    }
}
