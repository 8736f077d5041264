package com.obdera.oruxmaps.actividades;
import android.Manifest;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Scroller;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.actividades.integracion.ActivityDownloadTracks;
import com.obdera.oruxmaps.misviews.MosaicView2;
import com.obdera.oruxmaps.misviews.RotatingViewView;
import com.obdera.oruxmaps.misviews.VistaCursorGps;

import java.io.File;

import unnamed.AlarmHelper;
import unnamed.AppSettings;
import unnamed.BackgroundTask;
import unnamed.BuildFlags;
import unnamed.CameraIntentHelper;
import unnamed.ChoiceDialog;
import unnamed.ConfirmDialogs;
import unnamed.CoordinatesDialog;
import unnamed.Dialogs;
import unnamed.FileUtils2;
import unnamed.LocationEventListener;
import unnamed.MapController;
import unnamed.MapEventListener;
import unnamed.MapInitParams;
import unnamed.MapStats;
import unnamed.MenuBuilderNew;
import unnamed.ModeManager;
import unnamed.NavigationPanel;
import unnamed.OverlayLayerService;
import unnamed.PermissionHelper;
import unnamed.RouteTracker;
import unnamed.TaskRunner;
import unnamed.TileCoord;
import unnamed.TrackLoader;
import unnamed.TrackMenuUpdater;
import unnamed.TrackOverlay;
import unnamed.UriIntentHandler;
import unnamed.Waypoint;

/**
 * Activity de mapa principal.
 */
