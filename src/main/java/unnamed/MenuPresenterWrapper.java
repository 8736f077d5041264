/*
 * Subclass of l that overrides M. After the superclass handles the flag, M passes the same flag to
 * the e returned by i0. The constructor passes its arguments straight to l.
 */
package unnamed;

import android.content.Context;
import android.support.v7.view.menu.e;
import android.support.v7.view.menu.g;
import android.support.v7.view.menu.l;

public class MenuPresenterWrapper extends l {
    @Override
    public void M(boolean overflowOnly) {
        super.M(overflowOnly);
        ((e)i0()).M(overflowOnly);
    }

    public MenuPresenterWrapper(Context context, ParentMenu parentMenu, g item) {
        super(context, parentMenu, item);
    }
}
