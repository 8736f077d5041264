package unnamed;

import android.location.Location;

/**
 * One zoom level of a map: the image size in pixels, its tiles, the four calibrated corners
 * (top left, bottom right, top right, bottom left), its latitude/longitude limits and the
 * projection between pixels and coordinates built from them.
 */
public class MapLayer {
    public final MapSource owner;
    public int height;
    public int width;
    public int tileSize;
    public int zoom;
    public int tilesX;
    public int tilesY;
    public final GeoPoint[] corners = new GeoPoint[4];
    /** 0 min lat, 1 max lat, 2 min lon, 3 max lon. */
    public final double[] limits = new double[4];
    public final double[] extent = new double[4];
    public int marginX;
    public int marginY;
    public boolean trueLimits;
    public boolean visible = true;
    public boolean overlay;
    public boolean tiled = true;
    public String identifier;
    /** Shift applied to the map (lat, lon), the origin of tile-pyramid projections. */
    public double shiftLat;
    public double shiftLon;
    public Projection2 projection;
    public double scale = Double.MAX_VALUE;

    public MapLayer(MapSource owner, int height, int width, int tileSize, int zoom, int tilesX, int tilesY) {
        this.owner = owner;
        this.height = height;
        this.width = width;
        this.tileSize = tileSize;
        this.zoom = zoom;
        this.tilesX = tilesX;
        this.tilesY = tilesY;
        this.identifier = String.valueOf(zoom);
    }

    public void setCorners(GeoPoint tl, GeoPoint br, GeoPoint tr, GeoPoint bl) {
        corners[0] = tl;
        corners[1] = br;
        corners[2] = tr;
        corners[3] = bl;
        projection = null;
        scale = Double.MAX_VALUE;
    }

    public GeoPoint getPoint(int i) {
        return corners[i];
    }

    public void setBounds(double minLat, double maxLat, double minLon, double maxLon) {
        limits[0] = minLat;
        limits[1] = maxLat;
        limits[2] = minLon;
        limits[3] = maxLon;
    }

    public double getLimit(int i) {
        return limits[i];
    }

    public void setExtent(double a, double b, double c, double d) {
        extent[0] = a;
        extent[1] = b;
        extent[2] = c;
        extent[3] = d;
    }

    public void setMargins(int marginX, int marginY) {
        this.marginX = marginX;
        this.marginY = marginY;
    }

    public int getMarginX() {
        return marginX;
    }

    public int getMarginY() {
        return marginY;
    }

    public void setTrueLimits(boolean trueLimits) {
        this.trueLimits = trueLimits;
    }

    public boolean isTrueLimits() {
        return trueLimits;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setOverlay(boolean overlay) {
        this.overlay = overlay;
    }

    public void setTiled(boolean tiled) {
        this.tiled = tiled;
    }

    public String getIdentifier() {
        return identifier;
    }

    /** Moves the layer by (dLat, dLon): corners, limits and the projection's origin. */
    public void shift(double dLat, double dLon) {
        for (GeoPoint p : corners) {
            if (p != null) {
                p.latitude += dLat;
                p.longitude += dLon;
            }
        }
        limits[0] += dLat;
        limits[1] += dLat;
        limits[2] += dLon;
        limits[3] += dLon;
        shiftLat += dLat;
        shiftLon += dLon;
        projection = null;
    }

    /** The projection of this level, built from the map's projection name and the corners. */
    public Projection2 getProjection() {
        if (projection == null) {
            // The tile projections subtract their origin when reading a pixel, so a shift that
            // adds to the coordinates (as the corners take it) is handed on negated.
            GeoPoint2 offset = new GeoPoint2(-shiftLat, -shiftLon);
            projection = ProjectionFactory.create(owner.projection == null ? "" : owner.projection,
                    MapSource.getSettings(), new Bounds(width, height),
                    geo(0), geo(2), geo(1), geo(3), zoom, offset);
        }
        return projection;
    }

    public GeoPoint2 geo(int i) {
        GeoPoint p = corners[i];
        return p == null ? new GeoPoint2(0, 0) : new GeoPoint2(p.latitude, p.longitude);
    }

    /** Latitude and longitude of the map's centre: of its area on MBTiles and mapsforge levels, whose image is the world, else of the image. */
    public double[] getCenter() {
        if (owner.getType() == MapSource.MapType.MBTILES || owner.getType() == MapSource.MapType.MAPSFORGE) {
            return new double[]{(limits[0] + limits[1]) / 2, (limits[2] + limits[3]) / 2};
        }
        return getProjection().pixelsToCoords(width / 2, height / 2, new double[2]);
    }

    /** Metres per pixel along the left edge, from the top-left to the bottom-left corner. */
    public double getDistance() {
        if (scale == Double.MAX_VALUE) {
            float[] dist = {0};
            try {
                Location.distanceBetween(corners[0].latitude, corners[0].longitude, corners[3].latitude, corners[3].longitude, dist);
            } catch (Exception e) {
                dist[0] = 20000000;
            }
            if (dist[0] < 10) {
                dist[0] = 20000000;
            }
            scale = dist[0] / Math.max(1, height);
        }
        return scale;
    }

    /** Ground metres a pixel covers at the point, measured over 100 pixels to the right. */
    public double getMetersPerPixel(double lat, double lon) {
        Projection2 p = getProjection();
        int[] xy = p.metersToPixels(lat, lon, new int[2]);
        double[] other = p.pixelsToCoords(xy[0] + 100, xy[1], new double[2]);
        float[] dist = new float[1];
        Location.distanceBetween(lat, lon, other[0], other[1], dist);
        return dist[0] / 100.0;
    }

    /**
     * Whether the point lies on this level: inside the latitude/longitude limits, or, with
     * byPixels, inside the image less its margins.
     */
    public boolean isWithin(double lon, double lat, boolean byPixels, int mode) {
        if (!byPixels || mode == 0) {
            return lat >= limits[0] && lat <= limits[1] && lon >= limits[2] && lon <= limits[3];
        }
        int[] xy = getProjection().metersToPixels(lat, lon, new int[2]);
        return xy[0] > marginX && xy[0] < width - marginX && xy[1] > marginY && xy[1] < height - marginY;
    }

    /** isWithin for (lat, lon); strict keeps the test to the latitude/longitude limits. */
    public boolean contains(double lat, double lon, boolean byPixels, boolean strict) {
        return isWithin(lon, lat, byPixels, strict ? 0 : 1);
    }

    /**
     * The angle in degrees between the image's up and north at the pixel (x, y) of the point
     * (lat, lon): 0 on north-up maps.
     */
    public float zoomFor(int x, int y, double lat, double lon) {
        int[] north = getProjection().metersToPixels(lat + 0.01, lon, new int[2]);
        return (float) Math.toDegrees(Math.atan2(north[0] - x, y - north[1]));
    }
}
