/*
 * Builds Runnables for slow map and cache jobs and holds the bodies they run: clearing or
 * resetting the tile image cache, compacting the cache database, rescanning the map database,
 * refreshing sources and showing the distance to the current route. Each factory that takes a
 * UiPoster wraps it in a WeakReference, so a pending task does not keep the poster reachable. When
 * a body finishes, it asks the poster, if it is still alive, to dismiss its dialog and then run
 * the follow-up. The clear and reset factories close the shared tile database on the calling
 * thread while building the task, so the database is already shut before the task body starts.
 */
package unnamed;

import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.actividades.MiSherlockFragmentActivity;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Tasks to be executed asynchronously.
 */
public class MapCacheTasks {

    // a runnable that clears the tile cache
    public static Runnable clearCacheTask(MiSherlockFragmentActivity.UiPoster poster,
                    final Runnable callback)
    {
        // The close happens now, when the task is built, not when the Runnable runs; a failure
        // here is dropped so the task is still returned.
        try {
            closeTileDatabase();
        } catch (Exception ex) {
            // ignored
        }

        WeakReference<MiSherlockFragmentActivity.UiPoster> posterRef =
                                new WeakReference<MiSherlockFragmentActivity.UiPoster>(poster);
        // If the poster has been collected by the time the body finishes, the callback is never
        // run.
        return () -> clearCacheAndNotify(posterRef, callback);
    }

    public static Runnable resetCacheTask(MiSherlockFragmentActivity.UiPoster poster,
                    final Runnable callback)
    {
        // Same early close as clearCacheTask; only the task body differs.
        try {
            closeTileDatabase();
        } catch (Exception ex) {
            // ignored
        }

        WeakReference<MiSherlockFragmentActivity.UiPoster> posterRef =
                new WeakReference<MiSherlockFragmentActivity.UiPoster>(poster);
        return () -> resetCacheAndNotify(posterRef, callback);
    }

    /** Closes the tile cache database whoever holds it open; the next use opens it again. */
    private static void closeTileDatabase() {
        DbTransaction t = DbTransaction.getInstance();
        // The singleton is locked while both db and users are reset, so the next holder starts
        // with a fresh connection and a zero count.
        synchronized (t) {
            if (t.db != null) t.db.close();
            t.db = null;
            t.users = 0;
        }
    }

    public static Runnable initMapDatabaseTask(MiSherlockFragmentActivity.UiPoster poster) {
        WeakReference<MiSherlockFragmentActivity.UiPoster> posterRef =
                new WeakReference<MiSherlockFragmentActivity.UiPoster>(poster);
        return () -> initMapDatabase(posterRef);
    }

    public static Runnable clearCachesTask() {
        return () -> clearCaches();
    }

    public static void launchActivity(MiSherlockFragmentActivity.UiPoster uiposter) {
        // The poster must be a MiSherlockFragmentActivity; any other UiPoster makes this cast
        // throw ClassCastException.
        PermissionHelper.checkPermissions((MiSherlockFragmentActivity) uiposter);
    }

    public static Runnable compactCacheTask(MiSherlockFragmentActivity.UiPoster poster) {
        WeakReference<MiSherlockFragmentActivity.UiPoster> posterRef =
                new WeakReference<MiSherlockFragmentActivity.UiPoster>(poster);
        return () -> compactCacheDatabase(posterRef);
    }

