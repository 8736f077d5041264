package unnamed;

/**
 * Navigation to one geocache: the waypoint navigation of {@link NavigationTracker} aimed at the
 * cache within its own track (distance, bearing, time to it and the approach alarm).
 */
public class GeocacheNavigator extends NavigationTracker {

    /** The cache must stand in its track's waypoint list. */
    public void setTarget(Waypoint3 cache) {
        start(cache.track, cache);
    }
}
