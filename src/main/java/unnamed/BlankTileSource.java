/*
 * Serves blank tiles without reading any source. Each handleTile call makes a new 512 by 512
 * RGB_565 bitmap, fills it with the current night-mode color, and hands it to onTileLoaded. The
 * constructor disables the loader, openSource reports success, and the batch and listener methods
 * throw.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.obdera.oruxmaps.Aplicacion;

import java.util.ArrayList;

/**
 * clase para delegar la creacion de un mapa vacio
 */

public class BlankTileSource extends MapTileLoader {
    public boolean nightMode;

    public BlankTileSource(MapSource mapSource) {
        super(mapSource);
        enabled = false;
    }

    @Override
    public void handleTile(BitmapDecoder tile) {
        final Bitmap bm = Bitmap.createBitmap(512, 512, Bitmap.Config.RGB_565);
        bm.eraseColor(nightMode ? Color.BLACK : Color.WHITE);
        // The XOR is true only when the stored mode and the global setting differ. The tile is
        // then repainted in the setting's color, and the field takes the setting's value. Example:
        // field false and setting true gives white, then black, and the field becomes true.
        if (Aplicacion.instance.settings.nightMode ^ nightMode) {
            if (nightMode)
                bm.eraseColor(Color.WHITE);
            else
                bm.eraseColor(Color.BLACK);
            nightMode = Aplicacion.instance.settings.nightMode;
        }
        // Relief, slope and shadow maps are this white tile under their elevation overlay.
        onTileLoaded(bm, tile);
    }

    @Override
    public boolean openSource() {
        return true;
    }

    @Override
    public void releaseResources() {
    }

    @Override
    public void stopWorker() {
    }

    @Override
    public void loadTiles(ArrayList<BitmapDecoder> batch) {
        throw new RuntimeException("no implementado");
    }

    @Override
    public void setListener(MapEvent o) {
        throw new RuntimeException("no implementado");
    }

}
