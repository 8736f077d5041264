package unnamed;

import android.app.Activity;
import android.os.Bundle;

/**
 * A map drawn by an embedded map view of its own (Google, VTM or Mapbox maps) instead of the
 * app's tile view: it is opened for a map name into the screen's map holder, follows the
 * screen's lifecycle and is detached when another map is shown.
 */
public abstract class LifecycleHelper {

    /** Shows the map in the activity's map holder. */
    public abstract void open(Activity activity, MapController controller, String mapName, boolean restoring);

    /** Removes the map view; true when one was shown. */
    public abstract boolean detach(MapController controller);

    /** Whether the map view is shown and can take the controller's position. */
    public boolean isReady(MapController controller) {
        return true;
    }

    /** Draws the map again. */
    public void onRefresh() {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }
}
