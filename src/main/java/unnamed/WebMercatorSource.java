/*
 * Converts between pixel positions and geographic coordinates on a spherical Mercator world of
 * tileSize times 2^zoom pixels per side, shifted by the center given at construction. The latitude
 * and longitude row and column helpers are combined with the MathUtil forward and inverse
 * transforms. A static table holds one instance per zoom from 0 to 21, centered at 0,0.
 */
package unnamed;

/**
 * Spherical (Web) Mercator pixel projection for one zoom level and tile size.
 */
public class WebMercatorSource implements Projection2 {
    public final double[] origin = new double[2];
    public final int zoom;
    public final int worldSize;
    public final double pixelsPerRadian;
    public final int minX;
    public final int minY;
    public final int tileSize;

    public WebMercatorSource(int zoom, GeoPoint2 center,int tileSize) {
        this.zoom=zoom;
        this.tileSize=tileSize;
        // Zoom 3 with 256-pixel tiles gives a 2048-pixel world, and minX and minY are then -1024.
        worldSize=tileSize * (1 << zoom);
        minX=-worldSize / 2;
        minY=-worldSize / 2;
        // The world width spans 2π radians, so 2048 pixels give about 326 pixels per radian.
        pixelsPerRadian  = worldSize / (Math.PI * 2);
        origin[0]=center.getLatitude();
        origin[1]=center.getLongitude();
    }
    public WebMercatorSource(int zoom, GeoPoint2 center) {
        this(zoom,center,256);
    }

    @Override
    public double[] pixelsToCoords(int pixelX, int pixelY, double[] dest) {
        // A null dest allocates a new array; otherwise the results are written into the caller's
        // array and it is returned.
        if (dest == null) dest = new double[2];
        dest[0] = yToLat(pixelY);
        dest[1] = xToLng(pixelX);
        MathUtil.transformForward(dest[1], dest[0],dest);
        return dest;
    }

    @Override
    public int[] coordsToPixels(double coordX, double coordY, int[] dest) {
        if (dest == null) dest = new int[2];
        double[] m=new double[2];
        pixelToLatLng(coordX,coordY,m);
        metersToPixels(m[0],m[1],dest);
        return dest;
    }

    @Override
    public double[] pixelsToCoordsAlt(int pixelX, int pixelY, double[] dest) {
        if (dest == null) dest = new double[2];
        pixelsToCoords(pixelX,pixelY,dest);
        coordsToMeters(dest[0],dest[1],dest);
        return dest;
    }

    @Override
    public double[] coordsToMeters(double coordX, double coordY, double[] dest) {
        if (dest == null) dest = new double[2];
        MathUtil.transformInverse(coordY,coordX,dest);
        // dest[0] ends up with the longitude column plus minY, and dest[1] with the flipped
        // latitude row, minX + worldSize - latToY.
        final double px=minX + worldSize - latToY(dest[0]);
        final double py=lngToX(dest[1]) + minY;
        dest[0]=py;
        dest[1]=px;
        return dest;
    }

    @Override
    public int[] metersToPixels(double meterX, double meterY, int[] dest) {
        if (dest == null) dest = new int[2];
        double[] coords=new double[2];
        MathUtil.transformInverse(meterY,meterX,coords);
        final int py=latToY(coords[0]);
        final int px=lngToX(coords[1]);
        dest[0]=px;
        dest[1]=py;
        return dest;
    }

    /**
     * Indexes 0 to 21 only; forZoom with any other zoom throws ArrayIndexOutOfBoundsException.
     */
    public static final Projection2[] ZOOM_SOURCES = new WebMercatorSource[22];

    static {
        for (int i = 0; i < 22; ++i) {
            ZOOM_SOURCES[i] = new WebMercatorSource(i,new GeoPoint2(0,0));
        }
    }

    public static Projection2 forZoom(final int zoom) {
        return ZOOM_SOURCES[zoom];
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public GridDefinition getProjectionData() {
        return null;
    }

    public double yToLat(final int pixelY) {
        // Inverse Mercator: the row is shifted by minX, so at zoom 3 pixelY 1024 gives exp(0) = 1,
        // atan of π/4, and latitude 0 before the center latitude is subtracted.
        return -Math.toDegrees((Math.PI / 2) - 2 * Math.atan(Math.exp(-1.0 * (pixelY + minX) / pixelsPerRadian))) - origin[0];
    }

    public double[] pixelToLatLng(double pixelX, double pixelY, double[] dest) {
        if (dest == null) dest = new double[2];

        dest[0] = yToLat((int) (minX + worldSize - pixelY));
        dest[1] = xToLng((int) (pixelX - minY));
        MathUtil.transformForward(dest[1],dest[0],dest);
        return dest;
    }

    public final double xToLng(final int pixelX) {
        // Linear in x: in a 2048-pixel world, pixel 1024 gives 0 and pixel 0 gives -180, before
        // the center longitude is subtracted.
        return 360.0 * pixelX / worldSize - 180.0 - origin[1];
    }


    // latitude is clamped to the Mercator limit of about +-85.0511 degrees
    public int latToY(final double lat) {
        final double sinLat = Math.sin(Math.toRadians(Math.max(-85.05112877980659, Math.min(85.05112877980659, lat + origin[0]))));
        final double y = Math.log((1 + sinLat) / (1 - sinLat));
        // Latitude 0 maps to row 1024 of 2048; the cap at worldSize - 1 keeps the southern limit
        // inside the last row.
        return Math.min((int) (worldSize * (0.5 - y / (4 * Math.PI))), worldSize - 1);
    }

    public final int lngToX(final double lng) {
        // Longitude 180 would give worldSize, so it is capped to the last column, while -180 gives
        // column 0.
        return Math.min((int) (worldSize * (lng + origin[1] + 180) / 360), worldSize - 1);
    }


}
