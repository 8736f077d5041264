package org.oscim.tiling.source.mvt;

import org.oscim.tiling.ITileDataSource;
import org.oscim.tiling.source.UrlTileDataSource;
import org.oscim.tiling.source.UrlTileSource;

/**
 * Stand-in for VTM's OpenMapTiles vector tile source (vtm-mvt, not served at the VTM version the
 * build uses): it fetches tiles from the OpenMapTiles url, but has no Mapbox vector tile decoder,
 * so every tile is reported as not decoded and the map stays empty.
 */
public class OpenMapTilesMvtTileSource extends UrlTileSource {

    public static class Builder<T extends Builder<T>> extends UrlTileSource.Builder<T> {
        public Builder() {
            super("https://free-0.tilehosting.com/data/v3", "/{Z}/{X}/{Y}.pbf", 1, 17);
        }

        @Override
        public OpenMapTilesMvtTileSource build() {
            return new OpenMapTilesMvtTileSource(this);
        }
    }

    @SuppressWarnings("rawtypes")
    public static Builder<?> builder() {
        return new Builder();
    }

    protected OpenMapTilesMvtTileSource(Builder<?> builder) {
        super(builder);
    }

    @Override
    public ITileDataSource getDataSource() {
        return new UrlTileDataSource(this, (tile, sink, is) -> false, getHttpEngine());
    }
}
