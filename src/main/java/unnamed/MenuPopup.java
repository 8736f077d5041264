package unnamed;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The map's long-press menu: one row per item, shown at the pressed point. A tapped row hands its
 * item (as the view's tag) to the item's click listener and closes the menu.
 */
public class MenuPopup extends AnchoredPopup {

    private final LinearLayout list;
    public int mode;

    public MenuPopup(View anchor) {
        super(anchor);
        list = new LinearLayout(anchor.getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(0xee303030);
        setContentView(list);
    }

    public void addItem(MapMarker item) {
        TextView row = new TextView(anchor.getContext());
        row.setText(item.getTitle());
        row.setTextColor(0xffffffff);
        row.setPadding(24, 16, 24, 16);
        row.setTag(item);
        row.setOnClickListener(v -> {
            dismiss();
            if (item.getClickListener() != null) {
                item.getClickListener().onClick(v);
            }
        });
        list.addView(row);
    }

    /** How the rows are laid out: 3 and above in one column, fewer side by side. */
    public void setMode(int mode) {
        this.mode = mode;
        list.setOrientation(mode >= 3 ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
    }

    /** Shows the menu with its corner at the given point of the anchor view. */
    public void showAt(int x, int y) {
        show();
        int[] origin = new int[2];
        anchor.getLocationInWindow(origin);
        popup.showAtLocation(anchor, Gravity.NO_GRAVITY, origin[0] + x, origin[1] + y);
    }
}
