/*
 * Records and draws one GPS track per user: each user name keys a Track2 segment, a screen Path in
 * paths and a marker in tags, and the receiver's own fixes all go under the receptorr key. Fixes
 * arrive in callBackGPS as LocationMulti objects. Each one smooths altitude and moves the user's
 * marker; when logging is on and that marker's guarda flag is set, guardaLocation filters the fix,
 * appends a point and updates distance, speed and climb statistics. actualizaPosicionamiento
 * rebuilds every path and marker position from the stored points whenever the projection changes,
 * and pintate draws by layer. Each user's guarda choice is kept by name in tagsMemSave, so it
 * survives init and setTrack rebuilding the maps.
 */
package com.obdera.oruxmaps.mapas;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.actividades.AppStatus;
import com.obdera.oruxmaps.mapas.PuntoInteresMapa.FakePuntoInteresMapa;
import com.obdera.oruxmaps.mapas.interfaces.CallMeLocation;
import com.obdera.oruxmaps.utilidades.Utilities;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Implementación de track para multitracking
 */
public class TrackLogger3 extends TrackLogger {
	private final static String TAG = "oruxmaps--"
			+ TrackLogger3.class.getSimpleName() + "-->";
	/**** COMUNES ****/
	private static TrackLogger3 instance;
	/**
	 * Localized name used as the key for the receiver's segment, path and marker. It is read once,
	 * when the class loads.
	 */
	private static String receptorr = AppStatus.getInstance().getString(R.string.receptor);
	/**
	 * Markers keyed by the same user names as paths and the segment tags; pintate draws only those
	 * with tipo 46 as users.
	 */
	private HashMap<String, PuntoInteresMapa.FakePuntoInteresMapa> tags = new HashMap<String, FakePuntoInteresMapa>(
			1);
	/**
	 * Snapshot of each marker's guarda flag by name, taken before tags is rebuilt, so a user's
	 * record/no-record choice carries over.
	 */
	private HashMap<String, Boolean> tagsMemSave = new HashMap<String, Boolean>(
			1);

	/**
	 * Paths in projected map coordinates, one per user. The receptorr path is drawn with
	 * pathPaint2 and all others with pathPaint.
	 */
	private HashMap<String, Path> paths = new HashMap<String, Path>(1); 

	private Paint pathPaint2;
	/**
	 * Stays null until the first receiver fix supplies a name; it then becomes the receptor
	 * marker's display name.
	 */
	private String nombreReceptor;
	/**
	 * Wall-clock time of the last notifica call, used to limit location events to one every two
	 * seconds.
	 */
	private long lastSentFix;
	/**
	 * Scratch rectangles reused by the label-overlap loop in pintate, so no rectangles are
	 * allocated while drawing.
	 */
	private Rect rectTexto0 = new Rect();
	private Rect rectTexto1 = new Rect();
	/**
	 * Icon drawn instead of a user's own icon once that user's last fix is more than a minute old.
	 */
	private Bitmap perro_a = BitmapFactory.decodeResource(status.getResources(),
			R.drawable.dog_a);

	/** Constructor privado */
	private TrackLogger3() {
	}

	/**
	 * Builds and initialises the single instance on the first call; every later call returns that
	 * same object.
	 */
	public static TrackLogger getTrackLogger() {
		if (instance == null) {
			instance = new TrackLogger3();
			instance.init();
		}

		return instance;
	}

	/**
	 * Starts a fresh empty Track2. The save flags are snapshotted before anything else. tags is
	 * kept while paths is emptied and only the receptor path is re-added.
	 */
	private void init() {
		track = new Track2();
		track.init();
		//copia las opciones de guardado de usuario
		saveTagsMem();
		paths.clear();
				 
		//inserta receptor
		FakePuntoInteresMapa fk = new FakePuntoInteresMapa(null, 0, 0, 0d, 0d,
				0F, new Date(), 45, receptorr, null);
		// Takes the remembered flag for this name, or the marker's default if the name is new.
		fk.guarda = getTagsMem(fk); 
		nombreReceptor = null;
		// An existing receptor marker is kept, so the new one is discarded together with its
		// restored flag.
		if (!tags.containsKey(receptorr))
			tags.put(receptorr, fk);
		paths.put(receptorr, new Path()); 
		
	}

