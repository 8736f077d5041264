/*
 * Shows two stacked line charts of either the current route or a track session, and rebuilds both
 * when a data-update event arrives, when a chart's settings change, and every 20 seconds through
 * the handler. Before replacing a chart, refreshCharts reads that chart's current scale so the
 * user's pan and zoom carry over to the rebuilt view. The data listener is registered in onResume
 * and removed in onPause. A long press, or toolbar key 1 or 2, opens the settings dialog for that
 * chart, and the result comes back through onChartConfigChanged, which stores and saves it.
 */
package unnamed;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.lang.ref.WeakReference;

import org.achartengine.GraphicalView;

public class ChartFragment extends BaseFragment2 implements Dialogs.Listener {
    /**
     * The handler holds the fragment only through a WeakReference, so a pending delayed refresh
     * does not keep the fragment strongly reachable.
     */
    public final Handler refreshHandler = new RefreshHandler(this);
    public final RouteTracker config = RouteTracker.getInstance();
    public final TrackLogger dataSource = TrackLogger.getInstance();

    public View firstChartView;
    public View secondChartView;
    /**
     * The chart numbers 1 and 2 tell onChartConfigChanged which config to replace and which slot
     * to save it under.
     */
    public ChartConfig firstChartConfig = new ChartConfig(1);
    public ChartConfig secondChartConfig = new ChartConfig(2);
    public final ChartEventListener dataListener = this::onChartEvent;
    /**
     * Any view other than firstChartView, including secondChartView or null, opens the dialog for
     * chart 2.
     */
    public final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(final View v) {
            // Simply display chart configurator
            Dialogs dialogs = Dialogs.newInstance(
                    (v == firstChartView) ? 1 : 2);
            dialogs.show(getActivity()
                            .getSupportFragmentManager(),
                    "", true);
            return true;
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

    }

