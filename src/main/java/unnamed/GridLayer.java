/*
 * Draws a square coordinate grid over the map, either in the map's own coordinates or in a
 * projected system such as UTM, and shows the grid cell under a tap. draw checks whether the view
 * center has left the bounds of the current GridState. If it has, draw calls onTileLoaded, which
 * hides the layer, cancels any earlier BackgroundTask and builds a new state off the UI thread
 * from the captured centerX and centerY. The finished state is swapped into grid on the UI thread
 * and the layer is shown again. Each state keeps its lines in one Path relative to originX and
 * originY, and draw shifts that path by the scroll position on every frame.
 */
package unnamed;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.location.Location;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.util.List;
import java.util.Locale;

public class GridLayer extends MapOverlay2 {
    //Paint
    public Paint paint;
    /**
     * Stroke width read from settings at construction; setNivelZoom divides it by the zoom level.
     */
    public final float baseStroke;
    public float zoom = 1f;
    /**
     * The two toggles keep gridEnabled and utmEnabled from both being on; visible is true only
     * while one of them is on and no rebuild is pending.
     */
    public boolean gridEnabled, utmEnabled, visible;
    /**
     * baseGrid is never built, so its bounds stay empty and its path has no lines; grid starts as
     * baseGrid and falls back to it when neither mode is on.
     */
    public GridState baseGrid = new GridState();
    public GridState grid = baseGrid;
    /**
     * Last task started by onTileLoaded; it is cancelled when a newer one starts, so only the
     * newest build is published.
     */
    public BackgroundTask pendingTask;
    /**
     * Map pixel center recorded by draw for the next rebuild.
     */
    public int centerX, centerY;
    //Grid logic
    public class GridState{
        /**
         * Distance between grid lines in grid units; it stays 0 until a build covers a large
         * enough area, and labelAt returns null while it is 0.
         */
        public int spacing;
        /**
         * Corner coordinates of the build square, overwritten in place by the projection calls.
         */
        public double[] bottomLeft = {0,0}, topLeft = {0,0}, bottomRight = {0,0}, topRight = {0,0};
        public String labelFormat = "%s x:%d y:%d";
        public int originX, originY;
        /**
         * Line segments in pixels relative to originX and originY, so draw can move them with the
         * scroll position without rebuilding.
         */
        public Path path = new Path();
        public RectF bounds = new RectF();

