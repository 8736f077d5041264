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
}