	/**
	 * Keys are each marker's current nombre, which for the receptor can be the renamed display
	 * name.
	 */
	private void saveTagsMem() {
		tagsMemSave.clear();
		for (FakePuntoInteresMapa fk : tags.values()) {
			tagsMemSave.put(fk.nombre, fk.guarda);
		}
	}

	/**
	 * Unknown names are recorded with the marker's own flag, so later lookups for that name return
	 * the same value.
	 */
	private boolean getTagsMem(FakePuntoInteresMapa fk) {
		Boolean res = tagsMemSave.get(fk.nombre);
		if (res == null) {
			tagsMemSave.put(fk.nombre, fk.guarda);
			return fk.guarda;
		} else {
			return res;
		}
	}

	/**
	 * Turns recording off for every marker except pt, compared by identity; pt's own flag is left
	 * as it is.
	 */
	public void guardaSolo(FakePuntoInteresMapa pt) {
		for (FakePuntoInteresMapa mp : tags.values()) {
			if (mp != pt)
				mp.guarda = false;
		}
	}

	@Override
	public void resetTrack() {
		// init runs first so the observers are reset against the new, empty track.
		init();
		resetAllObs();
	}

	/**
	 * Inicia el track a partir de otro existente y lo prepara para seguirlo
	 * cargando previaciones de guardado para cada punto si exiten
	 * 
	 * @param track
	 */
	@Override
	public void setTrack(Track track) {
		// Anything other than a non-empty Track2 falls back to a fresh empty track.
		if (track == null || !(track instanceof Track2)
				|| track.segmentos.size() == 0) {
			init();
			return;
		}

		// crea nuevo track
		this.track = track;

		// copia las opciones de guardado de usuario
		saveTagsMem();
		// Cleared only after saveTagsMem, so the flags are rebuilt from the snapshot.
		tags.clear();
		paths.clear(); 
		
		// inserta receptor		
		FakePuntoInteresMapa fk = new FakePuntoInteresMapa(null, 0, 0, 0d, 0d,
				0F, new Date(), 45, receptorr, null);
		fk.guarda = getTagsMem(fk);
		if (!tags.containsKey(receptorr))
			tags.put(receptorr, fk);
		paths.put(receptorr, new Path());
		nombreReceptor = null;

		// crea path y FakePuntoInteresMapa para el track
		for (Track.TrackSeg seg : track.segmentos) {
			String name = seg.name;
			// Unnamed segments and the receptor's own segment get no new entry here; the receptor
			// was added above.
			if (name != null && !name.equals(receptorr)) {
				// crea fakepunto
				FakePuntoInteresMapa fk1 = new FakePuntoInteresMapa(null, 0, 0,
						0d, 0d, 0F, new Date(), 46, name, null);
				fk1.guarda = getTagsMem(fk1);
				tags.put(name, fk1);
				// crea path
				paths.put(name, new Path());
			}
		}

		// posiciona
		actualizaPosicionamiento();
		resetAllObs();
		return;

	}

	/**
	 * Lee de nuevo preferencias relevantes para el track
	 */
	@Override
	public void resetPreferences() {
		pathPaint.setColor(status.pathColor);
		// Widths are divided by zoom: a grosorTrack of 6 at zoom 2 gives a stroke of 3.
		pathPaint.setStrokeWidth(status.grosorTrack / (float) zoom);

		if (pathPaint2 == null) {
			pathPaint2 = new Paint();
			pathPaint2.setAntiAlias(true);
			pathPaint2.setStyle(Paint.Style.STROKE);
		}
		pathPaint2.setColor(status.pathColor2 | 0x1010);
		pathPaint2.setStrokeWidth(status.grosorTrack / (float) zoom);

		letterPaint.setColor(status.letterColor);

		// Thresholds follow the preferences only in mode 0; other modes keep the fixed values set
		// in setStatusGps.
		if (gpsStatus == 0) {
			minTGPSReal = status.minTGPS;
			minDGPSReal = status.minDGPS;
			distanciaPrecisionGPSReal = status.distanciaPrecisionGPS;
		}
		// autosave is in minutes; 5 gives 300000 ms.
		cadaXMinLog = 60000 * status.autosave;
		letterPaint.setTextSize(status.lettersize);

		// preferencias track rellenable
		resetSunTimes();
		if (ts != null)
			ts.restauraPreferencias();
	}

