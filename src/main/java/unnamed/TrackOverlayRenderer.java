/*
 * Draws the overlay service's entries on the map canvas in two passes: pass 1 fills and strokes
 * each visible path, and pass 2 places waypoint bitmaps and names. onTileLoaded turns painting off
 * and submits a RenderTask, which rebuilds the paths through the static helpers that reach this
 * class's private state; painting comes back when the task finishes. Paths are stored relative to
 * their first projected point, so draw shifts each path onto the screen and shifts it back
 * afterwards. A pass that takes longer than 120 ms turns off labels and text on paths until the
 * next rebuild.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;
import android.graphics.Typeface;
import android.location.Location;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the overlay tracks and their waypoints on the map.
 */

public class TrackOverlayRenderer extends MapOverlay2 {
    /**
     * Fixed drawing priority, returned by getPrioridadPintado and used by compareTo.
     */
    private static final int PRIORITY = 200;
    private Paint strokePaint, fillPaint, textPaint;
    final OverlayLayerService overlay;
    private Bitmap icon;
    /**
     * painting gates draw. RenderTask sets drawLabels, slowRender and manyPoints after each
     * rebuild. showText comes from the profile and decides slowRender.
     */
    private boolean  drawLabels, showText, slowRender, manyPoints, painting, quickRejectEnabled;
    private int iconRadius, currentZoom;
    /**
     * Scale factor set through setNivelZoom. Stroke widths and the waypoint pass are divided by
     * it.
     */
    private float zoom;
    /**
     * The task currently rebuilding paths; it is cancelled when a newer rebuild starts.
     */
    private BackgroundTask renderTask;
    private final int priority;

    public TrackOverlayRenderer(OverlayLayerService parent) {
        overlay = parent;
        priority = PRIORITY;
        quickRejectEnabled = true;
    }

