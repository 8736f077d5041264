/*
 * Shows the text-to-speech settings straight from the preferences_tts XML, with no listeners or
 * extra logic.
 */
package com.obdera.oruxmaps.actividades.preferences;

import android.os.Bundle;

import com.obdera.oruxmaps.R;

import unnamed.PreferenceFragmentBase;

public class FragmentPreferencesTTS extends PreferenceFragmentBase {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_tts);
    }

}
