/*
 * Multitracking settings screen loaded from preferences_multitracking. Its multitracking entry
 * opens ActivityMultitrack when the app reports a valid profile; otherwise it shows a
 * not-registered message. onCreate also calls DonateDialog.show with a callback that restarts the
 * preferences screen by finishing the host activity and starting ActivityPreferencesXML2.
 */
package com.obdera.oruxmaps.actividades.preferences;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.actividades.ActivityMultitrack;

import unnamed.DonateDialog;
import unnamed.PreferenceFragmentBase;

public class FragmentPreferencesMultitracking extends PreferenceFragmentBase {

    private boolean openMultitracking(Preference preference) {
        if (Aplicacion.instance.hasValidProfile()) {
            Intent intent = new Intent(getActivity(), ActivityMultitrack.class);
            startActivity(intent);
        } else Aplicacion.instance.showResourceMessage(R.string.no_registrado, Toast.LENGTH_LONG);
        return true;
    }

    private void restartPreferencesActivity() {
        // The finishing activity still serves as the context for building and starting the new
        // intent below.
        getActivity().finish();
        Intent ipref = new Intent(getActivity(), ActivityPreferencesXML2.class);
        getActivity().startActivity(ipref);
    }

    public final void setupClickListeners() {
        Preference pref = getPreferenceScreen().findPreference("multitracking");
        // The entry may be absent from the XML, so the listener is attached only when it is found.
        if (pref != null) {
            pref.setOnPreferenceClickListener(p -> openMultitracking(p));
        }

    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_multitracking);
        // Must follow addPreferencesFromResource, because findPreference finds nothing before the
        // XML is loaded.
        setupClickListeners();
        DonateDialog.show(getActivity(), () -> restartPreferencesActivity(), false, getString(R.string.only_donate2));
    }
}
