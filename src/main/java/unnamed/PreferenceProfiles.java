/*
 * Manages named settings profiles, each stored as its own SharedPreferences XML file, and copies
 * the chosen profile's values into the shared Aplicacion.instance.settings object. Profile names
 * live in a static list with "default" at index 0. That list is saved as an "@"-joined string
 * under "perfiles" in the "Perfil_OM" file, and the active name is saved under "perfil".
 * loadAllPreferences resolves the current profile, then runs the apply* methods in a fixed order;
 * applyUnitPrefs must come before applyTtsPrefs, because the spoken-distance conversion divides by
 * distanceFactor. createProfile, deleteProfile, backupProfiles and restoreProfiles work directly
 * on the XML files in the shared_prefs folder that getPrefsDirectory finds and caches.
 * backupProfiles and restoreProfiles mirror those files to "om2_" copies in a folder on external
 * storage through FileUtils.copyEncrypted.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import unnamed.DashboardModel.DashboardFieldType;

/**
 * Every member is static and works through Aplicacion.instance, so this class keeps no per-object
 * state; its shared state is the two static fields below plus the settings object they feed.
 */
public class PreferenceProfiles {
    /**
     * Cached shared_prefs folder. getPrefsDirectory sets it only after finding a folder that
     * exists, so while it stays null every call repeats the lookup.
     */
    public static File _cacheDir;
    /**
     * Live profile list handed out by getProfileList. An empty list means "not loaded yet".
     * Callers change this same object in place (createProfile adds, deleteProfile removes), and
     * saveProfileList puts "default" back at index 0.
     */
    public static ArrayList<String> _profileList = new ArrayList<>();

    // Only values shaped like a Bluetooth address (17 characters) are accepted
    public static String getDeviceAddress(SharedPreferences sharedPreferences, String key) {
        // A missing key gives "", and so does a stored value of any other length; callers treat ""
        // as "no device configured".
        String address = sharedPreferences.getString(key, "");
        // For example, "00:11:22:33:44:55" has six two-character groups and five colons, 17
        // characters in all, so it is returned unchanged; "00:11:22" has 8 characters and becomes
        // "".
        return address.length() == 17 ? address : "";
    }

    /**
     * Builds the fitness model from the user profile held by Aplicacion. The only value read from
     * sharedPreferences is the weight unit. The result replaces settings.fitnessModel on every
     * call.
     */
    public static void applyWeightProfile(SharedPreferences sharedPreferences) {
        // weights stored in pounds are converted to kilograms
        float weightFactor = 1.0f;
        // A missing key defaults to "kg" and keeps the factor at 1; any other stored string is
        // taken as pounds.
        if (!"kg".equals(sharedPreferences.getString("peso_units", "kg"))) {
            weightFactor = 0.45359236f;
        }
        MultitrackUser profile = Aplicacion.instance.getProfile();
        float age = profile.age;
        boolean male = profile.male;
        // Worked example: a profile weight of 150 with a non-"kg" unit gives 150 × 0.45359236 ≈
        // 68.04 kg.
        float weightKg = profile.weight * weightFactor;
        float maxPulse = profile.getMaxPulse();
        // The age-based estimate applies only when the stored maximum pulse is exactly 0 and an
        // age is known. For example, age 40 gives 180. With age 0, maxPulse stays 0 and is passed
        // on as is.
        if (maxPulse == 0.0f && age > 0.0f) {
            maxPulse = 220.0f - age;
        }
        float minPulse = profile.getMinPulse();
        double coef = profile.getCoef();
        // coefFraction keeps only the fractional part of the coefficient: 2.75 gives 0.75, and -1.25 also
        // gives 0.75 because its floor is -2.
        double floor = Math.floor(profile.getCoef());
        float coefFraction = (float) (coef - floor);
        float vo2max = profile.getVo2max();
        // A positive VO2max selects CyclistModelExtended, which takes it as an extra argument.
        // Otherwise HeartRateZoneModel is built from the same age, weight, pulse, sex and
        // coefficient values.
        if (vo2max > 0.0f) {
            Aplicacion.instance.settings.fitnessModel = new CyclistModelExtended(age, weightKg, maxPulse, minPulse, male, vo2max, coefFraction);
        } else {
            Aplicacion.instance.settings.fitnessModel = new HeartRateZoneModel(age, weightKg, maxPulse, minPulse, male, coefFraction);
        }
    }

    /**
     * Inverse of joinProfileNames. A null or empty input gives an empty list, never null.
     */
    public static ArrayList<String> parseProfileNames(String joined) {
        ArrayList<String> arrayList = new ArrayList<>();
        if (joined != null && joined.length() > 0) {
            // String.split drops trailing empty strings but keeps inner ones. "a@b" gives [a, b];
            // "a@@b" gives [a, "", b].
            Collections.addAll(arrayList, joined.split("@"));
            // ArrayList.remove(Object) removes only the first "default". getProfileList adds its
            // own "default" at the front afterwards.
            arrayList.remove("default");
        }
        return arrayList;
    }

    /**
     * Seeds each directory key that this profile lacks with the external storage path plus the
     * matching AppPaths folder. These are the same keys and defaults that applyDirectoryPrefs
     * reads. getProfilePrefs may create the profile file first, if it does not exist.
     */
    public static void initDirectoryPrefs(String profileName) {
        SharedPreferences profilePrefs = getProfilePrefs(profileName);
        SharedPreferences.Editor edit = profilePrefs.edit();
        // The check is for null, so a key stored as an empty string counts as set and is left
        // alone. Only absent keys get the default.
        if (profilePrefs.getString("dir_routes", null) == null) {
            edit.putString("dir_routes", Aplicacion.instance.externalStoragePath + AppPaths.routesDir);
        }
        if (profilePrefs.getString("dir_calibration", null) == null) {
            edit.putString("dir_calibration", Aplicacion.instance.externalStoragePath + AppPaths.calibrationDir);
        }
        if (profilePrefs.getString("dir_cursor", null) == null) {
            edit.putString("dir_cursor", Aplicacion.instance.externalStoragePath + AppPaths.cursorDir);
        }
        if (profilePrefs.getString("dir_customwpts", null) == null) {
            edit.putString("dir_customwpts", Aplicacion.instance.externalStoragePath + AppPaths.customWptsDir);
        }
        if (profilePrefs.getString("dir_caches", null) == null) {
            edit.putString("dir_caches", Aplicacion.instance.externalStoragePath + AppPaths.cachesDir);
        }
        if (profilePrefs.getString("dir_dem", null) == null) {
            edit.putString("dir_dem", Aplicacion.instance.externalStoragePath + AppPaths.demDir);
        }
        if (profilePrefs.getString("dir_styles", null) == null) {
            edit.putString("dir_styles", Aplicacion.instance.externalStoragePath + AppPaths.stylesDir);
        }
        if (profilePrefs.getString("dir_over", null) == null) {
            edit.putString("dir_over", Aplicacion.instance.externalStoragePath + AppPaths.overlaysDir);
        }
        if (profilePrefs.getString("dir_fotos", null) == null) {
            edit.putString("dir_fotos", Aplicacion.instance.externalStoragePath + AppPaths.photosDir);
        }
        // One apply() commits all the puts together. The values are visible in memory at once, and
        // the disk write happens later.
        edit.apply();
    }

    /**
     * Creates profile newProfile. It copies from profile sourceProfile when one is given ("default" means the
     * package default preferences file) or starts from an empty file when sourceProfile is null. Returns
     * false if newProfile is already listed, the shared_prefs folder is unknown, or the file cannot be
     * written. The list and the backup are updated only on success.
     */
    public static boolean createProfile(String sourceProfile, String newProfile) {
        // Loads the stored names first, so a name that was saved earlier but not yet loaded still
        // counts as a duplicate.
        ArrayList<String> profileList = getProfileList();
        if (profileList.contains(newProfile)) {
            return false;
        }
        // Without a shared_prefs folder no file path can be built, so nothing is created or
        // registered.
        File prefsDirectory = getPrefsDirectory();
        if (prefsDirectory == null) {
            return false;
        }
        // The file name must be "<name>.xml", because getProfilePrefs later opens the profile with
        // getSharedPreferences(name), which reads this file.
        File file = new File(prefsDirectory, newProfile + ".xml");
        if (sourceProfile == null) {
            try {
                // createNewFile returns false, without throwing, when the file already exists. In
                // that case an existing unlisted file is kept as it is and the name is still
                // registered below.
                file.createNewFile();
            } catch (IOException e) {
                return false;
            }
        } else {
            File source;
            // The "default" profile has no "default.xml" of its own; its data is the package
            // default file. For a package "a.b" the source becomes "a.b_preferences.xml".
            if (sourceProfile.equals("default")) {
                StringBuilder sb = new StringBuilder();
                sb.append(getPackageDefaultPrefsName());
                sb.append(".xml");
                source = new File(prefsDirectory, sb.toString());
            } else {
                source = new File(prefsDirectory, sourceProfile + ".xml");
            }
            try {
                // Any IOException from the copy returns false before the list changes, so a failed
                // copy never leaves a listed name behind.
                FileUtils.copyFile(source.getAbsolutePath(), file.getAbsolutePath());
            } catch (IOException e2) {
                return false;
            }
        }
        // The list is persisted first and then every listed file is backed up. The return value of
        // backupProfiles is ignored, so a failed backup does not make creation fail.
        profileList.add(newProfile);
        saveProfileList();
        backupProfiles();
        return true;
    }

