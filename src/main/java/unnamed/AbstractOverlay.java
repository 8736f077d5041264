/*
 * Base map layer that holds up to two canvas renderers and refreshes them with the layer's
 * projection whenever onTileLoaded reports a map. The constructor calls initialize, and renderers
 * are then added with addRenderer. onTileLoaded stores the map and layer index for later use and
 * passes that layer's projection to each renderer that is present. Layers are ordered by
 * compareTo, which compares painting priorities.
 */
package unnamed;

import android.location.Location;

import java.util.List;

public abstract class AbstractOverlay implements MapLayer2 {
    public CanvasRenderer firstRenderer;

    public CanvasRenderer secondRenderer;

    public AbstractOverlay() {
        super();
        // initialize runs inside this constructor, before any subclass constructor body or field
        // initializer, so a subclass field given an explicit initializer overwrites whatever
        // initialize stored in it.
        initialize();
    }


    /**
     * Para hacer lo que sea una sola vez en el constructor
     */
    public abstract void initialize();

    public void addRenderer(CanvasRenderer renderer) {
        // The first call fills the first slot, and every later call replaces the second renderer.
        if (firstRenderer == null)
            firstRenderer = renderer;
        else
            secondRenderer = renderer;
    }



    public boolean paintEnabled;

    /**
     * Establecer la capa es pintada o no
     */
    @Override
    public void setPintate(boolean pinte) {
        paintEnabled = pinte;
    }

    public CanvasRenderer getFirstRenderer() {
        return firstRenderer;
    }

    public CanvasRenderer getSecondRenderer() {
        return secondRenderer;
    }

    public float zoomLevel = 1.0f;

    @Override
    public void setNivelZoom(float nivel) {
        zoomLevel = nivel;
    }

    public MapSource mapView;
    public int layerIndex;

    @Override
    public void setXYMapa(Location loc, int[] xy) {
    }

    /**
     * Stores the map and layer and updates both renderers with the layer's projection.
     */
    @Override
    public void onTileLoaded(MapSource mapView, int layerIndex) {
        // A null map leaves the previously stored map, layer index and renderers unchanged.
        if (mapView == null)
            return;
        this.mapView = mapView;
        this.layerIndex = layerIndex;
        final int[] out = new int[2];
        final Projection2 m = mapView.layers[layerIndex].getProjection();
        if (firstRenderer != null) {
            firstRenderer.update(m, out);
        }
        if (secondRenderer != null) {
            secondRenderer.update(m, out);
        }
    }

    public void clearRenderers() {
        firstRenderer = null;
        secondRenderer = null;
    }

    @Override
    public List<Waypoint3> filterVisible(List<Waypoint3> objects, int scrollX, int scrollY, float marginX, float marginY) {
        return objects;
    }

    @Override
    public void invalidate() {
    }

    /** Panel layers draw above the map's own overlays. */
    @Override
    public int getPrioridadPintado() {
        return 450;
    }

    @Override
    public int compareTo(MapLayer2 other) {
        // Subtraction sorts layers by ascending priority, so two layers of this class compare as
        // equal.
        return getPrioridadPintado() - other.getPrioridadPintado();
    }
}
