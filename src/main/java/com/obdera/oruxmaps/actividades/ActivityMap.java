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
import java.util.ArrayList;

/**
 * Main map screen. It shows the tile mosaic with the track, route and helper lines drawn on it,
 * and reacts to GPS, Bluetooth and logging-service events through the handler and the service
 * connections below.
 */
public class ActivityMap extends Activity implements
		GestureDetector.OnGestureListener, Observable {

	// Status
	private boolean cargandoMapa, destroyed;
	private boolean rotarCursor, rotarMapaConBrujula, autorrotacionActivada;
	private boolean gpsScrolling = true;
	private boolean gpsFix, wptNavigation, geocaching;
	private boolean gpsExterno;
	private boolean logging, tracking, liveTracking, paused, routing, pulsometroActivo;
	private boolean trackingAlInicioLogging;
	private boolean muestraBrujula, mostrabaBrujula, calculadaDeclinacion;
	private boolean calibrationMode;
	private boolean saltarOnResume;
	private boolean modoNoche;
	private boolean alarmaRuta, alarmaWpt;
	private long waitingNoMoveTime;
	private Bundle savedInstanceState;

	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;

	// para el zoom multitouch
	private int mode = NONE;
	private float oldDist = 1f, newDist = 1f;

	// copia de propiedades activas
	private float[] zooms = { 0.01f, 0.02f, 0.05f, 0.1f, 0.2f, 0.4f, 0.6f, 0.8f,
			1.0f, 1.2f, 1.5f, 2.0f, 3.0f, 4.0f, 10.0f };
	/**
	 * maxZoom is the last index (14). zoomActual 8 starts at the 1.0f factor.
	 */
	private int maxZoom = zooms.length - 1, zoomActual = 8;

	private int modoMapa, indiceCapaMapaActual, modoCursor, modoGps,
			anguloRotacionPantalla, derivaPlano;
	private int xReal, yReal, anchoPantalla, altoPantalla;
	private double shiftLat, shiftLon, metrosEscala, metrosPixel;
	private long lastSun, lastTimeBack;

	// dashboard
	private boolean muestraRuta, muestraCache, muestraDistanciaPuntoVerde;
	private boolean rotarMapaDireccionArriba;
	private DashboardManager dashboardManager;
	private ArrayList<DashboardManager.DashComponentWrapper> dash_comp = new ArrayList<DashboardManager.DashComponentWrapper>();
	private ArrayList<DashboardManager.DashComponentWrapper> dashUp_comp = new ArrayList<DashboardManager.DashComponentWrapper>(3);

	private TrackLogger trackActual;
	private RutaTracker rutaActual;

	private HeartLogger heartLogger;

	// objetos
	private PowerManager.WakeLock lockPantallaSiempreON;
	private RotatingView brujulaView;
	private RotatingViewView brujulaView2;
	private ViewCursor centroView;
	private Dialog progressDialog;
	private Thread hiloTrabajador;

	private TextView textViewDistancia;
	private int azimut;
	private Button buttonTrack, buttonGpsEnabled;
	private Location coordActualesGPS, coodUltimoPuntoTracking, coordCentroMapa;
	private long ultimoMovimiento;
	private long ultimaTecla;
	private float dips;
	private AppStatus aplicacion;

	private GestureDetector gestureScanner = new GestureDetector(this);
	private int tocado = -1;

	private PrecisionView precisionView;
	private LineToPositionView lineToPositionView, lineToNextWpt;

	private MapaRaiz mapaActual;

	private MosaicView mosaicViewMapa;
	private FrameLayout lnrLoUp, lnrLoDown, lnrLoLeft, lnrLoRight;
	private LinearLayout lnrLoDashUp, lnrLoDashboard, lnrLoScale;
	private LinearLayoutTransparente llStatusbar;
	private TextView textViewScale;
	private int dashLines;
	private View[] statusBar;

	private Uri photoUri;
	
	private boolean viewCursor;
	
	private CallMeLocation callMeNewLocation = new CallMeLocation() {
		@Override
		public void callMe(Location location) {
			// Locations are dropped while calibrating or before any map is loaded, so callBackGPS
			// always has a map to work on.
			if (!calibrationMode
					&& mapaActual != null)
				callBackGPS(location);
		}
	};
	
	private float declinacion = 0f;
	private boolean quietoparao = false;

	private SensorEventListener orientationListener;
	private Runnable runGPSScroll = new Runnable() {
		@Override
		public void run() {
			// Posted runnables can still fire after the activity is destroyed, so they stop here
			// before touching views.
			if (destroyed)
				return;

			long t = System.currentTimeMillis() - ultimoMovimiento;
			// The timer restarts from the last touch movement. For example, with a 10000 ms delay
			// and the last movement 4000 ms ago, it is reposted for the remaining 6000 ms, and
			// scrolling only resumes after a full idle delay.
			if (t < aplicacion.delayGPSScrolling) {
				// Si ha habido movimiento durante el periodo esperado
				// espera el tiempo restante
				handler.postDelayed(runGPSScroll,
						aplicacion.delayGPSScrolling - t);
			} else {
				// si no ha habido movimiento durante el tiempo de espera
				// reactiva el scrolling por GPS
				gpsScrolling = true;
				lineToPositionView.setPintate(false);
				muestraDistanciaPuntoVerde = false;
				textViewDistancia.setVisibility(View.INVISIBLE);
				if (!paused) {
					Toast.makeText(getApplicationContext(),
							R.string.gps_enabling_scrolling, Toast.LENGTH_SHORT)
							.show();
					// Without a GPS fix yet, it re-centres on the current map centre instead.
					if (coordActualesGPS != null) {
						irLatLon(coordActualesGPS.getLatitude(),
								coordActualesGPS.getLongitude());
					} else {
						irLatLon(coordCentroMapa.getLatitude(),
								coordCentroMapa.getLongitude());
					}

					actualizaDashboard(2);
				}
			}

		}
	};

	private int[] xyGps = new int[2];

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

	private final int MSG_HIDE_DASH = 1, MSG_HIDE_UP = 3, MSG_BACK_MAIN = 7,
			MSG_ERR_GPS_INIT = 8, MSG_EMPTY_MAP = 9;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_HIDE_DASH:
				if (lnrLoDashboard != null) {
					lnrLoDashboard.setVisibility(View.GONE);
				}
				break;
			case MSG_HIDE_UP:
				// All four side panels are assigned together in onCreate, so checking one covers
				// the others.
				if (lnrLoUp != null) {
					lnrLoUp.setVisibility(View.GONE);
					lnrLoDown.setVisibility(View.GONE);
					lnrLoRight.setVisibility(View.GONE);
					lnrLoLeft.setVisibility(View.GONE);
				}
				break;
			case MSG_ERR_GPS_INIT:
				dismissDialog();
				backMainScreen(-6);
				break;
			case MSG_EMPTY_MAP:
				// A dialog cannot be shown for a destroyed activity.
				if (!destroyed)
					showDialog(6);
				break;
			case 33330:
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
			case 33331:
				// A lost Bluetooth link matters only while logging or actively tracking. A
				// reconnect to the stored external GPS is attempted only when isBTEnabled()
				// returns 0.
				if (logging || (tracking && !paused)) {
					Toast.makeText(getApplicationContext(), R.string.bt_con_lost,
							Toast.LENGTH_LONG).show();
					if (BluetoothService.isBTEnabled() == 0)
						GpsManager.getGpsManager().connect(
								aplicacion.externalGpsMac, handler);
				}
				break;
			case 33332:
				Toast.makeText(getApplicationContext(), R.string.bt_not_con,
						Toast.LENGTH_LONG).show();
				// If the external GPS cannot connect, logging carries on with the internal GPS,
				// while tracking without logging is switched off.
				if (logging) {
					trackActual.fromExtGpsToInternal();
				} else if (tracking) {
					desactivaTracking();
				}
				break;
			case 53330:
				Toast.makeText(getApplicationContext(),R.string.connected_to_bt, Toast.LENGTH_LONG).show();
				pulsometroActivo=true;
				// The dashboard is rebuilt so it gets the current heartLogger. The instance built
				// in onCreate got whatever heartLogger was at that moment.
				dashboardManager=new DashboardManager(ActivityMap.this, trackActual, rutaActual, heartLogger);
				// el pulsometro va a empezar
				trackActual.setHeartLog(heartLogger.getHeartBeatLog());
				placeDashboard();
				resetStatusBar();
				break;
			case 53331:
				Toast.makeText(getApplicationContext(),R.string.bt_con_lost, Toast.LENGTH_LONG).show();
				if(pulsometroActivo && heartLogger!=null){
					// The heart-beat log is saved to the database before activaHeartRate is
					// called.
					heartLogger.getHeartBeatLog().updateDB();
					activaHeartRate();
					
				}
				break;
			case 53332:
				Toast.makeText(getApplicationContext(), R.string.bt_not_con, Toast.LENGTH_LONG).show();
				break;
			}
		}
	};

	private int wptIr = -1;

	private ServiceConnection mConnectionRestore = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			GpsService mBoundService = ((GpsService.LocalBinder) service).getService();
			TrackLogger tl = mBoundService.getGpsCoord();
			if (tl != null) {
				trackActual = tl;
				anyadePintablesMosaicView();
				placeDashboard();
			} else {
				Log.w("oruxmaps", "fallo no TrackLog GpsSercice!!");
			}
			// The new tracker converts coordinates with the current map layer's translator, and it
			// reports each new location back to this activity.
			trackActual.setTraductor(mapaActual.capasMapa[indiceCapaMapaActual].traductor);
			trackActual.anyadeCallMe(callMeNewLocation);
			
			liveTracking = trackActual.liveTracking;
			resetStatusBar();

			// The binding is only used to fetch the state, so it is released at once. An unbind
			// failure is ignored so the restore still completes.
			try {
				unbindService(mConnectionRestore);
			} catch (Exception cnt_ex) {
			}

			dismissDialog();
			// The map jumps only when the tracker already holds a point. Otherwise it stays where
			// it is.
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

	private ServiceConnection mConnectionStop = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			GpsService mBoundService = ((GpsService.LocalBinder) service).getService();
			// Logging is turned off through the binding before the service is stopped.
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

	private ServiceConnection mConnectionStart = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			GpsService mBoundService = ((GpsService.LocalBinder) service).getService();
			// The binding only hands the current track and settings to the service and is released
			// straight away.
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

	private View.OnClickListener ldelete = new View.OnClickListener() {
		public void onClick(View v) {
			PuntoInteresMapa mp = (PuntoInteresMapa) v.getTag();
			if (mp != null) {
				try {
					// Waypoints are removed under the track's write lock so code reading the list
					// under that lock never sees it change. The database delete runs after the
					// lock is released.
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

	private View.OnClickListener lgeocache = new View.OnClickListener() {
		public void onClick(View v) {
			PuntoInteresMapa mp = (PuntoInteresMapa) v.getTag();
			activaGeocaching(mp);
			dismissDialog();
		}
	};

	private String sunset = "";
	private String sunrise = "";
	private String heading = "";
	private String coordenadasObs = "";
	private String zoomObs = "";
	private String datumObs = "";
	private String nombreMapaObs = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The map covers the whole window, so no window background is drawn beneath it.
		getWindow().setBackgroundDrawable(null);

		aplicacion = AppStatus.getInstance();
		aplicacion.setLocale();
		// Window flags and requestWindowFeature must be applied before setContentView.
		// requestWindowFeature throws if called after it.
		if (aplicacion.noStatusBar)
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		if (aplicacion.versionAndroid != 11)
			requestWindowFeature(Window.FEATURE_NO_TITLE);

		trackActual = TrackLogger.getTrackLogger();
		rutaActual = RutaTracker.getRutaTracker();
		// Each new activity starts the route tracker with an empty track.
		rutaActual.setTrack(new Track());
		dashboardManager=new DashboardManager(this, trackActual, rutaActual, heartLogger);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		dips = metrics.density;

		setContentView(R.layout.main_mapaview);

		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The wake lock is only created here, not acquired.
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
		// The list is reset first, so calling this again does not add duplicates. It is called
		// again when the service returns its own TrackLogger, so that instance is the one drawn.
		anyadePintablesMosaicView();

		// Preferences are read before the dashboard, buttons and UI settings are built from them.
		restauraPreferencias();
		setDatumObs();
		placeDashboard();
		placeButtons();
		restauraPreferenciasUI();
		// comprueba si hay mapas registrados
		
		if (!MapasManager.isInit()) {
			// no hay DB inicializada
			this.savedInstanceState = savedInstanceState;
			restauraBaseDatosMapas(true);
		} else {
			if (savedInstanceState == null) {
				nuevaInstanciaActividad();

			} else {
				recuperarEstado(savedInstanceState);
			}
		}
		// Map mode and cursor are applied after the map state has been set up or restored.
		setModoMapa(aplicacion.modoMapa);
		setCursor(aplicacion.modoCursor);
		if (aplicacion.alwCompass) {
			modoSoloBrujula();
		}
	}

	private void anyadePintablesMosaicView() {
		mosaicViewMapa.resetPintables();
		mosaicViewMapa.addPintable(precisionView);
		mosaicViewMapa.addPintable(rutaActual);
		mosaicViewMapa.addPintable(trackActual);
		mosaicViewMapa.addPintable(lineToPositionView);
		mosaicViewMapa.addPintable(lineToNextWpt);
	}
}
