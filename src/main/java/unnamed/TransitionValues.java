package unnamed;

import android.support.transition.Transition;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds a view together with the property values captured for it.
 */
public class TransitionValues {
    /**
     * The view to which this TransitionValues object pertains.
     */
    public View view;

    /**
     * The captured values, keyed by property name.
     */
    public final Map<String, Object> values = new HashMap<String, Object>();

    /**
     * The transitions that target this object.
     */
    public final ArrayList<Transition> transitions = new ArrayList<Transition>();

    /**
     * Compares the view by identity plus the values. transitions are ignored.
     */
    @Override
    public boolean equals(Object other) {
        if (other instanceof TransitionValues) {
            TransitionValues that = (TransitionValues) other;
            return (view == that.view &&
                    values.equals(that.values));
        }
        return false;
    }

    /**
     * Pretty-prints this TransitionValues instance.
     */
    @Override
    public String toString() {
        // Calls hashCode, so the same precondition on view applies.
        String returnValue = "TransitionValues@" + Integer.toHexString(hashCode()) + ":\n";
        returnValue += "    view = " + view + "\n";
        returnValue += "    values:";
        for (String s : values.keySet()) {
            returnValue += "    " + s + ": " + values.get(s) + "\n";
        }
        return returnValue;
    }

    @Override
    public int hashCode() {
        // view must be set. Equal objects (same view, equal values) give equal hashes.
        return 31 * view.hashCode() + values.hashCode();
    }
}
