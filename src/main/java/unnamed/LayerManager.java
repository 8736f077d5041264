/*
 * Keeps an ordered list of layers behind synchronized methods and calls onLayersChanged on the
 * listener after each add and, when asked, after a removal. indexMap stores positions in that list
 * under integer keys. remove lowers every stored position above the removed layer so that each
 * entry keeps pointing at the same layer.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.RandomAccess;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

public class LayerManager implements Iterable<Layer>, RandomAccess {

    public static final Logger logger = Logger.getLogger(LayerManager.class.getName());
    public final List<Layer> layers;
    public final Map<Integer, Integer> indexMap;
    public final List<Integer> ids;
    public final MapConfig host;
    public final LayerListener listener;

    public LayerManager(LayerListener listener, MapConfig host) {
        this.listener = listener;
        this.host = host;
        indexMap = new HashMap<Integer, Integer>();
        ids = new ArrayList<Integer>();
        // A copy-on-write list makes iterator return a snapshot. A caller looping over it does not
        // see later adds or removes and gets no ConcurrentModificationException.
        layers = new CopyOnWriteArrayList<Layer>();
    }

    /**
     * Returns the layer which is associated with the given index.
     *
     * @param index
     *            the index of the layer which should be returned
     * @return the layer which is associated with the given index
     */
    public synchronized Layer getLayer(final int index) {
        return this.layers.get(index);
    }

    /**
     * Adds the given layer and notifies the listener.
     */
    public synchronized boolean add(final Layer layer) {
        checkLayer(layer);
        final boolean added = this.layers.add(layer);
        listener.onLayersChanged();
        return added;
    }

    public synchronized boolean remove(final Layer layer, boolean alert) {
        checkLayer(layer);
        // The index must be read before removal, because afterwards indexOf gives -1. An absent
        // layer also gives -1, but then remove returns false and nothing is shifted.
        final int index = this.layers.indexOf(layer);
        if (this.layers.remove(layer)) {
            layer.removeLayer();

            for (final Integer integer : this.indexMap.keySet()) {
                final int ind = this.indexMap.get(integer);
                // Example: removing the layer at index 2 turns stored positions 3 and 5 into 2 and
                // 4, while 0, 1 and 2 stay as they are.
                if (ind > index) {
                    final int nInd = ind - 1;
                    this.indexMap.put(integer, nInd);
                }
            }
            // Passing false skips the callback, so several removals can be followed by a single
            // notification.
            if (alert) listener.onLayersChanged();
            return true;
        }
        return false;
    }

    @Override
    public synchronized Iterator<Layer> iterator() {
        return this.layers.iterator();
    }

    public synchronized int size() {
        return this.layers.size();
    }

    public static void checkLayer(final Layer layer) {
        if (layer == null) {
            throw new IllegalArgumentException("layer must not be null");
        }
    }
}
