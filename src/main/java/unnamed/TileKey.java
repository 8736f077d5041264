/*
 * Identifies a map tile together with an inverted flag. At construction it precomputes a relative
 * path of the form zoom, x, y, joined with the platform separator. Equality needs both the same
 * tile and the same flag.
 */
package unnamed;

import java.io.File;

//关联地图瓦片
public class TileKey {
  public final GridInfo tile;
  public final boolean inverted;
  public final String path;

  public TileKey(GridInfo tile, boolean inverted) {
    if (tile == null) {
      throw new IllegalArgumentException("tile must not be null");
    }
    this.tile = tile;
    this.inverted = inverted;
    this.path = buildPath(tile.zoomLevel, tile.tileX,tile.tileY);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof TileKey)) {
      return false;
    }

    TileKey other = (TileKey) o;
    return (this.inverted == other.inverted)
        && this.tile.equals(other.tile);
  }

  @Override
  public int hashCode() {
    // The hash uses only the tile, so keys that differ only in inverted share a hash but are not
    // equal.
    return tile.hashCode();
  }

  /**
   * For example, zoom 3, x 5 and y 2 give "3/5/2" where the separator is "/". The inverted flag is
   * not part of the path.
   */
  public static String buildPath(byte z, long gridX, long gridY) {
    return String.valueOf(z) + File.separatorChar
    + gridX + File.separatorChar + gridY;
  }

  public static String joinPath(String a, String b, String c) {
    return a + File.separatorChar + b + File.separatorChar + c;
  }

  public String getPath() {
    return this.path;
  }
}
