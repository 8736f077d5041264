package unnamed;

/** Receives the waypoint/track change events (FnVisitorAdapter, with the changed waypoint). */
public interface TrackHandle {
    void onTrackEvent(FnVisitorAdapter event);
}
