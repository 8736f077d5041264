/*
 * Sets up the waypoint preferences. getPreferenceXml names the waypoints XML, and initPreferences
 * gives the dir_fotos, dir_caches and dir_customwpts fields the same inherited
 * directoryClickListener.
 */
package com.obdera.oruxmaps.actividades.preferences;

import android.preference.EditTextPreference;

import com.obdera.oruxmaps.R;

import unnamed.PreferenceFragmentBase;

public class FragmentPreferencesWpts extends PreferenceFragmentBase {

    @Override
    public int getPreferenceXml() {
        return R.xml.preferences_wpts;
    }

    @Override
    public void initPreferences() {
        // None of these lookups is null-checked, so each key must exist in the XML.
        EditTextPreference etpD = (EditTextPreference) getPreferenceScreen().findPreference("dir_fotos");
        EditTextPreference etpC = (EditTextPreference) getPreferenceScreen().findPreference("dir_caches");
        EditTextPreference etpT = (EditTextPreference) getPreferenceScreen().findPreference("dir_customwpts");

        etpD.setOnPreferenceClickListener(directoryClickListener);
        etpC.setOnPreferenceClickListener(directoryClickListener);
        etpT.setOnPreferenceClickListener(directoryClickListener);
    }
}
