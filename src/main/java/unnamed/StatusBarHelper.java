package unnamed;

import android.os.Build;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * The immersive bar setting: the window draws under a transparent status bar and the bar at the
 * top of the screen is padded by the status bar's height.
 */
public class StatusBarHelper {

    public static void apply(Window window, Toolbar toolbar, AppBarLayout layout) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return;
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        int top = DisplayUtils.getStatusBarHeight(window.getContext());
        layout.setPadding(layout.getPaddingLeft(), top, layout.getPaddingRight(), layout.getPaddingBottom());
    }
}
