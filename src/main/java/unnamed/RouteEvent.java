package unnamed;

/** Posted when the followed route or its target waypoint changes. */
public class RouteEvent extends Processor<RouteListener> {
    public static final Processor.Result<RouteListener> TYPE = new Processor.Result<>();

    @Override
    public Processor.Result<RouteListener> createResult() {
        return TYPE;
    }

    @Override
    public void process(RouteListener listener) {
        listener.onRouteEvent(this);
    }
}
