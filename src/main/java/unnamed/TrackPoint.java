/*
 * Holder with final fields pairing a GeoPoint and Paint2 style with a rotation and Interpolation
 * mode; the two-argument constructor uses rotation 0 and Interpolation.NO.
 */
package unnamed;

public class TrackPoint {

	public final GeoPoint position;
	public final Paint2 style;
	public final float rotation;
	public final Interpolation mode;

	public TrackPoint(GeoPoint position, Paint2 style) {
		this(position, style, 0, Interpolation.NO);
	}

	public TrackPoint(GeoPoint position, Paint2 style, float rotation,
			Interpolation mode) {
		this.position = position;
		this.style = style;
		this.rotation = rotation;
		this.mode = mode;
	}
}
