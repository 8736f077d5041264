package unnamed;

import java.util.ArrayList;

/**
 * Supplies a set of map layers as a list of map sources.
 */
public interface LayerProvider {
    /**
     * Returns the layers of this provider.
     *
     * @return the layers.
     */
    ArrayList<MapSource> getLayers();
}
