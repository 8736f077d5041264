/*
 * Forwards the map controller's view changes to a VTM Map. Each handler reads the map's current
 * MapPosition, changes only the fields the event carries, and writes the position back, so the
 * other fields are kept. Zoom limits come from the map's viewport, and the pixel size is fixed.
 */
package unnamed;

import org.oscim.core.MapPosition;
import org.oscim.map.Map;

/**
 * Moves an embedded VTM map with the map controller: centre, zoom level and rotation. Without a
 * map every call does nothing.
 */
public class DefaultScaler implements MapListener {

    /**
     * May be null, which turns every handler into a no-op and makes both zoom limits 0.
     */
    private final Map map;

    public DefaultScaler(Map map) {
        this.map = map;
    }

    @Override
    public void onViewChanged(double lat, double lon, double zoom, float rotation) {
        if (map == null) return;
        MapPosition position = map.getMapPosition();
        position.setPosition(lat, lon);
        position.setZoom(zoom);
        // The sign is flipped between the two conventions: a rotation of 30 becomes a bearing of
        // -30.
        position.setBearing(-rotation);
        map.setMapPosition(position);
    }

    @Override
    public void onCenterChanged(double lat, double lon) {
        if (map == null) return;
        MapPosition position = map.getMapPosition();
        position.setPosition(lat, lon);
        map.setMapPosition(position);
    }

    @Override
    public void onAngleChanged(float angle) {
        if (map == null) return;
        MapPosition position = map.getMapPosition();
        position.setBearing(-angle);
        map.setMapPosition(position);
    }

    @Override
    public void onZoomChanged(double zoom) {
        if (map == null) return;
        MapPosition position = map.getMapPosition();
        position.setZoom(zoom);
        map.setMapPosition(position);
    }

    @Override
    public double getPixelSize() {
        // Fixed at 256 whatever the map's own tile size.
        return 256;
    }

    @Override
    public double getMinZoom() {
        return map != null ? map.viewport().getMinZoomLevel() : 0;
    }

    @Override
    public double getMaxZoom() {
        return map != null ? map.viewport().getMaxZoomLevel() : 0;
    }
}
