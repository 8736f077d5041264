package com.obdera.oruxmaps.actividades;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.MultiDeviceSearch;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.util.ArrayList;
import java.util.EnumSet;

import unnamed.PreferenceProfiles;
import unnamed.ViewUnbinder;

public class ActivityAntDeviceSearch extends MiSherlockFragmentActivity {
	// Found devices
	public final ArrayList<FoundDevice> devices = new ArrayList<>();

	public DeviceAdapter deviceAdapter;

	public MultiDeviceSearch deviceSearch;

	public final void addDevice(FoundDevice device) {
		devices.add(device);
		// Set sensor Id
		int deviceID = device.result.getAntDeviceNumber();
		DeviceType k = device.result.getAntDeviceType();
		SharedPreferences prefs = PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile);
		// Each type stores its id under its own key in the current profile's preferences. A later
		// device of the same type overwrites it.
		switch (k) {
		case HEARTRATE:
			prefs.edit().putString("ant_hrmid", String.valueOf(deviceID)).apply();
			break;
		case ENVIRONMENT:
			prefs.edit().putString("ant_tempid", String.valueOf(deviceID)).apply();
			break;
		case STRIDE_SDM:
			prefs.edit().putString("ant_sdmid", String.valueOf(deviceID)).apply();
			break;
		case BIKE_CADENCE:
			prefs.edit().putString("ant_bikid", String.valueOf(deviceID)).apply();
			break;
		case BIKE_SPDCAD:
			prefs.edit().putString("ant_bik3id", String.valueOf(deviceID)).apply();
			break;
		case BIKE_POWER:
			prefs.edit().putString("ant_bikpowerid", String.valueOf(deviceID)).apply();
			break;
		case BIKE_SPD:
			prefs.edit().putString("ant_bik2id", String.valueOf(deviceID)).apply();
			break;
		// Types without a key are removed again, so the list shows only storable types.
		default:
			devices.remove(device);

		}
		deviceAdapter.notifyDataSetChanged();
	}

	/**
	 * Handles a click on one of the list items
	 * 
	 * @param parent
	 *            The Parent ListView item
	 * @param itemClicked
	 *            The clicked view
	 * @param position
	 *            The position of the item clicked relative to the parent ListView
	 * @param id
	 *            The row id of the item
	 */
	private void onDeviceClicked(AdapterView<?> parent, View itemClicked, int position, long id) {
		// Get the clicked device
		FoundDevice selectedDevice = deviceAdapter.getItem(position);
		// Return the search result
		returnResult(selectedDevice.result);
	}

	/**
	 * Add the multi-device search result to the intent as the activity result
	 * 
	 * @param searchResult
	 *            A search result
	 */
	public final void returnResult(MultiDeviceSearch.MultiDeviceSearchResult searchResult) {
		Intent result = new Intent();
		result.putExtra("com.dsi.ant.antplus.pluginsampler.multidevicesearch.result", searchResult);
		// The result is set but the activity stays open. The last device clicked is what gets
		// returned.
		setResult(RESULT_OK, result);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_multidevice_scan);
		setActionBarHome();
	
		// Setup list of found devices
		ListView foundDevicesList = (ListView) findViewById(R.id.listView_FoundDevices);
		deviceAdapter = new DeviceAdapter(this, devices);
		foundDevicesList.setAdapter(deviceAdapter);
		// Return the result if the user clicks a device
		foundDevicesList.setOnItemClickListener(this::onDeviceClicked);

		// Configure and create our multi-device search object with the
		// supported device types and the provided callback objects
		EnumSet<DeviceType> searchTypes = EnumSet.noneOf(DeviceType.class);
		searchTypes.add(DeviceType.BIKE_POWER);
		searchTypes.add(DeviceType.ENVIRONMENT);
		searchTypes.add(DeviceType.HEARTRATE);
		searchTypes.add(DeviceType.BIKE_SPDCAD);
		searchTypes.add(DeviceType.BIKE_CADENCE);
		searchTypes.add(DeviceType.BIKE_SPD);
		searchTypes.add(DeviceType.STRIDE_SDM);

		deviceSearch = new MultiDeviceSearch(ActivityAntDeviceSearch.this, searchTypes, searchCallback, stateCallback);
	}

	public final MultiDeviceSearch.SearchCallbacks searchCallback = new MultiDeviceSearch.SearchCallbacks() {
		@Override
		public void onDeviceFound(MultiDeviceSearch.MultiDeviceSearchResult result) {
			// Add the found device to the display list
			FoundDevice d = new FoundDevice();
			d.result = result;
			// The device is added on the UI thread, where the adapter's list is changed and
			// redrawn.
			ActivityAntDeviceSearch.this.runOnUiThread(() -> addDevice(d));
		}

		@Override
		public void onSearchStopped(RequestAccessResult reason) {
			// Let the activity know the reason why the search ended
			Intent result = new Intent();
			// When the search stops, the reason code goes under the same extra key with
			// RESULT_FIRST_USER, and the activity closes.
			result.putExtra("com.dsi.ant.antplus.pluginsampler.multidevicesearch.result", reason.getIntValue());
			setResult(RESULT_FIRST_USER, result);
			finish();
		}
	};
	
	public final MultiDeviceSearch.RssiCallback stateCallback = new MultiDeviceSearch.RssiCallback() {
		@Override
		public void onRssiUpdate(int deviceNumber, int rssi) {
			// Find the device to update RSSI data for
			final int deviceNumber_f = deviceNumber, rssi_f = rssi;
			ActivityAntDeviceSearch.this.runOnUiThread(() -> {
				for (FoundDevice d : devices) {
					// Devices are matched by device number, and only the first match is updated.
					if (d.result.resultID == deviceNumber_f) {
						// Update RSSI
						d.rssi = rssi_f;
						deviceAdapter.notifyDataSetChanged();
						break;
					}
				}
			});
		}
	};
	
	@Override
	public void onDestroy() {
		// Stop the search
		deviceSearch.close();
		// The search is stopped before views are unbound.
		ViewUnbinder.unbind(findViewById(android.R.id.content));
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// app icon in action bar clicked; go home
			Intent intent = new Intent();
			// Home returns RESULT_OK with no search result.
			intent.putExtra("dummy", true);
			setResult(RESULT_OK, intent);
			finish();
		}
		return true;
	}
	
	public static class FoundDevice {
		/**
		 * MIN_VALUE means no RSSI reading yet. The RSSI views stay hidden until one arrives.
		 */
		public int rssi = Integer.MIN_VALUE;
		public MultiDeviceSearch.MultiDeviceSearchResult result;
		
	}
	/**
	 * Adapter used for display list
	 *
	 */
	public class DeviceAdapter extends ArrayAdapter<FoundDevice> {
		public final ArrayList<FoundDevice> devices;
		public final String[] deviceTypeNames;
		public int maxRssi = -1;

		public DeviceAdapter(Context context, ArrayList<FoundDevice> devices) {
			super(context, R.layout.layout_multidevice_searchresult, devices);
			this.devices = devices;
			deviceTypeNames = context.getResources().getStringArray(R.array.device_types);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = vi.inflate(R.layout.layout_multidevice_searchresult, null);
			}

			FoundDevice device = devices.get(position);

			if (device != null) {
				TextView deviceType = (TextView) view.findViewById(R.id.textView_multiDeviceType);
				TextView deviceName = (TextView) view.findViewById(R.id.textView_multiDeviceName);
				ProgressBar rssi = (ProgressBar) view.findViewById(R.id.progressBar_multiDeviceRSSI);

				if (deviceType != null) {
					// The ordinal indexes the device_types array, so that array must follow the
					// DeviceType enum order.
					deviceType.setText(deviceTypeNames[device.result.getAntDeviceType().ordinal()]);
				}
				if (deviceName != null) {
					deviceName.setText(device.result.getDeviceDisplayName());
				}
				if (rssi != null && device.rssi != Integer.MIN_VALUE) {
					if (rssi.getVisibility() != View.VISIBLE) {
						// Show the RSSI views on the first reading
						view.findViewById(R.id.label_RSSI).setVisibility(View.VISIBLE);
						rssi.setVisibility(View.VISIBLE);
					}
					// RSSI is clamped to at most 0.
					if (device.rssi >= 0) {
						device.rssi = 0;
					}
					// maxRssi holds the weakest RSSI seen. It starts at -1 and only decreases, so
					// the divisor is at least 1. Example: floor -80 and reading -40 give 40*100/80
					// = 50. A weaker reading becomes the new floor and shows 0.
					int devMax = device.rssi - maxRssi;
					if (devMax < 0) {
						maxRssi = device.rssi;
						devMax = 0;
					}

					// Scales RSSI between 0 and 100 against the weakest signal seen
					rssi.setProgress(devMax * 100 / -maxRssi);
				}
			}
			return view;
		}
	}	

	@Override
	public void attachBaseContext(Context newBase) {
		super.attachBaseContext(Aplicacion.applyLocale(newBase));
	}
	
}
