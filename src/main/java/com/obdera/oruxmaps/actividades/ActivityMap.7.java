package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Handler;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.mapas.MapaRaiz;
import com.obdera.oruxmaps.mapas.MapasManager;
import com.obdera.oruxmaps.mapas.PuntoInteresMapa;
import com.obdera.oruxmaps.mapas.RutaTracker;
import com.obdera.oruxmaps.mapas.TrackLogger;
import com.obdera.oruxmaps.misviews.MosaicView;
import com.obdera.oruxmaps.misviews.ViewConstructor;
import com.obdera.oruxmaps.misviews.interfaces.Observable;
import com.obdera.oruxmaps.utilidades.StringUtilities;
import com.obdera.oruxmaps.utilidades.WrapMotionEvent;
import java.util.ArrayList;

public class ActivityMap extends Activity implements GestureDetector.OnGestureListener, Observable {

	private MapaRaiz mapaActual;
	private int indiceCapaMapaActual;

	private MosaicView mosaicViewMapa;

	private int anchoPantalla, altoPantalla;
	private float dips;
	private int xReal, yReal;
	private int azimut;
	/**
	 * Index 8 is the 1x scale, so zoomActual 8 means no digital scaling; indices below shrink and
	 * above enlarge the tiles. maxZoom must stay the last index.
	 */
	private float[] zooms = { 0.01f, 0.02f, 0.05f, 0.1f, 0.2f, 0.4f, 0.6f,
			0.8f, 1f, 1.2f, 1.5f, 2f, 3f, 4f, 10 };
	private int maxZoom = 14;
	private int zoomActual = 8;
	private int derivaPlano;

	private FrameLayout lnrLoUp, lnrLoLeft, lnrLoRight;
	private LinearLayout lnrLoDashboard, lnrLoDashUp;
	private FrameLayout lnrLoDown;

	private GestureDetector gestureScanner = new GestureDetector(this);

	private Handler handler;

	private boolean quietoparao, tracking;
	private boolean logging;
	private boolean destroyed;

	private RutaTracker rutaActual;

	private TrackLogger trackActual;

	private AppStatus aplicacion;

	private Location coordCentroMapa;
	private Location coordActualesGPS;

	private Dialog progressDialog;

	private boolean rotarMapaConBrujula;
	private boolean rotarMapaDireccionArriba;
	private boolean calibrationMode;
	private double shiftLat, shiftLon;

	private View.OnClickListener ldelete;
	private View.OnClickListener ledit;
	private View.OnClickListener lirA;
	private View.OnClickListener lgeocache;

