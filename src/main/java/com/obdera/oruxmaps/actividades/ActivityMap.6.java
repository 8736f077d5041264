package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Handler;
import android.os.PowerManager;
import android.view.GestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.mapas.GpsManager;
import com.obdera.oruxmaps.mapas.MapaRaiz;
import com.obdera.oruxmaps.mapas.MapasManager;
import com.obdera.oruxmaps.mapas.PuntoInteresMapa;
import com.obdera.oruxmaps.mapas.PuntoTrack;
import com.obdera.oruxmaps.mapas.RutaTracker;
import com.obdera.oruxmaps.mapas.TrackLogger;
import com.obdera.oruxmaps.mapas.interfaces.CallMeLocation;
import com.obdera.oruxmaps.misviews.LineToPositionView;
import com.obdera.oruxmaps.misviews.MosaicView;
import com.obdera.oruxmaps.misviews.PrecisionView;
import com.obdera.oruxmaps.misviews.RotatingView;
import com.obdera.oruxmaps.misviews.RotatingViewView;
import com.obdera.oruxmaps.misviews.ViewCursor;
import com.obdera.oruxmaps.misviews.interfaces.Observable;
import com.obdera.oruxmaps.utilidades.StringUtilities;

public class ActivityMap extends Activity implements GestureDetector.OnGestureListener, Observable {
	// entorno app
	private AppStatus aplicacion;

	// vistas varias de la aplicacion
	private MosaicView mosaicViewMapa;
	private TextView textViewDistancia;
	private TextView textViewScale;
	private View[] statusBar;
	private ViewCursor centroView;
	private RotatingView brujulaView;
	private RotatingViewView brujulaView2;
	private LineToPositionView lineToPositionView;
	private LineToPositionView lineToNextWpt;
	private PrecisionView precisionView;

	// mapa actual
	private MapaRaiz mapaActual;
	private int indiceCapaMapaActual;

	// punto central del mapa
	private float[] zooms = {0.01F, 0.02F, 0.05F, 0.1F, 0.2F, 0.4F, 0.6F, 0.8F, 1.0F, 1.2F, 1.5F, 2.0F, 3.0F, 4.0F,
			10.0F};
	private int maxZoom = 14;
	/**
	 * Index 8 is a factor of 1.0.
	 */
	private int zoomActual = 8;
	private double metrosPixel;
	private double metrosEscala;
	private Location coordCentroMapa;
	private int xReal; // posicion absoluta del centro del mapa
	private int yReal;
	private double shiftLon;
	private double shiftLat;

	// soporte basico de trackeo
	private TrackLogger trackActual; 	// track actual
	private Location coordActualesGPS;
	private Location coodUltimoPuntoTracking; // coodenadas de la ultima posicion de un punto de tracking
	private long ultimoMovimiento;  // instante del ultimo movimiento del mapa

	// navegacion / ruta
	private RutaTracker rutaActual; // ruta activa
	/**
	 * -1 means no waypoint was requested.
	 */
	private int wptIr;

	private PowerManager.WakeLock lockPantallaSiempreON;

	// variables auxilares que facilitan la refrescos de vistas de estado
	private int derivaPlano; 
	/**
	 * This buffer is reused for each precision update.
	 */
	private int[] xyGps = new int[2];
	private int anguloRotacionPantalla;

	// manejadores
	private Handler handler;
	private boolean paused;

	// runnables
	private Runnable runGPSScroll;

	// callback a gps y compass manager
	private CallMeLocation callMeNewLocation;
	private SensorEventListener orientationListener;

	// variables de control de estado
	private boolean gpsScrolling = true; // el gps mueve la pantalla
	private boolean gpsExterno;		// es un gps externo
	private boolean geocaching;		// esta activo el geocaching
	private boolean routing; 		// hay una ruta activa
	private boolean wptNavigation; // se dirige a un waypoint
	private boolean tracking;
	private boolean logging; //	hay un trackeo o log activo
	private boolean muestraDistanciaPuntoVerde; // muestra el texto con la distancia desde el ultimo punto verde activo
	private boolean muestraBrujula; // muestra la brujula en la barra superior
	private boolean muestraRuta; // muestra el track o ruta activa
	private boolean rotarMapaConBrujula;
	private boolean rotarMapaDireccionArriba;
	private boolean rotarCursor;
	private boolean pulsometroActivo;
	private boolean viewCursor; // hace visible la brujula view
	private boolean liveTracking;
	private boolean alarmaRuta;
	private boolean alarmaWpt;
	private boolean quietoparao; // mapa bloqueado
	private int modoGps;
	private int modoMapa;
	private int modoCursor;

