package unnamed;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Renders map tiles from a map database on a small worker pool, serving bitmaps from tileCache
 * first and keeping the render theme, disk job cache and renderer built by loadMap.
 */
public class MapTileLayer extends MapTileLoader implements AssetOpener, Metadata {
    public static final ImageCache tileCache = ImageCache.getInstance();
    public static DecodeOptions mapContext;
    public EntryGroup style;
    public String styleName;
    public final LinkedList<BitmapDecoder> pendingJobs = new LinkedList<>();
    public final NotificationListener eventListener;
    public int threadCount;
    public int tileSize;
    public ThreadPoolExecutor executor;
    public boolean initializing;
    public ThemeFuture tileLoader;
    public TileCache jobCache;
    public MapConfig renderContext;
    public MapDatabase mapDatabase;
    public TileRenderer renderer;
    public boolean cacheReady;
    public final Object lock = new Object();
    public final Runnable workerTask;
    static {
        DecodeOptions.init(Aplicacion.instance);
        mapContext = DecodeOptions.instance;
    }
    public MapTileLayer(MapSource mapSource) {
        super(mapSource);
        workerTask = this::processJobs;
        eventListener = n -> onMapEvent(n);
        // Base shading is turned off when the renderer's own hillshading is on, since loadMap then
        // passes a shading tile source to the renderer.
        shadingEnabled = shadingEnabled && !Aplicacion.instance.settings.reliefMapMapsforge;
        threadCount = Build.VERSION.SDK_INT >= 21 && !Aplicacion.instance.settings.mapsforgeSingleThread
                ? Runtime.getRuntime().availableProcessors()
                : 1;
        // Clamps the worker count to 1..3; for example, eight cores still give three threads.
        if (threadCount < 1) threadCount = 1;
        if (threadCount > 3) threadCount = 3;
        tileSize = mapSource.layers[0].tileSize;
    }
    /**
     * Runs on the app executor, not this layer's pool. It first waits until loadMap has finished,
     * so it never closes objects that are still being built. A finished theme is destroyed; an
     * unfinished one is cancelled.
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
     * Rebuilds the layer when the init notifier fires, but only while it is running; failures are
     * swallowed.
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
     * Runs on the pool from openSource. If the theme file is missing or fails to load, it falls
     * back to the bundled default theme with an empty styleName. The map language is read per map
     * ID, falling back to the global setting.
     */
    private void loadMap() {
        try {
            SharedPreferences prefs = PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile);
            String path = prefs.getString("mapstyle", null);
            String suffix = prefs.getString(mapSource.getMapId() + "_mf_lg", Aplicacion.instance.settings.mapsforgeLocale);
            synchronized (this) {
                File f;
                DataSource2 renderTheme;
                if (path != null && (f = new File(path)).exists()) {
                    try {
                        styleName = f.getName();
                        renderTheme = new ThemeFile(f, this);
                    } catch (Exception e) {
                        styleName = "";
                        renderTheme = defaultTheme();
                    }
                } else {
                    styleName = "";
                    renderTheme = defaultTheme();
                }
                renderContext = new MapConfig();
                renderContext.setTileSize(tileSize);
                File dir = new File(Aplicacion.instance.externalStoragePath, AppPaths.CACHE_PREFIX + ".mf_cache");
                // Disk job cache holding 256 entries in the app cache folder.
                jobCache = new FileTileCache(256, dir, mapContext);
                tileLoader = new ThemeFuture(mapContext, renderTheme, renderContext);
                // runs the theme task synchronously on the current thread
                new Thread(tileLoader).run();
                try {
                    File dbFile = new File(mapSource.getPath());
                    // If the map file is absent, mapDatabase and renderer stay null. Rendering
                    // then fails and each job ends in ERROR.
                    if (dbFile.exists()) {
                        mapDatabase = new MapDatabase(dbFile, suffix);
                        TileProvider2 src = null;
                        if (Aplicacion.instance.settings.reliefMapMapsforge) {
                            DefaultShadingAlgorithm wrapper = new DefaultShadingAlgorithm();
                            src = createTileSource(wrapper);
                        }
                        renderer = new TileRenderer(mapDatabase, mapContext, jobCache, null, true, false, src);
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
        // Outside both try blocks, so handleTile and shutdownResources stop waiting even when
        // loading failed.
        initializing = false;
    }
    public final TileProvider2 createTileSource(ShadingAlgorithm handler) {
        ShadingTileSource provider = new ShadingTileSource(new DemFolder(new File(Aplicacion.instance.settings.dirDem)), handler, DecodeOptions.instance);
        provider.setCacheSize(8);
        provider.setNeighborCacheSize(8);
        provider.setInterpolationOverlap(true);
        return new TileProvider2(provider);
    }
    /**
     * Worker loop that drains pendingJobs until it is empty. The lock is held only while taking a
     * job, so up to threadCount workers render at once.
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
                // Cache lookups are skipped until one tile has rendered successfully.
                tile = cacheReady
                        ? tileCache.loadBitmap("mf05_v4_" + mapSource.getMapId() + tileSize,
                        job.tileX, job.tileY, job.zoom, mapSource.layers[0].tileSize)
                        : null;
                if (tile == null) {
                    try {
                        GridInfo info = new GridInfo(job.tileX, job.tileY, (byte) job.zoom, tileSize);
                        RenderJob mapJob = new RenderJob(
                                info,
                                mapDatabase,
                                tileLoader,
                                renderContext,
                                Aplicacion.instance.settings.mapsforgeScale,
                                mapSource.getProvider() != null && mapSource.getProvider().getSources().get(0) != mapSource,
                                false);
                        RenderedTile result = renderer.executeJob(mapJob);
                        jobCache.put(mapJob, result);
                        tile = DecodeOptions.toBitmap(result);
                        cacheReady = true;
                    } catch (Exception e) {
                        Log.e("oruxmaps-->", "error executeJob");
                    }
                    if (tile == null) {
                        job.state = BitmapDecoder.TileRequestState.ERROR;
                        // Failed tiles are reported back only when a provider exists.
                        if (mapSource.getProvider() != null) {
                            notifyTileReady(job);
                        }
                        continue;
                    }
                    tileCache.storeBitmap("mf05_v4_" + mapSource.getMapId() + tileSize,
                            job.tileX, job.tileY, job.zoom, tile);
                    // Freshly rendered tiles are delivered only while running; cache hits below
                    // are delivered either way.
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
    public String[] getMapFileNames() {
        if (mapDatabase != null) {
            try {
                return mapDatabase.getFileNames();
            } catch (Exception e) {
            }
        }
        return null;
    }
    @Override
    public Set<String> getEnabledLayers(EntryGroup group) {
        style = group;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Aplicacion.instance);
        String defaultStyle = style.getLabel();
        String selected = prefs.getString(styleName + style.getTitle(), defaultStyle);
        ConfigItem styleEntry = style.getEntry(selected);
        if (styleEntry == null) {
            try {
                selected = style.getLabel();
                styleEntry = style.getEntry(selected);
            } catch (Exception e) {
            }
            if (styleEntry == null) {
                Log.w("oruxmaps->", "Invalid style " + selected);
                return null;
            }
        }
        Set<String> categories = styleEntry.getCategories();
        for (ConfigItem overlay : styleEntry.getOverlays()) {
            if (prefs.getBoolean(overlay.getKey(), overlay.isDefaultEnabled())) {
                categories.addAll(overlay.getCategories());
            }
        }
        return categories;
    }
    @Override
    public void releaseResources() {
        Aplicacion.instance.initNotifier.unregister(TypeVisitorNode.TYPE, eventListener);
        synchronized (lock) {
            executor.shutdown();
        }
        Aplicacion.instance.getExecutor().submit(this::shutdownResources);
    }
    @Override
    public void stopWorker() {
        // Drops queued jobs only; jobs already taken by a worker still finish.
        synchronized (lock) {
            pendingJobs.clear();
        }
    }
    @Override
    public void handleTile(BitmapDecoder job) {
        if (!running) {
            job.state = BitmapDecoder.TileRequestState.ERROR;
            return;
        }
        Bitmap tile = cacheReady
                ? tileCache.loadBitmap("mf05_v4_" + mapSource.getMapId() + tileSize,
                job.tileX, job.tileY, job.zoom, mapSource.layers[0].tileSize)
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
                if (!executor.isShutdown() && executor.getActiveCount() < threadCount) {
                    executor.execute(workerTask);
                }
            }
        } else {
            onTileLoaded(tile, job);
        }
    }
    @Override
    public void loadTiles(ArrayList<BitmapDecoder> jobs) {
        throw new RuntimeException("Not supported");
    }
    @Override
    public boolean openSource() {
        // initializing is set before loadMap is queued so that handleTile waits for it. loadMap
        // itself takes one pool thread.
        executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(threadCount);
        initializing = true;
        Aplicacion.instance.initNotifier.register(TypeVisitorNode.TYPE, eventListener);
        executor.execute(this::loadMap);
        return true;
    }
    public final DataSource2 defaultTheme() {
        return MapTileLayer.RenderThemeType.DEFAULT;
    }
    @Override
    public void setListener(MapEvent job) {
        throw new RuntimeException("Not supported");
    }
    @Override
    public int tileIndex(long key, int x, int y, int z, int flags) {
        tileCache.removeByPrefix("mf05_v4_");
        return 0;
    }
    public EntryGroup getStyle() {
        return style;
    }
    /**
     * Render themes bundled as classpath resources. Both report "/assets/" as their name.
     */
    public enum RenderThemeType implements DataSource2 {
        DEFAULT("/assets/mapsforge/default.xml"),
        OSMARENDER("/assets/mapsforge/osmarender.xml");
        public final String path;
        RenderThemeType(String path) {
            this.path = path;
        }
        @Override
        public InputStream openStream() {
            return RenderThemeType.class.getResourceAsStream(path);
        }
        @Override
        public String getName() {
            return "/assets/";
        }
        public static RenderThemeType[] getAllThemes() {
            return new RenderThemeType[]{DEFAULT, OSMARENDER};
        }
        @Override
        public AssetOpener getIndex() {
            return null;
        }
        @Override
        public ResourceLoader getMeta() {
            return null;
        }
    }
}
