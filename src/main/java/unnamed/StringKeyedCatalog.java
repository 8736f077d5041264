/*
 * Declares lookup of a yt0 by string id and access to a set of string keys.
 */
package unnamed;

import java.util.Set;

public interface StringKeyedCatalog {
    yt0 lookup(String id);

    Set<String> keys();
}
