/*
 * Callbacks told when a View is attached, detached or updated.
 */
package unnamed;

import android.view.View;

public interface ViewCallback {
    public abstract void onViewAttached(View view);

    public abstract void onViewDetached(View view);

    public abstract void onViewUpdated(View view);
}
