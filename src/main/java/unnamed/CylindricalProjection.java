/*
 * Converts between latitude/longitude and plane coordinates: project keeps longitude and divides
 * latitude by a cosine-based scale, and unproject multiplies it back. The origin field is 0.0 in
 * both constructors.
 */
package unnamed;

public class CylindricalProjection extends GridDefinition {

	public final double origin;
	public double scale = 1.0;

	public CylindricalProjection() {
		origin = 0.0;
	}

	public CylindricalProjection(double originLat) {
		origin = 0.0;
		// With originLat 60 the scale is cos 60° = 0.5, so project turns latitude 30 into y 60.
		scale = Math.cos(Math.toRadians(originLat));
	}
	
	@Override
	public double[] project(double lat, double lon, double[] out) {
		out[0] = lon;
		out[1] = lat / scale;
		return out;
	}

	@Override
	public double[] unproject(double x, double y, double[] out) {
		out[0] = GeoPoint2.normalize(y, origin) * scale;
		out[1] = x;
		return out;
	}

	@Override
	public PlanePoint projectPoint(GeoPoint2 pt,
			PlanePoint out) {
		out.set(GeoPoint2.normalize(pt.getY(), 0.0), pt.getX()/scale);
		return out;
	}
	@Override
	public boolean isIdentity() {
		return true;
	}

}
