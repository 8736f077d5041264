/*
 * An image view that draws a compass bitmap rotated by minus direction degrees around a pivot at
 * its centre. The bitmap is picked once at construction from the dark-theme setting. onSizeChanged
 * keeps the pivot current. setDireccion only stores the angle, so callers must invalidate the view
 * for a new angle to appear.
 */
package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

public class RotatingView extends AppCompatImageView {

	public Bitmap compass;
	public float direction;
	public float pivotX;
	public float pivotY;
	/**
	 * Anchors of 0.5 place the pivot at the centre: a 100 by 80 view pivots at (50, 40).
	 */
	public final float anchorX = 0.5f;
	public final float anchorY = 0.5f;
	
	
	
	public RotatingView(Context context) {
		super(context);
		loadCompass(context);
		setImageBitmap(compass);
	}

	public RotatingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loadCompass(context);
		setImageBitmap(compass);
	}

	public RotatingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadCompass(context);
		setImageBitmap(compass);
	}

	
	public final void loadCompass(Context context)
	{
		// The older program (AppStatus) has no dark theme.
		if (Aplicacion.instance != null && Aplicacion.instance.settings.darkTheme)
		{
			compass = BitmapFactory.decodeResource(context.getResources(), R.drawable.status_brujula);
		}
		else
		{
			compass = BitmapFactory.decodeResource(context.getResources(), R.drawable.status_brujula_l);
		}
	}
	
	
	@Override
	public void onDraw(Canvas canvas) {
		canvas.save();
		// Canvas rotation is clockwise for positive degrees, so a direction of 90 turns the bitmap
		// 90 degrees counterclockwise.
		canvas.rotate(-direction, pivotX, pivotY);
		// The bitmap is drawn at the top-left corner and super.onDraw is not called, so the
		// ImageView's own image drawing is skipped.
		canvas.drawBitmap(compass, 0, 0, null);

		canvas.restore();
	}
	
	@Override
		public void onSizeChanged(int w, int h, int oldw, int oldh) {
			pivotX = w*anchorX;
			pivotY = h*anchorY;
			super.onSizeChanged(w, h, oldw, oldh);
		}
	
	public void setDireccion(float dir){
		direction = dir;
	}

}
