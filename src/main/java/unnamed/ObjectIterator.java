/*
 * Iterator over Objects that adds nextValue, which returns an HttpResult, and redeclares hasNext.
 */
package unnamed;

import java.util.Iterator;

public abstract interface ObjectIterator extends Iterator<Object> {
    abstract HttpResult nextValue();

    @Override
    abstract boolean hasNext();
}
