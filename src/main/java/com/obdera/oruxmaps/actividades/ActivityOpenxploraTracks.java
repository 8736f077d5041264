/*
 * Lists OpenXplora tracks found through a search dialog, using a position (lat, lon) taken from
 * the intent. onCreate reads the credentials and the distance unit, creates an OpenxploraClient
 * around the TracksHandler, shows a cancelable wait dialog and then opens the search dialog (id
 * 2244). Tapping a row records its position and opens the track options dialog (id 99). The Search
 * menu item reopens the search dialog. The adapter, listeners and handler read the shared state
 * (client, tracks, units, distance factor, format, position and progress dialog) through the
 * static accessors. If the activity is recreated with saved state, it cancels the client and
 * closes instead of rebuilding.
 */
package com.obdera.oruxmaps.actividades;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

import unnamed.OpenxploraTracksCancelListener;
import unnamed.TrackItemListener;
import unnamed.CredentialsCheckedListener;
import unnamed.AreaCheckedListener;
import unnamed.TypeButtonListener;
import unnamed.SearchButtonListener;
import unnamed.DialogCloseListener;
import unnamed.DialogCancelListener;
import unnamed.TracksHandler;
import unnamed.OpenxploraTracksAdapter;
import unnamed.OpenxploraClient;
import unnamed.OruxUtils;

public class ActivityOpenxploraTracks extends ListActivity {
	
	/**
	 * Created with the activity before onCreate and passed to the OpenxploraClient built there.
	 */
	private Handler handler=new TracksHandler(this);
	private double lat,lon;
	private OpenxploraClient client;
	/**
	 * Starts empty and is handed out by reference through getTracks.
	 */
	private ArrayList tracks=new ArrayList();
	/**
	 * Placeholder only; loadPreferences always replaces it.
	 */
	private double distanceFactor=1.0f;
	private ProgressDialog progressDialog;
	private String units;
	private int trackIndex=-1;
	/**
	 * Rounds to at most two decimals and drops trailing zeros, e.g. 12.3456 becomes "12.35" and
	 * 3.10 becomes "3.1".
	 */
	private DecimalFormat format=new DecimalFormat("#.##");
	/**
	 * -1 until a row is tapped.
	 */
	private int selectedPosition=-1;
	private String username;
	private String password;

	// Accessors for the helper classes
	public static String getUnits(ActivityOpenxploraTracks activity) {
		return activity.units;
	}

	public static double getDistanceFactor(ActivityOpenxploraTracks activity) {
		return activity.distanceFactor;
	}

	public static DecimalFormat getFormat(ActivityOpenxploraTracks activity) {
		return activity.format;
	}

	public static double getLat(ActivityOpenxploraTracks activity) {
		return activity.lat;
	}

	public static double getLon(ActivityOpenxploraTracks activity) {
		return activity.lon;
	}

	public static ProgressDialog getProgressDialog(ActivityOpenxploraTracks activity) {
		return activity.progressDialog;
	}

	public static OpenxploraClient getClient(ActivityOpenxploraTracks activity) {
		return activity.client;
	}

