/*
 * Follows the user along a route Track on its own HandlerThread. start creates the thread and
 * handler, queues setRoute, then registers positionListener, which forwards at most one
 * LocationEvent every 3 s to the handler. Each forwarded event goes through onLocation,
 * updatePosition, searchNearest and refineDistance, after which the dashboard cells, the off-route
 * and waypoint alarms and the RouteTracker progress are updated. UI work and tracker updates are
 * posted to the UI thread, while the candidate objects and route data are used on the navigation
 * thread. stop quits the thread and unregisters the listener, and the instance cannot be started
 * again.
 */
package unnamed;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.util.ArrayList;
import java.util.Locale;

import unnamed.DashboardModel.DashboardCell;
import unnamed.DashboardModel.DashboardFieldType;

/**
 * Single-use route navigator; start begins navigation and stop ends it.
 */
public class RouteNavigator implements NavigationCallbacks {

    /**
     * Set by start and cleared by stop; the listener, onLocation, onWaypointsChanged and
     * sendRouteToService all check it, so work queued before stop is dropped.
     */
    public boolean running;
    public HandlerThread navThread;
    /**
     * Bound to navThread's looper in start, before the listener that sends messages to it is
     * registered.
     */
    public Handler handler;
    /**
     * An event is forwarded only while running and when more than 3000 ms have passed since the
     * last forwarded one, so the navigation thread gets at most one fix about every 3 s.
     */
    public final LocationListener2 positionListener = new LocationListener2() {

        // Wall-clock time of the last forwarded event; since it starts at 0, the first event that
        // arrives while running passes.
        public long lastTime;


        @Override
        public void onEvent(LocationEvent event) {
            long ts = System.currentTimeMillis();
            if (running && ts-lastTime>3000) {
                lastTime = ts;
                // The message goes to the navigation thread, where handleMessage calls onLocation.
                Message msg = handler.obtainMessage();
                msg.obj = event;
                msg.sendToTarget();
            }
        }
    };
    // ratio between the length of a longitude step and a latitude step at the route's end
    public double latScale;
    public Track routeData;
    /**
     * Thresholds read in onPreferencesChanged; distWptEnd is distRoute plus an extra margin, so
     * the defaults 80 and 160 give 240.
     */
    public int distWpt, distRoute, distWptEnd;
    /**
     * Upper limit of alarms per waypoint, enforced in playAlert.
     */
    public int maxAlarms;
    // only every sampleStep-th route point is checked
    public int sampleStep;
    /**
     * Times of the last waypoint alarm and the last off-route warning, used to keep them at least
     * 3 s and 10 s apart.
     */
    public long lastAlarmTime, lastRouteAlarmTime;

    /**
     * Filled in updateUi and handed to prefsHelper on the UI thread; onPreferencesChanged sets
     * their units.
     */
    public final DashboardCell eteCell = new DashboardCell(DashboardFieldType.ETE_NEXTPOI);
    public final DashboardCell distanceCell = new DashboardCell(DashboardFieldType.DISTANCIA_NEXTPOI);
    public final DashboardCell bearingCell = new DashboardCell(DashboardFieldType.RUMBO_NEXTPOINORTEVERDADERO);
    /**
     * Two reusable candidate objects that are swapped between these fields during a search; after
     * searchNearest, currentCandidate points to the chosen one. startIndex is a segment index and
     * endIndex a point index within that segment.
     */
    public PathCandidate nearestCandidate = new PathCandidate();
    public PathCandidate secondCandidate = new PathCandidate();
    public PathCandidate currentCandidate = nearestCandidate;
    /**
     * Only its latitude and longitude change: searchNearest sets them to the first sampled route
     * point whose time offset in its segment exceeds the fix time. This position, not the GPS fix,
     * is sent to the route tracker.
     */
    public final Waypoint3 currentPosition = new Waypoint3(null, 0, 0, 0.0, 0.0, 0.0F, null, 45, "", "");
    /**
     * Waypoint currently targeted; while it is null, waypoint distance, bearing and alarms are
     * skipped.
     */
    public Waypoint3 nextWaypoint;
  	/**
  	 * Set by stop; once true, start throws.
  	 */
  	public boolean destroyed;

    /**
     * Loads alarm thresholds and cell units from the current profile's preferences.
     */
    public RouteNavigator() {
        onPreferencesChanged();
    }

