/*
 * Draws a magenta ring at the navigation target. setWaypoint replaces the only renderer with one
 * at the target's coordinates, or leaves none when the target is null. draw paints the ring on
 * pass 1.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/** Marks the waypoint the navigation leads to with a ring on the map. */
public class NavigationPanel extends AbstractOverlay {

    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public NavigationPanel() {
        paint.setColor(Color.MAGENTA);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4.0f);
    }

    @Override
    public void initialize() {
    }

    public void setWaypoint(Waypoint3 target) {
        clearRenderers();
        if (target == null) return;
        // Only the geographic position is given here.
        addRenderer(new CanvasRenderer(0, 0, target.longitude, target.latitude, 0.0f));
        // Before the overlay is attached to a map view, nothing is passed on to onTileLoaded.
        if (mapView != null) {
            onTileLoaded(mapView, layerIndex);
        }
    }

    @Override
    public void draw(Canvas canvas, int pass, int offsetX, int offsetY, int width, int height, float scale) {
        if (!paintEnabled || pass != 1 || firstRenderer == null) return;
        // The radius is divided by zoomLevel, so it is 14 px at zoom level 1 and 7 px at 2.
        canvas.drawCircle(firstRenderer.pixelX - offsetX, firstRenderer.pixelY - offsetY, 14.0f / zoomLevel, paint);
    }
}
