/*
 * Draws a Label bitmap at a map point as a display Candidate, centered on the point by default and
 * optionally rotated about it.
 */
package unnamed;

public class RotatedIconOverlay extends Candidate{

	public Label icon;
	public final float rotation;
	
	public RotatedIconOverlay(GeoPoint3 gpoint2, DisplayMode mode, int id, BoundingBox2 display_bbox, Label icon) {
		this(gpoint2, mode, id, display_bbox, icon, 0.0f);
	}

	public RotatedIconOverlay(GeoPoint3 gpoint2, DisplayMode mode, int id, BoundingBox2 display_bbox, Label ncon, float angle) {
		super(gpoint2, mode, id);

		this.icon = ncon;
		this.rotation = angle;


		this.bounds = display_bbox;
		
		// Without given bounds the box is centered on the point: a 20 by 10 icon gets -10, -5 to
		// 10, 5.
		if (bounds == null)
			bounds = new BoundingBox2(-icon.getWidth() / 2.0, -icon.getHeight() / 2.0, icon.getWidth() / 2.0, icon.getHeight() / 2.0);
		
		icon.prepare();
	}

	@Override
	public void draw(MapCanvas canvas, GeoPoint3 view_point, DrawMatrix draw_matrix, ColorFilterMode color_filter_mode) {

		draw_matrix.reset();

		// Adding bounds.minX and minY puts the icon's top-left corner at that offset from the
		// point's screen position.
		draw_matrix.translate((int)(point.posX - view_point.posX + bounds.minX),  (int)(point.posY - view_point.posY + bounds.minY));

		// Rotating about -minX, -minY turns the icon around the map point itself, which for
		// centered bounds is the icon's center.
		if (rotation != 0.0f)
			draw_matrix.rotate(rotation, (float)-bounds.minX, (float)-bounds.minY);



		canvas.drawBitmap(icon, draw_matrix, 1.0f, color_filter_mode);
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (!super.equals(obj))
			return false;
		if (!(obj instanceof RotatedIconOverlay))
			return false;
		RotatedIconOverlay rot_icon = (RotatedIconOverlay)obj;

		// Icons compare by identity and rotation is not compared, so overlays differing only in
		// angle are equal.
		if (icon != rot_icon.icon)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		return super.hashCode() * 31 + icon.hashCode();
	}
}
