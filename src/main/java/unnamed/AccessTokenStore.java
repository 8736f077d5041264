/*
 * Saves one access token string in app-private shared preferences and rebuilds a Token from it on
 * read. Saving strips the "Bearer " prefix, so the stored value is the bare token.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.sweetzpot.stravazpot.Token;

public class AccessTokenStore {

    private static final String ACCESS_TOKEN_KEY = "KEY_ACCESS_TOKEN";

    private static final String PREFS_STORE_NAME = "STRAVA_STATS_PREFERENCES";

    public static Token getAccessToken(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_STORE_NAME, Context.MODE_PRIVATE);
        String accessToken = preferences.getString(ACCESS_TOKEN_KEY, null);
        // Returns null when nothing has been saved, so callers must check for null before using
        // the result.
        return accessToken != null? new Token(accessToken): null;
    }

    public static void saveAccessToken(Context context, String accessToken) {
        // replace removes every occurrence, not only a leading one. A null token is stored as
        // null, which for shared preferences means the key is removed.
        accessToken = accessToken != null ? accessToken.replace("Bearer ", ""): accessToken;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_STORE_NAME, Context.MODE_PRIVATE);
        preferences.edit().putString(ACCESS_TOKEN_KEY, accessToken).apply();
    }
}
