/*
 * Interpolates linearly between two rectangles for animations, edge by edge, truncating each
 * offset toward zero.
 */
package unnamed;

import android.animation.TypeEvaluator;
import android.graphics.Rect;

public class RectEvaluator implements TypeEvaluator<Rect> {

    public Rect reusableRect;

    public RectEvaluator() {
    }

    public RectEvaluator(Rect reuseRect) {
        reusableRect = reuseRect;
    }

    @Override
    public Rect evaluate(float fraction, Rect startValue, Rect endValue) {
        // For example, left going from 0 to 10 at fraction 0.25 gives 2, because 2.5 truncates. A
        // supplied reusable rect is overwritten and returned on every call.
        int left = startValue.left + (int) ((endValue.left - startValue.left) * fraction);
        int top = startValue.top + (int) ((endValue.top - startValue.top) * fraction);
        int right = startValue.right + (int) ((endValue.right - startValue.right) * fraction);
        int bottom = startValue.bottom + (int) ((endValue.bottom - startValue.bottom) * fraction);
        if (reusableRect == null) {
            return new Rect(left, top, right, bottom);
        } else {
            reusableRect.set(left, top, right, bottom);
            return reusableRect;
        }
    }


}
