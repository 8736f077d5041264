/*
 * Holds one loaded route, or a single target point, and follows the user along it. The route is
 * projected to map pixels through a Translator and drawn on two layers: the line and its
 * waypoints. Once startTracking registers callMe with a TrackLogger, each location fix runs
 * posicionActual, which updates the remaining distance, ETA, bearing and alarms. The formatters
 * then turn these into the strings that dameValor hands out. setTraductor or setTrack rebuild the
 * drawing path. inicializa must build distanciaMeta and primerPuntoSegmento before route following
 * can index them.
 */
package com.obdera.oruxmaps.mapas;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.location.Location;
import android.util.Log;
import android.widget.Toast;

import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.actividades.AppStatus;
import com.obdera.oruxmaps.geoloc.Translator;
import com.obdera.oruxmaps.mapas.interfaces.CallMeLocation;
import com.obdera.oruxmaps.mapas.interfaces.Trazable;
import com.obdera.oruxmaps.misviews.interfaces.Observable;
import com.obdera.oruxmaps.misviews.interfaces.Pintable;
import com.obdera.oruxmaps.utilidades.GpxReaderSAX;
import com.obdera.oruxmaps.utilidades.KmlReaderDOM;
import com.obdera.oruxmaps.utilidades.LocReaderDOM;
import com.obdera.oruxmaps.utilidades.SoundPlayer;
import com.obdera.oruxmaps.utilidades.StringUtilities;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class RutaTracker implements Pintable, Trazable, Observable {
	private Translator traductor;
	private Track track = new Track();
	private AppStatus status;
	private Paint letterPaint = new Paint();
	private Paint routePaint = new Paint();
	/**
	 * Built by actualizaPosicionamiento in map pixel coordinates; pintate shifts it by the view
	 * offset and then shifts it back.
	 */
	private Path routePath;
	private float zoom = 1.0f;
	/**
	 * Marker offsets in pixels scaled by screen density; at density 2 an icon is drawn 32 px left
	 * of and 80 px above its point.
	 */
	private int xMarker, yMarker, xyMarker;

	// distancia hasta el final desde cada punto de la ruta (todos los
	// segmentos seguidos)
	private int[] distanciaMeta;
	/**
	 * Index in distanciaMeta of the first point of each segment; segments of 3 and 4 points give
	 * {0, 3}.
	 */
	private int[] primerPuntoSegmento;
	private static RutaTracker yo;

	private double distanciaAlarmaWpt;
	private double distanciaAlarmaAlejamiento;
	private boolean avisadorWpt;
	private boolean avisadorAlejamiento;
	/**
	 * True once distanciaMeta has been built for the current point order; setTrack clears it so a
	 * new route is measured again.
	 */
	private boolean inicializada;
	private double distanciaHastaFinal;
	private long tiempoEstimadoLlegada;
	private int rumboDestino;
	private boolean cargada;
	private double shiftLat, shiftLon;
	/**
	 * Position in track.wayPoints of the current target during waypoint navigation.
	 */
	private int currWptNavIndex;
	/**
	 * When false, pintate draws nothing.
	 */
	private boolean pintate;
	private boolean tracking;
	private boolean wptNav;
	/**
	 * Logger that calls callMe while a mode is active; its current track also supplies the average
	 * speed used for the ETA.
	 */
	private TrackLogger tl;
	private Bitmap soloPunto;

	public PuntoInteresMapa getCache() {
		return cache;
	}

	private PuntoInteresMapa cache;
	private boolean geocaching;

	public void setShifts(double lat, double lon) {
		this.shiftLat = lat;
		this.shiftLon = lon;
	}

	/**
	 * Fixes are ignored unless a logger is attached and some mode is on; posicionActual must run
	 * first because the three formatters read what it stores.
	 */
	private CallMeLocation callMe = new CallMeLocation() {

		@Override
		public void callMe(Location loc) {
			if (tl != null && (wptNav || tracking || geocaching)) {
				double vmed = tl.track.trkActual.avgSpeed;
				posicionActual(loc, vmed);
				setDistMetaObs();
				setRumboObs();
				setEtaObs();
			}
		}

	};

	public static RutaTracker getRutaTracker() {
		if (yo == null)
			yo = new RutaTracker();
		return yo;
	}

	/**
	 * Reads resources from AppStatus, so that instance must be usable before the first
	 * getRutaTracker call.
	 */
	private RutaTracker() {
		status = AppStatus.getInstance();
		// factor de densidad
		float dips = status.getResources().getDisplayMetrics().density;

		routePaint.setAntiAlias(true);
		routePaint.setStyle(Paint.Style.STROKE);
		letterPaint.setAntiAlias(true);
		letterPaint.setTypeface(Typeface.DEFAULT_BOLD);
		xMarker = (int) (16 * dips);
		yMarker = (int) (40 * dips);
		xyMarker = (int) (6 * dips);
		soloPunto = BitmapFactory.decodeResource(status.getResources(),
				R.drawable.puntob);
		resetPreferences();
	}

	public void resetPreferences() {
		routePaint.setColor(status.routeColor);
		// Width is divided by zoom, the same way setNivelZoom does later; a width of 6 at zoom 2
		// becomes 3.
		routePaint.setStrokeWidth(status.grosorRoute / zoom);
		letterPaint.setColor(status.letterColor);
		letterPaint.setTextSize(status.lettersize);

	}

	public Track getTrack() {
		return track;
	}

	public PuntoInteresMapa tap(int mx, int my) {
		return track.tap(mx, my);
	}

	/**
	 * A null route is replaced by an empty Track so drawing and tap never see null; cargada stays
	 * true if a cache target is still set.
	 */
	public void setTrack(Track track) {
		this.track = track;
		if (track != null) {
			cargada = true;
			inicializada = false;
			setNombreObs();
			this.actualizaPosicionamiento();
		} else {
			this.track = new Track();
			if (cache == null)
				cargada = false;
		}
	}

	/**
	 * Marks something as loaded and rebuilds the projection, so the path is redrawn with the
	 * current translator.
	 */
	public void setCache(PuntoInteresMapa pia) {
		this.cache = pia;
		if (cache != null) {
			cargada = true;
			this.actualizaPosicionamiento();
			setWptName();
		} else {
			if (track == null)
				cargada = false;
		}
	}

	// declara el traductor de coordenadas
	public void setTraductor(Translator traductor) {
		// Drawing is switched off while the path is rebuilt for the new projection, then the
		// previous setting is restored.
		boolean temp = pintate;
		pintate = false;
		this.traductor = traductor;
		if (cargada) {
			this.actualizaPosicionamiento();
		}
		pintate = temp;
	}

	@Override
	public void setNivelZoom(float zoom) {
		this.zoom = zoom;
		routePaint.setStrokeWidth(status.grosorRoute / zoom);
	}

	// indica la distancia hasta el final
	@Override
	public double distanciaMeta() {
		return distanciaHastaFinal;
	}

	@Override
	public long eta() {
		return tiempoEstimadoLlegada;
	}

	@Override
	public float rumbo() {
		return rumboDestino;
	}

	public void setAvisadorAlejamiento(double distancia) {
		avisadorAlejamiento = true;
		distanciaAlarmaAlejamiento = distancia;
	}

	public void resetAvisadorAlejamiento() {
		avisadorAlejamiento = false;
	}

	public void setAvisadorWpt(double distancia) {
		avisadorWpt = true;
		distanciaAlarmaWpt = distancia;
	}

	public void resetAvisadorWpt() {
		avisadorWpt = false;
	}

	// da la vuelta a la ruta
	public void reverseRuta() {
		if (track == null)
			return;
		int i, j, cont;
		PuntoTrack temp;
		// Points are reversed in place within each segment, then the order of the segments.
		// With 5 points the swaps are 0↔4, 1↔3 and 2↔2.
		for (Track.TrackSeg mpts : track.segmentos) {
			cont = mpts.trackPoints.size() - 1;
			if (cont > 0) {
				j = cont / 2;
				for (i = 0; i <= j; i++) {
					temp = mpts.trackPoints.get(i);
					mpts.trackPoints.set(i, mpts.trackPoints.get(cont));
					mpts.trackPoints.set(cont, temp);
					cont--;
				}
			}
		}
		Collections.reverse(track.segmentos);
		// Distances to the end depend on direction, so they are recomputed if they had already
		// been built.
		if (inicializada)
			inicializa();
	}

	@Override
	// Utiliza un enfoque heuristico
	public void posicionActual(Location loc, double vmed) {
		PuntoTrack mpt = null;
		float[] res = { 0.0f };
		double distancia = Double.MAX_VALUE;
		int i, j, pun = 0, seg = 0, cont, jmp;
		PuntoTrack pt;
		// Route following needs distanciaMeta, which inicializa builds, so it runs only after
		// startTracking has initialised the route.
		if (tracking && inicializada) {
			int segCount = track.segmentos.size();
			// Recorre todos los trackSeg y busca el punto más cercano
			for (j = 0; j < segCount; j++) {
				Track.TrackSeg mpts = track.segmentos.get(j);
				cont = mpts.trackPoints.size();
				// para elementos muy largos
				if (cont > 500)
					jmp = cont / 500;
				else
					jmp = 1;
				// Long segments are sampled with step cont/500; 1200 points give a step of 2 and
				// 600 checks, so the nearest point found may skip an unsampled neighbour.
				for (i = 0; i < cont; i += jmp) {
					pt = mpts.trackPoints.get(i);
					Location.distanceBetween(loc.getLatitude(),
							loc.getLongitude(), pt.lat / 1e7, pt.lon / 1e7, res);
					if (res[0] < distancia) {
						mpt = pt;
						distancia = res[0];
						seg = j;
						pun = i;
					}
				}
			}
			// hemos encontrado un punto cercano
			if (mpt != null) {
				// buscamos la distancia al punto minimo +
				// distanciaMeta[primerPuntoSegmento[seg]+pun)]
				distanciaHastaFinal = distanciaMeta[primerPuntoSegmento[seg]
						+ pun]
						+ distancia;
				// Distance is in metres and vmed comes from the logger; 3000 at 2.5 gives 1200,
				// which setEtaObs reads as seconds, 00h 20m.
				if (vmed > 0.0)
					tiempoEstimadoLlegada = (long) (distanciaHastaFinal / vmed);
				else
					tiempoEstimadoLlegada = 0;
				// The distance to the nearest vertex can overstate how far the user is from the
				// line between vertices, so before alarming it tries the perpendicular distance to
				// each adjacent leg.
				if (avisadorAlejamiento && distanciaAlarmaAlejamiento < distancia) {
					Location neighbor = new Location("");
					Location nearest = new Location(neighbor);
					nearest.setLatitude(mpt.lat / 1e7);
					nearest.setLongitude(mpt.lon / 1e7);
					double ang, legLength, neighborDistance;
					if (pun > 0) { // no el primer puntos del
									// segmento
						pt = track.segmentos.get(seg).trackPoints.get(pun - 1);
						neighbor.setLatitude(pt.lat / 1e7);
						neighbor.setLongitude(pt.lon / 1e7);
						// The angle at the nearest vertex between the leg and the direction to the
						// user; under 90° the user lies over that leg, and altura gives the
						// perpendicular distance.
						ang = Math.abs(nearest.bearingTo(neighbor)
								- nearest.bearingTo(loc));
						if (ang > 180.0d)
							ang = 360.0d - ang;
						if (ang < 90.0d) {
							legLength = nearest.distanceTo(neighbor);
							neighborDistance = neighbor.distanceTo(loc);
							distancia = altura(legLength, neighborDistance, distancia);
						}
					}
					if (track.segmentos.get(seg).trackPoints.size() - 1 > pun) { // no
																				// el
																				// ultimo
																				// puntos
																				// del
																				// segmento
						pt = track.segmentos.get(seg).trackPoints.get(pun + 1);
						neighbor.setLatitude(pt.lat / 1e7);
						neighbor.setLongitude(pt.lon / 1e7);
						ang = Math.abs(nearest.bearingTo(neighbor)
								- nearest.bearingTo(loc));
						if (ang > 180.0d)
							ang = 360.0d - ang;
						if (ang < 90.0d) {
							legLength = nearest.distanceTo(neighbor);
							neighborDistance = neighbor.distanceTo(loc);
							distancia = altura(legLength, neighborDistance, distancia);
						}
					}
					// The alarm fires again on every fix while the user stays beyond the
					// threshold.
					if (distanciaAlarmaAlejamiento < distancia) {
						Toast.makeText(status,
								status.getString(R.string.out_ruta),
								Toast.LENGTH_SHORT).show();
						SoundPlayer.vibra();
						SoundPlayer.alarmaRuta();
					}
				}
			} else {
				distanciaHastaFinal = 0;
			}
			// Waypoint coordinates are used as plain degrees, unlike track points, which are
			// stored times 1e7; each waypoint in range alarms on every fix.
			if (avisadorWpt) {
				// alarma de waypoint
				for (PuntoInteresMapa poi : track.wayPoints) {
					Location.distanceBetween(loc.getLatitude(),
							loc.getLongitude(), poi.lat, poi.lon, res);
					if (res[0] < distanciaAlarmaWpt) {
						SoundPlayer.vibra();
						SoundPlayer.alarmaWpt(poi, status.activaSonidoWpts);
					}
				}
			}
		} else {
			// The target is cache, set by startTracking or nextPoiNav; on arrival it moves to the
			// next waypoint and measures again, and at the last one the index is stepped back so
			// the target stays put.
			if (wptNav) {
				float[] toTarget = { 0.0f, 0.0f };
				cont = track.wayPoints.size();
				if (currWptNavIndex < cont) {
					Location.distanceBetween(loc.getLatitude(),
							loc.getLongitude(), cache.lat, cache.lon, toTarget);
					if (toTarget[0] < status.distanciaAlarmaWpt) {
						if (avisadorWpt) {
							SoundPlayer.vibra();
							SoundPlayer
									.alarmaWpt(cache, status.activaSonidoWpts);
						}
						currWptNavIndex++;
						if (currWptNavIndex < cont) {
							cache = track.wayPoints.get(currWptNavIndex);
							setWptName();
							Location.distanceBetween(loc.getLatitude(),
									loc.getLongitude(), cache.lat, cache.lon,
									toTarget);
						} else
							currWptNavIndex--;
					}
				}
				// If the index is past the list, toTarget stays zero and the reported distance is
				// 0.
				distanciaHastaFinal = toTarget[0];
				if (vmed > 0.0)
					tiempoEstimadoLlegada = (long) (distanciaHastaFinal / vmed);
				// toTarget[1] is the initial bearing, which can be negative; setRumboObs maps it to
				// 0–359.
				rumboDestino = (int) toTarget[1];
				// Velocity made good: speed times the cosine of heading minus the target bearing;
				// 5 m/s heading 60° toward a target at 0° gives 2.5.
				setVmg(loc.getSpeed()
						* Math.cos(Math.toRadians(loc.getBearing() - toTarget[1])));
			} else if (geocaching) {
				float[] toTarget = { 0.0f, 0.0f };
				Location.distanceBetween(loc.getLatitude(),
						loc.getLongitude(), cache.lat, cache.lon, toTarget);
				if (toTarget[0] < status.distanciaAlarmaWpt) {
					if (avisadorWpt) {
						SoundPlayer.vibra();
						SoundPlayer.alarmaWpt(cache, status.activaSonidoWpts);
					}
				}
				distanciaHastaFinal = toTarget[0];
				if (vmed > 0.0)
					tiempoEstimadoLlegada = (long) (distanciaHastaFinal / vmed);
				rumboDestino = (int) toTarget[1];
			}
		}

	}

	// saltará a la siguiente navegación
	public void nextPoiNav() {
		// Advances and clamps at the last waypoint; with no waypoints the index becomes -1 and get
		// throws.
		int cont = track.wayPoints.size();
		currWptNavIndex++;
		if (currWptNavIndex >= cont)
			currWptNavIndex--;
		cache = track.wayPoints.get(currWptNavIndex);
		setWptName();
	}

	public void resetPoiNav() {
		currWptNavIndex = 0;
		if (track.wayPoints.size() > 0) {
			cache = track.wayPoints.get(currWptNavIndex);
			setWptName();
		}
	}

	/**
	 * tipo 1 follows the route, 2 navigates waypoint by waypoint, 3 heads to the current cache,
	 * and 0 stops all modes. Mode 0 uses the tl argument, not the stored field, to unregister.
	 */
	public void startTracking(int tipo, TrackLogger tl) {
		if (tipo == 1) { // tracking
			if (track == null)
				return;
			tracking = true;
			if (!inicializada)
				inicializa();
			this.tl = tl;
			tl.anyadeCallMe(callMe);
		} else if (tipo == 0) { // fin
			// Clears every result and pushes the zeros into the display strings before detaching.
			tracking = false;
			wptNav = false;
			geocaching = false;
			distanciaHastaFinal = 0;
			tiempoEstimadoLlegada = 0;
			rumboDestino = 0;
			setDistMetaObs();
			setEtaObs();
			setRumboObs();
			resetPoiNav();
			tl.borraCallMe(callMe);
			this.tl = null;
		} else if (tipo == 2) {
			if (track == null)
				return;
			wptNav = true;
			if (!inicializada)
				inicializa();
			// Needs at least one waypoint, or get(0) throws.
			cache = track.wayPoints.get(0);
			setWptName();
			this.tl = tl;
			tl.anyadeCallMe(callMe);
		} else if (tipo == 3) {
			if (cache == null)
				return;
			geocaching = true;
			this.tl = tl;
			tl.anyadeCallMe(callMe);
		}
	}

	// calcula la distancia hasta el final desde cada punto
	private void inicializa() {
		PuntoTrack mpt, nextPt;
		float[] res = { 0.0f };
		inicializada = true;
		int i;
		int distanciaAcumulada = 0;
		// One flat array covers the points of every segment, in order.
		primerPuntoSegmento = new int[track.segmentos.size()];
		if (primerPuntoSegmento.length > 0)
			primerPuntoSegmento[0] = 0;
		int contadorPuntos = 0;
		ArrayList<PuntoTrack> temp = new ArrayList<PuntoTrack>();
		int contadorSegmentos = 0;
		for (Track.TrackSeg m : track.segmentos) {
			contadorPuntos += m.trackPoints.size();
			if (contadorSegmentos + 1 < primerPuntoSegmento.length)
				primerPuntoSegmento[contadorSegmentos + 1] = contadorPuntos;
			contadorSegmentos++;
			temp.addAll(m.trackPoints);
		}
		distanciaMeta = new int[contadorPuntos];
		// Walking backwards, each entry adds the gap to the following point, including the jump
		// between segments. With the last point C and gaps A–B 100 m, B–C 50 m, the result is
		// {150, 50, 0}.
		nextPt = track.ultimoPunto();
		if (nextPt != null) {
			for (i = distanciaMeta.length - 1; i >= 0; i--) {
				mpt = temp.get(i);
				Location.distanceBetween(mpt.lat / 1e7, mpt.lon / 1e7,
						nextPt.lat / 1e7, nextPt.lon / 1e7, res);
				// Compound assignment casts the sum back to int, so the fraction of a metre is
				// dropped at each step.
				distanciaAcumulada += res[0];
				distanciaMeta[i] = distanciaAcumulada;
				nextPt = mpt;
			}
		}
	}

	// altura del triangulo sobre el lado b (formula de Heron)
	private static double altura(double b, double a, double c) {
		double res, p, A;
		if (b < 0.1)
			res = c;
		else {
			p = (a + b + c) / 2.0;
			A = Math.sqrt(p * (p - a) * (p - b) * (p - c));
			res = 2.0 * A / b;
		}
		return res;
	}

	/**
	 * Matches case-insensitively on the name ending alone, so a name like "mygpx" with no dot also
	 * passes.
	 */
	private static FilenameFilter filter = new FilenameFilter() {
		public boolean accept(File dir, String name) {
			String lowerCaseName = name.toLowerCase();
			return (lowerCaseName.endsWith("gpx")
					|| lowerCaseName.endsWith("kml") || lowerCaseName
					.endsWith("loc"));
		}
	};

	/**
	 * Returns null when the path is not a directory; otherwise the matching names, sorted ignoring
	 * case.
	 */
	public static String[] dameRutasDirectorio(String directorio) {
		String[] datos = null;
		File f = new File(directorio);
		if (!f.isDirectory()) {
			Log.e("oruxmaps-->", "error intentando mostrar ruta:" + directorio);
		} else {
			// buscamos las rutas en la tarjeta
			datos = f.list(filter);
			final Comparator<Object> c = new Comparator<Object>() {
				@Override
				public int compare(Object object1, Object object2) {
					return ((String) object1).toLowerCase().compareTo(
							((String) object2).toLowerCase());
				}
			};
			Arrays.sort(datos, c);
		}
		return datos;
	}

	private static FilenameFilter filterGPX = new FilenameFilter() {
		public boolean accept(File dir, String name) {
			String lowerCaseName = name.toLowerCase();
			return (lowerCaseName.endsWith("gpx"));
		}
	};

	/**
	 * Same as dameRutasDirectorio but keeps only names ending in gpx.
	 */
	public static String[] dameRutasDirectorioGPX(String directorio) {
		String[] datos = null;
		File f = new File(directorio);
		if (!f.isDirectory()) {
			Log.e("oruxmaps-->", "error intentando mostrar ruta:" + directorio);
		} else {
			datos = f.list(filterGPX);
			final Comparator<Object> c = new Comparator<Object>() {
				@Override
				public int compare(Object object1, Object object2) {
					return ((String) object1).toLowerCase().compareTo(
							((String) object2).toLowerCase());
				}
			};
			Arrays.sort(datos, c);
		}
		return datos;
	}

	/**
	 * Only gpx and kml are read; any other name returns null, and restetAnalisis runs only on a
	 * parsed route.
	 */
	public static Track leeRuta(String iden, boolean muestraTextos) {
		Track tr = null;
		if (iden.toLowerCase().endsWith("gpx"))
			tr = GpxReaderSAX.doRead(iden, null, muestraTextos);
		else if (iden.toLowerCase().endsWith("kml"))
			tr = KmlReaderDOM.extraeKml(iden, muestraTextos);
		if (tr != null)
			tr.restetAnalisis();
		return tr;
	}

	/**
	 * loc files are accepted here too; an unknown extension yields an empty list rather than null.
	 */
	public static ArrayList<Geocache> leeGeocaches(String iden,
			boolean muestraTextos) {
		if (iden.toLowerCase().endsWith("gpx"))
			return GpxReaderSAX.doReadGeos(iden, muestraTextos);
		else if (iden.toLowerCase().endsWith("kml"))
			return KmlReaderDOM.extraeGeos(iden, muestraTextos);
		else if (iden.toLowerCase().endsWith("loc"))
			return LocReaderDOM.extraeLoc(iden, muestraTextos);
		return new ArrayList<Geocache>(0);
	}

	public void actualizaPosicionamiento() {
		// The path is reset before the null check, so without a translator nothing is drawn.
		routePath = new Path();
		int xy[] = new int[2];
		if (track == null || traductor == null)
			return;
		for (Track.TrackSeg mpts : track.segmentos) {
			int numPuntos = mpts.trackPoints.size();
			PuntoTrack mpt;
			if (numPuntos > 0) {
				mpt = mpts.trackPoints.get(0);
				traductor.LatLonToXY(mpt.lat / 1e7 + shiftLat, mpt.lon / 1e7
						+ shiftLon, xy);
				// Each segment starts with moveTo, so no line joins the end of one segment to the
				// start of the next.
				routePath.moveTo(xy[0], xy[1]);
			}
			for (int i = 1; i < numPuntos; i++) {
				mpt = mpts.trackPoints.get(i);
				traductor.LatLonToXY(mpt.lat / 1e7 + shiftLat, mpt.lon / 1e7
						+ shiftLon, xy);
				routePath.lineTo(xy[0], xy[1]);
			}
		}
		// waypoints
		for (PuntoInteresMapa wpt : track.wayPoints) {
			// Waypoint screen positions are cached on the objects for pintate and tap to use.
			traductor.LatLonToXY(wpt.lat + shiftLat, wpt.lon + shiftLon, xy);
			wpt.x = xy[0];
			wpt.y = xy[1];
		}

	}

	@Override
	public void pintate(Canvas canvas, int layer, float offsetX, float offsetY) {
		if (pintate) {
			switch (layer) {
			case 1: // ruta
				// The path is shifted into view and shifted back, so it keeps its map coordinates
				// for the next frame.
				routePath.offset(-offsetX, -offsetY);
				canvas.drawPath(routePath, routePaint);
				routePath.offset(+offsetX, +offsetY);
				break;
			case 2: // waypoints
				canvas.save();
				// Scaling by 1/zoom while multiplying positions by zoom keeps icons and text at a
				// fixed screen size while their positions follow the map.
				canvas.scale(1.0f / zoom, 1.0f / zoom);
				for (PuntoInteresMapa mp : track.wayPoints) {
					if (status.soloPuntoWpt) {
						canvas.drawBitmap(soloPunto, zoom * (mp.x - offsetX)
								- xyMarker, zoom * (mp.y - offsetY) - xyMarker,
								null);
					} else {
						// Icons are created lazily, on first draw.
						if (mp.icono == null)
							mp.setIcono(status, true);
						canvas.drawBitmap(mp.icono, zoom * (mp.x - offsetX)
								- xMarker, zoom * (mp.y - offsetY) - yMarker,
								null);
					}
					if (mp.nombre != null)
						canvas.drawText(mp.nombre,
								zoom * (mp.x - offsetX) + 4, zoom
										* (mp.y - offsetY), letterPaint);
				}
				canvas.restore();
				break;
			}
		}
	}

	@Override
	public boolean isPintate() {
		return pintate;
	}

	@Override
	public void setPintate(boolean pintate) {
		this.pintate = pintate;
	}

	@Override
	public String dameValor(int propiedad) {
		switch (propiedad) {
		case 0:
			return distMetaObs;
		case 1:
			return nombreObs;
		case 2:
			return etaObs;
		case 3:
			return rumboObs;
		case 4:
			return vmg;
		case 5:
			return wptName;
		}
		return "";
	}

	// Observable
	private String nombreObs = "";
	private String etaObs = "", rumboObs = "", distMetaObs = "", vmg = "";
	private String wptName = "";

	/**
	 * Only waypoint navigation shows a target name, cut to 12 characters.
	 */
	private void setWptName() {
		if (wptNav) {
			if (cache != null) {
				String n = cache.nombre;
				if (n != null) {
					if (n.length() > 12)
						n = n.substring(0, 12);
					this.wptName = n;
					return;
				}
			}
			wptName = "";
		} else {
			wptName = "";
		}
	}

	private void setVmg(double coef) {
		if (wptNav)
			vmg = StringUtilities.df1
					.format(coef * status.coefUnitsVelo)
					+ status.unitsVelo;
		else
			vmg = "";
	}

	/**
	 * Splits the seconds into hours and minutes: 3725 gives h=1 and (3725−3600)/60=2. The result
	 * goes into distMetaObs, which dameValor returns for property 0.
	 */
	private void setEtaObs() {
		long h = eta() / 3600L;
		distMetaObs = StringUtilities.formatter00.format(h)
				+ "h "
				+ StringUtilities.formatter00
						.format((eta() - 3600L * h) / 60L) + "m";
	}

	/**
	 * Names shorter than 23 characters are kept; longer ones are cut to 18 plus "..".
	 */
	private void setNombreObs() {
		if (cargada) {
			if (track != null) {
				if (track.nombre.length() < 23)
					nombreObs = track.nombre;
				else
					nombreObs = track.nombre.substring(0, 18) + "..";
			} else {
				if (cache != null) {

					if (cache.nombre.length() < 23)
						nombreObs = cache.nombre;
					else
						nombreObs = cache.nombre.substring(0, 18) + "..";
				} else
					nombreObs = "";
			}
		} else
			nombreObs = "";
	}

	/**
	 * Two decimals below 10, one below 100, otherwise truncated to an integer (1234.7 becomes
	 * 1234). The result goes into etaObs, returned for property 2.
	 */
	private void setDistMetaObs() {
		double d = distanciaMeta() * status.coefUnitsDist;
		if (d < 10)
			etaObs = StringUtilities.df2.format(d) + status.unitsDist;
		else if (d < 100)
			etaObs = StringUtilities.df1.format(d) + status.unitsDist;
		else
			etaObs = (int) d + status.unitsDist;

	}

	private void setRumboObs() {
		// Adding 360 before the modulo maps −90 to 270.
		int d = ((int) rumbo() + 360) % 360;
		rumboObs = d + "\u00ba";
	}
}
