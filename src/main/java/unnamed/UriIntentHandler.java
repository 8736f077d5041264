package unnamed;

import android.net.Uri;

/**
 * Looks at VIEW URIs before the map screen handles them itself.
 */
public final class UriIntentHandler {

    private UriIntentHandler() {
    }

    /**
     * Returns true when the URI was taken care of here and the map screen must not go on with it.
     * The manifest declares no URI scheme of the app's own, so every URI the screen can receive
     * (file, content, geo, http, https) is left to the screen.
     */
    public static boolean handleOruxUri(Uri uri) {
        return false;
    }
}
