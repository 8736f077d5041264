/*
 * Follows a route waypoint by waypoint and feeds navigation figures to the dashboard and to
 * RouteTracker. start creates a handler thread, and each change of the current waypoint and each
 * location fix is processed on it. Fixes arrive through locationListener at most once per 3
 * seconds. processPosition measures distance, bearing, time and deviation from the current leg,
 * switches waypoints when one comes within alarmDistance, and may raise a voice alarm. Results
 * reach the UI through runOnUiThread, where started is checked again; methods that post to handler
 * need start to have run, and after stop the tracker cannot start again.
 */
package unnamed;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.obdera.oruxmaps.Aplicacion;

import java.util.ArrayList;
import java.util.Locale;

public class NavigationTracker implements NavigationCallbacks {

    /**
     * Dashboard cells filled on the navigation thread in updateDisplay and handed to prefsHelper
     * on the UI thread by pushDisplay.
     */
    public final DashboardModel.DashboardCell etaField = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.ETE_NEXTPOI);
    public final DashboardModel.DashboardCell distanceField = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.DISTANCIA_NEXTPOI);
    public final DashboardModel.DashboardCell bearingField = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.RUMBO_NEXTPOINORTEVERDADERO);
    /**
     * currentIndex is the position of currentWaypoint in route's waypoint list, and the methods
     * that change one also update the other; lastAlarmWaypoint is the waypoint of the latest
     * alarm.
     */
    public Waypoint3 currentWaypoint, lastAlarmWaypoint;
    /**
     * remainingDistance is the sum of waypoint scale values from currentIndex onward; bestDistance
     * is the distance a repeat alarm for the same waypoint must beat.
     */
    public double remainingDistance, bestDistance = Double.MAX_VALUE;
    public int currentIndex, alarmCount;
    public Handler handler;
    public boolean started, disposed, voiceEnabled;
    public Track route;
    public HandlerThread thread;
    public long lastAlarmTime;
    /**
     * Read from the profile preferences: maxAlarms caps repeat alarms per waypoint, and
     * alarmDistance is the radius that counts as reaching a waypoint.
     */
    public int maxAlarms, alarmDistance;
    public final LocationListener2 locationListener = new LocationListener2() {
        // Time of the last forwarded event. Events within 3 seconds of it are dropped, so of fixes
        // arriving 2 and 3.5 seconds after a forwarded one, only the second is passed on.
        private long lastDispatchTime;

        @Override
        public void onEvent(LocationEvent e) {
            long now = System.currentTimeMillis();
            // locations are forwarded to the navigation thread at most every 3 seconds
            if (NavigationTracker.isStarted(NavigationTracker.this) && now - lastDispatchTime > 3000) {
                lastDispatchTime = now;
                // The message goes to the handler built in start, whose handleMessage calls
                // onLocation on the navigation thread.
                Message msg = NavigationTracker.getHandler(NavigationTracker.this).obtainMessage();
                msg.obj = e;
                msg.sendToTarget();
            }
        }
    };

    /**
     * Reads the alarm settings and cell units at construction; no thread exists until start.
     */
    public NavigationTracker() {
        onPreferencesChanged();
    }

    /**
     * Runs the reorder on the navigation thread so it cannot interleave with location processing;
     * handler is null until start has run.
     */
    public void onWaypointMove(int from, int to) {
        handler.post(() -> onWaypointMoved(from, to));
    }

    /** A single waypoint has no route to leave: the distance alarm has nothing to watch. */
    @Override
    public void enableDistanceAlarm() {
    }

    @Override
    public void disableDistanceAlarm() {
    }

    public void onCreate() {

    }

    /**
     * Only waypoints of the route being followed are accepted; the switch itself runs on the
     * navigation thread.
     */
    public void postWaypoint(Waypoint3 wpt) {
        if (wpt.track != route)
            throw new RuntimeException("wrong wpt!!");
        handler.post(() -> selectWaypoint(wpt));
    }

    @Override
    public void enableWptAlarm() {
        voiceEnabled = true;
    }

    @Override
    public void disableWptAlarm() {
        voiceEnabled = false;
    }

    @Override
    public void onPreferencesChanged() {
        SharedPreferences prefs = PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile);
        // Both limits are stored as strings, with defaults of 80 and 4; a non-numeric stored value
        // makes parseInt throw NumberFormatException.
        alarmDistance = Integer.parseInt(prefs.getString("gps_dist_wpt", "80"));
        maxAlarms = Integer.parseInt(prefs.getString("max_wptAlarm", "4"));
        bearingField.unit = Aplicacion.instance.settings.unitsBearing;
        etaField.unit = "m:s";
        distanceField.unit = Aplicacion.instance.settings.longDistanceUnits;
    }

    /**
     * A stopped tracker refuses to start again, and the start waypoint must belong to route.
     */
    public void start(Track route, Waypoint3 startWaypoint) {
        if (disposed)
            throw new RuntimeException("disposed!!");
        if (startWaypoint.track != route)
            throw new RuntimeException("wrong wpt!!");
        // The fields are set before the thread starts, so the posted startAt sees route and
        // currentWaypoint.
        started = true;
        this.route = route;
        currentWaypoint = startWaypoint;
        thread = new HandlerThread("nav_th");
        thread.start();
        // Location messages from locationListener are handled here, in arrival order together with
        // the posted runnables.
        handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                NavigationTracker.dispatchLocation(NavigationTracker.this, (LocationEvent) msg.obj);
                // Clearing obj drops the reference to the event before the message is recycled.
                msg.obj = null;
            }
        };
        handler.post(() -> startAt(startWaypoint, route));
        // The listener is registered last, so handler already exists when the first location event
        // is forwarded.
        Aplicacion.instance.initNotifier.register(LocationEvent.TYPE, locationListener);
    }

    public void scheduleNext() {
        handler.post(this::nextWaypoint);
    }

    public void scheduleBack() {
        handler.post(this::previousWaypoint);
    }

    @Override
    public void onWaypointsChanged() {
        // Ignored before start; afterwards distances and the remaining total are rebuilt on the
        // navigation thread.
        if (started) handler.post(this::restart);
    }

    @Override
    public void stop() {
        started = false;
        disposed = true;
        if (thread != null) {
            // Quitting the looper discards messages not yet handled, so queued fixes and waypoint
            // changes are dropped; disposed blocks any later start.
            Looper l = thread.getLooper();
            if (l != null) l.quit();
        }
        Aplicacion.instance.initNotifier.unregister(LocationEvent.TYPE, locationListener);
    }

    public void onDestroy() {

    }

    /**
     * Advances by one waypoint unless the current one is the last, in which case nothing changes.
     * It is called from posted runnables and from processPosition, both on the navigation thread,
     * while the notifications hop to the UI thread.
     */
    public final void nextWaypoint() {
        ArrayList<Waypoint3> wpts = route.getWaypoints();
        int sz = wpts.size();
        if (currentIndex < sz - 1) {
            currentIndex++;
            currentWaypoint = wpts.get(currentIndex);
            recomputeRemaining();
            Aplicacion.instance.runOnUiThread(() -> Aplicacion.instance.initNotifier.post(new FnVisitorAdapter(currentWaypoint)));
            Aplicacion.instance.runOnUiThread(this::notifyRouteUpdated);
        }
    }

    private void previousWaypoint() {
        ArrayList<Waypoint3> wpts = route.getWaypoints();
        int sz = wpts.size();
        // Steps back one waypoint unless already at the first.
        if (currentIndex > 0 && currentIndex <= sz) {
            currentIndex--;
            currentWaypoint = wpts.get(currentIndex);
            recomputeRemaining();
            Aplicacion.instance.runOnUiThread(() -> Aplicacion.instance.initNotifier.post(new FnVisitorAdapter(currentWaypoint)));
            Aplicacion.instance.runOnUiThread(this::notifyCurrentWaypoint);
        }
    }

    /**
     * Used after the waypoint list changes: recomputes the per-waypoint distances, then the
     * remaining total from the unchanged currentIndex.
     */
    private void restart() {
        route.updateWaypointDistances(false);
        recomputeRemaining();
    }

    /**
     * setCurrentWaypoint finds the index, throwing for a foreign waypoint, before distances are
     * refreshed, so recomputeRemaining runs again afterwards to use the fresh values.
     */
    private void startAt(Waypoint3 wpt, Track route) {
        setCurrentWaypoint(wpt);
        route.updateWaypointDistances(false);
        recomputeRemaining();
    }

    /**
     * Keeps currentIndex on the same waypoint after a move. With currentIndex 5: moving 2 to 7
     * shifts it to 4, moving 8 to 3 shifts it to 6, and moving 5 itself makes the target index
     * current. Nothing changes if moveWaypoint returns false.
     */
    private void onWaypointMoved(int from, int to) {
        if (route == null) return;
        if (route.moveWaypoint(from, to)) {
            if (currentIndex == from) {
                currentIndex = to;
            } else if (from < currentIndex && to >= currentIndex) {
                currentIndex--;
            } else if (from > currentIndex && to <= currentIndex) {
                currentIndex++;
            }

        }
    }

    /**
     * Ignored unless started. Stale cumulative distances are rebuilt before the position is
     * processed, and the logged track's average speed is passed on for the time estimates.
     */
    public final void onLocation(final LocationEvent loc) {
        if (started) {
            if (!route.isStatsValid())
                route.updateCumulativeDistances(true);
            processPosition(
                    loc.location.getLatitude(),
                    loc.location.getLongitude(),
                    loc.location.getSpeed(),
                    loc.location.getBearing(),
                    TrackLogger.trackOf(TrackLogger.getInstance()).averageSpeed
            );
        }
    }

    public final void processPosition(double lat, double lon, double actualSpeed, double bearing, double avgSpeed) {
        long now = System.currentTimeMillis();
        double distToWpt = GeoMath.distance(lat, lon, currentWaypoint.latitude, currentWaypoint.longitude);
        // Reaching the current waypoint raises an alarm if voice is on, advances to the next
        // waypoint and measures again to it. At the last waypoint nextWaypoint changes nothing, so
        // the distance is to that same point.
        if (distToWpt < alarmDistance) {
            if (voiceEnabled) maybeRaiseAlarm(now, currentWaypoint, distToWpt);
            nextWaypoint();
            distToWpt = GeoMath.distance(lat, lon, currentWaypoint.latitude, currentWaypoint.longitude);
        } else {
            ArrayList<Waypoint3> points = route.getWaypoints();
            int i = currentIndex, sz = points.size();
            // Otherwise each waypoint from the current one to the end is checked, and each one
            // inside alarmDistance becomes current in turn. The last such waypoint in route order
            // therefore wins, and each hit can raise an alarm.
            for (; i < sz; ++i) {
                Waypoint3 other = points.get(i);
                double newDist = GeoMath.distance(lat, lon, other.latitude, other.longitude);
                if (newDist < alarmDistance) {
                    if (voiceEnabled) maybeRaiseAlarm(now, other, newDist);
                    setCurrentWaypoint(other);
                    distToWpt = newDist;
                }
            }
        }
        double routeDeviation = 0;
        // Deviation is measured against the leg from the previous waypoint to the current one,
        // passing longitude before latitude; at the first waypoint it stays 0.
        if (currentIndex > 0) {
            Waypoint3 prevWpt = route.getWaypoints().get(currentIndex - 1);
            routeDeviation = GeoMath.distanceToSegment(prevWpt.longitude,
                    prevWpt.latitude,
                    currentWaypoint.longitude,
                    currentWaypoint.latitude,
                    lon,
                    lat
            );
        }
        AppSettings settings = Aplicacion.instance.settings;
        long timeToWpt = 0;
        long timeToLast = 0;
        // A positive configured average speed takes precedence over the logged one, and with
        // neither both times stay 0. Example: distance 900 at speed 3.0 gives 300, truncated to a
        // long; timeToLast first adds remainingDistance to the distance.
        if (settings.useAvgSpeed && settings.avgSpeed > 0) {
            timeToWpt = (long) (distToWpt / settings.avgSpeed);
            timeToLast = (long) ((remainingDistance + distToWpt) / settings.avgSpeed);
        } else if (avgSpeed > 0) {
            timeToWpt = (long) (distToWpt / avgSpeed);
            timeToLast = (long) ((remainingDistance + distToWpt) / avgSpeed);
        }
        float bearingToWpt = (float) Ellipsoid3.initialBearing(
                lat,
                lon,
                currentWaypoint.latitude,
                currentWaypoint.longitude
        );
        // Truncated toward zero, so 359.8 becomes 359.
        int wptBearing = (int) bearingToWpt;
        // velocity made good towards the waypoint
        double vmg = actualSpeed * Math.cos(Math.toRadians(bearing - bearingToWpt));
        updateNavigation(
                routeDeviation,
                distToWpt,
                timeToWpt,
                timeToLast,
                wptBearing,
                vmg
        );
        updateDisplay(
                distToWpt,
                timeToWpt,
                wptBearing
        );
    }

    /**
     * Sums the scale values of the waypoints from currentIndex to the end; the total is 0 when
     * currentIndex is past the last one.
     */
    public final void recomputeRemaining() {
        remainingDistance = 0.0;
        ArrayList<Waypoint3> points = route.getWaypoints();
        final int sz = points.size();
        for (int i = currentIndex; i < sz; ++i) {
            remainingDistance += points.get(i).scale;
        }
    }

    public final void updateDisplay(double distanceToWpt, long timeToWpt, double bearing) {
        AppSettings settings = Aplicacion.instance.settings;
        double dist = distanceToWpt * settings.longDistanceFactor;
        String distu;
        // From 1 long-distance unit upward, the value is the whole part and decimals holds the
        // separator plus two truncated digits, e.g. 3.456 gives "3" and ",45" with a comma
        // separator.
        if (dist >= 1) {
            int d = (int) dist;
            distu = String.format(Locale.US, "%c%02d", settings.decimalSeparator, (int) ((dist - d) * 100d));
            dist = d;
            distanceField.unit = settings.longDistanceUnits;
        } else {
            dist = (int) (distanceToWpt * settings.altitudeFactor);
            // Below 1 unit the distance is shown in the altitude unit, truncated, and above 10 it
            // is rounded to the nearest 10: 237 becomes (242 / 10) * 10 = 240.
            if (dist > 10) dist = 10 * ((int) ((dist + 5) / 10));
            distanceField.unit = settings.altitudeUnitLabel;
            distu = "";
        }
        distanceField.value = String.valueOf((int) dist);
        distanceField.decimals = distu;
        // bearing ha de estar entre 0 y 360
        bearing = (bearing + 360) % 360;
        // Padded to three digits after bearingFactor is applied, e.g. 7 gives "007".
        bearingField.value = String.format(Locale.US, "%03d", (int) (settings.bearingFactor * bearing));
        etaField.value = TimeFormat.formatDuration(timeToWpt);
        Aplicacion.instance.runOnUiThread(this::pushDisplay);
    }

    /**
     * Finds wp by identity in the route and throws if it is absent, then sets the index, the
     * remaining distance and the notifications. The index is copied into idx because currentIndex
     * may change on the navigation thread before the UI runnable runs.
     */
    public final void setCurrentWaypoint(Waypoint3 wp) {
        boolean found = false;
        for (int i = 0; i < route.getWaypoints().size(); i++) {
            if (wp == route.getWaypoints().get(i)) {
                this.currentIndex = i;
                found = true;
                break;
            }
        }
        if (!found) {
            throw new RuntimeException("wrong wpt!!");
        }
        this.currentWaypoint = wp;
        recomputeRemaining();
        Aplicacion.instance.runOnUiThread(() -> Aplicacion.instance.initNotifier.post(new FnVisitorAdapter(wp)));
        final int idx = this.currentIndex;
        Aplicacion.instance.runOnUiThread(() -> notifyWaypoint(wp, idx));
    }

    private void selectWaypoint(Waypoint3 wpt) {
        setCurrentWaypoint(wpt);
    }

    /**
     * Runs on the UI thread; started is checked again because stop may have run after this was
     * queued.
     */
    private void notifyRouteUpdated() {
        if (started)
            RouteTracker.getInstance().placeMarkWpt(currentWaypoint, currentIndex);
    }

    private void notifyCurrentWaypoint() {
        if (started)
            RouteTracker.getInstance().placeMarkWpt(currentWaypoint, currentIndex);
    }

    private void notifyWaypoint(Waypoint3 wpt, int index) {
        if (started)
            RouteTracker.getInstance().placeMarkWpt(wpt, index);
    }

    /**
     * A waypoint other than the last alarmed one alarms at once and resets the count. For the same
     * waypoint, a repeat needs fewer than maxAlarms alarms so far, more than 5 seconds since the
     * last one, and a distance below bestDistance. Each alarm sets bestDistance to 0.55 times its
     * distance, so an alarm at 70 requires the next one to be below 38.5.
     */
    public final void maybeRaiseAlarm(final long now, final Waypoint3 wpt, final double distance) {
        if (wpt != lastAlarmWaypoint || alarmCount < maxAlarms) {
            boolean alarmForWpt = false;
            if (wpt != lastAlarmWaypoint) {
                alarmCount = 0;
                lastAlarmWaypoint = wpt;
                alarmForWpt = true;
            }
            if (alarmForWpt || (now - lastAlarmTime > 5000 && distance < bestDistance)) {
                lastAlarmTime = now;
                alarmCount += 1;
                bestDistance = 0.55 * distance;
                // Any sounding alarm is stopped before the new one starts.
                AlarmHelper.stopAll();
                AlarmHelper.waypointAlarm(wpt, distance);
                if (Aplicacion.instance.settings.alarmEvents) {
                    Aplicacion.instance.initNotifier.post(new AlarmEvent());
                }
            }
        }
    }

    /**
     * These static helpers give the anonymous listener access to this tracker's started flag,
     * handler and onLocation.
     */
    public static boolean isStarted(NavigationTracker navigationTracker) {
        return navigationTracker.started;
    }

    public static void dispatchLocation(NavigationTracker navigationTracker, LocationEvent loc) {
        navigationTracker.onLocation(loc);
    }

    public static Handler getHandler(NavigationTracker navigationTracker) {
        return navigationTracker.handler;
    }

    /**
     * Hops to the UI thread; sendToService drops the figures if navigation stopped in between.
     */
    public final void updateNavigation(double routeDeviation, double distToWpt, long timeToWpt, long timeToLast, int wptBearing, double vmg) {
        Aplicacion.instance.runOnUiThread(() -> sendToService(routeDeviation, distToWpt, timeToWpt, timeToLast, wptBearing, vmg));
    }

    private void sendToService(double routeDeviation, double distToWpt, long timeToWpt, long timeToLast, int wptBearing, double vmg) {
        if (started)
            RouteTracker.getInstance().updateFromLocation(
                    routeDeviation,
                    distToWpt,
                    timeToWpt,
                    timeToLast,
                    wptBearing,
                    vmg
            );
    }

    private void pushDisplay() {
        Aplicacion.instance.prefsHelper.update(
                distanceField,
                etaField,
                bearingField
        );
    }

}
