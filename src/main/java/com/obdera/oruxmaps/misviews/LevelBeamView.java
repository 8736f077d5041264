/*
 * Draws one coloured vertical line for each nesting level from 0 to level, side by side from the
 * left, as a depth marker. Padding, line width and gap come from dimension resources read once in
 * init. setLevel changes the needed width, so it requests a new layout, and onMeasure sizes the
 * view to fit the lines exactly.
 */
package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.obdera.oruxmaps.R;

import android.support.v4.content.ContextCompat;

public class LevelBeamView extends View {

    public int level;

    public int padding;
    public int lineWidth;
    public int lineOffset;
    public Paint paint;

    public LevelBeamView(Context context) {
        super(context);
        init();
    }

    public LevelBeamView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LevelBeamView(Context context, AttributeSet attrs,
                         int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public final void init() {
        padding = (int) getResources().getDimension(R.dimen.data_item_row_padding);
        lineWidth = (int) getResources().getDimension(R.dimen.level_beam_line_width);
        lineOffset = (int) getResources().getDimension(R.dimen.level_beam_line_offset);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(lineWidth);
    }

    public void setLevel(int level) {
        this.level = level;
        requestLayout();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Draws level + 1 lines; a negative level draws none.
        for (int i = 0; i <= level; i++) {
            // Works out to x = padding + i * (lineWidth + lineOffset): with padding 8, width 2 and
            // offset 6, level 2 draws lines at 8, 16 and 24.
            float x = padding + lineWidth * i;
            if (i >= 1) {
                x += lineOffset * i;
            }
            paint.setColor(colorOf(levelColorRes(i)));
            canvas.drawLine(x, 0, x, canvas.getHeight(), paint);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width covers every line plus its gap, so the example above gives 8 + 3 * 8 = 32; the
        // height is taken from the spec whatever its mode.
        setMeasuredDimension(
                padding + (level + 1) * (lineWidth + lineOffset),
                MeasureSpec.getSize(heightMeasureSpec));
    }

    public final int colorOf(int resourceId) {
        return ContextCompat.getColor(getContext(), resourceId);
    }

    /**
     * Only 0 to 5 have their own colour; any other value, negatives included, maps to
     * level_default.
     */
    public final int levelColorRes(int level) {
        switch (level) {
            case 0:
                return R.color.level_0;
            case 1:
                return R.color.level_1;
            case 2:
                return R.color.level_2;
            case 3:
                return R.color.level_3;
            case 4:
                return R.color.level_4;
            case 5:
                return R.color.level_5;

        }
        return R.color.level_default;
    }
}
