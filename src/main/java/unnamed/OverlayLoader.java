package unnamed;

import android.graphics.Bitmap;

/**
 * Makes the elevation overlay of a map tile from the elevation data: the relief palette for
 * relief maps, slope colours for slope maps and hillshading for all others.
 */
public class OverlayLoader {
    public final MapSource mapSource;
    public final double[] topLeft = new double[2];
    public final double[] bottomRight = new double[2];

    public OverlayLoader(MapSource mapSource) {
        this.mapSource = mapSource;
    }

    /** Whether the map itself is made of elevation overlays (relief, slope, shadow maps). */
    public static boolean isElevationMap(MapSource map) {
        return map.hasType(MapSource.MapType.RELIEF) || map.hasType(MapSource.MapType.SLOPE)
                || map.hasType(MapSource.MapType.SHADOW);
    }

    public Bitmap load(BitmapDecoder tile) {
        MapLayer layer = null;
        for (MapLayer l : mapSource.layers) {
            if (l.zoom == tile.zoom) layer = l;
        }
        if (layer == null) return null;
        int size = layer.tileSize;
        Projection2 projection = layer.getProjection();
        projection.pixelsToCoords(tile.x * size, tile.y * size, topLeft);
        projection.pixelsToCoords((tile.x + 1) * size, (tile.y + 1) * size, bottomRight);
        MapDataManager dem = MapDataManager.getInstance();
        double minLat = bottomRight[0], maxLat = topLeft[0], minLon = topLeft[1], maxLon = bottomRight[1];
        if (mapSource.hasType(MapSource.MapType.RELIEF)) {
            return dem.tileBitmap(size, minLat, maxLat, minLon, maxLon);
        } else if (mapSource.hasType(MapSource.MapType.SLOPE)) {
            return dem.hillshadeBitmap(size, minLat, maxLat, minLon, maxLon);
        }
        return dem.overlayBitmap(size, minLat, maxLat, minLon, maxLon);
    }

    public void close() {
    }
}
