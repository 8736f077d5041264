/*
 * Searches a remote track service through GpsiesClient and GpsiesTracksRequest and shows the
 * results in a list. onCreate reads the position extras and the current profile's stored user name
 * and password, and shows a warning when either is empty. It then builds the request around a
 * GpsiesHandler and opens the search form; if there is a saved instance state, it cancels the
 * request and closes instead. Dialogs are picked by numeric id: 2244 is the search form, 99 holds
 * the choices for a clicked track, 3322 is a multi-choice list of activity types and 322 holds the
 * share choices. Static methods expose private fields, and the share and progress helpers, to code
 * outside the class.
 */
package com.obdera.oruxmaps.actividades;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.io.File;
import java.text.DecimalFormat;

import unnamed.ActivityTypeCheckListener;
import unnamed.ActivityTypePositiveListener;
import unnamed.GpsiesCancelClickListener;
import unnamed.GpsiesClient;
import unnamed.GpsiesDialogCancelListener;
import unnamed.GpsiesHandler;
import unnamed.GpsiesProgressCancelListener;
import unnamed.GpsiesSearchClickListener;
import unnamed.GpsiesSearchParams;
import unnamed.GpsiesShareChoiceListener;
import unnamed.GpsiesTracksAdapter;
import unnamed.GpsiesTracksRequest;
import unnamed.GpsiesTypeClickListener;
import unnamed.OruxUtils;

