package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.obdera.oruxmaps.Aplicacion;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The app's cache of downloaded pictures (Aplicacion.getCache): a bitmap is fetched once on the app's
 * executor and kept in memory; plus the text digest the installation id uses.
 */
public class TextHelper {

    /** Receives a bitmap that getBitmap had to download. */
    public interface ImageCallback {
        void onBitmap(Bitmap bitmap);

        String getUrl();
    }

    private final LruCache<String, Bitmap> bitmaps = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    /** The cached bitmap of the URL; if there is none, it is downloaded and handed to the callback (null on failure). */
    public Bitmap getBitmap(final String url, final ImageCallback callback) {
        if (url == null) {
            return null;
        }
        Bitmap cached = bitmaps.get(url);
        if (cached != null) {
            return cached;
        }
        Aplicacion.instance.getExecutor().execute(() -> {
            Bitmap bitmap = download(url);
            if (bitmap != null) {
                bitmaps.put(url, bitmap);
            }
            if (callback != null) {
                callback.onBitmap(bitmap);
            }
        });
        return null;
    }

    private static Bitmap download(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (InputStream in = connection.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public void clear() {
        bitmaps.evictAll();
    }

    /** The SHA-1 digest of the text, as lower-case hex. */
    public static String digest(String text) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(d.length * 2);
            for (byte b : d) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
