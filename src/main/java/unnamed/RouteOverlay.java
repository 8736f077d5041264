/*
 * Map layer that draws the loaded routes, their waypoints, kilometre markers, the partner marker
 * and the waypoint-navigation range circles. onTileLoaded cancels any running PathTask and submits
 * a new one, and it disables drawing until that task's finish installs fresh pixel paths. draw
 * then renders from those precomputed paths in two passes chosen by its zoom argument: 1 for paths
 * and circles, 2 for icons and labels. Paints are created in initialize, coloured and sized in
 * loadPreferences and rescaled in setNivelZoom. Widths and arrow sizes are divided by scale so
 * they keep their on-screen size when the canvas is scaled.
 */
package unnamed;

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

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.util.ArrayList;
import java.util.List;

public class RouteOverlay extends MapOverlay2 {
    /**
     * Baseline for kilometre-marker text, set in initialize to 0.56 of iconY so the text sits
     * inside the marker bitmap.
     */
    public float labelY;
    /**
     * False while a PathTask is rebuilding paths; draw returns at once in that state.
     */
    public boolean drawEnabled;
    /**
     * Virtual zoom factor set by setNivelZoom; stroke widths are divided by it and icon positions
     * multiplied by it.
     */
    public float scale;
    /**
     * Zoom level of the layer, compared with each waypoint's zoom range, the label minimum zoom
     * and the km-marker thresholds.
     */
    public int zoomLevel;
    public boolean pathEffectEnabled;
    public boolean genericWptIcon;
    /**
     * The most recently submitted PathTask, kept so the next tile load can cancel it.
     */
    public BackgroundTask pathTask;
    public boolean circleWpt;
    public boolean drawLabels;
    public int halfWidth;
    public Bitmap wptBitmap;
    public Bitmap kmBitmap;
    public CornerPathEffect cornerEffect;
    public ComposePathEffect dashEffect;
    public Paint textPaint;
    public Paint kmTextPaint;
    public Paint pathPaint;
    public Paint arrowPaint;
    public Paint routePaint;
    public Paint highlightPaint;
    public Paint circlePaint;
    /**
     * iconX and iconY place kmBitmap centred horizontally with its bottom edge on the waypoint.
     */
    public float iconX;
    public float iconY;
    public final RouteTracker tracker;
    public final int priority;
    public final float arrowSize;
    public final float labelSize;
    /**
     * One polyline per route in the tracker's order; the last one is the active route and is drawn
     * with pathPaint or arrows.
     */
    public ArrayList<SlopeColorizer.Polyline> paths;
    public boolean showKm;
    /**
     * Turned off for good the first time quickReject throws, so every path is then drawn without
     * the visibility test.
     */
    public boolean quickRejectEnabled;
    public float[] circleRadii;

    /**
     * arrowSize is the screen density and labelSize is 12 times it. initialize is called again
     * here because tracker is only set now.
     */
    public RouteOverlay(RouteTracker tmr) {
        tracker = tmr;
        priority = 100;
        arrowSize = Aplicacion.instance.settings.screenDensity;
        labelSize = tmr.app.settings.screenDensity * 12.0F;
        paths = new ArrayList<>();
        showKm = true;
        quickRejectEnabled = true;
        circleRadii = new float[]{0.0F, 0.0F};
        initialize();
    }

    @Override
    public List<Waypoint3> filterVisible(List<Waypoint3> wpts, int x, int y, float w, float h) {
        MapSource source = mapView;
        if (source != null) {
            double[] geo = new double[]{0.0, 0.0};
            source.layers[layerIndex].getProjection().pixelsToCoords(x, y, geo);
            for (Track jp : tracker.routes) {
                jp.findWaypointsNear(wpts, geo[0], geo[1], x, y, w, h);
            }
        }
        return wpts;
    }

