package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

/**
 * Small picture helpers: an independent copy of a bitmap, and a picture sent as Base64 text.
 */
public class ImageUtils {

    /** A mutable copy that stays valid when the original is recycled; null stays null. */
    public static Bitmap copyBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        return bitmap.copy(bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888, true);
    }

    /** The bytes of a Base64 picture text, or null. */
    public static byte[] decode(String base64) {
        if (base64 == null || base64.isEmpty()) {
            return null;
        }
        return Base64.decode(base64, Base64.DEFAULT);
    }

    /** The picture of encoded image bytes, or null. */
    public static Bitmap toBitmap(byte[] bytes) {
        return bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
