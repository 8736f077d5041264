package unnamed;

import android.app.Activity;

import com.obdera.oruxmaps.actividades.DeviceScanActivityDialog;

/** Ends the scan dialog's scan when its time is up; no device was found, so the dialog closes unanswered. */
public class ScanTimeoutTask implements Runnable {

    private final DeviceScanActivityDialog activity;

    public ScanTimeoutTask(DeviceScanActivityDialog activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        DeviceScanActivityDialog.setScanning(activity, false);
        DeviceScanActivityDialog.getBluetoothAdapter(activity).stopLeScan(DeviceScanActivityDialog.getScanCallback(activity));
        if (!activity.isFinishing()) {
            activity.setResult(Activity.RESULT_CANCELED);
            activity.finish();
        }
    }
}
