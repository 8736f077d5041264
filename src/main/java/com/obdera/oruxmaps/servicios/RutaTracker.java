/*
 * Keeps the loaded routes, follows the device position against the active one, and draws every
 * route on the map as a single map layer. Each fix reaches updateLocation, which takes one mode at
 * a time in this order: track following, waypoint navigation, then direct geocaching. Each mode
 * computes distances, times and bearings into DataField objects and pushes them through the
 * DataDispatcher. setMapLayer projects the markers to pixels and starts a RoutePathBuilder thread
 * that builds the paths that draw uses in its three passes. The routes list and pathList grow and
 * shrink together, and saveState and restoreState keep the navigation setup in the state store.
 */
package com.obdera.oruxmaps.servicios;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ComposePathEffect;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import unnamed.AlarmPlayer;
import unnamed.BusListener;
import unnamed.DataChannel;
import unnamed.DataDispatcher;
import unnamed.DataField;
import unnamed.DataType;
import unnamed.DateStamp;
import unnamed.DayPeriod;
import unnamed.EventType;
import unnamed.GeoDistance;
import unnamed.GeoUtils;
import unnamed.GpxParser;
import unnamed.KmlParser;
import unnamed.KmlPointParser;
import unnamed.LocParser;
import unnamed.MapLayerSet;
import unnamed.MapLayer2;
import unnamed.MapPoint;
import unnamed.MapProjection;
import unnamed.AbstractLogger;
import unnamed.POIDataSource;
import unnamed.PreferenceStore;
import unnamed.RestoreRouteTask;
import unnamed.Route;
import unnamed.RouteInfo;
import unnamed.RouteLocationListener;
import unnamed.RoutePathBuilder;
import unnamed.RouteEvent;
import unnamed.LoggerConstants;
import unnamed.ServiceType;
import unnamed.SpeechListener;
import unnamed.SpeechManager;
import unnamed.StandaloneWaypoint;
import unnamed.TrackPoint;
import unnamed.TrackSegment;
import unnamed.Waypoint3;
import unnamed.WaypointType;
import unnamed.WorkerThread;
import unnamed.WptSelectedEvent;

public class RutaTracker extends AbstractLogger implements MapLayer2, SpeechListener {

	/**
	 * Entry 0 is the empty route made by the constructor. addRoute and removeRoute keep the active
	 * route as the last entry, so draw can treat the last path as the active one.
	 */
	private ArrayList routes;
	/**
	 * One Path per route, in the same order as routes; draw dashes every entry but the last and
	 * draws the last one solid.
	 */
	private ArrayList pathList;
	/**
	 * Start-flag markers, one per route whose first waypoint does not sit on its first track
	 * point; they are matched back to their route by routeId.
	 */
	private ArrayList wptMarkers;
	/**
	 * End markers, added when a route's last waypoint does not sit on its last track point; draw
	 * shows them with finalBitmap.
	 */
	private ArrayList routeEndMarkers;
	private Route activeRoute;
	/**
	 * Time in milliseconds of the last alarm. The off-route and waypoint alarms share it, so one
	 * alarm holds back the other for 10 seconds.
	 */
	private long lastAlarmTime;
	private Waypoint3 lastAlarmWpt;
	private int alarmCount;
	private TrackLogger trackLogger;
	private WorkerThread calcThread;
	private MapLayerSet mapLayer;
	private int mapLayerIndex;
	private CornerPathEffect cornerEffect;
	private DashPathEffect dashEffect;
	private ComposePathEffect composedEffect;
	private PathDashPathEffect arrowDashEffect;
	private ComposePathEffect composedArrowEffect;
	private boolean pathEffectEnabled;
	private Paint textPaint;
	private Paint dashPaint;
	private boolean drawEnabled;
	private Bitmap puntoBitmap;
	private int halfPuntoWidth;
	private Bitmap flagBitmap;
	private Bitmap finalBitmap;
	/**
	 * Segment and point index of the track point closest to the last fix in tracking mode; the
	 * off-route check reads the neighbours of this point.
	 */
	private int segmentIndex;
	/**
	 * Index in the flattened point list where each segment starts, so segmentOffsets[s] +
	 * pointIndex addresses cumulativeDist.
	 */
	private int[] segmentOffsets;
	private int pointIndex;
	/**
	 * Timestamp of the first point of the segment that holds the closest point; the delay is
	 * measured from it.
	 */
	private long segmentTime;
	/**
	 * Partner marker: the track point reached by the elapsed time of the current trip; draw shows
	 * it only while tracking.
	 */
	private Waypoint3 gpsWpt;
	private Waypoint3 currentWpt;
	private boolean wptNav;
	private boolean tracking;
	private boolean geocaching;
	private int wptIndex;
	private int distWptThreshold;
	private int maxWptAlarm;
	private int distRutaThreshold;
	private boolean distanceAlarm;
	private boolean wptAlarm;
	private boolean alarmWptNav;
	private boolean alarmRuta;
	private boolean showTrackFlag;
	/**
	 * For each flattened track point, the distance still to go along the track to the route's last
	 * point. Entry 0 is the whole length.
	 */
	private int[] cumulativeDist;
	private Paint linePaint;
	private Bitmap shadowBitmap;
	private static RutaTracker INSTANCE;
	/**
	 * Distance to the goal: in tracking, the distance along the track from the closest point plus
	 * the gap to it; in the other modes, the straight distance to currentWpt.
	 */
	private double distToRoute;
	private double minDistance;
	/**
	 * Sum of the legs from currentWpt to the last waypoint, not counting the leg to currentWpt,
	 * which is distToRoute.
	 */
	private double remainingDist;
	private double percentDone;
	private double bearingSpeed;
	/**
	 * Upper limit for the off-route alarm: beyond it no alarm fires. loadPreferences sets it to
	 * gps_dist_wpt_end plus distRutaThreshold.
	 */
	private double distWptEndThreshold;
	private long etaSeconds;
	private long etaFinalSeconds;
	private int bearing;
	/**
	 * Altitude of the route's last waypoint, used as the target height for the final glide ratio.
	 */
	private double lastWptEta;
	/**
	 * Seconds ahead of or behind the route's own timing at the closest point; a negative value
	 * shows with a leading minus.
	 */
	private long timeDiffSec;
	private boolean showPartner;
	private float zoomLevel;
	private int labelHeight;
	private DateFormat timeFormat;
	private SpeechManager ttsHelper;
	/**
	 * Placeholder value and decimals shown when a field has nothing to display.
	 */
	private final String noValue = "---";
	private final String zeroDecimals = ".00";
	/**
	 * Screen density, read once when the class loads; it scales the arrow shape and spacing.
	 */
	private final static float scale = Aplicacion.instance.settings.screenDensity;
	private DataField etaField = new DataField(DataType.ETA);
	private DataField eteField = new DataField(DataType.ETE);
	private DataField vmgField = new DataField(DataType.VMG);
	private DataField delayField = new DataField(DataType.RETRASO);
	private DataField wptField = new DataField(DataType.WPT);
	private DataField percentField = new DataField(DataType.PORCENTAJE_RUTA);
	private DataField eteFinalField = new DataField(DataType.ETE_FINAL);
	private DataField etaFinalField = new DataField(DataType.ETA_FINAL);
	private DataField routeField = new DataField(DataType.RUTA);
	private DataField distDestField = new DataField(DataType.DISTANCIA_DESTINO);
	private DataField distFinalField = new DataField(DataType.DISTANCIA_FINAL_WPTS);
	private DataField bearingField = new DataField(DataType.RUMBO_DESTINO);
	private DataField finenessFinalField = new DataField(DataType.FINEZA_FINAL);
	private DataField finenessNextField = new DataField(DataType.FINEZA_SIGUIENTE);
	private final DecimalFormat decimal3Format = new DecimalFormat("000");
	private final DecimalFormat decimal2Format = new DecimalFormat("00");
	private final BusListener eventListener;
	private DataDispatcher dataSender;
	/**
	 * Turned off for the rest of the instance's life the first time Canvas.quickReject throws;
	 * after that every path is drawn without the reject test.
	 */
	private boolean quickRejectEnabled = true;


	/**
	 * Order matters: activeRoute must be created before updateRouteGeometry, because
	 * computeWptDistances reads activeRoute, and one Path is added so pathList and routes start at
	 * one entry each.
	 */
	private RutaTracker() {
		dataSender = DataDispatcher.getInstance();

		trackLogger = (TrackLogger) TrackLogger.getInstance();
		routes = new ArrayList();
		activeRoute = new Route().initialize();
		gpsWpt = new Waypoint3(null, 0, 0, 0, 0, 0, null, 45, "", "");
		wptMarkers = new ArrayList();
		routeEndMarkers = new ArrayList();
		zoomLevel = 1;
		pathList = new ArrayList();
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		dashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		timeFormat = DateFormat.getTimeInstance();
		minDistance = Double.MAX_VALUE;
		eventListener = new RouteLocationListener(this);

		linePaint.setStyle(Paint.Style.STROKE);
		dashPaint.setStyle(Paint.Style.STROKE);
		cornerEffect = new CornerPathEffect(10);
		dashEffect = new DashPathEffect(new float[] { 10, 5, 5, 5 }, 3);
		composedEffect = new ComposePathEffect(dashEffect, cornerEffect);
		dashPaint.setPathEffect(composedEffect);
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		puntoBitmap = BitmapFactory.decodeResource(app.getResources(), R.drawable.puntob);

		// Half the width of the point bitmap, used as both the x and y offset, so both point
		// bitmaps (puntoBitmap and finalBitmap) are centred on their position.
		halfPuntoWidth = puntoBitmap.getWidth() / 2;
		flagBitmap = BitmapFactory.decodeResource(app.getResources(), R.drawable.wpts_flag_ini);
		finalBitmap = BitmapFactory.decodeResource(app.getResources(), R.drawable.puntor);
		shadowBitmap = BitmapFactory.decodeResource(app.getResources(), R.drawable.wpts_sombra);
		gpsWpt.loadBitmap(true);

		// The initial route becomes entry 0; hasActiveSubRoute and clearSubRoutes treat it as the
		// base route that is never a sub-route.
		routes.add(activeRoute);
		updateRouteGeometry(activeRoute);
		pathList.add(new Path());
		// Loads paints, thresholds, alarm settings and field units from the current profile before
		// first use.
		loadPreferences();
	}

