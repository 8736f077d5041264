/*
 * Lets the user edit a track on the map. It caches the track's segments as pixel geometry, draws
 * them with point markers and waypoint icons, and lets the user pick, drag and insert points.
 * onTileLoaded rebuilds that cache on a background task, hides the overlay meanwhile, and swaps
 * the new cache in on the UI thread; insertPointNear and releaseDrag change the track and then
 * call it again. selectPointAt or findClosestPoint starts a pick, moveDragged moves the dragged
 * item, and releaseDrag turns its final pixel position back into coordinates. initialize must run
 * before updateTheme, draw or setNivelZoom, because they use its paints.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;

import com.obdera.oruxmaps.Aplicacion;

import java.util.ArrayList;
import java.util.List;

public class RouteEditorOverlay extends MapOverlay2 {

    /**
     * Shared application instance that supplies screen density, path width and colours, runs code
     * on the UI thread, and carries the notifier posted to after a rebuild.
     */
    public final Aplicacion app = Aplicacion.instance;
    public Track route;
    /**
     * Drawing switch. onTileLoaded clears it while a rebuild runs and sets it back to shown once
     * the new cache is in place.
     */
    public boolean visible;
    /**
     * Unrounded position of the dragged waypoint. moveDragged adds to these, so fractional moves
     * build up instead of being lost to the integer casts into the waypoint's x and y.
     */
    public double dragX, dragY;
    public Paint trackPaint;
    public Paint highlightPaint;
    /**
     * selectedPoint is the tap selection. draggedPoint is the point being moved, and prevPoint and
     * nextPoint are its neighbours in the same segment, which pass 1 draws as rubber-band lines.
     */
    public PointRef selectedPoint, draggedPoint, prevPoint, nextPoint;
    public Waypoint3 selectedWaypoint, draggedWaypoint;
    /**
     * The rebuild in flight. It is cancelled whenever a new one starts.
     */
    public BackgroundTask loadTask;
    public int snapRadius; // in pixels, at 1.0 zoom
    public float pointRadius;
    /**
     * Current zoom set by setNivelZoom. Marker sizes, stroke widths and drag deltas are divided by
     * it so they stay constant in screen pixels.
     */
    public float zoomScale;
    /**
     * Pixel cache of the route, replaced as a whole by onTileLoaded. It has one entry per track
     * segment that has at least two points.
     */
    public ArrayList<Segment> segments;
    public Paint markerPaint;
    /**
     * Visibility requested through setPintate. It is restored after each rebuild.
     */
    private boolean shown = true;

    public RouteEditorOverlay() {
        super();
        // Example: at density 2 the snap radius is 60 px and the marker radius is 24 px.
        snapRadius = (int) (30 * app.settings.screenDensity);
        pointRadius = app.settings.screenDensity * 12f;
        zoomScale = 1.0f;
        segments = new ArrayList<>();
    }

    /**
     * Pixel geometry of one track segment. Coordinates are relative to originX/originY, the
     * absolute pixel of the segment's first point, so the first point is (0, 0). lines holds one
     * x1 y1 x2 y2 quad per edge for Canvas.drawLines, and points holds one x y pair per track
     * point. index is the segment's position in the track, which can differ from its position in
     * segments because short segments are skipped.
     */
    public class Segment {
        public int originX;
        public int originY;
        public float[] lines; // x1 y1 x2 y2
        public float[] points; // x y
        public int index;
    }

    /**
     * Reference to a cached point: x and y relative to originX/originY, plus the indices that
     * locate the point in the track.
     */
    public class PointRef {
        public float x, y;
        public int pointIndex;
        public int segmentIndex;
        public int originX, originY;
    }

    /**
     * Creates the paints. Must run before updateTheme, draw and setNivelZoom, which dereference
     * them.
     */
    @Override
    public void initialize() {
        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setStyle(Paint.Style.STROKE);
        highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        highlightPaint.setStyle(Paint.Style.STROKE);
        markerPaint = new Paint();
        markerPaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    public void updateTheme() {
        trackPaint.setColor(app.settings.colorTrackActive);
        markerPaint.setColor(Color.RED);
        highlightPaint.setColor(Color.YELLOW);
    }

    /**
     * Converts the pixel (px, py) to coordinates and lets the route append nearby waypoints to
     * result. With no projection or no route, result comes back unchanged.
     */
    @Override
    public List<Waypoint3> filterVisible(List<Waypoint3> result, int px, int py, float halfW, float halfH) {
        // Each field is read once into a local so the null check covers the value actually used.
        Projection2 pr = projection;
        Track currentRoute = route;
        if (pr != null && currentRoute != null) {
            double[] latlon = new double[]{0, 0};
            pr.pixelsToCoords(px, py, latlon);
            currentRoute.findWaypointsNear(result, latlon[0], latlon[1], px, py, halfW, halfH);
        }
        return result;
    }

    /**
     * Pass 1 draws the cached track lines, point markers and selection or drag highlights. Pass 2
     * draws the selected-waypoint ring and every waypoint icon.
     */
    @Override
    public void draw(Canvas canvas, int pass, int boundsLeft, int boundsTop, int boundsRight, int boundsBottom, float mapRotator) {
        if (visible) {
            if (pass == 1) {
                for (Segment segment : segments) {
                    if(segment.lines.length>0) {
                        canvas.save();
                        // Moves the canvas origin to the segment's first point on screen, so the
                        // relative cached coordinates can be drawn unchanged.
                        canvas.translate(segment.originX - boundsLeft, segment.originY - boundsTop);
                        canvas.drawLines(segment.lines, trackPaint);
                        canvas.drawPoints(segment.points, markerPaint);

                        if (selectedPoint != null && selectedPoint.segmentIndex == segment.index) {
                            // Dividing the radius by zoomScale keeps the ring the same size on
                            // screen at any zoom.
                            canvas.drawCircle(selectedPoint.x, selectedPoint.y, pointRadius / zoomScale, markerPaint);
                        }

                        if (draggedPoint != null && draggedPoint.segmentIndex == segment.index) {
                            if (prevPoint != null) {
                                canvas.drawLine(prevPoint.x, prevPoint.y, draggedPoint.x, draggedPoint.y, highlightPaint);
                            }
                            if (nextPoint != null) {
                                canvas.drawLine(nextPoint.x, nextPoint.y, draggedPoint.x, draggedPoint.y, highlightPaint);
                            }
                            canvas.drawCircle(draggedPoint.x, draggedPoint.y, pointRadius / zoomScale, markerPaint);
                        }
                        canvas.restore();
                    }
                }
            } else if (pass == 2) {
                if (selectedWaypoint != null) {
                    canvas.drawCircle(selectedWaypoint.x - boundsLeft, selectedWaypoint.y - boundsTop, pointRadius / zoomScale, markerPaint);
                }
                canvas.save();
                // Cancels the zoom scaling so icons are drawn at bitmap size. The translate below
                // multiplies by zoomScale to compensate: with zoomScale 2, scale(0.5) followed by
                // translate(2 * d) places the icon exactly where d would fall without the scale.
                canvas.scale(1 / zoomScale, 1 / zoomScale);
                Track currentRoute = route;
                if(currentRoute!=null) {
                    ArrayList<Waypoint3> waypoints = currentRoute.getWaypoints();
                    // Iterates backwards so the first waypoint is drawn last and sits on top where
                    // icons overlap.
                    for (int i = waypoints.size() - 1; i >= 0; i--) {
                        Waypoint3 waypoint = waypoints.get(i);
                        canvas.save();
                        canvas.translate(zoomScale * (waypoint.x - boundsLeft), zoomScale * (waypoint.y - boundsTop));
                        // Rotates by mapRotator around the waypoint's anchor.
                        canvas.rotate(mapRotator);

                        // Bitmaps are loaded lazily, on first draw.
                        if (waypoint.bitmap == null) {
                            waypoint.loadBitmap(true);
                        }

                        // These offsets put the waypoint at the bottom centre of its icon.
                        canvas.drawBitmap(waypoint.bitmap, -waypoint.halfWidth, -waypoint.height, null);
                        canvas.restore();
                    }
                }
                canvas.restore();
            }
        }
    }

    /**
     * Insert a new point on the route closest to given clicked coordinates.
     *
     * @return true if a point was inserted, false otherwise
     */
    public boolean insertPointNear(double longitude, double latitude) {
        // The nearest point is found by GeoMath.distance over every point of every segment. The
        // new point then goes on the edge toward whichever neighbour of that point lies nearer the
        // click.
        Track currentRoute = route;
        if(currentRoute!=null) {
            // find closest point
            Track.Segment closestSegment = null;
            int closestPointIndex = 0;
            TrackPoint2 closestPoint = null;
            double closestPointDistance = Double.MAX_VALUE;
            for (Track.Segment segment : currentRoute.getSegments()) {
                int n = segment.size();
                List<TrackPoint2> points = segment.pointList();
                for (int i = 0; i < n; i++) {
                    TrackPoint2 point = points.get(i);
                    double d = GeoMath.distance(latitude, longitude, point.latitude, point.longitude);
                    if (d < closestPointDistance) {
                        closestPointDistance = d;
                        closestSegment = segment;
                        closestPoint = point;
                        closestPointIndex = i;
                    }
                }
                // Each segment is released with unlockRead after its points have been read.
                segment.unlockRead();
            }
            if (closestPoint != null) {
                int n = closestSegment.size();
                if (n > 1) {
                    // find either previous or next point attached to the closest point
                    TrackPoint2 prev = closestPointIndex > 0 ? closestSegment.pointAt(closestPointIndex - 1) : null;
                    TrackPoint2 next = closestPointIndex < n - 1 ? closestSegment.pointAt(closestPointIndex + 1) : null;

                    // find if closest point from connected points is the next line or prev line
                    double pd = Double.MAX_VALUE;
                    double nnd = Double.MAX_VALUE;

                    // A missing neighbour keeps Double.MAX_VALUE, so with n > 1 the existing
                    // neighbour always wins. On a tie the next point is kept.
                    if (prev != null)
                        pd = GeoMath.distance(latitude, longitude, prev.latitude, prev.longitude);
                    if (next != null)
                        nnd = GeoMath.distance(latitude, longitude, next.latitude, next.longitude);

                    // From here on, next holds the chosen neighbour, and next == prev tells which
                    // side of the closest point it is on.
                    if (pd < nnd) {
                        next = prev;
                    }

                    // insert only when the chosen neighbour is farther from the closest point than the click is
                    final double nd = GeoMath.distance(closestPoint.latitude, closestPoint.longitude, next.latitude, next.longitude);
                    // Example: if the closest point is 40 m from the click and the chosen
                    // neighbour is 100 m from the closest point, then 100 > 40 and the point is
                    // inserted. A click at least as far away as that neighbour inserts nothing.
                    if (nd > closestPointDistance) {
                        AlarmHelper.playTick();

                        float clickedElevation = MapDataManager.getInstance().elevationAt(latitude, longitude);
                        float altitude;
                        // An elevation of -9999 or less is treated as no data, and the mean of the
                        // two endpoint elevations is used instead.
                        if (clickedElevation <= -9999) {
                            altitude = (closestPoint.elevation + next.elevation) / 2;
                        } else {
                            altitude = clickedElevation;
                        }
                        // The new point's time is the mean of the two endpoint times.
                        final TrackPoint2 newPoint = new TrackPoint2(longitude, latitude, altitude,
                                (closestPoint.time + next.time) / 2);
                        // Inserting at closestPointIndex puts the new point before the closest
                        // one, between prev and it; closestPointIndex + 1 puts it after. Example:
                        // with closest index 3 and prev chosen, it is inserted at 3, between old
                        // points 2 and 3.
                        closestSegment.insertPoint(newPoint, closestPointIndex + (next == prev ? 0 : 1));
                        // Rebuilds the pixel cache so the new point shows up.
                        onTileLoaded(mapView, layerIndex);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Ends a drag: writes the dragged item's pixel position back into its coordinates, clears the
     * drag and rebuilds the cache.
     */
    public void releaseDrag() {
        if (draggedPoint != null) {
            GeoPoint gp = route.getSegments().get(draggedPoint.segmentIndex).pointAt(draggedPoint.pointIndex);
            double[] latlon = new double[]{0, 0};
            // Adding the segment origin turns the relative cached position into an absolute map
            // pixel. As used here, pixelsToCoords returns latitude in latlon[0] and longitude in
            // latlon[1].
            projection.pixelsToCoords((int) (draggedPoint.originX + draggedPoint.x), (int) (draggedPoint.originY + draggedPoint.y), latlon);
            gp.longitude = latlon[1];
            gp.latitude = latlon[0];
        }
        if (draggedWaypoint != null) {
            double[] latlon = new double[]{0, 0};
            // Waypoint x and y are already absolute pixels, so no origin is added.
            projection.pixelsToCoords(draggedWaypoint.x, draggedWaypoint.y, latlon);
            draggedWaypoint.longitude = latlon[1];
            draggedWaypoint.latitude = latlon[0];
        }
        draggedPoint = null;
        draggedWaypoint = null;
        onTileLoaded(mapView, layerIndex);
    }

    public boolean selectPointAt(int screenX, int screenY) {
        // Matching uses a square window, not a circle. Example: snapRadius 60 at zoomScale 2 gives
        // a tolerance of 30, so a point matches when both axis offsets are under 30. Unlike
        // findClosestPoint, the first match wins, not the nearest.
        int tolerance = (int) (snapRadius / zoomScale);
        for (Segment segment : segments) {
            // The tap is made relative to the segment origin so it can be compared with the cached
            // coordinates directly.
            final int dx = screenX - segment.originX;
            final int dy = screenY - segment.originY;
            for (int i = 0; i < segment.points.length; ) {
                float x = segment.points[i];
                float y = segment.points[i + 1];

                if (Math.abs(dx - x) < tolerance &&
                        Math.abs(dy - y) < tolerance) {
                    PointRef pr = new PointRef();
                    // The dragged point starts shifted up and to the left by 35 dp divided by
                    // zoomScale. releaseDrag stores the position as it then stands, shift
                    // included.
                    float r = (int) (35 * app.settings.screenDensity / zoomScale);
                    pr.x = segment.points[i] - r;
                    pr.y = segment.points[i + 1] - r;
                    // points holds x y pairs, so the pair starting at i is point i / 2.
                    pr.pointIndex = i / 2;
                    pr.segmentIndex = segment.index;
                    pr.originX = segment.originX;
                    pr.originY = segment.originY;
                    draggedPoint = pr;

                    // Neighbours are recorded only when they exist in the same segment. The first
                    // point gets a null prevPoint and the last a null nextPoint.
                    if (pr.pointIndex > 0) {
                        pr = new PointRef();
                        prevPoint = pr;
                        pr.x = segment.points[i - 2];
                        pr.y = segment.points[i - 1];
                        pr.pointIndex = i / 2 - 1;
                        pr.segmentIndex = segment.index;
                        pr.originX = segment.originX;
                        pr.originY = segment.originY;
                    } else {
                        prevPoint = null;
                    }
                    if (draggedPoint.pointIndex < (segment.points.length / 2 - 1)) {
                        pr = new PointRef();
                        nextPoint = pr;
                        pr.x = segment.points[i + 2];
                        pr.y = segment.points[i + 3];
                        pr.pointIndex = i / 2 + 1;
                        pr.segmentIndex = segment.index;
                        pr.originX = segment.originX;
                        pr.originY = segment.originY;
                    } else {
                        nextPoint = null;
                    }
                    return true;
                }
                i += 2;
            }
        }
        // Reached only when no track point matched. isHit is given the inverse of the zoom scale.
        float r2w = 1 / zoomScale;
        for(Waypoint3 waypoint: route.getWaypoints()){
            if(waypoint.isHit(screenX, screenY, r2w, 1.0f, 0.0f)){
                draggedWaypoint = waypoint;
                // The waypoint is shifted up and to the left by 35 dp in the same way, and
                // dragX/dragY start from the shifted position.
                float r = (int) (35 * app.settings.screenDensity * r2w);
                dragX = waypoint.x - r;
                dragY = waypoint.y - r;
                waypoint.x = (int) dragX;
                waypoint.y = (int) dragY;
                return true;
            }
        }

        return false;
    }

    /**
     * Applies a screen-pixel drag delta to whichever item is being dragged, dividing by zoomScale.
     * Example: a 10 px finger move at zoomScale 2 moves the item 5 units. A dragged track point
     * takes precedence over a dragged waypoint.
     */
    public void moveDragged(float dx, float dy) {
        if (draggedPoint != null) {
            draggedPoint.x += dx / zoomScale;
            draggedPoint.y += dy / zoomScale;
        }else if (draggedWaypoint != null) {
            dragX += dx / zoomScale;
            dragY += dy / zoomScale;
            draggedWaypoint.x = (int) dragX;
            draggedWaypoint.y = (int) dragY;
        }
    }

    /**
     * Rebuilds the pixel cache from the route under the current projection. It cancels any earlier
     * rebuild and hides the overlay. A background task then projects every segment and waypoint
     * and swaps the cache in on the UI thread.
     */
    @Override
    public void onTileLoaded(MapSource mapSrc, int z) {
        super.onTileLoaded(mapSrc, z);
        final Projection2 currentProjection = projection;
        if (currentProjection == null)
            return;
        // Cancelling lets the older task stop at its next cancelled check, so it cannot overwrite
        // the newer cache.
        if(loadTask!=null) loadTask.cancel();
        Track currentRoute = route;
        if(currentRoute!=null) {
            visible = false;
            loadTask = new BackgroundTask() {
                @Override
                public void run() {
                    int[] xy = new int[2];
                    ArrayList<Track.Segment> segs = currentRoute.getSegments();
                    final int nsegs = segs.size();
                    ArrayList<Segment> newSegments = new ArrayList<>();
                    for (int i = 0; i < nsegs; i++) {
                        Track.Segment seg = segs.get(i);
                        // n counts edges. Segments with fewer than two points have no lines and
                        // are skipped.
                        int n = seg.size() - 1;
                        if (n < 1) {
                            continue;
                        }
                        List<TrackPoint2> points = seg.pointList();
                        Segment cached = new Segment();
                        newSegments.add(cached);

                        // Sizes are 4 floats per edge and 2 per point. Example: 3 points give n =
                        // 2, a lines array of 8 and a points array of 6.
                        cached.lines = new float[4 * n];
                        cached.points = new float[2 * (n + 1)];

                        TrackPoint2 prev = points.get(0);
                        currentProjection.metersToPixels(prev.latitude, prev.longitude, xy);
                        // The first point becomes the origin, so its relative coordinates in
                        // lines[0..1] and points[0..1] stay at their initial 0.
                        cached.originX = xy[0];
                        cached.originY = xy[1];
                        cached.index = i;
                        for (int p = 1; p < n; p++) {
                            TrackPoint2 curr = points.get(p);
                            currentProjection.metersToPixels(curr.latitude, curr.longitude, xy);
                            // Each interior point p is written twice: at j = 4p - 2 as the end of
                            // edge p - 1, and at j + 2 = 4p as the start of edge p. Example: p = 1
                            // fills lines[2..3] and lines[4..5].
                            int j = 4 * p - 2;
                            cached.lines[j] = xy[0] - cached.originX; // startX
                            cached.lines[j + 1] = xy[1] - cached.originY; // startY
                            cached.lines[j + 2] = cached.lines[j]; // stopX
                            cached.lines[j + 3] = cached.lines[j + 1]; // stopY
                            cached.points[2 * p] = cached.lines[j];
                            cached.points[2 * p + 1] = cached.lines[j + 1];
                        }

                        TrackPoint2 last = points.get(n);
                        currentProjection.metersToPixels(last.latitude, last.longitude, xy);
                        // The last point only ends edge n - 1. With n = 2 it fills lines[6..7].
                        int j = 4 * n - 2;
                        cached.lines[j] = xy[0] - cached.originX;
                        cached.lines[j + 1] = xy[1] - cached.originY;
                        cached.points[2 * n] = cached.lines[j];
                        cached.points[2 * n + 1] = cached.lines[j + 1];

                        seg.unlockRead();
                    }
                    // Cancellation is checked between stages and again on the UI thread, so a
                    // superseded task never replaces segments.
                    if (cancelled) {
                        return;
                    }
                    for (Waypoint3 waypoint : currentRoute.getWaypoints()) {
                        // Each waypoint is projected with the same projection as the segments, so
                        // their pixel positions agree.
                        waypoint.project(currentProjection, xy);
                    }
                    if (cancelled) {
                        return;
                    }
                        // newSegments is fully built before it replaces segments on the UI thread.
                        app.runOnUiThread(()->{
                        if (cancelled) {
                            return;
                        }
                        segments = newSegments;
                        // The selection is remapped onto the new cache by segment and point index,
                        // so the ring follows the point across projection changes.
                        PointRef sp = selectedPoint;
                        if (sp != null) {
                            for (Segment cached : newSegments) {
                                if (cached.index == sp.segmentIndex) {
                                    sp.originY = cached.originY;
                                    sp.originX = cached.originX;
                                    sp.x = cached.points[sp.pointIndex * 2];
                                    sp.y = cached.points[sp.pointIndex * 2 + 1];
                                }
                            }
                        }
                        // Restores the requested visibility rather than forcing the overlay on.
                        visible = shown;
                        // Signals that the new cache is in place.
                        app.initNotifier.post(new RenderDoneEvent());
                    });
                }
            };
            // The task object is kept so the next call can cancel it.
            executor.submit(loadTask);
        }
    }

    @Override
    public int getPrioridadPintado() {
        return 150;
    }

    @Override
    public int compareTo(MapLayer2 xp) {
        // Negative when the other layer's priority is above 150, so sorting with this orders
        // layers by ascending priority.
        return 150 - xp.getPrioridadPintado();
    }

    @Override
    public void setNivelZoom(float s) {
        // Stroke widths are divided by the zoom so lines stay pathWidth wide on screen. Markers
        // are drawn at twice that width.
        zoomScale = s;
        trackPaint.setStrokeWidth(app.settings.pathWidth / s);
        highlightPaint.setStrokeWidth(app.settings.pathWidth / s);
        markerPaint.setStrokeWidth(2 * app.settings.pathWidth / s);
    }

    @Override
    public void setXYMapa(Location loc, int[] horvert) {

    }

    public void setRoute(Track route) {
        // Both selections are dropped because their indices refer to the previous route.
        this.selectedPoint = null;
        this.selectedWaypoint = null;
        // The route is assigned before onTileLoaded because the rebuild reads the field. A null
        // route is stored only by the assignment below and triggers no rebuild.
        if (route != null) {
            this.route = route;
            onTileLoaded(mapView, layerIndex);
        }
        this.route = route;
    }

    public Waypoint3 getSelectedWaypoint() {
        return selectedWaypoint;
    }

    public PointRef getSelectedPoint() {
        return selectedPoint;
    }

    public void clearSelectedPoint() {
        selectedPoint = null;
    }

    public void clearSelectedWaypoint() {
        selectedWaypoint = null;
    }

    /**
     * Selects the cached track point nearest the tap, by squared pixel distance within the square
     * tolerance, and then the first waypoint hit. Returns true only when a waypoint is hit and a
     * track point was also found; with no waypoint hit it returns false, even if selectedPoint was
     * set.
     */
    public boolean findClosestPoint(int screenX, int screenY) {
        PointRef closest = null;
        double minDiff = Double.MAX_VALUE;
        int tolerance = (int) (snapRadius / zoomScale);
        for (Segment segment : segments) {
            final int dx = screenX - segment.originX;
            final int dy = screenY - segment.originY;
            for (int i = 0; i < segment.points.length; ) {
                float x = segment.points[i];
                float y = segment.points[i + 1];

                if (Math.abs(dx - x) < tolerance &&
                        Math.abs(dy - y) < tolerance) {
                    final double p = (dx - segment.points[i]) * (dx - segment.points[i]) +
                            (dy - segment.points[i + 1]) * (dy - segment.points[i + 1]);
                    if (p < minDiff) {
                        closest = new PointRef();
                        closest.x = segment.points[i];
                        closest.y = segment.points[i + 1];
                        closest.pointIndex = i / 2;
                        closest.segmentIndex = segment.index;
                        closest.originX = segment.originX;
                        closest.originY = segment.originY;
                        // selectedPoint is updated at each improvement, so after the loop it holds
                        // the nearest match.
                        selectedPoint = closest;
                        minDiff = p;
                    }
                }
                i += 2;
            }
        }
        float r2w = 1 / zoomScale;
        for(Waypoint3 waypoint: route.getWaypoints()){
            if(waypoint.isHit(screenX, screenY, r2w, 1.0f, 0.0f)){
                selectedWaypoint = waypoint;
                return closest != null;
            }
        }

        return false;
    }

    @Override
    public void setPintate(boolean pintar) {
        // shown is remembered so that a rebuild, which hides the overlay, restores this choice
        // when it finishes.
        shown = pintar;
        visible = pintar;
    }
}
