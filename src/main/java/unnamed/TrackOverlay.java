/*
 * Lets the user draw a track on the map: beginPath opens a segment at a screen point, extendPath
 * appends points, finishPoint keeps or discards the stroke, and addWaypoint drops markers, with
 * undoLast reversing these in order. Each segment is paired by index with a PathEntry holding its
 * pixel Path, and syncPaths keeps the two lists the same length. On tile load every path is
 * rebuilt in a background task, with drawing hidden until the UI thread swaps the result in.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.location.Location;

import com.obdera.oruxmaps.Aplicacion;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TrackOverlay extends MapOverlay2 {
    public final Aplicacion app = Aplicacion.instance;
    /**
     * Scratch buffer shared by beginPath, extendPath and addWaypoint; extendPath compares index 0
     * with longitude and index 1 with latitude, so that is the order it holds.
     */
    public final double[] latLon = new double[2];
    /**
     * Pixel of the last point added to the drawn path, the origin for extendPath's distance
     * threshold.
     */
    public final int[] lastScreen = new int[]{0, 0};
    /**
     * Undo history: finishPoint pushes PUNTO for each kept segment, addWaypoint pushes POI, and
     * undoLast pops from the end.
     */
    public final ArrayList<MarkerType> actionStack =
            new ArrayList<MarkerType>();
    public Paint labelPaint;
    public Paint strokePaint, fillPaint;
    /**
     * Entry i holds the screen path of track segment i.
     */
    public ArrayList<PathEntry> pathEntries;
    public boolean drawEnabled = true;
    /**
     * Turned off for good the first time quickReject throws; later frames draw every path without
     * culling.
     */
    public boolean quickRejectSupported = true;
    public Track track;
    public int segmentIndex;
    public boolean autoAdd;
    /**
     * Zoom factor; stroke widths are divided by it and waypoint drawing is scaled by its inverse.
     */
    public float scale = 1;
    /**
     * Read from settings once at construction; beginPath copies it and strokeColor into each new
     * segment.
     */
    public float width = app.settings.pathWidth;
    public int strokeColor = 0xFFFFFFFF;
    public int fillColor = 0xA0FFFFFF;
    public BackgroundTask loadTask;

    public static void saveTrack(Track track) {
        TrackDatabase.getInstance().savePoisBatch(track.getWaypoints());
    }

    /**
     * Creates the paints, an empty track and the matching path list; draw, beginPath and
     * setNivelZoom use these, so this must run first.
     */
    @Override
    public void initialize() {
        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        strokePaint.setStyle(Paint.Style.STROKE);
        fillPaint.setStyle(Paint.Style.FILL);
        track = new Track();
        pathEntries = new ArrayList<PathEntry>();
        syncPaths();
    }

    public void setSegmentIndex(int segmentIndex) {
        this.segmentIndex = segmentIndex;
    }

    /**
     * Passes the list and the centre pixel's coordinates to track.findWaypointsNear and returns
     * the same list object; without a projection it comes back untouched.
     */
    @Override
    public List<Waypoint3> filterVisible(final List<Waypoint3> waypoints,
                                         final int cX, final int cY,
                                         final float r, final float bL) {
        if (projection != null) {
            double[] tmpCoord = new double[2];
            projection.pixelsToCoords(cX, cY, tmpCoord);
            track.findWaypointsNear(waypoints, tmpCoord[0], tmpCoord[1], cX, cY,
                    r, bL);
        }
        return waypoints;
    }

    /**
     * Starts a stroke: the point goes into the last open segment and the path restarts with its
     * origin at that pixel, so later lineTo calls are relative to it.
     */
    public void beginPath(int[] screenCoords) {
        if (projection == null) {
            return;
        }
        projection.pixelsToCoords(screenCoords[0], screenCoords[1],
                latLon);
        MapDataManager mapDataManager = MapDataManager.getInstance();
        float elevation = mapDataManager.elevationAt(latLon[0],
                latLon[1]);

        track.ensureOpenSegment();
        // The segment's strokeColor field carries the stroke colour and strokeWidth carries the line width;
        // draw reads both back from these fields.
        track.getLastSegment().strokeColor = strokeColor;
        track.getLastSegment().strokeWidth = width;
        track.getLastSegment().name = "";
        // Elevations at or below -9999 are stored as 0, e.g. -9999 becomes 0 while -12.5 is kept.
        track.getLastSegment().appendPoint(new TrackPoint2(latLon[1],
                latLon[0], elevation > -9999 ? elevation : 0, 0), true);

        // Adds a PathEntry if ensureOpenSegment created a segment, so the last entry belongs to
        // this segment.
        syncPaths();
        PathEntry pathEntry = pathEntries.get(pathEntries.size() - 1);
        pathEntry.path.reset();
        lastScreen[0] = screenCoords[0];
        lastScreen[1] = screenCoords[1];
        pathEntry.offsetX = screenCoords[0];
        pathEntry.offsetY = screenCoords[1];
        pathEntry.path.moveTo(0, 0);
    }

    /**
     * Trims or pads pathEntries at the end until there is one per segment; new entries are empty
     * and no geometry is rebuilt.
     */
    public final void syncPaths() {
        while (pathEntries.size() > track.getSegments().size()) {
            pathEntries.remove(pathEntries.size() - 1);
        }
        while (track.getSegments().size() > pathEntries.size()) {
            pathEntries.add(new PathEntry());
        }
    }

    @Override
    public void draw(Canvas canvas, int mode, int zoomCenterX,
                     int zoomCenterY, int w, int h, float rotation) {
        if (!drawEnabled) {
            return;
        }
        // Mode 1 draws segment paths, mode 2 waypoint markers, any other mode nothing.
        switch (mode) {
            case 1:
                final int listCount = pathEntries.size();
                final ArrayList<Track.Segment> segments =
                        track.getSegments();
                final int numSegments = segments.size();
                for (int i = 0; i < listCount && i < numSegments; ++i) {
                    final PathEntry pathEntry =
                            pathEntries.get(i);
                    final Track.Segment segment = segments.get(i);
                    strokePaint.setColor(segment.strokeColor);
                    fillPaint.setColor(segment.fillColor);
                    // E.g. a segment width of 6 at scale 2 is stroked 3 wide.
                    strokePaint.setStrokeWidth(segment.strokeWidth / scale);

                    // Moves the stored path from its own origin into canvas coordinates around the
                    // zoom centre; the opposite offset after drawing restores it, and without that
                    // the path would drift further every frame.
                    pathEntry.path.offset(pathEntry.offsetX - zoomCenterX,
                            pathEntry.offsetY - zoomCenterY);
                    boolean shouldDraw = true;
                    if (quickRejectSupported) {
                        // Paths entirely outside the clip are skipped; if the check throws, the
                        // path is drawn anyway.
                        try {
                            shouldDraw = !canvas.quickReject(pathEntry.path,
                                    Canvas.EdgeType.BW);
                        } catch (Exception e) {
                            quickRejectSupported = false;
                        }
                    }
                    if (shouldDraw) {
                        // Locked segments are filled with the colour held in fillColor before the
                        // outline is stroked over them.
                        if (segment.locked) {
                            canvas.drawPath(pathEntry.path, fillPaint);
                        }
                        canvas.drawPath(pathEntry.path, strokePaint);
                    }
                    pathEntry.path.offset(zoomCenterX - pathEntry.offsetX,
                            zoomCenterY - pathEntry.offsetY);
                }
                break;
            case 2:
                // Translations are multiplied by scale under a 1/scale canvas, so at scale 2
                // translate(2dx) still moves dx while the bitmap and label come out at half size.
                canvas.save();
                canvas.scale(1 / scale, 1 / scale);
                for (Waypoint3 waypoint : track.getWaypoints()) {
                    canvas.save();
                    canvas.translate((waypoint.screenX - zoomCenterX) * scale,
                            (waypoint.screenY - zoomCenterY) * scale);
                    canvas.rotate(rotation);
                    if (waypoint.bitmap == null) {
                        waypoint.loadBitmap(true);
                    }
                    // Anchors the bitmap's bottom centre on the waypoint; the name starts
                    // halfWidth to its right.
                    canvas.drawBitmap(waypoint.bitmap,
                            -waypoint.halfWidth, -waypoint.height, null);
                    if (app.settings.wptName) {
                        canvas.drawText(waypoint.getName(),
                                waypoint.halfWidth, 0, labelPaint);
                    }
                    canvas.restore();
                }
                canvas.restore();
                break;
            default:
                break;
        }
    }

    @Override
    public int getPrioridadPintado() {
        return 1050;
    }

    @Override
    public void setPintate(boolean pintate) {
    }

    /**
     * Reprojects all segments and waypoints on the executor for the current projection, then
     * installs the new paths on the UI thread.
     */
    @Override
    public void onTileLoaded(final MapSource mapSource, final int zoomFactor) {
        super.onTileLoaded(mapSource, zoomFactor);
        if (projection == null) {
            return;
        }

        // Hides the stale paths and cancels an earlier rebuild so only the latest one installs.
        drawEnabled = false;
        if (loadTask != null) {
            loadTask.cancel();
        }
        final Projection2 projection = this.projection;
        final Track track = this.track;
        // Shallow copy, so segments added or removed on the UI thread meanwhile do not change this
        // iteration.
        final List<Track.Segment> segments = (List<Track.Segment>)
                track.getSegments().clone();
        loadTask = new BackgroundTask() {
            @Override
            public void run() {
                final ArrayList<PathEntry> pathEntries =
                        new ArrayList<PathEntry>();
                final int[] last = new int[2];
                final int[] screen = new int[2];

                for (Track.Segment segment : segments) {
                    PathEntry pathEntry =
                            new PathEntry();
                    pathEntries.add(pathEntry);
                    GeoPoint firstPoint = segment.firstPoint();
                    if (firstPoint != null) {
                        projection.metersToPixels(
                                firstPoint.latitude,
                                firstPoint.longitude,
                                screen);
                        last[0] = pathEntry.offsetX = screen[0];
                        last[1] = pathEntry.offsetY = screen[1];
                    }
                    try {
                        for (GeoPoint point : segment.pointList()) {
                            projection.metersToPixels(point.latitude,
                                    point.longitude, screen);
                            // Points projecting to the same pixel as the previous one are skipped,
                            // so no zero-length lines are added.
                            if (screen[0] != last[0] || screen[1] != last[1]) {
                                pathEntry.path.lineTo(screen[0] -
                                                pathEntry.offsetX,
                                        screen[1] - pathEntry.offsetY);
                                last[0] = screen[0];
                                last[1] = screen[1];
                            }
                        }
                    } finally {
                        // Runs in finally so it happens even if projecting a point throws.
                        segment.unlockRead();
                    }
                }
                // Checked between phases and again on the UI thread, so a superseded task never
                // replaces the paths.
                if (cancelled) {
                    return;
                }
                for (Waypoint3 waypoint : track.getWaypoints()) {
                    waypoint.project(projection, screen);
                }

                if (cancelled) {
                    return;
                }
                app.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (cancelled) {
                            return;
                        }
                        TrackOverlay.this.pathEntries =
                                pathEntries;
                        // The live segments may have changed while the task ran, so the new list
                        // is trimmed or padded to match.
                        syncPaths();
                        drawEnabled = true;
                        app.initNotifier.post(
                                new RenderDoneEvent());
                    }
                });
            }
        };
        executor.submit(loadTask);
    }

    @Override
    public void setXYMapa(Location posicion, int[] xy) {
    }

    /**
     * Needs beginPath first, since the point goes into the last segment and the last PathEntry.
     */
    public void extendPath(int[] screenCoords) {
        if (projection == null) {
            return;
        }
        // Moves under 5 pixels of Manhattan distance are ignored, e.g. dx 3 plus dy 1 is 4.
        // lastScreen is updated whenever a point is added, so the distance is measured from the
        // last added point.
        if (Math.abs(lastScreen[0] - screenCoords[0]) +
                Math.abs(lastScreen[1] - screenCoords[1]) < 5) {
            return;
        }

        final GeoPoint lastPoint = track.lastPoint();
        projection.pixelsToCoords(screenCoords[0],
                screenCoords[1], latLon);
        // A point with the same coordinates as the track's last point is not added again.
        if (lastPoint != null && lastPoint.longitude == latLon[0]
                && lastPoint.latitude == latLon[1]) {
            return;
        }

        MapDataManager mapDataManager = MapDataManager.getInstance();
        float elevation = mapDataManager.elevationAt(latLon[0],
                latLon[1]);
        track.getLastSegment().appendPoint(new TrackPoint2(
                latLon[1], latLon[0], elevation > -9999f ? elevation : 0, 0),
                true);

        PathEntry pathEntry = pathEntries.get(pathEntries.size() - 1);
        pathEntry.path.lineTo(screenCoords[0] - pathEntry.offsetX,
                screenCoords[1] - pathEntry.offsetY);
        lastScreen[0] = screenCoords[0];
        lastScreen[1] = screenCoords[1];
    }

    /**
     * Places an editable waypoint with the current time, segmentIndex and empty text, and records
     * it for undo.
     */
    public void addWaypoint(final int[] screen) {
        if (projection == null) {
            return;
        }
        projection.pixelsToCoords(screen[0], screen[1], latLon);
        MapDataManager mapDataManager = MapDataManager.getInstance();
        float elevation = mapDataManager.elevationAt(latLon[0],
                latLon[1]);

        PlacedWaypoint waypoint = new PlacedWaypoint(track,
                screen[0], screen[1], latLon[1], latLon[0],
                elevation > -9999f ? elevation : 0,
                new Date(), segmentIndex, "", "");
        waypoint.type = Waypoint3.Type2.EDITABLE;
        track.addAndReload(waypoint);
        actionStack.add(MarkerType.POI);
    }

    /**
     * A POI entry removes whichever waypoint is last in the list, any other entry removes the last
     * segment; the entry is popped even if no waypoint was left.
     */
    public void undoLast() {
        final int undoCount = actionStack.size();
        if (undoCount == 0) {
            return;
        }

        final MarkerType lastAction = actionStack.get(undoCount - 1);
        if (lastAction == MarkerType.POI) {
            final ArrayList<Waypoint3> waypoints = track.getWaypoints();
            if (waypoints.size() > 0) {
                removeWaypoint(waypoints.get(waypoints.size() - 1));
            }
        } else {
            removeLastSegment();
        }
        actionStack.remove(undoCount - 1);
    }

    /**
     * Drops the last segment and its PathEntry together; syncPaths then repairs any earlier count
     * mismatch.
     */
    public final void removeLastSegment() {
        final int segmentCount = track.getSegments().size();
        final int pathCount = pathEntries.size();
        if (segmentCount > 0) {
            track.removeLastSegment();
            if (pathCount > 0) {
                pathEntries.remove(pathCount - 1);
            }
            syncPaths();
        }
    }

    @Override
    public int compareTo(MapLayer2 otro) {
        return 1050 - otro.getPrioridadPintado();
    }

    @Override
    public void release() {
    }

    /**
     * A segment under 3 points is emptied and removed unless it is the only one, e.g. a 2-point
     * first segment stays empty; nothing is pushed for undo.
     */
    public void finishPoint() {
        Track.Segment segment = track.getLastSegment();
        if (segment.size() < 3) {
            final int segmentCount = track.getSegments().size();
            segment.replacePoints(new ArrayList<TrackPoint2>());
            if (segmentCount > 1) {
                removeLastSegment();
            }
            return;
        }

        // Closes the ring by appending the first point again and drawing back to it; locked makes
        // draw fill it with fillColor.
        if (autoAdd) {
            TrackPoint2 p0 = segment.firstPoint();
            if (projection != null) {
                PathEntry pathEntry =
                        pathEntries.get(pathEntries.size() - 1);
                int[] screen = new int[2];
                projection.metersToPixels(p0.latitude, p0.longitude,
                        screen);
                pathEntry.path.lineTo(screen[0] - pathEntry.offsetX,
                        screen[1] - pathEntry.offsetY);
            }
            segment.appendPoint(p0, true);
            segment.fillColor = fillColor;
            segment.locked = true;
            segment.polygon = true;
            segment.visible = true;
            segment.elevated = true;
        }

        actionStack.add(MarkerType.PUNTO);
    }

    @Override
    public void setNivelZoom(float nf) {
        this.scale = nf;
        strokePaint.setStrokeWidth(app.settings.pathWidth / scale);
    }

    /**
     * Sets a copy without this waypoint rather than editing the shared list; only waypoints with
     * dbId above -1 get removeAsync.
     */
    public final void removeWaypoint(Waypoint3 waypoint) {
        final ArrayList<Waypoint3> waypoints =
                (ArrayList<Waypoint3>) track.getWaypoints().clone();
        waypoints.remove(waypoint);
        track.setWaypoints(waypoints);
        if (waypoint.dbId > -1) {
            waypoint.removeAsync();
        }
    }

    /**
     * Null is ignored; otherwise the screen position is refreshed when a projection exists, and
     * the waypoint is marked editable and passed to replaceWaypoint.
     */
    public void addExistingWaypoint(Waypoint3 waypoint) {
        if (waypoint != null) {
            if (projection != null) {
                waypoint.project(projection, new int[2]);
            }
            waypoint.type = Waypoint3.Type2.EDITABLE;
            track.replaceWaypoint(waypoint);
        }
    }

    /**
     * The old track is captured in oldTrack before reassignment, and its waypoints, if any, are
     * saved through the application executor.
     */
    public void clearTrack() {
        if (track.getWaypoints().size() > 0) {
            final Track oldTrack = track;
            Aplicacion.instance.getExecutor().execute(
                    new Runnable() {
                        @Override
                        public void run() {
                            TrackOverlay.saveTrack(oldTrack);
                        }
                    });
        }
        track = new Track();
        pathEntries.clear();
        syncPaths();
    }

    public Track getTrack() {
        return track;
    }

    public void setAutoAdd(boolean autoAdd) {
        this.autoAdd = autoAdd;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }

    public enum MarkerType {
        PUNTO, POI
    }

    /**
     * Segment path in pixels relative to offsetX and offsetY, the pixel of the segment's first
     * point when built.
     */
    public static class PathEntry {
        public Path path = new Path();
        public int offsetX, offsetY;
    }
}
