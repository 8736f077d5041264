package unnamed;

/**
 * A point placed on the map: its position in map pixels of the current layer and its
 * coordinates. update() places it again on another layer from its coordinates.
 */
public class CanvasRenderer {

    public int pixelX;
    public int pixelY;
    public final double longitude;
    public final double latitude;
    public final float altitude;

    public CanvasRenderer(int pixelX, int pixelY, double longitude, double latitude, float altitude) {
        this.pixelX = pixelX;
        this.pixelY = pixelY;
        this.longitude = longitude;
        this.latitude = latitude;
        this.altitude = altitude;
    }

    public void update(Projection2 projection, int[] out) {
        if (projection == null) return;
        projection.metersToPixels(latitude, longitude, out);
        pixelX = out[0];
        pixelY = out[1];
    }
}
