/*
 * Draws a LinearLayout over a translucent rounded rectangle with a white 2-pixel outline. Both
 * constructors set up the two paints once, and dispatchDraw reuses them and the one rectangle on
 * every frame, painting fill and border before the children so the children appear on top.
 */
package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class LinearLayoutTransparente extends LinearLayout {

    public final Paint backgroundPaint = new Paint();
    public final Paint borderPaint =new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF rect = new RectF();

    public LinearLayoutTransparente(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public final void initPaints() {
        // An alpha of 120 out of 255 makes the fill a little under half opaque, so the content
        // behind the layout shows through.
        backgroundPaint.setARGB(120, 49, 97, 115);

        borderPaint.setARGB(255, 255, 255, 255); // Borde blanco
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2f); // Grosor del borde
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // The measured size is used, so the shape covers the whole layout and its corners are
        // rounded with a radius of 5 pixels.
        rect.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
        canvas.drawRoundRect(rect, 5, 5, backgroundPaint); // Dibuja el fondo con esquinas redondeadas
        canvas.drawRoundRect(rect, 5, 5, borderPaint); // Dibuja el borde
        // Calling super last draws the children over the fill and border rather than under them.
        super.dispatchDraw(canvas);
    }

    public LinearLayoutTransparente(Context context) {
        super(context);
        initPaints();
    }
}
