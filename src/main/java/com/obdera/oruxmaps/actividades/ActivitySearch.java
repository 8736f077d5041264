/*
 * Looks up addresses for a query string from the launching intent, lists them, and hands the
 * chosen one back to the caller. onCreate picks a geocoder provider and calls geocode, which runs
 * the search on a background thread under a progress dialog. geocode then posts the list into
 * results on the UI thread, where AddressAdapter draws each row from it. Tapping a row stores
 * selectedAddress and opens an action menu. onActionSelected then either returns its coordinates
 * as the activity result or saves it as a waypoint through SaveWaypointTask, which also sets the
 * result and finishes.
 */
package com.obdera.oruxmaps.actividades;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;
import java.util.Set;

import unnamed.BuildFlags;
import unnamed.CoordinateFormatter;
import unnamed.DialogHelper;
import unnamed.GeoMath;
import unnamed.Geocoder;
import unnamed.PreferenceProfiles;
import unnamed.Toast2;
import unnamed.Waypoint3;

public class ActivitySearch extends MiSherlockFragmentActivity implements AdapterView.OnItemClickListener {
    public ListView resultList;
    public Geocoder geocoder;
    /**
     * Written only on the UI thread, after a search ends or fails; null or empty means nothing to
     * list, and AddressAdapter indexes straight into it.
     */
    public List<Address> results;
    /**
     * Set by onItemClick before the action menu opens; onActionSelected reads it.
     */
    public Address selectedAddress;
    /**
     * Taken from the launching intent, 0 when absent; passed to the geocoder and used as the
     * origin for each row's distance.
     */
    public double searchLat;
    public double searchLon;
    /**
     * Kept so cancelling the progress dialog can interrupt the running lookup.
     */
    public Thread geocodeThread;

    private void cancelGeocoding(DialogInterface dialog) {
        if (geocodeThread != null) {
            // run checks the interrupt flag once the search returns and then drops the results
            // instead of posting them.
            geocodeThread.interrupt();
        }
    }

    private void onActionSelected(DialogInterface dialog, int which) {
        // Without both coordinates there is nothing to save or return, so the menu choice is
        // ignored.
        if (selectedAddress == null || !selectedAddress.hasLatitude() || !selectedAddress.hasLongitude()) {
            return;
        }
        Intent intent = new Intent();
        // which is the position in the options array built in showActionMenu: 0 creates a
        // waypoint, 1 returns the point with directto false, 2 returns it with directto true.
        switch (which) {
            case 0:
                String[] extra = addressToStrings(selectedAddress);
                String wpName = extra[0];
                String wpDesc = extra[1];
                // Longitude is passed before latitude here; the name and description come from
                // addressToStrings.
                Waypoint3 wpt = new Waypoint3(null, 0, 0, selectedAddress.getLongitude(), selectedAddress.getLatitude(), 0F, new Date(), 1, wpName, wpDesc);
                SaveWaypointTask task = new SaveWaypointTask(this, wpt, intent);

                // The save runs on the app's executor; SaveWaypointTask dismisses this dialog,
                // puts the new waypoint id in intent and finishes the activity.
                showProgressDialog(getString(R.string.proceso_largo), null, false);
                app.getExecutor().submit(task);
                break;
            case 1:
                intent.putExtra("lon", selectedAddress.getLongitude());
                intent.putExtra("lat", selectedAddress.getLatitude());
                intent.putExtra("directto", false);
                // Result code 0 with lon, lat and directto extras; cases 1 and 2 differ only in
                // directto.
                setResult(0, intent);
                finish();
                break;
            case 2:
                intent.putExtra("lon", selectedAddress.getLongitude());
                intent.putExtra("lat", selectedAddress.getLatitude());
                intent.putExtra("directto", true);
                setResult(0, intent);
                finish();
                break;
        }
    }

    /** Returns {title, full address text} for the given address. */
    public final String[] addressToStrings(Address address) {
        String[] result = {"", ""};
        if (address == null) {
            return result;
        }

        final StringBuilder stringBuilder = new StringBuilder();
        final int maxAddressLineIndex = address.getMaxAddressLineIndex();
        // Every line is followed by a newline, including the last, so the joined text ends in
        // '\n'.
        for (int i = 0; i <= maxAddressLineIndex; i++) {
            stringBuilder.append(address.getAddressLine(i)).append('\n');
        }
        final String featureName = address.getFeatureName();
        if (featureName != null && featureName.length() > 0) {
            result[0] = featureName;
            result[1] = stringBuilder.toString();
        } else {
            // With a single line (index 0) the joined text becomes the title and the description
            // stays empty, so the line isn't shown twice. Example: lines "Main St","Town" without
            // a feature name give {"Main St","Main St\nTown\n"}; a lone "Main St" gives {"Main
            // St\n",""}.
            if (maxAddressLineIndex > 0) {
                final String addressLine0 = address.getAddressLine(0);
                if (addressLine0 != null && addressLine0.length() > 0) {
                    result[0] = addressLine0;
                    result[1] = stringBuilder.toString();
                } else {
                    result[0] = stringBuilder.toString();
                }
            } else {
                result[0] = stringBuilder.toString();
            }
        }
        return result;
    }

