/*
 * Keeps an ordered list of Bluetooth devices without repeats and feeds it to an Android list view.
 * addDevice and clear change the list and notify the view. getView fills one row per device with
 * its name, or a fallback string, and its address.
 */
package unnamed;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obdera.oruxmaps.R;

import java.util.ArrayList;

/** The devices a BLE scan found, each once, shown with name and address. */
public class BleDeviceAdapter extends BaseAdapter {

    private final ArrayList<BluetoothDevice> devices = new ArrayList<>();
    private final Activity activity;

    public BleDeviceAdapter(Activity activity) {
        this.activity = activity;
    }

    public void addDevice(BluetoothDevice device) {
        // contains goes by BluetoothDevice.equals, so a device the scan reports again is not added
        // twice; the check walks the whole list each time.
        if (!devices.contains(device)) {
            devices.add(device);
            notifyDataSetChanged();
        }
    }

    public BluetoothDevice getDevice(int position) {
        return devices.get(position);
    }

    public void clear() {
        devices.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids change meaning after clear() or when devices are
        // added in another order.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A row is inflated only when the list view offers none to reuse; a reused row has both
        // texts overwritten below.
        if (view == null) {
            view = activity.getLayoutInflater().inflate(R.layout.listitem_device, parent, false);
        }
        BluetoothDevice device = devices.get(position);
        // The name can be null or empty when the device reported none; then the unknown-device
        // string is shown instead.
        String name = device.getName();
        ((TextView) view.findViewById(R.id.device_name)).setText(name != null && name.length() > 0 ? name : activity.getString(R.string.unknown_device));
        ((TextView) view.findViewById(R.id.device_address)).setText(device.getAddress());
        return view;
    }
}
