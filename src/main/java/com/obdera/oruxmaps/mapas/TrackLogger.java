/*
 * Keeps one shared GPS recorder that takes location fixes, filters them by accuracy and spacing,
 * stores accepted points in the current track segment and keeps running statistics and their
 * display strings. Fixes arrive through onLocationChanged after activaGPS registers this object.
 * callBackGPS then applies the accuracy rule and, while logging, hands the fix to guardaLocation,
 * which appends it through anyadePunto and extends the on-screen path. The path and the waypoint
 * pixels depend on traductor and the shift values, so setTraductor or actualizaPosicionamiento
 * must run before drawing matches the map. Track segments and waypoints are guarded by the track's
 * cierreSegementos and cierreWpts read/write locks. An optional live-tracking loop periodically
 * uploads the points not yet confirmed by the server.
 */
package com.obdera.oruxmaps.mapas;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.actividades.AppStatus;
import com.obdera.oruxmaps.geoloc.Translator;
import com.obdera.oruxmaps.mapas.interfaces.CallMeLocation;
import com.obdera.oruxmaps.mapmytracks.MapMyTracksMessageHandler;
import com.obdera.oruxmaps.mapmytracks.MapMyTracksResponse;
import com.obdera.oruxmaps.mapmytracks.MapMyTracksStart;
import com.obdera.oruxmaps.mapmytracks.ServidorMapMyTracks;
import com.obdera.oruxmaps.misviews.interfaces.Observable;
import com.obdera.oruxmaps.misviews.interfaces.Pintable;
import com.obdera.oruxmaps.utilidades.StringUtilities;
import com.obdera.oruxmaps.utilidades.Utilities;
import com.obdera.oruxmaps.utilidades.VersionWrapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Pintable lets a map view draw the path and waypoints, LocationListener receives GPS fixes, and
 * Observable exposes the formatted statistics through dameValor.
 */
public class TrackLogger implements Pintable, LocationListener, Observable
{
	/**
	 * Created on the first call to getTrackLogger and reused after that.
	 */
	private static TrackLogger yo;

	public Track track = new Track();
	/**
	 * The minimum time, minimum distance and maximum accuracy actually in force; setStatusGps
	 * overwrites them with fixed presets unless gpsStatus is 0.
	 */
	private int										minTGPSReal;
	private int										minDGPSReal;
	private int										distanciaPrecisionGPSReal;
	/**
	 * Preset selector: 0 uses user preferences, 1 records every fix, and any other value uses
	 * coarse spacing.
	 */
	private int										gpsStatus;
	/**
	 * Cleared by setTraductor while positions are recomputed, so pintate() draws nothing halfway
	 * through.
	 */
	private boolean									pintate = true;
	// ********************************************gestion estado
	private boolean									externalGps;
	/**
	 * True while the GPS listener is registered; set by empiezaTracking and cleared only by
	 * terminaTracking(0).
	 */
	private boolean									tracking;
	private Paint									pathPaint = new Paint();
	private Paint									letterPaint = new Paint();
	/**
	 * Pixel offsets that place marker bitmaps so their tip sits on the waypoint; computed from
	 * screen density in reIniciaTrackLog.
	 */
	private int										xMarker, yMarker, xyMarker;
	private Bitmap									soloPunto;
	/**
	 * Time of the last autosave; guardaLocation saves again once a fix is more than cadaXMinLog
	 * later.
	 */
	private long									lastPointSaved;
	// cada 10 min se guarda el track en la DB
	private long									cadaXMinLog = 10 * 60l * 1000l;
	/**
	 * Last accepted fix. When it is null, guardaLocation treats the next fix as the first of the
	 * session.
	 */
	private Location								coordActualesGPS;
	/**
	 * Fix accepted before coordActualesGPS; used for the time increment added to the total elapsed
	 * time.
	 */
	private Location								coordPasadasGPS;
	// altimetro
	private Location								coordPasadasGPSAltitud;

	/**
	 * When false, fixes still update heading, speed and altitude but are not stored in the track.
	 */
	private boolean									logging;
	/**
	 * True while the GPS is registered with no time limit after a fix failed the accuracy
	 * threshold.
	 */
	private boolean									gpsPrecisionListenerActivo;
	private LocationManager							locationManager;
	/**
	 * Network listener that only supplies a first rough position and unregisters itself after its
	 * first callback.
	 */
	private LocationListener						myLocationListenerN = new LocationListener()
																		{
																			@Override
																			public void onStatusChanged(String provider, int status, Bundle extras)
																			{}

																			@Override
																			public void onProviderEnabled(String provider)
																			{}

																			@Override
																			public void onProviderDisabled(String provider)
																			{}

																			@Override
																			public void onLocationChanged(Location location)
																			{
																				// posicion de red: solo se usa si aun no hay fix
																				if (fix == null)
																				{
																					// Used only when no fix exists yet, so a GPS fix is
																					// never replaced by a network one.
																					fix = location;
																					setPrecisionObs();
																					notifica(location);
																				}
																				// Removed after any callback, whether or not the
																				// location was used.
																				locationManager.removeUpdates(myLocationListenerN);
																			}
																		};
	// buffer altitud para evitar saltos de altitud por culpa del gps
	private double[]								altitudes = new double[3];
	/**
	 * Next slot to overwrite in the three-value altitude ring used for smoothing.
	 */
	private int										altitudesIndex;

	// shift para paliar la diferencia entre la precision nominal y la real
	private double									shiftLat, shiftLon;

	// ********************************************servicios traduccion
	private Translator								traductor;

	// *********************************datos analizadas
	public int										rumbo;
	/**
	 * Latest bearing, speed and altitude from an accepted fix. pendiente is the last slope in
	 * percent from the altimeter step in guardaLocation.
	 */
	public double									altitud;
	public float									velocidad;
	public int										pendiente;

