/*
 * An iterable over ListItem values that also reports its element count.
 */
package unnamed;

import java.util.Iterator;

public interface SizedIterable extends Iterable<ListItem> {

    int size();

    @Override
    Iterator<ListItem> iterator();
}
