/*
 * Builds the user-interface preference screen. getPreferenceXml names the XML resource, and
 * initPreferences looks up preferences by key and attaches click and change listeners to them.
 * Those listeners open other activities, show a slope legend dialog, turn cust_dash on or off from
 * the dashboard background list, keep the two bar-hiding checkboxes from both being checked, and
 * show color values as ARGB summaries. initPreferences also fills list entries at runtime, but it
 * returns halfway when advancedUi is off, so the preferences handled after that point keep only
 * their XML setup.
 */
package com.obdera.oruxmaps.actividades.preferences;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.support.v7.app.AlertDialog;

import com.att.preference.colorpicker.ColorPickerPreference;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.actividades.ActivityBotonator;
import com.obdera.oruxmaps.actividades.ActivityDashControlSorted;
import com.obdera.oruxmaps.actividades.ActivityTuto;

import unnamed.PreferenceFragmentBase;
import unnamed.DashboardModel;
import unnamed.PreferenceEntries;

public class FragmentPreferencesUI extends PreferenceFragmentBase {

    @Override
    public int getPreferenceXml() {
        return R.xml.preferences_ui;
    }

    /**
     * Change listener for dashboard_fondodash4: it enables cust_dash when the new value equals the
     * string "2" and disables it for any other value, null included. Returning true lets the list
     * store the new value.
     */
    private boolean updateCustomDashEnabled(Preference p, Object newValue){
        boolean setEnabled = "2".equals(newValue);
        Preference customDashp = findPreference("cust_dash");
        customDashp.setEnabled(setEnabled);
        return true;
    }

    /**
     * Keeps app_nonavdrawer and app_noactionbar from both being checked: checking this box
     * unchecks app_noactionbar, while unchecking it changes nothing. The cast expects the Boolean
     * value of a CheckBoxPreference.
     */
    private boolean onNoNavDrawerChanged(Preference p, Object newValue) {
        if ((Boolean) newValue) {
            ((CheckBoxPreference) findPreference("app_noactionbar")).setChecked(false);
        }
    return true;
    }

    /**
     * Mirror of onNoNavDrawerChanged: checking app_noactionbar unchecks app_nonavdrawer.
     */
    private boolean onNoActionBarChanged(Preference p, Object newValue) {
        if ((Boolean) newValue) {
            ((CheckBoxPreference) findPreference("app_nonavdrawer")).setChecked(false);
        }
        return true;
    }

    private boolean openTutorial(Preference p) {
        startActivity(new Intent(getActivity(), ActivityTuto.class));
        return true;
    }

    private boolean openBotonator(Preference p) {
        startActivity(new Intent(getActivity(), ActivityBotonator.class));
        return true;
    }

    private boolean openDashControlSorted(Preference p) {
        // 434 is the request code that comes back with the result in onActivityResult.
        startActivityForResult(new Intent(getActivity(), ActivityDashControlSorted.class),
                434);
        return true;
    }

    /**
     * Only id 5 has a layout, the slope legend; any other id leaves customview at -1, and no
     * dialog is shown. The OK button has a null listener, so it only closes the dialog.
     */
    public final void showLegendDialog(int id) {
        int customview = -1;
        if (id == 5) customview = R.layout.legend_slope;
        if( customview != -1) {
            final AlertDialog alRes = new AlertDialog.Builder(getActivity(), Aplicacion.instance.settings.dialogTheme)
                    .setPositiveButton(getString(R.string.ok), null)
                    .setView(customview)
                    .create();
            alRes.show();
        }
    }

