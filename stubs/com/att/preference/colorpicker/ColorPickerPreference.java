package com.att.preference.colorpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * Stand-in for the vendor colour-picker preference (no artifact is served): stores an int colour
 * under its key; a click opens ColorPickerDialog and stores the colour it is left with.
 */
public class ColorPickerPreference extends Preference {

    private int color;

    public ColorPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0xFF000000);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        color = restorePersistedValue ? getPersistedInt(color) : (Integer) defaultValue;
        setSummary(convertToARGB(color));
    }

    @Override
    protected void onClick() {
        ColorPickerDialog dialog = new ColorPickerDialog(getContext(), color);
        dialog.setOnDismissListener(d -> {
            if (callChangeListener(dialog.getColor())) {
                color = dialog.getColor();
                persistInt(color);
            }
        });
        dialog.show();
    }

    /** The colour as #AARRGGBB text. */
    public static String convertToARGB(int color) {
        return String.format("#%08X", color);
    }
}
