/*
 * Gives each view in a visibility transition a start delay proportional to its distance from the
 * epicenter. The delay is negative for views leaving and positive for views appearing.
 */
package unnamed;

import android.graphics.Rect;
import android.support.transition.Transition;
import android.support.transition.TransitionValues;
import android.support.transition.VisibilityPropagation;
import android.view.ViewGroup;

public class TransitionDelayCalculator extends VisibilityPropagation {

    public float durationFactor = 3.0f; // Bigger number, less delay

    @Override
    public long getStartDelay(ViewGroup sceneRoot, Transition transition,
                               TransitionValues startValues, TransitionValues endValues) {
        if (startValues == null && endValues == null) {
            return 0;
        }

        // Leaving views use their start position with sign -1. A view that has end values and was
        // not visible at the start (visibility 0 is View.VISIBLE) uses its end position with sign
        // +1.
        int direction = -1;
        TransitionValues values = startValues;
        if (endValues != null && getViewVisibility(startValues) != 0) {
            values = endValues;
            direction = 1;
        }

        int x = getViewX(values);
        int y = getViewY(values);

        int c0X;
        int c0Y;
        Rect rect = transition.getEpicenter();
        if (rect != null) {
            c0X = rect.centerX();
            c0Y = rect.centerY();
        } else {
            int[] loc = new int[2];
            sceneRoot.getLocationOnScreen(loc);
            c0X = Math.round(loc[0] + sceneRoot.getWidth() / 2 + sceneRoot.getTranslationX());
            c0Y = Math.round(loc[1] + sceneRoot.getHeight() / 2 + sceneRoot.getTranslationY());
        }

        float distanceFraction = distance(x, y, c0X, c0Y)
                / distance(0, 0, sceneRoot.getWidth(), sceneRoot.getHeight());

        long duration = transition.getDuration();
        // A negative duration means none was set, so 300 ms is assumed.
        if (duration < 0) {
            duration = 300;
        }

        // Example: duration 300, factor 3 and distance fraction 0.5 give 300 / 3 × 0.5 = 50 ms, or
        // -50 for a leaving view.
        return Math.round(direction * duration / durationFactor * distanceFraction);
    }

    public static float distance(float x1, float y1, float x2, float y2) {
        float x = x2 - x1;
        float y = y2 - y1;
        return (float) Math.sqrt(x * x + y * y);
    }
}
