/*
 * Shows only the dashboard fields: refreshCharts adds no chart and returns 0. When showNavigation
 * is set, the action bar gets left and right arrows, and a tap hands the page position and
 * direction to layoutSwitcher.
 */
package unnamed;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

/** The trip computer's first page (and the map side panel's info page): the dashboard fields alone. */
public class MainDashboardFragment extends BaseFragment2 {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only when showNavigation is true does the framework call onCreateOptionsMenu, so the
        // arrows appear only then.
        setHasOptionsMenu(showNavigation);
    }

    @Override
    public int refreshCharts(LinearLayout main) {
        return 0;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Either the fragment's own altIcons or the global setting switches both arrows to the x
        // icon set.
        boolean x = altIcons || Aplicacion.instance.settings.altIcons;
        menu.add(0, 10000, 10000, "").setIcon(x ? R.drawable.botones_navigate_leftx : R.drawable.botones_navigate_left).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, 10300, 10300, "").setIcon(x ? R.drawable.botones_navigate_rightx : R.drawable.botones_navigate_right).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // With no layoutSwitcher, the arrow ids fall through to super like any other item.
        if ((item.getItemId() == 10000 || item.getItemId() == 10300) && layoutSwitcher != null) {
            // The boolean is true for 10000, the left arrow, and false for 10300.
            layoutSwitcher.onNavigate(pagePosition, item.getItemId() == 10000);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
