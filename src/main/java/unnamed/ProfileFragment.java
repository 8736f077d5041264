/*
 * Builds the panel's altitude chart from RouteTracker's current route and position indices. A
 * no-data label replaces the chart when the builder returns null.
 */
package unnamed;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdera.oruxmaps.R;

/** The map side panel's profile page: the altitude profile of the followed route above the fields. */
public class ProfileFragment extends MainDashboardFragment {

    @Override
    public int refreshCharts(LinearLayout main) {
        RouteTracker tracker = RouteTracker.getInstance();
        View chart = ChartBuilder.build(getContext(), false, tracker.getCurrentRoute(), -1, 1 + 2 + 8 + 32, 0,
                false, tracker.isTracking(), tracker.getCurrentIndex(), tracker.getPreviousIndex(), heightRatio);
        if (chart == null) {
            TextView text = new TextView(getContext());
            text.setText(getString(R.string.no_data1, ""));
            chart = text;
        }
        // In portrait the view spans the width and is panelSize × heightRatio tall, for example
        // 400 × 0.5 = 200 pixels. In landscape it fills the height at panelSize wide.
        int height = landscape ? LinearLayout.LayoutParams.MATCH_PARENT : (int) (panelSize * heightRatio);
        main.addView(chart, new LinearLayout.LayoutParams(landscape ? panelSize : LinearLayout.LayoutParams.MATCH_PARENT, height));
        // Returns the vertical space taken, which is 0 in landscape.
        return landscape ? 0 : height;
    }
}
