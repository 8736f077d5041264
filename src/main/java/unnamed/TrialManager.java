package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.obdera.oruxmaps.actividades.ActivityDialog;

/**
 * The trial edition runs for TRIAL_DAYS days from its installation. After that the screen that
 * checks closes and the "expired" notice (ActivityDialog 69) shows. An installation time that
 * cannot be read, or one later than now, counts as expired.
 */
public class TrialManager {

    public static final long TRIAL_DAYS = 15L;

    public static boolean checkTrialExpired(Activity activity) {
        long installed;
        try {
            installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            installed = 0L;
        }
        boolean expired = installed <= 0L || installed > System.currentTimeMillis()
                || System.currentTimeMillis() - installed > TRIAL_DAYS * 24L * 3600L * 1000L;
        if (expired) {
            activity.startActivity(new Intent(activity, ActivityDialog.class).putExtra("dialogo", 69));
            activity.finish();
        }
        return expired;
    }
}
