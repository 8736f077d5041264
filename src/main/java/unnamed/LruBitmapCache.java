package unnamed;

import android.graphics.Bitmap;

/**
 * Keeps the last page rendered whole (up to 4096 pixels a side) and cuts regions from it; larger
 * pages are rendered region by region.
 */
public class LruBitmapCache extends BitmapCache {
    public static final int MAX_SIDE = 4096;
    public Bitmap page;
    public int pageWidth, pageHeight;

    @Override
    public synchronized Bitmap renderRegion(int offsetX, int offsetY, int pageWidth, int pageHeight, int width, int height) {
        if (pageWidth > MAX_SIDE || pageHeight > MAX_SIDE) {
            return renderPage(offsetX, offsetY, pageWidth, pageHeight, width, height);
        }
        if (page == null || this.pageWidth != pageWidth || this.pageHeight != pageHeight) {
            page = renderPage(0, 0, pageWidth, pageHeight, pageWidth, pageHeight);
            this.pageWidth = pageWidth;
            this.pageHeight = pageHeight;
        }
        if (page == null || width <= 0 || height <= 0) return null;
        return Bitmap.createBitmap(page, -offsetX, -offsetY, Math.min(width, pageWidth + offsetX), Math.min(height, pageHeight + offsetY));
    }

    @Override
    public synchronized void onLowMemory() {
        page = null;
    }
}
