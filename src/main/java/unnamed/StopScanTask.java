/*
 * Ends the scan screen's Bluetooth LE scan. It clears the scanning flag, stops the scan with the
 * screen's own callback when an adapter exists, then invalidates the options menu so it is rebuilt
 * after the flag change.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;

import com.obdera.oruxmaps.actividades.DeviceScanActivity;

/** Ends the scan screen's scan when its time is up. */
public class StopScanTask implements Runnable {

    private final DeviceScanActivity activity;

    public StopScanTask(DeviceScanActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        DeviceScanActivity.setScanning(activity, false);
        BluetoothAdapter adapter = DeviceScanActivity.getBluetoothAdapter(activity);
        if (adapter != null) {
            adapter.stopLeScan(DeviceScanActivity.getScanCallback(activity));
        }
        activity.invalidateOptionsMenu();
    }
}
