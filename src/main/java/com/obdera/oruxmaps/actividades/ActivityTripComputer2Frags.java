/*
 * Runs a trip-computer screen with six dashboard fragments as action-bar tabs. Each tab gets a
 * FragmentTabListener that creates its fragment on first selection, detaches and reattaches it
 * afterwards, and saves the chosen tab's 1-based label to the current profile. Location events
 * flow through locationListener into updateLocation, which fills reusable DashboardCell objects
 * and pushes them to the shared DashboardModel only for visible fields. Menu actions drive the
 * TrackLogger singleton: start or stop recording, start a new segment, or add a waypoint; a stop
 * reports its save result back through handler to onHandleMessage. onCreateOptionsMenu must have
 * set menu before setLoggingMode or stopRecording change its first icon.
 */
package com.obdera.oruxmaps.actividades;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.utilidades.MensajesConstantes;

import java.util.Date;

import unnamed.Dialogs;
import unnamed.DashboardModel;
import unnamed.DashboardModel.DashboardCell;
import unnamed.DashboardModel.DashboardFieldType;
import unnamed.IntegrationLauncher;
import unnamed.ConfirmDialogs;
import unnamed.ActionMenuHelper;
import unnamed.ServiceEvent;
import unnamed.ConfirmDialog;
import unnamed.Track;
import unnamed.PreferenceProfiles;
import unnamed.MapSource;
import unnamed.PageNavigationFragment;
import unnamed.CompassFragment;
import unnamed.ChartFragment;
import unnamed.ChartPoint;
import unnamed.MainDashboardFragment;
import unnamed.OrientationDashboardFragment;
import unnamed.TrackLogger;
import unnamed.LocationEvent;
import android.support.v4.app.FragmentTransaction;
import unnamed.LocationListener2;
import unnamed.Waypoint3;
import unnamed.WaypointListFragment2;
import unnamed.Toast2;
import unnamed.CoordinateFormatter;
import unnamed.MapDataManager;

/**
* @description TripComputer actividad
*/
public class ActivityTripComputer2Frags extends MiSherlockFragmentActivity implements Dialogs.PointListener, ConfirmDialogs.FieldListener {
	/**
	 * Kept so that setLoggingMode and stopRecording can swap the record/stop icon of item 0, which
	 * is the first item added (id 1).
	 */
	public Menu menu;
	public TrackLogger tracker;
    /**
     * True when GPS was already on at resume, so this activity did not start the logger and
     * pauseTracking must leave it running; false when resumeTracking started it itself.
     */
    public boolean paused;
    public final MapDataManager calculator=MapDataManager.getInstance(); //metodos de calculo de altura sobre el nivel del mar
    /**
     * Shared model: isVisible decides whether a field is worth computing, and update publishes a
     * cell to the dashboard fragments.
     */
    public final DashboardModel dataManager = Aplicacion.instance.prefsHelper;
    /**
     * These four cells are reused on every location event; only their value (and unit) fields are
     * overwritten before each update call.
     */
    public final DashboardCell demAltitude = new DashboardCell(DashboardFieldType.ALTURADEM);
	public final DashboardCell coordinates = new DashboardCell(DashboardFieldType.COORDENADAS);
	public final DashboardCell latitude = new DashboardCell(DashboardFieldType.COORDENADAS_LAT);
	public final DashboardCell longitude = new DashboardCell(DashboardFieldType.COORDENADAS_LON);
    public PowerManager.WakeLock wakeLock; //wakelock
	/**
	 * Profile string "auto_integration"; when non-empty it is split into segmentNames after a
	 * successful track save.
	 */
	public String autoIntegration;
	public String[] segmentNames;
	/**
	 * Passed to the logger by stopRecording; the save results it brings back are handled as
	 * MSG_TRACK_UPDATED_OK/KO in onHandleMessage.
	 */
	public final Handler handler = new MiSherlockFragmentActivity.ActivityHandler(this);

	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the application is not started, the activity finishes and none of the setup below
        // runs.
        if (finishIfNotStarted()) return;
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// The window background is dropped; the tab fragments fill android.R.id.content instead.
		getWindow().setBackgroundDrawable(null);
        // Runs before the tabs are built, setting orientation, autoIntegration and the wake lock
        // from the current profile.
        loadPreferences();
		tracker=TrackLogger.getInstance();