	// *********************************live tracking
	public int										currPoint, currPointTemp;
	public boolean									liveTracking;
	/**
	 * Most recent fix of any accuracy; setPrecisionObs reads its accuracy.
	 */
	private Location								fix;
	/**
	 * Created by startLiveTracking. The periodic runnable and stopLiveTracking do nothing while it
	 * is null.
	 */
	private Handler									handler;
	private String									tipoMMT, tagsMMT, modoMMT, titleMMT;
	// envio periodico de puntos mientras dure el live tracking
	private Runnable								run = new Runnable()
													{
														@Override
														public void run()
														{
															// Stops the loop once live tracking is off, because
															// nothing reposts it.
															if (handler == null || !liveTracking) return;
															sendData();
															// Reschedules itself, so one send happens every
															// status.delay milliseconds.
															handler.postDelayed(this, status.delay);
														}
													};
	private ServidorMapMyTracks						server;
	private MapMyTracksMessageHandler				msgHandler;
	/**
	 * Current map zoom. Stroke width and waypoint drawing divide or multiply by it.
	 */
	private float									zoom = 1;
	/**
	 * -1 means no remote activity exists yet, so sendData starts one instead of updating it.
	 */
	public long										idMyTrack = -1;
	/**
	 * Map point of the last confirmed upload, drawn as a circle while live tracking.
	 */
	private PuntoMapa								lastSendPuntoMapa;

	// auto
	private float distAuto;
	/**
	 * Interval in milliseconds for the timer that closes a segment automatically; distAuto is the
	 * segment length in meters that does the same. Zero or less disables each.
	 */
	private long timeAuto;
	private Timer timer;

	// stats
	private String									rumboObs = "", def = "---" + "º", altitudObs = "", veloObs = "", precisionObs = "";
	private String									timeElapsedObs = "", distanceObs = "", avgSpeedObs = "", upAltObs = "", downAltObs = "", pendObs = "";

	/**
	 * Start time of the current stationary interval; guardaLocation adds the time since it to the
	 * no-movement totals.
	 */
	private long									lastTimeNoMov;
	private AppStatus								status;

	/**
	 * Location observers; every access goes through synchronized(this).
	 */
	private ArrayList<CallMeLocation>	listaCalls;

	/**
	 * status must be set before reIniciaTrackLog, which reads preferences and resources from it.
	 * path, declared further down, already exists because field initializers run before the
	 * constructor body.
	 */
	private TrackLogger()
	{
		status = AppStatus.getInstance();
		reIniciaTrackLog(status);
		locationManager = (LocationManager) status.getSystemService(Context.LOCATION_SERVICE);
		resetAllObs();
		synchronized (this)
		{
			listaCalls = new ArrayList<CallMeLocation>();
		}
	}

	/**
	 * shift para paliar la diferencia entre la precision nominal y la real
	 * 
	 * @param shiftLat
	 * @param shiftLon
	 */
	public void setShifts(double shiftLat, double shiftLon)
	{
		// The shifts are degrees added to latitude and longitude before each projection. Pixels
		// already computed keep their old positions until actualizaPosicionamiento runs.
		this.shiftLat = shiftLat;
		this.shiftLon = shiftLon;
	}

	public static TrackLogger getTrackLogger()
	{
		// Lazy creation on first use; later calls return the same instance.
		if (yo == null) yo = new TrackLogger();
		return yo;
	}

	public void setHeartLog(HeartLogger.HeartBeatLog hbl)
	{
		if (hbl != null)
		{
			track.addHeartBeatLog(hbl);
			// Stamped with the current track's id after it is attached.
			hbl.trackId = track.id;
		}
	}

	public void resetTrack()
	{
		// A fresh Track plus a cleared path, so nothing from the old track is drawn.
		track = new Track();
		path.reset();
		resetAllObs();
	}

	public void setTrack(Track track)
	{
		this.track = track;
		// Rebuilds the path and waypoint pixels for the new track using the current translator.
		actualizaPosicionamiento();
		resetAllObs();
	}

	public boolean checkeaInicia()
	{
		// An empty track gets replaced and saved. A track that already has points or waypoints is
		// kept as it is.
		if (!isTrackStarted())
		{
			resetTrack();
			int idTrk = track.updateTrackLogCompletoDB();
			// -1 from the save means no database row exists, so recording cannot start.
			if (idTrk == -1)
			{
				Toast.makeText(status, R.string.error_no_log_create, Toast.LENGTH_SHORT).show();
				return false;
			} else
			{
				Toast.makeText(status, R.string.new_track_created, Toast.LENGTH_LONG).show();
			}
		}
		return true;
	}

	/**
	 * Started means the track holds at least one track point or one waypoint.
	 */
	public boolean isTrackStarted()
	{
		boolean isStarted = false;
		// no null track
		if (track.primerPunto() != null) isStarted = true;
		// no null wpt
		else if (track.primerWpt() != null) isStarted = true;
		return isStarted;
	}

	public void resetPreferences()
	{
		pathPaint.setColor(status.pathColor);
		pathPaint.setStrokeWidth(status.grosorTrack / zoom);
		letterPaint.setColor(status.letterColor);
		// The user's thresholds apply only in preset 0; the other presets keep their fixed values.
		if (gpsStatus == 0)
		{
			this.minTGPSReal = status.minTGPS;
			this.minDGPSReal = status.minDGPS;
			this.distanciaPrecisionGPSReal = status.distanciaPrecisionGPS;
		}
		// Minutes to milliseconds, e.g. autosave 10 gives 600000.
		cadaXMinLog = status.autosave * 60l * 1000l;
		// restart gps
		if (tracking)
		{
			// Re-registration picks up new thresholds; network fixes are not requested again here.
			desactivaGPS();
			activaGPS(externalGps, false, minTGPSReal, minDGPSReal);
		}
		if (liveTracking)
		{
			// Removing first avoids two copies of the send loop running after a delay change.
			handler.removeCallbacks(run);
			handler.postDelayed(run, status.delay);
		}
		letterPaint.setTextSize(status.lettersize);
	}

