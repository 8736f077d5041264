/*
 * Tests the settings screen, reached either through its header list or directly by an intent
 * action that opens a single page. The tests click preference rows through each page's root
 * adapter and press dialog buttons. They then check the stored profile values, the loaded settings
 * and what the screen starts or shows. Fragment transactions are run at once with
 * `executePendingTransactions`, and posted work with a main-looper idle, before each check.
 */
package com.obdera.oruxmaps.actividades.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v7.app.AlertDialog;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import com.obdera.oruxmaps.Aplicacion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import unnamed.PreferenceProfiles;

/** The settings screen: every page opens from the header list; a change is stored in the profile and relaunches the app on back. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    @Test
    public void pagesOpenFromTheHeadersAndAChangeRelaunchesTheApp() {
        Aplicacion app = (Aplicacion) RuntimeEnvironment.getApplication();
        ActivityPreferencesXML2 headers = Robolectric.buildActivity(ActivityPreferencesXML2.class,
                new Intent(app, ActivityPreferencesXML2.class)).setup().get();
        List<PreferenceActivity.Header> list = new ArrayList<>();
        headers.onBuildHeaders(list);
        // The header list must hold 11 pages. Adding or removing a header changes this count.
        assertEquals(11, list.size());
        PreferenceFragment units = null;
        for (int i = 0; i < list.size(); i++) {
            // The click only queues a fragment transaction, and the next line runs it so the page
            // exists now.
            headers.onHeaderClick(list.get(i), i);
            headers.getFragmentManager().executePendingTransactions();
            List<Fragment> shown = headers.getFragmentManager().getFragments();
            // The page just opened is the last fragment in the manager's list.
            PreferenceFragment page = (PreferenceFragment) shown.get(shown.size() - 1);
            assertEquals(list.get(i).fragment, page.getClass().getName());
            // The header's fragment name is the assertion message, so a page with no preference
            // screen is named in the failure.
            assertNotNull(list.get(i).fragment, page.getPreferenceScreen());
            if (page instanceof FragmentPreferencesUnits) units = page;
        }
        ((EditTextPreference) units.findPreference("units_dist")).setText("mi");
        // Setting the text stores the value in the current profile at once, before any back press.
        assertEquals("mi", PreferenceProfiles.getProfilePrefs(PreferenceProfiles.getCurrentProfile()).getString("units_dist", null));
        // back from the page, then back from the header list
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        headers.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        // The first back only leaves the page, so nothing is started yet.
        assertNull(shadowOf(headers).getNextStartedActivity());
        headers.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        // The reload and relaunch are posted, so the looper is idled before checking them.
        ShadowLooper.idleMainLooper();
        assertEquals("mi", app.settings.unitsDistance);
        Intent relaunch = shadowOf(headers).getNextStartedActivity();
        assertNotNull(relaunch);
        // The relaunch clears the task, so the app restarts with the stored change in effect.
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void interfacePageShowsTheSlopeMapsLegend() {
        Aplicacion app = (Aplicacion) RuntimeEnvironment.getApplication();
        ActivityPreferencesXML2 headers = Robolectric.buildActivity(ActivityPreferencesXML2.class,
                new Intent(app, ActivityPreferencesXML2.class)).setup().get();
        List<PreferenceActivity.Header> list = new ArrayList<>();
        headers.onBuildHeaders(list);
        for (int i = 0; i < list.size(); i++) {
            // Only the interface page's header is clicked. If no header matches, the next lines
            // find an empty or different page.
            if (FragmentPreferencesUI.class.getName().equals(list.get(i).fragment)) headers.onHeaderClick(list.get(i), i);
        }
        headers.getFragmentManager().executePendingTransactions();
        List<Fragment> shown = headers.getFragmentManager().getFragments();
        PreferenceScreen root = ((PreferenceFragment) shown.get(shown.size() - 1)).getPreferenceScreen();
        for (int i = 0; i < root.getRootAdapter().getCount(); i++) {
            // Clicks by matching the row in the root adapter, as a finger on that row would.
            if (root.getRootAdapter().getItem(i) == root.findPreference("slope_legend")) root.onItemClick(null, null, i, i);
        }
        AlertDialog legend = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(legend.isShowing());
        ArrayList<android.view.View> bands = new ArrayList<>();
        // Collects every view in the dialog whose text contains "°", one for each slope band.
        legend.getWindow().getDecorView().findViewsWithText(bands, "°", android.view.View.FIND_VIEWS_WITH_TEXT);
        // the slope map's eight colours, from below 10° to 55° and over
        assertEquals(8, bands.size());
        // The second band's background must be opaque green.
        assertEquals(0xFF00FF00, ((android.graphics.drawable.ColorDrawable) bands.get(1).getBackground()).getColor());
    }

    @Test
    public void sensorPageRefusesPaidSensorsWithoutAPurchase() {
        Aplicacion app = (Aplicacion) RuntimeEnvironment.getApplication();
        PreferenceFragment page = sensorPage();
        assertTrue(page instanceof FragmentPreferencesSensors);
        CheckBoxPreference vario = (CheckBoxPreference) page.findPreference("vario_on");
        // The vario checkbox belongs to the paid sensors. Without a purchase the click is refused.
        click(page, vario);
        assertFalse(vario.isChecked());
        // The refusal also leaves the profile without the value, not only the checkbox unchecked.
        assertFalse(PreferenceProfiles.getProfilePrefs(PreferenceProfiles.getCurrentProfile()).getBoolean("vario_on", false));
        AlertDialog donate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(donate.isShowing());
        // Declining the donate dialog must not start the vario logger.
        donate.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(app.services.isRunning(unnamed.LoggerConstants.Kind.VARIO));
    }

    @Test
    public void antDeviceIdsTakeWholeNumbersOnly() {
        Aplicacion app = (Aplicacion) RuntimeEnvironment.getApplication();
        PreferenceFragment page = sensorPage();
        EditTextPreference id = (EditTextPreference) page.findPreference("ant_hrmid");
        click(page, id);
        // typed "4711.5": the entry refuses the point, and the settings load the whole number
        id.getEditText().setText("");
        // Key events go through the field's key handling as typing does, so the point is refused.
        // "4711.5" becomes "47115".
        for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents("4711.5".toCharArray())) {
            id.getEditText().dispatchKeyEvent(key);
        }
        ((android.app.AlertDialog) id.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Reloads the profile into `app.settings`, where the stored text is read as a whole
        // number.
        PreferenceProfiles.loadAllPreferences();
        assertEquals(47115, app.settings.antHrmId);
    }

    @Test
    public void demMinimumZoomLeavesTheMaximumAlone() {
        org.robolectric.android.controller.ActivityController<ActivityPreferencesXML2> screen = Robolectric.buildActivity(
                ActivityPreferencesXML2.class, new Intent("com.oruxmaps.prefs.PREFS_5")).setup();
        PreferenceFragment page = (PreferenceFragment) screen.get().getFragmentManager().findFragmentById(android.R.id.content);
        EditTextPreference min = (EditTextPreference) page.findPreference("min_dem_z");
        click(page, min);
        min.getEditText().setText("10");
        ((android.app.AlertDialog) min.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Destroying the screen before reading makes sure the page's handling of the change has
        // finished.
        screen.destroy();
        android.content.SharedPreferences prefs = PreferenceProfiles.getProfilePrefs(PreferenceProfiles.getCurrentProfile());
        assertEquals("10", prefs.getString("min_dem_z", null));
        // The default "16" makes this pass whether `max_dem_z` is absent or still "16". It fails
        // only if saving the minimum changed the maximum.
        assertEquals("16", prefs.getString("max_dem_z", "16"));
    }

    /** The sensor page, opened by its intent. */
    private static PreferenceFragment sensorPage() {
        ActivityPreferencesXML2 screen = Robolectric.buildActivity(ActivityPreferencesXML2.class,
                new Intent("com.oruxmaps.prefs.PREFS_8")).setup().get();
        return (PreferenceFragment) screen.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Clicks the entry in the page's list, as a finger does. */
    private static void click(PreferenceFragment page, Preference entry) {
        PreferenceScreen root = page.getPreferenceScreen();
        for (int i = 0; i < root.getRootAdapter().getCount(); i++) {
            // Passes the row's position as both position and id, with no list or view. An entry
            // that is not a row of the root adapter is never clicked.
            if (root.getRootAdapter().getItem(i) == entry) root.onItemClick(null, null, i, i);
        }
    }
}
