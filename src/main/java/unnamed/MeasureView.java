/*
 * A distance-measuring overlay. setXYMapa gets each new map centre, stores it, and on the first
 * call after enabling records that centre as the start renderer. It then writes the distance from
 * the start to the current location into the label. draw joins the start pixel to the latest
 * centre on pass 1. Enabling or disabling drops the start, so every measurement begins fresh.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.widget.TextView;

/**
 * Measuring on the main map: from the map centre where measuring began to the centre now, drawn
 * as a line, with the distance written in the given text view.
 */
public class MeasureView extends AbstractOverlay {

    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextView label;
    private final int[] centre = new int[2];

    public MeasureView(TextView label) {
        this.label = label;
        paint.setColor(Color.RED);
        paint.setStrokeWidth(4.0f);
    }

    @Override
    public void initialize() {
    }

    @Override
    public void setPintate(boolean enable) {
        super.setPintate(enable);
        // Clearing the renderers here makes the next setXYMapa record a new start point.
        clearRenderers();
    }

    @Override
    public void setXYMapa(Location location, int[] xy) {
        // The centre is stored even while disabled, so the line starts from the current centre
        // once measuring is switched on.
        centre[0] = xy[0];
        centre[1] = xy[1];
        if (!paintEnabled || location == null) return;
        // The start keeps both pixel and geographic coordinates. The pixel position is used for
        // drawing and the geographic one for the distance.
        if (firstRenderer == null) {
            addRenderer(new CanvasRenderer(xy[0], xy[1], location.getLongitude(), location.getLatitude(), 0.0f));
        }
        double meters = GeoMath.distance(firstRenderer.latitude, firstRenderer.longitude, location.getLatitude(), location.getLongitude());
        // post runs the text update on the label's UI thread, whatever thread setXYMapa is called
        // on.
        label.post(() -> label.setText(TimeFormat.formatDistance(meters)));
    }

    @Override
    public void draw(Canvas canvas, int pass, int offsetX, int offsetY, int width, int height, float scale) {
        // Nothing is drawn before a start point exists or outside pass 1.
        if (!paintEnabled || pass != 1 || firstRenderer == null) return;
        canvas.drawLine(firstRenderer.pixelX - offsetX, firstRenderer.pixelY - offsetY,
                centre[0] - offsetX, centre[1] - offsetY, paint);
    }
}
