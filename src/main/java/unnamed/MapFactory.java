/*
 * create picks an online or offline source, and createFrom fills it. The name doubles as the map
 * id and the numeric id goes into the timestamp. The URL is set only on a MapParams. Then one
 * square MapLayer is built per zoom level, with corners at the projection's latitude limits.
 */
package unnamed;

/**
 * Makes tile-pyramid maps (online maps, mapsforge, MBTiles, relief and blank maps): one level a
 * zoom from minZoom to maxZoom, each covering the world in (1 &lt;&lt; zoom) tiles a side.
 */
public class MapFactory {

    public static MapSource create(String name, int id, String url, String attribution, int minZoom, int maxZoom,
                                   MapSourceRegistry.MapProjection projection, int tileSize, boolean online) {
        return createFrom(online ? new OnlineMapSource() : new OfflineMapSource(), name, id, url, attribution,
                minZoom, maxZoom, projection, tileSize, online);
    }

    public static MapSource createFrom(MapSource map, String name, int id, String url, String attribution, int minZoom,
                                       int maxZoom, MapSourceRegistry.MapProjection projection, int tileSize, boolean online) {
        map.setName(name);
        map.setMapId(name);
        map.setTimestamp(id);
        map.setAttribution(attribution);
        map.setProjection(projection.name());
        map.setDatum("");
        map.setType(online ? MapSource.MapType.ONLINE : MapSource.MapType.NO_MAP);
        if (map instanceof MapParams) {
            ((MapParams) map).setUrl(url);
        }
        // Mercator tiles end at about 85.0511 degrees, where the square world image stops; LATLON
        // uses the full 90.
        double maxLat = projection == MapSourceRegistry.MapProjection.LATLON ? 90.0 : 85.05112877980659;
        // Math.max keeps the array at length 0 when maxZoom is below minZoom, and the loop then
        // runs no times.
        map.layers = new MapLayer[Math.max(0, maxZoom - minZoom + 1)];
        for (int z = minZoom; z <= maxZoom; z++) {
            int tiles = 1 << z;
            // Example: tileSize 256 at zoom 3 gives 8 tiles a side and a 2048 by 2048 pixel image.
            int size = tileSize * tiles;
            MapLayer layer = new MapLayer(map, size, size, tileSize, z, tiles, tiles);
            // Corners are passed top left, bottom right, top right, bottom left, the order
            // setCorners stores them in.
            layer.setCorners(new GeoPoint(0, 0, -180, maxLat, 0f), new GeoPoint(size, size, 180, -maxLat, 0f),
                    new GeoPoint(size, 0, 180, maxLat, 0f), new GeoPoint(0, size, -180, -maxLat, 0f));
            layer.setBounds(-maxLat, maxLat, -180, 180);
            layer.setTiled(true);
            // Indexing by z - minZoom puts minZoom at layers[0].
            map.layers[z - minZoom] = layer;
        }
        return map;
    }
}
