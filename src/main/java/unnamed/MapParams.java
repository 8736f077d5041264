/*
 * Holds an online map's download settings beside MapSource's own fields. The static onlineMode
 * switch is shared by every instance. copyInto carries all these fields over only when the target
 * is also a MapParams.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An online map: its tile URL, request headers and query parameters, credentials and download
 * limits. Online mode (downloading new tiles) is one switch for all online maps.
 */
public class MapParams extends MapSource {
    /**
     * volatile, so a change made on one thread is seen by others calling isOnlineMode without
     * locking.
     */
    public static volatile boolean onlineMode = true;

    public String url;
    public TileUrlFactory.TileUrl urlProvider;
    public List<Map.Entry<String, String>> headers = new ArrayList<>();
    public List<Map.Entry<String, String>> queryParams = new ArrayList<>();
    public String[] credentials;
    public boolean cacheable = true;
    public boolean downloadable = true;
    public int maxThreads;
    public int maxTiles;

    public static boolean isOnlineMode() {
        return onlineMode;
    }

    public static void setOnlineMode(boolean online) {
        onlineMode = online;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public TileUrlFactory.TileUrl getTileUrl() {
        return urlProvider;
    }

    public void setUrlProvider(TileUrlFactory.TileUrl urlProvider) {
        this.urlProvider = urlProvider;
    }

    public List<Map.Entry<String, String>> getHeaders() {
        return headers;
    }

    public void setHttpParams(ArrayList<Map.Entry<String, String>> headers) {
        // The list itself is stored, not copied, so later changes by the caller show in this map.
        this.headers = headers;
    }

    public List<Map.Entry<String, String>> getQueryParams() {
        return queryParams;
    }

    public void setUrlParams(ArrayList<Map.Entry<String, String>> params) {
        this.queryParams = params;
    }

    /** {user, password}, or null. */
    public String[] getCredentials() {
        return credentials;
    }

    public void setCredentials(String user, String password) {
        // A null user clears the credentials even when a password is given; otherwise the pair is
        // stored, with the password possibly null.
        credentials = user == null ? null : new String[]{user, password};
    }

    public boolean isDownloadEnabled() {
        return downloadable;
    }

    public void setDownloadable(boolean downloadable) {
        this.downloadable = downloadable;
    }

    /** Whether an area of this map can be downloaded (again) with the map creator. */
    public boolean canResume() {
        // Answers from the same downloadable flag as isDownloadEnabled, so setDownloadable changes
        // both.
        return downloadable;
    }

    public void setCacheable(boolean cacheable) {
        this.cacheable = cacheable;
    }

    public int getThreadCount() {
        return maxThreads;
    }

    public void setMaxThreads(int maxThreads) {
        this.maxThreads = maxThreads;
    }

    /** Tiles a day that may be downloaded from this map; 0 for no limit. */
    public int getMaxTiles() {
        return maxTiles;
    }

    public void setMaxTilesDay(int maxTiles) {
        this.maxTiles = maxTiles;
    }

    @Override
    public void copyInto(MapSource ret) {
        // MapSource's fields are copied first; a target that is not a MapParams gets only those.
        super.copyInto(ret);
        if (ret instanceof MapParams) {
            MapParams p = (MapParams) ret;
            p.url = url;
            p.urlProvider = urlProvider;
            // headers, queryParams and credentials are shared by reference, so the copy and this
            // map see each other's changes to those lists and that array.
            p.headers = headers;
            p.queryParams = queryParams;
            p.credentials = credentials;
            p.cacheable = cacheable;
            p.downloadable = downloadable;
            p.maxThreads = maxThreads;
            p.maxTiles = maxTiles;
        }
    }
}
