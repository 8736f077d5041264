package com.obdera.oruxmaps.actividades.preferences;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.actividades.ActivitySDMigrator;

import unnamed.PreferenceFragmentBase;

public class FragmentPreferencesApp extends PreferenceFragmentBase {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//noinspection deprecation
		addPreferencesFromResource(R.xml.preferences_app);

		// Configurar el preference "auth_path"
		setupAuthPathPreference();

	}

	/**
	 * On API 21 and above "auth_path" opens ActivitySDMigrator; below that it is shown disabled.
	 */
	public final void setupAuthPathPreference() {
		// Obtener el PreferenceScreen y el Preference
		PreferenceScreen screen = getPreferenceScreen();
		// "auth_path" must be a PreferenceScreen in preferences_app for this cast to succeed.
		Preference authPathPref  = (PreferenceScreen) screen.findPreference("auth_path");

		// Verificar la versión de Android
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Configurar el OnPreferenceClickListener
			authPathPref.setOnPreferenceClickListener(this::openSdMigrator);
		} else {
			// Deshabilitar el preference si la API es menor a 21
			authPathPref.setEnabled(false);
		}
	}

	private boolean openSdMigrator(Preference preference) {
		Intent intent=new Intent(getActivity(), ActivitySDMigrator.class);
		startActivity(intent);
		// True marks the click as handled.
		return true;
	}

}
