package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of the map's data overlays (tracks, routes, grid, live positions, ships, stations): keeps
 * the projection of the layer handed in by onTileLoaded, and a shared worker for the overlays'
 * background path building.
 */
public abstract class MapOverlay2 extends AbstractOverlay {
    protected static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public Projection2 projection;

    @Override
    public void initialize() {
    }

    @Override
    public void onTileLoaded(MapSource mapa, int mapaIndex) {
        super.onTileLoaded(mapa, mapaIndex);
        if (mapa != null) {
            projection = mapa.layers[mapaIndex].getProjection();
        }
    }

    /** The map hands its settings and theme on through invalidate: when the overlay is added and when they are read again. */
    @Override
    public void invalidate() {
        loadPreferences();
        updateTheme();
    }

    /** Reads the overlay's settings again (colours, widths, visibility). */
    public void loadPreferences() {
    }

    /** Takes the theme's colours and text sizes again. */
    public void updateTheme() {
    }

    /** Frees what the overlay holds when it leaves the map. */
    public void release() {
    }
}