public class ActivityGpsiesTracks
extends ListActivity
{
    private double latitude;
    private double longitude;
    private GpsiesTracksRequest tracksRequest;
    private GpsiesClient gpsiesClient;
    private ProgressDialog progressDialog;
    private String userName;
    private String password;
    /**
     * Shows at most two decimals, for example 2.5 prints as "2.5" and 7.0 prints as "7".
     */
    private DecimalFormat decimalFormat = new DecimalFormat("#.##");
    /**
     * Starts empty and can be replaced as a whole through setSearchParams.
     */
    private GpsiesSearchParams searchParams = new GpsiesSearchParams();
    private Handler handler = new GpsiesHandler(this);
    /**
     * Stays -1 until a list row is clicked, and then holds that row's position.
     */
    private int selectedIndex = -1;
    /**
     * The labels of dialog 3322; each index lines up with the same index in the boolean array
     * built for that dialog.
     */
    private String[] activityTypes = new String[] {
    		"trekking", 
    		"walking", 
    		"jogging", 
    		"skating", 
    		"crossskating", 
    		"biking", 
    		"racingbike", 
    		"mountainbiking", 
    		"motorbiking", 
    		"car", 
    		"riding", 
    		"canoeing", 
    		"boating", 
    		"climbing", 
    		"flying", 
    		"train", 
    		"skiingAlpine", 
    		"skiingNordic", 
    		"wintersports", 
    		"geocaching", 
    		"miscellaneous"
    };
    /**
     * Set from outside through setExportFile and sent to other apps by shareFile.
     */
    private File exportFile;
    private String exportName;

    /**
     * Each static method from here to showProgressDialog takes the activity as its argument and
     * reads, sets or calls one private member.
     */
    public static DecimalFormat getDecimalFormat(ActivityGpsiesTracks activity) {
        return activity.decimalFormat;
    }

    public static double getLatitude(ActivityGpsiesTracks activity) {
        return activity.latitude;
    }

    public static double getLongitude(ActivityGpsiesTracks activity) {
        return activity.longitude;
    }

    public static GpsiesTracksRequest getTracksRequest(ActivityGpsiesTracks activity) {
        return activity.tracksRequest;
    }

    public static GpsiesClient getGpsiesClient(ActivityGpsiesTracks activity) {
        return activity.gpsiesClient;
    }

    public static ProgressDialog getProgressDialog(ActivityGpsiesTracks activity) {
        return activity.progressDialog;
    }

    public static void setSearchParams(ActivityGpsiesTracks activity, GpsiesSearchParams searchParams) {
        activity.searchParams = searchParams;
    }

    public static GpsiesSearchParams getSearchParams(ActivityGpsiesTracks activity) {
        return activity.searchParams;
    }

    public static int getSelectedIndex(ActivityGpsiesTracks activity) {
        return activity.selectedIndex;
    }

    public static void setExportFile(ActivityGpsiesTracks activity, File exportFile) {
        activity.exportFile = exportFile;
    }

    public static File getExportFile(ActivityGpsiesTracks activity) {
        return activity.exportFile;
    }

    public static String[] getActivityTypes(ActivityGpsiesTracks activity) {
        return activity.activityTypes;
    }

    public static void setExportName(ActivityGpsiesTracks activity, String exportName) {
        activity.exportName = exportName;
    }

    public static String getExportName(ActivityGpsiesTracks activity) {
        return activity.exportName;
    }

    public static void shareExportFile(ActivityGpsiesTracks activity, File file) {
        activity.shareFile(file);
    }

    public static void showProgressDialog(ActivityGpsiesTracks activity) {
        activity.showProgress();
    }
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        setTheme(Aplicacion.instance.settings.activityTheme);
        super.onCreate(savedInstanceState);
        OruxUtils.initialize();
        // A missing extra defaults to 0.0.
        this.latitude = getIntent().getDoubleExtra("lat", 0.0);
        this.longitude = getIntent().getDoubleExtra("lon", 0.0);
        this.setTitle(R.string.action_gpsies);

        // Both values default to an empty string, so the equals checks below never see null.
        this.loadCredentials(PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile));
        // Missing credentials only produce a warning; the activity keeps going.
        if (this.userName.equals("") || this.password.equals("")) {
            Toast.makeText(this.getApplicationContext(), R.string.no_gpsies_credentials, 1).show();
            Toast.makeText(this.getApplicationContext(), R.string.no_gpsies_credentials, 1).show();
        }
        this.tracksRequest = new GpsiesTracksRequest(this.handler);
        try {
            // If the client cannot be built, the activity closes before any list or dialog is set
            // up.
            this.gpsiesClient = new GpsiesClient();
        }
        catch (Exception e) {
            this.finish();
            return;
        }
        // When the activity is recreated, the pending request is cancelled and the activity closes
        // instead of rebuilding the list.
        if (savedInstanceState != null) {
            this.tracksRequest.cancel();
            this.finish();
            return;
        }
        this.setListAdapter(new GpsiesTracksAdapter(this, this));
        this.showDialog(2244);
    }
    
    private void loadCredentials(final SharedPreferences preferences) {
        this.userName = preferences.getString("gpsies_user", "");
        this.password = preferences.getString("gpsies_pass", "");
    }
    
    @Override
    protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
        super.onListItemClick(l, v, position, id);
        // The row position is stored before dialog 99 opens, so that dialog's choice listener can
        // find the track.
        this.selectedIndex = position;
        this.showDialog(99);
    }
    
    @Override
    protected Dialog onCreateDialog(final int id) {
        AlertDialog.Builder builder = null;
        if (id == 99) {
            builder = new AlertDialog.Builder(this).setTitle(R.string.track_dialog_title).setItems(R.array.gpsies_track_choices, new GpsiesTypeClickListener(this));
        }
        else if (id == 2244) {
            final View searchView = this.getLayoutInflater().inflate(R.layout.dialog_gpsies_search, null);
            final EditText nameEdit = (EditText)searchView.findViewById(R.id.edit_name);
            final EditText descriptionEdit = (EditText)searchView.findViewById(R.id.edit_description);
            final TextView distanceText = (TextView)searchView.findViewById(R.id.text_distance);
            // The label is the localized text, a space and the user's distance unit.
            distanceText.setText(String.valueOf(this.getString(R.string.descarga_gpsies_label_distance)) + " " + Aplicacion.instance.settings.distanceUnitLabel);
            final EditText distanceEdit = (EditText)searchView.findViewById(R.id.edit_distance);
            final Spinner searchType = (Spinner)searchView.findViewById(R.id.type_spinner);
            // The closed spinner uses spinner_row, while its drop-down uses the platform's simple
            // drop-down layout.
            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_row, this.getResources().getStringArray(R.array.gpsies_search_type));
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            searchType.setAdapter(adapter);
            ((Button)searchView.findViewById(R.id.button_search)).setOnClickListener(new GpsiesSearchClickListener(this, searchType, nameEdit, distanceEdit, descriptionEdit));
            ((Button)searchView.findViewById(R.id.button_cancel)).setOnClickListener(new GpsiesCancelClickListener(this));
            builder = new AlertDialog.Builder(this).setView(searchView).setOnCancelListener(new GpsiesDialogCancelListener(this));
        }
        else if (id == 3322) {
            // One array is shared by the check listener and the accept listener, so the accept
            // button sees every box ticked in this dialog.
            final boolean[] selectedActivityTypes = new boolean[this.activityTypes.length];
            // Passing null for the checked items starts with no activity type selected.
            builder = new AlertDialog.Builder(this).setMultiChoiceItems(this.activityTypes, null, new ActivityTypeCheckListener(this, selectedActivityTypes)).setPositiveButton(R.string.accept, new ActivityTypePositiveListener(this, selectedActivityTypes));
        }
        else if (id == 322) {
            builder = new AlertDialog.Builder(this).setItems(R.array.share_choices, new GpsiesShareChoiceListener(this));
        }
        // Unknown ids return null.
        return (builder != null) ? builder.create() : null;
    }
    
    private void shareFile(final File file) {
        // Offers the file as a text/xml stream to any app that handles a SEND intent.
        final Intent intent = new Intent("android.intent.action.SEND");
        intent.addFlags(524288);
        intent.setType("text/xml");
        intent.putExtra("android.intent.extra.STREAM", Uri.fromFile(file));
        this.startActivity(intent);
    }
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Id 499 opens the search form again in onOptionsItemSelected.
        menu.addSubMenu(0, 499, 0, this.getString(R.string.menu_gpsies_search)).setIcon(android.R.drawable.ic_menu_search);
        return true;
    }
    
    private void showProgress() {
        // Cancelable and indeterminate; a cancel is handled by GpsiesProgressCancelListener.
        this.progressDialog = ProgressDialog.show(this, this.getText(R.string.please_wait), this.getText(R.string.en_proceso), true, true);
        this.progressDialog.setOnCancelListener(new GpsiesProgressCancelListener(this));
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
            case 499: {
                this.showDialog(2244);
                ret = true;
                break;
            }
        }
        return ret;
    }
}
