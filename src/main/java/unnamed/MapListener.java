package unnamed;

/**
 * An embedded map view that follows the map controller: position, zoom (as a map zoom level) and
 * rotation. It tells the controller its tile pixel size and zoom range.
 */
public interface MapListener {
    void onViewChanged(double lat, double lon, double zoom, float rotation);

    void onCenterChanged(double lat, double lon);

    void onAngleChanged(float angle);

    void onZoomChanged(double zoom);

    /** The tile size the view's zoom levels are counted in. */
    double getPixelSize();

    double getMinZoom();

    double getMaxZoom();
}
