/*
 * Declares one method turning an id, tile size, x, y and zoom into an int.
 */
package unnamed;

public interface TileIndexer {
    public int tileIndex(long id, int tileSize,int x,int y,int zoom);
}
