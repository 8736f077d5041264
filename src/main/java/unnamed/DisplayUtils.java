/*
 * Reads the platform's own dimension resources for the status and navigation bar heights, in
 * pixels.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;

/** Heights of the system bars, which the map keeps clear in full screen. */
public class DisplayUtils {

    public static int getStatusBarHeight(Context context) {
        return systemDimension(context, "status_bar_height");
    }

    public static int getNavigationBarHeight(Context context) {
        return systemDimension(context, "navigation_bar_height");
    }

    private static int systemDimension(Context context, String name) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier(name, "dimen", "android");
        // getIdentifier returns 0 for an unknown name, so a bar the platform does not define
        // counts as 0 pixels.
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}
