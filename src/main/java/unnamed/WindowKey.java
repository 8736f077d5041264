/*
 * Wraps a view's WindowId so that keys taken from views in the same window are equal and hash
 * alike, which lets them serve as map or set keys.
 */
package unnamed;

import android.view.View;
import android.view.WindowId;

public class WindowKey implements WindowIdentity {

    public final WindowId windowId;

    public WindowKey(View view) {
        this.windowId = view.getWindowId();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof WindowKey && ((WindowKey) o).windowId.equals(windowId);
    }

    @Override
    public int hashCode() {
        return windowId.hashCode();
    }
}
