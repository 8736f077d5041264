package unnamed;

import android.app.Activity;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

/**
 * Lays out the about, changelog and tutorial dialogs once their height is known: the header and
 * the button row take a quarter each and the scrolling text the rest.
 */
public class AcercadeLayoutListener implements ViewTreeObserver.OnPreDrawListener {
    private final LinearLayout main;
    private final RelativeLayout header;
    private final ScrollView scroll;
    private final LinearLayout buttons;

    public AcercadeLayoutListener(Activity activity, LinearLayout main, RelativeLayout header, ScrollView scroll, LinearLayout buttons) {
        this.main = main;
        this.header = header;
        this.scroll = scroll;
        this.buttons = buttons;
    }

    @Override
    public boolean onPreDraw() {
        int height = main.getMeasuredHeight();
        if (height <= 0) return false;
        int parts = height / 4;
        setHeight(header, parts);
        setHeight(scroll, height - parts * 2);
        setHeight(buttons, parts);
        main.getViewTreeObserver().removeOnPreDrawListener(this);
        // This frame is skipped so that the new heights apply first.
        return false;
    }

    private static void setHeight(ViewGroup v, int h) {
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        lp.height = h;
        v.setLayoutParams(lp);
    }
}
