/*
 * Circle symbol layer configured from one XML element. parseAttributes reads the radius, stroke
 * width, colours, a category text and a scale-radius flag, and multiplies sizes by the config's
 * scale factor. Without scale-radius, the constructor makes the parsed radius and stroke width the
 * fixed defaults. With it, onZoomChanged stores a radius and a copied stroke paint for each new
 * zoom level. draw looks these up by the tile's zoom level and falls back to the defaults for a
 * level with no entry. Fill paints are looked up per level, but nothing here adds any.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ScaledCircle extends LabelLayer {

	public final int zIndex;
	public float radius, defaultRadius, strokeWidth;
	public boolean scaleRadius;
	public final Paint2 fillPaint, strokePaint;
	public final Map<Byte, Paint2> fillPaints, strokePaints;
	public final Map<Byte, Float> radii;

	public ScaledCircle(PaintFactory paintFactory, MapConfig config, String element, XmlPullParser xmlParser, int zIndex)
			throws XmlPullParserException {
		super(paintFactory, config);
		this.zIndex = zIndex;
		// The paints and maps are created before parsing because parseAttributes sets colours on
		// both paints; each paint stays transparent unless its attribute is given.
		this.fillPaint = paintFactory.createPaint();
		this.fillPaint.setColor(ColorValue.TRANSPARENT);
		this.fillPaint.setStyle(PaintStyle.FILL);
		this.fillPaints = new HashMap<Byte, Paint2>();
		this.strokePaint = paintFactory.createPaint();
		this.strokePaint.setColor(ColorValue.TRANSPARENT);
		this.strokePaint.setStyle(PaintStyle.STROKE);
		this.strokePaints = new HashMap<Byte, Paint2>();
		this.radii = new HashMap<Byte, Float>();
		parseAttributes(paintFactory, config, element, xmlParser);
		// This runs after parsing because it depends on the flag; with scale-radius on,
		// defaultRadius stays 0 for levels that onZoomChanged never stored.
		if (!this.scaleRadius) {
			this.defaultRadius = this.radius;
			this.strokePaint.setStrokeWidth(this.strokeWidth);
		}
	}

	@Override
	public void onRotationChanged(float radians, byte zoomLevel) {
	}

	@Override
	public void onZoomChanged(float zoomLevelDiff, byte newZoomLevel) {
		if (this.scaleRadius) {
			// A radius of 10 with a zoomLevelDiff of 2 stores 20 for the new level, and a stroke
			// width of 1.5 becomes 3.
			this.radii.put(newZoomLevel, this.radius * zoomLevelDiff);
			if (this.strokePaint != null) {
				// Scaling a copy leaves the base stroke paint at its unscaled width for other
				// levels.
				Paint2 scaled = PaintUtils.copy(this.strokePaint);
				scaled.setStrokeWidth(this.strokeWidth * zoomLevelDiff);
				this.strokePaints.put(newZoomLevel, scaled);
			}
		}
	}

	@Override
	public void update() {
	}

	@Override
	public void draw(Canvas2 canvas, BucketQueue bucket, RouteKey pointTextContainer) {
		// The radius, fill and stroke are all chosen by the zoom level of the tile being drawn.
		canvas.drawCircle(bucket, radiusFor(bucket.config.tile.zoomLevel), fillFor(bucket.config.tile.zoomLevel),
				strokeFor(bucket.config.tile.zoomLevel), this.zIndex, pointTextContainer);
	}

	@Override
	public void drawOverlay(Canvas2 canvas, BucketQueue bucket, DrawParams drawParams) {
	}

	public final void parseAttributes(PaintFactory paintFactory, MapConfig config, String element, XmlPullParser xmlParser)
			throws XmlPullParserException {
		for (int i = 0; i < xmlParser.getAttributeCount(); ++i) {
			String name = xmlParser.getAttributeName(i);
			String value = xmlParser.getAttributeValue(i);
			// Both "radius" and "r" set the radius, and a later one wins; a value of 5 with a
			// scale factor of 2 gives 10.
			if ("radius".equals(name) || "r".equals(name)) {
				this.radius = LabelFactory.parseFloatAttribute(name, value) * config.getScaleFactor();
			} else if ("cat".equals(name)) {
				this.text = value;
			} else if ("fill".equals(name)) {
				config.getResourceProvider();
				this.fillPaint.setColorCode(LabelFactory.parseColor(paintFactory, value, null, this));
			} else if ("scale-radius".equals(name)) {
				this.scaleRadius = Boolean.parseBoolean(value);
			} else if ("stroke".equals(name)) {
				config.getResourceProvider();
				this.strokePaint.setColorCode(LabelFactory.parseColor(paintFactory, value, null, this));
			} else if ("stroke-width".equals(name)) {
				this.strokeWidth = LabelFactory.parseFloatAttribute(name, value) * config.getScaleFactor();
			} else {
				// Any other attribute is passed on with its index for reporting.
				LabelFactory.reportUnknownAttribute(element, name, value, i);
			}
		}
		// The radius is checked only after the loop, so its attribute may appear anywhere in the
		// element.
		LabelFactory.checkMandatoryAttribute(element, "radius", this.radius);
	}

	public final Paint2 fillFor(byte zoomLevel) {
		Paint2 paint = this.fillPaints.get(zoomLevel);
		return paint == null ? this.fillPaint : paint;
	}

	/**
	 * The lookup boxes the zoom level as a Byte key and falls back to defaultRadius when that
	 * level has no stored value.
	 */
	public final float radiusFor(byte zoomLevel) {
		Float r = this.radii.get(zoomLevel);
		return r == null ? this.defaultRadius : r;
	}

	public final Paint2 strokeFor(byte zoomLevel) {
		Paint2 paint = this.strokePaints.get(zoomLevel);
		return paint == null ? this.strokePaint : paint;
	}
}