	private int azimut;
	private boolean calculadaDeclinacion;
	private float declinacion;

	private void iniciaStatusBar() {
		// The order here fixes the indexes that resetStatusBar relies on.
		View[] temp = {
				(ImageView) findViewById(R.id.Iv_01), // 0 tracking
				(ImageView) findViewById(R.id.Iv_02), // 1 log
				(ImageView) findViewById(R.id.Iv_06), // 2 live
				(ImageView) findViewById(R.id.Iv_04), // 3 pulsometro
				(ImageView) findViewById(R.id.Iv_05), // 4 wpt
				(ImageView) findViewById(R.id.Iv_08), // 5 ruta
				(ImageView) findViewById(R.id.Iv_07), // 6 cache
				(ImageView) findViewById(R.id.Iv_03), // 7 alarmas
				(ImageView) findViewById(R.id.Vc_Bearing), // 8 compass
				(ImageView) findViewById(R.id.Iv_09), // 9 modo gps 2
				(ImageView) findViewById(R.id.Iv_10) // 10 modo gps 1
		};
		statusBar = temp;
	}

	private void resetStatusBar() {
		// The views are looked up on first use.
		if(statusBar==null)
			iniciaStatusBar();
		
		statusBar[0].setVisibility(tracking ? View.VISIBLE : View.GONE);
		statusBar[1].setVisibility(logging ? View.VISIBLE : View.GONE);
		statusBar[2].setVisibility(liveTracking ? View.VISIBLE : View.GONE);
		statusBar[3].setVisibility(pulsometroActivo ? View.VISIBLE : View.GONE);
		statusBar[4].setVisibility(wptNavigation ? View.VISIBLE : View.GONE);
		statusBar[5].setVisibility(routing ? View.VISIBLE : View.GONE);
		statusBar[6].setVisibility(geocaching ? View.VISIBLE : View.GONE);
		statusBar[7].setVisibility((alarmaRuta || alarmaWpt) ? View.VISIBLE : View.GONE);
		statusBar[8].setVisibility(rotarMapaConBrujula || muestraBrujula ?View.VISIBLE : View.GONE);
		statusBar[9].setVisibility(modoGps==2?View.VISIBLE:View.GONE);
		statusBar[10].setVisibility(modoGps==1?View.VISIBLE:View.GONE);
	}

	// control de generacion track
	private boolean activaTracking(boolean external) {
		int res = trackActual.empiezaTracking(
				external, 
				3, 
				callMeNewLocation, 
				0L, 
				0.0F);
		// Only a result of 0 counts as started. Any other value leaves tracking false and changes
		// nothing else.
		if (res==0) {
			gpsExterno = external;
			tracking = true;
			// The guard keeps the wake lock held at most once, so the single release in
			// desactivaTracking frees it.
			if (aplicacion.alwaysOnOnLogging && !lockPantallaSiempreON.isHeld()) 
				lockPantallaSiempreON.acquire();
			resetStatusBar();
			placeDashboard();
			return true;
		} else			
			return tracking = false;
	}

	private void desactivaTracking() {
		tracking = false;
		trackActual.terminaTracking(0);
		// The external GPS is disconnected only if tracking was started with it.
		if (gpsExterno) GpsManager.getGpsManager().disconnect();
		trackActual.borraCallMe(callMeNewLocation);
		lineToPositionView.setPintate(false);
		muestraDistanciaPuntoVerde = false;
		textViewDistancia.setVisibility(View.INVISIBLE);
		if (lockPantallaSiempreON.isHeld()) lockPantallaSiempreON.release();
		coordActualesGPS = null;
		// In heading-up mode the map goes back to derivaPlano alone, dropping the last bearing.
		if (rotarMapaDireccionArriba) {
			mosaicViewMapa.setAngulo(derivaPlano);
			mosaicViewMapa.invalidate();
		}
		centroView.setDireccion(0);
		placeDashboard();	
		resetStatusBar();
	}

