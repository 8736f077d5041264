/*
 * A fixed tutorial page that passes the map buttons' title and help text string resources to the
 * shared text-page layout.
 */
package unnamed;

import com.obdera.oruxmaps.R;

/** The tutorial page about the map buttons. */
public class TutorialPageThreeFragment extends TutorialTextPage {

    public TutorialPageThreeFragment() {
        super(R.string.tuto_buttons_title, R.string.tuto_buttons_info);
    }

    public static TutorialPageThreeFragment newInstance() {
        return new TutorialPageThreeFragment();
    }
}
