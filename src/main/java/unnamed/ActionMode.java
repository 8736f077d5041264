package unnamed;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * Abstract contextual mode. Tag and titleOptional are just stored values with no behaviour of
 * their own here.
 */
public abstract class ActionMode {
    public Object tag;
    public boolean titleOptional;

    public abstract void r(CharSequence text);

    public abstract void q(int value);

    public abstract void o(CharSequence text);

    public abstract void n(int value);

    public abstract View getCustomView();

    public abstract void setCustomView(View view);

    public abstract void k();

    public abstract void c();

    public abstract Menu getMenu();

    public abstract CharSequence i();

    public abstract CharSequence g();

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public abstract MenuInflater getMenuInflater();

    public boolean isTitleOptional() {
        return titleOptional;
    }

    public void setTitleOptional(boolean titleOptional) {
        this.titleOptional = titleOptional;
    }

    public abstract boolean isUiFocusable();

    /**
     * Receives the mode's events, including item clicks and its destruction.
     */
    public interface Callback {
        boolean c(ActionMode mode, Menu menu);

        boolean d(ActionMode mode, Menu menu);

        boolean onActionItemClicked(ActionMode mode, MenuItem item);

        void onDestroyActionMode(ActionMode mode);
    }
}
