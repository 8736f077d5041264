/*
 * Exercises the cursor-backed waypoint list and its mass-modification screen under Robolectric.
 * Every test first stores its own waypoints and then opens ActivityWaypoints2 at a start point;
 * most of them reuse the four waypoints from seededList. The tests then drive the screen through
 * numbered menu actions, its dialogs and search intents. They check the visible row names, the
 * loader count or the database afterwards. The list fills asynchronously, so each check waits on a
 * condition through Screens.await instead of asserting at once.
 */
package com.obdera.oruxmaps.actividades;

import static com.obdera.oruxmaps.actividades.Screens.await;
import static com.obdera.oruxmaps.actividades.Screens.names;
import static com.obdera.oruxmaps.actividades.Screens.row;
import static com.obdera.oruxmaps.actividades.Screens.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.TrackDatabase;
import unnamed.Waypoint3;
import unnamed.WptFolders;

/** Job 2: the waypoint list (the cursor version the setting chooses) and its mass modification, on waypoints put in the database. */
@RunWith(RobolectricTestRunner.class)
public class ActivityWaypoints2Test {

    /**
     * The localised default folder name, used both when storing the waypoints and in the folder
     * list, so that both refer to the same folder.
     */
    private static String defaultFolder() {
        return Aplicacion.instance.getString(R.string.defaultt);
    }

    /**
     * Cairn sits on the start point, Alder about 1.4 km from it and Bothy about 2.8 km (0.01° of
     * latitude is about 1.11 km, and at 42.6° north 0.01° of longitude is about 0.82 km). Tarn
     * alone is in Peaks. saveFolders lists Peaks second, so entry 1 of the folder dialog selects
     * it. The lat/lon extras give the point that the distance tests measure from.
     */
    private ActivityWaypoints2 seededList() {
        Screens.saveWaypoint("Cairn", 1, defaultFolder(), 42.60, -5.60);
        Screens.saveWaypoint("Alder", 1, defaultFolder(), 42.61, -5.61);
        Screens.saveWaypoint("Bothy", 1, defaultFolder(), 42.62, -5.62);
        Screens.saveWaypoint("Tarn", 1, "Peaks", 42.63, -5.63);
        WptFolders.saveFolders(new String[]{defaultFolder(), "Peaks"});
        return Screens.start(ActivityWaypoints2.class, new Intent().putExtra("lat", 42.6).putExtra("lon", -5.6)).get();
    }


    /** The list's filter dialog with only its distance box checked, at the given distance. */
    private static void filterByDistance(ActivityWaypoints2 screen, String distance) {
        // Action 12 opens the filter dialog, which Screens.layoutDialog then returns so that its
        // fields can be set.
        screen.onActionSelected(12);
        unnamed.LayoutDialogFragment filter = Screens.layoutDialog(screen);
        ((CheckBox) filter.getContentViewById(R.id.CheckBoxDistancia)).setChecked(true);
        ((android.widget.EditText) filter.getContentViewById(R.id.EditTextHastaDist)).setText(distance);
        // Confirming the dialog applies the filter; the rows change later, so callers wait on the
        // row count.
        Screens.ok(filter);
    }

