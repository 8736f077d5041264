package unnamed;

/**
 * Told when a tile has been loaded (or has failed: null).
 */
public interface MapEvent {
    void tileReady(BitmapDecoder tile);
}