	/** Registra el sensor de orientacion; el listener se crea una sola vez */
	private void activaSensorBrujula() {
		SensorManager mSML = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// The listener is created only once so that unregisterListener later gets the same
		// instance that was registered.
		if (orientationListener==null) {
			orientationListener = new SensorEventListener() {

				public void onAccuracyChanged(Sensor sensor, int accuracy) {
					// No implementado
				}

				public void onSensorChanged(SensorEvent event) {
					float sc = event.values[0];
					// Declination is computed once per sensor registration, and only after a GPS
					// fix exists. Until then the last value is used (0 at first).
					// desactivaSensorBrujula clears the flag, so re-registering recomputes it.
					if (!calculadaDeclinacion && ActivityMap.this.coordActualesGPS!=null) {
						calculadaDeclinacion = true;
						GeomagneticField m = new GeomagneticField(
								(float)ActivityMap.this.coordActualesGPS.getLatitude(),
								(float)ActivityMap.this.coordActualesGPS.getLongitude(),
								(float)ActivityMap.this.coordActualesGPS.getAltitude(),
								System.currentTimeMillis());
						declinacion = m.getDeclination();
					}
					// Heading is declination, plus the sensor value, plus the screen rotation,
					// truncated to an int. For example, 1.6 + 88.7 + 0 = 90.3, which becomes 90.
					callBackCompass((int)(declinacion+sc+anguloRotacionPantalla), false);
				}
			};
		}	
		mSML.registerListener(orientationListener, mSML.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_NORMAL);
		placeDashboard();
	}

	private void desactivaSensorBrujula() {
		SensorManager mSML = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		if(mSML!=null && orientationListener!=null) 
			mSML.unregisterListener(orientationListener);
		calculadaDeclinacion = false;
		placeDashboard();
	}

	// deja mapa, cursor y brujula sin rotacion
	private void resetRotacionesCentroMapa() {
		mosaicViewMapa.setAngulo(0);
		mosaicViewMapa.setRotacion(false);
		centroView.setDireccion(0);
		brujulaView2.setDireccion(0);
		mosaicViewMapa.invalidate();
		centroView.invalidate();
		brujulaView2.invalidate();
	}

	private void modoSoloBrujula() {
		muestraBrujula = true;
		activaSensorBrujula();
		callBackCompass(azimut, true);
		resetStatusBar();
		if (aplicacion.viewCursor) {
			viewCursor=true;
			brujulaView2.setVisibility(View.VISIBLE);
		}
	}

	private void desactivaModoSoloBrujula() {
		muestraBrujula = false;
		// The sensor is shared with the rotate-with-compass mode. It is unregistered only when
		// neither mode needs it.
		if (!rotarMapaConBrujula) {
			azimut=0;
			desactivaSensorBrujula();
			resetStatusBar();
			viewCursor=false;
			brujulaView2.setVisibility(View.GONE);
		}
	}

	private void modoRotarMapaConBrujula() {
		rotarMapaConBrujula = true;
		activaSensorBrujula();
		mosaicViewMapa.setRotacion(true);
		resetStatusBar();
		if (aplicacion.viewCursor) {
			viewCursor=true;
			brujulaView2.setVisibility(View.VISIBLE);
		}
		callBackCompass(azimut, true);
	}

	private void desactivaModoRotarMapaConBrujula() {
		rotarMapaConBrujula = false;
		// Same rule as desactivaModoSoloBrujula: the sensor stays on while muestraBrujula is set.
		if (!muestraBrujula) {
			azimut = 0;
			desactivaSensorBrujula();
			viewCursor = false;
			brujulaView2.setVisibility(View.GONE);
		}
		resetStatusBar();
		resetRotacionesCentroMapa();
	}

	private void modoRotarSoloFlecha(int modo) {
		rotarCursor = true;
		if (coordActualesGPS!=null)
			centroView.setDireccion(-derivaPlano - coordActualesGPS.getBearing());
		centroView.setCompassMode(modo);
		centroView.invalidate();
	}

	private void desactivaModoRotarSoloFlecha() {
		rotarCursor = false;
		centroView.setDireccion(0);
	}

	private void modoRotarMapaDireccionArriba() {
		rotarMapaDireccionArriba = true;
		mosaicViewMapa.setRotacion(true);
		mosaicViewMapa.setAngulo(derivaPlano+trackActual.rumbo);
		centroView.setDireccion(0);
		mosaicViewMapa.invalidate();
	}

