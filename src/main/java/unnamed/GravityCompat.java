/*
 * Positions a w-by-h box inside a container by gravity, using the layout-direction-aware Gravity
 * methods on API 17 and later and the older ones before.
 */
package unnamed;

import android.graphics.Rect;
import android.os.Build;
import android.view.Gravity;

public final class GravityCompat {
    public static void apply(int gravity, int w, int h,
                             Rect container, Rect outRect, int layoutDirection) {
        if (Build.VERSION.SDK_INT >= 17) {
            Gravity.apply(gravity, w, h, container, outRect, layoutDirection);
        } else {
            Gravity.apply(gravity, w, h, container, outRect);
        }
    }
    public static int getAbsoluteGravity(int gravity, int layoutDirection) {
        if (Build.VERSION.SDK_INT >= 17) {
            return Gravity.getAbsoluteGravity(gravity, layoutDirection);
        }
        // Clearing the relative bit turns START into LEFT and END into RIGHT, so the result is
        // always left-to-right.
        return gravity & ~Gravity.RELATIVE_LAYOUT_DIRECTION;
    }
}
