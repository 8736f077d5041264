/*
 * Adapts platform ActionProvider instances to the BaseActionProvider hierarchy. wrapProvider wraps
 * each provider in a VisibilityWrapper that forwards visibility queries, action-view creation and
 * item-visibility overrides to that provider. The wrapper also relays the platform's visibility
 * callback to a MenuActionProvider listener, and registers itself with the provider only while
 * such a listener is set.
 */
package unnamed;

import android.content.Context;
import android.view.ActionProvider;
import android.view.MenuItem;
import android.view.View;

public class ActionProviderWrapper extends BaseActionProvider{

    public class VisibilityWrapper extends BaseActionProvider.BaseVisibilityWrapper implements ActionProvider.VisibilityListener {

        public MenuActionProvider.VisibilityChangeListener visibilityListener;

        public VisibilityWrapper(Context context, ActionProvider wrappedInstance) {
            super(context, wrappedInstance);
        }

        @Override
        public void setVisibilityListener(MenuActionProvider.VisibilityChangeListener listener) {
            visibilityListener = listener;
            // Registering null when the listener is cleared detaches this wrapper, so the provider
            // stops calling back into it.
            actionProvider.setVisibilityListener(listener != null ? this : null);
        }

        @Override
        public void onActionProviderVisibilityChanged(boolean isVisible) {
            // Callbacks are dropped while no listener is stored.
            if (visibilityListener != null) {
                visibilityListener.onActionProviderVisibilityChanged(isVisible);
            }
        }

        @Override
        public boolean isVisible() {
            return actionProvider.isVisible();
        }

        @Override
        public View onCreateActionView(MenuItem forItem) {
            return actionProvider.onCreateActionView(forItem);
        }

        @Override
        public boolean overridesItemVisibility() {
            return actionProvider.overridesItemVisibility();
        }

    }

    /**
     * Creates a new instance.
     *
     * @param context Context for accessing resources.
     */
    public ActionProviderWrapper(Context context,  WrappedMenuItem helper) {
        super(context, helper);
    }

    @Override
    public 	BaseActionProvider.BaseVisibilityWrapper wrapProvider(ActionProvider wrappedInstance) {
        // Each call builds a new wrapper around the given provider, using the context held by the
        // base class.
        return new VisibilityWrapper(context, wrappedInstance);
    }

}
