package unnamed;

import android.os.Bundle;

/**
 * A page fragment of the trip computer or the map's side panel: it takes its arguments, a listener
 * that moves to the previous or next page, and the map's compass switch.
 */
public interface ActionMenuHelper {

    /** Moves from the given page to the previous one (true) or the next one (false). */
    interface NavigationListener {
        void onNavigate(int page, boolean previous);
    }

    /** Turns the map's compass rotation on or off. */
    interface CompassToggleCallback {
        void onToggle(boolean enabled);
    }

    void setListener(NavigationListener listener);

    void setCallback(CompassToggleCallback callback);

    void applyArguments(Bundle args);

    /** A reused page takes the arguments of its tab again. */
    default void updateArguments(Bundle args) {
        applyArguments(args);
    }
}
