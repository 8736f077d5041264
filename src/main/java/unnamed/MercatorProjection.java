package unnamed;

/**
 * This class implements the spherical Mercator projection...converting
 * geodetic coordinates to <x, y>. It has true scale at the standard
 * parallel (lat0) of the origin.
 *
 */
public class MercatorProjection extends GridDefinition {
	
	/**
	 * This is the origin point in (lat,lon)
	 */
	public final GeoPoint2 origin;
	
	/**
	 * Scale factor from radians to projected units
	 */
	public double scale;
	
	/**
	 * The longitude value of the origin (degrees)
	 */
	public double centralMeridian;
	/**
	 * The latitude value of the origin (degrees)
	 */
	public double originLatitude;
	/**
	 * A "false easting" added to the projected x-ordinate
	 */
	public double falseEasting;
	/**
	 * A "false northing" added to the projected y-ordinate
	 */
		public double falseNorthing;
		
		/**
		 * The latitude of the origin in radians.
		 */
		public final double originRadians;

		/**
		 * Mercator preserves angles locally, so this is always true for this projection.
		 */
		@Override
		public boolean isIdentity() {
			return true;
		}
		

		/**
		 * Converts a <tt>GeoPoint2</tt> to an <tt>PlanePoint</tt>.  
		 * @param geo	The geodetic coordinate (lat, lon) to be converted.
		 * @param xy	The returned projected cartesian coordinate (x, y).
		 * @return an xy-coordinate.
		 */
		@Override
		public PlanePoint projectPoint(GeoPoint2 geo, PlanePoint xy) {
			double nlat = geo.getLatitude();
			double nlon = geo.getLongitude();
			double nlatRadians = Math.toRadians(nlat);
			double x;
			double y;

			// Within 1e-6 degrees of either pole, sin is ±1 and atanh would take the log of zero.
			// Both ordinates are set to positive infinity, even at the south pole, and the false
			// offsets added below leave them infinite.
			if (Math.abs(90.0 - Math.abs(nlat)) < 1e-6) {
				x = Double.POSITIVE_INFINITY;
				y = Double.POSITIVE_INFINITY;
			} else {
				x = scale * Math.toRadians(GeoPoint2.normalizeLongitude(nlon
						- centralMeridian));
				// atanh(sin φ) equals ln(tan(π/4 + φ/2)), the Mercator northing. For example, at
				// 45° sin is 0.7071 and atanh gives 0.8814, which is then multiplied by scale.
				y = scale * atanh(Math.sin(nlatRadians));
			}

			xy.set(x + falseEasting, y + falseNorthing);
			return xy;
		}
		
		/**
		 * Converts a geodetic coordinate to projected cartesian coordinates (x, y).  
		 * @param lat	The latitude (in degrees).
		 * @param lon 	The longitude (in degrees).
		 * @param xyDest	The destination array. Note: this array is not checked for its size, 
		 * 					its dimensions must be greater than or equal to 2.
		 * @return the destination array.
		 */
		@Override
		public double[] project(double lat, double lon, double xyDest[]) {
			double nlatRadians = Math.toRadians(lat);
			
			if (Math.abs(90.0 - Math.abs(lat)) < 1e-6) {
				xyDest[0] = Double.POSITIVE_INFINITY;
				xyDest[1] = Double.POSITIVE_INFINITY;
			} else {
				// Same formulas as project(), writing into the caller's array so no object is
				// allocated.
				xyDest[0] = scale * Math.toRadians(GeoPoint2.normalizeLongitude(lon - centralMeridian));
				xyDest[1] = scale * atanh(Math.sin(nlatRadians));
			}
			
			xyDest[0] += falseEasting;
			xyDest[1] += falseNorthing;
			return xyDest;
		}
		
		/**
		 * Converts a set of cartesian project coordinates (x, y) to geodetic coordinates (lat, lon).
		 * @param x the x- ordinate
		 * @param y the y- ordinate
		 * @param geoDest the destination array. Note: this array is not checked for its size, 
		 * 					its dimensions must be greater than or equal to 2.
		 * @return the destination array.
		 */
		@Override
		public double[] unproject(double x, double y, double geoDest[]) {
			double nlat;
			double nlon;

			x = x - falseEasting;
			y = y - falseNorthing;

			// The constant is π/2, so lat = 90° − 2·atan(e^(−y/scale)). For example, y = 0 gives
			// π/2 − 2·(π/4) = 0°. The false offsets must be removed first.
			nlat = Math.toDegrees(1.570796326794896619141 - (2 * Math.atan(Math
					.exp(-y / scale))));
			// This longitude is not normalized, so x beyond half the circumference yields values
			// outside ±180.
			nlon = Math.toDegrees(x / scale) + centralMeridian;

			geoDest[0] = nlat;
			geoDest[1] = nlon;
			return geoDest;
		}

		/**
		 * Inverse hyperbolic tangent; throws for arguments outside [-1, 1].
		 */
		public final double atanh(double x) throws ArithmeticException {
			// sin never leaves [-1, 1], so project() never reaches this throw. At exactly ±1 the
			// log gives an infinity.
			if (x > 1.0 || x < -1.0) {
				throw new ArithmeticException("range exception");
			}
			return 0.5 * Math.log((x + 1) / (1 - x));
		}
		
		public final void computeScale() {
			// scale = R·cos(lat0) gives true scale at the standard parallel. With lat0 = 0, scale
			// equals the mean radius.
			scale = Ellipsoid2.getMeanRadius() * Math.cos(originRadians);
		}
		
		/**
		 * Creates a MercatorProjection without false easting or northing.
		 * 
		 * @param centralMeridianLatitude	The longitude of the central meridian (in degrees).
		 * @param centralMeridianLongitude	The latitude of the standard parallel (in degrees).
		 */
		public MercatorProjection(double centralMeridianLatitude, double centralMeridianLongitude) {
			this(centralMeridianLatitude, centralMeridianLongitude, 0.0, 0.0);
		}
		
		/**
		 * Creates a MercatorProjection with a user coordinate origin.
		 * @param centralMeridianLatitude	The longitude of the central meridian (in degrees).
		 * @param centralMeridianLongitude 	The latitude of the standard parallel (in degrees).
		 * @param falseEasting	Offset added to projected x-ordinates.
		 * @param falseNorthing	Offset added to projected y-ordinates.
		 */
		public MercatorProjection(
				double centralMeridianLatitude,
				double centralMeridianLongitude,
				double falseEasting,
				double falseNorthing) {

			this.origin = new GeoPoint2(0.0, centralMeridianLatitude);

			// The first argument is stored as the central meridian longitude and the second as the
			// standard-parallel latitude, matching the javadoc rather than the parameter names.
			this.centralMeridian = centralMeridianLatitude;
			this.originLatitude = centralMeridianLongitude;
			this.falseEasting = falseEasting;
			this.falseNorthing = falseNorthing;
			this.originRadians = Math.toRadians(centralMeridianLongitude);
			// This must run after originRadians is assigned, because scale is derived from it.
			computeScale();
		}

}
