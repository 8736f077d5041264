/*
 * Drives the BLE device list under Robolectric. With Bluetooth LE reported and the adapter on, the
 * screen's scan registers a callback, and the test feeds that callback one device. Picking the
 * single list row must then finish the screen with RESULT_OK and the device's address under
 * "device_address".
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.obdera.oruxmaps.Aplicacion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The BLE device list: a device the scan finds is listed, and picking it returns its address. */
@RunWith(RobolectricTestRunner.class)
public class DeviceScanTest {

    @Test
    public void listsAScannedDeviceAndReturnsTheChosenAddress() throws Exception {
        Aplicacion app = (Aplicacion) RuntimeEnvironment.getApplication();
        // These are set before the screen is built, because the scan it starts during setup is
        // what registers the callback used below.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:AA:BB");
        shadowOf(device).setName("Cadence");

        DeviceScanActivity scan = Robolectric.buildActivity(DeviceScanActivity.class,
                new Intent(app, DeviceScanActivity.class)).setup().get();
        // Delivers the device as one scan result, with signal strength -60 and an empty
        // advertising record, to the first registered callback.
        shadowOf(adapter).getLeScanCallbacks().iterator().next().onLeScan(device, -60, new byte[0]);
        ShadowLooper.idleMainLooper();
        // The row count proves the result reached the list's adapter once the main looper ran.
        assertEquals(1, scan.getListView().getAdapter().getCount());

        shadowOf(scan.getListView()).performItemClick(0);
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        assertEquals("00:11:22:33:AA:BB", shadowOf(scan).getResultIntent().getStringExtra("device_address"));
    }
}
