/*
 * Holds two hash maps for looking up ids by name and names by id.
 */
package unnamed;

import java.util.HashMap;

public class NameIdMap implements Counter {
    public final HashMap<String, Integer> nameToId = new HashMap<>();
    public final HashMap<Integer, String> idToName = new HashMap<>();

    @Override
    public int getCount() {
        return 0;
    }
}
