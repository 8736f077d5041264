package unnamed;

/**
 * A geographic point that also holds its last screen position: the base of the waypoints shown on
 * the map.
 */
public class ScreenPoint extends GeoPoint {

    public int screenX;
    public int screenY;

    public ScreenPoint(int x, int y, double longitude, double latitude, float elevation) {
        super(0, 0, longitude, latitude, elevation);
        this.screenX = x;
        this.screenY = y;
    }

    /** Places the point on the map: its pixel position in the projection (into buffer). */
    public void project(Projection2 projection, int[] buffer) {
        int[] xy = projection.metersToPixels(latitude, longitude, buffer);
        screenX = xy[0];
        screenY = xy[1];
    }
}
