/*
 * Base for panels shown over the map. attach inflates an optional layout, centres it at the bottom
 * of parent with a bottom margin, and adds an optional overlay to host; detach undoes both and
 * schedules a redraw.
 */
package com.obdera.oruxmaps.actividades;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import unnamed.MapController;
import unnamed.MapLayer2;

public class ViewPanel {

    public interface ToggleListener {
        void onToggle(boolean on);
    }

    public MapLayer2 overlay;
    public View view;
    public MapController host;

    public ViewPanel(MapController host, MapLayer2 overlay) {
        this.host = host;
        this.overlay = overlay;
    }

    public void detach() {
        // A second call, or a call before attach, skips the view because it has no parent then.
        if (view != null && view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
            view.setVisibility(View.GONE);
        }
        if (overlay != null) {
            host.removeOverlay(overlay);
            host.invalidateLater();
        }
    }

    public void attach(ViewGroup parent, int layoutId, int marginBottom) {
        // A layoutId of 0 adds only the overlay, with no view.
        if (layoutId != 0) {
            view = View.inflate(parent.getContext(), layoutId, null);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            params.setMargins(0, 0, 0, marginBottom);
            parent.addView(view, params);
        }
        if (overlay != null) {
            host.addOverlay(overlay);
            overlay.setPintate(true);
        }
    }

    public MapLayer2 getOverlay() {
        return overlay;
    }
}
