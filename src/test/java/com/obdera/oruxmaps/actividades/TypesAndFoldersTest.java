/*
 * Drives the waypoint type manager and the folder manager screens under Robolectric, then checks
 * both the rows on screen and what is stored. Each test adds an entry through the screen's
 * "creator" dialog and renames or deletes it through row taps and list-dialog choices, reading
 * stored state only after pausing the controller. A waypoint saved with the new type or folder is
 * then polled until it shows type index 0 or the default folder name. typeInDialog and userType
 * are the shared helpers the tests call between those steps.
 */
package com.obdera.oruxmaps.actividades;

import static com.obdera.oruxmaps.actividades.Screens.await;
import static com.obdera.oruxmaps.actividades.Screens.row;
import static com.obdera.oruxmaps.actividades.Screens.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import unnamed.LayoutDialogFragment;
import unnamed.MediaItem;
import unnamed.TrackDatabase;
import unnamed.Waypoint3;
import unnamed.WptFolders;

/** Job 4: the user's waypoint types and the waypoint folders: add, rename (types), delete. */
@RunWith(RobolectricTestRunner.class)
public class TypesAndFoldersTest {

    /**
     * Idles the main looper first so the dialog fragment the screen just asked for is attached and
     * findable by its tag, then fills the field and answers with -1, Android's positive button
     * code.
     */
    private static void typeInDialog(MiSherlockFragmentActivity screen, String tag, int field, String text) {
        ShadowLooper.idleMainLooper();
        LayoutDialogFragment dialog = (LayoutDialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
        ((EditText) dialog.getContentViewById(field)).setText(text);
        Screens.answerLatestDialog(-1);
    }

    /**
     * Matches only kind 2 entries by exact name, and returns null when none matches, which is how
     * the tests prove a rename or delete took effect.
     */
    private static MediaItem userType(String name) {
        for (MediaItem m : Waypoint3.getCache().getTypes()) if (m.kind == 2 && m.name.equals(name)) return m;
        return null;
    }

    @Test
    public void typeAddedThenRenamedAndDeleted_itsWaypointsFallBackToTypeZero() {
        Screens.started();
        ActivityController<ActivityWptTiposManager> controller = Screens.start(ActivityWptTiposManager.class, new Intent());
        ActivityWptTiposManager screen = controller.get();
        ListView list = screen.findViewById(android.R.id.list);
        // Counts the rows before the add; the later taps on the row at this index hit the new
        // type, as the rename check confirms.
        int before = rows(list);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_tipo));
        typeInDialog(screen, "creator", R.id.Tv_tipo, "Bivouac");
        assertEquals(before + 1, rows(list));
        // The first screen is torn down fully, and a new one is started for the rename and delete.
        controller.pause().stop().destroy();
        MediaItem bivouac = userType("Bivouac");
        assertTrue(bivouac != null);
        // The waypoint gets the new type's id and the default folder, so after the delete its type
        // index can be read back.
        Waypoint3 w = Screens.saveWaypoint("Ledge", bivouac.id, Aplicacion.instance.getString(R.string.defaultt), 42.6, -5.6);

        controller = Screens.start(ActivityWptTiposManager.class, new Intent());
        ActivityWptTiposManager again = controller.get();
        ListView list2 = again.findViewById(android.R.id.list);
        row(list2, before).performClick();
        // Choice 0 of the row's menu opens the rename dialog under the same "creator" tag; choice
        // 2 below deletes and asks for a confirmation.
        Screens.pickInLatestDialog(0);
        typeInDialog(again, "creator", R.id.Tv_tipo, "Bivvy");
        controller.pause();
        assertTrue(userType("Bivvy") != null && userType("Bivouac") == null);

        // Resumed so the same screen and list take the delete taps after the pause.
        controller.resume();
        row(list2, before).performClick();
        Screens.pickInLatestDialog(2);
        Screens.answerLatestDialog(-1);
        controller.pause();
        assertEquals(before, rows(list2));
        assertTrue(userType("Bivvy") == null);
        // Polled rather than read once, so the waypoint's move to type 0 may land after the delete
        // returns.
        await(() -> TrackDatabase.getInstance().getPoiById(w.dbId, false).index == 0);
    }

    @Test
    public void folderAdded_deletedFolderHandsItsWaypointsToTheDefault() {
        String def = Aplicacion.instance.getString(R.string.defaultt);
        Screens.started();
        // Resets the saved folders to the default alone, so the expected list strings start from a
        // known state.
        WptFolders.saveFolders(new String[]{def});
        // The waypoint is put in "Peaks" before that folder exists; the folder added next has the
        // same name, so deleting it must move this waypoint.
        Waypoint3 w = Screens.saveWaypoint("Tarn", 1, "Peaks", 42.6, -5.6);
        ActivityController<ActivityFoldersManager> controller = Screens.start(ActivityFoldersManager.class, new Intent());
        ActivityFoldersManager screen = controller.get();
        screen.onOptionsItemSelected(new RoboMenuItem(1));
        typeInDialog(screen, "creator", R.id.et, "Peaks");
        controller.pause();
        assertEquals("[" + def + ", Peaks]", Arrays.toString(WptFolders.loadFolders(true)));

        controller.resume();
        ListView list = screen.findViewById(android.R.id.list);
        // Confirming a delete on row 0, the default folder, still leaves two rows: the default
        // survives.
        row(list, 0).performClick();
        Screens.answerLatestDialog(-1);
        assertEquals(2, rows(list));
        // Row 1 is "Peaks"; its delete leaves only the default in the saved list.
        row(list, 1).performClick();
        Screens.answerLatestDialog(-1);
        controller.pause();
        assertEquals("[" + def + "]", Arrays.toString(WptFolders.loadFolders(true)));
        await(() -> def.equals(TrackDatabase.getInstance().getPoiById(w.dbId, false).color));
        assertFalse(screen.isFinishing());
    }
}