	@Override
	public void anyadeSegmento() {
		((Track2) track).anyadeSegmento(receptorr);
	}

	@Override
	public void setStatusGps(int val) {
		// Mode 0 uses the preferences. Mode 1 accepts fixes at any interval 5 m apart with no
		// accuracy limit. Any other mode uses 30 s, 80 m and 50. A running GPS is restarted so the
		// new interval applies.
		if (gpsStatus != val) {
			gpsStatus = val;
			if (gpsStatus == 0) {
				minTGPSReal = status.minTGPS;
				minDGPSReal = status.minDGPS;
				distanciaPrecisionGPSReal = status.distanciaPrecisionGPS;
			} else if (gpsStatus == 1) {
				minTGPSReal = 0;
				minDGPSReal = 5;
				distanciaPrecisionGPSReal = Integer.MAX_VALUE;
			} else {
				minTGPSReal = 30 * 1000;
				minDGPSReal = 80;
				distanciaPrecisionGPSReal = 50;
			}
			if (tracking) {
				desactivaGPS();
				activaGPS(true, minTGPSReal, minDGPSReal);
			}
		}
		// guarda estado
		SharedPreferences uiState = status.getSharedPreferences("Service", 0);
		SharedPreferences.Editor editor = uiState.edit();
		editor.putInt("gpsStatus", gpsStatus);
		editor.commit();
	}

	// *******************************************************************
	// OPERACIONES CON LISTA DE PUNTOS
	// *******************************************************************

	private void anyadePunto(String tag, PuntoTrack pt, int x, int y) {
		// The point is dropped if either the segment or the path for the tag is missing. The first
		// point of a segment starts the path with moveTo and later points extend it with lineTo.
		Track2.TrackSeg2 seg = ((Track2) track).getSegmento(tag);
		Path path = paths.get(tag);
		if (path == null || seg == null)
			return;
		boolean move = false;
		try {
			track.cierreSegementos.readLock().lock();
			seg.trackPoints.add(pt);
			// The size is read under the same lock as the add, so move reflects this very point.
			move = seg.trackPoints.size() == 1;
		} finally {
			track.cierreSegementos.readLock().unlock();
		}
		if (move) {
			path.moveTo(x, y);
		} else {
			path.lineTo(x, y);
		}
	}

	// *******************************************************************
	// Eventos sobre el track
	// *******************************************************************
	
	/**
	 * Evento de presionar el mapa (muestra info): añade los usuarios pulsados
	 * con sus estadisticas y los puntos del track
	 * 
	 * @param res
	 * @param x
	 * @param y
	 * @param zoom
	 * @return
	 */
	@Override
	public List<PuntoInteresMapa> tap(List<PuntoInteresMapa> res, int x, int y,
			float zoom) {
		// Markers that are hit get fresh statistics from their segment. The receptor marker may
		// carry a ": name" suffix, so it is mapped back to its key by prefix.
		for (PuntoInteresMapa pt : tags.values()) {
			if (pt.tap(x, y, zoom)) {
				String nombre = pt.nombre;
				if (nombre.startsWith(receptorr)) {
					nombre = receptorr;
				}
				Track2.TrackSeg2 ts = ((Track2)track).getSegmento(nombre);
				if (ts != null)
					pt.descripcion = Utilities.generaStats2(ts);
				res.add(pt);
			}
		}
		track.tap(res, x, y, zoom);
		
		// ts here is the field, not the loop-local segment above.
		if (ts != null) {
			PuntoInteresMapa pt = ts.tap(x, y, zoom);
			if (pt != null)
				res.add(pt);
		}
		return res;
	}

	// *******************************************************************
	// CALLBACK Y TRACK LOGGING
	// *******************************************************************

