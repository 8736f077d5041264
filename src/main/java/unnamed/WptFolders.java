package unnamed;

import android.content.SharedPreferences;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The folders that tracks and waypoints are filed in, kept in the folders table. Before that
 * table existed they were a preference (key {@link #PREF_KEY}, names separated by '|'), which is
 * read once when the table is created.
 */
public class WptFolders {

    public static final String PREF_KEY = "wpt_folders";

    private static String[] folders;

    /** The active folders, the default folder first; read from the database again when reload is set. */
    public static synchronized String[] loadFolders(boolean reload) {
        if (folders == null || reload) {
            String[] read = TrackDatabase.getInstance().getFolders();
            folders = read != null ? read : new String[]{Aplicacion.instance.getString(R.string.defaultt)};
        }
        return folders;
    }

    public static Set<String> getFolderSet(boolean reload) {
        return new HashSet<>(Arrays.asList(loadFolders(reload)));
    }

    public static synchronized void saveFolders(String[] names) {
        TrackDatabase.getInstance().saveFolders(names);
        folders = null;
    }

    public static void saveFolders(List<String> names) {
        saveFolders(names.toArray(new String[0]));
    }

    /** The folders kept in the preferences of the given profile (the default one when forCurrentProfile is false), the default folder first. */
    public static String[] loadFromPrefs(boolean forCurrentProfile) {
        SharedPreferences prefs = PreferenceProfiles.getProfilePrefs(forCurrentProfile ? PreferenceProfiles.getCurrentProfile() : null);
        ArrayList<String> result = new ArrayList<>();
        result.add(Aplicacion.instance.getString(R.string.defaultt));
        String stored = prefs.getString(PREF_KEY, "");
        for (String name : stored.split("\\|")) {
            name = name.trim();
            if (name.length() > 0 && !result.contains(name)) result.add(name);
        }
        return result.toArray(new String[0]);
    }
}
