/*
 * Loads map tiles from image files stored beside a map on the device. The first handleTile call
 * runs resolveTileFile, which picks a file-name layout and a tile extension by probing folders and
 * files on disk. It keeps them in fields that later calls reuse. handleTile then builds the file
 * path, decodes it at the first layer's tile size, and passes any bitmap to onTileLoaded.
 * openSource reports whether the configured calibration directory exists.
 */
package unnamed;

import android.graphics.Bitmap;

import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class LocalTileSource extends MapTileLoader {

    public static final String SET_FOLDER = "set" + File.separator;

    /**
     * Arguments are the base path, two-digit zoom, sub path, zoom again, x, y and extension; for
     * example, "/m/Alps-", zoom 7, "/set/Alps-", x 3, y 5 and ".png" give
     * "/m/Alps-07/set/Alps-07_3_5.png".
     */
    public String zoomedPattern = "%s%02d%s%02d_%d_%d%s";
    /**
     * Produces the base path, then "_x_y", then the extension; for example, x 3, y 5 and ".jpg"
     * give base + "_3_5.jpg".
     */
    public String plainPattern = "%s_%d_%d" + "%s";

    public boolean zoomedNaming;
    public String basePath;
    public String fileExtension;
    public String subPath;

    public LocalTileSource(MapSource mapSource) {
        super(mapSource);
    }

    // Works out the folder layout and the tile file extension of the map
    public final void resolveTileFile(BitmapDecoder dec) {
        this.basePath = mapSource.getDirectory() + mapSource.getName();
        // Stays a space unless a hyphen-suffixed zoom folder is found.
        String sep = " ";
        // first tries zoom-numbered folders, then the set directory
        if (new File(basePath + " " + String.format(Locale.US, "%02d", dec.zoom)).exists()) {
            this.zoomedNaming = true;
            this.basePath = this.basePath + " ";
            sep = " ";
        } else if (new File(basePath + "-" + String.format(Locale.US, "%02d", dec.zoom)).exists()) {
            this.zoomedNaming = true;
            this.basePath = this.basePath + "-";
            sep = "-";
        } else if (new File(mapSource.getDirectory() + "set").exists()) {
            // With a set folder, zoomedNaming is not set here, so the plain pattern is used.
            this.basePath = mapSource.getDirectory() + SET_FOLDER + mapSource.getName();
        } else {
            this.basePath = mapSource.getDirectory() + mapSource.getName();
        }
        // Used only by the zoom-numbered pattern.
        this.subPath = File.separator + SET_FOLDER + mapSource.getName() + sep;


        // Probes the .omc2 name first, then swaps in .jpg or .png; if none of them exists,
        // fileExtension stays null and the next handleTile call probes again.
        String f = this.zoomedNaming ?
                String.format(Locale.US, zoomedPattern, this.basePath, dec.zoom, this.subPath, dec.zoom, dec.x, dec.y, ".omc2") :
                String.format(Locale.US, plainPattern, this.basePath, dec.x, dec.y, ".omc2");
        if (new File(f).exists()) fileExtension = ".omc2";
        else if (new File(f.replace(".omc2", ".jpg")).exists()) fileExtension = ".jpg";
        else if (new File(f.replace(".omc2", ".png")).exists()) fileExtension = ".png";

    }

    @Override
    public void setListener(MapEvent event) {
        throw new RuntimeException("no implementado");
    }

    @Override
    public void handleTile(BitmapDecoder dec) {
        // The layout and extension are detected from the first tile only, and every later tile is
        // assumed to share them.
        if (fileExtension == null) resolveTileFile(dec);

        String f;
        if (this.zoomedNaming) {
            f = String.format(Locale.US, this.zoomedPattern, this.basePath, dec.zoom, this.subPath, dec.zoom, dec.x, dec.y, fileExtension);
            // Tiles are decoded as squares of the first layer's size; if decoding returns null,
            // the tile is dropped without notice.
            Bitmap bitmap = BitmapDecoder.decode(f, mapSource.layers[0].tileSize, mapSource.layers[0].tileSize);
            if (bitmap != null) onTileLoaded(bitmap, dec);
        } else {
            f = String.format(Locale.US, this.plainPattern, this.basePath, dec.x, dec.y, fileExtension);
            Bitmap bitmap = BitmapDecoder.decode(f, mapSource.layers[0].tileSize, mapSource.layers[0].tileSize);
            if (bitmap != null) onTileLoaded(bitmap, dec);
        }
    }

    @Override
    public void releaseResources() {
    }

    @Override
    public void loadTiles(ArrayList<BitmapDecoder> tiles) {
        throw new RuntimeException("no implementado");
    }

    @Override
    public void stopWorker() {
    }

    @Override
    public boolean openSource() {
        try {
            // Any exception while reading the setting or checking the path gives false.
            return new File(Aplicacion.instance.settings.dirCalibration).exists();
        } catch (Exception ignored) {
        }
        return false;
    }
}
