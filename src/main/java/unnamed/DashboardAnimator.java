package unnamed;

import android.view.View;
import android.view.animation.AlphaAnimation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * When the main map's dashboard is rebuilt, the fields that were not shown before fade in; the
 * ones that stay keep still.
 */
public class DashboardAnimator {

    public void animate(ArrayList<DashboardViews.DashItem> before, ArrayList<DashboardViews.DashItem> after) {
        Set<DashboardModel.DashboardFieldType> shown = new HashSet<>();
        if (before != null) {
            for (DashboardViews.DashItem item : before) {
                shown.add(item.item);
            }
        }
        for (DashboardViews.DashItem item : after) {
            View view = item.getView();
            if (view != null && !shown.contains(item.item)) {
                AlphaAnimation fadeIn = new AlphaAnimation(0.0F, 1.0F);
                fadeIn.setDuration(400L);
                view.startAnimation(fadeIn);
            }
        }
    }
}
