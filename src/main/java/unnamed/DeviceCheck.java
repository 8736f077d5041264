package unnamed;

import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * A beta build stops BETA_DAYS days after it was installed or updated: the main map then shows
 * the "end of beta" notice (dialog 126). The answer is worked out once and kept until reset().
 * An update time that cannot be read counts as ended.
 */
public class DeviceCheck {

    public static final long BETA_DAYS = 60L;

    private static Boolean ended;

    public static boolean needsPermission(Activity activity) {
        if (ended == null) {
            ended = BuildFlags.beta && betaEnded(activity);
        }
        return ended;
    }

    private static boolean betaEnded(Activity activity) {
        long updated;
        try {
            updated = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            return true;
        }
        return updated <= 0L || System.currentTimeMillis() - updated > BETA_DAYS * 24L * 3600L * 1000L;
    }

    public static void reset() {
        ended = null;
    }
}