    @Override
    public void initialize() {
        // The base constructor calls this before tracker is set; the constructor calls it again.
        if (tracker == null) return;
        // inicializar todos los paints
        scale = 1.0F;
        wptBitmap = BitmapFactory.decodeResource(tracker.app.getResources(), R.drawable.bola_36);
        kmBitmap = BitmapFactory.decodeResource(tracker.app.getResources(), R.drawable.wpts_km);
        cornerEffect = new CornerPathEffect(10.0F);
        // Android's ComposePathEffect applies the inner effect first, so corners are rounded with
        // radius 10 before the dash pattern (10 on, 5 off, 5 on, 5 off, phase 3) is applied.
        dashEffect = new ComposePathEffect(new DashPathEffect(new float[]{10.0F, 5.0F, 5.0F, 5.0F}, 3.0F), cornerEffect);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        kmTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        routePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStyle(Paint.Style.STROKE);
        arrowPaint.setStyle(Paint.Style.STROKE);
        routePaint.setStyle(Paint.Style.STROKE);
        highlightPaint.setStyle(Paint.Style.STROKE);
        routePaint.setPathEffect(dashEffect);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        // Half the generic waypoint bitmap's width, used on both axes to centre it on the
        // waypoint.
        halfWidth = wptBitmap.getWidth() / 2;
        // bitmap bandera
        tracker.emptyWpt.loadBitmap(true);
        // For example, a 40x50 marker bitmap gives iconX -20, iconY -50 and labelY -28.
        iconX = -kmBitmap.getWidth() / 2.0F;
        iconY = -kmBitmap.getHeight();
        labelY = iconY * 0.56F;
    }

    @Override
    public void loadPreferences() {
        AppSettings settings = tracker.app.settings;
        // All stroke widths are divided by the current scale, as setNivelZoom does, so lines keep
        // the same width on screen.
        pathPaint.setColor(settings.colorTrackActive);
        pathPaint.setStrokeWidth(settings.pathWidth / scale);

        arrowPaint.setColor(0xff000000);
        arrowPaint.setStrokeWidth(settings.pathWidth / scale);

        highlightPaint.setStrokeWidth(settings.pathWidth / scale);

        routePaint.setColor(settings.colorTrackOld);
        routePaint.setStrokeWidth(settings.routeWidth / scale);

        // si esta en modo mono todo blanco
        textPaint.setColor(Aplicacion.instance.settings.monoMode ? 0xffffffff : settings.colorLetter);

        textPaint.setTextSize(settings.wptTextSize);
        kmTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        kmTextPaint.setColor(0xff000000);
        kmTextPaint.setTextSize(labelSize);

        Rect bands = new Rect();
        textPaint.getTextBounds("yY", 0, 2, bands);

        SharedPreferences mSharedPrefs = PreferenceProfiles.getProfilePrefs(settings.currentProfile);

        // The circle colour falls back to the given packed ARGB default when the profile has no
        // value.
        circlePaint.setColor(mSharedPrefs.getInt("circ_wpt", -1330663505));
        pathEffectEnabled = mSharedPrefs.getBoolean("path_effect", true);
        circleWpt = mSharedPrefs.getBoolean("circle_wpt", true);

        circlePaint.setStrokeWidth(settings.circlesWidth / scale);
        // With path effects on, the active route gets arrow stamps and old routes get dashes. With
        // them off, both paths draw as plain strokes.
        if (pathEffectEnabled)
            updatePathEffects();
        else {
            pathPaint.setPathEffect(null);
            routePaint.setPathEffect(null);
        }

        showKm = mSharedPrefs.getBoolean("pinta_km", false);
    }

