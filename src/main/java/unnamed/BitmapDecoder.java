package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * One map tile: its tile coordinates and zoom, the state of its request, the encoded bytes as
 * loaded and the decoded bitmap.
 */
public class BitmapDecoder {

    public enum TileRequestState {
        CREATED, REQUESTED, DOWNLOADING, DOWNLOADED, ERROR
    }

    /** Every tile made, so their bitmaps can be dropped at once under memory pressure. */
    public static final Set<BitmapDecoder> live = Collections.newSetFromMap(new WeakHashMap<BitmapDecoder, Boolean>());
    public static int cacheTiles;
    public static int defaultTileSize = 256;

    public int x;
    public int y;
    public int zoom;
    public final int tileSize;
    public volatile TileRequestState state = TileRequestState.CREATED;
    public BitmapDecoder fallbackTile;
    public BitmapDecoder owner;
    public BitmapDecoder parent;
    public final BitmapDecoder[] subTiles = new BitmapDecoder[4];
    public final Rect rect = new Rect();
    public String reason;
    public Runnable callback;
    public Bitmap bitmap;
    public byte[] data;

    public BitmapDecoder(int x, int y, int zoom, int tileSize) {
        this.x = x;
        this.y = y;
        this.zoom = zoom;
        this.tileSize = tileSize;
        rect.set(x * tileSize, y * tileSize, (x + 1) * tileSize, (y + 1) * tileSize);
        synchronized (live) {
            live.add(this);
        }
    }

    /** The cache size and tile size the loaders use from now on. */
    public static void configure(int tiles, int tileSize) {
        cacheTiles = tiles;
        defaultTileSize = tileSize;
    }

    /** Drops the bitmaps of all tiles; they are decoded or loaded again when needed. */
    public static void recycleAll() {
        synchronized (live) {
            for (BitmapDecoder t : live) {
                t.bitmap = null;
                if (t.state == TileRequestState.DOWNLOADED && t.data == null) {
                    t.state = TileRequestState.CREATED;
                }
            }
        }
    }

    public static void clearCache() {
        recycleAll();
    }

    /** Decodes image bytes, scaled down by powers of two to about width x height. */
    public static Bitmap decode(byte[] bytes, int width, int height) {
        if (bytes == null || bytes.length == 0) return null;
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o);
        o.inSampleSize = sampleSize(o, width, height);
        o.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o);
    }

    public static Bitmap decode(String path, int width, int height) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        o.inSampleSize = sampleSize(o, width, height);
        o.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, o);
    }

    public static int sampleSize(BitmapFactory.Options o, int width, int height) {
        int sample = 1;
        while (o.outWidth / (sample * 2) >= width && o.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        return sample;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public boolean isLoaded() {
        return bitmap != null && !bitmap.isRecycled();
    }

    public boolean isValid() {
        return state == TileRequestState.DOWNLOADED && isLoaded();
    }

    /** Decodes the loaded bytes into the bitmap when there is none. */
    public void prepare() {
        if (!isLoaded() && data != null) {
            bitmap = decode(data, tileSize, tileSize);
        }
    }

    public void setCallback(Runnable callback) {
        this.callback = callback;
    }

    /** After a draw: a tile that has left the cache gives up its bitmap. */
    public void release() {
        if (state == TileRequestState.CREATED && owner == null) {
            bitmap = null;
        }
    }
}
