/*
 * Builds one 0–255 slider per colour byte in onCreate, with alpha only if
 * setAlphaSliderVisible(true) came first; each slider rewrites its byte of color and repaints the
 * layout opaque.
 */
package com.att.preference.colorpicker;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Stand-in for the vendor colour-picker dialog: red, green, blue (and, when shown, alpha) sliders
 * edit the colour; getColor() gives the colour it is left with.
 */
public class ColorPickerDialog extends Dialog {

    private int color;
    private boolean alphaSlider;

    public ColorPickerDialog(Context context, int initialColor) {
        super(context);
        color = initialColor;
    }

    public void setAlphaSliderVisible(boolean visible) {
        alphaSlider = visible;
    }

    public int getColor() {
        return color;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        for (int shift = alphaSlider ? 24 : 16; shift >= 0; shift -= 8) {
            final int s = shift;
            SeekBar bar = new SeekBar(getContext());
            bar.setMax(255);
            bar.setProgress((color >>> s) & 0xFF);
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    color = (color & ~(0xFF << s)) | (progress << s);
                    layout.setBackgroundColor(color | Color.BLACK);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            layout.addView(bar);
        }
        layout.setBackgroundColor(color | Color.BLACK);
        setContentView(layout);
    }
}
