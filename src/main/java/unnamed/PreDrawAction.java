package unnamed;

import android.view.View;
import android.view.ViewTreeObserver;

/**
 * An action to be executed on the View's predraw event only once. After the action was executed
 * all subsequent invocations are ignored. The action is also guaranteed to be executed only
 * when the view is attached otherwise it is never executed.
 */
public class PreDrawAction implements ViewTreeObserver.OnPreDrawListener, View.OnAttachStateChangeListener {
	public final View view;
	public ViewTreeObserver observer;
	public final Runnable action;

	public PreDrawAction(View view, Runnable action) {
		this.view = view;
		// Captures the current observer, which onViewAttachedToWindow replaces later.
		this.observer = view.getViewTreeObserver();
		this.action = action;
	}

	/**
	 * Creates an action that will be executed only once, on the view's next predraw event. The
	 * action is removed from the view when it fires or when the view is detached.
	 */
	public static PreDrawAction attach(View view, Runnable action) {
		PreDrawAction pending = new PreDrawAction(view, action);
		view.getViewTreeObserver().addOnPreDrawListener(pending);
		view.addOnAttachStateChangeListener(pending);
		return pending;
	}

	/** Removes the action, unless it was already executed. */
	public void detach() {
		// The stored observer may be dead after the view changed windows. In that case the
		// listener is removed from the view's current observer instead.
		if (this.observer.isAlive()) {
			this.observer.removeOnPreDrawListener(this);
		} else {
			view.getViewTreeObserver().removeOnPreDrawListener(this);
		}

		this.view.removeOnAttachStateChangeListener(this);
	}

	@Override
	public boolean onPreDraw() {
		detach();
		action.run();
		// Returning true lets the current draw pass go ahead.
		return true;
	}

	@Override
	public void onViewAttachedToWindow(View v) {
		// Reattaching can give the view a new observer, so the reference is refreshed.
		this.observer = v.getViewTreeObserver();
	}

	@Override
	public void onViewDetachedFromWindow(View v) {
		detach();
	}
}
