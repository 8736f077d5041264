/*
 * Adapts an ActionBarContextView and a menu of type e into an ActionMode. Title, subtitle, custom
 * view and focusability calls go straight to the context view. Menu events and lifecycle calls go
 * to the supplied Callback. The constructor registers this object as the menu's e.a listener, so
 * the menu's changes and item selections come back through a and b.
 */
package unnamed;

import android.content.Context;
import android.support.v7.view.menu.e;
import android.support.v7.widget.ActionBarContextView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import java.lang.ref.WeakReference;

public class ActionModeImpl extends ActionMode implements e.a {
    public Context context;
    public ActionBarContextView contextView;
    public ActionMode.Callback callback;
    public WeakReference<View> customViewRef;
    public e menu;
    public boolean titleOptional2;
    public boolean finished;

    public ActionModeImpl(Context context, ActionBarContextView contextView, ActionMode.Callback callback, boolean titleOptional2) {
        this.context = context;
        this.contextView = contextView;
        this.callback = callback;
        this.menu = new e(contextView.getContext()).W(1);
        // Without this registration, a and b are never called, and item clicks never reach the
        // callback.
        this.menu.V(this);
        this.titleOptional2 = titleOptional2;
    }

    /**
     * Runs when the menu reports a change: the callback's onPrepareActionMode runs again through
     * invalidate, and then contextView.l() is called.
     */
    @Override
    public void a(e menu) {
        invalidate();
        this.contextView.l();
    }

    /**
     * The callback's return value is passed back to the menu as the result of the item selection.
     */
    @Override
    public boolean b(e menu, MenuItem item) {
        return callback.onActionItemClicked(this, item);
    }

    @Override
    public void setCustomView(View view) {
        contextView.setCustomView(view);
        // Only a weak reference is kept, so getCustomView can return null once the view is no
        // longer strongly held elsewhere.
        customViewRef = view != null ? new WeakReference<>(view) : null;
    }

    @Override
    public View getCustomView() {
        return customViewRef != null ? customViewRef.get() : null;
    }

    @Override
    public Menu getMenu() {
        return menu;
    }

    @Override
    public MenuInflater getMenuInflater() {
        // A new inflater is built on each call, bound to the context view's context.
        return new MenuInflaterImpl(contextView.getContext());
    }

    @Override
    public CharSequence getTitle() {
        return contextView.getTitle();
    }

    @Override
    public CharSequence getSubtitle() {
        return contextView.getSubtitle();
    }

    @Override
    public void setTitle(CharSequence title) {
        contextView.setTitle(title);
    }

    @Override
    public void setSubtitle(CharSequence subtitle) {
        contextView.setSubtitle(subtitle);
    }

    @Override
    public void setTitleOptional(boolean titleOptional) {
        // Calls super so the base ActionMode state matches what the context view shows.
        super.setTitleOptional(titleOptional);
        contextView.setTitleOptional(titleOptional);
    }

    @Override
    public void finish() {
        // The finished flag makes repeat calls do nothing, so onDestroyActionMode runs at most
        // once per instance.
        if (!finished) {
            finished = true;
            contextView.sendAccessibilityEvent(32);
            callback.onDestroyActionMode(this);
        }
    }

    @Override
    public void invalidate() {
        callback.onPrepareActionMode(this, menu);
    }

    @Override
    public boolean isUiFocusable() {
        return contextView.j();
    }

    @Override
    public void setTitleRes(int resId) {
        setTitle(context.getString(resId));
    }

    @Override
    public void setSubtitleRes(int resId) {
        setSubtitle(context.getString(resId));
    }
}
