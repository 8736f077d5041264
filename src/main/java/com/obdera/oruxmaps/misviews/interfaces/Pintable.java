/*
 * Contract for objects drawn onto a map canvas one layer at a time (shadow, lines, pins) at a map
 * offset, with a zoom level and a flag that turns drawing on or off.
 */
package com.obdera.oruxmaps.misviews.interfaces;

import android.graphics.Canvas;

public interface Pintable {
	public static final int CAPA_SOMBRA = 0;
	public static final int CAPA_LINEAS = 1;
	public static final int CAPA_PINES = 2;
	public void pintate(Canvas c, int capa, float mapX, float mapY);
	public void setNivelZoom(float f);
	public boolean isPintate();
	public void setPintate(boolean pintate);
}
