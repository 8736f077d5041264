/*
 * Checks the projections built by `ProjectionAdmin.dameProjectionImpl` for each calibration code.
 * Some are tested at known grid positions and each is tested on the way back to latitude and
 * longitude. `at` converts forward only and compares projected coordinates within a tolerance in
 * grid units, while `roundTrip` goes forward and back and compares degrees.
 */
package com.obdera.oruxmaps.geoloc;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The projections of the calibration codes: known grid positions and the way back.
 */
public class ProjectionAdminTest {

	private static void roundTrip(Projection p, double lat, double lon) {
		// 1e-6 degrees by default, for projections computed exactly both ways.
		roundTrip(p, lat, lon, 1e-6);
	}

	/** The Swiss and Dutch grids are polynomial approximations both ways (about 1 m, 1e-5 degrees). */
	private static void roundTrip(Projection p, double lat, double lon, double tol) {
		double[] xy = new double[2], back = new double[2];
		p.latLonToProj(lat, lon, xy);
		p.projToLatLon(xy[0], xy[1], back);
		assertEquals(lat, back[0], tol);
		assertEquals(lon, back[1], tol);
	}

	/**
	 * Forward only: the tolerance is in the projection's own units, not degrees.
	 */
	private static void at(Projection p, double lat, double lon, double x, double y, double tol) {
		double[] xy = new double[2];
		p.latLonToProj(lat, lon, xy);
		assertEquals(x, xy[0], tol);
		assertEquals(y, xy[1], tol);
	}

	@Test
	public void knownPointsAndInverses() {
		ParametrosProyeccion utm = new ParametrosProyeccion();
		// The first two values are the WGS84 semi-major axis and flattening.
		utm.param = new Object[] { 6378137.0, 1 / 298.257223563, 30, true };
		Projection p = ProjectionAdmin.dameProjectionImpl(ProjectionAdmin.PROJECTION_UTM, utm);
		// Within 5 grid units of the expected easting and northing.
		at(p, 40.4168, -3.7038, 440291, 4474254, 5); // Madrid, zone 30
		roundTrip(p, 40.4168, -3.7038);

		// The Dutch grid has no parameters and must put this point at 155000, 463000 within 0.01.
		at(ProjectionAdmin.dameProjectionImpl(ProjectionAdmin.PROJECTION_DUCH, null), 52.15517440, 5.38720621,
				155000, 463000, 0.01);
		roundTrip(ProjectionAdmin.dameProjectionImpl(ProjectionAdmin.PROJECTION_SWISS_GRID, null), 46.95108, 7.43864, 1e-4);
		at(ProjectionAdmin.dameProjectionImpl(ProjectionAdmin.PROJECTION_SWISS_GRID, null), 46.95108, 7.43864,
				600000, 200000, 5); // Bern, the grid's origin

		Projection l2 = ProjectionAdmin.dameProjectionImpl(ProjectionAdmin.PROJECTION_LAMBERTFRANCEII, null);
		roundTrip(l2, 48.8462, 2.3464);

		roundTrip(ProjectionAdmin.dameProjectionImpl(ProjectionAdmin.PROJECTION_DUCH, null), 52.2, 5.1, 1e-4);
		roundTrip(ProjectionAdmin.dameProjectionImpl(ProjectionAdmin.PROJECTION_IRISH_GRID, null), 53.35, -6.26);
		// Codes without a projected grid get empty parameters and must still return the input
		// unchanged within 1e-6.
		for (int code : new int[] { ProjectionAdmin.PROJECTION_LONGITUDE_LATITUDE, ProjectionAdmin.PROJECTION_UNKNOW })
			roundTrip(ProjectionAdmin.dameProjectionImpl(code, new ParametrosProyeccion()), 52.2, 5.1);

		ParametrosProyeccion poly = new ParametrosProyeccion();
		poly.param = new Object[] { unnamed.Ellipsoid3.WGS84, -54.0, 0.0, 5000000.0, 10000000.0 };
		roundTrip(ProjectionAdmin.dameProjectionImpl(ProjectionAdmin.PROJECTION_AMERICANPOLYCONIC, poly), -15.8, -47.9);

		ParametrosProyeccion laea = new ParametrosProyeccion();
		laea.param = new Object[] { unnamed.Ellipsoid3.WGS84, 10.0, 52.0 };
		Projection az = ProjectionAdmin.dameProjectionImpl(ProjectionAdmin.PROJECTION_LAMBERTAZIMUTAL, laea);
		// The point given by the parameters' longitude 10 and latitude 52 maps to 0, 0, so the
		// parameters act as the projection's centre.
		at(az, 52.0, 10.0, 0, 0, 1e-6);
		roundTrip(az, 40.4, -3.7);
	}
}
