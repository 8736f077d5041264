/*
 * Lists ANT+ sensors found by a MultiDeviceSearch and saves a value for each found device in the
 * current profile's preferences. onCreate binds a FoundDeviceAdapter over the devices list to the
 * list view. It then starts the search for seven sensor types, with SearchResultListener and
 * SearchStateListener as callbacks. saveDevice appends to that list, writes the preference for the
 * device's type and refreshes the adapter; setSearchResult sets the activity result. The static
 * helpers expose the private adapter, the list and both private methods to code outside the class.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ListView;

import com.dsi.ant.plugins.antplus.pccbase.MultiDeviceSearch;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.util.ArrayList;
import java.util.EnumSet;

import unnamed.AppUtils;
import unnamed.PreferenceProfiles;
import unnamed.DeviceType;
import unnamed.FoundDevice;
import unnamed.FoundDeviceAdapter;
import unnamed.SearchResultCallback;
import unnamed.SearchResultListener;
import unnamed.SearchStateCallback;
import unnamed.SearchStateListener;
import unnamed.DeviceSelectListener;
import unnamed.ViewUnbinder;

public class ActivityMultiDeviceSearch extends Activity
{

   /**
    * Passed to the adapter in onCreate; saveDevice calls notifyDataSetChanged after each change to
    * it.
    */
   private final ArrayList<FoundDevice> devices = new ArrayList<FoundDevice>();
   private FoundDeviceAdapter adapter;
   private MultiDeviceSearch search;
   /**
    * Both listeners are created as field initialisers, before onCreate runs, and are handed to the
    * search there.
    */
   private final SearchResultCallback resultListener = new SearchResultListener(this);
   private final SearchStateCallback stateListener = new SearchStateListener(this);

   public static FoundDeviceAdapter getAdapter(ActivityMultiDeviceSearch paramActivityMultiDeviceSearch)
   {
      return paramActivityMultiDeviceSearch.adapter;
   }

   public static void handleSearchResult(ActivityMultiDeviceSearch paramActivityMultiDeviceSearch, MultiDeviceSearch.MultiDeviceSearchResult paramMultiDeviceSearchResult)
   {
      paramActivityMultiDeviceSearch.setSearchResult(paramMultiDeviceSearchResult);
      return;
   }

   public static void addFoundDevice(ActivityMultiDeviceSearch paramActivityMultiDeviceSearch, FoundDevice paramFoundDevice)
   {
      paramActivityMultiDeviceSearch.saveDevice(paramFoundDevice);
      return;
   }

   /**
    * Returns the field itself, as a raw ArrayList.
    */
   public static ArrayList getFoundDevices(ActivityMultiDeviceSearch paramActivityMultiDeviceSearch)
   {
      return paramActivityMultiDeviceSearch.devices;
   }

   @Override
public void onCreate(Bundle paramBundle)
   {
      super.onCreate(paramBundle);
      AppUtils.init();
      setContentView(R.layout.multi_device_search_view);
      getApplicationContext();
      ListView localListView = (ListView)findViewById(R.id.list_found_devices);
      this.adapter = new FoundDeviceAdapter(this, this.devices);
      localListView.setAdapter(this.adapter);
      localListView.setOnItemClickListener(new DeviceSelectListener(this));
      // These seven types are exactly the cases saveDevice handles, so its default branch is
      // reached only for a type outside this set.
      EnumSet<DeviceType> devices = EnumSet.noneOf(DeviceType.class);     
		devices.add(DeviceType.BIKE_POWER);
		devices.add(DeviceType.ENVIRONMENT);
		devices.add(DeviceType.HEARTRATE);
		devices.add(DeviceType.BIKE_SPDCAD);
		devices.add(DeviceType.BIKE_CADENCE);
		devices.add(DeviceType.BIKE_SPD);	
		devices.add(DeviceType.STRIDE_SDM);
      this.search = new MultiDeviceSearch(this, devices, this.resultListener, this.stateListener);
   }

   @Override
   public void onDestroy()
   {
      this.search.a();
      ViewUnbinder.unbind(findViewById(android.R.id.content));
      super.onDestroy();
   }

   /**
    * The device is appended first and removed again in the default branch, so only the seven
    * handled types stay listed. Each value is stored as a decimal string with a synchronous
    * commit. A later device of the same type overwrites the key: a second HEARTRATE find replaces
    * ant_hrmid. The list is not checked for duplicates.
    */
   private void saveDevice(FoundDevice paramFoundDevice)
   {
      this.devices.add(paramFoundDevice);
      int i = paramFoundDevice.device.b();
      DeviceType localDeviceType = paramFoundDevice.device.a();
      SharedPreferences localSharedPreferences = PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile);
      // remember the device number under the preference key of its sensor type
      switch (localDeviceType)
      {
      default:
         this.devices.remove(paramFoundDevice);
         break;
      case BIKE_POWER: 
         localSharedPreferences.edit().putString("ant_bikpowerid", String.valueOf(i)).commit();
         break;
      case ENVIRONMENT:
         localSharedPreferences.edit().putString("ant_tempid", String.valueOf(i)).commit();
         break;
      case HEARTRATE:
         localSharedPreferences.edit().putString("ant_hrmid", String.valueOf(i)).commit();
         break;
      case BIKE_SPDCAD:
         localSharedPreferences.edit().putString("ant_bik2id", String.valueOf(i)).commit();
         break;
      case BIKE_CADENCE:
         localSharedPreferences.edit().putString("ant_bikid", String.valueOf(i)).commit();
         break;
      case BIKE_SPD:
         localSharedPreferences.edit().putString("ant_bik3id", String.valueOf(i)).commit();
         break;
      case STRIDE_SDM:
         localSharedPreferences.edit().putString("ant_sdmid", String.valueOf(i)).commit();
         break;
      }
      // Runs after every branch, including default, so a removal also refreshes the visible list.
      adapter.notifyDataSetChanged();
   }

   /**
    * Wraps the search result in an Intent extra and sets it with result code -1. The activity is
    * not finished here, so the result is delivered only when it later ends.
    */
   private void setSearchResult(MultiDeviceSearch.MultiDeviceSearchResult paramMultiDeviceSearchResult)
   {
      Intent localIntent = new Intent();
      localIntent.putExtra("com.dsi.ant.antplus.pluginsampler.multidevicesearch.result", paramMultiDeviceSearchResult);
      setResult(-1, localIntent);
   }
}
