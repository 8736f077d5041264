package com.obdera.oruxmaps.actividades;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.misviews.ViewRoute;
import com.obdera.oruxmaps.misviews.VistaCursorGps;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

import unnamed.Attachment;
import unnamed.BRouterTask;
import unnamed.Compass;
import unnamed.ConfirmDialog;
import unnamed.ConfirmDialogs;
import unnamed.DashboardModel;
import unnamed.Datum;
import unnamed.DatumRegistry;
import unnamed.Dialogs;
import unnamed.GeoPoint;
import unnamed.GotoPointDialog;
import unnamed.LayoutDialogFragment;
import unnamed.LoggerConstants;
import unnamed.MapChoiceEvent;
import unnamed.MapController;
import unnamed.MapLayer;
import unnamed.MapRefreshListener;
import unnamed.MapSource;
import unnamed.OnlineRoutingTask;
import unnamed.OverlayLayerService;
import unnamed.PermissionHelper;
import unnamed.PreferenceProfiles;
import unnamed.ProgressEvent;
import unnamed.Projection2;
import unnamed.RouteTracker;
import unnamed.RoutingTask;
import unnamed.ShapeDao;
import unnamed.StoppableThread;
import unnamed.Track;
import unnamed.TrackFileUtils;
import unnamed.TrackLogger;
import unnamed.TrackOverlay;
import unnamed.TrailMapManager;
import unnamed.Waypoint;

public class ActivityMap2 extends MiSherlockFragmentActivity implements Compass.OrientationListener, Dialogs.Listener, ConfirmDialogs.Listener, GotoPointDialog.CoordinatesListener, MiSherlockFragmentActivity.UiPoster {
    public TrackLogger routeManager;
    public RouteTracker routeManager2;
    public ImageView centerButton;
    public int mapZoom;
    public OverlayLayerService overlayManager;
    public int counter;
    public boolean dashboardAutohide;
    public boolean dashboardAutohideUp;
    public Handler handler;
    public boolean dashboardAutohideLat;
    public ImageView compassImage;
    public VistaCursorGps gpsCursorView;
    public boolean destroyed;
    public Dialog dialog;
    public Waypoint currentWaypoint;
    public Waypoint currentWaypoint2;
    public ViewPanel mapOverlay;
    public double selectedLatitude;
    public boolean precisionCircle;
    public double selectedLongitude;
    public View leftPanelView;
    public float currentElevation;
    public View footerView;
    public boolean dashboardMoveCursor;
    public TextView distanceLabel;
    public TextView bearingLabel;
    public MapRefreshListener mapRefreshListener;
    public TextView eteLabel;
    public String statusMessage;
    public boolean pendingLocationRequest;
    public int defaultMapMode;
    public int dragStartX;
    public boolean headerVisible;
    public MapController mapController;
    public Animation showAnimation;
    public boolean trackingEnabled;
    public Animation growFromTopAnim;
    public Animation hideAnimation;
    public Animation fadeInAnimation;
    public boolean fullscreen;
    public Animation fadeOutAnimation;
    public boolean dashboardViewer;
    public boolean fusedLocationEnabled;
    public boolean isSearchPending;
    public boolean followGps;
    public Location lastLocation;
    public LinearLayout dashboardLayout;
    public View overlayView;
    public boolean active;
    public double metersPerPixel;
    public boolean actionPending;
    public boolean busy2;
    public boolean autoCenter2 = true;

    public interface AnimationState {
  	  Thread getThread();
  	  float getAltitude ();
  	  float getBearing();
  }
    