    public final void geocode(final String query, final double lat, final double lon) {
        // Each call replaces geocodeThread, so cancelling can only interrupt the most recent
        // lookup.
        DialogInterface.OnCancelListener onCancelListener = (dialog) -> cancelGeocoding(dialog);
        showProgressDialog(getString(R.string.proceso_largo), onCancelListener, false);

        // Runs the lookup off the UI thread; cancelling the progress dialog interrupts it
        geocodeThread = new Thread() {

            // Runs on the UI thread; the background path still continues afterwards and posts
            // onGeocodeDone with a null list.
            private void onGeocodeError() {
                results = null;
                Toast2.makeText(app, R.string.error_geocoding, Toast.LENGTH_LONG).show();
            }

            private void onGeocodeDone() {
                // Skipped if the activity is already closing, so a late result doesn't touch a
                // closing activity.
                if (!ActivitySearch.this.isFinishing()) {
                    if (results != null && results.size() > 0) {
                        ((AddressAdapter) resultList.getAdapter()).notifyDataSetChanged();
                    } else {
                        // An empty or failed search leaves nothing to show, so the user is told
                        // and the activity closes.
                        if (!ActivitySearch.this.isFinishing()) {
                            Toast2.makeText(getApplicationContext(), R.string.noaddress, Toast.LENGTH_LONG).show();
                            finish();
                        }
                    }
                }
            }

            @Override
            public void run() {
                List<Address> found = null;
                try {
                    // Kept local on this background thread. results is assigned on the UI thread
                    // right before the notifyDataSetChanged posted below.
                    found = geocoder.search(query, lat, lon);
                    // A cancelled lookup posts nothing: the results are dropped and onGeocodeDone
                    // never runs.
                    if (isInterrupted()) {
                        return;
                    }
                } catch (Exception e) {
                    // After a failure found stays null, so the code below still dismisses the
                    // dialog and posts a null list, which makes onGeocodeDone show the no-address
                    // toast and finish.
                    runOnUiThread(() -> onGeocodeError());
                }
                dismissDialogSafely();
                final List<Address> finalFound = found;
                runOnUiThread(() -> {
                    // Assigning here, on the UI thread, keeps results unchanged while the list is
                    // being drawn.
                    results = finalFound;
                    onGeocodeDone();
                });
            }
        };
        geocodeThread.start();
    }

