package com.obdera.oruxmaps.geoloc;

public class Earth {

	protected double a;
	protected double b;
	protected double e2;
	protected double f;
	private static final double radius = 6371229.0;

	/**
	 * Construct an ellipsoid with the specified major and minor axis.
	 * 
	 * @param majorAxis
	 *            Length of major axis, in metres.
	 * @param minorAxis
	 *            Length of minor axis, in metres.
	 */
	Earth(double majorAxis, double minorAxis) {
		a = majorAxis;
		b = minorAxis;
		e2 = 1.0 - ((b * b) / (a * a));
		f = 1.0 - (b / a);
	}

	/**
	 * Construct an ellipsoid with the specified semi major axis and the
	 * flattening. Flattening is
	 *
	 * <blockquote>
	 * 
	 * <pre>
	 * f = (a - b) / a
	 * </pre>
	 * 
	 * </blockquote>
	 * 
	 * where 'a' is the semi-major axis and 'b' the semi-minor axis.
	 * 
	 * 
	 * @param majorAxis
	 *            Length of major axis, in metres.
	 * @param flattening
	 *            The flattening.
	 * @param fake
	 *            Only distinguishes this constructor from the other one.
	 * 
	 * 
	 */
	Earth(double majorAxis, double flattening, boolean fake) {
		a = majorAxis;
		f = flattening;
		b = a * (1.0 - f);
		e2 = 1.0 - (b * b) / (a * a);
	}

	/**
	 * Returns the eccentricity of this ellipsoid.
	 * 
	 * @see Math#sqrt
	 */
	public double getEccentricity() {
		return Math.sqrt(e2);
	}

	/**
	 * Returns the flattening of this ellipsoid. The flattening is given by
	 * 
	 * <blockquote>
	 * 
	 * <pre>
	 * flattening = (semi-major axis - semi-minor axis) / semi-major axis
	 * </pre>
	 * 
	 * </blockquote>
	 */
	public double getFlattening() {
		return f;
	}

	/**
	 * Returns the major axis length for this ellipsoid. This is the length of
	 * radius of the equator.
	 */
	public double getMajor() {
		return a;
	}

	/**
	 * Returns the minor axis length for this ellipsoid. This is the length of
	 * radius of the axis through the poles.
	 */
	public double getMinor() {
		return b;
	}

	/**
	 * Valor radio tierra suponiendola redonda
	 */
	public static double getRadius() {
		return radius;
	}

}
