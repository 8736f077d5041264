package unnamed;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.obdera.oruxmaps.actividades.DeviceScanActivityDialog;

/**
 * The scan dialog has no list: the first device found is the answer. The scan stops and the dialog
 * returns the device's address under DeviceScanActivityDialog.EXTRA_DEVICE_ADDRESS.
 */
public class DialogBleScanCallback implements BluetoothAdapter.LeScanCallback {

    private final DeviceScanActivityDialog activity;

    public DialogBleScanCallback(DeviceScanActivityDialog activity) {
        this.activity = activity;
    }

    @Override
    public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    return;
                }
                DeviceScanActivityDialog.setScanning(activity, false);
                DeviceScanActivityDialog.getBluetoothAdapter(activity).stopLeScan(DialogBleScanCallback.this);
                Intent result = new Intent();
                result.putExtra(DeviceScanActivityDialog.EXTRA_DEVICE_ADDRESS, device.getAddress());
                activity.setResult(Activity.RESULT_OK, result);
                activity.finish();
            }
        });
    }
}
