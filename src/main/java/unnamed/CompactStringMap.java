package unnamed;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public final class CompactStringMap implements Serializable {
    /*
     * Immutable String => Object map meant for small sizes.
     * Keys and values are stored alternately in one array: first the primary slots,
     * then the secondary slots, then an area for further collisions.
     */

    /**
     * The hash mask (size of initial table minus 1)
     */
    public final int mask;

    /**
     * Number of array slots used in the collision area (two per entry).
     */
    public final int collisionCount;

    /**
     * Alternating storage of keys and values, so the first key value pair is stored with indices 0 and 1.
     */
    public final Object[] table;

    /**
     * The static empty map.
     */
    public static final CompactStringMap EMPTY = new CompactStringMap(1, 0, new Object[4]);

    public CompactStringMap(int mask, int collisionCount, Object[] table) {
        this.mask = mask;
        this.collisionCount = collisionCount;
        this.table = table;
    }
    /**
     * Returns a CompactStringMap containing the entries in the given map.
     */
    public static <T> CompactStringMap of(Map<String, T> m) {
        if (m.isEmpty()) {
            return
                    EMPTY;
        } else {
            // Layout for table size s: entries 0..s-1 are primary slots, the next s/2 are
            // secondary slots, and collisions go after them. For s = 8, primary indices are 0–15,
            // secondary 16–23, and collisions start at 24.
            int s = tableSizeFor(m.size());
            final int mask = s - 1;
            int collisionCapacity = s + (s >> 1);
            // The initial array has no room for collisions; it grows by 4, two entries, whenever
            // the collision area is full.
            int items = collisionCapacity<<1;
            int nextCollisionIndex = 0;
            Object[] table = new Object[items];
            for (Map.Entry<String, T> entry : m.entrySet()) {
                String k = entry.getKey();
                int i = (k.hashCode() & mask) << 1;
                int entryIndex;
                if (table[i] == null){
                    entryIndex = i;
                } else {
                    // secondary slot, shared by two neighbouring hashes
                    i = (s + (i >> 2)) << 1;
                    if (table[i] == null){
                        entryIndex = i;
                    } else {
                        entryIndex = (collisionCapacity<<1) + nextCollisionIndex;
                        nextCollisionIndex += 2;
                        if (entryIndex >= table.length) table = Arrays.copyOf(table, table.length + 4);
                    }

                }
                table[entryIndex] = k;
                table[entryIndex+1] = entry.getValue();
            }
            return new CompactStringMap(mask, nextCollisionIndex, table);
        }
    }

    public final Object findInChain(String key, int i, Object k){
        // A key only reaches the secondary slot when its primary slot is taken, so an empty
        // primary slot means the key is absent.
        if (k == null) return null;
        int tableSize = mask+1;
        int secondaryIndex = (tableSize + (i >> 1) << 1);
        k = table[secondaryIndex];
        if (key.equals(k)) {
            return table[secondaryIndex + 1];
        }
        // The collision area is searched only when the secondary slot is occupied, matching the
        // insertion order in of().
        if (k != null) {

            int collisionsStartIndex = (tableSize+(tableSize>>1))<<1;
            int collisionsEnd = collisionCount + collisionsStartIndex;
            for (int j = collisionsStartIndex; j<collisionsEnd; j+=2
                    ) {
                k = table[j];
                if ((key.equals(k) || (key == k))) {
                    return table[j + 1];
                }
            }
        }
        return null;

    }
    public Object get(String key) {
        // A null key throws here.
        int i = key.hashCode() & mask;
        Object k = table[i<<1];
        if ((key.equals(k) || (key == k))) {
            return table[(i<<1) + 1];
        } else {
            return findInChain(key, i, k);
        }

    }

    /**
     * Returns the value of table entry matching the key case insensitive, or {@code null} if this map contains no mapping for the key.
     */
    public Object getIgnoreCase(String key) {
        // linear search over all keys
        for (int i = 0, len = table.length; i < len; i += 2) {
            Object k = table[i];
            // With keys differing only by case, the first one in array order wins.
            if (k != null && ((String)k).equalsIgnoreCase(key)) {
                return table[i+1];
            }
        }
        return null;
    }

    public List<String> names() {
        int size = table.length;
        List<String> rslt = new ArrayList<>(size>>2);
        for (int i = 0; i < size; i+= 2) {
            Object k = table[i];
                if (k != null) {
                    rslt.add((String) k);
                }

        }
        return rslt;
    }

    public static final int tableSizeFor(int cap) {
        // Examples: 5 entries give 8 slots, 12 give 16, 13 get a quarter more room (16) and give
        // 32, and 30 (37) give 64.
        if (cap<=5){
            return 8;
        } else if (cap<=12){
            return 16;
        } else {
            cap += cap >> 2; // add a quarter as headroom
            int n = 32;
            while (n < cap) n += n;
            return n;
        }
    }
}