	/**
	 * Static accessors that expose private fields and the text refreshers to code holding a
	 * tracker reference, with the tracker passed explicitly.
	 */
	public static DataField getEtaField(RutaTracker tracker) {
		return tracker.etaField;
	}

	public static DataField getEteField(RutaTracker tracker) {
		return tracker.eteField;
	}

	public static DataField getEteFinalField(RutaTracker tracker) {
		return tracker.eteFinalField;
	}

	public static DataField getEtaFinalField(RutaTracker tracker) {
		return tracker.etaFinalField;
	}

	public static DataField getDistDestField(RutaTracker tracker) {
		return tracker.distDestField;
	}

	public static DataField getDistFinalField(RutaTracker tracker) {
		return tracker.distFinalField;
	}

	public static DataField getBearingField(RutaTracker tracker) {
		return tracker.bearingField;
	}

	public static DataDispatcher getDataSender(RutaTracker tracker) {
		return tracker.dataSender;
	}

	public static void setCurrentWpt(RutaTracker tracker, Waypoint3 wpt) {
		tracker.currentWpt = wpt;
	}

	public static Waypoint3 currentWptOf(RutaTracker tracker) {
		return tracker.currentWpt;
	}

	public static void setDrawEnabled(RutaTracker tracker, boolean enabled) {
		tracker.drawEnabled = enabled;
	}

	public static void setPathList(RutaTracker tracker, ArrayList pathList) {
		tracker.pathList = pathList;
	}

	public static boolean wptNavOf(RutaTracker tracker) {
		return tracker.wptNav;
	}

	public static boolean trackingOf(RutaTracker tracker) {
		return tracker.tracking;
	}

	public static boolean geocachingOf(RutaTracker tracker) {
		return tracker.geocaching;
	}

	public static void setWptIndex(RutaTracker tracker, int index) {
		tracker.wptIndex = index;
	}

	public static void refreshWptLabel(RutaTracker tracker) {
		tracker.updateWptLabel();
	}

	public static void refreshEte(RutaTracker tracker) {
		tracker.updateEteText();
	}

	public static void refreshEta(RutaTracker tracker) {
		tracker.updateEtaText();
	}

	public static void refreshEteFinal(RutaTracker tracker) {
		tracker.updateEteFinalText();
	}

	public static void refreshEtaFinal(RutaTracker tracker) {
		tracker.updateEtaFinalText();
	}

	public static void refreshDistDest(RutaTracker tracker) {
		tracker.updateDistDestText();
	}

	public static void refreshDistFinal(RutaTracker tracker) {
		tracker.updateDistFinalText();
	}

	public static void refreshBearing(RutaTracker tracker) {
		tracker.updateBearingText();
	}
	
