/*
 * Uploads a track to one of two services, chosen by the intent's velohero flag, which also selects
 * the matching credential keys. The activity sets no content view of its own; what the user sees
 * is the progress dialog, toasts and the network error dialog. With both credentials present,
 * onCreate builds the client and a session, acquires the partial wake lock, starts a
 * TrainingstagebuchThread and shows a cancelable progress dialog. Helper classes reach the
 * message, track, export file, session and private steps through the static accessors. Missing
 * credentials or a failing session constructor end the activity early.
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
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.io.File;

import unnamed.TrainingstagebuchCancelListener;
import unnamed.TrainingstagebuchThread;
import unnamed.TrainingstagebuchErrorOkListener;
import unnamed.TrainingstagebuchErrorCancelListener;
import unnamed.TrainingstagebuchHandler;
import unnamed.TrainingstagebuchClient;
import unnamed.TrainingstagebuchSession;
import unnamed.Track;
import unnamed.OruxUtils;

public class ActivityTrainingstagebuch extends Activity {

	private boolean veloHero;
	private String username;
	private String password;
	private TrainingstagebuchClient client;
	private Track track;
	private long trackId;
	private TrainingstagebuchSession session;
	private ProgressDialog progressDialog;
	/**
	 * Built during construction and passed, together with the service flag, to the
	 * TrainingstagebuchClient.
	 */
	private Handler handler=new TrainingstagebuchHandler(this);
	private android.os.PowerManager.WakeLock wakeLock;
	private String message;
	private File exportFile;

	// Accessors for the helper classes
	public static void setMessage(ActivityTrainingstagebuch activity, String message) {
		activity.message=message;
	}

	public static String getMessage(ActivityTrainingstagebuch activity) {
		return activity.message;
	}

	public static void setTrack(ActivityTrainingstagebuch activity, Track track) {
		activity.track=track;
	}

	public static Track getTrack(ActivityTrainingstagebuch activity) {
		return activity.track;
	}

	public static long getTrackId(ActivityTrainingstagebuch activity) {
		return activity.trackId;
	}

	public static TrainingstagebuchClient getClient(ActivityTrainingstagebuch activity) {
		return activity.client;
	}

	public static boolean isVeloHero(ActivityTrainingstagebuch activity) {
		return activity.veloHero;
	}

	public static TrainingstagebuchSession getSession(ActivityTrainingstagebuch activity) {
		return activity.session;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {			
		setTheme(Aplicacion.app.config.theme);		
        super.onCreate(savedInstanceState);
        OruxUtils.initialize();
        PowerManager powerManager=(PowerManager) this.getSystemService(Context.POWER_SERVICE);
		wakeLock=powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,this.toString());
        // Must be read before loadCredentials, because it decides which preference keys are used.
        veloHero=getIntent().getBooleanExtra("velohero",false);
        SharedPreferences prefs=PreferenceProfiles.getProfilePrefs(Aplicacion.app.config.prefsName);			
		loadCredentials(prefs);
		if (!username.equals("") && !password.equals("")) {
			// -1 when the intent has no track_id.
			this.trackId=getIntent().getLongExtra("track_id",-1);
			client=new TrainingstagebuchClient(handler,veloHero);		
			// If the session constructor throws, the activity finishes and returns before the wake
			// lock, the thread or the dialog are set up.
			try {
				session=new TrainingstagebuchSession();
			} catch(Exception e) {				
				finish();
				return;
			}
			// The lock is held from before the thread starts until releaseWakeLock or onDestroy.
			acquireWakeLock();
			startThread();
			// The dialog is shown right after the thread starts, and its cancel goes to
			// TrainingstagebuchCancelListener.
			progressDialog=ProgressDialog.show(this,null,getText(R.string.retrieving_data),true,true);
			progressDialog.setOnCancelListener(new TrainingstagebuchCancelListener(this));
		} else {
			Toast.makeText(getApplicationContext(), R.string.credentials_not_set, Toast.LENGTH_LONG).show();
			Toast.makeText(getApplicationContext(), R.string.credentials_not_set, Toast.LENGTH_LONG).show();
    		finish();
		}
	}
	
	private void startThread() {		
		TrainingstagebuchThread thread=new TrainingstagebuchThread(this);
		thread.start();
	}

	public static void accessSendTrack(ActivityTrainingstagebuch activity) {
		activity.sendTrack();
	}
	
	/**
	 * Hand the credentials to the client
	 */
	private void sendTrack() {
		// Skips the upload once the activity is finishing, so a closed screen sends nothing.
		if(!isFinishing()) client.upload(username,password);
	}
	
	/**
	 * Load the Trainingstagebuch and VeloHero credentials from the preferences
	 */
	private void loadCredentials(SharedPreferences prefs) {
		// Both branches default to "", which onCreate treats as missing.
		if (veloHero) {
			this.username=prefs.getString("velohero_user","");
			this.password=prefs.getString("velohero_pass","");				
		} else {
			this.username=prefs.getString("trainingstagebuch_user","");
			this.password=prefs.getString("trainingstagebuch_pass","");
		}
	}
	
	/**
	 * Acquire the wake lock to keep the CPU running
	 */	
	private void acquireWakeLock() {
		// The isHeld check keeps the lock from being acquired twice.
		if (!wakeLock.isHeld()) wakeLock.acquire();
	}

	public static void accessReleaseWakeLock(ActivityTrainingstagebuch activity) {
		activity.releaseWakeLock();
	}
	
	/**
	 * Release the wake lock
	 */
	private void releaseWakeLock() {
		// Releasing only a held lock avoids an unbalanced release.
		if (wakeLock.isHeld()) wakeLock.release();
	}

	public static void setExportFile(ActivityTrainingstagebuch activity, File exportFile) {
		activity.exportFile=exportFile;
	}

	public static File getExportFile(ActivityTrainingstagebuch activity) {
		return activity.exportFile;
	}
	
	/**
	 * Create the dialog shown on errors
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Only id 0, the network error dialog, is built; any other id gets null.
		Dialog dialog=null;
		switch(id) {
		case 0:
			dialog=new AlertDialog.Builder(this)
			.setMessage(R.string.dialog_export_error_network)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton(getString(R.string.ok),new TrainingstagebuchErrorOkListener(this))
			.setOnCancelListener(new TrainingstagebuchErrorCancelListener(this))
			.create();
			break;
		}
		return dialog;		
	}
	
	@Override
	protected void onDestroy() {
		// Clears the track and releases the wake lock before the activity is torn down.
		track=null;		
		releaseWakeLock();
		super.onDestroy();
	}

	public static void accessDismissProgress(ActivityTrainingstagebuch activity) {
		activity.dismissProgress();
	}
	
	/**
	 * Dismiss the progress dialog
	 */
	private void dismissProgress() {
		try {
			// Exceptions are ignored, including the NullPointerException raised when onCreate
			// ended before the dialog was shown.
			progressDialog.dismiss();
		} catch(Exception e){}
	}

}
