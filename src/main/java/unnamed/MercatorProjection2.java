/*
 * Converts between latitude/longitude and Web Mercator pixel positions in a square world of
 * tileSize·2^zoom pixels. origin is added to coordinates before projecting and subtracted after
 * inverting. latToY and lngToX project, and yToLat and xToLng invert them. The interface methods
 * chain these steps: coordsToMeters yields offsets from the world centre, latLngToPixelDouble
 * turns such offsets back into latitude and longitude, and metersToPixels projects again.
 * PROJECTIONS caches one instance for each zoom from 0 to 21, with a zero origin and 256-pixel
 * tiles.
 */
package unnamed;

/**
 * Mercator投影类。
 */
public class MercatorProjection2 implements Projection2 {

    public static final Projection2[] PROJECTIONS = new MercatorProjection2[22];
    public final int zoom;
    public final double[] origin;
    public final int tileSize;
    public final int worldSize;
    public final int minY;
    public final int minX;
    public final double pixelsPerRadian;

    static {
        for (int zoomLevel = 0; zoomLevel < 22; ++zoomLevel) {
            PROJECTIONS[zoomLevel] = new MercatorProjection2(zoomLevel, new GeoPoint2(0.0d, 0.0d), 256);
        }
    }

    public MercatorProjection2(int zoomLevel, GeoPoint2 origin) {
        this(zoomLevel, origin, 256);
    }

    public MercatorProjection2(int zoomLevel, GeoPoint2 origin, int tileSize) {
        this.origin = new double[2];
        this.zoom = zoomLevel;
        this.tileSize = tileSize;
        // Example: zoom 3 with 256-pixel tiles gives worldSize 2048, minX and minY of -1024, and
        // pixelsPerRadian of 2048/2π ≈ 326.
        this.worldSize = tileSize * (1 << zoomLevel);
        this.minX = -this.worldSize / 2;
        this.minY = -this.worldSize / 2;
        this.pixelsPerRadian = (double) this.worldSize / 6.283185307179586d;
        this.origin[0] = origin.getLatitude();
        this.origin[1] = origin.getLongitude();
    }

    /**
     * Indexes the cached array directly, so a zoom outside 0..21 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static Projection2 forZoom(int zoomLevel) {
        return PROJECTIONS[zoomLevel];
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public double[] pixelsToCoords(int x, int y, double[] buffer) {
        buffer[0] = yToLat(y);
        buffer[1] = xToLng(x);
        return buffer;
    }

    @Override
    public int[] coordsToPixels(double lat, double lng, int[] buffer) {
        // Reads lat as an east offset and lng as a north offset from the world centre, turns them
        // into latitude and longitude, and then projects those into pixel x at index 0 and pixel y
        // at index 1.
        if (buffer == null) {
            buffer = new int[2];
        }
        double[] tempBuffer = new double[2];
        latLngToPixelDouble(lat, lng, tempBuffer);
        metersToPixels(tempBuffer[0], tempBuffer[1], buffer);
        return buffer;
    }

    @Override
    public double[] pixelsToCoordsAlt(int x, int y, double[] buffer) {
        if (buffer == null) {
            buffer = new double[2];
        }
        pixelsToCoords(x, y, buffer);
        coordsToMeters(buffer[0], buffer[1], buffer);
        return buffer;
    }

    @Override
    public GridDefinition getProjectionData() {
        return null;
    }

    @Override
    public double[] coordsToMeters(double lat, double lng, double[] buffer) {
        if (buffer == null) {
            buffer = new double[2];
        }
        // Gives centre-based offsets: index 0 is x minus worldSize/2 (east) and index 1 is
        // worldSize/2 minus y (north). Example with worldSize 256 and a zero origin: (0, 0) gives
        // x 128 and y 128, so both offsets are 0.
        buffer[1] = (double) (this.minX + this.worldSize) - latToY(lat);
        buffer[0] = (double) this.minY + lngToX(lng);
        return buffer;
    }

    @Override
    public int[] metersToPixels(double x, double y, int[] buffer) {
        buffer[1] = latToY(x);
        buffer[0] = lngToX(y);
        return buffer;
    }

    public int latToY(double lat) {
        // Latitude is clamped to ±85.0511°, where Mercator y reaches the top and bottom of the
        // square world, and the pixel result is capped at worldSize - 1. Example: latitude 0 gives
        // sin 0 and log 1 = 0, so y = worldSize/2, which is 128 at worldSize 256.
        lat = Math.max(-85.05112877980659d, Math.min(85.05112877980659d, lat + this.origin[0]));
        double sinLat = Math.sin(Math.toRadians(lat));
        return Math.min((int) ((double) this.worldSize * (0.5d - (Math.log((sinLat + 1.0d) / (1.0d - sinLat)) / 12.566370614359172d))), this.worldSize - 1);
    }

    public final int lngToX(double lng) {
        lng += this.origin[1];
        // Longitudes -180..180 map linearly onto 0..worldSize. Longitude 180 itself would give
        // worldSize, so it is capped to worldSize - 1.
        return Math.min((int) ((double) this.worldSize * (lng + 180.0d) / 360.0d), this.worldSize - 1);
    }

    public final double xToLng(int x) {
        return (((double) x * 360.0d / (double) this.worldSize) - 180.0d) - this.origin[1];
    }

    public double yToLat(int y) {
        // Inverse of latToY: adding minX re-centres the pixel row, so y = worldSize/2 gives exp(0)
        // = 1, atan 1 = π/4 and a latitude of 0. A smaller y gives a positive latitude.
        return -Math.toDegrees((1.5707963267948966d - (2.0d * Math.atan(Math.exp(((double) (y + this.minX) * -1.0d) / this.pixelsPerRadian))))) - this.origin[0];
    }

    public double[] latLngToPixelDouble(double lat, double lng, double[] buffer) {
        if (buffer == null) {
            buffer = new double[2];
        }
        buffer[0] = yToLat((int) ((double) (this.worldSize + this.minX) - lng));
        buffer[1] = xToLng((int) (lat - (double) this.minY));
        return buffer;
    }


}
