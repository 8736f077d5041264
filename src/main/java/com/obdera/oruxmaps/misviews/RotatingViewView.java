/*
 * Draws a translucent filled triangle with an outline, rotated by minus direction degrees about a
 * fixed point. initPaths builds the geometry once, inside a 200-unit box scaled by screen density,
 * and takes the fill colour from preferences. setDireccion only stores the angle, so a redraw has
 * to be requested separately.
 */
package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;

import com.obdera.oruxmaps.Aplicacion;

import unnamed.PreferenceProfiles;

public class RotatingViewView extends View {

	public Path trianglePath;
	public Paint fillPaint;
	public Paint strokePaint;
	public float direction;
	public float center;
	
	
	public RotatingViewView(Context context) {
		super(context);
		
		initPaths();
	}

	public RotatingViewView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaths();
	}

	public RotatingViewView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaths();
	}

	
	public final void initPaths()
	{
		// triangle with its apex at the centre, opening towards the top
		int radius = 200;
		float scale = getResources().getDisplayMetrics().density;
		// center is half of 200 units in pixels, e.g. 200 px at density 2; rotation pivots there
		// and not at the view's measured centre.
		center = radius*scale*0.5f;
		trianglePath = new Path();
		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		trianglePath.moveTo(center, center);
		// The base is 48 units wide and 72 units above the apex: at density 2 the base corners are
		// (152, 56) and (248, 56).
		trianglePath.lineTo(center-24*scale, center-72*scale);
		trianglePath.lineTo(center+24*scale, center-72*scale);
		trianglePath.lineTo(center, center);
		// The fill comes from the profile preference view_angle (the older program, under AppStatus,
		// has no profiles: its default preferences). The default is yellow at alpha 90.
		SharedPreferences prefs = Aplicacion.instance != null
				? PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile)
				: PreferenceManager.getDefaultSharedPreferences(getContext());
		int fillColor = prefs.getInt("view_angle", Color.argb(90, 255, 255, 0));
		fillPaint.setColor(fillColor);
		// The outline colour and its 2 px width are fixed and do not follow the preference.
		strokePaint.setARGB(200,153, 204, 0);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(2);
		
		
	}

	
	
	
	
	@Override
	public void onDraw(Canvas canvas) {
		canvas.save();
		// As in RotatingView, a positive direction turns the triangle counterclockwise.
		canvas.rotate(-direction, center, center);
		canvas.drawPath(trianglePath, fillPaint);
		canvas.drawPath(trianglePath, strokePaint);
		canvas.restore();
	}
	
	
	public void setDireccion(float dir){
		direction = dir;
	}

}
