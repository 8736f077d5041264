/*
 * Wraps an Android view for a context and key, building it lazily: getView calls the subclass's
 * createView on first use and returns the cached instance after that. Subclasses supply refresh
 * and showMessage, and the owner stays null until setOwner is called.
 */
package unnamed;

import android.content.Context;
import android.view.View;

public abstract class BaseView {

    public ViewOwner owner;
    public final Context context;
    public final String key;
    public View view;

    public BaseView(Context context, String key) {
        this.context = context;
        this.key = key;
    }

    public View getView() {
        // If createView returned null, view stays null and the next call builds again.
        if (view != null) {
            return view;
        }
        view = createView();

        return view;
    }

    // Creates the view; called once and cached by getView().
    public abstract View createView();

    public abstract void refresh();

    public abstract void showMessage(String message);

    public Context getContext() {
        return context;
    }

    public ViewOwner getOwner() {
        return owner;
    }

    public void setOwner(ViewOwner owner) {
        this.owner = owner;
    }

    public String getKey() {
        return key;
    }
}
