/*
 * Installs a painter on RoundRectDrawable that draws each shape with Canvas.drawRoundRect, using
 * one radius for both corner axes.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public class RoundRectStyle extends ShadowCardDelegate {

    @Override
    public void installPainter() {
        // Assigned through the class, so it replaces the painter used by every RoundRectDrawable.
        RoundRectDrawable.painter = new RoundRectDrawable.Painter() {
            @Override
            public void draw(Canvas canvas, RectF bounds, float radius, Paint paint) {
                canvas.drawRoundRect(bounds, radius, radius, paint);
            }
        };
    }
}
