package com.obdera.oruxmaps.geoloc;

import unnamed.Ellipsoid3;

public class Datum {
	// WGS84 Earth data
	final static double WGSa = 6378137.0; // Semi-major axis of the earth
	final static double WGSb = 6356752.314245179; // Semi-minor axis of the
													// earth

	public String datum;
	public String region;

	public double Rx;
	public double Ry;
	public double Rz;
	public double dX;
	public double dY;
	public double dZ;
	public double e;

	public Ellipsoid3 ell = Ellipsoid3.WGS84;

	public Datum() {
	}

	public Datum(String ell, double dX, double dY, double dZ, double Rx,
			double Ry, double Rz, double e) {
		this.Rx = Rx;
		this.Ry = Ry;
		this.Rz = Rz;
		this.dX = dX;
		this.dY = dY;
		this.dZ = dZ;
		this.e = e;
		this.ell = Ellipsoid3.fromName(ell);
		if (this.ell == null)
			this.ell = Ellipsoid3.WGS84;
	}

	public double[] fromWGS84(double[] latlon, double[] res) {
		if (res == null)
			res = new double[2];
		transform(latlon, WGSa, WGSb, ell.getSemiMajorAxis(), ell.semiMinorAxis, -dX, -dY,
				-dZ, -Rx, -Ry, -Rz, -e, res);
		return res;
	}

	public double[] toWGS84(double[] latlon, double[] res) {
		if (res == null)
			res = new double[2];
		transform(latlon, ell.getSemiMajorAxis(), ell.semiMinorAxis, WGSa, WGSb, dX, dY,
				dZ, Rx, Ry, Rz, e, res);
		return res;
	}

	// Transforma una coordenada de un elipsoide a otro
	private static double[] transform(double[] from, double sourceMajor,
			double sourceMinor, double targetMajor, double targetMinor,
			double dx, double dy, double dz, double Rx, double Ry, double Rz,
			double e, double[] res) {

		if (res == null)
			res = new double[2];
		// degrees to radians
		double lat = from[0] * Math.PI / 180;
		double lon = from[1] * Math.PI / 180;

		// major * major
		double a2 = sourceMajor * sourceMajor;
		// minor * minor
		double b2 = sourceMinor * sourceMinor;

		// Compute trig values for source source latitude and longitude
		double cosLat = Math.cos(lat);
		double cosLon = Math.cos(lon);
		double sinLat = Math.sin(lat);
		double sinLon = Math.sin(lon);

		// Compute rectangular coordinates for source latitude and longitude
		// on source ellipsoid
		double N = a2 / Math.sqrt(a2 * cosLat * cosLat + b2 * sinLat * sinLat);
		double x = N * cosLat * cosLon;
		double y = N * cosLat * sinLon;
		double z = N * (b2 / a2) * sinLat;

		// Transform rectangular coordinates for source ellipsoid
		// to rectangular coordinates for target ellipsoid
		double x_1 = (1 + e) * (x + Rz * y - Ry * z) + dx;
		double y_1 = (1 + e) * (-Rz * x + y + Rx * z) + dy;
		double z_1 = (1 + e) * (Ry * x - Rx * y + z) + dz;

		// Compute p
		double p = Math.sqrt((x_1 * x_1) + (y_1 * y_1));

		// Compute e'2
		double e_2 = (targetMajor * targetMajor - targetMinor * targetMinor)
				/ (targetMinor * targetMinor); /* e'^2 second eccentricity */

		// Compute e^2

		double E_2 = (targetMajor * targetMajor - targetMinor * targetMinor)
				/ (targetMajor * targetMajor); /* e^2 */

		// Compute tangent value
		double pi = Math.atan((z_1 * targetMajor) / (p * targetMinor));

		// Compute sine and cosine values
		double sinPi = Math.sin(pi);
		double cosPi = Math.cos(pi);

		// Compute target latitude
		E_2 = E_2 * targetMajor * cosPi * cosPi * cosPi;
		E_2 = p - E_2;
		res[0] = Math.atan((z_1 + e_2 * targetMinor * sinPi * sinPi * sinPi)
				/ E_2);
		res[1] = Math.atan((y_1) / (x_1));

		res[0] = res[0] * (180.0 / Math.PI);
		res[1] = res[1] * (180.0 / Math.PI);

		// Patching proyecto
		if (res[1] < 0.0 && from[1] > 45.0)
			// 45 igual no es la forma ideal pero funciona
			res[1] = res[1] + 180.0;
		else if (res[1] > 0.0 && from[1] < -45.0)
			res[1] = res[1] - 180.0;

		return res;
	}

	public static class DummyDatum extends Datum {
		public DummyDatum() {
			this.datum = "WGS 1984";
			this.region = "Global Definition";

		}

		public double[] fromWGS84(double[] latlon, double[] res) {
			if (res == null)
				res = new double[2];
			res[0] = latlon[0];
			res[1] = latlon[1];
			return res;
		}

		public double[] toWGS84(double[] latlon, double[] res) {
			if (res == null)
				res = new double[2];
			res[0] = latlon[0];
			res[1] = latlon[1];
			return res;
		}
	}

}
