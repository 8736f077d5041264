/*
 * Renders map tiles from a mapsforge map file on a small thread pool, keeping results in a shared
 * image cache and a file tile cache. openSource creates the pool and queues loadMap, which builds
 * the theme, display model, caches, map file and renderer while initializing is true. handleTile
 * returns cached bitmaps at once; otherwise it waits for initialization, queues the job in
 * pendingJobs under lock and starts processJobs to drain the queue. releaseResources shuts the
 * pool and schedules shutdownResources, which waits for initialization before destroying what
 * loadMap built. A TypeVisitorNode event reopens the source while running.
 */
package unnamed;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.obdera.oruxmaps.Aplicacion;

import org.mapsforge.core.graphics.TileBitmap;
import org.mapsforge.core.model.Tile;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.cache.FileSystemTileCache;
import org.mapsforge.map.layer.hills.DemFolderFS;
import org.mapsforge.map.layer.hills.HillsRenderConfig;
import org.mapsforge.map.layer.hills.MemoryCachingHgtReaderTileSource;
import org.mapsforge.map.layer.hills.ShadingAlgorithm;
import org.mapsforge.map.layer.hills.SimpleShadingAlgorithm;
import org.mapsforge.map.layer.renderer.DatabaseRenderer;
import org.mapsforge.map.layer.renderer.RendererJob;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.ExternalRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderThemeMenuCallback;
import org.mapsforge.map.rendertheme.XmlRenderThemeStyleLayer;
import org.mapsforge.map.rendertheme.XmlRenderThemeStyleMenu;
import org.mapsforge.map.rendertheme.InternalRenderTheme;
import org.mapsforge.map.rendertheme.rule.RenderThemeFuture;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class MapTileLayer extends MapTileLoader implements XmlRenderThemeMenuCallback {
    /**
     * Shared bitmap cache; this layer's keys are "mf05_v4_" plus the map id plus the tile size.
     */
    public static final ImageCache tileCache = ImageCache.getInstance();
    public static AndroidGraphicFactory mapContext;
    public XmlRenderThemeStyleMenu style;
    public String styleName;
    /**
     * FIFO of jobs waiting to render; every read and write happens inside synchronized(lock).
     */
    public final LinkedList<BitmapDecoder> pendingJobs = new LinkedList<>();
    public final Visitor3 eventListener;
    public int threadCount;
    public int tileSize;
    public ThreadPoolExecutor executor;
    /**
     * Volatile so threads polling it in handleTile and shutdownResources see loadMap clear it.
     */
    public volatile boolean initializing;
    public RenderThemeFuture tileLoader;
    public org.mapsforge.map.layer.cache.TileCache jobCache;
    public DisplayModel renderContext;
    public MapFile mapDatabase;
    public DatabaseRenderer renderer;
    /**
     * Stays false until the first successful render, so tileCache lookups are skipped until then.
     */
    public boolean cacheReady;
    public final Object lock = new Object();
    /**
     * One shared Runnable; several pool threads may run it at once, each taking different jobs
     * from pendingJobs.
     */
    public final Runnable workerTask;
    static {
        AndroidGraphicFactory.createInstance(Aplicacion.instance);
        mapContext = AndroidGraphicFactory.INSTANCE;
    }
    public MapTileLayer(MapSource mapSource) {
        super(mapSource);
        workerTask = this::processJobs;
        eventListener = n -> onMapEvent(n);
        // The inherited shadingEnabled is turned off whenever reliefMapMapsforge is set; loadMap
        // then sets up hill shading in the renderer.
        shadingEnabled = shadingEnabled && !Aplicacion.instance.settings.reliefMapMapsforge;
        // Uses the processor count on API 21 and later unless single-threaded mode is set, clamped
        // to 1..3; for example 8 cores give 3 threads.
        threadCount = Build.VERSION.SDK_INT >= 21 && !Aplicacion.instance.settings.mapsforgeSingleThread
                ? Runtime.getRuntime().availableProcessors()
                : 1;
        if (threadCount < 1) threadCount = 1;
        if (threadCount > 3) threadCount = 3;
        tileSize = mapSource.layers[0].tileSize;
    }
    /**
     * Polls every 100 ms until loadMap has finished, then releases under the same monitor loadMap
     * builds under, so nothing is destroyed while being created; all exceptions are ignored.
     */
    private void shutdownResources() {
        try {
            while (initializing) {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                }
            }
            synchronized (this) {
                jobCache.destroy();
                if (mapDatabase != null) {
                    mapDatabase.close();
                }
                if (tileLoader != null) {
                    // A finished theme is destroyed; one still being parsed is cancelled instead.
                    if (tileLoader.isDone()) {
                        try {
                            tileLoader.get().destroy();
                        } catch (Exception e) {
                        }
                    } else {
                        tileLoader.cancel(true);
                    }
                }
            }
        } catch (Exception e) {
        }
    }
    /**
     * Reopens the source with close then open, only while running; failures are ignored.
     */
    private void onMapEvent(TypeVisitorNode n) {
        if (running) {
            try {
                close();
                open();
            } catch (Exception e) {
            }
        }
    }
    /**
     * Runs on a pool thread. The style path comes from the current profile's "mapstyle" preference
     * and the map language from the key map id plus "_mf_lg", defaulting to the app's mapsforge
     * locale.
     */
    private void loadMap() {
        try {
            SharedPreferences prefs = PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile);
            String path = prefs.getString("mapstyle", null);
            String suffix = prefs.getString(mapSource.getMapId() + "_mf_lg", Aplicacion.instance.settings.mapsforgeLocale);
            synchronized (this) {
                File f;
                XmlRenderTheme renderTheme;
                if (path != null && (f = new File(path)).exists()) {
                    try {
                        // styleName is set before the theme is built because getCategories
                        // prefixes its preference keys with it; it becomes "" whenever the
                        // built-in default theme is used.
                        styleName = f.getName();
                        renderTheme = new ExternalRenderTheme(f, this);
                    } catch (Exception e) {
                        styleName = "";
                        renderTheme = defaultTheme();
                    }
                } else {
                    styleName = "";
                    renderTheme = defaultTheme();
                }
                renderContext = new DisplayModel();
                renderContext.setFixedTileSize(tileSize);
                File dir = new File(Aplicacion.instance.externalStoragePath, AppPaths.CACHE_PREFIX + ".mf_cache");
                // File-backed tile cache of capacity 256 under the app's external cache folder.
                jobCache = new FileSystemTileCache(256, dir, mapContext);
                // The theme is parsed here, before the renderer exists, so it is complete by the
                // time any job renders.
                tileLoader = new RenderThemeFuture(mapContext, renderTheme, renderContext);
                // runs the theme task synchronously on the current thread
                new Thread(tileLoader).run();
                try {
                    File dbFile = new File(mapSource.getPath());
                    // If the map file is missing, renderer stays null, and each later render fails
                    // inside processJobs and marks its job ERROR.
                    if (dbFile.exists()) {
                        mapDatabase = new MapFile(dbFile, suffix);
                        // Without relief, the renderer gets a null hill config.
                        HillsRenderConfig src = null;
                        if (Aplicacion.instance.settings.reliefMapMapsforge) {
                            SimpleShadingAlgorithm wrapper = new SimpleShadingAlgorithm();
                            src = createTileSource(wrapper);
                        }
                        renderer = new DatabaseRenderer(mapDatabase, mapContext, jobCache, null, true, false, src);
                    }
                } catch (Exception e) {
                    Log.e("oruxmaps-->", "error loading map file", e);
                }
            }
        } catch (Exception e) {
        }
        // Cleared even after a failure, so threads waiting in handleTile and shutdownResources are
        // always released.
        initializing = false;
    }
    /**
     * Reads elevation data from the DEM folder in settings, keeping 8 main and 8 neighbour tiles
     * in memory with interpolation overlap on.
     */
    public final HillsRenderConfig createTileSource(ShadingAlgorithm handler) {
        MemoryCachingHgtReaderTileSource provider = new MemoryCachingHgtReaderTileSource(new DemFolderFS(new File(Aplicacion.instance.settings.dirDem)), handler, AndroidGraphicFactory.INSTANCE);
        provider.setMainCacheSize(8);
        provider.setNeighborCacheSize(8);
        provider.setEnableInterpolationOverlap(true);
        return new HillsRenderConfig(provider);
    }
    /**
     * Takes one job at a time under lock and returns when the queue is empty; the render runs
     * outside the lock so other workers can take jobs meanwhile.
     */
    public final void processJobs() {
        BitmapDecoder job;
        while (true) {
            synchronized (lock) {
                job = pendingJobs.isEmpty() ? null : pendingJobs.removeFirst();
            }
            if (job == null) return;
            job.state = BitmapDecoder.TileRequestState.DOWNLOADING;
            Bitmap tile;
            try {
                // The cache is checked again because a tile may have been stored after handleTile
                // queued this job.
                tile = cacheReady
                        ? tileCache.loadBitmap("mf05_v4_" + mapSource.getMapId() + tileSize,
                        job.x, job.y, job.zoom, mapSource.layers[0].tileSize)
                        : null;
                if (tile == null) {
                    try {
                        Tile info = new Tile(job.x, job.y, (byte) job.zoom, tileSize);
                        RendererJob mapJob = new RendererJob(
                                info,
                                mapDatabase,
                                tileLoader,
                                renderContext,
                                Aplicacion.instance.settings.mapsforgeTextScale,
                                mapSource.getProvider() != null && mapSource.getProvider().getLayers().get(0) != mapSource,
                                false);
                        TileBitmap result = renderer.executeJob(mapJob);
                        jobCache.put(mapJob, result);
                        tile = AndroidGraphicFactory.getBitmap(result);
                        // After the first success, later lookups go to tileCache first.
                        cacheReady = true;
                    } catch (Exception e) {
                        Log.e("oruxmaps-->", "error executeJob");
                    }
                    // A failed render marks the job ERROR, notifies only when a provider exists,
                    // and goes on to the next job.
                    if (tile == null) {
                        job.state = BitmapDecoder.TileRequestState.ERROR;
                        if (mapSource.getProvider() != null) {
                            notifyTileReady(job);
                        }
                        continue;
                    }
                    // The bitmap is cached even if the layer has stopped, but it is delivered only
                    // while running.
                    tileCache.storeBitmap("mf05_v4_" + mapSource.getMapId() + tileSize,
                            job.x, job.y, job.zoom, tile);
                    if (running) {
                        onTileLoaded(tile, job);
                    }
                    continue;
                }
                onTileLoaded(tile, job);
            } catch (Throwable th) {
                job.state = BitmapDecoder.TileRequestState.ERROR;
                String msg = th.getMessage();
                Log.d("oruxmaps-->", msg != null ? msg : "");
            }
        }
    }
    /**
     * Returns null when no map file was opened.
     */
    public String[] getMapFileNames() {
        if (mapDatabase != null) {
            try {
                // The mapsforge reader reads one map file.
                return new String[]{new File(mapSource.getPath()).getName()};
            } catch (Exception e) {
            }
        }
        return null;
    }
    /**
     * Theme menu callback. The chosen layer comes from the preference styleName plus menu id,
     * falling back to the menu default; null is returned if neither names a layer.
     */
    @Override
    public Set<String> getCategories(XmlRenderThemeStyleMenu group) {
        style = group;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Aplicacion.instance);
        String defaultStyle = style.getDefaultValue();
        String selected = prefs.getString(styleName + style.getId(), defaultStyle);
        XmlRenderThemeStyleLayer styleEntry = style.getLayer(selected);
        if (styleEntry == null) {
            try {
                selected = style.getDefaultValue();
                styleEntry = style.getLayer(selected);
            } catch (Exception e) {
            }
            if (styleEntry == null) {
                Log.w("oruxmaps->", "Invalid style " + selected);
                return null;
            }
        }
        Set<String> categories = styleEntry.getCategories();
        // Each overlay adds its categories when its preference, keyed by overlay id and defaulting
        // to isEnabled, is true.
        for (XmlRenderThemeStyleLayer overlay : styleEntry.getOverlays()) {
            if (prefs.getBoolean(overlay.getId(), overlay.isEnabled())) {
                categories.addAll(overlay.getCategories());
            }
        }
        return categories;
    }
    @Override
    public void releaseResources() {
        Aplicacion.instance.initNotifier.unregister(TypeVisitorNode.TYPE, eventListener);
        // Shutdown happens under lock, where handleTile checks isShutdown, so no worker is
        // submitted after it.
        synchronized (lock) {
            executor.shutdown();
        }
        // Cleanup runs on the app executor because shutdownResources may block while loadMap
        // finishes.
        Aplicacion.instance.getExecutor().submit(this::shutdownResources);
    }
    @Override
    public void stopWorker() {
        // Only queued jobs are dropped; jobs a worker has already taken still complete.
        synchronized (lock) {
            pendingJobs.clear();
        }
    }
    /**
     * Jobs arriving while stopped are marked ERROR. On a cache miss the caller blocks, polling
     * every 150 ms, until loadMap is done.
     */
    @Override
    public void handleTile(BitmapDecoder job) {
        if (!running) {
            job.state = BitmapDecoder.TileRequestState.ERROR;
            return;
        }
        Bitmap tile = cacheReady
                ? tileCache.loadBitmap("mf05_v4_" + mapSource.getMapId() + tileSize,
                job.x, job.y, job.zoom, mapSource.layers[0].tileSize)
                : null;
        if (tile == null) {
            while (initializing) {
                try {
                    Thread.sleep(150L);
                } catch (InterruptedException e) {
                }
            }
            synchronized (lock) {
                pendingJobs.addLast(job);
                // A worker is submitted only when none is waiting in the executor queue, because a
                // waiting worker will drain this job too; running workers are not in that queue,
                // so up to threadCount can run in parallel.
                if (!executor.isShutdown() && executor.getQueue().isEmpty()) {
                    executor.execute(workerTask);
                }
            }
        } else {
            onTileLoaded(tile, job);
        }
    }
    @Override
    public void loadTiles(ArrayList<BitmapDecoder> jobs) {
        // Batches are not supported; tiles come one at a time through handleTile.
        throw new RuntimeException("Not supported");
    }
    @Override
    public boolean openSource() {
        // A new pool is made on each open because releaseResources shuts down the old one.
        executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(threadCount);
        // Set before loadMap is queued so handleTile and shutdownResources wait for it.
        initializing = true;
        Aplicacion.instance.initNotifier.register(TypeVisitorNode.TYPE, eventListener);
        executor.execute(this::loadMap);
        return true;
    }
    public final XmlRenderTheme defaultTheme() {
        return InternalRenderTheme.DEFAULT;
    }
    @Override
    public void setListener(MapEvent job) {
        throw new RuntimeException("Not supported");
    }
    /**
     * Ignores its arguments, removes every "mf05_v4_" entry from the shared cache, whatever map it
     * came from, and returns 0.
     */
    public int tileIndex(long key, int x, int y, int z, int flags) {
        tileCache.removeByPrefix("mf05_v4_");
        return 0;
    }
    /**
     * The last menu passed to getCategories, or null until the theme calls it.
     */
    public XmlRenderThemeStyleMenu getStyle() {
        return style;
    }
}
