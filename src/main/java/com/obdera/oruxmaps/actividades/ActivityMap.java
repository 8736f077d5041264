package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.bluetooth.BluetoothService;
import com.obdera.oruxmaps.mapas.GpsManager;
import com.obdera.oruxmaps.mapas.HeartLogger;
import com.obdera.oruxmaps.mapas.MapaRaiz;
import com.obdera.oruxmaps.mapas.MapasManager;
import com.obdera.oruxmaps.mapas.PuntoInteresMapa;
import com.obdera.oruxmaps.mapas.RutaTracker;
import com.obdera.oruxmaps.mapas.Track;
import com.obdera.oruxmaps.mapas.TrackLogger;
import com.obdera.oruxmaps.mapas.interfaces.CallMeLocation;
import com.obdera.oruxmaps.misviews.DashboardManager;
import com.obdera.oruxmaps.misviews.LineToPositionView;
import com.obdera.oruxmaps.misviews.LinearLayoutTransparente;
import com.obdera.oruxmaps.misviews.MosaicView;
import com.obdera.oruxmaps.misviews.PrecisionView;
import com.obdera.oruxmaps.misviews.RotatingView;
import com.obdera.oruxmaps.misviews.RotatingViewView;
import com.obdera.oruxmaps.misviews.ViewCursor;
import com.obdera.oruxmaps.misviews.interfaces.Observable;
import com.obdera.oruxmaps.actividades.preferences.ActivityPreferencesXML2;
import java.util.ArrayList;

import unnamed.SunTimeCalculator;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.provider.MediaStore;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.Surface;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import com.obdera.oruxmaps.geoloc.Datum;
import com.obdera.oruxmaps.geoloc.DatumFactory;
import com.obdera.oruxmaps.mapas.MapDownloaderFactory;
import com.obdera.oruxmaps.mapas.MapaUrlManager2;
import com.obdera.oruxmaps.mapas.PuntoTrack;
import com.obdera.oruxmaps.mapas.WaypointExtension;
import com.obdera.oruxmaps.mapas.interfaces.CallMeHeartBeat;
import com.obdera.oruxmaps.misviews.Botonator;
import com.obdera.oruxmaps.misviews.TourDialog;
import com.obdera.oruxmaps.misviews.ViewConstructor;
import com.obdera.oruxmaps.misviews.ViewGoto;
import com.obdera.oruxmaps.utilidades.MapaReader;
import com.obdera.oruxmaps.utilidades.SoundPlayer;
import com.obdera.oruxmaps.utilidades.StringUtilities;
import com.obdera.oruxmaps.utilidades.Utilities;
import com.obdera.oruxmaps.utilidades.VersionWrapper;
import com.obdera.oruxmaps.utilidades.WrapMotionEvent;
import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Acts as the gesture listener that gestureScanner feeds from onTouchEvent. It is also the
 * Observable whose dameValor supplies coordinate, zoom, datum, map name, heading and sun-time
 * strings to the dashboard components.
 */