    /**
     * Formats the distance, bearing and time to the next waypoint into the three cells, then
     * pushes them to the display from the UI thread.
     */
    public final void updateUi(double distToWpt, long ete, double bearing) {
        AppSettings s = Aplicacion.instance.settings;
        double adjustedDist = distToWpt * s.longDistanceFactor;

        // At one long unit or more, the value is split into the whole part and two truncated
        // decimals, e.g. 2.347 gives "2" and the separator followed by "34"; below that it
        // switches to the short unit via altitudeFactor.
        if (adjustedDist >= 1.0) {
            int intPart = (int) adjustedDist;
            String formatted = String.valueOf(intPart);
            int frac = (int) ((adjustedDist - intPart) * 100);
            String decimalStr = String.format(Locale.US, "%c%02d", Aplicacion.instance.settings.decimalSeparator, frac);
            distanceCell.value = formatted;
            distanceCell.decimals = decimalStr;
            distanceCell.unit = Aplicacion.instance.settings.longDistanceUnits;
        } else {
            int meters = (int) (distToWpt * s.altitudeFactor);
            // Values above 10 are rounded to the nearest 10, e.g. 47 becomes (47+5)/10*10 = 50,
            // while 10 or less is shown exactly.
            if (meters > 10) {
                meters = (meters + 5) / 10 * 10;
            }
            distanceCell.value = String.valueOf(meters);
            distanceCell.decimals = "";
            distanceCell.unit = Aplicacion.instance.settings.altitudeUnitLabel;
        }

        // Brings a negative bearing into 0..360, e.g. -30 becomes 330; it is then scaled to the
        // chosen units and zero-padded to three digits, so 5 shows as "005".
        bearing = (bearing + 360) % 360;
        int scaledBearing = (int) (bearing * Aplicacion.instance.settings.bearingFactor);
        bearingCell.value = String.format(Locale.US, "%03d", scaledBearing);
        this.eteCell.value = TimeFormat.formatDuration(ete);
        Aplicacion.instance.runOnUiThread(this::updateDisplay);
    }


    /**
     * Must be called once on a fresh instance; the track is kept as routeData, and setRoute runs
     * on the new thread.
     */
    public void start(final Track track) {
        // Once stop has run, the instance cannot be started again.
        if (destroyed) {
            throw new RuntimeException("one use only class!!");
        }

        running = true;
        this.routeData = track;
        navThread = new HandlerThread("nav_th");
        navThread.start();

        // Every location message is handled on navThread, so route searching runs off the UI
        // thread.
        handler = new Handler(navThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                onLocation((LocationEvent) msg.obj);
                // Drops the reference so the recycled Message does not keep the event alive.
                msg.obj = null;
            }
        };