    /**
     * Removes a profile's XML file, its "om2_" backup copy and its list entry. Returns true when
     * the profile is gone, including when its file never existed. Null and "default" are refused,
     * because "default" maps to the package default file.
     */
    public static boolean deleteProfile(String profileName) {
        if (profileName == null || profileName.equals("default")) {
            return false;
        }
        File prefsDirectory = getPrefsDirectory();
        if (prefsDirectory == null) {
            return false;
        }
        File file = new File(prefsDirectory, profileName + ".xml");
        try {
            // When the file does not exist, only the in-memory list entry is removed;
            // saveProfileList is not called in this branch.
            if (!file.exists()) {
                getProfileList().remove(profileName);
            } else if (!file.delete()) {
                return false;
            } else {
                getProfileList().remove(profileName);
                // This is the same folder and "om2_" naming that backupProfiles writes and
                // restoreProfiles reads, so a later restore does not bring the deleted profile
                // back.
                File backupFile = new File(Aplicacion.instance.externalStoragePath + AppPaths.configDir + Aplicacion.instance.getString(R.string.comp_prefs), "om2_" + profileName + ".xml");
                if (backupFile.exists()) {
                    backupFile.delete();
                }
                // The list is saved only after the file and backup are handled. Any exception
                // along the way returns false, and the in-memory list may already have lost the
                // name.
                saveProfileList();
            }
            return true;
        } catch (Exception unused) {
            return false;
        }
    }