	@Override
	protected void callBackGPS(Location loc) {
		// OJO TIEMPOS EN MILISEGUNDOS

		LocationMulti location = (LocationMulti) loc;
		Track2.TrackSeg2 seg;
		// identifica track
		String user = location.getUser();
		// Receiver fixes use user strings starting with "&". Splitting "&x&Ana" on "&" gives ["",
		// "x", "Ana"], so index 2 supplies the display name.
		if (user.startsWith("&")) {
			// recuerda el nombre para dejarlo en la descripcion del track
			if (nombreReceptor == null) {
				nombreReceptor = receptorr + ": " + (user.split("&"))[2];
				FakePuntoInteresMapa rec = tags.get(receptorr);
				rec.nombre = nombreReceptor;
			}
			user = receptorr;
			location.setUser(user);
		}

		// A first fix from an unknown user creates its segment, path and marker. The marker sits
		// at Integer.MAX_VALUE coordinates until it is projected below.
		seg = ((Track2) track).getSegmento(user);
		if (seg == null) {
			seg = ((Track2) track).anyadeSegmento(user);
			Path path = new Path();
			paths.put(user, path);
			FakePuntoInteresMapa fk = new FakePuntoInteresMapa(null,
					Integer.MAX_VALUE, Integer.MAX_VALUE, 0d, 0d, 0F,
					new Date(), 46, user, null);
			fk.guarda = getTagsMem(fk);
			tags.put(user, fk);
		}

		// suavizado altura
		double altTemp;
		// seg.fix is the previous location, whose altitude was already replaced by its smoothed
		// value, so this is a running average. A previous 100 and a new 120 give (300+120)/4 =
		// 105. A first fix keeps its own altitude.
		if (seg.fix != null)
			altTemp = seg.fix.getAltitude();
		else
			altTemp = location.getAltitude();
		seg.fix = location;

		altTemp = (altTemp * 3d + location.getAltitude()) / 4d;
		location.setAltitude(altTemp);

		FakePuntoInteresMapa pt = tags.get(user);
		// Without a projection the marker keeps its old place, and only its time is updated.
		if (traductor != null) {
			int[] xy = new int[2];
			double lat = location.getLatitude();
			double lon = location.getLongitude();
			traductor.LatLonToXY(shiftLat + lat, shiftLon + lon, xy);
			pt.lat = lat;
			pt.lon = lon;
			pt.x = xy[0];
			pt.y = xy[1];
		}
		pt.time.setTime(location.getTime());

		// A point is stored only when global logging is on and this user's marker is set to
		// record.
		if (logging && pt.guarda)
			guardaLocation(seg, location);

		// Si es el mirar el track actual informa va refrescando las
		// observaciones sobre la localizacion
		if (seg == track.trkActual) {
			// Only the current segment updates the on-screen readings.
			rumbo = (int) location.getBearing();
			velocidad = location.getSpeed();
			altitud = altTemp;
			setAltitudObs();
			setRumboObs();
			setVeloObs();
			setPrecisionObs();

			// lanza el evento location renovada como mucho cada dos segundos
			long time = System.currentTimeMillis();
			if (time - lastSentFix > 2 * 1000) {
				lastSentFix = time;
				notifica(location);
			}
			setSunset(location);

		}
	}

	@Override
	public void actualizaPosicionamiento() {
		// Every path is emptied and rebuilt from the stored points, because the paths hold screen
		// coordinates of the old projection.
		for(Path p: paths.values()) {
			p.reset();
		}
		
		int xy[] = new int[2];
		Track2.TrackSeg2 l;
		// OJO cuidado con meterse dos veces en el readlock que da problemas
		if (track != null && traductor != null) {
			try {
				track.cierreSegementos.readLock().lock();
				int cont = track.segmentos.size();
				int i, j;
				int count;
				for (i = 0; i < cont; i++) {
					l = (Track2.TrackSeg2) track.segmentos.get(i);
					count = l.trackPoints.size();
					Path pt = paths.get(l.tag);
					// A segment with no path gets one. When its tag is null, that path is used
					// only in this pass and is not kept.
					if (pt == null)	{
						pt = new Path();
						if (l.tag != null) {
							paths.put(l.tag, pt);
							// inserta tag de usuario
							FakePuntoInteresMapa ppt = new FakePuntoInteresMapa(
									null, Integer.MAX_VALUE, Integer.MAX_VALUE,
									0d, 0d, 0F, new Date(), 46, l.tag, null);
							ppt.guarda = getTagsMem(ppt);
							tags.put(l.tag, ppt);
						}						
					}
					// reposicionar
					if (count > 0) {
						PuntoTrack first = l.trackPoints.get(0);				
						traductor.LatLonToXY(first.lat + shiftLat, first.lon
								+ shiftLon, xy);
						pt.moveTo(xy[0], xy[1]);
					}
					PuntoTrack mpt = null;
					for (j = 1; j < count; j++) {
						mpt = l.trackPoints.get(j);				
						traductor.LatLonToXY(mpt.lat + shiftLat, mpt.lon
								+ shiftLon, xy);
						pt.lineTo(xy[0], xy[1]);
					}
					// inserta tag de usuario
					if (mpt != null && l.tag != null) {
						FakePuntoInteresMapa ppt = tags.get(l.tag);
						ppt.lat = mpt.lat;
						ppt.lon = mpt.lon;
					}
					
				}
			} finally {
				track.cierreSegementos.readLock().unlock();
			}

			// Called after the read lock is released. Waypoints, markers and the filled track are
			// re-projected with the same translator.
			actualizaPosicionamientoWpts();
			actualizaPosicionamientoTags();
			if (ts != null)
				ts.actualizaPosicionamiento();
		}

	}

