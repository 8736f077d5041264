package unnamed;

import android.os.Handler;

import java.util.List;

/**
 * A route computation between waypoints by a router (GraphHopper, BRouter, the All-Terrain app).
 * The result goes to the handler as message 6749: the route Track as obj, or an error text.
 */
public interface RoutingTask {

    /** Starts the computation; params are the router's options (profile, vehicle, locale...). */
    void route(List<Waypoint3> waypoints, Handler handler, boolean online, String... params);

    /** No result is sent after this. */
    void cancel();
}
