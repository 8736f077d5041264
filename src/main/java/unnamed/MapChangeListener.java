package unnamed;

public interface MapChangeListener {
    void onMapChange(MapChangeEvent event);

    /** Called after the map was redrawn; a listener that has nothing to add keeps this. */
    default void onMapRefresh() {
    }
}
