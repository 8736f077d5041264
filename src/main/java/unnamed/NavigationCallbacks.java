package unnamed;

/**
 * A navigator that RouteTracker runs: along a route (RouteNavigator), to a waypoint
 * (NavigationTracker) or to a geocache. RouteTracker switches its alarms and tells it about
 * changed preferences and waypoints.
 */
public interface NavigationCallbacks {

    /** Ends the navigation for good. */
    void stop();

    /** Alarms (sound, voice) when a waypoint comes near: on. */
    void enableWptAlarm();

    void disableWptAlarm();

    /** Alarm when the position leaves the route: on. */
    void enableDistanceAlarm();

    void disableDistanceAlarm();

    /** Reads the alarm distances and units from the current profile again. */
    void onPreferencesChanged();

    /** The route's or target's waypoints changed: recompute what depends on them. */
    void onWaypointsChanged();
}
