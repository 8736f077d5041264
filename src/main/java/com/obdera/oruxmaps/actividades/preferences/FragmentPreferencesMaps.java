/*
 * Map settings screen. It attaches click and change listeners to keys from preferences_maps,
 * records what changed in three flags, and acts on them later. In onPause, mapsChanged or
 * imagesChanged triggers a background task that clears image entries and posts a TypeVisitorNode.
 * While mapDbDirty is set, Back rebuilds the map database behind a modal progress dialog instead
 * of leaving the screen. Clearing caches and deleting everything both go through confirmation
 * dialogs that start ClearCacheThread or DeleteMapsThread. The POI file chooser returns its pick
 * to onActivityResult under request code 666.
 */
package com.obdera.oruxmaps.actividades.preferences;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.io.LocalFile;
import group.pals.android.lib.ui.filechooser.services.IFileProvider;

import java.io.File;
import java.util.List;

import unnamed.AppPaths;
import unnamed.PreferenceFragmentBase;
import unnamed.BuildFlags;
import unnamed.BackgroundTask;
import unnamed.DatumRegistry;
import unnamed.ImageCache;
import unnamed.MapRepository;
import unnamed.PreferenceProfiles;
import unnamed.StorageFiles;
import unnamed.Toast2;
import unnamed.TypeVisitorNode;

public class FragmentPreferencesMaps extends PreferenceFragmentBase {

    /**
     * Set by rendering option changes; checked together with mapsChanged in onPause and cleared
     * there.
     */
    public boolean imagesChanged;
    /**
     * Set by the mapsforge text, icon and locale preferences.
     */
    public boolean mapsChanged;
    /**
     * Set by relief, DEM zoom and calibration directory changes. While true, Back runs
     * generateMapDatabase; finishMapDbCheck clears it.
     */
    public boolean mapDbDirty;


