/*
 * Decodes images from streams into bitmaps scaled to the display limits. Each bitmap is cached in
 * a process-wide map under an integer key, together with a use count. All instances share that
 * map, and every access to it holds the map's monitor. A key that is already cached returns the
 * stored bitmap without reading the stream, so a key must identify both the image and the scaling
 * wanted.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class BitmapCache2 extends ImageResource implements Releasable {
    public static final Logger LOG = Logger.getLogger(BitmapCache2.class.getName());
    /**
     * Maps each cache key to its bitmap and the number of times decodeBitmap has returned that
     * bitmap.
     */
    public final static Map<Integer, Pair<Bitmap,Integer>> cache = new HashMap<>();

    public static Bitmap decodeBitmap(InputStream is, float densityScale, int maxWidth, int maxHeight, int screenWidth, int cacheKey)throws IOException {
        // Lookup, decode and store all run under the lock, so two threads asking for the same key
        // decode it only once.
        synchronized (cache) {
            Pair<Bitmap, Integer> pair = cache.get(cacheKey);
            if (pair != null) {
                // hay en cache
                pair = new Pair<>(pair.first, pair.second + 1);
                cache.put(cacheKey, pair);
                return pair.first;
            } else {
                Bitmap decoded = BitmapFactory.decodeStream(is, null, decodeOptions(ImageSettings.decodeMode));
                if (decoded != null) {
                    float[] newSize = ImageScaling.scaledSize(
                            decoded.getWidth(), decoded.getHeight(),
                            densityScale, maxWidth, maxHeight, screenWidth);
                    // Rescales only when the truncated target size differs from the decoded size,
                    // so an image that already fits is kept as decoded.
                    if ((int) newSize[0] != decoded.getWidth() || (int) newSize[1] != decoded.getHeight()) {

                        decoded = Bitmap.createScaledBitmap(decoded, (int) newSize[0], (int) newSize[1], true);
                    }
                    pair = new Pair<>(decoded, 1);
                    cache.put(cacheKey, pair);
                    return pair.first;
                } else {
                    // decodeStream gives null for data it cannot decode. That null becomes an
                    // IOException here, and nothing is cached for the key.
                    throw new IOException("BitmapFactory failed to decodeStream");
                }
            }
        }
    }
    public static boolean shouldRecycle(int cacheKey){
        return false;
    }
    /**
     * Recycles every cached bitmap, including any that an instance still references through its
     * bitmap field.
     */
    public static void clearCache() {
        synchronized (cache) {
            for (Pair<Bitmap, Integer> pair : cache.values()) {
                pair.first.recycle();
            }
            cache.clear();
        }
    }
    //------------------
    public final int cacheKey;

    public BitmapCache2(final int cacheKey) {
        super();
        this.cacheKey = cacheKey;
    }

    public BitmapCache2(InputStream is, float densityScale, int maxWidth, int maxHeight, int screenWidth, final int cacheKey) throws IOException {
        this(cacheKey);
        bitmap=decodeBitmap(is, densityScale, maxWidth, maxHeight, screenWidth, cacheKey);
    }

    @Override
    public void release() {
        // shouldRecycle returns false for every key, so release only drops this instance's
        // reference and leaves the shared cached bitmap intact.
        if (bitmap != null) {
            boolean shouldRecycle = shouldRecycle(cacheKey);
            if (shouldRecycle) {
                bitmap.recycle();
            }
            bitmap=null;
        }
    }
}