	private void reIniciaTrackLog(Context context)
	{
		path.reset();
		final float dips = context.getResources().getDisplayMetrics().density;
		soloPunto = BitmapFactory.decodeResource(context.getResources(), R.drawable.puntor);
		pathPaint.setAntiAlias(true);
		pathPaint.setStyle(Paint.Style.STROKE);
		letterPaint.setAntiAlias(true);
		letterPaint.setTypeface(Typeface.DEFAULT_BOLD);
		// With density 2 this gives 32, 80 and 12 pixels.
		xMarker = (int) (16 * dips);
		yMarker = (int) (40 * dips);
		xyMarker = (int) (6 * dips);
		resetPreferences();
		resetAllObs();
	}

	public void anyadeSegmento()
	{
		track.anyadeSegmento();
	}

	// dibuja

	private Path path = new Path();

	public void setTraductor(Translator travuelta)
	{
		this.traductor = travuelta;
		// Drawing is blocked while every pixel position is recomputed for the new translator.
		pintate = false;
		actualizaPosicionamiento();
		pintate = true;
	}

	public Translator getTraductor()
	{
		return traductor;
	}

	/**
	 * Callers hold the segment write lock. moveTo starts a new subpath at the first point of a
	 * segment, so separate segments are not joined by a line.
	 */
	private void anyadePunto(PuntoTrack rpt, int x, int y, boolean moveTo)
	{
		track.trkActual.trackPoints.add(rpt);
		if (moveTo)
		{
			path.moveTo(x, y);
			if (status.firstLastWpt)
			{
				// Track points store degrees times 1E7 as ints, so 423456789 becomes 42.3456789.
				PuntoInteresMapa pt = new PuntoInteresMapa(track, 0, 0, (double) rpt.lon / 1E7, (double) rpt.lat / 1E7, rpt.alt, new Date(),
						38, "WPT" + StringUtilities.formatter000.format(track.wayPoints.size() + 1), "");
				anyadeWpt(pt, false);
			}

		} else path.lineTo(x, y);

	}

	/**
	 * obtiene el ultimo punto gps
	 * 
	 * @return
	 */
	public Location ultimoPuntoGps()
	{
		// Null whenever the GPS is not running, even if a fix was received earlier.
		return (tracking ? coordActualesGPS : null);
	}

	/**
	 * Waypoints hold plain degrees, unlike track points. Pixels are only assigned when a
	 * translator exists.
	 */
	public void anyadeWpt(PuntoInteresMapa wpt, boolean update)
	{
		if (wpt == null) return;
		if (traductor != null)
		{
			int ubicaXY[] = new int[2];
			traductor.LatLonToXY(wpt.lat + shiftLat, wpt.lon + shiftLon, ubicaXY);
			wpt.x = ubicaXY[0];
			wpt.y = ubicaXY[1];
		}
		wpt.setIcono(status, false);
		track.anyadeWpt(wpt, update);
	}

	public PuntoInteresMapa tap(int xp, int yp)
	{
		return track.tap(xp, yp);
	}

	public void actualizaPosicionamiento()
	{
		// The path is cleared before the null checks, so with no translator nothing is drawn.
		path.reset();
		int ubicaxy[] = new int[2];
		if (track == null) return;
		if (traductor == null) return;

		// marca wpt
		actualizaPosicionamientoWpts();
		try
		{
			// The read lock keeps guardaLocation from appending while the segments are walked.
			track.cierreSegementos.readLock().lock();
			for (Track.TrackSeg l : track.segmentos)
			{
				final int npc = l.trackPoints.size();
				PuntoTrack mpt;
				if (npc > 0)
				{
					mpt = l.trackPoints.get(0);
					// Scaled ints are divided back to degrees, and the shift is added before
					// projecting.
					traductor.LatLonToXY(mpt.lat / 1E7 + shiftLat, mpt.lon / 1E7 + shiftLon, ubicaxy);
					path.moveTo(ubicaxy[0], ubicaxy[1]);
					for (int i = 1; i < npc; ++i)
					{
						mpt = l.trackPoints.get(i);
						traductor.LatLonToXY(mpt.lat / 1E7 + shiftLat, mpt.lon / 1E7 + shiftLon, ubicaxy);
						path.lineTo(ubicaxy[0], ubicaxy[1]);
					}
				}
			}
		} finally
		{
			track.cierreSegementos.readLock().unlock();
		}
	}

	public void actualizaPosicionamientoWpts()
	{
		if (track != null && traductor != null)
		{
			int ubicaxy[] = new int[2];
			try
			{
				// Read lock over the waypoint list while pixel positions are rewritten.
				track.cierreWpts.readLock().lock();
				for (PuntoInteresMapa mpt : track.wayPoints)
				{
					traductor.LatLonToXY(mpt.lat + shiftLat, mpt.lon + shiftLon, ubicaxy);
					mpt.x = ubicaxy[0];
					mpt.y = ubicaxy[1];
				}
			} finally
			{
				track.cierreWpts.readLock().unlock();
			}
		}
	}

