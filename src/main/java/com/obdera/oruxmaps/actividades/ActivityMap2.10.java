package com.obdera.oruxmaps.actividades;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.javiersantos.piracychecker.PiracyChecker;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.misviews.MosaicView2;
import com.obdera.oruxmaps.misviews.VistaCursorGps;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.io.LocalFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import unnamed.AnimationHelper;
import unnamed.AntPlusLogger;
import unnamed.BackgroundTask;
import unnamed.BluetoothConnection;
import unnamed.CameraIntentHelper;
import unnamed.Compass;
import unnamed.ConfirmDialog;
import unnamed.ConfirmDialogs;
import unnamed.DashboardModel;
import unnamed.Dialogs;
import unnamed.GeoMath;
import unnamed.GotoPointDialog;
import unnamed.LoggerConstants;
import unnamed.MapController;
import unnamed.MapDataManager;
import unnamed.MapSource;
import unnamed.PhotoOverlay;
import unnamed.PreferenceProfiles;
import unnamed.RouteLineOverlay;
import unnamed.RouteTracker;
import unnamed.SensorListener;
import unnamed.TimeFormat;
import unnamed.Track;
import unnamed.TrackHandle;
import unnamed.TrackLoader2;
import unnamed.TrackLogger;
import unnamed.ViewUnbinder;
import unnamed.Waypoint;
import unnamed.WaypointRowFactory;

public class ActivityMap2 extends MiSherlockFragmentActivity implements Compass.OrientationListener, Dialogs.Listener, ConfirmDialogs.Callback, GotoPointDialog.CoordinatesListener, MiSherlockFragmentActivity.UiPoster {
	/**
	 * Static, so the setting is shared by every instance.
	 */
	public static boolean animationsEnabled = true;

	public boolean compassEnabled;
	public boolean isCompassMode;
	public boolean headerVisible;
	public boolean dashboardViewer;
	public ViewGroup mapFragmentContainer;
	public LinearLayout altitudeGraphLayout;
	public boolean fullscreen;
	public final SensorListener eventBus = new SensorListener();
	public DashboardModel.MapListener dataListener;

	public final TrackHandle routeListener;
	public TrackLogger routeManager ;
	public RouteTracker routeManager2;

	/**
	 * Computed once when the activity is built: 52 dp in pixels.
	 */
	public final int headerSize = (int) (Aplicacion.instance.settings.density * 52);

	public float baseBearing;
	public final int[] screenOffset = {0,0};

	public boolean active;
	public boolean followingTrack;
	public boolean routeActive;

	public int autoRotationMode;
	public boolean trackingEnabled;

	public int mapZoom;
	// Animations
	public Animation fadeInAnimation;
	public Animation growFromTopAnim;
	public Animation slideAnimation;
	public Animation fadeOutAnimation;

	public boolean centeredOnGps;
	public boolean centeredOnGps2;
	public boolean gpsCentered;
	public boolean centeredOnRoute;
	public boolean autoCenter = true;
	public float zoomFactor;
	public boolean animating;

	public double lastAltitude;

	public boolean busy;
	public boolean followGps;
	public Location lastLocation;
	public long lastUpdateTime;
	public long lastEventTime;
	public Location targetLocation;
	public ViewPanel mapOverlay;
	public boolean dialogShown;
	public boolean actionPending;
	public boolean dashboardAutohideUp;
	public boolean extraPanel;
	public CameraIntentHelper.CaptureResult dialogRef;


	public int counter;
	public String lastLayer;


	public Handler handler;

	public RouteLineOverlay mapLayer;

	public int screenWidth2;
	public int screenHeight2;

	public MosaicView2 mosaicView;
	public VistaCursorGps gpsCursorView;

	public View actionBar1;
	public View actionBar2;
	public View nextPoiPanel;
	public View navInfoPanel;

	public PiracyChecker piracyChecker;

	public MapController mapController;
	public float [] pinchValues = {0f,0f,0f};
	public Waypoint currentWaypoint;

	public int currentIndex;

	public TextView statusText;
	public LinearLayout bottomBar2;
	public PhotoOverlay buttonState;


