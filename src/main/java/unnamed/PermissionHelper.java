package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permissions: asks for what is missing and runs the waiting job once all is granted. The
 * screen's onRequestPermissionsResult hands the answer back (onPermissionGranted).
 */
public final class PermissionHelper {

    /** Request code of checkPermissions. */
    public static final int REQUEST_BASE = 11;
    /** What the app needs to work with maps and tracks. */
    static final String[] BASE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION};

    private static Runnable pending;

    private PermissionHelper() {
    }

    public static boolean isGranted(Activity activity, String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True if the permission is granted; else asks for it with the request code (after showing the
     * reason msgRes when explain is set and Android suggests it) and returns false.
     */
    public static boolean requestPermission(Activity activity, boolean explain, String permission, int msgRes, int requestCode) {
        if (isGranted(activity, permission)) {
            return true;
        }
        if (explain && msgRes != 0 && ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            Toast2.makeText(activity, msgRes, Toast.LENGTH_LONG).show();
        }
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        return false;
    }

    public static boolean requestPermission(Activity activity, String permission, int requestCode, boolean explain) {
        return requestPermission(activity, explain, permission, 0, requestCode);
    }

    /** Asks for the base permissions that are missing; the job runs once all are granted (now, if they are). */
    public static void checkPermissions(Activity activity, Runnable onGranted) {
        List<String> missing = new ArrayList<>();
        for (String p : BASE) {
            if (!isGranted(activity, p)) {
                missing.add(p);
            }
        }
        if (missing.isEmpty()) {
            pending = null;
            if (onGranted != null) {
                onGranted.run();
            }
            return;
        }
        pending = onGranted;
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_BASE);
    }

    public static void checkPermissions(Activity activity) {
        checkPermissions(activity, null);
    }

    /** A base permission was granted: asks for the rest, or runs the waiting job. */
    public static void onPermissionGranted(Activity activity) {
        checkPermissions(activity, pending);
    }
}