    /**
     * Writes o to max_dem_z in the current profile and updates the list only when it is above
     * min_dem_z. For example, max 12 with min 8 is written, but 8 with 8 is not. Both values must
     * be integer strings, otherwise parseInt throws. mapDbDirty is set and true returned whether
     * or not the check passed.
     */
    private boolean validateMaxDemZ(Preference preference, Object o) {
        SharedPreferences sp = PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile);
        if (Integer.parseInt(o.toString()) > Integer.parseInt(sp.getString("min_dem_z", "0"))) {
            PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile).edit().putString("max_dem_z", o.toString()).apply();
            ((ListPreference) findPreference("max_dem_z")).setValue(o.toString());
        }
        mapDbDirty = true;
        return true;
    }

    /**
     * Opens the file chooser for files only, rooted at the current poiMap path. If building that
     * LocalFile throws, it roots at external storage instead. The pick returns to onActivityResult
     * as request 666. The preference's own edit dialog is dismissed so only the chooser remains,
     * and a failure there is ignored.
     */
    private boolean openPoiFileChooser(final Preference preference) {
        Intent intent = new Intent(getActivity(), FileChooserActivity.class);
        intent.putExtra(FileChooserActivity._FilterMode, IFileProvider.FilterMode.FilesOnly);
        // (?si) makes the match case-insensitive, so a name such as area.POI also passes.
        intent.putExtra("regex_filename_filter", "(?si).*\\.(poi)$");
        try {
            intent.putExtra("rootpath", (Parcelable) new LocalFile(Aplicacion.instance.settings.poiMap));
        } catch (Exception e) {
            intent.putExtra("rootpath", (Parcelable) new LocalFile(Aplicacion.instance.externalStoragePath));
        }
        startActivityForResult(intent, 666);
        try {
            ((EditTextPreference) preference).getDialog().dismiss();
        } catch (Exception e) {
            // no se preocupa
        }
        return true;
    }

    /**
     * Runs synchronously on the calling thread; resetImageCache is the caller that moves it onto
     * the executor.
     */
    public static void deleteImageCache() {
        File file = new File(Aplicacion.instance.externalStoragePath + AppPaths.imageCacheDir);
        if (file.exists())
            StorageFiles.deleteRecursive(file, true);
    }

    /**
     * Shows the deleting message at once, then queues the deletion on the shared executor. It
     * returns true to mark the click handled before any file is removed.
     */
    public static boolean resetImageCache(final Preference preference) {
        Aplicacion.instance.showResourceMessage(R.string.deleting_cache, Toast.LENGTH_LONG);

        Runnable re = new Runnable() {
            @Override
            public void run() {
                deleteImageCache();
            }
        };
        Aplicacion.instance.getExecutor().submit(re);
        return true;
    }

    /**
     * Unlike the image cache, the KMZ folder is recreated with mkdirs if deletion removed it. The
     * in-memory cache from getCache is cleared even when the folder never existed.
     */
    public static void deleteKmzCache() {
        File file = new File(Aplicacion.instance.externalStoragePath + AppPaths.kmzCacheDir);
        if (file.exists()) {
            StorageFiles.deleteRecursive(file, true);
            if (!file.exists()) {
                file.mkdirs();
            }
        }
        Aplicacion.instance.getCache().clear();

    }

    public static boolean resetKmzCache(final Preference preference) {
        Aplicacion.instance.showResourceMessage(R.string.deleting_cache, Toast.LENGTH_LONG);

        Runnable re = new Runnable() {
            @Override
            public void run() {
                deleteKmzCache();
            }
        };
        Aplicacion.instance.getExecutor().submit(re);
        return true;
    }

    /**
     * Runs directly on the thread that delivers the click, unlike the two cache resets, which are
     * queued.
     */
    public static boolean resetDatums(final Preference preference) {
        DatumRegistry.resetDatums();
        Aplicacion.instance.showResourceMessage(R.string.datums_reseted, Toast.LENGTH_LONG);
        return true;
    }


    private boolean onLocaleChanged(Preference preference, Object newValue) {
        mapsChanged = true;
        // A null value still marks the maps as changed but leaves mapsforgeLocale as it was.
        if (newValue != null) Aplicacion.instance.settings.mapsforgeLocale = newValue.toString();
        return true;
    }


    /**
     * Consumes Back only while mapDbDirty is set, so leaving waits for regeneration. Once
     * finishMapDbCheck clears the flag, the next Back falls through to normal navigation.
     */
    private boolean onBackKeyPressed(final View v, final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && mapDbDirty) {
            generateMapDatabase();
            return true;
        } else return false;

    }

    ///////////////////////////
    // mapDb generation
    private void finishMapDbCheck(final ProgressDialog progress) {
        // The flag is cleared before dismiss, so it stays cleared even if dismiss throws.
        try {
            mapDbDirty = false;
            progress.dismiss();
        } catch (Exception ignore) {
        }
    }

    /**
     * Runs on the executor. It rescans maps with initialize(true, result), shows two error toasts
     * if any datum is missing or any path failed, or shows one init error if the scan throws. The
     * finish step is posted to the UI thread so the dialog is dismissed there.
     */
    private void checkMapDatabase(final ProgressDialog progress) {
        try {
            MapRepository.ScanResult2 result = new MapRepository.ScanResult2();
            Aplicacion.instance.mapManager.initialize(true, result);
            if (result.missingDatums.size() > 0 || result.failedPaths.size() > 0) {
                Aplicacion.instance.showResourceMessage(R.string.error_maps, Toast.LENGTH_LONG);
                Aplicacion.instance.showResourceMessage(R.string.error_maps2, Toast.LENGTH_LONG);
            }
        } catch (Exception e) {
            Aplicacion.instance.showResourceMessage(R.string.err_mapdbinit, Toast.LENGTH_LONG);
        }
        getActivity().runOnUiThread(() -> finishMapDbCheck(progress));
    }

    /**
     * Builds an indeterminate dialog that Back and outside touches cannot cancel, with search
     * suppressed by onSearchRequested returning false. The caller owns it and must dismiss it.
     */
    public final ProgressDialog showProgressDialog(int msg) {
        ProgressDialog pd = new ProgressDialog(getActivity()) {
            @Override
            public boolean onSearchRequested() {
                return false;
            }
        };
        pd.setMessage(getString(msg));
        pd.setIndeterminate(true);
        pd.setCancelable(false);
        pd.setCanceledOnTouchOutside(false);
        pd.show();
        return pd;
    }

    /**
     * Shows the dialog on the calling thread, then hands it to checkMapDatabase on the executor,
     * which dismisses it once the scan ends.
     */
    public final void generateMapDatabase() {
        final ProgressDialog progress = showProgressDialog(R.string.generando_mapdb);
        Runnable runnable = () -> checkMapDatabase(progress);
        Aplicacion.instance.getExecutor().submit(runnable);
    }


    ///////////////////////////
    // Dialogs

    private void onDeleteAllConfirmed(final DialogInterface dialog, final int which) {
        // Inicia un hilo con el proceso de borrar todo
        Toast2.makeText(getActivity(), R.string.proceso_largo, Toast.LENGTH_LONG).show();
        // No progress dialog here; the user sees only this toast and DeleteMapsThread's result
        // message.
        new DeleteMapsThread(this).start();
    }

    private void onClearCacheConfirmed(final boolean[] selected, final String[] nomElem,
                                       final DialogInterface dialog, final int which) {
        // ClearCacheThread dismisses this dialog when it finishes, whether or not the deletions
        // succeeded.
        final ProgressDialog progress = showProgressDialog(R.string.deleting_cache);
        new ClearCacheThread(this, selected, nomElem, progress).start();
    }

    private void onDeleteAllClicked(final DialogInterface dialog, final int which) {
        // The neutral All button asks for a second confirmation, as option 4, instead of deleting
        // at once.
        showConfirmDialog(4); //delete all
    }

    /**
     * opt 4 asks to delete everything. opt 3 lists cache sources with checkboxes, all unticked at
     * first, and its OK clears the ticked ones. Any other value shows nothing.
     */
    public final void showConfirmDialog(final int opt) {
        DialogInterface.OnClickListener procdeter = null;
        if (opt == 4) {
            // Delete all
            procdeter = (dialog, which) -> onDeleteAllConfirmed(dialog, which);
            new AlertDialog.Builder(getActivity(), Aplicacion.instance.settings.dialogTheme)
                    .setMessage(R.string.all_maps)
                    .setPositiveButton(getString(R.string.yes), procdeter)
                    .setNegativeButton(getString(R.string.no), null)
                    .create().show();
        } else if (opt == 3) {
            // Clear Cache
            final String[] nomElem = Aplicacion.instance.storageManager.getSourceNames();
            // Shares its length with nomElem so the dialog's row positions index both arrays.
            final boolean[] selected = new boolean[nomElem.length];
            procdeter = (dialog, which) -> onClearCacheConfirmed(selected, nomElem, dialog, which);
            new AlertDialog.Builder(getActivity(), Aplicacion.instance.settings.dialogTheme)
                    .setTitle(R.string.clean_cache)
                    .setMultiChoiceItems(nomElem, selected, (dialog, which, isChecked) -> setCacheSelected(selected, dialog, which, isChecked))
                    .setNeutralButton(getString(R.string.all), (dialog, which) -> onDeleteAllClicked(dialog, which))
                    .setPositiveButton(getString(R.string.ok), procdeter)
                    .setNegativeButton(getString(R.string.cancel), null)
                    .create().show();
        }
    }

    /**
     * Keeps selected in step with the checkboxes; which is the row index, so ticking the third
     * source sets selected[2].
     */
    public static void setCacheSelected(final boolean[] selected, final DialogInterface dialog,
                                        final int which, final boolean isChecked) {
        selected[which] = isChecked;
    }

    ///////////////////////////////////////////////
    // Events
    @Override
    public int getPreferenceXml() {
        return R.xml.preferences_maps;
    }

    @Override
    public void initPreferences() {
        // reset_cache opens the clear-cache selection dialog, and reset_img_cache queues the image
        // cache deletion.
        Preference prefcl = (PreferenceScreen) getPreferenceScreen().findPreference("reset_cache");
        prefcl.setOnPreferenceClickListener(preference -> onResetCacheClick(preference));
        prefcl = (PreferenceScreen) getPreferenceScreen().findPreference("reset_img_cache");
        prefcl.setOnPreferenceClickListener(preference -> resetImageCache(preference));
        prefcl = ((PreferenceScreen) getPreferenceScreen().findPreference("featured_mb"));
        // featured_mb is only ever enabled here, in extended builds; otherwise it keeps the state
        // from the XML.
        if (prefcl != null && BuildFlags.extended) prefcl.setEnabled(true);
        prefcl = (PreferenceScreen) getPreferenceScreen().findPreference("reset_kmz_cache");
        if (prefcl != null)
            prefcl.setOnPreferenceClickListener(preference -> resetKmzCache(preference));

        // customDatums is looked up only when the build is neither lite nor basic.
        if (!BuildFlags.lite && !BuildFlags.basic) {
            prefcl = getPreferenceScreen().findPreference("customDatums");
            prefcl.setOnPreferenceClickListener(preference -> resetDatums(preference));
        }

        Preference.OnPreferenceChangeListener mapsListener = (preference, newValue) -> onMapsChanged(preference, newValue);
        Preference.OnPreferenceChangeListener localeListener = (preference, newValue) -> onLocaleChanged(preference, newValue);
        findPreference("maps_mapsforge_text").setOnPreferenceChangeListener(mapsListener);
        findPreference("maps_mapsforge_icon").setOnPreferenceChangeListener(mapsListener);
        findPreference("mf_locale").setOnPreferenceChangeListener(localeListener);

        Preference.OnPreferenceChangeListener imageOptionListener = (preference, newValue) -> onImageOptionChanged(preference, newValue);
        // These rendering options are wired only in builds that are neither lite nor basic;
        // complex_al and relief_map_res below are wired in every build.
        boolean bprofesional = !BuildFlags.lite && !BuildFlags.basic;
        if (bprofesional) {
            findPreference("img_antialias").setOnPreferenceChangeListener(imageOptionListener);
            findPreference("img_plusone").setOnPreferenceChangeListener(imageOptionListener);
            findPreference("img_mercator").setOnPreferenceChangeListener(imageOptionListener);
            findPreference("poi_labels").setOnPreferenceChangeListener(imageOptionListener);
            findPreference("polygon_labels").setOnPreferenceChangeListener(imageOptionListener);
            findPreference("line_labels").setOnPreferenceChangeListener(imageOptionListener);
            findPreference("img_pointlab").setOnPreferenceChangeListener(imageOptionListener);
            findPreference("img_linelab").setOnPreferenceChangeListener(imageOptionListener);
            findPreference("img_polylab").setOnPreferenceChangeListener(imageOptionListener);
            findPreference("img_typesize").setOnPreferenceChangeListener(imageOptionListener);
        }


        findPreference("complex_al").setOnPreferenceChangeListener(imageOptionListener);
        findPreference("relief_map_res").setOnPreferenceChangeListener(imageOptionListener);

        Preference.OnPreferenceChangeListener reliefListener = (preference, newValue) -> onReliefChanged(preference, newValue);
        findPreference("relief_map").setOnPreferenceChangeListener(reliefListener);
        findPreference("slope_map").setOnPreferenceChangeListener(reliefListener);
        findPreference("shadow_map").setOnPreferenceChangeListener(reliefListener);
        findPreference("app_nomap").setOnPreferenceChangeListener(reliefListener);

        Preference.OnPreferenceChangeListener maxDemZListener = (preference, newValue) -> validateMaxDemZ(preference, newValue);
        // min_dem_z only marks the database dirty; max_dem_z is compared with min only when max
        // itself changes.
        findPreference("min_dem_z").setOnPreferenceChangeListener(reliefListener);
        findPreference("max_dem_z").setOnPreferenceChangeListener(maxDemZListener);


        ((EditTextPreference) getPreferenceScreen().findPreference("dir_calibration")).setOnPreferenceClickListener(directoryClickListener);
        ((EditTextPreference) getPreferenceScreen().findPreference("dir_over")).setOnPreferenceClickListener(directoryClickListener);
        ((EditTextPreference) getPreferenceScreen().findPreference("dir_dem")).setOnPreferenceClickListener(directoryClickListener);
        ((EditTextPreference) getPreferenceScreen().findPreference("dir_styles")).setOnPreferenceClickListener(directoryClickListener);
        Preference.OnPreferenceClickListener popf = preference -> openPoiFileChooser(preference);
        Preference t = (EditTextPreference) getPreferenceScreen().findPreference("poi_map");
        if (t != null) t.setOnPreferenceClickListener(popf);
        t = this.findPreference("poi_sear");
        // Enabled in extended builds and explicitly disabled otherwise.
        if (t != null) t.setEnabled(BuildFlags.extended);

    }


    @Override
    public void onSharedPreferenceChanged(String key, String stringKey) {
        // Of the directory keys, only dir_calibration marks the map database dirty here.
        if ("dir_calibration".equals(key)) mapDbDirty = true;
    }

    @Override
    @SuppressLint("NewApi")
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled chooser leaves the POI path unchanged.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (requestCode == 666) {
            @SuppressWarnings("unchecked")
            List<File> files = (List<File>) intent.getSerializableExtra("results");
            String path = null;
            // Only the first returned file is used; an empty list leaves path null and changes
            // nothing.
            for (File file : files) {
                path = file.getAbsolutePath();
                break;
            }
            if (path != null) {
                // Both the live setting and the preference text get the path, so the screen shows
                // it straight away.
                Aplicacion.instance.settings.poiMap = path;
                ((EditTextPreference) getPreferenceScreen().findPreference("poi_map")).setText(path);
            }
        }
    }

    ///////////////////////////////////////////////
    // Android lifecycle

    @Override
    public void onPause() {
        super.onPause();
        if (imagesChanged || mapsChanged) {
            // Flags are cleared before the task is queued, so changes made afterwards trigger
            // another run on the next pause.
            mapsChanged = imagesChanged = false;
            BackgroundTask t = new BackgroundTask() {
                @Override
                public void run() {
                    // Runs before the post in the same task, so the image cache call has returned
                    // before TypeVisitorNode is posted.
                    ImageCache.getInstance().removeByPrefix(null);
                    Aplicacion.instance.initNotifier.post(new TypeVisitorNode());
                }
            };
            Aplicacion.instance.getExecutor().submit(t);
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The view must be focusable and hold focus to receive key events; otherwise
        // onBackKeyPressed never sees Back.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener((v, keyCode, event) -> onBackKeyPressed(v, keyCode, event));
    }


    private boolean onResetCacheClick(Preference preference) {
        showConfirmDialog(3); //clear cache
        return true;
    }

    private boolean onReliefChanged(Preference preference, Object newValue) {
        // Covers relief_map, slope_map, shadow_map, app_nomap and min_dem_z; the new value itself
        // is not read.
        mapDbDirty = true;
        return true;
    }

    private boolean onMapsChanged(Preference preference, Object newValue) {
        mapsChanged = true;
        return true;
    }

    private boolean onImageOptionChanged(Preference preference, Object newValue) {
        imagesChanged = true;
        return true;
    }

}
