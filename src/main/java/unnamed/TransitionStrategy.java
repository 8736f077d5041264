package unnamed;

import android.support.transition.Transition;
import android.view.ViewGroup;

/**
 * Hooks a transition relies on: capture values, list the properties it reads, and estimate how
 * long it runs.
 */
public abstract class TransitionStrategy {

    public abstract long estimateDuration(ViewGroup sceneRoot, Transition transition, uq3 startValues, uq3 endValues);

    public abstract void captureValues(uq3 values);

    public abstract String[] getTransitionProperties();
}