    public static void compactCacheDatabase(WeakReference<MiSherlockFragmentActivity.UiPoster> posterRef) {
        File cacheFile = new File(Aplicacion.instance.externalStoragePath +
                AppPaths.DATA_DIR + "OruxMapsCacheImages.db");
        // The preference is in MiB: the default 256 gives 256 * 1048576 = 268435456 bytes, which
        // compact() receives along with the file's current length.
        long maxCacheSize = PreferenceProfiles.getLongPref("cache_min", 256)*1048576L;

        if(cacheFile.exists()){
            DbTransaction transaction = DbTransaction.getInstance();
            try {
                // end() runs in finally, so the transaction is closed even when begin() or
                // compact() throws; a failure only produces a message.
                transaction.begin();
                transaction.compact(cacheFile.length(), maxCacheSize);
            } catch (Exception e) {
                Aplicacion.instance.showResourceMessage(R.string.err_compact, Toast.LENGTH_LONG);
            } finally {
                if(transaction!=null)
                    transaction.end();
            }
        }

        // This runs whether or not the file existed or compaction failed, and passes no follow-up.
        MiSherlockFragmentActivity.UiPoster poster = posterRef.get();
        if (poster != null)
            poster.dismissDialogAndRun(null);
    }

    public static void clearCaches() {
        // Sources are reinitialized before the image cache is trimmed.
        MapDataManager.getInstance().initSources();
        ImageCache.getInstance().trimCache();
    }

    public static Runnable showDistanceTask(double lat, double lon, double alt, double acc) {
        return () -> showDistance(lat, lon, alt, acc);
    }

    public static void showDistance(double lat, double lon, double alt, double acc) {
        Track route = RouteTracker.getInstance().getCurrentRoute();
        if (route != null) {
            // Only the first element of the result is shown; with a distanceFactor of 1, a value
            // of 1.2345 prints as 1.23 followed by the unit label. Without a current route, no
            // message appears.
            double[] computedDistances = route.computeDistances(lat, lon, alt, acc, false);
            Aplicacion.instance.showMessage(String.format("%s: %.2f %s",
                    Aplicacion.instance.getString(R.string.dist),
                    computedDistances[0] * Aplicacion.instance.settings.distanceFactor,
                    Aplicacion.instance.settings.distanceUnitLabel), Toast.LENGTH_LONG);
        }
    }

    public static void clearCacheAndNotify(WeakReference<MiSherlockFragmentActivity.UiPoster> posterRef,
                    Runnable callback) {
        ImageCache.getInstance().removeByPrefix(null);

        MiSherlockFragmentActivity.UiPoster uiPoster = posterRef.get();
        if (uiPoster != null)
            uiPoster.dismissDialogAndRun(callback);
    }

    public static void resetCacheAndNotify(WeakReference<MiSherlockFragmentActivity.UiPoster> posterRef,
                                            Runnable callback) {
        // The configuration is reloaded before the cached images are removed.
        Aplicacion.instance.reloadConfig(true);
        ImageCache.getInstance().removeByPrefix(null);

        MiSherlockFragmentActivity.UiPoster uiPoster = posterRef.get();
        if (uiPoster != null)
            uiPoster.dismissDialogAndRun(callback);
    }

    public static void initMapDatabase(WeakReference<MiSherlockFragmentActivity.UiPoster> posterRef) {
        try {
            FileUtils.init();
            MapRepository.ScanResult2 result = new MapRepository.ScanResult2();
            Aplicacion.instance.storageManager.reload();
            Aplicacion.instance.mapManager.initialize(true, result);
            // Missing datums or failed paths do not abort the scan; the user gets two messages and
            // the code carries on.
            if (result.missingDatums.size() > 0 || result.failedPaths.size() > 0) {
                Aplicacion.instance.showResourceMessage(R.string.error_maps, Toast.LENGTH_LONG);
                Aplicacion.instance.showResourceMessage(R.string.error_maps2, Toast.LENGTH_LONG);
            }
        } catch (Exception e) {
            Aplicacion.instance.showResourceMessage(R.string.err_mapdbinit, Toast.LENGTH_LONG);
        }

        MiSherlockFragmentActivity.UiPoster poster = posterRef.get();
        if (poster != null) {
            // The dialog is dismissed in every outcome, even after an exception, and only then
            // does launchActivity run the permission check.
            poster.dismissDialogAndRun(() -> launchActivity(poster));
        }
    }
}
