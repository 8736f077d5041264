/*
 * Paints the tiles covering a bounding box at one zoom level onto a canvas. paint first tells the
 * tile manager which tile keys the grid needs, then draws each grid cell in reverse order. When a
 * tile image is missing and parent rendering is on, drawParentTile searches up to four levels for
 * a cached ancestor and stretches the matching part of it over the cell. Subclasses map grid cells
 * to keys through tileOf. The shared matrix field is reset and reused for every matrix-mode parent
 * draw.
 */
package unnamed;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class AbstractTileLayer<T extends TileKey> extends Layer {

  public Matrix matrix;
  public TileManager tileManager;
  public float scale;
  public boolean strictMode;
  public boolean clipped;
  public ParentTileRendering.Mode renderMode;

  @Override
  public void paint(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, GeoPoint3 topLeft) {
    List<TilePair> gridPoints =
        GridUtils.buildGridPoints(boundingBox, zoomLevel, topLeft, AppContext.tileSize());
    canvas.reset();
    if (!clipped) {
      canvas.setBackground(AppContext.getBackgroundPaint());
    }
    /* first retain all tiles of the grid */
    Set<T> keysToRetain = new HashSet<>();
    for (TilePair p : gridPoints) {
      GridInfo t = p.tile;
      keysToRetain.add(tileOf(t));
    }
    // The tile manager receives the full set of needed keys before any tile is fetched.
    tileManager.retain(keysToRetain);
    /* end retain all */
    for (int i = gridPoints.size() - 1; i >= 0; i--) {
      TilePair pair = gridPoints.get(i);
      GeoPoint3 point = pair.position;
      GridInfo tile = pair.tile;
      T key = tileOf(tile);
      TileImage image = tileManager.getTile(key);
      if (image == null) { // no image file
        if (renderMode != ParentTileRendering.Mode.OFF) {
          drawParentTile(canvas, point, tile);
        }
      } else { // image found
        onTileDrawn(key);
        canvas.drawTile(
            image, (int) Math.round(point.posX),
            (int) Math.round(point.posY), scale, AppContext.getPaint());
        // Each fetched image is recycled right after drawing, and the same happens to the parent
        // image at the end of drawParentTile.
        image.recycle();
      }
    }
  }

  public final void drawParentTile(Canvas c, GeoPoint3 location, GridInfo tile) {
    GridInfo parentTile = findParentTile(tile, 4);
    if (parentTile == null) {
      return;
    }
    T key = tileOf(parentTile);
    Label parent = tileManager.getTile(key);
    if (parent == null) {
      return;
    }
    int tileSize = AppContext.tileSize();
    // For example, with tileSize 256, a parent two levels up gives divisor 4. If relativeX returns
    // 1, then parentOffsetX is 256, and the source region runs from 64 to 128: a 64-pixel slice of
    // the parent scaled to fill 256 pixels.
    long parentOffsetX = tile.relativeX(parentTile) * tileSize;
    long parentOffsetY = tile.relativeY(parentTile) * tileSize;
    byte scaleFactor = (byte) (tile.zoom - parentTile.zoom);
    float divisor = (float) Math.pow(2, scaleFactor);
    int x = (int) Math.round(location.posX);
    int y = (int) Math.round(location.posY);
    if (renderMode == ParentTileRendering.Mode.SPEED) {
      // SPEED mode turns filtering and dithering off for this one draw and then restores the
      // caller's settings.
      boolean filter = c.isFilterEnabled();
      boolean dither = c.isDitherEnabled();
      c.setFilterEnabled(false);
      c.setDitherEnabled(false);
      float srcLeft = parentOffsetX / divisor;
      float srcTop = parentOffsetY / divisor;
      float srcRight = (parentOffsetX + tileSize) / divisor;
      float srcBottom = (parentOffsetY + tileSize) / divisor;
      c.drawLabelRegion(parent,
          (int) srcLeft, (int) srcTop, (int) srcRight, (int) srcBottom,
          x, y, x + tileSize, y + tileSize, scale, AppContext.getPaint());
      c.setFilterEnabled(filter);
      c.setDitherEnabled(dither);
    } else {
      matrix.reset();
      matrix.translate(x - parentOffsetX, y - parentOffsetY);
      matrix.scale(divisor, divisor);
      // The clip limits the scaled parent to this tile's cell, and the reset afterwards removes
      // that clip again.
      c.clipRect(x, y, AppContext.tileSize(), AppContext.tileSize());
      c.drawLabelWithMatrix(parent, matrix, scale, AppContext.getPaint());
      c.reset();
    }
    parent.recycle();
  }

  /**
   * Climbs parent() at most levelsUp times and returns the first ancestor whose key is cached. It
   * returns null when levelsUp is 0, when there is no further parent, or when no ancestor within
   * reach is cached.
   */
  public final GridInfo findParentTile(GridInfo tile, int levelsUp) {
    if (levelsUp == 0) {
      return null;
    }
    GridInfo parent = tile.parent();
    if (parent == null) {
      return null;
    }
    if (tileManager.isCached(tileOf(parent))) {
      return parent;
    }
    return findParentTile(parent, levelsUp - 1);
  }

  public abstract T tileOf(GridInfo tile);

  public TileManager getTileManager() {
    return tileManager;
  }

  public void onTileDrawn(T t) {

  }

  public abstract boolean needsRedraw(GridInfo tile, TileImage image);
}
