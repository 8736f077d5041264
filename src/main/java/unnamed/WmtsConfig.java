package unnamed;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;

import java.util.ArrayList;
import java.util.Map;

/**
 * A WMTS service as its capabilities describe it: layer groups, each with its layers, styles,
 * formats, tile URL template, area and tile matrix sets.
 */
public class WmtsConfig {
    public long id = -1;
    public String name;
    public String url;
    public String user;
    public String pass;
    public boolean cache = true;
    public boolean down = true;
    public ArrayList<Map.Entry<String, String>> heads = new ArrayList<>();
    public WmtsLayerGroup[] groups = new WmtsLayerGroup[0];

    public static CoordinateReferenceSystem createCrs(String code) {
        return new CRSFactory().createFromName(code);
    }

    /** A named item of the capabilities (layer or style). */
    public static class WmtsItem {
        public String name;
        public String identifier;
    }

    public class WmtsLayerGroup {
        public String layer;
        public String layerId;
        public String format = "image/png";
        public String style;
        public String urlTemplate;
        public String params;
        public double minX, minY, maxX, maxY;
        public WmtsItem[] layers = new WmtsItem[0];
        public WmtsItem[] styles = new WmtsItem[0];
        public WmtsLayerSet[] layerSets = new WmtsLayerSet[0];
    }

    public static class WmtsLayerSet {
        public String layerSetId;
        public String srs;
        public WmtsTileMatrix[] tiles = new WmtsTileMatrix[0];
    }

    /** One zoom of a tile matrix set: its id, scale denominator, top-left corner and size in tiles. */
    public static class WmtsTileMatrix {
        public String zid;
        public double scale;
        public double minX;
        public double maxY;
        public int xTiles;
        public int yTiles;
        public int tileWidth = 256;
        public int tileHeight = 256;

        /** The metres (or degrees) a pixel covers: scale denominator x 0.28 mm. */
        public double pixelSpan(boolean degrees) {
            double metres = scale * 0.00028;
            return degrees ? metres / (6378137.0 * 2 * Math.PI / 360.0) : metres;
        }

        /** The top-left (corner 0) or bottom-right (corner 1) of the matrix. */
        public double[] getTileCorner(int corner, boolean degrees) {
            if (corner == 0) return new double[]{minX, maxY};
            double span = pixelSpan(degrees);
            return new double[]{minX + xTiles * tileWidth * span, maxY - yTiles * tileHeight * span};
        }
    }

    /**
     * The online map of the first group's first layer set when it is a spherical Mercator
     * (Google compatible) matrix set; null otherwise. Zoom z is the set's z-th matrix.
     */
    public MapSource toMapSource() {
        if (groups.length == 0 || groups[0].layerSets.length == 0) return null;
        WmtsLayerGroup g = groups[0];
        WmtsLayerSet set = g.layerSets[0];
        if (set.tiles.length == 0 || set.srs == null
                || !(set.srs.contains("3857") || set.srs.contains("900913") || set.srs.contains("GoogleMapsCompatible"))) {
            return null;
        }
        int tileSize = set.tiles[0].tileWidth;
        OnlineMapSource map = (OnlineMapSource) MapFactory.create(name, (int) id, url, null, 0, set.tiles.length - 1,
                MapSourceRegistry.mapProjectionForSize(tileSize), tileSize, true);
        map.setType(MapSource.MapType.WMTS);
        String template = g.urlTemplate != null ? g.urlTemplate
                : HttpRequestUtil.appendQuery(url, "SERVICE=WMTS&REQUEST=GetTile&VERSION=1.0.0&LAYER={Layer}&STYLE={Style}"
                + "&FORMAT={Format}&TILEMATRIXSET={TileMatrixSet}&TILEMATRIX={TileMatrix}&TILEROW={TileRow}&TILECOL={TileCol}");
        template = template.replaceAll("\\{(?i)layer\\}", g.layerId == null ? "" : g.layerId)
                .replaceAll("\\{(?i)style\\}", g.style == null ? "" : g.style)
                .replaceAll("\\{(?i)format\\}", g.format)
                .replaceAll("\\{(?i)tilematrixset\\}", set.layerSetId == null ? "" : set.layerSetId);
        if (g.params != null) template = HttpRequestUtil.appendQuery(template, g.params);
        map.setPath(template);
        map.setCacheable(cache);
        map.setDownloadable(down);
        map.setCredentials(user, pass);
        map.setHttpParams(new ArrayList<>(heads));
        for (int i = 0; i < map.layers.length; i++) {
            map.layers[i].identifier = set.tiles[i].zid;
        }
        map.setUrlProvider(TileUrlFactory.createRestUrl(map));
        return map;
    }
}