    @Override
    public void draw(Canvas lienzo, int zoom, int winX, int winY, int leftInWin, int buttonYInWin, float orientacion) {
        // Nothing is drawn while a PathTask is running, so half-built paths are never shown.
        if (!drawEnabled)
            return;

        long inicio = System.currentTimeMillis();

        // zoom selects the pass: 1 draws paths and circles; 2 draws icons and labels only above
        // the waypoint minimum zoom. Any other value draws nothing but is still timed.
        if (zoom != 1) {
            if (zoom == 2 && zoomLevel >= tracker.app.settings.wptMinZoom) {
                lienzo.save();
                // The canvas is scaled by 1/scale so bitmaps and text stay their natural size.
                // Positions are multiplied by scale to compensate; with scale 2 and an offset of
                // 50, the translate of 100 lands at 50 on screen.
                lienzo.scale(1.0F / scale, 1.0F / scale);

                // dibujar cada ruta
                for (Track routeTrk : tracker.routes) {
                    // dibujar cada waypoint
                    for (Waypoint3 waypoint : routeTrk.getWaypoints()) {
                        // A waypoint is shown only when zoomLevel lies between its priority and
                        // radius values, inclusive.
                        if (zoomLevel < waypoint.priority || zoomLevel > waypoint.radius)
                            continue;
                        float xT = (waypoint.screenX - winX) * scale;
                        float yT = scale * (waypoint.screenY - winY);
                        // Waypoints at or beyond either edge of the box from 0 to maxViewSize, in
                        // scaled coordinates, are skipped.
                        if (xT <= 0.0F || yT <= 0.0F)
                            continue;
                        float limite = tracker.app.settings.maxViewSize;
                        if (xT >= limite || yT >= limite)
                            continue;
                        // translate and rotate are undone in reverse order below instead of with
                        // save and restore, so the canvas is back to its base state for the next
                        // waypoint.
                        lienzo.translate(xT, yT);
                        lienzo.rotate(orientacion);

                        if (genericWptIcon)
                            lienzo.drawBitmap(wptBitmap, -halfWidth, -halfWidth, null);
                        else {
                            // Waypoint bitmaps are loaded lazily the first time they are drawn.
                            if (waypoint.bitmap == null)
                                waypoint.loadBitmap(true);
                            lienzo.drawBitmap(waypoint.bitmap, -waypoint.halfWidth, -waypoint.halfHeight, null);
                        }

                        // drawLabels can be cleared by a slow frame, which hides all names until
                        // finish resets it from settings.
                        if (drawLabels && zoomLevel >= tracker.app.settings.wptNameMinZoom)
                            lienzo.drawText(waypoint.getName(), waypoint.halfWidth, 0.0F, textPaint);

                        lienzo.rotate(-orientacion);
                        lienzo.translate(-xT, -yT);
                    }
                }

                // pintar indices km o millas
                if (showKm && zoomLevel > 7) {
                    ArrayList<Waypoint3> wpts = tracker.defaultRoute.getWaypoints();
                    int total = wpts.size();
                    // mostrar cada 10, 5 o 1 dependiendo del zoom
                    int every = zoomLevel > 13 ? 1 : zoomLevel > 10 ? 5 : 10;
                    for (int i = every - 1; i < total; i += every) {
                        Waypoint3 waypoint = wpts.get(i);
                        lienzo.save();
                        lienzo.translate((waypoint.screenX - winX) * scale, scale * (waypoint.screenY - winY));
                        lienzo.rotate(orientacion);
                        lienzo.drawBitmap(kmBitmap, iconX, iconY, null);
                        float textX = -kmTextPaint.measureText(waypoint.getName()) / 2.0F;
                        lienzo.drawText(waypoint.getName(), textX, labelY, kmTextPaint);
                        lienzo.restore();
                    }
                }

                // dibujar punto partner
                if (tracker.showPartner && tracker.tracking) {
                    Waypoint3 partner = tracker.emptyWpt;
                    lienzo.save();
                    lienzo.translate(scale * (partner.screenX - winX), scale * (partner.screenY - winY));
                    lienzo.rotate(orientacion);
                    lienzo.drawBitmap(partner.bitmap, -partner.halfWidth, -partner.halfHeight, null);
                    lienzo.restore();
                }

                lienzo.restore();
            }
        } else {
            // el punto cuando se esta navegando
            if (circleWpt && tracker.app.settings.wptNavActive && tracker.currentWpt != null) {
                lienzo.save();
                lienzo.translate(tracker.currentWpt.screenX - winX, tracker.currentWpt.screenY - winY);
                lienzo.drawCircle(0.0F, 0.0F, circleRadii[1], circlePaint);
                double radio = circleRadii[0];
                lienzo.drawText(String.format(radio >= 1.0 ? "%.0f %s" : "%.2f %s", radio, tracker.app.settings.distanceUnitLabel), 0.0F, circleRadii[1] + labelSize, kmTextPaint);
                lienzo.drawCircle(0.0F, 0.0F, circleRadii[1] * 0.5F, circlePaint);
                double mitad = radio / 2.0;
                lienzo.drawText(String.format(!(mitad >= 1.0) ? "%.2f %s" : "%.0f %s", mitad, tracker.app.settings.distanceUnitLabel), 0.0F, circleRadii[1] / 2.0F + labelSize, kmTextPaint);
                lienzo.drawCircle(0.0F, 0.0F, circleRadii[1] * 0.4F, circlePaint);
                lienzo.drawCircle(0.0F, 0.0F, circleRadii[1] * 0.3F, circlePaint);
                lienzo.drawCircle(0.0F, 0.0F, circleRadii[1] * 0.2F, circlePaint);
                lienzo.drawCircle(0.0F, 0.0F, circleRadii[1] * 0.1F, circlePaint);
                lienzo.restore();
            }

            // Every path except the last belongs to an inactive route and is drawn with
            // routePaint. The last path is the active route.
            int n = paths.size();
            if (n > 0) {
                // pintar las previas
                routePaint.setColor(tracker.app.settings.colorTrackOld);
                int ultimo = n - 1;
                for (int i = 0; i < ultimo; i++) {
                    SlopeColorizer.Polyline poly = paths.get(i);
                    // Paths are shared across frames, so each one is shifted into window
                    // coordinates for drawing and then shifted back by exactly the opposite
                    // amount.
                    poly.path.offset(-winX + poly.originX, -winY + poly.originY);
                    boolean drawHint;
                    try {
                        // Paths lying wholly outside the canvas clip are skipped when the device
                        // supports quickReject.
                        if (quickRejectEnabled)
                            drawHint = !lienzo.quickReject(poly.path, Canvas.EdgeType.BW);
                        else
                            drawHint = true;
                    } catch (Exception e) {
                        // si el dispositivo no soporta quickReject
                        quickRejectEnabled = false;
                        drawHint = true;
                    }
                    if (drawHint)
                        lienzo.drawPath(poly.path, routePaint);
                    poly.path.offset(winX - poly.originX, winY - poly.originY);
                    // hacerla mas obscura
                    int c = routePaint.getColor();
                    // Keeps alpha and red and lowers green by 0x60 and blue by 0x40, clamped at 0.
                    // For example 0xFF80C0A0 becomes 0xFF806060, so each older route is drawn
                    // darker.
                    routePaint.setColor((c & 0xffff0000) | (Math.max(((c >> 8) & 0xff) - 0x60, 0) << 8) | Math.max((c & 0xff) - 0x40, 0));
                }

                // si hay previsualizacion de pendientes pintar las pendientes
                if (tracker.appPendientes && tracker.routeOverlayData != null) {
                    for (SlopeColorizer.Polyline poly : tracker.routeOverlayData.paths) {
                        highlightPaint.setColor(poly.color);
                        poly.path.offset(-winX + poly.originX, -winY + poly.originY);
                        lienzo.drawPath(poly.path, highlightPaint);
                        poly.path.offset(winX - poly.originX, winY - poly.originY);
                    }
                    // resaltar el camino actual con las flechas
                    if (pathEffectEnabled) {
                        SlopeColorizer.Polyline poly = paths.get(ultimo);
                        poly.path.offset(-winX + poly.originX, -winY + poly.originY);
                        lienzo.drawPath(poly.path, arrowPaint);
                        poly.path.offset(winX - poly.originX, winY - poly.originY);
                    }
                } else {
                    SlopeColorizer.Polyline poly = paths.get(ultimo);
                    poly.path.offset(-winX + poly.originX, -winY + poly.originY);
                    lienzo.drawPath(poly.path, pathPaint);
                    poly.path.offset(winX - poly.originX, winY - poly.originY);
                }
            }
        }

        // A frame slower than 120 ms switches waypoint labels off to lighten later frames.
        long duracion = System.currentTimeMillis() - inicio;
        // si el dispositivo es lento no dibujar etiquetas
        if (duracion > 120L)
            drawLabels = false;
    }

