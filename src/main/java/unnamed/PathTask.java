/*
 * Projects the loaded routes onto the current map projection off the UI thread and hands the
 * result to the overlay on the UI thread. run builds one Path per track from its segments, with
 * coordinates relative to the track's first point, and drops consecutive points that land on the
 * same pixel. It also projects waypoints, fills the navigation-circle radii, builds or re-projects
 * the slope paths and prepares the kilometre-marker track. finish then publishes everything into
 * the overlay and tracker. cancelled is checked between segments and tracks, so a newer task can
 * supersede this one.
 */
package unnamed;

import android.graphics.Path;

import java.util.ArrayList;

public class PathTask extends BackgroundTask {
    private final RouteOverlay overlay;
    private final ArrayList tracks;
    private final Projection2 projection;
    private final ArrayList polylines;
    private final SlopeColorizer.PathSet pathSet;
    private final Track track;
    private final boolean flag;
    private final Track altTrack;

    /**
     * Posted to the UI thread at the end of run. It does nothing once cancelled, so a superseded
     * task never overwrites a newer task's output. drawEnabled is set back to true only here;
     * onTileLoaded turns it off before it submits the task.
     */
    private void finish(ArrayList newPaths, SlopeColorizer.PathSet result, Projection2 proyeccion, int[] punto, float[] wptRadius, Track altRoute) {
        if (!cancelled) {
            overlay.drawLabels = overlay.tracker.app.settings.wptName;
            overlay.paths = newPaths;
            overlay.tracker.routeOverlayData = result;
            // punto is only a scratch output buffer here. The partner marker and the current
            // waypoint are reprojected with the same projection as the paths, so they line up.
            overlay.tracker.emptyWpt.project(proyeccion, punto);
            if (overlay.tracker.currentWpt != null) {
                overlay.tracker.currentWpt.project(proyeccion, punto);
                // The radii are replaced only while a waypoint is being navigated; otherwise the
                // previous values stay.
                overlay.circleRadii = wptRadius;
            }
            overlay.tracker.defaultRoute = altRoute;
            overlay.tracker.routeReady = true;
            overlay.drawEnabled = true;
            overlay.tracker.app.initNotifier.post(new RenderDoneEvent());
        }
    }

    @Override
    public void run() {
        // mayor holds the last pixel added to the path and is used to drop duplicates. punto
        // receives each metersToPixels result. In draw, wptRadius[1] is used as the circle radius
        // in pixels and wptRadius[0] as the distance label.
        int[] mayor = new int[2];
        int[] punto = new int[2];
        float[] wptRadius = new float[]{0.0F, 0.0F};

        //construir los segmentos paths para dibujar
        for (Track routeTrk : (ArrayList<Track>) tracks) {
            SlopeColorizer.Polyline polyline = new SlopeColorizer.Polyline();
            polyline.path = new Path();
            // el origen de cada path es el punto inicial de la ruta
            GeoPoint puntoIniPx = routeTrk.firstTrackPoint();
            // Path coordinates are stored relative to this origin, so draw can shift a path by
            // origin minus window position with Path.offset. Without a first point the origin
            // keeps its initial value.
            if (puntoIniPx != null) {
                projection.metersToPixels(puntoIniPx.latitude, puntoIniPx.longitude, punto);
                polyline.originX = punto[0];
                polyline.originY = punto[1];
            }
            for (Track.Segment segment : routeTrk.getSegments()) {
                // The finally block releases the segment's read lock even if projection throws.
                try {
                    ArrayList<TrackPoint2> puntosTraza = segment.pointList();
                    int totalPts = puntosTraza.size();
                    if (totalPts > 0) {
                        TrackPoint2 primerPunto = puntosTraza.get(0);
                        projection.metersToPixels(primerPunto.latitude, primerPunto.longitude, punto);
                        // moveTo starts a new subpath for each segment, so separate segments are
                        // not joined by a line.
                        polyline.path.moveTo(punto[0] - polyline.originX, punto[1] - polyline.originY);
                        mayor[0] = punto[0];
                        mayor[1] = punto[1];
                    }
                    for (int idx = 1; idx < totalPts; idx++) {
                        TrackPoint2 nextPoint = puntosTraza.get(idx);
                        projection.metersToPixels(nextPoint.latitude, nextPoint.longitude, punto);
                        // For example, if two consecutive points both project to (100,200), the
                        // second adds no lineTo. Only pixel-distinct points extend the path.
                        if (punto[0] != mayor[0] || punto[1] != mayor[1]) {
                            polyline.path.lineTo(punto[0] - polyline.originX, punto[1] - polyline.originY);
                            mayor[0] = punto[0];
                            mayor[1] = punto[1];
                        }
                    }
                } finally {
                    segment.unlockRead();
                }
                // Checked after every segment, so a cancelled task stops early and leaves its
                // polyline unadded.
                if (cancelled) return;
            }
            for (Waypoint3 wpt : routeTrk.getWaypoints())
                wpt.project(projection, punto);
            // currentWpt is read from the tracker on each track pass; computeScaleBar writes its
            // two radii into wptRadius.
            GeoPoint wpt = overlay.tracker.currentWpt;
            if (wpt != null)
                ScaleBarCalculator.computeScaleBar(projection, wpt.latitude, wpt.longitude, wptRadius);
            if (cancelled) return;
            // A polyline is added only after its whole track has been processed without
            // cancellation.
            polylines.add(polyline);
        }

        overlay.genericWptIcon = overlay.tracker.app.settings.wptPin;

        // procesar pistas de pendientes de la ruta
        SlopeColorizer.PathSet result = pathSet;
        // Slope paths are handled only when slope preview is on and a current route exists. A null
        // pathSet is built from scratch; an existing one is only re-projected. Otherwise the
        // passed pathSet is kept as is.
        if (overlay.tracker.appPendientes) {
            // solo si esta cargada la pista asociada
            if (track != null) {
                if (result == null)
                    result = SlopeColorizer.buildPaths(track, projection);
                else
                    result = SlopeColorizer.projectPaths(pathSet, projection);
            }
        }
        final SlopeColorizer.PathSet finalResult = result;

        Track altRoute;
        // flag is the tracker's routeReady at submission. When it is true, the existing marker
        // track is reused; otherwise a new one is created from the current route. Either way its
        // waypoints are projected for this zoom. With km markers off, altTrack passes through
        // unprojected.
        if (overlay.showKm) {
            altRoute = flag ? altTrack : TrackLoader.createMarkerTrack(track);
            // convertir los waypoints a coordenadas fisicas
            for (Waypoint3 wpt : altRoute.getWaypoints())
                wpt.project(projection, punto);
        } else {
            altRoute = altTrack;
        }
        final Track finalAltRoute = altRoute;

        // polylines is the fresh list that onTileLoaded passed in, so finish swaps overlay.paths
        // whole instead of changing the list draw is reading.
        overlay.tracker.app.runOnUiThread(() -> finish(polylines, finalResult, projection, punto, wptRadius, finalAltRoute));
    }

    /**
     * All arguments are snapshots that RouteOverlay.onTileLoaded takes from the tracker when it
     * creates the task.
     */
    public PathTask(RouteOverlay overlay, ArrayList tracks, Projection2 projection, ArrayList polylines, SlopeColorizer.PathSet pathSet, Track track, boolean flag, Track altTrack) {
        this.overlay = overlay;
        this.tracks = tracks;
        this.projection = projection;
        this.polylines = polylines;
        this.pathSet = pathSet;
        this.track = track;
        this.flag = flag;
        this.altTrack = altTrack;
    }
}
