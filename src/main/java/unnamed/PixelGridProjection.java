/*
 * Maps between pixel positions and grid coordinates with linear spans set by initialize from a
 * bounds size and corner points. Pixel x follows Y upward from minY, and pixel y follows X
 * downward from maxX. A separate pair of methods converts between coordinates and a unit scaled by
 * 36000, swapping the two values as it does so.
 */
package unnamed;

/** Projection from pixels to grid coordinates */
public class PixelGridProjection implements Projection2{
  public int width;
  public int height;
  public double ySpan;
  public double xSpan;
  public double minY;
  public double maxX;
  public double maxY;


  public PixelGridProjection(Bounds bounds, GeoPoint2 min, GeoPoint2 max,
      GeoPoint2 u, GeoPoint2 v) {
    // The min argument supplies maxX, u supplies maxY, and v supplies both minX and minY.
    initialize(bounds, min, u, v);
  }

  /** Returns <code>true</code> */
  @Override
  public boolean isReady() {
    return true;
  }

  /** Returns <code>null</code> */
  @Override
  public GridDefinition getProjectionData() {
    return null;
  }

  /** Converts pixels to grid coordinates */
  @Override
  public double[] pixelsToCoords(int px, int py, double[] coords) {
    if (coords == null)
      coords = new double[2];
    // For example, with minY 10, ySpan 2 and width 100, px 50 gives coords[1] = 11.
    coords[1] = minY + (px * ySpan / width);
    coords[0] = maxX - (py * xSpan / width);
    return coords;
  }


  /** Converts grid coordinates to pixels */
  @Override
  public int[] coordsToPixels(double x, double y, int[] pixels) {
    if (pixels == null)
      pixels = new int[2];
    double[] scaled = new double[2];
    // The scaled input is first divided back by 36000 and swapped; the linear pixel mapping is
    // then applied to the result.
    scaledToCoord(x, y, scaled);
    metersToPixels(scaled[0], scaled[1], pixels);
    return pixels;
  }

  @Override
  public double[] pixelsToCoordsAlt(int px, int py, double[] coords) {
    if (coords == null)
      coords = new double[2];
    pixelsToCoords(px, py, coords);
    // Pixels are first turned into coordinates, and those are then converted in place into the
    // 36000-scaled unit.
    coordsToMeters(coords[0], coords[1], coords);
    return coords;
  }

  @Override
  public double[] coordsToMeters(double x, double y, double[] meters) {
    if (meters == null)
      meters = new double[2];
    // This is the exact inverse of scaledToCoord: a value passed through both methods returns
    // unchanged.
    meters[0] = y * 36000f;
    meters[1] = x * 36000f;
    return meters;
  }

  @Override
  public int[] metersToPixels(double x, double y, int[] pixels) {
    if (pixels == null)
      pixels = new int[2];
    // The cast truncates toward zero, so fractional pixel positions are dropped.
    pixels[1] = (int)((maxX - x) * width / xSpan);
    pixels[0] = (int)((y - minY) * width / ySpan);
    return pixels;
  }

  /** Divides both values by 36000 and swaps them */
  public double[] scaledToCoord(double gridX, double gridY, double coord[]) {
    if (coord == null)
      coord = new double[2];
    coord[0] = gridY / 36000.0;
    coord[1] = gridX / 36000.0;
    return coord;
  }


  public final void initialize(Bounds bSize, GeoPoint2 xMaxPoint, GeoPoint2 yMaxPoint, GeoPoint2 minPoint) {
    width = (int) bSize.getWidth();
    height = (int) bSize.getHeight();
    double minX = minPoint.getX();
    maxX = xMaxPoint.getX();
    minY = minPoint.getY();
    maxY = yMaxPoint.getY();
    xSpan = maxX - minX;
    ySpan = maxY - minY;
  }

}