    /**
     * Only the default folder is shown at first, so Tarn is missing and three rows appear. Action
     * 13 opens the sort dialog, where entry 0 sorts by name ascending and entry 4 sorts it
     * descending.
     */
    @Test
    public void sortsByNameAndBack_searchesText_showsOneFolder() {
        ActivityWaypoints2 screen = seededList();
        ListView list = screen.findViewById(android.R.id.list);
        await(() -> rows(list) == 3);
        screen.onActionSelected(13);
        Screens.pickInLatestDialog(0);
        await(() -> names(list).toString().equals("[Alder, Bothy, Cairn]"));
        screen.onActionSelected(13);
        Screens.pickInLatestDialog(4);
        await(() -> names(list).toString().equals("[Cairn, Bothy, Alder]"));

        // "oth" matches Bothy only, as an inner substring. The search intent without a query then
        // lifts the search. Otherwise the Peaks folder below would show no rows instead of Tarn.
        screen.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "oth"));
        await(() -> names(list).toString().equals("[Bothy]"));
        screen.onNewIntent(new Intent(Intent.ACTION_SEARCH));

        // The folder button opens a picker. Entry 1 is Peaks, and the button then shows the chosen
        // folder's name.
        screen.findViewById(R.id.folder).performClick();
        Screens.pickInLatestDialog(1);
        await(() -> names(list).toString().equals("[Tarn]"));
        assertEquals("Peaks", ((Button) screen.findViewById(R.id.folder)).getText().toString());
    }

    /**
     * With a bound of 2, Cairn (0 km) and Alder (about 1.4 km) stay and Bothy (about 2.8 km) drops
     * out. The containsAll check does not depend on the current sort order.
     */
    @Test
    public void filterKeepsTheWaypointsNearerThanADistance() {
        ActivityWaypoints2 screen = seededList();
        ListView list = screen.findViewById(android.R.id.list);
        await(() -> rows(list) == 3);
        filterByDistance(screen, "2");
        await(() -> rows(list) == 2);
        assertTrue(names(list).toString(), names(list).containsAll(java.util.Arrays.asList("Cairn", "Alder")));
    }

    @Test
    public void justWestOfTheMeridianTheDistanceBoxKeepsOnlyTheNearWaypoint() {
        // Near is about 70 m east of the start point (0.001° of longitude at 51.5° north). Far is
        // about 69 km away, on the other side of the meridian, so a sign or wrap slip in longitude
        // would show up here.
        Screens.saveWaypoint("Near", 1, defaultFolder(), 51.50, -0.002);
        Screens.saveWaypoint("Far", 1, defaultFolder(), 51.50, 1.0);
        // The "dist" extra bounds the list from the moment it opens; the same case is then
        // repeated through the filter dialog.
        ListView list = Screens.start(ActivityWaypoints2.class, new Intent().putExtra("lat", 51.5).putExtra("lon", -0.001).putExtra("dist", 2000.0)).get().findViewById(android.R.id.list);
        await(() -> rows(list) > 0);
        assertEquals("[Near]", names(list).toString());
        ActivityWaypoints2 screen = Screens.start(ActivityWaypoints2.class, new Intent().putExtra("lat", 51.5).putExtra("lon", -0.001)).get();
        ListView all = screen.findViewById(android.R.id.list);
        await(() -> rows(all) == 2);
        filterByDistance(screen, "2");
        await(() -> rows(all) == 1);
        assertEquals("[Near]", names(all).toString());
    }

    @Test
    public void aNearWaypointsDistanceIsInMetres() {
        // 0.0027° of latitude is about 300 m, which the row shows as " 300 m". Only the end of the
        // text is checked, not any prefix before it.
        Screens.saveWaypoint("Spring", 1, defaultFolder(), 42.6027, -5.60);
        ListView list = Screens.start(ActivityWaypoints2.class, new Intent().putExtra("lat", 42.6).putExtra("lon", -5.6)).get().findViewById(android.R.id.list);
        await(() -> rows(list) == 1);
        String distance = ((TextView) row(list, 0).findViewById(R.id.DistTrack)).getText().toString();
        assertTrue(distance, distance.endsWith(" 300 m"));
    }

    @Test
    public void deletesOne_exportsCsv_massModifiesTypeAndFolder() {
        // Sorting by name first makes row 0 Alder, which the check box and delete action 3 then
        // remove once the dialog is confirmed with -1, the positive button.
        ActivityWaypoints2 screen = seededList();
        ListView list = screen.findViewById(android.R.id.list);
        screen.onActionSelected(13);
        Screens.pickInLatestDialog(0);
        await(() -> names(list).toString().equals("[Alder, Bothy, Cairn]"));

        row(list, 0).findViewById(R.id.checkBox).performClick();
        screen.onActionSelected(3);
        Screens.answerLatestDialog(-1);
        await(() -> names(list).toString().equals("[Bothy, Cairn]"));

        row(list, 0).findViewById(R.id.checkBox).performClick();
        row(list, 1).findViewById(R.id.checkBox).performClick();
        // The export should leave exactly one file in the routes folder, so the folder is expected
        // to be empty before the export.
        File dir = new File(Aplicacion.instance.settings.dirRoutes);
        // Action 2 opens the export format list; entry 4 is the one that writes a .csv file of the
        // two checked rows.
        screen.onActionSelected(2);
        Screens.pickInLatestDialog(4);
        await(() -> dir.list() != null && dir.list().length == 1);
        assertTrue(dir.list()[0], dir.list()[0].endsWith(".csv"));

        // Action 1 hands the still-checked Bothy and Cairn to ActivityWptMassMod; the test then
        // starts that screen itself from the captured intent.
        screen.onActionSelected(1);
        Intent massMod = shadowOf(screen).getNextStartedActivity();
        assertEquals(ActivityWptMassMod.class.getName(), massMod.getComponent().getClassName());
        ActivityWptMassMod mod = Screens.start(ActivityWptMassMod.class, massMod).get();
        // wayPoints becomes non-null once the screen has loaded the waypoints it was given.
        await(() -> mod.wayPoints != null);
        // The name of the cached type with id 5 is put on the type button. The two check boxes
        // choose which fields change, and spinner entry 1 is Peaks.
        String summit = Waypoint3.getCache().findById(5).name;
        ((Button) mod.findViewById(R.id.Sp_TipoWpt)).setText(summit);
        ((CheckBox) mod.findViewById(R.id.Cb_tipo)).setChecked(true);
        ((CheckBox) mod.findViewById(R.id.Cb_folder)).setChecked(true);
        ((Spinner) mod.findViewById(R.id.Sp_folder)).setSelection(1);
        // Menu item 2 saves and the positive answer confirms it; the screen then finishes.
        mod.onOptionsItemSelected(new RoboMenuItem(2));
        Screens.answerLatestDialog(-1);
        await(mod::isFinishing);
        List<String> changed = new ArrayList<>();
        // queryAllPois(true) returns every stored waypoint. Each is written as name, index and
        // color, and the list is sorted so the order is stable.
        for (Waypoint3 w : TrackDatabase.getInstance().queryAllPois(true)) changed.add(w.getName() + " " + w.index + " " + w.color);
        java.util.Collections.sort(changed);
        // The two checked waypoints now carry type 5 and Peaks. Tarn was not checked and keeps
        // type 1 in Peaks.
        assertEquals("[Bothy 5 Peaks, Cairn 5 Peaks, Tarn 1 Peaks]", changed.toString());
    }

    @Test
    public void aDateFilterOfTheWaypointsDayKeepsItsWaypoints() {
        ActivityWaypoints2 screen = seededList();
        ListView list = screen.findViewById(android.R.id.list);
        await(() -> rows(list) == 3);
        // 1_600_000_000_000 ms is one fixed instant. Both pickers get its calendar day in the
        // default time zone, so the date range spans that single day.
        java.util.Calendar day = java.util.Calendar.getInstance();
        day.setTimeInMillis(1_600_000_000_000L);
        screen.onActionSelected(12);
        unnamed.LayoutDialogFragment filter = Screens.layoutDialog(screen);
        ((CheckBox) filter.getContentViewById(R.id.CheckBoxFecha)).setChecked(true);
        ((CheckBox) filter.getContentViewById(R.id.CheckBoxDistancia)).setChecked(true);
        ((android.widget.EditText) filter.getContentViewById(R.id.EditTextHastaDist)).setText("2");
        ((android.widget.DatePicker) filter.getContentViewById(R.id.DatePickerDesde)).updateDate(day.get(java.util.Calendar.YEAR), day.get(java.util.Calendar.MONTH), day.get(java.util.Calendar.DAY_OF_MONTH));
        ((android.widget.DatePicker) filter.getContentViewById(R.id.DatePickerHasta)).updateDate(day.get(java.util.Calendar.YEAR), day.get(java.util.Calendar.MONTH), day.get(java.util.Calendar.DAY_OF_MONTH));
        Screens.ok(filter);
        // With the distance bound of 2 also set, the expected two rows match the distance filter
        // alone, so the date range removed none of them.
        await(() -> rows(list) == 2);
    }

    @Test
    public void reloadingTheListKeepsOneLoader() {
        ActivityWaypoints2 screen = seededList();
        ListView list = screen.findViewById(android.R.id.list);
        screen.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "oth"));
        await(() -> names(list).toString().equals("[Bothy]"));
        java.io.StringWriter out = new java.io.StringWriter();
        screen.getSupportLoaderManager().dump("", null, new java.io.PrintWriter(out), new String[0]);
        // The loader dump begins one entry per loader with a line starting "  #"; counting those
        // separators must give exactly one after the search reload.
        assertEquals(out.toString(), 1, out.toString().split("\n  #").length - 1);
    }

    @Test
    public void waypointsDeletedFromTheCheckedOnesAreNotReturned() {
        ActivityWaypoints2 screen = seededList();
        ListView list = screen.findViewById(android.R.id.list);
        await(() -> rows(list) == 3);
        row(list, 0).findViewById(R.id.checkBox).performClick();
        screen.onActionSelected(3);
        Screens.answerLatestDialog(-1);
        await(() -> rows(list) == 2);
        // After the checked waypoint was deleted, action 4 must not put the removed id into the
        // screen's intent under "ruta".
        screen.onActionSelected(4);
        assertEquals(null, screen.getIntent().getLongArrayExtra("ruta"));
    }
}
