package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.Cursor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.GestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.bluetooth.BluetoothService;
import com.obdera.oruxmaps.mapas.GpsManager;
import com.obdera.oruxmaps.mapas.MapaRaiz;
import com.obdera.oruxmaps.mapas.PuntoInteresMapa;
import com.obdera.oruxmaps.mapas.PuntoTrack;
import com.obdera.oruxmaps.mapas.RutaTracker;
import com.obdera.oruxmaps.mapas.Track;
import com.obdera.oruxmaps.mapas.TrackLogger;
import com.obdera.oruxmaps.mapas.WaypointExtension;
import com.obdera.oruxmaps.misviews.MosaicView;
import com.obdera.oruxmaps.misviews.ViewConstructor;
import com.obdera.oruxmaps.misviews.interfaces.Observable;
import com.obdera.oruxmaps.utilidades.StringUtilities;

import java.io.File;
import java.util.ArrayList;

/**
 * Main map screen. It keeps the map view, the track being logged (trackActual) and the loaded
 * route (rutaActual) in step with the GPS service, the compass sensor and the results of the
 * screens it launches.
 */
public class ActivityMap extends Activity implements GestureDetector.OnGestureListener,
		Observable {

	private Location coordCentroMapa;
	private Location coordActualesGPS;
	private AppStatus aplicacion;
	private MosaicView mosaicViewMapa;
	private MapaRaiz mapaActual;
	private RutaTracker rutaActual;
	private boolean gpsExterno;
	private TrackLogger trackActual;
	private boolean logging;
	private boolean trackingAlInicioLogging;
	private boolean muestraRuta;
	private boolean muestraCache;
	private boolean muestraBrujula;
	private boolean routing;
	private boolean wptNavigation;
	private boolean geocaching;
	private boolean rotarMapaConBrujula;
	private boolean rotarMapaDireccionArriba;
	private boolean tracking;
	private boolean saltarOnResume;
	private boolean autorrotacionActivada;
	private Button buttonTrack;
	private SensorEventListener orientationListener;
	private int wptIr;
	private int xReal, yReal;
	private int zoomActual = 8;
	private int modoCursor;
	private int modoMapa;
	private double shiftLat;
	private double shiftLon;
	private boolean paused;
	private boolean destroyed;
	private Dialog progressDialog;
	private int indiceCapaMapaActual;
	private int derivaPlano;
	private Uri photoUri;

	private int modoGps;

	private Handler handler;

	private ServiceConnection mConnectionRestore;
	private ServiceConnection mConnectionStop;
	private ServiceConnection mConnectionStart;

	private View.OnClickListener ldelete;
	private View.OnClickListener ledit;
	private View.OnClickListener lirA;
	private View.OnClickListener lgeocache;

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		boolean cambioWpts = false;
		switch (requestCode) {
		case 0:
			// Take the autorotation setting and the activity's own flag before restorePreferences
			// overwrites the setting.
			final boolean autorotacionTemp = aplicacion.autorotation;
			final boolean autorotacionTemp2 = autorrotacionActivada;
			final int oldCur = aplicacion.modoCursor;
			aplicacion.restorePreferences();
			// Autorotation is reapplied only when the setting itself did not change and the
			// activity's flag had drifted from it.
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
			// The cursor mode from preferences replaces the current one only when the setting
			// changed. Otherwise a mode picked on this screen survives a return from settings.
			if (oldCur != aplicacion.modoCursor) {
				modoCursor = aplicacion.modoCursor;
			}
			setCursor(modoCursor);

			break;
		case 363:
		case 666:
			// This is set before the null check, so the waypoint database update at the end runs
			// even when no data came back.
			cambioWpts = true;
			if (data == null) {
				break;
			}
			if (resultCode == 363) {
				// A track cannot replace the current one while it is being logged.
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
				final long wpts[] = data.getLongArrayExtra("wpts");
				if (wpts != null && wpts.length > 0) {
					if (rutaActual.getTrack() == null) {
						rutaActual.setTrack(new Track());
					}
					// wptIr holds the index of the first waypoint about to be appended while
					// rutaCargada runs. It is reset to -1 afterwards.
					wptIr = rutaActual.getTrack().wayPoints.size();
					PuntoInteresMapa.addPuntosFromDB(rutaActual.getTrack().wayPoints, wpts);
					rutaCargada();
					wptIr = -1;
					if (resultCode == 696) {
						muestraWpts(1);
					}
				}
			} else if (resultCode == 686 || resultCode == 575) {
				final long wpts[] = data.getLongArrayExtra("ruta");
				if (wpts != null && wpts.length > 0) {
					final Track temp = new Track();
					PuntoInteresMapa.addPuntosFromDB(temp.wayPoints, wpts);
					// The list is attached to the segment while still empty and filled in place,
					// so the segment sees the points. Each waypoint becomes a track point with
					// time 0 and its altitude truncated to int.
					final ArrayList<PuntoTrack> ptm = new ArrayList<PuntoTrack>();
					temp.anyadeSegmento();
					temp.trkActual.trackPoints = ptm;
					for (final PuntoInteresMapa wpw : temp.wayPoints) {
						final PuntoTrack pto = new PuntoTrack(wpw.lon, wpw.lat,
								(int) (wpw.alt), 0L);
						ptm.add(pto);
					}
					// Analysis is reset only after all points are in, so it covers the whole
					// route.
					temp.restetAnalisis();
					rutaActual.setTrack(temp);
					rutaCargada();
					if (resultCode == 575) {
						if (routing) {
							gestionaRouting(2);
						} else if (wptNavigation) {
							gestionaRouting(3);
						} else if (geocaching) {
							gestionaRouting(3);
						}
						gestionaRouting(3);
                        // Code 575 also starts logging by clicking the track button, unless
                        // logging is already on.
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
			if (data == null && photoUri == null) {
				break;
			}
			Uri puri=null;
			// A photo taken through photoUri takes priority over any URI returned in data.
			if (photoUri!=null) {
				puri=photoUri;
			} else {
				puri=data.getData();
			}
			if (puri == null) {
				break;
			}
			Cursor c;
			c = getContentResolver().query(puri,
					new String[] { MediaStore.MediaColumns.DATA }, null, null,
					null);
			if (c != null) {
				if (c.getCount() > 0) {
					c.moveToFirst();
					final String cadena = c.getString(0);
					final File f = new File(cadena);
					// Missing or empty image files are ignored. A valid image is attached to the
					// last waypoint of the logging track.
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
			// Cleared so a later result cannot reuse the same photo.
			photoUri = null;
			break;
		case 45678:
			if (resultCode == RESULT_OK) {
				if (data != null) {
					String filename = data.getData().getPath();
					if (filename != null) {
						cargaRuta(-1, filename, false);
					}
				}
			}
			break;
		case 8778778:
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
			final int res = BluetoothService.isBTEnabled();
			// 0 is the only result treated here as Bluetooth enabled.
			if (res == 0) {
				// 17 characters is the length of a colon-separated MAC address such as
				// 00:11:22:33:44:55.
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
					// NaN propagates through the sum, so a missing lat or a missing lon skips the
					// move.
					if (!Double.isNaN(lat + lon) && mapaActual != null) {
						irLatLon(lat, lon);
					}
				}
			}
			break;
		case 9889: // vuelta de mapas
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
		// A track with id -1 has no database row to update.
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
		tracking = true;
		final Intent intent = new Intent(this, GpsService.class);
		// The service is started explicitly because the bind below uses flags 0, and that does not
		// create the service.
		startService(intent);
		bindService(new Intent(this, GpsService.class), mConnectionStart, 0);
	}

	private void stopService() {
		// With flags 0 this connects only if the service already exists, so stopping never creates
		// it.
		bindService(new Intent(this, GpsService.class), mConnectionStop, 0);
	}

	private void restoreFromService() {
		// BIND_AUTO_CREATE creates the service if needed so state can be restored from it.
		bindService(new Intent(this, GpsService.class), mConnectionRestore,
				BIND_AUTO_CREATE);
	}

	/********************************************************************
	 * Fin del servicio
	 ********************************************************************/

	// adaptar ventana automáticamente a rotar pantalla
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The display size must be recomputed before the dashboard is laid out for the new
		// orientation.
		setDisplaySize();
		placeDashboard();
	}

	protected void onPause() {
		super.onPause();
		if (mapaActual != null) {
			mapaActual.getDownloader().closeSource();
		}
		paused = true;
		if (logging) {
			// While logging, a notification with id 1 stays up while the screen is hidden.
			// onResume cancels it by the same id.
			final Notification notification = new Notification(
					R.drawable.logginggrey, getText(R.string.msg_logging), System
							.currentTimeMillis());
            if (aplicacion.ledNotify) {
				notification.ledARGB = 0xFF995171;
		        notification.ledOnMS = 200;
		        notification.ledOffMS = 4000;
		        // Assigning replaces any other flags on the notification.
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
				// The GPS is stopped to save power, but tracking is set back to true so onResume
				// restarts it. Routing, waypoint navigation and geocaching keep the GPS running.
				desactivaTracking();
				tracking = true;
			}
		}
		if (muestraBrujula || rotarMapaConBrujula) {
			final SensorManager mSML = (SensorManager) getSystemService(SENSOR_SERVICE);
			mSML.unregisterListener(orientationListener);
		}
	}

	protected void onResume() {
		super.onResume();
		// When saltarOnResume is set, nothing is reopened or re-registered.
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
                    // GPS updates are restarted only if they are not already running. An external
                    // GPS needs Bluetooth enabled; without it, tracking is switched off.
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
				// 8 is the initial zoom, so a zoom is applied only if it was changed.
				if (zoomActual != 8) {
					hacerZoom(zoomActual);
				}
				actualizaDashboard(63);
			}
			if (muestraBrujula || rotarMapaConBrujula) {
				final SensorManager mSML = (SensorManager) getSystemService(SENSOR_SERVICE);
				mSML.registerListener(orientationListener, mSML.getDefaultSensor(3), SensorManager.SENSOR_DELAY_NORMAL);
			}
		}
	}

	protected void onDestroy() {
		// Set first so a waypoint dialog posted by muestraWpts is not shown after destruction.
		destroyed = true;
		if (mosaicViewMapa!=null) {
			mosaicViewMapa.destruyeRecolocador();
		}
		System.gc();
		super.onDestroy();
	}

	public void onSaveInstanceState(final Bundle outState) {
		// Nothing is saved when no map is loaded.
		if (mapaActual != null) {
			if (logging) {
				// The logged track is written to the database first, so the saved id refers to
				// complete data.
				trackActual.track.updateTrackLogCompletoDB();
			}
			outState.putLong("track", trackActual.track.id);
			outState.putString("mapa", mapaActual.mapName);
			outState.putBoolean("online", mapaActual.online);
			outState.putString("onlineSource", mapaActual.mapName);
			if (muestraRuta) {
				outState.putString("ruta", rutaActual.getTrack().nombre);
			}
			// Restoring code must read the array in this same order: tracking, logging,
			// muestraRuta, trackingAlInicioLogging.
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

	private void muestraWpts() {
		// Choice 0 is the track list. Choice 1 is the route list, or the geocache list when no
		// route is shown. The choice index is passed as modo.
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

	private void muestraWpts(final int modo) {
		final int cont = trackActual.track.wayPoints.size();
		// Lists over 100 waypoints are refused. The views are built on a background thread, and
		// the dialog is only posted back through handler.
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
							// The waypoints are copied under the read lock so the list is not
							// changed while it is being read. The views are built from the copy
							// without holding the lock.
							trackActual.track.cierreWpts.readLock().lock();
							trackActual.track.wayPoints.toArray(arrr);
							cont=arrr.length;
						} finally {
							trackActual.track.cierreWpts.readLock().unlock();
						}
						for (int i=0;i<cont;i++) {
							final float d[] = new float[1];
							// Distances are from the map centre, converted with coefUnitsDist and
							// followed by the unit label.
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
					// If the screen was paused while the list was built, no dialog is shown.
					// destroyed is checked again when the post runs.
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

	private void setShifts() {
		// Swaps the map centre with the stored shift, so calling this twice restores both.
		// Example: centre (40, -3) and shift (0, 0) become centre (0, 0) and shift (40, -3).
		double temp = coordCentroMapa.getLatitude();
		coordCentroMapa.setLatitude(shiftLat);
		shiftLat = temp;
		temp = coordCentroMapa.getLongitude();
		coordCentroMapa.setLongitude(shiftLon);
		shiftLon = temp;
		rutaActual.setShifts(shiftLat, shiftLon);
		trackActual.setShifts(shiftLat, shiftLon);
		// The route and the track both take the track's translator, so the two draw with the same
		// one.
		rutaActual.setTraductor(trackActual.getTraductor());
		trackActual.setTraductor(trackActual.getTraductor());
		irLatLon(coordCentroMapa.getLatitude(), coordCentroMapa.getLongitude());
	}
}
