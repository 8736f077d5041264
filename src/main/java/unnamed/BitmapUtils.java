package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Bitmap helpers for tiles.
 */
public class BitmapUtils {

    /**
     * A tile as the map draws it unprocessed: kept as it is when it is in a drawable 16 or 32 bit
     * format, otherwise copied to 32 bit.
     */
    public static Bitmap adjust(Bitmap bitmap) {
        if (bitmap == null) return null;
        Bitmap.Config config = bitmap.getConfig();
        if (config == Bitmap.Config.ARGB_8888 || config == Bitmap.Config.RGB_565) {
            return bitmap;
        }
        return bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }

    /**
     * A picture file decoded at the smallest power-of-two reduction that still covers the given
     * size; null when the file is no picture.
     */
    public static Bitmap decodeScaled(String path, double width, double height) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
        int sample = 1;
        while (bounds.outWidth / (sample * 2) >= width && bounds.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * The bitmap scaled, keeping its proportions, so its larger side is at least minSize and at
     * most maxSize (pixels); the bitmap itself when it already fits, null for null.
     */
    public static Bitmap scale(Bitmap bitmap, float minSize, float maxSize) {
        if (bitmap == null) return null;
        int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
        float factor = side > maxSize ? maxSize / side : side < minSize ? minSize / side : 1f;
        if (factor == 1f) return bitmap;
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * factor)),
                Math.max(1, Math.round(bitmap.getHeight() * factor)), true);
    }
}