	/**
	 * Turns an accepted fix into a stored track point. The steps are: no-movement time, automatic
	 * segment split, distance filter, altitude smoothing, storing, autosave, then speed, distance
	 * and climb statistics.
	 */
	private void guardaLocation(Location loc)
	{
		// Aqui es donde se genera el track
		float dist = 0;
		double lastAlt;
		if (coordActualesGPS != null)
		{
			dist = loc.distanceTo(coordActualesGPS);

			// Below 0.25 m/s counts as stationary, so the time since lastTimeNoMov is added to the
			// no-movement totals.
			if (velocidad < 0.25) // is moving?
			{
				long temp = loc.getTime();
				track.trkActual.timeNoMov += temp - lastTimeNoMov;
				track.timeNoMovTot += temp - lastTimeNoMov;
			}
			// The length check runs before the distance filter. It saves the track and opens a new
			// segment once the current one is longer than distAuto meters.
			if (distAuto > 0.0 && track.trkActual.distance > distAuto)
			{
				if (status.firstLastWpt)
					anyadeWpt();
				// presave
				track.updateTrackLogCompletoDB();
				// cerramos track segmento
				anyadeSegmento();
			}
			// A fix closer than minDGPSReal meters is dropped. lastTimeNoMov still advances, so
			// later stationary time is measured from this fix.
			if (dist < minDGPSReal)
			{
				lastTimeNoMov = loc.getTime();
				return;
			}

			coordPasadasGPS = coordActualesGPS;
			// The climb reference is the last altimeter point, not the previous fix.
			lastAlt = coordPasadasGPSAltitud.getAltitude();
		} else
		{
			coordPasadasGPS = loc;
			coordPasadasGPSAltitud = loc;
			lastAlt = coordPasadasGPSAltitud.getAltitude();

			// The first fix fills two ring slots, and index 2 makes it fill the third as well, so
			// the first average equals its own altitude.
			altitudes[0] = lastAlt;
			altitudes[1] = lastAlt;
			altitudesIndex = 2;
		}
		coordActualesGPS = loc;
		lastTimeNoMov = coordActualesGPS.getTime();
		PuntoTrack rpt;
		long time = coordActualesGPS.getTime();
		// Truncates to degrees times 1E7, e.g. 2.17345678 becomes 21734567.
		int lon = (int) (coordActualesGPS.getLongitude() * 1E7);
		int lat = (int) (coordActualesGPS.getLatitude() * 1E7);
		final int[] x_y = new int[2];
		// Without a translator x_y stays at 0,0 for this point's path segment.
		if (traductor != null) traductor.LatLonToXY(coordActualesGPS.getLatitude() + shiftLat, coordActualesGPS.getLongitude() + shiftLon, x_y);
		// promedio altitud
		altitudes[altitudesIndex] = coordActualesGPS.getAltitude();
		altitudesIndex = (altitudesIndex + 1) % 3;
		// Rolling mean of the last three altitudes, e.g. 100, 103 and 109 give 104.
		double alt = (altitudes[0] + altitudes[1] + altitudes[2]) / 3;

		rpt = new PuntoTrack(lon, lat, (int) alt, time);
		// The fix keeps the smoothed altitude, so it is the smoothed value that becomes the next
		// altimeter reference.
		coordActualesGPS.setAltitude(alt);

		// If the segment lock is busy this waits for it, so the point is always stored and the
		// statistics updated.
		track.cierreSegementos.writeLock().lock();
		{
			try
			{
				// An empty segment gets its start time and a moveTo; later points get a lineTo.
				if (track.trkActual.trackPoints.size() > 0) anyadePunto(rpt, x_y[0], x_y[1], false);
				else
				{
					track.trkActual.timeStart = loc.getTime();
					anyadePunto(rpt, x_y[0], x_y[1], true);
				}
			} finally
			{
				track.cierreSegementos.writeLock().unlock();
			}

			// Autosave runs when more than cadaXMinLog milliseconds have passed since the last
			// save, using fix time.
			if (loc.getTime() - lastPointSaved > cadaXMinLog)
			{
				lastPointSaved = loc.getTime();
				track.updateTrackLogCompletoDB();
				HeartLogger.HeartBeatLog hb = track.getCurrentHeartLog();
				if (hb != null) hb.updateDB();
				// limita el segmento actual a 4000 puntos
				while (track.trkActual.trackPoints.size() > 4000)
				{
					track.reducePor2TrackLog(track.trkActual, 4000);
					// muestra
					actualizaPosicionamiento();
				}
			}
			// control maxSpeed
			if (velocidad > track.maxSpeedTot) track.maxSpeedTot = velocidad;
			if (velocidad > track.trkActual.maxSpeed) track.trkActual.maxSpeed = velocidad;
			// Time since the previous accepted fix. Dropped fixes never become coordPasadasGPS, so
			// their time is counted here too.
			long incTime = time - coordPasadasGPS.getTime();
			track.trkActual.timeElapse = time - track.trkActual.timeStart;
			track.timeElapseTot += incTime;
			// actualiza la distancia y la avgspeed
			track.trkActual.distance += dist;
			track.distanceTot += dist;
			if (track.trkActual.timeElapse > 0)
			{
				// Meters times 1000 over milliseconds gives m/s, e.g. 1500 m in 600000 ms is 2.5
				// m/s.
				track.trkActual.avgSpeed = 1000 * track.trkActual.distance / track.trkActual.timeElapse;
				track.avgSpeedTot = 1000 * track.distanceTot / track.timeElapseTot;
			}
			// Moving speed divides by elapsed time minus stationary time and is skipped when that
			// difference is not positive.
			if (track.trkActual.timeElapse - track.trkActual.timeNoMov > 0)
			{
				track.trkActual.avgSpeedMov = 1000 * track.trkActual.distance / (track.trkActual.timeElapse - track.trkActual.timeNoMov);
				track.avgSpeedMovTot = 1000 * track.distanceTot / (track.timeElapseTot - track.timeNoMovTot);
			}
			// desnivel y pendiente respecto al ultimo punto de altimetro
			float distAltimetro = coordPasadasGPSAltitud.distanceTo(coordActualesGPS);
			// Slope and climb are only measured over more than 150 m, which damps GPS altitude
			// noise.
			if (distAltimetro > 150)
			{
				double Aalti = alt - lastAlt;
				// Percent grade, e.g. a 12 m rise over 200 m gives 6.
				pendiente = (int) (100 * Aalti / distAltimetro);

				long timeDist = rpt.time - coordPasadasGPSAltitud.getTime();
				// Changes under 2 m either way are not counted, but the reference below still
				// moves on.
				if (Aalti >= 2.0)
				{
					track.trkActual.upAlt += Aalti;
					track.trkActual.timeUp += timeDist;
					track.upAltTot += Aalti;
					track.timeUpTot += timeDist;
				} else if (Aalti <= -2.0)
				{
					track.trkActual.downAlt += Aalti;
					track.trkActual.timeDown += timeDist;
					track.downAltTot += Aalti;
					track.timeDownTot += timeDist;
				}
				coordPasadasGPSAltitud = coordActualesGPS;
			}
			// Min/max use the smoothed altitude, both for the segment and for the whole track.
			if (alt > track.trkActual.maxAlt) track.trkActual.maxAlt = alt;
			if (alt < track.trkActual.minAlt) track.trkActual.minAlt = alt;
			if (alt > track.maxAltTot) track.maxAltTot = alt;
			if (alt < track.minAltTot) track.minAltTot = alt;
			// Refreshes the display strings after every stored point.
			setAvgSpeedObs();
			setDistanceObs();
			setDownAltObs();
			setUpAltObs();
			setTimeElapsedObs();
			setPendObs();
		}
	}

