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

/**
 * Lists Bluetooth LE devices and returns the chosen device's address under "device_address".
 */
@TargetApi(18)
public class DeviceScanActivity extends SherlockListActivity
{
   private BleDeviceAdapter adapter;
   private BluetoothAdapter bluetoothAdapter;
   private Handler handler;
   private final BluetoothAdapter.LeScanCallback scanCallback = new BleScanCallback(this);
   private boolean scanning;

   public static BluetoothAdapter.LeScanCallback getScanCallback(DeviceScanActivity paramDeviceScanActivity)
   {
      return paramDeviceScanActivity.scanCallback;
   }

   /**
    * Returns the stored value so callers can use it inside an expression.
    */
   public static boolean setScanning(DeviceScanActivity paramDeviceScanActivity, boolean paramBoolean) {
		paramDeviceScanActivity.scanning = paramBoolean;
		return paramBoolean;
   }

   public static BluetoothAdapter getBluetoothAdapter(DeviceScanActivity paramDeviceScanActivity)
   {
      return paramDeviceScanActivity.bluetoothAdapter;
   }

   public static BleDeviceAdapter getDeviceAdapter(DeviceScanActivity paramDeviceScanActivity)
   {
      return paramDeviceScanActivity.adapter;
   }

   @Override
   @TargetApi(18)
public void onCreate(Bundle paramBundle)
   {
	   // The theme must be set before super.onCreate for it to apply to the views created there.
	   setTheme(Aplicacion.instance.settings.activityTheme);
	   getTheme().applyStyle(R.style.PlatformActionBar, true);
	      super.onCreate(paramBundle);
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
   public boolean onCreateOptionsMenu(Menu paramMenu)
   {
      getSupportMenuInflater().inflate(R.menu.device_scan, paramMenu);
      // The menu mirrors the scanning flag: stop and a progress view while scanning, scan
      // otherwise. scanLeDevices rebuilds the menu after each change.
      if (!this.scanning) {
         paramMenu.findItem(R.id.menu_stop).setVisible(false);
         paramMenu.findItem(R.id.menu_scan).setVisible(true);
         paramMenu.findItem(R.id.menu_refresh).setActionView(null);
      } else {
         paramMenu.findItem(R.id.menu_stop).setVisible(true);
         paramMenu.findItem(R.id.menu_scan).setVisible(false);
         paramMenu.findItem(R.id.menu_refresh).setActionView(R.layout.actionbar_indeterminate_progress);
      }
      return true;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem paramMenuItem)
   {
      switch (paramMenuItem.getItemId()) {
      case R.id.menu_scan: 
         // Old results are cleared before a fresh scan starts.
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
      // Request code 1 is the code onActivityResult checks. Refusing the enable request closes the
      // activity.
      if (!this.bluetoothAdapter.isEnabled())
         startActivityForResult(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"), 1);
      // A new adapter is installed on every resume and emptied again on pause.
      this.adapter = new BleDeviceAdapter(this);
      setListAdapter(this.adapter);
      scanLeDevices(true);
   }

   @Override
   protected void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent)
   {
      if ((paramInt1 == 1) && (paramInt2 == 0))
         finish();
      else {
         super.onActivityResult(paramInt1, paramInt2, paramIntent);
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
   protected void onListItemClick(ListView paramListView, View paramView, int paramInt, long paramLong)
   {
      BluetoothDevice localBluetoothDevice = adapter.getDevice(paramInt);
      if (localBluetoothDevice != null) {
         String addr = localBluetoothDevice.getAddress();
         // Addresses shorter than 17 characters, or without ':' in the checked places, are ignored
         // and the activity stays open.
         if (addr.length() >= 17) {
            // keep only the trailing MAC address (XX:XX:XX:XX:XX:XX)
            String str = addr.substring(addr.length() - 17);
            // For "AA:BB:CC:DD:EE:FF", index 2 and index 14 are both ':'.
            if ((str.charAt(2) == ':') && (str.charAt(14) == ':')) {
               Intent localIntent = new Intent();
               localIntent.putExtra("device_address", str);
               setResult(-1, localIntent);
               finish();
            }
         }
      }
   }

   private void scanLeDevices(boolean paramBoolean)
   {
      handler.removeCallbacksAndMessages(null);
      if (paramBoolean) {
         // Each start also posts a task that runs 10000 ms (10 s) later.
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