	/**
	 * Created lazily on the first call; later calls return the same tracker.
	 */
	public static AbstractLogger getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new RutaTracker();
		}
		return INSTANCE;
	}

	public boolean isTracking() {
		return tracking;
	}

	public boolean isWptNav() {
		return wptNav;
	}

	public boolean isGeocaching() {
		return geocaching;
	}

	public Waypoint3 getCurrentWpt() {
		return currentWpt;
	}


	/**
	 * Returns null while only the initial route exists. The field itself stays set to that initial
	 * route, so callers use this to learn whether a real route is loaded.
	 */
	public Route getActiveRoute() {
		if (routes.size() > 1) {
			return activeRoute;
		}
		return null;
	}

	public int getLastRouteIndex() {
		return routes.size() - 1;
	}

	@Override
	public int getPriority() {
		// With compareRank, another layer of priority 100 compares as 0, and one of priority 40
		// compares as 60.
		return 100;
	}

	@Override
	public List findMarkers(List markerList, int mapX, int mapY, float zoom) {
		for (Iterator i = wptMarkers.iterator(); i.hasNext();) {
			Waypoint3 m = (Waypoint3) i.next();
			if (m.isHit(mapX, mapY, 1 / zoom)) {
				markerList.add(m);
			}
		}
		for (Iterator i = routes.iterator(); i.hasNext();) {
			Route ruta = (Route) i.next();
			ruta.findMarkers(markerList, mapX, mapY, zoom);
		}
		return markerList;
	}

	@Override
	public int compareTo(Object m) {
		return compareRank((MapLayer2) m);
	}

	public int compareRank(MapLayer2 m) {
		return 100 - m.getPriority();
	}

	@Override
	public void setXYMapa(Location l, int[] xy) {
		
	}


	@Override
	public void onDestroy() {
	}

	@Override
	public void onPause() {
		// State is set to PAUSED before saveState, so the saved bundle is still marked active and
		// restoreState will pick it up.
		drawEnabled = false;
		state = LoggerConstants.State.PAUSED;
		saveState();
	}

	@Override
	public void onResume() {
		drawEnabled = true;
		state = LoggerConstants.State.STARTED;
		// Re-sends every routing field so displays attached during the pause show the current
		// values at once.
		dataSender.send(DataChannel.ROUTING, finenessFinalField, finenessNextField, distFinalField, etaFinalField, eteFinalField, distDestField, bearingField, etaField, eteField, percentField, delayField, vmgField);
	}

	

	/**
	 * A route already in the list is only moved to the end, without a new Path. A new route may
	 * gain a start flag and end marker (only when showTrackFlag is on) and always gains one Path,
	 * so pathList keeps pace with routes. A null route is ignored.
	 */
	public void addRoute(Route route) {
		if (route != null) {
			if (routes.contains(route)) {
				routes.remove(route);
				routes.add(route);
			} else {
				TrackPoint firstMapPoint = route.getFirstPoint();
				if (showTrackFlag && firstMapPoint != null) {
					Waypoint3 m, p = route.getFirstWaypoint();
					// 1E-5 degrees is about one metre of latitude. When the first waypoint sits on
					// the first track point, it is retyped as TRACK instead of adding a separate
					// flag.
					if (p != null && Math.abs(p.latitude - firstMapPoint.lat) < 1E-5 && Math.abs(p.longitude - firstMapPoint.lon) < 1E-5) {
						p.type = WaypointType.TRACK;
					} else {
						m = new Waypoint3(route, 0, 0, firstMapPoint.lon, firstMapPoint.lat, 0, null, 0, route.name, RouteInfo.describe(route));
						m.type = WaypointType.TRACK;
						wptMarkers.add(m);
					}

					TrackPoint lastMapPoint = route.getLastPoint();
					if (lastMapPoint != null) {
						Waypoint3 last_poi = null;
						int size = route.waypoints.size();
						if (size > 0) {
							last_poi = (Waypoint3) route.waypoints.get(size - 1);
							// If the last waypoint sits on the last track point within 1E-5
							// degrees in both axes, it acts as the end and no end marker is added.
							if (Math.abs(last_poi.latitude - lastMapPoint.lat) > 1E-5 || Math.abs(last_poi.longitude - lastMapPoint.lon) > 1E-5) {
								last_poi = null;
							}
						}
						if (last_poi == null) {
							m = new Waypoint3(route, 0, 0, lastMapPoint.lon, lastMapPoint.lat, 0, null, 0, "", null);
							m.type = WaypointType.TRACK;
							routeEndMarkers.add(m);
						}
					}
				}
				pathList.add(new Path());
				routes.add(route);
			}
			// With no navigation running, the new route becomes active and its cumulative
			// distances are rebuilt; it is already last in the list.
			if (!tracking && !wptNav) {
				activeRoute = route;
				updateRouteGeometry(route);
			} else {
				// activeRoute permanece, ruta colocada al final para no
				// interferir con la navegacion
				routes.remove(activeRoute);
				routes.add(activeRoute);
			}
			updateRouteTitle();
			dataSender.send(DataChannel.RUTA_WPT_METADATOS, routeField);
			// Reprojects markers and rebuilds the paths of every route, including the one just
			// added.
			setMapLayer(mapLayer, mapLayerIndex);
			app.initNotifier.post(new RouteEvent());
		}
	}

	/**
	 * Refuses to remove the active route while any navigation mode runs, and returns false. When
	 * the active route is removed, the route now last in the list takes over and its distances are
	 * rebuilt. Only the first start flag and end marker with the route's id are dropped.
	 */
	public boolean removeRoute(Route route) {
		if (route != null) {
			if ((tracking || wptNav || geocaching) && activeRoute == route) {
				return false;
			}
			routes.remove(route);

			if (route == activeRoute) {
				Route newActiveRoute = (Route) routes.get(routes.size() - 1);
				activeRoute = newActiveRoute;
				updateRouteGeometry(newActiveRoute);
			}
			Waypoint3 mk = null;
			for (Iterator iterator = wptMarkers.iterator(); iterator.hasNext();) {
				Waypoint3 candidate = (Waypoint3) iterator.next();
				if (candidate.routeId == route.id) {
					mk = candidate;
					break;
				}
			}
			// If no flag matched, mk is null and the list is left as it was unless it holds a
			// null.
			wptMarkers.remove(mk);
			mk = null;
			for (Iterator iterator = routeEndMarkers.iterator(); iterator.hasNext();) {
				Waypoint3 candidate = (Waypoint3) iterator.next();
				if (candidate.routeId == route.id) {
					mk = candidate;
					break;
				}
			}
			// Only the count is adjusted, by dropping the last Path; the paths themselves are
			// rebuilt by the setMapLayer call below.
			if (pathList.size() > routes.size()) {
				pathList.remove(pathList.size() - 1);
			}
			routeEndMarkers.remove(mk);
			setMapLayer(mapLayer, mapLayerIndex);
			app.initNotifier.post(new RouteEvent());
			return true;
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	public void clearSubRoutes() {
		// Works on a copy because removeRoute changes routes. The loop starts at 1 to keep the
		// base route. An active route under navigation is refused and stays.
		int r = routes.size();
		ArrayList subRoutes = (ArrayList) routes.clone();
		for (int i = 1; i < r; i++) {
			removeRoute((Route) subRoutes.get(i));
		}
	}

	public boolean hasActiveSubRoute() {
		// Compares references: true once any route other than the initial base route is active.
		return activeRoute != routes.get(0);
	}

	public boolean hasMultipleRoutes() {
		return routes.size() > 1;
	}

	@Override
	public void setNivelZoom(float zoom) {
		zoomLevel = zoom;
		// Stroke width is pathWidth divided by zoom, so a pathWidth of 6 at zoom 2 gives 3. The
		// arrow effect is rebuilt because its shape and spacing depend on zoomLevel too.
		linePaint.setStrokeWidth(app.settings.pathWidth / zoom);
		dashPaint.setStrokeWidth(app.settings.pathWidth / zoom);
		if (pathEffectEnabled) {
			updatePathEffect();
		}
	}

	private void updatePathEffect() {
		// Stamps the arrow shape every 10 * scale / zoomLevel along the path, rotated to follow
		// it. In ComposePathEffect the inner corner rounding is applied first and the arrows are
		// stamped on the rounded path.
		arrowDashEffect = new PathDashPathEffect(buildArrowPath(), 10 * scale / zoomLevel, 0, PathDashPathEffect.Style.ROTATE);
		composedArrowEffect = new ComposePathEffect(arrowDashEffect, cornerEffect);
		linePaint.setPathEffect(composedArrowEffect);
		dashPaint.setPathEffect(composedEffect);
	}
	
	public double getDistToRoute() {
		return distToRoute;
	}

	public long getEtaSeconds() {
		return etaSeconds;
	}

	public int getBearingValue() {
		return bearing;
	}

	public void enableDistanceAlarm() {
		// Each alarm toggle also mirrors its state into the shared settings, so other code reading
		// settings sees the same value.
		distanceAlarm = true;
		app.settings.distanceAlarmActive = true;
	}

	public void disableDistanceAlarm() {
		distanceAlarm = false;
		app.settings.distanceAlarmActive = false;
	}

	public void enableWptAlarm() {
		wptAlarm = true;
		app.settings.wptAlarmActive = true;
	}

	public void disableWptAlarm() {
		wptAlarm = false;
		app.settings.wptAlarmActive = false;
	}

	/**
	 * Reverses segment order, point order in every segment and waypoint order in place, then moves the start flag
	 * and end marker to the new ends. For 4 points, last index 3 swaps (0,3) and (1,2). With an
	 * odd count the middle element is swapped with itself.
	 */
	public void reverseRoute() {
		if (activeRoute == null) {
			return;
		}
		// Each segment is reversed by swapping from both ends; segments of 0 or 1 point give a
		// size of 0 or less and are skipped.
		for (TrackSegment s : (ArrayList<TrackSegment>) activeRoute.segments) {
			int size = s.points.size() - 1;
			if (size > 0) {
				for (int i = 0, j = size; i <= size / 2; i++, j--) {
					TrackPoint temp = (TrackPoint) s.points.get(i);
					s.points.set(i, (TrackPoint) s.points.get(j));
					s.points.set(j, temp);
				}
			}
		}
		Collections.reverse((ArrayList<TrackSegment>) activeRoute.segments);
		int size = activeRoute.waypoints.size() - 1;
		if (size > 0) {
			for (int i = 0, j = size; i <= size / 2; i++, j--) {
				Waypoint3 temp = (Waypoint3) activeRoute.waypoints.get(i);
				activeRoute.waypoints.set(i, (Waypoint3) activeRoute.waypoints.get(j));
				activeRoute.waypoints.set(j, temp);
			}
		}
		// The start flag and end marker are looked up before either moves, then placed on the new
		// first and last track points; a route with no points keeps its markers as they were.
		TrackPoint firstPoint = activeRoute.getFirstPoint();
		if (firstPoint != null) {
			Waypoint3 firstWpt = findWptForRoute(activeRoute, true);
			Waypoint3 lastWpt = findWptForRoute(activeRoute, false);
			if (firstWpt != null) {
				firstWpt.latitude = firstPoint.lat;
				firstWpt.longitude = firstPoint.lon;
			}
			TrackPoint lastPoint = activeRoute.getLastPoint();
			if (lastPoint != null && lastWpt != null) {
				lastWpt.latitude = lastPoint.lat;
				lastWpt.longitude = lastPoint.lon;
			}
		}
		// Reprojects and rebuilds the paths, then recomputes cumulative distances so they count
		// toward the new end.
		setMapLayer(mapLayer, mapLayerIndex);
		updateRouteGeometry(activeRoute);
	}

	/**
	 * first = true searches the start flags, false searches the end markers; the match is by
	 * routeId equal to the route's id, and the first match wins.
	 */
	private Waypoint3 findWptForRoute(Route route, boolean first) {
		Iterator iterator = wptMarkers.iterator();
		if (!first) {
			iterator = routeEndMarkers.iterator();
		}
		Waypoint3 result = null;
		for (; iterator.hasNext();) {
			result = (Waypoint3) iterator.next();
			if (result.routeId == route.id) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Finds the sampled track point closest to the fix across all segments, then derives remaining
	 * distance, percent done, delay and ETA, and can raise the off-route and waypoint alarms. It
	 * relies on segmentOffsets and cumulativeDist matching the current segments, and rebuilds them
	 * instead of computing when they are stale.
	 */
	private void updateOnRoute(Location l, double speed, long time, double altitude) {
		double routeDistance = Double.MAX_VALUE;
		boolean searchPartner = true;
		TrackPoint bearingRef = null;
		long now = System.currentTimeMillis();
		int segmentCount = activeRoute.segments.size();
		// Segments added since the last rebuild would index past segmentOffsets, so the geometry
		// is rebuilt and this fix is skipped.
		if (segmentOffsets == null || segmentCount > segmentOffsets.length) {
			updateRouteGeometry(activeRoute);
			return;
		}
		for (int s = 0; s < segmentCount; s++) {
			TrackSegment segment = (TrackSegment) activeRoute.segments.get(s);
			int pointCount = segment.points.size();
			if (pointCount > 0) {
				// En segmentos largos solo se examinan unos 500 puntos
				int step = pointCount > 500 ? pointCount / 500 : 1;
				double lat = l.getLatitude();
				double lon = l.getLongitude();
				long ts = ((TrackPoint) segment.points.get(0)).time;
				for (int i = 0; i < pointCount; i += step) {
					TrackPoint p = (TrackPoint) segment.points.get(i);
					double dist = GeoDistance.distance(lat, lon, p.lat, p.lon);
					if (dist < routeDistance) {
						segmentIndex = s;
						pointIndex = i;
						segmentTime = ts;
						bearingRef = p;
						routeDistance = dist;
					}
					// Posicion del companero: primer punto cuyo tiempo supera el indicado
					if (searchPartner && p.time - ts > time) {
						searchPartner = false;
						gpsWpt.latitude = p.lat;
						gpsWpt.longitude = p.lon;
					}
				}
			}
		}
		if (bearingRef != null) {
			// Flattened index of the closest point: with segment 1 starting at 300 and pointIndex
			// 40, the offset is 340.
			int currentOffset = segmentOffsets[segmentIndex] + pointIndex;
			if (cumulativeDist == null || currentOffset >= cumulativeDist.length) {
				updateRouteGeometry(activeRoute);
				return;
			}
			distToRoute = cumulativeDist[currentOffset] + routeDistance;
			// The percentage comes from the whole length in cumulativeDist[0]: a length of 10,000
			// with 2,500 left gives 75. If the remaining distance exceeds the whole length, 0 is
			// shown.
			if (cumulativeDist[0] < distToRoute) {
				percentDone = 0;
			} else {
				percentDone = (cumulativeDist[0] - distToRoute) * 100 / cumulativeDist[0];
			}
			// Equals time minus the route's own elapsed time at the closest point: a trip of
			// 3,600,000 ms at a point 3,000,000 ms into its segment gives 600 s ahead.
			timeDiffSec = (time - bearingRef.time + segmentTime) / 1000;
			updatePercentText();
			updateDelayText();
			dataSender.send(DataChannel.GPS, percentField, delayField);
			// A configured average speed takes priority over the live speed; with neither,
			// etaSeconds is 0, which the text methods show as the placeholder.
			if (app.settings.useAvgSpeed && app.settings.avgSpeed > 0) {
				etaSeconds = (long) (distToRoute / app.settings.avgSpeed);
			} else {
				if (speed > 0) {
					etaSeconds = (long) (distToRoute / speed);
				} else {
					etaSeconds = 0;
				}
			}
			// Avisador alejamiento de ruta, evitando llamadas excesivas
			if (distanceAlarm && now - lastAlarmTime > 10000 && distRutaThreshold < routeDistance) {
				// Nos preguntamos si estamos fuera de la ruta debido a un
				// exceso de alejamiento, o porque hemos adelantado y la ruta
				// esta orientada en direccion opuesta
				boolean ang = true;
				TrackSegment s = (TrackSegment) activeRoute.segments.get(segmentIndex);
				// If the fix is within 90 degrees of the leg to the previous point, the gap is
				// replaced by the perpendicular distance to that leg, so a position beside a long
				// leg is not counted as far off the track.
				if (pointIndex > 0) {
					TrackPoint previousPoint = (TrackPoint) s.points.get(pointIndex - 1);
					// The difference of the two bearings is folded into 0 to 180: bearings of 350
					// and 10 differ by 340, which becomes 20.
					double routeAng = Math.abs(GeoUtils.bearing(bearingRef.lat, bearingRef.lon, previousPoint.lat, previousPoint.lon) - GeoUtils.bearing(bearingRef.lat, bearingRef.lon, l.getLatitude(), l.getLongitude()));
					if (routeAng > 180) {
						routeAng = 360 - routeAng;
					}
					if (routeAng < 90) {
						double segmentLength = GeoDistance.distance(bearingRef.lat, bearingRef.lon, previousPoint.lat, previousPoint.lon);
						double toGps = GeoDistance.distance(previousPoint.lat, previousPoint.lon, l.getLatitude(), l.getLongitude());
						routeDistance = computeTriangleHeight(segmentLength, toGps, routeDistance);
						ang = false;
					}
				}
				// The leg to the next point is tried only when the previous leg did not apply.
				if (ang && pointIndex < s.points.size() - 1) {
					TrackPoint nextPoint = (TrackPoint) s.points.get(pointIndex + 1);
					double routeAng = Math.abs(GeoUtils.bearing(bearingRef.lat, bearingRef.lon, nextPoint.lat, nextPoint.lon) - GeoUtils.bearing(bearingRef.lat, bearingRef.lon, l.getLatitude(), l.getLongitude()));
					if (routeAng > 180) {
						routeAng = 360 - routeAng;
					}
					if (routeAng < 90) {
						double segmentLength = GeoDistance.distance(bearingRef.lat, bearingRef.lon, nextPoint.lat, nextPoint.lon);
						double toGps = GeoDistance.distance(nextPoint.lat, nextPoint.lon, l.getLatitude(), l.getLongitude());
						routeDistance = computeTriangleHeight(segmentLength, toGps, routeDistance);
					}
				}
				// The alarm fires only between the two thresholds: with the defaults, a gap over
				// 80 and under 240. Beyond the upper limit no alarm is raised, and lastAlarmTime
				// moves only when one fires.
				if (distRutaThreshold < routeDistance && distWptEndThreshold > routeDistance) {
					lastAlarmTime = now;
					Toast.makeText(app, app.getString(R.string.out_ruta), Toast.LENGTH_SHORT).show();
					if (app.settings.ttsEnabled) {
						ttsHelper.speak(app.getString(R.string.tts_lejos_ruta), 1);
					} else {
						AlarmPlayer.playRingtone(PreferenceStore.getString("app_ringtone_far"));
					}
					AlarmPlayer.vibrate();
				}
			}
			// Keeps the partner marker's screen position in step with its new latitude and
			// longitude.
			if (mapLayer != null) {
				int[] xy = new int[2];
				if (gpsWpt != null) {
	        		mapLayer.layers[mapLayerIndex].getProjection().toPixels(gpsWpt.latitude, gpsWpt.longitude, xy);
	        		gpsWpt.screenX = xy[0];
	        		gpsWpt.screenY = xy[1];
				}
			}
		} else {
			distToRoute = 0; // Evitamos que se mantenga el valor fuera de
								// ruta en caso de ser encontrada de nuevo
		}
		// Announces the first waypoint of the active route within distWptThreshold, then ends the
		// update, so at most one waypoint is announced per fix.
		if (wptAlarm && (now - lastAlarmTime > 10000)) {
			for (Iterator i = activeRoute.waypoints.iterator(); i.hasNext();) {
				Waypoint3 w = (Waypoint3) i.next();
				double distance = GeoDistance.distance(l.getLatitude(), l.getLongitude(), w.latitude, w.longitude);
				if (distance < distWptThreshold) {
					// Hemos llegado al WPT, avisamos
					alertWpt(now, w, distance);
					return;
				}
			}
		}
	}

	/**
	 * On arrival at currentWpt it alarms, moves to the next waypoint and measures again to the new
	 * one; at the last waypoint nextWpt leaves it unchanged. Unlike tracking, a zero speed with no
	 * average keeps the previous ETA values.
	 */
	private void updateToWpt(Location l, double speed, long time, double altitude) {
		long now = System.currentTimeMillis();
		double distance = GeoDistance.distance(l.getLatitude(), l.getLongitude(), currentWpt.latitude, currentWpt.longitude);
		if (distance < distWptThreshold) {
			// Hemos llegado al WPT, avisamos
			if (wptAlarm) {
				alertWpt(now, currentWpt, distance);
			}
			nextWpt();
			distance = GeoDistance.distance(l.getLatitude(), l.getLongitude(), currentWpt.latitude, currentWpt.longitude);
		}

		distToRoute = distance;
		if (app.settings.useAvgSpeed && app.settings.avgSpeed > 0) {
			etaSeconds = (long) (distToRoute / app.settings.avgSpeed);
			etaFinalSeconds = (long) ((distToRoute + remainingDist) / app.settings.avgSpeed);
		} else {
			if (speed > 0) {
				etaSeconds = (long) (distToRoute / speed);
				etaFinalSeconds = (long) ((distToRoute + remainingDist) / speed);
			}
		}
		float gpsRouteAng;
		gpsRouteAng = (float) GeoUtils.bearing(l.getLatitude(), l.getLongitude(), currentWpt.latitude, currentWpt.longitude);
		bearing = (int) gpsRouteAng;
		// Speed made good toward the waypoint: l.getSpeed() times the cosine of the angle between
		// course and bearing, so 5 m/s at 60 degrees off gives 2.5.
		bearingSpeed = l.getSpeed() * Math.cos(Math.toRadians(l.getBearing() - gpsRouteAng));
		updateVmgText();
		updateFinenessText();
		updateFinenessNextText();
		dataSender.send(DataChannel.GPS, finenessFinalField, finenessNextField, vmgField);
	}

	/**
	 * Measures straight to currentWpt and never moves on to another waypoint; while inside the
	 * threshold it calls alertWpt on every fix and lets alertWpt space the alarms.
	 */
	private void updateDirect(Location l, double speed, long time, double altitude) {
		long now = System.currentTimeMillis();
		double distance = GeoDistance.distance(l.getLatitude(), l.getLongitude(), currentWpt.latitude, currentWpt.longitude);
		distToRoute = distance;
		if (app.settings.useAvgSpeed && app.settings.avgSpeed > 0) {
			etaSeconds = (long) (distToRoute / app.settings.avgSpeed);
		} else {
			if (speed > 0) {
				etaSeconds = (long) (distToRoute / speed);
			}
		}
		bearing = (int) GeoUtils.bearing(l.getLatitude(), l.getLongitude(), currentWpt.latitude, currentWpt.longitude);
		updateFinenessText();
		updateFinenessNextText();
		if (wptAlarm && (distance < distWptThreshold)) {
			// Hemos llegado al WPT, avisamos
			alertWpt(now, currentWpt, distance);
		}
		dataSender.send(DataChannel.GPS, finenessFinalField, finenessNextField);
	}

	public void updateLocation(Location l, double speed, long time, double altitude) {
		// Tracking wins over waypoint navigation, which wins over geocaching; the last two need
		// currentWpt, and with no mode active the fix is ignored.
		if (tracking) {
			updateOnRoute(l, speed, time, altitude);
		} else if (wptNav && currentWpt != null) {
			updateToWpt(l, speed, time, altitude);
		} else if (geocaching && currentWpt != null) {
			updateDirect(l, speed, time, altitude);
		}
	}

	/**
	 * The third argument carries the distance to the waypoint. A waypoint other than the last one
	 * alarmed resets the count, time and closest distance and alarms at once.
	 */
	private void alertWpt(long now, Waypoint3 w, double routeAng) {
		// Hasta maxWptAlarm avisos por WPT, separados al menos 10s y solo
		// si nos seguimos acercando
		boolean verAlarma = false;
		if (w != lastAlarmWpt || alarmCount < maxWptAlarm) {
			if (w != lastAlarmWpt) {
				lastAlarmWpt = w;
				verAlarma = true;
				alarmCount = 0;
				lastAlarmTime = 0;
				minDistance = Double.MAX_VALUE;
			}
			// && binds tighter than ||. A repeat for the same waypoint needs more than 10 s since
			// the last alarm and a smaller distance than last time, up to maxWptAlarm alarms: with
			// 4, a fifth never fires.
			if (verAlarma || now - lastAlarmTime > 10000 && routeAng < minDistance) {
				lastAlarmTime = now;
				alarmCount++;
				minDistance = routeAng;
				AlarmPlayer.vibrate();
				AlarmPlayer.announceWaypoint(w, routeAng);
			}
		}

	}

	/**
	 * A waypoint with no route, or a standalone one, only triggers a reprojection; any other
	 * waypoint brings its route in through addRoute, which makes it active unless navigation runs.
	 */
	public void selectWpt(Waypoint3 m) {
		currentWpt = m;
		if (m != null) {
			if (m.route == null || m instanceof StandaloneWaypoint) {
				setMapLayer(mapLayer, mapLayerIndex);
			} else {
				addRoute(m.route);
			}
			updateWptLabel();
		}
	}

	/**
	 * Acts only while currentWpt belongs to the active route, and stops at the last waypoint
	 * without wrapping around.
	 */
	public void nextWpt() {
		if (currentWpt == null || currentWpt.route != activeRoute) {
			return;
		}
		int size = activeRoute.waypoints.size();
		if (wptIndex < size - 1) {
			wptIndex++;
			currentWpt = (Waypoint3) activeRoute.waypoints.get(wptIndex);
			updateWptLabel();
			computeRemainingDistance();
			eventBus.post(new WptSelectedEvent(currentWpt));
		}
	}

	public void previousWpt() {
		if (currentWpt == null || currentWpt.route != activeRoute) {
			return;
		}
		if (wptIndex > 0) {
			wptIndex--;
			currentWpt = (Waypoint3) activeRoute.waypoints.get(wptIndex);
			updateWptLabel();
			computeRemainingDistance();
			eventBus.post(new WptSelectedEvent(currentWpt));
		}
	}

	/**
	 * Matches by reference, so a copy equal in content is not found and nothing changes.
	 */
	public void selectWptInRoute(Waypoint3 wpt) {
		if (currentWpt == null || currentWpt.route != activeRoute) {
			return;
		}
		int size = activeRoute.waypoints.size();
		for (int i = 0; i < size; i++) {
			Waypoint3 temp = (Waypoint3) activeRoute.waypoints.get(i);
			if (temp == wpt) {
				wptIndex = i;
				currentWpt = temp;
				updateWptLabel();
				computeRemainingDistance();
				eventBus.post(new WptSelectedEvent(temp));
			}
		}
	}

	/**
	 * Swaps the waypoint with the one before it, then recomputes leg distances and the remaining
	 * sum; the first waypoint and a waypoint not in the list are left alone.
	 */
	public void moveWptUp(Waypoint3 wpt) {
		if (currentWpt == null || currentWpt.route != activeRoute) {
			return;
		}
		int size = activeRoute.waypoints.size();
		for (int i = 0; i < size; i++) {
			Waypoint3 temp = (Waypoint3) activeRoute.waypoints.get(i);
			if (temp == wpt && i > 0) {
				Waypoint3 temp2 = (Waypoint3) activeRoute.waypoints.get(i - 1);
				activeRoute.waypoints.set(i - 1, temp);
				activeRoute.waypoints.set(i, temp2);
				computeWptDistances();
				computeRemainingDistance();
				eventBus.post(new WptSelectedEvent(temp));
				return;
			}
		}
	}

	/**
	 * Mirror of moveWptUp: swaps with the following waypoint, and the last one stays in place.
	 */
	public void moveWptDown(Waypoint3 wpt) {
		if (currentWpt == null || currentWpt.route != activeRoute) {
			return;
		}
		int size = activeRoute.waypoints.size();
		for (int i = 0; i < size; i++) {
			Waypoint3 temp = (Waypoint3) activeRoute.waypoints.get(i);
			if (temp == wpt && i < size - 1) {
				Waypoint3 temp2 = (Waypoint3) activeRoute.waypoints.get(i + 1);
				activeRoute.waypoints.set(i + 1, temp);
				activeRoute.waypoints.set(i, temp2);
				computeWptDistances();
				computeRemainingDistance();
				eventBus.post(new WptSelectedEvent(temp));
				return;
			}
		}
	}

	/**
	 * Returns to the first waypoint. The target altitude for glide is taken from the last
	 * waypoint; with no waypoints, currentWpt is left as it was.
	 */
	public void resetWptIndex() {
		int lastWpt;
		wptIndex = 0;
		if (activeRoute.waypoints.size() > 0) {
			currentWpt = (Waypoint3) activeRoute.waypoints.get(wptIndex);
			lastWpt = activeRoute.waypoints.size() - 1;
			lastWptEta = ((Waypoint3) activeRoute.waypoints.get(lastWpt)).altitude;
			updateWptLabel();
			computeRemainingDistance();
			eventBus.post(new WptSelectedEvent(currentWpt));
		}
	}

	/**
	 * Modes: 0 stops all navigation and clears the values, 1 tracking, 2 waypoint navigation from
	 * the first waypoint, 4 waypoint navigation resuming at currentWpt when set, 3 geocaching
	 * toward currentWpt. Starting modes subscribe the position listener and stopping unsubscribes
	 * it.
	 */
	public void setNavState(int mode) {
		if (mode == 1) {
			if (activeRoute != null) {
				tracking = true;
				app.settings.trackingActive = true;
				// Alarms are switched on from the profile defaults; they are never switched off
				// here, even in mode 0.
				if (alarmWptNav) {
					enableWptAlarm();
				}
				if (alarmRuta) {
					enableDistanceAlarm();
				}
				eventBus.subscribe(EventType.POSITION, eventListener);
			}
		} else if (mode == 0) {
			tracking = false;
			wptNav = false;
			geocaching = false;
			app.settings.trackingActive = false;
			app.settings.wptNavActive = false;
			app.settings.geocachingActive = false;
			distToRoute = 0;
			etaSeconds = 0;
			remainingDist = 0;
			etaFinalSeconds = 0;
			bearing = 0;
			timeDiffSec = 0;
			percentDone = 0;
			bearingSpeed = 0;
			lastAlarmWpt = null;
			updateDistDestText();
			updateEteText();
			updateEtaText();
			updateBearingText();
			updateVmgText();
			updateDelayText();
			updatePercentText();
			updateFinenessText();
			updateFinenessNextText();
			resetWptIndex();
			eventBus.unsubscribe(EventType.POSITION, eventListener);
		} else if (mode == 2 || mode == 4) {
			if (activeRoute != null) {
				wptNav = true;
				app.settings.wptNavActive = true;
				if (currentWpt == null || mode == 2) {
					currentWpt = activeRoute.waypoints.size() > 0 ? (Waypoint3) activeRoute.waypoints.get(0) : null;
					wptIndex = 0;
					eventBus.post(new WptSelectedEvent(currentWpt));
				} else {
					// Resuming keeps wptIndex in step with currentWpt; a waypoint outside the
					// active route leaves the previous index.
					int wi = activeRoute.waypoints.indexOf(currentWpt);
					if (wi > -1) {
						wptIndex = wi;
					}
				}
				eventBus.post(new WptSelectedEvent(currentWpt));
				if (activeRoute.waypoints.size() > 0) {
					lastWptEta = ((Waypoint3) activeRoute.waypoints.get(activeRoute.waypoints.size() - 1)).altitude;
				}
				computeRemainingDistance();
				updateWptLabel();
				if (alarmWptNav) {
					enableWptAlarm();
				}
				eventBus.subscribe(EventType.POSITION, eventListener);
			}
		} else if (mode == 3) {
			if (currentWpt != null) {
				geocaching = true;
				app.settings.geocachingActive = true;
				int wi = activeRoute.waypoints.indexOf(currentWpt);
				if (wi > -1) {
					wptIndex = wi;
				}
				if (alarmWptNav) {
					enableWptAlarm();
				}
				eventBus.subscribe(EventType.POSITION, eventListener);
				eventBus.post(new WptSelectedEvent(currentWpt));
			}
		}
		// Published after every call, including unknown modes, so the registry always holds the
		// current flag sum.
		serviceRegistry.setFlags(ServiceType.RUTATRACKER, getNavFlags());
	}

	/**
	 * Flattens all segments: segments of 3 and 2 points give offsets [0, 3] and 5 entries. Walking
	 * backward from the last point, each entry adds the distance to the following point, so the
	 * last entry is 0 and entry 0 is the total length, including the jumps between segments.
	 */
	private void updateRouteGeometry(Route route) {
		int totalPoints = 0;
		int segIndex = 0;
		segmentOffsets = new int[route.segments.size()];
		if (segmentOffsets.length > 0) {
			segmentOffsets[0] = 0;
		}
		ArrayList pList = new ArrayList();
		for (TrackSegment s : (ArrayList<TrackSegment>) route.segments) {
			totalPoints += s.points.size();
			if (++segIndex < segmentOffsets.length) {
				segmentOffsets[segIndex] = totalPoints;
			}
			pList.addAll(s.points);
		}
		cumulativeDist = new int[totalPoints];
		TrackPoint p1 = route.getLastPoint();
		if (p1 != null) {
			// Distancia acumulada desde cada punto hasta el final de la ruta
			int acumulado = 0;
			for (int i = totalPoints - 1; i >= 0; i--) {
				TrackPoint p0 = (TrackPoint) pList.get(i);
				// The compound assignment narrows to int at each step, so the fraction of every
				// leg is dropped before it is added.
				acumulado += GeoDistance.distance(p0.lat, p0.lon, p1.lat, p1.lon);
				cumulativeDist[i] = acumulado;
				p1 = p0;
			}

		}
		// Leg distances are computed for activeRoute, whatever route was passed in.
		computeWptDistances();
	}

	/**
	 * Stores on each waypoint the distance to the waypoint after it; the last waypoint's value is
	 * not touched.
	 */
	private void computeWptDistances() {
		int size = activeRoute.waypoints.size();
		if (size > 0) {
			Waypoint3 prev = (Waypoint3) activeRoute.waypoints.get(0);
			for (int i = 1; i < size; i++) {
				Waypoint3 next = (Waypoint3) activeRoute.waypoints.get(i);
				prev.distance = (float) GeoDistance.distance(prev.latitude, prev.longitude, next.latitude, next.longitude);
				prev = next;
			}
		}
	}

	/**
	 * Sums the legs after currentWpt: from index 1 with legs of 2,000 and 3,000 the result is
	 * 5,000. Each leg is stored on the later waypoint of the pair, and with fewer than two
	 * waypoints the sum stays 0.
	 */
	public void computeRemainingDistance() {
		remainingDist = 0;
		int size = activeRoute.waypoints.size();
		if (currentWpt != null && size > 1 && wptIndex < size) {
			Waypoint3 prev = currentWpt;
			for (int i = wptIndex + 1; i < size; i++) {
				Waypoint3 next = (Waypoint3) activeRoute.waypoints.get(i);
				double dist = GeoDistance.distance(next.latitude, next.longitude, prev.latitude, prev.longitude);
				next.distance = (float) dist;
				remainingDist += dist;
				prev = next;
			}
		}
	}

	// Altura del triangulo sobre la base, por la formula de Heron
	private static double computeTriangleHeight(double base, double sideA, double sideB) {
		// With a zero-length base there is no leg to measure against, so the distance to the
		// closest point is returned unchanged.
		if (base == 0) {
			return sideB;
		}
		// Sides 3 (base), 5 and 4 give p = 6 and area sqrt(2 * 1 * 6 * 3) = 6, so the height over
		// the base is 12 / 3 = 4.
		double p = (sideA + base + sideB) / 2D;
		double area = Math.sqrt((p - sideB) * ((p - sideA) * p * (p - base)));
		return area * 2D / base;
	}

	/**
	 * Carga una ruta desde archivo local o remoto
	 * 
	 * @param path : obligatorio
	 * @param url : nulo si el archivo es local
	 * @param protocol : formato del archivo (gpx, kml, kmz, loc)
	 * @return la ruta cargada, o null
	 */
	public static Route loadRoute(String path, String url, String protocol, boolean limitQuality) {
		InputStream is = null;
		// Any failure to open the file or URL leaves is null, and the method returns null without
		// reporting the cause.
		if (url == null) {
			try {
				is = new FileInputStream(path);
			} catch (Exception e) {
			}
		} else {
			try {
				is = new BufferedInputStream(new URL(url).openStream(), 1024);
			} catch (Exception e) {
			}
		}
		Route rutaTemp = null;
		if (is != null) {
			// The protocol must be lower case and non-null. kmz is re-read from path, so the
			// opened stream only serves as the success check; loc yields a route with waypoints
			// and no track.
			if (protocol.equals("gpx")) {
				rutaTemp = new GpxParser().parseRoute(path, is, limitQuality);
			} else if (protocol.equals("kml")) {
				rutaTemp = new KmlParser().parseRoute(path, is, limitQuality);
			} else if (protocol.equals("kmz") && path != null) {
				rutaTemp = new KmlParser().parseKmz(path, limitQuality);
			} else if (protocol.equals("loc")) {
				rutaTemp = new Route();
				ArrayList pts = LocParser.parse(path, is, true);
				if (pts != null) {
					for (Iterator i = pts.iterator(); i.hasNext();) {
						MapPoint w = (MapPoint) i.next();
						rutaTemp.waypoints.add(w);
					}
				}
			}
			// The stream is closed after parsing; a failure to close is ignored.
			try {
				is.close();
			} catch (Exception e) {
			}
		}
		// Only a parsed route records its file path and loaded flag; an unknown protocol returns
		// null.
		if (rutaTemp != null) {
			rutaTemp.filePath = path;
			rutaTemp.setLoadedFromFile(true);
		}
		return rutaTemp;
	}

	/**
	 * Carga una ruta desde archivo local o stream externo SOLO los puntos
	 * 
	 * @param path
	 * @param is : si es nulo se abre el archivo path
	 * @param protocol
	 * @return array de puntos
	 */
	public static ArrayList parseRoute(String path, InputStream is, String protocol, boolean limitQuality) {
		// A null stream is replaced by the file at path; if that also fails, null is handed to the
		// parser. Unknown protocols give an empty list.
		if (is == null) {
			try {
				is = new FileInputStream(path);
			} catch (Exception e) {
			}
		}
		if (protocol.equals("gpx")) {
			return new GpxParser().parsePoints(path, is, limitQuality);
		} else if (protocol.equals("kml")) {
			return KmlPointParser.parse(path, is, limitQuality);
		} else if (protocol.equals("loc")) {
			return LocParser.parse(path, is, limitQuality);
		} else {
			return new ArrayList(0);
		}
	}

	@Override
	public void setMapLayer(MapLayerSet ml, int mli) {
		// A layer without a projection is ignored and the previous layer is kept; with no layer
		// ever accepted, nothing happens.
		if (ml != null && ml.layers[mli].getProjection() != null) {
			mapLayer = ml;
			mapLayerIndex = mli;
		}
		if (mapLayer != null && mapLayer.layers[mapLayerIndex].getProjection() != null) {
			// Drawing stops and any running builder is cancelled before a new one starts, so two
			// builders never fill paths at once. drawEnabled stays false here, and setDrawEnabled
			// is the shown way to turn it back on.
			drawEnabled = false;
			if (calcThread != null) {
				calcThread.cancel();
			}
			int[] xy = new int[2];
			MapProjection projection = mapLayer.layers[mapLayerIndex].getProjection();
			if (gpsWpt != null) {
        		projection.toPixels(gpsWpt.latitude, gpsWpt.longitude, xy);
        		gpsWpt.screenX = xy[0];
        		gpsWpt.screenY = xy[1];
			}
			if (currentWpt != null) {
        		projection.toPixels(currentWpt.latitude, currentWpt.longitude, xy);
        		currentWpt.screenX = xy[0];
        		currentWpt.screenY = xy[1];
			}
			// The builder gets a snapshot of routes and a fresh, empty path list, so later changes
			// to routes do not affect this build.
			ArrayList routes = (ArrayList) this.routes.clone();
			ArrayList pathList = new ArrayList(this.pathList.size());
			calcThread = new RoutePathBuilder(this, routes, projection, pathList);
			calcThread.start();
			refreshWptScreenPositions(mapLayer, mapLayerIndex);
		}
	}

	/**
	 * Reprojects the start flags and end markers; route waypoints are not touched here.
	 */
	private void refreshWptScreenPositions(MapLayerSet ml, int mli) {
		if (ml != null) {
			MapProjection projection = ml.layers[mli].getProjection();
			int[] xy = new int[2];
			Iterator iterator = wptMarkers.iterator();
			for (; iterator.hasNext();) {
				Waypoint3 wpt = (Waypoint3) iterator.next();
				projection.toPixels(wpt.latitude, wpt.longitude, xy);
				wpt.screenX = xy[0];
				wpt.screenY = xy[1];
			}
			for (iterator = routeEndMarkers.iterator(); iterator.hasNext();) {
				Waypoint3 wpt = (Waypoint3) iterator.next();
				projection.toPixels(wpt.latitude, wpt.longitude, xy);
				wpt.screenX = xy[0];
				wpt.screenY = xy[1];
			}
		}
	}

	/**
	 * paso selects the pass: 0 shadows, 1 route lines, 2 markers and labels. Marker passes scale
	 * the canvas by 1/zoomLevel and multiply offsets by zoomLevel, so positions land at screenX -
	 * mapx while bitmap sizes shrink with zoom.
	 */
	@Override
	public void draw(Canvas c, int paso, float mapx, float mapy, float scaleRatio, float guiAlpha, float rotation) {
		if (!drawEnabled) {
			return;
		}
		int size;
		Iterator iterator;
		switch (paso) {
		case 0:
			// Draw shadow
			if (app.settings.wptPin) {
				break;
			}
			c.save();
			c.scale(1 / zoomLevel, 1 / zoomLevel);

			for (Iterator i = routes.iterator(); i.hasNext();) {
				Route route = (Route) i.next();
				for (Iterator j = route.waypoints.iterator(); j.hasNext();) {
					Waypoint3 wpt = (Waypoint3) j.next();
					if (wpt.hasShadow) {
						c.save();
						c.translate((wpt.screenX - mapx) * zoomLevel, (wpt.screenY - mapy) * zoomLevel);
						c.rotate(rotation);
						c.drawBitmap(shadowBitmap, -wpt.halfWidth, -wpt.halfHeight, null);
						c.restore();
					}
				}

			}
			c.restore();
			break;
		case 1: // Draw route lines
			size = pathList.size();
			// The dash colour is reset every frame before the darkening below, so route colours do
			// not drift across frames.
			dashPaint.setColor(app.settings.colorTrackOld2);
			for (int i = 0; i < size - 1; i++) {
				Path p = (Path) pathList.get(i);
				
				// Paths are kept in map pixels and shifted by the view origin only while drawn;
				// the offset must be undone afterwards, or the next frame would shift them twice.
				p.offset(-mapx, -mapy);
				boolean dibuja = true;
				try {
					if (quickRejectEnabled ) {
						dibuja = !c.quickReject(p, Canvas.EdgeType.BW);
					}
				} catch (Exception e) {
					quickRejectEnabled = false;
				}
				if (dibuja) {
					c.drawPath(p, dashPaint);
				}
				p.offset(mapx, mapy);
				// Green drops by 0x60 and blue by 0x40, each stopping at 0, so each further route
				// is darker and alpha and red are not touched.
				int color = dashPaint.getColor();
				// For example 0xFF80C0FF becomes 0xFF8060BF, then 0xFF8000 7F after that, once
				// spaced as 0xFF80007F, clamped at 0.
				dashPaint.setColor((color & 0xffff0000) | (Math.max(((color >> 8) & 0xff) - 0x60, 0) << 8) | Math.max((color & 0xff) - 0x40, 0));
			}
			// The last path is the active route's and uses linePaint with its arrow effect instead
			// of dashes.
			Path p = (Path) pathList.get(size - 1);
			p.offset(-mapx, -mapy);
			c.drawPath(p, linePaint);
			p.offset(mapx, mapy);
			break;
		case 2: // Draw route markers
			c.save();
			c.scale(1 / zoomLevel, 1 / zoomLevel);

			for (Iterator i = routes.iterator(); i.hasNext();) {
				Route route = (Route) i.next();
				for (Iterator j = route.waypoints.iterator(); j.hasNext();) {
					Waypoint3 wpt = (Waypoint3) j.next();
					c.save();
					c.translate((wpt.screenX - mapx) * zoomLevel, (wpt.screenY - mapy) * zoomLevel);
					c.rotate(rotation);
					// Draw waypoint POI marker
					if (app.settings.wptPin) {
						c.drawBitmap(puntoBitmap, -halfPuntoWidth, -halfPuntoWidth, null);
						// Draw POI label
						if (app.settings.wptName && wpt.name != null) {
							c.drawText(wpt.name, halfPuntoWidth, 0, textPaint);
						}
					} else {
						// Waypoint bitmaps are loaded on first draw and kept on the waypoint.
						if (wpt.bitmap == null) {
							wpt.loadBitmap(true);
						}
						// Draw POI marker
						c.drawBitmap(wpt.bitmap, -wpt.halfWidth, -wpt.halfHeight, null);
						// Draw POI label
						if (app.settings.wptName && wpt.name != null) {
							c.drawText(wpt.name, wpt.halfWidth, 0, textPaint);
						}
					}
					c.restore();
				}
			}
			for (iterator = routeEndMarkers.iterator(); iterator.hasNext();) {
				Waypoint3 wpt = (Waypoint3) iterator.next();
				c.save();
				c.translate((wpt.screenX - mapx) * zoomLevel, (wpt.screenY - mapy) * zoomLevel);
				c.rotate(rotation);
				c.drawBitmap(finalBitmap, -halfPuntoWidth, -halfPuntoWidth, null);
				c.restore();
			}
			for (Iterator i = wptMarkers.iterator(); i.hasNext();) {
				Waypoint3 wpt = (Waypoint3) i.next();
				c.save();
				c.translate((wpt.screenX - mapx) * zoomLevel, (wpt.screenY - mapy) * zoomLevel);
				c.rotate(rotation);
				// The flag is anchored at its bottom centre on the position, and its label sits
				// labelHeight below.
				c.drawBitmap(flagBitmap, -flagBitmap.getWidth() / 2f, -flagBitmap.getHeight(), null);
				if (app.settings.wptName && wpt.name != null) {
					// Draw label
					c.drawText(wpt.name, 0, labelHeight, textPaint);
				}
				c.restore();
			}
			// Draw partner position
			if (showPartner && tracking && gpsWpt != null) {
				// Draw WPT marker
				c.save();
				c.translate((gpsWpt.screenX - mapx) * zoomLevel, (gpsWpt.screenY - mapy) * zoomLevel);
				c.rotate(rotation);
				c.drawBitmap(gpsWpt.bitmap, -gpsWpt.halfWidth, -gpsWpt.halfHeight, null);
				c.restore();
			}

			c.restore();
			break;
		default:
			break;
		}
	}

	/**
	 * Shows at most 12 characters of the waypoint name, and only in waypoint navigation; the field
	 * is pushed at once on the metadata channel.
	 */
	private void updateWptLabel() {
		String s;
		if (wptNav && currentWpt != null) {
			if (currentWpt.name != null) {
				s = currentWpt.name.length() > 12 ? currentWpt.name.substring(0, 12) : currentWpt.name;
			} else {
				s = noValue; 
			}
		} else {
			s = noValue;
		}
		wptField.value = s;
		dataSender.send(DataChannel.RUTA_WPT_METADATOS, wptField);
	}

	private void updatePercentText() {
		String s;
		if (tracking) {
			// Truncated to a whole percent: 74.9 shows as 74.
			s = String.valueOf((int) percentDone);
		} else {
			s = noValue;
		}
		percentField.value = s;
	}

	/**
	 * Splits the absolute delay into h:m and :s, with the sign in front: -3,725 s gives "-01:02"
	 * and ":05".
	 */
	private void updateDelayText() {
		String h;
		String d;
		if (tracking) {
			long temp = Math.abs(timeDiffSec);
			long hour = temp / 3600;
			long mins = (temp - 3600 * hour) / 60;
			h = (timeDiffSec < 0 ? "-" : "") + decimal2Format.format(hour) + ":" + decimal2Format.format(mins);
			d = ":" + decimal2Format.format(temp - hour * 3600 - 60 * mins);
		} else {
			h = noValue;
			d = zeroDecimals;
		}
		delayField.value = h;
		delayField.decimals = d;
	}

	private void updateVmgText() {
		double vmg = 0;
		String v, d;
		if (wptNav) {
			vmg = app.settings.speedConverter.convert(bearingSpeed);
			// (int) of -0.4 is 0 and would drop the sign, so the minus is added by hand: -0.4
			// gives "-0" and ".40". For min/km the fraction is shown in sixtieths, so 5.5 gives
			// "5" and ":30".
			v = (vmg < 0 && (int) vmg == 0 ? "-" : "") + (int) vmg;
			if (app.settings.speedUnitLabel.equals(" min/km")) {
				d = ":" + decimal2Format.format(Math.abs((int) ((vmg - (int) vmg) * 60)));
			} else {
				d = "." + decimal2Format.format(Math.abs((int) ((vmg - (int) vmg) * 100)));
			}
		} else {
			v = noValue;
			d = zeroDecimals;
		}
		vmgField.value = v;
		vmgField.decimals = d;
	}

	/**
	 * 3,725 s shows as "01:02" with ":05"; zero or negative times show the placeholder.
	 */
	private void updateEteText() {
		String h;
		String d;
		if ((wptNav || geocaching || tracking) && etaSeconds > 0) {
			long hour = etaSeconds / 3600;
			long mins = (etaSeconds - hour * 3600) / 60;
			long secs = etaSeconds - 3600 * hour - 60 * mins;
			h = decimal2Format.format(hour) + ":" + decimal2Format.format(mins);
			d = ":" + decimal2Format.format(secs);
		} else {
			h = noValue;
			d = zeroDecimals;
		}
		eteField.value = h;
		eteField.decimals = d;
	}

	private void updateEtaText() {
		String h;
		String d;
		if ((wptNav || geocaching || tracking) && etaSeconds > 0) {
			// Formats the arrival clock time with timeFormat. A later day adds a prefix such as
			// "1+". The first five characters "HH:mm" are the value and the rest, ":ss", the
			// decimals, which relies on the fixed pattern set in loadPreferences.
			long time = System.currentTimeMillis() + (etaSeconds * 1000);
			String tmp = timeFormat.format(new Date(time));
			int days = 0;
			try {
				// Calculamos la diferencia de dias
				days = DayPeriod.between(new DateStamp(), new DateStamp(time)).getDays();
			} catch (Exception e) {
			}
			h = (days > 0 ? String.valueOf(days) + "+" : "") + tmp.substring(0, 5);
			d = tmp.substring(5);
		} else {
			h = noValue;
			d = zeroDecimals;
		}
		etaField.value = h;
		etaField.decimals = d;
	}

	/**
	 * Same split as the ETE text, over the time to the last waypoint, shown only in waypoint
	 * navigation.
	 */
	private void updateEteFinalText() {
		String h;
		String d;
		if (wptNav && etaFinalSeconds > 0) {
			long hour = etaFinalSeconds / 3600;
			long mins = (etaFinalSeconds - hour * 3600) / 60;
			long secs = etaFinalSeconds - 3600 * hour - 60 * mins;
			h = decimal2Format.format(hour) + ":" + decimal2Format.format(mins);
			d = ":" + decimal2Format.format(secs);
		} else {
			h = noValue;
			d = zeroDecimals;
		}
		eteFinalField.value = h;
		eteFinalField.decimals = d;
	}

	/**
	 * Same format as the ETA text, applied to the arrival at the last waypoint.
	 */
	private void updateEtaFinalText() {
		String h, d;
		if (wptNav && etaFinalSeconds > 0) {
			long time = System.currentTimeMillis() + (etaFinalSeconds * 1000);
			String tmp = timeFormat.format(new Date(time));
			int days = 0;
			try {
				// Calculamos la diferencia de dias
				days = DayPeriod.between(new DateStamp(), new DateStamp(time)).getDays();
			} catch (Exception e) {
			}
			h = (days > 0 ? String.valueOf(days) + "+" : "") + tmp.substring(0, 5);
			d = tmp.substring(5);
		} else {
			h = noValue;
			d = zeroDecimals;
		}
		etaFinalField.value = h;
		etaFinalField.decimals = d;
	}

	/**
	 * Names under 23 characters are kept; longer ones become the first 18 plus "..", so 30
	 * characters shrink to 20. With no route name the current waypoint's name is used.
	 */
	private void updateRouteTitle() {
		String s = "";
		if (activeRoute != null && activeRoute.name != null) {
			if (activeRoute.name.length() < 23) {
				s = activeRoute.name;
			} else {
				s = activeRoute.name.substring(0, 18) + "..";
			}
		} else {
			if (currentWpt != null && currentWpt.name != null) {
				if (currentWpt.name.length() < 23) {
					s = currentWpt.name;
				} else {
					s = currentWpt.name.substring(0, 18) + "..";
				}
			}
		}
		routeField.value = s;
	}

	/**
	 * The distance is converted with distanceFactor and both decimals are truncated: 1,234.567
	 * gives "1234" and ".56".
	 */
	private void updateDistDestText() {
		String whole, part;
		if (wptNav || geocaching || tracking) {
			double displayDistance = distToRoute;
			displayDistance *= app.settings.distanceFactor;
			whole = String.valueOf((int) displayDistance);
			part = "." + decimal2Format.format((int) ((displayDistance - (int) displayDistance) * 100));
		} else {
			whole = noValue;
			part = zeroDecimals;
		}
		distDestField.value = whole;
		distDestField.decimals = part;
	}

	/**
	 * Total still to go: the distance to the current waypoint plus the remaining legs.
	 */
	private void updateDistFinalText() {
		String whole, part;
		if (wptNav) {
			double displayDistance = remainingDist + distToRoute;
			displayDistance *= app.settings.distanceFactor;
			whole = String.valueOf((int) displayDistance);
			part = "." + decimal2Format.format((int) ((displayDistance - (int) displayDistance) * 100));
		} else {
			whole = noValue;
			part = zeroDecimals;
		}
		distFinalField.value = whole;
		distFinalField.decimals = part;
	}

	private void updateBearingText() {
		String s;
		if (wptNav || geocaching) {
			int ang;
			// Brings negative bearings into 0 to 359 and pads to three digits: -30 gives "330" and
			// 5 gives "005".
			ang = (bearing + 360) % 360;
			s = decimal3Format.format(ang);

		} else {
			s = noValue;
		}
		bearingField.value = s;
	}

	/**
	 * Glide ratio to the last waypoint: glideFactor times the distance left, divided by the height
	 * above the target. With a factor of 1, 5,000 left and 500 above, it is 10. No height
	 * difference shows the infinity sign.
	 */
	private void updateFinenessText() {
		String whole, part;
		if ((wptNav || geocaching) && currentWpt != null) {
			double currentEta = trackLogger.accumulatedAltitude;
			double targetEta = lastWptEta;
			double tempEta = currentEta - targetEta;
			if (Math.abs(tempEta) > 0) {
				double roum;
				roum = app.settings.glideFactor * (remainingDist + distToRoute) / (tempEta);
				whole = String.valueOf((int) roum);
				part = "." + decimal2Format.format((int) ((roum - (int) roum) * 100));

			} else {
				whole = "\u221E";
				part = zeroDecimals;
			}
		} else {
			whole = noValue;
			part = zeroDecimals;
		}
		finenessFinalField.value = whole;
		finenessFinalField.decimals = part;
	}

	/**
	 * As the final ratio, but over the distance to currentWpt and its altitude.
	 */
	private void updateFinenessNextText() {
		String whole, part;
		if ((wptNav || geocaching) && currentWpt != null) {
			double currentEta = trackLogger.accumulatedAltitude;
			double targetEta = currentWpt.altitude;
			double tempEta = currentEta - targetEta;
			if (Math.abs(tempEta) > 0) {
				double roum;
				roum = app.settings.glideFactor * distToRoute / (tempEta);
				whole = String.valueOf((int) roum);
				part = "." + decimal2Format.format((int) ((roum - (int) roum) * 100));

			} else {
				whole = "\u221E";
				part = zeroDecimals;
			}
		} else {
			whole = noValue;
			part = zeroDecimals;
		}
		finenessNextField.value = whole;
		finenessNextField.decimals = part;
	}

	/**
	 * Bit sum: tracking 1, waypoint navigation 2, geocaching 4, waypoint alarm 8, distance alarm
	 * 16; tracking with the distance alarm gives 17.
	 */
	public int getNavFlags() {
		int flags = 0;
		if (tracking) {
			flags = 1;
		}
		if (wptNav) {
			flags += 2;
		}
		if (geocaching) {
			flags += 4;
		}
		if (distanceAlarm) {
			flags += 16;
		}
		if (wptAlarm) {
			flags += 8;
		}
		return flags;
	}

	@Override
	public void announceTts() {
		if (ttsHelper != null) {
			if (tracking || wptNav || geocaching) {
				String msg = app.getString(R.string.tts_dist_target);
				String parametros = distDestField.value + distDestField.decimals;
				msg = String.format(msg, parametros);
				msg += app.settings.distanceUnitLabel; // Unit system
				ttsHelper.speak(msg, 1);
				long hour = etaSeconds / 3600;
				long mins = (etaSeconds - hour * 3600) / 60;
				long secs = etaSeconds - 3600 * hour - 60 * mins;
				parametros = String.format(app.getString(R.string.tts_tiempo_t), String.valueOf(hour), String.valueOf(mins), String.valueOf(secs));
				msg = String.format(app.getString(R.string.tts_eta), parametros);
				ttsHelper.speak(msg, 1);
			}
		}
	}

	@Override
	public void loadPreferences() {
		linePaint.setColor(app.settings.colorTrackOld);
		
		linePaint.setStrokeWidth(app.settings.pathWidth / zoomLevel);
		dashPaint.setColor(app.settings.colorTrackOld2);
		dashPaint.setStrokeWidth(app.settings.pathWidth / zoomLevel);	
		textPaint.setColor(app.settings.colorLetter);
		textPaint.setTextSize(app.settings.wptTextSize);
		Rect textBounds = new Rect();
		// "yY" covers a capital letter and a descender, so labelHeight fits a full line of text.
		textPaint.getTextBounds("yY", 0, 2, textBounds);
		labelHeight = textBounds.height();
		// TTS on registers for announcements; TTS off unregisters and drops the helper, and
		// announceTts then does nothing.
		if (app.settings.ttsEnabled) {
			ttsHelper = SpeechManager.getInstance();
			ttsHelper.addListener(this);
		} else if (ttsHelper != null) {
			ttsHelper.removeListener(this);
			ttsHelper = null;
		}
		SharedPreferences prefs = PreferenceStore.getPreferences(app.settings.currentProfile);
		showPartner = prefs.getBoolean("show_partner", true);
		// Stored values must be decimal integer strings. With the defaults, the end threshold is
		// 160 + 80 = 240.
		distWptThreshold = Integer.parseInt(prefs.getString("gps_dist_wpt", "80"));
		distRutaThreshold = Integer.parseInt(prefs.getString("gps_dist_ruta", "80"));
		distWptEndThreshold = Integer.parseInt(prefs.getString("gps_dist_wpt_end", "160")) + distRutaThreshold;
		boolean hora = prefs.getBoolean("units_hora", false);
		boolean h24 = prefs.getBoolean("units_hora_24", false);
		int utc = Integer.parseInt(prefs.getString("units_utc", "0"));
		if (h24) {
			timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
		} else {
			timeFormat = new SimpleDateFormat("hh:mm:ss", Locale.getDefault());
		}
		if (hora) {
			// The UTC offset in hours becomes milliseconds (2 gives 7,200,000), and the first zone
			// ID with that offset is used, or the default zone if none has it.
			String[] ids = TimeZone.getAvailableIDs(utc * 60 * 60 * 1000);
			if (ids != null && ids.length > 0) {
				timeFormat.setTimeZone(TimeZone.getTimeZone(ids[0]));
			} else {
				timeFormat.setTimeZone(TimeZone.getDefault());
			}
		} else {
			timeFormat.setTimeZone(TimeZone.getDefault());
		}
		alarmWptNav = prefs.getBoolean("alarm_wptnav", true);
		alarmRuta = prefs.getBoolean("alarm_ruta", true);
		// Caps repeat alarms for one waypoint, as checked in alertWpt.
		maxWptAlarm = Integer.parseInt(prefs.getString("max_wptAlarm", "4"));
		showTrackFlag = prefs.getBoolean("track_bandera", true);
		pathEffectEnabled = prefs.getBoolean("path_effect", true);
		if (pathEffectEnabled) {
			updatePathEffect();
		} else {
			linePaint.setPathEffect(null);
			dashPaint.setPathEffect(null);
		}
		// Unit labels come from settings, so a change of unit system takes effect on the next
		// loadPreferences.
		bearingField.unit = "°";
		finenessFinalField.unit = app.settings.glideUnitLabel;
		finenessNextField.unit = app.settings.glideUnitLabel;
		percentField.unit = " %";
		delayField.unit = " h:m";
		vmgField.unit = app.settings.speedUnitLabel;
		eteField.unit = " h:m";
		etaField.unit = " t";
		eteFinalField.unit = " h:m";
		etaFinalField.unit = " t";
		distDestField.unit = app.settings.distanceUnitLabel;
		distFinalField.unit = app.settings.distanceUnitLabel;
	}

	@Override
	public void start(Object... mapContext) {
		// Base start first so state is updated before saving; the saved bundle then records an
		// active tracker.
		super.start(mapContext);
		drawEnabled = true;
		saveState();
	}

	@Override
	public void stop() {
		// Base stop first, so the saved state reflects the stopped logger.
		super.stop();
		drawEnabled = false;
		saveState();

	}

	@Override
	public synchronized void restoreState(boolean restore) {
		Route rutaRestore = null;
		if (restore) {
			// borramos estado
			stateStore.remove("ESTADO_RutaTracker");
		} else {
			Bundle paramsRetoman = stateStore.load("ESTADO_RutaTracker");
			if (paramsRetoman != null) {
				if (paramsRetoman.getBoolean("activo", false)) {
					long rutaId = paramsRetoman.getLong("ruta", -1L);
					if (rutaId > -1L) {
						// By ID
						rutaRestore = Route.load(rutaId, true, true, true);
					} else {
						// By filename
						String file = paramsRetoman.getString("rutaFile");
						if (file != null) {
							rutaRestore = loadRoute(file, null, file.substring(file.length() - 3, file.length()).toLowerCase(), true);
						}
					}
					String pois = paramsRetoman.getString("poi_added");
					if (pois != null && pois.length() > 0) {
						// Ids are separated by "|"; parts that do not parse as long are skipped,
						// and a route is created to hold the points if none was restored.
						String[] poisId = pois.split("\\|");
						long[] poisId2;
						ArrayList temp = new ArrayList();
						for (String s : poisId) {
							try {
								temp.add(Long.parseLong(s));
							} catch (Exception e) {
							}
						}
						poisId2 = new long[temp.size()];
						for (int i = 0; i < poisId2.length; i++) {
							poisId2[i] = (Long) temp.get(i);
						}

						if (rutaRestore == null) {
							rutaRestore = new Route().initialize();
						}
						POIDataSource ds = POIDataSource.getInstance();
						ds.addPoisToRoute(rutaRestore.waypoints, poisId2);
					}
					if (rutaRestore != null) {
						final boolean tracking = paramsRetoman.getBoolean("tracking", false);
						final boolean wptnav = paramsRetoman.getBoolean("wptNav", false);
						final int wptNav = paramsRetoman.getInt("currWptNav", -1);
						final boolean avisadorDesvio = paramsRetoman.getBoolean("avisadorAlejamiento", false);
						final boolean avisadorWP = paramsRetoman.getBoolean("avisadorWpt", false);
						final boolean geocaching = paramsRetoman.getBoolean("geocaching", false);
						final Route ruta = rutaRestore;
						app.runTask(new RestoreRouteTask(this, ruta, tracking, wptnav, geocaching, wptNav, avisadorDesvio, avisadorWP));
					} else {
						// With no route to restore, the tracker is started and paused, which saves
						// a bundle with no route data.
						start(new Object[0]);
						onPause();
					}
				}
			}
		}

	}

	@Override
	public synchronized void saveState() {
		// Only a started, paused or stopped tracker keeps data; when only the base route is
		// active, the key is removed and a bundle holding just "activo" is then saved in its
		// place.
		if (state != LoggerConstants.State.CREATED /* STARTED, PAUSED, STOPPED */) {
			Bundle paramsRetoman = new Bundle();
			paramsRetoman.putBoolean("activo", state != LoggerConstants.State.CREATED);
			if (hasActiveSubRoute()) {
				if (activeRoute.id > -1L) {
					paramsRetoman.putLong("ruta", activeRoute.id);
				} else {
					if (activeRoute.filePath != null) {
						paramsRetoman.putString("rutaFile", activeRoute.filePath);
					}
				}
				StringBuilder poiAdded = new StringBuilder();
				for (Iterator i = activeRoute.waypoints.iterator(); i.hasNext();) {
					Waypoint3 wpt = (Waypoint3) i.next();
					// Keeps points with a database id that came from outside the route, by routeId
					// differing or being -1, joined as "12|40|7" after the trailing separator is
					// removed.
					if (wpt.dbId > -1 && (wpt.routeId != activeRoute.id || wpt.routeId == -1)) {
						poiAdded.append(wpt.dbId).append("|");
					}
				}
				if (poiAdded.length() > 0) {
					poiAdded.deleteCharAt(poiAdded.length() - 1);
					paramsRetoman.putString("poi_added", poiAdded.toString());
				}
				paramsRetoman.putBoolean("tracking", tracking);
				paramsRetoman.putBoolean("wptNav", wptNav);
				paramsRetoman.putInt("currWptNav", wptIndex);
				paramsRetoman.putBoolean("geocaching", geocaching);
				paramsRetoman.putBoolean("avisadorAlejamiento", distanceAlarm);
				paramsRetoman.putBoolean("avisadorWpt", wptAlarm);
			} else {
				// borramos estado
				stateStore.remove("ESTADO_RutaTracker");
			}
			stateStore.save(paramsRetoman, "ESTADO_RutaTracker");
		} else {
			// borramos estado
			stateStore.remove("ESTADO_RutaTracker");
		}
	}

	/**
	 * A six-point arrowhead 9 * scale / zoomLevel long and 2 * pathWidth * scale / zoomLevel high,
	 * stamped every 10 * scale / zoomLevel. With scale 2, zoom 1 and pathWidth 3 it is 18 by 12
	 * pixels every 20.
	 */
	private Path buildArrowPath() {
		Path p = new Path();
		p.moveTo(3 * scale / zoomLevel, 0);
		p.lineTo(0, -scale * Aplicacion.instance.settings.pathWidth / zoomLevel);
		p.lineTo(6 * scale / zoomLevel, -scale * Aplicacion.instance.settings.pathWidth / zoomLevel);
		p.lineTo(9 * scale / zoomLevel, 0);
		p.lineTo(6 * scale / zoomLevel, scale * Aplicacion.instance.settings.pathWidth / zoomLevel);
		p.lineTo(0, scale * Aplicacion.instance.settings.pathWidth / zoomLevel);
		return p;
	}

	public int getSegmentIndex() {
		return segmentIndex;
	}

	public int getPointIndex() {
		return pointIndex;
	}

	/**
	 * Searches the route whose id matches routeId first, then falls back to the active route,
	 * matching waypoints by database id; the first match wins.
	 */
	public Waypoint3 findWptById(long id, long routeId) {
		for (Iterator i = routes.iterator(); i.hasNext();) {
			Route route = (Route) i.next();
			if (route.id != routeId) {
				continue;
			}
			for (Iterator j = route.waypoints.iterator(); j.hasNext();) {
				Waypoint3 wpt = (Waypoint3) j.next();
				if (wpt.dbId == id) {
					return wpt;
				}
			}
		}
		for (Iterator j = activeRoute.waypoints.iterator(); j.hasNext();) {
			Waypoint3 wpt = (Waypoint3) j.next();
			if (wpt.dbId == id) {
				return wpt;
			}
		}
		return null;
	}

	@Override
	public LoggerConstants.Kind getKind() {
		return LoggerConstants.Kind.RUTATRACKER;
	}
}
