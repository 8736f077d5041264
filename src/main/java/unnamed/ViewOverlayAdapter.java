/*
 * Forwards add and remove calls for drawables and views to the overlay of the ViewGroup given at
 * construction, fetched once and kept.
 */
package unnamed;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroupOverlay;

public class ViewOverlayAdapter implements OverlayTarget {
    public final ViewGroupOverlay overlay;

    public ViewOverlayAdapter(ViewGroup viewGroup) {
        this.overlay = viewGroup.getOverlay();
    }

    @Override
    public void addDrawable(Drawable drawable) {
        overlay.add(drawable);
    }

    @Override
    public void removeDrawable(Drawable drawable) {
        overlay.remove(drawable);
    }

    @Override
    public void addView(View view) {
        // Android detaches a view from any current parent when adding it to the overlay.
        overlay.add(view);
    }

    @Override
    public void removeView(View view) {
        overlay.remove(view);
    }
}
