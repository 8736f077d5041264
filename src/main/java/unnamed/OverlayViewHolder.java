package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class OverlayViewHolder extends BaseViewHolder implements OverlayTarget {
    public OverlayViewHolder(Context context, ViewGroup parent, View item) {
        super(context, parent, item);
    }

    /**
     * Returns the helper for the given view container.
     *
     * @param vr view container to get the helper for.
     * @return view container helper.
     */
    public static OverlayViewHolder fromViewGroup(ViewGroup vr) {
        // Throws ClassCastException if the helper found for vr is another BaseViewHolder type.
        return (OverlayViewHolder) BaseViewHolder.forViewGroup(vr);
    }

    /**
     * Attached views are tracked in overlayGroup until they are detached.
     */
    @Override
    public void onViewAttached(final View v) {
        overlayGroup.add(v);
    }

    @Override
    public void onViewDetached(final View v) {
        overlayGroup.remove(v);
    }
}