    /**
     * Builds the arrow shape that pathPaint stamps along the active route. It is 9 arrow widths
     * long, and its half-height is the path width. With arrowSize 2, scale 1 and pathWidth 4, the
     * points are (6,0), (0,-4), (12,-4), (18,0), (12,4) and (0,4).
     */
    public final Path createArrowPath() {
        Path p = new Path();
        float width = arrowSize / scale;
        float height = Aplicacion.instance.settings.pathWidth / scale;

        p.moveTo(3.0F * width, 0.0F);
        p.lineTo(0.0F, -height);
        p.lineTo(6.0F * width, -height);
        p.lineTo(9.0F * width, 0.0F);
        p.lineTo(6.0F * width, height);
        p.lineTo(0.0F, height);
        return p;
    }

    /**
     * A shorter variant, 6 arrow widths long, stamped by arrowPaint over the slope-coloured route.
     */
    public final Path createArrowPathAlt() {
        Path p = new Path();
        float width = arrowSize / scale;
        float height = Aplicacion.instance.settings.pathWidth / scale;

        p.moveTo(3.0F * width, 0.0F);
        p.lineTo(0.0F, -height);
        p.lineTo(3.0F * width, -height);
        p.lineTo(6.0F * width, 0.0F);
        p.lineTo(3.0F * width, height);
        p.lineTo(0.0F, height);
        return p;
    }

