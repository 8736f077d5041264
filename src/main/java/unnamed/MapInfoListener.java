/*
 * Receives each MapInfoEvent through onMapInfo.
 */
package unnamed;

public interface MapInfoListener {
    void onMapInfo(MapInfoEvent event);
}
