package unnamed;

/**
 * The trip service's reply with one trip's track and waypoints.
 */
public class TrackResponse implements Counter {
    public int type;
    public Track track;

    @Override
    public int getCount() {
        return type;
    }
}
