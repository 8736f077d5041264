/*
 * Scans for Bluetooth LE devices while the screen is visible and returns the address of the one
 * the user taps. onResume builds a fresh BleDeviceAdapter and starts a scan, posting a
 * StopScanTask to run after ten seconds. onPause stops the scan and empties the list. The scanning
 * flag, changed by scanLeDevices and by the static setScanning, decides which menu items
 * onCreateOptionsMenu shows. The static getters expose the private callback, list adapter and
 * Bluetooth adapter.
 */
package com.obdera.oruxmaps.actividades;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import unnamed.AppUtils;
import unnamed.BleDeviceAdapter;
import unnamed.BleScanCallback;
import unnamed.StopScanTask;
import unnamed.ViewUnbinder;

@TargetApi(18)
public class DeviceScanActivity extends SherlockListActivity
{
   private BleDeviceAdapter adapter;
   private BluetoothAdapter bluetoothAdapter;
   private Handler handler;
   /**
    * The same callback object is passed to startLeScan and stopLeScan, because stopping a scan
    * needs the instance it was started with.
    */
   private final BluetoothAdapter.LeScanCallback scanCallback = new BleScanCallback(this);
   private boolean scanning;

   public static BluetoothAdapter.LeScanCallback getScanCallback(DeviceScanActivity activity)
   {
      return activity.scanCallback;
   }

   /**
    * Returns the value it assigned, so callers can set and test the flag in one expression.
    */
   public static boolean setScanning(DeviceScanActivity activity, boolean scanning) {
		activity.scanning = scanning;
		return scanning;
   }

   public static BluetoothAdapter getBluetoothAdapter(DeviceScanActivity activity)
   {
      return activity.bluetoothAdapter;
   }

   public static BleDeviceAdapter getDeviceAdapter(DeviceScanActivity activity)
   {
      return activity.adapter;
   }

   @Override
   @TargetApi(18)
public void onCreate(Bundle savedInstanceState)
   {
	   // The theme is set before super.onCreate so it applies to the views that follow; applyStyle
	   // with true overrides attributes already set.
	   setTheme(Aplicacion.instance.settings.activityTheme);
	   getTheme().applyStyle(R.style.PlatformActionBar, true);
	      super.onCreate(savedInstanceState);
	      AppUtils.init();
	      getSupportActionBar().setTitle(R.string.devices);
	      this.handler = new Handler();
	      this.bluetoothAdapter = ((BluetoothManager)getSystemService("bluetooth")).getAdapter();
	      if (this.bluetoothAdapter == null) {
	         Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
	         finish();
	      }
      
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      getSupportMenuInflater().inflate(R.menu.device_scan, menu);
      // When stopped, scan is offered and the refresh item has no action view. While scanning,
      // stop is offered and the refresh item shows an indeterminate progress layout.
      if (!this.scanning) {
         menu.findItem(R.id.menu_stop).setVisible(false);
         menu.findItem(R.id.menu_scan).setVisible(true);
         menu.findItem(R.id.menu_refresh).setActionView(null);
      } else {
         menu.findItem(R.id.menu_stop).setVisible(true);
         menu.findItem(R.id.menu_scan).setVisible(false);
         menu.findItem(R.id.menu_refresh).setActionView(R.layout.actionbar_indeterminate_progress);
      }
      return true;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      switch (item.getItemId()) {
      case R.id.menu_scan: 
         // The list is cleared before a manual rescan, so only devices seen in the new scan
         // appear.
         this.adapter.clear();
         scanLeDevices(true);
         break;
      case R.id.menu_stop: 
         scanLeDevices(false);
      }
      return true;
   }

   @Override
   protected void onResume()
   {
      super.onResume();
      // When Bluetooth is off, the enable request starts under request code 1, and the scan below
      // still begins at once.
      if (!this.bluetoothAdapter.isEnabled())
         startActivityForResult(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"), 1);
      // A new adapter is built on every resume, matching onPause, which clears the old one.
      this.adapter = new BleDeviceAdapter(this);
      setListAdapter(this.adapter);
      scanLeDevices(true);
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // Request 1 answered with result code 0 closes the screen; any other result goes to the
      // superclass.
      if ((requestCode == 1) && (resultCode == 0))
         finish();
      else {
         super.onActivityResult(requestCode, resultCode, data);
      }
   }

   @Override
   protected void onPause()
   {
      super.onPause();
      scanLeDevices(false);
      this.adapter.clear();
   }

   @Override
   protected void onListItemClick(ListView list, View view, int position, long id)
   {
      BluetoothDevice device = adapter.getDevice(position);
      if (device != null) {
         String addr = device.getAddress();
         // An address shorter than 17 characters, or one whose last 17 lack ':' at positions 2 and
         // 14, is ignored and the screen stays open. For "00:11:22:33:44:55" both checks hold, so
         // it is returned under device_address with result code -1 before finishing.
         if (addr.length() >= 17) {
            // keep only the trailing MAC address (XX:XX:XX:XX:XX:XX)
            String mac = addr.substring(addr.length() - 17);
            if ((mac.charAt(2) == ':') && (mac.charAt(14) == ':')) {
               Intent result = new Intent();
               result.putExtra("device_address", mac);
               setResult(-1, result);
               finish();
            }
         }
      }
   }

   private void scanLeDevices(boolean enable)
   {
      // Removing all pending messages first drops any earlier timeout, so a restart is not cut
      // short by it. scanning is updated before invalidateOptionsMenu so that the rebuilt menu
      // matches it.
      handler.removeCallbacksAndMessages(null);
      if (enable) {
         // 10000 ms gives a ten-second scan window.
         handler.postDelayed(new StopScanTask(this), 10000L);
         scanning = true;
         bluetoothAdapter.startLeScan(this.scanCallback);
      } else {
         scanning = false;
         bluetoothAdapter.stopLeScan(this.scanCallback);
      }
      invalidateOptionsMenu();
   }

   @Override
   protected void onDestroy()
   {
      ViewUnbinder.unbind(findViewById(android.R.id.content));
      super.onDestroy();
   }
}