    /**
     * Rebuilds the arrow effects for the current scale. pathPaint stamps the long arrow every 10
     * arrow sizes and arrowPaint the short one every 16; ROTATE turns each stamp along the path
     * after corner rounding. routePaint gets its dash back in case loadPreferences cleared it.
     */
    public final void updatePathEffects() {
        PathDashPathEffect dashPath = new PathDashPathEffect(createArrowPath(),
                arrowSize * 10.0F / scale, 0.0F, PathDashPathEffect.Style.ROTATE);
        ComposePathEffect compose = new ComposePathEffect(dashPath, cornerEffect);
        pathPaint.setPathEffect(compose);
        routePaint.setPathEffect(dashEffect);
        dashPath = new PathDashPathEffect(createArrowPathAlt(), arrowSize * 16.0F / scale, 0.0F, PathDashPathEffect.Style.ROTATE);
        compose = new ComposePathEffect(dashPath, cornerEffect);
        arrowPaint.setPathEffect(compose);
    }

    @Override
    public void onTileLoaded(MapSource source, int tileLayerIndex) {
        super.onTileLoaded(source, tileLayerIndex);
        if (projection == null) return;

        zoomLevel = mapView.layers[layerIndex].zoom;

        // limpiar y no procesar si no hay rutas
        if (tracker.routes.size() == 0) {
            paths.clear();
            return;
        }

        // no pintar mientras se estan procesando
        drawEnabled = false;

        // cancelar la tarea en proceso
        if (pathTask != null)
            pathTask.cancel();

        // The task gets snapshots of the tracker's slope data, current route, marker-track
        // readiness and marker track, plus an empty list that finish will install as paths.
        PathTask tarea = new PathTask(this, tracker.routes, projection,
                new ArrayList<>(paths.size()), tracker.routeOverlayData, tracker.currentRoute, tracker.routeReady, tracker.defaultRoute);
        pathTask = tarea;
        executor.submit(tarea);
    }

    @Override
    public void setNivelZoom(float scale) {
        // establecer zoom virtual
        this.scale = scale;
        // Recomputes the stroke widths and arrow effects for the new scale so they match
        // loadPreferences.
        float realStrokeWidth = tracker.app.settings.pathWidth / scale;
        // ajustar el grosor de pintado
        pathPaint.setStrokeWidth(realStrokeWidth);
        arrowPaint.setStrokeWidth(realStrokeWidth);
        highlightPaint.setStrokeWidth(realStrokeWidth);
        routePaint.setStrokeWidth(tracker.app.settings.routeWidth / scale);
        circlePaint.setStrokeWidth(tracker.app.settings.circlesWidth / scale);
        if (pathEffectEnabled)
            updatePathEffects();
    }

    @Override
    public int getPrioridadPintado() {
        return 100;
    }

    @Override
    public int compareTo(MapLayer2 in) {
        return 100 - in.getPrioridadPintado();
    }

    @Override
    public void setPintate(boolean pintate) {
        drawEnabled = pintate;
    }

    @Override
    public void setXYMapa(Location location, int[] xy) {
    }
}
