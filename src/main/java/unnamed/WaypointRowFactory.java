package unnamed;

import android.content.Context;
import android.text.Html;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdera.oruxmaps.R;

/**
 * Rows of the main map's waypoint list: name, distance and the actions the kind of waypoint
 * allows. Kind 0 is a polygon (no actions), 1 an editable waypoint of the recording, 2 a stored
 * waypoint, 3 the waypoint that stands for a track. Each action button carries the waypoint as
 * its tag, so the click listener knows which one it acts on.
 */
public class WaypointRowFactory {

    public static class Holder extends RecyclerView.ViewHolder {
        public final View row;

        public Holder(View row) {
            super(row);
            this.row = row;
        }
    }

    private static final int[][] ACTIONS = {
            {},
            {R.id.ButtonIrA, R.id.ButtonNavto, R.id.ButtonDist, R.id.ButtonIrAGoogleNav, R.id.ButtonEdit, R.id.ButtonDelete},
            {R.id.ButtonIrA, R.id.ButtonNavto, R.id.ButtonDist, R.id.ButtonIrAGoogleNav, R.id.ButtonGeocache, R.id.ButtonEdit},
            {R.id.ButtonIrA, R.id.ButtonActiva, R.id.ButtonStats, R.id.ButtonExport, R.id.ButtonDelete},
    };

    private static final int[][] LABELS = {
            {},
            {R.string.wr_goto, R.string.wr_navto, R.string.wr_dist, R.string.wr_navigator, R.string.wr_edit, R.string.wr_delete},
            {R.string.wr_goto, R.string.wr_navto, R.string.wr_dist, R.string.wr_navigator, R.string.wr_geocache, R.string.wr_edit},
            {R.string.wr_goto, R.string.wr_activate, R.string.wr_stats, R.string.wr_export, R.string.wr_delete},
    };

    public View createRow(Context context, Waypoint3 waypoint, int kind, String distance, View.OnClickListener listener) {
        LinearLayout container = new LinearLayout(context);
        container.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
        fillRow(container, context, waypoint, kind, distance, listener);
        return container;
    }

    public void fillRow(LinearLayout container, Context context, Waypoint3 waypoint, int kind, String distance, View.OnClickListener listener) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(8, 8, 8, 8);
        TextView name = new TextView(context);
        // An area's waypoint has no name; its description carries the area's name as HTML.
        name.setText(waypoint.name.isEmpty() ? Html.fromHtml(waypoint.description) : waypoint.name);
        row.addView(name);
        TextView away = new TextView(context);
        away.setText(distance);
        row.addView(away);
        if (listener != null) {
            LinearLayout buttons = new LinearLayout(context);
            buttons.setOrientation(LinearLayout.HORIZONTAL);
            for (int i = 0; i < ACTIONS[kind].length; i++) {
                Button button = new Button(context);
                button.setId(ACTIONS[kind][i]);
                button.setText(LABELS[kind][i]);
                button.setTag(waypoint);
                button.setOnClickListener(listener);
                buttons.addView(button);
            }
            row.addView(buttons);
        }
        container.addView(row);
    }
}