public class ActivityMap extends Activity implements
		GestureDetector.OnGestureListener, Observable {

	// Status
	private boolean cargandoMapa, destroyed;
	/**
	 * rotarMapaConBrujula and rotarMapaDireccionArriba are the two map-rotation modes, chosen by
	 * setModoMapa with 1 and 2; resetMapMode turns off whichever is on before another is chosen.
	 * rotarCursor means the centre arrow follows the GPS bearing. autorrotacionActivada means the
	 * screen may follow the device orientation.
	 */
	private boolean rotarCursor, rotarMapaConBrujula, autorrotacionActivada;
	/**
	 * While true, each fix recentres the map on the GPS position. desactivaScrolling clears it on
	 * manual movement. runGPSScroll sets it again once aplicacion.delayGPSScrolling milliseconds
	 * pass without movement.
	 */
	private boolean gpsScrolling = true;
	/**
	 * routing, wptNavigation and geocaching are switched in gestionaRouting, which stops routing
	 * before turning either navigation mode on. The dashboard layout and the status-bar icons
	 * depend on these flags.
	 */
	private boolean gpsFix, wptNavigation, geocaching;
	/**
	 * Records whether the running tracking uses the Bluetooth receiver. desactivaTracking
	 * disconnects GpsManager only when it is set, and onResume reconnects the receiver instead of
	 * restarting the internal provider.
	 */
	private boolean gpsExterno;
	/**
	 * logging sits on top of tracking, because activaLogging starts tracking when it is off.
	 * paused follows onPause/onResume; while it is set, fixes no longer move the map, the
	 * precision circle or the dashboard. pulsometroActivo is set once the heart monitor reports a
	 * connection.
	 */
	private boolean logging, tracking, liveTracking, paused, routing, pulsometroActivo;
	/**
	 * Whether tracking was already on when logging began. The track button passes its negation to
	 * desactivaLogging, so tracking is stopped only if logging started it.
	 */
	private boolean trackingAlInicioLogging;
	/**
	 * mostrabaBrujula keeps the compass state from before the viewer toggle switched the compass
	 * on, so switching the viewer off can restore it. calculadaDeclinacion limits the magnetic
	 * declination to one calculation per registration, at the first sensor reading that has a fix.
	 */
	private boolean muestraBrujula, mostrabaBrujula, calculadaDeclinacion;
	/**
	 * Set by the calibration dialog 687997. While it is set, callMeNewLocation drops fixes, the
	 * menu key applies the shift and the back key abandons it.
	 */
	private boolean calibrationMode;
	private boolean saltarOnResume;
	/**
	 * Night mode, toggled by menu item 2999, which swaps the window brightness between
	 * aplicacion.brilloPantalla and the system default.
	 */
	private boolean modoNoche;
	/**
	 * Off-route and waypoint-proximity alarm flags. They only mirror what gestionaRouting and
	 * gestionaGeocaching asked rutaActual to do, and they light status icon 7.
	 */
	private boolean alarmaRuta, alarmaWpt;
	/**
	 * Time a pinch ended. onTouchEvent swallows every event for 300 ms after it, so the finger
	 * still down is not read as a scroll.
	 */
	private long waitingNoMoveTime;
	/**
	 * Kept only when the map database must be reloaded first, so the background load can restore
	 * the state afterwards; it is cleared once used.
	 */
	private Bundle savedInstanceState;

	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;

	// para el zoom multitouch
	private int mode = NONE;
	/**
	 * Finger spacing in pixels when the second pointer went down and at the latest move. Their
	 * ratio drives the live digital zoom and, on release, calculaZoom.
	 */
	private float oldDist = 1f, newDist = 1f;

	// copia de propiedades activas
	private float[] zooms = { 0.01f, 0.02f, 0.05f, 0.1f, 0.2f, 0.4f, 0.6f, 0.8f,
			1.0f, 1.2f, 1.5f, 2.0f, 3.0f, 4.0f, 10.0f };
	/**
	 * zoomActual indexes zooms, where index 8 is the factor 1.0 at which a layer is drawn at
	 * native size; maxZoom is the last index, 14. reiniciaMapa resets the index to 8 plus
	 * aplicacion.preZoom.
	 */
	private int maxZoom = zooms.length - 1, zoomActual = 8;

	/**
	 * modoMapa and modoCursor keep the chosen rotation and cursor modes so they can be reapplied
	 * after preferences change. indiceCapaMapaActual selects the entry of mapaActual.capasMapa
	 * whose traductor converts between lat/lon and pixels. derivaPlano is the angle correction of
	 * the layer grid, set in reiniciaMapa. modoGps is the GPS mode picked in dialog 1122.
	 */
	private int modoMapa, indiceCapaMapaActual, modoCursor, modoGps,
			anguloRotacionPantalla, derivaPlano;
	/**
	 * Pixel position of the screen centre in the current layer, kept in step with coordCentroMapa
	 * by the two setXY overloads. anchoPantalla and altoPantalla come from setDisplaySize.
	 */
	private int xReal, yReal, anchoPantalla, altoPantalla;
	/**
	 * Calibration offsets, added to lat/lon before conversion to pixels and removed after the
	 * reverse conversion. metrosPixel is metres per screen pixel at the centre. metrosEscala is
	 * the length shown for the 100-pixel scale bar.
	 */
	private double shiftLat, shiftLon, metrosEscala, metrosPixel;
	/**
	 * lastSun is the start of the local day the sun times were computed for. lastTimeBack is when
	 * back was first pressed, used by the press-twice-to-leave check.
	 */
	private long lastSun, lastTimeBack;

	// dashboard
	private boolean muestraRuta, muestraCache, muestraDistanciaPuntoVerde;
	private boolean rotarMapaDireccionArriba;
	/**
	 * Builds the dashboard rows. It is given the heart logger when constructed, so it is recreated
	 * whenever the heart logger appears or goes away.
	 */
	private DashboardManager dashboardManager;
	/**
	 * Each wrapper carries a reacciona bit mask; actualizaDashboard refreshes only the components
	 * whose mask shares a bit with the event it is given.
	 */
	private ArrayList<DashboardManager.DashComponentWrapper> dash_comp = new ArrayList<DashboardManager.DashComponentWrapper>();
	/**
	 * Components of the upper dashboard strip, rebuilt together with dash_comp in placeDashboard.
	 */
	private ArrayList<DashboardManager.DashComponentWrapper> dashUp_comp = new ArrayList<DashboardManager.DashComponentWrapper>(3);

	/**
	 * The shared TrackLogger. mConnectionRestore can swap it for the instance held by GpsService
	 * after the activity is recreated during logging.
	 */
	private TrackLogger trackActual;
	private RutaTracker rutaActual;

	/**
	 * Null until activaHeartRate connects a monitor, and set back to null when the track button
	 * stops logging.
	 */
	private HeartLogger heartLogger;

	// objetos
	private PowerManager.WakeLock lockPantallaSiempreON;
	/**
	 * brujulaView is the compass icon in the status bar; brujulaView2 is the on-map viewer, shown
	 * only while viewCursor is on.
	 */
	private RotatingView brujulaView;
	private RotatingViewView brujulaView2;
	/**
	 * Cursor drawn at the screen centre; its direction is set when the arrow follows the GPS
	 * bearing.
	 */
	private ViewCursor centroView;
	/**
	 * The dialog this class last showed itself (a progress dialog or a waypoint list), kept so
	 * dismissDialog can close it from a worker thread.
	 */
	private Dialog progressDialog;
	/**
	 * Background worker for map database reloads and for the wait on the first fix; cargaMapaAqui
	 * interrupts it when its progress dialog is cancelled.
	 */
	private Thread hiloTrabajador;

	private TextView textViewDistancia;
	/**
	 * Last compass heading in whole degrees, including declination and screen rotation.
	 * callBackCompass stores only changes of two degrees or more.
	 */
	private int azimut;
	private Button buttonTrack, buttonGpsEnabled;
	/**
	 * coordActualesGPS is the latest fix, and is null with no fix or after tracking stops.
	 * coodUltimoPuntoTracking is the centre saved when GPS scrolling was suspended, the origin of
	 * the distance readout. coordCentroMapa is the screen centre.
	 */
	private Location coordActualesGPS, coodUltimoPuntoTracking, coordCentroMapa;
	/**
	 * Time of the last manual movement, which runGPSScroll measures from before it re-enables GPS
	 * scrolling.
	 */
	private long ultimoMovimiento;
	/**
	 * Time of the last single tap; a second tap within 300 ms is handled as a double tap.
	 */
	private long ultimaTecla;
	/**
	 * Display density, used to turn dp sizes into pixels and the layer's metres per pixel into
	 * metres per screen pixel.
	 */
	private float dips;
	private AppStatus aplicacion;

	private GestureDetector gestureScanner = new GestureDetector(this);
	/**
	 * Bit mask of edge areas waiting to be revealed: 1 top, 2 bottom with the dashboard, 4 left, 8
	 * right; -1 means none is pending. centroPulsado uses 15 for all four.
	 */
	private int tocado = -1;

	private PrecisionView precisionView;
	/**
	 * lineToPositionView joins the centre to the point where GPS scrolling stopped; lineToNextWpt
	 * joins the centre to the navigation target.
	 */
	private LineToPositionView lineToPositionView, lineToNextWpt;

	private MapaRaiz mapaActual;

	private MosaicView mosaicViewMapa;
	private FrameLayout lnrLoUp, lnrLoDown, lnrLoLeft, lnrLoRight;
	/**
	 * lnrLoDashUp is the upper dashboard strip, lnrLoDashboard the lower one and lnrLoScale the
	 * scale bar.
	 */
	private LinearLayout lnrLoDashUp, lnrLoDashboard, lnrLoScale;
	private LinearLayoutTransparente llStatusbar;
	private TextView textViewScale;
	/**
	 * Number of dashboard rows plus one, used to pad the side button columns above the lower
	 * dashboard.
	 */
	private int dashLines;
	/**
	 * Status icons in the order fixed by iniciaStatusBar; resetStatusBar creates the array on
	 * first use.
	 */
	private View[] statusBar;

	/**
	 * Content URI the camera was asked to write to; onActivityResult reads it back for request
	 * 99999 and then clears it.
	 */
	private Uri photoUri;
	
	/**
	 * Whether the on-map compass viewer brujulaView2 is shown; callBackCompass and callBackGPS
	 * turn it only while this is set.
	 */
	private boolean viewCursor;
	
	/**
	 * Fix listener registered with trackActual whenever tracking or logging starts. It drops fixes
	 * while calibrating or before a map is loaded, because callBackGPS converts through
	 * mapaActual.
	 */
	private CallMeLocation callMeNewLocation = new CallMeLocation() {
		@Override
		public void callMe(Location location) {
			if (!calibrationMode
					&& mapaActual != null)
				callBackGPS(location);
		}
	};
	
	/**
	 * Magnetic declination in degrees, added to the sensor heading.
	 */
	private float declinacion = 0f;
	/**
	 * Movement lock: while it is set, irLatLon, irXY and the zoom methods do nothing. reiniciaMapa
	 * holds it for the whole load, and seleccionaMapaOffline holds it while its chooser is open.
	 */
	private boolean quietoparao = false;

	/**
	 * Created once in activaSensorBrujula and reused by every register and unregister call,
	 * including those in onPause and onResume.
	 */
	private SensorEventListener orientationListener;
	/**
	 * Re-enables GPS scrolling after a pause in manual movement.
	 */
	private Runnable runGPSScroll = new Runnable() {
		@Override
		public void run() {
			if (destroyed)
				return;

			// Measured from the latest movement. For example, with a 10000 ms delay and a move
			// 4000 ms ago, it reposts itself for the remaining 6000 ms instead of firing early.
			long t = System.currentTimeMillis() - ultimoMovimiento;
			if (t < aplicacion.delayGPSScrolling) {
				// Si ha habido movimiento durante el periodo esperado
				// espera el tiempo restante
				handler.postDelayed(runGPSScroll,
						aplicacion.delayGPSScrolling - t);
			} else {
				// si no ha habido movimiento durante el tiempo de espera
				// reactiva el scrolling por GPS
				gpsScrolling = true;
				// The line and the distance readout only apply while the map is detached from the
				// GPS position.
				lineToPositionView.setPintate(false);
				muestraDistanciaPuntoVerde = false;
				textViewDistancia.setVisibility(View.INVISIBLE);
				// While paused only the flags are reset; the next fix after resume recentres the
				// map.
				if (!paused) {
					Toast.makeText(getApplicationContext(),
							R.string.gps_enabling_scrolling, Toast.LENGTH_SHORT)
							.show();
					// coordActualesGPS is null once tracking stops, so the map then just re-syncs
					// on its own centre.
					if (coordActualesGPS != null) {
						irLatLon(coordActualesGPS.getLatitude(),
								coordActualesGPS.getLongitude());
					} else {
						irLatLon(coordCentroMapa.getLatitude(),
								coordCentroMapa.getLongitude());
					}

					// Bit 2 is the mask every centre move in this class uses.
					actualizaDashboard(2);
				}
			}

		}
	};

	/**
	 * Reused output buffer for the lat/lon-to-pixel conversion in callBackPrecision, so handling a
	 * fix does not allocate.
	 */
	private int[] xyGps = new int[2];

	/**
	 * Posted 300 ms after a tap in an edge area. A second tap within that time sets tocado back to
	 * -1, so a double tap does not also reveal panels.
	 */
	private Runnable runVisibiliza = new Runnable() {
		@Override
		public void run() {
			// verifica si se ha quedado oculto el elemento tocado por el menu
			// contextual u otro
			if (destroyed)
				return;
			visibiliza();
		}
	};

	/**
	 * restauraPreferenciasUI and cargaMapaAqui send these codes as literals (1, 3, 8 and 9). The
	 * handler also receives codes defined by GpsManager and HeartLogger.
	 */
	private final int MSG_HIDE_DASH = 1, MSG_HIDE_UP = 3, MSG_BACK_MAIN = 7,
			MSG_ERR_GPS_INIT = 8, MSG_EMPTY_MAP = 9;

	/**
	 * Created in a field initialiser on the thread that constructs the activity, the main thread,
	 * so its messages and posted runnables run on the UI thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Autohide of the lower dashboard, sent 10 s after startup by restauraPreferenciasUI.
			case MSG_HIDE_DASH:
				if (lnrLoDashboard != null) {
					lnrLoDashboard.setVisibility(View.GONE);
				}
				break;
			// Autohide of the button bars; all four are hidden together.
			case MSG_HIDE_UP:
				if (lnrLoUp != null) {
					lnrLoUp.setVisibility(View.GONE);
					lnrLoDown.setVisibility(View.GONE);
					lnrLoRight.setVisibility(View.GONE);
					lnrLoLeft.setVisibility(View.GONE);
				}
				break;
			// cargaMapaAqui could not request the first fix, so no map can be chosen; leave with
			// code -6.
			case MSG_ERR_GPS_INIT:
				dismissDialog();
				backMainScreen(-6);
				break;
			// No offline map covers the fix; dialog 6 offers a blank map or going back.
			case MSG_EMPTY_MAP:
				if (!destroyed)
					showDialog(6);
				break;
			// The Bluetooth receiver is connected, so tracking starts in external mode.
			case GpsManager.MSG_EXTERNAL_CONNECTED:
				if (activaTracking(true)) {
					if (aplicacion.precision)
						dibujaPrecision(true);
					Toast.makeText(getApplicationContext(), R.string.gps_tracking,
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(getApplicationContext(),
							R.string.error_gps_no_enabled, Toast.LENGTH_LONG).show();
				}
				break;
			// Reconnects only while recording, and only when isBTEnabled returns 0, the same value
			// the enable-GPS button checks before connecting.
			case GpsManager.MSG_CONNECTION_LOST:
				if (logging || (tracking && !paused)) {
					Toast.makeText(getApplicationContext(), R.string.bt_con_lost,
							Toast.LENGTH_LONG).show();
					if (BluetoothService.isBTEnabled() == 0)
						GpsManager.getGpsManager().connect(
								aplicacion.externalGpsMac, handler);
				}
				break;
			// Logging moves the track to the internal GPS so recording continues; plain tracking
			// is stopped.
			case GpsManager.MSG_UNABLE_CONNECT:
				Toast.makeText(getApplicationContext(), R.string.bt_not_con,
						Toast.LENGTH_LONG).show();
				if (logging) {
					trackActual.fromExtGpsToInternal();
				} else if (tracking) {
					desactivaTracking();
				}
				break;
			// The dashboard manager is rebuilt with heartLogger so heart-rate components appear,
			// and the track starts recording the monitor's log.
			case HeartLogger.MSG_HB_CONNECTED:
				Toast.makeText(getApplicationContext(),R.string.connected_to_bt, Toast.LENGTH_LONG).show();
				pulsometroActivo=true;
				dashboardManager=new DashboardManager(ActivityMap.this, trackActual, rutaActual, heartLogger);
				// el pulsometro va a empezar
				trackActual.setHeartLog(heartLogger.getHeartBeatLog());
				placeDashboard();
				resetStatusBar();
				break;
			// Stores the heart log gathered so far, then starts a new connection attempt.
			case HeartLogger.MSG_HB_CONNECTION_LOST:
				Toast.makeText(getApplicationContext(),R.string.bt_con_lost, Toast.LENGTH_LONG).show();
				if(pulsometroActivo && heartLogger!=null){
					heartLogger.getHeartBeatLog().updateDB();
					activaHeartRate();
					
				}
				break;
			case HeartLogger.MSG_HB_UNABLE_CONNECT:
				Toast.makeText(getApplicationContext(), R.string.bt_not_con, Toast.LENGTH_LONG).show();
				break;
			}
		}
	};

	/**
	 * Index of the route waypoint rutaCargada centres on; -1 means the first route point. It goes
	 * back to -1 after each use.
	 */
	private int wptIr = -1;

	/**
	 * Used 5 s after the activity is recreated during logging. It adopts the service's
	 * TrackLogger, registers the fix listener again, unbinds at once and recentres on the last
	 * recorded fix.
	 */
	private ServiceConnection mConnectionRestore = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			GpsService mBoundService = ((GpsService.LocalBinder) service).getService();
			TrackLogger tl = mBoundService.getGpsCoord();
			// The service may hold no logger; the current one is kept in that case.
			if (tl != null) {
				trackActual = tl;
				anyadePintablesMosaicView();
				placeDashboard();
			} else {
				Log.w("oruxmaps", "fallo no TrackLog GpsSercice!!");
			}
			// The translator must match the current layer before the adopted track is drawn.
			trackActual.setTraductor(mapaActual.capasMapa[indiceCapaMapaActual].traductor);
			trackActual.anyadeCallMe(callMeNewLocation);
			
			liveTracking = trackActual.liveTracking;
			resetStatusBar();

			// The binding is only needed to read the logger, so it is dropped at once; errors from
			// unbinding are ignored.
			try {
				unbindService(mConnectionRestore);
			} catch (Exception cnt_ex) {
			}

			dismissDialog();
			Location pt = trackActual.ultimoPuntoGps();
			if (pt != null) {
				irLatLon(pt.getLatitude(), pt.getLongitude());
				coordActualesGPS = pt;
				actualizaDashboard(1);
			}
		}

		public void onServiceDisconnected(ComponentName className) {
		}
	};

	/**
	 * Asks the running service to stop logging and then stops it. bindService is called with flags
	 * 0, so the connection is made only to a service that is already running.
	 */
	private ServiceConnection mConnectionStop = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			GpsService mBoundService = ((GpsService.LocalBinder) service).getService();
			mBoundService.desactivaLogging();
			try {
				unbindService(mConnectionStop);
			} catch (Exception cnt_ex) {
			}
			stopService(new Intent(ActivityMap.this, GpsService.class));
		}

		public void onServiceDisconnected(ComponentName className) {
		}
	};

	/**
	 * Hands the current track and the autosegment settings to the service that startService
	 * started just before, then unbinds; the started service keeps running.
	 */
	private ServiceConnection mConnectionStart = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			GpsService mBoundService = ((GpsService.LocalBinder) service).getService();
			mBoundService.activaLogging(trackActual,
					gpsExterno, aplicacion.autoTime,
					aplicacion.autoDist);
			try {
				unbindService(mConnectionStart);
			} catch (Exception cnt_ex) {
			}
		}

		public void onServiceDisconnected(ComponentName className) {
		}
	};

	/**
	 * Deletes the waypoint stored in the row's tag. The list removal runs under the write lock of
	 * cierreWpts, the lock muestraWpts takes for reading; the database removal runs after the lock
	 * is released.
	 */
	private View.OnClickListener ldelete = new View.OnClickListener() {
		public void onClick(View v) {
			PuntoInteresMapa mp = (PuntoInteresMapa) v.getTag();
			if (mp != null) {
				try {
					trackActual.track.cierreWpts.writeLock().lock();
					trackActual.track.wayPoints.remove(mp);
				} finally {
					trackActual.track.cierreWpts.writeLock().unlock();
				}
				mp.removeFromDB();
			}
			dismissDialog();
			mosaicViewMapa.invalidate();
		}
	};

	/**
	 * Opens the editor for the tagged waypoint; request 4555 adds the edited waypoint back to the
	 * track.
	 */
	private View.OnClickListener ledit = new View.OnClickListener() {
		public void onClick(View v) {
			Intent i = new Intent(ActivityMap.this,
					ActivityWptCreation.class);
			i.putExtra("poi_id", ((PuntoInteresMapa) v.getTag()).id);
			startActivityForResult(i, 4555);
			dismissDialog();
		}
	};

	private View.OnClickListener lirA = new View.OnClickListener() {
		public void onClick(View v) {
			PuntoInteresMapa mp = (PuntoInteresMapa) v.getTag();
			if (mp != null)
				irLatLon(mp.lat, mp.lon);
			dismissDialog();
		}
	};

	/**
	 * Starts geocache navigation to the tagged waypoint of the route list.
	 */
	private View.OnClickListener lgeocache = new View.OnClickListener() {
		public void onClick(View v) {
			PuntoInteresMapa mp = (PuntoInteresMapa) v.getTag();
			activaGeocaching(mp);
			dismissDialog();
		}
	};

	/**
	 * Values that dashboard components read through dameValor; the set*Obs methods, setHeading and
	 * setSunset update them.
	 */
	private String sunset = "";
	private String sunrise = "";
	private String heading = "";
	private String coordenadasObs = "";
	private String zoomObs = "";
	private String datumObs = "";
	private String nombreMapaObs = "";

	/**
	 * Order matters here. Window flags and features come before setContentView, the trackers exist
	 * before their pintables are added, setDisplaySize runs before placeDashboard needs the width,
	 * and the map is loaded last. Map loading is asynchronous, so the mode calls at the end run
	 * before the map is shown.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The map covers the whole window, so the window background is dropped.
		getWindow().setBackgroundDrawable(null);

		aplicacion = AppStatus.getInstance();
		aplicacion.setLocale();
		if (aplicacion.noStatusBar)
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature must be called before setContentView.
		if (aplicacion.versionAndroid != 11)
			requestWindowFeature(Window.FEATURE_NO_TITLE);

		trackActual = TrackLogger.getTrackLogger();
		rutaActual = RutaTracker.getRutaTracker();
		rutaActual.setTrack(new Track());
		// heartLogger is still null here, so no heart-rate components are built.
		dashboardManager=new DashboardManager(this, trackActual, rutaActual, heartLogger);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		dips = metrics.density;

		setContentView(R.layout.main_mapaview);

		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Created here but acquired only while tracking with aplicacion.alwaysOnOnLogging set.
		lockPantallaSiempreON = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, toString());

		coordCentroMapa = new Location("");
		coodUltimoPuntoTracking = new Location("");

		setDisplaySize();
		mosaicViewMapa = (MosaicView) findViewById(R.id.mapaview);
		lnrLoUp = (FrameLayout) findViewById(R.id.Ll_sup);
		lnrLoDown = (FrameLayout) findViewById(R.id.Ll_inf);
		lnrLoLeft = (FrameLayout) findViewById(R.id.Ll_izq);
		lnrLoRight = (FrameLayout) findViewById(R.id.Ll_der);
		lnrLoScale = (LinearLayout) findViewById(R.id.LinearLayoutScale);
		textViewScale = (TextView) findViewById(R.id.TextViewScale);
		lnrLoDashboard = (LinearLayout) findViewById(R.id.dashboard);
		centroView = (ViewCursor) findViewById(R.id.centroview);
		brujulaView = (RotatingView) findViewById(R.id.Vc_Bearing);
		brujulaView2 = (RotatingViewView) findViewById(R.id.Rv_view);
		precisionView = new PrecisionView();
		lineToNextWpt = new LineToPositionView(0xF0AC3F3F);
		lineToPositionView = new LineToPositionView(0xF0000098);
		textViewDistancia = (TextView) findViewById(R.id.TextViewDistancia);
		lnrLoDashUp = (LinearLayout) findViewById(R.id.dashboard_sup);
		llStatusbar = (LinearLayoutTransparente) findViewById(R.id.Ll_statusbar);
		anyadePintablesMosaicView();

		restauraPreferencias();
		setDatumObs();
		placeDashboard();
		placeButtons();
		restauraPreferenciasUI();
		// comprueba si hay mapas registrados
		
		if (!MapasManager.isInit()) {
			// no hay DB inicializada
			this.savedInstanceState = savedInstanceState;
			// The map list is not ready yet; the background load calls nuevaInstanciaActividad or
			// recuperarEstado when it finishes.
			restauraBaseDatosMapas(true);
		} else {
			if (savedInstanceState == null) {
				nuevaInstanciaActividad();

			} else {
				recuperarEstado(savedInstanceState);
			}
		}
		// Applied right after the load is scheduled; reiniciaMapa applies the rotation mode again
		// once the map is in place.
		setModoMapa(aplicacion.modoMapa);
		setCursor(aplicacion.modoCursor);
		if (aplicacion.alwCompass) {
			modoSoloBrujula();
		}
	}

	/**
	 * Must run again whenever trackActual is replaced by another object, as in mConnectionRestore,
	 * because the view keeps the instances it was given.
	 */
	private void anyadePintablesMosaicView() {
		mosaicViewMapa.resetPintables();
		mosaicViewMapa.addPintable(precisionView);
		mosaicViewMapa.addPintable(rutaActual);
		mosaicViewMapa.addPintable(trackActual);
		mosaicViewMapa.addPintable(lineToPositionView);
		mosaicViewMapa.addPintable(lineToNextWpt);
	}


	/**
	 * Closes the map and, unless returning normally with sknt set, reopens the main menu.
	 */
	private void backMainScreen(int retVal) {
		// retVal reaches the menu activity as the "ActivityMap" extra, and failures use negative
		// codes (-5, -6, -8). A normal exit (0) with aplicacion.sknt set just finishes, without
		// reopening the menu.
		finish();
		if (retVal == 0 && aplicacion.sknt)
			return;
		try {
			System.gc();
			Thread.sleep(100);
		} catch (InterruptedException e) {
		}

		Intent i = new Intent(getApplicationContext(), ActivityMenuPpal.class);
		i.putExtra("ActivityMap", retVal);
		i.putExtra("nomemates", 1);
		startActivity(i);

	}

	/**
	 * Shows a cancelable indeterminate progress dialog and stores it in progressDialog so
	 * dismissDialog can close it; the search key is disabled while it shows. Cancelling runs ocl,
	 * and every caller's ocl leaves the screen.
	 */
	private void displayProgressDialog(String msg, String title, DialogInterface.OnCancelListener ocl) {

		ProgressDialog progressDialog = new ProgressDialog(this) {
			@Override
			public boolean onSearchRequested() {
				return false;
			}
		};
		progressDialog.setMessage(msg);
		progressDialog.setTitle(title);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(ocl);
		this.progressDialog = progressDialog;
		progressDialog.show();
	}


	/**
	 * reacciona is a bit mask. Callers use, for example, 1 after fixes, 2 after centre moves, 4
	 * for zoom, 8 for route changes, 32 for heart beats, 64 for the compass and 63 for a full
	 * refresh. The distance text shows the metres from the saved point to the centre times the
	 * unit coefficient. The bearing is wrapped to 0-359, so -45 becomes (-45 + 360) % 360 = 315.
	 */
	private void actualizaDashboard(int reacciona) {
		if (muestraDistanciaPuntoVerde) {
			textViewDistancia.setText(new StringBuilder().append(
					StringUtilities.df2
							.format(coordCentroMapa.distanceTo(coodUltimoPuntoTracking) * aplicacion.coefUnitsDist))
					.append(aplicacion.unitsDist).append(" (")
					.append(StringUtilities.formatter000.format(
							((int) coodUltimoPuntoTracking.bearingTo(coordCentroMapa) + 360) % 360))
					.append("\u00ba)").toString());
		}

		for (DashboardManager.DashComponentWrapper lld : dash_comp) {
			if ((lld.reacciona & reacciona) != 0)
				lld.actualizate();
		}
		for (DashboardManager.DashComponentWrapper lld : dashUp_comp) {
			if ((lld.reacciona & reacciona) != 0)
				lld.actualizate();
		}
	}

	/**
	 * Rebuilds both dashboards from scratch for the current width and modes. It must run after any
	 * change to tracking, logging, navigation, compass or heart-monitor state.
	 */
	private void placeDashboard() {
		lnrLoDashboard.removeAllViews();
		dash_comp.clear();
		ArrayList<LinearLayout> arrayLnrLoDashboard = dashboardManager.creaDashboard(anchoPantalla, dips, tracking,
				logging, geocaching || routing || wptNavigation, rotarMapaConBrujula || muestraBrujula);

		// The row count plus one feeds the side padding in ajustaBotonerasLaterales.
		dashLines = arrayLnrLoDashboard.size() + 1;
		dash_comp = dashboardManager.getDash_comp();
		if (arrayLnrLoDashboard != null) {
			int ii = arrayLnrLoDashboard.size();
			// Rows are added in the reverse of the order they were created.
			for (int j = ii - 1; j >= 0; j--) {
				lnrLoDashboard.addView(arrayLnrLoDashboard.get(j));
			}
		}

		dashUp_comp.clear();
		dashboardManager.creaDashboardUp(lnrLoDashUp, anchoPantalla, dips, tracking, logging,
				geocaching || routing || wptNavigation);
		dashUp_comp = dashboardManager.getDashUp_comp();

		// 63 sets every bit up to 32, so every component except the compass-only ones is
		// refreshed.
		actualizaDashboard(63);
		ajustaBotonerasLaterales();
	}

	/**
	 * Inflates empty button layouts into the four edge frames and lets Botonator.purge keep the
	 * configured buttons; purge returns how many remain. Each button is then looked up and wired
	 * only if it is present, and several of them have a different action on a long press.
	 */
	private void placeButtons() {
        final Animation animationButtons = AnimationUtils.loadAnimation(this, R.anim.boton_anim);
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
        
        // The second argument identifies the edge: 0 top, 1 bottom, 2 left, 3 right. An edge left
        // with no buttons is emptied, so ajustaBotonerasLaterales treats it as absent.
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
        	// A tap zooms one step, by layer or digitally as hacerZoomUp decides; a long press
        	// jumps five layers.
        	zoomIn.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) {                	
        			zoomIn.startAnimation(animationButtons);
        			if (aplicacion.vibraBoton)
        				SoundPlayer.vibraBreve();
        			hacerZoomUp();
        		}
        	});
        	zoomIn.setOnLongClickListener(new View.OnLongClickListener() {
        		
        		@Override
        		public boolean onLongClick(View v) {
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
        				SoundPlayer.vibraBreve();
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
        				SoundPlayer.vibraBreve();
        			// With nothing shown, a route file is picked through an external file picker,
        			// or through seleccionaRuta when none is installed. Otherwise the routing menu
        			// 699 or the geocache menu 599 opens.
        			if(!muestraRuta && !muestraCache) {
        				Intent i = new Intent("org.openintents.action.PICK_FILE");
        				i.setData(Uri.fromFile(new File(aplicacion.directorioRutas)));
        				try {
        					startActivityForResult(i, 45678);
        				} catch  (ActivityNotFoundException e){
        					seleccionaRuta();
        				}
        			} else {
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
        				SoundPlayer.vibraBreve();
        			showDialog(16);                    
        		}
        	});
        	// go to the current GPS position
        	buttonGoto.setOnLongClickListener(new View.OnLongClickListener() {                   
        		@Override
        		public boolean onLongClick(View v) {
        			if (coordActualesGPS != null)
        				irLatLon(coordActualesGPS.getLatitude(), coordActualesGPS .getLongitude());
        			return true;
        		}
        	});
        }

        Button buttonGpsstatus = (Button) findViewById(R.id.button_gpsstatus);
        if (buttonGpsstatus != null) {
        	// Opens an external GPS status viewer by its action. During waypoint or geocache
        	// navigation it sends the current target's coordinates and name to an external radar
        	// action instead. When the activity is missing, the user is pointed to the store.
        	buttonGpsstatus.setOnClickListener(new View.OnClickListener() {                	
        		public void onClick(View v) {                	
        			buttonGpsstatus.startAnimation(animationButtons);

        			Intent i;
        			if(!wptNavigation && !geocaching)
        				i = new Intent("com.eclipsim.gpsstatus.VIEW");
        			else {
        				// wpt navigation selected, open google radar
        				PuntoInteresMapa poi = rutaActual.getCache();

        				if (poi != null) {
        					i = new Intent("com.google.android.radar.SHOW_RADAR");
        					i.putExtra("latitude", (float) poi.lat);
        					i.putExtra("longitude", (float) poi.lon);
        					if (poi.nombre != null) i.putExtra("name", poi.nombre);
        					else i.putExtra("name", "Wpt");
        				} else i = new Intent("com.eclipsim.gpsstatus.VIEW");              			
        			}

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
                        SoundPlayer.vibraBreve();
        			// Clearing is refused while logging, since the log is still being written to
        			// the track.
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
            	// A long press manages the external receiver, and stops tracking first if it is
            	// running.
            	buttonGpsEnabled.setOnLongClickListener(new View.OnLongClickListener() {
            		@Override
            		public boolean onLongClick(View v) {
            			if(tracking){
            				//detenemos
            				buttonGpsEnabled.performClick();
            			} else if(aplicacion.externalGpsMac.length()==17){
            				// Reached only with a 17-character address, the length of a
            				// colon-separated Bluetooth address. isBTEnabled 0 connects at once, 1
            				// reports a missing adapter, and 2 asks to enable Bluetooth; request
            				// 7766677 then connects in onActivityResult.
            				int res=BluetoothService.isBTEnabled();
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
                		SoundPlayer.vibraBreve();

	            	// Tracking cannot be stopped while logging, because logging depends on it.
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
        				SoundPlayer.vibraBreve();
        			// Altitude comes from the fix only when the centre sits exactly on it, that
        			// is, when the map is following the GPS.
        			double alt=0;
        			// if we're on gps position, add altitude
        			if (coordActualesGPS != null &&
        					coordActualesGPS.getLatitude() == coordCentroMapa.getLatitude() &&
        					coordCentroMapa.getLongitude() == coordActualesGPS.getLongitude()
        					)
        				alt=coordActualesGPS.getAltitude();

        			// auto create WPT
        			if (aplicacion.autoWpt){
        				// The automatic name counts the existing track waypoints: four waypoints
        				// give "WPT" followed by 5 formatted with formatter000. Without
        				// aplicacion.autoWpt, ActivityWptCreation creates the waypoint and request
        				// 4554 adds it.
        				if (trackActual.checkeaInicia()){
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
        				startActivityForResult(i, 4554);
        			}

        		}
        	});
        	// Creates a type 3 waypoint first and then asks for a picture. Request 99999 attaches
        	// the image to the last track waypoint, which is this one.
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
        				trackActual.anyadeWpt(poi, false);

        				if(aplicacion.versionAndroid>=5){
        					String fileName = poi.nombre+".jpg";
        					ContentValues values = new ContentValues();
        					values.put(MediaStore.Images.Media.TITLE, fileName);
        					values.put(MediaStore.Images.Media.DESCRIPTION,"Image capture by camera");

        					// The camera writes to a new MediaStore entry on external storage, or
        					// on internal storage if that insert fails; when neither insert works,
        					// an existing image is picked instead.
        					try {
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
        				SoundPlayer.vibraBreve();
        			// Ignored while the route creator overlay from routeMode is on screen.
        			if (findViewById(R.id.route_creator)!= null) 
        				return;

        			if(logging) { //desactivamos
        				// Stopping: live tracking ends first, then logging, and tracking is kept
        				// only if it was on before logging started.
        				if(liveTracking){
        					trackActual.stopLiveTracking(true);
        					liveTracking=false;
        					Toast.makeText(getApplicationContext(), R.string.stop_livetracking,Toast.LENGTH_LONG).show();
        				}
        				desactivaLogging(!trackingAlInicioLogging);
        				if(aplicacion.precision && !tracking)
        					dibujaPrecision(false);
        				
						// Saves the finished track; the toast depends on whether the save returned
						// -1.
						if(trackActual.track.updateTrackLogCompletoDB()>-1) Toast.makeText(getApplicationContext(), R.string.error_log_create,Toast.LENGTH_SHORT).show();
						else Toast.makeText(getApplicationContext(), R.string.error_no_log_create,Toast.LENGTH_SHORT).show();
						// The monitor belongs to the log, so it is disconnected, its log stored
						// and the dashboard rebuilt without heart-rate components.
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
        				// A current track with segments or waypoints prompts dialog 1 to continue
        				// it, add a segment or start a new one; otherwise a new track begins.
        				if(trackActual.isTrackStarted()){
        					if(trackActual.track.segmentos.size()>0 || trackActual.track.wayPoints.size()>0){
        						showDialog(1);
        					} else activaLogging(0);
        				} else activaLogging(0);
        			}
        		}

        		
        	});

           if(aplicacion.versionAndroid>=5){
        	// Connects the heart monitor first when not logging, then performs a normal click, so
        	// a long press while logging just stops logging.
        	buttonTrack.setOnLongClickListener(new View.OnLongClickListener(){
        		public boolean onLongClick(View view){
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
        				SoundPlayer.vibraBreve();
        			// With no route loaded, the main track's statistics open directly; otherwise
        			// dialog 5559 asks which track to show.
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
        	// Resets the digital zoom to factor 1.0.
        	zoomEq.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) {                 	
        			zoomEq.startAnimation(animationButtons);
        			if (aplicacion.vibraBoton)
        				SoundPlayer.vibraBreve();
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
        				SoundPlayer.vibraBreve();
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
           				SoundPlayer.vibraBreve();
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
           				SoundPlayer.vibraBreve();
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
           				SoundPlayer.vibraBreve();
           			openPreferences();
           		}
           	});
        }      
        
        ajustaBotonerasLaterales();
	}
	
	/** Ajusta los dashboard laterales para que no cubran la botonera */
	private void ajustaBotonerasLaterales() {
		// rellenamos los laterales respecto de las cintas
		int ancho = (int) (((aplicacion.largos) ? 82 : 56) * dips);
		// ancho is the width of a side button column in pixels. upBt pushes the side columns below
		// the top bar, and also below the upper dashboard when that strip leaves no more than two
		// columns of free width. For example, at dips 1.5 ancho is 84, three upper components take
		// 477 px, so on a 480 px screen 3 <= 168 holds and upBt becomes 84 + 73 = 157.
		int upBt;

		if (lnrLoUp.getChildCount() > 0)
			upBt = ancho;
		else
			upBt = 0;
		if (!dashUp_comp.isEmpty()
				&& ((anchoPantalla - (int) (dashUp_comp.size()
						* 106 * dips)) <= ancho * 2))
			upBt += (int) (49 * dips);

		// The bottom padding clears the lower dashboard at 28 dp per line; dashLines 3 at dips 1.5
		// gives 126.
		int desBt = (int) ((dashLines * 28) * dips);

		if (lnrLoRight.getChildCount() > 0) {
			lnrLoRight.setPadding(0, upBt, 0, desBt);
			// When a right column is present, the status bar is also moved clear of it.
			LinearLayout.LayoutParams l = (android.widget.LinearLayout.LayoutParams)llStatusbar.getLayoutParams();
			l.setMargins(0, (int)(2*dips), (int)((aplicacion.largos?84:58) * dips), 0);
		}
		if (lnrLoLeft.getChildCount() > 0) {
			lnrLoLeft.setPadding(0, upBt, 0, desBt);
		}
	}

	/** Seleccionar un mapa nuevo a utilizar como base */
	private void nuevoMapa() {
		// Request 8778778 returns result 99 with either an online map name or an offline map id.
		Intent i = new Intent(this, ActivityMapSelector.class);
		i.putExtra("online", mapaActual.online);

		startActivityForResult(i, 8778778);
	}

	/** Establece el tamaño de la ventana, ajustando el angulo también */
	private void setDisplaySize() {
		// Before API level 8 the display rotation cannot be queried, so landscape is taken as a
		// 90-degree rotation.
		Display d = getWindowManager().getDefaultDisplay();
		anchoPantalla = d.getWidth();
		altoPantalla = d.getHeight();
		if (aplicacion.versionAndroid > 7) {
			anguloRotacionPantalla = VersionWrapper.displayRotation(d);
		} else {
			// calculamos por brute force comparando el tamaño x con el y
			anguloRotacionPantalla = (anchoPantalla > altoPantalla ? 90 : 0);
		}
	}

	/**
	 * Rescans the map directory on a worker thread; this runs after the downloader reports new
	 * maps. A failure shows a toast, and the dialog is closed either way.
	 */
	private void restauraBaseDatosMapas() {
		hiloTrabajador = new Thread() {
			public void run() {
				try {
					MapasManager.reiniciaMapasDesdeDirectorioMapas();
				} catch (Exception e) {
					safeToast(R.string.err_mapdbinit,Toast.LENGTH_LONG);					
				}
				dismissDialog();
			}
		};
		
		DialogInterface.OnCancelListener ocl = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				backMainScreen(-5);
			}
		};
		displayProgressDialog(getString(R.string.generando_mapdb),
				getString(R.string.preparando_dev), ocl);
		hiloTrabajador.start();

	}

	/**
	 * Recarga el listado de mapas desde la base de datos y, si es el arranque,
	 * prepara la actividad o recupera su estado
	 */
	private void restauraBaseDatosMapas(final boolean isInit) {
		
		// The database reload runs on a worker thread. Activity setup is posted back to the UI
		// thread and skipped if the activity is finishing, for example after the dialog was
		// cancelled.
		hiloTrabajador = new Thread() {
			public void run() {
				MapasManager.reiniciaMapasDesdeBaseDatos();
				dismissDialog();
				handler.post(new Runnable() {
					public void run() {
						if (!isFinishing()) {
							if (isInit) {
								if (savedInstanceState == null)
									nuevaInstanciaActividad();
								else {
									recuperarEstado(savedInstanceState);
									savedInstanceState = null;
								}
							}
						}

					}
				});
			}
		};
		DialogInterface.OnCancelListener ocl = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				backMainScreen(-5);
			}
		};
		displayProgressDialog(getString(R.string.generando_mapdb),
				getString(R.string.preparando_dev), ocl);
		hiloTrabajador.start();
	}

	/** Preparamos la ventana segun el intent recibido */
	private void nuevaInstanciaActividad() {
		// A null action means the menu opened the map, and a map file name or track id loads the
		// offline map by name. The map-here and online-map actions also load targets from the
		// extras. A VIEW intent with a file loads that file as a route over the default online
		// map.
		Intent i = getIntent();
		String action = i.getAction();
		if (action == null) {
			final String filename = i.getStringExtra("fichero_mapa");
			long id = i.getLongExtra("track", -1);
			if (filename != null || id != -1) {
				cargaMapaOffline(filename);
			} else
				backMainScreen(-5);
		} else if (action.equals("com.oruxmaps.VIEW_MAP_OFFLINE")) {
			cargaMapaAqui();
			cargaExtrasIntent(i);
		} else if (action.equals("com.oruxmaps.VIEW_MAP_ONLINE")) {
			cargaDefaultMapaOnline();
			cargaExtrasIntent(i);
		} else if (action.equals("android.intent.action.VIEW")
				&& i.getData() != null) {
			cargaDefaultMapaOnline();
			Uri gpx = i.getData();
			File f = new File(gpx.getPath());
			if (f.exists())
				cargaRuta(-1, f.getAbsolutePath(), false);
		} else {
			backMainScreen(-5);
		}
	}

	/** Carga el mapa online por defecto */
	private void cargaDefaultMapaOnline() {
		// Double.MAX_VALUE marks a missing coordinate and fails the range check. In that case the
		// last saved centre is used, stored as degrees times 1e7 (403000000 is 40.3), and tracking
		// is started. Coordinates given in the intent centre the map without starting tracking.
		Intent i = getIntent();
		String mapNum = aplicacion.ultimoMapa;
		int mapZoom = aplicacion.ultimoMapa_zoom;
		double lat = i.getDoubleExtra("latitude", Double.MAX_VALUE);
		double lon = i.getDoubleExtra("longitude", Double.MAX_VALUE);
		if (!(Math.abs(lat) <= 90 && Math.abs(lon) <= 180)) {
			coordCentroMapa.setLatitude(aplicacion.ultimoMapa_lat / 1e7);
			coordCentroMapa.setLongitude(aplicacion.ultimoMapa_lon / 1e7);
			cargaMapaOnline(mapNum, mapZoom, true);
		} else {
			coordCentroMapa.setLatitude(lat);
			coordCentroMapa.setLongitude(lon);
			cargaMapaOnline(mapNum, mapZoom, false);
		}
	}

	public boolean onSearchRequested() {
		return super.onSearchRequested();
	}

	/**
	 * Delivered while the activity is already running. A search opens ActivitySearch around the
	 * centre, and result 4554 centres on the hit. VIEW with a file loads a route. Anything else is
	 * read for target extras and starts tracking if it is off.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		String queryAction = intent.getAction();

		if (aplicacion.versionAndroid > 3
				&& Intent.ACTION_SEARCH.equals(queryAction)) {
			String queryString = intent.getStringExtra(SearchManager.QUERY);
			Intent i = new Intent(this, ActivitySearch.class);
			i.putExtra("lat", coordCentroMapa.getLatitude());
			i.putExtra("lon", coordCentroMapa.getLongitude());
			i.putExtra("cadena", queryString);
			startActivityForResult(i, 4554);
		} else if (Intent.ACTION_VIEW.equals(queryAction)
				&& intent.getData() != null) {
			Uri gpx = intent.getData();
			File f = new File(gpx.getPath());
			if (f.exists())
				cargaRuta(-1, f.getAbsolutePath(), false);
		} else {
			cargaExtrasIntent(intent);
			if (!tracking && buttonGpsEnabled != null)
				buttonGpsEnabled.performClick();
		}
	}

	/**
	 * Turns parallel coordinate arrays into a route. Each in-range pair becomes a waypoint and a
	 * track point, so the route has a point to centre on. Pairs beyond the shorter array or out of
	 * range, such as latitude 91, are skipped, and a missing name becomes "". The old route is
	 * hidden first, then waypoint navigation is toggled through gestionaRouting(3), which only
	 * shows a toast when no pair survived.
	 */
	private void cargaExtrasIntent(Intent i) {
		double[] targetLat = i.getDoubleArrayExtra("targetLat");
		double[] targetLon = i.getDoubleArrayExtra("targetLon");
		String[] targetName = i.getStringArrayExtra("targetName");
		if (targetLat == null || targetLon == null || targetLat.length <= 0)
			return;
		Track tr = new Track();
		PuntoInteresMapa wispoi;
		Date d;
		for (int j = 0; j < targetLat.length && j < targetLon.length; j++) {
			String name;
			if (targetName != null && targetName.length > j && targetName[j] != null)
				name = targetName[j];
			else
				name = "";
			if (Math.abs(targetLat[j]) <= 90 && Math.abs(targetLon[j]) <= 180) {
				d = new Date();
				wispoi = new PuntoInteresMapa(tr, 0, 0, targetLon[j],
						targetLat[j], 0, d, 1,
						name, "");
				tr.wayPoints.add(wispoi);

				// creamos un trackpoint para poder centrarnos en el punto
				tr.trkActual.trackPoints.add(new PuntoTrack(targetLon[j],
						targetLat[j], 0, d.getTime()));
			}
		}
		gestionaRouting(0);
		rutaActual.setTrack(tr);
		rutaCargada();
		gestionaRouting(3);
	}

	/**
	 * Recuperar el estado y la actividad, centrada en los datos del
	 * savedInstanceState
	 */
	private void recuperarEstado(final Bundle savedInstanceState) {
		// Reads the bundle written by onSaveInstanceState. The status array holds tracking,
		// logging, route shown and trackingAlInicioLogging; "x" is longitude and "y" is latitude.
		// A missing status array or map leaves the screen. Whichever path finishes the restore
		// closes the progress dialog.
		DialogInterface.OnCancelListener ocl = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				backMainScreen(-5);
			}
		};
		displayProgressDialog(getString(R.string.recuperandose),
				getString(R.string.preparando_dev), ocl);

		boolean[] arr = savedInstanceState.getBooleanArray("status");
		if (arr == null) // recuperado vacio
		{
			Log.e("oruxmaps-->", "recuperado vacio!!");
			dismissDialog();
			backMainScreen(-8);
		} else {
			tracking = arr[0];
			logging = arr[1];
			trackingAlInicioLogging = arr[3];
			double lon = savedInstanceState.getDouble("x");
			double lat = savedInstanceState.getDouble("y");
			zoomActual = savedInstanceState.getInt("zoom");
			indiceCapaMapaActual = savedInstanceState
					.getInt("indiceCapaMapaActual");
			aplicacion.autoLoadMap = savedInstanceState.getBoolean("autoLoadMap");
			aplicacion.autoLoadMapAlways = savedInstanceState
					.getBoolean("autoLoadMapAlways");
			modoGps = savedInstanceState.getInt("gpsStatus");
			String mapName = savedInstanceState.getString("mapa");

			MapaRaiz mr;
			// Online maps are looked up by source name, which onSaveInstanceState stores as the
			// map name.
			if (savedInstanceState.getBoolean("online")) {
				String onlineSource = savedInstanceState.getString("onlineSource");
				mr = MapaUrlManager2.getMapaUrlManager2().getMapa(onlineSource,aplicacion.directorioMapas);				
			}
			else {
				mr = MapasManager.mapaAqui(mapName);
			}

			if (mr == null) // recuperado vacio
			{
				Log.e("oruxmaps-->", "recuperado mapa vacio!!");
				dismissDialog();
				backMainScreen(-5);
			} else {
				coordCentroMapa.setLatitude(lat);
				coordCentroMapa.setLongitude(lon);
				cargaMapa(mr, indiceCapaMapaActual, coordCentroMapa, null);
				// Mode 0 is the default and is not passed to the tracker.
				if (modoGps != 0)
					this.trackActual.setStatusGps(modoGps);
				if (logging) {
					// intentamos recuperarnos de los datos del servicio
					NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
					// The service is still logging. Its notification with id 1 is removed, and 5 s
					// later restoreFromService adopts its track.
					mNotificationManager.cancel(1); // quitamos la
													// notificacion
													// del servicio
					handler.postDelayed(new Runnable() {
						public void run() {
							if (!destroyed)
								restoreFromService();
						}
					}, 5000);
				} else {
					// The track is reloaded from the database by id off the UI thread and set on
					// the UI thread; -1 means there is no stored track.
					new Thread() {
						public void run() {
							long tA = savedInstanceState.getLong("track");
							if (tA > -1) {
								final Track tr = Track.cargaTrack(tA, true);
								if (tr != null && !destroyed)
									handler.post(new Runnable() {
										public void run() {
											trackActual.setTrack(tr);
										}
									});
							}
							dismissDialog();
						}
					}.start();
					if (tracking) {
						gpsExterno = savedInstanceState.getBoolean("externalgps");
						activaTracking(gpsExterno);
					}
				}
				resetStatusBar();

			}
		}
	}

	/** Restaura las preferencias, no el estado */
	private void restauraPreferenciasUI() {

		// Only visibility follows the preferences here. With autohide, messages 1 and 3 hide the
		// dashboard and the button bars after 10 s.
		if (!aplicacion.muestraEscala)
			lnrLoScale.setVisibility(View.INVISIBLE);
		else
			lnrLoScale.setVisibility(View.VISIBLE);

		if (aplicacion.autohide)
			handler.sendEmptyMessageDelayed(1, 10000);
		else
			lnrLoDashboard.setVisibility(View.VISIBLE);
		if (aplicacion.autohideUp)
			handler.sendEmptyMessageDelayed(3, 10000);
		else {
			lnrLoUp.setVisibility(View.VISIBLE);
			lnrLoDown.setVisibility(View.VISIBLE);
			lnrLoRight.setVisibility(View.VISIBLE);
			lnrLoLeft.setVisibility(View.VISIBLE);
		}
	}

	/** Restaura las preferencias */
	private void restauraPreferencias() {
		// Passing the negated preference locks the orientation when autorotation is off. Dialog 55
		// warns when logging runs with no minimum time or distance. The scale text is refreshed in
		// case the units changed.
		trackActual.resetPreferences();
		rutaActual.resetPreferences();
		cambiaAutorrotacion(!aplicacion.autorotation);
		autorrotacionActivada = aplicacion.autorotation;
		if (logging && aplicacion.minDGPS == 0 && aplicacion.minTGPS == 0)
			showDialog(55);
		if (tracking && aplicacion.alwaysOnOnLogging) {
			if (!lockPantallaSiempreON.isHeld())
				lockPantallaSiempreON.acquire();
		}
		if (tracking)
			dibujaPrecision(aplicacion.precision);
		
		textViewScale.setText(StringUtilities.df2.format(metrosEscala* aplicacion.coefUnitsDist)+aplicacion.unitsDist);
	}

	private void cargaMapaBlanco(double lat, double lon) {
		// Builds a blank map around the point, used when no offline map covers it, then starts
		// tracking.
		MapaRaiz mc = MapaReader.creaMapaBlanco(lat, lon);
		cargaMapa(mc, 0, null, Utilities.creaBitmapBlanco(3, 3, 512));
		// arrancamos el tracking
		if (buttonGpsEnabled != null)
			buttonGpsEnabled.performClick();
	}

	/** Carga un mapa online por su nombre */
	private void cargaMapaOnline(String name, int nivel,
			boolean activaTracking) {
		// An unknown source leaves the screen with code -5.
		MapaRaiz mc = MapaUrlManager2.getMapaUrlManager2().getMapa(name,aplicacion.directorioMapas);
		if (mc != null) {
			cargaMapa(mc, nivel, coordCentroMapa, null);
			if (activaTracking && !tracking && buttonGpsEnabled != null)
				buttonGpsEnabled.performClick();
		} else {
			backMainScreen(-5);
		}
	}

	/**
	 * Carga un mapa a partir de su id, centrado en las coordenadas del centro
	 * del mapa
	 */
	private void cargaMapaOffline(long id) {
		// Linear search by id; an unknown id leaves the current map in place.
		for (MapaRaiz m : MapasManager.mapas()) {
			if (m.id == id) {
				cargaMapa(m, 0, coordCentroMapa, null);
				break;
			}
		}
	}

	/** Cargar mapa desde su nombre */
	private void cargaMapaOffline(String substring) {
		MapaRaiz mc = MapasManager.mapaAqui(substring);
		if (mc == null) {
			dismissDialog();
			backMainScreen(-5);
		} else {

			Location aqui = new Location("");
			// restoreLastPosition returns the saved layer or -1. With -1 the map opens at layer 0
			// with no position, and reiniciaMapa then falls back to the layer centre.
			int nivel = mc.restoreLastPosition(aqui);
			if (nivel != -1)
				cargaMapa(mc, nivel, aqui, null);
			else
				cargaMapa(mc, 0, null, null);

		}
	}

	/** Aqui tengo que conseguir fix para ver que mapas tengo por aqui */
	private void cargaMapaAqui() {
		// Starts tracking with a one-shot listener that stores the first fix; the listener's
		// removal is posted rather than done inside the callback. A return of 1 is handled as a
		// start failure, message 8.
		gpsFix = false;
		int ret = trackActual.empiezaTracking(false,
				3, new CallMeLocation() {
					final CallMeLocation o = this;

					public void callMe(Location location) {
						coordActualesGPS = location;
						gpsFix = true;
						handler.post(new Runnable() {
							public void run() {
								trackActual.borraCallMe(o);
							}
						});
					}
				}, 0, 0);

		if (ret == 1)
			handler.sendEmptyMessage(8);
		else {
			hiloTrabajador = new Thread() {
				public void run() {
					// Polls every 200 ms for the fix; interrupting the thread from the cancel
					// listener ends the sleep and the wait.
					while (gpsFix == false) {
						try {
							Thread.sleep(200);
						} catch (InterruptedException e1) {
							return;
						}
					}
					if (!hiloTrabajador.isInterrupted()) {
						if (coordActualesGPS == null)
							handler.sendEmptyMessage(8);
						else {
							// Picks the best offline map for the fix. The load and the tracking
							// start are posted to the UI thread, and no match sends message 9.
							final MapaRaiz mc = MapasManager.mapaAquiMejor(
									coordActualesGPS.getLongitude(),
									coordActualesGPS.getLatitude());
							dismissDialog();
							if (mc != null) {
								Location loc = new Location(
										coordActualesGPS);
								final int nivel = mc.restoreLastPosition(loc);
								final Location fix = coordActualesGPS;
								// arrancamos el tracking
								handler.post(new Runnable() {
									public void run() {
										if (nivel != -1)
											cargaMapa(mc, nivel, fix, null);
										else
											cargaMapa(mc, indiceCapaMapaActual, fix,null);
										if (buttonGpsEnabled != null)
											buttonGpsEnabled.performClick();
									}
								});
							} else
								handler.sendEmptyMessage(9);
						}
					}
				}
			};
			hiloTrabajador.start();
			DialogInterface.OnCancelListener ocl = new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// Cancelling removes every listener, stops tracking and leaves with code -8.
					trackActual.borraTodosCallMe();
					trackActual.terminaTracking(0);
					hiloTrabajador.interrupt();
					backMainScreen(-8);
				}
			};
			displayProgressDialog(
					getString(R.string.esperando_fix),
					getString(R.string.preparando_dev), ocl);
		}
	}

	/** Cargar un mapa distinto del actual en las coordenadas del centro */
	private void cargaMapaDistintoActual() {
		// Maps covering the centre other than the current one, compared at the current layer's
		// level.
		ArrayList<MapaRaiz> mapas = MapasManager.mejorMapaAquiNoActual(
				coordCentroMapa.getLongitude(), coordCentroMapa.getLatitude(),
				mapaActual, mapaActual.capasMapa[indiceCapaMapaActual].nivelCapa);
		cargaMapaDistintoActual(mapas);
	}

	/**
	 * With none found, the view re-syncs on the current map; exactly one is loaded at once;
	 * several are offered in a list.
	 */
	private void cargaMapaDistintoActual(ArrayList<MapaRaiz> mapas) {

		int cont = mapas.size();
		if (cont == 0) {
			mosaicViewMapa.irXY(xReal, yReal);
		} else if (cont == 1) { // Unico

			MapaRaiz mp = mapas.get(0);
			cargaMapa(mp, 0, coordCentroMapa, null);

		} else { // mostrar lista
			seleccionaMapaOffline(mapas, cont);

		}

	}


    /**
     * Locks movement while the chooser is open. The lock is released on cancel or when cargaMapa
     * refuses the choice; for an accepted choice, reiniciaMapa releases it when it finishes. The
     * chosen entry is looked up again by map name.
     */
    private void seleccionaMapaOffline(final ArrayList<MapaRaiz> mapas, final int cont) {
        final String[] datos = new String[cont];
        for (int i=0 ; i<cont; i++) {
            datos[i] = mapas.get(i).mapName;
        }
        quietoparao = true;
        new AlertDialog.Builder(ActivityMap.this).setTitle(getString(R.string.intro_mapa)).setItems(datos,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        MapaRaiz mp = MapasManager.mapaAqui(datos[which]);
                        if (mp != null)
                            if (!ActivityMap.this.cargaMapa(mp, 0, coordCentroMapa, null))
                                quietoparao = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                quietoparao = false;
                mosaicViewMapa.irXY(xReal, yReal);
            }
        }).create().show();
    }

    /**
     * Returns false and does nothing while a load is running or when the map and layer are already
     * current. When switching from a known position to another map, the layer is chosen to match
     * the current zoom level if the old map has layers, or the current scale otherwise. Drawing is
     * stopped, and reiniciaMapa runs once the view's tile relocator has stopped.
     */
    private boolean cargaMapa(final MapaRaiz mc, int nivel, final Location aqui,
                              final Bitmap[][] mapasCache) {
        if (!cargandoMapa && (mc != mapaActual || indiceCapaMapaActual != nivel)) {
            // Clamps the layer index: for example, layer 7 requested on a map with 5 layers
            // becomes 4.
            if (nivel >= mc.capasMapa.length)
                nivel = mc.capasMapa.length - 1;
            if (mapaActual != null && mapaActual != mc && aqui != null) {
                if (mapaActual.tieneCapas)
                    nivel = mc.bestIndexZoomLevel(
                            mapaActual.capasMapa[indiceCapaMapaActual].nivelCapa, aqui.getLatitude(),
                            aqui.getLongitude());
                else
                    nivel = mc.bestIndexZoomLevelScala(
                            mapaActual.capasMapa[indiceCapaMapaActual].getEscala());
            }
            final int nivelFinal = nivel;
            cargandoMapa = true;
            mosaicViewMapa.setDibujate(false);
            mosaicViewMapa.paraRecolocador(new Runnable() {
                public void run() {
                    if (!destroyed)
                        reiniciaMapa(mc, nivelFinal, aqui, mapasCache);
                }
            },handler);
            return true;
        }
        return false;
    }

    /**
     * Replaces the map or layer while the relocator is stopped. The old map's position is saved,
     * its bitmaps recycled and its source closed, and lockDownloads carries over. Then the new
     * source is opened; a failure only shows a toast. Zoom resets to the table's 1.0 entry plus
     * preZoom and goes to every overlay, the scale is recomputed, and the relocator restart
     * recentres the view.
     */
    private void reiniciaMapa(final MapaRaiz mc, final int nivel, final Location aqui,
                              final Bitmap[][] mapasCache) {
        quietoparao = true;
        if (mapaActual != mc) {
            Toast.makeText(
                    getApplicationContext(),
                    getString(R.string.cargando_map) + " " + mc.mapName,
                    Toast.LENGTH_SHORT).show();
            if (mapaActual != null) {
                aplicacion.saveLastMapa(mapaActual, coordCentroMapa, indiceCapaMapaActual);
                mapaActual.saveLastPosition(coordCentroMapa, indiceCapaMapaActual);
                mosaicViewMapa.reciclaBitmaps();
                mapaActual.getDownloader().closeSource();
                mc.lockDownloads = mapaActual.lockDownloads;
            } // if
            mc.setDownloader(MapDownloaderFactory.getInstance(mc));
            boolean open = mc.getDownloader().openSource(aplicacion.directorioMapas);
            if (!open) {
                Toast.makeText(this, R.string.error_open_map,
                        Toast.LENGTH_LONG).show();
            }
            mapaActual = mc;
            setNombreMapaObs();
        } // if
        // Seleccion de capa
        indiceCapaMapaActual = nivel;
        // deriva plano
        float[] results = {0f, 0f};
        // derivaPlano is the negated initial bearing from calibration point 3 to point 0 of the
        // layer: a bearing of 2 degrees gives -2, and a grid aligned with north gives 0.
        Location.distanceBetween(
                mapaActual.capasMapa[indiceCapaMapaActual].puntos[3].lat,
                mapaActual.capasMapa[indiceCapaMapaActual].puntos[3].lon,
                mapaActual.capasMapa[indiceCapaMapaActual].puntos[0].lat,
                mapaActual.capasMapa[indiceCapaMapaActual].puntos[0].lon, results);
        derivaPlano = -(int) results[1];

        // Reaplicamos el modo de rotacion activo
        if (rotarMapaDireccionArriba) {
            // Rotation angles depend on derivaPlano, so the active mode is applied again with the
            // new value.
            modoRotarMapaDireccionArriba();
        } else if (rotarMapaConBrujula){
            desactivaModoRotarMapaConBrujula();
            modoRotarMapaConBrujula();
        }
        mosaicViewMapa.iniciaMosaico(mapaActual, nivel, mapasCache);

        zoomActual = 8;
        zoomActual += aplicacion.preZoom;

        //Ponemos zoom y traductor
        trackActual.setNivelZoom(zooms[zoomActual]);
        trackActual.setTraductor(mapaActual.capasMapa[nivel].traductor);
        rutaActual.setNivelZoom(zooms[zoomActual]);
        rutaActual.setTraductor(mapaActual.capasMapa[nivel].traductor);
        lineToNextWpt.setNivelZoom(zooms[zoomActual]);
        lineToPositionView.setNivelZoom(zooms[zoomActual]);
        mosaicViewMapa.setImageZoom(zooms[zoomActual],false);
        precisionView.setNivelZoom(zooms[zoomActual]);
        setZoomObs();

        // Keeps the line to the point where GPS scrolling stopped, recomputed in the new layer's
        // pixels.
        if (aplicacion.muestraDistanciaUltimaPosicion && muestraDistanciaPuntoVerde) {
            int[] xy = new int[2];
            mapaActual.capasMapa[nivel].traductor.LatLonToXY(
                    coodUltimoPuntoTracking.getLatitude(),
                    coodUltimoPuntoTracking.getLongitude(), xy);
            // Ponemos la linea a la ultima posicion
            lineToPositionView.setPintate(true);
            lineToPositionView.setFirstPosition(xy[0], xy[1]);
            lineToPositionView.setLastPosition(xReal, yReal);
        }
        setEscalaText();
        // With a preZoom the bar text is divided by the factor: 250 m at factor 2.0 shows 125.
        if (zoomActual != 8) {
            int x = (int) (metrosEscala / zooms[zoomActual]);
            textViewScale.setText(StringUtilities.df2.format(aplicacion.coefUnitsDist * x)
                    + aplicacion.unitsDist);
        }
        callBackPrecision();
        mosaicViewMapa.reiniciaRecolocador(new Runnable() {
            // Runs when the relocator restarts. It unlocks movement, re-enables drawing and
            // centres on the requested point if the layer contains it, otherwise on the map's
            // saved position, otherwise on the layer's centre. cargandoMapa is cleared last, so
            // cargaMapa starts no new load before this one is done.
            public void run() {
                quietoparao = false;
                mosaicViewMapa.setDibujate(true);
                if (aqui!=null && mapaActual.capasMapa[nivel].
                        dentroMapa(aqui.getLatitude(), aqui.getLongitude())) {
                    irLatLon(aqui.getLatitude(), aqui.getLongitude());
                } else { //se averigua ultima posicion e le lleva
                    Location aqui2 = new Location("");
                    if (mapaActual.restoreLastPosition(aqui2) != -1 && mapaActual.capasMapa[nivel].
                            dentroMapa(aqui2.getLatitude(), aqui2.getLongitude())) {
                        irLatLon(aqui2.getLatitude(), aqui2.getLongitude());
                    } else {
                        irXY(mapaActual.capasMapa[nivel].anchoPuntosCalibracion / 2,
                                mapaActual.capasMapa[nivel].altoPuntosCalibracion / 2);
                    }
                }
                actualizaDashboard(14);
                cargandoMapa = false;
            }
        }, handler);
    }

    /**
     * Metres per screen pixel are the layer's metres per pixel at the centre times the density,
     * and the bar is 100 pixels long. For example, 2 m/px at density 1.5 gives metrosPixel 3 and a
     * bar of 300 m times the unit coefficient.
     */
    private void setEscalaText() {
        metrosPixel = mapaActual.capasMapa[indiceCapaMapaActual].getEscalaTrue(
                coordCentroMapa.getLatitude(), coordCentroMapa.getLongitude()) * dips;
        metrosEscala = 100 * metrosPixel;
        textViewScale.setText(StringUtilities.df2.format(aplicacion.coefUnitsDist * metrosEscala) +
                aplicacion.unitsDist);
    }

    /**
     * Items of menu 599: 0 hides the caches, 1 stops geocache navigation, 2 toggles the
     * waypoint-proximity alarm. The dashboard is rebuilt after each of them.
     */
    private void gestionaGeocaching(int modo) {
        switch (modo) {
            case 0: //Ocultar
                ocultaGeocaches();
                break;
            case 1: //Resetear
                desactivaGeocaching();
                break;
            case 2: //alarma POI
                if (!alarmaWpt) {
                    alarmaWpt = true;
                    rutaActual.setAvisadorWpt(aplicacion.distanciaAlarmaWpt);
                } else {
                    rutaActual.resetAvisadorWpt();
                    alarmaWpt = false;
                }
                break;
        }
        placeDashboard();
    }


    /**
     * Mode codes: 0 hide the route, 1 reverse it, 2 toggle routing, 3 toggle waypoint navigation,
     * 33 toggle geocache navigation, 4 toggle the off-route alarm, 5 toggle the waypoint alarm, 6
     * move to the next target. Most codes are toggles, so calling one twice undoes it.
     * rutaActual.startTracking gets 0 for off, 1 for routing, 2 for waypoints and 3 for
     * geocaching.
     */
    private void gestionaRouting(int modo) {
        switch (modo) {
            case 0: //Ocultar
                ocultaRuta();
                break;
            case 1: //Invertir
                rutaActual.reverseRuta();
                break;
            case 2: //Routing
                if (!routing) {
                    // Quitamos la navegacion por waypoints si estaba
                    if (wptNavigation) {
                        // Routing and waypoint navigation exclude each other, so the waypoint mode
                        // is stopped first.
                        wptNavigation = false;
                        rutaActual.startTracking(0, trackActual);
                    }
                    routing = true;
                    rutaActual.startTracking(1, trackActual);
                } else {
                    routing = false;
                    alarmaRuta = false;
                    alarmaWpt = false;
                    rutaActual.resetAvisadorAlejamiento();
                    rutaActual.resetAvisadorWpt();
                    rutaActual.startTracking(0, trackActual);
                }
                break;
            case 33: //Navegacion geocaches
            case 3: //Navegacion waypoints
                if (!wptNavigation && !geocaching) {
                    // Navigation needs at least one waypoint in the route.
                    if (rutaActual.getTrack().wayPoints.size() == 0) {
                        Toast.makeText(this, getString(R.string.no_wpts_curr),
                                Toast.LENGTH_LONG).show();
                        break;
                    }
                    // Paramos routing si estaba
                    if (routing) {
                        routing = false;
                        rutaActual.startTracking(0, trackActual);
                    }
                    if (modo == 3) {
                        wptNavigation = true;
                        rutaActual.startTracking(2, trackActual);
                    } else {
                        geocaching = true;
                        rutaActual.startTracking(3, trackActual);
                    }

                    rutaActual.resetAvisadorAlejamiento();
                    // The line runs from the centre to the current target's pixel position;
                    // callBackMovimiento keeps it updated.
                    lineToNextWpt.setPintate(true);
                    lineToNextWpt.setFirstPosition(xReal, yReal);
                    PuntoInteresMapa poi = rutaActual.getCache();
                    lineToNextWpt.setLastPosition(poi.x, poi.y);
                    mosaicViewMapa.invalidate();
                } else {
                    wptNavigation = false;
                    geocaching = false;
                    alarmaRuta = false;
                    alarmaWpt = false;
                    rutaActual.resetAvisadorAlejamiento();
                    rutaActual.resetAvisadorWpt();
                    rutaActual.startTracking(0, trackActual);
                    rutaActual.resetPoiNav();
                    lineToNextWpt.setPintate(false);
                    mosaicViewMapa.invalidate();
                }
                break;
            case 4: //Alarma alejamiento
                // Turning the alarm on also starts routing. While waypoint navigation runs, the
                // request is ignored in both directions.
                if (!alarmaRuta && !wptNavigation) {
                    if (!routing) gestionaRouting(2);
                    alarmaRuta = true;
                    rutaActual.setAvisadorAlejamiento(aplicacion.distanciaAlarmaRuta);
                } else {
                    if (!wptNavigation) {
                        rutaActual.resetAvisadorAlejamiento();
                        alarmaRuta = false;
                    }
                }
                break;
            case 5: //Alarma POI
                if (!alarmaWpt) {
                    // The waypoint alarm also starts routing, unless routing or waypoint
                    // navigation is already running.
                    if (!routing && !wptNavigation) gestionaRouting(2);
                    alarmaWpt = true;
                    rutaActual.setAvisadorWpt(aplicacion.distanciaAlarmaWpt);
                } else {
                    rutaActual.resetAvisadorWpt();
                    alarmaWpt = false;
                }
                break;
            case 6:  //Siguiente POI
                rutaActual.nextPoiNav();
                actualizaDashboard(1);
                mosaicViewMapa.invalidate();
                break;
        }
        placeDashboard();
        resetStatusBar();
    }

    /**
     * Hides the route and replaces it with an empty track, turning off routing, waypoint
     * navigation and both alarms.
     */
    private void ocultaRuta() {
        muestraRuta = false;
        rutaActual.resetAvisadorAlejamiento();
        rutaActual.resetAvisadorWpt();
        if (routing || wptNavigation) {
            alarmaRuta = false;
            alarmaWpt = false;
            routing = false;
            wptNavigation = false;
            lineToNextWpt.setPintate(false);
            rutaActual.startTracking(0, trackActual);
        }
        rutaActual.setPintate(false);
        rutaActual.setTrack(new Track());
        placeDashboard();
        mosaicViewMapa.invalidate();
        actualizaDashboard(8);
    }


    /**
     * Stops geocache navigation and hides the route layer that showed the caches.
     */
    private void ocultaGeocaches() {
        desactivaGeocaching();

        muestraCache = false;
        muestraRuta = false;
        rutaActual.setPintate(false);
        placeDashboard();
        mosaicViewMapa.invalidate();
        actualizaDashboard(8);
    }


    /**
     * Loads a stored track by id off the UI thread and shows it as the current track, centred on
     * its last point (stored as degrees times 1e7). The UI part is skipped if the activity was
     * destroyed in the meantime.
     */
    private void cargaTrack(final long rut) {
        new Thread() {
            public void run() {
                final Track tr = Track.cargaTrack(rut, true);
                if (tr != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            if (!destroyed) {
                                trackActual.setTrack(tr);
                                // Nos movemos al ultimo punto
                                PuntoTrack mpt = ActivityMap.this.trackActual.track.ultimoPunto();
                                if (mapaActual != null && mpt != null) {
                                    irLatLon(mpt.lat / 1e7, mpt.lon / 1e7);
                                }
                                mosaicViewMapa.invalidate();
                                actualizaDashboard(2);
                            }
                        }
                    });
                } else {
                    safeToast(R.string.msg_trck_ko, Toast.LENGTH_SHORT);
                }
            }
        }.start();
    }

    /**
     * Lists the route files of the routes directory; the chosen name is appended to the directory
     * path.
     */
    private void seleccionaRuta() {
        final String[] datos = RutaTracker.dameRutasDirectorio(aplicacion.directorioRutas);
        new AlertDialog.Builder(this).setTitle(R.string.intro_ruta).setItems(datos,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(getApplicationContext(), R.string.proceso_largo,
                                Toast.LENGTH_SHORT).show();
                        cargaRuta(-1, aplicacion.directorioRutas + datos[which], false);
                    }
                }).create().show();
    }

    /**
     * A null ruta loads route rut from the database; otherwise the file is parsed. With backtrack,
     * the route is reversed, routing is toggled and logging starts if it is off. A failure or a
     * destroyed activity only shows a toast.
     */
    private void cargaRuta(final long rut, final String ruta, final boolean backtrack) {
        new Thread() {
            public void run() {
                final Track tr;
                if (ruta == null)
                    tr = Track.cargaTrack(rut, true);
                else
                    tr = RutaTracker.leeRuta(ruta, true);
                if (destroyed || tr == null) {
                    safeToast(R.string.msg_ruta_ko, Toast.LENGTH_SHORT);
                } else
                    handler.post(new Runnable() {
                        public void run() {
                            if (!destroyed) {
                                rutaActual.setTrack(tr);
                                rutaCargada();
                                if (backtrack) {
                                    // Invertimos la ruta y activamos el routing
                                    gestionaRouting(1);
                                    gestionaRouting(2);
                                    if (!logging && buttonTrack != null) buttonTrack.performClick();
                                }
                            }
                        }
                    });
            }
        }.start();
    }

    /**
     * nuevo is 0 for a new track, 1 to continue the current one and 2 for a new segment, matching
     * the three buttons of dialog 1. Tracking starts first if needed. A new track gets a database
     * row; if that fails, tracking is undone only when this call started it. Returns true once
     * logging and the service are running.
     */
    private boolean activaLogging(int nuevo) {
        if (aplicacion.minDGPS == 0 && aplicacion.minTGPS == 0) showDialog(55);
        if (!tracking) {
            trackingAlInicioLogging = false;
            boolean res = activaTracking(false);
            if (!res)
                return false;
        } else {
            trackingAlInicioLogging = true;
        }
        if (nuevo == 0) {
            // Creamos un tracklog
            trackActual.resetTrack();
            if (pulsometroActivo) trackActual.setHeartLog(heartLogger.getHeartBeatLog());
            if (trackActual.track.updateTrackLogCompletoDB() == -1) {
                Toast.makeText(getApplicationContext(),
                        R.string.error_no_log_create, Toast.LENGTH_SHORT).show();
                if (!trackingAlInicioLogging) desactivaTracking();
                return false;
            }
        }
        // Same listener as plain tracking, now with the autosegment time and distance.
        trackActual.empiezaTracking(gpsExterno, nuevo, callMeNewLocation, aplicacion.autoTime, aplicacion.autoDist);
        logging = true;

        // Empezamos el servicio
        startService();
        // Apariencia de la barra de estado
        resetStatusBar();
        // Repintamos mosaico
        mosaicViewMapa.invalidate();

        // Aviso de inicio del log
        Toast.makeText(
                getApplicationContext(),
                getString(R.string.gps_logging)
                        + (aplicacion.autoTime + aplicacion.autoDist == 0 ? ""
                        : "\n" + getString(R.string.autosegment) + ":\n"
                        + getString(R.string.minutos_autosegemt) + ": "
                        + aplicacion.autoTime / 60000 + "\n"
                        + getString(R.string.dist) + "(" + aplicacion.unitsDist + "): "
                        + aplicacion.autoDist
                        * aplicacion.coefUnitsDist),
                Toast.LENGTH_LONG).show();
        placeDashboard();
        return true;
    }

    /**
     * The service is stopped through a binding first. trackingTambien false keeps tracking running
     * and only ends the log mode. Export to GPX and/or KML runs on a worker thread and reports
     * through safeToast.
     */
    private void desactivaLogging(boolean trackingTambien) {
        logging = false;
        stopService();
        resetStatusBar();
        if (trackingTambien) {
            desactivaTracking();
        } else {
            trackActual.terminaTracking(1);
            placeDashboard();
        }

        if (aplicacion.exportaGPX || aplicacion.exportaKML) {
            new Thread(new Runnable() {
                public void run() {
                    Track tk = trackActual.track;
                    boolean ok = false;
                    if (aplicacion.exportaGPX)
                        ok = Utilities.guardarTrackGPX(aplicacion.directorioRutas, tk);
                    if (aplicacion.exportaKML)
                        ok = Utilities.guardarTrackKML(aplicacion.directorioRutas, tk);
                    if (ok) {
                        safeToast(R.string.file_create, Toast.LENGTH_LONG);
                    } else {
                        safeToast(R.string.error_file_create, Toast.LENGTH_LONG);
                    }
                }
            }).start();
        }
    }

	/**
	 * resetStatusBar relies on this index order; index 8 is the compass view.
	 */
	private void iniciaStatusBar() {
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

	/**
	 * Each icon shows one state flag; the two GPS mode icons stand for modoGps 2 and 1.
	 */
	private void resetStatusBar() {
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
		// Mode 3 with no autosegment (0 ms, 0 m); a result of 0 is taken as success. On success
		// the wake lock is taken if configured and the screen is rebuilt. On failure tracking is
		// left false.
		int res = trackActual.empiezaTracking(
				external, 
				3, 
				callMeNewLocation, 
				0L, 
				0.0F);
		if (res==0) {
			gpsExterno = external;
			tracking = true;
			if (aplicacion.alwaysOnOnLogging && !lockPantallaSiempreON.isHeld()) 
				lockPantallaSiempreON.acquire();
			resetStatusBar();
			placeDashboard();
			return true;
		} else			
			return tracking = false;
	}

	/**
	 * Stops the GPS and forgets the last fix. With no bearing left, the map angle returns to
	 * derivaPlano in direction-up mode and the cursor points up.
	 */
	private void desactivaTracking() {
		tracking = false;
		trackActual.terminaTracking(0);
		if (gpsExterno) GpsManager.getGpsManager().disconnect();
		trackActual.borraCallMe(callMeNewLocation);
		lineToPositionView.setPintate(false);
		muestraDistanciaPuntoVerde = false;
		textViewDistancia.setVisibility(View.INVISIBLE);
		if (lockPantallaSiempreON.isHeld()) lockPantallaSiempreON.release();
		coordActualesGPS = null;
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
		// The heading passed on is declination plus sensor azimuth plus screen rotation: 1.5 + 120
		// + 0 gives 121 after the int cast. Declination needs a position, so it is computed at the
		// first reading that has a fix.
		SensorManager mSML = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		if (orientationListener==null) {
			orientationListener = new SensorEventListener() {

				public void onAccuracyChanged(Sensor sensor, int accuracy) {
					// No implementado
				}

				public void onSensorChanged(SensorEvent event) {
					float sc = event.values[0];
					if (!calculadaDeclinacion && ActivityMap.this.coordActualesGPS!=null) {
						calculadaDeclinacion = true;
						GeomagneticField m = new GeomagneticField(
								(float)ActivityMap.this.coordActualesGPS.getLatitude(),
								(float)ActivityMap.this.coordActualesGPS.getLongitude(),
								(float)ActivityMap.this.coordActualesGPS.getAltitude(),
								System.currentTimeMillis());
						declinacion = m.getDeclination();
					}
					callBackCompass((int)(declinacion+sc+anguloRotacionPantalla), false);
				}
			};
		}	
		mSML.registerListener(orientationListener, mSML.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_NORMAL);
		placeDashboard();
	}

	/**
	 * Resets calculadaDeclinacion, so the next registration recomputes declination at the position
	 * current then.
	 */
	private void desactivaSensorBrujula() {
		SensorManager mSML = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		if(mSML!=null && orientationListener!=null) 
			mSML.unregisterListener(orientationListener);
		calculadaDeclinacion = false;
		placeDashboard();
	}

	// deja mapa, cursor y brujula sin rotacion
	private void resetRotacionesCentroMapa() {
		// Leaves the map, the cursor and the compass viewer unrotated.
		mosaicViewMapa.setAngulo(0);
		mosaicViewMapa.setRotacion(false);
		centroView.setDireccion(0);
		brujulaView2.setDireccion(0);
		mosaicViewMapa.invalidate();
		centroView.invalidate();
		brujulaView2.invalidate();
	}

	/**
	 * Shows the compass without rotating the map. force redraws with the current azimut even if it
	 * has not changed.
	 */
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

	/**
	 * The sensor stays on while the map still rotates with the compass.
	 */
	private void desactivaModoSoloBrujula() {
		muestraBrujula = false;
		if (!rotarMapaConBrujula) {
			azimut=0;
			desactivaSensorBrujula();
			resetStatusBar();
			viewCursor=false;
			brujulaView2.setVisibility(View.GONE);
		}
	}

	/**
	 * Rotates the map with the compass heading, using the same sensor registration as the plain
	 * compass.
	 */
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

	/**
	 * The sensor stays on while the plain compass is still shown.
	 */
	private void desactivaModoRotarMapaConBrujula() {
		rotarMapaConBrujula = false;
		if (!muestraBrujula) {
			azimut = 0;
			desactivaSensorBrujula();
			viewCursor = false;
			brujulaView2.setVisibility(View.GONE);
		}
		resetStatusBar();
		resetRotacionesCentroMapa();
	}

	/**
	 * The arrow points along the GPS bearing corrected for the grid: -derivaPlano - bearing. modo
	 * is passed on to the cursor view.
	 */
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

	/**
	 * The map angle is derivaPlano plus the tracker's heading, so the direction of travel points
	 * up; the cursor stays upright.
	 */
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

	/**
	 * Turning the circle off also zeros it, so a stale radius is not drawn.
	 */
	private void dibujaPrecision(boolean pinta) {
		if (pinta) {
			precisionView.setPintate(true);
			callBackPrecision();
		}
		else {
			precisionView.setPrecision(0, 0, 0);
			precisionView.setPintate(false);
		}
		mosaicViewMapa.invalidate();
	}

	/**
	 * Sets the target cache and the position on the route tracker, then toggles geocache
	 * navigation through gestionaRouting(33).
	 */
	private void activaGeocaching(PuntoInteresMapa mp) {
		rutaActual.setCache(mp);
		rutaActual.posicionActual(coordCentroMapa, 0);
		rutaActual.startTracking(3, trackActual);
		gestionaRouting(33);
	}

	/**
	 * Stops the route tracker and toggles geocache navigation through gestionaRouting(33).
	 */
	private void desactivaGeocaching() {
		rutaActual.startTracking(0, trackActual);
		gestionaRouting(33);
		mosaicViewMapa.invalidate();
	}

	// Va a una lat/lon nueva, pero cuidaro si el mapa esta bloqueado
	private void irLatLon(double lat, double lon) {
		// Ignored while a map load or the map chooser holds the lock.
		if (!quietoparao) {
			setXY(lat, lon);
			callBackMovimiento();
		}
	}

	/**
	 * Calibration shifts are added before conversion: with shiftLat 0.001, latitude 40.0 maps to
	 * the pixel of 40.001.
	 */
	private void setXY(double lat, double lon) {
		// recalcula xReal/yReal con lat/lon
		coordCentroMapa.setLatitude(lat);
		coordCentroMapa.setLongitude(lon);
		int[] coord={0,0};				
		mapaActual.capasMapa[indiceCapaMapaActual].traductor.LatLonToXY(lat+shiftLat,lon+shiftLon,coord);
		xReal = coord[0];
		yReal = coord[1];
	}

	/**
	 * Reverse of the lat/lon overload: the shift is subtracted after conversion, so a round trip
	 * returns the same lat/lon.
	 */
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
		// Also ignored before any map is loaded, since setXY needs its translator.
		if (!quietoparao && mapaActual!=null) {
			setXY(x, y);
			callBackMovimiento();
		}
	}

	/**
	 * Rotation follows every fix, even while paused. The position, the precision circle, the
	 * dashboard and the sun times update only when not paused, and the map recentres only while
	 * GPS scrolling is on.
	 */
	private void callBackGPS(Location l) {
		coordActualesGPS = l;
		// La actualizacion de atributos o foco del mapa necesita el gps
		if(rotarMapaDireccionArriba) {
			mosaicViewMapa.setAngulo(derivaPlano+(int)coordActualesGPS.getBearing());
			if (viewCursor && (rotarMapaConBrujula || muestraBrujula))
				brujulaView2.setDireccion(-azimut+coordActualesGPS.getBearing());
		}
		else if (rotarMapaConBrujula) {
			// With compass rotation, the arrow shows the bearing relative to the rotated map:
			// azimut minus bearing.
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

	/**
	 * The radius in screen pixels is the accuracy in metres divided by metres per pixel: 15 m at 3
	 * m/px gives 5.
	 */
	private void callBackPrecision(){
		if (mapaActual!=null && aplicacion.precision && coordActualesGPS != null && tracking) {
			mapaActual.capasMapa[indiceCapaMapaActual].traductor.LatLonToXY(
					coordActualesGPS.getLatitude(),
					coordActualesGPS.getLongitude(),
					xyGps
			);
			precisionView.setPrecision(coordActualesGPS.getAccuracy()/(float)metrosPixel, xyGps[0], xyGps[1]);
		}
	}

	/**
	 * Changes under two degrees are ignored, so 100 to 101 is dropped and 100 to 102 applied;
	 * force skips the check. In compass rotation the map angle is derivaPlano plus azimut.
	 */
	private void callBackCompass(int azimut, boolean force) {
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

	/**
	 * Refreshes the coordinate text and the lines, then moves the view. In "always" mode the best
	 * offline map at the centre is loaded at its last layer if it differs from the current one. In
	 * "on" mode another map is looked for only once the centre leaves the current layer's
	 * calibrated area.
	 */
	private void callBackMovimiento() {
		setCoordenadasObs();
		if (geocaching || wptNavigation) {
			PuntoInteresMapa p = rutaActual.getCache();
			lineToNextWpt.setLastPosition(p.x, p.y);
			lineToNextWpt.setFirstPosition(xReal, yReal);
		}
		if (!gpsScrolling) lineToPositionView.setLastPosition(xReal, yReal);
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

	/**
	 * Centres on the route's first track point (stored as degrees times 1e7), or on its first
	 * waypoint when the route has no points.
	 */
	private void  vetePrimerPuntoRuta() {
		if (rutaActual.getTrack()==null || mapaActual==null) return;
		PuntoTrack mpt = rutaActual.getTrack().primerPunto();
		if (mpt!=null) irLatLon(mpt.lat/1E07,mpt.lon/1E07);
		else {
			PuntoInteresMapa poi = rutaActual.getTrack().primerWpt();
			if (poi!=null) irLatLon(poi.lat, poi.lon);
		}
	}

	private void veteWpt(int wpt) {
		// Indexes past the end are ignored.
		if (rutaActual.getTrack().wayPoints.size()<= wpt || mapaActual==null) return;
		PuntoInteresMapa poi = rutaActual.getTrack().wayPoints.get(wpt);
		irLatLon(poi.lat, poi.lon);

	}

	/**
	 * Expects rutaActual to hold the new track already. It shows the track and centres on its
	 * first point or on waypoint wptIr, then resets wptIr.
	 */
	private void rutaCargada () {
		// precondicion es que RutaTracker rutaActual ya viene con la ruta instanciada
		if (rutaActual.getTrack()!=null) {
			muestraRuta = true;
			rutaActual.actualizaPosicionamiento();
			rutaActual.setPintate(true);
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

	/**
	 * Makes the cursor visible and stops the arrow rotation before setCursor applies a new mode.
	 */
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


	/**
	 * 1 rotates with the compass and 2 puts the direction of travel up; any other value leaves the
	 * map unrotated. Callers turn off the previous mode with resetMapMode first.
	 */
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
		modoMapa = which;
	}

	// 0: cursor fijo; cualquier otro valor rota el cursor
	private void setCursor(int which) {
		// The value is kept in modoCursor so it can be applied again after preferences change.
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

	/**
	 * Acts only when fromZoom is true, as for the measure menu item, or while tracking. Each call
	 * restarts the idle timer. The first call of a pause also stores the centre as the origin of
	 * the distance line and readout, and schedules runGPSScroll.
	 */
	private void desactivaScrolling(boolean fromZoom) {
		if (fromZoom || tracking) {
			// si no estamos haciendo tracking ignoro el evento
			
			ultimoMovimiento = System.currentTimeMillis();
			
			// si tengo que recalcular desactivo GPSscrolling
			if (fromZoom || gpsScrolling) {
				gpsScrolling = false;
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

	/**
	 * Clamped to the last index: index 12 plus 5 gives 14.
	 */
	private void hacerZoomUpDigital(int niveles) {
		if (zoomActual <= maxZoom) {
			int fin=zoomActual+niveles;
			zoomActual = fin <= maxZoom ? fin : maxZoom;
			setZoomDigital(zooms[zoomActual]);
		}
	}

	/**
	 * Clamped to 0: index 2 minus 5 gives 0.
	 */
	private void hacerZoomDownDigital(int niveles) {
		if (zoomActual >= 0) {
			int fin=zoomActual-niveles;
			zoomActual = fin >=0 ? fin : 0;
			setZoomDigital(zooms[zoomActual]);
		}
	}

	// aplica el factor de zoom digital a mapa, ruta, track y lineas, y actualiza la escala
	private void setZoomDigital(float val) {

		// val may fall between table entries during a pinch; zoomActual itself is not changed. The
		// bar text is metrosEscala divided by the factor: 300 m at 1.5 shows 200.
		mosaicViewMapa.setImageZoom(val, true);
		rutaActual.setNivelZoom(val);
		trackActual.setNivelZoom(val);
		lineToNextWpt.setNivelZoom(val);
		lineToPositionView.setNivelZoom(val);
		setZoomObs();
		actualizaDashboard(4);	
		int x=(int) (metrosEscala/val);
		textViewScale.setText(StringUtilities.df2.format(aplicacion.coefUnitsDist*x)+aplicacion.unitsDist);
		callBackPrecision();		
	}

	/**
	 * Jumps layers, clamped to the last one: on 3 layers, index 1 plus 5 gives index 2.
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
	 * Order of choice: keep zooming digitally if the digital zoom is off its base value (8 plus
	 * preZoom); else load the next layer if it contains the centre; else, on a layered offline map
	 * at its last layer with zoomAutoload on, switch to a more detailed map; else zoom digitally.
	 * For example, with preZoom 0, index 8 and layer 0 of 3, it loads layer 1.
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
	 * Jumps layers, clamped to layer 0.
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
	/**
	 * Mirror of hacerZoomUp(): a digital step first when off the base value, then the previous
	 * layer, then a less detailed map when at layer 0, then a digital step.
	 */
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
	 * Resets the index to 8 without adding preZoom.
	 */
	private void resetZoom() {
		zoomActual = 8;
		setZoomDigital(zooms[zoomActual]);
	}
	/**
	 * Applies a stored index again; onResume uses it to restore the digital zoom.
	 */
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
	/**
	 * On API levels below 5, a long press on the map zooms out.
	 */
	public void onLongPress(MotionEvent e) {
		if (aplicacion.versionAndroid < 5) hacerZoomDown();
	}
	/**
	 * The D-pad keys and the double tap also call this, with null events. In the rotated modes the
	 * drag vector is rotated by the map angle (0.017453293 converts degrees to radians) so the map
	 * moves under the finger. Dividing by the zoom factor turns screen pixels into map pixels: a
	 * 100 px drag at factor 2.0 moves 50.
	 */
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {
		if (rotarMapaDireccionArriba) {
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
		irXY(xReal + (int) (distanceX / zooms[zoomActual]), yReal + (int) (distanceY / zooms[zoomActual]));
		actualizaDashboard(2);
		return true;
	}
	public void onShowPress(MotionEvent e) {
	}

	/**
	 * Hides the view after 10 s, unless the activity has been destroyed by then.
	 */
	private void postHideLayout(final View v) {
		if (v!=null) handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (!destroyed) v.setVisibility(View.GONE);
			}
		}, 10000);
	}

	/**
	 * Reveals the edges whose bits are set in tocado and, with autohide on, schedules them to hide
	 * again; the bottom bit also reveals the lower dashboard.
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
		tocado = -1;
	}
	/**
	 * Coordinates are raw screen pixels. A second tap within 300 ms recentres on the tap if it is
	 * more than 40 px from the centre, then zooms in. A single tap in a hidden edge band reveals
	 * it after 300 ms. Any other tap is hit-tested against track waypoints, then route waypoints,
	 * in map pixels: with screen width 480, x 300 and xReal 1000, the test uses 1060.
	 */
	public boolean onSingleTapUp(MotionEvent e) {
		int y = (int)e.getRawY();
		int x = (int)e.getRawX();
		long tempT = System.currentTimeMillis();
		if (tempT - ultimaTecla < 300) {
			// double tap
			ultimaTecla = 0;
			tocado = -1;
			int xx = x - anchoPantalla /2;
			int yy = y - altoPantalla /2;
			if (Math.abs(xx)> 40 || Math.abs(yy) > 40) onScroll(null, null, xx, yy);
			hacerZoomUp();
			return true;
		} else {
			ultimaTecla = tempT;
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
			PuntoInteresMapa poi = trackActual.tap(xReal+x-anchoPantalla/2,yReal+y-altoPantalla/2);
			boolean trackpoi = true;
			// Track waypoints get edit and delete actions; route waypoints get geocache navigation
			// instead.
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

	/**
	 * A second finger more than 2 px from the first starts a pinch. Each move sets the factor to
	 * the current factor times the spacing ratio, so 1.0 with fingers going from 100 to 150 px
	 * shows 1.5. On release, calculaZoom snaps to a layer or table step. While pinching, moves
	 * bypass the gesture detector, so no scroll or tap is seen.
	 */
	public boolean onTouchEvent(MotionEvent rawEvent) {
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
			if (oldDist > 2f) {
                mode = MODE_ZOOM;
                gestureScanner.onTouchEvent(rawEvent);
        	}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == MODE_ZOOM) {
				newDist = spacing(event);
				if (newDist > 2f) {
					float scale = (newDist / oldDist);
					setZoomDigital(zooms[zoomActual] + (scale - 1)
							* zooms[zoomActual]);
				}
			} 
		}
		return (mode==MODE_ZOOM) ? true : gestureScanner.onTouchEvent(rawEvent);
	}
	
	/**
	 * The step count is floor(log2(ratio)) + 1: ratio 1.5 gives 1 and ratio 4.2 gives 3.
	 * zoomActual still holds the pre-pinch index, because live pinching does not change it. Steps
	 * past index 8 become layer jumps while deeper layers remain: index 8 with 2 steps loads two
	 * layers deeper. Otherwise table steps are applied, and 0 steps only restore the current
	 * factor.
	 */
	private void calculaZoom(float oldVal, float newVal) {
		if (newVal > oldVal) {
			int l =  (int)(Math.log(newVal / oldVal) / Math.log(2)) + 1;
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
       // Euclidean distance between the first two pointers.
       float x = event.getX(0) - event.getX(1);
       float y = event.getY(0) - event.getY(1);
       return (float) Math.sqrt(x * x + y * y);
    }

	// We can be in one of these 3 states
    private static final int MODE_NONE = 0;
    /**
     * Touch states for onTouchEvent; MODE_DRAG only marks a gesture in progress.
     */
    private static final int MODE_DRAG = 1;
    private static final int MODE_ZOOM = 2;
	/**
	 * Trackball movement times 100 moves the map in pixels. It is rotated in direction-up mode and
	 * ignored during compass rotation. Any press toggles the button bars.
	 */
	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		if (aplicacion.trackBallActivado && event.getAction() == MotionEvent.ACTION_MOVE) {
			float x = event.getRawX()*100;
			float y = event.getRawY()*100;
			double xx = x;
			double yy = y;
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
	/**
	 * Hides all four button bars when the top one is shown; otherwise reveals all four (tocado 15
	 * = 1|2|4|8).
	 */
	private void centroPulsado() {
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
	/**
	 * Volume-key releases are consumed as well, since onKeyDown uses these keys for zoom.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) return true;
		else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) return true;
		return super.onKeyUp(keyCode, event);
	}
	/**
	 * In calibration, the menu key applies the shift. The back key abandons it, returning to the
	 * start point held in shiftLat/shiftLon and zeroing both. Outside calibration, back is refused
	 * while logging, and two presses within 4 s save the map position and leave. The D-pad keys
	 * scroll 10 px. The volume keys zoom through layers or digitally, depending on
	 * aplicacion.volKeys.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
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

	/**
	 * Request codes: 0 preferences, 363 and 666 the track and waypoint lists (resultCode chooses
	 * the action), 99999 photo, 45678 route file, 8778778 map selector, 7766677 and 77611677
	 * Bluetooth enabling, 4555 waypoint edit, 4554 waypoint creation or search, 9889 map
	 * downloader. Waypoint changes are saved to the track's database row at the end.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		boolean cambioWpts = false;
		switch (requestCode) {
		case 0:
			final boolean autorotacionTemp = aplicacion.autorotation;
			final boolean autorotacionTemp2 = autorrotacionActivada;
			final int oldCur = aplicacion.modoCursor;
			aplicacion.restorePreferences();
			if (autorotacionTemp == aplicacion.autorotation) {
				if (autorotacionTemp != autorotacionTemp2) {
					cambiaAutorrotacion(autorrotacionActivada);
				}
			}
			placeDashboard();
			restauraPreferencias();
			restauraPreferenciasUI();
			resetMapMode();
			setModoMapa(modoMapa);
			resetCentroView();
			// A cursor mode chosen at runtime is kept unless the preference itself changed.
			if (oldCur != aplicacion.modoCursor) {
				modoCursor = aplicacion.modoCursor;
			}
			setCursor(modoCursor);

			break;
		case 363:
		case 666:
			cambioWpts = true;
			if (data == null) {
				break;
			}
			// Loading a track is refused while logging, since it would replace the logged track.
			if (resultCode == 363) {
				if (logging) {
					Toast.makeText(getApplicationContext(), R.string.disable_logging_first, Toast.LENGTH_LONG).show();
					break;
				}
				final long t = data.getLongExtra("track", -1);
				if (t > -1) {
					cargaTrack(t);
				}
			} else if (resultCode == 364) {
				final long t = data.getLongExtra("route", -1);
				if (t > -1) {
					cargaRuta(t, null, false);
				}
            } else if (resultCode == 636 || resultCode == 696) {
				// New waypoints are appended to the route and the map centres on the first of
				// them: a route with 4 waypoints gets wptIr 4. Result 696 also opens the route
				// list.
				final long wpts[] = data.getLongArrayExtra("wpts");
				if (wpts != null && wpts.length > 0) {
					if (rutaActual.getTrack() == null) {
						rutaActual.setTrack(new Track());
					}
					wptIr = rutaActual.getTrack().wayPoints.size();
					PuntoInteresMapa.addPuntosFromDB(rutaActual.getTrack().wayPoints, wpts);
					rutaCargada();
					wptIr = -1;
					if (resultCode == 696) {
						muestraWpts(1);
					}
				}
			} else if (resultCode == 686 || resultCode == 575) {
				// Builds a route whose single segment joins the chosen waypoints in order.
				final long wpts[] = data.getLongArrayExtra("ruta");
				if (wpts != null && wpts.length > 0) {
					final Track temp = new Track();
					PuntoInteresMapa.addPuntosFromDB(temp.wayPoints, wpts);
					final ArrayList<PuntoTrack> ptm = new ArrayList<PuntoTrack>();
					temp.anyadeSegmento();
					temp.trkActual.trackPoints = ptm;
					for (final PuntoInteresMapa wpw : temp.wayPoints) {
						final PuntoTrack pto = new PuntoTrack(wpw.lon, wpw.lat,
								(int) (wpw.alt), 0L);
						ptm.add(pto);
					}
					temp.restetAnalisis();
					rutaActual.setTrack(temp);
					rutaCargada();
					// Each branch switches off the running mode, so the final gestionaRouting(3)
					// turns waypoint navigation on; logging then starts if it is off.
					if (resultCode == 575) {
						if (routing) {
							gestionaRouting(2);
						} else if (wptNavigation) {
							gestionaRouting(3);
						} else if (geocaching) {
							gestionaRouting(3);
						}
						gestionaRouting(3);
                        if (!logging) {
                            if (buttonTrack != null) {
                                buttonTrack.performClick();
                            }
                        }
					}
				}
			}
			break;
		case 99999:
			// photoUri is set when the camera path was used; the gallery path returns the URI in
			// data.
			if (data == null && photoUri == null) {
				break;
			}
			Uri puri=null;
			if (photoUri!=null) {
				puri=photoUri;
			} else {
				puri=data.getData();
			}
			if (puri == null) {
				break;
			}
			Cursor c;
			// Resolves the file path through the DATA column. If the file is not empty, the image
			// is attached to the last track waypoint, the one the long press created.
			c = getContentResolver().query(puri,
					new String[] { MediaStore.MediaColumns.DATA }, null, null,
					null);
			if (c != null) {
				if (c.getCount() > 0) {
					c.moveToFirst();
					final String cadena = c.getString(0);
					final File f = new File(cadena);
					if (f.exists() && f.length() > 0) {
						final PuntoInteresMapa poi = trackActual.track.wayPoints
								.get(trackActual.track.wayPoints.size() - 1);
						final WaypointExtension wptExt = new WaypointExtension(
								WaypointExtension.TIPO.IMAGEN, cadena, 0);
						poi.extensiones.add(wptExt);
						poi.updateFromDB();
					}
				}
				c.close();
			}
			photoUri = null;
			break;
		case 45678:
			if (resultCode == RESULT_OK) {
				if (data != null) {
					// Path of the route file chosen in the picker.
					String filename = data.getData().getPath();
					if (filename != null) {
						cargaRuta(-1, filename, false);
					}
				}
			}
			break;
		case 8778778:
			// Result 99 carries an online map name or, when that is absent, an offline map id.
			if (resultCode == 99) {
				final String mapName = data.getStringExtra("mapaName");
				if (mapName != null) {
					cargaMapaOnline(mapName, 0, false);
				} else {
					// Mapa offline
					final long mapId = data.getLongExtra("mapaId", -1);
					if (mapId > -1) {
						cargaMapaOffline(mapId);
					}
				}
			}
			break;
		case 7766677: // activacion de bluetooth en gps externo
			// Connects the receiver only if Bluetooth is now on and an address is configured.
			final int res = BluetoothService.isBTEnabled();
			if (res == 0) {
				if (aplicacion.externalGpsMac.length() == 17) {
					GpsManager.getGpsManager().connect(
							aplicacion.externalGpsMac, handler);
				}
			}
			break;
		case 77611677: // activacion de bluetooth en heart rate
			final int re = BluetoothService.isBTEnabled();
			if (re == 0) {
				activaHeartRate();
			}
			break;
		case 4555:
			if (data != null) {
				// The edited waypoint is read back from the database and added again with flag
				// true.
				final long wpt_id = data.getLongExtra("wpt_id", -1);
				if (wpt_id > -1) {
					final PuntoInteresMapa mp = PuntoInteresMapa
							.poiFromDB(wpt_id);
					if (mp != null && mp.id > -1) {
						trackActual.anyadeWpt(mp, true);
					}
				}
			}
			break;
		case 4554:
			if (data != null) {
				// With a waypoint id, the new waypoint is added to the track and the map centres
				// on it. Without one, lat/lon come from a search; lat + lon is NaN when either
				// extra is missing.
				final long wpt_id = data.getLongExtra("wpt_id", -1);
				if (wpt_id > -1) {
					final PuntoInteresMapa mp = PuntoInteresMapa
							.poiFromDB(wpt_id);
					if (mp != null && mp.id > -1) {
						if (trackActual.checkeaInicia()) {
							trackActual.anyadeWpt(mp, false);
							mp.updateFromDB();
							if (mapaActual != null) {
								irLatLon(mp.lat, mp.lon);
							}
						}
					}
				} else {
					final double lat = data.getDoubleExtra("lat", Double.NaN);
					final double lon = data.getDoubleExtra("lon", Double.NaN);
					if (!Double.isNaN(lat + lon) && mapaActual != null) {
						irLatLon(lat, lon);
					}
				}
			}
			break;
		case 9889: // vuelta de mapas
			// Bitmaps were recycled before the downloader opened, so the relocator is restarted;
			// new maps trigger a directory rescan.
			mosaicViewMapa.fuerzaRecolocador();
			if (data != null) {
				final boolean newMap = data.getBooleanExtra("newMap", false);
				if (newMap) {
					restauraBaseDatosMapas();
				}
			}
			break;
		default:
			break;
		}
		// A track id of -1 means the track has no database row to update.
		if (cambioWpts && trackActual.track.id!=-1) { //actualiza el track en base de datos
			trackActual.track.actualizaWptsBD();
			trackActual.actualizaPosicionamientoWpts();
		}
		mosaicViewMapa.invalidate();
	}

	/******************************************************************
	 * SERVICIO
	 ******************************************************************/
	private void startService() {
		// Sets tracking, since logging implies it. Starting the service keeps it running after the
		// one-shot binding in mConnectionStart is dropped.
		tracking = true;
		final Intent intent = new Intent(this, GpsService.class);
		startService(intent);
		bindService(new Intent(this, GpsService.class), mConnectionStart, 0);
	}

	/**
	 * Connects only to a running service (flags 0); mConnectionStop then stops it.
	 */
	private void stopService() {
		bindService(new Intent(this, GpsService.class), mConnectionStop, 0);
	}

	/**
	 * BIND_AUTO_CREATE creates the service if it is not running, for example after the process
	 * restarted.
	 */
	private void restoreFromService() {
		bindService(new Intent(this, GpsService.class), mConnectionRestore,
				BIND_AUTO_CREATE);
	}

	/********************************************************************
	 * Fin del servicio
	 ********************************************************************/

	// adaptar ventana automáticamente a rotar pantalla
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		// Recomputes the size and rotation angle, then rebuilds the dashboard for the new width.
		super.onConfigurationChanged(newConfig);
		setDisplaySize();
		placeDashboard();
	}

	/**
	 * Closes the map source. While logging, an ongoing notification with id 1 leads back to this
	 * activity; onResume or recuperarEstado cancels it. Tracking without navigation is stopped,
	 * but its flag is restored so onResume restarts it. The compass listener is unregistered.
	 */
	protected void onPause() {
		super.onPause();
		if (mapaActual != null) {
			mapaActual.getDownloader().closeSource();
		}
		paused = true;
		if (logging) {
			final Notification notification = new Notification(
					R.drawable.logginggrey, getText(R.string.msg_logging), System
							.currentTimeMillis());
            if (aplicacion.ledNotify) {
				// The LED blinks 200 ms on and 4000 ms off.
				notification.ledARGB = 0xFF995171;
		        notification.ledOnMS = 200;
		        notification.ledOffMS = 4000;
		        notification.flags = android.app.Notification.FLAG_SHOW_LIGHTS;
            }
			final Intent notificationIntent = new Intent(this,
					ActivityMap.class);
			final PendingIntent contentIntent = PendingIntent.getActivity(this,
					0, notificationIntent, 0);
			notification.setLatestEventInfo(getApplicationContext(), "OruxMaps",
					getText(R.string.msg_logging), contentIntent);
			final NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.notify(1, notification);
		} else {
			if (tracking && !routing && !wptNavigation && !geocaching) {
				desactivaTracking();
				// desactivaTracking clears tracking; setting it again lets onResume restart the
				// GPS.
				tracking = true;
			}
		}
		if (muestraBrujula || rotarMapaConBrujula) {
			final SensorManager mSML = (SensorManager) getSystemService(SENSOR_SERVICE);
			mSML.unregisterListener(orientationListener);
		}
	}

	/**
	 * Reopens the map source. While logging, it cancels the notification and replays the last fix.
	 * Otherwise it restarts tracking if GpsManager is not requesting updates (reconnecting the
	 * Bluetooth receiver, or stopping when Bluetooth is off), re-syncs the view, restores the
	 * digital zoom and refreshes the whole dashboard. The compass listener is registered again if
	 * needed.
	 */
	protected void onResume() {
		super.onResume();
		if (!saltarOnResume) {
			if (mapaActual != null) {
				final boolean open = mapaActual.getDownloader().openSource(
						aplicacion.directorioMapas);
				if (!open) {
					Toast.makeText(this, R.string.error_open_map, Toast.LENGTH_LONG).show();
				}
			}
			paused = false;
			if (rotarMapaDireccionArriba) {
				mosaicViewMapa.setAngulo(derivaPlano + trackActual.rumbo);
            }

			if (logging) {
				// cancela notificacion
				final NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				mNotificationManager.cancel(1);
				if (coordActualesGPS != null) {
					callBackGPS(coordActualesGPS);
				}
			} else {
				if (tracking) {
                    if (!GpsManager.getGpsManager().requestingUpdates) {
                        if (gpsExterno) {
                            final int res = BluetoothService.isBTEnabled();
                            if (res == 0) {
                                GpsManager.getGpsManager().connect(aplicacion.externalGpsMac, handler);
                            } else { //no hay bluetooth
                                desactivaTracking();
                            }
                        } else {
                            activaTracking(gpsExterno);
                        }
                    }
				}
				irXY(xReal, yReal);
				if (zoomActual != 8) {
					hacerZoom(zoomActual);
				}
				actualizaDashboard(63);
			}
			if (muestraBrujula || rotarMapaConBrujula) {
				final SensorManager mSML = (SensorManager) getSystemService(SENSOR_SERVICE);
				mSML.registerListener(orientationListener, mSML.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_NORMAL);
			}
		}
	}

	/**
	 * Posted runnables and worker threads check destroyed so they stop touching the views.
	 */
	protected void onDestroy() {
		destroyed = true;
		if (mosaicViewMapa!=null) {
			mosaicViewMapa.destruyeRecolocador();
		}
		System.gc();
		super.onDestroy();
	}

	/**
	 * The keys match those recuperarEstado reads. Nothing is saved before a map loads, so a later
	 * restore finds no status array and leaves with code -8. A track being logged is saved to the
	 * database first, so it can be reloaded by id.
	 */
	public void onSaveInstanceState(final Bundle outState) {
		if (mapaActual != null) {
			if (logging) {
				trackActual.track.updateTrackLogCompletoDB();
			}
			outState.putLong("track", trackActual.track.id);
			outState.putString("mapa", mapaActual.mapName);
			outState.putBoolean("online", mapaActual.online);
			outState.putString("onlineSource", mapaActual.mapName);
			if (muestraRuta) {
				outState.putString("ruta", rutaActual.getTrack().nombre);
			}
			final boolean[] arr = new boolean[] { tracking, logging, muestraRuta,
					trackingAlInicioLogging };
			outState.putBooleanArray("status", arr);
			outState.putDouble("x", coordCentroMapa.getLongitude());
			outState.putDouble("y", coordCentroMapa.getLatitude());
			outState.putInt("zoom", zoomActual);
			outState.putBoolean("autoLoadMap", aplicacion.autoLoadMap);
            outState.putBoolean("autoLoadMapAlways", aplicacion.autoLoadMapAlways);
            outState.putInt("gpsStatus", modoGps);
			outState.putInt("indiceCapaMapaActual", indiceCapaMapaActual);
			outState.putBoolean("externalgps", gpsExterno);
		}
	}

	/**
	 * With a route or caches shown, the user chooses between the track list (0) and that other
	 * list (1).
	 */
	private void muestraWpts() {
		if (muestraRuta || muestraCache) { // si hay ruta o geocaching pregunta qué lista mostrar
			CharSequence[] el=new CharSequence[2];
			el[0]=getString(R.string.wpt_lista_track);
			el[1]=(muestraRuta?getString(R.string.wpt_lista_ruta):getString(R.string.menu_geocache));
			new AlertDialog.Builder(this).setTitle(R.string.select_opt)
					.setItems(el, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							muestraWpts(which);
						}
					}).create().show();
		} else {
			muestraWpts(0);
		}
	}

	/**
	 * Lists of more than 100 waypoints are refused. The rows are built on a worker thread from a
	 * copy of the track's waypoints taken under the read lock. The dialog is posted to the UI
	 * thread unless the activity is paused or destroyed.
	 */
	private void muestraWpts(final int modo) {
		final int cont = trackActual.track.wayPoints.size();
		if (modo==0 && cont>100 || modo==1 && rutaActual.getTrack().wayPoints.size()>100) {
			Toast.makeText(getApplicationContext(), R.string.error_too_many, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(getApplicationContext(), R.string.proceso_largo, Toast.LENGTH_SHORT).show();
			new Thread() {
				@Override
				public void run()
				{
					final ScrollView sc = (ScrollView) getLayoutInflater().inflate(R.layout.lista_wpt, null);
					LinearLayout ll = (LinearLayout)sc.findViewById(R.id.LinearLayout_lista_wpt_track);
					final TextView nombre = (TextView) sc.findViewById(R.id.LinearLayout_lista_nombre);
					if (modo==0) {
						nombre.setText(R.string.wpt_lista_track);
					} else {
						nombre.setText(muestraRuta?R.string.wpt_lista_ruta:R.string.menu_geocache);
					}
					final ViewConstructor vc=new ViewConstructor(ActivityMap.this, getLayoutInflater());
					if (modo==0) {
						PuntoInteresMapa[] arrr;
						int cont;
						arrr=new PuntoInteresMapa[trackActual.track.wayPoints.size()];
						try {
							trackActual.track.cierreWpts.readLock().lock();
							arrr=trackActual.track.wayPoints.toArray(new PuntoInteresMapa[trackActual.track.wayPoints.size()]);
							cont=arrr.length;
						} finally {
							trackActual.track.cierreWpts.readLock().unlock();
						}
						for (int i=0;i<cont;i++) {
							final float d[] = new float[1];
							Location.distanceBetween(arrr[i].lat, arrr[i].lon,  coordCentroMapa.getLatitude(), coordCentroMapa.getLongitude(), d);
							final View llo=vc.dameViewWpt(arrr[i], 1, StringUtilities.df2.format(d[0]*aplicacion.coefUnitsDist)+aplicacion.unitsDist,lirA,ldelete,ledit);
							ll.addView(llo);
						}
					} else {
						for (PuntoInteresMapa mp:rutaActual.getTrack().wayPoints) {
							final float d[] = new float[1];
							Location.distanceBetween(mp.lat, mp.lon, coordCentroMapa.getLatitude(), coordCentroMapa.getLongitude(), d);
							final View llo=vc.dameViewWpt(mp, 2, StringUtilities.df2.format(d[0]*aplicacion.coefUnitsDist)+aplicacion.unitsDist, lirA,lgeocache,null);
							ll.addView(llo);
						}
					}
					if (!paused) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (!destroyed) {
									progressDialog =
										new AlertDialog.Builder(ActivityMap.this)
											.setTitle(R.string.editar_wpts).setIcon(R.drawable.logoorux48).setView(sc)
											.setOnCancelListener(new DialogInterface.OnCancelListener() {
												public void onCancel(final DialogInterface dialog) {
													progressDialog=null;
												}
											})
                                            .create();
									progressDialog.show() ;
								}
							}
						});
					}
				}}.start();
			}
	}

	/**
	 * Swaps the start centre saved in shiftLat/shiftLon with the current centre: the current
	 * centre becomes the shift and the map recentres on the start point. Route and track get the
	 * new shifts, and their translator is set again.
	 */
	private void setShifts() {
		double temp = coordCentroMapa.getLatitude();
		coordCentroMapa.setLatitude(shiftLat);
		shiftLat = temp;
		temp = coordCentroMapa.getLongitude();
		coordCentroMapa.setLongitude(shiftLon);
		shiftLon = temp;
		rutaActual.setShifts(shiftLat, shiftLon);
		trackActual.setShifts(shiftLat, shiftLon);
		rutaActual.setTraductor(trackActual.getTraductor());
		trackActual.setTraductor(trackActual.getTraductor());
		irLatLon(coordCentroMapa.getLatitude(), coordCentroMapa.getLongitude());
	}


	   /**
	    * Each dialog is created once per id and reused by showDialog. Dialogs 699 and 599 are
	    * removed after each use so their on/off labels are rebuilt, and 8 is removed after OK so
	    * its coordinate view starts fresh. Unknown ids give null.
	    */
	   @Override
	   protected Dialog onCreateDialog(int id) {
	      Dialog dialogo=null;
	              
	      switch(id) {
	         case 1:
	            // Shown by the track button when the current track already has data.
	            dialogo = new AlertDialog.Builder(this)
	               .setMessage(R.string.continuar_tracklog)
	               .setIcon(android.R.drawable.ic_dialog_alert)
	               .setTitle(R.string.aviso)

	               .setPositiveButton(getString(R.string.continuar), new OnClickListener() {
	                  @Override
	                public void onClick(DialogInterface dialog, int which) {
	                	if(activaLogging(1))
	                		Toast.makeText(getApplicationContext(), R.string.gps_logging,Toast.LENGTH_SHORT).show();
	                	else
	                		Toast.makeText(getApplicationContext(), R.string.error_gps_no_enabled,Toast.LENGTH_SHORT).show();
	                  }
	               })		       

			       .setNeutralButton(getString(R.string.nuevo_seg), new OnClickListener() {
			          @Override
			        public void onClick(DialogInterface dialog, int which) {
			        	if(activaLogging(2))
			        		Toast.makeText(getApplicationContext(), R.string.gps_logging,Toast.LENGTH_SHORT).show();
			        	else
			        		Toast.makeText(getApplicationContext(), R.string.error_gps_no_enabled,Toast.LENGTH_SHORT).show();
			          }
			        })
	               
	               .setNegativeButton(getString(R.string.nuevo_trk), new OnClickListener() {
	                  @Override
	                public void onClick(DialogInterface dialog, int which) {
	                  	activaLogging(0);
	                  }
	               })
	               .create();
	            break;
	            
	         case 5559:
		            dialogo = new AlertDialog.Builder(this)
		            .setTitle(R.string.select_opt)	            
		            .setItems(R.array.entries_list_which_stats, new OnClickListener() {
		            	@Override
		            	public void onClick(DialogInterface dialogo, int item) {
		            		Intent i= new Intent(aplicacion,ActivityStats.class);
		            		if(item==0) i.putExtra("mainTrack", true);
		            		else i.putExtra("mainRoute", true);
		            		startActivity(i);
		            	}
		            })
		            .create();
		            break;				         
	         case 898999:
		         {
		 	         // Autosegment values: the minutes times 60000 give milliseconds, and the
		 	         // distance is divided by the unit coefficient to store metres, so "15"
		 	         // minutes gives 900000. Empty fields keep the old values, and a toast is
		 	         // shown while logging.
		 	         final View textEntryView2 = getLayoutInflater().inflate(R.layout.autosegment, null);
		             TextView tv=(TextView)textEntryView2.findViewById(R.id.Tv_dist);
		             final EditText et_t=(EditText)textEntryView2.findViewById(R.id.Et_time);
		             et_t.setText(String.valueOf(aplicacion.autoTime/60000L));
		             final EditText et_d=(EditText)textEntryView2.findViewById(R.id.Et_dist);
		             et_d.setText(StringUtilities.df2.format(aplicacion.autoDist*aplicacion.coefUnitsDist));
		             tv.setText(getString(R.string.dist)+" ("+aplicacion.unitsDist+")");
			         dialogo = new AlertDialog.Builder(this)
			         .setView(textEntryView2)
			         .setIcon(android.R.drawable.ic_dialog_alert)
			         .setTitle(R.string.autosegment) 	            
				        .setPositiveButton(getString(R.string.ok), new OnClickListener() {
				           @Override
				            public void onClick(DialogInterface dialog, int which) {
				        	   	String t=et_t.getText().toString();
				        	   	if(t!=null && t.length()!=0){
				        	   		aplicacion.autoTime = Integer.parseInt(t)*60000;
				        	   	}
				        	   	t=et_d.getText().toString();
				        	   	if(t!=null && t.length()!=0){
				        	   		aplicacion.autoDist = (float) (Float.parseFloat(t)/aplicacion.coefUnitsDist);
				        	   	}
				        	   	
				        	   	if(logging==true) safeToast(R.string.next_time,1);
				           }
				           })
			            .create();
		         }
		         break;
	         
	         case 1111:
		         {
		 	         final View textEntryView2 = getLayoutInflater().inflate(R.layout.mapmytracks, null);
			         dialogo = new AlertDialog.Builder(this)
			         .setView(textEntryView2)
			         .setIcon(android.R.drawable.ic_dialog_alert)
			         .setTitle(R.string.enable_live_tracking) 	            
			         .setPositiveButton(getString(R.string.ok), new OnClickListener() {
					    @Override
					    public void onClick(DialogInterface dialog,	int which) {
					    	
					    	Spinner privacidad=(Spinner)textEntryView2.findViewById(R.id.Spinner01);
					    	// Any spinner position after the first means public.
					    	String priv=privacidad.getSelectedItemPosition()>0?"public":"private";
					    	Spinner activ=(Spinner)textEntryView2.findViewById(R.id.Spinner02);
					    	String activadad=activ.getSelectedItem().toString();
					    	trackActual.startLiveTracking(priv, null, activadad);
					    	liveTracking=true;
					    	Toast.makeText(getApplicationContext(), R.string.start_livetracking,Toast.LENGTH_LONG).show();
					    	resetStatusBar();
					    }
					    })
			            .create();
		         }
		         break;
	         case 11:	            
	            dialogo = new AlertDialog.Builder(ActivityMap.this)
	        	.setMessage(R.string.clean)
	            .setIcon(android.R.drawable.ic_dialog_alert)
	            .setTitle(R.string.aviso)
	            .setPositiveButton(getString(R.string.yes), new OnClickListener() {
					    @Override
					    public void onClick(DialogInterface dialog,	int which) {
			               trackActual.resetTrack();
			               mosaicViewMapa.invalidate();	            	   
					    }
					    })
			    .setNegativeButton(getResources().getString(R.string.no), null)
			    .create();
	            break;
	         
	         case 7:
	        	View v = getLayoutInflater().inflate(R.layout.acercade, null);
	               dialogo = new AlertDialog.Builder(this)
	              .setView(v)
	              .setTitle(R.string.acercade)
	              .setIcon(R.drawable.logoorux48)
	              .setPositiveButton(getString(R.string.ok),null)
	              .create();
	           
	            break;
            case 65669:
	    		dialogo=new TourDialog(ActivityMap.this,1,null);
	            break;
	         case 8:
	            // Parses coordinates from ViewGoto; on failure a toast is shown and the map stays
	            // put. The map is detached from the GPS before moving.
	            final ViewGoto v1 = new ViewGoto(this);
	        
	            dialogo = new AlertDialog.Builder(this)
	      		.setTitle(getString(R.string.ira))
	      		.setPositiveButton(getString(R.string.ok),
	      				new DialogInterface.OnClickListener() {
	      					public void onClick(DialogInterface dialog,
                                        int whichButton) {
	      						removeDialog(8);
	      						double[] ds={0,0};
	      						try{
	      							ds= v1.getLatLon();
	      						}catch(Exception e){
	      		                  Toast.makeText(getApplicationContext(),
	      		                          R.string.error_parsing_coord, Toast.LENGTH_SHORT).show();
	      		                  return;
	      						}
	  			                   desactivaScrolling(false);
	  			                   irLatLon(ds[0],ds[1]);
		  	  			           actualizaDashboard(2);
			      		}
	      					
	      		
	      		})
	      		.setNegativeButton(getString(R.string.cancel), null)
	           .setView(v1)
	           .create();
	            break;

        case 55:
	         AlertDialog.Builder gpsDialogo = new AlertDialog.Builder(this) .setTitle(R.string.aviso).setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.gps_warning);
	         gpsDialogo.setPositiveButton(getString(R.string.ok), null);
	         dialogo = gpsDialogo.create();
	         break;
	      case 6:
	         // Offered when no offline map covers the fix. Keys are swallowed and the dialog
	         // cannot be cancelled, so one of its two buttons must be used.
	         final AlertDialog.Builder personalizado = new AlertDialog.Builder(
	               this).setMessage(R.string.abrir_mapa_blanco).setIcon(
	               android.R.drawable.ic_dialog_alert).setPositiveButton(
	               getString(R.string.yes), new OnClickListener() {
	                  @Override
	                public void onClick(DialogInterface dialog, int which) {
	                  // coordActualesGPS was set by the fix in cargaMapaAqui that led to this
	                  // dialog.
	                  cargaMapaBlanco(coordActualesGPS.getLatitude(), coordActualesGPS.getLongitude());
	                  }

	               }).setOnKeyListener(new OnKeyListener() {
	            // swallows every key so the dialog can only be left through its buttons
	            @Override
	            public boolean onKey(DialogInterface dialog, int keyCode,
	                  KeyEvent event) {
	               return true;
	            }

	         }).setNegativeButton(getString(R.string.no),
	        
	         new OnClickListener() {

	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	            	backMainScreen(-5);	            
	            }
	         }).setCancelable(false);
	         
	         
	         dialogo = personalizado.create();
	         break;
	      case 5588:
	         dialogo = new AlertDialog.Builder(this)
	         .setTitle(R.string.select_opt)	            
	         .setItems(ViewCursor.getOpciones(), new OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialogo, int item) {
		            resetCentroView();
	            	setCursor(item);
	            }
	         })
	         .create();
	         break;
	         
	      case 16:
	         dialogo = new AlertDialog.Builder(this)
	           .setTitle(R.string.ira)	            
	           .setItems(R.array.entries_list_ira_entr,new OnClickListener() {
	              @Override
	            public void onClick(DialogInterface dialog, int which) {
	               // Goto items: 0 coordinate dialog, 1 route start, 2 track start, 3 layer
	               // centre, 4 GPS position.
	               switch (which) {
	               case 0:
	            	   showDialog(8);
	            	   break;
	               case 1:
	            	  vetePrimerPuntoRuta();
	            	  break;
	               case 2:
	            	  PuntoTrack mp = trackActual.track.primerPunto();
	        		  if (mp != null) {
	  	                desactivaScrolling(false);
	  	                irLatLon(mp.lat/1E7, mp.lon/1E7);	 
	        		  }   
		  	 		  
	            	   break;
	               case 3:
		  	 		     desactivaScrolling(false);
		  	 		     irXY(mapaActual.capasMapa[indiceCapaMapaActual].anchoPuntosCalibracion/2,
		  	 		    		 mapaActual.capasMapa[indiceCapaMapaActual].altoPuntosCalibracion/2);	                
	            	     actualizaDashboard(2);

		  	 		   break;
	               case 4:
		  	 		   if(coordActualesGPS!=null){
	  	                   irLatLon(coordActualesGPS.getLatitude(),coordActualesGPS.getLongitude());	                
		  	 			}
		  	 			
		  	 			break;
	             
	               }
	              }})
	              .create();
	         break;
	      case 15:
	         dialogo = new AlertDialog.Builder(this)
	           .setTitle(R.string.select_opt)	            
	           .setItems(R.array.entries_list_modomapa_entr,new OnClickListener() {
	              @Override
	            public void onClick(DialogInterface dialog, int which) {
		              resetMapMode();
	            	  setModoMapa(which);
	              }
	           })
	           .create();
	         break;
	      case 1122:
	          dialogo = new AlertDialog.Builder(this)
	            .setTitle(R.string.gps_mode)	            
	            .setItems(R.array.entries_gps_menu,new OnClickListener() {
	               @Override
	             public void onClick(DialogInterface dialog, int which) {
	            	 if(modoGps!=which){
	            		modoGps=which;
	            		resetStatusBar();
	            		trackActual.setStatusGps(which);
	            	 }
	               }
	            })
	            .create();
	          break;
	      case 687997:
	          dialogo = new AlertDialog.Builder(this)
	          .setTitle(R.string.select_shifts)
	          .setMessage(R.string.shift_proc)
	          .setPositiveButton(getString(R.string.ok),
	          new DialogInterface.OnClickListener() {
	             // Calibration starts by remembering the current centre; the user then moves the
	             // map and confirms with the menu key.
	             public void onClick(DialogInterface dialog, int whichButton) {
	            	 calibrationMode=true;
	            	 shiftLat = coordCentroMapa.getLatitude();
	            	 shiftLon = coordCentroMapa.getLongitude();
	             }
	          })
	           .setNeutralButton(getString(R.string.reset), new OnClickListener(){
	        	   @Override
	        	   public void onClick(DialogInterface dialog, int which) {
	       				// Reset drops both shifts and sets the translator again, so track and
	       				// route redraw without them.
	       				shiftLat = 0;
	       				shiftLon = 0;
	       				rutaActual.setShifts(shiftLat, shiftLon);
	       				trackActual.setShifts(shiftLat, shiftLon);
	       				rutaActual.setTraductor(trackActual.getTraductor());
	       				trackActual.setTraductor(trackActual.getTraductor());
	       				irLatLon(coordCentroMapa.getLatitude(),coordCentroMapa.getLongitude());
	       				Toast.makeText(getApplicationContext(), R.string.map_calibr_reseted, Toast.LENGTH_LONG).show();
	        	   }
	           })
			    .setNegativeButton(getString(R.string.cancel), null)
	           .create();

	          break;
	      case 4445:
	      	    // The chosen datum becomes the global MapaRaiz._datum, and the current map's
	      	    // translator and UTM data are rebuilt. The choice is saved only when a map is
	      	    // loaded.
	      	    final Datum[] datums=new DatumFactory(this).dameDatums();
	      	    String[] datumsS=new String[datums.length];
			    for (int i=0; i<datums.length; i++){
			    	datumsS[i]=datums[i].datum+":"+datums[i].region;
			    }
			return( new AlertDialog.Builder(this)
			 .setTitle(R.string.select_datum)	            
				            .setItems(datumsS, new OnClickListener() {
				               @Override
				             public void onClick(DialogInterface dialog, int which) {
					            	 aplicacion.datum=datums[which];
					            	 if(mapaActual!=null){
					            		 MapaRaiz._datum=aplicacion.datum;
					            		 mapaActual.initTranslator(true);
					            		 mapaActual.resetUtm();
						            	 setCoordenadasObs();
						            	 setDatumObs();
						            	 actualizaDashboard(17);
					            		 aplicacion.saveDatumPreferences();
					            	 }
				            	 
				               }
				            })
				            .create());
	          case 44:
		            dialogo = new AlertDialog.Builder(this)
		            .setTitle(R.string.select_opt)	            
		            .setItems(R.array.entries_list_autoloadmap_entr,new OnClickListener() {
			               @Override
			             public void onClick(DialogInterface dialog, int which) {
					               // Items set the two autoload flags: 0 always, 1 when leaving
					               // the current map, 2 off.
					               switch (which) {
					               case 0:
								 	  Toast.makeText(getApplicationContext(), getString(R.string.modo_auto_alw),Toast.LENGTH_SHORT).show();
					            		aplicacion.autoLoadMapAlways=true;
					            		aplicacion.autoLoadMap=false;
					            		break;
					               case 1:
								 	  Toast.makeText(getApplicationContext(), getString(R.string.modo_auto_on),Toast.LENGTH_SHORT).show();
					            		aplicacion.autoLoadMap=true;
					            		aplicacion.autoLoadMapAlways=false;
					            		break;		  	 			
					               case 2:
								 	  Toast.makeText(getApplicationContext(), getString(R.string.modo_auto_off),Toast.LENGTH_SHORT).show();
					            		aplicacion.autoLoadMapAlways=false;
					            		aplicacion.autoLoadMap=false;
					            	  break;
					               default:
					            	  break;
			            		 
					               }
					               
					             }
					            })
			            .create();
		            break;				         
	          case 699:
		            String[] navioptS; 
		            // The menu texts get the current on/off state appended; each menu variant has
		            // a different length.
		            if(routing) {
		            	navioptS = getResources().getStringArray(R.array.entries_routing_menu2); 
		            	navioptS[2] +=" "+getString(R.string.on);
		            	navioptS[3] +=" "+getString(alarmaRuta?R.string.on:R.string.off);
		            	navioptS[4] +=" "+getString(alarmaWpt?R.string.on:R.string.off);
		           }
		            else if(wptNavigation) {
		            	navioptS = getResources().getStringArray(R.array.entries_routing_menu3);
		            	navioptS[1] +=" "+getString(R.string.on);
		            	navioptS[2] +=" "+getString(alarmaWpt?R.string.on:R.string.off);
		            }
		            else {
		            	navioptS = getResources().getStringArray(R.array.entries_routing_menu);
		            	navioptS[2] +=" "+getString(R.string.off);
		            	navioptS[3] +=" "+getString(R.string.off);
		            }
	            	
		            dialogo = new AlertDialog.Builder(this)
				     .setTitle(R.string.select_opt)	            
				     .setOnCancelListener(new OnCancelListener(){
				    	 @Override
				    	 public void onCancel(DialogInterface dialog) {
				    		 removeDialog(699);
				    	 }
				     })
				     .setItems(navioptS,new OnClickListener() {
					            @Override
					            public void onClick(DialogInterface dialog, int item) {
						            // Positions are mapped to gestionaRouting codes: routing menu
						            // item 3 becomes code 4, the off-route alarm, and waypoint
						            // menu item 1 becomes 3, the navigation toggle.
						            int tipo=item;
						            removeDialog(699);
						            // each menu variant lists fewer entries; map the position to the routing option
						            if(routing) {
						            	switch (item){
						            	case 3: tipo=4;break;
						            	case 4: tipo=5;break;}
						            }
						            else if(wptNavigation){
							            switch (item){
						            	case 1: tipo=3;break;
						            	case 2: tipo=5;break;
						            	case 3: tipo=6;break;}
						            }
						            gestionaRouting(tipo);
					            	
					            }
					         })
		           .create();
		            break;
		            
	          case 599:
		            String[] cacheS; 
		            
		            // The geocaching menu shows the alarm state; otherwise a shorter menu is
		            // shown. Either way, gestionaGeocaching receives the item's position.
		            if(geocaching) {
		            	cacheS = getResources().getStringArray(R.array.entries_caching_menu); 
		            	if(alarmaWpt) cacheS[2] +=" "+getString(R.string.on);
		            	else  cacheS[2] +=" "+getString(R.string.off);		            	
		            }
		            else{
		            	cacheS = getResources().getStringArray(R.array.entries_caching_no_menu); 
		            }
	            	
		            dialogo = new AlertDialog.Builder(this)
				     .setTitle(R.string.select_opt)	            
				     .setItems(cacheS,new OnClickListener() {
					            @Override
					            public void onClick(DialogInterface dialog, int item) {
						            
				            	 	removeDialog(599);
				            	 	gestionaGeocaching(item);
					            	
					            }
					         }).setOnCancelListener(new OnCancelListener(){
					        	 @Override
					        	 public void onCancel(DialogInterface dialog) {
					        		 
					        		 removeDialog(599);
					        		
					        	 }
					         })
					        
		           .create();
		            
		            break;		            		            
	      default:
	         dialogo = null;
	         break;
	      }
	   
	      return (dialogo);

	   
	   }

	
	
	/**
	 * Any error from setting the icon is ignored, so the menu still builds.
	 */
	private void setIcon(SubMenu sb, int resId){
		try{
			sb.setIcon(resId);
		}
		catch (Throwable ex) {}
	}
	
	/**
	 * The item ids here are the cases of onOptionsItemSelected.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Without a loaded map every item in group 0 is hidden; onPrepareOptionsMenu keeps them
		// hidden until a map is loaded.
		if (mapaActual==null) {
			menu.setGroupVisible(0, false);
		}
		else menu.setGroupVisible(0, true);
		SubMenu sb =menu.addSubMenu(0,499,0,getString(R.string.menu_track));
			setIcon(sb,android.R.drawable.ic_menu_share);
		sb=menu.addSubMenu(0,22,0,getString(R.string.menu_mapa));
			setIcon(sb,android.R.drawable.ic_menu_mapmode);
		sb=menu.addSubMenu(0,6999,0,getString(R.string.waypoints));
			setIcon(sb,android.R.drawable.ic_menu_mylocation);			
		sb=menu.addSubMenu(0,0,0,getString(R.string.settings));
			setIcon(sb,android.R.drawable.ic_menu_preferences);
		sb=menu.addSubMenu(0,1999,0,getString(R.string.menu_tweaks));
			setIcon(sb,android.R.drawable.ic_menu_edit);
			sb.add(0,30409,0,getString(R.string.pref_app_def_map_mode));
			sb.add(0,686994,0,getString(R.string.pref_app_def_cursor_mode));
			sb.add(0,686996,0,getString(R.string.compass)); 
			sb.add(0,687999,0,getString(R.string.viewer));
			sb.add(0,3999,0,getString(R.string.sets_rot));
			sb.add(0,33,0,getString(R.string.autoload_map));
			sb.add(0,30909,0,getString(R.string.autoload_zoom)); 
			sb.add(0,888999,0,getString(R.string.totales));
			sb.add(0,898999,0,getString(R.string.autosegment)); 
			sb.add(0,2999,0,getString(R.string.sets_luz));
			sb.add(0,687996,0,getString(R.string.lock_downs));
			sb.add(0,55556,0,getString(R.string.select_datum));
			sb.add(0,687997,0,getString(R.string.select_shifts));
		sb=menu.addSubMenu(0,999999,0,getString(R.string.menu_others));
			setIcon(sb,android.R.drawable.ic_menu_more);
			sb.add(0,788999,0,getString(R.string.main)); 
			sb.add(0,998999,0,getString(R.string.medidor)); 
			sb.add(0,9989993,0,getString(R.string.routecreator)); 
			sb.add(0,30709,0,getString(R.string.other_maps)); 
			sb.add(0,9999991,0,getString(R.string.backtrack)); 
			sb.add(0,55555,0,getString(R.string.enable_live_tracking)); 
			sb.add(0,799,0,getString(R.string.menu_geocache));
			sb.add(0,65665,0,getString(R.string.mapdownloader));
			sb.add(0,44444,0,getString(R.string.calcula_area)); 
			sb.add(0,11,0,getString(R.string.help));
			sb.add(0,65669,0,getString(R.string.tour)); 
			sb.add(0,55,0,getString(R.string.acercade));
		return true;
	} 
	/**
	 * Refreshes the on/off texts of the toggle items. Live tracking shows only while logging, and
	 * the download and lock items show only for online maps.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (mapaActual==null) {
			menu.setGroupVisible(0, false);
			return super.onPrepareOptionsMenu(menu);
		}
		else menu.setGroupVisible(0, true);

		
		MenuItem mi = menu.findItem(33);
		if (aplicacion.autoLoadMapAlways) mi.setTitle(getString(R.string.autoload_map)+" "+getString(R.string.always));
		else if (aplicacion.autoLoadMap)mi.setTitle(getString(R.string.autoload_map)+" "+getString(R.string.on));
		else mi.setTitle(getString(R.string.autoload_map)+" "+getString(R.string.off));


		mi = menu.findItem(3999);
		mi.setTitle(getString(R.string.sets_rot)+" "+ (autorrotacionActivada?getString(R.string.on):getString(R.string.off)));
		mi = menu.findItem(888999);
		mi.setTitle(getString(R.string.totales)+" "+ (aplicacion.totales?getString(R.string.on):getString(R.string.off)));
		mi = menu.findItem(2999);
		mi.setTitle(getString(R.string.sets_luz)+" "+ (modoNoche?getString(R.string.on):getString(R.string.off)));
		mi = menu.findItem(30909);
		mi.setTitle(getString(R.string.autoload_zoom)+" "+ (aplicacion.zoomAutoload?getString(R.string.on):getString(R.string.off)));
		mi = menu.findItem(686996);
		mi.setTitle(getString(R.string.compass)+" "+ ((muestraBrujula || rotarMapaConBrujula) ?getString(R.string.on):getString(R.string.off)));
		mi = menu.findItem(55555);
		if (!logging) mi.setVisible(false);
		else{
			mi.setVisible(true);
			mi.setTitle(getString(R.string.enable_live_tracking)+" "+ (liveTracking==true?getString(R.string.on):getString(R.string.off)));
		}
		mi = menu.findItem(65665);
		mi.setVisible(mapaActual.online && mapaActual.downloadable);

		mi = menu.findItem(687999);
		mi.setTitle(getString(R.string.viewer)+" "+ (viewCursor?getString(R.string.on):getString(R.string.off)));
		 
		mi = menu.findItem(687996);
		if( mapaActual.online){
			mi.setVisible(true);
			mi.setTitle(getString(R.string.lock_downs)+" "+ (mapaActual.lockDownloads?getString(R.string.on):getString(R.string.off)));
		}
		else mi.setVisible(false);
			
		return super.onPrepareOptionsMenu(menu);
	}	
	/**
	 * c true locks the screen to its current orientation: portrait at rotation 0, landscape
	 * otherwise. c false lets it rotate. autorrotacionActivada ends as !c, so passing its own
	 * value toggles it, as menu item 3999 does.
	 */
	private void cambiaAutorrotacion(boolean c) {
	
		if (c==true){
			autorrotacionActivada=false; 
			int orientation = getWindow().getWindowManager().getDefaultDisplay().getOrientation(); 
			if (orientation == Surface.ROTATION_0)
		      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			else
		      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} 
		else{ 
			autorrotacionActivada=true;
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}

	/**
	 * Connection results arrive as handler messages; each beat refreshes the components with mask
	 * bit 32.
	 */
	private void activaHeartRate() {
		heartLogger = HeartLogger.getHeartLogger();
		heartLogger.connect(aplicacion.heartRateMac, handler, new CallMeHeartBeat(){
			public void callMe(int contacts, long contactime, int hb, int hbmin,
					int avgHb) {
				actualizaDashboard(32);			
			}});		
	}
	/**
	 * Request 0 makes onActivityResult reload every preference.
	 */
	private void openPreferences(){
	      Intent settingsActivity = new Intent(this,ActivityPreferencesXML2.class);
	      startActivityForResult(settingsActivity,0);
	    }
	
	
	/**
	 * Refused while logging. It clears the track and overlays a route editor: add places a
	 * waypoint and a track point at the centre, delete removes the last pair, OK saves and cancel
	 * deletes the track. The running length is kept as a Float in the text view's tag.
	 */
	private void routeMode()
	{
		if (logging) safeToast(R.string.error_clean, Toast.LENGTH_LONG);
		else {

			this.trackActual.resetTrack();
			
			final View v =getLayoutInflater().inflate(R.layout.route_creator,null);
			final FrameLayout fl = (FrameLayout)findViewById(R.id.main_mapa_view);
			final TextView tv=  (TextView)v.findViewById(R.id.Tv_01);
			final FrameLayout.LayoutParams lo = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT, 
					FrameLayout.LayoutParams.WRAP_CONTENT);
			lo.gravity=Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;		
			fl.addView(v,lo);
			
			View addButton = v.findViewById(R.id.Bt_add);
			addButton.setOnClickListener(new View.OnClickListener()
	 		{
	 		public void onClick(View vv) {
	 			// Añado un punto y me marco cual ha sido el i ultimo punto 
	   			if (!trackActual.checkeaInicia()){
	   				fl.removeView(v);
	   				v.setVisibility(View.GONE);
	   			}
	   			else{
	   				PuntoInteresMapa poi = new PuntoInteresMapa(
							trackActual.track,
							0,
							0,
							coordCentroMapa.getLongitude(),
							coordCentroMapa.getLatitude(),
							0.0,
							new Date(),
							1,
							"WPT"+StringUtilities.formatter000.format(trackActual.track.wayPoints.size()+1),
							"");
					trackActual.anyadeWpt(poi,false);
					
					PuntoTrack pt = new PuntoTrack (poi.lon,poi.lat,0D,0L);
					trackActual.track.trkActual.trackPoints.add(pt);
					// The length grows by the distance from the previous point (stored as degrees
					// times 1e7): a second point 250 m away makes it 250.
					int cuantos =trackActual.track.trkActual.trackPoints.size();
					if (cuantos<=1) tv.setTag(Float.valueOf(0));
					else {
						float[] d = {0};
						PuntoTrack pt2 = trackActual.track.trkActual.trackPoints.get(cuantos-2);
						Location.distanceBetween(poi.lat,poi.lon,pt2.lat/1E07,pt2.lon/1E07, d);
						Float i = (Float)tv.getTag()+ d[0];
						tv.setTag(i);
					}
					tv.setText(StringUtilities.df2.format(((Float)tv.getTag()).floatValue()*aplicacion.coefUnitsDist)+aplicacion.unitsDist);
	   				trackActual.actualizaPosicionamiento();
	   				mosaicViewMapa.invalidate();
	   			}
	   			
	   		}});
	 		
			View deleteButton = v.findViewById(R.id.Bt_del);
			deleteButton.setOnClickListener(new View.OnClickListener()
			{
			public void onClick(View vv) {
				// Removes the last waypoint and track point, using the length of the shorter list,
				// and subtracts the distance from that waypoint to the point before it. With two
				// points or fewer, the length returns to 0.
				int cuantosW = trackActual.track.wayPoints.size();
				int cuantosT =trackActual.track.trkActual.trackPoints.size();
				int s= Math.min(cuantosW, cuantosT);
				if (s>0 ){
					PuntoInteresMapa p = trackActual.track.wayPoints.get(s-1);
					p.removeFromDB();
					trackActual.track.wayPoints.remove(s-1);
					
					if (s<=2) tv.setTag(Float.valueOf(0));
					else {
						float[] d = {0};
						PuntoTrack pt2 = trackActual.track.trkActual.trackPoints.get(s-2);
						Location.distanceBetween(p.lat,p.lon,pt2.lat/1E07,pt2.lon/1E07, d);
						Float i = (Float)tv.getTag()- d[0];
						tv.setTag(i);
					}
					tv.setText(StringUtilities.df2.format(((Float)tv.getTag()).floatValue()*aplicacion.coefUnitsDist)+aplicacion.unitsDist);
					
					trackActual.track.trkActual.trackPoints.remove(s-1);
					trackActual.actualizaPosicionamiento();
		   			mosaicViewMapa.invalidate();	
				}
		   				   			
			}});
			 	
			View okButton = v.findViewById(R.id.Bt_ok);
			okButton.setOnClickListener(new View.OnClickListener()
			{
			public void onClick(View vv) {
				fl.removeView(v);
				v.setVisibility(View.GONE);
				trackActual.track.restetAnalisis();
				trackActual.track.updateTrackLogCompletoDB();
		   							   			
			}});
			 	
			View cancelButton = v.findViewById(R.id.Bt_cancel);
			cancelButton.setOnClickListener(new View.OnClickListener()
			{
			public void onClick(View vv) {
				fl.removeView(v);
				v.setVisibility(View.GONE);
				trackActual.track.removeTrackLogDB(true);
				trackActual.resetTrack();	
		   			
			}});
			 	
		   			
		}
		
	}

	/**
	 * The menu ids come from onCreateOptionsMenu; z reports whether the item was handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean z;
		switch (item.getItemId()) {
		case 0:
			openPreferences();
			z = true;
			break;
		case 11: {
			Intent i = new Intent(this, ActivityHelp.class);
			i.putExtra("url", ActivityHelp.HELP);
			startActivity(i);
			z = true;
			break;
		}
		case 22:
			nuevoMapa();
			z = true;
			break;
		case 33:
			showDialog(44);
			z = true;
			break;
		case 55:
			showDialog(7);
			z = true;
			break;
		case 499: {
			Intent i = new Intent(this, ActivityTracks.class);
			i.putExtra("track", trackActual.track.id);
			i.putExtra("lat", coordCentroMapa.getLatitude());
			i.putExtra("lon", coordCentroMapa.getLongitude());
			startActivityForResult(i, 363);
			z = true;
			break;
		}
		case 799: {
			Intent i = new Intent(this, ActivityCaches.class);
			i.putExtra("lat", coordCentroMapa.getLatitude());
			i.putExtra("lon", coordCentroMapa.getLongitude());
			startActivityForResult(i, 666);
			z = true;
			break;
		}
		case 2999: {
			// modo noche: alterna el brillo de la pantalla
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			if (modoNoche) {
				modoNoche = false;
				// -1 restores the system brightness.
				lp.screenBrightness = -1.0f;
			} else {
				modoNoche = true;
				lp.screenBrightness = aplicacion.brilloPantalla;
			}
			getWindow().setAttributes(lp);
			z = true;
			break;
		}
		case 3999:
			cambiaAutorrotacion(autorrotacionActivada);
			z = true;
			break;
		case 6999: {
			Intent i = new Intent(this, ActivityWaypoints.class);
			i.putExtra("lat", coordCentroMapa.getLatitude());
			i.putExtra("lon", coordCentroMapa.getLongitude());
			i.putExtra("track", trackActual.track.id);
			startActivityForResult(i, 666);
			z = true;
			break;
		}
		case 30409:
			showDialog(15);
			z = true;
			break;
		case 30709: {
			// Other offline maps covering the centre; with several, the chooser opens.
			ArrayList<MapaRaiz> mapas = MapasManager.mapasAquiNoActual(
					coordCentroMapa.getLongitude(),
					coordCentroMapa.getLatitude(), mapaActual);
			int cont = mapas.size();
			if (cont == 0) {
				Toast.makeText(this, R.string.no_mapas, Toast.LENGTH_SHORT)
						.show();
			} else {
				seleccionaMapaOffline(mapas, cont);
			}
			z = true;
			break;
		}
		case 30909:
			if (aplicacion.zoomAutoload) {
				aplicacion.zoomAutoload = false;
			} else {
				aplicacion.zoomAutoload = true;
			}
			z = true;
			break;
		case 44444: {
			// Areas are in square metres, and areas over 1e6 are shown in km²: 2500000 shows 2.5.
			final DecimalFormat df = new DecimalFormat("#.###");
			StringBuilder msg = new StringBuilder();
			double area;
			if (trackActual != null && trackActual.track.trkActual != null) {
				area = Utilities.calculaArea(trackActual.track,
						trackActual.getTraductor());
				msg.append(getString(R.string.calcula_area_track)).append("\n");
				if (area > 1E06) {
					msg.append(df.format(area / 1E06)).append(" ")
							.append(getString(R.string.km2)).append("\n\n");
				} else {
					msg.append(df.format(area)).append(" ")
							.append(getString(R.string.m2)).append("\n\n");
				}
			}
			Track trackRuta = rutaActual.getTrack();
			if (trackRuta != null && trackRuta.segmentos.size() > 0) {
				area = Utilities.calculaArea(rutaActual.getTrack(),
						trackActual.getTraductor());
				msg.append(getString(R.string.calcula_area_route)).append("\n");
				if (area > 1E06) {
					msg.append(df.format(area / 1E06)).append(" ")
							.append(getString(R.string.km2));
				} else {
					msg.append(df.format(area)).append(" ")
							.append(getString(R.string.m2));
				}
			}
			new AlertDialog.Builder(this).setTitle(R.string.calcula_area)
					.setMessage(msg.toString()).create().show();
			z = true;
			break;
		}
		case 55555:
			if (!liveTracking) {
				showDialog(1111);
			} else {
				trackActual.stopLiveTracking(true);
				liveTracking = false;
				Toast.makeText(getApplicationContext(),
						R.string.stop_livetracking, Toast.LENGTH_LONG).show();
			}
			resetStatusBar();
			z = true;
			break;
		case 55556:
			showDialog(4445);
			z = true;
			break;
		case 65665: {
			mosaicViewMapa.reciclaBitmaps();
			Intent i = new Intent(this, ActivityMapDownloader.class);
			i.putExtra("mapa", mapaActual.mapName);
			i.putExtra("lat", coordCentroMapa.getLatitude());
			i.putExtra("lon", coordCentroMapa.getLongitude());
			// Width and height of the view in metres: 3 m/px, 480 px and density 1.5 give 960.
			i.putExtra("ancho", metrosPixel * anchoPantalla / dips);
			i.putExtra("alto", metrosPixel * altoPantalla / dips);
			startActivityForResult(i, 9889);
			z = true;
			break;
		}
		case 65669:
			showDialog(65669);
			z = true;
			break;
		case 686994:
			showDialog(5588);
			z = true;
			break;
		case 686996:
			// The compass toggle does nothing while the map rotates with the compass, which needs
			// the sensor.
			if (!rotarMapaConBrujula) {
				if (!muestraBrujula) {
					modoSoloBrujula();
				} else {
					desactivaModoSoloBrujula();
				}
				mostrabaBrujula = muestraBrujula;
			}
			z = true;
			break;
		case 687996:
			mapaActual.lockDownloads = !mapaActual.lockDownloads;
		default:
			z = false;
			break;
		case 687997:
			showDialog(687997);
			z = true;
			break;
		case 687999:
			// The viewer needs the compass on; if the compass was off before, hiding the viewer
			// turns it off again.
			if (viewCursor) {
				viewCursor = false;
				brujulaView2.setVisibility(View.GONE);
				if (!mostrabaBrujula) {
					desactivaModoSoloBrujula();
				}
			} else {
				viewCursor = true;
				mostrabaBrujula = muestraBrujula;
				if (!muestraBrujula) {
					modoSoloBrujula();
				}
				brujulaView2.setVisibility(View.VISIBLE);
			}
			z = true;
			break;
		case 788999:
			// Leaving for the main menu is refused while logging; otherwise the position is saved
			// and tracking stopped.
			if (!logging) {
				mosaicViewMapa.reciclaBitmaps();
				aplicacion.saveLastMapa(mapaActual, coordCentroMapa,
						indiceCapaMapaActual);
				mapaActual.saveLastPosition(coordCentroMapa,
						indiceCapaMapaActual);
				if (tracking) {
					desactivaTracking();
				}
				try {
					System.gc();
					Thread.sleep(100L);
				} catch (InterruptedException e) {
				}
				Intent i = new Intent(getApplicationContext(),
						ActivityMenuPpal.class);
				i.putExtra("ActivityMap", 0);
				i.putExtra("nomemates", 1);
				startActivity(i);
				finish();
			} else {
				Toast.makeText(getApplicationContext(),
						R.string.disable_logging, Toast.LENGTH_LONG).show();
			}
			z = true;
			break;
		case 888999:
			aplicacion.totales = !aplicacion.totales;
			actualizaDashboard(63);
			z = true;
			break;
		case 898999:
			showDialog(898999);
			z = true;
			break;
		case 998999:
			// The measure tool detaches the map from the GPS and starts the distance line at the
			// centre.
			desactivaScrolling(true);
			z = true;
			break;
		case 9989993:
			routeMode();
			z = true;
			break;
		case 9999991:
			// backtrack: carga el track actual como ruta
			if (trackActual.track.id > -1L) {
				// Needs a stored track (id above -1). The old route is hidden and the track is
				// loaded as a reversed route, with routing and logging started.
				gestionaRouting(0);
				cargaRuta(trackActual.track.id, null, true);
			} else {
				safeToast(R.string.error_backtrack, Toast.LENGTH_LONG);
			}
			z = true;
			break;
		}
		return z;
	}

	/**
	 * Posts to the UI thread, so worker threads can call it.
	 */
	private void safeToast(final int msg, final int length) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(ActivityMap.this.getApplicationContext(), msg,
						length).show();
			}
		});
	}

	/**
	 * Posts to the UI thread, so worker threads may call it; the field is cleared even if
	 * dismissing fails.
	 */
	private void dismissDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				} catch (Exception e) {
					Log.e("oruxmaps->", "error dismissing dialog");
				}
				progressDialog = null;
			}
		});
	}

	/**
	 *	Valor actual en la barra de estado
	 */
	@Override
	public String dameValor(final int propiedad) {
		// Codes: 0 coordinates, 1 zoom, 2 datum, 3 map name, 4 heading, 5 sunrise, 6 sunset; other
		// codes give "".
		String valor;
		switch (propiedad) {
		case 0:
			valor = coordenadasObs;
			break;
		case 1:
			valor = zoomObs;
			break;
		case 2:
			valor = datumObs;
			break;
		case 3:
			valor = nombreMapaObs;
			break;
		case 4:
			valor = heading;
			break;
		case 5:
			valor = sunrise;
			break;
		case 6:
			valor = sunset;
			break;
		default:
			valor = "";
			break;
		}

		return valor;
	}

	/**
	 * Recomputed only with a fix, and at most once per local day. Times are formatted with a GMT
	 * formatter, while the local offset in hours goes to the calculator. lastSun is set to local
	 * midnight (with a +1 h offset that is 23:00 UTC of the previous day), and only when both rise
	 * and set exist, so a day without them is retried on each fix.
	 */
	private void setSunset() {
		if (coordActualesGPS != null) {
			long temp = System.currentTimeMillis();
			if ((temp - lastSun) > 86400000L) {
				SimpleDateFormat fecha_hora;
				fecha_hora = new SimpleDateFormat("HH:mm");
				fecha_hora.setTimeZone(TimeZone.getTimeZone("GMT"));
				TimeZone tz = TimeZone.getDefault();
				double dif = (tz.getRawOffset() / 3600000)
						+ (tz.inDaylightTime(new Date()) ? tz.getDSTSavings() / 3600000
								: 0);

				// 90.833 degrees: the official zenith of sunrise and sunset (refraction and the
				// sun's radius).
				final SunTimeCalculator ss = new SunTimeCalculator(
						coordActualesGPS.getLatitude(), coordActualesGPS
								.getLongitude(), new Date(), dif, 90.833);
				if (ss.hasRise() && ss.hasSet()) {
					Date sset = ss.getSetTime();
					if (sset != null) {
						sunset = fecha_hora.format(sset);
					}
					sset = ss.getRiseTime();
					if (sset != null) {
						sunrise = fecha_hora.format(sset);
					}
					temp = temp - (temp % 86400000L)
							- TimeZone.getDefault().getRawOffset();
					lastSun = temp;
				}
			}
		} else {
			sunset = "";
			sunrise = "";
		}

	}

	private void setHeading() {
		heading = String.valueOf(azimut) + "º";
	}

	/**
	 * Without a map a fixed zero string is shown; otherwise the map formats the centre in the
	 * chosen units and datum.
	 */
	private void setCoordenadasObs() {
		if (mapaActual == null) {
			coordenadasObs = "00º 00' 00\" N 00º 00' 00\" E";
		} else {
			coordenadasObs = mapaActual.transformaCoord(aplicacion.unitsCoord,
					coordCentroMapa);
		}
	}

	/**
	 * Layered maps show the level and the percentage: capaInicio 10, layer level 3 and factor 1.5
	 * give "13@150%". Other maps show only "150%".
	 */
	private void setZoomObs() {
		if (mapaActual == null || !mapaActual.tieneCapas) {
			zoomObs = String.valueOf((int) (zooms[zoomActual] * 100))
					+ "%";
		} else {
			zoomObs = String.valueOf(mapaActual.capaInicio
					+ mapaActual.capasMapa[indiceCapaMapaActual].nivelCapa)
					+ "@"
					+ String.valueOf((int) (zooms[zoomActual] * 100)) + "%";
		}
	}

	/**
	 * Cut to 24 characters.
	 */
	private void setDatumObs() {
		if (aplicacion.datum.datum.length() > 24) {
			datumObs = aplicacion.datum.datum.substring(0, 24);
		} else {
			datumObs = aplicacion.datum.datum;
		}
	}

	/**
	 * Names of 23 or more characters show their first 18 followed by "..", 20 characters in total.
	 */
	private void setNombreMapaObs() {
		if (mapaActual == null || mapaActual.mapName == null)
			return;
		if (mapaActual.mapName.length() < 23) {
			nombreMapaObs = mapaActual.mapName;
		} else {
			nombreMapaObs = mapaActual.mapName.substring(0, 18) + "..";
		}
	}
}
