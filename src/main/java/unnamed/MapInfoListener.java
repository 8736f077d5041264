package unnamed;

/** Told when map tiles must be drawn again. */
public interface MapInfoListener {
    void onMapInfo(MapInfoEvent event);
}