	/**
	 * Jumps several layers at once, clamped to the top layer; e.g. 5 layers, index 3, niveles 4
	 * gives index 4.
	 */
	private void hacerZoomUp(int niveles) {
		if (quietoparao)
			return;
		if (indiceCapaMapaActual < (mapaActual.capasMapa.length-1)) {
			cargaMapa(mapaActual,
					(indiceCapaMapaActual+niveles < mapaActual.capasMapa.length ? indiceCapaMapaActual+niveles : mapaActual.capasMapa.length-1),
					coordCentroMapa, null);
		}
	}
	/**
	 * Digital steps are spent first while zoomActual minus preZoom is off 8; only then does the
	 * next layer load, and only if it covers the map centre.
	 */
	private void hacerZoomUp() {
		if (mapaActual == null || quietoparao) return;
		else if (zoomActual-aplicacion.preZoom != 8
				&& zoomActual < maxZoom) {
			hacerZoomUpDigital(1);
		} else if (indiceCapaMapaActual < (mapaActual.capasMapa.length-1) 
				&& mapaActual.capasMapa[indiceCapaMapaActual+1].dentroMapa(coordCentroMapa.getLatitude(), coordCentroMapa.getLongitude())) {
			cargaMapa(mapaActual, indiceCapaMapaActual + 1,
					coordCentroMapa, null);
		} else {
			// At the top layer of an offline layered map with autoload on, another map here may
			// take over; with none, fall back to digital zoom.
			if (!mapaActual.online && mapaActual.tieneCapas && aplicacion.zoomAutoload) {
				if (indiceCapaMapaActual == (mapaActual.capasMapa.length-1)) { 
					ArrayList<MapaRaiz> mmc = MapasManager.mapaAquiCapasNoActualDown(coordCentroMapa.getLongitude(), coordCentroMapa.getLatitude(), mapaActual);
					if (mmc.size() > 0) { 
						cargaMapaDistintoActual(mmc);
						return;
					}					
				} 
			} 
			hacerZoomUpDigital(1);
		}
	}
	/**
	 * Mirror of hacerZoomUp(int), clamped at layer 0.
	 */
	private void hacerZoomDown(int niveles) {
		if (quietoparao)
			return;
		if (indiceCapaMapaActual > 0) {
			cargaMapa(mapaActual, 
					(indiceCapaMapaActual-niveles >= 0 ? indiceCapaMapaActual-niveles : 0),
					coordCentroMapa, null);
		}
	}
	private void hacerZoomDown() {
		if (mapaActual == null || quietoparao) return;
		else if (zoomActual-aplicacion.preZoom!= 8
				&& zoomActual > 0) {
			hacerZoomDownDigital(1);
		} else if (indiceCapaMapaActual > 0) {
			cargaMapa(mapaActual, indiceCapaMapaActual-1, coordCentroMapa, null);
		} else {
			if (!mapaActual.online && mapaActual.tieneCapas && aplicacion.zoomAutoload) {
				if (indiceCapaMapaActual == 0) { 
					ArrayList<MapaRaiz> mmc = MapasManager.mapaAquiCapasNoActualUp(coordCentroMapa.getLongitude(), coordCentroMapa.getLatitude(), mapaActual);
					if (mmc.size() > 0) { 
						cargaMapaDistintoActual(mmc);
						return;
					}					
				} 
			} 
			hacerZoomDownDigital(1);

		}
	}
	/**
	 * Back to 1x digital scale.
	 */
	private void resetZoom() {
		zoomActual = 8;
		setZoomDigital(zooms[zoomActual]);
	}
	private void hacerZoom(int nivel) {
		zoomActual = nivel;
		setZoomDigital(zooms[zoomActual]);
	}
	public boolean onDown(MotionEvent e) {
		return false;
	}
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}
	public void onLongPress(MotionEvent e) {
		if (aplicacion.versionAndroid < 5) hacerZoomDown();
	}
	/**
	 * e1 and e2 are never read, so key and double-tap handlers pass null.
	 */
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {
		if (rotarMapaDireccionArriba) {
			// 0.017453293 converts degrees to radians; the drag vector is rotated by the map
			// rotation so panning follows the finger on a rotated map.
			double cosA = Math.cos((derivaPlano + (coordActualesGPS!=null ? coordActualesGPS.getBearing() : 0)) * 0.017453293);
			double senA = Math.sin((derivaPlano + (coordActualesGPS!=null ? coordActualesGPS.getBearing() : 0)) * 0.017453293);
			double xx = distanceX*cosA - distanceY*senA;
			double yy = distanceX*senA + distanceY*cosA;
			distanceX = (float) xx;
			distanceY = (float) yy;
		} else if (rotarMapaConBrujula && azimut != 0) {
			double cosA = Math.cos((derivaPlano + azimut) * 0.017453293);
			double senA = Math.sin((derivaPlano + azimut) * 0.017453293);
			double xx = distanceX*cosA - distanceY*senA;
			double yy = distanceX*senA + distanceY*cosA;
			distanceX = (float) xx;
			distanceY = (float) yy;
		}
		desactivaScrolling(false);
		// Screen pixels become map pixels by dividing by the digital scale; at 2x a 10 px drag
		// moves 5 map px.
		irXY(xReal + (int) (distanceX / zooms[zoomActual]), yReal + (int) (distanceY / zooms[zoomActual]));
		actualizaDashboard(2);
		return true;
	}
	public void onShowPress(MotionEvent e) {
	}

	private Runnable runVisibiliza;

	private void postHideLayout(final View v) {
		if (v!=null) handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// The runnable fires 10 s later and may outlive the activity.
				if (!destroyed) v.setVisibility(View.GONE);
			}
		}, 10000);
	}

	/**
	 * tocado bits: 1 top, 2 bottom and dashboard, 4 left, 8 right; 15 shows all. autohideUp times
	 * out the edge panels, autohide only the dashboard.
	 */
	private void visibiliza() {
		if (tocado != -1) {
			if ((tocado & 1) != 0) {
				lnrLoUp.setVisibility(View.VISIBLE);
				if (aplicacion.autohideUp) 
					postHideLayout(lnrLoUp);
			} if ((tocado & 4) != 0) {
				lnrLoLeft.setVisibility(View.VISIBLE);
				if (aplicacion.autohideUp) 
					postHideLayout(lnrLoLeft);
			} if ((tocado & 8) != 0) {
				lnrLoRight.setVisibility(View.VISIBLE);
				if (aplicacion.autohideUp) 
					postHideLayout(lnrLoRight);
			} if ((tocado & 2) != 0) {
				lnrLoDashboard.setVisibility(View.VISIBLE);
				lnrLoDown.setVisibility(View.VISIBLE);
				if (aplicacion.autohideUp)  
					postHideLayout(lnrLoDown);
				if (aplicacion.autohide) 
					postHideLayout(lnrLoDashboard);
			} 
		} 
		// -1 makes a pending delayed call do nothing.
		tocado = -1;
	}
	private int tocado;
	private long ultimaTecla;
	private long lastTimeBack;	
	private long waitingNoMoveTime;
	public boolean onSingleTapUp(MotionEvent e) {
		int y = (int)e.getRawY();
		int x = (int)e.getRawX();
		long tempT = System.currentTimeMillis();
		// A second tap within 300 ms is a double tap; clearing tocado cancels the panel shown by
		// the first tap, whose runVisibiliza is still pending.
		if (tempT - ultimaTecla < 300) {
			// double tap
			ultimaTecla = 0;
			tocado = -1;
			int xx = x - anchoPantalla /2;
			int yy = y - altoPantalla /2;
			// Recentre on the tapped point only if it is more than 40 px from the centre, then
			// zoom in.
			if (Math.abs(xx)> 40 || Math.abs(yy) > 40) onScroll(null, null, xx, yy);
			hacerZoomUp();
			return true;
		} else {
			ultimaTecla = tempT;
			// Edge zones, scaled by dips; a tap there reveals the hidden panel instead of picking
			// a waypoint.
			if (y <= (60+lnrLoDashUp.getHeight()+20)*dips) {				
				if ( !lnrLoUp.isShown()) {
					tocado = 1;
					handler.postDelayed(runVisibiliza, 300);
					return true;
				}
			} else if (y>altoPantalla-80*dips) {
				if ( !lnrLoDashboard.isShown() || !lnrLoDown.isShown()) {
					tocado = 2;
					handler.postDelayed(runVisibiliza, 300);
					return true;
				}
			} else if (x<80*dips && y>80*dips && y<altoPantalla-80*dips) {
				if ( !lnrLoLeft.isShown()) {
					tocado = 4;
					handler.postDelayed(runVisibiliza, 300);
					return true;
				}
			} else if (x>anchoPantalla-80*dips && y>80*dips && y<altoPantalla-80*dips) {
				if ( !lnrLoRight.isShown()) {
					tocado = 8;
					handler.postDelayed(runVisibiliza, 300);
					return true;
				}
			}
			// Screen to map coordinates: xReal/yReal is the map point at the screen centre. Track
			// waypoints win over route waypoints.
			PuntoInteresMapa poi = trackActual.tap(xReal+x-anchoPantalla/2,yReal+y-altoPantalla/2);
			boolean trackpoi = true;
			if (poi == null) {
				poi = rutaActual.tap(xReal+x-anchoPantalla/2,yReal+y-altoPantalla/2);
				trackpoi = false;
			}
			if (poi != null) {
				ScrollView sc = (ScrollView) getLayoutInflater().inflate(R.layout.lista_wpt, null);
				LinearLayout ll = (LinearLayout) sc.findViewById(R.id.LinearLayout_lista_wpt_track);
				TextView nombre = (TextView) sc.findViewById(R.id.LinearLayout_lista_nombre);
				nombre.setVisibility(View.GONE);
				ViewConstructor vc = new ViewConstructor(this,
						getLayoutInflater());
				View llo;
				float[] d = new float[1];
				Location.distanceBetween(poi.lat, poi.lon, coordCentroMapa.getLatitude(), 
						coordCentroMapa.getLongitude(), d);

				if (trackpoi)
					llo= vc.dameViewWpt(poi, 1, StringUtilities.df2.format( d[0]
							* aplicacion.coefUnitsDist)
							+ aplicacion.unitsDist, lirA, ldelete, ledit);
				else
					llo= vc.dameViewWpt(poi, 2, StringUtilities.df2.format( d[0]
							* aplicacion.coefUnitsDist)
							+ aplicacion.unitsDist, lirA, lgeocache, null);

				ll.addView(llo);
				progressDialog = new AlertDialog.Builder(this).setTitle(R.string.editar_wpts)
						.setIcon(R.drawable.logoorux48)
						.setView(sc)
						.setOnCancelListener(new DialogInterface.OnCancelListener() {

							public void onCancel(DialogInterface dialog) {
								progressDialog = null;
							}
						}).create();
				progressDialog.show();
				return true;
			}

		}
		return false;
		
	}

	public boolean onTouchEvent(MotionEvent rawEvent) {
		// For 300 ms after a pinch ends, touches are swallowed so the lifting finger does not
		// register as a drag or tap.
		if (System.currentTimeMillis() - waitingNoMoveTime < 300) return true;
		
		WrapMotionEvent event = WrapMotionEvent.wrap(rawEvent);
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mode = MODE_DRAG;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			if (mode == MODE_ZOOM) 
			{
				calculaZoom(oldDist, newDist);
				waitingNoMoveTime = System.currentTimeMillis();
			}
			mode = MODE_NONE;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = spacing(event);
			// Below 2 px the fingers are taken as one point; this also keeps the scale ratio from
			// dividing by near zero.
			if (oldDist > 2f) {
                mode = MODE_ZOOM;
                gestureScanner.onTouchEvent(rawEvent);
        	}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == MODE_ZOOM) {
				newDist = spacing(event);
				if (newDist > 2f) {
					// Live preview only; the discrete level is chosen in calculaZoom when a finger
					// lifts.
					float scale = (newDist / oldDist);
					setZoomDigital(zooms[zoomActual] + (scale - 1)
							* zooms[zoomActual]);
				}
			} 
		}
		return (mode==MODE_ZOOM) ? true : gestureScanner.onTouchEvent(rawEvent);
	}
	
	private void calculaZoom(float oldVal, float newVal) {
		if (newVal > oldVal) {
			// Steps are floor(log2(ratio)) + 1; a ratio of 3 gives 1 + 1 = 2.
			int l =  (int)(Math.log(newVal / oldVal) / Math.log(2)) + 1;
			// Steps past index 8 go to map layers when a higher layer exists; e.g. zoomActual 7, l
			// 3 loads 2 layers up.
			if (zoomActual + l >8 && indiceCapaMapaActual < (mapaActual.capasMapa.length-1))  
				hacerZoomUp(l-(8-zoomActual));
			else if (zoomActual == 8 && indiceCapaMapaActual == (mapaActual.capasMapa.length-1))  
				hacerZoomUp();
			else 
				if (zoomActual < maxZoom) hacerZoomUpDigital(l);
				else hacerZoomUpDigital(0);
		} else if (newVal < oldVal) {
			int l = (int) (Math.log(oldVal / newVal) / Math.log(2)) + 1;
			if (zoomActual - l < 8 && indiceCapaMapaActual > 0)  
				hacerZoomDown(l-(zoomActual-8));
			else if (zoomActual == 8 && indiceCapaMapaActual == 0)  
				hacerZoomDown();
			else 
				if (zoomActual > 0) hacerZoomDownDigital(l);
				else hacerZoomDownDigital(0);
		}
	}
    // determine the space between the first two fingers
    private float spacing( WrapMotionEvent event) {
       // Needs at least two pointers.
       float x = event.getX(0) - event.getX(1);
       float y = event.getY(0) - event.getY(1);
       return FloatMath.sqrt(x * x + y * y);
    }

	// We can be in one of these 3 states
    private static final int MODE_NONE = 0;
    private static final int MODE_DRAG = 1;
    private static final int MODE_ZOOM = 2;

	private float oldDist, newDist;
    private int mode;
	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		if (aplicacion.trackBallActivado && event.getAction() == MotionEvent.ACTION_MOVE) {
			// Trackball deltas are small fractions, so they are scaled by 100 into map pixels.
			float x = event.getRawX()*100;
			float y = event.getRawY()*100;
			double xx = x;
			double yy = y;
			// With compass rotation on, trackball panning is ignored.
			if (!rotarMapaConBrujula) {
				if (rotarMapaDireccionArriba)
				{
					double cosA = Math.cos((derivaPlano + (coordActualesGPS!=null ? coordActualesGPS.getBearing() : 0)) * 0.017453293);
					double senA = Math.sin((derivaPlano + (coordActualesGPS!=null ? coordActualesGPS.getBearing() : 0)) * 0.017453293);
					xx = x*cosA - y*senA;
					yy = x*senA + y*cosA;
				}
				desactivaScrolling(false);
				irXY(xReal + (int) (xx), yReal + (int) (yy));
				actualizaDashboard(2);
			}
		} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
			centroPulsado();
		}
		return true;
	}
	private void centroPulsado() {
		// The top panel's visibility decides whether to hide all edge panels or show all four.
		if ( lnrLoUp.isShown()) {
			lnrLoUp.setVisibility(View.GONE);
			lnrLoDown.setVisibility(View.GONE);
			lnrLoLeft.setVisibility(View.GONE);
			lnrLoRight.setVisibility(View.GONE);
		} else {
			tocado = 15;
			visibiliza();
		}
	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Volume keys are handled in onKeyDown; consuming the release as well keeps the system
		// volume unchanged.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) return true;
		else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) return true;
		return super.onKeyUp(keyCode, event);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Menu in calibration mode accepts the shift; back discards it by zeroing it and jumping
		// to the previous shift values.
		if (keyCode == KeyEvent.KEYCODE_MENU && calibrationMode) { 
			//modo calibracion	
			setShifts();
			calibrationMode = false;
			actualizaDashboard(2);
			Toast.makeText(getApplicationContext(), R.string.map_calibrated, Toast.LENGTH_LONG).show();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK && calibrationMode) {
			double templat = shiftLat;
			double templon = shiftLon;
			shiftLat = 0;
			shiftLon = 0;
			irLatLon(templat, templon);
			calibrationMode = false;
			actualizaDashboard(2);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK	&& ( logging)) {
			Toast.makeText(getApplicationContext(), R.string.disable_logging, Toast.LENGTH_LONG).show();
			return true; 			
		} else if (keyCode == KeyEvent.KEYCODE_BACK && !logging) {
			// A second back within 4 s saves the map and position, then leaves; the first only
			// warns.
			if (System.currentTimeMillis() - lastTimeBack < 4000) {
					mosaicViewMapa.reciclaBitmaps();
					aplicacion.saveLastMapa(mapaActual, coordCentroMapa, indiceCapaMapaActual);
					mapaActual.saveLastPosition(coordCentroMapa, indiceCapaMapaActual);
					if (tracking) desactivaTracking(); 
					backMainScreen(0);
			} else {
				lastTimeBack =System.currentTimeMillis();
				Toast.makeText(getApplicationContext(), getString(R.string.pulse_again), Toast.LENGTH_SHORT).show();
				return true;
			}
		} else {
			if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
				centroPulsado();
				return true;
			}
			else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
				// D-pad pans 10 screen px, passed through the same rotation as a drag.
				onScroll(null, null, 0, 10);
				return true;
			}
			else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
				onScroll(null, null, -10, 0);
				return true;
			}
			else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				onScroll(null, null, 10, 0);
				return true;
			}
			else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
				onScroll(null, null, 0, -10);
				return true;
			}
			else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				// volKeys decides whether volume keys may change map layers or only digital scale.
				if (aplicacion.volKeys) hacerZoomDown();
				else hacerZoomDownDigital(1);
				return true;
			}
			else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				if (aplicacion.volKeys) hacerZoomUp();
				else hacerZoomUpDigital(1);
				return true;
			}
		}
		return false;
	}

}
