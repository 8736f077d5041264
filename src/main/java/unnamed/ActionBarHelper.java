package unnamed;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Surface;

/**
 * Keeps a screen in the orientation it has now, so a rotation does not restart it during a long
 * job or while a progress dialog is up.
 */
public final class ActionBarHelper {

    private ActionBarHelper() {
    }

    public static void lockOrientation(Activity activity) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        boolean landscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        int requested;
        if (landscape) {
            requested = (rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270)
                    ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else {
            requested = (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_180)
                    ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        activity.setRequestedOrientation(requested);
    }
}
