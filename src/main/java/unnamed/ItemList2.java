/*
 * A Container carrying a public, initially empty, modifiable list of arbitrary objects.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class ItemList2 extends Container {
    public final List<Object> items = new ArrayList<>();
}
