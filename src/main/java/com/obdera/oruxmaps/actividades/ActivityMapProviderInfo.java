/*
 * Shows a map creator's page in a WebView and lets the user add or remove that creator's folder
 * name in two ';'-separated preference lists. The page url must be a file url, and the name of its
 * parent folder is the key. Whether onlinemapsources.xml or wms_services.xml exists in that folder
 * decides which list is touched. onCreate picks which of the two buttons to show from the current
 * lists. The static registerSource and unregisterSource edit the lists and swap the buttons'
 * visibility, leaving one button showing.
 */
package com.obdera.oruxmaps.actividades;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.obdera.oruxmaps.R;

import java.io.File;

import unnamed.PreferenceProfiles;

public class ActivityMapProviderInfo extends MiSherlockFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (this.finishIfNotStarted()) {
			return;
		}
		setContentView(R.layout.main_map_provider);
		setActionBarHome();

		final String urlMapCreator = getIntent().getStringExtra("url");
		// Without a url there is nothing to show or register, so the activity closes.
		if (urlMapCreator == null || urlMapCreator.isEmpty()) {
			finish();
			return;
		}
		final WebView webView = findViewById(R.id.webkit);
		webView.loadUrl(urlMapCreator);

		final Button registerButton = findViewById(R.id.button1);
		final Button unregisterButton = findViewById(R.id.button2);

		String pathMapCreator = urlMapCreator.substring(7);
		File fileMapCreator = new File(pathMapCreator);

		// A path with no parent folder has no key to store, so the activity closes.
		fileMapCreator = fileMapCreator.getAbsoluteFile();
		File fileParent = fileMapCreator.getParentFile();

		if (fileParent == null) {
			finish();
			return;
		}


		// The folder name is the key kept in the preference lists; for
		// /sdcard/creator/topo/page.html it is "topo".
		final String nameMapCreator = fileParent.getName();

		File fileOnlineMapSources = new File(fileParent, "onlinemapsources.xml");
		File fileWmsServices = new File(fileParent, "wms_services.xml");

		// With neither source file present there is nothing to register, so both buttons are
		// hidden and get no listeners.
		if (!fileOnlineMapSources.exists() && !fileWmsServices.exists()) {
			registerButton.setVisibility(View.GONE);
			unregisterButton.setVisibility(View.GONE);
		} else {
			SharedPreferences preferences = PreferenceProfiles.getProfilePrefs(null);
			String strIncorporados = preferences.getString("__incorporados", "");
			// Membership is a test on the list's ';'-separated entries. registerButton registers and unregisterButton
			// unregisters, so only one of them stays visible.
			if (containsEntry(strIncorporados, nameMapCreator)) registerButton.setVisibility(View.GONE);
			else {
				// Not in the online list, so the WMS list decides; a name in either list counts as
				// registered.
				strIncorporados = preferences.getString("__wmsincorporados", "");
				if (containsEntry(strIncorporados, nameMapCreator)) registerButton.setVisibility(View.GONE);
				else unregisterButton.setVisibility(View.GONE);
			}
			// Both handlers reuse the files resolved here, and file existence is checked again at
			// click time.
			unregisterButton.setOnClickListener(view -> unregisterSource(fileOnlineMapSources, nameMapCreator, fileWmsServices, unregisterButton, registerButton, view));
			registerButton.setOnClickListener(view -> registerSource(fileOnlineMapSources, nameMapCreator, fileWmsServices, registerButton, unregisterButton, view));

		}
	}

	/**
	 * Compares whole entries, so "topo" is not found in "topo2;x". An empty list splits into one
	 * empty entry.
	 */
	private static boolean containsEntry(String list, String name) {
		for (String entry : list.split(";")) {
			if (entry.equals(name)) return true;
		}
		return false;
	}

	/**
	 * Rebuilds the list without any entry equal to name and keeps the rest in order; e.g. removing
	 * "b" from "a;b;c" gives "a;c".
	 */
	private static String removeEntry(String list, String name) {
		StringBuilder sb = new StringBuilder();
		for (String entry : list.split(";")) {
			if (entry.equals(name)) continue;
			if (sb.length() > 0) sb.append(';');
			sb.append(entry);
		}
		return sb.toString();
	}

	/**
	 * Removes the name from each list whose file exists, then shows registerButton again. Callers pass unregisterButton
	 * before registerButton.
	 */
	public static void unregisterSource(File fileOnlineMapSources, String nameMapCreator, File fileWmsServices, Button unregisterButton, Button registerButton, View view) {
		SharedPreferences preferences = PreferenceProfiles.getProfilePrefs(null);
		if (fileOnlineMapSources.exists()) {
			String strIncorporados = preferences.getString("__incorporados", "");
			// The substring test only decides whether to write; removeEntry still drops whole
			// entries only, so for "topo2;x" the list is written back unchanged.
			if (strIncorporados.contains(nameMapCreator)) {
				strIncorporados = removeEntry(strIncorporados, nameMapCreator);
				// Collapses any empty entries left in the list, e.g. "a;;c" becomes "a;c".
				strIncorporados = strIncorporados.replaceAll(";;", ";");
				preferences.edit().putString("__incorporados", strIncorporados).apply();
			}
		}
		if (fileWmsServices.exists()) {
			String strIncorporados = preferences.getString("__wmsincorporados", "");
			if (strIncorporados.contains(nameMapCreator)) {
				strIncorporados = removeEntry(strIncorporados, nameMapCreator);
				strIncorporados = strIncorporados.replaceAll(";;", ";");
				preferences.edit().putString("__wmsincorporados", strIncorporados).apply();
			}
		}

		unregisterButton.setVisibility(View.GONE);
		registerButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Appends the name to each list whose file exists and is not already listed, then shows unregisterButton in
	 * place of registerButton.
	 */
	public static void registerSource(File fileOnlineMapSources, String nameMapCreator, File fileWmsServices, Button registerButton, Button unregisterButton, View view) {
		SharedPreferences preferences = PreferenceProfiles.getProfilePrefs(null);
		if (fileOnlineMapSources.exists()) {
			String strIncorporados = preferences.getString("__incorporados", "");
			if (!containsEntry(strIncorporados, nameMapCreator)) {
				// An empty list gets the bare name, so no leading ';' is stored; otherwise the
				// name is appended, e.g. "a" becomes "a;topo".
				if (strIncorporados.length() > 0)
					strIncorporados += ";" + nameMapCreator;
				else strIncorporados = nameMapCreator;
				preferences.edit().putString("__incorporados", strIncorporados).apply();
			}
		}
		if (fileWmsServices.exists()) {
			String strIncorporados = preferences.getString("__wmsincorporados", "");
			if (!containsEntry(strIncorporados, nameMapCreator)) {
				if (strIncorporados.length() > 0)
					strIncorporados += ";" + nameMapCreator;
				else strIncorporados = nameMapCreator;
				preferences.edit().putString("__wmsincorporados", strIncorporados).apply();
			}

		}

		registerButton.setVisibility(View.GONE);
		unregisterButton.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The action-bar home arrow closes the screen; other items go to the base class.
		if (id == android.R.id.home) {
			finish();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}


}
