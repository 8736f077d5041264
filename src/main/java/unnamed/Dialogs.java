/*
 * Builds the chart settings dialog as eight check boxes, checked from the current ChartConfig of
 * the chart number passed in the arguments. On OK, deliver builds a new ChartConfig for that chart
 * from the boxes. It hands the config to the activity if the activity implements Listener;
 * otherwise it goes to each of its fragments that does. Cancel delivers nothing.
 */
package unnamed;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

/**
 * The chart settings dialog of the trip computer (chart 1 or 2): which parts the chart draws. On OK
 * the new settings go to the screen and to every fragment of it that shows charts (Listener).
 */
public class Dialogs extends FragmentView {

    /** Shows charts and takes their new settings. */
    public interface Listener {
        void onChartConfigChanged(ChartConfig config);
    }

    /** Takes the point picked on a chart. */
    public interface PointListener {
        void onPointSelected(ChartPoint point);
    }

    /**
     * Set in onCreateDialog and read by deliver, so they hold valid boxes only once the dialog has
     * been built.
     */
    private CheckBox axes, labels, legend, grid, markers, fill, smooth, session;

    /**
     * The chart number goes into the arguments Bundle, where onCreateDialog reads it back, also
     * after the fragment is recreated.
     */
    public static Dialogs newInstance(int chartNumber) {
        Dialogs dialog = new Dialogs();
        Bundle args = new Bundle();
        args.putInt("chart", chartNumber);
        dialog.setArguments(args);
        return dialog;
    }

    public int show(FragmentManager manager, String tag, boolean allowLoss) {
        return requestWithFlag(manager.beginTransaction(), tag, allowLoss);
    }

    /**
     * Boxes are added in call order, so the order of the calls in onCreateDialog is the order
     * shown in the dialog.
     */
    private CheckBox box(LinearLayout parent, int text, boolean checked) {
        CheckBox box = new CheckBox(getActivity());
        box.setText(text);
        box.setChecked(checked);
        parent.addView(box);
        return box;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int chart = getArguments().getInt("chart");
        // Built from the chart number, this config supplies only the initial checked states;
        // deliver builds its own.
        ChartConfig current = new ChartConfig(chart);
        LinearLayout content = new LinearLayout(getActivity());
        content.setOrientation(LinearLayout.VERTICAL);
        // 16 dp in pixels: at density 2 that is 32 px at the sides and 16 px on top, with no
        // bottom padding.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        content.setPadding(pad, pad / 2, pad, 0);
        axes = box(content, R.string.chart_axes, current.showAxes);
        labels = box(content, R.string.chart_labels, current.showLabels);
        legend = box(content, R.string.chart_legend, current.showLegend);
        grid = box(content, R.string.chart_grid, current.showGrid);
        markers = box(content, R.string.chart_markers, current.showMarkers);
        fill = box(content, R.string.chart_fill, current.showFill);
        smooth = box(content, R.string.chart_smooth, current.smooth);
        session = box(content, R.string.chart_session, current.useTrackSession);
        return new AlertDialog.Builder(getActivity(), Aplicacion.instance.settings.dialogTheme)
                .setView(content)
                .setPositiveButton(R.string.aceptar, (d, which) -> deliver(chart))
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    private void deliver(int chart) {
        // A fresh config for the same chart, whose eight flags are all then overwritten from the
        // boxes.
        ChartConfig config = new ChartConfig(chart);
        config.showAxes = axes.isChecked();
        config.showLabels = labels.isChecked();
        config.showLegend = legend.isChecked();
        config.showGrid = grid.isChecked();
        config.showMarkers = markers.isChecked();
        config.showFill = fill.isChecked();
        config.smooth = smooth.isChecked();
        config.useTrackSession = session.isChecked();
        FragmentActivity activity = getActivity();
        // A fragment already detached from its activity delivers nothing.
        if (activity == null) {
            return;
        }
        // An activity that implements Listener takes the config alone, and its fragments are not
        // asked.
        if (activity instanceof Listener) {
            ((Listener) activity).onChartConfigChanged(config);
            return;
        }
        // Otherwise every fragment that implements Listener gets the same config object.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof Listener) {
                ((Listener) fragment).onChartConfigChanged(config);
            }
        }
    }
}
