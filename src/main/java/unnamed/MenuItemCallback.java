package unnamed;

import android.support.v7.view.menu.e;
import android.view.MenuItem;

/**
 * Two callbacks, one when an item is selected and one when it is prepared.
 */
public interface MenuItemCallback {
    void onMenuItemSelected(e menu, MenuItem item);

    void onMenuItemPrepared(e menu, MenuItem item);
}