	public final void updateMapHeight(){
		if (compassEnabled) return;
		N().K();
		// Header height plus mapZoom, or just the header in fullscreen or compact mode. At density
		// 2 the header alone is 104 px.
		actionBar1.getLayoutParams().height = headerSize + (fullscreen||app.settings.compactMode?0:mapZoom);
		actionBar1.setLayoutParams(actionBar1.getLayoutParams());
		if (actionBar2!=null) {
			actionBar2.getLayoutParams().height = headerSize + (fullscreen||app.settings.compactMode?0:mapZoom);
			actionBar2.setLayoutParams(actionBar2.getLayoutParams());
		}
		if (dashboardAutohideUp){
			// Only when auto-hide is set, message 12 is sent after 10 seconds.
			handler.sendEmptyMessageDelayed(12,10000);
		}
	}


	public final void toggleFullscreen2(){
		if (Build.VERSION.SDK_INT >= 19) {
			// The flag is flipped before toggleFullscreen runs, so that call sees the new value.
			// Below API 19 nothing changes.
			fullscreen = !fullscreen;
			toggleFullscreen();
		}
	}
	// If the queried point is the current position use its altitude, otherwise look up the elevation data
	public final float getAltitudeAt(double lat, double lon){
		float altitude = 0f;
		// Exact double comparison, so the recorded altitude is used only when the caller passes
		// the very same coordinates as the last fix.
		if (lastLocation!=null && lastLocation.getLatitude() == lat && lon == lastLocation.getLongitude()){ // queried point is current pos
			altitude = (float) lastLocation.getAltitude();
		} else {
			altitude = MapDataManager.getInstance().elevationAt(lat, lon);
			// The negated test also catches NaN, since NaN >= 0 is false. Negative values and
			// missing elevation data both become 0.
			if (!(altitude >=0)) altitude = 0;
		}
		return altitude;
	}

	public final void runInBackground(Intent intent){
		showProgressDialogWithLock(getString(R.string.proceso_largo), null, -1);
		// The intent is handled on an executor thread after the locking progress dialog is shown.
		Runnable r = () -> handleOpenIntent(intent);
		app.getExecutor().submit(r);
	}


