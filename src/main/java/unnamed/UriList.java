/*
 * A list of URIs kept in an ArrayList for order and a HashSet for fast contains; each change
 * updates both.
 */
package unnamed;

import java.net.URI;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UriList extends AbstractList<Object> {
    public final Set<URI> uniqueUris = new HashSet<>();
    public final List<URI> uriList = new ArrayList<>();

    public void addUri(URI uri) {
        uniqueUris.add(uri);
        uriList.add(uri);
    }
    @Override
    public void add(int index, Object element) {
        uriList.add(index, (URI) element);
        uniqueUris.add((URI) element);
    }
    /**
     * Removing one copy of a duplicate also drops it from the set, so the set is refilled from the
     * list. For [a, a], remove(0) leaves list [a] and set {}; sizes 1 and 0 differ, so the set
     * becomes {a}.
     */
    @Override
    public URI remove(int index) {
        URI removed = uriList.remove(index);
        uniqueUris.remove(removed);
        if (uriList.size() != uniqueUris.size()) {
            uniqueUris.addAll(uriList);
        }
        return removed;
    }
    /**
     * Replacing one copy of a duplicated URI removes it from the set too; the same size check
     * refills the set.
     */
    @Override
    public Object set(int index, Object element) {
        URI replaced = uriList.set(index, (URI) element);
        uniqueUris.remove(replaced);
        uniqueUris.add((URI) element);
        if (uriList.size() != uniqueUris.size()) {
            uniqueUris.addAll(uriList);
        }
        return replaced;
    }
    public boolean containsUri(URI uri) {
        return uniqueUris.contains(uri);
    }
    @Override
    public URI get(int index) {
        return uriList.get(index);
    }
    @Override
    public boolean contains(Object o) {
        return uniqueUris.contains(o);
    }
    @Override
    public int size() {
        return uriList.size();
    }
}