	public void actualizaPosicionamientoTags() {
		if (traductor == null)
			return;
		int[] xy = new int[2];
		for (PuntoInteresMapa mpt : tags.values()) {			
			traductor.LatLonToXY(mpt.lat + shiftLat, mpt.lon + shiftLon, xy);
			mpt.x = xy[0];
			mpt.y = xy[1];			
		}
	}

	/**
	 * The first fix of a segment is always accepted and seeds the previous position, the altitude
	 * anchor and the smoothed speed. Later fixes are dropped if they come sooner than minTGPSReal
	 * ms after the last accepted fix or lie closer than minDGPSReal m to it; in mode 2 a fix 20 s
	 * later or 60 m away is dropped.
	 */
	private void guardaLocation(Track2.TrackSeg2 seg, LocationMulti loc) {
		// OJO TIEMPOS EN MILISEGUNDOS
		long time = loc.getTime();
		float dist = 0;
		double lastAlt;
		if (seg.coordActualesGPS != null) {
			if (time - seg.coordActualesGPS.getTime() < minTGPSReal)
				return;
			dist = loc.distanceTo(seg.coordActualesGPS);
			if (dist < minDGPSReal)
				return;
			// lastAlt comes from the altitude anchor, not from the previous fix, so climb is
			// measured over at least 150 m.
			seg.coordPasadasGPS = seg.coordActualesGPS;
			lastAlt = seg.coordPasadasGPSAltitud.getAltitude();
		} else {
			// Primera vez
			seg.coordPasadasGPS = loc;
			seg.coordPasadasGPSAltitud = loc;
			lastAlt = seg.coordPasadasGPSAltitud.getAltitude();
			seg.avgSpeedPromed = loc.getSpeed();
		}
		seg.coordActualesGPS = loc;

		double lon = seg.coordActualesGPS.getLongitude();
		double lat = seg.coordActualesGPS.getLatitude();
		float velocidad = loc.getSpeed();
		double altitud = loc.getAltitude();

		int[] coord = new int[2];
		if (traductor != null)
			traductor.LatLonToXY(shiftLat + lat, shiftLon + lon, coord);

		PuntoTrack p = new PuntoTrack(lon, lat, (float) altitud, time);
		// si el bloqueo esta ocupado se espera, asi el punto no se descarta
		track.cierreSegementos.writeLock().lock();
		{
			try {
				anyadePunto(loc.getUser(), p, coord[0], coord[1]);
			} finally {
				track.cierreSegementos.writeLock().unlock();
			}

			// guarda en BD cada x tiempo
			if (time - seg.lastPointSaved > cadaXMinLog) {
				seg.lastPointSaved = loc.getTime();
				track.updateTrackLogCompletoDB(null);
				Log.i(TAG, "actualiza track BD por tiempo");
				for (Track.TrackSeg ts: track.segmentos) {
					while (ts.trackPoints.size() > 1000) {
						track.reducePor2TrackLog(ts, 1000);
						actualizaPosicionamiento();
						Log.i(TAG, "track reducido/2");
					}
				}
			}
			// suma distancia sobre el track actual
			seg.distance += (dist);

			if (velocidad > seg.maxSpeed)
				seg.maxSpeed = velocidad;

			seg.timeElapse = time - seg.timeStart;
			if (seg.timeElapse > 0) {
				// Distance is in metres and time in ms: 500 m over 100000 ms gives 5 m/s.
				// avgSpeedPromed then moves one sixteenth of the way towards it.
				seg.avgSpeed = (1000d * seg.distance) / (double) seg.timeElapse;
				seg.avgSpeedPromed = (15d * seg.avgSpeedPromed + seg.avgSpeed) / 16d;
			}
			// The guard avoids dividing by zero or by a negative moving time.
			if (seg.timeElapse - seg.timeNoMov > 0) {
				seg.avgSpeedMov = (1000d * seg.distance)
						/ (seg.timeElapse - seg.timeNoMov);
			}

			// calculo pendiente diferenciada mas de 150 metros
			float distAltimetro = seg.coordPasadasGPSAltitud
					.distanceTo(seg.coordActualesGPS);
			// Slope is taken only 150 m or more from the anchor; a 6 m rise over 200 m gives a
			// pendiente of 3. Changes within ±2 m count as neither climb nor descent, but the
			// anchor still moves on, and max/min altitude are sampled only at these anchor points.
			if (distAltimetro > (float) 150) {
				double Aalti = altitud - lastAlt;
				if (seg == track.trkActual)
					pendiente = (int) (100d * Aalti / (double) distAltimetro);
				long timeDist = p.time
						- seg.coordPasadasGPSAltitud.getTime();
				if (Aalti >= (double) 2) {
					seg.upAlt += Aalti;
					seg.timeUp += timeDist;
				} else if (Aalti <= (double) -2) {
					seg.downAlt += Aalti;
					seg.timeDown += timeDist;
				}

				seg.coordPasadasGPSAltitud = seg.coordActualesGPS;
				if (altitud > seg.maxAlt)
					seg.maxAlt = altitud;
				if (altitud < seg.minAlt)
					seg.minAlt = altitud;
			}
			// Observers are refreshed only for the track being followed.
			if (seg == track.trkActual) {
				setAvgSpeedObs();
				setDistanceObs();
				setDownAltObs();
				setUpAltObs();
				setTimeElapsedObs();
				setPendObs();
				setTmg();
				setVmax();
			}
		}
	}

