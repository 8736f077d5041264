package unnamed;

import java.io.File;

/**
 * Makes the tile loader for a map by its type and opens it; isOpen tells whether it is ready.
 */
public class TileLayerFactory {

    public static TileProvider create(MapSource map) {
        MapTileLoader loader;
        switch (map.getType()) {
            case ONLINE:
            case OSM:
            case WMS:
            case WMTS:
            case MULTI_ONLINE:
            case MAPSFORGE_ONLINE:
            case ONLINE_SUSCRIPTION:
                loader = new ThreadedTileLoader((MapParams) map);
                break;
            case OZF2:
                loader = new OfflineMapLayer(map);
                break;
            case RMAP:
                loader = new MapTileLayer2(map);
                break;
            case MAPSFORGE:
            case IMG:
                loader = new MapTileLayer(map);
                break;
            case GEOPDF:
            case GEOTIFF:
                loader = new PdfTileLayer(map);
                break;
            case OMDB:
                loader = new MapInfoLayer(map, MapInfoLayer.CacheType.SECURE);
                break;
            case MBTILES:
                loader = new MapInfoLayer(map, MapInfoLayer.CacheType.NONE);
                break;
            case OTRK:
                // Maps made by the tile exporter keep their tiles in one database; older ones
                // in image files.
                loader = new File(map.getPath() + "OruxMapsImages.db").exists()
                        ? new MapInfoLayer(map, MapInfoLayer.CacheType.NONE)
                        : new LocalTileSource(map);
                break;
            default:
                loader = new BlankTileSource(map);
                break;
        }
        loader.open();
        return loader;
    }
}
