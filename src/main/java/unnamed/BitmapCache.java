package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

/**
 * Renders regions of the first page of a PDF map: the page drawn at a given size, shifted by an
 * offset, into a tile-sized bitmap.
 */
public abstract class BitmapCache {
    public PdfRenderer renderer;
    public ParcelFileDescriptor descriptor;

    public synchronized void open(Context context, String path) throws IOException {
        descriptor = ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
        renderer = new PdfRenderer(descriptor);
    }

    public synchronized void close() throws IOException {
        onLowMemory();
        if (renderer != null) {
            renderer.close();
            renderer = null;
        }
        if (descriptor != null) {
            descriptor.close();
            descriptor = null;
        }
    }

    /**
     * The part of the page drawn at pageWidth x pageHeight that starts at (-offsetX, -offsetY),
     * width x height pixels.
     */
    public abstract Bitmap renderRegion(int offsetX, int offsetY, int pageWidth, int pageHeight, int width, int height);

    /** Drops whatever is kept in memory. */
    public void onLowMemory() {
    }

    public synchronized Bitmap renderPage(int offsetX, int offsetY, int pageWidth, int pageHeight, int width, int height) {
        if (renderer == null || width <= 0 || height <= 0) return null;
        PdfRenderer.Page page = renderer.openPage(0);
        try {
            Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            out.eraseColor(Color.WHITE);
            Matrix m = new Matrix();
            m.setScale(pageWidth / (float) page.getWidth(), pageHeight / (float) page.getHeight());
            m.postTranslate(offsetX, offsetY);
            page.render(out, null, m, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            return out;
        } finally {
            page.close();
        }
    }
}
