package unnamed;

/**
 * One recorded GPS point of a track: position, elevation and time in milliseconds.
 */
public class TrackPoint2 extends GeoPoint {

    public long time;

    public TrackPoint2(double longitude, double latitude, float elevation, long time) {
        super(0, 0, longitude, latitude, elevation);
        this.time = time;
    }
}
