package unnamed;

/** Receives the map-state events (FlagElement: whether the map could follow the requested zoom). */
public interface OverlayHandle {
    void onEvent(FlagElement event);
}
