/*
 * Adapts a SupportSubMenu to the platform SubMenu interface. Each header and icon setter forwards
 * to the wrapped menu and returns this wrapper for chaining, while getItem passes the wrapped
 * menu's item through c. The wrapped menu is read back from the base-class field a.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

public class SubMenuWrapper extends MenuWrapper implements SubMenu {



    @Override
    public SubMenu setHeaderIcon(int iconRes) {
        getWrappedMenu().setHeaderIcon(iconRes);
        // Returns this rather than the wrapped menu's return value, so chained calls keep going
        // through the wrapper.
        return this;
    }

    @Override
    public SubMenu setHeaderTitle(int titleRes) {
        getWrappedMenu().setHeaderTitle(titleRes);
        return this;
    }

    @Override
    public SubMenu setIcon(int iconRes) {
        getWrappedMenu().setIcon(iconRes);
        return this;
    }

    /**
     * Hands the target to MenuWrapper, whose field a getWrappedMenu later reads back.
     */
    public SubMenuWrapper(Context context, SupportSubMenu target) {
        super(context, target);
    }

    @Override
    public SubMenu setHeaderIcon(Drawable icon) {
        getWrappedMenu().setHeaderIcon(icon);
        return this;
    }

    @Override
    public SubMenu setHeaderTitle(CharSequence title) {
        getWrappedMenu().setHeaderTitle(title);
        return this;
    }

    @Override
    public SubMenu setIcon(Drawable icon) {
        getWrappedMenu().setIcon(icon);
        return this;
    }

    @Override
    public void clearHeader() {
        getWrappedMenu().clearHeader();
    }

    @Override
    public MenuItem getItem() {
        // The wrapped item is passed through c before being returned, instead of being returned
        // directly.
        return c(getWrappedMenu().getItem());
    }

    public SupportSubMenu getWrappedMenu() {
        // The cast holds as long as a still refers to the SupportSubMenu given to the constructor.
        return (SupportSubMenu) a;
    }

    @Override
    public SubMenu setHeaderView(View view) {
        getWrappedMenu().setHeaderView(view);
        return this;
    }
}
