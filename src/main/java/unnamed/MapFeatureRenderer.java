/*
 * Turns a tile's content into drawable items in a BucketQueue. renderTile handles all entities
 * first, then all shapes, then an optional background. Each step selects a bucket and hands off to
 * queue.store, which calls back into the draw methods here. Text and symbol callbacks append to
 * queue.items and run only when enabled. Circle, area and line callbacks always call add2 at the
 * given level.
 */
package unnamed;

import java.util.Collections;

public class MapFeatureRenderer implements RenderCallback {

    /**
     * Consulted only by isVisible.
     */
    public final TileFilter filter;
    public final PaintFactory painter;
    public final TileProvider2 visitor;

    /**
     * Gates text and symbol output only; circles, areas and lines are queued even when false.
     */
    public final boolean enabled;

    public MapFeatureRenderer(TileFilter filter, PaintFactory painter, boolean enabled, TileProvider2 visitor) {
        this.filter = filter;
        this.painter = painter;
        this.enabled = enabled;
        this.visitor = visitor;
    }

    public static final Byte PADDING_MARKER = (byte) 12;
    /**
     * Tag attached to the background outline passed to the store.
     */
    public static final PoiTag WATER_LAYER = new PoiTag("natural", "water");

    /**
     * Get line coordinates of where water should be drawn
     */
    public static GeoPoint3[] tileCorners(int tileSize) {
        // Five points with the last equal to the first, giving a closed square outline. For
        // tileSize 256: (0,0), (256,0), (256,256), (0,256), (0,0).
        GeoPoint3[] corners = new GeoPoint3[5];
        corners[0] = new GeoPoint3(0.0, 0.0);
        double size = tileSize;
        corners[1] = new GeoPoint3(size, 0.0);
        corners[2] = new GeoPoint3(size, size);
        corners[3] = new GeoPoint3(0.0, size);
        corners[4] = corners[0]; // draw line back to the beginning
        return corners;
    }


    @Override
    public void drawShapeText(BucketQueue queue, DisplayMode displayMode, int layer, String text, float x, float y, Paint2 pb, Paint2 pt, Anchor anchor, int labelPosition, DrawParams drawParams) {
        if(enabled)
        {
            // Screen-relative text is placed at the shape's centre point shifted by x and y.
            GeoPoint3 where = drawParams.getCenterPoint().offset(x, y);
            queue.items.add(painter.createLabel(where, displayMode,
                    layer, text, pb, pt, null, anchor, labelPosition));
        }
    }

    @Override
    public void drawEntityCircle(BucketQueue queue, float width, Paint2 fill, Paint2 stroke, int level, RouteKey bitmapWay) {
        // The entity's style and the current tile give the circle centre; the same point is used
        // for both passes.
        GeoPoint3 where = MathUtils.tilePoint(bitmapWay.style, queue.config.tile);
        // Stroke is queued before fill at the same level, one TrackPoint each.
        queue.add2(level, new TrackPoint(new CircleShape(where, width), stroke));
        queue.add2(level, new TrackPoint(new CircleShape(where, width), fill));
    }

    @Override
    public void drawEntitySymbol(BucketQueue queue, DisplayMode displayMode, int maxLength, BoundingBox2 bbox, Label label, RouteKey bitmapWay) {
        if(this.enabled)
        {
            // Unlike drawEntityCircle, this uses the tile's location rather than the tile itself
            // to place the point.
            GeoPoint3 where = MathUtils.locationPoint(bitmapWay.style, queue.config.tile.location);
            queue.items.add(new RotatedIconOverlay(where, displayMode, maxLength, bbox, label));
        }
    }

    @Override
    public void drawShapeSymbol(BucketQueue queue, DisplayMode displayMode, int level, Label label, DrawParams drawParams) {
        if(enabled)
        {
            GeoPoint3 where = drawParams.getCenterPoint();
            queue.items.add(new RotatedIconOverlay(where, displayMode, level, null, label));
        }
    }

