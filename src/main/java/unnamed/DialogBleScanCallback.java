package unnamed;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.obdera.oruxmaps.actividades.DeviceScanActivityDialog;

/**
 * The scan dialog has no list: the device whose address the caller passed as "mac" is the answer,
 * or without one the first device found. The scan stops and the dialog returns the device's address
 * under DeviceScanActivityDialog.EXTRA_DEVICE_ADDRESS.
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
                String wanted = activity.getIntent().getStringExtra("mac");
                if (activity.isFinishing()
                        || (wanted != null && wanted.length() > 0 && !wanted.equalsIgnoreCase(device.getAddress()))) {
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