    @Override
    public void initPreferences() {
        // This lookup is null-checked, so the screen may lack ui_wizard; the lookups after it are
        // not null-checked.
        PreferenceScreen p = (PreferenceScreen) getPreferenceScreen().findPreference("ui_wizard");
        if (p != null) {
            p.setOnPreferenceClickListener(preference -> openTutorial(preference));
        }
        PreferenceScreen p2 = (PreferenceScreen) getPreferenceScreen().findPreference("botonator");
        p2.setOnPreferenceClickListener(preference -> openBotonator(preference));

        // Each color preference rewrites its summary as the ARGB text of the new color every time
        // it changes.
        findPreference("color_trk_act_").setOnPreferenceChangeListener((p1, newValue) -> updateTrkActSummary(p1,newValue));
        findPreference("color_trk_old_").setOnPreferenceChangeListener((p1, newValue) -> updateTrkOldSummary(p1,newValue));
        findPreference("color_trk_old2_").setOnPreferenceChangeListener((p1, newValue) -> updateTrkOld2Summary(p1,newValue));
        findPreference("color_letter_").setOnPreferenceChangeListener((p1, newValue) -> updateColorLetterSummary(p1,newValue));

        PreferenceScreen p5 = (PreferenceScreen) getPreferenceScreen().findPreference("slope_legend");
        p5.setOnPreferenceClickListener(preference -> showSlopeLegend(preference));

        ListPreference dcp = (ListPreference) getPreferenceScreen().findPreference("app_def_centro_icon");
        dcp.setEntries(PreferenceEntries.centerIconEntries());
        // Entry values are built from the entry count alone, and setValue(getValue()) then sets
        // the stored value again against the new arrays.
        dcp.setEntryValues(PreferenceEntries.indexValues(dcp.getEntries().length));
        dcp.setValue(dcp.getValue());

        // Sets the starting enabled state of cust_dash with the same rule that
        // updateCustomDashEnabled applies on later changes.
        boolean enableCustDash =  ("2".equals(((ListPreference) findPreference("dashboard_fondodash4")).getValue()));
        findPreference("cust_dash").setEnabled(enableCustDash);
        findPreference("dashboard_fondodash4").setOnPreferenceChangeListener((p12, newValue) -> updateCustomDashEnabled(p12,newValue));

        // With advancedUi off, none of the listeners or list contents below are set up.
        if (!Aplicacion.instance.settings.advancedUi) return;

        findPreference("app_noactionbar").setOnPreferenceChangeListener((p8, newValue) -> onNoActionBarChanged(p8, newValue));
        findPreference("app_nonavdrawer").setOnPreferenceChangeListener((p7, newValue) -> onNoNavDrawerChanged(p7, newValue));

        final EditTextPreference ep = (EditTextPreference) getPreferenceScreen().findPreference("dir_cursor");
        PreferenceScreen p3 = (PreferenceScreen) getPreferenceScreen().findPreference("dash_sort");
        p3.setOnPreferenceClickListener(preference -> openDashControlSorted(preference));
        ListPreference dcp1 = (ListPreference) getPreferenceScreen().findPreference("app_def_cursor_mode1");
        dcp1.setEntries(PreferenceEntries.cursorModeEntries());
        dcp1.setEntryValues(PreferenceEntries.indexValues(dcp1.getEntries().length));
        dcp1.setValue(dcp1.getValue());

        ep.setOnPreferenceClickListener(directoryClickListener);
        ListPreference DUL = (ListPreference) findPreference("dashboard_upper_leftN");
        ListPreference DUR = (ListPreference) findPreference("dashboard_upper_rightN");
        ListPreference DUC = (ListPreference) findPreference("dashboard_upper_centerN");
        // fields with visibility 2 are left out of the lists
        int hiddens=0;
        // values() returns a new array on each call, so setting hidden entries to null here leaves
        // the enum untouched.
        DashboardModel.DashboardFieldType[] tempMasterOrder = DashboardModel.DashboardFieldType.values();

        // First pass: sets every field type whose visibility is 2 to null and counts them, so the
        // arrays below have no empty slots. For example, 30 types with 4 hidden give arrays of
        // length 26.
        for (int i=0; i<tempMasterOrder.length; i++) {
            if (tempMasterOrder[i].visibility==2) {
                tempMasterOrder[i] = null;
                hiddens++;
            }
        }
        String[] mapskvalues = new String[tempMasterOrder.length-hiddens];
        String[] mapsklabel = new String[tempMasterOrder.length-hiddens];
        int gog=0;
        // Second pass copies the remaining types in enum order, with gog as the next free slot.
        // Each value is the enum name and each label is the localized title string.
        for (int i=0; i<tempMasterOrder.length; i++) {
            if (tempMasterOrder[i]!=null) {
                mapskvalues[gog]=tempMasterOrder[i].name();
                mapsklabel[gog]=getString(tempMasterOrder[i].title);
                gog++;
            }
        }
        // All three upper dashboard slots share the same label and value arrays.
        DUL.setEntries(mapsklabel);
        DUL.setEntryValues(mapskvalues);
        DUR.setEntries(mapsklabel);
        DUR.setEntryValues(mapskvalues);
        DUC.setEntries(mapsklabel);
        DUC.setEntryValues(mapskvalues);
        DUL.setValue(DUL.getValue());
        DUR.setValue(DUR.getValue());
        DUC.setValue(DUC.getValue());
    }

    /**
     * The new value is turned into a string and then parsed as an int, so a non-numeric value
     * throws NumberFormatException.
     */
    public static boolean updateColorLetterSummary(Preference p, Object newValue) {
        p.setSummary(ColorPickerPreference.convertToARGB(Integer.valueOf(String.valueOf(newValue))));
        return true;
    }

    private boolean showSlopeLegend(Preference p) {
        showLegendDialog(5);
        return true;
    }

    /**
     * Same conversion as updateColorLetterSummary.
     */
    public static boolean updateTrkActSummary(Preference p, Object newValue) {
        p.setSummary(ColorPickerPreference.convertToARGB(Integer.valueOf(String.valueOf(newValue))));
        return true;
    }

    public static boolean updateTrkOldSummary(Preference p, Object newValue) {
        p.setSummary(ColorPickerPreference.convertToARGB(Integer.valueOf(String.valueOf(newValue))));
        return true;
    }

    public static boolean updateTrkOld2Summary(Preference p, Object newValue) {
        p.setSummary(ColorPickerPreference.convertToARGB(Integer.valueOf(String.valueOf(newValue))));
        return true;
    }
}
