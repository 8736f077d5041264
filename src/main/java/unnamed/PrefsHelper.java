package unnamed;

import android.content.SharedPreferences;

/** Reads a number setting that may be stored as text (list and edit preferences) or as a number. */
public class PrefsHelper {

    public static int getInt(SharedPreferences preferences, String key, int defaultValue) {
        try {
            return preferences.getInt(key, defaultValue);
        } catch (ClassCastException e) {
            String text = preferences.getString(key, null);
            if (text == null) return defaultValue;
            try {
                return Integer.parseInt(text.trim());
            } catch (NumberFormatException notANumber) {
                return defaultValue;
            }
        }
    }
}
