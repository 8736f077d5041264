package unnamed;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.obdera.oruxmaps.Aplicacion;

import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;

/** Test helper: waits for the app's start and loads tiles through a map's tile provider as the map view asks for them. */
final class MapEngine {
    private MapEngine() {
    }

    /** The app once its start-up stages (elevation data, maps index, online sources) have run. */
    static Aplicacion started() throws InterruptedException {
        Aplicacion app = Aplicacion.instance;
        for (int i = 0; i < 300 && app.state != Aplicacion.InitState.INICIADA; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        return app;
    }

    /**
     * Asks the provider for one tile, as the map view does, and waits until it is reported (null if
     * never). Under memory pressure the app drops tile bitmaps and the map asks again: so does this.
     */
    static BitmapDecoder tile(TileProvider provider, int zoom, int x, int y) throws InterruptedException {
        BitmapDecoder[] out = new BitmapDecoder[1];
        BitmapDecoder[] ready = new BitmapDecoder[1];
        provider.setCallback(new Handler(Looper.getMainLooper(), m -> {
            ready[0] = (BitmapDecoder) m.obj;
            return true;
        }));
        for (int i = 0; i < 100 && !provider.isOpen(); i++) Thread.sleep(50);
        provider.setZoom(4);
        for (int attempt = 0; attempt < 3 && (ready[0] == null || ready[0].getBitmap() == null); attempt++) {
            ready[0] = null;
            provider.requestTiles(zoom, new int[][]{{x}, {y}}, out, 1, null, 0);
            for (int i = 0; i < 100 && ready[0] == null; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(50);
            }
        }
        return ready[0];
    }

    static byte[] png(int color) {
        Bitmap b = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
