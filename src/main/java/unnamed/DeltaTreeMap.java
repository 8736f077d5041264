/*
 * A TreeMap that also records keys in insertion order for lookup by position, and keeps the
 * largest gap between consecutively inserted keys in maxDelta; gaps are computed by casting keys
 * to Double.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

public class DeltaTreeMap<K, V> extends TreeMap<K, V> {
    public final List<K> keys = new ArrayList<>();
    public double maxDelta = 0d;

    public V getByIndex(int index) {
        return get(keys.get(index));
    }

    @Override
    public void clear() {
        updateMaxDelta();
        super.clear();
        keys.clear();
    }

    public final void updateMaxDelta() {
        if (keys.size() < 2) {
            maxDelta = 0d;
            return;
        }
        // Only the last two inserted keys are compared, e.g. 1.0, 1.5, 3.0 give 1.5.
        if (Math.abs((Double) keys.get(keys.size() - 1) - (Double) keys.get(keys.size() - 2)) > maxDelta)
            maxDelta = Math.abs((Double) keys.get(keys.size() - 1) - (Double) keys.get(keys.size() - 2));
    }

    @Override
    public V put(K key, V value) {
        keys.add(key);
        updateMaxDelta();
        return super.put(key, value);
    }

    public int indexOfKey(K key) {
        // Searches insertion order, so results hold only if keys were put ascending.
        return Collections.binarySearch(keys, key, null);
    }

    public K keyAt(int index) {
        return keys.get(index);
    }
}
