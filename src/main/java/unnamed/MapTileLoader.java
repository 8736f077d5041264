/*
 * Loads map tiles for a map source on a dedicated worker thread and keeps requested tiles in a
 * linked-list cache capped at zoomLevel entries. requestTiles reuses cached tiles or creates new
 * ones, attaching a lower-zoom fallback when enabled, then posts the batch to the worker, which
 * calls the subclass's handleTile for each tile not yet downloaded. onTileLoaded stores a bitmap
 * into a tile, optionally multiplying an elevation overlay onto it, sets the tile state and
 * notifies the callback handler. open must succeed before requests are accepted. cancelRequests
 * advances a generation counter so running batches stop, and close tears everything down.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.obdera.oruxmaps.Aplicacion;

public abstract class MapTileLoader implements TileProvider {

    /**
     * Set only by a successful open and cleared by close; requests and cancellations are ignored
     * while it is false.
     */
    public boolean running = false;
    /**
     * Fixed at construction from the source's projection support; gates the overlay shading in
     * onTileLoaded.
     */
    public boolean shadingEnabled;

    public final MapSource mapSource;
    public OverlayLoader overlayLoader;
    /**
     * The latest batch message sent to the worker; a non-null value tells cancelRequests that a
     * batch may still be running.
     */
    public Message pendingMessage;
    // Batch generation; a running batch stops once its arg2 no longer matches.
    private volatile int batchGeneration;
    public boolean enabled = true;
    public HandlerThread workerThread;
    public Handler workerHandler;
    public Handler callbackHandler;
    /**
     * Also the cache capacity: trim keeps at most this many tiles, and requestTiles caches tiles
     * only when it is positive.
     */
    public int zoomLevel;

    /**
     * Time of the last memory-pressure refresh, used to keep refreshes at least 2 seconds apart.
     */
    public long lastRequestTime;

    public final TileCache cache = new TileCache();

    public abstract void handleTile(BitmapDecoder tile);
    public abstract void stopWorker();
    public abstract boolean openSource();
    public abstract void releaseResources();

    public MapTileLoader(MapSource mapSource) {
        this.mapSource = mapSource;
        this.shadingEnabled = mapSource.isProjectionSupported();

    }

    // Refreshes the map after a pause caused by high memory usage
    private void retryLoad(long currentTimeMillis) {
        // Runs on the UI thread. It records the time again, recycles decoder bitmaps through
        // BitmapDecoder.recycleAll and posts a MapInfoEvent on the app's init notifier.
        lastRequestTime = currentTimeMillis;
        onOpened();
        BitmapDecoder.recycleAll();
        Aplicacion.instance.initNotifier.post(new MapInfoEvent());
    }

    public void onOpened() {

    }

    public void onTileLoaded(Bitmap bitmap, BitmapDecoder tile) {
        AppSettings settings = Aplicacion.instance.settings;
        // Raw mode applies only to tiles without an owner; subtiles that have an owner take the
        // shading path.
        if (settings.preferRawTiles && tile.owner == null) {
            Bitmap rawBitmap = BitmapUtils.adjust(bitmap);
            tile.setBitmap(rawBitmap);

        } else {
            // Shading requires projection support, relief or an elevation map, and a source with
            // no provider; the overlay loader is created once and then reused.
            if (shadingEnabled &&
                    (settings.reliefMapMapsforge || OverlayLoader.isElevationMap(mapSource)) &&
                    mapSource.getProvider() == null) {
                if (overlayLoader == null) {
                    overlayLoader = new OverlayLoader(mapSource);
                }
                Bitmap overlay = overlayLoader.load(tile);

                if (overlay != null) {
                    int size = overlay.getWidth();
                    // The result is square, with the overlay's width as its side; the tile is
                    // drawn first and the overlay is then multiplied over it through the shader.
                    Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(result);
                    Paint paint = new Paint();
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
                    BitmapShader shader = new BitmapShader(overlay, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                    paint.setShader(shader);

                    Matrix matrix = new Matrix();
                    canvas.drawBitmap(bitmap, matrix, null); // Draw tile first
                    canvas.drawRect(0, 0, size, size, paint); // Multiply the overlay over the tile

                    bitmap = result;
                }
            }

            tile.setBitmap(bitmap);
        }

        // A tile whose bitmap did not load becomes ERROR. The callback hears about it only when
        // the source has a provider.
        if (tile.isLoaded()) {
            tile.fallbackTile = null;
            tile.state = BitmapDecoder.TileRequestState.DOWNLOADED;
            notifyTileReady(tile);
        } else {
            tile.state = BitmapDecoder.TileRequestState.ERROR;

            if (mapSource.getProvider() != null) {
                notifyTileReady(tile);
            }
        }
    }

    public void notifyTileReady(BitmapDecoder tile) {

        // Under high memory usage, refresh the map at most every 2 seconds
        if(Aplicacion.instance.getMemoryUsagePercent()>80) {
            long currentMillis = System.currentTimeMillis();
            if(currentMillis>lastRequestTime+2000){
                lastRequestTime = currentMillis;
                Aplicacion.instance.runOnUiThread(() -> retryLoad(currentMillis));
            }
        }


        if (callbackHandler != null) {
            // Message what 0 carries the tile as obj; with no handler set, nothing is sent.
            callbackHandler.sendMessage(callbackHandler.obtainMessage(0, tile));
        }
    }

    @Override
    public void requestTiles(final int zoom,
                             final int[][] tiles, final BitmapDecoder[] output, int length,
                             final BitmapDecoder requester, int index) {
        if (!running) {
            return;
        }

        // length becomes the last index to fill, capped by the size of output; length 5 with an
        // output of 4 gives 3, so indexes 3 down to 0 are processed.
        length = Math.min(length, output.length) - 1;
        // Fallback placeholders are used only for active sources whose first layer has a tileSize
        // of at least 256, and only when zooming past that layer's zoom.
        boolean fallback = mapSource.active
                && mapSource.layers[0].tileSize >= 256
                && zoom > mapSource.layers[0].zoom;

        for (int i = length; i >= 0; --i) {
            // take removes a matching cached tile so it can be added again at the head below,
            // which moves it away from the eviction end.
            BitmapDecoder cached = cache.take(tiles[0][i], tiles[1][i], zoom);
            if (cached != null) {
                output[i] = cached;
            } else {
                output[i] = new BitmapDecoder(tiles[0][i], tiles[1][i], zoom,
                        mapSource.layers[0].tileSize);
                if (fallback) {
                    findFallbackTile(output[i]);
                }
            }
            if (requester != null) {
                requester.subTiles[index] = output[i];
                output[i].owner = requester;
            }
            if (zoomLevel > 0) {
                cache.add(output[i]);
            }
            // Downloaded tiles keep their state; every other tile is marked REQUESTED for the
            // worker.
            if (output[i].state != BitmapDecoder.TileRequestState.DOWNLOADED)
                output[i].state = BitmapDecoder.TileRequestState.REQUESTED;
        }

        // Trimming after the adds evicts from the tail, the least recently added end, until at
        // most zoomLevel tiles remain.
        cache.trim();

        // Kept as the latest batch; arg2 carries the generation that cancelRequests advances.
        pendingMessage = workerHandler.obtainMessage(1, length, batchGeneration, output);
        workerHandler.sendMessage(pendingMessage);
    }

    @Override
    public void requestTilesAsync(int zoom,
                                  int[][] tiles, BitmapDecoder[] output, int length,
                                  BitmapDecoder requester, int index) {
        if (!running) return;

        // Defers the request to the UI thread; requestTiles checks running again there, since the
        // loader may close in between.
        Aplicacion.instance.runOnUiThread(() ->
                requestTiles(zoom, tiles, output, length, requester, index)
        );
    }

    @Override
    public void cancelRequests() {
        if (!running) {
            return;
        }
        if (pendingMessage != null) {
            // Advancing the generation stops the worker's batch loop before its next tile.
            batchGeneration++;
            pendingMessage = null;
        }

        // Drops queued single-tile and batch messages; a batch that is already executing is
        // stopped by the generation check instead.
        workerHandler.removeCallbacksAndMessages(null);

        stopWorker();

        // Unfinished tiles go back to CREATED so a later request treats them as new; downloaded
        // tiles keep their state.
        cache.markAllCreated();
    }

    @Override
    public boolean open() {
        if (!running) {
            try {
                // running turns true only when openSource succeeds and the worker has started;
                // exceptions are logged and leave it false.
                if (openSource()) {
                    startWorker();
                    running = true;
                }
            } catch (Exception ex) {
                Log.e("mapapp->", "error opening Source");
            }
        }
        return running;
    }

    @Override
    public void setZoom(int zoom) {
        zoomLevel = zoom;
        // Changing zoom configures decoders for the new zoom and tile size and invalidates every
        // cached tile.
        BitmapDecoder.configure(zoom, mapSource.layers[0].tileSize);
        clearTiles();
    }

    @Override
    public void close() {
        if (running) {
            if (overlayLoader != null) {
                overlayLoader.close();
                overlayLoader = null;
            }
            // Order matters: requests are cancelled and tiles cleared while the worker still
            // exists, then its looper is quit before the subclass releases its resources.
            cancelRequests();
            clearTiles();
            Looper looper = workerThread.getLooper();
            if (looper != null) {
                looper.quit();
            }
            releaseResources();
            running = false;
        }
        pendingMessage = null;
    }

    // Uses a cached tile one or two zoom levels up as a placeholder
    public final void findFallbackTile(BitmapDecoder tile) {
        // The parent tile sits at half the coordinates: tile (10, 6) at zoom 12 falls back to (5,
        // 3) at zoom 11, then to (2, 1) at zoom 10.
        tile.fallbackTile = cache.peek(tile.x >> 1, tile.y >> 1, tile.zoom - 1);
        if (tile.fallbackTile == null) {
            tile.fallbackTile = cache.peek(tile.x >> 2, tile.y >> 2, tile.zoom - 2);
        }
    }

    @Override
    public int getZoomLevel() {
        return zoomLevel;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void setCallback(Handler callback) {
        this.callbackHandler = callback;
    }

    @Override
    public void clearTiles() {
        // Tell cache to dispose all old tiles
        cache.clear();
    }

    @Override
    public boolean isOpen() {
        return running;
    }

    public final void startWorker() {
        // Each open creates a new worker thread and a handler bound to that thread's looper.
        workerThread = new HandlerThread("recolocadorMapDownImpl");
        workerThread.start();

        // Handles a single tile (what 0) or a batch of requested tiles on the worker thread
        workerHandler = new Handler(workerThread.getLooper()) {
            @Override
            public void handleMessage(Message message) {
                // what 0 carries one tile. Any other what is a batch, whose arg1 is the last index
                // and whose arg2 is the generation at send time.
                if (message.what == 0) {
                    BitmapDecoder tile = (BitmapDecoder) message.obj;
                    if (tile != null) {
                        handleTile(tile);
                    }
                } else {
                    BitmapDecoder[] tiles = (BitmapDecoder[]) message.obj;
                    for (int i = 0; i <= message.arg1; ++i) {
                        if (message.arg2 != batchGeneration) {
                            break;
                        }
                        BitmapDecoder tile = tiles[i];
                        if (tile != null && tile.state != BitmapDecoder.TileRequestState.DOWNLOADED) {
                            handleTile(tile);
                        }
                    }
                }
                // Clears the reference so the handled tiles are not kept alive by the message
                // after handling.
                message.obj = null;
            }
        };
    }

    /**
     * Every method is synchronized on the cache instance; head is the most recently added tile and
     * tail the oldest.
     */
    public class TileCache {

        public CacheNode head;
        public CacheNode tail;
        public int size;

        public synchronized void trim() {

            // Evicted tiles lose their bitmap and data and return to CREATED; the loop also ends
            // if the list runs out before size drops.
            while (size > zoomLevel) {
                if (tail == null)
                    break;

                BitmapDecoder tile = tail.tile;
                tail = tail.prev;
                if (tail != null)
                    tail.next = null;
                else
                    head = null;

                size--;

                if (tile != null) {
                    tile.state = BitmapDecoder.TileRequestState.CREATED;
                    tile.setBitmap(null);
                    tile.setData(null);
                }
            }
        }

        public synchronized void markAllCreated() {
            CacheNode node = head;
            while (node != null) {
                BitmapDecoder tile = node.tile;
                if (tile != null && tile.state != BitmapDecoder.TileRequestState.DOWNLOADED) {
                    tile.state = BitmapDecoder.TileRequestState.CREATED;
                }
                node = node.next;
            }
        }

        /**
         * Linear scan from the head that unlinks the first match, decrements size and returns it,
         * or returns null when nothing matches.
         */
        public synchronized BitmapDecoder take(int x, int y, int z) {
            CacheNode node = head;
            while (node != null) {
                BitmapDecoder tile = node.tile;
                if (tile.x == x && tile.y == y && tile.zoom == z) {
                    if (node.prev != null) {
                        node.prev.next = node.next;
                    } else {
                        head = node.next;
                    }
                    if (node.next != null) {
                        node.next.prev = node.prev;
                    } else {
                        tail = node.prev;
                    }
                    size--;
                    return tile;
                }
                node = node.next;
            }
            return null;
        }

        /**
         * Same search as take, but the list is left unchanged.
         */
        public synchronized BitmapDecoder peek(int x, int y, int z) {
            CacheNode node = head;
            while (node != null) {
                BitmapDecoder tile = node.tile;
                if (tile.x == x && tile.y == y && tile.zoom == z) {
                    return tile;
                }
                node = node.next;
            }
            return null;
        }

        public synchronized void add(BitmapDecoder t) {
            CacheNode node = new CacheNode();
            node.tile = t;

            if (head == null)
                tail = node;
            else {
                head.prev = node;
                node.next = head;
            }
            head = node;
            size++;
        }

        /**
         * Invalidates every cached tile in place by setting x to -1, so lookups for non-negative
         * coordinates no longer match it. The nodes stay linked and size is unchanged until trim
         * evicts them.
         */
        public synchronized void clear() {
            CacheNode node = head;
            while (node != null) {
                BitmapDecoder tile = node.tile;
                tile.x = -1; // Invalidate the tile
                tile.state = BitmapDecoder.TileRequestState.CREATED;
                tile.setBitmap(null);
                tile.setData(null);
                tile.fallbackTile = null;
                node = node.next;
            }
        }
    }

    /**
     * Doubly linked node of TileCache; prev points toward head and next toward tail.
     */
    public class CacheNode {
        public CacheNode next;
        public CacheNode prev;
        public BitmapDecoder tile;
    }
}