	/**
	 * The clear flags make the relaunch start a fresh task instead of reusing this one.
	 */
	private void restartApplication(WeakReference<ActivityMap2> wacenter) {
		final ActivityMap2 center = wacenter.get();
		if (center == null||center.destroyed)
			return;
		Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());  
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
		center.startActivity(i); 
	    center.finish();  
		
	}

	private void saveMapStyle(String mapStyle, final String[][] styles,
			DialogInterface arg0, int which) {
		// A null stored style counts as a change; the preference is written and the long task
		// rerun only when the chosen style differs.
		if (mapStyle == null || !mapStyle.equals(styles[1][which])) {
		  PreferenceProfiles.getProfileEditor(app.settings.profileName).putString ("mapstyle", styles[1][which]).apply();
		  runLongTask();
		}
	}

	private void clearRouteModes() {
		handleMenuAction(MapAction.STOP_ALL_MODES);
		handleMenuAction(MapAction.DELETE);
	}

	private void applyRouteAlarms(ViewRoute layout2, DialogInterface arg0, int arg1) {
	  // All modes are stopped first so the options below start from a clean state. Alarms are
	  // turned on only when waypoint or route navigation was chosen; otherwise they are turned off
	  // explicitly.
	  handleMenuAction(MapAction.STOP_ALL_MODES);
	  if(layout2.isVoice()) handleMenuAction(MapAction.REVERSE_ROUTE);
	  boolean niceMode  = layout2.isWptRadio();
	  boolean niceMode2 = layout2.isRouteRadio();
	  if (niceMode) {
	    startTrackAndRoute(routeManager2.getCurrentRoute(), routeManager2.getCurrentRoute().getFirstPoint(), false);
	  } else if (niceMode2) {
	    handleMenuAction(MapAction.SWITCH_ROUTING);
	  }
	  if ((niceMode||niceMode2) && layout2.isRouteAlarm()) handleMenuAction(MapAction.ROUTE_ALARM_ON); 
	  else handleMenuAction(MapAction.ROUTE_ALARM_OFF);
	  if ((niceMode||niceMode2) && (layout2.isWptVoice()||layout2.isWptAlarm())) handleMenuAction(MapAction.WPT_ALARM_ON);
	  else handleMenuAction(MapAction.WPT_ALARM_OFF);
	  // In both recording branches an active recording is stopped first.
	  if (layout2.isRadioMode2()) {
	    if (app.settings.recordingTrack) handleTrackButton (true);
	    switchMode(0);
	  } else if (layout2.isNoneRadio()) {
	    if (!app.settings.gpsActive) toggleTracking ();
	  } else if (layout2.isRadioMode3()) {
	    if (app.settings.recordingTrack) handleTrackButton (true);
	    handleTrackButton (true);
	  }
	}

	private void startLiveTracking(LayoutDialogFragment dialog) {
	  View layout = dialog.getContentView();
	  // Position 0 is private and any later one public, matching restoreMapMyTracksSpinners, which
	  // selects position 1 for "public".
	  String pub = ((Spinner)layout.findViewById(R.id.Spinner01)).getSelectedItemPosition()>0?"public":"private";
	  String type = ((Spinner)layout.findViewById(R.id.Spinner02)).getSelectedItem().toString();
	  app.services.start(LoggerConstants.Kind.LIVETRACKING, pub, type);
	  showToastResIdAsync(R.string.start_livetracking);
	  updateButtons();		
	}

	private void openNotificationPolicySettings() {
		Intent intent = new Intent("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS");
		startActivityForResult(intent, 78);
	}

	private void restoreMapMyTracksSpinners(View layout) {
		SharedPreferences prefs = PreferenceProfiles.getProfilePrefs(app.settings.profileName);
		String sp = prefs.getString("mapmytracks_pripub", "private");
	    String act = prefs.getString("mapmytracks_act", "running");
	    AdapterView spinner01 = (Spinner) layout.findViewById (R.id.Spinner01);
	    if ("public".equals(sp)) spinner01.setSelection(1);
	    AdapterView spinner02 = (Spinner) layout.findViewById (R.id.Spinner02);
	    String[] actEntries = getResources().getStringArray(R.array.entries_list_mapmytracks_activities);
	    // If the stored activity is not in the list, the spinner keeps its default selection.
	    for (int i=0;i<actEntries.length;i++) {
	    	if (actEntries[i].equals(act)) {
	    		spinner02.setSelection(i);
	    		break;
	    	}
	    }		
	}

	private void resetTrackAndRefresh() {
		routeManager.startNewSession();
		refreshMapState();
		updateButtons();
	}

	private void setTrackMode(DialogInterface dialog, int which) {
		// Only applied when the mode actually changes.
		if (app.settings.gpsMode!=which) {
	      routeManager.setGpsMode(which);
	      updateButtons();
	    }
	}

	private void applyPendingWaypoint(Projection2 projection) {
		GeoPoint gp = currentWaypoint2;
		if (gp == null) {
			return;
		}
		// The pending waypoint takes the selected coordinates and elevation before its screen
		// position is recomputed from them.
		double latitude = gp.latitude = selectedLatitude;
		double longitude = gp.longitude = selectedLongitude;
		gp.elevation = currentElevation;
		int[] px = { 0, 0 };
		projection.latLonToPixels(latitude, longitude, px);
		Waypoint waypoint = currentWaypoint2;
		waypoint.pixelX = px[0];
		waypoint.pixelY = px[1];
		// Only waypoints with a database id (0 or more) are shown asynchronously; unsaved ones
		// just move.
		if (waypoint.dbId >= 0) {
			waypoint.showAsync();
		}
		// Cleared so the pending edit is applied once; a second call returns early on null.
		currentWaypoint2 = null;
		refreshMapState();
	}

	/**
	 * The datum is set globally before the map re-enables its layers and recomputes the viewport,
	 * then saved per profile.
	 */
	private void selectDatum(final Datum[] datums, DialogInterface def, int which) {
		MapSource.setDatum(datums[which]);
		MapSource currentMap = mapController.getCurrentMap();
		currentMap.setLayersEnabled(true);
		currentMap.updateViewport();
		DatumRegistry.saveSelectedDatum(app.settings.profileName);
		mapController.updateInfo();
	}

	private void handleLocationMenuChoice(DialogInterface arg0, int which) {
	  // Indexes follow the dialog's item order; an unknown index only resets the center icon.
	  switch (which) {
	  case 0:
	    showMapDialog(8);
	    break;
	  case 1:
	    centerOnRoute ();
	    break;
	  case 2:
	    // A session with no points leaves the map where it is.
	    GeoPoint last = routeManager.getTrackSessionInstance().getLastPoint();
	    if (last != null) {
	      updateCenterIcon(false);
	      mapController.centerOn (last.latitude, last.longitude);
	      updateDistanceText();
	    }
	    break;
	  case 3:
	    updateCenterIcon(false);
	    mapController.centerOnMap ();
	    updateDistanceText();
	    break;
	  case 4:
	    if (lastLocation!=null) {
	      mapController.centerOn(lastLocation.getLatitude(), lastLocation.getLongitude()); 
	      updateDistanceText();
	    }
	    break;
	  }
	  updateCenterIcon(false);
	}

	private void handleTrackUpdate(boolean b1, boolean b2) {
	  if (b1) openHeightMap ();
	  if (b2) toggleReliefMap ();
	}

	private void postTrackUpdate(boolean b1, boolean b2, int max) {
		// The dialog is dismissed even when paused; only the follow-up UI work is skipped.
		dismissDialogSafely();
		if (pausedOnOldApi) return;
		runOnUiThread(() -> handleTrackUpdate(b1, b2));
	}

	
	private void openSelectedFile(DialogInterface dialog, int which) {
	  File[] files = TrailMapManager.getTrackFiles();
	  // "which" indexes the list returned now, so it must match the order the dialog was built
	  // from.
	  if (files==null) return;
	  String path = files[which].getAbsolutePath();
	  // Existing overlays are cleared before the chosen file is loaded.
	  overlayManager.clearAll();
	  loadTracksAsync(null, new String[]{path}, false,true);
	}

	
	private void openFile(File file) {
	    loadTracksAsync(null, new String[]{file.getAbsolutePath()}, false, false);
	}

	
	private void openLocationSettings() {
		Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
  	  try {
  		  startActivity(intent);
  	  } catch (Exception e) {
  		  
  	  }
	}

	private void handleOpenIntent(Intent intent) {
		File file = TrackFileUtils.importTrackFromIntent(intent);
		// The import may finish after the activity is destroyed; nothing is posted then.
		if (destroyed) return;
		if (file!=null) {
      		postAction(() -> openFile(file));
      	} else {
      		showToastResIdAsync(R.string.err_open_file);
      		// Posted even on failure, with no action.
      		postAction(null);
      	}
	}

	private void openStats(DialogInterface arg0, int arg1) {
		Intent intent = new Intent(this, ActivityStats.class);
		// Choice 0 opens track statistics, any other opens route statistics.
		if (arg1==0) intent.putExtra("mainTrack", true);
		else  intent.putExtra("mainRoute", true);
		startActivity(intent);
		
	}

	private void setRouteFromUi(Waypoint waypoint) {
		if (isFinishing()) {
			return;
		}
		dismissDialogSafely();
		if (waypoint == null) {
			return;
		}
		MapLayer currentLevel = mapController.currentLevel();
		if (currentLevel == null) {
			return;
		}
		// Pixel coordinates are computed against the current level; with no level the waypoint is
		// not added at all.
		waypoint.toPixels(currentLevel.getProjection(), new int[2]);
		Track router = routeManager2.getCurrentRoute();
		// Without a current route a new one is created and becomes the current route.
		if (router == null) {
			router = new Track();
		}
		router.addWaypoint(waypoint);
		routeManager2.setCurrentRoute(router);
		mapController.centerOn(waypoint.latitude, waypoint.longitude);
		updateDistanceText();
	}

	
	private void openMarketPage() {
		openUrl("market://search?q=pname:com.obdera.oruxmaps");
	}

	
	private void loadWaypointAsync(long markerId) {
		Waypoint waypoint = ShapeDao.getShape(markerId, false);
		runOnUiThread(() -> setRouteFromUi(waypoint));
	}
	
	private void openBatterySettings() {
		try {
			Intent intent = new Intent();
			intent.setAction("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
			startActivity(intent);
		} catch (Exception e) {
			
		}
	}

	private void showWaypointOnMap(Waypoint waypoint) {
		if (isFinishing()) {
			return;
		}
		dismissDialogSafely();
		if (waypoint == null) {
			return;
		}
		Track router = routeManager2.getCurrentRoute();
		if (router == null) {
			router = new Track();
		}
		router.addWaypoint(waypoint);
		routeManager2.setCurrentRoute(router);
		startTrackAndRoute(router, waypoint, true);
		onRouteResult(false, -1);
	}

	
	private void loadTrackAsync2(long routeId) {
		Waypoint waypoint = ShapeDao.getShape(routeId, false);
		runOnUiThread(() -> showWaypointOnMap(waypoint));
	}

    private void disableFuse() {
    	fusedLocationEnabled = false;
    	// Stored per profile so the choice persists across restarts.
    	PreferenceProfiles.getProfilePrefs(app.settings.profileName).edit().putBoolean("skip_fuse", true).apply();
    }

	private void updateTrackList(MapChoiceEvent event) {
		if (pausedOnOldApi) return;
		final ArrayList<MapSource> items = event.maps;
		dispatchListTask(items, items.size(), event.index, event.scale);
	}

	
	private void onRouteTouchRelease() {
		showDashboardButton();
		if (dashboardAutohideLat) {
			sendDelayedMessage(0);
	    	sendDelayedMessage(1);
		}
		if (dashboardAutohideUp) {
			// Message 12 is queued for 10 seconds after release.
			handler.sendEmptyMessageDelayed(12, 10000L);
		}
	}

	
	/**
	 * Static with a weak reference so a queued refresh does nothing after the activity is gone or
	 * destroyed.
	 */
	public static void refreshMapHandler(WeakReference<ActivityMap2> w) {
		ActivityMap2 activity = w.get();
		if (activity == null || activity.destroyed) return;
		activity.mapController.reloadMap();
		activity.mapController.refreshView();
	}
	
	private void setDialogText(ProgressEvent event) {
		Dialog progress = dialog;
		if (progress != null) {
    		TextView tv = (TextView) progress.findViewById(R.id.tv);
    		if (tv != null)
    		    tv.setText(event.message);
    	}
	}

	
	private void hideGpsIndicator(boolean b) {
	    if(!busy2) compassImage.setVisibility(View.INVISIBLE);
	    if (dashboardMoveCursor) layoutCompass (true);
	}

	private  void updateNavInfo(DashboardModel.DashboardCell what) {
		switch (what.field) {
		case ETE_NEXTPOI:
			eteLabel.setText(what.toString());
			break;
		case DISTANCIA_NEXTPOI:
			distanceLabel.setText(what.toString());
			break;
		case RUMBO_NEXTPOINORTEVERDADERO:
			bearingLabel.setText(what.toString());
			break;
		default:
			break;
		}
	}

	
	private void hideGpsIndicatorAlt(boolean b) {
		if(!busy2) compassImage.setVisibility(View.INVISIBLE);
		if (dashboardMoveCursor) layoutCompass(true);
	}
	
	private void editWaypoint(Waypoint waypoint) {
		if (isFinishing()) {
			return;
		}
		dismissDialogSafely();
		// Only stored waypoints (id above -1) are handled.
		if (waypoint != null && waypoint.dbId > -1L) {
			if (actionPending) {
				((TrackOverlay) mapOverlay.getOverlay()).addExistingWaypoint(waypoint);
			} else {
				routeManager.saveWaypoint(waypoint);
			}
		}
	}

	
	private void editWaypointAsync(long markerId) {
		Waypoint waypoint = ShapeDao.getShape(markerId, actionPending);
		runOnUiThread(() -> editWaypoint(waypoint));
	}

	
	private void closeAfterDialog(StoppableThread thread, DialogInterface dialog) {
		// The worker is asked to stop before the activity finishes.
		thread.requestStop();
		finish();
	}

	private void hideInfoPanel(View v) {
		 leftPanelView.setVisibility(View.GONE);
		 footerView.setVisibility(View.VISIBLE);
	}

	private void addWaypointToRoute(Waypoint waypoint) {
		routeManager2.addWaypoint(waypoint);
		// Shown only when the waypoint belongs to a stored track.
		if (waypoint.trackId > -1L) {
			waypoint.showAsync();
		}
	}

	private void showInfoPanel(View v) {
		 leftPanelView.startAnimation(growFromTopAnim);
		 leftPanelView.setVisibility(View.VISIBLE);
		 footerView.setVisibility(View.GONE);
	}

	private void showWaypointOptions(Waypoint waypoint) {
		if (isFinishing()) {
			return;
		}
		dismissDialogSafely();
		// Waypoints without a database id (below 0) are ignored. With a route loaded, the user
		// picks track or route; otherwise it goes to the track.
		if (waypoint == null || waypoint.dbId <= -1L) {
			return;
		}
		if (routeManager2.getCurrentRoute() != null) {
			ConfirmDialog confirm = ConfirmDialog.newInstance(getString(R.string.to_what), true, R.string.to_track, R.string.to_route);
			confirm.setOnFirstOption(() -> addWaypointToTrack(waypoint));
			confirm.setOnSecondOption(() -> addWaypointToRoute(waypoint));
			confirm.show(getDialogHost().getFragmentManager(), "c_w", true);
		} else {
			routeManager.addWaypoint(waypoint);
		}
		// The map centers on the waypoint even when the choice dialog is still open.
		mapController.centerOn(waypoint.latitude, waypoint.longitude);
	}

	
    private void showWaypointOptionsAsync(long markerId) {
		Waypoint waypoint = ShapeDao.getShape(markerId, false);
		runOnUiThread(() -> showWaypointOptions(waypoint));
	}

	private void showControlPanel(View v) {
		centerButton.setVisibility(View.GONE);
		overlayView.setVisibility(View.VISIBLE);
		overlayView.startAnimation(showAnimation);
		// With autohide on, message 1 is queued for 10 seconds later.
		if (dashboardAutohide) {
			Message m = handler.obtainMessage(1);
			handler.sendMessageDelayed(m, 10000L);
		}
	}
	
    private void refreshAfterDelay() {
		updateScreenSize();
		// Screen size is updated even while paused; only the redraw is skipped.
		if (pausedOnOldApi) {
			return;
		}
		mapController.refreshView();
	}

    private boolean onMapTouch(View arg0, MotionEvent arg1) {
    	if (arg1.getAction() == MotionEvent.ACTION_UP)
    		showDashboardButton();
    	// Always returns true, consuming every touch event.
    	return true;
	}

	private void addPhotoWaypoint(Location where, File destino, DialogInterface dialog, int quien) {
		float altitude2 = getAltitudeAt(where.getLatitude(), where.getLongitude());
		Waypoint waypoint = new Waypoint(null, 0, 0, where.getLongitude(), where.getLatitude(), altitude2, new Date(where.getTime()), 3, null, "");
		waypoint.addAttachment(new Attachment(Attachment.ImageType.IMAGEN, destino.getAbsolutePath(), 0));
		// 0 adds to the track, any other choice to the route. Altitude comes from getAltitudeAt,
		// not from the location fix.
		if (quien != 0) {
			routeManager2.addWaypoint(waypoint);
		} else {
			routeManager.addWaypoint(waypoint);
		}
		mapController.centerOn(waypoint.latitude, waypoint.longitude);
	}

    private void selectMapFromList(String[][] entries, int column, float progress, DialogInterface dialog, int sourceIndex) {
		MapSource mapSource2 = app.mapManager.getMap(entries[1][sourceIndex]);
		if (mapSource2 != null) {
			Location initialLocation = mapController.getLocation();
			// The current location is kept across the map switch, and the zoom is mapped to the
			// new map's closest layer.
			mapController.switchMap(mapSource2, mapSource2.closestLayerIndex(column), progress, true, false, initialLocation);
			refreshOruxMap();
		}
	}

    private void navigateToWaypoint(Object[] extras) {
		Waypoint waypoint = (Waypoint) extras[0];
		Track router = routeManager2.getCurrentRoute();
		// A new route is registered before the waypoint is added.
		if (router == null) {
			router = new Track();
			routeManager2.setCurrentRoute(router);
		}
		router.addWaypoint(waypoint);
		startTrackAndRoute(router, waypoint, true);
		onRouteResult(false, -1);
	}

    private void cancelRouteCalc(RoutingTask rt, DialogInterface di) {
		rt.cancel();
		dismissDialogSafely();
	}

	private void startRouteCalc(final Track router, int routerType, String message, String profile) {
		RoutingTask routeCalc;
		// Types 0 and 1 use online routing, 2 and above use BRouter; type 0 is also passed to the
		// task as a boolean flag.
		if (routerType < 2) {
			routeCalc = new OnlineRoutingTask();
		} else {
			routeCalc = new BRouterTask();
		}
		final RoutingTask task = routeCalc;
		// The progress dialog is shown before calculation starts so its cancel action can reach
		// the running task; an exception during start closes it again.
		showProgressDialog(getString(R.string.calculando_ruta), (di) -> cancelRouteCalc(task,di), true);
		try {
			routeCalc.calculate(router.getWaypoints(), handler, routerType==0, message, profile);
		} catch (Exception e) {
			dismissDialogSafely();
		}
	}

	private void launchNavigator(LayoutDialogFragment dialog) {
		if (currentWaypoint != null) {
			boolean google = ((RadioButton) dialog.getContentViewById(R.id.Rb_google_nav)).isChecked();
			boolean sygic = ((RadioButton) dialog.getContentViewById(R.id.Rb_sygic_nav)).isChecked();
			boolean drive = ((RadioButton) dialog.getContentViewById(R.id.Rb_en_coche)).isChecked();
			String data;
			if (google) {
				data = "google.navigation:ll=" + currentWaypoint.latitude + ","
						+ currentWaypoint.longitude;
				// Walking mode is appended only when "by car" is not checked.
				if (!drive) {
					data += "&mode=w";
				}
			} else if (sygic) {
				// This format puts longitude before latitude.
				data = "https://com.sygic.aura/type=" + (drive ? "drive" : "walk") + "?lon=" + currentWaypoint.longitude
						+ "?lat=" + currentWaypoint.latitude;
			} else {
				data = "geo:" + currentWaypoint.latitude + "," + currentWaypoint.longitude;
			}
			if (!openUrl(data)) {
				showToastResIdAsync(R.string.no_navigator);
			}
			// Cleared after every attempt, successful or not, so calling again without a new
			// waypoint does nothing.
			currentWaypoint = null;
		}
	}

	private void setDefaultMapMode(DialogInterface dialog, int which) {
		   defaultMapMode = which;
		   PreferenceProfiles.getProfileEditor(Aplicacion.instance.settings.profileName).putString("app_def_map_mode", String.valueOf(defaultMapMode)).apply();
		   stopActiveMode();
		   setNavMode(defaultMapMode);
	}

	private void setMapFormat(Object[] data, DialogInterface dialog, int which) {
		 if (mapController.getCurrentMap() == null) return;
		 String formato = ((String[])data)[which];
		 // "--" is stored as "*". The key is per map: map id plus "_mf_lg".
		 if ("--".equals(formato)) formato = "*";
		   PreferenceProfiles.getProfileEditor(Aplicacion.instance.settings.profileName).putString(mapController.getCurrentMap().getMapId()+"_mf_lg", formato).apply();
		   runLongTask();
	}

	/**
	 * Dismissing the dialog can trigger this callback while the activity is shutting down, so
	 * buttons are only refreshed on a live activity.
	 */
	private void onDialogDismissed(DialogInterface dialog) {
		if (!isFinishing()) {
			updateButtons();
		}
	}

	/**
	 * pendingLocationRequest stays true only while the fine location permission is being
	 * requested, so the request can be resumed once the result arrives.
	 */
	public final boolean startGpsTracking(boolean allowBackground) {
		pendingLocationRequest = true;
	    if(!allowBackground){
	    	if (!PermissionHelper.requestPermission(this, true, "android.permission.ACCESS_FINE_LOCATION", R.string.perm_gps, 14)) {
	    		return false;
	    	}
	    }
	    pendingLocationRequest = false;
	    // Status 0 means logging started, 1 GPS disabled, 2 no adapter, 3 adapter not connected (a
	    // Bluetooth enable request is sent with request code 5). Any other value returns false
	    // with no message.
	    int status = routeManager.startLogging(allowBackground, 3);
	    switch (status) {
	    case 0:
	    	showToastResIdAsync(R.string.gps_tracking);
	    	autoCenter2 = true;
	      gpsCursorView.setPintate(true);
	      // The accuracy circle needs the current scale, so meters per pixel is passed only when
	      // the circle is drawn.
	      if (precisionCircle) {
	    	  gpsCursorView.setPintaGps(true);
	    	  gpsCursorView.setMetrosPixel((float)metersPerPixel);
	      } else {
	    	  gpsCursorView.setPintaGps(false);
	      }
	      if (app.settings.keepScreenOn) acquireWakeLock();      
	      updateButtons();
	      refreshDashboard(true);     
	      return true;
	    case 1:
	      showMapDialog(118);
	      showToastResIdAsync(R.string.error_gps_no_enabled);
	      return false;
	    case 2:
	      showToastResIdAsync(R.string.not_adapter);
	      return false;
	    case 3:
	      startActivityForResult(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"), 5);
	      showToastResIdAsync(R.string.not_connected);
	      return false;
	    }
	    return false;
	  }

	/**
	 * Reversal is refused while routing is active.
	 */
	public final void toggleRouteReverse() {
	    if (app.settings.routingActive) {
	      showToastResIdAsync(R.string.stop_routing);
	      return;
	    }
	    handleMenuAction(MapAction.REVERSE_ROUTE);
	}

	public void startSearch() {
		// Set before the request so the search result can be told apart from other searches.
		isSearchPending = true;
		onSearchRequested();
	}

	
	public final void refreshMapState() {
		mapController.invalidateLater();
		MapRefreshListener listener = mapRefreshListener;
		if (listener != null) {
			listener.onMapRefresh();
		}
	}

	/**
	 * If the waypoint is not in memory it is loaded on the executor behind a progress dialog,
	 * using the waypoint id.
	 */
	public final void loadTrackAsyncById(long waypointId, long trackId) {
		Waypoint waypoint = routeManager2.findWaypoint(waypointId, trackId);
		if (waypoint == null) {
			showProgressDialog(getString(R.string.proceso_largo), null, false);
			app.getExecutor().execute(() -> loadTrackAsync2(waypointId));
		} else {
			Track router = routeManager2.findRoute(trackId);
			if (router == null) {
				router = new Track();
			}
			router.addWaypoint(waypoint);
			routeManager2.setCurrentRoute(router);
			startTrackAndRoute(router, waypoint, true);
			onRouteResult(false, -1);
		}
	}

	public final void centerOnRoute() {
		Track currentRoute = routeManager2.getCurrentRoute();
		if (currentRoute != null) {
			// The last point is preferred, the first is the fallback. The distance text is
			// refreshed even when the route has no points.
			GeoPoint last = currentRoute.getLastPoint();
			if (last != null) {
				mapController.centerOn(last.latitude, last.longitude);
			} else {
				GeoPoint first = currentRoute.getFirstPoint();
				if (first != null) {
					mapController.centerOn(first.latitude, first.longitude);
				}
			}
			updateDistanceText();
		}
	}

	public final void startTrackAndRoute(Track router, Waypoint waypoint, boolean enableTrackingIfNeeded) {
		// All modes are stopped before navigation starts, and GPS is turned on before switching to
		// waypoint navigation.
		handleMenuAction(MapAction.STOP_ALL_MODES);
		routeManager2.startWptNavRoute(router, waypoint);
		if (enableTrackingIfNeeded && !app.settings.gpsActive) {
			toggleTracking();
		}
		handleMenuAction(MapAction.SWITCH_WPT_NAV_CURRENT);
	}

	public final void showStatistics() {
		// With neither a track nor a route, nothing is opened.
		if (routeManager.hasActiveTrack()) {
			if (routeManager2.hasRoute()) {
				// let the user choose between track and route statistics
				showMapDialog(117);
			} else {
				openTrackStats();
			}
		} else if (routeManager2.hasRoute()) {
			openRouteStats();
		}
	}

	public final void searchOnMap() {
		MapSource currentLevelSource = mapController.getCurrentMap();
		boolean handled = false;
		if (currentLevelSource != null) {
			File poiFile = currentLevelSource.findPoiFile();
			if (poiFile != null) {
				double[] bounds = mapController.getVisibleBounds();
				// Bounds are passed in index order 0, 2, 1, 3.
				openMapsforgeSearch(poiFile.getAbsolutePath(), bounds[0], bounds[2], bounds[1], bounds[3]);
				handled = true;
			}
		}
		// Falls back to the standard search when there is no map or the map has no POI file.
		if (!handled) {
			onSearchRequested();
		}
	}
}
