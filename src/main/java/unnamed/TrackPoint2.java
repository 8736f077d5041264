package unnamed;

/**
 * One recorded GPS point of a track: position, elevation and time in milliseconds.
 */
public class TrackPoint2 {

    public double longitude;
    public double latitude;
    public float elevation;
    public long time;

    public TrackPoint2(double longitude, double latitude, float elevation, long time) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.elevation = elevation;
        this.time = time;
    }
}
