/*
 * A fixed tutorial page that passes the dashboard title and help text string resources to the
 * shared text-page layout.
 */
package unnamed;

import com.obdera.oruxmaps.R;

/** The tutorial page about the dashboard. */
public class TutorialPageFourFragment extends TutorialTextPage {

    public TutorialPageFourFragment() {
        super(R.string.tuto_dashboard_title, R.string.tuto_dashboard_info);
    }

    public static TutorialPageFourFragment newInstance() {
        return new TutorialPageFourFragment();
    }
}