	public static ArrayList getTracks(ActivityOpenxploraTracks activity) {
		return activity.tracks;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {			
		super.onCreate(savedInstanceState);
		OruxUtils.initialize();
		Intent intent = getIntent();
		// Both coordinates default to 0 when the extras are missing.
		lat=intent.getDoubleExtra("lat", 0);
		lon=intent.getDoubleExtra("lon", 0);
		setTitle(R.string.openxplora_tracks);		
		SharedPreferences prefs=PreferenceProfiles.getProfilePrefs(Aplicacion.app.config.prefsName);	
		loadPreferences(prefs);		
		// Missing credentials only produce a warning here; the screen stays open, and the search
		// dialog later disables the credentials option.
		if (username.equals("") || password.equals("")) {
			Toast.makeText(getApplicationContext(),R.string.user_pass_not_set2,Toast.LENGTH_LONG).show();			
			Toast.makeText(getApplicationContext(),R.string.user_pass_not_set2,Toast.LENGTH_LONG).show();			
		}
		client=new OpenxploraClient(handler);
		// The wait dialog is indeterminate and cancelable, and its cancel goes to
		// OpenxploraTracksCancelListener.
		progressDialog=ProgressDialog.show(this,getText(R.string.dialog_wait),getText(R.string.dialog_openxplora_tracks_retrieve),true,true);
		progressDialog.setOnCancelListener(new OpenxploraTracksCancelListener(this));
		// After the activity is recreated, any pending request is cancelled and the screen closes.
		// The wait dialog is closed and the adapter and search dialog below are not set up.
		if (savedInstanceState!=null) {
			client.cancel();
			progressDialog.dismiss();
			finish();
			return;
		}		
		// Reached only on a fresh start, so the adapter and the first search dialog are set up
		// once.
		setListAdapter(new OpenxploraTracksAdapter(this,ActivityOpenxploraTracks.this));
		showDialog(2244);
	}
	
	/**
	 * Reads the credentials and the distance unit, then picks the factor that scales a distance in
	 * metres to that unit.
	 */
	private void loadPreferences(SharedPreferences prefs) {
	    username=prefs.getString("openxplora_user","");
	    password=prefs.getString("openxplora_pass","");
	    units=prefs.getString("units_dist","km");
	    // "km" gives 0.001 and "mi" gives 0.000621371192; any other value, including an unexpected
	    // one, gets the nautical-mile factor. Example: 5000 m with "mi" gives about 3.107.
	    if (units.equals("km")) distanceFactor=0.001d;
	    else if (units.equals("mi")) distanceFactor=0.000621371192d;
	    else distanceFactor=0.000539956803d;  
	}

	@Override
	protected void onListItemClick(ListView list,View view,int position,long id) {		
		super.onListItemClick(list,view,position,id);
		// Stores the tapped row before opening the options dialog whose items go to
		// TrackItemListener.
		selectedPosition=position;
		showDialog(99);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog=null;        
	    // showDialog builds each id once and then reuses the cached dialog, so this code runs once
	    // per id. The unit label is therefore fixed when the dialog is first built.
	    if (id==99) {
		    dialog=new AlertDialog.Builder(this)
			.setTitle(R.string.dialog_select_track_title)
			.setItems(R.array.openxplora_options,new TrackItemListener(this))
			.create();
	    } else if (id==2244) {
			LayoutInflater factory=getLayoutInflater();
			View view=factory.inflate(R.layout.openxplora_tracks_dialog,null);
			EditText nameField=(EditText) view.findViewById(R.id.search_track_name);
			TextView distanceValue=(TextView) view.findViewById(R.id.distance_value);
			// Appends the unit to the label, e.g. "<distance text> km".
			distanceValue.setText(getString(R.string.distance_value)+" "+units);
			LinearLayout credentialsLayout=(LinearLayout) view.findViewById(R.id.credential_fields);
			RelativeLayout areaLayout=(RelativeLayout) view.findViewById(R.id.area_fields);
			CheckBox credentialsCheckBox=(CheckBox) view.findViewById(R.id.credentials);
			CheckBox areaCheckBox=(CheckBox) view.findViewById(R.id.area);
			credentialsCheckBox.setOnCheckedChangeListener(new CredentialsCheckedListener(this,credentialsLayout,credentialsCheckBox));
			areaCheckBox.setOnCheckedChangeListener(new AreaCheckedListener(this,areaLayout,areaCheckBox));
			// With missing credentials the credentials option cannot be ticked and area search is
			// preselected instead.
			if (username.equals("") || password.equals("")) {
				credentialsCheckBox.setEnabled(false);
				credentialsCheckBox.setChecked(false);
				areaCheckBox.setChecked(true);
			}
			EditText usernameField=(EditText) view.findViewById(R.id.username);
			EditText passwordField=(EditText) view.findViewById(R.id.password);
			EditText deviationLatField=(EditText) view.findViewById(R.id.deviation_lat);
			EditText deviationLonField=(EditText) view.findViewById(R.id.deviation_lon);
			EditText distanceField=(EditText) view.findViewById(R.id.distance_field);
			Spinner typeSpinner=(Spinner) view.findViewById(R.id.type_spinner);
			Spinner sortSpinner=(Spinner) view.findViewById(R.id.sort_spinner);
			Button typeButton=(Button) view.findViewById(R.id.type_button);
			// The type spinner goes only to the type button's listener, while the search listener
			// receives the sort spinner and the text fields.
			typeButton.setOnClickListener(new TypeButtonListener(this,typeSpinner));
			Button searchButton=(Button) view.findViewById(R.id.search);
			searchButton.setOnClickListener(new SearchButtonListener(this,sortSpinner,nameField,usernameField,passwordField,deviationLatField,deviationLonField,distanceField));
			Button closeButton=(Button) view.findViewById(R.id.close);
			closeButton.setOnClickListener(new DialogCloseListener(this));
			dialog=new AlertDialog.Builder(this)
    		.setView(view)
    		.setOnCancelListener(new DialogCancelListener(this))
    		.create();
	    }
	    return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Menu id 499 is the one onOptionsItemSelected maps back to the search dialog.
	    menu.addSubMenu(0,499,0,getString(R.string.menu_search)).setIcon(android.R.drawable.ic_menu_search);	    
	    return true;
	}		
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean result=false;
	    switch(item.getItemId()) {
	    case 499:
	    	showDialog(2244);
	    	result=true;
	    	break;	    	
	    }
	    // Returns false for any other item, leaving it unconsumed.
	    return result;
	}
}
