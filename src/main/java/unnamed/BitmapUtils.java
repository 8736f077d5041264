package unnamed;

import android.graphics.Bitmap;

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
}