	/**
	 * Changes only when the value differs. 1 means no interval, 5 m and any accuracy. Values other
	 * than 0 and 1 mean 30 s, 80 m and accuracy under 50 m.
	 */
	public void setStatusGps(int newvalue)
	{
		if (gpsStatus != newvalue)
		{
			gpsStatus = newvalue;
			if (gpsStatus == 0)
			{
				this.minTGPSReal = status.minTGPS;
				this.minDGPSReal = status.minDGPS;
				this.distanciaPrecisionGPSReal = status.distanciaPrecisionGPS;
			} else if (gpsStatus == 1)
			{
				this.minTGPSReal = 0;
				this.minDGPSReal = 5;
				this.distanciaPrecisionGPSReal = Integer.MAX_VALUE;
			} else
			{
				this.minTGPSReal = 30000;
				this.minDGPSReal = 80;
				this.distanciaPrecisionGPSReal = 50;
			}
			// restart gps
			if (tracking)
			{
				desactivaGPS();
				activaGPS(externalGps, false, minTGPSReal, minDGPSReal);
			}
		}
	}

	/**
	 * Handles every GPS fix. A fix with good accuracy updates the live values and may be logged. A
	 * poor fix switches the GPS to an unthrottled mode until a good one arrives, then restores the
	 * normal thresholds.
	 */
	private void callBackGPS(Location locparam)
	{
		// correccion de altitud
		locparam.setAltitude(locparam.getAltitude() + status.gpsAltCorrection);
		this.fix = locparam;

		// Strictly less, so with distanciaPrecisionGPSReal 50 a fix with 50 m accuracy counts as
		// poor.
		if (locparam.getAccuracy() < this.distanciaPrecisionGPSReal)
		{
			// vuelve a la configuracion del usuario
			if (gpsPrecisionListenerActivo)
			{
				gpsPrecisionListenerActivo = false;
				desactivaGPS();
				activaGPS(externalGps, false, minTGPSReal, minDGPSReal);
			}
			rumbo = (int) locparam.getBearing();
			velocidad = (locparam.getSpeed());
			altitud = (locparam.getAltitude());
			setAltitudObs();
			setRumboObs();
			setVeloObs();

			if (logging)
			{
				guardaLocation(locparam);
			}
		} else if (!gpsPrecisionListenerActivo)
		{
			// punto de baja precision, reconfigura gps sin limites
			gpsPrecisionListenerActivo = true;
			desactivaGPS();
			// Zero time and distance ask for fixes as often as possible while waiting for
			// accuracy.
			activaGPS(externalGps, false, 0, 0.f);
		}
		// Observers get every fix, including poor ones.
		this.setPrecisionObs();
		this.notifica(locparam);

	}

	/**
	 * Returns 0 on success, 1 when the GPS could not be enabled, and 2 for an unknown tipo. Types
	 * 0 and 2 log into a new segment, 1 logs into the current segment, and 3 only runs the GPS.
	 */
	public int empiezaTracking(boolean eg, int tipo, CallMeLocation call, long auto, float autoDist)
	{
		if (tracking == false)
		{
			// Only the first call requests network fixes; a GPS that is already running is left as
			// it is.
			if (!activaGPS(eg, true, minTGPSReal, minDGPSReal)) { return 1; // error
																			// ActivaGPS
			}
			tracking = true;
		}
		switch (tipo)
		{
		case 0:
		case 2:
			logging = true;
			// abrimos segmento = track
			anyadeSegmento();
			break;
		case 1:
			logging = true;
			break;
		case 3:
			break;
		default:
			return 2;
		}
		if (logging)
		{
			this.timeAuto = auto;
			this.distAuto = autoDist;
			// A positive auto starts a repeating timer with period auto milliseconds, and any
			// earlier timer is cancelled first.
			if (timeAuto > 0)
			{
				if (timer != null) timer.cancel();
				timer = new Timer();
				TimerTask tt = new TimerTask()
				{
					@Override
					public void run()
					{
						if (logging)
						{
							// The timer thread posts to the main looper, which is also where
							// location callbacks arrive, so track changes happen on one thread.
							new Handler(status.getMainLooper()).post(new Runnable()
							{
								@Override
								public void run()
								{
									// Checked again because logging may have stopped between
									// posting and running.
									if (!logging) return;
									if (status.firstLastWpt && track.trkActual.trackPoints.size() > 0)
										anyadeWpt();
									// presave
									track.updateTrackLogCompletoDB();
									// cerramos track segmento
									anyadeSegmento();
								}
							});
						} else
						{
							// Once logging is off, the timer cancels itself at its next tick.
							timer.cancel();
							timer.purge();
						}
					}
				};
				timer.schedule(tt, auto, auto);
			}
		}
		if (call != null) anyadeCallMe(call);
		return 0;
	}