public class ActivityMap2 extends MiSherlockFragmentActivity implements
		Dialogs.Callback, ConfirmDialogs.Listener,
		CoordinatesDialog.OnCoordinatesListener, ChoiceDialog.OnChoiceListener,
		MiSherlockFragmentActivity.UiPoster
{
	public Scroller scroller;
	public RouteTracker routeManager2;
	public OverlayLayerService overlayManager;
	public int startX;
	public Handler handler;
	public FrameLayout mapContainer;
	public int startY;
	public boolean activityReady;
	public boolean appZoomVolEnabled;
	public float startScale;
	public int currentZoom;
	public float initialScale;
	public RotatingViewView directionView;
	public int mapStyleIndex;
	public float currentScale;
	public VistaCursorGps gpsCursorView;
	public float startAngle;
	public float touchX;
	public float touchY;
	public NavigationPanel navigationPanel;
	public Waypoint currentWaypoint2;
	public Intent pendingIntent2;
	public ViewPanel mapOverlay;
	public boolean isTrackballEnabled;
	public int screenHeight;
	public MapInitParams activeTask;
	public boolean autoWaypoint;
	public boolean pendingLocationRequest;
	public boolean mapDragging;
	public boolean pendingModeSwitch;
	public DrawerLayout drawerLayout;
	public int pendingMode;
	public int mapZoom;
	public MosaicView2 mosaicView;
	public boolean freshStart;
	public MapController mapController;
	public boolean clicksEnabled;
	public boolean compassEnabled;
	public Animation slideAnimation;
	public int bottomOffset;
	public Animation fadeOutAnimation;
	public long lastActionTime;
	public boolean fullscreen;
	public long lastBackTime;
	public boolean overlayMode;
	public Animation fadeAnimation;
	public CameraIntentHelper.CaptureResult dialogRef;
	public TaskRunner taskRunner;
	public boolean appStarted;
	public boolean isSearchPending;
	public long lastUpdateTime;
	public boolean dashboardViewer;
	public boolean active;
	public boolean extraPanel;
	public float baseBearing;
	public Location lastLocation;
	public LinearLayout bottomBar3;
	public boolean itemSelected;
	public boolean showResumeDialog;
	public final MapStats mapStats = new MapStats();
	/**
	 * 52 dp converted to pixels. At density 2.0 this is 104 px.
	 */
	public final int headerSize = (int) (Aplicacion.instance.settings.density * 52.0F);
	// used to calculate center position when user is dragging the map
	public final int[] screenOffset = {0, 0};
	public boolean autoCenter = true;
	public float[] pinchValues = {0.0F, 0.0F, 0.0F};
	public String trackKeep = "0";
	public long lastTrackId = -1L;
	/**
	 * Touch state used by onTouchEvent: 0 idle, 1 one-finger pan or drawing, 2 two fingers down
	 * with neither rotate nor zoom chosen yet, 3 rotating, 4 zooming. Once 3 or 4 is reached, the
	 * other gesture is not applied until a pointer goes up.
	 */
	public int mapModeIndex = 0;
	public final MapEventListener mapListener;
	public final LocationEventListener locationListener;
	public final Runnable updateRunnable;
	public final GestureDetector gestureDetector;
	public ModeManager.Mode currentMode;

	public interface LoadingTask {
		Thread getThread();

		float getProgress();

		float getTotal();
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		  // Until a map exists, every key goes to the default handling.
		  if (!mapController.hasMap()) {
		       return super.onKeyDown(keyCode, event);
	    }
		  
		  // if drawer opened close it on return key
		 if( (keyCode == KeyEvent.KEYCODE_BACK) && (drawerLayout != null) && drawerLayout.isDrawerOpen(Gravity.START) )
	        {
	            drawerLayout.closeDrawer(Gravity.START);
	            return true;
	        }
		 
		// do not allow to close application if recording is and show a warning
		if ((keyCode == KeyEvent.KEYCODE_BACK) && app.settings.loggingEnabled)
		{
			showToastResIdAsync(R.string.disable_logging);
			return true;
		}
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back exits only when pressed twice within 4000 ms. The first press stores the time
			// and shows a hint. While logging is on, the check above blocks exit entirely.
			if ((System.currentTimeMillis() - lastBackTime < 4 * 1000)) {
				//Pause loading
				mapController.suspendMap();
				if (app.settings.trackRecording)
				{	
					resetNavigation();
				}
				routeManager2.onOptionSelected(trackKeep);
				finish();
			} else
			{
				lastBackTime = System.currentTimeMillis();
				// show a notification to pulse again
				showToastTextAsync(getString(R.string.pulse_again));
				return true;
			}

		} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			moveMapTo(0f, 20f,false);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
			 moveMapTo(0f, -20f,false);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			moveMapTo(-20f, 0f,false);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			moveMapTo(20f, 0f,false);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_UP_LEFT) {
			moveMapTo(-20f, -20f,false);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN_RIGHT) {
			moveMapTo(20f, 20f,false);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_UP_RIGHT) {
			moveMapTo(20f, -20f,false);
			return true;
		}
		else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN_LEFT) {
			moveMapTo(-20f, 20f,false);
			return true;
        }		
		else if ((appZoomVolEnabled) && (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) 
		 {
			 zoomOut(mapStyleIndex);
			 return true;
		 }
		 else if ((appZoomVolEnabled) && (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) 
		 {
			 zoomIn(mapStyleIndex);
			 return true;
		 }
		 else if ( keyCode == 168 )
		 {	 
	    	 zoomIn(currentZoom);
	     	 return true;
		 }
		 else if ( keyCode == 169 )
		 {
	    	 zoomOut(currentZoom);
	     	 return true;
		 }
		 else if ( keyCode == 174 )
		 {
		     // autoWaypoint is forced true only for this call and then restored, so the stored
		     // value is unchanged afterwards.
		     boolean temp=autoWaypoint;
		     autoWaypoint=true;
		     showCenterChoice();
		     autoWaypoint=temp;
		     return true;
		 }
		 else if ( keyCode == 28 )
		 {
		     updateBearing();
		     return true;
		 }
		 else if ( keyCode == 171 )
		 {
			 restoreState();
		     return true;
		 }
		 else  if (keyCode == 122)
		 {
			 toggleOverlayMode();
		     return true;
		 }
		 return false;
	}
	
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		if( activeTask!=null ) activeTask.onLowMemory();
	}

	@Override
	public void onNewIntent(Intent intent) {
	        String action = intent.getAction();
	        Uri uriData;
	        if (intent.getBooleanExtra("weakup",false))
	        	getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	        String oruxui = "com.obdera.oruxmaps.EXIT";
	        if (oruxui.equals(action))
	        {
	        	// Exit activity and class
	        	finish();
	        	return;
	        } 

	        // uri
	       uriData = intent.getData();
	       // This URI check runs before the readiness check, so such URIs are handled even while
	       // the map is still loading.
	       if ( (uriData != null) && ( Intent.ACTION_VIEW.equals(action) ) )
	       {
	        	if (UriIntentHandler.handleOruxUri(uriData)) return;
	        }
	       
	      //check validity of intent dependent on phase of activity life to prevent crash when we 
	        //send intent before the app has loaded mapView
	        if (!activityReady) 
	        	{
	        		// Only the last intent received before the activity is ready is kept. An
	        		// earlier one is overwritten.
	        		pendingIntent2=new Intent(intent);
	        		return;
	        	}
	        
	        String type;
	      if (Intent.ACTION_SEND.equals(action)) {
	          type = intent.getType();
	          if (type != null && type.startsWith("image/")) {
	              Uri imageUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
	              if (imageUri != null) {
	                  String photoPath2 = FileUtils2.getPath(this, imageUri);
	                  if (photoPath2 != null) {
	                      showMapDialog(130, photoPath2);
	                  }
	              }
	          }
	      }   
	        else if(Intent.ACTION_SEARCH.equals(action)) {
		        Location loc=mapController.getLocation();
			    String query = intent.getStringExtra(SearchManager.QUERY);
			    if (query!=null)
			    	 if (isSearchPending)
				    	runLongTask(query);
				    else
				    	openSearch(query,loc.getLatitude(),loc.getLongitude());
			    // The pending-search flag is cleared even when the query is null.
			    isSearchPending=false;
			}
			else if ( (Intent.ACTION_VIEW.equals(action)) && (uriData != null) ) 
			{
		        type = intent.getType();
		        if (type != null && type.startsWith("image/")) {
		        	String photoPath;
		        	Uri imageUri = intent.getData();
                    if (imageUri != null) {
                       photoPath = FileUtils2.getPath(this, imageUri);
                       if ( photoPath != null )
                          showMapDialog(130, photoPath);
                    }
		        	return;
		        }
		        
				String scheme = uriData.getScheme();
				
				if ( scheme != null && (scheme.equals("http") || scheme.equals("https") )) {
					
					String urlData=uriData.toString(); 
					//dow map
					if ( urlData.contains("openandromaps.org") && urlData.endsWith("zip") )
					{
						Intent i = new Intent(this, ActivityMapSelector.class);
						i.setData(uriData);
						startActivityForResult(i,2);
					}
					//open in google maps
					else if (  urlData.contains("maps.google.com") )
						try
						{
							Uri gmUri = Uri.parse(urlData);
						    String gq = gmUri.getQueryParameter("q");
						    if ( gq != null ) {
						    	// Only the first space-separated token of q is used. For example,
						    	// "40.1,-3.2 Camp" gives "40.1,-3.2".
						    	String[] gqs = gq.split(" ");
						    	handleGeoUri(false,gqs[0],true);
						    }
						}
						catch(Exception e)
						{
							showToastResIdAsync(R.string.error_uri);
						}
					else if ( urlData.contains("oruxmaps.com"))
					{
						Intent i = new Intent(this, ActivityDownloadTracks.class);
						i.putExtra("fromMap", true);
						i.setData(uriData);
						startActivityForResult(i,10);
					}
					else // let the receiver or JobIntentService to handle the file
					{
			        	// From API 26 the download is enqueued on the job service. Below that, it
			        	// is broadcast to the wakeful receiver. Both get the same extras.
			        	Intent intent2 = new Intent(Aplicacion.instance, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? SimpleJobIntentServiceDownload.class : MyWakefulReceiver.class);
		        		intent2.putExtra ("notification", 33);
		        		intent2.putExtra("url", urlData);
		        		intent2.putExtra("iskmz", true);
		        		intent2.putExtra("istrack", true);
		        		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		        			SimpleJobIntentServiceDownload.enqueue(intent2);
		        		else
		        			Aplicacion.instance.sendBroadcast(intent2);
						
					}
				} else if( "file".equals(scheme) ) {
					File fileData = new File ( uriData.getPath() );
					// Existing files whose absolute path has four characters or fewer are ignored.
					if( (fileData.exists()) && (fileData.getAbsolutePath().length() > 4) ) {
						loadTracksAsync(null, new String[]{fileData.getAbsolutePath()}, false, intent.getBooleanExtra("overlay", false));
					}
				} else if ( "geo".equals(scheme) )
				{
					handleGeoUri(true,uriData.toString(),true);
				}
				else if ("content".equals(scheme))
			    {
					runInBackground(intent);
			    }
				else 
					return;
				
			} 
			else if("com.oruxmaps.VIEW_MAP_WPT".equals(action))
			{
				loadTrackRange (intent.getLongExtra("poiid",-1L),intent.getLongExtra("poiidtrack",-1L));
				
			}
			else if ( "com.oruxmaps.NAV_TO_WPT".equals(action))
			{
				loadTrackAsyncById(intent.getLongExtra("poiid",-1L),intent.getLongExtra("poiidtrack",-1L));
			}
			else if("com.oruxmaps.LOAD_FILE".equals(action))
			{
				runInBackground(intent);
			}
			else // Handle other intents
			{
				Location myLocation = handleIntent(intent);
				if (myLocation != null) {
					mapController.centerOn( myLocation.getLatitude(), myLocation.getLongitude() );
					updateDistanceText();
				}
			}
	    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Every menu action is refused with a loading toast until a map exists. Otherwise the
		// action time is recorded and alarms are reset first.
		if (!mapController.hasMap()) {
			showToastResIdAsync(R.string.loading);
			return true;
		}
			      
		lastActionTime=System.currentTimeMillis();
		if (app.settings.alarmsEnabled) AlarmHelper.reset();
		
		
		int actionId = item.getItemId();
		return dispatchMenuAction(actionId, null);
	}
	
	@Override
	public void onPanelClosed(int featureId, Menu menu) {
		super.onPanelClosed(featureId, menu);
		//Reset fullsreen
		if ( ( fullscreen ) && (bottomOffset > 0) )
		{
			applyFullscreen(getWindow());
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if( activeTask!=null ) activeTask.onPause();
		// Map cleanup and resume are paired by version: up to API 23 they run on pause and resume,
		// above it on stop and start. Changing one side requires changing its partner.
		if ( Build.VERSION.SDK_INT <= Build.VERSION_CODES.M ) cleanUpMap();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false keeps the menu from showing until the activity is ready.
		if(!activityReady) return false;
		
		if (!compassEnabled && (menu.size()>0))
		{
			if (!BuildFlags.useNewMenu)
				TrackMenuUpdater.updateMenuItems(menu,mapController);
			else
				MenuBuilderNew.updateMenuItems(menu,mapController);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 11: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length!=0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					PermissionHelper.onPermissionGranted(this);
				} else {
					// A denied request is asked again with the same code, so this handler runs
					// again until the permission is granted. Code 15 is not asked again.
					PermissionHelper.requestPermission(this, Manifest.permission.WAKE_LOCK, 11,true);
				}
				break;
			}
			case 12: {
				if (grantResults.length!=0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					generateMapDb();
				} else {
					PermissionHelper.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 12,true);
				}
				break;
			}
			case 14:
			{
				if (grantResults.length!=0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// A pending mode switch takes priority over a pending GPS start.
					if (pendingModeSwitch)
						switchMode(pendingMode);
					else if (pendingLocationRequest)
						startGpsTracking(false);
				} else {
					PermissionHelper.requestPermission(this, Manifest.permission.ACCESS_FINE_LOCATION, 14,false);
				}
				break;
			}
			case 15:
				if (grantResults.length>0 &&  grantResults[0] == PackageManager.PERMISSION_GRANTED)
					handleSos();
				break;
		}
	}
	
	@Override
	public void onResume() {

		super.onResume();
		if( activeTask!=null ) activeTask.onResume();
		if( Build.VERSION.SDK_INT <= Build.VERSION_CODES.M ) resumeMapState();
		
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if( activeTask != null )
		    activeTask.saveState(outState);
		
		if (dialogRef != null) {	
			// The capture state is saved under these three keys. dialogRef.uri must be non-null
			// here.
			outState.putString("photoUri0", dialogRef.uri.toString());
			outState.putString("photoUri1", dialogRef.filePath);
			outState.putString("photoUri2", dialogRef.fallbackPath);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		if( activeTask != null ) activeTask.onStart();
		// Counterpart of cleanUpMap in onStop for the same API range.
		if( Build.VERSION.SDK_INT > Build.VERSION_CODES.M ) resumeMapState();
	}

	@Override
	public void onStop() {
		super.onStop();
		if( activeTask != null ) activeTask.onStop();
		if( Build.VERSION.SDK_INT > Build.VERSION_CODES.M ) cleanUpMap();

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		float distance;
		float diffScale; // diff between d1 and d2
		float angle; // diff between angles

		// if not initialized
		if (paused || !activityReady || !mapController.hasMap()) {
			Log.i("om-->", String.format("ini: %s paused: %s",activityReady?"y":"n",paused?"y":"n"));
			return true;
		}

		// stop flipping
		scroller.forceFinished(true);
		gestureDetector.onTouchEvent(event);
	
		switch (event.getAction() & MotionEvent.ACTION_MASK) {

		case MotionEvent.ACTION_DOWN:
			float bx = event.getX() ;
			float by = event.getY() ;
		
			//do not draw in zone between buttons
			if ( bx < mapZoom ) 
		  		break;
				//top zone between buttons
			if ( fullscreen && ( by < headerSize || by>screenHeight-headerSize) )
				break;
			
			mapModeIndex=1;	//posible cambio preliminar scroll_map
			touchX = bx;
			touchY = by;
			
			if ( itemSelected ) 
			{
				int[] position=mapController.screenToMapPixel((int)bx, (int)by);
				((TrackOverlay) mapOverlay.getOverlay()).beginPath(position);
				mosaicView.setFiltering(false);
			}
			else  
				mapController.pauseView();
			break;
			
		case MotionEvent.ACTION_MOVE:
			if ( mapModeIndex==1 )
			{
				float deltaX = event.getX() - touchX;
				float deltaY = event.getY() - touchY;
				
				// moving track
				if (itemSelected)
				{
					//move path
					if ( event.getPointerCount()>1)
					{
						moveMapTo(-deltaX,-deltaY,false);
						touchX = event.getX();
						touchY = event.getY();
						break;
					}
					
					//draw
					int[] position=mapController.screenToMapPixel((int)event.getX(), (int)event.getY());
					((TrackOverlay) mapOverlay.getOverlay()).extendPath(position);
					refreshMapState();
					break;
				}
				else if ((mapDragging)&&(currentWaypoint2!=null))
				{
					float dif=mapController.getZoom();
					// The screen delta is divided by the zoom to get map pixels. A 30 px drag at
					// zoom 2 moves the waypoint by 15.
					currentWaypoint2.setPosition(currentWaypoint2.x + (int) (deltaX/dif),currentWaypoint2.y + (int) (deltaY/dif));
					refreshMapState();
				}
				else
					moveMapTo(-deltaX,-deltaY,false);
				
				// The touch point is updated after each move, so the next delta is incremental
				// rather than measured from the start of the gesture.
				touchX = event.getX();
				touchY = event.getY();
			}
			else if ((mapModeIndex == 4)||(mapModeIndex == 3)||(mapModeIndex == 2)) {
		      
		      
		        if ( event.getPointerCount() > 1 ) { // if it's zooming. Normally when 2 pointers are used
		        	// pinchValues holds the midpoint x, the midpoint y and the finger distance.
		        	pinchValues=computePinchState(event);
		        	distance=pinchValues[2];
		      		    
		        	if (distance>10f) // avoid signal when both fingers are very near
		        	{
		        		currentScale=distance;
		        	
		        		if ( ( mapModeIndex == 3 ) || ( mapModeIndex == 2 ) ) // rotation mode
		        		{		        							       			       									       			
		        			if ( autoCenter && !extraPanel ) {
		        				angle= computeRotationAngle(event);
			        			diffScale=startAngle-angle;
			        		
			        			// Rotation needs an angle change larger than 10 before it takes
			        			// over. Once in mode 3, every change is applied and startAngle
			        			// follows the fingers, so each step rotates only by the increment.
			        			if ( ( mapModeIndex == 3 )||(Math.abs(diffScale)>10)  ) {
			        				mapModeIndex = 3;
			        				mapController.rotateBy(diffScale);
			        				startAngle = angle;
			        				// fix car direction to gps degrees
			        				if ( lastLocation != null  ) {
			        					gpsCursorView.setDireccion(mapController.getRelativeAngle() - lastLocation.getBearing());	
			        				}
			        				if (dashboardViewer)
			        				{
			        					directionView.setDireccion(-baseBearing+mapController.getRelativeAngle());
			        					directionView.invalidate();
			        				} 
			        			}
		        			}
		        		}

		        		// A gesture that has started rotating never zooms.
		        		if (mapModeIndex != 3) { // zoom mode
		        			diffScale = currentScale/initialScale; // scale diff
		        			// Zoom takes over only once the finger spread grows by more than 12%
		        			// or shrinks by more than 10% from its value at pointer down. For
		        			// example, 200 px growing to 230 px gives 1.15 and switches to mode 4.
		        			// After that, every move zooms by the ratio to the previous spread.
		        			if( mapModeIndex==4 || diffScale>1.12F || diffScale<0.9F )
		        			{
		        				mapController.zoomByFactor((currentScale/initialScale));
		        				initialScale = currentScale;
		      				mapModeIndex = 4;
		      				
		        			}
		        		}
		        		// Panning follows the midpoint, so one pinch can zoom, rotate and move the
		        		// map together.
		        		moveMapTo(-(pinchValues[0] - touchX), -(pinchValues[1] - touchY),false);
		        		touchX = pinchValues[0];
		        		touchY = pinchValues[1];
		        	}
		        	break;
		        }
		      
		      // Reached when a move in modes 2 to 4 has only one pointer left. The gesture ends,
		      // the zoom factor is reset to 1, and the view and filtering resume.
		      mapModeIndex = 0;
		      mapController.zoomByFactor(1f);
		      mapController.resumeView();
		      mosaicView.setFiltering(true);
		      refreshMapState();
		    }
		    
		    break;
			
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			if ( mapModeIndex == 4) {
				if (clicksEnabled)
				{
					// true when the pinch ended narrower than it began, that is, an overall zoom
					// out.
					createTrackTask(currentScale<startScale);
				}
				else
					mapController.autoZoomLoad();
			}
				
    	    if ( itemSelected )
				((TrackOverlay) mapOverlay.getOverlay()).finishPoint();
			
			mapModeIndex = 0;
			// The view is resumed here only when no fling is still running.
			if (scroller.isFinished()) {
				mapController.resumeView();
				mosaicView.setFiltering( true );
				refreshMapState();
			} 
			
			if ( ( mapDragging ) && ( currentWaypoint2 != null ) )
				confirmWaypoint();
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			if (!itemSelected) {
				// Calculate the distance between the pointers of fingers
				pinchValues=computePinchState(event);
				touchX = pinchValues[0];
				touchY = pinchValues[1];
				distance = pinchValues[2];
				initialScale = distance;
				currentScale = distance;
				startScale = distance;

				// With the fingers 10 px apart or closer, the state stays as it was (1), so later
				// moves keep panning by the first pointer.
				if (distance > 10f)
				{
					if(autoCenter && !extraPanel)
					{
						mosaicView.setRotacion(true);
						startAngle = computeRotationAngle(event);
					}
					mapModeIndex = 2;
				}
				mosaicView.setFiltering( false );
			}
			break;
		}
		return true;
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		if (isTrackballEnabled && event.getAction() == MotionEvent.ACTION_MOVE)
			moveMapTo(event.getX() * 100, event.getY() * 100,false);
		return true;
	}

	@Override
	public void onTrimMemory (int level)
	{
		// The tile coordinate cache is cleared only when the UI is hidden. Other levels just pass
		// through to super.
		if (level==TRIM_MEMORY_UI_HIDDEN)
		{
			mapController.updateView();
			TileCoord.clearCache();
		}
		super.onTrimMemory(level);
	}
	
	@Override
	public void onWindowFocusChanged (boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		if ((hasFocus) && (fullscreen) && (bottomOffset>0))
			applyFullscreen(getWindow());
    }

	public final void deleteAllOverlays() {
		overlayManager.removeAll();
		refreshMapState();
		updateButtons();
		showToastResIdAsync(R.string.ovelay_deleted);
	}

	public final void toggleOverlayMode() {
		// ^= flips the flag and yields the new value.
		boolean enabled = overlayMode ^= true;
		if (app.settings.trackRecording) {
			if (enabled) {
				stopPeriodicUpdate(true);
			} else {
				// The queued runnable is removed before posting, so only one copy is pending.
				// lastUpdateTime is reset to 0 before the repost.
				handler.removeCallbacks(updateRunnable);
				lastUpdateTime = 0L;
				handler.post(updateRunnable);
			}
			updateStatusViews();
		}
		refreshMapState();
		updateButtons();
	}

	public final void applyRouteAction(RouteAction action) {
		// whether dashboard and buttons need a refresh afterwards
		int refresh = 1;
		switch (action) {
			case DELETE:
				routeManager2.deleteRoute();
				break;
			case REVERSE_ROUTE:
				routeManager2.reverseRoute();
				refresh = 0;
				break;
			case STOP_ALL_MODES:
				{
					AppSettings settings = app.settings;
					if (!settings.followingRoute && !settings.navigatingToWpt && !settings.navigatingToGeo) {
						// Returns without any refresh when no route, waypoint or geo navigation is
						// active.
						return;
					}
					routeManager2.stopAllModes();
					navigationPanel.setPintate(false);
					break;
				}
			case SWITCH_ROUTING:
				routeManager2.switchRouting();
				break;
			case SWITCH_GEO_NAV_CURRENT:
				{
					navigationPanel.setPintate(true);
					// Copies the current map center into screenOffset.
					mapController.getCenter(screenOffset);
					break;
				}
			case SWITCH_WPT_NAV_CURRENT:
			case SWITCH_WPT_NAV:
				{
					navigationPanel.setPintate(true);
					mapController.getCenter(screenOffset);
					break;
				}
			case ROUTE_ALARM_ON:
				routeManager2.enableRouteAlarm();
				break;
			case WPT_ALARM_ON:
				routeManager2.enableWptAlarm();
				break;
			case ROUTE_ALARM_OFF:
				routeManager2.disableRouteAlarm();
				break;
			case WPT_ALARM_OFF:
				routeManager2.disableWptAlarm();
				break;
			case NEXT_WPT:
				{
					routeManager2.nextWaypoint();
					Waypoint waypoint = routeManager2.getCurrentWaypoint();
					navigationPanel.setWaypoint(waypoint);
					refresh = 0;
					break;
				}
			case PRE_WPT:
				{
					routeManager2.previousWaypoint();
					Waypoint waypoint = routeManager2.getCurrentWaypoint();
					navigationPanel.setWaypoint(waypoint);
					refresh = 0;
					break;
				}
			default:
				refresh = 0;
				break;
		}
		if (refresh != 0) {
			refreshDashboard(false);
			updateButtons();
		}
		refreshMapState();
	}

	public final void loadTracksFromDb(long[] trackIds, boolean startNavigation, boolean asOverlay) {
		// A null or empty id array does nothing.
		if (trackIds != null && trackIds.length != 0) {
			executeTask(new BackgroundTask() {
				private void onTrackLoaded(boolean overlay, TrackLoader loader, boolean navigate) {
					if (!ActivityMap2.isDestroyedOf(ActivityMap2.this) && !ActivityMap2.this.isFinishing()) {
						ActivityMap2.this.dismissProgress();
						if (overlay) {
							ActivityMap2.overlayServiceOf(ActivityMap2.this).addOverlay(loader, true, true);
							ActivityMap2.refreshMapOf(ActivityMap2.this);
							ActivityMap2.updateButtonsOf(ActivityMap2.this);
						} else {
							int routeIndex = ActivityMap2.routeTrackerOf(ActivityMap2.this).loadRoute(loader.getTrack());
							ActivityMap2.this.showRoute(true, routeIndex);
							if (navigate) {
								ActivityMap2.setNavigationModeOf(ActivityMap2.this, 1);
							} else {
								ActivityMap2 map = ActivityMap2.this;
								AppSettings settings = map.app.settings;
								// Dialog 114 is shown only when no route, waypoint or geo
								// navigation is running.
								if (!settings.followingRoute && !settings.navigatingToWpt && !settings.navigatingToGeo) {
									map.showMapDialog(114);
								}
							}
						}
					}
				}

				@Override
				public void run() {
					TrackLoader loader = new TrackLoader();
					loader.load(trackIds, asOverlay);
					loader.setShowProgress(false);
					// The activity can finish while tracks load, so this is checked before posting
					// and again in onTrackLoaded on the handler's thread.
					if (!cancelled && !ActivityMap2.this.isFinishing()) {
						ActivityMap2.handlerOf(ActivityMap2.this).post(() -> onTrackLoaded(asOverlay, loader, startNavigation));
					}
				}
			});
		}
	}
}