		ActionBar actionBar = getSupportActionBar();
		// The saved tab is 1-based (tab labels run 1..6, default 1); idx0 is the zero-based index,
		// taken from the map's "page" extra when given, so nothing is selected here for the first tab.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		ActionBar bar = getSupportActionBar();
		bar.setDisplayShowTitleEnabled(false);
		bar.setDisplayShowHomeEnabled(true);
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setHomeButtonEnabled(true);

        //Crear una pestaña por página
		float coef = app.settings.screenDensity;
		int ancho = getResources().getDisplayMetrics().widthPixels;
		// In landscape only half the screen width is used for layout, so the same fragments scale
		// as if the screen were half as wide.
		boolean apaisado = (getResources().getDisplayMetrics().widthPixels>getResources().getDisplayMetrics().heightPixels);
		ancho = apaisado? ancho/2 : ancho;
		// Scale relative to a 320 dp wide layout: portrait 720 px at density 2.0 gives
		// 720/(2*320)=1.125; landscape 1280 px is halved to 640, giving 1.0.
		coef=(float)ancho/(coef*320);
		// Read before any addTab, because the action bar selects the first tab added, and its
		// listener then saves index 1 over the stored value.
		int tab = loadSavedTab();
		int idx0 = getIntent().getIntExtra("page", tab - 1);
		// Labels 1..6 must match tab positions 0..5, since switchTab and the saved index both
		// convert a label into a position by subtracting one.
		addTab("TC-1", Aplicacion.instance.settings.altIcons ? R.drawable.botones_dsh2x : R.drawable.botones_dsh2 , 1,coef,ancho,apaisado, MainDashboardFragment.class);
		addTab("TC-2", Aplicacion.instance.settings.altIcons ? R.drawable.botones_dshcharx : R.drawable.botones_dshchar,  2, coef,ancho,apaisado, ChartFragment.class);
		addTab("TC-3", Aplicacion.instance.settings.altIcons ? R.drawable.botones_dshorx : R.drawable.botones_dshor,  3,coef,ancho,apaisado, OrientationDashboardFragment.class);
		addTab("TC-4", Aplicacion.instance.settings.altIcons ? R.drawable.botones_dshdirx : R.drawable.botones_dshdir,  4, coef,ancho,apaisado, CompassFragment.class);
		addTab("TC-5", Aplicacion.instance.settings.altIcons ? R.drawable.botones_dshpinx : R.drawable.botones_dshpin, 5, coef,ancho,apaisado, WaypointListFragment2.class);
		addTab("TC-6", Aplicacion.instance.settings.altIcons ? R.drawable.botones_dsh1x : R.drawable.botones_dsh1,  6,coef,ancho,apaisado, PageNavigationFragment.class);