	public final void updateSpeedPanel(boolean forceVisible, boolean smooth){
		if (null == altitudeGraphLayout) return;
		// The panel shows only with tracking enabled, routing active, recording on and a loaded
		// route. Otherwise it is hidden.
		if (trackingEnabled && app.settings.routingActive && app.settings.trackRecording && routeManager2.hasRoute()){
			if (altitudeGraphLayout.getVisibility()== View.GONE) {
				altitudeGraphLayout.setVisibility(View.VISIBLE);
				forceVisible = true;
			}
			long currTime = System.currentTimeMillis();
			// Animates at most once every 10 seconds unless forced. Becoming visible forces it,
			// and nothing animates while paused.
			if ((forceVisible || currTime-lastUpdateTime>10*1000) && !paused) {
				AnimationHelper.animate(altitudeGraphLayout, smooth);
				lastUpdateTime = currTime;
			}

		} else {
			altitudeGraphLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void post2(Runnable r){
		dismissDialogSafely();
		// The dialog is dismissed even when the runnable is null or the activity is finishing.
		if (null!=r && !isFinishing())
			runOnUiThread(r);
	}

	public final void resetMapView(){
		// Ignored while an animation is running.
		if (animating)return;
		if (!extraPanel){
			mapController.resetAngle(gpsCentered);
			if (null!=lastLocation)
				gpsCursorView.setDireccion(mapController.getRelativeAngle() - lastLocation.getBearing());
		}

		final float distanceSauce = mapController.getZoom();
		// The index is 8 plus the configured default index. That sum must stay within ZOOM_LEVELS.
		final float destinyZoom = MapController.ZOOM_LEVELS[8+app.settings.defaultZoomIndex];
		// Exact float comparison. Filtering is turned off only when an animation is actually
		// started.
		if (distanceSauce != destinyZoom) {
			mosaicView.setFiltering(false);
			ZoomAnimator animator = new ZoomAnimator(handler,distanceSauce,destinyZoom,false);
			app.getExecutor().submit(animator);
		}
	}

	public final void toggleWaypointAlarm(){
		if (app.settings.waypointAlarmOn) {
			handleMenuAction(MapAction.WPT_ALARM_OFF);
		} else {
			handleMenuAction(MapAction.WPT_ALARM_ON);
		}

	}

	public final int[] computeGridSize(){
		final int newWidth = (int) (Aplicacion.instance.settings.density * 160);
		// Fits tiles 160 dp wide into a third of the screen width, with at least one column. At
		// density 2 (320 px tiles) a width of 1920 gives 2 columns, 640 px wide. A width of 720
		// gives 0, forced to 1 column of 320 px.
		int numCols = (screenWidth2/3)/newWidth;
		// With one forced column the returned width can exceed a third of the screen.
		if (numCols == 0) numCols = 1;
		return new int[]{numCols,numCols*newWidth};
	}

	public void showMapsAt(Location location){
		MapSource currentMap = mapController.getCurrentMap();
		// mapsAt takes longitude first, then latitude, unlike most calls in this class.
		ArrayList<MapSource> sourceList = app.mapManager.mapsAt(location.getLongitude(), location.getLatitude(), currentMap);
		final int totalMaps = sourceList.size();
		if (0==totalMaps) showToastResIdAsync(R.string.no_mapas);
		else dispatchListTask(sourceList, totalMaps, currentMap.layers[mapController.getLevelIndex()].level, mapController.getZoom());

	}

	public final void updateNavPanel(){
        // The next-point panel needs recording, the panel setting, and either routing or route
        // following. Otherwise both panels hide and the data listener is removed.
        if (!app.settings.trackRecording || !app.settings.nextPoiPanel || (!app.settings.routingActive && !app.settings.routeFollowActive)) {
            navInfoPanel.setVisibility(View.GONE);
            nextPoiPanel.setVisibility(View.GONE);
            app.prefsHelper.removeListener(dataListener);
        } else {
            nextPoiPanel.setVisibility(View.VISIBLE);
            navInfoPanel.setVisibility(View.GONE);
            // Subscribes the listener to just the three next-point fields the panel shows.
            app.prefsHelper.addListener(dataListener,
                    DashboardModel.DashboardFieldType.ETE_NEXTPOI.id,
                    DashboardModel.DashboardFieldType.RUMBO_NEXTPOINORTEVERDADERO.id,
                    DashboardModel.DashboardFieldType.DISTANCIA_NEXTPOI.id);
        }
    }

	public final void refreshIfIdle(){
		if (!routeActive) startMapTask();
	}

	public final void showCenterChoice(){
		final Location target = mapController.getLocation();
		Location location = null;
		if (app.settings.trackRecording) location = routeManager.getCurrentLocation();

		// Without a recorded GPS fix the waypoint goes straight to the map centre with no question
		// asked.
		if (null == location || target.getLatitude() == location.getLatitude() || target.getLongitude() == location.getLongitude()) {
			createWaypointAtLocation(target);
		} else {
			final Location finalLocation = location;
			ConfirmDialog confirmDialog = ConfirmDialog.newInstance(getString(R.string.where_wpt), true, R.string.map_centre, R.string.gps_pos);
			confirmDialog.setPositiveAction(() -> onMapCentreChosen(target));
			confirmDialog.setNegativeAction(() -> onGpsPositionChosen(finalLocation));
			confirmDialog.display(C().a(),"c_w",true);

		}
	}

	public final double[] getCurrentLatLon(){
		final Location location = mapController.getLocation();
		return new double[]{location.getLatitude(),location.getLongitude()};
	}

	public final void centerOnGps(){
		gpsCentered = true;
		mapController.setRotation(true);
		mapController.setRelativeAngle(0);
		gpsCursorView.setDireccion(0);
	}

	@SuppressLint("NewApi")
	public final void toggleSideDash(){

		boolean multiwindow = false;
		// The guard keeps the API 24 multi-window calls off older devices, which is why NewApi is
		// suppressed.
		if (Build.VERSION.SDK_INT > 23)
			multiwindow = (isInMultiWindowMode() || isInPictureInPictureMode());

		// The side dashboard opens only in landscape outside multi-window mode. Otherwise it
		// closes if open, or a warning is shown.
		if (screenWidth2 > screenHeight2 && !multiwindow && mapFragmentContainer.getVisibility() != View.VISIBLE){
			mapFragmentContainer.setVisibility(View.VISIBLE);
			ViewGroup fragmentContainer = (ViewGroup) mapFragmentContainer.findViewById(R.id.main_mapa_fragment_int);
			fragmentContainer.removeAllViews();
			showTrackPanel();
			followGps = true;

		} else if (mapFragmentContainer.getVisibility()==View.VISIBLE){
			removeFragment();
			ViewGroup fragmentContainer = (ViewGroup) mapFragmentContainer.findViewById(R.id.main_mapa_fragment_int);
			fragmentContainer.removeAllViews();
			mapFragmentContainer.setVisibility(View.GONE);
			followGps = false;

		}else {
			showToastResIdAsync(R.string.warning_nosidedash);
		}
	}


	@Override
	public void onCoordinatesPicked(double[] coordinates) {
		// A NaN latitude means no coordinates were picked, so the map stays put.
		if (!Double.isNaN(coordinates[0])) {
			updateCenterIcon(false);
			mapController.centerOn(coordinates[0], coordinates[1]);
			updateDistanceText();
		}
	}

	public final void toggleRouteAlarm(){
		if (app.settings.routeAlarmOn) {
			handleMenuAction(MapAction.ROUTE_ALARM_OFF);
		} else {
			handleMenuAction(MapAction.ROUTE_ALARM_ON);
		}

	}

	public final void openCachesActivity(){
		final Location center = mapController.getLocation();
		Intent intent = new Intent(this, ActivityCaches.class);
		intent.putExtra("lat",center.getLatitude());
		intent.putExtra("lon",center.getLongitude());
		startActivityForResult(intent,8);

	}

	public interface AnimationState{
		Thread getThread();
		float getBearing();
		float getAltitude();
	}

	public final int getForegroundPref(){
		return PreferenceProfiles.getPrefs(Aplicacion.instance.settings.profileName).getInt("fg", 1);
	}



	public final void enterFollowMode(){
		if (checkPermissions()) {
			extraPanel = true;
			mapController.setRotation(true);
			updateButtons();
			updateInfoVisibility();
			updateBearing(baseBearing, true);

		}
	}

	public final float[] computePinchState(MotionEvent event){
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		pinchValues[0] = (event.getX(0) + event.getX(1)) / 2; // Focus
		pinchValues[1] = (event.getY(0) + event.getY(1)) / 2; // Focus
		// Needs at least two pointers. The same array is reused and overwritten on every call. For
		// pointers at (0,0) and (30,40) it holds focus (15,20) and distance 50.
		pinchValues[2] = (float) Math.sqrt((x * x) + (y * y)); // Distance between the pointers

		return pinchValues;
	}

	public final void connectAntSensors(final boolean connectHr, final boolean connectSpeedCadence,
	                               boolean connectBikeCad, boolean connectBikePwr, boolean connectTemp,
	                               boolean connectFootPod, boolean connectStrideSdm){
		final boolean selectedSensors = connectHr || connectSpeedCadence || connectBikeCad || connectBikePwr
						|| connectTemp || connectFootPod || connectStrideSdm;
		// Unconfigured ANT+ sensors take priority: the user is sent to the preferences instead of
		// connecting.
		if (AntPlusLogger.getInstance().needsConfiguration(connectHr, connectSpeedCadence, connectBikeCad, connectBikePwr,
						connectTemp, connectFootPod, connectStrideSdm)) {
				showToastResIdAsync(R.string.ant_not_conf);
				showRouteName("com.oruxmaps.prefs.PREFS_8");
		} else if (selectedSensors) {
			showToastResIdAsync(R.string.title_connecting);
			app.services.start(LoggerConstants.Kind.ANTLOGGER, connectHr, connectSpeedCadence, connectBikeCad, connectBikePwr, connectTemp, connectFootPod, connectStrideSdm);
			refreshDashboard(true);
			updateButtons();
		}

	}

    public final void stopOrSwitchNav() {
		// Tracking is started before the branch, so it is started even when no current waypoint
		// exists to navigate to.
		if (!app.settings.geoNavActive && !app.settings.trackRecording) toggleTracking();
		// Alternate between stop and switch
        if (app.settings.geoNavActive) {
			// Stop nav
            handleMenuAction(MapAction.STOP_ALL_MODES);
        } else {
			// Switch to the current waypoint
            Waypoint target = routeManager2.getCurrentWpt();
            if (null!=target){
                routeManager2.startWptNav(target);
                handleMenuAction(MapAction.SWITCH_GEO_NAV_CURRENT);
            }
        }
    }

	public final void centerOnLastPoint(){
		centeredOnGps2 = true;
		mapController.setRotation(true);
		mapController.setRelativeAngle(routeManager.getBearing());
		gpsCursorView.setDireccion(0);
	}

	public boolean hideOverlayIfIdle(){
		// Hides the bar only when no mode flag is set, and reports whether it did.
		if (!actionPending && !routeActive && !dialogShown && !centeredOnGps && !busy){
			bottomBar2.setVisibility(View.INVISIBLE);
			return true;
		}
		return false;
	}

	@Override
	public void onDialogEvent(){
		// Forwards the event to every fragment that implements the same callback.
		List<Fragment> fragments = C().e();
		for (Fragment f : fragments) {
			if (f instanceof ConfirmDialogs.Callback){
				((ConfirmDialogs.Callback) f).onDialogEvent();
			}
		}
	}

    public void switchToGeoNav(Waypoint waypoint) {
        // All modes are stopped before waypoint navigation starts, and tracking is on before the
        // switch action runs.
        handleMenuAction(MapAction.STOP_ALL_MODES);
        routeManager2.startWptNav(waypoint);
		// If we are not tracking we also start tracking
		if (!app.settings.trackRecording) toggleTracking();
        handleMenuAction(MapAction.SWITCH_GEO_NAV_CURRENT);
    }

    public final void confirmDelete() {
        if (app.settings.routeFollowActive || app.settings.routingActive) {
            ConfirmDialog confirmDialog = ConfirmDialog.newInstance(getString(R.string.also_act), true, R.string.yes, R.string.no);
            confirmDialog.setPositiveAction(() -> onRemoveConfirmed());
            confirmDialog.setNegativeAction(() -> onRemoveDeclined());
            confirmDialog.display(C().a(), "rem", true);

        } else {
            handleMenuAction(MapAction.DELETE);
        }
    }

	public final String[] getLayerNames(){
		String layersString = PreferenceProfiles.getPrefs(Aplicacion.instance.settings.profileName).getString("layars","");
		// An empty preference must give an empty array, because "".split(",") would return one
		// empty layer name.
		return layersString.equals("")?new String[]{}:layersString.split(",");
	}

	public final void startFollowingTrack(){
		if (checkPermissions()) {
			followingTrack = true;
			updateInfoVisibility();
			updateBearing(baseBearing, true);
			updateButtons();
		}
	}

	public final void createWaypointHere(){
		Track track = routeManager.getTrackSessionInstance();
		Location location = null;
		// Use the current recording position when tracking
		if (app.settings.trackRecording && !active) location = routeManager.getCurrentLocation();
		// Otherwise use the map centre
		if (null== location) location = mapController.getLocation();
		final float altitude = getAltitudeAt(location.getLatitude(), location.getLongitude());
		final Waypoint waypoint = new Waypoint(track,0,0,location.getLongitude(), location.getLatitude(), altitude,new Date(),3,null,"");
		routeManager.addWaypoint(waypoint);
		// The camera result comes back with request code 6.
		dialogRef = CameraIntentHelper.startCapture(this,6);
	}

	public final void resetLayoutHeights(){
		N().m();
		// The same rule as updateMapHeight but without the header: mapZoom, or 0 in fullscreen or
		// compact mode.
		actionBar1.getLayoutParams().height = !fullscreen&&!app.settings.compactMode?mapZoom:0;
		actionBar1.setLayoutParams(actionBar1.getLayoutParams());
		if (actionBar2!=null) {
			actionBar2.getLayoutParams().height = !fullscreen&&!app.settings.compactMode?mapZoom:0;
			actionBar2.setLayoutParams(actionBar2.getLayoutParams());
		}
	}
	public final void showWaypointList(final List<Waypoint> lstWpt){
		final int total = lstWpt.size();
		// An empty list opens no dialog.
		if (0==total) return;

		View view = getLayoutInflater().inflate(R.layout.lista_wpt_rv, null);

		// Copied once, so every row's distance is measured from where the map centre was when the
		// list opened.
		final Location center = new Location(mapController.getLocation());
		RecyclerView.Adapter listAdapter = new RecyclerView.Adapter<WaypointRowFactory.Holder>() {
			public WaypointRowFactory rowFactory = new WaypointRowFactory();

			@Override
			public int getItemCount() {
				return total;
			}

			@Override
			public void onBindViewHolder(WaypointRowFactory.Holder holder, int position) {
				LinearLayout layout = (LinearLayout) holder.row;
				// Rows are recycled, so the old children are unbound and removed before the row is
				// refilled.
				ViewUnbinder.unbind(layout.getChildAt(0));
				layout.removeAllViews();
				final Waypoint waypoint = lstWpt.get(position);
				final double distance = GeoMath.distance(waypoint.latitude, waypoint.longitude, center.getLatitude(), center.getLongitude());
				// POLYGON rows get no menu listener. A type outside these four leaves the row
				// empty.
				switch (waypoint.type) {
					case POLYGON:
						rowFactory.fillRow(layout, ActivityMap2.this, waypoint, 0, TimeFormat.formatDistance(distance),null);
						break;
					case EDITABLE:
						rowFactory.fillRow(layout, ActivityMap2.this, waypoint, 1, TimeFormat.formatDistance(distance),getMenuClickListener(ActivityMap2.this));
						break;
					case NORMAL:
						rowFactory.fillRow(layout, ActivityMap2.this, waypoint, 2, TimeFormat.formatDistance(distance),getMenuClickListener(ActivityMap2.this));
						break;
					case TRACK:
						rowFactory.fillRow(layout, ActivityMap2.this, waypoint, 3, TimeFormat.formatDistance(distance),getMenuClickListener(ActivityMap2.this));
						break;
				}

			}

			@Override
			public WaypointRowFactory.Holder onCreateViewHolder(ViewGroup parent, int viewType) {
				final Waypoint waypoint = lstWpt.get(viewType);
				final double distance = GeoMath.distance(waypoint.latitude, waypoint.longitude, center.getLatitude(), center.getLongitude());
				View view =null;
				switch (waypoint.type){
					case POLYGON:
						view = rowFactory.createRow(ActivityMap2.this, waypoint, 0, TimeFormat.formatDistance(distance),null);
						break;
					case EDITABLE:
						view = rowFactory.createRow(ActivityMap2.this, waypoint, 1, TimeFormat.formatDistance(distance),getMenuClickListener(ActivityMap2.this));
						break;
					case NORMAL:
						view = rowFactory.createRow(ActivityMap2.this, waypoint, 2, TimeFormat.formatDistance(distance),getMenuClickListener(ActivityMap2.this));
						break;
					case TRACK:
						view = rowFactory.createRow(ActivityMap2.this, waypoint, 3, TimeFormat.formatDistance(distance),getMenuClickListener(ActivityMap2.this));
						break;
				}
				return new WaypointRowFactory.Holder(view);
			}
		};

		RecyclerView lv = (RecyclerView) view.findViewById(R.id.LinearLayout_lista_wpt_track);
		lv.setAdapter(listAdapter);
		lv.setLayoutManager(new LinearLayoutManager(this));

		showAppDialog(121,view);

	}


	public final void runWithProgress(BackgroundTask task) {
		// Cancelling the progress dialog also dismisses the task.
		DialogInterface.OnCancelListener cancelListener = di -> dismissTask(task, di);
		showProgressDialogWithLock(getString(R.string.proceso_largo), cancelListener, -1);
		app.getExecutor().submit(task);
	}


	public final void loadTrackAsync(long[] properties, boolean isRoute) {
		// Null or empty input returns without showing a progress dialog.
		if (null == properties || properties.length == 0) return;
		runWithProgress(new BackgroundTask() {
			@Override
			public void run() {
				Track track = TrackLoader2.load(properties);
				track.updateCumulativeDistances(false);
				// Cancellation is checked only after the load and distance update finish, so a
				// cancelled load still runs to the end but posts nothing.
				if (cancelled || isFinishing()) return;
				getUiHandler(ActivityMap2.this).post(() -> onTrackLoaded(track, isRoute));
			}

			private void onTrackLoaded(Track track, boolean isRoute) {
				// Checked again on the UI thread because the activity may have finished while the
				// post was queued.
				if (isFollowGps(ActivityMap2.this) || isFinishing()) return;
				dismissDialogSafely();
				// An empty track returns after the dialog is dismissed but before STOP_ALL_MODES,
				// so the running modes stay active.
				if (null == track.firstSegment()) return;
				applyMode(ActivityMap2.this, MapAction.STOP_ALL_MODES);
				if (isRoute) {
					// A route with no waypoints returns after the modes were already stopped,
					// leaving no route set.
					if (null == track.firstWaypoint()) return;
					getRouteDb(ActivityMap2.this).setCurrentRoute(track);
					onRouteResult(true, -1);
					applyRoute(ActivityMap2.this, track, track.firstWaypoint(), false);
					if (!app.settings.hideRouteOverlay)
						setOverlayVisible(ActivityMap2.this, true);
				} else {
					getRouteDb(ActivityMap2.this).setCurrentRoute(track);
					onRouteResult(true, -1);
					showAppDialog(114);
				}
			}
		});
	}

	public final void startHeartLogger() {
		int btState = BluetoothConnection.getAdapterState();
		// State 1 returns silently. State 2 asks the user to enable the adapter and replies with
		// request code 16.
		if (btState == 1) return;
		if (btState == 2) {
			Intent enableBtIntent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
			startActivityForResult(enableBtIntent, 16);
		} else {
			showToastResIdAsync(R.string.title_connecting);
			// BLE sensors go through a scan dialog with the saved address. Others start the logger
			// directly.
			if (app.settings.bleHeartRate) {
				Intent scanIntent = new Intent(this, ActivityBluetoothSmartSearchDialog.class);
				scanIntent.putExtra("mac", Aplicacion.instance.settings.heartRateMac);
				scanIntent.putExtra("close", true);
				startActivityForResult(scanIntent, 13);
			} else {
				app.services.start(LoggerConstants.Kind.HEARTLOGGER);
				refreshDashboard(true);
				updateButtons();
			}
		}
	}

	public final void toggleRouting() {
		// Recording is started first when routing is about to be switched on.
		if (!app.settings.routingActive && !app.settings.trackRecording) toggleTracking();

		MapAction action = app.settings.routingActive ? MapAction.STOP_ALL_MODES : MapAction.SWITCH_ROUTING;
		handleMenuAction(action);
	}

	public final void openWaypoints() {
		// Ignored while a dialog is shown or the map is centred on GPS.
		if (dialogShown || centeredOnGps) return;
		final Location center = mapController.getLocation();
		Intent intent = new Intent(this, app.settings.newWaypointList ? ActivityWaypoints2.class : ActivityWaypoints.class);
		intent.putExtra("lat", center.getLatitude());
		intent.putExtra("lon", center.getLongitude());
		startActivityForResult(intent, 8);
	}

	public final void loadWaypointList(int source) {
		List<Waypoint> waypoints = null;
		// Source 0 reads the recording session. Any other value reads the current route and shows
		// nothing when there is none.
		if (source == 0) {
			waypoints = (List<Waypoint>) routeManager.getTrackSessionInstance().getWaypoints().clone();
		} else {
			final Track currentRoute = routeManager2.getCurrentRoute();
			if (null != currentRoute) waypoints = (List<Waypoint>) currentRoute.getWaypoints().clone();
		}
		if (null != waypoints) {
			showWaypointList(waypoints);
		}
	}

	public void resetModeFlags(){
		// Clears the same flags hideOverlayIfIdle checks, then shows the bar again.
		actionPending = false;
		routeActive = false;
		dialogShown = false;
		centeredOnGps = false;
		busy = false;
		mapOverlay = null;
		bottomBar2.setVisibility(View.VISIBLE);
		updateButtons();
	}

	public final void updateTrackPosition(boolean forceCenter){
		final Location center = mapController.getLocation();
		isCompassMode = true;
		// targetLocation must already exist; its values are overwritten with the centre.
		targetLocation.set(center);
		if (centeredOnRoute || forceCenter) {
			// screenOffset is filled in place before the points are set.
			mapController.getMapOffset(screenOffset);
			mapLayer.setPintate(true);
			mapLayer.setPoints(screenOffset[0], screenOffset[1], center.getLatitude(), center.getLongitude());
		}
		isCompassMode = true;
		statusText.setText("");
		statusText.setVisibility(View.VISIBLE);
	}

	public final void openFileChooser(boolean landStyle) {
		Intent fileChooser = new Intent(this, FileChooserActivity.class);
		fileChooser.putExtra("multi_selection", true);

		LocalFile rootDir = new LocalFile(landStyle ? PreferenceProfiles.getPrefs(null).getString("dir_gpx_o", app.settings.overlayDir) : PreferenceProfiles.getPrefs(null).getString("dir_gpx", app.settings.trackDir));
		fileChooser.putExtra("rootpath", (Parcelable) rootDir);

		// (?si) makes the extension match case-insensitive. landStyle allows only kml, kmz and
		// shp.
		String filter = landStyle ? "(?si).*\\.(kml|kmz|shp)$" : "(?si).*\\.(kml|gpx|fit|kmz|loc|tcx|txt)$";
		fileChooser.putExtra("regex_filename_filter", filter);
		// Request code 4 for the landStyle chooser, 3 for the other.
		startActivityForResult(fileChooser, landStyle ? 4 : 3);
	}
}
