package unnamed;

/** Receives route changes (RouteEvent). */
public interface RouteListener {
    void onRouteEvent(RouteEvent event);
}
