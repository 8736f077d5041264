package unnamed;

import android.graphics.Bitmap;

/**
 * Renders every region from the page, keeping nothing.
 */
public class NoopBitmapCache extends BitmapCache {
    @Override
    public Bitmap renderRegion(int offsetX, int offsetY, int pageWidth, int pageHeight, int width, int height) {
        return renderPage(offsetX, offsetY, pageWidth, pageHeight, width, height);
    }
}
