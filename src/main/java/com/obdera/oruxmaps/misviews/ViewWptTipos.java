package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.obdera.oruxmaps.R;

import java.util.ArrayList;

import unnamed.MediaItem;
import unnamed.Waypoint3;

/**
 * Builds a scrolling picker with one button per waypoint type. Taps go to the listener given at
 * construction.
 */
public class ViewWptTipos {
    private View.OnClickListener clickListener;
    private Context context;


    public ViewWptTipos(Context context, View.OnClickListener clickListener) {
        this.clickListener = clickListener;
        this.context = context;
    }

    /**
     * Inflates a new view on each call. The layout root must be a ScrollView or the cast fails.
     * Types of kind 1 go to Ll_1 and every other value to Ll_2, keeping list order within each
     * column.
     */
    public View get() {
        View llo;
        llo = (ScrollView) View.inflate(context, R.layout.wpt_tipos, null);
        LinearLayout firstColumn = (LinearLayout) llo.findViewById(R.id.Ll_1);
        LinearLayout secondColumn = (LinearLayout) llo.findViewById(R.id.Ll_2);
        ArrayList<MediaItem> tw = Waypoint3.getCache().getTypes();
        for (MediaItem t : tw) {
            if (t.kind == 1)
                visitaNodo(firstColumn, clickListener, t);
            else
                visitaNodo(secondColumn,clickListener, t);
        }
        return llo;
    }

    /**
     * The tag carries the MediaItem, so the shared listener can tell which type was tapped.
     */
    private void visitaNodo(LinearLayout ll_container, View.OnClickListener clickListener, MediaItem tw) {
        Button tv = new Button(context);
        tv.setTag(tw);
        tv.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.fondo_boton_select));
        // Padding is in raw pixels, while text size below is in dip.
        tv.setPadding(18, 18, 18, 18);
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, // ancho
                LinearLayout.LayoutParams.WRAP_CONTENT);// alto
        tv.setLayoutParams(ll);
        tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        tv.setText(tw.name);
        tv.setTextColor(Color.WHITE);
        // A null bitmap leaves the button without an icon. Otherwise the icon is drawn at the right end.
        Bitmap res = tw.getBitmap();
        if (res != null)
            tv.setCompoundDrawablesWithIntrinsicBounds(null, null, new BitmapDrawable(res), null);
        tv.setOnClickListener(clickListener);

        ll_container.addView(tv);
    }
}
