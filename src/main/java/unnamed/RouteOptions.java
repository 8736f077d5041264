/*
 * Draws the two tapped points on drawing pass 1 only. With just the first point it draws a dot;
 * once both exist it draws the box they span. Positions are the points' pixel coordinates minus
 * the view offset.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * The layer of the map creator and the route measurer: the two points the user taps, joined by
 * the box they span.
 */
public class RouteOptions extends AbstractOverlay {

    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RouteOptions() {
        paintEnabled = true;
        paint.setColor(Color.BLUE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3.0f);
    }

    @Override
    public void initialize() {
    }

    @Override
    public void draw(Canvas canvas, int pass, int offsetX, int offsetY, int width, int height, float scale) {
        // Nothing is drawn when painting is off, on any other pass, or before a first point
        // exists.
        if (!paintEnabled || pass != 1 || firstRenderer == null) return;
        float x0 = firstRenderer.pixelX - offsetX;
        float y0 = firstRenderer.pixelY - offsetY;
        if (secondRenderer == null) {
            // The radius is divided by zoomLevel, so at zoomLevel 2 the dot's radius is 3.
            canvas.drawCircle(x0, y0, 6.0f / zoomLevel, paint);
            return;
        }
        float x1 = secondRenderer.pixelX - offsetX;
        float y1 = secondRenderer.pixelY - offsetY;
        // Taking min and max gives the same box whichever corner was tapped first.
        canvas.drawRect(Math.min(x0, x1), Math.min(y0, y1), Math.max(x0, x1), Math.max(y0, y1), paint);
    }
}