	private void desactivaModoRotarMapaDireccionArriba() {
		rotarMapaDireccionArriba = false;
		resetRotacionesCentroMapa();
	}

	private void dibujaPrecision(boolean pinta) {
		if (pinta) {
			precisionView.setPintate(true);
			callBackPrecision();
		}
		else {
			// The radius is zeroed before hiding, so a later redraw shows no stale circle.
			precisionView.setPrecision(0, 0, 0);
			precisionView.setPintate(false);
		}
		mosaicViewMapa.invalidate();
	}

	private void activaGeocaching(PuntoInteresMapa mp) {
		rutaActual.setCache(mp);
		// The target and current position are set before tracking starts in mode 3.
		rutaActual.posicionActual(coordCentroMapa, 0);
		rutaActual.startTracking(3, trackActual);
		gestionaRouting(33);
	}

	private void desactivaGeocaching() {
		// Mode 0 stops the target tracking started in activaGeocaching.
		rutaActual.startTracking(0, trackActual);
		gestionaRouting(33);
		mosaicViewMapa.invalidate();
	}

	// Va a una lat/lon nueva, pero cuidaro si el mapa esta bloqueado
	private void irLatLon(double lat, double lon) {
		if (!quietoparao) {
			setXY(lat, lon);
			callBackMovimiento();
		}
	}

	private void setXY(double lat, double lon) {
		// recalcula xReal/yReal con lat/lon
		coordCentroMapa.setLatitude(lat);
		coordCentroMapa.setLongitude(lon);
		int[] coord={0,0};				
		// The shift is added before converting to x/y, and setXY(int,int) subtracts it again, so a
		// round trip returns the same lat/lon.
		mapaActual.capasMapa[indiceCapaMapaActual].traductor.LatLonToXY(lat+shiftLat,lon+shiftLon,coord);
		xReal = coord[0];
		yReal = coord[1];
	}

	private void setXY(int x, int y) {
		// recalcula lat/lon con xReal/yReal
		xReal = x;
		yReal = y;
		double[] coord={0,0};
		mapaActual.capasMapa[indiceCapaMapaActual].traductor.XYToLatLon(x,y,coord);
		coordCentroMapa.setLatitude(coord[0]-shiftLat);
		coordCentroMapa.setLongitude(coord[1]-shiftLon);
	}

	// Va una x/y nueva, pero cuidaro si el mapa esta bloqueado
	private void irXY(int x, int y) {
		// A locked map ignores moves, and x/y cannot be converted without a loaded map.
		if (!quietoparao && mapaActual!=null) {
			setXY(x, y);
			callBackMovimiento();
		}
	}

	private void callBackGPS(Location l) {
		coordActualesGPS = l;
		// La actualizacion de atributos o foco del mapa necesita el gps
		if(rotarMapaDireccionArriba) {
			mosaicViewMapa.setAngulo(derivaPlano+(int)coordActualesGPS.getBearing());
			// The small compass points at the azimut relative to the direction of travel, which is
			// up on screen.
			if (viewCursor && (rotarMapaConBrujula || muestraBrujula))
				brujulaView2.setDireccion(-azimut+coordActualesGPS.getBearing());
		}
		else if (rotarMapaConBrujula) {
			// With the map turned by the compass, the cursor shows the bearing relative to the
			// azimut.
			if (rotarCursor) centroView.setDireccion(azimut-coordActualesGPS.getBearing());
		}
		else if (rotarCursor) 
			centroView.setDireccion(-derivaPlano-coordActualesGPS.getBearing());

		// en pausa no se actualizan precision, posicion ni dashboard
		if (!paused) {
			callBackPrecision();

			if (gpsScrolling) {
				irLatLon(l.getLatitude(),l.getLongitude());
				actualizaDashboard(1);
			}
			setSunset();
		}
	}

	private void callBackPrecision(){
		// Precision is drawn only while tracking with a fix and a loaded map.
		if (mapaActual!=null && aplicacion.precision && coordActualesGPS != null && tracking) {
			mapaActual.capasMapa[indiceCapaMapaActual].traductor.LatLonToXY(
					coordActualesGPS.getLatitude(),
					coordActualesGPS.getLongitude(),
					xyGps
			);
			// Accuracy in metres divided by metres per pixel gives the radius in pixels. For
			// example, 20 m at 2.5 m/px gives 8 px.
			precisionView.setPrecision(coordActualesGPS.getAccuracy()/(float)metrosPixel, xyGps[0], xyGps[1]);
		}
	}

