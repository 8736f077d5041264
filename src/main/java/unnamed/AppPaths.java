package unnamed;

/**
 * The app's folders, relative to the external storage root (each starts and ends with "/"). The
 * profile settings (dir_* keys) default to these; the user may move them.
 */
public final class AppPaths {

    private AppPaths() {
    }

    /** The app's own folder. */
    public static final String APP_DIR = "/mapsapp/";
    /** Track and route files. */
    public static final String routesDir = APP_DIR + "tracklogs/";
    /** Offline maps and their calibration files. */
    public static final String calibrationDir = APP_DIR + "mapfiles/";
    public static final String overlaysDir = APP_DIR + "overlays/";
    /** Elevation (DEM) files. */
    public static final String demDir = APP_DIR + "dem/";
    /** Map rendering themes. */
    public static final String stylesDir = APP_DIR + "mapstyles/";
    /** Waypoint photos. */
    public static final String photosDir = APP_DIR + "photos/";
    public static final String cursorDir = APP_DIR + "cursors/";
    public static final String customWptsDir = APP_DIR + "customwpts/";
    /** Geocache files. */
    public static final String cachesDir = APP_DIR + "geocaches/";
    /** Settings backups (a sub-folder per kind follows). */
    public static final String configDir = APP_DIR + "config/";
    /** Databases (tracks, tile cache). */
    public static final String DATA_DIR = APP_DIR + "data/";
    public static final String imageCacheDir = APP_DIR + "cache/images/";
    public static final String kmzCacheDir = APP_DIR + "cache/kmz/";
    /** Prefix of the app's hidden cache folders. */
    public static final String CACHE_PREFIX = APP_DIR;
    /** KML exports. */
    public static final String KML_DIR = APP_DIR + "kml/";
    /** Export folder under the app's internal storage root. */
    public static final String STORAGE_SUBDIR = "/export/";
    /** The folder of the user's online map sources (onlinemapsources.xml, wms_services.xml). */
    public static final String MAP_SOURCES_FILE = APP_DIR + "mapfiles/";

    /** The folders ensureFolders creates. */
    public static final String[] FOLDERS = {routesDir, calibrationDir, overlaysDir, demDir, stylesDir, photosDir,
            cursorDir, customWptsDir, cachesDir, configDir, DATA_DIR, KML_DIR};
}
