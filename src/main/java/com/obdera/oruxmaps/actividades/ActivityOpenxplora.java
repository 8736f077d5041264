/*
 * Collects a name, description, category, visibility and waypoint flag for a track and passes them
 * to an OpenxploraClient for upload. onCreate reads the OpenXplora credentials from the profile
 * preferences. If either credential is empty, it shows a toast and finishes. Otherwise it builds
 * the form, creates the client around the activity's handler, starts an OpenxploraLoadThread and
 * shows a cancelable progress dialog. The listener, thread and handler classes reach the private
 * steps (fillFields, upload, sendGpx, releaseWakeLock, dismissProgress) only through the static
 * access* methods. A partial wake lock is taken when an upload starts and is released through
 * accessReleaseWakeLock or in onDestroy.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.io.File;
import java.io.FileOutputStream;

import unnamed.OpenxploraButtonListener;
import unnamed.OpenxploraCancelListener;
import unnamed.OpenxploraLoadThread;
import unnamed.OpenxploraUploadCancelListener;
import unnamed.OpenxploraErrorOkListener;
import unnamed.OpenxploraErrorCancelListener;
import unnamed.OpenxploraHandler;
import unnamed.OpenxploraClient;
import unnamed.Track;
import unnamed.OruxUtils;
import unnamed.GpxWriter;

public class ActivityOpenxplora extends Activity {
	
	private String username;
	private String password;
	private Track track;
	private EditText nameField;
	private EditText descriptionField;
	private Spinner categorySpinner;
	private Spinner visibilitySpinner;
	private CheckBox checkBox;
	private android.os.PowerManager.WakeLock wakeLock;
	private Button uploadButton;
	private long trackId;
	/**
	 * Built during construction, before onCreate runs, and later given as the only argument to the
	 * OpenxploraClient.
	 */
	private Handler handler=new OpenxploraHandler(this);
	private OpenxploraClient client;
	private ProgressDialog progressDialog;
	/**
	 * Stays null until sendGpx writes a file, and is reset to null when that write fails.
	 */
	private File tempFile=null;
	private SharedPreferences prefs;

	// Accessors for the helper classes
	public static void setTrack(ActivityOpenxplora activity, Track track) {
		activity.track=track;
	}

	public static Track getTrack(ActivityOpenxplora activity) {
		return activity.track;
	}

	public static long getTrackId(ActivityOpenxplora activity) {
		return activity.trackId;
	}

	public static OpenxploraClient getClient(ActivityOpenxplora activity) {
		return activity.client;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {			
        // The theme is set before super.onCreate so that it applies to the views inflated by
        // setContentView.
        setTheme(Aplicacion.app.config.theme);
		super.onCreate(savedInstanceState);
		OruxUtils.initialize();
		// The window feature has to be requested before setContentView, which is why this call
		// comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_openxplora);
		// Makes the window span the full screen width while its height follows the form's content.
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		PowerManager powerManager=(PowerManager) this.getSystemService(Context.POWER_SERVICE);
		// Creates the lock without acquiring it, using the activity's toString as the tag; it is
		// held only from upload onward.
		wakeLock=powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,this.toString());
		prefs=PreferenceProfiles.getProfilePrefs(Aplicacion.app.config.prefsName);	
		loadCredentials(prefs);
		// An upload needs both credentials. In the else branch the views, the client and the
		// progress dialog are never created.
		if (!username.equals("") && !password.equals("")) {
			// Falls back to -1 when the intent carries no track_id.
			trackId=getIntent().getLongExtra("track_id",-1);
			TextView title=(TextView) findViewById(R.id.www_name);
			title.setText(getString(R.string.openxplora));
			uploadButton=(Button)findViewById(R.id.upload);
			findViewById(R.id.emailID).setVisibility(View.GONE);
			uploadButton.setOnClickListener(new OpenxploraButtonListener(this));
			nameField=(EditText) findViewById(R.id.track_name);
			descriptionField=(EditText) findViewById(R.id.track_description);
			findViewById(R.id.track_title).setVisibility(View.GONE);
			findViewById(R.id.tags_layout).setVisibility(View.GONE);
			visibilitySpinner=(Spinner)findViewById(R.id.visibility_spinner);
			// Spinner positions are zero-based, and upload sends position + 1, so the first
			// visibility entry is sent as 1.
			String[] dataVis=getResources().getStringArray(R.array.OXVisibilities);
			ArrayAdapter<String> adapterVis=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,dataVis);
			adapterVis.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			visibilitySpinner.setAdapter(adapterVis);
			categorySpinner=(Spinner) findViewById(R.id.category_spinner);			
			String[] dataCat=getResources().getStringArray(R.array.OXCategories);
			ArrayAdapter<String> adapterCat=new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,dataCat);
			adapterCat.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			categorySpinner.setAdapter(adapterCat);			
			checkBox=(CheckBox)findViewById(R.id.export_waypoints);
			checkBox.setVisibility(View.VISIBLE);
			// fillFields and upload both use the client, so it is created before the load thread
			// starts.
			client=new OpenxploraClient(handler);
			loadTracks();
			// The dialog is indeterminate and cancelable (true, true), and its cancel is routed to
			// OpenxploraCancelListener.
			progressDialog=ProgressDialog.show(this,null,getText(R.string.connecting_openxplora),true,true);
			progressDialog.setOnCancelListener(new OpenxploraCancelListener(this));
		} else {
			Toast.makeText(getApplicationContext(), R.string.user_pass_not_set, Toast.LENGTH_LONG).show();			
    		Toast.makeText(getApplicationContext(), R.string.user_pass_not_set, Toast.LENGTH_LONG).show();
    		finish();
		}
	}
	
	/**
	 * Start a thread that loads the track
	 */
	private void loadTracks() {				
	    OpenxploraLoadThread loadThread=new OpenxploraLoadThread(this);
	    loadThread.start();	
	}

	public static void accessFillFields(ActivityOpenxplora activity) {
		activity.fillFields();
	}
	
	/**
	 * Fill all the fields from the track
	 */
	private void fillFields() {			
		// Does nothing once the activity is finishing. Otherwise track must already have been set
		// through setTrack, because its name and description are read right after fetchTrack.
		if(!isFinishing()) {
			client.fetchTrack(username,password);
			nameField.setText(track.name);
			descriptionField.setText(track.description);
		}
	}
	
	/**
	 * Load the username and password from the preferences
	 */
	private void loadCredentials(SharedPreferences prefs) {
	    // Absent keys yield "", which onCreate treats as not set.
	    username=prefs.getString("openxplora_user", "");
	    password=prefs.getString("openxplora_pass", "");
	}

	public static void accessUpload(ActivityOpenxplora activity) {
		activity.upload();
	}
	
	/**
	 * Upload the track
	 */
	private void upload() {	
		// Compares the name exactly with "", so a name made only of spaces passes this check.
		if (nameField.getText().toString().equals("")) {
			Toast.makeText(getApplicationContext(), R.string.tracks_name_empty, Toast.LENGTH_LONG).show();
		} else {
			progressDialog=ProgressDialog.show(this,null,getText(R.string.connecting_openxplora),true,true);
			progressDialog.setOnCancelListener(new OpenxploraUploadCancelListener(this));
			// Example: the third category (position 2) with the checkbox ticked sends category 3
			// and waypoint flag 1; with the box unticked the flag is 0.
			client.uploadTrack(nameField.getText().toString(), descriptionField.getText().toString(),
				categorySpinner.getSelectedItemPosition() + 1,
				visibilitySpinner.getSelectedItemPosition() + 1,
				checkBox.isChecked() ? 1 : 0);
			// The lock is taken after the upload call returns and is held until
			// accessReleaseWakeLock or onDestroy releases it.
			acquireWakeLock();
		}		
	}

	public static void accessSendGpx(ActivityOpenxplora activity, String category) {
		activity.sendGpx(category);
	}
	
	/**
	 * Writes the track as UTF-8 GPX to a new file in the default temp directory, then gives its
	 * path and the category to the client. Any failure logs an error, deletes any partial file,
	 * clears tempFile and returns without calling uploadGpx.
	 */
	private void sendGpx(String category) {
		try {
			tempFile=File.createTempFile("omtempfile", "tmp");
			FileOutputStream outputStream=new FileOutputStream(tempFile);
			try {
				GpxWriter.encode(track,"UTF-8").writeTo(outputStream);
			} finally {
				// The stream is closed even when encoding or writing throws.
				outputStream.close();
			}
		} catch(Exception e) {
			Log.e("oruxmaps-->","error mandando gpx");
			if (tempFile!=null && tempFile.exists()) tempFile.delete();
			tempFile=null;
			return;
		}
		if (tempFile!=null) client.uploadGpx(tempFile.getAbsolutePath(),category);
	}
	
	private void acquireWakeLock() {
		// Checking isHeld first means repeated calls hold at most one acquisition, so a single
		// release is enough.
		if (!wakeLock.isHeld()) wakeLock.acquire();
	}

	public static void accessReleaseWakeLock(ActivityOpenxplora activity) {
		activity.releaseWakeLock();
	}
	
	private void releaseWakeLock() {
		// Releasing only when the lock is held avoids the exception that an unbalanced release of
		// an unheld wake lock raises.
		if (wakeLock.isHeld()) wakeLock.release();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
	    // Only id 0, the network error dialog, is built here; any other id returns null.
	    Dialog dialog=null;
	    switch(id) {
	    case 0:
			dialog=new AlertDialog.Builder(this)
			.setMessage(R.string.network_error)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton(getString(R.string.ok),new OpenxploraErrorOkListener(this))
			.setOnCancelListener(new OpenxploraErrorCancelListener(this))
			.create();
			break;
	    }
	    return dialog;
	}
	
	@Override
	protected void onDestroy() {
	    // Clears the track and drops the wake lock before the framework tears down the activity.
	    track=null;
	    releaseWakeLock();
	    super.onDestroy();
	}

	public static void accessDismissProgress(ActivityOpenxplora activity) {
		activity.dismissProgress();
	}
	
	private void dismissProgress() {
		// Any exception from dismiss is ignored. This includes the NullPointerException raised
		// when no progress dialog was ever created.
		try {
		    progressDialog.dismiss();
		} catch(Exception e) {}		
	}
}
