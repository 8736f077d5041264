/*
 * Shows the integration settings and, on every resume, the donate dialog, which is given a
 * callback that reopens the preferences activity.
 */
package com.obdera.oruxmaps.actividades.preferences;

import android.content.Intent;
import android.os.Bundle;

import com.obdera.oruxmaps.R;

import unnamed.DonateDialog;
import unnamed.PreferenceFragmentBase;

public class FragmentPreferencesIntegration extends PreferenceFragmentBase {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //noinspection deprecation
        addPreferencesFromResource(R.xml.preferences_integration);
    }

    @Override
    public void onResume(){
        super.onResume();
        // Passes restartPreferences as the callback, false as the flag and the only_donate2 text.
        DonateDialog.show(getActivity(), this::restartPreferences,false, getString(R.string.only_donate2));
    }
    /**
     * Finishes the host activity and starts a fresh ActivityPreferencesXML2 with no action, so it
     * opens on the header list.
     */
    private void restartPreferences(){
        //reload preferences activity
        getActivity().finish();
        Intent restartIntent = new Intent(getActivity(), ActivityPreferencesXML2.class);
        getActivity().startActivity(restartIntent);
    }

}
