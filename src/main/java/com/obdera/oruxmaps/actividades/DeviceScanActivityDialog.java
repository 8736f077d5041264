/*
 * Runs the same ten-second Bluetooth LE scan in a title-less dialog window, sending results to a
 * DialogBleScanCallback, with no list or menu. onCreate checks for BLE support and an adapter.
 * onResume asks for Bluetooth to be enabled if it is off and starts scanning; onPause stops the
 * scan. The static accessors expose the callback, the scanning flag and the adapter to code
 * outside the class.
 */
package com.obdera.oruxmaps.actividades;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.Toast;

import com.obdera.oruxmaps.R;

import unnamed.AppUtils;
import unnamed.DialogBleScanCallback;
import unnamed.ScanTimeoutTask;
import unnamed.ViewUnbinder;

@TargetApi(18)
public class DeviceScanActivityDialog extends Activity
{
  /**
   * The public key for the returned address; it equals the literal DeviceScanActivity puts its
   * result under.
   */
  public static String EXTRA_DEVICE_ADDRESS = "device_address";
   private BluetoothAdapter bluetoothAdapter;
   private Handler handler;
   private final BluetoothAdapter.LeScanCallback scanCallback = new DialogBleScanCallback(this);
   private boolean scanning;

   public static BluetoothAdapter.LeScanCallback getScanCallback(DeviceScanActivityDialog activity)
   {
      return activity.scanCallback;
   }

   public static boolean setScanning(DeviceScanActivityDialog activity, boolean scanning) {
		activity.scanning = scanning;
		return scanning;
   }

   public static BluetoothAdapter getBluetoothAdapter(DeviceScanActivityDialog activity)
   {
      return activity.bluetoothAdapter;
   }

   @Override
   @TargetApi(18)
public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      AppUtils.init();
      // requestWindowFeature has to come before setContentView.
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      setContentView(R.layout.device_scan_dialog);
      setTitle(null);
      this.handler = new Handler();
      // Two checks can finish the activity: first a missing BLE system feature, then a null
      // adapter. Only the second also sets result code 0.
      if (!getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
         Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
         finish();
      }
      this.bluetoothAdapter = ((BluetoothManager)getSystemService("bluetooth")).getAdapter();
      if (this.bluetoothAdapter == null) {
         Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
         setResult(0);
         finish();
      }
   }

   @Override
   protected void onResume()
   {
      super.onResume();
      if (!this.bluetoothAdapter.isEnabled())
        startActivityForResult(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"), 1);
      scanLeDevices(true);
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // Declining the enable request, that is request 1 with result code 0, closes the dialog.
      if ((requestCode == 1) && (resultCode == 0))
         finish();
      else
         super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   protected void onPause()
   {
      super.onPause();
      scanLeDevices(false);
   }

   private void scanLeDevices(boolean enable)
   {
      // Clearing pending messages first leaves a single timeout pending; unlike
      // DeviceScanActivity, no menu is rebuilt afterwards.
      this.handler.removeCallbacksAndMessages(null);
      if (enable) {
         this.handler.postDelayed(new ScanTimeoutTask(this), 10000L);
         this.scanning = true;
         this.bluetoothAdapter.startLeScan(this.scanCallback);
      } else {
         this.scanning = false;
         this.bluetoothAdapter.stopLeScan(this.scanCallback);
      }
   }

   @Override
   protected void onDestroy()
   {
      ViewUnbinder.unbind(findViewById(android.R.id.content));
      super.onDestroy();
   }
}
