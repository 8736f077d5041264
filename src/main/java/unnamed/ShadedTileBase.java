package unnamed;

import android.graphics.Color;

import com.obdera.oruxmaps.Aplicacion;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Common ground of the elevation sources (HGT tiles, indexed DEM files): the open elevation file,
 * the light direction for hillshading (from the north-west, 45 degrees up) and the colour
 * palette of the elevation (relief) map, from lowland green through brown to white.
 */
public abstract class ShadedTileBase {
    public static final int PALETTE_SIZE = 256;
    public static int[] palette;
    public static Aplicacion app;

    public final float lightX = -0.5f;
    public final float lightY = 0.5f;
    public final float lightZ = (float) Math.sqrt(0.5);
    public RandomAccessFile file;

    public ShadedTileBase() {
        app = Aplicacion.instance;
    }

    public static synchronized void buildPalette() {
        int[] stops = {0xFF3A7D3A, 0xFFB8C76F, 0xFFE8D27A, 0xFFB07A3C, 0xFF7F5A45, 0xFFFFFFFF};
        int[] p = new int[PALETTE_SIZE];
        for (int i = 0; i < PALETTE_SIZE; i++) {
            float pos = i * (stops.length - 1) / (float) (PALETTE_SIZE - 1);
            int k = Math.min((int) pos, stops.length - 2);
            float f = pos - k;
            int a = stops[k], b = stops[k + 1];
            p[i] = Color.rgb((int) (Color.red(a) + (Color.red(b) - Color.red(a)) * f),
                    (int) (Color.green(a) + (Color.green(b) - Color.green(a)) * f),
                    (int) (Color.blue(a) + (Color.blue(b) - Color.blue(a)) * f));
        }
        palette = p;
    }

    public static void closeFile(RandomAccessFile f) {
        if (f != null) {
            try {
                f.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Closes the open elevation file. */
    public synchronized void release() {
        closeFile(file);
        file = null;
    }
}
