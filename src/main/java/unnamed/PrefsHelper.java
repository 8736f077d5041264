/*
 * Each getter first asks for the stored number type. When the value is held as text, the typed
 * getter throws ClassCastException and the trimmed text is parsed instead. Text that is missing or
 * not a number yields the caller's default.
 */
package unnamed;

import android.content.SharedPreferences;

/** Reads a number setting that may be stored as text (list and edit preferences) or as a number. */
public class PrefsHelper {

    /**
     * Example: a list preference stores "15" as text, so getInt throws, and parseInt("15") returns
     * 15. Text such as " 15 " also works because of trim.
     */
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

    public static long getLong(SharedPreferences preferences, String key, long defaultValue) {
        try {
            return preferences.getLong(key, defaultValue);
        } catch (ClassCastException e) {
            String text = preferences.getString(key, null);
            if (text == null) return defaultValue;
            try {
                return Long.parseLong(text.trim());
            } catch (NumberFormatException notANumber) {
                return defaultValue;
            }
        }
    }

    /**
     * Parsing accepts forms such as "2.5" or "1e3". A comma decimal such as "2,5" fails and
     * returns the default.
     */
    public static float getFloat(SharedPreferences preferences, String key, float defaultValue) {
        try {
            return preferences.getFloat(key, defaultValue);
        } catch (ClassCastException e) {
            String text = preferences.getString(key, null);
            if (text == null) return defaultValue;
            try {
                return Float.parseFloat(text.trim());
            } catch (NumberFormatException notANumber) {
                return defaultValue;
            }
        }
    }
}
