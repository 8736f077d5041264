/*
 * Callback run when a showcase view is displayed, with a consecutive flag.
 */
package unnamed;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

public interface ShowcaseListener {
    void onDisplayed(MaterialShowcaseView showcaseView, boolean isConsecutive);
}
