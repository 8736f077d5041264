package org.oscim.tiling.source.geojson;

import org.oscim.tiling.ITileDataSource;
import org.oscim.tiling.source.UrlTileDataSource;
import org.oscim.tiling.source.UrlTileSource;

/**
 * Stand-in for VTM's GeoJSON tile source (vtm-json, not served at the VTM version the build
 * uses): it fetches "/{Z}/{X}/{Y}.json" tiles from the given url, but has no GeoJSON decoder, so
 * every tile is reported as not decoded and the map stays empty.
 */
public abstract class GeojsonTileSource extends UrlTileSource {

    public GeojsonTileSource(String url) {
        super(url, "/{Z}/{X}/{Y}.json");
    }

    @Override
    public ITileDataSource getDataSource() {
        return new UrlTileDataSource(this, (tile, sink, is) -> false, getHttpEngine());
    }
}