	// *******************************************************************
	// CONTROL DE ACTIVAR/DESACTIVAR TRACKING
	// *******************************************************************

	/**
	 * Activa el tracking desde el servicio, es posible recibir callback de
	 * actualización de ubicación
	 * 
	 * @param modo
	 *            0, 1 o 2 registran el track, 3 no lo registra
	 * @return codigo de status 0 -> tracking ok 1 -> no se pudo activar el
	 *         GPS 2 -> modo no valido
	 */
	@Override
	public int empiezaTracking(boolean external, int modo, CallMeLocation callMe,
			long time, float dist) {
		// Returns 2 for an unknown modo after the GPS has already been started and tracking set to
		// true.
		int ret = 0;
		if (activaGPS(true, minTGPSReal, minDGPSReal)) {
			tracking = true;
			tracking = true;
			switch (modo) {
			case 0:
			case 1:
			case 2:
				logging = true;
				break;
			case 3:
				// sin registro del track
				break;
			default:
				return 2;
			}
			if (callMe != null)
				anyadeCallMe(callMe);
		} else {
			ret = 1;
		}
		return ret;
	}

	

	/**
	 * Only the GPS provider is required: if it is disabled or fails, this returns false. Network
	 * updates are optional, and their failures are only logged. The minimum distance is passed as
	 * 0, and guardaLocation filters by distance.
	 */
	private boolean activaGPS(boolean net, long tiempo, float distancia) {
		lastSun = 0;
		GpsManager gpsManager = GpsManager.getGpsManager();
		try {
			if (gpsManager.isProviderEnabled(true,
					LocationManager.GPS_PROVIDER)) {
				gpsManager.requestLocationUpdates(true,
						tiempo,
						0/* distancia */, this, status.getMainLooper());
			} else {
				return false;
			}
		} catch (Exception e) {
			Log.e(TAG, "arrancando GPS");
			return false;
		}
		try {
			if (net) {
				if (locationManager
						.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
					locationManager.requestLocationUpdates(
							LocationManager.NETWORK_PROVIDER,
							0, 0 /* distancia */, myLocationListenerN,
							status.getMainLooper());
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "arrancando Net location");
		}
		return true;
	}

	/**
	 * Removes both listeners, matching those registered in activaGPS.
	 */
	private void desactivaGPS() {
		GpsManager.getGpsManager().removeUpdates(this);
		if (locationManager != null)
			locationManager.removeUpdates(myLocationListenerN);
	}

	/**
	 * While a logging track is open, each marker becomes a type 15 waypoint carrying its
	 * statistics, saved to the database and added to the track. Only modo 0 also stops the GPS and
	 * clears the readings; other modes keep the GPS running with logging off.
	 */
	@Override
	public void terminaTracking(int modo) {
		// añade al track un waypoint por usuario con sus estadisticas
		if (logging && isTrackStarted()) {
			Track2.TrackSeg2 ts;
			for (PuntoInteresMapa pt : tags.values()) {
				String nombre = pt.nombre;
				if (nombre.startsWith(receptorr)) {
					nombre = receptorr;
				}
				ts = ((Track2)track).getSegmento(nombre);
				if (ts != null)
					pt.descripcion = Utilities.generaStats2(ts);
				// The description is copied, and a null description becomes an empty string.
				PuntoInteresMapa poi = new PuntoInteresMapa(track, pt.x, pt.y,
						pt.lon, pt.lat, pt.alt, new Date(), 15, pt.nombre,
						pt.descripcion != null ? new String(pt.descripcion) : "");
				poi.createInDB();
				track.wayPoints.add(poi);
			}

		}
		logging = false;
		if (modo == 0) {
			desactivaGPS();
			tracking = false;
			rumbo = 0;
			velocidad = 0f;
			altitud = 0d;
		}
		resetAllObs();
	}
	
	@Override
	public void fromInternalToExtGps() {
		// No implementado
	}

	@Override
	public void fromExtGpsToInternal() {
		// No implementado
	}

	public boolean startLiveTracking(String tipo, String tags, String modo) {
		// No implementado
		return false;
	}
	
	public void stopLiveTracking(boolean cierraTrack) {
		// No implementado
	}

	// *******************************************************************
	// PINTATE (balizas, tracks, etc)
	// *******************************************************************
	@Override
	public void pintate(Canvas canvas, int capa, float x, float y, float angulo) {

		if (pintate) {

			switch (capa) {
			// The canvas is scaled by 1/zoom, so offsets are multiplied by zoom and bitmaps keep
			// their native pixel size. Each translate and rotate is undone in reverse order before
			// the next point.
			case 0: // OBJETOS INFERIORES (NO PUEDEN IR ROTADOS)
				canvas.save();
				canvas.scale((1 / (float) zoom), 1 / (float) zoom);
				// Sombras waypoints
				for (PuntoInteresMapa mp : track.wayPoints) {
					if (!status.soloPuntoWpt && mp.shadow != null) {
						canvas.translate(
								(float) zoom * (float) (mp.x - x),
								(float) zoom * (float) (mp.y - y)); // coord
						canvas.rotate(angulo);
						canvas.drawBitmap(mp.shadow, -TrackLogger.xSMarker,
								-TrackLogger.ySMarker, null);
						canvas.rotate(-angulo);
						canvas.translate(
								-(float) zoom * (float) (mp.x - x),
								-(float) zoom * (float) (mp.y - y)); // coord
					}
				}
				canvas.restore();
				break;

			case 1: // Track INFERIORES (NO PUEDEN IR ROTADOS)
				// Path.offset changes the path itself, so each path is shifted to the view origin
				// for drawing and shifted back afterwards.
				Path pt = paths.get(receptorr);
				for(Path p: paths.values()) {
					p.offset(-x, -y);
					canvas.drawPath(p, p == pt ? pathPaint2 : pathPaint);
					p.offset(x, y);
				}
				break;
			case 2: // OBJETOS MEDIOS (PUEDEN IR ROTADOS)
				canvas.save();
				canvas.scale((1 / (float) zoom), 1 / (float) zoom);
				// wpt
				// Posicion en pantalla
				try {
					// The waypoint list is read under the waypoint read lock while it is being
					// drawn.
					track.cierreWpts.readLock().lock();
					// Los waypoints				
					for (PuntoInteresMapa mp : track.wayPoints) {
						canvas.translate(
								(float) zoom * (float) (mp.x - x),
								(float) zoom * (float) (mp.y - y)); // coord
						canvas.rotate(angulo);
						
						if (status.soloPuntoWpt)
							canvas.drawBitmap(soloPunto, -xyMarker, -xyMarker,
									null);
						else {
							// Icons are created on first draw.
							if (mp.icono == null)
								mp.setIcono(false);
							canvas.drawBitmap(mp.icono, -xMarker, -yMarker, null);
						}
						// pinta nombre
						if (mp.nombre != null) { // Pinta el nombre
							canvas.drawText(mp.nombre, 4, 0, letterPaint);
						}
						canvas.rotate(-angulo);
						canvas.translate(
								-(float) zoom * (float) (mp.x - x),
								-(float) zoom * (float) (mp.y - y)); // coord
					}
				} finally {
					track.cierreWpts.readLock().unlock();
				}

				// Los perros
				long del;				
				long ya = System.currentTimeMillis();
				String texto;			
				for (FakePuntoInteresMapa mp : tags.values()) {					
					canvas.translate(
							(float) zoom * (float) (mp.x - x),
							(float) zoom * (float) (mp.y - y)); // coord						
					canvas.rotate(angulo);										
					del = 0;
					// Only user markers (tipo 46) get an icon and label here; the receptor marker
					// (tipo 45) is not drawn in this loop.
					if (mp.tipo == 46) {
						del = ya - mp.time.getTime();
						if (del > 60000) {
							canvas.drawBitmap(perro_a, -xMarker, -yMarker, null);
						} else {
							canvas.drawBitmap(mp.icono, -xMarker, -yMarker, null);
						}
					
					}
					// pinta nombre
					if (mp.nombre != null && mp.tipo == 46) {
						texto = mp.nombre;
						// A fix 150000 ms old gives " (2 min.)"; anything over 90 minutes shows "
						// ( ! min.)".
						if (del > 90 * 60000) {
							texto += " ( ! min.)";
						} else if (del > 60000) {
							texto += " (" + (del / 60000) + " min.)";
						}
									
						// desplaza el texto hacia arriba mientras se solape
						// con el de un usuario anterior
						mp.despl = 0;
						letterPaint.getTextBounds(texto, 0, texto.length(),
								rectTexto0);
						rectTexto0.offset(mp.x, mp.y);
						boolean repeat;
						// The label is compared with the labels of markers earlier in the map's
						// iteration order. On overlap it moves up by the gap between the two tops
						// plus 2, and the scan restarts until nothing overlaps.
						do {
							repeat = false;
							
							for (FakePuntoInteresMapa mp2 : tags.values()) {
								
								if (mp == mp2)
									break;
								letterPaint.getTextBounds(mp2.nombre, 0,
										mp2.nombre.length(), rectTexto1);
								rectTexto1.offset(mp2.x, mp2.y + mp2.despl);
								if (Rect.intersects(rectTexto0, rectTexto1)) {
									int mueve = -Math.abs(rectTexto0.top
											- rectTexto1.top)
											- 2;
									
									mp.despl += mueve;
									rectTexto0.offset(0, mueve);
									repeat = true;
									break;
								}
							}
						} while (repeat);
						
						// Drawn 8 px right of the marker, at the offset found above.
						canvas.drawText(texto, 8, mp.despl, letterPaint);
							
					}

					canvas.rotate(-angulo);
					canvas.translate(
							-(float) zoom * (float) (mp.x - x),
							-(float) zoom * (float) (mp.y - y)); // coord
				}
				canvas.restore();
				break;
				
			case 3: // NO MAS
				break;
			}

			// The filled track draws on every layer, after this track's own items.
			if (ts != null) {
				ts.pintate(canvas, capa, x, y, angulo);
			}
		}
	}

	/**
	 * A Location that also carries the user name; callBackGPS casts every fix to this type and
	 * routes it to that user's segment.
	 */
	public static class LocationMulti extends Location {

		private String user;

		public LocationMulti(Location l) {
			super(l);
		}

		public LocationMulti(String provider) {
			super(provider);
		}

		public String getUser() {
			return user;
		}

		public void setUser(String user) {
			this.user = user;
		}

	}
}
