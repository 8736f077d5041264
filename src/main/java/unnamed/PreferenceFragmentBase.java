package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.preferences.ActivityPreferencesXML2;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.io.LocalFile;
import group.pals.android.lib.ui.filechooser.services.IFileProvider;

import java.util.List;

/**
 * Base of the settings pages: binds the page to the current profile's SharedPreferences, loads
 * the page's XML (getPreferenceXml) and lets the page wire its entries (initPreferences). Every
 * change is stored in the profile and marks the restart that the settings screen performs on
 * back, so the app reloads its settings. Folder entries open a folder chooser through
 * directoryClickListener; the chosen folder is written into the entry named by preferenceKey.
 */
public class PreferenceFragmentBase extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static final int REQUEST_DIRECTORY = 1101;

    /** Key of the folder entry whose chooser is open. */
    public String preferenceKey;

    public final Preference.OnPreferenceClickListener directoryClickListener = this::openDirectoryChooser;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String profile = PreferenceProfiles.getCurrentProfile();
        getPreferenceManager().setSharedPreferencesName("default".equals(profile) ? PreferenceProfiles.getPackageDefaultPrefsName() : profile);
        if (getPreferenceXml() != 0) {
            addPreferencesFromResource(getPreferenceXml());
            initPreferences();
        }
    }

    /** The page's preference XML, or 0 when the page loads it itself. */
    public int getPreferenceXml() {
        return 0;
    }

    /** Wires the page's entries once its XML is loaded. */
    public void initPreferences() {
    }

    /** Called after a value of the page changed, with its key and its value as text. */
    public void onSharedPreferenceChanged(String key, String value) {
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (getActivity() instanceof ActivityPreferencesXML2) {
            ((ActivityPreferencesXML2) getActivity()).markRestartPending();
        }
        onSharedPreferenceChanged(key, String.valueOf(sharedPreferences.getAll().get(key)));
    }

    private boolean openDirectoryChooser(Preference preference) {
        preferenceKey = preference.getKey();
        String current = preference instanceof EditTextPreference ? ((EditTextPreference) preference).getText() : null;
        Intent intent = new Intent(getActivity(), FileChooserActivity.class);
        intent.putExtra(FileChooserActivity._FilterMode, IFileProvider.FilterMode.DirectoriesOnly);
        intent.putExtra("rootpath", (Parcelable) new LocalFile(current != null && current.length() > 0 ? current : Aplicacion.instance.settings.dirCustomWpts));
        startActivityForResult(intent, REQUEST_DIRECTORY);
        return true;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_DIRECTORY || resultCode != Activity.RESULT_OK || data == null) return;
        List<LocalFile> files = (List<LocalFile>) data.getSerializableExtra("results");
        Preference p = preferenceKey == null ? null : findPreference(preferenceKey);
        if (files != null && !files.isEmpty() && p instanceof EditTextPreference) {
            String path = files.get(0).getAbsolutePath();
            ((EditTextPreference) p).setText(path.endsWith("/") ? path : path + "/");
        }
    }
}
