/*
 * Abstract contract for a transition helper. Subclasses estimate a duration from start and end
 * values, record values into a TransitionValues, and list the property names they use.
 */
package unnamed;

import android.support.transition.Transition;
import android.support.transition.TransitionValues;
import android.view.ViewGroup;

public abstract class TransitionStrategy {

    public abstract long estimateDuration(ViewGroup sceneRoot, Transition transition, TransitionValues startValues, TransitionValues endValues);

    public abstract void captureValues(TransitionValues values);

    public abstract String[] getTransitionProperties();
}