	private void anyadeWpt()
	{
		// Marks the last stored point with a waypoint whose description holds the current
		// segment's statistics.
		PuntoTrack pt = track.ultimoPunto();
		if (pt != null)
		{
			String desc = Utilities.generaStats(track.trkActual);
			PuntoInteresMapa wpt = new PuntoInteresMapa(track, 0, 0, (double) pt.lon / 1E7, (double) pt.lat / 1E7, pt.alt, new Date(),
					15, "WPT" + StringUtilities.formatter000.format(track.wayPoints.size() + 1), desc);
			anyadeWpt(wpt, false);
		}
	}

	/**
	 * deja de grabar; con tipo 0 tambien se desconecta del gps
	 * 
	 * @param tipo
	 */
	public void terminaTracking(int tipo)
	{
		// A closing waypoint is added only if logging was on and the segment has points.
		if (logging && status.firstLastWpt && track.trkActual.trackPoints.size() > 0) anyadeWpt();
		logging = false;

		// Only tipo 0 stops the GPS and clears the live values; otherwise the GPS keeps running
		// without logging.
		if (tipo == 0)
		{
			desactivaGPS();
			tracking = false;
			fix = null;
			rumbo = 0;
			velocidad = 0.f;
			altitud = 0;
		}
		if (timer != null)
		{
			timer.cancel();
			timer.purge();
		}
		// Clearing this makes the next logged fix start a fresh distance and altitude baseline.
		coordActualesGPS = null;
		resetAllObs();
	}

	/**
	 * utilizado por los listeners de los gps para darse de alta
	 * 
	 * @param callme
	 */
	public void anyadeCallMe(CallMeLocation callme)
	{
		synchronized (this)
		{
			// The same observer is never registered twice.
			if (!listaCalls.contains(callme)) listaCalls.add(callme);
		}
	}

	public void borraCallMe(CallMeLocation callme)
	{
		synchronized (this)
		{
			if (callme != null)
			{
				listaCalls.remove(callme);
			}
		}
	}

	public void borraTodosCallMe()
	{
		synchronized (this)
		{
			listaCalls.clear();
		}
	}

	// llama a todos los registrados
	private void notifica(Location loc)
	{
		synchronized (this)
		{
			// Callbacks run while the lock is held.
			for (CallMeLocation cm : listaCalls)
				cm.callMe(loc);
		}
	}

