package unnamed;

/**
 * A factory for creating loaders for {@link TileSource}s and their {@link
 * TileRequest}s.
 *
 */
public interface LoaderFactory<T extends Tile> {
    /**
     * Creates a new loader for the tile source and tile request
     * specified.
     * 
     * @param tileSource A tile source.
     * @param request A tile request.
     * @return A tile loader.
     */
    Loader<T> createLoader(TileSource tileSource, TileRequest request);
    
}
