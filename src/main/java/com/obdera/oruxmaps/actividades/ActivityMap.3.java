package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.GestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.bluetooth.BluetoothService;
import com.obdera.oruxmaps.mapas.GpsManager;
import com.obdera.oruxmaps.mapas.HeartLogger;
import com.obdera.oruxmaps.mapas.PuntoInteresMapa;
import com.obdera.oruxmaps.mapas.RutaTracker;
import com.obdera.oruxmaps.mapas.TrackLogger;
import com.obdera.oruxmaps.misviews.Botonator;
import com.obdera.oruxmaps.misviews.DashboardManager;
import com.obdera.oruxmaps.misviews.MosaicView;
import com.obdera.oruxmaps.misviews.interfaces.Observable;
import com.obdera.oruxmaps.utilidades.SoundPlayer;
import com.obdera.oruxmaps.utilidades.StringUtilities;

import java.io.File;
import java.util.Date;

public class ActivityMap extends Activity implements GestureDetector.OnGestureListener, Observable {
	private AppStatus aplicacion;
	private DashboardManager dashboardManager;
	private Handler handler;
	private FrameLayout lnrLoUp;
	private FrameLayout lnrLoDown;
	private FrameLayout lnrLoLeft;
	private FrameLayout lnrLoRight;
	private Location coordActualesGPS;
	private Location coordCentroMapa;
	private boolean tracking,logging,muestraCache,geocaching,muestraRuta;
	private boolean liveTracking,trackingAlInicioLogging;
	private TrackLogger trackActual;
	private RutaTracker rutaActual;
	private MosaicView mosaicViewMapa;
    private Uri photoUri;
    private boolean wptNavigation;
    private Button buttonTrack;
	private HeartLogger heartLogger;
	private boolean pulsometroActivo;
	private Button buttonGpsEnabled;