        /**
         * Converts the pixel to coordinates and floors each one divided by spacing to get cell
         * indices, e.g. 12345 with spacing 1000 gives 12, and -500 gives -1.
         */
        public String labelAt(int x, int y){
            if (projection == null || spacing==0) return null;
            double[] mp = projection.pixelsToCoordsAlt(x, y, new double[2]);
            return String.format(Locale.US, labelFormat, Aplicacion.instance.getString(R.string.cuadricula),
                    (int)Math.floor(mp[0]/spacing), (int)Math.floor(mp[1]/spacing));
        }
        public void buildGrid(int centerX, int centerY){
            if (projection==null) return;
            // Lines are built over 4000 pixels on each side of the center, but bounds cover only
            // half of that, so the view can move up to 2000 pixels before a rebuild while the
            // lines still reach past the screen.
            int radius = 4000;
            int minX = centerX - radius;
            int maxX = centerX + radius;
            int minY = centerY - radius;
            int maxY = centerY + radius;
            projection.pixelsToCoordsAlt(minX, maxY, topLeft);
            projection.pixelsToCoordsAlt(minX, minY, bottomLeft);
            projection.pixelsToCoordsAlt(maxX, minY, bottomRight);
            projection.pixelsToCoordsAlt(maxX, maxY, topRight);

            // All four corners are compared because the converted square need not be axis aligned;
            // the minimum and maximum of each coordinate give the area to cover.
            double maxLat = Math.max(Math.max(Math.max(bottomLeft[0], bottomRight[0]), topLeft[0]), topRight[0]);
            double minLat = Math.min(Math.min(Math.min(bottomLeft[0], bottomRight[0]), topLeft[0]), topRight[0]);
            double maxLon = Math.max(Math.max(Math.max(bottomLeft[1], bottomRight[1]), topLeft[1]), topRight[1]);
            double minLon = Math.min(Math.min(Math.min(bottomLeft[1], bottomRight[1]), topLeft[1]), topRight[1]);
            // Lines are added only when both ranges exceed 100 units; otherwise the path stays
            // empty, spacing stays 0, and bounds are still set below.
            if (maxLat - minLat > 100 && maxLon - minLon > 100) {
                // One tenth of the range's power of ten, at least 1000: a range of 250000 has
                // log10 5.39, truncated to 5, which gives 10^4 = 10000; a range of 25000 gives
                // 10^3 = 1000.
                spacing = (int) Math.pow(10, (int) Math.log10(maxLat - minLat) - 1);
                spacing = Math.max(spacing, 1000);
                // Low ends are snapped to a multiple of spacing and high ends raised one step past
                // one, e.g. a first-coordinate range of 12345..37345 with spacing 1000 becomes
                // 12000..38000, giving 26 steps, so the loop draws 27 lines.
                double mostWest = ((int) minLat / spacing) * spacing;
                double mostNorth = (int) maxLon / spacing * spacing + spacing;
                double mostEast = (int) maxLat / spacing * spacing + spacing;
                double mostSouth = (int) minLon / spacing * spacing;
                int numHorizontal = (int) ((mostEast - mostWest) / spacing);
                int numVertical = (int) ((mostNorth - mostSouth) / spacing);
                int[] pixels = {0, 0};
                // Lines of constant second coordinate run from mostWest to mostEast; the second
                // loop draws lines of constant first coordinate from mostSouth to mostNorth, each
                // as one straight segment between its converted endpoints.
                for (int x = 0; x <= numVertical; x++) {
                    projection.coordsToPixels(mostWest, mostSouth + x * spacing, pixels);
                    // The origin is the pixel of (mostWest, mostSouth); the reset at y == 0 in the
                    // second loop computes the same point, so both loops share one origin.
                    if (x==0){
                        originX = pixels[0];
                        originY = pixels[1];
                    }
                    path.moveTo(pixels[0] - originX, pixels[1] - originY);
                    projection.coordsToPixels(mostEast, mostSouth + x * spacing, pixels);
                    path.lineTo(pixels[0] - originX, pixels[1] - originY);
                }
                for (int y = 0; y <= numHorizontal; y++) {
                    projection.coordsToPixels(mostWest + y * spacing, mostSouth, pixels);
                    if (y==0){
                        originX = pixels[0];
                        originY = pixels[1];
                    }
                    path.moveTo(pixels[0] - originX, pixels[1] - originY);
                    projection.coordsToPixels(mostWest + y * spacing, mostNorth, pixels);
                    path.lineTo(pixels[0] - originX, pixels[1] - originY);
                }

            }
            //bounds is used for determine if center of the map has changed
            bounds.set(centerX - radius/2, centerY - radius/2, centerX + radius/2, centerY + radius/2);
        }
    }
    /**
     * Grid in the units of its own GridDefinition; this projection field shadows the layer's
     * field, which is still reached through GridLayer.this to convert map pixels.
     */
    public class ProjectedGridState extends GridState{
        public GridDefinition projection;

        public ProjectedGridState(GridDefinition projection) {
            this.projection = projection;
        }

        @Override
        public String labelAt(int x, int y){
            // Converts the map pixel with the layer projection, then into grid units with this
            // state's projection, before flooring to cell indices.
            if (GridLayer.this.projection == null || spacing==0) return null;
            double[] mp = GridLayer.this.projection.pixelsToCoords(x, y, new double[2]);
            projection.project(mp[0], mp[1], mp);
            return String.format(Locale.US, labelFormat, Aplicacion.instance.getString(R.string.cuadricula),
                    (int)Math.floor(mp[0]/spacing), (int)Math.floor(mp[1]/spacing));
        }

