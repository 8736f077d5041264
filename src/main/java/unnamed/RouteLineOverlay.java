/*
 * Draws a straight line between two pixel points with a dot at the start, only on priority pass 1
 * and only after setPintate(true). The start comes from setXYMapa; onTileLoaded projects
 * startCoords through the provider layer's projection into endPoint, replacing whatever setPoints
 * stored there.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;

import java.util.List;

public class RouteLineOverlay implements MapLayer2 {

	public final int[] endPoint = { 0, 0 };
	public final int[] startPoint = { 0, 0 };
	public final double[] startCoords = { 0, 0 };
	public float zoomLevel = 1.0f;
	public final float baseStroke = 4.0f;
	public boolean pintate;

	public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public RouteLineOverlay(int color) {
		initPaint(color);
	}

	public final void initPaint(int color) {
		paint.setColor(color);
		paint.setStrokeWidth(3.0f);
	}

	public void setPoints(int endX, int endY, double originLat, double originLng) {
		this.endPoint[0] = endX;
		this.endPoint[1] = endY;
		this.startCoords[0] = originLat;
		this.startCoords[1] = originLng;
	}

	@Override
	public int compareTo(MapLayer2 other) {
		// Compares against this layer's fixed priority of 400: another layer at 300 gives 100, and
		// one at 400 gives 0.
		return 400 - other.getPrioridadPintado();
	}

	@Override
	public void draw(Canvas canvas, int priority, int mapSize, int tileSize, int offset, int someInt, float scale) {
		if (this.pintate && priority == 1) {
			// Both points are shifted by subtracting mapSize from x and tileSize from y before
			// drawing.
			float x2 = (float) this.endPoint[0] - mapSize;
			float y2 = (float) this.endPoint[1] - tileSize;
			float x1 = (float) this.startPoint[0] - mapSize;
			float y1 = (float) this.startPoint[1] - tileSize;
			canvas.drawLine(x2, y2, x1, y1, this.paint);
			canvas.drawCircle(x1, y1, 4.0f / zoomLevel, paint);
		}
	}

	@Override
	public int getPrioridadPintado() {
		return 400;
	}

	@Override
	public void invalidate() {
	}

	@Override
	public void onTileLoaded(MapSource provider, int layerIndex) {
		if (provider == null)
			return;
		Projection2 proj = provider.layers[layerIndex].getProjection();
		proj.metersToPixels(this.startCoords[0], this.startCoords[1], this.endPoint);
	}

	@Override
	public void setNivelZoom(float nivelZoom) {
		this.zoomLevel = nivelZoom;
		// The width is baseStroke / zoom, so zoom 2 gives width 2 and, in draw, a dot radius of 2;
		// a zoom of 0 gives an infinite width. Before the first call the width is the 3 set by
		// initPaint.
		this.paint.setStrokeWidth(this.baseStroke / nivelZoom);
	}

	@Override
	public void setPintate(boolean pintate) {
		this.pintate = pintate;
	}

	@Override
	public void setXYMapa(Location location, int[] point) {
		this.startPoint[0] = point[0];
		this.startPoint[1] = point[1];
	}

	@Override
	public List<Waypoint3> filterVisible(List<Waypoint3> waypoints, int left, int top, float zoom, float rotation) {
		// Returns the same list unchanged; this layer filters nothing.
		return waypoints;
	}
}