	/**
	 * Returns true only if the GPS provider is enabled and the request succeeded. The provider
	 * gets 0 m minimum distance, and spacing is enforced later by minDGPSReal in guardaLocation.
	 */
	private boolean activaGPS(boolean externo, boolean permitenet, long tiempo, float distancia)
	{
		GpsManager gpsManager = GpsManager.getGpsManager();
		boolean retorno = false;
		try
		{
			externalGps = externo;
			if (!gpsManager.isProviderEnabled(externo, LocationManager.GPS_PROVIDER)) retorno = false;
			else
			{
				gpsManager.requestLocationUpdates(externo, tiempo, 0.0f, this, status.getMainLooper());
				try
				{
					// Network fixes are requested only when permitenet is true, which in this
					// class means from empiezaTracking.
					if (permitenet) if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
						locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, myLocationListenerN,
								status.getMainLooper());
					// Any failure to add the NMEA listener is ignored and does not affect the
					// return value.
					if (status.versionAndroid >= 5) try
					{
						VersionWrapper.addNMEAListener();
					} catch (Throwable t)
					{
					}
				} catch (Exception e)
				{
				}
				retorno = true;
			}
		} catch (Exception e)
		{
		}
		return retorno;
	}

	private void desactivaGPS()
	{
		// Removes the GPS listener, the network listener and, on versionAndroid 5 and above, the
		// NMEA listener.
		GpsManager.getGpsManager().removeUpdates(this);
		locationManager.removeUpdates(myLocationListenerN);
		if (status.versionAndroid >= 5) VersionWrapper.removeNMEAListener();
	}

	public void fromExtGpsToInternal()
	{
		desactivaGPS();
		// Switches to the internal GPS with the current thresholds and no network fixes.
		activaGPS(false, false, minTGPSReal, minDGPSReal);
	}

	@Override
	public void onLocationChanged(Location location)
	{
		callBackGPS(location);
	}

	@Override
	public void onProviderDisabled(String provider)
	{

	}

	@Override
	public void onProviderEnabled(String provider)
	{

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{

	}

	/* LIVE TRACKING */
	public boolean startLiveTracking(String activityType, String tags, String modo)
	{
		// Sets up the response handler and server client, then sends once immediately and
		// schedules the periodic sends.
		liveTracking = true;
		tipoMMT = activityType;
		tagsMMT = tags;
		modoMMT = modo;
		// The activity title is the track name followed by the current date and time.
		titleMMT = this.track.nombre + StringUtilities.fecha_hora.format(new Date(System.currentTimeMillis()));

		// Parses each server reply. A start reply stores the remote id, and start, type 1 and type
		// 3 replies mark the points sent so far as confirmed.
		handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				String resp = msg.getData().getString("RESPONSE");
				// gestiona errores
				MapMyTracksResponse evt;
				try
				{
					evt = msgHandler.trataMensaje(resp);
					if (evt == null) return;
				} catch (Exception e)
				{
					return;
				}
				switch (evt.getTipo())
				{
				case 0:
					idMyTrack = ((MapMyTracksStart) evt).id;
					currPoint = currPointTemp;
					break;
				case 4:
					Toast.makeText(status, "MapMyTracks error: " + evt.toString(), Toast.LENGTH_LONG).show();
					break;
				case 1:
					currPoint = currPointTemp;
					break;
				case 3:
					currPoint = currPointTemp;
					break;
				default:
					break;
				}
				// posicion del ultimo punto enviado
				if (currPoint > 0 && track.trkActual.trackPoints.size() > 0)
				{
					// Places the marker at the last confirmed point, clamped to the segment size,
					// e.g. currPoint 120 with 80 points uses point 80.
					int[] x_y = new int[2];
					int dim = track.trkActual.trackPoints.size();
					currPoint = currPoint > dim ? dim : currPoint;
					PuntoTrack ptr = track.trkActual.trackPoints.get(currPoint - 1);
					if (traductor != null) traductor.LatLonToXY(ptr.lat / 1E7 + shiftLat, ptr.lon / 1E7 + shiftLon, x_y);
					lastSendPuntoMapa = new PuntoMapa(x_y[0], x_y[1], ptr.lat, ptr.lon, ptr.alt);
				}
			}
		};
		// prepara el server
		server = new ServidorMapMyTracks(handler);
		// analiza respuesta

		try
		{
			msgHandler = new MapMyTracksMessageHandler();
		} catch (Exception e1)
		{
			// Without a parser the send loop is never started.
			return false;
		}
		sendData();
		handler.postDelayed(run, status.delay);
		return true;
	}

	public void stopLiveTracking(boolean endLiveTracking)
	{
		if (handler != null)
		{
			// Sends any remaining points before clearing the flag.
			sendData();
			liveTracking = false;
			if (endLiveTracking)
			{
				// With endLiveTracking the remote activity is also closed, using the id it was
				// given.
				cierraTrack();
			}
			currPoint = 0;
			currPointTemp = 0;
			lastSendPuntoMapa = null;
			idMyTrack = -1;
		}
	}

	/**
	 * Without a remote id, all points of the current segment start an activity. Otherwise only the
	 * unconfirmed points are uploaded, e.g. currPoint 50 and 62 points send indexes 50 to 61 and
	 * set currPointTemp to 62.
	 */
	private void sendData()
	{
		List<PuntoTrack> mpts;
		// The clamp keeps the sublist start valid after the segment was shortened.
		if (currPoint > track.trkActual.trackPoints.size()) currPoint = track.trkActual.trackPoints.size();
		if (idMyTrack == -1)
		{
			try
			{
				track.cierreSegementos.readLock().lock();
				currPointTemp = track.trkActual.trackPoints.size();
				mpts = track.trkActual.trackPoints.subList(0, currPointTemp);
			} finally
			{
				track.cierreSegementos.readLock().unlock();
			}
			if (mpts.size() > 0) server.startActivity(status.userMMT, status.passMMT, titleMMT, tipoMMT, tagsMMT, modoMMT, mpts, "OruxMaps", "1.0");

		} else
		{
			try
			{
				track.cierreSegementos.readLock().lock();
				currPointTemp = track.trkActual.trackPoints.size();
				mpts = track.trkActual.trackPoints.subList(currPoint, currPointTemp);
			} finally
			{
				track.cierreSegementos.readLock().unlock();
			}
			if (mpts.size() > 0) server.updateActivity(status.userMMT, status.passMMT, idMyTrack + "", mpts);
		}
	}

	private void cierraTrack()
	{
		server.stopActivity(status.userMMT, status.passMMT, idMyTrack + "");
	}

	@Override
	public void setNivelZoom(float zoglin)
	{
		zoom = zoglin;
		pathPaint.setStrokeWidth(status.grosorTrack / zoglin);
	}

	@Override
	public void pintate(Canvas origc, int capa, float autoHideWptShiftx, float autoHideWptShifty)
	{
		if (!pintate) return;
		switch (capa)
		{
		case 1:
			// The path is shifted for drawing and then shifted back, so its stored coordinates
			// never change.
			path.offset(-autoHideWptShiftx, -autoHideWptShifty);
			origc.drawPath(path, pathPaint);
			path.offset(autoHideWptShiftx, autoHideWptShifty);
			break;
		case 2:
			origc.save();// escala del zoom
			// Scaling by 1/zoom and multiplying coordinates by zoom keeps icons at their natural
			// size. For example, zoom 2, x 100 and shift 10 draw at 180, which lands at 90.
			origc.scale(1 / zoom, 1 / zoom);
			try
			{
				track.cierreWpts.readLock().lock();

				for (PuntoInteresMapa mp : track.wayPoints)
				{
					if (status.soloPuntoWpt) origc.drawBitmap(soloPunto, (zoom) * (mp.x - autoHideWptShiftx) - xyMarker, (zoom)
							* (mp.y - autoHideWptShifty) - xyMarker, null);
					else
					{
						if (mp.icono == null) mp.setIcono(status, false);
						origc.drawBitmap(mp.icono, (zoom) * (mp.x - autoHideWptShiftx) - xMarker, (zoom) * (mp.y - autoHideWptShifty) - yMarker, null);
					}
					if (mp.nombre != null) origc.drawText(mp.nombre, ((zoom) * (mp.x - autoHideWptShiftx) + 4), (zoom) * (mp.y - autoHideWptShifty),
							letterPaint);
				}
			} finally
			{
				track.cierreWpts.readLock().unlock();
			}
			if (liveTracking)
			{
				if (lastSendPuntoMapa != null) origc.drawCircle((zoom) * (lastSendPuntoMapa.x - autoHideWptShiftx), (zoom)
						* (lastSendPuntoMapa.y - autoHideWptShifty), 6, letterPaint);
			}
			origc.restore();// escala del zoom
			break;
		default:
			break;
		}
	}

	@Override
	public boolean isPintate()
	{
		return pintate;
	}

	/**
	 * controla si se tiene que pintar
	 * 
	 * @param pintate
	 */
	@Override
	public void setPintate(boolean pintate)
	{
		this.pintate = pintate;
	}

	@Override
	public String dameValor(int num)
	{
		String rumboObs;
		switch (num)
		{
		case 1:
			rumboObs = altitudObs;
			break;
		case 0:
			rumboObs = this.rumboObs;
			break;
		case 3:
			rumboObs = precisionObs;
			break;
		case 2:
			rumboObs = veloObs;
			break;
		case 6:
			rumboObs = avgSpeedObs;
			break;
		case 4:
			rumboObs = timeElapsedObs;
			break;
		case 5:
			rumboObs = distanceObs;
			break;
		case 9:
			rumboObs = pendObs;
			break;
		case 7:
			rumboObs = upAltObs;
			break;
		case 8:
			rumboObs = downAltObs;
			break;
		default:
			rumboObs = "";
			break;
		}
		return rumboObs;
	}

	/**
	 * resetea todas las observaciones
	 */
	private void resetAllObs()
	{
		setRumboObs();
		setAltitudObs();
		setVeloObs();
		setPrecisionObs();
		setTimeElapsedObs();
		setDistanceObs();
		setAvgSpeedObs();
		setUpAltObs();
		setDownAltObs();
		setPendObs();
	}

	private void setRumboObs()
	{
		// Heading and altitude show only while the GPS runs; otherwise placeholders show.
		if (this.tracking) rumboObs = rumbo + "º";
		else
			rumboObs = this.def;
	}

	private void setAltitudObs()
	{
		if (this.tracking) altitudObs = (int) (altitud * status.coefUnitsAlt) + status.unitsAlt;
		else
			altitudObs = "---" + status.unitsAlt;
	}

	private void setVeloObs()
	{
		if (this.tracking)
		{
			// Values above 99 display units show as integers; smaller ones go through df1.
			if (velocidad * status.coefUnitsVelo > 99) veloObs = (int) (velocidad * status.coefUnitsVelo) + status.unitsVelo;
			else
				veloObs = StringUtilities.df1.format(velocidad * status.coefUnitsVelo) + status.unitsVelo;
		} else
		{
			veloObs = "---" + status.unitsVelo;
		}
	}

	private void setPrecisionObs()
	{
		// Accuracy needs both a running GPS and at least one fix.
		if (this.tracking && this.fix != null) precisionObs = (int) (fix.getAccuracy() * status.coefUnitsAlt) + status.unitsAlt;
		else
			precisionObs = "---" + status.unitsAlt;
	}

	private void setTimeElapsedObs()
	{
		if (logging)
		{
			long dist;
			// status.totales chooses whole-track totals over current-segment values in every
			// statistic.
			if (status.totales) dist = track.timeElapseTot;
			else
				dist = track.trkActual.timeElapse;
			// E.g. 5430000 ms gives h 1 and (5430000 - 3600000) / 60000 = 30 minutes.
			long h = dist / 3600000;
			timeElapsedObs = StringUtilities.formatter00.format(h) + "h " + StringUtilities.formatter00.format((dist - h * 3600000) / 60000) + "m";
		} else
			timeElapsedObs = "00h 00m";
	}

	private void setDistanceObs()
	{
		if (logging)
		{
			double dist;
			if (status.totales) dist = track.distanceTot * status.coefUnitsDist;
			else
				dist = track.trkActual.distance * status.coefUnitsDist;
			// The number of decimals shrinks as the value grows: df2 under 100, df1 under 1000,
			// and an integer from 1000.
			if (dist < 100) distanceObs = StringUtilities.df2.format(dist) + status.unitsDist;
			else if (dist < 1000) distanceObs = StringUtilities.df1.format(dist) + status.unitsDist;
			else
				distanceObs = (int) (dist) + status.unitsDist;
		} else
		{
			distanceObs = "---" + status.unitsDist;
		}
	}

	private void setAvgSpeedObs()
	{
		if (logging)
		{
			double dist;
			if (status.totales) dist = track.avgSpeedTot * status.coefUnitsVelo;
			else
				dist = track.trkActual.avgSpeed * status.coefUnitsVelo;
			if (dist > 99) avgSpeedObs = (int) (dist) + status.unitsVelo;
			else
				avgSpeedObs = StringUtilities.df1.format(dist) + status.unitsVelo;
		} else
		{
			avgSpeedObs = "---" + status.unitsVelo;
		}
	}

	private void setUpAltObs()
	{
		if (logging)
		{
			if (status.totales) upAltObs = (int) (track.upAltTot * status.coefUnitsAlt) + status.unitsAlt;
			else
				upAltObs = (int) (track.trkActual.upAlt * status.coefUnitsAlt) + status.unitsAlt;
		} else
		{
			upAltObs = "---" + status.unitsAlt;
		}
	}

	private void setDownAltObs()
	{
		if (logging)
		{
			// Descent totals accumulate negative differences, so this value shows as negative.
			if (status.totales) downAltObs = (int) (track.downAltTot * status.coefUnitsAlt) + status.unitsAlt;
			else
				downAltObs = (int) (track.trkActual.downAlt * status.coefUnitsAlt) + status.unitsAlt;
		} else
		{
			downAltObs = "---" + status.unitsAlt;
		}
	}

	private void setPendObs()
	{
		// Slope shows only while logging.
		if (logging && track.trkActual != null) pendObs = pendiente + " %";
		else
			pendObs = "--- %";
	}
}
