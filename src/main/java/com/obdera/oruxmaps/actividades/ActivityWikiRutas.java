package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.io.File;

import unnamed.WikiCancelListener;
import unnamed.RouteLoaderThread;
import unnamed.RouteSyncThread;
import unnamed.ErrorDialogOkListener;
import unnamed.ErrorDialogCancelListener;
import unnamed.WikiRutasHandler;
import unnamed.WikiRutasClient;
import unnamed.WikiRutasStore;
import unnamed.WikiRoute;
import unnamed.OruxUtils;

/**
 * Activity that exchanges a track with WikiRutas.
 */
public class ActivityWikiRutas extends Activity {
	/** The wake lock. */
	private PowerManager.WakeLock wakeLock;
	
	/** The progress dialog. */
	private ProgressDialog progressDialog;
	
	/** The wiki client. */
	private WikiRutasClient wikiClient;
	
	/** The routes store. */
	private WikiRutasStore routesStore;
	
	/** The handler. */
	private Handler handler = new WikiRutasHandler(this);
	
	/** The username. */
	private String username;
	
	/** The password. */
	private String password;
	
	/** The track id. */
	private long trackId;
	
	/** The output file. */
	private File outputFile;
	
	/** The route. */
	private WikiRoute route;
	
	/**
	 * Gets the username.
	 *
	 * @param activity the activity
	 * @return the username
	 */
	public static String getUsername(ActivityWikiRutas activity) {
		return activity.username;
	}
	
	/**
	 * Gets the password.
	 *
	 * @param activity the activity
	 * @return the password
	 */
	public static String getPassword(ActivityWikiRutas activity) {
		return activity.password;
	}
	
	/**
	 * Sets the route.
	 *
	 * @param activity the activity
	 * @param route the route
	 */
	public static void setRoute(ActivityWikiRutas activity, WikiRoute route) {
		activity.route = route;
	}
	
	/**
	 * Gets the route.
	 *
	 * @param activity the activity
	 * @return the route
	 */
	public static WikiRoute getRoute(ActivityWikiRutas activity) {
		return activity.route;
	}
	
	/**
	 * Gets the track id.
	 *
	 * @param activity the activity
	 * @return the track id
	 */
	public static long getTrackId(ActivityWikiRutas activity) {
		return activity.trackId;
	}
	
	/**
	 * Gets the wiki client.
	 *
	 * @param activity the activity
	 * @return the wiki client
	 */
	public static WikiRutasClient getWikiClient(ActivityWikiRutas activity) {
		return activity.wikiClient;
	}
	
	/**
	 * Gets the routes store.
	 *
	 * @param activity the activity
	 * @return the routes store
	 */
	public static WikiRutasStore getRoutesStore(ActivityWikiRutas activity) {
		return activity.routesStore;
	}
	
	/**
	 * Sets the output file.
	 *
	 * @param activity the activity
	 * @param outputFile the output file
	 */
	public static void setOutputFile(ActivityWikiRutas activity, File outputFile) {
		activity.outputFile = outputFile;
	}
	
	/**
	 * Gets the output file.
	 *
	 * @param activity the activity
	 * @return the output file
	 */
	public static File getOutputFile(ActivityWikiRutas activity) {
		return activity.outputFile;
	}
    
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it is in place before any view is created.
        setTheme(Aplicacion.instance.settings.activityTheme);

	    super.onCreate(savedInstanceState);
	    
		OruxUtils.initialize();

    	this.wakeLock = ((PowerManager) this.getSystemService("power")).newWakeLock(1, this.toString());
    	
        loadCredentials(PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile));
        
        // An empty string is the default for a missing preference; if either credential is empty
        // the activity finishes before any client, store or thread is created.
        if (username.equals("") || password.equals("")) {
        	Toast.makeText(getApplicationContext(), R.string.wiki_no_credentials, Toast.LENGTH_LONG).show();
        	Toast.makeText(getApplicationContext(), R.string.wiki_no_credentials, Toast.LENGTH_LONG).show();
        	finish();
        	return;
        }
        
        // Holds -1 when the intent carries no "track_id" extra.
        trackId = getIntent().getLongExtra("track_id", -1);
        
    	wikiClient = new WikiRutasClient(handler);
    	
    	// If the store cannot be built, the activity finishes without showing a message and
    	// without starting the loader.
    	try {
			routesStore = new WikiRutasStore();
		} catch (Exception e) {
			finish();
			return;
		}
    	
    	// The loader thread is started before the progress dialog exists, so the thread's
    	// callbacks can reach dismissProgress while progressDialog is still null.
    	startRouteLoader();
    	
    	// The dialog is indeterminate and cancelable; cancelling it is handled by
    	// WikiCancelListener.
    	progressDialog = ProgressDialog.show(this, null, getText(R.string.wiki_working), true, true);
    	progressDialog.setOnCancelListener(new WikiCancelListener(this));
    }
    
    /**
	 * Start route loader.
	 */
	private void startRouteLoader() {
		new RouteLoaderThread(this).start();
	}

    /**
     * Trigger continue.
     *
     * @param activity the activity
     */
    public static void triggerContinue(ActivityWikiRutas activity) {
    	activity.continueIfActive();
    }
    
    /**
     * Continue if active.
     */
    private void continueIfActive() {
		// The sync thread starts only if the activity is not finishing, so cancelling the progress
		// dialog or finishing during loading ends the chain here.
		if (!isFinishing())
			startSyncThread();
	}
	
	/**
	 * Start sync thread.
	 */
	private void startSyncThread() {
    	RouteSyncThread syncThread = new RouteSyncThread(this);    	
    	syncThread.start();
	}
    
	/**
	 * Load credentials.
	 *
	 * @param prefs the prefs
	 */
	private void loadCredentials(SharedPreferences prefs) {
		// Both keys default to an empty string, which onCreate treats as missing credentials.
		username = prefs.getString("wikirutas_user", "");
		password = prefs.getString("wikirutas_pass", "");
	}
    
	/**
     * Release wake lock for.
     *
     * @param activity the activity
     */
    public static void releaseWakeLockFor(ActivityWikiRutas activity) {
    	activity.releaseWakeLock();
    }
    
	/**
	 * Release wake lock.
	 */
	private void releaseWakeLock() {
		// The lock is released only while held, since releasing a lock that is not held throws.
		if (this.wakeLock.isHeld()) {
			this.wakeLock.release();
		}
	}  

    /* (non-Javadoc)
     * @see android.app.Activity#onCreateDialog(int)
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	// Only id 0 builds a dialog; any other id returns null and nothing is shown.
    	switch (id) {
    	case 0: 
    		return new AlertDialog.Builder(this)
    			.setMessage(R.string.database_error)
    			.setIcon(android.R.drawable.ic_dialog_alert)
    			.setPositiveButton(getString(R.string.copiar_clipboard_ok), new ErrorDialogOkListener(this))
    			.setOnCancelListener(new ErrorDialogCancelListener(this))
    			.create();
    	}
    	return null;
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
    	// The route is dropped on destroy, so getRoute returns null for any code that runs
    	// afterwards.
    	route = null;
    	releaseWakeLock();
    	super.onDestroy();
    }
    
    /**
     * Dismiss progress for.
     *
     * @param activity the activity
     */
    public static void dismissProgressFor(ActivityWikiRutas activity) {
    	activity.dismissProgress();
    }
    
    /**
     * Dismiss progress.
     */
    private void dismissProgress() {
    	// Any exception from dismiss is ignored, including the case where this runs before
    	// progressDialog has been assigned.
    	try {
    		progressDialog.dismiss();
    	} catch (Exception e) {}
    }
}
