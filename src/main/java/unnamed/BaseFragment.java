package unnamed;

import android.support.v4.app.ListFragment;

/** A list page of the map's side panel; keeps the map's compass switch. */
public abstract class BaseFragment extends ListFragment {

    public ActionMenuHelper.CompassToggleCallback compassToggle;

    public void setCallback(ActionMenuHelper.CompassToggleCallback callback) {
        compassToggle = callback;
    }
}
