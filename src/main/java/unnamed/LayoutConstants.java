package unnamed;

import com.obdera.oruxmaps.R;

/** Layouts of the form widgets. */
public final class LayoutConstants {
    public static final int form_labeled_element = R.layout.form_labeled_element;

    private LayoutConstants() {
    }
}
