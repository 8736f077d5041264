/*
 * An iterator over Objects that also has nextElement, which returns the next item as an Element.
 */
package unnamed;

import java.util.Iterator;

public interface ElementIterator extends Iterator<Object> {

    @Override
    boolean hasNext();

    Element nextElement();

}
