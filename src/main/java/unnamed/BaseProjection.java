package unnamed;

/**
 * A calibrated map image on a grid: the grid coordinates of three corners of the image (top
 * left at pixel 0,0, top right at width,0 and bottom left at 0,height) fix an affine transform
 * between pixels and grid coordinates. With a CRS transformer the coordinates are WGS84 and the
 * transformer shifts them to and from the CRS's datum.
 */
public abstract class BaseProjection implements Projection2 {
    public GridDefinition projection;
    public CrsTransformer transformer;
    /** Grid coordinates of the top-left pixel. */
    public double originX, originY;
    /** Grid units per pixel along x (a, b) and along y (c, d). */
    public double a, b, c, d;
    public double det;

    public GridDefinition grid() {
        return transformer != null ? transformer : projection;
    }

    /** Sets the transform from the corners' latitude/longitude. */
    public final void init(Bounds bounds, GeoPoint2 topLeft, GeoPoint2 topRight, GeoPoint2 bottomLeft) {
        double[] tl = toGrid(topLeft.getLatitude(), topLeft.getLongitude(), new double[2]);
        double[] tr = toGrid(topRight.getLatitude(), topRight.getLongitude(), new double[2]);
        double[] bl = toGrid(bottomLeft.getLatitude(), bottomLeft.getLongitude(), new double[2]);
        originX = tl[0];
        originY = tl[1];
        a = (tr[0] - tl[0]) / bounds.getWidth();
        b = (tr[1] - tl[1]) / bounds.getWidth();
        c = (bl[0] - tl[0]) / bounds.getHeight();
        d = (bl[1] - tl[1]) / bounds.getHeight();
        det = a * d - b * c;
    }

    /** WGS84 (with a transformer) or map-datum latitude/longitude to grid coordinates. */
    public double[] toGrid(double lat, double lon, double[] out) {
        if (transformer != null) {
            transformer.inverseSwapped(lat, lon, out);
            return transformer.project(out[0], out[1], out);
        }
        return projection.project(lat, lon, out);
    }

    public double[] fromGrid(double x, double y, double[] out) {
        if (transformer != null) {
            transformer.unproject(x, y, out);
            return transformer.forwardSwapped(out[0], out[1], out);
        }
        return projection.unproject(x, y, out);
    }

    @Override
    public int[] metersToPixels(double lat, double lon, int[] out) {
        double[] g = toGrid(lat, lon, new double[2]);
        return coordsToPixels(g[0], g[1], out);
    }

    /** Grid coordinates to pixels. */
    @Override
    public int[] coordsToPixels(double x, double y, int[] out) {
        if (out == null) out = new int[2];
        double dx = x - originX, dy = y - originY;
        out[0] = (int) Math.round((dx * d - dy * c) / det);
        out[1] = (int) Math.round((a * dy - b * dx) / det);
        return out;
    }

    @Override
    public double[] coordsToMeters(double lat, double lon, double[] out) {
        if (out == null) out = new double[2];
        return toGrid(lat, lon, out);
    }

    @Override
    public double[] pixelsToCoords(int px, int py, double[] out) {
        if (out == null) out = new double[2];
        pixelsToCoordsAlt(px, py, out);
        return fromGrid(out[0], out[1], out);
    }

    /** Pixels to grid coordinates. */
    @Override
    public double[] pixelsToCoordsAlt(int px, int py, double[] out) {
        if (out == null) out = new double[2];
        out[0] = originX + a * px + c * py;
        out[1] = originY + b * px + d * py;
        return out;
    }

    @Override
    public boolean isReady() {
        return grid() != null;
    }

    @Override
    public GridDefinition getProjectionData() {
        return grid();
    }
}
