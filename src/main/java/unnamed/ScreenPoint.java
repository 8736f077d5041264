package unnamed;

/**
 * A geographic point that also holds its last screen position: the base of the waypoints shown on
 * the map.
 */
public class ScreenPoint {

    public int screenX;
    public int screenY;
    public double longitude;
    public double latitude;
    public float elevation;

    public ScreenPoint(int x, int y, double longitude, double latitude, float elevation) {
        this.screenX = x;
        this.screenY = y;
        this.longitude = longitude;
        this.latitude = latitude;
        this.elevation = elevation;
    }
}
