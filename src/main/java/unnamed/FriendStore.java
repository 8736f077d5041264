package unnamed;

import com.obdera.oruxmaps.modelo.Friend;

import java.util.HashMap;

/**
 * The friends known to the app by name, for the friend card of the track search.
 */
public class FriendStore {

    public static final HashMap<String, Friend> friends = new HashMap<>();
}
