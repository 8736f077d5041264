package com.obdera.oruxmaps;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Watch settings, opened from the settings button of MainActivity. The map type chosen here is the
 * PREF_map_type that MainMapActivity reads.
 */
public class MySettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.wear_preferences);
    }
}
