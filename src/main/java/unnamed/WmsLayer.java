package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A WMS map: the service, its layers and styles, the coordinate system of the requests, zooms,
 * tile size and the area it covers (minx, miny, maxx, maxy in the coordinate system's units).
 */
public class WmsLayer {
    public long id = -1;
    public String name;
    public String description = "";
    public String url;
    public String version = "1.1.1";
    public String layers = "";
    public String styles = "";
    public String format = "image/png";
    public String srs = "EPSG:4326";
    public String addons = "";
    public String credits;
    public String user;
    public String password;
    public boolean cache = true;
    public boolean down = true;
    public int minZoom = 0;
    public int maxZoom = 18;
    public int maxTiles;
    public int tileSize = 256;
    public double[] bounds = {-180, -85.05112877980659, 180, 85.05112877980659};
    public List<Map.Entry<String, String>> httpParams = new ArrayList<>();
    /** The named layers of the server's capabilities: name and title. */
    public List<String[]> namedLayers = new ArrayList<>();

    /**
     * {"N" or "S", zone} for the UTM coordinate systems (WGS84 EPSG:326zz and 327zz, ETRS89
     * EPSG:258zz, ED50 EPSG:230zz), null for others.
     */
    public static Object[] utmZoneInfo(String srs) {
        if (srs == null || !srs.toUpperCase(Locale.US).startsWith("EPSG:")) return null;
        int code;
        try {
            code = Integer.parseInt(srs.substring(5).trim());
        } catch (NumberFormatException e) {
            return null;
        }
        if (code > 32600 && code <= 32660) return new Object[]{"N", code - 32600};
        if (code > 32700 && code <= 32760) return new Object[]{"S", code - 32700};
        if (code >= 25828 && code <= 25838) return new Object[]{"N", code - 25800};
        if (code >= 23028 && code <= 23038) return new Object[]{"N", code - 23000};
        return null;
    }

    /** The GetMap request with the four corners of a tile (min lon, min lat, max lon, max lat) left as %f. */
    public String requestTemplate() {
        boolean v13 = version != null && version.startsWith("1.3");
        String base = HttpRequestUtil.appendQuery(url, "");
        return base + "SERVICE=WMS&VERSION=" + version + "&REQUEST=GetMap&LAYERS=" + layers
                + (styles.startsWith("&") ? styles : "&STYLES=" + styles)
                + (v13 ? "&CRS=" : "&SRS=") + srs
                + (v13 && "EPSG:4326".equals(srs) ? "&BBOX=%2$f,%1$f,%4$f,%3$f" : "&BBOX=%1$f,%2$f,%3$f,%4$f")
                + "&WIDTH=" + tileSize + "&HEIGHT=" + tileSize + "&FORMAT=" + format + "&TRANSPARENT=TRUE" + addons;
    }

    /**
     * The online map of this WMS: tiles of a spherical Mercator pyramid requested by their
     * latitude/longitude corners. Only geographic coordinate systems are requested this way;
     * others give null.
     */
    public MapSource toMapSource() {
        if (!"EPSG:4326".equalsIgnoreCase(srs) && !"CRS:84".equalsIgnoreCase(srs)) return null;
        OnlineMapSource map = (OnlineMapSource) MapFactory.create(name, (int) id, url, credits, minZoom, maxZoom,
                MapSourceRegistry.mapProjectionForSize(tileSize), tileSize, true);
        map.setType(MapSource.MapType.WMS);
        map.setDescription(description);
        map.setPath(requestTemplate());
        map.setCacheable(cache);
        map.setDownloadable(down);
        map.setMaxTilesDay(maxTiles);
        map.setCredentials(user, password);
        map.setHttpParams(new ArrayList<>(httpParams));
        map.setUrlProvider(TileUrlFactory.createUrlForProjection(map));
        for (MapLayer l : map.layers) {
            l.setBounds(bounds[1], bounds[3], bounds[0], bounds[2]);
        }
        return map;
    }

    public MapParams toMapParams() {
        return (MapParams) toMapSource();
    }
}
