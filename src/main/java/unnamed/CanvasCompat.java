package unnamed;

import android.graphics.Canvas;
import android.os.Build;

public class CanvasCompat {
    /**
     * Compatibility call of Canvas#saveLayerAlpha()
     *
     * @param canvas   The canvas to create the layer on
     * @param left     The left edge of the canvas layer
     * @param top      The top edge of the canvas layer
     * @param right    The right edge of the canvas layer
     * @param bottom   The bottom edge of the canvas layer
     * @param alpha    The alpha value of the layer
     * @return         The value to pass to restoreToCount()
     */
    @SuppressWarnings("deprecation")
    public static int saveLayerAlphaCompat(Canvas canvas,
                                           float left, float top,
                                           float right, float bottom, int alpha) {
        // Above API 21 the overload without save flags is used; older levels get the flagged
        // overload with ALL_SAVE_FLAG. Either way, the returned count is what restoreToCount()
        // expects.
        if (Build.VERSION.SDK_INT > 21) {
            return canvas.saveLayerAlpha(left, top, right, bottom, alpha);
        }
        else {
            return canvas.saveLayerAlpha(left, top, right, bottom, alpha, Canvas.ALL_SAVE_FLAG);
        }
    }
}
