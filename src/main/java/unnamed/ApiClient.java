/*
 * Wraps one RequestHelper whose responses go to the Android Handler given at construction, and
 * sends form and multipart POSTs on new background threads. login and createMap build field maps
 * and hand them to postAsync or postMultipartAsync, which pass the fixed appName and appSecret, a
 * null argument and the maps to the helper. Calls return at once, so results come back only
 * through the handler. shutdown closes the shared helper, so no post should follow it.
 */
package unnamed;

import android.os.Handler;

import java.io.File;
import java.util.HashMap;

public class ApiClient {
    public final String appName = "YOUR_API_USER";
    public final String appSecret = "YOUR_API_SECRET";

    public final RequestHelper httpClient;

    public ApiClient(Handler handler) {
        this.httpClient = new RequestHelper(RequestHelper.responseHandler(handler));
    }

    /**
     * Each call starts its own thread, so concurrent posts share httpClient with no ordering
     * between them.
     */
    public final void postAsync(final String url, final HashMap<String, String> map) {
        new Thread() {
            @Override
            public void run() {
                getClient(ApiClient.this).postForm(url, appName,
                        appSecret, null,
                        map, "UTF-8");
            }
        }.start();
    }

    public final void postMultipartAsync(final String url, final HashMap<String, String> map, final HashMap<String, File> files) {
        new Thread() {
            @Override
            public void run() {
                getClient(ApiClient.this).postWithFiles(url, appName,
                        appSecret, null,
                        map, files);
            }
        }.start();
    }

    public void login(String email, String password) {
        HashMap<String, String> map = new HashMap<>();
        map.put("email", email);
        map.put("password", password);
        postAsync("https://www.ikimap.com/api/login", map);
    }

    public void createMap(String userToken__, String mapname__, String description__, String tags__, String privacity__, File file__) {
        HashMap<String, String> map = new HashMap<>();
        map.put("userToken", userToken__);
        map.put("mapname", mapname__);
        map.put("description", description__);
        // Appending an empty string turns a null tags value into the text "null" rather than a
        // null map entry.
        map.put("tags", tags__ + "");
        map.put("typeresource", "filegpx");
        map.put("privacity", privacity__);

        HashMap<String, File> files = new HashMap<>();
        files.put("file", file__);

        postMultipartAsync("https://www.ikimap.com/api/createmap", map, files);
    }

    /**
     * Static accessor that the anonymous threads use to reach the shared helper.
     */
    public static RequestHelper getClient(ApiClient client) {
        return client.httpClient;
    }

    public void shutdown() {
        httpClient.closeAll();
    }
}
