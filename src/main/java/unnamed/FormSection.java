/*
 * Groups child form views under a bold title in a vertical layout. A child added after the owner
 * is set gets that owner at once, and setOwner passes the owner to every child already held, so
 * add and setOwner may come in either order. refresh goes to each child; showMessage does nothing.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** A titled group of form fields, shown one under the other. */
public class FormSection extends BaseView {
    private final String title;
    private final List<BaseView> children = new ArrayList<>();

    public FormSection(Context context, String title) {
        super(context, title);
        this.title = title;
    }

    public void add(BaseView child) {
        // A null child is skipped, so the list holds no nulls.
        if (child != null) {
            children.add(child);
            if (getOwner() != null) child.setOwner(getOwner());
        }
    }

    public String getTitle() {
        return title;
    }

    public List<BaseView> getChildren() {
        return children;
    }

    @Override
    public void setOwner(ViewOwner owner) {
        super.setOwner(owner);
        for (BaseView child : children) child.setOwner(owner);
    }

    @Override
    public View createView() {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView tv = new TextView(getContext());
        tv.setText(title);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        layout.addView(tv);
        // Children appear below the title in the order they were added.
        for (BaseView child : children) layout.addView(child.getView());
        return layout;
    }

    @Override
    public void refresh() {
        for (BaseView child : children) child.refresh();
    }

    /**
     * Messages sent to the section are ignored.
     */
    @Override
    public void showMessage(String message) {
    }
}
