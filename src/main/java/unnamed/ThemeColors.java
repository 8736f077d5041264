package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v7.widget.TintTypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * A collection of utilities to obtain colors from theme attributes.
 */
public class ThemeColors {

    /** A cache of the TypedValue objects used to store values for each of the R.attrs */
    public static final ThreadLocal<TypedValue> TYPED_VALUE_CACHE = new ThreadLocal<>();

    /**
     * Returns the disabled-state color of the color attribute, or the attribute's color with the
     * {@link android.R.attr#disabledAlpha} value from the theme of the context applied.
     */
    public static int getDisabledColor(Context context, int colorAttrId) {
        // A stateful list supplies its own disabled-state color. Otherwise the theme's
        // disabledAlpha scales the plain color's alpha.
        ColorStateList disabledColorStateList = resolveColorStateList(context, colorAttrId);
        final int disabledColor;
        if (disabledColorStateList != null && disabledColorStateList.isStateful()) {
            // Use the foreground ColorStateList's default color for the disabled state.
            disabledColor = disabledColorStateList.getColorForState(STATE_DISABLED,
                    disabledColorStateList.getDefaultColor());

        } else {
            // Apply disabled alpha value to the color indicated by the colorAttrId.
            TypedValue alphaValue = getTypedValue();
            // With resolveRefs true, references are followed. The float is a factor, e.g. 0.5 on
            // alpha 255 gives Math.round(127.5) = 128.
            context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, alphaValue, true);
            disabledColor = applyAlpha(context, colorAttrId, alphaValue.getFloat());
        }
        return disabledColor;
    }

    // Shared instances for methods which resolve attribute colors and resource ids.
    public static final int[] SINGLE_STATE_BUFFER = new int[1];
    /**
     * A negated attribute id means the state is absent, so this matches views that are not
     * enabled.
     */
    public static final int[] STATE_DISABLED = new int[]{-android.R.attr.state_enabled};

    // Common view state sets.
    public static final int[] STATE_FOCUSED = new int[]{android.R.attr.state_focused};
    public static final int[] STATE_ACTIVATED = new int[]{android.R.attr.state_activated};
    public static final int[] STATE_PRESSED = new int[]{android.R.attr.state_pressed};
    public static final int[] STATE_CHECKED = new int[]{android.R.attr.state_checked};
    public static final int[] STATE_SELECTED = new int[]{android.R.attr.state_selected};
    /**
     * Matches views that are neither pressed nor focused.
     */
    public static final int[] STATE_NOT_PRESSED_OR_FOCUSED =
            new int[]{-android.R.attr.state_pressed, -android.R.attr.state_focused};
    public static final int[] STATE_EMPTY = new int[0];

    /**
     * One TypedValue per thread, created on first use and then reused, so a caller must not hold
     * it across another call.
     */
    public static TypedValue getTypedValue() {
        TypedValue typedValue = TYPED_VALUE_CACHE.get();
        if (typedValue == null) {
            typedValue = new TypedValue();
            TYPED_VALUE_CACHE.set(typedValue);
        }
        return typedValue;
    }

    /**
     * Returns the color resource linked to a corresponding theme or context color attribute.
     * Use this to set colors on views, or to pass a themed color int to some library or framework.
     *
     * @param context A context to use.
     * @param colorAttrId A color attribute representing a color.
     */
    public static int resolveColor(Context context, int colorAttrId) {
        // The shared one-element array is overwritten on each call, so index 0 of the styled
        // attributes is colorAttrId. If no color is found, 0 is returned.
        SINGLE_STATE_BUFFER[0] = colorAttrId;
        TintTypedArray a =
                TintTypedArray.obtainStyledAttributes(context, null, SINGLE_STATE_BUFFER);
        try {
            return a.getColor(0, 0);
        } finally {
            // Recycled in finally so the attributes are released even when reading throws.
            a.recycle();
        }
    }

    /**
     * Applies an alpha factor to the alpha of a theme color.
     *
     * @param context A context to use.
     * @param colorAttrId A color attribute resource.
     * @param alphaValue A factor from 0 to 1 by which the alpha of the theme color is scaled.
     */
    public static int applyAlpha(
            Context context,
            int colorAttrId,
            float alphaValue) {
        int baseColor = resolveColor(context, colorAttrId);
        int resultColor =
                ColorBlender.withAlpha(baseColor, Math.round(alphaValue * Color.alpha(baseColor)));
        return resultColor;
    }

    /**
     * Returns the color state list resource linked to a corresponding theme or context color
     * attribute. Use this to set colors on views, or to pass a themed color state list to some
     * library or framework.
     *
     * @param context A context to use.
     * @param colorAttrId A color attribute representing a color state list.
     */
    public static ColorStateList resolveColorStateList(
            Context context, int colorAttrId) {
        SINGLE_STATE_BUFFER[0] = colorAttrId;
        TintTypedArray a =
                TintTypedArray.obtainStyledAttributes(context, null, SINGLE_STATE_BUFFER);
        try {
            // May be null. getDisabledColor then takes the alpha path.
            return a.getColorStateList(0);
        } finally {
            a.recycle();
        }
    }
}
