/*
 * Declares two hooks that each receive a MenuBuilder and one of its items, one for selection and
 * one for preparation.
 */
package unnamed;

import android.support.v7.view.menu.MenuBuilder;
import android.view.MenuItem;

public interface MenuItemCallback {
    void onMenuItemSelected(MenuBuilder menu, MenuItem item);

    void onMenuItemPrepared(MenuBuilder menu, MenuItem item);
}