    public final void showActionMenu(int address_index) {
        // Only index 0 opens the menu; onItemClick always passes 0 and hands over the address
        // through selectedAddress instead.
        if (address_index != 0) {
            return;
        }
        final String[] options = {getString(R.string.crea_wpt), getString(R.string.showmap), getString(R.string.directto)};

        // which is the tapped option's position in options, matching the cases in
        // onActionSelected.
        DialogInterface.OnClickListener onClickListener = (dialog, which) -> onActionSelected(dialog, which);
        DialogHelper dialogHelper = new DialogHelper();
        dialogHelper.createItemsDialog(this, onClickListener, options).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so it applies to the views created
        // afterwards.
        setTheme(Aplicacion.instance.settings.activityTheme);
        super.onCreate(savedInstanceState);

        resultList = new ListView(this);
        AddressAdapter addressAdapter = new AddressAdapter();
        resultList.setAdapter(addressAdapter);
        resultList.setOnItemClickListener(this);
        setContentView(resultList);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.search_add);
        }

        Intent intent = getIntent();
        searchLat = intent.getDoubleExtra("lat", 0D);
        searchLon = intent.getDoubleExtra("lon", 0D);
        String query = intent.getStringExtra("cadena");
        // An empty query is turned into null, so the geocoder gets one form for "no text".
        if (query != null && query.length() == 0) {
            query = null;
        }

        Geocoder.Provider geoProvider;
        // Builds flagged for IGN always use that provider and ignore the preference.
        if (BuildFlags.usesIgnGeocoder || BuildFlags.usesIgnServices) {
            geoProvider = Geocoder.Provider.IGN;
        } else {
            SharedPreferences prefs = PreferenceProfiles.getProfilePrefs(PreferenceProfiles.getCurrentProfile());
            String providerNameDefault = "GOOGLE";
            String providerName = prefs.getString("geo_server", providerNameDefault);
            // The stored name must match a Provider constant exactly, because valueOf rejects any
            // other string with an IllegalArgumentException.
            geoProvider = Geocoder.Provider.valueOf(providerName);
        }
        geocoder = Geocoder.create(geoProvider);

        // Starts the first search straight away; the list stays empty until it finishes.
        geocode(query, searchLat, searchLon);
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        // The size check ignores a tap on a position that results does not have.
        if (results != null && results.size() > position) {
            selectedAddress = results.get(position);
            showActionMenu(0);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        }
        // Every menu item, including home/up, closes the activity with result code 0 and no data.
        setResult(0);
        finish();
        return super.onOptionsItemSelected(item);
    }

    public class AddressAdapter extends BaseAdapter {
        /**
         * Keeps at most two decimals, e.g. 3.14159 becomes "3.14" and 2.0 becomes "2".
         */
        final public DecimalFormat formatter = new DecimalFormat("#.##");

        @Override
        public int getCount() {
            if (results != null) {
                return results.size();
            } else {
                return 0;
            }
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the Address; onItemClick and getView read results
            // directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so each call sets or hides every field to clear what a previous
            // address left.
            View rowView = convertView;
            if (rowView == null) {
                rowView = getLayoutInflater().inflate(R.layout.addresslist, null);
            }
            Address address = results.get(position);
            TextView Tv_nombre = (TextView) rowView.findViewById(R.id.Tv_nombre);
            TextView Tv_dist = (TextView) rowView.findViewById(R.id.Tv_dist);
            TextView Tv_url = (TextView) rowView.findViewById(R.id.Tv_url);
            TextView Tv_bund = (TextView) rowView.findViewById(R.id.Tv_bund);
            TextView Tv_telef = (TextView) rowView.findViewById(R.id.Tv_telef);
            TextView Tv_latlon = (TextView) rowView.findViewById(R.id.Tv_latlon);

            String[] formatted_address = addressToStrings(address);
            // Preparo strings
            String nombre = formatted_address[0];
            double dist = 0D;
            try {
                // If the distance can't be worked out it stays 0 and the row still draws.
                dist = GeoMath.distance(searchLat, searchLon, address.getLatitude(), address.getLongitude());
            } catch (Exception ignored) {
            }
            // The distance is scaled into the user's unit before formatting; e.g. 1234.567 with
            // factor 1 gives "1234.57" followed by the unit label.
            String distStr = formatter.format(dist * app.settings.distanceFactor) + " " + app.settings.distanceUnitLabel;
            String url = address.getUrl();
            String telef = address.getPhone();

            // Los asigno
            Tv_nombre.setText(nombre);
            Tv_dist.setText(distStr);
            // The label view Tv_url0 is shown or hidden together with Tv_url; Tv_telef0 follows
            // Tv_telef the same way below.
            if (url != null) {
                Tv_url.setText(url);
                ((TextView) rowView.findViewById(R.id.Tv_url0)).setVisibility(View.VISIBLE);
                Tv_url.setVisibility(View.VISIBLE);
            } else {
                ((TextView) rowView.findViewById(R.id.Tv_url0)).setVisibility(View.GONE);
                Tv_url.setVisibility(View.GONE);
            }
            if (telef != null) {
                Tv_telef.setText(telef);
                ((TextView) rowView.findViewById(R.id.Tv_telef0)).setVisibility(View.VISIBLE);
                Tv_telef.setVisibility(View.VISIBLE);
            } else {
                ((TextView) rowView.findViewById(R.id.Tv_telef0)).setVisibility(View.GONE);
                Tv_telef.setVisibility(View.GONE);
            }
            Bundle bundle = address.getExtras();
            // Each extra becomes a "key: value" line under the address text; an entry whose value
            // can't be turned into text is skipped.
            if (bundle != null && bundle.size() > 0) {
                StringBuilder sb = new StringBuilder();
                Set<String> keys = bundle.keySet();
                for (String key : keys) {
                    try {
                        sb.append(key).append(": ").append(bundle.get(key).toString()).append('\n');
                    } catch (Exception ignored) {
                    }
                }
                Tv_bund.setText(formatted_address[1] + "\n" + sb.toString());
            } else {
                Tv_bund.setText(formatted_address[1]);
            }
            // Formatting failures are swallowed so one bad coordinate doesn't stop the row from
            // being returned.
            try {
                String sLat = CoordinateFormatter.formatLatitudeFine(address.getLatitude(), app.settings.coordFormat);
                String sLon = CoordinateFormatter.formatLongitudeFine(address.getLongitude(), app.settings.coordFormat);
                Tv_latlon.setText(sLat + " " + sLon);
            } catch (Exception ignored) {
            }

            return rowView;
        }
    }
}
