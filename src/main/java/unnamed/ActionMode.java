/*
 * Defines the contract for a contextual action mode. Subclasses supply the title, subtitle, custom
 * view, menu and inflater handling, while the base class only stores an arbitrary tag and the
 * title-optional flag. The nested Callback receives each stage of a mode's life (creation,
 * preparation, item clicks and destruction), and every call is given the mode it belongs to.
 */
package unnamed;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

public abstract class ActionMode {
    public Object tag;
    /**
     * The base class only stores this flag; any effect it has on how the title is shown is left to
     * subclasses.
     */
    public boolean titleOptional;

    public abstract void setTitle(CharSequence text);

    public abstract void setTitleRes(int resId);

    public abstract void setSubtitle(CharSequence text);

    public abstract void setSubtitleRes(int resId);

    public abstract View getCustomView();

    public abstract void setCustomView(View view);

    public abstract void invalidate();

    public abstract void finish();

    public abstract Menu getMenu();

    public abstract CharSequence getTitle();

    public abstract CharSequence getSubtitle();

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

    public interface Callback {
        boolean onCreateActionMode(ActionMode mode, Menu menu);

        boolean onPrepareActionMode(ActionMode mode, Menu menu);

        boolean onActionItemClicked(ActionMode mode, MenuItem item);

        void onDestroyActionMode(ActionMode mode);
    }
}