    @Override
    public void drawShapePathText(BucketQueue queue, DisplayMode displayMode, int layer, String text, float dy, Paint2 pb, Paint2 pt, boolean caption, float textScale, float squareness,
                  WayGroup ways, DrawParams drawParams) {
        // Path text placement is delegated along with the clip area, and placed labels go into
        // queue.items.
        if (enabled)
            PathLabelPlacer.placeText(painter, drawParams.getPath(), drawParams.getPathLength(),
                    text, displayMode, layer, dy, pb, pt, caption, textScale, squareness, ways, drawParams.getClipArea(), queue.items);
    }

    @Override
    public void drawShapePathSymbol(BucketQueue queue, DisplayMode displayMode, int layer, Label label, float dy, BoundingBox2 mbb,
                  boolean caption, float textScale, float squareness, LabelSide side, DrawParams drawParams) {
        if (enabled)
        PathLabelPlacer.placeSymbols(label, displayMode, layer, dy, mbb, caption, textScale, squareness, side, drawParams.getClipArea(), queue.items);
    }

    @Override
    public void drawEntityText(BucketQueue queue, DisplayMode displayMode, int layer, String text, float x, float y, Paint2 pb, Paint2 pt, Anchor anchor, int labelPosition, RouteKey bitmapWay) {
        if(enabled)
        {
            GeoPoint3 where = MathUtils.locationPoint(bitmapWay.style, queue.config.tile.location);
            queue.items.add(painter.createLabel(where.offset(x, y), displayMode,
                    layer, text, pb, pt, null, anchor, labelPosition));
        }
    }

    @Override
    public void drawShapeArea(BucketQueue queue, Paint2 stroke, Paint2 outline, int level, DrawParams drawParams) {
        // Outline is queued before stroke, both at the same level.
        queue.add2(level, new TrackPoint(drawParams, outline));
        queue.add2(level, new TrackPoint(drawParams, stroke));
    }

    public boolean isVisible(BucketQueue queue) {
        // While the store is not filtering, every tile counts as visible; otherwise the filter
        // decides.
        return ! queue.store.isFiltering() || filter.accepts(queue.config.tile);
    }

    @Override
    public void drawShapeLine(BucketQueue queue, Paint2 stroke, float width, Interpolation interpolation, int level, DrawParams drawParams) {
        queue.add2(level, new TrackPoint(drawParams, stroke, width, interpolation));
    }

    public void renderTile(BucketQueue queue, TileData t)
    {
        // A null tile draws nothing; an empty tile simply skips both loops.
        if (t == null) return;

            for (RouteKey pr: t.entities) {
                renderEntity(queue, pr);
            }

            for (ShapeData dw: t.shapes) {
                // Each raw shape is wrapped in DrawParams bound to the current tile before bucket
                // selection.
                renderShape(queue, new DrawParams(dw, queue.config.tile, queue.config.tile));
            }

            // hardcoded draw background
            if (t.drawBackground)
                renderBackground(queue);
    }

    public void renderEntity(BucketQueue queue, RouteKey bitmapWay)
    {
        // The bucket is chosen from the entity type before the store runs, so its callbacks work
        // with that bucket selected.
        queue.selectBucket(bitmapWay.type);
        queue.store.renderEntity(this, queue, bitmapWay);
    }

    public void renderBackground(BucketQueue queue) {
        // Background always uses bucket 0, whatever was selected before.
        queue.selectBucket((byte) 0);
        GeoPoint3[] coordinates = tileCorners(queue.config.tile.tileSize);
        GeoPoint3 offset = queue.config.tile.getOrigin();
        // Corners start tile-local and are shifted by the tile origin, replacing each array entry.
        for (int i = 0; i < coordinates.length; i++)
            coordinates[i] = coordinates[i].offset(offset.posX, offset.posY);

        DrawParams drawParams = new DrawParams(coordinates, queue.config.tile, queue.config.tile, Collections.singletonList(WATER_LAYER));

        queue.store.renderClosed(this, queue, drawParams);
    }

    public void renderShape(BucketQueue queue, DrawParams drawParams)
    {
        queue.selectBucket(drawParams.getLayer());
        // Closed shapes and open paths take different store paths, renderClosed or renderOpen.
        if (drawParams.isClosed())
            queue.store.renderClosed(this, queue, drawParams);
        else
            queue.store.renderOpen(this, queue, drawParams);
    }
}