    @Override
    public void initialize() {
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Aplicacion appContext = Aplicacion.instance;
        iconRadius = (int) (appContext.settings.screenDensity * 6.0F);
        icon = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.bola_36);
        // Compact icons are drawn centred, so half the icon height is their offset.
        iconRadius = icon.getHeight() / 2;
        zoom = 1f;
        strokePaint.setStyle(Paint.Style.STROKE);
        fillPaint.setStyle(Paint.Style.FILL);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.LEFT);
    }

    @Override
    public void draw(Canvas c, int i, int offsetX, int offsetY, int canvasWidth, int canvasHeight, float heading) {
        if (!painting) {
            return;
        }
        long now = System.currentTimeMillis();
        switch (i) {
            case 1:
                // The negated offsets plus screenOffset move each relative path onto the canvas.
                // The same amount is subtracted after drawing, so the stored path keeps its
                // relative coordinates.
                offsetX = -offsetX;
                offsetY = -offsetY;
                for (OverlayLayerService.TrackEntry e : OverlayLayerService.getEntries(overlay)) {
                    if (!e.visible) continue;
                    int size = e.segments.size();
                    for (int j = 0; j < size; j++) {
                        OverlayLayerService.OverlayPath p = e.segments.get(j);
                        if (!p.visible) {
                            continue;
                        }
                        // paths are stored relative to their first point
                        p.path.offset(offsetX + p.screenOffset[0], offsetY + p.screenOffset[1]);
                        boolean drawn = true;
                        try {
                            // quickReject skips paths that lie entirely outside the canvas clip.
                            if (quickRejectEnabled) {
                                drawn = !c.quickReject(p.path, Canvas.EdgeType.BW);
                            }
                        } catch (Exception err) {
                            // stop using quickReject once it has failed
                            quickRejectEnabled = false;
                        }
                        if (drawn) {
                            // save and restore bracket the clipping below, so holes cut for one
                            // path do not affect the next.
                            c.save();
                            if (slowRender) {
                                if (p.segment.name != null) {
                                    // The segment's name is drawn along the path, 4 pixels above
                                    // it, only while slowRender is on.
                                    c.drawTextOnPath(p.segment.name, p.path, 0, -4, textPaint);
                                }
                            }
                            // clip out the following connected paths
                            for (int k = j + 1; k < size; k++) {
                                OverlayLayerService.OverlayPath sub = e.segments.get(k);
                                // Each connected path right after p is removed from the clip and j
                                // moves past it, so it is drawn only as a hole in p. For example,
                                // outer, connected, connected, plain clips two holes, and the loop
                                // resumes at the plain path.
                                if (sub.connected) {
                                    sub.path.offset(offsetX + sub.screenOffset[0], offsetY + sub.screenOffset[1]);
                                    c.clipPath(sub.path, Region.Op.DIFFERENCE);
                                    sub.path.offset(-offsetX - sub.screenOffset[0], -offsetY - sub.screenOffset[1]);
                                    j++;
                                } else {
                                    break;
                                }
                            }
                            boolean alreadyPainted = false;
                            // Fill is drawn only for segments with visible and locked set and a
                            // non-zero fill colour.
                            if (p.segment.visible && p.segment.locked && p.fillColor != 0) {
                                alreadyPainted = true;
                                fillPaint.setColor(p.fillColor);
                                c.drawPath(p.path, fillPaint);
                            }
                            // The stroke is drawn when strokeWidth is positive and the fill was
                            // skipped, the segment is not visible, or it is elevated. The width is
                            // divided by zoom, so 4 at zoom 2 gives 2.
                            if (p.strokeWidth > 0
                                    && (!p.segment.visible
                                    || !alreadyPainted
                                    || p.segment.visible
                                    && p.segment.elevated)) {
                                strokePaint.setStrokeWidth(p.strokeWidth / zoom);
                                strokePaint.setColor(p.strokeColor);
                                c.drawPath(p.path, strokePaint);
                            }

                            c.restore();
                        }
                        p.path.offset(-offsetX - p.screenOffset[0], -offsetY - p.screenOffset[1]);
                    }
                }
                break;
            case 2:
                // Waypoints are skipped entirely when the service hides them or below the minimum
                // zoom from settings.
                if (!OverlayLayerService.isShowWaypoints(overlay) || currentZoom < overlay.app.settings.wptMinZoom)
                    break;
                c.save();
                // The canvas is scaled by 1/zoom and positions are multiplied by zoom, so each
                // waypoint lands at screenX - offsetX while its bitmap and text are drawn at the
                // reduced scale.
                float scale = 1f / zoom;
                c.scale(scale, scale);
                for (OverlayLayerService.TrackEntry e : OverlayLayerService.getEntries(overlay)) {
                    if (!e.visible) continue;
                    for (OverlayLayerService.WaypointGroup g : e.waypointGroups) {
                        if (!g.visible) continue;
                        for (PlacedWaypoint p : g.waypoints) {
                            // Each waypoint has its own zoom window, from priority up to radius.
                            // For example, values of 12 and 18 hide it at zoom 10 and show it at
                            // zoom 15.
                            if (currentZoom < p.priority || currentZoom > p.radius) {
                                continue;
                            }
                            float wpx = (p.screenX - offsetX) * zoom;
                            float wpy = (p.screenY - offsetY) * zoom;
                            // Only points inside the maxViewSize square, compared in scaled units,
                            // are drawn.
                            if (wpx > 0 && wpy > 0 && wpx < overlay.app.settings.maxViewSize && wpy < overlay.app.settings.maxViewSize) {
                                c.translate(wpx, wpy);
                                // The rotation by heading and the translation are both undone
                                // after drawing, so the canvas is back in place for the next
                                // waypoint.
                                c.rotate(heading);
                                if (manyPoints) {
                                    c.drawBitmap(icon, -iconRadius, -iconRadius, null);
                                    if (drawLabels && currentZoom >= overlay.app.settings.wptNameMinZoom) {
                                        c.drawText(p.getName(), iconRadius, iconRadius, textPaint);
                                    }
                                } else {
                                    if (p.bitmap == null) {
                                        // The waypoint bitmap is loaded on first draw while it is
                                        // still null.
                                        p.loadBitmap(true);
                                    }
                                    Bitmap bmp = p.bitmap;
                                    // The bitmap is anchored on the point at its bottom centre.
                                    c.drawBitmap(bmp, -p.halfWidth, -p.height, null);
                                    if (drawLabels && currentZoom >= overlay.app.settings.wptNameMinZoom) {
                                        c.drawText(p.getName(), p.halfWidth, 0, textPaint);
                                    }
                                }
                                c.rotate(-heading);
                                c.translate(-wpx, -wpy);
                            }

                        }
                    }
                }
                c.restore();
                break;
        }
        // drawing was slow: skip waypoint names and path names until the next rebuild
        if (System.currentTimeMillis() - now > 120) {
            slowRender = false;
            drawLabels = false;
        }
    }

    /**
     * Projects each point to map pixels. The first point becomes screenOffset and the rest become
     * lineTo offsets from it, so the path starts at its origin. For example, a first point at
     * (1000, 500) and a second at (1010, 520) give lineTo(10, 20).
     */
    private void buildPath(Projection2 map, OverlayLayerService.OverlayPath p) {
        Track.Segment pl = p.segment;
        final int[] tmp = new int[2];
        try {

            ArrayList<TrackPoint2> points = pl.pointList();
            int size = points.size();
            // A segment with no points keeps its previous path and offset.
            if (size > 0) {
                Path path = new Path();
                GeoPoint t = points.get(0);
                map.metersToPixels(t.latitude, t.longitude, tmp);
                p.screenOffset[0] = tmp[0];
                p.screenOffset[1] = tmp[1];
                for (int k = 1; k < size; k++) {
                    t = points.get(k);
                    map.metersToPixels(t.latitude, t.longitude, tmp);
                    path.lineTo(tmp[0] - p.screenOffset[0], tmp[1] - p.screenOffset[1]);
                }
                p.path = path;
            }
        } finally {
            // unlockRead runs in finally, so it is reached even if projecting a point throws.
            pl.unlockRead();
        }
    }

    /**
     * Rebuilds the screen paths of all entries in the background.
     */
    @Override
    public void onTileLoaded(MapSource m, int paintOps) {
        super.onTileLoaded(m,paintOps);
        // Without a projection no path can be built, so nothing is rebuilt.
        if (projection == null) {
            return;
        }
        // This layer's zoom is stored for the waypoint zoom checks in draw and for the
        // compact-icon rule in RenderTask.
        currentZoom = mapView.layers[layerIndex].zoom;
        final ArrayList<OverlayLayerService.TrackEntry> entries = OverlayLayerService.getEntries(overlay);
        final int entriesCount = entries.size();
        if (entriesCount == 0) {
            return;
        }
        // Painting stays off until the new task finishes, so draw never uses half-built paths. Any
        // earlier task is cancelled first.
        painting = false;
        if (renderTask != null) {
            renderTask.cancel();
        }
        // The task gets the current entries list; addTrack swaps in a new list instead of changing
        // this one.
        renderTask = new RenderTask(this, entries);
        executor.submit(renderTask);
    }

    /**
     * Projects every waypoint of the visible groups to screen coordinates and returns how many
     * there are. Hidden groups are neither projected nor counted.
     */
    private int countWaypoints(Projection2 map, OverlayLayerService.TrackEntry e) {
        int[] tmp = new int[2];
        int count = 0;
        for (OverlayLayerService.WaypointGroup g : e.waypointGroups) {
            if (!g.visible) continue;
            for (PlacedWaypoint p : g.waypoints) {
                p.project(map, tmp);
            }
            count += g.waypoints.size();
        }
        return count;
    }

    /**
     * These static helpers let RenderTask read and set private state; each setter returns the
     * value it set.
     */
    public static boolean setManyPoints(TrackOverlayRenderer renderer, boolean manyPoints) {
        renderer.manyPoints = manyPoints;
        return manyPoints;
    }

    public static int getZoomIndex(TrackOverlayRenderer renderer) {
        return renderer.currentZoom;
    }

    public static boolean setLabelsVisible(TrackOverlayRenderer renderer, boolean drawLabels) {
        renderer.drawLabels = drawLabels;
        return drawLabels;
    }

    public static boolean setSlowRender(TrackOverlayRenderer renderer, boolean slowRender) {
        renderer.slowRender = slowRender;
        return slowRender;
    }

    public static boolean isShowText(TrackOverlayRenderer renderer) {
        return renderer.showText;
    }

    public static boolean setPainting(TrackOverlayRenderer renderer, boolean painting) {
        renderer.painting = painting;
        return painting;
    }

    /**
     * getMap and getMapProjection both return the current projection.
     */
    public static Projection2 getMap(TrackOverlayRenderer renderer) {
        return renderer.projection;
    }

    public static void buildPathFor(TrackOverlayRenderer renderer, Projection2 map, OverlayLayerService.OverlayPath p) {
        renderer.buildPath(map, p);
    }

    public static Projection2 getMapProjection(TrackOverlayRenderer renderer) {
        return renderer.projection;
    }

    public static int countWaypointsFor(TrackOverlayRenderer renderer, Projection2 map, OverlayLayerService.TrackEntry e) {
        return renderer.countWaypoints(map, e);
    }

    @Override
    public void setNivelZoom(float n) {
        zoom = n;
    }

    @Override
    public void loadPreferences() {
        final Aplicacion app = Aplicacion.instance;
        // Labels are white when whiteLabels is set, otherwise the configured colour. showText
        // defaults to false.
        textPaint.setColor(app.settings.whiteLabels ? Color.WHITE : overlay.app.settings.colorLetter);
        textPaint.setTextSize(overlay.app.settings.wptTextSize);
        showText = PreferenceProfiles.getProfilePrefs(overlay.app.settings.currentProfile).getBoolean("over_text", false);
    }

    @Override
    public void setXYMapa(Location l, int[] center) {
    }

    @Override
    public int getPrioridadPintado() {
        return PRIORITY;
    }

    @Override
    public List<Waypoint3> filterVisible(List<Waypoint3> points, int left, int bottom, float width, float height) {
        // Converts the left/bottom pixel corner to map coordinates, lets each track add its
        // waypoints near that area into points, and returns the same list. With no map view the
        // list is returned unchanged.
        MapSource m = this.mapView;
        if (m != null) {
            final double[] modelSquare = {0, 0};
            m.layers[layerIndex].getProjection().pixelsToCoords(left, bottom, modelSquare);
            for (Track trk : OverlayLayerService.getTracks(overlay)) {
                trk.findWaypointsNear(points, modelSquare[0], modelSquare[1], left, bottom, width, height);
            }
        }
        return points;
    }

    @Override
    public void setPintate(boolean p) {
        painting = p;
    }
    @Override
    public int compareTo(MapLayer2 o) {
        // Orders layers by ascending priority value: 200 against 300 gives -100, so this layer
        // sorts first.
        return priority-o.getPrioridadPintado();
    }
}
