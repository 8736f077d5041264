package unnamed;

import android.bluetooth.BluetoothAdapter;

/** The state of the Bluetooth adapter as the sensor toggles ask it. */
public class BluetoothUtils {

    /** 1: the device has no Bluetooth; 2: it is switched off; 0: ready. */
    public static int checkAdapter() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) return 1;
        return adapter.isEnabled() ? 0 : 2;
    }
}
