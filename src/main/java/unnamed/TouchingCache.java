package unnamed;

import java.util.Set;

public class TouchingCache<K, V> extends BaseLruCache<K, V> {

    public TouchingCache(int maxSize) {
        super(maxSize);
    }

    /**
     * Runs functionally equivalent to get(K) for all
     * keys in the given set.
     */
    public void touchAll(Set<K> accessedKeys) {
        // Locks the set itself, so only writers that also synchronize on this set are kept out
        // during the loop.
        synchronized(accessedKeys) {
            for (K key : accessedKeys) {
                get(key);
            }
        }
    }
}
