package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.mapas.MapaRaiz;
import com.obdera.oruxmaps.mapas.MapaUrlManager;
import com.obdera.oruxmaps.mapas.MapasManager;
import com.obdera.oruxmaps.mapas.PuntoInteresMapa;
import com.obdera.oruxmaps.mapas.PuntoTrack;
import com.obdera.oruxmaps.mapas.RutaTracker;
import com.obdera.oruxmaps.mapas.Track;
import com.obdera.oruxmaps.mapas.TrackLogger;
import com.obdera.oruxmaps.mapas.interfaces.CallMeLocation;
import com.obdera.oruxmaps.misviews.DashboardManager;
import com.obdera.oruxmaps.misviews.LinearLayoutTransparente;
import com.obdera.oruxmaps.misviews.MosaicView;
import com.obdera.oruxmaps.misviews.interfaces.Observable;
import com.obdera.oruxmaps.utilidades.MapaReader;
import com.obdera.oruxmaps.utilidades.StringUtilities;
import com.obdera.oruxmaps.utilidades.Utilities;
import com.obdera.oruxmaps.utilidades.VersionWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class ActivityMap extends Activity implements
		GestureDetector.OnGestureListener, Observable {
	private int zoomActual = 8;
	private MapaRaiz mapaActual;
	private int indiceCapaMapaActual;
	private Location coordActualesGPS;
	private Location coordCentroMapa;
	private PowerManager.WakeLock lockPantallaSiempreON;
	private boolean tracking;
	private boolean logging;
	/* flag que dice si estaba en tracking cuando el logging empezó */
	private boolean trackingAlInicioLogging;
	private LinearLayoutTransparente llStatusbar;
	private boolean gpsFix;
	private Handler handler;
	private Thread hiloTrabajador;
	private boolean autorrotacionActivada;
	private boolean destroyed;
	private int anchoPantalla;
	private int altoPantalla;
	private boolean gpsExterno;
	private TextView textViewScale;
	private int modoGps;
	private TrackLogger trackActual;
	private RutaTracker rutaActual;
	private int xReal;
	private int yReal;

	private Bundle savedInstanceState;

	// vistas
	private MosaicView mosaicViewMapa;
	private LinearLayout lnrLoScale;

	private LinearLayout lnrLoDashboard;
	private FrameLayout lnrLoUp;
	private FrameLayout lnrLoDown;
	private FrameLayout lnrLoLeft;
	private FrameLayout lnrLoRight;

	private ArrayList<DashboardManager.DashComponentWrapper> dashUp_comp = new ArrayList<DashboardManager.DashComponentWrapper>(
			3);

	private AppStatus aplicacion;
	private int anguloRotacionPantalla;
	private Button buttonGpsEnabled;
	private float dips;
	private int dashLines;
	private double metrosEscala;
	
	/** Ajusta los dashboard laterales para que no cubran la botonera */
	private void ajustaBotonerasLaterales() {
		// rellenamos los laterales respecto de las cintas
		int ancho = (int) (((aplicacion.largos) ? 82 : 56) * dips);
		int upBt;

		if (lnrLoUp.getChildCount() > 0)
			upBt = ancho;
		else
			upBt = 0;
		// The top dashboard components take 106 dips each. If the width they leave is no more than
		// two button columns, the side dashboards move down 49 dips more. For example, with dips
		// 1, short buttons (ancho 56), three components (318) and a width of 400, 400 - 318 = 82
		// <= 112, so upBt becomes 56 + 49 = 105.
		if (!dashUp_comp.isEmpty()
				&& ((anchoPantalla - (int) (dashUp_comp.size()
						* 106 * dips)) <= ancho * 2))
			upBt += (int) (49 * dips);

		// Bottom padding keeps the side dashboards clear of the lower dashboard lines, at 28 dips
		// per line. For example, 2 lines at dips 1.5 give 84 px.
		int desBt = (int) ((dashLines * 28) * dips);

		if (lnrLoRight.getChildCount() > 0) {
			lnrLoRight.setPadding(0, upBt, 0, desBt);
			LinearLayout.LayoutParams l = (android.widget.LinearLayout.LayoutParams)llStatusbar.getLayoutParams();
			// The status bar margin is set only when the right column has children. It is 2 dips
			// wider than the button column (84 or 58 against 82 or 56).
			l.setMargins(0, (int)(2*dips), (int)((aplicacion.largos?84:58) * dips), 0);
		}
		if (lnrLoLeft.getChildCount() > 0) {
			lnrLoLeft.setPadding(0, upBt, 0, desBt);
		}
	}

	/** Seleccionar un mapa nuevo a utilizar como base */
	private void nuevoMapa() {
		Intent i = new Intent(this, ActivityMapSelector.class);
		i.putExtra("online", mapaActual.online);

		startActivityForResult(i, 8778778);
	}

	/** Establece el tamaño de la ventana, ajustando el angulo también */
	private void setDisplaySize() {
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

	private void restauraBaseDatosMapas() {
		hiloTrabajador = new Thread() {
			public void run() {
				try {
					MapasManager.reiniciaMapasDesdeDirectorioMapas();
				} catch (Exception e) {
					safeToast(R.string.err_mapdbinit,Toast.LENGTH_LONG);					
				}
				// The dialog is dismissed from the worker thread whether the rebuild worked or
				// failed.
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
		
		hiloTrabajador = new Thread() {
			public void run() {
				MapasManager.reiniciaMapasDesdeBaseDatos();
				dismissDialog();
				handler.post(new Runnable() {
					public void run() {
						// This runs after background work, so the activity may already be
						// finishing.
						if (!isFinishing()) {
							if (isInit) {
								if (savedInstanceState == null)
									nuevaInstanciaActividad();
								else {
									recuperarEstado(savedInstanceState);
									// The saved state is used only once, so a later reload starts
									// from the intent again.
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
		Intent i = getIntent();
		String mapNum = aplicacion.ultimoMapa;
		int mapZoom = aplicacion.ultimoMapa_zoom;
		double lat = i.getDoubleExtra("latitude", Double.MAX_VALUE);
		double lon = i.getDoubleExtra("longitude", Double.MAX_VALUE);
		// Double.MAX_VALUE, the default for missing extras, and NaN both fail this check. Either
		// one falls back to the last map position, stored as degrees times 1e7 (404167000 gives
		// 40.4167). Tracking is started only in that fallback case.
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

	@Override
	protected void onNewIntent(Intent intent) {
		String queryAction = intent.getAction();

		// Search is handled only when versionAndroid is above 3. Otherwise a search intent falls
		// through to the generic branch.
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
			// Any other intent adds its targets and starts the GPS if it is not already tracking.
			if (!tracking && buttonGpsEnabled != null)
				buttonGpsEnabled.performClick();
		}
	}

	private void cargaExtrasIntent(Intent i) {
		double[] targetLat = i.getDoubleArrayExtra("targetLat");
		double[] targetLon = i.getDoubleArrayExtra("targetLon");
		String[] targetName = i.getStringArrayExtra("targetName");
		// Nothing happens, and routing is left untouched, if either coordinate array is missing or
		// empty.
		if (targetLat == null || targetLon == null || targetLat.length <= 0)
			return;
		Track tr = new Track();
		PuntoInteresMapa wispoi;
		Date d;
		// Only the shorter of the two arrays is walked. A missing or null name becomes "".
		// Out-of-range points are skipped silently, so the route may end up with no points.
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
		// The route track is set between routing calls 0 and 3, and rutaCargada runs before 3.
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
		DialogInterface.OnCancelListener ocl = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				backMainScreen(-5);
			}
		};
		displayProgressDialog(getString(R.string.recuperandose),
				getString(R.string.preparando_dev), ocl);

		// Only indexes 0, 1 and 3 are read. A missing array means the bundle holds no state.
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
			// "x" holds longitude and "y" latitude.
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
			// Online maps are found again by their source name, offline maps by their map name.
			if (savedInstanceState.getBoolean("online")) {
				String onlineSource = savedInstanceState.getString("onlineSource");
				mr = MapaUrlManager.getMapa(onlineSource,aplicacion.directorioMapas);				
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
				if (modoGps != 0)
					this.trackActual.setStatusGps(modoGps);
				// While logging, the service notification is removed and the track is restored
				// from the service 5 s later. This is skipped if the activity was destroyed in the
				// meantime.
				if (logging) {
					// intentamos recuperarnos de los datos del servicio
					NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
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
					// A saved track id of -1 means there is no track. The track is read off the UI
					// thread and applied through the handler. The dialog is dismissed either way.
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
					// Tracking is restarted only when not logging, since logging restores through
					// the service.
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

		if (!aplicacion.muestraEscala)
			lnrLoScale.setVisibility(View.INVISIBLE);
		else
			lnrLoScale.setVisibility(View.VISIBLE);

		// Hiding is delayed 10 s through handler messages 1 and 3.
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
		trackActual.resetPreferences();
		rutaActual.resetPreferences();
		// autorrotacionActivada is updated only after this call, so during the call it still holds
		// the previous value.
		cambiaAutorrotacion(!aplicacion.autorotation);
		autorrotacionActivada = aplicacion.autorotation;
		// Dialog 55 is shown only while logging when both minDGPS and minTGPS are zero.
		if (logging && aplicacion.minDGPS == 0 && aplicacion.minTGPS == 0)
			showDialog(55);
		if (tracking && aplicacion.alwaysOnOnLogging) {
			// The isHeld check avoids a second acquire on the reference-counted wake lock, which
			// would then need two releases.
			if (!lockPantallaSiempreON.isHeld())
				lockPantallaSiempreON.acquire();
		}
		if (tracking)
			dibujaPrecision(aplicacion.precision);
		
		// The label shows metrosEscala converted to the user's unit. For example, 500 m with a
		// coefficient of 0.001 shows 0.5 followed by the unit.
		textViewScale.setText(StringUtilities.df2.format(metrosEscala* aplicacion.coefUnitsDist)+aplicacion.unitsDist);
	}

	private void cargaMapaBlanco(double lat, double lon) {
		MapaRaiz mc = MapaReader.creaMapaBlanco(lat, lon);
		cargaMapa(mc, 0, null, Utilities.creaBitmapBlanco(3, 3, 512));
		// arrancamos el tracking
		if (buttonGpsEnabled != null)
			buttonGpsEnabled.performClick();
	}

	/** Carga un mapa online por su nombre */
	private void cargaMapaOnline(String name, int nivel,
			boolean activaTracking) {
		MapaRaiz mc = MapaUrlManager.getMapa(name,aplicacion.directorioMapas);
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
		// If no map has this id, nothing is loaded.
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
			// restoreLastPosition returns -1 when the map has no saved position. The map then
			// opens at level 0 with no centre.
			int nivel = mc.restoreLastPosition(aqui);
			if (nivel != -1)
				cargaMapa(mc, nivel, aqui, null);
			else
				cargaMapa(mc, 0, null, null);

		}
	}

	/** Aqui tengo que conseguir fix para ver que mapas tengo por aqui */
	private void cargaMapaAqui() {
		gpsFix = false;
		// The callback needs only the first fix. It removes itself through the handler once
		// coordActualesGPS and gpsFix are set.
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

		// A result of 1 skips the wait and sends message 8 at once.
		if (ret == 1)
			handler.sendEmptyMessage(8);
		else {
			hiloTrabajador = new Thread() {
				public void run() {
					// Polls every 200 ms. An interrupt during sleep ends the thread without
					// loading anything.
					while (gpsFix == false) {
						try {
							Thread.sleep(200);
						} catch (InterruptedException e1) {
							return;
						}
					}
					// The interrupt may arrive after the loop has ended, so it is checked again
					// here.
					if (!hiloTrabajador.isInterrupted()) {
						if (coordActualesGPS == null)
							handler.sendEmptyMessage(8);
						else {
							MapaRaiz mc = MapasManager.mapaAquiMejor(
									coordActualesGPS.getLongitude(),
									coordActualesGPS.getLatitude());
							dismissDialog();
							if (mc != null) {
								Location loc = new Location(
										coordActualesGPS);
								int nivel = mc.restoreLastPosition(loc);
								// Without a saved position the current layer index is kept.
								if (nivel != -1)
									cargaMapa(mc, nivel, coordActualesGPS, null);
								else
									cargaMapa(mc, indiceCapaMapaActual, coordActualesGPS,null);
								// arrancamos el tracking
								handler.post(new Runnable() {
									public void run() {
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
			// Cancelling removes the callbacks, stops tracking and interrupts the waiting thread
			// before leaving.
			DialogInterface.OnCancelListener ocl = new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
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
		ArrayList<MapaRaiz> mapas = MapasManager.mejorMapaAquiNoActual(
				coordCentroMapa.getLongitude(), coordCentroMapa.getLatitude(),
				mapaActual, mapaActual.capasMapa[indiceCapaMapaActual].nivelCapa);
		cargaMapaDistintoActual(mapas);
	}

	private void cargaMapaDistintoActual(ArrayList<MapaRaiz> mapas) {

		// With no candidates the view is recentred on xReal and yReal. A single candidate loads
		// directly. Several let the user choose.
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
}
