/*
 * Declares bounds, visibility, icon and zoom members that an implementing overlay supplies.
 */
package unnamed;

import android.graphics.drawable.Drawable;

public interface OverlayView {
    void setBounds(int left, int top, int right, int bottom);

    boolean isVisible();

    void setIcon(Drawable icon);

    float getZoom();
}