        @Override
        public void buildGrid(int centerX, int centerY){
            if (GridLayer.this.projection==null) return;
            int radius = 4000;
            int minX = centerX - radius;
            int maxX = centerX + radius;
            int minY = centerY - radius;
            int maxY = centerY + radius;

            // Only the left corners are converted first, so the check below can stop early.
            GridLayer.this.projection.pixelsToCoords(minX, maxY, topLeft);
            GridLayer.this.projection.pixelsToCoords(minX, minY, bottomLeft);
            //more than 4 degrees apart: no grid, and bounds cover everything
            if (bottomLeft[0] - topLeft[0] > 4){
                // Unbounded rect: contains is true for any center, so draw starts no rebuild for
                // this state, and spacing 0 leaves no lines and no label. A rebuild then comes
                // only from savePreferences emptying the bounds or from another onTileLoaded call.
                bounds.set(-Float.MAX_VALUE, -Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE);
                return;
            }
            GridLayer.this.projection.pixelsToCoords(maxX, minY, bottomRight);
            GridLayer.this.projection.pixelsToCoords(maxX, maxY, topRight);
            //force utm the same zone of visible area
            if (projection instanceof GeoPosition){
                int zone = Aplicacion.instance.settings.forceUtm;
                if (zone <= 0) {
                    zone = MathUtils2.zoneForLongitude(topLeft[1]);
                }
                if (((GeoPosition) projection).getZone() != zone || ((GeoPosition) projection).isNorth() != topLeft[0] >= 0)
                    ((GeoPosition) projection).setZone(topLeft[0] >= 0, zone);
            }
            // From here on the corners are in grid units, so the spacing and snapping below work
            // as in GridState.
            projection.project(topLeft[0], topLeft[1], topLeft);
            projection.project(bottomLeft[0], bottomLeft[1], bottomLeft);
            projection.project(bottomRight[0], bottomRight[1], bottomRight);
            projection.project(topRight[0], topRight[1], topRight);

            double maxLat = Math.max(Math.max(Math.max(bottomLeft[0], bottomRight[0]), topLeft[0]), topRight[0]);
            double minLat = Math.min(Math.min(Math.min(bottomLeft[0], bottomRight[0]), topLeft[0]), topRight[0]);
            double maxLon = Math.max(Math.max(Math.max(bottomLeft[1], bottomRight[1]), topLeft[1]), topRight[1]);
            double minLon = Math.min(Math.min(Math.min(bottomLeft[1], bottomRight[1]), topLeft[1]), topRight[1]);
            if (maxLat - minLat > 100 && maxLon - minLon > 100) {
                spacing = (int)Math.pow(10, (int)Math.log10(maxLat-minLat)-1);
                spacing = Math.max(spacing, 1000);
                double mostWest = ((int) minLat / spacing) * spacing;
                double mostNorth = (int) maxLon / spacing * spacing + spacing;
                double mostEast = (int) maxLat / spacing * spacing + spacing;
                double mostSouth = (int) minLon / spacing * spacing;
                int numHorizontal = (int) ((mostEast - mostWest) / spacing);
                int numVertical = (int) ((mostNorth - mostSouth) / spacing);
                int[] pixels = {0, 0};
                double[] coords = {0,0};
                // Each endpoint is unprojected back to map coordinates and turned into pixels with
                // metersToPixels; only the two endpoints are converted, and the line is drawn
                // straight between them.
                for (int x = 0; x <= numVertical; x++) {
                    projection.unproject(mostWest, mostSouth + x * spacing, coords);
                    GridLayer.this.projection.metersToPixels(coords[0], coords[1], pixels);
                    if (x==0){
                        originX = pixels[0];
                        originY = pixels[1];
                    }
                    path.moveTo(pixels[0]-originX, pixels[1]-originY);
                    projection.unproject(mostEast, mostSouth + x * spacing, coords);
                    GridLayer.this.projection.metersToPixels(coords[0], coords[1], pixels);
                    path.lineTo(pixels[0] - originX, pixels[1] - originY);
                }
                for (int y = 0; y <= numHorizontal; y++) {
                    projection.unproject(mostWest + y * spacing, mostSouth, coords);
                    GridLayer.this.projection.metersToPixels(coords[0], coords[1], pixels);
                    if (y==0){
                        originX = pixels[0];
                        originY = pixels[1];
                    }
                    path.moveTo(pixels[0] - originX, pixels[1] - originY);
                    projection.unproject(mostWest + y * spacing, mostNorth, coords);
                    GridLayer.this.projection.metersToPixels(coords[0], coords[1], pixels);
                    path.lineTo(pixels[0] - originX, pixels[1] - originY);
                }

            }
            bounds.set(centerX - radius/2, centerY - radius/2, centerX + radius/2, centerY + radius/2);
        }

    }

    public GridLayer(){
        super();
        baseStroke = Aplicacion.instance.settings.pathWidth;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Black with alpha 0xa0, outlines only.
        paint.setColor(0xa0000000);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(baseStroke);
    }

    @Override
    public int getPrioridadPintado() {
        // Fixed paint priority; compareTo uses the same value 50.
        return 50;
    }

    @Override
    public void draw(Canvas c, int width, int scrollX, int scrollY, int topleftX, int topleftY, float pixelsToMeter) {
        if (!visible) return;
        // Half of the larger canvas side, divided by zoom and added to the scroll offset, gives
        // the view center in map pixels on both axes.
        int half = (int) ((Math.max(c.getHeight(), c.getWidth()) >> 1) / zoom);
        int dx = scrollX + half;
        int dy = half + scrollY;
        // When the center leaves bounds (always so for empty bounds), it is recorded and a rebuild
        // starts; this frame still draws the old grid.
        if (!grid.bounds.contains(dx, dy)) {
            //load new grid
            centerX = dx;
            centerY = dy;
            onTileLoaded(null, -1);
        }
        // Path.offset changes the stored path, so it is moved to screen position for drawing and
        // moved back right after, e.g. origin (100,50) and scroll (1000,500) offset by
        // (-900,-450), then by (900,450); without the second offset the grid would drift further
        // each frame.
        grid.path.offset(-scrollX + grid.originX, -scrollY + grid.originY);
        c.drawPath(grid.path, paint);
        grid.path.offset(scrollX - grid.originX, scrollY - grid.originY);
    }

