package unnamed;

import android.os.Handler;

/**
 * The tiles and heights of one layer of a map for the 3D height map. Tiles load through the
 * map's tile loader and reach the handler (message obj the tile); heights come from the elevation
 * data at the pixel positions of the layer.
 */
public class TileSet {
    private final MapLayer layer;
    private final TileProvider provider;

    public TileSet(MapSource map, int layerIndex) {
        layer = map.layers[layerIndex];
        provider = TileLayerFactory.create(map);
    }

    public int getTileCount() {
        return layer.tilesX * layer.tilesY;
    }

    public void setHandler(Handler handler) {
        provider.setCallback(handler);
    }

    /** positions[0] holds the tile x and positions[1] the tile y of each tile. */
    public void requestTiles(int[][] positions) {
        BitmapDecoder[] tiles = new BitmapDecoder[positions[0].length];
        provider.requestTiles(layer.zoom, positions, tiles, tiles.length, null, 0);
    }

    /** Heights in metres at layer pixels (x[i], y[i]), or null without elevation data. */
    public int[] getHeights(int[] x, int[] y) {
        Projection2 projection = layer.getProjection();
        double[] lats = new double[x.length];
        double[] lngs = new double[x.length];
        double[] latLng = new double[2];
        for (int i = 0; i < x.length; i++) {
            projection.pixelsToCoords(x[i], y[i], latLng);
            lats[i] = latLng[0];
            lngs[i] = latLng[1];
        }
        return MapDataManager.getInstance().lookupIndices(lats, lngs);
    }

    /** The height at layer pixel (x, y), 0 without elevation data. */
    public int heightAt(int x, int y) {
        int[] heights = getHeights(new int[]{x}, new int[]{y});
        return heights != null ? heights[0] : 0;
    }

    public void close() {
        provider.close();
    }
}
