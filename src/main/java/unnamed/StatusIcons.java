package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obdera.oruxmaps.R;

/**
 * The small state icons over the main map: map locked, map rotating, compass on, and a warning
 * while the compass needs calibrating. Only the icons of the states that hold are shown.
 */
public class StatusIcons {

    private final ImageView locked;
    private final ImageView rotating;
    private final ImageView compass;
    private final ImageView calibrate;

    public StatusIcons(ViewGroup container) {
        locked = add(container, R.drawable.locked_78);
        rotating = add(container, R.drawable.compass);
        compass = add(container, R.drawable.status_brujula);
        calibrate = add(container, R.drawable.calibrar_78);
    }

    private static ImageView add(ViewGroup container, int icon) {
        ImageView view = new ImageView(container.getContext());
        view.setImageResource(icon);
        view.setVisibility(View.GONE);
        container.addView(view);
        return view;
    }

    public void update(boolean mapLocked, boolean mapRotating, boolean compassOn, boolean compassCalibrated) {
        locked.setVisibility(mapLocked ? View.VISIBLE : View.GONE);
        rotating.setVisibility(mapRotating ? View.VISIBLE : View.GONE);
        compass.setVisibility(compassOn ? View.VISIBLE : View.GONE);
        calibrate.setVisibility(compassOn && !compassCalibrated ? View.VISIBLE : View.GONE);
    }
}