    @Override
    public List<Waypoint3> filterVisible(List<Waypoint3> objects, int xIn, int yIn, float sigDx, float sigDy) {
        if (visible) {
            // Label of the grid cell at the tapped pixel, shown as a short toast; the object list
            // is returned unchanged.
            String label = grid.labelAt(xIn, yIn);
            if (label != null)
                Aplicacion.instance.showMessage(label, Toast.LENGTH_SHORT);
        }
        return objects;
    }

    @Override
    public void setXYMapa(Location l, int[] pixels) {

    }

    @Override
    public void updateTheme() {

    }

    @Override
    public void setNivelZoom(float nivelZoom) {
        this.zoom = nivelZoom;
        // e.g. baseStroke 4 at zoom 2 gives a width of 2.
        paint.setStrokeWidth(baseStroke/nivelZoom);
    }

    public final void savePreferences() {
        // Both flags are put on one editor, so the apply on the second put writes both.
        SharedPreferences.Editor edit = PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile).edit();
        edit.putBoolean("grid_", gridEnabled);
        edit.putBoolean("grid_utm", utmEnabled).apply();
        visible = gridEnabled || utmEnabled;
        // Empty bounds make RectF.contains false, so the next draw rebuilds in the new mode.
        grid.bounds.set(0,0,0,0);
    }

    @Override
    public void loadPreferences() {
        SharedPreferences pref = PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile);
        gridEnabled = pref.getBoolean("grid_", false);
        utmEnabled = pref.getBoolean("grid_utm", false);
        visible = gridEnabled || utmEnabled;
    }

    /**
     * Switching either mode always turns the other one off before saving.
     */
    public void toggleGrid() {
        gridEnabled = !gridEnabled;
        utmEnabled = false;
        savePreferences();
    }

    public void toggleUtmGrid() {
        utmEnabled = !utmEnabled;
        gridEnabled = false;
        savePreferences();
    }

    @Override
    public int compareTo(MapLayer2 another) {
        return 50-another.getPrioridadPintado();
    }

    @Override
    public void setPintate(boolean enable) {
        visible = enable && (gridEnabled || utmEnabled);
    }

    public boolean getGridEnabled() {
        return gridEnabled;
    }

    public boolean getUtmEnabled() {
        return utmEnabled;
    }

    @Override
    public void onTileLoaded(MapSource source, int zoom) {
        super.onTileLoaded(source, zoom);
        if (projection==null) return;
        if (pendingTask != null) pendingTask.cancel();
        // Copied into finals so that changes to centerX and centerY while the task runs do not
        // affect this build.
        final int x = centerX;
        final int y = centerY;
        // Hidden until publish, which also makes draw return early and start no further rebuilds
        // in the meantime.
        visible = false;
        pendingTask = new BackgroundTask() {
            @Override
            public void run() {
                GridState gs = null;
                if (gridEnabled) {
                    // With gridEnabled, coordFormat 8 with a non-cylindrical renderer grids in the
                    // renderer's projection, 9 uses the UtmkConverter projection, and any other
                    // value grids in plain map coordinates; utmEnabled grids in
                    // MapSource.getPosition().
                    if (Aplicacion.instance.settings.coordFormat == 8 && !(MapSource.getRenderer() instanceof CylindricalProjection)) {
                        gs = new ProjectedGridState(MapSource.getRenderer());
                    } else if (Aplicacion.instance.settings.coordFormat == 9) {
                        gs = new ProjectedGridState(UtmkConverter.getProjection());
                    } else {
                        gs = new GridState();
                    }
                } else if (utmEnabled) {
                    gs = new ProjectedGridState(MapSource.getPosition());
                }
                if (gs != null)
                    gs.buildGrid(x, y);
                // Falls back to baseGrid when neither mode is on, so grid is never null.
                final GridState gridState_ = gs == null? baseGrid: gs;
                // grid and visible are replaced only on the UI thread.
                Aplicacion.instance.runOnUiThread(() -> publish(gridState_));
            }

            private void publish(GridState gs){
                // A task cancelled after its build finished is dropped here, so an older grid
                // never replaces a newer one.
                if (cancelled) return;
                grid = gs;
                // Visibility is restored from the flags as they are at publish time.
                visible =  gridEnabled || utmEnabled;
                Aplicacion.instance.initNotifier.post(new RenderDoneEvent());
            }
        };
        Aplicacion.instance.getExecutor().execute(pendingTask);
    }
}
