package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.util.ArrayList;

/**
 * Serves tiles from an OzfFile. The file is opened on the executor, and the loading flag holds
 * tile requests and closing until that finishes.
 */
public class OfflineMapLayer extends MapTileLoader {

    /**
     * Constructor.
     *
     * @param mapSource The map source that is to be opened.
     */
    public OfflineMapLayer(MapSource mapSource) {
        super(mapSource);

        // Open the map file.
        try {
            // A failure here is swallowed and mapFile stays null. loadMapInfo then fails inside
            // its own try and still clears loading.
            this.mapFile = new OzfFile(new File(mapSource.getPath()));
        } catch (Exception e) {
        }
    }

    private void waitForLoading() {
        // Polls every 100 ms and ignores interrupts. Closing waits for the load so it cannot
        // overlap the open.
        while (loading)
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        closeMapFile();
    }

    private void loadMapInfo() {
        try {
            mapFile.open();
            // Set the scale factor from the tile size relative to 256.
            if (mapFile.tileSize > 0) {
                // scale is the number of source tiles per side in one 256-pixel tile. It changes
                // only when tileSize divides 256 exactly. For example, tileSize 64 gives 4, while
                // tileSize 100 or anything above 256 leaves 1.
                int scaleFactor = 256 / mapFile.tileSize;
                if (scaleFactor > 0 && 256 % mapFile.tileSize == 0)//--Se debe dar multiplos exactos
                    scale = scaleFactor;
            }
        } catch (Exception e) {
        }
        // Cleared even after a failed open, so threads waiting on the flag are released.
        loading = false;
    }

    public final void closeMapFile() {
        try {
            if (mapFile != null && mapFile.opened) {
                //Cerramos el mapa
                mapFile.closeTiles();
                mapFile.close();
            }
        } catch (Exception e) {
        }
    }


    @Override
    public void loadTiles(ArrayList<BitmapDecoder> vTiles) {
        throw new RuntimeException("no implementado");

    }

    @Override
    public void handleTile(BitmapDecoder tile) {
        //--Esperar que se haya cargado
        while (loading) // esperamos hasta que haya cargado
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }


        // Índice de la capa según el zoom de la tesela
        int f = mapSource.layers[0].zoom;

        // Layers run in reverse zoom order: the zoom of layer 0's baseZoom maps to the last index.
        // For example, with 3 layers and baseZoom 10, zoom 11 gives index 1. An out-of-range index
        // throws inside the try below and yields no tile.
        int mapIndex = mapSource.layers.length - 1 - (tile.zoom - f);


        Bitmap bn = null;
        if (scale > 1) {
            //--Hay que tirar 4 o X teselas por tile
            bn = Bitmap.createBitmap(mapFile.tileSize * scale, mapFile.tileSize * scale, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bn);
            canvas.drawARGB(0, 255, 255, 255);

            for (int countx = 0; countx < scale; countx++) {
                for (int county = 0; county < scale; county++) {
                    Bitmap bt = null;
                    try {
                        if (mapFile.tiles != null)
                            bt = mapFile.tiles[mapIndex].decodeTile(tile.x * scale + countx, tile.y * scale + county);
                        //Ok a dibujar el cacho en su sitio
                        if (bt != null)
                            canvas.drawBitmap(bt, countx * mapFile.tileSize, county * mapFile.tileSize, null);
                    } catch (Exception e) {
                    }

                }
            }
        } else
            try {
                if (mapFile.tiles != null)
                    bn = mapFile.tiles[mapIndex].decodeTile(tile.x, tile.y);
            } catch (Exception e) {
            }

        // No callback is made when nothing was decoded.
        if (bn != null)
            onTileLoaded(bn, tile);


    }

    @Override
    public void setListener(MapEvent event) {
        throw new RuntimeException("no implementado");

    }

    @Override
    public void stopWorker() {
        //--Nothing

    }


    @Override
    public boolean openSource() {
        File srcFile = new File(mapSource.getPath());
        try {
            if (srcFile.exists()) {
                // Set before the task is submitted, so handleTile and releaseResources see it even
                // if the task has not started.
                loading = true;
                // Lanzamos hilo para cargar info
                Runnable task = () -> {
                    loadMapInfo();
                };
                Aplicacion.instance.getExecutor().submit(task);

                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    public void releaseResources() {
        // If loading is still running, closing is deferred to an executor task that waits for it.
        if (loading) {
            // Lanzamos hilo para cerrar al terminar la carga
            Runnable task = () -> {
                waitForLoading();
            };
            Aplicacion.instance.getExecutor().submit(task);
        } else {
            closeMapFile();
        }
    }


    public int scale = 1;
    public OzfFile mapFile;

    public volatile boolean loading;


}