    @Override
    public void onCreateOptionsMenu(final Menu menu,
                                    final MenuInflater inflater) {
        // The navigation arrows appear only when showNavigation is set, and onOptionsItemSelected
        // matches the item ids 10000 to 10300.
        if (this.showNavigation) {
            menu.add(0, 10000, 10000, "")
                    .setIcon((this.altIcons || Aplicacion.instance.settings.altIcons) ? R.drawable.botones_navigate_leftx : R.drawable.botones_navigate_left)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        menu.add(0, 10100, 10110, "")
                .setIcon((this.altIcons || Aplicacion.instance.settings.altIcons) ? R.drawable.botones_keyboard_key_1x :
                        R.drawable.botones_keyboard_key_1)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, 10200, 10200, "")
                .setIcon((this.altIcons || Aplicacion.instance.settings.altIcons) ? R.drawable.botones_keyboard_key_2x : R.drawable.botones_keyboard_key_2)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (this.showNavigation) {
            menu.add(0, 10300, 10300, "")
                    .setIcon((this.altIcons || Aplicacion.instance.settings.altIcons) ? R.drawable.botones_navigate_rightx : R.drawable.botones_navigate_right)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case 10000: {
                // The flag is true for the left arrow (10000) and false for the right arrow
                // (10300).
                if (layoutSwitcher != null) layoutSwitcher.onNavigate(pagePosition, true);
                return true;
            }
            case 10300: {
                if (layoutSwitcher != null) layoutSwitcher.onNavigate(pagePosition, false);
                return true;
            }
            case 10100: {
                // Reuses the long-click path, so toolbar key 1 opens the same dialog as a long
                // press on the first chart.
                longClickListener.onLongClick(firstChartView);
                return true;
            }
            case 10200: {
                longClickListener.onLongClick(secondChartView);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pairs with the unregister call in onPause, so chart events are delivered only while the
        // fragment is resumed.
        Aplicacion.instance.initNotifier.register(ChartEvent.DATA_UPDATE, dataListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        Aplicacion.instance.initNotifier.unregister(ChartEvent.DATA_UPDATE, dataListener);
    }

    private void onChartEvent(ChartEvent event) {
        final View view = getView();
        // The event can arrive when no view exists, and refreshCharts dereferences getView()
        // without checking it, so this guard is required.
        if (view == null) return;
        refreshCharts((LinearLayout) view.findViewById(R.id.llo_main));
    }

    @Override
    public int refreshCharts(final LinearLayout llo_main) {
        getView().findViewById(R.id.llo_secun).setVisibility(View.GONE);
        final int height = getView().getHeight();
        llo_main.removeAllViews();
        // Each chart gets half of the fragment's height; for example, a height of 1000 px gives
        // two 500 px charts.
        int chart_height = height / 2;
        // Portrait mode uses panelSize as the width, and landscape mode uses the full screen
        // width.
        int chart_width = panelSize;
        if (this.landscape) {
            DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
            chart_width = displayMetrics.widthPixels;
        }

        double minX = 0, maxX = 0, minY = 0, maxY = 0;
        // The scale has to be read from the old chart before buildChart replaces the field.
        if (firstChartView instanceof GraphicalView) {
            // let us follow panning and zoom if any
            final LineRenderer chart = (LineRenderer) ((GraphicalView) firstChartView).getChart();

            ChartScale scale = chart.getScale();

            minX = scale.getMinX();
            maxX = scale.getMaxX();
            minY = scale.getMinY();
            maxY = scale.getMaxY();
        }
        firstChartView = buildChart(firstChartConfig);
        // When buildChart returns null, a centred text saying there is no data for chart "1º"
        // takes the chart's place.
        if (firstChartView == null) {
            TextView tvr = new TextView(getContext());
            tvr.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            tvr.setText(getString(R.string.no_data1, "1º"));
            firstChartView = tvr;
        } else {
            // The old scale is restored only when all four bounds are non-zero. A range with any
            // bound exactly 0 (such as minY = 0), or an old placeholder TextView, leaves the new
            // chart with its default scale.
            if (minX != 0d && maxX != 0d && minY != 0d && maxY != 0d) {
                LineRenderer chart = (LineRenderer) ((GraphicalView) firstChartView).getChart();
                ChartScale scale = chart.getScale();
                scale.setMaxX(maxX);
                scale.setMinX(minX);
                scale.setMaxY(maxY);
                scale.setMinY(minY);
            }
        }

        firstChartView.setLayoutParams(new LinearLayout.LayoutParams(chart_width, chart_height));
        llo_main.addView(firstChartView);

        // The bounds are reset so the second chart does not inherit the first chart's range.
        minX = maxX = minY = maxY = 0;
        if (secondChartView instanceof GraphicalView) {
            // let us follow panning and zoom if any
            final LineRenderer chart = (LineRenderer) ((GraphicalView) secondChartView).getChart();
            ChartScale scale = chart.getScale();
            minX = scale.getMinX();
            maxX = scale.getMaxX();
            minY = scale.getMinY();
            maxY = scale.getMaxY();
        }
        secondChartView = buildChart(secondChartConfig);
        if (secondChartView == null) {
            TextView tvr = new TextView(getContext());
            tvr.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            tvr.setText(getString(R.string.no_data1, "2º"));
            secondChartView = tvr;
        } else {
            if (minX != 0d && maxX != 0d && minY != 0d && maxY != 0d) {
                LineRenderer chart = (LineRenderer) ((GraphicalView) secondChartView).getChart();
                ChartScale scale = chart.getScale();
                scale.setMaxX(maxX);
                scale.setMinX(minX);
                scale.setMaxY(maxY);
                scale.setMinY(minY);
            }
        }

        secondChartView.setLayoutParams(new LinearLayout.LayoutParams(chart_width, chart_height));
        llo_main.addView(secondChartView);
        // Periodic refresh; keep only one pending refresh
        refreshHandler.removeMessages(434343);
        refreshHandler.sendEmptyMessageDelayed(434343, 20000); // 20 secs
        // Returns 0 in landscape and the fragment's height otherwise.
        if (landscape) return 0;
        return height;
    }

    /**
     * Live tracking indices are passed only when the chart follows the current route and the
     * tracker is recording. Session charts always get false and 0 for them.
     */
    public final View buildChart(ChartConfig cfg) {
        boolean isTracking = false;
        int currentIndex = 0;
        int previousIndex = 0;

        if (!cfg.useTrackSession && config.isTracking()) {
            isTracking = true;
            currentIndex = config.getCurrentIndex();
            previousIndex = config.getPreviousIndex();
        }

        // Each option is a distinct power of two, so the sum acts as a bitwise OR; for example,
        // axes, legend and grid give 1 + 16 + 32 = 49.
        int flags = (cfg.showAxes ? 1 : 0) +
                (cfg.showLabels ? 2 : 0) +
                (cfg.showLegend ? 16 : 0) +
                (cfg.showGrid ? 32 : 0) +
                (cfg.showMarkers ? 4 : 0) +
                (cfg.showFill ? 8 : 0);

        final Track route = cfg.useTrackSession ? TrackLogger.getTrackSessionInstance() :
                config.getCurrentRoute();

        final View chart =
                ChartBuilder.build(
                        this.getContext()
                        , false
                        , route
                        , -1
                        ,
                        flags
                        , cfg.smooth ? 0 : 1
                        ,
                        false
                        , isTracking, currentIndex
                        , previousIndex
                        , 0.8F);
        return chart;
    }

    @Override
    public void onChartConfigChanged(ChartConfig cfg) {
        // Any chartNumber other than 1 is treated as the second chart.
        if (cfg.chartNumber == 1) {
            firstChartConfig = cfg;
            ChartConfig.save(Aplicacion.instance.settings.chartSettings, cfg, 1);
        } else {
            secondChartConfig = cfg;
            ChartConfig.save(Aplicacion.instance.settings.chartSettings, cfg, 2);
        }
        // The config is saved even when the view is gone; the charts are redrawn only when a view
        // exists.
        final View view = getView();
        if (view == null) return;
        refreshCharts((LinearLayout) view.findViewById(R.id.llo_main));
    }

    public static class RefreshHandler extends Handler {
        public final WeakReference<ChartFragment> reference;

        public RefreshHandler(final ChartFragment chartFragment) {
            reference = new WeakReference<>(chartFragment);
        }

        @Override
        public void handleMessage(final Message msg) {
            final ChartFragment container = reference.get();
            // Once the fragment has been collected, the message is dropped.
            if (container == null) return;
            if (!container.isAdded()) {
                return;
            }
            // refreshCharts posts the next delayed message itself, so the 20-second loop continues
            // only while this branch runs. When it is skipped, nothing is scheduled until another
            // refresh happens.
            if (msg.what == 434343 && container.getView() != null) {
                container.refreshCharts((LinearLayout) container.getView().findViewById(R.id.llo_main));
            }
        }
    }
}
