/*
 * Renders tiles from a PDF page file on a small thread pool and stores results in a shared image
 * cache keyed by map and tile size. openSource checks that the file exists, sets starting, and
 * submits startPool, which builds the pool and opens the page renderer. handleTile waits on
 * starting, then queues renderTile. releaseResources closes the renderer and shuts the pool down
 * on a background task, and stopWorker drops queued renders. Shutdown, queue clearing and task
 * submission hold poolLock.
 */
package unnamed;

import android.graphics.Bitmap;
import android.os.Build;

import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class PdfTileLayer extends MapTileLoader implements TileIndexer {
    public static final ImageCache TILE_CACHE = ImageCache.getInstance();
    public ThreadPoolExecutor executor;
    public BitmapCache pdfCache;
    public final Object poolLock;
    public int threadCount;
    public volatile boolean starting;
    public int minLevel;

    public PdfTileLayer(MapSource mapSource) {
        super(mapSource);
        // A setting picks the renderer: an LRU-backed one when androidGeoPdf is on, a no-op one
        // otherwise.
        this.pdfCache = Aplicacion.instance.settings.androidGeoPdf ? new LruBitmapCache() : new NoopBitmapCache();
        this.poolLock = new Object();
        this.minLevel = this.mapSource.layers[0].zoom;
        // Worker count is the processor count on API 21 and above, else 1, clamped to 1..3; an
        // 8-core device gets 3.
        this.threadCount = (Build.VERSION.SDK_INT >= 21) ? Runtime.getRuntime().availableProcessors() : 1;
        if (this.threadCount < 1)
            this.threadCount = 1;
        if (this.threadCount > 3)
            this.threadCount = 3;
    }

    private void shutdownPool() {
        // wait until the pool has been created before closing it
        while (this.starting) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException interruptedException) {
            }
        }
        try {
            this.pdfCache.close();
            synchronized (this.poolLock) {
                this.executor.shutdown();
            }
        } catch (Exception exception) {
        }
    }

    private void renderTile(BitmapDecoder decoder) {
        // Zoom levels are counted from the first layer's zoom, so zoom 14 with minLevel 12 uses
        // layers[2].
        int level = decoder.zoom - this.minLevel;
        ImageCache cache = TILE_CACHE;
        StringBuilder sb = new StringBuilder();
        sb.append("pdf_v2_");
        sb.append(this.mapSource.getMapId());
        // The key joins a fixed prefix, the map id and the level's tile size; tileIndex clears
        // everything under that prefix.
        sb.append(this.mapSource.layers[level].tileSize);
        MapSource mapSource = this.mapSource;
        Bitmap bitmap = cache.loadBitmap(sb.toString(), decoder.x, decoder.y, decoder.zoom, mapSource.layers[0].tileSize);
        if (bitmap == null) {
            // px and py are the negated pixel offset of the tile's top-left corner within the page
            // at this level.
            int px = -decoder.x * (this.mapSource.layers[level]).tileSize;
            int py = -decoder.y * (this.mapSource.layers[level]).tileSize;
            int srcWidth = mapSource.layers[level].width;
            int srcHeight = mapSource.layers[level].height;
            // tiles at the right and bottom edges are clipped to the page size
            int cropWidth = -px + (this.mapSource.layers[level]).tileSize > srcWidth ? srcWidth + px : (this.mapSource.layers[level]).tileSize;
            int cropHeight = -py + (this.mapSource.layers[level]).tileSize > srcHeight ? srcHeight + py : (this.mapSource.layers[level]).tileSize;
            bitmap = this.pdfCache.renderRegion(px, py, srcWidth, srcHeight, cropWidth, cropHeight);
            if (bitmap != null)
                TILE_CACHE.storeBitmap("pdf_v2_" + this.mapSource.getMapId() + this.mapSource.layers[level].tileSize, decoder.x, decoder.y, decoder.zoom, bitmap);
        }
        if (bitmap != null)
            onTileLoaded(bitmap, decoder);
    }

    private void startPool() {
        try {
            // Errors are swallowed and starting is still cleared afterwards, so handleTile stops
            // waiting either way.
            this.executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(this.threadCount);
            this.pdfCache.open(Aplicacion.instance, this.mapSource.getPath());
        } catch (Exception exception) {
        }
        this.starting = false;
    }

    @Override
    public void releaseResources() {
        Runnable task = () -> this.shutdownPool();
        Aplicacion.instance.getExecutor().submit(task);
    }

    @Override
    public void stopWorker() {
        synchronized (this.poolLock) {
            // Only queued renders are removed; tasks already running still finish.
            if (this.executor != null && !this.executor.isShutdown()) {
                for (Runnable r : this.executor.getQueue())
                    this.executor.remove(r);
            }
        }
    }

    @Override
    public void handleTile(BitmapDecoder decoder) {
        while (this.starting) {
            try {
                Thread.sleep(200L);
            } catch (InterruptedException interruptedException) {
            }
        }
        synchronized (this.poolLock) {
            // Tiles requested after the pool is shut down are ignored.
            if (!this.executor.isShutdown()) {
                Runnable task = () -> this.renderTile(decoder);
                this.executor.execute(task);
            }
        }
    }

    @Override
    public void onOpened() {
        // Tells the renderer memory is low and drops one core thread, never going below one.
        this.pdfCache.onLowMemory();
        synchronized (this) {
            int threads = this.executor.getCorePoolSize();
            if (threads > 1)
                this.executor.setCorePoolSize(threads - 1);
        }
    }

    @Override
    public boolean openSource() {
        // Returns false without starting anything when the PDF path does not exist.
        if (new File(this.mapSource.getPath()).exists()) {
            this.starting = true;
            Runnable task = () -> this.startPool();
            Aplicacion.instance.getExecutor().submit(task);
            return true;
        }
        return false;
    }

    @Override
    public void loadTiles(ArrayList<BitmapDecoder> arrayList) {
    }

    @Override
    public void setListener(MapEvent hi) {
    }

    @Override
    public int tileIndex(long fileHandle, int x, int y, int zoom, int reserved) {
        // Clears cached PDF tiles for every map and returns 0 whatever the arguments.
        TILE_CACHE.removeByPrefix("pdf_v2_");
        return 0;
    }
}
