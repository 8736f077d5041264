package unnamed;

import android.util.Patterns;

/**
 * Checks of names the user types: an e-mail address, and a track name made safe to be a file
 * name (characters a file system refuses are removed).
 */
public class NameSanitizer {

    public static boolean isValidEmail(CharSequence email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static String sanitize(String name) {
        if (name == null) {
            return null;
        }
        return name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "").trim();
    }
}
