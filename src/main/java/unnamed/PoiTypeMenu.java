/*
 * Builds a scrollable menu of waypoint types from the Waypoint3 cache, putting items of kind 1
 * into one linear layout and all others into a second. Each entry is a text view tagged with its
 * MediaItem and drawn in the theme's text color. It shows the item's bitmap on its right side when
 * there is one and uses the shared click listener, which can read the tag to tell which type was
 * chosen.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obdera.oruxmaps.R;

public class PoiTypeMenu {

    public final View.OnClickListener listener;
    public final int textColor;
    public final Context context;

    public PoiTypeMenu(Context context, View.OnClickListener listener) {
        this.listener = listener;
        this.context = context;
        TypedValue typedValue = new TypedValue();
        // Resolves the theme attribute to a color resource once, so every entry built later shares
        // the same text color.
        context.getTheme().resolveAttribute(R.attr.myTextColor, typedValue, true);
        textColor = context.getResources().getColor(typedValue.resourceId);
    }

    public View build() {
        ScrollView mv = (ScrollView) View.inflate(context, R.layout.wpt_tipos, null);

        LinearLayout mTipos1Ll = (LinearLayout) mv.findViewById(R.id.Ll_1);
        LinearLayout mTipos2Ll = (LinearLayout) mv.findViewById(R.id.Ll_2);
        // Every call to build inflates a fresh view tree and adds one entry per cached type.
        for (MediaItem mi : Waypoint3.getCache().getTypes()) {
            if (mi.kind == 1) {
                addTypeView(mTipos1Ll, listener, mi);
            } else {
                addTypeView(mTipos2Ll,  listener, mi);
            }
        }
        return mv;
    }

    public final void addTypeView(LinearLayout ll,
                             View.OnClickListener onClick,
                             MediaItem mi) {
        TextView ltv = (TextView) View.inflate(context, R.layout.textview_tipos_wpt, null);

        ltv.setTag(mi);
        ltv.setText(mi.name);
        ltv.setTextColor(textColor);
        Bitmap wi = mi.getBitmap();

        if (wi != null) {
            BitmapDrawable bd = new BitmapDrawable(context.getResources(), wi);
            ltv.setCompoundDrawablesWithIntrinsicBounds(null, null, bd, null);
        }
        ltv.setOnClickListener(onClick);
        ll.addView(ltv);
    }
}