	private void callBackCompass(int azimut, boolean force) {
		// Compass changes under 2 degrees are dropped unless force is set. With a stored 90, a
		// reading of 91 is ignored and 92 is applied. Callers pass force when a mode starts so the
		// views redraw even with the stored value.
		if (force || Math.abs(azimut - this.azimut)>=2) {
			this.azimut = azimut;
			setHeading();
			if (rotarMapaConBrujula) {
				mosaicViewMapa.setAngulo(derivaPlano + azimut);
				if (rotarCursor) centroView.setDireccion(azimut-(coordActualesGPS!=null?coordActualesGPS.getBearing():0));
				mosaicViewMapa.invalidate();
				if (viewCursor) brujulaView2.setDireccion(0);
			}
			else if (rotarMapaDireccionArriba) {
				if (viewCursor)	brujulaView2.setDireccion(-azimut+(coordActualesGPS!=null?coordActualesGPS.getBearing():0));
			}
			else if (viewCursor) 	brujulaView2.setDireccion(-derivaPlano-azimut);

			if (viewCursor) brujulaView2.invalidate();
			if (muestraBrujula || rotarMapaConBrujula) {
				brujulaView.setDireccion(azimut);
				brujulaView.invalidate();
			}

			actualizaDashboard(64);
		}
	}

	private void callBackMovimiento() {
		setCoordenadasObs();
		// Both modes require rutaActual.getCache() to be non-null. The line runs from the map
		// centre to the target.
		if (geocaching || wptNavigation) {
			PuntoInteresMapa p = rutaActual.getCache();
			lineToNextWpt.setLastPosition(p.x, p.y);
			lineToNextWpt.setFirstPosition(xReal, yReal);
		}
		// When GPS does not move the map, the end of the distance line follows the map centre.
		if (!gpsScrolling) lineToPositionView.setLastPosition(xReal, yReal);
		// A map is reloaded only when a different map is the best fit here. Otherwise the current
		// one just scrolls.
		if (!mapaActual.online && aplicacion.autoLoadMapAlways) {
			MapaRaiz mmc = MapasManager.mapaAquiMejor(coordCentroMapa.getLongitude(), coordCentroMapa.getLatitude());
			if (mmc!=null && mmc!=mapaActual)
				cargaMapa(mmc, mmc.capasMapa.length-1, coordCentroMapa, null);
			else mosaicViewMapa.irXY(xReal, yReal);
		} else if (!mapaActual.online && aplicacion.autoLoadMap && 
				(xReal<0 
				|| yReal<0
				|| xReal>mapaActual.capasMapa[indiceCapaMapaActual].anchoPuntosCalibracion
				|| yReal>mapaActual.capasMapa[indiceCapaMapaActual].altoPuntosCalibracion
				)
		) {
			cargaMapaDistintoActual();
		} else
			mosaicViewMapa.irXY(xReal, yReal);
	}

	private void  vetePrimerPuntoRuta() {
		if (rutaActual.getTrack()==null || mapaActual==null) return;
		PuntoTrack mpt = rutaActual.getTrack().primerPunto();
		// Track points keep lat/lon as integers scaled by 1E7, so 405000000 becomes 40.5.
		// Waypoints already hold degrees.
		if (mpt!=null) irLatLon(mpt.lat/1E07,mpt.lon/1E07);
		else {
			PuntoInteresMapa poi = rutaActual.getTrack().primerWpt();
			if (poi!=null) irLatLon(poi.lat, poi.lon);
		}
	}

	private void veteWpt(int wpt) {
		// An index past the end of the waypoint list, or having no map, leaves the position
		// unchanged.
		if (rutaActual.getTrack().wayPoints.size()<= wpt || mapaActual==null) return;
		PuntoInteresMapa poi = rutaActual.getTrack().wayPoints.get(wpt);
		irLatLon(poi.lat, poi.lon);

	}

