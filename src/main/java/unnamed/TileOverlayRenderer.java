/*
 * Turns one overlay layer into draw entries. For each source tile that overlaps the current grid
 * cell, it works out which part of the bitmap to take and where in the cell to place it. It then
 * queues a TileDrawInfo, wrapped in a TrackPoint, under layerIndex in the bucket chosen by
 * drawCode. Zooms outside the inclusive minZoom..maxZoom range produce nothing. Without a tile
 * provider, a visible layer queues a single entry that has no bitmap and only an alpha; with a
 * provider, a visible layer also gets a 1x1 placeholder entry for each tile that has no bitmap.
 */
package unnamed;

import java.util.logging.Level;
import java.util.logging.Logger;

public class TileOverlayRenderer {

    public static final Logger LOG = Logger.getLogger(TileOverlayRenderer.class.getName());

    public final byte drawCode;

    /**
     * Alpha on a 0..255 scale, taken from the constructor's short; draw() clamps it into that
     * range only when it uses it.
     */
    public final float opacity;

    public final byte minZoom;
    public final byte maxZoom;

    public final int layerIndex;
    /**
     * Not final; it also decides whether tiles without a bitmap still produce entries.
     */
    public boolean visible;

    public TileOverlayRenderer(byte minZoom, byte maxZoom, short alpha, byte drawCode,
                               boolean visible, int layerIndex, PaintFactory paintFactory) {
        this.visible = visible;
        this.layerIndex = layerIndex;
        this.drawCode = drawCode;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        this.opacity = alpha;
    }

