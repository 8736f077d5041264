package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.mapas.MapaRaiz;
import com.obdera.oruxmaps.mapas.MapasManager;
import com.obdera.oruxmaps.mapas.RutaTracker;
import com.obdera.oruxmaps.mapas.Track;
import com.obdera.oruxmaps.mapas.TrackLogger;
import com.obdera.oruxmaps.misviews.MosaicView;
import com.obdera.oruxmaps.misviews.RotatingViewView;
import com.obdera.oruxmaps.misviews.interfaces.Observable;
import com.obdera.oruxmaps.utilidades.SunriseSunset;
import com.obdera.oruxmaps.utilidades.Utilities;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class ActivityMap extends Activity implements
		GestureDetector.OnGestureListener, Observable {

	private TrackLogger trackActual;
	private boolean tracking;
	private boolean logging;

	private RutaTracker rutaActual;

	private boolean modoNoche; // noche el pantalla

	/**
	 * Zoom factors in ascending order. zoomActual must stay within 0 to 14.
	 */
	private float[] zooms = { 0.01f, 0.02f, 0.05f, 0.1f, 0.2f, 0.4f, 0.6f,
			0.8f, 1f, 1.2f, 1.5f, 2f, 3f, 4f, 10f };
	/**
	 * Index 8 is 1f, so the map starts at 100%.
	 */
	private int zoomActual = 8;
	private double metrosPixel;

	// GUI
	private RotatingViewView brujulaView2;
	private boolean muestraBrujula; // Brujula visible o no
	private boolean viewCursor; // Modo solo cursor
	private boolean mostrabaBrujula;
	private boolean autorrotacionActivada;
	private boolean rotarMapaConBrujula;
	private float dips;
	private Dialog progressDialog;

	// Objetos mapa
	private MosaicView mosaicViewMapa;
	private MapaRaiz mapaActual;
	private AppStatus aplicacion;
	private int indiceCapaMapaActual;
	private Location coordActualesGPS;
	private Location coordCentroMapa;
	private int azimut;
	private int anchoPantalla;
	private int altoPantalla;

	private boolean liveTracking; // modo seguimiento
	// Sun
	private long lastSun;
	// Status bar
	private String sunset;
	private String sunrise;
	private String heading;
	private String coordenadasObs;
	private String zoomObs;
	private String datumObs;
	private String nombreMapaObs;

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
				// -1 drops the window's brightness override and returns to the system setting.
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
			ArrayList<MapaRaiz> mapas = MapasManager.mapasAquiNoActual(
					coordCentroMapa.getLongitude(),
					coordCentroMapa.getLatitude(), mapaActual);
			int cont = mapas.size();
			// No other map covers the centre, so a toast is shown instead of the chooser.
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
			final DecimalFormat df = new DecimalFormat("#.###");
			StringBuilder msg = new StringBuilder();
			double area;
			if (trackActual != null && trackActual.track.trkActual != null) {
				area = Utilities.calculaArea(trackActual.track,
						trackActual.getTraductor());
				msg.append(getString(R.string.calcula_area_track)).append("\n");
				// The area is in m². Above 1E06 it is shown in km², so 2500000 becomes "2.5".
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
			// Width in metres: metres per pixel times screen pixels over dips. For example, 2 ×
			// 480 / 1.5 = 640.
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
			// The toggle is ignored while the map rotates with the compass.
			if (!rotarMapaConBrujula) {
				if (!muestraBrujula) {
					modoSoloBrujula();
				} else {
					desactivaModoSoloBrujula();
				}
				// Remembers the compass state so that leaving cursor mode (687999) can restore it.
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
			if (viewCursor) {
				viewCursor = false;
				brujulaView2.setVisibility(View.GONE);
				// Hides the compass only if it was not already shown before cursor mode started.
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
			// The map cannot be left while logging. Otherwise the last map and position are saved
			// and tracking stops before the main menu opens.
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

	private void safeToast(final int msg, final int length) {
		// Posted to the UI thread, so this may be called from any thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(ActivityMap.this.getApplicationContext(), msg,
						length).show();
			}
		});
	}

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
				// Cleared even if dismiss threw an exception, so a later dialog can be created.
				progressDialog = null;
			}
		});
	}

	/**
	 *	Valor actual en la barra de estado
	 */
	@Override
	public String dameValor(final int propiedad) {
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

	private void setSunset() {
		if (coordActualesGPS != null) {
			long temp = System.currentTimeMillis();
			// Sunrise and sunset are recalculated at most once per 86400000 ms, which is one day.
			if ((temp - lastSun) > 86400000L) {
				SimpleDateFormat fecha_hora;
				fecha_hora = new SimpleDateFormat("HH:mm");
				// Times are formatted in GMT, not in the device zone. The local offset reaches the
				// result only through dif.
				fecha_hora.setTimeZone(TimeZone.getTimeZone("GMT"));
				TimeZone tz = TimeZone.getDefault();
				// Offset in whole hours, because integer division drops any fraction. For example,
				// a raw offset of 3600000 plus DST savings of 3600000 gives 2.0.
				double dif = (tz.getRawOffset() / 3600000)
						+ (tz.inDaylightTime(new Date()) ? tz.getDSTSavings() / 3600000
								: 0);

				final SunriseSunset ss = new SunriseSunset(
						coordActualesGPS.getLatitude(), coordActualesGPS
								.getLongitude(), new Date(), dif);
				// lastSun advances only when both events exist. Otherwise the old strings stay and
				// the next call tries again.
				if (ss.isSunrise() && ss.isSunset()) {
					Date sset = ss.getSunset();
					if (sset != null) {
						sunset = fecha_hora.format(sset);
					}
					sset = ss.getSunrise();
					if (sset != null) {
						sunrise = fecha_hora.format(sset);
					}
					// Rounds down to UTC midnight and then subtracts the raw offset. At UTC+1 this
					// gives 23:00 UTC of the previous day, which is local midnight, so the next
					// refresh comes after the following local midnight.
					temp = temp - (temp % 86400000L)
							- TimeZone.getDefault().getRawOffset();
					lastSun = temp;
				}
			}
		} else {
			// With no GPS fix, both fields are cleared so the status bar shows nothing.
			sunset = "";
			sunrise = "";
		}

	}

	private void setHeading() {
		heading = String.valueOf(azimut) + "º";
	}

	private void setCoordenadasObs() {
		if (mapaActual == null) {
			// Placeholder coordinates while no map is loaded.
			coordenadasObs = "00º 00' 00\" N 00º 00' 00\" E";
		} else {
			coordenadasObs = mapaActual.transformaCoord(aplicacion.unitsCoord,
					coordCentroMapa);
		}
	}

	private void setZoomObs() {
		if (mapaActual == null || !mapaActual.tieneCapas) {
			// The percentage is truncated to an int, so 0.05f shows as "5%".
			zoomObs = String.valueOf((int) (zooms[zoomActual] * 100))
					+ "%";
		} else {
			// Shows capaInicio plus the current layer's nivelCapa, for example "12@100%".
			// indiceCapaMapaActual must be a valid index into capasMapa.
			zoomObs = String.valueOf(mapaActual.capaInicio
					+ mapaActual.capasMapa[indiceCapaMapaActual].nivelCapa)
					+ "@"
					+ String.valueOf((int) (zooms[zoomActual] * 100)) + "%";
		}
	}

	private void setDatumObs() {
		// The datum name is cut to at most 24 characters.
		if (aplicacion.datum.datum.length() > 24) {
			datumObs = aplicacion.datum.datum.substring(0, 24);
		} else {
			datumObs = aplicacion.datum.datum;
		}
	}

	private void setNombreMapaObs() {
		// With no map or no name, the previous value is kept.
		if (mapaActual == null || mapaActual.mapName == null)
			return;
		// Names of up to 22 characters are shown whole. Longer ones become their first 18
		// characters plus "..", 20 in all.
		if (mapaActual.mapName.length() < 23) {
			nombreMapaObs = mapaActual.mapName;
		} else {
			nombreMapaObs = mapaActual.mapName.substring(0, 18) + "..";
		}
	}
}
