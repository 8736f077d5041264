package unnamed;

import android.location.Location;
import android.os.Handler;

import java.util.ArrayList;

/**
 * Asks the app's multitracking server for the positions of the followed friends; the replies go to
 * the handler (RequestHelper's "RESPONSE" string).
 */
public class MultitrackTracker {

    public final MultitrackingClient client;

    public MultitrackTracker(Handler responseHandler) {
        client = new MultitrackingClient(responseHandler);
    }

    /** The first request, before the user's own position is known. */
    public void start(String user, String password, ArrayList tracks, String lang) {
        client.requestPublic(user, password, tracks, false, 0, lang);
    }

    /** A request that also reports the user's own position. */
    public void request(String user, String password, ArrayList tracks, Location location, String lang) {
        client.requestWithLocation(user, password, tracks, location.getLatitude(), location.getLongitude(),
                location.getAltitude(), location.getTime(), false, 0, lang);
    }
}
