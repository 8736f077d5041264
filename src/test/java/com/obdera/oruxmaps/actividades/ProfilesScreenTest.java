/*
 * Drives the profiles screen through a profile's whole life. A profile is created as a copy of the
 * current one, loaded, lost and restored from its backup, then deleted. The default profile can
 * only be loaded. The second test shows that going home or rotating keeps the screen without
 * applying a change, and that Back applies it by starting exactly one activity. The row helper
 * clicks a list row, and the choose helper picks an item in the latest option dialog. Both idle
 * the main looper so the dialogs' work has run before the next assertion.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import unnamed.PreferenceProfiles;

/** The profiles screen: a new profile copied from the current one, loaded, backed up and restored, deleted; the default one stays. */
@RunWith(RobolectricTestRunner.class)
public class ProfilesScreenTest {

    @Test
    public void createLoadRestoreAndDeleteAProfile() {
        Screens.started();
        Aplicacion app = (Aplicacion) RuntimeEnvironment.getApplication();
        // the profile list and folder are kept in statics; an earlier test's application may have filled them
        PreferenceProfiles._profileList.clear();
        PreferenceProfiles._cacheDir = null;
        // A marked setting on the default profile shows below whether the new profile copied it.
        PreferenceProfiles.getProfilePrefs("default").edit().putString("units_dist", "NM").commit();

        ActivityProfiles screen = Robolectric.buildActivity(ActivityProfiles.class, new Intent(app, ActivityProfiles.class)).setup().get();
        ListView list = screen.findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());

        // new profile "hike", a copy of the current one
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_prof));
        ShadowLooper.idleMainLooper();
        // The create dialog is a fragment tagged "creator". radio2 is the choice to copy the
        // current profile.
        DialogFragment create = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("creator");
        ((EditText) create.getDialog().findViewById(R.id.editText1)).setText("hike");
        ((RadioButton) create.getDialog().findViewById(R.id.radio2)).setChecked(true);
        ((AlertDialog) create.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, list.getAdapter().getCount());
        // The copy carries the default profile's NM setting.
        assertEquals("NM", PreferenceProfiles.getProfilePrefs("hike").getString("units_dist", null));

        // the default profile's row offers loading only: it cannot be deleted
        row(list, 0);
        // The default profile's option dialog has a single entry, loading.
        assertEquals(1, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getCount());
        ShadowDialog.getLatestDialog().dismiss();
        // Deleting the default profile is refused and returns false.
        assertFalse(PreferenceProfiles.deleteProfile("default"));

        // load "hike"
        row(list, 1);
        // Option 0 of a row's dialog loads the profile.
        choose(0);
        assertEquals("hike", PreferenceProfiles.getCurrentProfile());

        // lost and restored from its backup
        File prefs = new File(PreferenceProfiles.getPrefsDirectory(), "hike.xml");
        assertTrue(prefs.delete());
        // Refreshing restores the profile's preferences file from its backup.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh_prof));
        assertTrue(prefs.exists());

        // delete it
        row(list, 1);
        // Option 1 deletes the profile, and the confirmation reuses the "creator" tag.
        choose(1);
        DialogFragment confirm = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("creator");
        ((AlertDialog) confirm.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, list.getAdapter().getCount());
        assertFalse(prefs.exists());

        // leaving the screen applies the change
        screen.onBackPressed();
        // Leaving after a change starts an activity to apply it.
        Intent relaunch = shadowOf(screen).getNextStartedActivity();
        assertNotNull(relaunch);
    }

    @Test
    public void pausingKeepsTheScreenAndBackAppliesTheChangeOnce() {
        Screens.started();
        ActivityController<ActivityProfiles> screen = Robolectric.buildActivity(ActivityProfiles.class).setup();
        // Marks a change without going through the dialogs.
        screen.get().profileChanged = true;
        // home, then back to it; then a rotation
        screen.pause().stop().start().resume();
        assertFalse(screen.get().isFinishing());
        screen.recreate();
        // Neither the trip home nor the rotation starts an activity.
        assertNull(shadowOf(screen.get()).getNextStartedActivity());

        screen.get().onBackPressed();
        screen.pause();
        // getNextStartedActivity removes what it returns, so the null that follows shows that only
        // one activity was started.
        assertNotNull(shadowOf(screen.get()).getNextStartedActivity());
        assertNull(shadowOf(screen.get()).getNextStartedActivity());
    }

    private static void row(ListView list, int position) {
        // The list is laid out at 480×800 before the row view is built and clicked.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.getAdapter().getView(position, null, list).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void choose(int option) {
        Dialog options = ShadowDialog.getLatestDialog();
        ListView items = ((AlertDialog) options).getListView();
        // The position and the id passed are both the option's index.
        items.performItemClick(items.getAdapter().getView(option, null, items), option, option);
        ShadowLooper.idleMainLooper();
    }
}
