package unnamed;

import android.os.Handler;

/**
 * A source of map tiles for the map view: tiles are requested by zoom and tile coordinates and
 * reported to the callback handler (message what 0, obj the tile) as they load.
 */
public interface TileProvider {
    void requestTiles(int zoom, int[][] tiles, BitmapDecoder[] output, int length, BitmapDecoder requester, int index);

    void requestTilesAsync(int zoom, int[][] tiles, BitmapDecoder[] output, int length, BitmapDecoder requester, int index);

    void cancelRequests();

    boolean open();

    void close();

    boolean isOpen();

    /** The number of tiles kept in memory. */
    void setZoom(int tiles);

    int getZoomLevel();

    void setEnabled(boolean enabled);

    void setCallback(Handler callback);

    void clearTiles();

    /** Loads a list of tiles for export, reporting each to the listener. */
    void loadTiles(java.util.ArrayList<BitmapDecoder> tiles);

    void setListener(MapEvent listener);
}