    /**
     * True when profileName names a different profile from the current one. Two nulls count as the same;
     * null against a name counts as different.
     */
    public static boolean isOtherProfile(String profileName) {
        if (profileName != null) {
            // The comparison is case-sensitive, so "Hike" and "hike" count as different profiles.
            return !profileName.equals(Aplicacion.instance.settings.currentProfile);
        } else if (Aplicacion.instance.settings.currentProfile == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Copies the package default preferences file and every listed profile file from shared_prefs
     * into the backup folder as "om2_<name>.xml". Returns false only when the backup folder cannot
     * be created or the shared_prefs folder is unknown. A single failed copy is ignored and still
     * ends in true.
     */
    public static boolean backupProfiles() {
        String backupDir = Aplicacion.instance.externalStoragePath + AppPaths.configDir + Aplicacion.instance.getString(R.string.comp_prefs);
        File backupFolder = new File(backupDir);
        // mkdirs is tried only when the folder is missing; an existing folder continues straight
        // on.
        if (!backupFolder.exists() ? !backupFolder.mkdirs() : false) {
            return false;
        }
        File prefsDirectory = getPrefsDirectory();
        if (prefsDirectory == null || !prefsDirectory.isDirectory()) {
            return false;
        }
        // listFiles can return null on an I/O error; in that case nothing is copied, yet true is
        // still returned.
        File[] listFiles = prefsDirectory.listFiles();
        ArrayList<String> profileList = getProfileList();
        if (listFiles != null) {
            for (File prefsFile : listFiles) {
                String name = prefsFile.getName();
                // Strips the last four characters, which assumes a ".xml" ending. "hike.xml" gives
                // "hike". "hike.xml.bak" gives "hike.xml", which matches no listed name, so the
                // platform's .bak files are skipped.
                String profileName = name.substring(0, name.length() - 4);
                try {
                    // Files for unlisted names, such as other preference files the app keeps in
                    // the same folder, are not backed up.
                    if (getPackageDefaultPrefsName().equals(profileName) || profileList.contains(profileName)) {
                        StringBuilder sb = new StringBuilder();
                        sb.append(backupDir);
                        sb.append("om2_");
                        sb.append(profileName);
                        sb.append(".xml");
                        // The same key string is passed when restoreProfiles copies these files
                        // back, so both methods must keep them in step.
                        FileUtils.copyEncrypted(prefsFile, sb.toString(), "BACKUP_KEY_PLACEHOLDER", true);
                    }
                } catch (IOException unused) {
                }
            }
        }
        return true;
    }

    /**
     * Builds the "@"-separated string stored under "perfiles". "default" entries are skipped
     * because every loaded list gets "default" added back. For example, [default, a, b] gives
     * "a@b", while null, an empty list or [default] gives "".
     */
    public static String joinProfileNames(ArrayList<String> arrayList) {
        String joined = "";
        if (arrayList != null && arrayList.size() > 0) {
            StringBuilder sb = new StringBuilder();
            Iterator<String> it = arrayList.iterator();
            while (it.hasNext()) {
                String name = it.next();
                // The null-safe equals order means a null element is appended as the text "null"
                // rather than throwing.
                if (!"default".equals(name)) {
                    sb.append(name);
                    sb.append('@');
                }
            }
            // Removes the trailing "@" left by the loop: "a@b@" becomes "a@b". The length check
            // avoids deleting from an empty builder.
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }
            joined = sb.toString();
        }
        return joined;
    }

    /**
     * Reads a flag from the separate "Ft" preferences file. It is true until something stores
     * false under this key; no method here writes it.
     */
    public static boolean isFirstTime() {
        return Aplicacion.instance.getSharedPreferences("Ft", Context.MODE_PRIVATE).getBoolean("first_time7.4.25", true);
    }

    /**
     * Returns the shared static list itself, not a copy. It is loaded once: the first call builds
     * "default" plus the stored names, and later calls return whatever the list holds at that
     * point.
     */
    public static ArrayList<String> getProfileList() {
        // Because the list always holds at least "default" once loaded, size 0 can only mean it
        // has not been loaded yet.
        if (_profileList.size() != 0) {
            return _profileList;
        }
        _profileList.add("default");
        // A missing "perfiles" key gives null, which parseProfileNames turns into an empty list,
        // leaving just ["default"].
        _profileList.addAll(parseProfileNames(Aplicacion.instance.getSharedPreferences("Perfil_OM", Context.MODE_PRIVATE).getString("perfiles", null)));
        return _profileList;
    }

    /**
     * Reads from the profile named in settings.currentProfile, so the result follows the last
     * setCurrentProfile or loadAllPreferences call.
     */
    public static long getLongPref(String key, long defaultValue) {
        return PrefsHelper.getLong(getProfilePrefs(Aplicacion.instance.settings.currentProfile), key, defaultValue);
    }

    /**
     * Finds the folder that holds the SharedPreferences XML files and caches it once found.
     * Returns null when package info cannot be read, or when neither candidate folder exists; both
     * cases are retried on the next call.
     */
    public static File getPrefsDirectory() {
        File cached = _cacheDir;
        if (cached != null) {
            return cached;
        }
        Aplicacion aplicacion = Aplicacion.instance;
        String packageName = aplicacion.getPackageName();
        PackageInfo packageInfo = null;
        try {
            // Any exception from the package manager is swallowed and leaves packageInfo null,
            // which returns null below.
            packageInfo = aplicacion.getPackageManager().getPackageInfo(packageName, 0);
        } catch (Exception unused) {
        }
        if (packageInfo == null) {
            return null;
        }
        String dataDir = packageInfo.applicationInfo.dataDir;
        StringBuilder sb = new StringBuilder();
        // This fixed location is checked first. Only when it does not exist is the usual
        // "<dataDir>/shared_prefs" path used.
        sb.append("/dbdata/databases/");
        sb.append(packageName);
        sb.append("/shared_prefs/");
        File prefsDir = new File(sb.toString());
        if (!prefsDir.exists()) {
            // java.io.File resolves a child path that starts with "/" under the parent, so this
            // gives "<dataDir>/shared_prefs".
            prefsDir = new File(dataDir, "/shared_prefs/");
        }
        // A candidate that does not exist is not cached. The return below then gives the old
        // _cacheDir value, which is null on this path.
        if (prefsDir.exists()) {
            _cacheDir = prefsDir;
        }
        return _cacheDir;
    }

    /**
     * Returns the SharedPreferences for a profile. Null and "default" both map to the app's
     * default preferences file. Any other name whose XML file is missing is first created empty
     * through createProfile, which also adds it to the list and triggers a backup.
     */
    public static SharedPreferences getProfilePrefs(String profileName) {
        if (profileName != null && !profileName.equals("default")) {
            // If getPrefsDirectory returns null, the File is built from a relative name and
            // usually does not exist, and createProfile then fails. That result is not checked;
            // getSharedPreferences below still returns an object for the name.
            if (!new File(getPrefsDirectory(), profileName + ".xml").exists()) {
                createProfile(null, profileName);
            }
            return Aplicacion.instance.getSharedPreferences(profileName, Context.MODE_PRIVATE);
        }
        return PreferenceManager.getDefaultSharedPreferences(Aplicacion.instance);
    }

    /**
     * Copies each "om2_" file in the backup folder back into shared_prefs, registers any profile
     * names not yet listed, and saves the list. Returns true whenever both folders exist, even if
     * some copies failed, and false otherwise.
     */
    public static boolean restoreProfiles(boolean overwrite) {
        String backupDir = Aplicacion.instance.externalStoragePath + AppPaths.configDir + Aplicacion.instance.getString(R.string.comp_prefs);
        File prefsDirectory = getPrefsDirectory();
        ArrayList<String> profileList = getProfileList();
        // Both folders must be real directories before anything is copied or registered.
        if (prefsDirectory != null && prefsDirectory.isDirectory()) {
            File backupFolder = new File(backupDir);
            if (backupFolder.exists() && backupFolder.isDirectory()) {
                File[] listFiles = backupFolder.listFiles();
                if (listFiles != null) {
                    for (File backupFile : listFiles) {
                        String name = backupFile.getName();
                        try {
                            if (name.startsWith("om2_")) {
                                // Removes the 4-character prefix and the 4-character suffix:
                                // "om2_hike.xml" gives "hike". The package default file comes back
                                // as "<package>_preferences", which is excluded from the list just
                                // below.
                                String profileName = name.substring(4, name.length() - 4);
                                // profileList and _profileList are the same object, because
                                // getProfileList returned the static list, so the contains check
                                // sees names added earlier in this loop and each name is added
                                // once.
                                if (!getPackageDefaultPrefsName().equals(profileName) && !profileList.contains(profileName)) {
                                    _profileList.add(profileName);
                                }
                                StringBuilder sb = new StringBuilder();
                                sb.append(prefsDirectory);
                                sb.append(File.separator);
                                sb.append(profileName);
                                sb.append(".xml");
                                String targetPath = sb.toString();
                                // A profile file that already exists is replaced only when overwrite is
                                // true; a missing one is always restored. Each file is handled on
                                // its own, so one failed copy is logged and the loop goes on.
                                if (overwrite || !new File(targetPath).exists()) {
                                    // The target name matches the file
                                    // getSharedPreferences(profileName) reads. For the package
                                    // default name this overwrites the default preferences file.
                                    FileUtils.copyEncrypted(backupFile, targetPath, "BACKUP_KEY_PLACEHOLDER", false);
                                    StringBuilder sb3 = new StringBuilder();
                                    sb3.append(prefsDirectory);
                                    sb3.append(File.separator);
                                    sb3.append(profileName);
                                    sb3.append(".xml.bak");
                                    // A .bak file is left only while a SharedPreferences write is
                                    // in progress or was interrupted, and when one exists the
                                    // platform loads from it instead of the main file. It is
                                    // overwritten with the same backup so the restored values are
                                    // the ones that get read.
                                    if (new File(sb3.toString()).exists()) {
                                        StringBuilder sb4 = new StringBuilder();
                                        sb4.append(prefsDirectory);
                                        sb4.append(File.separator);
                                        sb4.append(profileName);
                                        sb4.append(".xml.bak");
                                        FileUtils.copyEncrypted(backupFile, sb4.toString(), "BACKUP_KEY_PLACEHOLDER", false);
                                    }
                                }
                            }
                        } catch (IOException unused) {
                            // Only IOException is caught per file. The failure is logged with the
                            // backup file's path and the loop goes on to the next file.
                            StringBuilder sb5 = new StringBuilder();
                            sb5.append("error copiando prefs: ");
                            sb5.append(backupFile.getAbsolutePath());
                            Log.e("oruxmaps-->", sb5.toString());
                        }
                    }
                    // The list is saved once, after the loop, whenever listFiles succeeded,
                    // including when no file matched.
                    saveProfileList();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Each call writes the XML defaults of one preference screen into the app's default
     * SharedPreferences, that is, the "default" profile, not named profiles. Keys that already
     * hold a value are not overwritten, and readAgain = true makes the defaults apply again on
     * every call.
     */
    public static void setDefaultPreferenceValues() {
        PreferenceManager.setDefaultValues(Aplicacion.instance, R.xml.preferences_app, true);
        PreferenceManager.setDefaultValues(Aplicacion.instance, R.xml.preferences_integration, true);
        PreferenceManager.setDefaultValues(Aplicacion.instance, R.xml.preferences_maps, true);
        PreferenceManager.setDefaultValues(Aplicacion.instance, R.xml.preferences_multitracking, true);
        PreferenceManager.setDefaultValues(Aplicacion.instance, R.xml.preferences_sensors, true);
        PreferenceManager.setDefaultValues(Aplicacion.instance, R.xml.preferences_sos, true);
        PreferenceManager.setDefaultValues(Aplicacion.instance, R.xml.preferences_tracks, true);
        PreferenceManager.setDefaultValues(Aplicacion.instance, R.xml.preferences_tts, true);
        PreferenceManager.setDefaultValues(Aplicacion.instance, R.xml.preferences_ui, true);
        PreferenceManager.setDefaultValues(Aplicacion.instance, R.xml.preferences_units, true);
        PreferenceManager.setDefaultValues(Aplicacion.instance, R.xml.preferences_wpts, true);
    }

    /**
     * Writes the current list to "perfiles" without the "default" entry, then restores the list's
     * rule that "default" sits at index 0.
     */
    public static void saveProfileList() {
        SharedPreferences.Editor edit = Aplicacion.instance.getSharedPreferences("Perfil_OM", Context.MODE_PRIVATE).edit();
        ArrayList<String> profileList = getProfileList();
        // Removes only the first "default". joinProfileNames would skip it anyway, but removing it
        // lets the add below move it to the front without leaving a duplicate.
        profileList.remove("default");
        edit.putString("perfiles", joinProfileNames(profileList));
        // Inserting at 0 keeps getProfileList's ordering: [a, default, b] ends as [default, a, b].
        profileList.add(0, "default");
        edit.apply();
    }

    /**
     * Copies every directory preference into settings, using the same defaults that
     * initDirectoryPrefs writes, and makes each path end with the platform separator. Later code
     * can then append a file name directly.
     */
    public static void applyDirectoryPrefs(SharedPreferences sharedPreferences) {
        Aplicacion aplicacion = Aplicacion.instance;
        aplicacion.settings.dirRoutes = sharedPreferences.getString("dir_routes", aplicacion.externalStoragePath + AppPaths.routesDir);
        // Example: "/sdcard/routes" becomes "/sdcard/routes/"; a value that already ends in the
        // separator is kept unchanged. The same step repeats for each directory below.
        if (!aplicacion.settings.dirRoutes.endsWith(File.separator)) {
            AppSettings appSettings = aplicacion.settings;
            StringBuilder sb = new StringBuilder();
            sb.append(aplicacion.settings.dirRoutes);
            sb.append(File.separator);
            appSettings.dirRoutes = sb.toString();
        }
        aplicacion.settings.dirOverlays = sharedPreferences.getString("dir_over", aplicacion.externalStoragePath + AppPaths.overlaysDir);
        if (!aplicacion.settings.dirOverlays.endsWith(File.separator)) {
            AppSettings appSettings = aplicacion.settings;
            StringBuilder sb = new StringBuilder();
            sb.append(aplicacion.settings.dirOverlays);
            sb.append(File.separator);
            appSettings.dirOverlays = sb.toString();
        }
        aplicacion.settings.dirDem = sharedPreferences.getString("dir_dem", aplicacion.externalStoragePath + AppPaths.demDir);
        if (!aplicacion.settings.dirDem.endsWith(File.separator)) {
            AppSettings appSettings = aplicacion.settings;
            StringBuilder sb = new StringBuilder();
            sb.append(aplicacion.settings.dirDem);
            sb.append(File.separator);
            appSettings.dirDem = sb.toString();
        }
        aplicacion.settings.dirStyles = sharedPreferences.getString("dir_styles", aplicacion.externalStoragePath + AppPaths.stylesDir);
        if (!aplicacion.settings.dirStyles.endsWith(File.separator)) {
            AppSettings appSettings = aplicacion.settings;
            StringBuilder sb = new StringBuilder();
            sb.append(aplicacion.settings.dirStyles);
            sb.append(File.separator);
            appSettings.dirStyles = sb.toString();
        }
        aplicacion.settings.dirCalibration = sharedPreferences.getString("dir_calibration", aplicacion.externalStoragePath + AppPaths.calibrationDir);
        if (!aplicacion.settings.dirCalibration.endsWith(File.separator)) {
            AppSettings appSettings = aplicacion.settings;
            StringBuilder sb = new StringBuilder();
            sb.append(aplicacion.settings.dirCalibration);
            sb.append(File.separator);
            appSettings.dirCalibration = sb.toString();
        }
        aplicacion.settings.dirPhotos = sharedPreferences.getString("dir_fotos", aplicacion.externalStoragePath + AppPaths.photosDir);
        if (!aplicacion.settings.dirPhotos.endsWith(File.separator)) {
            AppSettings appSettings = aplicacion.settings;
            StringBuilder sb = new StringBuilder();
            sb.append(aplicacion.settings.dirPhotos);
            sb.append(File.separator);
            appSettings.dirPhotos = sb.toString();
        }
        aplicacion.settings.dirCursor = sharedPreferences.getString("dir_cursor", aplicacion.externalStoragePath + AppPaths.cursorDir);
        if (!aplicacion.settings.dirCursor.endsWith(File.separator)) {
            AppSettings appSettings = aplicacion.settings;
            StringBuilder sb = new StringBuilder();
            sb.append(aplicacion.settings.dirCursor);
            sb.append(File.separator);
            appSettings.dirCursor = sb.toString();
        }
        aplicacion.settings.dirCustomWpts = sharedPreferences.getString("dir_customwpts", aplicacion.externalStoragePath + AppPaths.customWptsDir);
        if (!aplicacion.settings.dirCustomWpts.endsWith(File.separator)) {
            AppSettings appSettings = aplicacion.settings;
            StringBuilder sb = new StringBuilder();
            sb.append(aplicacion.settings.dirCustomWpts);
            sb.append(File.separator);
            appSettings.dirCustomWpts = sb.toString();
        }
        aplicacion.settings.dirCaches = sharedPreferences.getString("dir_caches", aplicacion.externalStoragePath + AppPaths.cachesDir);
        if (!aplicacion.settings.dirCaches.endsWith(File.separator)) {
            AppSettings appSettings = aplicacion.settings;
            StringBuilder sb = new StringBuilder();
            sb.append(aplicacion.settings.dirCaches);
            sb.append(File.separator);
            appSettings.dirCaches = sb.toString();
        }
        // These three keys have no directory default. poi_map and dir_r_pa stay null when unset,
        // and poi_sear stays false.
        aplicacion.settings.poiMap = sharedPreferences.getString("poi_map", null);
        aplicacion.settings.poiSearch = sharedPreferences.getBoolean("poi_sear", false);
        aplicacion.settings.dirRoutePath = sharedPreferences.getString("dir_r_pa", null);
    }

    /**
     * Applies map-related preferences: it picks the datum and pushes it to MapSource, then reads
     * margins, relief, mapsforge and DEM zoom settings. The Integer.parseInt calls need decimal
     * integer strings and throw NumberFormatException on anything else, which this method does not
     * catch.
     */
    public static void applyMapPrefs(SharedPreferences sharedPreferences) {
        Aplicacion aplicacion = Aplicacion.instance;
        Datum datum = DatumRegistry.defaultDatum;
        // The stored name and region default to those of DatumRegistry.defaultDatum, so with no
        // stored values the lookup looks for the default datum itself.
        Datum storedDatum = DatumRegistry.findDatum(sharedPreferences.getString("datum_nombre", datum.name), sharedPreferences.getString("datum_region", datum.description));
        // When the stored pair matches no registered datum, the default datum is used instead.
        MapSource.applySettings(storedDatum != null ? storedDatum : datum);
        MapSource.resetPosition();
        aplicacion.settings.mapMarginY = Integer.parseInt(sharedPreferences.getString("map_ymargin", "0"));
        aplicacion.settings.mapMarginX = Integer.parseInt(sharedPreferences.getString("map_xmargin", "0"));
        aplicacion.settings.reliefMapResolution = Integer.parseInt(sharedPreferences.getString("relief_map_res", "3"));
        aplicacion.settings.reliefMapMapsforge = sharedPreferences.getBoolean("relief_map_mf", false);
        aplicacion.settings.reliefMapMapsforge2 = sharedPreferences.getBoolean("relief_map_mf2", false);
        aplicacion.settings.mapsforgeSingleThread = sharedPreferences.getBoolean("mf_1t", true);
        aplicacion.settings.mbtilesContours = sharedPreferences.getBoolean("mb_contours", false);
        aplicacion.settings.skipMapCheck = sharedPreferences.getBoolean("skip_mapcheck", false);
        aplicacion.settings.maxReliefAltitude = Integer.parseInt(sharedPreferences.getString("max_relief_altitude", "4000"));
        // Zero or negative values are replaced by the same 4000 used as the default.
        if (aplicacion.settings.maxReliefAltitude <= 0) {
            aplicacion.settings.maxReliefAltitude = 4000;
        }
        aplicacion.settings.complexAlgorithm = sharedPreferences.getBoolean("complex_al", false);
        aplicacion.settings.mapsforgeTextScale = PrefsHelper.getFloat(sharedPreferences, "maps_mapsforge_text", 1.0f);
        aplicacion.settings.mapsforgeIconScale = PrefsHelper.getFloat(sharedPreferences, "maps_mapsforge_icon", 1.0f);
        aplicacion.settings.mapsforgeScale = PrefsHelper.getInt(sharedPreferences, "maps_mapsforge_scale3", 0);
        aplicacion.settings.mapsforgeLocale = sharedPreferences.getString("mf_locale", "--");
        // "--" is the unset value and is stored as "*" in settings. Any other locale string is
        // kept as it is.
        if ("--".equals(aplicacion.settings.mapsforgeLocale)) {
            aplicacion.settings.mapsforgeLocale = "*";
        }
        aplicacion.settings.reportErrors = sharedPreferences.getBoolean("reportar_errores", true);
        aplicacion.settings.forceUtm = Integer.parseInt(sharedPreferences.getString("force_utm", "0"));
        aplicacion.settings.mapWifi = sharedPreferences.getBoolean("map_wifi", true);
        // The stored flag counts only on API level 21 or higher; below that the setting is always
        // false.
        aplicacion.settings.translucentBar = Build.VERSION.SDK_INT >= 21 && sharedPreferences.getBoolean("trans_bar", false);
        String customGrid = sharedPreferences.getString("cust_grid", null);
        // A custom grid runs after the datum chosen above. It is applied only when parseProjection
        // returns both a Datum in slot 0 and a GridDefinition in slot 1; otherwise it is ignored.
        if (customGrid != null && customGrid.length() > 0) {
            Object[] parseProjection = ProjectionUtil.parseProjection(customGrid);
            if (!(parseProjection[0] == null || parseProjection[1] == null)) {
                MapSource.setDefaultSettings((Datum) parseProjection[0]);
                MapSource.setRenderer((GridDefinition) parseProjection[1]);
            }
        }
        aplicacion.settings.minDemZoom = Integer.parseInt(sharedPreferences.getString("min_dem_z", "9"));
        aplicacion.settings.maxDemZoom = Integer.parseInt(sharedPreferences.getString("max_dem_z", "16"));
        // A maximum below the minimum is raised to the minimum and written back. For example, min
        // "12" and max "10" give max 12, and "12" is stored under max_dem_z.
        if (aplicacion.settings.maxDemZoom < aplicacion.settings.minDemZoom) {
            aplicacion.settings.maxDemZoom = aplicacion.settings.minDemZoom;
            sharedPreferences.edit().putString("max_dem_z", String.valueOf(aplicacion.settings.minDemZoom)).apply();
        }
        // As with the translucent bar, the GeoPDF flag counts only on API 21 or higher.
        aplicacion.settings.androidGeoPdf = Build.VERSION.SDK_INT >= 21 && sharedPreferences.getBoolean("and_geopdf", false);
    }

    /**
     * Entry point that reloads everything from the current profile. The order matters:
     * applyUnitPrefs sets distanceFactor, which applyTtsPrefs divides by, and applyWeightProfile
     * replaces the fitness model after the sensor settings are read.
     */
    public static void loadAllPreferences() {
        Aplicacion aplicacion = Aplicacion.instance;
        aplicacion.settings.currentProfile = getCurrentProfile();
        // Resolving the profile may create its file, as getProfilePrefs does for unknown names.
        SharedPreferences sharedPreferences = getProfilePrefs(aplicacion.settings.currentProfile);
        aplicacion.settings.appLocale = sharedPreferences.getString("app_locale", "--");
        // The decimal separator comes from the default locale at the moment this runs, not from
        // app_locale.
        aplicacion.settings.decimalSeparator = new DecimalFormatSymbols().getDecimalSeparator();
        aplicacion.settings.buggiMode = sharedPreferences.getBoolean("buggi", false);
        applyUnitPrefs(sharedPreferences);
        applyDirectoryPrefs(sharedPreferences);
        applyUiPrefs(sharedPreferences);
        applyMapPrefs(sharedPreferences);
        applyGpsSensorPrefs(sharedPreferences);
        applyTrackPrefs(sharedPreferences);
        applyWeightProfile(sharedPreferences);
        applyTtsPrefs(sharedPreferences);
        // Saves the chosen locale to the separate "LOCALE" file, so it can be read without knowing
        // which profile is active.
        aplicacion.getSharedPreferences("LOCALE", Context.MODE_PRIVATE).edit().putString("locale", aplicacion.settings.appLocale).apply();
    }

    /**
     * Reads device addresses and sensor switches. A sensor counts as enabled only when its stored
     * address passes getDeviceAddress's length check.
     */
    public static void applyGpsSensorPrefs(SharedPreferences sharedPreferences) {
        Aplicacion aplicacion = Aplicacion.instance;
        aplicacion.settings.externalGpsAddress = getDeviceAddress(sharedPreferences, "externalGps");
        // The same rule repeats for every address below: a non-empty result means enabled.
        aplicacion.settings.externalGpsEnabled = aplicacion.settings.externalGpsAddress.length() > 0;
        aplicacion.settings.externalAisAddress = getDeviceAddress(sharedPreferences, "externalAis");
        aplicacion.settings.externalAisEnabled = aplicacion.settings.externalAisAddress.length() > 0;
        String nmeaSource = sharedPreferences.getString("nmea_source", "IP");
        // A missing nmea_source defaults to "IP". At most one of the IP, BT and USB flags can be
        // true, since they compare one string against different constants.
        aplicacion.settings.nmeaSourceIp = "IP".equals(nmeaSource);
        aplicacion.settings.aisFromNetwork = aplicacion.settings.nmeaSourceIp;
        // The BT source also needs a valid external AIS address. "BT" without one leaves all three
        // source flags false.
        aplicacion.settings.nmeaSourceBt = "BT".equals(nmeaSource) && aplicacion.settings.externalAisEnabled;
        aplicacion.settings.nmeaSourceUsb = "USB".equals(nmeaSource);
        aplicacion.settings.aisIp = sharedPreferences.getString("ais_ip", "ais1.shipraiser.net:6492");
        aplicacion.settings.noInternalGps = sharedPreferences.getBoolean("no_int_gps", false);
        aplicacion.settings.heartMonitorAddress = getDeviceAddress(sharedPreferences, "heartMonitor");
        aplicacion.settings.heartMonitorEnabled = aplicacion.settings.heartMonitorAddress.length() > 0;
        // The LE sensor fields are refreshed only on API 18+ devices that report the LE feature.
        // Otherwise they keep whatever values settings already held.
        if (Build.VERSION.SDK_INT >= 18 && Aplicacion.instance.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
            aplicacion.settings.heartMonitorLeAddress = getDeviceAddress(sharedPreferences, "heartMonitorLE");
            aplicacion.settings.heartMonitorLeEnabled = aplicacion.settings.heartMonitorLeAddress.length() > 0;
            // The LE heart monitor is active when its address is valid and either hrle_on is set
            // or no classic heart monitor is configured. For example, with both monitors
            // configured and hrle_on false, the classic one is used.
            aplicacion.settings.heartMonitorLeOn = (sharedPreferences.getBoolean("hrle_on", false) || !aplicacion.settings.heartMonitorEnabled) && aplicacion.settings.heartMonitorLeEnabled;
            aplicacion.settings.cscLeAddress = getDeviceAddress(sharedPreferences, "cscLE");
            aplicacion.settings.cscLeEnabled = aplicacion.settings.cscLeAddress.length() > 0;
            aplicacion.settings.cycleLeAddress = getDeviceAddress(sharedPreferences, "cycleLE");
            aplicacion.settings.cycleLeEnabled = aplicacion.settings.cycleLeAddress.length() > 0;
            aplicacion.settings.barometerLeAddress = getDeviceAddress(sharedPreferences, "barteLE");
            aplicacion.settings.barometerLeEnabled = aplicacion.settings.barometerLeAddress.length() > 0;
            aplicacion.settings.temperatureLeAddress = getDeviceAddress(sharedPreferences, "tempeLE");
            aplicacion.settings.temperatureLeEnabled = aplicacion.settings.temperatureLeAddress.length() > 0;
            aplicacion.settings.tpms1Address = getDeviceAddress(sharedPreferences, "tpms1LE");
            // tpmsEnabled ends up true if any of the four TPMS addresses is valid.
            aplicacion.settings.tpmsEnabled = false;
            aplicacion.settings.tpmsEnabled = aplicacion.settings.tpms1Address.length() > 0;
            aplicacion.settings.tpms2Address = getDeviceAddress(sharedPreferences, "tpms2LE");
            aplicacion.settings.tpmsEnabled = aplicacion.settings.tpmsEnabled || aplicacion.settings.tpms2Address.length() > 0;
            aplicacion.settings.tpms3Address = getDeviceAddress(sharedPreferences, "tpms3LE");
            aplicacion.settings.tpmsEnabled = aplicacion.settings.tpmsEnabled || aplicacion.settings.tpms3Address.length() > 0;
            aplicacion.settings.tpms4Address = getDeviceAddress(sharedPreferences, "tpms4LE");
            aplicacion.settings.tpmsEnabled = aplicacion.settings.tpmsEnabled || aplicacion.settings.tpms4Address.length() > 0;
        }
        aplicacion.settings.autoAnt = sharedPreferences.getBoolean("auto_ant", false);
        aplicacion.settings.varioOn = sharedPreferences.getBoolean("vario_on", false);
        aplicacion.settings.aprsOn = sharedPreferences.getBoolean("aprs_on", false);
        aplicacion.settings.aisOn = sharedPreferences.getBoolean("ais_on", false);
        aplicacion.settings.gpsDemIp = sharedPreferences.getBoolean("gps_dem_ip", false);
        aplicacion.settings.gpsExtRetry = sharedPreferences.getBoolean("gps_extretry", false);
        aplicacion.settings.okmapOn = sharedPreferences.getBoolean("okmap_on", false);
        aplicacion.settings.gpsgateOn = sharedPreferences.getBoolean("gpsgate_on", false);
        aplicacion.settings.gpsiesConfigured = sharedPreferences.getString("gpsies_pin", "").length() > 0;
        // The SOS feature counts as configured only in builds where one of the two flavor flags is
        // set, and only with at least one phone number or e-mail stored.
        aplicacion.settings.sosConfigured = (BuildFlags.sosFlavor || BuildFlags.sosFlavorAlt) && (sharedPreferences.getString("sos_phones", "").length() > 0 || sharedPreferences.getString("sos_emails", "").length() > 0);
        aplicacion.settings.sosOn = sharedPreferences.getBoolean("isSOSon", false);
        DashboardSettings.loadButtons(sharedPreferences, aplicacion.settings);
        aplicacion.settings.mapMyTracksConfigured = sharedPreferences.getString("mapmytracks_user", "").length() > 0;
        // Each ANT id is stored as a string and parsed as a decimal int; the default "0" means
        // none.
        aplicacion.settings.antHrmId = Integer.parseInt(sharedPreferences.getString("ant_hrmid", "0"));
        aplicacion.settings.antSdmId = Integer.parseInt(sharedPreferences.getString("ant_sdmid", "0"));
        aplicacion.settings.antBikeId = Integer.parseInt(sharedPreferences.getString("ant_bikid", "0"));
        aplicacion.settings.antBike3Id = Integer.parseInt(sharedPreferences.getString("ant_bik3id", "0"));
        aplicacion.settings.antBike2Id = Integer.parseInt(sharedPreferences.getString("ant_bik2id", "0"));
        aplicacion.settings.antTempId = Integer.parseInt(sharedPreferences.getString("ant_tempid", "0"));
        aplicacion.settings.antBikePowerId = Integer.parseInt(sharedPreferences.getString("ant_bikpowerid", "0"));
        AppSettings appSettings = aplicacion.settings;
        boolean antEnabled = true;
        // ANT is considered enabled when the ids add up to something other than 0. With every key
        // at its "0" default, the sum is 0 and antEnabled is false.
        if (appSettings.antHrmId + aplicacion.settings.antSdmId + aplicacion.settings.antBikeId + aplicacion.settings.antBike3Id + aplicacion.settings.antBike2Id + aplicacion.settings.antTempId + aplicacion.settings.antBikePowerId == 0) {
            antEnabled = false;
        }
        appSettings.antEnabled = antEnabled;
        aplicacion.settings.gpsBarometer = sharedPreferences.getBoolean("gps_barometer", false);
        aplicacion.settings.wptLar = sharedPreferences.getBoolean("wpt_lar", false);
        aplicacion.settings.fuseGps = sharedPreferences.getBoolean("fuse_gps", false);
        aplicacion.settings.huaweiDevice = "huawei".equalsIgnoreCase(Build.MANUFACTURER);
        // Automatic sensor start needs the auto_sens switch and at least one configured
        // heart-rate, LE cadence/speed, LE cycling or ANT sensor.
        aplicacion.settings.autoSensors = sharedPreferences.getBoolean("auto_sens", false) && (aplicacion.settings.heartMonitorEnabled || aplicacion.settings.heartMonitorLeEnabled || aplicacion.settings.cscLeEnabled || aplicacion.settings.cycleLeEnabled || aplicacion.settings.antEnabled);
    }

    /**
     * Loads notification, ringtone and spoken-announcement settings. ttsDistance depends on
     * settings.distanceFactor, so applyUnitPrefs must have run first.
     */
    public static void applyTtsPrefs(SharedPreferences sharedPreferences) {
        Aplicacion aplicacion = Aplicacion.instance;
        // The notification preference group reads its own keys from the same profile before the
        // fields below are set.
        aplicacion.settings.notificationPrefs.load(sharedPreferences);
        aplicacion.settings.ringtone = sharedPreferences.getString("app_ringtone", null);
        aplicacion.settings.ringtoneHrm = sharedPreferences.getString("app_ringtone_hrm", null);
        aplicacion.settings.ringtoneFar = sharedPreferences.getString("app_ringtone_far", null);
        aplicacion.settings.ringtoneWpt = sharedPreferences.getString("app_ringtone_wpt", null);
        aplicacion.settings.ringtoneGeo = sharedPreferences.getString("app_ringtone_geo", null);
        aplicacion.settings.ringtoneExcl = sharedPreferences.getString("app_ringtone_excl", null);
        aplicacion.settings.ttsEnabled = sharedPreferences.getBoolean("enable_tts", false);
        aplicacion.settings.hmZone = sharedPreferences.getBoolean("hm_zone", false);
        aplicacion.settings.ttsWpts = sharedPreferences.getBoolean("enable_tts_wpts", true);
        aplicacion.settings.ttsFarFromRoute = sharedPreferences.getBoolean("enable_tts_lejos_ruta", true);
        aplicacion.settings.ttsWptName = sharedPreferences.getBoolean("enable_tts_wpts_name", true);
        aplicacion.settings.ttsWptDesc = sharedPreferences.getBoolean("enable_tts_wpts_desc", false);
        aplicacion.settings.wptSound = sharedPreferences.getBoolean("app_sonido_wpt", true);
        // distance is given in the selected distance unit; converted to meters
        double distanceInUnits = Integer.parseInt(sharedPreferences.getString("tts_dist", "1"));
        // Division by distanceFactor turns the unit count into meters, and the cast truncates.
        // With "km" (factor 0.001), "1" gives 1000; with "mi" (6.21371192E-4), "1" gives 1609.
        aplicacion.settings.ttsDistance = (int) (distanceInUnits / aplicacion.settings.distanceFactor);
        // Small units can truncate to 0. With "ft" (factor 3.2808399), "1" gives 0.3048, which
        // becomes 0 and is then raised to 1, so the distance never ends up as 0.
        if (aplicacion.settings.ttsDistance == 0) {
            aplicacion.settings.ttsDistance = 1;
        }
        aplicacion.settings.volumeMax = sharedPreferences.getBoolean("volume_max", true);
        aplicacion.settings.vibrate = sharedPreferences.getBoolean("app_vibrate", true);
    }

    /**
     * Loads track recording and export settings, and runs a one-time migration of the old
     * per-format auto-export flags into the auto_export string.
     */
    public static void applyTrackPrefs(SharedPreferences sharedPreferences) {
        Aplicacion aplicacion = Aplicacion.instance;
        aplicacion.settings.autoBackup = PrefsHelper.getInt(sharedPreferences, "app_autobk", 7);
        aplicacion.settings.defaultWptSortMode = Integer.parseInt(sharedPreferences.getString("app_def_sort_wpt_mode", "-1"));
        aplicacion.settings.multiTrackingTime = Long.parseLong(sharedPreferences.getString("multi_time", "60000"));
        aplicacion.settings.trackAskData = sharedPreferences.getBoolean("track_pidedatos", false);
        // The default is the first name in the value-to-name map. A stored name missing from the
        // name-to-value map falls back to type 0 below.
        String trackTypeName = sharedPreferences.getString("track_def_track_type", TrackTypeMap.getValueToName().valueAt(0));
        Integer trackTypeId = TrackTypeMap.getNameToValue().get(trackTypeName);
        aplicacion.settings.defaultTrackType = trackTypeId == null ? 0 : trackTypeId.intValue();
        aplicacion.settings.kmlClampToGround = sharedPreferences.getBoolean("kml_clamptoground", false);
        aplicacion.settings.kmlTrack = sharedPreferences.getBoolean("kml_track", true);
        aplicacion.settings.kmlPath = sharedPreferences.getBoolean("kml_path", true);
        aplicacion.settings.kmzCompress = sharedPreferences.getBoolean("kmz_compress", false);
        aplicacion.settings.kmzMaxDim = Integer.parseInt(sharedPreferences.getString("kmz_max_dim", "1024"));
        aplicacion.settings.appendDate = sharedPreferences.getBoolean("append_date", true);
        aplicacion.settings.autoExport = sharedPreferences.getString("auto_export", BuildFlags.imperialDefaults ? "GPX" : "");
        boolean autoGpx = sharedPreferences.getBoolean("app_autogpx", false);
        boolean autoKml = sharedPreferences.getBoolean("app_autokml", false);
        // migrates the old separate GPX/KML flags into the export list
        if (autoGpx || autoKml) {
            String addition = "";
            // GPX is added only if the list lacks it. For example, an existing "TCX" gives ",
            // GPX", ending as "TCX, GPX"; an empty list gives "GPX ".
            if (autoGpx && !aplicacion.settings.autoExport.contains("GPX")) {
                StringBuilder sb = new StringBuilder();
                sb.append(addition);
                if (aplicacion.settings.autoExport.length() > 0) {
                    StringBuilder sb2 = new StringBuilder();
                    sb2.append(", ");
                    sb2.append("GPX");
                    addition = sb2.toString();
                } else {
                    StringBuilder sb3 = new StringBuilder();
                    sb3.append("GPX");
                    sb3.append(" ");
                    addition = sb3.toString();
                }
                sb.append(addition);
                addition = sb.toString();
            }
            // KML uses the leading ", " form whenever GPX was just added or the list is non-empty.
            // With an empty list and both flags set, the final value is "GPX , KML".
            if (autoKml && !aplicacion.settings.autoExport.contains("KML")) {
                StringBuilder sb4 = new StringBuilder();
                sb4.append(addition);
                if (addition.length() <= 0 && aplicacion.settings.autoExport.length() <= 0) {
                    StringBuilder sb5 = new StringBuilder();
                    sb5.append("KML");
                    sb5.append(" ");
                    addition = sb5.toString();
                } else {
                    StringBuilder sb6 = new StringBuilder();
                    sb6.append(", ");
                    sb6.append("KML");
                    addition = sb6.toString();
                }
                sb4.append(addition);
                addition = sb4.toString();
            }
            // The merged list is written back and both old flags are cleared, so the next load
            // skips this block. Each of the three writes uses its own editor and apply call.
            aplicacion.settings.autoExport += addition;
            sharedPreferences.edit().putString("auto_export", aplicacion.settings.autoExport).apply();
            sharedPreferences.edit().putBoolean("app_autogpx", false).apply();
            sharedPreferences.edit().putBoolean("app_autokml", false).apply();
        }
        try {
            // Light edition builds default to zoom 14, others to 0. A stored non-numeric value is
            // caught and becomes 0.
            aplicacion.settings.wptMinZoom = Integer.parseInt(sharedPreferences.getString("z_m_wp", BuildFlags.lightEdition ? "14" : "0"));
        } catch (NumberFormatException unused) {
            aplicacion.settings.wptMinZoom = 0;
        }
        try {
            aplicacion.settings.wptNameMinZoom = Integer.parseInt(sharedPreferences.getString("z_m_wpn", BuildFlags.lightEdition ? "14" : "0"));
        } catch (NumberFormatException unused) {
            aplicacion.settings.wptNameMinZoom = 0;
        }
    }

    /**
     * Loads display settings: colors, line widths scaled to screen density, theme resources and
     * dashboard appearance. It expects settings.screenDensity to be set already, and
     * applyTrackPrefs and applyUnitPrefs do not set it.
     */
    public static void applyUiPrefs(SharedPreferences sharedPreferences) {
        Aplicacion aplicacion = Aplicacion.instance;
        aplicacion.settings.led = sharedPreferences.getBoolean("app_led", false);
        aplicacion.settings.dashboardUpper = sharedPreferences.getBoolean("dashboard_upper", false);
        // Enum.valueOf throws IllegalArgumentException for a stored name that is not a
        // DashboardFieldType constant. "NULO" is used when the key is missing.
        aplicacion.settings.dashboardUpperFields[0] = DashboardFieldType.valueOf(sharedPreferences.getString("dashboard_upper_leftN", "NULO"));
        aplicacion.settings.dashboardUpperFields[1] = DashboardFieldType.valueOf(sharedPreferences.getString("dashboard_upper_centerN", "NULO"));
        aplicacion.settings.dashboardUpperFields[2] = DashboardFieldType.valueOf(sharedPreferences.getString("dashboard_upper_rightN", "NULO"));
        aplicacion.settings.preZoom = Integer.parseInt(sharedPreferences.getString("app_prezoom", "0"));
        // Colors are packed int color values read with getInt. Defaults depend on the build flag
        // only when imperialDefaults is set.
        aplicacion.settings.colorTrackActive = sharedPreferences.getInt("color_trk_act_", BuildFlags.imperialDefaults ? -7077677 : -65536);
        aplicacion.settings.colorTrackActive2 = sharedPreferences.getInt("color_trk_act2_", -16711936);
        aplicacion.settings.colorLetter = sharedPreferences.getInt("color_letter_", -16777216);
        aplicacion.settings.colorLetterBackground = -1;
        // Widths are stored as strings in density-independent units. For example, "4" at density
        // 2.0 gives 8.0 pixels.
        aplicacion.settings.pathWidth = Float.parseFloat(sharedPreferences.getString("grueso_path", "4")) * aplicacion.settings.screenDensity;
        // KML line widths are in pixels: they are scaled by density the same way.
        aplicacion.settings.lineWidthFactor = aplicacion.settings.screenDensity;
        // With the default "16.0" at density 2.0, the letter size is 16.0 × 2.0 / 2 = 16.0.
        aplicacion.settings.dashboardLetterSize = (Float.parseFloat(sharedPreferences.getString("dashboard_letersize", BuildFlags.imperialDefaults ? "30.0" : "16.0")) * aplicacion.settings.screenDensity) / 2.0f;
        aplicacion.settings.wptPin = sharedPreferences.getBoolean("app_wpt_pin", false);
        aplicacion.settings.colorTrackOld = sharedPreferences.getInt("color_trk_old_", -16776961);
        aplicacion.settings.colorTrackOld2 = sharedPreferences.getInt("color_trk_old2_", -2031);
        aplicacion.settings.routeWidth = Float.parseFloat(sharedPreferences.getString("grueso_route", "4")) * aplicacion.settings.screenDensity;
        aplicacion.settings.routeWidth2 = Float.parseFloat(sharedPreferences.getString("grueso_route2", "4")) * aplicacion.settings.screenDensity;
        aplicacion.settings.circlesWidth = Float.parseFloat(sharedPreferences.getString("grueso_circs", "2")) * aplicacion.settings.screenDensity;
        StylePrefs.load(sharedPreferences);
        aplicacion.settings.vibra = sharedPreferences.getBoolean("app_vibra", true);
        aplicacion.settings.noStatusBar = sharedPreferences.getBoolean("app_nostatusbar", false);
        aplicacion.settings.alwaysLock = sharedPreferences.getBoolean("app_alw_lock", BuildFlags.imperialDefaults);
        // The stored screen-wake choice is reduced to two levels: 1 maps to 6, and every other
        // value, including the default 10, maps to 10.
        int wakeScreen = Integer.parseInt(sharedPreferences.getString("app_wake_screen", String.valueOf(10)));
        aplicacion.settings.wakeLockLevel = wakeScreen == 1 ? 6 : 10;
        aplicacion.settings.unlockDisplay = sharedPreferences.getBoolean("app_unlock_display", false);
        aplicacion.settings.wptName = sharedPreferences.getBoolean("app_wpt_name", BuildFlags.imperialDefaults);
        aplicacion.settings.graphBackground = sharedPreferences.getInt("grap_bg", -16777216);
        int theme = Integer.parseInt(sharedPreferences.getString("app_theme", "0"));
        int color;
        int dashboardBackground;
        // Light edition builds ignore the stored theme and always use theme 2.
        if (BuildFlags.lightEdition) {
            theme = 2;
        }
        // Themes 0 and 1 are dark and differ only in their app and activity styles. Theme 2 is the
        // light set, with a dark gray dashboard color and background mode 1.
        switch (theme) {
            case 0:
                aplicacion.settings.dialogTheme = R.style.MyThemeDialogCustomD;
                aplicacion.settings.appTheme = R.style.AppThemeR;
                aplicacion.settings.activityTheme = R.style.ThemeAndroidDevelopers;
                color = aplicacion.getResources().getColor(R.color.gray_l);
                aplicacion.settings.lightTheme = false;
                dashboardBackground = 0;
                break;
            case 1:
                aplicacion.settings.dialogTheme = R.style.MyThemeDialogCustomD;
                aplicacion.settings.appTheme = R.style.AppThemeD;
                aplicacion.settings.activityTheme = R.style.ThemeAndroidDevelopersDark;
                color = aplicacion.getResources().getColor(R.color.gray_l);
                aplicacion.settings.lightTheme = false;
                dashboardBackground = 0;
                break;
            case 2:
                aplicacion.settings.dialogTheme = R.style.MyThemeDialogCustomL;
                aplicacion.settings.appTheme = R.style.AppThemeL;
                aplicacion.settings.activityTheme = R.style.ThemeAndroidDevelopersLight;
                aplicacion.settings.lightTheme = true;
                color = aplicacion.getResources().getColor(R.color.gray_d);
                dashboardBackground = 1;
                break;
            // An unknown theme number leaves the theme fields as they were and only zeroes the
            // dashboard color and background used below.
            default:
                color = 0;
                dashboardBackground = 0;
                break;
        }
        // When the dashboard follows the theme, the values picked in the switch are used.
        // Otherwise the dashboard's own stored background, color and custom color apply.
        if (sharedPreferences.getBoolean("app_theme_dash", true)) {
            aplicacion.settings.dashboardBackground = dashboardBackground;
            aplicacion.settings.dashboardColor = color;
        } else {
            aplicacion.settings.dashboardBackground = Integer.parseInt(sharedPreferences.getString("dashboard_fondodash4", "0"));
            // The OR sets the top byte to 0xFF, so a stored RGB value becomes a fully opaque color
            // whatever alpha was stored.
            aplicacion.settings.dashboardColor = Integer.parseInt(sharedPreferences.getString("dashboard_colordash4", "15196898")) | 0xff000000;
            aplicacion.settings.dashboardCustomColor = sharedPreferences.getInt("cust_dash", -16777216);
        }
        // Values below 1000 are raised to 1000, so a stored 500 paints up to 1000 points.
        aplicacion.settings.maxPaintPoints = PrefsHelper.getInt(sharedPreferences, "maxpunt_pint", 4000);
        if (aplicacion.settings.maxPaintPoints < 1000) {
            aplicacion.settings.maxPaintPoints = 1000;
        }
        aplicacion.settings.showTrackData = sharedPreferences.getBoolean("show_track_d", true);
        // Float.parseFloat accepts only a '.' decimal point, whatever the locale, and throws on
        // other text.
        aplicacion.settings.textMultiplier = Float.parseFloat(sharedPreferences.getString("txt_mult", "1.0"));
        aplicacion.settings.scaleKmz = sharedPreferences.getBoolean("scale_kmz", true);
        aplicacion.settings.scaleKmzValue = Float.parseFloat(sharedPreferences.getString("scale_kmz_val", BuildFlags.imperialDefaults ? "25.0" : "60.0"));
        aplicacion.settings.dashboardHide = sharedPreferences.getBoolean("dashboard_hide", false);
        aplicacion.settings.dashboardHideNav = sharedPreferences.getBoolean("dh_nav", true);
        aplicacion.settings.showGraph = sharedPreferences.getBoolean("s_graph", true);
        aplicacion.settings.showGraphNav = sharedPreferences.getBoolean("s_graph_n", true);
        aplicacion.settings.trackFilter = sharedPreferences.getBoolean("trk_filt", true);
    }

    /**
     * Reads the chosen units and derives the multipliers that convert internal values into display
     * units, plus the unit labels. It also sets distanceFactor, which applyTtsPrefs later relies
     * on.
     */
    public static void applyUnitPrefs(SharedPreferences sharedPreferences) {
        Aplicacion aplicacion = Aplicacion.instance;
        aplicacion.settings.unitsSpeed = sharedPreferences.getString("units_speed", BuildFlags.imperialDefaults ? "mph" : "km/h");
        aplicacion.settings.unitsDistance = sharedPreferences.getString("units_dist", BuildFlags.imperialDefaults ? "mi" : "km");
        aplicacion.settings.unitsVerticalSpeed = sharedPreferences.getString("units_v_speed", BuildFlags.imperialDefaults ? "ft/s" : "m/s");
        aplicacion.settings.unitsAltitude = sharedPreferences.getString("units_alt", BuildFlags.imperialDefaults ? "ft" : "m");
        aplicacion.settings.unitsBarometer = sharedPreferences.getString("barometer_units", "mb");
        aplicacion.settings.unitsTire = sharedPreferences.getString("tire_units", "kpa");
        aplicacion.settings.unitsTemperature = sharedPreferences.getString("temp_units", BuildFlags.imperialDefaults ? "°F" : "°C");
        aplicacion.settings.unitsBearing = sharedPreferences.getString("bearing_units", "°");
        aplicacion.settings.unitsSlope = sharedPreferences.getString("slope_units", "°");
        aplicacion.settings.pressureAlarm = sharedPreferences.getFloat("press_alarm0", 0.0f);
        // Only the exact string "°°" changes the bearing factor: 360 × 17.777777778 ≈ 6400 per
        // full turn. Every other unit keeps 1.
        if (aplicacion.settings.unitsBearing.equals("°°")) {
            aplicacion.settings.bearingFactor = 17.777777778d;
        } else {
            aplicacion.settings.bearingFactor = 1.0d;
        }
        // Maps the slope unit to a mode number: "%" gives 1, "°°" gives 2, and anything else,
        // including "°", gives 0.
        switch (aplicacion.settings.unitsSlope) {
            case "%":
                aplicacion.settings.slopeMode = 1;
                break;
            case "°°":
                aplicacion.settings.slopeMode = 2;
                break;
            default:
                aplicacion.settings.slopeMode = 0;
                break;
        }
        // Any barometer unit other than "mb" uses the same factor. For example, 1013 × 0.750061683
        // ≈ 759.8.
        if (!aplicacion.settings.unitsBarometer.equals("mb")) {
            aplicacion.settings.barometerFactor = 0.750061683d;
        } else {
            aplicacion.settings.barometerFactor = 1.0d;
        }
        // Any altitude unit other than "m" is treated as feet: 1000 m displays as about 3280.8.
        if (aplicacion.settings.unitsAltitude.equals("m")) {
            aplicacion.settings.altitudeFactor = 1.0d;
            aplicacion.settings.altitudeUnitLabel = aplicacion.getString(R.string.u_m);
        } else {
            aplicacion.settings.altitudeFactor = 3.2808399d;
            aplicacion.settings.altitudeUnitLabel = aplicacion.getString(R.string.u_ft);
        }
        // These are factors applied to meters per second: 1 m/s shows as 196.85 in "ft/min", 3.28
        // in "ft/s", 60 in "m/min", and 1 for "m/s" or any unknown unit.
        switch (aplicacion.settings.unitsVerticalSpeed) {
            case "ft/min":
                aplicacion.settings.verticalSpeedFactor = 196.850394d;
                break;
            case "ft/s":
                aplicacion.settings.verticalSpeedFactor = 3.2808399d;
                break;
            case "m/min":
                aplicacion.settings.verticalSpeedFactor = 60.0d;
                break;
            default:
                aplicacion.settings.verticalSpeedFactor = 1.0d;
                break;
        }
        // Multiplying a raw value of 200000 gives 200 under "kpa", about 29.0 under "psi", and 2
        // under the fallback factor.
        switch (aplicacion.settings.unitsTire) {
            case "kpa":
                aplicacion.settings.tireFactor = 0.001d;
                break;
            case "psi":
                aplicacion.settings.tireFactor = 1.45038E-4d;
                break;
            default:
                aplicacion.settings.tireFactor = 1.0E-5d;
                break;
        }
        // Meters times 100 give centimeters; any other unit uses 39.3700787, so 1.80 becomes about
        // 70.9.
        aplicacion.settings.unitsPersonHeight = sharedPreferences.getString("units_altura_persona", "cm");
        if (aplicacion.settings.unitsPersonHeight.equals("cm")) {
            aplicacion.settings.personHeightFactor = 100.0d;
        } else {
            aplicacion.settings.personHeightFactor = 39.3700787d;
        }
        double paceFactor;
        double speedFactor;
        int paceMode;
        // paceMode = 1 marks pace display ("min/km" or any unlisted unit). paceFactor is the pace factor and speedFactor
        // the speed factor for the matching distance. An unknown string falls back to the mph
        // factors with pace display.
        switch (aplicacion.settings.unitsSpeed) {
            // speedFactor turns meters per second into the display unit: 10 m/s × 3.6 = 36 km/h.
            // Pace is paceFactor divided by speed: 16.6666666 / 3 m/s ≈ 5.56 min per km.
            case "min/km":
                aplicacion.settings.paceUnits = aplicacion.settings.unitsSpeed;
                aplicacion.settings.speedUnits = "km/h";
                aplicacion.settings.speedUnitLabel = aplicacion.getString(R.string.u_km_h);
                aplicacion.settings.speedUnitShortLabel = aplicacion.getString(R.string.u_km_s);
                paceFactor = 16.6666666d;
                speedFactor = 3.6d;
                paceMode = 1;
                break;
            case "kn":
                aplicacion.settings.paceUnits = "min/km";
                aplicacion.settings.speedUnits = aplicacion.settings.unitsSpeed;
                aplicacion.settings.speedUnitLabel = aplicacion.getString(R.string.u_knots);
                aplicacion.settings.speedUnitShortLabel = aplicacion.getString(R.string.u_km_s);
                paceFactor = 30.8666667d;
                speedFactor = 1.943844492d;
                paceMode = 0;
                break;
            case "mph":
                aplicacion.settings.paceUnits = "min/mi";
                aplicacion.settings.speedUnits = aplicacion.settings.unitsSpeed;
                aplicacion.settings.speedUnitLabel = aplicacion.getString(R.string.u_mi_h);
                aplicacion.settings.speedUnitShortLabel = aplicacion.getString(R.string.u_mi_s);
                paceFactor = 26.82240001d;
                speedFactor = 2.236936291d;
                paceMode = 0;
                break;
            case "km/h":
                aplicacion.settings.paceUnits = "min/km";
                aplicacion.settings.speedUnits = aplicacion.settings.unitsSpeed;
                aplicacion.settings.speedUnitLabel = aplicacion.getString(R.string.u_km_h);
                aplicacion.settings.speedUnitShortLabel = aplicacion.getString(R.string.u_km_s);
                paceFactor = 16.6666666d;
                speedFactor = 3.6d;
                paceMode = 0;
                break;
            default:
                aplicacion.settings.paceUnits = aplicacion.settings.unitsSpeed;
                aplicacion.settings.speedUnits = "mph";
                aplicacion.settings.speedUnitLabel = aplicacion.getString(R.string.u_mi_h);
                aplicacion.settings.speedUnitShortLabel = aplicacion.getString(R.string.u_km_s);
                paceFactor = 26.82240001d;
                speedFactor = 2.236936291d;
                paceMode = 1;
                break;
        }
        // New converter objects are created on every call, so code that kept a reference to the
        // old ones does not see the new factors.
        aplicacion.settings.paceConverter = new PaceConverter();
        aplicacion.settings.speedConverter = new SpeedConverter();
        // The pace units (min/km, min/mi) use the pace converter, the others the speed converter.
        aplicacion.settings.currentConverter = paceMode != 0 ? aplicacion.settings.paceConverter : aplicacion.settings.speedConverter;
        // Both converters receive their factor even though only one is current, so either can
        // still be used directly.
        aplicacion.settings.paceConverter.setFactor(paceFactor);
        aplicacion.settings.speedConverter.setFactor(speedFactor);
        // Converts meters into the short and long display units. For example, 1500 m with "ft"
        // gives about 4921 ft, and 0.932 mi as the long unit.
        switch (aplicacion.settings.unitsDistance) {
            case "m":
                aplicacion.settings.distanceUnitLabel = aplicacion.getString(R.string.u_m);
                aplicacion.settings.distanceFactor = 1.0d;
                aplicacion.settings.longDistanceFactor = 0.001d;
                aplicacion.settings.longDistanceUnits = "km";
                break;
            case "NM":
                aplicacion.settings.distanceUnitLabel = aplicacion.getString(R.string.u_nm);
                aplicacion.settings.distanceFactor = 5.39956803E-4d;
                aplicacion.settings.longDistanceFactor = 5.39956803E-4d;
                aplicacion.settings.longDistanceUnits = aplicacion.settings.unitsDistance;
                break;
            case "ft":
                aplicacion.settings.distanceUnitLabel = aplicacion.getString(R.string.u_ft);
                aplicacion.settings.distanceFactor = 3.2808399d;
                aplicacion.settings.longDistanceFactor = 6.21371192E-4d;
                aplicacion.settings.longDistanceUnits = "mi";
                break;
            case "km":
                aplicacion.settings.distanceFactor = 0.001d;
                aplicacion.settings.distanceUnitLabel = aplicacion.getString(R.string.u_km);
                aplicacion.settings.longDistanceFactor = 0.001d;
                aplicacion.settings.longDistanceUnits = aplicacion.settings.unitsDistance;
                break;
            case "mi":
                aplicacion.settings.distanceUnitLabel = aplicacion.getString(R.string.u_mi);
                aplicacion.settings.distanceFactor = 6.21371192E-4d;
                aplicacion.settings.longDistanceFactor = 6.21371192E-4d;
                aplicacion.settings.longDistanceUnits = aplicacion.settings.unitsDistance;
                break;
            case "yd":
                aplicacion.settings.distanceUnitLabel = aplicacion.getString(R.string.u_yd);
                aplicacion.settings.distanceFactor = 1.093613298d;
                aplicacion.settings.longDistanceFactor = 6.21371192E-4d;
                aplicacion.settings.longDistanceUnits = "mi";
                break;
            // An unknown distance unit changes nothing here, so the label and factors from an
            // earlier call (or their initial values) stay in place.
            default:
                break;
        }
        aplicacion.settings.coordFormat = Integer.parseInt(sharedPreferences.getString("units_coord", "0"));
        AppSettings appSettings = aplicacion.settings;
        int coordFormat = appSettings.coordFormat;
        // Formats 0 to 2 reuse the main format as the second format. Format 3 or higher reads a
        // separate int, which defaults to 2.
        appSettings.coordFormat2 = coordFormat >= 3 ? sharedPreferences.getInt("units_coord2", 2) : coordFormat;
        aplicacion.settings.useAvgSpeed = sharedPreferences.getBoolean("app_use_avgspeed", false);
        aplicacion.settings.avgSpeed = PrefsHelper.getInt(sharedPreferences, "app_avgspeed", 0);
        // The stored average speed is converted back to meters per second using the factors chosen
        // above.
        if (paceMode != 0) {
            if (aplicacion.settings.avgSpeed != 0.0d) {
                // In pace mode a stored 5 (minutes per km) becomes 16.6666666 / 5 ≈ 3.33 m/s. A
                // stored 0 is left at 0, which avoids dividing by zero.
                aplicacion.settings.avgSpeed = paceFactor / aplicacion.settings.avgSpeed;
            }
        } else {
            // In speed mode a stored 36 km/h becomes 36 / 3.6 = 10 m/s.
            aplicacion.settings.avgSpeed /= speedFactor;
        }
        aplicacion.settings.limitMapZoom = sharedPreferences.getBoolean("maps_limit_z", false);
    }

    /**
     * settings keeps profileName as given, possibly null, while the stored name falls back to "default".
     * getProfilePrefs treats both the same.
     */
    public static void setCurrentProfile(String profileName) {
        Aplicacion aplicacion = Aplicacion.instance;
        aplicacion.settings.currentProfile = profileName;
        SharedPreferences.Editor edit = aplicacion.getSharedPreferences("Perfil_OM", Context.MODE_PRIVATE).edit();
        String storedName = "default";
        if (profileName != null) {
            storedName = profileName;
        }
        edit.putString("perfil", storedName).apply();
        // This opens, and if needed creates, the profile file and fills in missing directory keys.
        // Apart from currentProfile, settings keep their old values until loadAllPreferences runs.
        initDirectoryPrefs(storedName);
    }

    public static String getCurrentProfile() {
        // A missing key gives "default", so this method never returns null.
        String stored = Aplicacion.instance.getSharedPreferences("Perfil_OM", Context.MODE_PRIVATE).getString("perfil", null);
        return stored == null ? "default" : stored;
    }

    /**
     * For a package "a.b" this returns "a.b_preferences", the file name
     * PreferenceManager.getDefaultSharedPreferences uses. That is why backup and restore treat it
     * as the "default" profile's file.
     */
    public static String getPackageDefaultPrefsName() {
        StringBuilder sb = new StringBuilder();
        sb.append(Aplicacion.instance.getPackageName());
        sb.append("_preferences");
        return sb.toString();
    }

    /**
     * Like getProfilePrefs, this may create an empty profile file for an unknown name before
     * returning the editor.
     */
    public static SharedPreferences.Editor getProfileEditor(String profileName) {
        return getProfilePrefs(profileName).edit();
    }
}