    public void draw(BucketQueue bucketQueue, TileProvider2 tileProvider) {
        float alpha;
        int imgPadding;
        int imgWidth;
        int imgHeight;
        double gx1;
        double gx2;
        double gy1;
        double gy2;


        if (tileProvider == null) {
            if (visible) {
                bucketQueue.selectBucket(drawCode);
                TileDrawInfo ti = new TileDrawInfo(null, Math.min(Math.max(0, opacity), 255) / 255.0f, null, null);
                TrackPoint ei = new TrackPoint(ti, null);
                bucketQueue.add2(layerIndex, ei);
            }
            return;
        }

        // Example: opacity 200 with a provider opacity of 0.5 gives 100, and 100 / 255 ≈ 0.392.
        alpha = Math.min(Math.max(0, opacity * tileProvider.getOpacity()), 255);

        alpha = alpha / 255.0f;

        GridInfo grid = bucketQueue.config.gridInfo;

        if (grid.zoom > maxZoom || grid.zoom < minZoom)
            return;

        GeoPoint3 geoPoint = grid.getOrigin();
        // minX and maxX are tile positions on the vertical pixel axis, and minY and maxY are
        // positions on the horizontal one; on both axes the cell spans tileSize pixels from the
        // origin.
        double minX = MathUtils.pixelYToTile((long) geoPoint.posY, grid.mapSize);
        double minY = MathUtils.pixelXToTile((long) geoPoint.posX, grid.mapSize);

        double maxX = MathUtils.pixelYToTile((long) geoPoint.posY + grid.tileSize, grid.mapSize);
        double maxY = MathUtils.pixelXToTile((long) geoPoint.posX + grid.tileSize, grid.mapSize);

        double tileSize = grid.tileSize;
        // Screen pixels per source tile: a 256-pixel cell covering 0.25 tile units gives 1024.
        // getTile receives this value together with the tile indices.
        double pixelTileX = tileSize / (minX - maxX);
        double pixelTileY = tileSize / (maxY - minY);

        // When the end lies before the start, it is shifted forward by the map width in tile units
        // so the loop still runs upward.
        if (maxY < minY) {
            maxY += MathUtils.pixelXToTile((long) grid.mapSize, grid.mapSize);
        }

        for (int yi = (int) Math.floor(minY); yi <= maxY; ++yi) {
            // tile indices on this axis run from maxX up to minX
            for (int xi = (int) Math.floor(maxX); xi <= minX; ++xi) {
                TileBitmap bitmap = null;
                try {
                    // If the provider throws, the error is logged and the tile is handled as if
                    // the provider returned null.
                    bitmap = tileProvider.getTile(xi, yi, pixelTileX, pixelTileY);
                } catch (Exception exc) {
                    LOG.log(Level.SEVERE, exc.getMessage(), exc);
                }

                // NOT SHOW NULLBITMAP TILES
                if (bitmap == null && !visible) {
                    continue;
                }

                if (bitmap != null) {
                    imgPadding = bitmap.getPadding();
                    imgWidth = bitmap.getWidth() - imgPadding * 2;
                    imgHeight = bitmap.getHeight() - imgPadding * 2;
                } else {
                    // Placeholder geometry: a 1x1 image with no padding lets the clipping
                    // arithmetic below run unchanged.
                    imgPadding = 0;
                    imgWidth = 1;
                    imgHeight = 1;
                }

                // The g values are source coordinates inside the bitmap, offset by the padding.
                // xMap and yMap are destination coordinates relative to the origin, and they
                // default to the full 0..tileSize cell.
                gx1 = imgPadding;
                gx2 = imgPadding + imgWidth;
                gy2 = imgPadding + imgHeight;

                double xMap1;
                double yMap1;
                double xMap2 = tileSize;
                double yMap2 = tileSize;

                // clip the image and screen rectangles where the tile crosses the view edges
                if ((double) xi + 1 > minX) {
                    // Example: xi = 3, minX = 3.25, imgHeight = 256 and no padding give (4 - 3.25)
                    // * 256 = 192, with the tile placed at yMap1 = 0.
                    gy1 = ((double) xi + 1 - minX) / 1.0 * imgHeight + imgPadding;
                    yMap1 = 0.0;
                } else if (minX > (double) xi + 1) {
                    yMap1 = MathUtils.tileToPixelY((double) xi + 1 + 0.0 / imgHeight, grid.mapSize) - geoPoint.posY;
                    gy1 = imgPadding;
                } else {
                    gy1 = imgPadding;
                    yMap1 = 0.0;
                }

                if ((double) xi < maxX) {
                    // Example: maxX = 2.5 and xi = 2 give 256 - 0.5 * 256 = 128, so the last 128
                    // rows of the bitmap are dropped.
                    gy2 = (imgPadding + imgHeight) - (maxX - xi) / 1.0 * imgHeight;
                } else if (maxX < (double) xi) {
                    // A tile that lies inside the range ends at its own pixel edge instead of the
                    // cell edge.
                    yMap2 = MathUtils.tileToPixelY((double) xi + 0.0 / imgHeight, grid.mapSize) - geoPoint.posY;
                }

                if ((double) yi < minY) {
                    // Example: minY = 10.3, yi = 10 and imgWidth = 256 move the source start by
                    // 0.3 * 256 = 76.8 pixels.
                    gx1 += (minY - yi) / 1.0 * imgWidth;
                    xMap1 = 0.0;
                } else if (minY < (double) yi) {
                    xMap1 = MathUtils.tileToPixelX((double) yi + 0.0 / imgWidth, grid.mapSize) - geoPoint.posX;
                } else {
                    xMap1 = 0.0;
                }

                if ((double) yi + 1 > maxY) {
                    // Trims the source on the far side by the part of the tile beyond maxY; after
                    // the wrap shift above, maxY may exceed the map width in tile units.
                    gx2 = (imgPadding + imgWidth) - imgWidth * (((double) yi + 1 - maxY) / 1.0);
                } else if (maxY > (double) yi + 1) {
                    xMap2 = MathUtils.tileToPixelX((double) yi + 1 + 0.0 / imgHeight, grid.mapSize) - geoPoint.posX;
                }

                // Placeholders carry no source rectangle, only a destination.
                BoundingBox2 rSrc = null;

                if (bitmap != null) {
                    rSrc = new BoundingBox2(gx1, gy1, gx2, gy2);
                }

                BoundingBox2 rect = new BoundingBox2(xMap1, yMap1, xMap2, yMap2);

                TileDrawInfo ti = new TileDrawInfo(bitmap, alpha, rSrc, rect);
                // The bucket is selected again before every add2, as in the branch without a
                // provider.
                bucketQueue.selectBucket(drawCode);
                TrackPoint ei = new TrackPoint(ti, null);
                bucketQueue.add2(layerIndex, ei);
            }
        }
    }

}
