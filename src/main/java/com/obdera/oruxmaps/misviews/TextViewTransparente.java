/*
 * A text view that paints a translucent rounded box with a white 2 px border behind its text,
 * sized to the measured size on every draw, and then lets the text view draw the text on top.
 */
package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class TextViewTransparente extends AppCompatTextView {

	public final Paint borderPaint;

	public final Paint fillPaint;

	public final RectF bounds;
	
	public TextViewTransparente(Context context) {
		super(context);
		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		bounds = new RectF();
		initPaints();
	}

	public TextViewTransparente(Context c, AttributeSet a){
		super(c,a);
		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		bounds = new RectF();
		initPaints();
	}
	
	
	public final void initPaints()
	{
		// An alpha of 120 out of 255 gives a fill of about 47 percent opacity.
		fillPaint.setARGB(120, 49, 97, 115);
		
		borderPaint.setARGB(255, 255, 255, 255);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(2);
	}
	
	@Override
		public void onDraw(Canvas canvas) {
			// The one RectF is reused on every draw; the corners use a radius of 5 px.
			bounds.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
			canvas.drawRoundRect(bounds, 5, 5, fillPaint);
			canvas.drawRoundRect(bounds, 5, 5, borderPaint);
			// Called last so that the text is painted over the box.
			super.onDraw(canvas);
			
		}
}
