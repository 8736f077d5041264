package unnamed;

import com.obdera.oruxmaps.R;

/** Layouts of the form widgets' fixed rows. */
public final class AppStrings {
    /** The first row of a selector: nothing selected. */
    public static final int nothing_selected = R.layout.spinner_nothing_selected;

    private AppStrings() {
    }
}
