package unnamed;

import unnamed.TileSourceFactory.MapItem;

/**
 * Hands map items (POIs picked on a rendered map) on to whoever listens: the map screen passes
 * them to the open {@link ItemListFragment}.
 */
public final class ItemDialog {

    private ItemDialog() {
    }

    public interface Listener {
        void onItem(MapItem item);
    }
}
