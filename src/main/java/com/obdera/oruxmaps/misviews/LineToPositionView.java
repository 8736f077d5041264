/*
 * Overlay that draws a line from a set point to a centre point and marks the centre with a dot,
 * only on layer 1 and only while enabled. Coordinates are shifted by the view origin passed to
 * pintate, and the stroke and dot shrink as the zoom grows.
 */
package com.obdera.oruxmaps.misviews;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.obdera.oruxmaps.misviews.interfaces.Pintable;

public class LineToPositionView implements Pintable {
	
	private float zoom = 1f;
	private int xCentro,yCentro,xPunto,yPunto;
	private Paint paint = new Paint();
	private boolean pintate;
	private float sizeDef = 4;

	public LineToPositionView(int color) {
		super();
		init(color);
	}



	private void init(int color){
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setStrokeWidth(3);

	}

	
	public void setFirstPosition(int x, int y){
		xCentro=x;
		yCentro=y;
	}
	
	public void setLastPosition(int x, int y){
		xPunto=x;
		yPunto=y;
	}

	@Override
	public void pintate(Canvas canvas, int layer, float vo_x, float vo_y) {
		if (pintate && layer==1){
			canvas.drawLine(xPunto-vo_x, yPunto-vo_y, xCentro-vo_x, yCentro-vo_y, paint);
			canvas.drawCircle(xCentro-vo_x, yCentro-vo_y, sizeDef/zoom, paint);
		}
	}

	@Override
	public void setNivelZoom(float zoom) {
		this.zoom=zoom;
		// Stroke width and dot radius both become 4/zoom, for example 2 px at zoom 2; until this
		// is first called, the stroke is 3 and the radius 4.
		paint.setStrokeWidth(sizeDef/zoom);
		
	}



	@Override
	public boolean isPintate() {
		return pintate;
	}



	@Override
	public void setPintate(boolean pintate) {
		this.pintate=pintate;
	}



}
