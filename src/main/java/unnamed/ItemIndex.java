/*
 * Keeps HeaderPair entries in insertion order and, alongside, groups them by name lowercased with
 * Locale.US. Lookups therefore ignore case, while iteration keeps the original order and
 * duplicates. add fills both collections; findByName reads only the map.
 */
package unnamed;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ItemIndex implements Iterable<HeaderPair> {
    public final List<HeaderPair> items = new LinkedList<HeaderPair>();
    public final Map<String, List<HeaderPair>> itemsByName =
            new HashMap<String, List<HeaderPair>>();

    /**
     * Null pairs are ignored; pairs with duplicate names are all kept, both in their name's list
     * and in items.
     */
    public void add(HeaderPair pair) {
        if (pair == null) {
            return;
        }

        String key = pair.getName().toLowerCase(Locale.US);
        List<HeaderPair> list = itemsByName.get(key);
        if (list == null) {
            list = new LinkedList<HeaderPair>();
            itemsByName.put(key, list);
        }
        list.add(pair);

        items.add(pair);
    }

    /**
     * Returns the earliest added pair with that name, or null when there is none.
     */
    public HeaderPair findByName(String name) {
        if (name == null) {
            return null;
        }
        name = name.toLowerCase(Locale.US);
        List<HeaderPair> top = itemsByName.get(name);
        HeaderPair result = null;
        if (top != null && !top.isEmpty()) {
            result = top.get(0);
        }
        return result;
    }

    /**
     * Read-only view, so remove through this iterator throws UnsupportedOperationException.
     */
    public Iterator<HeaderPair> iterator() {
        return Collections.unmodifiableList(items).iterator();
    }

    public String toString() {
        return items.toString();
    }

}
