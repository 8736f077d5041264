/*
 * Takes each device a BLE scan reports and adds it to the scan screen's adapter, ignoring signal
 * strength and scan record.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.obdera.oruxmaps.actividades.DeviceScanActivity;

/** Adds each device the scan finds to the scan screen's list (on the UI thread). */
public class BleScanCallback implements BluetoothAdapter.LeScanCallback {

    private final DeviceScanActivity activity;

    public BleScanCallback(DeviceScanActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Posting to the UI thread keeps every change to the adapter's list on the thread that
        // also runs getView.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BleDeviceAdapter adapter = DeviceScanActivity.getDeviceAdapter(activity);
                // With no adapter the result is dropped instead of failing.
                if (adapter != null) {
                    adapter.addDevice(device);
                }
            }
        });
    }
}
