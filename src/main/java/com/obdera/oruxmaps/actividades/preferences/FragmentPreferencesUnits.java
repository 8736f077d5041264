/*
 * Shows the units preferences. onCreate loads the units XML directly and then hooks the
 * units_custom_grid entry so that a click starts ActivityCustomGrid. If that key is absent from
 * the loaded screen, no hook is set.
 */
package com.obdera.oruxmaps.actividades.preferences;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.actividades.ActivityCustomGrid;

import unnamed.PreferenceFragmentBase;

public class FragmentPreferencesUnits extends PreferenceFragmentBase {

    private boolean openCustomGrid(Preference preference) {
        Intent intent = new Intent(getActivity(), ActivityCustomGrid.class);
        startActivity(intent);
        return true;
    }

    /**
     * Must run after addPreferencesFromResource, because it looks up the entry in the loaded
     * screen.
     */
    public final void initCustomGridPreference() {
        PreferenceScreen p = (PreferenceScreen) getPreferenceScreen().findPreference("units_custom_grid");
        if (p != null) {
            p.setOnPreferenceClickListener(preference -> openCustomGrid(preference));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_units);
        initCustomGridPreference();
    }
}
