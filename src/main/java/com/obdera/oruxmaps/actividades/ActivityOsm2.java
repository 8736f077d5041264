/*
 * Uploads a track to OpenStreetMap from a small form with a title, a description and a visibility
 * spinner. onCreate reads the osm_user and osm_pass credentials. If either is empty, it shows a
 * toast and finishes; otherwise it binds the form and creates an OsmClient around the activity's
 * handler. upload validates the fields, shows a cancelable progress dialog and starts an
 * OsmUploadThread with the activity. The helper classes read the credentials, fields, track, GPX
 * file and URL pattern, and trigger the wake lock, only through the static accessors. The wake
 * lock is released through accessReleaseWakeLock or in onDestroy.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.io.File;

import unnamed.OsmButtonListener;
import unnamed.OsmCancelListener;
import unnamed.OsmUploadThread;
import unnamed.OsmHandler;
import unnamed.OsmClient;
import unnamed.Track;
import unnamed.OruxUtils;

public class ActivityOsm2 extends Activity{
	private SharedPreferences prefs;
	private String username;
	private String password;
	private Track track;
	/**
	 * Defaults to -1, the same value used when the intent has no track_id.
	 */
	private long trackId=-1;
	private EditText nameEdit;
	private EditText descriptionEdit;
	private Spinner spinner;
	private android.os.PowerManager.WakeLock wakeLock;
	private String urlFormat="http://www.openstreetmap.org/user/%s/traces/%s";
	private Button button;
	/**
	 * Set and read only through setGpxFile and getGpxFile.
	 */
	private File gpxFile;
	private Handler handler=new OsmHandler(this);
	private OsmClient client;
	private ProgressDialog progressDialog;

	// Accessors for the helper classes
	public static String getUsername(ActivityOsm2 activity) {
		return activity.username;
	}

	public static String getPassword(ActivityOsm2 activity) {
		return activity.password;
	}

	public static void setTrack(ActivityOsm2 activity, Track track) {
		activity.track=track;
	}

	public static Track getTrack(ActivityOsm2 activity) {
		return activity.track;
	}

	public static long getTrackId(ActivityOsm2 activity) {
		return activity.trackId;
	}

	public static void setGpxFile(ActivityOsm2 activity, File gpxFile) {
		activity.gpxFile=gpxFile;
	}

	public static File getGpxFile(ActivityOsm2 activity) {
		return activity.gpxFile;
	}

	public static String getUrlFormat(ActivityOsm2 activity) {
		return activity.urlFormat;
	}

	public static EditText getNameEdit(ActivityOsm2 activity) {
		return activity.nameEdit;
	}

	public static EditText getDescriptionEdit(ActivityOsm2 activity) {
		return activity.descriptionEdit;
	}

	public static Spinner getSpinner(ActivityOsm2 activity) {
		return activity.spinner;
	}

	public static OsmClient getClient(ActivityOsm2 activity) {
		return activity.client;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {			
        setTheme(Aplicacion.app.config.theme);
		super.onCreate(savedInstanceState);
		OruxUtils.initialize();		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_osm2);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		PowerManager powerManager=(PowerManager) this.getSystemService(Context.POWER_SERVICE);
		// Created without being acquired; only accessAcquireWakeLock takes it.
		wakeLock=powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,this.toString());
		prefs=PreferenceProfiles.getProfilePrefs(Aplicacion.app.config.prefsName);	
		loadCredentials(prefs);
		// Both credentials must be non-empty. In the else branch none of the views or the client
		// are set up before finish.
		if (!username.equals("") && !password.equals("")) {
			trackId=getIntent().getLongExtra("track_id",-1);
			button=(Button)findViewById(R.id.upload);
			button.setOnClickListener(new OsmButtonListener(this));			
			spinner=(Spinner)findViewById(R.id.visibility_spinner);
			descriptionEdit=(EditText)findViewById(R.id.track_description);
			nameEdit=(EditText)findViewById(R.id.track_title);
			TextView title=(TextView) findViewById(R.id.www_name);
			title.setText(getString(R.string.www_osm));
	    	client=new OsmClient(handler);
		} else {
			Toast.makeText(getApplicationContext(), R.string.credentials_not_set, Toast.LENGTH_LONG).show();
			Toast.makeText(getApplicationContext(), R.string.credentials_not_set, Toast.LENGTH_LONG).show();
    		finish();
		}
	}

	/**
	 * Load the OpenStreetMap credentials from the preferences
	 */
	private void loadCredentials(SharedPreferences prefs) {
		username=prefs.getString("osm_user","");
		password=prefs.getString("osm_pass","");
	}

	public static void accessUpload(ActivityOsm2 activity) {
		activity.upload();
	}
	
	/**
	 * Check the fields and start uploading the track
	 */
	private void upload() {
		// The checks run in order and only the first failing message is shown. The title is
		// trimmed, so a title of only spaces is rejected, but the description is not trimmed, so
		// spaces alone pass.
		if (nameEdit.getText().toString().trim().length()==0) {
			Aplicacion.app.showToast(R.string.track_title_empty,Toast.LENGTH_LONG);
		} else if (descriptionEdit.getText().toString().length()==0) {
			Aplicacion.app.showToast(R.string.tracks_description_empty,Toast.LENGTH_LONG);
		} else {
			progressDialog=ProgressDialog.show(this,null,getText(R.string.retrieving_data),true,true);
			progressDialog.setOnCancelListener(new OsmCancelListener(this));
			// upload itself takes no wake lock; that is left to callers of accessAcquireWakeLock.
			Thread thread=new OsmUploadThread(this);
			thread.start();
		}
	}

	public static void accessAcquireWakeLock(ActivityOsm2 activity) {
		activity.acquireWakeLock();
	}
	
	/**
	 * Acquire the wake lock to keep the CPU running
	 */
	private void acquireWakeLock() {
		// The isHeld check means repeated calls hold at most one acquisition.
		if (!wakeLock.isHeld()) wakeLock.acquire();
	}

	public static void accessReleaseWakeLock(ActivityOsm2 activity) {
		activity.releaseWakeLock();
	}
	
	/**
	 * Release the wake lock
	 */
	private void releaseWakeLock() {
		// Releasing only a held lock avoids the exception raised by an unbalanced release.
		if (wakeLock.isHeld()) wakeLock.release();
	}
	
	@Override
	protected void onDestroy() {
		// Clears the track and drops any held wake lock before the activity is torn down.
		track=null;		
		releaseWakeLock();
		super.onDestroy();
	}

	public static void accessDismissProgress(ActivityOsm2 activity) {
		activity.dismissProgress();
	}
	
	/**
	 * Dismiss the progress dialog
	 */
	private void dismissProgress() {
		try {
			// If validation never let upload create the dialog, progressDialog is null, and the
			// resulting exception is swallowed like any other.
			progressDialog.dismiss();
		} catch(Exception e) {}
	}

}
