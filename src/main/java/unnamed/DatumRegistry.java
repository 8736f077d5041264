/*
 * Finds datum definitions by name and region, checking a fixed WGS 1984 default before a list that
 * is loaded lazily through DatumFileReader and cached in a static array. parseDatum turns a
 * "name:region" string into a lookup. resolveDatum looks a name up in one of two string maps
 * holding that format: an asset-file map when backdatum is nonzero, or a private "Datums"
 * preferences store otherwise. resetDatums clears that store and reloads the list.
 * saveSelectedDatum writes the current settings' name and region into a preference profile.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.obdera.oruxmaps.Aplicacion;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class DatumRegistry {

    /**
     * Maps a name to a "name:region" string; null until the first nonzero-backdatum resolveDatum
     * call fills it.
     */
    public static HashMap<String, String> ozi2OruxMap;
    public static final Datum defaultDatum = new Datum.IdentityDatum("WGS 1984", "Global Definition", Ellipsoid3.WGS84.getName(), 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0);
    /**
     * Null means not loaded; it also stays null when loading throws, so the next lookup tries
     * loading again.
     */
    public static Datum[] datums = null;

    /**
     * Only the first two colon-separated parts are used, so "A:B:C" looks up name A and region B;
     * a string with no colon, including an empty one, yields the default.
     */
    public static Datum parseDatum(String str) {
        String[] sp = str.split(":");
        if (sp.length < 2) {
            return DatumRegistry.defaultDatum;
        }
        return findDatum(sp[0], sp[1]);
    }

    /**
     * Name and region must both match exactly; returns null when neither the default nor any
     * loaded entry matches.
     */
    public static Datum findDatum(String nombre, String region) {
        if ((DatumRegistry.defaultDatum.name.equals(nombre)) && (DatumRegistry.defaultDatum.description.equals(region))) {
            return DatumRegistry.defaultDatum;
        } else {
            if (datums == null) {
                loadDatums();
            }
            // The loop re-checks for null because loadDatums can leave the field null after a
            // failure.
            Datum[] datumList = datums;
            for (int i = 0; datumList != null && i < datumList.length; i++) {
                if ((datumList[i].name.equals(nombre)) && (datumList[i].description.equals(region))) {
                    return datumList[i];
                }
            }
        }
        return null;
    }

    public static Datum[] getDatums() {
        if (datums == null) {
            loadDatums();
        }
        return datums;
    }

    /**
     * Returns null when the name has no mapping or when the mapped "name:region" matches nothing
     * in findDatum.
     */
    public static Datum resolveDatum(String nombre, int backdatum) {
        if (backdatum != 0) {
            if (ozi2OruxMap == null) {
                // The map is created before reading, so a failed read leaves it empty and the file
                // is not read again.
                loadOziMapping();
            }
            String dat = ozi2OruxMap.get(nombre);
            return dat == null ? null : parseDatum(dat);
        }

        if ("WGS 84".equals(nombre)) {
            return DatumRegistry.defaultDatum;
        }
        // The cast assumes values were stored as strings, as saveDatumEntry does.
        String dat = (String) getSavedDatums().get(nombre);
        return dat == null ? null : parseDatum(dat);

    }

    public static Map<String, ?> getSavedDatums() {
        return Aplicacion.instance.getSharedPreferences("Datums", Context.MODE_PRIVATE).getAll();
    }

    /**
     * Every exception is swallowed, and the reader is closed in finally whether or not reading
     * succeeded.
     */
    public static void loadDatums() {
        Datum[] auxDatums = null;
        DatumFileReader dfs = null;
        try {
            dfs = new DatumFileReader();
            dfs.open();
            auxDatums = dfs.readDatums();
            if (auxDatums == null) {
                auxDatums = new Datum[0];
            }
        } catch (Exception e) {
        } finally {
            if (dfs != null) {
                try {
                    dfs.close();
                } catch (Exception ignored) {
                }
            }
        }
        DatumRegistry.datums = auxDatums;
    }

    public static void loadOziMapping() {
        ozi2OruxMap = new HashMap<>();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(Aplicacion.instance.getAssets().open("Ozi2Orux.txt")));
            // An empty asset makes readLine return null, so trim throws and the catch leaves the
            // map empty.
            String line = reader.readLine().trim();
            while (line != null) {
                // Each entry is "oziName|datumName:region"; lines starting with '#' are skipped
                if (!line.startsWith("#")) {
                    // The bar is escaped because split takes a regex; a line with no bar or more
                    // than one is dropped.
                    String[] sp = line.trim().split("\\|");
                    if (sp.length == 2) {
                        ozi2OruxMap.put(sp[0], sp[1]);
                    }
                }
                line = reader.readLine();
            }
        } catch (Exception ignored) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored2) {
                }
            }
        }
    }

    /**
     * Always returns true, even when clearing the store fails.
     */
    public static boolean resetDatums() {
        try {
            Aplicacion.instance.getSharedPreferences("Datums", Context.MODE_PRIVATE).edit().clear().apply();
        } catch (Exception ignored) {
        }
        loadDatums();
        return true;
    }

    /**
     * The keys written here hold the same name and region pair that findDatum matches on.
     */
    public static void saveSelectedDatum(String fileSP) {
        Datum actual = MapSource.getSettings();
        SharedPreferences.Editor editor = PreferenceProfiles.getProfileEditor(fileSP);
        editor.putString("datum_nombre", actual.name);
        editor.putString("datum_region", actual.description);
        editor.apply();
    }

    /**
     * The value must be "name:region" for resolveDatum with backdatum 0 to resolve it.
     */
    public static void saveDatumEntry(String k, String v) {
        Aplicacion.instance.getSharedPreferences("Datums", Context.MODE_PRIVATE).edit().putString(k, v).apply();
    }

}
