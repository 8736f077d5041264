package unnamed;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * The calibrator's layer. A calibration point pairs a map pixel with the position where the user
 * really is (the map is shifted by MapController.prepareCalibration); the point is drawn as a
 * cross.
 */
public class CalibrationLayer extends AbstractOverlay {

    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CalibrationLayer(boolean visible) {
        paintEnabled = visible;
        paint.setColor(Color.RED);
        paint.setStrokeWidth(3.0f);
    }

    @Override
    public void initialize() {
    }

    public void addCalibrationPoint(CanvasRenderer point) {
        addRenderer(point);
    }

    @Override
    public void draw(Canvas canvas, int pass, int offsetX, int offsetY, int width, int height, float scale) {
        if (!paintEnabled || pass != 1) return;
        float size = 12.0f / zoomLevel;
        for (CanvasRenderer point : new CanvasRenderer[]{firstRenderer, secondRenderer}) {
            if (point == null) continue;
            float x = point.pixelX - offsetX;
            float y = point.pixelY - offsetY;
            canvas.drawLine(x - size, y, x + size, y, paint);
            canvas.drawLine(x, y - size, x, y + size, paint);
        }
    }
}