	/**
	 * Inflates the four empty button bars, keeps only the buttons configured for each bar, and
	 * wires every surviving button. Every lookup below may return null because purge can drop a
	 * button, so each listener is attached only if its button is present.
	 */
	private void placeButtons() {
        final Animation animationButtons = AnimationUtils.loadAnimation(this, R.anim.boton_anim);
        // aplicacion.largos selects the "_l" layout variants and is also passed to purge, so the
        // layouts and the purge must agree on it.
        if(aplicacion.largos){
            getLayoutInflater().inflate(R.layout.botones_empty_l, lnrLoUp);
            getLayoutInflater().inflate(R.layout.botones_empty_l, lnrLoDown); 
            getLayoutInflater().inflate(R.layout.botones_empty_v_l, lnrLoRight); 
            getLayoutInflater().inflate(R.layout.botones_empty_v_l, lnrLoLeft); 
        } else {
            getLayoutInflater().inflate(R.layout.botones_empty, lnrLoUp);
            getLayoutInflater().inflate(R.layout.botones_empty, lnrLoDown); 
            getLayoutInflater().inflate(R.layout.botones_empty_v, lnrLoRight); 
            getLayoutInflater().inflate(R.layout.botones_empty_v, lnrLoLeft); 
        }

        int cont;
        Botonator b = new Botonator();
        
        // purge returns how many buttons remain in the bar; indices 0 to 3 are up, down, left and
        // right. An empty bar is removed entirely so its container takes no space.
        cont = b.purge((LinearLayout) lnrLoUp.findViewById(R.id.buttons_gps), 0, aplicacion.largos);       
        if (cont == 0) lnrLoUp.removeAllViews();
    	cont = b.purge((LinearLayout) lnrLoDown.findViewById(R.id.buttons_gps), 1, aplicacion.largos);
        if (cont == 0) lnrLoDown.removeAllViews();
        cont = b.purge((LinearLayout) lnrLoLeft.findViewById(R.id.buttons_gps), 2, aplicacion.largos);
        if (cont == 0) lnrLoLeft.removeAllViews();
        cont = b.purge((LinearLayout) lnrLoRight.findViewById(R.id.buttons_gps), 3, aplicacion.largos);
        if (cont == 0) lnrLoRight.removeAllViews();
        
        Button zoomIn = (Button) findViewById(R.id.zoom_mas_button);
        Button zoomOut = (Button) findViewById(R.id.zoom_menos_button);
        if (zoomIn != null) {
        	zoomIn.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) {                	
        			zoomIn.startAnimation(animationButtons);
        			if (aplicacion.vibraBoton)
        				SoundPlayer.vibra2();
        			hacerZoomUp();
        		}
        	});
        	zoomIn.setOnLongClickListener(new View.OnLongClickListener() {
        		
        		@Override
        		public boolean onLongClick(View v) {
        			// A long press zooms five steps. Returning true keeps the click from also
        			// firing.
        			hacerZoomUp(5);
        			return true;
        		}
        	});
        }
        if (zoomOut != null) {
        	zoomOut.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) {                	
        			zoomOut.startAnimation(animationButtons);
        			if (aplicacion.vibraBoton)
        				SoundPlayer.vibra2();
        			hacerZoomDown();
        		}
        	});
        	zoomOut.setOnLongClickListener(new View.OnLongClickListener() {
        		
        		@Override
        		public boolean onLongClick(View v) {
        			hacerZoomDown(5);
        			return true;
        		}
        	});
        }

        Button buttonRoute = (Button) findViewById(R.id.button_doroute);
        if (buttonRoute != null) {
        	buttonRoute.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) {                	
        			buttonRoute.startAnimation(animationButtons);
        			if (aplicacion.vibraBoton)
        				SoundPlayer.vibra2();
        			// With no route or cache shown, a file picker opens on the routes directory
        			// (request code 45678). The built-in selector is the fallback when no picker
        			// is installed.
        			if(!muestraRuta && !muestraCache) {
        				Intent i = new Intent("org.openintents.action.PICK_FILE");
        				i.setData(Uri.fromFile(new File(aplicacion.directorioRutas)));
        				try {
        					startActivityForResult(i, 45678);
        				} catch  (ActivityNotFoundException e){
        					seleccionaRuta();
        				}
        			} else {
        				// Dialog 699 is for a route outside geocaching and 599 is for every other
        				// shown state.
        				if(muestraRuta && !geocaching)
        					showDialog(699);
        				else showDialog(599);
        			}

        		}
        	});
        }

        Button buttonGoto = (Button) findViewById(R.id.button_goto);
        if (buttonGoto != null) {
        	buttonGoto.setOnClickListener(new View.OnClickListener() {                	
        		public void onClick(View v) {                	
        			buttonGoto.startAnimation(animationButtons);
        			if (aplicacion.vibraBoton)
        				SoundPlayer.vibra2();
        			showDialog(16);                    
        		}
        	});
        	// go to the current GPS position
        	buttonGoto.setOnLongClickListener(new View.OnLongClickListener() {                   
        		@Override
        		public boolean onLongClick(View v) {
        			// This does nothing until a GPS fix has been received.
        			if (coordActualesGPS != null)
        				irLatLon(coordActualesGPS.getLatitude(), coordActualesGPS .getLongitude());
        			return true;
        		}
        	});
        }

        Button buttonGpsstatus = (Button) findViewById(R.id.button_gpsstatus);
        if (buttonGpsstatus != null) {
        	buttonGpsstatus.setOnClickListener(new View.OnClickListener() {                	
        		public void onClick(View v) {                	
        			buttonGpsstatus.startAnimation(animationButtons);

        			Intent i;
        			// GPS status is shown unless waypoint navigation or geocaching is on. Even
        			// then it is the fallback when the route has no cache point.
        			if(!wptNavigation && !geocaching)
        				i = new Intent("com.eclipsim.gpsstatus.VIEW");
        			else {
        				// wpt navigation selected, open google radar
        				PuntoInteresMapa poi = rutaActual.getCache();

        				if (poi != null) {
        					i = new Intent("com.google.android.radar.SHOW_RADAR");
        					// Radar extras are sent as floats, so the double coordinates are
        					// narrowed.
        					i.putExtra("latitude", (float) poi.lat);
        					i.putExtra("longitude", (float) poi.lon);
        					if (poi.nombre != null) i.putExtra("name", poi.nombre);
        					else i.putExtra("name", "Wpt");
        				} else i = new Intent("com.eclipsim.gpsstatus.VIEW");              			
        			}

        			// ActivityNotFoundException must be caught before Exception, since it is a
        			// subclass. Only a missing target shows the install toast and opens the market
        			// search; any other failure is ignored.
        			try {
        				i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        				startActivity(i);
        			} catch  (ActivityNotFoundException e){
        				Toast.makeText(getApplicationContext(),
        						R.string.install_gpsstatus, Toast.LENGTH_LONG).show();
        				try {
        					startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri .parse("market://search?q=pname:com.eclipsim.gpsstatus2")));
        				} catch (Exception e2){}
        			} catch (Exception e){}
        		}
        	});
        }

        Button buttonClean = (Button) findViewById(R.id.button_clean);
        if(buttonClean != null){
        	buttonClean.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v){              
        			buttonClean.startAnimation(animationButtons);
                    if (aplicacion.vibraBoton)
                        SoundPlayer.vibra2();
        			// Cleaning is refused while logging.
        			if(logging)
        				safeToast( R.string.error_clean, Toast.LENGTH_LONG);
        			else {
        				showDialog(11);
        			}
        		}
        	});
        }

		buttonGpsEnabled = (Button) findViewById(R.id.enable_gps_button);
        if (buttonGpsEnabled != null) {
            if(aplicacion.versionAndroid>=5){
            	buttonGpsEnabled.setOnLongClickListener(new View.OnLongClickListener() {
            		@Override
            		public boolean onLongClick(View v) {
            			// While tracking, a long press behaves like a click, which stops tracking
            			// unless logging is on.
            			if(tracking){
            				//detenemos
            				buttonGpsEnabled.performClick();
            			} else if(aplicacion.externalGpsMac.length()==17){
            				int res=BluetoothService.isBTEnabled();
            				// 0 means connect now, 1 means no adapter, and 2 asks the user to
            				// enable Bluetooth with request code 7766677. Any other value does
            				// nothing.
            				switch(res){
            				case 0:
            					GpsManager.getGpsManager().connect(aplicacion.externalGpsMac, handler);
            					Toast.makeText(getApplicationContext(), R.string.title_connecting, Toast.LENGTH_SHORT).show();
            					break;
            				case 1:
            					Toast.makeText(getApplicationContext(), R.string.not_adapter, Toast.LENGTH_SHORT).show();
            					break;
            				case 2:
            					Intent enableIntent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
            					startActivityForResult(enableIntent, 7766677);
            					Toast.makeText(getApplicationContext(), R.string.not_connected, Toast.LENGTH_SHORT).show();
            					break;
            				}
            			} else {
            				Toast.makeText(getApplicationContext(), R.string.bt_not_sel, Toast.LENGTH_LONG).show();
            			}
            			return true;
            		}
            	});
            }
            buttonGpsEnabled.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {                	
                	buttonGpsEnabled.startAnimation(animationButtons);
                	if (aplicacion.vibraBoton)
                		SoundPlayer.vibra2();

	            	// Tracking cannot be turned off while logging, because the log depends on it.
	            	// The accuracy display is cleared only on this path.
	            	if (tracking) { // desactivar               		
	            		if(! logging) {
	            			Toast.makeText(getApplicationContext(),
	            					R.string.gps_destracking, Toast.LENGTH_SHORT).show();
	            			desactivaTracking();
	            			// only if there's no logging will delete the GPS accuracy tail or not
	            			if(aplicacion.precision)
	            				dibujaPrecision(false);
	            		} else {
	            			Toast.makeText(getApplicationContext(),
	            					R.string.error_gps_is_logging, Toast.LENGTH_SHORT).show();  
	            		}
	            	} else {
	            		// activaTracking returns false when the GPS could not be enabled. In that
	            		// case only the error toast is shown.
	            		if(activaTracking(false)){
	            			if(aplicacion.precision)
	            				dibujaPrecision(true);
	            			Toast.makeText(getApplicationContext(),
	            					R.string.gps_tracking, Toast.LENGTH_SHORT).show();
	            			
	            		} else
	            			Toast.makeText(getApplicationContext(),
	            					R.string.error_gps_no_enabled, Toast.LENGTH_SHORT).show();

	            	}
                }
            });

        }

        Button buttonMarker = (Button) findViewById(R.id.waypoint_button);
        if(buttonMarker != null){
        	buttonMarker.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v){                
        			buttonMarker.startAnimation(animationButtons);
        			if (aplicacion.vibraBoton)
        				SoundPlayer.vibra2();
        			// Altitude is kept only when the map centre equals the GPS fix exactly,
        			// compared as doubles. Otherwise the waypoint gets altitude 0.
        			double alt=0;
        			// if we're on gps position, add altitude
        			if (coordActualesGPS != null &&
        					coordActualesGPS.getLatitude() == coordCentroMapa.getLatitude() &&
        					coordCentroMapa.getLongitude() == coordActualesGPS.getLongitude()
        					)
        				alt=coordActualesGPS.getAltitude();

        			// auto create WPT
        			if (aplicacion.autoWpt){
        				// Waypoints are added only if checkeaInicia allows it. The number is
        				// size()+1 so that, for example, a track with 4 waypoints names the new
        				// one from 5.
        				if (trackActual.checkeaInicia()){
        					// The constructor takes longitude before latitude.
        					PuntoInteresMapa poi = new PuntoInteresMapa(
        							trackActual.track, 0, 0, coordCentroMapa .getLongitude(), coordCentroMapa .getLatitude(),
        							alt, new Date(),
        							1,
        							"WPT" + StringUtilities.formatter000.format(trackActual.track.wayPoints.size()+1), "");
        					trackActual.anyadeWpt(poi, false);
        					mosaicViewMapa.invalidate();
        				}
        			} else { // create WPT with description
        				Intent i = new Intent(ActivityMap.this, ActivityWptCreation.class);
        				i.putExtra("track_id", trackActual.track.id);
        				i.putExtra("lat", coordCentroMapa.getLatitude());
        				i.putExtra("lon", coordCentroMapa.getLongitude());														i.putExtra("alt", alt);
        				// The result comes back under request code 4554.
        				startActivityForResult(i, 4554);
        			}

        		}
        	});
        	buttonMarker.setOnLongClickListener(new View.OnLongClickListener() {
        		public boolean onLongClick(View v){
        			// add waypoint with photo
        			if (trackActual.checkeaInicia()){
        				double alt=0;
        				if (coordActualesGPS != null &&
        						coordActualesGPS.getLatitude() == coordCentroMapa.getLatitude() &&
        						coordCentroMapa.getLongitude() == coordActualesGPS.getLongitude()
        						)
        					alt=coordActualesGPS.getAltitude();
        				PuntoInteresMapa poi = new PuntoInteresMapa(
        						trackActual.track, 0, 0, coordCentroMapa .getLongitude(), coordCentroMapa .getLatitude(),
        						alt, new Date(),
        						3,
        						"WPT" + StringUtilities.formatter000.format(trackActual.track.wayPoints.size()+1), "");
        				// The waypoint is stored before the photo is taken, so it remains even if
        				// the capture is cancelled. Its name is reused as the image title.
        				trackActual.anyadeWpt(poi, false);

        				if(aplicacion.versionAndroid>=5){
        					String fileName = poi.nombre+".jpg";
        					ContentValues values = new ContentValues();
        					values.put(MediaStore.Images.Media.TITLE, fileName);
        					values.put(MediaStore.Images.Media.DESCRIPTION,"Image capture by camera");

        					// The image entry is tried on external storage, then internal. If both
        					// fail, the user picks an existing image instead. All three paths use
        					// request code 99999, so one result handler covers them.
        					try {
        						// photoUri is kept in a field because the camera writes to
        						// EXTRA_OUTPUT, and the result handler must know where that is.
        						photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        					} catch (Exception e) {
        						try {
        							photoUri = getContentResolver().insert(MediaStore.Images.Media.INTERNAL_CONTENT_URI, values);
        						} catch(Exception e2){
        							Intent in = new Intent(Intent.ACTION_GET_CONTENT);
        							in.setType("image/*");
        							startActivityForResult(in, 99999);
        							return true;
        						}
        					}

        					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        					intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        					intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        					try {
        						startActivityForResult(intent, 99999);
        					} catch (Exception e2){
        						Intent in = new Intent(Intent.ACTION_GET_CONTENT);
        						in.setType("image/*");
        						startActivityForResult(in, 99999);
        					}
        				} else {
        					Intent in = new Intent(Intent.ACTION_GET_CONTENT);
        					in.setType("image/*");
        					startActivityForResult(in, 99999);

        				}
        			}
        			return true;
        		}
        	});
        }


        buttonTrack = (Button) findViewById(R.id.enable_tracklog_button);
        if(buttonTrack != null){
        	buttonTrack.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v){ 
        			buttonTrack.startAnimation(animationButtons);
        			if (aplicacion.vibraBoton)
        				SoundPlayer.vibra2();
        			// Logging cannot be toggled while the route creator view is on screen.
        			if (findViewById(R.id.route_creator)!= null) 
        				return;

        			if(logging) { //desactivamos
        				// Live tracking is stopped before logging is turned off.
        				if(liveTracking){
        					trackActual.stopLiveTracking(true);
        					liveTracking=false;
        					Toast.makeText(getApplicationContext(), R.string.stop_livetracking,Toast.LENGTH_LONG).show();
        				}
        				// Tracking is switched off as well only if it was not already on when
        				// logging started.
        				desactivaLogging(!trackingAlInicioLogging);
        				if(aplicacion.precision && !tracking)
        					dibujaPrecision(false);
        				
						// A result above -1 selects the first message and anything else selects
						// the second.
						if(trackActual.track.updateTrackLogCompletoDB()>-1) Toast.makeText(getApplicationContext(), R.string.error_log_create,Toast.LENGTH_SHORT).show();
						else Toast.makeText(getApplicationContext(), R.string.error_no_log_create,Toast.LENGTH_SHORT).show();
						// The heart log is saved before the logger is dropped. The dashboard is
						// then rebuilt with the now-null logger so it no longer refers to the
						// disconnected one.
						if(pulsometroActivo){
							pulsometroActivo=false;
							heartLogger.disconnect();
							heartLogger.getHeartBeatLog().updateDB();
							heartLogger=null;
							dashboardManager = new DashboardManager(ActivityMap.this, trackActual, rutaActual, heartLogger);
							placeDashboard();
						}
        				resetStatusBar();

        			} else {
        				//activamos
        				if(aplicacion.precision)
        					dibujaPrecision(true);
        				// When a started track already holds segments or waypoints, dialog 1 lets
        				// the user decide. Otherwise logging starts with 0.
        				if(trackActual.isTrackStarted()){
        					if(trackActual.track.segmentos.size()>0 || trackActual.track.wayPoints.size()>0){
        						showDialog(1);
        					} else activaLogging(0);
        				} else activaLogging(0);
        			}
        		}

        		
        	});

           if(aplicacion.versionAndroid>=5){
        	buttonTrack.setOnLongClickListener(new View.OnLongClickListener(){
        		public boolean onLongClick(View view){
        			// When not logging, the heart-rate strap is connected first if one is
        			// configured. Bluetooth return codes match those of the GPS button, with
        			// request code 77611677 for enabling.
        			if(!logging){// si logging ignoramos
        				if(aplicacion.heartRateMac.length()==17){
        					int res=BluetoothService.isBTEnabled();
        					switch(res){
        					case 0:
        						activaHeartRate();
        						Toast.makeText(getApplicationContext(), R.string.title_connecting, Toast.LENGTH_SHORT).show();
        						break;
        					case 1:
        						Toast.makeText(getApplicationContext(), R.string.not_adapter, Toast.LENGTH_SHORT).show();
        						break;
        					case 2:
        						Intent enableIntent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
        						startActivityForResult(enableIntent, 77611677);
        						Toast.makeText(getApplicationContext(), R.string.not_connected, Toast.LENGTH_SHORT).show();
        						break;
        					}
        				} else {
        					Toast.makeText(getApplicationContext(), R.string.hr_not_cong, Toast.LENGTH_LONG).show();
        				}

        			} // fin si no logging

        			// Always followed by a normal click, so a long press starts logging when off
        			// and stops it when on.
        			buttonTrack.performClick();
        			return true;
        		} // end onlongclick
        	}); 
           } // end if version
        } // end if buttontrackNOTNULL

        final Button buttonChart = (Button) findViewById(R.id.button_chart);
        if (buttonChart != null) {
        	buttonChart.setOnClickListener(new View.OnClickListener() {                	
        		public void onClick(View v) {                	
        			buttonChart.startAnimation(animationButtons);
        			if (aplicacion.vibraBoton)
        				SoundPlayer.vibra2();
        			// Without a route track, the stats of the main track open directly. Otherwise
        			// dialog 5559 is shown.
        			if(rutaActual.getTrack()==null){
        				Intent i = new Intent(aplicacion, ActivityStats.class);
        				i.putExtra("mainTrack", true);
        				startActivity(i);

        			} else {
        				showDialog(5559);
        			}                  	
        		}
        	});
        }

        Button zoomEq = (Button) findViewById(R.id.zoom_eq_button);
        if (zoomEq != null) {
        	zoomEq.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) {                 	
        			zoomEq.startAnimation(animationButtons);
        			if (aplicacion.vibraBoton)
        				SoundPlayer.vibra2();
        			resetZoom();                
        		}
        	});
        }

        Button botonVerWpts = (Button) findViewById(R.id.waypoint_view_button);
        if(botonVerWpts != null){
        	botonVerWpts.setOnClickListener(new View.OnClickListener(){
        		public void onClick(View v){   
        			botonVerWpts.startAnimation(animationButtons);
        			if (aplicacion.vibraBoton)
        				SoundPlayer.vibra2();
    				muestraWpts();       			
        		}
        	});
        }
        
        Button buttonSave = (Button) findViewById(R.id.save_button);
        if (buttonSave != null) {
        	buttonSave.setOnClickListener(new View.OnClickListener(){
           		public void onClick(View v){
           			buttonSave.startAnimation(animationButtons);
           			if (aplicacion.vibraBoton)
           				SoundPlayer.vibra2();
           			showDialog(1122);
           		}
           	});
        }

        Button buttonMapa = (Button) findViewById(R.id.button_mapas);
        if (buttonMapa != null) {
        	buttonMapa.setOnClickListener(new View.OnClickListener(){
           		public void onClick(View v){
           			buttonMapa.startAnimation(animationButtons);
           			if (aplicacion.vibraBoton)
           				SoundPlayer.vibra2();
           			nuevoMapa();
           		}
           	});
        }
        
        Button buttonHerra = (Button) findViewById(R.id.button_herra);
        if (buttonHerra != null) {
        	buttonHerra.setOnClickListener(new View.OnClickListener(){
           		public void onClick(View v){
           			buttonHerra.startAnimation(animationButtons);
           			if (aplicacion.vibraBoton)
           				SoundPlayer.vibra2();
           			openPreferences();
           		}
           	});
        }      
        
        // Runs last because the side bars must already be purged before they are adjusted.
        ajustaBotonerasLaterales();
	}

}
