/*
 * Draws every loaded map's coverage outline as a translucent filled, white-stroked quadrilateral
 * with the map's name, above other layers. onTileLoaded rebuilds the label list by projecting each
 * map's deepest-layer corners into pixels of the current map's layer z; setNivelZoom and
 * invalidate resize the text from screen density and zoomLevel. draw runs only when visible and
 * mode is 1, shifting each stored path into canvas coordinates, culling, drawing, then shifting it
 * back.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Location;

import com.obdera.oruxmaps.Aplicacion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LabelOverlay implements MapLayer2 {
	/**
	 * Shared instance, created on the first getInstance call and reused afterwards.
	 */
	public static LabelOverlay instance;
	/**
	 * Twenty density-independent pixels added to the canvas centre row, giving the starting row
	 * for labels pinned near an edge.
	 */
	public final int verticalOffset;
	public final Paint fillPaint;
	public final Paint strokePaint;
	public final Paint textPaint;
	/**
	 * Turned off for good the first time quickReject throws; from then on every label is drawn
	 * without culling.
	 */
	public boolean drawingEnabled;
	public ArrayList<Label> labels;
	public int zoom;
	public MapSource map;
	public float padding;
	public boolean visible;
	/**
	 * Divides the text size and scales the pinned position; 1 leaves both unscaled.
	 */
	public float zoomLevel = 1f;

	public LabelOverlay() {
		drawingEnabled=true;
		labels = new ArrayList<>();
		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fillPaint.setARGB(30, 49, 97, 115);
		strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		strokePaint.setARGB(255, 255, 255, 255);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(Aplicacion.instance.settings.screenDensity * 2);
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		textPaint.setTextAlign(Paint.Align.LEFT);
		textPaint.setColor(Color.BLACK);
		textPaint.setShadowLayer(Aplicacion.instance.settings.screenDensity * 1.5f, Aplicacion.instance.settings.screenDensity * 2,
				Aplicacion.instance.settings.screenDensity * 2, Color.WHITE);
		Paint drawingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		drawingPaint.setARGB(90, 243, 230, 14);
		verticalOffset = (int) (20 * Aplicacion.instance.settings.screenDensity);
	}

	public boolean isVisible() {
		return visible;
	}

	public static LabelOverlay getInstance() {
		if (instance == null) {
			instance = new LabelOverlay();
		}
		return instance;
	}

	@Override
	public void invalidate() {
		// Text shrinks as zoomLevel grows: at density 2 and zoomLevel 1.5 the size is 16 px.
		textPaint.setTextSize(Aplicacion.instance.settings.screenDensity * 12 / zoomLevel);
		padding = Aplicacion.instance.settings.screenDensity * 2;
	}

	@Override
	public void draw(Canvas canvas, int mode, int originx, int originy, int w, int h, float ori) {
		if (!visible || mode != 1) {
			return;
		}
		// top moves down after each pinned label, so successive pinned labels stack instead of
		// overlapping.
		int top = canvas.getHeight() / 2 + verticalOffset;
		int left = canvas.getWidth() / 2;
		for (Label label : labels) {
			// Paths are kept in map pixel coordinates; offsetting by the negative origin places
			// them on the canvas for this frame, and the matching offset at the end restores them
			// so the next frame starts from the same coordinates.
			label.path.offset(-originx, -originy);

			boolean insidebox = true;
			if (drawingEnabled) {
				try {
					// quickReject is true when the path lies wholly outside the clip, so insidebox
					// is its negation.
					insidebox = !canvas.quickReject(label.path, Canvas.EdgeType.BW);
				} catch (Exception exception) {
					// no soporta hw, desactivar
					drawingEnabled = false;
				}
			}

			if (insidebox) {
				canvas.drawPath(label.path, fillPaint);
				canvas.drawPath(label.path, strokePaint);
				// Text sits padding pixels inside the top-left of the label's bounds, translated
				// by the view origin like the path.
				label.textBounds.offsetTo(label.bounds.left + (int) (padding - originx),
						label.bounds.top + (int) (padding - originy));
				// Example at density 2, zoomLevel 1, on a 1080 by 1920 canvas with w 1080 and h
				// 1920: left is 540 and top is 960 + 40 = 1000, so the box moves to (-540, -920)
				// and top grows by 1.5 times the text height.
				if (label.textBounds.left < -w && label.textBounds.top < -h) {
					// fuerza box cerca de algun borde
					label.textBounds.offsetTo((int) ((left - w) / zoomLevel), (int) ((top - h) / zoomLevel));
					top = (int) (top + label.textBounds.height() * 1.5f * zoomLevel);
				}
				// The bottom of textBounds is used as the text baseline.
				canvas.drawText(label.text, label.textBounds.left, label.textBounds.bottom, textPaint);
			}

			label.path.offset(originx, originy);
		}
	}

	/**
	 * Returns -1 when a alone contains b, 1 when b alone contains a, and 0 when neither contains
	 * the other or both do (equal rectangles), so enclosing outlines sort first and are drawn
	 * beneath the ones inside them.
	 */
	public static int compareLabels(Label a, Label b) {
		boolean A = a.bounds.contains(b.bounds);
		boolean B = b.bounds.contains(a.bounds);
		if ((A || B) && !(A && B)) {
			return A ? -1 : 1;
		} else {
			return 0;
		}
	}

	@Override
	public void onTileLoaded(MapSource map, int z) {
		if (map != null) {
			this.map = map;
			this.zoom = z;
			// Every map is projected with this one layer's projection, so all outlines share the
			// current map's pixel space.
			Projection2 projection = map.layers[z].getProjection();
			ArrayList<Label> labels = new ArrayList<>();
			int pos[] = new int[2];
			for (MapSource child : Aplicacion.instance.mapManager.getMaps()) {
				Label label = new Label();
				Path bpath = new Path();
				double y0, y1, y2, y3, x0, x1, x2, x3;
				// With true limits the corners are built from getLimit, indices 1 and 0 as
				// latitudes and 2 and 3 as longitudes; otherwise the layer's four points are used
				// as given.
				if (child.layers[child.layers.length - 1].isTrueLimits()) {
					y0 = child.layers[child.layers.length - 1].getLimit(1);
					y1 = child.layers[child.layers.length - 1].getLimit(0);
					y2 = child.layers[child.layers.length - 1].getLimit(1);
					y3 = child.layers[child.layers.length - 1].getLimit(0);
					x0 = child.layers[child.layers.length - 1].getLimit(2);
					x1 = child.layers[child.layers.length - 1].getLimit(3);
					x2 = child.layers[child.layers.length - 1].getLimit(3);
					x3 = child.layers[child.layers.length - 1].getLimit(2);
				} else {
					y0 = child.layers[child.layers.length - 1].getPoint(0).latitude;
					y1 = child.layers[child.layers.length - 1].getPoint(1).latitude;
					y2 = child.layers[child.layers.length - 1].getPoint(2).latitude;
					y3 = child.layers[child.layers.length - 1].getPoint(3).latitude;
					x0 = child.layers[child.layers.length - 1].getPoint(0).longitude;
					x1 = child.layers[child.layers.length - 1].getPoint(1).longitude;
					x2 = child.layers[child.layers.length - 1].getPoint(2).longitude;
					x3 = child.layers[child.layers.length - 1].getPoint(3).longitude;
				}

				// The path visits corners 0, 2, 1, 3, so with true limits it runs round the
				// rectangle instead of crossing a diagonal; bounds span corner 0 to corner 1,
				// which are opposite.
				projection.coordsToPixels(x0, y0, pos);
				bpath.moveTo(pos[0], pos[1]);
				int firstX = pos[0];
				int firstY = pos[1];
				projection.coordsToPixels(x2, y2, pos);
				bpath.lineTo(pos[0], pos[1]);
				projection.coordsToPixels(x1, y1, pos);
				bpath.lineTo(pos[0], pos[1]);
				Rect bounds = new Rect(firstX, firstY, pos[0], pos[1]);
				projection.coordsToPixels(x3, y3, pos);
				bpath.lineTo(pos[0], pos[1]);
				bpath.close();
				labels.add(label);
				label.path = bpath;
				label.text = child.getName();
				label.bounds = bounds;
				label.textBounds = new Rect();
				// Only the size of textBounds counts here; draw repositions it with offsetTo each
				// frame.
				textPaint.getTextBounds(label.text, 0, label.text.length(), label.textBounds);
			}

			try {
				// If sort throws, the exception is printed and the list is still installed in
				// whatever order it reached.
				Collections.sort(labels, (label1, label2) -> compareLabels(label1, label2));
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The field is replaced in one assignment, so a draw loop that already read it keeps
			// iterating the list it started with.
			this.labels = labels;
		}
	}

	@Override
	public int getPrioridadPintado() {
		return 1000;
	}
	
	@Override
	public int compareTo(MapLayer2 another) {
		// Positive when the other layer's priority is below 1000, placing this layer after it.
		return 1000 - another.getPrioridadPintado();
	}
	

	@Override
	public void setPintate(boolean pintar) {
		visible = pintar;
	}

	@Override
	public List<Waypoint3> filterVisible(List<Waypoint3> items, int w2, int h2, float zoom, float rotation) {
		return items;
	}

	@Override
	public void setNivelZoom(float nivelZoom) {
		// Unlike invalidate, this also re-measures each label, because draw takes the text box
		// size from textBounds.
		textPaint.setTextSize(Aplicacion.instance.settings.screenDensity * 12 / nivelZoom);

		for (Label label : labels) {
			label.textBounds = new Rect();
			textPaint.getTextBounds(label.text, 0, label.text.length(), label.textBounds);
		}
		zoomLevel = nivelZoom;

	}

	@Override
	public void setXYMapa(Location loc, int[] pixxy) {
	}

	public class Label {
		public String text;
		public Path path;
		public Rect bounds;
		public Rect textBounds;
	}

}
