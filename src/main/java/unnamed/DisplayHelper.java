/*
 * Answers display and action-bar sizing questions through one Android Context: whether the app
 * targets an API level below 14, a screen-size bucket, half the screen width, and tab and
 * action-bar sizes read from resources and theme attributes. The methods look up resources and
 * configuration through the stored context on each call instead of caching them at construction.
 * getActionBarHeight relies on shouldEmbedTabs to decide whether the stacked-bar height cap
 * applies.
 */
package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.ViewConfiguration;

public class DisplayHelper {

    public Context context;

    public DisplayHelper(Context context) {
        this.context = context;
    }

    public static DisplayHelper create(Context context) {
        return new DisplayHelper(context);
    }

    /**
     * @return True if the application targets an API level below 14.
     */
    public boolean isLegacyTarget() {
        boolean legacyTarget =
                context.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.ICE_CREAM_SANDWICH;     
        return  legacyTarget;
    }

    /**
     * @return The value of the embed-tabs boolean resource.
     */
    public boolean shouldEmbedTabs() {
        Resources res = context.getResources();
        return res.getBoolean(Bools.abc_action_bar_embed_tabs);
    }

    // Returns a size bucket from 2 (smallest screens) to 5 (largest screens)
    public int getScreenSizeBucket() {
        final Configuration config = context.getResources().getConfiguration();
        final int width = config.screenWidthDp;
        final int height = config.screenHeightDp;

        // The outer test accepts only screens whose smallest width and current width are at most
        // 600dp; anything else returns 5. For example, 800x1280dp with a smallest width of 800
        // falls through to 5.
        if (config.smallestScreenWidthDp <= 600
                && width <= 600
                && (width <= 960 || height <= 720)
                && (width <= 720 || height <= 960)) {
            // Inside, widths under 500dp count as phones. 411x731dp gives 3 and 320x480dp gives 2.
            // 540x960dp fails the width test and gives 4.
            if (width < 500 && (width <= 640 || height <= 480) && (width <= 480 || height <= 640)) {
                if (width >= 360) {
                    return 3;
                } else {
                    return 2;
                }
            } else {
                return 4;
            }
        }
        return 5;
    }

    public int getHalfScreenWidth() {
        final Resources resources = context.getResources();
        final DisplayMetrics metrics = resources.getDisplayMetrics();

        // Integer division rounds down, so a display 1081 pixels wide gives 540.
        return metrics.widthPixels / 2;
    }

    public int getStackedTabMaxWidth() {
        final Resources resources = context.getResources();
        return resources.getDimensionPixelSize(Dimens.abc_action_bar_stacked_tab_max_width);
    }

    public int getActionBarHeight() {
        // Height from the theme's action bar style
        final TypedArray abStyle = context.obtainStyledAttributes(null,
                Styleables.ActionBar, Attrs.actionBarStyle, 0);
        final int height = abStyle.getLayoutDimension(Styleables.ActionBar_height, 0);
        final Resources res = context.getResources();
        // With embedded tabs the themed height is used as is. Otherwise it is capped at the
        // stacked maximum, so a themed 64px against a 48px cap gives 48.
        final int maxHeight = shouldEmbedTabs() ? height
                : Math.min(height, res.getDimensionPixelSize(Dimens.abc_action_bar_stacked_max_height));
        // The array is recycled only after the height has been read from it, since a recycled
        // TypedArray must not be read again.
        abStyle.recycle();
        return maxHeight;
    }

    public boolean hasSoftMenuKey() {
        boolean result = true;
        // From API 19 the result is always true; only older releases ask ViewConfiguration whether
        // a permanent menu key exists.
        if (Build.VERSION.SDK_INT < 19) {
            final ViewConfiguration vc = ViewConfiguration.get(context);
            result = !vc.hasPermanentMenuKey();
        }
        return result;
    }
}