        // Posted before the listener is registered, so setRoute, which sets sampleStep and
        // latScale, runs before any location message in the same queue.
        handler.post(() -> loadRouteAsync(track));
        Aplicacion.instance.initNotifier.register(LocationEvent.TYPE, positionListener);
    }

    /**
     * Per-fix step: finds where on the route the user is, derives progress, time and waypoint
     * values, fires alarms and reports progress. distance is compared in resolveCandidates with
     * each candidate's distance from the route start.
     */
    public final void updatePosition(double lat, double lon, double speed, long time, double distance, double yaw) {
        // Reset searchers
        searchNearest(lat, lon,distance, time, yaw);
        long uiTime = System.currentTimeMillis();

        // No route point was matched, e.g. for an empty route, so nothing is updated.
        if (currentCandidate.target == null) {
            return;
        }
        // segmentEndIndexes gives the candidate segment's offset in the flat distanceCumulative
        // array; adding the point index gives that point's entry.
        int linearIndex = routeData.segmentEndIndexes[currentCandidate.startIndex] + currentCandidate.endIndex;
        double distFromSegStart = currentCandidate.bestDistance;
        // Adds the offset from the route to the cumulative value at the matched point; timeToEnd
        // divides this sum by speed, and waypoint distances are subtracted from it.
        double distFromStart = distFromSegStart + routeData.distanceCumulative[linearIndex];
        double totalDist = routeData.distanceCumulative[0];
        // distanceCumulative[0] is taken as the route total; e.g. a total of 10000 and
        // distFromStart 2500 give distToEnd 7500 and 75 percent, and both clamp to 0 when
        // distFromStart exceeds the total.
        double distToEnd = totalDist < distFromStart ? 0 : totalDist - distFromStart;
        double distToEndPerc = totalDist < distFromStart ? 0 : distToEnd * 100 / totalDist;
        // Fix time minus the matched point's time offset within its segment, then converted from
        // milliseconds to seconds.
        long timeSinceStart = time - currentCandidate.target.time + currentCandidate.timeMillis;
        timeSinceStart /= 1000;
        long timeToEnd = 0;
        // A positive configured average speed takes precedence over the GPS speed; if neither is
        // positive, the estimate stays 0 and no division by zero happens.
        if (Aplicacion.instance.settings.useAvgSpeed && Aplicacion.instance.settings.avgSpeed > 0) {
            timeToEnd = (long) (distFromStart / Aplicacion.instance.settings.avgSpeed);
        } else if (speed > 0) {
            timeToEnd = (long) (distFromStart / speed);
        }

        // Warns only when enabled, more than 10 s after the last warning, and when the offset lies
        // strictly between distRoute and distWptEnd; with the defaults 80 and 240, an offset of
        // 150 triggers it but 300 does not.
        if (alarmEnabled && uiTime - lastRouteAlarmTime > 10000 && distRoute < distFromSegStart && distWptEnd > distFromSegStart) {
            warnOutOfRoute();
        }

        // locating nextWpt
        if (nextWaypoint != null) {
            // Kept so that a change of target waypoint can be detected below.
            Waypoint3 previousWaypoint = nextWaypoint;
            // Cumulative value at the matched route point, without the offset.
            double distToStart = distFromStart - currentCandidate.bestDistance;
            ArrayList<Waypoint3> wpti = routeData.getWaypoints();
            // Takes the first waypoint in list order whose time field is at most that value, so
            // the time field is compared as a route distance here; if none qualifies, the previous
            // target stays.
            for (Waypoint3 wpt : wpti) {
                if (wpt.time <= distToStart) {
                    nextWaypoint = wpt;
                    break;
                }
            }

            // Listeners are notified on the UI thread only when the target actually changed.
            if (previousWaypoint != nextWaypoint) {
                FnVisitorAdapter fn = new FnVisitorAdapter(nextWaypoint);
                Aplicacion.instance.runOnUiThread(() -> Aplicacion.instance.initNotifier.post(fn));
            }

            double fromCurrToWpt = GeoMath.bearingTo(lat, lon, nextWaypoint.latitude, nextWaypoint.longitude);
            // Clamped at 0, so a waypoint already passed shows no negative distance.
            double distCurrToWpt = Math.max(0.0, distFromStart - nextWaypoint.time);
            long eteCurrWpt = 0;
            if (Aplicacion.instance.settings.useAvgSpeed && Aplicacion.instance.settings.avgSpeed > 0) {
                eteCurrWpt = (long) (distCurrToWpt / Aplicacion.instance.settings.avgSpeed);
            } else if (speed > 0) {
                eteCurrWpt = (long) (distCurrToWpt / speed);
            }

            updateUi(distCurrToWpt, eteCurrWpt, fromCurrToWpt);

            // Proximity alarms fire within distWpt and at most every 3 s; playAlert limits them
            // further per waypoint.
            if (trackingAlarm && distCurrToWpt < distWpt) {
                if (uiTime - lastAlarmTime > 3000) {
                    playAlert(uiTime, nextWaypoint, distCurrToWpt);
                }
            }
        }

        // Reports progress through the UI thread, using the route point from searchNearest rather
        // than the raw fix.
        enqueueUpdate(routeData, currentPosition.latitude, currentPosition.longitude, distFromStart, distToEndPerc, timeSinceStart, timeToEnd, currentCandidate.startIndex, currentCandidate.endIndex);
    }

    /**
     * Records the time for the 10 s spacing in updatePosition, shows a toast, optionally posts an
     * AlarmEvent, stops any playing alarm, then either speaks a warning or plays the far ringtone.
     */
    public final void warnOutOfRoute() {
        lastRouteAlarmTime = System.currentTimeMillis();
        Aplicacion.instance.showMessage(Aplicacion.instance.getString(R.string.out_ruta),Toast.LENGTH_SHORT);
        if (Aplicacion.instance.settings.notifyAlarms) {
            Aplicacion.instance.initNotifier.post(new AlarmEvent());
        }
        AlarmHelper.stopAll();
        if (Aplicacion.instance.settings.ttsAlarms) {
            RouteTracker.getInstance().tts.speak(Aplicacion.instance.getString(R.string.tts_lejos_ruta),
                    TextToSpeech.QUEUE_ADD);
        } else {
            AlarmHelper.play(Aplicacion.instance.settings.ringtoneFar);
        }
    }

    // off-route alarm
    public boolean alarmEnabled;
    // waypoint proximity alarm
    public boolean trackingAlarm;
    /**
     * Alarms already played for lastAlarmWaypoint; reset when the target waypoint changes.
     */
    public int alarmCount;
    public Waypoint3 lastAlarmWaypoint;
    /**
     * Distance the next alarm must beat; MAX_VALUE lets the first alarm for a waypoint through.
     */
    public double minDeviation = Double.MAX_VALUE;

    /**
     * Each alarm for the same waypoint needs a distance below 0.55 times the previous alarm's
     * distance, e.g. 70, then below 38.5, then below about 21.2, up to maxAlarms.
     */
    public final void playAlert(long ts, Waypoint3 wpt, double distance) {
        if (wpt != lastAlarmWaypoint) {
            lastAlarmWaypoint = wpt;
            alarmCount = 0;
            minDeviation = Double.MAX_VALUE;
        }

        if (alarmCount < maxAlarms && distance < minDeviation) {
            lastAlarmTime = ts;
            alarmCount++;
            minDeviation = 0.55 * distance;

            // At 5 or less the alarm is counted and timed, but no sound or event is produced.
            if (distance > 5) {
                AlarmHelper.stopAll();
                AlarmHelper.waypointAlarm(wpt, distance);

                if (Aplicacion.instance.settings.notifyAlarms) {
                    Aplicacion.instance.initNotifier.post(new AlarmEvent());
                }
            }
        }
    }

    @Override
    public void onPreferencesChanged() {
        // Values are stored as strings, and Integer.parseInt throws NumberFormatException on a
        // non-numeric entry. The defaults give thresholds of 80 for waypoint and route, 4 alarms
        // and a distWptEnd of 240.
        SharedPreferences prefs = PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile);
        distWpt = Integer.parseInt(prefs.getString("gps_dist_wpt", "80"));
        distRoute = Integer.parseInt(prefs.getString("gps_dist_ruta", "80"));
        maxAlarms = Integer.parseInt(prefs.getString("max_wptAlarm", "4"));
        distWptEnd = distRoute + Integer.parseInt(prefs.getString("gps_dist_wpt_end", "160"));
        bearingCell.unit = Aplicacion.instance.settings.unitsBearing;
        eteCell.unit = "m:s";
        distanceCell.unit = Aplicacion.instance.settings.longDistanceUnits;
    }

    @Override
    public void onWaypointsChanged() {
        // Recalculation runs on the navigation thread, so it is serialized with location handling;
        // before start or after stop nothing is posted.
        if (running) {
            handler.post(this::showRoute);
        }
    }

    @Override
    public void stop() {
        // Quitting the looper ends navThread and discards messages still queued; navThread is null
        // if start never ran.
        running = false;
        destroyed = true;
        if (null!=navThread) {
            Looper l =navThread.getLooper();
            if (null!=l) {
                l.quit();
            }
        }

        // Location events are dropped by the running check from here on.
        Aplicacion.instance.initNotifier.unregister(LocationEvent.TYPE, positionListener);
    }

    @Override
    public void enableWptAlarm() {
        trackingAlarm = true;
    }

    @Override
    public void disableWptAlarm() {
        trackingAlarm = false;
    }

    @Override
    public void enableDistanceAlarm() {
        alarmEnabled = true;
    }

    @Override
    public void disableDistanceAlarm() {
        alarmEnabled = false;
    }


    // Finds the nearest sampled route point; after a local minimum a second candidate is kept,
    // so that a route passing twice near the same place can be resolved.
    public final void searchNearest(double lat, double lon,double dist, long time, double yaw) {
        // Both candidates are reset, so the result depends only on this fix.
        nearestCandidate.target = null;
        double nearest = Double.MAX_VALUE;
        nearestCandidate.bestDistance = Double.MAX_VALUE;
        secondCandidate.target = null;
        secondCandidate.bestDistance = Double.MAX_VALUE;
        // statsOk marks that currentPosition was set in this search; outOfRoute records that the
        // distance did not grow at the previous sample.
        boolean statsOk = false;
        boolean outOfRoute = false;
        ArrayList<Track.Segment> segments = routeData.getSegments();
        int size = segments.size();

        for (int s = 0; s < size; s++) {
            Track.Segment targetSegment = segments.get(s);
            // The finally releases the segment's read lock on every path, including the continue
            // for an empty segment.
            try {
                ArrayList<TrackPoint2> points = targetSegment.pointList();
                int pointCount = points.size();
                if (pointCount == 0) continue;
                long segmentStart = points.get(0).time;

                // Only every sampleStep-th point is tested; setRoute chooses the step so that
                // about 2000 points are checked.
                for (int i = 0; i < pointCount; i += sampleStep) {
                    TrackPoint2 egp = points.get(i);
                    double currentDist = GeoMath.distanceOnEllipsoid(lat, lon, egp.latitude, egp.longitude, latScale);

                    // The strict comparison keeps the earliest point when distances tie.
                    if (currentDist < nearestCandidate.bestDistance) {
                        nearestCandidate.target = egp;
                        nearestCandidate.bestDistance = currentDist;
                        nearestCandidate.startIndex = s;
                        nearestCandidate.endIndex = i;
                        nearestCandidate.timeMillis = segmentStart;
                    }

                    // The first sampled point whose offset from its segment start exceeds time
                    // becomes currentPosition.
                    if (!statsOk && egp.time - segmentStart > time) {
                        statsOk = true;
                        currentPosition.latitude = egp.latitude;
                        currentPosition.longitude = egp.longitude;
                    }

                    // Growth after a step without growth means the previous sample was a local
                    // minimum; nearest carries the last distance across segment boundaries.
                    boolean isLeaving = currentDist > nearest;
                    if (isLeaving && outOfRoute) {
                        // At the first minimum, the found candidate is parked in secondCandidate,
                        // with its distance recomputed by GeoMath.distance, and the empty object
                        // becomes nearestCandidate, so the scan looks for a later minimum.
                        if (secondCandidate.target == null) {
                            PathCandidate tmp = nearestCandidate;
                            currentCandidate = secondCandidate;
                            nearestCandidate = secondCandidate;
                            secondCandidate = tmp;
                            secondCandidate.bestDistance = GeoMath.distance(lat, lon, secondCandidate.target.latitude, secondCandidate.target.longitude);
                        } else {
                            nearestCandidate.bestDistance = GeoMath.distance(lat, lon, nearestCandidate.target.latitude, nearestCandidate.target.longitude);
                            resolveCandidates(dist, yaw);
                        }
                    }
                    outOfRoute = !isLeaving;
                    nearest = currentDist;
                }
            } finally {
                targetSegment.unlockRead();
            }
        }

        // A minimum still held in nearestCandidate when the scan ends is resolved the same way.
        if (secondCandidate.target!=null && nearestCandidate.target!=null) {
            nearestCandidate.bestDistance = GeoMath.distance(lat, lon, nearestCandidate.target.latitude, nearestCandidate.target.longitude);
            resolveCandidates(dist, yaw);
        }


        // The parked winner is preferred; with no local minimum, the plain nearest point is used.
        currentCandidate = secondCandidate.target == null ? nearestCandidate : secondCandidate;
        if (currentCandidate.target != null) {
            refineDistance(lat, lon);
        }
    }


    /**
     * Replaces the distance to the matched route point with the perpendicular distance to the
     * route line on either side, when that is smaller.
     */
    public final void refineDistance(double lati, double loni) {
        Track.Segment tseg = routeData.getSegments().get(currentCandidate.startIndex);
        double right = Double.MAX_VALUE, left = Double.MAX_VALUE;
        try {
            ArrayList<TrackPoint2> points = tseg.pointList();
            // The neighbours sampleStep points before and after it in the same segment are tried;
            // a neighbour out of range is skipped and its side stays at MAX_VALUE.
            if (currentCandidate.endIndex - sampleStep >= 0) {
                TrackPoint2 egp = points.get(currentCandidate.endIndex - sampleStep);
                double val = Ellipsoid3.initialBearing(currentCandidate.target.latitude,currentCandidate.target.longitude,egp.latitude,egp.longitude);
                double val2  = Ellipsoid3.initialBearing(currentCandidate.target.latitude,currentCandidate.target.longitude,lati,loni);
                // Angle between the direction to the neighbour and the direction to the fix,
                // folded into 0..180, e.g. 350 and 10 give 340, then 20; below 90 the fix lies on
                // that neighbour's side.
                val = Math.abs(val-val2 );
                if (val>180) {
                    val=360-val;
                }
                if (val<90) {
                    // The sides are target to neighbour, neighbour to fix and target to fix, so
                    // the height is the fix's distance from the line through target and neighbour.
                    left = triangleHeight(GeoMath.distance(currentCandidate.target.latitude, currentCandidate.target.longitude, egp.latitude, egp.longitude), GeoMath.distance(egp.latitude, egp.longitude,lati,loni), currentCandidate.bestDistance);
                }

            }

            if (currentCandidate.endIndex + sampleStep < points.size()) {
                TrackPoint2 egc = points.get(currentCandidate.endIndex + sampleStep);
                double val = Ellipsoid3.initialBearing(currentCandidate.target.latitude,currentCandidate.target.longitude,egc.latitude,egc.longitude);
                double val2  = Ellipsoid3.initialBearing(currentCandidate.target.latitude,currentCandidate.target.longitude,lati,loni);
                val = Math.abs(val-val2);
                if (val>180) {
                    val=360-val;
                }
                if (val<90) {
                    right = triangleHeight(GeoMath.distance(currentCandidate.target.latitude, currentCandidate.target.longitude,egc.latitude,egc.longitude),
                            GeoMath.distance(egc.latitude,egc.longitude, lati, loni),
                            currentCandidate.bestDistance);
                }

            }
        } finally {
            tseg.unlockRead();
        }
        double refined = left;
        if (right < refined) {
            refined = right;
        }
        // bestDistance can only decrease here.
        if (refined < currentCandidate.bestDistance) {
            currentCandidate.bestDistance = refined;
        }
    }

    /**
     * Heron's formula gives the area from the three sides, and the height on side a is 2*area/a;
     * e.g. sides 3, 4 and 5 give area 6 and height 4. A zero base returns c, the distance to the
     * target itself.
     */
    public final double triangleHeight(double a, double b, double c) {
        if (a==0) {
            return c;
        }
        double s = (a + b + c)/2.0;
        double A = Math.sqrt(s*(s-a)*(s-b)*(s-c));
        return 2.0*A/a;
    }


    /**
     * Chooses between the two local minima, leaves the chosen one in secondCandidate, then clears
     * nearestCandidate so searchNearest can reuse it.
     */
    public final void resolveCandidates(double dist, double yaw) {

        if (nearestCandidate.bestDistance < distRoute && secondCandidate.bestDistance < distRoute) {
            // both nearest are near
            if (Math.abs(secondCandidate.endIndex - nearestCandidate.endIndex)<20) {
                // Point indices fewer than 20 apart are treated as the same passage, and the
                // nearer candidate wins.
                swapIfNeeded();
            } else  if (dist>0) {
                // With a positive travelled distance, each candidate's distance from the start is
                // the total minus its entry, and the one closer to dist wins; e.g. with dist 1200
                // and values 1150 and 4300, the 1150 candidate is kept.
                double dist1 = routeData.distanceCumulative[routeData.segmentEndIndexes[nearestCandidate.startIndex] + nearestCandidate.endIndex];
                dist1 = routeData.distanceCumulative[0] - dist1;
                double dist2 = routeData.distanceCumulative[routeData.segmentEndIndexes[secondCandidate.startIndex] + secondCandidate.endIndex];
                dist2 = routeData.distanceCumulative[0] - dist2;
                if (Math.abs(dist1 - dist) < Math.abs(dist2 - dist)) {
                    PathCandidate tmp = secondCandidate;
                    currentCandidate = secondCandidate;
                    secondCandidate = nearestCandidate;
                    nearestCandidate = tmp;
                }
            } else {
                swapIfNeeded();
            }
            } else {
            // at least one of them is far
            if (nearestCandidate.bestDistance < distRoute) {
                // Only the candidate within distRoute is kept; if neither is within it, the nearer
                // one is kept.
                PathCandidate tmp = secondCandidate;
                currentCandidate = secondCandidate;
                secondCandidate = nearestCandidate;
                nearestCandidate = tmp;
            } else if (secondCandidate.bestDistance < distRoute) {
                //do nothing
            } else {
                // no nearest candidates
                swapIfNeeded();
            }

        }
        nearestCandidate.target = null;
        nearestCandidate.bestDistance = Double.MAX_VALUE;
    }

    /**
     * Moves the nearer candidate into secondCandidate; currentCandidate serves as the temporary
     * and ends on the other object, which searchNearest reassigns afterwards.
     */
    public final void swapIfNeeded() {
        if (nearestCandidate.bestDistance < secondCandidate.bestDistance) {
            currentCandidate = secondCandidate;
            secondCandidate = nearestCandidate;
            nearestCandidate = currentCandidate;
        }
    }

    /**
     * Runs on the navigation thread and prepares the route: cumulative distances, the scale at its
     * last point, the sample step and the first target waypoint.
     */
    public final void setRoute(Track route) {
        route.updateCumulativeDistances(false);
        GeoPoint lastPoint = route.lastPoint();
        if (lastPoint != null) {
            double deglatDistI = GeoMath.distance(lastPoint.latitude, lastPoint.longitude,lastPoint.latitude, lastPoint.longitude+0.01);
            double deglonDistI = GeoMath.distance(lastPoint.latitude, lastPoint.longitude,lastPoint.latitude+0.01, lastPoint.longitude);
            // At 60° latitude, a longitude step is about half a latitude step, which gives about
            // 0.5.
            latScale = deglatDistI / deglonDistI;
            int num = route.distanceCumulative.length;
            // Average spacing between points; the step keeps sampled points about 10 apart, e.g. a
            // spacing of 2 gives 1 + 5 = 6 and a spacing of 15 gives 1.
            double deltaDist = route.distanceCumulative[0] / num;
            sampleStep = deltaDist > 0 ? 1 + (int) (10.0d / deltaDist) : 1;
            // The step then grows until at most 2000 samples remain, e.g. 50000 points need a step
            // of 25.
            while (num/sampleStep > 2000) {
                sampleStep++;
            }
        }

        nextWaypoint = route.firstWaypoint();
        if (nextWaypoint!=null) {
            FnVisitorAdapter fn = new FnVisitorAdapter(nextWaypoint);
            Aplicacion.instance.runOnUiThread(() -> Aplicacion.instance.initNotifier.post(fn));
        }
    }

    private void sendRouteToService(Track track, double lat, double lon, double distFromStart, double distToEndPerc,
                                    long timeSinceStart, long timeToEnd, int segInd, int ptInd) {
        // Checked on the UI thread, because stop may have run after the update was queued.
        if (running) {
            RouteTracker.getInstance().updateTrackPosition(track, lat, lon, distFromStart, distToEndPerc, timeSinceStart,
                    timeToEnd, segInd, ptInd);
        }
    }

    public final void enqueueUpdate(Track track, double lat, double lon, double distFromStart, double distToEndPerc,
                               long timeSinceStart, long timeToEnd, int segInd, int ptInd) {
        Aplicacion.instance.runOnUiThread(() -> sendRouteToService(track, lat, lon, distFromStart, distToEndPerc,
                timeSinceStart, timeToEnd, segInd, ptInd));
    }

    /**
     * Recomputes waypoint distances after the waypoint list changes.
     */
    private void showRoute() { routeData.updateWaypointDistances(true);}

    private void updateDisplay() {
        Aplicacion.instance.prefsHelper.update(distanceCell, eteCell, bearingCell);
    }

    private void loadRouteAsync(Track track) {
        setRoute(track);
    }

    public final void onLocation(LocationEvent loc) {
        if (running) {
            // Cumulative distances are rebuilt lazily whenever the track's stats are marked
            // invalid.
            if (!routeData.isStatsValid()) {
                routeData.updateCumulativeDistances(true);
            }
            double latitude = loc.location.getLatitude();
            double longitude = loc.location.getLongitude();
            double yaw = loc.location.getBearing();
            // The event's latitude field is read as speed, falling back to the location speed when
            // it is 0, and its longitude field is passed on as the travelled distance.
            double speed = loc.latitude;
            if (speed == 0) {
                speed = loc.location.getSpeed();
            }

            updatePosition(latitude, longitude, speed, loc.time, loc.longitude, yaw);

        }
    }
  	

}