	private void rutaCargada () {
		// precondicion es que RutaTracker rutaActual ya viene con la ruta instanciada
		if (rutaActual.getTrack()!=null) {
			muestraRuta = true;
			rutaActual.actualizaPosicionamiento();
			rutaActual.setPintate(true);
			// A wptIr of -1 means go to the first route point. Any other value is used once and
			// then reset to -1.
			if (wptIr==-1)
				vetePrimerPuntoRuta();
			else
				veteWpt(wptIr);
			wptIr=-1;
			placeDashboard();
			mosaicViewMapa.invalidate();
		} else
			safeToast(R.string.msg_ruta_ko, Toast.LENGTH_SHORT);
	}

	private void resetCentroView() {
		centroView.setVisibility(View.VISIBLE);
		if(rotarCursor) desactivaModoRotarSoloFlecha();
	}

	private void resetMapMode() {
		if (rotarMapaConBrujula) 
			desactivaModoRotarMapaConBrujula();
		else if (rotarMapaDireccionArriba) 
			desactivaModoRotarMapaDireccionArriba();
	}


	private void setModoMapa(int which) {
		switch(which) {
		case 1:
			modoRotarMapaConBrujula();
			break;
		case 2:
			modoRotarMapaDireccionArriba();
			break;
		default:
			break; 
		}
		// Values other than 1 and 2 only record the mode. Any active rotation stays until
		// resetMapMode turns it off.
		modoMapa = which;
	}

	// 0: cursor fijo; cualquier otro valor rota el cursor
	private void setCursor(int which) {
		switch(which) {
		case 0:
			centroView.setCompassMode(0);
			break;
		default:
			modoRotarSoloFlecha(which);
			break; 
		}
		modoCursor = which;
	}

	private void desactivaScrolling(boolean fromZoom) {
		// A zoom always stops GPS scrolling, but a manual move only stops it while tracking.
		if (fromZoom || tracking) {
			// si no estamos haciendo tracking ignoro el evento
			
			ultimoMovimiento = System.currentTimeMillis();
			
			// si tengo que recalcular desactivo GPSscrolling
			if (fromZoom || gpsScrolling) {
				gpsScrolling = false;
				// The map centre becomes the reference point for the distance text and line.
				// coodUltimoPuntoTracking must already be non-null here.
				coodUltimoPuntoTracking.set(coordCentroMapa);
				if (aplicacion.muestraDistanciaUltimaPosicion) {
					lineToPositionView.setPintate(true);
					lineToPositionView.setFirstPosition(xReal, yReal);		
				}
				muestraDistanciaPuntoVerde = true;
				textViewDistancia.setVisibility(View.VISIBLE);
				Toast.makeText(getApplicationContext(), R.string.gps_disabling_scrolling, Toast.LENGTH_SHORT).show();
				// Preparar el reset del scrolling
				handler.removeCallbacks(runGPSScroll);
				handler.postDelayed(runGPSScroll, aplicacion.delayGPSScrolling);
				
			}
		}
	}

	private void hacerZoomUpDigital(int niveles) {
		// zoomActual is clamped to 0..maxZoom, and maxZoom is the last index of zooms. At 12,
		// zooming up 5 gives 17, which is clamped to 14 (factor 10.0).
		if (zoomActual <= maxZoom) {
			int fin=zoomActual+niveles;
			zoomActual = fin <= maxZoom ? fin : maxZoom;
			setZoomDigital(zooms[zoomActual]);
		}
	}

	private void hacerZoomDownDigital(int niveles) {
		if (zoomActual >= 0) {
			int fin=zoomActual-niveles;
			zoomActual = fin >=0 ? fin : 0;
			setZoomDigital(zooms[zoomActual]);
		}
	}

	// aplica el factor de zoom digital a mapa, ruta, track y lineas, y actualiza la escala
	private void setZoomDigital(float val) {

		mosaicViewMapa.setImageZoom(val, true);
		rutaActual.setNivelZoom(val);
		trackActual.setNivelZoom(val);
		lineToNextWpt.setNivelZoom(val);
		lineToPositionView.setNivelZoom(val);
		setZoomObs();
		actualizaDashboard(4);	
		// The scale label is metrosEscala divided by the zoom factor, then converted to display
		// units. For example, 1000 m at factor 2.0 shows 500 before coefUnitsDist is applied.
		int x=(int) (metrosEscala/val);
		textViewScale.setText(StringUtilities.df2.format(aplicacion.coefUnitsDist*x)+aplicacion.unitsDist);
		callBackPrecision();		
	}

}