        if (idx0 > 0) actionBar.setSelectedNavigationItem(idx0);
        // Each branch sets one flag and clears the opposite one, so a fullscreen state left by an
        // earlier setting does not persist.
        if (app.settings.noStatusBar) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
	}

    /**
     * Returns the 1-based label of the last selected tab for the current profile, or 1 if none was
     * ever saved.
     */
    public static int loadSavedTab() {
        SharedPreferences prefs = PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile);
        return prefs.getInt("tc_tab",1);
	}

	/**
	 * The bundle travels to the fragment: label is the 1-based tab number, coef and ancho give
	 * scale and width, and coefRelojes is fixed at 0.6. The tag names the fragment in the
	 * FragmentManager, so it can be found again after recreation and by onPointSelected ("TC-2").
	 */
	public final void addTab(String tag, int icon,  int index, float coef, int ancho, boolean apaisado, Class fragment) {
		ActionBar actionBar = getSupportActionBar();
		Bundle args = new Bundle();
		args.putInt("label" ,index);
		args.putFloat("coef",coef);
		args.putInt("ancho", ancho);
		args.putBoolean("botones",false);
		args.putBoolean("apaisado",apaisado);
		args.putFloat("coefRelojes",0.6f);
		actionBar.addTab(actionBar.newTab().setIcon(icon).setTabListener(new FragmentTabListener<>(this, tag, fragment, args)));
    }
		
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        if (Aplicacion.instance.settings.altIcons) {
            // All three items share order 10, so they keep insertion order. Id 1 is record/stop,
            // id 3 is new segment and id 2 is waypoint, and the record icon reflects loggingActive
            // at creation time.
            menu.add(0, 1, 10, null).setIcon(app.settings.loggingActive ? R.drawable.botones_tracklogging_stopx : R.drawable.botones_tracklogging_recx).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menu.add(0, 3, 10, null).setIcon(R.drawable.botones_new_segx).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menu.add(0, 2, 10, null).setIcon(R.drawable.botones_bar_wptx).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        } else {
            menu.add(0, 1, 10, null).setIcon(app.settings.loggingActive ? R.drawable.botones_tracklogging_stop : R.drawable.botones_tracklogging_rec).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menu.add(0, 3, 10, null).setIcon(R.drawable.botones_new_seg).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menu.add(0, 2, 10, null).setIcon(R.drawable.botones_bar_wpt).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return true;
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()){
            case 1:
                toggleLogging();
                result = true;
                break;
            case 2:
                onWaypointClicked();
                result = true;
                break;
            case 3:
                // A new segment is only started while recording; otherwise the user only gets a
                // toast.
                if (app.settings.loggingActive) {
                    tracker.newSegment(true, true);
                    showToastResIdAsync(R.string.new_segment_created);
                } else showToastResIdAsync(R.string.no_logging);
                break;
            case android.R.id.home:
                finish();
                break;
        }
        return result;
	}


	
    @Override 
    public void onResume() {
    	super.onResume();
    	// Exactly one of onResume/onStart resumes tracking, chosen by API level, and
    	// onPause/onStop use the same split so each resume has one matching pause.
    	if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.M) resumeTracking();

    }

	@Override
	public void onStart() {
		super.onStart();
		if(Build.VERSION.SDK_INT >Build.VERSION_CODES.M) resumeTracking();

	}

	/**
	 * Given to every tab fragment through setListener so that a fragment can ask for the previous
	 * or next page.
	 */
	public final ActionMenuHelper.NavigationListener pageListener = this::switchTab;

    // Pasa a la página anterior o siguiente (cíclico sobre 5 páginas)
    private void switchTab( int pagina, boolean previous) {
		int newPage;
		if (previous) {
			// pagina is the 1-based label and the result is a zero-based position cycling over the
			// first five tabs. Previous from label 1 gives (0+4)%5=4 (label 5), and from label 3
			// gives 1 (label 2).
			newPage = ((pagina-1+5-1)%5)+1-1;
		} else {
			// Next from label 1 gives 1 (label 2) and from label 5 gives 0 (label 1). Label 6
			// yields 1 going forward and 4 going back, so position 5 is never produced here.
			newPage = ((pagina-1+1)%5)+1-1;
		}
		getSupportActionBar().setSelectedNavigationItem(newPage);
    }

    @Override
    public void onPause() {
    	super.onPause();
		if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.M) pauseTracking();

    }
    @Override
    public void onStop() {
        super.onStop();
        if(Build.VERSION.SDK_INT >Build.VERSION_CODES.M) pauseTracking();

    }

    /**
     * Stored in a field because the same instance must be passed to unregister in pauseTracking;
     * events arriving while the activity finishes are dropped.
     */
    public final LocationListener2 locationListener = event -> {
		if(isFinishing()) return;
		updateLocation(event.location);
	};

    public final void pauseTracking() {
        // The logger is stopped only when nothing is being recorded and resumeTracking started it
        // itself (paused false); a ServiceEvent of type SERVICIO is then posted.
        if (!app.settings.loggingActive && !paused){
            tracker.stopLogging(0, null, false);
            Aplicacion.instance.initNotifier.post(new ServiceEvent(ServiceEvent.ServiceType.SERVICIO));
        }
        app.initNotifier.unregister(LocationEvent.TYPE, locationListener);
        // The services are paused only once the application reports INICIADA.
        if(app.getState() == Aplicacion.InitState.INICIADA) app.services.onActivityPaused(getClass());
        // Released on every pause, whatever keepScreenOn says; resumeTracking acquires it again.
        releaseWakeLock();

    }

    public final void resumeTracking() {
        app.services.onActivityResumed(getClass());

        // With GPS off, the logger is started in mode 3. A return of 1 means failure, so the
        // activity shows an error and finishes before registering the listener or taking the wake
        // lock.
        if (!app.settings.gpsOn){
            paused = false;
            if (tracker.startLogging(false, 3) == 1){
                Toast2.makeText(getApplicationContext(), R.string.error_gps_no_enabled, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        } else {
            paused = true;
        }
        app.initNotifier.register(LocationEvent.TYPE, locationListener);
        // Here only keepScreenOn matters, while loadPreferences also requires gpsOn.
        if (app.settings.keepScreenOn){
            acquireWakeLock();
        }
    }
    
    
	public final void toggleLogging() {
        // When not recording, an empty track (no segments and no waypoints) or no track at all
        // starts a new track directly. A track with content asks whether to continue, start a new
        // segment or start a new track. While recording, the stop confirmation is shown instead.
        if (!app.settings.loggingActive){
            if (tracker.hasTrack()){
                Track currentTrack = tracker.getTrack();
                if (currentTrack.getSegments().size() <= 0 && currentTrack.getWaypoints().size() <= 0) {
                    setLoggingMode(0);
                } else {
                    //crear menu emergente con opciones de en nuevo o continuar
                    showRecordDialog(1);
                }
            }else {//no ploteando
                setLoggingMode(0);
    			}

        } else {
            showRecordDialog(2);
        }
	}


	
    /**
     * Mode 0 creates a fresh track first, 1 continues the current one and 2 starts a new segment.
     * Returns false when startLogging returns 1, and the menu icon then stays unchanged.
     */
    public final boolean setLoggingMode(int mode) {
    	boolean result = true;
        if (mode == 0){
            tracker.createTrack();
        }
    	result = tracker.startLogging(false, mode ) != 1;
    	if (!result) return result;
        if (Aplicacion.instance.settings.altIcons) {
            menu.getItem(0).setIcon(R.drawable.botones_tracklogging_stopx);
        } else menu.getItem(0).setIcon(R.drawable.botones_tracklogging_stop);

		return result;
    }
	

	
	/**
	 * Waypoints can only be added while recording.
	 */
	public final void onWaypointClicked() {
		if (app.settings.loggingActive){
			addWaypoint();
		} else {
			showToastResIdAsync(R.string.error_creado_wpt);
		}
	}
	

			
	
    public final void loadPreferences() {
		SharedPreferences prefs;
        prefs = PreferenceProfiles.getProfilePrefs(app.settings.currentProfile);
        // The rotation mode is stored as a string and parsed to an int; the default is "0".
        int i = Integer.parseInt(prefs.getString("app_autorotation2", "0"));
        setOrientationMode(i);
        autoIntegration=prefs.getString("auto_integration", "");
        
		//setear el wakelock
		releaseWakeLock();
        if (app.settings.gpsOn && app.settings.keepScreenOn){
            acquireWakeLock();
        }

    }
	




    /**
     * Static access point used by FragmentTabListener, which only holds the activity as
     * MiSherlockFragmentActivity and casts it.
     */
    public static ActionMenuHelper.NavigationListener getPageListener(ActivityTripComputer2Frags activity) {
		return activity.pageListener;
	}

    /**
     * One listener per tab owns that tab's fragment. It is created lazily, hidden with detach and
     * shown again with attach, so each tab keeps a single instance.
     */
    public static class FragmentTabListener<T extends Fragment> implements ActionBar.TabListener {
        public final MiSherlockFragmentActivity activity;
        public final String tag;
        public final Class<T> clazz;
        public final Bundle args;
        /**
         * Stays null until the first selection, unless a fragment under the same tag already
         * existed when the listener was built.
         */
        public Fragment fragment;

        public FragmentTabListener(MiSherlockFragmentActivity activity, String tag, Class<T> clazz, Bundle args) {
            this.activity = activity;
            this.tag = tag;
            this.clazz = clazz;
            this.args = args;
            fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
            // A fragment already registered under this tag, e.g. after recreation, is detached
            // unless isDetached() reports true. It is reused below instead of being added twice.
            if (fragment != null && !fragment.isDetached()) {
                FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                ft.detach(fragment);
                ft.commit();
            }
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            // Detaching keeps the instance in the FragmentManager; the check covers a tab that was
            // never shown.
            if (fragment != null) {
                ft.detach(fragment);
            }
        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            // Every tab class must implement ActionMenuHelper for the casts that follow to
            // succeed. A new fragment is added to the content view under the tag, while an
            // existing one gets the current args and is reattached.
            if (fragment == null) {
                this.fragment = Fragment.instantiate(activity, clazz.getName(), args);
                ft.add(android.R.id.content, fragment, tag);
            } else {
                ((ActionMenuHelper) fragment).updateArguments(args);
                ft.attach(fragment);
            }
            ((ActionMenuHelper) fragment).setListener(ActivityTripComputer2Frags.getPageListener((ActivityTripComputer2Frags) activity));
            // Persists the 1-based label so that loadSavedTab reopens this tab next time.
            onTabIndexSelected(args.getInt("label"));
        }
    }

    public static void onTabIndexSelected(int idx) {
		saveTabIndex(idx);
    }

    /**
     * The tab is stored under "tc_tab" in the current profile's preferences; apply writes it in
     * the background.
     */
    public static void saveTabIndex(int idx) {
        SharedPreferences prefs = PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("tc_tab",idx);
		editor.apply();
    }

    /**
     * Any previous lock is released first, so the field never leaves an older lock held. The level
     * comes from settings and the lock tag is the activity's toString.
     */
    public final void acquireWakeLock(){
        //HAcer wake lock
        releaseWakeLock();
    	PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
    	wakeLock = pm.newWakeLock(app.settings.wakeLockLevel, this.toString());
    	wakeLock.acquire();
    }
    
    public final void releaseWakeLock(){
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		// Nulled in every case, so a later acquireWakeLock always builds a new lock.
		wakeLock=null;
    }
    ///////////////////////////////////
    //datamanager
    ///////////////////////////////////


	public final void updateLocation(Location location) {
		// Formatting only runs if one of the three coordinate fields is visible, and then all
		// three are updated together. Index 0 is latitude, 1 is longitude and 2 is the combined
		// text.
		if (dataManager.isVisible(coordinates.type) || dataManager.isVisible(latitude.type) || dataManager.isVisible(longitude.type)) {
			//es necesario calcular
			String[] loc = CoordinateFormatter.formatLocation(location, app.settings.coordFormat, MapSource.getSettings(), null);
			coordinates.value= loc[2];
			latitude.value = loc[0];
			longitude.value = loc[1];
			dataManager.update(coordinates);
			dataManager.update(latitude);
			dataManager.update(longitude);
		}
		updateDemAltitude(location);
	}

	public final void updateDemAltitude(Location location) {
		if (dataManager.isVisible(demAltitude.type)) {

			//calcular altura sobre el nivel del mar

			float alt_gmaps = calculator.elevationAt(location.getLatitude(), location.getLongitude());

			// The elevation is scaled by altitudeFactor and truncated toward zero by the int cast:
			// with a factor of 1.0, 123.7 becomes "123" and -5.6 becomes "-5".
			demAltitude.value = String.valueOf((int) (alt_gmaps * app.settings.altitudeFactor));
			demAltitude.unit=app.settings.altitudeUnitLabel;
			dataManager.update(demAltitude);
		}
	}
    @Override
    public void onPointSelected(ChartPoint point) {
        // Forwarded only to the chart tab; if that tab was never opened the lookup returns null,
        // instanceof is false, and nothing happens.
        Fragment base = getSupportFragmentManager().findFragmentByTag("TC-2");
        if (base instanceof ChartFragment) {
            ((Dialogs.PointListener) base).onPointSelected(point);
        }
    }

	@Override
	public void onFieldsChanged() {
		// Broadcast to every fragment in the manager that listens for field changes, including
		// detached tabs.
		for (Fragment fragment : getSupportFragmentManager().getFragments()) {
			if (fragment instanceof ConfirmDialogs.FieldListener) {
				((ConfirmDialogs.FieldListener) fragment).onFieldsChanged();
			}
		}
	}

	@Override
	public void onFieldChanged(DashboardFieldType fieldType) {
		for (Fragment fragment : getSupportFragmentManager().getFragments()) {
			if (fragment instanceof ConfirmDialogs.FieldListener) {
				((ConfirmDialogs.FieldListener) fragment).onFieldChanged(fieldType);
			}
		}
	}


    @Override
    public void onHandleMessage(Message msg, MiSherlockFragmentActivity activity) {
		switch (msg.what){
			case MensajesConstantes.MSG_TRACK_UPDATED_OK:
				if (!isFinishing()){
					showToastResIdAsync(R.string.error_log_create);
					// After a successful save a toast is shown, and the integration string is
					// split on the literal " , ". "a , b" yields two names, while "a,b" stays one
					// name.
					if (autoIntegration!=null && autoIntegration.length()>0) {
						segmentNames=autoIntegration.split(" , ");
						exportTracks(tracker.getTrack(), segmentNames);
					}
				}
                break;
			case MensajesConstantes.MSG_TRACK_UPDATED_KO:
                if (!isFinishing()) showToastResIdAsync(R.string.error_no_log_create);
                break;
		}
    }

    /**
     * 2 asks for confirmation before stopping, 1 offers continue (mode 1), new segment (mode 2) or
     * new track (mode 0); any other value shows nothing.
     */
    public final void showRecordDialog(int new_cont){
    	if (new_cont == 2){
			ConfirmDialog gc= ConfirmDialog.newInstance(getString(R.string.stop_record),true);
			gc.setOkListener(()-> stopRecording());
            gc.show(getSupportFragmentManager().beginTransaction(),"creator",true);
    	} else if (new_cont == 1){

            new android.support.v7.app.AlertDialog.Builder(ActivityTripComputer2Frags.this, app.settings.dialogTheme)
                    .setMessage(R.string.continuar_tracklog)
                    .setPositiveButton(getString(R.string.continuar), (dialog, which) -> onContinueClicked(dialog, which))
                    .setNeutralButton(getString(R.string.nuevo_seg), (dialog, which) -> onNewSegmentClicked(dialog, which))
                    .setNegativeButton(getString(R.string.nuevo_trk), (dialog, which) -> onNewTrackClicked(dialog, which))
			.create().show();
    	}
	}

    private void onContinueClicked(DialogInterface dialog, int which) {
        if (setLoggingMode(1)) {
            showToastResIdAsync(R.string.gps_logging);
        } else showToastResIdAsync(R.string.error_gps_no_enabled);
    }
    private void onNewSegmentClicked(DialogInterface dialog, int which) {
        if (setLoggingMode(2)) {
            showToastResIdAsync(R.string.gps_logging);
        } else showToastResIdAsync(R.string.error_gps_no_enabled);
    }

    /**
     * Unlike the other two buttons, starting a new track shows no toast whatever the result.
     */
    private void onNewTrackClicked(DialogInterface dialog, int which) {
        setLoggingMode(0);
    }


	public final void stopRecording() {
		// The handler is passed so the save result returns to onHandleMessage. Export on stop
		// opens ActivityRutaCreation only when enabled and the track has a database id of 0 or
		// more.
		tracker.stopLogging(1, this.handler, false );
		Track currentTrack = tracker.getTrack();
		if ((app.settings.exportOnStop) && (currentTrack.dbId >= 0L)){
		 	Intent intent = new Intent(ActivityTripComputer2Frags.this ,ActivityRutaCreation.class);
		 	intent.putExtra("track_id", currentTrack.dbId);
		 	intent.putExtra("export_end", true);
		 	startActivity(intent);
		 }
        if (Aplicacion.instance.settings.altIcons) {
            menu.getItem(0).setIcon(R.drawable.botones_tracklogging_recx);
        } else menu.getItem(0).setIcon(R.drawable.botones_tracklogging_rec);
	}


	public final void addWaypoint() {
		// The waypoint uses the logger's last fix with its latitude, longitude, altitude and the
		// current time. Without a fix, an error toast is shown instead.
		Location location = tracker.getLastLocation();
        if (location==null){
            showToastResIdAsync(R.string.error_creado_wpt);
        }else {
            double altitude;
            altitude = location.getAltitude();

            Waypoint3 uw = new Waypoint3(tracker.getTrack(),
                    0, 0, location.getLongitude(), location.getLatitude(), (float) altitude, new Date(), 1, null, "");
            tracker.addWaypoint(uw);
            showToastResIdAsync( R.string.creado_wpt);
        }

	}

	public final void exportTracks(Track track, String[] folderNames) {
		// A null track or name list does nothing; 23 is the request code checked in
		// onActivityResult.
		if (track==null || folderNames==null) return;
		IntegrationLauncher integrator = new IntegrationLauncher();
		integrator.launch(this,track,folderNames,23);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// When request 23 returns, whatever the result code, exportTracks runs again with the
			// current track and the same segmentNames.
			if (requestCode == 23){
				exportTracks(tracker.getTrack(), segmentNames);
			}
	}
	
}
